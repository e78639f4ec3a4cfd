package edu.mitetix.compbio.util;

import java.awt.Color;

/**
 * A palette of well-separated colors, used one per label or pattern in order.
 */
public class Colors {

	public static final Color[] COLOR_ARR = {
		Color.RED, Color.BLUE, new Color(0, 160, 0), Color.ORANGE, Color.MAGENTA,
		Color.CYAN, new Color(128, 0, 128), new Color(160, 82, 45), Color.PINK, new Color(128, 128, 0),
		new Color(0, 128, 128), new Color(255, 215, 0), new Color(0, 0, 128), new Color(128, 0, 0),
		new Color(154, 205, 50), new Color(255, 127, 80), new Color(70, 130, 180), Color.GRAY,
		new Color(210, 105, 30), Color.BLACK
	};
}
