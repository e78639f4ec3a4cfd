package edu.mitetix.compbio.med.com.event;

/**
 * A structured, simple message containing only text.
 * 
 * @see Message
 * @see MessageListener
 * @see MessageEvent
 */
public class MessageText implements Message {
	private String _message;

	public MessageText(String msg) {
		_message = msg;
	}

	/**
	 * Returns the text exactly as given, so a null message gives null.
	 */
	public String toString() {
		return _message;
	}
}
