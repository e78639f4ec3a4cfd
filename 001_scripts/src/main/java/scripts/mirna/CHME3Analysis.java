/*
 * Builds processed expression matrices for a miRNA dataset and an mRNA dataset from tab-separated
 * quantile tables. It then compares each treatment series with the controls and opens an
 * interactive viewer on the resulting up and down sets. The two prepare methods write the
 * _proc.txt files that the two analyze methods read back, so each prepare method must run before
 * its analyze counterpart. In the input tables, the id column is followed by a value column and a
 * detection p-value column for each condition. main only runs the mRNA analysis.
 */
package scripts.mirna;

import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.MatrixDataValuesFilter;
import edu.mitetix.compbio.expression.PatternDescriptorType;
import edu.mitetix.compbio.expression.algo.MatrixCollapsor;
import edu.mitetix.compbio.expression.algo.MatrixDataNormalizer;
import edu.mitetix.compbio.expression.algo.MissingValueEstimator;
import edu.mitetix.compbio.expression.algo.TTestAnalysis;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.genedb.NCBIGeneDB;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.pathway.AnnotationDBManager;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.stat.MultipleTestingCorrection;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import scripts.ScriptBase;

public class CHME3Analysis extends ScriptBase {


	//Prepares the processed file from the quantile file; values with detection p-value above 0.001 are zeroed
	public void prepareMiRNAFile() throws IOException
	{
		String [][] table = OutputUtilities.readStringTable(getRoot() + "expression/hsa/miRNA/CHME3/CHME3_miRNA_quantile.txt", true);
		String[] titles = OutputUtilities.getLatestTableHeader().split("\t");
		
		// Integer division drops the id column: one id column plus two columns per condition, say
		// 9 titles, gives 4 conditions.
		String[] conds = new String[titles.length/2];
		
		// Condition k's value column is at index 1+2k, and its title is the header text before the
		// first dot, so a header "X.Y" yields "X".
		for(int k = 0; k < conds.length; k++)
			conds[k] = titles[1 + k * 2].split("\\.")[0];
		
		ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		expData.setConditionTitles(conds);
		
		for(int k = 0; k < table.length; k++)
		{
			String id = table[k][0];
			float [] prof = new float[conds.length];
			
			for(int j = 0; j < conds.length; j++)
			{
				// The p-value for condition j sits at index 2+2j, right after its value at 1+2j;
				// for j = 1 these are columns 4 and 3.
				float p = Float.parseFloat(table[k][2 + 2 * j]);
				
				// A p-value strictly above 0.001 zeroes the entry without parsing its value
				// column; a p-value of exactly 0.001 keeps the measured value.
				if(p > 0.001)
				{
					prof[j] = 0;
					continue;
				}
				
				prof[j] = Float.parseFloat(table[k][1 + 2 * j]);
			}
			
			// The probe id is passed twice, so before any mapping the row's symbol is the probe id
			// itself.
			expData.addRow(id, id, prof);
		}
		
		// Rows are filtered with a threshold of 900 on absolute value, the same number used as the
		// floor below, so zeroed undetected entries fall under it.
		MatrixDataValuesFilter mdvf = new MatrixDataValuesFilter(MatrixDataValuesFilter.FilterMethod.BY_THRESHOLD, PatternDescriptorType.ABSOLUTE_VALUE, 900);
		expData = mdvf.filter(expData);
		
		MatrixDataNormalizer mdn = new MatrixDataNormalizer(expData);
		// The floor and ceiling are set before the log step, so the logged values are derived from
		// the 900 to 40000 range set here.
		mdn.setFloorCeiling(900, 40000);
		mdn.normalizeLog();
		
		writeDataTextFile(getRoot() + "expression/hsa/miRNA/CHME3/CHME3_miRNA_proc.txt", expData);
	}
	
	//Prepares the processed file from the quantile file; values with detection p-value above 0.001 are zeroed
	//note - this creates gene files , not probe files
	public void prepareMRNAFile() throws IOException
	{
		String [][] table = OutputUtilities.readStringTable(getRoot() + "expression/hsa/miRNA/CHME3/CHME3_mRNA_quantile.txt", true);
		String[] titles = OutputUtilities.getLatestTableHeader().split("\t");
		
		String[] conds = new String[titles.length/2];
		
		for(int k = 0; k < conds.length; k++)
			conds[k] = titles[1 + k * 2].split("\\.")[0];
		
		// Columns 3 and 1 of the platform annotation file give the probe to symbol mapping, which
		// is applied before the symbol to gene mapping.
		Map<String,String> probe2symbol = TranslationUtilities.loadMapping(getRoot() + "expression/hsa/miRNA/CHME3/Human_6_V2_11223189_B.txt", "\t", 3, 1);
		Map<String,String> symbol2gene = TranslationUtilities.loadMapping(getRoot() + "expression/hsa/miRNA/CHME3/illumina2gene.txt");
		
		
		ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		expData.setConditionTitles(conds);
		
		for(int k = 0; k < table.length; k++)
		{
			String id = table[k][0];
			float [] prof = new float[conds.length];
			
			for(int j = 0; j < conds.length; j++)
			{
				float p = Float.parseFloat(table[k][2 + 2 * j]);
				
				if(p > 0.001)
				{
					prof[j] = 0;
					continue;
				}
				
				prof[j] = Float.parseFloat(table[k][1 + 2 * j]);
			}
			
			expData.addRow(id, id, prof);
		}
		
		// Rows are mapped and collapsed in two stages: probes are averaged per symbol, then
		// symbols are averaged per gene. The written file therefore has one row per gene, not per
		// probe.
		expData.clearSymbols();
		expData.obtainSymbols(probe2symbol);
		
		MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.PROFILE_AVERAGE);
		expData = collapsor.collapseBySymbol(expData);
		
		expData.clearSymbols();
		expData.obtainSymbols(symbol2gene);
		
		expData = collapsor.collapseBySymbol(expData);
		
		MatrixDataNormalizer mdn = new MatrixDataNormalizer(expData);
		mdn.setFloorCeiling(30, 30000);
		
		writeDataTextFile(getRoot() + "expression/hsa/miRNA/CHME3/CHME3_mRNA_proc.txt", expData);
	}

	public void analyzeMiRNADiff() throws IOException
	{
		Species human = TaxonomyUniverse.getHuman();
		NCBIGeneDB domain = loadHSADomain(human);
		
		ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple(getRoot() + "expression/hsa/miRNA/CHME3/CHME3_miRNA_proc.txt", expData, true, MissingValueEstimator.EstimationMethod.NO_ESTIMATION, true, OutputUtilities.CompressionType.UNCOMPRESSED);
		
		MatrixDataNormalizer mdn = new MatrixDataNormalizer(expData);
		
		// The processed miRNA file was written after normalizeLog, and normalizeExp is applied
		// here before the ratio and t-tests.
		mdn.normalizeExp();
		
		Map<String,String[]> rules = new HashMap<String,String[]>();
		
		rules.put("Control_A", new String[] { "Control_A_1", "Control_A_2" });
		rules.put("Control_B",new String[] { "Control_A_1", "Control_A_2" });
		
		String[] sers = { "IFN", "LPS", "LPS_IFN", "LPS_TNF", "LPS_TNF_IFN", "TNF", "TNF_IFN" };
		
		ModuleSet sm = new ModuleSet();
		// Every probe becomes a node in one shared map before any module is built. All up and down
		// modules therefore refer to the same node objects.
		InteractionMap im = new InteractionMap("-");
		
		TTestAnalysis ttaUp = new TTestAnalysis(TTestAnalysis.StatisticalTest.TTEST, MultipleTestingCorrection.FDR, TTestAnalysis.Direction.UP_REGULATED);
		TTestAnalysis ttaDown = new TTestAnalysis(TTestAnalysis.StatisticalTest.TTEST, MultipleTestingCorrection.FDR, TTestAnalysis.Direction.DOWN_REGULATED);
		
		TTestAnalysis ratioUp = new TTestAnalysis(TTestAnalysis.StatisticalTest.RATIO, MultipleTestingCorrection.FDR, TTestAnalysis.Direction.UP_REGULATED);
		TTestAnalysis ratioDown = new TTestAnalysis(TTestAnalysis.StatisticalTest.RATIO, MultipleTestingCorrection.FDR, TTestAnalysis.Direction.DOWN_REGULATED);
		
		for(String id : expData.getProbeIds())
		{
			im.getOrAddInteractor(id);
		}
		
		for(String ser : sers)
		{
			// A probe counts as up only if it is in both sets: a ratio of at least 1.5 against the
			// "Control" series, and an FDR-corrected t-test at 0.05. The down set uses the
			// mirrored tests.
			Collection<String> up = CollectionUtil.getOverlap(ratioUp.getDifferentiallyExpressed(expData, ser, "Control", 1.5f), ttaUp.getDifferentiallyExpressed(expData, ser, "Control", 0.05f));
			Collection<String> down  = CollectionUtil.getOverlap(ratioDown.getDifferentiallyExpressed(expData, ser, "Control", 1.5f), ttaDown.getDifferentiallyExpressed(expData, ser, "Control", 0.05f));
			
			System.out.println(ser + " up:" + up.size());
			System.out.println(ser + " down:" + down.size());
			
			// Each series adds two modules, titled for example "LPS up" and "LPS down", so the
			// seven series give fourteen modules.
			sm.addModule(new Module(ser + " up", im, im.getOrAddInteractors(up)));
			sm.addModule(new Module(ser + " down", im, im.getOrAddInteractors(down)));
		}
		
		// The background is every probe left in the matrix after loading.
		Set<String> bgSet = expData.getProbeIdsSet();
		
		// The annotation argument is null here, and no enrichments are computed for the miRNA
		// modules.
		SubsetAnalyzer applic = new SubsetAnalyzer(new ModuleSet[] { sm }, im, expData, human, domain, null, null, null, bgSet);
		applic.startViewer();
	}
	
	
	public void analyzeMRNADiff() throws IOException
	{
		Species human = TaxonomyUniverse.getHuman();
		NCBIGeneDB domain = loadHSADomain(human);
		
		ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple(getRoot() + "expression/hsa/miRNA/CHME3/CHME3_mRNA_proc.txt", expData, true, MissingValueEstimator.EstimationMethod.NO_ESTIMATION, true, OutputUtilities.CompressionType.UNCOMPRESSED);
		
		String[] sers = { "IFN", "LPS", "LPS_IFN", "LPS_TNF", "LPS_TNF_IFN", "TNF", "TNF_IFN" };
		
		ModuleSet sm = new ModuleSet();
		InteractionMap im = new InteractionMap("-");
		
		TTestAnalysis ttaUp = new TTestAnalysis(TTestAnalysis.StatisticalTest.TTEST, MultipleTestingCorrection.FDR, TTestAnalysis.Direction.UP_REGULATED);
		TTestAnalysis ttaDown = new TTestAnalysis(TTestAnalysis.StatisticalTest.TTEST, MultipleTestingCorrection.FDR, TTestAnalysis.Direction.DOWN_REGULATED);
		
		TTestAnalysis ratioUp = new TTestAnalysis(TTestAnalysis.StatisticalTest.RATIO, MultipleTestingCorrection.FDR, TTestAnalysis.Direction.UP_REGULATED);
		TTestAnalysis ratioDown = new TTestAnalysis(TTestAnalysis.StatisticalTest.RATIO, MultipleTestingCorrection.FDR, TTestAnalysis.Direction.DOWN_REGULATED);
		
		for(String id : expData.getProbeIds())
		{
			im.getOrAddInteractor(id);
		}
		
		for(String ser : sers)
		{
			// The mRNA thresholds are looser than the miRNA ones: a 1.3 ratio and an FDR cutoff of
			// 0.1.
			Collection<String> up = CollectionUtil.getOverlap(ratioUp.getDifferentiallyExpressed(expData, ser, "Control", 1.3f), ttaUp.getDifferentiallyExpressed(expData, ser, "Control", 0.1f));
			Collection<String> down  = CollectionUtil.getOverlap(ratioDown.getDifferentiallyExpressed(expData, ser, "Control", 1.3f), ttaDown.getDifferentiallyExpressed(expData, ser, "Control", 0.1f));
			
			System.out.println(ser + " up:" + up.size());
			System.out.println(ser + " down:" + down.size());
			
			sm.addModule(new Module(ser + " up", im, im.getOrAddInteractors(up)));
			sm.addModule(new Module(ser + " down", im, im.getOrAddInteractors(down)));
		}
		
		// Standardization runs only after the sets are chosen, so the tests see unstandardized
		// values while the viewer gets standardized ones.
		standardize(expData);
		
		Set<String> bgSet = expData.getProbeIdsSet();
		
		AnnotationDBManager paths = initHumanAnnotations(domain);
		// Enrichment of each module is computed against the human annotations, with all matrix
		// probe ids as the background.
		sm.computeEnrichments(paths, bgSet, null);
		
		SubsetAnalyzer applic = new SubsetAnalyzer(new ModuleSet[] { sm }, im, expData, human, domain, paths, null, null, bgSet);
		applic.startViewer();
	}
	
	public static final void main(String[] args) throws IOException
	{
		CHME3Analysis script = new CHME3Analysis();
		script.analyzeMRNADiff();
	}
}
