/*
 * Keeps only reads whose BLAST tabular hits contain exactly one acceptable alignment, then tallies
 * those reads per subject sequence. processFile streams the hit file and gathers each read's hit
 * lines into a batch that the next '#' line closes. processBatch filters that batch and updates
 * counters in the shared stats array. Accepted reads go to a gzipped per-read table along with
 * their FASTA sequence, and per-subject read counts and UMI sets are written to a summary table at
 * the end.
 */
package scripts.lincs;

import edu.mitetix.compbio.sequence.BasicSequence;
import edu.mitetix.compbio.sequence.BasicSequenceContainer;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.Strings;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

	public class FilterTilingBLASTMapping {
		
		/**
		 * Returns {subject, UMI, read name, alignment length} only when exactly one hit passes
		 * every threshold; otherwise it returns null and counts the read in stats[1] (no hit) or
		 * stats[2] (several). With minAlignLen 30, a hit at 97% identity, length 40, qstart 1,
		 * sstart 2 and 1 mismatch passes, but a second passing hit makes the read ambiguous and
		 * drops it. toks is a shared parse buffer, so each kept row is cloned before the next line
		 * overwrites it.
		 */
		protected String[] processBatch(AbstractList<String> lines, String[] toks, AbstractList<String[]> topLines,
				double minPerIdent, int minAlignLen, int maxSubjectStart, int maxMismatches, int[] stats) {
			if (lines.isEmpty()) return null;
			topLines.clear();
			for (String line: lines) {
				Strings.splitIntoBuffer(line, "\t", toks);
				double pIdent= Double.parseDouble(toks[2]);
				if (pIdent < minPerIdent) continue;
				int subjectStart= Integer.parseInt(toks[8]);
				if (subjectStart > maxSubjectStart) continue;
				int queryStart= Integer.parseInt(toks[6]);
				// The query start is held to the same limit as the subject start, so both sides of
				// the alignment must begin near position 1.
				if (queryStart >  maxSubjectStart) continue;
				int alignmentLen= Integer.parseInt(toks[3]);
				if (alignmentLen < minAlignLen) continue;
				int nMismatches= Integer.parseInt(toks[4]);
				if (nMismatches > maxMismatches) continue;
				topLines.add(toks.clone());
			}
			if (topLines.size()==0) {
				stats[1]++;
				return null;
			}
			if (topLines.size() > 1) {
				stats[2]++;
				return null;
			}
			stats[3]++;
			String[] readToks= topLines.get(0)[0].split(":");
			String umi= readToks[readToks.length-1];
			return new String[]{topLines.get(0)[1], umi, topLines.get(0)[0], topLines.get(0)[3]};
		}
		
		public void processFile(String blastFile, int minAlignLen, String outBase, String faFile) throws IOException {
			BasicSequenceContainer seqs= BasicSequenceContainer.fromFASTA(faFile, faFile.endsWith(".gz")?OutputUtilities.CompressionType.GZIP:OutputUtilities.CompressionType.UNCOMPRESSED);
			
			final double minPerIdent= 95.0;
			final int maxSubjectStart= 3;
			final int maxMismatches = 3;
			BufferedReader br= OutputUtilities.openInput(blastFile, blastFile.endsWith(".gz") ? OutputUtilities.CompressionType.GZIP : OutputUtilities.CompressionType.UNCOMPRESSED);
			BufferedWriter bwBlastMapped= OutputUtilities.openGZipOutput(outBase+".blastMapped.txt.gz");
			String line= br.readLine();
			String[] toks= new String[12];
			Map<String, Integer> outCounts= new TreeMap<String, Integer>();
			Map<String, Set<String>> outUMIs= new TreeMap<String, Set<String>>();
			AbstractList<String> lineBatch = new ArrayList<String>();
			AbstractList<String[]> topLines= new ArrayList<String[]>();
			int[] stats= new int[10];
			// Hits of one read are separated by '#' comment lines; the read name ends with ":<UMI>"
			while (line!=null) {
				// A '#' line closes the previous read's batch. stats[0] counts the batches handled
				// here and is printed with the other counters every 100,000 reads.
				if (line.charAt(0)=='#') {
					if (!lineBatch.isEmpty()) {
						stats[0]++;
						if (stats[0]%100000==0) System.out.println(String.format("%,d", stats[0])+"/"+String.format("%,d", stats[1])+"/"+String.format("%,d", stats[2])+"/"+String.format("%,d", stats[3]));
						String[] hit= processBatch(lineBatch, toks, topLines, minPerIdent, minAlignLen, maxSubjectStart, maxMismatches, stats);
						if (hit!=null) {
							// The read's sequence is looked up by query name in the FASTA
							// container, and the first matching entry is used.
							String seqStr= seqs.getSequence(hit[2]).iterator().next().getSeq();
							bwBlastMapped.write(hit[0]+"\t"+hit[2]+"\t"+hit[3]+"\t"+seqStr.length()+"\t"+seqStr+"\n");
							CollectionUtil.incCountMap(outCounts, hit[0]);
							CollectionUtil.addToMultiMap(hit[0], hit[1], outUMIs);
						} 
						lineBatch.clear();
					}
				} else {
					// tabular hit: query, subject, %identity, length, mismatches, gaps, qstart, qend, sstart, send, evalue, bitscore
					lineBatch.add(line);
				}
				line= br.readLine();
			}
			br.close();
			// The last read has no trailing '#' line, so its batch is processed after the loop;
			// this batch is not added to stats[0].
			String[] hit= processBatch(lineBatch, toks, topLines, minPerIdent, minAlignLen, maxSubjectStart, maxMismatches, stats);
			if (hit!=null) {
				CollectionUtil.incCountMap(outCounts, hit[0]);
				CollectionUtil.addToMultiMap(hit[0], hit[1], outUMIs);
				String seqStr= seqs.getSequence(hit[2]).iterator().next().getSeq();
				bwBlastMapped.write(hit[0]+"\t"+hit[2]+"\t"+hit[3]+"\t"+seqStr.length()+"\t"+seqStr+"\n");
			}
			String outName= outBase+".txt";
			bwBlastMapped.close();
			BufferedWriter bw= OutputUtilities.openOutput(outName);
			for (String key: outCounts.keySet()) {
				// Each summary row holds the subject, the distinct UMI count, the accepted read
				// count, an empty column, and then each UMI as "umi=1". TreeMap keys keep the
				// subjects sorted.
				bw.write(key+"\t"+outUMIs.get(key).size()+"\t"+outCounts.get(key)+"\t\t");
				boolean first= true;
				for (String umi: outUMIs.get(key)) {
					if (!first) bw.write(",");
					first=false;
					bw.write(umi+"=1");
				}
				bw.write("\n");
			}
			bw.close();
			System.out.println(stats[0]+"\treads aligned");
			System.out.println(stats[1]+"\tno good match");
			System.out.println(stats[2]+"\tmultiple matches");
			System.out.println(stats[3]+"\tsingle match");
		}
		
		public static final void main(String[] args) throws IOException {
			FilterTilingBLASTMapping script= new FilterTilingBLASTMapping();
			script.processFile(args[0], Integer.parseInt(args[1]), args[2], args[3]);
		}
	}
