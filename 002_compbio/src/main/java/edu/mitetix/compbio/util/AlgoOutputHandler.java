package edu.mitetix.compbio.util;

import edu.mitetix.compbio.events.AlgoOutputEvent;
import edu.mitetix.compbio.events.AlgoOutputListener;

import java.util.ArrayList;

/**
 * Used when the text outputs should be written to a listener. <br>
 * Any method that directs the outputs should subscribe listener.
 * 
 */
public class AlgoOutputHandler {
		private ArrayList<AlgoOutputListener> outStreamListeners;
	
		/**
		 * Constructs Listeners stream.
		 */
		public AlgoOutputHandler(ArrayList<AlgoOutputListener> inListeners) {
			// Keeps the caller's list, so registrations made through either reference are shared.
			outStreamListeners = inListeners;
		}
		
		public AlgoOutputHandler() {
			outStreamListeners = new ArrayList<AlgoOutputListener>();
		}
	
		/**
		 * Adds listener if not already in list.
		 * @param inListener
		 */
		public void registerOutStreamListener (AlgoOutputListener inListener)
		{
			// Duplicates are refused, so a listener receives each event once.
			if(!outStreamListeners.contains(inListener))
				outStreamListeners.add(inListener);	
		}
	
		/**
		 * Removes listener.
		 * @param inListener
		 */
		public void unregisterOutStreamListener(AlgoOutputListener inListener)
		{
			if (outStreamListeners.contains(inListener))
				outStreamListeners.remove(inListener);
		}
		
		/**
		 * Fires a stream text to all listeners.
		 * @param inText
		 */
		public void fireOutStreamText (String inText) 
		{
			// The list is copied once, so a listener added during dispatch is not called for this
			// text.
			ArrayList<AlgoOutputListener> listeners = new ArrayList<AlgoOutputListener>(outStreamListeners);
			int numOfListeners = listeners.size();
			// All listeners receive the same event object.
			AlgoOutputEvent event = new AlgoOutputEvent(inText);
			
			for (int i=0; i<numOfListeners; i++)
			{
				AlgoOutputListener listener_i = listeners.get(i);			
				listener_i.onOutput(event);
			}
		}		
}
