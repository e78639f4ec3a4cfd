/*
 * Checked exception whose four constructors only hand their message and cause arguments on to
 * Exception.
 */
package edu.mitetix.compbio.expression.exceptions;

public class IndexOutOfRangeException extends Exception {

	private static final long serialVersionUID = 1L;

	public IndexOutOfRangeException() {
	}

	public IndexOutOfRangeException(String message) {
		super(message);
	}

	public IndexOutOfRangeException(String message, Throwable cause) {
		super(message, cause);
	}

	public IndexOutOfRangeException(Throwable cause) {
		super(cause);
	}

}
