package edu.mitetix.compbio.metareg.view.forms;

import edu.mitetix.compbio.gui.display.expTable.ColorRange;
import edu.mitetix.compbio.gui.display.expTable.GeneData;
import edu.mitetix.compbio.gui.display.expTable.GradientColorMethod;
import edu.mitetix.compbio.gui.display.expTable.MDVColorLookUpTable;
import edu.mitetix.compbio.gui.display.expTable.MDVInterface;
import edu.mitetix.compbio.gui.display.expTable.MatVecData;
import edu.mitetix.compbio.gui.display.expTable.MatrixDataViewer;
import edu.mitetix.compbio.gui.display.expTable.PropertyData;
import edu.mitetix.compbio.gui.display.expTable.SeriesData;
import edu.mitetix.compbio.gui.display.expTable.SimpleMDVInterface;
import edu.mitetix.compbio.metareg.conditions.Condition;
import edu.mitetix.compbio.metareg.conditions.ConditionsEvent;
import edu.mitetix.compbio.metareg.conditions.ConditionsListener;
import edu.mitetix.compbio.metareg.expTable.DiscrepancyMDVInterface;
import edu.mitetix.compbio.metareg.expTable.DiscrepancyMatrixViewer;
import edu.mitetix.compbio.metareg.expTable.MetaRegMatrixDataViewer;
import edu.mitetix.compbio.metareg.model.Model;
import edu.mitetix.compbio.metareg.model.Variable;
import edu.mitetix.compbio.metareg.prediction.results.PredictionEvent;
import edu.mitetix.compbio.metareg.prediction.results.PredictionListener;
import edu.mitetix.compbio.metareg.prediction.results.PredictionResultsSet;
import edu.mitetix.compbio.metareg.view.dialog.DataTableToggleDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;

/**
 * This class provides a matrix view of data and predictions for all conditions.
 * The user can navigate and explore the data and predictions.
 */
public class ConditionDataViewer extends JPanel implements ActionListener, PredictionListener, ConditionsListener {

	/** The data viewer type */
	private int _panelType;

	/** Variables currently visible, in the order of the displayed rows */
	private Vector<Variable> _visibleVars;

	/** The table containing the data */
	private MetaRegMatrixDataViewer _pnlData = null;

	/** The color scheme of the table */
	private MDVColorLookUpTable _colTable = null;

	/** scroll pane with the table */
	private JScrollPane _dataScrollPane;

	/** Holds a list of the conditions */
	private AbstractList<Condition> _condList = null;

	/** The model for further information */
	private Model _model = null;

	/** the parent window */
	private DataTableToggleDialog _parent = null;

	/** The switch for showing rows without data */
	private JCheckBox _switchRowsWOObserved = null;

	/** The toolbar */
	private JToolBar _toolBar = null;

	/** The marker for data matrix view */
	public static final int DATA_MATRIX = 0;

	/** The marker for discrepancy matrix view */
	public static final int DISCREPANCY_MATRIX = 1;

	/** The marker for prediction matrix view */
	public static final int PREDICTION_MATRIX = 2;

	/** The switch for discrepancy */
	private JRadioButton _switchDiscrepancy = null;

	/** The switch for observed data view */
	private JCheckBox _switchViewData = null;

	/** The switch for predicted data view */
	private JCheckBox _switchViewPredicted = null;

	/** The switch for discrepancy view */
	private JCheckBox _switchViewDis = null;

	/** Flag for showing rows without data */
	private boolean _drawRowsWOObserved = true;

	/**
	 * Constructor
	 *
	 * @param i_parent The parent window
	 */
	public ConditionDataViewer(DataTableToggleDialog i_parent) {
		_visibleVars = new Vector<Variable>();
		_panelType = DATA_MATRIX;

		_parent = i_parent;
		_colTable = new MDVColorLookUpTable();
		// The type numbers are the keys used later with getColorByType. Type 1 colours data and
		// prediction cells, and type 6 colours discrepancy cells.
		_colTable.addGradientColor("Expression", 1, -3.2f, 3.2f, GradientColorMethod.YELLOW_BLUE);
		_colTable.addDiscreteColor("Perturbation", 1, new float[]{0f, 1f, 2f},
				new Color[]{Color.orange, Color.white, Color.blue}, new String[]{"0", "1", "2"});
		_colTable.addGradientColor("Discrepancy", 6, -3f, 3f, GradientColorMethod.DISCREPANCY);
	}

	/**
	 * Updates the view panel to the selected conditions views
	 *
	 * @param conds set of conditions
	 * @param model model for access to some more info
	 */
	public void adjustToConditionsList(AbstractList<Condition> conds, Model model) {
		// Must be called before the panel is used, because createToolBar and updatePanel
		// dereference _model.
		_condList = conds;
		_model = model;
		_model.getResultsManager().addPredictionListener(this);
		initComponents();
		initFields();
	}

	/**
	 * updates the toolbar
	 */
	private void updateToolbar() {
		// The discrepancy controls are usable only while at least one prediction result set
		// exists. Adding or removing a set re-evaluates this.
		_switchDiscrepancy.setEnabled(!_model.getResultsManager().isEmpty());
		_switchViewData.setEnabled(!_model.getResultsManager().isEmpty());
		_switchViewPredicted.setEnabled(!_model.getResultsManager().isEmpty());
		_switchViewDis.setEnabled(!_model.getResultsManager().isEmpty());
	}

	/**
	 * Initiates the UI components
	 */
	private void initComponents() {
		super.removeAll();
		// This detaches the old table from this listener before a new toolbar and table replace
		// it.
		if (_pnlData != null)
			_pnlData.removeActionListener();

		_toolBar = createToolBar();
		_toolBar.setVisible(true);
		_toolBar.setAlignmentX(Component.LEFT_ALIGNMENT);

		// BoxLayout ignores the BorderLayout constraints passed to add. The toolbar sits above the
		// table only because it is added first.
		BoxLayout layout = new BoxLayout(this, BoxLayout.PAGE_AXIS);
		setLayout(layout);

		add(_toolBar, BorderLayout.NORTH);
		updatePanel();
	}

	/**
	 * Updates the data panel with a new panel (data/discrepancy)
	 */
	private void updatePanel() {
		// The condition list is reread on every rebuild, so it follows additions and removals.
		_condList = _model.getConditionsManager().getConditions();
		System.out.println("Updating panel");

		// The previous table is taken out before a new one is built, so only one scroll pane is
		// ever attached.
		if (_dataScrollPane != null) {
			if (_pnlData != null)
				_dataScrollPane.remove(_pnlData);
			super.remove(_dataScrollPane);
		}

		// Only these two types build a table. Any other value keeps the previous _pnlData, which
		// is then wrapped again below.
		switch (_panelType) {
			case DATA_MATRIX:
				_pnlData = getDataModulePanel();
				break;
			case DISCREPANCY_MATRIX:
				_pnlData = getDiscrepancyModulePanel();
				break;
		}

		// A null panel, because there is no model, no conditions or no variables, leaves only the
		// toolbar on screen.
		if (_pnlData != null) {
			_pnlData.addActionListener(this);
			_pnlData.setAutoscrolls(true);
			_dataScrollPane = new JScrollPane(_pnlData);
			_dataScrollPane.setAutoscrolls(true);
			this.add(_dataScrollPane, BorderLayout.CENTER);
		}

		updateUI();
	}

	/**
	 * Sets the fields of the window
	 */
	private void initFields() {
	}

	/**
	 * Sets the view type and shows the discrepancy view switches when needed
	 *
	 * @param type view type
	 */
	public void setType(int type) {
		_panelType = type;
		// The null check is needed because createToolBar calls setType through the data radio
		// button before these check boxes exist on the first build. On later rebuilds the boxes
		// from the previous toolbar are still present.
		if (_switchViewData != null) {
			_switchViewData.setVisible(type == DISCREPANCY_MATRIX);
			_switchViewPredicted.setVisible(type == DISCREPANCY_MATRIX);
			_switchViewDis.setVisible(type == DISCREPANCY_MATRIX);
		}
	}

	/**
	 * Builds a row descriptor for each given variable and records the variables as the visible ones
	 *
	 * @param vFoundVars   the variables to show
	 * @param geneMapping  map between of GeneData (table) to Variable (model), filled here
	 *
	 * @return the vector of row descriptors
	 */
	private Vector<GeneData> getGenesVector(Collection<Variable> vFoundVars, Map<GeneData, Variable> geneMapping) {
		Vector<GeneData> genes = new Vector<GeneData>();
		// _visibleVars is rebuilt in step with the genes, so a row index from a "GENE" click is an
		// index into _visibleVars.
		_visibleVars.clear();
		int count = 0;
		for (Variable var : vFoundVars) {
			// count gives each gene its row index, starting at 0 in the order of vFoundVars.
			GeneData gene = new GeneData(var.getComment(), count++, var.Id(), var.getFullName(), null);
			genes.add(gene);
			geneMapping.put(gene, var);
			_visibleVars.addElement(var);
		}
		return genes;
	}

	/**
	 * Builds the matrix's data from the variables data and transformed data.
	 *
	 * @param vars        list of variables to build for
	 * @param data        table of untransformed data for all conditions and "varName"s
	 * @param transData   table of transformed data for all conditions and "varName"s
	 * @param conds       list of conditions to be viewed
	 * @param colRange    color scheme for tables
	 * @param vFoundVars  variables with some data
	 * @param bUseFoundVars   "true" to only fill variables already in vFoundVars, "false" to fill
	 *                    variables with float data and add them to vFoundVars
	 * @param missingColor color for cells with a missing value
	 *
	 * @return vector of data for the variables and conditions
	 */
	private Vector<MatVecData> buildMatData(AbstractList<Variable> vars, AbstractList<Vector<Number>> data,
											AbstractList<Vector<Number>> transData, AbstractList<Condition> conds, ColorRange colRange,
											Set<Variable> vFoundVars, boolean bUseFoundVars, Color missingColor) {
		Vector<MatVecData> mat_data = new Vector<MatVecData>();
		for (int k = 0; k < vars.size(); k++) {
			boolean bDataFound = false;
			Variable var = vars.get(k);
			MatVecData vec_data = new MatVecData(var.Id(), conds.size());
			for (int j = 0; j < data.size(); j++) {
				Color cell_color = null;
				Vector<Number> v = data.get(j);
				Vector<Number> vtrans = transData.get(j);
				Number num = v.get(k);
				Number transNum = vtrans.get(k);
				// A missing value gets the missing colour and is stored as NaN, so every cell
				// still holds a Float.
				if (num == null) {
					cell_color = missingColor;
					num = new Float(Float.NaN);
				} else {
					// Integer values are treated as discrete levels: 0 is orange, 1 is white, 2 or
					// above is light blue. A negative Integer leaves the cell colour null. Integer
					// cells never count as found data.
					if (num instanceof Integer) {
						if (num.intValue() == 0)
							cell_color = Color.ORANGE;
						else if (num.intValue() == 1)
							cell_color = Color.WHITE;
						else if (num.intValue() >= 2)
							cell_color = new Color(100, 100, 255);
					} else if (num instanceof Float) {
						// The colour comes from the transformed value at the same position, while
						// the raw value is what is stored in the cell.
						cell_color = colRange.getColor(transNum.floatValue());
						bDataFound = true;
					}
				}
				vec_data.setValue(j, new Float(num.floatValue()));
				vec_data.set(j, cell_color);
			}
			// With true, only rows already in vFoundVars are kept, whether or not a Float was
			// seen. With false, a row is kept and recorded only if it has at least one Float cell.
			if (bUseFoundVars) {
				if (vFoundVars.contains(var))
					mat_data.addElement(vec_data);
			} else {
				if (bDataFound) {
					mat_data.addElement(vec_data);
					vFoundVars.add(var);
				}
			}
		}
		return mat_data;
	}


	/**
	 * @param conds       list of conditions to be viewed
	 * @param serVec  series list
	 * @param ser2Names  series to names
	 */
	private Vector<PropertyData> buildProps(AbstractList<Condition> conds, AbstractList<SeriesData> serVec, HashMap<SeriesData,
			String> ser2Names) {
		Vector<PropertyData> props = new Vector<PropertyData>();
		for (SeriesData ser : serVec) {
			String serName = ser2Names.get(ser);
			// One property is made per non-isWTCondition condition whose series name equals this
			// series. Properties are grouped in the order of serVec.
			for (Condition cond : conds) {
				if (cond.isWTCondition())
					continue;
				if (_model.getConditionsManager().getSeries(cond).equals(serName)) {
					PropertyData prop =
							new PropertyData(cond.getName(), cond.getId(), cond.getId(), cond.getName(), null, ser);
					props.add(prop);
				}
			}
		}

		return props;
	}


	/**
	 * Builds the data of the given variables from the conditions.
	 *
	 * @param vars      list of variables to build for
	 * @param conds     list of conditions to be viewed
	 * @param vFound    filled with the variables that have data or attributes
	 * @param outData   table of untransformed data for all conditions and "varName"s
	 * @param outTrans  table of transformed data for all conditions and "varName"s
	 */
	private void buildData(AbstractList<Variable> vars, AbstractList<Condition> conds, Set<Variable> vFound,
						   AbstractList<Vector<Number>> outData, AbstractList<Vector<Number>> outTrans) {

		// Any earlier contents of vFound are discarded. A variable ends up in it if any condition
		// has an attribute or a data value for it.
		if (vFound == null)
			vFound = new HashSet<Variable>();
		else
			vFound.clear();

		// Rows are produced only for conditions that are not isWTCondition. outData and outTrans
		// therefore have one row per such condition, and each row has one entry per variable in
		// vars order.
		for (Condition cond : conds) {
			if (cond.isWTCondition())
				continue;
			Vector<Number> data_row = new Vector<Number>();
			Vector<Number> trans_row = new Vector<Number>();
			for (Variable var : vars) {
				// An attribute takes precedence over a data value and is used for both the raw and
				// the transformed entry.
				if (cond.isAttribed(var)) {
					vFound.add(var);
					data_row.addElement(cond.getAttribute(var));
					trans_row.addElement(cond.getAttribute(var));
				} else {
					if (cond.getDataVariables().contains(var)) {
						data_row.addElement(cond.getValue(var));
						trans_row.addElement(cond.getTransformedValue(var));
						vFound.add(var);
					} else {
						data_row.addElement(null);
						trans_row.addElement(null);
					}
				}
			}

			outData.add(data_row);
			outTrans.add(trans_row);
		}
	}

	/**
	 * Builds the predictions
	 *
	 * @param vars  the variables
	 * @param conds the conditions
	 * @return vector of predictions per condition of vectors predictions for each variable
	 */
	private Vector<Vector<Number>> buildPredictions(AbstractList<Variable> vars, AbstractList<Condition> conds,
													PredictionResultsSet irs) {
		// Like buildData, this skips isWTCondition conditions, so its rows line up with the rows
		// of the data matrix.
		Vector<Vector<Number>> data = new Vector<Vector<Number>>();
		for (int j = 0; j < conds.size(); j++) {
			Condition cond = conds.get(j);
			if (cond.isWTCondition())
				continue;
			Vector<Number> data_row = new Vector<Number>();
			for (int k = 0; k < vars.size(); k++) {
				Float f;
				// Without an active result set every entry is null, so buildMatData later shows
				// the whole matrix in the missing colour.
				if (irs == null)
					f = null;
				else {
					Variable var = vars.get(k);
					if (irs.getPosterior(cond, var) == null)
						f = null;
					else
						f = (Float) irs.getPosterior(cond, var).getPredicted();
				}
				if (f == null)
					data_row.addElement(null);
				else
					data_row.addElement(f);
			}
			data.addElement(data_row);
		}
		return data;
	}

	/**
	 * Builds the discrepancies
	 *
	 * @param vars
	 * @param conds
	 *
	 * @return vector of discripancies per condition of vectors per each variable
	 */
	private Vector<Vector<Number>> buildDiscrepancies(AbstractList<Variable> vars, AbstractList<Condition> conds,
													  PredictionResultsSet irs) {
		Vector<Vector<Number>> dis = new Vector<Vector<Number>>();
		for (Condition cond : conds) {
			if (cond.isWTCondition())
				continue;
			Vector<Number> data_row = new Vector<Number>();
			for (int k = 0; k < vars.size(); k++) {
				Float f;
				if (irs == null)
					f = null;
				else {
					Variable var = vars.get(k);
					if (irs.getPosterior(cond, var) == null)
						f = null;
					else
						f = (Float) irs.getPosterior(cond, var).getDiscrepancy(cond.getChompedValue(var));
				}
				if (f == null)
					data_row.addElement(null);
				else
					data_row.addElement(f);
			}
			dis.addElement(data_row);
		}

		return dis;
	}

	/**
	 * Constructs and return a MetaRegMatrixDataViewer with actual data and given parameters
	 *
	 * @return a new MetaRegMatrixDataViewer containing the viewable data
	 */
	private MetaRegMatrixDataViewer getDataModulePanel() {

		if (_model == null)
			return null;

		// An empty condition list or variable list yields no table.
		if (_model.getConditionsManager().getConditions().size() == 0)
			return null;
		if (_model.getVariables().size() == 0)
			return null;

		Vector<Variable> vars = getVariablesVector();
		Set<Variable> vFoundVars = new HashSet<Variable>();

		// Build data and transData matrices
		AbstractList<Vector<Number>> data = new Vector<Vector<Number>>();
		AbstractList<Vector<Number>> transData = new Vector<Vector<Number>>();
		buildData(vars, _condList, vFoundVars, data, transData);
		// Now, obtain the matrix data on screens;
		Vector<MatVecData> mat_data =
				buildMatData(vars, data, transData, _condList, _colTable.getColorByType(1), vFoundVars, true, Color.BLACK);
		Map<GeneData, Variable> geneMapping = new HashMap<GeneData, Variable>();

		// Must run after buildMatData. The columns in data and transData follow the full,
		// unfiltered vars list, so shrinking vars earlier would make index k point at the wrong
		// column. retainAll keeps the remaining order, so gene row i matches mat_data entry i.
		vars.retainAll(vFoundVars);
		Vector<GeneData> genes = getGenesVector(vars, geneMapping);
		Vector<SeriesData> series = new Vector<SeriesData>();

		HashMap<SeriesData, String> ser2Names = new HashMap<SeriesData, String>();
		HashMap<String, SeriesData> names2Ser = new HashMap<String, SeriesData>();
		int serCount = 0;
		for (Condition cond : _model.getConditionsManager().getConditions()) {
			if (cond.isWTCondition())
				continue;
			String serName = _model.getConditionsManager().getSeries(cond);
			if (names2Ser.containsKey(serName)) {
				SeriesData ser = names2Ser.get(serName);
				ser.setNumberOfProperties(ser.sizeProperties() + 1);
			} else {
				// Both arguments take a value from serCount, evaluated left to right. Each new
				// series therefore uses two consecutive numbers: the first gets 0 and 1, the
				// second 2 and 3. An already seen series name only gains one more property.
				SeriesData ser = new SeriesData(serName, serCount++, serCount++, 1, 1);
				ser2Names.put(ser, serName);
				names2Ser.put(serName, ser);
				series.add(ser);
			}
		}

		Vector<PropertyData> props = buildProps(_condList, series, ser2Names);

		MDVInterface mdvi = new SimpleMDVInterface(genes, props, series, mat_data, new HashSet<>());

		return new MetaRegMatrixDataViewer(mdvi, _colTable, this, _model, geneMapping);

	}

	/**
	 * Constructs and return a MetaRegMatrixDataViewer with discrepancy data and given parameters
	 *
	 * @return the panel with the discrepancy data
	 */
	private MetaRegMatrixDataViewer getDiscrepancyModulePanel() {

		if (_model == null)
			return null;

		if (_model.getConditionsManager().getConditions().size() == 0)
			return null;
		if (_model.getVariables().size() == 0)
			return null;

		AbstractList<Variable> vars = getVariablesVector();
		// Variables listed by getSingletons are never shown in the discrepancy view.
		vars.removeAll(_model.getSingletons());
		Set<Variable> vFoundVars = new HashSet<Variable>();

		// Build the data and transData matrices
		AbstractList<Vector<Number>> data = new Vector<Vector<Number>>();
		AbstractList<Vector<Number>> transData = new Vector<Vector<Number>>();
		buildData(vars, _condList, vFoundVars, data, transData);

		// Build the prediction matrix & discrepancy values
		Vector<Vector<Number>> preds = buildPredictions(vars, _condList, _model.getResultsManager().getActiveSet());
		Vector<Vector<Number>> dis = buildDiscrepancies(vars, _condList, _model.getResultsManager().getActiveSet());

		// vFoundVars comes only from buildData, meaning variables that are observed or attributed.
		// Passing true keeps the prediction and discrepancy matrices to exactly those rows, even
		// where a prediction exists for an unobserved variable.
		Vector<MatVecData> mat_data =
				buildMatData(vars, data, transData, _condList, _colTable.getColorByType(1), vFoundVars, true, Color.BLACK);
		// preds is passed as both raw and transformed data, so each prediction cell is coloured by
		// the predicted value itself.
		Vector<MatVecData> mat_pred =
				buildMatData(vars, preds, preds, _condList, _colTable.getColorByType(1), vFoundVars, true, Color.BLACK);
		Vector<MatVecData> mat_dis =
				buildMatData(vars, dis, dis, _condList, _colTable.getColorByType(6), vFoundVars, true, Color.BLACK);
		Map<GeneData, Variable> geneMapping = new HashMap<GeneData, Variable>();
		// As in getDataModulePanel, filtering comes only after all three matrices are built from
		// the unfiltered vars. mat_data, mat_pred and mat_dis are all filtered by the same
		// vFoundVars, so their entries line up row by row with each other and with genes.
		vars.retainAll(vFoundVars);
		Vector<GeneData> genes = getGenesVector(vars, geneMapping);
		Vector<SeriesData> series = new Vector<SeriesData>();

		HashMap<SeriesData, String> ser2Names = new HashMap<SeriesData, String>();
		HashMap<String, SeriesData> names2Ser = new HashMap<String, SeriesData>();
		int serCount = 0;
		// Like getDataModulePanel, this loop skips isWTCondition conditions, as buildProps does.
		for (Condition cond : _model.getConditionsManager().getConditions()) {
			if (cond.isWTCondition())
				continue;
			String serName = _model.getConditionsManager().getSeries(cond);
			if (names2Ser.containsKey(serName)) {
				SeriesData ser = names2Ser.get(serName);
				ser.setNumberOfProperties(ser.sizeProperties() + 1);
			} else {
				SeriesData ser = new SeriesData(serName, serCount++, serCount++, 1, 1);
				ser2Names.put(ser, serName);
				names2Ser.put(serName, ser);
				series.add(ser);
			}
		}

		Vector props = buildProps(_condList, series, ser2Names);

		DiscrepancyMDVInterface mdvi =
				new DiscrepancyMDVInterface(genes, props, series, mat_dis, new HashSet<>(), mat_data, mat_pred);

		return new DiscrepancyMatrixViewer(mdvi, _colTable, this, _model, geneMapping);

	}

	/**
	 * Returns a vector of the variables, ordered by name, filtered by settings in this panel (e.g.
	 * should show variables without data)
	 *
	 * @return vector of the variables, ordered by name, filtered by settings in this panel (e.g.
	 * should show variables without data)
	 */
	private Vector<Variable> getVariablesVector() {
		Vector<Variable> vars = new Vector<Variable>();
		Collection<Variable> cel = _model.getVariables();

		AbstractList<Variable> varList = new ArrayList<Variable>();
		AbstractList<String> names = new ArrayList<String>();
		AbstractList<Condition> conds = new ArrayList<Condition>();
		for (Variable var : cel) {
			int count = _model.getConditionsManager().getConditionsWithObservations(var).size();
			// Variables with no observing condition are dropped only while the "Show rows w/o
			// data" box is unchecked.
			if ((!_drawRowsWOObserved) && (count == 0))
				continue;
			varList.add(var);
			names.add(var.getSymbol());
		}

		// Rows are ordered by symbol and then resolved back to variables through the model by that
		// symbol.
		Collections.sort(names);

		for (String name : names) {

			vars.add(_model.getVariable(name));
		}
		return vars;
	}

	/**
	 * Responds to clicks in the matrix. This function is called when either: a condition was clicked
	 * (event ID contains index of condition clicked on) or when a gene was clicked (event ID
	 * contains index of gene clicked on).
	 */
	public void actionPerformed(ActionEvent event) {
		if (event.getActionCommand().equals("PROP")) {
			// For "PROP" the event ID is taken as an index into _condList.
			int condIndex = event.getID();
			Condition cond = _condList.get(condIndex);
			_parent.updateConditionSelection(cond);
		}
		if (event.getActionCommand().equals("GENE")) {
			// For "GENE" the event ID is a displayed row index, which matches the position in
			// _visibleVars.
			int varIndex = event.getID();
			Variable var = _visibleVars.get(varIndex);
			if (var != null) {
				_model.setActiveVariable(var);
				_parent.updateActiveVariable();
			}
		}
	}

	/**
	 * Create the tool bar.
	 *
	 * @return toolbar
	 */
	protected JToolBar createToolBar() {
		JToolBar toolBar = new JToolBar();
		toolBar.setFloatable(false);
		toolBar.setOpaque(false);
		URL add = null;

		JButton resetBtn = (JButton) toolBar.add(new JButton(new ImageIcon("images/reset.gif")));
		resetBtn.setToolTipText("Reset Display");
		resetBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (_pnlData == null)
					return;
				_pnlData.reset();
			}
		});

		JButton zoomOutBtn = (JButton) toolBar.add(new JButton(new ImageIcon("images/zoomout.gif")));
		zoomOutBtn.setToolTipText("Zoom Out");
		zoomOutBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (_pnlData == null)
					return;
				_pnlData.zoomOut();
			}
		});

		JButton zoomInBtn = (JButton) toolBar.add(new JButton(new ImageIcon("images/zoomin.gif")));
		zoomInBtn.setToolTipText("Zoom In");
		zoomInBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (_pnlData == null)
					return;
				_pnlData.zoomIn();
			}
		});

		JButton fitBtn = (JButton) toolBar.add(new JButton(new ImageIcon("images/fitFrame.gif")));
		fitBtn.setToolTipText("Fit To Frame");
		fitBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (_pnlData == null)
					return;
				_pnlData.fitToFrame();
			}
		});

		JButton upBtn = (JButton) toolBar.add(new JButton(new ImageIcon("images/Up24.gif")));
		upBtn.setToolTipText("Property Up");
		upBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (_pnlData == null)
					return;
				_pnlData.changePropLen(true);
			}
		});

		JButton downBtn = (JButton) toolBar.add(new JButton(new ImageIcon("images/Down24.gif")));
		downBtn.setToolTipText("Property Down");
		downBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (_pnlData == null)
					return;
				_pnlData.changePropLen(false);
			}
		});

		JButton swichBicPatternBtn = (JButton) toolBar.add(new JButton(new ImageIcon("images/RowDelete24.gif")));
		swichBicPatternBtn.setToolTipText("Swich Bic Pattern");
		swichBicPatternBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (_pnlData == null)
					return;
				// Only HEATMAP and PATTERN are swapped. Any other view mode is left as it is.
				if (_pnlData.getViewMode() == MatrixDataViewer.ViewMode.HEATMAP)
					_pnlData.setViewMode(MatrixDataViewer.ViewMode.PATTERN);
				else if (_pnlData.getViewMode() == MatrixDataViewer.ViewMode.PATTERN)
					_pnlData.setViewMode(MatrixDataViewer.ViewMode.HEATMAP);
				_pnlData.repaint();
			}
		});

		_switchRowsWOObserved = new JCheckBox("Show rows w/o data", true);
		_switchRowsWOObserved.setToolTipText("View rows corresponding to variables without a measurement in any condition");
		_switchRowsWOObserved.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent event) {
				// The filter flag is read by getVariablesVector, so the table is rebuilt to apply
				// it.
				_drawRowsWOObserved = (event.getStateChange() == ItemEvent.SELECTED);
				updatePanel();
			}
		});
		toolBar.add(_switchRowsWOObserved);

		ButtonGroup btgView = new ButtonGroup();
		final JRadioButton switchDataMatrix = new JRadioButton("Data Matrix");
		switchDataMatrix.setToolTipText("View the matrix of the data for all the conditions");
		switchDataMatrix.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent arg0) {
				if (arg0.getStateChange() == ItemEvent.SELECTED) {
					setType(DATA_MATRIX);
					if (_pnlData != null) {
						updatePanel();
					}
				}
			}
		});
		btgView.add(switchDataMatrix);
		// Selecting the button fires its item listener. That resets _panelType to DATA_MATRIX, so
		// every toolbar rebuild starts in the data view.
		switchDataMatrix.setSelected(true);
		_switchDiscrepancy = new JRadioButton("Discrepancy Matrix");
		_switchDiscrepancy.setToolTipText("View the disrepancies between the data and the predictions");
		_switchDiscrepancy.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent arg0) {
				if (arg0.getStateChange() == ItemEvent.SELECTED) {
					setType(DISCREPANCY_MATRIX);
					if (_pnlData != null) {
						updatePanel();
						repaint();
					}
				}
			}
		});
		btgView.add(_switchDiscrepancy);
		_switchDiscrepancy.setEnabled(!_model.getResultsManager().isEmpty());

		toolBar.add(switchDataMatrix);
		toolBar.add(_switchDiscrepancy);

		_switchViewData = new JCheckBox("Data", true);
		_switchViewData.setToolTipText("View the the observed data values in the discrepancy matrix");
		_switchViewData.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent arg0) {
				// In DISCREPANCY_MATRIX mode _pnlData was built by getDiscrepancyModulePanel, so
				// the cast matches the object created there.
				if (_panelType == DISCREPANCY_MATRIX) {
					if (arg0.getStateChange() == ItemEvent.SELECTED)
						((DiscrepancyMatrixViewer) _pnlData).setDrawData(true);
					else if (arg0.getStateChange() == ItemEvent.DESELECTED)
						((DiscrepancyMatrixViewer) _pnlData).setDrawData(false);
					_pnlData.doPaint();
				}
			}
		});
		toolBar.add(_switchViewData);

		_switchViewPredicted = new JCheckBox("Predicted", true);
		_switchViewPredicted.setToolTipText("View the the observed data values in the discrepancy matrix");
		_switchViewPredicted.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent arg0) {
				if (_panelType == DISCREPANCY_MATRIX) {
					if (arg0.getStateChange() == ItemEvent.SELECTED)
						((DiscrepancyMatrixViewer) _pnlData).setDrawPredicted(true);
					else if (arg0.getStateChange() == ItemEvent.DESELECTED)
						((DiscrepancyMatrixViewer) _pnlData).setDrawPredicted(false);
					_pnlData.doPaint();
				}
			}
		});
		toolBar.add(_switchViewPredicted);

		_switchViewDis = new JCheckBox("Discrepancy", true);
		_switchViewDis.setToolTipText("View the the discreapncy values in the discrepancy matrix");
		_switchViewDis.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent arg0) {
				if (_panelType == DISCREPANCY_MATRIX) {
					if (arg0.getStateChange() == ItemEvent.SELECTED)
						((DiscrepancyMatrixViewer) _pnlData).setDrawDiscrepancy(true);
					else if (arg0.getStateChange() == ItemEvent.DESELECTED)
						((DiscrepancyMatrixViewer) _pnlData).setDrawDiscrepancy(false);
					_pnlData.doPaint();
				}
			}
		});
		toolBar.add(_switchViewDis);

		_switchViewData.setVisible(false);
		_switchViewPredicted.setVisible(false);
		_switchViewDis.setVisible(false);


		toolBar.setBackground(Color.white);

		return toolBar;
	}

	/**
	 * Writes a tab-separated file (condition names, variable names & a matrix of data)
	 *
	 * @param filename  name of the file
	 * @param vars      list of variables
	 * @param vals      list of values for each condition
	 * @param conds     list of conditions
	 */
	public void writeMatData(String filename, AbstractList<Variable> vars, AbstractList<Vector<Number>> vals,
							 AbstractList<Condition> conds) {
		try (BufferedWriter bw = new BufferedWriter(new FileWriter(filename))) {
			bw.write("Var\t");
			for (Condition cond : conds)
				bw.write(cond.getName() + "\t");
			bw.write("\n");

			// vals is indexed by condition first and variable second. The output is transposed:
			// one line per variable, one column per condition, with "null" for missing values and
			// a tab after every field.
			for (int k = 0; k < vars.size(); k++) {
				Variable var = vars.get(k);
				bw.write(var.getSymbol() + "\t");
				for (int j = 0; j < vals.size(); j++) {
					Vector<Number> val_vec = vals.get(j);
					Number num = val_vec.get(k);
					if (num == null)
						bw.write("null\t");
					else
						bw.write(num.toString() + "\t");
				}
				bw.write("\n");
			}

			bw.close();
		} catch (IOException exp) {
			System.err.println("Error writing data to " + filename);
			exp.printStackTrace();
		}

	}

	@Override
	public void conditionAdded(ConditionsEvent ce) {

	}

	@Override
	public void conditionLoadingSessionFinished(ConditionsEvent ce) {
		updatePanel();
	}

	@Override
	public void conditionRemoved(ConditionsEvent ce) {
		updatePanel();
	}

	@Override
	public void conditionSelected(ConditionsEvent ce) {
	}

	@Override
	public void observationAdded(ConditionsEvent ce) {
		updatePanel();
	}

	@Override
	public void observationRemoved(ConditionsEvent ce) {
		updatePanel();
	}

	@Override
	public void setAdded(PredictionEvent ce) {
		updateToolbar();
	}

	@Override
	public void setRemoved(PredictionEvent ce) {
		updateToolbar();
	}

	@Override
	public void setSelected(PredictionEvent ce) {
	}

	@Override
	public void modeAdded(PredictionEvent ce) {
	}

	@Override
	public void modeRemoved(PredictionEvent ce) {
	}

	@Override
	public void modeSelected(PredictionEvent ce) {
	}
}
