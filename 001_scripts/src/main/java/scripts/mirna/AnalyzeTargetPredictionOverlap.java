/*
 * Measures how far several miRNA target prediction sets agree. comparePredictionOverlap finds the
 * miRNAs named in every set, intersects each shared miRNA's target sets across all sets and sums
 * the sizes. It then prints the shared miRNA count, the summed overlap and the mean overlap per
 * shared miRNA.
 */
package scripts.mirna;

import edu.mitetix.compbio.interaction.mirna.MiRNATargetDB;
import edu.mitetix.compbio.util.CollectionUtil;

import java.io.IOException;
import java.util.AbstractList;
import java.util.Set;

import scripts.ScriptBase;

public class AnalyzeTargetPredictionOverlap extends ScriptBase {
	//////////////////////////////////////////////////////////////////////////////////////////////////////////
  public void operate() throws IOException{
    throw new Error("Unresolved compilation problem: \n\tThe method loadTargetScanPredictions(Species, boolean, MiRNAUtilities.PredictionType, String, String, boolean, boolean, GeneDB) in the type MiRNAUtilities is not applicable for the arguments (Species, boolean, boolean, boolean, NCBIGeneDB)\n");
  }
  
  //////////////////////////////////////////////////////////////////////////////////////////////////////////
  public void comparePredictionOverlap(AbstractList<MiRNATargetDB> dbs){
  	Set[] mirnas = new Set[dbs.size()];
  	for (int k=0; k<dbs.size(); k++) mirnas[k] = dbs.get(k).getMiRNAs();
  	 Set<String> overlapMiRNAs = CollectionUtil.getOverlap(mirnas);
  	int overlapAll = 0;
  	for (String mirna: overlapMiRNAs){
 	  	Set[] targets = new Set[dbs.size()];
 	  	for (int k=0; k<dbs.size(); k++) targets[k] = dbs.get(k).getTargets(mirna);
 	  	overlapAll+=CollectionUtil.getOverlap(targets).size();
  	}
  	// Two sets sharing two miRNAs whose common targets number 30 and 10 print 2, 40 and 20.0. With
  	// no shared miRNA, the float division gives NaN.
  	float overlapPerMiRNA = (float)overlapAll/overlapMiRNAs.size();
  	System.out.println(overlapMiRNAs.size()+"\t"+overlapAll+"\t"+overlapPerMiRNA);
	}
  //////////////////////////////////////////////////////////////////////////////////////////////////////
  public static final void main(String[] args) throws IOException{
    AnalyzeTargetPredictionOverlap script = new AnalyzeTargetPredictionOverlap();
    script.operate();
  }
  
}
