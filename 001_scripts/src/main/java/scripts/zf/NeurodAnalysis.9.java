package scripts.zf;
import edu.mitetix.compbio.chipseq.Peak;
import edu.mitetix.compbio.chipseq.PeakCollection;
import edu.mitetix.compbio.geneorder.GenePositionInfo;
import edu.mitetix.compbio.math.ListCalc;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.sequence.AlignmentBlocks;
import edu.mitetix.compbio.sequence.BasicSequenceContainer;
import edu.mitetix.compbio.sequence.MultipleAlignment;
import edu.mitetix.compbio.sequence.TwoBitParser;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.OutputUtilities.CompressionType;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import scripts.ScriptBase;

public class NeurodAnalysis extends ScriptBase 
{

	public void combineZFGeneStats() throws IOException
	{
		Species zf = TaxonomyUniverse.getZebrafish();
		LocatedGeneDb zfGenes = LocatedGeneDb.generateDb(zf, "W:\\labuser\\zf\\annotations\\dr6.ens59_full.completeUTRs.txt");
	
		PeakCollection Neurod = PeakCollection.readMACS("W:\\labuser\\zf\\datasets\\NeurodV2\\NeuroDV2_peaks.txt", Double.MAX_VALUE, null, true);
		PeakCollection H3K4me324h = PeakCollection.readMACS("W:\\labuser\\zf\\datasets\\H3K4_24h_peaks.txt", Double.MAX_VALUE, null, true);
		
		String[][] peaksInExonsTable = OutputUtilities.readStringTable("W:\\labuser\\zf\\datasets\\reports\\NeurodInExons.txt", true);
		// The index comes from the header of the most recent table read, so this must stay right
		// after reading peaksInExonsTable and before the next readStringTable. A missing column
		// gives -1, and row[-1] then throws.
		int chipReadCol = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t")).indexOf("neurod_wt_24_all");
		
		String[][] rnaseqTable = OutputUtilities.readStringTable("W:\\labuser\\zf\\datasets\\reports\\rnaseq_ens.txt", true);
		
		Map<String, Integer> gene2chipReadCounts = new HashMap<String, Integer>();
		Map<String, String> gene2symbol = new HashMap<String, String>();
		for(String[] row : peaksInExonsTable)
		{
			String id = row[0];
			int neuroDPeaks = Integer.parseInt(row[chipReadCol]);
			// An ID can appear on several rows, and their counts are summed into one total per
			// gene.
			if (gene2chipReadCounts.containsKey(id))
				gene2chipReadCounts.put(id, gene2chipReadCounts.get(id) + neuroDPeaks);
			else
				gene2chipReadCounts.put(id, neuroDPeaks);
		}
		
		Map<String, Integer> gene2WTCounts = new HashMap<String, Integer>();
		Map<String, Integer> gene2MOCounts = new HashMap<String, Integer>();
		// If an ID repeats here, the later row overwrites the symbol and both counts.
		for(String[] row : rnaseqTable)
		{
			gene2symbol.put(row[0], row[1]);
			gene2WTCounts.put(row[0], Integer.parseInt(row[8]));
			gene2MOCounts.put(row[0], Integer.parseInt(row[9]));
		}
		
		BufferedWriter bw = OutputUtilities.openOutput("W:\\labuser\\zf\\datasets\\reports\\zfGeneReport.txt");
		// Only genes in the RNA-seq table are reported. Genes that appear only in the peak table
		// are dropped.
		for (String id : gene2WTCounts.keySet())
		{
			GenePositionInfo pos = zfGenes.getGeneByID(id).getPosition();
			
			Peak h3k4 = H3K4me324h.findClosestUpStreamPeak(pos, 1000, 0, Long.MAX_VALUE);
			Peak neuroDPeak = Neurod.findClosestUpStreamPeak(pos, 1000, 0, Long.MAX_VALUE);
			int neuroDPeaks = 0;
			if (gene2chipReadCounts.containsKey(id))
				neuroDPeaks = gene2chipReadCounts.get(id);
			
			double logFold = 0;
			// The fold change is computed only when WT+MO exceeds 30, and otherwise stays 0. The
			// +1 pseudocount avoids log(0). For example, MO 9 and WT 29 give ln(10/30) ≈ -1.10.
			if (gene2WTCounts.get(id) + gene2MOCounts.get(id) > 30)
				logFold = Math.log((gene2MOCounts.get(id) + 1.0f) / (gene2WTCounts.get(id) + 1.0f));
			
			int h3k4height = 0;
			// The height is kept only if the summit lies within 2000bp of the TSS, which is the
			// start for '+' and the end for '-'. Any other orientation leaves 0.
			if (h3k4 != null)
			{
				if (pos.getOrientation() == '+' && Math.abs(h3k4.getSummitPos() - pos.getStart()) < 2000)
					h3k4height = h3k4.getTags();
				else if (pos.getOrientation() == '-' && Math.abs(h3k4.getSummitPos() - pos.getEnd()) < 2000)
					h3k4height = h3k4.getTags();
			}
			
			double peakHeight = 0;
			if (neuroDPeak != null)
			{
				if (pos.getOrientation() == '+' && Math.abs(neuroDPeak.getSummitPos() - pos.getStart()) < 2000)
					peakHeight = neuroDPeak.getScore();
				else if (pos.getOrientation() == '-' && Math.abs(neuroDPeak.getSummitPos() - pos.getEnd()) < 2000)
					peakHeight = neuroDPeak.getScore();
			}
			
			LocatedGene gene = zfGenes.getGeneByID(id);
			// This is peaks per base of gene span, so 3 peaks over 1500bp gives 0.002. A
			// zero-length span gives Infinity, or NaN when there are no peaks.
			float peakDensity = (float)neuroDPeaks / (gene.getEnd() - gene.getStart());
			bw.write(id + "\t" + gene2symbol.get(id) + "\t" + gene2WTCounts.get(id) + "\t" + gene2MOCounts.get(id) + "\t" + logFold + "\t" + neuroDPeaks + "\t" + peakDensity + "\t" + h3k4height + "\t" + peakHeight + "\n");
		}
		bw.close();	
	}
	
	public void analyzeZFMiRNATargets() throws IOException
	{
		throw new Error("Unresolved compilation problem: \n\tThe method readFromMAF(String, OutputUtilities.CompressionType, String, Set<String>) in the type AlignmentBlocks is not applicable for the arguments (String, OutputUtilities.CompressionType, String)\n");
	}

	public void extractTopPeaks(TwoBitParser tbp, PeakCollection peaks, String outFile, int top, LocatedGeneDb genes, PeakCollection.PeakLocation loc, int flank, int maxLength) throws IOException
	{
		String curChr = null;
		List<Double> scores = new ArrayList<Double>();
		List<String> seqList = new ArrayList<String>();
		List<Peak> peakList = new ArrayList<Peak>();
		for(String chr : peaks.getChrNames())
		{
			// Releases the previously loaded chromosome before switching to the next one.
			if (curChr != null)
				tbp.close();
			
			try
			{
				// A chromosome that cannot be loaded is skipped, and none of its peaks are
				// collected.
				tbp.setCurrentSequence(chr);
				curChr = chr;
				System.out.println(chr);
			}
			catch(Exception exp)
			{ 
				exp.printStackTrace();
				continue; 
			} 
			
			for(long bin : peaks.getChrMap(chr).keySet())
			{
				for(Peak peak : peaks.getChrMap(chr).get(bin))
				{
					boolean isTSS = checkLocation(peak, genes, loc);
					if (isTSS)
					{
						scores.add(peak.getScore());
						// Takes 2*flank bases centred on the summit, so summit 10,000 with flank
						// 50 covers 9,950–10,050. scores, seqList and peakList share indices, and
						// ranks relies on that.
						seqList.add(tbp.loadFragment(peak.getSummitPos() - flank, 2 * flank));
						peakList.add(peak);
					}
				}
			}
		}
		
		// When no peak passes the location filter, no output files are created.
		if (scores.isEmpty())
		{
			tbp.close();
			return;
		}
		
		float[] scoreArr = ListCalc.getFloatArr(scores);
		int[] ranks = VecCalc.sortWithRanks(scoreArr);
		BufferedWriter bw = OutputUtilities.openOutput(outFile);
		BufferedWriter bwSummits = OutputUtilities.openOutput(outFile + ".summits.txt");
		int reported = 0;
		// ranks is read from the last entry backwards, so with an ascending sort the highest
		// scores come first. Because the check follows the write, top <= 0 still writes one entry.
		for (int k=ranks.length-1;k>=0;k--)
		{
			Peak peak = peakList.get(ranks[k]);
			String str = seqList.get(ranks[k]);
			
			bw.write(">" + peak.getPos().getPositionString() + " score:" + peakList.get(ranks[k]).getScore()
					+ " tags:" + peakList.get(ranks[k]).getTags() + "\n");
			bw.write(str + "\n");
			// Subtracts the offset left in relStart by the most recent extractAroundSummit call.
			// This method never sets relStart itself.
			bwSummits.write((peakList.get(ranks[k]).getSummitRelative() - relStart) + "\n");
			reported++;
			if (reported >= top)
				break;
		}	
		tbp.close();
		bwSummits.close();
		bw.close();
	}


	public void generateRandomPeaks() throws IOException
	{
		LocatedGeneDb zfGenes = LocatedGeneDb.generateDb(TaxonomyUniverse.getMouse(), getRoot() + "annotation/dre/dr6.ens_genes.txt");
		PeakCollection NeurodD1 = PeakCollection.readMACS(("W:\\labuser\\zf\\peaks\\NeurodV2\\NeuroDV2_peaks.txt"), 10.0, null, true);
		generateRandomPeaks("W:\\labuser\\zf\\peaks\\zfNeurod_random", NeurodD1, 500, zfGenes);
	}
	
	public void generateRandomPeaks(String outFile, PeakCollection peaks, int tssDist, LocatedGeneDb genes) throws IOException
	{
		List<LocatedGene> geneList = new ArrayList<LocatedGene>();
		for(String chr : genes.getChrNames())
			geneList.addAll(genes.getGenesByChr(chr));

		BufferedWriter bw = OutputUtilities.openOutput(outFile + ".txt");
		BufferedWriter bwBED = OutputUtilities.openOutput(outFile + ".bed");
		Random rand = new Random();
		int count = 0;
		for(String chr : peaks.getChrNames())
		{
			for(long bin : peaks.getChrMap(chr).keySet())
			{
				for(Peak peak : peaks.getChrMap(chr).get(bin))
				{
					LocatedGene tssGene = null;
					long tss = -1;
					// The first gene, in chromosome order, whose TSS ±tssDist window overlaps the
					// peak is taken. The break keeps tss at that gene's value for the offsets
					// below.
					for(LocatedGene gene : genes.getGenesByChr(chr))
					{
						tss = (gene.getOrientation() == '+' ? gene.getStart() : gene.getEnd());
						if (peak.getPos().getEnd() >= (tss - tssDist) && peak.getPos().getStart() <= (tss + tssDist))
						{
							tssGene = gene;
							break;
						}
					}
					
					if (tssGene == null)
						continue;
					
					// The gene is drawn with replacement from every chromosome, not only the
					// peak's own.
					LocatedGene randGene = geneList.get(rand.nextInt(geneList.size()));

					long start = -1, end = -1;
					if (randGene.getOrientation() == '+')
					{
						// Keeps the peak's offset from its TSS and moves it to the random gene's
						// TSS, with the sign unchanged for either strand. Peak 10,200–10,400 with
						// TSS 10,000 becomes 50,200–50,400 at a '+' gene starting at 50,000.
						start = randGene.getStart() + (peak.getStart() - tss);
						end = randGene.getStart() + (peak.getEnd() - tss);
					} else
					{
						start = randGene.getEnd() + (peak.getStart() - tss);
						end = randGene.getEnd() + (peak.getEnd() - tss);
					}
					
					bwBED.write(randGene.getChrName() + "\t" + start + "\t" + end + "\t" + randGene.getIdentifier() + "|" + randGene.getName() + "\n");
					bw.write(randGene.getChrName() + "\t" + start + "\t" + end + "\t" + (end-start) + "\t" + peak.getSummitRelative() + "\t" + peak.getTags() + "\t" + peak.getScore() + "\t" + peak.getEnrich() + "\t" + peak.getFdr() + "\n");
				}
			}
		}
		bw.close();
		bwBED.close();
		
		// These shell commands are only printed, never run.
		System.out.println("rm -rf " + outFile + "2.bed");
		System.out.println("sort -k1,1 -k2,2n " + outFile + ".bed > " + outFile + "2.bed");
		System.out.println("~/UCSC/bedToBigBed " + outFile + "2.bed ~/UCSC/mm9.chrom.sizes " + outFile + ".bb");
	}
		
	public void checkMotifConservation() throws IOException
	{		
		throw new Error("Unresolved compilation problems: \n\tThe method readFromMAF(String, OutputUtilities.CompressionType, String, Set<String>) in the type AlignmentBlocks is not applicable for the arguments (String, OutputUtilities.CompressionType, String)\n\tThe method readFromMAF(String, OutputUtilities.CompressionType, String, Set<String>) in the type AlignmentBlocks is not applicable for the arguments (String, OutputUtilities.CompressionType, String)\n");
	}
	
	public PeakCollection[] annotatePeaksWithMotifs(PeakCollection peaks, String filename, String[] motifs, String[] motifNames) throws IOException
	{        
		PeakCollection[] outMap = new PeakCollection[motifs.length];

		Set<Peak> usedPeaks = peaks.getAllPeaks();
	
		BasicSequenceContainer seqs = new BasicSequenceContainer();
		seqs.readSequences(filename, CompressionType.UNCOMPRESSED);
	
		Pattern[] pats = new Pattern[motifs.length];
		// The loop runs over motifNames.length, so motifs must be at least that long. Any extra
		// motifs are left with a null pattern and a null collection.
		for (int k=0;k<motifNames.length;k++) 
		{
			pats[k] =  Pattern.compile(motifs[k]);
			outMap[k] = new PeakCollection();
		}
		
		for(String header : seqs.getAllHeaders())
		{
			// Each header must have a second space-separated token of the form key=position.
			GenePositionInfo pos = GenePositionInfo.parse(header.split(" ")[1].split("=")[1]);
			Peak myPeak = findPeak(peaks, pos);
			if (myPeak == null || !usedPeaks.contains(myPeak))
				continue;
			
			// Uses only the first sequence under the header, trimmed to ±100bp around the summit.
			String str = extractAroundSummit(myPeak, seqs.getSequence(header).iterator().next().getSeq(), 100);
			for (int k=0;k<motifNames.length;k++) 
			{	
				java.util.regex.Matcher seqMatch = pats[k].matcher(str);
				if(seqMatch.find()) 
					outMap[k].addPeak(myPeak);
			}  
		}
	 
		return outMap;
	}
	
	// Reports alignment coverage and motif match rates around the summits of TSS peaks
	public void checkMotifConservation(String motif, AlignmentBlocks blocks, PeakCollection peaks, LocatedGeneDb genes, int tssDist) throws IOException
	{
		Pattern pat =  Pattern.compile(motif);
		int withoutAlign=0;
		double seqsWithMatches=0;
		double atLeastOneConserved=0;
		
		for(String chr : peaks.getChrNames())
		{
			for(long bin : peaks.getChrMap(chr).keySet())
			{
				for(Peak peak : peaks.getChrMap(chr).get(bin))
				{
					if(!checkLocation(peak, genes, PeakCollection.PeakLocation.TSS)) 
						continue;

					// The window is ±200bp around the summit, clipped to the peak. Peak
					// 1,000–1,300 with summit 1,250 gives 1,050–1,300.
					GenePositionInfo centerPos = new GenePositionInfo(peak.getPos().getChromosome(), Math.max(peak.getPos().getStart(), peak.getSummitPos() - 200), Math.min(peak.getPos().getEnd(), peak.getSummitPos() + 200), '+');
					MultipleAlignment align = blocks.getAlignment(centerPos);
					if (align == null || align.getSeq()==null)
					{
						withoutAlign++;
						continue;
					}
					
					//get number of matches in reference
					int matches = 0;
					java.util.regex.Matcher seqMatch = pat.matcher(align.getSeq());
					while(seqMatch.find()) 
						matches++;
					
					//add matches per sequence length
					seqsWithMatches += (double)matches/(double)align.getSeq().length(); 
				
					//same but for informants
					int infosWithMatch = 0, intoTotalMatches=0, infoTotalSeq=0;
					for(String info : align.getInformantSpecies())
					{
						String infoSeq=align.getInformant(info);
						java.util.regex.Matcher infoMatch = pat.matcher(infoSeq);
						int infoMatches=0;
						while(infoMatch.find()) 
							infoMatches++;
						if(infoMatches>0)
							infosWithMatch++;
						intoTotalMatches+=infoMatches;
						// Gap characters are removed so that the rate is per aligned base.
						infoTotalSeq+=align.getInformant(info).replace("-", "").length();
					}
					
					seqsWithMatches += (double)infosWithMatch/(double)align.getSeq().length(); 
					
					if(infosWithMatch>0)
						atLeastOneConserved += intoTotalMatches/(double)infoTotalSeq;
				}
			}
		}
		// All three rates divide by the full peak count, including peaks skipped as non-TSS.
		System.out.println(100f*withoutAlign/peaks.getPeakCount() + "% without alignment");
		System.out.println(seqsWithMatches/peaks.getPeakCount() + " matches per kb");
		System.out.println(atLeastOneConserved/peaks.getPeakCount() + " matches per kb of aligned sequence");
	}
	
	public void extractTopPeaks() throws IOException
	{
		int flank=50;
		int maxLength = 1000;
		int topGenes = 2000;
		
		// If the 2bit file cannot be opened, nothing is extracted.
		File f = new File("lincs/mm9.2bit");
		TwoBitParser tbp = null;
		try 
		{
			tbp = new TwoBitParser(f);
		}
		catch(Exception exp)
		{
			exp.printStackTrace();
			return;
		}
		Map<String, PeakCollection> peaks = initPeakCollections();
		LocatedGeneDb mouseGenes = LocatedGeneDb.generateDb(TaxonomyUniverse.getMouse(), getRoot() + "annotation/mmu/mm9.refseq_genes.txt");
		mouseGenes.removeNonCoding(0);
		
		for(String tf : peaks.keySet())
		{
			System.out.println(tf);
			extractTopPeaks(tbp, peaks.get(tf), "W:\\labuser\\zf\\sequence\\" + tf + ".top.tss.fa", topGenes, mouseGenes, PeakCollection.PeakLocation.TSS, flank, maxLength);
		}
	}
	
	/** 
	 * Uses fasta sequences generated with extractTopPeaks.
	 **/
	public void countEBoxes(boolean weighted) throws IOException
	{
		String[] motifs = new String[3];
		motifs[0] = "CA..TG";
		motifs[1] = "CACGTG";
		motifs[2] = "CAGCTG";
		
		Map<String, BasicSequenceContainer> tfs = new HashMap<String, BasicSequenceContainer>();
		tfs.put("mNeuroD1 E13", BasicSequenceContainer.fromFASTA("W:\\labuser\\zf\\sequence\\mNeuroD1 E13.top.tss.fa", CompressionType.UNCOMPRESSED));
	
		tfs.put("mNeuroD1 P19", BasicSequenceContainer.fromFASTA("W:\\labuser\\zf\\sequence\\mNeuroD1 P19.top.tss.fa", CompressionType.UNCOMPRESSED));
		tfs.put("Atoh1", BasicSequenceContainer.fromFASTA("W:\\labuser\\zf\\sequence\\Atoh1.top.tss.fa", CompressionType.UNCOMPRESSED));
		tfs.put("Tcf3", BasicSequenceContainer.fromFASTA("W:\\labuser\\zf\\sequence\\Tcf3.top.tss.fa", CompressionType.UNCOMPRESSED));
		tfs.put("MyoD1", BasicSequenceContainer.fromFASTA("W:\\labuser\\zf\\sequence\\MyoD1.top.tss.fa", CompressionType.UNCOMPRESSED));
		tfs.put("Nanog", BasicSequenceContainer.fromFASTA("W:\\labuser\\zf\\sequence\\Nanog.top.tss.fa", CompressionType.UNCOMPRESSED));
		tfs.put("nMyc", BasicSequenceContainer.fromFASTA("W:\\labuser\\zf\\sequence\\nMyc.top.tss.fa", CompressionType.UNCOMPRESSED));
		tfs.put("Klf4", BasicSequenceContainer.fromFASTA("W:\\labuser\\zf\\sequence\\Klf4.top.tss.fa", CompressionType.UNCOMPRESSED));
		tfs.put("E2f1", BasicSequenceContainer.fromFASTA("W:\\labuser\\zf\\sequence\\Klf4.top.tss.fa", CompressionType.UNCOMPRESSED));
		tfs.put("Zfx", BasicSequenceContainer.fromFASTA("W:\\labuser\\zf\\sequence\\Zfx.top.tss.fa", CompressionType.UNCOMPRESSED));
		for (int i=0;i<motifs.length;i++) {
			String motif = motifs[i];
			Pattern pat =  Pattern.compile(motif);
		
			// Writes one output file per motif index, for example eboxCount.0.txt for "CA..TG",
			// where each dot matches any base.
			BufferedWriter bw = OutputUtilities.openOutput("zf/eboxCount." + i + ".txt");
			for(String tf : tfs.keySet())
				countMotifs(tf, tfs.get(tf), weighted, pat, bw);
			bw.close();
		}
	}
	
	public BasicSequenceContainer readPeakSeqs(String filename) throws IOException
	{
		BasicSequenceContainer peaks = new BasicSequenceContainer();
		peaks.readSequences(filename, OutputUtilities.CompressionType.UNCOMPRESSED);
		return peaks;
	}
	
	/**
	 * This is shared state: extractAroundSummit writes it and extractTopPeaks reads it.
	 */
	int relStart=0;
	
	/**
	 * Assumes str begins at the peak start. The window is clipped to the peak, so start 1,000, end
	 * 1,400, summit 1,250 and flank 100 give substring 150–350. This also resets relStart.
	 */
	public String extractAroundSummit(Peak myPeak, String str, int flank)
	{
		relStart=0;
		int relEnd = str.length();
		
		if (myPeak.getSummitPos() - flank > myPeak.getStart())
			relStart = (int)(myPeak.getSummitPos() - flank - myPeak.getStart());
		int peakLength = (int)(myPeak.getEnd() - myPeak.getStart());
		if (myPeak.getSummitRelative() + flank < peakLength)
			relEnd = myPeak.getSummitRelative() + flank;
				
		str = str.substring(relStart, relEnd);
		return str;
	}
	
	public boolean checkLocation(Peak peak, LocatedGeneDb db, PeakCollection.PeakLocation location)
	{
		throw new Error("Unresolved compilation problem: \n\tThe method checkPeakInExons(Peak, LocatedGene, boolean) in the type PeakUtilities is not applicable for the arguments (Peak, LocatedGene)\n");
	}
	
	// Looks in the position's 1Mb bin for a peak starting within 10bp of the position's start
	public Peak findPeak(PeakCollection peakSet, GenePositionInfo pos)
	{
		// The bin is the start divided by 1,000,000, so 2,345,678 falls in bin 2. A peak filed in
		// a neighbouring bin is not found.
		if (peakSet.getChrMap(pos.getChromosome()).get(pos.getStart() / 1000000L) == null)
			return null;
		
		Peak myPeak = null;
		for(Peak peak : peakSet.getChrMap(pos.getChromosome()).get(pos.getStart() / 1000000L))
		{
			// The first peak starting within 10bp wins, even if a closer one follows.
			if (Math.abs(peak.getStart() - pos.getStart()) < 10)
			{
				myPeak = peak;
				break;
			}
		}
		return myPeak;
	}

	String[] motifNames={"E-Box", "E-Box.CREB.", "CREBMouse", "CREBZF","CREBAny", "GABPA", "Sp1"};
}
