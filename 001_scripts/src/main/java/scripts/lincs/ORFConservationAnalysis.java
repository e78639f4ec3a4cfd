/*
 * Condenses a BLASTX tabular result into a filtered two-way mapping. analyzeBLASTXOutput rewrites
 * each row's query and subject identifiers with optional manipulators and looks up optional names
 * and gene locations. It drops a row when filtering is on and both genes share exon bases, or when
 * its e-value exceeds the cutoff. Kept rows go to a summary table and a tag file named after the
 * input. analyzeBLASTX runs this for one lincRNA set against a human gene database, converting
 * each subject field through a loaded mapping before lookup.
 */
package scripts.lincs;

import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.StringManipulator;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A class to analyze blastx of ORF vs. ORF conservation
 *
 */
public class ORFConservationAnalysis {
	/**
	 * Rebuilds the identifier from the fifth underscore-separated token onward, so a_b_c_d_X_1
	 * gives X_1; an input with fewer than five tokens throws.
	 */
	protected StringManipulator lincManip = new StringManipulator() {
		@Override
		public String manipulate(String inStr) {
			String[] toks = inStr.split("_");
			String id = toks[4];
			for(int k=5; k<toks.length; k++) {
				id += "_"+toks[k];
			}
			return id;
		}
	};
	
	/**
	 * Returns the third pipe-separated field, so a|b|X|c gives X.
	 */
	protected  StringManipulator ensManip = new StringManipulator() {
		@Override
		public String manipulate(String inStr) {
			return inStr.split("\\|")[2];
		}
	};

	
	
	/**
	 * @param name
	 * @param tableFile
	 * @param manip1
	 * @param manip2
	 * @param map2name1
	 * @param map2name2
	 * @param db1
	 * @param db2
	 * @param maxEval
	 * @param filterOverlaps
	 * @throws IOException
	 */
	public void analyzeBLASTXOutput(String name, String tableFile, StringManipulator manip1, StringManipulator manip2, Map<String,String> map2name1, Map<String,String> map2name2, LocatedGeneDb db1, LocatedGeneDb db2, double maxEval, boolean filterOverlaps) throws IOException {
		String[][] table = OutputUtilities.readStringTable(tableFile, false);
		BufferedWriter bw = OutputUtilities.openOutput(tableFile+".simple.txt");
		BufferedWriter bwTags = OutputUtilities.openOutput(tableFile+".tags.txt");
		Set<String> ids1 = new HashSet<String>();
		Set<String> ids2 = new HashSet<String>();
		for(String[] row : table) {
			// Rows whose first field starts with '#' are skipped.
			if(row[0].length()>0 && row[0].charAt(0)=='#') {continue;}
			String id1 = manip1==null ? row[0] : manip1.manipulate(row[0]);
			String id2 = manip2==null ? row[1] : manip2.manipulate(row[1]);
			// A null map or an unmapped identifier yields an empty name instead of null.
			String name1 = map2name1!=null && map2name1.containsKey(id1) ? map2name1.get(id1) : "";
			String name2 = map2name2!=null && map2name2.containsKey(id2) ? map2name2.get(id2) : "";
			LocatedGene gene1 = db1!=null ? db1.getGeneByID(id1) : null;
			LocatedGene gene2 = db2!=null ? db2.getGeneByID(id2) : null;
			// The overlap filter applies only when both genes were found, so a row with a missing
			// gene is kept whatever its position.
			if(filterOverlaps && gene1!=null && gene2!=null && gene1.getExonOverlap(gene2)>0) {continue;}
			// Column 10 (0-based) is the e-value in standard BLAST tabular output. Values above
			// maxEval are dropped, so a value equal to the cutoff passes.
			double eValue = Double.parseDouble(row[10]);
			if(eValue>maxEval) {continue;}
			bw.write(id1 + "\t" + id2 + "\t"+name1+"\t"+name2+"\t" + (gene1!=null ? gene1.getPositionString() : "") + "\t" + (gene2!=null ? gene2.getPositionString() : "") + "\t" + eValue+"\n");
			ids1.add(id1);
			ids2.add(id2);
			// Each kept hit adds one tag line keyed by query id, holding the run name, subject
			// name and e-value joined by '|'. A query with several hits therefore gets several
			// lines.
			bwTags.write(id1 + "\t"+name+"|"+name2+"|"+eValue+"\n");
		}
		// Reports the number of distinct kept queries and distinct kept subjects.
		System.out.println(ids1.size()+" map to "+ids2.size());
		bw.close();
		bwTags.close();
	}
	
	
	
	
	
	/**
	 * 
	 * @throws IOException
	 */
	public void analyzeBLASTX() throws IOException {
		LocatedGeneDb ens = LocatedGeneDb.readBinary("zf/hg19.ens63.bin");
		LocatedGeneDb dr7Lincs = LocatedGeneDb.generateDb(TaxonomyUniverse.getHuman(), "W:\\labuser\\zf\\domains\\dr7.finalLincs.v3.txt");
		Map<String,String> enst2name = TranslationUtilities.loadMapping("W:\\labuser\\annotations\\hg19.ens64.dict.txt", "\t", 2, 5);
		final Map<String,String> ensp2enst = TranslationUtilities.loadMapping("W:\\labuser\\annotations\\hg19.ens64.dict.txt", "\t", 3, 2);
		// Captures the final ensp2enst map. The third pipe field is looked up there, and an
		// unmapped field gives null as the subject identifier.
		StringManipulator ens2enstManip = new StringManipulator() {
			@Override
			public String manipulate(String inStr) {
				String ensp = inStr.split("\\|")[2];
				String enst = ensp2enst.get(ensp);
				return enst;
			}
		};
	
		
		
		// Runs with an e-value cutoff of 0.00001 and overlap filtering on. Because the query name
		// map is null, name1 is always empty.
		this.analyzeBLASTXOutput("hBLASTX", "\\\\fileserver.example\\labshare\\labuser\\blast\\dr7.finalLincs.v3.vsHumanNuc.txt", lincManip, ens2enstManip, null, enst2name, dr7Lincs, ens, 0.00001, true);
		
		
	}
	

	/**
	 * 
	 * @param args
	 * @throws IOException 
	 */
	public final static void main(String[] args) throws IOException {
		ORFConservationAnalysis script = new ORFConservationAnalysis();
		script.analyzeBLASTX();
	}
	
	
}
