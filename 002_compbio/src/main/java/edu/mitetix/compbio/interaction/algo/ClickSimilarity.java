/*
 * Runs the external Click program on a similarity matrix. operate writes the matrix to
 * tempSimIn.sim, then writes a parameter file that points Click at input and output prefixes in
 * the working directory. It then launches Click, echoes its output, and throws if Click exits with
 * a nonzero code.
 */
package edu.mitetix.compbio.interaction.algo;

import edu.mitetix.compbio.ds.SimilarityMatrix;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

public class ClickSimilarity {
	protected int[] probeToClustMap;
	protected int[] clusterSizes;

	public static final int SINGLETON_FLAG = 7000;

	protected float homogeno;

	protected SimilarityMatrix simMat;

	public ClickSimilarity(SimilarityMatrix simMat, float homogeno) {
		this.simMat = simMat;
		this.homogeno = homogeno;

	}

	public boolean operate() throws IOException {
		// 1. write similarity matrix in Click format
		simMat.writeInClickFormat("tempSimIn.sim");
		String filename = "clickSimParams.txt";

		// 2. write params file
		System.out.println("Generating params file: "
				+ filename);
		FileWriter out = new FileWriter(filename);
		out.write("DATA_TYPE" + "\n");
		out.write("SD" + " \n");
		out.write("INPUT_FILES_PREFIX" + "\n" + System.getProperty("user.dir") + "/"
				+ "tempSimIn" + " \n");
		out.write("OUTPUT_FILE_PREFIX" + "\n" + System.getProperty("user.dir") + "/"
				+ "tempSimOut" + " \n");
		out.flush();
		out.close();
		// 3. run click
		Runtime runtime = Runtime.getRuntime();
		Process prcs = null;
		String cmd;
		String osName = System.getProperty("os.name");
		// os.name must equal Linux or Unix exactly to use the perl wrapper; any other value runs
		// click.exe directly.
		if (osName.equals("Linux") || osName.equals("Unix")) {
			cmd = new String("perl run.pl click.exe " + "\"" + filename + "\"");
		} else {
			cmd = "click.exe" + " " + "\"" + filename + "\"";
		}
		prcs = runtime.exec(cmd);
		InputStreamReader isr = new InputStreamReader(prcs.getInputStream());
		BufferedReader br = new BufferedReader(isr);
		String line;
		// Standard output is read to its end before waitFor, so the child cannot stall on a full
		// pipe.
		while ((line = br.readLine()) != null) {
			System.out.println(line);
		}
		try {
			// On a nonzero exit, only the first line of standard error goes into the exception
			// message.
			if (prcs.waitFor() != 0) {
				isr = new InputStreamReader(prcs.getErrorStream());
				br = new BufferedReader(isr);
				line = br.readLine();
				throw new IllegalStateException(
						"Error while running Click:" + line);
			}

		} catch (InterruptedException exp) {
			exp.printStackTrace();
		}
		System.out.println("Click executed successfully");

		return true;
	}

}
