/*
 * Picks mouse lncRNA genes that lie in a gene-poor stretch near a single protein-coding neighbour,
 * and writes one tab-separated row per lncRNA–neighbour pair to silcLike.txt. operate first loads
 * side tables into maps and sets: differential-expression calls per condition, Neuro2a expression,
 * GO regulator terms, ENCODE brain expression, conserved transcripts and several Hi-C domain sets.
 * It then folds the GENCODE GTF transcripts into one span per gene and sorts genes into a lncRNA
 * map and a coding map, each keyed by chromosome. For every lncRNA it measures gaps to the coding
 * genes on its chromosome, chooses a partner, and annotates the pair from the side tables.
 * findSharedDomains reports which Hi-C domain sets place both genes in one padded domain.
 */
package scripts.lincs;

import edu.mitetix.compbio.geneorder.GenePositionInfo;
import edu.mitetix.compbio.math.ListCalc;
import edu.mitetix.compbio.math.VecCalc;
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

public class FindSilcLikeLncRNAs {

	public void operate () throws IOException
	{
		
		String[] rsemFiles = {
				"RSEM_ens_wgEncodeCshlLongRnaSeqWbrainE14halfFastq.genes.results",
				"RSEM_ens_wgEncodeCshlLongRnaSeqCortexAdult8wksFastq.genes.results",
				"RSEM_ens_wgEncodeCshlLongRnaSeqFlobeAdult8wksFastq.genes.results",
				"RSEM_ens_wgEncodeCshlLongRnaSeqCbellumAdult8wksFastq.genes.results",
				"RSEM_ens_wgEncodeCshlLongRnaSeqCnsE18Fastq.genes.results",
				"RSEM_ens_wgEncodeCshlLongRnaSeqCnsE14Fastq.genes.results",
				"RSEM_ens_wgEncodeCshlLongRnaSeqCnsE11halfFastq.genes.results"
				};
		
		// deseqFiles and deseqNames are parallel arrays read by the same index, so they must keep
		// the same length and order.
		String[] deseqFiles = {
				"sciatic/transcriptome/res_gencode.day1.txt",
				"sciatic/transcriptome/res_gencode.day4.txt",
				"sciatic/transcriptome/res_gencode.day7.txt",
				"hippocampus/activity/res_gencode.E1.txt",
				"hippocampus/activity/res_gencode.E4.txt",
				"hippocampus/Greenberg/res_gencode.E1.txt",
				"hippocampus/Greenberg/res_gencode.E6.txt",
				"hippocampus/PTX/res_gencode.PTX.txt",
				"nsc/res_gencode.Neurons.txt",
				"nsc/res_gencode.Diff.txt"
				};
		
		String[] deseqNames = {
				"InjDay1",
				"InjDay4",
				"InjDay7",
				"ECT_E1",
				"ECT_E4",
				"Culture_E1",
				"Culture_E6",
				"PTX",
				"Neurons",
				"Diff"
				};
		
		// Maps each gene id to the sorted names of the conditions in which it passes the
		// thresholds below; a gene that passes none has no key.
		Map<String, SortedSet<String>> ensgInductions = new HashMap<String, SortedSet<String>>();
		
		for ( int i = 0;i<deseqNames.length;i++)
		{
			
			String[][] deseqTable = OutputUtilities.readStringTable("/home/labs/datalab/shared/data/mouse/"+deseqFiles[i], true);
			
			// A row counts when column 1 is at least 50, column 2 is above 0.41 and column 6 is at
			// most 0.05; the "NA" test on column 6 comes before its parse, so short-circuiting
			// keeps parseDouble from seeing that text.
			for (String[] deseqRow : deseqTable)
				if (Double.parseDouble(deseqRow[1]) >= 50 && Double.parseDouble(deseqRow[2]) > 0.41 && !deseqRow[6].equals("NA") && Double.parseDouble(deseqRow[6])<=0.05 )
					CollectionUtil.addToSortedMultiMap(deseqRow[0], deseqNames[i], ensgInductions);
			
		}
		
		// Looked up later by the full GENCODE gene id of both genes in a pair, and column 6 of
		// each row is written out.
		Map<String,String[]> rsemNeuro2a = OutputUtilities.loadTableMap("/home/labs/datalab/shared/data/mouse/neuro2a/RSEM_fp0.SRR1259302.genes.results",1, false);
		
		// The order of these five databases must match the labels array in findSharedDomains,
		// which pairs them by index.
		LocatedGeneDb[] bonevDomains = {
				LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getMouse(), "/home/labs/datalab/shared/data/mouse/HiC/Bonev.ES.compartments.txt", false),
				LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getMouse(), "/home/labs/datalab/shared/data/mouse/HiC/Bonev.NPC.compartments.txt", false),
				LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getMouse(), "/home/labs/datalab/shared/data/mouse/HiC/Bonev.CN.compartments.txt", false),
				LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getMouse(), "/home/labs/datalab/shared/data/mouse/HiC/Bonev.ncx.NPC.compartments.txt", false),
				LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getMouse(), "/home/labs/datalab/shared/data/mouse/HiC/Bonev.ncx.CN.compartments.txt", false)
		};
		
		Set<String> goTermsRegulators = new HashSet<String>(
			Arrays.asList(new String[] {"regulation of transcription", "chromatin"})
		);
		Map<String, SortedSet<String>> ensgRegulators = new HashMap<String, SortedSet<String>>();
		//transcriptional regulators
		for (String[] goLine: OutputUtilities.readStringTable("/home/labs/datalab/shared/data/mouse/mm10.ens95.ens2go.txt.gz", true, OutputUtilities.CompressionType.GZIP))
		{
			// Lines with fewer than four columns have no term text and are skipped, so goLine[3]
			// cannot go out of range.
			if (goLine.length >= 4)
			for (String goTerm : goTermsRegulators)
			if (goLine[3].indexOf(goTerm) > -1)
				CollectionUtil.addToSortedMultiMap(goLine[0], goLine[3], ensgRegulators);
		}
		// Diagnostic print of the regulator count and whether one fixed gene id is among them.
		System.out.println(ensgRegulators.size()+" transcriptional regulators "+ensgRegulators.keySet().contains("ENSMUSG00000063632"));
		
		
		LocatedGeneDb cortexDomains = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getMouse(), "/home/labs/datalab/shared/data/mouse/HiC/mm10.Ren_cortex.domains.bed", false);
		
		// Holds ids from column 0 of any ENCODE table where column 6 is at least 1; lookups below
		// strip the version suffix before testing membership.
		Set<String> brainExpressed = new HashSet<String>();
		for (String rsemFile : rsemFiles)
		{
			String[][] rsemTable = OutputUtilities.readStringTable("/home/labs/datalab/shared/data/mouse/ENCODE/"+rsemFile, true);
			
			for (String[] rsemRow : rsemTable)
			{
				if (Double.parseDouble(rsemRow[6]) >= 1)
					brainExpressed.add(rsemRow[0]);
			}
		}
		
		//transcripts with mouse sequence+synteny conservation
		Map<String,String[]> gencodeVsGencode = OutputUtilities.loadTableMap("/home/labs/datalab/shared/data/human/GENCODE/GENCODEvGENCODE_orthologs_v2.txt", 1, true);
		// getLatestTableHeader reads the header of the table loaded just before, so this line must
		// follow that loadTableMap call directly.
		List<String> gencodeVsGencodeHeaders = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		Set<String> conservedENST = new HashSet<String>();
		for (String[] consRow : gencodeVsGencode.values())
		{
			String consStr = consRow[gencodeVsGencodeHeaders.indexOf("Mouse Sequence+Synteny")];
			// The cell holds a bracketed list such as "[A, B]"; cutting off the first and last
			// characters and splitting on ", " gives the ids. Empty cells are skipped because
			// substring(1, -1) would throw, and "[]" is skipped because it would add an empty
			// string.
			if (!consStr.equals("[]") && !consStr.equals(""))
				conservedENST.addAll(Arrays.asList(consStr.substring(1,consStr.length() - 1).split(", ")));
		}
		
		OutputUtilities.loadTableMap("/home/labs/datalab/shared/data/human/GENCODE/gencode_orthologs_v2.txt.gz", 1, true, "\t", OutputUtilities.CompressionType.GZIP);
		Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		
		
		Map<String,Set<LocatedGene>> gencode2trans = new HashMap<String,Set<LocatedGene>>();
		// Fills gencode2trans with each gene id mapped to its transcripts.
		LincUtils.parseCuffMergeGTF("/home/labs/datalab/shared/data/mouse/gencode.vM13.annotation.gtf", OutputUtilities.CompressionType.UNCOMPRESSED, gencode2trans, false, null);
		
		Map<String,Map<String,GenePositionInfo>> lncMap = new HashMap<String,Map<String,GenePositionInfo>>();
		Map<String,Map<String,GenePositionInfo>> codingMap = new HashMap<String,Map<String,GenePositionInfo>>();
		Set<String> conservedLncRNAs = new HashSet<String>();
		
		Map<String,Set<String>> gene2Name = new HashMap<String,Set<String>>();
		
		// The gene span runs from the smallest transcript start to the largest end, and the
		// chromosome is taken from the last transcript seen. Any protein_coding transcript marks
		// the gene coding; any lincRNA or processed_transcript with more than one exon and at
		// least 200 exonic bases marks it lncRNA. A gene can be both and then enters both maps.
		for (String ensg : gencode2trans.keySet())
		{
			boolean isCoding = false;
			boolean islncRNA = false;
			long minStart = Long.MAX_VALUE;
			long maxEnd = 0;
			String chr = null;
			Set<String> names = new TreeSet<String>();
			for (LocatedGene trans : gencode2trans.get(ensg))
			{
				// A gene counts as conserved when any one of its transcript ids is in
				// conservedENST.
				if (conservedENST.contains(trans.getIdentifier()))
					conservedLncRNAs.add(ensg);
				
				if (trans.getProp("gene_type").equals("protein_coding"))
					isCoding = true;
				
				if ((trans.getProp("gene_type").equals("lincRNA") || trans.getProp("gene_type").equals("processed_transcript")) && 
						trans.sizeExons() > 1 && trans.getExonicLength() >= 200)
					islncRNA = true;
				
				if (trans.getProp("gene_name") != null && !trans.getProp("gene_name").equals(""))
					names.add(trans.getProp("gene_name")); 
				chr = trans.getChrName();
				minStart = Math.min(minStart, trans.getStart());
				maxEnd = Math.max(maxEnd, trans.getEnd());
			}
			
			gene2Name.put(ensg, names);
			
			if (islncRNA)
			{
				if (!lncMap.containsKey(chr))
					lncMap.put(chr, new HashMap<String,GenePositionInfo>());
				lncMap.get(chr).put(ensg,new GenePositionInfo(chr, minStart, maxEnd,'+'));
			}
			if (isCoding)
			{
				if (!codingMap.containsKey(chr))
					codingMap.put(chr, new HashMap<String,GenePositionInfo>());
				codingMap.get(chr).put(ensg,new GenePositionInfo(chr, minStart, maxEnd,'+'));
			}
		}
		
		BufferedWriter bw = OutputUtilities.openOutput("silcLike.txt");
		
		System.out.println("Finished mapping lncRNAs and coding");
		
		for (String chr : lncMap.keySet())
		{
			System.out.println(chr);
			for (String lncENSG : lncMap.get(chr).keySet())
			{
				// Any coding gene overlapping the lncRNA span rules the lncRNA out at once.
				boolean possible = true;
				GenePositionInfo lncPos = lncMap.get(chr).get(lncENSG);
				AbstractList<String> codingList = new ArrayList<String>();
				AbstractList<Long> codingDist = new ArrayList<Long>();
				for (String codingENSG : codingMap.get(chr).keySet())
				{
					GenePositionInfo codingPos = codingMap.get(chr).get(codingENSG);
					if (codingPos.getOverlap(lncPos) > 0)
					{
						possible = false;
						break;
					}
					// Gap to a coding gene upstream is lncStart − codingEnd, otherwise codingStart
					// − lncEnd; for a lncRNA at 500,000–520,000 and a coding gene ending at
					// 430,000 the gap is 70,000.
					if (lncPos.getStart() >= codingPos.getEnd())
					{
						codingDist.add(lncPos.getStart()-codingPos.getEnd());
						codingList.add(codingENSG);
					}
					else
					{
						codingDist.add(codingPos.getStart()-lncPos.getEnd());
						codingList.add(codingENSG);
					}
				}
				
				if (possible)
				{
					// ranks[0] and ranks[1] are used as the indices of the nearest and
					// second-nearest coding genes, so at least two coding genes on the chromosome
					// are needed.
					int[] ranks = VecCalc.sortWithRanks(ListCalc.getLongArr(codingDist));
					// Skips the lncRNA when even the nearest coding gene is 1 Mb away or more, or
					// when the second nearest is closer than 50 kb.
					if (codingDist.get(ranks[0]) >= 1000000 || codingDist.get(ranks[1]) < 50000)
						continue;
					
					String codingENSG = null;
					// The nearest gene is chosen if it is at least 50 kb away, otherwise the
					// second. With gaps of 30,000 and 80,000 the 80 kb gene is chosen; with 60,000
					// and 200,000 the nearest is chosen.
					if (codingDist.get(ranks[0]) >= 50000)
						codingENSG = codingList.get(ranks[0]);
					else if (codingDist.get(ranks[1]) >= 50000)
						codingENSG = codingList.get(ranks[1]);
					
					if (codingENSG == null)
						continue;
					
					bw.write(lncENSG+"\t"+gene2Name.get(lncENSG)+"\t"+codingENSG+"\t"+gene2Name.get(codingENSG));
					
					// GENCODE ids carry a version after the first dot, which is cut off to match
					// the ENCODE ids.
					boolean lncRNABrain = brainExpressed.contains(lncENSG.split("\\.")[0]);
					boolean codingBrain = brainExpressed.contains(codingENSG.split("\\.")[0]);
			
					
					//cortex domains
					int padSize = 25000;
					// Each cortex domain is widened by padSize on both sides. Its position string
					// serves as the key, so the shared count and overlap show the domains touched
					// by both genes.
					Set<String> lncCortexDomains = new TreeSet<String>();
					Set<String> codingCortexDomains = new TreeSet<String>();
					for (LocatedGene cortexDomain : cortexDomains.getGenesByChr(chr))
					{
						GenePositionInfo paddedPos = new GenePositionInfo(chr, cortexDomain.getStart()-padSize, cortexDomain.getEnd()+padSize, '+');
						if (paddedPos.getOverlap(codingMap.get(chr).get(codingENSG)) > 0)
							codingCortexDomains.add(paddedPos.toString());
						if (paddedPos.getOverlap(lncMap.get(chr).get(lncENSG)) > 0)
							lncCortexDomains.add(paddedPos.toString());
					}
					
					bw.write("\t"+lncMap.get(chr).get(lncENSG).getPositionString()+"\t"+codingMap.get(chr).get(codingENSG).getPositionString());
					bw.write("\t"+lncRNABrain+"\t"+codingBrain);
					bw.write("\t"+conservedLncRNAs.contains(lncENSG));
					bw.write("\t"+lncCortexDomains.size()+"\t"+codingCortexDomains.size()+"\t"+CollectionUtil.sizeOverlap(lncCortexDomains, codingCortexDomains)+
							"\t"+CollectionUtil.getOverlap(lncCortexDomains, codingCortexDomains));
					
					String bonevStr = findSharedDomains(lncMap.get(chr).get(lncENSG), codingMap.get(chr).get(codingENSG), bonevDomains, padSize).toString();
					bw.write("\t"+bonevStr);
					// Regulator terms are looked up by the coding id without its version, and an
					// absent key prints as null.
					bw.write("\t"+ensgRegulators.get(codingENSG.split("\\.")[0]));
					
					//expression
					bw.write("\t"+rsemNeuro2a.get(lncENSG)[6]+"\t"+rsemNeuro2a.get(codingENSG)[6]);
					
					//inductions
					
					bw.write("\t"+ensgInductions.get(lncENSG));
					bw.write("\t"+ensgInductions.get(codingENSG));
					// The shared induction conditions are written only when both genes have
					// entries; otherwise the column is "[]".
					bw.write("\t"+((ensgInductions.containsKey(lncENSG) && ensgInductions.containsKey(codingENSG))?
							CollectionUtil.getOverlap(ensgInductions.get(lncENSG), ensgInductions.get(codingENSG)):"[]"));
					bw.write("\n");					
					
				}
				
			}
			
			
		}
		
		// Closing the writer flushes the last buffered rows to silcLike.txt.
		bw.close();
	}
	
	/**
	 * For each labelled domain set, scans the domains on the lncRNA's chromosome and keeps those
	 * whose span, padded on both sides, overlaps both genes. The TreeMap orders labels
	 * alphabetically in the output, and when several domains qualify for one label the last one
	 * found replaces the earlier ones.
	 */
	protected Map<String,String> findSharedDomains(GenePositionInfo lncPos, GenePositionInfo codingPos, LocatedGeneDb[] bonevDomains, int padSize)
	{
		String[] names = { "ES", "NPC", "CN", "ncx:NPC", "ncx:CN" };
		
		Map<String,String> outMap = new TreeMap<String,String>();
		
		for (int i = 0;i<names.length;i++)
		{
			for (LocatedGene domain : bonevDomains[i].getGenesByChr(lncPos.getChromosome()))
			{
				
				GenePositionInfo paddedPos = new GenePositionInfo(domain.getChrName(), domain.getStart()-padSize, domain.getEnd()+padSize, '+');
				if (paddedPos.getOverlap(codingPos) > 0 && paddedPos.getOverlap(lncPos) > 0)
					outMap.put(names[i], domain.getIdentifier());
			}
		}
		return outMap;
	}
	
	/**
	 * Runs the whole pipeline once with no arguments.
	 */
	public static final void main(String[] args) throws IOException
	{
		FindSilcLikeLncRNAs script = new FindSilcLikeLncRNAs();
		script.operate();
	}
}
