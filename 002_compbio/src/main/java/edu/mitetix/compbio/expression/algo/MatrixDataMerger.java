package edu.mitetix.compbio.expression.algo;

import edu.mitetix.compbio.ds.MatrixData;
import edu.mitetix.compbio.util.CollectionUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The class is responsible for looking for the union of columns, aligning all rows to that, and for finding intersection of rows
 */
public class MatrixDataMerger {

    /**
     * Joins several {@code MatrixData}'s. If the same column appears twice in the tables, the value from the last matrix is used.
     * @param mats the input {@code MatrixData}'s
     * @param outMat the output
     * @param defValue the default value
     * @param intersectionOnly if {@code true} then only the intersection of rows|probes is carried to the output        
     */
    public void merge(MatrixData mats[], MatrixData outMat, float defValue, boolean intersectionOnly) {
        // Row k maps each column of mats[k+1] to its output column. mats[0] needs no map because
        // the output titles start with its own, in order. An empty array fails here.
        int[][] condIndsOther = new int[mats.length-1][];
        for (int k = 0; k < mats.length - 1; k++) {
            condIndsOther[k] = new int[mats[k + 1].sizeConditions()];
        }

        Set[] sets = new HashSet[mats.length];

        ArrayList<String> conds = new ArrayList<String>();
        for (int k = 0; k < mats[0].sizeConditions(); k++) {
            conds.add(mats[0].getConditionTitle(k));
        }

        for (int j = 1; j < mats.length; j++) {
            for (int k = 0; k < mats[j].sizeConditions(); k++) {
                String cond = mats[j].getConditionTitle(k);
                // A title already present maps to its first occurrence, so a repeated column takes
                // the value of the last matrix written. Example: [A,B] then [B,C] gives output
                // columns [A,B,C] and the map [1,2].
                if(conds.contains(cond)) {
                    condIndsOther[j-1][k] = conds.indexOf(cond);
                } else {
                    conds.add(cond);
                    condIndsOther[j-1][k] = conds.size()-1;
                }
            }
        }

        // For each matrix we get the probes
        Set[] idSets = new HashSet[mats.length];
        for (int k = 0; k < mats.length; k++) {
            idSets[k] = new HashSet(mats[k].getProbeIds());
        }

        String[] condsArr = new String[conds.size()];
        conds.toArray(condsArr);
        outMat.setConditionTitles(condsArr);

        int cols = conds.size();
        Set<String> ids = null;
        if(intersectionOnly) {
            // With intersectionOnly, only probes present in every matrix are written. Otherwise
            // every probe from any matrix is written.
            ids = (Set<String>)CollectionUtil.getOverlap(idSets);
        } else {
            ids = (Set<String>)CollectionUtil.getUnion(idSets);
        }

        // Rows of mats[0] come first, in their own order. Columns it lacks keep defValue.
        for (int k = 0; k < mats[0].sizeProbes(); k++) {
            if(ids.contains(mats[0].getProbeId(k))){
                float[] newprof = new float[cols];
                Arrays.fill(newprof, defValue);
                float[] prof = mats[0].getDataRow(k);
                for (int i = 0; i < prof.length; i++) {
                    newprof[i] = prof[i];
                }
                outMat.addRow(mats[0].getProbeId(k), mats[0].getSymbol(k), newprof);
            }
        }

        for (int j = 1; j < mats.length; j++) {
            for (int k = 0; k < mats[j].sizeProbes(); k++) {
                String probe = mats[j].getProbeId(k);
                if(ids.contains(probe)){

                // An existing output row is updated in place, so later matrices overwrite earlier
                // values in shared columns.
                int ind = outMat.getProbeIndex(probe);
                float[] prof = mats[j].getDataRow(k);
                float[] newprof = null;
                if (ind == -1) {
                    newprof = new float[cols];
                    Arrays.fill(newprof, defValue);
                    // Values are written into newprof after addRow, so they reach outMat only if
                    // it keeps this array rather than a copy.
                    outMat.addRow(mats[j].getProbeId(k), mats[j].getSymbol(k), newprof);
                } else {
                    newprof = outMat.getDataRow(ind);
                }

                for (int i = 0; i < prof.length; i++) {
                    newprof[condIndsOther[j-1][i]] = prof[i];
                }
            }
            }
        }
    }

    /**
     * Merges two matrix data into one.
     * @param mat1 the first matrix
     * @param mat2 the second amtrix
     * @param outMat the result
     * @param defValue the default value
     */
    public void merge(MatrixData mat1, MatrixData mat2, MatrixData outMat, float defValue) {
        // Same column mapping as the array version, but every probe of either matrix is kept.
        // Example: a probe only in mat2, with columns [B,C], becomes [defValue, b, c] under
        // [A,B,C].
        int[] condInds2 = new int[mat2.sizeConditions()];

        ArrayList<String> conds = new ArrayList<String>();
        for (int k = 0; k < mat1.sizeConditions(); k++) {
            conds.add(mat1.getConditionTitle(k));
        }

        for (int k = 0; k < mat2.sizeConditions(); k++) {
            String cond = mat2.getConditionTitle(k);
            if(conds.contains(cond)) {
                condInds2[k] = conds.indexOf(cond);
            } else {
                conds.add(cond);
                condInds2[k] = conds.size()-1;
            }
        }

        String[] condsArr = new String[conds.size()];
        conds.toArray(condsArr);
        outMat.setConditionTitles(condsArr);

        int cols = conds.size();

        for (int k = 0; k < mat1.sizeProbes(); k++) {
            float[] newprof = new float[cols];
            Arrays.fill(newprof, defValue);
            float[] prof = mat1.getDataRow(k);
            for (int i = 0; i < prof.length; i++) {
                newprof[i] = prof[i];
            }

            outMat.addRow(mat1.getProbeId(k), mat1.getSymbol(k), newprof);
        }

        for (int k = 0; k < mat2.sizeProbes(); k++) {
            String probe = mat2.getProbeId(k);
            int ind = outMat.getProbeIndex(probe);
            float[] prof = mat2.getDataRow(k);
            float[] newprof = null;
            if (ind == -1) {
                newprof = new float[cols];
                Arrays.fill(newprof, defValue);
                outMat.addRow(mat2.getProbeId(k), mat2.getSymbol(k), newprof);
            } else {
                newprof = outMat.getDataRow(ind);
            }

            for (int i = 0; i < prof.length; i++) {
                newprof[condInds2[i]] = prof[i];
            }
        }
    }

    /**
     * Merges two {@code MatrixData}'s that have identical condition titles.
     * @param mat1 the first matrix
     * @param mat2 the second amtrix
     * @param outMat the result
     */
    public void joinMatricesWithIdenticalConditions(MatrixData mat1, MatrixData mat2, MatrixData outMat){
        // Only the counts are compared. Titles come from mat1 and mat2 rows are taken by position.
        // Rows are cloned, and a probe present in both matrices is added twice.
        if(mat1.sizeConditions()!=mat2.sizeConditions()){
            throw new IllegalStateException("The number of conditions is not identical!");
        }
        outMat.setConditionTitles(mat1.getConditionTitles().clone());
        for (int k = 0; k < mat1.sizeProbes(); k++) {
            outMat.addRow(mat1.getProbeId(k), mat1.getSymbol(k), mat1.getDataRow(k).clone());
        }
        for (int k = 0; k < mat2.sizeProbes(); k++) {
            outMat.addRow(mat2.getProbeId(k), mat2.getSymbol(k), mat2.getDataRow(k).clone());
        }
    }
    
}
