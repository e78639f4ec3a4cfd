/*
 * Checks that an IOMgr copy owns its parameter values and definitions. Setting a value or adding a
 * boolean parameter on the copy leaves the original with value 1 and a single entry.
 */
package edu.mitetix.compbio.io;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class IOMgrTest {

	@Test
	public void copyKeepsItsOwnValuesAndDefinitions() {
		IOMgr mgr = new IOMgr();
		mgr.setIntegerParam("n", 0, 10, true);
		mgr.setParamVal("n", 1);
		IOMgr copy = (IOMgr) mgr.getCopy();
		copy.setParamVal("n", 2);
		copy.setBooleanParam("b", false);
		assertEquals(Integer.valueOf(1), mgr.getIntVal("n"));
		assertEquals(1, mgr.getEntryNames().length);
		assertEquals(Integer.valueOf(2), copy.getIntVal("n"));
	}
}
