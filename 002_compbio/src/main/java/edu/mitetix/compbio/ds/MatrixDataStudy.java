/*
 * Holds one expression study as a float matrix of probe rows by condition columns, together with
 * probe and condition metadata, optional P/M/A detection calls and named condition series. Rows
 * enter through addRow, which floors values, looks up a gene through the probe-to-gene map and
 * registers it in the gene universe with reference counting, then appends to the probe list and
 * the matrix in step. loadConvFile or setGeneIdsToProbeIds build that map and relink probes
 * already loaded. Conditions should be defined before detection rows, because addDetectionRow
 * checks each row's length against the condition count. Most mutators notify registered listeners
 * through fireDataChanged unless informDataChanges is off.
 */
package edu.mitetix.compbio.ds;

import edu.mitetix.compbio.events.GEDataChangeListener;
import edu.mitetix.compbio.events.GEDataChangedEvent;
import edu.mitetix.compbio.expression.ds.FloatMatrix;
import edu.mitetix.compbio.expression.ds.MeasurementAnnotationSupplier;
import edu.mitetix.compbio.expression.exceptions.IncompatibleElementException;
import edu.mitetix.compbio.expression.exceptions.IndexOutOfRangeException;
import edu.mitetix.compbio.expression.exceptions.InputMissmatchException;
import edu.mitetix.compbio.io.MapFileReader;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Row i of studyMatrix and entry i of studyProbes describe the same probe because addRow appends
 * to both; detection rows are appended separately, so callers keep them aligned by adding them in
 * the same probe order.
 */
public class MatrixDataStudy implements MatrixDataWithDetection, MeasurementAnnotationSupplier  {

    private String name;
    private int studyType;  //Relative intensities for microarray, absolute intensities, or counts for RNASeq
    private String studyFileName; //containing the data matrix
    private String convFileName; // containing mapping between probe IDs and gene IDs
    private int studyFileCode = 0;
    private int convFileCode = 0;
    
    /**
     * Transient, so it is left out of Java serialization; refreshTransientComps and clear recreate
     * it empty.
     */
    private transient FloatMatrix studyMatrix = new FloatMatrix();

    /**
     * Each char[] holds one probe's calls, one per condition; addDetectionRow only accepts arrays
     * whose length equals the current condition count.
     */
    private transient ArrayList<char[]> detectionCallsMatrix = new ArrayList<char[]>();
    private transient Hashtable probeIndexToDetection = new Hashtable();

    /**
     * One row per probe holding the fractions of P, M and A calls; it must be created by
     * initializeDetCallsProbeStat before addDetectionRow is called.
     */
    private transient AttributeMatrix detCallsProbeStat;
    /**
     * One row per condition with three columns in P, M, A order, filled by either
     * setDetCallsCondStat overload.
     */
    private transient float[][] detCallsCondStat = null;

    /**
     * Probes' GeneData entries are registered here; getOrAddGene raises reference counts and clear
     * lowers them or removes genes.
     */
    private transient GeneList geneUniv;

    private transient ProbeList studyProbes = new ProbeList();
    private transient CondList studyConds = new CondList();

    /**
     * Maps series name to Series; not transient, so groupings are serialized with the study.
     */
    private Hashtable allSeries = new Hashtable();

    /**
     * Null until loadConvFile or setGeneIdsToProbeIds runs; addRow and getGeneId take different
     * paths depending on whether it is null.
     */
    private transient Hashtable<String,String> probeToGeneIdMap; //Maps probe IDs to gene IDs

    private transient boolean negativesFound = false;
    private boolean matrixIsGeneBased = false; //Set when probe IDs are used as gene IDs
    private boolean _detectionCalls = false;

    private String orgName;

    /**
     * NEGATIVE_INFINITY means no floor: fitToFloor returns at once, and setDataValue's comparison
     * can never be true.
     */
    private float floorVal = Float.NEGATIVE_INFINITY;
    private float missingValEst = Float.NaN; //Means missing value estimation was not performed
    /**
     * Count returned by the last replaceMissingValues call, reported by getInfo.
     */
    private int numOfMissingVals = 0;

    private transient ArrayList<GEDataChangeListener> dataChangeListeners = null;
    private boolean informDataChanges = true; //this flag controls whether listeners are informed of data changes
    private int floored = 0; //Counts the number of times a value was set to floor if defined

    /**
     * Index into STUDY_DATA_SCALES, compared against Z_SCORES_DATA, LOG2_DATA and
     * ORIGINAL_VALS_DATA; the default 2 means original values.
     */
    private int dataScale = 2; //For example: z-scores, log2 etc...
    
    /**
     * Passed as the second CondData argument when setConditionTitles creates conditions.
     */
    public static final String UNKNOWN = "";
    
    /**
     * Labels are indexed by the scale constants below, so their order must stay Z-scores, Log2,
     * original.
     */
    public static final String[] STUDY_DATA_SCALES = {"Z-scores","Log2","Original values (unscaled)"};

    public static final int Z_SCORES_DATA = 0;
    public static final int LOG2_DATA = 1;
    public static final int ORIGINAL_VALS_DATA = 2;
    
    public static final int RELATIVE_MICROARRAY_DATA = 0;
    public static final int ABS_VALS_DATA = 1;
    public static final int COUNTS_DATA = 2; //RNASeq
    
    
    /**
     * Relative microarray data always gets the log2 scale whatever inScale says; for other types a
     * negative inScale keeps the default 2. Example: inType 1 with inScale -1 gives dataScale 2.
     * The PubMed ID argument is not stored.
     */
    public MatrixDataStudy (int inType, int inScale, String inName, String inOrgName,
          String inPubmedID, String inFileName, String inConvFileName,
          GeneList inGeneUniv, boolean inDetectionCalls) {

        studyType = inType;

        if (studyType == RELATIVE_MICROARRAY_DATA)
            dataScale = LOG2_DATA;
        else 
            if (inScale >= 0) dataScale = inScale;

        name = inName;
        orgName = inOrgName;
        studyFileName = inFileName;
        convFileName = inConvFileName;

        geneUniv = inGeneUniv;
        _detectionCalls = inDetectionCalls;
        
    }

    @Override
    public void initializeDetCallsProbeStat() {
    	// Column order P, M, A matches the order of calcDetectionCallsPercents results added by
    	// addDetectionRow.
    	String [] attDetNames =  {"P", "M", "A"};
        detCallsProbeStat = new AttributeMatrix("Detection calls percentage",attDetNames,ExperimentalDataType.DETECTION_CALLS);
    }
    
    /**
     * Turns per-condition call counts into fractions of the probe count, replacing any previous
     * table. Example: 50 probes and countMatrix[i] = {40, 5, 5} give 0.8, 0.1, 0.1. countMatrix
     * needs at least sizeConditions() rows of three entries; with zero probes, float division
     * yields NaN or Infinity.
     */
    @Override
    public void setDetCallsCondStat(int[][] countMatrix) {
        int probesNum = studyProbes.size();
        int numOfConds = sizeConditions();        
        initializeDetCallsCondStat(numOfConds);
        
        for (int i = 0; i < numOfConds; i++) {
            detCallsCondStat[i][0] = ((float) countMatrix[i][0]) / probesNum;
            detCallsCondStat[i][1] = ((float) countMatrix[i][1]) / probesNum;
            detCallsCondStat[i][2] = ((float) countMatrix[i][2]) / probesNum;
        }

        fireDataChanged();
    }
    
    @Override
    public AttributeMatrix getDetectionCallsPercentagesMatrix() {
        return detCallsProbeStat;
    }

    @Override
    public float[] getDetProbeStatRow(int row) {
        return getDetectionCallsPercentagesMatrix().getDataRow(row);
    }
    
    @Override
    public float getDetCondStat(int cond, int col) {
        // Column 0 is P, 1 is M, 2 is A; valid only after detCallsCondStat has been built.
        return detCallsCondStat[cond][col];
    }

    /**
     * A null name returns the titles of conditions with no series, in column order; an unknown
     * series name returns null, which differs from an empty array.
     */
    public String[] getConditionsInSeries(String seriesName) {
        if (seriesName == null) {
            //Returns all conditions that have no defined series
            ArrayList resArr = new ArrayList();

            int numOfConds = sizeConditions();

            for (int i = 0; i < numOfConds; i++) {
                if (getConditionSeries(i) == null) {
                    resArr.add(getConditionTitle(i));
                }
            }
            
            String[] res = new String[resArr.size()];
            for (int i = 0; i < res.length; i++) {
                res[i] = resArr.get(i).toString();
            }
            
            return res;
        }

        Series ser = (Series) allSeries.get(seriesName);

        if (ser == null) {
            return null;
        }

        return ser.getCondTitles();
    }

    public int getDataScale() {
        return dataScale;
    }

    public FloatMatrix getMatrix() {
        return studyMatrix;
    }
       
    @Override
    public boolean containsMissingVals() {
        return studyMatrix.hasMissingVals();
    }

    /**
     * Delegates replacement and counting to FloatMatrix, keeping the estimate and count for
     * getInfo; returns false only when no matrix exists.
     */
    public boolean replaceMissingValues(float inMissingValEst) {
        if (studyMatrix == null) return false;
        
        missingValEst = inMissingValEst;
        numOfMissingVals = studyMatrix.replaceMissingVals(inMissingValEst);
        fireDataChanged();

        return true;
    }

    public int getExpDataType() {
        return studyType;
    }

    /**
     * True whenever the matrix object exists, which the constructor and refreshTransientComps both
     * ensure.
     */
    public boolean areTransientCompsAlive () {
        if (studyMatrix != null) return true;
        return false;
    }


    /**
     * Empties data, conditions, probes, detection calls and series but keeps name, file names,
     * scale, floor value and the probe-to-gene map. Each probe's gene is released: with reference
     * count 1 it is removed from the universe, with count 3 it drops to 2.
     */
    @Override
    public void clear() {
        studyMatrix = new FloatMatrix();
        floored = 0;

        detectionCallsMatrix = new ArrayList<char[]>();
        detCallsCondStat = null;
        if (detCallsProbeStat != null) {
            detCallsProbeStat.clear();
            detCallsProbeStat = null;
        }

        int numOfConds = studyConds.size();
        studyConds.clear();

        int numOfProbes = studyProbes.size();

        for (int i = 0; i < numOfProbes; i++) {
            ProbeData probe_i = (ProbeData) studyProbes.get(i);
            GeneData probe_iGene = probe_i.getGeneInfo();
            if (probe_iGene != null) {
                if (probe_iGene.getRefCount() <= 1) {
                    geneUniv.remove(probe_iGene);
                } else {
                    probe_iGene.decreaseRefCount();
                }
            }
        }

        studyProbes.clear();

        allSeries = new Hashtable();

        fireDataChanged();
    }
            
    @Override
    public int getConditionIndex(String inTitle) {
        CondData cond = (CondData) studyConds.get(inTitle);

        if (cond == null) {
            return -1;
        }

        return studyConds.getIndex(cond);
    }

    public ProbeData getProbeData(int row) {
        return (ProbeData) studyProbes.get(row);
    }

    public CondData getConditionData (int col) {
        return (CondData) studyConds.get(col);
    }

    /**
     * Gene IDs come from the probe list's gene set, one per gene rather than one per row.
     */
    public AbstractList getGeneIds() {
        return studyProbes.getGeneSet().getGeneIds();
    }

    @Override
    public String getConditionTitle(int column) {
        // Out-of-range columns return null instead of throwing.
        if (column < 0 || column >= studyConds.size()) return null;

        return ((CondData) studyConds.get(column)).getID();
    }

    @Override
    public String[] getConditionTitles() {
        int numOfConds = studyConds.size();

        String[] res = new String[numOfConds];

        for (int i = 0; i < numOfConds; i++) {
            res[i] = ((CondData) studyConds.get(i)).getID();
        }

        return res;
    }

    /** Returns the whole data of the study matrix */
    @Override
    public Collection getDataArray() {
        if (studyMatrix == null) return null;
        return studyMatrix.getWholeData();
    }

    @Override
    public float[] getDataRow(int row) {
        // Out-of-range rows return null instead of reaching the matrix.
        if (studyMatrix == null || row < 0 || row >= studyMatrix.countRows()) {
            return null;
        }

        return studyMatrix.getDataRow(row);
    }

    /**
     * Returns the stored array itself, so changes to it change the study's detection data.
     */
    @Override
    public char[] getDetectionRow(int row){
        if(detectionCallsMatrix == null || row < 0 || row >= detectionCallsMatrix.size()){
            return null;
        }
        return detectionCallsMatrix.get(row);
    }

    @Override
    public Float getFloatValue(int row, int col) {
        // Null only when the matrix is missing; index checks are left to FloatMatrix.
        if (studyMatrix == null) {
            return null;
        }

        return studyMatrix.getValue(row, col);
    }

    @Override
    public String getProbeId(int row) {
        if (row < 0 || row >= studyProbes.size()) {
            return null;
        }

        return ((ProbeData) studyProbes.get(row)).getID();
    }

    /**
     * Copies the IDs into a new list in row order, so callers can change it freely.
     */
    @Override
    public AbstractList getProbeIds() {
        String[] probeIds = studyProbes.getIdStrings();
        ArrayList res = new ArrayList();

        for (int i = 0; i < probeIds.length; i++) {
            res.add(probeIds[i]);
        }

        return res;
    }

    @Override
    public boolean getNegativesFound() {
        return negativesFound;
    }

    @Override
    public void setNegativesFound(boolean result) {
        negativesFound = result;
    }

    @Override
    public String getSymbol(int row) {
        if (row < 0 || row >= studyProbes.size()) {
            return null;
        }

        ProbeData probe = (ProbeData) studyProbes.get(row);
        GeneData gene = probe.getGeneInfo();

        if (gene == null) {
            return probe.getDesc();
        } else {
            return gene.getSymbol();
        }
    }

    /**
     * One symbol per gene in the probe list's gene set, not one per row.
     */
    @Override
    public AbstractList getGeneSymbols() {
        GeneList genes = studyProbes.getGeneSet();
        VarData[] genesArr = genes.toArray();
        ArrayList res = new ArrayList();

        for (int i = 0; i < genesArr.length; i++) {
            res.add(((GeneData) genesArr[i]).getSymbol());
        }

        return res;
    }

    /**
     * Replaces every existing condition with new ones built from titles, in array order.
     */
    @Override
    public void setConditionTitles(String[] titles) {
        try {
            if (studyConds.size() > 0) {
                studyConds.clear();
            }

            for (int i = 0; i < titles.length; i++) {
                studyConds.add(new CondData(titles[i], UNKNOWN));
            }

            fireDataChanged();
        } catch (edu.mitetix.compbio.expression.exceptions.IncompatibleElementException e) {
            //Should not happen
            e.printStackTrace();
        }
    }

    /**
     * Floors the values in place before storing; matrix exceptions are printed, not rethrown, and
     * in that case no listener is notified.
     */
    @Override
    public void setDataRow(int row, float[] data) {
        try {
            fitToFloor(data);
            studyMatrix.setDataRow(data, row);
            fireDataChanged();
        } catch (InputMissmatchException e) {
            //should not happen
            e.printStackTrace();
        } catch (IndexOutOfRangeException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int sizeConditions() {
        return studyConds.size();
    }

    @Override
    public int sizeProbes() {
        return studyProbes.size();
    }

    /**
     * Floors the row, resolves its gene through probeToGeneIdMap when a mapping exists, then
     * appends the probe and row together so their indexes match. Without a map or a mapped ID the
     * probe gets no gene. Any exception is printed and the row may be left unadded.
     */
    @Override
    public void addRow(String probeId, String symbol, float[] data) {
        try {
            // fitToFloor changes the caller's array in place and returns how many entries it
            // raised.
            floored+=fitToFloor(data);

            GeneData gData = null;
            String geneId = null;
            
            //If good mappings from probe IDs to gene IDs do not exist, skip...
            if (probeToGeneIdMap != null) {  
              geneId = probeToGeneIdMap.get(probeId);
            }
            
            if (geneId != null) { 
              gData = getOrAddGene(geneId, symbol);
            }
            
            ProbeData pData = new ProbeData(probeId, symbol, gData);
            
            studyProbes.add(pData);
            studyMatrix.addRow(data);

            fireDataChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns the universe's gene with this ID after adding a reference to it; a missing gene is
     * created with the given symbol and added to the universe.
     */
    private GeneData getOrAddGene(String geneId, String symbol) throws IncompatibleElementException {
        GeneData gData = (GeneData) geneUniv.get(geneId);
        // A gene already present only gains a reference; a new gene is created under the probe's
        // symbol.
        if (gData == null) {
            gData = new GeneData(geneId, symbol, null);
            geneUniv.add(gData);
        } else {
            gData.increaseRefCount();
        }
        return gData;
    }
    
    @Override
    public void setDataValue(int row, int col, float data) {
        try {
            float prevEntry = studyMatrix.getValue(row, col);
  
            float val = data;
            
            if (data < floorVal) {
              val = floorVal;
              
              //If entry in (row,col) was floored already, no need to increment the floored count
              if (prevEntry != floorVal)  floored++;
            } 
            
            studyMatrix.setValue(val, row, col);
            fireDataChanged();
        } catch (IndexOutOfRangeException e) {
          e.printStackTrace();
        }
    }

    @Override
    public float[] getDataColumn(int col) {
        int cols = sizeConditions();

        if (col < 0 || col >= cols) {
            return null;
        }

        int rows = sizeProbes();

        float[] res = new float[rows];

        for (int i = 0; i < rows; i++) {
            res[i] = getFloatValue(i, col).floatValue();
        }

        return res;
    }

    @Override
    public int getProbeIndex(String id) {
        return studyProbes.getIndex(id);
    }

    /**
     * Same lookup as getProbeIndex but with case ignored when matching IDs.
     */
    public int getProbeIndexCaseIgnored(String id) {
        return studyProbes.getIndexCaseIgnored(id);
    }

    /**
     * Builds display lines describing the study; the floor line appears only for a finite floor
     * and the estimate lines only after replaceMissingValues.
     */
    public AbstractList<String> getInfo() {
        ArrayList<String> res = new ArrayList<String>();

        res.add("Study name: " + name);
        res.add("Organism:     " + orgName);
        res.add("Data file:       " + studyFileName);
        String studyDataType  = "Relative intensities";
        if (studyType == ABS_VALS_DATA) {
          studyDataType  = "Absolute intensities";
        } else if (studyType == COUNTS_DATA) {
          studyDataType  = "RNASeq counts";
        }
            
        res.add("Data type:     " + studyDataType);
        // dataScale must lie in 0..2 here or the array lookup throws.
        res.add("Data scale:   " + STUDY_DATA_SCALES[dataScale]);
        if (!Float.isInfinite(floorVal) ) res.add("Floor value:  " + floorVal);
        if (!Float.isNaN(missingValEst)) res.add("Missing value estimation:  " + missingValEst);
        res.add("Number of missing values detected: " + numOfMissingVals);
        if (!Float.isNaN(missingValEst)) res.add("Missing values set to: " + missingValEst);
        
        String nextStr = "ID conversion file: ";
        if (convFileName != null) {
            nextStr += convFileName;
        }
        else {
            nextStr += "None";
        }        
        res.add(nextStr);

        res.add("Data contains " + sizeProbes() + " probes under " + sizeConditions() + " conditions");

        return res;
    }

    public float getMaxVal() {
        return studyMatrix.getMaxVal();
    }

    public float getMinVal() {
        return studyMatrix.getMinVal();
    }

    public ProbeList getStudyProbes() {
        return studyProbes;
    }

    public boolean areCondSubsetsDefined() {
        return !allSeries.isEmpty();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public ExperimentalDataType getDataType() {
        return ExperimentalDataType.GENE_EXPRESSION;
    }

    /**
     * An unknown title gives index -1, which the int overload turns into null.
     */
    @Override
    public String getConditionSeries(String inCondTitle) {
        int ind = getConditionIndex(inCondTitle);
        return getConditionSeries(ind);
    }

    /**
     * Clears both the series map and each condition's own series name so the two views stay
     * consistent.
     */
    public void clearConditionSeries() {
        allSeries.clear();
        int conds = sizeConditions();

        for (int i = 0; i < conds; i++) {
            CondData data_i = getConditionData(i);
            data_i.setSeriesName(null);
        }
        fireDataChanged();
    }

    /**
     * Unknown titles are ignored; a Series is created on first use of a name and the condition is
     * added to it.
     */
    @Override
    public void setConditionSeries(String inCondTitle, String inSeriesName) {
        int ind = getConditionIndex(inCondTitle);
        if (ind < 0) {
            return;
        }

        CondData condData = getConditionData(ind);

        Series ser = (Series) allSeries.get(inSeriesName);

        if (ser == null) {
            ser = new Series(inSeriesName);
            allSeries.put(inSeriesName, ser);
        }

        ser.addCond(condData);
        fireDataChanged();
    }

    /**
     * Recreates conditions, probes, matrix and detection rows empty, so data must be loaded again.
     * The probe-to-gene map, detection statistics and listeners are not recreated. A scale of 0 or
     * less becomes log2 for relative microarray data, else original values; example: Z-scores with
     * ABS_VALS_DATA become 2.
     */
    public boolean refreshTransientComps() {
        //Volatile components are overridden and regenerated

        studyConds = new CondList();
        studyProbes = new ProbeList();
        studyMatrix = new FloatMatrix();
        detectionCallsMatrix = new ArrayList<char[]>();
        if (dataScale <= 0) {
            if (studyType == RELATIVE_MICROARRAY_DATA) {
                dataScale = LOG2_DATA;
            } else {
                dataScale = ORIGINAL_VALS_DATA;
            }
        }

        return true;
    }

    /** This method sets values in gene universe object,
     and does not check the relativity of existence of design files:*/
    
    public void setGeneIdsToProbeIds() {
        // Maps each probe ID to itself; a probe without a gene gets one whose ID is the probe ID,
        // and a probe with a gene has that gene renamed, with onIdUpdate letting the universe
        // re-register it.
        try {
            probeToGeneIdMap = new Hashtable<String,String>(); //using probe names as IDs

            GeneData geneOf_i = null;
            ProbeData probe_i = null;

            int numOfProbes = sizeProbes();

            for(int i = 0; i < numOfProbes; i++) {
                probe_i = getProbeData(i);

                String geneOf_iID = probe_i.getID();
                geneOf_i = probe_i.getGeneInfo();
                
                if (geneOf_i == null) {
                    geneOf_i = getOrAddGene(geneOf_iID, probe_i.getDesc());
                    probe_i.setGeneInfo(geneOf_i);
                } else {
                    //set the gene ID to what is defined in probe ID:
                    geneOf_i.setID(geneOf_iID.toString());
                    geneUniv.onIdUpdate(geneOf_i);
                }
                
                probeToGeneIdMap.put(geneOf_iID,geneOf_iID);
                
                // Set inside the loop, so it stays false when there are no probes.
                matrixIsGeneBased = true;

            }

            fireDataChanged();
        } catch (IncompatibleElementException iee) {
            //should not happen
            iee.printStackTrace();
        }
    }
    
    public boolean isMatrixGeneBased() {
        return matrixIsGeneBased;
    }

    /**
     * The map is replaced before the read, so a failed read still leaves a new map and
     * hasIDConvMap returns true. On success, each mapped probe is linked to or renames its gene as
     * in setGeneIdsToProbeIds; unmapped probes keep their current gene. Exceptions are printed and
     * give false.
     */
    public boolean loadConvFile(String inFileName) {
        //First initialize the hash table from probe IDs to gene IDs:
        try {
            probeToGeneIdMap = new Hashtable<String,String>();
            MapFileReader reader = new MapFileReader();
            if (!reader.readMapFile(inFileName, probeToGeneIdMap, null)) {
                return false;
            }

            convFileName = inFileName;

            GeneData geneOf_i = null;
            ProbeData probe_i = null;
            Object geneOf_iID = null;
             
            //Apply the acquired mapping:
            int numOfProbes = sizeProbes();

            for(int i = 0; i < numOfProbes; i++) {
                probe_i = getProbeData(i);

                geneOf_iID = probeToGeneIdMap.get(probe_i.getID());

                if (geneOf_iID != null) {
                    geneOf_i = probe_i.getGeneInfo();

                    if (geneOf_i == null) {
                       geneOf_i = getOrAddGene(geneOf_iID.toString(), probe_i.getDesc());
                       probe_i.setGeneInfo(geneOf_i);
                    } else {
                       //set the gene ID to what is defined in the mapping:
                       geneOf_i.setID(geneOf_iID.toString());
                       geneUniv.onIdUpdate(geneOf_i);
                    }

                }               
            }

            fireDataChanged();
            return true;
        }
        catch (Exception e)
        {
          e.printStackTrace();
          return false;   
        }  
    }


    /**
     * Adjusts the input data vector according to the floor value, if defined
     * @param inDataVec
     * @return number of entries floored
     */
    private int fitToFloor(float[] inDataVec) {
      // Example: floor 0 and {-1, 2, -3} become {0, 2, 0} and the method returns 2. NaN entries
      // are never raised, since any comparison with NaN is false.
      int res = 0;
      
      if (floorVal == Float.NEGATIVE_INFINITY) {
        return res;
      }  
      
      for (int i = 0; i < inDataVec.length; i++) {
        if (inDataVec[i] != Float.NaN) {
          if (inDataVec[i] < floorVal) {
            res++;
            inDataVec[i] = floorVal;
          }
        }
      }
      
      return res;
    }


    public float getFloorVal() {
        return floorVal;
    }

    /**
     * Only data added or set afterwards is floored; values already stored keep their current
     * values.
     */
    public void setFloorVal(float f) {
        floorVal = f;
        fireDataChanged();
    }

    public String getConvFileName() {
        return convFileName;
    }

    public String getStudyFileName() {
        return studyFileName;
    }
    
    public void setGeneUniv(GeneList list) {
    	geneUniv = list;
    }
    
    public void setStudyFileName(String studyFileName) {
      this.studyFileName = studyFileName;
      fireDataChanged();
    }
    
    public void setConvFileName(String convFileName) {
      this.convFileName = convFileName;
      fireDataChanged();
    }

    public int getStudyFileCode() {
        return studyFileCode;
    }

    public void setStudyFileCode(int studyFileCode) {
        this.studyFileCode = studyFileCode;
    }

    public int getConvFileCode() {
        return convFileCode;
    }
    
    public boolean hasIDConvMap() {
      if (probeToGeneIdMap != null) return true;
      return false;
    }



    @Override
    public String getConditionSeries(int column) {
    	// Negative columns give null; other indexes go straight to getConditionData.
    	if (column < 0) return null;
    	
    	CondData condData = getConditionData(column);
    	
        return condData.getSeriesName();
    }	



	@Override
	public String[] getConditionSeries() {
		
		// Series names come from the map's keys, so their order follows Hashtable iteration, not
		// column order.
		Object[] sers = allSeries.keySet().toArray();
		
		if (sers == null)
			return null;
		
		String[] res = new String[sers.length];
		for (int i = 0; i < res.length; i++) {
			res[i] = sers[i].toString();
		}
		
		return res;
		
	}

    public Hashtable getAllSeries() {
    	return allSeries;
    }

    public String getOrgName() {
        return orgName;
    }

     /**
      * Accepts the row only when its length equals the condition count, else throws
      * InputMissmatchException; the row and its P/M/A fractions are appended to the detection
      * matrix and detCallsProbeStat.
      */
     @Override
     public void addDetectionRow(char[] detectionRow, String probeId) throws InputMissmatchException{
        if (detectionRow.length == studyConds.size()){
            detectionCallsMatrix.add(detectionRow);

            String[] attDetNames =  {"P", "M", "A"};
            float[] percentages = calcDetectionCallsPercents (detectionRow);

            detCallsProbeStat.addAttributeArray(percentages);

            fireDataChanged();
        }else{
            throw new InputMissmatchException();
        }
    }
     //returns the fractions of "P", "M" and "A" calls in the row
    public float[] calcDetectionCallsPercents(char[] detectionRow){
        int numOfConds = sizeConditions();
        int Acount = 0;
        int Mcount = 0;
        int Pcount = 0;

        for (int j = 0; j < numOfConds; j++) {
                if (detectionRow[j] == 'P') {
                        Pcount++;
                } else if (detectionRow[j] == 'M') {
                        Mcount++;
                } else if (detectionRow[j] == 'A') {
                        Acount++;
                }
        }

        float [] percentages = {(float) Pcount / numOfConds, (float) Mcount / numOfConds, (float) Acount / numOfConds};
        return percentages;
    }

    public boolean is_detectionCalls() {
            return _detectionCalls;
    }

    public void set_detectionCalls(boolean calls) {
            _detectionCalls = calls;
    }

	@Override
	public void initializeDetCallsCondStat(int numOfConds){
	        // Allocates a zeroed table with one P/M/A row per condition, replacing any previous
	        // one.
	        detCallsCondStat = new float[numOfConds][3];
	        for (int i = 0; i < numOfConds; i++) {
	            for (int j = 0; j < 3; j++) {
	                detCallsCondStat[i][j] = 0;
	            }
	        }
	}


    public float[][] getDetCallsCondStat(){
        return detCallsCondStat;
    }

    @Override
    public void setDetCallsCondStat(float[][] detectionCallsCondSum){
        // Stores the array reference as given, without copying or checking its shape.
        detCallsCondStat = detectionCallsCondSum;
        fireDataChanged();
    }


    //The method is not currently functional!
    public void writeDetCallStat(String inDirName) {
    }

     /**
      * Implementation of MeasurementAnnotationSupplier
      * @param probe
      * @param condition
      * @return the detection call of the probe under the condition, or null if not available
      */
     @Override
     public String getMeasurementAnnotation(String probe, String condition) {
         // An unknown probe gives index -1, so getDetectionRow returns null and so does this
         // method.
         int probeInd = this.getProbeIndex(probe);

         char[] detRow = getDetectionRow (probeInd);

         if (detRow == null) return null;

         int colInd = getConditionIndex(condition);

         if (colInd < 0 || colInd >= detRow.length) return null;

         return String.valueOf(detRow[colInd]);
     }


     /**
      * The array must hold one series name per condition, applied to columns in order; any other
      * length or null leaves series unchanged.
      */
     @Override
     public void setConditionSeries(String[] series) {
         int conds = sizeConditions();

         if (series == null || series.length != conds) {
             return;
         }

         for (int i = 0; i < conds; i++) {
             String title = getConditionTitle(i);
             setConditionSeries(title, series[i]);
         }
     }


     /**
      * Builds a new event for each call and passes it to listeners in the order they were added;
      * nothing happens while informDataChanges is false or before any listener exists.
      */
     private void fireDataChanged() {
        if (!informDataChanges) return;
        if (dataChangeListeners == null) return;

        GEDataChangedEvent e = new GEDataChangedEvent(false);

        Iterator iter = dataChangeListeners.iterator();
        while (iter.hasNext()) {
            ((GEDataChangeListener) iter.next()).dataChanged(e);
        }
    }

     public void addDataChangeListener(GEDataChangeListener inListener) {
         if (dataChangeListeners == null) {
             dataChangeListeners = new ArrayList<GEDataChangeListener>();
         }

         // Duplicate registrations are ignored, using equals through contains.
         if (dataChangeListeners.contains(inListener)) return;

         dataChangeListeners.add(inListener);
     }
     
     /**
      * While false, changes raise no events, and turning it back on sends no catch-up event.
      */
     public void setInformDataChanges(boolean informDataChanges) {
         this.informDataChanges = informDataChanges;
     }

     public int getFlooredCount() {
         return floored;
     }

     /**
      * With a map, the gene ID is the map's entry for the row's probe ID, so unmapped probes give
      * null even if they have a linked gene; without a map it comes from the probe's linked gene.
      */
     @Override
     public String getGeneId(int row) {
        if (probeToGeneIdMap != null) {
            return probeToGeneIdMap.get(this.getProbeId(row));
        } else {
            GeneData gData = getProbeData(row).getGeneInfo();
            
            if (gData != null) return gData.getID();
        }

        return null;
    }

}
