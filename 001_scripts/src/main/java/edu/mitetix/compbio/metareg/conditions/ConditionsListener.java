/*
 * Callbacks for adding, removing and selecting conditions, adding and removing observations, and
 * the end of a loading session; each receives a ConditionsEvent.
 */
package edu.mitetix.compbio.metareg.conditions;

public interface ConditionsListener
{    
    public void conditionAdded(ConditionsEvent ce);

    public void conditionLoadingSessionFinished(ConditionsEvent ce);
    
    public void conditionRemoved(ConditionsEvent ce);
    
    public void observationAdded(ConditionsEvent ce);
    
    public void observationRemoved(ConditionsEvent ce);
    
	public void conditionSelected(ConditionsEvent ce);
}
