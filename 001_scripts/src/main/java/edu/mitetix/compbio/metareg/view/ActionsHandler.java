/*
 * Builds the Swing actions used by the application's menus and toolbars, and keeps their enabled
 * and toggle states in step with the current model frame. Each action is an inner class that reads
 * the selected frame through the application's view manager. It then hands the work to the system,
 * graph, layout or view manager. adjustToModelFrame caches the frame's model and auto-layout
 * state, and resetEnabledness then works out which model and layout actions may run. Toggle
 * actions tied to floating dialogs also listen for those dialogs being shown or hidden, so their
 * pressed state follows the dialog's real visibility.
 */
package edu.mitetix.compbio.metareg.view;

import edu.mitetix.compbio.med.util.event.AbstractToggleAction;
import edu.mitetix.compbio.metareg.Application;
import edu.mitetix.compbio.metareg.data.MainDataImportDialog;
import edu.mitetix.compbio.metareg.learning.LearningConfigurationDialog;
import edu.mitetix.compbio.metareg.model.Model;
import edu.mitetix.compbio.metareg.model.ModelID;
import edu.mitetix.compbio.metareg.model.Variable;
import edu.mitetix.compbio.metareg.model.logic.ConstLogic;
import edu.mitetix.compbio.metareg.model.logic.Logic;
import edu.mitetix.compbio.metareg.prediction.config.PredictionConfigDialog;
import edu.mitetix.compbio.metareg.view.dialog.EditVariableDialog;
import edu.mitetix.compbio.metareg.view.dialog.FeedbackSetDialog;
import edu.mitetix.compbio.species.Species;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.net.URL;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;

public class ActionsHandler implements InternalFrameListener {
    /**
     * Application root through which every action reaches the view, graph, system and layout
     * managers; set once in the constructor.
     */
    Application _applic;
    /**
     * Model of the frame last passed to adjustToModelFrame, or null when there is none; only its
     * null-ness is read here, to enable or disable the model-dependent actions.
     */
    Model _model = null;

    /**
     * One shared instance per action, built by the field initializers before the constructor body
     * runs, so setDefaults can already change their enabled state. Every menu item or button built
     * from the same getter shares that instance, and so shares its enabled and toggle state.
     */
    ActionAddVariable aAddVariable = new ActionAddVariable();
    ActionFeedbackSet aFeedbackSet = new ActionFeedbackSet();
    ActionLoadConditions aLoadConditions = new ActionLoadConditions();
    ActionSessionSave aSessionSave = new ActionSessionSave();
    ActionSessionLoad aSessionLoad = new ActionSessionLoad();

    ActionFileNew aFileNew = new ActionFileNew();
    ActionFileOpen aFileOpen = new ActionFileOpen();
    ActionFileSave aFileSave = new ActionFileSave();
    ActionFileSaveAs aFileSaveAs = new ActionFileSaveAs();
    ActionFileSaveAll aFileSaveAll = new ActionFileSaveAll();
    ActionFileImport aFileImport = new ActionFileImport();
    ActionFileExport aFileExport = new ActionFileExport();
    ActionNetworkImport aNetworkImport = new ActionNetworkImport();
    ActionFileProps aFileProps = new ActionFileProps();
    ActionExit aExit = new ActionExit();

    /**
     * Layout group: the enabled and toggle state of aAutoLayout decide, in resetLayoutEnabledness,
     * whether the lock, unlock, align and distribute actions are enabled.
     */
    ActionAutoLayout aAutoLayout = new ActionAutoLayout();
    ActionLayoutStart aLayoutStart = new ActionLayoutStart();
    ActionLayoutStop aLayoutStop = new ActionLayoutStop();
    ActionLockLocation aLockLocation = new ActionLockLocation();
    ActionUnlockLocation aUnlockLocation = new ActionUnlockLocation();
    ActionHide aHide = new ActionHide();
    ActionEditModeToggle aEditModeToggle = new ActionEditModeToggle();
    ActionRegulationNew aRegulationNew = new ActionRegulationNew();
    ActionComplexesCreateAndEdit aComplexesCreateAndEdit = 
        new ActionComplexesCreateAndEdit();
    ActionFamiliesCreateAndEdit aFamiliesCreateAndEdit = 
        new ActionFamiliesCreateAndEdit();
    ActionGarbageCollect aGarbageCollect = new ActionGarbageCollect();
    ActionAlignTop aAlignTop = new ActionAlignTop();
    ActionAlignBottom aAlignBottom = new ActionAlignBottom();
    ActionAlignLeft aAlignLeft = new ActionAlignLeft();
    ActionAlignRight aAlignRight = new ActionAlignRight();
    ActionDistributeHorizontally aDistributeHorizontally = 
        new ActionDistributeHorizontally();
    ActionDistributeVertically aDistributeVertically = 
        new ActionDistributeVertically();

    ActionHelpAbout aHelpAbout = new ActionHelpAbout();
    ActionUserCreate aUserCreate = new ActionUserCreate();

    /**
     * Dialog toggles that are also component listeners, so that their pressed state can follow the
     * dialog they control.
     */
    ActionPropertiesDialogToggle aPropertiesDialogToggle = 
        new ActionPropertiesDialogToggle();
    ActionHCListDialogToggle aHCListDialogToggle = 
        new ActionHCListDialogToggle();
    ActionSatelliteViewDialogToggle aSatelliteViewDialogToggle = 
        new ActionSatelliteViewDialogToggle();

    ActionExpressionToggle aExpressionToggle = new ActionExpressionToggle();
    ActionConditionsToggle aConditionsToggle = new ActionConditionsToggle();
    ActionPredictionDialog aPredictionDialog = new ActionPredictionDialog();
    ActionLearningDialog aLearningDialog = new ActionLearningDialog();

    ActionAttributesToggle aAttributesToggle = new ActionAttributesToggle();
    ActionDataToggle aActionDataToggle = new ActionDataToggle();
    ActionVariableListToggle aActionVariableListToggle = 
        new ActionVariableListToggle();

    ActionOpenSettings aActionOpenSettings = new ActionOpenSettings();

    ActionSaveModelImage aActionSaveModelImage = new ActionSaveModelImage();

    //////////////////////////////////
    // Constructors
    //////////////////////////////////
    ActionsHandler(Application applic) {
        // Stores the application, then puts every action into the state used when no frame is
        // selected.
        _applic = applic;
        setDefaults();
    }

    /**
     * With auto layout disabled and _model still null, resetEnabledness disables all eight lock,
     * unlock, align and distribute actions and the five model-dependent actions, matching a start
     * with no frame.
     */
    private void setDefaults() {
        aAutoLayout.setEnabled(false);
        resetEnabledness();
    }

    /**
     * Called with the newly selected frame, or with null when there is none. The auto-layout
     * enabled flag, its toggle state and _model must all be updated before resetEnabledness,
     * because the reset reads exactly these values. For example, a frame whose layout thread is
     * running gives toggle state true, which enables lock and unlock and disables the align and
     * distribute actions.
     */
    public void adjustToModelFrame(ModelFrame pf) {
        aAutoLayout.setEnabled(pf != null);
        if (pf != null) {
            // The pressed state mirrors whether the layout manager reports a running layout for
            // this frame's ID, so switching frames shows each frame's own layout status.
            aAutoLayout.setToggleState(
                _applic.getLayoutManager().isRunning(pf.getID())); 
            _model = pf.getModel();
        } else {
            _model = null;
        }

        resetEnabledness();
    }

    /**
     * The layout and model groups read separate state, so the order of these two calls does not
     * change the result.
     */
    private void resetEnabledness() {
        resetLayoutEnabledness();
        resetModelEnabledness();
    }
    /**
     * Feedback set, add variable, export, properties and session save all need a model; each is
     * enabled exactly when _model is non-null.
     */
    private void resetModelEnabledness() {
        boolean modelAvailable = (_model != null);
        aFeedbackSet.setEnabled(modelAvailable);
        aAddVariable.setEnabled(modelAvailable);
        aFileExport.setEnabled(modelAvailable);
        aFileProps.setEnabled(modelAvailable);
        aSessionSave.setEnabled(modelAvailable);
    }

    /**
     * Three outcomes: auto layout disabled (no frame) disables all eight actions; auto layout on
     * enables only lock and unlock; auto layout off enables only the four align and two distribute
     * actions. Nodes can therefore be locked in place while the layout runs, and manual alignment
     * is offered only while the layout is stopped.
     */
    private void resetLayoutEnabledness() {
        if (aAutoLayout.isEnabled()) {
            boolean state = aAutoLayout.getToggleState();
            aLockLocation.setEnabled(state);
            aUnlockLocation.setEnabled(state);
            aAlignBottom.setEnabled(!state);
            aAlignTop.setEnabled(!state);
            aAlignLeft.setEnabled(!state);
            aAlignRight.setEnabled(!state);
            aDistributeHorizontally.setEnabled(!state);
            aDistributeVertically.setEnabled(!state);
        } else {
            aLockLocation.setEnabled(false);
            aUnlockLocation.setEnabled(false);
            aAlignBottom.setEnabled(false);
            aAlignTop.setEnabled(false);
            aAlignLeft.setEnabled(false);
            aAlignRight.setEnabled(false);
            aDistributeHorizontally.setEnabled(false);
            aDistributeVertically.setEnabled(false);
        }        
    }

    ///////////////////////////////////
    // action queries
    public Action getActionAddVariable(){ return aAddVariable; }
    public Action getActionFeedbackSet(){ return aFeedbackSet; }
    public Action getActionLoadConditions(){ return aLoadConditions; }
    public Action getActionFileNew(){ return aFileNew; }
    public Action getActionFileOpen(){ return aFileOpen; }
    public Action getActionSessionSave(){ return aSessionSave; }
    public Action getActionSessionLoad(){ return aSessionLoad; }

    public Action getActionFileSave(){ return aFileSave; }
    public Action getActionFileSaveAs(){ return aFileSaveAs; }
    public Action getActionFileSaveAll(){ return aFileSaveAll; }

    public Action getActionFileImport(){ return aFileImport; }
    public Action getActionNetworkImport(){ return aNetworkImport; }
    public Action getActionFileExport(){ return aFileExport; }
    public Action getActionFileProps(){ return aFileProps; }
    public Action getActionExit(){ return aExit; }

    public AbstractToggleAction getActionAutoLayout(){ return aAutoLayout; }
    public Action getActionLayoutStart(){ return aLayoutStart; }
    public Action getActionLayoutStop(){ return aLayoutStop; }
    public Action getActionLockLocation(){ return aLockLocation; }
    public Action getActionUnlockLocation(){ return aUnlockLocation; }
    public Action getActionHide(){ return aHide; }
    public AbstractToggleAction getActionEditModeToggle(){ 
        return aEditModeToggle; 
    }
    public Action getActionRegulationNew(){ return aRegulationNew; }
    public Action getActionComplexesCreateAndEdit(){ 
        return aComplexesCreateAndEdit; 
    }
    public Action getActionFamiliesCreateAndEdit(){ 
        return aFamiliesCreateAndEdit; 
    }
    public Action getActionGarbageCollect(){ return aGarbageCollect; }
    public Action getActionAlignTop(){ return aAlignTop; }
    public Action getActionAlignBottom(){ return aAlignBottom; }
    public Action getActionAlignLeft(){ return aAlignLeft; }
    public Action getActionAlignRight(){ return aAlignRight; }
    public Action getActionDistributeHorizontally(){ 
        return aDistributeHorizontally; 
    }
    public Action getActionDistributeVertically(){
        return aDistributeVertically; 
    }

    public Action getActionHelpAbout(){ return aHelpAbout; }
    public Action getActionUserCreate(){ return aUserCreate; }
    /**
     * Unlike the other getters, this returns a new action on every call, bound to the given frame
     * and registering its own title listener on it.
     */
    public Action getActionModelFrameSelect(ModelFrame mf){ 
        return new ActionPathwayFrameSelect(mf); 
    }
    
    public AbstractToggleDialogAction getActionPropertiesDialogToggle(){ 
        return aPropertiesDialogToggle; 
    }
    public AbstractToggleDialogAction getActionHCListDialogToggle(){ 
        return aHCListDialogToggle; 
    }
    public AbstractToggleDialogAction getActionSatelliteViewDialogToggle(){ 
        return aSatelliteViewDialogToggle; 
    }
    
    public ActionExpressionToggle getActionExpressionToggle() { 
        return aExpressionToggle; 
    }
    public ActionConditionsToggle getActionConditionsToggle() { 
        return aConditionsToggle; 
    }
    public ActionPredictionDialog getActionPredictionDialog() { 
        return aPredictionDialog; 
    }
    public ActionLearningDialog getActionLearningDialog() { 
        return aLearningDialog; 
    }

    public ActionAttributesToggle getActionAttributesToggle() { 
        return aAttributesToggle; 
    }
    public ActionDataToggle getActionDataToggle() { 
        return aActionDataToggle; 
    }
    public ActionVariableListToggle getActionVariableListToggle() { 
        return aActionVariableListToggle; 
    }

    public ActionOpenSettings getActionOpenSettings() { 
        return aActionOpenSettings; 
    }

    public ActionSaveModelImage getActionSaveModelImage() { 
        return aActionSaveModelImage; 
    }

    /**
     * Registers this handler for the frame's internal-frame events; the listener methods below
     * have empty bodies, so these events change no state in this class.
     */
    public void manageModelFrame(ModelFrame pf) {
        pf.addInternalFrameListener(this);
    }

    /**
     * Undoes the registration made by manageModelFrame for the same frame.
     */
    public void unmanageModelFrame(ModelFrame pf) {
        pf.removeInternalFrameListener(this);
        ModelFrame sel_pf = _applic.getViewManager().getSelectedModelFrame();
    }

    public void internalFrameActivated(InternalFrameEvent e){}
    public void internalFrameClosed(InternalFrameEvent e) {}
    public void internalFrameClosing(InternalFrameEvent e){}
    public void internalFrameDeactivated(InternalFrameEvent e){}
    public void internalFrameDeiconified(InternalFrameEvent e){}
    public void internalFrameIconified(InternalFrameEvent e){}
    public void internalFrameOpened(InternalFrameEvent e){}

    /**
     * Sets only the pressed state of the edit-mode toggle; whether the toggle is enabled is left
     * as it is.
     */
    public void setEditMode(boolean b) {
        aEditModeToggle.setToggleState(b);
    }

    /**
     * Keeps the enabled and pressed states consistent, so a disabled edit-mode toggle is never
     * left on. A call with the current enabled value returns at once, even if the pressed state
     * would otherwise be changed.
     */
    public void setEditModeEnabled(boolean b) {
        // nothing to change if already in the requested state
        if (b == aEditModeToggle.isEnabled()) {
            return;
        }
        // if disabling we should turn of mode if selected
        if (!b && aEditModeToggle.getToggleState()) {
            aEditModeToggle.setToggleState(false);
        }
        aEditModeToggle.setEnabled(b);
    }

    /**
     * Loads an icon from the /images folder on the classpath. If building the icon throws, the
     * name is printed to standard error and null is returned, so the action is created without an
     * icon instead of failing.
     */
    private ImageIcon getImage(String name) {
        URL rec = getClass().getResource("/images/"+ name);
        try {
            return new ImageIcon(rec);
        } catch(Exception exp) {
            System.err.println("Error viewing " + name);
            return null;
        }
    }

    /**
     * Creates a variable for the selected frame's model, gives it a constant logic, and opens the
     * shared edit-variable window on it.
     */
    class ActionAddVariable extends AbstractAction {
        ActionAddVariable() {
            super("Add Variable...",
                  ActionsHandler.this.getImage("NewVar16.png"));
        }
        public void actionPerformed(ActionEvent ev) {
            // With no selected frame the user is asked to select one, and nothing is created.
            ModelFrame _frame = _applic.getViewManager().getSelectedModelFrame();
            if (_frame == null) {
                JOptionPane.showMessageDialog(_applic.getViewManager().
                                              getMainWindow(),
                            "Please select a model frame");
                return;
            }
            ModelID model_id = _frame.getID();
            // This local _model shadows the field; the model is looked up by the frame's ID
            // through the graph manager rather than taken from the cached field.
            Model _model = _applic.getGraphManager().getModel(model_id);
            Variable var = new Variable(_model);
            // A new variable starts with a constant logic of value 1. The logic is registered with
            // the model before it is attached to the variable.
            Logic log = new ConstLogic(_model, new Integer(1));
            _model.addLogic(log);
            var.setLogic(log);
            EditVariableDialog var_edit = _applic.getViewManager().
                getMainWindow().getEditVariableDialog();
            // The edit window is reused rather than created anew, so it is first pointed at the
            // new variable.
            var_edit.adjustForVariable(var);
            try {
                // setMaximum can be vetoed with a PropertyVetoException; the veto is only printed,
                // and the window is still shown by the next step.
                var_edit.setMaximum(false);
                var_edit.updateUI();
            } catch(PropertyVetoException e) { e.printStackTrace();}
            _applic.getViewManager().getMainWindow().
                showEditVariableFrame();
        }
    }

    /**
     * Opens a feedback-set dialog for the selected frame's model.
     */
    class ActionFeedbackSet extends AbstractAction {
        ActionFeedbackSet() {
            super("Edit feedback set...",
                  ActionsHandler.this.getImage("Gear16.png"));
        }
        public void actionPerformed(ActionEvent evt) {
            ModelFrame _frame = _applic.getViewManager().getSelectedModelFrame();
            // A missing frame and a missing model both end the action silently, without a message.
            if (_frame == null) {
                return;
            }
            ModelID model_id = _frame.getID();
            Model _model = _applic.getGraphManager().getModel(model_id);
            if (_model == null) {
                return;
            }
            Frame main = _applic.getViewManager().getMainWindow();
            // The dialog is built with the main window as owner and the looked-up model; no
            // reference to it is kept here.
            new FeedbackSetDialog(main, true, _model);
        }
    }

    class ActionLoadConditions extends AbstractAction {
        ActionLoadConditions() {
            super("Load Conditions...",
                  ActionsHandler.this.getImage("New24.gif"));
        }
        public void actionPerformed(ActionEvent evt) {
            ModelID model_id = _applic.getViewManager().getSelectedModelFrame().getID();
            Model _model = _applic.getGraphManager().getModel(model_id);
        }
    }

    /**
     * New, open, session load and session save hand the work straight to the system manager; none
     * of them checks for a selected frame.
     */
    class ActionFileNew extends AbstractAction {
        ActionFileNew() {
            super("New", ActionsHandler.this.getImage("New24.gif"));
        }
        public void actionPerformed(ActionEvent e) {
            _applic.getSystemManager().newFile();
        }
    }

    class ActionSessionLoad extends AbstractAction {
        ActionSessionLoad() {
            super("Load session...", ActionsHandler.this.getImage("Import24.gif"));
        }
        
        public void actionPerformed(ActionEvent e) {
            _applic.getSystemManager().loadSession();
        }
    }

    class ActionSessionSave extends AbstractAction {
        ActionSessionSave() {
            super("Save session...", 
                    ActionsHandler.this.getImage("Export24.gif"));
            // Tool-tip text for the action, stored under SHORT_DESCRIPTION, the standard Swing key
            // for tool tips.
            super.putValue(SHORT_DESCRIPTION,
                    "Save all the loaded models and their prediction results " +
                    "(into a .zip file)");
        }
        
        public void actionPerformed(ActionEvent e) {
            _applic.getSystemManager().saveSession();
        }
    }

    class ActionFileOpen extends AbstractAction {
        ActionFileOpen() {
            super("Open...", ActionsHandler.this.getImage("Open24.gif"));
        }
        public void actionPerformed(ActionEvent e) {
            _applic.getSystemManager().openFile();
            super.putValue(SHORT_DESCRIPTION, 
                            "Load models with their prediction results from a .zip file");
        }
    }

    /**
     * Saves the selected frame's model. A null frame and a frame whose ID is null both lead to the
     * same prompt, and no save is attempted.
     */
    class ActionFileSave extends AbstractAction {
        ActionFileSave() {
            super("Save", ActionsHandler.this.getImage("Save24.gif"));
        }
        public void actionPerformed(ActionEvent evt) {
            ModelFrame f = _applic.getViewManager().getSelectedModelFrame();
            ModelID id = f == null ? null : f.getID();
            if (id == null) {
                JOptionPane.showMessageDialog(_applic.getViewManager().
                                              getMainWindow(), "Please selected a model frame");
                return;
            }
            _applic.getSystemManager().saveFile(id);
        }
    }

    class ActionFileSaveAs extends AbstractAction {
        ActionFileSaveAs() {
            super("Save as...", ActionsHandler.this.getImage("SaveAs24.gif"));
        }
        public void actionPerformed(ActionEvent evt) {
            ModelFrame f = _applic.getViewManager().getSelectedModelFrame();
            ModelID id = f == null ? null : f.getID();
            // Unlike ActionFileSave, a missing frame or ID ends this action silently.
            if (id == null) { return; }
            _applic.getSystemManager().saveFileAs(id);
        }
    }
    
    class ActionFileSaveAll extends AbstractAction {
        ActionFileSaveAll() {
            super("Save All", ActionsHandler.this.getImage("SaveAll24.gif"));
        }
        /**
         * Saves every model the graph manager holds, in the set's iteration order; an empty set
         * saves nothing and changes no selection.
         */
        public void actionPerformed(ActionEvent evt) {
            Set IDs = _applic.getGraphManager().getAllModelIDs();
            Iterator i = IDs.iterator();
            while (i.hasNext()){ 
                ModelID id = (ModelID)i.next();
                // Each model's frame is made the selected frame before saveFile runs for it, so
                // after the loop the frame of the last model iterated stays selected.
                _applic.getViewManager().setSelectedModelFrame(id);
                _applic.getSystemManager().saveFile(id);
            }
        }
    }

    /**
     * Loading and network import go straight to the system manager without a frame check.
     */
    class ActionFileImport extends AbstractAction {
        ActionFileImport() {
            super("Load...", ActionsHandler.this.getImage("Open24.gif"));
        }
        public void actionPerformed(ActionEvent evt) {
            _applic.getSystemManager().importFile();
        }
    }

    class ActionNetworkImport extends AbstractAction {
        ActionNetworkImport() {
            super("Import Network...", 
                  ActionsHandler.this.getImage("orgchrt2.gif"));
        }
        public void actionPerformed(ActionEvent evt) {
            _applic.getSystemManager().importNetwork();
        }
    }

    class ActionFileExport extends AbstractAction {
        ActionFileExport() {
            super("Save...", ActionsHandler.this.getImage("Save24.gif"));
        }
        /**
         * Follows ActionFileSave: the user is prompted when no frame is selected; otherwise the
         * frame's ID is passed to exportFile.
         */
        public void actionPerformed(ActionEvent evt) {
            ModelFrame f = _applic.getViewManager().getSelectedModelFrame();
            ModelID id = f == null ? null : f.getID();
            if (id == null) {
                JOptionPane.showMessageDialog(_applic.getViewManager().
                                              getMainWindow(), "Please selected a model frame");
                return;
            }            
            _applic.getSystemManager().exportFile(id);
        }
    }

    class ActionFileProps extends AbstractAction {
        ActionFileProps() {
            super("Properties", 
                  ActionsHandler.this.getImage("Properties24.gif"));
        }
        /**
         * Edits the name, author and species of the selected frame's model through the view
         * manager's info prompt, which is pre-filled with the current values.
         */
        public void actionPerformed(ActionEvent evt) {
            ModelFrame f = _applic.getViewManager().getSelectedModelFrame();
            if (f == null) {
                return; 
            }
            Model model = f.getModel();
            Vector info = 
                _applic.getViewManager().getModelInfo(model.getName(), 
                model.getAuthor(), model.getSpecies());
            // A null vector leaves the model untouched. Otherwise elements 0, 1 and 2 are cast to
            // name, author and species, so getModelInfo must return them in that order and with
            // those types, or the casts throw.
            if (info != null){
                model.setName((String)info.get(0));
                model.setAuthor((String)info.get(1));
                model.setSpecies((Species)info.get(2));
            }
            // The frame title is refreshed whether or not the user changed anything.
            f.refreshTitle();
        }
    }

    class ActionExit extends AbstractAction {
        ActionExit() {
            super("Exit", 
                  ActionsHandler.this.getImage("Exit24.gif"));
        }
        /**
         * Shutdown is left entirely to the application.
         */
        public void actionPerformed(ActionEvent evt) {
            _applic.shutDown();
        }
    }

    /**
     * The pressed state says whether the selected frame's layout thread should run. Each click
     * starts or stops that thread and then recomputes the layout-dependent actions.
     */
    class ActionAutoLayout extends AbstractToggleAction {
        ActionAutoLayout() {
            super("Auto Layout", 
                  ActionsHandler.this.getImage("StartAutoLayout24.gif"));
        }
        protected void doActionPerformed(ActionEvent evt) {
            ModelFrame f = _applic.getViewManager().getSelectedModelFrame();
            ModelID id = f == null ? null : f.getID();
            // Unlike the other frame actions, a missing frame here is an error rather than a
            // silent return; adjustToModelFrame disables this action whenever it is given no
            // frame.
            if (id == null) {
                throw new IllegalStateException(
                    "Cannot start auto-layout. No frame selected"); 
            }
            // The state read here is the one left after the click, so true means the user has just
            // switched auto layout on and the thread is started.
            if (this.getToggleState()) {
                _applic.getLayoutManager().startLayoutThread(id); 
            } else {
                _applic.getLayoutManager().stopLayoutThread(id);                 
            }
            // Recomputed after the thread change, so lock and unlock, and align and distribute,
            // follow the new state.
            resetLayoutEnabledness();
        }
    }

    /**
     * Starts the layout thread directly. Unlike ActionAutoLayout, it changes neither the toggle's
     * pressed state nor the enabled state of the dependent actions.
     */
    class ActionLayoutStart extends AbstractAction {
        ActionLayoutStart() {
            super("Start Auto Layout", 
                  ActionsHandler.this.getImage("StartAutoLayout24.gif"));
        }
        public void actionPerformed(ActionEvent evt) {
            ModelFrame f = _applic.getViewManager().getSelectedModelFrame();
            ModelID id = f == null ? null : f.getID();
            if (id == null) { return; }
            _applic.getLayoutManager().startLayoutThread(id); 
        }
    }

    /**
     * Stops the layout thread, with the same limits as ActionLayoutStart: no toggle update and no
     * recomputation.
     */
    class ActionLayoutStop extends AbstractAction {
        ActionLayoutStop() {
            super("Stop Auto Layout", 
                  ActionsHandler.this.getImage("StopAutoLayout24.gif"));
        }
        public void actionPerformed(ActionEvent evt) {
            ModelFrame f = _applic.getViewManager().getSelectedModelFrame();
            ModelID id = f == null ? null : f.getID();
            if (id == null) { return; }
            _applic.getLayoutManager().stopLayoutThread(id); 
        }
    }

    /**
     * Lock and unlock call the same graph-manager method, with true and false respectively. Both
     * return silently without a frame, and both are enabled only while auto layout is on.
     */
    class ActionLockLocation extends AbstractAction {
        ActionLockLocation() {
            super("Lock Selected Nodes", 
                  ActionsHandler.this.getImage("LockLocation24.gif"));
        }
        public void actionPerformed(ActionEvent evt) {
            ModelFrame f = _applic.getViewManager().getSelectedModelFrame();
            ModelID id = f == null ? null : f.getID();
            if (id == null) { return; }
            _applic.getGraphManager().lockSelectedNodesLocations(id, true);
        }
    }

    class ActionUnlockLocation extends AbstractAction {
        ActionUnlockLocation() {
            super("Unlock Selected Nodes", 
                  ActionsHandler.this.getImage("UnlockLocation24.gif"));
        }
        public void actionPerformed(ActionEvent evt) {
            ModelFrame f = _applic.getViewManager().getSelectedModelFrame();
            ModelID id = f == null ? null : f.getID();
            if (id == null) { return; }
            _applic.getGraphManager().lockSelectedNodesLocations(id, false);
        }
    }

    /**
     * Hides the selected graph components of the selected frame; the action is built with no icon.
     */
    class ActionHide extends AbstractAction {
        ActionHide() {
            super("Hide Selected Components", null);
        }
        public void actionPerformed(ActionEvent evt) {
            ModelFrame f = _applic.getViewManager().getSelectedModelFrame();
            ModelID id = f == null ? null : f.getID();
            if (id == null) { return; }
            _applic.getGraphManager().hideSelectedGraphComponents(id);
        }
    }

    class ActionComplexesCreateAndEdit extends AbstractAction {
        ActionComplexesCreateAndEdit() {
            super("Create and Edit Complexes...");
        }
        public void actionPerformed(ActionEvent evt) {
            
        }
    }

    class ActionFamiliesCreateAndEdit extends AbstractAction {
        ActionFamiliesCreateAndEdit() {
            super("Create and Edit Families...");
        }
        public void actionPerformed(ActionEvent evt) {
            
        }
    }

    /**
     * Requests a garbage collection through System.gc and prints before and after. The JVM may
     * treat the request only as a hint.
     */
    class ActionGarbageCollect extends AbstractAction {
        ActionGarbageCollect() {
            super("Garbage Collect");
        }
        public void actionPerformed(ActionEvent evt) {
            System.out.println("Garbage collecting..."); 
            System.gc();
            System.out.println("Done!");
        }
    }

    /**
     * The four align actions differ only in the integer code passed to alignSelectedNodes. Each
     * returns silently without a frame and is enabled only while auto layout is off.
     */
    class ActionAlignTop extends AbstractAction {
        ActionAlignTop() {
            super("Align Top", ActionsHandler.this.getImage("AlignTop24.gif"));
        }
        public void actionPerformed(ActionEvent evt) {
            ModelFrame f = _applic.getViewManager().getSelectedModelFrame();
            ModelID id = f == null ? null : f.getID();
            if (id == null) { return; }
            _applic.getGraphManager().alignSelectedNodes(id, 0);
        }
    }

    class ActionAlignBottom extends AbstractAction {
        ActionAlignBottom() {
            super("Align Bottom", 
                  ActionsHandler.this.getImage("AlignBottom24.gif"));
        }
        public void actionPerformed(ActionEvent evt) {
            ModelFrame f = _applic.getViewManager().getSelectedModelFrame();
            ModelID id = f == null ? null : f.getID();
            if (id == null) { return; }
            _applic.getGraphManager().alignSelectedNodes(id, 1);
        }
    }

    class ActionAlignLeft extends AbstractAction {
        ActionAlignLeft() {
            super("Align Left", ActionsHandler.this.getImage("AlignLeft24.gif"));
        }
        public void actionPerformed(ActionEvent evt) {
            ModelFrame f = _applic.getViewManager().getSelectedModelFrame();
            ModelID id = f == null ? null : f.getID();
            if (id == null) { return; }
            _applic.getGraphManager().alignSelectedNodes(id, 2);
        }
    }

    class ActionAlignRight extends AbstractAction {
        ActionAlignRight() {
            super("Align Right", 
                  ActionsHandler.this.getImage("AlignRight24.gif"));
        }
        public void actionPerformed(ActionEvent evt) {
            ModelFrame f = _applic.getViewManager().getSelectedModelFrame();
            ModelID id = f == null ? null : f.getID();
            if (id == null) { return; }
            _applic.getGraphManager().alignSelectedNodes(id, 3);
        }
    }

    /**
     * Horizontal and vertical distribution differ only in the code passed to
     * distributeSelectedNodes, 10 or 11. Like alignment, they are enabled only while auto layout
     * is off.
     */
    class ActionDistributeHorizontally extends AbstractAction {
        ActionDistributeHorizontally() {
            super("Distribute Horizontally", 
                  ActionsHandler.this.getImage("DistributeHorizontally24.gif"));
        }
        public void actionPerformed(ActionEvent evt) {
            ModelFrame f = _applic.getViewManager().getSelectedModelFrame();
            ModelID id = f == null ? null : f.getID();
            if (id == null) { return; }
            _applic.getGraphManager().
                distributeSelectedNodes(id, 10);
        }
    }

    class ActionDistributeVertically extends AbstractAction {
        ActionDistributeVertically() {
            super("Distribute Vertically", 
                  ActionsHandler.this.getImage("DistributeVertically24.gif"));
        }
        public void actionPerformed(ActionEvent evt) {
            ModelFrame f = _applic.getViewManager().getSelectedModelFrame();
            ModelID id = f == null ? null : f.getID();
            if (id == null) { return; }
            _applic.getGraphManager().
                distributeSelectedNodes(id, 11);
        }
    }

    class ActionTogglePropertiesPanel extends AbstractAction {
        private boolean _panelShowing = true;
        private Icon _showPanelIcon = 
            new ImageIcon("images\\ShowPropertiedPanel.gif");
        private Icon _hidePanelIcon = 
            new ImageIcon("images\\HidePropertiesPanel.gif");
        public void actionPerformed(ActionEvent evt){
        }
    }

    /**
     * Menu entry that makes one particular model frame the selected one; its label follows that
     * frame's title.
     */
    class ActionPathwayFrameSelect extends AbstractAction 
        implements PropertyChangeListener {
        private ModelFrame _frame;

        ActionPathwayFrameSelect(ModelFrame frame) {
            super(frame.getTitle(),
                  ActionsHandler.this.getImage("Model.png"));
            _frame = frame;
            // Listening to the frame's "title" property lets the label change when the frame is
            // renamed. Each action created registers one such listener on its frame.
            _frame.addPropertyChangeListener("title", this);
        }

        public void actionPerformed(ActionEvent evt){
            _applic.getViewManager().setSelectedModelFrame(_frame.getID());
        }

        public void propertyChange(PropertyChangeEvent evt){
             // The new title is read from the frame rather than from the event, and stored under
             // NAME so any menu item using this action relabels itself.
             putValue(Action.NAME, _frame.getTitle());
        }
    }
    
    class ActionRegulationNew extends AbstractAction {
        ActionRegulationNew() {
            super("Create New Regulation...");
        }
        public void actionPerformed(ActionEvent evt){

        }
    }
    
    class ActionUserCreate extends AbstractAction {
        ActionUserCreate() {
            super("Create Sharp User...");
        }
        public void actionPerformed(ActionEvent evt){

        }
    }

    class ActionHelpAbout extends AbstractAction {
        ActionHelpAbout() {
            super("About...");
        }
        /**
         * The About dialog is shown by the view manager.
         */
        public void actionPerformed(ActionEvent evt) {
            _applic.getViewManager().showHelpAboutDialog();
        }
    }

    class ActionEditModeToggle extends AbstractToggleAction {
        ActionEditModeToggle() {
            super("Edit Mode", ActionsHandler.this.getImage("EditMode24.gif"));
        }
        protected void doActionPerformed(ActionEvent evt) {
            
        }
    }

    /**
     * Base for toggles that control a dialog. When registered as a component listener on that
     * dialog, showing or hiding it by any means sets the pressed state, so the button stays
     * correct even when the dialog is closed from its own window.
     */
    abstract class AbstractToggleDialogAction extends AbstractToggleAction 
        implements ComponentListener {
        public AbstractToggleDialogAction(String name, Icon icon) {
            super(name, icon);
        }
        public void componentHidden(ComponentEvent e) {
            setToggleState(false);
	}
	
	public void componentMoved(ComponentEvent e) {}

	public void componentResized(ComponentEvent e) {}

        public void componentShown(ComponentEvent e) {
            setToggleState(true);
        }
    }

    class ActionPropertiesDialogToggle extends AbstractToggleDialogAction {
        ActionPropertiesDialogToggle() {
            super("Properties", 
                  ActionsHandler.this.getImage("PropertiesDialog24.gif"));
        }
        /**
         * Visibility is flipped from what the view manager reports now, not from the toggle state,
         * so a click brings the dialog back in line even if the two had drifted apart. The string
         * key must match the name under which the view manager keeps this dialog.
         */
        protected void doActionPerformed(ActionEvent evt) {
            // toggle state automatically toggled. Relfect this in dialog 
            // visibility
            ViewManager manager = _applic.getViewManager();
            manager.setToggleDialogVisibility("Properties Dialog", 
                                              !manager.isToggleDialogVisible(
                                                  "Properties Dialog"));
        }
    }

    class ActionHCListDialogToggle extends AbstractToggleDialogAction {
        ActionHCListDialogToggle() {
            super("Hidden Components", 
                  ActionsHandler.this.getImage("HCListDialog24.gif"));
        }
        /**
         * Same flip-from-current-visibility rule as the properties toggle, applied to the dialog
         * held under the "HCList Dialog" key.
         */
        protected void doActionPerformed(ActionEvent evt) {
            // toggle state automatically toggled. Relfect this in dialog 
            // visibility
            ViewManager manager = _applic.getViewManager();
            manager.setToggleDialogVisibility("HCList Dialog", 
                                              !manager.isToggleDialogVisible(
                                                  "HCList Dialog"));
        }
    }

    class ActionSatelliteViewDialogToggle extends AbstractToggleDialogAction {
        ActionSatelliteViewDialogToggle() {
            super("Bird's Eye", 
                  ActionsHandler.this.getImage("SatelliteViewDialog24.gif"));
        }
        /**
         * Same flip-from-current-visibility rule, applied to the dialog held under the "Satellite
         * view Dialog" key.
         */
        protected void doActionPerformed(ActionEvent evt) {
            // toggle state automatically toggled. Relfect this in dialog 
            // visibility
            ViewManager manager = _applic.getViewManager();
            manager.setToggleDialogVisibility("Satellite view Dialog", 
                                              !manager.isToggleDialogVisible(
                                                  "Satellite view Dialog"));
        }
    }

    /**
     * A plain action despite its name. Each click opens a new data import dialog for the selected
     * frame's model, or asks for a frame when none is selected.
     */
    class ActionExpressionToggle extends AbstractAction {
        ActionExpressionToggle() {
            super("Gene Expression", 
                  ActionsHandler.this.getImage("ImportExpression24.gif"));
        }
        public void actionPerformed(ActionEvent evt) {
            if (_applic.getViewManager().getSelectedModelFrame() == null) {
                JOptionPane.showMessageDialog(_applic.getViewManager().
                                              getMainWindow(), 
                            "Please select a model frame");
                return;
            }
            // A fresh dialog is built on every click, and the model is read again from the
            // selected frame at this point.
            MainDataImportDialog meid = 
                new MainDataImportDialog(_applic.getViewManager().
                                         getMainWindow(), _applic, 
                                         _applic.getViewManager().getSelectedModelFrame().getModel()); 
            meid.setVisible(true);
        }
    }

    class ActionOpenSettings extends AbstractAction {
        ActionOpenSettings() {
            super("Settings", 
                    ActionsHandler.this.getImage("Color.png"));
        }
        public void actionPerformed(ActionEvent evt) {

        }
    }

    /**
     * Saves an image of the selected frame through ModelFrame.saveImage; with no frame selected
     * the user is told so and nothing is saved.
     */
    class ActionSaveModelImage extends AbstractAction {
        ActionSaveModelImage() {
            super("Save image", ActionsHandler.this.getImage("Camera.png"));
        }
        public void actionPerformed(ActionEvent e) {
            ModelFrame mf = _applic.getViewManager().getSelectedModelFrame();
            if (mf == null) { 
                JOptionPane.showMessageDialog(_applic.getViewManager().
                                              getMainWindow(), 
                            "No frame selected");
                return;
            }
            mf.saveImage();
        }
    }

    /**
     * Unlike the dialog toggles above, this one sets visibility from its own pressed state instead
     * of flipping the current visibility. When the dialog is shown or hidden, it sets both the
     * visibility request and the pressed state to match.
     */
    class ActionConditionsToggle extends AbstractToggleAction 
        implements ComponentListener {
        ActionConditionsToggle() {
            super("Conditions", 
                  ActionsHandler.this.getImage("ShowClustering24.gif"));
        }
        protected void doActionPerformed(ActionEvent evt) {
            // toggle state automatically toggled. Relfect this in dialog 
            // visibility
            toggleConditions(getToggleState());
        }
        private void toggleConditions(boolean b) {
            ViewManager manager = _applic.getViewManager();
            manager.setToggleDialogVisibility("Conditions Dialog", b);
        }
        public void componentHidden(ComponentEvent e) {
            // Setting visibility as well as the pressed state keeps the view manager's record and
            // the button in agreement, even when the dialog was hidden by some other means.
            toggleConditions(false);
            setToggleState(false);
	}
	
	public void componentMoved(ComponentEvent e) {}

	public void componentResized(ComponentEvent e) {}

        public void componentShown(ComponentEvent e) {
            toggleConditions(true);
            setToggleState(true);
        }
    }

    /**
     * Icon-only action, since the label is empty. It opens the prediction configuration only after
     * the model passes two checks.
     */
    class ActionPredictionDialog extends AbstractAction {
        ActionPredictionDialog() {
            super("", ActionsHandler.this.getImage("run24.png"));
        }
        public void actionPerformed(ActionEvent evt) {
            showPredictionDialog();
        }

        
        private void showPredictionDialog() {
            ModelFrame frame = _applic.getViewManager().getSelectedModelFrame();
            if (frame == null) {
                return;
            }
            // check the availability of conditions
            Model model = _applic.getViewManager().getSelectedModelFrame().getModel();
            MainWindow mw = _applic.getViewManager().getMainWindow();
            // A model with zero conditions has nothing to predict from. For example, a newly
            // loaded model with no conditions imported gets this message and no dialog.
            if (model.getConditionsManager().sizeConditions() == 0) {
                JOptionPane.showMessageDialog(mw, "No data to use for prediction!");
                return;
            }

            // check the cleanness of the logics
            String bogusStr = model.getBogusLogicsString();
            // Any text reported by getBogusLogicsString names flagged variable logics; it is shown
            // to the user, and no dialog opens. The configuration dialog is created only when both
            // checks pass.
            if (!"".equals(bogusStr)) {
                JOptionPane.showMessageDialog(mw, "Some of the variable logic are bogus:\n" +
                        bogusStr + "\n" + 
                        "The problematics variables can be highlighted using the model frame toolbar.");
                return;
            }
            

            // create the dialog
            PredictionConfigDialog dlg = new PredictionConfigDialog(mw, _applic, model);
            dlg.setVisible(true);
        }
    }

    /**
     * Uses the same gate as the prediction action, with a refinement-specific message, before
     * opening the learning configuration dialog for the selected model.
     */
    class ActionLearningDialog extends AbstractAction {
        ActionLearningDialog() {
            super("", ActionsHandler.this.getImage("learn24.png"));
        }
        public void actionPerformed(ActionEvent evt) {
            showLearningDialog();
        }

        
        private void showLearningDialog() {
            ModelFrame frame = _applic.getViewManager().getSelectedModelFrame();
            if (frame == null) {
                return;
            }
            // check the availability of conditions
            Model model = _applic.getViewManager().getSelectedModelFrame().getModel();
            MainWindow mw = _applic.getViewManager().getMainWindow();
            if (model.getConditionsManager().sizeConditions() == 0) {
                JOptionPane.showMessageDialog(mw, "No data to use for refinement!");
                return;
            }

            // check the cleanness of the logics
            String bogusStr = model.getBogusLogicsString();
            if (!"".equals(bogusStr)) {
                JOptionPane.showMessageDialog(mw, "Some of the variable logic are bogus:\n" +
                        bogusStr + "\n" + 
                        "The problematics variables can be highlighted using the model frame toolbar.");
                return;
            }
            

            // create the dialog
            LearningConfigurationDialog dlg = new LearningConfigurationDialog(mw, _applic, model);
            dlg.setVisible(true);
        }
    }

    /**
     * Icon-only toggle for the dialog held under "Condition Attrib Dialog". Its pressed state
     * drives the visibility, and the component events keep the two in step.
     */
    class ActionAttributesToggle extends AbstractToggleAction 
        implements ComponentListener {
        ActionAttributesToggle() {
            super("", 
                  ActionsHandler.this.getImage("List16.png"));
        }
        protected void doActionPerformed(ActionEvent evt) {
            // toggle state automatically toggled. Relfect this in dialog 
            // visibility
            toggleAttributes(getToggleState());
        }
        private void toggleAttributes(boolean b) {
            ViewManager manager = _applic.getViewManager();
            manager.setToggleDialogVisibility("Condition Attrib Dialog", b);
        }
        public void componentHidden(ComponentEvent e) {
            toggleAttributes(false);
            setToggleState(false);
	}
	
	public void componentMoved(ComponentEvent e) {}

	public void componentResized(ComponentEvent e) {}

        public void componentShown(ComponentEvent e) {
            toggleAttributes(true);
            setToggleState(true);
        }
    }

    /**
     * Icon-only toggle for the dialog held under "Condition Data Dialog", following the same
     * state-driven pattern as the attributes toggle.
     */
    class ActionDataToggle extends AbstractToggleAction 
        implements ComponentListener {
        ActionDataToggle() {
            super("", 
                  ActionsHandler.this.getImage("Sheet16.png"));
        }
        protected void doActionPerformed(ActionEvent evt) {
            // toggle state automatically toggled. Relfect this in dialog 
            // visibility
            toggleAttributes(getToggleState());
        }
        private void toggleAttributes(boolean b) {
            ViewManager manager = _applic.getViewManager();
            manager.setToggleDialogVisibility("Condition Data Dialog", b);
            b = true;
        }
        public void componentHidden(ComponentEvent e) {
            toggleAttributes(false);
            setToggleState(false);
	}
	
	public void componentMoved(ComponentEvent e) {}

	public void componentResized(ComponentEvent e) {}

        public void componentShown(ComponentEvent e) {
            toggleAttributes(true);
            setToggleState(true);
        }
    }
    /**
     * Toggle for the dialog held under "Variable List Dialog". Its icon is loaded by ImageIcon
     * from a file path relative to the working directory rather than through getImage, so a
     * missing file gives an empty icon with no error printed.
     */
    class ActionVariableListToggle extends AbstractToggleAction 
        implements ComponentListener {
        ActionVariableListToggle() {
            super("Varaibles", 
                  new ImageIcon("images/Find24.gif"));
        }
        protected void doActionPerformed(ActionEvent evt) {
            // toggle state automatically toggled. Relfect this in dialog 
            // visibility
            toggleAttributes(getToggleState());
        }
        private void toggleAttributes(boolean b) {
            ViewManager manager = _applic.getViewManager();
            manager.setToggleDialogVisibility("Variable List Dialog", b);
        }
        public void componentHidden(ComponentEvent e) {
            toggleAttributes(false);
            setToggleState(false);
	}
	
	public void componentMoved(ComponentEvent e) {}

	public void componentResized(ComponentEvent e) {}

        public void componentShown(ComponentEvent e) {
            toggleAttributes(true);
            setToggleState(true);
        }
    }
}
