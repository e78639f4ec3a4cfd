/*
 * Checks how well lincRNA candidates are recovered by one version of a transcriptome build.
 * validate first writes, for each shortlisted RefSeq ID, how many models in the annotation,
 * with-CPC and pure lncRNA tracks overlap it. It then walks a combined table, keeping rows that
 * have an ortholog cluster and are not primate- or Catarrhini-specific, looks up each row's
 * lincRNAs and tallies rows with overlaps in each track. getOverlapping is the shared overlap
 * test. Rows with no annotation overlap, and rows with annotation overlap but no lncRNA overlap,
 * go to two side files, and the totals are printed at the end.
 */
package scripts.lincs.global;

import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import scripts.lincs.AnalyzeDevelopmentalTFs;

public class LincRNAValidation {

	/**
	 * Collects db genes on the query's chromosome and strand whose exon overlap with the query is
	 * at least 50; a null query or a chromosome absent from db yields an empty set. The TreeSet
	 * orders and deduplicates the results by LocatedGene's natural ordering.
	 */
	protected Set<LocatedGene> getOverlapping(LocatedGene query, LocatedGeneDb db) {
		Set<LocatedGene> outSet = new TreeSet<LocatedGene>();
		if (query == null) {
			return outSet;
		}

		if (db.getChrNames().contains(query.getChrName())) {
			for (LocatedGene gene : db.getGenesByChr(query.getChrName())) {
				if (gene.getOrientation() != query.getOrientation()) {
					continue;
				}
				// test overlap
				if (gene.getExonOverlap(query) < 50) {
					continue;
				}
				outSet.add(gene);
			}
			return outSet;
		}
		return outSet;
	}

	public void validate(String species, String version) throws IOException {
		Map<String, String> shortList = TranslationUtilities.loadMapping("/home/labs/rnalab/shared/data/human/hg19.shortListed.txt");
		LocatedGeneDb currentLincs = AnalyzeDevelopmentalTFs.loadLincs(TaxonomyUniverse.getHuman());
		LocatedGeneDb annot = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(),
				"/home/labs/rnalab/shared/ucsctracks/hg19/" + version + ".annot.bed.gz", true, OutputUtilities.CompressionType.GZIP, "\t");
		LocatedGeneDb withCPC = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(),
				"/home/labs/rnalab/shared/ucsctracks/hg19/" + version + ".lincs.f1.with_cpc.bed.gz", true, OutputUtilities.CompressionType.GZIP, "\t");
		LocatedGeneDb lncRNAs = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(),
				"/home/labs/rnalab/shared/ucsctracks/hg19/" + version + ".lincs.f1.pure.bed.gz", true, OutputUtilities.CompressionType.GZIP, "\t");
		LocatedGeneDb refseq = LocatedGeneDb.generateDb(TaxonomyUniverse.getHuman(),
				"/home/labs/rnalab/shared/data/human/hg19.refseq_genes.03052015.txt.gz", OutputUtilities.CompressionType.GZIP);

		BufferedWriter bw = OutputUtilities.openOutput(species + "." + version + ".validation.txt");
		for (String id : shortList.keySet()) {
			bw.write(id + "\t" + shortList.get(id));
			// Shortlisted IDs missing from RefSeq keep only their ID and mapped value, so those
			// lines have two columns instead of five.
			LocatedGene gene = refseq.getGeneByID(id);
			if (gene == null) {
				bw.write("\n");
				continue;
			}
			bw.write("\t" + getOverlapping(gene, annot).size());
			bw.write("\t" + getOverlapping(gene, withCPC).size());
			bw.write("\t" + getOverlapping(gene, lncRNAs).size());
			bw.write("\n");
		}
		bw.close();

		String[][] combinedTable = OutputUtilities.readStringTable("/home/labs/rnalab/shared/data/combinedTables/hg19.combinedTable.txt", true);
		// Column positions come from header names via indexOf; a name absent from the header gives
		// -1, and indexing a row with it throws.
		List<String> headers = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));

		// cases
		int withAnnot = 0;
		int withWithCPC = 0;
		int withLncRNA = 0;
		int all = 0;

		BufferedWriter bwMissing = OutputUtilities.openOutput("missed." + version + ".txt");
		BufferedWriter bwNotLinc = OutputUtilities.openOutput("notLinc." + version + ".txt");

		for (String[] row : combinedTable) {
			// skip rows without an ortholog cluster
			if (row[headers.indexOf("Ortholog cluster")].equals("")) {
				continue;
			}
			if (row[headers.indexOf("ClusterSequenceConservation")].equals("Primate-specific Sequence") || row[headers.indexOf("ClusterSequenceConservation")].equals("Catarrhini-specific Sequence")) {
				continue;
			}

			all++;
			// Progress is reported against the full table length, which includes the rows skipped
			// above.
			if (all % 1000 == 0) {
				System.out.println(all + "/" + combinedTable.length);
			}

			Set<LocatedGene> allMyAnnot = new TreeSet<LocatedGene>();
			Set<LocatedGene> allMyWithCPC = new TreeSet<LocatedGene>();
			Set<LocatedGene> allMyLncRNAs = new TreeSet<LocatedGene>();
			// The second column holds lincRNA IDs joined by $$$; when a lookup returns null,
			// getOverlapping contributes nothing for that ID.
			for (String id : row[1].split("\\$\\$\\$")) {
				LocatedGene linc = currentLincs.getGeneByID(id);
				allMyAnnot.addAll(getOverlapping(linc, annot));
				allMyWithCPC.addAll(getOverlapping(linc, withCPC));
				allMyLncRNAs.addAll(getOverlapping(linc, lncRNAs));
			}

			if (allMyAnnot.isEmpty()) {
				bwMissing.write(row[0]);
				for (int k = 1; k < row.length; k++) {
					bwMissing.write("\t" + row[k]);
				}
				bwMissing.write("\n");
			} else {
				withAnnot++;
			}
			if (!allMyWithCPC.isEmpty()) {
				withWithCPC++;
			}
			// A row goes to the notLinc file only when it overlaps the annotation track but no
			// model in the pure lncRNA track.
			if (!allMyLncRNAs.isEmpty()) {
				withLncRNA++;
			} else {
				if (!allMyAnnot.isEmpty()) {
					bwNotLinc.write(row[0]);
					for (int k = 1; k < row.length; k++) {
						bwNotLinc.write("\t" + row[k]);
					}
					bwNotLinc.write("\n");
				}
			}
		}
		bwMissing.close();
		bwNotLinc.close();

		// The %, d format adds grouping separators and a leading space for non-negative counts.
		System.out.println(String.format("%, d", withAnnot) + "/" + String.format("%, d", all) + " in transcriptome");
		System.out.println(String.format("%, d", withWithCPC) + "/" + String.format("%, d", all) + " in CPC");
		System.out.println(String.format("%, d", withLncRNA) + "/" + String.format("%, d", all) + " in lncRNAs");
	}

	public final static void main(String [] args) throws IOException {
		LincRNAValidation script = new LincRNAValidation();
		script.validate(args[0], args[1]); // abbr, version
	}
}
