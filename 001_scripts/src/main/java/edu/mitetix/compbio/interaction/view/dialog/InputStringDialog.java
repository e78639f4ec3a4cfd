/*
 * A modal dialog that asks the user for one line of text, pre-filled with a default value. Enter
 * or the OK button stores the field's text and closes the dialog. Escape or Cancel closes it
 * without storing anything. Because the dialog is modal, a caller can make it visible and then
 * read getSelected once it returns.
 */
package edu.mitetix.compbio.interaction.view.dialog;

import java.awt.Color;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Very simple input dialog - get a string from the user
 * 
 * 
 */
public class InputStringDialog extends JDialog
{
	private Frame _parent;

	public InputStringDialog(Frame parent, String title, String label, String defText)
	{
		// The true flag makes the dialog modal, so setVisible(true) blocks the caller until
		// closeDialog hides it.
		super(parent, title, true);
		_parent = parent;
		initComponents(label, defText);

		pack();
		setLocationRelativeTo(parent);
	}

	/**
	 * label and textfield
	 */
	private JLabel _lbl = null;

	private JTextField _txt = null;

	/**
	 * The two buttons and the enclosing panel
	 */
	private JPanel _pnlButtons = new JPanel();

	private JButton _btnOk = new JButton(new ImageIcon("images/Check.png"));

	private JButton _btnCancel = new JButton(new ImageIcon("images/Delete.png"));

	/**
	 * escape listener
	 */
	private KeyListener _escListener = null;

	/**
	 * Getter of the selected item
	 * 
	 * @return
	 */
	public String getSelected()
	{
		// Stays null when the dialog was closed by Cancel or Escape, because only applySettings
		// assigns it; an empty field yields an empty string, not null.
		return (_selected);
	}

	private void initComponents(String caption, String defText)
	{
		_escListener = new KeyListener()
		{
			public void keyPressed(KeyEvent e)
			{
				// Enter in the text field acts like the OK button. The check is on keyPressed, so
				// it fires once per key press, before the key is released.
				if (e.getKeyChar() == '\n')
				{
					applySettings();
				}
				else if (e.getKeyChar() == KeyEvent.VK_ESCAPE)
				{
					// Escape closes without touching _selected, exactly as cancelOperation does.
					closeDialog();
				}
			}

			public void keyReleased(KeyEvent e)
			{

			}

			public void keyTyped(KeyEvent e)
			{

			}

		};

		_lbl = new JLabel();
		_txt = new JTextField();
		_lbl.setLabelFor(_txt);

		_lbl.setText(caption);
		_lbl.setForeground(Color.BLUE);
		_txt.setColumns(40);
		_txt.addKeyListener(_escListener);

		// The default text is shown already filled in, so pressing Enter at once returns defText
		// unchanged.
		_txt.setText(defText);

		_btnOk.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				applySettings();
			}
		});

		_btnCancel.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				cancelOperation();
			}
		});

		_pnlButtons.setLayout(new BoxLayout(_pnlButtons, BoxLayout.X_AXIS));

		_btnOk.setToolTipText("Apply the settings");
		_pnlButtons.add(_btnOk);
		_btnCancel.setToolTipText("Cancel");
		_pnlButtons.add(_btnCancel);

		JPanel pnlPanel = new JPanel();
		pnlPanel.setLayout(new BoxLayout(pnlPanel, BoxLayout.Y_AXIS));
		pnlPanel.add(_lbl);
		pnlPanel.add(_txt);

		getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
		getContentPane().add(pnlPanel);

		getContentPane().add(_pnlButtons);
		pack();

	}

	/**
	 * selected item
	 */
	private String _selected = null;

	/**
	 * Apply the current text
	 * 
	 */
	private void applySettings()
	{
		// The text is copied before closeDialog disposes the window, so getSelected still returns
		// it afterwards.
		_selected = _txt.getText();
		closeDialog();
	}

	/**
	 * Cancel operation
	 */
	private void cancelOperation()
	{
		closeDialog();
	}

	/*
	 * Close the dialog
	 */
	private void closeDialog()
	{
		setVisible(false);
		dispose();
	}
}
