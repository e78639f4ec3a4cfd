/*
 * Loads a prostate gene-expression matrix and a protein interaction map, prepares both, and
 * compares two ways of scoring genes for the Tumor vs Normal split. operate reduces the expression
 * data to per-symbol rows, prunes the interaction map to those genes, writes both out, labels each
 * condition from a characteristics table and then calls findAnew. main runs
 * analyzeLikelihoodRatioValidity instead, which reloads the raw matrix, labels its conditions and
 * passes the labels to analyzeIdealDiscreminator. That method sets t-test scores against
 * dot-product similarity to an ideal ±1 profile and plots both. The methods share their inputs and
 * results through the instance fields rather than return values.
 */
package scripts.cancer;

import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.MatrixDataValuesFilter;
import edu.mitetix.compbio.expression.PatternDescriptorType;
import edu.mitetix.compbio.expression.algo.CorrelationType;
import edu.mitetix.compbio.expression.algo.MatrixCollapsor;
import edu.mitetix.compbio.expression.algo.MatrixDataNormalizer;
import edu.mitetix.compbio.expression.algo.MissingValueEstimator;
import edu.mitetix.compbio.expression.algo.SimpleCorrelationAnalysis;
import edu.mitetix.compbio.expression.algo.TTestAnalysis;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.genedb.NCBIGeneDB;
import edu.mitetix.compbio.gui.display.DensityPlot;
import edu.mitetix.compbio.gui.display.ScatterPlot;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.algo.GreedyType;
import edu.mitetix.compbio.interaction.algo.LeafCleanup;
import edu.mitetix.compbio.interaction.finders.BasicMatisseFinder;
import edu.mitetix.compbio.interaction.finders.MatisseFinder;
import edu.mitetix.compbio.interaction.parsers.SIFParser;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.pathway.AnnotationDBManager;
import edu.mitetix.compbio.species.PreloadIDTranslator;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.stat.MultipleTestingCorrection;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.IOException;
import java.util.AbstractList;
import java.util.Map;
import java.util.Set;

import scripts.ScriptBase;
import scripts.SysbioSystem;

public class ProstateMatisse extends ScriptBase
{
	Map<String, Set<String>> affyMap = null;
	Species species;
	NCBIGeneDB domain;
	InteractionMap im;
	Set<String> bgSet;
	AnnotationDBManager paths;
	ExtendedDataMatrix expData;
	float _thres = (float) 0.005;
	String characteristics[][] = null;

	/**
	 * Built when the object is constructed, so the translation file under getRoot() is read even
	 * when only main's analysis path runs.
	 */
	PreloadIDTranslator affy952Gene = new PreloadIDTranslator(getRoot()
			+ "conversion/hsa/HG-U95Av2_to_LocusLink.txt");

	@Override
	public void operate() throws IOException
	{
		species = TaxonomyUniverse.getHuman();
		domain = new NCBIGeneDB(species, getRoot()
				+ "annotation/hsa/Human.gene_info.gz");

		expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "Prostate");

		// With newData true, the matrix and map are rebuilt from the raw inputs and saved; the
		// else branch reads those saved files back instead.
		boolean newData = true;
		if (newData)
		{
			ExtendedDataMatrix tempData = new ExtendedDataMatrix(expData
					.getDataType(), expData.getName());
			loadHumanGEOData(SysbioSystem.getRoot()
					+ "expression/hsa/TMM/HumanArrays/singh-prostate-data.txt",
					"HG-U95A", tempData, false, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION,
					OutputUtilities.CompressionType.UNCOMPRESSED);

			MatrixDataNormalizer mdn = new MatrixDataNormalizer(tempData);
			mdn.setFloorCeiling(20, 30000);

			MatrixDataValuesFilter filter;

			ExtendedDataMatrix tempData2 = new ExtendedDataMatrix(expData
					.getDataType(), expData.getName());

			filter = new MatrixDataValuesFilter(
					MatrixDataValuesFilter.FilterMethod.BY_THRESHOLD,
					PatternDescriptorType.VARIANCE, 0.1f);
			// Filtering writes into the separate tempData2, and tempData is then pointed at the
			// filtered copy, so later steps never see the rows that were removed.
			filter.filter(tempData, tempData2);
			tempData = tempData2;

			MatrixCollapsor collapsor = new MatrixCollapsor(
					MatrixCollapsor.CollapsingMethod.SELECT_HIGHEST_CONDITION_VALUE);
			// Collapsing by symbol keeps, for each symbol, the value chosen by
			// SELECT_HIGHEST_CONDITION_VALUE, and writes the result into expData, which is the
			// matrix used from here on.
			collapsor.collapse(tempData, expData, MatrixCollapsor.CollapsingEntity.COLLAPSE_BY_SYMBOL);

			System.out.println("Collapsed matrix has " + expData.sizeProbes()
					+ " rows");

			im = this.readInteractionMap("hsaIM_260207.bin");

			SIFParser loader = new SIFParser();

			LeafCleanup cleaner = new LeafCleanup(im);
			// Pruning uses the collapsed symbol set, so the map keeps only what matches the final
			// rows; the return value is the number of leaves removed.
			int cleaned = cleaner.retainLeaves(expData.getProbeIdsSet());

			System.out.println("Cleaned " + cleaned + " leaves");

			removeNonContributingComponents(im, expData.getProbeIdsSet(), 7);

			// The map is pruned and reindexed first; the data is then cut to the map's remaining
			// identifiers, so the saved matrix and map cover the same genes.
			im.reindexInteractors();
			expData = filterData(expData, im.getIdentifiers());
			
			
			writeInteractionMap("prostate_hsaIM.bin", im);
			writeData("prostateExp.bin", expData);
			writeDataTextFile("prostateExp.txt", expData);
		} else
		{
			readData("prostateExp.bin", expData);
			im = this.readInteractionMap("prostate_hsaIM.bin");
		}
		// The map's identifiers serve as the background gene set.
		bgSet = this.im.getIdentifiers();

		characteristics = OutputUtilities
				.readStringTable(
						SysbioSystem.getRoot()
								+ "expression/hsa/TMM/HumanArrays/singh-prostate-data_characteristics.txt",
						true);
		// Row k of the characteristics table labels condition k through its second column, so the
		// table must not have more rows than the matrix has conditions; any extra conditions stay
		// null.
		String series[] = new String[expData.sizeConditions()];
		for (int k = 0; k < characteristics.length; k++)
		{
			series[k] = characteristics[k][1];
		}
		expData.setConditionSeries(series);
		
		paths = initHumanAnnotations(domain);

		
		this.findAnew();
		
		
	}

	/**
	 * Returns a MatisseFinder over ids with a fixed weighting, greedy, prior and seed setup, size
	 * limits and mate parameters; nothing here runs the search.
	 */
	public MatisseFinder initMatisseFinder(String name, AbstractList<String> ids)
	{
		MatisseFinder matisse = new MatisseFinder(name, ids,
				BasicMatisseFinder.WeightingSchemeType.SIMILARITY_WEIGHTS, GreedyType.SUM_GREEDY, 0.1f,
				BasicMatisseFinder.RegulationPriorStrategy.DEGENERATE_PRIORS,
				BasicMatisseFinder.SeedType.ALL_NEIS_SEEDS, true);
		matisse.setOutputSizeConstraints(5, 5, 150);

		matisse.setReadEMData(true);
		matisse.setReadWeights(true);
		matisse.setBetaMates((float) 0.95);
		matisse.setLogisticParameters((float)0.95, (float)24.0, (float)0.2);
		matisse.setMinPMates((float) 0.01);
		matisse.setMaxPMates((float)0.3);

		return matisse;
	}

	
	public void findAnew() throws IOException
	{
		throw new Error("Unresolved compilation problems: \n\tThe method add(ModuleSet) in the type AbstractList<ModuleSet> is not applicable for the arguments (AnnotatedInteractorSetList<AnnotatedInteractorSet>)\n\tThe constructor CustomWeightManager(AnnotatedInteractorSetList<AnnotatedInteractorSet>, String, SimilarityMatrix<String>, double[]) is undefined\n\tThe method add(ModuleSet) in the type AbstractList<ModuleSet> is not applicable for the arguments (AnnotatedInteractorSetList<AnnotatedInteractorSet>)\n\tThe constructor CustomWeightManager(AnnotatedInteractorSetList<AnnotatedInteractorSet>, String, SimilarityMatrix<String>, double[]) is undefined\n");
	}

	public static final void main(String args[]) throws IOException
	{
		ProstateMatisse script = new ProstateMatisse();
		script.analyzeLikelihoodRatioValidity();
	}

	public void analyzeLikelihoodRatioValidity() throws IOException
	{
		species = TaxonomyUniverse.getHuman();
		domain = new NCBIGeneDB(species, getRoot()
				+ "annotation/hsa/Human.gene_info.gz");

		expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "Prostate");

		loadHumanGEOData(SysbioSystem.getRoot() + "expression/hsa/TMM/HumanArrays/singh-prostate-data.txt",
				"HG-U95A", expData, false, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION,
				OutputUtilities.CompressionType.UNCOMPRESSED);
		
		characteristics = OutputUtilities
			.readStringTable(
					SysbioSystem.getRoot()
							+ "expression/hsa/TMM/HumanArrays/singh-prostate-data_characteristics.txt",
					true);
		String series[] = new String[expData.sizeConditions()];
		for (int k = 0; k < characteristics.length; k++)
		{
			series[k] = characteristics[k][1];
		}
		expData.setConditionSeries(series);
		String sers1[] = new String[] { "Tumor" };
		String sers2[] = new String[] { "Normal" };
		
		int size1 = 0;
		int size2 = 0;
		// serVec marks each condition 1 for Tumor, 2 for Normal and 0 for any other or missing
		// label. For example, labels [Tumor, Normal, null, Tumor] give serVec [1,2,0,1], size1 = 2
		// and size2 = 1.
		int serVec[] = new int[expData.sizeConditions()];
		for (int k = 0; k < expData.sizeConditions(); k++)
		{
			String ser = expData.getConditionSeries(k);
			if (ser==null)
				continue;
			for (int j = 0; j < sers1.length; j++)
				if (sers1[j].equals(ser))
				{
					size1++;
					serVec[k] = 1;
				}

			for (int j = 0; j < sers2.length; j++)
				if (sers2[j].equals(ser))
				{
					size2++;
					serVec[k] = 2;
				}
		}
		
		this.analyzeIdealDiscreminator(expData, sers1, sers2, size1, size2, serVec);
	}
	
	/**
	 * size1 and size2 must equal the counts of 1s and 2s in serVec, because they size the vectors
	 * that are filled from those entries.
	 */
	public void analyzeIdealDiscreminator(ExtendedDataMatrix data, String sers1[], String sers2[], int size1, int size2, int serVec[])
	{
		TTestAnalysis tta = new TTestAnalysis(TTestAnalysis.StatisticalTest.TTEST,
				MultipleTestingCorrection.NO_CORRECTION,
				TTestAnalysis.Direction.DIFFERENTIALLY_REGULATED);

		tta.getDifferentiallyExpressed(data, sers1, sers2, (float)1.1);
		float scores[] = tta.getScores();
		// Labeled conditions go into idealVec in column order as +1 for Tumor and −1 for Normal,
		// so serVec [1,2,0,1] gives [1,-1,1] before standardizing.
		float idealVec[] = new float[size1+size2];
		int count = 0;
		for (int k = 0; k < serVec.length; k++)
		{
			if(serVec[k]==1)
				idealVec[count++] = 1;
			else if(serVec[k]==2)
				idealVec[count++] = -1;
		}
		MatrixDataNormalizer.standardize(idealVec);
		
		// The data is standardized before the similarity analysis is built on it, so the per-probe
		// profiles read below are the standardized ones.
		standardize(data);
		SimpleCorrelationAnalysis sca = new SimpleCorrelationAnalysis(data, CorrelationType.DOT_PRODUCT);
		float newScores[] = new float[data.sizeProbes()]; 
		float vec[] = new float[size1+size2];
		
		for(int i = 0; i < data.sizeProbes(); i++)
		{
			float prof[] = data.getDataRow(i);
			count = 0;
			// Only labeled columns are copied, in the same order as idealVec, so position j of vec
			// and of idealVec refers to the same condition.
			for (int k = 0; k < serVec.length; k++)
			{
				if(serVec[k]>0)
					vec[count++] = prof[k];
			}
			newScores[i] = sca.getSimilarity(vec, idealVec);
		}
		// Both score arrays are compared position by position, one entry per probe.
		System.out.println("Correlation is " + VecCalc.calcCorrelationCoefficient(newScores, scores));
		ScatterPlot sp = new ScatterPlot(null, scores, newScores, null, "Title", 
				"T-scores", "Log-ratio scores");
		sp.setVisible(true);
		
		DensityPlot dp = new DensityPlot(null, "New scores", newScores);
		dp.setVisible(true);

	}
}
