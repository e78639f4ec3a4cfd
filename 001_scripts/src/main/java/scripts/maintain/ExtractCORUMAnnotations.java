/*
 * Reads the CORUM complex table, maps each complex's UniProt members to gene IDs, and keeps each
 * complex with at least two mapped genes as an annotation set whose name and description both come
 * from column 1. The collected sets are then written as a binary annotation DB.
 */
package scripts.maintain;

import edu.mitetix.compbio.pathway.SimpleAnnotationDB;
import edu.mitetix.compbio.pathway.SimpleAnnotationSet;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import scripts.ScriptBase;

/**
 * Converts CORUM complex definitions in CSV to a binary annotation DB.
 */
public class ExtractCORUMAnnotations extends ScriptBase {
	
	public void operate() throws IOException {
		Map<String,String> uni2gene=TranslationUtilities.loadMapping(getRoot()+"conversion/hsa/UniProt2Gene.txt");
		String[][] table;
		table=OutputUtilities.readStringTable(getRoot()+"annotation/hsa/CorumComplexes.02272010.csv",true);
		SimpleAnnotationDB annotDB;
		annotDB=new SimpleAnnotationDB("CORUM");
		
		for (String[] row : table) {
			// Column 3 holds the comma-separated UniProt accessions. Any accession without a gene
			// mapping is dropped silently, and duplicate genes collapse in the set.
			String[] uniprots=row[3].split(",");
			Set<String> geneids=new HashSet<String>();
			for (String uniprot : uniprots) {
				String geneid=uni2gene.get(uniprot);
				if (geneid!=null) geneids.add(geneid);
			}
			// For example, a complex of three accessions where only one maps to a gene is skipped.
			if (geneids.size()>=2)
				annotDB.addAnnotationSet(new SimpleAnnotationSet(row[1],row[1],geneids));
		}
		
		String outputFile=getRoot()+"annotation/hsa/CorumComplexes.02272010.bin";
		annotDB.writeBinary(outputFile);
	}
	
	public static final void main(String[] args) throws IOException{
		ExtractCORUMAnnotations script;
		script = new ExtractCORUMAnnotations();
		script.operate();
	}

}
