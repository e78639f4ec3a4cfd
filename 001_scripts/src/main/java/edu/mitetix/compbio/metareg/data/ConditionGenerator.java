/*
 * Builds conditions from an expression matrix and stores them in the model's conditions manager,
 * running every step from the constructor. extractAttribs moves attribute rows out of the matrix
 * into condition attributes, and preprocessData converts the remaining values to log2.
 * generateConds then derives each condition's values outward from a base condition, and the view
 * manager is told about the new condition list. Values are relative: the base is zero for every
 * matched variable, and each other condition adds or subtracts measured averages along the path
 * that first reaches it from the base.
 */
package edu.mitetix.compbio.metareg.data;

import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.metareg.Application;
import edu.mitetix.compbio.metareg.conditions.Condition;
import edu.mitetix.compbio.metareg.model.Model;
import edu.mitetix.compbio.metareg.model.Variable;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class ConditionGenerator
{
	private Model _model;

	private ExtendedDataMatrix _database;

	/**
	 * Maps each model variable to the probe id it is matched with in the matrix.
	 */
	private Map<Variable, String> _matches;

	private int _preprocess;

	/**
	 * Per condition, a list of neighbors; generateConds reads each neighbor as a Vector of name,
	 * experiment id and reverse flag.
	 */
	private Map<Condition, Vector> _relativities;

	private String _base;

	private Map<String, Condition> _conds;

	private Application _applic;

	private boolean _useAttribColumn;

	public ConditionGenerator(Application applic, Model model, ExtendedDataMatrix database, Map<Variable, String> matches,
			Map<String, Condition> conds, int preprocess, Map<Condition, Vector> relativities, String baseCondition,
			boolean useAttribColumn, String filename)
	{
		_applic = applic;

		_database = database;
		_conds = conds;
		_matches = matches;
		_preprocess = preprocess;
		_relativities = relativities;
		_base = baseCondition;
		_model = model;
		_useAttribColumn = useAttribColumn;

		performGeneration(filename);
	}

	private void performGeneration(String filename)
	{
		extractAttribs();
		preprocessData();
		generateConds(filename);
		_applic.getViewManager().adjustToConditionList(_model.getConditionsManager().getConditions());
	}

	private void extractAttribs()
	{
		if (!_useAttribColumn)
			return;

		int removed = 0;
		int size = _database.sizeProbes();

		for (int k = 0; k < size; k++)
		{
			// k - removed is the current index after earlier removals: if rows 1 and 3 are
			// attribute rows, removing row 1 shifts original row 3 to index 2, which k=3 reaches
			// with removed=1.
			String attrib = _database.getSymbol(k - removed);

			// Rows whose symbol is "E" hold attributes rather than expression values.
			if (attrib.equals("E"))
			{
				String var_name = _database.getProbeId(k - removed);

				// Find the matching variables
				Iterator i = _matches.keySet().iterator();
				Variable var = null;
				while (i.hasNext())
				{
					Variable candidate = (Variable) i.next();
					String name = _matches.get(candidate);
					if (name.equals(var_name))
					{
						var = candidate;
						break;
					}
				}

				// An attribute row with no matching variable is left in the matrix.
				if (var == null)
					continue;

				float[] attribs = _database.getDataRow(k - removed);

				for (int j = 0; j < attribs.length; j++)
				{
					// Negative infinity marks an empty cell and adds no attribute.
					if (attribs[j] == Float.NEGATIVE_INFINITY)
						continue;

					// The cast truncates toward zero, so 2.9 becomes attribute 2; the column title
					// picks the condition, which must be present in _conds.
					int attribValue = (int) attribs[j];
					Condition sourceCond = _conds.get(_database.getConditionTitle(j));
					sourceCond.addAttribute(var, new Integer(attribValue));
				}

				_database.removeRow(k - removed);
				removed++;
			}
		}
	}

	/**
	 * Each mode rewrites the value in place as log2: LOG2 turns 8 into 3, LOG10_TO_LOG2 turns 1
	 * into log2(10), about 3.32, and LN_TO_LOG2 turns 1 into log2(e), about 1.44; Math.log gives
	 * negative infinity for 0 and NaN for negative input.
	 */
	private void preprocessData()
	{
		if (_preprocess == ExpConstants.NO_PREPROCESSING)
			return;

		Collection records = _database.getDataArray();
		Iterator i = records.iterator();
		while (i.hasNext())
		{
			float[] f = (float[]) i.next();
			for (int k = 0; k < f.length; k++)
			{
				switch (_preprocess)
				{
					// 	linear to log2 preprocess
					case ExpConstants.LOG2_PREPROCESSING:
						if (f[k] == Float.NaN)
							continue;
						double d = Math.log(f[k]) * (1 / Math.log(2));
						f[k] = (float) d;
						break;

					// 	log10 to log2 preprocess
					case ExpConstants.LOG10_TO_LOG2_PREPROCESSING:
						double d1 = Math.pow(10.0, f[k]);
						double d2 = Math.log(d1) * (1 / Math.log(2));
						f[k] = (float) d2;
						break;

					// ln to log2 preprocess
					case ExpConstants.LN_TO_LOG2_PREPROCESSING:
						double d3 = Math.exp(f[k]);
						double d4 = Math.log(d3) * (1 / Math.log(2));
						f[k] = (float) d4;
				}
			}
		}
	}

	private void generateConds(String filename)
	{
		// Create the reference base condition
		AbstractList<Condition> final_conds = new ArrayList<Condition>();

		Condition baseCond = _conds.get(_base);

		// The base is the zero reference: every matched variable gets 0, so first-level conditions
		// take their measured averages directly.
		for (Variable var : _matches.keySet())
			baseCond.addValue(var, new Float(0));

		final_conds.add(baseCond);

		// done holds the names of conditions already given values, so each condition is derived
		// once, from whichever neighbor reaches it first in breadth-first order.
		Set<String> done = new HashSet<String>();
		Set<Condition> undone = new HashSet<Condition>();
		undone.addAll(_relativities.keySet());

		undone.remove(_base);
		done.add(_base);

		Set<String> level = new HashSet<String>();
		Set<String> next_level = new HashSet<String>();

		level.add(_base);

		// Breadth-first walk: level holds the names derived in the previous round and next_level
		// collects those derived now; the walk ends when a round adds nothing, so conditions not
		// reachable from the base get no values and aren't added.
		while (!level.isEmpty())
		{
			Iterator<String> i = level.iterator();

			while (i.hasNext())
			{
				String current_cond = i.next();

				Condition sourceCond = _conds.get(current_cond);

				Vector neis = _relativities.get(current_cond);

				Iterator j = neis.iterator();
				while (j.hasNext())
				{
					Vector v = (Vector) j.next();

					String cond_name = (String) v.get(0);
					Integer exp_id = (Integer) v.get(1);
					Boolean reverse = (Boolean) v.get(2);

					// If this condition was already done -
					// just continue to the next one
					if (done.contains(cond_name))
						continue;

					Condition targetCond = _conds.get(cond_name);

					// Example: with the base at 0, A listed under the base with reverse false and
					// a measured average of 1.5 gets 1.5; B listed under A with reverse true and
					// an average of 0.5 gets 1.0.
					generateConditionData(sourceCond, targetCond, exp_id.intValue(), reverse.booleanValue());

					final_conds.add(targetCond);
					System.out.println(cond_name);

					done.add(cond_name);
					undone.remove(cond_name);
					next_level.add(cond_name);
				}
			}

			level.clear();
			level.addAll(next_level);
			next_level.clear();
		}

		// Conditions are added in breadth-first order, base first, with the file name as their
		// series; one named WT_CONDITION is left out.
		for (Condition cond : final_conds)
		{
			if (cond.getName().equals("WT_CONDITION"))
				continue;

			_model.getConditionsManager().addCondition(cond, filename);
		}
	}

	/**
	 * A variable gets no target value when its probe is absent from the matrix, when its average
	 * for expId is null, or when its source value is missing or NaN, so gaps carry forward to
	 * conditions derived from this one.
	 */
	private void generateConditionData(Condition source, Condition target, int expId, boolean reverse)
	{
		Iterator i = _matches.keySet().iterator();

		while (i.hasNext())
		{
			Variable var = (Variable) i.next();
			String orf = _matches.get(var);

			if (!_database.getProbeIdsSet().contains(orf))
				continue;

			Float fValue = _database.getAverageValue(orf, expId);

			if (fValue == null)
			{
				System.err.println("Missing data");
				continue;
			}

			Float f = (Float) source.getValue(var);

			if (f == null)
			{
				System.out.println("Missing source value");
				continue;
			}

			if (Float.isNaN(fValue.floatValue()) || Float.isNaN(f.floatValue()))
				continue;

			Float result;

			if (!reverse)
				result = new Float(f.floatValue() + fValue.floatValue());
			else
				result = new Float(f.floatValue() - fValue.floatValue());

			target.addValue(var, result);
		}
	}
}
