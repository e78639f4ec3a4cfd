package edu.mitetix.compbio.metareg.model.logic;

import edu.mitetix.compbio.metareg.model.Model;
import edu.mitetix.compbio.metareg.model.ModelInstance;

import java.util.Map;

/**
 * A logic that represents MIN, MAX or SUM of its inputs.
 * 
 * @see Logic
 * 
 */
public class SimpleLogic extends Logic
{
	public SimpleLogic(Model model)
	{
		super(model);
	}

	/**
	 * Evaluates the logic regarding the provided values of the inputs.
	 * Complexity: O(n), where n is the number of inputs.
	 */
	@Override
	public int evaluate(Map values) throws IllegalStateException
	{
		// pre-evaluate inputs
		int[] vals = new int[_inputs.size()];
		for (int k = 0; k < _inputs.size(); k++)
		{
			vals[k] = this.evaluateInput(values, k);
		}

		// Results stay within 0 to cardinality-1 when the inputs do. With no inputs, min gives
		// cardinality-1 and max and sum give 0. For example, with cardinality 3, min of 2 and 1 is
		// 1.
		if (_type.equals("min"))
		{
			int min = _cardinality - 1;
			for (int k = 0; k < _inputs.size(); k++)
			{
				if (vals[k] < min)
					min = vals[k];
			}
			return min;
		}
		else if (_type.equals("max"))
		{
			int max = 0;
			for (int k = 0; k < _inputs.size(); k++)
			{
				if (vals[k] > max)
					max = vals[k];
			}
			return max;
		}
		else if (_type.equals("sum"))
		{
			// The sum is capped at cardinality-1: with cardinality 3, inputs 2 and 2 sum to 4 and
			// give 2.
			int sum = 0;
			for (int k = 0; k < _inputs.size(); k++)
			{
				sum += vals[k];
			}
			// cut by _cardinality
			if (sum > _cardinality-1)
				sum = _cardinality-1;
			return sum;
		}

		// Any other type throws, after the inputs have already been evaluated.
		throw new IllegalStateException("Illegal logic type");

	}

	@Override
	protected void refreshCardinality()
	{
		// TODO Что делать если кардинальность изменилась?
	}

	/**
	 * Complexity: O(n)
	 */
	@Override
	public boolean isBogus()
	{
		// check all logic inputs if they are BOGUS
		for (ModelInstance inp : _inputs)
		{
			// A bogus logic input makes this logic bogus and passes its comment up. This is
			// checked before the ranges of this logic itself.
			if (inp instanceof Logic)
			{
				Logic inpLogic = (Logic) inp;
				if (inpLogic.isBogus())
				{
					_bogusComment = inpLogic.getBogusComment();
					return true;
				}
			}
		}

		if (_type.equals("min"))
		{
			int min = Integer.MAX_VALUE;
			for (int k = 0; k < _inputs.size(); k++)
			{
				if (_inputs.get(k).getCardinality() < min)
					min = _inputs.get(k).getCardinality();
			}
			// Min is bogus when even its smallest input cardinality exceeds this logic's
			// cardinality.
			if (min > _cardinality)
			{
				_bogusComment = "The logic can attain a value higher than cardinality: "+min;
				return true;
			}

			return false;
		}
		else if (_type.equals("max"))
		{
			int max = 0;
			for (int k = 0; k < _inputs.size(); k++)
			{
				if (_inputs.get(k).getCardinality() > max)
					max = _inputs.get(k).getCardinality();
			}
			if (max > _cardinality)
			{
				_bogusComment = "The logic can attain a value higher than cardinality: "+max;
				return true;
			}

			return false;

		}
		else if (_type.equals("sum"))
		{
			// Sum is never bogus, because evaluate caps it at cardinality-1.
			return false;
		}

		throw new IllegalStateException("Illegal logic type");
	}

}
