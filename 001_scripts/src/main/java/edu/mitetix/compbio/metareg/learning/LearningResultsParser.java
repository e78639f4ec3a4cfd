/*
 * Parses a learning-results text file into a TableLogic whose inputs are model variables and whose
 * table holds one target value per input combination. The second line names the inputs, the rows
 * up to "@DISCRETIZATION" fill the table and a per-row flag, and the later rows supply means and
 * standard deviations. The getters return null until parseResults has read past its second line.
 * On a read error the method shows a dialog and returns null.
 */
package edu.mitetix.compbio.metareg.learning;

import edu.mitetix.compbio.metareg.Application;
import edu.mitetix.compbio.metareg.model.Model;
import edu.mitetix.compbio.metareg.model.Variable;
import edu.mitetix.compbio.metareg.model.logic.TableLogic;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Collections;
import java.util.Vector;

public class LearningResultsParser {

	private Application _applic;
	private Model _model;
	/**
	 * Filled by parseResults and indexed by the same mixed-radix position as the table.
	 */
	private Vector<Boolean> _meaningful = null;
	private Vector<Float> _means = null;
	private Vector<Float> _stds = null;


	public LearningResultsParser(Application applic, Model model ) {
		_applic = applic;
		_model = model;
	}

	public Vector<Boolean> getMeaningful() {
		return _meaningful;
	}

	public Vector<Float> getMeans() {
		return _means;
	}

	public Vector<Float> getStds() {
		return _stds;
	}


	public TableLogic parseResults(String filename) {
		TableLogic tl = new TableLogic(_model);

		BufferedReader br = null;
		try {
			br = OutputUtilities.openInput(filename);
			//skip first line
			br.readLine();

			String line = br.readLine();
			if (line==null)
				return null;

			Vector<Variable> inputs = new Vector<Variable>();
			// Only the first tab field is used; each space-separated "id=value" token gives a
			// model variable id, and the "target" token is skipped.
			for (String varTok : line.split("\t")[0].split(" ")) {
				String vid = varTok.split("=")[0].trim();
				if (vid.equals("target"))
					continue;
				Variable reg = _model.getVariable(Integer.parseInt(vid));
				if (reg==null)
					throw new IllegalStateException("Unable to find a variable for " + vid);
				inputs.add(reg);
			}

			// Mixed-radix layout with the first input varying fastest: for cardinalities 3 and 2,
			// multipliers are [1,3] and card is 6, so row values 2 and 1 map to position
			// 2*1+1*3=5.
			int card = 1;
			int[] multipliers = new int[inputs.size()];
			int j = 0;

			for(Variable var : inputs) {
				if (j==0)
					multipliers[j] = 1;
				else
					multipliers[j] = card;
				card = card * var.getCardinality();
				j++;
			}

			_meaningful = new Vector<Boolean>();
			_meaningful.addAll(Collections.nCopies(card,false));
			Vector<Integer> values = new Vector<Integer>();
			values.addAll(Collections.nCopies(card,0));
			tl.addInputs(inputs);

			// The line that named the inputs is also read here as a data row. Only rows with
			// exactly two tab fields count, and the target token must come last.
			while (line!=null && !line.equals("@DISCRETIZATION")) {
				String[] toks1 = line.split("\t");
				if (toks1.length != 2) {
					line = br.readLine();
					continue;
				}

				String[] toks2 = toks1[0].split(" ");

				int pos = 0;
				for(int k=0; k<toks2.length-1; k++) {
					int val = Integer.parseInt(toks2[k].split("=")[1]);
					pos += val*multipliers[k];
				}
				String targetTok = toks2[toks2.length-1];
				String[] toks3 = targetTok.split("=");
				values.set(pos,Integer.parseInt(toks3[1]));
				int meanFlag = Integer.parseInt(toks1[1]);
				_meaningful.set(pos,meanFlag==1);

				line = br.readLine();
			}

			_means = new Vector<Float>();
			_stds = new Vector<Float>();

			// Skips the "@DISCRETIZATION" marker line; only lines with at least four tab fields
			// add a mean (third field) and std (fourth field).
			line = br.readLine();
			while (line!=null) {
				String[] toks = line.split("\t");
				if (toks.length < 4) {
					line = br.readLine();
					continue;
				}

				_means.add(Float.valueOf(toks[2]));
				_stds.add(Float.valueOf(toks[3]));
				line = br.readLine();
			}

			tl.setTable(values);
			return tl;

		} catch (IOException exp) {
			_applic.getViewManager().showErrorMessageDialog("Executing learning", "Error reading learning configuration from " + filename);
			exp.printStackTrace();
			return null;
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException closeExp) {
					closeExp.printStackTrace();
				}
			}
		}
	}
}
