/*
 * Writes human TargetScan5 target sets as binary files. main calls operateHuman, which loads the
 * human gene domain once. For the conserved and then the nonconserved prediction type, it loads
 * targets for that domain's genes and saves them with writeBinary. testLoading reads a TargetScan4
 * binary back and prints its miRNA and target counts; main does not call it.
 */
package scripts.mirna;

import edu.mitetix.compbio.genedb.NCBIGeneDB;
import edu.mitetix.compbio.interaction.mirna.MiRNATargetDB;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;

import java.io.IOException;

import scripts.ScriptBase;

public class PrepareBinaries extends ScriptBase {

	public void operateHuman() throws IOException {
		Species species = TaxonomyUniverse.getHuman();
		NCBIGeneDB domain = loadHSADomain(species);

		// db is reused: each loaded set is written before the next load replaces it.
		MiRNATargetDB db = null;
		
		// The third argument is false in both loads, so the two files differ only in prediction
		// type.
		db = MiRNAUtilities.loadTargetsForGenes(MiRNAUtilities.PredictionType.TARGETSCAN5_CONSERVED, domain, false);
		db.writeBinary(getRoot() + "interactions/hsa/miRNA/TargetScan5/TargetScan5_conserved.bin");
		
		db = MiRNAUtilities.loadTargetsForGenes(MiRNAUtilities.PredictionType.TARGETSCAN5_NONCONSERVED, domain, false);
		db.writeBinary(getRoot() + "interactions/hsa/miRNA/TargetScan5/TargetScan5_nonconserved.bin");
	}
	
	public void testLoading() throws IOException {
		MiRNATargetDB db = MiRNATargetDB.readBinary(getRoot() + "interactions/hsa/miRNA/TargetScan4/TargetScan4_genes.bin");
		System.out.println(db.sizeMiRNA() + " mirna and " + db.sizeTargets() + " targets");
	}

	public void operateWorm() throws IOException {
		throw new Error("Unresolved compilation problem: \n\tThe method loadTargetScanWormPredictions(Species, boolean, boolean, NCBIGeneDB) is undefined for the type MiRNAUtilities\n");
	}

	public void operateFly() throws IOException {
		throw new Error("Unresolved compilation problem: \n\tThe method loadTargetScanFlyPredictions(Species, boolean, boolean, NCBIGeneDB) is undefined for the type MiRNAUtilities\n");
	}

	public static final void main(String[] args) throws IOException {
		PrepareBinaries script = new PrepareBinaries();
		script.operateHuman();
	}

}
