/*
 * Reads and writes the prediction part of a model flat file: the conditions to predict, the
 * observed (condition, variable) pairs and the predicted pairs. Reading skips lines until the
 * conditions marker, then hands the same reader to a StreamTokenizer and runs the three section
 * readers in a fixed order. Each reader stops when findNextNumber reports no more numbers, and the
 * next one picks up from that point. Condition and variable ids are resolved against the Model
 * given at construction, and the config being filled or written is kept in _ic, which every read
 * or write call replaces. Writing emits the parameters, conditions, observed and predicted
 * sections, separated by blank lines, and walks only the conditions the config lists as predicted.
 */
package edu.mitetix.compbio.metareg.prediction.config;

import edu.mitetix.compbio.metareg.conditions.Condition;
import edu.mitetix.compbio.metareg.model.Model;
import edu.mitetix.compbio.metareg.model.Variable;
import edu.mitetix.compbio.metareg.system.MetaregFlatFileParser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JOptionPane;

/*
 * Parse the prediction parameters (conditions and observed) part of a model file
 * Write the prediction part of a model file
 */
public class PredictionConfigParser extends MetaregFlatFileParser
{
    /**
     * Config currently being read or written; read replaces it with a fresh config and write with
     * the one passed in, so it reflects only the most recent call.
     */
    private PredictionConfig _ic;
    private Model _model;

    public PredictionConfigParser(Model model)
    {
        _model = model;
    }

    /**
     * Returns null only when the file can't be opened. Read errors are caught inside
     * read(BufferedReader), so whatever was parsed before the error is still returned and the
     * reader is still closed.
     */
    public PredictionConfig read(File i_File) // reads infer config only from the file
    {
        FileReader fin;
        try
        {
            fin = new FileReader(i_File);
        }
        catch (FileNotFoundException exp)
        {
            System.err.println("Can't open conditions input file");
            return null;
        }

        BufferedReader in = new BufferedReader(fin);
        _ic = read(in);

        try
        {
            in.close();
        }
        catch (IOException exp)
        {
            System.err.println("Error closing file");
        }

        return _ic;
    }

    /**
     * Read a model file and return the conditions, observed and predict part.
     * @note this function modifies _ic
     * @param br the reader of the model file
     * @return the prediction config that was read
     */
    public PredictionConfig read(BufferedReader br)
    {
        // A fresh config bound to the model is made on every call, so nothing from an earlier read
        // carries over.
        _ic = new PredictionConfig(_model);
        try
        {
            String line;
            while ((line = br.readLine()) != null)
            {
                // Every line up to the marker is discarded, and the marker must stand alone on its
                // line apart from surrounding whitespace. After the section readers return, this
                // loop resumes reading lines, so a second marker would start another pass that
                // adds to the same config.
                if (line.trim().equals("@INFERENCE_CONDITIONS"))
                {
                    StreamTokenizer st = new StreamTokenizer(br);
                    // The tokenizer is configured by the base class's InitTokenizer before any
                    // token is taken.
                    InitTokenizer(st);
                    // The order matters: each reader consumes tokens until findNextNumber fails
                    // and the next one continues from there, so the file must give conditions,
                    // then observed, then predicted.
                    readConditions(st);
                    readObserved(st);
                    readPredicted(st);
                }
            }
        }
        catch (IOException exp)
        {
            System.err.println("Error reading file");
        }
        return _ic;
    }

    private void readConditions(StreamTokenizer st) throws IOException
    {
        while (st.nextToken() != StreamTokenizer.TT_EOF)
        {
            // A false result from findNextNumber ends this section; otherwise nval holds the
            // condition id. For example, a line "4" adds condition 4, and SkipToEOL drops the rest
            // of that line.
            if (!findNextNumber(st)) return;
            int id = (int) st.nval;
            Condition cond = _model.getConditionsManager().getCondition(id);
            if (null == cond)
            {
                // An unknown id only prints a message, and reading goes on with the next line.
                System.err.println("Unknown condition in the predicted conditions section " + id);
            }
            _ic.addCondition(cond);
            SkipToEOL(st);
        }
    }

    private void readObserved(StreamTokenizer st) throws IOException
    {
        while (st.nextToken() != StreamTokenizer.TT_EOF)
        {
            if (!findNextNumber(st)) return;
            // Each line holds a condition id and then a variable id. For "3 7", condition 3 is
            // looked up, the next token is read as variable 7, and the pair is recorded as
            // observed.
            int cond_id = (int) st.nval;
            st.nextToken();
            int var_id = (int) st.nval;
            Variable var = _model.getVariable(var_id);
            // Unknown ids only print a message, and the pair is still passed to addObserved with
            // whatever the lookups returned.
            if (null == var) System.err.println("Unknown variable");
            Condition cond = _model.getConditionsManager().getCondition(cond_id);
            if (null == cond) System.err.println("Unknown condition");
            _ic.addObserved(cond, var);
            SkipToEOL(st);
        }
    }

    private void readPredicted(StreamTokenizer st) throws IOException
    {
        while (st.nextToken() != StreamTokenizer.TT_EOF)
        {
            if (!findNextNumber(st)) return;
            // The lines use the same layout as the observed section: a condition id followed by a
            // variable id.
            int cond_id = (int) st.nval;
            st.nextToken();
            int var_id = (int) st.nval;
            Variable var = _model.getVariable(var_id);
            if (null == var) System.err.println("Unknown variable");
            Condition cond = _model.getConditionsManager().getCondition(cond_id);
            if (null == cond) System.err.println("Unknown condition");
            // The pair goes into the predicted map that readConditions made for the condition. A
            // condition missing from the conditions section has no map, so its pair is skipped, as
            // is an unknown variable.
            Map predicted = _ic.getPredictedMapping(cond);
            // For example, the line "2 5" marks variable 5 as TRUE in condition 2's predicted map.
            if (null != predicted && null != var) predicted.put(var, Boolean.TRUE);
            SkipToEOL(st);
        }
    }

    // write only the inference part
    public void write(BufferedWriter fout, PredictionConfig ic)
    {
        // The config is stored in _ic so that the section writers share it without taking it as a
        // parameter.
        _ic = ic;
        try
        {
            // Sections are written in the order read expects, each followed by an extra newline.
            // An IOException stops writing at the failing section and is reported on stderr, in a
            // dialog and as a stack trace.
            writeParameters(fout);
            fout.write("\n");
            writeConditions(fout);
            fout.write("\n");
            writeObserved(fout);
            fout.write("\n");
            writePredicted(fout);
        }
        catch (IOException exp)
        {
            System.err.println("Error writing model file prediction part");
            JOptionPane.showMessageDialog(null, "Error writing prediction part:" + exp.getMessage());
            exp.printStackTrace();
        }
    }

    private void writeParameters(BufferedWriter fout) throws IOException
    {
        fout.write("\n");
        // The parameter values themselves are written under this header by the config's own write
        // method.
        writeSectionHeader("INFERENCE_PARAMETERS", fout);
        _ic.write(fout);
    }

    private void writeConditions(BufferedWriter fout) throws IOException
    {
        writeSectionHeader("INFERENCE_CONDITIONS", fout);
        // Writes one line per predicted condition: its id followed by a tab, for example "4\t".
        Iterator i = _ic.getPredictedConditions().iterator();
        while (i.hasNext())
        {
            Condition cond = (Condition) i.next();
            fout.write(String.valueOf(cond.getId()) + "\t");
            fout.write('\n');
        }
    }

    private void writeObserved(BufferedWriter fout) throws IOException
    {
        writeSectionHeader("INFERENCE_OBSERVED", fout);
        Iterator j = _ic.getPredictedConditions().iterator();
        while (j.hasNext())
        {
            Condition cond = (Condition) j.next();
            // Conditions without an observed set are skipped. Each remaining non-null variable
            // gives a line of the form condition, tab, variable, tab, for example "3\t7\t".
            if (null == _ic.getObserved(cond)) continue;
            Iterator i = _ic.getObserved(cond).iterator();
            while (i.hasNext())
            {
                Variable var = (Variable) i.next();
                if (null == var) continue;
                fout.write(String.valueOf(cond.getId()) + "\t");
                fout.write(String.valueOf(var.Id()) + "\t");
                fout.write('\n');
            }
        }
    }

    private void writePredicted(BufferedWriter fout) throws IOException
    {
        // The predicted section uses the INFERENCE_INFERED header and the same line layout as the
        // observed section, drawn from getPredicted for each predicted condition.
        writeSectionHeader("INFERENCE_INFERED", fout);
        Iterator j = _ic.getPredictedConditions().iterator();
        while (j.hasNext())
        {
            Condition cond = (Condition) j.next();
            if (null == _ic.getPredicted(cond)) continue;
            Iterator i = _ic.getPredicted(cond).iterator();
            while (i.hasNext())
            {
                Variable var = (Variable) i.next();
                if (null == var) continue;
                fout.write(String.valueOf(cond.getId()) + "\t");
                fout.write(String.valueOf(var.Id()) + "\t");
                fout.write('\n');
            }
        }
    }
}
