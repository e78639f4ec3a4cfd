package edu.mitetix.compbio.util;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class ProgressManagerTest {

	/** A manager reused after a cancelled task (reset at the start of the next one) runs it. */
	@Test
	public void resetAfterCancelStartsUncancelled() {
		ProgressManager progMan = new ProgressManager();
		progMan.cancelProgress();
		progMan.resetProgress();
		assertFalse(progMan.isCancelled());
	}
}
