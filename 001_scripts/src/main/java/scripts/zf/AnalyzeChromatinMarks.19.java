package scripts.zf;

import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import scripts.ScriptBase;

public class AnalyzeChromatinMarks extends ScriptBase
{
	Species zf = TaxonomyUniverse.getZebrafish();
	
	public enum TranscriptPortion {CDS_EXON, UTR_EXON, UTR3_EXON, INTRON, WHOLE_TRANCRIPT};
	
	/**
	 * Accumulates fixedStep scores over the chosen transcript part per gene, plus 3' UTR profiles
	 * by offset, by distance from the end and by normalized position.
	 */
	public static void computeConservationScores(String base, String filename, LocatedGeneDb genes, TranscriptPortion part, 
			BufferedWriter bwRels, BufferedWriter bwRelsFromEnd, BufferedWriter bwNorms,
			BufferedWriter bw) throws IOException
	{
		int binSize = 1000;
		
		BufferedReader br = OutputUtilities.openInput(filename, OutputUtilities.CompressionType.GZIP);
		String line = "";
		
		Map<LocatedGene,Integer> geneToCount = new HashMap<LocatedGene,Integer>();
		Map<LocatedGene,Double> geneToSum = new HashMap<LocatedGene,Double>();
		
		// Tree maps keep the output files sorted by position.
		Map<Long,Integer> posToCount = new TreeMap<Long,Integer>();
		Map<Long,Double> posToSum = new TreeMap<Long,Double>();
		
		Map<Long,Integer> posFromEndToCount = new TreeMap<Long,Integer>();
		Map<Long,Double> posFromEndToSum = new TreeMap<Long,Double>();
		
		Map<Double,Integer> normPosToCount = new TreeMap<Double,Integer>();
		Map<Double,Double> normPosToSum = new TreeMap<Double,Double>();
		
		Map<String,Map<Long,Set<LocatedGene>>> chrSets = new HashMap<String,Map<Long,Set<LocatedGene>>>();
		for(String chr : genes.getChrNames())
		{
			HashMap<Long, Set<LocatedGene>> myMap = new HashMap<Long,Set<LocatedGene>>();
			for(LocatedGene gene : genes.getGenesByChr(chr))
			{
				// The last bin is one past the end bin. A gene spanning 1500 to 2300 is filed
				// under bins 1, 2 and 3.
				for(long bin = gene.getStart() / binSize; bin <= gene.getEnd() / binSize + 1; ++bin)
				{
					CollectionUtil.addToMultiMap(bin, gene, myMap);
				}
			}
			chrSets.put(chr,myMap);
		}		
		System.out.println("Finished building filter map"); 

		
		
		String chr = null;
		Map<Long,Set<LocatedGene>> myMap = null;
		long pos = -1;
		while(line != null)
		{
			line = br.readLine();
			if(line == null)
				break;

			if(line.charAt(0) == '#')
				continue;
			
			// Extract the new chromosome and initial position
			if((line.length() > 10) && 
					line.substring(0,9).equals("fixedStep"))
			{
				// The header must list chrom= as the second space-separated token and start= as
				// the third.
				String newChr = line.split(" ")[1].split("=")[1];
				if(chr == null || (!chr.equals(newChr) && newChr.indexOf("chr") > -1))
					System.out.println(newChr);
				chr = newChr;
				pos = Long.parseLong(line.split(" ")[2].split("=")[1]);				
				myMap = chrSets.get(chr);				
				continue;
			}
			
			// Skip if no genes in this bin
			if((myMap == null) || !myMap.containsKey(pos / binSize))
			{
				++pos;
				continue;
			}

			double score = Double.parseDouble(line);			
			
			for(LocatedGene gene : myMap.get(pos / binSize))
			{
				{
					if(pos < gene.getStart() || pos >= gene.getEnd())
						continue;
				

					boolean exonic = true;
					if(part.equals(TranscriptPortion.CDS_EXON) || 
							part.equals(TranscriptPortion.UTR_EXON) || 
							part.equals(TranscriptPortion.UTR3_EXON) || 
							part.equals(TranscriptPortion.INTRON))
					{
						// Check if this position is exonic
						for(int k = 1; k < gene.getExons().size(); ++k)
							if(pos >= gene.getExons().get(k-1)[1] && pos < gene.getExons().get(k)[0])
							{
								exonic = false;
								break;
							}
					}						

					// Skip positions that do not belong to the requested part: introns need
					// non-exonic bases, and CDS, UTR and 3' UTR need exonic bases within or
					// outside the CDS range.
					if((part.equals(TranscriptPortion.INTRON) && exonic) ||
						      ((part.equals(TranscriptPortion.CDS_EXON) || 
								part.equals(TranscriptPortion.UTR_EXON) || 
								part.equals(TranscriptPortion.UTR3_EXON)) && !exonic) ||
							(part.equals(TranscriptPortion.CDS_EXON) && (pos < gene.getCdsStart() || pos >= gene.getCdsEnd())) ||
							(part.equals(TranscriptPortion.UTR_EXON) && pos >= gene.getCdsStart() && pos < gene.getCdsEnd()) ||
							(part.equals(TranscriptPortion.UTR3_EXON) && 
									((gene.getOrientation() == '+' && pos < gene.getCdsEnd()) || 
									(gene.getOrientation() == '-' && pos > gene.getCdsStart()))))
					{
						continue;
					}
					
					// Compute the relative position of the current  position
					long relPos = -1;
					long relFromEndPos = 0;
					double normPos = 0;
				
					
				
					switch(part)
					{
					case UTR3_EXON:
						if(gene.get3UTRExonicLength() >= 500)
						{
							if(gene.getOrientation() == '+')
							{
								for(long[] exon : gene.getExons())
								{
									// Only the first exon past the CDS end can set relPos, because
									// the loop breaks at the first such exon that does not hold
									// pos. For example, with cdsEnd 1000, exon [900,1500) and pos
									// 1010, delta is 10; relPos becomes -1+10=9 here and 10 after
									// the increment below.
									if(exon[1] <= gene.getCdsEnd()) 
										continue;
									if(pos >= exon[0] && pos < exon[1])
									{
										long delta = pos - Math.max(gene.getCdsEnd(), exon[0]);
										if(delta < 0)
										{
											int i = 1;
										}
										relPos += delta;
									}
									else
										break;
								}
							}
							else
							{
								for(long[] exon : gene.getExons())
								{
									// The minus strand counts back from cdsStart, and again only
									// the first exon that passes the filter can set relPos.
									if(exon[0] > gene.getCdsStart())
										continue;
									if(pos >= exon[0] && pos < exon[1])
									{
										long delta = Math.min(gene.getCdsStart(), exon[1]) - pos;
										if(delta < 0)
										{
											int i = 1;
										}
										relPos += delta;
									}
									else
										break;
								}
							}
						}
						
						// This uses relPos before its increment. The 100*relPos/length step is
						// long division truncated to two decimals, for example 100*9/600 gives
						// 0.01. The length check avoids a long division by zero.
						relFromEndPos = (gene.get3UTRExonicLength() - relPos);
						if(gene.get3UTRExonicLength() > 0)
							normPos = ((int)(100*relPos/(gene.get3UTRExonicLength())))/100.;
						break;
					}
					
					// The per-gene totals count every position that passes the filter, whether or
					// not relPos was set.
					CollectionUtil.incCountMap(geneToCount, gene);
					CollectionUtil.incCountMapD(geneToSum, gene, score);
					
					if(relPos > -1)
					{						
						++relPos;
						CollectionUtil.incCountMap(posToCount, relPos);
						CollectionUtil.incCountMapD(posToSum, relPos, score);
					
						CollectionUtil.incCountMap(posFromEndToCount, relFromEndPos);
						CollectionUtil.incCountMapD(posFromEndToSum, relFromEndPos, score);

						CollectionUtil.incCountMap(normPosToCount, normPos);
						CollectionUtil.incCountMapD(normPosToSum, normPos, score);
					}
					
				}
			}
			++pos;
		}
		
//		Output results into files
		for(long relPos : posToCount.keySet())
				bwRels.write(relPos + "\t" + posToCount.get(relPos) + "\t" + posToSum.get(relPos) + "\t" + posToSum.get(relPos) / posToCount.get(relPos) + "\n");
		for(long relPos : posFromEndToCount.keySet())
			bwRelsFromEnd.write(relPos + "\t" + posFromEndToCount.get(relPos) + "\t" + posFromEndToSum.get(relPos) + "\t" + posFromEndToSum.get(relPos) / posFromEndToCount.get(relPos) + "\n");
		
		for(double normPos : normPosToCount.keySet())
			bwNorms.write(normPos + "\t" + normPosToCount.get(normPos) + "\t" + normPosToSum.get(normPos) + "\t" + normPosToSum.get(normPos) / normPosToCount.get(normPos) + "\n");
		
		bw.write("ID\tLength\tBases with scores\tFraction with score\tAverage score\tAverage accross locus\n");
		for(String geneChr : genes.getChrNames())
		{
			for(LocatedGene gene : genes.getGenesByChr(geneChr))
			{
				// CDS and UTR genes under 50 bases are dropped, so their denominators below are at
				// least 50. The 3' UTR and intron denominators are not checked, and zero yields
				// Infinity or NaN.
				if((part.equals(TranscriptPortion.CDS_EXON) && gene.getCDSExonicLength() < 50) ||
						(part.equals(TranscriptPortion.UTR_EXON) && (gene.getExonicLength() - gene.getCDSExonicLength()) < 50))
					continue;
				bw.write(gene.getIdentifier());					

				if(part.equals(TranscriptPortion.WHOLE_TRANCRIPT)) bw.write("\t" + gene.getPosition().getLength());
				else if(part.equals(TranscriptPortion.CDS_EXON)) bw.write("\t" + gene.getCDSExonicLength());				
				else if(part.equals(TranscriptPortion.INTRON)) bw.write("\t" + (gene.getLength() - gene.getCDSExonicLength()));
				else if(part.equals(TranscriptPortion.UTR_EXON)) bw.write("\t" + (gene.getExonicLength() - gene.getCDSExonicLength()));
				else if(part.equals(TranscriptPortion.UTR3_EXON)) bw.write("\t" + (gene.get3UTRExonicLength()));
					
				if(geneToCount.get(gene) == null)
				{
					// Genes with no scored bases still get a row, filled with zeros.
					bw.write("\t0\t0\t0\t0\n");
					continue;
				}
				
				
				// By default this divides by the whole locus. The part-specific branches divide
				// both the count and the sum by the part's length, so their average is spread over
				// the part and not only over the scored bases.
				double fracCovered = geneToCount.get(gene) / ((double)gene.getPosition().getLength());
				double avScore = (geneToSum.get(gene) / geneToCount.get(gene));
				if(part.equals(TranscriptPortion.CDS_EXON))
				{
					fracCovered = geneToCount.get(gene) / (double)gene.getCDSExonicLength();
					avScore = (geneToSum.get(gene)) / (double)gene.getCDSExonicLength();
				}
				else if(part.equals(TranscriptPortion.UTR_EXON))
				{
					fracCovered = geneToCount.get(gene) / (double)(gene.getExonicLength() - gene.getCDSExonicLength());
					avScore = (geneToSum.get(gene)) / (double)(gene.getExonicLength() - gene.getCDSExonicLength());
				}
				else if(part.equals(TranscriptPortion.UTR3_EXON))
				{
					fracCovered = geneToCount.get(gene) / (double)(gene.get3UTRExonicLength());
					avScore = (geneToSum.get(gene)) / (double)(gene.get3UTRExonicLength());
				}
				else if(part.equals(TranscriptPortion.INTRON))
				{
					fracCovered = geneToCount.get(gene) / (double)(gene.getPosition().getLength() - gene.getExonicLength());
					avScore = (geneToSum.get(gene)) / (double)(gene.getPosition().getLength() - gene.getExonicLength());
				}
				bw.write("\t" + geneToCount.get(gene) + "\t" + fracCovered + "\t" + avScore + "\t" + fracCovered * avScore + "\n");
			}
		}
	}
	
	
	public void computeChromatinMarkDistribution() throws IOException
	{
		computeChromatinMarkDistribution("W:\\labuser\\zf\\datasets\\H3K4_Adult_MACS_wiggle\\treat\\H3K4_Adult.wig2.gz", 1000, "lincs/h3k4_adult_tss.txt", false, 10);
		computeChromatinMarkDistribution("W:\\labuser\\zf\\datasets\\H3K4_Adult_MACS_wiggle\\control\\WCE_Adult.wig2.gz", 1000, "lincs/wce_adult_tss.txt", false, 10);
	}
	
	/**
	 * Sums wiggle or bedGraph values around each coding gene's 5' and 3' ends in bins of groupSize
	 * bases, and writes raw sums and fractions of the total value.
	 */
	public void computeChromatinMarkDistribution(String wigFile, int windowSize, String outFile, boolean bedGraph, int groupSize) throws IOException
	{
		LocatedGeneDb genes = LocatedGeneDb.generateDb(zf, "W:\\labuser\\zf\\annotations\\dr6.ens59_full.txt");

		// Generate maps of TSS and end positions
		Map<String,Map<Long,Set<LocatedGene>>> tssBins = new HashMap<String,Map<Long,Set<LocatedGene>>>();
		Map<String,Map<Long,Set<LocatedGene>>> endBins = new HashMap<String,Map<Long,Set<LocatedGene>>>();
		for(String chr : genes.getChrNames())
		{
			Map<Long,Set<LocatedGene>> chrTSSMap = new HashMap<Long,Set<LocatedGene>>();
			Map<Long,Set<LocatedGene>> chrEndMap = new HashMap<Long,Set<LocatedGene>>();
			for(LocatedGene gene : genes.getGenesByChr(chr))
			{
				// Genes with no CDS or shorter than the window are left out of both profiles.
				if(gene.getCdsEnd() == gene.getCdsStart() || gene.getPosition().getLength() < windowSize)
					continue;
				
				long tss = gene.get5End();
				long tssbin = tss/windowSize;
				if(!chrTSSMap.containsKey(tssbin))
					chrTSSMap.put(tssbin, new HashSet<LocatedGene>());
				chrTSSMap.get(tssbin).add(gene);
				
				long end = gene.get3End();
				long endbin = end/windowSize;
				if(!chrEndMap.containsKey(endbin))
					chrEndMap.put(endbin, new HashSet<LocatedGene>());
				chrEndMap.get(endbin).add(gene);
			}
			tssBins.put(chr,chrTSSMap);
			endBins.put(chr,chrEndMap);
		}
		
		BufferedReader br = OutputUtilities.openInput(wigFile, OutputUtilities.CompressionType.GZIP);
		String line = "";
		String chr = "";
		String[] stoks = new String[2];
		
		// One slot per group across (-windowSize, windowSize). With 1000 and 10, relPos runs from
		// -999 to 999 and maps to indices 0 to 199 of 201.
		double[] tssVals = new double[2*(windowSize/(groupSize))+1];
		double[]endVals = new double[2*(windowSize/(groupSize)) + 1];
		
		int count = 0;
		double totalMass = 0;
		boolean isDone = false;
		
		while(line != null)
		{
			line = br.readLine();
			if(line == null)
				break;
			
			if(count++ % 1000000 == 0)
				System.out.println(count);
			
			if(line.charAt(0) == '#')
				continue;
			
			stoks = line.split("\\s+");	
			if(stoks[0].equals("browser")) continue;
			if(stoks[0].equals("track")) 
			{
				System.out.println(line);
				
			}
			else
			{
			
				// variableStep headers only update the chromosome. Each data line covers one base,
				// since span is not read.
				if(!bedGraph &&  stoks[0].equals("variableStep"))
				{
					String[] toks = line.split("\\s");
					for(int k = 1; k < toks.length; ++k)
					{
						String[] keyvalue = toks[k].split("=");
						if(keyvalue.length < 2) continue;
						if(keyvalue[0].equals("chrom")) chr = keyvalue[1];
					}
				}
				else
				{
					long start = -1;
					long end = -1;
					float val = -1;
					if(!bedGraph)
					{
						start = Long.parseLong(stoks[0]);
						end = start + 1;
						val = Float.parseFloat(stoks[1]);
					}
					else
					{
						chr = stoks[0];
						start = Long.parseLong(stoks[1]);
						end = Long.parseLong(stoks[2]);
						val = Float.parseFloat(stoks[3]);
					}
					
					
					// The value is added once per record, while the loop below adds it once per
					// covered base, so spans longer than one base weigh more in the profiles than
					// in totalMass.
					totalMass += val;

					long mybin;
					
					for(long pos = start; pos < end; ++pos)
					{
						mybin = pos/windowSize;
						
						// Any TSS or end within windowSize of pos lies in its bin or an adjacent
						// one.
						for(long bin = mybin-1; bin <= mybin+1; ++bin)
						{
							if(tssBins.containsKey(chr) && tssBins.get(chr).containsKey(bin))
							{
								for(LocatedGene gene : tssBins.get(chr).get(bin))
								{
									if(Math.abs(gene.get5End() - pos) >= windowSize)
										continue;
									// relPos follows the strand, so positive values are downstream
									// of the TSS.
									int relPos = (int) ((gene.getOrientation() == '+') ? pos - gene.get5End(): gene.get5End() - pos);
									tssVals[(windowSize+relPos)/groupSize] += val;
								}
							}
							
							if(endBins.containsKey(chr) && endBins.get(chr).containsKey(bin))
							{
								for(LocatedGene gene : endBins.get(chr).get(bin))
								{
									if(Math.abs(gene.get3End() - pos) >= windowSize)
										continue;
									int relPos = (int) ((gene.getOrientation() == '+') ? pos - gene.get3End(): gene.get3End() - pos);
									endVals[(windowSize+relPos)/groupSize] += val;
								}
							}
						}
					}
				}
			} // else statement from checking if a track
			if(isDone)
				break;
		}
		
		BufferedWriter bw = OutputUtilities.openOutput(outFile);
		// The first column is the lower edge of each group, for example k=0 gives -1000 and k=100
		// gives 0.
		for(int k = 0; k < tssVals.length; ++k)			
			bw.write((k*groupSize - windowSize) + "\t" + tssVals[k] + "\t" + (tssVals[k] / totalMass) + "\t" + endVals[k] + "\t" + (endVals[k] / totalMass) + "\n");			
		bw.close();		
	}	

}
