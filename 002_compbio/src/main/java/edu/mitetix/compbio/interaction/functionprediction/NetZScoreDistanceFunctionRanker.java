/*
 * Ranks annotation sets by a z-score that compares each set's network-distance score with random
 * expectations read from files. initRandScores must run before rankAnnotations, because levels is
 * null until then. The group's distance-map size picks two neighbouring levels, and the expected
 * average and standard deviation are interpolated linearly between them.
 */
package edu.mitetix.compbio.interaction.functionprediction;

import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.med.graph.Node;
import edu.mitetix.compbio.pathway.AnnotationDB;
import edu.mitetix.compbio.pathway.AnnotationSet;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class NetZScoreDistanceFunctionRanker extends AbstractNetworkDistanceFunctionRanker {
	int[] levels = null;
	Map<String, float[]> avs = null;
	Map<String, float[]> stds = null;
	int curLevelK = -1;
	
	public NetZScoreDistanceFunctionRanker(AnnotationDB annot, InteractionMap im, int minDirectTargets) {
		super(annot,im,minDirectTargets);
	}
	

	@Override
	public String getName() {
		return "Network distance z-score ranker";
	}
	
	
	public void initRandScores(String avFilename, String stdFilename, int sizes, int step)
	throws IOException
	{
		// With sizes 3 and step 50, levels becomes {0, 50, 100, 150}, and the files suffixed _50,
		// _100 and _150 are read.
		levels = new int[sizes+1];

		levels[0] = 0;
		String[][][] avTable = new String[sizes][][];
		String[][][] stdTable = new String[sizes][][];
		
		for (int k=0; k<sizes; k++) {
			levels[k+1] = levels[k]+step;
			int thisSize = step*(k+1);
			avTable[k] = OutputUtilities.readStringTable(avFilename+"_"+thisSize,true);
			stdTable[k] = OutputUtilities.readStringTable(stdFilename+"_"+thisSize,true);
		}
		
		avs = new HashMap<String, float[]>();
		stds = new HashMap<String, float[]>();
		
		// Rows are matched by position across all files, with titles taken from column 0 of the
		// first average file, so every file must list the same annotations in the same order.
		// Values come from column 2.
		for (int j=0; j<avTable[0].length; j++) {
			float[] avProf = new float[levels.length];
			
			// The value for 0 is trivially large
			avProf[0]  = 10;

			
			float[] stdProf = new float[levels.length];
			stdProf[0] = 1;
			
			for (int k =1; k<levels.length; k++) {
				avProf[k] = Float.parseFloat(avTable[k-1][j][2]);
				stdProf[k] = Float.parseFloat(stdTable[k-1][j][2]);
			}
			avs.put(avTable[0][j][0], avProf);
			stds.put(avTable[0][j][0], stdProf);
		}	
		
	}	

	@Override
	public void setGenes(Set<String> genes) {
		this.genes = genes;
	}
	
	
	
	@Override
	public void rankAnnotations(Set<String> bgSet, AbstractList<AnnotationSet> considered, AbstractList<String> sortedAnnots) throws IOException {
		
		this.sortedScores = new ArrayList<Double>();
		this.sortedOverlaps = new ArrayList<Integer>();
		AbstractList<String> names = new ArrayList<String>();
		AbstractList<Double> zscores = new ArrayList<Double>();
		AbstractList<Integer> overlaps = new ArrayList<Integer>();
		int count=0;

		if (this.bwLog!=null) bwLog.write("Category\tSize\tOverlap\tAverage distance\tExpected average\tStandard Deviation\t"+
				"z-score\t"+"Genes:"+genes.size()+"\n");
		Map<Node,Map<Node,Integer>> distMap = prepareDistanceMap(considered);

		int distMapSize = distMap.size();
		curLevelK = -1;
		for (int k=0; k<levels.length-1; k++) {
			// A size that falls exactly on a boundary takes the lower interval because of the
			// break; a size above the last level throws.
			if (distMapSize>=levels[k] && distMapSize<=levels[k+1]) {
				curLevelK = k;
				break;
			}
		}
		if (curLevelK==-1) 
			throw new IllegalStateException("The current levels do not support a group with "+distMapSize+" genes");

				
		for (AnnotationSet as: considered) {
			// which genes are here
			names.add(as.getTitle());
			int overlap = CollectionUtil.sizeOverlap(as.getGenes(), this.genes);
			if (this.bwLog!=null)
				bwLog.write(as.getTitle()+"\t"+as.size()+"\t"+overlap);

			double score = this.computeScore(as, overlap,distMap);
			// Lookup is by title, so titles must match column 0 of the average files.
			float[] myavs = avs.get(as.getTitle());
			if (myavs==null) {
				System.err.println("Can't find pre-computed averages for "+as.getTitle());
				// floatValue() turns Double.MAX_VALUE into Float.POSITIVE_INFINITY, which places
				// these sets past every finite z-score.
				zscores.add(Double.MAX_VALUE);
				if (this.bwLog!=null) bwLog.write("\n");
			}
			else {
				float[] mystds = stds.get(as.getTitle());
				if (mystds==null) {
					throw new IllegalStateException("Can't find pre-computed averages for "+as.getTitle());
				}	
								
				// Linear interpolation between the two neighbouring levels
				int interval = levels[curLevelK+1]-levels[curLevelK];
				double avTerm1 = (levels[curLevelK+1]-distMapSize)*myavs[curLevelK];
				double avTerm2 = (distMapSize-levels[curLevelK])*myavs[curLevelK+1];
				// For example, levels 50 and 100, size 70 and averages 2.0 and 3.0 give (30*2 +
				// 20*3)/50 = 2.4.
				double cerExpAv = (avTerm1+avTerm2)/interval;

				double stdTerm1 = (levels[curLevelK+1]-distMapSize)*mystds[curLevelK];
				double stdTerm2 = (distMapSize-levels[curLevelK])*mystds[curLevelK+1];
				double curExpStd = (stdTerm1+stdTerm2)/interval;
		
				// The floor keeps a near-zero spread from inflating the z-score without bound.
				if (curExpStd<0.01) curExpStd = 0.01;

				double zscore = (score-cerExpAv)/curExpStd;
				if (this.bwLog!=null) {
					int count0=0;
					int count1=0;
					int count2=0;
					int count3=0;
					int count4=0;
					int count5=0;
					// Tallies the distances in usedAllDists as computeScore left them: 0 to 4 each
					// have a counter, and every other value, including negatives, goes to count5.
					for(String key: this.usedAllDists.keySet()) {
						Map<String,Integer> map = usedAllDists.get(key);
						for (Integer d: map.values()) {
							switch(d) {
							case 0:
								count0++;
								break;
							case 1:
								count1++;
								break;
							case 2:
								count2++;
								break;
							case 3:
								count3++;
								break;
							case 4:
								count4++;
								break;
							default:
								count5++;
							}
						}
					}
					bwLog.write("\t"+score+"\t"+cerExpAv+"\t"+curExpStd+"\t"+zscore+
							"\t"+annotationsUsed+"\t"+targetsUsed+"\t"+ usedAvDists.toString()+
							"\t"+usedAllDists.toString()+"\t"+count0+"\t"+count1+"\t"+count2+"\t"+
							count3+"\t"+count4+"\t"+count5+"\n");
				}
								

				zscores.add(zscore);
			}
			overlaps.add(overlap);
			count++;
		}

		float[] psArr = new float[zscores.size()];
		for (int k=0; k<psArr.length; k++) psArr[k] = zscores.get(k).floatValue();
		int[] ranks = VecCalc.sortWithRanks(psArr);
		// Ranks are walked forward, so the order is the one VecCalc.sortWithRanks returns.
		for (int k=0; k<ranks.length; k++) {
			sortedAnnots.add(names.get(ranks[k]));
			sortedScores.add(zscores.get(ranks[k]));
			sortedOverlaps.add(overlaps.get(ranks[k]));
		}
	}

}
