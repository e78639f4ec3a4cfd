package edu.mitetix.compbio.metareg.view.dialog;

import edu.mitetix.compbio.metareg.view.ModelFrame;

import java.awt.Frame;

import javax.swing.JDialog;

/**
 * Non-modal dialog that the main window shows and hides with a toggle action. The main window
 * calls adjustToModelFrame whenever the selected model frame changes, with null when none is
 * left.
 */
public abstract class ToggleDialog
		extends JDialog {

	public ToggleDialog(Frame owner, String title) {
		super(owner, title, false);
	}

	/**
	 * Makes the dialog's content follow the given frame. A null frame means no model is selected.
	 */
	public abstract void adjustToModelFrame(ModelFrame frame);
}
