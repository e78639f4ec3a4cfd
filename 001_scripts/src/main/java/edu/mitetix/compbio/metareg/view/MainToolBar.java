/*
 * Builds the application's main toolbar as a left-aligned row of buttons, split into groups by
 * separators. Each button is bound to an Action taken from the ActionsHandler. The action
 * therefore supplies the button's icon, its enabled state and what a click does. The constructor
 * adds only a tooltip of its own. The dialog toggles use the inner ToggleButton, so their pressed
 * state follows the toggle state of the AbstractToggleAction behind them.
 */
package edu.mitetix.compbio.metareg.view;

import edu.mitetix.compbio.med.util.event.AbstractToggleAction;
import edu.mitetix.compbio.metareg.Application;

import java.awt.FlowLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

class MainToolBar extends JToolBar{

    private Application _applic;
    private ActionsHandler _actionsHandler;
    
    /** Creates a new instance of MainToolBar */
    public MainToolBar( Application applic , ActionsHandler actionsHandler ){
        
        _applic = applic;
        _actionsHandler = actionsHandler;
        // Left alignment with no horizontal gap and 5 pixels of vertical gap keeps the icons
        // packed tightly from the left edge.
        setLayout( new FlowLayout( FlowLayout.LEFT , 0 , 5 ) );

        addSeparator();
        
        JButton btnFileNew = new JButton();
        btnFileNew.setAction( _actionsHandler.getActionFileNew() );
        // Clearing the text has to come after setAction, because setAction copies the action's
        // name onto the button. Clearing it first would let the name come back, so the button
        // would show more than its icon.
        btnFileNew.setText( "" );
        btnFileNew.setToolTipText( "Create new file" );
        add( btnFileNew );
        
        JButton btnFileImport = new JButton();
        btnFileImport.setAction( _actionsHandler.getActionFileImport() );
        btnFileImport.setText( "" );
        btnFileImport.setToolTipText( "Load a single model" );
        add(btnFileImport);
        
        JButton btnFileExport = new JButton();
        btnFileExport.setAction( _actionsHandler.getActionFileExport() );
        btnFileExport.setText( "" );
        btnFileExport.setToolTipText( "Save the selected model" );
        add( btnFileExport );

        // Passing the action to the constructor has the same effect as calling setAction, so the
        // text is still cleared afterwards.
        JButton btnToggleExpression = new JButton( _actionsHandler.getActionExpressionToggle() );
        btnToggleExpression.setText( "" );
        btnToggleExpression.setToolTipText( "Load experiment data" );
        add( btnToggleExpression );

        addSeparator();
                
        // The text is not cleared here, so the prediction and refinement buttons show the action's
        // name next to any icon.
        JButton btnPredictionDialog = new JButton( _actionsHandler.getActionPredictionDialog() );
        btnPredictionDialog.setToolTipText( "Execute prediction engine" );
        add( btnPredictionDialog );

        JButton btnLearningDialog = new JButton( _actionsHandler.getActionLearningDialog() );
        btnLearningDialog.setToolTipText( "Execute refinement" );
        add( btnLearningDialog );
        
        addSeparator();
                
        // Using ToggleButton instead of a plain JToggleButton keeps the selected look in step with
        // the action's toggle state. This holds even when a dialog is shown or hidden by some
        // other route.
        ToggleButton btnTogglePropertiesDialog = new ToggleButton( _actionsHandler.getActionPropertiesDialogToggle() );
        btnTogglePropertiesDialog.setText( "" );
        btnTogglePropertiesDialog.setToolTipText( "Display more detailed information about objects on the map");
        add( btnTogglePropertiesDialog );
        
        ToggleButton btnToggleSatelliteViewDialog = new ToggleButton( _actionsHandler.getActionSatelliteViewDialogToggle() );
        btnToggleSatelliteViewDialog.setText( "" );
        btnToggleSatelliteViewDialog.setToolTipText( "Display a bird's eye view of the map");
        add( btnToggleSatelliteViewDialog );
                
        ToggleButton btnToggleVariableList = new ToggleButton( _actionsHandler.getActionVariableListToggle() );
        btnToggleVariableList.setText( "" );
        btnToggleVariableList.setToolTipText( "View Variable List" );
        add( btnToggleVariableList );
        
        
       //----------- SAVE IMAGE ------------
       add(_actionsHandler.getActionSaveModelImage());
    }
    
    private class ToggleButton extends JToggleButton{
        private ToggleButton(AbstractToggleAction action){
            super( action );
        }
        
        /**
         * Overrides the hook that gives the listener the button registers on its action. Only the
         * selection and the enabled state are copied from the action. Later changes to the
         * action's name or icon are not carried over to the button.
         */
        protected PropertyChangeListener createActionPropertyChangeListener( Action newAction ){
            return new PropertyChangeListener(){
                public void propertyChange( PropertyChangeEvent evt ){
                    Action action = getAction();
                    // Events that come from any action other than the one this button currently
                    // holds are rejected with an IllegalStateException.
                    if( action != evt.getSource() )
                        throw new IllegalStateException( "Should only receive property change events from registered action." );
                    
                    boolean toggleState = ((AbstractToggleAction)action).getToggleState(); 
                    // setSelected is called only when the state differs. This avoids firing change
                    // events for a state that is already shown.
                    if( isSelected() != toggleState )
                        setSelected( toggleState );
                    
                    setEnabled( action.isEnabled() );
                }
            };
        }
        
    }
        
}
