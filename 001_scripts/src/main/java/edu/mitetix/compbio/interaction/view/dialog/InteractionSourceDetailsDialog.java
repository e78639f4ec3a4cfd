/*
 * A modal editor for a single InteractionSource. It wraps an InteractionSourceDetailsPanel that
 * shows the source's current field values. Apply writes the edited text back into that same object
 * and closes; Cancel closes and leaves the object untouched. Callers see the result through the
 * object they passed in, since the dialog returns no value.
 */
package edu.mitetix.compbio.interaction.view.dialog;

import edu.mitetix.compbio.interaction.InteractionSource;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;

/**
 * Given a default interaction source, set or create an interaction source.
 * 
 * 
 */
public class InteractionSourceDetailsDialog extends JDialog
{
	/**
	 * Parent frame
	 */
	Frame _owner = null;

	/**
	 * Interaction source panel
	 */
	InteractionSourceDetailsPanel _panel = null;

	public InteractionSourceDetailsDialog(Frame owner, InteractionSource defSource)
	{
		super(owner, "Interaction source details", true);
		_owner = owner;

		// The panel keeps defSource and later changes it in place.
		_panel = new InteractionSourceDetailsPanel(owner, defSource);

		// layout other components
		getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
		getContentPane().add(_panel);

		// add buttons
		JButton btnSave = new JButton("Apply", new ImageIcon(this.getClass().getResource("/images/Check.png")));
		btnSave.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent event)
			{
				// updateSource must run before dispose, while the panel's text fields still hold
				// the user's edits.
				_panel.updateSource();
				dispose();
			}
		});
		JButton btnCancel = new JButton("Cancel", new ImageIcon(this.getClass().getResource("/images/Delete.png")));
		btnCancel.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent event)
			{
				dispose();
			}
		});

		Box boxButtons = new Box(BoxLayout.X_AXIS);
		boxButtons.add(btnSave);
		boxButtons.add(btnCancel);

		getContentPane().add(boxButtons);

		// pack must come first, because getSize below is only meaningful once the layout has sized
		// the dialog.
		pack();

		// Place dialog centered
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension mySize = getSize();
		// Centers the dialog on the screen. With a 1920-pixel-wide screen and a 400-pixel dialog,
		// x = (1920 - 400) / 2 = 760.
		setLocation((screenSize.width - mySize.width) / 2, (screenSize.height - mySize.height) / 2);
	}
}
