/*
 * Computes summary statistics for long noncoding RNA loci and their coding neighbours in several
 * genomes. countFlankingLncRNALoci counts lncRNA clusters between each coding gene and its nearest
 * coding neighbours. The per-species analyze*FlankingGeneEnrichments wrappers load coding genes,
 * lncRNAs, chromosome sizes, a gene domain and annotation databases, then pass them to the shared
 * seven-argument analyzeFlankingGeneEnrichments. That method adds a derived "developmental TFs"
 * set and hands everything to AnalyzeChromatinMarks.analyzeFlankingGenes. main dispatches on its
 * first argument to these analyses or to the splicing, length and annotation-count reports.
 */
package scripts.lincs.global;

import edu.mitetix.compbio.attribs.AttributeEnrichmentAnalyzer;
import edu.mitetix.compbio.attribs.SimpleAttribSet;
import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.algo.MissingValueEstimator;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.genedb.DefaultDomainLoader;
import edu.mitetix.compbio.genedb.GeneDB;
import edu.mitetix.compbio.genedb.NCBIGeneDB;
import edu.mitetix.compbio.pathway.AnnotationDB;
import edu.mitetix.compbio.pathway.AnnotationDBManager;
import edu.mitetix.compbio.pathway.AnnotationSet;
import edu.mitetix.compbio.pathway.DefaultAnnotationDBLoader;
import edu.mitetix.compbio.pathway.SimpleAnnotationDB;
import edu.mitetix.compbio.pathway.SimpleAnnotationSet;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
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

import scripts.ScriptBase;
import scripts.lincs.AnalyzeDevelopmentalTFs;
import scripts.lincs.LincUtils;
import scripts.zf.AnalyzeChromatinMarks;

/**
 * Various scripts
 *
 */
public class LincRNACharacteristics extends ScriptBase {
	/**
	 * Counts, for each coding gene, the lncRNA loci lying between it and the
	 * neighboring coding genes upstream and downstream
	 * 
	 * @param codingDB
	 * @param lincDB
	 * @param outName
	 * @throws IOException
	 */
	public void countFlankingLncRNALoci(LocatedGeneDb codingDB, LocatedGeneDb lincDB, String outName)
			throws IOException {
		// Writes one tab-separated row per coding gene: identifier, name, position, distance to
		// the previous gene's end, distance to the next gene's start, then the upstream and
		// downstream cluster counts.
		BufferedWriter bw = OutputUtilities.openOutput(outName);

		// Only chromosomes present in both databases are scanned, so lncRNAs on chromosomes with
		// no coding genes never appear in the output.
		for (String chr : CollectionUtil.getOverlap(lincDB.getChrNames(), codingDB.getChrNames())) {
			System.out.print(chr);
			// Overlapping lncRNA isoforms are merged into clusters, and each cluster is reduced to
			// one [minStart, maxEnd] span, so a locus with several isoforms counts once.
			AbstractList<SortedSet<LocatedGene>> clusters = LincUtils.clusterByOverlaps(lincDB, chr, false);
			AbstractList<long[]> limits = new ArrayList<long[]>();
			for (SortedSet<LocatedGene> cluster : clusters) {
				long minStart = Long.MAX_VALUE;
				long maxEnd = 0;
				for (LocatedGene gene : cluster) {
					minStart = Math.min(minStart, gene.getStart());
					maxEnd = Math.max(maxEnd, gene.getEnd());
				}
				// Each span covers its whole cluster; a cluster of 2000-3000 and 2500-4000 gives
				// {2000, 4000}.
				limits.add(new long[] { minStart, maxEnd });
			}

			System.out.println("..." + limits.size() + " clusters");

			// The two inner scans each walk the whole chromosome for every coding gene, so the
			// cost grows with the square of the number of genes per chromosome.
			for (LocatedGene codingGene : codingDB.getGenesByChr(chr)) {
				long prevEnd = 0;
				// Keeps the end of the last gene seen before the first gene whose end reaches
				// codingGene's start; the scan relies on iteration order. prevEnd stays 0 when no
				// earlier gene qualifies, so the upstream distance becomes the gene's own start
				// coordinate.
				for (LocatedGene prevGene : codingDB.getGenesByChr(chr)) {
					if (prevGene.getEnd() >= codingGene.getStart())
						break;
					prevEnd = prevGene.getEnd();
				}

				// Takes the smallest start among genes that begin at or after codingGene's end;
				// with none, nextStart stays Long.MAX_VALUE and the written downstream distance is
				// that value minus the end.
				long nextStart = Long.MAX_VALUE;
				for (LocatedGene nextGene : codingDB.getGenesByChr(chr)) {
					if (nextGene.getStart() < codingGene.getEnd())
						continue;
					nextStart = Math.min(nextStart, nextGene.getStart());
				}

				// Count how many lincs
				int upstream = 0;
				int downstream = 0;
				// A cluster counts only when its whole span lies inside a gap. Example: prevEnd
				// 1000, gene 5000-8000, nextStart 12000; span 2000-3000 is upstream, 9000-11000 is
				// downstream, and 7000-9000 is neither because it starts before the gene's end.
				for (long[] limit : limits) {
					if (limit[0] >= prevEnd && limit[1] < codingGene.getStart())
						upstream++;

					if (limit[0] >= codingGene.getEnd() && limit[1] < nextStart)
						downstream++;
				}

				// Distances are computed from the same prevEnd and nextStart as the counts, so
				// both columns describe the same gaps.
				bw.write(codingGene.getIdentifier() + "\t" + codingGene.getName() + "\t" + codingGene.getPositionString()
						+ "\t" + (codingGene.getStart() - prevEnd) + "\t" + (nextStart - codingGene.getEnd()) + "\t"
						+ upstream + "\t" + downstream + "\n");

			}

		}

		bw.close();
	}

	/**
	 * Loads default annotations for the species.
	 * 
	 * @param spec
	 * @return annotations
	 * @throws IOException
	 */
	public AnnotationDBManager loadAnnotations(Species spec) throws IOException {
		// The domain and both loaders read from a fixed relative directory rather than from
		// getRoot(), unlike the other loaders in this class.
		GeneDB domain = new DefaultDomainLoader("gagadata/").loadDefault(spec);
		AnnotationDBManager paths;
		// Two taxa IDs get a named simple annotation set built on the domain; any other species
		// uses the loader's default annotations restricted to all domain identifiers.
		switch (spec.getTaxaID()) {
		case 9606:
			paths = new DefaultAnnotationDBLoader("gagadata/").loadSimpleAnnotations("hgEns", domain);
			break;
		case 10090:
			paths = new DefaultAnnotationDBLoader("gagadata/").loadSimpleAnnotations("mmEns", domain);
			break;
		default:
			paths = new DefaultAnnotationDBLoader("gagadata/").loadDefault(spec, domain.getIdentifiers(), domain);
			break;
		}

		return paths;
	}

	/**
	 * Expects chrRoot to end with a path separator, since the file name is appended directly; runs
	 * the human analysis with 50 iterations.
	 */
	public void analyzeFlankingGeneEnrichments(String chrRoot) throws IOException {
		String chrFile = chrRoot + "hg19.chrom.sizes";
		analyzeHumanFlankingGeneEnrichments(chrFile, 50);
	}

	public void analyzeChickenFlankingGeneEnrichments(String chrFile, int iters) throws IOException {
		LocatedGeneDb genes = AnalyzeDevelopmentalTFs.loadChickenGenes();
		// Each species wrapper keeps only coding genes in the gene database, leaving the lncRNAs
		// in their own database.
		genes.removeNonCoding(0);
		LocatedGeneDb lincs = AnalyzeDevelopmentalTFs.loadChickenLincs();
		// Remove locations labeled as NearCoding*
		lincs.removeWithIdContaining("NearCoding");
		Map<String, String> chrLengths = TranslationUtilities.loadMapping(chrFile);
		NCBIGeneDB domain = (NCBIGeneDB) new DefaultDomainLoader(getRoot()).loadDefault(TaxonomyUniverse.getChicken());
		AnnotationDBManager paths = new DefaultAnnotationDBLoader(getRoot()).loadSimpleAnnotations("gg", domain);

		analyzeFlankingGeneEnrichments("chicken/enrichments.txt", genes, lincs, domain, paths, chrLengths, iters);
	}

	public void analyzeZebrafishFlankingGeneEnrichments(String chrFile, int iters) throws IOException {
		LocatedGeneDb genes = AnalyzeDevelopmentalTFs.loadZebrafishGenes();
		genes.removeNonCoding(0);
		LocatedGeneDb lincs = AnalyzeDevelopmentalTFs.loadZebrafishLincs();
		// Remove locations labeled as NearCoding*
		lincs.removeWithIdContaining("NearCoding");
		Map<String, String> chrLengths = TranslationUtilities.loadMapping(chrFile);
		NCBIGeneDB domain = (NCBIGeneDB) new DefaultDomainLoader(getRoot()).loadDefault(TaxonomyUniverse.getZebrafish());
		AnnotationDBManager paths = new DefaultAnnotationDBLoader(getRoot()).loadZebrafishAnnotations(domain);

		analyzeFlankingGeneEnrichments("zf/enrichments.txt", genes, lincs, domain, paths, chrLengths, iters);
	}

	public void analyzeHumanFlankingGeneEnrichments(String chrFile, int iters) throws IOException {
		LocatedGeneDb genes = AnalyzeDevelopmentalTFs.loadHumanGenes();
		genes.removeNonCoding(0);
		LocatedGeneDb lincs = AnalyzeDevelopmentalTFs.loadHumanLincs();
		// Remove locations labeled as NearCoding*
		lincs.removeWithIdContaining("NearCoding");
		Map<String, String> chrLengths = TranslationUtilities.loadMapping(chrFile);
		NCBIGeneDB domain = new DefaultDomainLoader(getRoot()).loadHSADomain(TaxonomyUniverse.getHuman());
		AnnotationDBManager paths = new DefaultAnnotationDBLoader(getRoot()).loadSimpleAnnotations("hgEns", domain);

		analyzeFlankingGeneEnrichments("lincs/hg19.enrichments.txt", genes, lincs, domain, paths, chrLengths, iters);
	}

	/**
	 * Generic form of the species wrappers, keyed by a genome name that selects the species, the
	 * lncRNA set, the chromosome-size file and the annotation name.
	 */
	public void analyzeFlankingGeneEnrichments(String specName, int iters) throws IOException {
		Species species = AnalyzeDevelopmentalTFs.getSpeciesByKey(specName);
		LocatedGeneDb genes = AnalyzeDevelopmentalTFs.loadGenes(species);
		genes.removeNonCoding(0);
		LocatedGeneDb lincs = AnalyzeDevelopmentalTFs.loadLincs(specName);
		// Remove locations labeled as NearCoding*
		lincs.removeWithIdContaining("NearCoding");
		Map<String, String> chrLengths = TranslationUtilities
				.loadMapping("/home/labs/labgroup/shared/ucsctracks/" + specName + "/" + specName + ".chrom.sizes");
		NCBIGeneDB domain = (NCBIGeneDB) new DefaultDomainLoader(getRoot()).loadDefault(species);
		// The annotation name is the key's first two characters, so a key shorter than two
		// characters throws StringIndexOutOfBoundsException.
		String annotName = specName.substring(0, 2);
		// "hg19" becomes "hgEns" and "mm9" becomes "mmEns", matching the names used by
		// loadAnnotations; every other key keeps its two-letter prefix.
		if (specName.equals("hg19") || specName.equals("mm9"))
			annotName += "Ens";
		AnnotationDBManager paths = new DefaultAnnotationDBLoader(getRoot()).loadSimpleAnnotations(annotName, domain);

		analyzeFlankingGeneEnrichments(specName + ".enrichments.txt", genes, lincs, domain, paths, chrLengths, iters);
	}

	public void analyzeMouseFlankingGeneEnrichments(String chrFile, int iters) throws IOException {
		LocatedGeneDb genes = AnalyzeDevelopmentalTFs.loadMouseGenes();
		genes.removeNonCoding(0);
		LocatedGeneDb lincs = AnalyzeDevelopmentalTFs.loadMouseLincs();
		// Remove locations labeled as NearCoding*
		lincs.removeWithIdContaining("NearCoding");
		Map<String, String> chrLengths = TranslationUtilities.loadMapping(chrFile);
		NCBIGeneDB domain = new DefaultDomainLoader(getRoot()).loadHSADomain(TaxonomyUniverse.getMouse());
		AnnotationDBManager paths = new DefaultAnnotationDBLoader(getRoot()).loadSimpleAnnotations("mmEns", domain);

		analyzeFlankingGeneEnrichments("lincs/mm9.enrichments.txt", genes, lincs, domain, paths, chrLengths, iters);
	}

	public void analyzeTilapiaFlankingGeneEnrichments(String chrFile, int iters) throws IOException {
		LocatedGeneDb genes = AnalyzeDevelopmentalTFs.loadTilapiaGenes();
		genes.removeNonCoding(0);
		LocatedGeneDb lincs = AnalyzeDevelopmentalTFs.loadTilapiaLincs();
		// Remove locations labeled as NearCoding*
		lincs.removeWithIdContaining("NearCoding");
		Map<String, String> chrLengths = TranslationUtilities.loadMapping(chrFile);
		NCBIGeneDB domain = new DefaultDomainLoader(getRoot()).loadHSADomain(TaxonomyUniverse.getTilapia());
		AnnotationDBManager paths = new DefaultAnnotationDBLoader(getRoot()).loadSimpleAnnotations("ot", domain);

		analyzeFlankingGeneEnrichments("lincs/tilapia/enrichments.txt", genes, lincs, domain, paths, chrLengths, iters);
	}

	public void analyzeOpossumFlankingGeneEnrichments(String chrFile, int iters) throws IOException {
		LocatedGeneDb genes = AnalyzeDevelopmentalTFs.loadOpossumGenes();
		genes.removeNonCoding(0);
		LocatedGeneDb lincs = AnalyzeDevelopmentalTFs.loadOpossumLincs();
		// No NearCoding filtering here, and the domain is loaded from the species stored in the
		// gene database rather than from TaxonomyUniverse.
		Map<String, String> chrLengths = TranslationUtilities.loadMapping(chrFile);
		NCBIGeneDB domain = (NCBIGeneDB) new DefaultDomainLoader(getRoot()).loadDefault(genes.getSpecies());
		AnnotationDBManager paths = new DefaultAnnotationDBLoader(getRoot()).loadSimpleAnnotations("md", domain);

		analyzeFlankingGeneEnrichments("lincs/opossum/enrichments.txt", genes, lincs, domain, paths, chrLengths, iters);
	}

	public void analyzeRabbitFlankingGeneEnrichments(String chrFile, int iters) throws IOException {
		LocatedGeneDb genes = AnalyzeDevelopmentalTFs.loadRabbitGenes();
		genes.removeNonCoding(0);
		LocatedGeneDb lincs = AnalyzeDevelopmentalTFs.loadRabbitLincs();
		Map<String, String> chrLengths = TranslationUtilities.loadMapping(chrFile);
		NCBIGeneDB domain = (NCBIGeneDB) new DefaultDomainLoader(getRoot()).loadDefault(genes.getSpecies());
		AnnotationDBManager paths = new DefaultAnnotationDBLoader(getRoot()).loadSimpleAnnotations("oc", domain);

		analyzeFlankingGeneEnrichments("lincs/rabbit/enrichments.txt", genes, lincs, domain, paths, chrLengths, iters);
	}

	public void analyzeLizardFlankingGeneEnrichments(String chrFile, int iters) throws IOException {
		LocatedGeneDb genes = AnalyzeDevelopmentalTFs.loadLizardGenes();
		genes.removeNonCoding(0);
		LocatedGeneDb lincs = AnalyzeDevelopmentalTFs.loadLizardLincs();
		Map<String, String> chrLengths = TranslationUtilities.loadMapping(chrFile);
		NCBIGeneDB domain = (NCBIGeneDB) new DefaultDomainLoader(getRoot()).loadDefault(genes.getSpecies());
		AnnotationDBManager paths = new DefaultAnnotationDBLoader(getRoot()).loadSimpleAnnotations("ac", domain);

		analyzeFlankingGeneEnrichments("lincs/lizard/enrichments.txt", genes, lincs, domain, paths, chrLengths,
				iters);
	}

	public void analyzeSticklebackFlankingGeneEnrichments(String chrFile, int iters) throws IOException {
		LocatedGeneDb genes = AnalyzeDevelopmentalTFs.loadSticklebackGenes();
		genes.removeNonCoding(0);
		LocatedGeneDb lincs = AnalyzeDevelopmentalTFs.loadSticklebackLincs();
		// Remove locations labeled as NearCoding*
		lincs.removeWithIdContaining("NearCoding");
		Map<String, String> chrLengths = TranslationUtilities.loadMapping(chrFile);
		NCBIGeneDB domain = (NCBIGeneDB) new DefaultDomainLoader(getRoot())
				.loadDefault(TaxonomyUniverse.getStickleback());
		AnnotationDBManager paths = new DefaultAnnotationDBLoader(getRoot()).loadSimpleAnnotations("ga", domain);

		analyzeFlankingGeneEnrichments("lincs/stickleback/enrichments.txt", genes, lincs, domain, paths, chrLengths,
				iters);
	}

	public void analyzeDogFlankingGeneEnrichments(String chrFile, int iters) throws IOException {
		LocatedGeneDb genes = AnalyzeDevelopmentalTFs.loadDogGenes();
		genes.removeNonCoding(0);
		LocatedGeneDb lincs = AnalyzeDevelopmentalTFs.loadDogLincs();
		// Remove locations labeled as NearCoding*
		lincs.removeWithIdContaining("NearCoding");
		Map<String, String> chrLengths = TranslationUtilities.loadMapping(chrFile);
		NCBIGeneDB domain = (NCBIGeneDB) new DefaultDomainLoader(getRoot()).loadDefault(TaxonomyUniverse.getDog());
		AnnotationDBManager paths = new DefaultAnnotationDBLoader(getRoot()).loadSimpleAnnotations("cf", domain);

		analyzeFlankingGeneEnrichments("lincs/dog/enrichments.txt", genes, lincs, domain, paths, chrLengths, iters);
	}

	public void analyzeFrogFlankingGeneEnrichments(String chrFile, int iters) throws IOException {
		LocatedGeneDb genes = AnalyzeDevelopmentalTFs.loadFrogGenes();
		genes.removeNonCoding(0);
		Map<String, String> chrLengths = TranslationUtilities.loadMapping(chrFile);

		LocatedGeneDb lincs = AnalyzeDevelopmentalTFs.loadFrogLincs();
		NCBIGeneDB domain = (NCBIGeneDB) new DefaultDomainLoader(getRoot()).loadDefault(TaxonomyUniverse.getFrog());
		AnnotationDBManager paths = new DefaultAnnotationDBLoader(getRoot()).loadSimpleAnnotations("xt", domain);

		analyzeFlankingGeneEnrichments("lincs/xenopus/enrichments.txt", genes, lincs, domain, paths, chrLengths, iters);
	}

	/**
	 * Shared back end for every wrapper: paths must hold the database with "developmental process"
	 * at index 0 and the one with "nucleic acid binding transcription factor activity" at index 1.
	 */
	public void analyzeFlankingGeneEnrichments(String outFile, LocatedGeneDb genes, LocatedGeneDb lincs,
			NCBIGeneDB domain, AnnotationDBManager paths, Map<String, String> chrLengths, int iters)
					throws IOException {
		// Add the intersection TFs as a GO term
		SimpleAnnotationDB devtfDB = new SimpleAnnotationDB("Dev. TFs");
		// The derived set is the intersection of the two annotation sets' gene ids. If either set
		// is absent, getAnnotationSet yields null (as compareNumberOfAnnotatedGenes checks) and
		// this line throws NullPointerException.
		Set<String> developmentTFs = CollectionUtil.getOverlap(
				paths.getDB(0).getAnnotationSet("developmental process").getGeneIds(),
				paths.getDB(1).getAnnotationSet("nucleic acid binding transcription factor activity").getGeneIds());
		devtfDB.addAnnotationSet(new SimpleAnnotationSet("developmental TFs", "developmental TFs", developmentTFs));
		// The new "Dev. TFs" database is added to paths itself, so the caller's manager is changed
		// and later users of it see the extra database.
		paths.addDB(devtfDB, true);

		// The last argument is a window of 100000 passed to analyzeFlankingGenes along with the
		// iteration count.
		AnalyzeChromatinMarks.analyzeFlankingGenes(outFile, genes.getSpecies(), genes, null, lincs, chrLengths,
				domain, paths, iters, 100000L);
	}

	public static void compareNumberOfAnnotatedGenes() throws IOException {

		// Writes one row per species: annotation name, number of genes in database 0, then eight
		// set sizes in the order given by dbsUsed and annotNames.
		BufferedWriter bw = OutputUtilities.openOutput("enrichNumberGenes.txt");

		// names and ids are parallel arrays; index i pairs an annotation name with its species, so
		// both must stay the same length and order.
		String[] names = new String[] { "hgEns", "mmEns", "oc", "cf", "md", "gg", "ac", "xt", "dre", "ga", "ot" };
		Species[] ids = new Species[] { TaxonomyUniverse.getHuman(), TaxonomyUniverse.getMouse(),
				TaxonomyUniverse.getRabbit(), TaxonomyUniverse.getDog(), TaxonomyUniverse.getOpossum(),
				TaxonomyUniverse.getChicken(), TaxonomyUniverse.getLizard(), TaxonomyUniverse.getFrog(),
				TaxonomyUniverse.getZebrafish(), TaxonomyUniverse.getStickleback(), TaxonomyUniverse.getTilapia() };
		for (int i = 0; i < ids.length; i++) {
			System.out.println("****** " + ids[i]);
			String spec = names[i];
			AnnotationDBManager paths = new DefaultAnnotationDBLoader(getRoot()).loadSimpleAnnotations(spec, null);
			LocatedGeneDb genes = AnalyzeDevelopmentalTFs.loadGenes(ids[i]);
			// Genes are reduced to non-redundant loci before their identifiers are used to
			// restrict the annotations.
			genes = AnalyzeChromatinMarks.extractNonRedundantLoci(genes);
			SimpleAnnotationDB devtfDB = new SimpleAnnotationDB("Dev. TFs");
			Set<String> developmentTFs = CollectionUtil.getOverlap(
					paths.getDB(0).getAnnotationSet("developmental process").getGeneIds(),
					paths.getDB(1).getAnnotationSet("nucleic acid binding transcription factor activity").getGeneIds());
			devtfDB.addAnnotationSet(new SimpleAnnotationSet("developmental TFs", "developmental TFs", developmentTFs));
			paths.addDB(devtfDB, true);
			// The developmental TF set is built before this restriction, so it is restricted along
			// with the other databases.
			paths.restrictToGenes(genes.getIdentifiers());

			// Special extraction, only some required
			AnnotationDB[] dbsUsed = new AnnotationDB[] { paths.getDB(1), paths.getDB(0), paths.getDB("Dev. TFs") };
			String[][] annotNames = new String[][] { new String[] { "nucleic acid binding transcription factor activity" },
					new String[] { "nervous system development",
							"developmental process",
							"macromolecule metabolic process", "transcription, DNA-templated", "signal transduction",
							"transport" },
					new String[] { "developmental TFs" } };

			bw.write(spec);
			// Uses the size of database 0's gene set after restriction as the count of annotated
			// genes.
			bw.write("\t" + paths.getDB(0).getAllGenes().size());
			for (int k = 0; k < dbsUsed.length; k++)
				for (int j = 0; j < annotNames[k].length; j++) {
					// A missing set writes 0 and a message on standard error instead of failing,
					// so every row keeps the same number of columns.
					if (dbsUsed[k].getAnnotationSet(annotNames[k][j]) == null) {
						System.err.println("Missing annotations for " + annotNames[k][j]);
						bw.write("\t0");
					} else {
						bw.write("\t" + dbsUsed[k].getAnnotationSet(annotNames[k][j]).size());
					}
				}

			bw.write("\n");
		}

		bw.close();
	}

	public static void computeLincSummaries(LocatedGeneDb db, String expFile) throws IOException {
		ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		// Missing expression values are estimated as zero, so they count as "not expressed" in the
		// tissue test below.
		loadDataSimple(expFile, expData, true, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);

		System.out.println(db.size() + "\tIsoforms");
		int allGenes = 0;
		int splicedGenes = 0;
		int splicedIsoforms = 0;
		int alternativeGenes = 0;
		long allLengths = 0;
		int allExonNums = 0;
		Map<String, Integer> specificCounts = new TreeMap<String, Integer>();
		for (String chr : db.getChrNames()) {
			// Each overlap cluster counts as one lncRNA gene and its members as isoforms; allGenes
			// sums the cluster counts over all chromosomes.
			AbstractList<SortedSet<LocatedGene>> clusters = LincUtils.clusterByOverlaps(db, chr, false);
			for (SortedSet<LocatedGene> cluster : clusters) {
				boolean isMultiExon = false;
				for (LocatedGene linc : cluster) {
					String id = "";
					// The probe id is the part before ':' of the last '|'-separated token whose
					// prefix contains "TCONS"; if no token matches, id stays the empty string.
					for (String tok : linc.getIdentifier().split("\\|")) {
						if (tok.split(":")[0].indexOf("TCONS") > -1)
							id = tok.split(":")[0];
					}
					// The expression row for that id is read directly, with no check that the
					// probe exists in the matrix.
					float[] prof = expData.getDataRow(expData.getProbeIndex(id));
					Set<String> tissues = new HashSet<String>();
					// Tissues are the condition titles with a positive value, with every "2"
					// removed, so titles such as "liver" and "liver2" merge into one tissue.
					for (int k = 0; k < prof.length; k++)
						if (prof[k] > 0)
							tissues.add(expData.getConditionTitle(k).replace("2", ""));

					// Only isoforms expressed in exactly one tissue are counted; the key is the
					// set's text form, for example "[liver]".
					if (tissues.size() == 1)
						CollectionUtil.incCountMap(specificCounts, tissues.toString());

					// A cluster is spliced if any of its isoforms has more than one exon; exon
					// totals are summed only over such multi-exon isoforms.
					isMultiExon |= linc.sizeExons() > 1;
					if (linc.sizeExons() > 1) {
						splicedIsoforms++;
						allExonNums += linc.sizeExons();
					}

					allLengths += linc.getExonicLength();
				}

				if (isMultiExon)
					splicedGenes++;
				if (cluster.size() > 1)
					alternativeGenes++;
			}
			allGenes += clusters.size();
		}

		System.out.println(allGenes + "\tLincRNA genes");
		System.out.println(splicedGenes + "\tSpliced");
		System.out.println(alternativeGenes + "\twith alternative isoforms");
		// Average length is over all isoforms in db, not over clusters; an empty db gives 0/0 in
		// float arithmetic and prints NaN.
		System.out.println(((float) allLengths / db.size()) + "\taverage length");
		// Average exon count is over spliced isoforms only; with none it prints NaN.
		System.out.println(((float) allExonNums / splicedIsoforms) + "\taverage exons");
		for (String tissue : specificCounts.keySet())
			System.out.println(specificCounts.get(tissue) + "\t" + tissue);
	}

	public void identifyNeighborsOfChromatinModifiers() throws IOException {
		identifyNeighborsOfChromatinModifiers(TaxonomyUniverse.getHuman());
	}

	protected Map<String, Integer> loadNumberOfSeqOrthologs() throws IOException {
		Map<String, Integer> map = new HashMap<String, Integer>();

		// Columns are found by header name; a missing header makes indexOf return -1 and the row
		// access throws ArrayIndexOutOfBoundsException.
		String[][] table = OutputUtilities.readStringTable("lincs/clusters.txt", true);
		List<String> headers = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		for (String[] row : table) {
			int count = Integer.parseInt(row[headers.indexOf("NSeqSimilarSpecies")]);
			// Each row's count is stored for every id in its "$|$"-separated list; an id listed on
			// several rows keeps the count from the last one.
			for (String id : row[headers.indexOf("hg19_seqSupported")].split("\\$\\|\\$"))
				map.put(id, count);
		}
		return map;
	}

	public void identifyNeighborsOfChromatinModifiers(Species species) throws IOException {
		throw new Error("Unresolved compilation problem: \n"
				+ "\tThe method initDatasets(boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean) in the type AnalyzeDevelopmentalTFs is not applicable for the arguments (boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean)\n");
	}

	public void analyzeGOEnrichmentsWithWilcoxon(SimpleAttribSet sas, AnnotationDB annotDB,
			Map<String, String> id2name) throws IOException {
		// The output file name is taken from the attribute set's name, so running two sets with
		// the same name overwrites the first file.
		BufferedWriter bw = OutputUtilities.openOutput("lincs/enrich." + sas.getSetName() + ".txt");

		bw.write("Category\tSize\tPositive\tReferenceAv\tTargetAv\tP\tNames\n");

		AttributeEnrichmentAnalyzer aea = new AttributeEnrichmentAnalyzer(false, true, false);
		int minNumber = 10;
		int maxNumber = 2000;
		for (AnnotationSet as : annotDB.getAnnotationSets()) {
			// Targets are the attribute ids annotated with this set; sets with fewer than 10 or
			// more than 2000 such ids are skipped.
			Set<String> targets = CollectionUtil.getOverlap(sas.getAllIds(), as.getGenes());
			// Ignore too large and too small
			if (targets.size() < minNumber || targets.size() > maxNumber)
				continue;

			// The reference group is every other attribute id, so targets and reference split
			// sas's ids without overlap; the p value is read from this same analyzer state.
			aea.analyze(sas, targets, CollectionUtil.getSubtraction(sas.getAllIds(), as.getGenes()));
			double p = aea.getWilcoxonBoth();

			// Names lists only targets with a positive attribute that have a name mapping, sorted;
			// the Positive column is this set's size, not the count of positive targets.
			SortedSet<String> names = new TreeSet<String>();
			for (String id : targets)
				if (sas.getAttrib(id) > 0 && id2name.containsKey(id))
					names.add(id2name.get(id));

			bw.write(as.getTitle() + "\t" + targets.size() + "\t" + names.size() + "\t" + aea.getReferenceAverage()
					+ "\t" + aea.getTargetAverage() + "\t" + p + "\t" + names.toString() + "\n");
		}

		bw.close();
	}

	public void annotateLength(String dbFile, String ensBedFile, String ensDataFile, String outFile, boolean ncOnly)
			throws IOException {
		BufferedWriter bw = OutputUtilities.openOutput(outFile);
		// Both loaders choose gzip or plain reading from the ".gz" suffix of the file name.
		LocatedGeneDb db = LocatedGeneDb.generateDb(TaxonomyUniverse.getHuman(), dbFile,
				dbFile.endsWith(".gz") ? OutputUtilities.CompressionType.GZIP
						: OutputUtilities.CompressionType.UNCOMPRESSED, false);
		LocatedGeneDb ensDB = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), ensBedFile, true,
				ensBedFile.endsWith(".gz") ? OutputUtilities.CompressionType.GZIP
						: OutputUtilities.CompressionType.UNCOMPRESSED, "\t");
		// Maps the Ensembl identifier column to its type column in the tab-separated data file.
		Map<String, String> ens2type = TranslationUtilities.loadMapping(ensDataFile, "\t", 2, 3);

		for (String chr : db.getChrNames()) {
			System.out.println(chr);
			for (LocatedGene gene : db.getGenesByChr(chr)) {
				// With ncOnly, genes with any CDS exonic length are skipped first, so a gene never
				// matches itself in the coding-overlap scan below.
				if (ncOnly && gene.getCDSExonicLength() > 0)
					continue;

				// No coding overlap
				if (ncOnly) {
					// A gene is dropped when its exons overlap those of any coding gene on the
					// same chromosome; both span and exon overlap must be positive.
					boolean overlapsCoding = false;
					for (LocatedGene otherGene : db.getGenesByChr(chr)) {
						if (gene.getOverlap(otherGene.getPosition()) > 0 && gene.getExonOverlap(otherGene) > 0
								&& otherGene.getCDSExonicLength() > 0)
							overlapsCoding = true;

						if (overlapsCoding)
							break;
					}

					if (overlapsCoding)
						continue;
				}

				// Collects the sorted, duplicate-free types of the Ensembl records whose exons
				// overlap the gene; unmapped records add nothing, and no overlap writes "[]".
				Set<String> types = new TreeSet<String>();
				for (LocatedGene ensGene : ensDB.getGenesByChr(chr))
					if (ensGene.getExonOverlap(gene) > 0 && ens2type.containsKey(ensGene.getIdentifier()))
						types.add(ens2type.get(ensGene.getIdentifier()));

				// Each row holds identifier, name, position, exon count, genomic length, exonic
				// length and the type set.
				bw.write(gene.getIdentifier() + "\t" + gene.getName() + "\t" + chr + ":" + gene.getStart() + "-"
						+ gene.getEnd() + "\t" + gene.sizeExons() + "\t" + gene.getLength() + "\t"
						+ gene.getExonicLength() + "\t" + types);

				bw.write("\n");
			}
		}

		bw.close();
	}

	/**
	 * @param args
	 * @throws IOException
	 */
	public static final void main(String[] args) throws IOException {
		LincRNACharacteristics script = new LincRNACharacteristics();

		// Commands are tested by separate if statements, so exactly one of the listed names runs;
		// each reads its extra arguments by position and throws if too few are given.
		if (args.length > 0) {
			// Counts lncRNA loci flanking coding genes in human and mouse
			if (args[0].equals("analyze_flanking_lncRNAs")) {
				LocatedGeneDb hgGenes = AnalyzeDevelopmentalTFs.loadGenes("hg19");
				hgGenes.removeNonCoding(0);
				LocatedGeneDb hgLincs = AnalyzeDevelopmentalTFs.loadLincs("hg19");

				LocatedGeneDb mmGenes = AnalyzeDevelopmentalTFs.loadGenes("mm9");
				mmGenes.removeNonCoding(0);
				LocatedGeneDb mmLincs = AnalyzeDevelopmentalTFs.loadLincs("mm9");

				script.countFlankingLncRNALoci(hgGenes, hgLincs, "hg19.flanking_counts.txt");
				script.countFlankingLncRNALoci(mmGenes, mmLincs, "mm9.flanking_counts.txt");
			}
			// Arguments are the gene database, the Ensembl BED file, the Ensembl data file, the
			// output file, and "true" or "false" for noncoding-only.
			if (args[0].equals("annotate_length"))
				script.annotateLength(args[1], args[2], args[3], args[4], Boolean.parseBoolean(args[5]));

			// Determines the proportion of multi-exonic lincRNA genes
			if (args[0].equals("splicing_stats")) {
				String bedFile = args[1];
				int minLen = Integer.parseInt(args[2]);
				LocatedGeneDb db = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), bedFile, true,
						bedFile.endsWith(".gz") ? OutputUtilities.CompressionType.GZIP
								: OutputUtilities.CompressionType.UNCOMPRESSED, "\t");
				int all = 0, spliced = 0;
				for (String chr : db.getChrNames())
					for (LocatedGene gene : db.getGenesByChr(chr)) {
						// Genes shorter than minLen are left out of both the spliced count and the
						// total.
						if (gene.getLength() < minLen)
							continue;

						if (gene.sizeExons() > 1)
							spliced++;

						all++;
					}

				// Prints the spliced and total counts with thousands separators and the
				// percentage; a total of zero prints NaN.
				System.out.println(String.format("%,d", spliced) + "/" + String.format("%,d", all) + " are spliced ("
						+ String.format("%3.2f", 100f * spliced / all) + " are spliced)");
			}

			// "analyze_flanking" takes a genome key and an iteration count; "compare_annotated"
			// takes no further arguments.
			if (args[0].equals("analyze_flanking"))
				script.analyzeFlankingGeneEnrichments(args[1], Integer.parseInt(args[2]));
			else if (args[0].equals("compare_annotated"))
				compareNumberOfAnnotatedGenes();

		}
	}

}
