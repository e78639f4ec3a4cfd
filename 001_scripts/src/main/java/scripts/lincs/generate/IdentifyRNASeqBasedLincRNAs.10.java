package scripts.lincs.generate;

import edu.mitetix.compbio.geneorder.GenePositionInfo;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.OutputUtilities.CompressionType;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;

import scripts.ScriptBase;
import scripts.lincs.AnalyzeDevelopmentalTFs;
import scripts.lincs.LincUtils;

public class IdentifyRNASeqBasedLincRNAs extends ScriptBase {

	public void filterOpossumNearCoding() throws IOException {
		final String cuffName = "merge_v1";

		final LocatedGeneDb newtDB = LocatedGeneDb.generateDb(
				TaxonomyUniverse.getDog(),
				"lincs/opossum/md5.refseq_other.201113.txt");
		final String dubiousFile1 = "lincs/opossum/md5.ens70.ensData1.txt";
		final String dubiousFile2 = "lincs/opossum/md5.ens70.ensData2.txt";

		final Collection<String> dubiousEns = identifyDubiousEnsemblGenes(AnalyzeDevelopmentalTFs.loadOpossumGenes(), dubiousFile1, dubiousFile2);
		final LocatedGeneDb cuffDB = LocatedGeneDb.generateDbFromBEDFile(
				TaxonomyUniverse.getStickleback(),
				"/Volumes/labuser/shared/ucsctracks/md5/" + cuffName
						+ ".annot.bed.gz", true,
				CompressionType.GZIP, "\t");


		final String updatedLincsFile = "/Volumes/labuser/shared/ucsctracks/md5/"
				+ cuffName + ".lincs.f1.with_gaps.bed.gz";
		final LocatedGeneDb lincs = LocatedGeneDb.generateDbFromBEDFile(
				TaxonomyUniverse.getStickleback(), updatedLincsFile, true,
				CompressionType.GZIP, "\t");
		final String outFile = "/Volumes/labuser/shared/ucsctracks/md5/" + cuffName
				+ ".lincs.f1";
		final String pseudoFile = "";

		// With an empty pseudogene file name, no pseudogene filtering is done. 2000 and 500 are
		// the large and small near-coding windows in bp.
		filterArtifacts(newtDB, dubiousEns, cuffDB, lincs, outFile, pseudoFile, 2000, 500);
	}

	public void filterLizardNearCoding() throws IOException {
		final String cuffName = "merge_v1";

		final LocatedGeneDb newtDB = AnalyzeDevelopmentalTFs.loadLizardGenes();
		final String dubiousFile1 = "lincs/lizard/ac2.ens70.ensData1.txt";
		final String dubiousFile2 = "lincs/lizard/ac2.ens70.ensData2.txt";

		final Collection<String> dubiousEns = identifyDubiousEnsemblGenes(AnalyzeDevelopmentalTFs.loadLizardGenes(), dubiousFile1, dubiousFile2);
		final LocatedGeneDb cuffDB = LocatedGeneDb.generateDbFromBEDFile(
				TaxonomyUniverse.getStickleback(),
				"/Volumes/labuser/shared/ucsctracks/ac2/" + cuffName
						+ ".annot.bed.gz", true,
				CompressionType.GZIP, "\t");


		final String updatedLincsFile = "/Volumes/labuser/shared/ucsctracks/ac2/"
				+ cuffName + ".lincs.f1.with_gaps.bed.gz";
		final LocatedGeneDb lincs = LocatedGeneDb.generateDbFromBEDFile(
				TaxonomyUniverse.getStickleback(), updatedLincsFile, true,
				CompressionType.GZIP, "\t");
		final String outFile = "/Volumes/labuser/shared/ucsctracks/ac2/" + cuffName
				+ ".lincs.f1";
		final String pseudoFile = "";

		filterArtifacts(newtDB, dubiousEns, cuffDB, lincs, outFile, pseudoFile, 2000, 500);
	}

	public void filterRabbitNearCoding() throws IOException {
		final String cuffName = "merge_v1";

		final LocatedGeneDb newtDB = AnalyzeDevelopmentalTFs.loadRabbitGenes();
		final String dubiousFile1 = "lincs/rabbit/oc2.ens70.ensData1.txt";
		final String dubiousFile2 = "lincs/rabbit/oc2.ens70.ensData2.txt";

		final Collection<String> dubiousEns = identifyDubiousEnsemblGenes(AnalyzeDevelopmentalTFs.loadRabbitGenes(), dubiousFile1, dubiousFile2);
		final LocatedGeneDb cuffDB = LocatedGeneDb.generateDbFromBEDFile(
				TaxonomyUniverse.getStickleback(),
				"/Volumes/labuser/shared/ucsctracks/oc2/" + cuffName
						+ ".annot.bed.gz", true,
				CompressionType.GZIP, "\t");


		final String updatedLincsFile = "/Volumes/labuser/shared/ucsctracks/oc2/"
				+ cuffName + ".lincs.f1.with_gaps.bed.gz";
		final LocatedGeneDb lincs = LocatedGeneDb.generateDbFromBEDFile(
				TaxonomyUniverse.getStickleback(), updatedLincsFile, true,
				CompressionType.GZIP, "\t");
		final String outFile = "/Volumes/labuser/shared/ucsctracks/oc2/" + cuffName
				+ ".lincs.f1";
		final String pseudoFile = "";

		filterArtifacts(newtDB, dubiousEns, cuffDB, lincs, outFile, pseudoFile, 2000, 500);
	}

	public void filterMouseNearCoding() throws IOException {
		final String cuffName = "merge_v1";


		final LocatedGeneDb newtDB = AnalyzeDevelopmentalTFs.loadMouseGenes();
		final String dubiousFile1 = "lincs/mm9.ens70.ensData1.txt";
		final String dubiousFile2 = "lincs/mm9.ens70.ensData2.txt";

		final Collection<String> dubiousEns = identifyDubiousEnsemblGenes(AnalyzeDevelopmentalTFs.loadMouseGenes(), dubiousFile1, dubiousFile2);
		final LocatedGeneDb cuffDB = LocatedGeneDb.generateDbFromBEDFile(
				TaxonomyUniverse.getMouse(), "/Volumes/labuser/shared/ucsctracks/mm9/"
						+ cuffName + ".annot.bed.gz", true,
				CompressionType.GZIP, "\t");

		final String updatedLincsFile = "/Volumes/labuser/shared/ucsctracks/mm9/"
				+ cuffName + ".lincs.f1.with_gaps.bed.gz";
		final LocatedGeneDb lincs = LocatedGeneDb.generateDbFromBEDFile(
				TaxonomyUniverse.getMouse(), updatedLincsFile, true,
				CompressionType.GZIP, "\t");

		final String outFile = "/Volumes/labuser/shared/ucsctracks/mm9/" + cuffName
				+ ".lincs.f1";
		final String pseudoFile = "";
		filterArtifacts(newtDB, dubiousEns, cuffDB, lincs, outFile, pseudoFile, 2000, 500);
	}

	public void filterChickenArtifacts() throws IOException {
		final String cuffName = "gg3.merge_v3";
		final LocatedGeneDb newtDB = AnalyzeDevelopmentalTFs.loadChickenGenes();
		final String dubiousFile1 = "chicken/gg3.ens70.ensData1.txt";
		final String dubiousFile2 = "chicken/gg3.ens70.ensData2.txt";

		final Collection<String> dubiousEns = identifyDubiousEnsemblGenes(AnalyzeDevelopmentalTFs.loadChickenGenes(), dubiousFile1, dubiousFile2);
		final LocatedGeneDb cuffDB = LocatedGeneDb.generateDbFromBEDFile(
				TaxonomyUniverse.getChicken(), "/Volumes/labuser/shared/ucsctracks/gg3/"
						+ cuffName + ".annot.bed.gz", true,
				CompressionType.GZIP, "\t");

		final String updatedLincsFile = "/Volumes/labuser/shared/ucsctracks/gg3/"
				+ cuffName + ".lincs.f1.with_gaps.bed.gz";
		final LocatedGeneDb lincs = LocatedGeneDb.generateDbFromBEDFile(
				TaxonomyUniverse.getChicken(), updatedLincsFile, true,
				CompressionType.GZIP, "\t");

		final String outFile = "/Volumes/labuser/shared/ucsctracks/gg3/" + cuffName
				+ ".lincs.f1";
		final String pseudoFile = "/Volumes/labuser/shared/ucsctracks/gg3/gg3.pseudogenes.bed.gz";

		filterArtifacts(newtDB, dubiousEns, cuffDB, lincs, outFile, pseudoFile, 2000, 500);
	}

	public void filterGalGal4Artifacts() throws IOException {
		final String cuffName = "gg4.merge_v2";
		final LocatedGeneDb newtDB = AnalyzeDevelopmentalTFs.loadChickenGenes();
		final String dubiousFile1 = "chicken/gg4.ens71.ensData1.txt";
		final String dubiousFile2 = "chicken/gg4.ens71.ensData2.txt";

		final Collection<String> dubiousEns = identifyDubiousEnsemblGenes(AnalyzeDevelopmentalTFs.loadChickenGenes(), dubiousFile1, dubiousFile2);
		final LocatedGeneDb cuffDB = LocatedGeneDb.generateDbFromBEDFile(
				TaxonomyUniverse.getChicken(), "/Volumes/labuser/shared/ucsctracks/gg4/"
						+ cuffName + ".annot.bed.gz", true,
				CompressionType.GZIP, "\t");

		final String updatedLincsFile = "/Volumes/labuser/shared/ucsctracks/gg4/"
				+ cuffName + ".lincs.f1.with_gaps.bed.gz";
		final LocatedGeneDb lincs = LocatedGeneDb.generateDbFromBEDFile(
				TaxonomyUniverse.getChicken(), updatedLincsFile, true,
				CompressionType.GZIP, "\t");

		final String outFile = "/Volumes/labuser/shared/ucsctracks/gg4/" + cuffName
				+ ".lincs.f1";
		final String pseudoFile = "/Volumes/labuser/shared/ucsctracks/gg4/gg4.pseudogenes.bed.gz";

		filterArtifacts(newtDB, dubiousEns, cuffDB, lincs, outFile, pseudoFile, 2000, 500);
	}


	public void filterZebrafishNearCoding() throws IOException {
		final String cuffName = "dr7.merge_v1";


		final LocatedGeneDb newtDB = AnalyzeDevelopmentalTFs.loadZebrafishGenes();
		final String dubiousFile1 = "zf/dr7.ens71.ensData1.txt";
		final String dubiousFile2 = "zf/dr7.ens71.ensData2.txt";

		final Collection<String> dubiousEns = identifyDubiousEnsemblGenes(AnalyzeDevelopmentalTFs.loadZebrafishGenes(), dubiousFile1, dubiousFile2);
		final LocatedGeneDb cuffDB = LocatedGeneDb.generateDbFromBEDFile(
				TaxonomyUniverse.getZebrafish(), "/Volumes/labuser/shared/ucsctracks/dr7/"
						+ cuffName + ".annot.bed.gz", true,
				CompressionType.GZIP, "\t");

		final String updatedLincsFile = "/Volumes/labuser/shared/ucsctracks/dr7/"
				+ cuffName + ".lincs.f1.with_gaps.bed.gz";
		final LocatedGeneDb lincs = LocatedGeneDb.generateDbFromBEDFile(
				TaxonomyUniverse.getZebrafish(), updatedLincsFile, true,
				CompressionType.GZIP, "\t");

		final String outFile = "/Volumes/labuser/shared/ucsctracks/dr7/" + cuffName
				+ ".lincs.f1";
		final String pseudoFile = "";

		filterArtifacts(newtDB, dubiousEns, cuffDB, lincs, outFile, pseudoFile, 2000, 500);
	}

	/**
	 * Tags each candidate by prefixing its identifier, writes all candidates with their tags, then
	 * splits them into pure and artifact files. The split reads the tags back from the identifier
	 * text, so tag names and the partition checks must stay in step. It removes IDs from the
	 * ensCoding passed in, so the caller's database is changed.
	 */
	public static void filterArtifacts(
			final LocatedGeneDb ensCoding, final Collection<String> dubiousEns, final LocatedGeneDb cuffDB,
			final LocatedGeneDb lincs, final String base,
			final String pseudogeneFile, final int distThres, final int smallDistThres)
					throws IOException {
		final float minExpSingleExon = 5;
		final float minLenSingleExon = 2000;

		// Dubious Ensembl IDs are dropped before the coding set is built, so they can never make a
		// candidate count as near coding.
		ensCoding.removeAllIDs(dubiousEns);

		final LocatedGene probe = ensCoding
				.getGeneByID("ENST00000536163");
		System.out.println(probe);

		LocatedGeneDb pseduogenes = new LocatedGeneDb(lincs.getSpecies());
		// An empty name or "NONE" leaves an empty database, so no candidate is tagged Pseudogene.
		// The name must not be null, because equals is called on it.
		if (!pseudogeneFile.equals("") &&
				!pseudogeneFile.equalsIgnoreCase("NONE")) {
			pseduogenes = LocatedGeneDb.generateDbFromBEDFile(
					lincs.getSpecies(),
					pseudogeneFile, true,
					CompressionType.GZIP, "\t");
		}

		// The coding reference is Ensembl coding genes plus any assembled transcript whose ID
		// marks it as a full or fragmentary Ensembl coding match.
		final LocatedGeneDb myCoding = ensCoding.getShallowCopy();
		myCoding.removeNonCoding(0);
		for (final String chr : cuffDB.getChrNames()) {
			for (final LocatedGene g : cuffDB.getGenesByChr(chr)) {

				if (g.getIdentifier().indexOf("EnsCodingFull") > -1 ||
						g.getIdentifier().indexOf("EnsCodingFragment") > -1) {
					myCoding.addGene(g);
				}
			}
		}
		int allNearCoding = 0;
		int allDownstream = 0;
		int allUpstream = 0;
		int allDownstreamNearGap = 0;
		int allUpstreamNearGap = 0;
		int countContained = 0;
		int overlapsMultiExon = 0;
		int pseudoCount = 0;
		int stringentSingleExon = 0;

		for (final String chr : lincs.getChrNames()) {
			for (final LocatedGene g : lincs.getGenesByChr(chr)) {
				if (g.getIdentifier().indexOf("TCONS_00267521") > -1) {
					System.out.println("TCONS_00267521");
					int x = 1;
				}
				// The expression value is read from the identifier between the first ':' and the
				// next '|'. For example, "TCONS_00002120:19.30|44AA|" gives 19.30. An identifier
				// without ':' or with a non-numeric value there throws and stops the whole run.
				if (g.sizeExons() == 1) {
					// expression level is the number after the first ':' in the identifier
					final float expLevel = Float.parseFloat(g
							.getIdentifier().split(":")[1].split("\\|")[0]);
					// A single-exon candidate is kept only if it is at least 2000 bp exonic and
					// has expression of at least 5. A failing one skips every later check, so it
					// carries only the SingleExonStringent tag.
					if (g.getExonicLength() < minLenSingleExon ||
							expLevel < minExpSingleExon) {

						g.setIdentifier("SingleExonStringent|" + g.getIdentifier());
						stringentSingleExon++;
						g.setProp("Color", "40,40,80");
						continue;
					}
				}
				// On a chromosome with no coding genes, the candidate skips the containment and
				// pseudogene checks as well, not just the near-coding check.
				if (!myCoding.getChrNames().contains(chr)) continue;

				// For a gene at 10,000–12,000 with distThres 2000, the large window is
				// 8,000–14,000. With smallDistThres 500, the small window is 9,500–12,500.
				final GenePositionInfo largeBounds = new GenePositionInfo(
						g.getChrName(), g.getStart() - distThres,
						g.getEnd() + distThres, g.getOrientation());

				final GenePositionInfo smallBounds = new GenePositionInfo(
						g.getChrName(), g.getStart() - smallDistThres,
						g.getEnd() + smallDistThres, g.getOrientation());

				for (final LocatedGene c : myCoding.getGenesByChr(chr)) {
					// Only coding genes on the same strand count. A multi-exon candidate also
					// needs a coding exon inside the small window. A single-exon candidate needs
					// only span overlap with the large window.
					if (g.getOrientation() != c.getOrientation()) continue;
					if (c.getOverlap(largeBounds) <= 0) continue;
					if (c.getExonOverlap(smallBounds) == 0
							&& (g.sizeExons() > 1)) continue;
					if (c.getOverlap(largeBounds) == 0
							&& (g.sizeExons() == 1)) continue;

					if (g.getIdentifier().indexOf("XLOC_067224") > -1) {
						final int xx = 1;
					}
					// The matching coding gene's ID is appended so the BED output shows which gene
					// caused the tag.
					g.setIdentifier("NearCoding|" + g.getIdentifier() + "|" + c.getIdentifier());
					g.setProp("Color", "175,175,175");
					allNearCoding++;
					// Direction is relative to the candidate's strand. On '+' a later start is
					// downstream. On any other strand an earlier start is downstream.
					if (g.getOrientation() == '+' && g.getStart() > c.getStart() ||
							g.getOrientation() != '+' && g.getStart() < c.getStart()) {
						// The NearGap counts are subsets of the downstream and upstream totals,
						// not separate categories.
						if (g.getIdentifier().indexOf("NearGap") > -1) {
							allDownstreamNearGap++;
						}
						allDownstream++;
					} else {
						if (g.getIdentifier().indexOf("NearGap") > -1) {
							allUpstreamNearGap++;
						}
						allUpstream++;
					}
					// Only the first matching coding gene is used, so each candidate is counted at
					// most once in the near-coding totals.
					break;
				}

				// This runs even after a NearCoding tag, so one candidate can carry several
				// prefixes.
				if (g.sizeExons() == 1) {

					for (final LocatedGene c : cuffDB.getGenesByChr(chr)) {
						// The candidate can also appear in cuffDB, so it is skipped both by
						// reference and by identifier to avoid matching itself.
						if (c == g) continue;
						if (c.getIdentifier().equals(g.getIdentifier())) continue;
						if (c.getOrientation() != g.getOrientation()) continue;

						// The other transcript spans the whole candidate while sharing no exon,
						// meaning the candidate lies in an intron.
						if (
								c.getOverlap(g.getPosition()) == g.getLength()
								&& c.getExonOverlap(g) == 0) {
							g.setIdentifier("Contained|" + g.getIdentifier());
							g.setProp("Color", "175,175,175");
							countContained++;
							break;
						}
						if (g.getIdentifier().equals("lincMulti|3P|XLOC_017133|TCONS_00111826:0.54|69AA|66AA|")) {
							int x = 1;
						}

						// For example, a 1,000 bp exonic candidate is tagged if a multi-exon
						// transcript's exons cover at least 500 bp of it.
						if (c.sizeExons() > 1 && c.getExonOverlap(g) >= 0.5f * g.getExonicLength()) {
							g.setIdentifier("Contained|" + g.getIdentifier());
							g.setProp("Color", "175,175,175");
							overlapsMultiExon++;
							break;
						}
					}

				}

				// Pseudogene overlap is checked on exons and on the same strand only, independent
				// of earlier tags.
				if (pseduogenes.getChrNames().contains(chr)) {
					for (final LocatedGene c : pseduogenes.getGenesByChr(chr)) {
						if (g.getOrientation() != c.getOrientation()) continue;
						if (g.getExonOverlap(c) > 0) {
							g.setIdentifier("Pseudogene|" + g.getIdentifier());
							g.setProp("Color", "175,175,175");
							pseudoCount++;
							break;
						}
					}
				}
			}
		}
		// Each count is shown against the total number of candidates. Because tags can stack, the
		// categories may add up to more than the artifacts written.
		System.out.println(String.format("%,d", allNearCoding) + "/" + String.format("%,d", lincs.size()) + "\t" +
				"Near coding"
				);
		System.out.println(String.format("%,d", allDownstream) + "/" + String.format("%,d", lincs.size()) + "\t" +
				"Downstream"
				);
		System.out.println(String.format("%,d", allUpstream) + "/" + String.format("%,d", lincs.size()) + "\t" +
				"Upstream"
				);
		System.out.println(String.format("%,d", allDownstreamNearGap) + "/" + String.format("%,d", lincs.size()) + "\t" +
				"Downstream near gap"
				);
		System.out.println(String.format("%,d", allUpstreamNearGap) + "/" + String.format("%,d", lincs.size()) + "\t" +
				"Upstream near gap"
				);
		System.out.println(String.format("%,d", countContained) + "/" + String.format("%,d", lincs.size()) + "\t" +
				"Contained in introns"
				);
		System.out.println(String.format("%,d", overlapsMultiExon) + "/" + String.format("%,d", lincs.size()) + "\t" +
				"Overlaps multi-exon"
				);
		System.out.println(String.format("%,d", pseudoCount) + "/" + String.format("%,d", lincs.size()) + "\t" +
				"Overlaps pseudogene"
				);

		System.out.println(String.format("%,d", stringentSingleExon) + "/" + String.format("%,d", lincs.size()) + "\t" +
				"Doesn't pass stringent single-exon filters"
				);

		// This file holds every candidate with its accumulated tags, before the split.
		LincUtils.writeBEDFile(lincs, base + ".with_filters.bed.gz", "", true, false, CompressionType.GZIP);

		int pureWithLongORF = 0;
		final LocatedGeneDb pure = new LocatedGeneDb(lincs.getSpecies());
		final LocatedGeneDb artifacts = new LocatedGeneDb(lincs.getSpecies());
		for (final String chr : lincs.getChrNames()) {
			for (final LocatedGene g : lincs.getGenesByChr(chr)) {
				if (g.getIdentifier().equals("NearCoding|lincMulti|3P|XLOC_001255|TCONS_00002120:19.30|44AA|16AA|")) {
					int x = 1;
				}
				// The order matters for stacked tags: the first matching tag decides, and anything
				// with any tag is an artifact.
				if (g.getIdentifier().indexOf("Contained") > -1) {
					artifacts.addGene(g);
				} else if (g.getIdentifier().indexOf("SingleExonStringent") > -1) {
					artifacts.addGene(g);
				} else if (g.getIdentifier().indexOf("NearCoding") > -1) {
					artifacts.addGene(g);
				} else if (g.getIdentifier().indexOf("Pseudogene") > -1) {
					artifacts.addGene(g);
				} else {
					// Long-ORF candidates are counted only among the pure set and are still kept
					// as pure.
					if (g.getIdentifier().indexOf("LongAUGORF") > -1) {
						++pureWithLongORF;
					}
					pure.addGene(g);
				}
			}
		}
		System.out.println(pure.size() + " pure lincRNAs");
		System.out.println(pureWithLongORF + " pure lincRNAs with long ORF");
		LincUtils.writeBEDFile(pure, base + ".pure.bed.gz", "", true, false, CompressionType.GZIP);

		System.out.println("Reporting " + artifacts.size() + " artifacts");
		LincUtils.writeBEDFile(artifacts, base + ".artifacts.bed.gz", "", true, false, CompressionType.GZIP);


	}



	public void processPseudogeneDatabase() throws IOException {
		processPseudogeneDatabase(TaxonomyUniverse.getMouse(),
				"lincs/mouse/mm9.pseudogenes.txt", "/Volumes/labuser/shared/ucsctracks/mm9/mm9.pseudogenes.bed.gz");
	}
	public void processPseudogeneDatabase(final Species species, final String filename, final String outFile) throws IOException {
		final LocatedGeneDb db = new LocatedGeneDb(species);
		// Columns are name, chromosome without the "chr" prefix, start, end and strand. Only the
		// first character of the strand field is used. Each entry becomes a single exon covering
		// start to end.
		for (final String[] tok : OutputUtilities.readStringTable(filename, true)) {
			final long start = Long.parseLong(tok[2]);
			final long end = Long.parseLong(tok[3]);
			db.addGene("chr" + tok[1], tok[0], start, end, tok[4].charAt(0),
					tok[0], tok[0], 0, 0, LincUtils.buildSingleExon(start, end),
					new HashMap());
		}
		LincUtils.writeBEDFile(db, outFile, "", false, false, CompressionType.GZIP);
	}

	public void prepareMouseMerges() throws IOException {
		int i = 0;
		for (final String sample : OutputUtilities.readIds("//Volumes/labuser/shared/data/mouse/samples.txt")) {
			// Prints all BAM paths on one line separated by spaces, with no trailing newline, for
			// pasting into a merge command.
			System.out.print("/home/labuser/solexa_scratch/labuser/ENCODE/MouseCSHL/"
					+ sample + ".bam ");
		}
	}


}
