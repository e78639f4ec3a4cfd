/*
 * Finds DGCR8-related signals in three separate analyses that share no state. scanWindows filters
 * a table of genomic windows by a count ratio and merges nearby passing windows into segments.
 * reportSegment writes each segment with the mouse genes it overlaps. analyzeArrayData pairs miRNA
 * and mRNA samples by a nomenclature table and correlates each miRNA with two mRNA profiles.
 * operate maps microarray probes to RNA-seq row ids and writes averaged knockout versus wild-type
 * values; main runs only operate.
 */
package scripts.lincs;

import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.MatrixDataAnalyzer;
import edu.mitetix.compbio.expression.MatrixDataFilter;
import edu.mitetix.compbio.expression.algo.CorrelationType;
import edu.mitetix.compbio.expression.algo.MissingValueEstimator;
import edu.mitetix.compbio.expression.algo.SimpleCorrelationAnalysis;
import edu.mitetix.compbio.expression.algo.TTestAnalysis;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.expression.util.ExpressionFileReader;
import edu.mitetix.compbio.geneorder.GenePositionInfo;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.sequence.BasicSequenceContainer;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.stat.MultipleTestingCorrection;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.Strings;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import scripts.ScriptBase;

public class AnalyzeDGCR8 extends ScriptBase {
	
	/**
	 * Keeps windows whose column-31 to column-32 ratio lies in [minRatio, maxRatio], then walks
	 * them in map order. Neighbours join one segment while they share a chromosome and their
	 * starts differ by at most maxDist. For example, chr1 starts 1000, 8000 and 20000 give two
	 * segments, because 8000-1000=7000 joins and 20000-8000=12000 splits. At least one window must
	 * pass the filter, since the final segment is built from prevPos.
	 */
	public void scanWindows() throws IOException {
		final int maxDist = 10000;
		final float minRatio = 0;
		final float maxRatio = 0.5f;
		
		BufferedReader br = OutputUtilities.openInput("lincs/dgcr8windows.txt");
		// Drops the header row.
		br.readLine();
		String line = br.readLine();
		String[] toks = new String[40];
		TreeMap<GenePositionInfo, Float> reg2ratio = new TreeMap<GenePositionInfo, Float>();
		
		while (line != null) {
			Strings.splitIntoBuffer(line, "\t", toks);
			// A zero denominator gives Infinity or NaN, and both fail the range test below, so
			// such rows are dropped; a zero numerator over a positive count gives 0 and is kept.
			float ratio = Float.parseFloat(toks[31]) / Float.parseFloat(toks[32]);			
			if (ratio >= minRatio && ratio <= maxRatio) {
				GenePositionInfo pos = new GenePositionInfo(toks[0], '+');
				// A repeated position string overwrites the earlier ratio, so each window key
				// holds one value.
				reg2ratio.put(pos, ratio);
			}
			line = br.readLine();
		}
		br.close();
		
		Species mouse = TaxonomyUniverse.getMouse();
		LocatedGeneDb mmGenes = LocatedGeneDb.generateDb(mouse, getRoot() + "annotation/mmu/mm9.refseq_genes.txt");
		
		BufferedWriter bw = OutputUtilities.openOutput("lincs/dgcr8windows.sum.txt");
		GenePositionInfo firstPos = null;
		GenePositionInfo prevPos = null;
		float maxRatioInWindow = Float.NaN;
		float minRatioInWindow = Float.NaN;
		
		for (GenePositionInfo pos: reg2ratio.keySet()) {
			if (prevPos == null) {
				prevPos = pos;
				firstPos = pos;
				maxRatioInWindow = reg2ratio.get(pos);
				minRatioInWindow = reg2ratio.get(pos);
			} else {
				// A chromosome change or a start gap above maxDist closes the running segment: it
				// is reported from firstPos's start to prevPos's end, and the current window
				// starts a new one.
				if (!prevPos.getChromosome().equals(pos.getChromosome()) || pos.getStart() - prevPos.getStart() > maxDist) {
					// report
					GenePositionInfo segPos = new GenePositionInfo(prevPos.getChromosome(), firstPos.getStart(), prevPos.getEnd(), '+');
					reportSegment(segPos, minRatioInWindow, maxRatioInWindow, mmGenes, bw);

					firstPos = pos;
					maxRatioInWindow = reg2ratio.get(pos);
					minRatioInWindow = reg2ratio.get(pos);
				} else {
					if (reg2ratio.get(pos) > maxRatioInWindow) {
						maxRatioInWindow = reg2ratio.get(pos);
					}
					if (reg2ratio.get(pos) < minRatioInWindow) {
						minRatioInWindow = reg2ratio.get(pos);
					}
				}
				prevPos = pos;
			}

		}
		
		// Flushes the last open segment, which the loop never reports itself.
		GenePositionInfo segPos = new GenePositionInfo(prevPos.getChromosome(), firstPos.getStart(), prevPos.getEnd(), '+');
		reportSegment(segPos, minRatioInWindow, maxRatioInWindow, mmGenes, bw);
		
		bw.close();
	}

	
	/**
	 * Writes one tab-separated row: position, length, min and max ratio, every overlapping gene
	 * name followed by ';', then only those overlapping genes whose CDS start equals CDS end. A
	 * gene with no coding span is listed in both columns.
	 */
	protected void reportSegment(GenePositionInfo segPos, float minRatioInWindow, float maxRatioInWindow, LocatedGeneDb mmGenes, BufferedWriter bw) throws IOException {
		bw.write(segPos.getPositionString() + "\t" + segPos.getLength() + "\t" + minRatioInWindow + "\t" + maxRatioInWindow + "\t");
		String ncRNAs = "";
		for (LocatedGene gene: mmGenes.getGenesByChr(segPos.getChromosome())) {
			if (gene.getPosition().getOverlap(segPos) > 0) {
				bw.write(gene.getName() + ";");
				if (gene.getCdsEnd() - gene.getCdsStart() == 0) {
					ncRNAs += gene.getName() + ";";
				}
			}
		}
		bw.write("\t" + ncRNAs);
		bw.write("\n");
	}

	public void analyzeArrayData() throws IOException {
		ExpressionFileReader efr = new ExpressionFileReader();
		ExtendedDataMatrix miRNA = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		// After parsing, condition titles are replaced with mRNA sample ids, so both matrices
		// share condition names.
		efr.updateParser("\t", 1, 2, 3, 2, 2, new String[0], 0, false);
		efr.parseData(getRoot() + "expression/hsa/Kit/MIRNA_VST_RSN_REDUCED_MINUS_FISHER.txt", miRNA, false);
		System.out.println(miRNA.sizeConditions() + " miRNA samples");
		ExtendedDataMatrix mRNA = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		readData(getRoot() + "expression/hsa/Kit/mRNA.bin", mRNA);
		
		int withBoth = 0;
		Set<String> mRNAUsed = new TreeSet<String>();
		String[] newMirTitles = new String[miRNA.sizeConditions()];
		String[] series = new String[miRNA.sizeConditions()];
		Arrays.fill(series, "");
		for (String[] sample: OutputUtilities.readStringTable(getRoot() + "expression/hsa/Kit/Publication Nomenclature.txt", true)) {
			String mRNAID = sample[0].trim();
			// Only column 0 (mRNA sample), column 5 (miRNA sample title) and column 6 (series
			// label) of each nomenclature row are used.
			int ind = Arrays.asList(mRNA.getConditionTitles()).indexOf(sample[0]);
			
			int mRNAInd = mRNA.getConditionIndex(sample[0]);
			if (mRNAInd != -1) {
				int miRNAInd = miRNA.getConditionIndex(sample[5]);
				if (miRNAInd != -1) {
					mRNAUsed.add(mRNAID);
					System.out.println(mRNAInd + " " + miRNAInd);
					withBoth++;
					// miRNA samples with no matching row keep a null title and are removed by the
					// condition filter below.
					newMirTitles[miRNAInd] = mRNAID;
					series[miRNAInd] = sample[6];
				}
			}
		}
		
		miRNA.setConditionTitles(newMirTitles);
		miRNA.setConditionSeries(series);
		
		// The same filter is applied to both matrices, so each keeps only the samples present in
		// both.
		MatrixDataFilter mdf = new MatrixDataFilter();
		mdf.setConditionFilter(mRNAUsed);
		mRNA = mdf.filter(mRNA);
		miRNA = mdf.filter(miRNA);
		
		System.out.println(withBoth + " have both miRNA and mRNA data");
		System.out.println(miRNA.sizeConditions());
		System.out.println(mRNA.sizeConditions());
		
		// mRNAUsed is a sorted set, so position k of both order arrays refers to the same sample
		// id and columns line up after reordering. Both arrays are sized from the mRNA count,
		// which presumes the filtered matrices have equal sample counts.
		int[] mRNAOrder = new int[mRNA.sizeConditions()];
		int[] miRNAOrder = new int[mRNA.sizeConditions()];
		int count = 0;
		for (String id: mRNAUsed) {
			mRNAOrder[count] = mRNA.getConditionIndex(id);
			miRNAOrder[count++] = miRNA.getConditionIndex(id);
		}
		
		ExtendedDataMatrix mRNAOrdered = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		ExtendedDataMatrix miRNAOrdered = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);

		
		mdf.reorderConditions(mRNA, mRNAOrdered, mRNAOrder);
		mdf.reorderConditions(miRNA, miRNAOrdered, miRNAOrder);
		
		System.out.println(Arrays.asList(mRNAOrdered.getConditionTitles()));
		System.out.println(Arrays.asList(miRNAOrdered.getConditionTitles()));
		
		// These two rows supply the dgcr8mRNA and dicemRNA profiles that every miRNA row is
		// correlated against.
		float[] dgcr8mRNA = mRNAOrdered.getDataRow(mRNAOrdered.getProbeIndex("54487"));
		float[] dicemRNA = mRNAOrdered.getDataRow(mRNAOrdered.getProbeIndex("23405"));
		final float minRatio = 2;
		BufferedWriter bw = OutputUtilities.openOutput("lincs/corrWithDGCR8.txt");
		SimpleCorrelationAnalysis sca = new SimpleCorrelationAnalysis(miRNA, CorrelationType.PEARSON_CORRELATION);	
		TTestAnalysis tta = new TTestAnalysis(TTestAnalysis.StatisticalTest.TTEST, MultipleTestingCorrection.NO_CORRECTION, TTestAnalysis.Direction.DIFFERENTIALLY_REGULATED);
		MatrixDataAnalyzer mda = new MatrixDataAnalyzer(miRNAOrdered);
		float[] comAv = mda.getAverageColumn("Committed");
		float[] uncomAv = mda.getAverageColumn("Uncommitted");
		// The 0.5f threshold is passed to the test; the p-values and differences read in the loop
		// come from this call.
		tta.getDifferentiallyExpressed(miRNA, "Committed", "Uncommitted", 0.5f);
		for (int i = 0; i < miRNAOrdered.sizeProbes(); i++) {
			float[] prof = miRNAOrdered.getDataRow(i);
			// Values are treated as log2 and converted with 2^x. Rows whose linear maximum is
			// under 100 are skipped; for example, a log2 max of 7 gives 128 and is kept, while 6
			// gives 64 and is skipped.
			double max = Math.pow(2, VecCalc.getMax(prof));
			double min = Math.pow(2, VecCalc.getMin(prof));
			if (max < 100) {
				continue;
			}
			
			float dgcr8corr = sca.getSimilarity(prof, dgcr8mRNA);
			float dicercorr = sca.getSimilarity(prof, dicemRNA);
			// Output columns are: probe, linear min, linear max, Pearson correlation with each
			// profile, the Committed and Uncommitted log averages, the t-test p-value, and
			// 2^difference as a linear fold change.
			bw.write(miRNA.getProbeId(i) + "\t" + min + "\t" + max + "\t" + dgcr8corr + "\t" + dicercorr + "\t" + comAv[i] + "\t" + uncomAv[i] + "\t" + tta.getPValues()[i] + "\t" + Math.pow(2, tta.getDifferences()[i]) + "\n");
		}
		bw.close();
	}
	
	public void operate() throws IOException {
		BasicSequenceContainer sequences = new BasicSequenceContainer();
		sequences.readSequences("W:\\labuser\\sequence\\mm9.finalLincs.fa", OutputUtilities.CompressionType.UNCOMPRESSED);
		
		// Maps column 1 of the annotation (the probe id) to column 3, a string that may hold
		// several ids separated by " /// " and " // ".
		Map<String, String> probe2ids = TranslationUtilities.loadMapping(getRoot() + "expression/mmu/DGCR8/affyMoGene.txt", "\t", 1, 3);
		
		ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple(getRoot() + "expression/mmu/DGCR8/GSE16923.txt", expData, false, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
		
		// The nine labels are assigned by column position, so the expression file must list three
		// wild-type, then three Dgcr8 KO, then three Dicer KO samples.
		expData.setConditionSeries(new String[]{"WT","WT","WT","Dgcr8 KO","Dgcr8 KO","Dgcr8 KO","Dicer KO","Dicer KO","Dicer KO"});
		MatrixDataAnalyzer mda = new MatrixDataAnalyzer(expData);
		float[] wtAv = mda.getAverageColumn("WT");
		float[] dgcr8Av = mda.getAverageColumn("Dgcr8 KO");
		float[] dicerAv = mda.getAverageColumn("Dicer KO");
		
		
		String[][] rnaseqTable = OutputUtilities.readStringTable(getRoot() + "expression/mmu/DGCR8/rnaseqTable.txt", true);
		// Columns are located by header name. A missing name yields -1, which fails when rows are
		// indexed below.
		List<String> rnaseqHeaders = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		int wtCol = rnaseqHeaders.indexOf("esWT");
		int dgcr8Col = rnaseqHeaders.indexOf("esDGCR8");
		int ratioCol = rnaseqHeaders.indexOf("DGCR8 effect");
		Map<String, String[]> refseq2row = new HashMap<String, String[]>();
		
		for (String[] row: rnaseqTable) {
			// Rows are keyed by their first column; a repeated id keeps only the last row.
			refseq2row.put(row[0], row);
		}
				
		int probesWithIds = 0;
		int probesWithAll = 0;
		
		BufferedWriter refseq2wt = OutputUtilities.openOutput("lincs/refseq2ESWT.txt");
		BufferedWriter refseq2dgcr8 = OutputUtilities.openOutput("lincs/refseq2DGCR8.txt");
		BufferedWriter refseq2dicer = OutputUtilities.openOutput("lincs/refseq2Dicer.txt");
		BufferedWriter bw = OutputUtilities.openOutput("lincs/esdgcr8vsArray.txt");
		
		for (int k = 0; k < expData.sizeProbes(); k++) {
			String probe = expData.getProbeId(k);
					
			// Probes without a mapping, or with an empty one, are skipped and not counted in
			// probesWithIds.
			if (!probe2ids.containsKey(probe) || probe2ids.get(probe).equals("")) {
				continue;
			}		
			probesWithIds++;
					
			boolean hasSome = false;
			// Both separators are split, so a value "a /// b // c" tries a, b and c as RNA-seq
			// keys. An id reached from several probes is written once per probe.
			for (String metaid: probe2ids.get(probe).split(" /// ")) {
				for (String id: metaid.split(" // ")) {
					if (refseq2row.containsKey(id)) {
						String[] row = refseq2row.get(id);
						// The three side files hold linear 2^average values per id.
						refseq2wt.write(id + "\t" + Math.pow(2, wtAv[k]) + "\n");
						refseq2dgcr8.write(id + "\t" + Math.pow(2, dgcr8Av[k]) + "\n");
						refseq2dicer.write(id + "\t" + Math.pow(2, dicerAv[k]) + "\n");
						// The last two columns are linear fold changes, 2^(knockout minus wild
						// type); for example, averages of 8 (wild type) and 7 (knockout) give 0.5.
						bw.write(id + "\t" + probe + "\t" + row[1] + "\t" + row[2] + "\t" + row[dgcr8Col] + "\t" + row[wtCol] + "\t" + row[ratioCol] + "\t" + wtAv[k] + "\t" + dgcr8Av[k] + "\t" + dicerAv[k] + "\t" + Math.pow(2, (dgcr8Av[k] - wtAv[k])) + "\t" + Math.pow(2, (dicerAv[k] - wtAv[k])) +  "\n");
						hasSome = true;
					}
				}
			}
			// Counts every probe with at least one id found in the RNA-seq table.
			if (hasSome) {
				probesWithAll++;
			}
		}
		
		refseq2dgcr8.close();
		refseq2dicer.close();
		refseq2wt.close();

		System.out.println(probesWithIds);
		System.out.println(probesWithAll);
		
		bw.close();
	}

	public static final void main(String[] args) throws IOException {
		AnalyzeDGCR8 script = new AnalyzeDGCR8();
		script.operate();
	}

}
