package edu.mitetix.compbio.interaction;

/**
 * Handles events relevant to subset events.
 */

public interface SubsetListener {
    /**
     * Implementers must provide every callback, even as an empty body. Which getters of the event
     * return null depends on the SubsetEvent constructor used.
     */
    public void subsetSelected(SubsetEvent me); // clicked on a subset
    public void subsetAdded(SubsetEvent me); // added a new subset
    public void subsetRemoved(SubsetEvent me); // deleted a subset
    public void interactorSelected(SubsetEvent me); // clicked on an interactor
    public void interactionSelected(SubsetEvent me); // clicked on an interaction
    public void functionSelected(SubsetEvent me); // clicked on a function
    public void functionsUpdated(SubsetEvent me); // update the distribution
    public void tfSelected(SubsetEvent me); // clicked on a tf
    public void tfsUpdated(SubsetEvent me); // update the distribution
    public void pathwaySelected(SubsetEvent me); // clicked on a pathway
    public void domainSelected(SubsetEvent me); // clicked on a domain
    public void interactionSourceSelected(SubsetEvent me); // clicked on an interaction source
    public void interactorAdded(SubsetEvent me); // added interactors to a subset
    public void interactorRemoved(SubsetEvent me); // removed interactors from a subset
    public void interactorsUpdated(SubsetEvent me); // bulk update interactors
    public void interactionAdded(SubsetEvent me); // added interactions to a subset
    public void interactionRemoved(SubsetEvent me); // removed interactions from a subset
    public void interactionsUpdated(SubsetEvent me); // bulk update interactions
}
