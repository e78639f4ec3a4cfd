/*
 * Starts the program and ties its managers together. main sets the look and feel and the HTTP
 * proxy system properties, then builds an Application. The constructor creates the managers in a
 * fixed order behind a splash screen, maximizes the main window and imports the first command-line
 * argument if one is given. Each manager receives this instance and reaches the others through the
 * getters, while manageModel and unmanagePathway pass one model to all of them. shutDown asks
 * every manager whether it may stop and only then saves settings and shuts them down.
 */
package edu.mitetix.compbio.metareg;

import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.gui.display.expTable.GradientColorMethod;
import edu.mitetix.compbio.interaction.analyzer.AnalyzerSettings;
import edu.mitetix.compbio.io.ExampleFileFilter;
import edu.mitetix.compbio.metareg.database.DatabaseManager;
import edu.mitetix.compbio.metareg.graph.GraphManager;
import edu.mitetix.compbio.metareg.layout.LayoutManager;
import edu.mitetix.compbio.metareg.model.Model;
import edu.mitetix.compbio.metareg.model.ModelID;
import edu.mitetix.compbio.metareg.system.SystemManager;
import edu.mitetix.compbio.metareg.view.SplashScreen;
import edu.mitetix.compbio.metareg.view.ViewManager;
import edu.mitetix.compbio.util.OutputUtilities;

import java.awt.Component;
import java.awt.Frame;
import java.io.File;
import java.util.Properties;

import javax.swing.JFileChooser;
import javax.swing.UIManager;

public class Application {

	// Initialization file Keys
	public static final String APPLIC_EXPRESSION_PATH = "MetaReg.ExpressionPath";

	public static final String APPLIC_MODELS_PATH = "MetaReg.ModelsPath";

	public static final String APPLIC_PREDICTION_PATH = "MetaReg.InferencePath";

	public static final String APPLIC_ENGINE_PATH = "MetaReg.EnginePath";
	
	public static final String APPLIC_LAST_RESULTS_SET_NAME = "MetaReg.Inference.SetName";

	/**
	 * Loaded from ini/metareg.ini; it backs getProperty/setProperty and the directories remembered
	 * by getFilename, and shutDown writes it back.
	 */
	private AnalyzerSettings _settings = null;

	private GraphManager _graphMngr;

	private ViewManager _viewMngr;

	private LayoutManager _layoutMngr;

	private DatabaseManager _dbMngr;
	
	private SystemManager _systemMngr;

	public Application (String[] i_sArgs){
		try{
			System.out.println("Starting application");
			
			String osName = System.getProperty("os.name");
			try {
				// Only on Linux or Unix is the working directory appended to the class path, e.g.
				// "lib/a.jar" with separator ":" becomes "lib/a.jar:./"; a failure is printed and
				// startup continues.
				if(osName.equals("Linux") || osName.equals("Unix")){
					String cp = System.getProperty ("java.class.path", ".");
			        String sep = System.getProperty ("path.separator");
			        String newPath = cp + sep + "./";
			        System.setProperty ("java.class.path", newPath);					
				}
			} catch (Exception ex){
				System.out.println("Exception in adding ./ to path " + ex);
			}

			// create the default color method of the expression
			ExperimentalDataType.GENE_EXPRESSION
					.setColorMethod(GradientColorMethod.YELLOW_BLUE);
			
			// The splash screen stays up while the managers below are built and is told at the end
			// that the application is ready.
			SplashScreen ss = new SplashScreen(this);
			
			
			// Built before the settings, because the missing-file branch below writes the empty
			// configuration through it.
			_systemMngr = new SystemManager(this);

			// On the first start the empty settings file is written under ini/ in the working
			// directory, so the settings below find it and can rewrite it on every change.
			if (!new File(SystemManager.PROPERTIES_FILE).exists()) {
				new File(SystemManager.PROPERTIES_FILE).getParentFile().mkdirs();
				_systemMngr.saveConfiguration(new Properties());
			}
			_settings = new AnalyzerSettings("ini/metareg.ini");
			_dbMngr = new DatabaseManager();
			// While construction runs, a manager built later can reach earlier ones through the
			// getters, but getters for managers not yet built still return null.
			_graphMngr = new GraphManager(this);
			_viewMngr = new ViewManager(this);
			_layoutMngr = new LayoutManager(this);

			ss.notifyApplicIsReady();
			
			// OR-ing in MAXIMIZED_BOTH keeps any other state bits already set on the window.
			int state = _viewMngr.getMainWindow().getExtendedState();
			// Set the maximized bits
			state |= Frame.MAXIMIZED_BOTH;

			// Maximize the frame
			_viewMngr.getMainWindow().setExtendedState(state);
			
			// Only the first argument is imported; any further arguments are ignored.
			if (i_sArgs.length > 0){
				_systemMngr.importFile(i_sArgs[0]);
			}
			
		} catch (Exception exp){
			// Any startup exception is printed and the application exits, since fields meant to be
			// set after the failing step stay null.
			exp.printStackTrace();
			System.exit(1);
		}
	}

	/**
	 * System Exit Utility function - perform all the tasks required prior to
	 * application shutdown.
	 */
	public void shutDown() {
		System.out.println("Quitting application...");
		
		// First - permit all managers to gracefully shut down.
		
		if (_layoutMngr != null && !_layoutMngr.prepareForShutdown()){
			// Any refusal returns at once and the application keeps running; nothing has been
			// saved or shut down at this point.
			return;
		}
		
		if (_viewMngr != null && !_viewMngr.prepareForShutdown()){
			return;
		}
		
		if (_graphMngr != null && !_graphMngr.prepareForShutdown()){
			return;
		}
		
		if (_systemMngr != null && !_systemMngr.prepareForShutdown()){
			return;
		}
		
		// Settings are written only after every existing manager has agreed to stop.
		_settings.writeSettings();

		//Now perform the actual shutdown
		if (_layoutMngr != null){
			_layoutMngr.shutDown();
		}
		
		if (_viewMngr != null){
			_viewMngr.shutDown();
		}
		
		if (_graphMngr != null){
			_graphMngr.shutDown();
		}

		if (_systemMngr != null){
			_systemMngr.shutDown();
		}
		
		System.exit(0);
	}

	public GraphManager getGraphManager() {
		return _graphMngr;
	}

	public ViewManager getViewManager() {
		return _viewMngr;
	}

	public LayoutManager getLayoutManager() {
		return _layoutMngr;
	}
	
	public DatabaseManager getDatabaseManager() {
		return _dbMngr;
	}

	public SystemManager getSystemManager(){
		return _systemMngr;
	}
	
	public void manageModel(Model i_model){
		// The graph manager receives the full model first; the other managers get only its ID, in
		// this order.
		_graphMngr.manageModel(i_model);
		
		ModelID id = i_model.getID();
		
		_layoutMngr.managePathway(id);
		_viewMngr.manageModel(id);
		_systemMngr.manageModel(id);
	}
	
	public void unmanagePathway(ModelID i_iModelID){
		// Models are released in a different order from manageModel, starting with the view.
		_viewMngr.unmanageModel(i_iModelID);
		_layoutMngr.unmanagePathway(i_iModelID);
		_graphMngr.unmanageModel(i_iModelID);
		_systemMngr.unmanageModel(i_iModelID);
	}

	public void setProperty(String i_sKey, String i_sVal) {
		_settings.setProperty(i_sKey, i_sVal);
	}
	
	public String getProperty(String i_sKey) {
		return _settings.getProperty(i_sKey);
	}
	
	public static void main(String[] args) {
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
        Properties prop = System.getProperties ( );  
        // Values passed as -Dproxy.host and -Dproxy.port replace these defaults, and they are set
        // before the Application starts.
        prop.put ( "http.proxyHost", System.getProperty("proxy.host", "proxy.example") );  
        prop.put ( "http.proxyPort", System.getProperty("proxy.port", "8080") );  
        
		new Application(args);
	}


	public AnalyzerSettings getSettings() {
		return _settings;
	}

	/**
	 * Proposes the directory stored under key, or "." if none is stored, plus defFilename; e.g.
	 * "/data" and "a.txt" give "/data/a.txt". LOAD opens an Open dialog and any other operation a
	 * Save dialog. On approval the parent directory is stored under key and the full path is
	 * returned; otherwise the result is null.
	 */
	public static String getFilename(OutputUtilities.OperationType op, Component parent,
			AnalyzerSettings settings, String key, String defFilename) {

		File f;
		JFileChooser jfc = new JFileChooser();
		File def = new File(settings.getProperty(key, ".") + "/" + defFilename);

		jfc.setSelectedFile(def);
		
		int res;
		if (op.equals(OutputUtilities.OperationType.LOAD)){ 
			res = jfc.showOpenDialog(parent);
		} else {
			res = jfc.showSaveDialog(parent);
		}
				
		if (res == JFileChooser.APPROVE_OPTION) {
			f = jfc.getSelectedFile();
			settings.setProperty(key, f.getParent());
			return f.getPath();
		}
		
		return null;
	}
	
	/**
	 * Works like the overload above, but the chooser only lists files that match the given
	 * extensions under the given description.
	 */
	public static String getFilename (OutputUtilities.OperationType op, Component parent,
			AnalyzerSettings settings, String key, String defFilename, String i_sFilterName, String[] i_sFilterArr){

		ExampleFileFilter eff = new ExampleFileFilter(i_sFilterArr, i_sFilterName);
		
		File f;
		JFileChooser jfc = new JFileChooser();
		jfc.setFileFilter(eff);
		File def = new File(settings.getProperty(key, ".") + "/" + defFilename);

		jfc.setSelectedFile( def);
		
		int res;
		if (op.equals(OutputUtilities.OperationType.LOAD)){ 
			res = jfc.showOpenDialog(parent);
		} else {
			res = jfc.showSaveDialog(parent);
		}
		
		if (res == JFileChooser.APPROVE_OPTION) {
			f = jfc.getSelectedFile();
			settings.setProperty(key, f.getParent());
			return f.getPath();
		}
		return null;

	}
	
}
