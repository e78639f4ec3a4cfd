/*
 * Runs the ISA biclustering through an external R script and loads its results. operate writes the
 * matrix to isaInputFile.txt in baseDir, starts R with the command from getScriptCmd, and waits on
 * the process through ExternalProcessHandler using the shared cancel flag. It then calls
 * readISAOutput to fill bicScores, bicToProbesMap and bicToCondsMap from three text files in the
 * same directory. The input and output files are added to tempFileNames so the inherited deletion
 * step can remove them.
 */
package edu.mitetix.compbio.algorithm;

import edu.mitetix.compbio.expression.util.ExpressionFileWriter;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.StringTokenizer;

/**
 * Class that handles the run and activation of ISA
 */

public class ISAAlgo extends BiclusteringAlgo {
   /**
    * Absolute working directory ending in a separator; the script, input, log and output files are
    * all resolved against it.
    */
   private String baseDir = "";
   private String rLoc; // R location
   private boolean auto_install;

   static final String BIC_SCORES_OUTPUT_FILENAME = "isa_scores.txt";
   static final String BIC_ROWS_OUTPUT_FILENAME = "isa_rows.txt";
   static final String BIC_COLS_OUTPUT_FILENAME = "isa_cols.txt";

   /**
    * A relative directory is resolved to an absolute path against the process's current working
    * directory.
    */
   public ISAAlgo(String inBaseDir, String inRLoc, boolean inRauto_install) {
      baseDir = inBaseDir;

      File dir = new File(baseDir);
      baseDir = dir.getAbsolutePath();
      // The system's separator is appended, so the input file is written inside baseDir.
      if (!baseDir.endsWith("\\") && !baseDir.endsWith("/")) {
         baseDir = baseDir + File.separator;
      }
      rLoc = inRLoc;
      auto_install = inRauto_install;
   }

   public boolean operate() {
      if (!super.operate()) // handles basic problems and validates parameters
         return false;

      try {
         // write the input data to a file
         String inputFilePath = baseDir + "isaInputFile.txt";
         ExpressionFileWriter writer = new ExpressionFileWriter();
         writer.setWriteSymbolCol(false);
         // A return code of 0 from writeData is treated as a failed write.
         int fileCode = writer.writeData(inputFilePath, matrix);

         if (fileCode == 0) {
            errMsg = "Failed writing data into file";
            return false;
         }

         // check for cancel
         if (cancelled.getValue()) {
            super.deleteTmpFiles();
            return false;
         }

         // Only the input file is registered here; the three result files join the list after
         // monitor returns true.
         tempFileNames.add(inputFilePath);

         // create the process that runs ISA
         Runtime runtime = Runtime.getRuntime();
         boolean windows = ExternalProcessHandler.isWinOS();
         String[] runCmd = getScriptCmd(windows, baseDir, inputFilePath);
         File dir = new File(baseDir);
         System.out.println(Arrays.toString(runCmd));
         System.out.println(baseDir);
         // A null environment makes the child inherit this process's environment; baseDir is its
         // working directory.
         Process prcs = runtime.exec(runCmd, null, dir);

         super.fireOutStreamText("Running Biclustering Algorithm, please wait...");

         // use the monitor to wait for the process
         ExternalProcessHandler handler = new ExternalProcessHandler(prcs);
         handler.setCancelled(cancelled);
         // A false result covers both failure and cancellation; either way the temporary files are
         // removed and errMsg is set.
         if (!handler.monitor(null)) { // failed or cancelled
            super.deleteTmpFiles();
            errMsg = "Error while running ISA";
            return false;
         }

         tempFileNames.add(baseDir + BIC_SCORES_OUTPUT_FILENAME);
         tempFileNames.add(baseDir + BIC_ROWS_OUTPUT_FILENAME);
         tempFileNames.add(baseDir + BIC_COLS_OUTPUT_FILENAME);

         // read the biclusters
         if (!readISAOutput()) {
            errMsg = "Failed reading samba output file";
            super.deleteTmpFiles();
            return false;
         }

         if (!deleteTmpFiles())
            super.fireOutStreamText("Failed deleting temporary files");
         return true;
      }
      catch (Exception e) {
         e.printStackTrace();
         errMsg = "Error while running ISA - " + e.getMessage() + "\n";
         return false;
      }
   }

   // create run command according to the operation system
   private String[] getScriptCmd(boolean windows, String inScriptsDirPath,
         String inMatrixFilePath) {
      // All separators become backslashes for the Windows command; the Unix branch turns them back
      // into slashes.
      inScriptsDirPath = inScriptsDirPath.replace('/', '\\');
      String rScriptPath = inScriptsDirPath + "ISA.R";
      String inputFilePath = inScriptsDirPath + "isaInputFile.txt";

      // Passed to the script as the text "true" or "false".
      String autoInstallStr = new Boolean(auto_install).toString();

      String[] cmd;
      if (windows) { // windows
         // Input is always baseDir/isaInputFile.txt, matching the path written in operate.
         // cmd /c carries out the redirections, which exec alone would pass on as plain arguments.
         cmd = new String[] { "cmd", "/c", rLoc, "--no-save", autoInstallStr,
               "<" + rScriptPath, inputFilePath,
               ">" + inScriptsDirPath + "rLog.txt", "2>&1" };
      }
      else {// unix based
         inScriptsDirPath = inScriptsDirPath.replace('\\', '/');
         rScriptPath = inScriptsDirPath + "ISA.R";
         String plScriptPath = inScriptsDirPath + "runRscript.pl";
         // This also rewrites the baseDir field, so readISAOutput later builds its paths with
         // forward slashes.
         baseDir = baseDir.replace('\\', '/');
         cmd = new String[] { "perl", plScriptPath, rLoc, rScriptPath,
               autoInstallStr, inScriptsDirPath + "rLog.txt" };
      }

      return cmd;
   }

   // parse the result files
   private boolean readISAOutput() {
      BufferedReader bfr = null;
      try {
         // Scores file: one bicluster per line, with its number as the first token and its score
         // as the second. Reading stops at end of file or at the first empty line, and the number
         // of lines read sets how many biclusters exist.
         FileReader fis = new FileReader(baseDir + BIC_SCORES_OUTPUT_FILENAME);
         bfr = new BufferedReader(fis);
         String nextLine = bfr.readLine();

         // read biclusters scores
         int bicCount = 0;
         int bicInd;
         float score_i;
         ArrayList<Float> scoresArr = new ArrayList<Float>();

         while (nextLine != null && !nextLine.equals("")) {
            StringTokenizer strToken = new StringTokenizer(nextLine);
            strToken.nextToken(); // drop first element (bicluster number)
            score_i = (Float.valueOf(strToken.nextToken())).floatValue();
            scoresArr.add(score_i);
            nextLine = bfr.readLine();
            bicCount++;
         }
         bfr.close();
         fis.close();

         bicScores = new float[scoresArr.size()];
         for (int scoreInd = 0; scoreInd < bicScores.length; scoreInd++)
            bicScores[scoreInd] = (scoresArr.get(scoreInd)).floatValue();

         // Entries stay null for any bicluster that ends up with no rows or no columns.
         bicToCondsMap = new ArrayList[bicScores.length];
         bicToProbesMap = new ArrayList[bicScores.length];

         // read probes
         fis = new FileReader(baseDir + BIC_ROWS_OUTPUT_FILENAME);
         bfr = new BufferedReader(fis);
         nextLine = bfr.readLine();
         int rowInd = 0;

         // Each line of the rows file is one probe and carries one value per bicluster; a nonzero
         // value puts that row in the bicluster. E.g. with three biclusters, the line "0 1.5 0" at
         // row 4 adds 4 to bicluster 1 only. A line with too few tokens throws, and the catch
         // turns that into a false return.
         while (nextLine != null && !nextLine.equals("")) {
            StringTokenizer strToken = new StringTokenizer(nextLine);
            float val;

            for (bicInd = 0; bicInd < bicScores.length; bicInd++) {
               val = Float.parseFloat(strToken.nextToken());

               if (val != 0) {
                  if (bicToProbesMap[bicInd] == null)
                     bicToProbesMap[bicInd] = new ArrayList();
                  bicToProbesMap[bicInd].add(new Integer(rowInd));
               }
            }
            nextLine = bfr.readLine();
            rowInd++;
         }
         bfr.close();
         fis.close();

         // read conds
         fis = new FileReader(baseDir + BIC_COLS_OUTPUT_FILENAME);
         bfr = new BufferedReader(fis);
         nextLine = bfr.readLine();
         int colInd = 0;

         // The columns file has the same layout, with the line number giving the condition index.
         while (nextLine != null && !nextLine.equals("")) {
            StringTokenizer strToken = new StringTokenizer(nextLine);
            float val;

            for (bicInd = 0; bicInd < bicScores.length; bicInd++) {
               val = Float.parseFloat(strToken.nextToken());

               if (val != 0) {
                  if (bicToCondsMap[bicInd] == null)
                     bicToCondsMap[bicInd] = new ArrayList();
                  bicToCondsMap[bicInd].add(new Integer(colInd));
               }
            }
            nextLine = bfr.readLine();
            colInd++;
         }

         bfr.close();
         fis.close();
         return true;

      }
      catch (Exception e) {
         errMsg = "Failed reading ISA output files";
         return false;
      }
      finally {
         // Closes the last reader opened; closing a BufferedReader that is already closed has no
         // effect.
         OutputUtilities.closeQuietly(bfr);
      }
   }
}
