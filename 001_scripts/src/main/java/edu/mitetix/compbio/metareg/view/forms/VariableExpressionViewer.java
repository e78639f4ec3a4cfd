/*
 * A panel showing, in a sortable two-column table, the value of one variable under each condition
 * of a model. adjustForModel must be called before adjustForVariable, because only the latter
 * fills the table and it reads the conditions from the stored model.
 */
package edu.mitetix.compbio.metareg.view.forms;

import edu.mitetix.compbio.gui.display.SortableTablePanel;
import edu.mitetix.compbio.metareg.conditions.Condition;
import edu.mitetix.compbio.metareg.model.Model;
import edu.mitetix.compbio.metareg.model.Variable;

import java.util.AbstractList;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/** * Viewer of a variable's values across the model conditions
 */
public class VariableExpressionViewer extends JPanel 
{

	private Variable _var = null;
	private Model _model = null;
	private SortableTablePanel _tblExps = null;
	
	public VariableExpressionViewer()
	{
		initComponents();
	}
	public void adjustForModel(Model model)
	{
		this._model = model;
	}
	public void adjustForVariable(Variable var)
{
		this._var = var;
		initFields();
	}

    private void initComponents() 
    {
    	// The table starts with no rows, under the columns Condition and Data.
    	_tblExps = new SortableTablePanel(new String[]{"Condition","Data"}, new Object[0][], null, 0, true);
  		JScrollPane _scrExps = new JScrollPane(_tblExps);
    	setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
    	this.add(_scrExps);
    }
    
    private void initFields() 
    {
    	AbstractList<Condition> condList = this._model.getConditionsManager().getConditions();
    	// One row per condition, holding its name and this variable's value.
    	Object[][] data = new Object[condList.size()][2]; 
    	for(int k=0; k < condList.size(); k++)
    	{
    		Condition cond = condList.get(k);
    		data[k][0] = cond.getName();    		
    		// The condition supplies the value for the given variable.
    		data[k][1] = cond.getValue(_var);
    	}
    	_tblExps.setData(data);
    } 
}
