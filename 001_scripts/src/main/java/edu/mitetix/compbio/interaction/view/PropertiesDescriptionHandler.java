/*
 * Shows the properties of whichever graph node, edge, module subset or interactor is in focus in a
 * single properties panel. Each focus event hands a component to adjustForObject. That method
 * picks a builder by the component's runtime class, makes it the current builder, lets it adjust
 * to the component and shows its properties list in the panel. The handler listens for changes
 * only on the current builder, so a change there rebuilds the list for the same component. A
 * frame's events reach the handler only after the frame is passed to manageIPFrame.
 */
package edu.mitetix.compbio.interaction.view;

import edu.mitetix.compbio.genedb.GeneDB;
import edu.mitetix.compbio.interaction.GeneralPropertiesListBuilder;
import edu.mitetix.compbio.interaction.InteractingSubsetPropertiesListBuilder;
import edu.mitetix.compbio.interaction.Interaction;
import edu.mitetix.compbio.interaction.InteractionPropertiesListBuilder;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.interaction.InteractorPropertiesListBuilder;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.SubsetEvent;
import edu.mitetix.compbio.interaction.SubsetListener;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.med.com.event.ChangeEvent;
import edu.mitetix.compbio.med.com.event.ChangeListener;
import edu.mitetix.compbio.med.graph.EdgeEvent;
import edu.mitetix.compbio.med.graph.EdgeListener;
import edu.mitetix.compbio.med.graph.GraphComponent;
import edu.mitetix.compbio.med.graph.NodeEvent;
import edu.mitetix.compbio.med.graph.NodeListener;
import edu.mitetix.compbio.med.util.property.PropertiesDescriptionPanel;
import edu.mitetix.compbio.med.util.property.PropertiesListBuilder;

import java.util.HashMap;

public class PropertiesDescriptionHandler implements NodeListener,
EdgeListener,
SubsetListener,
ChangeListener {
    
    /**
     * the panel where the properties of the interaction 
     * (or other component under focus) is shown. 
     */
    private PropertiesDescriptionPanel _descPanel
	= new InteractionPropertiesPanel();
    
    /**
     * builders corresponding to Java class of component to focus on
     */
    private HashMap<Class,PropertiesListBuilder> _propListsBuilders =
	new HashMap<Class,PropertiesListBuilder>();
    
    /** the _descPanel is currently focused on
     * this component. */
    private Object _currentComp=null;
    
    /** the builder this handler is currently listening to.
     */
    private PropertiesListBuilder _currentBuilder=null;

    /**
     * like other builders but in which the universe can be set at a later stage
     */
    private InteractorPropertiesListBuilder _interactorBuilder=null;
    
    /**
     * The general builder starts as the current builder and is also registered under
     * MainWindow.class. The interactor builder is kept in its own field so that setGeneDB can
     * reach it later.
     */
    public PropertiesDescriptionHandler(SubsetAnalyzer applic) {
	_currentBuilder = new GeneralPropertiesListBuilder(applic);
	_interactorBuilder=new InteractorPropertiesListBuilder(applic.getGeneDB());
	this._propListsBuilders.put(Interactor.class, _interactorBuilder);
	this._propListsBuilders.put(Interaction.class,
		new InteractionPropertiesListBuilder());
	this._propListsBuilders.put(Module.class,
		new InteractingSubsetPropertiesListBuilder());
	this._propListsBuilders.put(MainWindow.class,_currentBuilder);
    }
   
    /**
     * set gene database to be used 
     */
    public void setGeneDB(GeneDB domain){
    	// Only the interactor builder gets the new database. The panel is not refreshed here, so
    	// the change shows on the next adjustForObject.
    	_interactorBuilder.setVarUniverse(domain);
    }
    /**
     * @return panel that displays properties. 
     */
    public PropertiesDescriptionPanel getPropertiesDescriptionPanel(){
	return this._descPanel;
    }
    
    /**
     * set _descPanel to focus on a new objec
     * do nothing if the object is not found in the _propListsBuilders 
     * hashtable
     * @param obj - the object to focus on. 
     */
    public void adjustForObject(Object obj){
	if (obj==null)
	    return;
	// The lookup matches the exact runtime class, so a subclass of a registered class is not
	// found. An object with no builder leaves the current component, the builder and the panel
	// unchanged.
	if (this._propListsBuilders.containsKey(obj.getClass())){
	    // The handler detaches from the old builder before switching, so it hears changes from one
	    // builder at a time. When the same builder is picked again, it is removed and then added
	    // back, which leaves a single registration.
	    if (this._currentBuilder != null)
		this._currentBuilder.
		    removeChangeListener(this);
	    this._currentBuilder = 
		this._propListsBuilders.get(obj.getClass());
	    this._currentComp =  obj;
	    this._currentBuilder.
		adjustForObject(this._currentComp);
	    this._currentBuilder.
		addChangeListener(this);
	    
	    // The panel's list is replaced with the list the builder produced for the newly focused
	    // object.
	    this._descPanel.setPropertiesList(this._currentBuilder.getPropertiesList());
	}
    }
    
    /** listen to every component in the sugbraph 
     * @param frame
     */
    public void manageIPFrame(InteractionsFrame frame){
	frame.addNodeListener(this);
	frame.addEdgeListener(this);
	// Subset events come from the frame's module, not from the frame. Passing the same frame to
	// unmanageIPFrame undoes all three registrations.
	frame.getModule().addSubsetListener(this);
    }
    
    /** stop listening to components in subgraph
     * @param frame
     */
    public void unmanageIPFrame(InteractionsFrame frame){
	frame.removeNodeListener(this);
	frame.removeEdgeListener(this);
	frame.getModule().removeSubsetListener(this);
    }
    
    public void nodeEntered(NodeEvent e) {
	// The node's user data is cast to GraphComponent. Moving back onto the component already shown
	// is skipped, so hovering a node twice in a row rebuilds the list only once.
	GraphComponent  _enteredGC= (GraphComponent)(e.getSource().getUserData());
	if(_currentComp==null
	        || !_currentComp.equals(_enteredGC))
	{
	    adjustForObject(_enteredGC);
	}
    }
    
    public void edgeEntered(EdgeEvent e) {
	// Edges follow the same rule as nodes: an edge whose user data is already the current
	// component causes no rebuild.
	GraphComponent  _enteredGC= (GraphComponent)(e.getSource().getUserData());
	if(_currentComp==null
	        || !_currentComp.equals(_enteredGC))
	{
	    adjustForObject(_enteredGC);
	}
    }
    
    // NodeListener:
    public void nodeDoubleClicked(NodeEvent e) {}
    
    public void nodeDragged(NodeEvent e) {}
    
    /**
     * Leaving a node does not clear the panel, so it keeps showing the last component entered.
     */
    public void nodeExited(NodeEvent e) { }
    
    public void nodeReleased(NodeEvent e) {}
    
    public void nodePopupMenuRequested(NodeEvent e) {}
    
    // EdgeListener:
    public void edgeDoubleClicked(EdgeEvent e) {}
    
    public void edgeDragged(EdgeEvent e) {}
    
    public void edgeExited(EdgeEvent e) { }
    
    public void edgePopupMenuRequested(EdgeEvent e) {}
    
    public void changeOccurred(ChangeEvent e) {
	// This rebuilds the list for the same component after its builder reports a change. If nothing
	// has been focused yet, _currentComp is null and adjustForObject returns at once.
	adjustForObject(_currentComp);
    }
    
    public void subsetSelected(SubsetEvent se) {
	// A selected subset goes through the same class lookup and is shown only if its class has a
	// registered builder.
	adjustForObject(se.getSubset());
    }
    
    public void subsetAdded(SubsetEvent se) {}
    
    public void subsetRemoved(SubsetEvent se) {}
    
    public void interactorSelected(SubsetEvent se) {
	adjustForObject(se.getInteractor());
    }
    public void interactionSelected(SubsetEvent se) {
	adjustForObject(se.getInteraction());
    }
    /**
     * The remaining subset events do not change which component the panel shows.
     */
    public void functionSelected(SubsetEvent se) {}
    public void functionsUpdated(SubsetEvent se) {}
    public void tfSelected(SubsetEvent se) {}
    public void tfsUpdated(SubsetEvent se) {}
    public void pathwaySelected(SubsetEvent se) {}
    public void domainSelected(SubsetEvent se) {}
    public void interactionSourceSelected(SubsetEvent se) {}
    public void interactorAdded(SubsetEvent se) {}
    public void interactorRemoved(SubsetEvent se) {}
    public void interactorsUpdated(SubsetEvent se) {}
    public void interactionAdded(SubsetEvent se) {}
    public void interactionRemoved(SubsetEvent se) {}
    public void interactionsUpdated(SubsetEvent se) {}
}
