/*
 * Splits samples from an expression matrix into gzip train and test files for repeated hold-out
 * runs, and gives the scripts a command-line entry. main picks an action from args[0]. With
 * "stratify" it loads the matrix and a characteristics table and labels each condition Case or
 * Control by one column. For each fold it then draws a random test subset of each class, disjoint
 * from earlier folds, and writes matching test and train matrices. With "test" it passes its
 * arguments to operate; operate, crossValidateClassifier and buildDataset each throw an Error when
 * called.
 */
package scripts.classifiers;

import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.MatrixDataFilter;
import edu.mitetix.compbio.expression.algo.MissingValueEstimator;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.expression.util.ExpressionFileWriter;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.RandomSampler;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import scripts.ScriptBase;

import weka.classifiers.Classifier;
import weka.core.Instances;

public class ClassifyExpressionSamples extends ScriptBase
{

    
    public void operate(String expFile, String[] probeFiles, String charFile, int serCol, String controlSer, String caseSer) throws IOException
    {
        throw new Error("Unresolved compilation problems: \n\tInstances cannot be resolved to a type\n\tInstances cannot be resolved to a type\n\tInstances cannot be resolved to a type\n\tInstances cannot be resolved to a type\n\tThe method buildDataset(ExtendedDataMatrix, AbstractList<String>) from the type ClassifyExpressionSamples refers to the missing type Instances\n\tThe method buildDataset(ExtendedDataMatrix, AbstractList<String>) from the type ClassifyExpressionSamples refers to the missing type Instances\n\tInstances cannot be resolved to a type\n\tThe method buildDataset(ExtendedDataMatrix, AbstractList<String>) from the type ClassifyExpressionSamples refers to the missing type Instances\n\tClassifier cannot be resolved to a type\n\tLogistic cannot be resolved to a type\n");
    }

    public double crossValidateClassifier(Classifier classifier, Instances instances, int folds, int repetitions)
    {
        throw new Error("Unresolved compilation problems: \n\tClassifier cannot be resolved to a type\n\tInstances cannot be resolved to a type\n\tInstances cannot be resolved to a type\n\tInstances cannot be resolved to a type\n\tEvaluation cannot be resolved to a type\n\tEvaluation cannot be resolved to a type\n\tThresholdCurve cannot be resolved to a type\n\tThresholdCurve cannot be resolved to a type\n\tInstances cannot be resolved to a type\n");
    }

    public Instances buildDataset(ExtendedDataMatrix matrix, AbstractList<String> conditions)
    {
        throw new Error("Unresolved compilation problems: \n\tInstances cannot be resolved to a type\n\tFastVector cannot be resolved to a type\n\tFastVector cannot be resolved to a type\n\tFastVector cannot be resolved to a type\n\tFastVector cannot be resolved to a type\n\tAttribute cannot be resolved to a type\n\tAttribute cannot be resolved to a type\n\tAttribute cannot be resolved to a type\n\tInstances cannot be resolved to a type\n\tInstances cannot be resolved to a type\n\tInstance cannot be resolved to a type\n\tInstance cannot be resolved to a type\n");
    }

    /**
     * Writes folds pairs of files named baseName.train.k.txt.gz and baseName.test.k.txt.gz, for k
     * from 0 to folds-1. A condition takes part only when its trimmed value in column col equals
     * caseSer or controlSer; any other condition appears in neither file. Test sets of different
     * folds never share a sample. Each fold's train set is every labelled sample outside that
     * fold's test set, so it includes samples hidden in other folds.
     */
    public void stratify(String expFile, String baseName, String characteristicsFile, int col, String controlSer, String caseSer, int folds) throws IOException
    {

        ExtendedDataMatrix expData= new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
        // Missing values are filled by zero estimation as the matrix is read from a gzip file.
        loadDataSimple(expFile, expData, false, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION, false, OutputUtilities.CompressionType.GZIP);

        // Row k of this table is paired with condition k of the matrix by position alone. The
        // table rows must therefore follow the matrix's condition order, and there must be at
        // least as many rows as conditions, or the lookup below throws
        // ArrayIndexOutOfBoundsException.
        String[][] charTable= OutputUtilities.readStringTable(characteristicsFile, true);
        Set<String> cases= new TreeSet<String>();
        Set<String> controls= new TreeSet<String>();
        // Maps each labelled condition title to "Case" or "Control". Its key set is the pool every
        // train set is cut from, and its values become the series written to both files.
        Map<String,String> all= new TreeMap<String, String>();
        String[] series= new String[expData.sizeConditions()];
        for (int k=0;k<expData.sizeConditions();k++)
        {
            // The case test comes first, so if caseSer and controlSer are equal, every matching
            // sample is labelled Case. Titles are kept in TreeSets, so two conditions with the
            // same title count once.
            if (charTable[k][col].trim().equals(caseSer))
            {
                cases.add(expData.getConditionTitle(k));
                all.put(expData.getConditionTitle(k), "Case");
            }
            else if (charTable[k][col].trim().equals(controlSer))
            {
                controls.add(expData.getConditionTitle(k));
                all.put(expData.getConditionTitle(k), "Control");
            }
            else
                series[k]= "";
        }

        System.out.println("Total "+controls.size()+" controls and "+cases.size()+" cases!");
        
        // Per-fold counts are floored. With 23 cases and 5 folds, 23/5 = 4.6 gives 4, so 20 cases
        // are hidden over all folds and 3 are never in any test set. With more folds than samples
        // of a class the count is 0, and that class has no test samples.
        int nHiddenCases= (int)(((float)cases.size())/((float)folds));
        int nHiddenControls= (int)(((float)controls.size())/((float)folds));
        MatrixDataFilter mdf= new MatrixDataFilter();
        System.out.println("Hiding "+nHiddenControls+" controls and "+nHiddenCases+" cases in each fold");
        for (int k=0;k<folds;k++)
        {
            // Each fold draws from the pools left by earlier folds and then removes what it drew,
            // which keeps all test sets disjoint. Because count times folds never exceeds the
            // starting pool size, each draw finds enough titles left.
            Set drawControls= RandomSampler.drawSubset(controls,nHiddenControls);
            controls= CollectionUtil.getSubtraction(controls,drawControls);
            Set drawCases= RandomSampler.drawSubset(cases,nHiddenCases);
            cases= CollectionUtil.getSubtraction(cases,drawCases);
            
            ExtendedDataMatrix testMat= new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION,"Test"); 
            // The same filter object serves both matrices, so its condition filter must be set
            // again before each filter call.
            mdf.setConditionFilter(CollectionUtil.getUnion(drawCases,drawControls));
            mdf.filter(expData, testMat);
            
            // Each label is looked up by title in all, so the series written for a sample is Case
            // or Control whatever position it holds in the filtered matrix.
            String[] testSeries= new String[testMat.sizeConditions()];
            for (int j=0;j<testMat.sizeConditions();j++)
                testSeries[j]= all.get(testMat.getConditionTitles()[j]);
            testMat.setConditionSeries(testSeries);
            
            ExtendedDataMatrix trainMat= new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION,"Train"); 
            // Train titles are all labelled titles minus only this fold's draws, not minus the
            // shrinking pools. Samples tested in other folds therefore stay in training here.
            mdf.setConditionFilter(CollectionUtil.getSubtraction(all.keySet(),CollectionUtil.getUnion(drawCases,drawControls)));
            mdf.filter(expData,trainMat);
            String[] trainSeries= new String[trainMat.sizeConditions()];
            for (int j=0;j<trainMat.sizeConditions();j++)
                trainSeries[j]= all.get(trainMat.getConditionTitles()[j]);
            trainMat.setConditionSeries(trainSeries);
            
            System.out.println(k+": Train matrix contains "+trainMat.sizeConditions());
            System.out.println(k+": Test matrix contains "+testMat.sizeConditions());
        
            ExpressionFileWriter efw= new ExpressionFileWriter();
            efw.setWriteSeries(true);
            efw.setWriteSymbolCol(true);
            
            // With baseName "run" and k = 2, the files are run.train.2.txt.gz and
            // run.test.2.txt.gz.
            BufferedWriter bwTrain= OutputUtilities.openOutput(baseName+".train."+k+".txt.gz",OutputUtilities.CompressionType.GZIP);
            BufferedWriter bwTest= OutputUtilities.openOutput(baseName+".test."+k+".txt.gz",OutputUtilities.CompressionType.GZIP);

            // Each writer gets its header before its data. Both files include series and symbol
            // columns because of the flags set on efw above.
            efw.writeHeader(bwTrain, trainMat);
            efw.writeHeader(bwTest, testMat);

            efw.writeData(bwTrain, trainMat, 0);
            efw.writeData(bwTest, testMat, 0);
            
            bwTest.close();
            bwTrain.close();
        }
    }
    /**
     * Any command other than "test" or "stratify" ends the program without output. Too few
     * arguments raise ArrayIndexOutOfBoundsException, and a non-numeric column or fold count
     * raises NumberFormatException.
     */
    public static final void main(String[] args) throws IOException
    {
        ClassifyExpressionSamples script= new ClassifyExpressionSamples();
        String command= args[0];
        if (command.equals("test"))
        {
            String expFile= args[1];
            // args[2] names a file of ids; they are read into a list and copied into the array
            // passed to operate as probeFiles.
            AbstractList<String> probeFilesList= OutputUtilities.readIds(args[2]);
            String probeFiles[]= new String[probeFilesList.size()];
            probeFilesList.toArray(probeFiles);
            String charFile= args[3];
            int serCol= Integer.parseInt(args[4]);
            String controlSer= args[5];
            String caseSer= args[6];
            script.operate(expFile, probeFiles, charFile, serCol, controlSer, caseSer);
        }
        else if (command.equals("stratify"))
        {
            String expFile= args[1];
            String baseName= args[2];
            String charFile= args[3];
            int serCol= Integer.parseInt(args[4]);
            String controlSer= args[5];
            String caseSer= args[6];
            // A folds value of 0 or less makes the fold loop in stratify run no times. The data is
            // still loaded and the counts printed, but no files are written.
            int folds= Integer.parseInt(args[7]);
            script.stratify(expFile, baseName, charFile, serCol, controlSer, caseSer, folds);
        }

    }
}
