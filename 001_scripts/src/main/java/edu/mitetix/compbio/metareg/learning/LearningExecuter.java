/*
 * Runs an external refinement engine for one variable and keeps its parsed results.
 * executeLearning writes the engine option file and the condition data into the working directory.
 * It then launches a platform script on a background ExecOperation thread and parses learnout.txt
 * from the same directory through LearningResultsParser. The results stay in fields read through
 * the getters; they are null until a successful load and reset to null after a failed one.
 * writeLearningConfigFile separately produces a sectioned text configuration.
 */
package edu.mitetix.compbio.metareg.learning;

import edu.mitetix.compbio.metareg.Application;
import edu.mitetix.compbio.metareg.conditions.Condition;
import edu.mitetix.compbio.metareg.model.Model;
import edu.mitetix.compbio.metareg.model.Variable;
import edu.mitetix.compbio.metareg.model.logic.TableLogic;
import edu.mitetix.compbio.metareg.system.MetaRegEngineFileWriter;
import edu.mitetix.compbio.util.ExternalProcessHandler;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.AbstractList;
import java.util.Vector;

public class LearningExecuter {

    Application _applic;
    Model _model;

    /**
     * Results of the last loadResults call; all four are set together or cleared together.
     */
    TableLogic _tl = null;
    Vector<Boolean> _meaningful = null;
    Vector<Float> _means = null;
    Vector<Float> _stds = null;

    public LearningExecuter(Application applic, Model model)
    {
        _applic = applic;
        _model = model;
    }

    public boolean writeLearningConfigFile(String filename, Variable var,
                                           AbstractList<Variable> parents, float threshold)
    {
        BufferedWriter writer = null;
        try
        {
            writer = OutputUtilities.openOutput(filename);

            writer.write("@VARIABLE\n");
            writer.write(var.getID() + "\n\n");

            writer.write("@PARAMS\n");
            // For example, threshold 0.5 is written as "Threshold", a tab, and "0.5".
            writer.write("Threshold\t" + threshold + "\n\n");

            writer.write("@PARENTS\n");

            for (Variable parent : parents)
                writer.write(parent.getID() + "\t" + parent.getCardinality() + "\n");

            writer.write("\n");
            writer.write("@VARDATA\n");

            for (Condition cond : _model.getConditionsManager().getConditions()) {
                // Wild-type conditions are left out, giving one line of condition ID, a tab and
                // the variable's value for each remaining condition.
                if (cond.isWTCondition()) continue;

                writer.write(cond.getId() + "\t" + cond.getValue(var) + "\n");
            }

            writer.write("\n");
            writer.write("@IGNORECONDS\n");

            // write ignored conditions, i.e. those who are attributed to our variable
            for (Condition cond : _model.getConditionsManager().getConditions()) {
                // Only conditions attributed to the variable are listed; the rest are skipped.
                if (!cond.isAttribed(var)) continue;

                writer.write(cond.getId() + "\n");

            }

            // Closing here flushes the buffered output; on failure the catch block closes the
            // writer quietly instead.
            writer.close();
        }
        catch (IOException exp)
        {
            OutputUtilities.closeQuietly(writer);
            _applic.getViewManager().showErrorMessageDialog("Executing learning",
                    "Error writing learning configuration to " + filename);
            return false;
        }

        return true;
    }


    public TableLogic getTableLogic() { return _tl; }
    public Vector<Boolean> getMeaningful() { return _meaningful; }
    public Vector<Float> getMeans() { return _means; }
    public Vector<Float> getStds() { return _stds; }

    /**
     * Executes refinement according to parameters.
     * @param var
     * @param parents
     * @param threshold
     * @param path
     * @return
     */
    public boolean executeLearning(Variable var, AbstractList<Variable> parents, float threshold, String path)
    {
        // Ensures a trailing '/' so the file names below can be appended directly. An empty path
        // would make charAt throw, which the dialog's empty-path check prevents.
        if ((path.charAt(path.length() - 1) != '/') && (path.charAt(path.length() - 1) != '/')) {
            path += "/";
        }

        _model.organizeIdsAndGarbageCollect();

        boolean exported = true;
        MetaRegEngineFileWriter engineFileWriter = new MetaRegEngineFileWriter();
        // Both writers run even if the first fails, and exported stays true only if both succeed.
        // The option file is given path plus learnout.txt, the same file that loadResults parses
        // afterwards.
        exported &= engineFileWriter.writeEngineLearningFile(_applic, "bmetareg_MODEL.opt", path,
                _model, var, parents, threshold, path + "learnout.txt");
        exported &= _model.getConditionsManager().writeCondData(path + "conddata.txt", false, var);

        AbstractList<Condition> obsConds =
                _model.getConditionsManager().getConditionsWithObservations(var);


        // The count is shown before the export check below, so it appears even when the export
        // failed.
        _applic.getViewManager().showInformationMessageDialog
                ("Learning execution", "Will learn from "+ obsConds.size() + " conditions");

        if (!exported)
        {
            _applic.getViewManager().showErrorMessageDialog("Executing learning", "Model should be saved before learning execution");
            return false;
        }

        String osName = System.getProperty("os.name");

        boolean runPerl = false;

        if (runPerl) {
            int exit = -1;

            try {

                Runtime run = Runtime.getRuntime();

                String converterPath = "perl input_converter.pl applicExecTemp.txt 1";
                System.out.println("Executing converter at: "+converterPath);

                Process exe = run.exec(converterPath);

                try {
                    exe.waitFor();
                }
                catch (InterruptedException e)
                {
                    showError("Interrupted exception catched");

                    return false;
                }

                exit = exe.exitValue();
                System.err.println("Converter finished - exit value "+exit);

                // retrive stderr
                InputStream is = exe.getErrorStream();
                byte[] errors = new byte[1000];
                int size = is.read(errors, 0, 1000);

                if (size > 0)
                {
                    System.err.println("Error stream: ");
                    System.err.println(new String(errors, 0, size));
                }
            }
            catch (IOException e)
            {
                showError("Cannot start converter");

                return false;
            }

            if (exit != 0) {
                return false;
            }
        }

        System.out.println("Launching learning");

        try
        {
            // prepare the command
            String cmds[];

            // "Linux" or "Unix" selects the csh script with the working directory as argument; any
            // other OS name runs the batch file with the option file path.
            if(osName.equals("Linux") || osName.equals("Unix")) {
                cmds = new String[]{"csh", "inference.csh", path};
            } else {
                cmds = new String[]{"inference.bat", path+"bmetareg_MODEL.opt"};
            }

            // run
            Runtime run = Runtime.getRuntime();

            // The process runs on its own thread, which hides the progress dialog when it finishes
            // or fails.
            ExecOperation thread = new ExecOperation(run, cmds);
            thread.start();

            _applic.getViewManager().startProgressIndeterminate();
            _applic.getViewManager().showProgressDialog("Executing external learning engine...");
            thread.getExit();

            // load results
            boolean res = loadResults(path);

            if (!res)
            {
                _applic.getViewManager().showInformationMessageDialog(
                        "Learning Execution",
                        "Execution failed, unable to read results file.");
            }
            else
                _applic.getViewManager().showInformationMessageDialog(
                        "Learning Execution",
                        "Execution finished successfully.");

        }
        catch (Exception e)
        {
            showError("Error executing refinement engine:" + e.getMessage());
        }

        // Returns true even when the engine or the parsing failed; callers must check
        // getTableLogic to learn the outcome.
        return true;
    }

    private boolean loadResults(String path)
    {
        LearningResultsParser parser = new LearningResultsParser(_applic, _model);
        _tl = parser.parseResults(path + "learnout.txt");

        if (_tl != null) {
            _meaningful = parser.getMeaningful();
            _means = parser.getMeans();
            _stds = parser.getStds();

            return true;
        }
        else {
            // Clearing these stops the getters from returning data from an earlier run on the same
            // executer.
            _meaningful = null;
            _stds = null;
            _means = null;

            return false;
        }
    }

    public void showError(String msg)
    {
        _applic.getViewManager().showErrorMessageDialog("Learning Execution", msg);
    }


    private class ExecOperation extends Thread {

        Runtime _run;
        String[] _cmds;
        /**
         * Stays 0 when monitoring fails, because run returns before waitFor; it is set to -100 on
         * any exception.
         */
        int _exit;
        Process _exe;

        public ExecOperation(Runtime run, String[] cmds) {
            _run = run;
            _cmds = cmds;
        }

        public int getExit() {
            return _exit;
        }

        public Process getExe() {
            return _exe;
        }

        public void run() {
            // execute engine

            try {
                System.out.println("Executing endine at: " + _cmds[0]);
                // The array form passes each element as a separate argument, so no shell splits
                // the path.
                _exe = _run.exec(_cmds);

                // need to check id engine finished
                ExternalProcessHandler handler = new ExternalProcessHandler(_exe);
                handler.setNumberOfStreamReadTrials(10);

                // A false result from the monitor ends the thread early, after hiding the progress
                // dialog.
                if (!handler.monitor(null, null)) {
                    _applic.getViewManager().hideProgressDialog();
                    return;
                }

                _exit = _exe.waitFor();

                // retrive stderr
                InputStream is = _exe.getErrorStream();
                byte[] errors = new byte[1000];
                // Reads at most 1000 bytes of stderr in a single read after the process has
                // exited; a result of 0 or -1 prints nothing.
                int size = is.read(errors, 0, 1000);

                if (size > 0)
                {
                    System.err.println("Error stream: ");
                    System.err.println(new String(errors, 0, size));
                }

            } catch (Exception exp) {
                System.err.println("Error executing for...");
                _applic.getViewManager().showErrorMessageDialog("Learning Execution", "Error waiting for the learning process.");
                exp.printStackTrace();
                _applic.getViewManager().hideProgressDialog();

                _exit = -100;
            }

            // Runs after normal completion and after the catch block; the early return above hides
            // the dialog itself.
            _applic.getViewManager().hideProgressDialog();

        }

    }
}
