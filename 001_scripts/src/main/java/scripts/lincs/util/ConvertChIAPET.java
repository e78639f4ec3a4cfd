/*
 * Turns an interaction table into BED, modelling each same-chromosome interaction as a plus-strand
 * gene whose two exons are the two anchors.
 */
package scripts.lincs.util;

import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;

import scripts.ScriptBase;
import scripts.lincs.LincUtils;

public class ConvertChIAPET extends ScriptBase {
	
	public void convertHESC(String filename, String outName) throws IOException{
		LocatedGeneDb db = new LocatedGeneDb(TaxonomyUniverse.getHuman());
		String[][] table = OutputUtilities.readStringTable(filename, true);
		for (String[] row: table) {
			String chr = row[0];
			// Rows whose anchors lie on different chromosomes are dropped; the gene span runs from
			// the first anchor's start to the second anchor's end.
			if (!chr.equals(row[3])) continue;
			long start = Long.parseLong(row[1]);
			long end = Long.parseLong(row[5]);
			long end1 = Long.parseLong(row[2]);
			long start2 = Long.parseLong(row[4]);
			AbstractList<long[]> exons = new ArrayList<long[]>();
			exons.add(new long[]{start, end1});
			exons.add(new long[]{start2, end});
			// The name is column 8 followed by colon-separated labels for flag columns 9 to 11
			// that equal T; for example, flags T, F, T on x give x:CTCF-CTCF::Insulated:.
			String name = row[7] + ":" + ((row[8].equals("T") ? "CTCF-CTCF" : "") + ":" + (row[9].equals("T") ? "NotENotP" : "") + ":" + (row[10].equals("T") ? "Insulated" : "") + ":");
			db.addGene(chr,name, start, end, '+', name, name, 0, 0, exons, null);
		}
		LincUtils.writeBEDFile(db, outName, "");
	}
	
	public static final void main(String[] args) throws IOException {
		ConvertChIAPET script = new ConvertChIAPET();
		script.convertHESC(args[0], args[1]);
	}

}
