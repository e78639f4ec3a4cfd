package edu.mitetix.compbio.gui.display.expTable;

import static org.junit.Assert.assertEquals;

import java.awt.Color;

import org.junit.Test;

/**
 * The intensity factor scales the red-green shades, as the colour handlers set it from a
 * percentage.
 */
public class GradientColorRangeTest {

	/** A factor of one half gives half-bright ends, not black. */
	@Test
	public void fractionalFactorScalesTheShades() {
		GradientColorRange range = new GradientColorRange("Expression", 1, -1f, 1f, GradientColorMethod.RED_GREEN);
		range.setFactor(0.5);
		assertEquals(new Color(127, 0, 0), range.getColor(1f));
		assertEquals(new Color(0, 127, 0), range.getColor(-1f));
	}
}
