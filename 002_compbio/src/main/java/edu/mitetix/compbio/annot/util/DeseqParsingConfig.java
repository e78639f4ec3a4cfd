/*
 * Holds the settings for reading a delimited table: the delimiter, which rows and columns hold the
 * header, data, sample ids and labels, strings to screen out of column names, and three labels.
 * toString writes these settings as key=value pairs joined by ";_". parseParsConf reads that text
 * back by position, so the two methods must change together. The public fields and setters allow
 * edits after construction.
 */
package edu.mitetix.compbio.annot.util;

import edu.mitetix.compbio.util.StringOps;

import java.util.Arrays;

public class DeseqParsingConfig {
	
	// general parsing config
	public String delimiter = "\t";
	/**
	 * Defaults: the header is in row 0, data starts at row 1 and column 1, sample ids are in
	 * column 0 and labels are in column 1.
	 */
	public int headerRowNum = 0;
	public int firstDataRowNum = 1;
	public int firstDataColNum = 1;
	
	// sample data config
	public int sampleIdColNum = 0;
	public int diffColNum = 1;
	/**
	 * Starts empty, and the full constructor also replaces null with an empty array.
	 */
	public String[] forbiddenStrsInColNames = new String[0];
	
	// additional info about label configuration
	public String diffLabel;
	public String firstDiffLabel;
	public String secondDiffLabel;
	
	public DeseqParsingConfig() {
	}
	
	/**
	 * inDiffLabels must hold at least three entries, read in order as diffLabel, firstDiffLabel
	 * and secondDiffLabel. A shorter array throws ArrayIndexOutOfBoundsException, and any later
	 * entries are ignored. The forbidden array is kept by reference.
	 */
	public DeseqParsingConfig(String inDelim, int inHeaderRow,
								int inFirstDataRow, int inFirstDataCol,
								int inSampleIdCol, int inDiffLabelCol,
								String[] inForbiddenStrsInColNames,
								String[] inDiffLabels) {

		delimiter = inDelim;
		headerRowNum = inHeaderRow;
		firstDataRowNum = inFirstDataRow;
		firstDataColNum = inFirstDataCol;
		sampleIdColNum = inSampleIdCol;
		diffColNum = inDiffLabelCol;
		forbiddenStrsInColNames = inForbiddenStrsInColNames;
		if (forbiddenStrsInColNames == null) {
			forbiddenStrsInColNames = new String[0];
		}
		
		diffLabel = inDiffLabels[0];
		firstDiffLabel = inDiffLabels[1];
		secondDiffLabel = inDiffLabels[2];
	}

	@Override
	public String toString() {
		// Pairs are written in the fixed order that parseParsConf expects. With default fields and
		// labels c, a, b, the text ends
		// ";_forbidden=[];_diffLabel=c;_firstLabel=a;_secondLabel=b".
		String res = "delim=" + delimiter +
				";_headerRow=" + headerRowNum +
				";_1stDataRow=" + firstDataRowNum +
				";_1stDataCol=" + firstDataColNum +
				";_sampleCol=" + sampleIdColNum +
				";_labelCol=" + diffColNum +
				";_forbidden=" + Arrays.toString(forbiddenStrsInColNames) +
				";_diffLabel=" + diffLabel +
				";_firstLabel=" + firstDiffLabel +
				";_secondLabel=" + secondDiffLabel;
		return res;
	}
	
	/**
	 * Takes the text after the first "=" in each of the first ten pieces and ignores the key
	 * names. Any failure, such as too few pieces or a non-numeric index, prints the stack trace
	 * and returns null, so callers must check for null.
	 */
	public static DeseqParsingConfig parseParsConf(String inStr) {
		try {
			String[] splitStr = StringOps.split(inStr, ";_");
			String delim = splitStr[0].substring(splitStr[0].indexOf("=")+1);
			int headerRow = Integer.parseInt(splitStr[1].substring(splitStr[1].indexOf("=") + 1));
			int firstDataRow = Integer.parseInt(splitStr[2].substring(splitStr[2].indexOf("=") + 1));
			int firstDataCol = Integer.parseInt(splitStr[3].substring(splitStr[3].indexOf("=") + 1));
			int sampleCol = Integer.parseInt(splitStr[4].substring(splitStr[4].indexOf("=") + 1));
			int labelCol = Integer.parseInt(splitStr[5].substring(splitStr[5].indexOf("=") + 1));
			
			String forbiddenStr = splitStr[6].substring(splitStr[6].indexOf("=") + 1);
			// Drops the brackets Arrays.toString adds, so "[a, b]" becomes "a, b", then splits on
			// the ", " separator Arrays.toString writes. An empty list gives an empty array.
			forbiddenStr = forbiddenStr.substring(1,forbiddenStr.length()-1);
			String[] forbidden = forbiddenStr.isEmpty() ? new String[0] : StringOps.split(forbiddenStr, ", ");
			
			// A null label is written by toString as "null" and comes back as that string.
			String diffLabel = splitStr[7].substring(splitStr[7].indexOf("=") + 1);
			String firstLabel = splitStr[8].substring(splitStr[8].indexOf("=") + 1);
			String secondLabel = splitStr[9].substring(splitStr[9].indexOf("=") + 1);
			
			return new DeseqParsingConfig(delim, headerRow, firstDataRow, firstDataCol, sampleCol,
					labelCol, forbidden, new String[]{diffLabel, firstLabel, secondLabel});
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public void setDelimiter(String inDelimiter) {
		delimiter = inDelimiter;
	}

	public void setHeaderRowNum(int inHeaderRowNum) {
		headerRowNum = inHeaderRowNum;
	}

	public void setFirstDataRowNum(int inFirstDataRowNum) {
		firstDataRowNum = inFirstDataRowNum;
	}
	
	public void setFirstDataColNum(int inFirstDataColNum) {
		firstDataColNum = inFirstDataColNum;
	}
	
	public void setSampleIdColNum(int inSampleIdColNum) {
		sampleIdColNum = inSampleIdColNum;
	}

	public void setDiffColNum(int inDiffColNum) {
		diffColNum = inDiffColNum;
	}

	/**
	 * Stores the array as given, without the constructor's null-to-empty replacement.
	 */
	public void setForbiddenStrsInColNames(String[] inForbidden) {
		forbiddenStrsInColNames = inForbidden;
	}
	
	public void setDiffLabel(String inDiffLabel) {
		diffLabel = inDiffLabel;
	}

	public void setFirstDiffLabel(String inFirstDiffLabel) {
		firstDiffLabel = inFirstDiffLabel;
	}
	
	public void setSecondDiffLabel(String inSecondDiffLabel) {
		secondDiffLabel = inSecondDiffLabel;
	}
}
