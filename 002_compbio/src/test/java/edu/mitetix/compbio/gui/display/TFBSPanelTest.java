package edu.mitetix.compbio.gui.display;

import static org.junit.Assert.assertEquals;

import edu.mitetix.compbio.ds.Promoter;

import org.junit.Test;

/**
 * The displayed range is widened to whole ruler steps of 50 around the promoters.
 */
public class TFBSPanelTest {

	/** A promoter from -123 to 120 is shown from -150 to 150. */
	@Test
	public void rangeIsRoundedOutToStepsOf50() throws Exception {
		TFBSPanel panel = new TFBSPanel();
		panel.addPromoter(new Promoter("g1", null, -123, 120));
		assertEquals(-150, panel.getStartPos());
		assertEquals(150, panel.getEndPos());
	}
}
