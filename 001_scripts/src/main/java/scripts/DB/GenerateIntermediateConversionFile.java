/*
 * Builds a two-step identifier conversion table from the gene database and saves it as a text
 * file. main fixes the source, intermediate and target identifier types and the output path.
 * operate then opens the database connection, fetches the table through the intermediate type and
 * writes the map with OutputUtilities.
 */
package scripts.DB;

import edu.mitetix.compbio.disease.db.DiseaseDatabase;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.IOException;
import java.util.Map;

public class GenerateIntermediateConversionFile  {
	
	
	public void operate(String from, String intermediate, String to, String outputFile) throws IOException {
		DiseaseDatabase.connect("dbhost.example/genedb", "dbuser", "<PASSWORD>");
		DiseaseDatabase dd = DiseaseDatabase.getInstance();
		Map<String, String> conv = dd.extractIntermediateConversionTable(from, intermediate, to);
		OutputUtilities.writeConversionMap(conv, outputFile);
	}
	
	
	public static final void main(String[] args) throws IOException {
		GenerateIntermediateConversionFile script = new GenerateIntermediateConversionFile();
		String from = "GPL1449";
		String intermediate = "GenBank Nucleotide";
		String to = "Entrez Gene";
		String outputFile = "moredata/CodeLink2Gene_new.txt";
		script.operate(from, intermediate, to, outputFile);
	}


}
