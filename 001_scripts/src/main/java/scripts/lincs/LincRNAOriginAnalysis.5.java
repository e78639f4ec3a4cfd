package scripts.lincs;

import edu.mitetix.compbio.geneorder.GenePositionInfo;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.sequence.BasicSequence;
import edu.mitetix.compbio.sequence.BasicSequenceContainer;
import edu.mitetix.compbio.sequence.TwoBitParser;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import scripts.ScriptBase;
import scripts.lincs.global.PrepareCombinedLincTables;
import scripts.lincs.util.FetchExonUnion;
import scripts.zf.AnalyzeChromatinMarks;

public class LincRNAOriginAnalysis extends ScriptBase {

	public void restrictLincRNAs(LocatedGeneDb lincs, Map<String, String[]> fullTable, Set<String> acceptableConservations, List<String> headers) {
		Set<String> conses = new TreeSet<String>();
		Collection<LocatedGene> toRemove = new HashSet<LocatedGene>(); 
		Set<String> removed = new HashSet<String>(); 
		Set<String> remaining = new HashSet<String>();
		for (String chr : lincs.getChrNames()) {
			for (LocatedGene lincGene : lincs.getGenesByChr(chr)) {
				// Drop genes missing from the table and antisense genes
				if (!fullTable.containsKey(lincGene.getIdentifier()) || lincGene.getIdentifier().indexOf("EnsAS") > -1) {
					toRemove.add(lincGene);
					continue;
				}
				String[] row = fullTable.get(lincGene.getIdentifier());
				// Both header names must be present. indexOf returns -1 otherwise and the row
				// lookup fails.
				String tandemFrac = row[headers.indexOf("TandemRepeats fraction")];
				String seqCons = row[headers.indexOf("ClusterSequenceConservation")];
				// Drop genes with a non-accepted conservation level or mostly tandem repeats
				if (!acceptableConservations.contains(seqCons) || Float.parseFloat(tandemFrac) > 0.5) {
					// Counts are per distinct row[0], not per gene, so several genes sharing a
					// row[0] count once.
					removed.add(row[0]);
					conses.add(seqCons);
					toRemove.add(lincGene);
					continue;
				}
				remaining.add(row[0]);
			}
		}
		// Genes are removed only after both loops, so the chromosome lists are not changed while
		// being iterated.
		lincs.removeAll(toRemove);
		System.out.println(remaining.size() + "/" + (remaining.size() + removed.size()) + " clusters retained");
		System.out.println(conses + " conservation groups excluded");
	}

	public void generateEutherianLincRNASets(boolean fetchSeqs, boolean generateRands, int maxExonLength, int nRands) throws IOException {
		String[] specs = new String[] {"hg19", "mm9"};
		for (String spec : specs) {
			Set<String> allXLOCs = new TreeSet<String>();
			System.out.println("%$%$%$% " + spec);
			LocatedGeneDb lincs = AnalyzeDevelopmentalTFs.loadLincs(spec);
			List<String> headers = new ArrayList<String>();
			Map<String, String[]> combinedMap = PrepareCombinedLincTables.loadTableMap(spec, headers);
			// These labels must match the table's ClusterSequenceConservation strings exactly. Any
			// other level is excluded.
			restrictLincRNAs(lincs, combinedMap, new HashSet<String>(Arrays.asList("Eutherian-only Sequence", "Primate and rodent-only Sequence", "Mammalian-only Sequence",  
					"Amniote-only Sequence", "Lobe-fin-only Sequence", "Vertebrates w/shark Sequence", "Vertebrates wo/shark Sequence")), headers);
			if (fetchSeqs) {
				System.out.println("Fetching sequences...");
				String genomeFile = AnalyzeDevelopmentalTFs.getGenomeSequenceFile(spec, true);
				TwoBitParser tbp = new TwoBitParser(new File(genomeFile));
				String unmaskedGenomeFile = AnalyzeDevelopmentalTFs.getGenomeSequenceFile(spec, false);
				new TwoBitParser(new File(unmaskedGenomeFile));
				BufferedWriter bw = OutputUtilities.openOutput("aux/" + spec + ".lincs.fa");
				BasicSequenceContainer seqs = LincUtils.fetchSequences(lincs, genomeFile);
				for (BasicSequence seq : seqs.getSequences()) {
					bw.write(">" + seq.getHeader() + "\n" + seq.getSeq() + "\n");
				}
				bw.close();
				LincUtils.fetchSequences(lincs, unmaskedGenomeFile, "aux/" + spec + ".unmasked_lincs.fa");
				System.out.println("Fetching promoters...");
				BasicSequenceContainer promoterSeqs = new BasicSequenceContainer();
				LocatedGeneDb promoters = new LocatedGeneDb(TaxonomyUniverse.getHuman());
				BasicSequenceContainer uniSeqs = new BasicSequenceContainer();
				LocatedGeneDb uniGenes = new LocatedGeneDb(TaxonomyUniverse.getHuman());  
				for (String chr : lincs.getChrNames()) {
					// The parser must point at this chromosome before any loadSequence call for
					// genes on it.
					tbp.setCurrentSequence(chr);
					AbstractList<SortedSet<LocatedGene>> clusters = LincUtils.clusterByOverlaps(lincs, chr, false);
					for (SortedSet<LocatedGene> cluster : clusters) {
						Set<String> myXLOCs = new TreeSet<String>();
						for (LocatedGene gene : cluster) {
							// The third '|' field is the XLOC. The TreeSet keeps the joined name
							// sorted and free of duplicates: {XLOC_2, XLOC_1} becomes
							// "XLOC_1|XLOC_2".
							String xloc = gene.getIdentifier().split("\\|")[2];
							myXLOCs.add(xloc);
							allXLOCs.add(xloc);
						}
						String uniName = "";
						for (String xloc : myXLOCs) {
							if (uniName.isEmpty()) {
								uniName = xloc;
								continue;
							}
							uniName +=  "|" + xloc;
						}
						// Promoters are taken before the exon-length filter, so a cluster whose
						// exons are all removed still contributes promoters.
						char orient = extractPromoters(chr, cluster, uniName, promoterSeqs, tbp, promoters);
						AbstractList<long[]> uniExons = FetchExonUnion.unifyExons(cluster, "");
						// Filter out long exons
						Iterator<long[]> exonIter = uniExons.iterator();
						while (exonIter.hasNext()) {
							long[] exon = exonIter.next();
							// Exons with end - start >= maxExonLength are dropped, so a length
							// equal to the limit is removed too. Removal goes through the iterator
							// so the list can shrink while it is walked.
							if (exon[1] - exon[0] >= maxExonLength) {
								exonIter.remove();
							}
						}
						// This check also keeps get(0) below from running on an empty list.
						if (uniExons.isEmpty()) {
							continue;
						}
						// The combined gene spans from the first exon's start to the last exon's
						// end, with the orientation of the cluster's last gene.
						LocatedGene combinedGene = new LocatedGene(uniName, new GenePositionInfo(chr, uniExons.get(0)[0], uniExons.get(uniExons.size()-1)[1], orient), uniName, uniName, 0, 0, uniExons, null);
						String seq = LincUtils.loadSequence(tbp, combinedGene, null, null);
						uniSeqs.addSequence(new BasicSequence(uniName, seq));
						uniGenes.addGene(combinedGene);
					}
					tbp.close();
				}
				promoterSeqs.writeSequences("aux/" + spec + ".promoters.fa");
				uniSeqs.writeSequences("aux/" + spec + ".unified.fa");
				OutputUtilities.writeIds(allXLOCs, "aux/" + spec + ".allXLOCs.txt");
				LincUtils.writeBEDFile(uniGenes, "aux/" + spec + ".unified.bed", "");
				LincUtils.writeBEDFile(promoters, "aux/" + spec + ".promoters.bed", "");
				bw.close();
			}
			// This is written whether or not sequences were fetched, and holds only the genes kept
			// by restrictLincRNAs.
			LincUtils.writeBEDFile(lincs, "aux/" + spec + ".consLincs.bed.gz", "", true, false, OutputUtilities.CompressionType.GZIP);
			if (generateRands) {
				LocatedGeneDb coding = AnalyzeDevelopmentalTFs.loadReconstructedCoding(spec);
				// Output file numbers run from 1 to nRands, while the log line shows the 0-based
				// index.
				for (int iter = 0; iter < nRands; ++iter) {
					System.out.println("Rand " + (iter+1));
					System.out.println("%-%-%- Random iteration" + iter);
					LocatedGeneDb[] rands = AnalyzeChromatinMarks.generateRandomDomainRegions(lincs, coding, TranslationUtilities.loadMapping("/home/labs/labgroup/shared/ucsctracks/" + spec + "/" + spec + ".chrom.sizes"));
					rands[1].writeBinary("aux/rand/" + spec + ".randLincs" + (iter+1) + ".bin");
					LincUtils.writeBEDFile(rands[1], "aux/rand/" + spec + ".rand" + (iter+1) + ".bed.gz", "", true, false, OutputUtilities.CompressionType.GZIP);
					rands[1].writeTabDelimited("aux/rand/" + spec + ".randLincs" + (iter+1) + ".txt");
				}
			}
		}
	}
	
	
	public void buildMm10Rands(int nRands) throws IOException {
		// This reads the consLincs BED file from aux, so it must already exist.
		LocatedGeneDb lincs = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), "aux/mm10.consLincs.bed.gz", false, OutputUtilities.CompressionType.GZIP, "\t");
		LocatedGeneDb coding = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), "mm10.merge_v4.annot.bed.coding_fixed.bed.gz", false, OutputUtilities.CompressionType.GZIP, "\t");

		for (int iter = 0; iter < nRands; ++iter) {
			System.out.println("Rand " + (iter+1));
			System.out.println("%-%-%- Random iteration" + iter);
			LocatedGeneDb[] rands = AnalyzeChromatinMarks.generateRandomDomainRegions(lincs, coding, TranslationUtilities.loadMapping("/home/labs/labgroup/shared/ucsctracks/mm10/mm10.chrom.sizes"));
			rands[1].writeBinary("aux/rand/mm10.randLincs" + (iter+1) + ".bin");
			LincUtils.writeBEDFile(rands[1], "aux/rand/mm10.rand" + (iter+1) + ".bed.gz", "", true, false, OutputUtilities.CompressionType.GZIP);
			rands[1].writeTabDelimited("aux/rand/mm10.randLincs" + (iter+1) + ".txt");
		}
	}
	
	public void extractFullSequences(String specName, boolean masked, String annotFile, AbstractList<String> ids, String ensFile, boolean addChr, String outBase) throws IOException {
		String genomeFile = AnalyzeDevelopmentalTFs.getGenomeSequenceFile(specName, masked);
		TwoBitParser tbp = new TwoBitParser(new File(genomeFile));
		Set<String> nameSet = new HashSet<String>(ids);
		// The compression is chosen by a ".gz" suffix on the file name.
		LocatedGeneDb genes = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), annotFile, true, (annotFile.endsWith(".gz")?OutputUtilities.CompressionType.GZIP:OutputUtilities.CompressionType.UNCOMPRESSED), "\t");
		// A ".txt" file is read as an Ensembl table and anything else as BED.
		LocatedGeneDb ensDB = ensFile.endsWith(".txt")?LocatedGeneDb.generateFromEnsembl(TaxonomyUniverse.getHuman(), ensFile, null, false, null, OutputUtilities.CompressionType.UNCOMPRESSED, addChr):LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), ensFile);
		LocatedGeneDb newSet = new LocatedGeneDb(TaxonomyUniverse.getHuman());
		int nClusters = 0;
		BasicSequenceContainer outSeqs = new BasicSequenceContainer();
		BasicSequenceContainer promoterSeqs = new BasicSequenceContainer();
		LocatedGeneDb promoters = new LocatedGeneDb(TaxonomyUniverse.getHuman()); 
		Set<String> recoveredIDs = new TreeSet<String>();
		for (String chr : genes.getChrNames()) {
			tbp.setCurrentSequence(chr);
			LocatedGeneDb tempSet = new LocatedGeneDb(TaxonomyUniverse.getHuman());
			for (LocatedGene gene : genes.getGenesByChr(chr)) {
				// Genes whose fourth '|' field is shorter than 4 characters are skipped. The
				// identifier must have at least four '|' fields or the split index fails.
				if (gene.getIdentifier().split("\\|")[3].length() < 4) {
					continue;
				}
				String id = gene.getIdentifier().split("\\|")[3].split(":")[0];
				if (nameSet.contains(id)) {
					tempSet.addGene(gene);
				}
			}
			AbstractList<SortedSet<LocatedGene>> clusters = LincUtils.clusterByOverlaps(tempSet, chr, false);
			for (SortedSet<LocatedGene> cluster : clusters) {
				++nClusters;
				Set<String> myIDs = new TreeSet<String>();
				Set<String> myXLOCs = new TreeSet<String>();
				// The orientation is taken from the last gene iterated in the cluster.
				char orient = ' ';
				for (LocatedGene gene : cluster) {
					orient = gene.getOrientation();
					String id = gene.getIdentifier().split("\\|")[3].split(":")[0];
					myIDs.add(id);
					myXLOCs.add(gene.getIdentifier().split("\\|")[2].split(":")[0]);
				}
				String uniName = "";
				String uniXLOCs = "";
				for (String id : myIDs) {
					if (uniName.isEmpty()) {
						uniName = id;
					} else {
						uniName +=  "|" + id;
					}
					recoveredIDs.add(id);
				}
				for (String xloc : myXLOCs) {
					if (uniXLOCs.isEmpty()) {
						uniXLOCs = xloc;
						continue;
					}
					uniXLOCs +=  "|" + xloc;
				}
				AbstractList<long[]> uniExons = FetchExonUnion.unifyExons(cluster, "");
				LocatedGene combinedGene = new LocatedGene(uniName, new GenePositionInfo(chr, uniExons.get(0)[0], uniExons.get(uniExons.size()-1)[1], orient), uniName, uniName, 0, 0, uniExons, null);
				newSet.addGene(combinedGene);
				String seq = LincUtils.loadSequence(tbp, combinedGene, null, null);
				outSeqs.addSequence(new BasicSequence(uniName + " " + combinedGene.getPositionString() + " " + uniXLOCs, seq));
				extractPromoters(chr, cluster, uniName, promoterSeqs, tbp, promoters);
			}
			tbp.close();
		}
		System.out.println("Recovered sequences for " + recoveredIDs.size() + "/" + ids.size() + " in " + nClusters);
		// Ids not found in the annotation are looked up in the Ensembl set instead. Only those are
		// kept and added to newSet, so they appear in the BED output.
		Set<String> uncoveredSeqs = CollectionUtil.getSubtraction(ids, recoveredIDs);
		System.out.println("Missing " + uncoveredSeqs + " will be recovered from Ensembl");
		ensDB.retainAll(uncoveredSeqs);
		newSet.join(ensDB);
		BasicSequenceContainer extraSeqs = LincUtils.fetchSequences(ensDB, genomeFile);
		System.out.println("Got extra " + extraSeqs.size() + " sequences");
		for (String chr : ensDB.getChrNames()) {
			tbp.setCurrentSequence(chr);
			AbstractList<SortedSet<LocatedGene>> clusters = LincUtils.clusterByOverlaps(newSet, chr, false);
			for (SortedSet<LocatedGene> cluster : clusters) {
				// These promoters are named after the first gene of each cluster.
				extractPromoters(chr, cluster, cluster.iterator().next().getName(), promoterSeqs, tbp, promoters);
			}
			tbp.close();
		}
		LincUtils.writeBEDFile(newSet, outBase + ".coding.bed", "");
		LincUtils.writeBEDFile(promoters, outBase + ".promoters.bed", "");
		for (BasicSequence seq : extraSeqs.getSequences()) {
			outSeqs.addSequence(seq);
		}
		// What is still missing is judged against the fetched sequence headers, so an id counts as
		// found only if a header equals it.
		System.out.println("Still missing " + CollectionUtil.getSubtraction(uncoveredSeqs, extraSeqs.getAllHeaders()));
		outSeqs.writeSequences(outBase + ".sequences.fa");
		promoterSeqs.writeSequences(outBase + ".promoters.fa");
		
	}
	
	public char extractPromoters(String chr, SortedSet<LocatedGene> cluster, String name, BasicSequenceContainer promoterSeqs, TwoBitParser tbp, LocatedGeneDb promoters) throws IOException {
		Set<Long> startPoses = new TreeSet<Long>();
		char orient = ' ';
		// Collect distinct 5' ends, merging those closer than 200bp
		for (LocatedGene gene : cluster) {
			boolean newStart = true;
			for (long start : startPoses) {
				// A start is merged only when it lies within 200bp of a start already kept, not of
				// a start merged earlier. For starts 1000, 1150 and 1300, the 1150 is merged into
				// 1000 but 1300 is kept, since it is 300 from 1000.
				if (Math.abs(start - gene.get5End()) < 200) {
					newStart = false;
				}
			}
			if (newStart) {
				startPoses.add(gene.get5End());
			}
			orient = gene.getOrientation();
		}
		for (long start : startPoses) {
			String startPos = chr + ":" + start + "_" + orient;
			LocatedGene promoterGene = null;
			// The window is 500bp upstream and 200bp downstream of the 5' end. On '+' a start of
			// 10000 gives 9500..10200; on '-' upstream lies at higher coordinates, giving
			// 9800..10500.
			if (orient == '+') {
				promoterGene = new LocatedGene(name + "_" + startPos, new GenePositionInfo(chr, start-500, start+200, orient), name + "_" + startPos, name + "_" + startPos, 0, 0, LincUtils.buildSingleExon(start-500, start+200), null);
			} else {
				promoterGene = new LocatedGene(name + "_" + startPos, new GenePositionInfo(chr, start-200, start+500, orient), name + "_" + startPos, name + "_" + startPos, 0, 0, LincUtils.buildSingleExon(start-200, start+500), null);
			}
			String promoterSeq = LincUtils.loadSequence(tbp, promoterGene, null, null);
			promoters.addGene(promoterGene);
			promoterSeqs.addSequence(new BasicSequence(name + "_" + startPos, promoterSeq));
		}
		// This is the orientation of the cluster's last gene, or ' ' for an empty cluster.
		return orient;
	}
	
	protected void loadAlignmentTable(String filename, Map<String, AbstractList<String[]>> map, boolean promoter) throws IOException {
		String[][] lalignTable = OutputUtilities.readStringTable(filename, false);
		for (String[] row : lalignTable) {
			// Empty rows are skipped silently. One-column rows are reported and skipped because
			// column 1 is the key.
			if (row.length < 1) {
				continue;
			}
			if (row.length < 2) {
				System.out.println(filename + " Bogus row : " + row[0]);
				continue;
			}
			String id = row[1];
			if (promoter) {
				// Strip the trailing position and orientation tokens from promoter ids
				String[] toks = id.split("_");
				id = toks[0];
				for (int k = 1; k < toks.length-2; ++k) {
					id += "_" + toks[k];
				}
			}
			// Rows are grouped by id in file order. The map may already hold entries, which are
			// then appended to.
			if (!map.containsKey(id)) {
				map.put(id, new ArrayList<String[]>());
			}
			map.get(id).add(row);
		}
	}
	
}
