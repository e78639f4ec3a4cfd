/*
 * Modal dialog that turns three typed expressions (a condition, a logic for when it holds, a logic
 * for when it fails) into a truth-table logic for one variable of the model. Pressing the check
 * button parses all three with a LogicParser built for that model and variable. It then merges
 * every variable they mention into the table's inputs and fills one table value per input
 * combination with the chosen branch's result. A caller shows the dialog and, once it closes,
 * reads getLogic.
 */
package edu.mitetix.compbio.metareg.view.forms;

import edu.mitetix.compbio.metareg.model.Model;
import edu.mitetix.compbio.metareg.model.Variable;
import edu.mitetix.compbio.metareg.model.logic.IfCondition;
import edu.mitetix.compbio.metareg.model.logic.Logic;
import edu.mitetix.compbio.metareg.model.logic.LogicParser;
import edu.mitetix.compbio.metareg.model.logic.TableLogic;
import edu.mitetix.compbio.metareg.view.renderers.MetaRegBorderFactory;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.AbstractList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class IfEditor extends JDialog {

	private JTextField _txtCond = new JTextField();
	private JTextField _txtThen = new JTextField();
	private JTextField _txtOther = new JTextField();

	/**
	 * Stays null until applySettings gets through every check, so a cancelled dialog or a rejected
	 * entry leaves getLogic returning null.
	 */
	private TableLogic _logic = null;

	private Model _model = null;
	private Frame _owner = null;
	
	private Variable _var;
	
	/**
	 * Because the dialog is modal, showing it blocks the caller until dispose runs, either from
	 * the cancel button or from a successful apply.
	 */
	public IfEditor(Frame owner, Model model, Variable var) {
		super(owner, "Conditional Logic Editor", true);
		_owner = owner;
		_model = model;
		_var = var;
		initComponents();
	}

	private void initComponents() {
		JLabel lblCond = new JLabel("Condition (RAP1>0):");
		lblCond.setForeground(Color.BLUE);

		JLabel lblThen = new JLabel("If true (logic):");
		lblThen.setForeground(Color.BLUE);

		JLabel lblOther = new JLabel("If false (logic):");
		lblOther.setForeground(Color.BLUE);

		// Six rows hold the three label-and-field pairs in order: condition, then the true branch,
		// then the false branch.
		JPanel pnlLogic = new JPanel(new GridLayout(6, 1, 5, 5));
		pnlLogic.setBorder(MetaRegBorderFactory.createTitledBorder("Logic"));
		pnlLogic.add(lblCond);

		_txtCond.setToolTipText("The if condition - using =, <, >");
		pnlLogic.add(_txtCond);
		pnlLogic.add(lblThen);
		pnlLogic.add(_txtThen);
		_txtThen.setToolTipText("The logic used when the condition is true");

		pnlLogic.add(lblOther);
		_txtOther.setToolTipText("The logic used when the condition is false");
		pnlLogic.add(_txtOther);

		JButton btnDone = new JButton(new ImageIcon(getClass().getResource(
				"/images/Check.png")));
		btnDone.setToolTipText("Add the logic");
		btnDone.setMaximumSize(new Dimension(50, 30));

		btnDone.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				applySettings();
			}
		});

		JButton btnCancel = new JButton(new ImageIcon(getClass().getResource(
				"/images/Delete.png")));
		btnCancel.setToolTipText("Close the dialog");
		btnCancel.setMaximumSize(new Dimension(50, 30));

		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});

		JPanel pnlButtons = new JPanel(new FlowLayout());
		pnlButtons.add(btnDone);
		pnlButtons.add(Box.createHorizontalStrut(5));
		pnlButtons.add(btnCancel);

		getContentPane().setLayout(
				new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
		getContentPane().add(pnlLogic);
		getContentPane().add(pnlButtons);

		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension mySize = getSize();
		setLocation((screenSize.width - mySize.width) / 2 - 150,
				(screenSize.height - mySize.height) / 2 - 130);

		pack();
	}

	/**
	 * Checks run in field order and stop at the first failure: a message is shown and the dialog
	 * stays open with _logic unchanged, so the user can correct the text.
	 */
	private void applySettings() {
		LogicParser parser = new LogicParser(_model,_var);
		IfCondition cond = null;
		
		try {
			// A malformed condition is reported through the IllegalStateException's own message.
			cond = new IfCondition(_txtCond.getText(), _model, parser);
		} catch (IllegalStateException exp) {
			JOptionPane.showMessageDialog(_owner, exp.getMessage());
			return;
		}
		// A null result from the parser means the text was rejected.
		Logic logThen = parser.parse(_txtThen.getText(), null, false);
		if (logThen == null) {
			JOptionPane.showMessageDialog(_owner,
					"The 'If true' logic is invalid");
			return;
		}
		Logic logOther = parser.parse(_txtOther.getText(), null, false);
		if (logOther == null) {
			JOptionPane.showMessageDialog(_owner,
					"The 'If false' logic is invalid");
			return;
		}
		// The inputs are collected from both sides of the condition and from both branches, so the
		// table covers every variable any of them can read.
		_logic = new TableLogic(_model);
		_logic.addInputs(cond.getFirstLogic().getVariableRegulators());
		_logic.addInputs(cond.getSecondLogic().getVariableRegulators());
		_logic.addInputs(logThen.getVariableRegulators());
		_logic.addInputs(logOther.getVariableRegulators());

		// Each element is an int[] whose i-th entry is the value of getInput(i), which is how the
		// loop below pairs values with variables.
		AbstractList inputs = _logic.getPossibleInputs();

		// Fill the table with the result of the chosen branch for every input combination
		for (int k = 0; k < inputs.size(); k++) {
			int[] inp = (int[]) inputs.get(k);
			Map inpMap = new HashMap();
			for (int i = 0; i < inp.length; i++) {
				Variable var = (Variable) _logic.getInput(i);
				inpMap.put(var, new Integer(inp[i]));
			}
			int res = 0;
			if (cond.check(inpMap))
				res = logThen.evaluate(inpMap);
			else
				res = logOther.evaluate(inpMap);
			// Values are appended in the same order as getPossibleInputs, so table entry k belongs
			// to input combination k.
			_logic.addTableValue(res);
		}

		// The dialog closes only here, after the table is complete.
		dispose();
	}

	public TableLogic getLogic() {
		return _logic;
	}

	/**
	 * Built from the current field text whether or not the logic was accepted; for example
	 * "RAP1>0", "A", "B" gives "If (RAP1>0) Then (A) Otherwise (B)".
	 */
	public String getString() {
		return new StringBuilder("If (").append(_txtCond.getText())
			.append(") Then (").append(_txtThen.getText())
			.append(") Otherwise (").append(_txtOther.getText())
			.append(")").toString();
	}
}
