/*
 * Abstract base for a node of a model's logic. It holds an ordered list of inputs, each a Variable
 * or a nested Logic, together with a type string, a cardinality and an id drawn from a static
 * counter. Subclasses supply evaluate, isBogus and refreshCardinality. evaluateInput reads a
 * variable input from the values map or recurses into a nested logic. For the types "min" and
 * "max", the cardinality is recomputed each time the type changes or an input is added or removed.
 * Scripts come from LogicParser.
 */
package edu.mitetix.compbio.metareg.model.logic;

import edu.mitetix.compbio.metareg.model.Model;
import edu.mitetix.compbio.metareg.model.ModelInstance;
import edu.mitetix.compbio.metareg.model.Variable;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public abstract class Logic implements Serializable, ModelInstance {

	int _id = 0;
	String _type = "table";
	int _cardinality = 0;

	String _comment;

	String _bogusComment = "";

	int _add = 0;

	int _factor = 1;

	Model _model;

	Vector<ModelInstance> _inputs = new Vector<ModelInstance>();

	/**
	 * Next id handed out when setId receives -1; it is shared by every Logic instance.
	 */
	static int sm_iCurrentId = 0;

	public Logic(Model i_model) {
		_model = i_model;
		setId(-1);
		setType("table");
		// setType runs first, so a fresh logic of type "table" ends up with cardinality 3.
		setCardinality(3);
		setComment("-");
		_add = 0;
		_factor = 1;
	}

	public void Init(int i_iId, String i_sType, int i_iCardinality, String i_sComment) {
		setId(i_iId);
		setType(i_sType);
		setCardinality(i_iCardinality);
		setComment(i_sComment);
	}

	/**
	 * setType recomputes the cardinality, then setCardinality overwrites it with the source's
	 * value. The source's input objects are appended to this list, not copied.
	 */
	public void Init(Logic i_logic) {
		_model = i_logic._model;
		setId(i_logic.Id());
		setType(i_logic.getType());
		setCardinality(i_logic.getCardinality());
		setComment(i_logic.getComment());
		_inputs.addAll(i_logic.getInputs());
	}

	public int Id() {
		return _id;
	}

	public void setId(int i_iId) {
		// -1 requests an automatic id. With the counter at 4, setId(10) stores 10 and moves the
		// counter to 11.
		if (i_iId == -1) {
			_id = sm_iCurrentId++;
		}
		else {
			_id = i_iId;
			// keep the next generated id past any explicitly assigned one
			if (_id >= sm_iCurrentId)
				sm_iCurrentId = _id + 1;
		}
	}

	public String getComment() {
		return _comment;
	}

	public void setComment(String comment) {
		_comment = comment;
	}

	public int getCardinality() {
		return _cardinality;
	}

	public void setCardinality(int i_car) {
		_cardinality = i_car;
	}

	public int getInputCardinality(int i_index) {
		// An index past the end gives 0 instead of throwing.
		if (_inputs.size() - 1 < i_index) return 0;
		ModelInstance inp = _inputs.get(i_index);
		return inp.getCardinality();

	}

	/**
	 * With no inputs the result is 0.
	 */
	public int getMaxCardinality() {
		int max = 0;
		for (int k = 0; k < _inputs.size(); k++) {
			int card = getInputCardinality(k);
			if (card > max) max = card;
		}
		return max;
	}

	/**
	 * Enumerates every combination of input values like an odometer, with input 0 changing
	 * fastest. For cardinalities {2,3} the rows are [0,0], [1,0], [0,1], [1,1], [0,2], [1,2], so
	 * the row count is the product of the cardinalities. An input of cardinality 0 gives no rows.
	 */
	public AbstractList<int[]> getPossibleInputs()

	{
		Vector<int[]> output = new Vector<int[]>();
		int n_inputs = _inputs.size();
		if (n_inputs == 0) return output;
		int var_counts[] = new int[n_inputs];
		int cards[] = new int[n_inputs];
		for (int k = 0; k < n_inputs; k++) {
			var_counts[k] = 0;
			cards[k] = getInputCardinality(k);
		}
		boolean bFinished = false;
		int current_var = 0;
		while (!bFinished) {
			// A counter that reaches its input's cardinality is reset to 0 and carries into the
			// next input, and a carry past the last input ends the enumeration.
			if (var_counts[current_var] >= cards[current_var])
			{
				while (var_counts[current_var] >= cards[current_var]) {
					var_counts[current_var] = 0;
					if (++current_var >= n_inputs) {
						bFinished = true;
						break;
					}
				}
				if (bFinished) {
					return output;
				}
				var_counts[current_var]++;
				current_var = 0;
			}
			if (!bFinished) {
				int current_row[] = new int[n_inputs];
				boolean bAdd = true;

				// After a carry lands on a higher counter that is already at its limit, that pass
				// is not added; the next carry then clears it.
				for (int i = 0; i < n_inputs; i++) {
					if (var_counts[i] < cards[i]) {
						current_row[i] = var_counts[i];
					}
					else bAdd = false;
				}
				if (bAdd) {
					output.addElement(current_row);
				}
				var_counts[current_var]++;
				current_var = 0;
			}
		}
		return output;
	}

	public int NInputs() {
		return _inputs.size();
	}

	public int Addition() {
		return _add;
	}

	public void Addition(int i_iAdd) {
		_add = i_iAdd;
	}

	public int Factor() {
		return _factor;
	}

	public void Factor(int i_iFactor) {
		_factor = i_iFactor;
	}

	public String getType() {
		return _type;
	}

	public void setType(String type) {
		_type = type;
		recomputeCardinality();
	}
	
	/**
	 * Only "min" and "max" change the cardinality here. With inputs of cardinality 2 and 4 they
	 * give 2 and 4; with no inputs, 3.
	 */
	protected void recomputeCardinality() {
		if (_type.equals("min")) {
			// cardinality is the minimum over the inputs
			if (!_inputs.isEmpty()) {
				int minCard = Integer.MAX_VALUE;
				for (ModelInstance mi : _inputs) {
					if (mi.getCardinality() < minCard) minCard = mi.getCardinality();
				}
				_cardinality = minCard;
			}
			else _cardinality = 3;

		}
		if (_type.equals("max")) {
			if (!_inputs.isEmpty()) {
				int maxCard = 0;
				for (ModelInstance mi : _inputs) {
					if (mi.getCardinality() > maxCard) maxCard = mi.getCardinality();
				}
				_cardinality = maxCard;
			}
			else _cardinality = 3;
		}
	}

	public static boolean isValidType(String type) {
		if (type.equals("table")) return true;
		if (type.equals("min")) return true;
		if (type.equals("max")) return true;
		if (type.equals("sum")) return true;
		if (type.equals("sub")) return true;
		if (type.equals("template")) return true;
		return false;
	}

	public void addInput(ModelInstance i_inst) {
		_inputs.addElement(i_inst);
		recomputeCardinality();
	}

	/**
	 * Inputs already present are skipped, which also drops duplicates within the collection
	 * itself.
	 */
	public void addInputs(Collection inputs) {
		Iterator i = inputs.iterator();
		while (i.hasNext()) {
			ModelInstance ins = (ModelInstance) i.next();
			if (_inputs.contains(ins)) continue;
			addInput(ins);
		}

	}

	/**
	 * Returns the list itself, so changes made through it do not trigger recomputeCardinality.
	 */
	public Vector<ModelInstance> getInputs() {
		return _inputs;
	}

	/**
	 * Flattens nested logics depth-first, so a variable reached along several paths appears more
	 * than once. An input that is neither a Variable nor a Logic is only reported on standard
	 * error.
	 */
	public Vector<Variable> getVariableRegulators() {
		Vector<Variable> regs = new Vector();
		Iterator i = _inputs.iterator();
		while (i.hasNext()) {
			ModelInstance inp = (ModelInstance) i.next();
			if (inp instanceof Variable) {
				Variable var = (Variable) inp;
				regs.addElement(var);
			}
			else {
				if (inp instanceof Logic) {
					Logic log = (Logic) inp;
					Vector<Variable> rec_regs = log.getVariableRegulators();
					regs.addAll(rec_regs);
				}
				else System.err.println("Unrecognized logic");
			}
		}
		return regs;
	}

	public int getInDegree() {
		return _inputs.size();
	}

	/**
	 * Pre-order: each nested logic is followed by the logics nested inside it.
	 */
	public Vector<Logic> getLogicRegulators() {
		Vector<Logic> regs = new Vector();
		for(ModelInstance inp:_inputs){
			if (inp instanceof Logic) {
				Logic log = (Logic) inp;
				regs.add(log);
				Vector<Logic> rec_regs = log.getLogicRegulators();
				regs.addAll(rec_regs);
			}
		}
		return regs;
	}

	public ModelInstance getInput(int index) {
		return _inputs.get(index);
	}

	public boolean removeInput(int index) {
		return removeInput(_inputs.get(index));
	}

	/**
	 * Removes the instance here and from every remaining nested logic. This logic's own removal
	 * counts toward the result only if it is a TableLogic.
	 */
	public boolean removeInputDeep(ModelInstance instance) {
		boolean res = removeInput(instance);
		if (!(this instanceof TableLogic)) res = false;
		Iterator i = _inputs.iterator();
		while (i.hasNext()) {
			ModelInstance ins = (ModelInstance) i.next();
			if (ins instanceof Logic) {
				res |= ((Logic) ins).removeInputDeep(instance);
			}
		}
		return res;
	}

	/**
	 * Only the first equal occurrence is removed, and the cardinality is recomputed only when
	 * something was removed.
	 */
	public boolean removeInput(ModelInstance i_instance) {
		boolean res = _inputs.remove(i_instance);
		if (!res) return false;
		recomputeCardinality();
		return true;
	}

	public String getScript() {
		LogicParser lp = new LogicParser(_model,null);
		return lp.getScript(this);
	}

	/**
	 * An out-of-range index gives an empty string, and any input that is not a Logic is treated as
	 * a Variable.
	 */
	public String getInputScript(int index) {

		if (index < _inputs.size()) {
			ModelInstance inp = _inputs.get(index);
			if (inp instanceof Logic) {
				return ((Logic) inp).getScript();
			}
			else {
				return ((Variable) inp).getComment();
			}
		}

		return "";
	}

	public abstract int evaluate(Map values) throws IllegalStateException;

	/**
	 * A variable's value is looked up in the map with the Variable object as the key, and a
	 * missing key throws. A nested logic is evaluated with the same map.
	 */
	protected int evaluateInput(Map values, int input) throws IllegalStateException {
		ModelInstance mi = _inputs.get(input);
		if (mi instanceof Variable) {
			if (values.containsKey(mi)) return (Integer) values.get(mi);
			else throw new IllegalStateException("Variable not found - " + mi.getComment());
		}
		else {
			if (mi instanceof Logic) {
				Logic log = (Logic) mi;
				return log.evaluate(values);
			}
			// should not get here
			throw new java.lang.IllegalStateException("Unable to evaluate input");
		}
	}
	
	@Override
	public String toString(){
		LogicParser lp = new LogicParser(_model,null);
		return lp.getScript(this);
	}
	
	public abstract boolean isBogus();

	public String getBogusComment() {
		return _bogusComment;
	}
	
	protected abstract void refreshCardinality();
}
