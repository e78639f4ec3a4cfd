/*
 * Loads an expression matrix and a SIF interaction network from fixed local paths and prints the
 * overlap size CollectionUtil.sizeOverlap reports between probe ids and network identifiers.
 */
package scripts;

import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.algo.MissingValueEstimator;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.parsers.SIFParser;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.IOException;

public class Misc extends ScriptBase {
    
    public void testNetworkAndExpressionOverlap() throws IOException {
        
        ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
        loadDataSimple("C:\\Users\\user1\\Programs\\Expander\\For_Matisse.txt",expData,true,MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
        
        InteractionMap im = new InteractionMap("-");
        SIFParser sifParser = new SIFParser();
        
        // The SIF file is read uncompressed into the map labelled "-", the same label passed to
        // parseInteractionFile.
        sifParser.parseInteractionFile("C:\\Users\\user1\\Programs\\Expander\\Expander.mmu.IntAct.sif",OutputUtilities.CompressionType.UNCOMPRESSED,im,"-");
        
        // The count goes to standard output; nothing is written to a file.
        System.out.println(CollectionUtil.sizeOverlap(expData.getProbeIdsSet(),im.getIdentifiers()));
        
        
        
    }
    
    public static final void main(String[] args) throws IOException {
        Misc script = new Misc();
        script.testNetworkAndExpressionOverlap();
    }
    
}
