/*
 * Keeps a text panel showing the properties of the pathway component most recently hovered in a
 * managed model frame. Node and edge enter events take the component from the graph element's user
 * data. adjustForPathwayComponent then picks a list builder by the component's exact class, points
 * it at the component and gives its properties list to the panel. The handler also listens to the
 * current builder's change events and to the model's variable updates, so the panel is rebuilt
 * while the same component stays shown. managePathwayFrame and unmanagePathwayFrame attach and
 * detach all three listener roles for one frame and its model.
 */
package edu.mitetix.compbio.metareg.view;

import edu.mitetix.compbio.med.biology.PathwayComponent;
import edu.mitetix.compbio.med.com.event.ChangeEvent;
import edu.mitetix.compbio.med.com.event.ChangeListener;
import edu.mitetix.compbio.med.graph.EdgeEvent;
import edu.mitetix.compbio.med.graph.EdgeListener;
import edu.mitetix.compbio.med.graph.NodeEvent;
import edu.mitetix.compbio.med.graph.NodeListener;
import edu.mitetix.compbio.med.util.property.PropertiesDescriptionPanel;
import edu.mitetix.compbio.med.util.property.PropertiesListBuilder;
import edu.mitetix.compbio.med.util.property.TextualPropertiesDescriptionPanel;
import edu.mitetix.compbio.metareg.model.ModelEvent;
import edu.mitetix.compbio.metareg.model.ModelListener;
import edu.mitetix.compbio.metareg.model.Variable;
import edu.mitetix.compbio.metareg.model.VariablePropertiesListBuilder;

import java.awt.Color;
import java.util.HashMap;

public class PropertiesDescriptionHandler implements NodeListener, 
	EdgeListener, ChangeListener, ModelListener{

	private PropertiesDescriptionPanel _descPanel;
	/**
	 * Builders are keyed by exact runtime class, as checked against pc.getClass(). So a subclass
	 * of Variable finds no builder, and only Variable is registered.
	 */
	private HashMap<Class, PropertiesListBuilder> _propListsBuilders;
	private PathwayComponent _currentPathwayComponent;
	/**
	 * The builder currently attached to, and listened to on behalf of, _currentPathwayComponent.
	 */
	private PropertiesListBuilder _currentBuilder;
	
	public PropertiesDescriptionHandler(){
		_descPanel = new TextualPropertiesDescriptionPanel();
		_propListsBuilders = new HashMap<Class, PropertiesListBuilder>();
		_currentPathwayComponent = null;
		_currentBuilder = null;
		_propListsBuilders.put( Variable.class, new VariablePropertiesListBuilder() );
	}
	
	public PropertiesDescriptionPanel getPropertiesDescriptionPanel(){		
		// RGB 255,255,200 gives a pale yellow, applied again each time the panel is fetched.
		_descPanel.setBackground( new Color( 255, 255, 200 ) );
		return _descPanel;
	}

	public void adjustForPathwayComponent(PathwayComponent pc) {
		// A component with no registered builder leaves the panel, the current component and the
		// current builder unchanged.
		if ( _propListsBuilders.containsKey( pc.getClass() ) ) {
			// Detaches from the previous builder first, so a builder no longer in use stops
			// notifying this handler.
			if(_currentBuilder != null)
			{
				_currentBuilder.removeChangeListener( this );
			}
			_currentBuilder = _propListsBuilders.get( pc.getClass() );
			_currentPathwayComponent = pc;
			// The builder is pointed at the component before its list is read and before this
			// handler starts listening to it.
			_currentBuilder.adjustForObject( _currentPathwayComponent );
			_currentBuilder.addChangeListener( this );
			_descPanel.setPropertiesList( _currentBuilder.getPropertiesList() );
		}
	}
	
	/**
	 * Registers for hover events on the frame's graph and for variable updates on its model. Pair
	 * with unmanagePathwayFrame when the frame goes away.
	 */
	public void managePathwayFrame(ModelFrame frame){
		frame.addNodeListener( this );
		frame.addEdgeListener( this );
		frame.getModel().addModelListener( this );
		
	}
	
	public void unmanagePathwayFrame(ModelFrame frame){
		frame.removeNodeListener( this );
		frame.removeEdgeListener( this );
		frame.getModel().removeModelListener( this );
		
	}

	public void nodeEntered(NodeEvent e) {
		// Every node's user data is cast to PathwayComponent, so any other kind of user data
		// throws ClassCastException.
		PathwayComponent _enteredPC = (PathwayComponent)e.getSource().getUserData();
		// Re-entering the component already shown does nothing, which avoids a rebuild on every
		// hover over the same element.
		if ( _currentPathwayComponent == null || !_currentPathwayComponent.equals( _enteredPC )) {
			adjustForPathwayComponent( _enteredPC );
		}
	}
	
	public void edgeEntered(EdgeEvent e) {
		PathwayComponent _enteredPC = (PathwayComponent)e.getSource().getUserData();
		if ( _currentPathwayComponent == null || !_currentPathwayComponent.equals( _enteredPC )) {
			adjustForPathwayComponent( _enteredPC );
		}
	}

	public void nodeDoubleClicked(NodeEvent e) { }
	public void nodeDragged(NodeEvent e) { }
	public void nodeExited(NodeEvent e) { }
	public void nodeReleased(NodeEvent e) { }
	public void nodePopupMenuRequested(NodeEvent e) { }
	public void edgeDoubleClicked(EdgeEvent e) { }
	public void edgeDragged(EdgeEvent e) { }
	public void edgeExited(EdgeEvent e) { }
	public void edgePopupMenuRequested(EdgeEvent e) { }

	public void changeOccurred(ChangeEvent e) {
		// A builder change reruns the adjustment for the same component, which reloads the list
		// into the panel.
		adjustForPathwayComponent( _currentPathwayComponent );
	}

	/* (non-Javadoc)
	 * @see edu.mitetix.compbio.metareg.model.ModelListener#variableAdded(edu.mitetix.compbio.metareg.model.ModelEvent)
	 */
	@Override
	public void variableAdded(ModelEvent me) {
	}

	/* (non-Javadoc)
	 * @see edu.mitetix.compbio.metareg.model.ModelListener#variableRemoved(edu.mitetix.compbio.metareg.model.ModelEvent)
	 */
	@Override
	public void variableRemoved(ModelEvent me) {
	}

	/* (non-Javadoc)
	 * @see edu.mitetix.compbio.metareg.model.ModelListener#variablePropertiesUpdated(edu.mitetix.compbio.metareg.model.ModelEvent)
	 */
	@Override
	public void variablePropertiesUpdated(ModelEvent me) {
		// Identity check: the panel refreshes only when the updated variable is the very object on
		// display.
		if ( _currentPathwayComponent == me.getVariable())
			adjustForPathwayComponent( me.getVariable() );
	}

	/* (non-Javadoc)
	 * @see edu.mitetix.compbio.metareg.model.ModelListener#variableLogicUpdated(edu.mitetix.compbio.metareg.model.ModelEvent)
	 */
	@Override
	public void variableLogicUpdated(ModelEvent me) {
		// Logic changes refresh the panel under the same identity rule as property changes.
		if ( _currentPathwayComponent == me.getVariable())
			adjustForPathwayComponent( me.getVariable() );
	}

	/* (non-Javadoc)
	 * @see edu.mitetix.compbio.metareg.model.ModelListener#feedbackSetUpdated(edu.mitetix.compbio.metareg.model.ModelEvent)
	 */
	@Override
	public void feedbackSetUpdated(ModelEvent me) {
		
	}
	

}
