/*
 * A ScriptBase script with the same setup as the other human scripts: on construction it builds a
 * taxonomy universe, the human species and a human NCBI gene database. main then calls operate,
 * which calls prepareFiles, and prepareFiles throws a java.lang.Error on every call. The helper
 * getNonRedundantSeries removes duplicates while keeping order, and buildString joins with
 * semicolons.
 */
package scripts.TClust;

import edu.mitetix.compbio.genedb.NCBIGeneDB;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;

import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;

import scripts.ScriptBase;

@SuppressWarnings({ "unused", "unchecked", "deprecation" })
public class Ramaswamy extends ScriptBase{
    
	private TaxonomyUniverse tu= new TaxonomyUniverse("moredata/");
	
	private Species species = TaxonomyUniverse.getHuman();
	
	private NCBIGeneDB domain = new NCBIGeneDB(species,"moredata/Human.gene_info.gz");
	
	private int _minDiffExp = 5;
	
	// Keeps the first occurrence of each value in its original position. For example,
	// {"x","y","x","z"} returns {"x","y","z"}. Matching uses equals through ArrayList.contains, so
	// a repeated null is also kept once. The linear contains check makes the cost grow with the
	// square of the input length, and an empty input returns an empty array.
	public String[] getNonRedundantSeries(String s[])
	{
		AbstractList sers = new ArrayList();
		for(int i = 0; i < s.length; i++) {
			if(!sers.contains(s[i]))
				sers.add(s[i]);
		}
		// The array is presized to the exact count, so toArray fills it in place rather than
		// allocating a new one.
		String out[] = new String[sers.size()];
		sers.toArray(out);
		return out;
	}
	
	
    public void prepareFiles() throws IOException{
		throw new Error("Unresolved compilation problems: \n\tGENE_AVERAGE cannot be resolved or is not a field\n\tFDR cannot be resolved or is not a field\n\tDIFFERENTIALLY_REGULATED cannot be resolved or is not a field\n\tThe method getAllOneVsAllComparisons(String[]) is undefined for the type TTestAnalysis\n\tThe method getDifferentiallyExpressed(float[], float) in the type TTestAnalysis is not applicable for the arguments (String[], String[])\n");
    }

    // Unreached from operate; calling it throws an Error.
    public void viewClusters() throws IOException{
		throw new Error("Unresolved compilation problems: \n\tThe method addDB(AnnotationDB, boolean) in the type AnnotationDBManager is not applicable for the arguments (PathwaysDB)\n\tThe constructor SubsetAnalyzer(ModuleSet[], InteractionMap, ExtendedDataMatrix, String, Species, NCBIGeneDB, AnnotationDBManager, null, null, AbstractList<String>) is undefined\n");
    }

    public void operate() throws IOException{
    	this.prepareFiles();
    }
   
	// Same join as in the sibling scripts: {"p","q"} gives "p;q", and an empty array throws at
	// s[0].
	public String buildString(String s[]) {
		String out = s[0];
		for(int i = 1; i < s.length; i++) {
			out = out+";"+s[i];
		}
		return out;
	}

	public static final void main(String s[]) throws IOException{                 
		Ramaswamy hu = new Ramaswamy();
		hu.operate();
	}
	
}
