/*
 * Finds every occurrence of the fixed motif in the 3' UTR sequences read from a gzipped file, and
 * groups the sequences by the up-to-20 bases just before each hit. It then counts 20-mers in those
 * upstream stretches, weighting each by the number of sequences sharing the stretch. The
 * top-ranked k-mers are compared pairwise by how many UTRs they share, and the result is shown in
 * a similarity matrix viewer. Per-k-mer offset histograms go to standard output. The main method
 * runs only the expression-export routine, not this analysis.
 */
package scripts.mirna;

import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.expression.algo.MatrixDataNormalizer;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.interaction.view.SimilarityMatrixDataViewer;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.sequence.BasicSequence;
import edu.mitetix.compbio.sequence.BasicSequenceContainer;
import edu.mitetix.compbio.sequence.SequenceUtil;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import scripts.ScriptBase;

public class AnalyzeUTRMotifs extends ScriptBase {

	public AnalyzeUTRMotifs() {
	}

	@Override
	public void operate() throws IOException {
		String basicSeq="GCACTT";
		int len=20;
		BasicSequenceContainer utrs3 = new BasicSequenceContainer();
		utrs3.readSequences("refseq_utrs.txt.gz", OutputUtilities.CompressionType.GZIP);
		HashMap<String, Set<BasicSequence>> pres = new HashMap<String, Set<BasicSequence>>();
		for (BasicSequence seq : utrs3.getSequences()) {
			String str = seq.getSeq();
			int pos = str.indexOf(basicSeq);
			while (pos!=-1) {
				// The window is clipped at the sequence start, so a hit at position 7 keeps only
				// the 7 bases before it; the map key is this upstream text, and its set collects
				// every UTR that has it.
				int start = Math.max(0,pos-len);
				String pre = str.substring(start,pos);
				if (!pres.containsKey(pre)) pres.put(pre,new HashSet<BasicSequence>());
				pres.get(pre).add(seq);
				// Searching again from pos+1 finds overlapping hits as well.
				pos = str.indexOf(basicSeq,pos+1);
			}
		}

		int kmerLen=20;
		Map<String,Integer> kmerMap = new HashMap<String,Integer>();
		Map<String,ArrayList<Integer>> posList = new HashMap<String,ArrayList<Integer>>();
		Map<String,Set<BasicSequence>> seqSets = new HashMap<String,Set<BasicSequence>>();
		for (String pre : pres.keySet()) {
			int mulCount = pres.get(pre).size();
			// Since kmerLen equals len, a prefix gives exactly one k-mer (k=0) when it is a full
			// 20 bases long, and none when it was clipped shorter.
			for (int k=0; k<pre.length()-kmerLen+1; k++) {
				String kmer = pre.substring(k,k+kmerLen);
				if (!kmerMap.containsKey(kmer)) {
					kmerMap.put(kmer,mulCount);
					posList.put(kmer,new ArrayList<Integer>());
					seqSets.put(kmer,new HashSet<BasicSequence>());
				} else kmerMap.put(kmer,kmerMap.get(kmer)+mulCount);
				posList.get(kmer).add(k);
				seqSets.get(kmer).addAll(pres.get(pre));
			}
		}
		
		// kmerList and counts are filled in the same map iteration, so index k refers to the same
		// k-mer in both.
		AbstractList<String> kmerList = new ArrayList<String>();
		int [] counts = new int[kmerMap.size()];
		int k=0;
		for (String kmer : kmerMap.keySet()) {
			kmerList.add(kmer);
			counts[k++]=kmerMap.get(kmer);
		}
		int [] ranks = VecCalc.sortWithRanks(counts);
		ArrayList<String> top = new ArrayList<String>();
		int count=0;
		// Reads ranks from its last entry backward; the size check runs after each add, so top
		// ends with up to 21 k-mers.
		for (k=ranks.length-1;k>=0; k--) {
			String kmer = kmerList.get(ranks[k]);
			top.add(kmer);
			if (top.size()>20) break;
		}
		
		SimilarityMatrix simMat = new SimilarityMatrix(top);
		for (int i=0; i<top.size(); i++) {
			Set<BasicSequence> set1 = seqSets.get(top.get(i));
			for (int j=i+1; j<top.size(); j++) {
				Set<BasicSequence> set2 = seqSets.get(top.get(j));
				int overlap = CollectionUtil.sizeOverlap(set1,set2);
				// The overlap is divided by the smaller set, e.g. sets of 30 and 50 UTRs sharing
				// 15 give 15/30 = 0.5; only pairs with i<j are set.
				float ov = ((float) overlap)/Math.min(set1.size(),set2.size());
				simMat.setSimilarity(i,j,ov);
			}
		}
		SimilarityMatrixDataViewer smdv = new SimilarityMatrixDataViewer(null,null);
		smdv.adjustToMatrix("-",simMat);
		smdv.setVisible(true);
		
		for (k=ranks.length-1;k>=0 && counts[k]>=10; k--) {
			String kmer = kmerList.get(ranks[k]);
			ArrayList<Integer> poses = posList.get(kmer);
			// Offsets recorded in posList are below kmerLen, which equals len, so an array of len
			// slots holds every offset.
			int [] pos_counts = new int[len];
			for (Integer pos : poses) {
				pos_counts[pos]++;
			}
			// Each line shows the k-mer, its reverse complement, its weighted count and the
			// comma-separated offset histogram.
			System.out.print(kmer+"|"+SequenceUtil.reverseRNAComplementForDNA(kmer)+"\t"+counts[k]+"\t");
			for (int j=0; j<pos_counts.length; j++) System.out.print(pos_counts[j]+",");
			System.out.println();
			count++;
		}
	}

	
	public void prepareShortForAmadeus() throws IOException {
		ExtendedDataMatrix mRNA = MiRNAUtilities.loadmRNAExpFile(90);
		// Columns are grouped into named series by half-open index ranges, covering columns 0 to
		// 25.
		mRNA.setConditionSeries(0, 5, "ES");
		mRNA.setConditionSeries(5, 10, "fNSC");
		mRNA.setConditionSeries(10, 14, "aNSC");
		mRNA.setConditionSeries(14, 16, "Glia");
		mRNA.setConditionSeries(16, 19, "Fibro");
		mRNA.setConditionSeries(19, 21, "MSC");
		mRNA.setConditionSeries(21, 22, "PEL");
		mRNA.setConditionSeries(22, 24, "HUVEC");
		mRNA.setConditionSeries(24, 26, "Cancer");
		MatrixDataNormalizer mdn = new MatrixDataNormalizer(mRNA);
		mdn.normalizeLog();
		System.out.println("Original data has  "+mRNA.sizeProbes()+" probes");
		
		System.out.println("First round of filtering retained "+mRNA.sizeProbes()+" probes");
		standardize(mRNA);
		// The expression data is log-normalized and then standardized before it is written.
		writeDataTextFile(getRoot()+"expression/hsa/miRNA/matchedMRNAForAmadeus.all.txt", mRNA, true);
	}

	public final static void main(String [] args) throws IOException {
		AnalyzeUTRMotifs script = new AnalyzeUTRMotifs();
		script.prepareShortForAmadeus();
	}
}
