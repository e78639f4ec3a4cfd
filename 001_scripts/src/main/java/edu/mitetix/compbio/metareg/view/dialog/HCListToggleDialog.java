/*
 * Tool window that shows the hidden-components list view of the current model frame.
 * adjustToModelFrame swaps in that frame's view with its header hidden, or leaves the content
 * empty for a null frame.
 */
package edu.mitetix.compbio.metareg.view.dialog;

import edu.mitetix.compbio.metareg.view.HiddenComponentsListView;
import edu.mitetix.compbio.metareg.view.ModelFrame;

import java.awt.BorderLayout;
import java.awt.Frame;

public class HCListToggleDialog
		extends ToggleDialog {

	public HCListToggleDialog(Frame owner){
		super(owner, "MetaReg - Hidden Components List");
		setSize(250, 300);
	}

	public void adjustToModelFrame(ModelFrame frame){
		getContentPane().removeAll();
		if(frame != null){
			HiddenComponentsListView view = frame.getHiddenComponentsListView();
			view.setHeaderVisibility(false);
			getContentPane().add(view,BorderLayout.CENTER);
		}
		validate();
		repaint();
	}

}
