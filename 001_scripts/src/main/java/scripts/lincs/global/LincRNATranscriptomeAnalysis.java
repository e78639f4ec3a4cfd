/*
 * Computes one tab-separated row of transcriptome statistics for a species. compareTranscriptomes
 * loads the annotated transcriptome, predicted coding models, lncRNA models, predictor-tagged
 * models and known coding genes. It groups each set into per-chromosome overlap clusters via
 * LincUtils.clusterByOverlaps and treats each cluster as one gene. Most classification works by
 * searching transcript identifiers for tag substrings such as TooLow, Stringent, 3P, EnsCoding,
 * EnsAS or CPC. The counters accumulate across all chromosomes and are written only at the end,
 * after a side file of known coding clusters that the transcriptome did not recover. main
 * dispatches the single stats command.
 */
package scripts.lincs.global;

import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import scripts.lincs.AnalyzeDevelopmentalTFs;
import scripts.lincs.LincUtils;
import scripts.lincs.generate.IdentifyRNASeqBasedLincRNAs;

public class LincRNATranscriptomeAnalysis {

	public void compareTranscriptomes(String spec, String outFile, String genomes) throws IOException {
		BufferedWriter bw = OutputUtilities.openOutput(outFile);
		Species species = AnalyzeDevelopmentalTFs.getSpeciesByKey(spec);
		LocatedGeneDb annotatedTranscriptome = AnalyzeDevelopmentalTFs.loadAnnotatedTranscriptome(spec);
		// Counted before any filtering, so this is every record in the database, while totalGenes
		// counts clusters.
		int totalTranscripts = annotatedTranscriptome.size();
		
		int totalGenes = 0;
		int tooLowGenes = 0;
		int tooLowTranscripts = 0;
		int tooShortGenes = 0;
		int tooShortTranscripts = 0;
		int stringentGenes = 0;
		int stringentTranscripts = 0;
		int notSupportedGenes = 0;
		int notSupportedTranscripts = 0;
		int codingGenes = 0;
		int codingTranscripts = 0;
		int lncRNAGenes = 0;
		int lncRNATranscripts = 0;
		int lincRNAGenes = 0;
		int asGenes = 0;
		int shortNCGenes = 0;
		int considerableGenes = 0;
		
		for (String chr : annotatedTranscriptome.getChrNames()) {
			// Each cluster returned here adds one to totalGenes, whatever its later
			// classification.
			AbstractList<SortedSet<LocatedGene>> clusters = LincUtils.clusterByOverlaps(annotatedTranscriptome, chr, false);
			totalGenes += clusters.size();
			nextCluster:
			for (SortedSet<LocatedGene> cluster : clusters) {
				
				boolean allTooLow = true;
				// myPropers starts as the whole cluster and shrinks as each filter stage removes
				// the transcripts it tags, so later stages see only survivors; a transcript
				// carrying several tags is counted only by the first stage that matches it.
				Set<LocatedGene> myPropers = new HashSet<LocatedGene>();
				myPropers.addAll(cluster);
				
				for (LocatedGene transcript : cluster) {
					if (transcript.getIdentifier().indexOf("TooLow") > -1) {
						tooLowTranscripts++;
						myPropers.remove(transcript);
					} else {
						allTooLow = false;
					}
				}
				
				// A cluster whose every transcript is TooLow counts as a tooLow gene and is not
				// examined further; otherwise at least one survivor remains for the next stage.
				if (allTooLow) {
					tooLowGenes++;
					continue nextCluster;
				}
				if (myPropers.isEmpty()) {
					continue nextCluster;
				}
				
				boolean allTooShort = true;
				// Only survivors of the TooLow stage are tested here, and the Stringent stage
				// below follows the same pattern on the survivors of this one.
				for (LocatedGene transcript : cluster) {
					if (myPropers.contains(transcript)) {
						if (transcript.getIdentifier().indexOf("TooShort") > -1) {
							tooShortTranscripts++;
							myPropers.remove(transcript);
						} else {
							allTooShort = false;
						}
					}
				}
				if (allTooShort) {
					tooShortGenes++;
					continue nextCluster;
				}
				if (myPropers.isEmpty()) {
					continue nextCluster;
				}
				
				boolean allStringent = true;
				for (LocatedGene transcript : cluster) {
					if (myPropers.contains(transcript)) {
						if (transcript.getIdentifier().indexOf("Stringent") > -1) {
							stringentTranscripts++;
							myPropers.remove(transcript);
						} else {
							allStringent = false;
						}
					}
				}
				if (allStringent) {
					stringentGenes++;
					continue nextCluster;
				}
				if (myPropers.isEmpty()) {
					continue nextCluster;
				}
				boolean allNotSupported = true;
				for (LocatedGene transcript : cluster) {
					if (myPropers.contains(transcript)) {
						// Unlike the earlier stages, this one removes transcripts that lack the 3P
						// tag, so a cluster survives only if some remaining transcript carries it.
						if (transcript.getIdentifier().indexOf("3P") == -1) {
							notSupportedTranscripts++;
							myPropers.remove(transcript);
						} else {
							allNotSupported = false;
						}
					}
				}
				if (allNotSupported) {
					notSupportedGenes++;
					continue nextCluster;
				}
				if (myPropers.isEmpty()) {
					continue nextCluster;
				}
				
				// Example: a cluster {A TooLow, B TooShort, C tagged 3P} adds one each to
				// tooLowTranscripts and tooShortTranscripts and leaves {C}, which is neither all
				// Stringent nor all unsupported, so it is counted here as a considerable gene.
				considerableGenes++;
				
				boolean coding = false;
				// The coding check scans the whole cluster, including transcripts removed by the
				// filters above, so codingTranscripts counts every EnsCoding transcript of a
				// considerable cluster.
				for (LocatedGene transcript : cluster) {
					if (transcript.getIdentifier().indexOf("EnsCoding") > -1) {
						codingTranscripts++;
						coding = true;
					}
				}
				if (coding) {
					codingGenes++;
					continue nextCluster;
				}
			}
		}
		
		LocatedGeneDb predictedCoding = AnalyzeDevelopmentalTFs.loadPredictedCoding(spec);
		int predictedCodingGenes = 0;
		int predictedCodingTranscripts = 0;
		for (String chr : predictedCoding.getChrNames()) {
			AbstractList<SortedSet<LocatedGene>> clusters = LincUtils.clusterByOverlaps(predictedCoding, chr, false);
			// Predicted coding clusters count as genes, and their member counts are summed as
			// transcripts.
			predictedCodingGenes += clusters.size();
			for (SortedSet<LocatedGene> cluster : clusters) {
				predictedCodingTranscripts += cluster.size();
			}
		}
		
		LocatedGeneDb lincRNAs = AnalyzeDevelopmentalTFs.loadLincs(spec);
		for (String chr : lincRNAs.getChrNames()) {
			AbstractList<SortedSet<LocatedGene>> clusters = LincUtils.clusterByOverlaps(lincRNAs, chr, false);
			lncRNAGenes += clusters.size();
			for (SortedSet<LocatedGene> cluster : clusters) {
				// Each lncRNA cluster falls into exactly one class: antisense if any member has
				// EnsAS, else short noncoding if any member has ShortNon, else lincRNA, so asGenes
				// plus shortNCGenes plus lincRNAGenes equals lncRNAGenes.
				boolean isAS = false;
				boolean isShort = false;
				for (LocatedGene trans : cluster) {
					if (trans.getIdentifier().indexOf("EnsAS") > -1) {
						isAS = true;
					} else if (trans.getIdentifier().indexOf("ShortNon") > -1) {
						isShort = true;
					}
				}
				if (isAS) {
					asGenes++;
				} else if (isShort) {
					shortNCGenes++;
				} else {
					lincRNAGenes++;
				}
				lncRNATranscripts += cluster.size();
			}
		}
		
		// get the number of genes with Pfam, RNACode, and CPC evidence
		LocatedGeneDb predictorModels = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), AnalyzeDevelopmentalTFs.getMergingRoot(spec) + ".lincs.f1.with_cpc.bed.gz", true, OutputUtilities.CompressionType.GZIP, "\t");
		// A cluster may count toward several of these three counters, and RNACode is credited only
		// from transcripts without the EnsAS tag.
		int withRNACODE = 0;
		int withCPC = 0;
		int withPFAM = 0;
		for (String chr : predictorModels.getChrNames()) {
			AbstractList<SortedSet<LocatedGene>> clusters = LincUtils.clusterByOverlaps(predictorModels, chr, false);
			for (SortedSet<LocatedGene> cluster : clusters) {
				boolean rnacode = false;
				boolean cpc = false;
				boolean pfam = false;
				for (LocatedGene transcript : cluster) {
					if (transcript.getIdentifier().indexOf("CPC") > -1) {
						cpc = true;
					}
					if (transcript.getIdentifier().indexOf("EnsAS") == -1 && transcript.getIdentifier().indexOf("RNACode") > -1) {
						rnacode = true;
					}
					if (transcript.getIdentifier().indexOf("Pfam") > -1) {
						pfam = true;
					}
				}
				if (rnacode) {
					withRNACODE++;
				}
				if (cpc) {
					withCPC++;
				}
				if (pfam) {
					withPFAM++;
				}
			}
		}
		
		// known coding genes with an Ensembl gene mapping, and those recovered by the transcriptome
		Set<String> annotatedGenes = new HashSet<String>();
		Set<String> discoveredGenes = new HashSet<String>();
		// get ENST 2 ENSG
		Map<String, String> enst2ensg = TranslationUtilities.loadMapping("ensData/" + spec + ".enst2ensg.txt");
		LocatedGeneDb knownGenes = AnalyzeDevelopmentalTFs.loadGenes(species);
		Set<String> dubious = null;
		// With the literal Genomes argument, both source paths passed to
		// identifyDubiousEnsemblGenes are also Genomes; any other value reads the two per-species
		// ensData files.
		if (genomes.equals("Genomes")) {
			dubious = IdentifyRNASeqBasedLincRNAs.identifyDubiousEnsemblGenes(knownGenes, "Genomes", "Genomes");
		} else {
			dubious = IdentifyRNASeqBasedLincRNAs.identifyDubiousEnsemblGenes(knownGenes, "ensData/" + spec + ".ensData1.txt", "ensData/" + spec + ".ensData2.txt");
		}
		dubious.size();
		// Non-coding models and the dubious IDs are dropped before clustering, so only the
		// remaining coding models can be counted or reported as missing.
		knownGenes.removeNonCoding(0);
		knownGenes.removeAllIDs(dubious);
		BufferedWriter bwMissing = OutputUtilities.openOutput(spec + ".missingEns.txt");
		for (String chr : knownGenes.getChrNames()) {
			AbstractList<SortedSet<LocatedGene>> clusters = LincUtils.clusterByOverlaps(knownGenes, chr, false);
			nextCluster:
			for (SortedSet<LocatedGene> cluster : clusters) {
				Set<String> myENSGs = new HashSet<String>();
				boolean discovered = false;
				// Clusters on chromosomes absent from the transcriptome are skipped entirely and
				// appear in neither set nor in the missing file.
				if (!annotatedTranscriptome.getChrNames().contains(chr)) {
					continue nextCluster;
				}
				// check this overlaps a tx or not.
				long maxSize = 0;
				// For each gene, every transcriptome record on the chromosome is scanned; a match
				// needs the EnsCoding tag, the same orientation and an exon overlap of at least
				// 10, and the first match stops both loops.
				for (LocatedGene gene : cluster) {
					maxSize = Math.max(maxSize, gene.getExonicLength());
					if (enst2ensg.containsKey(gene.getIdentifier())) {
						myENSGs.add(enst2ensg.get(gene.getIdentifier()));
					}
					for (LocatedGene transcript : annotatedTranscriptome.getGenesByChr(chr)) {
						if (transcript.getIdentifier().indexOf("EnsCoding") != -1 &&
								transcript.getOrientation() == gene.getOrientation() &&
								transcript.getExonOverlap(gene) >= 10) {
							discovered = true;
							break;
						}
					}
					if (discovered) {
						break;
					}
				}
				// Because the gene loop stops at the first match, maxSize and myENSGs reflect only
				// the genes scanned up to it: if a cluster's genes have exonic lengths 350 then
				// 420 and the first is matched, maxSize stays 350 and the cluster is skipped.
				if (maxSize < 400 || myENSGs.isEmpty()) {
					continue;
				}
				annotatedGenes.addAll(myENSGs);
				if (discovered) {
					discoveredGenes.addAll(myENSGs);
				} else {
					// Unrecovered clusters are written to spec.missingEns.txt, one cluster per
					// line in its toString form.
					bwMissing.write(cluster.toString() + "\n");
				}
			}
		}
		bwMissing.close();
		
		// get the stats
		Map<String, String[]> trinityStats = new HashMap<String, String[]>();
		Map<String, String[]> trinityStatsBy1st3rd = new HashMap<String, String[]>();
		// A missing or unreadable stats file is only reported; both maps stay empty, which leaves
		// columns 27 to 29 empty below.
		try {
			for (String[] row : OutputUtilities.readStringTable(spec + ".trinityStats.txt", false)) {
				// Rows are keyed by their second field, and rows with at least three fields are
				// also keyed by their first and third fields joined by a space.
				trinityStats.put(row[1], row);
				if (row.length > 2) {
					trinityStatsBy1st3rd.put(row[0] + " " + row[2], row);
				}
			}
		} catch (IOException exp) {
			System.err.println("No Trinity data for " + spec);
		}
		
		bw.write(spec + "\t" + species.getName() + "\t"); // 0,1
		bw.write("\t"); // 2
		// Counts use the %,d grouping format, so values carry locale separators such as 12,345.
		bw.write(String.format("%,d", totalGenes) + "\t"); // 3 total genes
		bw.write(String.format("%,d", totalTranscripts) + "\t"); // 4 total transcripts
		bw.write(String.format("%,d", tooLowGenes) + "\t"); // 5
		bw.write(String.format("%,d", tooLowTranscripts) + "\t"); // 6
		bw.write(String.format("%,d", tooShortGenes) + "\t"); // 7
		bw.write(String.format("%,d", tooShortTranscripts) + "\t"); // 8
		bw.write(String.format("%,d", stringentGenes) + "\t"); // 9
		bw.write(String.format("%,d", stringentTranscripts) + "\t"); // 10
		bw.write(String.format("%,d", notSupportedGenes) + "\t"); // 11
		bw.write(String.format("%,d", notSupportedTranscripts) + "\t"); // 12
		bw.write(String.format("%,d", considerableGenes) + "\t"); // 13
		bw.write(String.format("%,d", codingGenes) + "\t"); // 14
		bw.write(String.format("%,d", codingTranscripts) + "\t"); // 15
		bw.write(String.format("%,d", predictedCodingGenes) + "\t"); // 16 predicted coding genes
		bw.write(String.format("%,d", predictedCodingTranscripts) + "\t"); // 17 predicted coding tx
		bw.write(String.format("%,d", withCPC) + "\t"); // 18
		bw.write(String.format("%,d", withRNACODE) + "\t"); // 19
		bw.write(String.format("%,d", withPFAM) + "\t"); // 20
		bw.write(String.format("%,d", lncRNAGenes) + "\t"); // 21 lncRNA genes
		bw.write(String.format("%,d", lncRNATranscripts) + "\t"); // 22 lncRNA tx
		bw.write(String.format("%,d", lincRNAGenes) + "\t"); // 23 lincRNA
		bw.write(String.format("%,d", asGenes) + "\t"); // 24 AS genes
		bw.write(String.format("%,d", shortNCGenes) + "\t"); // 25 short noncoding genes
		// The float division gives NaN rather than an exception when lncRNAGenes is zero, and
		// column 32 behaves the same way when annotatedGenes is empty.
		bw.write(String.format("%3.2f", 100f*lincRNAGenes/lncRNAGenes) + "\t"); // 26
		// trinity stats
		// Overall Removed Overlapped decide + removed overlapping removed
		bw.write((trinityStats.isEmpty() ? "" : String.format("%,d", Integer.parseInt(trinityStatsBy1st3rd.get("Suggesting removal of transcripts")[1].replace(",", "")) +
				Integer.parseInt(trinityStatsBy1st3rd.get("Removed transcripts overlapping removed")[1].replace(",", "")))) + "\t"); // 27
		// Columns 28 and 29 take the first field of the rows keyed by these names and scale it by
		// 100; whenever the stats file was read, it must contain these rows.
		bw.write((trinityStats.isEmpty() ? "" : String.format("%3.2f", (100f*Float.parseFloat(trinityStats.get("Overall removed near gap")[0])))) + "\t"); // 28
		bw.write((trinityStats.isEmpty() ? "" : String.format("%3.2f", (100f*Float.parseFloat(trinityStats.get("Overall retained near gap")[0])))) + "\t"); // 29
		bw.write(String.format("%,d", annotatedGenes.size()) + "\t"); // 30
		bw.write(String.format("%,d", discoveredGenes.size()) + "\t"); // 31
		bw.write(String.format("%3.2f", 100f*discoveredGenes.size()/annotatedGenes.size())); // 32
		
		bw.write("\n");
		bw.close();
	}
	
	public final static void main(String [] args) throws IOException {
		LincRNATranscriptomeAnalysis script = new LincRNATranscriptomeAnalysis();
		// args[1] is the output file and args[2] the species key, so they reach
		// compareTranscriptomes in swapped order; any command other than stats throws.
		if (args[0].equals("stats")) {
			script.compareTranscriptomes(args[2], args[1], args[3]); // target out, target spec, genomes or not
		} else {
			throw new IllegalStateException("Unknown command " + args[0]);
		}
	}
	
}
