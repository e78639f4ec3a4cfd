package edu.mitetix.compbio.med.com.util;

import edu.mitetix.compbio.med.com.event.MessageEvent;
import edu.mitetix.compbio.med.com.event.MessageListener;

import java.io.Writer;

/**
 *
 * A Simple implementation of the MessageListener interface.
 * MessagesLogger logs all incoming messages to a selected 
 * Writer, whether it is a FileWriter or a Writer of some 
 * other origin.
 *
 */

public class MessagesLogger implements MessageListener {
    
    /**
     * Creates a new MessagesLogger.
     *
     * @param out The Writer to which the MessagesLogger will output the 
     *            incoming messages.
     */
    public MessagesLogger(Writer out) {
        // The writer is never closed by this class.
        _writer = out;
    }
    
    /**
     * From MessageListener.
     *
     * @param me Message from the MessageSource.
     */
    public void messageGenerated(MessageEvent me) {
        // Each message is flushed at once. Write errors go to stderr, and the message is dropped
        // instead of being thrown back to the source.
        try {
            _writer.write(me.getMessage().toString());
            _writer.write('\n');
            _writer.flush();
        } catch (Exception e) {
            System.err.println("Cannot output received message to writer.");
        }
    }
    
    Writer _writer;
}
