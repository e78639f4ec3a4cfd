/*
 * Two steps are linked by the file osmo_small.txt. operate loads a yeast expression table,
 * averages duplicate probes, log-transforms the values, applies a by-number variance filter with
 * 2000 as its size, and writes the result. cluster reloads that file, standardizes it, builds
 * dot-product similarities between probes and runs CAST clustering with 0.3 as its parameter. main
 * calls only cluster, so operate must have written the file first.
 */
package scripts.ge;

import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.MatrixDataValuesFilter;
import edu.mitetix.compbio.expression.PatternDescriptorType;
import edu.mitetix.compbio.expression.algo.CorrelationType;
import edu.mitetix.compbio.expression.algo.MatrixCollapsor;
import edu.mitetix.compbio.expression.algo.MissingValueEstimator;
import edu.mitetix.compbio.expression.algo.SimpleCorrelationAnalysis;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.graph.cast.CastClustering;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.Collection;

import scripts.ScriptBase;

public class Ex2 extends ScriptBase
{
	public void operate() throws IOException
	{
		ExtendedDataMatrix orourke = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "ORourke04");
		loadDataSimple(getRoot() + "expression/sce/YeastArrays/ORourke_04.txt", orourke, true, MissingValueEstimator.EstimationMethod.ONE_ESTIMATION);
		
		// Collapse
		MatrixCollapsor collapse = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.PROFILE_AVERAGE);
		// Collapsing comes before the log transform, so duplicate probe profiles are averaged on
		// the original scale.
		orourke = collapse.collapse(orourke, MatrixCollapsor.CollapsingEntity.COLLAPSE_BY_PROBE);

		// Log
		logTransform(orourke);
		
		// Variance filter
		MatrixDataValuesFilter mdvf = new MatrixDataValuesFilter(MatrixDataValuesFilter.FilterMethod.BY_NUMBER,
				PatternDescriptorType.VARIANCE, 2000);
		orourke = mdvf.filter(orourke);
		
		// Write
		writeDataTextFile("osmo_small.txt", orourke);
	}
	
	public void cluster() throws IOException
	{
		ExtendedDataMatrix orourke = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "ORourke04");
		loadDataSimple("osmo_small.txt", orourke, false, MissingValueEstimator.EstimationMethod.ONE_ESTIMATION);

		// Because standardizing comes first, the dot products below are taken between standardized
		// profiles rather than the stored values.
		standardize(orourke);
		
		SimpleCorrelationAnalysis sca = new SimpleCorrelationAnalysis(orourke, CorrelationType.DOT_PRODUCT);
		CastClustering cast = new CastClustering(0.3f);
		AbstractList<Collection<Object>> clusters = cast.cluster(sca.getSimilarityMatrix(orourke.getProbeIds()));
		BufferedWriter bw = OutputUtilities.openOutput("cast_clusters.txt");
		// Each output line is an item and the zero-based index of its cluster; for example, an
		// item in the third cluster is written with 2.
		for (int k = 0; k < clusters.size(); k++)
		{
			for (Object o : clusters.get(k))
			{
				bw.write(o.toString() + "\t" + k + "\n");
			}
		}
		bw.close();
	}

	public static final void main(String args[]) throws IOException
	{
		Ex2 script = new Ex2();
		script.cluster();
	}
}
