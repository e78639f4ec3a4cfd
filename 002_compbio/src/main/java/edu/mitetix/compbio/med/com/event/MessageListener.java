package edu.mitetix.compbio.med.com.event;

/**
 * The interface to be used by modules wishing to be notified on messages sent
 * using an event generator of type {@link MessageSource }.
 * 
 * @see MessageSource
 * @see MessageEvent
 */
public interface MessageListener {
    /**
     * Notify this listener about the message
     * 
     * @param e
     *            the message event to notify about
     */
    public void messageGenerated(MessageEvent e);
}
