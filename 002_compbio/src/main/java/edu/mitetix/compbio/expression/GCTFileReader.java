/*
 * Reads a tab-separated expression file into a MatrixData, using column positions that scanHeader
 * and the ExpressionFileReader base class supply. The first line is skipped, and the second must
 * begin with two tab-separated integers. The third line holds the headings; lines are then skipped
 * until firstDataRowNum is reached, and every later line becomes one data row. Cells that fail to
 * parse become negative infinity, the outcome is left in success and errMessage, and the first
 * lines are kept in previewLines.
 */
package edu.mitetix.compbio.expression;

import edu.mitetix.compbio.ds.MatrixData;
import edu.mitetix.compbio.expression.util.ExpressionFileReader;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.Strings;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Calendar;
import java.util.Vector;

import javax.swing.JOptionPane;

public class GCTFileReader extends ExpressionFileReader {

	public GCTFileReader(){
		// This reader rejects no column name.
		forbiddenStrsInColNames = new String[0];
	}
	
	public void parseData(String inRawFileName, MatrixData inData, boolean previewOnly) {
		
		BufferedReader br = null;
		int numOfGenes = 0;
		int lineCount = 0;

		// Every status field is reset here, so one reader can parse several files in turn.
		inData.clear();
		previewLines = new Vector<String>();
		success = true;
		foundNegatives = false;
		initTime = Calendar.getInstance().getTimeInMillis();
		dataFileName = inRawFileName;
		
		System.out.println("Parsing file "+inRawFileName);
		try {
			br = OutputUtilities.openInput(inRawFileName);
			String line = br.readLine();		
			line = br.readLine();
			// TODO: check that the line has 2 integers
			numOfGenes = Integer.parseInt(line.split("\t")[0]);
			Integer.parseInt(line.split("\t")[1]);
			
			// Read headings
			line = br.readLine();
			previewLines.add(line);
			lineCount++;
			int colCount = scanHeader(line.trim());

			inData.setConditionTitles(cTitles);
			String[] splitted = new String[colCount];
			
			// Jump to the header line
			while (lineCount < firstDataRowNum - 1) {
				line = br.readLine();
				if (line == null) {
					success = false;
					errMessage = "Header line not found";
					break;
				}
				previewLines.add(line);
				lineCount++;
			}
			int dataLine = 0;
			int missingCount = 0;
			line = "";
			while (line != null) {
				line = br.readLine();
				if (line == null) break;
				// Cells go into the fixed buffer sized from the header's column count.
				Strings.splitIntoBuffer(line, delimiter, splitted);
				String symbol = ""; 
				// The symbol and probe ID column numbers are 1-based, while legalConds holds
				// 0-based indices into splitted. A symbol column of 0 leaves the symbol empty.
				if (geneSymbolColNum > 0) 
					symbol = splitted[geneSymbolColNum-1];
				
				String id = splitted[probeIdColNum-1];
				
				float[] dataRow = new float[numOfConds];
				for (int cond=0; cond<legalConds.length; cond++) {
					try {
						dataRow[cond] = Float.valueOf(splitted[legalConds[cond]]).floatValue();
						// Once a negative is seen, the test is skipped for the rest of the file.
						if (!foundNegatives) 
							foundNegatives |= dataRow[cond] < 0;
					}
					catch (NumberFormatException exp) {
						String str = splitted[legalConds[cond]];
						// Empty cells and the text "null" count as missing without error. Any
						// other text that fails to parse also becomes missing but marks the parse
						// as failed. The message gives lineCount before this row is counted and
						// the condition index, not the file column.
						if (str != null && !"".equals(str) && !"null".equalsIgnoreCase(str)) {
							errMessage = "Non-float number in line "+lineCount+
							" column "+cond;
							success = false;
						}
						dataRow[cond] = Float.NEGATIVE_INFINITY;
						missingCount++;
					}
				}
				
				inData.addRow(id,symbol,dataRow);
				dataLine++; lineCount++;
				
				// Worked count with no skipped lines: the header makes lineCount 1, and data rows
				// take it from 2 to 20 and are kept for preview, 19 rows. The row that reaches 21
				// is still added to inData, so preview mode loads 20 rows.
				if (previewOnly && lineCount > 20)
					break;
				if (lineCount < 21)
					previewLines.add(line);
			}
			inData.setNegativesFound(foundNegatives);
			System.out.println(dataLine+ " data lines read containing "+inData.sizeConditions()+" conditions");
			System.out.println(missingCount+ " missing values");
		} 
		catch (IOException eof) {
			eof.printStackTrace();
			JOptionPane.showMessageDialog(null, "Error reading File: "+dataFileName+"\n"+
					"IO error encountered." , "File Input Error", 
					JOptionPane.ERROR_MESSAGE);
		}
		finally {
			if (br != null) {
				try { br.close(); } catch (IOException e) { e.printStackTrace(); }
			}
		}
	}
}
