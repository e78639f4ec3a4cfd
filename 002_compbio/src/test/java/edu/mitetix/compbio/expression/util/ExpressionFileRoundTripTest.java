/*
 * Reads a tab-delimited expression file, keeps rows by variance with MatrixDataValuesFilter,
 * writes them with ExpressionFileWriter and parses the output again, then checks the titles, ids,
 * symbols, values and file code. The static helpers reader and read hold the parser setup that
 * ExpressionFileReaderTest also uses, so any change to their arguments affects both classes.
 */
package edu.mitetix.compbio.expression.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.MatrixDataValuesFilter;
import edu.mitetix.compbio.expression.PatternDescriptorType;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;

import java.io.File;
import java.io.FileWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExpressionFileRoundTripTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Reads a 4x3 matrix, keeps the rows whose variance is above 0.5 (p1: 2/3 or 1, p3: 32/3 or
	 * 16; p2 about 0.06, p4 0), writes them and reads the file back.
	 */
	@Test
	public void readFilterWriteReadBack() throws Exception {
		File in = tmp.newFile("in.txt");
		FileWriter fw = new FileWriter(in);
		// A header row, then each row has its id and symbol in the first two columns followed by
		// three numeric columns.
		fw.write("ID\tSymbol\tc1\tc2\tc3\np1\tA\t1\t2\t3\np2\tB\t0\t0\t0.5\np3\tC\t-4\t4\t0\np4\tD\t5\t5\t5\n");
		fw.close();
		ExtendedDataMatrix data = read(in.getPath());
		assertEquals(4, data.sizeProbes());

		ExtendedDataMatrix kept = new MatrixDataValuesFilter(MatrixDataValuesFilter.FilterMethod.BY_THRESHOLD,
				PatternDescriptorType.VARIANCE, 0.5f).filter(data);
		String out = new File(tmp.getRoot(), "out.txt").getPath();
		// writeData returns a code that the assertions below compare with the reader's
		// getFileCode.
		int writtenCode = new ExpressionFileWriter().writeData(out, kept);

		ExpressionFileReader reader = reader();
		ExtendedDataMatrix back = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		reader.parseData(out, back, false);
		assertTrue(reader.getSuccess());
		assertArrayEquals(new String[] {"c1", "c2", "c3"}, back.getConditionTitles());
		assertEquals(2, back.sizeProbes());
		assertEquals("p1", back.getProbeId(0));
		assertEquals("C", back.getSymbol(1));
		assertArrayEquals(new float[] {1, 2, 3}, back.getDataRow(0), 0f);
		assertArrayEquals(new float[] {-4, 4, 0}, back.getDataRow(1), 0f);
		// The writer promises the file code the reader computes for the same file.
		assertEquals(writtenCode, reader.getFileCode());
		// Parsing the same file a second time, into a matrix that already holds data, must give
		// the same code again.
		reader.parseData(out, back, false);
		assertEquals(writtenCode, reader.getFileCode());
	}

	static ExpressionFileReader reader() {
		ExpressionFileReader reader = new ExpressionFileReader();
		// The file is tab-separated and uncompressed; every parse in these tests goes through this
		// setup.
		reader.updateParser("\t", 1, 2, 3, 1, 2, new String[0], ExpressionFileReader.UNCOMPRESSED, false);
		return reader;
	}

	static ExtendedDataMatrix read(String file) {
		ExtendedDataMatrix data = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "m");
		ExpressionFileReader reader = reader();
		reader.parseData(file, data, false);
		// The reader's error message is the failure text, so a bad parse shows its cause.
		assertTrue(reader.getErrMessage(), reader.getSuccess());
		return data;
	}
}
