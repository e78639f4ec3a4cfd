package scripts;

import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ESFeederAnalysis extends ScriptBase {

	public void operate() throws IOException {
		throw new Error("Unresolved compilation problem: \n\tType mismatch: cannot convert from AnnotatedInteractorSetList<AnnotatedInteractorSet> to ModuleSet\n");
	}

	/**
	 * Given a (merged) ModuleSet object with set enrichments by a 
	 * particular analysis,and a arbitrary number of feeder files generated
	 * from a batch Expander run that performed the same analysis, this method
	 * recreates the enrichment results for each of the feeders and then
	 * writes all of them in one table to a file
	 * @param sm the result of a merging analysis, performed over the feeder files of interest
	 * @param filenames the feeder filenames
	 * @param outFile the output file in which to place the new table
	 * @throws IOException
	 */
	public void buildMergedEnrichmentTable(ModuleSet sm, String[] filenames, String outFile) throws IOException{
		// One map per feeder file, from module title to the (column 3, column 7) pairs read for
		// it. Every module title is added first, so a module with no rows still maps to an empty
		// list.
		Map[] sets = new Map[filenames.length];
		for (int k=0; k<filenames.length;k++){
			sets[k]=new HashMap<String,AbstractList<String[]>>();
			for (Module is:sm.getModules())
				sets[k].put(is.getTitle(), new ArrayList<String[]>());
			// Column 0 of each row must be a module title of sm. Otherwise get returns null and
			// the add throws.
			for (String[] line:OutputUtilities.readStringTable(filenames[k], true)){
				((AbstractList<String[]>) sets[k].get(line[0])).add(new String[]{line[3],line[7]});
			}
			
		}
		BufferedWriter bw = OutputUtilities.openOutput(outFile);
		// Each module gets one line with title and size, followed by the first pair of every file,
		// or two empty cells. Continuation lines come after it.
		for (Module is:sm.getModules()){
			bw.write(is.getTitle()+"\t"+is.size());
			AbstractList<String[]>[] lists = new AbstractList[filenames.length];
			int[] lengths = new int[filenames.length];
			for (int k=0;k<filenames.length;k++){
				lists[k]=(AbstractList<String[]>) sets[k].get(is.getTitle());
				lengths[k]=lists[k].size();
				bw.write(lists[k].isEmpty()?"\t\t":"\t"+lists[k].get(0)[0]+"\t"+lists[k].get(0)[1]);
			}
			// With list lengths {1, 3}, max is 3 and lines l=1 and l=2 follow. Shorter lists are
			// padded with empty cells. With max 0 or 1 no continuation line is written.
			int max = VecCalc.getMax(lengths);
			bw.write("\n");
			for (int l=1;l<max;l++){
				// This tab, plus the tab before the first file's cells, leaves the title and size
				// columns empty so the pairs stay aligned under their file.
				bw.write("\t");
				for (int k=0;k<filenames.length;k++){
					bw.write(lists[k].size()<=l?"\t\t":"\t"+lists[k].get(l)[0]+"\t"+lists[k].get(l)[1]);
				}
				bw.write("\n");
			}
		}
		bw.close();
	}
	
	public static final void main(String[] args) throws IOException {
		ESFeederAnalysis script = new ESFeederAnalysis();
		script.operate();
	}
	
}
