/*
 * Checked exception with only the implicit no-argument constructor.
 */
package edu.mitetix.compbio.expression.exceptions;

public class InputMissmatchException extends Exception {

	private static final long serialVersionUID = 1L;

}
