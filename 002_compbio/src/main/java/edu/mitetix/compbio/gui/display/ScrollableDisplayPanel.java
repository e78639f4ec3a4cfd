/*
 * Display panel that wraps a given scroll pane and reports that pane's preferred size as its own.
 */
package edu.mitetix.compbio.gui.display;

import java.awt.Dimension;

import javax.swing.JScrollPane;

public class ScrollableDisplayPanel extends DisplayPanel 
{
	private JScrollPane pane;
	
	public ScrollableDisplayPanel(JScrollPane inPane)
	{
		super();
		pane = inPane;
		add(pane);
		Dimension prefSize = getPreferredSize();
		setPreferredSize(prefSize);
	}
	
	public JScrollPane getPane()
	{
		return pane;
	}
	
	public Dimension getPreferredSize()
	{
		return pane.getPreferredSize();
	}
	
	
}
