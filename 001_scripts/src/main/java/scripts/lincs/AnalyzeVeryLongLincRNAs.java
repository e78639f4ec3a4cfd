/*
 * Picks long, expressed lincRNA loci from a per-species combined table and writes their full
 * genomic sequence, sense and opposite strand, as FASTA files read from a 2bit genome. It also
 * writes a control set of long, mutually non-overlapping genes drawn from a gene database. operate
 * builds per-chromosome interval maps that writeIntervals consumes, and the longest selected locus
 * caps the length of the control genes. A second path, compareDensities, loads site predictions
 * made on the sense and antisense files and prints per-locus site counts, densities and mean
 * scores. main runs only that second path.
 */
package scripts.lincs;

import edu.mitetix.compbio.geneorder.GenePositionInfo;
import edu.mitetix.compbio.math.ListCalc;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import org.biojava.nbio.genome.parsers.twobit.TwoBitParser;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import scripts.mirna.cons.AnalyzeTissueConservation;

public class AnalyzeVeryLongLincRNAs {
	
	
	/**
	 * One predicted site, built from the fourth and fifth whitespace-separated columns (indices 3
	 * and 4) of a prediction line.
	 */
	protected class PredictedSite {
		int position;
		float score;
		
		PredictedSite(int position, float score){
			this.position = position;
			this.score = score;
		}
	}
	
	
	/**
	 * Human IDs are shortened in operateHuman and split on a single "|", while chicken and
	 * stickleback keep full identifiers and split table IDs on "||".
	 */
	public void operate() throws IOException {		
		operateHuman();
		
		operate("chicken/galGal4.2bit",
				buildSimpleID2Gene(AnalyzeDevelopmentalTFs.loadChickenLincs()),
				"lincs/neuro/gg4.combinedTable.txt",
				AnalyzeDevelopmentalTFs.loadChickenGenes(),
				"gg4.veryLong.fa",
				"\\|\\|");
		
		operate("lincs/stickleback/gasAcu1.2bit",
				buildSimpleID2Gene(AnalyzeDevelopmentalTFs.loadSticklebackLincs()),
				"lincs/neuro/ga1.combinedTable.txt",
				AnalyzeDevelopmentalTFs.loadSticklebackGenes(),
				"ga1.veryLong.fa",
				"\\|\\|");
	}
	
	
	/**
	 * The first call skips lincs lying antisense to any linc or gene, while the second treats
	 * genes as the loci and passes null so no antisense filter applies.
	 */
	public void compareDensities() throws IOException {
		compareDensities(AnalyzeDevelopmentalTFs.loadHumanLincs(),
				AnalyzeDevelopmentalTFs.loadHumanGenes(),
				"/Volumes/lab-storage/data/projects/veryLong/hg19_very_long",
				"/Volumes/lab-storage/data/projects/veryLong/hg19_very_long_as");
		
		compareDensities(AnalyzeDevelopmentalTFs.loadHumanGenes(),
				null,
				"/Volumes/lab-storage/data/projects/veryLong/hg19_very_long_genes",
				"/Volumes/lab-storage/data/projects/veryLong/hg19_very_long_genes_as");
	}
	
	
	// Each record: a ">id" header line, a column titles line, then site lines up to an empty line
	protected Map<String,AbstractList<PredictedSite>> loadPredictions(String filename) throws IOException {
		int totalSites = 0;
		
		HashMap<String,AbstractList<PredictedSite>> outMap = new HashMap<String,AbstractList<PredictedSite>>();
		BufferedReader br = OutputUtilities.openInput(filename);
		String header = br.readLine();
		while(header != null) {
			String titles = br.readLine();
			// A "#Summary#" line where the titles line should be ends the scan, so the trailing
			// summary block is never read as a locus record.
			if(titles.indexOf("#Summary#") > -1) {
				break;
			}
			AbstractList<PredictedSite> preds = new ArrayList<PredictedSite>();
			String line = br.readLine();
			while (!(line.equals(""))) {
				// Placeholder lines ("-" or "too short") carry no site and are skipped, so a locus
				// can map to an empty list.
				if(line.equals("-")||(line.indexOf("too short") > -1)) {
					line = br.readLine();
					continue;
				}
				String[] toks = line.split("\\s+");
				preds.add(new PredictedSite(Integer.parseInt(toks[3]), Float.parseFloat(toks[4])));
				totalSites++;
				line = br.readLine();
			}
			// The key is the header without its leading '>'; a repeated id replaces the earlier
			// list.
			outMap.put(header.substring(1), preds);
			header = br.readLine();
		}
		br.close();
		
		System.out.println(filename + "\tLoaded " + totalSites + " sites from " + outMap.size() + " loci");
		return outMap;
	}
	

	
	/**
	 * Scores are copied in list order so VecCalc.average can take a plain array.
	 */
	protected float[] getScores(AbstractList<PredictedSite> preds) {
		float[] arr = new float[preds.size()];
		for(int k=0; k<arr.length; k++)
			arr[k] = preds.get(k).score;
		return arr;
	}
	
	
	/**
	 * The comparison is strict, so a site scoring exactly at the threshold is not counted.
	 */
	protected int countAboveScore(AbstractList<PredictedSite> preds, float scoreThres) {
		int out = 0;
		for(int k=0; k<preds.size(); k++){
			if(preds.get(k).score > scoreThres)
				out++;
		}
		
		return out;
	}
	
		
	
	/**
	 * Prints one tab-separated row per locus found in both the first file and lincs: raw counts,
	 * counts per base, per-base counts of sites scoring above 5, and mean scores. Each id is also
	 * looked up in the second file, so both files must cover the same loci. Example: 120 sites on
	 * a 60,000-base locus gives a density of 0.002.
	 */
	public void compareDensities(LocatedGeneDb lincs, LocatedGeneDb genes, String filename1, String filename2) throws IOException {
		Map<String,AbstractList<PredictedSite>> predictions1 = loadPredictions(filename1);
		Map<String,AbstractList<PredictedSite>> predictions2 = loadPredictions(filename2);
		
		for(String id : predictions1.keySet()){
			LocatedGene linc = lincs.getGeneByID(id);
			if(genes != null) {
				if(linc != null){
					// skip loci overlapping a gene on the opposite strand
					boolean isAntisense = false;
					// The union contains the locus itself, but it shares its own orientation and
					// so is skipped; only opposite-strand overlaps set the flag.
					for(LocatedGene otherGene : CollectionUtil.getUnion(lincs.getGenesByChr(linc.getChrName()),genes.getGenesByChr(linc.getChrName()))){
						if(otherGene.getOrientation() == (linc.getOrientation()))
							continue;
						if(otherGene.getOverlap(linc.getPosition()) > 0){
							isAntisense = true;
							break;
						}
					}
					
					if(isAntisense){
						continue;
					}
				}
			}
			
			// Loci absent from lincs are dropped in both modes, after the antisense check.
			if(linc == null)
				continue;
			System.out.println(id + "\t" +
					linc.getLength() + "\t" +
					linc.getPositionString() + "\t" +
					predictions1.get(id).size() + "\t" +
					predictions2.get(id).size() + "\t" +
					((float)predictions1.get(id).size()/linc.getLength()) + "\t" +
					((float)predictions2.get(id).size()/linc.getLength()) + "\t" +
					((float)countAboveScore(predictions1.get(id), 5)/linc.getLength()) + "\t" +
					((float)countAboveScore(predictions2.get(id),5)/linc.getLength()) + "\t" + 
					VecCalc.average(getScores(predictions1.get(id))) + "\t" +
					VecCalc.average(getScores(predictions2.get(id)))
				);
		}
	}
	

	
	/**
	 * Human keys keep only the text before the first ':' and then its last '|'-separated token, so
	 * "a|b|c:x" becomes "c", matching the IDs in the human table.
	 */
	public void operateHuman() throws IOException {
		LocatedGeneDb lincs = AnalyzeDevelopmentalTFs.loadHumanLincs();
		
		Map<String, LocatedGene> id2gene = new HashMap<String, LocatedGene>();
		for(String chr : lincs.getChrNames()){
			for(LocatedGene gene : lincs.getGenesByChr(chr)){
				String fullID = gene.getIdentifier();
				String[] toks = fullID.split(":")[0].split("\\|");
				id2gene.put(toks[toks.length-1], gene);
			}
		}
		
		operate("rnaloc/hg19.2bit",
				id2gene,
				"lincs/neuro/hg19.combinedTable.txt",
				AnalyzeDevelopmentalTFs.loadHumanGenes(),
				"hg19.veryLong.fa",
				"\\|");
	}
	
	
	/**
	 * Keys are whole identifiers; if two genes share one, the last seen wins.
	 */
	protected Map<String, LocatedGene> buildSimpleID2Gene(LocatedGeneDb lincs) {
		Map<String, LocatedGene> id2gene = new HashMap<String, LocatedGene>();
		for(String chr : lincs.getChrNames()){
			for(LocatedGene gene : lincs.getGenesByChr(chr)){
				String fullID = gene.getIdentifier();
				id2gene.put(fullID, gene);
			}
		}
		return id2gene;
	}
	
	
	public void scanWithU1Sites() {
		
	}
	
	
	
	/**
	 * Keeps rows whose average total length is at least 50,000 and that are expressed in some
	 * tissue, then takes the longest listed transcript with at least three exons. That transcript
	 * must itself reach 50,000 bases. The delim argument is a regular expression, which is why "|"
	 * arrives escaped.
	 */
	public void operate(String twoBitFile, 
			Map<String, LocatedGene> id2gene,
			String tableFile,
			LocatedGeneDb genes,
			String outFile,
			String delim
			) throws IOException {
		
		final float minLength = 50000;
		final int minExons = 3;
		
		String[][] table = OutputUtilities.readStringTable(tableFile,true);
		// Column positions are found by header name in the table just read, so a renamed column
		// makes indexOf return -1 and the row lookup fails.
		List<String> headers = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		
		int passedGenes = 0;
		int passedTranscripts = 0;
		long maxLen = 0;
		// A TreeMap keeps chromosomes in sorted order, so the FASTA output is written chromosome
		// by chromosome.
		Map<String, AbstractList<LocatedGene>> intervals = new TreeMap<String, AbstractList<LocatedGene>>();
		for(String[] row : table){
			float avLength = Float.parseFloat(row[headers.indexOf("Average total length")]);
			if(avLength < minLength)
				continue;
			int expressedTissues = Integer.parseInt(row[headers.indexOf(("Expressed tissues"))]);
			if(expressedTissues == 0)
				continue;
			
			passedGenes++;
			
			LocatedGene longestLinc = null;
			for(String id : row[0].split(delim)){
				LocatedGene linc = id2gene.get(id);
				if(linc == null)
					continue;
				if(linc.sizeExons() < minExons)
					continue;
				// The strict comparison keeps the first transcript among those of equal length.
				if(longestLinc == null || (linc.getLength() > longestLinc.getLength()))
					longestLinc = linc;
			}
			
			if(longestLinc == null)
				continue;
			if(longestLinc.getLength() < minLength)
				continue;
			
			// maxLen is later passed as the cap on control gene length, so controls are never
			// longer than the longest selected locus.
			maxLen = Math.max(maxLen, longestLinc.getLength());
			
			passedTranscripts++;
			
			// single-exon copy spanning the whole locus, so the full genomic sequence is extracted
			LocatedGene dummyLinc = new LocatedGene(
					longestLinc.getIdentifier(),
					new GenePositionInfo(
							longestLinc.getChrName(), 
							longestLinc.getStart(), longestLinc.getEnd(), 
							longestLinc.getOrientation()
							), 
						longestLinc.getName(), 
						longestLinc.getDescription(), 
						0, 0, 
						LincUtils.buildSingleExon(longestLinc.getStart(),longestLinc.getEnd()), 
						null
					);
			if(!(intervals.containsKey(dummyLinc.getChrName())))
				intervals.put(dummyLinc.getChrName(), new ArrayList<LocatedGene>());
			intervals.get(dummyLinc.getChrName()).add(dummyLinc);
		}
		
		System.out.println("Reporting " + passedTranscripts + " transcripts from " + passedGenes + " genes");
		
		writeIntervals(intervals, outFile, twoBitFile);
		
		
		Map<String, AbstractList<LocatedGene>> geneIntervals = extractTopKNonReduntant(genes, maxLen, 100);
		writeIntervals(geneIntervals, outFile+"_genes", twoBitFile);
		
	}
	
	
	
	// picks the k longest genes not exceeding maxLen that do not overlap each other
	protected Map<String, AbstractList<LocatedGene>> extractTopKNonReduntant(LocatedGeneDb genes, long maxLen, int k) {
		AbstractList<Long> lens = new ArrayList<Long>();
		AbstractList<LocatedGene> geneList = new ArrayList<LocatedGene>();
		for(String chr : genes.getChrNames()){
			for(LocatedGene gene : genes.getGenesByChr(chr)){
				if(gene.getLength() > maxLen)
					continue;
				lens.add(gene.getLength());
				geneList.add(gene);
			}
		}
		
		// ranks holds indexes into geneList; the loop below reads it from the last entry down,
		// taking the longest genes first.
		int[] ranks = VecCalc.sortWithRanks(ListCalc.getLongArr(lens));
		
		Map<String, AbstractList<LocatedGene>> outMap = new TreeMap<String,AbstractList<LocatedGene>>();
		
		int i = ranks.length-1;
		int written = 0;
		// The loop stops after k accepted genes or when candidates run out, so fewer than k come
		// back if too few are free of overlap. Overlap is checked only against genes already kept
		// on the same chromosome.
		while(written < k && i >= 0){
			LocatedGene cand = geneList.get(ranks[i]);
			boolean red = false;
			if(outMap.containsKey(cand.getChrName())){
				for(LocatedGene selected : outMap.get(cand.getChrName())){
					if(selected.getOverlap(cand.getPosition()) > 0){
						red = true;
						break;
					}
				}
			}
			if(!(red)){
				written++;
				if(!(outMap.containsKey(cand.getChrName())))
					outMap.put(cand.getChrName(), new ArrayList<LocatedGene>());
				outMap.get(cand.getChrName()).add(cand);
			}
			i--;
		}
		
		return outMap;
	}
	
	
	
	/**
	 * Writes one record per interval to the sense file and a record with the same header to the
	 * ".as.fa" file, so the two files pair up by identifier. If the 2bit file cannot be opened,
	 * nothing is written.
	 */
	protected void writeIntervals(Map<String, AbstractList<LocatedGene>> intervals, String outFile, String twoBitFile) throws IOException {
		
		TwoBitParser tbp = null;
		try{
			tbp = new TwoBitParser(new File(twoBitFile));
		}catch(Exception exp){
			exp.printStackTrace();
			return;
		}
		
		
		BufferedWriter bw = OutputUtilities.openOutput("/Volumes/lab-storage/data/projects/veryLong/" + outFile);
		BufferedWriter bwAS = OutputUtilities.openOutput("/Volumes/lab-storage/data/projects/veryLong/" + outFile+".as.fa");
		
		for(String chr : intervals.keySet()){
			try{
				// A chromosome the genome file lacks is skipped whole.
				tbp.setCurrentSequence(chr);
			}catch(Exception exp){
				exp.printStackTrace();
				continue;
			}
			for(LocatedGene dummyLinc : intervals.get(chr)){
				long[] pos2pos = new long[(int)dummyLinc.getLength()];
				Map<Long, Long> exon2pos = new HashMap<Long, Long>();
				
				System.out.println(dummyLinc.getPositionString());
				
				try{
					// The fragment spans the locus from its start for its full length. A load
					// failure skips only that interval, leaving it out of both files.
					String seq = tbp.loadFragment(dummyLinc.getStart(), (int)dummyLinc.getLength());
					String actualSeq = null;
					String antisense = null;
					// On a '-' locus the complement of the forward-strand fragment is the sense
					// sequence and the raw fragment is the antisense one.
					if(dummyLinc.getOrientation() == '+'){
						actualSeq = seq;
						antisense = AnalyzeTissueConservation.getDNAComplement(seq);
					}else{
						actualSeq = AnalyzeTissueConservation.getDNAComplement(seq);
						antisense = seq;
					}
					bw.write(">" + dummyLinc.getIdentifier() + "\n" + actualSeq.toUpperCase() + "\n");
					bwAS.write(">" + dummyLinc.getIdentifier() + "\n" + antisense.toUpperCase() + "\n");
				}catch(Exception exp){
					exp.printStackTrace();
					continue;
				}
			}
			tbp.close();
		}
		try{
			tbp.closeParser();
		}catch(Exception exp){
			exp.printStackTrace();
		}
		
		bw.close();
		bwAS.close();
	}
	
	
	
	/**
	 * Only compareDensities runs here, so the FASTA files it reads must already exist from an
	 * earlier operate run.
	 */
	public static final void main(String[] args) throws IOException {
		AnalyzeVeryLongLincRNAs script = new AnalyzeVeryLongLincRNAs();
		script.compareDensities();
	}
}
