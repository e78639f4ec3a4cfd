/*
 * Runs a mouse gene-expression and proteomics analysis from data files under the directory
 * returned by getRoot(), writing results to disk, to the console, or into an interactive viewer.
 * mergeMatrices joins three time-point arrays into one merged file. viewData reads a quantile
 * version of that file, defines up- and down-regulated gene sets per day, adds protein sets,
 * computes annotation enrichment and opens a SubsetAnalyzer viewer holding many matrices.
 * analyze5UTRs, generateEnrichmentSummary and annotateFAMETable are reporting helpers; the last is
 * fed by analyzeMiRNA. The methods share no fields, and main calls only mergeMatrices.
 */
package scripts;

import edu.mitetix.compbio.attribs.AttributeEnrichmentAnalyzer;
import edu.mitetix.compbio.attribs.SimpleAttribSet;
import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.ds.MatrixData;
import edu.mitetix.compbio.expression.MatrixDataAnalyzer;
import edu.mitetix.compbio.expression.MatrixDataFilter;
import edu.mitetix.compbio.expression.algo.MatrixCollapsor;
import edu.mitetix.compbio.expression.algo.MatrixDataMerger;
import edu.mitetix.compbio.expression.algo.MatrixDataNormalizer;
import edu.mitetix.compbio.expression.algo.MissingValueEstimator;
import edu.mitetix.compbio.expression.algo.TTestAnalysis;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.genedb.GeneDB;
import edu.mitetix.compbio.genedb.GeneDBEntry;
import edu.mitetix.compbio.genedb.IdentifierType;
import edu.mitetix.compbio.genedb.NCBIGeneDB;
import edu.mitetix.compbio.genedb.StandardIdentifierConversions;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.math.TailProbs;
import edu.mitetix.compbio.pathway.AnnotationDB;
import edu.mitetix.compbio.pathway.AnnotationDBManager;
import edu.mitetix.compbio.pathway.DefaultAnnotationDBLoader;
import edu.mitetix.compbio.pathway.EnrichmentResult;
import edu.mitetix.compbio.pathway.SimpleAnnotationDB;
import edu.mitetix.compbio.pathway.SimpleAnnotationSet;
import edu.mitetix.compbio.sequence.BasicSequence;
import edu.mitetix.compbio.sequence.BasicSequenceContainer;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.stat.MultipleTestingCorrection;
import edu.mitetix.compbio.stat.algo.AverageEvaluator;
import edu.mitetix.compbio.stat.algo.SumEvaluator;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Relies on ScriptBase for getRoot, loadDataSimple, filterData, writeDataTextFile and
 * logTransform, none of which is declared here.
 */
public class EIF2BAnalyze extends ScriptBase {
	/**
	 * Loads the day 1, day 18 and three-week arrays without missing-value estimation, merges them,
	 * attaches Entrez symbols through the probe mapping and writes merged.txt. viewData reads
	 * merged.quantile.txt, not this output.
	 */
	public void mergeMatrices() throws IOException {
		ExtendedDataMatrix d1 = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple(getRoot() + "expression/mmu/eIF2B/Dana_microarray_Day1_5_08_Oren.txt", d1, false, MissingValueEstimator.EstimationMethod.NO_ESTIMATION);
		ExtendedDataMatrix d2 = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple(getRoot() + "expression/mmu/eIF2B/Dana_18days_12_08_Oren.txt", d2, false, MissingValueEstimator.EstimationMethod.NO_ESTIMATION);
		ExtendedDataMatrix d3 = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple(getRoot() + "expression/mmu/eIF2B/Dana_3Weeks_4_09_Oren.txt", d3, false, MissingValueEstimator.EstimationMethod.NO_ESTIMATION);
		
		MatrixDataMerger merger = new MatrixDataMerger();
		ExtendedDataMatrix dMerge = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		merger.merge(new MatrixData[] {d1,d2,d3},dMerge, 0f, true);
		Map<String,String> conv = TranslationUtilities.loadMapping(getRoot() + "conversion/mmu/MoGeneST1_2_EntrezGene.txt");
		// Returns how many probes received a symbol; this is printed against the total probe
		// count.
		int obtained = dMerge.obtainSymbols(conv);
		
		System.out.println("Obtained symbols for "+obtained+"/"+dMerge.sizeProbes());
		// Prints a second coverage figure: how many merged probe IDs appear as keys in the mapping
		// at all.
		System.out.println(CollectionUtil.sizeOverlap(dMerge.getProbeIdsSet(), conv.keySet()));
		writeDataTextFile(getRoot()+"expression/mmu/eIF2B/merged.txt", dMerge);		
	}
	
	// Finds ATG-started ORFs; each ORF ends at the first stop codon in the ATG's frame
	public void getORFs(String seq, AbstractList<int[]> orfs, AbstractList<Boolean> inFrame) {
		// Starting at -1 makes the first search begin at index 0, and each later search starts one
		// past the previous hit, so overlapping ATGs are all found. Example: in "CCATGAAATAGCC",
		// ATG is at 2, codon "AAA" is at 5 and "TAG" at 8, so {2, 8} is added; (13 - 8) % 3 = 2,
		// so its flag is false.
		int ind = -1;
		while (true) {
			ind = seq.indexOf("ATG", ind+1);
			if (ind == -1) {
				return;
			}
			// The bound i < length-2 keeps a whole codon inside the string. An ATG with no stop in
			// its frame before the end adds no entry, so both lists stay the same length.
			for (int i = ind+3; i < seq.length()-2; i += 3) {
				String codon = seq.substring(i, i+3);
				if (codon.equals("TAA") || codon.equals("TAG") || codon.equals("TGA")) {
					orfs.add(new int[] { ind, i });
					// The flag is true when the stop codon starts a multiple of three bases from
					// the sequence end, meaning the ORF's frame lines up with the end of the
					// sequence.
					inFrame.add(((seq.length() - i) % 3) == 0);
					break;
				}
			}			
		}
	}
	
	/**
	 * Builds the full interactive analysis. Differential sets come from the merged matrix, protein
	 * sets from the iTRAQ table, and brain cluster databases are added to the standard mouse
	 * annotations. Enrichment runs before the viewer starts. Further matrices are then added,
	 * ending with a KI/WT ratio table whose rows are ordered by regulation pattern.
	 */
	public void viewData() throws IOException {
		Species species = TaxonomyUniverse.getMouse();
		NCBIGeneDB domain = new NCBIGeneDB(species, getRoot()+"annotation/mmu/Mouse.gene_info.gz");
		
		ExtendedDataMatrix merged = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple(getRoot()+"expression/mmu/eIF2B/merged.quantile.txt", merged, true, MissingValueEstimator.EstimationMethod.NO_ESTIMATION);
		Map<String, String> conv = TranslationUtilities.loadMapping(getRoot() + "conversion/mmu/MoGeneST1_2_EntrezGene.txt");
		merged.obtainSymbols(conv);
		Map<String,String> conv430 = StandardIdentifierConversions.getConversion(species, IdentifierType.AFFYMETRIX_MG_U430_2, IdentifierType.ENTREZ_GENE);
		// Both bounds are in log2 units: log2(1) = 0 and log2(40000) ≈ 15.29.
		float minVal = (float) (Math.log(1.0)/(Math.log(2.0)));
		float maxVal = (float) (Math.log(40000.0)/(Math.log(2.0)));

		
		// Removes the probe whose ID is the empty string by keeping every other ID.
		merged = filterData(merged, CollectionUtil.getSubtraction(merged.getProbeIdsSet(), Collections.singleton("")));
		MatrixDataNormalizer mdn = new MatrixDataNormalizer(merged);			
		mdn.setFloorCeiling(minVal, maxVal);
		System.out.println("Out of "+merged.sizeProbes()+" probes:");
		// For each condition, counts the probes at or below the floor and at or above the ceiling,
		// and prints both counts.
		for (int i = 0; i < merged.sizeConditions(); i++) {
			int below = 0;
			int above = 0;
			for (int j = 0; j < merged.sizeProbes(); j++) {
				float[] prof = merged.getDataRow(j);	
				if (prof[i] <= minVal) {
					below++;
				} else if (prof[i] >= maxVal) {
					above++;
				}
			}
			System.out.println(merged.getConditionTitle(i)+": Below min:"+below+"; Above max:"+above);			
		}		
		int originalSize = merged.sizeProbes();		
		System.out.println("Min/Max filter removed "+(originalSize - merged.sizeProbes())+"/"+originalSize);
		
		// A single InteractionMap is shared by every module and module set below, so the same gene
		// ID resolves to the same Interactor wherever it occurs.
		InteractionMap im = new InteractionMap("-");	
		// The 1.2 fold cutoff becomes log2(1.2) ≈ 0.263 inside filter, and 1/1.2 ≈ 0.833 is the
		// lower cutoff for the protein ratios.
		float foldThres = 1.2f;
		float pThres = 0.05f;
		
		ModuleSet sm = new ModuleSet();
		// The series names must match the condition series stored in the merged file. MUT is the
		// first series passed, so UP means higher in mutant than in wild type.
		Set<String> d1up = filter(merged, "D1_MUT", "D1_WT", TTestAnalysis.Direction.UP_REGULATED, pThres, foldThres);			
		Set<String> d1down = filter(merged, "D1_MUT", "D1_WT", TTestAnalysis.Direction.DOWN_REGULATED, pThres, foldThres);
		Set<String> d18up = filter(merged, "D18_MUT", "D18_WT", TTestAnalysis.Direction.UP_REGULATED, pThres, foldThres);			
		Set<String> d18down = filter(merged, "D18_MUT", "D18_WT", TTestAnalysis.Direction.DOWN_REGULATED, pThres, foldThres);
		Set<String> d21up = filter(merged, "D21_MUT", "D21_WT", TTestAnalysis.Direction.UP_REGULATED, pThres, foldThres);			
		Set<String> d21down = filter(merged, "D21_MUT", "D21_WT", TTestAnalysis.Direction.DOWN_REGULATED, pThres, foldThres);
		
		// Converts probe IDs to Entrez IDs. Several probes for one gene collapse into one entry,
		// and probes missing from conv are left out.
		Set<String> d1GU = TranslationUtilities.translate(d1up, conv);
		Set<String> d1GD = TranslationUtilities.translate(d1down, conv);
		Set<String> d18GU = TranslationUtilities.translate(d18up, conv);
		Set<String> d18GD = TranslationUtilities.translate(d18down, conv);
		Set<String> d21GU = TranslationUtilities.translate(d21up, conv);
		Set<String> d21GD = TranslationUtilities.translate(d21down, conv);
		sm.addModule(new Module("D1 up genes", im, im.getOrAddInteractors(d1GU)));
		sm.addModule(new Module("D1 down genes", im, im.getOrAddInteractors(d1GD)));
		sm.addModule(new Module("D18 up genes", im, im.getOrAddInteractors(d18GU)));
		sm.addModule(new Module("D18 down genes", im, im.getOrAddInteractors(d18GD)));
		sm.addModule(new Module("D21 up genes", im, im.getOrAddInteractors(d21GU)));
		sm.addModule(new Module("D21 down genes", im, im.getOrAddInteractors(d21GD)));
		
		Set<String> proteinUp = new HashSet<String>();
		Set<String> proteinDown = new HashSet<String>();
		
		Map<String,String> ipi2gene = TranslationUtilities.loadMapping(getRoot()+"conversion/mmu/IPI_2_EntrezGene.txt");
		Set<String> proteinBG = new HashSet<String>();
		
		// Skips the header row. Column 14 holds the ratio, and column 6 holds the IPI accession,
		// whose suffix after the first dot is removed before mapping to a gene.
		for (String[] row : OutputUtilities.readStringTable(getRoot()+"expression/mmu/eIF2B/iTRAQ.txt", true)) {
			float ratio = Float.parseFloat(row[14]);
			String ipi = row[6].split("\\.")[0];
			String gene = ipi2gene.get(ipi);
			proteinBG.add(gene);
			// Ratios strictly between 1/1.2 and 1.2 join neither set. An unmapped accession is
			// reported only when its ratio passes a threshold.
			if (ratio >= foldThres) {
				if (gene == null) {
					System.err.println("Failed to convert "+ipi);
				} else {
					proteinUp.add(gene);
				}
			} else if (ratio <= 1/foldThres) {
				if (gene == null) {
					System.err.println("Failed to convert "+ipi);
				} else {
					proteinDown.add(gene);
				}
			}			
		}
		
		sm.addModule(new Module("protein up", im, im.getOrAddInteractors(proteinUp)));
		sm.addModule(new Module("protein down", im, im.getOrAddInteractors(proteinDown)));
		
		// PROFILE_AVERAGE merges probes that share a symbol. The IDs of the collapsed matrix then
		// serve as the enrichment background bgSet.
		MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.PROFILE_AVERAGE);
		ExtendedDataMatrix collapsed = collapsor.collapseBySymbol(merged);
		
		collapsed.setName("Collapsed");
		
		im.obtainSymbols(domain);
		Set<String> bgSet = collapsed.getProbeIdsSet();
		AnnotationDBManager paths = null;
		
		paths = new DefaultAnnotationDBLoader(getRoot()).loadMouseAnnotations(domain);
		SimpleAnnotationDB brainDB1 = new SimpleAnnotationDB("GSE9566");
		ModuleSet smBrain1 = new ModuleSet("Brain1");
		// Each key becomes an annotation set name with its member IDs. GSE9566 members are
		// converted from U430 probes to Entrez IDs, while GSE13379 members are used as loaded.
		Map<String, Set<String>> sets1 = TranslationUtilities.loadMultiMapping(getRoot()+"expression/mmu/Brain/GSE9566.click.txt", "\t", 2, 1);
		for (String set : sets1.keySet()) {
			
			brainDB1.addAnnotationSet(new SimpleAnnotationSet(set, set, TranslationUtilities.translate(sets1.get(set), conv430)));
			smBrain1.addModule(new Module(set, im, im.getOrAddInteractors(TranslationUtilities.translate(sets1.get(set), conv430))));
		}
		SimpleAnnotationDB brainDB2 = new SimpleAnnotationDB("GSE13379");
		ModuleSet smBrain2 = new ModuleSet("Brain2");
		Map<String, Set<String>> sets2 = TranslationUtilities.loadMultiMapping(getRoot()+"expression/mmu/Brain/GSE13379.click.txt", "\t", 2, 1);
		for (String set : sets2.keySet()) {
			brainDB2.addAnnotationSet(new SimpleAnnotationSet(set, set, sets2.get(set)));
			smBrain2.addModule(new Module(set, im, im.getOrAddInteractors(sets2.get(set))));
		}
		// Appending the brain databases places them after the loaded mouse databases in paths.
		// computeEnrichments then tests every module of sm against bgSet across all of them.
		paths.addDB(brainDB1, false);
		paths.addDB(brainDB2, false);
		sm.computeEnrichments(paths, bgSet);
		
		im.obtainSymbols(domain);
		collapsed.obtainSymbols(domain);
		// The viewer is built with merged as its primary matrix and sm as its only module set.
		// Every addMatrixData call after startViewer adds a table to the running viewer.
		SubsetAnalyzer applic = new SubsetAnalyzer(new ModuleSet[] { sm }, im, merged, species, domain, paths, null, null, bgSet);
		
		applic.addMatrixData(collapsed);
		applic.startViewer();
		
		ExtendedDataMatrix brainMat = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		// Unlike the eIF2B arrays, missing values here use zero estimation. Probes are mapped from
		// Ensembl gene IDs to Entrez and collapsed by symbol before normalization.
		loadDataSimple(getRoot()+"expression/mmu/Brain/GSE11528.proc.txt", brainMat, true, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
		Map<String,String> mmuEnsembl2Gene = StandardIdentifierConversions.getConversion(species, IdentifierType.ENSEMBL_GENE, IdentifierType.ENTREZ_GENE);
		brainMat.obtainSymbols(mmuEnsembl2Gene);
		brainMat = collapsor.collapseBySymbol(brainMat);
		brainMat.setName("Brain time series");
		
		MatrixDataNormalizer brainMDN = new MatrixDataNormalizer(brainMat);
		brainMDN.normalizePow(2.0);
		brainMDN.standardize();
		applic.addMatrixData(brainMat);
		
		ExtendedDataMatrix d1 = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "D1");
		loadDataSimple(getRoot()+"expression/mmu/eIF2B/Dana_microarray_Day1_5_08_Oren.txt", d1, false, MissingValueEstimator.EstimationMethod.NO_ESTIMATION);
		// The first three columns are WT and the last three KI. The ratio loops below depend on
		// this and read columns 3 to 5 as KI.
		d1.setConditionSeries(new String[] { "WT", "WT", "WT", "KI", "KI", "KI" });
		d1.obtainSymbols(conv);
		ExtendedDataMatrix d18 = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "D18");
		loadDataSimple(getRoot()+"expression/mmu/eIF2B/Dana_18days_12_08_Oren.txt", d18, false, MissingValueEstimator.EstimationMethod.NO_ESTIMATION);
		d18.setConditionSeries(new String[] { "WT", "WT", "WT", "KI", "KI", "KI" });
		d18.obtainSymbols(conv);
		
		ExtendedDataMatrix d21 = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "D21");
		loadDataSimple(getRoot()+"expression/mmu/eIF2B/Dana_3Weeks_4_09_Oren.txt", d21, false, MissingValueEstimator.EstimationMethod.NO_ESTIMATION);
		d21.setConditionSeries(new String[] { "WT", "WT", "WT", "KI", "KI", "KI" });
		d21.obtainSymbols(conv);
		
		ExtendedDataMatrix d1Col = collapsor.collapseBySymbol(d1);
		ExtendedDataMatrix d18Col = collapsor.collapseBySymbol(d18);
		ExtendedDataMatrix d21Col = collapsor.collapseBySymbol(d21);
		applic.addMatrixData(d1);
		applic.addMatrixData(d1Col);
		applic.addMatrixData(d18);
		applic.addMatrixData(d18Col);
		applic.addMatrixData(d21);
		applic.addMatrixData(d21Col);
		
		MatrixDataAnalyzer mda1 = new MatrixDataAnalyzer(d1Col);
		MatrixDataAnalyzer mda18 = new MatrixDataAnalyzer(d18Col);
		MatrixDataAnalyzer mda21 = new MatrixDataAnalyzer(d21Col);
		// Each array holds one WT mean per row of the collapsed matrix, so it is indexed with the
		// same row i as d1Col, d18Col or d21Col.
		float[] d1WT = mda1.getAverageColumn("WT");
		float[] d18WT = mda18.getAverageColumn("WT");
		float[] d21WT = mda21.getAverageColumn("WT");
		
		// Ratios of each KI replicate to the WT average
		ExtendedDataMatrix d1R = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		 
		
		d1R.setConditionTitles(new String[] { "Day 1 A", "Day 1 B", " Day 1 C" });
		for (int i = 0; i < d1Col.sizeProbes(); i++) {
			float[] prof = d1Col.getDataRow(i);
			// Example: KI values 6, 9 and 3 over a WT mean of 6 give ratios 1, 1.5 and 0.5.
			float[] p = new float[] { prof[3] / d1WT[i], prof[4] / d1WT[i], prof[5] / d1WT[i] };
			d1R.addRow(d1Col.getProbeId(i), d1Col.getSymbol(i), p);
		} 	
		
		ExtendedDataMatrix d18R = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		 
		
		d18R.setConditionTitles(new String[] { "Day 18 A", "Day 18 B", " Day 18 C" });
		for (int i = 0; i < d18Col.sizeProbes(); i++) {
			float[] prof = d18Col.getDataRow(i);
			float[] p = new float[] { prof[3] / d18WT[i], prof[4] / d18WT[i], prof[5] / d18WT[i] };
			d18R.addRow(d18Col.getProbeId(i), d18Col.getSymbol(i), p);
		} 		
		
		ExtendedDataMatrix d21R = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
 
		d21R.setConditionTitles(new String[] { "Day 21 A", "Day 21 B", " Day 21 C" });
		for (int i = 0; i < d21Col.sizeProbes(); i++) {
			float[] prof = d21Col.getDataRow(i);
			float[] p = new float[] { prof[3] / d21WT[i], prof[4] / d21WT[i], prof[5] / d21WT[i] };
			d21R.addRow(d21Col.getProbeId(i), d21Col.getSymbol(i), p);
		} 			
		
		MatrixDataMerger mdm = new MatrixDataMerger();
		
		ExtendedDataMatrix mergedRatios = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "Merged ratios");
		// Merges the three 3-column ratio tables into one. The log transform then turns ratios
		// above and below one into positive and negative values, with one mapping to zero.
		mdm.merge(new MatrixData[] { d1R, d18R, d21R }, mergedRatios, 0f, false);
		logTransform(mergedRatios);
		
		
		// Keeps only rows for genes that are differential at some day in either direction.
		Set<String> allDiff = CollectionUtil.getUnion(new Collection[] { d1GU, d1GD, d18GU, d18GD, d21GU, d21GD });
		mergedRatios = filterData(mergedRatios, allDiff);
		
		// Order genes by the time points at which they are up- and then down-regulated
		Set<String> seen = new HashSet<String>();
		// Sized for every probe in mergedRatios; each falls in one of the groups below. The
		// seen set keeps each gene to its first, highest-priority group.
		int[] gOrder = new int[mergedRatios.sizeProbes()];
		// Counts the filled slots of gOrder, which is the prefix reorderProbes receives meaningful
		// indices from.
		int count = 0;
		// Up genes come first, grouped by when they are up: D1 only, D1 and D18, D18 only, then
		// D18 and D21, then D21. Down genes follow in the same order below.
		for (String id : CollectionUtil.getSubtraction(d1GU, d18GU)) {
			if (!seen.contains(id)) {
				gOrder[count++] = mergedRatios.getProbeIndex(id);
				seen.add(id);
			}						
		} 		
		for (String id : CollectionUtil.getOverlap(d1GU, d18GU)) {
			if (!seen.contains(id)) {
				gOrder[count++] = mergedRatios.getProbeIndex(id);
				seen.add(id);
			}						
		} 
		for (String id : CollectionUtil.getSubtraction(d18GU, d21GU)) {
			if (!seen.contains(id)) {
				gOrder[count++] = mergedRatios.getProbeIndex(id);
				seen.add(id);
			}						
		} 		
		for (String id : CollectionUtil.getOverlap(d18GU, d21GU)) {
			if (!seen.contains(id)) {
				gOrder[count++] = mergedRatios.getProbeIndex(id);
				seen.add(id);
			}						
		} 		
		// Adds the D21 up genes not already placed by an earlier group, closing the up-regulated
		// block.
		for (String id : d21GU) {
			if (!seen.contains(id)) {
				gOrder[count++] = mergedRatios.getProbeIndex(id);
				seen.add(id);
			}						
		} 
		
		// The down-regulated block starts here, using the same grouping as the up block.
		for (String id : CollectionUtil.getSubtraction(d1GD, d18GD)) {
			if (!seen.contains(id)) {
				gOrder[count++] = mergedRatios.getProbeIndex(id);
				seen.add(id);
			}						
		} 		
		for (String id : CollectionUtil.getOverlap(d1GD, d18GD)) {
			if (!seen.contains(id)) {
				gOrder[count++] = mergedRatios.getProbeIndex(id);	
				seen.add(id);
			}						
		} 
		
		for (String id : CollectionUtil.getSubtraction(d18GD, d21GD)) {
			if (!seen.contains(id)) {
				gOrder[count++] = mergedRatios.getProbeIndex(id);
				seen.add(id);
			}						
		} 		
		for (String id : CollectionUtil.getOverlap(d18GD, d21GD)) {
			if (!seen.contains(id)) {
				gOrder[count++] = mergedRatios.getProbeIndex(id);
				seen.add(id);
			}						
		} 		
		// Adds the D21 down genes not already placed, which ends the ordering.
		for (String id : d21GD) {
			if (!seen.contains(id)) {
				gOrder[count++] = mergedRatios.getProbeIndex(id);
				seen.add(id);
			}						
		} 				
		MatrixDataFilter mdf = new MatrixDataFilter();
		ExtendedDataMatrix rMergedRatios = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "Reordered Merged ratios");
		// Copies the rows of mergedRatios into a new matrix in gOrder order; the result is written
		// relative to the working directory.
		mdf.reorderProbes(mergedRatios, rMergedRatios, gOrder);
		rMergedRatios.writeTabDelimited("eif2b/mergedRatios.txt");
		// Adds the union of differential genes as one more module to the viewer's active module
		// set.
		applic.getActiveModuleSet().addModule(new Module("All diff.", im, im.getOrAddInteractors(allDiff)));
		
		applic.addMatrixData(rMergedRatios);
		
		ExtendedDataMatrix brainData1 = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "Brain1 (GSE9566)");
		// Uses the longer loader overload for an uncompressed series matrix; probes are mapped via
		// U430 IDs and collapsed before display.
		loadDataSimple(getRoot()+"expression/mmu/Brain/GSE9566-GPL1261_series_matrix.txt", brainData1, false, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION, false, OutputUtilities.CompressionType.UNCOMPRESSED);
		brainData1.obtainSymbols(conv430);
		applic.addMatrixData(collapsor.collapseBySymbol(brainData1));
		
		ExtendedDataMatrix brainData2 = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "Brain2 (GSE13379)");
		loadDataSimple(getRoot()+"expression/mmu/Brain/GSE13379_series_matrix.txt", brainData2, false, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION, false, OutputUtilities.CompressionType.UNCOMPRESSED);
		brainData2.obtainSymbols(conv430);
		applic.addMatrixData(collapsor.collapseBySymbol(brainData2));
		
		ExtendedDataMatrix brainData3 = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "GSE15303");
		loadDataSimple(getRoot()+"expression/mmu/Brain/GSE15303.txt", brainData3, false, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION, false, OutputUtilities.CompressionType.UNCOMPRESSED);
		brainData3.obtainSymbols(conv430);
		applic.addMatrixData(collapsor.collapseBySymbol(brainData3));
		
		ExtendedDataMatrix brainDataMRF = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "GSE15303");
		loadDataSimple(getRoot()+"expression/mmu/Myelin/GSE15303.txt", brainDataMRF, false, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION, false, OutputUtilities.CompressionType.UNCOMPRESSED);
		brainDataMRF.obtainSymbols(conv430);
		applic.addMatrixData(collapsor.collapseBySymbol(brainDataMRF));		
	}
	
	/**
	 * Returns the probes that pass both tests in the direction dir: a t-test with p below p and no
	 * multiple-testing correction, and a difference test whose threshold is log2(ratio). For ratio
	 * 1.2 that threshold is about 0.263, so on log2 data a probe needs a 1.2-fold change in mean
	 * as well as significance.
	 */
	protected Set<String> filter(ExtendedDataMatrix expData, String ser1, String ser2, TTestAnalysis.Direction dir, float p, float ratio) {
		TTestAnalysis tta = new TTestAnalysis(TTestAnalysis.StatisticalTest.TTEST, MultipleTestingCorrection.NO_CORRECTION, dir);
		TTestAnalysis rt = new TTestAnalysis(TTestAnalysis.StatisticalTest.DIFFERENCE, MultipleTestingCorrection.NO_CORRECTION, dir);
		return CollectionUtil.getOverlap(tta.getDifferentiallyExpressed(expData, ser1, ser2, p),
				rt.getDifferentiallyExpressed(expData, ser1, ser2, (float)(Math.log(ratio)/Math.log(2.0))));		
	}
	
	/**
	 * Reads 5' UTR sequences and keeps those of transcripts whose genes are in bgSet. It records
	 * per-transcript length, G/C fraction, ATG presence and ORF presence, and prints background
	 * fractions. For each module it then takes the longest UTR per gene and compares the chosen
	 * set with the rest of the background, using binomial tail probabilities and Wilcoxon tests.
	 */
	public void analyze5UTRs(ModuleSet sm, Set<String> bgSet, InteractionMap im) throws IOException {
		BasicSequenceContainer seqs = new BasicSequenceContainer();
		seqs.readSequences(getRoot()+"sequence/mmu/USCS.5utrs.txt.gz", OutputUtilities.CompressionType.GZIP);
		// Maps each Entrez ID to its set of UCSC transcript IDs; bgUCSC gathers the transcripts of
		// every background gene found in this map.
		Map<String,Set<String>> entrez2ucsc = TranslationUtilities.loadMultiMapping(getRoot() + "conversion/mmu/UCSC2EntrezGene.txt", "\t", 2, 1);
		Set<String> bgUCSC = new HashSet<String>();
		for (String id : bgSet) {
			if (entrez2ucsc.containsKey(id)) {
				bgUCSC.addAll(entrez2ucsc.get(id));
			}
		}		
		SimpleAttribSet lengths = new SimpleAttribSet("5' UTR lengths");
		SimpleAttribSet atgs = new SimpleAttribSet("5' UTR ATGs");		
		SimpleAttribSet longAndATG = new SimpleAttribSet("5' UTR Long+ATGs");
		SimpleAttribSet longAndORF = new SimpleAttribSet("5' UTR Long+ORF");
		SimpleAttribSet gcContent = new SimpleAttribSet("5' UTR G/C");
		SimpleAttribSet containsORF = new SimpleAttribSet("5' UTR contains ORF");
		Map<String,AbstractList<int[]>> orfs = new HashMap<String,AbstractList<int[]>>();
		Map<String,AbstractList<Boolean>> inFrame = new HashMap<String,AbstractList<Boolean>>();
		
		
		Map<String,String> gene2seq = new HashMap<String,String>();
		int scount = 0;
		for (BasicSequence seq : seqs.getSequences()) {
			scount++;
			if (scount % 100 == 0) {
				System.out.println(scount);
			}
			// The transcript ID is the first space-separated header token with its first 14
			// characters removed.
			String probe = seq.getHeader().split(" ")[0].substring(14);
			// Entries carrying these placeholder texts instead of a sequence get no attributes at
			// all.
			if (seq.getSeq().equals("Sequence unavailable") ||
					seq.getSeq().equals("No UTR is annotated for this transcript")) {
				continue;
			}
			if (bgUCSC != null && (!bgUCSC.contains(probe))) {				
				continue;
			}

			
			// G/C fraction example: "GGCA" has 3 G or C bases out of 4, giving 0.75.
			int gcTotal = 0;
			for (int k = 0; k < seq.getSeq().length(); k++) {
				char ch = seq.getSeq().charAt(k);
				gcTotal += ch=='G' || ch=='C' ? 1 : 0;
			}
			AbstractList<int[]> orfList = new ArrayList<int[]>();
			AbstractList<Boolean> inFrameList = new  ArrayList<Boolean>();
			getORFs(seq.getSeq(), orfList, inFrameList);						
			
			
			gcContent.setAttrib(probe, (float) gcTotal / seq.getSeq().length());
			gene2seq.put(probe, seq.getSeq());
			lengths.setAttrib(probe, seq.getSeq().length());
			atgs.setAttrib(probe, seq.getSeq().indexOf("ATG") != -1 ? 1 : 0);
			// 350 nt is the cutoff for "long" here, and the same cutoff is used again in the
			// per-module totals below.
			longAndATG.setAttrib(probe, (seq.getSeq().length() > 350) && (seq.getSeq().indexOf("ATG") != -1) ? 1 : 0);
			orfs.put(probe, orfList);
			inFrame.put(probe, inFrameList);
			containsORF.setAttrib(probe, orfList.isEmpty() ? 0 : 1);
			longAndORF.setAttrib(probe, (seq.getSeq().length() > 350) && (!orfList.isEmpty()) ? 1 : 0);
		}
		System.out.println("Found sequence for "+gene2seq.size()+" probes");
		AverageEvaluator avLengthEval = new AverageEvaluator(lengths.getMapping());
		System.out.println("Average 5' UTR length: " + avLengthEval.evaluate(lengths.getAllIds()));

		AverageEvaluator avGCEval = new AverageEvaluator(gcContent.getMapping());
		System.out.println("Average 5' UTR G/C: " + avGCEval.evaluate(gcContent.getAllIds()));
		
		AttributeEnrichmentAnalyzer aea = new AttributeEnrichmentAnalyzer(true, true, true);
		SumEvaluator sumATGEval = new SumEvaluator(atgs.getMapping());
		// Each attribute is 0 or 1, so the sum divided by the set size is a fraction; for example,
		// 300 of 1000 gives 0.3. These fractions act as success probabilities in the binomial
		// tests below.
		float fracATGs = sumATGEval.evaluate(atgs.getAllIds()) / atgs.size();
		System.out.println("Fraction of 5' UTRs with ATG: " + fracATGs);
		
		SumEvaluator sumLongAndATGEval = new SumEvaluator(longAndATG.getMapping());
		float fracLongAndATGs = sumLongAndATGEval.evaluate(atgs.getAllIds()) / atgs.size();
		System.out.println("Fraction of long 5' UTRs with ATG: " + fracLongAndATGs);		
		
		SumEvaluator sumLongAndORF = new SumEvaluator(longAndORF.getMapping());
		float fracLongAndORF = sumLongAndORF.evaluate(longAndORF.getAllIds()) / longAndORF.size();
		System.out.println("Fraction of long 5' UTRs with ORF: " + fracLongAndORF);
		
		SumEvaluator sumShortORF = new SumEvaluator(containsORF.getMapping());
		float fracShortORF = sumShortORF.evaluate(containsORF.getAllIds()) / containsORF.size();
		System.out.println("Fraction of 5' UTRs with short ORF: " + fracShortORF);		
		
		// Writes one file per module, named after its title, with one line for each transcript
		// that has a sequence.
		for (Module m : sm.getModules()) {
			BufferedWriter bw = OutputUtilities.openOutput("eif2b/"+m.getTitle()+".5utr.txt");
			long totalLength = 0;
			int totalATG = 0;
			int totalLongAndATG = 0;
			int totalShortORFs = 0;
			int totalLongAndORF = 0;
			int count = 0;
			Set<String> target = new HashSet<String>();
			Set<String> ref = new HashSet<String>();
			bw.write("EntrezGene ID\tEnsembl transcript ID\tName\t5' UTR Length\tContains ATG?\tContains ORF?\tORF positions+are in frame\tG/C content\tSequence\n");
			for (String id : m.getNodeIdentifiers()) {
				String seq = null;
				
				String myid = null;
				if (!entrez2ucsc.containsKey(id)) {
					continue;
				}
				// Every transcript of the gene is written out, but only one per gene enters the
				// statistics. Because of >=, a later transcript wins a tie in length.
				for (String ucsc : entrez2ucsc.get(id)) {
					if (!gene2seq.containsKey(ucsc)) {
						continue;
					}
					seq = gene2seq.get(ucsc);					
					boolean hasATG = seq.indexOf("ATG") != -1;
					bw.write(id + "\t" + ucsc + "\t" +
							im.getInteractor(id).getSymbol() + "\t" +
							seq.length() + "\t" + hasATG + "\t" + (containsORF.getAttrib(ucsc)==1) + "\t"+
							generateORFString(orfs.get(ucsc), inFrame.get(ucsc)) + 
							"\t" + gcContent.getAttrib(ucsc) + "\t" +
							
							seq + "\n");
					// Keep the transcript with the longest 5' UTR
					if (myid == null || seq.length() >= gene2seq.get(myid).length()) {
						myid = ucsc;
					}					
				}
				// A gene with no stored sequence leaves seq null and adds nothing to count or the
				// totals.
				if (myid != null) {
					target.add(myid);
					seq = gene2seq.get(myid);
				}
				if (seq != null) {
					boolean hasATG = seq.indexOf("ATG") != -1;
					totalLength += seq.length();
					totalATG += (hasATG ? 1 : 0);
					totalLongAndATG += (seq.length() > 350) && (seq.indexOf("ATG") != -1) ? 1 : 0;
					totalShortORFs += (int) containsORF.getAttrib(myid);
					totalLongAndORF += (seq.length() > 350) && (containsORF.getAttrib(myid) > 0) ? 1 : 0;
					count++;
				}
			}
			bw.close();
			// The reference set is every background transcript except those chosen for this
			// module.
			ref = CollectionUtil.getSubtraction(bgUCSC, target);
			// Skipping modules without sequences avoids dividing by zero in the averages.
			if (count == 0) {
				continue;
			}
			// Compares the module's success count out of count genes with the background fraction
			// as the binomial probability.
			double pATG = TailProbs.probBinomial(fracATGs, count, totalATG);
			double pLongAndATG = TailProbs.probBinomial(fracLongAndATGs, count, totalLongAndATG);	
			
			double pLongAndORF = TailProbs.probBinomial(fracLongAndORF, count, totalLongAndORF);
			double pShortORF = TailProbs.probBinomial(fracShortORF, count, totalShortORFs);
			
			float avShortORF = (float) totalShortORFs / count;
			float avLength = (float) totalLength / count;
			float avATG = (float) totalATG / count;
			float avLongAndORF = (float) totalLongAndORF / count;
			// Compares UTR lengths of the chosen transcripts with the reference set. The analyzer
			// is reused for G/C, so its getters must be read before the next analyze call.
			aea.analyze(lengths, target, ref);
			float avLongAndATG = (float) totalLongAndATG / count;
			System.out.println(m.getTitle() + ": " + count + "\t" +
					aea.getTargetAverage() + "\t" +
					aea.getWilcoxonUp());
			System.out.println("ATG presence: " + avATG + "\t" + pATG + "\t" + avLongAndATG + "\t" + pLongAndATG);
			System.out.println("Short ORF: " + avShortORF + "\t" + pShortORF + "\t" + avLongAndORF + "\t" + pLongAndORF);
			aea.analyze(gcContent, target, ref);			
			System.out.println("GC content: " + aea.getTargetAverage() + "\t" + aea.getWilcoxonUp());
		}
	}
	
	/**
	 * Joins parallel entries as start-end pairs separated by commas. For example, {2,8} not in
	 * frame and {10,40} in frame give "2-8,10-40 in frame".
	 */
	public String generateORFString(AbstractList<int[]> orfList, AbstractList<Boolean> inFrameList) {
		StringBuffer sb = new StringBuffer("");
		for (int i = 0; i < orfList.size(); i++) {
			sb.append(orfList.get(i)[0]+"-"+orfList.get(i)[1]);
			if (inFrameList.get(i)) {
				sb.append(" in frame");
			}
			if (i != orfList.size()-1) {
				sb.append(',');
			}
		}		
		return sb.toString();
	}
	
	/**
	 * For each module, collects categories with p at most 0.001 from every database, in database
	 * order. It writes a gene-by-category table marking members with Y, and a second line of
	 * p-values. Module annotation results are looked up by the same index as paths.getDB.
	 */
	public void generateEnrichmentSummary(ModuleSet sm, GeneDB domain, AnnotationDBManager paths) throws IOException {
		for (Module m : sm.getModules()) {
			AbstractList<String> annots = new ArrayList<String>();
			AbstractList<Double> pvalues = new ArrayList<Double>();
			AbstractList<Set<String>> geneSets = new ArrayList<Set<String>>();
			for (int dbInd = 0; dbInd < paths.size(); dbInd++) {
				AnnotationDB db = paths.getDB(dbInd);					
				EnrichmentResult ad = m.getAnnotationData(dbInd);
				for (int i = 0; i < ad.sizeCategories(); i++) {
					double p = ad.getPValue(i);
					if (p > 0.001) {
						continue;
					}
					annots.add(db.getDBName()+":"+ad.getCategory(i));
					geneSets.add(ad.getGeneIds(i));	
					pvalues.add(ad.getPValue(i));
				}	
			}
			BufferedWriter bw = OutputUtilities.openOutput("eif2b/"+m.getTitle()+".txt");
			bw.write("EntrezGene ID\tSymbol\tDescription");
			for (String annot : annots) {
				bw.write("\t" + annot);
			}
			bw.write("\n");
			// The two extra tabs skip the Symbol and Description columns, so each p-value lines up
			// under its category header.
			bw.write("p-value\t\t");
			for (double p : pvalues) {
				bw.write("\t" + p);
			}
			bw.write("\n");
			for (Interactor n : m.getNodes()) {
				String id = n.getIdentifier();
				bw.write(id + "\t" + n.getSymbol());
				// A gene missing from the database still gets an empty Description cell, keeping
				// its row aligned.
				GeneDBEntry vue = domain.getEntry(id);
				if (vue != null) {
					bw.write("\t" + vue.getDescription());
				} else {
					bw.write("\t");
				}
				for (int j = 0; j < geneSets.size(); j++) {
					bw.write(geneSets.get(j).contains(id) ? "\tY" : "\t");
				}
				
				bw.write("\n");
			}
			
			bw.close();
		}		
	}
	
	/**
	 * Loads three FAME result tables and a miRNA expression summary. The header is taken right
	 * after mirSummary.txt is read and supplies the column titles for that table, then everything
	 * is written to one annotated file.
	 */
	public void analyzeMiRNA() throws IOException {
		String[][] overTable = OutputUtilities.readStringTable("eif2b/FAME.over.txt", true);
		String[][] overNonTable = OutputUtilities.readStringTable("eif2b/FAME.over.non.txt", true);		
		String[][] underTable = OutputUtilities.readStringTable("eif2b/FAME.under.txt", true);
		String[][] mirExp = OutputUtilities.readStringTable("eif2b/mirSummary.txt", true);
		String[] mirExpHeaders = OutputUtilities.getLatestTableHeader().split("\t");
		annotateFAMETable("eif2b/mirExp.annot.txt", overTable, overNonTable, underTable, mirExp, mirExpHeaders);
	}
	
	/**
	 * Indexes the rows of each FAME table with p at most 0.1 (column 8) by family name (column 0),
	 * then writes one line per miRNA expression row. Each line holds the trimmed name, the
	 * original row, the family, and the three lists of enriched categories.
	 */
	public void annotateFAMETable(String filename, String[][] overTable, String[][] overNonTable, String[][] underTable, String[][] mirExp, String[] mirExpHeaders) throws IOException {
		Map<String,Set<Integer>> fam2over = new HashMap<String,Set<Integer>>();
		Map<String,Set<Integer>> fam2overNon = new HashMap<String,Set<Integer>>();
		Map<String,Set<Integer>> fam2under = new HashMap<String,Set<Integer>>();
		for (int i = 0; i < underTable.length; i++) {
			// A value of exactly 0.1 is kept; only larger p-values are skipped.
			float p = Float.parseFloat(underTable[i][8]);
			if (p > 0.1) {
				continue;
			}
			CollectionUtil.addToMultiMap(underTable[i][0], i, fam2under);
		}
		for (int i = 0; i < overTable.length; i++) {
			float p = Float.parseFloat(overTable[i][8]);
			if (p > 0.1) {
				continue;
			}
			CollectionUtil.addToMultiMap(overTable[i][0], i, fam2over);
		}		
		for (int i = 0; i < overNonTable.length; i++) {
			float p = Float.parseFloat(overNonTable[i][8]);
			if (p > 0.1) {
				continue;
			}
			CollectionUtil.addToMultiMap(overNonTable[i][0], i, fam2overNon);
		}				
		
		// Maps miRNA names to family names, using the columns given. Families are lowercased
		// before lookup, so they match only FAME family names stored in lower case.
		Map<String,String> mir2family = TranslationUtilities.loadMapping(getRoot()+"interactions/mmu/miRNA/TargetScan5/miR_Family_Info.txt", "\t", 4, 1);
		BufferedWriter bw = OutputUtilities.openOutput(filename);
		bw.write("miRNA\t");
		for (int i = 0; i < mirExpHeaders.length; i++) {
			bw.write(mirExpHeaders[i] + "\t");
		}

		bw.write("Family\tOver-represented conserved targets\tOver-represented non-conserved targets\tUnder-represented targets\n");
		
		for (int k = 0; k < mirExp.length; k++) {
			String[] row = mirExp[k];
			// Blank rows produce no output line.
			if (row.length == 0) {
				continue;
			}
			// Drops the last hyphen and everything after it; for example, "a-b-c" becomes "a-b".
			String mirName = row[0].substring(0,row[0].lastIndexOf('-'));
			bw.write(mirName+"\t");
			
			for (int i = 0; i < row.length; i++) {
				bw.write(row[i]+"\t");
			}
			
			String fam = mir2family.get(mirName);
			if (fam != null) {
				fam = fam.toLowerCase();
			}
			// String concatenation writes the text "null" when no family is known, and such a row
			// ends without the three target columns.
			bw.write(fam+"\t");
			if (fam != null) {
				Set<Integer> overInds = fam2over.get(fam);
				if (overInds != null) {
					int count = 0;
					for (int ind : overInds) {
						String[] overRow = overTable[ind];
						// Each entry reads name(p,count-genes), with spaces in the name replaced
						// by underscores. For example, "cell cycle" with p 0.01 and 12 genes gives
						// "cell_cycle(0.01,12-genes); ".
						bw.write(overRow[2].replace(" ", "_") + "(" + overRow[8] + "," + overRow[5] + "-genes); ");
						count++;
					}
				} else {
					bw.write("-");									
				}
				
				bw.write("\t");
				Set<Integer> overNonInds = fam2overNon.get(fam);
				if (overNonInds != null) {
					int count = 0;
					for (int ind : overNonInds) {
						String[] overNonRow = overNonTable[ind];
						bw.write(overNonRow[2].replace(" ", "_") + "(" + overNonRow[8] + "," + overNonRow[5] + "-genes); ");
						count++;						
					}
				} else {
					bw.write("-");
				}
				bw.write("\t");
				

				Set<Integer> underInds = fam2under.get(fam);
				if (underInds != null) {
					int count = 0;
					for (int ind : underInds) {
						String[] underRow = underTable[ind];
						bw.write(underRow[2].replace(" ", "_") + "(" + underRow[8] + "," + underRow[5] + "-genes); ");
						count++;						
					}
				} else {
					bw.write("-");
				}				
			}
			bw.write("\n");
		}
		bw.close();
		System.out.println("Written results to "+ filename);
		
	}
	
	/**
	 * Runs only the merge step; the other analyses must be called separately.
	 */
	public static final void main(String[] args) throws IOException {
		EIF2BAnalyze script = new EIF2BAnalyze();
		script.mergeMatrices();
	}

}
