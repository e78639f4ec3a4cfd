package scripts.mirna;

import edu.mitetix.compbio.math.TailProbs;
import edu.mitetix.compbio.mirna.ExtendedMiRNASequenceDB;
import edu.mitetix.compbio.mirna.MirFamiliesDB;
import edu.mitetix.compbio.mirna.MirPositionsDB;
import edu.mitetix.compbio.sequence.BasicSequence;
import edu.mitetix.compbio.sequence.BasicSequenceContainer;
import edu.mitetix.compbio.sequence.MultipleAlignment;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.regex.Pattern;
import pal.tree.Tree;

import scripts.ScriptBase;
import scripts.lincs.LincUtils;
import scripts.mirna.cons.AnalyzeTissueConservation;

public class AnalyzeDrosha extends ScriptBase{

    /**
     * Alignment positions for one hairpin. The plain fields are gapped alignment columns and the
     * NoGaps fields are ungapped coordinates. Ends are used as exclusive substring bounds, and -1
     * means unset.
     */
    protected class PositionsInAlignment{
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
        int endFlank= -1;
        char strand = '?';
    }

    /**
     * Extracts the hairpin sequences from the mb18.hairpin.fa file and writes
     * the hairpins of the given species to their own file.
     * @param species three-letter species prefix of the hairpin headers
     * @throws IOException
     */
    public void extractHairpins(String species) throws IOException{
        BasicSequenceContainer seqs = new BasicSequenceContainer();
        seqs.readSequences("W:\\user1\\mirdrosha\\mb18.hairpin.fa", OutputUtilities.CompressionType.UNCOMPRESSED);
        BufferedWriter bw = OutputUtilities.openOutput("W:\\user1\\mirdrosha\\mb18."+species+".hairpin.fa");
        for (String header : seqs.getAllHeaders()){
            // The species is matched on the first three header characters, so a header shorter
            // than three characters throws.
            if (header.substring(0,3).equals(species)){
                // Only the first sequence stored under each header is written, with alignment gaps
                // removed.
                bw.write(">"+header+"\n"+((BasicSequence)seqs.getSequence(header).iterator().next()).getSeq().replace("-", "")+"\n");
            }
        }
        bw.close();
    }


    public void computeConservationProfile(String species, String outFile, Map<String, MultipleAlignment> alignMap,
                                           Map<String, PositionsInAlignment> posMap, Map<String, double[]> hairpinAvConsMap,
                                           Map<String, Map<String,Integer>> hairpinAlignSpeciesSetMap,
                                           String[] flagSpecies, Map<String, boolean[]> hairpinFlagMap,
                                           ExtendedMiRNASequenceDB db, MirFamiliesDB famDB, MirPositionsDB posDB,
                                           Map<String, Double> distToRoot, Tree tree, Map<String, Double> blsHash,
                                           Map<String, String[]> mir2preAnnot) throws IOException {

        int lookAround = 0;
        int flankLength = 50;
        CountsSet hairpin = new CountsSet();
        CountsSet hairpinRev = new CountsSet();
        CountsSet mature = new CountsSet();
        CountsSet matureRev = new CountsSet();
        CountsSet loop = new CountsSet();
        CountsSet loopRev = new CountsSet();
        CountsSet upstream = new CountsSet();
        CountsSet downstream = new CountsSet();
        CountsSet pre = new CountsSet();
        CountsSet upstreamFromPre = new CountsSet();
        CountsSet downstreamFromPre = new CountsSet();
        AbstractList<Integer> lInds = new ArrayList<Integer>();
        for (int i = 0; i < 100; i++){
            lInds.add(i);
        }
        AbstractList<Integer> lShortInds = new ArrayList<Integer>();
        for (int i = 0; i < 50; i++){
            lShortInds.add(i);
        }
        int count = 0;
        BufferedWriter bwStats = OutputUtilities.openOutput(outFile);
        bwStats.write("miRNA\tStrand\tMature 5P\tMature 5P length\tMature 3P\tMature 3P length\tLoop\tLoop length\tHairpin\tHairpin length");
        for (String speciesName : flagSpecies){
            bwStats.write("\t"+speciesName);
        }
        bwStats.write("\t5' sequence\t5' sequence reversed\t3' sequence\tHairpin conservation\tMeasured from arm\tPairs in stem\tDistance from mature end to hairpin end");
        bwStats.write("\tUpstream 14 is U"+"\t"+"Upstream 15 is U"+"\t"+"Downstream Cs"+"\t"+"Downstream CNNC"+"\t"+"CNNC positions"+"\t"+"Has Positioned CNNC"+"\t"+"Upstream 10bp cons."+"\t"+"Downstream 10bp cons.");
        bwStats.write("\tUG(-14)"+"\t"+"CNNC(16-18)"+"\t"+"GUG or UGU at P22-24");
        bwStats.write("\n");

        BufferedWriter bwCNNC = OutputUtilities.openOutput(outFile+".cnnc.txt");

        AbstractList<Integer> allCNNCPoses = new ArrayList<Integer>();
        Map<String, Integer> cnncMatches = new HashMap<String, Integer>();

        // Rows appear in alignMap's iteration order.
        for (String mir : alignMap.keySet()){
            MultipleAlignment align = alignMap.get(mir);
            if (mir.equals("hsa-mir-433")){
                int i = 1;
            }
            PositionsInAlignment posAlign = posMap.get(mir);
            // pick only informants which have alignments to the hairpin
            SortedSet<String> goodInfos = identifyAlignableInformants(align,posAlign.startPreHairpin, posAlign.endPreHairpin);
            double[] hairpinAvCons = hairpinAvConsMap.get(mir);
            // Hairpins without conservation data are skipped before anything is written, so they
            // get no row in either output file.
            if(hairpinAvCons == null){ // no conservation data for this hairpin, don't count it
                continue;
            }
            Map<String, Integer> hairpinAlignSpeciesSet = hairpinAlignSpeciesSetMap.get(mir);
            // A -1 pre-hairpin bound yields an empty flank rather than an exception.
            String upstreamFromPreSeq = posAlign.startPreHairpin > -1?align.getSeq().toUpperCase().substring(0,posAlign.startPreHairpin).replace("-", ""):"";
            // startDroshaHairpin and endDroshaHairpin must be set. A -1 here makes substring
            // throw.
            String upstreamSeq = align.getSeq().toUpperCase().substring(0,posAlign.startDroshaHairpin).replace("-","");
            String downstreamSeq = align.getSeq().toUpperCase().substring(posAlign.endDroshaHairpin).replace("-","");
            String downstreamFromPreSeq = posAlign.endPreHairpin > -1? align.getSeq().toUpperCase().substring(posAlign.endPreHairpin).replace("-",""):"";
            String hsaSeq = align.getSeq().toUpperCase().substring(posAlign.startDroshaHairpin, posAlign.endDroshaHairpin).replace("-","");
            String mature5PSeq = "";
            String mature3PSeq = "";
            String loopSeq = "";
            
            if (posAlign.strand == '+'){ // sense strand
                // The arms and loop are cut only when all four mature bounds are set and 5P ends
                // before 3P starts. Otherwise they stay empty and their lengths are written as 0.
                if ((posAlign.start5PMature== -1)||(posAlign.start3PMature == -1)||
                		(posAlign.end5PMature== -1)||(posAlign.end3PMature == -1)||
                		(posAlign.end5PMature >= posAlign.start3PMature)){
                	// do nothing, stays empty
                }else{
                    mature5PSeq = align.getSeq().toUpperCase().substring(posAlign.start5PMature,posAlign.end5PMature).replace("-","");
                    loopSeq = align.getSeq().toUpperCase().substring(posAlign.end5PMature, posAlign.start3PMature).replace("-","");
                    mature3PSeq= align.getSeq().toUpperCase().substring(posAlign.start3PMature,posAlign.end3PMature).replace("-","");
                }
            }else{
            	// On the minus strand the 5P arm lies to the right in alignment columns. Both arms
            	// are taken only when 5P starts after 3P ends, and the loop spans
            	// end3PMature..start5PMature.
            	if ((posAlign.start5PMature== -1)||(posAlign.start3PMature == -1)||
                		(posAlign.end5PMature== -1)||(posAlign.end3PMature == -1)||
                		(posAlign.start5PMature <= posAlign.end3PMature)){
                	// do nothing, stays empty
                }else{
                    mature5PSeq = align.getSeq().toUpperCase().substring(posAlign.start5PMature,posAlign.end5PMature).replace("-","");
                    loopSeq = align.getSeq().toUpperCase().substring(posAlign.end3PMature, posAlign.start5PMature).replace("-","");
                    mature3PSeq= align.getSeq().toUpperCase().substring(posAlign.start3PMature,posAlign.end3PMature).replace("-","");
                }
            }

            String preSeq ="";
            if (posAlign.startPreHairpin > -1){
                preSeq = align.getSeq().toUpperCase().substring(posAlign.startPreHairpin,posAlign.endPreHairpin).replace("-","");
            }

            bwStats.write(mir+"\t"+posAlign.strand);
            
            String mature5PSeq_oriented = "";
            String mature3PSeq_oriented = "";
            String loopSeq_oriented = "";
            String preSeq_oriented = "";
            // Motif flags are 0 when the region is too short to test, -1 when tested and absent,
            // and 1 when present.
            int isUG = 0;
            int isUGU = 0;
            int isCNNC = 0;
            
            String strandedDownstream = posAlign.strand == '+' ? 
        			downstreamFromPreSeq.replace("T","U") : AnalyzeTissueConservation.getRNAReverseComplement(upstreamFromPreSeq);
            String strandedUpstream = posAlign.strand == '+' ?  
        			upstreamFromPreSeq.replace("T","U") : AnalyzeTissueConservation.getRNAReverseComplement(downstreamFromPreSeq);	
            String revUpstream = reverseSequence(strandedUpstream);
                 
            if (posAlign.strand == '+'){
            	mature5PSeq_oriented = mature5PSeq;
	            mature3PSeq_oriented = mature3PSeq;
	            loopSeq_oriented = loopSeq;
	            preSeq_oriented = preSeq;
	            
    			bwStats.write("\t"+mature5PSeq_oriented.replace("T","U")+"\t"+mature5PSeq.length());
    			bwStats.write("\t"+mature3PSeq_oriented.replace("T","U")+"\t"+mature3PSeq.length());
    			bwStats.write("\t"+loopSeq_oriented.replace("T","U")+"\t"+loopSeq.length());
    			bwStats.write("\t"+preSeq_oriented.replace("T","U")+"\t"+preSeq.length());
    	        if (hairpinFlagMap.containsKey(mir)){
    	            for (int k = 0; k < (hairpinFlagMap.get(mir)).length; k++){
    	                bwStats.write("\t"+hairpinFlagMap.get(mir)[k]);
    	            }
    	        }else{
    	            for (String spec : flagSpecies){
    	                bwStats.write("\t"+"Not in miRBase");
    	            }// for species
    	        } // flag - else

    			bwStats.write("\t"+strandedUpstream+"\t"+revUpstream+"\t"+strandedDownstream);
            }else{
            	mature5PSeq_oriented = AnalyzeTissueConservation.getRNAReverseComplement(mature5PSeq);
	            mature3PSeq_oriented = AnalyzeTissueConservation.getRNAReverseComplement(mature3PSeq);
	            loopSeq_oriented = AnalyzeTissueConservation.getRNAReverseComplement(loopSeq);
	            preSeq_oriented = AnalyzeTissueConservation.getRNAReverseComplement(preSeq);
	            
            	bwStats.write("\t"+mature5PSeq_oriented+"\t"+mature5PSeq.length());
            	bwStats.write("\t"+mature3PSeq_oriented+"\t"+mature3PSeq.length());
            	bwStats.write("\t"+loopSeq_oriented+"\t"+loopSeq.length());
            	bwStats.write("\t"+preSeq_oriented+"\t"+preSeq.length());
    	        if (hairpinFlagMap.containsKey(mir)){
    	            for (int k = 0; k < (hairpinFlagMap.get(mir)).length; k++){
    	                bwStats.write("\t"+hairpinFlagMap.get(mir)[k]);
    	            }
    	        }else{
    	            for (String spec : flagSpecies){
    	                bwStats.write("\t"+"Not in miRBase");
    	            }// for species
    	        } // flag - else
    			bwStats.write("\t"+strandedUpstream+"\t"+revUpstream+"\t"+strandedDownstream);
            }
            
	        // Summary for each hairpin: average conservation, measured arm, pairs in stem, distance from mature end to hairpin end
            bwStats.write("\t"+hairpinAvCons[0]+"\t"+mir2preAnnot.get(mir)[1]+"\t"+mir2preAnnot.get(mir)[2]+"\t"+mir2preAnnot.get(mir)[3]);
            
            
            // add upstream 
            if (strandedUpstream.length() > 2){
                isUG = -1;
                // revUpstream is read 3'->5', so index 0 is the base right before the pre-miRNA
                // start. Index 12 is position -13 and index 13 is position -14. isUG is 1 when
                // reading 5'->3' gives U at -14 and G at -13.
                if (revUpstream.charAt(12) == 'G' && revUpstream.charAt(13) == 'U'){
                	isUG = 1;
                }
            	bwStats.write("\t"+(revUpstream.charAt(13) == 'U' ? 1 : 0));// for upstream 14
                bwStats.write("\t"+(revUpstream.charAt(14) == 'U' ? 1 : 0));// for upstream 15
            }else{
            	// Two empty cells keep the upstream 14/15 columns aligned.
            	bwStats.write("\t"+"\t");
            }
            
            // add downstream
            if (strandedDownstream.length() > 20){
                // Counts C at downstream positions 12-20.
                bwStats.write("\t"+LincUtils.countInstances(strandedDownstream.substring(11,20),Pattern.compile("C"), true));
                bwStats.write("\t"+LincUtils.countInstances(strandedDownstream.substring(0,25),Pattern.compile("C..C"),true));
                AbstractList<Integer> cnncPoses = LincUtils.listInstances(strandedDownstream.substring(0, 25), Pattern.compile("C..C"), true);
                // Offsets in this window are relative to index 14, so 14+pos is the 0-based start
                // of the CNNC in strandedDownstream.
                AbstractList<Integer> positionedCnncPoses = LincUtils.listInstances(strandedDownstream.substring(14, 23), Pattern.compile("C..C"), true);
                AbstractList<String> myCNNCMatches = LincUtils.listInstanceMatches(strandedDownstream.substring(14, 23), Pattern.compile("C..C"), true);
                // Captures each CNNC with three flanking bases on both sides, within positions
                // 12-26.
                AbstractList<String> myExtendedCNNCMatches = LincUtils.listInstanceMatches(strandedDownstream.substring(11, 26), Pattern.compile("...C..C..."), true);
                for (String match : myCNNCMatches){
                    CollectionUtil.incCountMap(cnncMatches,match);
                }
                for (String ematch : myExtendedCNNCMatches){
                    System.out.println(mir+"\t"+ematch);
                }

                // define and print CNNC
                for (int pos : positionedCnncPoses){
                    // Writes the CNNC start index and the downstream prefix that precedes it.
                    bwCNNC.write(new StringBuilder(String.valueOf(14+pos)).append("\t").append(strandedDownstream.substring(0,14+pos)).append("\n").toString());
                }

                bwStats.write("\t");
                isCNNC = -1;
                for (int positionedCNNC : positionedCnncPoses){
                	bwStats.write(String.valueOf(14+positionedCNNC)+";");
                	// Offsets 1..3 of the 14..23 window start at downstream indices 15..17, which
                	// are positions 16..18. This matches the "CNNC(16-18)" column.
                	if (positionedCNNC >= 1 && positionedCNNC <=3){
                		isCNNC = 1;
                	}
                }
                // Pools CNNC starts from the first 25 bases of every hairpin into the histogram
                // printed after the loop.
                allCNNCPoses.addAll(cnncPoses);
                bwStats.write("\t"+(positionedCnncPoses.size() > 0 ? 1 : 0));
            }else{
            	// Four empty cells stand in for Downstream Cs, CNNC count, CNNC positions and Has
            	// Positioned CNNC.
            	bwStats.write("\t"+"\t"+"\t"+"\t");
            }

            // GUG/UGU
            if (preSeq.length() > 25){
                // Indices 21..25 cover pre positions 22-26, so a triplet match starts at position
                // 22, 23 or 24. T is used because preSeq keeps DNA letters in alignment
                // orientation.
                String loopRelevant = preSeq.substring(21,26);
                isUGU = (loopRelevant.indexOf("TGT") > -1 || loopRelevant.indexOf("GTG") > -1)? 1 : -1;
            }
            
            updateRegionalConservationCounts(mir, align, goodInfos,
                    distToRoot, tree, posAlign.strand, hsaSeq, preSeq, 
                    mature5PSeq, mature3PSeq, upstreamSeq, upstreamFromPreSeq, 
                    loopSeq, posAlign, hairpin, hairpinRev,
                    mature, matureRev, upstream, downstream, 
                    pre, upstreamFromPre, downstreamFromPre, 
                    loop, loopRev, blsHash, bwStats);
            // These flags go last, after the columns added by updateRegionalConservationCounts.
            // They follow the order of the final header line.
            bwStats.write("\t"+isUG+"\t"+isCNNC+"\t"+isUGU);
            
            bwStats.write("\n");
        }
        bwStats.close();
        bwCNNC.close();
        Map<Integer, Integer> cnncCounts = new HashMap<Integer,Integer>();
        for (int pos : allCNNCPoses){
            CollectionUtil.incCountMap(cnncCounts,pos);
        }

        System.out.println("CNNC counts");
        for (int pos : cnncCounts.keySet()){
            System.out.println(new StringBuilder(String.valueOf(pos)).append("\t").append(cnncCounts.get(pos)).toString());
        }
        System.out.println("CNNC matches");
        for (String match : cnncMatches.keySet()){
            System.out.println(new StringBuilder(match).append("\t").append(cnncMatches.get(match)).toString());
        }


        // Printing stops at the first position with fewer than 10 counted hairpins, even if later
        // positions have more.
        for (int j = 0; j < mature.totals.length; j++){
            if (mature.totals[j] < 10){
                break;
            }
            System.out.println(new StringBuilder("Mature ").append(j+1).append("\t").append(mature.getConsRatio(j)).append("\t").append(mature.totals[j]).toString());
        }
        
        for (int j = 0; j < pre.totals.length; j++){
            if (pre.totals[j] < 10){
                break;
            }
            System.out.println(new StringBuilder("pre-miRNA ").append(j+1).append("\t").append(pre.getConsRatio(j)).append("\t").append(pre.totals[j]).toString());
        }
        
        for (int j = 0; j < downstreamFromPre.totals.length; j++){
            if (downstreamFromPre.totals[j] < 10){
                break;
            }
            System.out.println(new StringBuilder("D/S from pre ").append(j+1).append("\t").append(downstreamFromPre.getConsRatio(j)).append("\t").append(downstreamFromPre.totals[j]).toString());
        }
        
        // The upstream and loop listings start at index 1 and label it j, not j+1.
        for (int j = 1; j < upstreamFromPre.totals.length; j++){
            if (upstreamFromPre.totals[j] < 10){
                break;
            }
            System.out.println(new StringBuilder("U/S from pre ").append(j).append("\t").append(upstreamFromPre.getConsRatio(j)).append("\t").append(upstreamFromPre.totals[j]).toString());
        }
        
        for (int j = 0; j < downstream.totals.length; j++){
            if (downstream.totals[j] < 10){
                break;
            }
            System.out.println(new StringBuilder("ANNB D/S from pre ").append(j+1).append("\t").append(downstreamFromPre.getConsRatio(j)).append("\t").append(downstreamFromPre.totals[j]).toString());
        }
        
        for (int j = 1; j < upstream.totals.length; j++){
            if (upstream.totals[j] < 10){
                break;
            }
            System.out.println(new StringBuilder("ANNB U/S from pre ").append(j).append("\t").append(upstreamFromPre.getConsRatio(j)).append("\t").append(upstreamFromPre.totals[j]).toString());
        }
        
        for (int j = 1; j < loop.totals.length; j++){
            if (loop.totals[j] < 10){
                break;
            }
            System.out.println(new StringBuilder("Loops ").append(j).append("\t").append(loop.getConsRatio(j)).append("\t").append(loop.totals[j]).toString());
        }
        
        for (int j = 1; j < loopRev.totals.length; j++){
            if (loopRev.totals[j] < 10){
                break;
            }
            System.out.println(new StringBuilder("Loop (3'->5') ").append(j).append("\t").append(loopRev.getConsRatio(j)).append("\t").append(loopRev.totals[j]).toString());
        }

        writePreferences("mirdrosha/"+species+"pre", pre, hairpin.nucs.length);
        writePreferences("mirdrosha/"+species+"mature",mature, mature.nucs.length);
        writePreferences("mirdrosha/"+species+"matureRev",matureRev, matureRev.nucs.length);
        writePreferences("mirdrosha/"+species+"loopSingles",loop,15);

        String loopFile = "mirdrosha/"+species+"loop";
        // Each inner array is a set of positions reported together as one group.
        int[][] loopGroups = new int[5][];
        loopGroups[0] = new int[]{0,1,3};
        loopGroups[1] = new int[]{3,4,5};
        loopGroups[2] = new int[]{6,7,8};
        loopGroups[3] = new int[]{9,10,11};
        loopGroups[4] = new int[]{12,13,14};
        writePreferences(loopFile,loop, loopGroups);


        String loopDiFile = "mirdrosha/"+species+"loopDi";
        int[][] diGroups = new int[6][];
        diGroups[0] = new int[]{0,1};
        diGroups[1] = new int[]{2,3};
        diGroups[2] = new int[]{4,5};
        diGroups[3] = new int[]{6,7};
        diGroups[4] = new int[]{8,9};
        diGroups[5] = new int[]{10,11};
        writePreferences(loopDiFile,loop, diGroups);

        String loopRevFile = "mirdrosha/"+species+"loopRev";
        int[][] loopRevGroups = new int[2][];
        loopRevGroups[0] = new int[]{0,1,2};
        loopRevGroups[1] = new int[]{3,4,5};
        writePreferences(loopRevFile,loopRev, loopRevGroups);

        
        writePreferences("mirdrosha/"+species+"upstream",upstreamFromPre, 30);

        // Indices 15-18 of the downstream flank are pooled into a single group.
        writePreferences("mirdrosha/"+species+"downstream",downstreamFromPre, new int[][]{{15,16,17,18}});

        writePreferences("mirdrosha/"+species+"downstreamSingles",downstreamFromPre, 30);

    }

    /**
     * Compares observed counts with expected proportions scaled by tot. For example, exp of 0.25
     * each with tot 100 gives 25 expected per cell. counts and exp must have the same length. The
     * tail probability always uses 3 degrees of freedom.
     */
    public double computeChiSq(int[] counts, float[] exp, int tot){
        double chiSqES = Double.NaN;
        float[] expCounts = new float[exp.length];
        for (int i = 0; i < expCounts.length; i++){
            expCounts[i] = exp[i]*tot;
        }
        double esX = 0;
        for (int i = 0; i < expCounts.length; i++){
            // A zero expected count makes this term infinite, or NaN if the observed count is also
            // zero.
            esX += Math.pow(expCounts[i]-counts[i],2)/expCounts[i];
        }
        chiSqES = TailProbs.probChiSquare(esX,3);
        return chiSqES;
    }

    // writes the preferences of each of the first topReported positions on its own
    protected void writePreferences(String filename, CountsSet prefs, int topReported) throws IOException{
        int[][] poses = new int[topReported][];
        for (int i = 0; i < topReported; i++){
            poses[i] = new int[]{i};
        }
        writePreferences(filename, prefs, poses);
    }
}
