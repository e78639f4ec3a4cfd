package edu.mitetix.compbio.expression.util;

import edu.mitetix.compbio.ds.MatrixData;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Writes a MatrixData as a tab-delimited file in the layout ExpressionFileReader reads: a header
 * line of "ID", "Symbol" and the condition titles, an optional ">SERIES" line with the series of
 * each condition, and a line per probe of its id, its symbol and its values. With the default
 * settings, a reader set with updateParser("\t", 1, 2, 3, 1, 2, ...) reads the file back.
 * <p>
 * The writers return the same file code that ExpressionFileReader computes while reading the
 * file (the XOR of the hash codes of the condition titles and of every cell of the data lines),
 * or 0 if writing failed.
 */
public class ExpressionFileWriter {

	public static final String SERIES_ROW_TITLE = ">SERIES";

	private boolean writeSymbolCol = true;
	private boolean writeSeries = false;
	/**
	 * With this set the header holds the condition titles only, one column fewer than the data
	 * lines, as R's read.table expects when the first column holds the row names.
	 */
	private boolean writeOnlyCondNamesInHeader = false;
	private boolean formatValues = true;
	/**
	 * The default, the empty string, is the reader's default missing value indicator.
	 */
	private String missingValStr = ExpressionFileReader.DEFAULT_MISSING_VAL_INDICATOR;

	/**
	 * Formatted values keep at most 4 decimal digits and always use '.' as decimal point.
	 */
	private DecimalFormat format = new DecimalFormat("0.####", new DecimalFormatSymbols(Locale.US));

	public ExpressionFileWriter() {
	}

	public void setWriteSymbolCol(boolean writeSymbolCol) {
		this.writeSymbolCol = writeSymbolCol;
	}

	public void setWriteSeries(boolean writeSeries) {
		this.writeSeries = writeSeries;
	}

	public void setWriteOnlyCondNamesInHeader(boolean writeOnlyCondNamesInHeader) {
		this.writeOnlyCondNamesInHeader = writeOnlyCondNamesInHeader;
	}

	public void setFormatValues(boolean formatValues) {
		this.formatValues = formatValues;
	}

	public void setMissingValStr(String missingValStr) {
		this.missingValStr = missingValStr;
	}

	/**
	 * Writes the header, and the series line if series are written, to the given file.
	 * @return the file code, or 0 if writing failed
	 */
	public int writeData(String fileName, MatrixData data) {
		BufferedWriter bw = null;
		try {
			bw = new BufferedWriter(new FileWriter(fileName));
			int fileCode = writeHeader(bw, data);
			fileCode = writeData(bw, data, fileCode);
			bw.close();
			return fileCode;
		} catch (IOException ioe) {
			ioe.printStackTrace();
			try {
				if (bw != null) bw.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return 0;
		}
	}

	/**
	 * Writes the header line, and the series line if series are written.
	 * @return the file code of the header: the XOR of the hash codes of the condition titles
	 */
	public int writeHeader(BufferedWriter bw, MatrixData data) throws IOException {
		int fileCode = 0;
		StringBuilder line = new StringBuilder();
		if (!writeOnlyCondNamesInHeader) {
			line.append("ID");
			if (writeSymbolCol)
				line.append("\tSymbol");
		}
		String[] titles = data.getConditionTitles();
		for (int k = 0; k < titles.length; k++) {
			if (k > 0 || !writeOnlyCondNamesInHeader)
				line.append('\t');
			line.append(titles[k]);
			fileCode ^= titles[k].trim().hashCode();
		}
		bw.write(line.toString());
		bw.newLine();

		if (writeSeries) {
			// The reader takes the series from the first data line when its first cell is
			// ">SERIES", and does not count that line in the file code.
			line = new StringBuilder(SERIES_ROW_TITLE);
			if (writeSymbolCol)
				line.append('\t');
			String[] series = data.getConditionSeries();
			for (int k = 0; k < titles.length; k++) {
				line.append('\t');
				if (series != null && series[k] != null)
					line.append(series[k]);
			}
			bw.write(line.toString());
			bw.newLine();
		}
		return fileCode;
	}

	/**
	 * Writes a line per probe: its id, its symbol (if the symbol column is written) and its
	 * values. Missing values (null or NaN) are written as the missing value string.
	 * @param fileCode the file code of what was written before, 0 if nothing was
	 * @return the file code including the lines written here
	 */
	public int writeData(BufferedWriter bw, MatrixData data, int fileCode) throws IOException {
		int numOfConds = data.sizeConditions();
		int numOfProbes = data.sizeProbes();
		String[] cells = new String[numOfConds + (writeSymbolCol ? 2 : 1)];
		for (int row = 0; row < numOfProbes; row++) {
			int c = 0;
			cells[c++] = data.getProbeId(row);
			if (writeSymbolCol) {
				String symbol = data.getSymbol(row);
				cells[c++] = (symbol == null) ? "" : symbol;
			}
			for (int col = 0; col < numOfConds; col++)
				cells[c++] = valueString(data.getFloatValue(row, col));

			StringBuilder line = new StringBuilder();
			for (int k = 0; k < cells.length; k++) {
				if (k > 0)
					line.append('\t');
				line.append(cells[k]);
				fileCode ^= cells[k].hashCode();
			}
			bw.write(line.toString());
			bw.newLine();
		}
		return fileCode;
	}

	/**
	 * Writes the data in the input format of the CLICK clustering program: a first line with the
	 * numbers of probes and conditions, then a line per probe of its id, a description and its
	 * values, tab-delimited. CLICK reports its clusters by the ids.
	 * @param writeSymbols when true the description is the probe's symbol, otherwise its id
	 * @return true if writing succeeded
	 */
	public boolean writeDataInClickFormat(String fileName, MatrixData data, boolean writeSymbols) {
		BufferedWriter bw = null;
		try {
			bw = new BufferedWriter(new FileWriter(fileName));
			int numOfConds = data.sizeConditions();
			int numOfProbes = data.sizeProbes();
			bw.write(numOfProbes + " " + numOfConds);
			bw.newLine();
			for (int row = 0; row < numOfProbes; row++) {
				String id = data.getProbeId(row);
				String desc = writeSymbols ? data.getSymbol(row) : id;
				if (desc == null || desc.length() == 0)
					desc = id;
				StringBuilder line = new StringBuilder(id);
				line.append('\t').append(desc);
				for (int col = 0; col < numOfConds; col++)
					line.append('\t').append(valueString(data.getFloatValue(row, col)));
				bw.write(line.toString());
				bw.newLine();
			}
			bw.close();
			return true;
		} catch (IOException ioe) {
			ioe.printStackTrace();
			try {
				if (bw != null) bw.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return false;
		}
	}

	private String valueString(Float value) {
		if (value == null || value.isNaN())
			return missingValStr;
		// Infinities are written as Java prints them, which the reader parses back.
		if (formatValues && !value.isInfinite())
			return format.format(value.floatValue());
		return value.toString();
	}
}
