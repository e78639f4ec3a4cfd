package edu.mitetix.compbio.expression.algo;

import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.ds.MatrixData;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;

import java.util.ArrayList;
import java.util.Collections;

/**
 * This class is used in order to randomize expression values of the matrix passed to it,
 * by shuffling the values within each row.
 * NOTE - the output matrix is always of the gene expression type.
 */
public class ExpressionRandomizer
{
    /**
     * This list is reused for every row and every call, so one instance must not randomize on two
     * threads at once.
     */
    ArrayList<Float> tempList = new ArrayList<Float>();

    /**
     * @return ExtendedDataMatrix - a toy dataset where values have been randomized.
     */
    public ExtendedDataMatrix randomize(MatrixData workData)
    {
        ExtendedDataMatrix outMat = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "Random");
        outMat.setConditionTitles(workData.getConditionTitles());
        outMat.setConditionSeries(workData.getConditionSeries());

        // Each row is shuffled on its own. A row keeps its values, probe id and symbol, and only
        // their order across conditions changes.
        for (int k = 0; k < workData.sizeProbes(); k++)
        {
            tempList.clear();
            float[] old_prof = workData.getDataRow(k);
            for (int j = 0; j < old_prof.length; j++)
            {
                tempList.add(old_prof[j]);
            }

            // Uses the default random source, so the output differs from run to run.
            Collections.shuffle(tempList);

            float[] new_prof = new float[old_prof.length];
            for (int j = 0; j < new_prof.length; j++)
            {
                new_prof[j] = tempList.get(j);
            }

            outMat.addRow(workData.getProbeId(k),
                    workData.getSymbol(k), new_prof);

        }

        return outMat;
    }

}
