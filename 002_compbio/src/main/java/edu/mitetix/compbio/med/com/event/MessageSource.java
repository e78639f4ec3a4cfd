package edu.mitetix.compbio.med.com.event;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * A default implementation for components that can notify about some messages
 * that occurred inside them.
 * 
 * @see Message
 * @see MessageListener
 * @see MessageEvent
 */
public class MessageSource {

	/**
	 * A list of message listeners
	 */
	private Set _listeners = new HashSet();

	/**
	 * Create a new message source
	 */
	public MessageSource() {
	}

	/**
	 * Add a listener to message events
	 */
	public void addMessageListener(MessageListener cl) {
		// A hash set: adding the same listener twice registers it once.
		_listeners.add(cl);
	}

	/**
	 * Remove a listener from message events
	 */
	public void removeMessageListener(MessageListener cl) {
		_listeners.remove(cl);
	}

	/**
	 * Notify all listeners about a message
	 * 
	 * @param e
	 *            the message event
	 */
	public void fireMessageEvent(MessageEvent e) {
		Iterator i = null;

		/*
		 * Iterate over a copy of the listeners' set in order to prevent
		 * concurrent modification
		 */
		Set s = new HashSet(_listeners);

		// A listener removed by a callback still receives the current message, since the snapshot
		// already holds it.
		for (i = s.iterator(); i.hasNext();) {
			MessageListener ml = (MessageListener) i.next();
			ml.messageGenerated(e);
		}
	}
}
