package scripts.zf;
import edu.mitetix.compbio.geneorder.GenePositionInfo;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.Strings;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import scripts.ScriptBase;

public class AnalyzeChromatinMarks extends ScriptBase {


    /**
     * This is a function for computing and reporting various numbers regarding the overlap and
     * conservation of all the zebrafish lncRNAs with many other datasets
     * @param filename - the conservation report table to analyze
     * @param otherGenomes - e.g. mm9 hg18 dm3 rn4 danRer5
     * @param cdsAnnotNames - array of names of annotations for those genome to use for CDSs
     * @param transcriptAnnotNames - array of names of annotations for those genome to use for RNAs
     * @param printOutput - whether to print some information or not
     * @return an output which is does the number of:
     * <li>total genes
     * <li>totsl unalignable
     * <li> conserved lincs
     * <li> conserved to CDS
     * <li> conserved antisense to CDS
     * <li> conserved to CDS introns
     * <li> no annotation
     * <li> conserved to noncoding transcripts
     * and created an annotation file named after the input file with ".annotated.txt" appended
     */
    public int[] analyzeConservationReport(String filename, 
            String[] otherGenomes, 
            String[] cdsAnnotNames, 
            String[] transcriptAnnotNames,
            boolean printOutput) throws IOException {
        List<String> otherGenomeList = Arrays.asList(otherGenomes);
        String[][] table = OutputUtilities.readStringTable(filename, true);
        List<String> headers = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
        LocatedGeneDb lincManual = initLincManual();
        int clearlyConservedLinc = 0;
        int conservedWithSomeCDS = 0;
        int conservedCDS = 0;
        int conservedASCDS = 0;
        int conservedNonCoding = 0;
        int conservedUTR = 0;
        int conservedASUTR = 0;
        int unalignable = 0;
        int intronic = 0;
        int intronicMany = 0;
        int restrictedToFish = 0;
        int restrictedToRodents = 0;
        int noAnnot = 0;
        int other = 0;
        int conservedSomeCDS = 0;
        int conservedSomeASCDS = 0;
        int transcribed = 0;
        int transcribedRegions = 0;
        BufferedWriter bw = OutputUtilities.openOutput(filename + ".annotated.txt");

        for (String[] row : table) {
            // The position column holds a position string, a space, then a token whose second
            // character is the strand. A token like "(+)" yields '+'.
            GenePositionInfo pos = new GenePositionInfo(row[3].split(" ")[0], row[3].split(" ")[1].charAt(1));
            String annot = getManualAnnot(pos, lincManual);
            int[] align = new int[otherGenomes.length];
            for (int k = 0; k < align.length; k++) {
                // Each genome must have a "<genome> alignable" column holding an integer. A
                // missing column makes indexOf return -1, and the row lookup then throws.
                align[k] = Integer.parseInt(row[headers.indexOf(otherGenomes[k] + " alignable")]);
            }
            boolean[] isCDS = new boolean[otherGenomes.length];
            boolean[] isASCDS = new boolean[otherGenomes.length];
            boolean[] isNC = new boolean[otherGenomes.length];
            boolean[] isUTR = new boolean[otherGenomes.length];
            boolean[] isASUTR = new boolean[otherGenomes.length];
            boolean[] isIntron = new boolean[otherGenomes.length];
            boolean[] isAnnot = new boolean[otherGenomes.length];
            boolean[] isTranscribed = new boolean[otherGenomes.length];
            boolean[] isTranscribedRegion = new boolean[otherGenomes.length];
            for (int k = 0; k < otherGenomes.length; k++) {
                // Annotation columns are named "<genome> annot <name>". cdsAnnotNames is indexed
                // in parallel with otherGenomes, so it needs at least as many entries.
                isCDS[k] = checkAnnotation(row[headers.indexOf(otherGenomes[k] + " annot " + cdsAnnotNames[k])], "CDS");
                isASCDS[k] = checkAnnotation(row[headers.indexOf(otherGenomes[k] + " annot " + cdsAnnotNames[k])], "AS_CDS");
                isNC[k] = checkAnnotation(row[headers.indexOf(otherGenomes[k] + " annot " + cdsAnnotNames[k])], "Noncoding");
                isUTR[k] = checkAnnotation(row[headers.indexOf(otherGenomes[k] + " annot " + cdsAnnotNames[k])], "3'UTR") 
                        || checkAnnotation(row[headers.indexOf(otherGenomes[k] + " annot " + cdsAnnotNames[k])], "5'UTR");
                isASUTR[k] = checkAnnotation(row[headers.indexOf(otherGenomes[k] + " annot " + cdsAnnotNames[k])], "AS_3'UTR") 
                        || checkAnnotation(row[headers.indexOf(otherGenomes[k] + " annot " + cdsAnnotNames[k])], "AS_5'UTR")
                        || checkAnnotation(row[headers.indexOf(otherGenomes[k] + " annot " + cdsAnnotNames[k])], "AS_Noncoding");
                isIntron[k] = checkAnnotation(row[headers.indexOf(otherGenomes[k] + " annot " + cdsAnnotNames[k])], "Intronic");
                // A cell of two characters or fewer counts as having no annotation for that
                // genome.
                isAnnot[k] = row[headers.indexOf(otherGenomes[k] + " annot " + cdsAnnotNames[k])].length() > 2;
                // A null entry skips the transcript check for that genome, so isTranscribed stays
                // false there.
                if (null != transcriptAnnotNames[k]) {
                    isTranscribed[k] |= checkAnnotation(row[headers.indexOf(otherGenomes[k] + " annot " + transcriptAnnotNames[k])], "Noncoding");
                }
                // Antisense hits (AS_CDS, AS_UTR, AS_Noncoding) do not count toward a transcribed
                // region.
                isTranscribedRegion[k] = isCDS[k] || isNC[k] || isUTR[k] || isIntron[k] || isTranscribed[k];
            }
            int countCDS = VecCalc.sum(isCDS);
            int countASCDS = VecCalc.sum(isASCDS);
            int countNC = VecCalc.sum(isNC);
            int countUTR = VecCalc.sum(isUTR);
            int countASUTR = VecCalc.sum(isASUTR);
            int countIntron = VecCalc.sum(isIntron);
            int countAnnot = VecCalc.sum(isAnnot);
            int countTranscribed = VecCalc.sum(isTranscribed);
            int countTranscribedRegions = VecCalc.sum(isTranscribedRegion);
            int totalAlign = VecCalc.sum(align);
            boolean mouseLinc = false;
            boolean humanLinc = false;
            boolean fishLinc = false;
            // Each linc flag stays false unless its genome is listed and its column is present.
            // The hg18 check runs after hg19 and replaces humanLinc when both apply.
            if (otherGenomeList.contains("mm9") && headers.contains("mm9 annot allLincs")) {
                mouseLinc = checkAnnotation(row[headers.indexOf("mm9 annot allLincs")], "Noncoding") 
                        || checkAnnotation(row[headers.indexOf("mm9 annot allLincs")], "AS_Noncoding");
            }
            if (otherGenomeList.contains("hg19") && headers.contains("hg19 annot allLincs")) {
                humanLinc = checkAnnotation(row[headers.indexOf("hg19 annot allLincs")], "Noncoding") 
                        || checkAnnotation(row[headers.indexOf("hg19 annot allLincs")], "AS_Noncoding");
            }
            if (otherGenomeList.contains("hg18") && headers.contains("hg18 annot allLincs")) {
                humanLinc = checkAnnotation(row[headers.indexOf("hg18 annot allLincs")], "Noncoding") 
                        || checkAnnotation(row[headers.indexOf("hg18 annot allLincs")], "ASFNoncoding");
            }
            if (otherGenomeList.contains("danRer5") && headers.contains("danRer5 annot finalLincs")) {
                fishLinc = checkAnnotation(row[headers.indexOf("danRer5 annot finalLincs")], "Noncoding") 
                        || checkAnnotation(row[headers.indexOf("danRer5 annot finalLincs")], "AS_Noncoding");
            }
            // A row that aligns to no genome is counted only as unalignable, whatever its
            // annotations say.
            if (VecCalc.getMax(align) == 0) {
                bw.write(pos.getPositionString() + "\t" + annot + "\tNot alignable at all\t");
                unalignable++;
            } else if (!humanLinc && !mouseLinc && !fishLinc || countCDS >= 2) {
                // The first matching branch wins, so each row lands in exactly one counter. For
                // example, a row with CDS in 3 genomes and introns in 3 is counted only as "CDS in
                // >2 genomes". Reordering the branches changes every count.
                if (!humanLinc && !mouseLinc && !fishLinc) {
                    if (countCDS > 2) {
                        bw.write(pos.getPositionString() + "\t" + annot + "\tCDS in >2 genomes\t");
                        conservedCDS++;
                    } else if (countASCDS > 2) {
                        bw.write(pos.getPositionString() + "\t" + annot + "\tAntisense to CDS in >2 genomes\t");
                        conservedASCDS++;
                    } else if (countCDS > 0) {
                        bw.write(pos.getPositionString() + "\t" + annot + "\tCDS in <=2 genomes\t");
                        conservedSomeCDS++;
                    } else if (countASCDS > 0) {
                        bw.write(pos.getPositionString() + "\t" + annot + "\tAntisense CDS in <=2 genomes\t");
                        conservedSomeASCDS++;
                    } else if (countNC > 0) {
                        bw.write(pos.getPositionString() + "\t" + annot + "\tNoncoding evidence in other genomes\t");
                        conservedNonCoding++;
                    } else if (countCDS == 0 && countUTR > 0) {
                        bw.write(pos.getPositionString() + "\t" + annot + "\tUTR only\t");
                        conservedUTR++;
                    } else if (countCDS == 0 && countASUTR > 0) {
                        bw.write(pos.getPositionString() + "\t" + annot + "\tAntisense to UTR only\t");
                        conservedASUTR++;
                    } else if (countIntron > 2) {
                        bw.write(pos.getPositionString() + "\t" + annot + "\tIntronic in >2 genomes\t");
                        intronicMany++;
                    } else if (countTranscribed > 0) {
                        bw.write(pos.getPositionString() + "\t" + annot + "\tTranscribed\t");
                        transcribed++;
                    } else if (countTranscribedRegions > 0) {
                        transcribedRegions++;
                    } else if (countIntron > 0) {
                        bw.write(pos.getPositionString() + "\t" + annot + "\tIntronic\t");
                        intronic++;
                    } else if (otherGenomeList.contains("mm9") && otherGenomeList.contains("hg19") && countAnnot == 0
                            && align[otherGenomeList.indexOf("hg19")] == 0 && align[otherGenomeList.indexOf("mm9")] == 0) {
                        bw.write(pos.getPositionString() + "\t" + annot + "\tRestricted to fish, no annotations\t");
                        restrictedToFish++;
                    } else if (otherGenomeList.contains("rn4") && countAnnot == 0 && align[otherGenomeList.indexOf("rn4")] == totalAlign) {
                        bw.write(pos.getPositionString() + "\t" + annot + "\tRestricted to rodents, no annotations\t");
                        restrictedToRodents++;
                    } else if (countAnnot == 0) {
                        bw.write(pos.getPositionString() + "\t" + annot + "\tNo annotations\t");
                        noAnnot++;
                    } else {
                        bw.write(pos.getPositionString() + "\t" + annot + "\tOther\t");
                        other++;
                    }
                } else {
                    bw.write(pos.getPositionString() + "\t" + annot + "\tConserved linc with some CDS\t");
                    conservedWithSomeCDS++;
                }
            } else {
                bw.write(pos.getPositionString() + "\t" + annot + "\tCleanly conserved linc");
                // Each species with a linc hit is listed, and every name ends in '|'. For example,
                // "Human|Zebrafish|".
                bw.write("\t" + (humanLinc ? "Human|" : "") + (mouseLinc ? "Mouse|" : "") + (fishLinc ? "Zebrafish|" : ""));
                clearlyConservedLinc++;
            }
            bw.write("\n");
        }
        bw.close();
        if (printOutput) {

            System.out.println("Total lincs\t" + table.length);
            System.out.println("Not alignable\t" + unalignable);
            System.out.println("Unambiguously conserved lincRNAs\t" + clearlyConservedLinc);
            System.out.println("Ambiguously conserved lincRNAs\t" + conservedWithSomeCDS);
            System.out.println("Evidence for noncoding conservation\t" + conservedNonCoding);
            System.out.println("Conserved to CDS\t" + conservedSomeCDS);
            System.out.println("Conserved antisense to CDS\t" + conservedSomeASCDS);
            System.out.println("Conserved to UTR\t" + conservedUTR);
            System.out.println("Conserved to antisense UTR\t" + conservedASUTR);
            System.out.println("Intronic in >2 genomes\t" + intronicMany);
            System.out.println("Intronic\t" + intronic);
            System.out.println("Transcribed\t" + transcribed);
            System.out.println("Restricted to fish, no annotation\t" + restrictedToFish);
            System.out.println("Restricted to rodents, no annotation\t" + restrictedToRodents);
            System.out.println("No annotation\t" + noAnnot);
            System.out.println("Other\t" + other);
        }
        // The order is: total rows, unalignable, cleanly conserved, CDS in <=2 genomes, antisense
        // CDS in <=2 genomes, intronic, no annotation, transcribed regions. The "CDS in >2", UTR,
        // noncoding and "Other" counts are only printed.
        return new int[]{table.length, unalignable, clearlyConservedLinc, conservedSomeCDS, conservedSomeASCDS, intronic, noAnnot, transcribedRegions};
    }
    
    /**
     * Keeps multi-exon BED genes whose exons do not overlap a coding exon on the same strand. Kept
     * genes take their identifier as name and description.
     */
    public void generatePauliCandidates() throws IOException {
        LocatedGeneDb pauli = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getZebrafish(), "W:\\ucsctracks\\dr7\\EmbryonicTranscriptome.bed", true);
        LocatedGeneDb candidates = new LocatedGeneDb(TaxonomyUniverse.getZebrafish());
        LocatedGeneDb ensCoding = LocatedGeneDb.readBinary("zf/dr7.ens66.bin");
        ensCoding.removeNonCoding(0);
        int removed = 0;
        for (String chr : pauli.getChrNames()) {
            for (LocatedGene gene : pauli.getGenesByChr(chr)) {
                boolean isOv = false;
                for (LocatedGene otherGene : ensCoding.getGenesByChr(chr)) {
                   // Only same-strand CDS overlap disqualifies a gene. Antisense overlap does not.
                   if (gene.getOrientation() == otherGene.getOrientation() &&
                           otherGene.getExonCDSOverlap(gene.getStart(), gene.getEnd()) > 0) {
                       isOv = true;
                       break;
                   }
                }
                // Single-exon genes are dropped even when they have no coding overlap.
                if (!isOv && gene.sizeExons() != 1) {
                    gene.setName(gene.getIdentifier());
                    gene.setDescription(gene.getIdentifier());
                    candidates.addGene(gene);
                } else {
                    removed++;

                }
            }
        }
        candidates.writeBinary("zf/pauliCandidates.bin");
    }
    
    /**
     * Index 0 matches '+' and index 1 matches '-'. Any other index or character gives false.
     */
    public boolean checkStrand(int strandind, char strand) {
        if (strandind == 0 && strand == '+') {
            return true;
        }
        if (strandind == 1 && strand == '-') {
            return true;
        }
        return false;
    }
    
    /**
     * Writes one exon line per strand, with ids suffixed "plus" and "minus", so the region is
     * banned on both strands.
     */
    public void writeBanGTFLine(BufferedWriter bw, String chr, long start, long end, String name) throws IOException {
        bw.write(chr + "\trRNA\texon\t" + start + "\t" + end + "\t1000\t+\t.\tgene_id \"" + name + "plus\"; transcript_id \"" + name + "plus\";\n");
        bw.write(chr + "\trRNA\texon\t" + start + "\t" + end + "\t1000\t-\t.\tgene_id \"" + name + "minus\"; transcript_id \"" + name + "minus\";\n");
    }
    
    public void prepareBanGTF() throws IOException {
        BufferedWriter bw = OutputUtilities.openOutput("W:\\user1\\zf\\annotations\\dr7.cufflinksBanned.gtf");
        int count = 0;
        for (String[] row : OutputUtilities.readStringTable("W:\\ucsctracks\\dr7\\danRer7.fa.fai", false)) {
            // A .fai line gives the sequence name followed by its length. Sequences whose name
            // lacks "chr" are banned whole, from 1 to that length.
            if (row[0].indexOf("chr") < 0) {
                writeBanGTFLine(bw, row[0], 1, Long.parseLong(row[1]), "Banned" + count++);
            }
        }
        for (String id : OutputUtilities.readIds("W:\\user1\\zf\\annotations\\dr7.bannedRegions.txt")) {
            GenePositionInfo pos = new GenePositionInfo(id, '+');
            writeBanGTFLine(bw, pos.getChromosome(), pos.getStart(), pos.get3End(), "Banned" + count++);
        }
        BufferedReader br = OutputUtilities.openInput("\\\\fileserver.example\\solexa_lab3\\user1\\zf\\dr7\\dr7.repeats.txt", OutputUtilities.CompressionType.UNCOMPRESSED);
        // Skips the header line.
        br.readLine();
        String line = br.readLine();
        String[] toks = new String[7];
        int totalRepeats = 0;
        while (null != line) {
            Strings.splitIntoBuffer(line, "\t", toks);
            String chr = toks[0];
            // Only rows whose sixth column is "rRNA" are banned, using the second and third
            // columns as start and end.
            if (toks.length >= 6 && toks[5].equals("rRNA")) {
                long start = Long.parseLong(toks[1]);
                long end = Long.parseLong(toks[2]);
                writeBanGTFLine(bw, chr, start, end, "rRNA" + totalRepeats);
            }
            line = br.readLine();
            // Every line is counted, not only rRNA lines. rRNA names therefore carry the line's
            // index, e.g. "rRNA17", and the numbers have gaps.
            totalRepeats++;
        }
        System.out.println(totalRepeats + " repeats loaded");
        bw.close();
    }
    
    /**
     * Keeps only genes with a CPC row that is not labeled "noncoding". Genes with no CPC row are
     * left out of the retained set and are not counted.
     */
    public void filterWithCPCResults(LocatedGeneDb db, String cpcFile) throws IOException {    
        String[][] cpcTable = OutputUtilities.readStringTable(cpcFile, false);
        Map<String, String[]> gene2cpc = new HashMap<String, String[]>();
        for (String[] row : cpcTable) {
            // The key is the last underscore field of the first space-separated token. For
            // example, "a_b_G12 x" gives "G12". When two rows share a key, the later row wins.
            String[] toks = row[0].split(" ")[0].split("_");
            gene2cpc.put(toks[toks.length - 1], row);
        }
                
        Set<String> genesToRetain = new HashSet<String>();
        
        int rnaseqCodingN = 0;
        int rnaseqNoncodingN = 0; 
        
        for (String chr : db.getChrNames()) {
            for (LocatedGene gene : db.getGenesByChr(chr)) {
                String[] cpcLine = gene2cpc.get(gene.getIdentifier());
                if (null == cpcLine) {
                    continue;
                }
                
                // Any label other than exactly "noncoding" counts as coding and is retained.
                if (cpcLine[2].equals("noncoding")) {
                    rnaseqNoncodingN++;
                } else {
                    genesToRetain.add(gene.getIdentifier());
                    rnaseqCodingN++;
                }
            }
        }
        db.retainAll(genesToRetain);
        System.out.println(String.format("%,d", rnaseqNoncodingN) + " noncoding ");
        System.out.println(String.format("%,d", rnaseqCodingN) + " coding ");
       
    }
    
    
    /**
     * Same rule as the CPC filter, but the id is matched on the whole first column and the label
     * is read from the second. Genes with no result are reported on stderr and left out of the
     * retained set.
     */
    public void filterWithPhyloCSFResults(LocatedGeneDb db, String cpcFile) throws IOException {    
        String[][] cpcTable = OutputUtilities.readStringTable(cpcFile, false);
        Map<String, String[]> gene2phylo = new HashMap<String, String[]>();
        for (String[] row : cpcTable) {
            gene2phylo.put(row[0], row);
        }
                
        Set<String> genesToRetain = new HashSet<String>();
        
        int rnaseqCodingN = 0;
        int rnaseqNoncodingN = 0; 
        
        for (String chr : db.getChrNames()) {
            for (LocatedGene gene : db.getGenesByChr(chr)) {
                String[] phyloCSFLine = gene2phylo.get(gene.getIdentifier());
                if (null == phyloCSFLine) {
                    System.err.println("No PhyloCSF result for " + gene.getIdentifier());
                    continue;
                }
                
                if (phyloCSFLine[1].equals("noncoding")) {
                    rnaseqNoncodingN++;
                } else {
                    genesToRetain.add(gene.getIdentifier());
                    rnaseqCodingN++;
                }
            }
        }
        db.retainAll(genesToRetain);
        System.out.println(rnaseqNoncodingN + " noncoding ");
        System.out.println(rnaseqCodingN + " coding ");
       
    }
    
    /**
     * Removes genes with exonic length below minSize whose exons overlap no other gene on the same
     * chromosome.
     */
    public void removeOtherSingletons(LocatedGeneDb otherGenes, int minSize) {
        int total = 0;
        for (String chr : otherGenes.getChrNames()) {
            Set<LocatedGene> okGenes = new HashSet<LocatedGene>();
            Set<LocatedGene> toRemove = new HashSet<LocatedGene>();
            for (LocatedGene gene1 : otherGenes.getGenesByChr(chr)) {
                if (gene1.getIdentifier().equals("NM_001087294")) {
                    int i = 1;
                }
                // A short gene that was already found as another short gene's overlap partner is
                // kept without its own check.
                if (gene1.getExonicLength() < minSize && !okGenes.contains(gene1)) {
                    boolean ok = false;
                    for (LocatedGene gene2 : otherGenes.getGenesByChr(chr)) {
                        if (gene1 != gene2 && gene1.getExonOverlap(gene2) > 0) {
                            ok = true;
                            okGenes.add(gene2);
                            break;
                        }
                    }
                    if (!ok) {
                        toRemove.add(gene1);
                    }
                }
            }
            // Removal happens after each chromosome's scan, so the gene list is not changed while
            // it is being iterated.
            total += otherGenes.removeAll(toRemove);
        }
        System.out.println("Removed " + total + " singleton genes from other species");
    }
 
   
}
