/*
 * Bundles nine settings for parsing a delimited expression table, with their default values, in
 * public fields that callers may read and change after construction.
 */
package edu.mitetix.compbio.expression.util;

/**
 * Parsing settings for a delimited expression table, as ExpressionFileReader.updateParser takes
 * them. Row and column numbers are 0-based.
 */
public class ParsingConfig {

	public String delimiter = "\t";
	public int headerRowNum = 0;
	public int firstDataRowNum = 1;
	public int firstDataColNum = 1;
	public int geneIdColNum = 0;
	public int geneSymbolColNum = -1;
	public String[] forbiddenStrsInColNames = new String[0];
	/**
	 * One of ExpressionFileReader's compression constants.
	 */
	public int compression = ExpressionFileReader.UNCOMPRESSED;
	public boolean detectionCalls = false;

	public ParsingConfig(String inDelimiter, int inHeaderRowNum, int inFirstDataRowNum,
			int inFirstDataColNum, int inGeneIdColNum, int inGeneSymbolColNum, String[] inForbiddenStrsInColNames,
			int inCompression, boolean inDetectionCalls) {
		delimiter = inDelimiter;
		headerRowNum = inHeaderRowNum;
		firstDataRowNum = inFirstDataRowNum;
		firstDataColNum = inFirstDataColNum;
		geneIdColNum = inGeneIdColNum;
		geneSymbolColNum = inGeneSymbolColNum;
		// The array reference is stored as given, so later changes to the caller's array show up
		// here.
		forbiddenStrsInColNames = inForbiddenStrsInColNames;
		compression = inCompression;
		detectionCalls = inDetectionCalls;
	}
}
