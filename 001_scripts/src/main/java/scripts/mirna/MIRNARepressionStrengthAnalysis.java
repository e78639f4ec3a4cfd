/*
 * Scores each miRNA probe by the natural log of its mean in an ES condition group over its mean in
 * the remaining conditions, keeping the scores in the static logMap. Each predicted target is then
 * scored by the miRNAs that hit it, counting a miRNA only if it brings a site not near an already
 * counted one. Per target, the sum, mean and count of counted scores are appended to
 * caller-supplied lists in the same order as targetList. buildSubsetManagers turns one such score
 * list into Top and Bottom modules of a fixed size.
 */
package scripts.mirna;

import edu.mitetix.compbio.expression.MatrixDataAnalyzer;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.mirna.MiRNATargetDB;
import edu.mitetix.compbio.math.VecCalc;

import java.io.IOException;
import java.util.AbstractList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import scripts.ScriptBase;

/**
 * <p>
 * Analyze miRNA repression strength in ES cells
 * </p>
 */
public class MIRNARepressionStrengthAnalysis extends ScriptBase {

	/**
	 * Shared by all calls and never cleared; each run overwrites the entries for the probe ids it
	 * sees.
	 */
	public static Map<String,Double> logMap = new HashMap<String,Double>();
	
	public static void computeRepressionStrengths(ExtendedDataMatrix miRNA, MiRNATargetDB db, 
			AbstractList<String> targetList, AbstractList<Double> sumList,AbstractList<Double> averageList,
			AbstractList<Double> countList){
		// Conditions are split at index 5 into the ES series and the other series.
		miRNA.setConditionSeries(0, 5, "ES");
		miRNA.setConditionSeries(5, miRNA.sizeConditions(), "other");
		
		MatrixDataAnalyzer mda = new MatrixDataAnalyzer(miRNA);
		float[] esAv = mda.getAverageColumn("ES");
		float[] otherAv = mda.getAverageColumn("other");
		
		for(int k=0;k<miRNA.sizeProbes();k++){
			// Example: ES mean 4 and other mean 2 give ln 2, about 0.69; a zero mean makes the
			// score infinite or NaN.
			double logR = Math.log(esAv[k]/otherAv[k]);
			logMap.put(miRNA.getProbeId(k), logR);
		}
		
		for(String target : db.getTargets()){
			targetList.add(target);
			double sum = 0;
			HashSet<Integer> positions = new HashSet<Integer>(); 
			int hitCount = 0;
			for(String mir : db.getMiRNAs(target)){
				Double score = logMap.get(mir);
				if(score==null){
					continue;
				}
				AbstractList<Integer> thisPoses = db.getSiteInfo(mir, target).getSitePositions();
				// A miRNA counts only if at least one of its sites is not within 20 of an already counted site
				boolean allBanned = true;
				// Example: counted positions {100}, new sites {110, 150}: 110 is within 20 of 100
				// but 150 is not, so the miRNA counts and both sites join the set. A miRNA with no
				// sites leaves allBanned true and never counts.
				for(Integer integer : thisPoses){
					int thisPos = integer;
					
					boolean bannedPos = false;
					for(int oldPos: positions){
						if(Math.abs(oldPos-thisPos)<20){
							bannedPos = true;
						}
					}
					if(!bannedPos){
						allBanned = false;
						break;
					}
				}
				if(!allBanned){
					positions.addAll(thisPoses);
					sum += (double) score;
					hitCount++;
				}
			}
			
			
			sumList.add(sum);
			// With no counted miRNA this is 0.0/0, so the average is NaN.
			averageList.add(sum/hitCount);
			countList.add((double) hitCount);
		}
		
	}
	
	/**
	 * The operating part of the script, called from "main".
	 *
	 * @throws java.io.IOException
	 */
	public void operate() throws IOException {
		throw new Error("Unresolved compilation problem: \n\tThe method loadmiRNAExpFile(String, int, float, boolean, boolean) in the type MiRNAUtilities is not applicable for the arguments (String, int, int, boolean)\n");
	}

	/**
	 * Entry point
	 *
	 * @param args String[] expecting nothing at the moment
	 * @throws IOException if there was a problem reading or writing
	 *         miRNA/network/expression - related files.
	 */
	public static final void main(String[] args) throws IOException {
		MIRNARepressionStrengthAnalysis script = new MIRNARepressionStrengthAnalysis();
		script.operate();
	}

	/**
	 * endSize must not exceed the number of scores, and targetList must line up with scoreList;
	 * the last endSize entries of scoreArr and ranks feed Top, the first endSize feed Bottom.
	 */
	public void buildSubsetManagers(String name, InteractionMap im,ModuleSet sm,AbstractList<Double> scoreList, AbstractList<String> targetList,int endSize) {
		System.out.println("Working on " +name);
		float[] scoreArr = new float[scoreList.size()];
		for(int k=0;k<scoreArr.length;k++){
			scoreArr[k] = scoreList.get(k).floatValue();
		}
		int[] ranks = VecCalc.sortWithRanks(scoreArr);

		float[] topArr = new float[endSize];
		float[] bottomArr = new float[endSize];

		Module top = new Module("Top " +name,im);
		Module bottom = new Module("Bottom "+name,im);

		for(int k=0;k<endSize;k++){
			topArr[k] = scoreArr[scoreArr.length-1-k];
			bottomArr[k] = scoreArr[k];
			top.addNode(im.getOrAddInteractor(targetList.get(ranks[ranks.length-k-1])));
			bottom.addNode(im.getOrAddInteractor(targetList.get(ranks[k])));
		}
		System.out.println("Average score in top " + name+":" + VecCalc.average(topArr));
		System.out.println("Average score in bottom " + name+":" + VecCalc.average(bottomArr));

		sm.addModule(top);
		sm.addModule(bottom);


	}



}
