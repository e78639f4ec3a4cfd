package scripts.mirna;

import edu.mitetix.compbio.algorithm.SimilarityHierarchical;
import edu.mitetix.compbio.ds.NonSymmetricSimilarityMatrix;
import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.interaction.view.SimilarityMatrixDataViewer;
import edu.mitetix.compbio.math.ListCalc;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.mirna.ExtendedMiRNASequenceDB;
import edu.mitetix.compbio.mirna.MirFamiliesDB;
import edu.mitetix.compbio.mirna.MirPositionsDB;
import edu.mitetix.compbio.sequence.AlignmentBlocks;
import edu.mitetix.compbio.sequence.MultipleAlignment;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import pal.tree.Tree;

import scripts.ScriptBase;
import scripts.lincs.ReannotateLincs;

public class AnalyzeDrosha extends ScriptBase {

	/**
	 * Alignment coordinates for one miRNA. -1, 0 and '?' mark values not yet set.
	 */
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

    /**
     * Writes seven tab-separated files named from the prefix, one row per window. Motif columns
     * follow the order of motifs, and the step-up test runs over the per-position chi-square
     * p-values.
     */
    protected void writePreferences(String filename, CountsSet prefs,
                        int[][] positionWindows) throws IOException {
        BufferedWriter bw = OutputUtilities.openOutput(filename + "_main.txt");
        BufferedWriter bwBaseCons = OutputUtilities.openOutput(filename
                        + "_baseCons.txt");
        BufferedWriter bwMotifCons = OutputUtilities.openOutput(filename + "_motifCons.txt");
        BufferedWriter bwMotifConsPVal = OutputUtilities.openOutput(filename + "_motifConsPVal.txt");
        BufferedWriter bwMotifConsNorm = OutputUtilities.openOutput(filename + "_motifConsNom.txt");
        BufferedWriter bwMotifCounts = OutputUtilities.openOutput(filename + "_motifCounts.txt");
        BufferedWriter bwMotifCountsNorm = OutputUtilities.openOutput(filename + "_motifCountsNorm.txt");
        bw.write("Pos\tA\tT\tG\tC\n");
        bwMotifCons.write("Pos");
        bwMotifConsNorm.write("Pos");
        bwMotifConsPVal.write("Pos");
        bwMotifCountsNorm.write("Pos");
        for (int k = 0; k < motifs.length; k++) {
            bwMotifCons.write("\t" + motifs[k]);
            bwMotifConsPVal.write("\t" + motifs[k]);
            bwMotifConsNorm.write("\t" + motifs[k]);
            bwMotifCounts.write("\t" + motifs[k]);
            bwMotifCountsNorm.write("\t" + motifs[k]);
        }
        bwMotifCons.write("\n");
        bwMotifConsPVal.write("\n");
        bwMotifConsNorm.write("\n");
        bwMotifCountsNorm.write("\n");
        bwMotifCounts.write("\n");
        float[] expNucs = new float[prefs.allNucs.length];
        for (int j = 0; j < expNucs.length; j++) {
                // Expected base frequencies come from the totals over all positions, e.g. allNucs
                // {30,20,25,25} gives 0.3, 0.2, 0.25, 0.25 for the chi-square test.
                expNucs[j] = ((float)prefs.allNucs[j]) / VecCalc.sum(prefs.allNucs);
        }
 
        AbstractList<Double>  pVals = new ArrayList<Double>();
        AbstractList<Integer> positions = new ArrayList<Integer>();
        
        for (int[] window : positionWindows) {
                // Each window row is labelled by its first raw index, while _main labels positions
                // as pos+1.
                bwMotifCons.write(String.valueOf(window[0]));
                bwMotifConsPVal.write(String.valueOf(window[0]));
                bwMotifConsNorm.write(String.valueOf(window[0]));
                bwMotifCounts.write(String.valueOf(window[0]));
                bwMotifCountsNorm.write(String.valueOf(window[0]));
                bwBaseCons.write(String.valueOf(window[0]));
                double[] myBaseCons = new double[4];
                double[] otherBaseCons = new double[4];
                double[] myMotifCons = new double[motifs.length];
                int[] myMotifCounts = new int[motifs.length];
                double[] otherMotifCons = new double[motifs.length];
                int[] otherMotifCount = new int[motifs.length];
                double myMotifTotals = 0;
                AbstractList[] allOtherMotifCons = new ArrayList[motifs.length];
                AbstractList[] allMyMotifCons = new ArrayList[motifs.length];
                for (int m = 0; m < motifs.length; m++) {
                    allOtherMotifCons[m] = new ArrayList<Double>();
                    allMyMotifCons[m] = new ArrayList<Double>();
                }
                for (int pos : window) {
                    int tot = VecCalc.sum(prefs.nucs[pos]);
                    // Positions with fewer than 10 counted bases are skipped entirely: no row in
                    // _main, no p-value, and no share in the window sums.
                    if (tot >= 10) {
                            float fracA = ((float) prefs.nucs[pos][0] / tot);
                            float fracT = ((float) prefs.nucs[pos][1] / tot);
                            float fracG = ((float) prefs.nucs[pos][2] / tot);
                            float fracC = ((float) prefs.nucs[pos][3] / tot);
                            double chiSq = computeChiSq(prefs.nucs[pos], expNucs, tot);
                            bw.write((pos + 1) + "\t" + fracA + "\t" + fracT + "\t"
                                            + fracG + "\t" + fracC + "\t" + chiSq + "\n");
                            for (int k = 0; k < 4; k++) {
                                for (int l = 0; l < 4; l++) {
                                    if (k != l) {
                                        // Dividing by three makes the sum the mean per-occurrence
                                        // conservation of the three other bases, so the log2 ratio
                                        // below compares one base against their average.
                                        otherBaseCons[k] += prefs.baseCons[pos][l] / (3*prefs.nucs[pos][l]);
                                    }						
                                }
                                myBaseCons[k] += prefs.baseCons[pos][k] / (prefs.nucs[pos][k]);
                            }					
                            for (int k = 0; k < motifs.length; k++) {
                                for (int l = 0; l < motifs.length; l++) {
                                    if (k != l) {
                                        otherMotifCons[k] += prefs.motifCons[pos][l];
                                        otherMotifCount[k] += prefs.motifCounts[pos][l];
                                        allOtherMotifCons[k].addAll(prefs.motifConsList[pos][l]);
                                    }						
                                }	
                                allMyMotifCons[k].addAll(prefs.motifConsList[pos][k]);
                                myMotifCons[k] += prefs.motifCons[pos][k];
                                myMotifCounts[k] += prefs.motifCounts[pos][k];
                            }					
                            myMotifTotals += prefs.motifTotals[pos];
                            pVals.add(chiSq);
                            positions.add(pos+1);
                    }
                }
                for (int k = 0; k < 4; k++) {
                    // log2 of own over other conservation; 0 means equal, +1 means twice the mean
                    // of the other bases.
                    bwBaseCons.write("\t" + (Math.log(myBaseCons[k] / otherBaseCons[k])/Math.log(2)));
                }
                for (int k = 0; k < motifs.length; k++) {
                    // Turns the summed conservation of all other motifs into a per-occurrence
                    // mean; with no other occurrences this is 0/0 and yields NaN.
                    otherMotifCons[k] /= otherMotifCount[k];
                    double pval = Double.NaN;
                    // The rank test needs values on both sides; otherwise the p-value stays NaN
                    // and an empty cell is written.
                    if (!allMyMotifCons[k].isEmpty()&&!allOtherMotifCons[k].isEmpty())
                        pval = ReannotateLincs.computeWilcoxon(ListCalc.getFloatArr(allOtherMotifCons[k]), ListCalc.getFloatArr(allMyMotifCons[k]));						
                    double myCons = myMotifCons[k] / myMotifCounts[k];					
                    
                    bwMotifCons.write("\t" + (myCons));
                    bwMotifConsPVal.write("\t" + (Double.isNaN(pval)? "" : pval));
                    bwMotifConsNorm.write("\t" + ((Math.log(myCons / otherMotifCons[k])/Math.log(2))));
                    bwMotifCounts.write("\t" + (myMotifCounts[k]));
                    bwMotifCountsNorm.write("\t"
                                    + (myMotifCounts[k] / myMotifTotals));
                }
                bwBaseCons.write("\n");
                bwMotifCons.write("\n");
                bwMotifConsNorm.write("\n");
                bwMotifConsPVal.write("\n");
                bwMotifCounts.write("\n");
                bwMotifCountsNorm.write("\n");
        }			
        
        if (pVals.size()>0) {
        	// step-up cutoff at rate 0.1 over the ranked p-values
        	int[] ranks = VecCalc.sortWithRanks(ListCalc.getDoubleArr(pVals));
        	int maxSig = -1;
	        for (int i=0;i<ranks.length;i++) {
	        	// Keeps the largest rank whose p-value passes its cutoff, so every smaller rank
	        	// counts as significant even if it fails its own cutoff. ranks[i] is read as the
	        	// index of the (i+1)-th smallest p-value; with 20 p-values the third one must fall
	        	// below 0.1*3/20 = 0.015.
	        	if (pVals.get(ranks[i])<0.1*(i+1)/pVals.size()) {
	        		maxSig=i;
	        	}
	        }
	        System.out.println((maxSig+1) + " significant positions in " + filename);
	        for (int i=0;i<=maxSig;i++) {
	        	System.out.println(positions.get(ranks[i]) + "\t" + pVals.get(ranks[i]));        	
	        }
        }
        
        bw.close();
        bwBaseCons.close();
        bwMotifCons.close();
        bwMotifConsNorm.close();
        bwMotifConsPVal.close();
        bwMotifCounts.close();
        bwMotifCountsNorm.close();

    }
	
	/**
	 * Fills a square matrix with the Pearson correlation of every pair of flanking matrices, then
	 * clusters it and opens a viewer in that leaf order.
	 */
	public void clusterByFlankingAvs(Map<String,NonSymmetricSimilarityMatrix<Integer,Integer>> mir2flankingAvs) {
		AbstractList<String> mirList = new ArrayList<String>(mir2flankingAvs.keySet());
		SimilarityMatrix<String> simMat = new SimilarityMatrix<String>(mirList);
		
		for (int i=0;i<simMat.size();i++) {
			String mir1 = mirList.get(i);
			NonSymmetricSimilarityMatrix<Integer,Integer> mat1 = mir2flankingAvs.get(mir1);
			for (int j=0;j<simMat.size();j++) {
				String mir2 = mirList.get(j);
				NonSymmetricSimilarityMatrix<Integer,Integer> mat2 = mir2flankingAvs.get(mir2);
				AbstractList<Float> vals1 = new ArrayList<Float>();
				AbstractList<Float> vals2 = new ArrayList<Float>();
				// Only the top-left block shared by both matrices is compared, so matrices of
				// different sizes still give equal-length vectors.
				for (int k=0;k<Math.min(mat1.sizeRows(), mat2.sizeRows());k++) {
					for (int l=0;l<Math.min(mat1.sizeColumns(), mat2.sizeColumns());l++) {
						vals1.add(mat1.getSimilarity(k, l));
						vals2.add(mat2.getSimilarity(k, l));
					}
				}
				float[] valArr1 = ListCalc.getFloatArr(vals1);
				float[] valArr2 = ListCalc.getFloatArr(vals2);
				float corr = VecCalc.calcCorrelationCoefficient(valArr1, valArr2);
				simMat.setSimilarity(i, j, corr);				
			}
		}
		
		SimilarityHierarchical simHier = new SimilarityHierarchical(simMat,2);
		simHier.operate();
		SimilarityMatrixDataViewer<String> smdv = new SimilarityMatrixDataViewer<String>(null,null);
		smdv.adjustToMatrix("Flanking",simMat, simHier.getLeafsOrder(), null,null);
		smdv.setVisible(true);
	}
	
	/**
	 * A family is used only if the species and every required species have members. Its row lists
	 * members, the representative, its score, and its mature arm lengths.
	 */
	public void extractAlignments(String tableFile, String species, MirFamiliesDB famDB, ExtendedMiRNASequenceDB db, MirPositionsDB posDB, AlignmentBlocks blocks, int flank, Map<String, MultipleAlignment> alignMap, 
			Map<String, PositionsInAlignment> posMap, Map<String, double[]> hairpinAvConsMap, Map<String, Map<String,Integer>> hairpinAlignSpeciesSet, Map<String, boolean[]> hairpinFlagConsMap,  Map<String, Double> distToRoot, 
			String[] reqSpecies, String[] flagSpecies, Tree tree, Map<String, Double> blsHash, Map<String, String[]> mir2preAnnot, Set<String> fams, boolean familyBest, boolean addOthers) throws IOException {

		BufferedWriter bw = OutputUtilities.openOutput(tableFile);
		
		int usedFams = 0;
		int usedMirs = 0;
		Set<String> seenMirs = new HashSet<String>(); 
		for (String fam : fams) {
			if (fam.equals("mir-449")) {
				int i = 1;
			}
			Set<String> humanMirs = famDB.getFamilyIds(fam, species);
			if (humanMirs==null || humanMirs.isEmpty())
				continue;
			Set<String> otherSpeciesMembers = new HashSet<String>();
			boolean hasAllSpecies = true;
			for (String req : reqSpecies) {
				Set<String> reqMirs = famDB.getFamilyIds(fam, req);
				if (reqMirs==null||reqMirs.isEmpty()) {
					hasAllSpecies = false;
					break;
				}
				otherSpeciesMembers.addAll(reqMirs);
			}
			if (!hasAllSpecies)
				continue;
			bw.write(fam);
			bw.write("\t" + humanMirs);
			bw.write("\t" + otherSpeciesMembers);
			boolean[] flags = new boolean[flagSpecies.length];
			for (int speInd=0;speInd<flagSpecies.length;speInd++)  {
				String spe = flagSpecies[speInd];
				// One flags array is shared by every member of the family.
				flags[speInd] = (famDB.getFamilyIds(fam, spe)==null||famDB.getFamilyIds(fam, spe).isEmpty()) ? false : true;				
			}
			usedFams++;
			usedMirs+= humanMirs.size();
			String mirRep = null;
			double[] bestCons = null;
			for (String mir : famDB.getFamilyIds(fam, species)) {		
				seenMirs.add(mir);
				hairpinFlagConsMap.put(mir, flags);
				double[] cons = processMir(mir,mir2preAnnot, db, posDB, famDB, flank, blocks, distToRoot, tree, 
						blsHash, alignMap, posMap, hairpinAvConsMap, hairpinAlignSpeciesSet);
				if (cons==null)
					continue;
				// keep only the best-conserved member of the family
				if (familyBest) {
					// Strictly greater, so on a tie the earlier member stays the representative.
					// When a later member wins, the earlier one's entries are dropped from the
					// four result maps.
					if (bestCons!=null && cons[0]>bestCons[0]) {
						posMap.remove(mirRep);
						alignMap.remove(mirRep);
						hairpinAvConsMap.remove(mirRep);
						hairpinAlignSpeciesSet.remove(mirRep);
					} else if (bestCons!=null) {
						posMap.remove(mir);
						alignMap.remove(mir);
						hairpinAvConsMap.remove(mir);
						hairpinAlignSpeciesSet.remove(mir);
						continue;
					}
				}
				bestCons = cons;
				mirRep = mir;
			}
			bw.write("\t" + mirRep);
			// mirRep stays null when no member gave a score, leaving these cells empty.
			bw.write("\t" + (mirRep!=null?bestCons[0]:""));	
			bw.write("\t" + hairpinAlignSpeciesSet.get(mirRep));
			// Arm length as end minus start; unset positions are both -1, giving 0.
			bw.write("\t" + (mirRep!=null?(posMap.get(mirRep).end5PMature-posMap.get(mirRep).start5PMature):""));
			bw.write("\t" + (mirRep!=null?(posMap.get(mirRep).end3PMature-posMap.get(mirRep).start3PMature):""));
			// The twelfth annotation field is written only when present.
			bw.write("\t" + (mir2preAnnot.get(mirRep)!=null && mir2preAnnot.get(mirRep).length>=12&&mir2preAnnot.get(mirRep)[11]!=null ?  mir2preAnnot.get(mirRep)[11] : ""));
			bw.write("\n");
		}
		int addMirs=0;
		if (addOthers) {
			
			// seenMirs holds every member of a used family, even ones that gave no score, so only
			// annotated miRNAs outside those families are added here.
			for (String mir : CollectionUtil.getSubtraction(mir2preAnnot.keySet(),seenMirs)) {
				double[] cons = processMir(mir,mir2preAnnot, db, posDB, famDB, flank, blocks, distToRoot, tree, 
						blsHash, alignMap, posMap, hairpinAvConsMap, hairpinAlignSpeciesSet);
				if (cons!=null) {
					addMirs++;
				}
				bw.write("-\t" + mir);
				bw.write("\t");	
				bw.write("\t" + hairpinAlignSpeciesSet.get(mir));
				bw.write("\t" + (mir!=null && posMap.containsKey(mir) ?(posMap.get(mir).end5PMature-posMap.get(mir).start5PMature):""));
				bw.write("\t" + (mir!=null && posMap.containsKey(mir)?(posMap.get(mir).end3PMature-posMap.get(mir).start3PMature):""));	
				bw.write("\t" + (mir2preAnnot.get(mir)!=null && mir2preAnnot.get(mir).length>=12&&mir2preAnnot.get(mir)[11]!=null ?  mir2preAnnot.get(mir)[11] : ""));
				bw.write("\n");
			}
		}
		bw.close();
		// posMap holds both family representatives and the added miRNAs.
		System.out.println(posMap.size() + " miRNAs will be analyzed from " + usedFams + " used fams with " + usedMirs + " mirs. " + addMirs + " additional miRNAs not in miRBase");
	}
	


}
