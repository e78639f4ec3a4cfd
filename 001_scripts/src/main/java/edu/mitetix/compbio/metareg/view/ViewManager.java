/*
 * Gives the rest of the application one entry point to its GUI: a main window, a dialogs handler
 * and a coloring manager, all created in the constructor. Requests about model frames, conditions
 * and toggle dialogs go to the main window. File, message, model-info and progress dialogs go to
 * the dialogs handler, and its results are returned unchanged. After shutDown the window and
 * handler references are null, so any later call that delegates to either of them throws
 * NullPointerException.
 */
package edu.mitetix.compbio.metareg.view;

import edu.mitetix.compbio.med.graph.GraphColorsController;
import edu.mitetix.compbio.metareg.Application;
import edu.mitetix.compbio.metareg.conditions.Condition;
import edu.mitetix.compbio.metareg.model.ModelID;
import edu.mitetix.compbio.metareg.view.color.ColoringMainDialog;
import edu.mitetix.compbio.metareg.view.color.ColoringManager;
import edu.mitetix.compbio.metareg.view.dialog.DialogsHandler;
import edu.mitetix.compbio.metareg.view.dialog.ToggleDialog;
import edu.mitetix.compbio.species.Species;

import java.awt.Component;
import java.io.File;
import java.util.AbstractList;
import java.util.Set;
import java.util.Vector;

import javax.swing.JInternalFrame;

/**
 * A manager for managing the GUI view of the Application.
 */
public class ViewManager {

	/**
	 * String names for the dialogs, public so callers can pass them wherever a dialog type string
	 * is taken, such as the toggle dialog methods.
	 */
	public static final String PROPERTIES_DIALOG = "Properties Dialog";
	public static final String HCLIST_DIALOG = "HCList Dialog";
	public static final String CONDITIONS_DIALOG = "Conditions Dialog";
	public static final String SATELLITE_VIEW_DIALOG = "Satellite view Dialog"; 
	public static final String EXPRESSION_DIALOG = "Expression Dialog";
	public static final String PREDICTION_DIALOG = "Prediction Dialog";
	public static final String CONDITION_DATA_DIALOG = "Condition Data Dialog";
	public static final String CONDITION_ATTRIB_DIALOG = "Condition Attrib Dialog";
	public static final String VARIABLE_LIST_DIALOG = "Variable List Dialog";

	private Application _applic;

	private MainWindow _mainWindow;

	private DialogsHandler _dialogsHandler;
	
	private ColoringManager _colManager;

	public ViewManager(Application applic){
		_colManager = new ColoringManager();
		_applic = applic;
		// The dialogs handler is given the main window, so the window has to be built first.
		_mainWindow = new MainWindow( _applic );
		_dialogsHandler = new DialogsHandler( _applic, _mainWindow );
	}

	public boolean prepareForShutdown(){
		// Always agrees to shut down; nothing here can refuse it.
		return (true);
	}

	public void shutDown(){
		System.out.println("ViewManager is quitting...");
		// Closes the window before dropping the references, after which this manager cannot be
		// used again.
		_mainWindow.close();
		_dialogsHandler = null;
		_mainWindow = null;
		_applic = null;
	}

	public void manageModel(ModelID id){
		_mainWindow.manageModel( id );
	}

	public void unmanageModel(ModelID id){
		_mainWindow.unmanageModel( id );
	}

	public void adjustToCondition(Condition cond){
		_mainWindow.adjustToCondition( cond );
	}

	public void adjustToConditionList(AbstractList<Condition> conds){
		_mainWindow.adjustToConditionList( conds );
	}

	/**
	 * Passes back the main window's raw Set as is.
	 */
	public Set getAllPathwayIDs(){
		return (_mainWindow.getAllPathwayIDs());
	}

	public void displayAppWindow(){
		_mainWindow.setVisible( true );
	}

	public ModelFrame getModelFrame(ModelID id){
		return (_mainWindow.getModelFrame( id ));
	}

	public ModelFrame getSelectedModelFrame(){
		return (_mainWindow.getSelectedModelFrame());
	}

	/**
	 * The boolean is the main window's own result, passed back unchanged.
	 */
	public boolean setSelectedModelFrame(ModelID id){
		return (_mainWindow.setSelectedModelFrame( id ));
	}

	public GraphColorsController getGraphColorsController(ModelID id){
		return (_mainWindow.getGraphColorsController( id ));
	}

	/**
	 * Returns the Vector produced by the model info dialog. Its contents are defined by the
	 * dialogs handler.
	 */
	public Vector getModelInfo(String sName, String sAuthor, Species species){
		return (_dialogsHandler.showModelInfoDialog( sName, sAuthor, species ));
	}

	public Vector getResultsInfo(String sName){
		return (_dialogsHandler.showResultsInfoDialog( sName ));
	}

	public File getFileForOpening(){
		return (_dialogsHandler.showFileOpenDialog( ));
	}

	public File getFileForOpening(String path){
		return (_dialogsHandler.showFileOpenDialog( path ));
	}

	public void showFileNotOpenedDialog(){
		_dialogsHandler.showFileNotOpenedDialog( );
	}

	public File getFileForSaving( String fileName ){
		return (_dialogsHandler.showFileSaveDialog( fileName ));
	}

	/**
	 * The int answer comes straight from the handler's overwrite dialog, and the handler defines
	 * what its values mean.
	 */
	public int showFileOverwriteDialog(){
		return (_dialogsHandler.showFileOverwriteDialog());
	}

	public void showFileNotSavedDialog(){
		_dialogsHandler.showFileNotSavedDialog();
	}

	public void showFileIsInUseDialog(){
		_dialogsHandler.showFileIsInUseDialog();
	}

	/**
	 * Same pass-through as the overwrite dialog: the caller receives the handler's int choice.
	 */
	public int showSaveBeforeClosingDialog(){
		return (_dialogsHandler.showSaveBeforeClosingDialog());
	}

	public void showHelpAboutDialog(){
		_dialogsHandler.showHelpAboutDialog( );
	}
	
	public boolean isToggleDialogVisible(String type){
		return _mainWindow.isToggleDialogVisible(type);
	}
	
	public void setToggleDialogVisibility(String type, boolean state){
		_mainWindow.setToggleDialogVisibility( type, state );
	}
	
	public ToggleDialog getToggleDialog( String type ){
		return _mainWindow.getToggleDialog( type );
	}
	
	/**
	 * Each message method exists in two overloads that differ only in whether a parent component
	 * is passed on to the handler.
	 */
	public void showErrorMessageDialog(String title, String msg){
		_dialogsHandler.showErrorMessageDialog( title, msg );
	}
	
	public void showErrorMessageDialog(Component parent, String title, String msg){
		_dialogsHandler.showErrorMessageDialog( parent, title, msg );
	}
	
	public void showInformationMessageDialog(String title, String msg){
		_dialogsHandler.showInformationMessageDialog( title, msg );
	}
	
	public void showInformationMessageDialog(Component parent, String title, String msg){
		_dialogsHandler.showInformationMessageDialog( parent, title, msg );
	}
	
	/**
	 * The yes/no answer comes from the handler's warning dialog and is returned for the caller to
	 * act on.
	 */
	public boolean showDoYouWishToContinueWarningDialog(String title, String msg){
		return _dialogsHandler.showDoYouWishToContinueWarningDialog( title, msg );
	}
	
	public boolean showDoYouWishToContinueWarningDialog(Component parent, String title, String msg){
		return _dialogsHandler.showDoYouWishToContinueWarningDialog( parent, title, msg );
	}

	public void addInternalFrame(JInternalFrame frame) {
		_mainWindow.addInternalFrame(frame);
	}

	/**
	 * @return the _mainWindow
	 */
	public MainWindow getMainWindow() {
		return _mainWindow;
	}

	/**
	 * @return the _colManager
	 */
	public ColoringManager getColoringManager() {
		return _colManager;
	}

	
	public void showColorConfigDialog()
	{
		// Builds a new coloring dialog on every call, given the main window and the shared
		// coloring manager, so settings persist in the manager rather than in the dialog.
		ColoringMainDialog cmd = new ColoringMainDialog(_mainWindow,_colManager);
		cmd.setVisible(true);
	}

	/**
	 * @param line
	 */
	public void showProgressDialog( String line ) {
		// The progress methods add nothing between caller and handler, which holds the progress
		// dialog between calls.
		_dialogsHandler.showProgressDialog( line );
	}
	public void hideProgressDialog(){
		_dialogsHandler.hideProgressDialog();
	}
	public void startProgressIndeterminate(){
		_dialogsHandler.startProgressIndeterminate();
	}
	public void setProgressTitle(String title){
		_dialogsHandler.setProgressTitle( title );
	}

	public void stopProgressIndeterminate(){
		_dialogsHandler.stopProgressIndeterminate();
	}
}
