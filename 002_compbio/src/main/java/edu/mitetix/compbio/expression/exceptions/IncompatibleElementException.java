/*
 * Checked exception offering all four usual constructors, each passing its message and cause
 * straight to Exception.
 */
package edu.mitetix.compbio.expression.exceptions;

public class IncompatibleElementException extends Exception {

	private static final long serialVersionUID = 1L;

	public IncompatibleElementException() {
	}

	public IncompatibleElementException(String message) {
		super(message);
	}

	public IncompatibleElementException(String message, Throwable cause) {
		super(message, cause);
	}

	public IncompatibleElementException(Throwable cause) {
		super(cause);
	}

}
