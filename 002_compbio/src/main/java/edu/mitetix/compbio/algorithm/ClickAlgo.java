/*
 * Clusters the matrix probes by running an external CLICK executable. It writes the data and a
 * parameters file under baseDir, then starts baseDir + "click.exe" with the parameters file. It
 * polls the process until it exits or the cancelled flag is set, then parses the solution file
 * into probeToClustMap, numOfClusters and clusterSizes. Each file it creates or expects is added
 * to tempFileNames, so deleteTmpFiles removes it on the exit paths that follow. Process stdout
 * lines go to the output listeners, and the first stderr line becomes the error message.
 */
package edu.mitetix.compbio.algorithm;

import edu.mitetix.compbio.expression.util.ExpressionFileWriter;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

public class ClickAlgo extends ClusteringAlgo {
	public static final String INPUT_EXP_HOMOGENEITY = "Expected mean homogeneity";
	
	/**
	 * The solution file is outFilePrefix plus this suffix; with baseDir "/tmp/" it is
	 * "/tmp/clickOutput.res.sol".
	 */
	private static final String OUT_FILE_SUFFIX = ".res.sol";
	private static final String IN_FILE_SUFFIX = ".orig";
	private static final float EPSILON = (float) 0.0;

	/** Minimum number of conditions in the data */
	public static final int MIN_CONDITIONS_NUM = 2;

	/** Minimum number of probes in the data. */
	public static final int MIN_PROBE_NUM = 15;

	/** Expected mean homogeneity input parameter. */
	private float expMeanHom = -1;

	/**
	 * Base directory of clustering algorithm's programs.
	 */
	private String baseDir = "";

	@Override
	public boolean operate() {

		// Input extraction runs here, which sets expMeanHom before the parameters file is written.
		boolean res = super.operate();
		if (!res) {
			return false;
		}

		Process prcs = null;
		try {
			// File names are fixed, so every run that uses the same baseDir reuses the same files.
			String fileNamePrefix = baseDir + "clickInputFile";
			String dataFileName = fileNamePrefix + IN_FILE_SUFFIX;

			ExpressionFileWriter writer = new ExpressionFileWriter();
			res = writer.writeDataInClickFormat(dataFileName, matrix, true);
			if (!res) {
				errMsg = "Failed writing data into file";
				return false;
			}

			// The data file is registered for deletion only after it was written successfully.
			this.tempFileNames.add(dataFileName);

			String paramsFileName = baseDir + "clickParams.txt";
			String outFilePrefix = baseDir + "clickOutput";

			res = writeParamsFile(paramsFileName, fileNamePrefix, outFilePrefix);

			if (!res) {
				errMsg = "Failed writing parameters file";
				res = super.deleteTmpFiles();
				return false;
			}

			this.tempFileNames.add(paramsFileName);

			// Check if cancelled
			if (cancelled.getValue()) {
				super.deleteTmpFiles();
				return false;
			}

			System.getProperty("os.name");

			
				// Passing an argument array runs the program directly, with no shell splitting of
				// the paths.
				String[] cmdArgs = { baseDir + "click.exe", paramsFileName };
			
			prcs = Runtime.getRuntime().exec(cmdArgs);

			InputStreamReader isr = new InputStreamReader(prcs.getInputStream());
			BufferedReader br = new BufferedReader(isr);
			BufferedReader errBr = new BufferedReader(new InputStreamReader(prcs.getErrorStream()));
			String firstErrLine = null;

			// These files are derived from the input prefix and registered before polling, so
			// cancellation and error paths delete them too.
			this.tempFileNames.add(fileNamePrefix + ".co.fpn");
			this.tempFileNames.add(fileNamePrefix + ".co.sim");
			this.tempFileNames.add(fileNamePrefix + ".co.distrib");

			// -1000 means "still running": exitValue throws IllegalThreadStateException while the
			// process is alive, and the catch resets the value to -1000.
			int exitValue = -1000;

			while (true) {
				if (cancelled.getValue()) {
					break;
				}
				// Each 100 ms pass forwards at most one ready stdout line but drains all ready
				// stderr lines, keeping only the first.
				Thread.sleep(100);

				if (br.ready()) {
					String strLine = br.readLine();
					super.fireOutStreamText(strLine);
				}

				while (errBr.ready()) {
					String errLine = errBr.readLine();
					if (firstErrLine == null) {
						firstErrLine = errLine;
					}
				}

				// Check if process has ended and get its exit status
				exitValue = -1000;
				try {

					exitValue = prcs.exitValue();
				} catch (IllegalThreadStateException itse) {
					exitValue = -1000;
				}

				if (exitValue != -1000) {
					break;
				}
			}

			// Kill process if cancelled
			if (cancelled.getValue()) {
				// The loop exits on cancellation while the process may still run, so it is killed
				// before the files are removed.
				prcs.destroy();
				super.deleteTmpFiles();
				return false;
			}

			if (exitValue != 0) {
				// If no stderr line was caught while polling, one more is read after exit; this
				// may be null, which gives "Error while running Click: null".
				if (firstErrLine == null) {
					firstErrLine = errBr.readLine();
				}
				errMsg = "Error while running Click: " + firstErrLine;
				super.deleteTmpFiles();
				return false;
			}

			String outFileName = outFilePrefix + OUT_FILE_SUFFIX;
			// Registered before parsing, so the solution file is deleted whether reading succeeds
			// or fails.
			tempFileNames.add(outFileName);

			// Check if cancelled
			if (cancelled.getValue()) {
				super.deleteTmpFiles();
				return false;
			}

			if (!readClickOutput(outFileName)) {
				errMsg = "Failed reading CLICK output file " + outFileName;
				super.deleteTmpFiles();
				return false;
			}

			// Results are already in memory, so every temporary file, the solution file included,
			// can now be removed.
			super.deleteTmpFiles();

			return true;
		} catch (IOException ioe) {

			ioe.printStackTrace();
			errMsg = ("IO exception during Click operation" + ioe);
			if (prcs != null) {
				prcs.destroy();
			}
			super.deleteTmpFiles();
			return false;
		} catch (InterruptedException ie) {

			ie.printStackTrace();
			errMsg = ("External process interrupted " + ie);
			if (prcs != null) {
				prcs.destroy();
			}
			super.deleteTmpFiles();
			return false;
		} finally {
			// Runs on every return; before exec, prcs is still null and nothing is closed.
			if (prcs != null) {
				OutputUtilities.closeQuietly(prcs.getInputStream());
				OutputUtilities.closeQuietly(prcs.getErrorStream());
				OutputUtilities.closeQuietly(prcs.getOutputStream());
			}
		}
	}

	/**
	 * baseDir is joined to file names with no separator, so "/tmp" would give
	 * "/tmpclickInputFile.orig"; an empty value uses the working directory.
	 */
	public ClickAlgo(String inBaseDir) {
		baseDir = inBaseDir;
	}

	@Override
	protected void defineInputConstraints() {
		super.defineInputConstraints();

		// Bounds are -1 to 1, but writeParamsFile emits HOMOGENEITY only for 0 to 1, so negative
		// values leave it to CLICK.
		input.setFloatParam(ClickAlgo.INPUT_EXP_HOMOGENEITY, -1, 1, true);
	}

	@Override
	protected boolean extractInput() {
		if (!super.extractInput()) {
			return false;
		}

		expMeanHom = input.getFloatVal(ClickAlgo.INPUT_EXP_HOMOGENEITY);
		return true;
	}

	/**
	 * Write click input parameters to file.
	 * 
	 * @param paramsFileName
	 *            - the name of the file to write to
	 * @param dataFilePrefix
	 *            - prefix of the click input data files
	 * @param outFilePrefix
	 *            - prefix of the click output files
	 * @return true if writing parameters file was successful, and false
	 *         otherwise.
	 */
	private boolean writeParamsFile(String paramsFileName,
			String dataFilePrefix, String outFilePrefix) {
		// try-with-resources closes the writer, and any exception makes the method return false.
		// Each keyword is written on its own line, followed by its value.
		try (FileWriter out = new FileWriter(new File(paramsFileName))) {
			String line;

			line = "DATA_TYPE\n";
			out.write(line);
			line = "FP \n";
			out.write(line);

			line = "INPUT_FILES_PREFIX\n" + dataFilePrefix + " \n";
			out.write(line);

			line = "OUTPUT_FILE_PREFIX\n" + outFilePrefix + " \n";
			out.write(line);

			line = "SIMILARITY_TYPE\nCORRELATION \n";
			out.write(line);

			// For 0.8 this appends "HOMOGENEITY\n0.8 "; for -1 the section is left out.
			if (expMeanHom >= 0 && expMeanHom <= 1) {
				line = "HOMOGENEITY\n" + expMeanHom + " ";
				out.write(line);
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Read results file produced by click.
	 * 
	 * @param filename
	 *            - name of the file to read
	 * @return true if successful read was made of the file, and false otherwise
	 */
	private boolean readClickOutput(String filename) {
		String strLine;
		String probeID;
		int cluster;
		int probeIndex;

		int probeCount = matrix.sizeProbes();

		// Each probe starts at 0, the singleton mark, so probes absent from the file or listed
		// under unknown IDs stay singletons.
		probeToClustMap = new int[probeCount];
		for (int i = 0; i < probeCount; i++) {
			probeToClustMap[i] = 0;
		}

		try (BufferedReader bfr = new BufferedReader(new FileReader(filename))) {

			while ((strLine = bfr.readLine()) != null) {

				// A line is expected to hold a probe ID and then an integer cluster number. A
				// blank or short line throws, the catch returns false, and the map is left partly
				// filled.
				StringTokenizer strToken = new StringTokenizer(strLine);
				probeID = strToken.nextToken();
				cluster = Integer.parseInt(strToken.nextToken());

				probeIndex = matrix.getProbeIndex(probeID);
				// IDs that are not in the matrix are skipped.
				if (probeIndex >= 0) {
					probeToClustMap[probeIndex] = cluster;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		// The cluster count is the highest cluster number, and clusterSizes is indexed by that
		// number, with slot 0 counting singletons. For example, a map {0,1,2,1} gives 2 clusters
		// and sizes [1,2,1].
		numOfClusters = VecCalc.getMax(probeToClustMap);
		clusterSizes = new int[numOfClusters + 1];
		for (int i = 0; i < probeCount; i++) {
			clusterSizes[probeToClustMap[i]]++;
		}

		return true;
	}

}
