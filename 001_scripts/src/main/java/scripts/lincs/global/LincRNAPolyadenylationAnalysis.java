/*
 * Measures how often polyadenylation motifs occur in the last 50 nucleotides of lincRNA and
 * reconstructed coding transcripts, and writes one tab-separated summary line per species and
 * group. For each key, the first method opens a report and calls the counting method twice, once
 * per group, each time with that group's FASTA file. The counting method clusters each
 * chromosome's transcripts by overlap. It then rolls motif counts up per transcript, per cluster
 * and for multi-exon transcripts.
 */
package scripts.lincs.global;

import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.sequence.BasicSequenceContainer;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.regex.Pattern;

import scripts.lincs.Analyze3PSeq;
import scripts.lincs.AnalyzeDevelopmentalTFs;
import scripts.lincs.LincUtils;

public class LincRNAPolyadenylationAnalysis {

	public void analyzePASSequences(String specs, String seqRoot) throws IOException
	{
		// Each comma-separated key names the species for the loaders and prefixes the report and
		// FASTA names, e.g. key hg19 reads hg19.lincs.unmasked.fa under seqRoot and writes
		// hg19polyAReport.txt.
		for (String key : specs.split("\\,"))
		{
			BufferedWriter bw = OutputUtilities.openOutput(key + "polyAReport.txt");
			
			//Load annotations and sequences
			analyzePASSequences(bw, key, "lincRNA", AnalyzeDevelopmentalTFs.loadLincs(AnalyzeDevelopmentalTFs.getSpeciesByKey(key)), 
								BasicSequenceContainer.fromFASTA(seqRoot + key + ".lincs.unmasked.fa", OutputUtilities.CompressionType.UNCOMPRESSED));
			analyzePASSequences(bw, key, "Reconstructed coding", AnalyzeDevelopmentalTFs.loadReconstructedCoding(key), 
					BasicSequenceContainer.fromFASTA(seqRoot + key + ".rcoding.unmasked.fa", OutputUtilities.CompressionType.UNCOMPRESSED));

			bw.close();
		}
	}
	
	public void analyzePASSequences(BufferedWriter bw, String spec, String group, LocatedGeneDb genes, BasicSequenceContainer seqs) throws IOException
	{
		Map<String, int[]> geneToPAS = new HashMap<String, int[]>();
		Pattern pasMatch1 = Pattern.compile("AATAAA"), pasMatch2 = Pattern.compile("ATTAAA|TATAAA|AGTAAA|TTTAAA|CATAAA|AATACA|AATGAA|AATATA|GATAAA|TGTAAA");
		Map<String, Integer> otherCountMap = new HashMap<String, Integer>();
		// Each two-slot array mirrors the two slots of myCounts filled by updatePASCounts; the
		// "me" arrays cover only multi-exon transcripts.
		int[] countPas = new int[2], meCountPas = new int[2], perClusterCounts = new int[2], mePerClusterCounts = new int[2];
		int allSeqs = 0, allClusters = 0, meSeqs = 0, meClusters = 0;
		
		for (String chr : genes.getChrNames())
		{
			AbstractList<SortedSet<LocatedGene>> clusters = LincUtils.clusterByOverlaps(genes, chr, false);
			for (SortedSet<LocatedGene> cluster : clusters)
			{
				int[] clusterCounts = new int[countPas.length];
				int myMultiExon = 0;
				for (LocatedGene gene : cluster)
				{
					if (seqs.getSequence(gene.getIdentifier()) != null && !seqs.getSequence(gene.getIdentifier()).isEmpty())
					{
						allSeqs++;
						// Only the first sequence under a transcript's identifier is used, and
						// transcripts without one are not counted; a sequence shorter than 50
						// makes the substring below throw.
						String seqText = seqs.getSequence(gene.getIdentifier()).iterator().next().getSeq();
						int[] myCounts = new int[2];
						//Count signals in the last 50 nucleotides
						Analyze3PSeq.updatePASCounts(seqText.substring(seqText.length() - 50), pasMatch1, pasMatch2, myCounts, otherCountMap);
						// Multi-exon motif totals take only this transcript's counts, but the
						// multi-exon cluster tallies below use the whole cluster's pooled counts
						// once it has a multi-exon member.
						if (gene.sizeExons() > 1)
						{
							myMultiExon++;
							meCountPas[0] += myCounts[0];	meCountPas[1] += myCounts[1];
						}
						clusterCounts[0] += myCounts[0];	clusterCounts[1] += myCounts[1];
					}
				}
				if (myMultiExon > 0)
					meClusters++;
				meSeqs += myMultiExon;
				allClusters++;
				// Slot 0 takes precedence, so slot 0 plus slot 1 is the number of clusters with
				// any hit.
				if (clusterCounts[0] > 0) 
				{ 
					perClusterCounts[0]++;
					if (myMultiExon > 0)
						mePerClusterCounts[0]++;
				}
				else if (clusterCounts[1] > 0)
				{
					perClusterCounts[1]++;
					if (myMultiExon > 0)
						mePerClusterCounts[1]++;
				}
				countPas[0] += clusterCounts[0];					countPas[1] += clusterCounts[1];
			}
		}
		// Percentages are float divisions, e.g. 30 slot-0 hits over 120 sequences prints 25.0; a
		// zero denominator prints NaN or Infinity rather than throwing.
		bw.write(spec + "\t" + group + "\t" + String.format("%,d", allClusters) + "\t" + String.format("%,d", allSeqs) + "\t" + String.format("%,d", meClusters) + "\t" + String.format("%,d", meSeqs) + "\t" + 
				 String.format("%3.1f", 100f*countPas[0]/allSeqs) + "\t" + String.format("%3.1f", 100f*(countPas[0] + countPas[1])/allSeqs) + "\t" + 
				 String.format("%3.1f", 100f*perClusterCounts[0]/allClusters) + "\t" + String.format("%3.1f", 100f*(perClusterCounts[0] + perClusterCounts[1])/allClusters) + "\t" +
				 String.format("%3.1f", 100f*meCountPas[0]/meSeqs) + "\t" + String.format("%3.1f", 100f*(meCountPas[0] + meCountPas[1])/meSeqs) + "\t" + 
				 String.format("%3.1f", 100f*mePerClusterCounts[0]/meClusters) + "\t" + String.format("%3.1f", 100f*(mePerClusterCounts[0] + mePerClusterCounts[1])/meClusters) + "\n");
	}
	
	public static final void main(String[] args) throws IOException
	{
		LincRNAPolyadenylationAnalysis script = new LincRNAPolyadenylationAnalysis();
		
		if (args.length < 2) { System.out.println("LincRNAPolyadenylationAnalysis SPEC_NAMES SEQ_DIR"); return; }
		
		int argInd = 0;
		
		script.analyzePASSequences(args[argInd++], args[argInd++]);
	}
}
