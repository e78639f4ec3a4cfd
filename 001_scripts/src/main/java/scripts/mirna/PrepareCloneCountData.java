/*
 * Turns a clone count table into an ExtendedDataMatrix and writes it as a text data file.
 * Conditions come from header columns 4 onward with "hsa_" removed. Each row gets an id built from
 * the miRNA name, a text field holding the total count, and one float count per condition.
 */
package scripts.mirna;

import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.IOException;

import scripts.ScriptBase;

public class PrepareCloneCountData extends ScriptBase {

	@Override
	public void operate() throws IOException {
		String[][] table = OutputUtilities.readStringTable(getRoot() + "expression/hsa/miRNA/Landgraf07/mmc13.txt", true);
		String[] headerToks = OutputUtilities.getLatestTableHeader().split("\t");
		// The first four header columns are not conditions, so the header needs at least four
		// fields; a header a, b, c, d, hsa_x, hsa_y yields conditions x and y.
		String[] conds = new String[headerToks.length - 4];
		for (int k = 0; k < conds.length; k++) {
			conds[k] = headerToks[4+k].replace("hsa_", "");
		}
		ExtendedDataMatrix outMat = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		outMat.setConditionTitles(conds);
		String curMir = "";
		String id;
		for (int k = 0; k < table.length; k++) {
			if (table[k].length == 0) continue;
			// A blank first column means the row continues the last named miRNA, so curMir carries
			// across rows.
			if (!table[k][0].trim().equals("")) curMir = table[k][0].trim();
			id = curMir;
			// If column 2 contains a space, its first word is appended to the id: "3p" or "5p"
			// after a hyphen, anything else directly. For example, "hsa-mir-21" with "3p ACGU"
			// becomes "hsa-mir-21-3p".
			String[] seq = table[k][2].split(" ");
			if (seq.length > 1) {
				if (seq[0].equals("5p") || seq[0].equals("3p")) id += "-" + seq[0].trim();
				else id += seq[0].trim();
			}
			float totalCounts = Float.parseFloat(table[k][3]);
			float[] prof = new float[conds.length];
			// Each row needs a count in every condition column; a short row throws
			// ArrayIndexOutOfBoundsException and a non-numeric one throws NumberFormatException.
			for (int j = 0; j < conds.length; j++) {
				prof[j] = Float.parseFloat(table[k][4+j]);
			}
			outMat.addRow(id, String.valueOf(totalCounts), prof);
		}
		writeDataTextFile(getRoot() + "expression/hsa/miRNA/Landgraf07/hsa_counts.txt", outMat);
	}
	public static final void main(String[] args) throws IOException {
		PrepareCloneCountData script = new PrepareCloneCountData();
		script.operate();
	}
}
