/*
 * Reads a delimited expression matrix, plain or zip or gzip compressed, into a MatrixData with one
 * row per probe and one column per condition. parseData opens the file through openReader and
 * skips to the header row. scanHeader then picks the condition columns. parseData reads each data
 * row, parsing floats, mapping missing cells and, when enabled, reading a detection call after
 * each condition. Problems are not thrown: they are left in success and errMessage, which the
 * getters read back along with the preview lines, legalConds and fileCode.
 */
package edu.mitetix.compbio.expression.util;

import edu.mitetix.compbio.ds.MatrixData;
import edu.mitetix.compbio.ds.MatrixDataWithDetection;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.Strings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Vector;

/**
 * This class reads data which is structured as an expression matrix (gxc)
 * from a file and saves the data in MatrixData objects (or subclasses)
 * 
 */

public class ExpressionFileReader implements Serializable{

	/**
	 * Preview keeps file lines while the running line count is at most this; in preview-only mode
	 * reading stops after the line that pushes the count past it.
	 */
	protected final int PREVIEW_SIZE = 20;
	private static final long serialVersionUID = 1L;
	/**
	 * Codes accepted in the compression field by openReader; any other value makes it throw.
	 */
	public static final int UNCOMPRESSED = 0;
	public static final int ZIP_FILE = 1;
	public static final int GZIP_FILE = 2;
	public static final String DEFAULT_MISSING_VAL_INDICATOR="";
	
	protected long initTime;
	protected String dataFileName;
	protected Vector<String> previewLines;
	protected String delimiter="\t";
	/**
	 * Row and column numbers count from 1; parseData and scanHeader subtract 1 before indexing.
	 */
	protected int headerRowNum = 1;
	protected int firstDataRowNum = 2;
	protected int probeIdColNum = 1;
	protected int geneSymbolColNum = 2;
	protected int firstDataColNum = 3;
	protected int compression = UNCOMPRESSED;
	protected boolean detectionCalls = false;
	protected int numOfGenes = -1;
	protected int numOfConds = -1;
	protected String[] forbiddenStrsInColNames;
	/**
	 * Filled together by scanHeader: cTitles[k] is the trimmed header of the column at 0-based
	 * index legalConds[k].
	 */
	protected String[] cTitles;
	protected int[] legalConds;
	protected boolean success = true;
	protected boolean foundNegatives = false;
	/**
	 * parseData resets this to a generic text at the start, so it only describes a failure when
	 * success is false.
	 */
	protected String errMessage="";
	/**
	 * Built by parseData from hash codes of the condition titles and of every data cell; read back
	 * through getFileCode.
	 */
	protected int fileCode = 0;
	
	protected float missingValDef = Float.NaN; // value of a missing datapoint
	protected ArrayList<String> missingValIndicators; // string used in the file to indicate this point is missing
	/**
	 * When true, unlisted non-numeric cells are stored as missingValDef, but they still mark the
	 * parse as failed.
	 */
	protected boolean treatNonNumbersAsMissing = false;
	
	public boolean isTreatNonNumbersAsMissing() {
		return treatNonNumbersAsMissing;
	}

	public void setTreatNonNumbersAsMissing(boolean treatNonNumbersAsMissing) {
		this.treatNonNumbersAsMissing = treatNonNumbersAsMissing;
	}

	/**
	 * Seeding the list with DEFAULT_MISSING_VAL_INDICATOR makes it apply even if
	 * addMissingValIndicators is never called.
	 */
	public ExpressionFileReader() {
		missingValIndicators = new ArrayList<String>();
		missingValIndicators.add(DEFAULT_MISSING_VAL_INDICATOR);
	}

	/**
	 * A null array is ignored and duplicates are skipped; parseData matches cells against this
	 * list by exact string equality.
	 */
	public void addMissingValIndicators(String[] inStrs) {
		if (inStrs==null) return; 
		for (int i=0;i<inStrs.length;i++) {
			if (!missingValIndicators.contains(inStrs[i]))
				missingValIndicators.add(inStrs[i]);
		}
	}
	
	/**
	 * Clears inData and all per-parse state, then refills it; with previewOnly true, reading ends
	 * once about PREVIEW_SIZE file lines have been consumed.
	 */
	public void parseData(String inRawFileName, MatrixData inData, boolean previewOnly) {

		inData.clear();
		previewLines = new Vector<String>();
		success = true;
		foundNegatives = false;
		fileCode = 0;
		initTime = Calendar.getInstance().getTimeInMillis();
		dataFileName = inRawFileName;
		BufferedReader bfr = null;
		String line = "";
		errMessage = "Unexpected file format";
		System.out.println("Parsing file "+inRawFileName);

		try {
			bfr = openReader(dataFileName);
			int lineCount;
			// With headerRowNum counting from 1, headerRowNum-1 lines come before the header; they
			// go into the preview.
			for (lineCount = 0; lineCount<headerRowNum-1; lineCount++) {
				line = bfr.readLine();
				if (line==null) {
					success = false;
					errMessage = "Header line not found";
					break;
				}
				previewLines.add(line);
			}
			line = bfr.readLine();
			previewLines.add(line);
			lineCount++;
			
			// Sets cTitles, legalConds and numOfConds; the returned header width sizes the row
			// buffer below.
			int colCount = scanHeader(line);
			
			inData.setConditionTitles(cTitles);
			for (int i = 0; i < cTitles.length; i++) {
				// XOR ignores order, and two identical strings cancel each other out.
				fileCode ^= cTitles[i].hashCode();
			}
			// One buffer is reused for every row and is filled in place by
			// Strings.splitIntoBuffer.
			String[] splitted = new String[colCount];
			// Keeps the same line count, so with header row 1 and first data row 3 exactly one
			// line is skipped.
			for ( ; lineCount<firstDataRowNum-1; lineCount++) {
				line = bfr.readLine();
				if (line==null) {
					success = false;
					errMessage = "Header line not found";
					break;
				}
				previewLines.add(line);
			}
			
			int dataLine = 0;
			int missingCount = 0;
			line = "";
			// [cond][0]=count of P calls in condition cond, [cond][1]=#M, [cond][2]=#A
			int[][] detectionCondCount = new int[numOfConds][3]; 
			if (detectionCalls) {
				for (int i = 0; i < numOfConds; i++) {
					for (int j = 0; j < 3; j++) detectionCondCount[i][j] = 0;
				}
				if (detectionCalls && inData instanceof MatrixDataWithDetection) {
					((MatrixDataWithDetection) inData).initializeDetCallsProbeStat();
				}
			}
			
			while (line!=null) {
				line = bfr.readLine();
				if (line==null) break;

				Strings.splitIntoBuffer(line,delimiter,splitted);
				// Only the first data row can hold the series. It is not counted as a data row,
				// hashed or previewed.
				if (dataLine == 0 && splitted[0].equals(">SERIES")) {
					String[] series = new String[legalConds.length];
					for (int cond = 0; cond < legalConds.length; cond++) {
						series[cond] = splitted[legalConds[cond]];
					}
					inData.setConditionSeries(series);
					lineCount++;
					continue;
				}
				// Every cell, including the ID and symbol columns, feeds fileCode.
				for (int i = 0; i < splitted.length; i++) fileCode ^= splitted[i].hashCode();
				String symbol ="";
				// A geneSymbolColNum of 1 or less means there is no symbol column, and symbol
				// stays empty.
				if (geneSymbolColNum > 1) symbol = splitted[geneSymbolColNum-1].trim();
				String probeID = splitted[probeIdColNum-1].trim();
				float[] dataRow = new float[numOfConds];
				char[] detectionRow = new char[numOfConds];
				// Position cond in dataRow matches cTitles[cond]; only the chosen columns are
				// read.
				for (int cond = 0; cond < legalConds.length; cond++){
					try {
						dataRow[cond] = Float.valueOf(splitted[legalConds[cond]]).floatValue();
						// NaN compared with 0 is false, so with the default missingValDef missing
						// cells never set foundNegatives.
						if (!foundNegatives) foundNegatives |=dataRow[cond] <0; 
					}
					catch (NumberFormatException exp) {
						// A cell equal to a listed indicator counts as missing; any other
						// non-number fails the parse and, unless treatNonNumbersAsMissing is set,
						// leaves 0 in dataRow.
						String str = splitted[legalConds[cond]];
						if (str!=null && !missingValIndicators.contains(str)) {
							errMessage = "Non-float number in line "+(lineCount+1)+" column "+(legalConds[cond]+1)+" (start count from 1)";
							success = false;
							if (treatNonNumbersAsMissing) {
								dataRow[cond] = missingValDef;
								foundNegatives |= missingValDef < 0;
								missingCount++;
							}
						}
						else {
							dataRow[cond] = missingValDef;
							foundNegatives |= missingValDef < 0;
							missingCount++;
						}
					}
					// scanHeader steps two columns per condition here, so the call sits right
					// after its value (value at index 2, call at 3); calls past the row end are
					// skipped and leave the char 0.
					if (detectionCalls) {
						if (legalConds[cond] + 1 < splitted.length) {
							String s = splitted[legalConds[cond] + 1];
							if (s.compareToIgnoreCase("P") == 0) {
								detectionRow[cond] = 'P';
								detectionCondCount[cond][0]++;
							}
							else {
								if (s.compareToIgnoreCase("M") == 0) {
									detectionRow[cond] = 'M';
									detectionCondCount[cond][1]++;
								}
								else {
									if (s.compareToIgnoreCase("A") == 0) {
										detectionRow[cond] = 'A';
										detectionCondCount[cond][2]++;
									}
									else {
										errMessage = "Detection call (A or M or P) expected in line "+(lineCount+1)
											+" column "+(legalConds[cond]+2)+" (start count from 1)";
										success = false;
									}
								}
							}
						}
					}
				}
				// add new row:
				inData.addRow(probeID, symbol, dataRow);
				// After any error sets success false, later detection rows are not added, and the
				// per-condition counts are not stored at the end.
				if (detectionCalls && inData instanceof MatrixDataWithDetection && success) {
					((MatrixDataWithDetection) inData).addDetectionRow(detectionRow,probeID);
				}
				// dataLine counts data rows only, while lineCount counts file lines and gives the
				// 1-based line numbers in error messages.
				dataLine++;
				lineCount++;
				if (previewOnly && lineCount > PREVIEW_SIZE) break;
				if (lineCount<PREVIEW_SIZE+1) {
					previewLines.add(line);
				}
			}
			if (detectionCalls && inData instanceof MatrixDataWithDetection && success) {
				((MatrixDataWithDetection)inData).setDetCallsCondStat(detectionCondCount);
			}
			inData.setNegativesFound(foundNegatives); 
			System.out.println(dataLine+" data lines read");
			System.out.println(missingCount+" missing values");
		}
		catch (IOException eof) {eof.printStackTrace(); success = false;}
		catch (Exception e) {e.printStackTrace();success = false;}
		catch (Error e) {e.printStackTrace();success = false;}
		finally {
			OutputUtilities.closeQuietly(bfr);
		}
		fileCode += 0;
	}

	public String getFileName() {
		return dataFileName;
	}
	public int getFirstDataRowNum() {
		return firstDataRowNum;
	}
	public int getFirstDataColNum() {
		return firstDataColNum;
	}
	public int getGeneIdColumn() {
		return probeIdColNum;
	}
	public int getGeneSymbolColumn() {
		return geneSymbolColNum;
	}
	public int getNumOfGenes() {
		return numOfGenes;
	}
	public int getNumOfConds() {
		return numOfConds;
	}
	public Vector<String> getPreviewRows() {
		return previewLines;
	}
	public boolean getSuccess() {
		return success;
	}
	/**
	 * Copies a ParsingConfig, mapping its geneIdColNum to probeIdColNum; missing-value settings
	 * are not part of it.
	 */
	public void updateParser (ParsingConfig pc)
	{
		this.delimiter=pc.delimiter;
		this.headerRowNum=pc.headerRowNum;
		this.firstDataRowNum=pc.firstDataRowNum;
		this.firstDataColNum=pc.firstDataColNum;
		this.probeIdColNum=pc.geneIdColNum;
		this.geneSymbolColNum = pc.geneSymbolColNum;
		this.forbiddenStrsInColNames=pc.forbiddenStrsInColNames;
		this.compression=pc.compression;
		this.detectionCalls=pc.detectionCalls;
	}

	/**
	 * Same copy as the ParsingConfig overload, with each layout setting passed as its own
	 * argument.
	 */
	public void updateParser (String inDelimiter, int inHeaderRowNum, int inFirstDataRowNum,
			int inFirstDataColNum, int inGeneIdColNum, int inGeneSymbolColNum, String[] inForbiddenStrsInColNames,
			int inCompression, boolean inDetectionCalls) {
		this.delimiter=inDelimiter;
		this.headerRowNum=inHeaderRowNum;
		this.firstDataRowNum=inFirstDataRowNum;
		this.firstDataColNum=inFirstDataColNum;
		this.probeIdColNum=inGeneIdColNum;
		this.geneSymbolColNum = inGeneSymbolColNum;
		this.forbiddenStrsInColNames=inForbiddenStrsInColNames;
		this.compression=inCompression;
		this.detectionCalls=inDetectionCalls;
	}

	/**
	 * In here all the different compression types are handled and returned a reader. 
	 * @param filename file name to open reader on
	 * @return BufferedReader object constructed on file.
	 * @throws IOException 
	 */
	protected BufferedReader openReader(String filename) throws IOException
	{
		if (compression==UNCOMPRESSED)
			return OutputUtilities.openInput(filename);
		else if (compression==ZIP_FILE)
			return OutputUtilities.openZipInput(filename);
		else if (compression==GZIP_FILE)
			return OutputUtilities.openGZipInput(filename);
		else
			// unknown...
			throw new IllegalStateException("Unknown compression type!");
	}
	/**
	 * Columns that are forbidden by name, the ID column, the symbol column and those before
	 * firstDataColNum are skipped one at a time; each accepted column advances by jump. Example
	 * with default columns and detection calls: header ID, Sym, a, a_call, b, b_call gives
	 * legalConds {2, 4}, titles {a, b} and returns 6.
	 */
	protected int scanHeader(String headerLine)
	{
		Vector<Integer> legalCondsVec = new Vector<Integer>();
		String[] splitedLine = Strings.split(headerLine,this.delimiter);
		int jump = 1;
		if (this.detectionCalls) jump = 2;
		
		Vector<String> vCondTitles = new Vector<String>();
		
		int i = 0;
		while(i < splitedLine.length){
			boolean legalCond = true;
			// forbiddenStrsInColNames is null until updateParser sets it, and this loop reads its
			// length; empty entries are ignored.
			for (int j = 0; j < this.forbiddenStrsInColNames.length; j++) {
				if (!this.forbiddenStrsInColNames[j].equals(""))
					if (splitedLine[i].indexOf(this.forbiddenStrsInColNames[j]) >= 0) {
						legalCond = false;
						break;	
					}
			}
			if (!legalCond) {i++; continue;}
			if ((i==this.geneSymbolColNum - 1) || (i==this.probeIdColNum - 1) || (i < this.firstDataColNum -1)) {
				i++;
				continue;
			}
			legalCondsVec.add(new Integer(i));
			vCondTitles.add(splitedLine[i].trim());
			i = i+jump;
		}
		
		this.cTitles = new String[vCondTitles.size()];
		Iterator<String> titles = vCondTitles.iterator();
		int titleCount = 0;
		while(titles.hasNext()) {
			this.cTitles[titleCount++] = titles.next();
		}		
		this.legalConds = new int[legalCondsVec.size()];
		for (int k = 0; k < this.legalConds.length; k++)
			this.legalConds[k] = legalCondsVec.get(k);
		this.numOfConds = this.legalConds.length;
		// Counts all header cells, not only conditions, so parseData's row buffer is as wide as
		// the header.
		return splitedLine.length;
	}

	public String getErrMessage() {
		return errMessage;
	}

	public int getFileCode() {
		return fileCode;
	}

	/**
	 * A negative value here also sets the negatives flag whenever a missing cell is seen.
	 */
	public void setMissingValDef(float missingValDef) {
		this.missingValDef = missingValDef;
	}
	
	/**
	 * 0-based column indexes from the last header scan, aligned with the condition titles; null
	 * before any parse.
	 */
	public int[] getLegalConds() {
		return legalConds;
	}
}
