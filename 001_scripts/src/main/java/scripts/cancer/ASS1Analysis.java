/*
 * Builds a proliferation meta-profile from a gene list and writes it beside the raw values of
 * probe 207076_s_at for every condition. RefSeq ids from each gene-list row are mapped to array
 * probes. The NaN-free rows of the standardized matrix are averaged into one profile per gene, and
 * those gene profiles are averaged again across genes.
 */
package scripts.cancer;

import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.algo.MissingValueEstimator;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import scripts.ScriptBase;

public class ASS1Analysis extends ScriptBase{

	public static final void main(String[] args) throws IOException{
		
		Map<String,Set<String>> refseq2probes = TranslationUtilities.loadMultiMapping("gagadata/conversion/hsa/HG-U133_Plus_2_2RefSeq.txt","\t",2,1);
		
		ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple("/Users/admin/Box Sync/ExampleLab/Projects/ProliferationIndex/GSE7307_series_matrix.txt", expData, false, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);

		int ass1Ind = expData.getProbeIndex("207076_s_at");
		// keep the raw profile before standardization
		float[] ass1Prof = expData.getDataRow(ass1Ind).clone();
		
		standardize(expData);
		
		AbstractList<float[]> myProfs = new ArrayList<float[]>();
		
		float[] metaProf = new float[expData.sizeConditions()];
		for(String[] row : OutputUtilities.readStringTable("/Users/admin/Box Sync/ExampleLab/Projects/ProliferationIndex/ProliferationGenes",false)){
			Set<String> myProbes = new HashSet<String>();
			
			// A row may list several ids for one gene; their probes are pooled into one set, so a
			// probe reached by two ids counts once.
			for(String refseq : row){
				refseq = refseq.trim();
				if(refseq2probes.containsKey(refseq)){
					myProbes.addAll(refseq2probes.get(refseq));
				}
			}
			
			myProbes.retainAll(expData.getProbeIdsSet());
			
			// Genes with no probe on the array are reported by their first id, then dropped at the
			// validProbes check.
			if(myProbes.isEmpty()){
				System.err.println(row[0]);
			}
			
			float[] sumProf = new float[expData.sizeConditions()];

			int validProbes = 0;
			for(String probe : myProbes){
				int probeInd = expData.getProbeIndex(probe);
				float[] prof = expData.getDataRow(probeInd);
				// A probe with any NaN entry is dropped whole rather than averaged over its
				// remaining conditions.
				if(VecCalc.countNanEntries(prof) > 0) continue;
				validProbes++;
				for(int k=0;k<sumProf.length;k++){
					sumProf[k]+= prof[k];
				}
			}
			
			if(validProbes == 0) continue;
			
			// Dividing by validProbes before adding to metaProf weights each gene equally: a gene
			// with four usable probes adds the mean of the four, not their sum.
			for(int k=0;k<sumProf.length;k++){
				sumProf[k]/=(float)validProbes;
				metaProf[k]+= sumProf[k];
			}
			
			myProfs.add(sumProf);
		}
		
		System.out.println("Compiled proliferation index from " + myProfs.size() + " genes");
		
		// If no gene had a usable probe, myProfs is empty and this 0/0 float division fills
		// metaProf with NaN.
		for(int k=0;k<metaProf.length;k++){
			metaProf[k]/=(float)myProfs.size();
		}
		
		BufferedWriter bw = OutputUtilities.openOutput("/Users/admin/Box Sync/ExampleLab/Projects/ProliferationIndex/ASS1_vs_proliferation.txt");
		for(int k=0;k<expData.sizeConditions();k++){
			bw.write(expData.getConditionTitle(k)+"\t"+metaProf[k]+"\t"+ass1Prof[k]+"\n");
		}
		bw.close();

	}

}
