package scripts.zf;
import edu.mitetix.compbio.chipseq.Peak;
import edu.mitetix.compbio.chipseq.PeakCollection;
import edu.mitetix.compbio.geneorder.GenePositionInfo;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.StringManipulator;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import scripts.ScriptBase;

public class NeurodAnalysis extends ScriptBase {


	/**
	 * Returns 0 when the point lies inside [start, end], ends included, and otherwise the gap to
	 * the nearer end. For start 100, end 200 and point 250 this is 50.
	 */
	protected long calcDistance(GenePositionInfo pos, long point) {
		if(point>=pos.getStart() && point<=pos.getEnd()) return 0;
		return (long) Math.min(Math.abs(pos.getStart()-point),Math.abs(pos.getEnd()-point));
	}

	// Writes for each gene read counts and the scores of peaks near the TSS
	public void analyzeInternalPeaks() throws IOException {
		PeakCollection H3K4me324hHQ = PeakCollection.readMACS("W:\\jdoe\\zf\\datasets\\H3K4_24h_peaks.txt",10,null,true);

		PeakCollection H3K4me372hHQ = PeakCollection.readMACS("W:\\jdoe\\zf\\datasets\\H3K4_72h_peaks.txt",10,null,true);

		PeakCollection NeurodHQ = PeakCollection.readMACS("W:\\jdoe\\zf\\datasets\\NeurodV2\\NeuroDV2_peaks.txt",10,null,true);


		String[][] rnaSeqTable = OutputUtilities.readStringTable("W:\\jdoe\\zf\\datasets\\reports\\rnaseq_ens.txt",true);
		List<String> rnaHeaders = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		Species zf = TaxonomyUniverse.getZebrafish();
		LocatedGeneDb zfGenes = LocatedGeneDb.generateDb(zf,"W:\\jdoe\\zf\\annotations\\dr6.refseq_genes.txt");

		Map<String,Integer> gene2ampReads = new HashMap<String,Integer>();
		for(String[] row : rnaSeqTable) {
			String refseq = row[0];
			if(row[5].charAt(0)==zfGenes.getGeneByID(refseq).getOrientation())
				continue;
			int totalReads = Integer.parseInt(row[4]) + Integer.parseInt(row[5]);
			gene2ampReads.put(refseq,totalReads);
		}

		String[][] stempleTable = OutputUtilities.readStringTable("W:\\jdoe\\zf\\datasets\\reports\\stemple.refseq.txt",true);
		List<String> stempleHeaders = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		Map<String,Double> gene2stempleReads = new HashMap<String,Double>();
		int stemple24hCol = stempleHeaders.indexOf("embryo_1dpf_all");
		for(String[] row : stempleTable) {
			if(row.length<=stemple24hCol)
				continue;
			String refseq = row[0];
			// Only rows whose strand character equals the annotated gene orientation are kept.
			if(row[5].charAt(0)!=zfGenes.getGeneByID(refseq).getOrientation())
				continue;
			gene2stempleReads.put(refseq, Double.parseDouble(row[stemple24hCol]));
		}

		String[][] intTable = OutputUtilities.readStringTable("W:\\jdoe\\zf\\datasets\\reports\\zfNeurod.internal.txt",true);
		List intHeaderList = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		int cdsReadsHeader = intHeaderList.indexOf("CDS reads");

		Map<String,Integer> gene2cdsReads = new HashMap<String, Integer>();
		for(String[] row : intTable) {
			String id = row[0];
			GenePositionInfo pos = new GenePositionInfo(row[3],row[5].charAt(0));
			int cdsReads = Integer.parseInt(row[cdsReadsHeader]);
			gene2cdsReads.put(id,cdsReads);
		}

		Map<String,Integer> posCount = new HashMap<String, Integer>();
		Map<String,double[]> gene2stats = new HashMap<String, double[]>();
		for(String chr : zfGenes.getChrNames()) {
			for(LocatedGene gene : zfGenes.getGenesByChr(chr)) {
				// Counts how often each identifier occurs across all chromosomes. gene2stats keeps
				// only the last occurrence, and the output loop drops any identifier counted more
				// than once, so this pass must finish before writing.
				if(!posCount.containsKey(gene.getIdentifier()))
					posCount.put(gene.getIdentifier(),1);
				else
					posCount.put(gene.getIdentifier(),posCount.get(gene.getIdentifier())+1);

				// The TSS is the start coordinate on '+' and the end coordinate otherwise.
				long tss = (gene.getOrientation()=='+')?gene.getStart():gene.getEnd();
				// The search is limited to the gene body widened by 2000 on each side.
				Peak closest24h = H3K4me324hHQ.findClosestUpStreamPeak(gene.getPosition(), 3000, gene.getStart()-2000, gene.getEnd()+2000);
				Peak closest72h = H3K4me372hHQ.findClosestUpStreamPeak(gene.getPosition(), 3000, gene.getStart()-2000, gene.getEnd()+2000);
				Peak closestNeurod = NeurodHQ.findClosestUpStreamPeak(gene.getPosition(), 3000, gene.getStart()-2000, gene.getEnd()+2000);

				double score24h = Double.NaN, score72h = Double.NaN, scoreNeurod = Double.NaN;
				// A peak counts only if its interval comes within 2000 of the TSS. NaN marks no
				// such peak and is written as an empty cell.
				if(closest24h!=null && calcDistance(closest24h.getPos(), tss)<2000) score24h = closest24h.getScore();
				if(closest72h!=null && calcDistance(closest72h.getPos(), tss)<2000) score72h = closest72h.getScore();
				if(closestNeurod!=null && calcDistance(closestNeurod.getPos(), tss)<2000) scoreNeurod = closestNeurod.getScore();
				gene2stats.put(gene.getIdentifier(), new double[] {score24h,score72h,scoreNeurod});
			}
		}


		BufferedWriter bw = OutputUtilities.openOutput("zf/internalStats.txt");

		for(String chr : zfGenes.getChrNames()) {
			for(LocatedGene gene : zfGenes.getGenesByChr(chr)) {
				// Genes whose identifier occurs more than once are left out of the output
				// entirely.
				if(posCount.get(gene.getIdentifier())>1) continue;
				bw.write(gene.getIdentifier() + "\t" + gene.getName() + "\t" + gene.getPosition().getPositionString());
				if(gene2cdsReads.containsKey(gene.getIdentifier())) {
					// Reads per base of the full genomic span, introns included.
					float frac = (float) gene2cdsReads.get(gene.getIdentifier()) / (float) gene.getPosition().getLength();
					bw.write("\t" + gene2cdsReads.get(gene.getIdentifier()) + "\t" + frac);

				} else {
					bw.write("\t\t");
				}
				double ampReads = Double.NaN;
				if(gene2ampReads.containsKey(gene.getIdentifier())) {
					ampReads = (float) gene2ampReads.get(gene.getIdentifier());
					bw.write("\t" + ampReads);
				} else {
					bw.write("\t");
				}
				double stempleReads = Double.NaN;
				if(gene2stempleReads.containsKey(gene.getIdentifier())) {
					double reads = gene2stempleReads.get(gene.getIdentifier());
					// Adds a pseudo-count of 1 and scales per 100 exonic bases. For example, 49
					// reads over 2000 exonic bases gives 100*50/2000 = 2.5.
					stempleReads = 100*(reads + 1) / (double) gene.getExonicLength();
					bw.write("\t" + reads + "\t" + stempleReads);
				} else {
					bw.write("\t\t");
				}
				// The ratio is written only when both read values exist; otherwise the cell is
				// empty.
				if(!Double.isNaN(stempleReads) && !Double.isNaN(ampReads)) {
					bw.write("\t" + (ampReads / stempleReads));
				} else {
					bw.write("\t");
				}
				if(gene2stats.containsKey(gene.getIdentifier())) {
					double[] stats = gene2stats.get(gene.getIdentifier());
					bw.write("\t" + (Double.isNaN(stats[0])?"":stats[0]) + "\t" + (Double.isNaN(stats[1])?"":stats[1]) + "\t" + (Double.isNaN(stats[2])?"":stats[2]));
				} else {
					bw.write("\t\t\t");
				}
				bw.write("\n");
			}
		}
		bw.close();
	}
	
	public void compareRelativePeakLocations() throws IOException {
		throw new Error("Unresolved compilation problems: \n\tThe method binSummitDists(String, AbstractList<double[]>, int, int, int, boolean, BufferedWriter) in the type NeurodAnalysis is not applicable for the arguments (String, AbstractList<double[]>, int, int, int, boolean)\n\tThe method binSummitDists(String, AbstractList<double[]>, int, int, int, boolean, BufferedWriter) in the type NeurodAnalysis is not applicable for the arguments (String, AbstractList<double[]>, int, int, int, boolean)\n\tThe method binSummitDists(String, AbstractList<double[]>, int, int, int, boolean, BufferedWriter) in the type NeurodAnalysis is not applicable for the arguments (String, AbstractList<double[]>, int, int, int, boolean)\n\tThe method binSummitDists(String, AbstractList<double[]>, int, int, int, boolean, BufferedWriter) in the type NeurodAnalysis is not applicable for the arguments (String, AbstractList<double[]>, int, int, int, boolean)\n\tThe method binSummitDists(String, AbstractList<double[]>, int, int, int, boolean, BufferedWriter) in the type NeurodAnalysis is not applicable for the arguments (String, AbstractList<double[]>, int, int, int, boolean)\n\tThe method binSummitDists(String, AbstractList<double[]>, int, int, int, boolean, BufferedWriter) in the type NeurodAnalysis is not applicable for the arguments (String, AbstractList<double[]>, int, int, int, boolean)\n\tThe method binSummitDists(String, AbstractList<double[]>, int, int, int, boolean, BufferedWriter) in the type NeurodAnalysis is not applicable for the arguments (String, AbstractList<double[]>, int, int, int, boolean)\n");
	}

	public double[] binSummitDists(String name, AbstractList<double[]> dists, int min, int max, int binSize, boolean weighted, BufferedWriter bw) throws IOException {
		double[] out = new double[(max-min)/binSize + 1];
		double totalWeight = 0;
		for(double[] score : dists) {
			// The cast truncates toward zero, so anything just below min also lands in bin 0. For
			// example, with min -300 and binSize 20, a summit at 15 gives 315/20 = bin 15, which
			// starts at 0.
			int bin = (int) ((score[0]-min)/binSize);
			// Values outside the range go to the first or last bin
			if(bin<0) bin=0;
			else if(bin>=out.length) bin=out.length-1;
			if(name.equals("mNeuroD1 P19"))
				System.out.println(score[0] + "\t" + bin + "\t" + (min+bin*binSize));
			double w=1;
			if(weighted) w=score[1];
			out[bin]+=w;
			totalWeight += w;
		}
		bw.write(name);
		// The last bin is returned but never written, so a row has (max-min)/binSize columns; for
		// -300..300 by 20 that is 30, matching the header. Its weight still counts in totalWeight.
		for(int k=0; k<out.length-1; k++) {
			bw.write("\t" + ((float) out[k] / totalWeight));
		}
		bw.write("\n");

		return out;
	}

	public Map<String, PeakCollection> initPeakCollections() throws IOException {
		// A TreeMap keeps the keys sorted, so the rows for the other collections are written
		// alphabetically.
		Map<String,PeakCollection> otherTFs = new TreeMap<String, PeakCollection>();
		StringManipulator strMan = new StringManipulator() { 
			@Override
			public String manipulate(String inStr) {
				String[] toks2 = inStr.split("\\|");
				try {
					// Takes the number after the first underscore in the last '|'-separated token
					// and subtracts 66. For example, "_86" gives 20, which becomes chrX. A
					// non-numeric value returns null, but a token with no underscore throws
					// instead.
					int chrNum = Integer.parseInt(toks2[toks2.length-1].split("_")[1])-66;
					if(chrNum==20) return "chrX";
					if(chrNum==21) return "chrY";
					
					return "chr" + chrNum; 
				} catch(NumberFormatException exp) {
					return null;
				}
			}};
		otherTFs.put("HS_1", PeakCollection.readMACS("jsmith/HS_1.txt",10,null,true));		otherTFs.put("HS_2", PeakCollection.readMACS("jsmith/HS_2.txt",10,null,true));		otherTFs.put("HS_3", PeakCollection.readMACS("jsmith/HS_3.txt",10,null,true));
		otherTFs.put("CoC_2", PeakCollection.readMACS("jsmith/CoC_2.txt",10,null,true));		otherTFs.put("CoC_3", PeakCollection.readMACS("jsmith/CoC_3.txt",10,null,true));
		otherTFs.put("Control_1", PeakCollection.readMACS("jsmith/Control_1.txt",10,null,true));
		otherTFs.put("Control_2", PeakCollection.readMACS("jsmith/Control_2.txt",10,null,true));
		otherTFs.put("Control_3", PeakCollection.readMACS("jsmith/Control_3.txt",10,null,true));

		return otherTFs;
	}

	// Bins the positions of peak summits relative to nearby TSSs
	public void compareLocationToTSS() throws IOException {
		int from = -300, to = 300, step = 20;
		boolean weighted = true;
		Map<String,PeakCollection> otherTFs = initPeakCollections();
		Species mouse = TaxonomyUniverse.getMouse();
		LocatedGeneDb mouseGenes = LocatedGeneDb.generateFromEnsembl(mouse, getRoot() + "annotation/mmu/mm9.ens59.proteinCoding.txt");
		LocatedGeneDb zfGenes = LocatedGeneDb.generateDb(TaxonomyUniverse.getZebrafish(), "W:\\jdoe\\zf\\annotations\\dr7.ens60_full.txt");
		zfGenes.removeNonCoding(0);
		
		PeakCollection zfNeurodHQ = PeakCollection.readMACS("W:\\jdoe\\zf\\datasets\\NeurodV2\\NeuroDV2_peaks.txt",10,null,true);
		PeakCollection H3K4me324hHQ = PeakCollection.readMACS("\\\\fileserver.example\\solexa_lab3\\jdoe\\zf\\dr7\\H3K4me3_24h.txt",10,null,true);

		// Passing `to` as the distance limit keeps collected offsets inside the binned range.
		AbstractList<double[]> zfNeurodDists = compareLocationToTSS("zfNeuroD1", zfNeurodHQ, zfGenes, to);
		AbstractList<double[]> zfH3k424hDists = compareLocationToTSS("zfH3K4me3", H3K4me324hHQ, zfGenes, to);


		BufferedWriter bw = OutputUtilities.openOutput("zf/relativeToTSS.txt");
		bw.write("TF");																			
		// Writes the left edge of each bin, from -300 up to 280.
		for(int k=from; k<to; k+=step) {
			bw.write("\t" + k);
		}
		bw.write("\n");

		binSummitDists("zfNeuroD1", zfNeurodDists, from, to, step, weighted, bw);
		binSummitDists("zfH3K4me3", zfH3k424hDists, from, to, step, weighted, bw);
		
		for(String tf : otherTFs.keySet()) {
			AbstractList<double[]> neurodDists = compareLocationToTSS(tf, otherTFs.get(tf), mouseGenes, to);
			// Collections with fewer than 200 TSS-proximal summits get no output row.
			if(neurodDists.size()<200) continue;
			binSummitDists(tf, neurodDists, from, to, step, weighted, bw);
		}
		bw.close();
	}	
	
	public AbstractList<double[]> compareLocationToTSS(String name, PeakCollection peaks, LocatedGeneDb genes, long tssDist) {
		int overlappingPeaks = 0;
		AbstractList<double[]> relatives = new ArrayList<double[]>();
		// Only chromosomes present in both the peaks and the genes are scanned.
		for(String chr : (Set<String>) CollectionUtil.getOverlap(peaks.getChrNames(),genes.getChrNames())) {
			for(long bin : peaks.getChrMap(chr).keySet()) {
				for(Peak peak : peaks.getChrMap(chr).get(bin)) {
					for(LocatedGene gene : genes.getGenesByChr(chr)) {
						long tss = (gene.getOrientation()=='+')?gene.getStart():gene.getEnd();
						// The test is strict, so summits exactly tssDist away are dropped.
						if(Math.abs(peak.getSummitPos() - tss)<tssDist) {
							overlappingPeaks++;
							// The offset is signed along transcription, so positive means
							// downstream of the TSS on either strand. A summit near several TSSs
							// adds one entry per gene.
							relatives.add(new double[] {gene.getOrientation()=='+'?peak.getSummitPos()-tss:tss-peak.getSummitPos(), peak.getScore()});
						}
					}
				}
			}
		}
		return relatives;
	}


	/**
	 * Pairs each peak with peaks from the other collection in the same or an adjacent bin. A pair
	 * is kept when the overlap exceeds half the shorter peak's length. Each kept pair records the
	 * absolute summit distance and the geometric mean of the scores; for example, scores 4 and 9
	 * give 6.
	 */
	public AbstractList<double[]> comparePeakSummitLocation(String name1, String name2, PeakCollection peaks1, PeakCollection peaks2) {
		int overlappingPeaks = 0;
		AbstractList<double[]> relatives = new ArrayList<double[]>();
		for(String chr : (Set<String>) CollectionUtil.getOverlap(peaks1.getChrNames(),peaks2.getChrNames())) {
			for(long bin : peaks1.getChrMap(chr).keySet()) {
				for(Peak peak1 : peaks1.getChrMap(chr).get(bin)) {
					for(long bin2=bin-1; bin2<=bin+1; bin2++) {
						if(peaks2.getChrMap(chr).containsKey(bin2)) {
							for(Peak peak2 : peaks2.getChrMap(chr).get(bin2)) {
								double o = (double) peak1.getPos().getOverlap(peak2.getPos()) / Math.min(peak1.getPos().getLength(), peak2.getPos().getLength());
								if(o>0.5) {
									overlappingPeaks++;
									relatives.add(new double[] {Math.abs(peak1.getSummitPos() - peak2.getSummitPos()),
											Math.sqrt(peak1.getScore()*peak2.getScore())});
								}
							}
						}
					}
				}
			}
		}
		return relatives;
	}


	public void identifyZFEnhancers() throws IOException {
		throw new Error("Unresolved compilation problem: \n\tThe method readConservedSegments(String, int) in the type PeakCollection is not applicable for the arguments (String)\n");
	}
	
	public void identifyMouseEnhancers() throws IOException {
		throw new Error("Unresolved compilation problems: \n\tThe method evaluateAgainstGeneDB(LocatedGeneDb, GeneDivisions, boolean, boolean, boolean) in the type PeakCollection is not applicable for the arguments (LocatedGeneDb, null, boolean, boolean)\n\tThe method evaluateAgainstGeneDB(LocatedGeneDb, GeneDivisions, boolean, boolean, boolean) in the type PeakCollection is not applicable for the arguments (LocatedGeneDb, null, boolean, boolean)\n\tThe method evaluateAgainstGeneDB(LocatedGeneDb, GeneDivisions, boolean, boolean, boolean) in the type PeakCollection is not applicable for the arguments (LocatedGeneDb, null, boolean, boolean)\n\tThe method readConservedSegments(String, int) in the type PeakCollection is not applicable for the arguments (String)\n");
	}

	public void reportEnhancers(String label, Set<String> names, Set<String> otherNames, PeakCollection peaks, 
			PeakCollection otherPeaks, Set<Peak> excluded, LocatedGeneDb db, Set<String> geneNames) throws IOException {		
		throw new Error("Unresolved compilation problem: \n\tThe method findClosestGenes(LocatedGeneDb, LocatedGene, long, AbstractList<LocatedGene>, AbstractList<AnalyzeChromatinMarks.RelativePosition>, AnalyzeChromatinMarks.FlankCriterion, boolean, boolean) in the type AnalyzeChromatinMarks is not applicable for the arguments (LocatedGeneDb, GenePositionInfo, int, LocatedGene[], long[], boolean[], boolean)\n");
	}


	/**
	 * Keeps only peaks whose summit lies more than minDist outside every gene body on its
	 * chromosome. Both bounds are inclusive, so a summit exactly minDist away is excluded.
	 */
	public PeakCollection identifyEnhancerPeaks(PeakCollection peaks, LocatedGeneDb genes, long minDist) throws IOException {
		PeakCollection outSet = new PeakCollection();
		for(String chr : peaks.getChrNames()) {
			for(Long l : peaks.getChrMap(chr).keySet()) {
				long bin = l;
				for(Peak peak : peaks.getChrMap(chr).get(bin)) {
					boolean skipThis = false;
					for(LocatedGene gene : genes.getGenesByChr(chr)) {
						if(peak.getSummitPos()>=gene.getStart()-minDist && peak.getSummitPos()<=gene.getEnd()+minDist) {
							skipThis = true;
							break;
						}
					}
					if(!skipThis) outSet.addPeak(peak);
				}
			}
		}	
		return outSet;
	}



}
