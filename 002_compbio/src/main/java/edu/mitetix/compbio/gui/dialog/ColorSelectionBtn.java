/*
 * Draws a button showing a swatch of the current color beside a small down-pointing arrow, with
 * its size fixed at 50 by 25 through the minimum, maximum and preferred sizes. setSelectedColor
 * stores the color and repaints at once through update.
 */
package edu.mitetix.compbio.gui.dialog;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Polygon;

import javax.swing.JButton;

public class ColorSelectionBtn extends JButton {

	static final int COLOR_RECT_HEIGHT = 15;

	static final int COLOR_RECT_WIDTH = 40;

	/**
	 * The current selected color 
	 */
	private Color curColor;



	public ColorSelectionBtn(Color inColor) {

		curColor = inColor;
		
		setMinimumSize(new Dimension(50,25));
		setMaximumSize(new Dimension(50,25));

	}

	public void setSelectedColor(Color inColor) {
		curColor = inColor;
		update(getGraphics());
	}

	public Color getSelectedColor() {
		return curColor;
	}

	public Dimension getPreferredSize() {
		return new Dimension(50, 25);
	}

	public void paint(Graphics g) 	{

		super.paint(g);

		int height = getHeight();
		int width = getWidth();

		// When the button is smaller than the 40 by 15 box, only the plain button is drawn.
		if (width < COLOR_RECT_WIDTH || height < COLOR_RECT_HEIGHT)
			return;

		// The box is centred; at 50 by 25, xStart and yStart are both 5.
		int xStart = (width - COLOR_RECT_WIDTH) / 2;
		int yStart = (height - COLOR_RECT_HEIGHT) / 2;

		// Draw color choice
		g.setColor(curColor);
		// The color fills the left 30 pixels, and the right 10-pixel strip holds the arrow.
		g.fillRect(xStart, yStart, COLOR_RECT_WIDTH - 10, COLOR_RECT_HEIGHT);

		g.setColor(Color.BLACK);
		g.drawRect(xStart, yStart, COLOR_RECT_WIDTH, COLOR_RECT_HEIGHT);
		g.drawRect(xStart, yStart, COLOR_RECT_WIDTH - 10, COLOR_RECT_HEIGHT);

		// Draw the little arrow to indicate choice of color
		int triangleXVals[] = new int[3];
		int triangleYVals[] = new int[3];
		// The arrow spans x offsets 32 to 38 and y offsets 5 to 8 within the box, with its tip
		// pointing down.
		triangleXVals[0] = xStart + COLOR_RECT_WIDTH - 8;
		triangleXVals[1] = xStart + COLOR_RECT_WIDTH - 5;
		triangleXVals[2] = xStart + COLOR_RECT_WIDTH - 2;
		triangleYVals[0] = yStart + 5;
		triangleYVals[1] = yStart + 8;
		triangleYVals[2] = yStart + 5;
		Polygon triangle = new Polygon(triangleXVals, triangleYVals, 3);

		g.fillPolygon(triangle);
	}

	

}
