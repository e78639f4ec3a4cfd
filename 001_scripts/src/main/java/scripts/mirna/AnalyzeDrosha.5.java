package scripts.mirna;
import edu.mitetix.compbio.ds.NonSymmetricSimilarityMatrix;
import edu.mitetix.compbio.geneorder.GenePositionInfo;
import edu.mitetix.compbio.mirna.ExtendedMiRNASequenceDB;
import edu.mitetix.compbio.mirna.MirFamiliesDB;
import edu.mitetix.compbio.mirna.MirPositionsDB;
import edu.mitetix.compbio.sequence.AlignmentBlocks;
import edu.mitetix.compbio.sequence.MultipleAlignment;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import pal.tree.Tree;

import scripts.ScriptBase;
import scripts.mirna.cons.AnalyzeTissueConservation;

/*
 * Analyzes Drosha hairpins in miRNA alignments: locates hairpin and mature-arm positions
 * inside an alignment, scores poly-C runs near the Drosha cut, smooths similarity matrices,
 * computes dinucleotide frequencies and averages hairpin conservation.
 */
public class AnalyzeDrosha extends ScriptBase {
    Map<String, Integer> di2ind = initDi2Ind();

    protected class PositionsInAlignment {
        int startDroshaHairpin = -1;
        int endDroshaHairpin = -1;

        int startDroshaHairpinNoGaps = -1;
        int endDroshaHairpinNoGaps = -1;

        int startPreHairpin = -1;
        int endPreHairpin = -1;

        int startPreHairpinNoGaps = -1;
        int endPreHairpinNoGaps = -1;


        int startMature3PNoGaps = -1;
        int endMature3PNoGaps = -1;
        int start3PMature = -1;
        int end3PMature = -1;

        int startMature5PNoGaps = -1;
        int endMature5PNoGaps = -1;
        int start5PMature = -1;
        int end5PMature = -1;

        int matureArm = 0;


        int startFlank = -1;
        int endFlank = -1;

        char strand = '?';
    }

    protected double[] processMir(String mir, Map<String, String[]> mir2preAnnot,
            ExtendedMiRNASequenceDB db, MirPositionsDB posDB, MirFamiliesDB famDB,
            int flank, AlignmentBlocks blocks, Map<String, Double> distToRoot,
            Tree tree, Map<String, Double> blsHash, Map<String,MultipleAlignment> alignMap,
            Map<String,PositionsInAlignment> posMap, Map<String, double[]> hairpinAvConsMap,
            Map<String, Map<String, Integer>> consCountSetsMap) {
        if (mir.equals("hsa-mir-3120")) {
            return null;
        }
        if (mir.equals("cbr-lsy-6")) {
            int i = 1;
        }
        if (!db.getIDs().contains(mir)) {
            System.err.println("No sequence data for " + mir);
            return null;
        }
        if (!mir2preAnnot.containsKey(mir)) {
            System.err.println("No pre re-annotation for " + mir);
            return null;
        }
        if (posDB.getPosition(mir) == null) {
            System.err.println("No position for " + mir);
            return null;
        }
        PositionsInAlignment posAlign = new PositionsInAlignment();
        
        GenePositionInfo pos = posDB.getPosition(mir);
        // The region is widened by flank bases on each side, so the fetched alignment can hold the
        // hairpin together with the bases that flank it.
        GenePositionInfo posFlank = new GenePositionInfo(pos.getChromosome(),
                pos.getStart() - flank,
                pos.getEnd() + flank,
                pos.getOrientation());

        MultipleAlignment msa = blocks.getAlignment(posFlank);
        Set<String> matures = new HashSet<String>();
        if (famDB.getMatures(mir) != null) {
            matures = famDB.getMatures(mir);
        }
        posAlign.strand = posDB.getPosition(mir).getOrientation();


        String[] preAnnot = mir2preAnnot.get(mir);
        // preAnnot is read as: [4] Drosha hairpin, [6] precursor, [7] 5p mature, [8] 3p mature.
        // All are RNA, so U becomes T to match the DNA alignment.
        String droshaHairpinSeq = (preAnnot[4] != null) ? (preAnnot[4].replace("U", "T")) : "";
        // The annotations read along the transcript, while the alignment reads along the plus
        // strand. On '-' they are reverse-complemented to be found by plain indexOf.
        if (posAlign.strand== '-') {
            droshaHairpinSeq = AnalyzeTissueConservation.getDNAReverseComplement(droshaHairpinSeq);
        }
            
        String preSeq = "";
        if (preAnnot.length > 6 && !preAnnot[6].equals("")) {
            preSeq = preAnnot[6].replace("U","T");
            if (posAlign.strand == '-') {
                preSeq = AnalyzeTissueConservation.getDNAReverseComplement(preSeq);
            }

            // When the blocks hold no alignment, a one-sequence alignment is built from the
            // database entry with its upstream and downstream, oriented like the blocks.
            if (msa == null || msa.getSeq() == null) {
                msa = new MultipleAlignment(mir);
                if (posAlign.strand == '-') {
                    msa.setSeq(AnalyzeTissueConservation.getDNAReverseComplement(
                            db.getEntry(mir).getUpstream()
                            + db.getEntry(mir).getSeq()
                            + db.getEntry(mir).getDownstream()).replace("U", "T"));
                } else {
                    msa.setSeq((db.getEntry(mir).getUpstream()
                            + db.getEntry(mir).getSeq()
                            + db.getEntry(mir).getDownstream()).replace("U", "T"));
                }
            }
            // All *NoGaps fields index this uppercase, gap-free reference. indexOf takes the first
            // occurrence only.
            String alignSeq = msa.getSeq().toUpperCase().replace("-", "");
            if (alignSeq.indexOf(droshaHairpinSeq) == -1) {
                System.out.println("Mirbase sequence not in alignment for " + mir);
                System.out.println("Mirbase:" + droshaHairpinSeq);
                System.out.println("Alignment:" + alignSeq);
                return null;
            }
            String mature5PSeq = "";
            String mature3PSeq = "";
            if (preAnnot.length > 7) {
                mature5PSeq = preAnnot[7].replace("U", "T");
                if (posAlign.strand== '-' && msa!=null) {
                    mature5PSeq = AnalyzeTissueConservation.getDNAReverseComplement(mature5PSeq);
                }
            }
            
            if (preAnnot.length > 8) {
                mature3PSeq = preAnnot[8].replace("U", "T");
                if (posAlign.strand== '-' && msa!=null) {
                    mature3PSeq = AnalyzeTissueConservation.getDNAReverseComplement(mature3PSeq);
                }
            }
            mature5PSeq= mature5PSeq.replace("U", "T");
            if (!mature5PSeq.isEmpty()) {
                // A mature arm that is absent or not found keeps -1 at both ends. No cur value
                // matches -1, so its column fields stay -1.
                posAlign.startMature5PNoGaps = alignSeq.indexOf(mature5PSeq);
            }
            if(posAlign.startMature5PNoGaps!=-1) {
                posAlign.endMature5PNoGaps = alignSeq.indexOf(mature5PSeq)+mature5PSeq.length();
            }
            if (!mature3PSeq.isEmpty()) {
                posAlign.startMature3PNoGaps = alignSeq.indexOf(mature3PSeq);
            }
            if(posAlign.startMature3PNoGaps!=-1) {
                posAlign.endMature3PNoGaps = alignSeq.indexOf(mature3PSeq)+mature3PSeq.length();
            }
            posAlign.startDroshaHairpinNoGaps = alignSeq.indexOf(droshaHairpinSeq);
            posAlign.endDroshaHairpinNoGaps = alignSeq.indexOf(droshaHairpinSeq)+droshaHairpinSeq.length();
            if (!preSeq.equals("")) {
                posAlign.startPreHairpinNoGaps = alignSeq.indexOf(preSeq);
                posAlign.endPreHairpinNoGaps = alignSeq.indexOf(preSeq)+preSeq.length();
            }
            
            // map ungapped positions to alignment columns
            int cur = 0;
            for (int i = 0; i < msa.getSeq().length(); i++) {
                if (msa.getSeq().charAt(i) != '-') {
                    if (cur==posAlign.startDroshaHairpinNoGaps ) {
                        posAlign.startDroshaHairpin = i;
                    }
                    if (cur == posAlign.endDroshaHairpinNoGaps) {
                        posAlign.endDroshaHairpin = i;
                    }
                    if (cur==posAlign.startMature5PNoGaps ) {
                        posAlign.start5PMature = i;
                    }
                    if (cur == posAlign.endMature5PNoGaps) {
                        posAlign.end5PMature = i;
                    }

                    if (cur == posAlign.startMature3PNoGaps) {
                        posAlign.start3PMature = i;
                    }
                    if (cur == posAlign.endMature3PNoGaps) {
                        posAlign.end3PMature = i;
                    }
                    
                    if (cur == posAlign.startPreHairpinNoGaps) {
                        posAlign.startPreHairpin = i;
                    }
                    if (cur == posAlign.endPreHairpinNoGaps) {
                        posAlign.endPreHairpin = i;
                    }

                    cur++;
                }
            }
            if (cur == posAlign.endDroshaHairpinNoGaps) {
                posAlign.endDroshaHairpin = msa.getSeq().length();
            }
            if (cur == posAlign.endMature3PNoGaps) {
                posAlign.end3PMature = msa.getSeq().length();
            }
            if (cur == posAlign.endPreHairpinNoGaps) {
                posAlign.endPreHairpin = msa.getSeq().length();
            }

            // Walks right until flank non-gap columns are passed or the alignment ends. endFlank
            // is exclusive.
            posAlign.endFlank = posAlign.endDroshaHairpin;
            int toFlank = flank;
            while (toFlank > 0 && posAlign.endFlank < msa.getSeq().length()) {
                if (msa.getSeq().charAt(posAlign.endFlank) != '-') {
                    toFlank--;
                }
                posAlign.endFlank++;
            }

            // Walks left the same way and may stop at -1.
            posAlign.startFlank = posAlign.startDroshaHairpin;
            toFlank = flank;
            while (toFlank > 0 && posAlign.startFlank > -1) {
                if (msa.getSeq().charAt(posAlign.startFlank) != '-') {
                    toFlank--;
                }
                posAlign.startFlank--;
            }

            SortedMap<String,Integer> consCountMap = new TreeMap<String,Integer>();
            double[] cons = computeAverageHairpinConservation(msa, posAlign, distToRoot,tree,blsHash,consCountMap);

            // The maps are filled only on this path. An early return leaves the miRNA out of all
            // four maps.
            posMap.put(mir, posAlign);
            alignMap.put(mir, msa);
            // cons is null when the precursor was not located, and the null is stored.
            hairpinAvConsMap.put(mir, cons);
            consCountSetsMap.put(mir, consCountMap);

            return cons;
        } else {
            System.err.println("No pre re-annotation for " + mir);
            return null;
        }

    }


    /**
     * Each cell becomes a weighted mean along its diagonal, using cells (i+k, j+k) with weight
     * 1/(1+|k|)^2. Cells out of range are dropped and the weights renormalised. For len=1 inside
     * the matrix, weights are 1/4, 1, 1/4, so out = (a/4 + b + c/4) / 1.5. At (0,0), out = (b +
     * c/4) / 1.25. len=0 copies the matrix, and a negative len gives NaN everywhere.
     */
    public NonSymmetricSimilarityMatrix<Integer,Integer> smoothByWindow(
            NonSymmetricSimilarityMatrix<Integer,Integer> symMat, int len) {

        NonSymmetricSimilarityMatrix<Integer,Integer> outMat = new NonSymmetricSimilarityMatrix<Integer,Integer>(
                symMat.getRowObjects(), symMat.getColumnObjects());

        for (int i = 0; i < symMat.sizeRows(); i++) {
            for (int j = 0; j < symMat.sizeColumns(); j++) {
                float count = 0, sum = 0;
                for (int k = -len; k <= len; k++) {
                    if (i + k >= 0 && i + k < symMat.sizeRows() && j + k >= 0 && j + k < symMat.sizeColumns()) {
                        float w = (1 + Math.abs(k)) * (1 + Math.abs(k));
                        sum += symMat.getSimilarity(i + k, j + k) / w;
                        count += 1 / w;
                    }
                }
                outMat.setSimilarity(i, j, sum / count);
            }
        }
        return outMat;
    }

    public void identifyPolyRCs(Map<String, MultipleAlignment> alignMap,
            Map<String, PositionsInAlignment> posMap,
            Map<String,Double> distToRoot) throws IOException {
        BufferedWriter bw = OutputUtilities.openOutput("mirdrosha/polyrC.txt");
        
        for (String mir: alignMap.keySet()) {
            if (mir.equalsIgnoreCase("hsa-mir-204"))
                System.out.println(mir);
            MultipleAlignment align = alignMap.get(mir);
            PositionsInAlignment posAlign = posMap.get(mir);
            Map<String,String> infos = new HashMap<String,String>();
            String downStream = null;
            // Downstream along the transcript lies left of the hairpin on '-', so the prefix is
            // reverse-complemented. On both strands the window starts with the last 3 hairpin
            // columns.
            if (posAlign.strand == '-') {
                downStream = AnalyzeTissueConservation.getDNAReverseComplement(align.getSeq().toUpperCase().substring(0, posAlign.startDroshaHairpin+3));
                for (String species: align.getInformantSpecies()) {
                    infos.put(species, AnalyzeTissueConservation.getDNAReverseComplement(align.getInformant(species).toUpperCase().substring(0,posAlign.startDroshaHairpin+3)));
                }
            } else {
                downStream = align.getSeq().toUpperCase().substring(posAlign.endDroshaHairpin-3);
                for (String species: align.getInformantSpecies()) {
                    infos.put(species, align.getInformant(species).toUpperCase().substring(posAlign.endDroshaHairpin-3));
                }

            }
            float first10 = 0;
            float first20 = 0;
            float first30 = 0;
            float pairsFirst10 = 0;
            float pairsFirst20 = 0;
            float pairsFirst30 = 0;
            float triFirst10 = 0;
            float triFirst20 = 0;
            float triFirst30 = 0;
            double first10Cons = 0;
            double first20Cons = 0;
            double first30Cons = 0;

            int actual = 0;
            String dsWithoutGaps = downStream.replace("-","");
            // pos walks gapped columns, and actual counts reference bases. The scan stops after 30
            // bases.
            for (int pos=0; actual < 30 && pos < downStream.length()-2; pos++) {
                char c = downStream.charAt(pos);

                double totalW = 0.0;
                double consW = 0.0;

                if (c == 'C') {
                    for (String species : infos.keySet()) {
                        // Every informant species must have a distToRoot entry, or unboxing the
                        // missing value throws NullPointerException.
                        double w = distToRoot.get(species);
                        String info = infos.get(species);
                        char infoC = info.charAt(pos);
                        // Informants with a gap are left out of both sums. If all informants are
                        // gapped, totalW is 0 and consRatio is NaN.
                        if (infoC == '-') {
                            continue;
                        }
                        
                        if (infoC == 'C') {
                            consW+=w;
                        }
                        
                        totalW+=w;
                    }

                    double consRatio = consW/totalW;
                    
                    if (actual < 10) {
                        first10++;
                        first10Cons+=consRatio;
                    }
                    if (actual < 20) {
                        first20++;
                        first20Cons+=consRatio;
                    }
                    if (actual < 30) {
                        first30++;
                        first30Cons+=consRatio;
                    }
                    // Runs are checked on the gap-free sequence, and each run is counted at each C
                    // that starts it. For example, CCCC gives 4 Cs, 3 pairs and 2 triples.
                    if (dsWithoutGaps.charAt(actual + 1) == 'C') {
                        if (actual < 10) {
                            pairsFirst10++;
                        }
                        if (actual < 20) {
                            pairsFirst20++;
                        }
                        if (actual < 30) {
                            pairsFirst30++;
                        }
                        if (dsWithoutGaps.charAt(actual + 2) == 'C') {
                            if (actual < 10) {
                                triFirst10++;
                            }
                            if (actual < 20) {
                                triFirst20++;
                            }
                            if (actual < 30) {
                                triFirst30++;
                            }

                        }
                    }
                }

                if (c != '-') {
                    actual++;
                }
            }

            // Counts are divided by the fixed window sizes 10/20/30, even when fewer bases exist.
            // A conservation column is NaN when its window has no C.
            bw.write(mir + "\t" + (first10/10) + "\t" + (first20/20) + "\t" + (first30/30) + "\t" +
                    (pairsFirst10/10) + "\t" + (pairsFirst20/20) + "\t" + (pairsFirst30/30) + "\t" +
                    (triFirst10/10) + "\t" + (triFirst20/20) + "\t" + (triFirst30/30) + "\t" +
                    (first10Cons/first10) + "\t" + (first20Cons/first20) + "\t" + (first30Cons/first30) + "\n");
            
        }

        bw.close();
    }

    /**
     * Returns the fraction of each of the 16 dinucleotides over all reference sequences, read with
     * gaps removed. The fractions sum to 1, or are NaN when no sequence has two bases.
     */
    public float[] calculateDiDist(Map<String, MultipleAlignment> alignMap,MirPositionsDB posDB) {
        int[] counts = new int[16];

        int totalDis = 0;
        
        for (String mir: alignMap.keySet()) {
             String seq = alignMap.get(mir).getSeq().toUpperCase().replace("-", "");
             char strand = posDB.getPosition(mir).getOrientation();
             if (strand== '-') {
                 // On '-', each base is complemented individually before the pair is indexed.
                 for (int i = 1; i < seq.length(); i++) {
                     String di = getDNAReverseComplement(seq.charAt(i-1))+""+getDNAReverseComplement(seq.charAt(i));
                     // Every dinucleotide must be a key of di2ind. Otherwise get returns null and
                     // unboxing throws NullPointerException.
                     int diInd = di2ind.get(di);
                     counts[diInd]++;
                     totalDis++;
                 }
             }
             else
                for (int i=0; i<seq.length()-1; i++) {
                    final String di = seq.charAt(i)+""+seq.charAt(i+1);
                    int diInd = di2ind.get(di);
                    counts[diInd]++;
                    totalDis++;
                }
        }

        float[] out = new float[16];
        for (int i = 0; i < out.length; i++) {
            out[i] = ((float)counts[i])/totalDis;
        }
        return out;
    }

    /**
     * Returns a one-element array holding the mean branch-length score of species conserved with
     * the reference, taken over the non-gap reference columns of the precursor. Returns null when
     * the precursor has no column.
     */
    public double[] computeAverageHairpinConservation(MultipleAlignment align,
            PositionsInAlignment posAlign, Map<String,Double> distToRoot,Tree tree,Map<String,Double> blsHash, SortedMap<String,Integer> countAlignSpecies) {
        
        if (posAlign.startPreHairpin < 0)
            return null;
        
        String seq = align.getSeq().toUpperCase();
        double blsSum = 0.0;
        int countPos = 0;
        
        // Only informants returned for the precursor span are scored.
        Set<String> goodInfos = identifyAlignableInformants(align, posAlign.startPreHairpin, posAlign.endPreHairpin);
        SortedSet<String> consSpecies = new TreeSet<String>();
        // alignSpecies is not cleared per column. Once a species shows a base, it is counted in
        // countAlignSpecies at every later reference column.
        SortedSet<String> alignSpecies = new TreeSet<String>();
        for (int i=posAlign.startPreHairpin; i<posAlign.endPreHairpin; i++) {
            char c = seq.charAt(i);
            if (c != '-') {
                countPos++;

                consSpecies.clear();
                for (String species : goodInfos) {
                    char infoC = align.getInformant(species).toUpperCase().charAt(i);
                    // An informant counts as conserved only when its base equals the reference
                    // base at that column.
                    if (infoC == c) {
                        consSpecies.add(species);
                    }
                    if (infoC != '-') {
                        alignSpecies.add(species);
                    }
                }

                for (String species : alignSpecies) {
                    CollectionUtil.incCountMap(countAlignSpecies, species);
                }
                
                double consBLS = computeBranchLength(tree.getRoot(),consSpecies,blsHash);
                blsSum+=consBLS;
            }
        }
        
        
        // countPos is 0 when every precursor column is a gap, and the result is then NaN.
        return new double[] {blsSum/countPos};
    }

}
