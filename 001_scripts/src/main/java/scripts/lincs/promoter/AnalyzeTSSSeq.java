/*
 * Relates transcription start site positions to genome sequence and protein-coding gene models,
 * and main runs one step per call. assignPromotersToModels places each promoter relative to nearby
 * transcripts and records implied 5'UTR lengths, start sequences and motif labels.
 * combineGenePromoters reads that table together with promoter counts and writes scaled counts,
 * log2 ratios, per-gene summaries and promoter-pair summaries; extractRespondingPromoters reads
 * the ".norm.txt" file it writes and turns it into FASTA files. The UTR-length tallies take
 * per-base signal from bigWig pairs or a table, map each position to the 5'UTR lengths it implies
 * through assignPositionToUTRLengths, and sum the signal per length. Within each method one
 * TwoBitParser is moved between chromosomes with setCurrentSequence and close, so every fragment
 * load must follow a setCurrentSequence for the right chromosome.
 */
package scripts.lincs.promoter;

import edu.mitetix.compbio.geneorder.GenePositionInfo;
import edu.mitetix.compbio.math.ListCalc;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import org.biojava.nbio.genome.parsers.twobit.TwoBitParser;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.OutputUtilities.CompressionType;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.broad.igv.bbfile.BBFileReader;
import org.broad.igv.bbfile.BigWigIterator;
import org.broad.igv.bbfile.WigItem;

import scripts.ScriptBase;
import scripts.lincs.AnalyzeDevelopmentalTFs;
import scripts.lincs.AnalyzeLincRNATranslation;
import scripts.lincs.LincUtils;
import scripts.mirna.cons.AnalyzeTissueConservation;

public class AnalyzeTSSSeq extends ScriptBase
{
	/**
	 * Writes a promoter window for each row of countFile + ".norm.txt" to one of three FASTA
	 * files, chosen by the two "_GS_response" columns. Rows with both values at or above thres go
	 * to ".induced.fa", and rows with both at or below -thres go to ".repressed.fa". Rows with
	 * both values present that meet neither test go to ".all.fa". With thres 1, responses 1.5 and
	 * 1.2 are induced, while 1.5 and 0.3 go to ".all.fa".
	 */
	protected void extractRespondingPromoters(String countFile, String outFile, float thres) throws Exception
	{
		
		BufferedWriter bwInd = OutputUtilities.openOutput(outFile + ".induced.fa");
		BufferedWriter bwControl = OutputUtilities.openOutput(outFile + ".all.fa");
		BufferedWriter bwRep = OutputUtilities.openOutput(outFile + ".repressed.fa");
		
		// Get the mouse genome sequence
		String genomeFile = AnalyzeDevelopmentalTFs.getGenomeSequenceFile("mm9", true);
		TwoBitParser tbp = new TwoBitParser(new File(genomeFile));
		
		// The repression threshold mirrors the induction one; with thres 0, a row whose two
		// responses are both 0 passes both tests and is written to both the induced and the
		// repressed file.
		float minInd = thres;
		float minRep = -thres;
		int nInd = 0;
		int nRep = 0;
		
		// The "Start" and response columns are found by header name. row[0] is the promoter id:
		// the text before its first ":" is taken as the chromosome and its last character as the
		// strand.
		String[][] table = OutputUtilities.readStringTable(countFile + ".norm.txt", true);
		List<String> headers = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		// Holds the chromosome currently loaded in the parser; each change of chromosome closes
		// and reopens the parser, so rows grouped by chromosome keep this to one reload per
		// chromosome.
		String prevChr = "";
		
		for(String[] row : table)
		{
			long start = Long.parseLong(row[headers.indexOf("Start")]);
			char strand = row[0].charAt(row[0].length() - 1);
			String chr = row[0].split(":")[0];
			
			if(!chr.equals(prevChr))
			{
				// Before the first row nothing is open, so close is skipped while prevChr is still
				// empty.
				if(!prevChr.equals("")) tbp.close();
				tbp.setCurrentSequence(chr);
				System.out.println(chr);
			}
			
			// An empty response cell is read as 0, so such a row can still count as induced or
			// repressed but is kept out of the control file below.
			float resp1 = (row[headers.indexOf("1_GS_response")].isEmpty() ? 0.0f : Float.parseFloat(row[headers.indexOf("1_GS_response")]));
			float resp2 = (row[headers.indexOf("2_GS_response")].isEmpty() ? 0.0f : Float.parseFloat(row[headers.indexOf("2_GS_response")]));
			
			String prom = "";
			// Plus strand: 350 bases starting 300 upstream, so the TSS base sits at offset 300 and
			// 49 downstream bases follow; Start 10000 loads 9700 to 10049.
			if(strand == '+')
			{
				// A failed read is retried once after reopening the current chromosome; a second
				// failure propagates out of the method.
				try {
					prom = tbp.loadFragment(start - 300, 350);
				} catch (IOException exp) {
					if(!prevChr.equals("")) tbp.close();
					tbp.setCurrentSequence(chr);
					prom = tbp.loadFragment(start - 300, 350);
				}
			}
			else
			{
				try {
					// Minus strand: loads start-50 to start+299 and reverse-complements it, so the
					// record reads 5' to 3' on the minus strand, with the TSS base at offset 299
					// followed by 50 downstream bases.
					prom = tbp.loadFragment(start - 50, 350);
				} catch (IOException exp) {
					if(!prevChr.equals("")) tbp.close();
					tbp.setCurrentSequence(chr);
					prom = tbp.loadFragment(start - 50, 350);
				}
				prom = AnalyzeTissueConservation.getDNAReverseComplement(prom);
			}
			
			// The outer test keeps responding rows out of the control branch. The inner tests are
			// separate ifs rather than else, so a row that meets both is written to both files.
			if((resp1 >= minInd && resp2 >= minInd) || (resp1 <= minRep && resp2 <= minRep)) 
			{
				if(resp1 >= minInd && resp2 >= minInd)
				{
					bwInd.write(">" + row[0] + "\n" + prom + "\n");
					nInd++;
				}
				if(resp1 <= minRep && resp2 <= minRep)
				{
					bwRep.write(">" + row[0] + "\n" + prom + "\n");
					nRep++;
				}
			}
			else if(!row[headers.indexOf("1_GS_response")].isEmpty() && !row[headers.indexOf("2_GS_response")].isEmpty())
			{
				// Control rows need both response cells filled, so rows with missing data are not
				// counted as non-responders.
				bwControl.write(">" + row[0] + "\n" + prom + "\n");
			}
			
			prevChr = chr;
		}
		
		System.out.println(nInd + " induced and " + nRep + " repressed");
		
		bwInd.close();
		bwRep.close();
		bwControl.close();
	}
		
	/**
	 * Adds every base covered by the bigWig to maps, keyed by chromosome and then base. The file's
	 * value goes into slot ind of a float[size] array shared by all files. An item spanning
	 * several bases is expanded so each base gets its own entry, and a base absent from one file
	 * keeps 0 in that file's slot.
	 */
	protected void readBigWig(BBFileReader reader, Map<String, SortedMap<Long, float[]>> maps, int ind, int size) throws IOException
	{
		// Requests the range from base 0 of the first chromosome id up to Integer.MAX_VALUE on the
		// last chromosome, so the walk spans every chromosome of the file.
		BigWigIterator iterator = reader.getBigWigIterator(reader.getChromsomeFromId(0), 0, reader.getChromsomeFromId(reader.getChromosomeNames().size()-1), Integer.MAX_VALUE, false);
		while(iterator.hasNext())
		{
			WigItem item = iterator.next();
			String chr = item.getChromosome();
			
			// The first file to touch a chromosome creates its sorted map and later files reuse
			// it, which is how values from different files end up in the same per-base array.
			if(!maps.containsKey(chr)) maps.put(chr, new TreeMap<Long, float[]>());
			
			for(long base = item.getStartBase(); base < item.getEndBase(); base++)
			{
				if(!maps.get(chr).containsKey(base)) maps.get(chr).put(base, new float[size]);
				maps.get(chr).get(base)[ind] = item.getWigValue();
			}
		}
	}
	
	/**
	 * Writes one row per base that has signal in any listed sample: chromosome, position, strand,
	 * the nBase genome bases read in that strand's direction from that base, then one value per
	 * sample in list order. Each entry of bigWigFileList is a prefix that must have ".plus.bw" and
	 * ".minus.bw" files. All signal is loaded into memory before the genome is read.
	 */
	protected void analyzeSingleBaseBias(String bigWigFileList, String outFile, int nBase) throws Exception
	{
		AbstractList<String> list = OutputUtilities.readIds(bigWigFileList);
		
		// TreeMaps keep chromosomes and positions sorted, so the output comes out ordered by
		// chromosome and then position, with the whole plus-strand block before the minus-strand
		// block.
		Map<String, SortedMap<Long, float[]>> plusMaps = new TreeMap<String, SortedMap<Long,float[]>>();
		Map<String, SortedMap<Long, float[]>> minusMaps = new TreeMap<String, SortedMap<Long,float[]>>();
		
		for(int ind = 0; ind < list.size(); ind++)
		{
			System.out.println("%%%% " + list.get(ind));
			
			// The loop index is the file's slot in the shared arrays; plus and minus signals go
			// into separate maps.
			BBFileReader plusReader = new BBFileReader(list.get(ind) + ".plus.bw");
			readBigWig(plusReader, plusMaps, ind, list.size());
			
			BBFileReader minusReader = new BBFileReader(list.get(ind) + ".minus.bw");
			readBigWig(minusReader, minusMaps, ind, list.size());
		}
		
		String genomeFile = AnalyzeDevelopmentalTFs.getGenomeSequenceFile("mm9", true);
		TwoBitParser tbp = new TwoBitParser(new File(genomeFile));
		
		BufferedWriter bw = OutputUtilities.openOutput(outFile);
		bw.write("chr\tpos\tstrand\tbase");
		
		for(String s : list) bw.write("\t" + s);
		bw.write("\n");
		
		for(String chr : plusMaps.keySet())
		{
			System.out.println("$$$$ " + chr);
			// If setCurrentSequence throws IllegalStateException, the whole chromosome is skipped
			// with no rows written.
			try {
				tbp.setCurrentSequence(chr);
			} catch (IllegalStateException exp) {
				continue;
			}
			
			for(long pos : plusMaps.get(chr).keySet())
			{
				String ch = "";
				try {
					ch = tbp.loadFragment(pos, nBase);
				} catch (IOException exp) {
					tbp.close();
					tbp.setCurrentSequence(chr);
					ch = tbp.loadFragment(pos, nBase);
				}

				// A window containing the letter N is dropped, and its position gets no output
				// row.
				if(ch.indexOf("N") > -1) continue;
				
				bw.write(chr + "\t" + pos + "\t+\t" + ch);
				
				float[] arr = plusMaps.get(chr).get(pos);
				for(int i = 0; i < list.size(); i++) bw.write("\t" + arr[i]);
				bw.write("\n");
			}
			
			// Each chromosome pass is closed here, matching the setCurrentSequence at its start.
			tbp.close();
		}
			
		for(String chr : minusMaps.keySet())
		{
			System.out.println("$$$$ " + chr);
			try {
				tbp.setCurrentSequence(chr);
			} catch (IllegalStateException exp) {
				continue;
			}
			
			for(long pos : minusMaps.get(chr).keySet())
			{
				String ch = "";
				try {
					// The minus window ends at pos and starts nBase-1 bases lower; after reverse
					// complement, the first character is the complement of the base at pos. With
					// nBase 3 and pos 100, bases 98 to 100 are loaded and read as 100, 99, 98.
					ch = tbp.loadFragment(pos + (1 - nBase), nBase);
				} catch (IOException exp) {
					tbp.close();
					tbp.setCurrentSequence(chr);
					ch = tbp.loadFragment(pos + (1 - nBase), nBase);
				}

				ch = AnalyzeTissueConservation.getDNAReverseComplement(ch);
				if(ch.indexOf("N") > -1) continue;

				bw.write(chr + "\t" + pos + "\t-\t" + ch);
				
				float[] arr = minusMaps.get(chr).get(pos);
				for(int i = 0; i < list.size(); i++) bw.write("\t" + arr[i]);
				bw.write("\n");
			}
			
			tbp.close();
		}
		
		bw.close();
	}
		
	/**
	 * Log2 fold change of count2 over count1, with 0.5 added to each so zero counts stay finite.
	 * Counts 0 and 1.5 give log2(2/0.5) = 2, and equal counts give 0.
	 */
	protected double computeRatio(double count1, double count2)
	{
		return Math.log((0.5 + count2) / (0.5 + count1)) / Math.log(2.0);
	}
	
	/**
	 * Joins gene identifiers with "|" and returns "-" for an empty list so the table cell is never
	 * blank.
	 */
	protected String getCombinedString(AbstractList<LocatedGene> list)
	{
		StringBuffer outStr = new StringBuffer();
		for(LocatedGene gene : list)
		{
			if(outStr.length() > 0) outStr.append("|");
			outStr.append(gene.getIdentifier());
		}
		// "-" is also returned when every identifier is empty, because a separator is added only
		// after some text exists.
		if(outStr.length() == 0) return "-";
		return outStr.toString();
	}
	
	/**
	 * The same pipe joining for integers: [90, -5] becomes "90|-5", and an empty list gives "-".
	 */
	protected String getCombinedDists(AbstractList<Integer> list)
	{
		StringBuffer outStr = new StringBuffer();
		for(int dist : list)
		{
			if(outStr.length() > 0) outStr.append("|");
			outStr.append(String.valueOf(dist));
		}
		if(outStr.length() == 0) return "-";
		return outStr.toString();
	}
	
	/**
	 * Averages the values after raising negatives to 0, returning null for an empty list so the
	 * caller writes a blank cell; [-5, 10] gives (0 + 10) / 2 = 5.0.
	 */
	protected Float getAverageDist(AbstractList<Integer> list)
	{
		int sum = 0;
		int count = 0;
		for(int dist : list)
		{
			sum += Math.max(0, dist);
			count++;
		}
		if(count == 0) return null;
		return (float) sum / count;
	}
	
	/**
	 * Pipe-joins strings. Because the separator depends on text already written, leading empty
	 * strings vanish: ["", "TOP"] gives "TOP", and ["", ""] gives "-".
	 */
	protected String combineStrings(AbstractList<String> list)
	{
		StringBuffer outStr = new StringBuffer();
		for(String type : list)
		{
			if(outStr.length() > 0) outStr.append("|");
			outStr.append(String.valueOf(type));
		}
		if(outStr.length() == 0) return "-";
		return outStr.toString();
	}

	/**
	 * Writes each sequence as ">n|seq|", numbered from 1, with no separator between entries;
	 * ["AC", "GT"] gives ">1|AC|>2|GT|". Any non-empty list produces text even if its sequences
	 * are empty.
	 */
	protected String getCombinedSeqs(AbstractList<String> list)
	{
		StringBuffer outStr = new StringBuffer();
		int count = 0;
		for(String seq : list)
		{
			outStr.append(">" + (count + 1) + "|" + seq + "|");
			count++;
		}
		if(outStr.length() == 0) return "-";
		return outStr.toString();
	}
	
	/**
	 * Maps each gene identifier through enst2ensg and leaves an empty slot for unmapped genes. The
	 * first flag places separators by position, not by existing text, so slots stay aligned with
	 * the identifier column: an unmapped gene followed by one mapped to X gives "|X". Only an
	 * empty list or a single unmapped gene returns "-".
	 */
	protected String getCombinedENGs(AbstractList<LocatedGene> list, Map<String, String> enst2ensg)
	{
		StringBuffer outStr = new StringBuffer();
		boolean first = true;
		for(LocatedGene gene : list)
		{
			if(!first) outStr.append("|");
			first = false;
			String ensg = "";
			if(enst2ensg.containsKey(gene.getIdentifier()))
				ensg = enst2ensg.get(gene.getIdentifier());
			outStr.append(ensg);
		}
		if(outStr.length() == 0) return "-";
		return outStr.toString();
	}
	
	/**
	 * Pipe-joins each gene's getCds5 value with position-based separators; updateMapping later
	 * pairs these values by index with a UTR-length column.
	 */
	protected String getCombinedCDSStart(AbstractList<LocatedGene> list)
	{
		StringBuffer outStr = new StringBuffer();
		boolean first = true;
		for(LocatedGene gene : list)
		{
			if(!first) outStr.append("|");
			first = false;
			outStr.append(gene.getCds5());
		}
		if(outStr.length() == 0) return "-";
		return outStr.toString();
	}
	
	/**
	 * Loads one bigWig into a map from chromosome to base to a one-element array, expanding each
	 * item into single bases. The one-slot array lets the result feed the per-position summing
	 * code, which handles value vectors of any length.
	 */
	public SortedMap<String, SortedMap<Long, double[]>> loadSingleWig(BBFileReader reader)
	{
		SortedMap<String, SortedMap<Long, double[]>> pos2value = new TreeMap<String, SortedMap<Long,double[]>>();
		
		BigWigIterator iterator = reader.getBigWigIterator(reader.getChromsomeFromId(0), 0, reader.getChromsomeFromId(reader.getChromosomeNames().size()-1), Integer.MAX_VALUE, false);
		while(iterator.hasNext())
		{
			WigItem item = iterator.next();
			
			String chr = item.getChromosome();
			
			// Items with no chromosome name are skipped, since a TreeMap with natural ordering
			// rejects a null key.
			if(chr == null) continue;
			
			if(!pos2value.containsKey(chr)) pos2value.put(chr, new TreeMap<Long, double[]>());
			
			for(long base = item.getStartBase(); base < item.getEndBase(); base++)
				pos2value.get(chr).put(base, new double[] {item.getWigValue()});
		}
		
		return pos2value;
	}
	
	/**
	 * Runs the same UTR-length tally as the bigWig path, but signal comes from wangTable rows
	 * holding chromosome, start, end and strand in the first four columns, plus one value per
	 * sample column named in factorTable, each divided by its factor. outFile gets one row per
	 * average UTR length with the summed value of each sample, followed by the same sums limited
	 * to TISU-matching positions. Each position is also listed in outFile + ".all.txt".
	 */
	public void assignWangToUTRLength(String wangTable, String factorTable, String geneBED, String geneEnsData1, String outFile) throws Exception
	{
		int minDist = 100;
		
		String genomeFile = AnalyzeDevelopmentalTFs.getGenomeSequenceFile("mm10", true);
		TwoBitParser tbp = new TwoBitParser(new File(genomeFile));

		Map<String, String> enst2type = TranslationUtilities.loadMapping(geneEnsData1, "\t", 2, 3);
		LocatedGeneDb geneModels = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), geneBED, true, (geneBED.endsWith(".gz") ? CompressionType.GZIP : CompressionType.UNCOMPRESSED), "\t");
		
		String[][] table = OutputUtilities.readStringTable(wangTable, true);
		String[] header = OutputUtilities.getLatestTableHeader().split("\t");

		String[][] normTable = OutputUtilities.readStringTable(factorTable, false);
		Map<String, Double> normFactors = new HashMap<String, Double>();
		// factorTable has no header: column 0 names a sample column of wangTable and column 1 is
		// the divisor applied to it.
		for(String[] normRow : normTable) normFactors.put(normRow[0], Double.parseDouble(normRow[1]));
		
		Map<Integer, double[]> sumMap = new TreeMap<Integer, double[]>();
		Map<Integer, double[]> tisuMap = new TreeMap<Integer, double[]>();
	
		SortedMap<String, SortedMap<Long, double[]>> plusMap = new TreeMap<String, SortedMap<Long,double[]>>();
		SortedMap<String, SortedMap<Long, double[]>> minusMap = new TreeMap<String, SortedMap<Long,double[]>>();
		
		for(String[] row : table)
		{
			String chr = row[0];
			long start = Long.parseLong(row[1]);
			long end = Long.parseLong(row[2]);
			
			char strand = row[3].charAt(0);
			int strandind = (strand == '+' ? 0 : 1);
			int count = 0;
			
			// Vector slots follow wangTable's header order, filtered to names in normFactors,
			// which is the same order the output header uses below. A factor name missing from the
			// header leaves the last slot at 0.
			double[] vec = new double[normFactors.size()];
			for(int k = 0; k < row.length; k++)
				if(normFactors.containsKey(header[k]))
					vec[count++] = Double.parseDouble(row[k]) / normFactors.get(header[k]);
			
			SortedMap<String, SortedMap<Long, double[]>> myMap = (strandind == 0 ? plusMap : minusMap);
			if(!myMap.containsKey(chr)) myMap.put(chr, new TreeMap<Long, double[]>());
			// Each feature is keyed by its integer midpoint, so start 100 and end 103 give 101.
			// Two features on the same strand with the same midpoint keep only the later row.
			myMap.get(chr).put((start + end) / 2, vec);
		}
		
		BufferedWriter bwAll = OutputUtilities.openOutput(outFile + ".all.txt");
		
		// Only chromosomes with plus-strand features are visited, so a chromosome present only in
		// minusMap is not processed.
		for(String chr : plusMap.keySet())
		{
			for(int strandind = 0; strandind < 2; strandind++)
			{
				// The parser is reopened for each strand because every pass loads a fresh window
				// and ends with the close below.
				tbp.setCurrentSequence(chr);
				char strand = (strandind == 0 ? '+' : '-');
				SortedMap<Long, double[]> myMap = (strandind == 0 ? plusMap.get(chr) : minusMap.get(chr));
				
				if(myMap != null)
				{
					System.out.println(chr + " " + strand + " " + myMap.size());
					// The window runs from the first position to 1000 bases past the last one,
					// leaving room for sequence read downstream of the final position.
					assignPositionsToUTRLength(chr, strand, myMap, geneModels, enst2type, sumMap, tisuMap, tbp, myMap.firstKey(), myMap.lastKey() + 1000, bwAll);
				}
				tbp.close();
			}
		}
		
		bwAll.close();
		
		BufferedWriter bw = OutputUtilities.openOutput(outFile);
		bw.write("UTR length");
		for(String name : header) if(normFactors.containsKey(name)) bw.write("\t" + name);
		for(String name : header) if(normFactors.containsKey(name)) bw.write("\t" + name + " TISU");
		bw.write("\n");
		
		// sumMap is a TreeMap, so rows come out by increasing average UTR length; a length with no
		// TISU hits writes 0.0 in every TISU column.
		for(int utrLen : sumMap.keySet())
		{
			bw.write(String.valueOf(utrLen));
			for(int k = 0; k < normFactors.size(); k++)
				bw.write("\t" + sumMap.get(utrLen)[k]);
			for(int k = 0; k < normFactors.size(); k++)
				bw.write("\t" + (tisuMap.containsKey(utrLen) ? tisuMap.get(utrLen)[k] : 0.0));
			bw.write("\n");
		}

		bw.close();
	}
	
	/**
	 * bigWig version of the tally: reads bigWigBase + ".plus.bw" and ".minus.bw" as single-value
	 * signals and writes three columns per average UTR length: the length, the summed signal, and
	 * the summed signal of TISU-matching positions.
	 */
	public void assignPositionsToUTRLength(String bigWigBase, String geneBED, String geneEnsData1, String outFile) throws Exception
	{
		String genomeFile = AnalyzeDevelopmentalTFs.getGenomeSequenceFile("mm9", true);
		TwoBitParser tbp = new TwoBitParser(new File(genomeFile));

		Map<String, String> enst2type = TranslationUtilities.loadMapping(geneEnsData1, "\t", 2, 3);
		LocatedGeneDb geneModels = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), geneBED, true, (geneBED.endsWith(".gz") ? CompressionType.GZIP : CompressionType.UNCOMPRESSED), "\t");
		
		BBFileReader plusReader = new BBFileReader(bigWigBase + ".plus.bw");
		SortedMap<String, SortedMap<Long, double[]>> plusMap = loadSingleWig(plusReader);
			
		BBFileReader minusReader = new BBFileReader(bigWigBase + ".minus.bw");
		SortedMap<String, SortedMap<Long, double[]>> minusMap = loadSingleWig(minusReader);
			
		Map<Integer, double[]> sumMap = new TreeMap<Integer, double[]>();
		Map<Integer, double[]> tisuMap = new TreeMap<Integer, double[]>();
		BufferedWriter bwAll = OutputUtilities.openOutput(outFile + ".all.txt");
		
		for(String chr : geneModels.getChrNames())
		{
			// A chromosome is processed only if it has gene models and signal on both strands,
			// because both strand maps are read inside the loop.
			if(plusMap.containsKey(chr) && minusMap.containsKey(chr))
			{
				for(int strandind = 0; strandind < 2; strandind++)
				{
					tbp.setCurrentSequence(chr);
					char strand = (strandind == 0 ? '+' : '-');
					SortedMap<Long, double[]> myMap = (strandind == 0 ? plusMap.get(chr) : minusMap.get(chr));
					System.out.println(chr + " " + strand + " " + myMap.size());
					assignPositionsToUTRLength(chr, strand, myMap, geneModels, enst2type, sumMap, tisuMap, tbp, myMap.firstKey(), myMap.lastKey() + 1000, bwAll);
					tbp.close();
				}
			}
		}
		
		bwAll.close();
		
		BufferedWriter bw = OutputUtilities.openOutput(outFile);
		
		for(int utrLen : sumMap.keySet())
			bw.write(utrLen + "\t" + sumMap.get(utrLen)[0] + "\t" + (tisuMap.containsKey(utrLen) ? tisuMap.get(utrLen)[0] : 0.0) + "\n");
		
		bw.close();
	}
	
	/**
	 * Appends one 5'UTR length and one start sequence, together, for each protein-coding gene on
	 * the position's strand that the position could start. chrSeq holds the genome from start
	 * onward, so a genomic coordinate x is read at index x - start. A gene qualifies when the
	 * position lies up to minDist upstream of its annotated 5' end or inside one of its 5'UTR
	 * exons; otherwise nothing is added.
	 */
	public void assignPositionToUTRLengths(String chr, long pos, char strand, String chrSeq, LocatedGeneDb geneModels, Map<String, String> enst2type, int minDist, long start, long end, AbstractList<Integer> utrLengths, AbstractList<String> utrSeqs)
	{
		GenePositionInfo posInfo = new GenePositionInfo(chr, pos, pos + 1, strand);
		
		for(LocatedGene gene : geneModels.getGenesByChr(chr))
		{
			if(gene.getCDSExonicLength() == 0) continue;						// Skip non-coding genes
			if(gene.getOrientation() != strand) continue;						// Skip genes in the opposite orientation
			if(!enst2type.containsKey(gene.getIdentifier()) || !enst2type.get(gene.getIdentifier()).equals("protein_coding")) continue;
				
			// Skip positions too far outside the gene
			long[] geneUTRPos = (gene.getOrientation() == '+' ? new long[] {gene.getStart(), gene.getCdsStart()} : new long[] {gene.getCdsEnd(), gene.getEnd()});
			// Only a lower bound is tested: the position may not lie more than minDist below the
			// start of the 5'UTR span, which is [start, cdsStart] for plus genes and [cdsEnd, end]
			// for minus genes.
			if(pos < geneUTRPos[0] - minDist) continue;	
		
			// Starts from the annotated 5'UTR exonic length, which the upstream cases extend by
			// the gap to the position.
			long utrLen = gene.get5UTRExonicLength();
			
			// In case of the position slightly upstream of the annotated 5' end
			if(strand == '+' && posInfo.getOverlap(gene.get5End() - minDist, gene.get5End()) > 0)
			{
				// The length grows by the bases between the position and the gene start: a 50-base
				// annotated UTR with gene start 1000 and pos 960 gives 90. Only a positive result
				// is recorded.
				utrLen += gene.getStart() - pos;
				if(utrLen > 0)
				{
					// The start sequence begins with the genomic stretch from the position to the
					// annotated 5' end. Exons are then appended in order until the sequence
					// reaches 40 characters or the exons run out.
					String startSeq = chrSeq.substring((int) (pos - start), (int) (gene.get5End() - start));
					int exonInd = 0;
					while(startSeq.length() < 40 && exonInd < gene.sizeExons())
					{
						// The exon is cloned, so clipping its start to the position changes only
						// the copy and not the gene's stored exon.
						long[] exon = gene.getExons().get(exonInd++).clone();
						if(exon[1] <= pos) continue;
						if(pos > exon[0]) exon[0] = pos;
						String exonSeq = chrSeq.substring((int) (exon[0] - start), (int) (exon[1] - start));
						startSeq = startSeq + exonSeq;
					}
					utrLengths.add((int) utrLen);
					utrSeqs.add(startSeq);
				}
			}
			// In case of the position slightly upstream of the annotated 5' end - minus strand
			else if(strand == '-' && posInfo.getOverlap(gene.get5End() - 1, gene.get5End() + minDist - 1) > 0)
			{
				// Minus-strand mirror: the gap is pos minus the gene end, and the sequence is the
				// reverse complement of the genome from the 5' end through pos, reading 5' to 3'
				// on the minus strand.
				utrLen += pos - gene.getEnd();
				if(utrLen > 0)
				{
					String startSeq = "";
					// Stretches starting before the loaded window are left out, because their
					// index into chrSeq would be negative.
					if(gene.get5End() >= start)
						startSeq = AnalyzeTissueConservation.getDNAReverseComplement(chrSeq.substring((int) (gene.get5End() - start), (int) (pos + 1 - start)));		
					// Exons are walked from last to first, which is 5' to 3' on the minus strand.
					// Exons starting beyond pos are skipped, and the rest are cut to end at pos
					// before reverse complement.
					int exonInd = gene.sizeExons() - 1;
					while(startSeq.length() < 40 && exonInd >= 0)
					{
						long[] exon = gene.getExons().get(exonInd--).clone();
						if(exon[0] > pos) continue;
						if(pos < exon[1]) exon[1] = pos;
						if(exon[0] >= start)
							startSeq = startSeq + AnalyzeTissueConservation.getDNAReverseComplement(chrSeq.substring((int) (exon[0] - start), (int) (exon[1] - start)));		
					}
					utrLengths.add((int) utrLen);
					utrSeqs.add(startSeq);
				}
			}
			// In case gene is annotated to overlap with the position
			else if(gene.getExon5UTROverlap(pos, pos + 1) > 0)
			{
				// The position lies inside a 5'UTR exon. The length is replaced, not extended, by
				// the exonic distance from the position to the CDS. The sequence is built from the
				// exons downstream of the position on the gene's strand.
				String startSeq = "";
				if(strand == '+')
				{
					utrLen = (int) gene.getExonicLength(pos, gene.getCdsStart());
					AbstractList<long[]> exons = gene.getExons(pos, gene.getEnd());
					int exonInd = 0;
					while(startSeq.length() < 40 && exonInd < exons.size())
					{
						long[] exon = exons.get(exonInd++);
						startSeq = startSeq + chrSeq.substring((int) (exon[0] - start), (int) (exon[1] - start));
					}
					// A negative length is printed to standard output but still recorded.
					if(utrLen < 0) System.out.println("ERROR+: " + pos + " " + gene.getIdentifier());
				}
				else
				{
					// The minus strand uses pos + 1 as the exclusive bound so the base at the
					// position itself is counted.
					utrLen = (int) gene.getExonicLength(gene.getCdsEnd(), pos + 1);
					AbstractList<long[]> exons = gene.getExons(gene.getStart(), pos + 1);
					int exonInd = exons.size() - 1;
					while(startSeq.length() < 40 && exonInd >= 0)
					{
						long[] exon = exons.get(exonInd--);
						if(exon[0] >= start)
							startSeq = startSeq + AnalyzeTissueConservation.getDNAReverseComplement(chrSeq.substring((int) (exon[0] - start), (int) (exon[1] - start)));		
					}
					
					if(utrLen < 0) System.out.println("ERROR-: " + pos + " " + gene.getIdentifier());
				}
				utrSeqs.add(startSeq);
				utrLengths.add((int) utrLen);
			}
		}
	}
	
	/**
	 * Tallies signal by 5'UTR length for one chromosome strand. It loads the genome window [start,
	 * end), gets every length each position implies from assignPositionToUTRLengths, truncates
	 * their average to an int, and adds the position's value vector to sumMap under that key. The
	 * vector is also added to tisuMap when any start sequence matches. All vectors in one run must
	 * have the same length, since a key's sum array is sized by the first vector that creates it.
	 */
	public void assignPositionsToUTRLength(String chr, char strand, Map<Long, double[]> pos2value, LocatedGeneDb geneModels, Map<String, String> enst2type, Map<Integer, double[]> sumMap, Map<Integer, double[]> tisuMap, TwoBitParser tbp, long start, long end, BufferedWriter bwAll) throws IOException
	{
		int minDist = 100;
		
		int count = 0;
				
		// The window start and length are cast to int, and the whole window is kept as one string
		// reused for every position.
		String chrSeq = tbp.loadFragment((int) start, (int) (end - start));
		
		for(long pos : pos2value.keySet())
		{
			// Progress is printed at the first position and then after every 10000.
			if(count++ % 10000 == 0) System.out.println(count);
			
			double[] value = pos2value.get(pos);
			AbstractList<Integer> utrLengths = new ArrayList<Integer>();
			AbstractList<String> utrSeqs = new ArrayList<String>();
			
			assignPositionToUTRLengths(chr, pos, strand, chrSeq, geneModels, enst2type, minDist, start, end, utrLengths, utrSeqs);
						
			if(utrLengths.size() > 0)
			{
				// The average is truncated toward zero: lengths 120 and 131 average 125.5 and are
				// tallied under 125.
				int avLen = (int) ListCalc.average(utrLengths);
				
				// Each position with at least one length is listed as chromosome, position,
				// average length, then its values.
				bwAll.write(chr + "\t" + pos + "\t" + avLen);
				if(!sumMap.containsKey(avLen)) sumMap.put(avLen, new double[value.length]);
				
				for(int k = 0; k < value.length; k++)
				{
					bwAll.write("\t" + value[k]);
					sumMap.get(avLen)[k] += value[k];
				}
					
				bwAll.write("\n");
				
				// Each start sequence is cut to its first 40 characters and scored from offset 0
				// against the TISU penalties with cutoff -2.0. A non-negative result from
				// findMatch counts as a hit, and one hit among the candidates is enough.
				boolean isTISU = false;
				for(String startSeq : utrSeqs)
				{
					if(startSeq.length() > 40) startSeq = startSeq.substring(0, 40);
					if(AnalyzeLincRNATranslation.findMatch(startSeq, 0, AnalyzeLincRNATranslation.tisuPenalties, -2.0, AnalyzeLincRNATranslation.c2ind) >= 0)
					{
						isTISU = true;
						break;
					}
				}
				
				// TISU sums use the same truncated average as their key, so every tisuMap key is
				// also a sumMap key.
				if(isTISU)
				{
					if(!tisuMap.containsKey((int) ListCalc.average(utrLengths)))
						tisuMap.put((int) ListCalc.average(utrLengths), new double[value.length]);
					
					for(int k = 0; k < value.length; k++)
						tisuMap.get((int) ListCalc.average(utrLengths))[k] += value[k];
				}
			}
		}
	}
	
	/**
	 * Writes one row per promoter, sorting the protein-coding transcripts on its strand within
	 * minDist into four groups: near the annotated 5' end, inside a 5'UTR exon, inside a CDS exon,
	 * or with no exon overlap. For the first two groups it also records the implied 5'UTR length,
	 * a start sequence beginning 10 bases upstream of the promoter, and motif labels. Multi-valued
	 * cells are pipe-joined lists, and combineGenePromoters later reads this table by column name.
	 * A promoterMapFile of "NONE" leaves PromoterName empty.
	 */
	public void assignPromotersToModels(String promoterBED, String geneBED, String geneEnsData1, String promoterMapFile, Map<String, String> enst2ensg, int minDist, String outFile) throws Exception
	{
		Map<String, String> enst2type = TranslationUtilities.loadMapping(geneEnsData1, "\t", 2, 3);
		Map<String, String> promoterMap = null;
		if(!promoterMapFile.equals("NONE")) promoterMap = TranslationUtilities.loadMapping(promoterMapFile);
		
		LocatedGeneDb promoters = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), promoterBED, false, (promoterBED.endsWith(".gz") ? CompressionType.GZIP : CompressionType.UNCOMPRESSED), "\t");
		LocatedGeneDb geneModels = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), geneBED, true, (geneBED.endsWith(".gz") ? CompressionType.GZIP : CompressionType.UNCOMPRESSED), "\t");
			
		BufferedWriter bw = OutputUtilities.openOutput(outFile);
		bw.write("Promoter\tPromoterName\tTSS\tPosition\tStrand\tTotalGenes");
		
		bw.write("\tAnnotated\tAnnotatedUTRLen\tAnnotatedUTRLenAv\tAnnotatedDistToTSS\tAnnotatedUTRSeq\tAnnotatedUTRType\tAnnotatedENSG\tAnnotatedCDSStart");
		bw.write("\tExonic\tExonicUTRLen\tExonicUTRLenAv\tExonicUTRSeq\tExonicUTRType\tExonicENSG\tExonicCDSStart");
		bw.write("\tCDS\tCDSENSG\tCDSCDSStart");
		bw.write("\tIntronic\tIntronicENSG\tIntronicCDSStart");
		bw.write("\n");
		
		// Get the mouse genome sequence
		String genomeFile = AnalyzeDevelopmentalTFs.getGenomeSequenceFile("mm10", false);
		TwoBitParser tbp = new TwoBitParser(new File(genomeFile));
		
		// Patterns are matched against fixed slices of a start sequence whose index 10 is the
		// promoter base: [10,13) for the three-base patterns, [10,15) for the five-base one, and
		// [8,14) or [8,15) for those reaching two bases upstream.
		String topPat = "C[TC][TC][TC][TC]";
		String upPat = "A[CG]T";
		String downPat = "C.[CT]";
		String inrPat = "[TC][TC]A.[AT][TC][TC]";
		String inrACPat = "[TC][TC]AC[TC][TC]";
		
		for(String chr : promoters.getChrNames())
		{
			// The sequence is set before the gene-model check, so the skip path has to close the
			// parser too.
			tbp.setCurrentSequence(chr);
			
			if(!geneModels.getChrNames().contains(chr)) { tbp.close(); continue; }
			
			for(LocatedGene promoter : promoters.getGenesByChr(chr))
			{
				// Structures the different possible annotations
				AbstractList<LocatedGene> annotatedTSS = new ArrayList<LocatedGene>();
				AbstractList<Integer> annotatedTSSUTRLen = new ArrayList<Integer>();
				AbstractList<Integer> annotatedTSSDist = new ArrayList<Integer>();
				AbstractList<String> annotatedTSSSeq = new ArrayList<String>();
				AbstractList<String> annotatedTSSType = new ArrayList<String>();
				
				AbstractList<LocatedGene> utrTSS = new ArrayList<LocatedGene>();
				AbstractList<Integer> utrTSSDist = new ArrayList<Integer>();
				AbstractList<String> utrTSSSeq = new ArrayList<String>();
				AbstractList<String> utrTSSType = new ArrayList<String>();
				
				AbstractList<LocatedGene> cdsTSS = new ArrayList<LocatedGene>();
				
				AbstractList<LocatedGene> intronicTSS = new ArrayList<LocatedGene>();
				
				for(LocatedGene gene : geneModels.getGenesByChr(chr))
				{
					if(!enst2type.containsKey(gene.getIdentifier()) || !enst2type.get(gene.getIdentifier()).equals("protein_coding")) continue;
					if(gene.getCDSExonicLength() == 0) continue;
					if(promoter.getOrientation() != gene.getOrientation()) continue;
					
					// The promoter's span is taken from its BED CDS coordinates (cdsStart to
					// cdsEnd), not from its outer start and end.
					GenePositionInfo promoterPos = new GenePositionInfo(chr, promoter.getCdsStart(), promoter.getCdsEnd(), promoter.getOrientation());
					// Genes whose span, widened by minDist on each side, does not touch the
					// promoter are skipped.
					if(promoterPos.getEnd() < gene.getStart() - minDist || promoterPos.getStart() > gene.getEnd() + minDist) continue;
					
					// Promoter lies within minDist of the annotated 5' end
					if(promoterPos.getOverlap(gene.get5End() - minDist, gene.get5End() + minDist) > 0)
					{
						// Starts from the annotated 5'UTR exonic length, adjusted below by the
						// offset between promoter and gene; distToTSS is the absolute distance
						// between the two 5' ends.
						long utrLen = gene.get5UTRExonicLength();
						String utrSeq = "";
						long distToTSS = Math.abs(gene.get5End() - promoterPos.get5End());
						
						if(promoter.getOrientation() == '+')
						{
							// On the plus strand, a promoter upstream of the gene start lengthens
							// the UTR and one downstream shortens it: UTR 80 with gene start 5000
							// gives 100 for promoter start 4980 and 50 for 5030. A non-positive
							// result leaves the sequence empty.
							utrLen += gene.getStart() - promoterPos.getStart();
							if(utrLen > 0)
							{
								// The spliced annotated UTR is loaded; then either the upstream
								// genomic gap is prepended or the downstream offset is trimmed
								// from its front.
								utrSeq = LincUtils.loadSequence(tbp, chr, gene.getExons(gene.getStart(), gene.getCdsStart()), '+');
								
								if(promoterPos.getStart() < gene.getStart())
									utrSeq = tbp.loadFragment(promoterPos.getStart(), (int) (gene.getStart() - promoterPos.getStart())) + utrSeq;
								else if(promoterPos.getStart() > gene.getStart())
									utrSeq = utrSeq.substring((int) (promoterPos.getStart() - gene.getStart()));

								// Ten genomic bases before the promoter are prepended so the
								// promoter base sits at index 10, which the motif slices rely on.
								utrSeq = tbp.loadFragment(promoterPos.getStart() - 10, 10) + utrSeq;
							}
						}
						// Minus strand
						else
						{
							// Minus-strand mirror, measured from the gene end: a promoter end
							// beyond the gene end lengthens the UTR, and one inside it shortens
							// the UTR.
							utrLen += promoterPos.getEnd() - gene.getEnd();
							if(utrLen > 0)
							{
								utrSeq = LincUtils.loadSequence(tbp, chr, gene.getExons(gene.getCdsEnd(), gene.getEnd()), '-');

								if(promoterPos.getEnd() > gene.getEnd())
									utrSeq = AnalyzeTissueConservation.getDNAReverseComplement(tbp.loadFragment(gene.getEnd(), (int) (promoterPos.getEnd() - gene.getEnd()))) + utrSeq;
								else if(promoterPos.getEnd() < gene.getEnd())
									utrSeq = utrSeq.substring((int) (gene.getEnd() - promoterPos.getEnd()));
									
								String frag = "";
								// A failed fragment read is retried once after reopening the
								// chromosome.
								try {
									frag = tbp.loadFragment(promoterPos.getEnd(), 10);
								} catch (IOException exp) {
									tbp.close();
									tbp.setCurrentSequence(chr);
									frag = tbp.loadFragment(promoterPos.getEnd(), 10);
								}
								// The 10 bases from the promoter end, which lie upstream on the
								// minus strand, are reverse-complemented and prepended, again
								// putting the promoter at index 10.
								utrSeq = AnalyzeTissueConservation.getDNAReverseComplement(frag) + utrSeq;
							}
						}
						
						// Length, distance and sequence are recorded even when the length is not
						// positive; in that case the sequence is empty and receives only the ""
						// label.
						annotatedTSSUTRLen.add((int) utrLen);
						annotatedTSSDist.add((int) distToTSS);
						annotatedTSSSeq.add(utrSeq);
						
						// The AST and CNY tests are independent of each other and of the chain
						// below, which adds exactly one of TOP, InrAC, Inr or "". A gene can
						// therefore add one to three labels, so this list does not line up with
						// annotatedTSS. Sequences of 15 characters or fewer get only "".
						if(utrSeq.length() > 15 && Pattern.matches(upPat, utrSeq.substring(10, 13))) annotatedTSSType.add("AST");
						if(utrSeq.length() > 15 && Pattern.matches(downPat, utrSeq.substring(10, 13))) annotatedTSSType.add("CNY");
						if(utrSeq.length() > 15 && Pattern.matches(topPat, utrSeq.substring(10, 15))) annotatedTSSType.add("TOP"); else
						if(utrSeq.length() > 15 && Pattern.matches(inrACPat, utrSeq.substring(8, 14))) annotatedTSSType.add("InrAC"); else  
						if(utrSeq.length() > 15 && Pattern.matches(inrPat, utrSeq.substring(8, 15))) annotatedTSSType.add("Inr"); else annotatedTSSType.add("");

						annotatedTSS.add(gene);						
					}
					else if(gene.getExon5UTROverlap(promoterPos.getStart(), promoterPos.getEnd()) > 0)
					{
						// The promoter lies inside a 5'UTR exon. The length is the exonic distance
						// from the promoter to the CDS, and the sequence covers exons from 10
						// bases before the promoter up to the CDS, so the 10-base lead appears
						// only where those bases are exonic.
						int utrLen = 0;
						String utrSeq = "";
						
						if(promoter.getOrientation() == '+')
						{
							utrSeq = LincUtils.loadSequence(tbp, chr, gene.getExons(promoterPos.getStart() - 10, gene.getCdsStart()), '+');
							utrLen = (int) gene.getExonicLength(promoterPos.getStart(), gene.getCdsStart());
						}
						else
						{
							utrSeq = LincUtils.loadSequence(tbp, chr, gene.getExons(gene.getCdsEnd(), promoterPos.getEnd() + 10), '-');
							utrLen = (int) gene.getExonicLength(gene.getCdsEnd(), promoterPos.getEnd());
						}
						
						// utrTSSDist holds UTR lengths and fills the ExonicUTRLen and
						// ExonicUTRLenAv columns.
						utrTSSDist.add(utrLen);
						utrTSSSeq.add(utrSeq);
						
						// Uses the same labels as above except InrAC, which is not tested for this
						// group.
						if(utrSeq.length() > 15 && Pattern.matches(upPat, utrSeq.substring(10, 13))) utrTSSType.add("AST");
						if(utrSeq.length() > 15 && Pattern.matches(downPat, utrSeq.substring(10, 13))) utrTSSType.add("CNY");
						if(utrSeq.length() > 15 && Pattern.matches(topPat, utrSeq.substring(10, 15))) utrTSSType.add("TOP"); else
						if(utrSeq.length() > 15 && Pattern.matches(inrPat, utrSeq.substring(8, 15))) utrTSSType.add("Inr"); else utrTSSType.add("");

						// The later intronic group takes any remaining gene with no exon overlap,
						// including promoters lying just outside the gene but within minDist. A
						// promoter overlapping only 3'UTR exons joins no group.
						utrTSS.add(gene);
					}
					else if(gene.getExonCDSOverlap(promoterPos.getStart(), promoterPos.getEnd()) > 0)
						cdsTSS.add(gene);
					else if(gene.getExonOverlap(promoterPos.getStart(), promoterPos.getEnd()) == 0)
						intronicTSS.add(gene);
				}
				
				bw.write(promoter.getIdentifier());
				
				// PromoterName comes from the optional mapping; without one the column is empty.
				bw.write("\t" + (promoterMap != null ? promoterMap.get(promoter.getIdentifier()) : ""));
				bw.write("\t" + promoter.getCds5());
				bw.write("\t" + promoter.getPositionString());
				bw.write("\t" + promoter.getOrientation());
				// TotalGenes counts the genes placed in any of the four groups.
				bw.write("\t" + (annotatedTSS.size() + utrTSS.size() + cdsTSS.size() + intronicTSS.size()));
								
				bw.write("\t" + getCombinedString(annotatedTSS));
				bw.write("\t" + getCombinedDists(annotatedTSSUTRLen));
				// The average raises negative lengths to 0 and is left blank when the group is
				// empty.
				Float avDist = getAverageDist(annotatedTSSUTRLen);
				bw.write("\t" + (avDist != null ? avDist : ""));
				bw.write("\t" + getCombinedDists(annotatedTSSDist));
				bw.write("\t" + getCombinedSeqs(annotatedTSSSeq));
				bw.write("\t" + combineStrings(annotatedTSSType));
				bw.write("\t" + getCombinedENGs(annotatedTSS, enst2ensg));
				bw.write("\t" + getCombinedCDSStart(annotatedTSS));
				
				bw.write("\t" + getCombinedString(utrTSS));
				bw.write("\t" + getCombinedDists(utrTSSDist));
				avDist = getAverageDist(utrTSSDist);
				bw.write("\t" + (avDist != null ? avDist : ""));
				bw.write("\t" + getCombinedSeqs(utrTSSSeq));
				bw.write("\t" + combineStrings(utrTSSType));
				bw.write("\t" + getCombinedENGs(utrTSS, enst2ensg));
				bw.write("\t" + getCombinedCDSStart(utrTSS));

				bw.write("\t" + getCombinedString(cdsTSS));
				bw.write("\t" + getCombinedENGs(cdsTSS, enst2ensg));
				bw.write("\t" + getCombinedCDSStart(cdsTSS));

				bw.write("\t" + getCombinedString(intronicTSS));
				bw.write("\t" + getCombinedENGs(intronicTSS, enst2ensg));
				bw.write("\t" + getCombinedCDSStart(intronicTSS));
				
				bw.write("\n");
			}
			
			tbp.close();
		}
	
		bw.close();
	}
	
	/**
	 * Pairs the pipe-separated CDS starts and UTR lengths of one group by index and keeps the
	 * shortest UTR length for each CDS start: starts "100|100|200" with lengths "50|30|70" give
	 * {100=30, 200=70}. Both cells must hold the same number of numeric tokens, and a "-" cell
	 * would not parse, so callers check the group's gene column first.
	 */
	protected void updateMapping(String[] detail, List<String> detailHeader, String cdsStartCat, String utrLenCat, Map<Long, Integer> map)
	{
		String[] cdsToks = detail[detailHeader.indexOf(cdsStartCat)].split("\\|");
		String[] utrLenToks = detail[detailHeader.indexOf(utrLenCat)].split("\\|");
		for(int k = 0; k < cdsToks.length; k++)
		{
			long cdsStart = Long.parseLong(cdsToks[k]);
			int utrLen = Integer.parseInt(utrLenToks[k]);
			if(!map.containsKey(cdsStart) || map.get(cdsStart) > utrLen) map.put(cdsStart, utrLen);
		}
	}
	
	/**
	 * Adds each non-empty "|"-separated label from the named column to types.
	 */
	protected void updateMappingOfType(String[] detail, List<String> detailHeader, String tssTypeCat, Set<String> types)
	{
		String[] typeToks = detail[detailHeader.indexOf(tssTypeCat)].split("\\|");
		for(int k = 0; k < typeToks.length; k++)
			if(typeToks[k].length() > 0)
				types.add(typeToks[k]);
	}
	
	/**
	 * Reads per-promoter counts together with the assignPromotersToModels table and writes six
	 * outputs under countFile. ".norm.txt" gets raw counts, scaled counts, ratios and details per
	 * promoter, and ".frac.txt" gets each promoter's share of its gene per sample. ".gene.txt"
	 * gets per-gene ratio ranges and ".gene_sum.txt" per-gene summed counts. ".pair.txt" compares
	 * every two promoters of a gene on the same chromosome, and ".named.bed" holds the promoters
	 * renamed by gene names. Promoters are linked to genes through the "@" fields of their names.
	 */
	public void combineGenePromoters(String countFile, String normFile, String compareFile, String bedFile, String promoterDetailFile, int minTotalCount, int minPairCount) throws IOException
	{
		// Rows are looked up by the promoter id from the count file, and each value is the full
		// row: index 1 holds the name string parsed for gene names, and indices from 5 on are
		// copied into the outputs.
		Map<String, String[]> promoterDetail = OutputUtilities.loadTableMap(promoterDetailFile, 1, true);
		List<String> detailHeader = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		
		LocatedGeneDb tssDB = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), bedFile, false);
		String[][] table = OutputUtilities.readStringTable(countFile, false);
		
		String[][] normTable = OutputUtilities.readStringTable(normFile, false);
		String[][] compareTable = OutputUtilities.readStringTable(compareFile, false);
		
		// normFile rows give, in count-column order, a sample name and a factor that multiplies
		// that sample's raw counts; the names also label the sample columns of every output.
		float[] normFactors = new float[normTable.length];
		
		BufferedWriter bwNorm = OutputUtilities.openOutput(countFile + ".norm.txt");
		BufferedWriter bwFrac = OutputUtilities.openOutput(countFile + ".frac.txt");
		BufferedWriter bwGeneSum = OutputUtilities.openOutput(countFile + ".gene_sum.txt", CompressionType.UNCOMPRESSED);
		
		bwNorm.write("Promoter\tStart\tTSS name\tGene");
		bwFrac.write("Promoter\tTSS name\tGene");
		bwGeneSum.write("Gene");
		
		int count = 0;
		
		AbstractList<String> names = new ArrayList<String>();
		for(String[] normRow : normTable) 
		{
			normFactors[count++] = Float.parseFloat(normRow[1]);
			bwNorm.write("\t" + normRow[0]);
			bwFrac.write("\t" + normRow[0]);
			bwGeneSum.write("\t" + normRow[0]);
			names.add(normRow[0]);
		}
		
		for(String[] normRow : normTable) bwNorm.write("\t" + normRow[0] + " normalized");
		
		for(String[] compareRow : compareTable)
		{
			// A "Ratio" row names its comparison in column 3 and a "RatioRatio" row in column 5;
			// the columns before those hold comma-separated sample names from normFile.
			String compareName = (compareRow[0].equals("Ratio") ? compareRow[3] : compareRow[5]);
			bwNorm.write("\t" + compareName);
			bwFrac.write("\t" + compareName);
		}
		
		for(int k = 5; k < detailHeader.size(); k++) bwNorm.write("\t" + detailHeader.get(k));
		
		bwNorm.write("\n");
		bwGeneSum.write("\n");
		bwFrac.write("\n");
		
		LocatedGeneDb renamedBED = new LocatedGeneDb(TaxonomyUniverse.getHuman());
		
		SortedMap<String, AbstractList<float[]>> geneToNorms = new TreeMap<String, AbstractList<float[]>>();
		SortedMap<String, AbstractList<String>> geneToTSSs = new TreeMap<String, AbstractList<String>>();
		
		for(String[] row : table)
		{
			// Rows whose id starts with "__" are skipped.
			if(row[0].startsWith("__")) continue;
			int[] rawCounts = new int[row.length - 1];
			float[] normCounts = new float[row.length - 1];
			float sumNorm = 0;

			for(int k = 1; k < row.length; k++)
			{
				rawCounts[k - 1] = Integer.parseInt(row[k]);
				// Scaled counts are raw counts times the sample factor; sumNorm is their total,
				// checked against minTotalCount below.
				normCounts[k - 1] = rawCounts[k - 1] * normFactors[k - 1];
				sumNorm += normCounts[k - 1];
			}

			if(!row[0].startsWith("__"))
			{
				LocatedGene pos1 = tssDB.getGeneByID(row[0]);
				String geneNameStr = promoterDetail.get(row[0])[1];
				// The name is cut to 50 characters only for the BED entry; the full string goes
				// into the norm table.
				String trimmedName = (geneNameStr.length() > 50 ? geneNameStr.substring(0, 50) : geneNameStr);
				
				// Each promoter is added to the renamed BED before the name and count filters, so
				// rows dropped later still appear in ".named.bed".
				renamedBED.addGene(pos1.getChrName(), trimmedName, pos1.getStart(), pos1.getEnd(), pos1.getOrientation(), trimmedName, trimmedName, 0, 0, LincUtils.buildSingleExon(pos1.getStart(), pos1.getEnd()), null);
				
				if(geneNameStr == null) throw new IllegalStateException("No gene names found for " + row[0]);
				
				Set<String> geneNames = new TreeSet<String>();
				try {
					String[] toks = geneNameStr.split(",");
					// Each comma-separated token longer than one character contributes its second
					// "@"-separated field, so "p1@Prrx1,p3@Prrx1" yields {Prrx1}. A token without
					// "@" throws, and the whole promoter is skipped after a message.
					for(int k = 0; k < toks.length; k++) if(toks[k].length() > 1) geneNames.add(toks[k].split("@")[1]);
				} catch (Exception exp) { System.err.println("Unable to extract gene name " + row[0]); continue; }
				
				if(sumNorm < minTotalCount) continue;
				
				// The Start column is cdsStart on plus and cdsEnd - 1 on minus;
				// extractRespondingPromoters later reads this column.
				if(pos1.getOrientation() == '+')
					bwNorm.write(row[0] + "\t" + pos1.getCdsStart() + "\t" + geneNameStr);
				else
					bwNorm.write(row[0] + "\t" + (pos1.getCdsEnd() - 1) + "\t" + geneNameStr);
				
				bwNorm.write("\t" + geneNames);
				for(int k = 0; k < rawCounts.length; k++) bwNorm.write("\t" + rawCounts[k]);
				for(int k = 0; k < normCounts.length; k++) bwNorm.write("\t" + normCounts[k]);
					
				for(String[] compareRow : compareTable)
				{
					if(compareRow[0].equals("Ratio"))
					{
						double count1 = 0;
						// Group counts are sums of scaled counts over the listed samples, and
						// every name must appear in normFile because an unknown name gives index
						// -1. A pair whose combined count is below minPairCount writes an empty
						// cell. Groups of 3.5 and 15.5 give log2(16/4) = 2.
						for(String name : compareRow[1].split(",")) count1 += normCounts[names.indexOf(name)];
						double count2 = 0;
						for(String name : compareRow[2].split(",")) count2 += normCounts[names.indexOf(name)];
						if(count1 + count2 >= minPairCount)
							bwNorm.write("\t" + computeRatio(count1, count2));
						else
							bwNorm.write("\t");
					}
					
					// RatioRatio writes the log ratio of columns 3 to 4 minus the log ratio of
					// columns 1 to 2, and both pairs must reach minPairCount.
					if(compareRow[0].equals("RatioRatio"))
					{
						double count1 = 0;
						for(String name : compareRow[1].split(",")) count1 += normCounts[names.indexOf(name)];
						double count2 = 0;
						for(String name : compareRow[2].split(",")) count2 += normCounts[names.indexOf(name)];

						double count3 = 0;
						for(String name : compareRow[3].split(",")) count3 += normCounts[names.indexOf(name)];
						double count4 = 0;
						for(String name : compareRow[4].split(",")) count4 += normCounts[names.indexOf(name)];
						
						if(count1 + count2 >= minPairCount && count3 + count4 >= minPairCount)
						{
							double ratio1 = computeRatio(count1, count2);
							double ratio2 = computeRatio(count3, count4);
							bwNorm.write("\t" + (ratio2 - ratio1));
						}
						else
							bwNorm.write("\t");
					}
					
				}
				
				// A promoter naming several genes is added to each of them, with its vector and id
				// kept at the same index in the two parallel lists.
				for(String geneName : geneNames)
				{
					if(!geneToNorms.containsKey(geneName))
					{
						geneToNorms.put(geneName, new ArrayList<float[]>());
						geneToTSSs.put(geneName, new ArrayList<String>());
					}
					geneToNorms.get(geneName).add(normCounts);
					geneToTSSs.get(geneName).add(row[0]);
				}
				
				// Detail rows shorter than the header get empty cells so the columns stay aligned.
				for(int k = 5; k < detailHeader.size(); k++)
					if(promoterDetail.get(row[0]).length > k)
						bwNorm.write("\t" + promoterDetail.get(row[0])[k]);
					else
						bwNorm.write("\t");
				bwNorm.write("\n");
			}
		}
		
		BufferedWriter bwGene = OutputUtilities.openOutput(countFile + ".gene.txt", CompressionType.UNCOMPRESSED);
		BufferedWriter bwPair = OutputUtilities.openOutput(countFile + ".pair.txt", CompressionType.UNCOMPRESSED);
		bwGene.write("Gene\tNTSS\tTSS names");
		bwPair.write("Gene\tTSS1\tTSS2\tTSS1 name\tTSS2 name\tpos1\tpos2\tDistance\tNorm corr");
		
		for(String[] compareRow : compareTable)
		{
			String compareName = (compareRow[0].equals("Ratio") ? compareRow[3] : compareRow[5]);
			bwGene.write("\t" + compareName + " count");
			bwGene.write("\t" + compareName + " min");
			bwGene.write("\t" + compareName + " max");
			bwGene.write("\t" + compareName + " div. score");
			
			bwPair.write("\t" + compareName + " TSS1");
			bwPair.write("\t" + compareName + " TSS2");
			bwPair.write("\t" + compareName + " div. product");
			bwPair.write("\t" + compareName + " div. diff");
		}

		for(int k = 5; k < detailHeader.size(); k++) bwPair.write("\t" + detailHeader.get(k) + ".1");
		for(int k = 5; k < detailHeader.size(); k++) bwPair.write("\t" + detailHeader.get(k) + ".2");
		
		bwGene.write("\n");
		// The last five pair columns come from comparing the two promoters' UTR annotations
		// further down.
		bwPair.write("\tAnnotationStatus\tUTRDifference\tUTRLen1\tUTRLen2\tUTRLenDiff");
		bwPair.write("\n");

		// Genes are handled in sorted order; each has at least one vector, so the first vector
		// fixes the sample count.
		for(String geneName : geneToNorms.keySet())
		{
			AbstractList<float[]> myNorms = geneToNorms.get(geneName);
			
			float[] mySums = new float[myNorms.get(0).length];
			for(float[] vec : myNorms) for(int k = 0; k < mySums.length; k++) mySums[k] += vec[k];
			
			// For each comparison, tracks the smallest and largest promoter log ratio and how many
			// promoters reached minPairCount; the minimum starts at the largest double so any real
			// ratio replaces it.
			double[] minR = new double[compareTable.length]; Arrays.fill(minR, Double.MAX_VALUE);
			double[] maxR = new double[compareTable.length]; Arrays.fill(maxR, -Double.MAX_VALUE);
			int[] nR = new int[compareTable.length];
			
			for(int i = 0; i < myNorms.size(); i++)
			{
				float[] vec1 = myNorms.get(i);
				float[] fracs = new float[mySums.length];
				
				String tssName1 = geneToTSSs.get(geneName).get(i);
				bwFrac.write(tssName1 + "\t" + promoterDetail.get(tssName1)[1] + "\t" + geneName);
				
				for(int k = 0; k < mySums.length; k++)
				{
					// The share of the gene's sample total, with 0.1 added to the count and 0.1
					// per sample added to the total: 4.9 out of 9.6 with 4 samples gives 5.0 /
					// 10.0 = 0.5.
					fracs[k] = (float) ((vec1[k] + 0.1) / (mySums[k] + 0.1 * mySums.length));
					bwFrac.write("\t" + fracs[k]);
				}
				
				for(int cInd = 0; cInd < compareTable.length; cInd++)
				{
					String[] compareRow = compareTable[cInd];
					
					if(compareRow[0].equals("Ratio"))
					{
						double count1 = 0;
						for(String name : compareRow[1].split(",")) count1 += vec1[names.indexOf(name)];
						double count2 = 0;
						for(String name : compareRow[2].split(",")) count2 += vec1[names.indexOf(name)];
						
						if(count1 + count2 >= minPairCount)
						{
							double r1 = computeRatio(count1, count2);
						
							// Only promoters with enough reads enter the gene's range, and their
							// fraction difference (second group minus first) goes to the frac
							// file; RatioRatio comparisons always write an empty frac cell.
							nR[cInd]++;
							minR[cInd] = Math.min(minR[cInd], r1);
							maxR[cInd] = Math.max(maxR[cInd], r1);
							
							float frac1 = 0; for(String name : compareRow[1].split(",")) frac1 += fracs[names.indexOf(name)];
							float frac2 = 0; for(String name : compareRow[2].split(",")) frac2 += fracs[names.indexOf(name)];
							bwFrac.write("\t" + (frac2 - frac1));
						}
						else
						{
							bwFrac.write("\t");
						}
					}
					else
						bwFrac.write("\t");
				}
				
				bwFrac.write("\n");
				
				LocatedGene pos1 = tssDB.getGeneByID(tssName1);
				
				// Each unordered pair (i < j) is written once, and only when both promoters are on
				// the same chromosome.
				for(int j = i + 1; j < myNorms.size(); j++)
				{
					String tssName2 = geneToTSSs.get(geneName).get(j);
					LocatedGene pos2 = tssDB.getGeneByID(tssName2);
					if(pos1.getChrName().equals(pos2.getChrName()))
					{
						// The distance is half the difference of the coordinate sums, so it
						// measures between midpoints: [100,110) and [200,210) give |210 - 410| / 2
						// = 100.
						bwPair.write(geneName + "\t" + tssName1 + "\t" + tssName2 + "\t" + promoterDetail.get(tssName1)[1] + "\t" + promoterDetail.get(tssName2)[1] + "\t" + pos1.getPositionString() + "\t" + pos2.getPositionString() + "\t" + Math.abs(pos1.getStart() + pos1.getEnd() - (pos2.getStart() + pos2.getEnd())) / 2);
						
						float[] vec2 = myNorms.get(j);
						// Correlation of the two promoters' scaled counts across samples.
						double corr = VecCalc.calcCorrelationCoefficient(vec1, vec2);
						bwPair.write("\t" + corr);
						
						for(int cInd = 0; cInd < compareTable.length; cInd++)
						{
							String[] compareRow = compareTable[cInd];
							
							// r1 is the first promoter's value and r2 the second's; NaN marks a
							// promoter below minPairCount and becomes an empty cell.
							double r1 = Double.NaN;
							double r2 = Double.NaN;
							
							if(compareRow[0].equals("Ratio"))
							{
								double count1 = 0;
								for(String name : compareRow[1].split(",")) count1 += vec2[names.indexOf(name)];
								double count2 = 0;
								for(String name : compareRow[2].split(",")) count2 += vec2[names.indexOf(name)];
								
								double count1Comp = 0;
								for(String name : compareRow[1].split(",")) count1Comp += vec1[names.indexOf(name)];
								double count2Comp = 0;
								for(String name : compareRow[2].split(",")) count2Comp += vec1[names.indexOf(name)];
								
								if(count1Comp + count2Comp >= minPairCount)
									r1 = computeRatio(count1Comp, count2Comp);
								if(count1 + count2 >= minPairCount)
									r2 = computeRatio(count1, count2);
								
							}
							else if(compareRow[0].equals("RatioRatio"))
							{
								double count1 = 0;
								for(String name : compareRow[1].split(",")) count1 += vec2[names.indexOf(name)];
								double count2 = 0;
								for(String name : compareRow[2].split(",")) count2 += vec2[names.indexOf(name)];

								double count1Comp = 0;
								for(String name : compareRow[1].split(",")) count1Comp += vec1[names.indexOf(name)];
								double count2Comp = 0;
								for(String name : compareRow[2].split(",")) count2Comp += vec1[names.indexOf(name)];
								
								double count3 = 0;
								for(String name : compareRow[3].split(",")) count3 += vec2[names.indexOf(name)];
								double count4 = 0;
								for(String name : compareRow[4].split(",")) count4 += vec2[names.indexOf(name)];
								
								double count3Comp = 0;
								for(String name : compareRow[3].split(",")) count3Comp += vec1[names.indexOf(name)];
								double count4Comp = 0;
								for(String name : compareRow[4].split(",")) count4Comp += vec1[names.indexOf(name)];
								
								if(count1Comp + count2Comp >= minPairCount && count3Comp + count4Comp >= minPairCount)
									r1 = computeRatio(count3Comp, count4Comp) - computeRatio(count1Comp, count2Comp);
								if(count1 + count2 >= minPairCount && count3 + count4 >= minPairCount)
									r2 = computeRatio(count3, count4) - computeRatio(count1, count2);
							}
							
							if(!Double.isNaN(r1))
								bwPair.write("\t" + r1);
							else
								bwPair.write("\t");
							
							if(!Double.isNaN(r2))
								bwPair.write("\t" + r2);
							else
								bwPair.write("\t");
							
							if(!Double.isNaN(r1) && !Double.isNaN(r2))
							{
								// The product is negative when the two values have opposite signs;
								// the difference is second minus first.
								bwPair.write("\t" + (r1 * r2));
								bwPair.write("\t" + (r2 - r1));
							}
							else
							{
								bwPair.write("\t");
								bwPair.write("\t");
							}
						}
						
						for(int k = 5; k < detailHeader.size(); k++)
							if(promoterDetail.get(tssName1).length > k)
								bwPair.write("\t" + promoterDetail.get(tssName1)[k]);
							else
								bwPair.write("\t");

						for(int k = 5; k < detailHeader.size(); k++)
							if(promoterDetail.get(tssName2).length > k)
								bwPair.write("\t" + promoterDetail.get(tssName2)[k]);
							else
								bwPair.write("\t");
						
						// Classifies the pair by how many of the two promoters have genes in the
						// Annotated column, where "-" means none.
						String annotationStatus = "";
						
						String[] detail1 = promoterDetail.get(tssName1);
						String[] detail2 = promoterDetail.get(tssName2);
										
						// Are both TSSs annotated
						if(!detail1[detailHeader.indexOf("Annotated")].equals("-") && !detail2[detailHeader.indexOf("Annotated")].equals("-"))
							annotationStatus = "BothAnnotated";
						else if(detail1[detailHeader.indexOf("Annotated")].equals("-") && detail2[detailHeader.indexOf("Annotated")].equals("-"))
							annotationStatus = "NoneAnnotated";
						else
							annotationStatus = "OneAnnotated";
								
						// Compare the summary 5'UTR length for each of the starting positions
						
						Map<Long, Integer> CDSToUTRLength1 = new TreeMap<Long, Integer>();
						// Each promoter's map from CDS start to UTR length comes from its
						// Annotated group, or from its Exonic group if it has no annotated genes.
						Map<Long, Integer> CDSToUTRLength2 = new TreeMap<Long, Integer>();
						
						if(!detail1[detailHeader.indexOf("Annotated")].equals("-"))
							updateMapping(detail1, detailHeader, "AnnotatedCDSStart", "AnnotatedUTRLen", CDSToUTRLength1);
						else if(!detail1[detailHeader.indexOf("Exonic")].equals("-"))
							updateMapping(detail1, detailHeader, "ExonicCDSStart", "ExonicUTRLen", CDSToUTRLength1);
							
						if(!detail2[detailHeader.indexOf("Annotated")].equals("-"))
							updateMapping(detail2, detailHeader, "AnnotatedCDSStart", "AnnotatedUTRLen", CDSToUTRLength2);
						else if(!detail2[detailHeader.indexOf("Exonic")].equals("-"))
							updateMapping(detail2, detailHeader, "ExonicCDSStart", "ExonicUTRLen", CDSToUTRLength2);
						
						if(promoterDetail.get(tssName1)[1].equals("p3@Prrx1") && promoterDetail.get(tssName2)[1].equals("p1@Prrx1")) 
							System.out.println("HERE: " + CDSToUTRLength1.keySet() + " " + CDSToUTRLength2.keySet());

						String differenceCat = "-";
						String utrLen1 = "-";
						String utrLen2 = "-";
						
						// Key sets are compared through their string forms; TreeMap key sets print
						// in sorted order, so equal strings mean the same CDS starts.
						if(!CDSToUTRLength1.isEmpty() && !CDSToUTRLength2.isEmpty())
						{
							// Are the annotations starting in exactly the same CDS positions?
							if(CDSToUTRLength1.keySet().toString().equals(CDSToUTRLength2.keySet().toString()))
							{
								int nShorter = 0;
								int nLonger = 0;
								
								AbstractList<Integer> lengths1 = new ArrayList<Integer>();
								AbstractList<Integer> lengths2 = new ArrayList<Integer>();
								
								for(long start : CollectionUtil.getOverlap(CDSToUTRLength1.keySet(), CDSToUTRLength2.keySet()))
								{
									lengths1.add(CDSToUTRLength1.get(start));
									lengths2.add(CDSToUTRLength2.get(start));
									
									// Equal lengths count as longer. So equal UTRs at every start
									// give "Second longer", and {100=50, 200=80} against {100=30,
									// 200=80} gives "Inconsistent".
									if(CDSToUTRLength2.get(start) < CDSToUTRLength1.get(start))
										nShorter++;
									else
										nLonger++;
								}
								
								// Average UTR lengths are written with two decimals and then
								// parsed back below to give their difference.
								utrLen1 = String.format("%3.2f", ListCalc.average(lengths1));
								utrLen2 = String.format("%3.2f", ListCalc.average(lengths2));
								
								
								if(nLonger == 0)
									differenceCat = "Second shorter";
								else if(nShorter == 0)
									differenceCat = "Second longer";
								else
									differenceCat = "Inconsistent";
							}
							else
								differenceCat = "Different starts";
						}
						else
							differenceCat = "No annotation";
						
						bwPair.write("\t" + annotationStatus);
						bwPair.write("\t" + differenceCat);
						bwPair.write("\t" + utrLen1);
						bwPair.write("\t" + utrLen2);
						if(!utrLen1.equals("-") && !utrLen2.equals("-"))
							bwPair.write("\t" + String.format("%3.2f", Float.parseFloat(utrLen2) - Float.parseFloat(utrLen1)));
						else
							bwPair.write("\t" + "-");
						
						bwPair.write("\n");
					}
				}
			}
			
			bwGene.write(geneName);
			bwGene.write("\t" + myNorms.size());
			bwGene.write("\t" + geneToTSSs.get(geneName));
			
			for(int cInd = 0; cInd < compareTable.length; cInd++)
			{
				bwGene.write("\t" + nR[cInd]);
				// The divergence score is min times max, which is negative only when the gene has
				// one negative and one positive promoter ratio.
				if(nR[cInd] > 0)
					bwGene.write("\t" + minR[cInd] + "\t" + maxR[cInd] + "\t" + (minR[cInd] * maxR[cInd]));
				else
					bwGene.write("\t\t\t");
			}
			
			bwGene.write("\n");
			
			// Per-sample totals over the gene's promoters, the same sums used as denominators in
			// the frac file.
			bwGeneSum.write(geneName);
			for(int k = 0; k < mySums.length; k++) bwGeneSum.write("\t" + mySums[k]);
			bwGeneSum.write("\n");
		}
			
		// Written after all genes so the renamed BED holds every promoter row that was read.
		LincUtils.writeBEDFile(renamedBED, countFile + ".named.bed", "");
		
		bwPair.close();
		bwGene.close();
		bwGeneSum.close();
		bwNorm.close();
		bwFrac.close();
	}
	
	/**
	 * Joins a per-gene table with RNA-seq tables. Each RNA-seq file's rows are grouped by the
	 * 1-based key column given in rnaCols. One output row is written per key found in any RNA-seq
	 * file, holding that key's tssGeneFile row (or empty cells) and then each file's columns from
	 * index 1. Keys found only in tssGeneFile are not written.
	 */
	protected void combineGeneCounts(String tssGeneFile, String[] rnaseqFiles, int[] rnaCols, String outFile) throws IOException
	{
		Map<String, String[]> tssMap = OutputUtilities.loadTableMap(tssGeneFile, 1);
		List<String> tssHeaders = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		
		// One map per file from key to all rows sharing that key, so duplicate keys are combined
		// rather than overwritten.
		Map[] rnaseqMap = new Map[rnaseqFiles.length];
		List<String> rnaseqHeaders = new ArrayList<String>();
		int[] colSizes = new int[rnaseqFiles.length];
		Set<String> allIDs = new TreeSet<String>();
		
		for(int k = 0; k < rnaseqFiles.length; k++)
		{
			rnaseqMap[k] = new HashMap<String, List<String[]>>();
			for(String[] row : OutputUtilities.readStringTable(rnaseqFiles[k], true))
			{
				String key = row[rnaCols[k] - 1];
				if(!rnaseqMap[k].containsKey(key)) rnaseqMap[k].put(key, new ArrayList<String[]>());
				((AbstractList<String[]>) rnaseqMap[k].get(key)).add(row);
			}
			
			allIDs.addAll(rnaseqMap[k].keySet());
			rnaseqHeaders.addAll(Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t")));
			// The column count from each file's own header fixes how many cells that file
			// contributes, including for genes it lacks.
			colSizes[k] = OutputUtilities.getLatestTableHeader().split("\t").length;
		}
		
		BufferedWriter bw = OutputUtilities.openOutput(outFile);
		
		bw.write("GeneName");
		for(int k = 1; k < tssHeaders.size(); k++) bw.write("\t" + tssHeaders.get(k));
		for(int k = 1; k < rnaseqHeaders.size(); k++) bw.write("\t" + rnaseqHeaders.get(k));
		bw.write("\n");
		
		for(String geneName : allIDs)
		{
			bw.write(geneName);
			if(tssMap.containsKey(geneName))
			{
				String[] tssRow = tssMap.get(geneName);
				for(int k = 1; k < tssHeaders.size(); k++) bw.write("\t" + tssRow[k]);
			}
			else
				for(int k = 1; k < tssHeaders.size(); k++) bw.write("\t");
				
			for(int j = 0; j < rnaseqFiles.length; j++)
			{
				if(rnaseqMap[j].containsKey(geneName))
				{
					AbstractList<String[]> rnaseqRows = (AbstractList<String[]>) rnaseqMap[j].get(geneName);
					for(int k = 1; k < colSizes[j]; k++)
					{
						try
						{
							// Numeric columns are summed over the gene's rows; if any value fails
							// to parse, the distinct values are written as a sorted set instead,
							// so "3" and "4" give 7.0 while "a" and "b" give [a, b].
							double sum = 0;
							for(String[] row : rnaseqRows) sum += Double.parseDouble(row[k]);
							bw.write("\t" + sum);
						}
						catch (NumberFormatException exp)
						{
							Set<String> set = new TreeSet<String>();
							for(String[] row : rnaseqRows) set.add(row[k]);
							bw.write("\t" + set);
						}
					}
				}
				else
				{
					for(int k = 1; k < colSizes[j]; k++) bw.write("\t");
				}
			}
			
			bw.write("\n");
		}
		
		bw.close();
	}
	
	public void analyzeMotifSequences()
	{
	}
	
	/**
	 * Keeps one CDS model per cluster of overlapping coding regions and writes them as GTF.
	 * Transcript-to-gene ids come from a GTF read by LincUtils.parseCuffMergeGTF. Protein-coding
	 * transcripts with a non-empty CDS are reduced to their CDS span and exons and clustered per
	 * chromosome, and the model with the longest exonic length in each cluster is kept.
	 */
	public void prepareCDSInputs(String geneEnsData1, String geneBED, String outName) throws IOException
	{
		Map<String, Set<LocatedGene>> linc2trans = new HashMap<String, Set<LocatedGene>>();
		LocatedGeneDb allDB = LincUtils.parseCuffMergeGTF("/home/labs/labgroup/shared/data/mouse/mm10.ens82.gtf", CompressionType.UNCOMPRESSED, linc2trans);
		Map<String, String> enst2ensg = new HashMap<String, String>();
		for(LocatedGene gene : allDB.getAllGenes())
			enst2ensg.put(gene.getIdentifier(), gene.getProp("gene_id"));
		
		Map<String, String> enst2type = TranslationUtilities.loadMapping(geneEnsData1, "\t", 2, 3);
		LocatedGeneDb geneModels = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), geneBED, true, (geneBED.endsWith(".gz") ? CompressionType.GZIP : CompressionType.UNCOMPRESSED), "\t");
		LocatedGeneDb codingModels = new LocatedGeneDb(TaxonomyUniverse.getMouse());
		for(String chr : geneModels.getChrNames())
		{
			for(LocatedGene gene : geneModels.getGenesByChr(chr))
			{
				if(!enst2type.containsKey(gene.getIdentifier()) || !enst2type.get(gene.getIdentifier()).equals("protein_coding")) continue;
				if(gene.getCdsStart() == gene.getCdsEnd()) continue;
				// Each model spans only the CDS, with its exons clipped to it, and is stored with
				// orientation '+' whatever the transcript's strand.
				codingModels.addGene(chr, gene.getIdentifier(), gene.getCdsStart(), gene.getCdsEnd(), '+', gene.getName(), gene.getDescription(), gene.getCdsStart(), gene.getCdsEnd(), gene.getExons(gene.getCdsStart(), gene.getCdsEnd()), null);
			}
		}
		
		LocatedGeneDb selectedCDS = new LocatedGeneDb(TaxonomyUniverse.getMouse());
		
		for(String chr : codingModels.getChrNames())
		{
			AbstractList<SortedSet<LocatedGene>> clusters = LincUtils.clusterByOverlaps(codingModels, chr, false);
			
			for(SortedSet<LocatedGene> cluster : clusters)
			{
				if(cluster.size() == 1) selectedCDS.addGene(cluster.first());
							
				// The strict greater-than keeps the first model in the cluster's order when
				// lengths tie.
				LocatedGene selected = null;
				long maxLen = 0;
				for(LocatedGene gene : cluster)
				{
					if(gene.getExonicLength() > maxLen)
					{
						maxLen = gene.getExonicLength();
						selected = gene;
					}
				}
				selectedCDS.addGene(selected);
			}
		}
		
		selectedCDS.writeGTF(outName, enst2ensg);
	}
	
	
	/**
	 * Runs one analysis chosen by args[0] and passes the remaining arguments by position,
	 * splitting comma lists here; an unrecognized command does nothing.
	 */
	public static final void main(String[] args) throws Exception
	{
		AnalyzeTSSSeq script = new AnalyzeTSSSeq();
		
		if(args[0].equals("analyze_single_base"))
		{
			script.analyzeSingleBaseBias(args[1], args[2], Integer.parseInt(args[3]));
		}
		else if(args[0].equals("analyze"))
		{
			script.combineGenePromoters(args[1], args[2], args[3], args[4], args[5], Integer.parseInt(args[6]), Integer.parseInt(args[7]));
		}
		else if(args[0].equals("combine_with_rnaseq"))
		{
			// args[2] is a comma list of RNA-seq files and args[3] a comma list of their 1-based
			// key columns, matched by position.
			int[] colSizes = new int[args[3].split(",").length];
			for(int j = 0; j < colSizes.length; j++) colSizes[j] = Integer.parseInt(args[3].split(",")[j]);
			script.combineGeneCounts(args[1], args[2].split(","), colSizes, args[4]);
		}
		else if(args[0].equals("assign_promoters"))
		{
			// args[5] is a mapping file whose values fill the ENSG columns of the output.
			script.assignPromotersToModels(args[1], args[2], args[3], args[4], TranslationUtilities.loadMapping(args[5]), Integer.parseInt(args[6]), args[7]);
		}
		else if(args[0].equals("extract_responding"))
		{
			script.extractRespondingPromoters(args[1], args[2], Float.parseFloat(args[3]));
		}
		else if(args[0].equals("analyze_utr_length_single_base"))
		{
			script.assignPositionsToUTRLength(args[1], args[2], args[3], args[4]);
		}
		else if(args[0].equals("analyze_utr_length_wang"))
		{
			script.assignWangToUTRLength(args[1], args[2], args[3], args[4], args[5]);
		}
		else if(args[0].equals("prepare_cds"))
		{
			script.prepareCDSInputs(args[1], args[2], args[3]);
		}		
	}
}
