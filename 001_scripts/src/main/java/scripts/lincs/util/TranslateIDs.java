/*
 * Translates a list of identifiers through a one-to-many mapping file and prints each resulting
 * identifier on its own line; -reverse, accepted anywhere among the arguments, inverts the mapping
 * first.
 */
package scripts.lincs.util;

import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

public class TranslateIDs {
	
	public static final void main(String[] args) throws IOException{
		AbstractList<String> argList=new ArrayList<String>();
		boolean reverse=false;
		// Remaining arguments keep their order: the identifier file first, the mapping file
		// second.
		for (String arg : args)
		{
			if (arg.equals("-reverse"))
				reverse=true;
			else
				argList.add(arg);			
		}
		Map<String,Set<String>> map=TranslationUtilities.loadMultiMapping(argList.get(1));
		if (reverse)
			map=TranslationUtilities.revertMultiMap(map);
		Set<String> translated=TranslationUtilities.translateWithMulti(map, OutputUtilities.readIds(argList.get(0)));
		for (String value : translated)
			System.out.println(value);
	}
	
}
