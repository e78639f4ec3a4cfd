package scripts.lincs.util;

import edu.mitetix.compbio.geneorder.GenePositionInfo;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import scripts.lincs.LincUtils;

/**
 * Moves each cluster (BED/BED12) to a random position inside a gene of the
 * given DB that fully contains it on the same strand, writing the used
 * clusters and their randomized positions to separate BED files.
 */
public class RandomizeClusterPositions {
	/**
	 * Places each cluster in the first gene of its chromosome, in getGenesByChr order, that has
	 * over 500 exonic bases, the same strand, and exons covering every base of the cluster.
	 * Clusters that match no gene are written to neither output.
	 */
	public void operate(final String bedDb, final String selectedIsoformFile, final String bedClusters, final String outFile, final boolean hasExons) throws IOException {
		// Load everything

		final Random r = new Random();

		// Load up the DB
		System.out.println("Input:" + bedDb);
		final LocatedGeneDb db = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), bedDb, true, bedDb.endsWith(".gz") ? OutputUtilities.CompressionType.GZIP : OutputUtilities.CompressionType.UNCOMPRESSED, "\t");

		// Selected isoforms file?
		final Set<String> selectedIsoform = new HashSet<String>(OutputUtilities.readIds(selectedIsoformFile, 2));
		// Only the selected isoforms remain as candidate genes for the clusters below.
		db.retainAll(selectedIsoform);
		System.out.println("Restricted DB has " + db.size());

		// Read up the clusters
		final BufferedReader br = OutputUtilities.openInput(bedClusters, bedClusters.endsWith(".gz") ? OutputUtilities.CompressionType.GZIP : OutputUtilities.CompressionType.UNCOMPRESSED);
		final BufferedWriter usedClusters = OutputUtilities.openOutput(outFile + ".used.bed");
		final BufferedWriter outClusters = OutputUtilities.openOutput(outFile + ".random.bed");

		// Start randomizing
		int totalSeen = 0;
		int totalRandomized = 0;
		String line = br.readLine();
		final AbstractList<long[]> exons = new ArrayList<long[]>();
		while (line != null) {
			totalSeen++;
			if (totalSeen % 10000 == 0) {
				System.out.println(totalRandomized + "/" + totalSeen);
			}
			final String[] toks = line.split("\t");

			// What is the cluster?
			final String chr = toks[0];

			// Is this one that we support?
			if (!db.getChrNames().contains(chr)) {
				// Lines on chromosomes absent from the restricted DB are skipped and are not
				// written anywhere.
				line = br.readLine();
				continue;
			}

			final long start = Long.parseLong(toks[1]);
			final long end = Long.parseLong(toks[2]);
			final char strand = toks[5].charAt(0);

			boolean placed = false;
			// The same list is refilled for every cluster, so it must be emptied here.
			exons.clear();
			if (hasExons) {
				final String[] lenToks = toks[10].split(",");
				final String[] startToks = toks[11].split(",");
				// Interpret the block sizes and start positions into exons
				for (int i = 0; i < lenToks.length; i++) {
					final long elength = Long.parseLong(lenToks[i]);
					// BED12 block starts are relative to chromStart. For example, start 1000 with
					// block start 200 and size 50 gives exon [1200, 1250).
					final long estart = start + Long.parseLong(startToks[i]);
					exons.add(new long[] { estart, elength + estart });
				}
			} else {
				exons.add(new long[] { start, end });
			}
			// The BED name is used as identifier, name and description, so the randomized record
			// keeps the original name.
			final LocatedGene cluster = new LocatedGene(toks[3], new GenePositionInfo(chr, start, end, strand), toks[3], toks[3], 0, 0, exons, null);

			// Genes with 500 or fewer exonic bases, and genes on the other strand, are passed
			// over.
			for (final LocatedGene gene : db.getGenesByChr(chr)) {
				// Is it long enough?
				if (gene.getExonicLength() <= 500) {
					continue;
				}

				// Orientation match?
				if (strand != gene.getOrientation()) {
					continue;
				}

				// Replace!
				if (cluster.getExonOverlap(gene) == cluster.getExonicLength()) {
					// The mature offset is drawn from [0, gene exonic length - cluster exonic
					// length], so the cluster keeps its exonic length.
					placed = true;

					// The cluster lies fully within this gene's exons and has the right orientation

					// Get a mature position
					final int randomStart = r.nextInt((int) (gene.getExonicLength() - cluster.getExonicLength()) + 1);

					// Get the outlines of this start position
					final AbstractList<long[]> newPosition = gene.getExonsForMaturePositions(randomStart, randomStart + cluster.getExonicLength());
					// The new genomic span runs from the start of the first mapped block to the
					// end of the last.
					final long newStart = newPosition.get(0)[0];
					final long newEnd = newPosition.get(newPosition.size() - 1)[1];
					final AbstractList<long[]> newExons = gene.getExons(newStart, newEnd);
					final LocatedGene newCluster = new LocatedGene(cluster.getIdentifier(), new GenePositionInfo(chr, newStart, newEnd, strand), cluster.getName(), cluster.getDescription(), 0, 0, newExons, null);
					// Rewrite the BED information for this cluster
					toks[4] = String.valueOf(Double.valueOf(toks[4]).intValue());
					// The used line is the input line with its score truncated to an integer, e.g.
					// 12.7 becomes 12.
					usedClusters.write(toks[0].toString());
					for (int k = 1; k < toks.length; k++) {
						usedClusters.write("\t" + toks[k].toString());
					}
					usedClusters.write("\n");

					// Write to the other file
					final Object[] bedLine = LincUtils.prepareBEDLine(newCluster, true);
					// The randomized line carries the same integer score as the used line.
					bedLine[4] = Double.valueOf(toks[4]).intValue();
					outClusters.write(bedLine[0].toString());
					for (int k = 1; k < bedLine.length; k++) {
						outClusters.write("\t" + bedLine[k].toString());
					}
					outClusters.write("\n");
					totalRandomized++;
					// Each cluster is placed at most once.
					break;
				} else if (placed) {
					break;
				}
			}

			// Happily continue reading this large file
			line = br.readLine();
		}
		usedClusters.close();
		outClusters.close();
		br.close();
	}

	/**
	 * Arguments are the DB BED, the selected-isoform file, the cluster BED, the output prefix, and
	 * "true" when clusters are BED12 with blocks. Any other value reads each cluster as one block.
	 */
	public static final void main(final String[] args) throws IOException {
		final RandomizeClusterPositions script = new RandomizeClusterPositions();
		script.operate(args[0], args[1], args[2], args[3], Boolean.parseBoolean(args[4]));
	}
}
