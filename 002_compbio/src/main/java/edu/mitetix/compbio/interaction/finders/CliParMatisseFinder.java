/*
 * Runs Matisse with a focused Pearson correlation against an ideal profile built from the
 * per-sample condition series, then scores each module by its correlation with that profile.
 * doFind builds the profile either from numeric series values or as an indicator of one selected
 * value. It negates the profile for the non-up direction, standardizes it and hands it to
 * SimpleCorrelationAnalysis before delegating to MatisseFinder.doFind.
 */
package edu.mitetix.compbio.interaction.finders;

import edu.mitetix.compbio.algorithm.SimilarityAnalysis;
import edu.mitetix.compbio.ds.MatrixData;
import edu.mitetix.compbio.expression.algo.CorrelationType;
import edu.mitetix.compbio.expression.algo.MatrixDataNormalizer;
import edu.mitetix.compbio.expression.algo.SimpleCorrelationAnalysis;
import edu.mitetix.compbio.expression.algo.TTestAnalysis;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.interaction.AnnotatedInteractorSet;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.algo.GreedyType;
import edu.mitetix.compbio.math.VecCalc;

import java.util.AbstractList;
import java.util.Collection;

/**
 * This is a variant of the MatisseFinder that uses a focused correlation with an ideal profile
 * built from the condition series.
 */
public class CliParMatisseFinder extends MatisseFinder
{
    /**
     * Passed to setFocusedScaling on the correlation analysis built in doFind.
     */
    protected float scaleFactor = 4.0f;
    protected String serList = null;
    protected boolean numeric = false;
    protected String selectedValue = null;
    protected TTestAnalysis.Direction direction = TTestAnalysis.Direction.UP_REGULATED;

    public CliParMatisseFinder(String execName, AbstractList<String> ids, BasicMatisseFinder.WeightingSchemeType method,
							   GreedyType greedyMethod, float greedyThres, BasicMatisseFinder.RegulationPriorStrategy regStrategy, BasicMatisseFinder.SeedType seedType,
							   boolean requireConnectivity, String serList, boolean numeric, String selectedValue,
							   TTestAnalysis.Direction direction, float scaleFactor)
    {
        super(execName, ids, method, greedyMethod, greedyThres, regStrategy, seedType, requireConnectivity);
        this.serList = serList;
        this.numeric = numeric;
        this.selectedValue = selectedValue;
        this.direction = direction;
        this.scaleFactor = scaleFactor;
    }

    /**
     * Perform the general MATISSE algorithm.
     *
     * @param im      given interaction map
     * @param simAna  given similarity analysis
     * @param data    expression
     */
    @Override
    protected void doFind(InteractionMap im, SimilarityAnalysis simAna, MatrixData data)
    {
        // The series selection is applied before the condition series are read below.
        if (data instanceof ExtendedDataMatrix)
            ((ExtendedDataMatrix) data).setActiveSeriesList(serList);
        // Build the prior profile from the condition series
        float[] predefVec = new float[data.getConditionSeries().length];
        int numSuccess = 0;
        for (int k = 0; k < predefVec.length; k++)
        {
            // In numeric mode each series label is parsed as a number; labels that fail become NaN
            // and are not counted in numSuccess.
            if (numeric)
            {
                try
                {
                    predefVec[k] = Float.parseFloat(data.getConditionSeries(k));
                    numSuccess++;
                }
                catch (NumberFormatException exc)
                {
                    predefVec[k] = Float.NaN;
                }
            }
            else
            {
                // Categorical mode gives a 0/1 indicator: for example, series ctrl, drug, drug
                // with selectedValue drug give 0, 1, 1.
                if (data.getConditionSeries(k).equals(selectedValue))
                    predefVec[k] = 1;
                else
                    predefVec[k] = 0;
            }
        }
        // With fewer than two parsed values there is no usable profile, so errMsg is set and no
        // search runs.
        if (numeric && numSuccess < 2)
        {
            errMsg = "Less than two samples are assigned with legal numeric parameters";
            return;
        }
        // Samples without a legal numeric parameter take the mean of the parsed values, so they
        // become neutral after standardization.
        if (numeric)
        {
            float parsedMean = VecCalc.average(predefVec);
            for (int k = 0; k < predefVec.length; k++)
                if (Float.isNaN(predefVec[k]))
                    predefVec[k] = parsedMean;
        }
        float[] idealProf = null;
        // For any direction other than UP_REGULATED, a negated copy is used so that modules moving
        // against the series score high. For UP_REGULATED, idealProf is the same array as
        // predefVec.
        if (!direction.equals(TTestAnalysis.Direction.UP_REGULATED))
        {
            idealProf = new float[predefVec.length];
            // Here we negate the profile
            for (int m = 0; m < idealProf.length; m++)
                idealProf[m] = -predefVec[m];
        }
        else
            idealProf = predefVec;
        MatrixDataNormalizer.standardize(idealProf);
        System.out.print("IdealProf:");
        for (int k = 0; k < idealProf.length; k++)
            System.out.print(new StringBuilder(" ").append(idealProf[k]).toString());
        System.out.println();
        // The focused correlation against idealProf replaces the caller's simAna in the super
        // call.
        SimpleCorrelationAnalysis fca = new SimpleCorrelationAnalysis(data, CorrelationType.FOCUSED_PEARSON_CORRELATION_STANDARD);
        fca.setFocusedScaling(scaleFactor);
        fca.setPartialReferenceProfile(idealProf);
        super.doFind(im, fca, data);
        // Module scoring runs only when the search returned modules, and the new attribute is then
        // registered on the list.
        if (_sa.size() > 0)
        {
            for (AnnotatedInteractorSet m : _sa.getModules())
            {
                float thisAv = computeCorrelationBetweenSetAndProfile(data, m.getNodeIdentifiersWithProperty("Nodes with data"), idealProf);
                m.setAttribute("Correlation with ideal", thisAv);
            }
            _sa.addSupportedAttribute("Correlation with ideal");
            return;
        }
    }

    /**
     * Averages, over ids found in the matrix, the dot product of the profile with the probe's row
     * divided by the profile length. For example, profile 1, -1 and row 2, 0 give 2/2 = 1. Ids not
     * found are skipped; if none is found, the float division 0/0 gives NaN.
     */
    public float computeCorrelationBetweenSetAndProfile(MatrixData filteredData, Collection<String> set, float[] idealProf)
    {
        float thisSum = 0;
        int thisCount = 0;
        for (String id : set)
        {
            int ind = filteredData.getProbeIndex(id);
            if (ind != -1)
            {
                thisSum += VecCalc.calcDotProduct(idealProf,
                        filteredData.getDataRow(ind)) / idealProf.length;
                thisCount++;
            }
        }
        return (thisSum / thisCount);

    }
}
