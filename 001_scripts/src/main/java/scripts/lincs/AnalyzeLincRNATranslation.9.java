package scripts.lincs;
import edu.mitetix.compbio.math.ListCalc;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.sequence.BasicSequence;
import edu.mitetix.compbio.sequence.BasicSequenceContainer;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.SortedMap;
import java.util.TreeMap;

import org.broad.igv.bbfile.BBFileReader;

import scripts.ScriptBase;
import scripts.lincs.generate.IdentifyRNASeqBasedLincRNAs;
import scripts.mirna.AnalyzeTargetingSynergy;

public class AnalyzeLincRNATranslation extends ScriptBase {
	
	/**
	 * Indexed directly by char value, so it must cover every character that can occur in a
	 * sequence; an entry of -1 marks a character that is never counted.
	 */
	public static final int c2ind[] = AnalyzeTargetingSynergy.initC2IND();
	
	/**
	 * Writes two tables, one row per offset -10..+10 around the CDS start and around the CDS end,
	 * each holding a log2 enrichment per base. Genes without a sequence in seqs are skipped, and
	 * only the first sequence under an identifier is used.
	 */
	public void analyzeSequencePrefs(String filename, LocatedGeneDb db, String twoBitFile, BasicSequenceContainer seqs) throws IOException {
		
		double pseudo = .25;
		BufferedWriter bwStartPrefs = OutputUtilities.openOutput(filename+".cdsstart.txt");
		BufferedWriter bwEndPrefs = OutputUtilities.openOutput(filename+".cdsend.txt");
		
		bwStartPrefs.write("Pos\tA\tU\tG\tC\n");
		bwEndPrefs.write("Pos\tA\tU\tG\tC\n");
		
		System.out.println("Finished fetching");
		
		// Row i holds offset i-10, so 21 rows span -10..+10.
		int[][] startCounts = new int[21][4];
		int[][] endCounts = new int[21][4];
		int[] startAll = new int[21];
		int[] endAll = new int[21];
		
		for (String chr : db.getChrNames()) {
			for (LocatedGene gene : db.getGenesByChr(chr)) {
				if (seqs.getSequence(gene.getIdentifier())==null)
					continue;
				String seq = ((BasicSequence) seqs.getSequence(gene.getIdentifier()).iterator().next()).getSeq();
				// The minus strand runs toward lower coordinates, so the start is taken at
				// cdsEnd-1 and the end at cdsStart-1. This lets both points sit in the mature
				// sequence the same way cdsStart and cdsEnd do on the plus strand.
				int cdsStartPos = extractPositionInMature(gene, gene.getOrientation()=='+' ? gene.getCdsStart() : (gene.getCdsEnd()-1L));
				int cdsEndPos = extractPositionInMature(gene, gene.getOrientation()=='+' ? gene.getCdsEnd() : (gene.getCdsStart()-1L));
				
				// A position of -1 from extractPositionInMature is treated as unusable, and the
				// gene is reported and skipped.
				if ((cdsStartPos==-1) || (cdsEndPos==-1)) {
					System.err.println("Error with "+gene.getIdentifier());
					continue;
				}
				String tisType = seq.substring(cdsStartPos, cdsStartPos+3);
				// Nucleotide counts in a window of +-10 around the CDS start
				for (int k=cdsStartPos-10; k <= cdsStartPos+10; k++) {
					// Windows are clipped at the sequence ends, so rows near an edge can have
					// fewer counts; startAll keeps each row's own total for the denominator.
					if (k <0 || k >= seq.length())
						continue;
					// Columns are written in index order 0..3, so the A U G C header relies on
					// c2ind giving bases those indices.
					if (c2ind[seq.charAt(k)]!=-1) {
						startCounts[k-cdsStartPos+10][c2ind[seq.charAt(k)]]++;
						startAll[k-cdsStartPos+10]++;
					}
				}
				for (int k=cdsEndPos-10; k <= cdsEndPos+10; k++) {
					if (k <0 || k >= seq.length())
						continue;
					if (c2ind[seq.charAt(k)]!=-1) {
						endCounts[k-cdsEndPos+10][c2ind[seq.charAt(k)]]++;
						endAll[k-cdsEndPos+10]++;
					}
				}
			}
		}
		
		for (int i=0; i < startAll.length; i++) {
			bwStartPrefs.write(String.valueOf(i-10));
			for (int j=0; j < 4; j++) {
				// A pseudocount of 0.25 per base, 1.0 per row, keeps empty cells finite. For 9 A
				// out of 12: 9.25/13 = 0.71, /0.25 = 2.85, log2 = 1.51. An empty row gives
				// 0.25/1/0.25 = 1, log2 = 0.
				double nom = pseudo + startCounts[i][j];
				double denom = 4*pseudo + startAll[i];
				
				// log2 of the frequency relative to a uniform background
				double llr = Math.log(nom/denom / .25)/Math.log(2);
				bwStartPrefs.write("\t"+llr);
			}
			bwStartPrefs.write("\n");
		}
		
		for (int i=0; i < endAll.length; i++) {
			bwEndPrefs.write(String.valueOf(i-10));
			for (int j=0; j < 4; j++) {
				double nom = pseudo + endCounts[i][j];
				double denom = 4*pseudo + endAll[i];
				
				double llr = Math.log(nom/denom / .25)/Math.log(2);
				bwEndPrefs.write("\t"+llr);
				
			}
			bwEndPrefs.write("\n");
			
		}
		
		bwStartPrefs.close();
		bwEndPrefs.close();
	}
	
	public void analyzeSequencePrefs() throws IOException {
		 
		BBFileReader pp100hg19 = new BBFileReader("/home/labs/examplelab/exampleuser/ucsctracks/hg19/hg19.phyloP46way.bw");
		
		padGeneModels(LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), "lincs/tisuUTR5s.txt.attractors.bed"),50);
		padGeneModels(LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), "lincs/tisuUTR5s.txt.distractors.bed"),50);
		padGeneModels(LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), "LeeTIS_Starts.txt.uorfs.bed"),50);
		padGeneModels(LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), "LeeTIS_Starts.txt.tisuorfs.bed"),50);
		LocatedGeneDb oORF = padGeneModels(LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), "LeeTIS_Starts.txt.oorfs.bed"),50);
		LocatedGeneDb oORFTISU = padGeneModels(LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), "LeeTIS_Starts.txt.tisuoorfs.bed"),50);
		padGeneModels(LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), "LeeTIS_Starts_lincs.txt.uorfs.bed"),50);
		padGeneModels(LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), "LeeTIS_Starts_lincs.txt.tisuorfs.bed"),50);
		padGeneModels(LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), "lincs/tisuLincs.txt.attractors.bed"),50);
		padGeneModels(LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), "lincs/tisuLincs.txt.distractors.bed"),50);
		padGeneModels(LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), "lincs/mm9.tisuUTR5s.txt.attractors.bed"),50);
		padGeneModels(LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), "lincs/mm9.tisuUTR5s.txt.distractors.bed"),50);
		padGeneModels(LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), "lincs/Ingolia_Starts.txt.uorfs.bed"),50);
		padGeneModels(LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), "lincs/Ingolia_Starts.txt.tisuorfs.bed"),50);
		padGeneModels(LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), "lincs/dr7.tisuUTR5s.txt.attractors.bed"),50);
		padGeneModels(LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), "lincs/dr7.tisuUTR5s.txt.distractors.bed"),50);
			
		LocatedGeneDb refseqGenes = LocatedGeneDb.generateDb(TaxonomyUniverse.getHuman(), "hg19.refseq_genes.01012013.txt");
		refseqGenes.removeNonCoding(0);
		BasicSequenceContainer.fromFASTA("/home/labs/examplelab/shared/data/lincComp/hg19.coding.fa.gz", OutputUtilities.CompressionType.GZIP);
		
		LocatedGeneDb mmRefseqGenes = LocatedGeneDb.generateDb(TaxonomyUniverse.getHuman(), "lincs/neuro/mm9.refseq_genes.072712.txt");
		mmRefseqGenes.removeNonCoding(0);
		BasicSequenceContainer.fromFASTA("/home/labs/examplelab/shared/data/lincComp/mm9.coding.fa.gz", OutputUtilities.CompressionType.GZIP);
		
		LocatedGeneDb drGenes = AnalyzeDevelopmentalTFs.loadZebrafishGenes();
		drGenes.removeNonCoding(0);
		LincUtils.fetchSequences(drGenes, "zf/danRer7.2bit");
		
		// Outputs go to the given prefix plus .cdsstart.txt and .cdsend.txt.
		analyzeSequencePrefs("lincs/uORF.human.UTR5.tisuOORF.Seq", oORFTISU, "rnaloc/hg19.2bit", LincUtils.fetchSequences(oORFTISU, "rnaloc/hg19.2bit"));
		analyzeSequencePrefs("lincs/uORF.human.UTR5.allOORF.Seq", oORF, "rnaloc/hg19.2bit", LincUtils.fetchSequences(oORF, "rnaloc/hg19.2bit"));
		
		}
	
	//Load a position-to-value profile from column col (1-based) of a table file
	public void loadPhyloPProfile(String name, String filename, int col, AbstractList<SortedMap<Integer, Float>> maps, AbstractList<String> names) throws IOException {
		if (names!=null) names.add(name);
		SortedMap<Integer,Float> myMap = new TreeMap<>();
		for (String[] ss : OutputUtilities.readStringTable(filename, false)) {
			// Column 0 must parse as an integer position. A repeated position overwrites the
			// earlier value, and the TreeMap keeps positions sorted.
			myMap.put(Integer.parseInt(ss[0]), Float.parseFloat(ss[col-1]));
		}
		// When names is null, nothing is added to names, so the caller must keep names aligned
		// with maps some other way.
		maps.add(myMap);
		
	}
	
	//dir = 0: profiled around the start, dir = 1: around the stop
	public void comparePhyloPProfiles(AbstractList<SortedMap<Integer, Float>> maps, AbstractList<String> names, int start, int dir) throws IOException {
		System.out.println("ID\tOutsideCons\tInsideCons\tInsideKey\tInsideNonKey\tFrame1\tFrame2\tFrame3");
		for (int ind = 0; ind < maps.size(); ind++) {
			AbstractList<Float> outside = new ArrayList<>();
			AbstractList<Float> inside = new ArrayList<>();
			AbstractList<Float> keyCodon = new ArrayList<>();
			AbstractList<Float> posOne = new ArrayList<>();
			AbstractList<Float> posTwo = new ArrayList<>();
			AbstractList<Float> posThree = new ArrayList<>();
			AbstractList<Float> nonKeyCodon = new ArrayList<>();
			SortedMap<Integer,Float> map = maps.get(ind);
			for (int key : map.keySet()) {
				float val = maps.get(ind).get(key).floatValue();
				// With dir 0, positions before start are outside. With dir 1, positions from start
				// on are outside and the profile runs up to start.
				if ((dir==0 && key < start) || (dir==1 && key >= start)) {
					outside.add(val);
				} else {
					inside.add(val);
					// The key codon is the three positions at or after start for dir 0, or the
					// three before start for dir 1. Non-key positions begin six away from start,
					// so the three in between count only toward inside. With start 0 and dir 0,
					// keys 3..5 fall into that gap.
					if ((dir==0 && (key < start+3)) || (dir==1 && key >= start-3)) {
						keyCodon.add(val);
					} else if ((dir==0 && key >= start+6) || (dir==1 && key < start-6)) {
						nonKeyCodon.add(val);
						// With dir 1 the start-99 offset keeps the operand non-negative for keys
						// down to start-99. With start 0, key -7 gives 92%3 = 2 and goes to
						// posThree.
						int frame = (dir==0) ? (key-start)%3 : (key-(start-99))%3;
						if (frame==0) {
							posOne.add(val);
						} else if (frame==1) {
							posTwo.add(val);
						} else {
							posThree.add(val);
						}
					}
				}
			}
			// Each group is summarised by its median.
			System.out.println(names.get(ind)+"\t"+VecCalc.getPercentile(50, ListCalc.getFloatArr(outside))+"\t"+
			VecCalc.getPercentile(50, ListCalc.getFloatArr(inside))+"\t"+
			VecCalc.getPercentile(50, ListCalc.getFloatArr(keyCodon))+"\t"+
			VecCalc.getPercentile(50, ListCalc.getFloatArr(nonKeyCodon))+"\t"+
			VecCalc.getPercentile(50, ListCalc.getFloatArr(posOne))+"\t"+
			VecCalc.getPercentile(50, ListCalc.getFloatArr(posTwo))+"\t"+
			VecCalc.getPercentile(50, ListCalc.getFloatArr(posThree)));
			if (names.get(ind).equals("Human TIS lincRNA all")) {
				int i = 1;
			}
		}
	}
	
	public void comparePhyloPProfiles() throws IOException {
		AbstractList<String> startNames = new ArrayList<>();
		AbstractList<String> endNames = new ArrayList<>();
		AbstractList<SortedMap<Integer, Float>> consStarts = new ArrayList<>();
		AbstractList<SortedMap<Integer, Float>> consEnds = new ArrayList<>();
		loadPhyloPProfile("Human coding","lincs/PhyloP.GenesCDSStart.txt",2, consStarts, startNames);
		loadPhyloPProfile("Human TIS 5'UTR TISU","lincs/uORF.human.UTR5.TIS_TISU.PhyloPCDSStart.txt",2, consStarts, startNames);
		loadPhyloPProfile("Human TIS 5'UTR all","lincs/uORF.human.UTR5.TIS_TISU.PhyloPCDSStart.txt",3, consStarts, startNames);
		
		loadPhyloPProfile("Human TIS lincRNA TISU","lincs/uORF.human.linc.TIS_TISU.PhyloPCDSStart.txt",2, consStarts, startNames);
		loadPhyloPProfile("Human TIS lincRNA all","lincs/uORF.human.linc.TIS_TISU.PhyloPCDSStart.txt",3, consStarts, startNames);
		
		loadPhyloPProfile("Human RPF 5'UTR Attractor","lincs/uORF.human.UTR5.Attractor_Distractor.PhyloPCDSStart.txt",2, consStarts, startNames);
		loadPhyloPProfile("Human RPF lincRNA Attractor","lincs/uORF.human.linc.Attractor_Distractor.PhyloPCDSStart.txt",2, consStarts, startNames);
		
		
		loadPhyloPProfile("Human coding","lincs/PhyloP.GenesCDSEnd.txt",2, consEnds, endNames);
		loadPhyloPProfile("Human TIS 5'UTR TISU","lincs/uORF.human.UTR5.TIS_TISU.PhyloPCDSEnd.txt",2, consEnds, endNames);
		loadPhyloPProfile("Human TIS 5'UTR all","lincs/uORF.human.UTR5.TIS_TISU.PhyloPCDSEnd.txt",3, consEnds, endNames);
		
		loadPhyloPProfile("Human TIS lincRNA TISU","lincs/uORF.human.linc.TIS_TISU.PhyloPCDSEnd.txt",2, consEnds, endNames);
		loadPhyloPProfile("Human TIS lincRNA all","lincs/uORF.human.linc.TIS_TISU.PhyloPCDSEnd.txt",3, consEnds, endNames);
		
		loadPhyloPProfile("Human RPF 5'UTR Attractor","lincs/uORF.human.UTR5.Attractor_Distractor.PhyloPCDSEnd.txt",2, consEnds, endNames);
		loadPhyloPProfile("Human RPF lincRNA Attractor","lincs/uORF.human.linc.Attractor_Distractor.PhyloPCDSEnd.txt",2, consEnds, endNames);
		
		// Start profiles are split with dir 0 and end profiles with dir 1, both at position 0.
		comparePhyloPProfiles(consStarts, startNames, 0, 0);
		comparePhyloPProfiles(consEnds, endNames, 0, 1);
		
	}
	
	public void compareRPFProfiles() throws IOException {
		AbstractList<String> names = new ArrayList<>();
		AbstractList<SortedMap<Integer, Float>> consStarts = new ArrayList<>();
		AbstractList<SortedMap<Integer, Float>> consEnds = new ArrayList<>();
		loadPhyloPProfile("Human coding","lincs/RPF.GenesCDSStart.txt",2, consStarts, names);
		loadPhyloPProfile("Human TIS 5'UTR TISU","lincs/uORF.human.UTR5.TIS_TISU.RPFCDSStart.txt",2, consStarts, names);
		loadPhyloPProfile("Human TIS 5'UTR all","lincs/uORF.human.UTR5.TIS_TISU.RPFCDSStart.txt",3, consStarts, names);
		
		
		loadPhyloPProfile("Human RPF 5'UTR Attractor","lincs/uORF.human.UTR5.Attractor_Distractor.RPFCDSStart.txt",2, consStarts, names);
		loadPhyloPProfile("Human RPF 5'UTR Distractor","lincs/uORF.human.UTR5.Attractor_Distractor.RPFCDSStart.txt",3, consStarts, names);
		
		loadPhyloPProfile("Human RPF lincRNA Attractor","lincs/uORF.human.linc.Attractor_Distractor.RPFCDSStart.txt",2, consStarts, names);
		loadPhyloPProfile("Human RPF lincRNA Distractor","lincs/uORF.human.linc.Attractor_Distractor.RPFCDSStart.txt",3, consStarts, names);
		
		
		// Names are passed as null because the end profiles are loaded in the same order as the
		// start profiles, so one names list labels both.
		loadPhyloPProfile("Human coding","lincs/RPF.GenesCDSEnd.txt",2, consEnds, null);
		loadPhyloPProfile("Human TIS 5'UTR TISU","lincs/uORF.human.UTR5.TIS_TISU.RPFCDSEnd.txt",2, consEnds, null);
		loadPhyloPProfile("Human TIS 5'UTR all","lincs/uORF.human.UTR5.TIS_TISU.RPFCDSEnd.txt",3, consEnds, null);
		
		loadPhyloPProfile("Human RPF 5'UTR Attractor","lincs/uORF.human.UTR5.Attractor_Distractor.RPFCDSEnd.txt",2, consEnds, null);
		loadPhyloPProfile("Human RPF 5'UTR Distractor","lincs/uORF.human.UTR5.Attractor_Distractor.RPFCDSEnd.txt",3, consEnds, null);
		
		loadPhyloPProfile("Human RPF lincRNA Attractor","lincs/uORF.human.linc.Attractor_Distractor.RPFCDSEnd.txt",2, consEnds, null);
		loadPhyloPProfile("Human RPF lincRNA Distractor","lincs/uORF.human.linc.Attractor_Distractor.RPFCDSEnd.txt",3, consEnds, null);
		
		// RPF profiles are split at position -12 instead of 0.
		comparePhyloPProfiles(consStarts, names, -12, 0);
		comparePhyloPProfiles(consEnds, names, -12, 1);
	}
	
	public void processLeeLibrary(String filename) throws IOException {
		BufferedReader br = OutputUtilities.openInput(filename);
		BufferedWriter bw = OutputUtilities.openOutput(filename+".trimmed.fastq");
		
		// Input is read as 4-line FASTQ records: id, sequence, separator, quality.
		for (String id = br.readLine(); id!=null; id=br.readLine()) {
			String seq = br.readLine();
			boolean seenMM = false;
			// The scan starts 8 bases from the end, so the last 7 bases are never examined and are
			// always trimmed.
			int lastNonA = seq.length()-8;
			boolean isLastA = false;
			// Scan back over the poly-A tail, tolerating a single mismatch
			for (; lastNonA >= 0; lastNonA--) {
				if (seq.charAt(lastNonA)=='A') {
					isLastA = true;
					continue;
				}
				if (seenMM)
					break;
				seenMM = true;
				isLastA = false;
			}
			if (!isLastA)
				lastNonA++;
			// Only reads trimmed to 25..30 bases are kept. Otherwise the remaining two lines are
			// consumed so the reader stays aligned on record boundaries.
			if (lastNonA < 25 || lastNonA > 30) {
				br.readLine();
				br.readLine();
				continue;
			}
			bw.write(id+"\n");
			bw.write(seq.substring(0,lastNonA)+"\n");
			bw.write(br.readLine()+"\n");
			// Quality is cut to the same length so it still matches the sequence.
			bw.write(br.readLine().substring(0,lastNonA)+"\n");
		}
		bw.close();
		br.close();
	}
	public void identifyHumanTISites(String[] readerBase, String[] names, int[] shifts, String outRoot, boolean testLincs, boolean testUTRs) throws IOException {
		// Each sample gets two readers: the plus strand at the even index and the minus strand at
		// the odd one. The minus-strand shift is negated. The loop runs over names, so names must
		// not be longer than readerBase or shifts.
		BBFileReader[] ltmReaders = new BBFileReader[readerBase.length*2];
		BBFileReader[] cyhReaders = new BBFileReader[readerBase.length*2];
		int[] perShifts = new int[readerBase.length*2];
		for (int k =0; k < names.length; k++) {
			ltmReaders[k*2] = new BBFileReader(readerBase[k]+".LTM.plus.bw");
			ltmReaders[k*2+1] = new BBFileReader(readerBase[k]+".LTM.minus.bw");
			cyhReaders[k*2] = new BBFileReader(readerBase[k]+".CYH.plus.bw");
			cyhReaders[k*2+1] = new BBFileReader(readerBase[k]+".CYH.minus.bw");
			perShifts[k*2] = shifts[k];
			perShifts[k*2+1] = -shifts[k];
		}
		LocatedGeneDb humanManual = IdentifyRNASeqBasedLincRNAs.loadHumanManual();
		LocatedGeneDb humanGenes = AnalyzeDevelopmentalTFs.loadHumanGenes();
		if (testLincs) {
			LocatedGeneDb lincs = AnalyzeDevelopmentalTFs.loadHumanLincs();
			//Remove lincRNAs with exonic overlap to the genes
			lincs.removeExonicOverlapping(humanGenes, true);
			identifyTISites(lincs, humanManual,"/home/labs/examplelab/shared/data/lincComp/hg19.lincs.unmasked.fa.gz",outRoot + "_lincs.txt",ltmReaders,cyhReaders,perShifts,names);
		}
		if (testUTRs) {
			// This mutates humanGenes in place, so it must stay after the lincRNA filter above,
			// which runs against the gene set as loaded.
			humanGenes.removeNonCoding(0);
			identifyTISites(humanGenes, humanManual,"/home/labs/examplelab/shared/data/lincComp/hg19.coding.fa.gz",outRoot+".txt",ltmReaders,cyhReaders,perShifts,names);
		}
		
	}
	
}
