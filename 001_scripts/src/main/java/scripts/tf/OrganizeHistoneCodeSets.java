/*
 * Helpers that turn binary gene tables and ID translations into gene sets. loadBinary reads a
 * matrix and, for each condition, splits the probes into those whose value is exactly 1 and an "
 * inverse" set holding all the rest. translateSets and translateMat rewrite IDs through a
 * PreloadIDTranslator, and buildDBEntry turns a set plus a background into a 1/0 membership map.
 */
package scripts.tf;

import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.algo.MissingValueEstimator;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.species.PreloadIDTranslator;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import scripts.ScriptBase;

public class OrganizeHistoneCodeSets extends ScriptBase {

    /**
     * Every background ID gets "1" or "0", and set members outside bg are left out; e.g. set {a,c}
     * with bg {a,b} gives {a=1, b=0}.
     */
    public Map<String, String> buildDBEntry(Set<String> set, Set<String> bg) {
        Map<String, String> out = new HashMap<String, String>();
        for (String id : bg) {
            if (set.contains(id)) {
                out.put(id, "1");
            } else {
                out.put(id, "0");
            }
        }
        return out;
    }

    public void operate() throws IOException {
        throw new Error("Unresolved compilation problem: \n\tThe method loadETSSets(NCBIGeneDB, HashSet<String>) is undefined for the type AnalyzeSecondaryTargets\n");
    }

    public Map<String, Set<String>> translateSets(Map<String, Set<String>> sets, PreloadIDTranslator trans) {
        Map<String, Set<String>> out = new HashMap<String, Set<String>>();
        for (String key : sets.keySet()) {
            // Only the translated values are kept, so two source IDs mapping to the same target
            // collapse into one element.
            out.put(key, new HashSet<String>(trans.translate(sets.get(key)).values()));
        }
        return out;
    }

    /**
     * Rows whose ID has no translation are dropped, and the translated ID serves as both the probe
     * ID and the symbol.
     */
    public ExtendedDataMatrix translateMat(ExtendedDataMatrix data, PreloadIDTranslator trans) {
        ExtendedDataMatrix outMat = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, data.getName());
        outMat.setConditionTitles(data.getConditionTitles());
        for (int k = 0; k < data.sizeProbes(); k++) {
            String id = data.getProbeId(k);
            String translated = trans.translate(id);
            if (translated != null)
                outMat.addRow(translated, translated, data.getDataRow(k));
        }
        return outMat;
    }

    /**
     * expMat is filled as a side effect, so the caller passes in an empty matrix and can inspect
     * it afterwards.
     */
    public Map<String, Set<String>> loadBinary(String filename, ExtendedDataMatrix expMat) throws IOException {
        Map<String, Set<String>> outMap = new HashMap<String, Set<String>>();
        this.loadDataSimple(filename, expMat, false, MissingValueEstimator.EstimationMethod.NO_ESTIMATION);
        for (int j = 0; j < expMat.sizeConditions(); j++) {
            outMap.put(expMat.getConditionTitle(j), new HashSet<String>());
            // Both keys are created for each condition before any row is read, so the later get
            // calls always find a set.
            outMap.put(new StringBuilder(String.valueOf(expMat.getConditionTitle(j))).append(" inverse").toString(), new HashSet<String>());
        }
        for (int k = 0; k < expMat.sizeProbes(); k++) {
            float[] prof = expMat.getDataRow(k);
            String id = expMat.getProbeId(k);
            for (int j = 0; j < expMat.sizeConditions(); j++)
                if (prof[j] == 1)
                    outMap.get(expMat.getConditionTitle(j)).add(id);
                else
                    outMap.get(new StringBuilder(String.valueOf(expMat.getConditionTitle(j))).append(" inverse").toString()).add(id);
        }
        return outMap;
    }

    public final static void main(String[] args) throws IOException {
        OrganizeHistoneCodeSets script = new OrganizeHistoneCodeSets();
        script.operate();
    }

}
