/*
 * Entry point: main creates an instance and calls operate, which always throws an Error with a
 * fixed message, so the run ends there.
 */
package scripts;

import edu.mitetix.compbio.genedb.NCBIGeneDB;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.species.Species;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class LiadTTest extends ScriptBase {
    
    Map<String,String> params = new HashMap<String,String>();
    
    /**
     * These three fields and params keep their initial values, null and an empty map, since
     * nothing here assigns them.
     */
    Species species = null;
    NCBIGeneDB domain = null;
    InteractionMap im = null;   
    
    public void operate() throws IOException {
        throw new Error("Unresolved compilation problems: \n" +
"	The constructor TTestAnalysis(ExtendedDataMatrix, TTestAnalysis.StatisticalTest, MultipleTestingCorrection, TTestAnalysis.Direction, Float, boolean) is undefined\n" +
"	The method getDifferentiallyExpressed(float[], float) in the type TTestAnalysis is not applicable for the arguments (String, String)\n" +
"	The method collapse(ExtendedDataMatrix, MatrixCollapsor.CollapsingEntity) in the type MatrixCollapsor is not applicable for the arguments (ExtendedDataMatrix, boolean)\n");
    }
    
    public static final void main(String[] args) throws IOException {
        // The Error is not caught, so it propagates out of main.
        LiadTTest script = new LiadTTest();
        script.operate();
    }
    
    
    
}
