package scripts.lincs;
import edu.mitetix.compbio.math.ListCalc;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;

import org.broad.igv.bbfile.BBFileReader;

import scripts.ScriptBase;

public class AnalyzeLincRNATranslation extends ScriptBase {

    public void computeBackgroundTranslationEfficiencies(String[] organisms)
        throws IOException {
        String[] auxFileList;
        Map<String, Map<String,String>> auxDataMaps;
        // Each organism is handled on its own, so any combination may be requested. Names that are
        // not recognized are ignored.
        if (Arrays.asList(organisms).indexOf("hg19") > -1) {
            SortedMap<String, BBFileReader[][]> readers = 
                loadHumanReaders();
            auxFileList = new String[] { };
            auxDataMaps = new HashMap<String, Map<String,String>>();
            LocatedGeneDb db =
                LocatedGeneDb.generateDb(TaxonomyUniverse.getHuman(),
                                         "hg19.refseq_genes.01012013.txt");
            db.removeNonCoding(0);
            computeBackgroundTranslationEfficiencies("human.translation.bg.txt", db,
                                                     readers, null, auxFileList, auxDataMaps);
        } 
        if (Arrays.asList(organisms).indexOf("mm9") > -1) { 
            SortedMap<String, BBFileReader[][]> readers = 
                loadMouseReaders();
            auxFileList = new String[] { };
            auxDataMaps = new HashMap<String, Map<String,String>>();
            
            LocatedGeneDb db =
                LocatedGeneDb.generateDb(TaxonomyUniverse.getHuman(),
                                         "mm9.refseq_genes.072712.txt");
            db.removeNonCoding(0);
            
            computeBackgroundTranslationEfficiencies("mouse.translation.bg.txt", db,
            									     readers, null, auxFileList, auxDataMaps);
        }
        if (Arrays.asList(organisms).indexOf("dr7") > -1) { 
            SortedMap<String, BBFileReader[][]> readers = 
                loadZebrafishReaders();
         
            // No removeNonCoding call is made here. Non-coding transcripts are still never chosen
            // as representatives because of the CDS check below.
            LocatedGeneDb db = AnalyzeDevelopmentalTFs.loadZebrafishGenes();
            
            computeBackgroundTranslationEfficiencies("zf.translation.bg.txt", db,
                                                     readers, null, new String[] {}, new HashMap());
        }
    }

    protected void writeRepressionHeaders(BufferedWriter bw, String[] auxDataMapNames) 
        throws IOException {
        for (String name : auxDataMapNames) {
            bw.write("\t" + name);
        }
    }

    protected void writeRepressionData(BufferedWriter bw, Set<LocatedGene> genes, List<String> miRNAFields,
                                       Map<String, Object[][]> translationMap, String[] auxDataMapNames, Map<String,Map<String,String>> auxDataMaps) 
        throws IOException {
        float[] translationData = null; 
        String[] nanoData = null;
        String[] auxData = null;
        
        for (LocatedGene g : genes) {
            if ((translationMap != null) &&
                (translationMap.containsKey(g.getIdentifier()))) {
                // Values are summed over every gene in the set that has an entry. nanoData keeps
                // only the row of the last such gene in iteration order.
                if (translationData == null) {
                    translationData = new float[3];
                }
                translationData[0] += (Float)translationMap.get(g.getIdentifier())[0][0];
                translationData[1] += (Float)translationMap.get(g.getIdentifier())[0][1];
                translationData[2] += (Float)translationMap.get(g.getIdentifier())[0][2];
                nanoData = (String[])translationMap.get(g.getIdentifier())[1];
            }
            for (int i=0; i < auxDataMapNames.length; i++) {
                // When auxDataMaps is non-null, it must hold a map for every name in
                // auxDataMapNames, or get() returns null here. A later gene overwrites an earlier
                // gene's value in the same column.
                if ((auxDataMaps != null) &&
                    (auxDataMaps.get(auxDataMapNames[i]).containsKey(g.getIdentifier()))) {
                    if (auxData == null) {
                        auxData = new String[auxDataMapNames.length];
                    }
                    auxData[i] = auxDataMaps.get(auxDataMapNames[i]).get(g.getIdentifier());
                }
            } 
        }
            
        if (translationData != null) {
            bw.write("\t" + translationData[0]);
            bw.write("\t" + translationData[1]);
            bw.write("\t" + translationData[2]);
            // The log2 fold changes divide by element 0, so they are written only when it is at
            // least 0.5. This keeps a zero or tiny denominator out of the ratio. Example: 2.0 and
            // 1.0 give log2(1.0/2.0) = -1.
            if (translationData[0] >= 0.5) {
                bw.write("\t" + (Math.log(translationData[1]/translationData[0])/Math.log(2)) + "\t" + (Math.log(translationData[2]/translationData[0])/Math.log(2)));
            } else {
                bw.write("\t\t");
            }
        } else {
            // Five blanks stand for the three summed values and the two log ratios, so the later
            // columns stay aligned.
            bw.write("\t\t\t\t\t");
        }
        if (nanoData != null) {
            // miRNAFields must contain these four headers. indexOf gives -1 for a missing one, and
            // that index throws.
            bw.write("\t" + nanoData[miRNAFields.indexOf("124 3'UTR sites")]);
            bw.write("\t" + nanoData[miRNAFields.indexOf("155 3'UTR sites")]);
            bw.write("\t" + nanoData[miRNAFields.indexOf("Total 124 targets")]);
            bw.write("\t" + nanoData[miRNAFields.indexOf("Total 155 targets")]);
        } else {
            bw.write("\t\t\t\t");
        }
        // auxData exists only if some gene matched some map. Columns still null write an empty
        // field, so every row gets auxDataMapNames.length fields.
        if (auxData != null) {
            for (int i=0; i < auxData.length; i++) {
                if (auxData[i] != null) {
                    bw.write("\t" + auxData[i]);
                } else {
                    bw.write("\t");
                }
            }
        } else {
            for (int i=0; i < auxDataMapNames.length; i++) {
                bw.write("\t");
            }
            
        }
    }

    public void computeBackgroundTranslationEfficiencies(String outFileName, LocatedGeneDb db,
                                                         SortedMap<String, BBFileReader[][]> readers,
                                                         Map<String, Object[][]> translationMap, String[] auxDataMapNames, Map<String,Map<String,String>> auxDataMaps) 
        throws IOException {
        // readers is a SortedMap, so sample order here, in the header and in each row is the same.
        Map<String,int[]> banksTotal = new TreeMap<String, int[]>(); 
        for (String sampleName : readers.keySet()) {
            banksTotal.put(sampleName, new int[2]);
        }
        BufferedWriter bw = OutputUtilities.openOutput(outFileName);
        bw.write("ID");
        for (String sampleName : readers.keySet()) {
            bw.write("\t" + sampleName);
        }
        bw.write("\tExonic length\tCDS length\t5'UTR length\t3'UTR length");
        writeRepressionHeaders(bw, auxDataMapNames);
        bw.write("\n");
        for (String c : db.getChrNames()) { 
            System.out.println(c);
            List<SortedSet<LocatedGene>> chrClusters = LincUtils.clusterByOverlaps(db, c, false);
            for (SortedSet<LocatedGene> cluster : chrClusters) {
                // Representative: the coding transcript with the longest CDS
                LocatedGene mainLinc = null;
                for (LocatedGene g : cluster) {
                    // Transcripts with cdsStart == cdsEnd have no CDS and are skipped. Because the
                    // comparison uses >=, a tie keeps the earlier transcript in cluster order.
                    if ((g.getCdsStart() == g.getCdsEnd()) || 
                        (mainLinc != null) && (mainLinc.getCDSExonicLength() >= g.getCDSExonicLength())) {
                        continue;
                    }
                    mainLinc = g;  
                }
                // A cluster with no coding transcript produces no output row.
                if (mainLinc == null) {
                    continue;
                }
                Map<String, double[]> totalRPFValues = new HashMap<String, double[]>();
                Map<String, double[]> totalReadValues = new HashMap<String, double[]>();
                Map<String, double[]> coreRPFValues = new HashMap<String, double[]>(); 
                Map<String, double[]> coreReadValues = new HashMap<String, double[]>();
                Map<String, double[]> uORFRPFValues = new HashMap<String, double[]>(); 
                Map<String, double[]> uORFReadValues = new HashMap<String, double[]>();            
                // Compute read counts over the representative transcript
                computeRPFOccupancies(readers, totalRPFValues, totalReadValues,                          
                                      coreRPFValues, coreReadValues, uORFRPFValues, uORFReadValues,
                                      mainLinc, null, true, false, null);
                // Report
                // TE and fragment count
                bw.write(mainLinc.getIdentifier());
                for (String sampleName : readers.keySet()) {
                    bw.write("\t");
                    // TE is written only when element 1 of the read values is at least 100 and not
                    // NaN. Otherwise the field stays empty. Example: 300/150 gives 2.0.
                    if (!Double.isNaN(coreReadValues.get(sampleName)[1]) && (coreReadValues.get(sampleName)[1] >= 100)) {
                        bw.write(String.valueOf(coreRPFValues.get(sampleName)[1]/coreReadValues.get(sampleName)[1]));
                    }
                    
                    int[] data = banksTotal.get(sampleName);
                    // Compound assignment casts each added double to int and drops the fraction.
                    // Element 0 collects reads and element 1 collects RPFs, and both are printed
                    // per sample at the end.
                    data[0] += totalReadValues.get(sampleName)[1];
                    data[1] += totalRPFValues.get(sampleName)[1];
                }
                bw.write("\t" + mainLinc.getExonicLength() + "\t" + mainLinc.getCDSExonicLength() +
                         "\t" + mainLinc.get5UTRExonicLength() + "\t" + mainLinc.get3UTRExonicLength());

                bw.write("\n");
            }
        }
        for (String sampleName : readers.keySet()) {
            System.out.println(sampleName + "\t" + banksTotal.get(sampleName)[0] + "\t" + banksTotal.get(sampleName)[1]);
        }
        bw.close();
    }

    public Map<String, Object[][]> matchMiRNARepressionData(LocatedGeneDb mainDB) throws IOException {
        // The first column is the key, and a later row with the same key replaces an earlier one.
        String[][] expTable = OutputUtilities.readStringTable("/home/labs/lab1/user1/misc/nano/HEK293.expData.gz", false,
                                                              OutputUtilities.CompressionType.GZIP);
        Map<String, String[]> expMap = new HashMap<String, String[]>();
        for (String[] line : expTable)  { 
            expMap.put(line[0], line);            
        }
        String inFileName = "nano/all.txt";
        Map<String, String[]> miRNADataMap = new HashMap<String, String[]>();
        String[][] miRNATable=OutputUtilities.readStringTable(inFileName, true);

        for (String[] row : miRNATable) {
            miRNADataMap.put(row[0], row);
        }
        // This returns the header of the most recently read table, so it must follow the
        // miRNATable read with no other table read in between.
        String[] miRNADataFields=OutputUtilities.getLatestTableHeader().split("\t");
        int matchCount = 0;
        Map<String, Object[][]> nanoRepressionMap = new HashMap<String, Object[][]>();
        LocatedGeneDb nanoDB = LocatedGeneDb.generateDb(mainDB.getSpecies(), "nano/refseq_genes_012011.txt");
        for (String c : mainDB.getChrNames()) {            
            if (!nanoDB.getChrNames().contains(c)) {
                continue;
            }
            for (LocatedGene mainLinc : mainDB.getGenesByChr(c)) {
                for (LocatedGene nanoLinc : nanoDB.getGenesByChr(c)) {
                    // A gene matches when the strand is the same and the 5' ends are at most 100
                    // positions apart. The first match that has both expression data and a miRNA
                    // row wins, because of the break.
                    if ((mainLinc.getOrientation() == nanoLinc.getOrientation()) &&
                        (Math.abs(mainLinc.get5End()-nanoLinc.get5End()) <= 100)) {
                        String[] nanoLincExpData = expMap.get(nanoLinc.getIdentifier());
                        if (nanoLincExpData == null) {
                            continue;
                        }
                                       
                        if (miRNADataMap.containsKey(nanoLinc.getIdentifier())) {
                            // Each expression field holds two comma-separated replicates, and
                            // their mean is stored. Example: "4,6" gives 5.0. Columns 3 and 4 are
                            // read the same way.
                            float expMock = ((Float.parseFloat(nanoLincExpData[2].split(",")[0]) +
                                              Float.parseFloat(nanoLincExpData[2].split(",")[1]))/2);
                            float expMiR124 = ((Float.parseFloat(nanoLincExpData[3].split(",")[0]) +
                                                Float.parseFloat(nanoLincExpData[3].split(",")[1]))/2);
                            float expMiR155 = ((Float.parseFloat(nanoLincExpData[4].split(",")[0]) +
                                                Float.parseFloat(nanoLincExpData[4].split(",")[1]))/2);
                            
                            // Value layout: [0] is Float[3] {mock, miR124, miR155} and [1] is the
                            // full miRNA row. writeRepressionData reads this shape.
                            nanoRepressionMap.put(mainLinc.getIdentifier(), 
                                                  new Object[][] { new Float[] {expMock, expMiR124, expMiR155}, 
                                                                   miRNADataMap.get(nanoLinc.getIdentifier()) });

                            matchCount += 1;
                            break;
                        }
                    }
                }
            }
        }
        System.out.println(matchCount);
        return nanoRepressionMap;
    }

    public void analyzeTISUsInVikramArrays() throws IOException {
        float tisuCutoff = 3;
        Map<String, String[]> isTargetMap = OutputUtilities.loadTableMap("lincs/isTarget.txt", 1, true);
        Map<String, String[]> signalIntensityMap = OutputUtilities.loadTableMap("lincs/foldChanges.txt", 1, true);
        // getLatestTableHeader refers to the table loaded just before it, so each header call must
        // directly follow its load. The same applies at 269 and 271.
        List<String> fsHeaders = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
        Map<String, String[]> leeTISUMap = OutputUtilities.loadTableMap("LeeTIS_Starts.txt.processed.txt", 3, true);
        List<String> leeTISUHeaders = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
        Map<String, String[]> tisuMapRPF = OutputUtilities.loadTableMap("lincs/tisuUTR5s.txt", 1, true);
        List<String> rpfHeaders = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
        
        Map<String, Set<String>> refseq2ENST = new HashMap<String, Set<String>>();
        LocatedGeneDb gdb =
            LocatedGeneDb.generateDb(TaxonomyUniverse.getHuman(),
                                     "hg19.refseq_genes.01012013.txt");
        gdb.removeNonCoding(0);
        Set<String> tisuTotal = new HashSet<String>();
        Set<String> allTisTISU = new HashSet<String>();
        Set<String> allTisNonTISU = new HashSet<String>();
        Set<String> rpfTISU = new HashSet<String>();
        Set<String> rpfTISUAll = new HashSet<String>();
        
        for (String ens : leeTISUMap.keySet()) {
            String[] arr = leeTISUMap.get(ens);
            float tisuScore = Float.parseFloat(arr[leeTISUHeaders.indexOf("TISU score")]);
            // A score at or above the negated cutoff counts as TISU. With the cutoff at 3, -2.5
            // goes to allTisTISU and -4 goes to allTisNonTISU.
            if (tisuScore >= -tisuCutoff) {
                allTisTISU.add(arr[leeTISUHeaders.indexOf("ID")]);
            } else {
                allTisNonTISU.add(arr[leeTISUHeaders.indexOf("ID")]);
            }
        }
        for (String ens : tisuMapRPF.keySet()) {
            String[] arr = tisuMapRPF.get(ens);
            float tisuScore = Float.parseFloat(arr[rpfHeaders.indexOf("TISU score")]);
            // The RPF set is split at the same threshold, with scores at or above -3 going into
            // rpfTISUAll.
            if (tisuScore >= -tisuCutoff) {
                rpfTISUAll.add(arr[rpfHeaders.indexOf("ID")]);
            } else {
                rpfTISU.add(arr[rpfHeaders.indexOf("ID")]);
            }
        }
        tisuTotal.addAll(allTisTISU);
        tisuTotal.addAll(allTisNonTISU);
        tisuTotal.addAll(rpfTISUAll);
        tisuTotal.addAll(rpfTISU);
        System.out.println(tisuTotal.size() + "\tEns\t" + allTisTISU.size() + "\tTIS_TISU\t" + allTisNonTISU.size() + "\tTIS_Non-TISU");
        // Column 0 holds the ID, so fold-change columns start at 1. isTargetMap rows are indexed
        // with the same fcCol, so both files must share their column order.
        for (int fcCol=1; fcCol < fsHeaders.size(); fcCol++) {
            List<Float> nonTargets = new ArrayList<Float>();
            List<Float> tisuTargetsTIS = new ArrayList<Float>();
            List<Float> tisuTargetsRPF = new ArrayList<Float>();

            List<Float> nonTISTISUTargets = new ArrayList<Float>();
            List<Float> uORFTargets = new ArrayList<Float>();

            for (String id : signalIntensityMap.keySet()) {
                if (!isTargetMap.containsKey(id)) {
                    continue;
                }
                // Only ids with an entry in refseq2ENST are counted.
                if (!refseq2ENST.containsKey(id)) {
                    continue;
                }
                Set<String> ensts = refseq2ENST.get(id);
                String isTarget = isTargetMap.get(id)[fcCol];
                String fc = signalIntensityMap.get(id)[fcCol];
                if (fc.equals("NA")) {
                    continue;
                }
                // Each target falls into exactly one of three lists, checked in order: TIS-TISU,
                // then TIS non-TISU, then uORFTargets. The RPF list is filled independently. A
                // non-target is counted only if it overlaps some scored transcript.
                if (isTarget.equals("1")) {
                    if (CollectionUtil.sizeOverlap(ensts, allTisTISU) > 0) {
                        tisuTargetsTIS.add(Float.parseFloat(fc));
                    } else if (CollectionUtil.sizeOverlap(ensts, allTisNonTISU) > 0) {
                        nonTISTISUTargets.add(Float.parseFloat(fc));
                    } else {
                        uORFTargets.add(Float.parseFloat(fc));
                    } 
                    if (CollectionUtil.sizeOverlap(ensts, rpfTISUAll) > 0) {
                        tisuTargetsRPF.add(Float.parseFloat(fc));
                    }
                } else {
                    if (CollectionUtil.sizeOverlap(ensts, tisuTotal) > 0) {
                        nonTargets.add(Float.parseFloat(fc));
                    }
                }
            }
            System.out.print(fsHeaders.get(fcCol) + "\t" + tisuTargetsTIS.size() + "\t" + tisuTargetsRPF.size() + "\t" + nonTISTISUTargets.size() + "\t" + uORFTargets.size() + "\t" + nonTargets.size());
            // Medians are printed only when there are at least 4 TIS-TISU targets, and separately
            // at least 4 RPF targets. The number of fields on a line therefore varies.
            if (tisuTargetsTIS.size() >= 4) {
                System.out.print("\t" + VecCalc.getPercentile(50, ListCalc.getFloatArr(tisuTargetsTIS)) + 
                                 "\t" + VecCalc.getPercentile(50, ListCalc.getFloatArr(nonTISTISUTargets)) +
                                 "\t" + VecCalc.getPercentile(50, ListCalc.getFloatArr(uORFTargets)) +
                                 "\t" + VecCalc.getPercentile(50, ListCalc.getFloatArr(nonTargets)));
            }
            if (tisuTargetsRPF.size() >= 4) {
                System.out.print("\t" + VecCalc.getPercentile(50, ListCalc.getFloatArr(tisuTargetsRPF)));
            }
            System.out.println();
        }
    }
    
    public void analyzeTISUORFConservation() throws IOException {
        throw new Error("Unresolved compilation problems: \n\tThe method initDatasets(boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean) in the type AnalyzeDevelopmentalTFs is not applicable for the arguments (boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean)\n\tThe method analyzeConservation(String, String, List<String>, List<String>, Map<String,String[]>, Map<String,String[]>, Map<String,String>, Map<String,String>, Map<String,Set<String>>, Map<String,Set<String>>, Map<String,Set<String>>, Map<String,Set<String>>, BufferedWriter, BufferedWriter) in the type AnalyzeLincRNATranslation is not applicable for the arguments (String, String, List<String>, Map<String,String[]>, Map<String,String[]>, Map<String,String>, Map<String,String>, Map<String,Set<String>>, Map<String,Set<String>>, Map<String,Set<String>>, Map<String,Set<String>>, BufferedWriter, BufferedWriter)\n");
    }

    public void analyzeRPFUORFConservation() throws IOException {
        throw new Error("Unresolved compilation problem: \n\tThe method initDatasets(boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean) in the type AnalyzeDevelopmentalTFs is not applicable for the arguments (boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean)\n");
    }

}
