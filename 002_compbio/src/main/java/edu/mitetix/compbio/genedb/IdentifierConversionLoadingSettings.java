package edu.mitetix.compbio.genedb;

/**
 * Where an identifier conversion is read from: a delimited file and its key and value columns
 * (1-based, as TranslationUtilities reads them).
 */
public class IdentifierConversionLoadingSettings {

	private String _filename;
	private String _delimiter;
	private int _firstColumn;
	private int _secondColumn;

	public IdentifierConversionLoadingSettings(String filename, String delimiter, int firstColumn, int secondColumn) {
		_filename = filename;
		_delimiter = delimiter;
		_firstColumn = firstColumn;
		_secondColumn = secondColumn;
	}

	public String getFilename() {
		return _filename;
	}

	public String getDelimiter() {
		return _delimiter;
	}

	/** The key column. */
	public int getFirstColumn() {
		return _firstColumn;
	}

	/** The value column. */
	public int getSecondColumn() {
		return _secondColumn;
	}
}
