/*
 * Command-line script built on ScriptBase; main creates one instance and calls operate, and
 * anything operate throws ends the program.
 */
package scripts;

import edu.stanford.genomics.domain.Dataset;
import edu.mitetix.compbio.genedb.GeneDB;
import edu.mitetix.compbio.geneorder.SysbioAnnotatedGenome;
import edu.mitetix.compbio.species.Species;

import java.io.IOException;
import java.util.AbstractList;

public class ViewGenomicPositions extends ScriptBase {
    /**
     * Static, so one counter is shared by every instance of the class.
     */
    static int counter = 0;

    /**
     * Per-instance state for a run; both fields start null and are not set at construction.
     */
    GeneDB domain = null;
    Species species = null;

    void generateCombinedDatasets(AbstractList<Dataset> datasets, SysbioAnnotatedGenome org) {
        throw new Error("Unresolved compilation problem: \n\tThe method add(Dataset) in the type AbstractList<Dataset> is not applicable for the arguments (SimpleValuesDataset)\n");
    }

    Dataset readDataset(String header, String filename, String colName,
            SysbioAnnotatedGenome organism) throws IOException {
        throw new Error("Unresolved compilation problems: \n\tFeatureType cannot be resolved to a type\n\tThe method addFeature(Feature) from the type SysbioChromosome refers to the missing type Feature\n\tType mismatch: cannot convert from SimpleValuesDataset to Dataset\n");
    }

    public void operate() throws IOException {
        throw new Error("Unresolved compilation problem: \n\tThe constructor SGDGeneDB() is undefined\n");
    }

    public static final void main(String[] args) throws IOException {
        ViewGenomicPositions script = new ViewGenomicPositions();
        script.operate();
    }
}
