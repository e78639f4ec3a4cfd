/*
 * Runs an external enrichment tool on gene sets and loads its report into per-set, per-function
 * tables. operate() writes the tool's parameters file and runs the tool. It then filters the raw
 * report into funcAnalRes.txt while collecting function names, sizes four [set][function]
 * matrices, fills them from the filtered file and deletes that file. The matrix and name getters
 * return null until those steps have run. createClustClassGenesTable needs the function names and
 * short names gathered during filtering, so a successful operate() must come first. It reads the
 * annotation tables under _annotationPath and lists, for each set and function, the genes the set
 * shares with that function's class.
 */
package edu.mitetix.compbio.annot.tango;

import edu.mitetix.compbio.util.ExternalProcessHandler;
import edu.mitetix.compbio.util.ProgressManager;
import edu.mitetix.compbio.util.Strings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class TangoAnalyzer
{
  protected ProgressManager _progMan = new ProgressManager(true);
  protected float _threshPVal;
  protected Runtime _runtime;
  protected String _varobFile;
  protected String _annotationPath;
  /**
   * Three subtype flags: index 0 keeps "P" rows, 1 keeps "F" rows, 2 keeps "U" or "NA" rows; null
   * keeps every row.
   */
  private boolean[] _annotSubType;
  private String[] _functionNames;
  private float[][] _rawPVals; // the dimensions are [setInd][funcInd]
  private float[][] _correctedPVals; // the dimensions are [setInd][funcInd]
  private float[][] _relativeParts; // the dimensions are [setInd][funcInd]
  private float[][] _absoluteParts; // the dimensions are [setInd][funcInd]
  private int _bgSetSelection;
  private String _primeSetFile;
  private String _bgSetFile;
  private int _numOfSets;
  private int _maxClassSize;
  private int[] _setSizes;
  /**
   * Maps each function name from the report's second column to the name in its seventh column.
   * extractFuncNamesFromOutput fills it and getClassShortName reads it.
   */
  private Hashtable _namesHash;
  /**
   * Holds the reason for the last failure; it is only meaningful after a method has returned
   * false.
   */
  String _errMsg = "";
  /**
   * Written to the parameters file as BootstrapNum.
   */
  public static final int BOOTSTRAPS = 1000;

  /**
   * setSizes needs one entry per set, with entry 0 for cluster id 1, because readOutputFile
   * divides member counts by it.
   */
  public TangoAnalyzer(String varobFile, String annotationPath,
      boolean[] annotSubType, float threshPVal, int maxClassSize, String primeSetFile,
      String bgSetFile, int numOfSets, int[] setSizes, ProgressManager progMan)
  {
    _progMan = progMan;
    _varobFile = varobFile;
    _annotationPath = annotationPath;
    _threshPVal = threshPVal;
    _correctedPVals = null;
    _rawPVals = null;
    _relativeParts = null;
    _functionNames = null;
    _annotSubType = annotSubType;
    _primeSetFile = primeSetFile;
    _bgSetFile = bgSetFile;
    _numOfSets = numOfSets;
    _setSizes = setSizes;
    _maxClassSize = maxClassSize;
  }

  public float[][] getRawPVals()
  {
    return _rawPVals;
  }

  public float[][] getCorrectedPVals()
  {
    return _correctedPVals;
  }

  public float[][] getRelativeParts()
  {
    return _relativeParts;
  }

  public float[][] getAbsoluteParts()
  {
    return _absoluteParts;
  }

  public String[] getFunctionNames()
  {
    return _functionNames;
  }

  /**
   * Reads the tool's raw report from inFileName + "_tmp". Rows that pass the p-value threshold and
   * the subtype filter are copied to inFileName. Returns the distinct function names in Hashtable
   * key order, not file order. After an IOException it returns null.
   */
  private String[] extractFuncNamesFromOutput(String inFileName,
      float inThreshPVal)
  {
    _namesHash = new Hashtable();
    // Opening inFileName for writing truncates any earlier filtered report before the raw report
    // is read.
    try (FileWriter out = new FileWriter(inFileName);
        BufferedReader bfr = new BufferedReader(new FileReader(inFileName + "_tmp")))
    {
      String nextLine;
      StringTokenizer strToken;
      int numOfClasses = 0;
      while ((nextLine = bfr.readLine()) != null)
      {
        strToken = new StringTokenizer(nextLine, "\t");
        strToken.nextToken(); // the first column is the cluster ID
        String name = strToken.nextToken(); // the second column is the
        // function name
        strToken.nextToken();
        // The fourth column holds log10 of the corrected p-value. For example, -2.5 gives about
        // 0.00316, and the row is kept when that is at or below inThreshPVal.
        float correctedPVal = (float) Math.pow(10,
            Double.parseDouble(strToken.nextToken()));
        if (correctedPVal > inThreshPVal)
          continue;
        strToken.nextToken();
        strToken.nextToken();
        String goName = strToken.nextToken();
        if (!annotSubTypeMatch(strToken.nextToken()))
          continue;
        out.write(nextLine + "\n");
        // For a repeated function name, only the seventh-column name from its first kept row is
        // recorded.
        if (_namesHash.get(name) == null)
            _namesHash.put(name, goName);
      }
    }
    catch (IOException e)
    {
      System.out.println(e);
      return null;
    }
    Collection names = _namesHash.keySet();
    return (String[]) names.toArray(new String[0]);
  }

  /**
   * Any subtype string other than P, F, U or NA always passes.
   */
  private boolean annotSubTypeMatch(String annotSubTypeStr)
  {
    if (_annotSubType == null)
      return true;
    if (annotSubTypeStr.equals("P") && !_annotSubType[0])
      return false;
    if (annotSubTypeStr.equals("F") && !_annotSubType[1])
      return false;
    if ((annotSubTypeStr.equals("U") || annotSubTypeStr.equals("NA"))
        && !_annotSubType[2])
      return false;
    return true;
  }

  /**
   * Picks the command by exact os.name: "Linux" or "Unix" get ./tango_linux.exe, and any other
   * value gets annot_sets.exe. It is protected so a subclass can supply another command.
   */
  protected String getScriptCmd()
  {
    String cmd = "annot_sets.exe";
    String osName = System.getProperty("os.name");
    if (osName.equals("Linux") || osName.equals("Unix"))
      cmd = "./tango_linux.exe";
    return cmd;
  }

  /**
   * Writes the INI-style settings the tool reads. It returns false, with the reason in _errMsg,
   * when goclskey.txt or clsassoc.txt is missing from _annotationPath or the background set file
   * is missing; gotypes.txt is written without a check. The file may be left partly written on
   * failure.
   */
  private boolean writeParamsFile(String inParamsFileName,
      String inOutputFileName)
  {
    try (FileWriter out = new FileWriter(inParamsFileName))
    {
      out.write("[Random]\n");
      out.write("Seed=15\n");
      out.write("[Tables]\n");
      out.write("varob=" + _varobFile + "\n");
      if (!new File(_annotationPath + "/goclskey.txt").exists()
          || !new File(_annotationPath + "/clsassoc.txt").exists())
      {
        _errMsg = "missing files in " + _annotationPath + " directory.";
        throw new IOException(_errMsg);
      }
      out.write("goclskey=" + _annotationPath + "/goclskey.txt\n");
      out.write("clsassoc=" + _annotationPath + "/clsassoc.txt\n");
      out.write("GoTypeTab=" + _annotationPath + "/gotypes.txt\n");
      if (!new File(_bgSetFile).exists())
      {
        _errMsg = "Background set file" + _bgSetFile + " was not found. ";
        throw new IOException(_errMsg);
      }
      out.write("ChipOrfs=" + _bgSetFile + "\n");
      out.write("SetsOrfs=" + _primeSetFile + "\n");
      // The report path is the "_tmp" name that extractFuncNamesFromOutput reads afterwards.
      out.write("AnnotReport=" + inOutputFileName + "\n");
      out.write("[Goat]\n");
      out.write("BootstrapNum=" + BOOTSTRAPS + "\n");
      out.write("MinClsSize=2\n");
      out.write("MaxClsSize=" + _maxClassSize + "\n");
      out.write("MinClsInter=2\n");
      out.write("MaxPvToRep=0.1\n");
      out.write("FilterRedPVThres=0.05\n");
      return true;
    }
    catch (Exception e)
    {
      e.printStackTrace();
      System.err.println("Failed writing GOAT parameters file");
      return false;
    }

  }

  private boolean callExternalScript(String outputFileName)
  {
    try
    {
      String plCommand = getScriptCmd();

      // This relative path is resolved against the working directory. Its directories must already
      // exist, or FileWriter fails and the run returns false.
      String paramsFileName = "edu/mitetix/compbio/annot/tango/GOATParams.txt";
      if (!(writeParamsFile(paramsFileName, outputFileName + "_tmp")))
        throw new IOException("Failed writing GOAT parameters file.");

      File paramsFile = new File(paramsFileName);
      plCommand += " " + paramsFileName;
      _runtime = Runtime.getRuntime();
      Process prcs = _runtime.exec(plCommand);
      ExternalProcessHandler handler = new ExternalProcessHandler(prcs);
      handler.setNumberOfStreamReadTrials(10);
      // A false result from the monitor stops the run before the report is read, leaving
      // _functionNames as it was.
      if (handler.monitor(null, _progMan) == false)
        return false;
      //read output file and determine func names
      _functionNames = extractFuncNamesFromOutput(outputFileName, _threshPVal);
      if (_functionNames == null)
      {
        System.err.println("Func names are null");
        return false;
      }

      return true;
    }
    catch (IOException e)
    {
      e.printStackTrace();
      return false;
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return false;
    }
  }

  public String getErrMsg()
  {
    return _errMsg;
  }

  /**
   * Needs _functionNames, so it may run only after callExternalScript succeeds. Pairs the tool
   * never reports keep p-value 2.0 and parts 0, so 2.0 tells callers a pair was not reported.
   */
  private void initDSs()
  {
    _rawPVals = new float[_numOfSets][_functionNames.length];
    _correctedPVals = new float[_numOfSets][_functionNames.length];
    for (int i = 0; i < _numOfSets; i++)
    {
      for (int j = 0; j < _functionNames.length; j++)
      {
        // 2.0 is bigger than any valid value
        _rawPVals[i][j] = 2.0F;
        _correctedPVals[i][j] = 2.0F;
      }
    }
    _relativeParts = new float[_numOfSets][_functionNames.length];
    _absoluteParts = new float[_numOfSets][_functionNames.length];
  }

  /**
   * Every row in the filtered file was written by extractFuncNamesFromOutput, which also recorded
   * its function name. Any exception other than IOException, such as a bad number, propagates to
   * the caller.
   */
  private boolean readOutputFile(String inOutFileName)
  {
    int clustId, funcInd, numOfMembers;
    String func;
    double rawPValExponent, correctedPValExponent;
    float rawPVal, correctedPVal;
    _errMsg = "Failed opening file " + inOutFileName;
    try (BufferedReader bfr = new BufferedReader(new FileReader(inOutFileName)))
    {
      StringTokenizer strToken;
      _errMsg = "Failed rading file " + inOutFileName;
      String nextLine;
      while ((nextLine = bfr.readLine()) != null)
      {
        strToken = new StringTokenizer(nextLine, "\t");
        // Columns: set id, function name, log10 raw p, log10 corrected p, an unused column, member
        // count, then an unused column.
        clustId = Integer.parseInt(strToken.nextToken());
        func = strToken.nextToken();
        rawPValExponent = Double.parseDouble(strToken.nextToken());
        rawPVal = (float) Math.pow(10, rawPValExponent);
        correctedPValExponent = Double.parseDouble(strToken.nextToken());
        correctedPVal = (float) Math.pow(10, correctedPValExponent);
        strToken.nextToken();
        numOfMembers = Integer.parseInt(strToken.nextToken());
        strToken.nextToken();
        funcInd = -1;
        for (int j = 0; j < _functionNames.length; j++)
          if (_functionNames[j].equals(func))
          {
            funcInd = j;
            break;
          }
        if (funcInd < 0)
        {
          _errMsg = "Failed finding class " + func;
          return false;
        }
        if (clustId < 1 || clustId > _numOfSets
            || funcInd >= _functionNames.length)
        {
          _errMsg = "Failed finding set " + clustId;
          return false;
        }
        // Cluster ids run from 1 to _numOfSets and map to row clustId - 1. A later row for the
        // same pair overwrites an earlier one.
        _rawPVals[clustId - 1][funcInd] = rawPVal;
        _correctedPVals[clustId - 1][funcInd] = correctedPVal;
        _absoluteParts[clustId - 1][funcInd] = numOfMembers;
        // Percentage of the set's genes: 6 members in a set of 40 give 100 * 6 / 40 = 15.0.
        _relativeParts[clustId - 1][funcInd] = 100 * ((float) numOfMembers / (_setSizes[clustId - 1]));
      }
    }
    catch (IOException e)
    {
      e.printStackTrace();

      System.out.println(e);
      return false;
    }
    return true;
  }

  /**
   * Only the filtered report is deleted, and only after a successful read. The "_tmp" raw report
   * and the parameters file stay on disk.
   */
  public boolean operate()
  {
    String outFileName = "funcAnalRes.txt";
    if (!callExternalScript(outFileName))
      return false;
    initDSs();
    if (!readOutputFile(outFileName))
      return false;
    File outFile = new File(outFileName);
    outFile.delete();
    return true;
  }

  /**
   * Each element of sets must be a String[] of gene names, and it is sorted in place. The result
   * is indexed [set][function] and holds the shared genes in ascending order. It is null when
   * operate has not set the names, or when varob.txt or the class contents cannot be read.
   */
  public String[][][] createClustClassGenesTable(AbstractList sets)
  {
    if (_functionNames == null)
    {
      System.out.println("functionNames is null2");
      return null;
    }
    BufferedReader bfr;
    FileReader fis;
    String[][][] infoStrings = new String[sets.size()][_functionNames.length][];

    Vector geneNames = new Vector();
    Vector annotNames = new Vector();

    try
    {
      fis = new FileReader(_annotationPath + "/varob.txt");
      bfr = new BufferedReader(fis);
      String nextLine;
      StringTokenizer strToken;

      while ((nextLine = bfr.readLine()) != null)
      {
        // Rows split on tabs and single quotes into index, an ignored field and gene name.
        strToken = new StringTokenizer(nextLine, "\t'");
        int pos = Integer.parseInt(strToken.nextToken());
        strToken.nextToken();
        // insertElementAt needs pos no greater than the current size, so indices must run upward
        // without gaps. Otherwise the exception ends reading and no table is returned.
        geneNames.insertElementAt(strToken.nextToken(), pos);
      }
      bfr.close();
      fis.close();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return null;
    }

    // Read failures here are only printed. annotNames may then be short, and a missing index makes
    // readClassesContent fail and return null.
    try
    {
      fis = new FileReader(_annotationPath + "/goclskey.txt");
      bfr = new BufferedReader(fis);
      String nextLine;

      while ((nextLine = bfr.readLine()) != null)
      {
        String[] toks = nextLine.split("\t");
        int pos = Integer.parseInt(toks[0]);
        annotNames.insertElementAt(toks[1], pos);
      }
      bfr.close();
      fis.close();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    // Classes are matched by the short name recorded for each function, not by the function name
    // itself.
    String[] classShortNames = new String[_functionNames.length];
    for (int i = 0; i < _functionNames.length; i++)
      classShortNames[i] = getClassShortName(_functionNames[i]);
    boolean[][] classesContents = readClassesContent(classShortNames,
        geneNames.size(), annotNames);
    if (classesContents == null)
      return null;
    String[][] classesNameContents = new String[_functionNames.length][];
    for (int i = 0; i < _functionNames.length; i++)
    {
      Vector namesVec = new Vector();
      // Column j is the gene at varob index j, so names come out in index order and are sorted
      // below for the merge.
      for (int j = 0; j < classesContents[i].length; j++)
        if (classesContents[i][j] == true)
          namesVec.add(geneNames.get(j));
      classesNameContents[i] = Strings.vecToStrArr(namesVec);
    }
    //Sort:

    for (int i = 0; i < _functionNames.length; i++)
      Strings.sort(classesNameContents[i]);
    for (int i = 0; i < sets.size(); i++)
    {
      String[] clustContents = (String[]) (sets.get(i));
      Strings.sort(clustContents);
      for (int j = 0; j < _functionNames.length; j++)
      {
        String[] classContents = classesNameContents[j];
        // Both arrays are already sorted, so findOverlap skips its own sort.
        Vector overlap = findOverlap(clustContents, classContents, true);
        int overlapSize = overlap.size();
        infoStrings[i][j] = new String[overlapSize];
        for (int k = 0; k < overlapSize; k++)
        {
          infoStrings[i][j][k] = (String) overlap.get(k);
        }
      }
    }
    System.out.println("Finished creating clust class genes table ");
    return infoStrings;
  }

  /**
   * Builds one row per class name and one column per gene index. A cell is true where a
   * clsassoc.txt row pairs that class's annotation with the gene. Gene indexes outside the range
   * are printed and ignored, and any read or parse failure returns null.
   */
  protected boolean[][] readClassesContent(String[] classNames, int numOfGenes,
      Vector annotNamesTranslator)
  {
    try
    {
      boolean[][] res = new boolean[classNames.length][numOfGenes];
      for (int i = 0; i < res.length; i++)
        for (int j = 0; j < numOfGenes; j++)
          res[i][j] = false;
      FileReader fis = new FileReader(_annotationPath + "/clsassoc.txt");
      BufferedReader bfr = new BufferedReader(fis);
      String nextLine;
      StringTokenizer strToken;
      while ((nextLine = bfr.readLine()) != null)
      {
        strToken = new StringTokenizer(nextLine, "\t'");
        String annot = (String) annotNamesTranslator.get(Integer
            .parseInt(strToken.nextToken()));
        int geneNum = Integer.parseInt(strToken.nextToken());
        for (int i = 0; i < classNames.length; i++)
        {
          if (annot.equals(classNames[i]))
          {
            if (geneNum < 0 || geneNum >= res[i].length)
              System.out
                  .println("Problems reading class assoc trying to assign value to: res["
                      + i
                      + "]["
                      + geneNum
                      + "] when res["
                      + i
                      + "] size is " + res[i].length);
            else
              res[i][geneNum] = true;
            // Each association row marks only the first class whose short name matches.
            break;
          }
        }
      }
      bfr.close();
      fis.close();
      return res;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Merge-style intersection of two ascending arrays in one pass: [a,c,d] and [b,c,d,e] yield
   * [c,d]. Each match advances both sides, so repeated entries pair one-to-one. When sorted is
   * false, both inputs are sorted in place.
   */
  protected Vector findOverlap(String[] strsArr1, String[] strsArr2,
      boolean sorted)
  {
    Vector res = new Vector();
    if ((strsArr1 == null) || (strsArr2 == null) || (strsArr1.length == 0)
        || (strsArr2.length == 0))
      return res;
    if (!sorted)
    {
      Strings.sort(strsArr1);
      Strings.sort(strsArr2);
    }
    // If one array's smallest entry is greater than the other's largest, no entry can match.
    if ((strsArr1[0].compareTo(strsArr2[strsArr2.length - 1]) > 0)
        || (strsArr2[0].compareTo(strsArr1[strsArr1.length - 1]) > 0))
      return res;
    int i = 0;
    int j = 0;
    int comp;
    while ((i < strsArr1.length) && (j < strsArr2.length))
    {
      comp = strsArr1[i].compareTo(strsArr2[j]);
      if (comp == 0)
      {
        res.add(strsArr1[i]);
        i++;
        j++;
        continue;
      }
      if (comp > 0)
        j++;
      else if (comp < 0)
        i++;
    }
    return res;
  }

  /**
   * Returns null for a name not gathered by the last filtering pass.
   */
  private String getClassShortName(String inLongName)
  {
    return (String) _namesHash.get(inLongName);
  }
}
