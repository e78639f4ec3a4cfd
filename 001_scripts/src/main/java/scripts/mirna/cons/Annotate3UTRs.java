/*
 * Reports, for each human gene with a loaded 3' UTR sequence, how far away its nearest
 * neighbouring gene lies and whether the sequence is long enough to count as annotated. annotate
 * picks one transcript per gene, then calls findNextGene or findPreviousGene depending on strand.
 * Those searches return the neighbour and leave its distance in the shared field minDist, which
 * annotate reads right after each call, so the call and the read must stay adjacent.
 */
package scripts.mirna.cons;

import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.sequence.BasicSequence;
import edu.mitetix.compbio.sequence.BasicSequenceContainer;
import edu.mitetix.compbio.sequence.UTRDatabase;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;

import java.io.IOException;
import java.util.Set;

import scripts.ScriptBase;

public class Annotate3UTRs extends ScriptBase
{

	/**
	 * Distance found by the latest neighbour search; reset to Long.MAX_VALUE at the start of each
	 * search and left there when nothing qualifies.
	 */
	private long minDist = Long.MAX_VALUE;

	/**
	 * Keeps the closest gene on the same chromosome that starts at or after the coding end,
	 * skipping the gene itself. Example: coding end 1000 and candidates starting at 1500 and 1200
	 * give distances 500 and 200, so the 1200 gene wins and minDist becomes 200; on ties the first
	 * one iterated is kept.
	 */
	public LocatedGene findNextGene(LocatedGeneDb db,
			LocatedGene gene)
	{
		long stopCodon = gene.getCdsEnd();
		LocatedGene nextGene = null;
		minDist = Long.MAX_VALUE;
		for (LocatedGene otherGene : db
				.getGenesByChr(gene.getChrName()))
		{
			if (gene.getIdentifier().equals(
					otherGene.getIdentifier()))
			{
				continue;
			}
			if (otherGene.getStart() < stopCodon)
			{
				continue;
			}
			long dist = otherGene.getStart() - stopCodon;
			if (dist < minDist)
			{
				minDist = dist;
				nextGene = otherGene;
			}
		}
		return nextGene;
	}

	/**
	 * Mirror of findNextGene for minus-strand genes, whose coding region ends at its lowest
	 * coordinate: keeps the gene whose end is at or before the coding start and closest to it.
	 */
	public LocatedGene findPreviousGene(LocatedGeneDb db,
			LocatedGene gene)
	{
		long stopCodon = gene.getCdsStart();
		LocatedGene prevGene = null;
		minDist = Long.MAX_VALUE;
		for (LocatedGene otherGene : db
				.getGenesByChr(gene.getChrName()))
		{
			if (gene.getIdentifier().equals(
					otherGene.getIdentifier()))
			{
				continue;
			}
			if (otherGene.getEnd() > stopCodon)
			{
				continue;
			}
			long dist = stopCodon - otherGene.getEnd();
			if (dist < minDist)
			{
				minDist = dist;
				prevGene = otherGene;
			}
		}
		return prevGene;
	}

	public void annotate(Species species, String dbFile,
			int span) throws IOException
	{
		LocatedGeneDb db = LocatedGeneDb.generateDb(species,
				dbFile);

		UTRDatabase utrDB = new UTRDatabase(getRoot());
		BasicSequenceContainer seqs = utrDB.load3UTRs(
				species, 30, true);

		long sumDistToNextGene = 0;
		int countDistToNextGene = 0;
		int withNativeUTR = 0;
		int count = 0;
		for (String geneID : seqs.getAllHeaders())
		{
			count++;
			Set<LocatedGene> transcripts = db
					.getGenesByName(geneID);
			if (transcripts == null
					|| transcripts.isEmpty())
			{
				continue;
			}
			long stopCodon = -1;
			LocatedGene gene = null;
			// Keeps one transcript: on '+' the largest coding end, ties broken by the largest end;
			// on '-' the smallest coding start, ties broken by the smallest start. Example on '+':
			// coding ends 500 and 700 keep the 700 one.
			for (LocatedGene transcript : transcripts)
			{
				if (gene == null)
				{
					gene = transcript;
					continue;
				}
				if (gene.getOrientation() == '+'
						&& transcript.getCdsEnd() > gene
								.getCdsEnd())
				{
					gene = transcript;
					continue;
				}
				if (gene.getOrientation() == '+'
						&& transcript.getCdsEnd() == gene
								.getCdsEnd()
						&& transcript.getEnd() > gene
								.getEnd())
				{
					gene = transcript;
					continue;
				}
				if (gene.getOrientation() == '-'
						&& transcript.getCdsStart() < gene
								.getCdsStart())
				{
					gene = transcript;
					continue;
				}
				if (gene.getOrientation() == '-'
						&& transcript.getCdsStart() == gene
								.getCdsStart()
						&& transcript.getStart() < gene
								.getStart())
				{
					gene = transcript;
					continue;
				}
			}
			if (gene != null)
			{
				LocatedGene nextGene = null;
				if (gene.getOrientation() == '+')
				{
					nextGene = findNextGene(db, gene);
				}
				else
				{
					nextGene = findPreviousGene(db, gene);
				}
				// Only found neighbours add to the sum, so Long.MAX_VALUE never enters the total.
				if (nextGene != null)
				{
					countDistToNextGene++;
					sumDistToNextGene = sumDistToNextGene
							+ minDist;
				}
				if (geneID.equals("ENSG00000148843"))
				{
					int i = 1;
				}
				BasicSequence seqObj =
				seqs.getSequence(geneID).iterator()
						.next();
				String seq = seqObj.getSeq();
				if (seq.length() > (30 + 2000))
				{
					withNativeUTR++;
				}
				else
				{
					System.out.println(geneID
							+ " has no UTR");
				}
			}
		}
		// The average covers only genes with a neighbour, while the percentage divides by every
		// loaded sequence, including IDs absent from the gene database.
		float avDistToNextGene = ((float) sumDistToNextGene)
				/ countDistToNextGene;
		float fracWithNativeUTR = 100.0f * withNativeUTR
				/ seqs.size();
		System.out.println(seqs.size() + " genes");
		System.out.println("Average distance to the next gene "
				+ avDistToNextGene);
		System.out.println("With annotated UTR "
				+ withNativeUTR + " (" + fracWithNativeUTR
				+ "%)");

	}

	public void annotateAll() throws IOException
	{
		annotate(TaxonomyUniverse.getHuman(), getRoot()
				+ "expression/multi/human/ensembl_genes.txt",
				2000);
	}

	public static final void main(String[] args)
			throws IOException
	{
		Annotate3UTRs script = new Annotate3UTRs();
		script.annotateAll();
	}
}
