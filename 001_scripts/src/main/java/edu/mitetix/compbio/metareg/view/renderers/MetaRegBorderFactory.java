/*
 * Builds a Swing titled border with its title text drawn in blue, so that the toolbars' grouped
 * sections share one look.
 */
package edu.mitetix.compbio.metareg.view.renderers;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.border.TitledBorder;

/**
 * Creates titled borders with a blue title.
 */
public class MetaRegBorderFactory {

	public static TitledBorder createTitledBorder (String title) {
		TitledBorder b = BorderFactory.createTitledBorder(title);
		b.setTitleColor(Color.BLUE);
		return b;
	}
}
