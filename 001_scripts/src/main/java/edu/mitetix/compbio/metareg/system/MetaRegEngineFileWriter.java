/*
 * Generates the tab-separated table files and the INI-style configuration file that the MetaReg
 * engine reads, in either a prediction layout or a learning layout. Each public entry point builds
 * a ModelParser and a ConditionsParser for the given model and stores them in fields. It then
 * calls private writers that each open one file under the output folder, let a parser emit the
 * model's rows, and close it. The learning writers append extra rows after the parser output,
 * numbering the new items from the value the parser returns, so variable, node and logic IDs must
 * agree across files. The configuration is written last and refers to the tables through the same
 * file-name fields.
 */
package edu.mitetix.compbio.metareg.system;

import edu.mitetix.compbio.metareg.Application;
import edu.mitetix.compbio.metareg.conditions.ConditionsParser;
import edu.mitetix.compbio.metareg.model.Model;
import edu.mitetix.compbio.metareg.model.ModelParser;
import edu.mitetix.compbio.metareg.model.Variable;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;

/**
 * The single responsibility of this class is to produce configuration and data files
 * for the MetaReg engine.
 * Given Application object with engine running mode (prediction, learning), all the
 * required data files and configuration files are generated.
 *
 */
public class MetaRegEngineFileWriter 
{
    /**
     * Both parser fields are built anew by each public entry point and are null until then; the
     * private writers dereference them, so they can only run after one of those entry points has
     * set them.
     */
    private ModelParser _parser;
    private ConditionsParser _condParser;
    
    /**
     * Each name is appended directly to the caller's folder path, and writeConfiguration reads the
     * same fields, so the configuration's table paths always match the names the writers used.
     */
    String logickFile = "logickMODEL.txt";
    String logicAttrFile = "logicattrMODEL.txt";
    String varkFile = "varobMODEL.txt";
    String nodesFile = "nodesMODEL.txt";
    String varAttrFile = "varattrMODEL.txt";
    String condkFile = "condkMODEL.txt";
    String condAttrFile = "condattrMODEL.txt";
    String condDataFile = "conddata.txt";
    String expansionFile = "expansionMODEL.txt";
    
    /**
     * The constructor
     */
    public MetaRegEngineFileWriter()
    {
        _parser = null;
        _condParser = null;
    }

    private void writeLogicK(String filename, Model model) throws IOException
    {
        BufferedWriter bw = OutputUtilities.openOutput(filename);
        _parser.writeLogics(bw, false);
        bw.close();
    }

    /**
     * Writes the model's logics, then appends two logic rows whose IDs continue from the value
     * writeLogics returns: the learning logic, a table with one input per parent, and a reporter
     * logic with one input. For example, if writeLogics returns 12 and there are 2 parents, rows
     * 12 (2 inputs) and 13 (1 input) are added, and 12 is returned as the learning logic ID.
     */
    private int writeLearningLogicK(String filename, Model model, AbstractList<Variable> parents) throws IOException
    {
        BufferedWriter bw = OutputUtilities.openOutput(filename);
        int total = _parser.writeLogics(bw, false);
        bw.write(
                total + "\t" +
                "table\t" + String.valueOf(parents.size()) + "\t3\tlearning_logic\n");
                bw.write(
                    (total+1) + "\t" +
                    "table\t" + "1" +"\t3\tlearning_reporter\n");

        bw.close();
        return total;
    }

    private void writeLogicAttr(String filename, Model model) throws IOException
    {
        BufferedWriter bw = OutputUtilities.openOutput(filename);
        _parser.writeLogicAtrribs(bw, false, true);        
        bw.close();
    }

    /**
     * Appends the parameter rows for the two logics added by writeLearningLogicK. The learning
     * logic gets a table of learning_total_card zeros and one input row per parent, in parent
     * order. The reporter logic (learning_logic+1) gets a three-entry table and a single input
     * bound to the learning variable.
     */
    private void writeLearningLogicAttr(String filename,Model model,  int learning_var, int learning_logic, AbstractList<Variable> parents, int learning_total_card) throws IOException
    {
        BufferedWriter bw = OutputUtilities.openOutput(filename);
        _parser.writeLogicAtrribs(bw, false, true);        
        
        bw.write(
                String.valueOf(learning_logic) + "\t" +
                "table\t");
        // Writes learning_total_card-1 zeros, each followed by a space, and then a final zero,
        // giving exactly learning_total_card entries. With parents of cardinality 3 and 2 that is
        // 6 zeros; with no parents the product is 1, so a single 0.
        for (int k = 0; k < learning_total_card-1; k++)
            bw.write("0 ");
        bw.write("0\t-\t-\n");

        int k;
        // The input index k matches the regulator index written in writeLearningVarAttr, so parent
        // k is the k-th input of the learning logic.
        for (k = 0; k < parents.size(); k++)
        {
            bw.write(
                    learning_logic + "\t" +
                    "input" + k + "\t1\t" + 
                    parents.get(k).getID() + "\t-\n");
        }

        bw.write(
                String.valueOf(learning_logic+1) + "\t" +
                "table\t");

        // Two space-separated zeros plus the final one give the reporter logic a three-entry
        // table.
        for (k = 0; k < 2; k++)
            bw.write("0 ");
        bw.write("0\t-\t-\n");
        bw.write(
                String.valueOf(learning_logic+1) + "\t" +
                "input0\t1\t" + 
                learning_var + "\t-\n");

        bw.close();
    }

    private void writeVarK(String filename, Model model) throws IOException
    {
        BufferedWriter bw = OutputUtilities.openOutput(filename);
        _parser.writeVariables(bw, false, true);
        bw.close();
    }

    /**
     * Writes the model's variables and appends two new ones, a did variable and a target variable,
     * numbered from the value writeVariables returns. That value is returned and becomes
     * learning_var, with the target at learning_var+1; the var argument is not read.
     */
    private int writeLearningVarK(String filename,  Variable var) throws IOException
    {
        BufferedWriter bw = OutputUtilities.openOutput(filename);
        int total = _parser.writeVariables(bw, false, true);
        bw.write(total +
                "\tdid\tmRNA\n");
        bw.write((total + 1) +
                "\ttarget\tmRNA\n");

        bw.close();
        return total;
    }
    
    private void writeNodes(String filename, Model model) throws IOException
    {
        BufferedWriter bw = OutputUtilities.openOutput(filename);
        _parser.writeNodes(bw, false);
        bw.close();
    }

    /**
     * Appends node rows for the two learning variables using writeNodes' own return value for both
     * columns, independently of the value writeLearningVarK used to number the variables; var is
     * not read.
     */
    private void writeLearningNodes(String filename,  Variable var) throws IOException
    {
        BufferedWriter bw = OutputUtilities.openOutput(filename);
        int total = _parser.writeNodes(bw, false);
            bw.write(total +
                        "\t" + total +
                        "\t3\n");
            bw.write((total+1) +
                        "\t" + (total+1) +
                        "\t3\n");

        bw.close();
    }

    private void writeVarAttr(String filename, Model model) throws IOException
    {
        BufferedWriter bw = OutputUtilities.openOutput(filename);
        _parser.writeVarAttribs(bw, false, true);
        bw.close();
    }

    /**
     * Links the new variables to their logics and regulators. learning_var uses learning_logic and
     * lists each parent ID as regulator i. learning_var+1 uses learning_logic+1 with learning_var
     * as its only regulator, so the target variable is driven by the did variable.
     */
    private void writeLearningVarAttr(String filename, Model model, int learning_var, int learning_logic, AbstractList<Variable> parents) throws IOException
    {
        BufferedWriter bw = OutputUtilities.openOutput(filename);
        _parser.writeVarAttribs(bw, false, true);
        bw.write(
                learning_var + "\t" +
                "in_logic\t" + 
                learning_logic + "\t" +
                "-\t-\n");
        for (int i = 0; i < parents.size(); i++)
        {
            bw.write(
                    learning_var + "\t" +
                    "regulator" + i +
                    "\t" + 
                    parents.get(i).getID() 
                    + "\t" +
                    "-\t-\n");
        }
        bw.write((learning_var + 1) + "\t" +
                "in_logic\t" +
                (learning_logic + 1) + "\t" +
                "-\t-\n");
        bw.write((learning_var + 1) +
                "\tregulator0" + 
                "\t" + 
                learning_var +
                "\t-\t-\n");
                

        bw.close();
    }

    private void writeCondK(String filename, Model model) throws IOException
    {
        BufferedWriter bw = OutputUtilities.openOutput(filename);
        _condParser.writeConditions(bw, false, false);
        bw.close();
    }
    
    private void writeCondAttr(String filename, Model model) throws IOException
    {
        BufferedWriter bw = OutputUtilities.openOutput(filename);
        _condParser.writeCondAttribs(bw, false);
        bw.close();
    }
    
    private void writeCondData(String filename, Model model) throws IOException
    {
        BufferedWriter bw = OutputUtilities.openOutput(filename);
        
        bw.close();
    }

    /**
     * Writes a single expansion row naming the learning variable, for example 0, 7, 1 separated by
     * tabs when learning_var is 7; var is not read.
     */
    private void writeExpansion(String filename, Variable var, int learning_var) throws IOException
    {
        BufferedWriter bw = OutputUtilities.openOutput(filename);
        bw.write("0" +"\t" +
                    learning_var + "\t" +
                    "1" + "\n");
        bw.close();
    }
    
    /**
     * Writes the data and configuration files needed by the engine for learning
     * @param applic application containing the model
     * @param filename name of the configuration file
     * @param path path to folder into which the output files will be written
     * @return true if everything was OK, false otherwise
     */
    public boolean writeEngineLearningFile(Application applic, String filename,
                                   String path, 
                                   Model model, 
                                   Variable var, 
                                   AbstractList<Variable> parents,
                                   float threshold,
                                   String outputFile)
    {
        // Parsers are rebuilt on every call so the private writers use this model; the conditions
        // parser is also handed the model's conditions manager before anything is written.
        _parser = new ModelParser(applic);
        _parser.setModel(model);
        _condParser = new ConditionsParser(model);
        _condParser.setConditionsManager(model.getConditionsManager());
        // Product of the parents' cardinalities, which sizes the learning logic's table. It starts
        // at 1, so an empty parent list yields a one-entry table.
        int learning_total_card = 1;
        for (Variable parent : parents)
            learning_total_card *= parent.getCardinality();
        
        try
        {
            // Order matters: the variable and logic writers return the IDs that the attribute and
            // expansion writers need for the learning rows, so they must run first.
            int learning_var = writeLearningVarK(path + varkFile, var);
            writeLearningNodes(path + nodesFile, var);
            int learning_logic = writeLearningLogicK(path + logickFile, model, parents);
            writeLearningVarAttr(path + varAttrFile, model, learning_var, learning_logic, parents);
            writeLearningLogicAttr(path + logicAttrFile, model, learning_var, learning_logic, parents, learning_total_card);
            // The conditions tables are written exactly as in prediction mode; only the variable,
            // node and logic tables get learning rows.
            writeCondK(path + condkFile, model);
            writeCondAttr(path + condAttrFile, model);
            writeExpansion(path + expansionFile, var, learning_var);
            //write the configuration:
            writeConfiguration(path + filename, 
                               path, 
                               model, 
                               2, //metareg mode
                               1, // only_logic_improve
                               threshold,
                               outputFile);

            return true;

        }
        catch (IOException exp)
        {
            // Any IOException stops the sequence at the failing writer; files written before it
            // stay on disk and false is returned.
            exp.printStackTrace();
            return false;
        }
    }
    
    /**
     * Writes the engine configuration file 
     */
    private void writeConfiguration(String filename, 
                                    String path, 
                                    Model model, 
                                    int metareg_mode,
                                    int only_logic_improve,
                                    float threshold,
                                    String outputFile) throws IOException
    {
        // Writes [Section] headers followed by key = value lines. Most values are fixed; only the
        // table paths, feedback set, mode flags, threshold, prediction settings, focus subset and
        // output file come from the arguments or the model.
        BufferedWriter bw = OutputUtilities.openOutput(filename);
        bw.write("[Random]\n" +
            "Seed=27\n" +
            "total_random=0\n\n");
        bw.write("[Data]\n" +
            "type=0\n\n");


        bw.write("[Tables]\n");
        // Each table path is the folder path concatenated with a file-name field with no separator
        // inserted, so path must already end with one.
        bw.write("logick = " + path + logickFile +  "\n");
        bw.write("logicattr =" + path + logicAttrFile +"\n");
        bw.write("VarKeys = " + path + varkFile + "\n");
        bw.write("nodes = " + path + nodesFile + "\n");
        bw.write("varattrib = " + path + varAttrFile + "\n");
        bw.write("condk = " + path + condkFile + "\n");
        bw.write("condattr = " + path + condAttrFile + "\n");
        bw.write("conddata = " + path + condDataFile + "\n");
        bw.write("expansion = " + path + expansionFile + "\n");
        bw.write("\n");
        bw.write("[OPT_SET]\n");
        // The optset block opens with the feedback-set size, then the parser writes its entries,
        // and the closing brace follows.
        bw.write("optset = {i "+ model.getFeedbackSet().size() + "\n");
        _parser.writeFeedbackSet(bw, false);
        bw.write("}\n");
        bw.write("\n");

        
        bw.write("[Logit]\n" +
                 "logit = 0\n" +
                 "\n");
        bw.write("[MetaReg]\n" +
                 "mode = " + metareg_mode + "\n" +
                 "\n");
        // execName is derived from the model name with spaces replaced by underscores; for
        // example, my net becomes my_net_MODEL.txt.
        bw.write("[Test]\n" +
                 "execName = " + model.getName().replace(' ', '_') + "_MODEL.txt\n" +
		         "DefaultPrior = 0.1\n" +
                 "SensorPrior = 0.9\n" +
                 "Exact = 1\n" +
                 "Gibbs = 0\n" +
                 "GibbsModes = 0\n" +
                 "EM = 1\n" +
                 "CV = 0\n" +
                 "\n");

        bw.write("[ApplicationInference]\n");
        //creates number corresponding to prediction method
        int inferenceMethod = -1;
        // Maps the configured method name to a numeric code: GIBBS 0, EXACT 1, LBP 2, MI 3. Any
        // other name, including a different letter case since equals is case-sensitive, leaves -1.
        if (model.getPredictionConfig().getMethod().equals("GIBBS"))
            inferenceMethod = 0;
        else if (model.getPredictionConfig().getMethod().equals("EXACT"))
            inferenceMethod = 1;
        else if (model.getPredictionConfig().getMethod().equals("LBP"))
            inferenceMethod = 2;
        else if (model.getPredictionConfig().getMethod().equals("MI"))
            inferenceMethod = 3;
        
        bw.write("InferenceMethod = " + inferenceMethod + "\n");
        // Writes 1 when the MI parameters have Gibbs use switched on, otherwise 0.
        bw.write("greedyWGibbsInit = " + (((model.getPredictionConfig().getMiParameters().getUseGibs() == true) ? 1 :0))  + "\n");
        bw.write("gibbs_caching = 0\n");
        bw.write("output_file = " + outputFile + "\n");
        bw.write("\n");
        
        bw.write("[SUBNET]\n");
        bw.write("focus = " + model.getFocusSubset().getID() + "\n");
        bw.write("\n");
        
        
        
        // The Gibbs repeat count and T come from the model's Gibbs parameters and are written
        // again in the GibbsModes and BMetaRegInference sections.
        bw.write("[Gibbs]\n" +
                 "GibbsRepeats = " + model.getPredictionConfig().getGibbsParameters().getN() + "\n" + 
                 "GibbsT = " + model.getPredictionConfig().getGibbsParameters().getT() + "\n" + 
                 "Logit = 0\n");
        bw.write("\n");
        bw.write("[GibbsModes]\n" +
                "GibbsRepeats = " + model.getPredictionConfig().getGibbsParameters().getN() + "\n" + 
                "GibbsT =" + model.getPredictionConfig().getGibbsParameters().getT()   + "\n" + 
                "Logit = 0\n");
        bw.write("\n");

        bw.write("[BMetaRegInference]\n" +
                 "targetCond = 3\n" +
                 "InferenceMethod = 3\n" +
                 "detPermissive = 1\n" +
                 "greedyNeighb = 0\n" +
                 "greedyWGibbsInit = 0\n" +
                 "greedyWGibbsN = " + model.getPredictionConfig().getGibbsParameters().getN() + "\n" + 
                 "greedyWGibbsT = " + model.getPredictionConfig().getGibbsParameters().getT() + "\n" + 
                 "gibbsWModes = 0\n" +
                 "GibbsRepeats = " + model.getPredictionConfig().getGibbsParameters().getN() + "\n" + 
                 "GibbsT = " + model.getPredictionConfig().getGibbsParameters().getT() + "\n" + 
                 "LBP_Epsilon = 0.00000005\n" +
                 "LBP_RandomUpdate = 1\n" +
                 "LBP_MaxIter = 50\n" +
                 "LBP_BatchUpdate = 0\n");
        bw.write("\n");
        
        // threshold is the only caller-set value in this section; prediction passes 5, which
        // prints as 5.0 because the parameter is a float.
        bw.write("[Expansion]\n" +
                "clustering_threshold = -0.01\n" +
                "const_var_policy = 0\n" +
                "random_assignment_data = 0\n" +
                "kmean_init = 0\n" +
                "background_model = 1\n" +
                "complete_expectation = 1\n" +
                "EndlogicImproverThreshold = " + threshold + "\n");
        bw.write("\n");
        
        bw.write("[LBP]\n");
        bw.write("LBP_epsilon = 0.05\n" +
                "LBP_stop_counter = 50\n");
        bw.write("\n");
        
        bw.write("[EM]\n");
        bw.write("EM_epsilon = 0.05\n" +
                "EM_stop_counter = 10\n");
        bw.write("\n");

        bw.write("[LOGIC_SET]\n" +
                 "singletons_card = 3\n" +
                 "dids_size = 1\n" +
                 "singletons_lid = -1\n");
        bw.write("\n");

        bw.write("[LogicImprove]\n");
        // only_logic_improve is 1 from the learning entry point and 0 from the prediction entry
        // point.
        bw.write("only_logic_improve = " + only_logic_improve + " \n" +
                "output_file = " + outputFile + "\n");

        bw.write("\n");
        bw.write("[Learning]\n" +
                 "logit = 0\n" +
                 "zero_start = 0\n" +
                 "max_iter = 2\n" +
                 "Reinit_discretizers = 1\n");
        bw.write("\n");
        
        bw.close();
    }
    
    /**
     * Writes the data and configuration files needed by the engine for prediction
     * @param applic application containing the model
     * @param path path to folder into which the output files will be written
     * @param filename name of the configuration file
     * @param model the model to write
     * @return true if everything was OK, false otherwise
     */
    public boolean writeEnginePredictionFile(Application applic,
        String path, 
        String filename, 
        Model model,
        String outputFile)
    {
        // Uses the same parser setup as the learning path, but then writes only the model's own
        // rows, with no learning rows and no expansion file.
        _parser = new ModelParser(applic);
        _parser.setModel(model);
        _condParser = new ConditionsParser(model);
        _condParser.setConditionsManager(model.getConditionsManager());
        try
        {
            writeLogicK(path + logickFile,model);
            writeLogicAttr(path + logicAttrFile,model);
            writeVarK(path + varkFile, model);
            writeNodes(path + nodesFile, model);
            writeVarAttr(path + varAttrFile, model);
            writeCondK(path + condkFile, model);
            writeCondAttr(path + condAttrFile, model);
            //write the configuration:
            writeConfiguration(path + filename, 
                               path, 
                               model, 
                               0, //metareg mode
                               0, //only_logic_improve
                               5, //threshold
                               outputFile);

            return true;

        }
        catch (IOException exp)
        {
            exp.printStackTrace();
            return false;
        }
    }
}
