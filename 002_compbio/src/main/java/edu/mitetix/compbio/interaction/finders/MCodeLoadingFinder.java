/*
 * Builds a module list from a tab-separated MCode results file instead of computing clusters.
 * doFind skips header lines, then turns each remaining line into an interactor set named by its
 * first column and scored by its second. getModuleSet wraps this by running the finder without
 * similarity or expression data, which doFind never reads.
 */
package edu.mitetix.compbio.interaction.finders;

import edu.mitetix.compbio.algorithm.SimilarityAnalysis;
import edu.mitetix.compbio.ds.MatrixData;
import edu.mitetix.compbio.interaction.AnnotatedInteractorSet;
import edu.mitetix.compbio.interaction.AnnotatedInteractorSetList;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class MCodeLoadingFinder  extends AbstractModuleFinder
{
	private String _filename;

	public MCodeLoadingFinder(String filename)
	{
		super("MCode");
		_filename = filename;
	}

	protected void doFind(InteractionMap im, SimilarityAnalysis simAna, MatrixData data) 
	{
		_sa = new AnnotatedInteractorSetList<AnnotatedInteractorSet>("MCode execution loaded from " + _filename);
		
		BufferedReader br = null;
		try {
			br = OutputUtilities.openInput(_filename);
			// Scroll to the first line with data 
			String line = "";
			// Starting from an empty string, lines are read until one begins with the digit 1; a
			// file without such a line leaves line null and yields an empty list.
			while (line != null)
			{				
				if (line.length() > 0 && line.charAt(0) == '1')
					break; // Data
				line = br.readLine();
			}
			
			// Tab separated: cluster id first, score second, comma separated nodes in the fifth column
			while (line != null)
			{
				// Each line from the first data row to end of file must have at least five
				// tab-separated columns, or indexing throws.
				String[] toks = line.split("\t");
				String[] nodes = toks[4].split(",");
				
				Set<Interactor> ints = new HashSet<Interactor>();						
				for (String node : nodes)
				{
					// Node names are trimmed before lookup in im.
					ints.add(im.getInteractor(node.trim()));
				}					
				
				AnnotatedInteractorSet is = new AnnotatedInteractorSet(im, toks[0], ints);				
				is.setAttribute("MCode score", Float.parseFloat(toks[1]));				
				_sa.addModule(is);
				
				line = br.readLine();				
			}
			
			_sa.addSupportedAttribute("MCode score");
		} catch (IOException exp) {
			// I/O failures are rethrown unchecked, and the finally block closes the reader either
			// way.
			throw new IllegalStateException("Unable to load the subsets file " + exp.getMessage());
		} finally {
			OutputUtilities.closeQuietly(br);
		}							
	}
		
	public static AnnotatedInteractorSetList<AnnotatedInteractorSet> getModuleSet(InteractionMap im, String filename)
	{
		MCodeLoadingFinder finder = new MCodeLoadingFinder(filename);
		// Null similarity analysis and data are passed because doFind uses only im and the file.
		finder.findModules(im, null, null);
		return  finder.getModules();
	}
}
