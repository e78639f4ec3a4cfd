package scripts.zf;
import edu.mitetix.compbio.chipseq.PeakCollection;
import edu.mitetix.compbio.chipseq.PeakCollection.PeakOverlapType;
import edu.mitetix.compbio.geneorder.GenePositionInfo;
import edu.mitetix.compbio.math.ListCalc;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.mirna.MirFamiliesDB;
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
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import scripts.ScriptBase;

public class AnalyzeChromatinMarks extends ScriptBase{
	
	protected void mergeClusters(AbstractList<Collection<LocatedGene>> clusters)
	{
		// repeatedly merge overlapping clusters until no two clusters share a gene
		boolean foundMerge=true;
		// Each merge empties one cluster, so there are at most clusters.size() passes before no
		// two clusters share a gene.
		while(foundMerge)
		{			
			foundMerge=false;
			AbstractList<Collection<LocatedGene>> todelete=new ArrayList<Collection<LocatedGene>>();
			for(int i=0; i<clusters.size(); i++)
			{
				Collection<LocatedGene> c1=clusters.get(i);
				for(int j=0; j<i; j++)
				{
					Collection<LocatedGene> c2=clusters.get(j);
					if (CollectionUtil.sizeOverlap(c1, c2)>0)
					{
						c1.addAll(c2);
						// addAll must run before clear, or the genes of c2 are lost. Once cleared,
						// c2 overlaps nothing for the rest of this pass, so it is never merged
						// twice before removal.
						c2.clear();
						todelete.add(c2);						
						foundMerge=true;						
					}
				}
			}
			// Removal waits until the pass ends so that the indices i and j stay valid inside the
			// loops.
			if(foundMerge) clusters.removeAll(todelete);
		}
		
		AbstractList<Integer> sizes=new ArrayList<Integer>();
		int fourAndMore=0;
		
		Set<LocatedGene> inFourAndMore=new HashSet<LocatedGene>();
		
		for(int i=0; i<clusters.size(); i++)
		{
			sizes.add(clusters.get(i).size());
			// Clusters of 4 or more genes are tallied separately, and each of their genes is
			// counted once in inFourAndMore.
			if(clusters.get(i).size()>=4) 
			{
				fourAndMore++;
				inFourAndMore.addAll(clusters.get(i));
			}
		}
		System.out.println(""+clusters.size()+" clusters, "+fourAndMore+" with >=4 genes, including "+
				inFourAndMore.size()+" genes");
		
		// The loop below reads ranks from the end, so it relies on the largest cluster sizes
		// sitting at the end of ranks. Math.max(0, ...) keeps every cluster when there are fewer
		// than 20.
		int ranks[]=VecCalc.sortWithRanks(ListCalc.getComparableArr(sizes));
				
		// print the genes of the (up to) 20 largest clusters
		for(int i=ranks.length-1; i>=Math.max(0, ranks.length-20); i--)
		{
			for(LocatedGene g : clusters.get(ranks[i]))
				System.out.print(g.getName()+";");
			System.out.println("");					
		}
		
		
	}
	
	
	
	public void analyzeZFMiRNAPromoters() throws IOException
	{
		
		TaxonomyUniverse.getZebrafish();		
		new MirFamiliesDB(getRoot()+"annotation/miRNA/mb16.miFam.dat", getRoot()+"annotation/miRNA/mb16.miRNA.dat");
		LocatedGeneDb mirPosDb=LocatedGeneDb.generateDb(TaxonomyUniverse.getZebrafish(),"zf/dr7.mb16.txt");
		Map<String,GenePositionInfo> posDBMap=new HashMap<String, GenePositionInfo>();
		
		for(String chr : mirPosDb.getChrNames())
		{
			for(LocatedGene gene : mirPosDb.getGenesByChr(chr))
				posDBMap.put(gene.getIdentifier(), gene.getPosition());
		}
		
		System.out.println(""+posDBMap.size()+" miRNAs with positions");
		
		Set<String> noPAS=new HashSet<String>();
		Set<String> withPAS=new HashSet<String>();
		
		String[][] noncodingTable=OutputUtilities.readStringTable("lincs/dr7.utrReannot.noncoding.txt", false);
		for (String[] row : noncodingTable)
		{
			// The first ';'-separated token that has a position is taken as the miRNA. Rows with
			// no such token are skipped.
			String mir=null;
			for(String tok: row[0].split(";"))
			{
				if(posDBMap.containsKey(tok))
				{
					mir=tok;
					break;
				}
			}
			
			if(mir==null) 
				continue;
			
			if(mir.equals("dre-mir-92a-1"))
			{
				int breakpoint=1;
			}
			
			if(row[7].equals("No PAS"))
			{
				noPAS.add(mir);
			}
			else
			{
				if(row[7].equals("Annotated and revised") || row[7].equals("Only annotated") 
						|| row[7].equals("Only extended") || row[7].equals("extended not supported"))
					withPAS.add(mir);
			}
		}
		// A miRNA seen with both labels counts only as having a PAS. Values of row[7] not listed
		// above put it in neither set.
		noPAS.removeAll(withPAS);
		// Prints the positioned miRNAs that got no PAS classification.
		System.out.println(CollectionUtil.getSubtraction(posDBMap.keySet(),CollectionUtil.getUnion(withPAS, noPAS)));
		
		System.out.println("3P-Seq: "+withPAS.size()+" with PAS; "+noPAS.size()+" no PAS");
		
		PeakCollection consVertebrate=PeakCollection.readConservedSegments("zf/dr7.most_conserved.txt.gz", 5);
		
		PeakCollection H3K4me324h=PeakCollection.readMACS(
				"\\\\storage.example\\share\\researcher\\zf\\dr7\\H3K4me3_24h.txt", 10, null, true);
		PeakCollection H3K4me372h=PeakCollection.readMACS(
				"\\\\storage.example\\share\\researcher\\zf\\dr7\\H3K4me3_72h.txt", 10, null, true);
		PeakCollection H3K4me3Adult=PeakCollection.readMACS(
				"\\\\storage.example\\share\\researcher\\zf\\dr7\\H3K4me3_Adult.txt", 10, null, true);
		
		PeakCollection[] consPeaks=new PeakCollection[3];
		
		consPeaks[0]=new PeakCollection(H3K4me324h.getOverlappingPeaks(consVertebrate, 0.01f, PeakOverlapType.REGION_OVERLAP)[0]);		
		// Float division, so an empty peak set prints NaN instead of throwing.
		System.out.println(""+consPeaks[0].getPeakCount()+"/"+H3K4me324h.getPeakCount()+" ("+		
				(100.0f*consPeaks[0].getPeakCount()/H3K4me324h.getPeakCount())+") are conserved");

		consPeaks[1]=new PeakCollection(H3K4me372h.getOverlappingPeaks(consVertebrate, 0.01f, PeakOverlapType.REGION_OVERLAP)[0]);		
		System.out.println(""+consPeaks[1].getPeakCount()+"/"+H3K4me372h.getPeakCount()+" ("+		
				(100.0f*consPeaks[1].getPeakCount()/H3K4me372h.getPeakCount())+") are conserved");
		
		consPeaks[2]=new PeakCollection(H3K4me3Adult.getOverlappingPeaks(consVertebrate, 0.01f, PeakOverlapType.REGION_OVERLAP)[0]);		
		System.out.println(""+consPeaks[2].getPeakCount()+"/"+H3K4me3Adult.getPeakCount()+" ("+		
				(100.0f*consPeaks[2].getPeakCount()/H3K4me3Adult.getPeakCount())+") are conserved");
		
		
		// A unique peak is one that does not overlap peaks of either of the other two time points,
		// with overlap threshold 0.1.
		PeakCollection H3K4me324hUnique=H3K4me324h.subtractOverlap(H3K4me372h, 0.1, PeakOverlapType.REGION_OVERLAP);
		H3K4me324hUnique=H3K4me324hUnique.subtractOverlap(H3K4me3Adult, 0.1, PeakOverlapType.REGION_OVERLAP);
		
		PeakCollection H3K4me372hUnique=H3K4me372h.subtractOverlap(H3K4me324h, 0.1, PeakOverlapType.REGION_OVERLAP);
		H3K4me372hUnique=H3K4me372hUnique.subtractOverlap(H3K4me3Adult, 0.1, PeakOverlapType.REGION_OVERLAP);
		
		PeakCollection H3K4me3AdultUnique=H3K4me3Adult.subtractOverlap(H3K4me324h, 0.1, PeakOverlapType.REGION_OVERLAP);
		H3K4me3AdultUnique=H3K4me3AdultUnique.subtractOverlap(H3K4me372h, 0.1, PeakOverlapType.REGION_OVERLAP);
		
		BufferedWriter bw=OutputUtilities.openOutput("zf/zfMiRNAPromoters.txt");
		bw.write("miRNA\tFamily\tPositon\tStrand");
		
		String h3k4s[]=new String[]{"H3K4me3 24h","H3K4me3 72h","H3K4me3 Adult"};
		
		Set<String>[] allPeaks=new Set[h3k4s.length];
		
		for(int i=0; i<h3k4s.length; i++)
		{
			allPeaks[i]=new HashSet<String>();
			bw.write("\t"+h3k4s[i]);
			bw.write("\t"+h3k4s[i]+" conserved");
			bw.write("\t"+h3k4s[i]+" distance");
			bw.write("\t"+h3k4s[i]+" relationship to host");
		}
		bw.write("\tTotal peaks\tConserved\tInconsistent pairs\tRelationship with host promoter");
		bw.write("\tPolyadenylation site?");
		bw.write("\n");
		
		PeakCollection peakSets[][]=new PeakCollection[5][];
		peakSets[0]=new PeakCollection[]{H3K4me324h,H3K4me372h,H3K4me3Adult};
		peakSets[1]=new PeakCollection[]{H3K4me324hUnique,H3K4me372hUnique,H3K4me3AdultUnique};
		
		
		String[][] predTable=OutputUtilities.readStringTable("zf/7955.miRNA_promoters.txt", true);
		
		// The header comes from the table read most recently, so this must stay directly after the
		// readStringTable call above. Any header name used with indexOf must exist exactly, or the
		// row lookup gets index -1.
		List<String> heads=Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		int alwaysAsHost=0;
		int differFromHost=0;
		int hostInconsistent=0;
		int conserved=0;
		int mir430=0;
		int noPeakFound=0;
		int withPeak=0;
		Set<String> hosted=new HashSet<String>();
		// Indexed by the number of proper peaks, 0 to 3, one slot per time point plus zero.
		Set<String>[] properPeaks=new Set[]{
				new HashSet<String>(),new HashSet<String>(),
				new HashSet<String>(),new HashSet<String>()};
		int[] consistentPeaks=new int[4];
		Map<String,GenePositionInfo>[] mir2peak=new Map[h3k4s.length];
		for(int i=0; i<mir2peak.length; i++)
			mir2peak[i]=new HashMap<String, GenePositionInfo>();
		for(String[] row : predTable)
		{
			bw.write(""+row[0]+"\t"+row[1]+"\t"+row[3]+"\t"+row[4]);		
			// miR-430 members get only the first four columns and are left out of every count
			// below.
			if(row[1].equals("mir-430"))
			{
				mir430++;
				bw.write("\n");				
				continue;
			}			
			boolean peakFound=false;
			ArrayList<GenePositionInfo> myPeaks=new ArrayList<GenePositionInfo>();
			ArrayList<Boolean> myUnique=new ArrayList<Boolean>();
			Set<String> hostAnnots=new HashSet<String>();
			boolean isOneConserved=false;
			for(int hind=0; hind<h3k4s.length; hind++)
			{				
				String h3k4header=h3k4s[hind];
				
				String peakAnnot=row[heads.indexOf(h3k4header+" peak")];
				if(peakAnnot.equals("No peak found"))
				{
					// Four dashes keep the four columns of this time point aligned with the
					// header.
					bw.write("\t-\t-\t-\t-");
					continue;
				}				
				else
				{
					// peakFound is set before the exclusion check below, so a miRNA whose only
					// peaks are excluded still counts as having a peak, and it lands in
					// properPeaks[0].
					peakFound=true;
				}
				if(peakAnnot.length()>=38 && 
						(peakAnnot.substring(0,38).equals("Gene(s) found between H3K4me and miRNA") ||
								peakAnnot.substring(0,42).equals("3P-Seq tag found between H3K4me3 and miRNA")))
				{
					bw.write("\t-\t-\t-\t-");
					continue;
				}
				
				String hostAnnot=row[heads.indexOf(h3k4header+" Relationship to host")];
				if(!hostAnnot.equals("") && !hostAnnot.equals("-"))
					hostAnnots.add(hostAnnot);
				
				// The strand is always '+' here, whatever the miRNA strand is.
				GenePositionInfo pos=new GenePositionInfo(peakAnnot,'+');
				myPeaks.add(pos);
				mir2peak[hind].put(row[0], pos);
				allPeaks[hind].add(pos.toString());
				boolean isUnique=peakSets[1][hind].containsOverlapping(pos);
				boolean isConserved=consPeaks[hind].containsOverlapping(pos);
				isOneConserved|=isConserved;
				myUnique.add(isUnique);
				bw.write("\t"+peakAnnot+"\t"+isConserved+"\t"+row[heads.indexOf(h3k4header+" Distance")]+"\t"+
						hostAnnot);
				
			}
			if(isOneConserved)
				conserved++;
			properPeaks[myPeaks.size()].add(row[0]);
			bw.write("\t"+myPeaks.size());
			bw.write("\t"+isOneConserved);
			int inconsistentPairs=0;
			// Rows without any peak end after the Total peaks and Conserved columns.
			if(!peakFound)
			{
				noPeakFound++;
				bw.write("\n");
				continue;
			}
			if(myPeaks.isEmpty())	bw.write("\t-\t-");
			else
			{
				if(myPeaks.size()>1)
				{
					boolean inconsistentPeaks=false;
					boolean uniquePeaks=false;
					// a pair of peaks from different time points is inconsistent if they do not overlap
					for(int i=1; i<myPeaks.size(); i++)
					{
						for(int j=0; j<i; j++)						
						{
							if(myPeaks.get(i).getOverlap(myPeaks.get(j))!=0)
								continue;
							inconsistentPeaks=true;
							if (myUnique.get(i) && myUnique.get(j))
								uniquePeaks=true;						
							inconsistentPairs++;
							// Each peak i counts at most one inconsistent pair, against the first
							// earlier peak it does not overlap. Three mutually disjoint peaks
							// therefore give 2, not 3.
							break;
						}
					}
					// Only miRNAs with two or three peaks reach this point, so consistentPeaks[0]
					// and [1] stay 0.
					if(!inconsistentPeaks)
						consistentPeaks[myPeaks.size()]++;
				}
				bw.write("\t"+inconsistentPairs);
			
				if(row[6].equals(""))
					bw.write("\tNo host gene");
				else 
				{
					hosted.add(row[0]);
						
					// A host relationship is consistent only when all proper peaks carry the same
					// single annotation.
					if(hostAnnots.size()==1 && hostAnnots.iterator().next().equals("Same H3K4 as host")) 				
					{
						alwaysAsHost++;
						bw.write("\tConsitently shared promoter with host");
					}
					else if(hostAnnots.size()==1 && hostAnnots.iterator().next().equals("H3K4 differs from host"))
					{
						differFromHost++;
						bw.write("\tConsitently independent promoter");
					}
					else if (hostAnnots.size()>0)
					{
						hostInconsistent++;
						bw.write("\tIncosistent relationship with host promoter");
					}
					else
					{
						bw.write("\tNo identified peak");
					}
				}
			}
			
			bw.write("\t"+(withPAS.contains(row[0]) ? "TRUE" : "FALSE"));
			bw.write("\n");	
		}	
		bw.close();
		
		System.out.println(""+posDBMap.size()+"\tmiRNA with genomic locations in MirBase 16");
		System.out.println(""+predTable.length+"\tmiRNA were attempted");
		
		System.out.println(""+noPeakFound+"\tno peak found");
		System.out.println(""+mir430+"\tmiR-430 members");
		System.out.println(""+properPeaks[0].size()+"\tno proper peak found");
		System.out.println(""+(properPeaks[1].size()+properPeaks[2].size()+properPeaks[3].size())+"\tproper peak found");		
		System.out.println(""+(properPeaks[1].size())+"\t1 time point");
		System.out.println(""+(properPeaks[2].size())+"\t2 time points\t"+consistentPeaks[2]+"\tconsistent");
		System.out.println(""+(properPeaks[3].size())+"\t3 time points\t"+consistentPeaks[3]+"\tconsistent");
		System.out.println(""+conserved+"\t/"+(properPeaks[1].size()+properPeaks[2].size()+properPeaks[3].size())+"\tconserved");
		System.out.println(""+(hosted.size())+"\thave a host RefSeq/Ensembl");
		System.out.println(""+(alwaysAsHost)+"\tpromoter consistent with host");
		System.out.println(""+(differFromHost)+"\tindependent promoter");
		System.out.println(""+(hostInconsistent)+"\tpromoter inconsistent");
	
		Set<String> withProm=CollectionUtil.getUnion(properPeaks[1],properPeaks[2],properPeaks[3]);
		System.out.println("3P-Seq and H3K4me3 "+CollectionUtil.sizeOverlap(withProm,withPAS));
		// per time point, group the non-hosted miRNAs by their promoter peak
		for(int i=0; i<allPeaks.length; i++)
		{
			BufferedWriter bwPri=OutputUtilities.openOutput("zf/"+h3k4s[i]+".primirs.txt");
			Map<String,Set<String>> peak2mirs=new HashMap<String, Set<String>>();
			// Only non-hosted miRNAs are grouped. miRNAs sharing a peak position string form one
			// group.
			for(String mir : mir2peak[i].keySet())
			{
				if (hosted.contains(mir))
					continue;
				CollectionUtil.addToMultiMap(mir2peak[i].get(mir).getPositionString(), mir, peak2mirs);				
			}
			int fullLength=0;
			for(String pos:peak2mirs.keySet())
			{
				bwPri.write(""+pos+"\t"+peak2mirs.get(pos).toString());
				Set<String> mirsWithPAS=new TreeSet<String>();
				for(String mir : peak2mirs.get(pos))					
						if (withPAS.contains(mir))
							mirsWithPAS.add(mir);
				// fullLength counts peak groups in which at least one miRNA has a PAS.
				if(!mirsWithPAS.isEmpty())
					fullLength++;
				bwPri.write("\t"+mirsWithPAS.toString()+"\n");
			}
			
			
			bwPri.close();
			
			// allPeaks counts distinct peaks, including the peaks of hosted miRNAs.
			System.out.println(""+h3k4s[i]+" "+allPeaks[i].size()+" "+fullLength);
		}
		return;
	}
	
}
