package scripts.zf;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.Strings;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.AbstractList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import scripts.ScriptBase;
import scripts.lincs.LincUtils;
import scripts.lincs.ReannotateLincs;

public class AnalyzeChromatinMarks extends ScriptBase {
    
    public static void writeRepeatsBinary(String txtFile, String binFile, OutputUtilities.CompressionType compType) throws IOException {
        Map<String, Map<Long, AbstractList<long[]>>> repeats = ReannotateLincs.loadRepeats(txtFile, false, compType);
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(binFile));
        DataOutputStream dos = new DataOutputStream(bos);
        // The layout is an int chromosome count, then per chromosome its UTF name and an int bin
        // count, then per bin the long bin key, an int repeat count and two longs (start, end) per
        // repeat. Any reader must follow this exact order.
        dos.writeInt(repeats.size());
        for (String chr : repeats.keySet()) {
            dos.writeUTF(chr);
            dos.writeInt(repeats.get(chr).size());
            for (long bin : repeats.get(chr).keySet()) {
                dos.writeLong(bin);
                AbstractList<long[]> list = repeats.get(chr).get(bin);
                dos.writeInt(list.size());
                for (long[] repeat : list) {
                    dos.writeLong(repeat[0]);
                    dos.writeLong(repeat[1]);
                }
            }
        }
        bos.close();
        dos.close();
    }
    
    public void analyzeRNAzOutput(String name, LocatedGeneDb rnaz, LocatedGeneDb withExons, Map<String, Map<Long, AbstractList<long[]>>> repeats) throws IOException {
        Set<LocatedGene> rnazAndRepeat = new HashSet<LocatedGene>();
        
        for (String chr : rnaz.getChrNames()) {
            // Structures on chromosomes without repeats are never flagged, so they still count in
            // the exonic overlap below.
            if (!repeats.containsKey(chr)) {
                continue;
            }
            for (LocatedGene struct : rnaz.getGenesByChr(chr)) {
                long myBin = struct.getStart() / 1000000;
                boolean overlapsRepeat = false;
                // The bin comes from the structure start at 1,000,000 per bin. Scanning the bins
                // either side catches repeats stored in a neighbouring bin; a start at 2,999,990
                // scans bins 1 to 3.
                for (long bin = myBin - 1; bin <= myBin + 1; bin++) {
                    if (repeats.get(chr).containsKey(bin)) {
                        for (long[] repeat : repeats.get(chr).get(bin)) { 
                            // A structure is flagged if it overlaps a repeat or lies within 19
                            // bases of one. For example, a repeat ending at 1,000 and a structure
                            // starting at 1,015 differ by 15, so the structure is flagged.
                            if (struct.getPosition().getOverlap(repeat[0], repeat[1]) > 0 || Math.min(Math.abs(repeat[1] - struct.getStart()), Math.abs(repeat[0] - struct.getEnd())) < 20) {
                                overlapsRepeat = true;
                                break;
                            }
                        }
                        if (overlapsRepeat) {
                            break;
                        }
                    }
                }
                if (overlapsRepeat) {
                    rnazAndRepeat.add(struct);
                }
            }
        }
        System.out.println(rnazAndRepeat.size() + " RNAz predictions overlap repeats");

        Set<LocatedGene> allStructs = new HashSet<LocatedGene>();
        int domainsWithStruct = 0;
        long totalLength = 0;
        long totalRNAzLength = 0;
        BufferedWriter bw = OutputUtilities.openOutput("lincs/rnazOverlap." + name + ".txt");
        long totalExonicLength = 0;
        long totalExonicRNAzLength = 0;
        int lincsWithStruct = 0;
        for (String chr : withExons.getChrNames()) {
            if (!rnaz.getChrNames().contains(chr)) {
                continue;
            }
            for (LocatedGene gene : withExons.getGenesByChr(chr)) {
                boolean hasStruct = false;
                for (LocatedGene struct : rnaz.getGenesByChr(chr)) {
                    // Structures flagged near repeats are left out of the exonic overlap.
                    if (rnazAndRepeat.contains(struct)) {
                        continue;
                    }
                    if (gene.getExonOverlap(struct.getStart(), struct.getEnd()) > 0) {
                        bw.write("Linc: " + gene.getPosition().getPositionString() + " " + struct.getPosition().getPositionString() + "\n");
                        // allStructs is a set, so a structure that overlaps several genes is
                        // counted once here. Its length is still added once per gene.
                        allStructs.add(struct);
                        hasStruct = true;
                        totalExonicRNAzLength += struct.getPosition().getLength();
                    }
                }
                totalExonicLength += gene.getExonicLength();
                if (hasStruct) {
                    lincsWithStruct++;
                }
            }
        }
        bw.close();
        // The denominator is every RNAz prediction, including those near repeats.
        System.out.println(allStructs.size() + "/" + rnaz.size() + " RNAz predicted structures overlap our exonic regions");
    }
    
    public void analyzeOverlapWithSmallRNAs(boolean reverseStrand) throws IOException {
        Species species = TaxonomyUniverse.getZebrafish();
        LocatedGeneDb ensCoding = LocatedGeneDb.readBinary("W:\\labuser\\zf\\annotations\\dr6.ens59_full.bin");
        // The copy is taken before ensCoding is filtered, so it still holds the noncoding genes.
        LocatedGeneDb ensNoncodingDomains = ensCoding.getShallowCopy();
        ensNoncodingDomains.removeCoding();
        ensNoncodingDomains.retainBySize(0, 200);

        ensCoding.removeNonCoding(0);
        // Coding genes whose exons overlap the kept noncoding set are dropped.
        ensCoding.removeExonicOverlapping(ensNoncodingDomains);
        LocatedGeneDb domains = LocatedGeneDb.generateDb(species, "W:\\labuser\\zf\\domains\\dr6.filteredDomains.txt");
        LocatedGeneDb finalLincs = LocatedGeneDb.generateDb(species, "W:\\labuser\\zf\\domains\\dr6.finalLincs.txt");
        Map<String, Map<Long, AbstractList<long[]>>> repeats = LincUtils.loadBinaryRepeats("zf/dr6.repeats.nosimple.bin");
        
        // Only reads of 18 to 200 bases on chromosomes present in ensCoding are loaded.
        Map<String, Map<Long, Map<String, Integer>>[]> map24h = loadSAMOutput("zf/24h.sam", repeats, 18, 200, ensCoding.getChrNames());
        Map<String, Map<Long, Map<String, Integer>>[]> map5d = loadSAMOutput("zf/5d.sam", repeats, 18, 200, ensCoding.getChrNames());
        Map<String, Map<Long, Map<String, Integer>>[]> mapPiRNA = loadSAMOutput("zf/piRNA.all.sam", repeats, 18, 200, ensCoding.getChrNames()); 
        
        int randIters = 10;
        
        double[] lincAll24 = analyzeOverlapWithReads("LincsAll24h", "lincs/dr6.filteredDomains.overlapWithSmallRNAs.24h." + (reverseStrand ? "anti." : "") + "txt", map24h, repeats, domains, 5, false, false, reverseStrand, true);
        analyzeOverlapWithReads("LincsExon24h", "lincs/dr6.finalLincs.overlapWithSmallRNAs.24h." + (reverseStrand ? "anti." : "") + "txt", map24h, repeats, finalLincs, 5, false, false, reverseStrand, true);
        analyzeOverlapWithReads("CodingAll24h", "lincs/dr6.ensCoding.overlapWithSmallRNAs.24h." + (reverseStrand ? "anti." : "") + "txt", map24h, repeats, ensCoding, 5, true, false, reverseStrand, true);
        analyzeOverlapWithReads("CodingExons24h", "lincs/dr6.ensCodingCDS.overlapWithSmallRNAs.24h." + (reverseStrand ? "anti." : "") + "txt", map24h, repeats, ensCoding, 5, true, true, reverseStrand, true);
        analyzeOverlapWithReads("Noncoding24h", "lincs/dr6.ensNonCoding.overlapWithSmallRNAs.24h." + (reverseStrand ? "anti." : "") + "txt", map24h, repeats, ensNoncodingDomains, 5, true, false, reverseStrand, true);
        
        analyzeOverlapWithReads("LincsAll5d", "lincs/dr6.filteredDomains.overlapWithSmallRNAs.5d." + (reverseStrand ? "anti." : "") + "txt", map5d, repeats, domains, 5, false, false, reverseStrand, true);
        analyzeOverlapWithReads("LincsExons5d", "lincs/dr6.finalLincs.overlapWithSmallRNAs.5d." + (reverseStrand ? "anti." : "") + "txt", map5d, repeats, finalLincs, 5, false, false, reverseStrand, true);
        analyzeOverlapWithReads("CodingAll5d", "lincs/dr6.ensCoding.overlapWithSmallRNAs.5d." + (reverseStrand ? "anti." : "") + "txt", map5d, repeats, ensCoding, 5, true, false, reverseStrand, true);
        analyzeOverlapWithReads("CodingExons5d", "lincs/dr6.ensCodingCDS.overlapWithSmallRNAs.5d." + (reverseStrand ? "anti." : "") + "txt", map5d, repeats, ensCoding, 5, true, true, reverseStrand, true);
        analyzeOverlapWithReads("Noncoding5d", "lincs/dr6.ensNonCoding.overlapWithSmallRNAs.5d." + (reverseStrand ? "anti." : "") + "txt", map5d, repeats, ensNoncodingDomains, 5, true, false, reverseStrand, true);
        
        analyzeOverlapWithReads("LincsAllPiRNA", "lincs/dr6.filteredDomains.overlapWithSmallRNAs.piRNA." + (reverseStrand ? "anti." : "") + "txt", mapPiRNA, repeats, domains, 5, false, false, reverseStrand, true);
        analyzeOverlapWithReads("LincsExonsPiRNA", "lincs/dr6.finalLincs.overlapWithSmallRNAs.piRNA." + (reverseStrand ? "anti." : "") + "txt", mapPiRNA, repeats, finalLincs, 5, false, false, reverseStrand, true);
        analyzeOverlapWithReads("CodingAllPiRNA", "lincs/dr6.ensCoding.overlapWithSmallRNAs.piRNA." + (reverseStrand ? "anti." : "") + "txt", mapPiRNA, repeats, ensCoding, 5, true, false, reverseStrand, true);
        analyzeOverlapWithReads("CodingExonsPiRNA", "lincs/dr6.ensCodingCDS.overlapWithSmallRNAs.piRNA." + (reverseStrand ? "anti." : "") + "txt", mapPiRNA, repeats, ensCoding, 5, true, true, reverseStrand, true);
        analyzeOverlapWithReads("NoncodingPiRNA", "lincs/dr6.ensNonCoding.overlapWithSmallRNAs.piRNA." + (reverseStrand ? "anti." : "") + "txt", mapPiRNA, repeats, ensNoncodingDomains, 5, true, false, reverseStrand, true);
        
        Map<String, String> chrLengths = TranslationUtilities.loadMapping("W:\\labuser\\UCSC\\danRer6.chrom.sizes");
        
        // The first call's result sets the length (eight values) of the random accumulators.
        double[] randAll24 = new double[lincAll24.length];
        double[] randExon24 = new double[lincAll24.length];
        double[] randAll5 = new double[lincAll24.length];
        double[] randExon5 = new double[lincAll24.length];
        double[] randAllPi = new double[lincAll24.length];
        double[] randExonPi = new double[lincAll24.length];
        
        for (int randIter = 0; randIter < randIters; randIter++) {
            // Each iteration draws new random regions. [0] is paired with domain outputs and [1]
            // with linc outputs. Each output file is rewritten every iteration, so only the last
            // one remains.
            LocatedGeneDb[] randDBs = generateRandomDomainRegions(finalLincs, ensCoding, chrLengths);
            addToVec(randAll24, analyzeOverlapWithReads("RandomAll24h", "lincs/dr6.randomDomains.overlapWithSmallRNAs.24h.txt", map24h, repeats, randDBs[0], 5, false, false, reverseStrand, false));
            addToVec(randExon24, analyzeOverlapWithReads("RandomAll24h", "lincs/dr6.randomLincs.overlapWithSmallRNAs.24h.txt", map24h, repeats, randDBs[1], 5, false, false, reverseStrand, false));
            addToVec(randAll5, analyzeOverlapWithReads("RandomAll24h", "lincs/dr6.randomDomains.overlapWithSmallRNAs.5d.txt", map5d, repeats, randDBs[0], 5, false, false, reverseStrand, false));
            addToVec(randExon5, analyzeOverlapWithReads("RandomAll24h", "lincs/dr6.randomLincs.overlapWithSmallRNAs.5d.txt", map5d, repeats, randDBs[1], 5, false, false, reverseStrand, false));
            addToVec(randAllPi, analyzeOverlapWithReads("RandomAll24h", "lincs/dr6.randomDomains.overlapWithSmallRNAs.piRNA.txt", mapPiRNA, repeats, randDBs[0], 5, false, false, reverseStrand, false));
            addToVec(randExonPi, analyzeOverlapWithReads("RandomAll24h", "lincs/dr6.randomLincs.overlapWithSmallRNAs.piRNA.txt", mapPiRNA, repeats, randDBs[1], 5, false, false, reverseStrand, false));
        }
        printSmallRNAStats("RandomAll24h", randAll24, randIters);
        printSmallRNAStats("RandomExons24h", randExon24, randIters);
        printSmallRNAStats("RandomAll5d", randAll5, randIters);
        printSmallRNAStats("RandomExons5d", randExon5, randIters);
        printSmallRNAStats("RandomAllPiRNA", randAllPi, randIters);
        printSmallRNAStats("RandomExonsPiRNA", randExonPi, randIters);
    }
    
    protected void printSmallRNAStats(String name, double[] vec, int randIters) {
        // vec must hold at least eight sums. Each sum is divided by randIters to print a mean over
        // the random iterations.
        System.out.println(name + "\t" + (vec[0] / randIters) + "/" + (vec[1] / randIters) + "\t" + (vec[2] / randIters) + "%\t" + (vec[3] / randIters) + "\t" + (vec[4] / randIters) + "\t" + (vec[5] / randIters) + "\t" + (vec[6] / randIters) + "\t" + (vec[7] / randIters));
    }
    
    public void addToVec(double[] a, double[] b) {
        // b must be at least as long as a.
        for (int i = 0; i < a.length; i++) {
            a[i] += b[i];
        }
    }
    
    /**
     * The result maps chromosome to two maps (index 0 for '+', 1 for '-'), then start position to
     * read sequence to count. Fields used are the SAM FLAG, RNAME, POS and SEQ columns.
     */
    public Map<String, Map<Long, Map<String, Integer>>[]> loadSAMOutput(String filename, Map<String, Map<Long,AbstractList<long[]>>> repeats, int minLen, int maxLen, Set<String> chrs) throws IOException {        
        BufferedReader br = OutputUtilities.openInput(filename);
        Map<String, Map<Long, Map<String, Integer>>[]> readMap = new HashMap<String, Map<Long, Map<String, Integer>>[]>();
        String line = "";
        String[] toks = new String[10];
        Set<String> allReads = new HashSet<String>();
        while (line != null) {
            line = br.readLine();
            if (line == null) {
                break;
            }
            // Header lines are skipped. An empty line throws here because charAt(0) has no
            // character to read.
            if (line.charAt(0) == '@') {
                continue;
            }
            Strings.splitIntoBuffer(line, "\t", toks);
            String chr = toks[2];
            // An RNAME of "*" marks an unmapped read.
            if (chr.equals("*")) {
                continue;
            }
            // Both length bounds are inclusive.
            if (toks[9].length() < minLen || toks[9].length() > maxLen) {
                continue;
            }
            String flag = toks[1];
            // Only a flag of exactly "16" goes to the '-' map. Every other flag value, including
            // ones that combine other bits with 16, goes to '+'.
            int strandind = (flag.equals("16") ? 1 : 0);
            if (!chrs.contains(chr)) {
                continue;
            }
            Map[] chrMap = readMap.get(chr);
            if (chrMap == null) {
                chrMap = new Map[]{new HashMap<Long, Map<String, Integer>>(), new HashMap<Long, Map<String, Integer>>()};
                readMap.put(chr, chrMap);
            }
            long start = Long.parseLong(toks[3]);
            Map<String, Integer> posMap = (Map<String, Integer>)chrMap[strandind].get(start);
            if (posMap == null) {
                posMap = new HashMap<String, Integer>();
                readMap.get(chr)[strandind].put(start, posMap);
            }
            // Identical sequences at the same position accumulate one count. allReads counts
            // distinct sequences across the whole file.
            CollectionUtil.incCountMap(posMap, toks[9]);            
            allReads.add(toks[9]);
        }
        System.out.println("Finished building readMap for " + String.format("%,d", allReads.size()));
        
        
        return readMap;
    }
    
    /**
     * The result holds: genes passing minReads, genes kept after overlap removal, percent, total
     * reads, total distinct sequences, reads per base, sequences per base, and total length.
     */
    protected double[] analyzeOverlapWithReads(String name, String filename, Map<String, Map<Long, Map<String, Integer>>[]> readMap, Map<String, Map<Long,AbstractList<long[]>>> repeats, LocatedGeneDb genes, int minReads, boolean exonsOnly, boolean cdsOnly, boolean reverseStrand, boolean printRes) throws IOException {
        Map<LocatedGene, Map<String, Integer>> gene2reads = new HashMap<LocatedGene, Map<String, Integer>>();
        
        int totalRemovedGenes = 0;
        // Only chromosomes with reads are processed, so overlap removal and the removed-gene count
        // cover just those.
        for (String chr : readMap.keySet()) {
            Set<LocatedGene> removedGenes = new HashSet<LocatedGene>();
            for (LocatedGene gene : genes.getGenesByChr(chr)) {
                for (LocatedGene otherGene : genes.getGenesByChr(chr)) {
                    // A gene is dropped if it overlaps any gene with strictly longer exonic
                    // length, regardless of strand. Equal lengths keep both, and a gene never
                    // removes itself.
                    if (gene.getPosition().getOverlap(otherGene.getPosition()) > 0 &&
                            gene.getExonicLength() < otherGene.getExonicLength()) {
                        removedGenes.add(gene);
                    }
                }
            }
            totalRemovedGenes += removedGenes.size();
            for (int strandind = 0; strandind < readMap.get(chr).length; strandind++) {
                Map<Long, Map<String, Integer>> posMap = readMap.get(chr)[strandind];
                char strand = (strandind == 1 ? '-' : '+');
                for (long start : posMap.keySet()) {
                    for (String read : posMap.get(start).keySet()) {
                        long end = start + read.length();
                        // repeats are binned by 1 Mb; check the read's bin and both neighbours
                        long myBin = start / 1000000;
                        boolean overlapsRepeat = false;
                        for (long bin = myBin - 1; bin <= myBin + 1; bin++) {
                            // Every chromosome in readMap needs an entry in repeats, or this
                            // lookup returns null.
                            if (repeats.get(chr).containsKey(bin)) {
                                for (long[] repeat : repeats.get(chr).get(bin)) { 
                                    // Ends are compared inclusively, so a read touching a repeat
                                    // endpoint counts as overlapping. A read at 100 of length 20
                                    // has end 120.
                                    if (end < repeat[0] || start > repeat[1]) {
                                        continue;
                                    } 
                                    overlapsRepeat = true;
                                    break;
                                }
                            }
                            if (overlapsRepeat) {
                                break;
                            }
                        }
                        if (overlapsRepeat) {
                            continue;
                        }
                        int count = posMap.get(start).get(read);
                        nextGene: for (LocatedGene gene : genes.getGenesByChr(chr)) {
                            if (removedGenes.contains(gene)) {
                                continue;
                            }
                            // With reverseStrand, only reads on the strand opposite the gene are
                            // kept; otherwise only same-strand reads are kept.
                            if (reverseStrand && gene.getOrientation() == strand 
                                    || !reverseStrand && gene.getOrientation() != strand) {
                                continue;
                            }
                            if (gene.getPosition().getOverlap(start, end) == 0) {
                                continue;
                            }
                            // The CDS bounds apply even when exonsOnly is false.
                            if (cdsOnly && ( start > gene.getCdsEnd() || end < gene.getCdsStart())) {
                                continue;
                            }
                            if (exonsOnly) {
                                boolean overlapsExon = false;
                                for (long[] exon : gene.getExons()) {
                                    if (exon[0] > end || exon[1] < start) {
                                        continue;
                                    }
                                    overlapsExon = true;
                                }
                                if (!overlapsExon) {
                                    continue nextGene;
                                }
                            }
                            
                            if (!gene2reads.containsKey(gene)) {
                                gene2reads.put(gene, new HashMap<String, Integer>());
                            }
                            // Counts are keyed by sequence. If a sequence occurs at several
                            // positions in one gene, only the count from the position visited last
                            // is kept.
                            gene2reads.get(gene).put(read, count);
                        }
                    }
                }
            }
        }
        
        // The length is summed over all genes on all chromosomes, including removed ones and those
        // on chromosomes without reads.
        long totalLength = 0;
        for (String chr : genes.getChrNames()) {
            for (LocatedGene gene : genes.getGenesByChr(chr)) {
                if (exonsOnly) {
                    if (cdsOnly) {
                        totalLength += gene.getCDSExonicLength();
                    } else {
                        totalLength += gene.getExonicLength();
                    }
                } else {
                    if (cdsOnly) {
                        totalLength += gene.getCdsEnd() - gene.getCdsStart();
                    } else {
                        totalLength += gene.getPosition().getLength();
                    }
                }
            }
        }
        
        int genesWithSmallRNAs = 0;
        BufferedWriter bw = OutputUtilities.openOutput(filename);
        double totalTotalReads = 0;
        double totalTotalLoci = 0;
        for (LocatedGene gene : gene2reads.keySet()) {
            int totalReads = 0;
            double sumLength = 0;
            String myStr = "";
            for (String read : gene2reads.get(gene).keySet()) {
                totalReads += gene2reads.get(gene).get(read);
                myStr = myStr + read + ":" + gene2reads.get(gene).get(read) + " ";
                sumLength += gene2reads.get(gene).get(read) * read.length();
            }
            // The threshold is inclusive. Loci here are distinct sequences, not positions.
            if (totalReads >= minReads) {
                totalTotalReads += totalReads;
                totalTotalLoci += gene2reads.get(gene).size();
                
                genesWithSmallRNAs++;
                // This is the mean read length weighted by count. For example, three reads of 20
                // and one of 24 give 84/4 = 21.00.
                bw.write(gene.getPosition().getPositionString() + "\t" + gene.getPosition().getLength() + "\t" + gene.getIdentifier() + "\t" + gene.getName() + "\t" + gene2reads.get(gene).size() + "\t" + totalReads + "\t" + String.format("%3.2f", sumLength / totalReads) + "\t" + myStr + "\n");
            }
        }
        bw.close();
        
        if (printRes) {
            System.out.println(name + "\t" + genesWithSmallRNAs + "/" + (genes.size() - totalRemovedGenes) + "\t" + 100f * genesWithSmallRNAs / genes.size() + "%\t" + totalTotalReads + "\t" + totalTotalLoci + "\t" + (totalTotalReads / totalLength) + "\t" + (totalTotalLoci / totalLength) + "\t" + String.format("%,d", totalLength));
        }
        
        // The per-base values are totals divided by totalLength. For example, 500 reads over
        // 1,000,000 bases gives 0.0005.
        return new double[]{genesWithSmallRNAs, genes.size() - totalRemovedGenes, 100f * genesWithSmallRNAs / genes.size(), totalTotalReads, totalTotalLoci, (totalTotalReads / totalLength), (totalTotalLoci / totalLength), totalLength};
    }
}
