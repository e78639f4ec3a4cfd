/*
 * Finds gaps between neighbouring gene clusters on each chromosome that hold several whole linc
 * clusters, and writes them to a tab-separated report. It then reads that report back to compare
 * the expression of the lincs in each gap with that of the two flanking genes. countClustered
 * writes the report, and analyzeClusteredCoExpression reads it by its Position, Gene1, Gene2 and
 * Clusters columns, together with a combined expression table and that table's ".codingExp.txt"
 * companion. main runs only the co-expression step, so the report must already exist, as written
 * by analyzeClustering.
 */
package scripts.lincs.global;

import edu.mitetix.compbio.geneorder.GenePositionInfo;
import edu.mitetix.compbio.math.ListCalc;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import scripts.lincs.AnalyzeDevelopmentalTFs;
import scripts.lincs.LincUtils;

public class LincRNASpatialClustering
{
	/**
	 * Reports intergenic regions that hold at least minSize linc clusters and returns the lincs in them.
	 * 
	 * @throws IOException
	 */
	
	public static Set<LocatedGene> countClustered(String outFile, LocatedGeneDb lincDB, LocatedGeneDb geneDB, int minSize) throws IOException
	{
		// Collects every linc written to the report, across all chromosomes, and is the return
		// value.
		Set<LocatedGene> outSet = new HashSet<LocatedGene>();
		
		int outCount = 0;
		// Counts linc clusters only on chromosomes that appear in both databases; this is the
		// denominator of the printed ratio.
		int allClusters = 0;
		
		BufferedWriter bw = OutputUtilities.openOutput(outFile);
		bw.write("Position\tGene1\tGene2\tNClusters\tClusters\n");
		
		for(String chr : geneDB.getChrNames())
		{
			// The loop runs over geneDB's chromosome names, so chromosomes found only in lincDB
			// are never visited.
			if(!lincDB.getChrNames().contains(chr)) continue;
			
			AbstractList<SortedSet<LocatedGene>> geneClusters = LincUtils.clusterByOverlaps(geneDB, chr, true);
			AbstractList<SortedSet<LocatedGene>> lincClusters = LincUtils.clusterByOverlaps(lincDB, chr, true);
			
			allClusters += lincClusters.size();
			
			// Shared by all gaps of this chromosome, so a linc cluster can be assigned to at most
			// one gap.
			Set<LocatedGene> seenLincs = new HashSet<LocatedGene>();
			
			// Each gap lies between clusters k-1 and k, so the loop starts at 1, and a chromosome
			// with a single gene cluster yields no gap.
			for(int k=1; k<geneClusters.size(); k++)
			{
				// endPrev becomes the furthest end of any transcript in the previous cluster, and
				// startMy the earliest start in the current one.
				long endPrev = 0;
				for(LocatedGene prevGene : geneClusters.get(k-1))
				{
					endPrev = Math.max(prevGene.getEnd(), endPrev);
				}
				
				long startMy = Long.MAX_VALUE;
				for(LocatedGene gene : geneClusters.get(k))
				{
					if(gene.getIdentifier().equals("ENST00000377067")) { int i = 1; }
					
					startMy = Math.min(gene.getStart(), startMy);
				}
				
				// Narrow gaps are skipped: with endPrev 5000, a startMy of 5800 is skipped (5800 <
				// 6000), while a startMy of 6000 is kept.
				if(startMy < endPrev + 1000) continue;
				
				AbstractList<Set<LocatedGene>> clustersInThisRegion = new ArrayList<Set<LocatedGene>>();
				for(Set<LocatedGene> lincCluster : lincClusters)
				{
					boolean isIn = true;
					boolean invalid = false;
					for(LocatedGene linc : lincCluster)
					{
						if(seenLincs.contains(linc)) { invalid = true; }
						// A cluster qualifies only if every member overlaps the gap; one member
						// outside rejects the whole cluster, and a member already taken by an
						// earlier gap marks it invalid.
						if(linc.getOverlap(endPrev, startMy) == 0) { isIn = false; break; }
					}
					
					if(!invalid && isIn)
					{
						clustersInThisRegion.add(lincCluster);
						seenLincs.addAll(lincCluster);
					}
				}
				
				// Clusters accepted for a gap that falls short of minSize stay in seenLincs, so
				// they cannot count toward a later gap either.
				if(clustersInThisRegion.size() >= minSize)
				{
					// The Position column has the form chr:endPrev-startMy, which
					// analyzeClusteredCoExpression parses back with GenePositionInfo.
					bw.write(chr+":"+endPrev+"-"+startMy);
					// Gene1 and Gene2 are the first elements of the flanking sorted clusters.
					bw.write("\t"+geneClusters.get(k-1).iterator().next().getIdentifier());
					bw.write("\t"+geneClusters.get(k).iterator().next().getIdentifier());
					bw.write("\t"+String.valueOf(clustersInThisRegion.size()));
					// Writes one column per cluster with its identifiers, each followed by "$$$".
					// The next loop then adds the same number of columns holding position strings.
					for(Set<LocatedGene> cluster : clustersInThisRegion)
					{ 
						bw.write("\t");
						for(LocatedGene gene : cluster) { outSet.add(gene); bw.write(gene.getIdentifier() + "$$$"); }
					}
					for(Set<LocatedGene> cluster : clustersInThisRegion)
					{ 
						bw.write("\t");
						for(LocatedGene gene : cluster) { bw.write(gene.getPositionString() + "$$$"); }
					}
					bw.write("\n");
					
					outCount += clustersInThisRegion.size();
				}
			}			
		}
		
		bw.close();
		
		// Prints the clusters found in reported gaps against all linc clusters seen.
		System.out.println(outCount + "/" + allClusters + " are clustered");
		
		return outSet;
	}
	
	public void analyzeClusteredCoExpression() throws IOException
	{
		analyzeClusteredCoExpression("lincs/hg19.clusteredReport.txt", "lincs/neuro/hg19.combinedTable.txt");
	}
	
	/**
	 * Copies columns first through last-1 as floats, so first 5 and last 8 give 3 values; empty
	 * cells stay 0.
	 */
	public float[] fetchProfile(String[] row, int first, int last)
	{
		float[] prof = new float[last - first];
		for(int k = first; k < last; k++) 
		{
			if(!row[k].equals("")) prof[k - first] = Float.parseFloat(row[k]);
		}
		
		return prof;
	}
	
	/**
	 * Returns true at the first pair of transcripts that overlap by more than zero; if either
	 * collection is empty, it returns false.
	 */
	protected boolean doOverlap(Collection<LocatedGene> cluster1, Collection<LocatedGene> cluster2)
	{
		for(LocatedGene trans1 : cluster1) for(LocatedGene trans2 : cluster2) 
		{
			if(trans1.getOverlap(trans2.getPosition()) > 0) return true;
		}
		
		return false;
	}
	
	/**
	 * Takes the smallest absolute distance between any 5' or 3' end of one cluster and any end of
	 * the other. For example, ends 100/200 against 260/400 give 60. If either collection is empty,
	 * the result is Long.MAX_VALUE.
	 */
	protected long getMinDist(Collection<LocatedGene> cluster1, Collection<LocatedGene> cluster2)
	{
		long minDist = Long.MAX_VALUE;
		
		for(LocatedGene trans1 : cluster1) for(LocatedGene trans2 : cluster2) 
		{
			minDist = Math.min(minDist,
							   Math.min(Math.min(Math.abs(trans1.get5End()-trans2.get5End()), Math.abs(trans1.get3End()-trans2.get5End())),
									    Math.min(Math.abs(trans1.get5End()-trans2.get3End()), Math.abs(trans1.get3End()-trans2.get3End())))); 
		}
		
		return minDist;
	}
	
	/**
	 * Returns the smallest start and the largest end over both clusters; if both are empty, the
	 * result stays {Long.MAX_VALUE, 0}.
	 */
	protected long[] getBounds(Collection<LocatedGene> cluster1, Collection<LocatedGene> cluster2)
	{
		long[] bounds = new long[]{Long.MAX_VALUE, 0};
		
		for(LocatedGene trans1 : cluster1) 
		{
			bounds[0] = Math.min(trans1.getStart(), bounds[0]);
			bounds[1] = Math.max(trans1.getEnd(), bounds[1]);
		}
		
		for(LocatedGene trans2 : cluster2) 
		{
			bounds[0] = Math.min(trans2.getStart(), bounds[0]);
			bounds[1] = Math.max(trans2.getEnd(), bounds[1]);
		}
		
		return bounds;
	}
	
	/**
	 * Merges lincs per cluster, and considers value of merged portions 
	 * @param clusterFile
	 * @param combTableFile
	 * @throws IOException
	 */
	public void analyzeClusteredCoExpression(String clusterFile, String combTableFile) throws IOException
	{
		// Minimum total expression over the profile columns that each flanking gene and each linc
		// cluster must reach.
		float minSum = 1;
		
		LocatedGeneDb combDB = LocatedGeneDb.readBinary("rnaloc/hg19.combinedDB2.bin");
		
		String[][] lincTable = OutputUtilities.readStringTable(combTableFile, true);
		Map<String, String[]> lincMap = new HashMap<String, String[]>();
		// getLatestTableHeader reports the header of the most recent readStringTable call, so each
		// call must come right after its own table read.
		List<String> headers = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t")); 
		// The first cell may hold several ids separated by "|", each mapped to the same row; when
		// an id repeats, the later row wins.
		for(String[] row : lincTable) for(String id : row[0].split("\\|")) lincMap.put(id, row);
		
		String[][] codingTable = OutputUtilities.readStringTable(combTableFile + ".codingExp.txt", true);
		Map<String, String[]> codingMap = new HashMap<String, String[]>();
		List<String> codingHeaders = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t")); 
		for(String[] row : codingTable) for(String id : row[0].split("\\|")) codingMap.put(id, row);
		// Profile columns are those strictly between "Longest exon" and "Median rpkm".
		int lincFirst = headers.indexOf("Longest exon") + 1;
		int lincLast = headers.indexOf("Median rpkm");
		int tissuesCol = headers.indexOf("Enriched tissues");
		int codingFirst = codingHeaders.indexOf("Longest exon") + 1;
		int codingLast = codingHeaders.indexOf("Median rpkm");
		
		String[][] clusterTable = OutputUtilities.readStringTable(clusterFile, true);
		List<String> clusterHeaders = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t")); 
		
		BufferedWriter bw = OutputUtilities.openOutput("lincs/clusteredCoExpression.txt");
		bw.write("Position\tLength\tEffLength\tID1\tID2\tName1\tName2\tLinc clusters\tAverage lincs\tAverage1\tAverage2\tMax lincs\tMax1\tMax2");
		bw.write("\tDistsWithinLincs\tCorWithinLincs\tCorBetween\tMaxCor1\tMaxCor2\tMinMaxCor");
		for(int l=0; l<100; l++) { bw.write("\tX"); } // Header that should never be covered to get empty cells
		bw.write("\n");
		
		int multiLincGroups = 0;
		
		for(String[] row : clusterTable)
		{
			GenePositionInfo pos = GenePositionInfo.parse(row[clusterHeaders.indexOf("Position")]);
			String id1 = row[clusterHeaders.indexOf("Gene1")];
			String id2 = row[clusterHeaders.indexOf("Gene2")];
			
			if(id1.equals("ENST00000538249")) { int i = 1; }
			
			LocatedGene gene1 = combDB.getGeneByID(id1);
			LocatedGene gene2 = combDB.getGeneByID(id2);
			// Skips the gap when either flanking gene lacks a coding-expression row or is missing
			// from combDB.
			if(!codingMap.containsKey(id1) || !codingMap.containsKey(id2)) continue;
			if(gene1 == null || gene2 == null) continue;
			
			float[] prof1 = fetchProfile(codingMap.get(id1), codingFirst, codingLast);
			float[] prof2 = fetchProfile(codingMap.get(id2), codingFirst, codingLast);
			
			if(VecCalc.sum(prof1) < minSum || VecCalc.sum(prof2) < minSum) continue;
			
			AbstractList<String[]> myLincs = new ArrayList<String[]>();
			AbstractList<float[]> myLincProfs = new ArrayList<float[]>();
			AbstractList<Set<LocatedGene>> myClusters = new ArrayList<Set<LocatedGene>>();
			
			// Scans from the Clusters column up to, but not including, the last cell. The
			// position-string columns match no key in lincMap, so they leave myRow null and are
			// ignored.
			for(int ind = clusterHeaders.indexOf("Clusters"); ind < row.length-1; ind++)
			{
				String[] myRow = null;
				Set<LocatedGene> myCluster = new HashSet<LocatedGene>();
			
				for(String lincID : row[ind].split("\\$\\$\\$"))
				{
					LocatedGene linc = combDB.getGeneByID(lincID);
					// myRow is overwritten for each matching linc, so the cluster's profile comes
					// from the row of its last matched member.
					if(lincMap.containsKey(lincID) && linc != null) { myRow = lincMap.get(lincID); myCluster.add(linc); }
				}
				
				if(myRow != null)
				{
					float[] myProf = fetchProfile(myRow, lincFirst, lincLast);
					if(VecCalc.sum(myProf) < minSum) continue;
					
					myLincs.add(myRow); myLincProfs.add(myProf); myClusters.add(myCluster);
				}
			}
			
			// Correlating lincs within a gap needs at least two expressed clusters.
			if(myLincs.size() < 2) continue;
			
			float[] sumLincProf = new float[lincLast - lincFirst]; 
			// Starts the maxima at -2, below any correlation coefficient, so the first comparison
			// always replaces them.
			float maxCor1 = -2, maxCor2 = -2;
			float[] myMaxCors = new float[myLincProfs.size()];
			
			AbstractList<Float> withinCors = new ArrayList<Float>();
			AbstractList<Long> withinDists = new ArrayList<Long>();
			
			long effStart = Long.MAX_VALUE;
			long effEnd = 0;
			
			// Compute genes correlations
			for(int j = 0; j < myLincProfs.size(); j++)
			{
				float[] lincProf = myLincProfs.get(j);
				float cor1 = VecCalc.calcCorrelationCoefficient(lincProf, prof1);
				float cor2 = VecCalc.calcCorrelationCoefficient(lincProf, prof2);
				maxCor1 = Math.max(maxCor1, cor1);
				maxCor2 = Math.max(maxCor2, cor2);
				float myMax = Math.max(cor1, cor2);
				myMaxCors[j] = myMax;
				
				for(int k = 0; k < sumLincProf.length; k++) 
				{
					sumLincProf[k] += lincProf[k];
				}
				
				for(int otherIndex = j+1; otherIndex < myLincProfs.size(); otherIndex++)
				{
					// On same transcripts? Skip
					if(doOverlap(myClusters.get(j), myClusters.get(otherIndex))) continue;
					
					// The effective span grows only from pairs of clusters that do not overlap,
					// and EffLength is written as effEnd - effStart.
					long[] bounds = getBounds(myClusters.get(j), myClusters.get(otherIndex));
					effStart = Math.min(effStart, bounds[0]);
					effEnd = Math.max(effEnd, bounds[1]);
					
					float[] otherProf = myLincProfs.get(otherIndex);
					
					float wcor = VecCalc.calcCorrelationCoefficient(lincProf, otherProf);
					withinCors.add(wcor);
					withinDists.add(getMinDist(myClusters.get(j), myClusters.get(otherIndex)));
				}
			}
			
			// If every pair of clusters overlaps, no within-gap correlation exists, and the gap is
			// not reported.
			if(withinCors.isEmpty()) continue;
			
			multiLincGroups += 1;
			float betweenGeneCor = VecCalc.calcCorrelationCoefficient(prof1, prof2);
			
			bw.write(row[clusterHeaders.indexOf("Position")]+"\t"+pos.getLength()+"\t"+(effEnd - effStart)+"\t"+id1+"\t"+id2);
			// Writes the second "|"-separated field of each gene name, so every name must contain
			// at least one "|".
			bw.write("\t"+gene1.getName().split("\\|")[1]+"\t"+gene2.getName().split("\\|")[1]);
			bw.write("\t"+myLincProfs.size());
			bw.write("\t"+VecCalc.average(sumLincProf));
			bw.write("\t"+VecCalc.average(prof1));
			bw.write("\t"+VecCalc.average(prof2));
			bw.write("\t"+VecCalc.getMax(sumLincProf));
			bw.write("\t"+VecCalc.getMax(prof1));
			bw.write("\t"+VecCalc.getMax(prof2));
			bw.write("\t"+ListCalc.average(withinDists));
			bw.write("\t"+ListCalc.average(withinCors));
			bw.write("\t"+betweenGeneCor);
			bw.write("\t"+maxCor1);
			bw.write("\t"+maxCor2);
			bw.write("\t"+Math.min(maxCor1, maxCor2));
			// Appends each linc row's id cell and then its enriched-tissues cell, so the column
			// count varies and the header is padded with X columns.
			for(int ind=0; ind < myLincs.size(); ind++)
				bw.write("\t"+myLincs.get(ind)[0]);
			
			for(int ind=0; ind < myLincs.size(); ind++)
				bw.write("\t"+myLincs.get(ind)[tissuesCol]);
			
			bw.write("\n");
		}
		
		bw.close();
		
		System.out.println(multiLincGroups + " multi-linc groups");
	}
	
	public void analyzeClustering() throws IOException
	{
		LocatedGeneDb hgLincs = AnalyzeDevelopmentalTFs.loadHumanLincs();
		LocatedGeneDb hgGenes = AnalyzeDevelopmentalTFs.loadHumanGenes();
		countClustered("lincs/hg19.clusteredReport.txt", hgLincs, hgGenes, 3);
	}
	
	public static final void main(String[] args) throws IOException
	{
		LincRNASpatialClustering script = new LincRNASpatialClustering();
		// Runs only the co-expression step, on the default report and table paths.
		script.analyzeClusteredCoExpression();
	}
	
}
