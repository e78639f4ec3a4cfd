package scripts.mirna;
import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.ds.MatrixData;
import edu.mitetix.compbio.expression.MatrixDataValuesFilter;
import edu.mitetix.compbio.expression.PatternDescriptorType;
import edu.mitetix.compbio.expression.algo.MatrixCollapsor;
import edu.mitetix.compbio.expression.algo.MatrixDataMerger;
import edu.mitetix.compbio.expression.algo.MatrixDataNormalizer;
import edu.mitetix.compbio.expression.algo.MissingValueEstimator;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.rna.RNAStructure;
import edu.mitetix.compbio.sequence.MultipleAlignment;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.OutputUtilities;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Map;

import scripts.ScriptBase;
import scripts.mirna.cons.AnalyzeTissueConservation;

public class AnalyzeDrosha extends ScriptBase {
	private static int[] $SWITCH_TABLE$scripts$mirna$MiRNAMatisse$DataSet;

	/**
	 * A value of -1 (or 0 for matureArm, '?' for strand) means the position was never set.
	 */
	protected class PositionsInAlignment {
		int startDroshaHairpin = -1; // Start of Drosha hairpin (3p-mature-loop-mature-5p)
		int endDroshaHairpin = -1; // end of Drosha hairpin (excluding 3p-mature which should not base pair with the rest)
		int startDroshaHairpinNoGaps = -1;
		int endDroshaHairpinNoGaps = -1;
		int startPreHairpin = -1; // Start of Drosha hairpin (3p-mature until 5p-mature)
		int endPreHairpin = -1; // end of Drosha hairpin (3p-mature until 5p-mature)
		int startPreHairpinNoGaps = -1; // Start of Drosha hairpin (3p-mature until 5p-mature)
		int endPreHairpinNoGaps = -1; // end of Drosha hairpin (3p-mature until 5p-mature)
		int startMature3PNoGaps = -1;
		int endMature3PNoGaps = -1;
		int start3PMature = -1;
		int end3PMature = -1;
		int startMature5PNoGaps = -1;
		int endMature5PNoGaps = -1;
		int start5PMature = -1;
		int end5PMature = -1;
		int matureArm = 0; // -1 = 3p, +1=5p
		int startFlank = -1;
		int endFlank = -1;
		char strand = '?'; // Strand of rfam precursor within alignment
	}

	public void analyzeRNAStructures(Map<String, MultipleAlignment> alignMap,
			Map<String, PositionsInAlignment> posMap,
			Map<String, RNAStructure> structs) throws IOException {
		// The output has one tab-separated row per miRNA. The columns are strand, length, pair
		// count, paired percent, then hairpin, stem and clamp counts, each followed by its
		// percent.
		BufferedWriter bw = OutputUtilities.openOutput("mirdrosha/structure_sum.txt");
		// Every key of alignMap needs an entry in posMap, or reading posAlign.strand throws
		// NullPointerException. A missing structure only skips that miRNA.
		for (String mir : alignMap.keySet()) {
			if (mir.equals("hsa-mir-340")) {
				int i = 1;
			}
			MultipleAlignment align = alignMap.get(mir);
			PositionsInAlignment posAlign = posMap.get(mir);
			RNAStructure struct = structs.get(mir);
			if (struct == null) {
				System.err.println("Missing struct for " + mir);
				continue;
			}
			// The structure is RNA (U) and the alignment is DNA (T). The alignment is upper-cased
			// and stripped of gaps so that matches and offsets use the same ungapped coordinates
			// as the NoGaps fields.
			String structSeq = struct.getSeq().replace('U', 'T');
			String alignSeq = align.getSeq().toUpperCase().replace("-", "");
			int pos = -1;
			if (posAlign.strand == '+') {
				pos = alignSeq.indexOf(structSeq);
			} else {
				alignSeq = AnalyzeTissueConservation.getDNAReverseComplement(alignSeq);
				pos = alignSeq.indexOf(structSeq) + structSeq.length();
			}
			if (pos == -1) {
				System.err.println("Can't find sequence in alignment for " + mir);
				continue;
			}

			bw.write(mir);
			bw.write("\t" + posAlign.strand);
			bw.write("\t" + structSeq.length());
			bw.write("\t" + struct.getPairs().size());
			// Each pair covers two bases, so 200 times pairs over length gives the percent of
			// bases paired. For example, 30 pairs in a 100 nt structure give 60.
			float pairFrac = 200f * struct.getPairs().size() / structSeq.length();
			bw.write("\t" + pairFrac);

			int pairsInHairpin = 0;
			int pairsInDroshaStem10 = 0;
			int pairsInDroshaStem20 = 0;
			int pairsInClamps10 = 0;
			int pairsInClamps20 = 0;
			for (int[] pair : struct.getPairs()) {
				boolean firstPostDrosha = false;
				boolean secondPostDrosha = false;
				int[] dists = { 10, 20, 30 };
				boolean[] firstUpstream = new boolean[dists.length];
				boolean[] firstDownstream = new boolean[dists.length];
				boolean[] secondUpstream = new boolean[dists.length];
				boolean[] secondDownstream = new boolean[dists.length];

				if (posAlign.strand == '+') {
					// Pair indices are relative to the structure sequence. Adding pos shifts them
					// into the ungapped alignment.
					int[] paircor = { pair[0] + pos, pair[1] + pos };
					firstPostDrosha = paircor[0] >= posAlign.startMature5PNoGaps
							&& paircor[0] < pos + posAlign.endDroshaHairpinNoGaps;
					secondPostDrosha = paircor[1] >= pos + posAlign.startDroshaHairpinNoGaps
							&& paircor[1] < pos + posAlign.endDroshaHairpinNoGaps;
					for (int i = 0; i < dists.length; i++) {
						firstUpstream[i] = paircor[0] >= posAlign.startDroshaHairpinNoGaps - dists[i]
								&& paircor[0] < pos + posAlign.startDroshaHairpinNoGaps;
						secondUpstream[i] = paircor[1] >= posAlign.startDroshaHairpinNoGaps - dists[i]
								&& paircor[1] < pos + posAlign.startDroshaHairpinNoGaps;
						firstDownstream[i] = paircor[0] >= posAlign.endDroshaHairpinNoGaps
								&& paircor[0] < pos + posAlign.endDroshaHairpinNoGaps + dists[i];
						secondDownstream[i] = paircor[1] >= posAlign.endDroshaHairpinNoGaps
								&& paircor[1] < pos + posAlign.endDroshaHairpinNoGaps
										+ dists[i];
					}
				} else {
					// On the minus strand, pos marks the end of the structure in the
					// reverse-complemented sequence. Subtracting the pair index maps each base
					// back to forward-strand ungapped coordinates.
					int[] paircor = { pos - pair[0], pos - pair[1] };
					firstPostDrosha = paircor[0] >= posAlign.startDroshaHairpinNoGaps
							&& paircor[0] < posAlign.endDroshaHairpinNoGaps;
					secondPostDrosha = paircor[1] >= posAlign.startDroshaHairpinNoGaps
							&& paircor[1] < posAlign.endDroshaHairpinNoGaps;
					// The orientation is reversed here. Upstream lies just above the hairpin end,
					// and downstream lies just below the hairpin start.
					for (int i = 0; i < dists.length; i++) {
						firstUpstream[i] = paircor[0] > posAlign.endDroshaHairpinNoGaps
								&& paircor[0] <= posAlign.endDroshaHairpinNoGaps + dists[i];
						secondUpstream[i] = paircor[1] > posAlign.endDroshaHairpinNoGaps
								&& paircor[1] <= posAlign.endDroshaHairpinNoGaps
										+ dists[i];
						firstDownstream[i] = paircor[0] >= posAlign.startDroshaHairpinNoGaps
								- dists[i]
								&& paircor[0] < posAlign.startDroshaHairpinNoGaps;
						secondDownstream[i] = paircor[1] >= posAlign.startDroshaHairpinNoGaps
								- dists[i]
								&& paircor[1] < posAlign.startDroshaHairpinNoGaps;
					}
				}

				if (firstPostDrosha && secondPostDrosha) {
					pairsInHairpin++;
				}
				// A stem pair joins the upstream flank to the downstream flank. The clamp counts
				// below instead take pairs whose two bases fall in the same flank.
				if (firstUpstream[0] && secondDownstream[0]) {
					pairsInDroshaStem10++;
				}
				if (firstUpstream[1] && secondDownstream[1]) {
					pairsInDroshaStem20++;
				}
				if ((firstUpstream[0] && secondUpstream[0]) ||
						(firstDownstream[0] && secondDownstream[0])) {
					pairsInClamps10++;
				}
				if ((firstUpstream[1] && secondUpstream[1]) ||
						(firstDownstream[1] && secondDownstream[1])) {
					pairsInClamps20++;
				}
			}
			int lenHairpin = posAlign.endDroshaHairpinNoGaps
					- posAlign.startDroshaHairpinNoGaps;

			bw.write("\t" + lenHairpin);
			bw.write("\t" + pairsInHairpin);
			// This is the percent of hairpin bases that are paired. Because the divisor is a float
			// expression, a zero-length hairpin yields Infinity or NaN rather than throwing.
			float pairInHairpinFrac = 200f * pairsInHairpin / lenHairpin;
			bw.write("\t" + pairInHairpinFrac);
			bw.write("\t" + pairsInDroshaStem10);
			// Stem and clamp counts are divided by the window width (10 or 20) and scaled to
			// percent. For example, 7 pairs in the 10 nt window give 70.
			float pairsInDroshaStem10Frac = 100f * pairsInDroshaStem10 / 10;
			bw.write("\t" + pairsInDroshaStem10Frac);
			bw.write("\t" + pairsInDroshaStem20);
			float pairsInDroshaStem20Frac = 100f * pairsInDroshaStem20 / 20;
			bw.write("\t" + pairsInDroshaStem20Frac);
			bw.write("\t" + pairsInClamps10);
			float pairsInClamps10Frac = 100f * pairsInClamps10 / 10;
			bw.write("\t" + pairsInClamps10Frac);
			bw.write("\t" + pairsInClamps20);
			float pairsInClamps20Frac = 100f * pairsInClamps20 / 20;
			bw.write("\t" + pairsInClamps20Frac);

			bw.write("\n");

		}
		bw.close();
	}

	/**
	 * minSig is used only by the first data set.
	 */
	public ExtendedDataMatrix loadmiRNAExpFile(MiRNAMatisse.DataSet dataset, float minSig)
			throws IOException {
		// case numbers come from the DataSet switch table, indexed by ordinal
		switch ($SWITCH_TABLE$scripts$mirna$MiRNAMatisse$DataSet()[dataset.ordinal()]) {
			case 1: {
				return MiRNAMatisse.loadSCD(minSig, false);
			}
			case 2: {
				ExtendedDataMatrix brain = new ExtendedDataMatrix(
						ExperimentalDataType.GENE_EXPRESSION);
				loadDataSimple(getRoot()
						+ "expression/mmu/miRNA/Brain/miRNA.txt",
						brain, true, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
				return brain;
			}

			case 3: {
				ExtendedDataMatrix landgraph = MiRNAUtilities.loadmiRNAExpFile(
						getRoot()
								+ "expression/hsa/miRNA/Landgraf07/hsa_counts_filtered.txt",
						0, 0f, false, true);
				return landgraph;
			}
			case 4: {
				ExtendedDataMatrix tissueData = new ExtendedDataMatrix(
						ExperimentalDataType.GENE_EXPRESSION);
				loadDataSimple(
						getRoot()
								+ "expression/hsa/miRNA/ABI/copy_numbers_filtered.txt",
						tissueData, true, MissingValueEstimator.EstimationMethod.NO_ESTIMATION);
				return tissueData;
			}
			case 5:
				ExtendedDataMatrix lu = MiRNAMatisse.loadLu();
				return lu;
			case 6: {
				ExtendedDataMatrix miRNA1 = new ExtendedDataMatrix(
						ExperimentalDataType.GENE_EXPRESSION);
				loadDataSimple(getRoot()
						+ "expression/hsa/miRNA/matched/Brain/GSE15745-GPL8178_series_matrix-1.txt",
						miRNA1, false, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
				ExtendedDataMatrix miRNA2 = new ExtendedDataMatrix(
						ExperimentalDataType.GENE_EXPRESSION);
				loadDataSimple(getRoot()
						+ "expression/hsa/miRNA/matched/Brain/GSE15745-GPL8178_series_matrix-2.txt",
						miRNA2, false, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
				ExtendedDataMatrix miRNA3 = new ExtendedDataMatrix(
						ExperimentalDataType.GENE_EXPRESSION);
				loadDataSimple(getRoot()
						+ "expression/hsa/miRNA/matched/Brain/GSE15745-GPL8178_series_matrix-3.txt",
						miRNA3, false, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
				MatrixDataMerger mdm = new MatrixDataMerger();
				ExtendedDataMatrix miRNA = new ExtendedDataMatrix(
						ExperimentalDataType.GENE_EXPRESSION);
				// Values missing from any of the three files are filled with NaN in the merged
				// matrix.
				mdm.merge(new MatrixData[] { miRNA1, miRNA2, miRNA3 }, miRNA,
						Float.NaN, false);
				Map<String, String> mirProbe2MiRNA = TranslationUtilities
						.loadMapping(getRoot()
								+ "expression/hsa/miRNA/matched/GPL8178_humanMI_V1_R2_XS0000122-MAP.txt");
				// Symbols are cleared first, so only probes whose mapped name contains "miR" after
				// index 1 get a symbol before probes are averaged by symbol.
				miRNA.clearSymbols();
				for (int i = 0; i < miRNA.sizeProbes(); i++) {
					String mir = mirProbe2MiRNA.get(miRNA.getProbeId(i));
					if (mir != null && mir.indexOf("miR") > 1) {
						miRNA.setSymbol(i, mir);
					}
				}
				MatrixCollapsor avCollapsor = new MatrixCollapsor(
						MatrixCollapsor.CollapsingMethod.PROFILE_AVERAGE);
				miRNA = avCollapsor.collapseBySymbol(miRNA);
				System.out.println("Human brain: " + miRNA.sizeProbes() + " miRNAs");
				return miRNA;
			}
			case 7: {
				ExtendedDataMatrix nci60 = new ExtendedDataMatrix(
						ExperimentalDataType.GENE_EXPRESSION);
				loadDataSimple(
						getRoot()
								+ "expression/hsa/miRNA/NCI60/NCI60_collapsed.txt",
						nci60, true, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
				MatrixDataNormalizer mdnNCI60 = new MatrixDataNormalizer(nci60);
				// Values are bounded to 15..30000 before the max/min ratio filter at 1.5 and
				// standardization.
				mdnNCI60.setFloorCeiling(15f, 30000f);
				MatrixDataValuesFilter mdvfNCI60 = new MatrixDataValuesFilter(
						MatrixDataValuesFilter.FilterMethod.BY_THRESHOLD,
						PatternDescriptorType.MAX_MIN_RATIO, 1.5f);
				nci60 = mdvfNCI60.filter(nci60);
				standardize(nci60);
				return nci60;
			}
			case 8: {
				ExtendedDataMatrix rawData = new ExtendedDataMatrix(
						ExperimentalDataType.GENE_EXPRESSION);
				loadDataSimple(
						getRoot()
						+ "expression/hsa/miRNA/matched/Myeloma/GSE17306-miRNA.txt",
						rawData, false, MissingValueEstimator.EstimationMethod.NO_ESTIMATION);
				ExtendedDataMatrix outData = new ExtendedDataMatrix(
						ExperimentalDataType.GENE_EXPRESSION);
				outData.setConditionTitles(rawData.getConditionTitles());
				for (int i = 0; i < rawData.sizeProbes(); i++) {
					String id = rawData.getProbeId(i);
					// Only ids of at least four characters starting with "hsa" are kept.
					if (id.length() >= 4 && id.substring(0, 3).equals("hsa")) {
						float[] prof = rawData.getDataRow(i);
						int nonZero = 0;
						for (float v : prof) {
							if (v != 0) {
								nonZero++;
							}
						}
						// A row needs nonzero values in at least 10% of samples. For example, with
						// 30 samples it needs 3 or more.
						if (nonZero < 0.1f * prof.length) {
							continue;
						}
						outData.addRow(id.toLowerCase(), id, prof);
					}
				}
				return outData;
			}
			default:
				throw new IllegalStateException("Unknown dataset " + dataset);
		}
	}

}
