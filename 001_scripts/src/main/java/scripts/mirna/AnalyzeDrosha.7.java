package scripts.mirna;

import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.ds.MatrixData;
import edu.mitetix.compbio.expression.MatrixDataFilter;
import edu.mitetix.compbio.expression.algo.MatrixCollapsor;
import edu.mitetix.compbio.expression.algo.MatrixDataMerger;
import edu.mitetix.compbio.expression.algo.MatrixDataNormalizer;
import edu.mitetix.compbio.expression.algo.MissingValueEstimator;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.genedb.IdentifierType;
import edu.mitetix.compbio.genedb.StandardIdentifierConversions;
import edu.mitetix.compbio.sequence.BasicSequence;
import edu.mitetix.compbio.sequence.BasicSequenceContainer;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import scripts.ScriptBase;

@SuppressWarnings("unused")
public class AnalyzeDrosha extends ScriptBase {

	private static int[] $SWITCH_TABLE$scripts$mirna$MiRNAMatisse$DataSet;

	public ExtendedDataMatrix[] loadMatchedData(MiRNAMatisse.DataSet dataset) throws IOException {
		ExtendedDataMatrix miRNA = loadmiRNAExpFile(dataset,100);
		
		// case numbers follow the switch table's mapping of the dataset constants
		switch($SWITCH_TABLE$scripts$mirna$MiRNAMatisse$DataSet()[dataset.ordinal()]) {
		case 1: {
			return new ExtendedDataMatrix[] {miRNA, MiRNAUtilities.loadmRNAExpFile(100)};
		}
		
		case 2: {
			ExtendedDataMatrix brain = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
			loadDataSimple(getRoot() + "expression/mmu/miRNA/Brain/miRNA.txt", brain, true, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
			return new ExtendedDataMatrix[] {miRNA, brain};
		}
		
		case 5 : {
			ExtendedDataMatrix lu = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
			ExtendedDataMatrix preMRNA = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
			loadDataSimple(getRoot() + "expression/hsa/miRNA/LuRamaswamy/mRNA.txt", preMRNA, true, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
			
			// map probes to genes
			Map<String,String> mRNAmap = TranslationUtilities.loadMapping(getRoot() + "conversion/hsa/Hu35KsubA68002Gene.txt");
			
			ExtendedDataMatrix mRNA = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
			mRNA.setConditionTitles(preMRNA.getConditionTitles());
			for(int k = 0; k < preMRNA.sizeProbes(); k++) {
				// Probe ids must contain a '/', and the part after the first '/' is the key into
				// the probe-to-gene map. Ids without a '/' throw ArrayIndexOutOfBoundsException.
				String probe = preMRNA.getProbeId(k).split("/")[1];
				String geneid = mRNAmap.get(probe);
				// Probes with no gene mapping are dropped rather than kept under their probe id.
				if (geneid != null) mRNA.addRow(geneid, probe, preMRNA.getDataRow(k));
			}
			
			MatrixCollapsor collapsor = new MatrixCollapsor();
			lu = collapsor.collapse(mRNA, MatrixCollapsor.CollapsingEntity.COLLAPSE_BY_PROBE);
			System.out.println("mRNA data has " + mRNA.sizeProbes() + " genes");

			
			return new ExtendedDataMatrix[] {miRNA, lu};
		}
		
		case 6 : {
			ExtendedDataMatrix mRNA1 = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
			loadDataSimple(getRoot() + "expression/hsa/miRNA/matched/Brain/GSE15745-GPL6104_series_matrix-1.txt", mRNA1, false, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
			ExtendedDataMatrix mRNA2 = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
			loadDataSimple(getRoot() + "expression/hsa/miRNA/matched/Brain/GSE15745-GPL6104_series_matrix-2.txt", mRNA2, false, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
			ExtendedDataMatrix mRNA3 = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
			loadDataSimple(getRoot() + "expression/hsa/miRNA/matched/Brain/GSE15745-GPL6104_series_matrix-3.txt", mRNA3, false, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
			
			// merge
			MatrixDataMerger mdm = new MatrixDataMerger();
			ExtendedDataMatrix mRNA = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
			// Conditions missing from one of the three series files are filled with NaN.
			mdm.merge(new MatrixData[] {mRNA1, mRNA2, mRNA3}, mRNA, Float.NaN, false);
			
			// collapse by symbol
			mRNA.obtainSymbols(TranslationUtilities.loadMapping(getRoot() + "conversion/hsa/GPL6104-20626.txt", "\t", 1, 10));
			
			// Where several probes share a symbol, one row is kept, chosen by the highest
			// condition value.
			MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.SELECT_HIGHEST_CONDITION_VALUE);
			mRNA = collapsor.collapseBySymbol(mRNA);
			
			System.out.println(miRNA.sizeConditions() + " and " + mRNA.sizeConditions() + " conditions");
			
			// reorder so that corresponding conditions will be matched

			// find conditions common to miRNA and mRNA
			Set<String> mirConds = new TreeSet<String>(Arrays.asList(miRNA.getConditionTitles()));
			Set<String> mrnaConds = new TreeSet<String>(Arrays.asList(mRNA.getConditionTitles()));
			Set<String> commonSamples = new TreeSet<String>(CollectionUtil.getOverlap(mirConds, mrnaConds));
			Set<String> matchedSamples = new HashSet<String>();
			
			// Both matrices must be filtered to the shared titles before getConditionIndex is
			// used. Otherwise the indices would point into the unfiltered column layout.
			MatrixDataFilter mdf = new MatrixDataFilter();
			mdf.setConditionFilter(commonSamples);
			miRNA = mdf.filter(miRNA);
			mRNA = mdf.filter(mRNA);
						
			System.out.println(CollectionUtil.sizeOverlap(mirConds, mrnaConds) + " common samples");

			ExtendedDataMatrix mirReordered = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
			ExtendedDataMatrix mrnaReordered = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
						
			// After filtering, mRNA holds only the common conditions, so its size equals the
			// number of common samples that the loop below fills.
			int[] mirRanks = new int[mRNA.sizeConditions()];
			int[] mrnaRanks = new int[mRNA.sizeConditions()];
			
			// TreeSet iteration is sorted, so position i in both rank arrays refers to the same
			// sample title. That makes column i the same sample in both reordered matrices.
			int count = 0;
			for(String cond : commonSamples) {
				mirRanks[count] = miRNA.getConditionIndex(cond);
				mrnaRanks[count] = mRNA.getConditionIndex(cond);
				count++;
			}
			mdf.reorderConditions(miRNA, mirReordered, mirRanks);
			mdf.reorderConditions(mRNA, mrnaReordered, mrnaRanks);
			System.out.println(Arrays.asList(mirReordered.getConditionTitles()).toString());
			System.out.println(Arrays.asList(mrnaReordered.getConditionTitles()).toString());
			
			return new ExtendedDataMatrix[] {mirReordered, mrnaReordered};
		}
		
		case 8 : {
			ExtendedDataMatrix preMRNA = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
			loadDataSimple(getRoot() + "expression/hsa/miRNA/matched/Myeloma/GSE17306-mRNA.txt", preMRNA, false, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
			
			// Symbols are assigned before collapsing, because collapseBySymbol groups rows by
			// them.
			preMRNA.obtainSymbols(StandardIdentifierConversions.getConversion(
					TaxonomyUniverse.getHuman(), 
					IdentifierType.AFFYMETRIX_HG_U133_PLUS_2, 
					IdentifierType.ENTREZ_GENE));
			
			// power normalization
			MatrixDataNormalizer mdn = new MatrixDataNormalizer(preMRNA);
			mdn.normalizePow(2.0);
			
			// Collapsing runs on the normalized values, so the highest-value choice sees
			// post-normalization numbers.
			MatrixCollapsor collapse = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.SELECT_HIGHEST_CONDITION_VALUE);
			return new ExtendedDataMatrix[] {miRNA, collapse.collapseBySymbol(preMRNA)};
		}
		
		// Dataset constants with no case here are rejected rather than returning a partial pair.
		default : {
			throw new IllegalStateException("Unknown dataset " + dataset);
		}        
        }
	}
	
	public void predictBiogenesisRegulators() throws IOException{
		throw new Error("Unresolved compilation problem: \n\tType mismatch: cannot convert from Set<String> to String\n");
	}
	
	public void prepareCommands() throws IOException {
		// Split the input into 500000-line chunks for one job each. That gives groups = 1 +
		// 20000000 / 500000 = 41, numbered 0 to 40.
		int groupSize = 500000;
		
		int groups = 1 + 20000000 / groupSize;
		
		for(int group = 0; group < groups; group++) {
			String[] libs = new String[] {
					"ATG", "REF", "CAT"
			};
			for(String lib : libs) {
				String logName = lib + ".structs." + group + ".log";
				// sed ranges are inclusive: group 0 prints lines 1 through 500001, and group 1
				// prints lines 500001 through 1000001. One command is printed per group per
				// library, 123 in all.
				System.out.println("bsub -o " + logName + " \"sed -n " +
						(1 + group * groupSize) +
						"," + (1 + (group+1) * groupSize) +
						"p " + lib + ".txt | RNAfold -circ -noLP -d2 -noPS > " + lib + ".structs." + group + ".txt\"");
			}
		}

	}
	
	/**
	 * A ')' with no open '(' makes starts.get(-1) throw IndexOutOfBoundsException. An empty string
	 * returns an empty map.
	 */
	public Map<Integer,Integer> getPairingMap(String struct) {
		Map<Integer,Integer> outMap = new HashMap<Integer, Integer>();
		ArrayList<Integer> starts = new ArrayList<Integer>();
		for(int i = 0; i < struct.length(); i++) {
			if (struct.charAt(i) == '(') starts.add(i);
			else if (struct.charAt(i) == ')') {
				// Structures use dot-bracket notation: each ')' pairs with the most recent
				// unmatched '(', and all other characters are skipped. For "((..))" the map holds
				// 0↔5 and 1↔4, with both directions stored.
				int start = starts.get(starts.size()-1);
				outMap.put(start, i);
				outMap.put(i, start);
				starts.remove(starts.size()-1);
			}
		}
		// Any '(' left unclosed throws IllegalStateException rather than returning a partial map.
		if (starts.isEmpty()) return outMap;
		else throw new IllegalStateException("Something is wrong here!");
	}
	
	public void repairUCSCFile(String inFile, String outFile) throws IOException {
		BasicSequenceContainer bsc = new BasicSequenceContainer();
		bsc.readSequences(inFile, OutputUtilities.CompressionType.UNCOMPRESSED);
		BufferedWriter bw = OutputUtilities.openOutput(outFile);
		for(String header : bsc.getAllHeaders()) {
			// Only the first sequence under each header is written. Upper-casing before replacing
			// 'T' ensures lowercase 't' also becomes 'U'.
			String seq = ((BasicSequence) bsc.getSequence(header).iterator().next()).getSeq().toUpperCase(); 
			seq = seq.replace('T', 'U');
			// The name is the fifth underscore-separated header field. Headers with fewer than
			// five fields throw ArrayIndexOutOfBoundsException.
			String mir = header.split("_")[4];
			if (mir.equals("mmu-mir-3084")) {
				@SuppressWarnings("unused")
				int i = 1;
			}
			// Output headers carry only the extracted name, so two input headers with the same
			// fifth field produce duplicate records.
			bw.write(">" + mir + "\n");
			bw.write(seq + "\n");
		}
		bw.close();
	}

	/**
	 * The annotate*Pres methods differ only in their file paths and the two codes passed third and
	 * fourth. These two codes differ for hg19/hsa, mm9/mmu, ce9/cel, cb3/cbr and dm3/dme, and
	 * coincide for the rest.
	 */
	public void annotateHumanPres() throws IOException {
		annotatePres(
				"W:\\user1\\mirdrosha\\mb17.hg19.hairpinPlus20.folds.txt", 
				"mirdrosha/mb17.hg19.extended.bed",
				"hg19", 
				"hsa",
				"mirdrosha/mb17.mature.fa.gz",
				"mirdrosha/hg19.mirPreReport.txt",
				"mirdrosha/mb17.miFAM.dat",
				"mirdrosha/mb17.miRNA.dat");
	}

	public void annotateZebrafishPres() throws IOException {
		annotatePres(
				"W:\\user1\\mirdrosha\\mb17.dre.hairpinPlus20.folds.txt", 
				"mirdrosha/mb17.dre.bed",
				"dre", 
				"dre",
				"mirdrosha/mb17.mature.fa.gz",
				"mirdrosha/dre.mirPreReport.txt",
				"mirdrosha/mb17.miFAM.dat",
				"mirdrosha/mb17.miRNA.dat");
	}
	
	public void annotateMosquitoPres() throws IOException {
		annotatePres(
				"W:\\user1\\mirdrosha\\mb17.aga.hairpinPlus20.folds.txt", 
				"mirdrosha/aga.mirbase.bed",
				"aga", 
				"aga",
				"mirdrosha/mb17.mature.fa.gz",
				"mirdrosha/aga.mirPreReport.txt",
				"mirdrosha/mb17.miFAM.dat",
				"mirdrosha/mb17.miRNA.dat");
	} 
	
	public void annotateMousePres() throws IOException {
		annotatePres(
				"W:\\user1\\mirdrosha\\mb17.mm9.hairpinPlus20.plus.folds.txt", 
				"mirdrosha/mb17.mm9.plus.bed",
				"mm9", 
				"mmu",
				"mirdrosha/mb17.mature.fa.gz",
				"mirdrosha/mm9.mirPreReport.txt",
				"mirdrosha/mb17.miFAM.dat",
				"mirdrosha/mb17.miRNA.dat");
	} 

	public void annotateElegansPres() throws IOException {
		annotatePres(
				"W:\\user1\\mirdrosha\\mb17.ce9.hairpinPlus20.folds.txt", 
				"mirdrosha/mb17.ce9.extended.bed",
				"ce9", 
				"cel",
				"mirdrosha/mb17.mature.fa.gz",
				"mirdrosha/ce9.mirPreReport.txt",
				"mirdrosha/mb17.miFAM.dat",
				"mirdrosha/mb17.miRNA.dat");
	} 

	public void annotateBriggsaePres() throws IOException {
		annotatePres(
				"W:\\user1\\mirdrosha\\mb17.cbr.hairpinPlus20.folds.txt", 
				"mirdrosha/mb17.cbr.bed",
				"cb3", 
				"cbr",
				"mirdrosha/mb17.mature.fa.gz",
				"mirdrosha/cbr.mirPreReport.txt",
				"mirdrosha/mb17.miFAM.dat",
				"mirdrosha/mb17.miRNA.dat");
	}
	
	public void annotateMelanogasterPres() throws IOException {
		annotatePres(
				"W:\\user1\\mirdrosha\\mb17.dm3.hairpinPlus20.folds.txt", 
				"mirdrosha/mb17.dm3.extended.bed",
				"dm3", 
				"dme",
				"mirdrosha/mb17.mature.fa.gz",
				"mirdrosha/dm3.mirPreReport.txt",
				"mirdrosha/mb17.miFAM.dat",
				"mirdrosha/mb17.miRNA.dat");
	}

	public void annotatePlanariaPres() throws IOException {
		annotatePres(
				"W:\\user1\\mirdrosha\\mb17.sme.hairpinPlus20.folds.txt", 
				"mirdrosha/sme.mirbase.bed",
				"sme", 
				"sme",
				"mirdrosha/mb17.mature.fa.gz",
				"mirdrosha/sme.mirPreReport.txt",
				"mirdrosha/mb17.miFAM.dat",
				"mirdrosha/mb17.miRNA.dat");
	}
	
	public void annotateDaphniaPres() throws IOException {
		annotatePres(
				"W:\\user1\\mirdrosha\\mb17.dpu.hairpinPlus20.folds.txt", 
				"mirdrosha/dpu.mirbase.bed",
				"dpu", 
				"dpu",
				"mirdrosha/mb17.mature.fa.gz",
				"mirdrosha/dpu.mirPreReport.txt",
				"mirdrosha/mb17.miFAM.dat",
				"mirdrosha/mb17.miRNA.dat");
	}
	
	public void annotateNematostellaPres() throws IOException {
		annotatePres(
				"W:\\user1\\mirdrosha\\mb17.nve.hairpinPlus20.folds.txt", 
				"mirdrosha/nve.mirbase.bed",
				"nve", 
				"nve",
				"mirdrosha/mb17.mature.fa.gz",
				"mirdrosha/nve.mirPreReport.txt",
				"mirdrosha/mb17.miFAM.dat",
				"mirdrosha/mb17.miRNA.dat");
	}
	
	public void annotateMolluscPres() throws IOException {
		annotatePres(
				"W:\\user1\\mirdrosha\\mb17.lgi.hairpinPlus20.folds.txt", 
				"mirdrosha/lgi.mirbase.bed",
				"lgi", 
				"lgi",
				"mirdrosha/mb17.mature.fa.gz",
				"mirdrosha/lgi.mirPreReport.txt",
				"mirdrosha/mb17.miFAM.dat",
				"mirdrosha/mb17.miRNA.dat");
	}
	
	public void annotateCapitellaPres() throws IOException {
		annotatePres(
				"W:\\user1\\mirdrosha\\mb17.cte.hairpinPlus20.folds.txt", 
				"mirdrosha/cte.mirbase.bed",
				"cte", 
				"cte",
				"mirdrosha/mb17.mature.fa.gz",
				"mirdrosha/cte.mirPreReport.txt",
				"mirdrosha/mb17.miFAM.dat",
				"mirdrosha/mb17.miRNA.dat");
	}
	
	public void annotateCionaPres() throws IOException {
		annotatePres(
				"W:\\user1\\mirdrosha\\mb17.cin.hairpinPlus20.folds.txt", 
				"mirdrosha/cin.mirbase.bed",
				"cin", 
				"cin",
				"mirdrosha/mb17.mature.fa.gz",
				"mirdrosha/cin.mirPreReport.txt",
				"mirdrosha/mb17.miFAM.dat",
				"mirdrosha/mb17.miRNA.dat");
	}
	
	public void annotateAsuPres() throws IOException {
		annotatePres(
				"W:\\user1\\mirdrosha\\mb17.asu.hairpinPlus20.folds.txt", 
				"mirdrosha/asu.mirbase.bed",
				"asu", 
				"asu",
				"mirdrosha/mb18.mature.fa.gz",
				"mirdrosha/asu.mirPreReport.txt",
				"mirdrosha/mb18.miFAM.dat",		// mb18!
				"mirdrosha/mb18.miRNA.dat");	// mb18!
	}

	public void annotateBmaPres() throws IOException {
		annotatePres(
				"W:\\user1\\mirdrosha\\mb17.bma.hairpinPlus20.folds.txt", 
				"mirdrosha/bma.mirbase.bed",
				"bma", 
				"bma",
				"mirdrosha/mb18.mature.fa.gz",
				"mirdrosha/bma.mirPreReport.txt",
				"mirdrosha/mb18.miFAM.dat",		// mb18!
				"mirdrosha/mb18.miRNA.dat");	// mb18!
	}
	
	public void annotatePPCPres() throws IOException {
		annotatePres(
				"W:\\user1\\mirdrosha\\mb17.ppc.hairpinPlus20.folds.txt", 
				"mirdrosha/ppc.mirbase.bed",
				"ppc", 
				"ppc",
				"mirdrosha/mb17.mature.fa.gz",
				"mirdrosha/ppc.mirPreReport.txt",
				"mirdrosha/mb17.miFAM.dat",
				"mirdrosha/mb17.miRNA.dat");
	}
}
