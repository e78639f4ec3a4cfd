package scripts.zf;

import edu.mitetix.compbio.geneorder.GenePositionInfo;
import edu.mitetix.compbio.graph.GraphUtilities;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.InteractionSource;
import edu.mitetix.compbio.interaction.InteractionType;
import edu.mitetix.compbio.math.ListCalc;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.med.graph.Node;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.OutputUtilities;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import scripts.ScriptBase;
import scripts.lincs.LincUtils;

public class AnalyzeChromatinMarks extends ScriptBase {


    public void generateRandomDomainRegionsAndWriteFile(int numberOfRands) throws IOException {

        BufferedWriter bw = OutputUtilities.openOutput("W:\\user1\\zf\\domains\\mafBedSubset_commands.csh");
        for (int randIter = 0; randIter < numberOfRands; randIter++) {
            // Writes one bsub line per random set. The bed and maf names carry the set index.
            bw.write("bsub -o rand" + randIter + ".log mafBedSubset dr7.randomLincs.v3." + randIter + ".bed dr7.randomLincs.v3." + randIter + ".maf " + "/home/user1/solexa_lab3/user1/zf/dr7/multiz8way.maf" + "\n");
        }
        bw.close();

    }

    public void analyzeGeneStructureStatistics() throws IOException {

        analyzeGeneStructureStatistics(LocatedGeneDb.generateDb(TaxonomyUniverse.getZebrafish(),
                "W:\\user1\\zf\\domains\\dr7.finalLincs.v3.txt"), "lincs/zfLincs.struct.txt");

    }

    public enum TranscriptPortion { CDS_EXON, UTR_EXON, UTR3_EXON, INTRON, WHOLE_TRANCRIPT }

    public AbstractList<AbstractList<? extends Number>> analyzeGeneStructureStatistics(LocatedGeneDb geneDB, String structFile) throws IOException {

        Set<LocatedGene> illegalHosts = LincUtils.findIllegalHosts(geneDB);

        AbstractList<LocatedGene> genes = new ArrayList<LocatedGene>();
        AbstractList<Long> lengths = new ArrayList<Long>();
        AbstractList<Integer> exonCounts = new ArrayList<Integer>();
        AbstractList<Long> exonSizes = new ArrayList<Long>();
        AbstractList<Long> singleExonSizes = new ArrayList<Long>();
        AbstractList<Long> firstExonSizes = new ArrayList<Long>();
        AbstractList<Long> middleExonSizes = new ArrayList<Long>();
        AbstractList<Long> lastExonSizes = new ArrayList<Long>();

        BufferedWriter bw = OutputUtilities.openOutput(structFile);
        int[] overs = new int[20];
        for (String chr : geneDB.getChrNames()) {
            for (LocatedGene gene : geneDB.getGenesByChr(chr)) {
                // Loci from findIllegalHosts are left out of the file and of every statistic.
                if (illegalHosts.contains(gene)) continue;
                genes.add(gene);
                long len = gene.getPosition().getLength();
                lengths.add(len);
                // Bins are 100,000 wide, and bin 19 also takes everything from 1,900,000 up.
                // Example: length 250,000 goes to bin 2.
                int bin = (int) (len / 100000L);
                if (bin > 19) bin = 19;
                overs[bin]++;
                exonCounts.add(gene.sizeExons());
                long maxExon = 0;
                for (int i = 0; i < gene.sizeExons(); i++) {
                    long[] exon = gene.getExon(i);
                    maxExon = Math.max(exon[1] - exon[0], maxExon);
                    exonSizes.add(exon[1] - exon[0]);
                    // A single-exon gene goes only to singleExonSizes. Multi-exon genes are split
                    // by exon index, so a two-exon gene adds nothing to middleExonSizes.
                    if (gene.sizeExons() > 1) {
                        if (i == 0) {
                            firstExonSizes.add(exon[1] - exon[0]);
                        } else if (i == gene.sizeExons() - 1) {
                            lastExonSizes.add(exon[1] - exon[0]);
                        } else {
                            middleExonSizes.add(exon[1] - exon[0]);
                        }
                    } else {
                        singleExonSizes.add(exon[1] - exon[0]);
                    }
                }
                // The last column is the longest single exon of the gene.
                bw.write(gene.getIdentifier() + "\t" + gene.getName() + "\t" + gene.getPosition().getPositionString() + "\t" + gene.getExonicLength() + "\t" + gene.sizeExons() + "\t" + maxExon + "\n");
            }
        }
        bw.close();
        int[] lengthRanks = VecCalc.sortWithRanks(ListCalc.getLongArr(lengths));
        for (int k = 0; k < overs.length; k++) {
            System.out.println("Over " + (k * 100000) + ":\t" + overs[k]);
        }
        // Prints from the end of the rank array, 20 entries. With fewer than 20 kept genes the
        // index goes negative.
        for (int k = lengthRanks.length - 1; k >= lengthRanks.length - 20; k--) {
            System.out.println(genes.get(lengthRanks[k]));
        }

        // Callers read these lists by position: counts, all sizes, first, last, middle, single.
        // Gene lengths are not returned.
        AbstractList<AbstractList<? extends Number>> out = new ArrayList<AbstractList<? extends Number>>();
        out.add(exonCounts);
        out.add(exonSizes);
        out.add(firstExonSizes);
        out.add(lastExonSizes);
        out.add(middleExonSizes);
        out.add(singleExonSizes);
        return out;
    }

    public LocatedGeneDb[] generateRandomDomainRegions() throws IOException {
        Species species = TaxonomyUniverse.getZebrafish();
        LocatedGeneDb structs = LocatedGeneDb.generateDb(species, "W:\\user1\\zf\\domains\\dr7.finalLincs.v3.txt");
        structs = extractNonRedundantLoci(structs);
        LocatedGeneDb ensGenes = LocatedGeneDb.generateDb(species, "W:\\user1\\zf\\annotations\\dr7.ens60_full.txt");
        Map<String, String> chrLengths = TranslationUtilities.loadMapping("W:\\ucsctracks\\dr7\\danRer7.fa.fai");
        return generateRandomDomainRegions(structs, ensGenes, chrLengths);
    }

    public static LocatedGeneDb[] generateRandomDomainRegions(LocatedGeneDb lincs, LocatedGeneDb ensGenes, Map<String, String> chrLengths) throws IOException {
        // Uses padding 0, so only direct overlap with Ensembl genes is rejected.
        return generateRandomDomainRegions(lincs, ensGenes, chrLengths, 0L);
    }

    public static LocatedGeneDb[] generateRandomDomainRegions(LocatedGeneDb lincs, LocatedGeneDb ensGenes, Map<String, String> chrLengths, long padding) throws IOException {
        Species species = TaxonomyUniverse.getZebrafish();

        LocatedGeneDb randDomains = new LocatedGeneDb(species);
        LocatedGeneDb randLincs = new LocatedGeneDb(species);

        // The seed comes from the clock, so each run yields a different placement.
        Random rand = new Random(System.currentTimeMillis());

        int totalBundles = 0;
        int totalBundled = 0;
        int maxAttempts = 1000;
        int failed = 0;
        for (String chr : lincs.getChrNames()) {
            // overlapping same-strand loci are linked so that each connected component is placed as one bundle
            InteractionMap im = new InteractionMap("-");
            AbstractList<LocatedGene> dList = new ArrayList<LocatedGene>(lincs.getGenesByChr(chr));

            InteractionSource source = new InteractionSource("", "", InteractionType.UNKNOWN, "", "", "", "");
            for (int i = 0; i < dList.size(); i++) {
                LocatedGene d1 = dList.get(i);
                // Every locus becomes a node, so a locus with no overlaps forms a bundle of its
                // own.
                im.getOrAddInteractor(d1.getIdentifier());
                for (int j = i + 1; j < dList.size(); j++) {
                    LocatedGene d2 = dList.get(j);
                    if (d1.getOrientation() == d2.getOrientation() && d1.getPosition().getOverlap(d2.getPosition()) > 0) {
                        System.out.println("Here");
                        im.addInteractionSource(d1.getIdentifier(), d2.getIdentifier(), source, false, "");
                    }
                }
            }
            AbstractList<Set<Node>> bundles = GraphUtilities.getConnectedComponents(im);
            totalBundles += bundles.size();
            // Bundles on a chromosome without a length are still counted in totalBundles but are
            // never placed or counted as failed.
            if (!chrLengths.containsKey(chr)) {
                System.out.println("Missing chromosome " + chr);
                continue;
            }
            long chrLen = Long.parseLong(chrLengths.get(chr));
            long chrMin = Long.MAX_VALUE;
            long chrMax = 0;
            for (Collection<LocatedGene> transes : new Collection[] { lincs.getGenesByChr(chr), ensGenes.getGenesByChr(chr) }) {
                for (LocatedGene transcript : transes) {
                    chrMin = Math.min(transcript.getStart(), chrMin);
                    chrMax = Math.max(transcript.getEnd(), chrMax);
                }
            }
            // The sampling window covers all lincs and Ensembl transcripts on the chromosome,
            // widened by 50,000 on each side and clipped to [0, chrLen]. Example: transcripts
            // spanning 120,000 to 900,000 on a 1,000,000 chromosome give 70,000 to 950,000, so
            // effectiveLen is 880,000.
            chrMin = Math.max(0L, chrMin - 50000L);
            chrMax = Math.min(chrLen, chrMax + 50000L);
            long effectiveLen = chrMax - chrMin;
            for (Set<Node> bundle : bundles) {
                Set<LocatedGene> bundleGenes = new HashSet<LocatedGene>();
                long bundleMin = Long.MAX_VALUE;
                long bundleMax = 0;
                char strand = '?';
                for (Node n : bundle) {
                    LocatedGene linc = lincs.getGeneByID(n.getName());
                    if (linc.getStart() < bundleMin) bundleMin = linc.getStart();
                    if (linc.getEnd() > bundleMax) bundleMax = linc.getEnd();
                    // Edges only join same-strand loci, so every member of a component has the
                    // same orientation and the last one seen stands for the bundle.
                    strand = linc.getOrientation();
                    bundleGenes.add(linc);
                    totalBundled++;
                }
                long bundleLen = bundleMax - bundleMin;
                // A bundle longer than the window counts as failed without any attempt.
                if (bundleLen > effectiveLen) {
                    failed++;
                    continue;
                }
                long randStart = -1;
                int attempts = 0;
                boolean found = false;
                while (true) {
                    if (chrLen - bundleLen < bundleLen) break;
                    long randLong = Math.abs(rand.nextLong());
                    // When the bundle is longer than half the chromosome, no placement is tried,
                    // found stays false and the bundle counts as failed.
                    randStart = chrMin + (randLong % (effectiveLen - bundleLen));
                    long randEnd = randStart + bundleLen;
                    // The counter rises after each draw, so at most maxAttempts candidates are
                    // checked before giving up.
                    if (++attempts > maxAttempts) {
                        System.err.println("Can't find a random spot for " + bundleGenes + " " + bundleLen);
                        break;
                    }
                    boolean isBad = false;
                    for (LocatedGene otherDomain : lincs.getGenesByChr(chr)) {
                        if (otherDomain.getPosition().getOverlap(randStart, randEnd) > 0) {
                            isBad = true;
                            break;
                        }
                    }
                    if (!isBad) {
                        for (LocatedGene ensGene : ensGenes.getGenesByChr(chr)) {
                            // Each Ensembl gene is widened by padding on both sides. With padding
                            // 0 only direct overlap is rejected.
                            GenePositionInfo padded = new GenePositionInfo(chr, ensGene.getStart() - padding, ensGene.getEnd() + padding, ensGene.getOrientation());
                            if (padded.getOverlap(randStart, randEnd) > 0) {
                                isBad = true;
                                break;
                            }
                        }
                    }
                    // Also rejects overlap with bundles already placed on this chromosome. The
                    // name check is needed because randDomains has no entry for a chromosome until
                    // its first gene is added.
                    if (!isBad && randDomains.getChrNames().contains(chr)) {
                        for (LocatedGene randDomain : randDomains.getGenesByChr(chr)) {
                            if (randDomain.getPosition().getOverlap(randStart, randEnd) > 0) {
                                isBad = true;
                                break;
                            }
                        }
                    }
                    if (!isBad) {
                        found = true;
                        break;
                    }
                }
                if (found) {
                    // The shift moves the whole bundle so its leftmost start lands on randStart,
                    // which keeps the spacing between members and their exons. Example: bundleMin
                    // 5,000 and randStart 12,000 give a shift of 7,000.
                    long shift = -bundleMin + randStart;
                    for (LocatedGene linc : bundleGenes) {
                        AbstractList<long[]> newExons = new ArrayList<long[]>();
                        for (long[] exon : linc.getExons()) {
                            newExons.add(new long[] { exon[0] + shift, exon[1] + shift });
                        }
                        randDomains.addGene(chr, linc.getIdentifier(), linc.getStart() + shift, linc.getEnd() + shift, strand, linc.getName(), "rand" + linc.getDescription(), 0L, 0L, newExons, new HashMap<String, String>());
                        // Fresh exon arrays are built so the two output databases hold separate
                        // arrays.
                        newExons = new ArrayList<long[]>();
                        for (long[] exon : linc.getExons()) {
                            newExons.add(new long[] { exon[0] + shift, exon[1] + shift });
                        }
                        randLincs.addGene(chr, linc.getIdentifier(), linc.getStart() + shift, linc.getEnd() + shift, strand, linc.getName(), "rand" + linc.getDescription(), 0L, 0L, newExons, new HashMap<String, String>());
                    }
                } else {
                    failed++;
                }
            }
        }
        // totalBundled counts member loci on chromosomes that have a length, not bundles.
        System.out.println("Tried to place " + totalBundled + " bundles of " + lincs.size() + " regions");
        System.out.println("Failed to match random bundles to " + failed);
        System.out.println("Eventual output with structures collection has " + randLincs.size());
        return new LocatedGeneDb[] { randDomains, randLincs };
    }

    public void computeConservationScores() throws IOException {
        LocatedGeneDb zfGenes = LocatedGeneDb.readBinary("zf/dr7.ens60.bin");
        computeConservationScores("lincs/dr7.ens60_full.utr_exons", "zf/vertebrate.phastCons8way.wigFix.gz",
                zfGenes, TranscriptPortion.UTR_EXON);
    }

    public static void computeConservationScores(String base, String filename, LocatedGeneDb genes, TranscriptPortion part) throws IOException {
        BufferedWriter bwRels = OutputUtilities.openOutput(base + ".avPhastCons.relPoses.txt");
        BufferedWriter bwRelsFromEnd = OutputUtilities.openOutput(base + ".avPhastCons.relPosesFromEnd.txt");
        BufferedWriter bwNorms = OutputUtilities.openOutput(base + ".avPhastCons.normPoses.txt");
        BufferedWriter bw = OutputUtilities.openOutput(base + ".avPhastCons.txt");

        // The overload writes through these four writers, which are closed only after it returns.
        computeConservationScores(base, filename, genes, part, bwRels, bwRelsFromEnd, bwNorms, bw);

        bwRels.close();
        bwRelsFromEnd.close();
        bwNorms.close();
        bw.close();
    }

}
