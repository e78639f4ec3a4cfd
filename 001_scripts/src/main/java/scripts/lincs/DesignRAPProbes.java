/*
 * Designs antisense probes by tiling windows across sequences, and scores or filters them. Probe
 * design takes either FASTA sequences or BED genes read from a 2bit genome. It slides a
 * fixed-length window with a fixed step, drops windows that contain N or an excluded motif, and
 * writes each window's reverse complement as a probe to a table and a FASTA file. The filter step
 * reloads such a table, holds the whole genome in memory, and searches every probe k-mer through
 * the two match-reporting methods, flagging probes that hit elsewhere. Two QC methods count
 * sequencing tags per library member by matching read ends against library sequences, and main
 * picks an action from its first argument.
 */
package scripts.lincs;

import edu.mitetix.compbio.geneorder.GenePositionInfo;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.sequence.BasicSequence;
import edu.mitetix.compbio.sequence.BasicSequenceContainer;
import org.biojava.nbio.genome.parsers.twobit.TwoBitParser;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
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
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import scripts.ScriptBase;
import scripts.mirna.cons.AnalyzeTissueConservation;

public class DesignRAPProbes extends ScriptBase {
	
	/**
	 * Adds each tag row's count to every library name whose sequence starts with read 1 and ends
	 * with the reverse complement of read 2, so a tag is credited only when both ends point to the
	 * same name. Tag rows need the count and the two reads in columns 0 to 2. Every tag is
	 * compared with every library sequence, so the work grows with tags times library size.
	 */
	public void analyzeQC(String tagFile, String libFile, int minLen1, int minLen2, String outName) throws IOException {
		String[][] libTable = OutputUtilities.readStringTable(libFile, false);
		Map<String, String> seq2name = new HashMap<String, String>();
		// Library rows with fewer than four columns are skipped, and a sequence listed twice keeps
		// the name from its last row.
		for(String[] libRow : libTable) {
			if(libRow.length >= 4)
				seq2name.put(libRow[3], libRow[1]);
		}
		
		// The TreeMap keeps the output sorted by library name.
		Map<String, Integer> map = new TreeMap<String, Integer>();
		
		String[][] tagTable = OutputUtilities.readStringTable(tagFile, false);
	    for (String[] tagRow : tagTable) {
	    	int count = Integer.parseInt(tagRow[0]);
	    	String r1 = tagRow[1];
	    	// Read 2 comes off the opposite strand, so its reverse complement is what should
	    	// appear at the end of the library sequence.
	    	String r2 = AnalyzeTissueConservation.getDNAReverseComplement(tagRow[2]);
	    	// Tags shorter than either threshold are dropped; with minLen1 of 0, an empty read 1
	    	// would prefix every sequence.
	    	if(r1.length() >= minLen1 && r2.length() >= minLen2) {
	    		Set<String> matchr1 = new TreeSet<String>();
	    		Set<String> matchr2 = new TreeSet<String>();
	    		for(String seq : seq2name.keySet()) {
	    			if(seq.startsWith(r1))
	    				matchr1.add(seq2name.get(seq));
	    			if(seq.endsWith(r2))
	    				matchr2.add(seq2name.get(seq));
	    		}
	    		// A name found by both reads gets the tag's full count once, even when several
	    		// library sequences share that name.
	    		for(String name : CollectionUtil.getOverlap(matchr1, matchr2))
	    			CollectionUtil.incCountMap(map, name, count);
	    	}
	    }
	    
	    BufferedWriter bw = OutputUtilities.openOutput(outName);
		for(String name : map.keySet()) {
			bw.write(name + "\t" + map.get(name) + "\n");
		}
		bw.close();
	}
	
	
	/**
	 * Single-read variant: a tag is credited to every library name whose sequence shares its first
	 * 20 characters. Both the tag and every library sequence need at least 20 characters, or
	 * substring throws.
	 */
	public void analyzeQCLong(String tagFile, String libFile, int minLen1, String outName) throws IOException {
		String[][] libTable = OutputUtilities.readStringTable(libFile, false);
		Map<String, String> seq2name = new HashMap<String, String>();
		for(String[] libRow : libTable) {
			if(libRow.length >= 4)
				seq2name.put(libRow[3], libRow[1]);
		}
		
		Map<String, Integer> map = new TreeMap<String, Integer>();
		
		String[][] tagTable = OutputUtilities.readStringTable(tagFile, false);
	    for (String[] tagRow : tagTable) {
	    	int count = Integer.parseInt(tagRow[0]);
	    	String r1 = tagRow[1];
	    	if(r1.length() >= minLen1) {
	    		Set<String> matchr1 = new TreeSet<String>();
	    		for(String seq : seq2name.keySet()) {
	    			if(r1.substring(0, 20).equals(seq.substring(0, 20)))
	    				matchr1.add(seq2name.get(seq));
	    		}
	    		for(String name : matchr1)
	    			CollectionUtil.incCountMap(map, name, count);
	    	}
	    }
	    
	    BufferedWriter bw = OutputUtilities.openOutput(outName);
		for(String name : map.keySet()) {
			bw.write(name + "\t" + map.get(name) + "\n");
		}
		bw.close();
	}
	
	
	/**
	 * Dispatches on args[0]. The remaining arguments are positional and parsed per command, and an
	 * unknown command throws.
	 */
	public static final void main(final String[] args) throws Exception
	{
		DesignRAPProbes script = new DesignRAPProbes();
		
		if(args[0].equals("test_qc"))
			script.analyzeQC(args[1], args[2], Integer.parseInt(args[3]), Integer.parseInt(args[4]), args[5]);
		else if(args[0].equals("test_qc_long"))
			script.analyzeQCLong(args[1], args[2], Integer.parseInt(args[3]), args[4]);
		else if(args[0].equals("design_probes_seq"))
			script.designProbesForSeqs(args[1], args[2], Integer.parseInt(args[3]), Integer.parseInt(args[4]), args[5].split(","));
		else if(args[0].equals("design_probes")) {
			String bedFile = args[1];
			String specName = args[2];
			String outFile = args[3];
			int length = Integer.parseInt(args[4]);
			int shift = Integer.parseInt(args[5]);
			// Excluded motifs arrive as one comma-separated argument.
			String[] excludedSeqs = args[6].split(",");
			script.designProbes(bedFile, specName, outFile, length, shift, excludedSeqs);
		} else if(args[0].equals("filter_probes")) {
			String candidateFile = args[1];
			String probeName = args[2];
			String twoBitFile = args[3];
			String chrLenFile = args[4];
			boolean usePos = Boolean.valueOf(args[5]);
			String outFile = args[6] + "." + probeName;
			
			// The filter runs with fixed settings: 30-mers must match exactly, and 60-mers must
			// match at 90% identity.
			script.filterPerfectMatches(candidateFile, probeName, twoBitFile, chrLenFile, 30, 60, 0.9f, outFile, usePos);
		} else
			throw new IllegalStateException("Unknown command " + args[0]);
	}
	
	/**
	 * Treats candidate as a regular expression and collects the start offset of each match, keyed
	 * by sequence header. Restarting find one past the previous start lets overlapping matches
	 * count; for example, AA in AAAA is found at 0, 1 and 2. Once the running total across all
	 * sequences passes maxMatches, the map gathered so far is returned, holding exactly maxMatches
	 * hits. With no hits the map is empty, not null.
	 */
	public Map<String, AbstractList<Integer>> reportPerfectMatches(String candidate, BasicSequenceContainer seqs, int maxMatches) {
		Map<String, AbstractList<Integer>> matchMap = new HashMap<String, AbstractList<Integer>>();					
		Pattern pat = Pattern.compile(candidate);
		
		int allMatches = 0;
		
		for(BasicSequence seq : seqs.getSequences()) {
			Matcher match = pat.matcher(seq.getSeq());
			
			int pos = -1;
			while(match.find(pos + 1)) {
				pos = match.start();
				if(++allMatches > maxMatches)
					return matchMap;

				if(!matchMap.containsKey(seq.getHeader()))
					matchMap.put(seq.getHeader(), new ArrayList<Integer>());
				matchMap.get(seq.getHeader()).add(pos);
			}
		}
		
		return matchMap;
	}
	
	/**
	 * Ungapped search that records every offset where candidate and the sequence differ in at most
	 * allowedMMs characters, keyed by header, with the same maxMatches cap as the exact search.
	 * Characters are compared as they are, so case matters.
	 */
	public Map<String, AbstractList<Integer>> reportFractionMatches(String candidate, BasicSequenceContainer seqs, int maxMatches, float frac) {
		Map<String, AbstractList<Integer>> matchMap = new HashMap<String, AbstractList<Integer>>();					

		int allMatches = 0;
		
		// The allowance is truncated: for a 60-character candidate and frac 0.9f, (1 - 0.9f) * 60
		// is just above 6, which gives 6 allowed mismatches.
		int allowedMMs = (int)((1.0f - frac) * candidate.length());
		
		for(BasicSequence seq : seqs.getSequences()) {
			// Offsets stop where the candidate would run past the end, so a sequence shorter than
			// the candidate gives no offsets.
			for(int i=0; i<seq.getSeq().length() - candidate.length() + 1; i++) {
				// count mismatches at this offset, stopping once the allowance is exceeded
				int mms = 0;
				int j=0;
				while(j<candidate.length()) {
					if(candidate.charAt(j) != seq.getSeq().charAt(i+j))
						if(++mms > allowedMMs)
							break;
					j++;
				}
				// mms goes past the allowance only at the break, so this test tells a full match
				// from an abandoned one.
				if(mms <= allowedMMs) {
					if(++allMatches > maxMatches)
						return matchMap;

					if(!matchMap.containsKey(seq.getHeader()))
						matchMap.put(seq.getHeader(), new ArrayList<Integer>());
					matchMap.get(seq.getHeader()).add(i);
				}
			}
		}
		
		return matchMap;
	}
	
	/**
	 * Tiles each FASTA sequence with windows of the given length every shift bases. It writes the
	 * reverse complement of each usable window as a probe to a table and a matching FASTA file.
	 * Only the first sequence under each header is used.
	 */
	public void designProbesForSeqs(String faFile, String outFile, int length, int shift, String[] excludedSeqs) throws IOException {
		BasicSequenceContainer seqs = BasicSequenceContainer.fromFASTA(faFile, OutputUtilities.CompressionType.UNCOMPRESSED);
		
		System.out.println("Loaded " + seqs.size() + " sequences");
		
		BufferedWriter bw = OutputUtilities.openOutput(outFile);
		bw.write("Gene\tProbeName\tTargetRegion\tSequence\n");
		
		BufferedWriter bwFA = OutputUtilities.openOutput(outFile + ".fa");
		
		for(String header : seqs.getAllHeaders()) {
			String seq = seqs.getSequence(header).iterator().next().getSeq().toUpperCase();
			
			int foundPatches = 0;
			int excludedPatches = 0;

			// Example: a 100-base sequence with length 20 and shift 10 gives windows at 0, 10,
			// ..., 80, nine in all. Bases after the last full window are not covered unless the
			// step lands exactly on the end.
			for(int i=0; i<seq.length() - length + 1; i+=shift) {
				String window = seq.substring(i, i+length);
				// Windows with N are skipped before counting, so they take no probe number.
				int nPos = window.indexOf('N');
				if(nPos > -1)
					continue;

				String probeSeq = AnalyzeTissueConservation.getDNAReverseComplement(window);
				
				// The number is taken before the exclusion test, so excluded windows still use up
				// a number and probe names may skip values.
				foundPatches++;
				
				boolean containsExcluded = false;
				// Motifs are matched against the sense window, not against the probe sequence.
				for(String exclude : excludedSeqs)
					if(window.indexOf(exclude) > -1)
						containsExcluded = true;

				if(containsExcluded) {
					excludedPatches++;
					continue;
				}
				
				String probeName = header + "_RAP_" + foundPatches;
				
				bw.write(header + "\t" + probeName + "\t" + window + "\t" + probeSeq + "\n");
				
				bwFA.write(">" + probeName + "\n" + probeSeq + "\n");
			}
		}
		
		bwFA.close();
		
		bw.close();
	}
	
	
	/**
	 * Uses the same tiling as designProbesForSeqs, but over each BED gene's exonic sequence loaded
	 * from the species' 2bit genome, and gives each probe genomic coordinates. Each probe span is
	 * cut along the gene's exons and stored as an opposite-strand record in patchDB. After all
	 * genes, patchDB is written to a BED file. For each gene, the found and excluded window counts
	 * are printed.
	 */
	public void designProbes(String bedFile, String specName, String outFile, int length, int shift, String[] excludedSeqs) throws Exception {
		TwoBitParser tbp = new TwoBitParser(new File(AnalyzeDevelopmentalTFs.getGenomeSequenceFile(specName, true)));

		BufferedWriter bw = OutputUtilities.openOutput(outFile);
		bw.write("Gene\tProbeName\tPosition\tStrand\tTargetRegion\tSequence\n");

		BufferedWriter bwFA = OutputUtilities.openOutput(outFile + ".fa");
		
		LocatedGeneDb db = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), bedFile);
		
		LocatedGeneDb patchDB = new LocatedGeneDb(TaxonomyUniverse.getHuman());
		
		for(String chr : db.getChrNames()) {
			for(LocatedGene gene : db.getGenesByChr(chr)) {
				// pos2pos gets one slot per exonic base; loadSequence fills it together with the
				// sequence used below.
				long[] pos2pos = new long[(int)gene.getExonicLength()];
				Map<Long, Integer> revPos2pos = new HashMap<Long, Integer>();

				String seq = LincUtils.loadSequence(tbp, gene, pos2pos, revPos2pos);
				
				int foundPatches = 0;
				int excludedPatches = 0;

				for(int i=0; i<seq.length() - length + 1; i+=shift) {
					String window = seq.substring(i, i+length);
					int nPos = window.indexOf('N');
					if(nPos > -1)
						continue;

					String probeSeq = AnalyzeTissueConservation.getDNAReverseComplement(window);
					
					// map transcript offsets back to genomic coordinates
					long posStart = gene.getOrientation() == '+' ? pos2pos[i] : pos2pos[i+length-1];
					// For a minus-strand gene the start comes from the window's last offset, which
					// relies on pos2pos running downward along the transcript. The end is one past
					// the last covered base.
					long posEnd = gene.getOrientation() == '+' ? pos2pos[i+length-1] + 1 : pos2pos[i] + 1;
					
					foundPatches++;
					
					boolean containsExcluded = false;
					for(String exclude : excludedSeqs)
						if(window.indexOf(exclude) > -1)
							containsExcluded = true;

					if(containsExcluded) {
						excludedPatches++;
						continue;
					}
					
					// A window can straddle a splice junction, so its span is cut into the gene's
					// exon pieces. Its bounds are then reset to the first piece's start and the
					// last piece's end.
					AbstractList<long[]> patchExons = gene.getExons(posStart, posEnd);
					posStart = patchExons.get(0)[0];
					posEnd = patchExons.get(patchExons.size()-1)[1];
					
					String probeName = gene.getIdentifier() + "_RAP_" + foundPatches;
					
					// The probe is the reverse complement of the window, so its record takes the
					// gene's opposite strand.
					LocatedGene probeGene = patchDB.addGene(gene.getChrName(), probeName, posStart, posEnd, gene.getOrientation() == '+' ? '-' : '+', "", "", 0, 0, patchExons, null);
					
					bw.write(gene.getIdentifier() + "\t" + probeName + "\t" + probeGene.getPositionString() + "\t" + probeGene.getOrientation() + "\t" + window + "\t" + probeSeq + "\n");
					
					bwFA.write(">" + probeName + "\n" + probeSeq + "\n");
				}
				
				System.out.println(gene.getIdentifier() + "\t" + foundPatches + "\t" + excludedPatches);
			}
		}
		bwFA.close();
		
		bw.close();
		
		// Written only after both text outputs are closed, once patchDB holds every probe.
		LincUtils.writeBEDFile(patchDB, outFile + ".patched.bed", "");
	}

	
	
	/**
	 * Keeps only table rows whose second column equals probeName and tests each probe sequence
	 * against the whole genome. The genome is loaded once into memory from the 2bit file, with
	 * chromosome lengths from chrLenFile. Every kmerPerfect-mer and its reverse complement is
	 * searched exactly. Then every kmerFraction-mer is searched forward only, at fracSim identity.
	 * Each search is capped at 10 hits. Each kept row is written back with a flag, followed by
	 * either the last offending k-mer with all offending hit maps, or the set of accepted
	 * positions.
	 */
	public void filterPerfectMatches(String candidateFile, String probeName, String twoBitFile, String chrLenFile,
			int kmerPerfect, int kmerFraction, float fracSim, String outFile, boolean usePos) throws Exception {
		BufferedWriter bw = OutputUtilities.openOutput(outFile + ".filtered.txt");
		
		String[][] candidateTable = OutputUtilities.readStringTable(candidateFile, true);
		List<String> headers = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		
		Map<String, String> chrLens = TranslationUtilities.loadMapping(chrLenFile);
		
		TwoBitParser tbp = new TwoBitParser(new File(twoBitFile));

		BasicSequenceContainer chrSeqs = new BasicSequenceContainer();
		for(String chr : tbp.getSequenceNames()) {
			System.out.println("Loading " + chr + "...");
			tbp.setCurrentSequence(chr);

			// Every chromosome named in the 2bit file needs an entry in the length file; otherwise
			// parseLong receives null and throws.
			long len = Long.parseLong(chrLens.get(chr));
			
			String chrSeq = tbp.loadFragment(0, (int)len).toUpperCase();
			chrSeqs.addSequence(new BasicSequence(chr, chrSeq));
			tbp.close();
		}
		
		
		for (String[] row : candidateTable) {
			
			if(!row[1].equals(probeName))
					continue;
			
			GenePositionInfo pos = null;
			// With usePos, the Position and Strand columns give the probe's own locus, so hits
			// there can be allowed.
			if(usePos)
				pos = new GenePositionInfo(row[headers.indexOf("Position")], row[headers.indexOf("Strand")].charAt(0));;
			
			System.out.println("Filtering " + row[headers.indexOf("ProbeName")] + "...");
			String candSeq = row[headers.indexOf("Sequence")];
			boolean badSubSeq = false;
			String poisonWindow = null;
			String poisonPoses = "";
			Set<String> nonPoison = new HashSet<String>();
			
			System.out.println("Filtering perfect matches");
			long startTime = Calendar.getInstance().getTimeInMillis();
			
			for(int k=0; k<candSeq.length() - kmerPerfect + 1; k++) {
				String window = candSeq.substring(k, k + kmerPerfect);
				String rcWindow = AnalyzeTissueConservation.getDNAReverseComplement(window);
				System.out.println(k + " " + window + " " + rcWindow);
				Map<String, AbstractList<Integer>> chrMatchMap = reportPerfectMatches(window, chrSeqs, 10);
				Map<String, AbstractList<Integer>> rcMatchMap = reportPerfectMatches(rcWindow, chrSeqs, 10);
				
				// Forward and reverse-complement hits are merged per chromosome so that both
				// strands are judged together.
				for(String chr : rcMatchMap.keySet()) {
					if(!chrMatchMap.containsKey(chr))
						chrMatchMap.put(chr, rcMatchMap.get(chr));
					else
						chrMatchMap.get(chr).addAll(rcMatchMap.get(chr));
				}

				
				// Hits on more than one chromosome always mark the probe bad. Without usePos, any
				// hit at all does. A single chromosome with usePos is judged only by the position
				// test below.
				if(chrMatchMap == null || chrMatchMap.size() > 1 || (chrMatchMap.size() == 1 && !usePos)) {
					poisonWindow = window;
					badSubSeq = true;
					poisonPoses += chrMatchMap.toString() + ";";
				}
				
				// matches on the probe's own chromosome are only allowed near its own position
				if(pos != null && chrMatchMap.containsKey(pos.getChromosome())) {
					for(int start : chrMatchMap.get(pos.getChromosome())) {
						// Hits from 100 bases before the probe start up to its end are accepted.
						// For example, for a probe at 1000-1120, hits at 900 or 1120 are kept,
						// while hits at 899 or 1121 mark it bad.
						if(start < pos.getStart() - 100 || start > pos.getEnd()) {
							badSubSeq = true;
							poisonWindow = window;
							poisonPoses += chrMatchMap.toString() + ";";
						} else 
							nonPoison.add(pos.getChromosome() + ":" + start);
					}
				}
			}
			
			System.out.println((Calendar.getInstance().getTimeInMillis() - startTime)/1000 + " seconds");
			
			System.out.println("Filtering imperfect matches");
			startTime = Calendar.getInstance().getTimeInMillis();
			
			// The near-match pass applies the same rules, but only the forward window is searched.
			for(int k=0; k<candSeq.length() - kmerFraction + 1; k++) {
				String window = candSeq.substring(k, k + kmerFraction);
				System.out.println(k + " " + window);
				Map<String, AbstractList<Integer>> chrMatchMap = reportFractionMatches(window, chrSeqs, 10, fracSim);
				
				if(chrMatchMap == null || chrMatchMap.size() > 1 || (chrMatchMap.size() == 1 & !usePos)) {
					poisonWindow = window;
					badSubSeq = true;
					poisonPoses += chrMatchMap.toString() + ";";
				}
				
				if(pos != null && chrMatchMap.containsKey(pos.getChromosome())) {
					for(int start : chrMatchMap.get(pos.getChromosome())) {
						if(start < pos.getStart() - 100 || start > pos.getEnd()) {
							badSubSeq = true;
							poisonWindow = window;
							poisonPoses += chrMatchMap.toString() + ";";
						} else 
							nonPoison.add(pos.getChromosome() + ":" + start);
					}
				}
			}
			
			System.out.println((Calendar.getInstance().getTimeInMillis() - startTime)/1000 + " seconds");
			
			// The row is echoed unchanged, then the flag. poisonWindow holds only the last
			// offending k-mer, while poisonPoses has collected every offending hit map.
			bw.write(row[0]);
			for(int k=1; k<row.length; k++)
				bw.write("\t" + row[k]);
			bw.write("\t" + badSubSeq);
			if(badSubSeq) 
				bw.write("\t" + poisonWindow + "\t" + poisonPoses);
			else
				bw.write("\t" + nonPoison);
			bw.write("\n");
				// Flushing after each row keeps the results of finished probes on disk during a
				// long run.
				bw.flush();
		}
	
		bw.close();
	}

	
	
	
}
