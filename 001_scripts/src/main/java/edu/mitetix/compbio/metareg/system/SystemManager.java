package edu.mitetix.compbio.metareg.system;

import edu.mitetix.compbio.metareg.Application;
import edu.mitetix.compbio.metareg.model.ModelID;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.Set;

/**
 * This class provides the functionality of managing actions to the system.
 * For performing their jobs controllers use this class.
 * Actions such as opening files, management of open files, side-effects Actions.
 */
public class SystemManager {
	/**
	 * Relative path, resolved against the process working directory; both loadConfiguration and
	 * saveConfiguration use it.
	 */
	public static final String PROPERTIES_FILE = "ini/metareg.ini";
	private Application _applic;
	private FilesHandler _filesHandler;
	
	/**
	 * Creates a new instance of SystemManager.
	 */
	public SystemManager(Application applic) {
		this._applic = applic;
		_filesHandler = new FilesHandler(this._applic);
	}

	/**
	 * Shutdown may go on only if every open file was closed. False means a close was declined, and
	 * nothing else is released.
	 */
	public boolean prepareForShutdown() {
		if (!closeAllFiles())
			return false;

		return true;
	}
	
	public void saveConfiguration(Properties props) {
		try (FileOutputStream out = new FileOutputStream(PROPERTIES_FILE)) {
			// The second argument is written as a header comment line. On IOException only a
			// message is printed, so the caller cannot tell that saving failed.
			props.store(out, "Metareg Settings");
		}
		catch(IOException exp) {
			System.err.println("Error writing ini settings file");
		}
	}

	public void loadConfiguration(Properties props) {
		try (FileInputStream in = new FileInputStream(PROPERTIES_FILE)) {
			// If the file cannot be opened, props keep the entries they already had and only a
			// message is printed.
			props.load(in);
		}
		catch(IOException exp) {
			System.err.println("Error reading ini settings file");
		}
	}

	/**
	 * Releases all kept resources.
	 */
	public void shutDown() {
		System.out.println("SystemManager is quitting...");
		// Every delegating method below throws NullPointerException after this, so call it only
		// once shutdown is final.
		_filesHandler = null;
		_applic = null;
	}

	public void manageModel(ModelID id) {
		_filesHandler.manageModel(id);
	}
	
	public void unmanageModel(ModelID id) {
		_filesHandler.unmanageModel(id);
	}
	
	public Set getAllModelIDs() {
		return _filesHandler.getAllModelIDs();
	}
	
	/**
	 * To be called upon a File|New command.
	 */
	public void newFile() {
		_filesHandler.newFile();
	}
	
	public String getFullFilename(ModelID id) {
		return _filesHandler.getFullFilename(id);
	}

	public String getFilename(ModelID id) {
		return _filesHandler.getFilename(id);
	}

	/**
	 * To be called upon an "Open" situation.
	 */
	public void openFile() {
		_filesHandler.openFile();
	}
	
	/**
	 * To be called upon a Save situation.
	 */
	public boolean saveFile(ModelID id) {
		return _filesHandler.saveFile(id);
	}

	public boolean saveFileAs(ModelID id) {
		return false;
	}

	public void importFile(String filename) {
		 _filesHandler.importFile(filename);
	}

	public void importFile() {
		_filesHandler.importFile();
	}

	public void importNetwork() {
		_filesHandler.importNetwork();
	}

	public boolean exportFile(ModelID id) {
		return _filesHandler.exportFile(id);
	}

	public boolean exportFile(ModelID id, String filename, boolean writeData) {
		return _filesHandler.exportFile(id, filename, writeData);
	}

	
	/**
	 * Closes a file with the specified ModelID. Takes care of the display to the user.
	 * @param id The file to close.
	 * @return true is operation succeeded, false if the user wasn't satisifed with the operation.
	 */
	public boolean closeFile(ModelID id) {
		return _filesHandler.closeFile(id);
	}
	
	public boolean closeAllFiles() {
		return _filesHandler.closeAllFiles();
	}
	
	/**
	 * Updates items that need updating, for a full project representation.
	 * @param id Identifier to the model to refresh links for.
	 */
	public void touchFile(ModelID id) {
		_filesHandler.touchFile(id);
	}
	
	/**
	 * To be called upon a user request for saving a session. 
	 */
	public void saveSession() {
		_filesHandler.saveSession();
	}

	/** 
	 * To be called upon a user request for loading a session.
	 */
	public void loadSession() {
		_filesHandler.loadSession();
	}
	
}
