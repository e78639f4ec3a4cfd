/*
 * Loads microRNA and gene expression matrices over tissues, reduces each to one column per tissue
 * listed in a tissue table, and shows a hierarchical clustering of the tissues for each matrix.
 * operate does this for human and mouse, while loadHumanTissueMatchedExpression returns only the
 * human pair. averageSeries collapses replicate columns by series name. displayClustering
 * correlates conditions, builds the tree and opens a viewer window.
 */
package scripts.mirna;

import edu.mitetix.compbio.algorithm.SimilarityHierarchical;
import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.ds.TreeNode;
import edu.mitetix.compbio.expression.MatrixDataAnalyzer;
import edu.mitetix.compbio.expression.MatrixDataValuesFilter;
import edu.mitetix.compbio.expression.PatternDescriptorType;
import edu.mitetix.compbio.expression.algo.CorrelationType;
import edu.mitetix.compbio.expression.algo.MatrixDataNormalizer;
import edu.mitetix.compbio.expression.algo.MissingValueEstimator;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.interaction.view.SimilarityMatrixDataViewer;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import scripts.ScriptBase;

public class AnalyzeMiRNATissueConservation extends ScriptBase {

	public void operate() throws java.io.IOException {
		ExtendedDataMatrix humanMir = 
			loadMirnaExpression(getRoot() + "expression/hsa/conservation/human_mirna.txt");
		ExtendedDataMatrix mouseMir = 
			loadMirnaExpression(getRoot() + "expression/hsa/conservation/mouse_mirna.txt");
		
		// load the common tissues
		Set<String> commonTissues = new HashSet<String>();
		String[][] table = OutputUtilities.readStringTable(getRoot() + "expression/hsa/conservation/Su_tissues.txt",true);
		// A tissue counts only when its row has exactly three non-blank fields; the second field
		// is kept, and it must equal a series name in the expression files for averageSeries to
		// keep that column.
		for (int k=0; k<table.length; k++) {
			// only consider valid ones
			if ((table[k].length == 3)
					&&
					(!table[k][0].trim().equals(""))
					&&
					(!table[k][1].trim().equals(""))
					&&
					(!table[k][2].trim().equals("")))
			commonTissues.add(table[k][1]);
		}
		
		// Every matrix is averaged down to the same tissue set before clustering, so the four
		// trees are comparable.
		humanMir = averageSeries(humanMir,commonTissues);
		mouseMir = averageSeries(mouseMir,commonTissues);
		
		ExtendedDataMatrix humanExp = loadGeneExpression(getRoot() + "expression/hsa/conservation/human_tissues.txt");
		ExtendedDataMatrix mouseExp = loadGeneExpression(getRoot() + "expression/hsa/conservation/mouse_tissues.txt");
		
		humanExp = averageSeries(humanExp,commonTissues);
		mouseExp = averageSeries(mouseExp,commonTissues);
		
		// generate the hierarchical trees
		displayClustering("Human mirs", humanMir);
		displayClustering("Mouse mirs", mouseMir);
		displayClustering("Human genes", humanExp);
		displayClustering("Mouse genes", mouseExp);
	}

	/**
	 * Repeats operate's human steps and returns the microRNA matrix first and the gene matrix
	 * second, without displaying anything.
	 */
	public static ExtendedDataMatrix[] loadHumanTissueMatchedExpression() throws java.io.IOException {
		ExtendedDataMatrix humanMir = 
			loadMirnaExpression(getRoot() + "expression/hsa/conservation/human_mirna.txt");
		
		// load the common tissues
		Set<String> commonTissues = new HashSet<String>();
		String[][] table = OutputUtilities.readStringTable(getRoot() + "expression/hsa/conservation/Su_tissues.txt",true);
		for (int k=0; k<table.length; k++) {
			// only consider valid ones
			if ((table[k].length == 3)
					&&
					(!table[k][0].trim().equals(""))
					&&
					(!table[k][1].trim().equals(""))
					&&
					(!table[k][2].trim().equals("")))
			commonTissues.add(table[k][1]);
		}
		
		humanMir = averageSeries(humanMir,commonTissues);
		
		ExtendedDataMatrix humanExp = loadGeneExpression(getRoot() + "expression/hsa/conservation/human_tissues.txt");
		
		humanExp = averageSeries(humanExp,commonTissues);		
		
		return new ExtendedDataMatrix[] {humanMir, humanExp};
	}
	
	public static ExtendedDataMatrix loadMirnaExpression(String filename) throws java.io.IOException {
		throw new Error("Unresolved compilation problem: \n\tThe method updateParser(String, int, int, int, int, int, String[], int, boolean) in the type ExpressionFileReader is not applicable for the arguments (String, int, int, int, int, int, String[], int)\n");
	}
	
	public static ExtendedDataMatrix loadGeneExpression(String filename) throws java.io.IOException {
		ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple(filename,expData,true,MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
		// Each column title becomes its own series name, so averageSeries groups columns that
		// share a title.
		expData.setConditionSeries(expData.getConditionTitles());
		MatrixDataNormalizer mdn = new MatrixDataNormalizer(expData);
		// The floor of 30 and ceiling of 30000 are set before normalizeLog so the log step works
		// on bounded values; the zero estimate used for missing values lies below that floor.
		mdn.setFloorCeiling(30f, 30000f);
		mdn.normalizeLog();
		 
		// keep probes whose max/min ratio passes the threshold
		MatrixDataValuesFilter mdvf = 
			new MatrixDataValuesFilter(MatrixDataValuesFilter.FilterMethod.BY_THRESHOLD, PatternDescriptorType.MAX_MIN_RATIO, 1.5f);
		expData = mdvf.filter(expData);
		System.out.println("Final matrix contains " + expData.sizeProbes() + " probes");
		
		return expData;
	}
	
	public static ExtendedDataMatrix averageSeries(ExtendedDataMatrix expData, Set<String> restriction) {
		MatrixDataAnalyzer mda = new MatrixDataAnalyzer(expData);
		
		// get all the types of series
		ArrayList<String> sers = new ArrayList<String>();
		// Series names are collected in first-seen order without duplicates; a null restriction
		// keeps every series. For example, series A,A,B,C with restriction {A,C} yields columns
		// A,C.
		for (String ser : expData.getConditionSeries()) {
			if ((restriction != null) && (!restriction.contains(ser)))
				continue;
			if (!sers.contains(ser))
				sers.add(ser);
		}
		
		// create new matrix
		String[] serArr = new String[sers.size()];
		sers.toArray(serArr);
		ExtendedDataMatrix outMat = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		outMat.setConditionTitles(serArr);
		
		// average column of each series
		float[][] avs = new float[serArr.length][];
		// getAverageColumn gives one averaged value per probe for a series, so avs[j][k] is series
		// j at probe k; the loop below turns this into one row per probe.
		for (int k=0; k<sers.size(); k++) {
			avs[k] = mda.getAverageColumn(sers.get(k));
		}
		
		// go over probes
		for (int k=0; k<expData.sizeProbes(); k++) {
			float[] prof = new float[sers.size()];
			for (int j=0; j<prof.length; j++) {
				prof[j] = avs[j][k];
			}
			// Probe ids and symbols are copied in the original probe order, so output row k
			// matches input row k.
			outMat.addRow(expData.getProbeId(k), expData.getSymbol(k), prof);
		}
		
		return outMat;
	}
	
	public void displayClustering(String name, ExtendedDataMatrix expData) {
		MatrixDataAnalyzer mda = new MatrixDataAnalyzer(expData);
		// Similarity is computed between conditions, not probes, so the tree clusters tissues by
		// the Pearson correlation of their profiles.
		SimilarityMatrix<String> corrs = 
			mda.getConditionSimilarity(CorrelationType.PEARSON_CORRELATION);
		
		// cluster the data
		SimilarityHierarchical simHier = 
			new SimilarityHierarchical(corrs, 2);
		simHier.operate();
		TreeNode tree = simHier.getResTree();
		// The leaf order reorders the matrix in the viewer so it lines up with the drawn tree.
		int[] order = simHier.getLeafsOrder();
		
		// display the tree
		SimilarityMatrixDataViewer smdv = new SimilarityMatrixDataViewer(null, null);
		smdv.adjustToMatrix(name,corrs,order,null,null);
		smdv.adjustToHierarchicalTree(tree);
		smdv.setVisible(true);
	}
	
	public static final void main(String[] args) throws java.io.IOException {
		AnalyzeMiRNATissueConservation script = new AnalyzeMiRNATissueConservation();
		script.operate();

	}

}
