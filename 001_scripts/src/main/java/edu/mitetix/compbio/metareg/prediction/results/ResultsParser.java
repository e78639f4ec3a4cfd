/*
 * Reads and writes prediction results as tab-separated text in three sections headed
 * @INFERENCE_MODES, @INFERENCE_MODE_VALUES and @INFERENCE_POSTERIOR, resolving condition and
 * variable ids against the model given at construction. Reading scans for the modes header, then
 * parses the three sections back to back into a fresh PredictionResultsSet; writing emits the same
 * sections from a given set. The set being read or written is held in a field shared by the
 * private section methods, so one parser instance cannot serve two reads or writes at the same
 * time. Unknown ids and I/O errors are printed to standard error rather than thrown.
 */
package edu.mitetix.compbio.metareg.prediction.results;

import edu.mitetix.compbio.metareg.conditions.Condition;
import edu.mitetix.compbio.metareg.model.Model;
import edu.mitetix.compbio.metareg.model.Variable;
import edu.mitetix.compbio.metareg.system.MetaregFlatFileParser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Iterator;
import java.util.Set;

/**
 * Reads an inference results set from an input file
 */
public class ResultsParser extends MetaregFlatFileParser
{
    private Model _model;

    /**
     * Target of the section readers and source for the section writers; it is replaced at the
     * start of every read or write.
     */
    private PredictionResultsSet _irs;

    public ResultsParser(Model model)
    {
        _model = model;
    }

    /**
     * Returns null only when the file cannot be opened; after a read error the partly filled set
     * is still returned, and the reader is closed in every case.
     */
    public PredictionResultsSet read(File file)
    {
        FileReader fin;
        try {
            fin = new FileReader(file);
        } catch (FileNotFoundException exp) {
            System.err.println("Can't open prediction results input file");
            return null;
        }
        BufferedReader in = new BufferedReader(fin);

        try {
            read(in);
        } finally {
            try {
                in.close();
            } catch (IOException exp) {
                System.err.println("Error closing file");
            }
        }

        return _irs;
    }

    public PredictionResultsSet read(BufferedReader br)
    {
        // A new set is created for each call, so results from an earlier read are never mixed in.
        _irs = new PredictionResultsSet();

        try {
            String line;
            while ((line = br.readLine()) != null) {
                // Lines before this header are ignored; the three sections are then parsed in a
                // fixed order.
                if (line.trim().equals("@INFERENCE_MODES")) {
                    // Each section reader stops on, and consumes, the next line that starts with
                    // '@', so the following header is never checked by name and the next reader
                    // starts on that section's first data line.
                    readModes(br);
                    readModeValues(br);
                    readPosterior(br);
                }
            }
        } catch (IOException exp) {
            System.err.println("Error reading file");
        }
        return _irs;
    }

    /**
     * Row layout is mode id, condition id, likelihood and count. A row with an unknown condition
     * id is reported and skipped; a row with fewer than four fields or a non-numeric field raises
     * an unchecked exception that read does not catch.
     */
    private void readModes(BufferedReader br) throws IOException
    {
        String line = br.readLine();
        while (line != null) {
            if (line.equals("")) {
                line = br.readLine();
                continue;
            }
            // Blank lines are skipped just above, so charAt(0) is never called on an empty string.
            if (line.charAt(0) == '@')
                break;

            String[] toks = line.split("\t");
            int mode_id = Integer.parseInt(toks[0]);
            int cond_id = Integer.parseInt(toks[1]);
            float likelihood  = Float.parseFloat(toks[2]);
            int count = Integer.parseInt(toks[3]);

            Condition cond = _model.getConditionsManager().getCondition(cond_id);

            if (cond == null)
                System.err.println("Couldn't locate condition "+cond_id);
            else {
                PredictionMode im = new PredictionMode(mode_id, cond, likelihood, count);
                _irs.addMode(im);
            }
            line = br.readLine();
        }
    }

    /**
     * Modes are looked up by id among those already read, so every mode referenced here must have
     * appeared in the modes section; a row naming an unknown variable or mode is reported and
     * dropped.
     */
    private void readModeValues(BufferedReader br) throws IOException
    {
        String line = br.readLine();
        while (line != null) {
            if (line.equals("")) {
                line = br.readLine();
                continue;
            }
            if (line.charAt(0) == '@')
                break;

            // Each line holds a mode id, a variable id and the predicted value
            String[] toks = line.split("\t");
            int mode_id = Integer.parseInt(toks[0]);
            int var_id = Integer.parseInt(toks[1]);
            int predicted = Integer.parseInt(toks[2]);

            Variable var = _model.getVariable(var_id);

            PredictionMode im = _irs.getMode(new Integer(mode_id));

            if (var == null)
                System.err.println("Unknown variable in mode section: "+var_id);
            else if (im == null)
                System.err.println("Unknown mode"+mode_id);
            else {
                PredictionModePrediction ip = new PredictionModePrediction(var, new Integer(predicted));
                im.addPrediction(ip);
            }

            line = br.readLine();
        }
    }

    /**
     * Row layout: condition id, variable id, one ignored field, then cardinality distribution
     * values, then cardinality mean/variance pairs. For example, cardinality 3 gives 3 + 3 + 6 =
     * 12 fields.
     */
    private void readPosterior(BufferedReader br) throws IOException
    {
        String line = br.readLine();
        while (line != null) {
            if (line.equals("")) {
                line = br.readLine();
                continue;
            }
            if (line.charAt(0) == '@')
                break;

            String[] toks = line.split("\t");
            int cond_id = Integer.parseInt(toks[0]);
            int var_id = Integer.parseInt(toks[1]);

            Float obs = null;
            Condition cond = _model.getConditionsManager().getCondition(cond_id);

            Variable var = _model.getVariable(var_id);
            if (var == null) {
                System.err.println("Unknown variable in posterior section : "+var_id);
                line = br.readLine();
                continue;
            }
            // The number of fields comes from the variable's cardinality, so each row must agree
            // with the model: with cardinality 2 the distribution is at indices 3 and 4, and the
            // mean and variance pairs alternate at indices 5 to 8.
            float[] dist = new float[var.getCardinality()];
            float[] means = new float[var.getCardinality()];
            float[] variances = new float[var.getCardinality()];
            int curTok = 3;
            for (int k = 0; k < var.getCardinality(); k++) {
                dist[k] = Float.parseFloat(toks[curTok]);
                curTok++;
            }
            for (int k = 0; k < var.getCardinality(); k++) {
                means[k] = Float.parseFloat(toks[curTok]);
                curTok++;
                variances[k] = Float.parseFloat(toks[curTok]);
                curTok++;
            }
            // The whole row is parsed before the condition is checked, so a malformed row throws
            // even when its condition is unknown.
            if (cond == null)
                System.err.println("Unknown condition in posterior section : "+cond_id);
            else {

                PredictionPosterior ip =
                    new PredictionPosterior(var, dist, means, variances);
                _irs.addPosterior(cond, var, ip);
            }
            line = br.readLine();

        }
    }
    /**
     * Returns null if the file cannot be opened or closed; errors while writing the sections are
     * only printed, and the set is still returned.
     */
    public PredictionResultsSet write(File file, PredictionResultsSet irs)
    {
        _irs = irs;

        BufferedWriter bw;
        try {
            FileWriter fout = new FileWriter(file);
            bw = new BufferedWriter(fout);
        } catch (IOException exp) {
            System.err.println("Can't open prediction results output file");
            return null;
        }

        write(bw, irs);
        try {
            bw.close();
        } catch (IOException exp) {
            System.err.println("Can't close prediction results output file");
            return null;
        }
        return _irs;
    }

    public PredictionResultsSet write(BufferedWriter bw, PredictionResultsSet irs)
    {
        _irs = irs;
        try {
            // Sections are written in the same order, and under the same headers, that read looks
            // for.
            writeModes(bw);
            writeModeValues(bw);
            writePosterior(bw);
        } catch (IOException exp) {
            System.err.println("Error writing file");
        }

        return _irs;
    }

    private void writeModes(BufferedWriter bw) throws IOException
    {
        bw.write("@INFERENCE_MODES\n");

        // Only conditions known to the model's conditions manager are written, in that manager's
        // iteration order, so modes stored under any other condition are left out; within a
        // condition, modes follow their TreeSet order.
        Iterator i = _model.getConditionsManager().getConditions().iterator();
        while (i.hasNext()) {
            Condition cond = (Condition) i.next();
            Set modes = _irs.getModes(cond);
            if (modes == null)
                continue;
            Iterator j = modes.iterator();
            while (j.hasNext()) {
                PredictionMode mode = (PredictionMode) j.next();
                bw.write(mode.getId().toString());
                bw.write("\t");
                bw.write(cond.getId().toString());
                bw.write("\t");
                bw.write(String.valueOf(mode.getLikelihood()));
                bw.write("\t");
                bw.write(String.valueOf(mode.getCount()));
                bw.write("\n");
            }

        }
    }

    private void writeModeValues(BufferedWriter bw) throws IOException
    {
        bw.write("@INFERENCE_MODE_VALUES\n");

        Iterator i = _model.getConditionsManager().getConditions().iterator();
        while (i.hasNext()) {
            Condition cond = (Condition) i.next();
            Set modes = _irs.getModes(cond);
            if (modes == null)
                continue;
            Iterator j = modes.iterator();
            while (j.hasNext()) {
                PredictionMode mode = (PredictionMode) j.next();

                // Writes one row for each predicted variable of each mode: the mode id, the
                // variable, and the predicted value as an integer.
                Iterator predIter = mode.getPredictedVariables().iterator();
                while (predIter.hasNext()) {
                    Variable var = (Variable) predIter.next();
                    PredictionModePrediction imp = mode.getPrediction(var);

                    bw.write(mode.getId().toString());
                    bw.write('\t');
                    bw.write(var.getID());
                    bw.write('\t');
                    bw.write(String.valueOf(imp.getPredicted().intValue()));
                    bw.write('\n');

                }
            }
        }
    }


    private void writePosterior(BufferedWriter bw) throws IOException
    {
        bw.write("@INFERENCE_POSTERIOR\n");

        // Every condition is paired with every model variable, and only the pairs that have a
        // stored posterior produce a row.
        Iterator condIter = _model.getConditionsManager().getConditions().iterator();
        while (condIter.hasNext()) {
            Condition cond = (Condition) condIter.next();

            Iterator varIter = _model.getVariables().iterator();
            while (varIter.hasNext()) {
                Variable var = (Variable) varIter.next();
                PredictionPosterior posterior = _irs.getPosterior(cond, var);
                if (posterior == null)
                    continue;

                bw.write(cond.getId().toString());
                bw.write('\t');
                bw.write(var.getID());
                bw.write('\t');
                bw.write('-'); //placeholder field, skipped when reading
                // The distribution values come first, then the interleaved mean and variance
                // pairs, in the field order that readPosterior consumes from index 3 onward.
                for (int k = 0; k < var.getCardinality(); k++) {
                    bw.write('\t');
                    bw.write(String.valueOf(posterior.getDistribution()[k]));
                }
                for (int k = 0; k < var.getCardinality(); k++) {
                    bw.write('\t');
                    bw.write(String.valueOf(posterior.getMeans()[k]));
                    bw.write('\t');
                    bw.write(String.valueOf(posterior.getVariances()[k]));
                }
                bw.write('\n');
            }
        }

    }
}
