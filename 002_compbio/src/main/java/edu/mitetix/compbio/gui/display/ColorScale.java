/*
 * Legend panel that draws a column of colored squares, each with a text label to its right, inside
 * a one-pixel border, with an optional heading above and one optional line of text below.
 * getPreferredSize and paint use the same row pitch, square size plus spacing, so the preferred
 * height fits the drawn rows.
 */
package edu.mitetix.compbio.gui.display;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JPanel;

public class ColorScale extends JPanel
{
	
	private Color[] colors;

	private String[] labels;

	private static final int SQUARE_SIZE = 15;

	private static int SIDE_MARGINS = 10;

	/**
	 * Per-instance top margin, raised by 20 in the constructor when a heading exists so the
	 * heading fits above the first square.
	 */
	private int TOP_MARGINS = 10;

	private String heading;

	private String additionalText;

	private int spacing;

	private Color bgColor = Color.WHITE;

	public ColorScale(Color[] inColors, String[] inLabels, String inHeading, String inAdditionalText, int inSpacing)
	{
		this.spacing = inSpacing;

		// Negative spacing is clamped to 0.
		if (this.spacing < 0)
			this.spacing = 0;

		this.colors = inColors;
		this.labels = inLabels;
		this.additionalText = inAdditionalText;
		heading = inHeading;

		if (heading != null && !heading.equals(""))
		{
			TOP_MARGINS += 20;
		}
	}

	@Override
	public Dimension getPreferredSize()
	{
		int extra = 0;

		if (additionalText != null)
			extra = 20;

		// Example: 4 colors, spacing 5, a heading and extra text give 4*20 + 2*30 + 20 = 160
		// pixels high; width is fixed at 200.
		return new Dimension(200, colors.length * (SQUARE_SIZE + spacing) + 2 * TOP_MARGINS + extra);
	}

	public void updateBgColor(Color inBgColor)
	{
		bgColor = inBgColor;
	}

	@Override
	public void paint(Graphics g)
	{
		// The background is set on each paint, before super.paint fills it, so updateBgColor takes
		// effect on the next repaint.
		setBackground(bgColor);
		super.paint(g);

		// Get the dimension of the whole panel
		int scaleHeight = getHeight();
		int scaleWidth = getWidth();

		// Draw the border of the scale and write the heading, if exists
		g.setColor(Color.black);
		g.drawRect(1, 1, scaleWidth - 2, scaleHeight - 2);

		if (heading != null && !heading.equals(""))
		{
			g.drawString(heading, SIDE_MARGINS, TOP_MARGINS - 3);
		}

		// Draw each item in the legend
		for (int i = 0; i < colors.length; i++)
		{
			g.setColor(Color.BLACK);
			g.drawRect(SIDE_MARGINS, TOP_MARGINS + (i) * (SQUARE_SIZE + spacing), SQUARE_SIZE, SQUARE_SIZE);
			g.setColor(colors[i]);
			g.fillRect(SIDE_MARGINS + 1, TOP_MARGINS + 1 + (i) * (SQUARE_SIZE + spacing), SQUARE_SIZE - 1, SQUARE_SIZE - 1);
		}

		// Draw the label beside each color
		g.setColor(Color.black);
		for (int i = 0; i < labels.length; i++)
		{
			// The baseline works out to TOP_MARGINS + i*(SQUARE_SIZE+spacing) + 13, two pixels
			// above the bottom of square i; labels are counted separately from colors.
			g.drawString(labels[i], SIDE_MARGINS + SQUARE_SIZE + 10, (i + 1) * (SQUARE_SIZE + spacing) + TOP_MARGINS - spacing - 2);
		}

		// If exists, write additional line of text
		if (additionalText != null)
		{
			// The extra text sits one row pitch below the last label's row.
			g.drawString(additionalText, SIDE_MARGINS, (labels.length + 1) * (SQUARE_SIZE + spacing) + TOP_MARGINS);
		}
	}
}
