/*
 * Prints, for each ortholog region pair, the human and mouse miRNAs lying wholly inside it,
 * keeping only pairs with at least one miRNA on each side. Each printed line joins ortholog column
 * 11 with the sorted human and mouse name sets, and repeated lines are printed once, in first-seen
 * order.
 */
package scripts.sequence;

import edu.mitetix.compbio.util.OutputUtilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.TreeSet;

import scripts.ScriptBase;

/**
 * Investigate the conservation of miRNA genes between human and mouse, and in particular,
 * study the cases of conservation/non-conservation when the precursor is conserved.
 */
public class HumanMouseConservationAnalysis extends ScriptBase
{
	public void operate() throws IOException
	{
		String[][] hsaMirs = OutputUtilities.readStringTable(getRoot()+"annotation/hsa/miRNA/miRNA_positions.txt", true);
		String[][] mmuMirs = OutputUtilities.readStringTable(getRoot()+"annotation/mmu/UCSC/miRNAs.txt", true);
		String[][] orths = OutputUtilities.readStringTable(getRoot()+"annotation/hsa/miRNA/miRNA_orthologs_mouse.txt", true);
		
		ArrayList<String> lines = new ArrayList<String>();
		
		for (int k = 0; k < orths.length; k++)
		{
			String hsaChr = orths[k][2], mmuChr;
			int hsaStart = Integer.parseInt(orths[k][4]), mmuStart;
			int hsaEnd = Integer.parseInt(orths[k][5]), mmuEnd;

			// A sorted set gives each name list one fixed text form, which the duplicate check on
			// whole lines relies on.
			TreeSet<String> thisHsaMirs = new TreeSet<String>();
			for (int j = 0; j < hsaMirs.length; j++)
			{
				// The human positions table stores chromosomes without the chr prefix that the
				// ortholog table uses.
				if (hsaChr.equals("chr"+hsaMirs[j][3]))
				{
					int mirStart = Integer.parseInt(hsaMirs[j][4]);
					int mirEnd = Integer.parseInt(hsaMirs[j][5]);
					// Bounds are inclusive, so a miRNA ending exactly at the region end still
					// counts.
					if (mirStart >= hsaStart && mirEnd <= hsaEnd)
						thisHsaMirs.add(hsaMirs[j][0]);
				}
			}
			
			if (thisHsaMirs.isEmpty())
				continue;
			
			// Mouse coordinates are parsed only once a human miRNA has been found.
			mmuChr = orths[k][6];
			mmuStart = Integer.parseInt(orths[k][9]);
			mmuEnd = Integer.parseInt(orths[k][10]);

			TreeSet<String> thisMmuMirs = new TreeSet<String>();
			for (int j = 0; j < mmuMirs.length; j++)
			{
				if (mmuChr.equals(mmuMirs[j][1]))
				{
					int mirStart = Integer.parseInt(mmuMirs[j][2]);
					int mirEnd = Integer.parseInt(mmuMirs[j][3]);
					if (mirStart >= mmuStart && mirEnd <= mmuEnd)
						thisMmuMirs.add(mmuMirs[j][4]);
				}
			}
			if (thisMmuMirs.isEmpty())
				continue;
			
			String line;
			line = orths[k][11]+"\t"+thisHsaMirs.toString()+"\t"+thisMmuMirs.toString();
			if (!lines.contains(line))
				lines.add(line);
		}
		
		for (String line : lines)
		{
			System.out.println(line);
		}
		
	}
	
	
	public static final void main(String[] args) throws IOException
	{
		HumanMouseConservationAnalysis script = new HumanMouseConservationAnalysis();
		script.operate();
	}
	
	
}
