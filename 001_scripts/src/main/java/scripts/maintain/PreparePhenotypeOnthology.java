/*
 * Builds a gene-to-phenotype annotation database. It parses the phenotype ontology from an OBO
 * file, reads a tab-separated report that lists phenotype term ids per gene, and records each term
 * against its gene in an OntologyMapping. The distinct term names seen are printed as a check.
 * Finally the ontology and mapping are combined into a GOAllLevelsDB and written as a binary file.
 */
package scripts.maintain;

import edu.mitetix.compbio.annot.OboParser;
import edu.mitetix.compbio.annot.OntologyDAG;
import edu.mitetix.compbio.annot.OntologyMapping;
import edu.mitetix.compbio.annot.OntologyTerm;
import edu.mitetix.compbio.pathway.GOAllLevelsDB;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.TreeSet;

import scripts.ScriptBase;

public class PreparePhenotypeOnthology extends ScriptBase {

	public void operate() throws IOException {
		OboParser obo = new OboParser();
		OntologyDAG ont = obo.parseOntology(getRoot() + "phenotypes/MPheno_OBO.ontology", OutputUtilities.CompressionType.UNCOMPRESSED);
		System.out.println(ont.sizeTerms() + " ontology terms");

		BufferedReader br = OutputUtilities.openInput(getRoot() + "phenotypes/hsa/HMD_HumanPhenotype.rpt");

		// Starting as "" rather than null lets the loop enter; the null check after readLine ends
		// it.
		String line = "";

		OntologyMapping ontMap = new OntologyMapping();

		
		TreeSet<String> termNames = new TreeSet<String>();
		
		// the second column holds the gene id, the fifth the space-separated phenotype term ids
		try {
			while (line != null) {
				line = br.readLine();

				if (line==null) break;
			
				String[] toks = line.split("\t");

				// Lines with fewer than five fields, a blank gene id or no term ids are skipped.
				if (toks.length<5) continue;
			
				String llid = toks[1].trim();
			
				if (llid.equals("")) continue;
			
				String annots = toks[4].trim();
			
				if (annots.equals("")) continue;
			
				String[] terms = annots.split(" ");
			
				// Each term id is looked up in the parsed ontology. The term is recorded under the
				// gene, and its name goes into the sorted set of names.
				for (String termid : terms) {
					OntologyTerm term = ont.getTerm(termid);
					termNames.add(term.getName());
					ontMap.addMapping(term, llid);
				}
			}
		} finally {
			br.close();
		}

		
		System.out.println(termNames.size());
		System.out.println(termNames);
		
		// Built from the parsed ontology and the mapping just filled. Its gene and annotation
		// counts are printed before it is written.
		GOAllLevelsDB all = new GOAllLevelsDB("Phenotype Ontology", ont, ontMap, null);

		System.out.println(all.sizeGenes() + " genes annotated with " + all.sizeAnnotations() + " annotations");

		
		all.writeBinary(getRoot() + "phenotypes/hsa/HMD_HumanPhenotype.bin");
	}

	public static final void main(String[] args) throws IOException {
		PreparePhenotypeOnthology script = new PreparePhenotypeOnthology();
		script.operate();
	}

}
