/*
 * A ScriptBase script that, on construction, sets up a taxonomy universe, the human species and a
 * human NCBI gene database as instance fields, then runs operate, which delegates to prepareFiles.
 * prepareFiles and viewClusters each throw a java.lang.Error on every call, so a run from main
 * ends in that Error once the fields are built. buildString is a standalone helper that joins
 * strings with semicolons.
 */
package scripts.TClust;

import edu.mitetix.compbio.genedb.NCBIGeneDB;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;

import java.io.IOException;

import scripts.ScriptBase;

@SuppressWarnings({ "unchecked", "deprecation", "unused" })
public class Huntington extends ScriptBase{
    
	// Field initializers run in declaration order when main calls new Huntington(), so any failure
	// in these three constructors surfaces before operate starts.
	private TaxonomyUniverse tu= new TaxonomyUniverse("moredata/");
	
	// Taken from a static accessor, so it does not depend on the tu instance above.
	private Species species = TaxonomyUniverse.getHuman();
	
	// Built from the species field, which must already be set; that holds because it is declared
	// earlier.
	private NCBIGeneDB domain = new NCBIGeneDB(species,"moredata/Human.gene_info.gz");
	
	
    public void prepareFiles() throws IOException{
        throw new Error("Unresolved compilation problems: \n\tThe method loadCollapsedData(String, String, ExtendedDataMatrix, boolean, MissingValueEstimator.EstimationMethod, OutputUtilities.CompressionType) in the type ScriptBase is not applicable for the arguments (String, String, ExtendedDataMatrix, boolean, MissingValueEstimator.EstimationMethod)\n\tThe constructor TTestAnalysis(ExtendedDataMatrix, MultipleTestingCorrection, TTestAnalysis.Direction, float, boolean) is undefined\n\tThe method getAllFeasibleComparisons(String[]) is undefined for the type TTestAnalysis\n\tThe method getAllFeasibleComparisons(String[]) is undefined for the type TTestAnalysis\n\tThe method getDifferentiallyExpressed(float[], float) in the type TTestAnalysis is not applicable for the arguments (String[], String[])\n\tThe constructor TTestAnalysis(ExtendedDataMatrix, MultipleTestingCorrection, TTestAnalysis.Direction, float, boolean) is undefined\n\tThe method getDifferentiallyExpressed(float[], float) in the type TTestAnalysis is not applicable for the arguments (String[], String[])\n");
    }

    // Not called by operate; invoking it directly throws an Error.
    public void viewClusters() throws IOException{
		throw new Error("Unresolved compilation problem: \n\tThe constructor SubsetAnalyzer(ModuleSet[], InteractionMap, ExtendedDataMatrix, String, Species, NCBIGeneDB, AnnotationDBManager, null, null, AbstractList<String>) is undefined\n");
	}
    
    public void operate() throws IOException{
    	this.prepareFiles();
	}
    
   
	// Joins the elements in order, separated by ";", with no leading or trailing separator. For
	// example, {"a","b","c"} gives "a;b;c", and a one-element array returns that element
	// unchanged. An empty array throws ArrayIndexOutOfBoundsException at s[0], and null elements
	// appear as the text "null".
	public String buildString(String s[]) {
		String out = s[0];
		for(int i = 1; i < s.length; i++) {
			out = out+";"+s[i];
		}
		return out;
	}

	public static final void main(String s[]) throws IOException{                 
		Huntington c = new Huntington();
		c.operate();
	}
	
}
