/*
 * Toolbar that lists the current model's conditions in a combo box, with buttons to view data, set
 * attributes, remove a condition, clear all conditions and open the condition organizer.
 * adjustToModelFrame attaches it to a frame's model: it moves the conditions listener registration
 * to that model and rebuilds the combo from its conditions manager. Manager callbacks
 * (conditionAdded, conditionRemoved, conditionSelected) keep the combo in step. Picking a
 * Condition in the combo writes it back as the manager's current condition and tells the view
 * manager. While no condition is listed, a placeholder text item stands in and the handling
 * controls are disabled.
 */
package edu.mitetix.compbio.metareg.view.toolbar;

import edu.mitetix.compbio.med.util.event.AbstractToggleAction;
import edu.mitetix.compbio.metareg.Application;
import edu.mitetix.compbio.metareg.conditions.Condition;
import edu.mitetix.compbio.metareg.conditions.ConditionsEvent;
import edu.mitetix.compbio.metareg.conditions.ConditionsListener;
import edu.mitetix.compbio.metareg.model.Model;
import edu.mitetix.compbio.metareg.view.ActionsHandler;
import edu.mitetix.compbio.metareg.view.ModelFrame;
import edu.mitetix.compbio.metareg.view.forms.ConditionOrganizerDialog;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.AbstractList;
import java.util.Iterator;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

/**
 * A toolbar containing a combo box of the condition names, and buttons
 * of selecting the wanted ones.
 */
public class ConditionsToolBar extends JPanel implements ConditionsListener {

	private Application _applic;
	/**
	 * Stays null until adjustToModelFrame gets a frame with a model; the remove, clear, refresh
	 * and selection handlers all dereference it.
	 */
	private Model _model = null;
	private JComboBox _cmbConds;
	private JLabel _lblConds = new JLabel("Condition:");
	private ActionsHandler _ah;
	private ToggleButton _btnAttrib, _btnDisplay;
	private JButton _btnRemove, _btnClear, _btnOrganize;

	public ConditionsToolBar (Application applic, ActionsHandler ah) {
		_applic = applic;

		_ah = ah;

		initComponents();
	}

	/**
	 * Overrides Component.isDisplayable so the answer depends on the combo's contents, not on a
	 * native peer. The placeholder text also counts as an entry, so after initComponents the model
	 * is never left empty by this class.
	 */
	public boolean isDisplayable() {
		if (this._cmbConds.getModel().getSize() > 0) {
			return true;
		}

		return false;
	}

	/**
	 * Lays out the label, combo and buttons left to right with fixed struts, and leaves every
	 * control disabled until a model with conditions is attached.
	 */
	private void initComponents() {

		DefaultComboBoxModel dcbm = new DefaultComboBoxModel();
		_cmbConds = new JComboBox(dcbm);
		// The listener is added before the placeholder. Adding the first element auto-selects it
		// and fires a SELECTED event carrying a String, which MyItemListener filters out, so the
		// still-null _model is not touched.
		_cmbConds.addItemListener(new MyItemListener());

		dcbm.addElement("No conditions avaiable");
		_cmbConds.setEnabled(false);
		_lblConds.setLabelFor(_cmbConds);
		_lblConds.setForeground(Color.BLUE);

		this._lblConds.setToolTipText("The currently hanled condition");
		this._cmbConds.setToolTipText("The currently hanled condition");

		this.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 5));

		this.add(Box.createHorizontalStrut(5));
		this.add(_lblConds);
		this.add(Box.createHorizontalStrut(8));
		this.add(_cmbConds);
		this.add(Box.createHorizontalStrut(5));

		// the buttons

		this._btnDisplay = new ToggleButton(_ah.getActionDataToggle());
		_btnDisplay.setToolTipText("View the data table");
		// Both toggles are bound to actions from the ActionsHandler, so their selection and
		// enablement follow those actions through ToggleButton's listener.
		this._btnAttrib = new ToggleButton(_ah.getActionAttributesToggle());
		_btnAttrib.setToolTipText("Set the attributes (perturbations) in the conditions");

		this._btnRemove = new JButton(new ImageIcon("images/DelColumn16.png"));
		_btnRemove.setToolTipText("Remove the current condition");
		_btnRemove.addActionListener(new ActionListener () {
			public void actionPerformed (ActionEvent evt) {
				removeCondition();
			}
		});

		this._btnClear = new JButton(new ImageIcon("images/DeleteSheet16.png"));
		_btnClear.setToolTipText("Clear all the loaded conditions");
		_btnClear.addActionListener(new ActionListener () {
			public void actionPerformed (ActionEvent evt) {
				clearConditions();
			}
		});

		this._btnOrganize = new JButton(new ImageIcon("images/rolodex16.png"));
		_btnOrganize.setToolTipText("Open the condition organizer");
		_btnOrganize.addActionListener(new ActionListener () {
			public void actionPerformed (ActionEvent evt) {
				// Hands the organizer the model that is current at click time; the button is
				// enabled only after a model with conditions has been attached.
				ConditionOrganizerDialog cod = new ConditionOrganizerDialog(_applic.getViewManager().getMainWindow(), _applic, _model);
				cod.setVisible(true);
			}
		});

		// Through the actions' property-change listener, a later property change on a bound action
		// can re-enable the two toggles regardless of this call.
		_btnDisplay.setEnabled(false);
		_btnAttrib.setEnabled(false);
		_btnRemove.setEnabled(false);
		_btnClear.setEnabled(false);
		_btnOrganize.setEnabled(false);

		this.add(_btnDisplay);
		this.add(Box.createHorizontalStrut(5));
		this.add(_btnAttrib);
		this.add(Box.createHorizontalStrut(5));
		this.add(_btnRemove);
		this.add(Box.createHorizontalStrut(5));
		this.add(_btnClear);
		this.add(Box.createHorizontalStrut(5));
		this.add(_btnOrganize);
		this.add(Box.createHorizontalStrut(5));

		this.setBorder(BorderFactory.createEtchedBorder());
	}

	/**
	 * Only asks the manager to remove the selected item, and the cast expects a Condition. The
	 * combo is rebuilt when the manager reports the removal through conditionRemoved.
	 */
	void removeCondition () {
		if (_cmbConds.getSelectedItem() != null) {
			_model.getConditionsManager().removeCondition((Condition)_cmbConds.getSelectedItem());
		}
	}
	/**
	 * Refreshes directly instead of waiting for a callback, so the placeholder and the disabled
	 * state appear right after clearing.
	 */
	void clearConditions () {
		_model.getConditionsManager().removeAllConditions();
		refreshConditionsList();
		// updateUI reinstalls the look-and-feel delegate so the panel repaints with the rebuilt
		// combo.
		this.updateUI();
	}

	/**
	 * Rebuilds the combo from the manager's list. DefaultComboBoxModel selects the first element
	 * added, so rebuilding [A, B] selects A, and MyItemListener then makes A the current
	 * condition.
	 */
	void refreshConditionsList() {

		DefaultComboBoxModel dcbm = (DefaultComboBoxModel)_cmbConds.getModel();
		dcbm.removeAllElements();

		AbstractList<Condition> conds = _model.getConditionsManager().getConditions();
		Iterator i = conds.iterator();
		while (i.hasNext()) {
			dcbm.addElement(i.next());
		}

		// An empty list gets the placeholder. The organizer button is disabled here separately
		// because disableConditionHandling leaves it alone.
		if (dcbm.getSize() == 0) {
			dcbm.addElement("No conditions available");
			_cmbConds.setEnabled(false);
			_btnOrganize.setEnabled(false);
			disableConditionHandling();
		} else {
			enableConditionHandling();
		}
	}

	/**
	 * Mirrors a selection made elsewhere. A null condition disables only the attribute and remove
	 * buttons and leaves the combo's selection as it is.
	 */
	public void conditionSelected (ConditionsEvent ce) {
		Condition cond = ce.getCondition();

		if (ce.getCondition() != null) {
			_btnAttrib.setEnabled(true);
			_btnRemove.setEnabled(true);

			// If this changes the combo selection, MyItemListener runs and sets the same condition
			// as current in the manager again.
			_cmbConds.setSelectedItem(cond);

		} else {
			_btnAttrib.setEnabled(false);
			_btnRemove.setEnabled(false);
		}
	}

	/**
	 * A frame with a null model drops the old registration and sets _model to null, but leaves the
	 * combo as it was.
	 */
	void adjustToModelFrame (ModelFrame modelFrame) {
		if (modelFrame != null) {
			if (_model != null) {
				// Unregistering from the previous model keeps this toolbar listening to a single
				// conditions manager at a time.
				_model.getConditionsManager().removeConditionsListener(this);
			}
			_model = modelFrame.getModel();
			if (_model != null) {
				_model.getConditionsManager().addConditionsListener(this);
				refreshConditionsList();
				// Index 0 always exists here, because the refresh leaves either the conditions or
				// the placeholder.
				_cmbConds.setSelectedIndex(0);
			}
		} else {
			// A null frame empties the combo and shows the placeholder, but _model and its
			// listener registration are kept.
			DefaultComboBoxModel dcbm = (DefaultComboBoxModel)_cmbConds.getModel();
			dcbm.removeAllElements();
			disableConditionHandling();
			dcbm.addElement("No conditions avaiable");
		}
	}

	private void enableConditionHandling() {
		_cmbConds.setEnabled(true);
		_btnDisplay.setEnabled(true);
		_btnAttrib.setEnabled(true);
		_btnRemove.setEnabled(true);
		_btnClear.setEnabled(true);
		_btnOrganize.setEnabled(true);
	}

	/**
	 * Unlike enableConditionHandling, this leaves the organizer button's state untouched.
	 */
	private void disableConditionHandling() {
		_btnDisplay.setEnabled(false);
		_btnAttrib.setEnabled(false);
		_cmbConds.setEnabled(false);
		_btnRemove.setEnabled(false);
		_btnClear.setEnabled(false);
	}

	/**
	 * Additions and removals both rebuild the whole list rather than patching single items.
	 */
	public void conditionAdded (ConditionsEvent ce) {
		refreshConditionsList();
	}

	public void conditionRemoved (ConditionsEvent ce) {
		refreshConditionsList();
	}

	/**
	 * This event and the two observation events are not used by this toolbar.
	 */
	public void conditionLoadingSessionFinished (ConditionsEvent ce) {
	}

	/**
	 * Fires MyItemListener when the selection changes, so the condition also becomes current in
	 * the model and in the view.
	 */
	public void setConditionSelection (Condition cond) {
		_cmbConds.setSelectedItem(cond);
	}

	public void observationAdded (ConditionsEvent ce) {
	}

	public void observationRemoved (ConditionsEvent ce) {
	}

	/**
	 * Pushes a user's combo choice into the model and the view.
	 */
	private class MyItemListener implements ItemListener {

		public MyItemListener () {
		}

		public void itemStateChanged (ItemEvent evt) {
			// The instanceof check skips placeholder strings, and the SELECTED check skips the
			// DESELECTED event that accompanies every change.
			if (evt.getStateChange() == evt.SELECTED && evt.getItem() instanceof Condition) {
				Condition cond = (Condition) evt.getItem();
				_model.getConditionsManager().setCurrentCondition(cond);
				_applic.getViewManager().adjustToCondition(cond);

			}
		}
	}

	/**
	 * Toggle button whose selected and enabled state follow an AbstractToggleAction.
	 */
	private class ToggleButton extends JToggleButton
	{
		private ToggleButton (AbstractToggleAction action) {
			super (action);
		}

		/**
		 * Replaces AbstractButton's default action listener: each property change on the bound
		 * action copies the action's toggle state into the button's selection.
		 */
		protected PropertyChangeListener createActionPropertyChangeListener (final Action registeredAction) {
			return new PropertyChangeListener() {
				public void propertyChange (PropertyChangeEvent evt) {

					Action action = getAction();
					// Events from any object other than the currently bound action are rejected
					// with an exception.
					if (action != evt.getSource()) {
						throw new IllegalStateException("Should only receive property change events from registered action.");
					}
					boolean toggleState = ((AbstractToggleAction)action).getToggleState();
					if (isSelected() != toggleState) {
					setSelected(toggleState);
				}
				// Enablement is re-read from the action on every property change, so it overrides
				// any earlier direct setEnabled call.
				setEnabled(action.isEnabled());
				}
			};
		}
	}
}
