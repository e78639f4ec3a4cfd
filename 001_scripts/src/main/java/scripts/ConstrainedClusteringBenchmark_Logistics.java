/*
 * Keeps expression matrices, a yeast gene database, species, interaction map, annotation databases
 * and a background gene set as fields, with dot product chosen as the default correlation. A
 * helper prints category names with their p-values from a PromoterData. main creates the script
 * and runs operate.
 */
package scripts;

import edu.mitetix.compbio.expression.algo.CorrelationType;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.genedb.SGDGeneDB;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.PromoterData;
import edu.mitetix.compbio.pathway.AnnotationDBManager;
import edu.mitetix.compbio.species.Species;

import java.io.IOException;
import java.util.Set;

public class ConstrainedClusteringBenchmark_Logistics extends ScriptBase {
	ExtendedDataMatrix collapsedData=null;
	ExtendedDataMatrix original =null;
	SGDGeneDB domain = null;
	Species species = null;
	CorrelationType corrType=CorrelationType.DOT_PRODUCT;
	ExtendedDataMatrix allData=null;
	InteractionMap im=null;
	AnnotationDBManager dbs=null;
	Set<String> bgSet=null;
	public ConstrainedClusteringBenchmark_Logistics() {
		super();
	}

	public void operate() throws IOException {
	}	
	private void analyzeTFGivenFunction(ModuleSet set)
	{
	}
	
	private void printEnrichment(PromoterData promData){
		// Each category index from 0 to sizeCategories() - 1 yields a "Category:" line followed by
		// a "pval:" line; zero categories print nothing.
		for (int k = 0; k < promData.sizeCategories(); k ++) {
			String cat = promData.getCategory(k);
             
			System.out.println("Category:" + cat);
            System.out.println("pval:"+promData.getPValue(k));
		}
	}
	
	private void loadData() throws IOException {
	}
	public static final void main (String[] args) throws IOException {
		ConstrainedClusteringBenchmark_Logistics script = new ConstrainedClusteringBenchmark_Logistics();
		script.operate();
	}
}
