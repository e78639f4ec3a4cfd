/*
 * Assembles a yeast chip-chip compendium of named gene sets and writes it both as a binary file
 * and as tab-delimited text. Two p-value matrices are read with ExpressionFileReader.
 * updateFromMatrix turns each into one set per condition, holding the probes with p at most 0.001.
 * These are combined with sets from a boolean matrix and from nine further annotation files. All
 * sets end up in one SimpleAnnotationDB in the order they are added.
 */
package scripts.maintain;

import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.ds.MatrixData;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.expression.util.ExpressionFileReader;
import edu.mitetix.compbio.genedb.SGDGeneDB;
import edu.mitetix.compbio.pathway.SimpleAnnotationDB;
import edu.mitetix.compbio.pathway.SimpleAnnotationSet;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import scripts.ScriptBase;

public class PrepareSCEChipChipCompendium extends ScriptBase {

	public void operate() throws IOException {
		TaxonomyUniverse.getSaccharomycesCerevisiae();
		// The gene database is passed only to the loadAnnotationDB call below that takes it.
		SGDGeneDB domain = new SGDGeneDB(getRoot());
		
		ExtendedDataMatrix workmanMMS= new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		ExtendedDataMatrix workmanYPD= new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		
		ExpressionFileReader reader = new ExpressionFileReader();
		// One parser configuration serves both matrix files, so the two files must share the same
		// layout.
		reader.updateParser("\t", 1, 2, 3, 1, 2, new String[0], 0, false);
		
		reader.parseData(getRoot() + "chip-chip/sce/Workman06/Workman06_BLA_MMS_pvalues.txt", workmanMMS, false);
		reader.parseData(getRoot() + "chip-chip/sce/Workman06/Workman06_BLA_YPD_pvalues.txt", workmanYPD, false);
		
		SimpleAnnotationDB db = new SimpleAnnotationDB("S. cerevisiae chip-chip");
		// The prefix keeps condition names from the two matrices apart. A condition titled X
		// becomes pre + X, so the same title in both matrices yields two distinct set names.
		db.addAnnotationSets(updateFromMatrix(workmanMMS, "Workman06_MMS_").getAnnotationSets());
		db.addAnnotationSets(updateFromMatrix(workmanYPD, "Workman06_YPD_").getAnnotationSets());
		
		db.addAnnotationSets(SimpleAnnotationDB.loadFromBooleanMatrix("GENOMICA", getRoot() + "annotation/sce/Genomica/yeast_protein_dna_tfs.tab.gz", OutputUtilities.CompressionType.GZIP).getAnnotationSets());
		db.addAnnotationSets(SimpleAnnotationDB.loadAnnotationDB(getRoot() + "chip-chip/sce/additional.txt", "Additional", 1, 2, domain).getAnnotationSets());
		// These eight files are loaded the same way and differ only in path and the final name
		// argument.
		db.addAnnotationSets(SimpleAnnotationDB.loadAnnotationDB(getRoot() + "chip-chip/sce/Smith07/Adr1p-glucose_0.0001.txt", "Additional", 1, "Smith07_ADR1_glucose").getAnnotationSets());
		db.addAnnotationSets(SimpleAnnotationDB.loadAnnotationDB(getRoot() + "chip-chip/sce/Smith07/Adr1p-oleate_0.0001.txt", "Additional", 1, "Smith07_ADR1_oleate").getAnnotationSets());
		db.addAnnotationSets(SimpleAnnotationDB.loadAnnotationDB(getRoot() + "chip-chip/sce/Smith07/Oaf1p-glucose_0.0001.txt", "Additional", 1, "Smith07_OAF1_glucose").getAnnotationSets());
		db.addAnnotationSets(SimpleAnnotationDB.loadAnnotationDB(getRoot() + "chip-chip/sce/Smith07/Oaf1p-oleate_0.0001.txt", "Additional", 1, "Smith07_OAF1_oleate").getAnnotationSets());
		db.addAnnotationSets(SimpleAnnotationDB.loadAnnotationDB(getRoot() + "chip-chip/sce/Smith07/Oaf3p-glucose_0.0001.txt", "Additional", 1, "Smith07_OAF3_glucose").getAnnotationSets());
		db.addAnnotationSets(SimpleAnnotationDB.loadAnnotationDB(getRoot() + "chip-chip/sce/Smith07/Oaf3p-oleate_0.0001.txt", "Additional", 1, "Smith07_OAF3_oleate").getAnnotationSets());
		db.addAnnotationSets(SimpleAnnotationDB.loadAnnotationDB(getRoot() + "chip-chip/sce/Smith07/Pip2p-glucose_0.0001.txt", "Additional", 1, "Smith07_PIP2_glucose").getAnnotationSets());
		db.addAnnotationSets(SimpleAnnotationDB.loadAnnotationDB(getRoot() + "chip-chip/sce/Smith07/Pip2p-oleate_0.0001.txt", "Additional", 1, "Smith07_PIP2_oleate").getAnnotationSets());
			
		db.writeBinary(getRoot() + "chip-chip/sce/binary.bin");
		db.writeTabDelimited(getRoot() + "chip-chip/sce/compendium.txt");
	}
	
	/**
	 * Turns each condition column of mat into one annotation set of the probe ids whose value is
	 * at most 0.001. Each set is named and described as pre plus the condition title. For example,
	 * a probe row [0.0005, 0.01, 0.001] joins the sets of the first and third conditions but not
	 * the second. A condition with no such probe still yields an empty set.
	 */
	private SimpleAnnotationDB updateFromMatrix(MatrixData mat, String pre) {
		SimpleAnnotationDB db = new SimpleAnnotationDB("pre");
		@SuppressWarnings("unchecked")
		Set[] neis = new HashSet[mat.sizeConditions()];
		for (int k=0; k<mat.sizeConditions(); k++) {
			neis[k] = new HashSet();
		}
		
		for (int k=0; k<mat.sizeProbes(); k++) {
			float[] prof = mat.getDataRow(k);
			String id = mat.getProbeId(k);
			
			for (int j=0; j<prof.length; j++) {
				if (prof[j]<=0.001) {
					neis[j].add(id);
				}
			}
		}
		
		int total=0;
		
		Set<String> all = new HashSet();
		
		for (int k=0; k<neis.length; k++) {
			db.addAnnotationSet(new SimpleAnnotationSet(pre + mat.getConditionTitle(k), pre + mat.getConditionTitle(k), neis[k]));
		}
		
		return db;
	}
	
	public static final void main(String[] args) throws IOException {
		PrepareSCEChipChipCompendium script = new PrepareSCEChipChipCompendium();
		script.operate();
	}
}
