/*
 * Annotates genomic hits, each written as chrom:start-end with a strand in the next column. A hit
 * is matched to the first transcript row that strictly contains it on the same chromosome, then
 * classified as exon or intron, by its place relative to the coding region, and by strand
 * agreement. One tab-separated row is written per matched hit. A map from category to distinct
 * transcript ids yields the summary printed at the end.
 */
package scripts.sequence;

import edu.mitetix.compbio.geneorder.GenePositionInfo;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import scripts.ScriptBase;

/**
 * Parses the table of genes per hit to generate a more detailed annotation of the specific coordinate in the gene,
 * and the overall ratio.
 */
public class HitAnnotator extends ScriptBase
{
	/**
	 * A set per category means a transcript matched by several hits of one category counts once.
	 */
	protected void addToCounts(Map<String, Set<String>> counts, String cat, String gene)
	{
		if (!counts.containsKey(cat))
			counts.put(cat, new HashSet<String>());
		counts.get(cat).add(gene);
	}
	
	public void operate(String filename, String outFile) throws IOException
	{
		BufferedWriter bw = OutputUtilities.openOutput(outFile);
		String[][] tableAnnot = OutputUtilities.readStringTable(OutputUtilities.openInput(getRoot()+"annotation/hsa/knownGene.txt.gz", OutputUtilities.CompressionType.GZIP), false);
		String[][] hits = OutputUtilities.readStringTable(filename, false);
		Map<String,String> known2gene = TranslationUtilities.loadMapping(getRoot() + "annotation/hsa/knownToLocusLink.txt.gz", 
				OutputUtilities.CompressionType.GZIP);
		
		Map<String, Set<String>> counts = new HashMap<String, Set<String>>();
		
		AbstractList<GenePositionInfo> genePoses = new ArrayList<GenePositionInfo>();
		// Built once in table order, so index k in genePoses matches row k of tableAnnot.
		for (int k = 0; k < tableAnnot.length; k++)
		{
			long txStart = Long.parseLong(tableAnnot[k][3]);
			long txEnd = Long.parseLong(tableAnnot[k][4]);
			String annotChrom = tableAnnot[k][1];
			char orient = tableAnnot[k][2].charAt(0);
			genePoses.add(new GenePositionInfo(annotChrom, txStart, txEnd, orient));
		}
		
		bw.write("hit\tKnownGene\tEntrezGene\tExonCount\tisExon\tSeqType\tExonIntronCount\tDistanceFromFeatureStart\tStrand\n");
		
		String[] toks = new String[2];
		for (int m = 0; m < hits.length; m++)
		{
			if (m % 100 == 0)
				System.out.println(m+"/"+hits.length);
			
			String hit = hits[m][0];
			if (hit.length() < 4)
				continue;
			// For example chr1:100-200 gives chromosome chr1, start 100, end 200.
			String chrom = hit.substring(0,hit.indexOf(':'));
			long start = Long.parseLong(hit.substring(hit.indexOf(':')+1, hit.indexOf('-')));
			long end = Long.parseLong(hit.substring(hit.indexOf('-')+1));
			GenePositionInfo hitPos = new GenePositionInfo(chrom, start, end, hits[m][1].charAt(0));
			
			for (int k = 0; k < tableAnnot.length; k++)
			{
				GenePositionInfo genePos = genePoses.get(k);
				
				// Containment is strict, so a hit sharing an endpoint with a transcript matches
				// none of its rows.
				if (hitPos.getStart() > genePos.getStart() && hitPos.getEnd() < genePos.getEnd() && genePos.getChromosome().
					equals(hitPos.getChromosome()))
				{
					int cdsStart = Integer.parseInt(tableAnnot[k][5]);
					int cdsEnd = Integer.parseInt(tableAnnot[k][6]);
					
					// Quotes are removed, and split drops the trailing empty token that a closing
					// comma would leave.
					String[] exonStartToks = tableAnnot[k][8].replaceAll("\"", "").split(",");
					String[] exonEndToks = tableAnnot[k][9].replaceAll("\"", "").split(",");
					
					String isExon = "Boundary";
					int exonIntronCount = -1;
					
					int prevExonEnd = -1;
					long startDist = -1;
					
					// Exons are scanned in order. With exons 100-200 and 300-400, a hit at 250-260
					// fails the exon test at index 0; at index 1 it lies past prevExonEnd 200 and
					// before 300, giving Intron 1 with distance 50. A hit crossing an edge stays
					// Boundary with count -1.
					for (int exonCount = 0;exonCount<exonStartToks.length;exonCount++)
					{
						int exonStart = Integer.parseInt(exonStartToks[exonCount]);
						int exonEnd = Integer.parseInt(exonEndToks[exonCount]);
						
						if (hitPos.getStart() > exonStart && hitPos.getEnd() < exonEnd)
						{
							isExon = "Exon";
							exonIntronCount = exonCount+1;
							startDist = hitPos.getStart() - exonStart;
							break;
						}
						else if (exonCount > 0 && hitPos.getStart() > prevExonEnd  && hitPos.getEnd() < exonStart)
						{
							isExon = "Intron";
							exonIntronCount = exonCount;
							startDist = hitPos.getStart() - prevExonEnd;
							break;
						}
						
						prevExonEnd = exonEnd;
					}
					
					String posType = "-";
					// Equal CDS start and end marks a transcript without a coding region. Except
					// in the final Boundary case, these branches replace the distance found by the
					// exon scan.
					if (cdsStart == cdsEnd)
					{
						posType = "Non-coding";
						startDist = hitPos.getStart()-genePos.getStart();
					}
					else if ((hitPos.getEnd() < cdsStart) && genePos.getOrientation() == '+' || 
							(hitPos.getStart() > cdsEnd) && genePos.getOrientation() == '-')
					{
						// Upstream of the coding region in transcript direction: before cdsStart
						// on '+', after cdsEnd on '-'. The distance is still measured from the
						// transcript start column value.
						posType = "5' UTR";
						startDist = hitPos.getStart()-genePos.getStart();
					}
					else if ((hitPos.getStart() > cdsEnd) && genePos.getOrientation() == '+' || 
							(hitPos.getEnd() < cdsStart) && genePos.getOrientation() == '-')
					{
						posType = "3' UTR";
						startDist = hitPos.getStart()-cdsEnd;
					}
					else if (hitPos.getStart() >= cdsStart && hitPos.getEnd() <= cdsEnd)
					{
						posType = "CDS";
						startDist = hitPos.getStart()-cdsStart;
					}
					else
						posType = "Boundary";
					
					String gene = known2gene.get(tableAnnot[k][0]);
					String strandAnnot = hitPos.getOrientation() == genePos.getOrientation() ? "Same" : "Opposite";
					String cat = posType+":"+isExon+":"+strandAnnot;
					addToCounts(counts, cat, tableAnnot[k][0]);
					bw.write(hit+"\t"+tableAnnot[k][0]+"\t"+(gene==null?"-":gene)+"\t"+tableAnnot[k][7]+"\t"+isExon+"\t"+posType+"\t"+
							exonIntronCount+"\t"+startDist+"\t"+strandAnnot+"\n");
					// Only the first containing transcript is reported per hit; hits inside no
					// transcript get no row.
					break;
					
				}
				
			
			}
		}
		bw.close();
		
		for (String cat : counts.keySet())
		{
			// The ratio counts distinct transcripts over all hit rows, including those skipped as
			// too short or left unmatched.
			System.out.println(cat+"\t"+counts.get(cat).size()+"\t"+((float)counts.get(cat).size())/hits.length);
		}
		
	}
	
	public static final void main(String[] args) throws IOException
	{
		HitAnnotator script = new HitAnnotator();
		if (args.length > 0)
			script.operate(args[0], args[1]);
		else
			script.operate("conservedHits.txt", "hit_annots.txt");
	}
}
