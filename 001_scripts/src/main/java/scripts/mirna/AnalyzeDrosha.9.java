package scripts.mirna;
import edu.mitetix.compbio.geneorder.GenePositionInfo;
import edu.mitetix.compbio.mirna.ExtendedMiRNASequenceDB;
import edu.mitetix.compbio.mirna.ExtendedMiRNASequenceEntry;
import edu.mitetix.compbio.mirna.MirFamiliesDB;
import edu.mitetix.compbio.mirna.MirPositionsDB;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.sequence.TwoBitParser;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import scripts.ScriptBase;
import scripts.lincs.LincUtils;
import scripts.mirna.cons.AnalyzeTissueConservation;

/**
 * Script steps for relating miRNA hairpin positions to CLIP read sites, plus helpers that write
 * hairpin sequences, GFF, track files and miRNA sets.
 */
public class AnalyzeDrosha extends ScriptBase {
	public void extractSequences(String twoBitFile, String gffFile, String org) throws IOException {
		MirPositionsDB posDB = new MirPositionsDB(gffFile, MirPositionsDB.FileFormat.MIRBASE, null, null, false, false);
		BufferedWriter bw = OutputUtilities.openOutput("W:\\labuser\\mirdrosha\\mb17." + org + ".hairpinPlus20.fa");
		BufferedWriter bwPlus100 = OutputUtilities.openOutput("mirdrosha/mb17." + org + ".fa");
		File f = new File(twoBitFile);
		String curChr = null;

		LocatedGeneDb db = new LocatedGeneDb(TaxonomyUniverse.getHuman());

		TwoBitParser tbp = null;
		try {
			tbp = new TwoBitParser(f);
		} catch (Exception exp) {
			exp.printStackTrace();
			return;
		}

		for (String mir : posDB.getIds()) {
			GenePositionInfo pos = posDB.getPosition(mir);
			if (pos.getChromosome() != curChr) {
				try {
					tbp.close();
					tbp.setCurrentSequence(pos.getChromosome());
				} catch (Exception exp) {
					System.err.println(exp.getMessage());
					continue;
				}
			}
			AbstractList<long[]> exons = new ArrayList<long[]>();
			exons.add(new long[] {pos.getStart(), pos.getEnd()});
			db.addGene(new LocatedGene(mir, pos, mir, mir, 0, 0, exons, new HashMap<>()));
			// Hairpin plus about 20 bases on each side: start 1000 and length 80 give 121 bases
			// read from 979.
			String str = tbp.loadFragment(pos.getStart() - 21, (int) pos.getLength() + 41);
			if (pos.getOrientation() == '-') {
				// Reverse-complement before the T-to-U swap, so the minus-strand hairpin is
				// written 5' to 3' in RNA letters.
				str = AnalyzeTissueConservation.getDNAReverseComplement(str);
			}
			String strExtend = null;
			try {
				// The wider window adds about 100 bases per side; a failed read skips this miRNA
				// in both FASTA files, though it was already added to the BED database.
				strExtend = tbp.loadFragment(pos.getStart() - 101, (int) pos.getLength() + 201);
				if (pos.getOrientation() == '-') {
					strExtend = AnalyzeTissueConservation.getDNAReverseComplement(strExtend);
				}				
			} catch (IOException exp) {
				System.out.println("Error fetching " + (pos.getStart() - 101) + " " + (pos.getLength() + 201));
				exp.printStackTrace();
				continue;
			}
			bw.write(">" + mir + "\n" + str.replace("T", "U") + "\n");
			bwPlus100.write(">" + mir + " pos=" + pos.toString() + "\n" + strExtend.replace("T", "U") + "\n");
		}
		// Written after the loop so the BED holds every locus added above.
		LincUtils.writeBEDFile(db, "mirdrosha/" + org + ".mirbase.bed", "");
		bw.close();
		bwPlus100.close();
	}
	
	public void reformatBLASTOutput(String filename, String outFile) throws IOException {
		Set<String> seen = new TreeSet<String>();
		BufferedWriter bw = OutputUtilities.openOutput(outFile);
		for (String[] row : OutputUtilities.readStringTable(filename, false)) {
			String mir = row[0];
			String chr = row[1];
			// Exact text match on identity and on the BLAST tabular mismatch column, so only
			// perfect hits pass; "100" without decimals would be dropped.
			if (row[2].equals("100.00") && row[4].equals("0")) {
				// Only the first perfect hit per miRNA is kept, in file order.
				if (!seen.contains(mir)) {
					seen.add(mir);
					int start = Integer.parseInt(row[8]);
					int end = Integer.parseInt(row[9]);
					// Subject start after end means a minus-strand hit; min and max keep the GFF
					// start no larger than the end.
					bw.write(chr + "\t.\tmiRNA\t" + Math.min(start, end) + "\t" + Math.max(start, end) +
							 "\t.\t" + (start < end ? "+" : "-") + "\t.\tACC=\"MI\"; ID=\"" + mir + "\"\n");						
				}			
			}
		}
		bw.close();
	}
	
	public void analyzeSRSFs() throws IOException {
		analyzeCLIPAroundMiRNAs("SRSF3");
	}
	
	public void prepareWig(String name) throws IOException {
		BufferedWriter bwPos =  OutputUtilities.openOutput("W:\\ucsctracks\\mm9\\srsf\\" + name + ".pos.wig");
		BufferedWriter bwNeg =  OutputUtilities.openOutput("W:\\ucsctracks\\mm9\\srsf\\" + name + ".neg.wig");
		for (String[] parts : OutputUtilities.readStringTable("mirdrosha/" + name + ".counts.txt", false)) {
			long pos = Long.parseLong(parts[2]);
			int reads = Integer.parseInt(parts[3]);
			if (parts[1].charAt(0) == '+') {
				bwPos.write(parts[0] + "\t" + (pos - 1) + "\t" + pos + "\t" + reads + "\n");					
			} else {
				// Minus-strand sites are shifted two bases right of the plus layout and written
				// with negative values.
				bwNeg.write(parts[0] + "\t" + (pos + 1) + "\t" + (pos + 2) + "\t-" + reads + "\n");									
			}
		}
		bwPos.close();
		bwNeg.close();		
	}
	
	public void analyzeCLIPAroundMiRNAs(String name) throws IOException {
		int minReadsPerSite = 1;
		String famFile    = "mirdrosha/mb17.miFAM.dat";
		String datFile    = "mirdrosha/mb17.miRNA.dat";
		String posFile    = "mirdrosha/mb17.mm9.plus.gff";
		MirFamiliesDB famDB = new MirFamiliesDB(famFile, datFile);
		MirPositionsDB posDB = new MirPositionsDB(posFile, MirPositionsDB.FileFormat.MIRBASE, null, null, false, true);
		Set<String> selectedMirs = new HashSet<String>(OutputUtilities.readIds("mirdrosha/selectedMirs.txt"));
		String faFile = "mirdrosha/mm9.mb17.plus.fa";
		
		Map<String, Double> mir2expression = new HashMap<String, Double>();
		for (String[] parts : OutputUtilities.readStringTable("mirdrosha/P19.cloning.txt", true)){
			// Zero counts are skipped by text, so "0.0" still passes; a mature sequence adds its
			// count to every hairpin it belongs to.
			if (!parts[1].equals("0")) {
				for (String hairpin : famDB.getStemLoopsForMature(parts[0])) {
					CollectionUtil.incCountMapD(mir2expression, hairpin, Float.parseFloat(parts[1]));	
				}
			}

		}
		
		ExtendedMiRNASequenceDB db = new ExtendedMiRNASequenceDB(faFile, datFile, 4);

		BufferedWriter bwPres = OutputUtilities.openOutput("W:\\ucsctracks\\mm9.preMirs.bed");
		
		// per chromosome: [plus strand, minus strand] maps of 10kb bin -> position -> reads
		Map<String, Map<Long, Map<Long, Integer>>[]> bindMaps = 
				new HashMap<String, Map<Long, Map<Long, Integer>>[]>(); 
		for (String[] parts : OutputUtilities.readStringTable("mirdrosha/" + name + ".cdnas.txt", false)) {
			String chr = parts[0];
			if (!bindMaps.containsKey(chr)) {
				bindMaps.put(chr, new Map[] {
						new HashMap<Long, Map<Long, Integer>>(),
						new HashMap<Long, Map<Long, Integer>>()});
			}
			long pos = Long.parseLong(parts[2]);
			// 10 kb bins, e.g. position 123456 goes to bin 12, so each hairpin scans only the few
			// bins its window touches.
			long bin = pos / 10000;
			int reads = Integer.parseInt(parts[4]);
			if (reads < minReadsPerSite) {
				continue;
			}
			if (parts[1].charAt(0) == '+') {
				if (!bindMaps.get(chr)[0].containsKey(bin)) {
					bindMaps.get(chr)[0].put(bin, new HashMap<Long, Integer>());
				}
				// A repeated position on the same strand keeps the last read count.
				bindMaps.get(chr)[0].get(bin).put(pos, reads);
			} else {
				if (!bindMaps.get(chr)[1].containsKey(bin)) {
					bindMaps.get(chr)[1].put(bin, new HashMap<Long, Integer>());
				}
				bindMaps.get(chr)[1].get(bin).put(pos, reads);
			}
		}
		
		Map<String, String[]> mir2stats = new HashMap<String, String[]>();
		for (String[] parts : OutputUtilities.readStringTable("mirdrosha/mm9.allStats.txt", true)) {
			mir2stats.put(parts[0], parts);
		}
		
		TwoBitParser tbp = null;
		try {
			tbp = new TwoBitParser(new File("lincs/mm9.2bit"));
		} catch (Exception exp) {
			exp.printStackTrace();
			return;
		}

		
		Map<String, Set<String>> chr2mirs = new HashMap<String, Set<String>>();
		for (String mir : posDB.getIds()) {
			CollectionUtil.addToMultiMap(posDB.getPosition(mir).getChromosome(), mir, chr2mirs);
		}
		
		TreeMap<Long, Double> globalPoses3 = new TreeMap<Long, Double>(); 
		TreeMap<Long, Double> globalPoses5 = new TreeMap<Long, Double>(); 

		for (String chr : chr2mirs.keySet()) {
			try {
				tbp.close();
				tbp.setCurrentSequence(chr);
			} catch (Exception exp) {
				System.err.println(exp.getMessage());
				continue;
			}
			for (String mir : chr2mirs.get(chr)) {
				if (!selectedMirs.contains(mir)) {
					continue;
				}
				if (mir.equals("mmu-mir-15a")) {
					int i = 1;
				}
				ExtendedMiRNASequenceEntry entry = db.getEntry(mir);
				if (entry == null || !mir2stats.containsKey(mir)) {
					continue;
				}
				String[] stats = mir2stats.get(mir);
				String fseq = entry.getSeq();
				String pre = stats[8].replace("U", "T");
				// Bases of the extended sequence before and after the precursor, e.g. length 120
				// with a 60-base precursor at index 20 gives 20 and 40.
				int offset1 = fseq.indexOf(pre);
				int offset2 = fseq.length() - fseq.indexOf(pre) - pre.length();
				GenePositionInfo pos = posDB.getPosition(mir);
				long start = -1;
				long end = -1;
				if (pos.getOrientation() == '+'){
					start = pos.getStart() + offset1 - 2;
					end = pos.getEnd() - offset2 - 1;
				} else {
					start = pos.getEnd() - offset1;
					end = pos.getStart() + offset2 - 1;					
				}
				// On the minus strand start can exceed end, hence min and max.
				bwPres.write(chr + "\t" + Math.min(start, end) + "\t" + Math.max(start, end) + 
						"\t" + mir + "\t1000\n");

				int myTotalBinds = 0;
				int myDownstreamBinds = 0;
				long extStart = pos.getStart() - 20;
				long extEnd = pos.get3End() + 20;
				long midPoint = (pos.getStart() + pos.getEnd()) / 2;
				long startBin = extStart / 10000;
				long endBin = extEnd / 10000;
				int maxPosReads = 0;
				TreeMap<Long, Integer> allPosesRel3 = new TreeMap<Long, Integer>();
				TreeMap<Long, Integer> allPosesRel5 = new TreeMap<Long, Integer>();
				// Index 0 of each chromosome's map pair is the plus strand, 1 the minus strand.
				int strandind = pos.getOrientation() == '+' ? 0 : 1;
				AbstractList<Long> maxRelPos3cleave = new ArrayList<Long>();
				AbstractList<Long> maxRelPos5cleave = new ArrayList<Long>();
				AbstractList<Long> maxPoses = new ArrayList<Long>();
				for (long bin = startBin; bin <= endBin; ++bin) {
					if (!bindMaps.get(pos.getChromosome())[strandind].containsKey(bin)) {
						continue;
					}
					for (long bindPos : bindMaps.get(pos.getChromosome())[strandind].get(bin).keySet()) {
						if (bindPos >= extStart && bindPos <= extEnd) {
							int reads = bindMaps.get(chr)[strandind].get(bin).get(bindPos);
							
							long relPos3cleave = Integer.MAX_VALUE;
							if (pos.getOrientation() == '+') {
								relPos3cleave = bindPos - (pos.get3End() - offset2);
							} else {
								relPos3cleave = pos.get3End() + offset2 - bindPos - 3;
								
							}
							long relPos5cleave = Integer.MAX_VALUE;
							if (pos.getOrientation() == '+') {
								relPos5cleave = bindPos - (pos.get5End() + offset1) + 1;
							} else {
								relPos5cleave = pos.get5End() - offset1 - bindPos - 2;
								
							}

							myTotalBinds += reads;
							// Both offsets are already signed by strand, so positive means past
							// the 3' cleavage on either strand.
							if (pos.getOrientation() == '+' && relPos3cleave > 0) {
								myDownstreamBinds += reads;
							}
							if (pos.getOrientation() == '-' && relPos3cleave > 0) {
								myDownstreamBinds += reads;
							}
						
							// Ties keep every top site; maxPoses and the two offset lists stay
							// index-aligned.
							if (reads > maxPosReads) {
								maxPoses.clear();
								maxPoses.add(bindPos);
								maxPosReads = reads;
								maxRelPos3cleave.clear();
								maxRelPos5cleave.clear();
								
								maxRelPos3cleave.add(relPos3cleave);
								maxRelPos5cleave.add(relPos5cleave);

							} else if (reads == maxPosReads) {
								maxPoses.add(bindPos);
								maxRelPos3cleave.add(relPos3cleave);
								maxRelPos5cleave.add(relPos5cleave);
							}
							if (reads > 0) {
								// Keyed by offset, so two sites at the same offset keep the later
								// one's reads.
								allPosesRel3.put(relPos3cleave, reads);
								allPosesRel5.put(relPos5cleave, reads);
							}
						}
					}
				}
				long minRelPos3 = Integer.MAX_VALUE;
				for (long relPos3 : allPosesRel3.keySet()) {
					// Strict less-than over ascending keys lets the negative offset win a tie,
					// e.g. -3 over 3.
					if (Math.abs(relPos3) < Math.abs(minRelPos3)) {
						minRelPos3 = relPos3;
					}
				}
				long minRelPos5 = Integer.MAX_VALUE;
				for (long relPos5 : allPosesRel5.keySet()) {
					if (Math.abs(relPos5) < Math.abs(minRelPos5)) {
						minRelPos5 = relPos5;
					}
				}
				if (maxPosReads >= minReadsPerSite) {
					// Each miRNA adds a total weight of 1 to each histogram, e.g. two tied sites
					// get 0.5 each.
					float w = 1.0f / maxRelPos3cleave.size();
					for (long cpos : maxRelPos3cleave) {
						CollectionUtil.incCountMapD(globalPoses3, cpos, w);
					}
					for (long cpos : maxRelPos5cleave) {
						CollectionUtil.incCountMapD(globalPoses5, cpos, w);
					}
				}
				System.out.print(mir + "\t" + (mir2expression.containsKey(mir) ? mir2expression.get(mir) : 0) + "\t" +
						pos + "\t" + myTotalBinds + "\t" + myDownstreamBinds);
				AbstractList<String> seqs = new ArrayList<String>();
				boolean maxInWindow = false;
				try {
					for (long maxPos : maxPoses) {
						// 12-base context around each top site; the minus strand reads one base
						// further and is reverse-complemented to read in transcript direction.
						seqs.add(pos.getOrientation() == '+' ? tbp.loadFragment(maxPos - 6, 12) : 
							AnalyzeTissueConservation.getDNAReverseComplement(tbp.loadFragment(maxPos - 5, 12)));
					}
				} catch (Exception e) {}
				if (myTotalBinds > 0) {
					if (offset2 != -1) {
						System.out.print("\t" + maxRelPos3cleave);	
					} else {
						System.out.print("\tCan't locate pre-");
					}
					for (long maxRelPos : maxRelPos3cleave) {
						// Flags a top site 15 to 20 bases past the 3' cleavage point.
						if (maxRelPos >= 15 && maxRelPos <= 20) {
							maxInWindow = true;
						}
					}
					System.out.print("\t" + allPosesRel5.toString());
					System.out.print("\t" + allPosesRel3.toString());
									
				} else {
					System.out.print("\t\t\t");
				}
				System.out.print("\t" + seqs.toString().toUpperCase());
				System.out.print("\t" + (stats[24].equals("1") ? "YES" : "NO") + "\t" + stats[23]);
				System.out.print("\t" + (maxInWindow ? "YES" : "NO"));
 				System.out.println("\t" + (seqs.isEmpty() ? "" : (1.0f / seqs.size())));
			}
		}
		bwPres.close();
		System.out.println("Relative to 3' end:");
		// Offsets outside -100..100 are counted but never printed; missing offsets print as 0.
		for (long pos = -100; pos <= 100; ++pos) {
			if (!globalPoses3.containsKey(pos)) {
				System.out.println(pos + "\t" + 0);
			} else {
				System.out.println(pos + "\t" + globalPoses3.get(pos));
			}
		}
		System.out.println("Relative to 5' end:");
		for (long pos = -100; pos <= 100; ++pos) {
			if (!globalPoses5.containsKey(pos)) {
				System.out.println(pos + "\t" + 0);
			} else {
				System.out.println(pos + "\t" + globalPoses5.get(pos));
			}
		}
		
	}
	
	public Set<String> findIntronicMiRNAs() throws IOException {
		LocatedGeneDb genes = LocatedGeneDb.readBinary("rnaloc/mm9.combinedDB2.bin");
		genes.join(LocatedGeneDb.generateDb(TaxonomyUniverse.getHuman(), 
				"lincs/neuro/mm9.refseq_genes.032012.txt"));
		genes.join(LocatedGeneDb.generateDb(TaxonomyUniverse.getHuman(), 
				"lincs/neuro/mm9.ens_genes.032012.txt"));
		MirPositionsDB posDB = new MirPositionsDB("mirdrosha/mb17.mm9.plus.gff", MirPositionsDB.FileFormat.MIRBASE, null, null, false, true);
		Set<String> outSet = new HashSet<String>();
		for (String mir1 : posDB.getIds()) {
			GenePositionInfo pos1 = posDB.getPosition(mir1);
			for (LocatedGene gene : genes.getGenesByChr(pos1.getChromosome())) {
				// Single-exon genes have no intron to host the miRNA.
				if (gene.sizeExons() == 1) {
					continue;
				}
				if (gene.getOrientation() != pos1.getOrientation()) {
					continue;
				}
				if (gene.getOverlap(pos1) == 0) {
					continue;
				}
				// Same strand, inside the gene span, and touching no exon counts as intronic; a
				// miRNA hosted by several genes is kept once.
				if (gene.getExonOverlap(pos1.getStart(), pos1.getEnd()) > 0) {
					continue;
				}
				outSet.add(mir1);
			}
		}
		return outSet;
	}
	
	public Set<String> findClusteredMiRNAs() throws IOException {
		MirPositionsDB posDB = new MirPositionsDB("mirdrosha/mb17.mm9.plus.gff", MirPositionsDB.FileFormat.MIRBASE, null, null, false, true);
		Set<String> outSet = new HashSet<String>();
		for (String mir1 : posDB.getIds()) {
			for (String mir2 : posDB.getIds()) {
				// Visits each unordered pair once and skips a miRNA paired with itself.
				if (mir1.compareTo(mir2) <= 0) {
					continue;
				}
				GenePositionInfo pos1 = posDB.getPosition(mir1);
				GenePositionInfo pos2 = posDB.getPosition(mir2);
				if (pos1.getOrientation() != pos2.getOrientation()) {
					continue;					
				}
				// Nearest end-to-start gap within 10000 puts both in the set; overlapping loci
				// pass too.
				if (Math.min(Math.abs(pos1.getStart() - pos2.getEnd()), 
						Math.abs(pos1.getEnd() - pos2.getStart())) > 10000) {
					continue;
				}
				outSet.add(mir1);
				outSet.add(mir2);
			}
		}
		return outSet;
	}

}
