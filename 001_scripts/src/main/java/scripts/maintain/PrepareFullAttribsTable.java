/*
 * Writes a tab-separated table of every yeast attribute set loaded by DefaultAttribsLoader. The
 * header is "ORF" followed by the set names, then comes one row per ORF found in any set. Rows are
 * in sorted ORF order because the ids are gathered in a TreeSet. A cell is left empty where a set
 * has no value for that ORF.
 */
package scripts.maintain;

import edu.mitetix.compbio.attribs.AttribSet;
import edu.mitetix.compbio.attribs.AttribsManager;
import edu.mitetix.compbio.attribs.DefaultAttribsLoader;
import edu.mitetix.compbio.genedb.SGDGeneDB;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import scripts.ScriptBase;

public class PrepareFullAttribsTable extends ScriptBase {

	public void operate() throws IOException {
		TaxonomyUniverse.getSaccharomycesCerevisiae();
		SGDGeneDB domain = loadSCEDomain();

		AttribsManager attribMan = (new DefaultAttribsLoader(getRoot())).loadSCEDefaults(domain);
		
		// Keeps the set names in header order so each row's cells line up with the header columns.
		List<String> attNames = new ArrayList(); 

		BufferedWriter bw = OutputUtilities.openOutput("attribs2.txt");
		
		Set<String> allORFs = new TreeSet();
		
		bw.write("ORF");
		
		for (String key : attribMan.getAllSetNames()) {
			bw.write("\t" + key);
			attNames.add(key);
			allORFs.addAll(attribMan.getAttribSet(key).getAllIds());
		}
		
		bw.write("\n");
		
		for (String orf : allORFs) {
			bw.write(orf);
			
			// Every column writes its tab even when its cell is empty, so all rows have the same
			// number of fields.
			for (int k=0; k<attNames.size(); k++) {
				bw.write("\t");
				
				AttribSet set = attribMan.getAttribSet(attNames.get(k));
				if (set.contains(orf)) {
					bw.write("" + set.getAttrib(orf));
				}
			}
			
			bw.write("\n");
		}
		
		bw.close();
		
	}
	
	public static final void main(String[] args) throws IOException {
		PrepareFullAttribsTable script = new PrepareFullAttribsTable();
		script.operate();
	}
	
}
