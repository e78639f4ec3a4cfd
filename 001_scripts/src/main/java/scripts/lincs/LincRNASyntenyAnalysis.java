/*
 * Pairs long noncoding loci of two species through the homologous protein-coding genes that sit
 * over or beside them, then tests those pairs against alignment chains and randomized inputs.
 * identifyAnchorGenes gives each locus its overlapping genes plus the nearest upstream and
 * downstream gene within a distance scaled to genome size. computeDirectlySyntenic indexes the
 * second species' anchors by their first-species homologs, so each first-species locus only scores
 * candidates that share one. checkWithChains calls a pair broken when a chain puts their
 * surroundings on incompatible sides. The estimate methods rerun this path with genes or random
 * sets as loci, and main dispatches commands, several of which read files written by earlier
 * commands.
 */
package scripts.lincs;

import edu.mitetix.compbio.geneorder.GenePositionInfo;
import edu.mitetix.compbio.math.ListCalc;
import edu.mitetix.compbio.math.TailProbs;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.RandomSampler;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.channels.IllegalSelectorException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import scripts.zf.AnalyzeChromatinMarks;

/**
 * No fields are declared, so the only state methods share is what they pass as arguments, return,
 * or write to and read back from files.
 */
public class LincRNASyntenyAnalysis {

	/**
	 * Ranks the genes on the query's chromosome by distance in one direction and returns their
	 * identifiers, closest first, each identifier kept once. Distances go into distList in step
	 * with idList, are sorted through VecCalc, and are then walked in sorted order. When enst2ensg
	 * is given, transcript identifiers are mapped to gene identifiers before deduplication, so
	 * several transcripts of one gene collapse to its nearest copy.
	 */
	public static AbstractList<String> sortByDistance(LocatedGeneDb genes,
			GenePositionInfo pos, Map<String, String> enst2ensg,
			boolean upStream) {
		AbstractList<String> outList = new ArrayList<String>();
		// A chromosome absent from the database yields an empty list rather than an exception from
		// getGenesByChr.
		if (!genes.getChrNames().contains(pos.getChromosome()))
			return outList;
		AbstractList<java.lang.Long> distList = new ArrayList<java.lang.Long>();
		AbstractList<String> idList = new ArrayList<String>();
		for (LocatedGene gene : genes.getGenesByChr(pos.getChromosome())) {
			idList.add(gene.getIdentifier());
			long dist = 0;
			// Upstream specifies direction of the closest genes, not whether
			// found genes are
			// upstream of the query(because it can also be not covered by the
			// query).
			if (gene.getOverlap(pos) != 0) {
				// Any nonzero overlap puts the gene at distance 0 in both directions, so genes
				// covering the query always come first.
				dist = 0;
			} else if (gene.getStart() >= pos.getEnd() && !upStream) {
				// Downstream search: with the query at 1,000-2,000, a gene starting at 2,500 gets
				// distance 500.
				dist = gene.getStart() - pos.getEnd();
			} else if (gene.getEnd() <= pos.getEnd() && upStream) {
				// Upstream search measures from the query start to the gene end: with the query at
				// 1,000-2,000, a gene at 200-600 gets 1,000 - 600 = 400.
				dist = pos.getStart() - gene.getEnd();
			} else {
				// Genes on the other side get Long.MAX_VALUE. They are still returned, but after
				// every gene in the requested direction.
				dist = Long.MAX_VALUE;
			}
			distList.add(dist);
		}
		// The loop below treats ranks[k] as the index into idList of the k-th entry in ascending
		// distance order.
		int[] ranks = VecCalc.sortWithRanks(ListCalc.getLongArr(distList));
		Set<String> seen = new HashSet<String>();
		for (int k = 0; k < ranks.length; k++) {
			// A null enst2ensg keeps identifiers as they are. With a map, an identifier that has
			// no entry comes back null and is dropped by the next check.
			String ensg = enst2ensg == null ? idList.get(ranks[k]) : enst2ensg
					.get(idList.get(ranks[k]));
			// seen keeps only the first, and so the closest, occurrence of each identifier.
			if (ensg == null || seen.contains(ensg))
				continue;
			outList.add(ensg);
			seen.add(ensg);
		}
		return outList;
	}

	/**
	 * Walks list2 in order and asks, for each entry, whether it is a homolog of any entry in a
	 * leading window of list1. Matched identifiers and their names are recorded into the caller's
	 * collections. Misses are counted, and the walk stops once they exceed maxMisses. The result
	 * is the smaller count of distinct matched names on the two sides, so matches whose
	 * identifiers have no name entry add nothing to it.
	 */
	protected static int matchLists(AbstractList<String> list1,
			AbstractList<String> list2, Collection<String> matched1,
			Collection<String> matched2,
			Collection<String> matchedNames1,
			Collection<String> matchedNames2,
			Map<String, String> ensg2name1, Map<String, String> ensg2name2,
			Map<String, Set<String>> homologs, int maxMisses) {
		int misses = 0;
		for (int k = 0; k < list2.size(); k++) {
			Map<String, String> allHoms = new HashMap<String, String>();
			// The window grows with k: for list2 position k it covers list1 positions 0 to k +
			// maxMisses - 1, capped at list1's size. With maxMisses 2, position 0 looks at
			// list1[0..1] and position 3 looks at list1[0..4].
			for (int j = 0; j < Math.min(list1.size(), k + maxMisses); j++) {
				Set<String> homs = homologs.get(list1.get(j));
				if (homs == null || homs.isEmpty())
					continue;
				for (String hom : homs) {
					// allHoms maps each homolog back to a list1 entry. When two list1 entries
					// share a homolog, the later one in the window wins.
					allHoms.put(hom, list1.get(j));
				}
			}
			// An entry of list2 with no homolog in the window counts as a miss, but the walk only
			// ends once the limit is passed.
			if (!allHoms.containsKey(list2.get(k))) {
				misses++;
			} else {
				String gid2 = list2.get(k);
				String gid1 = allHoms.get(gid2);
				// Names are added only once each, so matchedNames1 and matchedNames2 behave as
				// sets even if the caller passes lists. matched1 and matched2 receive every match,
				// repeats included.
				if (ensg2name1.containsKey(gid1)
						&& !matchedNames1.contains(ensg2name1.get(gid1)))
					matchedNames1.add(ensg2name1.get(gid1));
				if (ensg2name2.containsKey(gid2)
						&& !matchedNames2.contains(ensg2name2.get(gid2)))
					matchedNames2.add(ensg2name2.get(gid2));
				matched2.add(gid2);
				matched1.add(gid1);
			}
			// The check runs after the miss is counted, so with maxMisses 2 the walk stops on the
			// third miss.
			if (misses > maxMisses)
				break;
		}
		// Name counts, not identifier counts, decide the score. The collections are never cleared
		// here, so names from an earlier call on the same collections also count.
		return Math.min(matchedNames1.size(), matchedNames2.size());
	}

	public static double analyzeConservedSyntenyBlocks(String outRoot,
			SpeciesData spec1Data,
			SpeciesData spec2Data, Map<String, Set<String>> homologs, String outFile) throws IOException {
		throw new Error("Unresolved compilation problems: \n" +
				"\tThe method sortByDistance(LocatedGeneDb, GenePositionInfo, Map<String,String>, boolean) in the type LincRNASyntenyAnalysis is not applicable for the arguments (LocatedGeneDb, LocatedGene, Map<String,String>, boolean)\n" +
				"\tThe method sortByDistance(LocatedGeneDb, GenePositionInfo, Map<String,String>, boolean) in the type LincRNASyntenyAnalysis is not applicable for the arguments (LocatedGeneDb, LocatedGene, Map<String,String>, boolean)\n");
	}

	public Map<String, Set<String>> loadSequenceSimilar( int col1, int col2) throws IOException {
		Map<String, Set<String>> outMap = new HashMap<String, Set<String>>();

		return outMap;
	}
	
	/**
	 * Builds a one-to-many map from the first column of a tab table to identifiers parsed out of
	 * the column titled header. Each cell holds tokens separated by '&&&', and each token is a
	 * type and an identifier separated by '$|$'. Tokens typed 'Intronic' or containing 'AS_' are
	 * dropped. For example, a cell 'TypeA$|$id7&&&Intronic$|$id9' in a row starting with 'x' gives
	 * x -> {id7}.
	 */
	public static Map<String, Set<String>> loadAlignmentMapping(
			String filename, String header) throws IOException {
		String[][] table = OutputUtilities.readStringTable(filename, true);
		// getLatestTableHeader returns the header of the most recently read table, so this call
		// must come straight after readStringTable, with no other table read in between.
		List<String> headerList = Arrays.asList(OutputUtilities
				.getLatestTableHeader().split("\t"));
		int otherCol = headerList.indexOf(header);
		// A missing column raises IllegalStateException naming the file, instead of silently
		// producing an empty map.
		if (otherCol == -1)
			throw new IllegalStateException("Can not find column " + header
					+ " in " + filename);
		Map<String, Set<String>> outMap = new HashMap<String, Set<String>>();
		for (String[] row : table) {
			// Rows too short to reach the column are skipped rather than raising an index error.
			if (row.length <= otherCol)
				continue;
			for (String tok : row[otherCol].split("\\&\\&\\&")) {
				if (tok.equals(""))
					continue;
				String tokType= tok.split("\\$\\|\\$")[0];
				if (tokType.equals("Intronic") || tokType.indexOf("AS_") > -1)
					continue;
				// The identifier is the second field of the '$|$' split. A non-empty token without
				// that separator makes this index throw ArrayIndexOutOfBoundsException.
				CollectionUtil.addToMultiMap(row[0], tok.split("\\$\\|\\$")[1],
						outMap);
			}
		}
		return outMap;
	}

  public void analyzeConservedSyntenyBlocks(
      String outRoot, String outFile) throws IOException {
		throw new Error("Unresolved compilation problems: \n" +
				"\tThe method add(String) in the type Set<String> is not applicable for the arguments (Species)\n" +
				"\tThe method add(String) in the type Set<String> is not applicable for the arguments (Species)\n" +
				"\tThe method analyzeConservedSyntenyBlocks(String, Map<Integer,SpeciesData>, Species, Species) in the type LincRNASyntenyAnalysis is not applicable for the arguments (String, Map<String,SpeciesData>, Species, Species)\n");
	}

  /**
   * Runs the co-location and block analysis for two species with fixed settings: flanking
   * criterion FLANKING, a maximum distance of 100,000,000 and distFromTSS false. Both taxon IDs
   * must be keys of data, otherwise IllegalStateException is thrown.
   */
  public void analyzeConservedSyntenyBlocks(
      String outRoot, Map<Integer, SpeciesData> data, Species spec1, Species spec2) throws IOException {
    AnalyzeChromatinMarks.FlankCriterion criterion = 
      AnalyzeChromatinMarks.FlankCriterion.FLANKING;
    long maxDist = 100000000;
    boolean distFromTSS = false;
		if (data.containsKey(spec1.getTaxaID()) && data.containsKey(spec2.getTaxaID())) {
			analyzeConservedSyntenyBlocks(outRoot, data, maxDist, criterion, distFromTSS,
					spec1, spec2);
			return;
		}
		throw new IllegalStateException();
	}

	/**
	 * Tests whether genes flanking first-species noncoding loci have homologs that flank
	 * second-species noncoding loci more often than chance. Both gene sets are restricted to
	 * coding genes, and first-species loci are collapsed to non-redundant ones. Flanking genes are
	 * found in each species with AnalyzeChromatinMarks.identifyFlanking. The overlap of the two
	 * flank sets is scored with a hypergeometric tail and then against rands randomized domain
	 * sets, before summary statistics and two tables are written.
	 */
	public static void analyzeLincCoLocation(Species studied, SpeciesData spec1, SpeciesData spec2,
			Map<String, Set<LocatedGene>> ensg2gene2,
			AnalyzeChromatinMarks.FlankCriterion criterion, long maxDist,
			boolean requireOneToOne, boolean distFromTSS, Map<String, Set<String>> homologs,
			String colocatedFile, boolean removeNonConservedGenes, int rands)
			throws IOException {
		// removeNonCoding, and the later retainAll calls, act on the objects returned by
		// getShallowCopy, not on the databases held by spec1 and spec2.
		LocatedGeneDb db1 = spec1.getGenes().getShallowCopy();
		db1.removeNonCoding(0);
		LocatedGeneDb db2 = spec2.getGenes().getShallowCopy();
		db2.removeNonCoding(0);

		LocatedGeneDb lincDB = null;
		LocatedGeneDb geneDB = null;
			// geneDB is the same object as db1. The retainAll on geneDB further down therefore
			// also shrinks db1, which spec1GeneByID, the random flank search and
			// writeColocatedFile then read.
			lincDB = spec1.getLincs();
			geneDB = db1;

		Map<String, String> chrLengths = spec1.getChrLengths();

		// origSize is taken before collapsing so the printout can compare the counts before and
		// after.
		int origSize = lincDB.size();
		Map<String, Set<String>> redundantMap = new HashMap<String, Set<String>>();
		// redundantMap is filled by extractNonRedundantLoci and later handed to both writers, so
		// they receive whatever grouping of merged loci it records.
		lincDB = AnalyzeChromatinMarks.extractNonRedundantLoci(lincDB,
				redundantMap);

					System.out.println("Extracted " + lincDB.size()
							+ " nonredundant domains out of " + origSize);
					Set<String> allConservedInSpec2 = new HashSet<String>();
					// The union of every homolog set gives the second-species identifiers that
					// have a counterpart in the first species.
					for (String ensg : homologs.keySet()) {
						allConservedInSpec2.addAll(homologs.get(ensg));
					}
					System.out.println(allConservedInSpec2.size() + " genes in "
							+ spec2 + " have orthologs in " + spec1);
					// translateWithMulti maps those gene identifiers through ensg2enst, so the set
					// lives in the identifier space of that map's values and can be used to filter
					// db2.
					Set<String> spec2ConservedToSpec1 = new HashSet<String>(
							TranslationUtilities.translateWithMulti(
									spec2.ensg2enst, allConservedInSpec2));
					if (removeNonConservedGenes)
						db2.retainAll(spec2ConservedToSpec1);
					// secondFlankRelPos is an output argument. identifyFlanking fills it with
					// relative positions for the second species' flanks, and it is reused by both
					// generateReversedMaps calls and by the writer.
					Map<String, AbstractList<AnalyzeChromatinMarks.RelativePosition>> secondFlankRelPos = new HashMap<String, AbstractList<AnalyzeChromatinMarks.RelativePosition>>();
					// Identify all genes in the second species which are
					// within given distance from its lincs
					Map<String, AbstractList<LocatedGene>> spec2Flanking = AnalyzeChromatinMarks
							.identifyFlanking(spec2.getLincs(), db2, maxDist, true,
							    criterion,
									secondFlankRelPos, distFromTSS, true,
									spec2.enst2ensg, null);

					// firstWithSecondOrth is a view of homologs' key set, not a copy. It is the
					// population of first-species genes that have orthologs.
					Set<String> firstWithSecondOrth = homologs.keySet();
					Map<String, Set<String>> firstWithSecondFlanking = new HashMap<String, Set<String>>();
					// Keeps, for each first-species gene, only those of its homologs that flank a
					// second-species locus. Genes with none are left out entirely, so the key set
					// gives the count of successes used in the hypergeometric test.
					for (String enst : homologs.keySet()) {
						if (CollectionUtil.sizeOverlap(homologs.get(enst),
								spec2Flanking.keySet()) > 0) {
							firstWithSecondFlanking.put(enst, CollectionUtil
									.getOverlap(homologs.get(enst),
											spec2Flanking.keySet()));
						}
					}

					// Restricting geneDB here means that, when removeNonConservedGenes is true,
					// lincFlanking below can only contain genes with orthologs.
					if(removeNonConservedGenes)
						geneDB.retainAll(firstWithSecondOrth);
					Map<String, AbstractList<AnalyzeChromatinMarks.RelativePosition>> lincRelPos = new HashMap<String, AbstractList<AnalyzeChromatinMarks.RelativePosition>>();
					// Extract flanking loci for each interval
					Map<String, AbstractList<LocatedGene>> lincFlanking =
							AnalyzeChromatinMarks.identifyFlanking(lincDB, geneDB,
							maxDist, false, 
									criterion, lincRelPos, distFromTSS,
									true, null, null);

					// Genes near lincs in first spec which have homologs

					Set<String> overlapWith2 = CollectionUtil.getOverlap(
							firstWithSecondFlanking.keySet(), lincFlanking
									.keySet());
					
					// Built after the retainAll on geneDB, so when removeNonConservedGenes is true
					// it holds only the first-species genes that have orthologs.
					Map<String, LocatedGene> spec1GeneByID = new HashMap<String, LocatedGene>();
					  for(String id : db1.getIdentifiers()) {
					    spec1GeneByID.put(id, db1.getGeneByID(id));
					  }

					// The four counts passed are, in order: genes with orthologs; those whose
					// homologs flank a second-species locus; flank genes of first-species loci
					// that have orthologs; and genes in both groups.
					double pMouse = TailProbs.probHyperGeometric(
							firstWithSecondOrth.size(), firstWithSecondFlanking
									.size(), CollectionUtil.sizeOverlap(
									lincFlanking.keySet(), firstWithSecondOrth),
							overlapWith2.size());
					System.out.println("Gene level");
					// Expected overlap if the two groups were independent is successes times draws
					// over population, e.g. 2,000 * 500 / 10,000 = 100.
					float expMouse = ((float) firstWithSecondFlanking
							.size())
							* CollectionUtil.sizeOverlap(lincFlanking.keySet(),
									firstWithSecondOrth)
							/ firstWithSecondOrth.size();
					System.out.println(lincFlanking.size() +
				        " genes flanking " + spec1 + " lincs");
					System.out.println(overlapWith2.size()
							+ "/"
							+ CollectionUtil.sizeOverlap(lincFlanking.keySet(),
									firstWithSecondOrth) +
							" are conserved in " + spec2 + " ("
							+ String.format("%,d", firstWithSecondFlanking.size())
							+ " flanks, " + expMouse + " expected) p=" + pMouse);

					// Mapping from lincs to flanking genes
					Map<LocatedGene, Map<LocatedGene, AbstractList<AnalyzeChromatinMarks.RelativePosition>>> lincsCoLoc2 = 
					  new TreeMap<LocatedGene, Map<LocatedGene, AbstractList<AnalyzeChromatinMarks.RelativePosition>>>();
					Map<LocatedGene, Set<LocatedGene>> lincsConservedSynteny2 = new TreeMap<LocatedGene, Set<LocatedGene>>();

					// Mapping from lincs to (flanking) genes in
					// the second species
					Map<LocatedGene, Map<LocatedGene, AbstractList<AnalyzeChromatinMarks.RelativePosition>>> lincsCoLocMouseInMouse =
					  new TreeMap<LocatedGene, Map<LocatedGene, AbstractList<AnalyzeChromatinMarks.RelativePosition>>>();

					// generateReversedMaps fills lincsCoLoc2, lincsCoLocMouseInMouse and
					// lincsConservedSynteny2 from the overlap set and the flank maps of both
					// species. These are TreeMaps keyed by LocatedGene, so LocatedGene keys must
					// be mutually comparable.
					AnalyzeChromatinMarks.generateReversedMaps(overlapWith2, lincsCoLoc2,
							lincsCoLocMouseInMouse, lincsConservedSynteny2,
							spec1GeneByID, 
							ensg2gene2, lincFlanking, lincRelPos,
							firstWithSecondFlanking, spec2Flanking,
							secondFlankRelPos);
					
					
					// Generating random domain sets and trying to rediscover
					// the same patterns...

				  float[] randSynteny2 = new float[rands];
					// There is one slot per random round. With rands 0 the arrays are empty and
					// the statistics get no random values.
					float[] randConserved2 = new float[rands];
					float[] randConservedCount2 = new float[rands];

					for (int rand = 0; rand < rands; rand++) {
						// Only the first database returned by generateRandomDomainRegions is used
						// here, drawn against db1 and the first species' chromosome lengths.
						LocatedGeneDb randomDomains = 
						  AnalyzeChromatinMarks.generateRandomDomainRegions(lincDB,
						      db1, chrLengths)[0];
						Map<String, AbstractList<AnalyzeChromatinMarks.RelativePosition>> randRelPos = new HashMap<String, AbstractList<AnalyzeChromatinMarks.RelativePosition>>();
						// Extract flanking loci of random domains for each
						// interval
						Map<String, AbstractList<LocatedGene>> randFlanking =
						  AnalyzeChromatinMarks.identifyFlanking(randomDomains,
						      db1, maxDist, false, 
									criterion, randRelPos, distFromTSS,
									true, null, null);

						// Each random round repeats the real pipeline from the flank step on and
						// reuses the real second-species flank data, so only the first-species
						// loci change between rounds.
						Set<String> rMouse = CollectionUtil.getOverlap(
								firstWithSecondFlanking.keySet(), randFlanking
										.keySet());
				    Map<LocatedGene, Map<LocatedGene, AbstractList<AnalyzeChromatinMarks.RelativePosition>>> rLincsCoLocMouse
				    = new TreeMap<LocatedGene, Map<LocatedGene, AbstractList<AnalyzeChromatinMarks.RelativePosition>>>();
						Map<LocatedGene, Set<LocatedGene>> rLincsConservedSynthenyMouse = new TreeMap<LocatedGene, Set<LocatedGene>>();
				    Map<LocatedGene, Map<LocatedGene, AbstractList<AnalyzeChromatinMarks.RelativePosition>>> rLincsCoLocMouseInMouse
				    = new TreeMap<LocatedGene, Map<LocatedGene, AbstractList<AnalyzeChromatinMarks.RelativePosition>>>();

						AnalyzeChromatinMarks.generateReversedMaps(rMouse, rLincsCoLocMouse,
								rLincsCoLocMouseInMouse,
								rLincsConservedSynthenyMouse, 
								spec1GeneByID,
								ensg2gene2, randFlanking, randRelPos,
								firstWithSecondFlanking, spec2Flanking,
								secondFlankRelPos);

						// If rLincsCoLocMouse is empty, the float division yields NaN or Infinity
						// rather than an exception.
						randSynteny2[rand] = ((float) rLincsConservedSynthenyMouse
								.size())
								/ rLincsCoLocMouse.size();
						randConservedCount2[rand] = rLincsConservedSynthenyMouse
								.size();
						randConserved2[rand] = rMouse.size();
					}
					int totalConsOver = lincsConservedSynteny2.size();					
					// The first and third statistics pass -1 as the second count. The synteny
					// statistic passes the number of co-located loci, matching the ratio computed
					// in each random round.
					AnalyzeChromatinMarks.printConservationStats(
							"Conserved presense in " + spec2,
							overlapWith2.size(), -1, randConserved2);
					AnalyzeChromatinMarks.printConservationStats(
							"Conserved synteny in " + spec2, totalConsOver, 
							lincsCoLoc2.size(), randSynteny2);
					AnalyzeChromatinMarks.printConservationStats(
							"Conserved presence+synteny in " + spec2,
							lincsConservedSynteny2.size(), -1,
							randConservedCount2);

					// There are two outputs: colocatedFile plus '.colocatedLincs.txt', built from
					// the per-locus maps, and colocatedFile itself, built from the gene-level
					// overlap.
					AnalyzeChromatinMarks.writeCoLocatedLincs(colocatedFile
							+ ".colocatedLincs.txt", lincsCoLoc2,
							lincsConservedSynteny2,
							lincsCoLocMouseInMouse, redundantMap);
					AnalyzeChromatinMarks.writeColocatedFile(colocatedFile,
							overlapWith2, spec1.ensg2enst, db1, 
							db2, 
							ensg2gene2,
							lincFlanking,
							lincRelPos, firstWithSecondFlanking, spec2Flanking,
							secondFlankRelPos, redundantMap);

	}

	/**
	 * Prepares the inputs of analyzeLincCoLocation from per-taxon SpeciesData, runs it without
	 * random rounds, and then passes gene-level homologs to the block analysis. The second
	 * species' gene identifiers are first mapped to the located genes of all their transcripts
	 * found in its genes database.
	 */
	public void analyzeConservedSyntenyBlocks(
			String outRoot, Map<Integer, SpeciesData> data, long maxDist,
			AnalyzeChromatinMarks.FlankCriterion criterion,
			boolean distFromTSS, Species spec1, Species spec2)
			throws IOException {
		Map<String, Set<LocatedGene>> ensg2genes2 = new HashMap<String, Set<LocatedGene>>();
		// Transcripts absent from the second species' genes database are skipped, so a gene with
		// no located transcript gets no entry.
		for (String ensg : data.get(spec2.getTaxaID()).ensg2enst.keySet()) {
			for (String enst : data.get(spec2.getTaxaID()).ensg2enst.get(ensg)) {
				LocatedGene gene = data.get(spec2.getTaxaID()).genes
						.getGeneByID(enst);
				if (gene != null) {
					CollectionUtil.addToMultiMap(ensg, gene, ensg2genes2);
				}
			}
		}
		Map<String, Set<String> > homs = null;
		// The first species' taxon ID chooses which homolog map of the second species' data to
		// use. Only three IDs are handled, and any other leaves homs null.
		switch(spec1.getTaxaID()) {
		case 7955 :
			homs = data.get(spec2.getTaxaID()).zebrafishHoms;
			break;
		case 9606 :
			homs = data.get(spec2.getTaxaID()).humanHoms;
			break;
		case 10090 :
			homs = data.get(spec2.getTaxaID()).mouseHoms;
			break;
		default :
			break;
		}
		// rands is 0, so no randomized domains are drawn. The co-location file name is built from
		// the SpeciesData objects' string form, while the block file names below use getName().
		analyzeLincCoLocation(spec1, data.get(spec1.getTaxaID()), data
				.get(spec2.getTaxaID()), ensg2genes2, criterion, maxDist,
				false, distFromTSS, homs, "aux/"
						+ data.get(spec1.getTaxaID()) + "CoLocatedWith_"
						+ data.get(spec2.getTaxaID()) + ".txt", true, 0);
		Map<String, String> ensg2name1 = new HashMap<String, String>();
		for (String ensg : data.get(spec1.getTaxaID()).ensg2enst.keySet()) {
			for (String enst : data.get(spec1.getTaxaID()).ensg2enst.get(ensg)) {
				if (data.get(spec1.getTaxaID()).enst2name.containsKey(enst))
					ensg2name1.put(ensg, data.get(spec1.getTaxaID()).enst2name
							.get(enst));
			}
		}
		Map<String, String> ensg2name2 = new HashMap<String, String>();
		for (String ensg : data.get(spec2.getTaxaID()).ensg2enst.keySet()) {
			for (String enst : data.get(spec2.getTaxaID()).ensg2enst.get(ensg)) {
				if (data.get(spec2.getTaxaID()).enst2name.containsKey(enst))
					ensg2name2.put(ensg, data.get(spec2.getTaxaID()).enst2name
							.get(enst));
			}
		}
		
		// geneHoms is read from the gene-level homolog fields, whereas homs above came from the
		// other set of fields.
		Map<String, Set<String> > geneHoms = null;
		switch(spec1.getTaxaID()) {
		case 7955 :
			geneHoms = data.get(spec2.getTaxaID()).zebrafishGeneHoms;
			break;
		case 9606 :
			geneHoms = data.get(spec2.getTaxaID()).humanGeneHoms;
			break;
		case 10090 :
			geneHoms = data.get(spec2.getTaxaID()).mouseGeneHoms;
			break;
		default :
			break;
		}
		
		// outRoot prefixes both the first argument, a co-location table name, and the output block
		// file.
		analyzeConservedSyntenyBlocks(
				outRoot
						+ data.get(spec1.getTaxaID()).getName()
						+ "CoLocatedWith_"
						+ data.get(spec2.getTaxaID()).getName() + ".txt",
				data.get(spec1.getTaxaID()), data.get(spec2.getTaxaID()), geneHoms,
				outRoot + data.get(spec1.getTaxaID()).getName()
						+ "_"
						+ data.get(spec2.getTaxaID()).getName()
						+ "_conservedSyntenyBlocks.txt");
		}

  public void analyzeFlankingConservation() throws IOException {
		throw new Error("Unresolved compilation problems: \n" +
				"\tThe method analyzeLincFlankingConservation(Map<Integer,SpeciesData>, Species, Species) in the type LincRNASyntenyAnalysis is not applicable for the arguments (Map<String,SpeciesData>, Species, Species)\n" +
				"\tThe method analyzeLincFlankingConservation(Map<Integer,SpeciesData>, Species, Species) in the type LincRNASyntenyAnalysis is not applicable for the arguments (Map<String,SpeciesData>, Species, Species)\n" +
				"\tThe method analyzeLincFlankingConservation(Map<Integer,SpeciesData>, Species, Species) in the type LincRNASyntenyAnalysis is not applicable for the arguments (Map<String,SpeciesData>, Species, Species)\n" +
				"\tThe method analyzeLincFlankingConservation(Map<Integer,SpeciesData>, Species, Species) in the type LincRNASyntenyAnalysis is not applicable for the arguments (Map<String,SpeciesData>, Species, Species)\n" +
				"\tThe method analyzeLincFlankingConservation(Map<Integer,SpeciesData>, Species, Species) in the type LincRNASyntenyAnalysis is not applicable for the arguments (Map<String,SpeciesData>, Species, Species)\n" +
				"\tThe method analyzeLincFlankingConservation(Map<Integer,SpeciesData>, Species, Species) in the type LincRNASyntenyAnalysis is not applicable for the arguments (Map<String,SpeciesData>, Species, Species)\n" +
				"\tThe method analyzeLincFlankingConservation(Map<Integer,SpeciesData>, Species, Species) in the type LincRNASyntenyAnalysis is not applicable for the arguments (Map<String,SpeciesData>, Species, Species)\n" +
				"\tThe method analyzeLincFlankingConservation(Map<Integer,SpeciesData>, Species, Species) in the type LincRNASyntenyAnalysis is not applicable for the arguments (Map<String,SpeciesData>, Species, Species)\n" +
				"\tThe method analyzeLincFlankingConservation(Map<Integer,SpeciesData>, Species, Species) in the type LincRNASyntenyAnalysis is not applicable for the arguments (Map<String,SpeciesData>, Species, Species)\n" +
				"\tThe method analyzeLincFlankingConservation(Map<Integer,SpeciesData>, Species, Species) in the type LincRNASyntenyAnalysis is not applicable for the arguments (Map<String,SpeciesData>, Species, Species)\n" +
				"\tThe method analyzeLincFlankingConservation(Map<Integer,SpeciesData>, Species, Species) in the type LincRNASyntenyAnalysis is not applicable for the arguments (Map<String,SpeciesData>, Species, Species)\n" +
				"\tThe method analyzeLincFlankingConservation(Map<Integer,SpeciesData>, Species, Species) in the type LincRNASyntenyAnalysis is not applicable for the arguments (Map<String,SpeciesData>, Species, Species)\n" +
				"\tThe method analyzeLincFlankingConservation(Map<Integer,SpeciesData>, Species, Species) in the type LincRNASyntenyAnalysis is not applicable for the arguments (Map<String,SpeciesData>, Species, Species)\n" +
				"\tThe method analyzeLincFlankingConservation(Map<Integer,SpeciesData>, Species, Species) in the type LincRNASyntenyAnalysis is not applicable for the arguments (Map<String,SpeciesData>, Species, Species)\n");
	}

  /**
   * Measures, for protein-coding genes, how often the homologs of a gene's flanking genes also
   * flank that gene's homologs in the second species. The second species' genes are reduced to
   * conserved, non-redundant loci renamed to gene identifiers. The first species' conserved coding
   * genes become single-gene query sets, optionally limited to filter. analyzeFlankingConservaton
   * does the comparison and writes lincs/codingSynteny_<taxon1>_<taxon2>.txt.
   */
  public void analyzeCodingFlankingConservation(Map<Integer, SpeciesData> speciesData, 
      Species spec1, Species spec2, Collection<String> filter) throws IOException {
    System.out.println(spec1.getName() + "\t" + spec2.getName());
    
    // A deep copy is requested because the loop further down calls setIdentifier on the genes it
    // holds.
    LocatedGeneDb manipulated2 = speciesData.get(spec2.getTaxaID()).genes.getDeepCopy();

    
    Map<String, Set<String>> homologs = null;
    // Only three first-species taxon IDs choose a homolog map. For any other, homologs stays null
    // and homologs.values() below throws NullPointerException.
    switch(spec1.getTaxaID()) {
    case 7955 :
      homologs = speciesData.get(spec2.getTaxaID()).zebrafishGeneHoms;
      break;
    case 9606 :
      homologs = speciesData.get(spec2.getTaxaID()).humanGeneHoms;
      break;
    case 10090 :
      homologs = speciesData.get(spec2.getTaxaID()).mouseGeneHoms;
      break;
    default :
      break;
    }
    
    Map<String, String> enst2ensg2 = speciesData
    .get(spec2.getTaxaID()).enst2ensg;
    
    // Every gene identifier that appears as a homolog counts as conserved in the second species.
    // Transcripts are then kept if their gene is in that set.
    Set<String> conservedENSGs2 = new HashSet<String>(CollectionUtil
        .getUnionFromSets(homologs.values()));
    Set<String> conservedENSTs2 = new HashSet<String>();
    for (String enst : enst2ensg2.keySet()) {
      if (conservedENSGs2.contains(enst2ensg2.get(enst))) {
        conservedENSTs2.add(enst);
      }
    }
    manipulated2.retainAll(conservedENSTs2);
    manipulated2 = AnalyzeChromatinMarks.extractNonRedundantLoci(manipulated2);
    for(String chr : manipulated2.getChrNames()) {
      for(LocatedGene gene : manipulated2.getGenesByChr(chr)) {
        // Kept loci came from conservedENSTs2, which was built from keys of enst2ensg2. Renaming
        // them to gene identifiers lets second-species flank results be looked up with the gene
        // identifiers that queryHoms holds.
        gene.setIdentifier(enst2ensg2.get(gene.getIdentifier()));
      }
    }
    
    Map<String, String> enst2ensg1 = speciesData.get(spec1.getTaxaID()).enst2ensg;

    Set<String> conservedENSGs1 = new HashSet<String>();
    for(String ensg : homologs.keySet()) {
      // Removing the empty string changes the homolog sets stored in speciesData itself, so later
      // callers see the cleaned sets. A gene whose only homolog was the empty string is not
      // counted as conserved.
      homologs.get(ensg).remove("");
      if(homologs.get(ensg).size() > 0) {
        conservedENSGs1.add(ensg);
      }
    }
    Set<String> conservedENSTs1 = new HashSet<String>();
    for (String enst : enst2ensg1.keySet()) {
      if (conservedENSGs1.contains(enst2ensg1.get(enst))) {
        conservedENSTs1.add(enst);
      }
    }

    // Queries are the first species' conserved transcripts, collapsed to non-redundant loci and
    // restricted to coding ones with removeNonCoding(0).
    LocatedGeneDb queries = speciesData.get(spec1.getTaxaID()).genes.getShallowCopy();
    queries.retainAll(conservedENSTs1);
    queries = AnalyzeChromatinMarks.extractNonRedundantLoci(queries);
    queries.removeNonCoding(0);
    AbstractList<Set<String>> querySets = new ArrayList<Set<String>>();
    for(String id : queries.getIdentifiers()) {
      // With a filter, a query is kept only when its gene identifier is in it. A null filter keeps
      // every query.
      if(filter != null && !filter.contains(enst2ensg1.get(id)))
        continue;
      // Each coding query forms its own set, so analyzeFlankingConservaton counts genes one by one
      // here.
      querySets.add(Collections.singleton(id));
    }
		// queryHoms, the homologs of the queries themselves, comes from the non-gene-level fields
		// and is chosen by the same three taxon IDs. Other IDs leave it null.
		Map<String, Set<String>> queryHoms = null;
		switch (spec1.getTaxaID()) {
			case 7955 :
				queryHoms = speciesData.get(spec2.getTaxaID()).zebrafishHoms;
				break;
			case 9606 :
				queryHoms = speciesData.get(spec2.getTaxaID()).humanHoms;
				break;
			case 10090 :
				queryHoms = speciesData.get(spec2.getTaxaID()).mouseHoms;
				break;
			default :
				break;
		}
    // allowOverlaps is false here, while the noncoding path passes true.
    analyzeFlankingConservaton(speciesData.get(spec1.getTaxaID()).genes, speciesData.get(spec2.getTaxaID()).genes, 
        homologs, false, enst2ensg1, enst2ensg2, 
        queries,
        manipulated2, 
        querySets, queryHoms,
        speciesData.get(spec1.getTaxaID()).manual,
        speciesData.get(spec2.getTaxaID()).manual, 
        TranslationUtilities.buildMultiSinglePipe(speciesData.get(spec1.getTaxaID()).ensg2enst,
            speciesData.get(spec1.getTaxaID()).enst2name),
        TranslationUtilities.buildMultiSinglePipe(speciesData.get(spec2.getTaxaID()).ensg2enst,
            speciesData.get(spec2.getTaxaID()).enst2name),
        "lincs/codingSynteny_" + spec1.getTaxaID() + "_" + spec2.getTaxaID() + ".txt");
  }

	/**
	 * Compares flank conservation for noncoding loci grouped by a cluster table. Each row of
	 * lincs/clusters.txt lists sequence-supported identifiers per assembly. Rows with identifiers
	 * in both species become one query set, and every first-species identifier in a row is made
	 * homologous to every second-species identifier in it.
	 */
	public void analyzeLincFlankingConservation(
			Map<Integer, SpeciesData> speciesData,Species spec1, Species spec2)
			throws IOException {
		String[][] clusters = OutputUtilities.readStringTable(
		    "lincs/clusters.txt", true);
		// The header must be read right after the table it belongs to.
		List<String> headers = Arrays.asList(OutputUtilities
				.getLatestTableHeader().split("\t"));

		System.out.println(spec1.getName() + "\t" + spec2.getName());
		String name1 = "";
		String name2 = "";
		// spec1 is limited to three taxon IDs and spec2 to eight. Any other ID throws
		// IllegalSelectorException, which here serves as an unchecked stop signal.
		switch (spec1.getTaxaID()) {
			case 7955 :
				name1 = "dr7";
				break;
			case 9606 :
				name1 = "hg19";
				break;
			case 10090 :
				name1 = "mm9";
				break;
			default :
				throw new IllegalSelectorException();
		}
		switch (spec2.getTaxaID()) {
			case 7955 :
				name2 = "dr7";
				break;
			case 8364 :
				name2 = "xt3";
				break;
			case 9031 :
				name2 = "gg3";
				break;
			case 9606 :
				name2 = "hg19";
				break;
			case 9615 :
				name2 = "cf3";
				break;
			case 10090 :
				name2 = "mm9";
				break;
			case 13616 :
				name2 = "md5";
				break;
			case 69293 :
				name2 = "ga1";
				break;
			default :
				throw new IllegalSelectorException();
		}
		Map<String, Set<String>> homologs = new HashMap<String, Set<String>>();
		AbstractList<Set<String>> querySets = new ArrayList<Set<String>>();
		Set<String> allCons2 = new HashSet<String>();
		for (String[] row : clusters) {
			// headers.indexOf returns -1 for an assembly whose '<name>_seqSupported' column is
			// absent, and row[-1] then throws ArrayIndexOutOfBoundsException.
			String ids1 = row[headers.indexOf(name1 + "_seqSupported")];
			if (ids1.equals(""))
				continue;
			String ids2 = row[headers.indexOf(name2 + "_seqSupported")];
			if (ids2.equals(""))
				continue;
			Set<String> mySet = new HashSet<String>();
			// The mapping is a cross product. For example, ids1 'a$|$b' and ids2 'x$|$y' give
			// a->{x,y} and b->{x,y}, with query set {a,b}.
			for (String id1 : ids1.split("\\$\\|\\$")) {
				mySet.add(id1);
				for (String id2 : ids2.split("\\$\\|\\$")) {
					CollectionUtil.addToMultiMap(id1, id2, homologs);
					allCons2.add(id2);
				}
			}
			querySets.add(mySet);
		}
		// Only first-species loci with at least one homolog are kept, and they are then collapsed.
		// Second-species loci are kept if any row lists them, without collapsing.
		LocatedGeneDb lincs1 = speciesData.get(spec1.getTaxaID()).lincs.getShallowCopy();
		LocatedGeneDb lincs2 = speciesData.get(spec2.getTaxaID()).lincs.getShallowCopy();
		lincs1.retainAll(homologs.keySet());
		lincs1 = AnalyzeChromatinMarks.extractNonRedundantLoci(lincs1);

		lincs2.retainAll(allCons2);
		
		// Gene-level homologs decide which flanking genes count as conserved. The cluster-derived
		// map built above pairs the loci themselves.
		Map<String, Set<String> > geneHoms = null;
		switch(spec1.getTaxaID()) {
		case 7955 :
			geneHoms = speciesData.get(spec2.getTaxaID()).zebrafishGeneHoms;
			break;
		case 9606 :
			geneHoms = speciesData.get(spec2.getTaxaID()).humanGeneHoms;
			break;
		case 10090 :
			geneHoms = speciesData.get(spec2.getTaxaID()).mouseGeneHoms;
			break;
		default :
			break;
		}
		
		// allowOverlaps is true for noncoding queries. Output goes to
		// lincs/lincSynteny_<taxon1>_<taxon2>.txt.
		analyzeFlankingConservaton(speciesData.get(spec1.getTaxaID()).genes, speciesData.get(spec2.getTaxaID()).genes, 
		    geneHoms, true, speciesData.get(spec1.getTaxaID()).enst2ensg,
		    speciesData.get(spec2.getTaxaID()).enst2ensg, lincs1, lincs2, querySets,
		    homologs,
		    speciesData.get(spec1.getTaxaID()).manual,
		    speciesData.get(spec2.getTaxaID()).manual, 
		    TranslationUtilities.buildMultiSinglePipe(speciesData.get(spec1.getTaxaID()).ensg2enst,
		        speciesData.get(spec1.getTaxaID()).enst2name),
		    TranslationUtilities.buildMultiSinglePipe(speciesData.get(spec2.getTaxaID()).ensg2enst,
		        speciesData.get(spec2.getTaxaID()).enst2name),
		    "lincs/lincSynteny_" + spec1.getTaxaID() + "_" + spec2.getTaxaID() + ".txt");
	}

	/**
	 * Compares, for each query set, the homologs of the genes flanking the queries
	 * in the first species with the genes flanking the query homologs in the second species.
	 */
	public void analyzeFlankingConservaton(LocatedGeneDb genes1, LocatedGeneDb genes2, 
	    Map<String, Set<String>> homologs, boolean allowOvelaps, 
	    Map<String, String> enst2ensg1, Map<String, String> enst2ensg2,
	    LocatedGeneDb queries1, LocatedGeneDb queries2,
	    AbstractList<Set<String>> querySets,
	    Map<String, Set<String>> queryHomologs,
	    LocatedGeneDb manual1, LocatedGeneDb manual2,
			Map<String, Set<String>> ensg2names1, 
			Map<String, Set<String>> ensg2names2, String outFileName) throws IOException {
		// genes1 and genes2 are reassigned to the objects from getShallowCopy, so the retainAll
		// calls below do not act on the databases the caller passed.
		genes1 = genes1.getShallowCopy();
		genes2 = genes2.getShallowCopy();
		//Approximately the entire chromosomes
		long maxDist = Long.MAX_VALUE;
		// With maxDist Long.MAX_VALUE and the FLANKING criterion, flanks are searched for over
		// whole chromosomes rather than within a window.
		AnalyzeChromatinMarks.FlankCriterion crit = AnalyzeChromatinMarks.FlankCriterion.FLANKING;
		
		//Keep only genes with homologs
		Set<String> conservedENSGs1 = new HashSet<String>();
		// Only genes with a non-empty homolog set count as conserved in the first species. Because
		// genes1 is filtered to their transcripts, every flank found below has an entry in
		// homologs.
		for(String ensg : homologs.keySet()) {
      if(homologs.get(ensg).size() > 0) {
        conservedENSGs1.add(ensg);
      }
		}
		Set<String> conservedENSTs1 = new HashSet<String>();
    for (String enst : enst2ensg1.keySet()) {
      if (conservedENSGs1.contains(enst2ensg1.get(enst))) {
        conservedENSTs1.add(enst);
      }
    }
    genes1.retainAll(conservedENSTs1);
    genes1 = AnalyzeChromatinMarks.extractNonRedundantLoci(genes1);

		
		// On the second side, every gene that is anyone's homolog is kept. Empty homolog sets
		// contribute nothing here.
		Set<String> conservedENSGs2 = new HashSet<String>(CollectionUtil
				.getUnionFromSets(homologs.values()));
		//Keep only genes with homologs
		Set<String> conservedENSTs2 = new HashSet<String>();
		for (String enst : enst2ensg2.keySet()) {
			if (conservedENSGs2.contains(enst2ensg2.get(enst))) {
				conservedENSTs2.add(enst);
			}
		}
		genes2.retainAll(conservedENSTs2);
		genes2  = AnalyzeChromatinMarks.extractNonRedundantLoci(genes2);
		
		// bw gets one row per examined query member. bwFlanking lists every first-species flank
		// identifier, one per line, with repeats across queries.
		BufferedWriter bw = OutputUtilities.openOutput(outFileName);
		BufferedWriter bwFlanking = OutputUtilities.openOutput(outFileName
				+ ".allFlank.txt");
		Map<String, AbstractList<AnalyzeChromatinMarks.RelativePosition>> flankRelPoses1 = new HashMap<String, AbstractList<AnalyzeChromatinMarks.RelativePosition>>();
		Map<String, AbstractList<AnalyzeChromatinMarks.RelativePosition>> flankRelPoses2 = new HashMap<String, AbstractList<AnalyzeChromatinMarks.RelativePosition>>();
		Map<String, Set<String>> flanking1 = new HashMap<String, Set<String>>();
		Map<String, Set<String>> flanking2 = new HashMap<String, Set<String>>();
		// flanking1 and flanking2 are output arguments, filled with flank identifiers translated
		// through the enst2ensg maps. The lookups by query identifier further down depend on how
		// identifyFlanking keys them.
		AnalyzeChromatinMarks.identifyFlanking(queries1, genes1, maxDist, true, crit,
				flankRelPoses1, false, allowOvelaps, enst2ensg1,  flanking1);
		AnalyzeChromatinMarks.identifyFlanking(queries2, genes2, maxDist, true, crit,
				flankRelPoses2, false, allowOvelaps, enst2ensg2, flanking2);
		int conserved = 0;
		int all = 0;
		bw.write("Query\tName\tManual1\tFlanking\tHomologs of flanking\tNames\tHomologs of query\tManuals2\tFlanking of query homologs\tNames\tCommon\n");
		Set<String> prevNotCons = new HashSet<String>(OutputUtilities.readIds("lincs/genesWithoutConservedNeighborPairs.txt"));
		// A query set counts at most once towards all and once towards conserved, however many
		// members are examined. It counts in all if any member has flanks and an entry in
		// queryHomologs, and in conserved if any such member is conserved.
		for (Set<String> querySet : querySets) {
			boolean isOK = false;
			boolean isConserved = false;
			for (String id1 : querySet) {
				LocatedGene query1 = queries1.getGeneByID(id1);
				if (query1 == null)
					continue;
				// Members absent from queries1, or without flanks in the first species, are
				// skipped and write no row.
				if (!flanking1.containsKey(id1))
				  continue;
				Set<String> manuals2 = new TreeSet<String>();
				Set<String> names1 = new TreeSet<String>();
				Set<String> names2 = new TreeSet<String>();
				AbstractList<String> flankHomologs = new ArrayList<String>();
				for (String flank : flanking1.get(id1)) {
					  bwFlanking.write(flank + "\n");
					  // flankHomologs is a list, so homologs shared by several flanks appear
					  // several times in the output column.
					  flankHomologs.addAll(homologs.get(flank));
					  for (String homolog :  homologs.get(flank)) {
					    if(ensg2names2.containsKey(homolog)) {
					      // names1 collects second-species names, through ensg2names2, of the
					      // homologs of the first-species flanks. Both name columns therefore use
					      // the second species' names.
					      names1.addAll(ensg2names2.get(homolog));
					    }
					}
				}
				// List.remove(Object) drops only the first empty string; any further empty entries
				// stay in the list.
				flankHomologs.remove("");
				AbstractList<String> flanks2 = new ArrayList<String>();
				// A member without query homologs writes no row and does not set isOK.
				if(queryHomologs.containsKey(id1)) {
  				for(String homolog : queryHomologs.get(id1)) {
  				  if(homolog.equals(""))
  				    continue;
  				  if(flanking2.containsKey(homolog)) {
  				    // flanking2 is looked up by homolog identifier, so the values of queryHomologs
  				    // must match the keys identifyFlanking used for queries2.
  				    for(String homologFlank : flanking2.get(homolog)) {
  		          if(ensg2names2.containsKey(homologFlank)) {
  		            names2.addAll(ensg2names2.get(homologFlank));
  		          }
  				      flanks2.add(homologFlank);
  				    }
  				  }
  				}
  				isOK = true;
  				// Conserved means at least one homolog of a first-species flank is itself a flank
  				// of a homolog of the query. For example, flanks F1 and F2 with homologs H1 and
  				// H2, plus a query homolog flanked by H2 and H9, give a common set {H2}.
  				if (!CollectionUtil.getOverlap(flankHomologs, flanks2).isEmpty()) {
  				  prevNotCons.contains(enst2ensg1.get(id1));
  					isConserved = true;
  				}

  				// One row per examined member, in the column order of the header written before
  				// the loop.
  				bw.write(id1 + "\t" + query1.getName() + "\t"
  				    + AnalyzeChromatinMarks.getManualAnnot(query1.getPosition(), manual1) + "\t"
  				    + flanking1.get(id1) + "\t"
  						+ flankHomologs + "\t" + names1 + "\t"
  						+ queryHomologs.get(id1) + "\t"
  						+ manuals2.toString() + "\t"
  						+ flanks2 + "\t" + names2 + "\t"
  						+ CollectionUtil.getOverlap(
  								flankHomologs, flanks2) + "\n");
				}
			}
			if (isOK) {
				all++;
				}
			if (isConserved) {
				conserved++;
			}

		}
		// Prints conserved sets, sets examined and the percentage. With no set examined, the float
		// division prints NaN.
		System.out.println(String.format("%,d", conserved) + "\t"
				+ String.format("%,d",all) + "\t"
				+ ((float) 100 * conserved / all));
		bw.close();
		bwFlanking.close();
	}

  public void identifyNeighborsOfChromatinModifiers() throws IOException {
  }
		
  public void constructHomologyGroups(String outRoot) throws IOException {
    throw new Error("Unresolved compilation problem: \n" +
        "\tThe method initDatasets(Collection<String>) in the type AnalyzeDevelopmentalTFs is not applicable for the arguments (AbstractList<Integer>)\n");
  }


  
  /**
   * Counts how many clusters of a species have a member in the conserved synteny blocks of other
   * species. The combined table maps member identifiers to cluster identifiers. Clusters whose
   * identifier field contains neither 'Short' nor 'EnsAS' form the main subset. species is
   * compared with the three fixed names and names the block files, while specName only prefixes
   * the combined table.
   */
  public void processConservedBlocs(
      String species, String specName) throws IOException {
    String[][] combTable = OutputUtilities.readStringTable(specName + ".combinedTable.txt", true);
    Map<String, String> id2cluster = new HashMap<String, String>();
    Set<String> lincClusters = new HashSet<String> ();
    for(String[] row : combTable) {
      if(row[1].indexOf("Short") == -1 && row[1].indexOf("EnsAS") == -1) {
        lincClusters.add(row[0]);
      }
      // Members are separated by '$$$'. An identifier listed in two rows ends up mapped to the
      // later cluster.
      for(String id : row[1].split("\\$\\$\\$")) {
        id2cluster.put(id, row[0]);
      }
    }
    System.out.println(lincClusters.size() + " lincRNA clusters");
    String[] cores = new String[] {"human", "mouse", "zebrafish"};
    Set<String> withSynteny = new HashSet<String>();
    // withSynteny is not reset between the other species, so each printed line is cumulative over
    // the species processed so far.
    for(String core : cores) {
      if(core.equals(species))
        continue;
      String[][] table = OutputUtilities.readStringTable("aux/" + 
          core + "_" + species + "_conservedSyntenyBlocks.txt", true);
      List<String> headers = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));

      for(String[] row : table) {
        String properTag = row[headers.indexOf("AllProper")];
        // AllProper holds a bracketed, comma-space list; for example '[a, b]' gives a and b. An
        // empty list '[]' gives one empty string, which matches no member.
        for(String id2 : properTag.substring(1,properTag.length() - 1).split(", ")) {
          if(id2cluster.containsKey(id2))
            withSynteny.add(id2cluster.get(id2));
        }
      }
      // Columns: species, clusters with synteny, their fraction of all clusters, those among the
      // main subset, and the fraction of that subset.
      System.out.println(core + "\t" + 
          withSynteny.size() + "\t" + 
          ((float)withSynteny.size())/ combTable.length + "\t" + 
          CollectionUtil.sizeOverlap(withSynteny, lincClusters) + "\t" + 
          ((float)CollectionUtil.sizeOverlap(withSynteny, lincClusters))/ lincClusters.size() );
    }
  }

  /**
   * Runs computeDirectlySyntenic for two species loaded by name, scaling the anchor distance to
   * each genome's length. With randomIter above 0, the first species' loci are replaced by a
   * random set saved by generateRandomDomains, and the output goes under aux/rand/.
   */
  public void computeDirectlySyntenic(String specName1, String specName2,
      String blastRoot, int randomIter, long unscaledAnchorDist, String comparaDir)
      throws IOException {
    Species species1 = AnalyzeDevelopmentalTFs.getSpeciesByKey(specName1);
    Species species2 = AnalyzeDevelopmentalTFs.getSpeciesByKey(specName2);
    
    Map<String, SpeciesData> dataMap = AnalyzeDevelopmentalTFs.initDatasets(Arrays.asList(specName1, specName2));
    System.out.println("Comparing " + species1.getName() + " and " + species2.getName());
	  SpeciesData data1 = dataMap.get(specName1);
	  	  SpeciesData data2 = dataMap.get(specName2);
    long totalLen1 = 0;
    // Genome length is the sum of chromosome lengths stored as strings. A non-numeric length
    // throws NumberFormatException.
    for(String strLen : data1.getChrLengths().values()) {
      totalLen1 += Long.parseLong(strLen);
    }
    long totalLen2 = 0;
    for(String strLen : data2.getChrLengths().values()) {
      totalLen2 += Long.parseLong(strLen);
    }
    // Anchor distance is scaled by genome length over 3*10^9; for 500,000 and a genome of
    // 1,500,000,000 the result is 500,000 * 0.5 = 250,000. The float casts keep about seven
    // significant digits, so the last digits can differ from exact arithmetic.
    long scaledAnchorDist1 = (long) (((float)unscaledAnchorDist) * 
          (((float)totalLen1) / (3 * Math.pow(10,9))));
    long scaledAnchorDist2 = (long) (((float)unscaledAnchorDist) * 
        (((float)totalLen2) / (3 * Math.pow(10,9))));
    System.out.println("Scaled anchor distance for " + specName1 + ":" + String.format("%,d", scaledAnchorDist1) +
        " (genome size=" + String.format("%,d", totalLen1) + ")");
    System.out.println("Scaled anchor distance for " + specName2 + ":" + String.format("%,d", scaledAnchorDist2) +
        " (genome size=" + String.format("%,d", totalLen2) + ")");
    String filename = "aux/" + specName1 + "_" + specName2 + "_direct_synteny.txt";
    if(randomIter > 0) {
      filename =  "aux/rand/" + specName1 + "_" + specName2 + 
          "_direct_synteny.rand" + randomIter + ".txt";
    }
    LocatedGeneDb lincs1 = data1.getLincs();
    // The binary file name matches the one written by generateRandomDomains for the same
    // iteration.
    if(randomIter > 0) {
      lincs1 = LocatedGeneDb.readBinary("aux/rand/" + specName1 + ".rand" + randomIter + ".bin");
    }
    // Loci whose identifier contains 'EnsAS' are removed in place from the databases returned by
    // getLincs or readBinary.
    lincs1.removeWithIdContaining("EnsAS");
    LocatedGeneDb lincs2 = data2.getLincs();
    lincs2.removeWithIdContaining("EnsAS");

    // flanking1 and flanking2 start empty and are filled by identifyAnchorGenes with one UPSTREAM_
    // and one DOWNSTREAM_ entry per anchored locus. They are later written as the .flank1.bed and
    // .flank2.bed files that break_with_chains reads.
    LocatedGeneDb flanking1 = new LocatedGeneDb(TaxonomyUniverse.getHuman());
    LocatedGeneDb flanking2 = new LocatedGeneDb(TaxonomyUniverse.getHuman());
    
    
    // The homolog maps are passed in both directions, first to second and second to first. The
    // BLAST hit file is named <blastRoot><spec1>Vs<spec2>.txt.
    computeDirectlySyntenic(filename, specName1, specName2,
        blastRoot + specName1 + "Vs" + specName2 + ".txt",
        lincs1, lincs2, data1.getGenes(), data2.getGenes(), 
        data1.getManual(), data2.getManual(), 
        data1.getGeneHomologs(species2, comparaDir),
        data2.getGeneHomologs(species1, comparaDir),        
        data1.getEnst2ensg(), data2.getEnst2ensg(),
        data1.getEnst2name(), data2.getEnst2name(),
        scaledAnchorDist1, scaledAnchorDist2, 
        flanking1, flanking2,
        AnalyzeDevelopmentalTFs.getUnbridgedClones(specName1),
        AnalyzeDevelopmentalTFs.getUnbridgedClones(specName2));
  }
  
  
  
  /**
   * Performs the same comparison as computeDirectlySyntenic, but every input is read from a path
   * and the anchor distance is scaled by referenceGenomeLen instead of a fixed genome size. 'NONE'
   * as the BLAST file turns off hit marking, and the species labels '1' and '2' appear in the
   * printouts.
   */
  public void computeDirectlySyntenicCustom(long unscaledAnchorDist,  
      long referenceGenomeLen, String lincFile1, String lincFile2, 
      String geneFile1, String geneFile2, 
      String enst2ensgFile1, String enst2ensgFile2, 
      String ensg2nameFile1, String ensg2nameFile2, 
      String chrLenFile1, String chrLenFile2, 
      String homFile1, String homFile2,
      String outFile,
      String specCode1, String specCode2, boolean addChr1, boolean addChr2) throws IOException {
    long totalLen1 = 0;
    System.out.println("Loading homology file " + homFile1);
    // Each homology file becomes a one-to-many map from a gene in one species to its homologs in
    // the other.
    Map<String, Set<String> > homMap1to2 = TranslationUtilities.loadMultiMapping(homFile1);
    System.out.println("Loading homology file " + homFile2);
    Map<String, Set<String> > homMap2to1 = TranslationUtilities.loadMultiMapping(homFile2);

    // Files ending in .gz are read as gzip; anything else is read uncompressed.
    LocatedGeneDb lincs1 = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), 
        lincFile1, true, 
        (lincFile1.endsWith(".gz") ? OutputUtilities.CompressionType.GZIP : OutputUtilities.CompressionType.UNCOMPRESSED), "\t");
    LocatedGeneDb lincs2 = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), 
        lincFile2, true, 
        (lincFile2.endsWith(".gz") ? OutputUtilities.CompressionType.GZIP : OutputUtilities.CompressionType.UNCOMPRESSED), "\t");

    LocatedGeneDb genes1 = null;
    LocatedGeneDb genes2 = null;
    System.out.println("Loading genes from " + geneFile1 + " and " + geneFile2);
    // A gene file ending in 'txt' is parsed with generateFromEnsembl, passing that species' addChr
    // flag. Any other name is read as BED.
    if(geneFile1.endsWith("txt")) {
      genes1 = LocatedGeneDb.generateFromEnsembl(TaxonomyUniverse.getHuman(), 
          geneFile1, null, false, null, OutputUtilities.CompressionType.UNCOMPRESSED, addChr1);
    } else {
      genes1 = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), 
          geneFile1, true, 
          (geneFile1.endsWith(".gz") ? OutputUtilities.CompressionType.GZIP : OutputUtilities.CompressionType.UNCOMPRESSED), "\t");
    }
    if(geneFile2.endsWith("txt")) {
      genes2 = LocatedGeneDb.generateFromEnsembl(TaxonomyUniverse.getHuman(), 
          geneFile2, null, false, null, OutputUtilities.CompressionType.UNCOMPRESSED, addChr2);
    } else {
      genes2 = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), 
          geneFile2, true, 
          (geneFile2.endsWith(".gz") ? OutputUtilities.CompressionType.GZIP : OutputUtilities.CompressionType.UNCOMPRESSED), "\t");
    }
    // Only coding genes may serve as anchors, so noncoding ones are removed from both gene sets.
    genes1.removeNonCoding(0);
    genes2.removeNonCoding(0);
    Map<String, String> enst2ensg1 = TranslationUtilities.loadMapping(enst2ensgFile1);
    Map<String, String> enst2ensg2 = TranslationUtilities.loadMapping(enst2ensgFile2);
    Map<String, String> ensg2name1 = TranslationUtilities.loadMapping(ensg2nameFile1);
    Map<String, String> ensg2name2 = TranslationUtilities.loadMapping(ensg2nameFile2);
    Map<String, String>  chrLens1 = TranslationUtilities.loadMapping(chrLenFile1);
    Map<String, String> chrLens2 = TranslationUtilities.loadMapping(chrLenFile2);
    
    for(String strLen : chrLens1.values()) {
      totalLen1 += Long.parseLong(strLen);
    }
    long totalLen2 = 0;
    for(String strLen : chrLens2.values()) {
      totalLen2 += Long.parseLong(strLen);
    }
    // For example, unscaled 1,000,000, a genome of 150,000,000 and a reference of 3,000,000,000
    // give 1,000,000 * 0.05 = 50,000.
    long scaledAnchorDist1 = (long) (((float)unscaledAnchorDist) *
        (((float)totalLen1) / ((float)referenceGenomeLen)));
    long scaledAnchorDist2 = (long) (((float)unscaledAnchorDist) * 
        (((float)totalLen2) / ((float)referenceGenomeLen)));

    System.out.println("Scaled distance in species1 is : " + 
        String.format("%,d", scaledAnchorDist1));
    System.out.println("Scaled distance in species2 is : " + 
        String.format("%,d", scaledAnchorDist2));

    lincs1.removeWithIdContaining("EnsAS");
    lincs2.removeWithIdContaining("EnsAS");
    LocatedGeneDb flanking1 = new LocatedGeneDb(TaxonomyUniverse.getHuman());
    LocatedGeneDb flanking2 = new LocatedGeneDb(TaxonomyUniverse.getHuman());
    LocatedGeneDb unbridgedClones1 =  AnalyzeDevelopmentalTFs.getUnbridgedClones(specCode1); 
    LocatedGeneDb unbridgedClones2 =  AnalyzeDevelopmentalTFs.getUnbridgedClones(specCode2);
    // flanking1 and flanking2 are filled during the call and written by it next to outFile as
    // .flank1.bed and .flank2.bed.
    computeDirectlySyntenic(outFile, "1", "2",
        "NONE", 
        lincs1, lincs2, genes1, genes2, 
        AnalyzeDevelopmentalTFs.loadManual(specCode1), AnalyzeDevelopmentalTFs.loadManual(specCode2),
        homMap1to2,  
        homMap2to1,        
        enst2ensg1, enst2ensg2,
        ensg2name1, ensg2name2, 
        scaledAnchorDist1, scaledAnchorDist2, 
        flanking1, flanking2,
        unbridgedClones1, unbridgedClones2);
  }
  
  /**
   * Maps each gene identifier to the set of names of its transcripts found in genes1. Transcripts
   * lacking either a name or a gene mapping are skipped, so transcripts with different names give
   * their gene several names.
   */
  protected Map<String, Set<String>> buildEnsg2Name(LocatedGeneDb genes1,  
      final Map<String, String> enst2name1, final Map<String, String> enst2ensg) {
    Map<String, Set<String>> outMap = new HashMap<String, Set<String>>();
    for(String chr : genes1.getChrNames()) {
      for(LocatedGene gene : genes1.getGenesByChr(chr)) {
        if(!enst2name1.containsKey(gene.getIdentifier()) ||
            !enst2ensg.containsKey(gene.getIdentifier()))
          continue;
        CollectionUtil.addToMultiMap(enst2ensg.get(gene.getIdentifier()),
                enst2name1.get(gene.getIdentifier()), outMap);        
      }
    }
    return outMap;
  }
  
  /*
   * @return LNC1->LNC2->values
   */
  public Map<LocatedGene, Map<LocatedGene, String[]>> computeDirectlySyntenic(String outFile,
      String specName1, String specName2,
      String blastFile,
      LocatedGeneDb lincs1, LocatedGeneDb lincs2, 
      LocatedGeneDb genes1, LocatedGeneDb genes2, 
      LocatedGeneDb manual1, LocatedGeneDb manual2,
      Map<String, Set<String>> homologs1To2,  
      Map<String, Set<String>> homologs2To1,        
      Map<String, String> enst2ensg1, Map<String, String> enst2ensg2,
      Map<String, String> ensg2name1, Map<String, String> ensg2name2,
      long maxAnchorDist1, long maxAnchorDist2,
      LocatedGeneDb flanking1, LocatedGeneDb flanking2, 
      LocatedGeneDb unbridgedClones1, LocatedGeneDb unbridgedClones2) throws IOException {
    // Pairs first-species loci with second-species loci that share anchor homologs in the same
    // position category. The second species' loci are indexed first: each anchored linc2 keeps,
    // per category, the first-species homologs of its anchors, and gene2ToLincs maps each such
    // homolog back to its loci. Each linc1 then scores only the loci it can reach through its own
    // anchors.
    Map<LocatedGene, Map<LocatedGene, String[]>> outMap = new HashMap<>();
    Map<String, Set<String>> blastHits = new HashMap<String, Set<String>>();
    // A null or 'NONE' BLAST file leaves blastHits empty, so the BLAST column is false for every
    // pair.
    if(blastFile != null && !blastFile.equals("NONE")) {
      try {
        // If loading throws IOException, the exception is swallowed and blastHits stays the empty
        // map, so an unreadable file behaves like one with no hits.
        blastHits = TranslationUtilities.loadMultiMapping(blastFile, "\t", 2, 1);
      } catch(IOException ioe) {
        
      }
    }
    // linc2ToAnchors maps each anchored second-species locus to six sets indexed like linc2Sets:
    // overlap, upstream and downstream, each split into sense and antisense.
    Map<LocatedGene, Set<String>[]> linc2ToAnchors = new HashMap<LocatedGene, Set<String>[]>();
    // gene2ToLincs is the reverse index from a first-species gene identifier to every
    // second-species locus whose anchors have it as a homolog.
    Map<String, Set<LocatedGene>> gene2ToLincs = new HashMap<String, Set<LocatedGene>>();
    int allLincs2 = 0;
    int withAnchorLincs2 = 0;
    int sumAnchors2 = 0;
    // First pass: the index must be complete before any first-species locus is examined, since
    // candidate lookup reads it.
    for(String chr : lincs2.getChrNames()) {
      for(LocatedGene linc2 : lincs2.getGenesByChr(chr)) {
        Set<String> ensgOverlapSense = new HashSet<String>();
        Set<String> ensgOverlapAntisense = new HashSet<String>();
        Set<String> ensgUpstreamSense = new HashSet<String>();
        Set<String> ensgUpstreamAntisense = new HashSet<String>();
        Set<String> ensgDownstreamSense = new HashSet<String>();
        Set<String> ensgDownstreamAntisense = new HashSet<String>();
        allLincs2++;
        Set<String> anchors2 = identifyAnchorGenes(linc2, genes2, enst2ensg2, homologs2To1,
            ensgOverlapSense, ensgOverlapAntisense, ensgUpstreamSense, ensgUpstreamAntisense,
            ensgDownstreamSense, ensgDownstreamAntisense, flanking2, unbridgedClones2, maxAnchorDist2);
        // Loci without anchors are counted in allLincs2 but never enter either index, so they can
        // never be matched.
        if(anchors2.isEmpty())
          continue;
        withAnchorLincs2++;
        sumAnchors2 += anchors2.size();
        //All anchors
        Set<String>[] linc2Sets = new Set[] {ensgOverlapSense, ensgOverlapAntisense,
          ensgUpstreamSense, ensgUpstreamAntisense,
          ensgDownstreamSense, ensgDownstreamAntisense};
        Set<String>[] homologSets = new Set[linc2Sets.length];
        // This first put is replaced at the end of the loop by homologSets. The stored sets
        // therefore hold first-species homologs, not the second-species anchors themselves.
        linc2ToAnchors.put(linc2, linc2Sets);
        for(int i = 0; i < linc2Sets.length; i++) {
          homologSets[i] = new HashSet<String>();
          Set<String> set = linc2Sets[i];
          for(String ensg : set) {
            // identifyAnchorGenes only keeps genes whose identifier is a key of homologs2To1, so
            // this lookup does not return null.
            for(String homolog1 : homologs2To1.get(ensg)) {
              homologSets[i].add(homolog1);
              CollectionUtil.addToMultiMap(homolog1, linc2, gene2ToLincs);
            }
          }
        }
        linc2ToAnchors.put(linc2, homologSets);
      }
    }
    // Prints the average number of anchors per anchored locus. With none anchored, the float
    // division prints NaN.
    System.out.println(specName2 + "(2): Found anchors for " + withAnchorLincs2 + 
        "/" + allLincs2 + " " + ((float)sumAnchors2) / withAnchorLincs2 + " on average");
    
    
    //Match the lincs of the first species to the anchored lincs of the second
    BufferedWriter bw = null;
    // With a null outFile nothing is written, neither the pair table, the flank BED files nor the
    // stats file; only the returned map carries the result.
    if(outFile != null) {
      bw = OutputUtilities.openOutput(outFile);
      // The column order here must match the order in which fields are appended to line below. The
      // last column, ID1total, is added only when rows are written.
      bw.write("ID1\tID2\tCommonNeis\tManual1\tManual2\tPosition1\tPosition2");
      bw.write("\tSymbolOverlapSense\tSymbolOverlapAnti\tSymbolUpstreamSense\tSymbolUpstreamAnti\tSymbolDownstreamSense\tSymbolDownstreamAnti");
      bw.write("\tENSGOverlapSense\tENSGOverlapAnti\tENSGUpstreamSense\tENSGUpstreamAnti\tENSGDownstreamSense\tENSGDownstreamAnti");
      bw.write("\tBLAST hit");
      bw.write("\tID1total\n");
    }
    int allLincs1 = 0;
    int withAnchorLincs1= 0;
    int sumAnchors1 = 0;
    int foundEqs = 0;
    int sumEqs = 0;
    int foundEqsWithBlast = 0;
    int count = 0;
    // Second pass over the first species' loci, matching each against the finished index.
    for(String chr : lincs1.getChrNames()) {
      for(LocatedGene linc1 : lincs1.getGenesByChr(chr)) {
        // Progress is printed before count is incremented, so at 0, 1,000, 2,000 loci and so on.
        if(count % 1000 == 0)
          System.out.println(foundEqs + "/" + count);
        count++;
        Set<String> ensgOverlapSense = new HashSet<String>();
        Set<String> ensgOverlapAntisense = new HashSet<String>();
        Set<String> ensgUpstreamSense = new HashSet<String>();
        Set<String> ensgUpstreamAntisense = new HashSet<String>();
        Set<String> ensgDownstreamSense = new HashSet<String>();
        Set<String> ensgDownstreamAntisense = new HashSet<String>();
        allLincs1++;
        // The six sets are passed empty and filled by identifyAnchorGenes. They hold first-species
        // gene identifiers, the same identifier space as the homolog sets stored for each linc2.
        Set<String> anchors1 = identifyAnchorGenes(linc1, genes1, enst2ensg1, homologs1To2,
            ensgOverlapSense, ensgOverlapAntisense, ensgUpstreamSense, ensgUpstreamAntisense,
            ensgDownstreamSense, ensgDownstreamAntisense, flanking1, unbridgedClones1,
            maxAnchorDist1);
        if(anchors1.isEmpty())
          continue;
        if(linc1.getIdentifier().indexOf("ENST00000558457.5_1") > -1) {
          System.out.println("My anchors: " + anchors1);
        }
        withAnchorLincs1++;
        sumAnchors1 += anchors1.size();
        Set<String>[] linc1sets = new Set[] {ensgOverlapSense, ensgOverlapAntisense,
            ensgUpstreamSense, ensgUpstreamAntisense,
            ensgDownstreamSense, ensgDownstreamAntisense};
        
        
        // Candidates come from any category; the per-category test below then decides whether they
        // share anchors in a matching position.
        Set<LocatedGene> candidateLincs = new HashSet<LocatedGene>();
        for(int i = 0; i < linc1sets.length; i++) {
          Set<String> set = linc1sets[i];
          for(String ensg : set) {
            if(gene2ToLincs.containsKey(ensg)) {
              candidateLincs.addAll(gene2ToLincs.get(ensg));
            }
          }
        }
        
        AbstractList<String> myEqs = new ArrayList<String>();
        boolean blastHit = false;
        for(LocatedGene linc2 : candidateLincs) {
          int totalOverlap = 0;
          // Overlap is counted category by category, so a homolog upstream-sense of linc1 only
          // matches one that is upstream-sense of linc2. Example: linc1 has {A} upstream-sense and
          // {B} downstream-antisense, and linc2's homolog sets have {A} upstream-sense and {B}
          // downstream-sense. totalOverlap is 1, because B sits in different categories.
          for(int i = 0; i < linc1sets.length; i++) {
            int overlap = CollectionUtil.sizeOverlap(linc1sets[i], 
                linc2ToAnchors.get(linc2)[i]);
            totalOverlap += overlap;
          }
          // A gene overlapping linc1 is in three of its sets. If its homolog also overlaps linc2
          // in the same strand class, it alone adds 3 to totalOverlap.
          if(totalOverlap > 0) {
            boolean meBlastHit = false;
            // blastHit records whether any pair for this linc1 was a hit; meBlastHit records
            // whether this pair was.
            if(blastHits.containsKey(linc1.getIdentifier()) &&
                blastHits.get(linc1.getIdentifier()).contains(linc2.getIdentifier())) {
              blastHit = true;
              meBlastHit = true;
            }
            // Fields, in order: the two identifiers, totalOverlap, the two manual annotations, the
            // two positions, six name overlaps translated through ensg2name1, six identifier
            // overlaps, and the BLAST flag.
            String line = linc1.getIdentifier() + "\t" + linc2.getIdentifier() + "\t" + totalOverlap;
            line += "\t" + LincUtils.getManualAnnot(linc1.getPosition(),
              manual1);
            line += "\t" + LincUtils.getManualAnnot(linc2.getPosition(),
                manual2);
            line += "\t" + linc1.getPositionString();
            line += "\t" + linc2.getPositionString();
            for(int i = 0; i < linc1sets.length; i++) {
              line += "\t" + TranslationUtilities.translate(
                  CollectionUtil.getOverlap(linc1sets[i], linc2ToAnchors.get(linc2)[i]), 
                  ensg2name1);
            }
            for(int i = 0; i < linc1sets.length; i++) {
              line += "\t" + CollectionUtil.getOverlap(linc1sets[i], linc2ToAnchors.get(linc2)[i]);
            }
            line += "\t" + meBlastHit; 
            myEqs.add(line);
            if(!outMap.containsKey(linc1)) {
              outMap.put(linc1, new HashMap<LocatedGene, String[]>());
            }
            // The returned map stores the fields without the per-linc1 total that is appended when
            // writing.
            outMap.get(linc1).put(linc2, line.split("\t"));
          }          
        }
        // Each row is written with the number of partners found for its linc1, so every row of one
        // linc1 ends with the same count.
        if(myEqs.size() > 0) {
          for(String eq : myEqs) {
            if(bw != null) {
              bw.write(eq + "\t" + myEqs.size() + "\n");
            }
          }

          foundEqs++;
          if(blastHit) {
            foundEqsWithBlast++;
          }
        }
        // sumEqs adds 0 for anchored loci with no partner, but the average below divides only by
        // foundEqs. It is therefore the mean number of partners among loci that have one.
        sumEqs += myEqs.size();
      }
    }
    System.out.println(specName1 + "(1): Found anchors for " + withAnchorLincs1 + 
        "/" + allLincs1 + " " + ((float)sumAnchors1) / withAnchorLincs1 + " on average");
    System.out.println(((float)sumEqs)/foundEqs + " equivalents on average for " + foundEqs );
    
    if(outFile != null) {
      // bw is non-null here because it was opened under the same condition. It is closed before
      // the flank and stats files are written.
      bw.close();
      LincUtils.writeBEDFile(flanking1, outFile + ".flank1.bed", "");
      LincUtils.writeBEDFile(flanking2, outFile + ".flank2.bed", "");
      BufferedWriter bwStats = OutputUtilities.openOutput(outFile + ".stats.txt");
      // Stats columns: the species labels, loci and anchored loci for each species, loci with
      // partners, their percentage of anchored first-species loci, mean partners, loci with a
      // BLAST-supported partner, and their percentage.
      bwStats.write(specName1 + "\t" + specName2 + "\t" +
          allLincs1 + "\t" + withAnchorLincs1 + "\t" + allLincs2 + "\t" + withAnchorLincs2 + "\t" + 
          foundEqs + "\t" + 100 * ((float)foundEqs) / withAnchorLincs1 + "\t" +
          ((float)sumEqs)/foundEqs + "\t" +
          foundEqsWithBlast + "\t" + ((float)100 * foundEqsWithBlast) / foundEqs);
      bwStats.write("\n");
      bwStats.close();
    }
    return outMap;
  }
  
  /**
   * Tells whether some clone on gene1's chromosome lies strictly between the two genes, in either
   * order; a chromosome without clones gives false. Example: genes at 100-200 and 900-1,000 are
   * separated by a clone at 400-500, but not by one at 150-500, which starts before the first gene
   * ends.
   */
  protected boolean areSeparatedByUnbridgedClone(LocatedGene gene1, LocatedGene gene2,
      LocatedGeneDb unbridgeClones) throws IOException {
    if(!unbridgeClones.getChrNames().contains(gene1.getChrName()))
      return false;
    for(LocatedGene clone : unbridgeClones.getGenesByChr(gene1.getChrName())) {
      if(clone.getStart() > gene1.getEnd() &&
          clone.getEnd() < gene2.getStart()) {
        return true;
      }
      if(clone.getStart() > gene2.getEnd() &&
          clone.getEnd() < gene1.getStart()) {
        return true;
      }
    }
    return false;
  }
  

  /**
   * Collects a locus' anchor genes: all homolog-bearing genes overlapping it, plus the single
   * nearest such gene upstream and the single nearest downstream within maxAnchorDist, skipping
   * genes cut off by a clone. Each anchor's gene identifier goes into the caller's category set
   * for its position and strand, and the returned set holds all of them. The nearest
   * non-overlapping genes are recorded in flanking for placeChains.
   */
  protected Set<String> identifyAnchorGenes(LocatedGene query, LocatedGeneDb genes,  
      Map<String, String> enst2ensg, Map<String, Set<String>> homologs, 
      Set<String> ensgOverlapSense, Set<String> ensgOverlapAntisense, Set<String> ensgUpstreamSense,
      Set<String> ensgUpstreamAntisense, Set<String> ensgDownstreamSense, Set<String> ensgDownstreamAntisense,
      LocatedGeneDb flanking, LocatedGeneDb unbridgedClones /**Unbridged bacterial clones*/,
      long maxAnchorDist) throws IOException {
    LocatedGene closestUpstreamGene = null;
    LocatedGene closestUpstreamNonOverlapGene = null;
    LocatedGene closestDownstreamGene = null;
    LocatedGene closestDownstreamNonOverlapGene = null;
    long minUpstreamDist = Long.MAX_VALUE;
    long minUpstreamNonOverlapDist = Long.MAX_VALUE;
    long minDownstreamDist = Long.MAX_VALUE;
    long minDownstreamNonOverlapDist = Long.MAX_VALUE;
    Set<String> allMyGenes = new HashSet<String>();
    // A locus on a chromosome without genes gets no anchors, and the category sets stay as passed.
    if(!genes.getChrNames().contains(query.getChrName()))
      return allMyGenes;
    for(LocatedGene gene : genes.getGenesByChr(query.getChrName())) {
      // Genes need both a gene identifier and an entry in homologs. Every identifier added below
      // therefore has homologs, which callers rely on when they look those homologs up.
      if(!enst2ensg.containsKey(gene.getIdentifier()))
        continue;
      String ensg = enst2ensg.get(gene.getIdentifier());
      if(!homologs.containsKey(ensg))
        continue;
      //Only orthologs go through!
      if(gene.getOverlap(query.getPosition()) > 0) {
        // An overlapping gene goes into the overlap, upstream and downstream sets of its strand
        // class at once, so it can match a partner's anchor in any of those positions.
        if(gene.getOrientation() == query.getOrientation()) {
          ensgOverlapSense.add(ensg);
          ensgUpstreamSense.add(ensg);
          ensgDownstreamSense.add(ensg);
        } else {
          ensgOverlapAntisense.add(ensg);
          ensgUpstreamAntisense.add(ensg);
          ensgDownstreamAntisense.add(ensg);
        }
        allMyGenes.add(ensg);
      } else if(!areSeparatedByUnbridgedClone(query, gene, unbridgedClones)) {
        // For a '+' locus, genes to its left are upstream and genes to its right downstream; the
        // '-' branch swaps them. A locus with any other orientation gets only overlapping anchors.
        if(query.getOrientation() == '+') {
          if(gene.getEnd() < query.getStart()) {
            // Distance runs from the locus midpoint, rounded down, to the gene's near end. For a
            // locus at 10,000-12,000 the midpoint is 11,000, so a gene ending at 8,000 is 3,000
            // away.
            long dist = (query.getStart() + query.getEnd()) / 2 - gene.getEnd();            
            // The limit is strict. With maxAnchorDist 3,500, that gene qualifies, while a gene
            // starting at 15,000 on the other side, 4,000 away, does not. Ties keep the gene seen
            // first.
            if(dist < minUpstreamDist && dist < maxAnchorDist) {
              minUpstreamDist = dist;
              closestUpstreamGene = gene;
            }
            // The non-overlap record tracks the nearest gene without the maxAnchorDist limit and
            // supplies the coordinates written to flanking.
            if(gene.getOverlap(query.getPosition()) == 0 && dist < minUpstreamNonOverlapDist) {
              closestUpstreamNonOverlapGene = gene;
              minUpstreamNonOverlapDist = dist; 
            }
          } else if(gene.getStart() > query.getEnd()) {
            long dist = gene.getStart() - (query.getStart() + query.getEnd()) / 2;
            if(dist < minDownstreamDist && dist < maxAnchorDist) {
              minDownstreamDist = dist;
              closestDownstreamGene = gene;
            }
            if(gene.getOverlap(query.getPosition()) == 0 && dist < minDownstreamNonOverlapDist) {
              closestDownstreamNonOverlapGene = gene;
              minDownstreamNonOverlapDist = dist;
            }
          }
        } else if(query.getOrientation() == '-') {
          if(gene.getEnd() < query.getStart()) {
            long dist = (query.getStart() + query.getEnd()) / 2 - gene.getEnd();
            if(dist < minDownstreamDist && dist < maxAnchorDist) {
              minDownstreamDist = dist;
              closestDownstreamGene = gene;
            }
            if(gene.getOverlap(query.getPosition()) == 0 && dist < minDownstreamNonOverlapDist) {
              closestDownstreamNonOverlapGene = gene;
              minDownstreamNonOverlapDist = dist;
            }
          } else if(gene.getStart() > query.getEnd()) {
            long dist = gene.getStart() - (query.getStart() + query.getEnd()) / 2;
            if(dist < minUpstreamDist && dist < maxAnchorDist) {
              minUpstreamDist = dist;
              closestUpstreamGene = gene;
            }
            if(gene.getOverlap(query.getPosition()) == 0 && dist < minUpstreamNonOverlapDist) {
              closestUpstreamNonOverlapGene = gene;
              minUpstreamNonOverlapDist = dist;
            }
          }
        }
      }
    }
    // Only the nearest upstream gene within the limit becomes an upstream anchor. Its strand
    // relative to the locus decides whether it is sense or antisense.
    if(closestUpstreamGene != null) {
      if(closestUpstreamGene.getOrientation() == query.getOrientation()) {
        ensgUpstreamSense.add(enst2ensg.get(closestUpstreamGene.getIdentifier()));
      } else {
        ensgUpstreamAntisense.add(enst2ensg.get(closestUpstreamGene.getIdentifier()));       
      }
      allMyGenes.add(enst2ensg.get(closestUpstreamGene.getIdentifier()));
      // The flank entry is named UPSTREAM_<locus id>. placeChains later looks it up by that name
      // to widen the region in which chains are considered.
      flanking.addGene(
          closestUpstreamNonOverlapGene.getChrName(), "UPSTREAM_" + query.getIdentifier(),
          closestUpstreamNonOverlapGene.getStart(), closestUpstreamNonOverlapGene.getEnd(), 
          closestUpstreamNonOverlapGene.getOrientation(), "UPSTREAM_" + query.getIdentifier(),
          "", 0, 0, closestUpstreamNonOverlapGene.getExons(), null);
    }
    if(closestDownstreamGene != null) {
      if(closestDownstreamGene.getOrientation() == query.getOrientation()) {
        ensgDownstreamSense.add(enst2ensg.get(closestDownstreamGene.getIdentifier()));
      } else {
        ensgDownstreamAntisense.add(enst2ensg.get(closestDownstreamGene.getIdentifier()));
      }
      allMyGenes.add(enst2ensg.get(closestDownstreamGene.getIdentifier()));
      flanking.addGene(
          closestDownstreamNonOverlapGene.getChrName(), "DOWNSTREAM_" + query.getIdentifier(),
          closestDownstreamNonOverlapGene.getStart(), closestDownstreamNonOverlapGene.getEnd(), 
          closestDownstreamNonOverlapGene.getOrientation(), "DOWNSTREAM_" + query.getIdentifier(),
          "", 0, 0, closestDownstreamNonOverlapGene.getExons(), null);
    }
    // The returned set is empty only when the locus has no overlapping gene and no nearest gene
    // within the limit, which callers treat as unanchored.
    return allMyGenes;
    
  }
  
  /**
   * Writes row and then extra, tab-separated, ending with a newline. row must have at least one
   * element, and a null extra adds nothing.
   */
  protected void writeRow(String[] row, BufferedWriter bw, String[] extra) throws IOException {
    if(bw == null)
      throw new IllegalStateException("Writer is null");
    bw.write(row[0]);
    for(int k = 1; k < row.length; k++) {
      bw.write("\t" + row[k]);
    }
    if(extra != null) {
      for(int k = 0; k < extra.length; k++) {
        bw.write("\t" + extra[k]);
      }
    }
    bw.write("\n");
  }
  
  /**
   * Assigns a chain to one of six position sets relative to a locus, using the same overlap,
   * upstream, downstream, sense and antisense scheme as the anchor sets. Chains outside the locus'
   * neighbourhood are ignored. The neighbourhood is the locus extended by 100,000 on each side,
   * widened to cover the UPSTREAM_ and DOWNSTREAM_ flank entries written by identifyAnchorGenes
   * when neiAreas is given.
   */
  public void placeChains(GenePositionInfo pos, ChainTraverser.Chain chain, LocatedGene linc, 
      Set<ChainTraverser.Chain> downstreamSense1, Set<ChainTraverser.Chain> upstreamSense1,
      Set<ChainTraverser.Chain> overlapSense1,
      Set<ChainTraverser.Chain> downstreamAntisense1, Set<ChainTraverser.Chain> upstreamAntisense1,
      Set<ChainTraverser.Chain> overlapAntisense1,
      LocatedGeneDb neiAreas) {
    // The region starts empty, at start Long.MAX_VALUE and end 0, so the first min and max calls
    // define it.
    long[] region = new long[] {Long.MAX_VALUE, 0};
    if(neiAreas != null) {
      LocatedGene neiUpstream = neiAreas.getGeneByID("UPSTREAM_" + linc.getIdentifier());
      LocatedGene neiDownstream = neiAreas.getGeneByID("DOWNSTREAM_" + linc.getIdentifier());
      //Chain has to be in the optimal region (if one is specified)
      if(neiUpstream != null) {
        region[0] = Math.min(region[0], neiUpstream.getStart());
        region[1] = Math.max(region[1], neiUpstream.getEnd());
      }
      if(neiDownstream != null) {
        region[0] = Math.min(region[0],  neiDownstream.getStart());
        region[1] = Math.max(region[1], neiDownstream.getEnd());
      }
    }
    // Example: a locus at 50,000-60,000 with no flank entries gives the region -50,000 to 160,000.
    region[0] = Math.min(region[0], linc.getStart() - 100000); 
    region[1] = Math.max(region[1], linc.getEnd() + 100000);
    // Chains that do not touch the region are placed in no set, so they can neither disrupt nor
    // support the pair.
    if(pos.getOverlap(region[0], region[1]) == 0)
      return;
    
    // For a '+' locus, chains to the right are downstream and chains to the left upstream; for a
    // '-' locus the sides are swapped. Chains that overlap the locus go to the overlap set of
    // their strand class.
    if(linc.getOrientation() == '+') {
      if(pos.getOrientation() == '+') {
        if(pos.getOverlap(linc.getPosition()) > 0) {
          overlapSense1.add(chain); 
        } else { //Same orientation, non overlapping
          if(pos.getStart() > linc.getEnd()) {
            downstreamSense1.add(chain);
          } else if(pos.getEnd() < linc.getStart()) {
            upstreamSense1.add(chain); 
          }
        }
      } else {
        if(pos.getOverlap(linc.getPosition()) > 0) {
          overlapAntisense1.add(chain); 
        } else { //Opposite orientation, non overlapping
          if(pos.getStart() > linc.getEnd()) {
            downstreamAntisense1.add(chain);
          } else if(pos.getEnd() < linc.getStart()) {
            upstreamAntisense1.add(chain); 
          }
        }
      }
    } else {
      if(pos.getOrientation() == '+') {
        //Linc is  minus, other gene is plus
        if(pos.getOverlap(linc.getPosition()) > 0) {
          overlapAntisense1.add(chain);
        } else { //Opposite orientation, non overlapping
          if(pos.getStart() > linc.getEnd()) {
            upstreamAntisense1.add(chain);
          }
          if(pos.getEnd() < linc.getStart()) {
            //This is yet another flavor of minus strand - to be checked..
            downstreamAntisense1.add(chain);
          }
        }
      } else {
        if(pos.getOverlap(linc.getPosition()) > 0) {
          overlapSense1.add(chain);
        } else { //Same orientation, non overlapping
          if(pos.getStart() > linc.getEnd()) {
            upstreamSense1.add(chain);
          } else if(pos.getEnd() < linc.getStart()) {
            downstreamSense1.add(chain);
          }
        }
      }
    }
  }
  
  /**
   * Checks every pair in a synteny table against alignment chains and splits the rows into three
   * files named after the table. .intact.txt holds intact pairs, .broken.txt holds broken pairs
   * with disruptor columns prepended, and .supported.txt holds intact pairs with chains projecting
   * one locus onto the other. Rows whose identifiers are not in the given databases are dropped
   * from every output.
   */
  public void breakWithChains(String directSyntenyFile, String chainFile,
      LocatedGeneDb lincs1, LocatedGeneDb lincs2, LocatedGeneDb neiAreas1, LocatedGeneDb neiAreas2) throws IOException {
    BufferedWriter bwIntact = OutputUtilities.openOutput(directSyntenyFile + ".intact.txt");
    BufferedWriter bwBroken = OutputUtilities.openOutput(directSyntenyFile + ".broken.txt");
    BufferedWriter bwSupported = OutputUtilities.openOutput(directSyntenyFile + ".supported.txt");
    
    System.out.println("Loading chains from " + chainFile);
    ChainTraverser chainer = new ChainTraverser(chainFile);
    System.out.println("Finished loading chains");
    
    // The header must be read right after this table. It is copied to the intact and broken files,
    // while the supported file gets no header.
    String[][] syntenyTable = OutputUtilities.readStringTable(directSyntenyFile, true);
    String header = OutputUtilities.getLatestTableHeader();
    bwIntact.write(header + "\n");
    bwBroken.write("Disruptors\tPoses1\tPoses2\t" + header + "\n");
    
    for(String[] row : syntenyTable) {
      LocatedGene linc1 = lincs1.getGeneByID(row[0]);
      LocatedGene linc2 = lincs2.getGeneByID(row[1]);
      if(linc1 == null || linc2 == null) {
        continue;
      }
      Set<ChainTraverser.Chain> disruptors = new HashSet<ChainTraverser.Chain>();
      Set<ChainTraverser.Chain> supporters = new HashSet<ChainTraverser.Chain>();
      // disruptors and supporters are new for each row, so nothing carries over between pairs.
      checkWithChains(linc1, linc2, chainer, bwBroken, bwIntact, bwSupported,  
          row, neiAreas1, neiAreas2, disruptors, supporters);
    }
    bwBroken.close();
    bwIntact.close();
    bwSupported.close();
  }
  
  /**
   * Decides whether alignment chains keep two paired loci in matching positions, returning true
   * when the pair is intact. Every chain from linc1's chromosome to linc2's chromosome is placed
   * relative to linc1 by its query location and relative to linc2 by its target location. A chain
   * that falls on incompatible sides, or overlaps both loci but projects linc1 away from linc2, is
   * a disruptor. Writers may be null, and disruptors and supporters are caller-owned sets.
   */
  public boolean checkWithChains(LocatedGene linc1, LocatedGene linc2, ChainTraverser chainer,
      BufferedWriter bwBroken, BufferedWriter bwIntact, BufferedWriter bwSupported, String[] row,
      LocatedGeneDb neiAreas1, LocatedGeneDb neiAreas2, Set<ChainTraverser.Chain> disruptors,
      Set<ChainTraverser.Chain> supporters) throws IOException {
    final boolean allowOverlap = false;
    // Chains are grouped under Long bin keys; here the bins are only iterated, never used for
    // lookup.
    Map<Long, AbstractList<ChainTraverser.Chain>> chains = chainer.getChains(linc1.getChrName());
    // A chromosome without chains gives no evidence against the pair, so the pair is counted as
    // intact.
    if(chains == null) {
      if(bwIntact != null)
        writeRow(row, bwIntact, null);
      return true;
    }
    
    Set<ChainTraverser.Chain> overlapSense1 = new HashSet<ChainTraverser.Chain>();
    Set<ChainTraverser.Chain> overlapSense2 = new HashSet<ChainTraverser.Chain>();
    Set<ChainTraverser.Chain> overlapAntisense1 = new HashSet<ChainTraverser.Chain>();
    Set<ChainTraverser.Chain> overlapAntisense2 = new HashSet<ChainTraverser.Chain>();
    Set<ChainTraverser.Chain> downstreamSense1 = new HashSet<ChainTraverser.Chain>();
    Set<ChainTraverser.Chain> upstreamSense1 = new HashSet<ChainTraverser.Chain>();
    Set<ChainTraverser.Chain> downstreamAntisense1 = new HashSet<ChainTraverser.Chain>();
    Set<ChainTraverser.Chain> upstreamAntisense1 = new HashSet<ChainTraverser.Chain>();
    Set<ChainTraverser.Chain> downstreamSense2 = new HashSet<ChainTraverser.Chain>();
    Set<ChainTraverser.Chain> upstreamSense2 = new HashSet<ChainTraverser.Chain>();
    Set<ChainTraverser.Chain> downstreamAntisense2 = new HashSet<ChainTraverser.Chain>();
    Set<ChainTraverser.Chain> upstreamAntisense2 = new HashSet<ChainTraverser.Chain>();
    
    TreeSet<GenePositionInfo> breakingChains = null;
    for(Long bin : chains.keySet()) {
      for(ChainTraverser.Chain chain : chains.get(bin)) {
        // Chains mapping to another chromosome of the second species are skipped.
        if(!chain.getTargetPos().getChromosome().equals(linc2.getChrName()))
          continue;
        placeChains(chain.getQueryLocation(), chain, linc1, downstreamSense1,
            upstreamSense1, overlapSense1, downstreamAntisense1, upstreamAntisense1,
            overlapAntisense1, neiAreas1);
        placeChains(chain.getTargetLocation(), chain, linc2, downstreamSense2,
            upstreamSense2 , overlapSense2, downstreamAntisense2, upstreamAntisense2,
            overlapAntisense2, neiAreas2 );
      }
    }
    Set<Integer> disruptorTypes = new TreeSet<Integer>();
    // Type 1 is a chain downstream-sense of linc1 but upstream-sense of linc2, placing the
    // neighbourhood on opposite sides. Types 2 to 4 are the same flip for the other side and
    // strand combinations.
    disruptors.addAll(CollectionUtil.getOverlap(downstreamSense1, upstreamSense2));
    if(CollectionUtil.sizeOverlap(downstreamSense1, upstreamSense2) > 0)
      disruptorTypes.add(1);
    disruptors.addAll(CollectionUtil.getOverlap(downstreamAntisense1, upstreamAntisense2));
    if(CollectionUtil.sizeOverlap(downstreamAntisense1, upstreamAntisense2) > 0)
      disruptorTypes.add(2);
    disruptors.addAll(CollectionUtil.getOverlap(upstreamAntisense1, downstreamAntisense2));
    if(CollectionUtil.sizeOverlap(upstreamAntisense1, downstreamAntisense2) > 0)
      disruptorTypes.add(3);
    disruptors.addAll(CollectionUtil.getOverlap(upstreamSense1, downstreamSense2));
    if(CollectionUtil.sizeOverlap(upstreamSense1, downstreamSense2) > 0)
      disruptorTypes.add(4);
    
    // Chains overlapping both loci are checked by projecting linc1 through the chain. A projection
    // that misses linc2 is a disruptor, of type 13 for sense and 14 for antisense; otherwise the
    // chain supports the pair.
    for(ChainTraverser.Chain chain : CollectionUtil.getOverlap(overlapSense1, overlapSense2)) {
      GenePositionInfo pos1 = chain.getTargetPos(linc1.getPosition(), true);
      if(pos1.getOverlap(linc2.getPosition()) == 0) {
        disruptors.add(chain);
        disruptorTypes.add(13);
      } else {
        supporters.add(chain);
      }
    }
    for(ChainTraverser.Chain chain : CollectionUtil.getOverlap(overlapAntisense1, overlapAntisense2)) {
      GenePositionInfo pos1 = chain.getTargetPos(linc1.getPosition(), true);
      if(pos1.getOverlap(linc2.getPosition()) == 0) {
        disruptors.add(chain);
        disruptorTypes.add(14);
      } else {
        supporters.add(chain);
      }
    }
    
    // allowOverlap is fixed to false, so chains that overlap a locus in one species while flanking
    // it in the other always count as disruptors, types 9 to 12.
    if(!allowOverlap) {
      disruptors.addAll(CollectionUtil.getOverlap(downstreamSense1, overlapSense2));
      if(CollectionUtil.sizeOverlap(downstreamSense1, overlapSense2) > 0)
        disruptorTypes.add(9);
      disruptors.addAll(CollectionUtil.getOverlap(upstreamSense1, overlapSense2));
      if(CollectionUtil.sizeOverlap(upstreamSense1, overlapSense2) > 0)
        disruptorTypes.add(10);
      disruptors.addAll(CollectionUtil.getOverlap(overlapSense1, upstreamSense2));
      if(CollectionUtil.sizeOverlap(overlapSense1, upstreamSense2) > 0)
        disruptorTypes.add(11);
      disruptors.addAll(CollectionUtil.getOverlap(overlapSense1, downstreamSense2));
      if(CollectionUtil.sizeOverlap(overlapSense1, downstreamSense2) > 0)
        disruptorTypes.add(12);
    }

    // A broken pair writes its disruptor types and the chains' query and target locations ahead of
    // the row itself. Supporters found for it are not written.
    if(!disruptors.isEmpty()) {
      Set<GenePositionInfo> poses1 = new TreeSet<GenePositionInfo>();
      Set<GenePositionInfo> poses2 = new TreeSet<GenePositionInfo>();
      for(ChainTraverser.Chain chain : disruptors) {
        poses1.add(chain.getQueryLocation());
        poses2.add(chain.getTargetLocation());
      }
      
      if(bwBroken != null) {
        bwBroken.write(disruptorTypes.toString() + "\t" + poses1.toString() + "\t" + poses2.toString() + "\t");
        writeRow(row, bwBroken, null);
      }
      return false;
    }
      // Supporters are written only for intact pairs and only when a supported writer is given.
      if(!supporters.isEmpty() && bwSupported != null) {
        writeRow(row, bwSupported, new String[] {supporters.toString()});
      }
    if(bwIntact != null)
      writeRow(row, bwIntact, null);
    return true;
  }
  

  /**
   * For each locus of mainSpec, summarises the clusters of its intact syntenic partners in each
   * other species, and how often the locus appears in the random intact tables. Each other
   * species' combined table maps member identifiers to cluster numbers. The method then reads
   * aux/<main>_<other>_direct_synteny.txt.intact.txt and, for iterations 1 to rands, the matching
   * aux/rand tables.
   */
  public void compileSyntenicClusterIDs(String mainSpec, String[] otherSpecs, int rands) throws IOException {
    BufferedWriter bw = OutputUtilities.openOutput(mainSpec + ".syntenicClusters.txt");
    BufferedWriter bwRand = OutputUtilities.openOutput(mainSpec + ".syntenicClustersRand.txt");
    bw.write("ID");
    bwRand.write("ID");
    for(String otherSpec : otherSpecs) {
      bw.write ("\t" + otherSpec + " syntenic clusters");
      bwRand.write("\t" + otherSpec + " random with clusters");
    }
    bw.write("\n");
    bwRand.write("\n");
    
    // map and mapRand always gain a key together, so every key written below has both a cluster
    // array and a random flag table.
    Map<String, Set<String>[]> map = new HashMap<String, Set<String>[]>();
    Map<String, boolean[][] > mapRand = new HashMap<String, boolean[][] >();
    for(int ind = 0; ind < otherSpecs.length; ind++) {     
      String otherSpec = otherSpecs[ind];
      String[][] combinedTable = OutputUtilities.readStringTable(otherSpec + ".combinedTable.txt", true);
      List<String> combinedHeaders = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
      // A combined table without a ClusterNum column prints its header to stderr and throws
      // IllegalStateException.
      if(combinedHeaders.indexOf("ClusterNum") == -1) {
        System.err.println(OutputUtilities.getLatestTableHeader());
        throw new IllegalStateException("Something wrong in " + otherSpecs[ind]);
      }
      Map<String, String> id2clusterNum = new HashMap<String, String>();
      for(String[] combinedRow : combinedTable) {
        for(String id : combinedRow[combinedHeaders.indexOf("ID")].split("\\$\\$\\$")) {
          id2clusterNum.put(id, combinedRow[combinedHeaders.indexOf("ClusterNum")]);
        }
      }
      
      
      
      String[][] table = OutputUtilities.readStringTable("aux/" + mainSpec + "_" + 
          otherSpec + "_direct_synteny.txt" + ".intact.txt", true);
      for(String[] row : table) {
        // Partners with no cluster number create no entry. A locus whose partners are all
        // unclustered is therefore absent from the real output, unless a random table adds it.
        String clusterNum = id2clusterNum.get(row[1]);
        if(clusterNum != null) {
          if(!map.containsKey(row[0])) {
            map.put(row[0], new Set[otherSpecs.length]);
            mapRand.put(row[0], new boolean[otherSpecs.length][rands]);
          }
          if(map.get(row[0])[ind] == null) {
            map.get(row[0])[ind] = new TreeSet<String>();
          }
          map.get(row[0])[ind].add(clusterNum);
        }
      }
      
      // Random iterations are numbered from 1 in file names but stored at index randIter - 1.
      for(int randIter = 1; randIter <= rands; randIter++) {
        String[][] randTable =  OutputUtilities.readStringTable("aux/rand/" + mainSpec + "_" + 
          otherSpec + "_direct_synteny.rand" + randIter + ".txt" + ".intact.txt", true);
        for(String[] row : randTable) {
          // A locus seen only in random tables gets an all-null cluster array, which is written as
          // empty cells.
          if(!mapRand.containsKey(row[0])) {
            map.put(row[0], new Set[otherSpecs.length]);
            mapRand.put(row[0], new boolean[otherSpecs.length][rands]);
          }
          // Random rows are flagged whether or not the partner has a cluster number.
          mapRand.get(row[0])[ind][randIter-1] = true;
        }
      }
    }
    
    for(String key : map.keySet()) {
      bw.write(key);
      bwRand.write(key);
      for(int ind = 0; ind < otherSpecs.length; ind++) {
        if(map.get(key)[ind] != null) {
          // Cluster numbers come from a TreeSet, so they are joined with '$$$' in sorted order.
          String joined = "";
          for(String item : map.get(key)[ind]) {
            if(!joined.isEmpty()) {
              joined += "$$$";
            }
            joined += item;
          }
          bw.write("\t" + joined);
        } else {
          bw.write("\t");
        }
        int countRand = 0;
        for(int randIter = 0; randIter < rands; randIter++) {
          if(mapRand.get(key)[ind][randIter]) {
            countRand++;            
          }
        }
        // Fraction of random iterations in which the locus had an intact partner; 3 of 10 gives
        // 0.3. With rands 0 this is 0/0 and prints NaN.
        bwRand.write("\t" + String.valueOf((float) countRand /rands));
        
        
      }
      bw.write("\n");
      bwRand.write("\n");
    }
    
    bw.close();
    bwRand.close();
  }

  
  /**
   * Writes random region sets for iterations from to to, inclusive. Each set is saved three ways
   * under aux/rand/<spec>.rand<iter>: binary, gzipped BED and tab text. computeDirectlySyntenic
   * reads the binary back when given the same iteration number.
   */
  public void generateRandomDomains(String spec, int from, int to) throws IOException {
    LocatedGeneDb lincs = AnalyzeDevelopmentalTFs.loadLincs(spec);
    LocatedGeneDb coding = AnalyzeDevelopmentalTFs.loadReconstructedCoding(spec);
    lincs.removeWithIdContaining("EnsAS");
    for(int iter = from; iter <= to; iter++) {
      System.out.println("%-%-%- Random iteration" + iter);
      // Loci with 'EnsAS' identifiers are removed before sampling, and the chromosome sizes
      // mapping is reloaded on every iteration.
      LocatedGeneDb[] rands = AnalyzeChromatinMarks.generateRandomDomainRegions(lincs, coding, TranslationUtilities.loadMapping("/home/labs/group/shared/ucsctracks/" + spec + "/" + spec + ".chrom.sizes"));
      // The second database of the returned array is saved here, while analyzeLincCoLocation uses
      // the first.
      rands[1].writeBinary("aux/rand/" + spec + ".rand" + iter + ".bin");
      LincUtils.writeBEDFile(rands[1], "aux/rand/" + spec + ".rand" + iter + ".bed.gz", "", true, false, OutputUtilities.CompressionType.GZIP);
      rands[1].writeTabDelimited("aux/rand/" + spec + ".rand" + iter + ".txt");
    }
  }

  /**
   * Annotates each pair of a synteny table with: properties of the first gene; cluster columns of
   * the partner from targetSpec's combined table; the best score of any local alignment and of any
   * BLAST hit for the pair; and homology relations for each other species. A row is dropped, with
   * a message on stderr, when either gene is absent or the partner has no combined-table row.
   */
  public void annotateSyntenyFile(String outFile, String syntenyFile, 
      String ensFile1, String bedFile2,  String lAlignFile, String blastFile, String enst2ensgFile,
      String sourceSpec, String[] otherSpecs, String targetSpec) throws IOException {
    Map<String, String> enst2ensg = TranslationUtilities.loadMapping(enst2ensgFile, "\t");
    LocatedGeneDb db1 = LocatedGeneDb.generateFromEnsembl(TaxonomyUniverse.getHuman(), ensFile1);
    LocatedGeneDb db2 = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(),
        bedFile2, true,(bedFile2.endsWith(".gz") ?  OutputUtilities.CompressionType.GZIP : 
          OutputUtilities.CompressionType.UNCOMPRESSED), "\t");
    
    // Every member identifier of a combined row, split on '$$$', points to that whole row.
    String[][] combinedTable = OutputUtilities.readStringTable("/home/labs/group/shared/data/combinedTables/" + targetSpec + ".combinedTable.txt", true);
    List<String> combinedHeaders = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
    Map<String, String[]> combinedMap = new HashMap<String, String[]>();
    for(String[] combinedRow : combinedTable) {
      for(String id : combinedRow[combinedHeaders.indexOf("ID")].split("\\$\\$\\$")) {
        combinedMap.put(id, combinedRow);
      }
    }

    String[][] lalignTable = OutputUtilities.readStringTable(lAlignFile, false);
    Map<String, AbstractList<String[]> > lalignMap = new HashMap<String, AbstractList<String[]> >();
    // One map per other species, from a source gene identifier to its homology rows. Column 2 of
    // those rows is what gets written.
    Map[] comparaMaps = new Map[otherSpecs.length];
    for(int i = 0; i < otherSpecs.length; i++) {
      comparaMaps[i] = new HashMap<String, AbstractList<String[]> >();      
      for(String[] row: OutputUtilities.readStringTable("/home/labs/group/shared/data/compara/compara80/" + sourceSpec + "_" + otherSpecs[i] + "_ensHomologs.txt", false)) {
        if(!comparaMaps[i].containsKey(row[0])) {
          comparaMaps[i].put(row[0], new ArrayList<String []>());
        }
        ((AbstractList<String[]>) comparaMaps[i].get(row[0])).add(row);
      }      
    }
    for(String[] lalignRow : lalignTable) {
      if(lalignRow.length >= 2) {
        // Alignment rows are keyed by '<id1>$$$<id2>', the same key built for each synteny row
        // below. Rows with fewer than two fields are ignored.
        String code = lalignRow[0] + "$$$" + lalignRow[1];
        if(!lalignMap.containsKey(code)) {
          lalignMap.put(code, new ArrayList<String[]>());
        }
        lalignMap.get(code).add(lalignRow);
      }
    }
    
    String[][] blastTable = OutputUtilities.readStringTable(blastFile, false);
    Map<String, AbstractList<String[]> > blastMap = new HashMap<String, AbstractList<String[]>  >();
    for(String[] lalignRow : blastTable) {
      if(lalignRow.length >= 2) {
        String code = lalignRow[0] + "$$$" + lalignRow[1];
        if(!blastMap.containsKey(code)) {
          blastMap.put(code, new ArrayList<String[]>());
        }
        blastMap.get(code).add(lalignRow);
      }
    }
 
    BufferedWriter bw = OutputUtilities.openOutput(outFile);
    String[][] syntenyTable = OutputUtilities.readStringTable(syntenyFile, false);
    for(String[] row : syntenyTable) {
      LocatedGene gene1 = db1.getGeneByID(row[0]);
      if(gene1 == null) {
        System.err.println("Missing gene1 " + row[0]);
        continue;
      }
      // The gene identifier is null when enst2ensg lacks row[0]. It is then written as 'null' and
      // matches no compara entry.
      String ensg = enst2ensg.get(row[0]);
      LocatedGene gene2 = db2.getGeneByID(row[1]);
      if(gene2 == null) {
        System.err.println("Missing gene2 " + row[1]);
        continue;
      }
      
      if(combinedMap.get(row[1]) != null) {
        String[] combinedRow = combinedMap.get(row[1]);
        bw.write(row[0]);
        bw.write("\t" + ensg);
        bw.write("\t" + gene1.getName());
        bw.write("\t" + gene1.sizeExons());
        bw.write("\t" + gene1.getExonicLength());
        bw.write("\t" + gene1.getCDSExonicLength());
        //Manual
        bw.write("\t" + combinedRow[combinedHeaders.indexOf("Manual")]);
        bw.write("\t" + combinedRow[combinedHeaders.indexOf("ClusterSequenceConservation")]);
        bw.write("\t" + combinedRow[combinedHeaders.indexOf("ClusterSyntenyConservation")]);
        bw.write("\t" + combinedRow[combinedHeaders.indexOf("ClusterSeqSimilarSpecies")]);
        // The synteny row's own fields follow from index 1, since index 0 is already the first
        // column.
        for(int k = 1; k < row.length; k++) {
          bw.write("\t" + row[k]);
        }
        String code = row[0] + "$$$" + row[1];
        if(lalignMap.containsKey(code)) {
          // minP starts at 1,000, so the written value is the smallest score in column 2 of the
          // matching alignment rows, or 1,000 if all are larger. A non-numeric value throws
          // NumberFormatException.
          double minP = 1000;
          for(String[]lalignRow : lalignMap.get(code)) {
            minP = Math.min(minP, Double.parseDouble(lalignRow[2]));
          }
          bw.write("\tTRUE\t" + minP);
        } else {
          bw.write("\tFALSE\t");
        }
        if(blastMap.containsKey(code)) {
          double minP = 1000;
          for(String[]lalignRow : blastMap.get(code)) {
            // For BLAST rows the score is read from field 10, counting from 0.
            minP = Math.min(minP, Double.parseDouble(lalignRow[10]));
          }
          bw.write("\tTRUE\t" + minP);
        } else {
          bw.write("\tFALSE\t");
        }
        // myRels is a TreeSet, so each species cell lists distinct relation values in sorted
        // order.
        for(int j = 0; j < otherSpecs.length; j++) {
          if(comparaMaps[j].containsKey(ensg)) { 
            Set<String> myRels = new TreeSet<String>();
            for(String[] cRow : (AbstractList<String[]>)comparaMaps[j].get(ensg)) {
              myRels.add(cRow[2]);
            }
            bw.write("\t" + myRels);
          } else {
            bw.write("\t");
          }
        }
        bw.write("\n");
      } else {
        System.err.println("Missing linc in combinedTable " + row[1]);
      }
    }
    bw.close();
    
  }
  
  /**
   * Estimates how often a protein-coding gene would be recovered as syntenic with its own homolog,
   * by treating each gene in turn as a noncoding locus. For each cluster of overlapping
   * first-species coding transcripts that belong to exactly one gene with homologs, the cluster
   * and the homologs' transcripts become the two locus sets. All other coding genes serve as
   * anchors, and computeDirectlySyntenic plus checkWithChains decide recovery and intactness.
   */
  public void estimateRecoveryBySynteny(String specName1, String specName2,
      long unscaledAnchorDist, String chainFile, String comparaDir) throws IOException {    
    System.out.println("Loading chains from " + chainFile);
    ChainTraverser chainer = new ChainTraverser(chainFile);

    Species species1 = AnalyzeDevelopmentalTFs.getSpeciesByKey(specName1);
    Species species2 = AnalyzeDevelopmentalTFs.getSpeciesByKey(specName2);
    LocatedGeneDb unbridgedClones1 =  AnalyzeDevelopmentalTFs.getUnbridgedClones(specName1);
    LocatedGeneDb unbridgedClones2 =  AnalyzeDevelopmentalTFs.getUnbridgedClones(specName2);
   
    Map<String, SpeciesData> dataMap = AnalyzeDevelopmentalTFs
        .initDatasets(Arrays.asList(specName1, specName2));
    System.out.println("Comparing " + specName1 + " and " + specName2);
    SpeciesData data1 = dataMap.get(specName1);
    SpeciesData data2 = dataMap.get(specName2);
    long totalLen1 = 0;
    for (String strLen : data1.getChrLengths().values()) {
      totalLen1 += Long.parseLong(strLen);
    }
    long totalLen2 = 0;
    for (String strLen : data2.getChrLengths().values()) {
      totalLen2 += Long.parseLong(strLen);
    }
    // Same scaling as computeDirectlySyntenic: the unscaled distance times genome length over
    // 3*10^9.
    long scaledAnchorDist1 = (long) (((float) unscaledAnchorDist) * (((float) totalLen1) / (3 * Math
        .pow(10, 9))));
    long scaledAnchorDist2 = (long) (((float) unscaledAnchorDist) * (((float) totalLen2) / (3 * Math
        .pow(10, 9))));
    System.out.println("Scaled anchor distance for " + specName1 + ":" +
        String.format("%,d", scaledAnchorDist1) + " (genome size=" +
        String.format("%,d", totalLen1) + ")");
    System.out.println("Scaled anchor distance for " + specName2 + ":" +
        String.format("%,d", scaledAnchorDist2)  + " (genome size=" +
        String.format("%,d", totalLen2) + ")");
    LocatedGeneDb genes1 = data1.getGenes();
    LocatedGeneDb genes2 = data2.getGenes();
    // removeNonCoding acts on the databases returned by getGenes, so the clusters and trimmed
    // databases are built from coding genes only.
    genes1.removeNonCoding(0);
    genes2.removeNonCoding(0);
    
    
    Map<String, String> enst2ensg1 = data1.getEnst2ensg();
    Map<String, String> enst2ensg2 = data2.getEnst2ensg();
    // Reverse index from second-species gene to its transcripts. Each transcript appears under one
    // gene only, because it comes from a single-valued map.
    Map<String, Set<String>> ensg2enst2 = new HashMap<String, Set<String>>();
    for(String enst2 : enst2ensg2.keySet()) {
      CollectionUtil.addToMultiMap(enst2ensg2.get(enst2), enst2, ensg2enst2);
    }
    
    BufferedWriter bw = OutputUtilities.openOutput(specName1 + "_" + specName2 + ".recoveryEstimate.txt");
    BufferedWriter bwStats = OutputUtilities.openOutput(specName1 + "_" + specName2 + ".recoveryStats.txt");
    Map<String, Set<String>> homologs1 = data1.getGeneHomologs(species2, comparaDir);
    int totalTested = 0;
    int totalRecovered = 0;
    int totalIntact = 0;

    for(String chr : genes1.getChrNames()) {
      Collection<SortedSet<LocatedGene>> clusters = LincUtils.clusterByOverlaps(genes1, chr, false);
      for(SortedSet<LocatedGene> cluster : clusters) {
        Set<String> ensgs = new TreeSet<String>();
        for(LocatedGene gene : cluster) {
          if(enst2ensg1.containsKey(gene.getIdentifier())) {
            ensgs.add(enst2ensg1.get(gene.getIdentifier()));
          }
        }
        // Clusters that mix transcripts of several genes, or have no mapped transcript, are
        // skipped.
        if(ensgs.size() != 1)
          continue;
        String ensg = ensgs.iterator().next();
        System.out.println("$$$ " + ensg);
        if(!homologs1.containsKey(ensg))
          continue;
        
        LocatedGeneDb singleDB1 = new LocatedGeneDb(TaxonomyUniverse.getHuman());
        singleDB1.addGenes(cluster);
        LocatedGeneDb singleDB2 = new LocatedGeneDb(TaxonomyUniverse.getHuman());
        
        
        // The trimmed databases copy every coding gene and then drop the tested gene's cluster and
        // its homologs' transcripts, so neither can serve as its own anchor.
        LocatedGeneDb trimmedDB1 = new LocatedGeneDb(TaxonomyUniverse.getHuman());
        trimmedDB1.addGenes(genes1.getAllGenes());
        trimmedDB1.removeAll(cluster);
        LocatedGeneDb trimmedDB2 = new LocatedGeneDb(TaxonomyUniverse.getHuman());
        trimmedDB2.addGenes(genes2.getAllGenes());
        
        Set<LocatedGene> toRemove2 = new HashSet<LocatedGene>();
        
        for(String ensg2 : homologs1.get(ensg)) {
          if(!ensg2enst2.containsKey(ensg2)) {
            System.out.println("Missing ENSG2 " + ensg2);
            continue;
          }
          for(String enst2 : ensg2enst2.get(ensg2)) {
            // Homolog transcripts absent from the coding set are skipped. A gene whose homologs
            // have none leaves singleDB2 empty and cannot be recovered.
            if(!genes2.getIdentifiers().contains(enst2))
              continue;
            LocatedGene gene2 = genes2.getGeneByID(enst2);
            singleDB2.addGene(gene2);
            toRemove2.add(gene2);
          }
        }
        trimmedDB2.removeAll(toRemove2);
        
        System.out.println("SingleDB1: " + singleDB1.size());
        System.out.println("SingleDB2: " + singleDB2.size());
        System.out.println("TrimmedDB1: " +trimmedDB1.size());
        System.out.println("TrimmedDB2: " + trimmedDB2.size());
        
        LocatedGeneDb flanking1 = new LocatedGeneDb(TaxonomyUniverse.getHuman());
        LocatedGeneDb flanking2 = new LocatedGeneDb(TaxonomyUniverse.getHuman());
        
        // outFile and the BLAST file are null, so nothing is written and only the returned pairs
        // are used.
        Map<LocatedGene, Map<LocatedGene, String[]>> synMap = computeDirectlySyntenic(null, 
            specName1, specName2,
            null,
            singleDB1, singleDB2, 
            trimmedDB1, trimmedDB2,
            data1.getManual(), 
            data2.getManual(), 
            homologs1,  
            data2.getGeneHomologs(species1, comparaDir),        
            enst2ensg1, enst2ensg2,
            data1.getEnst2name(), data2.getEnst2name(), 
            scaledAnchorDist1, scaledAnchorDist2, 
            flanking1, flanking2,
            unbridgedClones1, unbridgedClones2);
        totalTested++;
        boolean someIntact = false;
        Set<ChainTraverser.Chain> allDisruptors = new HashSet<ChainTraverser.Chain>();
        if(!synMap.isEmpty()) {
          totalRecovered++;
          for(LocatedGene gene1 : synMap.keySet()) {
            for(LocatedGene gene2 : synMap.get(gene1).keySet()) {
              Set<ChainTraverser.Chain> disruptors = new HashSet<ChainTraverser.Chain>();
              Set<ChainTraverser.Chain> supporters = new HashSet<ChainTraverser.Chain>();
              // The flank databases filled by this run supply the neighbour areas for the chain
              // check.
              boolean intact = checkWithChains(gene1, gene2, chainer, null, 
                  null, null, synMap.get(gene1).get(gene2), flanking1, flanking2,
                  disruptors, supporters);
              if(intact) {
                someIntact = true;
                // break leaves only the inner loop, so later gene1 entries are still checked;
                // someIntact stays true once set.
                break;
              }
              allDisruptors.addAll(disruptors);
            }
          }
          if(someIntact)
            totalIntact++;
        }
        System.out.println(totalIntact + "/"  + totalRecovered + "/" + totalTested);
        // Row: the gene, its homologs, the sizes and identifiers of both single sets, the number
        // of first-side loci with partners, whether any pair is intact, and the disruptors
        // gathered.
        bw.write(ensg + "\t" + homologs1.get(ensg) + "\t" + singleDB1.size() + "\t" + 
            singleDB2.size() + "\t" + singleDB1.getIdentifiers() + "\t" + singleDB2.getIdentifiers() + "\t" +
            synMap.size() + "\t" + someIntact + "\t" + allDisruptors);
        bw.write("\n");
        bw.flush();
      }
    }
    // Totals: genes tested, genes with at least one syntenic partner, and genes with an intact
    // pair.
    bwStats.write(specName1 + "\t" + specName2 + "\t" + totalTested + "\t" +
          totalRecovered + "\t" + totalIntact + "\n");
    bw.close();
    bwStats.close();
 }

  /**
   * Runs one synteny test of singleDB1 against targets2, with anchors from the trimmed databases,
   * and checks each found pair against the chains. Returns {genes with an intact pair, genes with
   * any pair, size of randomENSGs}. Any writer may be null; bwStats gets one line per pair with
   * its intact flag. randomENSGs only supplies the third count, and estimateRandom passes the set
   * that singleDB1 was built from.
   */
  protected int[] computeSyntenySingleDB( LocatedGeneDb singleDB1, LocatedGeneDb targets2,
      LocatedGeneDb trimmedDB1, LocatedGeneDb trimmedDB2,
      LocatedGeneDb unbridgedClones1, LocatedGeneDb unbridgedClones2,
      String specName1, String specName2, Species species1, Species species2,
      SpeciesData data1, SpeciesData data2, Map<String, Set<String>> homologs1,
      long scaledAnchorDist1, long scaledAnchorDist2, Map<String, String> enst2ensg1,
      Map<String, String> enst2ensg2, ChainTraverser chainer,
      Collection<String> randomENSGs,
      BufferedWriter bwStats, BufferedWriter bwIntact, BufferedWriter bwSupported,
      BufferedWriter bwBroken, String comparaDir) throws IOException {
    System.out.println("SingleDB1: " + singleDB1.size());
    System.out.println("SingleDB2: " + targets2.size());
    System.out.println("TrimmedDB1: " + trimmedDB1.size());
    System.out.println("TrimmedDB2: " + trimmedDB2.size());
    LocatedGeneDb flanking1 = new LocatedGeneDb(TaxonomyUniverse.getHuman());
    LocatedGeneDb flanking2 = new LocatedGeneDb(TaxonomyUniverse.getHuman());
    // Names come from getEnsg2name here, whereas estimateRecoveryBySynteny passes getEnst2name.
    Map<LocatedGene, Map<LocatedGene, String[]>> synMap = computeDirectlySyntenic(null,
        specName1, specName2, null, singleDB1, targets2, trimmedDB1,
        trimmedDB2, data1.getManual(), data2.getManual(), homologs1,
        data2.getGeneHomologs(species1, comparaDir), enst2ensg1, enst2ensg2,
        data1.getEnsg2name(), data2.getEnsg2name(),
        scaledAnchorDist1, scaledAnchorDist2,
        flanking1, flanking2, unbridgedClones1, unbridgedClones2);
    Set<String> intactENSGs = new HashSet<String>();
    Set<String> syntenicENSGs = new HashSet<String>();
    Set<ChainTraverser.Chain> allDisruptors = new HashSet<ChainTraverser.Chain>();
    if(!synMap.isEmpty()) {
      for(LocatedGene gene1 : synMap.keySet()) {
        for(LocatedGene gene2 : synMap.get(gene1).keySet()) {
          if(gene2 == null)
            throw new IllegalStateException("Gene2 is null");
          // Every first-side locus must map to a gene identifier; one that does not stops the run
          // with IllegalStateException.
          String ensg1 = enst2ensg1.get(gene1.getIdentifier());
          if(ensg1 == null)
            throw new IllegalStateException("ENSG1 is null for " + gene1.getIdentifier());
          
          syntenicENSGs.add(ensg1);
          Set<ChainTraverser.Chain> disruptors = new HashSet<ChainTraverser.Chain>();
          Set<ChainTraverser.Chain> supporters = new HashSet<ChainTraverser.Chain>();
          boolean intact = checkWithChains(gene1, gene2, chainer, bwBroken,
              bwIntact, bwSupported, synMap.get(gene1).get(gene2), flanking1,
              flanking2, disruptors, supporters);
          // Counts are per gene, so several transcripts or partners of one gene add at most 1 to
          // each count.
          if(intact)
            intactENSGs.add(enst2ensg1.get(gene1.getIdentifier()));
          allDisruptors.addAll(disruptors);
          if(bwStats != null) {
            bwStats.write(gene1.getIdentifier() + "\t" + ensg1 + "\t" + gene2.getIdentifier() + "\t" +
                intact + "\n");
          }
        }
      }
    }
    System.out.println(intactENSGs.size() + "/"  + syntenicENSGs.size() + 
        "/" + randomENSGs.size());
    return new int[] {intactENSGs.size(), syntenicENSGs.size(), randomENSGs.size() };
	}

	/**
	 * Fills the trimmed databases with all genes of each species and adds one transcript per
	 * requested gene to singleDB1. It then removes every transcript of those genes from trimmedDB1
	 * and, when deleteHomologs is true, their homologs' transcripts from trimmedDB2. Returns the
	 * removed first-species genes.
	 */
	protected Set<LocatedGene> constructDBs(LocatedGeneDb genes1, LocatedGeneDb genes2, 
	    LocatedGeneDb trimmedDB1, LocatedGeneDb trimmedDB2, LocatedGeneDb singleDB1,
	    Collection<String> ensgs,
	    Map<String, Set<String>> ensg2enst1, Map<String, Set<String>> ensg2enst2,
	    Map<String, Set<String>> homologs1, boolean deleteHomologs) {
	  trimmedDB1.addGenes(genes1.getAllGenes());
	  trimmedDB2.addGenes(genes2.getAllGenes());
    Set<LocatedGene> toRemove2 = new HashSet<LocatedGene>();
    Set<LocatedGene> myGenes = new HashSet<LocatedGene>();
    for(String ensg : ensgs) {
      if(!ensg2enst1.containsKey(ensg)) {
        System.out.println("Missing in ENSG-to-ENST " + ensg);
        continue;
      }
      // All transcripts present in genes1 are collected, so that none of them remains as a
      // possible anchor.
      for(String enst1 : ensg2enst1.get(ensg)) {
        LocatedGene gene = genes1.getGeneByID(enst1);
        if(gene == null) {
          System.out.println("Missing the gene ENST " + enst1);
          continue;
        }
        myGenes.add(gene);
      }
      // Only one transcript per gene goes into singleDB1: the first that iteration over the gene's
      // transcript set yields. If that transcript is absent from genes1, the gene gets no locus
      // even when another of its transcripts exists.
      String enst1 = ensg2enst1.get(ensg).iterator().next();
      if(genes1.getGeneByID(enst1) != null)
        singleDB1.addGene(genes1.getGeneByID(enst1));
      // Random source sets pass false, so unlike the real set, their homologs stay available as
      // anchors.
      if(deleteHomologs && homologs1.containsKey(ensg)) {
        for(String ensg2 : homologs1.get(ensg)) {
          if(!ensg2enst2.containsKey(ensg2))
            continue;
          for(String enst2 : ensg2enst2.get(ensg2)) {
            if(genes2.getGeneByID(enst2) != null)
              toRemove2.add(genes2.getGeneByID(enst2));
          }
        }
      }
    }
    trimmedDB1.removeAll(myGenes);
    trimmedDB2.removeAll(toRemove2);
   return myGenes;
  }	  
	
  /**
   * Compares a real gene set against random controls in four settings, each written as rows of
   * <outBase>.stats.txt. The settings are: real sources against targets2; real sources against
   * each random target set; random source sets of the same size against targets2; and the first
   * nRandomBoth random source sets against up to nRandomBoth random target sets. Each row holds
   * the three counts returned by computeSyntenySingleDB.
   */
  public void estimateRandom(String outBase, 
      List<String> baseSet, 
      String specName1, String specName2,
      long unscaledAnchorDist, String chainFile, 
      LocatedGeneDb targets2, LocatedGeneDb genes2,
      int nRandomSources, LocatedGeneDb[] randomTargets, String comparaDir, int nRandomBoth) throws IOException {
    Species species1 = AnalyzeDevelopmentalTFs.getSpeciesByKey(specName1);
    Species species2 = AnalyzeDevelopmentalTFs.getSpeciesByKey(specName2);
    LocatedGeneDb unbridgedClones1 =  AnalyzeDevelopmentalTFs.getUnbridgedClones(specName1);
    LocatedGeneDb unbridgedClones2 =  AnalyzeDevelopmentalTFs.getUnbridgedClones(specName2);
    BufferedWriter bwStats = OutputUtilities.openOutput(outBase + ".stats.txt");

    Map<String, SpeciesData> dataMap = AnalyzeDevelopmentalTFs
        .initDatasets(Arrays.asList(specName1, specName2));
    System.out.println("Loading chains from " + chainFile);
    ChainTraverser chainer = new ChainTraverser(chainFile);
    System.out.println("Comparing " + species1.getName() + " and " + species2.getName());
    SpeciesData data1 = dataMap.get(specName1);
    SpeciesData data2 = dataMap.get(specName2);
    long totalLen1 = 0;
    for (String strLen : data1.getChrLengths().values()) {
      totalLen1 += Long.parseLong(strLen);
    }
    long totalLen2 = 0;
    for (String strLen : data2.getChrLengths().values()) {
      totalLen2 += Long.parseLong(strLen);
    }
    long scaledAnchorDist1 = (long) (((float) unscaledAnchorDist) * (((float) totalLen1) / (3 * Math
        .pow(10, 9))));
    long scaledAnchorDist2 = (long) (((float) unscaledAnchorDist) * (((float) totalLen2) / (3 * Math
        .pow(10, 9))));
    System.out.println("Scaled anchor distance for " + specName1 + ":" +
        String.format("%,d", scaledAnchorDist1) + " (genome size=" +
        String.format("%,d", totalLen1) + ")");
    System.out.println("Scaled anchor distance for " + specName2 + ":" +
        String.format("%,d", scaledAnchorDist2)  + " (genome size=" +
        String.format("%,d", totalLen2) + ")");
    Map<String, Set<String>> homologs1 = data1.getGeneHomologs(species2, comparaDir);
    LocatedGeneDb genes1 = data1.getGenes();
    // Both gene databases lose their noncoding entries in place before any set is built.
    genes1.removeNonCoding(0);
    genes2.removeNonCoding(0);

    Map<String, String> enst2ensg1 = data1.getEnst2ensg();
    Map<String, String> enst2ensg2 = data2.getEnst2ensg();
    Map<String, Set<String>> ensg2enst2 = new HashMap<String, Set<String>>();
    for (String enst2 : enst2ensg2.keySet()) {
      CollectionUtil.addToMultiMap(enst2ensg2.get(enst2), enst2, ensg2enst2);
    }
    Map<String, Set<String>> ensg2enst1 = new HashMap<String, Set<String>>();
    for (String enst1 : enst2ensg1.keySet()) {
      CollectionUtil.addToMultiMap(enst2ensg1.get(enst1), enst1, ensg2enst1);
    }
    LocatedGeneDb realSingleDB1 = new LocatedGeneDb(TaxonomyUniverse.getHuman());
    LocatedGeneDb realTrimmedDB1 = new LocatedGeneDb(TaxonomyUniverse.getHuman());
    LocatedGeneDb realTrimmedDB2 = new LocatedGeneDb(TaxonomyUniverse.getHuman());
    // The real run removes the sources' homologs from the second species' anchors.
    constructDBs(genes1, genes2, realTrimmedDB1, realTrimmedDB2, realSingleDB1,
        baseSet, ensg2enst1, ensg2enst2, homologs1, true);
    BufferedWriter bwReal = OutputUtilities.openOutput(outBase + ".real.txt");
    BufferedWriter bwIntact = OutputUtilities.openOutput(outBase + ".intact.txt");
    BufferedWriter bwSupported = OutputUtilities.openOutput(outBase + ".supported.txt");
    BufferedWriter bwBroken = OutputUtilities.openOutput(outBase + ".broken.txt");
    // The real run is the only one that writes pair-level stats and broken pairs.
    int[] realStats = computeSyntenySingleDB(realSingleDB1, targets2, realTrimmedDB1, 
        realTrimmedDB2, unbridgedClones1, unbridgedClones2, specName1, specName2, species1,
        species2, data1, data2, homologs1, scaledAnchorDist1, scaledAnchorDist2,
        enst2ensg1, enst2ensg2, chainer, baseSet, bwReal, bwIntact, bwSupported, bwBroken,
        comparaDir);
    bwReal.close();
    bwIntact.close();
    bwSupported.close();
    bwBroken.close();
    bwStats.write("Group1\tGroup2\tIntact ENSGs\tSyntenicENSGs.size()\tAllRandomENSGs\n");
    bwStats.write("Sources\tTargets");
    for(int i = 0; i < realStats.length; i++) {
      bwStats.write("\t" + realStats[i]);
    }
    bwStats.write("\n");
    // Each random target set reuses the real single and trimmed databases, so only the
    // second-species loci change.
    for(int r = 0; r < randomTargets.length; r++) {
      bwStats.write("Sources\tRandom" + r);
      BufferedWriter bwRandomIntact = OutputUtilities.openOutput(outBase + "." +  (r + 1) + ".random_intact.txt");
      BufferedWriter bwRandomSupported = OutputUtilities.openOutput(outBase + "." + (r + 1) +".random_supported.txt");
      int[] thisRandomTargets = computeSyntenySingleDB(realSingleDB1, randomTargets[r], 
          realTrimmedDB1, realTrimmedDB2, unbridgedClones1, unbridgedClones2, specName1, specName2, species1,
          species2, data1, data2, homologs1, scaledAnchorDist1, scaledAnchorDist2,
          enst2ensg1, enst2ensg2, chainer, baseSet, null, bwRandomIntact, bwRandomSupported, null, comparaDir);
      for(int i = 0; i < thisRandomTargets.length; i++) {
        bwStats.write("\t" + thisRandomTargets[i]);
      }
      bwStats.write("\n");
      bwStats.flush();
      bwRandomIntact.close();
      bwRandomSupported.close();
    }
    //Try different random selections of sources
    enst2ensg1.keySet().retainAll(genes1.getIdentifiers());
    Set<String> ensgs1 = new HashSet<String>(enst2ensg1.values());
    // realStats[2] is baseSet's size, so every random source set has as many genes as the real
    // one; 200 real genes means 200 drawn each round.
    int nRandom = realStats[2];
    for(int randomIter = 0; randomIter < nRandomSources; randomIter++) {
      // Random genes are drawn from first-species genes that have a coding transcript, excluding
      // every gene of the base set.
      Set<String> randomENSGs = RandomSampler.drawSubset(
          CollectionUtil.getSubtraction(ensgs1, baseSet), nRandom);
      LocatedGeneDb singleDB1 = new LocatedGeneDb(TaxonomyUniverse.getHuman());
      LocatedGeneDb trimmedDB1 = new LocatedGeneDb(TaxonomyUniverse.getHuman());
      LocatedGeneDb trimmedDB2 = new LocatedGeneDb(TaxonomyUniverse.getHuman());
      BufferedWriter bwRandomSourcesIntact = OutputUtilities.openOutput(outBase + "." +  (randomIter + 1) + ".random_sources_intact.txt");
      constructDBs(genes1, genes2, trimmedDB1, trimmedDB2, singleDB1, 
          randomENSGs, ensg2enst1, ensg2enst2, homologs1, false);
      int[] thisRandomStats = computeSyntenySingleDB(singleDB1, targets2, trimmedDB1,
          trimmedDB2, unbridgedClones1, unbridgedClones2, specName1, specName2, species1, species2, data1, data2,
          homologs1, scaledAnchorDist1, scaledAnchorDist2,
          enst2ensg1, enst2ensg2, chainer, randomENSGs, null, bwRandomSourcesIntact, null, null, comparaDir);
      bwRandomSourcesIntact.close();
      bwStats.write("Random" + randomIter + "\tTargets");
      for(int i = 0; i < thisRandomStats.length; i++) {
        bwStats.write("\t" + thisRandomStats[i]);
      }
      bwStats.write("\n");
      bwStats.flush();
      
      // Only the first nRandomBoth source rounds are tested against random targets, each against
      // at most nRandomBoth target sets.
      if(randomIter < nRandomBoth) {
        int myRandom = Math.min(randomTargets.length, nRandomBoth);
        for(int r = 0; r < myRandom; r++) {
          bwStats.write("Random" + randomIter + "\tRandom" + r);
          int[] thisRandomTargets = computeSyntenySingleDB(singleDB1,  randomTargets[r], trimmedDB1,
              trimmedDB2, unbridgedClones1, unbridgedClones2, specName1, specName2, species1, species2, data1, data2,
              homologs1, scaledAnchorDist1, scaledAnchorDist2,
              enst2ensg1, enst2ensg2, chainer, randomENSGs, null, null, null, null, comparaDir);
          for(int i = 0; i < thisRandomTargets.length; i++) {
            bwStats.write("\t" + thisRandomTargets[i]);
          }
          bwStats.write("\n");
          bwStats.flush();
        }
      }
    }

    bwStats.close();    
  }
	
  /**
   * Reads a three-column file into category -> key -> value, trimming key and value. A row
   * 'CHAIN', 'a:b', 'chains/ab' is read back as get("CHAIN").get("a:b"). Later rows with the same
   * category and key overwrite earlier ones, and a row with fewer than three fields throws
   * ArrayIndexOutOfBoundsException.
   */
  public static Map<String, Map<String, String> > loadDataFiles(String dataFileName) throws IOException {
    Map<String, Map<String, String> > map = new HashMap<String, Map<String, String>>();
    for(String[] row : OutputUtilities.readStringTable(dataFileName, false)) {
      if(!map.containsKey(row[0])) {
        map.put(row[0], new HashMap<String, String>());
      }
      map.get(row[0]).put(row[1].trim(), row[2].trim());
    }
    return map;
  }

  /**
   * Writes a BED file of the transcripts of the gene identifiers listed in ensgFile, each renamed
   * to '<gene>.<transcript>'. Identifiers without transcripts in the annotation are skipped.
   */
  public void extractHumanEarLncRNAs(String ensgFile, String outRoot) throws IOException {
    LocatedGeneDb ensDB = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(),
        "/home/labs/group/user/data/human/hg19.ens79.bed");
    LocatedGeneDb outDB = new LocatedGeneDb(TaxonomyUniverse.getHuman());
    Map<String, Set<String>> ensg2enst = TranslationUtilities.loadMultiMapping("/home/labs/group/user/data/human/hg19.ens79.ensg2enst.txt");
    for(String ensg : OutputUtilities.readIds(ensgFile)) {
      if(!ensg2enst.containsKey(ensg))
          continue;
      for(String enst : ensg2enst.get(ensg)) {
        if(!ensDB.getIdentifiers().contains(enst))
          continue;
        LocatedGene gene = ensDB.getGeneByID(enst);
        // setIdentifier renames the gene object taken from ensDB before it is added to outDB.
        gene.setIdentifier(ensg + "." + enst);
        outDB.addGene(gene);
      }
    }
    LincUtils.writeBEDFile(outDB, outRoot + ".bed", "", true);
  }
  
  /**
   * Dispatches on the command word in args[0]. Every command reads its further arguments by
   * position, so too few arguments end in ArrayIndexOutOfBoundsException, and an unknown word
   * throws IllegalStateException.
   */
  public static final void main(String[] args) throws IOException {
    LincRNASyntenyAnalysis script = new LincRNASyntenyAnalysis();
    // With no arguments only a usage line is printed.
    if(args.length < 1) {
      System.out
          .println("LincRNASyntenyAnalysis process_conserved OUT_ROOT SPECIES");
      return;
    }
    if (args[0].equals("human_ear")) {
      script.extractHumanEarLncRNAs(args[1], args[2]);
    } else if(args[0].equals("annotate_table")) {
      // annotate_table takes ten positional arguments after the command; args[9] is a
      // comma-separated list of other species.
      String outFile = args[1];
      String syntenyFile = args[2];
      String bedFile1 = args[3];
      String bedFile2 =  args[4];
      String lAlignFile = args[5];
      String blastFile = args[6];
      String enst2ensgFile = args[7];
      String sourceSpec = args[8];
      String[] otherSpecs = args[9].split(",");
      String targetSpec = args[10];
      
      script.annotateSyntenyFile(outFile, syntenyFile, bedFile1, 
          bedFile2, lAlignFile, blastFile, enst2ensgFile, sourceSpec, otherSpecs, targetSpec);
    } else if (args[0].equals("estimate_recovery")) {
      // estimate_recovery takes species 1, species 2, the unscaled anchor distance, the chain file
      // and the compara directory.
      String specName1 = args[1];
      String specName2 = args[2];
      long unscaledAnchorDist = Long.parseLong(args[3]);
      String chainFile = args[4];
      String comparaDir = args[5];
      script.estimateRecoveryBySynteny(specName1, specName2, unscaledAnchorDist, chainFile, comparaDir);
    } else if(args[0].equals("estimate_random")) {
      // estimate_random takes its compara directory and chain file from the data file read by
      // loadDataFiles. The chain file is looked up as '<spec1>:<spec2>' under CHAIN, with
      // '.10000.over.chain.gz' appended.
      Map<String, Map<String, String> > dataFiles = loadDataFiles(args[1]);
      String comparaDir = dataFiles.get("COMPARA_DIR").get("hg19");
      String specName1 = args[2];
      String specName2 = args[3];
      List<String> geneList = OutputUtilities.readIds(args[4]);
      long unscaledAnchorDist = Long.parseLong(args[5]);
      String chainFile = dataFiles.get("CHAIN").get(specName1 + ":" + specName2) + ".10000.over.chain.gz";
      LocatedGeneDb targets2 =  LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(),
          args[6], 
          true, 
          (args[6].endsWith(".gz") ? OutputUtilities.CompressionType.GZIP : 
            OutputUtilities.CompressionType.UNCOMPRESSED), "\t");
      LocatedGeneDb genes2 =  LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), 
          args[7], 
          true, 
          (args[7].endsWith(".gz") ? OutputUtilities.CompressionType.GZIP : 
            OutputUtilities.CompressionType.UNCOMPRESSED), "\t");
      // Random target files are named by appending 1, 2 and so on plus '.bed.gz' to args[9]. For
      // example, prefix 'r/x.rand' gives 'r/x.rand1.bed.gz', the same pattern
      // generateRandomDomains writes.
      int nRandomLincs = Integer.parseInt(args[8]);
      LocatedGeneDb[] randoms2 = new LocatedGeneDb[nRandomLincs];
      for(int r = 0; r < nRandomLincs; r++) {
        String rFilename = args[9] + (r+1) + ".bed.gz";
        randoms2[r] = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(),
            rFilename, 
            true, OutputUtilities.CompressionType.GZIP, "\t");
        System.out.println(rFilename + " " + randoms2[r].size());
      }
      int nRandomSources = Integer.parseInt(args[10]);
      int nRandomBoth = Integer.parseInt(args[11]);
      String outName = args[12];
      script.estimateRandom(outName, geneList, specName1, specName2,
          unscaledAnchorDist, chainFile, targets2, genes2, nRandomSources, randoms2, comparaDir, nRandomBoth);
    } else if(args[0].equals("generate_random")) {
      script.generateRandomDomains(args[1], Integer.parseInt(args[2]), Integer.parseInt(args[3]));
    } else if(args[0].equals("construct_homology")) {
      script.constructHomologyGroups("/home/labs/group/shared/data/compara/");
    } else if(args[0].equals("process_conserved")) {
      script.processConservedBlocs(args[1], args[2]);
    } else if(args[0].equals("direct_synteny")) {
      // direct_synteny uses the real loci (iteration 0) and an unscaled anchor distance of
      // 500,000. args[3] is the BLAST file prefix and args[4] the compara directory.
      script.computeDirectlySyntenic(args[1], args[2], args[3], 0, 500000, args[4]);
    } else if(args[0].equals("direct_synteny_rand")) {
      // direct_synteny_rand inserts the random iteration number as args[4], moving the compara
      // directory to args[5].
      script.computeDirectlySyntenic(args[1], args[2], args[3], Integer.parseInt(args[4]), 500000, args[5]);
    } else if(args[0].equals("direct_synteny_custom_pipe")) {
      // direct_synteny_custom_pipe takes every per-species file from the data file: GENES,
      // ENST2ENSG, ENST2NAME and CHRLEN by species, and HOMOLOGS by '<a>:<b>' in both directions.
      Map<String, Map<String, String> > dataFiles = loadDataFiles(args[1]);
      String spec1 = args[2];
      String spec2 = args[3];
      String lincFile1 = args[4];
      String lincFile2 = args[5];
      long unscaledDist = Long.parseLong(args[6]);
      long referenceGenomeLen = Long.parseLong(args[7]);
      String outFile = args[8];
      
      String geneFile1 = dataFiles.get("GENES").get(spec1);
      String geneFile2 = dataFiles.get("GENES").get(spec2);
      String enst2ensgFile1 = dataFiles.get("ENST2ENSG").get(spec1);
      String enst2ensgFile2 = dataFiles.get("ENST2ENSG").get(spec2);
      String enst2nameFile1 = dataFiles.get("ENST2NAME").get(spec1);
      String enst2nameFile2 = dataFiles.get("ENST2NAME").get(spec2);
      String chrLenFile1 = dataFiles.get("CHRLEN").get(spec1);
      String chrLenFile2 = dataFiles.get("CHRLEN").get(spec2);
      String hom1to2 = dataFiles.get("HOMOLOGS").get(spec1 + ":" + spec2);
      String hom2to1 = dataFiles.get("HOMOLOGS").get(spec2 + ":" + spec1);
      // ADDCHR is optional per species and defaults to false. The ADDCHR category itself must
      // exist in the data file, otherwise get returns null and containsKey throws
      // NullPointerException.
      boolean addChr1 = (dataFiles.get("ADDCHR").containsKey(spec1) ? 
          Boolean.parseBoolean(dataFiles.get("ADDCHR").get(spec1)) : false);
      boolean addChr2 = (dataFiles.get("ADDCHR").containsKey(spec2) ? 
          Boolean.parseBoolean(dataFiles.get("ADDCHR").get(spec2)) : false);
      script.computeDirectlySyntenicCustom(unscaledDist, 
          referenceGenomeLen, lincFile1, lincFile2, 
          geneFile1, geneFile2, 
          enst2ensgFile1, enst2ensgFile2, 
          enst2nameFile1, enst2nameFile2,
          chrLenFile1, chrLenFile2,
          hom1to2, hom2to1, outFile, spec1, spec2, addChr1, addChr2);
    } else if(args[0].equals("direct_synteny_custom")) {
      // direct_synteny_custom takes eighteen positional arguments after the command.
      String lincFile1 = args[1];
      String lincFile2 = args[2];
      String geneFile1 = args[3];
      String geneFile2 = args[4];
      String enst2ensgFile1 = args[5];
      String enst2ensgFile2 = args[6];
      String enst2nameFile1 = args[7];
      String enst2nameFile2 = args[8];
      String chrLenFile1 = args[9];
      String chrLenFile2 = args[10];
      String hom1to2 = args[11];
      String hom2to1 = args[12];
      long unscaledDist = Long.parseLong(args[13]);
      long referenceGenomeLen = Long.parseLong(args[14]);
      String outFile = args[15];
      String specCode1 = args[16];
      String specCode2 = args[17];
      
      boolean addChr1 = false;
      boolean addChr2 = false;
      // Any argument after the eighteenth makes both flags be read, so giving only the first flag
      // makes args[19] throw.
      if(args.length > 18) {
        addChr1 = Boolean.parseBoolean(args[18]);
        addChr2 = Boolean.parseBoolean(args[19]);
      }
      script.computeDirectlySyntenicCustom(unscaledDist, 
          referenceGenomeLen, lincFile1, lincFile2, 
          geneFile1, geneFile2, 
          enst2ensgFile1, enst2ensgFile2, 
          enst2nameFile1, enst2nameFile2,
          chrLenFile1, chrLenFile2,
          hom1to2, hom2to1, outFile, specCode1, specCode2, addChr1, addChr2);
    } else if(args[0].equals("break_with_chains") ||
        args[0].equals("break_with_chains_rand")) {
      LocatedGeneDb lincs1 = null;
      LocatedGeneDb lincs2 = null;
      LocatedGeneDb neiAreas1 = null;
      LocatedGeneDb neiAreas2 = null;
      Species species1 = AnalyzeDevelopmentalTFs.getSpeciesByKey(args[1]);
      Species species2 = AnalyzeDevelopmentalTFs.getSpeciesByKey(args[2]);
      // 'DEFAULT' for args[5] loads the standard loci, or the random binary for iteration args[9]
      // in the rand variant, plus the flank areas written next to the synteny file. Any other
      // value is a gzipped BED of loci, with flanks read from '<args[7]>.flank1.bed'.
      if(args[5].equals("DEFAULT")) {
        if(args[0].equals("break_with_chains_rand")) {
          lincs1 = LocatedGeneDb.readBinary("aux/rand/" + args[1] + ".rand" + args[9] + ".bin");
        } else {
          lincs1 = AnalyzeDevelopmentalTFs.loadLincs(species1);
        }
        neiAreas1 = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), 
            args[3] + ".flank1.bed");
      } else {
        lincs1 = LocatedGeneDb.generateDbFromBEDFile(species1,args[5], true, OutputUtilities.CompressionType.GZIP, "\t");
        neiAreas1 = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), 
            args[7] + ".flank1.bed");
      }
      // The same choice is made for the second species, using args[6] and args[8].
      if(args[6].equals("DEFAULT")) {
        lincs2 = AnalyzeDevelopmentalTFs.loadLincs(species2);
        neiAreas2 = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), 
            args[3] + ".flank2.bed");
      } else {
        lincs2 = LocatedGeneDb.generateDbFromBEDFile(species2,args[6], true, OutputUtilities.CompressionType.GZIP, "\t");
        neiAreas2 = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), 
            args[8] + ".flank2.bed");
      }
      script.breakWithChains(args[3], args[4], lincs1, lincs2, neiAreas1, neiAreas2);
    } else if (args[0].equals("break_with_chains_bed")) {
      // break_with_chains_bed reads both locus sets from BED. Unlike break_with_chains, a
      // non-DEFAULT args[5] or args[6] is the flank BED path itself, not a prefix.
      LocatedGeneDb lincs1 = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), 
          args[1], true, (args[1].endsWith(".gz") ? OutputUtilities.CompressionType.GZIP : 
            OutputUtilities.CompressionType.UNCOMPRESSED), "\t");
      LocatedGeneDb lincs2 = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), 
          args[2], true, (args[2].endsWith(".gz") ? OutputUtilities.CompressionType.GZIP :
            OutputUtilities.CompressionType.UNCOMPRESSED), "\t");
      LocatedGeneDb neiAreas1 = null;
      LocatedGeneDb neiAreas2 = null;
      if(args[5].equals("DEFAULT")) {
        neiAreas1 = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), 
          args[3] + ".flank1.bed");
      } else {
        neiAreas1 = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), 
          args[5]);
      }
      if(args[6].equals("DEFAULT")) {
        neiAreas2 = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), 
          args[3] + ".flank2.bed");
      } else {
        neiAreas2 = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), 
          args[6]);
      }
      script.breakWithChains(args[3], args[4], lincs1, lincs2, neiAreas1, neiAreas2);      
    } else if(args[0].equals("break_with_chains_bed_pipe")) {
      // The pipe variant takes the chain file from the data file's CHAIN entry for
      // '<spec1>:<spec2>', as estimate_random does.
      Map<String, Map<String, String> > dataFiles = loadDataFiles(args[1]);
      String spec1 = args[2];
      String spec2 = args[3];
      String chainFile1 = dataFiles.get("CHAIN").get(spec1 + ":" + spec2) + 
          ".10000.over.chain.gz";
      String lincFile1 = args[4];
      String lincFile2 = args[5];
      String syntenyFile = args[6];
      
      LocatedGeneDb lincs1 = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), 
          lincFile1, true, (lincFile1.endsWith(".gz") ? OutputUtilities.CompressionType.GZIP : 
            OutputUtilities.CompressionType.UNCOMPRESSED), "\t");
      LocatedGeneDb lincs2 = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), 
          lincFile2, true, (lincFile2.endsWith(".gz") ? OutputUtilities.CompressionType.GZIP :
            OutputUtilities.CompressionType.UNCOMPRESSED), "\t");
      LocatedGeneDb neiAreas1 = null;
      LocatedGeneDb neiAreas2 = null;
      if(args[7].equals("DEFAULT")) {
        neiAreas1 = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), 
          syntenyFile + ".flank1.bed");
      } else {
        neiAreas1 = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), 
          args[7]);
      }
      if(args[8].equals("DEFAULT")) {
        neiAreas2 = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), 
          syntenyFile + ".flank2.bed");
      } else {
        neiAreas2 = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), 
          args[8]);
      }
      script.breakWithChains(syntenyFile, chainFile1, lincs1, lincs2, neiAreas1, neiAreas2);  
    } else if(args[0].equals("compile_syntenic")) {
      // compile_syntenic takes the main species, comma-separated other species and the number of
      // random iterations.
      script.compileSyntenicClusterIDs(args[1], args[2].split(","), Integer.parseInt(args[3]));
    } else if(args[0].equals("print_break_chains_commands")) {
      // Writes job-submission lines for every ordered pair of the listed assemblies, including
      // each species paired with itself.
      String[] species = new String[] {"hg19", "mm9","oc2", "cf3", "md5", "gg4", "ac2", "xt3", "dr7", "ga1", "ot2", "ol2", "lc1", "rm3", "oa3"};
      BufferedWriter bw = OutputUtilities.openOutput("breakChains.csh");
      for(int i = 0; i < species.length; i++) {
        for(int j = 0; j < species.length; j++) {
          bw.write("bsub -o aux/break_chains_" + species[i] + "_" + species[j] + ".log " + 
              "java -Xmx8000m -cp ../../lib/compbio.jar:../../lib/log4j-1.2.15.jar:../../lib/compbioLib.jar:../../lib/bigWig.jar:../../lib/picard-1.44.jar:../../lib/sam-1.43.jar scripts.lincs.LincRNASyntenyAnalysis break_with_chains " +
              species[i] + " " + species[j] +
           " aux/" + species[i] + "_" + species[j] + "_direct_synteny.txt " +
                  "../../sequence/hg19ToGasAcu1.over.chain.gz\n");
        }
      }
      bw.close();
    } else if(args[0].equals("print_direct_synteny_commands")) {
      // Without a list, the default assemblies and command are used; with one, args[2] replaces
      // the command name.
      String[] species = null;
      String command = "LincRNASyntenyAnalysis direct_synteny";
      if(args.length < 2) {
        species = new String[] {"hg19", "mm9","oc2", "cf3", "md5", "gg4", "ac2", "xt3", "dr7", "ga1", "ot2", "ol2", "lc1", "rm3", "oa3",
            "mf1", "lo1", "cj3"};
      } else {
        species = args[1].split(",");
        command = args[2];
      }
      BufferedWriter bw = OutputUtilities.openOutput("directSynteny.csh");
      for(int i = 0; i < species.length; i++) {
        for(int j = 0; j < species.length; j++) {
          bw.write("bsub -o aux/direct_synteny_" + species[i] + "_" + species[j] + ".log " + 
           "/home/labs/group/shared/lib/run.csh scripts.lincs." + command + " " +
                  species[i] + " " + species[j] + " ../lincComp/" + "\n");
        }
      }
      bw.close();
    } else if(args[0].equals("print_fetch_insect_homology")) {
      // One line per ordered pair of the given species, self-pairs included.
      String[] species = args[1].split(",");
      BufferedWriter bw = OutputUtilities.openOutput("fetchHomologs.csh");
      for(int i = 0; i < species.length; i++) {
        for(int j = 0; j < species.length; j++) {
          bw.write("bsub -o aux/" + species[i] + "_" + species[j] + ".log " + 
          "/home/labs/group/shared/lib/run.csh scripts.lincs.AnalyzeLincOrthologs fetch_pan_homologs ./ " +
                  species[i] + " " + species[j] + "\n");          
        }
      }
      bw.close();
    } else if(args[0].equals("print_insect_synteny_commands")) {
      // Insect commands are printed to standard output for unordered pairs only, with j starting
      // after i. They use an unscaled distance of 1,000,000 and a reference length of 100,000,000.
      String[] specs = new String[] {"dm3", "droSim1","droYak2", "dp3", "triCas2", "nv2", "bm2", "am2"};
      for(int i = 0; i < specs.length; i++) {
        for(int j = i + 1; j < specs.length; j++) {
          String spec1 = specs[i];
          String spec2 = specs[j];
          System.out.println("/home/labs/group/shared/lib/run.csh scripts.lincs.LincRNASyntenyAnalysis direct_synteny_custom " +
              "../" + spec1 + "/small_pep.fa.ORFs.bed " + 
              "../" + spec2 + "/small_pep.fa.ORFs.bed " + 
              "../" + spec1 + "/" + spec1 + ".ens.bed " + 
              "../" + spec2 + "/" + spec2 + ".ens.bed " + 
              "../" + spec1 + "/" + spec1 + ".enst2ensg.txt " + 
              "../" + spec2 + "/" + spec2 + ".enst2ensg.txt " + 
              "../" + spec1 + "/" + spec1 + ".enst2name.txt " + 
              "../" + spec2 + "/" + spec2 + ".enst2name.txt " + 
              "~/ucsctracks/" + spec1 + "/" + spec1 + ".chrom.sizes " + 
              "~/ucsctracks/" + spec2 + "/" + spec2 + ".chrom.sizes " + 
              "~/data/compara/metazoan/" + spec1 + "_" + spec2 + "_ensHomologs.txt " + 
              "~/data/compara/metazoan/" + spec2 + "_" + spec1 + "_ensHomologs.txt " + 
              "1000000 " + 
              "100000000 " + 
              spec1 + "_" + spec2 + "_direct_synteny.txt " + spec1 + " " + spec2);
        }
      }
    } else if(args[0].equals("print_insect_combine_commands")) {
      // Same unordered pair loop, printing evidence-combining commands that name each pair's
      // direct synteny and hit files.
      String[] specs = new String[] {"dm3", "droSim1","droYak2", "dp3", "triCas2", "nv2", "bm2"};
      for(int i = 0; i < specs.length; i++) {
        for(int j = i + 1; j < specs.length; j++) {
          String spec1 = specs[i];
          String spec2 = specs[j];
          System.out.println("bsub -R rusage[mem=20000] /home/labs/group/shared/lib/run.csh scripts.lincs.ribo.CombinePeptideEvidence " +
              spec1 + " " + 
              spec2 + " " + 
              spec1 + "_" + spec2 + "_direct_synteny.txt " + 
              spec1 + "Vs" + spec2 + ".txt " + 
              "../" + spec1 + "/small_pep.fa.map.txt " +
              "../" + spec2 + "/small_pep.fa.map.txt " + " " +
              spec1 + "_" + spec2 + "_hits");
        }
      }

      
    } else if(args[0].equals("print_insect_blast_commands")) {
      // Prints one protein search command per unordered pair, with the first species as query
      // against the second as database.
      String[] specs = new String[] {"dm3", "droSim1","droYak2", "dp3", "triCas2", "nv2", "bm2"};
      for(int i = 0; i < specs.length; i++) {
        for(int j = i + 1; j < specs.length; j++) {
          String spec1 = specs[i];
          String spec2 = specs[j];
          System.out.println("bsub -R rusage[mem=20000] blastp -task blastp-short " +
              "-query ../" + spec1 + "/small_pep.fa " + 
              "-db ../" + spec2 + "/small_pep.fa" + 
              " -out " + spec1 + "Vs" + spec2 + ".txt " +
              "-evalue 0.01 -outfmt 7");
        }
      }

      
    } else
      throw new IllegalStateException("Unknown command " + args[0]);
  }
}
