/*
 * Runs an external fingerprint-analysis executable over the inherited gene sets and background
 * set, then loads its tab-separated output into per-set enrichment results. defineInputConstraints
 * declares the parameters and extractInput checks them and copies them into fields. operate then
 * writes the two input files under baseDir, builds a command line from those fields, monitors the
 * process and parses the result file. Parsing fills the state the getters expose: tfNames, one
 * EnrichmentResult per gene set, hitsHash of hit locations and pwmLengthHash of motif lengths.
 * Once the gene sets file is written, every return from operate deletes the tracked temporary
 * files.
 */
package edu.mitetix.compbio.algorithm;

import edu.mitetix.compbio.pathway.EnrichmentResult;
import edu.mitetix.compbio.stat.MultipleTestingCorrection;
import edu.mitetix.compbio.util.StringOps;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.StringTokenizer;

/*
 * this class is a wrapper for running an external program following the steps:
 * 1. generate a file with all the gene sets
 * 2. generate a file with all the genes used as background
 * 3. call the external program
 * 4. get the result and fill the data structures
 */

public class PromoterAnalAlgo extends GeneSetAlgo {
  public static final String FPS_FILE_INPUT = "Fingerprint file";
  public static final String REGION_START_INPUT = "Hits from";
  public static final String REGION_END_INPUT = "Hits to";
  public static final String MULT_TESTS_CORRECTION_INPUT = "Multiple testing correction";
  public static final String PWMS_FILE_INPUT = "PWMs file";
  public static final String IGNORE_CODING_REG_INPUT = "Ignore coding regions";
  public static final String REGION_INFO_SUP_INPUT = "Region info sup";
  public static final String REF_IDS_INPUT = "Gene reference IDs";

  /**
   * Indexed by geneRefIds (LL_IDS, ENS_IDS, FB_IDS = 0..2) to produce the -geneId argument, so the
   * order here must match those constants.
   */
  private static final String[] GENE_ID_STRS = {"llid", "ensid", "externalId"};
/**
 * These names are appended to baseDir with no separator, so baseDir must already end in a path
 * separator.
 */
private static final String GENE_SETS_FILE_NAME = "GeneSets.txt";
  private static final String BG_SET_FILE_NAME = "BgSet.txt";
  private static final String RES_FILE_NAME = "PromoterAnalRes.txt";

  public static final int LL_IDS = 0;
  public static final int ENS_IDS = 1;
  public static final int FB_IDS = 2;

  private String[] tfNames;
  private ArrayList<EnrichmentResult> enrichments = null;
  private String baseDir = null;
  private String fingerprintFileName = null;
  private MultipleTestingCorrection multTestCorrection;
  private int hitsFrom;
  private int hitsTo;
  private String pwmFileName = null;
  private String regionInfoSup = null;
  private boolean ignoreCodingRegions;
  /**
   * Stays ENS_IDS when REF_IDS_INPUT is not supplied.
   */
  private int geneRefIds = ENS_IDS;

  //hit locations keyed by gene ID concatenated with TF name
  private Hashtable hitsHash = new Hashtable();
  /**
   * Motif length per TF name, taken from every output line, including lines whose p-value fails
   * the threshold.
   */
  private Hashtable pwmLengthHash = new Hashtable();

  public PromoterAnalAlgo(String inBaseDir) {
    baseDir = inBaseDir;
  }

  protected void defineInputConstraints() {
    super.defineInputConstraints();
    input.setStringParam(FPS_FILE_INPUT, 1, 1000, true);
    input.setIntegerParam(REGION_START_INPUT, -100000, 100000, true);
    input.setIntegerParam(REGION_END_INPUT, -100000, 100000, true);
    input.setGeneralParam(MULT_TESTS_CORRECTION_INPUT, true);
    input.setStringParam(PWMS_FILE_INPUT, 1, 1000, true);
    input.setBooleanParam(IGNORE_CODING_REG_INPUT, true);
    input.setStringParam(REGION_INFO_SUP_INPUT, 1, 1000, false);
    // Limiting the range to LL_IDS..FB_IDS keeps the value a valid index into GENE_ID_STRS.
    input.setIntegerParam(REF_IDS_INPUT, LL_IDS, FB_IDS, false);

  }

  protected boolean extractInput() {
    if (!super.extractInput())
      return false;
    fingerprintFileName = input.getStrVal(FPS_FILE_INPUT);
    File file = new File(fingerprintFileName);
    if (!file.exists()) {
      errMsg = "Please make sure you have downloaded the specific organism data in to your 'organisms' directory.\n\n" +
          "Details: cannot find path " + fingerprintFileName;
      return false;
    }
    Object obj = input.getVal(MULT_TESTS_CORRECTION_INPUT);
    if (!(obj instanceof MultipleTestingCorrection)) {
      errMsg = "Illegal input for parameter " + MULT_TESTS_CORRECTION_INPUT;
      return false;
    }
    multTestCorrection = (MultipleTestingCorrection) obj;

    hitsFrom = input.getIntVal(REGION_START_INPUT);
    hitsTo = input.getIntVal(REGION_END_INPUT);
    // The region must be non-empty: equal bounds such as -1000 to -1000 are rejected as well as
    // reversed ones.
    if (hitsTo <= hitsFrom) {
      errMsg = "illegal promoter analysis region: " + hitsFrom + " - " + hitsTo;
      return false;
    }
    pwmFileName = input.getStrVal(PWMS_FILE_INPUT);
    file = new File(pwmFileName);
    if (!file.exists()) {
      errMsg = "Cannot find path " + pwmFileName;
      return false;
    }
    // Optional; when it is absent regionInfoSup stays null and callExternalScript builds the
    // region string from ignoreCodingRegions instead.
    if (input.containsField(REGION_INFO_SUP_INPUT))
      regionInfoSup = input.getStrVal(REGION_INFO_SUP_INPUT);

    if(input.containsField(REF_IDS_INPUT))
      geneRefIds = input.getIntVal(REF_IDS_INPUT);
    ignoreCodingRegions = input.getBoolVal(IGNORE_CODING_REG_INPUT);
    return true;
  }

  public boolean operate() {
    if (!super.operate())
      return false;
    if (cancelled.getValue()) {
      errMsg = "Operation cancelled";
      return false;
    }

    // These paths must be the same ones passed as -tarFile and -bgFile in callExternalScript,
    // which reads the fields from the same constants.
    if (!super.writeGeneSets(baseDir + GENE_SETS_FILE_NAME)) {
      errMsg = "Failed writing gene sets file";
      return false;
    }
    tempFileNames.add(baseDir + GENE_SETS_FILE_NAME);
    if (cancelled.getValue()) {
      errMsg = "Operation cancelled";
      super.deleteTmpFiles();
      return false;
    }

    if (!super.writeBgSet(baseDir + BG_SET_FILE_NAME)) {
      errMsg = "Failed writing background set file";
      super.deleteTmpFiles();
      return false;
    }
    tempFileNames.add(baseDir + BG_SET_FILE_NAME);
    if (cancelled.getValue()) {
      errMsg = "Operation cancelled";
      super.deleteTmpFiles();
      return false;
    }

    String outFileName = baseDir + RES_FILE_NAME;
    // Any text already in errMsg is kept after the prefix.
    if (!callExternalScript(outFileName)) {
      errMsg = "External program operation falied " + errMsg;
      super.deleteTmpFiles();
      return false;
    }
    if (cancelled.getValue()) {
      errMsg = "Operation cancelled";
      super.deleteTmpFiles();
      return false;
    }

    fireOutStreamText("Reading output file");
    if (!readOutputFile(outFileName)) {
      errMsg = "Failed reading output file";
      super.deleteTmpFiles();
      return false;
    }
    // The result file is tracked only after a successful read, so it stays on disk when parsing
    // fails.
    tempFileNames.add(outFileName);
    super.deleteTmpFiles();
    return true;
  }

  /**
   * Reads the file in two passes. The first skips the header, records every motif length, keeps
   * only lines with a p-value below threshPVal and numbers TFs in first-seen order. The second
   * parses the kept lines into enrichments. Each line holds a 1-based set number, a TF token
   * carrying "]" and "=length", a p-value, set hits "hits,coverage,size", background hits in the
   * same form, and an optional gene list. Any malformed token throws and gives false, possibly
   * after some structures were partly filled.
   */
  protected boolean readOutputFile(String outFileName) {
    BufferedReader bfr = null;
    try {
      FileReader fis = new FileReader(outFileName);
      bfr = new BufferedReader(fis);
      String nextLine;
      nextLine = bfr.readLine(); //ignore first line
      StringTokenizer strToken;

      ArrayList relevantLines = new ArrayList();
      ArrayList tfNamesVec = new ArrayList();
      Hashtable tfToIndMap = new Hashtable();
      while ((nextLine = bfr.readLine()) != null) {
        strToken = new StringTokenizer(nextLine, "\t");
        strToken.nextToken(); //ignore gene set number
        String tfName = strToken.nextToken();
        int endOfName = tfName.indexOf("]");
        // For a token "NAME]=12" the length string is "12" and the name keeps everything up to and
        // including "]".
        String motifLengthStr = tfName.substring(tfName.indexOf("=") + 1); //motif length
        tfName = tfName.substring(0, endOfName + 1); //ignore motif length

        //populate tf lengths hashtable
        if (!pwmLengthHash.containsKey(tfName))
          pwmLengthHash.put(tfName, Integer.decode(motifLengthStr));


        double dPVal = Double.parseDouble(strToken.nextToken());
        float pVal = (float) dPVal;
        // A tiny positive double such as 1e-50 underflows to 0 as a float, so it is lifted to
        // Float.MIN_VALUE to stay positive; it still passes the threshold test.
        if (dPVal > 0 && pVal == 0)
          pVal = Float.MIN_VALUE;
        if (pVal >= threshPVal)
          continue;
        if (!tfToIndMap.containsKey(tfName)) {
          tfToIndMap.put(tfName, new Integer(tfNamesVec.size()));
          tfNamesVec.add(tfName);
        }
        relevantLines.add(nextLine);
      }
      bfr.close();
      fis.close();
      // The position of each name here equals the index stored for it in tfToIndMap.
      tfNames = new String[tfNamesVec.size()];
      for (int i = 0; i < tfNames.length; i++)
        tfNames[i] = (String) tfNamesVec.get(i);

      //init enrichments
      int numOfSets = geneSets.countSets();
      enrichments = new ArrayList<EnrichmentResult>();
      for (int i = 0; i < numOfSets; i++)
        enrichments.add(new EnrichmentResult());

      //populate enrichments
      int numOfLines = relevantLines.size();
      for (int i = 0; i < numOfLines; i++) {
        String line = (String) relevantLines.get(i);
        strToken = new StringTokenizer(line, "\t");
        int set = Integer.parseInt(strToken.nextToken());
        String tfName = strToken.nextToken();
        int endOfName = tfName.indexOf("]");
        tfName = tfName.substring(0, endOfName + 1); //ignore motif length
        // Parsed straight to float here, so a positive value that underflows becomes 0 rather than
        // Float.MIN_VALUE.
        float pValue = Float.parseFloat(strToken.nextToken());
        int tfIndex = ( (Integer) tfToIndMap.get(tfName)).intValue();
        String clustHits = strToken.nextToken();
        String BgHits = strToken.nextToken();


        if (pValue >= threshPVal)
          continue;
        //read all attributes only if p-val for enrichment was ok
        if (strToken.hasMoreTokens()) { //allGeneIDs exists only if hits number > 0

          //populate hits hash
          String allGeneIDs = strToken.nextToken();
          Set geneIds = ExtractGeneIDsAndHist(allGeneIDs, tfName);

          strToken = new StringTokenizer(clustHits, ",");
          strToken.nextToken(); //ignore #hits
          int setCoverage = Integer.parseInt(strToken.nextToken());
          int setSize = Integer.parseInt(strToken.nextToken());

          strToken = new StringTokenizer(BgHits, ",");
          strToken.nextToken(); //ignore #hits
          int bgCoverage = Integer.parseInt(strToken.nextToken());
          int bgSize = Integer.parseInt(strToken.nextToken());

          // Example: set hits "5,4,10" and background "50,20,200" give setFreq 0.4, bgFreq 0.1 and
          // an enrichment factor of 4.0. A background coverage of 0 yields infinity or NaN rather
          // than an exception, because the arithmetic is double.
          double setFreq = (double) setCoverage / setSize;
          double bgFreq = (double) bgCoverage / bgSize;
          double enrichmentFactor = setFreq / bgFreq;

          EnrichmentResult setEnrichment = enrichments.get(set - 1);
          //populate enrichments
          setEnrichment.addEnrichment(tfName, pValue, enrichmentFactor, geneIds);
        }
      }
      return true;
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    } finally {
      if (bfr != null) {
        try {
          bfr.close();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Parses space-separated tokens of the form "gene(loc,loc,...)", storing each gene's locations
   * in hitsHash under gene ID + tfName and returning the distinct gene IDs. For "G1(-120,35)
   * G2(7)" it returns {G1, G2} and maps G1 + tfName to [-120, 35]; a gene repeated for the same TF
   * overwrites its earlier locations.
   */
  private Set ExtractGeneIDsAndHist(String inStr, String tfName) {
    HashSet<String> res = new HashSet<String>();
    StringTokenizer strToken = new StringTokenizer(inStr, " ");
    int length = strToken.countTokens();
    for (int k = 0; k < length; k++) {
      String nextTok = strToken.nextToken();
      String id_k = nextTok.substring(0, nextTok.indexOf("("));
      res.add(id_k);

      //extract hits.
      String locs = nextTok.substring(nextTok.indexOf("(") + 1, nextTok.indexOf(")"));
      String locStrs[] = StringOps.split(locs, ",");
      int locInts[] = new int[locStrs.length];
      for (int l = 0; l < locStrs.length; l++)
        locInts[l] = Integer.parseInt(locStrs[l]);
      hitsHash.put(id_k + tfName, locInts);
    }
    return res;
  }

  /**
   * Returns -1 for a TF name that never appeared in the output file.
   */
  public int getPWMLength(String inTFName) {
    Integer length = (Integer) pwmLengthHash.get(inTFName);
    if (length != null)
      return length.intValue();
    return -1;
  }

  //if none return null
  public int[] getHitLocs(String inGeneID, String inTFName) {
    // The key is the plain concatenation that ExtractGeneIDsAndHist used when storing.
    return (int[]) hitsHash.get(inGeneID + inTFName);
  }

  private boolean callExternalScript(String outputFileName) {
    try {
      ArrayList cmdArr = new ArrayList();
      cmdArr.add(baseDir + "analyzeFingerprints.exe");

      cmdArr.add("-geneId");
      cmdArr.add(GENE_ID_STRS[geneRefIds]);
      cmdArr.add("-hitsFrom");
      cmdArr.add(Integer.toString(hitsFrom));
      cmdArr.add("-hitsTo");
      cmdArr.add(Integer.toString(hitsTo));
      cmdArr.add("-hitsRegions");
      // A non-empty regionInfoSup replaces the generated region spec entirely; otherwise the spec
      // is "+all", or "+all,-cds" when coding regions are ignored.
      if (regionInfoSup != null && !regionInfoSup.equals(""))
        cmdArr.add(regionInfoSup);
      else {
        String regStr = "+all";
        if (ignoreCodingRegions)
          regStr += ",-cds";
        cmdArr.add(regStr);
      }
      if(pwmFileName != null && !pwmFileName.equals("")){
        cmdArr.add("-pwmFile");
        cmdArr.add(pwmFileName);
      }
      cmdArr.add("-stderr");
      cmdArr.add(baseDir + "stderr.txt");

      cmdArr.add("-bgFile");
      cmdArr.add(baseDir + BG_SET_FILE_NAME);
      cmdArr.add("-fpFile");
      cmdArr.add(fingerprintFileName);
      cmdArr.add("-tarFile");
      cmdArr.add(baseDir + GENE_SETS_FILE_NAME);

      cmdArr.add("-outFile");
      cmdArr.add(outputFileName);

      cmdArr.add("-fix");
      // Only Bonferroni maps to "bonf"; any other correction is passed to the executable as
      // "none".
      if (multTestCorrection.equals(MultipleTestingCorrection.BONFERRONI_CORRECTION)) {
        cmdArr.add("bonf");
      } else
        cmdArr.add("none");
      cmdArr.add("-pval");
      cmdArr.add(Float.toString(threshPVal));
      String[] cmd = new String[cmdArr.size()];
      for (int i = 0; i < cmd.length; i++) {
        cmd[i] = cmdArr.get(i).toString();
      }
      Runtime runtime = Runtime.getRuntime();
      Process prcs = runtime.exec(cmd);
      System.out.println("generated prom analysis process");
      // The handler forwards output to the listeners and stdout.txt and watches the shared
      // cancelled flag; when it returns false, operate fails.
      ExternalProcessHandler handler = new ExternalProcessHandler(prcs);
      handler.setOutStreamListeners(outStreamListeners);
      handler.setNumberOfStreamReadTrials(10);
      handler.setCancelled(cancelled);
      if (!handler.monitor(baseDir + "stdout.txt")) {
        System.out.println("process handler failed");
        return false;
      }
      return true;
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }

  }

  public String[] getTfNames() {
    return tfNames;
  }

  public Hashtable getHitsHash() {
    return hitsHash;
  }

  public Hashtable getPwmLengthHash() {
    return pwmLengthHash;
  }

  public ArrayList<EnrichmentResult> getEnrichments() {
    return enrichments;
  }
}
