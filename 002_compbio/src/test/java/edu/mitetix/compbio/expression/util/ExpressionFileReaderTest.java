package edu.mitetix.compbio.expression.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The reader's rules for cells that are not numbers, missing values and the series line, and the
 * writer's handling of the missing values and series it reads back.
 */
public class ExpressionFileReaderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String file(String text) throws IOException {
		File f = tmp.newFile();
		FileWriter fw = new FileWriter(f);
		fw.write(text);
		fw.close();
		return f.getPath();
	}

	/** A stray word fails the parse and names its cell; only when asked does it become missing. */
	@Test
	public void nonNumberFailsTheParseUnlessTreatedAsMissing() throws Exception {
		String f = file("ID\tSymbol\tc1\tc2\np1\tA\t1\toops\n");
		ExpressionFileReader reader = ExpressionFileRoundTripTest.reader();
		ExtendedDataMatrix data = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		reader.parseData(f, data, false);
		assertFalse(reader.getSuccess());
		assertEquals("Non-float number in line 2 column 4 (start count from 1)", reader.getErrMessage());

		reader.setTreatNonNumbersAsMissing(true);
		reader.parseData(f, data, false);
		assertTrue(Float.isNaN(data.getDataRow(0)[1]));
		assertEquals(1, data.sizeProbes());
	}

	/** Blank cells and added indicators are missing values (NaN) and do not fail the parse. */
	@Test
	public void missingValueIndicators() throws Exception {
		ExpressionFileReader reader = ExpressionFileRoundTripTest.reader();
		reader.addMissingValIndicators(new String[] {"NA"});
		ExtendedDataMatrix data = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		reader.parseData(file("ID\tSymbol\tc1\tc2\tc3\np1\tA\t\tNA\t-2\n"), data, false);
		assertTrue(reader.getSuccess());
		assertTrue(Float.isNaN(data.getDataRow(0)[0]));
		assertTrue(Float.isNaN(data.getDataRow(0)[1]));
		assertEquals(-2f, data.getDataRow(0)[2], 0f);
		assertTrue(data.getNegativesFound());
	}

	/** The writer's series line and missing cells come back through the reader as they were. */
	@Test
	public void seriesAndMissingValuesSurviveWriting() throws Exception {
		ExtendedDataMatrix data = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "m");
		data.setConditionTitles(new String[] {"t0", "t1"});
		data.setConditionSeries(new String[] {"s1", "s2"});
		data.addRow("p1", "A", new float[] {Float.NaN, 0.5f});
		String out = new File(tmp.getRoot(), "out.txt").getPath();
		ExpressionFileWriter writer = new ExpressionFileWriter();
		writer.setWriteSeries(true);
		writer.writeData(out, data);

		ExtendedDataMatrix back = ExpressionFileRoundTripTest.read(out);
		assertEquals(1, back.sizeProbes());
		assertArrayEquals(new String[] {"s1", "s2"}, back.getConditionSeries());
		assertTrue(Float.isNaN(back.getDataRow(0)[0]));
		assertEquals(0.5f, back.getDataRow(0)[1], 0f);
	}
}
