/*
 * Filters a GTF table against a table of chromosome sizes, writing tab-joined only the rows whose
 * fifth column, the end coordinate, is below their chromosome's size; arguments are the GTF, the
 * sizes table and the output.
 */
package scripts.lincs.util;

import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class TrimGTFByChrSizes {
	public static final void main(String[] args) throws IOException{
		Map<String,Long> chrLens=new HashMap<String,Long>();
		for (String[] line : OutputUtilities.readStringTable(args[1], false))
			chrLens.put(line[0], Long.parseLong(line[1]));
		System.out.println("Obtained sizes for "+chrLens.size());
		BufferedWriter bw=OutputUtilities.openOutput(args[2]);
		for (String[] line : OutputUtilities.readStringTable(args[0], false))
		{
			if (line[0]!=null&&line[4]!=null)
			{				
				// Rows on chromosomes missing from the sizes table are reported on stderr and
				// dropped.
				if (!chrLens.containsKey(line[0]))
					System.err.println("No size for "+line[0]);
				else if (Long.parseLong(line[4])<chrLens.get(line[0]))
				{
					bw.write(line[0]);
					for (int k=1;k<line.length;k++)
						bw.write("\t"+line[k]);
					bw.write("\n");
				}
			}
		}
		bw.close();
	}
}
