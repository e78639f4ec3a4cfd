/*
 * Draws a horizontal position ruler for the range startPos to endPos, mapping each position to
 * scale pixels, with the range starting leftMargins pixels from the left. Labels are spaced
 * spaceInRuler units apart and counted from position zero in both directions, with small ticks
 * every unitsPerSmallGap units. Zero gets its own mark and the text zeroPosLabel.
 */
package edu.mitetix.compbio.gui.display;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JPanel;

public class RulerPanel extends JPanel 
{
	private static final int DEFAULT_HEIGHT = 40;
	private final int MINIMAL_SPACE = 50;
	private final int MINIMAL_SCALE = 1;
	private final int PREF_RIGHT_MARGINS = 30;
	private final Color DEFAULT_BG = Color.WHITE;
	private int startPos, endPos, leftMargins, scale;
	private String zeroPosLabel = "0";
	private int unitsPerSmallGap = 10;
	
	public RulerPanel(int inFrom, int inTo, int inLeftMarg, int inScale) 
	{
		super();
		startPos = inFrom;
		endPos = inTo;
		leftMargins = inLeftMarg;
		scale = inScale;
		// Any scale below 1 is raised to 1. setScale ignores such values, so scale stays at least
		// 1.
		if (scale < MINIMAL_SCALE) { scale = MINIMAL_SCALE; } 
	}
	
	public Dimension getPreferredSize()
	{
		// Width needed for the whole range plus both margins. For example, a range of 150 at scale
		// 2 with a left margin of 20 gives 300 + 20 + 30 = 350.
		int width = scale*(endPos-startPos) + leftMargins + PREF_RIGHT_MARGINS;
		return new Dimension(width, DEFAULT_HEIGHT);
	}	
	
	public void setScale(int inZoom)
	{
		if (inZoom < MINIMAL_SCALE) { return; } 
		scale = inZoom;
	}
	
	public void setRange(int inFrom, int inTo)
	{
		startPos = inFrom;
		endPos = inTo;
	}
	
	public void setZeroPosLabel(String inLabel)
	{
		zeroPosLabel = inLabel;
	}
	
	public void paint(Graphics g)
	{
		super.paint(g);
		int fontSize = g.getFont().getSize();
		
		int height = getHeight();
		int width = getWidth();
		
		//start/end pos lines
		int horizLinePos = height/3;
		int textPos = horizLinePos + 20;
		int rightEdge = leftMargins + scale*(endPos - startPos);
		// x pixel for position zero. With leftMargins 20, startPos -100, scale 2 this is 220, and
		// rightEdge is 20 + 2*150 = 320.
		int zeroPos = leftMargins - scale*startPos;
		int pos;
		g.drawLine(leftMargins, horizLinePos, rightEdge, horizLinePos);
		g.drawLine(leftMargins, horizLinePos-5, leftMargins, horizLinePos+5);
		g.drawLine(rightEdge, horizLinePos-5, rightEdge, horizLinePos+5);

		//mark zero line (if we have upstream sequence)
		if (zeroPos >= leftMargins)
		{
			g.drawLine(zeroPos, horizLinePos-5, zeroPos, horizLinePos+5);
			// The text is shifted left by one and a half font sizes so that it sits roughly
			// centred under the tick.
			g.drawString(zeroPosLabel, zeroPos- (int)(1.5*fontSize), 
					textPos);
		}
		
		//rulers
		int baseLoc;
		int spaceInRuler = MINIMAL_SPACE;
		int smallLinePos;
		
		//enlarge space between ruler labels if needed
		while (scale*spaceInRuler < MINIMAL_SPACE)
		{
			spaceInRuler = spaceInRuler*2;
		}
		
		//calculate space between ruler labels, in pixels
		int pxlsSpaceInRuler = spaceInRuler*scale;
		int pxlSmallSpace = unitsPerSmallGap*scale;
		
		//TODO: consider using a default 'beginning' of sequence, and add offset 
		baseLoc = 0 - spaceInRuler;
		pos = zeroPos - pxlsSpaceInRuler;
		// Walks leftward from zero, one label step at a time, while still inside the margin. In
		// the example, pixel 120 is labeled -50 and pixel 20 is labeled -100. Small ticks every 20
		// pixels fill each step to the right of its label, which also covers the step that ends at
		// zero.
		while (pos >= leftMargins)
		{
			g.drawLine(pos, horizLinePos-5, pos, horizLinePos+5);
			//mark vertical lines
			smallLinePos = pos;
			while (smallLinePos < pos + pxlsSpaceInRuler)
			{
				g.drawLine(smallLinePos, horizLinePos-2, smallLinePos, horizLinePos+2);
				smallLinePos+=pxlSmallSpace;
			}
			g.drawString(baseLoc + "", pos 
					- (int)(1.5*fontSize), textPos);
			pos = pos - pxlsSpaceInRuler;
			baseLoc = baseLoc - spaceInRuler;
		}
		baseLoc = 0 + spaceInRuler;
		pos = zeroPos + pxlsSpaceInRuler;
		// When the range starts after zero, zeroPos is left of the margin, so this loop steps
		// forward to the first label inside the ruler. For example, startPos 120, scale 1, margin
		// 20 gives zeroPos -100, and pos moves -50, 0, 50 with baseLoc 150, which is exactly where
		// position 150 is drawn.
		while (pos < leftMargins)
		{
			pos = pos + pxlsSpaceInRuler;
			baseLoc = baseLoc + spaceInRuler;
		}
		while (pos <= rightEdge)
		{
			g.drawLine(pos, horizLinePos-5, pos, horizLinePos+5);
			//mark vertical lines
			smallLinePos = pos;
			// Small ticks here run leftward from each label and stop at the left margin, so the
			// partial step before the first label is filled only up to the ruler's start.
			while (smallLinePos > pos - pxlsSpaceInRuler && smallLinePos >= leftMargins)
			{
				g.drawLine(smallLinePos, horizLinePos-2, smallLinePos, horizLinePos+2);
				smallLinePos-=pxlSmallSpace;
			}
			g.drawString(baseLoc + "", pos 
					- (int)(1.5*fontSize), textPos);
			pos = pos + pxlsSpaceInRuler;
			baseLoc = baseLoc + spaceInRuler;
		}
	}


}
