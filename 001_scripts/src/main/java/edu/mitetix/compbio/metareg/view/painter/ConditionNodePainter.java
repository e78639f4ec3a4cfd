/*
 * Colors each node by the value that the current condition holds for the node's Variable. Colors
 * are computed by a conditions coloring handler and cached per node in the inherited _nodeColors
 * map, which the base class clears on condition selection. Nodes get a minimum size only when the
 * current condition observes or attributes their variable.
 */
package edu.mitetix.compbio.metareg.view.painter;

import edu.mitetix.compbio.med.graph.Node;
import edu.mitetix.compbio.metareg.conditions.Condition;
import edu.mitetix.compbio.metareg.model.Model;
import edu.mitetix.compbio.metareg.model.Variable;
import edu.mitetix.compbio.metareg.view.color.ConditionsColoringHandler;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;

public class ConditionNodePainter extends ColorNodePainter {

	public ConditionNodePainter(Model model){
		_model = model;
		setComponents();
	}
	
	/**
	 * Called after _model is assigned, because the conditions manager is read from the model.
	 */
	private void setComponents(){
		_coloringHandler = new ConditionsColoringHandler();
		_condManager = _model.getConditionsManager();
	}
		
	protected Color getBorderColor(Node n){
		return Color.BLACK;
	}
	
	/**
	 * Gets the node's color. 
	 */
	protected Color getColor(Node n) {
		// A cache hit skips the coloring handler. A null entry counts as a miss and is recomputed.
		Color color = (Color) _nodeColors.get(n);
		if (color != null) return color;
		
		color = _coloringHandler.getColor(getDataInfo(n));
		_nodeColors.put(n, color);
		return color;
	}

	/**
	 * The body runs once and reads the current condition's value for the variable stored as the
	 * node's user data.
	 */
	protected Number getDataInfo(Node n){
		Number val = null;
		boolean isSynchronized = false;
		do {
			Variable var = (Variable) n.getUserData();
			Condition cond = _condManager.getCurrentCondition();
			val = cond.getValue(var);
			isSynchronized = true;
		} while (!isSynchronized);

		return val;
	}
	
	public Dimension getMinimumNodeDimension(Node n) {
		// Returns null when there is no current condition or the variable is neither observed nor
		// attributed.
		if ((_condManager.getCurrentCondition() != null) &&
				((_condManager.getCurrentCondition().isObserved((Variable)n.getUserData())) 
				|| (_condManager.getCurrentCondition().isAttribed((Variable)n.getUserData())))
				)
			return MINIMUM_DIMENSION;
		else return null;
	}

	public String getToolTipText(Node n, Point pointViewLoc) {
		Number value = getDataInfo(n);
		Variable var = (Variable) n.getUserData();
		// For an attributed variable, an attribute of 2 and a value of 0.5 give
		// "Perturbation=2;Data= 0.50". The decimal separator follows the default locale.
		if (_condManager.getCurrentCondition().isAttribed(var)){
			Number attrib = _condManager.getCurrentCondition().getAttribute(var);
			Number val = _condManager.getCurrentCondition().getValue(var);
			return "Perturbation="+attrib.intValue()+";Data= "+toFloatPresentation(val.floatValue());
		} else return "Data= "+toFloatPresentation(value.floatValue());
	}

}
