/*
 * Toolbar for one ModelFrame. It switches the frame's data, prediction, mode, discrepancy and
 * simulation overlays, the background colour and the colour intensity, and it picks which nodes to
 * highlight. The simulation toggle also turns the model's simulation manager on or off and gates
 * the simulation-mode combo. As a SimulationListener it rebuilds that combo when values are
 * recalculated and follows the manager's active mode. The data, prediction, mode and discrepancy
 * toggles start disabled and are enabled from outside through the set*OptionEnabled methods. The
 * constructor needs a frame whose model is non-null, because building the mode combo reads its
 * simulation manager.
 */
package edu.mitetix.compbio.metareg.view.toolbar;

import edu.mitetix.compbio.metareg.Application;
import edu.mitetix.compbio.metareg.model.Model;
import edu.mitetix.compbio.metareg.prediction.results.PredictionMode;
import edu.mitetix.compbio.metareg.simulation.SimulationEvent;
import edu.mitetix.compbio.metareg.simulation.SimulationListener;
import edu.mitetix.compbio.metareg.simulation.SimulationMode;
import edu.mitetix.compbio.metareg.view.ModelFrame;
import edu.mitetix.compbio.metareg.view.renderers.MetaRegBorderFactory;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Set;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A toolbar containing a some toggles to show or hide predicted values, 
 * data and discrepancies, as well as to show changes in the model during 
 * simulations in different modes, and highlighting of various logics.
 */
public class ModelFrameToolBar extends JToolBar implements SimulationListener {

	/**
	 * These same String objects fill the highlight combo, and HighlightListener matches selections
	 * by reference (==), so each item must be the constant itself, not an equal copy.
	 */
	private static final String NO_HIGHLIGHT = "None";
	private static final String CYCLES_HIGHLIGHT = "Cycles";
	private static final String FEEDBACK_HIGHLIGHT = "Feedback";
	private static final String MRNA_HIGHLIGHT = "mRNA";
	private static final String APRO_HIGHLIGHT = "Active Protein";
	private static final String NPRO_HIGHLIGHT = "Non-Active Protein";
	private static final String IMET_HIGHLIGHT = "Internal Metabolite";
	private static final String EMET_HIGHLIGHT = "External Metabolite";
	private static final String PHENOTYPE_HIGHLIGHT = "Phenotype";
	private static final String PERTURB_HIGHLIGHT = "Perturbed";
	private static final String SIMULATION_PERTURB_HIGHLIGHT = "Simulation Perturbed";
	private static final String BOGUS_LOGICS_HIGHLIGHT = "Bogus logics";
	private Application _applic;
	private ModelFrame _frame;
	private Model _model;
	private JToggleButton _chkDataView = new JToggleButton("Data");
	private JToggleButton _chkInfView = new JToggleButton("Prediction");
	private JToggleButton _chkInfMode = new JToggleButton("Mode");
	private JToggleButton _chkDisView = new JToggleButton("Discrepancy");
	private JToggleButton _chkSimulation = new JToggleButton("Simulation");
	private JToggleButton _chkBlackBG = new JToggleButton("Black");
	/**
	 * Arguments are orientation 0 (horizontal), minimum 0, maximum 600 and initial value 100; the
	 * value goes straight to setColorIntensity.
	 */
	private JSlider _slide = new JSlider(0, 0, 600, 100);
	private JComboBox _cmbHigh = null;
	private JComboBox _cmbMode = new JComboBox();

	public ModelFrameToolBar (ModelFrame frame) {
		this._frame = frame;
		this._model = frame.getModel();

		this.setFloatable(false);

		initComponents();
	}

	/**
	 * Builds titled groups in order: display toggles, background, intensity slider, highlight
	 * combo and simulation mode.
	 */
	private void initComponents () {

		this.setLayout(new FlowLayout());

		Font butFont = new Font("Arial", Font.BOLD, 12);
		Color butColor = new Color(40,40,0);

		this._chkDataView.setFont(butFont);
		this._chkDataView.setForeground(butColor);
		this._chkDisView.setFont(butFont);
		this._chkDisView.setForeground(butColor);
		this._chkInfMode.setFont(butFont);
		this._chkInfMode.setForeground(butColor);
		this._chkInfView.setFont(butFont);
		this._chkInfView.setForeground(butColor);
		this._chkSimulation.setFont(butFont);
		this._chkSimulation.setForeground(butColor);

		Box displayValues = new Box(BoxLayout.LINE_AXIS);
		displayValues.setBorder(MetaRegBorderFactory.createTitledBorder("Display on the model"));

		this._chkDataView.setToolTipText("Show the data values");
		displayValues.add(this._chkDataView);
		// These listeners sit on the button model and read isSelected(), so a programmatic
		// setSelected, as in setDataOptionEnabled, also updates the frame and the tooltip.
		this._chkDataView.getModel().addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent evt) {
				_frame.setConditionsViewEnabled(_chkDataView.isSelected());
				if (! _chkDataView.isSelected()) {
					_chkDataView.setToolTipText("Show the data values");
				} else {
					_chkDataView.setToolTipText("Hide the data values");
				}
			}
		});

		this._chkInfView.setToolTipText("Show the predicted posterior values");
		displayValues.add(this._chkInfView);
		this._chkInfView.getModel().addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent evt) {
				_frame.setPredictedViewEnabled(_chkInfView.isSelected());
				if (! _chkInfView.isSelected()) {
					_chkInfView.setToolTipText("Show the predicted posterior values");
				} else {
					_chkInfView.setToolTipText("Hide the predicted posterior values");
				}
			}
		});
		this._chkInfMode.setToolTipText("Show the predicted mode values");
		displayValues.add(this._chkInfMode);
		this._chkInfMode.getModel().addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent evt) {
				_frame.setPredictedModeViewEnabled(_chkInfMode.isSelected());
				if (! _chkInfMode.isSelected()) {
					_chkInfMode.setToolTipText("Show the predicted mode values");
				} else {
					_chkInfMode.setToolTipText("Hide the predicted mode values");
				}
			}
		});

		this._chkDisView.setToolTipText("Show the discrepancy values");
		displayValues.add(this._chkDisView);
		this._chkDisView.getModel().addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent evt) {
				_frame.setDiscrepancyViewEnabled(_chkDisView.isSelected());
				if (! _chkDisView.isSelected()) {
					_chkDisView.setToolTipText("Show the discrepancy values");
				} else {
					_chkDisView.setToolTipText("Hide the discrepancy values");
				}
			}
		});

		this._chkSimulation.setToolTipText("Enable the simulation mode");
		displayValues.add(this._chkSimulation);
		// The one toggle that changes model state as well as the view; the mode combo is usable
		// only while simulation is on.
		this._chkSimulation.getModel().addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent evt) {
				_frame.setSimulationViewEnabled(_chkSimulation.isSelected());
				_model.getSimulationManager().setSimulationEnabled(_chkSimulation.isSelected());
				if (! _chkSimulation.isSelected()) {
					_chkSimulation.setToolTipText("Enable the simulation mode");
					_cmbMode.setEnabled(false);
				} else {
					_chkSimulation.setToolTipText("Disable the simulation mode");
					_cmbMode.setEnabled(true);
				}
			}
		});

		this.add(displayValues);

		Box boxBackground = new Box(BoxLayout.LINE_AXIS);
		boxBackground.setBorder(MetaRegBorderFactory.createTitledBorder("Background"));

		this._chkBlackBG.setToolTipText("Toggle the canvas black background");
		this._chkBlackBG.setBackground(Color.BLACK);
		boxBackground.add(this._chkBlackBG);
		this._chkBlackBG.getModel().addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent evt) {
				// Chooses the colour from the event's state: selected gives a black canvas,
				// anything else gives white.
				if (evt.getStateChange() == evt.SELECTED) {
					_frame.setBGColor(Color.BLACK);
				} else {
					_frame.setBGColor(Color.WHITE);
				}
			}
		});

		this.add(boxBackground);

		Box boxSlide = new Box(BoxLayout.LINE_AXIS);
		boxSlide.setBorder(MetaRegBorderFactory.createTitledBorder("Color intensity"));

		this._slide.setMajorTickSpacing(100);
		this._slide.setMinorTickSpacing(10);
		this._slide.setPaintTicks(false);
		this._slide.setPaintLabels(false);
		this._slide.setToolTipText("Change the intensity of the color labels");
		// Forwards every intermediate value while dragging, not only the final one.
		this._slide.addChangeListener(new ChangeListener () {
			public void stateChanged (ChangeEvent e) {
				JSlider source = (JSlider)e.getSource();
				int val = source.getValue();
				_frame.setColorIntensity(val);
			}
		});
		boxSlide.add(this._slide);

		this.add(boxSlide);

		Box boxHighlight = new Box(BoxLayout.LINE_AXIS);
		boxHighlight.setBorder(MetaRegBorderFactory.createTitledBorder("Highlight"));

		// The first item, "None", is selected at start, which leaves every highlight off.
		this._cmbHigh = new JComboBox(new String[] {NO_HIGHLIGHT, 
CYCLES_HIGHLIGHT, 
FEEDBACK_HIGHLIGHT, 
MRNA_HIGHLIGHT, 
APRO_HIGHLIGHT, 
NPRO_HIGHLIGHT, 
IMET_HIGHLIGHT, 
EMET_HIGHLIGHT, 
PHENOTYPE_HIGHLIGHT, 
PERTURB_HIGHLIGHT, 
SIMULATION_PERTURB_HIGHLIGHT, 
BOGUS_LOGICS_HIGHLIGHT});

		this._cmbHigh.setToolTipText("The highlighted nodes");
		this._cmbHigh.addItemListener(new HighlightListener());
		boxHighlight.add(this._cmbHigh);

		this.add(boxHighlight);

		// The combo is filled before its listener is added below, so the initial selection does
		// not call setSimulationMode or repaint.
		this.initModesCombo();

		Box boxMode = new Box(BoxLayout.LINE_AXIS);
		boxMode.setBorder(MetaRegBorderFactory.createTitledBorder("SimMode"));

		this._cmbMode.setToolTipText("The currently viewed mode");
		// Placeholder text such as "No modes" fails the instanceof check, so it is never sent to
		// the simulation manager.
		this._cmbMode.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent evt) {
				if (evt.getStateChange() == evt.SELECTED && evt.getItem() instanceof SimulationMode) {
					_model.getSimulationManager().setSimulationMode((SimulationMode)evt.getItem());
					_frame.repaint();
				}
			}
		});
		boxMode.add(this._cmbMode);

		this.add(boxMode);

		// Simulation and background toggles stay enabled; these four wait for data, predictions or
		// discrepancies to be available.
		this._chkDataView.setEnabled(false);
		this._chkInfView.setEnabled(false);
		this._chkInfMode.setEnabled(false);
		this._chkDisView.setEnabled(false);
	}

	/**
	 * Disabling first deselects the toggle, which through its listener turns the frame's data view
	 * off before the button greys out.
	 */
	public void setDataOptionEnabled (boolean state) {
		if (! state) {
			this._chkDataView.setSelected(state);
		}
		this._chkDataView.setEnabled(state);
	}
	/**
	 * With false, both prediction toggles are only deselected and their enablement is unchanged.
	 * With true, the mode toggle is enabled only when the active result set has modes for the
	 * current condition.
	 */
	public void setPredictedOptionEnabled (boolean state) {
		if (! state) {
			this._chkInfView.setSelected(state);
			this._chkInfMode.setSelected(state);
		} else {
			this._chkInfView.setEnabled(true);
			// A null or empty mode set, for example before any prediction for this condition,
			// leaves the mode toggle disabled.
			Set<PredictionMode> modes = this._model.getResultsManager().getActiveSet().getModes(this._model.getConditionsManager().getCurrentCondition());
			if (modes != null && !modes.isEmpty()) {
				this._chkInfMode.setEnabled(true);
			} else {
				this._chkInfMode.setEnabled(false);
			}
		}
	}
	/**
	 * Only changes enablement; an already selected discrepancy view stays on.
	 */
	public void setDiscrepancyOptionEnabled (boolean state) {
		this._chkDisView.setEnabled(state);
	}

	// start listeners

	public void valuesRecalculated(SimulationEvent ce) {
		// Recalculation can change the set of modes, so the whole combo is rebuilt.
		initModesCombo();
	}
	/**
	 * Selecting the active mode fires the combo listener if the selection changes, which sets that
	 * same mode on the manager and repaints.
	 */
	public void simModeSelected(SimulationEvent ce) {
		this._cmbMode.setSelectedItem(this._model.getSimulationManager().getActiveMode());
	}
	/**
	 * Rebuilds the mode combo from the simulation manager, keeping it enabled only while
	 * simulation is on.
	 */
	private void initModesCombo(){
		DefaultComboBoxModel dcbm = (DefaultComboBoxModel)_cmbMode.getModel();
		dcbm.removeAllElements();
		SimulationMode[] modes = this._model.getSimulationManager().getAllModes();
		// The empty case keeps the current model, shows "No modes", disables the combo and moves
		// focus on to the next component.
		if (modes.length == 0) {
			dcbm.addElement("No modes");
			this._cmbMode.setEnabled(false);
			this._cmbMode.transferFocus();
		} else {
			// A new model is installed instead of filling the old one; DefaultComboBoxModel built
			// from the array selects the first mode until the active mode is selected below.
			dcbm = new DefaultComboBoxModel(modes);
			this._cmbMode.setModel(dcbm);
			this._cmbMode.setEnabled(this._chkSimulation.isSelected());

			SimulationMode activeMode = this._model.getSimulationManager().getActiveMode();
			if (activeMode != null) {
				this._cmbMode.setSelectedItem(activeMode);
			}
			this._cmbMode.setEnabled(this._chkSimulation.isSelected());
		}
	}

	/**
	 * Maps the chosen highlight item onto the frame's highlight flags. Each flag is set true only
	 * for its own item, so choosing "None" clears all of them.
	 */
	private class HighlightListener implements ItemListener  {
		public void itemStateChanged(ItemEvent evt) {
			if (evt.getStateChange() == evt.SELECTED) {
				_frame.setCyclesHighlighted(evt.getItem() == CYCLES_HIGHLIGHT);
				_frame.setFeedbackHighlighted(evt.getItem() == FEEDBACK_HIGHLIGHT);
				_frame.setPerturbedHighlighted(evt.getItem() == PERTURB_HIGHLIGHT);
				_frame.setSimPerturbedHighlighted(evt.getItem() == SIMULATION_PERTURB_HIGHLIGHT);
				_frame.setBogusLogicsHighlighted(evt.getItem() == BOGUS_LOGICS_HIGHLIGHT);
				// Translates node-type items into the type keys passed to the frame; for example
				// "Active Protein" becomes "activeProtein", while "mRNA" is passed unchanged.
				String varTypeH = "";
				if (evt.getItem() == MRNA_HIGHLIGHT) {
					varTypeH = MRNA_HIGHLIGHT;
				} else if (evt.getItem() == APRO_HIGHLIGHT) {
					varTypeH = "activeProtein";
				} else if (evt.getItem() == NPRO_HIGHLIGHT) {
					varTypeH = "notActiveProtein";
				} else if (evt.getItem() == IMET_HIGHLIGHT) {
					varTypeH = "InternalMetabolite";
				} else if (evt.getItem() == EMET_HIGHLIGHT) {
					varTypeH = "ExternalMetabolite";
				} else if (evt.getItem() == PHENOTYPE_HIGHLIGHT) {
					varTypeH = "phenotype";
				}
				// The else branch covers items that are not node types: it calls the frame with
				// false, passing the mRNA key as the type.
				if (varTypeH != "") {
					_frame.setVarTypeHighlighted(varTypeH, true);
				} else {
					_frame.setVarTypeHighlighted(MRNA_HIGHLIGHT, false);
				}
				// One repaint after all the flags are set, rather than one per setter call.
				_frame.repaint();
			}
		}
	}
}
