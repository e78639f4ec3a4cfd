package edu.mitetix.compbio.util;

import il.ac.mitetix.med.util.browser.Browser;

import java.io.IOException;

/**
 * Opens URLs in the system browser, handing on to the browser package.
 */
public class URLHandler {

	/**
	 * A URL that could not be handed to the system is only printed.
	 */
	public static void displayURL(String url) {
		try {
			Browser.displayURL(url);
		} catch (IOException exp) {
			exp.printStackTrace();
		}
	}
}
