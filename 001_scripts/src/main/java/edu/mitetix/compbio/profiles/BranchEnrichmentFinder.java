/*
 * Groups genes by their branch gain/loss profile from a ProfileTreeAdapter rather than by their
 * presence pattern, then reuses the inherited counting and hypergeometric enrichment test. Each
 * profile becomes a string with one digit per branch (0, 1 or 2), and genes with identical strings
 * share one bin id.
 */
package edu.mitetix.compbio.profiles;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class BranchEnrichmentFinder extends SimpleEnrichmentFinder
{
	protected ProfileTreeAdapter _adapter;
	
	public BranchEnrichmentFinder(ProfileTreeAdapter adapter)
	{
		_adapter = adapter;
		_profiles = _adapter.getProfiles();
		computeMapping();
		_totalCounts = computeCounts(_profiles.getIdentifiers());
	}

	public void computeMapping()
	{
		// sb is padded to one character per branch only while it is empty, so
		// convertToBinaryProfile can overwrite positions in place.
		if (sb.length() == 0)
		for (int k = 0; k < _adapter.getBranchCount(); k++)
		{
			sb.append('0');
		}
			
		Map binMap = new HashMap();
		int count = 0;
		for (Iterator iter = _profiles.getIdentifiers().iterator(); iter.hasNext(); )
		{
			String geneid = (String)iter.next();
			int[] profile = _adapter.getBranchProfile(geneid);
			String bin = convertToBinaryProfile(profile);
			if (!binMap.containsKey(bin))
			{
				_map.put(geneid, count);
				binMap.put(bin, count);
				_bins.add(bin);
				count++;
			} else
				_map.put(geneid, binMap.get(bin));
		}
	}

	
	private String convertToBinaryProfile(int[] profile)
	{
		char ch;
		for (int k = 0; k < profile.length; k++)
		{
			ch = (char) ('0' + profile[k]);
			sb.setCharAt(k, ch);
		}
		return sb.toString();
	}

}
