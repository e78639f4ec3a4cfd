/*
 * Scores each sequence in a FASTA file for enrichment of miRNA seed-match sites. For every family
 * in a family-to-seed table, four DNA motifs are derived from the reverse complement of the seed.
 * evaluateSeedDensity counts each motif in every sequence, stores per-header densities and counts
 * in maps supplied by the caller, and returns the mean and standard deviation across sequences.
 * operate turns those densities into z-scores and sorts each sequence into an edge file, a
 * non-edge file, or neither.
 */
package scripts.lincs;

import edu.mitetix.compbio.sequence.BasicSequence;
import edu.mitetix.compbio.sequence.BasicSequenceContainer;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import scripts.ScriptBase;
import scripts.mirna.cons.AnalyzeTissueConservation;

public class SeedDensityAnalysis extends ScriptBase {
	
	/**
	 * Counts non-overlapping matches, because each search restarts after the previous match;
	 * "AAAA" searched for "AA" gives 2, not 3, and an empty seed gives 0. Density is count over
	 * sequence length, so 3 sites in 1500 nt gives 0.002. The standard deviation is the population
	 * value E[x²]−E[x]²; densities 0.001 and 0.003 give mean 0.002 and std 0.001. Entries are
	 * keyed by header, so duplicate headers overwrite each other but are still counted in n.
	 */
	public double[] evaluateSeedDensity(BasicSequenceContainer seqs, String seed, Map<String, Double> seq2dens, Map<String, Integer> seq2count) {
		int n=0;
		double sum=0, sum2=0;
		for (BasicSequence seq : seqs.getSequences()) {
			int pos;
			int count=0;
			for (pos=seq.getSeq().indexOf(seed); pos>=0 && seed.length()>0; pos=seq.getSeq().indexOf(seed, pos+seed.length())) {
				count++;
			}
			double dens = (double) count/seq.sizeSeq();
			sum+=dens;
			sum2+=dens*dens;
			seq2dens.put(seq.getHeader(), dens);
			seq2count.put(seq.getHeader(), count);
			n++;
		}
		double av = sum/n;
		double av2 = sum2/n;
		double std = Math.sqrt(av2 - av*av);
		
		return new double[] {av, std};
	}
	
	public void operate(String faFile, String outPrefix) throws IOException {
		BasicSequenceContainer seqs = new BasicSequenceContainer();
		seqs.readSequences(faFile,OutputUtilities.CompressionType.UNCOMPRESSED);
		
		Map<String, String> consFam2Seed = TranslationUtilities.loadMapping("W:\\jdoe\\TS\\cons_families.txt");
		// Both output files are opened once and collect lines for every family.
		BufferedWriter bw = OutputUtilities.openOutput(outPrefix+".edges.txt");
		BufferedWriter bwNon = OutputUtilities.openOutput(outPrefix+".nonedges.txt");
		
		for (String fam: consFam2Seed.keySet()) {
			System.out.println(fam);
			Map<String, Double> seq28mdens = new HashMap<String, Double>();
			Map<String, Double> seq27mdens = new HashMap<String, Double>();
			Map<String, Double> seq27adens = new HashMap<String, Double>();
			Map<String, Double> seq26mdens = new HashMap<String, Double>();
			Map<String, Integer> seq28m = new HashMap<String, Integer>();
			Map<String, Integer> seq27m = new HashMap<String, Integer>();
			Map<String, Integer> seq27a = new HashMap<String, Integer>();
			Map<String, Integer> seq26m = new HashMap<String, Integer>();

			// The seed is reverse-complemented as RNA and U is turned into T to match DNA
			// sequences. For example "ACGTACG" gives an 8mer "ACGTACGA", a 7mer "CGTACGA" with an
			// appended A, and a 6mer "CGTACG".
			String seed7m = AnalyzeTissueConservation.getRNAReverseComplement(consFam2Seed.get(fam)).replace("U", "T");
			String seed8m = seed7m + "A";
			String seed7a = seed7m.substring(1) + "A";
			String seed6m = seed7m.substring(1);
			
			double[] seed7mStats = evaluateSeedDensity(seqs, seed7m, seq27mdens, seq27m);
			double[] seed7aStats = evaluateSeedDensity(seqs, seed7a, seq27adens, seq27a);
			double[] seed8mStats = evaluateSeedDensity(seqs, seed8m, seq28mdens, seq28m);
			double[] seed6mStats = evaluateSeedDensity(seqs, seed6m, seq26mdens, seq26m);
			
			// All four maps are filled from the same sequences, so their keys match and any one of
			// them can drive the loop.
			for (String linc: seq26mdens.keySet()) {
				// The reported ID is the header text before its first space.
				String lincID = linc.split(" ")[0];
				// If a motif has the same density in every sequence, std is 0 and the z-score is
				// NaN, and NaN fails every comparison below, so that motif alone never puts a
				// sequence in either file.
				double z7m = (seq27mdens.get(linc) - seed7mStats[0])/seed7mStats[1];
				double z8m = (seq28mdens.get(linc) - seed8mStats[0])/seed8mStats[1];
				double z7a = (seq27adens.get(linc) - seed7aStats[0])/seed7aStats[1];
				double z6m = (seq26mdens.get(linc) - seed6mStats[0])/seed6mStats[1];
				// any z-score above 2 is an edge; all below 1 is a non-edge; the rest is skipped
				if (z7m>2 || z8m>2 || z7a>2 || z6m>2) {
					// Length is looked up by the full header. Counts are written in the order
					// 8mer, 7mer, 7mer-A, 6mer, and the z-scores follow in the same order.
					bw.write(fam+"\t"+lincID+"\t"+seed7m+"\t"+seqs.getSequence(linc).iterator().next().sizeSeq()+"\t"+
							seq28m.get(linc)+"\t"+seq27m.get(linc)+"\t"+seq27a.get(linc)+"\t"+seq26m.get(linc)+"\t"+
							z8m+"\t"+z7m+"\t"+z7a+"\t"+z6m+"\n");
				} else if (z7m<1 && z8m<1 && z7a<1 && z6m<1) {
					bwNon.write(fam+"\t"+lincID+"\t"+seed7m+"\t"+seqs.getSequence(linc).iterator().next().sizeSeq()+"\t"+
							seq28m.get(linc)+"\t"+seq27m.get(linc)+"\t"+seq27a.get(linc)+"\t"+seq26m.get(linc)+"\t"+
							z8m+"\t"+z7m+"\t"+z7a+"\t"+z6m+"\n");
				}
			}
		}
		bw.close();
		bwNon.close();
	}
	
	public static final void main(String[] args) throws IOException {
		SeedDensityAnalysis sda = new SeedDensityAnalysis();
		sda.operate("W:\\jdoe\\sequence\\hg18.blessed.unmasked.fa", "lincs/hg18.blessed.seedDensity");
		sda.operate("W:\\jdoe\\sequence\\mm9.finalLincs.unmasked.fa", "lincs/mm9.finalLincs.seedDensity");
		
	}
	
}
