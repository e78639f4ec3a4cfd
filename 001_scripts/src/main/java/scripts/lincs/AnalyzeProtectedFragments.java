/*
 * For human or mouse, this keeps rows of a per-transcript report that have at least 20 reads in
 * column 7, a matching strand and no dominating overlapping transcript, and writes them to a
 * per-taxon file. It then uses a hypergeometric tail probability to test their overlap with
 * transcripts whose stop codon sits just before the last exon junction. checkInferior is the
 * shared filter: operate and identifyNMDCandidates both apply it, so both sets come from
 * transcripts that pass it. The count identifyNMDCandidates returns feeds the test, and
 * compareFragmentConservation reads the files operate writes, so main calls it last.
 */
package scripts.lincs;

import edu.mitetix.compbio.math.TailProbs;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import scripts.ScriptBase;

public class AnalyzeProtectedFragments extends ScriptBase
{
	public void operate(Species species) throws IOException
	{
		Species human = TaxonomyUniverse.getHuman();
		BufferedWriter bw = OutputUtilities.openOutput("lincs/" + species.getTaxaID() + ".protectedFragments.txt");
		String[][] table = null;
		LocatedGeneDb genes = null;
		LocatedGeneDb moreGenes = null;
		Set<String> nmdGenes = new HashSet<String>();
		Map<String,Integer> nmdSymbols = new TreeMap<String,Integer>();
		// Taxon 9606 selects the human report and annotations; any other species, not only mouse,
		// gets the mouse files.
		if (species.getTaxaID() == 9606)
		{
			table = OutputUtilities.readStringTable("W:\\analyst\\reports\\refsequtr.human.exons.known.txt", true);
			genes = LocatedGeneDb.generateDb(human, "W:\\analyst\\annotations\\refseq_genes.txt");
			moreGenes = LocatedGeneDb.generateDb(human, "W:\\analyst\\annotations\\hg18.ucsc_genes.txt");
		}
		else
		{
			table = OutputUtilities.readStringTable("W:\\analyst\\reports\\refsequtr.mouse.exons.known.txt", true);
			genes = LocatedGeneDb.generateDb(species, "W:\\analyst\\annotations\\mm9.refseq_genes.txt");
			moreGenes = LocatedGeneDb.generateDb(species, "W:\\analyst\\annotations\\mm9.ucsc_genes.txt");
		}

		// Fills nmdGenes and nmdSymbols as side effects; the returned count of tested transcripts
		// is the first argument of the hypergeometric test below, and 4 is the largest allowed
		// distance in bases from CDS end to junction.
		int testedForNMD = identifyNMDCandidates(genes, moreGenes, nmdGenes, nmdSymbols, 4);
		
		bw.write(OutputUtilities.getLatestTableHeader().toString());
		Map<String,String[]> id2row = new HashMap<String,String[]>();
		for (String[] row : table)
		{
			// Keyed by column 0, which is matched against gene.getIdentifier(); a repeated
			// identifier keeps its last row.
			id2row.put(row[0], row);
		}

		Set<String> readThroughGenes = new HashSet<String>();
		Set<String> readThroughSymbols = new HashSet<String>();
		int passed = 0;
		for (String chr : genes.getChrNames())
		{
			for (LocatedGene gene : genes.getGenesByChr(chr))
			{
				String[] row = id2row.get(gene.getIdentifier());
				if (row == null)
					continue;

				int riboReads = Integer.parseInt(row[7]);
				if (riboReads < 20)
					continue;
				// Column 5 must begin with the same strand character as the transcript's
				// orientation.
				if (row[5].charAt(0) != gene.getOrientation())
					continue;
				boolean skipThis = checkInferior(gene, genes, moreGenes);
				if (skipThis)
					continue;
				
				readThroughGenes.add(gene.getIdentifier());
				readThroughSymbols.add(gene.getName());

				passed++;
				bw.write(row[0]);
				for (int k = 1; k < row.length; k++)
					bw.write("\t" + row[k]);
				
				bw.write("\n");
			}
		}
		
		bw.close();
		
		System.out.println(passed + " passed all filters");
		
		Set<String> readThroughAndNMD = CollectionUtil.getOverlap(readThroughGenes, nmdGenes);
		
		double p = TailProbs.probHyperGeometric(testedForNMD, readThroughGenes.size(), nmdGenes.size(), readThroughAndNMD.size());
		
		System.out.println(readThroughAndNMD.size() + " commonGenes p=" + p + " " + CollectionUtil.getOverlap(readThroughSymbols, nmdSymbols.keySet()));
		
	}

	/**
	 * Returns true when another same-strand overlapping transcript dominates this one. Within
	 * genes, the other wins if its CDS reaches further 3' (higher cdsEnd on '+', lower cdsStart on
	 * '-'), then on a tie if its transcript end reaches further 3', then if its identifier sorts
	 * lower; e.g. two '+' transcripts with cdsEnd 500 and ends 900 and 1200, the one ending at 900
	 * is inferior. Within moreGenes, it is inferior when its 3' UTR covers another transcript's
	 * whole CDS.
	 */
	public boolean checkInferior(LocatedGene gene, LocatedGeneDb genes, LocatedGeneDb moreGenes)
	{
		for (LocatedGene otherGene : genes.getGenesByChr(gene.getChrName()))
		{
			if (gene.getIdentifier().equals(otherGene.getIdentifier()))
				continue;
			
			if (gene.getOrientation() != otherGene.getOrientation())
				continue;
			
			if (gene.getPosition().getOverlap(otherGene.getPosition()) == 0)
				continue;
			
			if (gene.getOrientation() == '+' && gene.getCdsEnd() < otherGene.getCdsEnd())
				return true;

			if (gene.getOrientation() == '-' && gene.getCdsStart() > otherGene.getCdsStart())
				return true;
			
			if (gene.getOrientation() == '+' && gene.getCdsEnd() == otherGene.getCdsEnd() && 
					(gene.getEnd() < otherGene.getEnd() || (gene.getEnd() == otherGene.getEnd() &&
					gene.getIdentifier().compareTo(otherGene.getIdentifier()) > 0)))
				return true;

			if (gene.getOrientation() == '-' && gene.getCdsStart() == otherGene.getCdsStart() && 
					(gene.getStart() > otherGene.getStart() || (gene.getStart() == otherGene.getStart() &&
					gene.getIdentifier().compareTo(otherGene.getIdentifier()) > 0)))
				return true;
		
			
		}

		for (LocatedGene otherGene : moreGenes.getGenesByChr(gene.getChrName()))
		{
			if (gene.getIdentifier().equals(otherGene.getIdentifier()))
				continue;
			
			if (gene.getOrientation() != otherGene.getOrientation())
				continue;
			
			if (gene.getPosition().getOverlap(otherGene.getPosition()) == 0)
				continue;
			
			// Non-coding transcripts in moreGenes never make this one inferior.
			if (otherGene.getCDSExonicLength() == 0)
				continue;
			
			// UTRs of overlapping genes
			if (gene.getOrientation() == '+')
			{
				// On '+', the part after this transcript's CDS end reaches past the other's entire
				// CDS.
				if (gene.getCdsEnd() <= otherGene.getCdsStart() && gene.getEnd() >= otherGene.getCdsEnd())
					return true;
			}
			else if (gene.getOrientation() == '-')
			{
				// On '-', this transcript starts at or below the other's CDS start while its own
				// CDS begins at or above the other's CDS end, so its 3' UTR spans the other CDS.
				if (gene.getStart() <= otherGene.getCdsStart() && gene.getCdsStart() >= otherGene.getCdsEnd())
					return true;				
			}
		}
		
		return false;
	}

	/**
	 * Needs both per-taxon files from operate; column 1 is uppercased so the same name in
	 * different case counts as shared.
	 */
	public void compareFragmentConservation() throws IOException
	{
		Set<String> humanGenes = new TreeSet<String>();
		for (String[] row : OutputUtilities.readStringTable("lincs/9606.protectedFragments.txt", true))
			humanGenes.add(row[1].toUpperCase());

		Set<String> mouseGenes = new TreeSet<String>();
		for (String[] row : OutputUtilities.readStringTable("lincs/10090.protectedFragments.txt", true))
			mouseGenes.add(row[1].toUpperCase());
		
		Set<String> commonGenes = new TreeSet<String>(CollectionUtil.getOverlap(humanGenes, mouseGenes));
		System.out.println(commonGenes.size() + " " + commonGenes.toString());
	}

	
	/**
	 * Adds to ids, and to symbols with its distance, each transcript whose CDS ends in the
	 * second-to-last exon in transcription order within maxDistToJunc bases of that exon's 3'
	 * junction. Returns the number of coding, non-inferior transcripts examined, which includes
	 * single-exon ones.
	 */
	public int identifyNMDCandidates(LocatedGeneDb genes, LocatedGeneDb moreGenes, Set<String> ids, Map<String,Integer> symbols, int maxDistToJunc)
	{
		int candidates = 0;
		int tested = 0;
		for (String chr : genes.getChrNames())
		{
			for (LocatedGene gene : genes.getGenesByChr(chr))
			{
				if (gene.getCDSExonicLength() == 0)
					continue;
				boolean skipThis = checkInferior(gene, genes, moreGenes);
				if (skipThis)
					continue;
				tested++;
				AbstractList<long[]> exons = gene.getExons();
				// Counted as tested before this skip, so single-exon transcripts enlarge the
				// population without ever being candidates.
				if (exons.size() == 1)
					continue;
				
				int distToJunct = -1;
				
				if (gene.getOrientation() == '+')
				{
					// Exons are indexed as sorted by ascending coordinate, so on '+' the last
					// entry is the 3'-most exon; a CDS end past its start puts the stop in the
					// last exon.
					if (gene.getCdsEnd() > exons.get(exons.size()-1)[0])
						continue;
					// With three or more exons, a CDS end before the end of the third-from-last
					// exon means the stop lies upstream of the penultimate exon.
					if (exons.size() > 2 && gene.getCdsEnd() < exons.get(exons.size()-3)[1])
						continue;
					
					// E.g. penultimate exon ending at 1200 and cdsEnd 1197 gives 3, within the
					// limit of 4 passed from operate.
					distToJunct = (int)(exons.get(exons.size()-2)[1] - gene.getCdsEnd());
					if (distToJunct > maxDistToJunc)
						continue;	
				}
				if (gene.getOrientation() == '-')
				{
					// On '-' the 3'-most exon is entry 0, so these checks mirror the '+' case
					// using indices 0, 1 and 2.
					if (gene.getCdsStart() < exons.get(0)[1])
						continue;
					if (exons.size() > 2 && gene.getCdsStart() > exons.get(2)[0])
						continue;
					
					distToJunct = (int)(gene.getCdsStart() - exons.get(1)[0]);
					if (distToJunct > maxDistToJunc)
						continue;	
				}
				
				candidates++;
				ids.add(gene.getIdentifier());
				// A repeated name keeps the distance of the last transcript seen.
				symbols.put(gene.getName(), distToJunct);
			}
		}

		System.out.println(candidates + " interesting candidates out of " + genes.size());		
		System.out.println(symbols);
		return tested;
	}
	
	/**
	 * Order matters: both per-taxon files must exist before compareFragmentConservation reads
	 * them.
	 */
	public static final void main(String[] args) throws IOException
	{
		AnalyzeProtectedFragments script = new AnalyzeProtectedFragments();
		script.operate(TaxonomyUniverse.getHuman());
		script.operate(TaxonomyUniverse.getMouse());
		script.compareFragmentConservation();
	}
}
