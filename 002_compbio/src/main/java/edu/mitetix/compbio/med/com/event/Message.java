package edu.mitetix.compbio.med.com.event;

/**
 * An empty interface that represents an object that can be transmitted
 * throughout the module in a {@link MessageEvent}.
 * 
 * @see MessageListener
 * @see MessageEvent
 */
public interface Message {
}
