/*
 * Swing list that shows a PathwayComponentsList in an etched border. setModel refuses any other
 * ListModel type, and getToolTipText always returns null, so no tooltips appear.
 */
package edu.mitetix.compbio.med.biology;

import java.awt.event.MouseEvent;

import javax.swing.JList;
import javax.swing.ListModel;
import javax.swing.border.EtchedBorder;

/**
 * The PathwayComponentsListView view displays a PathwayComponentsList.
 * @see edu.mitetix.compbio.med.biology.PathwayComponentsList
 */
public class PathwayComponentsListView extends JList {
	
	public PathwayComponentsListView(PathwayComponentsList model) {
		// The superclass is called directly because the parameter type already guarantees the
		// model type.
		super.setModel(model);
		setBorder(new EtchedBorder());
	}
	
	public void setModel(ListModel model) {
		if(!(model instanceof PathwayComponentsList)) {
			throw new IllegalArgumentException("model must be a ConditionsList.");
		}
		super.setModel(model);
	}

	public String getToolTipText(MouseEvent event) {
		return null;
	}


}
