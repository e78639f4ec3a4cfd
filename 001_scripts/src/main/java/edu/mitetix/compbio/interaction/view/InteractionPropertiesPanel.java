/*
 * Gives the inherited text properties panel a pale yellow background, setting it on both the inner
 * text pane and the panel itself and making each opaque so the colour is actually painted.
 */
package edu.mitetix.compbio.interaction.view;

import edu.mitetix.compbio.med.util.property.TextualPropertiesDescriptionPanel;

import java.awt.Color;

/**
 * A pane that displays information about an interaction
 */
public class InteractionPropertiesPanel extends TextualPropertiesDescriptionPanel
{
	private static final Color bgColor = new Color(255,255,200);
	
	public InteractionPropertiesPanel() {
		super();
	}

	@Override
	protected void initComponents() {
		super.initComponents();
		_propertiesTextPane.setBackground(bgColor);
		_propertiesTextPane.setOpaque(true);
		super.setBackground(bgColor);
		super.setOpaque(true);
	}
}
