package edu.mitetix.compbio.metareg.view.dialog;

import edu.mitetix.compbio.metareg.Application;
import edu.mitetix.compbio.metareg.model.Model;
import edu.mitetix.compbio.metareg.model.Variable;
import edu.mitetix.compbio.metareg.view.ModelFrame;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Lists the variables of the selected model. Selecting one makes it the model's active variable
 * and scrolls the model frame to it.
 */
public class VariableListToggleDialog
		extends ToggleDialog {

	private Application _applic;
	private Model _model = null;
	private JList _lstVars = new JList(new DefaultListModel());

	public VariableListToggleDialog(Frame owner, Application applic) {
		super(owner, "MetaReg - Variables");
		_applic = applic;
		_lstVars.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		_lstVars.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				if (!e.getValueIsAdjusting())
					showSelectedVariable();
			}
		});
		getContentPane().add(new JScrollPane(_lstVars), BorderLayout.CENTER);
		setSize(200, 400);
	}

	/**
	 * Shows a fresh list of the frame's variables. A null frame empties the list.
	 */
	public void adjustToModelFrame(ModelFrame frame) {
		_model = (frame == null) ? null : frame.getModel();
		if (_model == null)
			_lstVars.setModel(new DefaultListModel());
		else
			_lstVars.setModel(_model.getVariableList());
		validate();
		repaint();
	}

	private void showSelectedVariable() {
		Variable var = (Variable)_lstVars.getSelectedValue();
		if (_model == null || var == null)
			return;
		_model.setActiveVariable(var);
		_applic.getViewManager().getModelFrame(_model.getID()).scrollVisible(var);
	}
}
