package edu.mitetix.compbio.chipseq;

import edu.mitetix.compbio.ds.ChipSeqList;
import edu.mitetix.compbio.ds.ChipSeqPeakData;
import edu.mitetix.compbio.ds.GeneData;
import edu.mitetix.compbio.ds.GeneList;
import edu.mitetix.compbio.ds.GeneSet;
import edu.mitetix.compbio.ds.GeneSetsContainer;
import edu.mitetix.compbio.util.StringOps;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.JOptionPane;

/**
 *         This class enables parsing ChIP-Seq results provided in files (each file per sample)
 * 		   of gff or annotated BED file formats.
 * 		   The parser uses RefGenomeBuilder files that were extracted from the UCSC data.
 * 		   It will parse every chromosome available for the specified organism.
 * 		   Since gff file does not contain a gene symbol for each peak, the parser uses RefGenomeBuilder.
 *  	   to retrieve the nearest genes.
 *         The interval value can be specified as the top k closest genes to each peak and to restrict the distance from the peak.
 */
public class ChipSeqReader extends chipSeqUtils {

	private String fileName;
	private boolean success = true;
	private boolean hasSymbols = false;
	private String msg = "";

	private String delim="\t";
	private int numOfPeaks=0, numOfAssociatedGenes=0;
	private Set<String> uniqueAssociatedGenes=new HashSet<String>();
	private HashMap<String,Integer> geneToPeakCount=new HashMap<String, Integer>();
	private Double[] distributions;
	private boolean isStranded=false;
	private TreeMap<String, Integer> geneToPos=new TreeMap<String, Integer>();

	private double maxScore=0;
	private double minQval=Double.MAX_VALUE;
	private int totalHits=0;
	private int skippedRecord=0;

	private boolean isGff=false;
	
	private  int topNumberOfClosestGenes=1;
	private int distanceBound=1*1000000;
	private boolean addScore=false;

	/**
	 * The method parses Chip-Seq bed/gff files
	 *  
	 * @param inFileName - path to chip-Seq peaks file
	 * @param chipSeqPeaksList- the list where the chip-Seq peaks are populated
	 * @param pathToRefGenomeFolder- the folder (path) with the RefGenomeBuilder files
 	 * @param startPos - the column number of the start coordinates of the chip-Seq peak
	 * @param endPos- the column number of the end coordinates of the chip-Seq peak
	 * @param endType- the column number of the strand (+ or -) of the chip-Seq peak
	 * @param newChipSeq- the chip-Seq dataset (result from chip-Seq experiment)
	 * @param inGeneUniv - the GeneSet that holds the gene IDs as a universe
	 * @param orgId - The organism tax_ID
	 * @param topKclosestGenes- How many closest genes to report with respect to each peak
	 * @param limitDistance- The distance from each peak to limit the gene-search bound
	 */
	public void parseChipSeqFile(String inFileName, ChipSeqList chipSeqPeaksList, String pathToRefGenomeFolder, int startPos,
			int endPos, int endType, GeneSetsContainer newChipSeq,GeneList inGeneUniv, int orgId, int topKclosestGenes, int limitDistance) {

		String exonLocationsFile=pathToRefGenomeFolder+"positions.txt";
		String mapFile=pathToRefGenomeFolder+"conversion.txt";
		// Only these two taxon ids load knownCanonical.txt.
		if(orgId==9606 || orgId==10090){
			String ucscCanonicalFile=pathToRefGenomeFolder+"knownCanonical.txt";
			createUcscCanonicalGeneSet(ucscCanonicalFile);
		}
		
		topNumberOfClosestGenes=topKclosestGenes;
		distanceBound=limitDistance;

		this.setOrgID(orgId);
		this.setEndType(endType);
		this.setStartPos(startPos);
		this.setEndPos(endPos);
		
		createUcscToGeneMap(mapFile);
		createPositionsMap(exonLocationsFile);
		geneToPos=getGeneToPos();
		
		int numOfChrs= numOfchromosmByTaxon(orgId);
		int chrNum=0;
		
		// Only a last dot-suffix of "gff3" (any case) selects GFF columns; every other file name
		// is parsed as BED.
		if (inFileName.split("\\.")[inFileName.split("\\.").length-1].equalsIgnoreCase("GFF3")){
			isGff=true;	
		}
		
		try (BufferedReader bfr= new BufferedReader(new FileReader(inFileName))){
			String nextLine;

			int line=0;
			int peak=0;//peak cannot be the line counter because the parser removes unsupported chromosomes 
			
			String prevStrand="",currentStrand="";
			double prevScore=0, prevQval=minQval;


			while ((nextLine=bfr.readLine())!= null){
				line++;
				// Counts every line read, including lines later skipped for an unsupported
				// chromosome.
				numOfPeaks++;

				String [] lineArr = StringOps.split(nextLine,delim);
				// BED lines need at least 3 fields and GFF lines at least 5. The first short line
				// stops the whole parse with msg set.
				if (lineArr.length < 3){
					msg="Unexpected file format, line #"+ line+ " contains "+Integer.toString(lineArr.length)+" fields (expecting BED/GFF3 format).";
					success = false;
					return;
				}
				if(isGff) {
					if (lineArr.length < 5){
						msg="Unexpected file format, line #"+ line+ " contains "+Integer.toString(lineArr.length)+" fields (expecting BED/GFF3 format).";
						success = false;
						return;
					}
				}

				String chrName=lineArr[0];
				if (chrName==null)
					continue;
				
				String chrStart="",chrEnd="";
				// Positions are in columns 1 and 2 for BED, and 3 and 4 for GFF. They are only
				// checked as ints and are stored as the original strings.
				if (!isGff){
					chrStart=lineArr[1];
					chrEnd=lineArr[2];
					try{
						Integer.parseInt(chrStart);
						Integer.parseInt(chrEnd);
					}catch (NumberFormatException e) {
						e.printStackTrace();
						msg="Unexpected file format\n In positions: "+chrStart+"\t"+chrEnd;
						success=false;
						return;
					}
				}
				else{
					chrStart=lineArr[3];
					chrEnd=lineArr[4];
					try{
						Integer.parseInt(chrStart);
						Integer.parseInt(chrEnd);
					}catch (NumberFormatException e) {
						e.printStackTrace();
						msg="Unexpected file format\n In positions: "+chrStart+"\t"+chrEnd;
						success=false;
						return;
					}
				}

				String strand="";
				double score=0;
				
				// The strand is in column 5 for BED and column 6 for GFF.
				if(lineArr.length>5){
					strand=lineArr[5];
					if (isGff)
						strand=lineArr[6];
					// peak stays 0 until the first peak is kept, so skipped lines before it keep
					// resetting the reference strand and score.
					if(peak==0)
						prevStrand=strand;
				}

				if(lineArr.length>(isGff?5:4)){
					if (!isGff){
						if (!isNumeric(lineArr[4])){
							msg="Unexpected file format\n In score: "+lineArr[4];
							success=false;
							return;
						}
						score=Double.parseDouble(lineArr[4]);
					}else{
						if (!isNumeric(lineArr[5])){
							msg="Unexpected file format\n In score: "+lineArr[5];
							success=false;
							return;
						}
						score=Double.parseDouble(lineArr[5]);
					}
	
					// addScore turns true once any score differs from the first kept peak's score.
					// With every score equal, it stays false.
					if (!isGff){
						if (peak==0)
							prevScore=score;
						else
							if (prevScore!=score)
								addScore=true;
						if (maxScore<score)
							maxScore=score;
						
					}else{//qval set
						// A GFF value of 1 or more is taken as -log10 q, so 3 becomes 0.001.
						// Values below 1 are kept as q-values.
						if (score>=1)
							score=Math.pow(10, -1*score);
						
						if (peak==0)
							prevQval=score;
						else{
							if (prevQval!=score)
								addScore=true;
						}
						if (minQval>score)
							minQval=score;
					}
						
				}else{
					if (!isGff){
						if (peak==0)
							prevScore=score;
						else
							if (prevScore!=score)
								addScore=true;
						if (maxScore<score)
							maxScore=score;
					}else{//qval set
						if (score>=1)
							score=Math.pow(10, -1*score);
						
						if (peak==0)
							prevQval=score;
						else
							if (prevQval!=score)
								addScore=true;
						if (minQval>score)
							minQval=score;
					}
				}
				
				// "chr12" splits on 'r' to give "12", and "chrX" gives "X". Names without "chr"
				// are used unchanged.
				String chr="";
				if (!chrName.contains("chr"))
					chr=chrName;
				else
					chr=chrName.split("r")[1];

				// A negative number means the chromosome is unsupported, so the line is skipped
				// and counted. Kept peaks store chrNum+1, which is undone by getChrNum()-1 below.
				chrNum=chipSeqUtils.getChrNumByTaxonAndStr(orgId,numOfChrs,chr);
				if (chrNum<0){
					skippedRecord++;
					continue;
				}
				
				// Becomes true once a kept peak's strand differs from the reference strand.
				if(!prevStrand.equals(strand))
					isStranded=true;
				
				int strandNum=0;
				ChipSeqPeakData nextPeak= new ChipSeqPeakData(chrNum+1,chrStart,chrEnd,peak, strandNum, score, null, null, 4, null);
				chipSeqPeaksList.add(nextPeak, peak++);
			}
			bfr.close();

		}catch (Exception e) {
			e.printStackTrace();
			success = false;
			return;
		}
		

		// Runs only after the whole file was read. Only YES continues; any other answer cancels.
		if (skippedRecord!=0){
		int res = JOptionPane.showConfirmDialog(null, new StringBuilder().append("Unsupported chromosomes\n").
			append(Integer.toString(skippedRecord)).append(" were skipped\n continue current session?").toString(),
					"", JOptionPane.YES_NO_OPTION);
			switch (res) {
			case JOptionPane.YES_OPTION:
				break;
			case JOptionPane.NO_OPTION:
				msg="Operation cancelled";
				success=false;
				return;
			case JOptionPane.CANCEL_OPTION:
				msg="Operation cancelled";
				success=false;
				return;
			default:
				msg="Operation cancelled";
				success=false;
				return;
			}
		}

		//populate the relevant genes for each cluster
		List<ChipSeqPeakData> listPeaks=chipSeqPeaksList.getChipList(); 
		// peak indexes getPeakDisFromTss() and getPeakToRegion(), so those lists must follow the
		// same order as listPeaks.
		for (int peak=0; peak < listPeaks.size(); peak++){
			ChipSeqPeakData nextPeak=listPeaks.get(peak);
			int strand=0;
			if(isStranded)
				strand=nextPeak.getStrand();
			else
				nextPeak.setStrand(strand);
			List<String> associatedGenesToPeak=findClosestSetOfGenes((int)nextPeak.getMiddlePeak(),nextPeak.getChrNum()-1,topNumberOfClosestGenes,distanceBound);
			totalHits+=associatedGenesToPeak.size();

			nextPeak.setDisFromTss(getPeakDisFromTss().get(peak));
			nextPeak.setRegion(getPeakToRegion().get(peak));
			nextPeak.setAssociatedGenesToPeak(associatedGenesToPeak);
			if (!associatedGenesToPeak.isEmpty()){
				List<Integer> region= getPeakToRegion().get(peak);
				associatedGenesToPeak.iterator();
				// count genes whose region code is not 6
				for (int i = 0; i < region.size(); i++) {
					if (region.get(i)!=6){
						String gene=associatedGenesToPeak.get(i);
						// The first sighting sets the count to 1. A gene listed twice for one peak
						// is counted twice.
						if (!uniqueAssociatedGenes.contains(gene)){
							uniqueAssociatedGenes.add(gene);
							geneToPeakCount.put(gene,1);
						}else{
							geneToPeakCount.put(gene, geneToPeakCount.get(gene)+1);
						}
					}
				}
			}
			nextPeak.setAssociatedGenes(associatedGenesToPeak);
		}

		// One set, named after newChipSeq, is built. Genes without a mapUcsc2GeneId entry are
		// dropped, so numOfAssociatedGenes can be smaller than uniqueAssociatedGenes.size(). Every
		// GeneData gets an empty symbol.
		Hashtable<String, GeneSet> nameToSetMap=new Hashtable<String, GeneSet>();
		ArrayList<String> setLabelsByOrder=new ArrayList<String>();
		
		
		//new set
		String setLabel=newChipSeq.getName();
		setLabelsByOrder.add(setLabel);
		String geneSymbol="";
		Iterator<String> ucscGeneIdIt= uniqueAssociatedGenes.iterator();
		GeneList set= new GeneList(setLabel);
		nameToSetMap.put(setLabel, set);
		
		try{
			while (ucscGeneIdIt.hasNext()){
				String ucscGene= ucscGeneIdIt.next();
				if (!mapUcsc2GeneId.containsKey(ucscGene))
					continue;
				String expanderGene=mapUcsc2GeneId.get(ucscGene);
				GeneData nextGene= new GeneData(expanderGene, geneSymbol, null);
				inGeneUniv.add(nextGene);
				set.add(nextGene);
			}
			
			numOfAssociatedGenes=set.size();

			for (Iterator iter=setLabelsByOrder.iterator();iter.hasNext();){			
				newChipSeq.addSet(nameToSetMap.get(iter.next().toString()));
			}


			success = true;
		} catch (Exception e) {
			e.printStackTrace();
			success=false;
		}
	}

	/**
	 * Sorts in place: int labels come first in numeric order, then the other labels in string
	 * order. Elements end up as Strings.
	 */
	private void sortSetLabels(Object[] inLabels) {
		for(int i = 0; i < inLabels.length; i++)
			inLabels[i] = new SetLabel(inLabels[i]);

		Arrays.sort(inLabels);

		for(int i = 0; i < inLabels.length; i++)
			inLabels[i] = ((SetLabel)inLabels[i]).toString();
	}

	public String getFileName() {
		return fileName;
	}

	public boolean hasSymbols() {
		return hasSymbols;
	}

	public boolean getSuccess() {
		return success;
	}

	class SetLabel implements Comparable {
		private String label;
		private boolean isIntLabel;

		public SetLabel(Object inLabel) {
			label = inLabel.toString();
			isIntLabel = StringOps.isParsableToInt(label);
		}

		@Override
		public int compareTo(Object arg0) {
			// A non-SetLabel argument always compares as greater.
			if(!(arg0 instanceof SetLabel))
				return -1;

			String arg0Str = ((SetLabel)arg0).toString();
			boolean inArg0Int = StringOps.isParsableToInt(arg0Str);

			if(isIntLabel && inArg0Int)
				return Integer.valueOf(label).compareTo(Integer.valueOf(arg0Str));
			else if(isIntLabel && !inArg0Int)
				return -1;
			else if(!isIntLabel && inArg0Int)
				return 1;

			return label.compareTo(arg0Str);
		}

		public String toString() {
			return label;
		}
	}

	public String getMsg(){
		return msg;
	}

	public void setDelimiter(String delim) {
		this.delim=delim;
	}

	public int getNumOfUniqueAssociatedGenes() {
		return numOfAssociatedGenes;
	}

	public int getNumOfPeaks() {
		return numOfPeaks;
	}

	public Set<String> getUniqueAssociatedGenes() {
		return uniqueAssociatedGenes;
	}

	public HashMap<String, Integer> getGeneToPeakCount() {
		return geneToPeakCount;
	}

	public boolean isStranded() {
		return isStranded;
	}

	public boolean isAddScore() {
		return addScore;
	}

	public double getMaxScore() {
		return maxScore;
	}

	public boolean isGff() {
		return isGff;
	}

	public double getMinQval() {
		return minQval;
	}

	public int getTotalHits() {
		return totalHits;
	}

	public int getSkippedRecord() {
		return skippedRecord;
	}

}
