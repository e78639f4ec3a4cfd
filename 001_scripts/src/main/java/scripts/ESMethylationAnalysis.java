/*
 * Runs a chain of expression and methylation analyses. operate maps both data sets to shared gene
 * IDs, collapses them to one row per gene, keeps the common genes and writes the methylation and
 * standardized expression matrices to esmeth.meth.txt and esmeth.exp.std.txt; loadSeparate reads
 * those two files back, clusters them and opens a viewer. computeCorrelations, the one main runs,
 * keeps probes separate and correlates each expression probe with each methylation probe of the
 * same gene. It uses measureCorrs for the real data and for 200 randomized copies to get empirical
 * p-values. loadClustering opens a viewer over an earlier clustering of correlation results.
 */
package scripts;

import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.algo.ExpressionRandomizer;
import edu.mitetix.compbio.expression.algo.MatrixCollapsor;
import edu.mitetix.compbio.expression.algo.MatrixDataMerger;
import edu.mitetix.compbio.expression.algo.MissingValueEstimator;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.genedb.GeneDB;
import edu.mitetix.compbio.genedb.NCBIGeneDB;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.math.ListCalc;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.pathway.AnnotationDBManager;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.stat.StatUtils;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.StringManipulator;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * this script implements a pipeline of Expander runs to
 * analyze expression and methylation data of ES cells
 */
public class ESMethylationAnalysis extends ScriptBase {

	public void operate() throws IOException {
		// One collapsor using the profile-average method is reused for both matrices, so both are
		// reduced to one row per gene ID in the same way.
		MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.PROFILE_AVERAGE);
		//load expression data
		ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple(getRoot() + "expression/hsa/ESmethylation/080530_mRNA_qnorm_for Expander.txt", expData, true,
				MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
		// The loaded symbols are cleared and then replaced from the converter file, so
		// collapseBySymbol below groups probes by the converted gene ID.
		expData.clearSymbols();
		expData.obtainSymbols(TranslationUtilities.loadMapping(getRoot() + "expression/hsa/ESmethylation/ILMNv1_entrezID converter.txt"));
		System.out.println("Collapsed expression data contains " + expData.sizeProbes() + " genes");
		expData = collapsor.collapseBySymbol(expData);
		//load methylation data
		ExtendedDataMatrix methylData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple(getRoot() + "expression/hsa/ESmethylation/080529_methylation_for Expander.txt", methylData, true,
				MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
		methylData.clearSymbols();
		methylData.obtainSymbols(TranslationUtilities.loadMapping(getRoot() + "expression/hsa/ESmethylation/ID converter_methylation_Entrez.txt"));
		methylData = collapsor.collapseBySymbol(methylData);
		System.out.println("Collapsed methylation data contains " + methylData.sizeProbes() + " genes");
		//retain only those entries that are mapped to a common Entrez Gene entry
		expData = filterData(expData, methylData.getProbeIdsSet());
		// The order matters: expression is cut to genes found in methylation first, and
		// methylation is then cut to the already reduced expression set. For example, {A,B,C} and
		// {B,C,D} both end up as {B,C}.
		methylData = filterData(methylData, expData.getProbeIdsSet());
		System.out.println("In common: " + CollectionUtil.sizeOverlap(methylData.getProbeIds(), expData.getProbeIds()));
		//rename conditions of methylation data, so that they add up nicely when merged with expression data
		String[] newConds = new String[methylData.sizeConditions()];
		// A methylation column titled d0 becomes "Meth. d0", so after merging its title differs
		// from the expression columns.
		for (int k=0;k<methylData.sizeConditions();k++)
			newConds[k] = "Meth. " +  methylData.getConditionTitle(k);
		methylData.setConditionTitles(newConds);
		// standardize expression data
		standardize(expData);
		Species human = TaxonomyUniverse.getHuman();
		GeneDB domain = loadHSADomain(human);
		ExtendedDataMatrix mergedData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		MatrixDataMerger mdm = new MatrixDataMerger();
		mdm.merge(methylData, expData, mergedData, Float.NaN);
		mergedData.obtainSymbols(domain);
		// These two files are the inputs that loadSeparate reads back.
		writeDataTextFile(getRoot() + "expression/hsa/ESmethylation/esmeth.meth.txt", methylData);		
		writeDataTextFile(getRoot() + "expression/hsa/ESmethylation/esmeth.exp.std.txt", expData);		
	}

	/**
	 * analyze previously obtained clustering
	 * @throws IOException
	 */
	public void loadClustering() throws IOException{
		ExtendedDataMatrix mergedData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple(getRoot() + "expression/hsa/ESmethylation/sigCorrs.methylNoStd.txt", mergedData, true,
				MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
		final Map<String, String> map = TranslationUtilities.loadMapping(getRoot() + "expression/hsa/ESmethylation/sigCorrs.methylNoStd.txt");
		InteractionMap im = new InteractionMap("-");
		final ModuleSet sm = new ModuleSet("CLICK");
		// Each ID read from the CLICK file is passed through the map before use; Map.get yields
		// null for an ID that has no entry. The map must be final so that the anonymous class can
		// capture it.
		sm.readClick(getRoot() + "expression/hsa/ESmethylation/sigCorrs.methyl.click.txt", im, new StringManipulator() {
			
			@Override
			public String manipulate(String inStr) {
				return map.get(inStr);
			}
		});
		Species human = TaxonomyUniverse.getHuman();
		NCBIGeneDB domain = loadHSADomain(human);
		MatrixCollapsor matCol = new MatrixCollapsor();
		mergedData = matCol.collapseBySymbol(mergedData);
		mergedData.obtainSymbols(domain);
		// The background set for the enrichment test is made of the collapsed matrix's gene
		// symbols.
		Set<String> bgSet = new HashSet<String>(mergedData.getSymbols());
		AnnotationDBManager paths = initHumanAnnotations(domain);
		sm.computeEnrichments(paths, bgSet);
		im.obtainSymbols(domain);
		SubsetAnalyzer applic = new SubsetAnalyzer(new ModuleSet[]{sm},im,mergedData,human,domain,paths,null,null,bgSet);
		applic.startViewer();
	}

	/**
	 * perform analyses over expression and methylation data and merging the results
	 * using Expander
	 * @throws IOException
	 */
	public void loadSeparate() throws IOException{
		//load previously prepared expression data
		ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple(getRoot() + "expression/hsa/ESmethylation/esmeth.exp.std.txt", expData, true,
				MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
		//load methylation data
		ExtendedDataMatrix methData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple(getRoot() + "expression/hsa/ESmethylation/esmeth.meth.txt", methData, true,
				MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
		InteractionMap im = new InteractionMap("-");
		final ModuleSet smMeth = new ModuleSet("CLICK");
		// Both clusterings add their members to the same InteractionMap, which is later given
		// symbols and passed to the viewer.
		smMeth.readClick(getRoot() + "expression/hsa/ESmethylation/esmeth.meth.k5.txt", im);
		final ModuleSet smExp = new ModuleSet("CLICK");
		smExp.readClick(getRoot() + "expression/hsa/ESmethylation/esmeth.exp.std.click.txt", im);
		final ModuleSet sm = new ModuleSet("CLICK");
		// The prefixes keep the module titles from the two clusterings apart once they are joined
		// into one ModuleSet.
		sm.join(smMeth,"Meth. ");
		sm.join(smExp, "Exp. ");
		Species human = TaxonomyUniverse.getHuman();
		NCBIGeneDB domain = loadHSADomain(human);
		ExtendedDataMatrix mergedData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		MatrixDataMerger mdm = new MatrixDataMerger();
		mdm.merge(methData, expData,
				mergedData, Float.NaN);
		mergedData.obtainSymbols(domain);
		// Unlike loadClustering, the background here is the set of probe IDs of the merged matrix,
		// not its symbols.
		Set<String> bgSet = mergedData.getProbeIdsSet();
		AnnotationDBManager paths = initHumanAnnotations(domain);
		sm.computeEnrichments(paths, bgSet);
		im.obtainSymbols(domain);
		SubsetAnalyzer applic = new SubsetAnalyzer(new ModuleSet[]{sm},im,mergedData,human,domain,paths,null,null,bgSet);
		applic.startViewer();
	}

	/**
	 * perform an analysis of correlations between expression and methylation data
	 * @throws IOException
	 */
	public void computeCorrelations() throws IOException{
		new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.PROFILE_AVERAGE);
		//load expression data
		ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple(getRoot() + "expression/hsa/ESmethylation/080530_mRNA_qnorm_for Expander.txt", expData, true,
				MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
		expData.clearSymbols();
		// The result maps each gene to its set of expression probes, so one gene may have several
		// probes.
		Map<String,Set<String>> expGene2Probe = TranslationUtilities.loadMultiMapping(getRoot() + "expression/hsa/ESmethylation/ILMNv1_entrezID converter.txt", "\t", 2, 1);
		//load methylation data
		ExtendedDataMatrix methylData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple(getRoot() + "expression/hsa/ESmethylation/080529_methylation_for Expander.txt", methylData, true,
				MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
		methylData.clearSymbols();
		methylData.obtainSymbols(TranslationUtilities.loadMapping(getRoot() + "expression/hsa/ESmethylation/ID converter_methylation_Entrez.txt"));
		Map<String,Set<String>> methylGene2Probe = TranslationUtilities.loadMultiMapping(getRoot() + "expression/hsa/ESmethylation/ID converter_methylation_Entrez.txt", "\t", 2, 1);
		CollectionUtil.getOverlap(expGene2Probe.keySet(), methylGene2Probe.keySet());
		//retain only those probes that are mapped to an Entrez Gene entry
		Set<String> usedExpProbes = new HashSet<String>();
		// Any probe mapped to at least one gene is kept; probes are not collapsed, so each can be
		// correlated on its own.
		for (String gene:expGene2Probe.keySet())
			usedExpProbes.addAll(expGene2Probe.get(gene));
		expData = filterData(expData, usedExpProbes);
		Set<String> usedMethylProbes = new HashSet<String>();
		for (String gene:methylGene2Probe.keySet())
			usedMethylProbes.addAll(methylGene2Probe.get(gene));
		methylData = filterData(methylData, usedMethylProbes);
		
		/* randomize to obtain background correlations*/
		int randIters = 200;
		ExpressionRandomizer randomizer = new ExpressionRandomizer();
		double[] randMax = new double[randIters];
		double[] randMin = new double[randIters];
		ArrayList<String[]> ids=new ArrayList<String[]>();
		ArrayList<Float> corrs2=new ArrayList<Float>();
		// On return, ids and corrs2 are index-aligned: corrs2.get(j) is the correlation of the
		// triplet in ids.get(j).
		measureCorrs(expData, methylData, expGene2Probe, methylGene2Probe,
				ids, corrs2);
		Map<String,float[]> randMap = new HashMap<String,float[]>();
		// Keys are the list form of the triplet, e.g. "[g, e1, m1]", so a triplet from a
		// randomized run finds the array created here.
		for (String[] id:ids)
			randMap.put(Arrays.asList(id).toString(), new float[randIters]);
		for (int k=0;k<randIters;k++){
			ExtendedDataMatrix expRand = randomizer.randomize(expData);
			// Both matrices are randomized independently in each round. The lookup below only
			// works if the randomized matrices keep their probe IDs: a triplet missing from
			// randMap would make get return null and the store throw NullPointerException.
			ExtendedDataMatrix methylRand = randomizer.randomize(methylData);
			ArrayList<String[]> ids2=new ArrayList<String[]>();
			ArrayList<Float> corrs3=new ArrayList<Float>();
			measureCorrs(expRand, methylRand, expGene2Probe, methylGene2Probe,
					ids2, corrs3);
			// The per-round extreme correlations are kept only for the progress line printed
			// below.
			randMax[k] = ListCalc.getMax(corrs3);
			randMin[k] = ListCalc.getMin(corrs3);
			System.out.println(k + ": " + corrs2.size() + " " + randMin[k] + " " + randMax[k]);
			for (int j=0;j<ids2.size();j++){
				randMap.get(Arrays.asList(ids2.get(j)).toString())[k]=corrs3.get(j);
			}
		}
		BufferedWriter bwCorrs = OutputUtilities.openOutput(getRoot() + "expression/hsa/ESmethylation/corrs.txt");
		bwCorrs.write("EntrezGene\tExpression probe\tMethylation probe\tCorrelation\tp-value\n");

		BufferedWriter bwExp1 = OutputUtilities.openOutput(getRoot() + "expression/hsa/ESmethylation/sigCorrs.methyl.txt");
		bwExp1.write("Exp. probe/Methyl. probe\tEntrezGene");
		BufferedWriter bwExp2 = OutputUtilities.openOutput(getRoot() + "expression/hsa/ESmethylation/sigCorrs.exp.txt");
		bwExp2.write("Exp. probe/Methyl. probe\tEntrezGene");
		for (int k=0;k<methylData.sizeConditions();k++)
			bwExp1.write("\t"+methylData.getConditionTitle(k));
		for (int k=0;k<expData.sizeConditions();k++)
			bwExp2.write("\t"+expData.getConditionTitle(k));
		bwExp1.write("\n");
		bwExp2.write("\n");
		// Standardization happens after every correlation has been measured, so correlations and
		// p-values use raw values. The expression rows written to sigCorrs.exp.txt come from the
		// standardized matrix, while the methylation rows come from the unstandardized methylData.
		standardize(expData);
		ExtendedDataMatrix methylStd = methylData.getCopy();
		standardize(methylStd);
		int sigPos = 0;
		int sigNeg = 0;
		for (int j = 0; j < ids.size(); j++) {
			String[] id = ids.get(j);
			String key = Arrays.asList(id).toString();
			float corr = corrs2.get(j);
			float[] randCorr = randMap.get(key);
			// The observed correlation is compared with the 200 values this triplet got from the
			// randomized data.
			float pval = StatUtils.calculateEmpiricPval(corr, randCorr, randIters, 3);
			bwCorrs.write(id[0]+"\t"+id[1]+"\t"+id[2]+"\t"+corr+"\t"+pval+"\n");
			// A triplet with p below 0.05 gets a row in both profile files, labelled with its
			// expression and methylation probes and its gene. It is counted as positive when the
			// correlation is above zero, and as negative otherwise.
			if (pval < 0.05){
				bwExp1.write(id[1]+"/"+id[2]+"\t"+id[0]);
				bwExp2.write(id[1]+"/"+id[2]+"\t"+id[0]);
				for (int k=0;k<methylData.sizeConditions();k++)
					bwExp1.write("\t"+methylData.getDataRow(methylData.getProbeIndex(id[2]))[k]);
				for (int k=0;k<expData.sizeConditions();k++)
					bwExp2.write("\t"+expData.getDataRow(expData.getProbeIndex(id[1]))[k]);
				bwExp1.write("\n");
				bwExp2.write("\n");
				if (corr>0)
					sigPos++;
				else
					sigNeg++;
			}
		}
		System.out.println(sigPos+" significant positive and " + sigNeg + " significant negative ones");
		bwCorrs.close();
		bwExp1.close();
		bwExp2.close();
	}

	/**
	 * given two data matrices (expression and methylation) and gene-based mappings
	 * to them, generate correlation vectors between methylation and expression profiles
	 * @param expData the expression data
	 * @param methylData the methylation data
	 * @param expMap gene expression probes mapped from those genes
	 * @param methylMap methylation probes mapped from those genes
	 * @param outIds methylation-expression gene-probe id triplet added for each correlation
	 * @param outCorrs correlation for each such triplet
	 */
	public void measureCorrs(ExtendedDataMatrix expData,
			ExtendedDataMatrix methylData, Map<String, Set<String>> expMap,
			Map<String, Set<String>> methylMap, AbstractList<String[]> outIds, AbstractList<Float> outCorrs) {
		// Only genes present in both mappings are used. A gene with 2 expression probes and 3
		// methylation probes that are all in the matrices yields 6 correlations.
		Set<String> commonGenes = CollectionUtil.getOverlap(expMap.keySet(), methylMap.keySet());
		//measure correlations for all methylation and expression entries that correspond to the same (Entrez) gene ID
	    for (String gene: commonGenes) {
			for (String expProbe:expMap.get(gene)){
				int expInd = expData.getProbeIndex(expProbe);
				// Expression probes missing from the matrix are skipped, and so are methylation
				// probes missing from methylData.
				if (expInd==-1)
					continue;
				float[] expProf = expData.getDataRow(expInd);
				for (String methylProbe:methylMap.get(gene)){
					int methylInd = methylData.getProbeIndex(methylProbe);
					if (methylInd==-1)
						continue;
					float[] methylProf = methylData.getDataRow(methylInd);
					float corr = VecCalc.calcCorrelationCoefficient(expProf, methylProf);
					// outIds may be null when only the correlations are needed; outCorrs must not
					// be null. When both are given they grow together and stay index-aligned.
					if (outIds!=null)
						outIds.add(new String[]{gene, expProbe, methylProbe});
					outCorrs.add(corr);
				}
			}
		}
	}

	/**
	 * Only the correlation analysis runs from main; the other pipelines must be called directly.
	 */
	public static final void main(String[] args) throws IOException {
		ESMethylationAnalysis script = new ESMethylationAnalysis();
		script.computeCorrelations();
	}

}
