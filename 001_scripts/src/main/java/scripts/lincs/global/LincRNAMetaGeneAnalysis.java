/*
 * Reads per-base signal tracks (BBFileReader, one file or one per strand) and summarizes them over
 * gene models held in LocatedGeneDb collections. One path writes a per-gene conservation table
 * covering exons, introns, splice sites, promoter and 3' end windows through
 * computeAverageConservation, which relies on computeSum. The meta-gene paths either anchor fixed
 * windows at gene starts, ends, CDS boundaries, splice sites or random intergenic points
 * (generateMetaGene feeding analyzeMetaAroundPositions), or scale each whole gene into bins
 * (generateMetaRegion feeding analyzeMetaInRegion). Both average the signal by offset across genes
 * and write aggregate tables through writeMaps. With two readers, plus-strand features generally
 * read index 0 and minus-strand features index 1, and main picks the path from its first argument.
 */
package scripts.lincs.global;

import edu.mitetix.compbio.util.Strings;
import edu.mitetix.compbio.geneorder.GenePositionInfo;
import edu.mitetix.compbio.math.ListCalc;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.broad.igv.bbfile.BBFileReader;
import org.broad.igv.bbfile.BigWigIterator;
import org.broad.igv.bbfile.RPChromosomeRegion;
import org.broad.igv.bbfile.WigItem;

import scripts.lincs.AnalyzeDevelopmentalTFs;
import scripts.zf.AnalyzeChromatinMarks;

/**
 * A script that analyzes the average presence of signals around the start/end of different classes of lincRNAs and also analyses sequence conservation
 *
 */
public class LincRNAMetaGeneAnalysis  {

	public void filterGenes(LocatedGeneDb genes, Map<String, String[]> tableMap) {
		
	}
	
	/**
	 * Marks both genes of any pair on the same chromosome and strand that have different
	 * identifiers, overlapping spans and shared CDS exon bases. The removal is deferred to a
	 * single removeAll after the scan, so the per-chromosome lists are never changed while they
	 * are being iterated. Cost is quadratic in the number of genes per chromosome.
	 */
	public void removeAmbiguousCDSStarts(LocatedGeneDb db) throws IOException {
		Set<LocatedGene> toRemove = new HashSet<LocatedGene>();
		for (String chr: db.getChrNames()) {
			for (LocatedGene gene1: db.getGenesByChr(chr)) {
				for (LocatedGene gene2: db.getGenesByChr(chr)) {
					// Comparison is by identifier, so two entries that share an identifier are
					// never tested against each other.
					if (gene1.getIdentifier().equals(gene2.getIdentifier())) {
						continue;
					}
					if (gene1.getOverlap(gene2.getPosition()) == 0) {
						continue;
					}
					if (gene1.getOrientation() != gene2.getOrientation()) {
						continue;
					}
					if (gene1.getCDSExonOverlap(gene2) > 0) {
						toRemove.add(gene1);
						toRemove.add(gene2);
						// gene1 is already marked, so the scan moves on to the next gene1; the
						// partner was marked here as well and gets its own pass as gene1 later.
						break;
					}
				}
			}
		}
		db.removeAll(toRemove);
	}

	public void analyzeMeta() throws IOException {
		throw new Error("Unresolved compilation problems: \n"
				+ "\tThe method generateMetaGene(String, String, LocatedGeneDb[], BBFileReader[], String[], int, long, long, int, boolean, double, int) in the type LincRNAMetaGeneAnalysis is not applicable for the arguments (String, LocatedGeneDb[], BBFileReader[], int, int, int, int)\n"
				+ "\tThe method generateMetaGene(String, String, LocatedGeneDb[], BBFileReader[], String[], int, long, long, int, boolean, double, int) in the type LincRNAMetaGeneAnalysis is not applicable for the arguments (String, LocatedGeneDb[], BBFileReader[], int, int, int, int)\n");
	}
	
	/**
	 * Runs the single-assembly analysis for a fixed series of assemblies and score tracks, one
	 * after another. The last argument of each call is the output prefix, and an IOException in
	 * one call stops the remaining calls.
	 */
	public void analyzeConservation() throws IOException {
		analyzeConservation("xt3", "/Volumes/lab-shared/data/xenopus/sequence/phastCons9way.bw", "/Volumes/lab-shared/ucsctracks/xt3/xt3.chrom.sizes", "xenopusPhastCons");
		analyzeConservation("ac2", "/Volumes/lab-shared/data/lizard/sequence/phyloP7way.bw", "/Volumes/lab-shared/ucsctracks/ac2/ac2.chrom.sizes", "lizardPhyloP");
		analyzeConservation("ac2", "/Volumes/lab-shared/data/xenopus/sequence/phastCons7way.bw", "/Volumes/lab-shared/ucsctracks/ac2/ac2.chrom.sizes", "lizardPhastCons");
		analyzeConservation("mm9", "/Volumes/lab-shared/ucsctracks/mm9/mm9.vert.phyloP.30way.bw", "/Volumes/lab-shared/ucsctracks/mm9.chrom.sizes", "mousePhyloP");
		analyzeConservation("md5", "/Volumes/lab-shared/data/opossum/sequence/md5.phastCons7way.wig.gz.fixed.bw", "/Volumes/lab-shared/ucsctracks/md5/md5.chrom.sizes", "opossumPhastCons");
		analyzeConservation("hg19", "/Volumes/lab-shared/data/human/sequence/phastCons46way.bw", "/Volumes/lab-shared/ucsctracks/hg19.chrom.sizes", "humanPhastCons");
		analyzeConservation("dr7", "/Volumes/lab-shared/ucsctracks/dr7/fish.phyloP8way.bw", "/Volumes/lab-shared/ucsctracks/dr7/danRer7.fa.fai", "zfPhyloP");
		analyzeConservation("dr7", "/Volumes/lab-shared/ucsctracks/dr7/vertebrate.phastCons8way.bw", "/Volumes/lab-shared/ucsctracks/dr7/danRer7.fa.fai", "zfPhastCons");
		analyzeConservation("ga1", "/Volumes/lab-shared/data/stickleback/sequence/phastCons/ga1.phastCons8way.bw", "/Volumes/lab-shared/ucsctracks/ga1/gasAcu1.chrom.sizes", "sticklebackPhastCons");
	}
	
	/**
	 * Scores two sets for one assembly key: the species' lincRNAs and its reconstructed coding
	 * genes. The annotated genes are loaded as the reference set. Both sets use mode 0, so whole
	 * exons are scored, and the reference is consulted only by mode 3. Output goes to
	 * base.Lincs.GeneCons.txt and base.RCoding.GeneCons.txt.
	 */
	public void analyzeConservation(String specName, String consFile, String chrLenFile, String base) throws IOException {
		Species species = AnalyzeDevelopmentalTFs.getSpeciesByKey(specName);
		LocatedGeneDb genes = AnalyzeDevelopmentalTFs.loadGenes(species);
		LocatedGeneDb lincs = AnalyzeDevelopmentalTFs.loadLincs(species);
		LocatedGeneDb rCoding = AnalyzeDevelopmentalTFs.loadReconstructedCoding(specName);
		LocatedGeneDb dbs[] = {lincs, rCoding};
		// A single reader means every gene reads index 0 regardless of strand. The reader has to
		// stay open until both tables are written.
		BBFileReader consReader = new BBFileReader(consFile);
		computeAverageConservation(base, dbs, genes, chrLenFile, new String[]{"Lincs", "RCoding"}, new int[]{0, 0}, new BBFileReader[]{consReader});
		consReader.close();
	}
	
	/**
	 * For a list of LocatedGeneDbs, this function computes the spliceSiteConservation, 
	 * conservation in exons, conservation in introns (usually not really meaningful in lincRNAs) and a detailed analysis of 
	 * conservation at the exon-intron boundaries
	 * @param base
	 * @param dbs
	 * @param geneDB Reference gene DB. Used only for generating random regions (codingIndices 3)
	 * @param chrLenFile
	 * @param names
	 * @param codingIndices 0 To use the gene as is, 1 for the coding part of the exons, 2 for the non-coding parts of the exons, 3 for random regions generated from the loci
	 * @param bbReaders
	 * @throws IOException
	 */
	public static void computeAverageConservation(String base, LocatedGeneDb[] dbs, LocatedGeneDb geneDB, String chrLenFile, String[] names, int[] codingIndices, BBFileReader[] bbReaders) throws IOException {
		// The chromosome-length file is read on every call, although only mode 3 passes the
		// mapping on, so the file must exist even for modes 0 to 2.
		Map<String, String> chrLengths = TranslationUtilities.loadMapping(chrLenFile);
		int intronIgnoredFlank = 50; // Flanks in each direction from each intron that should be ignored
		// The promoter window spans this many bases upstream of the 5' end. Its sum is divided by
		// 200, so bases without track data count as zero in the mean.
		int promoterLen = 200;
		for (int k = 0; k < dbs.length; k++) {
			int count = 0;
			LocatedGeneDb db;
			// The header order must match the fields written for each gene further down: six shape
			// columns, the averages, the two maxima, then four "|"-joined list columns.
			BufferedWriter bw = OutputUtilities.openOutput(base + "." + names[k]+".GeneCons.txt");
			bw.write("ID\tPosition\tExons\tExonicLength\tFirstExonLen\tIntronicLength");
			bw.write("\tExonCons\tIntronCons");
			bw.write("\tExonConsNoFirst\tExonIntronDiff");
			bw.write("\tPromCons\tPolyACons\tSpliceSiteCons\tSpliceSiteControlCons\tSpliceSiteConsRatio");
			bw.write("\tExonMax\tSpliceSiteMax");
			bw.write("\tSS5 scores\tSS3 scores");
			bw.write("\tSS5 positions\tSS3 positions");
			bw.write("\n");
			// The loci that are scored come from extractNonRedundantLoci. In mode 3 they are
			// replaced by the second element returned by generateRandomDomainRegions over those
			// loci, geneDB and the chromosome lengths.
			db = AnalyzeChromatinMarks.extractNonRedundantLoci(dbs[k]);
			if (codingIndices[k] == 3) {
				db = AnalyzeChromatinMarks.generateRandomDomainRegions(db, geneDB, chrLengths)[1];
			}
			for (String chr: db.getChrNames()) {
				// Chromosomes whose names contain "random" are skipped whole, and their genes do
				// not advance the progress counter.
				if (chr.indexOf("random") > -1)  {
					continue;
				}
				for (LocatedGene gene: db.getGenesByChr(chr)) {
					count++;
					if (count % 1000 == 0) {
						System.out.println(count + "/" + db.size());
					}
					// Modes 1 and 2 need a CDS. A gene whose two CDS coordinates are equal has
					// none and produces no row.
					if (codingIndices[k] == 1 || codingIndices[k] == 2) {
						if (gene.getCds3() == gene.getCds5()) {
							continue;
						}
					}
					// One slot per intron, filled in transcript order below. A single-exon gene
					// gets zero-length arrays and writes empty list columns.
					double[] ss5scores = new double[gene.sizeExons()-1];
					double[] ss3scores = new double[gene.sizeExons()-1];
					GenePositionInfo ss5poses[] = new GenePositionInfo[gene.sizeExons()-1];
					GenePositionInfo ss3poses[] = new GenePositionInfo[gene.sizeExons()-1];

					// With one reader every gene uses index 0. With two, plus-strand genes use
					// index 0 and all others use index 1.
					int rind = bbReaders.length == 1 || gene.getOrientation() == '+' ? 0 : 1;
					long exonLen = 0;
					long firstExonLen = 0;
					long exonLenNoFirst = 0;
					int nExons = 0;
					double exonScore = 0;
					double exonMax = Double.NEGATIVE_INFINITY;
					double exonScoreNoFirst = 0;
					double spliceSiteScore = 0;
					double spliceSiteMax = Double.NEGATIVE_INFINITY;
					double spliceSiteControlScore = 0;
					long intronLen = 0;
					long spliceSiteLen = 0;
					double intronScore = 0;
					for (int exonInd = 0; exonInd < gene.sizeExons(); exonInd++) {
						long[] rawExon = gene.getExon(exonInd);
			
						if (exonInd > 0) {
							// The intron is shortened by 50 bases at each end. For example, a
							// previous exon ending at 1000 and a next exon starting at 1200 give
							// 1200-1000-100 = 100, so bases 1050 up to 1149 are summed. Introns
							// whose trimmed length is under 20 add nothing.
							long myIntronLen = rawExon[0] - gene.getExon(exonInd-1)[1] - intronIgnoredFlank*2;
							if (myIntronLen >= 20) {
								intronScore += computeSum(bbReaders[rind], gene.getChrName(), (int)gene.getExon(exonInd-1)[1] + intronIgnoredFlank, (int)rawExon[0]-1-intronIgnoredFlank);
								intronLen += myIntronLen;
							}

							// Four-base window around the end of the previous exon, from one base
							// before it to three after. computeSum returns a total, so dividing by
							// 4 below gives a per-base mean in which bases without data count as
							// zero.
							double ss5score = computeSum(bbReaders[rind], chr, gene.getExon(exonInd-1)[1]-1, gene.getExon(exonInd-1)[1]+3);
							spliceSiteScore += ss5score;
							spliceSiteMax = Math.max(spliceSiteMax, ss5score);
							// Four-base window around the start of the next exon, from three bases
							// before it to one after.
							double ss3score = computeSum(bbReaders[rind], chr, gene.getExon(exonInd)[0]-3, gene.getExon(exonInd)[0]+1);
							spliceSiteScore += ss3score;
							spliceSiteMax = Math.max(spliceSiteMax, ss3score);
							
							// Converts genomic intron order into transcript order. Example: a
							// minus-strand gene with four exons has exonInd 1 (first intron from
							// the left) map to intron index 2, the last intron in the transcript.
							int intronInd = gene.getOrientation() == '+' ? exonInd-1 : gene.sizeExons() - exonInd-1;

							if (gene.getOrientation() == '+') {
								ss3scores[intronInd] = ss3score / 4;
								ss5scores[intronInd] = ss5score / 4;
								
								ss3poses[intronInd] = new GenePositionInfo(chr, gene.getExon(exonInd)[0]-3, gene.getExon(exonInd)[0]+1, gene.getOrientation());
								ss5poses[intronInd] = new GenePositionInfo(chr, gene.getExon(exonInd-1)[1]-1, gene.getExon(exonInd-1)[1]+3, gene.getOrientation());
							} else {
								ss3scores[intronInd] = ss5score / 4;
								ss5scores[intronInd] = ss3score / 4;
								
								ss5poses[intronInd] = new GenePositionInfo(chr, gene.getExon(exonInd)[0]-3, gene.getExon(exonInd)[0]+1, gene.getOrientation());
								ss3poses[intronInd] = new GenePositionInfo(chr, gene.getExon(exonInd-1)[1]-1, gene.getExon(exonInd-1)[1]+3, gene.getOrientation());
							}
							// The control windows are five bases each, placed just beyond the
							// splice windows deeper into the intron. spliceSiteLen grows by 10 per
							// intron, and both the splice and control sums are divided by it.
							spliceSiteControlScore += computeSum(bbReaders[rind], chr, gene.getExon(exonInd-1)[1]+3, gene.getExon(exonInd-1)[1]+8);
							spliceSiteControlScore += computeSum(bbReaders[rind], chr, gene.getExon(exonInd)[0]-7, gene.getExon(exonInd)[0]-2);
							spliceSiteLen += 10;
						}
						
						// Clipping works on a copy, so the gene's stored exon coordinates are not
						// changed.
						long[] exon = gene.getExon(exonInd).clone();
						
						// Mode 1 keeps only the part of the exon inside [cdsStart, cdsEnd]. An
						// exon entirely outside skips exon scoring, but its intron and splice sums
						// above have already been added.
						if (codingIndices[k] == 1) {
							if (exon[1] < gene.getCdsStart() || exon[0] > gene.getCdsEnd()) {
								continue;
							}
							if (exon[0] < gene.getCdsStart()) {
								exon[0] = gene.getCdsStart();
							}
							if (exon[1] > gene.getCdsEnd()) {
								if (gene.getCdsEnd() >= exon[0]) {
									exon[1] = gene.getCdsEnd();
								}
							}							
						} else if (codingIndices[k] == 2) {
							if (exon[0] >= gene.getCdsStart() && exon[1] <= gene.getCdsEnd()) {
								continue;
							}
							if (exon[1] > gene.getCdsStart() && exon[0] < gene.getCdsStart()) {
								exon[1] = gene.getCdsStart();
							}
							if (exon[0] < gene.getCdsEnd() && exon[1] > gene.getCdsEnd()) {
								exon[0] = gene.getCdsEnd();
							}	
						}						
						// Only pieces of positive length count. Empty pieces add neither length
						// nor exons, so nExons can be smaller than the gene's exon count.
						if (exon[1] > exon[0]) {
							double myExonScore = computeSum(bbReaders[rind], gene.getChrName(), exon[0], exon[1]);
							exonMax = Math.max(myExonScore, exonMax);
							exonScore += myExonScore;
							exonLen += exon[1] - exon[0];
							nExons ++;
							// The first exon in transcript order is index 0 on plus-strand genes
							// and the last index on minus-strand genes. Its length is kept as
							// firstExonLen, and it is left out of the NoFirst sums.
							if (gene.getOrientation() == '+' && exonInd > 0 || gene.getOrientation() == '-' && exonInd < gene.sizeExons() - 1) {
								exonScoreNoFirst += myExonScore;
								exonLenNoFirst += exon[1] - exon[0];
							} else {
								firstExonLen = exon[1] - exon[0];
							}
						}
					}
					// Genes with fewer than 50 scored exonic bases write no row. The NoFirst
					// average also needs 50 bases, otherwise it is NaN, and exonIntronDiff stays
					// NaN unless both of its inputs exist.
					if (exonLen >= 50) {
						double exonCons = exonScore / exonLen;
						double intronCons = intronLen > 0 ? intronScore / intronLen : Double.NaN;
						double exonConsNoFirst = exonLenNoFirst >= 50 ? exonScoreNoFirst / exonLenNoFirst : Double.NaN;
						double exonIntronDiff = Double.NaN;
						if (!Double.isNaN(exonConsNoFirst) && !Double.isNaN(intronCons)) {
							exonIntronDiff = exonConsNoFirst - intronCons;
						}
						// Promoter
						double promoterCons = 0;
						// Upstream of the 5' end means lower coordinates on the plus strand and
						// higher coordinates otherwise.
						if (gene.getOrientation() == '+') {
							promoterCons = computeSum(bbReaders[rind], gene.getChrName(), gene.get5End()-promoterLen, gene.get5End())/promoterLen;
						} else {
							promoterCons = computeSum(bbReaders[rind], gene.getChrName(), gene.get5End(), gene.get5End()+promoterLen)/promoterLen;
						}
						// PolyA site

						double polyACons = 0;
						// A 20-base window lying 10 to 30 bases inside the 3' end, mirrored by
						// strand; the sum is divided by 20.
						if (gene.getOrientation() == '+') {
							polyACons = computeSum(bbReaders[rind], gene.getChrName(), gene.get3End()-30, gene.get3End()-10) / 20;
						} else {
							polyACons = computeSum(bbReaders[rind], gene.getChrName(), gene.get3End()+10, gene.get3End()+30) / 20;
						}
						double spliceSiteCons = spliceSiteLen > 0 ? spliceSiteScore / spliceSiteLen : Double.NaN;
						double spliceSiteControlCons = spliceSiteLen > 0 ? spliceSiteControlScore / spliceSiteLen : Double.NaN;
						
						// Intron and splice averages print as empty fields when NaN, whereas
						// exonConsNoFirst and exonIntronDiff print Java's "NaN" text. The column
						// headed SpliceSiteConsRatio receives the difference between the splice
						// and control averages.
						bw.write(gene.getIdentifier() + "\t" + gene.getPositionString() + "\t" + nExons + "\t" + exonLen + "\t" + firstExonLen + "\t" + intronLen);
						bw.write("\t" + exonCons + "\t" + (Double.isNaN(intronCons) ? "" : intronCons) + "\t" + exonConsNoFirst + "\t" + exonIntronDiff
								 + "\t" + promoterCons + "\t" + polyACons + "\t" + (Double.isNaN(spliceSiteCons) ? "" : spliceSiteCons) + "\t" + (Double.isNaN(spliceSiteControlCons) ? "" : spliceSiteControlCons) + 
								 "\t" + (Double.isNaN(spliceSiteControlCons) ? "" : (spliceSiteCons - spliceSiteControlCons)) + "\t" + exonMax + "\t" + (Double.isNaN(spliceSiteCons) ? "" : spliceSiteMax));
						// The score lists hold per-base means, the position lists hold
						// getPositionString of each window, and both are in transcript intron
						// order joined by "|".
						bw.write("\t");
						for (int ind = 0; ind < ss5scores.length; ind++) {
							if (ind > 0) {
								bw.write("|");
							}
							bw.write(String.valueOf(ss5scores[ind]));
						}
						bw.write("\t");
						for (int ind = 0; ind < ss3scores.length; ind++) {
							if (ind > 0) {
								bw.write("|");
							}
							bw.write(String.valueOf(ss3scores[ind]));
						}
						bw.write("\t");
						for (int ind = 0; ind < ss5scores.length; ind++) {
							if (ind > 0) {
								bw.write("|");
							}
							bw.write(ss5poses[ind].getPositionString());
						}
						bw.write("\t");
						for (int ind = 0; ind < ss3scores.length; ind++) {
							if (ind > 0) {
								bw.write("|");
							}
							bw.write(ss3poses[ind].getPositionString());
						}
						bw.write("\n");
					}
				}
			}
			bw.close();
		}
	}
	

	
	/**
	 * Returns the total score over the window rather than a mean: each base of each returned item
	 * adds that item's value. For example, two covered bases at 0.5 in a four-base window give
	 * 1.0, and callers divide by the window length. The final flag passed to the iterator is true
	 * here, false in computeRegionAverage.
	 */
	protected static double computeSum(BBFileReader reader, String chr, long start, long end) {
		double outScore = 0;
		BigWigIterator bwi = reader.getBigWigIterator(chr, (int)start, chr, (int)end, true);
		int itemCount = 0;
		while (bwi.hasNext()) {
			WigItem wi = bwi.next();
			for (int base = wi.getStartBase(); base < wi.getEndBase(); base++) {
				outScore += wi.getWigValue();
			}					
			itemCount++;
		}
		return outScore;
	}

	/**
	 * Unlike computeSum, this divides only by the bases that actually have items. It returns NaN
	 * when the region has no data, and null items are skipped.
	 */
	public static double computeRegionAverage(BBFileReader[] bbReaders, GenePositionInfo pos) {
		int rind = bbReaders.length == 1 || pos.getOrientation() == '+' ? 0 : 1;
		int len = 0;
		double sum = 0;
		BigWigIterator bwi = bbReaders[rind].getBigWigIterator(pos.getChromosome(), (int)pos.getStart(), pos.getChromosome(), 
					(int)pos.getEnd(), false);
		while (bwi.hasNext()) {
			WigItem wi = bwi.next();
			if (wi == null) {
				continue;
			}
			for (int base = wi.getStartBase(); base < wi.getEndBase(); base++) {
				sum += wi.getWigValue();
				len++;
			}					
		}
		
		double cons = Double.NaN; 
		
		if (len > 0) {
			cons = sum / len;
		}

		return cons;
	}
	
	/**
	 * Computes the Coverage of a specific region of a gene, exon by exon
	 * @param bbReaders The BB files
	 * @param gene The gene model
	 * @param start Start coordinate of the region to analyze
	 * @param end End coordinate of the region to analyze
	 * @return { avScore, sumScore, exonLen, posLen }
	 * @throws IOException
	 */
	public static double[] computeExonCoverage(BBFileReader[] bbReaders, LocatedGene gene, long start, long end) throws IOException {
		// Delegates with no repeat masking, signed totals and no per-exon map.
		return computeExonCoverage(bbReaders, gene, start, end, null, false, null);
	}
	
	/**
	 * Computes the Coverage of a specific region of a gene, exon by exon
	 * @param bbReaders The BB files
	 * @param gene The gene model
	 * @param start Start coordinate of the region to analyze
	 * @param end End coordinate of the region to analyze
	 * @param repeats If non-null, masks exonic areas overlapping repeats from this region
	 * @param useAbs If true, computes the absolute coverage instead of the real one
	 * @param exonMap If non-null, allows to get back the detailed list of exons
	 * @return { avScore, sumScore, exonLen, posLen }
	 * @throws IOException
	 */
	public static double[] computeExonCoverage(
			BBFileReader[] bbReaders, LocatedGene gene, long start, long end, 
			Map<String, Map<Long, AbstractList<long[]>>> repeats, 
			boolean useAbs, Map<String, Double> exonMap) throws IOException {
		// Clips each exon to [start, end], optionally cuts out repeat-covered bases, then scores
		// the remaining segments with the strand-chosen reader. The four returned values are the
		// mean per segment base, the total, the segment length and the length of items with
		// positive values.
		String chr = gene.getChrName();
		int rind = bbReaders.length == 1 || gene.getOrientation() == '+' ? 0 : 1;
		long exonLen = 0;
		long posLen = 0;
		double sumScore = 0;
		
		AbstractList<long[]> segments = new ArrayList<long[]>();
		
		for (int exonInd = 0; exonInd < gene.sizeExons(); exonInd++) {
			long[] exon = gene.getExon(exonInd).clone();
			// Exons lying wholly outside [start, end] are dropped, and the others are trimmed to
			// it.
			if (exon[1] < start || exon[0] > end) {
				continue;
			}
			
			if (exon[0] < start) {
				exon[0] = start;
			}
			if (exon[1] > end) {
				if (end >= exon[0]) {
					exon[1] = end;
				}
			}	
			
			// Masking applies only when the repeat map has an entry for this chromosome; otherwise
			// the trimmed exon is scored as one segment.
			if (repeats != null && repeats.containsKey(gene.getChrName())) {
				boolean overlapRepeat[] = new boolean[(int)(exon[1] - exon[0])];
				// Repeats are stored per chromosome under a bin index equal to coordinate /
				// 1,000,000. The scan runs from one below the end's bin to one above the start's
				// bin, so an exon from 1,999,990 to 2,000,010 scans bins 1 through 2.
				long repeatBinStart = exon[1] / 1000000;
				long repeatBinEnd = exon[0] / 1000000;
				for (long repeatBin = repeatBinStart-1; repeatBin <= repeatBinEnd+1; repeatBin++) {
					if (repeats.get(chr).containsKey(repeatBin)) {
						for (long[] repeat: repeats.get(chr).get(repeatBin)) {
							// Repeats that do not reach the exon are skipped. Overlapping repeats
							// mark each covered base, and positions beyond either end of the mask
							// are ignored.
							if (repeat[1] < exon[0] || repeat[0] >= exon[1]) {
								continue;
							}
							for (long pos = repeat[0]; pos < repeat[1]; pos++) {
								if (pos - exon[0] >= 0 && pos - exon[0] < overlapRepeat.length) {
									overlapRepeat[(int)(pos - exon[0])] = true;
								}
							}
						}
					}
				}
				
				// Turns unmasked runs into segments. Example: exon [100,110) with repeat [103,105)
				// masks offsets 3 and 4, giving segments [100,103) and [105,110). A run still open
				// at the end is closed at the exon end.
				long curStart = -1;
				for (int i = 0; i < overlapRepeat.length; i++) {
					if (!overlapRepeat[i] && curStart == -1) {
						curStart = i;
					} else if (overlapRepeat[i] && curStart != -1) {
						segments.add(new long[] {exon[0] + curStart, exon[0] + i});
						curStart = -1;
					}
				}
				if (curStart != -1) {
					segments.add(new long[] {exon[0] + curStart, exon[1]});
				}
				
								
			} else {
				segments.add(exon);
			}
		}
		
		for (long[] segment: segments) {
			BigWigIterator bwi = null;
			try {
				bwi = bbReaders[rind].getBigWigIterator(gene.getChrName(), (int)segment[0], gene.getChrName(), 
					(int)segment[1], true);
			}
			catch (Exception exp) {
				System.err.println("Error fectching gene from " + gene.getChrName() + " " + segment[0] + " " + segment[1]);
				continue;
			}
			double myScore = 0;
			while (bwi.hasNext()) {
				WigItem wi = bwi.next();
				if (wi == null) {
					continue;
				}
				// Each item contributes its value times its base count. posLen adds the item's
				// bases only when the value is positive.
				long segLen = wi.getEndBase() - wi.getStartBase();
				myScore += wi.getWigValue() * segLen;
				if (wi.getWigValue() > 0) {
					posLen += segLen;
				}
			}
			// Segment length is counted whether or not items were found, so uncovered bases lower
			// the average.
			if (segment[1] > segment[0]) {
				exonLen += segment[1] - segment[0];
			}
			sumScore += myScore;
			if (exonMap != null) {
				exonMap.put(chr + ":" + segment[0] + "-" + segment[1], myScore); 
			}
		}
		if (useAbs) {
			// The absolute value is taken of the total, so positive and negative items cancel
			// before it is applied.
			sumScore = Math.abs(sumScore);
		}
		double avScore = exonLen > 0 ? sumScore / exonLen : Double.NaN;
		return new double[] {avScore, sumScore, exonLen, posLen};
	}

	/**
	 * Bins each gene of each set with analyzeMetaInRegion and interleaves the results: averages of
	 * set k go to slot 2k and counts to slot 2k+1. All of them are written to base.region.txt.
	 */
	public static void generateMetaRegion(String base, LocatedGeneDb[] dbs, BBFileReader[] bbReaders, long minTotlaLen, double minAverageToInclude, int bins, boolean normalize, int genesToRead) throws IOException {
		@SuppressWarnings("unchecked")
		SortedMap<Integer, Double>[] maps = new SortedMap[dbs.length*2];

		for (int k = 0; k < dbs.length; k++) {
			System.out.println("Analyzing database " + (1+k));
			SortedMap<Integer, Double>[] myMaps = analyzeMetaInRegion(bbReaders, dbs[k], normalize, minTotlaLen, minAverageToInclude, bins, genesToRead);
			maps[k*2] = myMaps[0];
			maps[k*2+1] = myMaps[1];
		}
		writeMaps(maps, base + ".region.txt");
	}

	/**
	 * For each set, collects windows of ±regionSize around one kind of anchor per gene, scores
	 * them with analyzeMetaAroundPositions, and writes a gzipped per-gene table. Aggregate
	 * averages and counts are then written for all sets. Windows are keyed by chromosome and
	 * anchor coordinate, so a later gene with the same anchor replaces the earlier window and
	 * name. The third value of each window is a strand flag: 0 flips no offsets and reads reader
	 * 0, 1 mirrors offsets and reads reader 1 when there are two.
	 */
	public static void generateMetaGene(String base, String region, LocatedGeneDb[] dbs, BBFileReader[] bbReaders, String[] bbNames, int regionSize, long minTotalLen, long minSpliceDistFromEnd,
				int maxGenesToAnalyze, boolean normalize, double minSumToInclude, int binSize) throws IOException {
		int randomCount = 5;
		@SuppressWarnings("unchecked")
		SortedMap<Integer, Double>[] maps = new SortedMap[dbs.length*2];
		Random rand = new Random();
		for (int k = 0; k < dbs.length; k++) {

			int count = 0;
			LocatedGeneDb db;
			db = dbs[k];
			
			Map<String, Map<Long, long[]>> regions = new HashMap<String, Map<Long, long[]>>();
			Map<String, Map<Long, String>> regionNames = new HashMap<String, Map<Long, String>>();
			for (String chr: db.getChrNames()) {
				regions.put(chr, new HashMap<Long, long[]>());
				regionNames.put(chr, new HashMap<Long, String>());
				for (LocatedGene gene: db.getGenesByChr(chr)) {

					long start = gene.getStart();
					long end = gene.getEnd();
					
					// Short genes are filtered out before the per-gene chromosome lookup.
					if (gene.getLength() < minTotalLen) {
						continue;
					}

					// The extent of data for this chromosome in reader 0 is looked up, and genes
					// on chromosomes without data there are skipped. The Random mode also draws
					// its positions from this extent.
					BigWigIterator chrIt = bbReaders[0].getBigWigIterator(chr, 0, chr, Integer.MAX_VALUE, false);
					RPChromosomeRegion chrReg = chrIt.getChromosomeDataTree() == null ? null : chrIt.getChromosomeDataTree().getChromosomeRegion(chrIt.getSelectionRegion().getStartChromID(), chrIt.getSelectionRegion().getEndChromID());

					if (chrReg == null) {
						continue;
					}
					
					// Post-increment lets maxGenesToAnalyze+1 genes through. Once exceeded, the
					// check after the gene loop ends the chromosome loop as well.
					if (count++ > maxGenesToAnalyze) {
						break;
					}
					if (count % 1000 == 0) {
						System.out.println(count);
					}

					// Adds five random anchors per gene. Each is drawn repeatedly until it lies at
					// least 1000 bases outside every gene of this set on the chromosome. These
					// windows always carry flag 0 and are named after the gene that triggered
					// them.
					if (region.equals("Random")) {
						for (int j = 0; j < randomCount; j++) {
							boolean intergenic = false;
							long randomPos = -1;
							while (!intergenic) {
								intergenic = true;
								randomPos = chrReg.getStartBase() + rand.nextInt(chrReg.getEndBase() - chrReg.getStartBase());
								for (LocatedGene ogene: db.getGenesByChr(chr)) {
									if (randomPos >= ogene.getStart()-1000 && randomPos < ogene.getEnd()+1000) {
										intergenic = false;
										break;
									}
								}
							}
							regions.get(chr).put(randomPos, new long[] {randomPos-regionSize, randomPos+regionSize, 0});
							regionNames.get(chr).put(randomPos, gene.getIdentifier());
						}
					}
					// Plus-strand genes read left to right (flag 0), so Start anchors at the gene
					// start and End at the gene end.
					if (gene.getOrientation() == '+') {
						if (region.equals("Start")) {
							regions.get(chr).put(start, new long[] {start-regionSize, start+regionSize, 0});
							regionNames.get(chr).put(start, gene.getIdentifier());
						} else if (region.equals("End")) {
							regions.get(chr).put(end, new long[] {end-regionSize, end+regionSize, 0});
							regionNames.get(chr).put(end, gene.getIdentifier());
						} else if (region.equals("Mid")) {
							regions.get(chr).put((end+start)/2, new long[] {(end+start)/2-regionSize, (end+start)/2+regionSize, 0});
							regionNames.get(chr).put((end+start)/2, gene.getIdentifier());
						}
						// CDS anchors are used only for genes whose two CDS coordinates differ.
						if (gene.getCdsStart() != gene.getCdsEnd()) {
							if (region.equals("CDS_Start")) {
								regions.get(chr).put(gene.getCdsStart(), new long[] {gene.getCdsStart()-regionSize, gene.getCdsStart()+regionSize, 0});
								regionNames.get(chr).put(gene.getCdsStart(), gene.getIdentifier());
							}
							if (region.equals("CDS_End")) {
								// The left edge is kept at least six bases past the CDS start.
								// Example: cdsStart 1000, cdsEnd 1050 and regionSize 100 give a
								// window from 1006 instead of 950.
								regions.get(chr).put(gene.getCdsEnd(), new long[] { Math.max(gene.getCdsStart()+6, gene.getCdsEnd()-regionSize), gene.getCdsEnd()+regionSize, 0});
								regionNames.get(chr).put(gene.getCdsEnd(), gene.getIdentifier());
							}
						}
					} else {
						// Minus-strand genes use flag 1 and mirror the anchors: Start sits at the
						// gene end and End at the gene start.
						if (region.equals("End")) {
							regions.get(chr).put(start, new long[] {start-regionSize, start+regionSize, 1});
							regionNames.get(chr).put(start, gene.getIdentifier());
						} else if (region.equals("Start")) {
							regions.get(chr).put(end, new long[] {end-regionSize, end+regionSize, 1});
							regionNames.get(chr).put(end, gene.getIdentifier());
						} else if (region.equals("Mid")) {
							regions.get(chr).put((end+start)/2, new long[] {(end+start)/2-regionSize, (end+start)/2+regionSize, 1});
							regionNames.get(chr).put((end+start)/2, gene.getIdentifier());
						}

						if (gene.getCdsStart() != gene.getCdsEnd()) {
							if (region.equals("CDS_Start")) {
								// The CDS start on the minus strand is anchored at cdsEnd-1, the
								// last base of the CDS range.
								regions.get(chr).put(gene.getCdsEnd()-1, new long[] {gene.getCdsEnd()-1-regionSize, gene.getCdsEnd()-1+regionSize, 1});
								regionNames.get(chr).put(gene.getCdsEnd()-1, gene.getIdentifier());
							}
							if (region.equals("CDS_End")) {
								// Mirrors the plus-strand limit: the right edge stays at or below
								// cdsEnd-3.
								regions.get(chr).put(gene.getCdsStart(), new long[] {gene.getCdsStart()-regionSize, Math.min(gene.getCdsEnd()-3, gene.getCdsStart()+regionSize), 1});
								regionNames.get(chr).put(gene.getCdsStart(), gene.getIdentifier());
							}
						}
					}
					// Splice anchors are taken from exon boundaries after the first exon. Anchors
					// closer than minSpliceDistFromEnd to the gene ends named in each test are
					// dropped. On minus-strand genes the window is centred one base below the
					// boundary, while the key stays the boundary itself.
					if (region.equals("Splice5") || region.equals("Splice3")) {
						for (int exonInd = 0; exonInd < gene.sizeExons(); exonInd++) {
							long[] exon = gene.getExon(exonInd);
							if (exonInd > 0) {
								if (gene.getOrientation() == '+') {
									if (region.equals("Splice5") && exon[0] > start + minSpliceDistFromEnd) {
										if (gene.getOrientation() == '+') {
											regions.get(chr).put(exon[0], new long[] {exon[0]-regionSize, exon[0]+regionSize, 0});
											regionNames.get(chr).put(exon[0], gene.getIdentifier());
										} else {
											regions.get(chr).put(exon[0], new long[] {exon[0]-1-regionSize, exon[0]-1+regionSize, 1});
											regionNames.get(chr).put(exon[0], gene.getIdentifier());
										}
									}
									if (region.equals("Splice3") && exonInd < gene.sizeExons()-1 && exon[1] > start + minSpliceDistFromEnd && exon[1] < end - minSpliceDistFromEnd) {
										if (gene.getOrientation() == '+') {
											regions.get(chr).put(exon[1], new long[] {exon[1]-regionSize, exon[1]+regionSize, 0});
											regionNames.get(chr).put(exon[1], gene.getIdentifier());
										} else {
											regions.get(chr).put(exon[1], new long[] {exon[1]-1-regionSize, exon[1]-1+regionSize, 1});
											regionNames.get(chr).put(exon[1], gene.getIdentifier());
										}
									}
								} else {
									if (region.equals("Splice3") && exon[0] < end - minSpliceDistFromEnd) {
										if (gene.getOrientation() == '+') {
											regions.get(chr).put(exon[0], new long[] {exon[0]-regionSize, exon[0]+regionSize, 0});
											regionNames.get(chr).put(exon[0], gene.getIdentifier());
										} else {
											regions.get(chr).put(exon[0], new long[] {exon[0]-1-regionSize, exon[0]-1+regionSize, 1});
											regionNames.get(chr).put(exon[0], gene.getIdentifier());
										}
									}
									if (region.equals("Splice5") && exonInd < gene.sizeExons()-1 && exon[1] < end - minSpliceDistFromEnd && exon[1] > start + minSpliceDistFromEnd) {
										if (gene.getOrientation() == '+') {
											regions.get(chr).put(exon[1], new long[] {exon[1]-regionSize, exon[1]+regionSize, 0});
											regionNames.get(chr).put(exon[1], gene.getIdentifier());
										} else {
											regions.get(chr).put(exon[1], new long[] {exon[1]-1-regionSize, exon[1]-1+regionSize, 1});
											regionNames.get(chr).put(exon[1], gene.getIdentifier());
										}
									}
								}
							}
						}
					}
				}

				if (count > maxGenesToAnalyze) {
					break;
				}
			}
			// Counts only distinct anchors per chromosome, after overwrites.
			int totalRegions= 0;
			for (String chr: regions.keySet()) {
				totalRegions += regions.get(chr).size();
			}
			System.out.println(totalRegions + " total regions");
			// The per-gene table is named base + set name + "." + region + ".txt.gz", with one
			// column per offset from -regionSize to regionSize.
			String filename = base + bbNames[k] + "." + region + ".txt.gz";
			System.out.println("Will write to: " + filename);
			BufferedWriter bw = OutputUtilities.openOutput(filename, OutputUtilities.CompressionType.GZIP);
			bw.write("ID");
			for (int j = -regionSize; j <= regionSize; j++) {
				bw.write("\t" + j);
			}
			bw.write("\n");
			// analyzeMetaAroundPositions closes the writer itself; closing a BufferedWriter a
			// second time has no effect.
			SortedMap<Integer, Double>[] myMaps = analyzeMetaAroundPositions(bbReaders, regions, regionNames, regionSize, bw, normalize, minSumToInclude, binSize);
			maps[k*2] = myMaps[0];
			maps[k*2+1] = myMaps[1];
			bw.close();
		}
		writeMaps(maps, base + "." + region + ".txt");
	}
	
	/**
	 * Writes one row per key of the first map, followed by each map's value for that key. A key
	 * missing from a later map prints as "null", because Map.get returns null and string
	 * concatenation renders it.
	 */
	protected static void writeMaps(SortedMap<Integer, Double>[] maps, String filename) throws IOException {
		BufferedWriter bw = OutputUtilities.openOutput(filename);
		for (int key: maps[0].keySet()) {
			bw.write(String.valueOf(key));
			for (int i = 0; i < maps.length; i++) {
				bw.write("\t" + maps[i].get(key));
			}
			bw.write("\n");
		}
		bw.close();
	}

	/**
	 * Divides each gene of at least minRegionLength into bins equal parts measured from its 5'
	 * end, with ten extra bins of flank on each side. It sums the track per bin, filters weak or
	 * flat genes, optionally z-scores each gene's bins, and averages each bin across the accepted
	 * genes. Returns the per-bin averages and the number of genes contributing to each bin.
	 */
	public static SortedMap<Integer, Double>[] analyzeMetaInRegion(
			BBFileReader[] bbReaders, LocatedGeneDb db, boolean normalize, long minRegionLength, double minAverageToInclude, int bins, int genesToRead) throws IOException {
		SortedMap<Integer, Double> sumMap = new TreeMap<Integer, Double>();
		SortedMap<Integer, Integer> countMap = new TreeMap<Integer, Integer>();
		int allRegions = 0;
		int acceptedRegions = 0;
		int noVals = 0;
		int lowAverage = 0;
		int lowStd = 0;
		int totalGeneCount = 0;
		for (String chr: db.getChrNames()) {
			// genesToRead caps the genes that pass the length filter. The post-increment lets one
			// more gene through before both loops stop.
			if (totalGeneCount > genesToRead) {
				break;
			}
			System.out.println(chr);
			int gCount = 0;
			for (LocatedGene gene: db.getGenesByChr(chr)) {
				String gid = gene.getIdentifier();
				long length = gene.getLength();
				if (length < minRegionLength) {
					continue;
				}
				if (totalGeneCount++ > genesToRead) {
					break;
				}
				
				gCount++;
				System.out.println(gCount + "/" + db.getGenesByChr(chr).size());
				// Example: a 10,000-base gene with 100 bins has binLen 100 and flankLen 1000, so
				// the window covers 1000 bases beyond each end. Genes shorter than bins give
				// binLen 0 and are skipped.
				long binLen = length/bins;
				if (binLen == 0) {
					continue;
				}
				long flankLen = binLen*10;
				// Index 1 is capped at the last reader, so with a single file both strands use it.
				int rind = gene.getOrientation() == '+' ? 0 : Math.min(bbReaders.length-1, 1); 
				int start = (int) Math.max(0, gene.getStart() - flankLen);
				int end = (int) (gene.getEnd() + flankLen);
				Map<Integer, Double> myMap = new HashMap<Integer, Double>();
				double mySum = 0;
				int myActualVals = 0;
				// The query reaches one base past each side, and bases outside [start, end] are
				// then dropped one by one.
				BigWigIterator bwi = bbReaders[rind].getBigWigIterator(chr, start-1, chr, end+1, false);
				while (bwi.hasNext()) {
					WigItem wi = bwi.next();
					if (wi == null) {
						continue;
					}
					for (int base = wi.getStartBase(); base < wi.getEndBase(); base++) {
						if (base < start || base > end) {
							continue;
						}
						double val = wi.getWigValue();
						if (!Double.isNaN(val)) {
							myActualVals++;
							// The offset is measured from the 5' end, so the bins of minus-strand
							// genes run from their end coordinate downward.
							int rel = gene.getOrientation() == '+' ? (int) (base - gene.getStart()) : (int) (gene.getEnd() - base);
							// Rel should never be outside of range if the flankLen was set properly earlier
							int bin = (int) (rel/binLen);
							
							// Every bin, including the flanks, enters the gene's profile. Only
							// bins 0 to bins-1 add to mySum, which drives the filters below.
							CollectionUtil.incCountMapD(myMap, bin, val);
							if (bin < 0 || bin >= bins) {
								continue;
							}
							mySum += val;
						}
					}
				}
				if (myMap.isEmpty()) {
					noVals++;
					continue;
				}
				double myMean = Double.NaN;
				double myStd = Double.NaN;

				allRegions++;
				
				// Compute mean and std to normalize the values
				double myAv = mySum / gene.getLength();
				// The in-gene sum is divided by gene length; bases without data count as zero. The
				// gene also needs at least ten non-NaN values per bin on average.
				if (myAv < minAverageToInclude || myActualVals < bins*10) {
					lowAverage++;
					continue;
				}
				// mySum covers only in-gene bins but is divided by the number of bins present,
				// including flank bins. A NaN or zero standard deviation rejects the gene.
				if (normalize) {
					myMean = mySum / myMap.size();
					myStd = ListCalc.calcStd(myMap.values());
					if (Double.isNaN(myStd) || myStd == 0) {
						lowStd++;
						continue;
					}
				}
				acceptedRegions++;
				
				// Each accepted gene adds one count to every bin it has, so bins outside the gene
				// can have fewer contributors than inner bins.
				for (int bin: myMap.keySet()) {
					double val = myMap.get(bin);
					if (normalize) {
						val = (val - myMean) / myStd;
					}
					CollectionUtil.incCountMapD(sumMap, bin, val);
					CollectionUtil.incCountMap(countMap, bin);
				}
			}
		}
		// Turns each bin's sum into the mean over the genes that contributed to it.
		for (int bin: countMap.keySet()) {
			double sum = sumMap.containsKey(bin) ? sumMap.get(bin) : 0;

			sumMap.put(bin, sum / countMap.get(bin));
		}
		System.out.println("Processed " + String.format("%,d", acceptedRegions) + "/" + String.format("%,d", allRegions) + " regions");
		System.out.println(noVals + " regions without values");
		System.out.println(lowAverage + " regions with low average");
		System.out.println(lowStd + " regions with no variance");
		return new SortedMap[] {sumMap, countMap};
	}
	
	/**
	 * Scores each window in poses around its key. Offsets are base minus key for flag 0 and key
	 * minus base for flag 1. The aggregate sums and counts run across all regions, and separate
	 * sums and counts are kept per region name. The per-name averages are written to bw, which is
	 * closed here, and the aggregate averages and counts are returned.
	 */
	public static SortedMap<Integer, Double>[] analyzeMetaAroundPositions(
			BBFileReader[] bbReaders, Map<String, Map<Long, long[]>> poses, Map<String, Map<Long, String>> regionNames, int window, BufferedWriter bw, boolean normalize, double minSumToInclude, int binSize) throws IOException {
		SortedMap<Integer, Double> sumMap = new TreeMap<Integer, Double>();
		SortedMap<Integer, Integer> countMap = new TreeMap<Integer, Integer>();
		Map<String, Map<Integer, Double>> specificMaps = new HashMap<String, Map<Integer, Double>>();
		Map<String, Map<Integer, Integer>> specificCounts = new HashMap<String, Map<Integer, Integer>>();
		int allRegions = 0;
		int acceptedRegions = 0;
		for (String chr: poses.keySet()) {
			for (long pos: poses.get(chr).keySet()) {
				// Regions are pooled per name, so several anchors from one gene (splice sites,
				// random points) merge into one row of the per-gene table.
				String regionName = regionNames.get(chr).get(pos);
				Map<Integer, Double> mySums = null;
				Map<Integer, Integer> myCounts = null;
				if (!specificMaps.containsKey(regionName)) {
					specificMaps.put(regionName, new TreeMap<Integer, Double>());
					specificCounts.put(regionName, new TreeMap<Integer, Integer>());
				}
				mySums = specificMaps.get(regionName);
				myCounts = specificCounts.get(regionName);
				Map<Integer, Integer> myCountMap = new TreeMap<Integer, Integer>();
				long[] indices = poses.get(chr).get(pos);
				// The strand flag selects the reader, capped at the last one, so one file serves
				// both flags.
				int rind = Math.min((int) indices[2], bbReaders.length-1);
				long start = indices[0];
				long end = indices[1];
				BigWigIterator bwi = bbReaders[rind].getBigWigIterator(chr, (int)start-1, chr, (int)end+1, false);
				Map<Integer, Double> myMap = new HashMap<Integer, Double>();
				double mySum = 0;
				// Every offset of the window is preset to zero, so bases without data count as
				// zero and the map holds the full window. For example, regionSize 100 gives 201
				// keys.
				for (int base = (int) start; base <= end; base++) {
					int rel = indices[2] == 0 ? (int) (base - pos) : (int) (pos - base);
					myMap.put(rel, 0.0);
				}
				int myActualVals = 0;
				while (bwi.hasNext()) {
					WigItem wi = bwi.next();
					if (wi == null) {
						continue;
					}
					for (int base = wi.getStartBase(); base < wi.getEndBase(); base++) {
						if (base < start || base > end) {
							continue;
						}
						double val = wi.getWigValue();
						if (!Double.isNaN(val)) {
							myActualVals++;
							int rel = indices[2] == 0 ? (int) (base - pos) : (int) (pos - base);
							CollectionUtil.incCountMapD(myMap, rel, val);
							mySum += val;
						}
					}
				}
				if (myMap.isEmpty()) {
					continue;
				}
				double myMean = Double.NaN;
				double myStd = Double.NaN;

				allRegions++;
				// The region needs a total of at least minSumToInclude, at least 20 non-NaN bases
				// and at least 20 offsets.
				if (mySum < minSumToInclude || myActualVals < 20 || myMap.size() < 20) {
					continue;
				}
				if (normalize) {
					// This is a z-score over the whole window with its zero-filled bases; a NaN or
					// zero standard deviation rejects the region.
					myMean = mySum / myMap.size();
					myStd = ListCalc.calcStd(myMap.values());
					if (Double.isNaN(myStd) || myStd == 0) {
						continue;
					}
				}
				acceptedRegions++;
				
				for (int rel: myMap.keySet()) {
					double val = myMap.get(rel);
					
					if (binSize > 1) {
						// Snaps offsets down to a multiple of binSize. With binSize 10, -7 becomes
						// -10 and 13 becomes 10, so a bin averages over its bases and regions.
						rel -= Math.floorMod(rel, binSize);
					}
					
					// With normalization, counts come from this loop, one per offset of the
					// window, matching the per-base counts of the non-normalized branch below.
					if (normalize) {
						val = (val - myMean) / myStd;
						CollectionUtil.incCountMap(countMap, rel);
						CollectionUtil.incCountMap(myCounts, rel);
					}
					CollectionUtil.incCountMapD(sumMap, rel, val);
					CollectionUtil.incCountMapD(mySums, rel, val);
				}
				if (!normalize) {
					// Without normalization, counts are taken per base of the region, binned like the sums
					for (long base = start; base <= end; base++) { 
						int rel = indices[2] == 0 ? (int) (base - pos) : (int) (pos - base);
						if (binSize > 1) {
							rel -= Math.floorMod(rel, binSize);
						}

						CollectionUtil.incCountMap(countMap, rel, 1);
						CollectionUtil.incCountMap(myCounts, rel, 1);
					}
				}
				
			}
		}
		
		// Only offsets with both a sum and a count get an average; all others print 0. With
		// binSize > 1 this leaves zeros everywhere except at multiples of binSize.
		for (String regionName: specificMaps.keySet()) {
			bw.write(regionName);
			for (int k = -window; k <= window; k++) {
				bw.write("\t");
				if (specificMaps.get(regionName).containsKey(k) && specificCounts.get(regionName).containsKey(k)) {
					bw.write(String.valueOf(specificMaps.get(regionName).get(k) / specificCounts.get(regionName).get(k)));	
				} else {
					bw.write("0");
				}
			}
			bw.write("\n");
		}
		bw.close();
		
		// Turns aggregate sums into means. Keys without a sum average to 0.
		for (int key: countMap.keySet()) {
			double sum = sumMap.containsKey(key) ? sumMap.get(key) : 0;

			sumMap.put(key, sum / countMap.get(key));
		}
		System.out.println("Processed " + String.format("%,d", acceptedRegions) + "/" + String.format("%,d", allRegions) + " regions");
		return new SortedMap[] {sumMap, countMap};
	}
	
	/**
	 * Copies a gzipped text file to filename + ".fixed.wig". Lines starting with '#' are dropped,
	 * and a line starting with 'v' starts a new section by resetting the running maximum. A data
	 * line is kept only when its first tab-separated field, a position, is non-zero and larger
	 * than the previous kept position of that section. Dropped lines are echoed to stderr.
	 */
	public void fixPhastCons(String filename) throws IOException {
		BufferedReader br = OutputUtilities.openInput(filename, OutputUtilities.CompressionType.GZIP);
		BufferedWriter bw = OutputUtilities.openOutput(filename + ".fixed.wig");
		String line = "-"; 
		long curMax = 0;
		String[] tok = new String[1];
		while (true) {
			line = br.readLine();
			if (line == null) {
				break;
			}
			if (line.charAt(0) == '#') {
				continue;
			}
			if (line.charAt(0) == 'v') {
				curMax = 0;
			} else {
				Strings.splitIntoBuffer(line, "\t", tok);
				long pos = Long.parseLong(tok[0]);
				if (pos <= curMax || pos == 0) {
					System.err.println(line);
					continue;
				}
				curMax = pos;
			}
			bw.write(line);
			bw.write('\n');
		}
		br.close();
		bw.close();
	}
	
	/**
	 * Dispatches on args[0]: "meta" scores lincRNAs and reconstructed coding genes of a species,
	 * "meta_bed" and "meta_region" score BED files, and "average" runs the conservation table for
	 * one assembly.
	 */
	public static final void main(String[] args) throws IOException {
		LincRNAMetaGeneAnalysis script = new LincRNAMetaGeneAnalysis();
		if (args.length > 0) {
			if (args[0].equals("meta")) {
				// Expected after "meta": species key, comma-separated regions, window size, output
				// prefix, one track or two comma-separated strand tracks, normalize flag, minimum
				// window sum and bin size.
				if (args.length < 9) {
					System.out.println("LincRNAMetaGeneAnalysis meta SPECIES REGION{Start,End,Splice5,Splice3,CDS_Start,CDS_End} REGION) SIZE OUTFILE FILENAMES");
					return ;
				}
				
				Species species = AnalyzeDevelopmentalTFs.getSpeciesByKey(args[1]);
				LocatedGeneDb lincs = AnalyzeDevelopmentalTFs.loadLincs(species);
				LocatedGeneDb genes = AnalyzeDevelopmentalTFs.loadReconstructedCoding(args[1]);

				String[] regions = args[2].split(",");
				int regionSize = Integer.parseInt(args[3]);
				String outBase = args[4];
				
				boolean normalize = Boolean.parseBoolean(args[6]);
				double minNumToInclude = Double.parseDouble(args[7]);
				int binSize = Integer.parseInt(args[8]);
				
				BBFileReader[] readers = null;
				// Two comma-separated paths become plus- and minus-strand readers, in that order.
				if (args[5].split(",").length == 1) {
					System.out.println("Single file: " + args[5]);
					readers = new BBFileReader[] {new BBFileReader(args[5])};
				} else {
					System.out.println("Two strands: " + args[5].split(",")[0] + " , " + args[5].split(",")[1]);
					readers = new BBFileReader[] {new BBFileReader(args[5].split(",")[0]), new BBFileReader(args[5].split(",")[1])};
				}
				System.out.println("Species: " + args[1]);
				System.out.println("Regions: " + Arrays.asList(regions));
				System.out.println("Size: " + args[3]);
				System.out.println("Outfile root: " + args[4]);
				System.out.println("# files: " + args[5]);
				System.out.println("Reader1: " + args[6]);
				System.out.println("Reader2: " + args[7]);

				for (String region: regions) {
					// Uses fixed limits: genes of at least 200 bases, splice anchors at least 500
					// bases from gene ends, and at most about a million genes per set.
					generateMetaGene(
							outBase, region, new LocatedGeneDb[] {lincs, genes}, 
							readers, 
							new String[] {"Lincs", "Genes"}, regionSize, 200, 500, 1000000,
							normalize, minNumToInclude, binSize);
				}
			}

			if (args[0].equals("meta_bed") || args[0].equals("meta_region")) {
				int minRegionSize = 0;
				ArrayList<String> argList = new ArrayList<String>();
				// "-minRegionLength N" can appear anywhere and is removed, so all other arguments
				// are read by fixed positions in argList.
				for (int argInd = 0; argInd < args.length; argInd++) {
					if (args[argInd].equals("-minRegionLength")) {
						argInd++;
						minRegionSize = Integer.parseInt(args[argInd]);
					} else {
						argList.add(args[argInd]);
					}
				}
				System.out.println(argList);
				LocatedGeneDb dbs[] = new LocatedGeneDb[argList.get(1).split(",").length];
				for (int k = 0; k < argList.get(1).split(",").length; k++ ) {
					String filename = argList.get(1).split(",")[k];
					// Every BED file is loaded with the human taxonomy, whatever species it comes
					// from; a name ending in .gz is read as gzip.
					dbs[k] = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), filename, false, filename.endsWith(".gz") ? OutputUtilities.CompressionType.GZIP : OutputUtilities.CompressionType.UNCOMPRESSED, "\t");
					System.out.println(dbs[k].size() + " genes loaded");
				}
				if (args[0].equals("meta_bed")) {
					String region = null;
					String[] regions = argList.get(2).split(",");
					int regionSize = Integer.parseInt(argList.get(3));
					String outBase = argList.get(4);
					// Normalize, minimum sum and bin size are read from positions 8 to 10, so
					// position 7 must be filled even when only one track is given.
					int countFiles = Integer.parseInt(argList.get(5));
					boolean normalize = Boolean.parseBoolean(argList.get(8));
					double minNumToInclude = Double.parseDouble(argList.get(9));
					int binSize = Integer.parseInt(argList.get(10));
					BBFileReader[] readers = null;
					// The first two BED files keep the names Lincs and Genes, later ones are named by position.
					String[] names = new String[dbs.length];
					for (int k = 0; k < names.length; k++) {
						names[k] = k == 0 ? "Lincs" : k == 1 ? "Genes" : "Bed" + (k+1);
					}

					System.out.println("Files: " + argList.get(1));
					System.out.println("Regions: " + Arrays.asList(regions));
					System.out.println("Size: " + argList.get(3));
					System.out.println("Outfile root: " + argList.get(4));
					System.out.println("# files: " + argList.get(5));
					System.out.println("Reader1: " + argList.get(6));
					if (countFiles == 1) {
						readers = new BBFileReader[] {new BBFileReader(argList.get(6))};
					} else {
						readers = new BBFileReader[] {new BBFileReader(argList.get(6)), new BBFileReader(argList.get(7))};
						System.out.println("Reader2: " + argList.get(7));
					}
	
					for (String currentRegion: regions) {
						region = currentRegion;
						generateMetaGene(
								outBase, region, dbs,  
								readers, 
								names, regionSize, minRegionSize, 500, 1000000, 
								normalize, minNumToInclude, binSize);
					}
				} else if (args[0].equals("meta_region")) {
					// Positions after the BED list: output prefix, minimum average, bin count,
					// normalize flag, gene cap, number of tracks, then one or two track paths.
					String outBase = argList.get(2);
					double minAverageToInclude = Double.parseDouble(argList.get(3));
					int bins = Integer.parseInt(argList.get(4));
					boolean normalize = Boolean.parseBoolean(argList.get(5));
					int genesToRead = Integer.parseInt(argList.get(6));
					int countFiles = Integer.parseInt(argList.get(7));
					BBFileReader[] readers = null;
					if (countFiles == 1) {
						readers = new BBFileReader[] {new BBFileReader(argList.get(8))};
					} else {
						readers = new BBFileReader[] {new BBFileReader(argList.get(8)), new BBFileReader(argList.get(9))};
					}
					generateMetaRegion(outBase, dbs, readers, minRegionSize, minAverageToInclude, bins, normalize, genesToRead);
				}
			}
			// Expected after "average": assembly key, score track, chromosome-length file and
			// output prefix.
			if (args[0].equals("average")) {
				script.analyzeConservation(args[1], args[2], args[3], args[4]);
			}
		}
	}
}
