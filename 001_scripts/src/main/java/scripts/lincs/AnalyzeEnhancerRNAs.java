/*
 * Scans GRO-seq plus- and minus-strand bigWig coverage around candidate regions to find a split
 * point with minus-strand signal on its left and plus-strand signal on its right, then records a
 * divergent pair of transcripts: a minus-strand piece ending at the split and a plus-strand piece
 * starting there. main dispatches to analyzeGROSeq (one region per enhancer interval),
 * findEnhancerDHS (one region per DHS site, optionally filtered by enhancer overlap) or
 * analyzeENCODEEnhancers (keeps point enhancers away from genes). Both GRO-seq paths gate each
 * region with sum, then call findEnhancerMidPoint. That call fills the shared wiggle maps and eRNA
 * database and appends to per-chromosome pair and score lists. selectNonOverlappingPairs then
 * filters those lists chromosome by chromosome before all output files are written.
 */
package scripts.lincs;

import edu.mitetix.compbio.geneorder.GenePositionInfo;
import edu.mitetix.compbio.math.ListCalc;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.broad.igv.bbfile.BBFileReader;
import org.broad.igv.bbfile.BigWigIterator;
import org.broad.igv.bbfile.WigItem;

public class AnalyzeEnhancerRNAs {
	/**
	 * Adds each item's value once for every base it covers, so the result is value times length
	 * summed over items; an item spanning bases 100 to 103 with value 2 contributes 6.
	 */
	protected double sum(BBFileReader reader, GenePositionInfo region) {
		double sum = 0;
		BigWigIterator iter = reader.getBigWigIterator(region.getChromosome(), (int)region.getStart(), region.getChromosome(), (int)region.getEnd(), true);
		while (iter.hasNext()) {
			WigItem item = iter.next();
			if (item == null) { System.err.println("Null item"); continue; }
			for (int i = item.getStartBase(); i < item.getEndBase(); i++) {
				sum += item.getWigValue();
			}
		}
		return sum;
	}


	/**
	 * For each DHS on each chromosome, sums plus signal over the DHS plus regionSize downstream
	 * and minus signal over regionSize upstream, applies the minSum, signal-ratio and
	 * enhancer-overlap filters, then searches the DHS extended by regionSize on both sides for the
	 * split point.
	 */
	public void findEnhancerDHS(String groSeqBase, String enhancerBedFile, String dhsFile, double minSum, String chromSizesFile, String outBase, boolean excludeBED, int regionSize, int minSideLen, double maxSignalRatio) throws IOException {

		//read chrom sizes
		Map<String,Long> chromSizes=new HashMap<String,Long>();
		// Two-column table of chromosome name and length; every chromosome holding a DHS must be
		// listed, because its length is unboxed to clamp the extended region end.
		for(String[] ss : OutputUtilities.readStringTable(chromSizesFile, false)) {
			chromSizes.put(ss[0], Long.parseLong(ss[1]));
		}

		// Parallel per-chromosome, per-base maps of remaining plus fraction, accumulated minus
		// fraction and their score; findEnhancerMidPoint fills them and they are written as tracks
		// at the end.
		Map<String,Map<Long,Double>>[] wiggles=new Map[]{  //0=acc1 1=acc2 2=score
				new TreeMap<String,Map<Long,Double>>(),
				new TreeMap<String,Map<Long,Double>>(),
				new TreeMap<String,Map<Long,Double>>(),
		};

		LocatedGeneDb enhancers = null;
		// The literal "NONE" disables enhancer filtering and leaves enhancers null, which every
		// later enhancer check tests for.
		if(!enhancerBedFile.equals("NONE")) {
			enhancers=LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), 
					enhancerBedFile, false, 
					enhancerBedFile.endsWith(".gz")? OutputUtilities.CompressionType.GZIP : OutputUtilities.CompressionType.UNCOMPRESSED, "\t");
			System.out.println(enhancers.size() + " enhancers to analyze"); }

		LocatedGeneDb dhsDb = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), 
				dhsFile, false, 
				dhsFile.endsWith(".gz")? OutputUtilities.CompressionType.GZIP : OutputUtilities.CompressionType.UNCOMPRESSED, "\t");
		// Index 0 must be the plus track and index 1 the minus track, since sum calls and
		// findEnhancerMidPoint address them by position.
		BBFileReader[] groSeqReaders = {
				new BBFileReader(groSeqBase + ".plus.bw"),
				new BBFileReader(groSeqBase + ".minus.bw"),
		};

		BufferedWriter bwStats=OutputUtilities.openOutput(outBase + ".enhancerStats.txt");

		LocatedGeneDb eRNADB=new LocatedGeneDb(TaxonomyUniverse.getHuman());
		LocatedGeneDb eRNANonOverlappingDB=new LocatedGeneDb(TaxonomyUniverse.getHuman());
		int totalEnhancers=0;

		Set<LocatedGene> enhancersWithCoverage = new HashSet<LocatedGene>();
		int totalPairs=0, totalNonRedundant=0;

		// When an enhancer file is given, chromosomes without any enhancer are skipped entirely.
		for(String chr: dhsDb.getChrNames()) {
			if(enhancers!=null && !enhancers.getChrNames().contains(chr))
				continue;

			// Parallel lists, one score per pair, rebuilt per chromosome so overlap selection only
			// compares pairs on the same chromosome.
			AbstractList<LocatedGene[]> eRNApairs=new ArrayList<LocatedGene[]>();
			AbstractList<Double> eRNAscores=new ArrayList<Double>();

			System.out.println(chr + " " + dhsDb.getGenesByChr(chr).size());
			if(enhancers!=null)
				totalEnhancers += enhancers.getGenesByChr(chr).size();

			dhs_loop: for(LocatedGene dhs: dhsDb.getGenesByChr(chr)) {
				// Only the end is clamped to the chromosome length; a DHS at 1000-1200 with
				// regionSize 2000 gives -1000 to 3200.
				GenePositionInfo extPos=new GenePositionInfo(chr, 
						dhs.getStart()-regionSize, 
						Math.min(chromSizes.get(chr),dhs.getEnd()+regionSize), '+');
				Set<LocatedGene> myEnhancers=new HashSet<LocatedGene>();
				// Span of all enhancers overlapping the extended region, reported as maxEnd minus
				// minStart.
				long minStart = Long.MAX_VALUE; long maxEnd = 0;
				if(enhancers!=null) {
					for(LocatedGene  enhancer : enhancers.getGenesByChr(chr)) {
						if(enhancer.getOverlap(extPos) > 0) {
							myEnhancers.add(enhancer);
							minStart=Math.min(minStart, enhancer.getStart());
							maxEnd=Math.max(maxEnd, enhancer.getEnd());
						}
					}
					// Without -exclude a DHS needs at least one overlapping enhancer; with
					// -exclude it must have none.
					if((!excludeBED && myEnhancers.isEmpty()) || 
							(excludeBED && !myEnhancers.isEmpty())) 
						continue dhs_loop;
				}

				// Plus signal is taken from the DHS rightward and minus signal from the DHS
				// leftward, the layout expected for transcription diverging from the site.
				double sumPlus = sum(groSeqReaders[0], 
						new GenePositionInfo(chr, (int)dhs.getStart(), 
								(int)dhs.getEnd()+ regionSize, '+'));
				double sumMinus = sum(groSeqReaders[1], 
						new GenePositionInfo(chr, (int)dhs.getStart() - regionSize, 
								(int)dhs.getEnd(), '+')); 
				// Both strands must reach minSum; the ratio is larger over smaller, so sums 30 and
				// 10 give 3, and the DHS is skipped if this exceeds maxSignalRatio.
				if(Math.min(sumMinus, sumPlus) >= minSum) {
					double signalRatio= sumPlus > sumMinus? (sumPlus/sumMinus) : (sumMinus/sumPlus); 
					if(signalRatio > maxSignalRatio) continue dhs_loop; //skip

					double[] bestPosStats=findEnhancerMidPoint(groSeqReaders, extPos, dhs.getPositionString(), 
							sumPlus, sumMinus, 
							wiggles, eRNADB, eRNApairs, eRNAscores, minSideLen);
					// Null means no position scored above zero or one side of the split was
					// shorter than minSideLen; nothing is written then.
					if(bestPosStats==null) continue;

					// report statistics
					bwStats.write(dhs.getPositionString() + "\t" + myEnhancers.toString()); //may be empty
					if(!myEnhancers.isEmpty())
						bwStats.write("\t" + (maxEnd-minStart));
					else
						bwStats.write("\t\t");
					bwStats.write("\t" + sumPlus + "\t" + sumMinus);
					enhancersWithCoverage.addAll(myEnhancers);
					bwStats.write("\t" + (int)bestPosStats[0]); //best position
					bwStats.write("\t" + bestPosStats[1]); //best score
					for(int i=2; i<bestPosStats.length-2; i++)
						bwStats.write("\t" + bestPosStats[i]);
					bwStats.write("\t" + (int)bestPosStats[bestPosStats.length-2]); //firstMinusThres
					bwStats.write("\t" + (int)bestPosStats[bestPosStats.length-1]); //lastPlusThres
					bwStats.write("\n");
				}
			}

			// The non-overlapping database is shared across chromosomes, so it grows with each
			// call.
			selectNonOverlappingPairs(eRNApairs,eRNAscores,eRNANonOverlappingDB);
			totalPairs+=eRNApairs.size();
			// Assigned rather than added, because the database size is already cumulative.
			totalNonRedundant=eRNANonOverlappingDB.size();
		}
		bwStats.close();
		writeWigFile(wiggles[0],outBase + ".acc1.wig");
		writeWigFile(wiggles[1],outBase + ".acc2.wig");
		writeWigFile(wiggles[2],outBase + ".score.wig");

		LincUtils.writeBEDFile(eRNADB,outBase + ".eRNA.bed", "");
		LincUtils.writeBEDFile(eRNANonOverlappingDB,outBase + ".nooverlap.eRNA.bed", "");

		System.out.println(totalPairs + " eRNA pairs reported, including " + 
				totalNonRedundant + " non-redundant");
	}

	/**
	 * Builds a per-base table from both tracks over region, then walks bases left to right. At
	 * each base it takes the fraction of plus signal still to the right (accFrac1) and the
	 * fraction of minus signal already to the left (accFrac2), scoring sqrt(accFrac1*accFrac2);
	 * 80% and 50% give about 0.632. The split lies halfway between the best base and the next base
	 * with data. Fractions are relative to the caller's sumPlus and sumMinus, so they stay within
	 * 0 to 1 only when those totals cover the same bases as region.
	 */
	public double[] findEnhancerMidPoint(BBFileReader[] readers, 
			GenePositionInfo region, String enhancerName,
			double sumPlus, double sumMinus, 
			Map<String,Map<Long,Double>>[] wiggles,
			LocatedGeneDb eRNADB,
			AbstractList<LocatedGene[]> eRNApairs, AbstractList<Double> eRNAscores,
			int minSideLen){
		Map<Integer,double[]> posMap = new TreeMap<Integer, double[]>();

		double sum1=0, sum2;
		String chr=region.getChromosome();
		// All three maps gain a chromosome together, so checking the first one is enough.
		if(!wiggles[0].containsKey(chr))
			for(int i=0; i<wiggles.length; i++)
				wiggles[i].put(chr, new TreeMap<Long,Double>());

		//read plus & minus into the same structure
		BigWigIterator iter = readers[0].getBigWigIterator(chr, (int)region.getStart(), 
				chr, (int)region.getEnd(), true);
		while (iter.hasNext()) {
			WigItem item = iter.next();
			if (item == null) { System.err.println("Null item on chr " + chr + " start " + region.getStart() + " end " +region.getEnd()); continue; }
			for (int i = item.getStartBase(); i < item.getEndBase(); i++) {
				sum1 += item.getWigValue();
				// Layout: plus value, minus value, plus remaining, plus remaining fraction, minus
				// accumulated, minus fraction; NaN marks a strand with no data at that base. The
				// remaining plus sum already excludes the current base.
				posMap.put(i, new double[]{item.getWigValue(),Double.NaN, 
						sumPlus - sum1, (sumPlus - sum1)/sumPlus, Double.NaN, Double.NaN});
			}
		}

		iter=readers[1].getBigWigIterator(chr, (int)region.getStart(), 
				chr, (int)region.getEnd(), true);
		sum2=0;
		while (iter.hasNext()) {
			WigItem item = iter.next();
			if (item == null) { System.err.println("Null item on chr " + chr + " start " + region.getStart() + " end " +region.getEnd()); continue; }
			for (int i = item.getStartBase(); i < item.getEndBase(); i++) {
				sum2 += item.getWigValue();
				// Bases seen on both strands keep their plus fields; bases with only minus data
				// get NaN plus fields.
				if(posMap.containsKey(i)) {
					double[] stats = posMap.get(i);
					posMap.put(i, new double[]{
							stats[0], item.getWigValue(), 
							stats[2], stats[3], 
							sum2, sum2/sumMinus});
				} else
					posMap.put(i, new double[]{
							Double.NaN, item.getWigValue(), 
							Double.NaN, Double.NaN,
							sum2, sum2/sumMinus});
			}
		}

		int firstBest=0, lastBest=0;
		double[]  bestPosStats=null;
		double accSum1=sumPlus, accSum2=0,
				accFrac1=1, accFrac2=0;
		double bestScore=0;
		long firstMinusThres=-1, lastPlusThres=-1;
		int lastPos=-1;
		Map<Integer,Integer> subseqPos = new HashMap<Integer,Integer>();
		// TreeMap keys come in ascending order; on a strand with NaN at a base the last values
		// carry over, starting from all plus signal remaining and no minus signal accumulated.
		for(int pos : posMap.keySet()) {
			double[] stats = posMap.get(pos);
			if(!Double.isNaN(stats[0])) { accSum1=stats[2]; accFrac1=stats[3]; }
			if(!Double.isNaN(stats[1])) { accSum2=stats[4]; accFrac2=stats[5]; }

			// Both thresholds record the first base where the condition holds: at least 10% of
			// minus signal accumulated, or at most 10% of plus signal remaining; -1 means never
			// reached.
			if(accFrac2 >=0.1 && firstMinusThres==-1) firstMinusThres=pos;
			if(accFrac1 <=0.1 && lastPlusThres==-1)	lastPlusThres=pos;

			double score = Math.sqrt(accFrac1*accFrac2);
			// Overlapping regions on one chromosome overwrite each other's values here, so the
			// last call for a base wins.
			wiggles[0].get(chr).put((long)pos, accFrac1);
			wiggles[1].get(chr).put((long)pos, accFrac2);
			wiggles[2].get(chr).put((long)pos, score);

			// Strictly greater keeps the leftmost of tied best bases in firstBest.
			if(score>bestScore) {
				firstBest=pos; lastBest=pos; 
				bestScore=score; bestPosStats=new double[]{accSum1, accSum2, accFrac1, accFrac2};
			} else if(score==bestScore)
				lastBest=pos;
			//store all subsequent positions
			if(lastPos>-1) subseqPos.put(lastPos,pos);
			lastPos=pos;
		}

		//midpoint between the best position and the next one
		int avgBest = (subseqPos.containsKey(firstBest)? 
				(int)(0.5*(firstBest + subseqPos.get(firstBest))) : firstBest);
		// Each boundary uses its threshold only if it lies on the correct side of the split,
		// otherwise the region edge.
		long regionStart = firstMinusThres<avgBest? firstMinusThres : region.getStart();
		long regionEnd = lastPlusThres>avgBest? lastPlusThres : region.getEnd();

		LocatedGene gene1=null, gene2=null;
		if(bestPosStats==null) return null;

		//skip small regions
		int len1=(int)(avgBest-regionStart), len2=(int)(regionEnd-avgBest);
		if(len1<minSideLen || len2<minSideLen) 
			return null;

		// A minus-strand piece is added only if the split lies right of the region start, and a
		// plus-strand piece only if it lies before the last base; names carry the score with two
		// decimals.
		if(avgBest>region.getStart()) {
			gene1=eRNADB.addGene(region.getChromosome(),
					enhancerName + ":" + String.format("%3.2f", bestScore),
					regionStart, avgBest, '-', 
					enhancerName + ":" + String.format("%3.2f",bestScore),
					enhancerName + ":" + String.format("%3.2f",bestScore),
					0, 0, LincUtils.buildSingleExon(regionStart, avgBest), new HashMap<String,String>());
			setGeneColor(gene1);
		}
		if(avgBest<region.getEnd()-1) { 
			gene2=eRNADB.addGene(region.getChromosome(),
					enhancerName + ":" + String.format("%3.2f",bestScore),
					avgBest, regionEnd, '+',
					enhancerName + ":" + String.format("%3.2f",bestScore),
					enhancerName + ":" + String.format("%3.2f",bestScore),
					0, 0, LincUtils.buildSingleExon(avgBest, regionEnd), new HashMap<String,String>());
			setGeneColor(gene2);
		}
		// A pair needs both pieces; its score is the smaller of the plus signal remaining and the
		// minus signal accumulated at the best base.
		if(gene1 != null && gene2 != null) {
			eRNApairs.add(new LocatedGene[]{gene1, gene2});
			eRNAscores.add(Math.min(bestPosStats[0], bestPosStats[1]));
		}

		// Eight values: split, score, the four accumulated sums and fractions, then both
		// thresholds, as read by both callers.
		return new double[]{
				avgBest, bestScore, 
				bestPosStats[0], bestPosStats[1], 
				bestPosStats[2], bestPosStats[3],
				firstMinusThres, lastPlusThres
		};
	}

	/**
	 * Plus strand gets red, any other orientation blue, as an RGB string property.
	 */
	protected void setGeneColor(LocatedGene gene) {
		if(gene.getOrientation()=='+')
			gene.setProp("Color", "250,0,0");
		else
			gene.setProp("Color", "0,0,250");
	}

	/**
	 * Writes one-base intervals with tab-separated chromosome, start, start plus one and value,
	 * sorted by chromosome and position because both map levels are TreeMaps.
	 */
	protected void writeWigFile(Map<String, Map<Long, Double>> wiggle, String outFile) throws IOException {
		BufferedWriter bw=OutputUtilities.openOutput(outFile);
		for(String chr : wiggle.keySet())
			for(long pos: wiggle.get(chr).keySet())
				bw.write(chr + "\t" + pos + "\t" + (pos+1) + "\t" + wiggle.get(chr).get(pos) + "\n");
		bw.close();
	}

	/**
	 * Visits pairs in the order given by ranks, from its last entry back. A pair is kept unless
	 * its minus piece overlaps an already kept minus piece or its plus piece overlaps a kept plus
	 * piece; overlaps across strands are allowed.
	 */
	protected void selectNonOverlappingPairs(AbstractList<LocatedGene[]> eRNApairs,
			AbstractList<Double> eRNAscores, LocatedGeneDb outDB) {
		if(eRNApairs.isEmpty()) return;
		AbstractList<LocatedGene> selected=new ArrayList<LocatedGene>();
		double[] scoreArr = ListCalc.getDoubleArr(eRNAscores);
		int[] ranks = VecCalc.sortWithRanks(scoreArr);

		System.out.println("Will choose from " + ranks.length + " pairs");

		for(int i=scoreArr.length-1; i>=0; i--) {
			LocatedGene[] pair=eRNApairs.get(ranks[i]);
			boolean overlapsPrevious=false;
			for(LocatedGene previous: selected) {
				if(previous.getOrientation()=='-' &&
						pair[0].getOverlap(previous.getPosition())>0) {
					overlapsPrevious=true;
					break;
				}
				if(previous.getOrientation()=='+' &&
						pair[1].getOverlap(previous.getPosition())>0) {
					overlapsPrevious=true;
					break;
				}
			}
			if(!overlapsPrevious) {
				selected.add(pair[0]);
				selected.add(pair[1]);
				outDB.addGene(pair[0]);
				outDB.addGene(pair[1]);
			}
		}
		// Each kept pair added two genes to selected.
		System.out.println("Selected " + (selected.size()/2));
	}


	/**
	 * Uses each enhancer interval both for the coverage sums and as the split search region, so
	 * the fractions lie within 0 to 1 there; an enhancer needs at least minSum on each strand.
	 */
	public void analyzeGROSeq(String groSeqBase, String enhancerBedFile, double minSum,
			String outBase, int minSideLen) throws IOException {
		Map<String,Map<Long,Double>>[] wiggles=new Map[]{  //0=acc1 1=acc2 2=score
				new TreeMap<String,Map<Long,Double>>(),
				new TreeMap<String,Map<Long,Double>>(),
				new TreeMap<String,Map<Long,Double>>(),
		};
		LocatedGeneDb enhancers=LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), 
				enhancerBedFile, false, 
				enhancerBedFile.endsWith(".gz")? OutputUtilities.CompressionType.GZIP : OutputUtilities.CompressionType.UNCOMPRESSED, "\t");
		BBFileReader[] groSeqReaders = {
				new BBFileReader(groSeqBase + ".plus.bw"),
				new BBFileReader(groSeqBase + ".minus.bw"),
		};
		System.out.println(enhancers.getAllGenes().size() + " enhancers to analyze");

		BufferedWriter bwStats=OutputUtilities.openOutput(outBase + ".enhancerStats.txt");

		LocatedGeneDb eRNADB=new LocatedGeneDb(TaxonomyUniverse.getHuman());
		LocatedGeneDb eRNANonOverlappingDB=new LocatedGeneDb(TaxonomyUniverse.getHuman());
		int totalEnhancers=0, enhancersWithCoverage=0;

		for(String chr: enhancers.getChrNames()) {
			System.out.println(chr);

			AbstractList<LocatedGene[]> eRNApairs=new ArrayList<LocatedGene[]>();
			AbstractList<Double> eRNAscores=new ArrayList<Double>();

			for(LocatedGene enhancer : enhancers.getGenesByChr(chr)) {
				totalEnhancers++;
				double sumPlus = sum(groSeqReaders[0], enhancer.getPosition());
				double sumMinus = sum(groSeqReaders[1], enhancer.getPosition());
				if(sumPlus < minSum || sumMinus < minSum) continue;
				enhancersWithCoverage++;

				double[] bestPosStats=findEnhancerMidPoint(groSeqReaders, enhancer.getPosition(), enhancer.getIdentifier(), 
						sumPlus, sumMinus, 
						wiggles, eRNADB, eRNApairs, eRNAscores, minSideLen);
				if(bestPosStats==null) continue;

				// report statistics
				bwStats.write(enhancer.getIdentifier() + "\t" + enhancer.getPositionString());
				bwStats.write("\t" + enhancer.getLength());
				bwStats.write("\t" + sumPlus + "\t" + sumMinus);
				bwStats.write("\t" + (int)bestPosStats[0]); //best position
				// After the split position, writes score, the four accumulated values and both
				// thresholds as decimals.
				for(int i=1; i<bestPosStats.length; i++)
					bwStats.write("\t" + bestPosStats[i]);
				bwStats.write("\n");
			}

			selectNonOverlappingPairs(eRNApairs,eRNAscores,eRNANonOverlappingDB);
		}
		bwStats.close();
		writeWigFile(wiggles[0],outBase + ".acc1.wig");
		writeWigFile(wiggles[1],outBase + ".acc2.wig");
		writeWigFile(wiggles[2],outBase + ".score.wig");

		LincUtils.writeBEDFile(eRNADB,outBase + ".eRNA.bed", "");
		LincUtils.writeBEDFile(eRNANonOverlappingDB,outBase + ".nooverlap.eRNA.bed", "");
		System.out.println(enhancersWithCoverage + "/" + totalEnhancers + " have enough coverage on both strands");

		// Prints the conversion commands for the outputs as text; nothing is run.
		System.out.println("bedToBigBed " + outBase + ".eRNA.bed ~/ucsctracks/mm9/mm9.chrom.sizes " + outBase + ".eRNA.bb");
		System.out.println("bedToBigBed " + outBase + ".nooverlap.eRNA.bed ~/ucsctracks/mm9/mm9.chrom.sizes " + outBase + ".nooverlap.eRNA.bb");
		System.out.println("wigToBigWig " + outBase + ".acc1.wig ~/ucsctracks/mm9/mm9.chrom.sizes " + outBase + ".acc1.bw");
		System.out.println("wigToBigWig " + outBase + ".acc2.wig ~/ucsctracks/mm9/mm9.chrom.sizes " + outBase + ".acc2.bw");
		System.out.println("wigToBigWig " + outBase + ".score.wig ~/ucsctracks/mm9/mm9.chrom.sizes " + outBase + ".score.bw");
	}

	/**
	 * Reads chromosome and position from the first two columns and writes a one-base BED line for
	 * each position not within flank bases of any gene in the gene file; enhancers on chromosomes
	 * with no genes are dropped.
	 */
	public void analyzeENCODEEnhancers(String enhFile, String geneBed, int flank, String outFile) throws IOException {
		// take all enhancers that are outside a gene
		String[][] enhTab = OutputUtilities.readStringTable(enhFile, false);
		System.out.println("Reading DB");
		LocatedGeneDb db=LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), 
				geneBed, 
				true, 
				geneBed.endsWith(".gz")? OutputUtilities.CompressionType.GZIP : OutputUtilities.CompressionType.UNCOMPRESSED, "\t");
		BufferedWriter bw=OutputUtilities.openOutput(outFile);
		System.out.println("Writing " + outFile);

		for(String[] enh: enhTab) {
			String chr = enh[0]; 
			if(!db.getChrNames().contains(chr)) continue;
			long pos = Long.parseLong(enh[1]); 

			//check that this is outside a gene
			boolean inGene = false;
			// A linear scan over the chromosome's genes, stopping at the first one that covers the
			// position including flank.
			for(LocatedGene gene: db.getGenesByChr(chr))
				if(pos>=gene.getStart()-flank &&
				pos<=gene.getEnd()+flank){
					inGene=true;
					break;
				}
			if(!inGene) 
				bw.write(chr + "\t" + pos + "\t" + (pos+1) + "\t" + chr + ":" + pos + "-" + (pos+1) + "\n");
		}

		bw.close();
	}

	/**
	 * The first argument selects the mode; the positional layouts are given beside each branch.
	 */
	public static final void main(String[] args) throws IOException {
		AnalyzeEnhancerRNAs script = new AnalyzeEnhancerRNAs();

		// analyze_bed groSeqBase enhancerBed minSum outBase minSideLen
		if(args[0].equals("analyze_bed")) {
			double minSum=Double.parseDouble(args[3]);
			script.analyzeGROSeq(args[1], args[2], minSum, args[4], Integer.parseInt(args[5]));
		} else
			if(args[0].equals("encode_enh")) {
				script.analyzeENCODEEnhancers(args[1], args[2], Integer.parseInt(args[3]), args[4]);
			}
		// analyze_dhs groSeqBase enhancerBed|NONE dhsBed chromSizes outBase [-regionSize n] [-minSideLen n] [-minSum x] [-maxSignalRatio x] [-exclude]
		if(args[0].equals("analyze_dhs")) {
			AbstractList<String> argList = new ArrayList<String>();
			double minSum=1;
			int regionSize = 2000;
			int minSideLen = 0;
			double maxSignalRatio = Double.MAX_VALUE;
			boolean excludeBED=false;
			// Options may appear anywhere after the mode and each valued option consumes the next
			// argument; the rest are positional, in the order groSeqBase, enhancer BED or NONE,
			// DHS BED, chromosome sizes, output base.
			for(int argInd=1; argInd<args.length; argInd++)
				if(args[argInd].equals("-minSum")) {
					minSum= Double.parseDouble(args[++argInd]);
				} else
					if(args[argInd].equals("-minSideLen")) {
						minSideLen= Integer.parseInt(args[++argInd]);
					} else
						if(args[argInd].equals("-regionSize")) {
							regionSize = Integer.parseInt(args[++argInd]);
						} else
							if(args[argInd].equals("-maxSignalRatio")) {
								maxSignalRatio = Double.parseDouble(args[++argInd]);
							} else
								if(args[argInd].equals("-exclude"))
									excludeBED=true;
								else argList.add(args[argInd]);

			script.findEnhancerDHS(argList.get(0), argList.get(1), 
					argList.get(2), minSum, 
					argList.get(3), argList.get(4),
					excludeBED, regionSize, minSideLen, maxSignalRatio);
		}
	}

}
