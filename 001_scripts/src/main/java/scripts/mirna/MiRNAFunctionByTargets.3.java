package scripts.mirna;
import edu.mitetix.compbio.genedb.GeneDB;
import edu.mitetix.compbio.genedb.IdentifierType;
import edu.mitetix.compbio.genedb.StandardIdentifierConversions;
import edu.mitetix.compbio.interaction.mirna.MiRNATargetDB;
import edu.mitetix.compbio.interaction.mirna.MiRNATargetEnrichment;
import edu.mitetix.compbio.math.ListCalc;
import edu.mitetix.compbio.math.TailProbs;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.pathway.AnnotationDB;
import edu.mitetix.compbio.pathway.AnnotationSet;
import edu.mitetix.compbio.sequence.BasicSequence;
import edu.mitetix.compbio.sequence.BasicSequenceContainer;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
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
import java.util.TreeSet;

import scripts.ScriptBase;

public class MiRNAFunctionByTargets extends ScriptBase
{
	private static int[] $SWITCH_TABLE$scripts$mirna$MiRNAUtilities$PredictionType;
	
	/**
	 * Computes the <em>P</em> value that a random target set is as much targeted by miRNAs of a given miRNA set as is 
	 * the input target set, controlling for UTR length and GC content through bins.
	 */
	public Map<String,Map<String, Double>> computeBinnedScores(Map<String,float[]> characs,Species species, GeneDB geneDB, MiRNATargetDB db, Map<String,Collection<String>> mirSets, Map<String,Collection<String>> targetSets, int bins, float minTargetsPerMiRNA, float minTargetSetFracOverlap, MiRNATargetEnrichment.EnrichmentDirection dir) throws IOException 
	{
		AbstractList<String> allGenes = new ArrayList<String>();
		AbstractList<Float> allLengths = new ArrayList<Float>();
		AbstractList<Float> allGCs = new ArrayList<Float>();		
		for (String gene : characs.keySet()) 
		{
			float[] cs = characs.get(gene);
			allGenes.add(gene);
			allLengths.add(cs[0]);
			allGCs.add(cs[1]);
		}
		
		// Each entry of the result is used as an index into allGenes, so allGenes, allLengths and
		// allGCs must stay in the same order.
		int[] lengthRanks = VecCalc.sortWithRanks(ListCalc.getFloatArr(allLengths));
		int[] gcRanks = VecCalc.sortWithRanks(ListCalc.getFloatArr(allGCs));

		Map<String,Integer> gene2lengthBin = new HashMap<String,Integer>();
		Map<String,Integer> gene2gcBin = new HashMap<String,Integer>();
		Map<String,Integer> gene2bin = new HashMap<String,Integer>();
		int[] lengthBinSizes = new int[bins];
		int[] gcBinSizes = new int[bins];
		for (int k = 0; k < lengthRanks.length; k++) 
		{
			// Genes are cut into equal-rank bins of n/bins genes using integer division, and the
			// remainder goes to the last bin. For example, with 10 genes and 3 bins each bin holds
			// 3, and rank 9 maps to bin 3, which is clamped to 2, so the last bin holds 4.
			int bin = (int) ((float) k / (lengthRanks.length / bins));
			if (bin >= bins)
				bin = bins-1;
			lengthBinSizes[bin]++;
			gene2lengthBin.put(allGenes.get(lengthRanks[k]), bin);
		}
		for (int k = 0; k < gcRanks.length; k++) 
		{
			int bin = (int) ((float) k / (gcRanks.length / bins));
			if (bin >= bins)
				bin = bins-1;
			gcBinSizes[bin]++;
			gene2gcBin.put(allGenes.get(gcRanks[k]), bin);
		}		
		
		// Combined bin index: length bin by GC bin
		int[] combinedSizes = new int[bins*bins];
		for(String gene:gene2lengthBin.keySet())
		{
			int lengthBin = gene2lengthBin.get(gene);
			int gcBin = gene2gcBin.get(gene);
			// Row-major index into bins*bins cells. For example, with bins=3, length bin 1 and GC
			// bin 2 give cell 5.
			int bin = lengthBin*bins+gcBin;
			combinedSizes[bin]++;
			gene2bin.put(gene, bin);
		}
		
		System.out.println("Computing binned scores...");
		Map<String,Map<String,Double>> outMap = new HashMap<String,Map<String,Double>>();
		int count = 0;
		for (String mirSet : mirSets.keySet()) 
		{
			outMap.put(mirSet,new HashMap<String,Double>());
			Collection<String> mirs = mirSets.get(mirSet);
			Set<String> mirTargets = new HashSet<String>();
			for (String mir : mirs) 
				mirTargets.addAll(db.getTargets(mir));

			// Compute binned distribution
			int[] b = new int[bins*bins];
			for (String mirTarget : mirTargets) 
				b[gene2bin.get(mirTarget)]++;

			for (String targetSet : targetSets.keySet()) 
			{
				Collection<String> targets = targetSets.get(targetSet);
				Set<String> targetedTargets = CollectionUtil.getOverlap(targets, mirTargets);
				
				// Check filters
				if (((dir.equals(MiRNATargetEnrichment.EnrichmentDirection.OVER_REPRESENTED)) && (targetedTargets.size() < minTargetsPerMiRNA*mirs.size()))
						|| ((dir.equals(MiRNATargetEnrichment.EnrichmentDirection.OVER_REPRESENTED)) && (targetedTargets.size() < minTargetSetFracOverlap*targets.size())))
					continue;
			
				int[] targetBinSizes = new int[bins*bins];
				for (String target : targets)
				{
					targetBinSizes[gene2bin.get(target)]++;
				}
				// Probability that a random gene of this target set is targeted, weighted by bin
				double p = 0;
				for (int k = 0; k < bins*bins; k++) 
					p+=((double) b[k]/combinedSizes[k])*((double) targetBinSizes[k]/targets.size());
				double res = Double.NaN;
				if (dir.equals(MiRNATargetEnrichment.EnrichmentDirection.OVER_REPRESENTED))
				{
					
					res = TailProbs.probBinomial(p, targets.size(), targetedTargets.size());
				}
				else
					res = TailProbs.probBinomialC(p, targets.size(), targetedTargets.size()+1);
				outMap.get(mirSet).put(targetSet,res);
			}
			count++;
		}
		return outMap;
	}

	/**
	 * Loads 3' UTR sequences of the given species and returns, per gene, the UTR length and its GC fraction.
	 */
	public static Map<String,float[]> computeLengthsAndGCContent(Species species, GeneDB domain, MiRNAUtilities.PredictionType predType) throws IOException
	{
		System.out.println("Filtering sequences...");
		new BasicSequenceContainer();
		System.out.println("Loading UTRs...");
		BufferedReader brSeqs = null;
		int seqCol = -1;
		int taxaCol = -1;
		int nameCol = -1;
		Map<String,String> name2gene = null;
		switch (species.getTaxaID())
		{
		case 6239:
			brSeqs = OutputUtilities.openInput(getRoot()+"interactions/cel/miRNA/TargetScan4.2/UTR_sequences.txt.gz",OutputUtilities.CompressionType.GZIP);
			nameCol = 1;
			taxaCol = 2;
			seqCol = 3;
			name2gene = TranslationUtilities.loadMapping(getRoot()+"interactions/cel/miRNA/TargetScan4.2/RefSeq2WormBase.txt");
			break;
		case 7227:
			brSeqs = OutputUtilities.openInput(getRoot()+"interactions/dme/miRNA/TargetScan4.2/UTR_sequences.txt.gz",OutputUtilities.CompressionType.GZIP);
			nameCol = 2;
			taxaCol = 3;
			seqCol = 4;
			name2gene = TranslationUtilities.loadMapping(getRoot()+"interactions/dme/miRNA/TargetScan4.2/FlyBaseTR2GN.txt");
			break;
		case 9606:
			switch ($SWITCH_TABLE$scripts$mirna$MiRNAUtilities$PredictionType()[predType.ordinal()])
			{
			case 7:
				brSeqs = OutputUtilities.openInput(getRoot()+"interactions/hsa/miRNA/TargetScan4.2/UTR_Sequences.txt.gz",OutputUtilities.CompressionType.GZIP);
				taxaCol = 4;
				seqCol = 5;
				break;
			case 9:
			case 10:
				brSeqs = OutputUtilities.openInput(getRoot()+"interactions/hsa/miRNA/TargetScan5/UTR_Sequences.txt.gz",OutputUtilities.CompressionType.GZIP);
				taxaCol = 3;
				seqCol = 4;
				break;
			default:
				break;
			}
			nameCol = 1;
			break;
		case 10090:
			switch ($SWITCH_TABLE$scripts$mirna$MiRNAUtilities$PredictionType()[predType.ordinal()])
			{
			case 9:
			case 10:
				brSeqs = OutputUtilities.openInput(getRoot()+"interactions/mmu/miRNA/TargetScan5/UTR_Sequences.txt.gz",OutputUtilities.CompressionType.GZIP);
				taxaCol = 3;
				seqCol = 4;
				break;
			default:
				break;
			}
			nameCol = 1;
			break;
		default:
			// Only these four taxon IDs are supported.
			throw new IllegalStateException("Unsupported species "+species.getName());
		}
		Map<String,float[]> outMap = new HashMap<String,float[]>();
		// Skip the header line
		String line = brSeqs.readLine();
		String taxaStr = String.valueOf(species.getTaxaID());
		while ((line = brSeqs.readLine()) != null)
		{
			String[] toks = line.split("\t");
			// The UTR files hold rows for several species, and only rows whose taxon column equals
			// this species' ID are kept.
			if (!toks[taxaCol].equals(taxaStr))
				continue;
			// Alignment gaps are removed so the length counts bases only. A row that is all gaps
			// gives length 0 and a GC fraction of NaN.
			String seq = toks[seqCol].replace("-", "");
			String name = toks[nameCol];
			if (name2gene != null)
				name = name2gene.get(name);
			if (name == null)
				continue;
			int sumGC = 0;
			for (int i = 0; i < seq.length(); i++)
			{
				char c = seq.charAt(i);
				// Only upper-case G and C are counted.
				if (c == 'G' || c == 'C')
					sumGC++;
			}
			float gcFrac = (float) sumGC / seq.length();
			// If several rows map to the same gene, the last one read wins.
			outMap.put(name, new float[]{seq.length(), gcFrac});
		}
		return outMap;
	}

	/**
	 * Finds pairs of targets whose 3' UTRs share a stretch of sequence and whose miRNA sets largely overlap,
	 * and returns, of each such pair, the target with the shorter UTR.
	 */
	public static Set<String> filterSimilarlyTargeted(Species species, MiRNATargetDB targetDB, GeneDB domain) throws IOException
	{
		System.out.println("Filtering sequences...");
		BasicSequenceContainer utrs3 = new BasicSequenceContainer();
		System.out.println("Loading UTRs...");
		BufferedReader brSeqs = null;
		int seqCol = -1;
		int taxaCol = -1;
		int nameCol = -1;
		Map<String,String> name2gene = null;
		switch (species.getTaxaID())
		{
		case 6239:
			brSeqs = OutputUtilities.openInput(getRoot()+"interactions/cel/miRNA/TargetScan4.2/UTR_sequences.txt.gz",OutputUtilities.CompressionType.GZIP);
			nameCol = 1;
			taxaCol = 2;
			seqCol = 3;
			name2gene = TranslationUtilities.loadMapping(getRoot()+"conversion/cel/RefSeq2Gene.txt");
			break;
		case 7227:
			brSeqs = OutputUtilities.openInput(getRoot()+"interactions/dme/miRNA/TargetScan4.2/UTR_sequences.txt.gz",OutputUtilities.CompressionType.GZIP);
			nameCol = 2;
			taxaCol = 3;
			seqCol = 4;
			name2gene = TranslationUtilities.loadMapping(getRoot()+"interactions/dme/miRNA/TargetScan4.2/FlyBaseTR2GN.txt");
			break;
		case 9606:
			brSeqs = OutputUtilities.openInput(getRoot()+"interactions/hsa/miRNA/TargetScan5/UTR_Sequences.txt.gz",OutputUtilities.CompressionType.GZIP);
			nameCol = 1;
			taxaCol = 3;
			seqCol = 4;
			break;
		case 10090:
			brSeqs = OutputUtilities.openInput(getRoot()+"interactions/mmu/miRNA/TargetScan5/UTR_Sequences.txt.gz",OutputUtilities.CompressionType.GZIP);
			nameCol = 1;
			taxaCol = 3;
			seqCol = 4;
			break;
		default:
			break;
		}
		// Skip the header line
		String line = brSeqs.readLine();
		String taxaStr = String.valueOf(species.getTaxaID());
		while ((line = brSeqs.readLine()) != null)
		{
			String[] toks = line.split("\t");
			if (!toks[taxaCol].equals(taxaStr))
				continue;
			// U is mapped to T so that RNA and DNA files share one alphabet for substring
			// matching.
			String seq = toks[seqCol].replace("-", "").replace("U", "T");
			String name = toks[nameCol];
			if (name2gene != null)
				name = name2gene.get(name);
			if (name == null)
				continue;
			utrs3.addSequence(new BasicSequence(name, seq));
		}
		
		TreeSet<String> filtered = new TreeSet<String>();
		AbstractList<String> targetList = new ArrayList<String>(targetDB.getTargets());
		String[] names = new String[targetList.size()];
		System.out.println("Building hash...");
		// Maps UTR substrings of length l to the targets containing them
		Map<String,Set<String>> hash = new HashMap<String,Set<String>>();
		int l = 75;
		for (int i = 0; i < targetList.size(); i++)
		{
			if (i % 500 == 0)
				System.out.println("Hashing "+(i+1)+"/"+targetList.size()+" (size="+hash.size()+")");
			String target1 = targetList.get(i);
			if (domain.getEntry(target1) != null)
				names[i] = domain.getEntry(target1).getName();
			Set<String> mirs1 = targetDB.getMiRNAs(target1);
			int size1 = mirs1.size();
			// Only targets with at least one miRNA and a loaded UTR are hashed, so only they can
			// be found as target2.
			if (size1 != 0 && utrs3.getSequence(target1) != null)
			{
				// Only the first sequence stored under a name is used.
				BasicSequence seq1 = utrs3.getSequence(target1).iterator().next();
				// Hashed windows start every l/5 = 15 bases. Because the filtering pass below
				// tries every offset, any shared stretch of at least 89 bases (75 + 14) contains
				// one hashed window. For example, a 200-base UTR hashes windows at 0, 15, ...,
				// 120.
				for (int k = 0; k < seq1.sizeSeq() - l; k += l / 5)
				{
					String sub = seq1.getSeq().substring(k, k + l);
					CollectionUtil.addToMultiMap(sub, target1, hash);
				}
			}
		}
		
		System.out.println("Filtering...");
		// Every matching pair is written with both UTRs to fil_temp.txt in the working directory.
		BufferedWriter bw = OutputUtilities.openOutput("fil_temp.txt");
		for (int i = 0; i < targetList.size(); i++)
		{
			if (i % 100 == 0)
				System.out.println((i+1)+"/"+targetList.size());
			String target1 = targetList.get(i);
			if (utrs3.getSequence(target1) == null)
				continue;
			String seq1 = utrs3.getSequence(target1).iterator().next().getSeq();
			int matches = 0;
			boolean goon = true;
			if (seq1.length() < l)
				continue;
			// Slide a window of length l along the UTR
			StringBuffer sb = new StringBuffer(seq1.substring(0, l));
			for (int k = 0; k < seq1.length() - l; k++)
			{
				sb.delete(0, 1);
				sb.append(seq1.charAt(k + l));
				String sub = sb.toString();
				if (!hash.containsKey(sub))
					continue;
				for (String target2 : hash.get(sub))
				{
					// Targets already dropped are never compared again, so one member of each pair
					// always survives.
					if (filtered.contains(target2) || target1.equals(target2))
						continue;
					Set<String> mirs1 = targetDB.getMiRNAs(target1);
					int size1 = mirs1.size();
					if (size1 == 0)
						continue;
					Set<String> mirs2 = targetDB.getMiRNAs(target2);
					int size2 = mirs2.size();
					if (size2 == 0)
						continue;
					String name2 = "";
					if (domain.getEntry(target2) != null)
						name2 = domain.getEntry(target2).getName();
					matches++;
					int overlap = CollectionUtil.sizeOverlap(mirs1, mirs2);
					// Overlap is taken relative to the smaller miRNA set. For example, 8 shared
					// miRNAs with sets of 10 and 20 give 0.8, which passes.
					float coef = 1.0F * overlap / Math.min(size1, size2);
					if (coef >= 0.8F)
					{
						float identity = Float.NaN;
						if (utrs3.getSequence(target2) == null)
							continue;
						String seq2 = utrs3.getSequence(target2).iterator().next().getSeq();
						bw.write(name2+" and "+names[i]+"; Common miRNA: "+overlap+"/"+size1+"/"+size2+"; Sequence identity:"+identity+"; "+"\t"+sub+"\n");
						bw.write(seq1+"\n");
						bw.write(seq2+"\n");
						bw.flush();
						// Of a matching pair the longer UTR is kept, and on equal lengths target2
						// is dropped. Once target1 is dropped, the scan of its UTR stops.
						if (seq1.length() < seq2.length())
						{
							System.out.println("2 - Filtering out "+names[i]+" because of "+name2+";"+target1+"/"+target2);
							filtered.add(target1);
							goon = false;
							break;
						}
						System.out.println("1 - Filtering out "+name2+" because of "+names[i]+";"+target1+"/"+target2);
						filtered.add(target2);
					}
					if (!goon)
						break;
				}
				if (!goon)
					break;
			}
			if (matches > 0)
				System.out.println(names[i]+" "+matches+" matches!");
		}
		bw.close();
		return filtered;
	}

	public void computeClusterUTRLengths(AnnotationDB db) throws IOException
	{
		BasicSequenceContainer utrs3 = new BasicSequenceContainer();
		utrs3.readSequences("refseq_utrs.txt.gz",OutputUtilities.CompressionType.GZIP);
		Map<String,String> gene2refseq = StandardIdentifierConversions.getConversion(TaxonomyUniverse.getHuman(),IdentifierType.ENTREZ_GENE,IdentifierType.REFSEQ);
		for(AnnotationSet as:db.getAnnotationSets())
		{
			float totalLength = 0;
			int count = 0;
			for(String geneid:as.getGeneIds())
			{
				// The conversion map yields a single RefSeq per gene, so only that transcript's
				// UTR counts.
				String refseq = gene2refseq.get(geneid);
				if(refseq==null)
					continue;
				Set<BasicSequence> seqs = utrs3.getSequence(refseq);
				if(seqs==null || seqs.isEmpty())
					continue;
				BasicSequence seq = seqs.iterator().next();
				totalLength+=seq.sizeSeq();
				count++;
			}
			// If no gene in the set maps to a UTR, count is 0 and the average prints as NaN.
			float avLength = totalLength/count;
			System.out.println(as.getTitle()+"\t"+as.size()+"\t"+avLength);
		}		
	}
}
