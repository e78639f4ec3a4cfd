/*
 * Checks that ISAAlgo, given a base folder path and a two-row, one-column matrix, runs the Perl
 * script it finds in that folder and ends up with bicluster 0 holding probe 0.
 */
package edu.mitetix.compbio.algorithm;

import static org.junit.Assert.assertTrue;

import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ISAAlgoTest {

	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();

	/**
	 * A base folder given without a trailing separator still gets its input file inside it: the
	 * stand-in runRscript.pl there writes one bicluster only when it finds isaInputFile.txt.
	 */
	@Test(timeout = 60000)
	public void inputIsWrittenInsideTheBaseFolder() throws Exception {
		String base = _tmp.getRoot().getPath();
		// The script exits with an error when isaInputFile.txt is missing from the folder it runs
		// in; otherwise it writes the score, row and column files that the bicluster check below
		// depends on.
		Files.write(new File(base, "runRscript.pl").toPath(), ("-e 'isaInputFile.txt' or die 'no input';\n"
				+ "open(F, '>isa_scores.txt'); print F \"1 0.5\\n\"; close F;\n"
				+ "open(F, '>isa_rows.txt'); print F \"1\\n0\\n\"; close F;\n"
				+ "open(F, '>isa_cols.txt'); print F \"1\\n\"; close F;\n"
				+ "print STDERR \"done\\n\"; print \"done\\n\";\n").getBytes());
		ExtendedDataMatrix data = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "m");
		data.setConditionTitles(new String[] {"c0"});
		data.addRow("r0", "R0", new float[] {1});
		data.addRow("r1", "R1", new float[] {2});

		ISAAlgo isa = new ISAAlgo(base, "R", false);
		isa.getInputStorage().setParamVal(MatrixDataAlgo.MATRIX_INPUT, data);
		// The error message is the failure text, so a failed run shows why operate returned false.
		assertTrue(isa.getErrMsg(), isa.operate());
		assertTrue(isa.getBicToProbesMap()[0].contains(0));
	}
}
