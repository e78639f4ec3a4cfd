package edu.mitetix.compbio.metareg.system;

import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.parsers.RegNetParser;
import edu.mitetix.compbio.metareg.Application;
import edu.mitetix.compbio.metareg.model.Model;
import edu.mitetix.compbio.metareg.model.ModelID;
import edu.mitetix.compbio.metareg.model.ModelParser;
import edu.mitetix.compbio.metareg.model.inter.InteractionModelFactory;
import edu.mitetix.compbio.metareg.prediction.results.PredictionResultsSet;
import edu.mitetix.compbio.metareg.prediction.results.ResultsParser;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.util.OutputUtilities;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * Acts as a bridge between the data being processed and the files containing
 * that information. It is used mainly for loading and saving files, but also
 * for linking the currently open pathways and the actual file names.
 */
class FilesHandler {

	public static final String SHARP_PATHWAY_FILE_EXTENSION = "sharp";

	private Application _applic;
	private HashMap _filesMap = new HashMap();
	private HashMap _monitorsMap = new HashMap();
	private boolean _threadFinished = false;
	private Thread _importThread = null;

	public FilesHandler(Application applic) {
		_applic = applic;
	}

	/**
	 * After this, any call that uses either map throws NullPointerException.
	 */
	public void shutDown() {
		_monitorsMap = null;
		_filesMap = null;
	}

	/**
	 * Stores the ID in the files map with no file mapped yet and starts a
	 * changes monitor for it. Throws an IllegalArgumentException if the ID is
	 * null or if the ID is already present in the files map.
	 */
	public void manageModel(ModelID id) {
		if (id == null) {
			throw new IllegalArgumentException("ID is null and cannot be used.");
		}
		if (_filesMap.containsKey(id)) {
			throw new IllegalArgumentException(
					"PathwayID is already present in the files mapping.");
		}
		// A null value means the model has no file yet; getFilename and getFullFilename return
		// null for it.
		_filesMap.put(id, null);
		// touchFile and isFileTouched require this monitor, so it is created as soon as the ID is
		// managed.
		restartPathwayMonitor(id);
	}

	/**
	 * Removes the ID from the files map. Throws an IllegalArgumentException if
	 * the ID is null or if the ID is not present in the files map.
	 */
	public void unmanageModel(ModelID id) {
		if (id == null) {
			throw new IllegalArgumentException("ID is null and cannot be used.");
		}
		if (!_filesMap.containsKey(id)) {
			throw new IllegalArgumentException(
					"PathwayID is not present in the files mapping.");
		}
		// The monitor is removed together with the file entry so the two maps keep the same keys.
		_monitorsMap.remove(id);
		_filesMap.remove(id);
	}

	/**
	 * Returns all the pathway IDs that are currently being managed.
	 */
	public Set getAllModelIDs() {
		// This is the map's live key set, so it changes as models are managed and unmanaged.
		return _filesMap.keySet();
	}

	/**
	 * Returns the full filename associated with the pathway in play, null if
	 * it's a new pathway being edited for the first time.
	 */
	public String getFullFilename(ModelID id) {
		File f = (File) _filesMap.get(id);
		return f == null ? null : f.getAbsolutePath();
	}

	/**
	 * Returns the filename associated with the pathway in play, null if it's a
	 * new file being edited for the first time.
	 */
	public String getFilename(ModelID id) {
		File f = (File) _filesMap.get(id);
		return f == null ? null : f.getName();
	}

	public void newFile() {
		// loading info from the user
		Vector details = _applic.getViewManager().getModelInfo("", "", null);
		// A null result ends the method without creating a model.
		if (details == null) {
			return;
		}
		String sModelName = (String) details.get(0);
		String sAuthor = (String) details.get(1);
		Species species = (Species) details.get(2);

		Model pathway = _applic.getGraphManager().createNewModel();
		if (pathway != null) {
			pathway.setName(sModelName);
			pathway.setAuthor(sAuthor);
			pathway.setSpecies(species);
			_applic.manageModel(pathway);

			ModelID id = pathway.getID();
			// The new model is marked as changed so that closing it prompts to save.
			touchFile(id);
			_applic.getViewManager().getModelFrame(id).refreshTitle();
		}
	}

	public ModelID openFile() {
		return importFile();
	}

	public ModelID importNetwork() {
		return null;
	}

	/**
	 * Provides a file chooser for the user to select a pathway file and opens
	 * the file.
	 */
	public ModelID importFile() {

		String path = Application.getFilename(OutputUtilities.OperationType.LOAD,
				_applic.getViewManager().getMainWindow(),
				_applic.getSettings(), "MetaReg.ModelsPath", "",
				"MetaReg model", new String[] { "txt", "model" });

		if (path == null)
			return null;
		// The suffix check is case-sensitive and needs more than four characters, so "a.zip" is
		// refused but ".ZIP" files are not.
		if ((path.length() > 4)
				&& (path.substring(path.length() - 4, path.length())
						.equals(".zip"))) {
			_applic
					.getViewManager()
					.showErrorMessageDialog(
							"Importing model",
							"You are trying to load a session .zip file instead of a model - using the Load Session option in the main menu for this purpose.");
			return null;
		}
		return importFile(path);
	}

	public ModelID importFile(String filename) {
		return importFile(new File(filename));
	}

	/**
	 * Opens the given file. If the file is already open, it is brought to the
	 * front.
	 */
	private ModelID importFile(File f) {
		if (f == null) {
			return null;
		}

		_applic.setProperty("MetaReg.ModelsPath", f.getPath());

		ModelID tempID = getModelIDForFile(f);
		if (tempID != null) {
			// the file is already open, so we bring it to the foreground
			_applic.getViewManager().setSelectedModelFrame(tempID);
			return tempID;
		}

		System.out.println("Opening " + f.getName());
		FileImportOperation op = new FileImportOperation(f);
		// The import runs on a separate thread while the progress dialog is shown on this one.
		_threadFinished = false;
		_importThread = new Thread(op);
		_importThread.start();

		_applic.getViewManager().startProgressIndeterminate();
		_applic.getViewManager().showProgressDialog("Loading model...");

		// _id is set only at the end of run(), so this is null unless the import thread has
		// already finished with a model.
		ModelID id = op.getID();
		if (id != null) {
			_filesMap.put(id, f);
			_applic.getViewManager().getModelFrame(id).refreshTitle();
		}
		return id;
	}

	class ImportProgressListener implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent e) {
			if (e.getActionCommand() == "Progress canceled") {
				// Cancelling interrupts whichever import thread was started most recently.
				_importThread.interrupt();
			}
		}
	}

	class NetworkImportOperation implements Runnable {

		private InteractionMap _im = null;
		private Set _selected = null;
		private ModelID _id = null;
		private int _extend = 0;

		NetworkImportOperation(InteractionMap im, Set selected, int extend) {
			_im = im;
			_selected = selected;
			_extend = extend;
		}

		public ModelID getID() {
			return _id;
		}

		@Override
		public void run() {
			_applic.getViewManager().getMainWindow().validate();
			ModelParser parser = new ModelParser(_applic);
			Model model = null;
			_applic.getViewManager().setProgressTitle("Reading network...");

			RegNetParser regnetParser = new RegNetParser();

			InteractionModelFactory factory = new InteractionModelFactory();
			model = factory.constructModel(_selected, _im, 3, "mRNA", _extend);

			if (model == null) {
				_applic.getViewManager().showFileNotOpenedDialog();
				_id = null;
			} else {
				_applic.getViewManager().setProgressTitle("Rendering model...");
				// The model is shown and registered with the application only when it was built
				// successfully; otherwise _id stays null.
				model.showModel();
				_applic.getViewManager().setProgressTitle(
						"Initiating managers...");
				_applic.manageModel(model);

				ModelID id = model.getID();
				_id = id;
			}
			_applic.getViewManager().stopProgressIndeterminate();
			_applic.getViewManager().hideProgressDialog();
			_threadFinished = true;
		}

		private void terminateOnError() {
			_applic.getViewManager().stopProgressIndeterminate();
			_applic.getViewManager().hideProgressDialog();
		}
	}

	class FileImportOperation implements Runnable {

		private File _f = null;
		private ModelID _id = null;

		FileImportOperation(File f) {
			_f = f;
		}

		public ModelID getID() {
			return _id;
		}

		@Override
		public void run() {
			_applic.getViewManager().getMainWindow().validate();
			ModelParser parser = new ModelParser(_applic);
			Model model = null;
			_applic.getViewManager().setProgressTitle("Reading file...");
			try {
				model = parser.read(_f);
			} catch (Exception exp) {
				_applic.getViewManager().showErrorMessageDialog(
						"Importing file", exp.getMessage());
				exp.printStackTrace();
			}
			// Parse errors are shown and logged above, and the model stays null, so the not-opened
			// dialog appears as well.
			if (model == null) {
				_applic.getViewManager().showFileNotOpenedDialog();
				_id = null;
			} else {
				_applic.getViewManager().setProgressTitle("Rendering model...");
				model.showModel();
				_applic.getViewManager().setProgressTitle(
						"Initiating managers...");
				_applic.manageModel(model);

				ModelID id = model.getID();
				_id = id;
			}
			_applic.getViewManager().stopProgressIndeterminate();
			_applic.getViewManager().hideProgressDialog();
			_threadFinished = true;
		}

		private void terminateOnError() {
			_applic.getViewManager().stopProgressIndeterminate();
			_applic.getViewManager().hideProgressDialog();
		}
	}

	public boolean saveFile(ModelID id) {

		// determining the filename
		return exportFile(id);
	}

	public boolean exportFile(ModelID id, String filename, boolean writeData) {
		return exportFile(id, new File(filename), writeData);
	}

	/**
	 * Asks the user for a file and writes the given pathway to it. Returns
	 * false if the user cancelled; otherwise returns the result of the export.
	 */
	public boolean exportFile(ModelID id) {

		// Determine the filename to use for saving
		if (id == null) {
			throw new IllegalArgumentException("Illegal pathway ID.");
		}

		String path = getFilename(id);
		if (path == null)
			path = "";

		path = Application.getFilename(OutputUtilities.OperationType.SAVE, _applic
				.getViewManager().getMainWindow(), _applic.getSettings(),
				"MetaReg.ModelsPath", path, "MetaReg model", new String[] {
						"txt", "model" });

		if (path == null)
			return false;

		return exportFile(id, path, true);
	}

	public boolean saveSession() {

		String path = Application.getFilename(OutputUtilities.OperationType.SAVE, _applic
				.getViewManager().getMainWindow(), _applic.getSettings(),
				"MetaReg.ModelsPath", "session.zip", "MetaReg session",
				new String[] { "zip" });

		if (path == null)
			return false;

		// Each model adds one row: ID, number of result sets, then each set's name. For example,
		// model m1 with sets a and b gives "m1\t2\ta\tb" and the entries m1.model, m1.0.results
		// and m1.1.results.
		String contentsFile = "ModelID\t# of results\n";
		ModelParser mp = new ModelParser(_applic);
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(path);
			ZipOutputStream out = new ZipOutputStream(fos);
			for (ModelID id : _applic.getGraphManager().getAllModelIDs()) {
				Model model = _applic.getGraphManager().getModel(id);
				out.putNextEntry(new ZipEntry(id.toString() + ".model"));
				BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(
						out));
				mp.write(bw, model, true);
				bw.flush();
				out.closeEntry();

				// writing the results
				int count = 0;

				// The count comes from size() while the names come from getSets(); loadSession
				// expects both to describe the same sets.
				contentsFile += id.toString() + "\t"
						+ model.getResultsManager().size();
				ResultsParser rp = new ResultsParser(model);
				for (PredictionResultsSet irs : model.getResultsManager()
						.getSets()) {
					out.putNextEntry(new ZipEntry(id.toString() + "." + count
							+ ".results"));
					BufferedWriter bwResults = new BufferedWriter(
							new OutputStreamWriter(out));
					rp.write(bwResults, irs);
					bwResults.flush();
					contentsFile += "\t" + irs.getName();
					count++;
				}
				contentsFile += "\n";
			}
			// contents.txt must be the last entry, because loadSession stops reading models when
			// it reaches it.
			out.putNextEntry(new ZipEntry("contents.txt"));
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(out));
			bw.write(contentsFile);
			bw.flush();
			out.closeEntry();

			out.close();
		} catch (Exception e) {
			e.printStackTrace();
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
				new File(path).delete();
			}
			_applic.getViewManager().showErrorMessageDialog(
					"Saving session",
					"Error saving session:" + e.getMessage());
			return false;
		}

		return true;
	}

	public boolean loadSession() {

		String path = Application.getFilename(OutputUtilities.OperationType.LOAD, _applic
				.getViewManager().getMainWindow(), _applic.getSettings(),
				"MetaReg.ModelsPath", "", "MetaReg session",
				new String[] { "zip" });

		if (path == null)
			return false;
		// Only paths longer than four characters are checked; shorter paths go straight to
		// loadSession.
		if ((path.length() > 4)
				&& (!path.substring(path.length() - 4, path.length())
						.equals(".zip"))) {
			_applic.getViewManager().showErrorMessageDialog("Importing model",
					"You are trying to load a model file instead of a session .zip file");
			return false;
		}

		boolean res = false;
		String err = "";
		try {
			res = loadSession(path);
		} catch (Exception exp) {
			res = false;
			err = exp.getMessage();
			exp.printStackTrace();
		}
		// This method returns true even when loading fails; failures are reported only through the
		// dialog.
		if (res == false)
			_applic
					.getViewManager()
					.showErrorMessageDialog(
							"Loading session",
							"Error loading session!"
									+ ((err.equals("")) ? ""
											: ("Error message:" + err)));
		return true;
	}

	public boolean loadSession(String filename) throws IOException {
		// Reading the contents
		String[][] table = null;
		// Two passes are needed because contents.txt is written last, yet its table must be known
		// before any model entry can be paired with its result sets.
		ZipInputStream in = new ZipInputStream(new FileInputStream(filename));
		ZipEntry entry;
		try {
			entry = in.getNextEntry();
			// The first pass only looks for contents.txt; all other entries are skipped.
			while (entry != null) {
				String zipEntryName = entry.getName();
				if (zipEntryName.equals("contents.txt")) {
					BufferedReader br = new BufferedReader(
							new InputStreamReader(in));
					table = OutputUtilities.readStringTable(br, true);
				}
				System.out.println("Reading " + zipEntryName);
				entry = in.getNextEntry();
			}
		} finally {
			in.close();
		}

		// A zip without contents.txt is rejected before any model is created.
		if (table == null)
			throw new IllegalStateException(
					"The file is not a proper MetaReg session file - does not contain a contents.txt");

		Map<String, Integer> idMap = new HashMap<String, Integer>();
		for (int k = 0; k < table.length; k++)
			idMap.put(table[k][0], k);

		// Reading models
		int modelCount = 0;
		ModelParser mp = new ModelParser(_applic);
		in = new ZipInputStream(new FileInputStream(filename));
		try {
			entry = in.getNextEntry();
			while (entry != null) {
				String zipEntryName = entry.getName();
				// Reaching contents.txt ends the pass, so any entry after it is never read.
				if (zipEntryName.equals("contents.txt"))
					break;

				// ZipInputStream reports end of stream at the end of the current entry, so this reader
				// sees only this model's entry.
				BufferedReader br = new BufferedReader(new InputStreamReader(in));
				Model model = mp.read(br);
				// Rows are matched to models by position, not by ID: the n-th model entry uses row n.
				// A non-numeric count throws NumberFormatException.
				int resultsCount = Integer.parseInt(table[modelCount][1]);
				ResultsParser rp = new ResultsParser(model);
				for (int k = 0; k < resultsCount; k++) {
					entry = in.getNextEntry();
					// Result set names start at column 2, in the same order as the numbered .results
					// entries.
					String name = table[modelCount][2 + k];

					BufferedReader brResults = new BufferedReader(
							new InputStreamReader(in));
					PredictionResultsSet irs = rp.read(brResults);
					irs.setName(name);
					model.getResultsManager().addResultsSet(irs);
				}
				model.showModel();
				_applic.manageModel(model);

				modelCount++;
				entry = in.getNextEntry();
			}
		} finally {
			in.close();
		}

		return true;
	}

	/**
	 * Writes the model to the given file and links the file to the model.
	 * Returns true if the model was written; returns false if no file is
	 * given.
	 */
	private boolean exportFile(ModelID id, File f, boolean writeData) {
		_applic.setProperty("MetaReg.ExpressionPath", f.getPath());
		if (f == null) {
			return false;
		}
		// The file is linked to the model before writing, so the mapping exists even if writing
		// throws.
		_filesMap.put(id, f);
		ModelParser mp = new ModelParser(_applic);
		mp.write(f, _applic.getGraphManager().getModel(id), writeData);
		// A fresh monitor replaces the old one after each save, resetting the model's change
		// tracking.
		restartPathwayMonitor(id);
		_applic.getViewManager().getModelFrame(id).refreshTitle();

		return true;
	}

	/**
	 * Lets the user select which file to save to and returns it. Returns null
	 * if the user cancels.
	 */
	private File selectFileForSaving(ModelID id) {
		// The loop repeats until a usable file is chosen. 'No' on the overwrite dialog asks again,
		// and cancelling returns null.
		while (true) {
			File f = _applic.getViewManager().getFileForSaving(
					_applic.getViewManager().getModelFrame(id).getTitle());

			if (f == null) {
				return null;
			}
			ModelID linkedID = getModelIDForFile(f);
			if (linkedID != null) {
				// A file already linked to this same model is accepted without asking about
				// overwriting.
				if (linkedID.equals(id)) {
					return f;
				}
				// the file is already being used by another pathway
				_applic.getViewManager().showFileIsInUseDialog();
				continue;
			}

			// if we've arrived this far, then the current file name isn't used
			// by any other pathway
			if (!f.exists()) {
				// the file doesn't exist, so save it to this name
				return f;
			}

			// the file exists
			int result = _applic.getViewManager().showFileOverwriteDialog();
			if (result == JOptionPane.YES_OPTION) {
				return f;
			}
			if (result == JOptionPane.CANCEL_OPTION) {
				return null;
			}
			// the user hit 'no' - we continue with the loop
		}
	}

	/**
	 * Closes the given file, prompting to save if needed. Returns true if the
	 * file closed successfully, or false if the user hit 'cancel' or saving
	 * failed.
	 */
	public boolean closeFile(ModelID id) {

		if (!saveBeforeClosing(id)) {
			return false;
		}
		_applic.unmanagePathway(id);
		return true;
	}

	/**
	 * If the pathway was changed, asks the user if he wants to save and saves
	 * it if necessary. Returns false if the user hit 'cancel', closed the
	 * dialog or saving failed; otherwise returns true.
	 */
	private boolean saveBeforeClosing(ModelID id) {
		if (id == null) {
			throw new IllegalArgumentException("Illegal pathway ID.");
		}

		if (isFileTouched(id)) {
			int userSelection = _applic.getViewManager()
					.showSaveBeforeClosingDialog();
			if (userSelection == JOptionPane.CANCEL_OPTION
					|| userSelection == JOptionPane.CLOSED_OPTION
					|| (userSelection == JOptionPane.YES_OPTION && !saveFile(id))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Closes all open files, prompting to save if needed. Returns true if all
	 * the files closed successfully, or false if the user hit 'cancel' or
	 * saving failed.
	 */
	public boolean closeAllFiles() {
		Iterator i;
		ModelID id;

		Set IDs = getAllModelIDs();
		i = IDs.iterator();
		// The iterator is recreated after every close because closeFile can remove the ID from the
		// live key set, which would invalidate the old iterator.
		while (i.hasNext()) {
			id = (ModelID) i.next();
			_applic.getViewManager().setSelectedModelFrame(id);
			// The loop stops at the first file that fails or is cancelled; files closed before it
			// stay closed.
			if (!closeFile(id)) {
				return false;
			}
			IDs = getAllModelIDs();
			i = IDs.iterator();
		}
		return true;
	}

	/**
	 * Indicates that the file has been changed in some way that needs to be
	 * saved.
	 */
	public void touchFile(ModelID id) {
		ModelChangesMonitor monitor;

		if (id == null) {
			throw new IllegalArgumentException("ID is null and cannot be used.");
		}
		if (!_monitorsMap.containsKey(id)) {
			throw new IllegalArgumentException(
					"PathwayID is not present in the monitors mapping.");
		}
		monitor = (ModelChangesMonitor) _monitorsMap.get(id);
		monitor.changeOccurred();
	}

	/**
	 * Returns true if the file has been touched (i.e., modified in some meaning
	 * way).
	 */
	private boolean isFileTouched(ModelID id) {
		ModelChangesMonitor monitor;

		// Every managed ID has a monitor, so a missing one means the ID was never managed here.
		monitor = (ModelChangesMonitor) _monitorsMap.get(id);
		if (monitor == null) {
			throw new IllegalStateException("No monitor found for file...");
		}
		return monitor.isChanged();
	}

	/**
	 * If the file is being managed by the FilesMap, returns the pathway ID
	 * being linked to the specified file, else null.
	 *
	 * Returns null if the file is not being managed.
	 */
	private ModelID getModelIDForFile(File f) {
		Set keys;
		Iterator i;
		ModelID id = null;
		File mappedFile;

		// This is only a quick check. The loop below is still needed to find which key holds the
		// file.
		if (!_filesMap.containsValue(f)) {
			return null;
		}

		keys = _filesMap.keySet();
		i = keys.iterator();
		while (i.hasNext()) {
			id = (ModelID) i.next();
			mappedFile = (File) _filesMap.get(id);
			// New models are mapped to null until saved, so they must be skipped here.
			if (mappedFile != null) {
				// File.equals compares path names, so two different spellings of the same file do
				// not match.
				if (mappedFile.equals(f)) {
					return id;
				}
			}
		}
		return null;
	}

	private void restartPathwayMonitor(ModelID id) {
		Model model = _applic.getGraphManager().getModel(id);

		ModelChangesMonitor monitor = new ModelChangesMonitor(model,
				_applic.getViewManager().getModelFrame(id));
		_monitorsMap.put(id, monitor);
	}

	private class waitDialog extends JDialog {
		waitDialog(Frame frame) {
			super(frame, "Wait Dialog", true);
			getContentPane().add(
					new JLabel("Please wait while the model loads..."));
			setSize(150, 50);
		}
	}

}
