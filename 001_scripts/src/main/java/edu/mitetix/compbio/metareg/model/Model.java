package edu.mitetix.compbio.metareg.model;

import edu.mitetix.compbio.med.biology.PathwayEdge;
import edu.mitetix.compbio.med.biology.PathwayGraphWithHiddenComponents;
import edu.mitetix.compbio.med.graph.Edge;
import edu.mitetix.compbio.med.graph.Node;
import edu.mitetix.compbio.metareg.conditions.ConditionsManager;
import edu.mitetix.compbio.metareg.model.logic.ConstLogic;
import edu.mitetix.compbio.metareg.model.logic.Logic;
import edu.mitetix.compbio.metareg.model.logic.SimpleLogic;
import edu.mitetix.compbio.metareg.model.logic.TemplateLogic;
import edu.mitetix.compbio.metareg.prediction.config.PredictionConfig;
import edu.mitetix.compbio.metareg.prediction.results.PredictionResultsManager;
import edu.mitetix.compbio.metareg.simulation.SimulationManager;
import edu.mitetix.compbio.species.Species;

import java.awt.Point;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.JOptionPane;

/**
 *	Class implementing a model storage
 */
public class Model extends PathwayGraphWithHiddenComponents implements ModelListener
{
	/**
	 *	Variable storgae
	 */
	private TreeMap<Integer, Variable> _variables;

	/**
	 *	Detailed logics storage
	 */
	private TreeMap<Integer, Logic> _logics;

	/**
	 *	Model name
	 */
	private String _name = "";
	private String _author;

	private Species _species;
	/**
	 *	Model internal Id number
	 */
	private int _id;

	private ModelID _modelID;

	/**
	 *	Set of the feedback variables
	 */
	private Set<Variable> _feedback = new HashSet<Variable>();
	/**
	 * Holds both variables and edges, which is why isNodeOnCycle and isEdgeOnCycle query the same
	 * set.
	 */
	private Set<Variable> _onCycle = new HashSet<Variable>();

	/**
	 * While true, the feedback and cycle sets keep their old contents. Re-enabling does not
	 * recompute them.
	 */
	private boolean _updatesDisabled = false;

	private Variable _active = null;

	/**
	 *	SimulationManager Manages current Model simulations
	 */
	private SimulationManager	_simManager = null;

	/**
	 *	Active and selected conditions
	 */
	private ConditionsManager 	_condManager = null;

	/**
	 *	Selected prediction attributes
	 */
	private PredictionConfig	_prediction = new PredictionConfig(this);

	/**
	 *	Prediction results.
	 */

	private PredictionResultsManager _results = new PredictionResultsManager(this);

	/**
	 *	handler of model events.
	 */
	private ModelEventHandler _meHandler = new ModelEventHandler();


	/**
	 *	Standard class constructor
	 */
	public Model() {
		super("metareg model");
		InitModel();
	}

	/**
	 *	Class constructor with a model name.
	 *	@param i_sName - model name.
	 */
	public Model(String i_sName) {
		super(i_sName);
		InitModel();
		// The name is set after InitModel, but the superclass has already been given the same
		// name.
		_name = i_sName;
	}

	/**
	 *	Init the Model.
	 */
	public void InitModel()
	{
		// drop the listeners registered by an earlier call
		if (_simManager != null) {
			removeModelListener(_prediction);
			removeModelListener(_simManager);
			removeModelListener(this);
		}

		// allocate the variables storage
		_variables = new TreeMap<Integer, Variable>();

		// allocate the logics storage
		_logics = new TreeMap<Integer, Logic>();

		// Each call takes the next value of a class-wide counter, so calling InitModel again also
		// replaces the id and empties both storages.
		_id = sm_iCurrentId++;

		_modelID = new ModelID();

		// create the conditions manager
		_condManager = new ConditionsManager(this);
		_simManager = new SimulationManager(this);

		// The prediction config hears of condition changes as well as model events. The model
		// registers itself so that its own variableAdded recomputes the cycle sets.
		_condManager.addConditionsListener(_prediction);

		addModelListener(_prediction);
		addModelListener(_simManager);
		addModelListener(this);

	}

	/**
	 *	Set the model name.
	 *	@param i_sName - model name.
	 */
	public void setName(String i_sName) {
		_name = i_sName;
	}

	/**
	 *	Get the model name.
	 *	@return - model name.
	 */
	public String getName() {
		return _name;
	}

	public void setAuthor(String i_sAuthor) {
		_author = i_sAuthor;
	}

	public String getAuthor() {
		return _author;
	}

	/**
	 *
	 * @param species species of the model
	 */
	public void setSpecies(Species species) {
		_species = species;
	}
	/**
	 *
	 * @return species of the model
	 */
	public Species getSpecies() {
		return _species;
	};

	public ModelID getID() {
		return _modelID;
	}

	/**
	 *	Add a new Variable to the Model.
	 *	@param i_var - the given variable
	 */
	public Variable addVariable(Variable i_var) {
		// A variable with an existing Id replaces the stored one. The added event still fires, and
		// the replaced variable is returned.
		Variable old_var = _variables.put(new Integer(i_var.Id()), i_var);
		_prediction.addPredicted(i_var);
		updateExpressionData(i_var);
		fireVariableAdded(this, i_var);
		return old_var;
	}

	/**
	 * Add a new logic to the Model.
 	 * @param i_logic - logic to insert.
 	 * @return the logic previously stored under the same id, or null if there was none
	 */
	public Logic addLogic(Logic i_logic) {
		return _logics.put(new Integer(i_logic.Id()), i_logic);
	}

	/**
	 *	Fetch a Variable with a given Id.
	 *	@param i_Id - given Id.
	 *	@return - Variable that corresponds to the given Id, or null if Id is not presented
	 *		in this structure
	 */
	public Variable getVariable(int i_Id) {
		Integer key = new Integer(i_Id);
		if (_variables.containsKey(key)) {
			return _variables.get(key);
		}
		return null;
	}

	/**
	 * A linear scan on the comment, not the symbol. The first match in id order wins.
	 */
	public Variable getVariableIgnoreCase(String id) {
		Variable var;
		for (Iterator i = _variables.values().iterator(); i.hasNext();) {
			var = (Variable)i.next();
			if (var.getComment().equalsIgnoreCase(id))
				return var;
		}
		return null;
	}

	/**
	 * Return the logic associated with a given Id.
	 * @param i_Id - given Id.
	 * @return - logic that corresponds to the given Id, or null if Id is not presented
	 *		in this structure.
	 */
	public Logic getLogic(int i_Id) {
		Integer key = new Integer(i_Id);
		if (_logics.containsKey(key)) {
			return _logics.get(key);
		}
		return null;
	}

	/**
	 *	Get all variables strored in model.
	 *	@param vars - proper sized array of Variables for filling.
	 */
	public void getVariables(Variable[] vars) {
		// Per Collection.toArray, if the array is too small a new one is filled and discarded,
		// leaving the caller's array untouched.
		_variables.values().toArray(vars);
	}

	/**
	 * Get all variables strored in model.
	*/
	public Collection<Variable> getVariables() {
		// This is a live view in ascending id order, not a copy.
		return _variables.values();
	}

	public Set<Variable> getVariableSet() {
		Set<Variable> variables = new HashSet<Variable>();
		variables.addAll(_variables.values());
		return variables;
	}


	/**
	 *	Get all of the logics strored in the model.
	 *	@param logs - proper sized array of Logicss for filling.
	 */
	public void getLogics(Logic[] logs) {
		_logics.values().toArray(logs);
	}

	/**
	 * Get all of the logics strored in the model.
	 */
	public Collection<Logic> getLogics() {
		return _logics.values();
	}

	/**
	 *
	 * @return The map of all of the logics storde in the model,
	 * keyed by logic id.
	 */
	public Map<Integer, Logic> getLogicMap() {
		// This is the live map, so changes made through it skip addLogic.
		return _logics;
	}

	/**
	 * Returns number of variables in the model
	 * @return number of variables in the model
	 */
	public int NVariables() {
		return _variables.size();
	}


	/**
	 * Returns number of logics in the model
	 * @return  number of logics in the model
	 */
	public int NLogics() {
		return _logics.size();
	}

	/**
	 *
	 * @return Currently selected subset within model
	 */
	public Variable getFocusSubset() {
		// With no focus set, this falls back to the variable with the lowest id. It returns null
		// only when the model is empty.
		if (_focusSubset == null && !_variables.isEmpty()) {
			return _variables.values().iterator().next();
		}
		return _focusSubset;
	}

	/**
	 * Sets current focus subset to be of given variable
	 * @param focusSubset Variable to set the focus subset.
	 */
	public void setFocusSubset(Variable focusSubset) {
		this._focusSubset = focusSubset;
	}

	/**
	 *
	 * @return Name of the last background loaded file
	 */
	public String getBGFile() {
		return _bgFile;
	}

	/**
	 * Set the name of the last background file loaded by parser
	 * @param bgFile Name of the file.
	 */
	public void setBGFile(String bgFile) {
		this._bgFile = bgFile;
	}

	public String getCurDataFile() {
		return _curDataFile;
	}

	public void setCurDataFile(String dataFile) {
		_curDataFile = dataFile;
	}

	/**
	 * Find and return a variable with the given symbol.
	 * @param i_sVarName - symbol that identifies a variable.
	 * @return - the variable with the given symbol, or null if such variable
	 *		is not found in the model.
	 */
	public Variable getVariable(String i_sVarName) {
		Variable var;
		for (Iterator i = _variables.values().iterator(); i.hasNext();) {
			var = (Variable)i.next();
			if (var.getComment().equals(i_sVarName))
				return var;
		}
		return null;
	}

	/**
	 *	Check whether this variable stored in the model storage.
	 *	@param i_var - given variable.
	 *	return - true iff the variable is gound in the model storage.
	 */
	public boolean IsVariableFound(Variable i_var)
	{
		return _variables.containsValue(i_var);
	}

	/**
	 *	Get names of the variable stored in the model.
	 *	@return - the names of the variables.
	 */
	public Vector<String> getVarNames() {
		Vector<String> names = new Vector<String>();
		for (Iterator i = _variables.values().iterator(); i.hasNext(); ) {
			Variable var = (Variable)i.next();
			// These are symbols, whereas getVariable(String) matches on comments.
			names.add(var.getSymbol());
		}
		return names;
	}


	public void showModel()
	{
		for (Iterator i = _variables.values().iterator(); i.hasNext(); )
			updateRegulations((Variable)i.next());
		updateFeedbackSet();
		updateNodesOnCycle();
	}

	public void updateRegulations(Variable var)
	{
		// Drops every edge ending at var, so rebuilding below does not duplicate them.
		for (Iterator j = super.getAllPathwayEdges().iterator(); j.hasNext(); )
		{
			PathwayEdge pe = (PathwayEdge) j.next();
			if (pe.getSecondPathwayComponent() == var)
				removePathwayComponent(pe);
		}

		Logic log = var.getLogic();
		// A logic without inputs leaves var with no incoming edges.
		if (log.NInputs() == 0)
			return;

		int k = 0;
		Vector<Variable> regs = log.getVariableRegulators();
		if (regs.size() == 0)
			return;
		Map<Variable, Number> effects = new HashMap<Variable, Number>();

		// Past five regulators, classification is skipped and all are marked 1. Below, every
		// combination of the other regulators is evaluated, and their count is the product of
		// those regulators' cardinalities.
		if (regs.size() > 5)
		{
			for (Variable reg: regs)
				effects.put(reg, 1);
		}
		else
		{
		  for (Iterator iReg = regs.iterator(); iReg.hasNext(); )
		  {
			Variable reg = (Variable) iReg.next();

			// Template logics are classified by group: 2 for repressors, 1 for activators and for
			// anything ungrouped.
			if (var.getLogic().getType().equals("template"))
			{
				TemplateLogic tLog = (TemplateLogic)var.getLogic();
				if (tLog.isInGroup("repressors", reg))
					effects.put(reg, new Integer(2));
				else if (tLog.isInGroup("activators", reg))
					effects.put(reg, new Integer(1));
				else
					effects.put(reg, new Integer(1));
			}
			else
			{
			  try
			  {
				// This logic exists only so getPossibleInputs enumerates the value combinations of
				// the other regulators.
				Logic dummyLogic = new SimpleLogic(this);
				for (k = 0; k < regs.size(); ++k)
				  if (regs.get(k) != reg)
					dummyLogic.addInput(regs.get(k));

				boolean isActivator = true;
				boolean isRepressor = true;
				AbstractList<int[]> possible_inputs = dummyLogic.getPossibleInputs();
				// With no other regulators, one placeholder combination keeps the loop below
				// running once.
				if (possible_inputs.isEmpty())
					possible_inputs.add(new int[1]);

				int[][] outputs = new int[reg.getCardinality()][possible_inputs.size()];
				for (int test = 0; test < possible_inputs.size(); ++test)
				{
					int[] other_inputs = possible_inputs.get(test);
					for (int regval = 0; regval < reg.getCardinality(); ++regval)
					{
						Map<Variable, Number> inputs = new HashMap<Variable, Number>();

						// b shifts the index past reg's slot. With regs [A, R, C] and reg R, A
						// reads other_inputs[0] and C reads other_inputs[1].
						int b = 0;
						for (k = 0; k < regs.size(); ++k)
							if (regs.get(k) == reg)
							{
								inputs.put(reg, regval);
								++b;
							}
							else
								inputs.put(regs.get(k), new Integer(other_inputs[k - b]));

						try
						{
							outputs[regval][test] = log.evaluate(inputs);
						}
						catch (IllegalStateException exp)
						{
							System.out.println("Error evaluating output -" + exp.getMessage());
							// A failed evaluation rules out both roles, so reg falls through to
							// the default of 1.
							isActivator = false;
							isRepressor = false;
						}
					}
				}

				// Across rising values of reg, an output that never falls means activator and one
				// that never rises means repressor. Over regval 0..2, outputs 0,1,1 give
				// activator, 1,0,0 give repressor, and 0,1,0 give neither, which is marked 1. A
				// constant output counts as activator.
				for (int l = 0; l < outputs.length - 1; ++l)
				{
					for (int test = 0; test < possible_inputs.size(); ++test)
					{
						if (outputs[l + 1][test] - outputs[l][test] > 0)
							isRepressor = false;
						if (outputs[l + 1][test] - outputs[l][test] < 0)
							isActivator = false;
					}
					if (isActivator == false && isRepressor == false)
					{
						break;
					}
				}
				if (isActivator == true)
				{
					effects.put(reg, new Integer(1));
				}
				else if (isRepressor == true)
				{
					effects.put(reg, new Integer(2));
				}
				else
				{
					effects.put(reg, new Integer(1));
				}

			  }
			  catch (Exception exp)
			  {
				System.err.println("Unable to identify mechanism for " + reg.toString());
			  }
			}
		  }
		}

		for (Variable other_var: regs)
		{
			int regulation = 0;
			if (effects.containsKey(other_var))
				regulation = (Integer)effects.get(other_var);
			MetaRegulation new_reg = new MetaRegulation(other_var, var, regulation);
			// Every edge is placed at the same fixed point.
			addPathwayComponent(new_reg, new Point(10, 10));
		}
	}

	public boolean removeVariable(Variable var)
	{
		// The variable is removed from the graph, then from storage, then from every logic's
		// inputs. The result is true if any logic changed.
		removePathwayComponent(var);

		_variables.remove(Integer.valueOf(var.getID()));
		boolean res = false;
		for (Logic log: _logics.values())
			res |= log.removeInputDeep(var);

		fireVariableRemoved(this, var);

		return res;
	}




	/**
	 * Return a constant logic that has a given value. If no such logic exists then
	 * it is generated, added to the model, and returned.
	 * @param i_id - constant value of the logic to generate.
	 * @return a logic which is constant with a given value.
	 */
	public ConstLogic getConstLogic(Integer i_id) {
		// This is a linear search. A ConstLogic is created and registered only when none holds
		// i_id, so repeated calls share one instance.
		for(Iterator i = _logics.values().iterator(); i.hasNext(); ) {
			Logic log = (Logic)i.next();
			if (log instanceof ConstLogic) {
				ConstLogic cl = (ConstLogic)log;
				if (cl.getConst().equals(i_id))
					return cl;
			}
		}

		// if we reached here, this logic is not exists, so generate it
		ConstLogic cl = new ConstLogic(this, i_id);
		addLogic(cl);
		return cl;
	}

	/**
       Re-organizes the ids continuously (from 0 to variable.size()-1) while keeping the
       order as it currently is. Does garbage collection on the logic objects, deleting
       ones which are not used applied to any variable.
	 */
	public void organizeIdsAndGarbageCollect() {
		// reorganize the ids of the variables
		int iCurrentId = 0;
		// The copy keeps ascending id order, so ids 3, 7, 12 become 0, 1, 2.
		AbstractList<Variable> vars = new ArrayList<Variable>(_variables.values());
		_variables.clear();
		for(Variable var : vars) {
			int newId = iCurrentId++;
			var.setId(newId);
			_variables.put(newId, var);
		}

		// reorganize the ids of the logic
		AbstractList<Logic> used_logics = computeUsedLogics();
		AbstractList<Logic> logs = new ArrayList<Logic>(_logics.values());
		// Logics not referenced by any variable are dropped. The survivors keep their old relative
		// order.
		logs.retainAll(used_logics);
		_logics.clear();
		iCurrentId = 0;
		for(Logic log : logs) {
			int newId = iCurrentId++;
			log.setId(newId);
			_logics.put(newId, log);
		}
	}


	/**
	 * @return a new list of the logics used by the variables of this model.
	 */
	protected AbstractList<Logic> computeUsedLogics() {
		// The list may hold duplicates. It is only used for membership in retainAll.
		Vector<Logic> used_logics = new Vector<Logic>();
		for(Variable var : _variables.values()) {
			Logic log = var.getLogic();
			if (log != null) {
				used_logics.addElement(log);
				// add the logics used by this logic
				used_logics.addAll(log.getLogicRegulators());
			}
		}
		return used_logics;
	}


	/**
	 *	Get a list of the variables stored in the model storage.
	 */
	public VariableList getVariableList(){
		VariableList vl = new VariableList();
		for(Iterator i = _variables.values().iterator(); i.hasNext();) {
			vl.add((Variable)i.next());
		}
		return vl;
	}

	/**
	 * Simulation manager of the current model
	 */
	public SimulationManager getSimulationManager() {
		return _simManager;
	}

	/**
	 * Conditions manager of the current model
	 */
	public ConditionsManager getConditionsManager() {
		return _condManager;
	}

	public PredictionResultsManager getResultsManager() {
		return _results;
	}


	/**
	 * Gets prediction configuration
	 */
	public PredictionConfig getPredictionConfig() {
		return _prediction;
	}

	/**
	 * Sets prediction configuration
	 */
	public  void setPredictionConfig(PredictionConfig ic) {
		removeModelListener(_prediction);
		_prediction = ic;
		addModelListener(ic);
		_condManager.addConditionsListener(ic);
	}

	public Variable getActiveVariable() {
		return _active;
	}

	public void setActiveVariable(Variable active) {
		_active = active;
	}

	public void clearActiveVariable() {
		_active = null;
	}


	/**
	 * Adds a model listener.
	 */
	public void addModelListener(ModelListener ml) {
		_meHandler.addModelListener(ml);
	}

	/**
	 * Removes a model listener
	 */
	public void removeModelListener(ModelListener ml) {
		_meHandler.removeModelListener(ml);
	}

	/**
	 * Fires a variable added event.
	 * @param source
	 * @param var
	 */
	public void fireVariableAdded(Object source, Variable var) {
		_meHandler.variableAdded(new ModelEvent(source, var));
	}

	/**
	 * Fires a variable removed event.
	 *
	 * @param source
	 * @param var
	 */
	public void fireVariableRemoved(Object source, Variable var) {
		_meHandler.variableRemoved(new ModelEvent(source, var));
	}

	/**
	 * Fires variable properties updated event
	 * @param source
	 * @param var
	 */
	public void fireVariablePropertiesUpdated(Object source, Variable var) {
		_meHandler.variablePropertiesUpdated(new ModelEvent(source, var));
	}

	/**
	 * Fires variable logic updated event
	 * @param source
	 * @param var
	 */
	public void fireVariableLogicUpdated(Object source, Variable var) {
		_meHandler.variableLogicUpdated(new ModelEvent(source, var));
	}


	private Variable getFirstVariable()
	{
		// Returns the variable with the lowest id.
		if (_variables.size() == 0)
			return null;
		else
			return _variables.get(_variables.firstKey());
	}

	public void updateFeedbackSet()
	{
		if (_updatesDisabled)
			return;

		_feedback = ModelUtilities.getFeedbackSet(this);
	}

	public void clearFeedbackSet()
	{
		// Unlike add, remove and set, this fires no feedbackSetUpdated event.
		_feedback.clear();
	}

	public void updateNodesOnCycle()
	{
		if (_updatesDisabled)
			return;
		_onCycle = ModelUtilities.getNodesOnCycle(this);
		// Edges are added into the same set as nodes.
		_onCycle.addAll(ModelUtilities.getEdgesOnCycle(this));
	}

	public Set getNodesOnCycle()
	{
		return _onCycle;
	}

	public boolean isNodeOnCycle(Variable var)
	{
		return _onCycle.contains(var);
	}

	public boolean isEdgeOnCycle(Edge e)
	{
		return _onCycle.contains(e);
	}

	public boolean isNodeInFeedbackSet(Variable var)
	{
		return _feedback.contains(var);
	}

	public void addToFeedbackSet(Variable var)
	{
		_feedback.add(var);
		_meHandler.feedbackSetUpdated(new ModelEvent(this, null));
	}

	public void removeFromFeedbackSet(Variable var)
	{
		_feedback.remove(var);
		_meHandler.feedbackSetUpdated(new ModelEvent(this, null));
	}

	public void setFeedbackSet(Collection<Variable> feedback)
	{
		// The argument is copied, so later changes to it do not affect the model.
		_feedback = new HashSet<Variable>(feedback);
		_meHandler.feedbackSetUpdated(new ModelEvent(this, null));
	}

	public Set<Variable> getFeedbackSet()
	{
		// Returns the live set, and changes made through it fire no event.
		return _feedback;
	}

	public int getMaxInDegree()
	{
		int max = 0;
		for (Iterator i = _variables.values().iterator(); i.hasNext(); )
		{
			Variable var = (Variable)i.next();
			int in = var.getInDegree();
			if (in > max)
				max = in;
		}
		return max;
	}

	public int getMaxLogicInDegree()
	{
		int max = 0;
		for (Iterator i = _variables.values().iterator(); i.hasNext(); )
		{
			Variable var = (Variable)i.next();
			int in = var.getLogicInDegree();
			if (in > max)
				max = in;
		}
		return max;
	}

	public void updateExpressionData(Variable var)
	{
		// Only mRNA variables receive expression data.
		if (var.getType().equals("mRNA") == false)
			return;

		_condManager.updateExpressionData(var);
	}


	public void variableAdded(ModelEvent me) {
		updateNodesOnCycle();
	}

	public void variableRemoved(ModelEvent me) {
		// Every removal raises a modal dialog. The sets are recomputed only on YES; otherwise they
		// keep their old contents.
		if (JOptionPane.showConfirmDialog(null, "Update feedback?") == JOptionPane.YES_OPTION)
		{
			updateFeedbackSet();
			updateNodesOnCycle();
		}
	}

	public void variablePropertiesUpdated(ModelEvent me)
	{
	}

	public void variableLogicUpdated(ModelEvent me) {
		if (JOptionPane.showConfirmDialog(null, "Update feedback?") == JOptionPane.YES_OPTION)
		{
			updateFeedbackSet();
			updateNodesOnCycle();
		}
	}

	public void feedbackSetUpdated(ModelEvent me) {

	}

	public void disableUpdates()
	{
		_updatesDisabled = true;
	}

	public void enableUpdates()
	{
		_updatesDisabled = false;
	}

	public Variable createEmptyVariable()
	{
		Variable var = new Variable(this);
		// Each new variable gets its own constant logic of value 1, registered in the model. The
		// variable itself is not added; addVariable must be called for that.
		Logic log = new ConstLogic(this, new Integer(1));
		addLogic(log);
		var.setLogic(log);
		return var;
	}

	public boolean isSingleton(Variable var)
	{
		// A singleton is a variable whose graph component has no connecting edges in either
		// direction.
		return getGraphComponentByPathwayComponent(var).getConnectingEdges().isEmpty();
	}

	public Vector getSingletons()
	{
		Vector outList = new Vector();
		for (Iterator i = _variables.values().iterator(); i.hasNext(); )
		{
			Variable var = (Variable)i.next();
			if (isSingleton(var))
				outList.add(var);
		}
		return outList;
	}

	public Set<Node> getGraphNodesByVariables(Collection<Variable> vars)
	{
		Set<Node> outSet = new HashSet<Node>();
		for (Variable var: vars)
			outSet.add((Node)getGraphComponentByPathwayComponent(var));
		return outSet;
	}

	public String getBogusLogicsString() {
		String outStr = "";
		for(Variable var : _variables.values()) {
			if (var.getLogic().isBogus()) {
				// One line per variable whose logic is bogus. The result is empty when there are
				// none.
				outStr += var.getComment() + ": " + var.getLogic().getBogusComment() + "\n";
			}
		}
		return outStr;
	}

	private Variable _focusSubset;
	private String _bgFile;
	private String _curDataFile;
	private static int sm_iCurrentId = 0;

}
