/*
 * Counts RADICL-Seq read positions for one named gene by where they fall relative to it: inside
 * its locus, in 10 kb upstream or downstream flanks, in an overlapping TAD, elsewhere on its
 * chromosome, on another chromosome, or in any promoter window, each also split into exon and
 * intron classes. operate first indexes the annotation: transcripts grouped by gene_name, ±1000 bp
 * promoter windows per chromosome, overlapping TADs from a BED file, gene type and longest
 * transcript length. It then streams the read file into seven counters per gene and writes a
 * summary row for each gene with enough reads, plus a file of promoters hit at least the threshold
 * number of times.
 */
package scripts.lincs;

import edu.mitetix.compbio.util.Strings;
import edu.mitetix.compbio.geneorder.GenePositionInfo;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;

/**
 * Analyzes RADICL-Seq data per gene
 */
public class AnalyzeRADICLSeq
{
	public void operate(LocatedGeneDb db, String tabDBFile, String filterName, String fileName, String outName, int thresReadsPerPromoter) throws IOException
	{
		// TADs are loaded with the human species whatever the GTF describes, as located records so
		// the overlap helpers apply to them.
		LocatedGeneDb tadDB = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), tabDBFile, false);

		// Half-width of each promoter window around a 5' end, and the margin added to both ends of
		// a transcript for the locus test.
		long flank = 1000;
		Map<String,SortedSet<LocatedGene>> geneMap = new HashMap<String,SortedSet<LocatedGene>>();
		Map<String,String> gene2type = new HashMap<String,String>();
		Map<String,AbstractList<LocatedGene>> gene2tads = new HashMap<String,AbstractList<LocatedGene>>();
		Map<String,Integer> gene2maxLength = new HashMap<String,Integer>();
		// Per chromosome, promoter window to gene_name; the window itself carries the transcript's
		// name, which is what promoter hits are counted under.
		Map<String,Map<LocatedGene,String>> promoters2gene = new HashMap<String,Map<LocatedGene,String>>();
		Map<String,String> geneIDsToSymbols = new HashMap<String,String>();
		Map<String,String> geneIDsToPoses = new HashMap<String,String>();
		for (LocatedGene gene : db.getAllGenes())
		{
			final String geneName = gene.getProp("gene_name");
			// Transcripts without gene_name are left out of every index.
			if (gene.getProp("gene_name") == null)
				continue;

			if (!promoters2gene.containsKey(gene.getChrName()))
				promoters2gene.put(gene.getChrName(), new HashMap<LocatedGene, String>());
			
			LocatedGene promoterGene = new LocatedGene(gene.getIdentifier(), new GenePositionInfo(gene.getChrName(), gene.get5End() - flank, gene.get5End() + flank, gene.getOrientation()), gene.getName(), gene.getDescription(), 
					0, 0, LincUtils.buildSingleExon(gene.get5End() - flank, gene.get5End() + flank), null);

			promoters2gene.get(gene.getChrName()).put(promoterGene, geneName);
			geneIDsToSymbols.put(gene.getName(), geneName);
			geneIDsToPoses.put(gene.getName(), promoterGene.getPositionString());

			// Linear scan of all TADs on the chromosome; a gene collects each TAD overlapping any
			// of its transcripts, once per overlapping transcript.
			for (LocatedGene tad : tadDB.getGenesByChr(gene.getChrName()))
			{
				if (tad.getOverlap(gene.getPosition()) > 0)
				{
					if (!gene2tads.containsKey(geneName))
						gene2tads.put(geneName, new ArrayList<LocatedGene>());

					gene2tads.get(geneName).add(tad);
				}
			}
			
			CollectionUtil.addToSortedMultiMap(geneName, gene, geneMap);
			// Type comes from the last transcript seen for the name; length is the maximum over
			// its transcripts.
			gene2type.put(geneName, gene.getProp("gene_type"));
			if (!gene2maxLength.containsKey(geneName) || gene2maxLength.get(geneName) < gene.getLength())
				gene2maxLength.put(geneName, (int)gene.getLength());
		}

		System.out.println(geneMap.size() + "  genes mapped");
		
		Map<String,int[]> gene2stats = new TreeMap<String,int[]>();
		Map<String,Map<String,Integer>> gene2promoters = new TreeMap<String,Map<String,Integer>>();
		Map<String,int[]> exon2stats = new TreeMap<String,int[]>();
		Map<String,int[]> intron2stats = new TreeMap<String,int[]>();
		
		BufferedReader br = OutputUtilities.openInput(fileName);
		// Reused split buffers: column 0 is the chromosome, 1 the position, and 3 a comma list
		// whose first item is the gene name and second the class, where anything other than
		// "intron" is counted as exon.
		String[] toks = new String[4];
		String[] toks2 = new String[3];
		while (true)
		{
			String line = br.readLine();
			if (line == null)
				break;
			
			Strings.splitIntoBuffer(line, "\t", toks);
			Strings.splitIntoBuffer(toks[3], ",", toks2);
			String geneName = toks2[0];
			
			// Only reads attributed to filterName are counted, so the output holds at most that
			// one gene.
			if (!geneName.equals(filterName))
				continue;
			
			Collection<LocatedGene> myTranscripts = geneMap.get(geneName);
						
			if (myTranscripts == null || myTranscripts.isEmpty())
				continue;
			
			// The chromosome of the first transcript stands for the whole gene.
			String chr = myTranscripts.iterator().next().getChrName();
			long pos = Long.parseLong(toks[1]);

			boolean inLocus = false;
			boolean inUpstreamFlank = false;
			boolean inDownstreamFlank = false;
			boolean inTAD = false;
			
			if (chr.equals(toks[0]))
			{
				// Flags accumulate over transcripts and only a locus hit stops the loop. Because
				// the locus test runs first, a '+' upstream hit lies in [start-10000, start-1000);
				// e.g. start 50,000 admits 40,000 to 48,999.
				for (LocatedGene trans : myTranscripts)
				{			
					if (pos >= trans.getStart() - flank && pos < trans.getEnd() + flank)
					{
						inLocus = true;
						break;
					}
					else if (trans.getOrientation() == '+' && pos >= trans.getStart() - 10000 && pos < trans.getEnd())
						inUpstreamFlank = true;
					else if (trans.getOrientation() == '+' && pos >= trans.getEnd() + 1000 && pos < trans.getEnd() + 10000)
						inDownstreamFlank = true;
					else if (trans.getOrientation() == '-' && pos >= trans.getStart() - 10000 && pos < trans.getEnd())
						inDownstreamFlank = true;
					else if (trans.getOrientation() == '-' && pos >= trans.getEnd() + 1000 && pos < trans.getEnd() + 10000)
						inUpstreamFlank = true;
					else
					{
						// The TAD test runs only when the position misses all of this transcript's
						// flank windows.
						if (gene2tads.containsKey(geneName))
						{
							for (LocatedGene tad : gene2tads.get(geneName))
							{
								if (pos >= tad.getStart() && pos <= tad.get3End())
									inTAD = true;
							}
						}
					}
				}
			}
			else
			{
				// Reads on another chromosome go to slot 5; the arrays must be created here
				// because slot 5 is bumped before the shared creation below.
				if (!gene2stats.containsKey(geneName))
				{
					gene2stats.put(geneName, new int[7]);
					gene2promoters.put(geneName, new HashMap<String,Integer>());
					exon2stats.put(geneName, new int[7]);
					intron2stats.put(geneName, new int[7]);
					System.out.println(gene2stats.size() + "\t" + geneName);
				}
				gene2stats.get(geneName)[5]++;
				if (toks2[1].equals("intron"))
					intron2stats.get(geneName)[5]++;
				else
					exon2stats.get(geneName)[5]++;
			}
			
			Set<String> myPromoters = new HashSet<String>();
			// Any read outside the locus, on either chromosome, is matched against every promoter
			// window on its own chromosome, including other genes' windows.
			if (!inLocus && promoters2gene.containsKey(toks[0]))
			{
				for (LocatedGene promoterGene : promoters2gene.get(toks[0]).keySet())
				{
					if ((pos >= promoterGene.getStart() & pos <= promoterGene.getEnd()))
						myPromoters.add(promoterGene.getName());
				}
			}
	
			if (!gene2stats.containsKey(geneName))
			{
				gene2stats.put(geneName, new int[7]);
				gene2promoters.put(geneName, new HashMap<String,Integer>());
				exon2stats.put(geneName, new int[7]);
				intron2stats.put(geneName, new int[7]);
				System.out.println(gene2stats.size() + "\t" + geneName);
			}
			
			if (!myPromoters.isEmpty())
			{
				// Slot 6 counts the read once however many windows it hits, while each hit window
				// gets its own count.
				gene2stats.get(geneName)[6]++;
				for (String promoterName : myPromoters)
					CollectionUtil.incCountMap(gene2promoters.get(geneName), promoterName);

				if (toks2[1].equals("intron"))
					intron2stats.get(geneName)[6]++;
				else
					exon2stats.get(geneName)[6]++;
			}
			
			// Cross-chromosome reads stop here, having added only to slots 5 and 6.
			if (!chr.equals(toks[0]))
				continue;

			// Each read on the gene's chromosome lands in exactly one of slots 0–4, in priority
			// order: locus, upstream, downstream, TAD, other.
			if (inLocus)
			{
				gene2stats.get(geneName)[0]++;
				if (toks2[1].equals("intron"))
					intron2stats.get(geneName)[0]++;
				else
					exon2stats.get(geneName)[0]++;
				continue;
			}
			
			if (inUpstreamFlank)
			{
				gene2stats.get(geneName)[1]++;
				if (toks2[1].equals("intron"))
					intron2stats.get(geneName)[1]++;
				else
					exon2stats.get(geneName)[1]++;
				continue;
			}
			
			if (inDownstreamFlank)
			{
				gene2stats.get(geneName)[2]++;
				if (toks2[1].equals("intron"))
					intron2stats.get(geneName)[2]++;
				else
					exon2stats.get(geneName)[2]++;
				continue;
			}
			
			if (inTAD)
			{
				gene2stats.get(geneName)[3]++;
				if (toks2[1].equals("intron"))
					intron2stats.get(geneName)[3]++;
				else
					exon2stats.get(geneName)[3]++;
			}
			else
			{
				gene2stats.get(geneName)[4]++;
				if (toks2[1].equals("intron"))
					intron2stats.get(geneName)[4]++;
				else
					exon2stats.get(geneName)[4]++;
			}
		}

		br.close();

		Map<String,Integer> targetedPromoters = new TreeMap<String,Integer>();
		BufferedWriter bw = OutputUtilities.openOutput(outName);
		for (String geneName : gene2stats.keySet())
		{
			int inTotal = gene2stats.get(geneName)[0];
			int upTotal = gene2stats.get(geneName)[1];
			int downTotal = gene2stats.get(geneName)[2];
			int outTotal = gene2stats.get(geneName)[3] + gene2stats.get(geneName)[4];			 
			int outofTadTotal = gene2stats.get(geneName)[4];
			int transTotal = gene2stats.get(geneName)[5];
			
			// A row needs at least 100 reads in the locus, TAD and other slots; flank and
			// cross-chromosome reads do not count toward this.
			if (inTotal + outTotal < 100)
				continue;
			
			// Each percentage adds 1 to its count and 2 to the sum of slots 0–4, so zero counts
			// never divide by zero; e.g. locus 80, out 20, up 10, down 0 gives upstream 100*11/112
			// = 9.82. The last one also adds slot 5 to its denominator.
			bw.write(geneName + "\t" + gene2type.get(geneName) + "\t" + gene2maxLength.get(geneName) + "\t"
					+ String.format("%,d", inTotal) + "\t" + String.format("%,d", upTotal) + "\t" + String.format("%,d", downTotal)
					+ "\t" + String.format("%,d", outTotal) + "\t" + 
					String.format("%3.2f", 100.0f * (1 + upTotal)/ (2 + inTotal + outTotal + upTotal+ downTotal)) + "\t" + 
					String.format("%3.2f", 100.0f * (1 + downTotal) / (2 + inTotal + outTotal + upTotal+ downTotal)) + "\t" + 
					String.format("%3.2f", 100.0f * (1 + outTotal)/ (2 + inTotal + outTotal + upTotal+ downTotal)) + "\t" + 
					String.format("%3.2f", 100.0f * (1 + outofTadTotal)/ (2 + inTotal + outTotal + upTotal+ downTotal)) + "\t" + 
					String.format("%3.2f", 100.0f * (1 + transTotal)/ (2 + inTotal + outTotal + upTotal+ downTotal + transTotal)));
			
			// Then come the raw promoter-hit count and all seven exon and then intron counters in
			// slot order.
			bw.write("\t" + gene2stats.get(geneName)[6]);
			
			for (int k = 0; k < 7; k++)
				bw.write("\t" + exon2stats.get(geneName)[k]);				

			for (int k = 0; k < 7; k++)
				bw.write("\t" + intron2stats.get(geneName)[k]);				
			
			bw.write("\t");
			if (gene2promoters.containsKey(geneName))
			{
				// Number of distinct promoter windows hit, then how many reached
				// thresReadsPerPromoter; each of those also adds one to targetedPromoters.
				bw.write(gene2promoters.get(geneName).size() + "");
				
				int overThresPromoters = 0;
				
				for (String promoterName : gene2promoters.get(geneName).keySet())
				{
					if (gene2promoters.get(geneName).get(promoterName) >= thresReadsPerPromoter)
					{
						overThresPromoters++;
						CollectionUtil.incCountMap(targetedPromoters, promoterName);
					}
				}
				
				bw.write("\t" + overThresPromoters);
			}
			else
				bw.write("0\t0");
			
			bw.write("\n");
		}
		bw.close();
		
		BufferedWriter bwTargetedPromoters = OutputUtilities.openOutput(outName + ".targetedPromoters.txt");
		// Each count is the number of gene rows in which the promoter reached the threshold;
		// symbol and position are looked up by that transcript name, so a repeated name shows the
		// last transcript's values.
		for (String targetedPromoter : targetedPromoters.keySet())
		{
			bwTargetedPromoters.write(targetedPromoter + "\t" + geneIDsToSymbols.get(targetedPromoter) + "\t" + 
					geneIDsToPoses.get(targetedPromoter) + "\t" +
					targetedPromoters.get(targetedPromoter) + "\n");
		}
		bwTargetedPromoters.close();
	}

	public static final void main(String[] args) throws IOException
	{
		int thresReadsPerPromoter = 3;
		AbstractList<String> argList = new ArrayList<String>();
		for (int i = 0; i < args.length; i++)
		{
			// -thresPerPromoter and its value may appear anywhere; every other argument is
			// positional, in the order read below.
			if (args[i].equals("-thresPerPromoter"))
			{
				i++;
				thresReadsPerPromoter = Integer.parseInt(args[i]);
			}
			else
				argList.add(args[i]);
		}
		String gtfFile = argList.get(0);
		String tadFile = argList.get(1);
		String geneName = argList.get(2);
		String radiclFile = argList.get(3);
		String outFile = argList.get(4);
		
		AnalyzeRADICLSeq script = new AnalyzeRADICLSeq();
		Map<String,Set<LocatedGene>> linc2Trans = new HashMap<String,Set<LocatedGene>>();
		// A file name ending in .gz is read as gzip.
		LocatedGeneDb db = LincUtils.parseCuffMergeGTF(gtfFile, gtfFile.endsWith(".gz") ? OutputUtilities.CompressionType.GZIP : OutputUtilities.CompressionType.UNCOMPRESSED, linc2Trans, false);
		script.operate(db, tadFile, geneName, radiclFile, outFile, thresReadsPerPromoter);
	}
}
