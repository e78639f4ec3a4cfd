/*
 * Fills missing matrix values by running an external Perl script that drives R for k-NN
 * imputation, then reads the filled matrix back. operate writes the matrix to a tab-separated file
 * with NA for missing values. It then starts the script with the R path, script path, base
 * directory and log path, and waits on it through ExternalProcessHandler with the shared
 * cancellation flag. Finally it parses the output file into resMatrix. On a failure after the
 * input file is registered, it sets errMsg, deletes the temp files and returns false.
 */
package edu.mitetix.compbio.algorithm;

import edu.mitetix.compbio.expression.ds.FloatMatrix;
import edu.mitetix.compbio.expression.util.ExpressionFileWriter;
import edu.mitetix.compbio.util.Strings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * An algorithm for missing values imputation based on k-NN method,
 * run through an external R script.
 *
 */
public class KNNAlgo extends MatrixDataAlgo{
	
	/**
	 * baseDir is prepended to these names and to the script paths with no separator added, so it
	 * must end with its own separator.
	 */
	public static final String MATRIX_FILE_NAME = "knnInput.txt";
	
    public static final String RES_FILE_NAME = "knnOutput.txt";
	    
    private FloatMatrix resMatrix;

    private String      baseDir;

    private String      rExePath;

	public KNNAlgo(String inBaseDir, String inRExeLoc)
    {
        baseDir = inBaseDir;
        rExePath = inRExeLoc;
    }
  
    public boolean operate()
    {
        boolean superRes = super.operate();
        if (!superRes)
        {
            return false;
        }        
        
        // When there are no missing values nothing runs and resMatrix stays null, so getResMatrix
        // can return null.
        if (!matrix.containsMissingVals())
        {
            return true;
        }
        
        if (cancelled.getValue())
        {
            errMsg = "Operation cancelled";
            return false;
        }
        
        if (!writeMatrix(baseDir + MATRIX_FILE_NAME))
        {
            errMsg = "Failed writing matrix file";
            return false;
        }

        // Add to tmp files list, so they get deleted if an exception is thrown.
        tempFileNames.add(baseDir + MATRIX_FILE_NAME);
        
        if (cancelled.getValue())
        {
            errMsg = "Operation cancelled";
            super.deleteTmpFiles();
            return false;
        }
            
        try 
        {    	    
            String rScriptPath = baseDir + "RScripts/Impute.R";
            Runtime r =  Runtime.getRuntime();
            File directory = new File(baseDir); 
            // The arguments go in this order: the Perl wrapper, the R executable, the R script,
            // the working base directory and the R log file.
            String [] cmd = new String[6];
            cmd[0] = "perl";
            cmd[1] = baseDir + "RScripts/knn.pl";
            cmd[2] = rExePath;     
            cmd[3] = rScriptPath;       
            cmd[4] = baseDir;
            cmd[5] = baseDir + "RScripts/rLog.txt";       
        
            System.out.println(cmd);
            Process prcs = r.exec(cmd); 
            ExternalProcessHandler handler = new ExternalProcessHandler(prcs);
            handler.setCancelled(cancelled);
            handler.setNumberOfStreamReadTrials(10);
            // A false result from monitor is treated as a failed run.
            if(!handler.monitor(null))
            {
                errMsg = "Missing values estimation via external script failed";
                super.deleteTmpFiles();
                return false;
            }
        }
        catch (Exception e)
        {    
            e.printStackTrace();
            errMsg = "Missing values estimation via external script failed";
            super.deleteTmpFiles();
            return false; 
        }

        fireOutStreamText("Reading output file");
        String outFileName = baseDir + RES_FILE_NAME;
    
        if(!readOutputFile(outFileName))
        {
            errMsg = "Failed reading output file";
            super.deleteTmpFiles();
            return false;
        }
    
    return true;
    }
        
    private boolean writeMatrix(String fileName)
    {
        ExpressionFileWriter writer = new ExpressionFileWriter();
        // Missing values are written as NA, the token R reads as missing; the header holds only
        // condition names, and no symbol column is written.
        writer.setMissingValStr("NA");
        writer.setWriteOnlyCondNamesInHeader(true);
        writer.setWriteSymbolCol(false);
        // A zero result from writeData is taken as failure.
        if (writer.writeData(fileName, matrix) == 0)
        {
            errMsg = "Failed writing data into file";
            return false;
        }
        
        return true;
    }    
    
    private boolean readOutputFile(String fileName)
    {
    	BufferedReader bfr = null;
    	
    	try
        {
    	    int cols = matrix.sizeConditions();
    	    int rows = matrix.sizeProbes();
    	    // The result has the same shape as the input matrix.
    	    resMatrix = new FloatMatrix(rows, cols);
            FileReader fis = new FileReader(fileName);
            bfr = new BufferedReader(fis);
            String line;
            
            System.out.println("Parsing file " + fileName);    

            // Read header line
            line = bfr.readLine();
            if (line == null)
            {
                errMsg = "Header line not found";
                return false;
            }


            // One slot holds the leading row label and one slot each condition; token 0 is skipped
            // during parsing.
            String [] splitted = new String[cols + 1];

            int row = 0;
            while ((line = bfr.readLine()) != null)
            {
                // split result file lines
                Strings.splitIntoBuffer(line, "\t", splitted);

                float[] dataRow = new float[cols];
                
                for (int cond = 0; cond < dataRow.length; cond++)
                {
                	try
                    {
                		// For example, the line "g1\t0.5\t1.2" with two conditions gives [0.5,
                		// 1.2].
                		dataRow[cond] = Float.valueOf(splitted[cond + 1]).floatValue();
                	}
                	catch (NumberFormatException exp)
                    {
                        String badToken = splitted[cond + 1];
                        errMsg = "Non-float number detected in imputation res file";
                        return false;
                    }                        
                }

                // Rows are stored in file order, starting at 0.
                resMatrix.setDataRow(dataRow, row++);
            }

            return true;
        }
        catch (IOException writeProblem)
        {
            // We cannot read the output file
            writeProblem.printStackTrace();
            return false;
        }    
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
        finally
        {
            // Closes the reader on every path, including the early returns inside the try block.
            if (bfr != null)
            {
                try
                {
                    bfr.close();
                }
                catch (IOException closeProblem)
                {
                    closeProblem.printStackTrace();
                }
            }
        }
    }
    
    public FloatMatrix getResMatrix()
    {
        return resMatrix;
    }
}
