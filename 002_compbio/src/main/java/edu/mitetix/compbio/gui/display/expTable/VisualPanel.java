package edu.mitetix.compbio.gui.display.expTable;

import edu.mitetix.compbio.gui.display.DisplayPanel;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

/**
 * Basic visualize panel. Any object that can be drawn on a panel must implement
 * the methods that are declared here.
 * 
 * 
 */

public abstract class VisualPanel extends DisplayPanel {

	/**
	 * Holds one listener only.
	 */
	ActionListener actionListener = null;

	/**
	 * Paints the Component
	 * 
	 * @param g
	 *            the graphics element
	 */
	@Override
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
	}

	/**
	 * Some drawings are able to fit to panel size. This code defines the fit
	 * method
	 */
	public abstract void fitToFrame();

	/**
	 * Intelligent zoom in
	 */
	public abstract void zoomIn();

	/**
	 * Intelligent zoom out
	 */
	public abstract void zoomOut();

	/**
	 * Resets the images to its original zoom and location
	 */
	public abstract void reset();

	/**
	 * specific printing procedures for specific drawings
	 */
	public abstract void printPicture();

	/**
	 * Gets the buffered image of the entire profile picture for
	 * printing/viewing/saving
	 * 
	 * @return the buffered image of this visual panel
	 */
	public BufferedImage getBufferedImage() {
		// A panel not yet laid out has size 0, and BufferedImage rejects a width or height of 0.
		int w = this.getWidth();
		int h = this.getHeight();
		BufferedImage thumbImage = new BufferedImage(w, h,
				BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics2D = thumbImage.createGraphics();
		graphics2D.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
				RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		// Paints the whole component, children included, into the image instead of the screen.
		this.paint(graphics2D);
		graphics2D.dispose();
		return thumbImage;
	}

	/**
	 * Adds an action listener to the class
	 * 
	 * @param l
	 *            the new/change/remove listener
	 */
	public void addActionListener(ActionListener l) {
		// Replaces any earlier listener rather than adding another.
		actionListener = l;
	}

	/**
	 * Erases the existing action listener
	 */
	public void removeActionListener() {
		actionListener = null;
	}

	/**
	 * Processes a new action event
	 * 
	 * @param e
	 *            the event
	 */
	public void processEvent(ActionEvent e) {
		// With no listener the event is silently dropped.
		if (actionListener != null)
			actionListener.actionPerformed(e);

	}

}
