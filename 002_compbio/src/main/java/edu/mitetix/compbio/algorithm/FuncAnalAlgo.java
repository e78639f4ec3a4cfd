/*
 * Runs a gene set functional enrichment analysis by driving an external annotation program through
 * files. operate writes the gene sets and background set through GeneSetAlgo. It writes a
 * parameters file that points at the organism's annotation tables, runs the program under
 * ExternalProcessHandler and waits for its report. The raw report is filtered by corrected p-value
 * and by the chosen annotation sub-types into a second file. That file's entries become the
 * function names and fill one EnrichmentResult per gene set. The shared cancellation flag is
 * checked between steps, and files written along the way are added to tempFileNames before
 * deleteTmpFiles is called.
 */
package edu.mitetix.compbio.algorithm;

import edu.mitetix.compbio.pathway.EnrichmentResult;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * A Generic functional analysis algorithm
 */
public class FuncAnalAlgo extends GeneSetAlgo {
	
	/**
	 * Keys of the input parameters registered in defineInputConstraints and read in extractInput.
	 */
	public static final String FILES_LOC_INPUT = "Annotation files loaction";
	public static final String MAX_CLASS_SIZE_INPUT = "Max size of class to consider";
	public static final String ANNOT_SUB_TYPES_INPUT = "Annotation sub-types";
	public static final String BOOTSTRAPS_INPUT = "Number of iterations";
	
	/**
	 * Appended directly to baseDir, so baseDir needs a trailing separator.
	 */
	private static final String GENE_SETS_FILE_NAME = "funcAnalGeneSets.txt";
	private static final String BG_SET_FILE_NAME = "funcAnalBgSet.txt";
	private static final String RES_FILE_NAME = "funcAnalRes.txt";
	
	private String annotFilesLoc;
	private String baseDir="";
	/**
	 * Three flags indexed by PROCESS_ANNOT, FUNCTION_ANNOT and LOCATION_ANNOT; null until
	 * extractInput has run.
	 */
	private Boolean[] annotSubType; 
	private int maxClassSize;
	/**
	 * Works although DEF_BOOTSTRAPS is declared below, because a static final int with a constant
	 * value is a compile-time constant.
	 */
	private int bootstraps = DEF_BOOTSTRAPS;
	
	/**
	 * Distinct "name - GO term" strings of the enrichments that passed the p-value and sub-type
	 * filters; null until operate reaches that step.
	 */
	private String [] functionNames;
	
	/**
	 * One entry per gene set; set id n from the report is stored at index n - 1.
	 */
	private ArrayList<EnrichmentResult> enrichments;
	
	public final static int PROCESS_ANNOT = 0;
	public final static int FUNCTION_ANNOT = 1;
	public final static int LOCATION_ANNOT = 2;
	
	private static final int DEF_BOOTSTRAPS = 1000;
	
	/**
	 * 
	 * @param inBaseDir path to this algorithm's home directory (used to 
	 * find external scripts and auxiliary files, and to write temporary files)
	 */
	public FuncAnalAlgo(String inBaseDir) {
		super();
		baseDir = inBaseDir;
	}
	 
	
	@Override
	protected void defineInputConstraints() {
		super.defineInputConstraints();
		input.setStringParam(FILES_LOC_INPUT, 1, 1000, true);
		input.setIntegerParam(MAX_CLASS_SIZE_INPUT, 1, 100000, true);
		// BOOTSTRAPS_INPUT is the only parameter registered with false, and extractInput reads it
		// only when present, otherwise keeping DEF_BOOTSTRAPS.
		input.setIntegerParam(BOOTSTRAPS_INPUT, 100, 100000, false);
		input.setArrParam(ANNOT_SUB_TYPES_INPUT, 3, 3, true);
	}
	
	@Override
	protected boolean extractInput() {
		if (!super.extractInput()) {
			return false;
		}
		annotFilesLoc = input.getStrVal(FILES_LOC_INPUT);
		File path = new File(annotFilesLoc);
		if (!path.exists()) {
			errMsg = "Please make sure you have downloaded the specific organism data in to your 'organisms' directory\n" +
					"cannot find path " + annotFilesLoc;
			return false;
		}
		try {
			// The array must hold Boolean objects; any other array type makes the cast fail, and
			// the failure is reported through errMsg.
			annotSubType = (Boolean[]) input.getArrVal(ANNOT_SUB_TYPES_INPUT);
		} catch (ClassCastException cce) {
			errMsg = "Unexpected input in field " + ANNOT_SUB_TYPES_INPUT + " - " + cce;
			return false;
		}
		maxClassSize = input.getIntVal(MAX_CLASS_SIZE_INPUT);
		if (input.containsField(BOOTSTRAPS_INPUT)) {
			bootstraps = input.getIntVal(BOOTSTRAPS_INPUT);
		}
		return true;
	}
	
	/**
	 * Must run after functionNames is set and before readOutputFile, which fills these results by
	 * index.
	 */
	private boolean initDSs () {
		if (functionNames == null) {
			return false;
		}
		
		int numOfSets = geneSets.countSets();
		enrichments = new ArrayList<EnrichmentResult>();
		for (int i = 0; i < numOfSets; i++) {
			enrichments.add(new EnrichmentResult());
		}
				
		return true;
	}
	
	public String[] getFunctionNames() {
		return functionNames;
	}
	
	
	/**
	 * Writes a sectioned key=value parameter file for the external program. A missing organism
	 * table returns false with errMsg set, and the file keeps the lines written so far. A missing
	 * background file is thrown and caught here, so errMsg keeps its message while the method
	 * returns false.
	 */
	private boolean writeParamsFile (String inParamsFileName, String inBgSetFileName, 
			String inGeneSetsFileName, String inOutputFileName) {
		errMsg = "";
		try (FileWriter out = new FileWriter(inParamsFileName)) {
			out.write("[Random]\n");
			out.write("Seed=15\n");
			out.write("[Tables]\n");
			String filePath = annotFilesLoc + "/varob.txt";
			if (!new File(filePath).exists()) {
				errMsg = "Organism varob file was not found at " + annotFilesLoc + ".";
				return false;
			}
			out.write("varob=" + filePath + "\n");
			filePath = annotFilesLoc + "/annots/GO";
			if (!new File(filePath + "/goclskey.txt").exists() || 
				!new File(filePath + "/clsassoc.txt").exists()) {
				errMsg = "missing files in "+ filePath + " directory.";
				return false;
			}
			out.write("goclskey=" + filePath + "/goclskey.txt\n");
			// Letters are appended in the order F, P, U, so process plus location selects
			// clsassoc_PU.txt and all three select clsassoc_FPU.txt.
			String annotSubTypeStr = "_";
			if (annotSubType[FUNCTION_ANNOT]) {
				annotSubTypeStr += "F";
			} 
			if (annotSubType[PROCESS_ANNOT]) {
				annotSubTypeStr += "P";
			}
			if (annotSubType[LOCATION_ANNOT]) {
				annotSubTypeStr += "U";
			}
			
			out.write("clsassoc=" + filePath + "/clsassoc" + annotSubTypeStr + ".txt\n");
			// baseDir is joined without a separator here as well.
			out.write("GoTypeTab=" + baseDir + "gotypes.txt\n");
			
			if (!new File(inBgSetFileName).exists()) {
				errMsg = "Background set file" + inBgSetFileName + " was not found. ";
				throw new IOException(errMsg);
			}
			out.write("ChipOrfs=" + inBgSetFileName + "\n");
			
			out.write("SetsOrfs=" + inGeneSetsFileName + "\n");
			
			out.write("AnnotReport=" + inOutputFileName + "\n");
			
			out.write("[Goat]\n");
			out.write("ReportGeneList=1\n");
			out.write("BootstrapNum=" + bootstraps + "\n");
			out.write("MinClsSize=5\n");
			out.write("MaxClsSize=" + maxClassSize +"\n");
			out.write("MinClsInter=4\n");
			out.write("MaxPvToRep=1\n");
			out.write("FilterRedPVThres=0.05\n");
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * The external program writes its report to outputFileName plus "_tmp", and
	 * extractFuncNamesFromOutput later turns that report into outputFileName.
	 */
	private boolean callExternalScript(String outputFileName, String geneSetsFilePath, String bgSetFilePath) {
		try {
			
			String paramsFileName = baseDir + "TangoParams.txt";
			
			String[] cmd = {baseDir + "annot_sets.exe", paramsFileName};
			if (!writeParamsFile(paramsFileName, bgSetFilePath, geneSetsFilePath, outputFileName + "_tmp")) {
				errMsg = "Failed writing Tango parameters file " + errMsg;
				return false;
			}
			// Registered only after a successful write, so a failed write leaves the parameters
			// file out of the temporary list.
			tempFileNames.add(paramsFileName);
			
			Process prcs = Runtime.getRuntime().exec(cmd);
			ExternalProcessHandler handler = new ExternalProcessHandler(prcs);
			handler.setOutStreamListeners(this.outStreamListeners);
			// Sharing the flag lets a cancel set on this algorithm destroy the running process.
			handler.setCancelled(cancelled);
			// Ten trials allow about five seconds for each stream to show data.
			handler.setNumberOfStreamReadTrials(10);
			if (!handler.monitor(null)) {
				errMsg = "External process failed.";
				return false;
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	
	/**
	 * Parses the filtered report, one tab-separated line per enrichment: set id, function name,
	 * log10 raw p-value, log10 corrected p-value, an ignored field, an integer that is parsed and
	 * dropped, GO term, sub-type letter, then gene ids. errMsg is set before each stage, so a
	 * failure leaves the matching message. Only IOException is caught, so a malformed line throws
	 * to the caller.
	 */
	private boolean readOutputFile (String inOutFileName) {
		errMsg = "Failed opening file " + inOutFileName;
		try (BufferedReader bfr = new BufferedReader(new FileReader(inOutFileName))) {
			errMsg = "Failed reading file " + inOutFileName;
			String nextLine;
			StringTokenizer strToken;
			int setId;
			String func, GOTerm, annotSubTypeStr; 
			double rawPValExponent, correctedPValExponent, rawPVal, correctedPVal;
			HashSet<String> geneIDs;
			int i;
			int numOfSets = geneSets.countSets();
			while ((nextLine = bfr.readLine()) != null) {
				
				strToken = new StringTokenizer(nextLine, "\t");
				setId = Integer.parseInt(strToken.nextToken());

				func = strToken.nextToken();
				rawPValExponent = Double.parseDouble(strToken.nextToken());
				// The column holds base-10 exponents, so -3 gives 0.001; an exponent so small that
				// the power underflows to 0 is replaced by Float.MIN_VALUE, which keeps the raw
				// p-value positive.
				rawPVal = Math.pow(10, rawPValExponent);
				if (rawPVal == 0) {
					rawPVal = Float.MIN_VALUE;
				}
				correctedPValExponent = Double.parseDouble(strToken.nextToken());
				correctedPVal = Math.pow(10, correctedPValExponent);
				strToken.nextToken();
				Integer.parseInt(strToken.nextToken());
				GOTerm = strToken.nextToken();
				func += " - " + GOTerm;
				annotSubTypeStr = strToken.nextToken();
				if (!annotSubTypeMatch(annotSubTypeStr)) { 
					//ignore the information entailed in this enrichment result
					continue;
				}
				geneIDs = new HashSet<String>();
				while (strToken.hasMoreTokens()) {
					geneIDs.add(strToken.nextToken());
				}
				if (setId < 1 || setId > numOfSets) {
					i = 1;
				}
				
				// Set ids are 1-based, so set 1 is stored at index 0.
				EnrichmentResult enRes = enrichments.get(setId - 1);
				enRes.addEnrichment(func, correctedPVal, rawPVal, Double.NaN, geneIDs);
			}
		} catch (IOException e) {
			e.printStackTrace();
			System.out.println(e);
			return false;
		}
		return true;
	}
	
	/**
	 * Reads the raw report at inFileName plus "_tmp" and writes each line it keeps, unchanged, to
	 * inFileName, which readOutputFile reads next. A line is kept when its corrected p-value is at
	 * most inThreshPVal and its sub-type matches. With a threshold of 0.05, an exponent of -2
	 * gives 0.01 and is kept, while -1.2 gives about 0.063 and is dropped.
	 */
	private String[] extractFuncNamesFromOutput(String inFileName, float inThreshPVal) {
		Hashtable namesHash = new Hashtable();
		try (FileWriter out = new FileWriter(new File(inFileName));
				BufferedReader bfr = new BufferedReader(new FileReader(inFileName + "_tmp"))) { //output file of Tango 
			String nextLine;
			StringTokenizer strToken;
			String name, GOTerm, annotSubTypeStr;
			float correctedPVal;
			int numOfClasses = 0;
			while ((nextLine = bfr.readLine()) != null) {
				strToken = new StringTokenizer(nextLine, "\t");
				strToken.nextToken();
				name = strToken.nextToken();
				strToken.nextToken();
				correctedPVal = (float) Math.pow(10, Double.parseDouble(strToken.nextToken()));
				if (correctedPVal > inThreshPVal) {
					continue;
				}
				strToken.nextToken();
				strToken.nextToken();
				GOTerm = strToken.nextToken();
				name += " - " + GOTerm;
				annotSubTypeStr = strToken.nextToken();
				if (!annotSubTypeMatch(annotSubTypeStr)) {
					continue;
				}
				out.write(nextLine + "\n");
				// The Hashtable only removes duplicate names; the returned array follows its value
				// order, not the order of the report.
				if (namesHash.get(name) == null) {
					namesHash.put(name, name);
				}
			}
		} catch (IOException e) {
			// After a read error the names gathered so far are still returned, so the result is an
			// array, possibly empty, and not null.
			System.out.println(e);
		}
		Collection names = namesHash.values();
		String[] res = (String[]) names.toArray(new String[0]);
		for (int i = 0; i < res.length; i++) {
			System.out.println(res[i]);
		}
		return res;
	}
	
	/**
	 * Rejects a letter only when it is P, F or U and its flag is off; any other letter passes, and
	 * every letter passes while annotSubType is null.
	 */
	private boolean annotSubTypeMatch (String annotSubTypeStr) {
		System.out.println("trying to find match for annotation type " + annotSubTypeStr);
		if (annotSubType == null) {
			System.out.println("Annots sub type is null");
			return true;
		}
		if (annotSubTypeStr.equals("P") && !annotSubType[PROCESS_ANNOT]) {
			return false;
		}
		if (annotSubTypeStr.equals("F") && !annotSubType[FUNCTION_ANNOT]) {
			return false;				
		}
		if (annotSubTypeStr.equals("U") && !annotSubType[LOCATION_ANNOT]) {
			return false;				
		}
		System.out.println("found positive match");
		return true;
	}
	
	@Override
	public boolean operate() {
		if (!super.operate()) {
			return false;
		}
		if (cancelled.getValue()) {
			super.deleteTmpFiles();
			return false;
		}
		if (!super.writeGeneSets(baseDir + GENE_SETS_FILE_NAME)) {
			errMsg = "Failed writing gene sets file";
			return false;
		}
		// Each file is added to tempFileNames only after it has been written successfully.
		tempFileNames.add(baseDir + GENE_SETS_FILE_NAME);
		if (cancelled.getValue()) {
			super.deleteTmpFiles();
			return false;
		}
		if (!super.writeBgSet (baseDir + BG_SET_FILE_NAME)) {
			errMsg = "Failed writing background set file";
			super.deleteTmpFiles();
			return false;
		}
		tempFileNames.add(baseDir + BG_SET_FILE_NAME);
		if (cancelled.getValue()) {
			super.deleteTmpFiles();
			return false;
		}
		String outFileName = baseDir + RES_FILE_NAME;
		if (!callExternalScript(outFileName, baseDir + GENE_SETS_FILE_NAME, 
				baseDir + BG_SET_FILE_NAME)) {
			errMsg = "External program operation falied " + errMsg;
			super.deleteTmpFiles();
			return false;
		}
		
		// Both report files are registered only after the external program succeeds.
		tempFileNames.add(outFileName);
		tempFileNames.add(outFileName + "_tmp");
		if (cancelled.getValue()) {
			super.deleteTmpFiles();
			return false;
		}
		functionNames = extractFuncNamesFromOutput(outFileName, threshPVal);
		if (functionNames == null) {
			errMsg = "Func names are null";
			super.deleteTmpFiles();
			return false;
		}
		
		if (cancelled.getValue()) {
			super.deleteTmpFiles();
			return false;
		}
		fireOutStreamText("Generating data structures");
		if (!initDSs()) {
			errMsg = "Failed generating data structures";
			super.deleteTmpFiles();
			return false;
		}
		if (cancelled.getValue()) {
			super.deleteTmpFiles();
			return false;
		}
		fireOutStreamText("Reading output file");
		if (!readOutputFile(outFileName)) {
			errMsg = "Failed reading output file";
			super.deleteTmpFiles();
			return false;
		}
		
		// deleteTmpFiles is called on success as well, so the results are kept only in enrichments
		// and functionNames.
		super.deleteTmpFiles();
		
	
		return true;
	}


	/**
	 * Null until operate has passed initDSs; the list itself is returned, not a copy.
	 */
	public ArrayList<EnrichmentResult> getEnrichments() {
		return enrichments;
	}
	
}
