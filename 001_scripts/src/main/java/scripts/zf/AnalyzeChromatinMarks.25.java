package scripts.zf;
import edu.mitetix.compbio.geneorder.GenePositionInfo;
import edu.mitetix.compbio.math.ListCalc;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import scripts.ScriptBase;
import scripts.lincs.LincUtils;

/**
 * Various scripts to extract and analyze chromatin mark data from zebrafish
 */
public class AnalyzeChromatinMarks extends ScriptBase {
	
	Species zf = TaxonomyUniverse.getZebrafish();

    /**
     * Convert the output of RNACode to a BED file
     * @param inputFiles RNACode output files
     * @param outBed the BED file to write
     * @param genome the genome prefix of the sequence names
     * @param pvalThres the maximal p-value of a reported segment
     */
    public static void parseRNACodeOutput(String[] inputFiles, String outBed, String genome, double pvalThres) throws IOException {

        BufferedWriter bwBED = OutputUtilities.openOutput(outBed);

        for (String inputFile : inputFiles) {
            BufferedReader br = OutputUtilities.openInput(inputFile);
            String line = "";

            while (line != null) {
                line = br.readLine();
                if (line == null)
                    break;
                // A space is put before every occurrence of the genome prefix, so a sequence name
                // fused to the column before it splits into its own token. With prefix "dr7",
                // "12dr7.chr5" becomes "12" and "dr7.chr5".
                String[] toks = line.replace(genome, " " + genome).split("\\s+");
                if (toks.length < 9 || toks[1].equals("HSS")) {
                    continue;
                }
                if (line.indexOf("sites are made from completely undetermined states") > -1)
                    continue;  // that's just the TOTAL line in the summary

                if (toks.length >= 11 && (toks[6].indexOf(genome) != -1)) {
                    // This keeps the part after "<genome>." in the sequence name. For example,
                    // "dr7.chr5" gives "chr5".
                    String chr = toks[6].split(genome + "\\.")[1];
                    long start = Long.parseLong(toks[7]);
                    long end = Long.parseLong(toks[8]);
                    char strand = toks[2].charAt(0);
                    double p = Double.NaN;
                    // RNAcode reports very small p-values as the bound "<1e-16", which
                    // Double.parseDouble cannot read, so it is mapped to 1e-16.
                    if (toks[10].equals("<1e-16"))
                        p = Math.pow(10, -16);
                    else
                        p = Double.parseDouble(toks[10]);
                    // Only segments with p above the threshold are dropped. A p-value equal to the
                    // threshold is kept.
                    if (p > pvalThres)
                        continue;
                    // The name is written as "HSS_<id>_<p>", and the RNAcode filters split it on
                    // "_" and read field 2 as the p-value. The score column is always 1000.
                    bwBED.write(chr + "\t" + start + "\t" + end + "\tHSS_" + toks[1].trim() + "_" + p +"\t1000\t" + strand + "\n");
                } else {
                    System.err.println(line);
                }
            }
            br.close();
        }
        bwBED.close();
    }

    public void filterWithRNACode(String rnaCodeFileName) throws IOException {
            float thres = 1e-3f;
            Species species = TaxonomyUniverse.getZebrafish();
            LocatedGeneDb lincDB = LocatedGeneDb.generateDb(species, "W:\\labuser\\zf\\domains\\dr7.finalLincs.v3.txt");
            LocatedGeneDb rnacode = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getZebrafish(),  rnaCodeFileName, false);
            LocatedGeneDb lincManual = initLincManual();
            Set<LocatedGene> filteredOut = new HashSet<LocatedGene>();
            for (String chr : lincDB.getChrNames()) {
                if (!rnacode.getChrNames().contains(chr))
                    continue;
                for (LocatedGene linc : lincDB.getGenesByChr(chr)) {
                    for (LocatedGene coding : rnacode.getGenesByChr(chr)) {
                        if (coding.getOrientation() != linc.getOrientation())
                            continue;
                        // The p-value comes from field 2 of the BED name written by
                        // parseRNACodeOutput. Segments with p at or above 1e-3, or shorter than
                        // 15, are ignored.
                        if (Float.parseFloat(coding.getIdentifier().split("_")[2]) >= thres)
                            continue;
                        if (coding.getLength() < 15)
                            continue;
                        // A linc matched by several segments is printed once per segment but
                        // removed and counted once, because filteredOut is a set.
                        if (linc.getExonOverlap(coding) > 0) {
                            System.out.println(linc.getPositionString() + "\t" + coding.getIdentifier() + "\t" + coding.getExonicLength() + "\t" + getManualAnnot(linc.getPosition(), lincManual));
                            filteredOut.add(linc);
                        }
                    }
                }
            }
            // Removal waits until every chromosome has been scanned against the full linc set.
            lincDB.removeAll(filteredOut);
            lincDB.writeTabDelimited("W:\\labuser\\zf\\domains\\dr7.finalLincs.v4.txt");
            LincUtils.writeBEDFile(lincDB, "W:\\ucsctracks\\dr7\\dr7.finalLincs.v4.bed", "");
            System.out.println("RNACode removed " + filteredOut.size() + " additional lincRNAs");
            System.out.println(lincDB.size() + " lincRNAs remain");
    }

    public void generateRNACodeCommands() {
        File dir = new File("W:\\labuser\\sequence\\hg19alllincs\\");
        String[] children = dir.list();
        if (children == null) {
            // Either dir does not exist or is not a directory
        } else {
            for (int i=0; i<children.length; i++) {
                // Get filename of file or directory
                String filename = children[i];
                if (!filename.endsWith(".maf"))
                    continue;
                // This prints one bsub command per .maf file and runs nothing itself.
                System.out.println("bsub -o ../../sequence/hg19alllincs/" + filename + ".log \"RNAcode --eps --cutoff 0.01 -s ../../sequence/hg19alllincs/" + filename + " -d ../sequence/hg19alllincs/" + filename + "_ens/ " +
                        "> ../../sequence/hg19alllincs/" + filename + ".out.txt\"");
            }
        }
    }

    /**
     * Only text after column 50 is uppercased, and lines of 50 characters or fewer are copied
     * unchanged. A 60-character line keeps its first 50 characters and uppercases the last 10.
     * Input and output are both gzip.
     */
    public static void fixMAFUpperCase(String inFile, String outFile) throws IOException {
        BufferedReader br = OutputUtilities.openInput(inFile, OutputUtilities.CompressionType.GZIP);
        BufferedWriter bw = OutputUtilities.openOutput(outFile, OutputUtilities.CompressionType.GZIP);
        String line = br.readLine();
        while (line != null) {
            if (line.length() <= 50) {
                bw.write(line + "\n");
                line = br.readLine();
                continue;
            }
            bw.write(line.substring(0,50) + line.substring(50).toUpperCase() + "\n");
            line = br.readLine();
        }
        br.close();
        bw.close();
    }

    /**
     * Each segment passing the p-value and length filters falls into exactly one class, in
     * priority order: sense CDS, antisense CDS, other CDS, pseudogene, noncoding, 3' UTR, 5' UTR.
     * Segments with no exon hit and no other-CDS hit are intronic or intergenic.
     */
    public void analyzeRNACodePerformance() throws IOException {
        float thres = 1e-3f;
        LocatedGeneDb rnacode = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getZebrafish(), "W:\\ucsctracks\\dr7\\dr7.ens60.rnacode.bed", false);
        LocatedGeneDb zfGenes = LocatedGeneDb.readBinary("zf/dr7.ens60.bin");
        Set<LocatedGene> cdsSegments = new HashSet<LocatedGene>();
        Set<LocatedGene> antiCdsSegments = new HashSet<LocatedGene>();
        Set<LocatedGene> otherCDSSegments = new HashSet<LocatedGene>();
        Set<LocatedGene> utr5Segments = new HashSet<LocatedGene>();
        Set<LocatedGene> utr3Segments = new HashSet<LocatedGene>();
        Set<LocatedGene> ncSegments = new HashSet<LocatedGene>();
        Set<LocatedGene> pseudoSegments = new HashSet<LocatedGene>();
        Set<LocatedGene> intergenicSegments = new HashSet<LocatedGene>();
        Set<LocatedGene> intronicSegments = new HashSet<LocatedGene>();

        LocatedGeneDb otherGenes = LocatedGeneDb.readBinary("zf/dr7.refseq_other.bin", true);

        Map<String, String> transcript2biotype = TranslationUtilities.loadMapping("W:\\labuser\\zf\\annotations\\dr7.ens60.txt", "\t", 2,14);

        Set<LocatedGene> codingGenesOverlappedSense = new HashSet<LocatedGene>();
        Set<LocatedGene> codingGenesOverlappedAntisense = new HashSet<LocatedGene>();

        for (String chr : zfGenes.getChrNames()) {
            if (!rnacode.getChrNames().contains(chr))
                continue;
            for (LocatedGene rSeg : rnacode.getGenesByChr(chr)) {
                if (Float.parseFloat(rSeg.getIdentifier().split("_")[2]) >= thres)
                    continue;
                if (rSeg.getLength() < 15)
                    continue;
                boolean overlapsCDS = false;
                boolean antisenseCDS = false;
                LocatedGene overlapGene = null;
                LocatedGene overlapIntron = null;
                for (LocatedGene gene : zfGenes.getGenesByChr(chr)) {
                    if (gene.getExonOverlap(rSeg) > 0) {
                        // The CDS overlap must exceed 30% of the segment's exonic length. A 100-nt
                        // segment needs more than 30 coding bases.
                        if (gene.getExonCDSOverlap(rSeg.getStart(), rSeg.getEnd()) > 0.3f * rSeg.getExonicLength()) {
                            // A segment overlapping CDS on both strands sets both flags. The sense
                            // class is checked first, and the antisense-only gene count subtracts
                            // the sense set.
                            if (gene.getOrientation() != rSeg.getOrientation())  {
                                antisenseCDS = true;
                                codingGenesOverlappedAntisense.add(gene);
                            } else  {
                                overlapsCDS = true;
                                codingGenesOverlappedSense.add(gene);
                            }
                        }
                        // This holds the last gene in iteration order with any exon overlap,
                        // whether or not its CDS share passed the bar. The biotype and UTR tests
                        // look only at this gene.
                        overlapGene = gene;
                    } else {
                        // A segment counts as intronic when the gene span, but no exon, covers
                        // more than 30% of its exonic length.
                        if (gene.getOverlap(rSeg.getPosition()) > 0.3f * rSeg.getExonicLength()) {
                            overlapIntron = gene;
                        }
                    }
                }
                boolean overlapsOtherCDS = false;
                // otherGenes is consulted only when no zebrafish gene gave a CDS hit on either
                // strand.
                if (overlapGene == null || (!overlapsCDS && !antisenseCDS)) {
                    for (LocatedGene gene : otherGenes.getGenesByChr(chr)) {
                        if (gene.getExonOverlap(rSeg) > 0 && (gene.getExonCDSOverlap(rSeg.getStart(), rSeg.getEnd()) > 0.3f * rSeg.getExonicLength())) {
                            overlapsOtherCDS = true;
                        }
                    }
                }
                // Past this point, either overlapGene is non-null or overlapsOtherCDS is true. The
                // other-CDS branch comes before any branch that dereferences overlapGene, so those
                // branches always have a gene.
                if(overlapGene == null && !overlapsOtherCDS) {
                    if (overlapIntron != null) {
                        String biotype = transcript2biotype.get(overlapIntron.getIdentifier());
                        intronicSegments.add(rSeg);
                    } else {
                        intergenicSegments.add(rSeg);
                    }
                    continue;
                }
                // Classify the segment by the overlapping gene
                String biotype = (overlapGene != null) ? transcript2biotype.get(overlapGene.getIdentifier()) : "";
                // An identifier absent from the mapping gives null. The empty string lets the
                // equals tests run.
                if (biotype == null)
                    biotype = "";
                if (overlapsCDS) {
                    cdsSegments.add(rSeg);
                } else if (antisenseCDS) {
                    antiCdsSegments.add(rSeg);
                } else if (overlapsOtherCDS) {
                    otherCDSSegments.add(rSeg);
                } else if (biotype.equals("pseudogene")) {
                    pseudoSegments.add(rSeg);
                } else if (overlapGene.getCdsStart() == overlapGene.getCdsEnd() && !biotype.equals("pseudogene")) {
                    ncSegments.add(rSeg);
                } else if ((overlapGene.getOrientation() == '+' && rSeg.getStart() > overlapGene.getCdsEnd()) ||
                                (overlapGene.getOrientation() == '-' && rSeg.getEnd() < overlapGene.getCdsStart())) {
                    utr3Segments.add(rSeg);
                } else {
                    utr5Segments.add(rSeg);
                }

            }

        }

        System.out.println(String.format("%,d", codingGenesOverlappedSense.size()) + " genes overlapping RNAcode in sense out of " + String.format("%,d", zfGenes.sizeCoding()) + " coding");
        System.out.println(String.format("%,d", CollectionUtil.getSubtraction(codingGenesOverlappedAntisense, codingGenesOverlappedSense).size()) +
                " genes overlapping RNAcode only in antisense");
        System.out.println(String.format("%,d", CollectionUtil.getUnion(codingGenesOverlappedSense, codingGenesOverlappedAntisense).size()) +
                " detected on either strand");


        System.out.println(String.format("%,d", cdsSegments.size()) + "\tCDS Segments\t" + String.format("%,d", getTotalLength(cdsSegments)));
        System.out.println(String.format("%,d", antiCdsSegments.size()) + "\tanti-sense to CDS\t" + String.format("%,d", getTotalLength(antiCdsSegments)));
        System.out.println(String.format("%,d", otherCDSSegments.size()) + "\tCDS Segments from other Species\t" + String.format("%,d", getTotalLength(otherCDSSegments)));
        System.out.println(String.format("%,d", utr3Segments.size()) + "\t3' UTRs\t" + String.format("%,d", getTotalLength(utr3Segments)));
        System.out.println(String.format("%,d", utr5Segments.size()) + "\t5' UTRs\t" + String.format("%,d", getTotalLength(utr5Segments)));
        System.out.println(String.format("%,d", ncSegments.size()) + "\tncRNAs\t" + String.format("%,d", getTotalLength(ncSegments)));
        System.out.println(String.format("%,d", pseudoSegments.size()) + "\tPseudogenes\t" + String.format("%,d", getTotalLength(pseudoSegments)));
        System.out.println(String.format("%,d", intronicSegments.size()) + "\tintronic\t" + String.format("%,d", getTotalLength(intronicSegments)));
        System.out.println(String.format("%,d", intergenicSegments.size()) + "\tintergenic\t" + String.format("%,d", getTotalLength(intergenicSegments)));
    }

    /**
     * This sums exonic lengths. An empty collection gives 0.
     */
    protected long getTotalLength(Collection<LocatedGene> segs) {
        long total = 0;
        for (LocatedGene gene : segs) {
            total += gene.getExonicLength();
        }
        return total;
    }

    /**
     * Each linc is named after its nearest named coding gene from Ensembl joined with RefSeq. The
     * closest linc becomes "linc-<gene>" and farther ones become "linc-<gene>_<rank>". A linc
     * sharing exons with a closer one takes that one's name.
     */
    public void setLincRNANames() throws IOException {

            LocatedGeneDb refseqGenes = LocatedGeneDb.generateDb(zf, "\\\\fileserver.example\\seqdata3\\labuser\\zf\\dr7\\dr7.refseq_genes.txt");
            LocatedGeneDb ensGenes = LocatedGeneDb.readBinary("zf/dr7.ens60.bin");
            ensGenes.join(refseqGenes);
            LocatedGeneDb lincs = LocatedGeneDb.generateDb(TaxonomyUniverse.getZebrafish(), "W:\\labuser\\zf\\domains\\dr7.finalLincs.txt");
            LocatedGeneDb nonRedundantLincs = extractNonRedundantLoci(lincs);
            System.out.println(nonRedundantLincs.size() + " candididates");

            for (String chr : lincs.getChrNames()) {
                // The map is rebuilt for each chromosome, so a linc is only ever named after a
                // gene on its own chromosome.
                Map<LocatedGene, Map<LocatedGene, Long>> ens2lincs = new HashMap<LocatedGene, Map<LocatedGene, Long>>();
                for (LocatedGene linc : lincs.getGenesByChr(chr)) {

                    GenePositionInfo domainPos = new GenePositionInfo(linc.getIdentifier().replace("#", ""), '+');
                    // The identifier is read as the source domain's position. A domain of 10,000
                    // nt with a 2,500 nt linc is reported. Nothing is removed here.
                    if (linc.getPosition().getLength() < 0.3 * domainPos.getLength() && domainPos.getLength() - linc.getPosition().getLength() > 1000) {
                        System.out.println("TOO SHORT\t" + domainPos.getPositionString() + "\t" + domainPos.getLength() + "\t" + linc.getLength());
                    }
                    long minDist = Long.MAX_VALUE;
                    LocatedGene closestGene = null;
                    if(linc.getIdentifier().equals("chr14:7177737-7185334")) {
                        int zz = 1;
                    }
                    for (LocatedGene ensGene : ensGenes.getGenesByChr(chr)) {
                        // Genes whose CDS start equals their CDS end have no coding region. Those,
                        // and genes named "" or "0", cannot give a name.
                        if (ensGene.getCdsStart() == ensGene.getCdsEnd()) {
                            continue;
                        }
                        if (ensGene.getName().equals("") || ensGene.getName().equals("0"))
                            continue;
                        // Once minDist is 0, no later non-overlapping gene can replace it. A later
                        // overlapping gene still can, so the last overlapping gene wins.
                        if (ensGene.getOverlap(linc.getPosition()) > 0) { // found overlapping gene
                            closestGene = ensGene;
                            minDist = 0;
                            continue;
                        }
                        // This is the gap between the two intervals. A gene ending at 1,000 and a
                        // linc starting at 1,500 give 500.
                        long dist = Math.max(Math.max(0, ensGene.getStart() - linc.getEnd()), Math.max(0, linc.getStart() - ensGene.getEnd()));
                        if (dist < minDist) {
                            minDist = dist;
                            closestGene = ensGene;
                        }
                    }
                    if (closestGene != null) {
                        if (!ens2lincs.containsKey(closestGene)) {
                            ens2lincs.put(closestGene, new HashMap<LocatedGene, Long>());
                        }
                        ens2lincs.get(closestGene).put(linc, minDist);
                    } else {
                        System.err.println("No close gene for " + linc.getIdentifier());
                    }
                }
                for (LocatedGene ensGene : ens2lincs.keySet()) {
                    AbstractList<LocatedGene> neiList = new ArrayList<LocatedGene>();
                    AbstractList<Long> distList = new ArrayList<Long>();
                    Map<LocatedGene, Long> myMap = ens2lincs.get(ensGene);
                    for (LocatedGene linc : myMap.keySet()) {
                        neiList.add(linc);
                        distList.add(myMap.get(linc));
                    }
                    String myName = ensGene.getName().toLowerCase();
                    if (myName.equals("arid2")) {
                        int zz = 1;
                    }
                    // The loop uses ranks[i] as the list index of the i-th closest linc. Ties keep
                    // whatever order sortWithRanks gives.
                    int[] ranks = VecCalc.sortWithRanks(ListCalc.getComparableArr(distList));
                    for (int i = 0; i < ranks.length; i++) {
                        boolean matched = false;
                    // Each linc is compared with every closer linc, and if several overlap it, the
                    // last one's name wins. The numbering uses the rank even when closer lincs
                    // inherited a name. If the 2nd linc inherits, the 3rd is still named "_3".
                    for (int j = 0; j < i; j++) {
                            if (neiList.get(ranks[j]).getExonOverlap(neiList.get(ranks[i])) > 0) {
                                neiList.get(ranks[i]).setName(neiList.get(ranks[j]).getName());
                                matched = true;
                            }
                        }
                        if (!matched) {
                            if (i > 0) {
                                neiList.get(ranks[i]).setName("linc-" + myName + "_" + (i+1));
                            } else {
                                neiList.get(ranks[i]).setName("linc-" + myName);
                            }
                        }
                    }
                }
        }
            lincs.writeTabDelimited("W:\\labuser\\zf\\domains\\dr7.finalLincs.renamed.txt");

            // This reports manual lincs that overlap no linc in the final set.
            LocatedGeneDb lincManual = initLincManual();
            for (String chr : lincManual.getChrNames()) {
                for (LocatedGene manual : lincManual.getGenesByChr(chr)) {
                    boolean isIn = false;
                    for (LocatedGene linc : lincs.getGenesByChr(chr)) {
                        if (manual.getOverlap(linc.getPosition()) > 0) {
                            isIn = true;
                            break;
                        }
                    }
                    if (!isIn) {
                        System.out.println("MISSING\t" + manual.getIdentifier() + "\t" + manual.getName() + "\t" + manual.getPositionString());
                    }
                }
            }
    }

    /**
     * Every exon becomes a single-exon entry with its CDS set to the exon bounds. The identifier
     * and name get the 1-based exon index, so gene X with three exons gives X_1, X_2 and X_3.
     */
    public void splitBedByExons(String bedFile, String outFile) throws IOException {
        LocatedGeneDb db = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getZebrafish(), bedFile);
        LocatedGeneDb exonDB = new LocatedGeneDb(TaxonomyUniverse.getZebrafish());
        for (String chr : db.getChrNames()) {
            for (LocatedGene gene : db.getGenesByChr(chr)) {
                for (int exonInd = 0; exonInd < gene.sizeExons(); exonInd++) {
                    long[] exon = gene.getExon(exonInd);
                    AbstractList<long[]> exons = new ArrayList<long[]>();
                    exons.add(exon);
                    exonDB.addGene(gene.getChrName(), gene.getIdentifier() + "_" + (exonInd+1), exon[0], exon[1], gene.getOrientation(), gene.getName() + "_" + (exonInd+1), gene.getDescription(), exon[0], exon[1],
                            exons, new HashMap());
                }
            }
        }
        LincUtils.writeBEDFile(exonDB, outFile, "");
    }
}
