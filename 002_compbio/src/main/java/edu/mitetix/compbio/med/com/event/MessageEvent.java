package edu.mitetix.compbio.med.com.event;

/**
 * An object representing an event of a message generation by some interested
 * component.
 * 
 * @see MessageSource
 * @see MessageListener
 */
public class MessageEvent {
	/**
	 * The component sending the notification
	 */
	private Object _source;

	/**
	 * The message
	 */
	private Message _message;

	/**
	 * Create a new message event.
	 * 
	 * @param m
	 *            the message object generated
	 * @param src
	 *            the generator. Usually, but not necessarily, this is an
	 *            instance of {@link MessageSource} representing the source
	 *            component itself. Nevertheless, a non-sending representative
	 *            can be used as well if necessary.
	 */
	public MessageEvent(Message m, Object src) {
		// The message comes first and the source second; both are stored as given, without checks.
		_message = m;
		_source = src;
	}

	public Object getSource() {
		return _source;
	}

	public Message getMessage() {
		return _message;
	}
}
