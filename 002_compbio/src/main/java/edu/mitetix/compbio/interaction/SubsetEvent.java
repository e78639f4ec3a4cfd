package edu.mitetix.compbio.interaction;

/**
 * Allows various objects to pass information about specific subsets.
 * Source provides additional information about where the event was generated.
 */

public class SubsetEvent {
    /**
     * Fields not set by the chosen constructor stay null. An event carries an interactor or an
     * interaction, never both.
     */
    private Object _source = null;
    private InteractorSet _is = null;
    private Interactor _interactor = null;
    private Interaction _interaction = null;

    public SubsetEvent(Object src) { _source = src; }
    public SubsetEvent(Object src, InteractorSet is) { _source = src; _is = is; }
    public SubsetEvent(Object src, InteractorSet is, Interactor inter) { _source = src; _is = is; _interactor = inter; }
    public SubsetEvent(Object src, InteractorSet is, Interaction inter) { _source = src; _is = is; _interaction = inter; }

    public Object getSource() { return _source; }
    public InteractorSet getSubset() { return _is; }
    public Interactor getInteractor() { return _interactor; }
    public Interaction getInteraction() { return _interaction; }
}
