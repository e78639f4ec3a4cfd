/*
 * Compares lincRNA (and reconstructed coding) transcripts across assemblies. It prints LSF job
 * lines for all-vs-all BLAST, then loads BLAST tables, whole-genome-alignment reports and synteny
 * tables. These go into InteractionMap graphs whose nodes carry LocatedGene user data. From those
 * graphs it writes ortholog clusters, conserved-stretch BED files and per-gene conservation
 * tables. It also parses Ensembl Compara dumps into ortholog pair lists and per-gene species
 * counts. main dispatches on args[0]; its "cluster" command runs identifyClusters and then
 * postProcessClustersTable on the table just written, so the second depends on the column headers
 * the first writes.
 */
package scripts.lincs;

import edu.mitetix.compbio.util.Strings;
import edu.mitetix.compbio.geneorder.GenePositionInfo;
import edu.mitetix.compbio.graph.FastMaskedGraph;
import edu.mitetix.compbio.graph.GraphUtilities;
import edu.mitetix.compbio.interaction.Interaction;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.InteractionSource;
import edu.mitetix.compbio.interaction.InteractionType;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.math.ListCalc;
import edu.mitetix.compbio.med.graph.Node;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.OutputUtilities.CompressionType;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import scripts.zf.AnalyzeChromatinMarks;

/**
 * Holds no fields, so every method works only on its arguments, static helpers and local
 * collections, and calls on one instance may come in any order.
 */
public class AnalyzeLincOrthologs {
	public AnalyzeLincOrthologs() {		
	}

	/**
	 * Prints, without running, one mpiblast job per unordered pair of reconstructed-coding
	 * assemblies, including each assembly against itself. With the 18 names below that is 18 * 19
	 * / 2 = 171 lines.
	 */
	public void printCodingCommands(){
		// Only names inside the same inner array are paired, so adding a second inner array would
		// create a separate all-vs-all group.
		String [][] sets = new String[][] {
				new String [] {"hg19", "mm9", "gg4", "dr7", "ga1", "cf3", "md5", "ac2", "oc2", "ot2", "cm1", "rm3", "lc1", "oa3", "mf1", "lo1", "sp4", "cj3"},
		};
		
		for (String [] names : sets) {
			for (int a = 0; a < names.length; a++) {
				// d starts at a rather than a + 1, so the self-comparison (paralog search) is
				// included and each unordered pair appears once.
				for (int d = a; d < names.length; d++) {
					// The query is names[a] and the database names[d], and the output is named
					// "<d>Vs<a>.rcoding.infi.txt". analyzeConservedStretches reads
					// "<name1>Vs<name2>.rcoding.txt.gz" and tries both directions, so these
					// outputs must be renamed and compressed before that step.
					String cmd = "bsub -q infiniband -a openmpi -n 16 -R \"span[ptile=16]\" -eo " + names [a] + "_"
							+ names [d] + ".infi.err "
							+ "mpirun.lsf -n 16 mpiblast -d " + names [d]+".rcoding.fa -i " + names [a] + ".rcoding.fa -p blastn -S 1 -W 8 -e 1e-3 -m 8 -o " + names [d]
							+ "Vs" + names [a] +".rcoding.infi.txt";
					System.out.println(cmd);
				}
			}
		}
	}

	
	/**
	 * Prints shell lines that first build a nucleotide BLAST database for every "<name>.lincs.fa",
	 * then run blastn for every unordered pair in the group. The FASTA names match what
	 * fetchSequences writes for the non-Mac branch.
	 */
	public void printBLASTCommands(){
		// Two independent groups: 20 vertebrate assemblies give 20 * 21 / 2 = 210 searches and the
		// 4 fly assemblies give 4 * 5 / 2 = 10. No fly assembly is searched against a vertebrate
		// one.
		String [][] sets = new String[][] {new String[] {"ol2", "hg19", "mm9", "gg4", "xt3", "dr7", "ga1", "cf3", "md5", "ac2", "oc2", "ot2", "cm1", "rm3", "lc1", "oa3", "mf1", "lo1", "sp4", "cj3"},
				
				new String[] {"droSim1","droYak2","dm3", "dp3"}};
		for (String [] names : sets) {
			for (int a = 0; a < names.length; a++) {
				// bsub -K blocks until the job ends and the trailing & backgrounds that wait, so
				// all database builds run in parallel.
				System.out.println("bsub -K makeblastdb -in " + names [a]+".lincs.fa -dbtype nucl &");
			}
			// The shell's wait holds the searches below until every database of this group exists,
			// since blastn fails on a missing -db.
			System.out.println("wait");
			for (int a = 0; a < names.length; a++) {
				// d starts at a, so each assembly is also searched against itself; loadBLASTEdges
				// later reads these "<x>Vs<x>.txt" files for paralogs.
				for (int d = a; d < names.length; d++) {
					// The query is names[d] and the database names[a], written to "<a>Vs<d>.txt".
					// Because a <= d, this matches the i < j order loadBLASTEdges uses when it
					// opens names[i] + "Vs" + names[j].
					String cmd = "bsub -o " + names [a] + "_"
							+ names [d] + ".log " 
							+ "blastn -task blastn -word_size 8 "
							+ "-query " + names [d] + ".lincs.fa -db " + names [a]+".lincs.fa -strand plus -out " + names [a]
							+ "Vs" + names [d]+".txt -outfmt 7 -evalue 1e-3";
					System.out.println(cmd);
				}
			}
		}
	}	

	
	/**
	 * Links transcripts of one assembly whose exons overlap on the same strand. For each
	 * chromosome every pair is compared (quadratic in the chromosome's gene count), an "Overlap"
	 * edge is added to im, both IDs are tagged with name1 in id2species, and the LocatedGene
	 * objects are attached to the edge's nodes for later output.
	 */
	protected void buildOverlapEdges(InteractionMap im, InteractionSource colocSource,
			LocatedGeneDb db1, String name1, Map<String, String> id2species) {
		for (String chr : db1.getChrNames()) {
			// Copied into a list so pairs can be addressed by index k < l, which visits each
			// unordered pair once.
			ArrayList<LocatedGene> geneList = new ArrayList<LocatedGene>(db1.getGenesByChr(chr));
		
			
			for (int k = 0; k < geneList.size(); k++) {
				for (int l = k + 1; l < geneList.size(); l++) {
					// Opposite-strand pairs are never linked here, even when their exons overlap.
					if (geneList.get(k).getOrientation() != geneList.get(l).getOrientation()) continue;
					if (geneList.get(k).getExonOverlap(geneList.get(l)) > 0) {
						// id2species is filled only for genes that gain an overlap edge; isolated
						// genes get their species from the BLAST, alignment or synteny loaders
						// instead.
						id2species.put(geneList.get(k).getIdentifier(), name1);
						id2species.put(geneList.get(l).getIdentifier(), name1);

						// The trailing "" is the source reference. Only synteny edges store a
						// bracketed symbol list there, and identifyClusters tells them apart by
						// reference length.
						Interaction e = im.addInteractionSource(geneList.get(k).getIdentifier(), geneList.get(l).getIdentifier(), colocSource, false, "");
						// When addInteractionSource returns null no user data is attached, and
						// identifyClusters later skips edges whose endpoints lack a LocatedGene.
						if (e != null) {
							// The map may store the pair in either order, so the source node's
							// name decides which gene belongs on which end.
							if (e.getSource().getName().equals(geneList.get(k).getIdentifier())) {
								e.getSource().setUserData(geneList.get(k));
								e.getTarget().setUserData(geneList.get(l));
							}else {
								e.getSource().setUserData(geneList.get(l));
								e.getTarget().setUserData(geneList.get(k));
							}
						}
					}
				}
			}
		}
	}

	
	
	/**
	 * Resolves each short assembly key to a Species, loads one gene database per key according to
	 * type, and hands everything to the overload that does the work.
	 */
	public void analyzeConservedStretches (String blastRoot,
			String type, String[] names1, String[] names2) throws IOException {
		
		Species [] species1 = new Species[names1.length];
		for (int i = 0; i < species1.length; i++) {
			species1[i] = AnalyzeDevelopmentalTFs.getSpeciesByKey(names1[i]);
		}

		Species [] species2 = new Species[names2.length];
		for (int i = 0; i < species2.length; i++) {
			species2[i] = AnalyzeDevelopmentalTFs.getSpeciesByKey(names2[i]);
		}
		
		LocatedGeneDb [] dbs1 = new LocatedGeneDb[species1.length];
		// These header arrays are allocated but never filled here; only the database arrays are
		// passed on.
		List [] combHeaders1 = new List[species1.length];

		LocatedGeneDb [] dbs2 = new LocatedGeneDb[species2.length];
		List [] combHeaders2 = new List[species2.length];
		
		for (int i = 0; i < names1.length; i++) {
			// "lincRNA" loads by Species object and "Coding" loads by the raw key string. Any
			// other type leaves the database entry null.
			if (type.equals("lincRNA")) {
				dbs1 [i] = AnalyzeDevelopmentalTFs.loadLincs (species1[i]);
			}else if (type.equals("Coding")) {
				dbs1 [i] = AnalyzeDevelopmentalTFs.loadReconstructedCoding(names1[i]);
			}
		}

		for (int i = 0; i < names2.length; i++) {
			if (type.equals("lincRNA")) {
				dbs2 [i] = AnalyzeDevelopmentalTFs.loadLincs (species2[i]);
			}else if (type.equals("Coding")) {
				dbs2 [i] = AnalyzeDevelopmentalTFs.loadReconstructedCoding(names2[i]);
			}
		}

		// names1 and dbs1 stay index-aligned, and so do names2 and dbs2; the overload depends on
		// dbs1[i] belonging to names1[i].
		analyzeConservedStretches(blastRoot, names1, names2, dbs1, dbs2, type);
	}
	
	/**
	 * Maps one alignment interval, given in mature-transcript coordinates, to the set of exon
	 * indices it touches. Exons are walked in stored order while accLen holds the mature offset
	 * where the current exon starts. Example: exon lengths 100, 50, 200 on '+' with alignment
	 * 120–130 give {1}, because only exon 1's span 100–150 overlaps.
	 */
	protected Set<Integer> extractConservedExons (LocatedGene linc, int alignStart, int alignEnd) {
		Set<Integer> outSet = new HashSet<Integer>();
		// totalLen is needed only for the minus-strand branch, which mirrors each exon's span
		// across the mature length.
		long totalLen = linc.getExonicLength();
		long accLen = 0;
		// The chromosome name and strand of this position are placeholders; it serves only as an
		// interval for getOverlap tests.
		GenePositionInfo pos = new GenePositionInfo("", alignStart, alignEnd, '+');
		
		for (int exonInd = 0; exonInd  < linc.sizeExons(); exonInd++) {
			long[] exon = linc.getExon(exonInd);
			long exonLen = exon[1] - exon[0];
			if (linc.getOrientation() == '+') {
				if (pos.getOverlap(accLen, accLen + exonLen) > 0) {
					outSet.add(exonInd);
				}
			}else {
				// alignment coordinates are on the mature transcript, so minus-strand exons are counted from the end
				if (pos.getOverlap(totalLen - (accLen + exonLen) - 1, totalLen - accLen - 1) > 0) {
					// Minus-strand trace with the same exons (total 350) and alignment 10–20:
					// stored exon 2 (accLen 150, length 200) maps to the window -1 to 199 and
					// overlaps, so the reported index is 3 - 1 - 2 = 0.
					outSet.add(linc.sizeExons() - 1 - exonInd);
				}
			}
			// accLen must advance after the test so the next exon's window starts where this one
			// ended.
			accLen+=exon[1] - exon[0];				
		}

		return outSet;
	}
	
	
	/**
	 * Same exon walk as extractConservedExons, but each touched exon is reported as its relative
	 * position index / (exonCount - 1), from 0.0 for the first exon to 1.0 for the last. Example:
	 * a hit in the middle of three exons gives 0.5.
	 */
	protected Set<Float> extractRelativeExons (LocatedGene linc, int alignStart, int alignEnd) {
		Set<Float> outSet = new HashSet<Float>();
		long totalLen = linc.getExonicLength();
		long accLen = 0;
		GenePositionInfo pos = new GenePositionInfo("", alignStart, alignEnd, '+');
		
		for (int exonInd = 0; exonInd  < linc.sizeExons(); exonInd++) {
			long[] exon = linc.getExon(exonInd);
			long exonLen = exon[1] - exon[0];
			if (linc.getOrientation() == '+') {
				if (pos.getOverlap(accLen, accLen + exonLen) > 0) {
					// Single-exon transcripts add nothing, which avoids dividing by zero, so they
					// always return an empty set.
					if (linc.sizeExons() > 1) {
						outSet.add((float)exonInd / (linc.sizeExons() - 1));
					}
				}
			}else {
				if (pos.getOverlap(totalLen - (accLen + exonLen) - 1, totalLen - accLen - 1) > 0) {
					if (linc.sizeExons() > 1) {
						// Minus-strand exons are mirrored as in extractConservedExons. In the
						// 100/50/200 example the hit on stored exon 2 becomes (3 - 2 - 1) / 2 =
						// 0.0.
						outSet.add((float)(linc.sizeExons() - exonInd - 1) / (linc.sizeExons() - 1));
					}	
				}
			}
			accLen+=exon[1] - exon[0];				
		}

		return outSet;
	}	
	
	
	/**
	 * For every species in names1 paired with every species in names2, loads the BLAST hits
	 * between them and gathers per-transcript conservation data. Hits are cut at e-value 1e-5 by
	 * the loader threshold. Same-species pairs are treated as paralogs and only feed a separate
	 * BED file. Per names1 species, two BED files of conserved exon pieces are written. At the end
	 * one summary table is written with each names1 transcript's longest conserved length per
	 * partner species and its conserved exon positions.
	 */
	public void analyzeConservedStretches (String blastRoot, String [] names1, String [] names2, LocatedGeneDb [] dbs1, LocatedGeneDb [] dbs2, String type) throws IOException {
		
		String suf1 = ".txt";
		String suf2 = ".txt";
		// Only "lincRNA" reads plain ".txt" tables; every other type reads gzip ".rcoding.txt.gz"
		// tables, matching the GZIP compression chosen below.
		if (!type.equals("lincRNA")) {
			suf1 = ".rcoding.txt.gz";
			suf2 = ".rcoding.txt.gz";
		}
		
		float thres = (float) 1e-5;
		
		// Species → transcript ID → partner species → largest total unified conserved length seen
		// for that transcript against that partner.
		Map<String, Map<String, Map<String, Integer>>> longestStretchMap = new HashMap<String, Map<String, Map<String,Integer>>>();
		// Species → transcript ID → exon indices touched by any ortholog alignment from any
		// partner, kept sorted for the output column.
		Map<String, Map<String, SortedSet<Integer>>> conservedExons = new HashMap<String, Map<String,SortedSet<Integer>>>();
		Map<String, Map<String, SortedSet<Float>>> conservedRelativeExons = new HashMap<String, Map<String,SortedSet<Float>>>();
		// Starts are seeded at 1.0 and ends at 0.0 when a transcript is first seen, so the first
		// real relative start or end always replaces them through min and max.
		Map<String, Map<String, Float>> conservedRelativeStarts = new HashMap<String, Map<String,Float>>();		
		Map<String, Map<String, Float>> conservedRelativeEnds = new HashMap<String, Map<String,Float>>();		
		
		for (int i = 0; i < names1.length; i++) {
			// Both stretch databases are rebuilt for each names1 species, so each BED file holds
			// pieces found against all names2 species for that one name1.
			LocatedGeneDb orthStretchDB = new LocatedGeneDb(TaxonomyUniverse.getHuman());
			LocatedGeneDb paraStretchDB = new LocatedGeneDb(TaxonomyUniverse.getHuman());

			String name1 = names1[i];
			
			// Per-species maps are created only when missing, because a name can appear in both
			// arrays and must not lose data already collected.
			if (!longestStretchMap.containsKey(name1)) {
				longestStretchMap.put(name1, new HashMap<String, Map<String,Integer>>());
				conservedExons.put(name1, new HashMap<String, SortedSet<Integer>>());
				conservedRelativeExons.put(name1, new HashMap<String, SortedSet<Float>>());
				conservedRelativeStarts.put(name1, new HashMap<String, Float>());
				conservedRelativeEnds.put(name1, new HashMap<String, Float>());
			}
			
			for (int j = 0; j < names2.length; j++) {
				
				boolean isParalogs = false;
				
				String name2 = names2[j];
				// A same-name pair reads an assembly's search against itself; those hits count as
				// paralogs and are kept out of every per-species summary map.
				if (name1.equals(name2)) {
					isParalogs = true;
				}

				if (!longestStretchMap.containsKey(name2)) {
					longestStretchMap.put(name2, new HashMap<String, Map<String,Integer>>());
					conservedExons.put(name2, new HashMap<String, SortedSet<Integer>>());	
					conservedRelativeExons.put(name2, new HashMap<String, SortedSet<Float>>());
					conservedRelativeStarts.put(name2, new HashMap<String, Float>());
					conservedRelativeEnds.put(name2, new HashMap<String, Float>());				
				}
				
				
				// Filled by loadBlastTable for just this species pair and cleared after it, so
				// memory holds one table at a time.
				Map<String, Map<String, AbstractList<Double>>> scoreMap = new HashMap<String, Map<String,AbstractList<Double>>>();
				Map<String, Map<String, AbstractList<Object[]>>> rowMap = new HashMap<String, Map<String,AbstractList<Object[]>>>();

				String filename1 = null, filename2 = null;
				String filename = null; boolean reversed = false; int pairCount = 0;
				// the BLAST table may exist for either direction; fall back to the reversed one
				if (type.equals("lincRNA")) {
							filename1 = blastRoot + name1 + "Vs" + name2 + suf1;
							filename2 = blastRoot + name2 + "Vs" + name1 + suf2;
							try {
								// Whichever file is read, the loop below looks up the outer rowMap
								// key in dbs2[j] and the inner key in dbs1[i]. The two calls swap
								// the database arguments and flip the last flag for the reversed
								// file.
								pairCount = LincSequenceSimilarity.loadBlastTable (filename1, scoreMap, rowMap, dbs2 [j], dbs1 [i], thres, false, OutputUtilities.CompressionType.UNCOMPRESSED, false, false); 																				
								filename = filename1;
							}catch (IOException exp) {
								// Runs only when reading the direct file throws IOException. If
								// the reversed file is also missing, its IOException ends the
								// whole run.
								pairCount = LincSequenceSimilarity.loadBlastTable (filename2, scoreMap, rowMap, dbs1 [i], dbs2 [j], thres, false, OutputUtilities.CompressionType.UNCOMPRESSED, false, true); 							
								filename = filename2;
								reversed = true;
							}
				}else {
						filename1 = blastRoot + name1 + "Vs" + name2 + suf1;
						filename2 = blastRoot + name2 + "Vs" + name1 + suf2;
						try {
							// Same two-direction fallback as the lincRNA branch, with both files
							// read as GZIP.
							pairCount = LincSequenceSimilarity.loadBlastTable (filename1, scoreMap, rowMap, dbs2 [j], dbs1 [i], thres, false, OutputUtilities.CompressionType.GZIP, false, false);							
							filename = filename1;
						}catch (IOException exp) {
							pairCount = LincSequenceSimilarity.loadBlastTable (filename2, scoreMap, rowMap, dbs1 [i], dbs2 [j], thres, false, OutputUtilities.CompressionType.GZIP, false, true);
							reversed = true;
							filename = filename2;
						}
								
						
				}				
				// Counts pairs that pass every filter below, paralog pairs included, and is
				// printed next to the loader's own pair count.
				int processedPairs = 0;
				for (String id1 : rowMap.keySet()) {
					for (String id2 : rowMap.get(id1).keySet()) {

						LocatedGene linc1 = null;
						LocatedGene linc2 = null;
						if (type.equals("lincRNA")) {
							// In lincRNA mode, any pair where either ID contains "Short" or
							// "EnsAS" is dropped before lookup.
							if (id1.indexOf("Short") > -1 || id1.indexOf("EnsAS") > -1 ||
									id2.indexOf("Short") > -1 || id2.indexOf("EnsAS") > -1) continue;
						
								// linc1 is the names2-side transcript (from dbs2[j]) and linc2 the
								// names1-side one (from dbs1[i]). The per-species maps below are
								// therefore keyed crosswise: name1 gets id2 and name2 gets id1.
								linc1 = dbs2 [j].getGeneByID(id1);
									
								// An ID absent from its database is logged and the pair skipped,
								// so BLAST tables built from other transcript sets only lose rows.
								if (linc1 == null) {
									System.out.println("Missing2 " + linc1 + " " + name1);
									continue;
								}
								linc2 = dbs1[i].getGeneByID(id2);
								if (linc2 == null) {
									System.out.println("Missing2 " + linc2 + " " + name1);
									continue;
								}	
						}else {
							linc1 = dbs2 [j].getGeneByID(id1);
							if (linc1 == null) {
								System.out.println("Missing2 " + linc1 + " " + name1);
								continue;
							}
							linc2 = dbs1[i].getGeneByID(id2);
							if (linc2 == null) {
								System.out.println("Missing2 " + linc2 + " " + name1);
								continue;
							}	
						}

						// Within one assembly, a hit between transcripts whose loci overlap on the
						// same chromosome is skipped. This drops self-hits and hits between
						// overlapping isoforms.
						if (isParalogs && linc1.getChrName().equals(linc2.getChrName())) {
							if (linc1.getOverlap(linc2.getPosition()) > 0 ) {
								continue;
							}
						}
						
						Set<Integer> exons1 = new HashSet<Integer>();
						Set<Integer> exons2 = new HashSet<Integer>();
						
						Set<Float> rexons1 = new HashSet<Float>();
						Set<Float> rexons2 = new HashSet<Float>();
						
						AbstractList<long[]> stretchList1 = new ArrayList<long[]>();
						AbstractList<long[]> stretchList2 = new ArrayList<long[]>();
						
						// Every alignment row of the pair is used. Indices 6–7 are a start/end on
						// linc1 and 8–9 a start/end on linc2, both treated as mature-transcript
						// positions.
						for (Object[] row : rowMap.get(id1).get(id2)) {
							stretchList1.add(new long[] {(Integer) row [6], (Integer) row [7]});
							stretchList2.add(new long[] {(Integer) row [8], (Integer) row [9]});

							exons1.addAll(extractConservedExons(linc1, (Integer) row [6], (Integer) row [7]));
							exons2.addAll(extractConservedExons(linc2, (Integer) row [8], (Integer) row [9]));
							
							rexons1.addAll(extractRelativeExons(linc1, (Integer) row [6], (Integer) row [7]));
							rexons2.addAll(extractRelativeExons(linc2, (Integer) row [8], (Integer) row [9]));
						}
						
						// Only ortholog pairs update the exon maps. linc2 belongs to name1, so
						// name1's entry for id2 receives exons2, and linc1's exons go to name2
						// under id1.
						if (!isParalogs) {
							if (!conservedExons.get(name1).containsKey(id2)) {
								conservedExons.get(name1).put(id2, new TreeSet<Integer>());
								conservedRelativeExons.get(name1).put(id2, new TreeSet<Float>());
								// Seeded 1.0 and 0.0 so the min/max updates further down always
								// take the first real values.
								conservedRelativeStarts.get(name1).put(id2, 1.0f);
								conservedRelativeEnds.get(name1).put(id2, 0.0f);							
							}
							conservedExons.get(name1).get(id2).addAll(exons2);
							conservedRelativeExons.get(name1).get(id2).addAll(rexons2);
													

							if (!conservedExons.get(name2).containsKey(id1)) {
								conservedExons.get(name2).put(id1, new TreeSet<Integer>());
								conservedRelativeExons.get(name2).put(id1, new TreeSet<Float>());
								conservedRelativeStarts.get(name2).put(id1, 1.0f);
								conservedRelativeEnds.get(name2).put(id1, 0.0f);							
							}
							conservedExons.get(name2).get(id1).addAll(exons1);	
							conservedRelativeExons.get(name2).get(id1).addAll(rexons1);
						}
						
						// Totals and BED pieces below are built from these unified lists rather
						// than from raw rows, so a base covered by several overlapping alignments
						// counts once.
						AbstractList<long[]> nrStretches1 = new ArrayList<long[]>();
						AbstractList<long[]> nrStretches2 = new ArrayList<long[]>();
						
						
						LincUtils.unifyRegions(nrStretches1, stretchList1);
						LincUtils.unifyRegions(nrStretches2, stretchList2);
						
						
						int stretchCount = 0;
						if (name1.equals("ga1")) {
							if (linc2.getChrName().indexOf("Zv9") > -1) {
								System.out.println("HEREHERER");
							}
						}
						// Each unified mature stretch on linc2 is turned into genomic exon pieces
						// by getExonsForMaturePositions, and each piece becomes a single-exon
						// entry. A stretch crossing an intron therefore yields two entries.
						for (long[] nrStretch2 : nrStretches2) {							
							AbstractList<long[]> exonList2 = linc2.getExonsForMaturePositions(nrStretch2[0], nrStretch2[1]);
							for (long [] nrExon : exonList2) {
								// stretchCount restarts for each transcript pair, so IDs stay
								// distinct only because they combine field 3 of linc2's
								// "|"-separated identifier, the counter and name2. Identifiers
								// need at least four "|" fields.
								stretchCount ++;
								if (isParalogs) {										
									paraStretchDB.addGene(linc2.getChrName(), linc2.getIdentifier().split("\\|")[3] + "_" + stretchCount + "_" + name2, nrExon[0], nrExon[1], linc2.getOrientation(), linc2.getName() + "_", "", 0, 0, LincUtils.buildSingleExon(nrExon[0], nrExon[1]), null);
								}else {
									orthStretchDB.addGene(linc2.getChrName(), linc2.getIdentifier().split("\\|")[3] + "_" + stretchCount + "_" + name2, nrExon[0], nrExon[1], linc2.getOrientation(), linc2.getName() + "_", "", 0, 0, LincUtils.buildSingleExon(nrExon[0], nrExon[1]), null);
								}
							}
						}
					
						// Relative span and longest-stretch statistics are kept only for ortholog
						// pairs.
						if (!isParalogs) {
							int totalLen1 = 0;
							int totalLen2 = 0;
							// maxEnd starts at 0 and minStart at Long.MAX_VALUE so the first
							// stretch sets both. Each list holds at least one stretch because
							// every rowMap pair carries at least one row.
							long minStart1 = Long.MAX_VALUE, maxEnd1 = 0;
							long minStart2 = Long.MAX_VALUE, maxEnd2 = 0;
						
							for (long[] stretch1 : nrStretches1) {
								minStart1= Math.min (minStart1, stretch1 [0]);
								maxEnd1 = Math.max(maxEnd1, stretch1[1]);
								totalLen1+=(stretch1 [1] - stretch1[0]);
							}
							for (long[] stretch2 : nrStretches2) {
								minStart2= Math.min (minStart2, stretch2 [0]);						
								maxEnd2 = Math.max(maxEnd2, stretch2[1]);
								totalLen2+=(stretch2 [1] - stretch2 [0]);

							}
											
							// Relative positions divide by mature length. Example: unified
							// stretches 50–150 and 300–400 on a 500 bp transcript give relStart
							// 0.1, relEnd 0.8 and a total length of 200.
							float relStart1 = (float)minStart1 / linc1.getExonicLength();
							float relStart2 = (float)minStart2 / linc2.getExonicLength();
							
							float relEnd1 = (float)maxEnd1 / linc1.getExonicLength();
							float relEnd2 = (float)maxEnd2 / linc2.getExonicLength();
							
							
							// Across all partners a transcript keeps its smallest relative start
							// and largest relative end, giving the widest conserved span found.
							conservedRelativeStarts.get(name1).put(id2, Math.min(relStart2, conservedRelativeStarts.get(name1).get(id2)));
							conservedRelativeStarts.get(name2).put(id1, Math.min(relStart1, conservedRelativeStarts.get(name2).get(id1)));

							conservedRelativeEnds.get(name1).put(id2, Math.max(relEnd2, conservedRelativeEnds.get(name1).get(id2)));
							// A relative end above 1 means a stretch ran past the transcript's
							// mature length. The values are printed and an IllegalStateException
							// stops the whole run, so later files are not written.
							if (conservedRelativeEnds.get(name1).get(id2) > 1) {
								System.out.println(name1);
								System.out.println(id2);
								
								System.out.println(linc2.getExonicLength());
								System.out.println(minStart2);
								System.out.println(maxEnd2);
								throw new IllegalStateException("Stepping out of the lincRNA bounds 1");
							}
							conservedRelativeEnds.get(name2).put(id1, Math.max(relEnd1, conservedRelativeEnds.get(name2).get(id1)));
							if (conservedRelativeEnds.get(name2).get(id1) > 1) {
								System.out.println(name2);
								System.out.println(id1);
								
								System.out.println(linc1.getExonicLength());
								System.out.println(minStart1);
								System.out.println(maxEnd1);
								throw new IllegalStateException("Stepping out of the lincRNA bounds 2");
							}
					
							// The inner map is keyed by partner species, so each partner keeps
							// only its best transcript pair.
							if (!longestStretchMap.get(name1).containsKey(id2)) {
								longestStretchMap.get(name1).put(id2, new HashMap<String, Integer>());
							}						
						
							// Only a longer total replaces the stored value. Example: totals 120
							// and then 80 against the same partner leave 120.
							if (!longestStretchMap.get(name1).get(id2).containsKey(name2) ||
									totalLen2 > longestStretchMap.get(name1).get(id2).get(name2)) {
								longestStretchMap.get(name1).get(id2).put(name2, totalLen2);
							}
						}
						processedPairs++;
					}
				}
				
				// Progress line: source file, pairs reported by the loader, pairs that passed the
				// filters, and how many "oc2" transcripts have summary entries so far (blank
				// before any).
				System.out.println(filename + " " + pairCount + " " + processedPairs + " " + (longestStretchMap.containsKey("oc2") ? longestStretchMap.get("oc2").keySet().size() : ""));				

				scoreMap.clear();
				rowMap.clear();
			}
			
			// The same genomic piece can be found through several partner species under IDs that
			// differ only in counter and suffix. Grouping by position string collapses them before
			// the BED file is written.
			Map<String, SortedSet<String>> pos2ids = new HashMap<String, SortedSet<String>>();
			
			for (String chr : orthStretchDB.getChrNames()) {
				for (LocatedGene gene : orthStretchDB.getGenesByChr(chr)) {
					CollectionUtil.addToSortedMultiMap(gene.getPositionString(), gene.getIdentifier(), pos2ids);
				}
			}
			
			// keep only the first ID for stretches at an identical position
			Set<String> idsToRemove = new HashSet<String>();
			for (String pos : pos2ids.keySet()) {
				SortedSet<String> mySet = pos2ids.get(pos);
				Iterator<String> iter = mySet.iterator();
				String firstID = iter.next();
				while (iter.hasNext()) {
					idsToRemove.add(iter.next());
				}
			}
			
			// Duplicates are removed only from the ortholog database; paralog pieces are written
			// as collected.
			orthStretchDB.removeAllIDs(idsToRemove);
			
			// Output names are built from type and name1 and land in the working directory, one
			// pair of files per names1 species.
			LincUtils.writeBEDFile(orthStretchDB, type + "." + name1 + ".consStretch.bed", "", true);
			LincUtils.writeBEDFile(paraStretchDB, type + "." + name1 + ".paralongConsStretch.bed", "", true);
		}
		
		// Written once after all pairs, with one row per names1 transcript that got at least one
		// ortholog partner. Paralog-only transcripts never enter longestStretchMap.
		BufferedWriter bw = OutputUtilities.openOutput(type + ".stretchLengths.txt");
		
		bw.write("Species1\tID\tExons\tMaxMatch\tMatureLen\tMaxFrac\tConservedExons\tConservedRelativeExons");
		bw.write("\tConservedRelStart\tConservedRelEnd");
		// Two columns per names2 species in names2 order: the longest total conserved length and
		// that length over mature length.
		for (int i = 0; i < names2.length; i++) {
			bw.write("\t" + names2[i] + "Len"
				+	"\t" + names2[i] + "Frac");
		}
		bw.write("\n");
		for (int i = 0; i < names1.length; i++) {
			// These keys are IDs from dbs1[i], so the lookup below resolves them. The exon,
			// relative-exon, start and end maps were filled for the same IDs in the same ortholog
			// branch.
			for (String id : longestStretchMap.get(names1[i]).keySet()) {
				Map<String, Integer> longestStretches = longestStretchMap.get(names1[i]).get(id);
				LocatedGene gene = dbs1[i].getGeneByID(id);
				// MaxMatch is the best total over all partners. With totals 200 and 120 against a
				// 500 bp transcript it is 200, giving MaxFrac 0.4.
				int maxMatch = (int) ListCalc.getMax(longestStretches.values());
				long matureLen = gene.getExonicLength();
				bw.write(names1[i]+ "\t" + id + "\t" + gene.sizeExons() + "\t" +
							maxMatch + "\t" + matureLen + "\t" + ((float)maxMatch / matureLen));
				// The TreeSet prints as "[0, 2]", and the substring strips the brackets to leave
				// "0, 2". An empty set becomes an empty cell.
				bw.write("\t" + conservedExons.get(names1[i]).get(id).toString().substring(1,conservedExons.get(names1[i]).get(id).toString().length() - 1));
				bw.write("\t" + conservedRelativeExons.get(names1[i]).get(id).toString().substring(1,conservedRelativeExons.get(names1[i]).get(id).toString().length() - 1));
				bw.write("\t" + conservedRelativeStarts.get(names1[i]).get(id));
				bw.write("\t" + conservedRelativeEnds.get(names1[i]).get(id));
				// A partner that never aligned gets two empty cells, keeping every row's columns
				// aligned with the header.
				for (int j = 0; j < names2.length; j++) {
					if (longestStretches.containsKey(names2[j])) {
						bw.write("\t" + longestStretches.get(names2[j]) + "\t" + ((float)longestStretches.get(names2[j]) / matureLen));
					}else {
						bw.write("\t\t");
 					}
				}
				bw.write("\n");
			}
		}

		bw.close();
		
	}
	
	
	/**
	 * Reads a whole-genome-alignment report into transcript ID → array indexed like names → hit ID
	 * → exon indices. specMap maps a report label to a short name and is inverted here so each
	 * short name can find its "<label> annot Lincs" column.
	 */
	public Map<String, TreeMap<String, TreeSet<Integer>> []> loadWGADirect (String filename, AbstractList<String> names, Map<String, String> specMap) throws IOException {
		
		Map<String, String> revSpecMap = new TreeMap<String, String>();
		for (String fullName: specMap.keySet()) {
			revSpecMap.put(specMap.get(fullName), fullName);
		}
		
		Map<String, TreeMap<String, TreeSet<Integer>> []> outMap = new HashMap<String, TreeMap<String, TreeSet<Integer>> []>();
		
		String [][] table = null;
		try {
			System.out.println("Trying to load " + filename);
			// A missing file is retried with ".gz" appended. If that also fails, a stack trace and
			// message are printed and an empty map is returned, so callers see no WGA hits instead
			// of an error.
			table = OutputUtilities.readStringTable(filename, true, filename.endsWith(".gz") ? CompressionType.GZIP : CompressionType.UNCOMPRESSED);
		}catch (FileNotFoundException exp) {
			System.out.println("Trying to load compressed file " + filename + ".gz");
			try {
				table = OutputUtilities.readStringTable(filename + ".gz", true, CompressionType.GZIP);
			}catch (FileNotFoundException exp2) {
				exp2.printStackTrace();
				System.err.println("Unable to located and load WGA file " + filename + " or " + filename + ".gz");
				return new HashMap<String, TreeMap<String, TreeSet<Integer>> []>();
			}
		}
		// The header is taken straight after the read that produced table, before any other table
		// is loaded.
		List<String> headers = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		for (String [] row : table) {
			
			for (int s = 0; s < names.size(); s++) {
				if (revSpecMap.containsKey(names.get(s))) {
					int ind = headers.indexOf(revSpecMap.get(names.get(s)) + " annot Lincs");
					// Species without a report column are skipped, and so are rows too short to
					// reach the column because trailing cells are absent.
					if (ind == -1) continue; 
					if (ind >= row.length) continue;
					if (!row[ind].equals("")) {
						// Whenever the hit column exists, the matching "... exons" column must
						// exist too and, for a non-empty hit cell, list at least one number;
						// otherwise indexing or parseInt fails.
						String exonTok = row[headers.indexOf(revSpecMap.get(names.get(s)) + " annot Lincs exons")];
						exonTok = exonTok.substring(1, exonTok.length() - 1);
						Set<Integer> exons = new TreeSet<Integer>();
						for (String exonStr : exonTok.split(", ")) {
							exons.add(Integer.parseInt(exonStr));
						}
						// Hits are separated by "&&&" and their fields by "$|$". Field 1 is the
						// hit ID and field 3 the alignment length.
						for (String tok : row [ind].split("&&&")) {
							String[] subToks = tok.split("\\$\\|\\$");
							int alignLen = Integer.parseInt(subToks[3]);
							// Hits aligned over fewer than 20 units are dropped, and a row whose
							// hits are all dropped adds no entry for the transcript.
							if (alignLen < 20) continue;
							if (!outMap.containsKey(row [0])) {
								// The raw array has one slot per entry of names. Slots for species
								// without hits stay null, which callers test before use.
								outMap.put(row [0], new TreeMap[names.size()]);
							}
							if (outMap.get(row [0])[s] == null) {
								outMap.get(row [0])[s] = new TreeMap<String, TreeSet<Integer>>();
							}
							if (!outMap.get(row [0])[s].containsKey(subToks[1])) {
								outMap.get(row [0])[s].put(subToks[1], new TreeSet<Integer>());								
							}
							// Every surviving hit in the row receives the same row-level exon set;
							// the report gives exons per transcript, not per hit.
							outMap.get(row [0])[s].get(subToks[1]).addAll(exons);
						}
					}
				}
			}
			
		}
		
		return outMap;
	}
	
	
	/**
	 * Reads "<base>.<name>.blast.txt" for each species into query ID → array indexed like names →
	 * subject ID → list of {queryStart, queryEnd}. Hits with e-value above 1e-5 are dropped.
	 * Unlike the synteny loader, a missing file ends the call with an exception.
	 */
	public Map<String, Map<String, AbstractList<int []>>[]> loadBLASTDirect (String base, AbstractList<String> names) throws IOException {
		Map<String, Map<String, AbstractList<int []>>[]> outMap = new HashMap<String, Map<String, AbstractList<int []>>[]>();
		
		float thres = (float) 1e-5;
		for (int i = 0;i<names.size(); i++) {
			System.out.println("Loading " + base + "."+names.get(i) + ".blast.txt");
			BufferedReader br;
			br = OutputUtilities.openInput(base + "."  +names.get(i) + ".blast.txt");
			String line = "";
			// One 12-slot buffer is reused for every line, matching the 12 columns of BLAST
			// tabular output.
			String [] row = new String [12];
			while ( (line = br.readLine()) != null) {
				Strings.splitIntoBuffer(line, "\t",row);
				// The split happens before this test, but comment lines are still skipped before
				// any field is read.
				if (line.startsWith("#")) continue;
				// Column 10 is the e-value in BLAST tabular output, and columns 6 and 7 below are
				// the query start and end.
				double eVal = Double.parseDouble(row[10]);
				if (eVal > thres) continue;
				
				if (!outMap.containsKey(row[0])) {
					outMap.put(row[0], new TreeMap[names.size()]);
				}
				if (outMap.get(row[0])[i] == null) {
					outMap.get(row[0])[i] = new TreeMap<String, AbstractList<int[]>>();
				}
				if (!outMap.get(row[0])[i].containsKey(row[1])) {
					outMap.get(row[0])[i].put(row[1], new ArrayList<int []>());
				}
				outMap.get(row[0])[i].get(row[1]).add(new int [] {Integer.parseInt(row[6]), Integer.parseInt(row[7])});		
			}
			br.close();
		}
		
		return outMap;
	}
	
	
	/**
	 * Reads "<base>.<name>.synteny.txt" for each entry into transcript ID → array indexed like
	 * names → set of syntenic IDs (column 1). Slot i always refers to names.get(i), even for
	 * skipped entries.
	 */
	public Map<String, TreeSet<String>[]> loadSyntenyDirect (String base, AbstractList<String> names) throws IOException {
		Map<String, TreeSet<String>[]> outMap = new HashMap<String, TreeSet<String>[]>();
		for (int i = 0;i<names.size(); i++) {
			// An empty name or "NONE" marks a species without synteny data, and its slot stays
			// null in every array.
			if (names.get(i).equals("") || names.get(i).equals("NONE")) {
				continue;
			}
			
			System.out.println("Loading " + base + "."+names.get(i) + ".synteny.txt");
			BufferedReader br = null;
			try {
				br = OutputUtilities.openInput(base + "."  +names.get(i) + ".synteny.txt");
			}catch (IOException exp) {
				System.err.println("Unable to load " + base + "."+names.get(i) + ".synteny.txt, skipping " + names.get(i));
				continue;
			}
			
			String line = "";
			String [] row = new String [12];
			while ( (line = br.readLine()) != null) {
				Strings.splitIntoBuffer(line, "\t",row);
				if (line.startsWith("#")) continue;
				
				if (!outMap.containsKey(row[0])) {
					outMap.put(row[0], new TreeSet[names.size()]);
				}
				if (outMap.get(row[0])[i] == null) {
					outMap.get(row[0])[i] = new TreeSet<String>();
				}
				outMap.get(row[0])[i].add(row[1]);	
			}			
			br.close();
		}
		
		return outMap;
	}
	
	
	/**
	 * Adds sequence edges between the given assemblies to every map in ims. With checkOverlaps
	 * false it first adds same-strand exon-overlap edges within each assembly. It then loads
	 * "<names[i]>Vs<names[j]>.txt" for each i < j, and each transcript pair found becomes a
	 * "BLAST" edge. With checkOverlaps true, used for the paralog pass, no overlap edges are added
	 * and hit pairs whose exons overlap are skipped instead.
	 */
	public void loadBLASTEdges(String blastRoot, InteractionMap[] ims, String [] names, LocatedGeneDb[] dbs, Map<String, String> id2species, boolean printInfo, boolean checkOverlaps) throws IOException {
		InteractionSource colocSource = new InteractionSource("Overlap", "", InteractionType.COLOCALIZATION, "", "", "", "");
		InteractionSource simSource = new InteractionSource("BLAST", "", InteractionType.UNKNOWN, "", "", "", "");		
		
		float thres = (float) 1e-5;
		
		for (int i = 0; i < names.length; i++) {				
			if (!checkOverlaps) {
			// Every map in ims gets identical edges, so identifyClusters' im and imSeqOnly share
			// all overlap and BLAST edges.
			for (InteractionMap im : ims) {
				buildOverlapEdges(im, colocSource, dbs [i], names [i], id2species);
			}
			}
			// j starts at i + 1, so a call with distinct names never loads an assembly against
			// itself. identifyClusters reaches self-hits by passing the same name twice.
			for (int j = i + 1; j < names.length; j++) {		
				Map<String, Map<String, AbstractList<Double>>> scoreMap = new HashMap<String, Map<String,AbstractList<Double>>>();
				Map<String, Map<String, AbstractList<Object[]>>> rowMap = new HashMap<String, Map<String,AbstractList<Object[]>>>();
				
				
				// This overload has no reversed fallback, so the file must exist in
				// names[i]-Vs-names[j] order, the order printBLASTCommands writes.
				int simPairs = LincSequenceSimilarity.loadBlastTable(blastRoot + names [i] + "Vs" + names[j] + ".txt", scoreMap, rowMap, dbs [j], dbs [i], thres, false, OutputUtilities.CompressionType.UNCOMPRESSED, false);
				for (String id1 : scoreMap.keySet()) {
					// Outer keys resolve in dbs[j] and inner keys in dbs[i]; IDs that fail to
					// resolve are silently skipped.
					LocatedGene linc1 = dbs [j].getGeneByID(id1);
					if (linc1 == null) continue;
					for (String id2 : scoreMap.get(id1).keySet()) {
						LocatedGene linc2 = dbs [i].getGeneByID(id2);
						if (linc2 == null) continue;
						if (checkOverlaps) {
							if (linc1.getExonOverlap(linc2) > 0) continue;
						}
						id2species.put(id1, names [j]);
						id2species.put(id2, names [i]);
						for (InteractionMap im : ims) {
							// The reference "-" (length 1) marks a non-synteny edge when
							// identifyClusters parses references.
							Interaction e = im.addInteractionSource(id1, id2, simSource, false, "-");
							
							if (e != null) {
								if (e.getSource().getName().equals(linc1.getIdentifier())) {
									e.getSource().setUserData(linc1);
									e.getTarget().setUserData(linc2);
								}else {
									e.getSource().setUserData(linc2);
									e.getTarget().setUserData(linc1);								
								}
							}
						}
					}
				}
				
				// Prints the pair, the loader's hit-pair count and the number of distinct outer
				// IDs.
				if (printInfo) {
					System.out.println(names [i] + "\t" + names [j] + "\t" + simPairs + "\t" + scoreMap.size());
				}				
			}
		}
	}
	
	
	/**
	 * Returns the alignment-based ortholog mapping for an ordered pair of assembly keys by
	 * choosing a report file for name1 and a column label for name2. Unlisted combinations,
	 * including unknown keys, return null. The label is used exactly as given and need not share
	 * name2's assembly suffix.
	 */
	public static Map<String, Set<String>> loadMappingSimilar(String root, String name1, String name2) throws IOException {
		// All hg19 pairs read one report and differ only in the column label.
		if (name1.equals("hg19")) { 
			if (name2.equals("mm9")) {
				return LincRNASyntenyAnalysis.loadAlignmentMapping(root + "hg19.combinedDB2.consReport.txt", "mm10 annot Lincs");
			}else if (name2.equals("gg4")) {
				return LincRNASyntenyAnalysis.loadAlignmentMapping(root + "hg19.combinedDB2.consReport.txt", "galGal4 annot Lincs");
			}else if (name2.equals("ot2")) {
				return LincRNASyntenyAnalysis.loadAlignmentMapping(root + "hg19.combinedDB2.consReport.txt", "oreNil2 annot Lincs");
			}else if (name2.equals("oa3")) {
				return LincRNASyntenyAnalysis.loadAlignmentMapping(root + "hg19.combinedDB2.consReport.txt", "oviAri3 annot Lincs");
			}else if (name2.equals("dr7")) {
				return LincRNASyntenyAnalysis.loadAlignmentMapping(root + "hg19.combinedDB2.consReport.txt", "danRer7 annot Lincs");				
			}else if (name2.equals("md5")) {
				return LincRNASyntenyAnalysis.loadAlignmentMapping(root + "hg19.combinedDB2.consReport.txt", "monDom5 annot Lincs");				
			}else if (name2.equals("ga1")) {
				return LincRNASyntenyAnalysis.loadAlignmentMapping(root + "hg19.combinedDB2.consReport.txt", "gasAcu1 annot Lincs");				
			}else if (name2.equals("ac2")) {
				return LincRNASyntenyAnalysis.loadAlignmentMapping(root + "hg19.combinedDB2.consReport.txt", "anoCar2 annot Lincs");
			}else if (name2.equals("oc2")) {
				return LincRNASyntenyAnalysis.loadAlignmentMapping(root + "hg19.combinedDB2.consReport.txt", "oryCun2 annot Lincs");
			}else if (name2.equals("ol2")) {
				return LincRNASyntenyAnalysis.loadAlignmentMapping(root + "hg19.combinedDB2.consReport.txt", "oryLat2 annot Lincs");
			}else if (name2.equals("cf3")) {
				return LincRNASyntenyAnalysis.loadAlignmentMapping(root + "hg19.combinedDB2.consReport.txt", "canFam3 annot Lincs");
			}else if (name2.equals("rm3")) {
				return LincRNASyntenyAnalysis.loadAlignmentMapping(root + "hg19.combinedDB2.consReport.txt", "rheMac3 annot Lincs");
			}else if (name2.equals("lc1")) {
				return LincRNASyntenyAnalysis.loadAlignmentMapping(root + "hg19.combinedDB2.consReport.txt", "latCha1 annot Lincs");
			}else if (name2.equals("lo1")) {
				return LincRNASyntenyAnalysis.loadAlignmentMapping(root + "hg19.combinedDB2.consReport.txt", "lepOcu1 annot Lincs");
			}else if (name2.equals("mf1")) {
				return LincRNASyntenyAnalysis.loadAlignmentMapping(root + "hg19.combinedDB2.consReport.txt", "musFur1 annot Lincs");
			}

		}else if (name1.equals("mm9")) {
			if (name2.equals("hg19")) {
				return LincRNASyntenyAnalysis.loadAlignmentMapping(root + "mouseLincConsReport.txt", "hg19 annot Lincs");
			}else if (name2.equals("gg4")) {
				return LincRNASyntenyAnalysis.loadAlignmentMapping(root + "mouseLincConsReport.txt", "galGal4 annot Lincs");
			}else if (name2.equals("xt3")) {
				return LincRNASyntenyAnalysis.loadAlignmentMapping(root + "mouseLincConsReport.txt", "xenTro3 annot Lincs");
			}else if (name2.equals("dr7")) {
				return LincRNASyntenyAnalysis.loadAlignmentMapping(root + "mouseLincConsReport.txt", "danRer7 annot Lincs");
			}else if (name2.equals("md5")) {
				return LincRNASyntenyAnalysis.loadAlignmentMapping(root + "mouseLincConsReport.txt", "monDom5 annot Lincs");
			}else if (name2.equals("ga1")) {
				return LincRNASyntenyAnalysis.loadAlignmentMapping(root + "mouseLincConsReport.txt", "gasAcu1 annot Lincs");
			}else if (name2.equals("ac2")) {
				return LincRNASyntenyAnalysis.loadAlignmentMapping(root + "mouseLincConsReport.txt", "anoCar2 annot Lincs");
			}else if (name2.equals("oc2")) {
				return LincRNASyntenyAnalysis.loadAlignmentMapping(root + "mouseLincConsReport.txt", "oryCun2 annot Lincs");
			}else if (name2.equals("rm3")) {
				return LincRNASyntenyAnalysis.loadAlignmentMapping(root + "mouseLincConsReport.txt", "rheMac3 annot Lincs");
			}else if (name2.equals("ot2")) {
				return LincRNASyntenyAnalysis.loadAlignmentMapping(root + "mouseLincConsReport.txt", "oreNil2 annot Lincs");
			}else if (name2.equals("lc1")) {
				return LincRNASyntenyAnalysis.loadAlignmentMapping(root + "mouseLincConsReport.txt", "latCha1 annot Lincs");
			}else if (name2.equals("oa3")) {
				return LincRNASyntenyAnalysis.loadAlignmentMapping(root + "mouseLincConsReport.txt", "oviAri1 annot Lincs");
			}
		}else if (name1.equals("dr7")) {
			if (name2.equals("hg19")) {
				return LincRNASyntenyAnalysis.loadAlignmentMapping(root + "dr7.lincConsReport.txt", "hg19 annot Lincs");
			}else if (name2.equals("mm9")) {
				return LincRNASyntenyAnalysis.loadAlignmentMapping(root + "dr7.lincConsReport.txt", "mm9 annot Lincs");
			}else if (name2.equals("xt3")) {
				return LincRNASyntenyAnalysis.loadAlignmentMapping(root + "dr7.lincConsReport.txt", "xenTro2 annot Lincs");			
			}else if (name2.equals("ga1")) {
				return LincRNASyntenyAnalysis.loadAlignmentMapping(root + "dr7.lincConsReport.txt", "gasAcu1 annot Lincs");
			}else if (name2.equals("ol2")) {
				return LincRNASyntenyAnalysis.loadAlignmentMapping(root + "dr7.lincConsReport.txt", "oryLat2 annot Lincs");
			}
		}else if (name1.equals("ga1")) {
			if (name2.equals("hg19")) {
				return LincRNASyntenyAnalysis.loadAlignmentMapping(root + "ga1.sticklebackConsReport.txt", "hg18 annot Lincs");
			}else if (name2.equals("mm9")) {
				return LincRNASyntenyAnalysis.loadAlignmentMapping(root + "ga1.sticklebackConsReport.txt", "mm8 annot Lincs");
			}else if (name2.equals("dr7")) {
				return LincRNASyntenyAnalysis.loadAlignmentMapping(root + "ga1.sticklebackConsReport.txt", "danRer4 annot Lincs");
			}else if (name2.equals("gg4")) {
				return LincRNASyntenyAnalysis.loadAlignmentMapping(root + "ga1.sticklebackConsReport.txt", "galGal3 annot Lincs");			
			}
		}else if (name1.equals("ac2")) {
			if (name2.equals("hg19")) {
				return LincRNASyntenyAnalysis.loadAlignmentMapping(root + "ac2.lizardConsReport.txt", "hg19 annot Lincs");
			}else if (name2.equals("mm9")) {
				return LincRNASyntenyAnalysis.loadAlignmentMapping(root + "ac2.lizardConsReport.txt", "mm9 annot Lincs");
			}else if (name2.equals("ga1")) {
				return LincRNASyntenyAnalysis.loadAlignmentMapping(root + "ac2.lizardConsReport.txt", "gasAcu1 annot Lincs");
			}else if (name2.equals("xt3")) {
				return LincRNASyntenyAnalysis.loadAlignmentMapping(root + "ac2.lizardConsReport.txt", "xenTro2 annot Lincs");
			}else if (name2.equals("gg4")) {
				return LincRNASyntenyAnalysis.loadAlignmentMapping(root + "ac2.lizardConsReport.txt", "galGal3 annot Lincs");			
			}
		}else if (name1.equals("dm3")) {
			if (name2.equals("droSim1")) {
				return LincRNASyntenyAnalysis.loadAlignmentMapping(root + "dm3.flyConsReport.txt", "droSim1 annot Lincs");
			}else if (name2.equals("droYak2")) {
				return LincRNASyntenyAnalysis.loadAlignmentMapping(root + "dm3.flyConsReport.txt", "droYak2 annot Lincs");
			}else if (name2.equals("dp3")) {
				return LincRNASyntenyAnalysis.loadAlignmentMapping(root + "dm3.flyConsReport.txt", "dp4 annot Lincs");
			}
		}else if (name1.equals("ol2")) {
			if (name2.equals("dr7")) {
				return LincRNASyntenyAnalysis.loadAlignmentMapping(root + "ol2.medakaConsReport.txt", "danRer5 annot Lincs");
			}else if (name2.equals("ga1")) {
				return LincRNASyntenyAnalysis.loadAlignmentMapping(root + "ol2.medakaConsReport.txt", "gasAcu1 annot Lincs");
			}
		}else if (name1.equals("xt3")) {
			if (name2.equals("hg19")) {
				return LincRNASyntenyAnalysis.loadAlignmentMapping(root + "xt3.xenopusConsReport.txt", "hg19 annot Lincs");
			}else if (name2.equals("mm9")) {
				return LincRNASyntenyAnalysis.loadAlignmentMapping(root + "xt3.xenopusConsReport.txt", "mm9 annot Lincs");
			}else if (name2.equals("dr7")) {
				return LincRNASyntenyAnalysis.loadAlignmentMapping(root + "xt3.xenopusConsReport.txt", "danRer7 annot Lincs");
			}else if (name2.equals("gg4")) {
				return LincRNASyntenyAnalysis.loadAlignmentMapping(root + "xt3.xenopusConsReport.txt", "galGal3 annot Lincs");			
			}else if (name2.equals("ac2")) {
				return LincRNASyntenyAnalysis.loadAlignmentMapping(root + "xt3.xenopusConsReport.txt", "anoCar2 annot Lincs");			
			}
		}else if (name1.equals("md5")) {
			if (name2.equals("hg19")) {
				return LincRNASyntenyAnalysis.loadAlignmentMapping(root + "md5.opossumConsReport.txt", "hg18 annot Lincs");
			}else if (name2.equals("mm9")) {
				return LincRNASyntenyAnalysis.loadAlignmentMapping(root + "md5.opossumConsReport.txt", "mm9 annot Lincs");
			}else if (name2.equals("dr7")) {
				return LincRNASyntenyAnalysis.loadAlignmentMapping(root + "md5.opossumConsReport.txt", "danRer5 annot Lincs");			
			}else if (name2.equals("gg4")) {
				return LincRNASyntenyAnalysis.loadAlignmentMapping(root + "md5.opossumConsReport.txt", "galGal3 annot Lincs");			
			}else if (name2.equals("xt3")) {
				return LincRNASyntenyAnalysis.loadAlignmentMapping(root + "md5.opossumConsReport.txt", "xenTro2 annot Lincs");			
			}
		}else if (name1.equals("cj3")) {
			if (name2.equals("hg19")) {
				return LincRNASyntenyAnalysis.loadAlignmentMapping(root + "cj3.marmosetConsReport.txt", "hg19 annot Lincs");
			}else if (name2.equals("rm3")) {
				return LincRNASyntenyAnalysis.loadAlignmentMapping(root + "cj3.marmosetConsReport.txt", "rheMac3 annot Lincs");
			}else if (name2.equals("cf3")) {
				return LincRNASyntenyAnalysis.loadAlignmentMapping(root + "cj3.marmosetConsReport.txt", "canFam2 annot Lincs");			
			}else if (name2.equals("mm9")) {
				return LincRNASyntenyAnalysis.loadAlignmentMapping(root + "cj3.marmosetConsReport.txt", "mm9 annot Lincs");			
			}else if (name2.equals("md5")) {
				return LincRNASyntenyAnalysis.loadAlignmentMapping(root + "cj3.marmosetConsReport.txt", "monDom5 annot Lincs");			
			}
		}

		// A null return makes loadAlignmentMappinng add nothing for the pair.
		return null;
	}

	/**
	 * Adds "Alignment" edges to every map in ims for each mapped pair that resolves in both
	 * databases. id1 is looked up in db1 and id2 in db2, so db1 must belong to name1. Both IDs are
	 * tagged with their species and, when printInfo is set, the count of resolved pairs is
	 * printed.
	 */
	public void loadAlignmentMappinng(String root, String name1, String name2, InteractionMap [] ims, Map<String, String> id2species, boolean printInfo, LocatedGeneDb db1, LocatedGeneDb db2) throws IOException {
		InteractionSource simSource = new InteractionSource("Alignment", "", InteractionType.UNKNOWN, "", "", "", "");
		Map<String, Set<String>> mappingSimilar = loadMappingSimilar(root, name1, name2);
		if (mappingSimilar == null) return;
		int allPairs = 0;
		
		for (String id1 : mappingSimilar.keySet()) {
			for (String id2 : mappingSimilar.get(id1)) {
				LocatedGene linc1 = db1.getGeneByID(id1);
				LocatedGene linc2 = db2.getGeneByID(id2);
				// Pairs with an ID missing from either database are skipped and left out of
				// allPairs.
				if (linc1 == null || linc2 == null) continue;
				allPairs++;
				for(InteractionMap im : ims) {
					// The "-" reference keeps these edges out of the synteny anchor parsing in
					// identifyClusters.
					Interaction e = im.addInteractionSource(id1, id2, simSource, false, "-");
					if (e != null) {
						if (e.getSource().getName().equals(linc1.getIdentifier())) {
							e.getSource().setUserData(linc1);
							e.getTarget().setUserData(linc2);
						}else {
							e.getSource().setUserData(linc2);
							e.getTarget().setUserData(linc1);								
						}
					}
				}
				id2species.put(id1, name1);
				id2species.put(id2, name2);
			}
		}					
		
		if (printInfo) {
			System.out.println("Mapping\t" + name1 + "\t" + name2 + "\t" + allPairs);
		}		
	}

	
	/**
	 * Adds synteny edges from "aux/<name1>_<name2>_direct_synteny.txt" under root to the single
	 * map im. Only rows with at least one ID in coreIDs are used, so synteny can attach new
	 * transcripts only to ones already linked by sequence. Each edge's reference carries the
	 * sorted anchor symbols, and the source has type GENETIC_OTHER, which identifyClusters uses to
	 * recognise synteny.
	 */
	public void loadSyntenyMappinng(String root, Set<String> coreIDs, String name1, String name2, LocatedGeneDb db1, LocatedGeneDb db2, InteractionMap im, Map<String, String> id2species) throws IOException {

		System.out.println("Loading synteny: " + name1 + "--" + name2);
		// A distinct source per ordered pair, so an edge supported from both directions carries
		// two synteny sources.
		InteractionSource simSource = new InteractionSource("Synteny " + name1 + ":" + name2, "", InteractionType.GENETIC_OTHER, "", "", "", "");
	
		// no synteny tables for these assemblies
		if (name1.equals("cm1") || name2.equals("cm1")) return;
		if (name1.equals("dm3") || name2.equals("dm3")) return;
		if (name1.equals("dp3") || name2.equals("dp3")) return;
		if (name1.equals("droSim1") || name2.equals("droSim1")) return;
		if (name1.equals("droYak2") || name2.equals("droYak2")) return;
		// identifyClusters calls this for every i, j including i == j, and same-assembly pairs
		// return here.
		if (name1.equals(name2)) return;
		
		Map<String, Set<String>> separated = new HashMap<String, Set<String>>();
		int sepPairs = 0;
		int allPairs = 0;
		
		Set<String> withPair = new HashSet<String>();
		String [][] table = OutputUtilities.readStringTable(root + "aux/" +
				name1 + "_" + name2 + "_direct_synteny.txt", true);
		for (String [] row : table) {
			String id1 = row[0];
			String id2 = row[1];
			// With coreIDs taken from the sequence graph, a row whose IDs are both absent from it
			// is dropped.
			if (!coreIDs.contains(id1) && !coreIDs.contains(id2)) continue;
			
			LocatedGene linc1 = db1.getGeneByID(id1);
			LocatedGene linc2 = db2.getGeneByID(id2);
			if (linc1 == null || linc2 == null) continue;
			
			// Nothing is added to separated in this method, so this test does not skip rows here.
			if (separated.containsKey(id1) && separated.get(id1).contains(id2)) {
				sepPairs++;
				continue;
			}
			TreeSet<String> symbols = new TreeSet<String>();
			// Columns 7 through 12 are bracketed symbol lists, and "[]" means empty. Rows need at
			// least 13 columns. Example: "[A, B]" and "[B, C]" merge into the reference "[A, B,
			// C]".
			for (int c = 7; c < 13; c++) {
				if (!row [c].equals("[]")) {
					String[] mySymbols = row [c].substring(1, row [c].length() - 1).split(", ");
					symbols.addAll(Arrays.asList(mySymbols));
				}
			}
			
			Interaction e = im.addInteractionSource(id1, id2, simSource, false, symbols.toString());
			
			if (e != null) {
				if (e.getSource().getName().equals(linc1.getIdentifier())) {
					e.getSource().setUserData(linc1);
					e.getTarget().setUserData(linc2);
				}else {
					e.getSource().setUserData(linc2);
					e.getTarget().setUserData(linc1);								
				}
			}
			id2species.put(id1, name1);
			id2species.put(id2, name2);
			// withPair counts distinct name1 transcripts with at least one synteny edge; allPairs
			// counts rows that made an edge.
			withPair.add(id1);
			allPairs++;
		}
		
		System.out.println("Synteny\t" + name1 + "\t" + name2 + "\t" + allPairs + "\t" + sepPairs + "\t" + withPair.size());
	}	
	
	
	
	/**
	 * Builds cross-species lincRNA clusters in order. It loads each assembly's transcripts, manual
	 * annotations and combined table, then adds overlap and BLAST edges to im and imSeqOnly and
	 * writes per-assembly paralog clusters. Alignment edges go to both maps, and synteny edges
	 * only to im, limited to transcripts already in imSeqOnly. Connected components of imSeqOnly
	 * are extended by their neighbours in im and reported when the sequence-linked members span at
	 * least two assemblies. If checkSyntenySupport is set, a component is also reported only when
	 * some edge has both synteny and sequence support.
	 */
	public void identifyClusters (String [] names, String outFile, boolean checkSyntenySupport) throws IOException{
		String root = null;
		String blastRoot = null;
		// Chooses data roots by host platform; all BLAST tables and reports are read under these
		// two roots.
		if (AnalyzeDevelopmentalTFs.isMac()) {
			root = "/Volumes/grouplab-shared/data/combinedTables/";
			blastRoot = "/Volumes/grouplab-shared/data/lincComp/";
		}else {
			root = "/home/labs/grouplab/shared/data/combinedTables/";
			blastRoot = "/home/labs/grouplab/shared/data/lincComp/";
		}

		
		Species [] species = new Species [names.length];
		String [] combNames = new String[names.length];
		for (int i = 0; i < species.length; i++) {
			species[i] = AnalyzeDevelopmentalTFs.getSpeciesByKey(names[i]);
			combNames [i] = root +  names[i] + ".combinedTable.txt";
		}

		LocatedGeneDb [] dbs = new LocatedGeneDb[species.length];
		Map[] combRows = new Map[species.length];
		List [] combHeaders = new List[species.length];
		LocatedGeneDb [] manuals= new LocatedGeneDb [species.length];
		for (int i = 0; i < names.length; i++) {
			dbs [i] = AnalyzeDevelopmentalTFs.loadLincs (species[i]);
			manuals [i] = AnalyzeDevelopmentalTFs.loadManual (species [i]);
			combRows [i] = new HashMap<String,String[]>();
			String[][] combTable = OutputUtilities.readStringTable(combNames [i], true);
			combHeaders [i] = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
			for (String[] row : combTable) {
				// The first column may join several IDs with "||", and each ID points to the same
				// row, so any listed transcript finds its tissue data.
				for (String id : row [0].split("\\|\\|")) {
					combRows [i].put(id, row);
				}
			}
		}
		List<String> nameList = Arrays.asList(names);
		
		InteractionMap im = new InteractionMap("");
		InteractionMap imSeqOnly = new InteractionMap("");
		Map<String, String> id2species = new HashMap<String, String>();
		
		// The cross-species pass, with overlap edges on. Because j > i in loadBLASTEdges, no
		// same-assembly hits enter im or imSeqOnly here.
		loadBLASTEdges(blastRoot, new InteractionMap [] {im, imSeqOnly}, names, dbs, id2species, true, false);
			
		for (int i = 0; i < names.length; i++) {
			InteractionMap imPara = new InteractionMap("");
			// Passing one name twice makes loadBLASTEdges read "<x>Vs<x>.txt" into a separate map,
			// skipping exon-overlapping pairs. Paralog hits are written to files but never join
			// the cross-species graph.
			loadBLASTEdges(blastRoot, new InteractionMap [] {imPara}, new String [] {names[i], names[i]}, new LocatedGeneDb [] {dbs[i], dbs[i]}, id2species, true, true);
			AbstractList<Set<Node>> ccsParalogs = GraphUtilities.getConnectedComponents(imPara);
			BufferedWriter bw = OutputUtilities.openOutput(names[i] + ".paralogs.txt");
			BufferedWriter bwPairs = OutputUtilities.openOutput(names[i] + ".paralog_pairs.txt");
			int clusterNum = 1;
			for (Set<Node> cc : ccsParalogs) {
				// Components with a single transcript are not written, and clusterNum counts only
				// written clusters, starting at 1.
				if (cc.size() < 2) continue;
				bw.write(clusterNum + "\t");
				bw.write(cc.size() + "\t");
				Set<GenePositionInfo> positions = new TreeSet<GenePositionInfo>();
				for (Node n : cc) {
					bw.write(n.getName() + "$$$");
					// Every node in imPara came from dbs[i], so the lookup resolves. Positions go
					// into a TreeSet for sorted, de-duplicated output.
					positions.add(dbs[i].getGeneByID(n.getName()).getPosition());
					for (Interactor nei : imPara.getAdjacentNodes(n)) {
						// Each paralog pair is written once, from the end whose name sorts first.
						if (n.getName().compareTo(nei.getName()) > 0) continue;
						bwPairs.write(clusterNum + "\t" +  n.getName() + "\t" + nei.getName() + "\n");
					}
				}
				bw.write("\t");
				for (GenePositionInfo pos : positions) {
					bw.write(pos.toString() + " ");
				}
				bw.write("\n");
				clusterNum++;
			}
			bw.close();
			bwPairs.close();
		}
		
		for (int i = 0; i < names.length; i++) {
		for (int j = 0; j < names.length; j++) {
			if (i != j) {
				// Both orders are tried because mapping reports exist per source assembly.
				// loadMappingSimilar returns null for unlisted orders.
				loadAlignmentMappinng(root, names[i], names[j], new InteractionMap [] {im, imSeqOnly}, id2species, true, dbs [i], dbs [j]);
			}
		}
		}	


		// Snapshot of every transcript with a sequence, overlap or alignment edge;
		// loadSyntenyMappinng uses it to limit which rows it accepts.
		Set<String> coreIDs = new HashSet<String>(imSeqOnly.getIdentifiers());
		for (int i = 0; i < names.length; i++) {
		for (int j = 0; j < names.length; j++) {
				loadSyntenyMappinng(root, coreIDs, names[i], names[j], dbs [i], dbs [j], im, id2species);
		}
		}

		for (int i = 0; i < names.length; i++) {
			// Prints how many of each assembly's transcripts have no edge of any kind in im.
			System.out.println(names [i] + " only\t" + CollectionUtil.getSubtraction(dbs[i].getIdentifiers(), im.getIdentifiers()).size());
		}

		// Reindexing must happen before FastMaskedGraph is built, since its components are integer
		// indices mapped back through imSeqOnly.getInteractor.
		imSeqOnly.reindexInteractors();
		FastMaskedGraph fmg = new FastMaskedGraph(imSeqOnly);

		// Components use only sequence, overlap and alignment edges; synteny edges only extend
		// them later.
		int[][] ccsSeqOnly = fmg.getConnectedComponents();
		
		BufferedWriter bw = OutputUtilities.openOutput(outFile);
		BufferedWriter bwStats = OutputUtilities.openOutput(outFile + ".stats.txt");
		
		System.out.println("Finished building " + ccsSeqOnly.length + " components");
		int multiCCs = 0;
		int reportedCCs = 0;
		int nonPrimateReportedCCs = 0;
		int noSyntenySupport  = 0;
		int sumSpecies=0;
		bw.write("ClusterID\tSupportedBySynteny\tSpecies\tNspecies\tSeqSimilarSpecies\tNSeqSimilarSpecies" + 
				"\tSeqSimilarCombinations\tSeqSimilarMaxCombo"+
		"\tSyntenyAnchors");
		for (int i = 0; i < names.length; i++) {
			bw.write("\t" + names [i] + "_count" +
					"\t" + names [i] + "_IDs"+
					"\t" + names [i] + "_manual" +
					"\t" + names [i] + "_position" +
					"\t" + names [i] + "_positionRegions" + 
					"\t" + names [i] + "_seqSupported" +
					"\t" + names [i] + "_seqSupportedPosition" + 
					"\t" + names [i] + "_EnrichedTissues" + 
					"\t" + names [i] + "_MaxExons" + 
					"\t" + names [i] + "_MaxExonicLength" +
					"\t" + names [i] + "_MaxLocusLength" +
					"\t" + names [i] + "_strands");
		}
		bw.write("\tAverageMaxExons\tWithManual\n");
		
		BufferedWriter bwEdges = OutputUtilities.openOutput(outFile + ".edges.txt");
		BufferedWriter bwEvidenceStrengh = OutputUtilities.openOutput(outFile + ".evidenceStrength.txt");		
		bwEvidenceStrengh.write("ID\tSyntenyEvidenceStrength\n");
		for (int [] ccSeqOnly : ccsSeqOnly) {
			int sumExons = 0;
			TreeSet<String> mySpecies = new TreeSet<String>();
			TreeSet<String> extendedSpecies = new TreeSet<String>();
			TreeSet<String> seqSimilarIDs = new TreeSet<String>();

			Set<Node> cc = new HashSet<Node>();

			boolean supportedBySynteny = false;

			
			// Neighbour name → set of assemblies of the sequence-linked members adjacent to it.
			// The set's size is written as that neighbour's synteny evidence strength.
			Map<String, Set<String>> neiEvidenceStrength = new HashMap<String, Set<String>>();
			
			// extend each sequence-similarity component with its neighbours in the full graph
			for (int ind : ccSeqOnly) {
				
				Interactor nSeqSimilar =imSeqOnly.getInteractor(ind);
				// The same transcript is fetched from im so that its synteny neighbours are
				// visited too.
				Interactor n = im.getInteractor(nSeqSimilar.getName());
				seqSimilarIDs.add(n.getName());
				cc.add(im.getInteractor(n.getName()));
				// mySpecies holds the assemblies of sequence-linked members only; extendedSpecies
				// gains the assemblies of all their neighbours in im.
				mySpecies.add(id2species.get(n.getName()));
				for (String nei : im.getAdjacentIdentifiers(n)) {
					Interactor neiNode = im.getInteractor(nei);

					Interaction e = im.getInteraction(n, neiNode);
					
					boolean meSupportedBySynteny = false;
					boolean meSupportedBySequence = false;
					
					for (InteractionSource source : e.getSources()) {
						// Only synteny sources have type GENETIC_OTHER. Every other source counts
						// as sequence support, overlap edges included.
						if (source.getType().equals(InteractionType.GENETIC_OTHER)) {
							meSupportedBySynteny = true;
						}else {
							meSupportedBySequence = true;
						}
					}
					// Support needs one edge carrying both kinds; a synteny-only edge next to a
					// separate BLAST edge does not count.
					if (meSupportedBySequence && meSupportedBySynteny) {
						supportedBySynteny = true;
					}
					
					cc.add(neiNode);
					extendedSpecies.add(id2species.get(nei));
					
					CollectionUtil.addToMultiMap(neiNode.getName(), id2species.get(n.getName()), neiEvidenceStrength);
				}
			}			

			// Components whose sequence-linked members all come from one assembly are neither
			// counted nor written.
			if (mySpecies.size()>= 2) {
				multiCCs++;
				
				boolean nonPrimate = false;
				// Since there are at least two assemblies, nonPrimate is false only when the set
				// is exactly {hg19, rm3}.
				if (mySpecies.size() > 2 || !mySpecies.contains("hg19") || !mySpecies.contains("rm3")) {
					nonPrimate = true;
				}
				
				// reportedCCs is incremented before any output, so it serves as the cluster ID
				// from 1 upward and matches between the main table and the edge file.
				if (!checkSyntenySupport || supportedBySynteny) {
					reportedCCs++;
				if (nonPrimate) {
					nonPrimateReportedCCs++;
					sumSpecies += mySpecies.size();
				}
			
			Set<String> syntenyAnchors = new TreeSet<String>();
			// Walks every edge touching a cluster node, including edges that lead outside the
			// cluster.
			for (Node n : cc) {
				for (Interaction e : (Set<Interaction>) n.getConnectingEdges()) {
					// An edge between two cluster members is written only from its source end.
					if (cc.contains(e.getSource()) && cc.contains(e.getTarget()) && !e.getSource().getName().equals(n.getName())) continue;
					
					// Endpoints without an attached LocatedGene are skipped, so such edges never
					// reach the edge file.
					LocatedGene linc1 = (LocatedGene) e.getSource().getUserData();
					LocatedGene linc2 = (LocatedGene) e.getTarget().getUserData();
					
					if (linc1 == null || linc2 == null) continue;
					// The assembly's position in names selects its manual annotation database, so
					// every endpoint's ID must be tagged in id2species.
					String manual1 = AnalyzeChromatinMarks.getManualAnnot(linc1.getPosition(), manuals[nameList.indexOf(id2species.get(linc1.getIdentifier()))]);
					String manual2 = AnalyzeChromatinMarks.getManualAnnot(linc2.getPosition(), manuals[nameList.indexOf(id2species.get(linc2.getIdentifier()))]);
						
					
					SortedSet<String> mySources = new TreeSet<String>();
					Set<String> mySyntenyAchors = new HashSet<String>();
					
					for (int sourceInd = 0; sourceInd < e.sizeSources(); sourceInd++) {
						InteractionSource source = e.getSource(sourceInd);
						mySources.add(source.toString());
						// Synteny references look like "[A, B]" and become anchors A and B. "-"
						// and "" are shorter than 3 characters and are ignored, and so is "[]".
						if (e.getSourceRef(sourceInd).length() > 2) {
							for (String anchor: e.getSourceRef(sourceInd).substring(1, e.getSourceRef(sourceInd).length() - 1).split(", ")) {
								mySyntenyAchors.add(anchor.toString());
							}
						}
					}
											
					// Columns: cluster ID, both assemblies, both IDs, sorted source names, both
					// positions, both manual annotations, and the edge's anchors.
					bwEdges.write(reportedCCs + "\t" + id2species.get(linc1.getIdentifier()) + "\t" + id2species.get(linc2.getIdentifier()) +
									"\t" + linc1.getIdentifier() + "\t" + linc2.getIdentifier() + 
									"\t" + mySources + 
									"\t" + linc1.getPositionString() + "\t" + linc2.getPositionString() + 
									"\t" + manual1 + "\t" + manual2 + 
									"\t" + mySyntenyAchors + "\n");
					
					syntenyAnchors.addAll(mySyntenyAchors);
					
					
				}
				
				// Written once per cluster node that had at least one sequence-linked neighbour.
				if (neiEvidenceStrength.containsKey(n.getName())) {
					bwEvidenceStrengh.write(n.getName() + "\t" + neiEvidenceStrength.get(n.getName()).size() + "\n");
				}
			}
			
			// Species and Nspecies come from extendedSpecies, while SeqSimilarSpecies and
			// SeqSimilarCombinations both hold mySpecies. The trailing tab leaves
			// SeqSimilarMaxCombo empty.
			bw.write(reportedCCs + "\t" + supportedBySynteny + "\t" + extendedSpecies.toString() + "\t" + extendedSpecies.size() + 
					"\t" + mySpecies.toString() + "\t" + mySpecies.size() +
					"\t" + mySpecies.toString()+ "\t");
			
			bw.write("\t" + syntenyAnchors.toString());
			int withManual = 0;
			int orthSpecies = 0;
			// Each assembly adds 12 columns in header order, and an absent assembly writes 12
			// empty cells.
			for (int si =0 ; si < names.length; si++) {
				if (extendedSpecies.contains(names [si])) {
					orthSpecies++;
					
					String idStr = "";
					String idSeqSupportedStr = "";
					Set<String> myManuals = new TreeSet<String>();
					Set<String> myEnrichedTissues = new TreeSet<String>();
					TreeMap<String, long []> poses = new TreeMap<String, long[]>();
					TreeMap<String, long []> posesSeqSupported = new TreeMap<String, long[]>();
					Set<Character> strands = new TreeSet<Character>();
					int myCount = 0;
					int maxExons = 0;
					long maxExonicLength = 0;
					long maxLocusLength = 0;
					
					for (Node n : cc) {
						String mySpeciesID = id2species.get(n.getName());
						if (mySpeciesID.equals(names [si])) {
							myCount++;
							// Member IDs are joined with "$|$"; postProcessClustersTable searches
							// these strings for ID substrings.
							if (!idStr.isEmpty()) idStr+="$|$";
							idStr+=n.getName();
							
							LocatedGene gene = dbs[si].getGeneByID(n.getName()); 
							// A member missing from this database is still counted and named but
							// adds no position, manual or tissue data.
							if (gene == null) continue;
							
							// Exon count and length maxima come only from sequence-linked members,
							// and stay 0 when none exist for the assembly.
							if (seqSimilarIDs.contains(n.getName())) {
								if (!idSeqSupportedStr.isEmpty()) idSeqSupportedStr+="$|$";
								idSeqSupportedStr+=n.getName();
								
								maxExons = Math.max(maxExons, gene.sizeExons());
								maxExonicLength = Math.max(maxExonicLength, gene.getExonicLength());
								maxLocusLength = Math.max(maxLocusLength, gene.getLength());
							}
							
							// Each chromosome keeps the smallest start and largest end among
							// members, so "chrA:100-900" spans all of them.
							if (!poses.containsKey(gene.getChrName())) poses.put(gene.getChrName(), new long [] {Long.MAX_VALUE, 0});

							poses.get(gene.getChrName())[0] = Math.min(gene.getStart(), poses.get(gene.getChrName())[0]);
							poses.get(gene.getChrName())[1] = Math.max(gene.getEnd(), poses.get(gene.getChrName())[1]);
							strands.add(gene.getOrientation());

							if (seqSimilarIDs.contains(n.getName())) {
								if (!posesSeqSupported.containsKey(gene.getChrName())) posesSeqSupported.put(gene.getChrName(), new long [] {Long.MAX_VALUE, 0});

								posesSeqSupported.get(gene.getChrName())[0] = Math.min(gene.getStart(), posesSeqSupported.get(gene.getChrName())[0]);
								posesSeqSupported.get(gene.getChrName())[1] = Math.max(gene.getEnd(), posesSeqSupported.get(gene.getChrName())[1]);
							}
							
							// A manual annotation of "-" counts as none.
							if (manuals[si] != null && AnalyzeChromatinMarks.getManualAnnot(gene.getPosition(), manuals[si]) != null && !AnalyzeChromatinMarks.getManualAnnot(gene.getPosition(), manuals[si]).equals("-")) {
								myManuals.add(AnalyzeChromatinMarks.getManualAnnot(gene.getPosition(), manuals[si]));
							}
							if (combNames [si] != null && combRows [si].containsKey(gene.getIdentifier())) {
								// The tissue cell is a bracketed list, and it is split on " ,"
								// after the brackets are removed.
								String tissueStr = ((String [])combRows [si].get(gene.getIdentifier())) [combHeaders [si].indexOf("Enriched tissues")];
								if (!tissueStr.equals("[]")) {
									for (String tissue : tissueStr.substring(1, tissueStr.length() - 1).split(" ,")) {
										myEnrichedTissues.add(tissue);
									}								
								}
							}
						}
					}
					
					String manualStr = myManuals.toString().substring(1, myManuals.toString().length() - 1);
					String tissueStr =  myEnrichedTissues.toString().substring(1, myEnrichedTissues.toString().length() - 1);
					
					if (!manualStr.isEmpty()) {
						withManual++;
					}
					
					// An assembly with no sequence-linked member adds 0 to the exon sum but still
					// counts in orthSpecies.
					sumExons+= maxExons;
					bw.write("\t" + myCount + "\t" + idStr + "\t" + manualStr + "\t" + makeNicePosition(poses) +
							"\t" + poses.size() + "\t" + idSeqSupportedStr + "\t" + (idSeqSupportedStr.isEmpty() ? "" :  makeNicePosition(posesSeqSupported)) + "\t" + tissueStr);

					if (idSeqSupportedStr.isEmpty() ) {
						bw.write("\t\t\t");
					}else {
						bw.write("\t" + maxExons + "\t" + maxExonicLength + "\t" + maxLocusLength);
					}					
					bw.write("\t" + strands.toString());
				}else {
					bw.write("\t\t\t\t\t\t\t\t\t\t\t\t");
				}
			}
			// Average of per-assembly maximum exon counts. Example: maxima 3 and 5 over two
			// assemblies give 4.0.
			bw.write("\t" + ((float)sumExons / orthSpecies));
			
			bw.write("\t" + withManual);

			bw.write("\n");
				}else {
					// Counted only when checkSyntenySupport is set and no edge had both kinds of
					// support.
					noSyntenySupport++;
				}
			}
		}

		
		System.out.println(multiCCs + " multi-clusters");
		bwStats.write(multiCCs+"\tTotal clusters\n");
		bwStats.write(noSyntenySupport+"\thad no synteny support\n");		
		// Percentage of multi-assembly clusters with synteny support. Example: 200 clusters with
		// 50 unsupported gives 75.00. With checkSyntenySupport off, noSyntenySupport stays 0 and
		// this reads 100.00.
		bwStats.write(String.format("%3.2f",(100 * (float)(multiCCs - noSyntenySupport) / multiCCs)) + "\thad synteny support\n");		
		bwStats.write(reportedCCs+"\tReported clusters (after non-synteny removed)\n");		
		bwStats.write(nonPrimateReportedCCs+"\tNon-primate-specific reported\n");		
		// Mean assembly count over reported clusters other than the exact {hg19, rm3} ones.
		bwStats.write(String.format("%3.2f",((float)sumSpecies / nonPrimateReportedCCs)) + "\tspecies on average in non-primate\n");
		bwStats.close();
			
		bw.close();
		bwEdges.close();
		bwEvidenceStrengh.close();
		
	}

	/**
	 * Formats per-chromosome spans as "chr1:100-500, chr3:20-80" in the map's iteration order;
	 * callers pass TreeMaps, so chromosomes come out sorted. An empty map gives "".
	 */
	public String makeNicePosition (Map<String, long []> map) {
		StringBuffer sb = new StringBuffer();
		for (String chr: map.keySet()) {
			if (sb.length() > 0) sb.append(", ");
			sb.append(chr + ":" + map.get(chr)[0] + "-" + map.get(chr)[1]);
		}
		return sb.toString();
	}
	
	
	/**
	 * Labels a set of assembly keys with the first group whose membership contains all of them,
	 * and appends a tab and a numeric level. Order matters because groups nest. {ga1, ol2} stops
	 * at the first rule, although it also fits the teleost and fish rules. {hg19, mm9, md5} fails
	 * the primate-rodent and eutherian rules (md5) and gets "Mammalian-only ... \t4".
	 */
	public String annotateSpeciesCollection(Collection<String> species, String consLevel) throws IOException {
		
		Set<String> fishSpecies = new TreeSet<String> (Arrays.asList("dr7","ot2","ga1","ol2","lo1"));
		Set<String> teleostSpecies = new TreeSet<String> (Arrays.asList("dr7","ot2","ga1","ol2"));
		Set<String> nozebrafishSpecies = new TreeSet<String> (Arrays.asList("ot2","ga1","ol2"));		
		Set<String> blizardSpecies = new TreeSet<String> (Arrays.asList("gg4","ac2"));
		Set<String> carnivoraSpecies = new TreeSet<String> (Arrays.asList("cf3","mf1"));
		Set<String> sheepCarnivoraSpecies = new TreeSet<String> (Arrays.asList("cf3","oa3","mf1"));		
		Set<String> catarrhiniSpecies = new TreeSet<String> (Arrays.asList("hg19","rm3"));
		Set<String> primateSpecies = new TreeSet<String> (Arrays.asList("hg19","rm3","cj3"));
		Set<String> rodentSpecies = new TreeSet<String> (Arrays.asList("oc2","mm9"));

		Set<String> humanRodentSpecies = new TreeSet<String> (Arrays.asList("hg19","rm3","cj3","mm9","oc2"));
		Set<String> eutherianSpecies = new TreeSet<String> (Arrays.asList("hg19","cj3","mm9","oc2","cf3","rm3","oa3","mf1"));
		Set<String> mammalSpecies = new TreeSet<String> (Arrays.asList("hg19","cj3","mm9","oc2","cf3","md5","rm3","oa3","mf1"));
		
		// An empty subtraction means every key of species belongs to the group.
		if (CollectionUtil.getSubtraction(species,nozebrafishSpecies).isEmpty()){
			return "Teleost, but not zebrafish, specific " + consLevel  +	"\t1";
		}else
		
		if (CollectionUtil.getSubtraction(species,teleostSpecies).isEmpty()){
			return "Teleost, specific " + consLevel  +	"\t1";
		}else
	
		if (CollectionUtil.getSubtraction(species,fishSpecies).isEmpty()){
			return "Fish-specific " + consLevel  +	"\t2";
		}else 

		if (CollectionUtil.getSubtraction(species,rodentSpecies).isEmpty()){
			return "Rodent-specific " + consLevel  + "\t1";
		}else 

		if (CollectionUtil.getSubtraction(species,catarrhiniSpecies).isEmpty()){
			return "Catarrhini-specific " + consLevel  + "\t0.5";
		}else 

		if (CollectionUtil.getSubtraction(species,primateSpecies).isEmpty()){
			return "Primate-specific " + consLevel  + "\t1";
		}else 
	
		if (CollectionUtil.getSubtraction(species,blizardSpecies).isEmpty()){
			return "Bird/Lizard-specific " + consLevel  + "\t1";
		}else 

		if (CollectionUtil.getSubtraction(species,carnivoraSpecies).isEmpty()){
			return "Carnivora-specific " + consLevel  + "\t1";
		}else 

		if (CollectionUtil.getSubtraction(species,sheepCarnivoraSpecies).isEmpty()){
			return "Laurasiatheria-specific " + consLevel  + "\t1";
		}else 

		if (CollectionUtil.getSubtraction(species,humanRodentSpecies).isEmpty()){
			return "Primate and rodent-only " + consLevel  + "\t2";
		}else

		if (CollectionUtil.getSubtraction(species,eutherianSpecies).isEmpty()){
			return "Eutherian-only " + consLevel  +	"\t3";
		}else

		if (CollectionUtil.getSubtraction(species,mammalSpecies).isEmpty()){
			return "Mammalian-only " + consLevel  +"\t4";
		}else

		if (CollectionUtil.getOverlap(species,fishSpecies).isEmpty() && !species.contains("xt3") && !species.contains("lc1")  && !species.contains("cm1")){
			return "Amniote-only " + consLevel  +	"\t5";
		}else

		if (CollectionUtil.getOverlap(species,fishSpecies).isEmpty() && !species.contains("cm1")){
			return "Lobe-fin-only " + consLevel  +"\t6";
		}else		

		if (!species.contains("cm1")){			
			return "Vertebrates wo/shark " + consLevel  +"\t7";
		}else
		
		return "Vertebrates w/shark " + consLevel  +"\t8";
		
	}
	
	/**
	 * On a Mac host, spec is ignored and unmasked lincRNA FASTA is written for a fixed list of 11
	 * assemblies. Otherwise, for the one assembly spec, it writes lincRNA and reconstructed-coding
	 * FASTA in two variants. The ".lincs.fa" and ".rcoding.fa" names are the inputs
	 * printBLASTCommands and printCodingCommands expect.
	 */
	public void fetchSequences(String spec) throws IOException {
		if (AnalyzeDevelopmentalTFs.isMac()) {
			LincUtils.fetchSequences(AnalyzeDevelopmentalTFs.loadLincs(TaxonomyUniverse.getMouse()), "/Volumes/grouplab-shared/data/mouse/sequence/mm9.masked.2bit", "lincs/mm9.lincs.unmasked.fa");
			LincUtils.fetchSequences(AnalyzeDevelopmentalTFs.loadLincs(TaxonomyUniverse.getChicken()), "/Volumes/grouplab-shared/data/chicken/sequence/galGal4.2bit", "lincs/gg4.lincs.unmasked.fa");
			LincUtils.fetchSequences(AnalyzeDevelopmentalTFs.loadLincs(TaxonomyUniverse.getFrog()), "/Volumes/grouplab-shared/data/xenopus/sequence/xenTro3.2bit", "lincs/xt3.lincs.unmasked.fa");
			LincUtils.fetchSequences(AnalyzeDevelopmentalTFs.loadLincs(TaxonomyUniverse.getStickleback()), "/Volumes/grouplab-shared/data/stickleback/sequence/gasAcu1.2bit", "lincs/ga1.lincs.unmasked.fa");
			LincUtils.fetchSequences(AnalyzeDevelopmentalTFs.loadLincs(TaxonomyUniverse.getTilapia()), "/Volumes/grouplab-shared/data/tilapia/sequence/oreNil2.2bit", "lincs/ot2.lincs.unmasked.fa");
			LincUtils.fetchSequences(AnalyzeDevelopmentalTFs.loadLincs(TaxonomyUniverse.getDog()), "/Volumes/grouplab-shared/data/dog/sequence/canFam3.2bit", "lincs/cf3.lincs.unmasked.fa");
			LincUtils.fetchSequences(AnalyzeDevelopmentalTFs.loadLincs(TaxonomyUniverse.getOpossum()), "/Volumes/grouplab-shared/data/opossum/sequence/monDom5.2bit", "lincs/md5.lincs.unmasked.fa");
			LincUtils.fetchSequences(AnalyzeDevelopmentalTFs.loadLincs(TaxonomyUniverse.getRabbit()), "/Volumes/grouplab-shared/data/rabbit/sequence/oryCun2.2bit", "lincs/oc2.lincs.unmasked.fa");
			LincUtils.fetchSequences(AnalyzeDevelopmentalTFs.loadLincs(TaxonomyUniverse.getLizard()), "/Volumes/grouplab-shared/data/lizard/sequence/anoCar2.2bit", "lincs/ac2.lincs.unmasked.fa");
			LincUtils.fetchSequences(AnalyzeDevelopmentalTFs.loadLincs(TaxonomyUniverse.getHuman()), "/Volumes/grouplab-shared/data/human/sequence/hg19.2bit", "lincs/hg19.lincs.unmasked.fa");
			LincUtils.fetchSequences(AnalyzeDevelopmentalTFs.loadLincs(TaxonomyUniverse.getZebrafish()), "/Volumes/grouplab-shared/data/zf/sequence/danRer7.2bit", "lincs/dr7.lincs.unmasked.fa");
		}else {
			LocatedGeneDb lincs = AnalyzeDevelopmentalTFs.loadLincs(AnalyzeDevelopmentalTFs.getSpeciesByKey(spec));
			LocatedGeneDb coding = AnalyzeDevelopmentalTFs.loadReconstructedCoding (spec);
			// The boolean picks the genome file for the ".fa" output (true) or the ".unmasked.fa"
			// output (false).
			LincUtils.fetchSequences(lincs, AnalyzeDevelopmentalTFs.getGenomeSequenceFile(spec, true), "/home/labs/grouplab/labuser/data/lincComp/" + spec+".lincs.fa");
			LincUtils.fetchSequences(lincs, AnalyzeDevelopmentalTFs.getGenomeSequenceFile(spec, false), "/home/labs/grouplab/labuser/data/lincComp/" + spec+".lincs.unmasked.fa");
			LincUtils.fetchSequences(coding, AnalyzeDevelopmentalTFs.getGenomeSequenceFile(spec, true), "/home/labs/grouplab/labuser/data/lincComp/" + spec+".rcoding.fa");
			LincUtils.fetchSequences(coding, AnalyzeDevelopmentalTFs.getGenomeSequenceFile(spec, false), "/home/labs/grouplab/labuser/data/lincComp/" + spec+".rcoding.unmasked.fa");
		}
	}		
		
	/**
	 * Counts species-group labels over homology clusters, for all clusters and for those
	 * containing hg19. Each label ends in "\t<level>", so the label and level fill the Key and
	 * Level header columns.
	 */
	public void annotateCodingConservationClusters () throws IOException {
		Map<String, Integer> countMap = new TreeMap<String,Integer>();
		Map<String, Integer> humanMap = new TreeMap<String,Integer>();
	
		for (String [] ensHomologCluster : OutputUtilities.readStringTable("ensHomologyClusters.txt", true)) {
			// Column 2 holds a bracketed, comma-separated list of assembly keys.
			List<String> mySpecies = Arrays.asList(ensHomologCluster[2].substring(1, ensHomologCluster[2].length() - 1).split(", "));
			String annot = annotateSpeciesCollection(mySpecies, "");
			
			CollectionUtil.incCountMap(countMap, annot);
			if (mySpecies.contains("hg19")) {
				CollectionUtil.incCountMap(humanMap, annot);
			}
		}
		
		BufferedWriter bw = OutputUtilities.openOutput("coding.stats.txt");
		bw.write("Key\tLevel\tType\tNumber\n");		
		for (String key : countMap.keySet()) {
			bw.write(key + "\tCounts\t" + countMap.get(key) + "\n");
			// A label never seen with hg19 has no entry in humanMap.
			bw.write(key + "\tOf human\t" + humanMap.get(key) + "\n");
		}
		bw.close();
	}
	
	
	/**
	 * Annotates the cluster table written by identifyClusters and writes summary counts. Per
	 * cluster it joins manual annotations and counts enriched tissues by the number of assemblies
	 * showing them. It classifies the cluster by how many assemblies' sequence-linked IDs look
	 * like host or antisense transcripts. It then labels the synteny-level, sequence-level and
	 * human sequence-level species sets with annotateSpeciesCollection. Column lookups use names
	 * such as "<spec>_manual", so specNames must match the names used to build the table.
	 */
	public void postProcessClustersTable(String [] specNames, String filename ) throws IOException {
		String [][] table = OutputUtilities.readStringTable(filename, true);
		System.out.println(table.length + " total clusters");
		BufferedWriter bw = OutputUtilities.openOutput(filename + ".annot.txt");
		
		List<String> headers = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		// The eight new header names match six written values, because each conservation label
		// already contains a tab before its level.
		bw.write("ManuallyCurated\tTissues\tMax common tissues\tType\tSyntenyCons\tSyntenyConsAge\tSequenceCons\tSequenceConsAge\t" + OutputUtilities.getLatestTableHeader() + "\n");
		
		Map<String, Integer> consGroups = new TreeMap<String,Integer>();
		
		TreeMap<String, Integer> typeCounts = new TreeMap<String, Integer>();
		Map<String, Map<String, Integer>> customCount = new TreeMap<String, Map<String,Integer>>();
		Map<String, Map<String, Integer>> testisCount = new TreeMap<String, Map<String,Integer>>();
		Map<String, Map<String, Integer>> brainCount = new TreeMap<String, Map<String,Integer>>();
		Map<String, SortedMap<Integer, Integer>> numSpeciesCount = new TreeMap<String, SortedMap<Integer,Integer>>();
		// Counters are keyed by the first word of each type: "All", "CodingAS" and
		// "ShortNonCodingHost".
		String[] types = new String [] {"All lincRNA", "CodingAS all", "CodingAS some", "ShortNonCodingHost all", "ShortNonCodingHost some"};
		Set<String> shortTypes = new TreeSet<String>();
		for (String type : types) {
			shortTypes.add(type.split(" ")[0]);
			customCount.put(type.split(" ")[0], new TreeMap<String, Integer>());
			brainCount.put(type.split(" ")[0], new TreeMap<String, Integer>());
			testisCount.put(type.split(" ")[0], new TreeMap<String, Integer>());
			numSpeciesCount.put(type.split(" ")[0], new TreeMap<Integer, Integer>());
		}
		Set<String> allTissues = new TreeSet<String>();
		Map<String, Integer> allBrain = new TreeMap<String, Integer>();
		Map<String, Integer> allTestis = new TreeMap<String, Integer>();

		for (String [] row : table) {
			int countHost = 0;
			int countAS = 0;
			int seqSimilarSpecies= Integer.parseInt(row [headers.indexOf("NSeqSimilarSpecies")]);
			String manuals = "";
			Map<String, Integer> tissues = new HashMap<String, Integer>();
			for (String specName : specNames) {
				if (!row [headers.indexOf(specName + "_manual")].isEmpty()) {
					manuals +=  row [headers.indexOf(specName + "_manual")] + " | ";
				}
				if (!row [headers.indexOf(specName + "_EnrichedTissues")].isEmpty()) {
					Set<String> myTissues = new HashSet<String>();
					for (String tissue : row [headers.indexOf(specName + "_EnrichedTissues")].split(", ")) {
						// Only the part before the first "." is kept, and the set makes each
						// tissue count once per assembly. Example: "Brain.adult, Brain.fetal" in
						// one assembly adds 1 to Brain.
						myTissues.add(tissue.split("\\.")[0]);
					}					
					for (String tissue : myTissues) {
						CollectionUtil.incCountMap(tissues, tissue);
					}
				}
				String ids = row [headers.indexOf(specName + "_seqSupported")];
				// Counts assemblies whose sequence-linked IDs contain these markers, not
				// individual transcripts.
				if (ids.indexOf("ShortNonCoding") > -1) {
					countHost++;
				}
				if (ids.indexOf("EnsASCoding") > -1) {
					countAS++;
				}
			}
			allTissues.addAll(tissues.keySet());
			
			// Host checks run before antisense checks, with a 30% threshold. Example: 3 host-like
			// assemblies out of 10 gives 0.3 and "ShortNonCodingHost some (3)".
			String type = "All lincRNA";
			if (seqSimilarSpecies == 0) {
				type = "Synteny only";
			}else if (countHost == seqSimilarSpecies) {
				type = "ShortNonCodingHost all";
				
			}else if (countHost > 0 && (float)countHost / seqSimilarSpecies >= 0.3) {
				type = "ShortNonCodingHost some" + " (" + countHost + ")";
			}else if (countAS == seqSimilarSpecies) {
				type = "CodingAS all";			
			}else if (countAS > 0 && (float)countAS / seqSimilarSpecies >= 0.3) {
				type = "CodingAS some" + " (" + countAS + ")";
			}
			// typeCounts keys include the "(n)" suffix, so "some" types split by count in the
			// global stats.
			CollectionUtil.incCountMap(typeCounts, type);
			
			
			String[] consCategories = new String [] {"", "", ""};
			// Slot 0 uses the extended Species column for synteny-level conservation; slots 1 and
			// 2 both use the sequence-linked column.
			String [] toks = new String [] {
					row [headers.indexOf("Species")].substring(1, row [headers.indexOf("Species")].length() - 1),
					row [headers.indexOf("SeqSimilarSpecies")].substring(1, row [headers.indexOf("SeqSimilarSpecies")].length() - 1),
					row [headers.indexOf("SeqSimilarSpecies")].substring(1, row [headers.indexOf("SeqSimilarSpecies")].length() - 1)
			};
			for (int k = 0; k <=2; k++) {				
				String consLevel = "";
				switch (k) {
				case  0 : 
					consLevel="Synteny";
					break;
				case  1 :
					consLevel="Sequence";
					break;
				case  2 :
					consLevel="SequenceHuman";
					break;
				}  
			Set<String> species = new TreeSet<String>(Arrays.asList(toks [k].split(", ")));
			if (k == 0 || k == 1) {
				consCategories [k] = annotateSpeciesCollection(species, consLevel);
			}else if (k == 2) {
				// The human-level label is set only when hg19 is among the sequence-linked
				// assemblies, and otherwise stays "" and is not counted.
				if (species.contains("hg19")) {
					consCategories [k] = annotateSpeciesCollection(species, consLevel);
				}
			}
			}
			
			CollectionUtil.incCountMap(customCount.get(type.split(" ")[0]), consCategories [0]);
			CollectionUtil.incCountMap(customCount.get(type.split(" ")[0]), consCategories [1]);
			if (!consCategories [2].equals("")) {
				CollectionUtil.incCountMap(customCount.get(type.split(" ")[0]), consCategories [2]);
			}
			// Histogram of sequence-linked assembly counts per short type.
			CollectionUtil.incCountMap(numSpeciesCount.get(type.split(" ")[0]), row [headers.indexOf("SeqSimilarSpecies")].split(", ").length);
			// Testis and brain counts match several tissue spellings by exact key.
			if (tissues.containsKey("Testis") || tissues.containsKey("TestisRinn") || tissues.containsKey("testis")) {
				CollectionUtil.incCountMap(testisCount.get(type.split(" ")[0]), consCategories [0]);
				CollectionUtil.incCountMap(testisCount.get(type.split(" ")[0]), consCategories [1]);
				CollectionUtil.incCountMap(allTestis, type.split(" ")[0]);
				
			}
			if (tissues.containsKey("Brain") || tissues.containsKey("Cbellum") || tissues.containsKey("Cortex") || tissues.containsKey("Olfact")
					 || tissues.containsKey("WBrainEmbryo")) {
				CollectionUtil.incCountMap(brainCount.get(type.split(" ")[0]), consCategories [0]);
				CollectionUtil.incCountMap(brainCount.get(type.split(" ")[0]), consCategories [1]);
				CollectionUtil.incCountMap(allBrain, type.split(" ")[0]);
			}

			CollectionUtil.incCountMap(consGroups, row [headers.indexOf("Species")]+"\t"+row [headers.indexOf("SeqSimilarSpecies")]);
			
			int maxCommonTissues = 0;			
			for (String tissue : tissues.keySet()) {
				maxCommonTissues = Math.max(maxCommonTissues, tissues.get(tissue));				
			}
			bw.write(manuals);
			bw.write("\t" + tissues.toString());
			bw.write("\t" + maxCommonTissues);			
			bw.write("\t" + type);			
			bw.write("\t" + consCategories [0] + "\t" + consCategories [1]);
			// The original row follows the new columns unchanged.
			for (String token : row) {
				bw.write("\t" + token);
			}
			bw.write("\n");
		}
		bw.close();

		System.out.println(allTissues);
		
		BufferedWriter bwStatsGlobal = OutputUtilities.openOutput(filename + ".annotStats.txt");

		for (String type : typeCounts.keySet()) {
			bwStatsGlobal.write(type + "\t" + typeCounts.get(type) + "\n");
		}		
		for (String type : shortTypes) { 
			bwStatsGlobal.write(type + "\t" + "Brain clusters" + "\t" + allBrain.get(type) + "\n");
			bwStatsGlobal.write(type + "\t" + "Testis clusters" + "\t" + allTestis.get(type) + "\n");					
			// One file per short type listing each label with its overall, brain and testis
			// counts; a label absent from a subgroup gets an empty cell.
			BufferedWriter bwStats = OutputUtilities.openOutput(filename + "." + type+".annotStats.txt");
			bwStats.write("Type\tAge\tGroup\tCount\tBrain-specific\tTestis-specific\n");
			for (String custom : customCount.get(type.split(" ")[0]).keySet()) {
				bwStats.write(custom + "\t" + customCount.get(type.split(" ")[0]).get(custom) + "\t" +
									 (brainCount.get(type.split(" ")[0]).containsKey(custom) ? brainCount.get(type.split(" ")[0]).get(custom) : "") + "\t" +
									 (testisCount.get(type.split(" ")[0]).containsKey(custom) ? testisCount.get(type.split(" ")[0]).get(custom) : "") + "\n");
			}
			bwStats.close();
			
			bwStatsGlobal.write(type + "\t" + "Number of species" + "\n");					
			for (int num : numSpeciesCount.get(type).keySet()) {
				bwStatsGlobal.write(type + "\t" + num + " species\t" + numSpeciesCount.get(type).get(num) + "\n");					
			}
		}
		bwStatsGlobal.close();
		
	}
	
	/**
	 * Reads a gzip Compara gene-member dump and keeps rows whose column 3 is "ENSEMBLGENE" and
	 * whose column 4 equals the species' taxon ID. It maps member ID (column 0) to stable gene ID
	 * (column 1) and back. A repeated gene ID keeps its last member ID.
	 */
	protected void loadMembership (String filename, Species species, Map<Integer, String> member2gene, Map<String, Integer> gene2member) throws IOException {
		String strTaxa1 = String.valueOf(species.getTaxaID());
		BufferedReader br = OutputUtilities.openGZipInput(filename);
		String line = "";
		String [] toks = new String [6];
		while ((line = br.readLine()) != null) {
			Strings.splitIntoBuffer(line, "\t", toks);
			if (!toks [3].equals("ENSEMBLGENE") || !toks [4].equals(strTaxa1)) continue;
			int memberID = Integer.parseInt(toks [0]);			
			member2gene.put(memberID, toks [1]);
			gene2member.put(toks [1], memberID);
		}
		br.close();
		System.out.println(member2gene.size() + " members");
		System.out.println(gene2member.size() + " genes");
	}
	
	

	/**
	 * Like loadMembership but over all species in one pass: members of taxaStr go to member2gene,
	 * and every other gene member's taxon ID goes to member2species for loadHomologySpecies.
	 */
	protected void loadMembershipAll (String filename, String taxaStr, Map<Integer, String> member2gene, Map<Integer, Integer> member2species) throws IOException {
		BufferedReader br = OutputUtilities.openGZipInput(filename);
		String line = "";
		String [] toks = new String [6];
		while ((line = br.readLine()) != null) {
			Strings.splitIntoBuffer(line, "\t", toks);
			if (!toks [3].equals("ENSEMBLGENE")) continue;
			int memberID = Integer.parseInt(toks [0]);			
			if (toks [4].equals(taxaStr)) {
				member2gene.put(memberID, toks [1]);				
			}else {
				member2species.put(memberID, Integer.parseInt(toks [4]));
			}
		}
		br.close();
		System.out.println(member2gene.size() + " members");
		return;
	}
	
	
	/**
	 * Reads homology_member rows (homology ID in column 0, member ID in column 1) and groups, per
	 * homology, the members that appear in memberToGene.
	 */
	protected Map<Integer, Set<Integer>> loadHomologyMembership (String filename, Map<Integer, String> memberToGene) throws IOException {
		Map<Integer, Set<Integer>> outMap = new HashMap<Integer, Set<Integer>>();
		BufferedReader br = OutputUtilities.openGZipInput(filename);
		String line = "";
		String [] toks = new String [6];	
		
		while ((line = br.readLine()) != null) {
			Strings.splitIntoBuffer(line, "\t", toks);
			int memberID = Integer.parseInt(toks [1]);
			if (memberToGene.containsKey(memberID)) {
				int homologyID = Integer.parseInt(toks [0]);
				CollectionUtil.addToMultiMap(homologyID, memberID, outMap);
			}
		}
		br.close();
		
		return outMap;
	}
	
	
	
	/**
	 * Reads the file twice. The first pass finds homologies containing a relevant member; the
	 * second records that member in homology2member and the other member's taxon in the returned
	 * map. With several non-relevant members, the last one read wins.
	 */
	protected Map<Integer, Integer> loadHomologySpecies (String filename, Set<Integer> relevantMembers, Map<Integer, Integer> homology2member, Map<Integer, Integer> member2species) throws IOException {
		Map<Integer, Integer> outMap = new HashMap<Integer, Integer>();
		BufferedReader br = OutputUtilities.openGZipInput(filename);
		String line = "";
		String [] toks = new String [6];
		
		Set<Integer> relevantHomologies = new HashSet<Integer>();
		
		// first pass: collect homologies that involve one of the relevant members
		while ((line = br.readLine()) != null) {
			Strings.splitIntoBuffer(line, "\t", toks);
			int memberID = Integer.parseInt(toks [1]);
			if (relevantMembers.contains(memberID)) {
				relevantHomologies.add(Integer.parseInt(toks[0]));
			}
		}
		System.out.println(relevantHomologies.size() + " relevant homologies");
		
		br.close();
		br = OutputUtilities.openGZipInput(filename);
		line = "";
		
		// second pass: map each relevant homology to its member and to the other species
		while ((line = br.readLine()) != null) {
			Strings.splitIntoBuffer(line, "\t", toks);
			int homologyID = Integer.parseInt(toks [0]);
			if (!relevantHomologies.contains(homologyID)) continue;
			int memberID = Integer.parseInt(toks [1]);
			if (relevantMembers.contains(memberID)) {
				homology2member.put(homologyID, memberID);
			}else {
				// A member absent from member2species, such as a non-gene member, stores null for
				// its homology.
				outMap.put(homologyID, member2species.get(memberID));
			}
		}
		br.close();
		
		return outMap;
	}	

	/**
	 * Writes every ortholog gene pair between two species from Compara dumps. Both species'
	 * memberships are loaded from the gene_member dump. Homologies with at least one member of
	 * each species are kept when their description (column 2) contains "ortholog", and the cross
	 * product of their gene IDs is written with that description.
	 */
	public void fetchEnsemblPanHomologs (String dir, Species species1, Species species2, String specName1, String specName2) throws IOException {

		BufferedWriter bw = OutputUtilities.openOutput(specName1 + "_" + specName2 + "_ensHomologs.txt");

			Map<Integer, String> member2gene1 = new HashMap<Integer,String>();
			Map<String, Integer> gene2members1 = new HashMap<String,Integer>();
			loadMembership (dir + "gene_member.txt.gz", species1, member2gene1, gene2members1);
			
			Map<Integer, String> member2gene2 = new HashMap<Integer,String>();
			Map<String, Integer> gene2members2 = new HashMap<String,Integer>();
			loadMembership (dir + "gene_member.txt.gz", species2, member2gene2, gene2members2);
			
			Map<Integer, Set<Integer>> homologies1 = loadHomologyMembership(dir + "homology_member.txt.gz", member2gene1);
			Map<Integer, Set<Integer>> homologies2 = loadHomologyMembership(dir + "homology_member.txt.gz", member2gene2);
			
			BufferedReader br = OutputUtilities.openGZipInput(dir + "homology.txt.gz");
			String line = "";
			String [] toks = new String [6];
			
			Set<String> allIDs1 = new HashSet<String>();
			Set<String> allIDs2 = new HashSet<String>();
			while ((line = br.readLine()) != null) {
				Strings.splitIntoBuffer(line, "\t", toks);
				if (toks [2].indexOf("ortholog") == -1) continue;
				int homologyID = Integer.parseInt(toks [0]);
				// Homologies lacking a member of either species cannot yield a pair.
				if (!homologies1.containsKey(homologyID) || !homologies2.containsKey(homologyID)) {
					continue;
				}
				Set<Integer> memberIDs1 = homologies1.get(homologyID);
				Set<Integer> memberIDs2 = homologies2.get(homologyID);

				Set<String> names1 = TranslationUtilities.translateGeneric(memberIDs1, member2gene1);
				Set<String> names2 = TranslationUtilities.translateGeneric(memberIDs2, member2gene2);
				
				// A one-to-many homology writes one line per combination. Example: one gene
				// against two genes gives two lines.
				for (String name1 : names1) {
					for (String name2 : names2) {
						bw.write(name1.toString() + "\t" + name2.toString() + "\t" + toks[2] + "\n");
						allIDs1.add(name1);
						allIDs2.add(name2);
					}
				}
			}
			System.out.println(allIDs1.size() + " " + specName1 + " ENSGs had homologs with " + allIDs2.size() + " " + specName2 + " ENSGs");
			bw.close();
			br.close();

	}

	
	/**
	 * Groups each gene's species list by taxonomic group. The species file rows are id, name,
	 * group. The gene rows are gene, count and a bracketed id list, the format fetchEnsemblStats
	 * writes. Each group gets a count and a percentage of that group's size.
	 */
	public void analyzeSpeciesList(String geneStatsFile, String speciesFile, String outFile) throws IOException {
		Map<String, String> species2group = new HashMap<String, String>();
		Map<String, String> species2name = new HashMap<String, String>();
		Map<String, Set<String>> group2species = new TreeMap<String, Set<String>>();
		Map<String, Integer> group2total = new TreeMap<String, Integer>();


		for (String[] row : OutputUtilities.readStringTable(speciesFile, false)) {
			species2group.put(row [0], row [2]);
			species2name.put(row [0], row [1]);
			CollectionUtil.addToMultiMap(row [2], row [0], group2species);
			CollectionUtil.incCountMap(group2total, row [2]);
		}
		
		BufferedWriter bw = OutputUtilities.openOutput(outFile);
		bw.write("Gene\tTotalSpecies");
		for (String group :  group2species.keySet()) {
			bw.write("\t" + group);
			bw.write("\t" + group + ".frac");
		}
		bw.write("\n");
		
		for (String [] row : OutputUtilities.readStringTable(geneStatsFile, false)) {
			int specs = Integer.parseInt(row [1]);
			// Genes with no species get only their two input columns.
			if (specs == 0) {
				bw.write(row[0] + "\t" + row [1] + "\n");
				continue;
			}
			bw.write(row[0] + "\t" + row [1]);

			Map<String, Integer> group2count = new HashMap<String,Integer>();

			for (String speciesInd : row [2].substring(1, row [2].length() - 1).split(", ")) {
				// A species ID missing from the species file is counted under a null group, which
				// no output column reads.
				CollectionUtil.incCountMap(group2count, species2group.get(speciesInd));
			}
			
			for (String group :  group2species.keySet()) {
								bw.write("\t" +	(group2count.containsKey(group) ? group2count.get(group) : "0"));
								// Example: 3 species of a 12-member group give 25.00.
								bw.write("\t" + String.format("%3.2f", (float)100 * (group2count.containsKey(group) ?
											group2count.get(group) : 0) / group2total.get(group)));
			}
			
			bw.write("\n");
		}
		
		
		bw.close();
		
	}
	
	/**
	 * Counts, for each gene of one species, the set of other taxa where it has an ortholog.
	 * Members are loaded, then the partner taxon of each homology, then orthologs are filtered
	 * from the homology dump. It writes "<specName>_geneStats.txt" and prints each taxon seen with
	 * its name.
	 */
	public void fetchEnsemblStats (String dir, Species species, String specName) throws IOException {
		String specStr = String.valueOf(species.getTaxaID());
		Map<Integer, String> member2gene = new HashMap<Integer,String>();
		Map<Integer, Integer> homology2member = new HashMap<Integer,Integer>();
	
		Map<Integer, Integer> member2species = new HashMap<Integer,Integer>();
		loadMembershipAll (dir + "gene_member.txt.gz", specStr, member2gene, member2species);
		System.out.println("Loaded gene info for " + String.format("%,d", member2gene.size()));
		System.out.println("Loaded species membership for " + String.format("%,d", member2species.size()));

		Map<String, String> taxa2name = TranslationUtilities.loadMapping(dir + "ncbi_taxa_name.txt.gz", "\t", 1, 2, null, null, CompressionType.GZIP);
		System.out.println("Loaded species names for " + String.format("%,d", taxa2name.size()));

		Map<Integer, Integer> homology2species = loadHomologySpecies(dir + "homology_member.txt.gz", member2gene.keySet(), homology2member, member2species);
		System.out.println("Loaded homology membership for " + String.format("%,d", homology2species.size())
				);
		System.out.println("Loaded homology assignments for " + String.format("%,d", homology2member.size()) + " genes");
		
		
		BufferedReader br = OutputUtilities.openGZipInput(dir + "homology.txt.gz");
		String line = "";
		String [] toks = new String [6];
		Map<String, Set<Integer>> gene2taxa = new HashMap<String, Set<Integer>>();
		while ((line = br.readLine()) != null) {
			Strings.splitIntoBuffer(line, "\t", toks);
			if (toks [2].indexOf("ortholog") == -1) continue;
			int homologyID = Integer.parseInt(toks [0]);
			if (!homology2species.containsKey(homologyID)) continue;
			// Every homology2species key passed loadHomologySpecies' first-pass filter, so
			// homology2member holds its target member and the unboxing cannot meet null.
			int memberID = homology2member.get(homologyID);
			CollectionUtil.addToMultiMap(member2gene.get(memberID), homology2species.get(homologyID), gene2taxa);
		}
		br.close();
		
		System.out.println("Will write stats for " + gene2taxa.size() + " genes");
		Set<Integer> taxaInds = new TreeSet<Integer>();
		BufferedWriter bw = OutputUtilities.openOutput(specName + "_geneStats.txt");
		for (String gene : gene2taxa.keySet()) {
			// Rows are gene, taxon count and bracketed taxon set, the input analyzeSpeciesList
			// expects.
			bw.write(gene + "\t" + gene2taxa.get(gene).size() + "\t" + gene2taxa.get(gene) + "\n");
			taxaInds.addAll(gene2taxa.get(gene));
		}
		
		for (int taxaInd : taxaInds) {
			System.out.println(taxaInd + "\t" + taxa2name.get(String.valueOf(taxaInd)));
		}
		
		bw.close();
	}
	
	/**
	 * Same pairing as fetchEnsemblPanHomologs, except that useGeneMember picks between the
	 * gene_member and member dumps for membership.
	 */
	public void fetchEnsemblHomologs (String dir, Species species1, Species species2, String specName1, String specName2, boolean useGeneMember) throws IOException {

		BufferedWriter bw = OutputUtilities.openOutput(specName1 + "_" + specName2 + "_ensHomologs.txt");

			Map<Integer, String> member2gene1 = new HashMap<Integer,String>();
			Map<String, Integer> gene2members1 = new HashMap<String,Integer>();
			if (useGeneMember) {
				loadMembership (dir + "gene_member.txt.gz", species1, member2gene1, gene2members1);
			}else {
				loadMembership (dir + "member.txt.gz", species1, member2gene1, gene2members1);							
			}
			
			Map<Integer, String> member2gene2 = new HashMap<Integer,String>();
			Map<String, Integer> gene2members2 = new HashMap<String,Integer>();
			if (useGeneMember) {
				loadMembership (dir + "gene_member.txt.gz", species2, member2gene2, gene2members2);
			}else {
				loadMembership (dir + "member.txt.gz", species2, member2gene2, gene2members2);				
			}
			
			Map<Integer, Set<Integer>> homologies1 = loadHomologyMembership(dir + "homology_member.txt.gz", member2gene1);
			Map<Integer, Set<Integer>> homologies2 = loadHomologyMembership(dir + "homology_member.txt.gz", member2gene2);
			
			BufferedReader br = OutputUtilities.openGZipInput(dir + "homology.txt.gz");
			String line = "";
			String [] toks = new String [6];
			
			Set<String> allIDs1 = new HashSet<String>();
			Set<String> allIDs2 = new HashSet<String>();
			while ((line = br.readLine()) != null) {
				Strings.splitIntoBuffer(line, "\t", toks);
				if (toks [2].indexOf("ortholog") == -1) continue;
				int homologyID = Integer.parseInt(toks [0]);
				if (!homologies1.containsKey(homologyID) || !homologies2.containsKey(homologyID)) {
					continue;
				}
				Set<Integer> memberIDs1 = homologies1.get(homologyID);
				Set<Integer> memberIDs2 = homologies2.get(homologyID);

				Set<String> names1 = TranslationUtilities.translateGeneric(memberIDs1, member2gene1);
				Set<String> names2 = TranslationUtilities.translateGeneric(memberIDs2, member2gene2);
				
				for (String name1 : names1) {
					for (String name2 : names2) {
						bw.write(name1.toString() + "\t" + name2.toString() + "\t" + toks[2] + "\n");
						allIDs1.add(name1);
						allIDs2.add(name2);
					}
				}
			}
			System.out.println(allIDs1.size() + " " + specName1 + " ENSGs had homologs with " + allIDs2.size() + " " + specName2 + " ENSGs");
			bw.close();
			br.close();

	}

	/**
	 * Builds a per-gene conservation table for one GTF. For every gene, each transcript's BLAST,
	 * WGA and synteny hits are gathered per assembly. The regions with sequence similarity are
	 * unified and compared with the gene's unified exons. Sequence+synteny is flagged when a
	 * partner ID appears in both a sequence set and the synteny set. Assembly order comes from
	 * specFile, and slot i of every hit array refers to the same row.
	 */
	public void analyzeDirectOrthologs (String gtfFile, String base, String specFile, String outFile) throws IOException {
		AbstractList<String> names = new ArrayList<String>();
		AbstractList<String> fullNames = new ArrayList<String>();
		AbstractList<String> syntenyNames = new ArrayList<String>();
		
		Map<String, String> specMap = new TreeMap<String, String>();
		
		Map<String, LocatedGeneDb> specToGeneDb = new TreeMap<String, LocatedGeneDb>();
		Map<String, String> name2name = new HashMap<String, String>();
		
		// Spec rows: column 0 full name, 1 short key, 2 WGA report label, 4 synteny file key, and
		// an optional GTF path in column 5. Column 3 is not read.
		for (String [] specRow : OutputUtilities.readStringTable(specFile, false)) {
			name2name.put(specRow [1], specRow[0]);
			
			fullNames.add(specRow[0]);
			syntenyNames.add(specRow [4]);
			names.add(specRow[1]);
			// Maps report label to short key; loadWGADirect inverts it to find each key's column.
			specMap.put(specRow [2], specRow[1]);
			if (specRow.length >= 6) {
				Map<String, Set<LocatedGene>> temp = new HashMap<String, Set<LocatedGene>>();
				specToGeneDb.put(specRow[1], LincUtils.parseCuffMergeGTF(specRow[5], CompressionType.UNCOMPRESSED, temp));
			}
		}
		
		System.out.println("Loading BLAST hits");
		Map<String, Map<String, AbstractList<int []>>[]> blastHits = loadBLASTDirect(base, names);
		System.out.println("Loading Synteny hits");
		Map<String, TreeSet<String>[]> syntenyHits = loadSyntenyDirect(base, syntenyNames);  
		System.out.println("Loading WGA hits");
		Map<String, TreeMap<String, TreeSet<Integer>>[]> wgaHits = loadWGADirect (base + ".wga.txt", names, specMap);
		
		System.out.println("Loading GTF");
		Map<String, Set<LocatedGene>> geneToTrans = new HashMap<String, Set<LocatedGene>>();
		Map<String, String> transToGene = new HashMap<String, String>();
		
		// geneToTrans is filled by the parser, and db holds the same transcripts by ID for the
		// coordinate lookups below.
		LocatedGeneDb db = LincUtils.parseCuffMergeGTF(gtfFile, CompressionType.UNCOMPRESSED, geneToTrans);
		
		BufferedWriter bw = OutputUtilities.openOutput(outFile);
		
		Map<String, Integer> blastCount = new TreeMap<String, Integer>();
		Map<String, Integer> wgaCount = new TreeMap<String, Integer>();
		Map<String, Integer> syntenyCount = new TreeMap<String, Integer>();
		Map<String, Integer> seqSyntenyCount = new TreeMap<String, Integer>();
		
		// Fixed columns come first, then nine columns per assembly in names order, using full
		// names from column 0.
		bw.write("GeneId\tSymbol\tType\tTranscriptsWithConservation\tNonredundantExons\tSpeciesWithSeqOrthologs\tSpeciesWithBLAST\tSpeciesWithWGA\tSpeciesWithSynteny\tSpeciesWithSequenceAndSynteny");
		for (int i = 0; i < names.size(); i++) {
			bw.write("\t" + name2name.get(names.get(i)) + " BLAST");
			bw.write("\t" + name2name.get(names.get(i)) + " WGA");
			bw.write("\t" + name2name.get(names.get(i)) + " Synteny");
			bw.write("\t" + name2name.get(names.get(i)) + " Sequence+Synteny");
			bw.write("\t" + name2name.get(names.get(i)) + " Sequence region number");
			bw.write("\t" + name2name.get(names.get(i)) + " Sequence regions");
			bw.write("\t" + name2name.get(names.get(i)) + " Sequence exon number");
			bw.write("\t" + name2name.get(names.get(i)) + " Sequence exons");
			bw.write("\t" + name2name.get(names.get(i)) + " conserved region length");
		}
		bw.write("\n");
		
		for (String geneId : geneToTrans.keySet()) {
			TreeSet [] myBLAST = new TreeSet[names.size()];
			TreeSet [] myWGA = new TreeSet[names.size()];
			TreeSet [] mySynteny = new TreeSet[names.size()];
			TreeSet [] mySeqSyn = new TreeSet[names.size()];
			
			Set<String> myBlastSpecs = new TreeSet<String>();
			AbstractList<long []> myBlastRegions = new ArrayList<long[]>();
			AbstractList<long []> myWGARegions = new ArrayList<long[]>();
			
			Set<String> myWGASpecs = new TreeSet<String>();
			Set<String> mySyntenySpecs = new TreeSet<String>();
			Set<String> mySeqSynSpecs = new TreeSet<String>();
			
			Set<String> symbols = new TreeSet<String>();
			Set<String> types = new TreeSet<String>();
			
			Set<String> transIDs = new TreeSet<String>();
			
			AbstractList[] regionsWithSequenceSimilarity = new AbstractList[names.size()];
			
			AbstractList<long []> myExons = new ArrayList<long[]>();
			for (LocatedGene trans : geneToTrans.get(geneId)) {
				myExons.addAll(trans.getExons());
				
				if (trans.getProp("gene_name") != null && !trans.getProp("gene_name").equals("")) {
					symbols.add(trans.getProp("gene_name"));
				}

				if (trans.getProp("gene_type") != null && !trans.getProp("gene_type").equals("")) {
					types.add(trans.getProp("gene_type"));
				}

				for (int i = 0; i < names.size(); i++) {
					if (regionsWithSequenceSimilarity [i] == null) {
						regionsWithSequenceSimilarity [i] = new ArrayList<long[]>();
					}
					// Cleared for each transcript and assembly, so only this transcript's regions
					// are added to regionsWithSequenceSimilarity[i] at the end.
					myBlastRegions.clear();
					myWGARegions.clear();
					
					String name = names.get(i);
					LocatedGeneDb otherDb = specToGeneDb.get(name);
					
					if (blastHits.containsKey(trans.getIdentifier()) &&
							blastHits.get(trans.getIdentifier())[i] != null) {
						if (myBLAST[i] == null) {
							myBLAST[i] = new TreeSet<String>();
						}
						
						for (String blastHit : blastHits.get(trans.getIdentifier())[i].keySet()) {
							myBLAST[i].add(blastHit);
							for ( int [] blastRegion : blastHits.get(trans.getIdentifier())[i].get(blastHit)) {
								// BLAST gives mature positions, turned into genomic exon pieces of
								// this transcript; the transcript must resolve in db.
								myBlastRegions.addAll(db.getGeneByID(trans.getIdentifier()).getExonsForMaturePositions(blastRegion[0], blastRegion[1]));
							}
						}
						myBlastSpecs.add(names.get(i));
						transIDs.add(trans.getIdentifier());
					}
					
					if (wgaHits.containsKey(trans.getIdentifier()) &&
							wgaHits.get(trans.getIdentifier())[i] != null) {

						if (myWGA[i] == null) {
							myWGA[i] = new TreeSet<String>();
						}
						for (String wgaHit : wgaHits.get(trans.getIdentifier())[i].keySet()) {
							myWGA[i].add(wgaHit);
							for (int exonInd : wgaHits.get(trans.getIdentifier())[i].get(wgaHit)) {
								// WGA hits give exon indices of the transcript, used directly as
								// genomic exon intervals.
								myWGARegions.add(db.getGeneByID(trans.getIdentifier()).getExon(exonInd));
							}
						}
						myWGASpecs.add(names.get(i));
						transIDs.add(trans.getIdentifier());
					}
						
					if (syntenyHits.containsKey(trans.getIdentifier()) &&
							syntenyHits.get(trans.getIdentifier())[i] != null) {

						if (mySynteny[i] == null) {
							mySynteny[i] = new TreeSet<String>();
						}
						mySynteny[i].addAll(syntenyHits.get(trans.getIdentifier())[i]);
						mySyntenySpecs.add(names.get(i));
						transIDs.add(trans.getIdentifier());
					}
						
					// The overlap uses sets gathered across the gene's transcripts so far, so a
					// later transcript can complete a match an earlier one started.
					if (myBLAST[i] != null && mySynteny[i] != null && CollectionUtil.sizeOverlap(mySynteny[i], myBLAST[i]) > 0) {
						if (mySeqSyn[i] == null) {
							mySeqSyn[i] = new TreeSet<String>();
						}
						mySeqSyn[i].addAll(CollectionUtil.getOverlap(mySynteny[i], myBLAST[i]));
						mySeqSynSpecs.add(names.get(i));
					}

					if (myWGA[i] != null && mySynteny[i] != null && CollectionUtil.sizeOverlap(mySynteny[i], myWGA[i]) > 0) {
						if (mySeqSyn[i] == null) {
							mySeqSyn[i] = new TreeSet<String>();
						}
						mySeqSyn[i].addAll(CollectionUtil.getOverlap(mySynteny[i], myWGA[i]));
						mySeqSynSpecs.add(names.get(i));
					}

					// Regions from every transcript accumulate per assembly and are unified only
					// when written.
					regionsWithSequenceSimilarity [i].addAll(myBlastRegions);
					regionsWithSequenceSimilarity [i].addAll(myWGARegions);
				}
			}
			
			AbstractList<long []> nrExons = new ArrayList<long[]>();
			// Exons of all transcripts are unified, so NonredundantExons counts distinct exonic
			// blocks of the gene.
			LincUtils.unifyRegions(nrExons, myExons);
			
			// SpeciesWithSeqOrthologs is the union of BLAST and WGA assemblies; all species
			// columns are translated to full names and sorted.
			bw.write(geneId + "\t" + symbols + "\t" + types + "\t" + transIDs + 
						"\t" + nrExons.size() + "\t" + new TreeSet(TranslationUtilities.translate(CollectionUtil.getUnion(myBlastSpecs, myWGASpecs), name2name)) +
						"\t" + new TreeSet(TranslationUtilities.translate(myBlastSpecs, name2name)) +
						"\t" + new TreeSet(TranslationUtilities.translate(myWGASpecs, name2name)) +
						"\t" + new TreeSet(TranslationUtilities.translate(mySyntenySpecs, name2name)) +					
						"\t" + new TreeSet(TranslationUtilities.translate(mySeqSynSpecs, name2name))
						
			);
			
			for (String spec : myBlastSpecs) {
				CollectionUtil.incCountMap(blastCount, spec);
			}

			for (String spec : myWGASpecs) {
				CollectionUtil.incCountMap(wgaCount, spec);
			}

			for (String spec : mySyntenySpecs) {
				CollectionUtil.incCountMap(syntenyCount, spec);
			}

			for (String spec : mySeqSynSpecs) {
				CollectionUtil.incCountMap(seqSyntenyCount, spec);
			}
			
			for (int i = 0; i < names.size(); i++) {
				bw.write("\t" + (myBLAST [i] == null ? "" : myBLAST [i]));
				bw.write("\t" + (myWGA [i] == null ? "" : myWGA [i]));
				bw.write("\t" + (mySynteny [i] == null ? "" : mySynteny [i]));
				bw.write("\t" + (mySeqSyn [i] == null ? "" : mySeqSyn [i]));
				
				AbstractList<long []> nrRegions = new ArrayList<long[]>();
				LincUtils.unifyRegions(nrRegions, regionsWithSequenceSimilarity[i]);
				bw.write("\t" + nrRegions.size());
				bw.write("\t");
				int totalConservedSum = 0;
				Set<Integer> consNrExons = new TreeSet<Integer>();
				for (long[] regionWithSeqSim : nrRegions) {
					// Counts unified exons touched by any conserved region. Example: exons 100–200
					// and 500–600 with region 150–520 mark both exons.
					for (int nrExonInd = 0; nrExonInd < nrExons.size(); nrExonInd++) {
						long[] nrExon = nrExons.get(nrExonInd);
						if (LincUtils.getOverlap(regionWithSeqSim, nrExon) > 0) {
							consNrExons.add(nrExonInd);
						}
					}
					
					bw.write(regionWithSeqSim[0] + "-" + regionWithSeqSim[1] + ";");
					// Sums the lengths of unified regions, so an overlap between BLAST and WGA
					// regions is not counted twice.
					totalConservedSum+=regionWithSeqSim[1] - regionWithSeqSim[0];
				}
				bw.write("\t" + consNrExons.size());
				bw.write("\t");
				for (int consExonInd : consNrExons) {
					bw.write(nrExons.get(consExonInd)[0] + "-" + nrExons.get(consExonInd)[1] + ";");
				}
				bw.write("\t" + totalConservedSum);
			}
			
			bw.write("\n");
		}
		
		bw.close();
		
		// Prints, per assembly, how many genes had BLAST, WGA, synteny and sequence-plus-synteny
		// support; "0" when none.
		for (String spec : names) {
			System.out.println(spec + "\t" + name2name.get(spec) + "\t" +
								(blastCount.containsKey(spec) ? blastCount.get(spec) : "0") + "\t" +
								(wgaCount.containsKey(spec) ? wgaCount.get(spec) : "0") + "\t" +
								(syntenyCount.containsKey(spec) ? syntenyCount.get(spec) : "0") + "\t" +
								(seqSyntenyCount.containsKey(spec) ? seqSyntenyCount.get(spec) : "0")
								);
		}
		
	}
	
	
	/**
	 * Dispatches on args[0]. Comma-separated lists give assembly keys, and an unknown command does
	 * nothing.
	 */
	public static final void main(String[] args) throws IOException {
		AnalyzeLincOrthologs script = new AnalyzeLincOrthologs();

		if (args.length > 0) {
			// "analyze_stretches" expects type, BLAST root and two key lists; any type other than
			// "lincRNA" or "Coding" throws.
			if (args[0].equals("analyze_stretches")) {
				if (args[1].equals("lincRNA")) {
					script.analyzeConservedStretches(args[2], "lincRNA", args[3].split(","), args[4].split(","));
				} else if (args[1].equals("Coding")) {
					script.analyzeConservedStretches(args[2], "Coding", args[3].split(","), args[4].split(","));
				} else {
					throw new IllegalStateException("Unknown subset " + args[1]);
				}
			}
			
			if (args[0].equals("fetch")) {
				script.fetchSequences(args[1]);
			} else if (args[0].equals("analyze_species_list")) {
				script.analyzeSpeciesList(args[1], args[2], args[3]);
			} else if (args [0].equals("print_commands")) {
				script.printBLASTCommands();
			
			}else if (args [0].equals("print_coding_commands")) {
				script.printCodingCommands();
			
			}else if (args [0].equals("fetch_compara_stats")) {
				String dir = args [1];
	
				String specName = args [2];
				Species spec1 = AnalyzeDevelopmentalTFs.getSpeciesByKey(specName);
				script.fetchEnsemblStats(dir, spec1, specName);
			}
			
			else if (args [0].equals("fetch_ens_homologs")) {
				String dir = args [1];
	
				Species spec1 = AnalyzeDevelopmentalTFs.getSpeciesByKey(args [2]);
				Species spec2 = AnalyzeDevelopmentalTFs.getSpeciesByKey(args [3]);
				boolean useGeneMember = Boolean.parseBoolean(args[4]);
				script.fetchEnsemblHomologs(dir, spec1, spec2, args [2], args [3], useGeneMember);
			}

			else if (args [0].equals("fetch_pan_homologs")) {
				String dir = args [1];
	
				Species spec1 = AnalyzeDevelopmentalTFs.getSpeciesByKey(args [2]);
				Species spec2 = AnalyzeDevelopmentalTFs.getSpeciesByKey(args [3]);
				script.fetchEnsemblPanHomologs(dir, spec1, spec2, args [2], args [3]);
			}
			
			else if (args [0].equals("print_ens_homolog_commands")) {
				// Writes a csh file with one fetch_ens_homologs job per ordered pair, including
				// each species with itself, all with useGeneMember true.
				String [] species = args [1].split(",");
				 
				BufferedWriter bw = OutputUtilities.openOutput("fetch_all.csh");
				for (int i = 0; i < species.length; i++) {
					for (int j = 0; j < species.length; j++) {
						bw.write("bsub -R rusage[mem=10000] -o " + species [i] + "_" + species [j] +
								".log /home/labs/grouplab/shared/lib/run.csh scripts.lincs.AnalyzeLincOrthologs fetch_ens_homologs ./ " + species [i] + " " + species [j] + " TRUE\n");
					}
				}
				bw.close();
			}
		
			else if (args [0].equals("cluster")) {
				// postProcessClustersTable then reads the table just written, so args[1] must list
				// the same keys.
				script.identifyClusters(args [1].split(","), args [2], Boolean.parseBoolean(args [3]));
	
				script.postProcessClustersTable(args [1].split(","),args [2] );
				
			} else if (args [0].equals("cluster_annot")) {
				script.postProcessClustersTable(args [1].split(","),args [2] );

			} else if (args [0].equals("annotate_coding")) {
				script.annotateCodingConservationClusters();
				
			} else if (args [0].equals("analyze_direct")) {
				// Arguments are the GTF file, the base path for BLAST, synteny and WGA inputs, the
				// spec file and the output file.
				script.analyzeDirectOrthologs(args[1], args[2], args[3], args[4]);
			}

		}
	}

}
