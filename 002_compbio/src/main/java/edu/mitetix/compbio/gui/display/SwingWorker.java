package edu.mitetix.compbio.gui.display;

import javax.swing.SwingUtilities;

/**
 * Runs a task on its own thread. Subclasses put the work in construct(), which runs on the
 * worker thread once start() is called, and may override finished(), which then runs on the
 * event dispatch thread. get() waits for the result of construct().
 */
public abstract class SwingWorker {

	private Object _value;
	private Thread _thread;
	private boolean _done = false;

	/**
	 * The work, run on the worker thread. Its result is returned by get().
	 */
	public abstract Object construct();

	/**
	 * Called on the event dispatch thread after construct() has returned. Does nothing by
	 * default.
	 */
	public void finished() {
	}

	public SwingWorker() {
		_thread = new Thread(new Runnable() {
			public void run() {
				Object value = null;
				try {
					value = construct();
				} finally {
					// Even if construct() fails, get() is released (with null) and finished() runs.
					setValue(value);
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							finished();
						}
					});
				}
			}
		});
	}

	/**
	 * Starts the worker thread. A worker runs once.
	 */
	public void start() {
		_thread.start();
	}

	/**
	 * Interrupts the worker thread, e.g. to stop a construct() that sleeps or waits.
	 */
	public void interrupt() {
		_thread.interrupt();
	}

	/**
	 * Waits until construct() has returned and gives its result. Returns null if the calling
	 * thread is interrupted while waiting.
	 */
	public synchronized Object get() {
		while (!_done) {
			try {
				wait();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return null;
			}
		}
		return _value;
	}

	private synchronized void setValue(Object value) {
		_value = value;
		_done = true;
		notifyAll();
	}
}
