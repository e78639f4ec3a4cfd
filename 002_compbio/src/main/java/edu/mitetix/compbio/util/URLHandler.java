package edu.mitetix.compbio.util;

import il.ac.mitetix.med.util.browser.Browser;

/**
 * Opens URLs in the system browser, handing on to the browser package.
 */
public class URLHandler {

	public static void displayURL(String url) {
		Browser.displayURL(url);
	}
}
