/*
 * Runs an external process to completion and reads both of its output streams, returning whether
 * it succeeded. monitor first waits a bounded number of 500 ms polls for each stream to show data.
 * It hands the error stream to a background thread and drains the output stream on the calling
 * thread until the process exits. Lines go to the console in debug mode, to an optional log file
 * and, unless silenced, through fireOutStreamText to the listeners. The shared Flag is checked
 * between polls, and once it is set the process is destroyed and monitor returns false.
 */
package edu.mitetix.compbio.algorithm;

import edu.mitetix.compbio.events.AlgoOutputEvent;
import edu.mitetix.compbio.events.AlgoOutputListener;
import edu.mitetix.compbio.util.Flag;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Runs an external process to completion, reading its error stream in the background while it
 * reads its output stream. Lines go to the console, an optional log file and the listeners, and
 * the shared Flag is polled for cancellation.
 */
public class ExternalProcessHandler {
	
	public final static int DEBUG_MODE = 0;
	public final static int RELEASE_MODE = 1;
	/**
	 * Replaced by setCancelled, so the caller and this handler poll the same Flag object; the
	 * default one starts false.
	 */
	private Flag cancelled = new Flag(false);
	private ArrayList outStreamListeners;
	/**
	 * When true, lines still reach the console and the log file but are not passed to the
	 * listeners.
	 */
	private boolean silence = false;
	
	Process prcs;
	/**
	 * Each trial is one 500 ms sleep, so the default of 30 allows up to 15 seconds of waiting per
	 * stream before reading goes ahead anyway.
	 */
	int numOfStreamReadTrials = 30;
	int mode = DEBUG_MODE;
		
	public ExternalProcessHandler (Process inPrcs) {
		super();
		prcs = inPrcs;
	}

	protected void fireOutStreamText(String inText) {
		if (outStreamListeners == null) {
			return;
		}
		// Iterates over a copy, so a listener that adds or removes listeners inside onOutput does
		// not disturb this loop; every listener receives the same event object.
		ArrayList listeners = new ArrayList(outStreamListeners);
		int numOfListeners = listeners.size();
		AlgoOutputEvent event = new AlgoOutputEvent(inText);
		for (int i = 0; i < numOfListeners; i++) {
			AlgoOutputListener listener_i = 
				(AlgoOutputListener) listeners.get(i);
			listener_i.onOutput(event);
		}
	}
	
	public void setNumberOfStreamReadTrials (int inNum) {
		numOfStreamReadTrials = inNum;
	}
	
	/**
	 * Returns true only when the process exits with status 0 and no cancellation was seen; any
	 * exception is printed and gives false. A null outFileName means nothing is logged to a file.
	 */
	public boolean monitor (String outFileName) {
		FileWriter out = null;
		try {
			if (outFileName != null) {
				out = new FileWriter(outFileName);
			}
			InputStream is = prcs.getInputStream();
			
			InputStream es = prcs.getErrorStream();
			
			InputStreamReader isr = 
				new InputStreamReader(is);
			
			InputStreamReader esr = 
				new InputStreamReader(es);
			
			
			BufferedReader outBr = 
				new BufferedReader(isr);
		
			BufferedReader errBr = 
				new BufferedReader(esr);
			
			int i = 0;
			// If the trials run out with nothing ready, no reader thread is started and the error
			// stream is touched only after a nonzero exit.
			while (i < numOfStreamReadTrials && !errBr.ready()) {
				if (cancelled.getValue()) {
					System.out.println("process cancelled");
					prcs.destroy();
					return false;
				}
				if (mode == DEBUG_MODE) {
					System.out.println("waiting for err stream");
				}
				if (out != null) {
					out.write("waiting for err stream\n");
				}
				Thread.sleep(500);
				i++;
	    	}
			
	     	Thread errThread = null;
	     	if (errBr.ready()) {
	    		if (mode == DEBUG_MODE) {
	    			System.out.println("reading err stream:");
	    		}
	    		if (out != null) {
	    			out.write("reading err stream:\n");
	    		}
	    		// The error stream is read in the background until the process closes it, so the
	    		// output stream below is read meanwhile and cannot fill up and block the process.
	    		final FileWriter errOut = out;
	    		errThread = new Thread() {
	    			public void run() {
	    				try {
	    					String nextLine;
	    					while((nextLine = errBr.readLine()) != null) {
	    						if (nextLine == null) {
	    							continue;
	    						}
	    						if (mode == DEBUG_MODE) {
	    							System.out.println(nextLine);
	    						}
	    						if (errOut != null) {
	    							errOut.write(nextLine + "\n");
	    						}
	    						if (!silence) {
	    							fireOutStreamText(nextLine);
	    						}
	    					}
	    				} catch (IOException ioe) {
	    					ioe.printStackTrace();
	    				}
	    			}
	    		};
	    		errThread.start();
			}
	     	
	     	System.out.println("input stream bfr ready? " + outBr.ready());
			
	     	i = 0;
	     	// Same bounded wait as for the error stream; running out of trials does not skip the
	     	// read loop below.
	     	while (i < numOfStreamReadTrials && !outBr.ready()) {
	     		if (cancelled.getValue()) {
		    		prcs.destroy();
		    		return false;
		    	}
	     		if (mode == DEBUG_MODE) {
	     			System.out.println("waiting for input stream");
	     		}
		    	if (out != null) {
		    		out.write("waiting for input stream\n");
		    	}
		    	Thread.sleep(500);
		    	i++;
	     	}
	     	if (mode == DEBUG_MODE) {
	    		System.out.println("reading input stream:");
	    	}
	     	if (out != null) {
    			out.write("reading input stream:\n");
    		}
	     	
	     	
	     	// Reads the output lines that are ready on each 500 ms pass and leaves once the process
	     	// has exited or the flag is set.
	     	while (!cancelled.getValue()) { //reading input stream of external process
	     		String nextLine;
	     		Thread.sleep(500);
	     		while(outBr.ready()) {
	     			nextLine = outBr.readLine();
					if (nextLine == null) {
						continue;
					}
					if (out != null) {
		     			out.write(nextLine + "\n");
					}
					if (!silence) {
						fireOutStreamText(nextLine);
					}
	     		}
	     	
	     		// -1000 marks a process still running, since exitValue throws
	     		// IllegalThreadStateException until the process has ended.
	     		int exitValue = -1000;
	     		try {
	     			exitValue = prcs.exitValue();
	     		} catch (IllegalThreadStateException itse) {
	     			exitValue = -1000;
	     		}
	     		if (exitValue != -1000) {
	     			break;
	     		}
			}
	     	
	     	if (cancelled.getValue()) {
	     		prcs.destroy();
	     		return false;
	     	}
	     	
	     	// Joining first keeps the error thread from writing to the log file after it is closed
	     	// below.
	     	if (errThread != null) {
	     		errThread.join();
	     	}
	     	// Only when a log file is open are output lines left over after the exit copied, and
	     	// they go to the file alone, not to the listeners.
	     	if (out != null) {
	     		String nextLine;
	     		while ((nextLine = outBr.readLine()) != null) {
	     			out.write(nextLine + "\n");
	     		}
	     		out.flush();
	     		out.close();
	     	}
	     	// waitFor returns at once because the process has exited; on a nonzero status one
	     	// error line is printed, which is null if the background thread already read the
	     	// stream to its end.
	     	if (prcs.waitFor() != 0) {
				System.out.println(errBr.readLine());
				return false;
			}
			return true;
		} catch(Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			// Closing again after the close above is harmless, because closing an already closed
			// Writer has no effect.
			if (out != null) {
				try {
					out.close();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Matches either capitalisation anywhere in os.name, so a name such as "Windows" gives true; a
	 * missing property gives false.
	 */
	public static boolean isWinOS () {
		String osName = System.getProperty("os.name");
		if (osName != null && (osName.indexOf("Win")>=0||osName.indexOf("win")>=0)) {
			return true;
		}
		return false;
	}

	public void setCancelled(Flag flag) {
		this.cancelled = flag;
	}
	
	public void setOutStreamListeners (ArrayList outStreamListeners) {
		this.outStreamListeners = outStreamListeners;
	}
	
	public void setScilence (boolean inMod) {
		silence = inMod;
	}
}
