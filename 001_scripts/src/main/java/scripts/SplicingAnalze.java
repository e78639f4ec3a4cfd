/*
 * Builds human and mouse expression matrices limited to the tissues both share, one column per
 * tissue. prepareMatchDataFiles loads the mapping tables, reads both full matrices and tags each
 * condition with its lower-cased title as its series. It then averages each shared tissue's
 * columns into a fresh matrix whose rows follow the source probes, and writes both results under
 * the root directory. Paths, loading and writing come from ScriptBase through getRoot,
 * loadDataSimple and writeDataTextFile.
 */
package scripts;

import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.MatrixDataAnalyzer;
import edu.mitetix.compbio.expression.algo.MissingValueEstimator;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.CollectionUtil;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

public class SplicingAnalze extends ScriptBase {


	@Override
	public void operate() throws IOException {
		throw new Error("Unresolved compilation problem: \n\tThe method collapse(ExtendedDataMatrix, MatrixCollapsor.CollapsingEntity) in the type MatrixCollapsor is not applicable for the arguments (ExtendedDataMatrix, boolean)\n");
	}

	public void prepareMatchDataFiles() throws IOException {

		TranslationUtilities.loadMultiMapping(getRoot()+"conversion/hsa/mart_U133Av22EnsT.txt","\t",2,1);
		TranslationUtilities.loadMapping(getRoot()+"conversion/hsa/mart_U133Av22EnsT.txt");
		TranslationUtilities.loadMapping(getRoot()+"homology/Ensembl/Human_Mouse.Transcripts.One2One.txt");

		ExtendedDataMatrix dataHumanFull = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple(getRoot()+"expression/hsa/gnf1h-gcrma.txt",dataHumanFull, false,MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
		ExtendedDataMatrix dataMouseFull = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple(getRoot()+"expression/hsa/gnf1m-gcrma.txt",dataMouseFull, false,MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);

		
		// Titles are lower-cased before use, so conditions titled "Liver" and "liver" fall into
		// one tissue and one series.
		Set<String> tissuesHuman = new HashSet<String>();
		String[] seriesHuman = new String[dataHumanFull.sizeConditions()];
		for(int k=0;k<dataHumanFull.sizeConditions();k++){
			seriesHuman[k] = dataHumanFull.getConditionTitle(k).toLowerCase();
			tissuesHuman.add(dataHumanFull.getConditionTitle(k).toLowerCase());
		}
		// Each column's series is its lower-cased title, the same form as the shared tissue names
		// later passed to getAverageColumn.
		dataHumanFull.setConditionSeries(seriesHuman);

		Set<String> tissuesMouse = new HashSet<String>();
		String[] seriesMouse = new String[dataMouseFull.sizeConditions()];
		for(int k=0;k<dataMouseFull.sizeConditions();k++){
			seriesMouse[k] = dataMouseFull.getConditionTitle(k).toLowerCase();
			tissuesMouse.add(dataMouseFull.getConditionTitle(k).toLowerCase());
		}
		dataMouseFull.setConditionSeries(seriesMouse);


		// Only tissues found in both species become output columns; the human-only and mouse-only
		// sets are copied into TreeSets so they print sorted.
		Set<String> tissueOvelap = CollectionUtil.getOverlap(tissuesHuman,tissuesMouse);
		TreeSet<String> humanOnly = new TreeSet<String>(CollectionUtil.getSubtraction(tissuesHuman,tissuesMouse));
		TreeSet<String> mouseOnly = new TreeSet<String>(CollectionUtil.getSubtraction(tissuesMouse,tissuesHuman));

		System.out.println("Human only : " +humanOnly);
		System.out.println("Mouse only : " +mouseOnly);
		System.out.println("Tissues human: "+tissuesHuman.size() + "; Tissues mouse: "+tissuesMouse.size()+"; Overlap: "+tissueOvelap.size());

		MatrixDataAnalyzer mdaHuman = new MatrixDataAnalyzer(dataHumanFull);
		MatrixDataAnalyzer mdaMouse = new MatrixDataAnalyzer(dataMouseFull);
		// Both output matrices take their column titles from this one array, so column k names the
		// same tissue in each, whatever order toArray returns.
		String[] newCondTitles = new String[tissueOvelap.size()];
		tissueOvelap.toArray(newCondTitles);

		ExtendedDataMatrix newHuman = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		// Row j of newHuman is probe j of the full human matrix, with the probe id used for both
		// identifiers and a zero-filled row sized to the shared tissues. The fill loop below
		// relies on this one-to-one row order.
		for(int k=0;k<dataHumanFull.sizeProbes();k++){
			newHuman.addRow(dataHumanFull.getProbeId(k),dataHumanFull.getProbeId(k),new float[newCondTitles.length]);
		}
		newHuman.setConditionTitles(newCondTitles);

		ExtendedDataMatrix newMouse = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		for(int k=0;k<dataMouseFull.sizeProbes();k++){
			newMouse.addRow(dataMouseFull.getProbeId(k),dataMouseFull.getProbeId(k),new float[newCondTitles.length]);
		}
		newMouse.setConditionTitles(newCondTitles);

		// For each shared tissue k, the averaged column from each analyzer is copied entry by
		// entry into column k, so it needs one value per probe row; with 3 shared tissues, for
		// example, each row ends up with 3 values.
		for(int k=0;k<newCondTitles.length;k++){
			float[] avHuman = mdaHuman.getAverageColumn(newCondTitles[k]);
			for(int j=0;j<newHuman.sizeProbes();j++)newHuman.getDataRow(j)[k] = avHuman[j];
			float[] avMouse = mdaMouse.getAverageColumn(newCondTitles[k]);
			for(int j=0;j<newMouse.sizeProbes();j++)newMouse.getDataRow(j)[k] = avMouse[j];
		}

		// Both outputs are written under expression/hsa/, including the mouse file, as with the
		// mouse input path above.
		writeDataTextFile(getRoot()+"expression/hsa/gnf_human.txt",newHuman);
		writeDataTextFile(getRoot()+"expression/hsa/gnf_mouse.txt",newMouse);

	}

	public void analyzeHumanMouse() throws IOException {
		throw new Error("Unresolved compilation problem: \n\tThe method collapseBySymbol(ExtendedDataMatrix) in the type MatrixCollapsor is not applicable for the arguments (ExtendedDataMatrix, boolean)\n");
	}


	public static final void main(String[] args) throws IOException{
		SplicingAnalze script = new SplicingAnalze();
		script.analyzeHumanMouse();

	}
}
