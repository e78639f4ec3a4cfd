package edu.mitetix.compbio.metareg.view.toolbar;

import edu.mitetix.compbio.metareg.Application;
import edu.mitetix.compbio.metareg.conditions.Condition;
import edu.mitetix.compbio.metareg.conditions.ConditionsEvent;
import edu.mitetix.compbio.metareg.conditions.ConditionsListener;
import edu.mitetix.compbio.metareg.model.Model;
import edu.mitetix.compbio.metareg.prediction.results.PredictionEvent;
import edu.mitetix.compbio.metareg.prediction.results.PredictionListener;
import edu.mitetix.compbio.metareg.prediction.results.PredictionMode;
import edu.mitetix.compbio.metareg.prediction.results.PredictionResultsSet;
import edu.mitetix.compbio.metareg.view.ModelFrame;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Lists the prediction result sets of the current model and the modes of the selected set. The
 * panel stays bound to whatever model the last adjustToModelFrame call set.
 */
@SuppressWarnings("serial")
public class ResultsToolBar extends JPanel implements PredictionListener, ConditionsListener {
	private Application _applic;
	/**
	 * Stays null until adjustToModelFrame gets a frame. The set, mode and button handlers
	 * dereference it, so they assume a frame was selected first.
	 */
	private Model _model = null;
	
	// Components
	private JLabel _lblSets;	
	private JComboBox _cmbSets;
	private JButton _btnRemoveSet;
	private JButton _btnClearSets;
	private JLabel _lblMode;
	private JComboBox _cmbModes;
	
	public ResultsToolBar(Application applic) {
		_lblSets = new JLabel("Prediction results:");
		_btnRemoveSet = new JButton("Remove");
		_btnClearSets = new JButton("Clear"); 
		_lblMode = new JLabel("Mode:");
		
		_applic = applic;
		
		initComponents();
		
		setBorder(BorderFactory.createEtchedBorder());		
	}
	
	/**
	 * Determines whether or not the Results ToolBar is visible.
	 */
	public boolean isDisplayable() {
		// Results ToolBar is displayable if and only if the results sets
		// combo box holds at least one entry
		if (_cmbSets.getModel().getSize() > 0)
			return true;
		
		return false;
	}
	
	/**
	 * Initializes the components of the Results ToolBar
	 */
	private void initComponents() {
		
		DefaultComboBoxModel dcbm = new DefaultComboBoxModel();
		_cmbSets = new JComboBox(dcbm);
		_cmbSets.addItemListener(new SetListener());
		_cmbSets.setEnabled(false);
		_cmbSets.setToolTipText("The currently active results set");
		
		_lblSets.setLabelFor(_cmbSets);
		_lblSets.setForeground(Color.BLUE);
		_lblSets.setToolTipText("The currently active results set");
		
		// A placeholder String shown while there are no sets. The combo box is disabled exactly
		// while it holds the placeholder, and setAdded relies on that.
		dcbm.addElement("No results");
		
		DefaultComboBoxModel dcbmModes = new DefaultComboBoxModel();
		_cmbModes = new JComboBox(dcbmModes);
		_cmbModes.addItemListener(new ModeListener());
		// The mode controls stay hidden until adjustModesList finds modes for the current
		// condition.
		_cmbModes.setVisible(false);
		
		_lblMode.setVisible(false);
		_lblMode.setForeground(Color.BLUE);
		_lblMode.setLabelFor(_cmbModes);
		
		setLayout(new FlowLayout(FlowLayout.LEFT));

		add(_lblSets);
		add(_cmbSets);
		
		_btnRemoveSet.addActionListener(
			new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					removeSelectedSet();					
				}			
			}
		);
		_btnClearSets.addActionListener(
			new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					clearSets();					
				}			
			}
		);		
		// The buttons start disabled because only the placeholder is listed.
		_btnRemoveSet.setEnabled(false);
		_btnClearSets.setEnabled(false);
		add(_btnRemoveSet);
		add(_btnClearSets);
		
		add(_lblMode);
		add(_cmbModes);
	}
	
	
	/**
	 * Listener for results set selection in the Results ToolBar
	 */
	private class SetListener implements ItemListener {
		public void itemStateChanged(ItemEvent event) {
			
			// Check if the event contains a new selected results set
			///////////////////////////////////////////////////////////
			if (event.getStateChange() == ItemEvent.SELECTED) {
				// The selected item can be the placeholder String, which must not reach the
				// results manager.
				if (event.getItem() instanceof PredictionResultsSet) {
					PredictionResultsSet irs = (PredictionResultsSet)event.getItem();
					_model.getResultsManager().setActiveSet(irs);
				}
			}
		}
	}	
	
	
	/**
	 * Listener for mode selection in the Results ToolBar
	 */
	private class ModeListener implements ItemListener {

		public void itemStateChanged(ItemEvent event) {

			// Check if the event contains a new selected mode
			//////////////////////////////////////////////////
			if (event.getStateChange() == ItemEvent.SELECTED) {
				if (event.getItem() instanceof PredictionMode) {
					PredictionMode mode = (PredictionMode)event.getItem();
					_model.getResultsManager().setActiveMode(mode);
					
					// Repaint the selected ModelFrame
					//////////////////////////
					if (_applic.getViewManager().getSelectedModelFrame() != null)
						_applic.getViewManager().getSelectedModelFrame().repaint();
				}
			}			
		}		
	}
	

	// Implementation of PredictionListener
	////////
	
	public void setAdded(PredictionEvent ce) {
		DefaultComboBoxModel dcbm = (DefaultComboBoxModel) _cmbSets.getModel();

		// A disabled combo box holds only the placeholder, so clear it before the first real set
		// goes in.
		if (!_cmbSets.isEnabled()) {
			dcbm.removeAllElements();
			_cmbSets.setEnabled(true);
			_btnRemoveSet.setEnabled(true);
			_btnClearSets.setEnabled(true);
		}

		// Add the result set
		PredictionResultsSet cond = ce.getSet();

		// Skips a set that is already listed, so each set appears once.
		if (dcbm.getIndexOf(cond) == -1) {
			dcbm.addElement(ce.getSet());
		}

	}
	
	public void setRemoved(PredictionEvent ce) {
		DefaultComboBoxModel dcbm = (DefaultComboBoxModel) _cmbSets.getModel();

		// Remove the results set
		PredictionResultsSet irs = ce.getSet();
		if (dcbm.getIndexOf(irs) != -1) {
			dcbm.removeElement(ce.getSet());
		}

		// After the last set is removed, restore the placeholder and disable the controls, so the
		// next setAdded clears it again.
		if (dcbm.getSize() == 0) {
			dcbm.addElement("No results");
			_cmbSets.setEnabled(false);
			_btnRemoveSet.setEnabled(false);
			_btnClearSets.setEnabled(false);
		}
	}
	
	public void setSelected(PredictionEvent ce) {
		PredictionResultsSet irs = ce.getSet();
		_cmbSets.setSelectedItem(irs);

		// A null selection leaves the modes list as it was.
		if (irs != null)
			adjustModesList(irs);
	}
	
	/**
	 * Adjusts the Modes Combo Box according to the currently selected
	 * PredictionResultsSet and the currently selected Condition.
	 */
	public void adjustModesList() {
		// A String selection is the placeholder, and it has no modes.
		if (_cmbSets.getSelectedItem() != null
				&& !(_cmbSets.getSelectedItem() instanceof String))
			adjustModesList((PredictionResultsSet) _cmbSets.getSelectedItem());
		
		else {
			return;
		}
	}

	
	/**
	 * Adjusts the Modes Combo Box according to the given PredictionResultsSet
	 * and the currently selected Condition.
	 * 
	 * @param irs
	 */
	public void adjustModesList(PredictionResultsSet irs) {
		DefaultComboBoxModel dcbm = (DefaultComboBoxModel) _cmbModes.getModel();
		// The list is emptied first. With no current condition it stays empty, but the mode
		// controls keep their previous visibility.
		dcbm.removeAllElements();

		if (_model.getConditionsManager().getCurrentCondition() == null)
			return;

		Condition cond = _model.getConditionsManager().getCurrentCondition();

		// Null modes hide the mode controls. An empty collection shows them with no entries.
		if (irs.getModes(cond) != null) {

			for (Iterator i = irs.getModes(cond).iterator(); i.hasNext();) {				
				dcbm.addElement(i.next());
			}

			_cmbModes.setVisible(true);
			_lblMode.setVisible(true);

		} else {
			_cmbModes.setVisible(false);
			_lblMode.setVisible(false);
		}

	}
	
	public void modeAdded(PredictionEvent ce) {
		adjustModesList();

	}
	
	public void modeRemoved(PredictionEvent ce) {	
		// This uses the set selected in the combo box, not the event's set.
		adjustModesList();
	}
	
	public void modeSelected(PredictionEvent ce) {
		_cmbModes.setSelectedItem(ce.getMode());
	}

	/**
	 * Adjust the Results ToolBar to the active ModelFrame selection.
	 * 
	 * @param modelFrame
	 *            The active ModelFrame
	 */
	void adjustToModelFrame(ModelFrame modelFrame) {
		// Update _model pointer and update Results ToolBar to current
		// PredictionResultsSet, if any exists
		// Also, add Results ToolBar as a Condition Listener to it's current
		// Model
		if (modelFrame != null) {
			if (_model != null) {
				_model.getResultsManager().removePredictionListener(this);
				_model.getConditionsManager().removeConditionsListener(this);
			}
			_model = modelFrame.getModel();
			DefaultComboBoxModel dcbm = (DefaultComboBoxModel) _cmbSets
					.getModel();
			// Rebuilds the list from the new model's results manager, dropping the previous
			// model's sets.
			dcbm.removeAllElements();

			if (_model != null) {
				for (PredictionResultsSet irs : _model.getResultsManager()
						.getSets()) {
					dcbm.addElement(irs);
				}

				// Add Results ToolBar as a Listener for the new Model
				_model.getResultsManager().addPredictionListener(this);
				_model.getConditionsManager().addConditionsListener(this);
			}

			if (dcbm.getSize() > 0) {
				_cmbSets.setEnabled(true);
				_btnRemoveSet.setEnabled(true);
				_btnClearSets.setEnabled(true);
			} else {
				_cmbSets.setEnabled(false);
				_btnRemoveSet.setEnabled(false);
				_btnClearSets.setEnabled(false);
				// This is a different text from the "No results" placeholder. setAdded and
				// setRemoved treat it the same way, through the disabled state.
				dcbm.addElement("No results avaiable");
			}
		}
		// Adjust Results ToolBar to no Model
		else {
			DefaultComboBoxModel dcbm = (DefaultComboBoxModel) _cmbSets
					.getModel();
			dcbm.removeAllElements();
			_cmbSets.setEnabled(false);
			_btnRemoveSet.setEnabled(false);
			_btnClearSets.setEnabled(false);
			dcbm.addElement("No results avaiable");
			// The placeholder just added is now selected, so this call returns without touching
			// the modes list.
			adjustModesList();
			((DefaultComboBoxModel) _cmbModes.getModel()).removeAllElements();
			_cmbModes.setVisible(false);
			_lblMode.setVisible(false);
		}

	}

	// Private GUI methods
	//////////////////////
	private void removeSelectedSet() {

		// The index is -1 when nothing is selected. Otherwise the button is enabled only while
		// real sets are listed, so the cast below gets a results set.
		if (_cmbSets.getSelectedIndex() < 0) {
			return;
		} else {
			PredictionResultsSet irs = (PredictionResultsSet) _cmbSets
					.getSelectedItem();
			_model.getResultsManager().removeResultsSet(irs);
		}
	}

	private void clearSets() {
		_model.getResultsManager().clearResultsSets();

	}

	// Implementation of ConditionsListener

	public void conditionAdded(ConditionsEvent ce) {
	}

	public void conditionLoadingSessionFinished(ConditionsEvent ce) {
	}

	public void conditionRemoved(ConditionsEvent ce) {
	}

	public void conditionSelected(ConditionsEvent ce) {
		// Same placeholder filter as adjustModesList().
		if (_cmbSets.getSelectedItem() != null && _cmbSets.getSelectedItem() instanceof PredictionResultsSet)
			adjustModesList((PredictionResultsSet) _cmbSets.getSelectedItem());
		
		else
			return;
	}

	public void observationAdded(ConditionsEvent ce) {
	}

	public void observationRemoved(ConditionsEvent ce) {
	}
}
