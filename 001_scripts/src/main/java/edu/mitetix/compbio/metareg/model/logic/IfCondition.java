/*
 * Parses a comparison "a<b", "a=b" or "a>b" into two sub-logics by means of the LogicParser. check
 * then evaluates both against the same values map and compares the two integers. A missing
 * operator or an unparsable side makes the constructor throw IllegalStateException.
 */
package edu.mitetix.compbio.metareg.model.logic;

import edu.mitetix.compbio.metareg.model.Model;

import java.util.Map;

public class IfCondition {
	public static int LESS_COND = 0;
	public static int EQUALS_COND = 1;
	public static int GREATER_COND = 2;

	private int _cond = -1;

	private Logic _log1 = null;
	private Logic _log2 = null;

	public IfCondition(String script, Model model, LogicParser parser) {
		// Operators are tried in the order <, = and >. For "x<y=z" the split happens at '<',
		// giving "x" and "y=z".
		int pos = script.indexOf('<');
		if (pos > -1) {
			_cond = LESS_COND;
		}
		else {
			pos = script.indexOf('=');
			if (pos > -1)
				_cond = EQUALS_COND;
			else {
				pos = script.indexOf('>');
				if (pos > -1)
					_cond = GREATER_COND;
			}
		}
		if (pos == -1)
			throw new IllegalStateException("Unable to find the conditional operator");

		// The split is at the first occurrence of the chosen operator, and each side is trimmed.
		String id1 = script.substring(0, pos).trim();
		String id2 = script.substring(pos + 1).trim();

		// A null result from the parser counts as a failure to match that side.
		_log1 = parser.parse(id1, null, false);

		if (_log1 == null)
			throw new IllegalStateException("Unable to match the logic " + id1);
		_log2 = parser.parse(id2, null, false);

		if (_log2 == null)
			throw new IllegalStateException("Unable to match the logic " + id2);
	}

	public Logic getFirstLogic() {
		return _log1;
	}

	public Logic getSecondLogic() {
		return _log2;
	}

	public boolean check(Map values) {
		if (_cond < 0)
			throw new IllegalStateException("Condition not properly set");
		// Both sides are evaluated before comparing, so an exception from either one propagates
		// out of check.
		int value1 = _log1.evaluate(values);
		int value2 = _log2.evaluate(values);

		if (_cond == LESS_COND) {
			if (value1 < value2) return true;
			else return false;
		}
		if (_cond == EQUALS_COND) {
			if (value1 == value2) return true;
			else return false;
		}
		if (_cond == GREATER_COND) {
			if (value1 > value2) return true;
			else return false;
		}
		// the only available options were serviced above
		throw new IllegalStateException("Unable to fit conditional logic");
	}

}
