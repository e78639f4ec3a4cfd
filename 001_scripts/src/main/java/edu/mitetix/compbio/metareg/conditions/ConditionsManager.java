package edu.mitetix.compbio.metareg.conditions;

import edu.mitetix.compbio.metareg.data.DataImportConfiguration;
import edu.mitetix.compbio.metareg.model.Model;
import edu.mitetix.compbio.metareg.model.ModelEvent;
import edu.mitetix.compbio.metareg.model.ModelListener;
import edu.mitetix.compbio.metareg.model.Variable;
import edu.mitetix.compbio.metareg.model.VariableList;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.JOptionPane;

/**
 * Represent and manage all of the conditions.
 */
public class ConditionsManager implements Serializable, ConditionsListener, ModelListener
{
    
    private Model _model = null;
    
    private Condition _currentCond;
    
    private ArrayList<Condition> _conds = new ArrayList<Condition>();
    protected ConditionsEventHandler _ceHandler = new ConditionsEventHandler();
            
    /**
     * The data import configuration, used by updateExpressionData().
     */
    private DataImportConfiguration _importConfig = null;
    
 
    /**
     * Create a conditions manager.
     * <p>
     * After that, needs to load conditions. This can be done by using
     * <i>LoadConditions()</i> and so forth.
     * @param model The model being used.
     */
    public ConditionsManager(Model model)
    {
        _model = model;
        // The manager registers itself with the model, but its ModelListener methods do nothing.
        _model.addModelListener(this);
    }
    
    /**
     * Appends cond even if it is already present. The series is set before listeners are notified,
     * so they see it. The condition is then registered with the model so it receives model events.
     */
    public void addCondition(Condition cond, String series){
      _conds.add(cond);
      cond.setSeries(series);
      _ceHandler.conditionAdded(new ConditionsEvent(this,cond,null));
      _model.addModelListener(cond);
      
    }
    
    /**
     * Remove a single condition.
     * @param cond The condition to remove
     */
    public void removeCondition(Condition cond)
    {
        
        // Removes only the first occurrence.
        _conds.remove(cond);
        _ceHandler.conditionRemoved(new ConditionsEvent(this,cond,null));
        _model.removeModelListener(cond);
        /**
         * If he's the current condition, choose another current condition.
         */
        if (_currentCond == cond)
        {
            // When the current condition is removed, the first remaining one becomes current, or
            // null if none remain. In both cases a conditionSelected event is fired.
            if (_conds.isEmpty())
            {
                setCurrentCondition(null);
            }
            else
            {
                setCurrentCondition(_conds.get(0));
            }
        }
    }
    
    /**
     * Remove all existing conditions.
     */
    public void removeAllConditions()
    {         
        // Conditions are removed through the iterator so the list can shrink while it is walked.
        // Each one is reported and detached from the model. The current condition is cleared
        // without a conditionSelected event.
        for(Iterator i=_conds.iterator();
        	i.hasNext();)
        {
            Condition cond = (Condition)i.next();
            i.remove();
            _ceHandler.conditionRemoved(new ConditionsEvent(this,cond,null));
            _model.removeModelListener(cond);
        }
        _currentCond = null;
    }
    
    /**
     * Add a collection of conditions.
     * @param conds A collection of conditions to add.
     */
    public void addConditions(Collection conds, String series){
        Iterator i = conds.iterator();
        while(i.hasNext()) {
        	Condition cond = (Condition)i.next();
            addCondition(cond, series);
        }
    }
    
    /**
     * Get a condition by id.
     * @param id The id of the condition to get.
     * @return The condition with the said id, or null if it does not exist.
     */
    public Condition getCondition(int id)
    {
        Integer _id = new Integer(id);
        for(Iterator i=_conds.iterator();
        	i.hasNext();)
        {
            Condition cond = (Condition)i.next();
            // Matches by Integer.equals, so only an Integer id of the same value matches. The
            // first match wins.
            if (cond.getId().equals(_id))
            {
                return cond;
            }
        }
        
        return null;
    }
    
    /**
     * Get a condition by name.
     * @param name The name of the condition to get.
     * @return The condition with the said name, or null if it does not exist.
     */
    public Condition getCondition(String name)
    {
        for(Iterator i=_conds.iterator();
        	i.hasNext();)
        {
            Condition cond = (Condition)i.next();
            // The first name match wins. A condition with a null name raises a
            // NullPointerException here.
            if (cond.getName().equals(name))
            {
                return cond;
            }
        }
        
        return null;
    }
    
    public AbstractList<Condition> getConditions()
    {
        // This is the live list, not a copy. Changes made through it fire no events and skip model
        // registration.
        return _conds;
    }
    
    public ConditionsList getConditionsList()
    {
        ConditionsList condList = new ConditionsList();
        // The new list is registered as a listener, so later adds and removes on this manager
        // reach it through conditionAdded and conditionRemoved. The loop below fills it with the
        // conditions that exist now.
        addConditionsListener(condList);
        
        for(Iterator i=_conds.iterator();
        	i.hasNext();)
        {
            condList.addCondition((Condition)i.next());
        }
        
        return condList;
    }
    
    /**
     * This function appends the Given Conditions Manager to this one 
     * @param i_cm the conditions manager we want to add to this conditions
     *          manager
     */
    public void Append(ConditionsManager i_cm)
    {
        // The other manager's conditions are shared, not copied, and it still holds them.
        for(Iterator i=i_cm._conds.iterator();
           	i.hasNext();)
        {
            Condition cond = (Condition)i.next();
           
            addCondition(cond, i_cm.getSeries(cond));
        	}
        
        // A single session event is fired after all adds, so listeners get
        // conditionLoadingSessionFinished once per append.
        _ceHandler.conditionSession(new ConditionsEvent(this,null,null));
       
    }
    
    public String getSeries(Condition cond)
    {
      return cond.getSeries();
    }
    
    /**
     * Load conditions from a file
     * @param i_File The file that contains the conditions.
     */
    public void LoadConditions(File i_File)
    {
        // The parser builds a separate manager, and its conditions are appended to this one.
        ConditionsParser cp = new ConditionsParser(_model);
        ConditionsManager cm = cp.read(i_File);
        Append(cm);
    }
    
    /**
     *This function exports the transformed values in the following format:
        <number of conditions>     <cond0 id> <cond1 id> ...
        <value of cond 0>               <value of cond 1>
        .                                   .
        .                                   .
        .                                   .
    */
    public boolean writeCondData(String filename, Variable var){
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(filename))) {
            
            int count=0;
            
            for(Condition cond : _conds){
                // Conditions for which isWTCondition() is true are skipped both in the count and
                // in the id list, so the header lists only the remaining conditions.
                if (cond.isWTCondition()){
                    continue;
                }
                count ++;
            }

            // With conditions 4, 7 and a WT condition, the header is "2\t4\t7" with no newline.
            // The first value follows on the same line.
            bw.write(""+count);
            
            for(Condition cond : _conds)
            {
                if (cond.isWTCondition()){
                    continue;
                }
                
                bw.write("\t"+cond.getId().toString());   
            }
           for(Condition cond : _conds)
            {
                if (cond.isWTCondition()){
                    continue;
                }
                // Conditions for which isAttribed(var) is true get no value, but their id is still
                // in the header.
                if (cond.isAttribed(var))
                {
                    continue;      
                }
                Number val = cond.getTransformedValue(var);
                // Each value goes on its own line as "\t<value>". A missing value is written as
                // NaN.
                if (val == null){
                    bw.write("\t"+"NaN"+"\n");
                }
                else{
                    bw.write("\t"+val.toString()+"\n");
                }
           } 
           bw.write("\n");
           bw.close();
        }catch (IOException exp)
        {
            // On an I/O error the user sees a dialog and the method returns false.
            JOptionPane.showMessageDialog(null,"Error writing "+filename);
            exp.printStackTrace();
            return false;
        }
        return true;
    }
    
    /**
     *This function exports the transformed values in the following format:
        <number of conditions>     <cond0 id> <cond1 id> ...
        <variable id>    <value of cond 0>    <value of cond 1> ...
        .                                   .
        .                                   .
        .                                   .
    */
    public boolean writeCondData(String filename, boolean writeData, Variable learningVar){
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(filename))) {
            
            int count=0;
            
            for(Condition cond : _conds){
                if (cond.isWTCondition()){
                    continue;
                }
                count ++;
            }

            bw.write(""+count);
            
            for(Condition cond : _conds)
            {
                if (cond.isWTCondition()){
                    continue;
                }
                bw.write("\t"+cond.getId().toString());
            }
           
           bw.write("\n");
           if (writeData){
               for(Variable var: _model.getVariables()){
                   boolean found=false;
                   // A row is written when any condition, including WT ones, has an observed value
                   // for the variable.
                   for(Condition cond : _conds){
                       Number val = cond.getObservedValue(var);
                       if (val != null){
                           found=true;
                       }      
                   }
                   if (found){
                       bw.write(var.getID());
                       for(Condition cond : _conds){
                         if (cond.isWTCondition()){
                            continue;
                         }
                         Number val = cond.getTransformedValue(var);
                         // A missing transformed value is written as -1000.
                         if (val == null){
                             bw.write("\t"+"-1000");
                             continue;
                         }
                         // floatValue() writes values at float precision.
                         bw.write("\t"+String.valueOf(val.floatValue()));  
                       }
                       bw.write("\n");
                   }
               }
           }

           if (learningVar != null){
               // The learning variable's row is labelled with the variable count plus one. For
               // example, with 20 variables the label is "21". Missing values leave an empty
               // field.
               bw.write(""+(_model.getVariables().size()+1));
               for(Condition cond : _conds){
                 if (cond.isWTCondition()){
                    continue;
                 }
                 Number val = cond.getTransformedValue(learningVar);
                 if (val == null){
                    bw.write("\t");
                    continue;
                 }
                 bw.write("\t"+String.valueOf(val.floatValue()));  
               }
               bw.write("\n");
           }
           bw.close();
        }catch (IOException exp)
        {
            JOptionPane.showMessageDialog(null,"Error writing "+filename);
            exp.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Organize ids.
     * <br/>
     * Reassigns sequential ids to all conditions in list order.
     */
    public void organizeIds()
    {
        Iterator i = _conds.iterator();
        // Ids become 0 to n-1 in list order. For example, three conditions get ids 0, 1 and 2.
        int id = 0;
        while(i.hasNext())
        {
            Condition cond = (Condition)i.next();
            cond.setId(id++);
        }
    }
    
    /**
     * Add a conditions listener.
     * <br/>
     * See also the corresponding removeConditionsListener().
     * @param sl The listener to add.
     */
    public void addConditionsListener(ConditionsListener sl)
    {
        _ceHandler.addConditionsListener(sl);
    }
    
    /**
     * Remove a conditions listener.
     * <br/>
     * See also the corresponding addConditionsListener().
     * @param sl The listener to remove.
     */
    public void removeConditionsListener(ConditionsListener sl)
    {
        _ceHandler.removeConditionsListener(sl);
    }
    
    /**
     * Get a list of observed variables
     * @param cond the condition
     * @return all observed variables in that condition
     */
    public VariableList getObservedList(Condition cond)
    {
        return cond.getObservedVariables();
    }
    
    /**
     * Return the number of conditions.
     * @return the number of conditions
     */
    public int getNumberOfConditions()
    {
        return _conds.size();
    }
    
    /**
     * Get a handle to all the Conditions names.
     * @return all the conditions titles
     */
    public String[] getConditionTitles()
    {
        String[] titles = new String[_conds.size()];
        Iterator i = _conds.iterator();
        int k=0;
        
        while(i.hasNext())
        {
            Condition cond = (Condition)i.next();
            titles[k++] = cond.getName();
        }
        
        return titles;
    }
    
    /**
     * Get all conditions with observations of a specific variable.
     */
    public AbstractList<Condition> getConditionsWithObservations(Variable var)
    {
        AbstractList<Condition> outList = new ArrayList<Condition>();
        Iterator i = _conds.iterator();
        while(i.hasNext())
        {
            Condition cond = (Condition)i.next();
            if (cond.isObserved(var))
            {
                outList.add(cond);
            }
        }
        
        return outList;
    }
    
    public Condition getCurrentCondition()
    {
        return _currentCond;
    }
    
    public int sizeConditions()
    {
        return _conds.size();
    }
    
    /**
     * Get the import config.
     * <br/>
     * @return The import config.
     */
    public DataImportConfiguration getImportConfig()
    {
        return _importConfig;
    }
    
    /**
     * Set the import config.
     * <br/>
     * See also the corresponding getImportConfig().
     */
    public void setImportConfig(DataImportConfiguration config)
    {
        _importConfig = config;
    }
    
    /**
     * Update the expression data of all conditions according to the variable.
     * <br/>
     * Does nothing if no import config is set.
     * @param var A Variable, which designates the primary gene identifier.
     */
    public void updateExpressionData(Variable var)
    {
        if (_importConfig == null) { return; }
        
        _importConfig.importData(var,_model);
    }
    
    /**
     * Always fires conditionSelected, even if cond is unchanged or null.
     */
    public void setCurrentCondition(Condition cond)
    {
    	_currentCond = cond;
        
    	_ceHandler.conditionSelected(new ConditionsEvent(this,cond,null));        
    }
    
	/* (non-Javadoc)
	 * @see edu.mitetix.compbio.metareg.conditions.ConditionsListener#conditionSelected(edu.mitetix.compbio.metareg.conditions.ConditionsEvent)
	 */
	public void conditionSelected(ConditionsEvent ce) {
		// Sets the current condition without firing an event, so a selection made elsewhere is not
		// echoed back to listeners.
		_currentCond = ce.getCondition();
		
	}
	
	/**
	 * Swaps cond with the element delta places away. For example, index 2 with delta -1 swaps with
	 * index 1. cond must be in the list. No events are fired.
	 */
	public boolean moveCondition(Condition cond, int delta)
	{
		int index = _conds.indexOf(cond);
		
		int newInd = index+delta;
		
		// A move past either end is refused and returns false.
		if ((newInd < 0)||(newInd >= _conds.size()))
		{
			return false;
		}
		
		Condition temp = _conds.get(newInd);
		_conds.set(newInd,cond);
		_conds.set(index,temp);
		
		return true;
	}
	
	public void fireObservationAdded(Condition cond, Variable var){
	    
	    _ceHandler.observationAdded(new ConditionsEvent(this,cond,var));
	    
	}
	
	//notifies listeners that the whole set of conditions has changed
	public void fireConditionsChanged(){
        // Listeners receive this as conditionLoadingSessionFinished.
        _ceHandler.conditionSession(new ConditionsEvent(this,null,null));
		
	}
	
	public void fireObservationRemoved(Condition cond, Variable var){
	    
	    _ceHandler.observationRemoved(new ConditionsEvent(this,cond,var));
	    
	}

    /**
     * ModelListener callbacks do nothing in this class.
     */
    @Override
    public void variableAdded(ModelEvent me) {
    }

    @Override
    public void variableRemoved(ModelEvent me) {

    }

    @Override
    public void variablePropertiesUpdated(ModelEvent me) {
       
    }

    @Override
    public void variableLogicUpdated(ModelEvent me) {
       
    }

    @Override
    public void feedbackSetUpdated(ModelEvent me) {
      
    }

    /**
     * Of the ConditionsListener callbacks, only conditionSelected acts. The rest do nothing.
     */
    @Override
    public void conditionAdded(ConditionsEvent ce) {
      
        
    }

    @Override
    public void conditionLoadingSessionFinished(ConditionsEvent ce) {
      
        
    }

    @Override
    public void conditionRemoved(ConditionsEvent ce) {
        
        
    }

    @Override
    public void observationAdded(ConditionsEvent ce) {
       
        
    }

    @Override
    public void observationRemoved(ConditionsEvent ce) {
       
        
    }
}
