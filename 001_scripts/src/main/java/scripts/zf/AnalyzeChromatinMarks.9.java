package scripts.zf;
import edu.mitetix.compbio.math.ListCalc;
import edu.mitetix.compbio.math.TailProbs;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.stat.StatUtils;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import scripts.ScriptBase;

public class AnalyzeChromatinMarks extends ScriptBase {

    public enum RelativeOrientationExtended {
        DIVERGENT_SAME_PROMOTER,
        DIVERGENT_IMMEDIATE,
        CONVERGENT_IMMEDIATE,
        TANDEM_UPSTREAM_IMMEDIATE,
        TANDEM_DOWNSTREAM_IMMEDIATE,
        DIVERGENT_DISTANT,
        CONVERGENT_DISTANT,
        TANDEM_UPSTREAM_DISTANT,
        TANDEM_DOWNSTREAM_DISTANT,
        TANDEM_IMMEDIATE,
        TANDEM_DISTANT,
    }


    public enum FlankCriterion {
        DISTANCE,
        CLOSEST,
        FLANKING
    }

    public static void analyzeLincCoLocation(Species studied, final String spec1, final String spec2, LocatedGeneDb geneDB1,
                                             LocatedGeneDb geneDB2, LocatedGeneDb lincDB1, LocatedGeneDb lincDB2,
                                             Map<String, Set<LocatedGene>> ensg2gene2, Map<String, String> enst2ensg2,
                                             Map<String, Set<String>> ensg2enst2, FlankCriterion criterion, long maxDist, boolean requireOneToOne,
                                             boolean distFromTSS, boolean studyCons, Map<String, Set<String>> homologs,
                                             String colocatedFile, boolean removeNonConservedGenes, int rands) throws IOException {
        // The random iteration count is fixed here. The rands argument is used only in the
        // conservation branch.
        int randIters = 200;
        // This mutates the callers' databases: non-coding genes are removed before any flanking
        // search.
        geneDB1.removeNonCoding(0);
        geneDB2.removeNonCoding(0);

        LocatedGeneDb lincDB;
        LocatedGeneDb geneDB;

        lincDB = lincDB1;
        geneDB = geneDB1;

        // The zebrafish lengths are the default. Other taxon IDs replace them, and any unlisted
        // taxon aborts before any work is done.
        Map<String, String> chrLengths = TranslationUtilities.loadMapping("W:\\ucsctracks\\dr7\\danRer7.fa.fai");

        switch (studied.getTaxaID()) {
            case 9606:
                chrLengths = TranslationUtilities.loadMapping("W:\\ucsctracks\\hg19.chrom.sizes");
                break;
            case 10090:
                chrLengths = TranslationUtilities.loadMapping("W:\\ucsctracks\\mm9.chrom.sizes");
                break;
            case 7227:
                chrLengths = TranslationUtilities.loadMapping("W:\\ucsctracks\\dm3.chrom.sizes");
                break;
            case 13616:
                chrLengths = TranslationUtilities.loadMapping("W:\\ucsctracks\\md5\\md5.chrom.sizes");
                break;
            case 8364:
                chrLengths = TranslationUtilities.loadMapping("W:\\ucsctracks\\xt3\\xt3.chrom.sizes");
                break;
            case 9031:
                chrLengths = TranslationUtilities.loadMapping("W:\\ucsctracks\\gg3\\gg3.chrom.sizes");
                break;
            case 6239:
                chrLengths = TranslationUtilities.loadMapping("W:\\ucsctracks\\ce10.chrom.sizes");
                break;
            case 7955:
                // zebrafish keeps the default danRer7 lengths
                break;
            default:
                throw new IllegalStateException();
        }


        int origSize = lincDB.size();
        Map<String, Set<String>> redundantMap = new HashMap<String, Set<String>>();
        // redundantMap is filled here and later passed to both output writers, so it must be built
        // before the conservation branch.
        lincDB = extractNonRedundantLoci(lincDB, redundantMap);
        System.out.println("Extracted " + lincDB.size() + " nonredundant domains out of " + origSize);


        // Without studyCons, orientation and distance statistics are compared with random
        // placements. With it, flanking genes are compared across the two species. Both branches
        // return.
        if (!studyCons) {
            System.out.println("Identifying flanking...");

            Map<String, AbstractList<RelativePosition>> lincRelPos = new HashMap<String, AbstractList<RelativePosition>>();
            Map<String, AbstractList<LocatedGene>> lincFlanking =
                identifyFlanking(lincDB, geneDB, maxDist, false, criterion, lincRelPos, distFromTSS, false, null, null);


            Map<String, AbstractList<RelativePosition>> geneFlankRelPos =
                new HashMap<String, AbstractList<RelativePosition>>();
            Map<String, AbstractList<LocatedGene>> geneFlanking =
                identifyFlanking(geneDB, geneDB, maxDist, false, criterion, geneFlankRelPos, distFromTSS, false, null, null);


            BufferedWriter bw = OutputUtilities.openOutput("lincs/distDistrib.txt");
            bw.write("ID\tDistance\tOrient\n");
            int rcount = 0;
            for (String id : lincRelPos.keySet()) {
                for (RelativePosition relPos : lincRelPos.get(id)) {
                    long dist = relPos.dist;
                    // Overlapping regions have distance 0 and are written as 1, so every distance
                    // in the file is at least 1.
                    if (dist < 1) dist = 1;
                    bw.write(rcount++ + "\t" + dist + "\t" + relPos.relOrient + "\n");
                }
            }
            bw.close();

            BufferedWriter bwEns = OutputUtilities.openOutput("lincs/distDistrib.ens.txt");
            bwEns.write("ID\tDistance\tOrient\n");
            rcount = 0;
            for (String id : geneFlankRelPos.keySet()) {
                for (RelativePosition relPos : geneFlankRelPos.get(id)) {
                    long dist = relPos.dist;
                    if (dist < 1) dist = 1;
                    bwEns.write(rcount++ + "\t" + dist + "\t" + relPos.relOrient + "\n");
                }
            }
            bwEns.close();

            Map<RelativeOrientationExtended, float[]> zfLincStats = new HashMap<RelativeOrientationExtended, float[]>();
            // The returned total is the denominator for every orientation's fraction and mean
            // distance below.
            int zfLincsTotal = computeFlankingStats(lincFlanking, lincRelPos, lincFlanking.keySet(), zfLincStats);

            Map<RelativeOrientationExtended, float[]> zfEnsStats = new HashMap<>();
            int zfEnsTotal = computeFlankingStats(geneFlanking, geneFlankRelPos, geneFlanking.keySet(), zfEnsStats);

            Map<RelativeOrientationExtended, float[][]> combinedRandStats =
                new HashMap<RelativeOrientationExtended, float[][]>();

            System.out.println("Building random flanking regions...");

            int sumRandomFlanking = 0;
            for (int randIter = 0; randIter < randIters; randIter++) {
                System.out.println(randIter);
                // Random domains are drawn from the nonredundant lincs against geneDB1, so they
                // mirror the real set being tested.
                LocatedGeneDb randomDomains = generateRandomDomainRegions(lincDB, geneDB1, chrLengths)[0];
                Map<String, AbstractList<RelativePosition>> randRelPos =
                    new HashMap<String, AbstractList<RelativePosition>>();
                Map<String, AbstractList<LocatedGene>> randFlanking =
                    identifyFlanking(randomDomains, geneDB1, maxDist, false, criterion, randRelPos, distFromTSS, false, null, null);

                Map<RelativeOrientationExtended, float[]> randStats = new HashMap<RelativeOrientationExtended, float[]>();
                int randStatsTotal = computeFlankingStats(randFlanking, randRelPos, randFlanking.keySet(), randStats);
                BufferedWriter bwRand = OutputUtilities.openOutput("lincs/distDistrib.rand" + randIter + ".txt");
                bwRand.write("ID\tDistance\tOrient\n");
                rcount = 0;
                for (String id : randRelPos.keySet()) {
                    for (RelativePosition relPos : randRelPos.get(id)) {
                        long dist = relPos.dist;
                        if (dist < 1) dist = 1;
                        bwRand.write(rcount++ + "\t" + dist + "\t" + relPos.relOrient + "\n");
                    }
                }
                bwRand.close();

                sumRandomFlanking += randFlanking.size();
                // index 0: fraction per orientation, index 1: distance per orientation
                for (RelativeOrientationExtended relOrient : randStats.keySet()) {
                    // The per-orientation arrays are created on the first iteration, sized for all
                    // randIters values.
                    if (randIter == 0) {
                        combinedRandStats.put(relOrient, new float[][]{new float[randIters], new
                            float[randIters]});
                    }
                    // Each iteration stores a count over that iteration's total, e.g. 30 of 150
                    // flanking pairs gives 0.2. The distance sum at index 1 is divided by the same
                    // total.
                    combinedRandStats.get(relOrient)[0][randIter] = (randStats.get(relOrient)[0] / randStatsTotal);
                    combinedRandStats.get(relOrient)[1][randIter] = (randStats.get(relOrient)[1] / randStatsTotal);
                }
            }


            // TreeSet orders the orientations by enum declaration, so the printed rows follow the
            // enum order.
            for (RelativeOrientationExtended relOrient : new TreeSet<RelativeOrientationExtended>(zfLincStats.keySet())) {
                // sorted so that percentile bounds can be read by index below
                Arrays.sort(combinedRandStats.get(relOrient)[0]);
                Arrays.sort(combinedRandStats.get(relOrient)[1]);

                float avRand = VecCalc.average(combinedRandStats.get(relOrient)[0]);
                float stdRand = VecCalc.calcStd(combinedRandStats.get(relOrient)[0]);

                float lincFrac = zfLincStats.get(relOrient)[0] / zfLincsTotal;
                float ensFrac = zfEnsStats.get(relOrient)[0] / zfEnsTotal;
                // Both real fractions are tested against the same random distribution, which is
                // built against geneDB1.
                float pvalLinc = StatUtils.calculateEmpiricPval(lincFrac, combinedRandStats.get(relOrient)[0],
                                                                randIters, 1);
                float pvalEns = StatUtils.calculateEmpiricPval(ensFrac, combinedRandStats.get(relOrient)[0],
                                                               randIters, 1);

                float distAvRand = VecCalc.average(combinedRandStats.get(relOrient)[1]);
                float distStdRand = VecCalc.calcStd(combinedRandStats.get(relOrient)[1]);
                float distAvLinc = zfLincStats.get(relOrient)[1] / zfLincsTotal;
                float distAvEns = zfEnsStats.get(relOrient)[1] / zfEnsTotal;

                float distpval = StatUtils.calculateEmpiricPval(distAvLinc, combinedRandStats.get(relOrient)[1],
                                                                randIters, 1);
                System.out.println(relOrient.toString() + "\t" +
                                   zfLincStats.get(relOrient)[0] + "\t" + String.format("%3.2f", lincFrac) + "\t" +
                                   zfEnsStats.get(relOrient)[0] + "\t" + String.format("%3.2f", ensFrac) + "\t" +
                                   String.format("%3.2f", avRand) + "\t" + stdRand + "\t" + pvalLinc + "\t" + pvalEns + "\t" +
                                   String.format("%3.2f", distAvLinc / 1000) + "\t" + String.format("%3.2f", distAvEns / 1000) + "\t" + String.format("%3.2f", distAvRand / 1000) + "\t" + distStdRand + "\t" + distpval +
                                   "\t" +
                                   +(avRand - combinedRandStats.get(relOrient)[0][(int)(0.025 * randIters)]) + "\t" +
                                   +(combinedRandStats.get(relOrient)[0][(int)(0.975 * randIters)] - avRand) + "\t" +
                                   String.format("%3.2f", (distAvRand - combinedRandStats.get(relOrient)[1][(int)(0.025 * randIters)]) / 1000) + "\t" +
                                   String.format("%3.2f", (combinedRandStats.get(relOrient)[1][(int)(0.975 * randIters)] - distAvRand) / 1000)
                );
            }

            return;
        }


        else {
            Set<String> allConservedInSpec2 = new HashSet<>();
            for (String ensg : homologs.keySet()) {
                allConservedInSpec2.addAll(homologs.get(ensg));
            }

            System.out.println(allConservedInSpec2.size() + " genes in " + spec2 + " have orthologs in " + spec1);
            Set<String> spec2ConservedToSpec1 =
                new HashSet<String>(TranslationUtilities.translateWithMulti(ensg2enst2, allConservedInSpec2));
            if (removeNonConservedGenes) {
                // This mutates geneDB2 in place, so spec2's flanking search sees only genes with
                // orthologs in spec1.
                geneDB2.retainAll(spec2ConservedToSpec1);
            }

            Map<String, AbstractList<RelativePosition>> secondFlankRelPos =
                new HashMap<String, AbstractList<RelativePosition>>();


            Map<String, AbstractList<LocatedGene>> spec2Flanking =
                identifyFlanking(lincDB2, geneDB2, maxDist, true, criterion, secondFlankRelPos, distFromTSS, true, enst2ensg2, null);

            // keySet() is a view of homologs, not a copy, so any change to homologs changes this
            // set and the counts taken from it.
            Set<String> firstWithSecondOrth = homologs.keySet();

            // genes of the first species whose homologs flank a lincRNA in the second species
            Map<String, Set<String>> firstWithSecondFlanking = new HashMap<String, Set<String>>();
            for (String enst : homologs.keySet()) {
                // Only genes with at least one homolog among spec2's flanking genes are kept. The
                // value holds just those overlapping homologs.
                if (CollectionUtil.sizeOverlap(homologs.get(enst), spec2Flanking.keySet()) > 0) {
                    firstWithSecondFlanking.put(enst, (CollectionUtil.getOverlap(homologs.get(enst), spec2Flanking.keySet())));
                }
            }

            if (removeNonConservedGenes) {
                // geneDB refers to the same object as geneDB1, so this also shrinks the genes used
                // for the random domains and for spec1GeneByID below.
                geneDB.retainAll(firstWithSecondOrth);
            }


            Map<String, AbstractList<RelativePosition>> lincRelPos = new HashMap<String, AbstractList<RelativePosition>>();
            Map<String, AbstractList<LocatedGene>> lincFlanking =
                identifyFlanking(lincDB, geneDB, maxDist, false, criterion, lincRelPos, distFromTSS, true, null, null);
            firstWithSecondFlanking.containsKey("ENSMUST00000123818");
            lincFlanking.containsKey("ENSMUST00000123818");

            Map<String, LocatedGene> spec1GeneByID = new HashMap<String, LocatedGene>();
            for (String id : geneDB1.getIdentifiers()) {
                spec1GeneByID.put(id, geneDB1.getGeneByID(id));
            }

            // These are genes flanking spec1 lincs whose homologs also flank spec2 lincs. This set
            // drives the test, the maps and both output files.
            Set<String> overlapWith2 = CollectionUtil.getOverlap(firstWithSecondFlanking.keySet(),
                                                                 lincFlanking.keySet());


            // The hypergeometric universe is the first-species genes that have homologs. The
            // observed count is the genes flanking lincs in both species.
            double pMouse = TailProbs.probHyperGeometric(firstWithSecondOrth.size(), firstWithSecondFlanking.size(),
                                                         CollectionUtil.sizeOverlap(lincFlanking.keySet(), firstWithSecondOrth),
                                                         overlapWith2.size());

            System.out.println("Gene level");

            // This is the expected overlap when independent: flanks × (orthologous genes flanking
            // spec1 lincs) / (genes with orthologs). For example, 100 × 50 / 1000 = 5.
            float expMouse =
                ((float)(firstWithSecondFlanking.size())) *
                CollectionUtil.sizeOverlap(lincFlanking.keySet(), firstWithSecondOrth) / firstWithSecondOrth.size();
                         System.out.println(lincFlanking.size() + " genes flanking " + spec1 + " lincs");

                         System.out.println(overlapWith2.size() + "/" +
                                            (CollectionUtil.sizeOverlap(lincFlanking.keySet(), firstWithSecondOrth)) +
                                            " are conserved in " + spec2 + " (" + String.format("%,d", firstWithSecondFlanking.size()) +
                                            " flanks, " + expMouse + " expected)" +
                                            " p=" + pMouse);


            Map<LocatedGene, Map<LocatedGene, AbstractList<RelativePosition>>> lincsCoLoc2 = new TreeMap<LocatedGene, Map<LocatedGene, AbstractList<RelativePosition>>>();
            Map<LocatedGene, Set<LocatedGene>> lincsConservedSyntheny2 = new TreeMap<LocatedGene, Set<LocatedGene>>();
            Map<LocatedGene, Map<LocatedGene, AbstractList<RelativePosition>>> lincsCoLocMouseInMouse = new TreeMap<LocatedGene, Map<LocatedGene, AbstractList<RelativePosition>>>();

            // generateReversedMaps fills the three maps passed to it, and the loop below rebuilds
            // them for each random set.
            generateReversedMaps(overlapWith2, lincsCoLoc2, lincsCoLocMouseInMouse, lincsConservedSyntheny2, spec1GeneByID, ensg2gene2, lincFlanking, lincRelPos, firstWithSecondFlanking, spec2Flanking, secondFlankRelPos);

            float[] randSynteny2 = new float[rands];
            float[] randConserved2 = new float[rands];
            float[] randConservedCount2 = new float[rands];

            Map<String, Set<String>> ensg2enst =
                TranslationUtilities.loadMultiMapping("W:\\labuser\\zf\\annotations\\dr7.ens60_enst2ensg.txt", "\t", 2,
                                                      1);

            long sumRandFlanking = 0;
            long sumRandOverlapping = 0;

            // Each iteration reuses the real spec2 flanking data, so only the spec1 side is
            // randomized.
            for (int rand = 0; rand < rands; rand++) {
                // random domains are placed against the first species' genes
                LocatedGeneDb randomDomains = generateRandomDomainRegions(lincDB, geneDB1, chrLengths)[0];
                Map<String, AbstractList<RelativePosition>> randRelPos = new HashMap<String, AbstractList<RelativePosition>>();
                Map<String, AbstractList<LocatedGene>> randFlanking = identifyFlanking(randomDomains, geneDB1, maxDist, false, criterion, randRelPos, distFromTSS, true, null, null);


                sumRandFlanking += randFlanking.size();
                // This counts random flanking genes that also flank real lincs, to show how much
                // random placement overlaps the real result.
                sumRandOverlapping += CollectionUtil.sizeOverlap(randFlanking.keySet(), lincFlanking.keySet());

                Set<String> rMouse = CollectionUtil.getOverlap(firstWithSecondFlanking.keySet(), randFlanking.keySet());
                Map<LocatedGene, Map<LocatedGene, AbstractList<RelativePosition>>> rLincsCoLocMouse = new TreeMap<LocatedGene, Map<LocatedGene, AbstractList<RelativePosition>>>();
                Map<LocatedGene, Set<LocatedGene>> rLincsConservedSynthenyMouse = new TreeMap<LocatedGene, Set<LocatedGene>>();
                Map<LocatedGene, Map<LocatedGene, AbstractList<RelativePosition>>> rLincsCoLocMouseInMouse = new TreeMap<LocatedGene, Map<LocatedGene, AbstractList<RelativePosition>>>();

                generateReversedMaps(rMouse, rLincsCoLocMouse, rLincsCoLocMouseInMouse, rLincsConservedSynthenyMouse, spec1GeneByID, ensg2gene2, randFlanking, randRelPos, firstWithSecondFlanking, spec2Flanking, secondFlankRelPos);


                // This is the fraction of random co-located lincs whose synteny is conserved. If
                // none co-locate, 0f/0 gives NaN for this iteration.
                randSynteny2[rand] = ((float)(rLincsConservedSynthenyMouse.size())) / rLincsCoLocMouse.size();
                randConservedCount2[rand] = rLincsConservedSynthenyMouse.size();
                randConserved2[rand] = rMouse.size();
            }

            System.out.println(sumRandFlanking / ((float)(rands)) + " expected flanking genes; " +
                               sumRandOverlapping / ((float)(rands)) + " overlapping our lincRNA set");



            int totalConsMouse = lincsConservedSyntheny2.size();
            printConservationStats("Conserved presense in " + spec2, overlapWith2.size(), -1, randConserved2);
            printConservationStats("Conserved synteny in " + spec2, totalConsMouse, lincsCoLoc2.size(), randSynteny2);

            printConservationStats("Conserved presence+synteny in " + spec2, lincsConservedSyntheny2.size(), -1,
                                   randConservedCount2);

            writeCoLocatedLincs(colocatedFile + ".colocatedLincs.txt", lincsCoLoc2, lincsConservedSyntheny2, lincsCoLocMouseInMouse, redundantMap);

            writeColocatedFile(colocatedFile, overlapWith2, ensg2enst, geneDB1, geneDB2, ensg2gene2, lincFlanking, lincRelPos, firstWithSecondFlanking, spec2Flanking, secondFlankRelPos, redundantMap);

            return;
        }
    }




    /**
     * Returns the IDs of every gene on the linc's chromosome, nearest first. Each ID is listed
     * once after mapping, and the list is empty when the chromosome has no genes.
     */
    protected static AbstractList<String> sortByDistance(LocatedGeneDb genes, LocatedGene linc, Map<String, String> enst2ensg, boolean upStream) {
        AbstractList<String> outList = new ArrayList<String>();
        if (!genes.getChrNames().contains(linc.getChrName())) return outList;
        AbstractList<Long> distList = new ArrayList<Long>();
        AbstractList<String> idList = new ArrayList<String>();

        for (LocatedGene gene : genes.getGenesByChr(linc.getChrName())) {
            idList.add(gene.getIdentifier());
            long dist = 0;
            if (linc.getIdentifier().equals("chr20:45681856-45683285") &&
                gene.getIdentifier().equals("ENSDART00000098424")) {
                int i = 1;
            }
            // overlapping genes keep distance 0; genes on the wrong side get the maximal distance
            if (gene.getOverlap(linc.getPosition()) == 0) {
                // Only a gene on the requested side gets a real gap. For a linc at 1000-2000, a
                // downstream gene at 3000-4000 scores 1000 and an upstream gene at 200-500 scores
                // 500. Genes on the other side get Long.MAX_VALUE, so they sort last but are still
                // returned.
                if (gene.getStart() >= linc.getEnd() && !upStream) dist = gene.getStart() - linc.getEnd();
                else if (gene.getEnd() <= linc.getEnd() && upStream) dist = (linc.getStart() - gene.getEnd());
                else dist = Long.MAX_VALUE;
            }
            distList.add(dist);
        }

        int[] ranks = VecCalc.sortWithRanks(ListCalc.getLongArr(distList));
        Set<String> seen = new HashSet<String>();
        for (int k = 0; k < ranks.length; k++) {
            // When enst2ensg is null the raw identifiers are used. Otherwise IDs without a mapping
            // are dropped, and a gene reached through several transcripts keeps only its nearest
            // rank.
            String ensg = (enst2ensg == null ? idList.get(ranks[k]) : enst2ensg.get(idList.get(ranks[k])));
            if (ensg != null && !seen.contains(ensg)) {
                outList.add(ensg);
                seen.add(ensg);
            }
        }


        return outList;
    }

}
