package edu.mitetix.compbio.metareg.view;

import edu.mitetix.compbio.med.graph.GraphColorsController;
import edu.mitetix.compbio.med.util.event.CollectionEvent;
import edu.mitetix.compbio.med.util.event.CollectionListener;
import edu.mitetix.compbio.metareg.Application;
import edu.mitetix.compbio.metareg.conditions.Condition;
import edu.mitetix.compbio.metareg.model.ModelID;
import edu.mitetix.compbio.metareg.view.dialog.AttributesToggleDialog;
import edu.mitetix.compbio.metareg.view.dialog.DataTableToggleDialog;
import edu.mitetix.compbio.metareg.view.dialog.EditVariableDialog;
import edu.mitetix.compbio.metareg.view.dialog.HCListToggleDialog;
import edu.mitetix.compbio.metareg.view.dialog.PropertiesToggleDialog;
import edu.mitetix.compbio.metareg.view.dialog.SatelliteViewToggleDialog;
import edu.mitetix.compbio.metareg.view.dialog.ToggleDialog;
import edu.mitetix.compbio.metareg.view.dialog.VariableListToggleDialog;
import edu.mitetix.compbio.metareg.view.toolbar.SecondaryToolBar;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyVetoException;
import java.util.AbstractList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;

/**
 * Main Application's window.
 * Holds main menu bar, main toolbar, secondary toolbar and desktop pane.
 * Handles addition and removal of ModelFrame objects to/from the desktop pane.
 *
 */
public class MainWindow extends JFrame implements InternalFrameListener , CollectionListener{
    
    /**
     * New model frames cascade diagonally by this many pixels per frame.
     */
    private final static int TILE_OFFSET = 20;
    private final static int TILE_NUMBER = 10;
    
    /**
     * Requested size; formatWindow centres the window using this size, clamped to the screen.
     */
    private final static Dimension DEFAULT_SIZE = new Dimension( 1050 , 550 );
    
    private Application _applic;
    // maps ModelID to a ModelFrame object
    private HashMap _framesMap = new HashMap();

    // maps ModelID to its GraphColorsController
    private HashMap _graphColorsControllers = new HashMap();
    
    /**
     * Created with the window, but its dialogs are only built in initComponents once the actions
     * and properties handlers exist.
     */
    private ToggleDialogsHandler _toggleDialogsHandler = new ToggleDialogsHandler();
    
    private MainMenuBar _mainMenuBar;
    private MainToolBar _mainToolBar;
    private SecondaryToolBar _condToolBar;
    
    private JDesktopPane _desktopPane;

    private int _tileCounter = 0;
    
    private PropertiesDescriptionHandler _propertiesHandler;
    private ActionsHandler _actionsHandler;
    
    private EditVariableDialog _editVarDialog;
    
    /**
     * Creates new instance of MainWindow.
     * 
     * @param applic References to the applic object.
     */
    public MainWindow( Application applic ){
        // store applic
        _applic = applic;
        
        // format main window
        formatWindow();
        
        // initialize gui components
        initComponents();
        
    }
        
    /**
     * Add the model designated by the specified model ID to 
     * this main window.
     * 
     * @param id Id of a <tt>Model</tt> object.
     */
    public void manageModel( ModelID id ){
        // check if null
        if ( id == null )
            throw new IllegalArgumentException( "ID is null and cannot be used." );
        
        // Each model ID may be managed only once.
        if ( _framesMap.containsKey( id ) )
            throw new IllegalArgumentException( "DatasetID is already present in the frames mapping." );
        
        createNewModelFrame( id );
    }
    
    /**
     * Petends that the model designated by the specified 
     * model ID is not part of this main window.
     * 
     * @param id Id of a <tt>Model</tt> object.
     */
    public void unmanageModel( ModelID id ){
        // check if null
        if ( id == null )
            throw new IllegalArgumentException( "ID is null and cannot be used." );
        
        // Only IDs added by manageModel can be removed.
        if ( !_framesMap.containsKey( id ) )
            throw new IllegalArgumentException( "DatasetID is not present in the frames mapping." );
        
        closeModelFrame( id );
    }
    
    /**
     * Returns set of model IDs of all managed models.
     * 
     * @return set of model IDs of all managed models.
     */
    public Set getAllPathwayIDs(){
        // The key set is a view backed by the frame map, so it changes as models are managed or
        // unmanaged.
        return _framesMap.keySet();
    }
    
    
    /**
     * The type must be one of the keys registered in createToggleDialogs, or an
     * IllegalArgumentException is thrown.
     */
    public boolean isToggleDialogVisible( String type ){
        return _toggleDialogsHandler.isToggleDialogVisible( type );
    }
    
    public void setToggleDialogVisibility( String type , boolean state ){
        _toggleDialogsHandler.setToggleDialogVisibility( type , state );
    }
    
    /**
     * Returns null for a type that is not registered.
     */
    public ToggleDialog getToggleDialog( String type ){
        return _toggleDialogsHandler.getToggleDialog( type );
    }
    
    /**
     * Initializes gui components.
     */
    private void initComponents(){
        setDefaultCloseOperation( javax.swing.WindowConstants.EXIT_ON_CLOSE );
        // Listeners run before the EXIT_ON_CLOSE default, so the application shutDown happens
        // before the JVM exits.
        addWindowListener( new MainWindowListener() );
        
        // create actions handler
        _actionsHandler = new ActionsHandler( _applic );
        
        // create properties handler
        _propertiesHandler = new PropertiesDescriptionHandler();

        // create main menu bar
        _mainMenuBar = new MainMenuBar( _applic , _actionsHandler );
        // create main tool menu
        _mainToolBar = new MainToolBar( _applic , _actionsHandler );
        // create conditions menu
        _condToolBar = new SecondaryToolBar( _applic , _actionsHandler );
        // Must follow creation of _actionsHandler and _propertiesHandler, since the dialogs take
        // the properties handler and register the toggle actions as listeners.
        _toggleDialogsHandler.createToggleDialogs();
        
        _desktopPane = new JDesktopPane();
        
        setJMenuBar( _mainMenuBar );
         
        // set panel's layout
        getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.PAGE_AXIS));
        
        _mainToolBar.setAlignmentX(1.0F);
        _mainToolBar.setFloatable( false );
        getContentPane().add( _mainToolBar );
        
        _condToolBar.setFloatable( false );
        getContentPane().add( _condToolBar );
        
        getContentPane().add(_desktopPane);
        _condToolBar.setAlignmentX(1.0F);
        
        // set title
        setTitle( "MetaReg - Modeling and Analysis of Heterogeneous Regulation" );
        
        // set icon
        setIconImage(new ImageIcon("images/Model.png").getImage());
        
        // setup variable editor
        _editVarDialog = new EditVariableDialog( _applic );
        // Added to the desktop pane at start-up, then hidden until showEditVariableFrame.
        addInternalFrame(_editVarDialog);
        _editVarDialog.setVisible( false );
    }
    
    /**
     * Formats this main window; sets location of the window, its size etc.
     */
    private void formatWindow(){
        // set window's size
        setSize( DEFAULT_SIZE );
        
        // get screen's size
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // get window's real size
        Dimension frameSize = getSize();   
        // getSize returns a copy, so clamping only affects centring; the window keeps its size. On
        // a 1280x1024 screen the window is placed at (115, 237).
        if ( frameSize.height > screenSize.height )
            frameSize.height = screenSize.height;
        if ( frameSize.width > screenSize.width )
            frameSize.width = screenSize.width;
        
        // formate main window
        setLocation( ( screenSize.width - frameSize.width ) / 2 , ( screenSize.height - frameSize.height ) / 2 );
    }
    
    /**
     * A null placeholder is stored first, so while the ModelFrame constructor runs the ID already
     * counts as managed and getModelFrame returns null for it.
     */
    private void createNewModelFrame( ModelID id ){
        // associate specified model ID with null
        _framesMap.put( id , null );
        
        // create new frame
        ModelFrame frame = new ModelFrame( id , _applic , _actionsHandler );
        
        // associate this frame with its model ID
        _framesMap.put( id , frame );
        
        // register myself as its internal frame listener
        frame.addInternalFrameListener( this );
        // register frame with properties description handler
        _propertiesHandler.managePathwayFrame( frame );
        // register frame with actions handler
        _actionsHandler.manageModelFrame( frame );
        // register frame with main menubar handler
        _mainMenuBar.manageModelFrame( frame );
        
        // The counter cycles 0 to 9: frames go at (0,0), (20,20) ... (180,180), and the eleventh
        // frame starts again at (0,0).
        frame.setLocation( TILE_OFFSET * _tileCounter , TILE_OFFSET * _tileCounter );
        _tileCounter = ++_tileCounter % TILE_NUMBER;
        
        // add frame to the desktop pane
        _desktopPane.add( frame );
        
        // make it visible
        frame.setVisible( true );
    }
    
    /**
     * The ID must be present; unmanageModel checks this. The frame is deregistered from every
     * handler before disposal. The selection is then recomputed and may be null, which hides the
     * toggle dialogs and disables the model actions.
     */
    private void closeModelFrame( ModelID id ){
        // remove frame from mapping
        ModelFrame frame = ( ModelFrame ) _framesMap.remove( id );
        // make it invisible
        frame.setVisible( false );
        // unregister frame from properties description handler
        _propertiesHandler.unmanagePathwayFrame( frame );
        // unregister frame from actions handler
        _actionsHandler.unmanageModelFrame( frame );
        // unregister frame from main menubar handler
        _mainMenuBar.unmanageModelFrame( frame );

        // unregister from frame as its internal frame listener
        frame.removeInternalFrameListener( this );
        // unregister from hidden components list
        frame.getHiddenComponentsListView().getHiddenComponentsList().removeCollectionListener( this );
        // dispose frame
        frame.dispose();
        // get the new selected frame
        ModelFrame selectedFrame = getSelectedModelFrame();
        // adjust toggle dialogs' visibility
        _toggleDialogsHandler.adjustToModelFrame( selectedFrame );
        // adjust actions handler according to the the new selected frame
        _actionsHandler.adjustToModelFrame( selectedFrame );
    }
    
    /**
     * Returns <tt>ModelFrame</tt> object correspondent with the specified
     * model id.
     * 
     * @param id Id of the requested model frame.
     * @return <tt>ModelFrame</tt> object correspondent with the specified
     * model id.
     */
    public ModelFrame getModelFrame( ModelID id ){
        // An ID whose frame is still being built passes this check and yields null.
        if ( id == null || !_framesMap.containsKey( id ) )
            throw new IllegalArgumentException( "Illegal frame ID. Cannot locate frame." );
        
        return ( ( ModelFrame ) _framesMap.get( id ) );
    }
    
    /**
     * Returns selected <tt>ModelFrame</tt>, or null if there is none.
     * 
     * @return selected <tt>ModelFrame</tt>, or null if there is none.
     */
    public ModelFrame getSelectedModelFrame(){
        
        // The selected internal frame may be the variable editor or another non-model frame, which
        // counts as no selection.
        if ( _desktopPane.getSelectedFrame() instanceof ModelFrame )
            return ( ( ModelFrame ) _desktopPane.getSelectedFrame() );
        
        return null;
    }
    
    /**
     * Selects the model frame object correspondent with the specified model ID.
     * 
     * @param id Id of the model correspondent with the model frame to be selected.
     * @return true iff succeeeds.
     */
    public boolean setSelectedModelFrame( ModelID id ){
        // getModelFrame throws for unknown IDs, so false is returned only for an ID whose frame is
        // still being built.
        ModelFrame frame = getModelFrame( id );
        
        if ( frame == null ) 
            return false;
        
        // The frame is opened and activated through the desktop manager, then de-iconified before
        // it is selected.
        _desktopPane.getDesktopManager().openFrame( frame );
        _desktopPane.getDesktopManager().activateFrame( frame );
        
        // A vetoed change is ignored and the method still reports success.
        try{
            frame.setIcon( false );
            frame.setSelected( true );
        }catch ( PropertyVetoException e ){}
        
        
        return true;
    }
    
    /**
     * Closes this main window.
     */
    public void close(){
        setVisible( false );
        
        this.dispose();
    }
    
    /**
     * Adjust this window to currently selected condition.
     * 
     * @param cond Currently selected condition.
     */
    public void adjustToCondition( Condition cond ){
        
        // The key must match the string used in createToggleDialogs; an unknown key gives null
        // here.
        AttributesToggleDialog atd = 
                (AttributesToggleDialog) _toggleDialogsHandler.getToggleDialog( "Condition Attrib Dialog" );
        atd.adjustToCondition( cond );
        
    }
    
    public void adjustToConditionList( AbstractList<Condition> conds ){
    
        DataTableToggleDialog dttd = 
                (DataTableToggleDialog) _toggleDialogsHandler.getToggleDialog( "Condition Data Dialog" );
        dttd.adjustToConditionsList( conds );
    }
    
     /* ---- InternalFrameListener implementation ---- */
    public void internalFrameActivated( InternalFrameEvent e ){
        // Only ModelFrames are registered with this listener, in createNewModelFrame, so the cast
        // holds.
        ModelFrame f = ( ModelFrame ) e.getSource();
        
        _toggleDialogsHandler.adjustToModelFrame( f );
        // adjust actions handler according to the the new selected frame
        _actionsHandler.adjustToModelFrame( f );
    }
    
    public void internalFrameClosed( InternalFrameEvent e ){
    }
    
    public void internalFrameClosing( InternalFrameEvent e ){
    }
    
    public void internalFrameDeactivated( InternalFrameEvent e ){
    }
    
    public void internalFrameDeiconified( InternalFrameEvent e ){
    }
    
    public void internalFrameIconified( InternalFrameEvent e ){
    }
    
    public void internalFrameOpened( InternalFrameEvent e ){
    }
    /* ----------------------------------------------- */
    
    private class MainWindowListener extends WindowAdapter{
        public void windowClosing(WindowEvent e) {
            _applic.shutDown();
        }
    }
    
    public void objectAdded( CollectionEvent e ){
    }
    
    public void objectRemoved( CollectionEvent e ){
    }
    
    /**
     * Returns null for unmanaged IDs. Otherwise one controller is created per model on first
     * request and cached; this needs the graph manager to hold a model for the ID.
     */
    public GraphColorsController getGraphColorsController( ModelID id ){
        if ( id == null || !_framesMap.containsKey( id ) )
            return null; 
        
        if ( _graphColorsControllers.containsKey( id ) )
            return ( GraphColorsController ) _graphColorsControllers.get( id );
        
        GraphColorsController newController = new AppColorsController( _applic );
        newController.setGraphModel( _applic.getGraphManager().getModel( id ).getGraphModel() );

        _graphColorsControllers.put( id , newController );
        
        return newController;
    }
    
    /**
     * Owns the toggle dialogs, keyed by fixed type strings, and keeps them and the model actions
     * in step with the selected model frame.
     */
    private class ToggleDialogsHandler{
        
        // maps strings to toggle dialogs
        private Map _stringsToToggleDialogsMapping = new HashMap();
        
        private AttributesToggleDialog _attribDialog;
        
        private void createToggleDialogs(){
            // create properties toggle dialog
            PropertiesToggleDialog propertiesToggleDialog = new PropertiesToggleDialog( MainWindow.this , _propertiesHandler );
            _stringsToToggleDialogsMapping.put( "Properties Dialog" , propertiesToggleDialog );
            // Each dialog reports show and hide to its toggle action, so toolbar and menu toggles
            // follow the dialog's real visibility.
            propertiesToggleDialog.addComponentListener( _actionsHandler.getActionPropertiesDialogToggle() );
            
            // create hierarchical view toggle dialog
            HCListToggleDialog hcListToggleDialog = new HCListToggleDialog( MainWindow.this );
            _stringsToToggleDialogsMapping.put( "HCList Dialog" , hcListToggleDialog );
            hcListToggleDialog.addComponentListener( _actionsHandler.getActionHCListDialogToggle() );

            // create satellite view toggle dialog
            SatelliteViewToggleDialog satelliteViewToggleDialog = new SatelliteViewToggleDialog( MainWindow.this, _applic );
            _stringsToToggleDialogsMapping.put( "Satellite view Dialog" , satelliteViewToggleDialog );
            satelliteViewToggleDialog.addComponentListener( _actionsHandler.getActionSatelliteViewDialogToggle() );
            
            // create condition's attributes dialog
            AttributesToggleDialog attributesToggleDialog = new AttributesToggleDialog( MainWindow.this );            
            _stringsToToggleDialogsMapping.put( "Condition Attrib Dialog" , attributesToggleDialog );
            attributesToggleDialog.addComponentListener( _actionsHandler.getActionAttributesToggle() );
            
            // create condition's data dialog
            DataTableToggleDialog dataToggleDialog = new DataTableToggleDialog( _applic , MainWindow.this );
            _stringsToToggleDialogsMapping.put( "Condition Data Dialog" , dataToggleDialog );
            dataToggleDialog.addComponentListener( _actionsHandler.getActionDataToggle() );
            
             // create variable list dialog
            VariableListToggleDialog varlistToggleDialog = new VariableListToggleDialog( MainWindow.this, _applic );
            _stringsToToggleDialogsMapping.put( "Variable List Dialog", varlistToggleDialog);
            varlistToggleDialog.addComponentListener( _actionsHandler.getActionVariableListToggle());
                
            // disable all actions
            _actionsHandler.getActionPropertiesDialogToggle().setEnabled( false );
            // These stay disabled until a model frame is activated; adjustToModelFrame enables
            // them again.
            _actionsHandler.getActionSatelliteViewDialogToggle().setEnabled( false );
            _actionsHandler.getActionHCListDialogToggle().setEnabled( false );
            _actionsHandler.getActionExpressionToggle().setEnabled( false );
            _actionsHandler.getActionConditionsToggle().setEnabled( false );
            _actionsHandler.getActionPredictionDialog().setEnabled( false );
            _actionsHandler.getActionLearningDialog().setEnabled( false );
            _actionsHandler.getActionAttributesToggle().setEnabled( false );
            _actionsHandler.getActionVariableListToggle().setEnabled( false );
        }
        
        /**
         * Returns null for an unknown type, unlike the two methods below, which throw.
         */
        public ToggleDialog getToggleDialog( String type ){
            return ( ToggleDialog ) _stringsToToggleDialogsMapping.get( type );
        }
        
        private boolean isToggleDialogVisible( String type ){
            if ( !_stringsToToggleDialogsMapping.keySet().contains( type ) )
                throw new IllegalArgumentException( "Illegal ToggleDialog type." );
            ToggleDialog dialog = ( ToggleDialog ) _stringsToToggleDialogsMapping.get( type );

            return dialog.isVisible();
        }
        
        private void setToggleDialogVisibility( String type , boolean state ){
            if ( !_stringsToToggleDialogsMapping.keySet().contains( type ) )
                throw new IllegalArgumentException( "Illegal ToggleDialog type." );
            ToggleDialog dialog = ( ToggleDialog ) _stringsToToggleDialogsMapping.get( type );
            
            dialog.setVisible( state );
        }
        
        /**
         * A null frame hides every dialog and disables all model actions.
         */
        private void adjustToModelFrame( ModelFrame frame ){
            // loop through all toggle dialogs
            for ( Iterator i = _stringsToToggleDialogsMapping.values().iterator() ; i.hasNext() ; ){
                // get next toggle dialog
                ToggleDialog dialog = ( ToggleDialog ) i.next();        
                // adjust dialog to current model frame
                dialog.adjustToModelFrame( frame );
                // if frame is null make dialog invisible
                if ( frame == null )
                    dialog.setVisible( false );
            }
            
            _actionsHandler.getActionPropertiesDialogToggle().setEnabled( ( frame != null ) );
            _actionsHandler.getActionSatelliteViewDialogToggle().setEnabled( frame != null );
            _actionsHandler.getActionHCListDialogToggle().setEnabled( frame != null );
            _actionsHandler.getActionExpressionToggle().setEnabled( frame != null );
            _actionsHandler.getActionConditionsToggle().setEnabled( frame != null );
            _actionsHandler.getActionPredictionDialog().setEnabled( frame != null );
            _actionsHandler.getActionLearningDialog().setEnabled( frame != null );
            _actionsHandler.getActionAttributesToggle().setEnabled( frame != null );
            _actionsHandler.getActionVariableListToggle().setEnabled( frame != null );
            
            _condToolBar.adjustToModelFrame( frame );
                    
            // With no frame, the variable editor keeps the model it last had.
            if ( frame != null )
                _editVarDialog.adjustForModel( frame.getModel() );
       }
        
    }

    public EditVariableDialog getEditVariableDialog(){
        return _editVarDialog;
    }
    
    public void addInternalFrame(JInternalFrame frame){
        _desktopPane.add(frame);
        frame.setVisible(true);
    }
    
    /**
     * Displays the floating editor frame.
     **/
    public void showEditVariableFrame(){
         // Removing and re-adding puts the editor back in the pane even after it was closed. A
         // failure while adding is only printed to stderr.
         _desktopPane.remove( _editVarDialog );
         try{_desktopPane.add( _editVarDialog ); }
         catch(Exception exp){System.err.println("Error opening dialog...");}
        _editVarDialog.setVisible( true );               
        // Activation brings the editor in front of the model frames.
        _desktopPane.getDesktopManager().activateFrame( _editVarDialog );        
    }
    
    
}
