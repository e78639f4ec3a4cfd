/*
 * Computes paralog and ortholog statistics for lincRNAs, with main picking one of three modes and
 * running it for each species in a comma-separated list. The analyze mode links each table row to
 * its paralog cluster IDs in an interaction graph and reports the connected components. The other
 * two modes read two BED files per species and group overlapping intervals per chromosome with
 * LincUtils.clusterByOverlaps. They then either count overlapping paralog/ortholog cluster spans
 * or measure each span's distance to the nearest binned repeat.
 */
package scripts.lincs.global;

import edu.mitetix.compbio.geneorder.GenePositionInfo;
import edu.mitetix.compbio.graph.GraphUtilities;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.InteractionSource;
import edu.mitetix.compbio.interaction.InteractionType;
import edu.mitetix.compbio.math.ListCalc;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.med.graph.Node;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import scripts.ScriptBase;
import scripts.lincs.LincUtils;

/**
 * A quick and dirty script to generate statistics about paralogs for lincRNAs
 *
 */
public class LincRNAParalogAnalysis extends ScriptBase {

	/**
	 * For each species, counts rows with paralogs and writes every connected component with its
	 * size. It then prints counts and percentages of table rows; if no row has paralogs, the last
	 * percentage is 0/0 in float arithmetic and prints as NaN.
	 */
	public void operate(String[] specs) throws IOException{
		//Generate an edge
		InteractionSource s= new InteractionSource("", "", InteractionType.GENETIC_OTHER, "", "", "", "");
		for(String spec : specs){
			String[][] table = OutputUtilities.readStringTable(spec+".combinedTable.txt", true);
			// Read right after readStringTable so the header belongs to this table; if the column
			// name is absent, indexOf gives -1 and row[paraInd] throws.
			List<String> headers = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
			int paraInd = headers.indexOf("Inter-cluster paralog cluster numbers");
			InteractionMap im = new InteractionMap("-");
			int withParalog = 0;
			for(String[] row :table){
				String paralogs = row[paraInd];
				if(paralogs.isEmpty())
					continue;
				withParalog++;
				// The cell is a bracketed list: substring drops the first and last characters, so
				// "[3, 7]" yields "3" and "7", while "[]" yields one empty string, which the check
				// skips.
				for(String clusterID : paralogs.substring(1,paralogs.length()-1).split(", ")){
					if(!clusterID.isEmpty())
						im.addInteractionSource(row[0],clusterID, s, false, "");
				}
			}
			
			// Rows that share a cluster ID, directly or through a chain of rows and clusters, fall
			// into one component, so a component holds both row IDs and cluster IDs.
			AbstractList<Set<Node>> ccs = GraphUtilities.getConnectedComponents(im);
			BufferedWriter bw = OutputUtilities.openOutput(spec+".paralogClusters.txt");
			for(Set<Node> cc : ccs){
				bw.write(cc.size()+"\t"+cc.toString()+"\n");
			}
			bw.close();
			
			System.out.println(spec+"\t"+withParalog+"\t"+
						String.format("%3.2f", 100.0f*withParalog/table.length)+"\t"+
						ccs.size()+"\t"+
						String.format("%3.2f", 100.0f*ccs.size()/table.length)+"\t"+
						String.format("%3.2f", 100.0f*ccs.size()/withParalog));
		}
	}
	
	/**
	 * Only chromosomes present in both BED files are examined, and every ortholog cluster span is
	 * compared with every paralog cluster span there. Overlaps are counted per pair, so one
	 * ortholog span touching two paralog spans adds 2 and the percentages can pass 100.
	 */
	public void intersect(String[] specs) throws IOException{
		BufferedWriter bwStats = OutputUtilities.openOutput("paraOrthOverlap.stats.txt");
		bwStats.write("Species\tParaClusters\tOrthClusters\tOverlapping\tOverlapping of Para\tOverlapping of Orth\n");
		for(String spec : specs){
			BufferedWriter bw = OutputUtilities.openOutput(spec+".paraOrthOverlap.txt");
			LocatedGeneDb orthBED = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(),"lincRNA."+spec+".consStretch.bed");
			LocatedGeneDb paraBED = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(),"lincRNA."+spec+".paralongConsStretch.bed");
			int totalOrth=0, totalPara=0,overlapping=0;
			for(String chr : CollectionUtil.getOverlap(orthBED.getChrNames(), paraBED.getChrNames())){
				AbstractList<SortedSet<LocatedGene>> orthClusters = LincUtils.clusterByOverlaps(orthBED, chr,false);
				AbstractList<SortedSet<LocatedGene>> paraClusters = LincUtils.clusterByOverlaps(paraBED, chr,false);
				totalOrth += orthClusters.size();
				totalPara += paraClusters.size();
				for(Set<LocatedGene> orthCluster : orthClusters){
					// The span runs from the smallest start to the largest end of the cluster's
					// members; the strand is fixed to '+' since only positions are compared.
					long minStart = Long.MAX_VALUE, maxEnd = 0;
					for(LocatedGene gene : orthCluster){
						minStart = Math.min(minStart, gene.getStart());
						maxEnd = Math.max(maxEnd, gene.getEnd());
					}
					GenePositionInfo pos1 = new GenePositionInfo(chr,minStart,maxEnd,'+');
					for(Set<LocatedGene> paraCluster : paraClusters){
						// Reset for each paralog cluster, because minStart and maxEnd still hold
						// the ortholog span computed just above.
						minStart = Long.MAX_VALUE;
						maxEnd = 0;
						for(LocatedGene gene : paraCluster){
							minStart = Math.min(minStart, gene.getStart());
							maxEnd = Math.max(maxEnd, gene.getEnd());
						}
						GenePositionInfo pos2 = new GenePositionInfo(chr,minStart,maxEnd,'+');
						if(pos1.getOverlap(pos2)>0){
							overlapping++;
							bw.write(spec+"\t"+pos1+"\t"+pos2+"\n");
						}
					}
				}
			}
			bw.close();
			bwStats.write(spec+"\t"+totalPara+"\t"+totalOrth+"\t"+overlapping+"\t"+
					String.format("%3.2f", 100.0f*overlapping/totalPara)+"\t"+
					String.format("%3.2f", 100.0f*overlapping/totalOrth)+"\n");
		}
		bwStats.close();
	}
	
	/**
	 * Repeats are keyed by chromosome, then by bin number position/1,000,000, each bin holding
	 * [start, end] pairs. Returns 0 on the first overlapping repeat and otherwise the smallest gap
	 * to a repeat on either side. It returns Long.MAX_VALUE when the chromosome is absent or the
	 * scanned bins hold no repeats.
	 */
	public long computeDistanceFromRepeat(GenePositionInfo pos, Map<String, Map<Long, AbstractList<long[]>>> repeats){
		long minDist = Long.MAX_VALUE;
		if(!repeats.containsKey(pos.getChromosome()))
			return Long.MAX_VALUE;
		// Scans one bin beyond each end: for start 2,500,000 and end 3,100,000 the bins are 1
		// through 4, so repeats just across a bin boundary are still seen.
		for(long bin = pos.getStart()/1000000-1; bin <= pos.getEnd()/1000000+1; bin++){
			if(!repeats.get(pos.getChromosome()).containsKey(bin))
				continue;
			for(long[] repeat : repeats.get(pos.getChromosome()).get(bin)){
				if(pos.getOverlap(repeat[0], repeat[1])>0)
					return 0;
				if(pos.getStart()>=repeat[1])
					minDist = Math.min(pos.getStart()-repeat[1],minDist);
				else if(repeat[0]>=pos.get3End())
					minDist = Math.min(repeat[0]-pos.getEnd(),minDist);
				else{
					System.out.println("?????? "+repeat[0]+"-"+repeat[1]+"\t"+pos.getPositionString());
				}
			}
		}
		return minDist;
	}
	
	/**
	 * Clusters with no repeat found (Long.MAX_VALUE) are left out of the distance lists; the
	 * summary line gives the median (50th percentile) distance for paralog and ortholog clusters.
	 */
	public void computeDistanceFromRepeats(String[] specs) throws IOException{
		BufferedWriter bwStats = OutputUtilities.openOutput("repeatDistanceStats.txt");
		for(String spec : specs){
			BufferedWriter bw = OutputUtilities.openOutput(spec+".repeatDistances.txt");
			LocatedGeneDb orthBED = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(),"lincRNA."+spec+".consStretch.bed");
			LocatedGeneDb paraBED = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(),"lincRNA."+spec+".paralongConsStretch.bed");
			Map<String, Map<Long, AbstractList<long[]>>> repeats = LincUtils.loadBinaryRepeats(spec+".repeats.nosimple.bin");
			int totalOrth=0, totalPara=0,overlapping=0;
			AbstractList<Long> paraDists = new ArrayList<Long>();
			AbstractList<Long> orthDists = new ArrayList<Long>();
			for(String chr : CollectionUtil.getOverlap(orthBED.getChrNames(), paraBED.getChrNames())){
				AbstractList<SortedSet<LocatedGene>> orthClusters = LincUtils.clusterByOverlaps(orthBED, chr,false);
				AbstractList<SortedSet<LocatedGene>> paraClusters = LincUtils.clusterByOverlaps(paraBED, chr,false);
				totalOrth += orthClusters.size();
				totalPara += paraClusters.size();
				for(Set<LocatedGene> orthCluster : orthClusters){
					GenePositionInfo pos1 = LincUtils.constructBoundaries(orthCluster);
					long minDist1 = computeDistanceFromRepeat(pos1, repeats);
					if(minDist1<Long.MAX_VALUE){
						orthDists.add(minDist1);
					}
				}
				for(Set<LocatedGene> paraCluster : paraClusters){
					GenePositionInfo pos1 = LincUtils.constructBoundaries(paraCluster);
					long minDist1 = computeDistanceFromRepeat(pos1, repeats);
					if(minDist1<Long.MAX_VALUE){
						paraDists.add(minDist1);
					}
				}
			}
			bw.write("ParaDist\tOrthDist\n");
			// The two lists can differ in length, so rows past the end of either list are padded
			// to keep the columns aligned.
			for(int d=0; d< Math.max(paraDists.size(),orthDists.size());d++){
				if(d<paraDists.size())
					bw.write(paraDists.get(d)+"");
				if(d<orthDists.size())
					bw.write("\t"+orthDists.get(d));
				else bw.write("\t");
				bw.write("\n");
			}
			bw.close();
			float[] paraArr = ListCalc.getFloatArr(paraDists);
			float[] orthArr = ListCalc.getFloatArr(orthDists); 
			bwStats.write(spec+"\t"+totalPara+"\t"+totalOrth+"\t"+
					VecCalc.getPercentile(50, paraArr)+"\t"+
					VecCalc.getPercentile(50, orthArr)+"\n");
		}
		bwStats.close();
	}

	/**
	 * args[0] selects the mode and args[1] is the comma-separated species list; an unrecognised
	 * mode does nothing.
	 */
	public static final void main(String[] args) throws IOException {
		LincRNAParalogAnalysis script = new LincRNAParalogAnalysis();
		if(args[0].equals("analyze"))
			script.operate(args[1].split(","));
		else if(args[0].equals("intersect")){
			script.intersect(args[1].split(","));
		} else if(args[0].equals("distance_repeats")){
			script.computeDistanceFromRepeats(args[1].split(","));
		}
	}

}
