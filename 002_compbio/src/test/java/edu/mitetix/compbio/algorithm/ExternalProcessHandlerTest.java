package edu.mitetix.compbio.algorithm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.mitetix.compbio.events.AlgoOutputEvent;
import edu.mitetix.compbio.events.AlgoOutputListener;

import java.util.ArrayList;

import org.junit.Test;

public class ExternalProcessHandlerTest {

	/** Without a log file (as FuncAnalAlgo calls it), output lines still reach the listeners. */
	@Test
	public void outputReachesListenersWithoutLogFile() throws Exception {
		final ArrayList<String> seen = new ArrayList<String>();
		ArrayList<AlgoOutputListener> listeners = new ArrayList<AlgoOutputListener>();
		listeners.add(new AlgoOutputListener() {
			public void onOutput(AlgoOutputEvent event) {
				seen.add(event.getText());
			}
		});
		Process prcs = Runtime.getRuntime().exec(new String[] {"sh", "-c", "echo done"});
		ExternalProcessHandler handler = new ExternalProcessHandler(prcs);
		handler.setOutStreamListeners(listeners);
		handler.setNumberOfStreamReadTrials(1);
		assertTrue(handler.monitor(null));
		assertEquals("[done]", seen.toString());
	}

	/** Output larger than a pipe holds, written while the error stream is open, is read meanwhile. */
	@Test(timeout = 30000)
	public void largeOutputWhileErrorStreamIsOpen() throws Exception {
		Process prcs = Runtime.getRuntime().exec(new String[] {"sh", "-c", "echo started >&2; i=0; "
				+ "while [ $i -lt 10 ]; do printf '%8000s\\n' x; i=$((i+1)); done; echo finished >&2"});
		ExternalProcessHandler handler = new ExternalProcessHandler(prcs);
		handler.setNumberOfStreamReadTrials(10);
		assertTrue(handler.monitor(null));
	}
}
