package edu.mitetix.compbio.algorithm;

import edu.mitetix.compbio.events.AlgoOutputEvent;
import edu.mitetix.compbio.events.AlgoOutputListener;
import edu.mitetix.compbio.io.IOMgr;
import edu.mitetix.compbio.io.IOStorage;
import edu.mitetix.compbio.util.Flag;
import edu.mitetix.compbio.util.MemoryTracker;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.File;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Abstract class of algorithms. Implements basic functionality of algorithms,
 * such as interfaces for variable input, temporary files deletion etc.
 *
 */
public abstract class Algorithm {
	protected IOMgr input;
	protected String errMsg = "";
	protected ArrayList<AlgoOutputListener> outStreamListeners;
	protected ArrayList<String> tempFileNames;
	protected Flag cancelled;
	protected static final String OP_CANCELLED = "Operation cancelled";
	
	/**
	 * The subclass's defineInputConstraints runs here, after input exists but before the
	 * subclass's own field initializers and constructor body have run.
	 */
	public Algorithm() {
		outStreamListeners = new ArrayList<AlgoOutputListener>();
		tempFileNames = new ArrayList<String>();
		cancelled = new Flag(false);
		
		input = new IOMgr();
		defineInputConstraints();
	}
	
	protected boolean preRun(){
		return true;
	}
	
	/**
	 * Defines constraints on the parameter members of the algorithm
	 */
	protected abstract void defineInputConstraints();
	
	protected MemoryTracker memTrace;
	
	/**
	 * Subclasses call this first and stop on false. The base version only extracts input and runs
	 * preRun.
	 */
	public boolean operate() {
		boolean res = extractInput();
				
		if (!res) {
			errMsg = "Algorithm input problem encountered";
			return false;
		}
		
		boolean preRunStatus = preRun();
		return preRunStatus;
	}
	
	public void registerOutStreamListener(AlgoOutputListener inListener) {
		// Duplicates are detected with equals, so each listener gets one call per event.
		if (outStreamListeners.contains(inListener))
			// No need to register the same listener twice
			return;

		outStreamListeners.add(inListener);
	}

	public void unregisterOutStreamListener(AlgoOutputListener inListener) {
		if (!outStreamListeners.contains(inListener)) {
			return;
		}

		outStreamListeners.remove(inListener);
	}

	/**
	 * Returns the description and value of all parameters of the algorithm
	 * @return an ArrayList of values, each of them in the format
	 *         "description: value" where description is a parameter's
	 *         description, and value is its value
	 */
	public ArrayList<String> getInfo() {
		ArrayList<String> res = new ArrayList<String>();
		String sup;
		String[] entries = input.getEntryNames();

		for (int i = 0; i < entries.length; i++) {
			sup = entries[i] + ": ";
			// An entry with a null value is listed as "name: " with nothing after it.
			Object val = input.getVal(entries[i]);
			if (val != null) {
				if (val.getClass().isArray()) {
					Object[] elems = new Object[Array.getLength(val)];
					for (int j = 0; j < elems.length; j++) {
						elems[j] = Array.get(val, j);
					}
					sup += Arrays.toString(elems);
				} else {
					sup += val.toString();
				}
			}
			res.add(sup);
		}
		return res;
	}

	/**
	 * Listeners are called in registration order on the caller's thread.
	 */
	protected void fireOutStreamText(String inText) {
		ArrayList<AlgoOutputListener> listeners = new ArrayList<AlgoOutputListener>(outStreamListeners);
		int numOfListeners = listeners.size();
		AlgoOutputListener listener;
		AlgoOutputEvent event;

		event = new AlgoOutputEvent(inText);
		for (int i = 0; i < numOfListeners; i++) {
			listener = listeners.get(i);
			listener.onOutput(event);
		}
	}

	public IOStorage getInputStorage() {
		return input;
	}

	public String getErrMsg() {
		return errMsg;
	}

	/**
	 * Extracts IO information, using IOMgr to retrieve the parameter values,
	 * and sets them to the corresponding internal members.
	 * @return true if IO extraction is complete and successful, and false otherwise.
	 */
	protected abstract boolean extractInput();

	/**
	 * Stops at the first failure and keeps the list unchanged, so the remaining entries are not
	 * deleted. The list is cleared only after every entry is removed.
	 */
	protected boolean deleteTmpFiles() {
		int tmpFileNum = tempFileNames.size();

		for (int i = 0; i < tmpFileNum; i++) {
			String name = (new String(tempFileNames.get(i)));
			File file = new File(name);
			if (file.isDirectory() && !OutputUtilities.deleteDir(file)) {
				fireOutStreamText("Failed deleting directory " + name);
				return false;
			}
			if (!file.delete()) {
				fireOutStreamText(" Failed deleting temporary file: " + name);
				return false;
			}

		}
		tempFileNames = new ArrayList<String>();
		return true;

	}

	/**
	 * Copies every entry from inInput and always returns true.
	 */
	public boolean setInputValues(IOStorage inInput) {
		String[] entries = inInput.getEntryNames();
		for (int i = 0; i < entries.length; i++) {
			input.setParamVal(entries[i], inInput.getVal(entries[i]));
		}

		return true;
	}

	/**
	 * Returns the cancelled flag.
	 * @return the cancelled flag.
	 */
	public Flag getCancelledFlag() {
		return this.cancelled;
	}

	public void setMemTrace(MemoryTracker memTrace) {
		this.memTrace = memTrace;
	}
	
	
}
