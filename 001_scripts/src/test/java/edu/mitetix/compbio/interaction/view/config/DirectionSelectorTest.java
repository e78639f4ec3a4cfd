/*
 * Checks that getDirection of a selector built with true returns the DysregulationDirection just
 * set as its selected item.
 */
package edu.mitetix.compbio.interaction.view.config;

import static org.junit.Assert.assertEquals;

import edu.mitetix.compbio.interaction.finders.degas.DegasFinder;

import org.junit.BeforeClass;
import org.junit.Test;

public class DirectionSelectorTest {

	@BeforeClass
	public static void headless() {
		// Set before the selector is built, so Swing runs without a display.
		System.setProperty("java.awt.headless", "true");
	}

	@Test
	public void getDirectionReturnsTheSelectedDirection() {
		DirectionSelector sel = new DirectionSelector(true);
		sel.setSelectedItem(DegasFinder.DysregulationDirection.DOWN);
		assertEquals(DegasFinder.DysregulationDirection.DOWN, sel.getDirection());
	}
}
