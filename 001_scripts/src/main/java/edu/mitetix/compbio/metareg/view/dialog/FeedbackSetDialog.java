/*
 * Lets the user edit a model's feedback set of variables and commits it to the model only if it
 * passes a cycle check. The constructor copies the model's current set into a working set, then
 * builds three stacked panels and shows itself. The first panel lists the current set with Remove
 * and Clear, the second has a combo of all model variables with Add, and the third holds the Done
 * button. Every edit changes only the working set and then rebuilds the list through
 * updateFeedbackSetList. Done writes the working set into the model and asks
 * ModelUtilities.hasCycles about it; on cycles it restores the previous set and keeps the dialog
 * open.
 */
package edu.mitetix.compbio.metareg.view.dialog;

import edu.mitetix.compbio.metareg.model.Model;
import edu.mitetix.compbio.metareg.model.ModelUtilities;
import edu.mitetix.compbio.metareg.model.Variable;
import edu.mitetix.compbio.metareg.model.VariableList;
import edu.mitetix.compbio.metareg.view.renderers.MetaRegBorderFactory;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class FeedbackSetDialog
		extends JDialog {

	private Frame _parent;
	private Model _model;

	// list panel
	private JPanel _pnlList = new JPanel();
	private JList _lstList = new JList();
	private JButton _btnRemove = new JButton("Remove");
	private JButton _btnClear = new JButton("Clear");

	// add panel
	private JPanel _pnlAdd = new JPanel();
	private JComboBox _cmbVars = new JComboBox();
	private JButton _btnAdd = new JButton("Add");

	// button panel
	private JPanel _pnlButtons = new JPanel();
	private JButton _btnDone = new JButton(new ImageIcon(getClass().getResource("/images/Check.png")));;

	private Set<Variable> _feedback = new HashSet<Variable>();


	public FeedbackSetDialog(Frame parent, boolean modal, Model model) {
		super(parent, modal);
		// A copy, so Remove, Clear and Add change only this working set until attemptDone; the
		// TreeSet keeps the variables in natural order for the list.
		_feedback = new TreeSet<Variable>(model.getFeedbackSet());
		_parent = parent;
		_model = model;
		initComponents();
		setLocationRelativeTo(parent);
		// When modal, setVisible blocks until the dialog is hidden or disposed, so the constructor
		// returns only after Done succeeds or the window is closed.
		setVisible(true);
	}


	private void initComponents() {

		setTitle("Feedback Set");

		initListPanel();
		initAddPanel();
		initButtonsPanel();

		getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.PAGE_AXIS));
		getContentPane().add(_pnlList);
		getContentPane().add(_pnlAdd);
		getContentPane().add(_pnlButtons);

		pack();
	}


	private void initListPanel() {

		updateFeedbackSetList();

		_btnRemove.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// Null when no row or the blank placeholder row is selected.
				Variable var = _lstList.getSelectedValue() instanceof Variable
						? (Variable)_lstList.getSelectedValue() : null;
				if (var == null)
					return;
				_feedback.remove(var);
				updateFeedbackSetList();
			}
		});

		_btnClear.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				_feedback.clear();
				updateFeedbackSetList();
			}
		});

		_lstList.setBorder(BorderFactory.createEtchedBorder());
		JScrollPane _jspList = new JScrollPane(_lstList);

		_btnRemove.setAlignmentX(Component.CENTER_ALIGNMENT);

		_lstList.setVisibleRowCount(4);
		_lstList.setMinimumSize(new Dimension(30, 100));
		_pnlList.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		// ipady adds 40 pixels to the scroll pane's height and is reset to 0, so the Remove and
		// Clear buttons below keep their normal height.
		c.ipady = 40;
		c.fill = GridBagConstraints.BOTH;
		_pnlList.add(_jspList, c);
		c.gridy = 1;
		c.ipady = 0;
		_btnRemove.setMaximumSize(new Dimension(50, 20));
		_pnlList.add(_btnRemove, c);
		c.gridy = 2;
		_btnClear.setMaximumSize(new Dimension(50, 20));
		_pnlList.add(_btnClear, c);
		_pnlList.setBorder(MetaRegBorderFactory.createTitledBorder("Feedback set:"));
	}


	/**
	 * Builds a fresh list model on each change, so the display mirrors _feedback. An empty set
	 * shows one blank String row, which the Remove handler skips through its instanceof Variable
	 * check.
	 */
	private void updateFeedbackSetList() {
		DefaultListModel dlm = new DefaultListModel();
		for (Variable var : _feedback)
			dlm.addElement(var);
		if (dlm.getSize() == 0)
			dlm.addElement("");
		_lstList.setModel(dlm);
	}


	private void initAddPanel() {

		DefaultComboBoxModel dcbm = new DefaultComboBoxModel();
		VariableList var_list = _model.getVariableList();
		Iterator i = var_list.iterator();
		while (i.hasNext())
			dcbm.addElement(i.next());
		_cmbVars.setModel(dcbm);

		_btnAdd.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				Variable var = (Variable)_cmbVars.getSelectedItem();
				if (var == null)
					return;
				// A variable already in the set is not added again, so repeated Add clicks make no
				// duplicate rows.
				_feedback.add(var);
				updateFeedbackSetList();
			}
		});

		_pnlAdd.setLayout(new BoxLayout(_pnlAdd, BoxLayout.LINE_AXIS));
		_pnlAdd.add(_cmbVars, BorderLayout.NORTH);
		_pnlAdd.add(Box.createHorizontalStrut(5));
		_pnlAdd.add(_btnAdd, BorderLayout.SOUTH);

		_pnlAdd.setBorder(MetaRegBorderFactory.createTitledBorder("Variables"));
	}


	private void initButtonsPanel() {
		_btnDone.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				attemptDone();
			}
		});
		_pnlButtons.add(_btnDone);

		_btnDone.setAlignmentX(Component.CENTER_ALIGNMENT);
	}


	/**
	 * The candidate set is installed in the model before hasCycles runs, because the check
	 * receives the set read back from the model. On cycles the saved previous set is restored and
	 * the dialog stays open for further edits; otherwise the dialog closes with the new set in
	 * place.
	 */
	private void attemptDone() {
		Set<Variable> previous = _model.getFeedbackSet();
		_model.setFeedbackSet(_feedback);
		if (ModelUtilities.hasCycles(_model, _model.getFeedbackSet())) {
			_model.setFeedbackSet(previous);
			JOptionPane.showMessageDialog(this, "Cycles detected in the feedback set.");
			return;
		}
		dispose();
	}
}
