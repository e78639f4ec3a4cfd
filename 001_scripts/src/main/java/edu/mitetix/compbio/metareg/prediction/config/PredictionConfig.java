/*
 * Holds what an inference run needs for one model: a selected flag for each condition, maps of
 * observed and predicted variables for each condition, a global set of predicted variables, the
 * method name and the Gibbs, MI and LBP parameter objects. As a conditions and model listener it
 * copies condition and observation events into its maps, and it removes a deleted model variable
 * from all of them. A new condition's predicted map is seeded from _vars, while addPredicted
 * pushes a new variable into every existing condition's map. The getters return only entries
 * flagged TRUE. setMethod notifies PredictionConfigListeners through the event handler.
 */
package edu.mitetix.compbio.metareg.prediction.config;

import edu.mitetix.compbio.med.biology.LexicographicPathwayComponentsComparator;
import edu.mitetix.compbio.metareg.conditions.Condition;
import edu.mitetix.compbio.metareg.conditions.ConditionsEvent;
import edu.mitetix.compbio.metareg.conditions.ConditionsListener;
import edu.mitetix.compbio.metareg.model.Model;
import edu.mitetix.compbio.metareg.model.ModelEvent;
import edu.mitetix.compbio.metareg.model.ModelListener;
import edu.mitetix.compbio.metareg.model.Variable;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * PredictionConfig contains all the necessary informations in order to execute an inference for a particular model.
 * <br>It also provides facilities to add/remove observed variables, where mapped conditions are classified to predicted conditions and observed conditions.
 * 
 */

public class PredictionConfig implements Serializable,ConditionsListener,ModelListener
{
    /**
     * Every known condition with its selection flag; getPredictedConditions keeps only the
     * conditions flagged TRUE.
     */
    private HashMap<Condition,Boolean> _conditions;   //Conditions, map to boolean selected
    /**
     * For each condition, the variables marked observed; a condition's inner map is created lazily
     * by addObserved or getObserved.
     */
    private HashMap<Condition,Map<Variable,Boolean>> _observed;    //Observed variables map
    /**
     * For each condition, the variables to predict; getPredicted leaves out any variable whose
     * flag is not TRUE.
     */
    private HashMap<Condition,Map<Variable,Boolean>> _predicted;
    /**
     * Variables registered through addPredicted; addCondition copies them into each newly added
     * condition's predicted map.
     */
    private HashSet<Variable>	_vars;
    /**
     * Holds one of the names set by the config panel: LBP, GIBBS, MI or EXACT.
     */
    private String _method;	    //Prediction method    
    private GibbsParameters  _gibbsParams;  //Gibb sampling parameters
    private LBPParameters    _lbpParams;    //LBP parameters
    private MIParameters     _miParams;    //Mode Independence parameters
    private boolean _writeData;             //Should write data in inference
    /**
     * Passes parameter-change events to listeners registered through addPredictionConfigListener.
     */
    private PredictionConfigEventHandler _iceHandler;
    private Model _model;
    private String _path;
    
    /**
     * Starts with no conditions or variables, method LBP, default parameter objects, data writing
     * off and an empty path.
     */
    public PredictionConfig(Model i_model)
    {
    	_conditions=new HashMap<Condition,Boolean>();
    	  _observed=new HashMap<Condition,Map<Variable,Boolean>>();
    	  _predicted=new HashMap<Condition,Map<Variable,Boolean>>();
    	  _vars=new HashSet<Variable>();
           _method="LBP";           //Default prediction method
           _gibbsParams=new GibbsParameters();          
           _lbpParams=new LBPParameters();          
           _miParams=new MIParameters();                     
           _writeData=false;
           _path="";
           _iceHandler=new PredictionConfigEventHandler();
    	 _model=i_model;    	
    }
    
    public void setPath(String path)
    {
    	_path=path;
    }
    
    public String getPath()
    {
    	return _path;
    }
    
    
    /**
     * A condition that is already present keeps its selection flag, but its predicted map is
     * replaced with a fresh one that holds every variable in _vars as TRUE, so removals made
     * earlier with removePredicted are undone.
     */
    public void addCondition(Condition cond)
    {
    	if (!_conditions.containsKey(cond))
    		_conditions.put(cond, Boolean.TRUE);
    	
    	HashMap<Variable,Boolean> v=new HashMap<Variable,Boolean>();    			
		for (Variable var : _vars)
		{
			v.put(var, true);
		}    	
    	_predicted.put(cond, v);
    }

    
    /**
     * Only the selection entry is dropped; the condition's observed and predicted maps stay as
     * they are.
     */
    public void removeCondition(Condition cond)
    {
    	_conditions.remove(cond);    	
    }
    
    
    public void setConditionState(Condition cond, boolean state)
    {
    	_conditions.put(cond, state);
    }
    
    public boolean getConditionState(Condition cond)
    {
    	return _conditions.get(cond);
    }


    /**
     * Creates the condition's map on first use, then flags the variable TRUE; adding the same
     * variable twice changes nothing.
     */
    public void addObserved(Condition cond, Variable i_var)
    {
    	if (!_observed.containsKey(cond))
    	{
    		_observed.put(cond,new HashMap<Variable,Boolean>());
    	}
    	_observed.get(cond).put(i_var, Boolean.TRUE);
    }

    
    /**
     * Does nothing when the condition has no observed map; otherwise the entry is removed rather
     * than set to FALSE.
     */
    public void removeObserved(Condition cond, Variable i_var)
    {
    	if (_observed.containsKey(cond))
    	{
     		HashMap v=(HashMap)_observed.get(cond);
        			v.remove(i_var);	    		
    	}    	
    }
    
    
    /**
     * Each condition already in _predicted gains the variable as TRUE, but a map that already
     * contains it keeps its current flag; conditions added later get it from _vars.
     */
    public void addPredicted(Variable i_var)
    {
    	if (!_vars.contains(i_var))
    		_vars.add(i_var);
    	
    	//Add to the predicted map of every condition
    	for (Map<Variable, Boolean> map:_predicted.values())
    	{
    		if (!map.containsKey(i_var))
    		{
    			map.put(i_var,true);
    		}
    	}    		
    }

    
    /**
     * Affects only this condition; the variable stays in _vars, so a later addCondition for this
     * condition puts it back.
     */
    public void removePredicted(Condition cond,Variable i_var)
    {
    	if (_predicted.containsKey(cond))
    	{
     		HashMap v=(HashMap)_predicted.get(cond);
        			v.remove(i_var);	    		
    	}    	

    }
    
    /**
     * Uses a TreeSet without a comparator, so Condition objects must be Comparable; each condition
     * flagged FALSE prints a line to standard error.
     */
    public Set<Condition> getPredictedConditions()
    {
    	TreeSet<Condition> out=new TreeSet<Condition>();
    	//Condition is included if it is set to "on" in predicted conditions tree
    	for (Condition cond:_conditions.keySet())
    	{
    		Boolean b=_conditions.get(cond);
    		if (b.equals(Boolean.TRUE ))
    			out.add(cond);
    		else
    		{
    			System.err.println("Skipping condition");
    		}
    	}
    	return out;
    }
    
    /**
     * Returns the live map itself, which append uses to merge another config's flags.
     */
    public Map getConditions()
    {
    	return _conditions;
    	
    }


    public Map getObservedMapping(Condition cond)
    {
    	return _observed.get(cond);    	
    }

    /**
     * Looking up an unknown condition registers an empty observed map for it. The result is sorted
     * by LexicographicPathwayComponentsComparator.
     */
    public Set<Variable> getObserved(Condition cond)
    {
    	Set<Variable> out=new TreeSet<Variable>(new LexicographicPathwayComponentsComparator());
    	
    	if (!_observed.containsKey(cond))
    	{
    		_observed.put(cond,new HashMap<Variable,Boolean>());
    	}
    	HashMap v=(HashMap)_observed.get(cond);    	
    	Iterator i=v.keySet().iterator();
    	while (i.hasNext())
    	{
    		Variable var=(Variable)i.next();    		
    		if (v.get(var).equals(Boolean.TRUE))
    			out.add(var);
    	}    	    
    	return out;
    }

   
    public Map getPredictedMapping(Condition cond)
    {
    	return _predicted.get(cond);    	
    }
    
    
    /**
     * Works like getObserved: it registers an empty map for an unknown condition and returns only
     * TRUE-flagged variables in sorted order.
     */
    public Set<Variable> getPredicted(Condition cond)
    {
    	Set out=new TreeSet(new LexicographicPathwayComponentsComparator());
    	    	
    	if (!_predicted.containsKey(cond))
    	{
    		_predicted.put(cond,new HashMap<Variable,Boolean>());
    	}
    	for (Variable var:_predicted.get(cond).keySet())
    	{
    		if (_predicted.get(cond).get(var).equals(Boolean.TRUE))
    			out.add(var);
    	}    	    
    	return out;
    }


	/**
	 * Conditions announced elsewhere arrive selected and carry every globally predicted variable.
	 */
	@Override
	public void conditionAdded(ConditionsEvent ce) {
		addCondition(ce.getCondition());
		
	}


	@Override
	public void conditionLoadingSessionFinished(ConditionsEvent ce) {
		
	}


	@Override
	public void conditionRemoved(ConditionsEvent ce) {
		removeCondition(ce.getCondition());		
	}


	@Override
	public void conditionSelected(ConditionsEvent ce) {
		// Do nothing
		
	}


	@Override
	public void observationAdded(ConditionsEvent ce) {
		Condition cond=ce.getCondition();
		// The event's data is cast to Variable, so observation events must carry the variable
		// there.
		Variable var=(Variable)ce.getData();
		addObserved(cond, var);
	}


	@Override
	public void observationRemoved(ConditionsEvent ce) {
		Condition cond=ce.getCondition();
		Variable var=(Variable)ce.getData();
		removeObserved(cond, var);
	}


	/**
	 * Only selection flags are merged, and ic's flags overwrite these for shared conditions;
	 * observed and predicted maps are not copied.
	 */
	public void append(PredictionConfig ic) {
		//Append conditions
		_conditions.putAll(ic.getConditions());
	}


	@Override
	public void variableAdded(ModelEvent ce) {
		
	}

	/**
	 * Removes the variable from every condition's observed and predicted maps and from _vars, so
	 * the getters and a later addCondition no longer return it.
	 */
	@Override
	public void variableRemoved(ModelEvent ce) {
		Variable var=ce.getVariable();
		//Remove variable from all observed
		Iterator i=_observed.keySet().iterator();
    	while (i.hasNext())
    	{
     		HashMap v=(HashMap)_observed.get(i.next());
    			v.remove(var);	    		
    	}

    	for (Map<Variable, Boolean> v:_predicted.values())
    	{
    		v.remove(var);
    	}    	   	
    	_vars.remove(var);
		
	}



	@Override
	public void variablePropertiesUpdated(ModelEvent ce) {
		
	}


	@Override
	public void variableLogicUpdated(ModelEvent ce) {
		
	}


	@Override
	public void feedbackSetUpdated(ModelEvent ce) {
		
	}


    /**
     * Listeners hear about every call, even when the method is unchanged.
     */
    public void setMethod(String method)
    {
    	_method=method;
    	fireParametersChanged();	
    }
    
    public String getMethod()
    {
    	return _method;
    }
    
    
    /**
     * Writes a tab-separated METHOD line, then the Gibbs, MI and LBP blocks in that order, then a
     * blank line; a reader must expect this order.
     */
    public  void write(BufferedWriter fw) throws IOException
    {
    	fw.write("METHOD\t");
    	fw.write(_method+"\n");
    	_gibbsParams.write(fw);
    	_miParams.write(fw);
    	_lbpParams.write(fw);
    	fw.write("\n");
    }


	/**
	 * @return the _gibbsParams
	 */
	public GibbsParameters getGibbsParameters() {
		return _gibbsParams;
	}


	/**
	 * @return the _miParams
	 */
	public MIParameters getMiParameters() {
		return _miParams;
	}


	/**
	 * @return the LBPParameters
	 */
	public LBPParameters getLBPParameters() {
		return _lbpParams;
	}


    public void setWriteData(boolean flag)
    {
    	_writeData=flag;
    }
    
    public boolean getWriteData()
    {
    	return _writeData;
    }

    public void addPredictionConfigListener(PredictionConfigListener icl)
    {
    	_iceHandler.addPredictionConfigListener(icl);
    }
    
    
    public void removePredictionConfigListener(PredictionConfigListener icl)
    {
    	_iceHandler.removePredictionConfigListener(icl);
    }
    
    
    /**
     * Builds one event with this config as its source and delivers it to the parametersChanged
     * method of every listener.
     */
    public void fireParametersChanged()
    {
    	_iceHandler.parametersChanged(new PredictionConfigEvent(this));
    }
    
  }
