/*
 * Loads rat PC12 and mouse expression matrices, renames their probes to human identifiers through
 * chip and homology mapping tables, collapses each to one row per identifier, and writes the day 4
 * rat matrix to a text file. operate does all the work and leaves the six collapsed matrices in
 * the instance fields. Each matrix is clipped to a floor and ceiling before its probes are
 * renamed. Collapsing follows renaming because it groups rows by the new symbols.
 */
package scripts.HD;

import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.algo.MatrixCollapsor;
import edu.mitetix.compbio.expression.algo.MatrixDataNormalizer;
import edu.mitetix.compbio.expression.algo.MissingValueEstimator;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import scripts.ScriptBase;

public class RatPC12Analysis extends ScriptBase {
		/**
		 * Filled by operate; after it returns, each field holds a collapsed matrix.
		 */
		ExtendedDataMatrix day2 = null, day3 = null, day4 = null, at = null, cui = null, lin = null;
		Map<String, String> humanEns2LL = null;
		public RatPC12Analysis() {
			
		}
		public void operate() throws IOException {
			MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.SELECT_HIGHEST_CONDITION_VALUE);
			float ratioThres = 1.3f;
			float pval = 0.1f;
			// Maps human Ensembl genes to Entrez-style gene ids, and is also used to translate the
			// day 4 ids below.
			humanEns2LL = TranslationUtilities.loadMapping(getRoot() + "conversion/hsa/Ens45s2Gene.txt");
			Map<String, String> probe2ens = TranslationUtilities.loadMapping(getRoot() + "conversion/rno/RGU230v2_Affy2Ens47.txt");
			Map<String, String> u430A2Ens = TranslationUtilities.loadMapping(getRoot() + "conversion/mmu/MGU430Plus22Ens47s.txt");
			Map<String, String> u742Ens = TranslationUtilities.loadMapping(getRoot() + "conversion/mmu/MGU74A2_Affy2Ens45s.txt");
			// Key and value columns are passed as 3 then 2, so the file's column 3 becomes the key
			// and column 2 the value.
			Map<String, String> rat2human = TranslationUtilities.loadMapping(getRoot() + "homology/Ensembl/v47/Human_Rat.homologs.ensembl.txt", "\t", 3, 2);
			Map<String, String> mouse2human = TranslationUtilities.loadMapping(getRoot() + "homology/Ensembl/v42/Human_Mouse.v42_homologs.ensembl.txt", " ", 2, 1);
			// Chains the two maps so that a rat probe goes to a rat Ensembl gene and then to its
			// human homolog; a probe missing from either map has no entry.
			Map<String, String> probe2human = TranslationUtilities.buildPipe (probe2ens, rat2human);
			String ratHuman = probe2human.get("1368708_a_at");
			
			
			
			// The same chaining for the two mouse chips, both through the mouse-to-human homology
			// table.
			Map<String, String> u4302human = TranslationUtilities.buildPipe (u430A2Ens, mouse2human);
			Map<String, String> u742human = TranslationUtilities.buildPipe (u742Ens, mouse2human);
			TranslationUtilities.buildPipe (probe2human, humanEns2LL);
			day2 = new ExtendedDataMatrix (ExperimentalDataType.GENE_EXPRESSION, "Day2");
			// Gaps are filled with the gene average when the file is loaded.
			loadDataSimple(getRoot()+"expression/hsa/HD/PC12/GCRMA_Htt_day2.txt.gz", day2, false, 
					MissingValueEstimator.EstimationMethod.GENE_AVERAGE, false,
					OutputUtilities.CompressionType.GZIP);
			MatrixDataNormalizer mdn2 = new MatrixDataNormalizer(day2);
			// These bounds are raw intensities, not log values; the same 15 to 40000 range is used
			// for every matrix.
			mdn2.setFloorCeiling(15, 40000);
			
			day3 = new ExtendedDataMatrix (ExperimentalDataType.GENE_EXPRESSION, "Day3");
			loadDataSimple(getRoot()+"expression/hsa/HD/PC12/GCRMA_Htt_day3.txt.gz", day3, false, 
					MissingValueEstimator.EstimationMethod.GENE_AVERAGE, false,
					OutputUtilities.CompressionType.GZIP);
			MatrixDataNormalizer mdn3 = new MatrixDataNormalizer(day3);
			mdn3.setFloorCeiling(15, 40000);
			
			day4 = new ExtendedDataMatrix (ExperimentalDataType.GENE_EXPRESSION, "Day4");
			loadDataSimple(getRoot()+"expression/hsa/HD/PC12/GCRMA_Htt_day4.txt.gz", day4, false, 
					MissingValueEstimator.EstimationMethod.GENE_AVERAGE, false,
					OutputUtilities.CompressionType.GZIP);
			MatrixDataNormalizer mdn4 = new MatrixDataNormalizer(day4);
			mdn4.setFloorCeiling(15, 40000);

			at = new ExtendedDataMatrix (ExperimentalDataType.GENE_EXPRESSION, "At");
			loadDataSimple(getRoot()+"expression/hsa/HD/PC12/GCRMA_At.txt.gz", at, false, 
					MissingValueEstimator.EstimationMethod.GENE_AVERAGE, false,
					OutputUtilities.CompressionType.GZIP);
			MatrixDataNormalizer mdnAt = new MatrixDataNormalizer(at);
			mdnAt.setFloorCeiling(15, 40000);

			cui = new ExtendedDataMatrix (ExperimentalDataType.GENE_EXPRESSION, "CuiPGC01");
			loadDataSimple(getRoot()+"expression/hsa/HD/Cui06PGC1.txt", cui, false, 
					MissingValueEstimator.EstimationMethod.GENE_AVERAGE, false,
					OutputUtilities.CompressionType.UNCOMPRESSED);
			MatrixDataNormalizer mdnCui = new MatrixDataNormalizer(cui);
			mdnCui.setFloorCeiling(15, 40000);

			lin = new ExtendedDataMatrix (ExperimentalDataType.GENE_EXPRESSION, "LinPGC01");
			loadDataSimple(getRoot()+"expression/hsa/HD/PGC-1a_KO_brain_array_Lin.txt", lin, false, 
					MissingValueEstimator.EstimationMethod.GENE_AVERAGE, false,
					OutputUtilities.CompressionType.UNCOMPRESSED);
			MatrixDataNormalizer mdnLin = new MatrixDataNormalizer(lin);
			mdnLin.setFloorCeiling(15, 40000);
			
			// The rat matrices use the rat chain and the two mouse matrices use their own chip
			// chains, so all six end up keyed by human identifiers.
			day2.obtainSymbols(probe2human);
			day3.obtainSymbols(probe2human);
			day4.obtainSymbols(probe2human);
			at.obtainSymbols(probe2human);
			cui.obtainSymbols(u4302human);
			lin.obtainSymbols(u742human);
			// Collapsing must follow obtainSymbols, since it groups rows by the symbols just
			// assigned and keeps the highest-valued row in each group.
			day2 = collapsor.collapseBySymbol(day2);
			day3 = collapsor.collapseBySymbol(day3);
			day4 = collapsor.collapseBySymbol(day4);
			at = collapsor.collapseBySymbol(at);
			cui = collapsor.collapseBySymbol(cui);
			lin = collapsor.collapseBySymbol(lin);
			
			Set<String> mutated = new HashSet<String>(TranslationUtilities.translate(day4.getProbeIds(), humanEns2LL));
			
			// Writes the collapsed day 4 matrix under its human identifiers.
			writeDataTextFile(getRoot()+"expression/hsa/HD/PC12/Htt_Day4_human.txt",  day4);
		} //End of operate method
	
		public static final void main(String[] args) throws IOException {
			RatPC12Analysis script = new RatPC12Analysis();
			script.operate();
		}
}
