/*
 * Searches each sequence for a repeated segment. Frequent short cores pick candidate seeds, each
 * seed is aligned at every filtered start of the whole sequence, and a chaining step keeps the
 * best-scoring set of non-overlapping hits. scanWindows keeps the seed whose chain scores highest
 * with enough hits, then scores those hits pairwise with computeSumScores. findNonOverlappingHits
 * can spread alignments over threads, each tied to one reused aligner, and relies on collectBatch
 * to join a batch before its aligners are reused. main either exports masked and unmasked
 * transcript FASTA files with a table from an annotation GTF, or runs the scan on each FASTA
 * record.
 */
package scripts.lincs.global;

import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.sequence.BasicSequence;
import edu.mitetix.compbio.sequence.BasicSequenceContainer;
import edu.mitetix.compbio.sequence.LocalAligner;
import edu.mitetix.compbio.sequence.MultipleAlignment;
import org.biojava.nbio.genome.parsers.twobit.TwoBitParser;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import scripts.lincs.AnalyzeDevelopmentalTFs;
import scripts.lincs.LincUtils;

public class LincRNARepetitiveAnalysis {

	/**
	 * Maps character codes to 2-bit base indices: A 0, T and U 1, G 2, C 3 in either case, and -1
	 * for every other code below 255.
	 */
	public static int[] initC2IND()
	{
		int[] charToIndex = new int[255];
		Arrays.fill(charToIndex, -1);
		charToIndex['A'] = 0;		charToIndex['U'] = 1;			charToIndex['T'] = 1;			charToIndex['G'] = 2;			charToIndex['C'] = 3; 
		charToIndex['a'] = 0;		charToIndex['u'] = 1;			charToIndex['t'] = 1;			charToIndex['g'] = 2;			charToIndex['c'] = 3; 
		
		return charToIndex;

	}
	protected int[] c2ind = initC2IND();
	
	/**
	 * Returns true at the first windowLen-long substring of seq1 whose code is in windows; a seq1
	 * shorter than windowLen yields false.
	 */
	protected boolean filter(String seq1, Set<Integer> windows, int windowLen)
	{
		for (int i = 0; i < seq1.length() - windowLen + 1; i++)
		{
			if (windows.contains(encode(seq1, i, i + windowLen)))
				return true;
		}
		return false;
	}
	
	/**
	 * Waits until no started worker is alive, then reads the results of the tested starts from
	 * to to-1 out of their aligners (start j used aligner j modulo the number of aligners).
	 */
	private static void collectBatch(List<Thread> threads, LocalAligner[] aligners, boolean[] tested, int[] scores, int[] lens, int from, int to)
	{
		// Polls every thread started so far, not just this batch, so it exits only when no aligner
		// is still running.
		while (true)
		{
			int running = 0;
			for (Thread thread : threads)
				if (thread.isAlive()) running++;
			
			if (running <= 0)
				break;
		}
		// Reading aligner j % aligners.length is valid because each aligner serves one start per
		// batch; untested starts, or lengths of -1 or less, keep the -1000 sentinel.
		for (int j = from; j < to; j++)
			if (tested[j] && aligners[j % aligners.length].getLength2() > -1)
			{ scores[j] = aligners[j % aligners.length].getScore(); lens[j] = aligners[j % aligners.length].getLength2();	}
	}
	
	public double findNonOverlappingHits(String largeSeq, String shortSeq, AbstractList<BasicSequence> outHits, int bandWidth, int maxThreads, int[] penalties)
	{
		int windowLen = 5;
		Set<Integer> filters = new HashSet<Integer>();
		// Codes every 5-mer of shortSeq so starts whose window shares none of them are never
		// aligned.
		for (int i = 0; i < shortSeq.length() - windowLen + 1; i++)
		{
			int cur = encode(shortSeq, i, i + windowLen);
			filters.add(cur);
		}
		List<Thread> threads = new ArrayList<Thread>();
		// Start i always uses aligner i % maxThreads; maxThreads must be at least 1, and with 1
		// the single aligner runs on the calling thread.
		LocalAligner[] aligners = new LocalAligner[maxThreads];
		for (int i = 0; i < aligners.length; i++)
			aligners[i] = new LocalAligner(largeSeq.length(), shortSeq.length(), penalties[0], penalties[1], penalties[2], penalties[3], 
					new boolean[][] {{true, false}, {true, true}}, LocalAligner.ComputeType.SCORE_LENGTH_ONLY, bandWidth);
			
		// Candidate starts stop half a shortSeq length before the end of largeSeq; -1000 marks a
		// start with no usable alignment, which the chaining loop skips.
		int[] scores = new int[largeSeq.length() - (shortSeq.length() / 2)];
		int[] lens = new int[largeSeq.length() - (shortSeq.length() / 2)];
		Arrays.fill(scores, -1000);
		int lastIndToTest = largeSeq.length() - (shortSeq.length() / 2);
		boolean[] tested = new boolean[scores.length];
		for (int i = 0; i < lastIndToTest; i++)
		{
			// Before aligners are reused, the previous maxThreads starts are joined and read, e.g.
			// with 8 threads, reaching i=8 collects starts 0 to 7.
			if (maxThreads > 1 && i > 0 && i % maxThreads == 0)
				collectBatch(threads, aligners, tested, scores, lens, i - maxThreads, i);
			// The window is up to twice shortSeq's length, clipped at the end of largeSeq.
			String window = largeSeq.substring(i, Math.min(largeSeq.length(), i + 2*shortSeq.length()));
			if (filter(window, filters, windowLen))
			{
				aligners[i % maxThreads].setSequences(new BasicSequence("A", window), new BasicSequence("B", shortSeq));
				if (maxThreads == 1)
				{
					aligners[i % maxThreads].run();
					if (aligners[i % maxThreads].getLength2() > -1)
					{
						scores[i] = aligners[i % maxThreads].getScore();
						lens[i] = aligners[i % maxThreads].getLength2();
					}
				}
				else
				{
					tested[i] = true;
					Thread worker = new Thread(aligners[i % maxThreads]); worker.setName(String.valueOf(i));
					worker.start();
					threads.add(worker);
				}
			}
		}
		// Collects the last, possibly partial batch, e.g. 20 starts with 8 threads gives
		// ((20-1)/8)*8 = 16, so starts 16 to 19.
		if (maxThreads > 1)
			collectBatch(threads, aligners, tested, scores, lens, ((lastIndToTest - 1) / maxThreads) * maxThreads, lastIndToTest);
		for (int j = 0; j < aligners.length; j++)
		{
		}
		
		// Chaining state: scoreStarts[e] is the best total of a chain whose last hit ends at e,
		// pointers[e] that hit's start, skippers[s] the end of the best chain before a hit
		// starting at s; sizes keep i + lens[i] in range.
		float[] scoreStarts = new float[largeSeq.length() + 2*shortSeq.length()];
		int[] pointers = new int[largeSeq.length() + 2*shortSeq.length()];
		int[] skippers = new int[largeSeq.length() + 2*shortSeq.length()];
		float maxSoFar = 0; int maxInd = -1, curInd, len;
		// maxSoFar is updated before the hit at i is tried, so a hit ending at i may precede one
		// starting at i and hits never overlap. Example: hits (start 0, length 10, score 20) and
		// (10, 8, 15) set scoreStarts[10]=20, then maxSoFar 20 at i=10 and scoreStarts[18]=35,
		// returned as 35.
		for (int i = 0; i < scoreStarts.length; i++)
		{				
			if (scoreStarts[i] > maxSoFar)
			{
				maxSoFar = scoreStarts[i];
				maxInd = i;
			}
			if (i < lastIndToTest && scores[i] != -1000)
			{
				len = lens[i];
				if (maxSoFar + scores[i] > scoreStarts[i + len] )
				{
					scoreStarts[i + len] = maxSoFar + scores[i];
					pointers[i + len] = i;
					skippers[i] = maxInd;
				}
			}
		}
										
		//Decode matches
		curInd = maxInd;
		// Each step emits [pointers[e], e) and jumps to the preceding chain's end via skippers,
		// stopping at -1; prepending keeps ascending order, so the example yields 0-10 then 10-18.
		while (curInd > -1)
		{
			outHits.add(0, new BasicSequence(pointers[curInd] + "-" + curInd, largeSeq.substring(pointers[curInd], curInd)));
			curInd = pointers[curInd]; 
			curInd = skippers[curInd];
		}
		return maxSoFar;
	}
	
	//Return sum score and average identity
	public double[] computeSumScores(AbstractList<BasicSequence> seqs, int[] penalties)
	{
		// Each unordered pair is aligned once with a full, unbanded aligner sized to the longest
		// sequence, and its score is added to the sum.
		double sumScore = 0, identitySum = 0; int maxLen = 0; 
		for (BasicSequence seq : seqs)
			maxLen = Math.max(seq.sizeSeq(), maxLen);
		LocalAligner global = new LocalAligner(maxLen, maxLen, penalties[0], penalties[1], penalties[2], penalties[3], 
	    					   new boolean[][] {{true, true}, {true, true}}, LocalAligner.ComputeType.FULL, Integer.MAX_VALUE);
		for (int i = 0; i < seqs.size(); i++)
			for (int j = i + 1; j < seqs.size(); j++)
			{
				global.setSequences(seqs.get(i), seqs.get(j));
		    	global.run();
		    	MultipleAlignment align = global.getAlignment();
		    	int identities = 0;
		    	if (align != null)
		    	{
			    	// Identity counts columns where the alignment's main row has a base equal to
			    	// sequence j's row, over the main row's ungapped length; a pair without
			    	// alignment still adds its score.
			    	for (int k = 0; k < align.getSeq().length(); k++)
				    	if (align.getSeq().charAt(k) != '-' && 
				    		align.getSeq().charAt(k) == align.getInformant(seqs.get(j).getHeader()).charAt(k))
				    		identities++;
					identitySum += (((double)identities)/align.getSeq().replace("-", "").length());
		    	}
		    	sumScore += global.getScore();
			}
		// The mean is over n(n-1)/2 pairs, e.g. 4 hits give 6; with fewer than two sequences the
		// divisor is 0 and identity is NaN.
		return new double[] {sumScore, identitySum/((seqs.size()*(seqs.size()-1))/2)};
	}
	
	/**
	 * Packs [start, end) into a base-4 integer, first base most significant, e.g. ACG gives
	 * ((0*4+0)*4+3)*4+2 = 14; ranges over 15 bases overflow int.
	 */
	protected int encode(String str, int start, int end)
	{
		int out = 0;
		for (int i = start; i < end; i++)
			out = out*4 + c2ind[str.charAt(i)];
		return out;
	}

	public void scanWindows(BasicSequence seq, int minRepeats, int coreSize, int start, int end, int windowLen, int jumpSize, BufferedWriter bw, BufferedWriter bwLog, int bandWidth, int maxThreads, int[] penalties) throws IOException
	{
		long initTime = Calendar.getInstance().getTimeInMillis();
		// Uppercasing first means lowercase n is dropped too, so hit coordinates and reported
		// lengths refer to the N-free text, not the input record.
		String text = seq.getSeq().toUpperCase().replace("N", "");

		HashMap<Integer, Integer> coreCounts = new HashMap<Integer, Integer>();
		// Only cores seen at least minRepeats times can qualify a seed; with none the method
		// returns before any log or result is written.
		for (int i = 0; i < text.length() - coreSize + 1; i++)
			CollectionUtil.incCountMap(coreCounts, encode(text, i, i + coreSize));
		HashSet<Integer> coreSet = new HashSet<Integer>();
		for (int core : coreCounts.keySet())
			if (coreCounts.get(core) >= minRepeats)
				coreSet.add(core);
		if (coreSet.isEmpty()) return;
		System.out.println(coreSet.size() + " cores / " + coreCounts.size() + " appear >=" + minRepeats + " times");
		
		String seed;
		double score, maxScore = 0, sumScores[];
		int allSeeds = 0, scannedSeeds = 0;
		AbstractList<BasicSequence> maxHits = null, hits = null;
		// Seeds step by jumpSize and stop where windowLen*minRepeats bases remain, e.g. 1000
		// bases, windowLen 50 and minRepeats 3 allow starts below 850.
		for (int i = start; i < Math.min(end, text.length() - windowLen*minRepeats); i += jumpSize)
		{
			seed = text.substring(i, i + windowLen);
			boolean hasCore = false;
			allSeeds++;
			for (int j = 0; j < seed.length() - coreSize + 1; j++)	//Only scan seeds containing a frequent core
				if (coreSet.contains(encode(seed, j, j + coreSize)))
				{ hasCore = true; break; }
			if (hasCore)
			{
				scannedSeeds++;
				hits = new ArrayList<BasicSequence>();
				// A seed wins only with at least minRepeats hits and a strictly higher score, so
				// ties keep the earlier seed.
				score = findNonOverlappingHits(text, seed, hits, bandWidth, maxThreads, penalties);
				if (hits.size() >= minRepeats && score > maxScore)
				{
					maxScore = score;
					maxHits = hits;
				}
			}
		}
		String header = seq.getHeader();
		long runTime = Calendar.getInstance().getTimeInMillis() - initTime;
		// Only the writer branch logs the scanned-seed count.
		if (bwLog != null)
		{
			bwLog.write("#" + header + " " + text.length() + "\n");
			bwLog.write("#" + scannedSeeds + "/" + allSeeds + " seeds were scanned\n");
			bwLog.write("#" + String.format("%,d", runTime) + " millis\n");
		}
		else
		{
			System.out.println("#" + header + " " + text.length() + " ");
			System.out.println("#" + String.format("%,d", runTime) + " millis");
		}
			
		// maxScore starts at 0, so a positive value means maxHits was set.
		if (maxScore > 0)
		{
			sumScores = computeSumScores(maxHits, penalties);
			System.out.println("**********" + " " + maxHits.size() + "\t" + maxScore + "\t" + sumScores[0] + "\t" + sumScores[1]);
			
			if (bw != null)
			{
				bw.write("#" + header + " " + text.length() + "\n");

				bw.write("#" + maxHits.size() + "\t" + maxScore + "\t" + sumScores[0] + "\t" + sumScores[1] + "\n");
				printHits(maxHits, bw);
			}
			else
			{
				System.out.println("#" + header + " " + text.length());
				System.out.println("#" + maxHits.size() + "\t" + maxScore + "\t" + sumScores[0] + "\t" + sumScores[1]);
				printHits(maxHits);				
			}
		}
	}

	protected void printHits(AbstractList<BasicSequence> hits)
	{
		for (BasicSequence seq : hits)
			System.out.println(">" + seq.getHeader() + "\n" + seq.getSeq().toUpperCase());
	}
	
	protected void printHits(AbstractList<BasicSequence> hits, BufferedWriter bw) throws IOException
	{
		for (BasicSequence seq : hits)
			bw.write(">" + seq.getHeader() + "\n" + seq.getSeq().toUpperCase() + "\n");
	}
	
	public void printScanBatch(int split, String outName, int seedSize) throws IOException
	{
		// Writes one batch-queue line per job index 0 to split-1 to a fixed path, each ending with
		// split, the index, outName and seedSize.
		BufferedWriter bw = OutputUtilities.openOutput("Z:\\human\\scan_reps.csh");
		for (int i = 0; i < split; i++)
			bw.write("bsub -o " + i + ".runlog java -cp compbio.jar scripts.lincs.global.LincRNARepetitiveAnalysis ~/labshare/labgroup/sequence/lincComp/hg19.lincs.fa ~/labshare/ucsctracks/hg19/combinedDB3.lincs.f1.pure.bed.gz " + 
					 split + " " + i + " " + outName + " " + seedSize + "\n");
		bw.close();
	}
	
	public void generateGencodeDataset() throws Exception
	{
		TwoBitParser tbpMasked = new TwoBitParser(new File(AnalyzeDevelopmentalTFs.getGenomeSequenceFile("hg19", true)));
		TwoBitParser tbpNonMasked = new TwoBitParser(new File(AnalyzeDevelopmentalTFs.getGenomeSequenceFile("hg19", false)));
		Map<String, Set<LocatedGene>> geneToTrans = new HashMap<String, Set<LocatedGene>>();
		LocatedGeneDb gencode = LincUtils.parseCuffMergeGTF("/home/labs/labgroup/user1/data/human/gencode.v25lift37.annotation.gtf.gz", OutputUtilities.CompressionType.GZIP, geneToTrans);
		BufferedWriter bwMasked = OutputUtilities.openOutput("gencode.v25.masked.fa"), bwUnmasked = OutputUtilities.openOutput("gencode.v25.unmasked.fa"), 
					   bwTable = OutputUtilities.openOutput("gencode.v25.table.txt");
		bwTable.write("ID\tGene\tGeneType\tTranscriptType\tSymbol\n");
		String maskedStr, unmaskedStr;
		for (String chr : gencode.getChrNames())
		{
			// Only chromosome names containing chr are exported.
			if (chr.indexOf("chr") == -1) continue;
			System.out.println(chr);
			for (LocatedGene gene : gencode.getGenesByChr(chr))
				try {
					// Both sequences load before any write, so a transcript whose load throws
					// IllegalStateException is left out of all three outputs together.
					maskedStr = LincUtils.loadSequence(tbpMasked, gene, null, null); unmaskedStr = LincUtils.loadSequence(tbpNonMasked, gene, null, null);
					bwMasked.write(">" + gene.getIdentifier() + "\n" + maskedStr + "\n");
					bwUnmasked.write(">" + gene.getIdentifier() + "\n" + unmaskedStr + "\n");
					bwTable.write(gene.getIdentifier() + "\t" + gene.getProp("gene_id") + "\t" + gene.getProp("gene_type") + "\t" + gene.getProp("transcript_type") + "\t" + gene.getProp("gene_name") + "\n");
				} catch (IllegalStateException e)	{}
		}
		bwMasked.close();  bwUnmasked.close(); bwTable.close();
		tbpMasked.closeParser(); tbpNonMasked.closeParser();
	}
	public static final void main(String[] args) throws Exception
	{
		LincRNARepetitiveAnalysis script = new LincRNARepetitiveAnalysis();
		
		//Generate GENCODE dataset
		if (args[0].equals("generate_gencode"))
			script.generateGencodeDataset();

		else if (args[0].equals("scan_sequences"))
		{
			// Options -bandWidth, -maxThreads and -scores consume the next argument; the rest are
			// positional: FASTA path, minRepeats, coreSize, windowLen, jumpSize.
			AbstractList<String> argList = new ArrayList<String>();
			int argInd; String[] toks;
			int bandWidth = 10, maxThreads = 8;
			// Passed to LocalAligner in this order; -scores replaces all four and needs at least
			// four comma-separated values.
			int[] scores = new int[] {3, -4, -7, -3};
			for (argInd = 1; argInd < args.length; argInd++)
			{
				if (args[argInd].equals("-bandWidth")) { argInd++; bandWidth = Integer.parseInt(args[argInd]); }
				else if (args[argInd].equals("-maxThreads")) { argInd++; maxThreads = Integer.parseInt(args[argInd]); }
				else if (args[argInd].equals("-scores")) { argInd++; toks = args[argInd].split(","); for (int k = 0; k < 4; k++) scores[k] = Integer.parseInt(toks[k]); }
				else argList.add(args[argInd]);
			}
				
			BasicSequenceContainer seqs = BasicSequenceContainer.fromFASTA(argList.get(0), argList.get(0).endsWith(".gz") ? OutputUtilities.CompressionType.GZIP : OutputUtilities.CompressionType.UNCOMPRESSED);

			int minRepeats = Integer.parseInt(argList.get(1));
			int coreSize = Integer.parseInt(argList.get(2));
			int windowLen = Integer.parseInt(argList.get(3));
			int jumpSize = Integer.parseInt(argList.get(4));

			for (BasicSequence seq : seqs.getSequences())
			{
				// Results go to a file named from the input path and the header's first token; the
				// log goes to standard output since bwLog is null.
				BufferedWriter bw = OutputUtilities.openOutput(argList.get(0) + "." + seq.getHeader().split(" ")[0] + ".results.txt");
				script.scanWindows(seq, minRepeats, coreSize, 0, seq.getSeq().length(), windowLen, jumpSize, bw, null, bandWidth, maxThreads, scores);
				bw.close();
			}
		}
		else
			throw new IllegalStateException("Unknown command " + args[0]);
	}
}
