/*
 * Measures how often RNA-seq reads splice at annotated exon boundaries and turns those counts into
 * per-exon splicing efficiency scores. analyze indexes exon ends as 5P sites and exon starts as 3P
 * sites for each chromosome and strand, taken from the gene databases. It then walks every read's
 * CIGAR to count reads that run straight through a site versus reads whose N gap starts or ends
 * there, and writes two stats tables. computeExonSplicingEfficiency reads those tables back and
 * scores each exon from the counts at both of its ends. main picks the step from its first
 * argument, and compute_exons expects tables written earlier under the same base names.
 */
package scripts.lincs.util;

import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;

import htsjdk.samtools.Cigar;
import htsjdk.samtools.CigarElement;
import htsjdk.samtools.CigarOperator;
import htsjdk.samtools.DefaultSAMRecordFactory;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.ValidationStringency;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import scripts.lincs.AnalyzeDevelopmentalTFs;
import scripts.lincs.LincUtils;

public class QuantifySplicingEfficiency {
	/**
	 * Decides which strand slot (0 for '+', 1 for '-') a read is counted toward; UNSTRANDED counts
	 * every read on both strands.
	 */
	public static enum LibraryType {
		UNSTRANDED, FF_FIRSTSTRAND, FR_FIRSTSTRAND, FR_SECONDSTRAND
	};

	/**
	 * Computes 5P, 3P splicing site usage
	 * @param bamFiles
	 * @param dbs
	 * @param outRoot
	 * @param lType
	 * @throws IOException
	 */
	public void analyze(String[] bamFiles, LocatedGeneDb[] dbs, String outRoot, LibraryType lType)
			throws IOException {
		// Per chromosome, a two-slot array indexed by strand, keyed by exon end (exon[1]);
		// counters [0] and [1] are bumped by analyze for reads passing through and reads splicing
		// out at the site.
		Map<String, SortedMap<Long, int[]>[]> map5P = new HashMap<String, SortedMap<Long, int[]>[]>();
		// For each 5P site, how many spliced reads landed on each downstream 3P position.
		Map<String, SortedMap<Long, SortedMap<Long, Integer>>[]> map5PTo = new HashMap<String, SortedMap<Long, SortedMap<Long, Integer>>[]>();
		Map<String, SortedMap<Long, int[]>[]> map3P = new HashMap<String, SortedMap<Long, int[]>[]>();
		Map<String, AbstractList<long[]>> nrExonMap = new HashMap<String, AbstractList<long[]>>();
		// For each 3P site, how many spliced reads came from each upstream position, with -1 when
		// the gap did not start at a known 5P site.
		Map<String, SortedMap<Long, SortedMap<Long, Integer>>[]> map3PFrom = new HashMap<String, SortedMap<Long, SortedMap<Long, Integer>>[]>();
		// Counts every exon of every gene, including exons shared by several genes, and is used
		// only for the log line.
		int nExons = 0;
		for (LocatedGeneDb db : dbs)
			for (String chr : db.getChrNames()) {
				// A chromosome can occur in several databases, so its maps are created once and
				// sites from all databases share them.
				if (!map5P.containsKey(chr)) {
					map5P.put(chr, new SortedMap[] { new TreeMap<Long, int[]>(),
							new TreeMap<Long, int[]>() });
					map5PTo.put(chr, new SortedMap[] {
							new TreeMap<Long, SortedMap<Long, Integer>>(),
							new TreeMap<Long, SortedMap<Long, Integer>>() });
				}
				if (!map3P.containsKey(chr)) {
					map3P.put(chr, new SortedMap[] { new TreeMap<Long, int[]>(),
							new TreeMap<Long, int[]>() });
					map3PFrom.put(chr, new SortedMap[] {
							new TreeMap<Long, SortedMap<Long, Integer>>(),
							new TreeMap<Long, SortedMap<Long, Integer>>() });
				}
				AbstractList<long[]> exons = new ArrayList<long[]>();
				for (LocatedGene gene : db.getGenesByChr(chr)) {
					int strandInd = gene.getOrientation() == '+' ? 0 : 1;
					for (int exonInd = 0; exonInd < gene.sizeExons(); exonInd++) {
						long[] exon = gene.getExon(exonInd);
						// A gene's first exon gets no 3P site and its last exon no 5P site; the
						// containsKey check keeps one counter per position when genes share a
						// boundary.
						if (exonInd > 0
								&& !map3P.get(chr)[strandInd]
										.containsKey(exon[0])) {
							map3P.get(chr)[strandInd].put(exon[0], new int[3]);
							map3PFrom.get(chr)[strandInd]
									.put(exon[0],
											new TreeMap<Long, Integer>());
						}
						if (exonInd < gene.sizeExons() - 1
								&& !map5P.get(chr)[strandInd]
										.containsKey(exon[1])) {
							map5P.get(chr)[strandInd].put(exon[1], new int[3]);
							map5PTo.get(chr)[strandInd].put(exon[1],
									new TreeMap<Long, Integer>());
						}
						exons.add(exon);
						nExons++;
					}
				}
				AbstractList<long[]> nrExons = new ArrayList<long[]>();
				LincUtils.unifyRegions(nrExons, exons);
				nrExonMap.put(chr, nrExons);
			}
		System.out.println("Finished indexing " + nExons + " exons");
		int allCover = 0;
		int all5P = 0;
		int all3P = 0;
		for (String bamFile : bamFiles) {
			SamReader samReader = SamReaderFactory.make()
					.validationStringency(ValidationStringency.SILENT)
					.samRecordFactory(DefaultSAMRecordFactory.getInstance())
					.open(new File(bamFile));
			for (SAMRecord samRecord : samReader) {
				String chr = samRecord.getReferenceName();
				// Reads on chromosomes absent from every database are skipped.
				if (!map5P.containsKey(chr) && !map3P.containsKey(chr)) {
					continue;
				}
				int[] strandInds = null;
				// Example for FR_FIRSTSTRAND: a reverse-strand unpaired read or first mate goes to
				// slot 0 ('+'), while a reverse-strand second mate goes to slot 1. FF_FIRSTSTRAND
				// drops unpaired reads and keeps each read's own orientation.
				switch (lType) {
				case UNSTRANDED:
					strandInds = new int[] { 0, 1 };
					break;
				case FF_FIRSTSTRAND:
					if (!samRecord.getReadPairedFlag())
						continue;
					strandInds = new int[] { samRecord
							.getReadNegativeStrandFlag() ? 1 : 0 };
					break;
				case FR_FIRSTSTRAND:
					if (samRecord.getReadPairedFlag()
							&& !samRecord.getFirstOfPairFlag())
						strandInds = new int[] { samRecord
								.getReadNegativeStrandFlag() ? 1 : 0 };
					else
						strandInds = new int[] { samRecord
								.getReadNegativeStrandFlag() ? 0 : 1 };
					break;
				case FR_SECONDSTRAND:
					if (samRecord.getReadPairedFlag()
							&& samRecord.getSecondOfPairFlag())
						strandInds = new int[] { samRecord
								.getReadNegativeStrandFlag() ? 0 : 1 };
					else
						strandInds = new int[] { samRecord
								.getReadNegativeStrandFlag() ? 1 : 0 };
					break;
				}

				Cigar cigar = samRecord.getCigar();

				for (int strandInd : strandInds) {
					SortedMap<Long, int[]> my5PMap = map5P.get(chr)[strandInd];
					SortedMap<Long, SortedMap<Long, Integer>> my5PMapTo = map5PTo
							.get(chr)[strandInd];
					SortedMap<Long, int[]> my3PMap = map3P.get(chr)[strandInd];
					SortedMap<Long, SortedMap<Long, Integer>> my3PMapFrom = map3PFrom
							.get(chr)[strandInd];

					// Converts the 1-based alignment start to 0-based (start 101 gives 100);
					// annotated sites are matched against these positions as they are.
					long curPos = samRecord.getAlignmentStart() - 1;
					// Offset into the read, soft clips included, used for the 5-base edge margin.
					int posWithinRead = 0;
					// Holds the position where the latest N began if that was a known 5P site,
					// else -1.
					long lastPos = -1;
					// Set only right after an N, so that the next M block's first base is tested
					// as a 3P site.
					boolean prevInsert = false;
					// Example: 50M200N50M at curPos 100. The first M covers 100..149, and the N
					// then tests 150 as a 5P site and moves to 350. The second M tests 350 as a 3P
					// site and links it to 150.
					for (CigarElement elem : cigar.getCigarElements()) {
						if (elem.getOperator().equals(CigarOperator.M)) {
							// A spliced arrival counts toward the 3P site and its from-table; the
							// donor's to-table is updated only when the gap began at a known 5P
							// site.
							if (prevInsert && my3PMap.containsKey(curPos)){
								all3P++;
								my3PMap.get(curPos)[1]++;
								CollectionUtil.incCountMap(
										my3PMapFrom.get(curPos), lastPos);
								if(lastPos>-1)
									CollectionUtil.incCountMap(
										my5PMapTo.get(lastPos), curPos);
							}
							else {
								// Coverage of 3P sites is counted only when the block does not
								// start at a spliced 3P site. Sites in [curPos, curPos+length)
								// count only when at least 5 bases from both read ends; with
								// length 100, offsets 5..95 pass.
								Map<Long, int[]> sub3PMap = my3PMap.subMap(
										curPos, curPos + elem.getLength());
								for (long site : sub3PMap.keySet()) {
									if (posWithinRead + site - curPos < 5
											|| posWithinRead + site - curPos > samRecord
													.getReadLength() - 5)
										continue;
									allCover++;
									my3PMap.get(site)[0]++;
								}
							}
							// 5P sites inside the block always get the coverage check. A site
							// exactly at the block end falls outside the half-open range, so it
							// can be counted only by a following N.
							Map<Long, int[]> sub5PMap = my5PMap.subMap(curPos,
									curPos + elem.getLength());
							for (long site : sub5PMap.keySet()) {
								if (posWithinRead + site - curPos < 5
										|| posWithinRead + site - curPos > samRecord
												.getReadLength() - 5)
									continue;
								allCover++;
								my5PMap.get(site)[0]++;
							}
							prevInsert = false;
							curPos += elem.getLength();
							posWithinRead += elem.getLength();
						} else if (elem.getOperator().equals(CigarOperator.N)) {
							// The N begins right after the previous block, so curPos is tested as
							// the 5P site before it moves past the intron.
							prevInsert = true;
							if (my5PMap.containsKey(curPos)) {
								my5PMap.get(curPos)[1]++;
								all5P++;
								lastPos = curPos;
							} else {
								lastPos = -1;
							}
							curPos += elem.getLength();
						} else {
							// D moves along the reference only and S along the read only; other
							// operators move neither position.
							prevInsert = false;
							if (elem.getOperator().equals(CigarOperator.D))
								curPos += elem.getLength();
							if (elem.getOperator().equals(CigarOperator.S))
								posWithinRead += elem.getLength();
							if (elem.getOperator().equals(CigarOperator.D)
									|| elem.getOperator().equals(
											CigarOperator.S))
								continue;
							if (elem.getOperator().equals(CigarOperator.H))
								continue;
						}
					}
				}
			}
			samReader.close();
		}
		// allCover counts read-site pairs, so one read can add several, and UNSTRANDED reads can
		// add on both strands.
		System.out.println(String.format("%,d", allCover) + "\treads cover junctions");
		System.out.println(String.format("%,d", all5P) + "\treads support 5P");
		System.out.println(String.format("%,d", all3P) + "\treads support 3P");
		BufferedWriter bw5P = OutputUtilities.openOutput(outRoot + ".5P.stats.txt");
		// Each row holds chromosome, strand sign, position, the three counters and then
		// "position:count;" pairs. Rows whose counters sum to zero are skipped, and positions are
		// ascending within a chromosome and strand.
		for (String chr : map5P.keySet()) 
			for (int strandInd=0; strandInd<2; strandInd++)
				for (long pos : map5P.get(chr)[strandInd].keySet()){
					if(VecCalc.sum(map5P.get(chr)[strandInd].get(pos)) ==0) continue;
					bw5P.write(chr + "\t" + (strandInd==0 ? '+' : '-') + "\t" + pos);
					for (int stat : map5P.get(chr)[strandInd].get(pos))
						bw5P.write("\t" + stat);
					bw5P.write("\t");
					for (long posTo : map5PTo.get(chr)[strandInd].get(pos)
							.keySet())
						bw5P.write(posTo + ":"
								+ map5PTo.get(chr)[strandInd].get(pos)
										.get(posTo) + ";");
				
					bw5P.write("\n");
				}
		bw5P.close();

		// Same layout as the 5P table, but the pairs list upstream origins, which can include -1.
		BufferedWriter bw3P = OutputUtilities.openOutput(outRoot + ".3P.stats.txt");
		for (String chr : map3P.keySet()) 
			for (int strandInd=0; strandInd<2; strandInd++)
				for (long pos : map3P.get(chr)[strandInd].keySet()){
					if(VecCalc.sum(map3P.get(chr)[strandInd].get(pos)) ==0) continue;
					bw3P.write(chr + "\t" + (strandInd==0 ? '+' : '-') + "\t" + pos);
					for (int stat : map3P.get(chr)[strandInd].get(pos))
						bw3P.write("\t" + stat);
					bw3P.write("\t");
					for (long posFrom : map3PFrom.get(chr)[strandInd].get(pos)
							.keySet())
						bw3P.write(posFrom + ":"
								+ map3PFrom.get(chr)[strandInd].get(pos)
										.get(posFrom) + ";");
				
					bw3P.write("\n");
				}
		bw3P.close();
	}

	/**
	 * Appends a score row to bw for each exon, using the tables under baseName; only the first two
	 * counters of each row are kept.
	 */
	public void computeExonSplicingEfficiency(BufferedWriter bw,LocatedGeneDb[] dbs, String baseName)
			throws IOException {
		int withFullStats = 0;
		Map<String, Map<Long, int[]>[]> map5P = new TreeMap<String, Map<Long, int[]>[]>();
		Map<String, Map<Long, int[]>[]> map3P = new TreeMap<String, Map<Long, int[]>[]>();
		for(String[] row : OutputUtilities.readStringTable(baseName + ".5P.stats.txt", false)){
			String chr = row[0];
			if(!map5P.containsKey(chr))
				map5P.put(chr, new Map[]{new HashMap<Long, int[]>(), new HashMap<Long, int[]>()});
			int ind = row[1].equals("+") ? 0 : 1;
			map5P.get(chr)[ind].put(Long.parseLong(row[2]), new int[]{Integer.parseInt(row[3]), Integer.parseInt(row[4])});
		}
		for(String[] row : OutputUtilities.readStringTable(baseName + ".3P.stats.txt", false)){
			String chr = row[0];
			if(!map3P.containsKey(chr))
				map3P.put(chr, new Map[]{new HashMap<Long, int[]>(), new HashMap<Long, int[]>()});
			int ind = row[1].equals("+") ? 0 : 1;
			map3P.get(chr)[ind].put(Long.parseLong(row[2]), new int[]{Integer.parseInt(row[3]), Integer.parseInt(row[4])});
		}
		char[] strands = new char[] { '+', '-' };
		// Only chromosomes present in both tables can yield exons.
		for (String chr : CollectionUtil.getOverlap(map5P.keySet(),
				map3P.keySet())) {
			System.out.println(chr);
			for (int strandind = 0; strandind < 2; strandind++) {
				// Keyed by "start-end", so an exon found in several genes or databases is scored
				// once.
				Map<String, long[]> exons = new HashMap<String, long[]>();
				char strand = strands[strandind];
				for (LocatedGeneDb db : dbs)
					for (LocatedGene gene : db.getGenesByChr(chr)) {
						if (gene.getOrientation() != strand)
							continue;
						for (long[] exon : gene.getExons())
							exons.put(exon[0] + "-" + exon[1], exon);
					}
				for (String exonName : exons.keySet()) {
					long[] exon = exons.get(exonName);
					// Both ends must appear in the tables, and those tables omit sites with no
					// reads and every gene's outer boundaries.
					if (map3P.get(chr)[strandind].containsKey(exon[0])
							&& map5P.get(chr)[strandind].containsKey(exon[1])) {
						int[] stats3P = map3P.get(chr)[strandind].get(exon[0]);
						int[] stats5P = map5P.get(chr)[strandind].get(exon[1]);
						if (VecCalc.sum(stats3P) < 5
								|| VecCalc.sum(stats5P) < 5)
							continue;
						// Spliced reads over all reads, smoothed by 0.5. Example: 5P {10,30} and
						// 3P {5,25} give 55.5/70.5, which is about 0.787.
						double efficacy = (.5 + stats5P[1] + stats3P[1])
								/ (.5 + stats5P[0] + stats3P[0] + stats5P[1] + stats3P[1]);
						// Adding 1 to the start writes it 1-based in the exon name.
						bw.write(chr + "_" + (1 + exon[0]) + "_" + exon[1]
								+ "_" + strand + "\t" + baseName + "\t"
								+ String.format("%3.3f", efficacy) + "\n");
						withFullStats++;
					}
				}
			}
		}
		System.out.println(String.format("%,d", withFullStats)
				+ " exons with full stats");
	}

	public static final void main(String[] args) throws IOException {
		// The first argument chooses the step, and the rest are read by position.
		String command = args[0];
		
		QuantifySplicingEfficiency script = new QuantifySplicingEfficiency();
		if (command.equals("compute_sites_bed")) {
			// args[1] is a comma-separated list of BED files, all loaded as human; args[2] lists
			// BAMs, args[3] is the output root and args[4] a LibraryType name.
			LocatedGeneDb[] dbs = new LocatedGeneDb[args[1].split(",").length];
			String[] bamNames = args[2].split(",");
			String outName = args[3];
			LibraryType lType = LibraryType.valueOf(args[4]);
			
			for (int i = 0; i < dbs.length; i++) {
				String filename = args[1].split(",")[i];
				dbs[i] = LocatedGeneDb.generateDbFromBEDFile(
						TaxonomyUniverse.getHuman(), filename);
			}
			script.analyze(bamNames, dbs, outName, lType);
		}
		if (command.equals("compute_sites")) {
			String species = args[1];
			LocatedGeneDb[] dbs = new LocatedGeneDb[] {
					AnalyzeDevelopmentalTFs.loadLincs(species),
					AnalyzeDevelopmentalTFs.loadReconstructedCoding(species) 
					};
			// valueOf throws IllegalArgumentException for a name that is not a LibraryType
			// constant.
			LibraryType lType = LibraryType.valueOf(args[4]);
			script.analyze(args[2].split(","), dbs, args[3], lType);
		}
		else if(command.equals("compute_exons")) {
			String species = args[1];
			LocatedGeneDb[] dbs = new LocatedGeneDb[] {
					AnalyzeDevelopmentalTFs.loadLincs(species),
					AnalyzeDevelopmentalTFs.loadReconstructedCoding(species) 
					};
			// args[3] lists stats base names, and every name's scores go into this one file,
			// tagged with that name.
			BufferedWriter bw = OutputUtilities.openOutput(args[2] + ".Splice.txt");
			for(String filename : args[3].split(","))
				script.computeExonSplicingEfficiency(bw, dbs, filename);
			bw.close();
		}

	}
}
