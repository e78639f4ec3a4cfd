package edu.mitetix.compbio.metareg.view.dialog;

import edu.mitetix.compbio.metareg.view.utils.SpringUtilities;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SpringLayout;

/**
 * Asks for the name under which a prediction results set is stored. The constructor shows the
 * dialog; read the result with getSetInfo after it closes.
 */
public class ResultsInfoDialog
		extends JDialog {

	private JPanel _pnlProps = new JPanel();
	private JLabel _lblName = new JLabel("Results Set Name");
	private JTextField _txtName = new JTextField();

	private JPanel _pnlButtons = new JPanel();
	private JButton _btnOk =
		new JButton(new ImageIcon(ResultsInfoDialog.class.getResource("/images/Check.png")));
	private JButton _btnCancel =
		new JButton(new ImageIcon(ResultsInfoDialog.class.getResource("/images/Delete.png")));

	/**
	 * Set only by applySettings. Cancel, Escape and the window close button leave it false, and
	 * then getSetInfo returns null.
	 */
	private boolean _okPressed = false;


	public ResultsInfoDialog(JFrame parent, boolean modal, String sDefaultName) {
		super(parent, modal);

		initComponents();

		// A null default leaves the field empty, so the fallback name of getSetName applies.
		_txtName.setText(sDefaultName);
		_txtName.selectAll();

		setLocationRelativeTo(parent);
		setVisible(true);
	}


	/**
	 * An empty name falls back to a default. Whitespace-only text is kept as it is.
	 */
	private String getSetName() {
		if (_txtName.getText().equals(""))
			return "Prediction Results";
		return _txtName.getText();
	}


	/**
	 * Returns the set name at index 0, or null unless the dialog was confirmed.
	 */
	public Vector getSetInfo() {
		if (!_okPressed)
			return null;
		Vector info = new Vector();
		info.addElement(getSetName());
		return info;
	}


	private void initComponents() {

		setTitle("Prediction Results");

		// Enter confirms and Escape cancels.
		KeyListener keyListener = new KeyListener() {
			public void keyPressed(KeyEvent e) {
				if (e.getKeyChar() == '\n')
					applySettings();
				else if (e.getKeyChar() == KeyEvent.VK_ESCAPE)
					closeDialog();
			}
			public void keyReleased(KeyEvent e) { }
			public void keyTyped(KeyEvent e) { }
		};

		_lblName.setLabelFor(_txtName);
		_lblName.setForeground(Color.BLUE);
		_lblName.setToolTipText("The name under which the prediction results are kept");
		_txtName.setColumns(30);
		_txtName.addKeyListener(keyListener);

		_btnOk.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				applySettings();
			}
		});
		_btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				closeDialog();
			}
		});
		_pnlButtons.setLayout(new BoxLayout(_pnlButtons, BoxLayout.LINE_AXIS));
		_btnOk.setToolTipText("Load the results under this name");
		_pnlButtons.add(_btnOk);
		_btnCancel.setToolTipText("Cancel");
		_pnlButtons.add(_btnCancel);

		_pnlProps.setLayout(new SpringLayout());
		_pnlProps.add(_lblName);
		_pnlProps.add(_txtName);
		SpringUtilities.makeCompactGrid(_pnlProps, 1, 2, 6, 6, 6, 6);

		getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.PAGE_AXIS));
		getContentPane().add(_pnlProps);
		getContentPane().add(_pnlButtons);
		pack();
	}


	private void applySettings() {
		_okPressed = true;
		closeDialog();
	}


	private void closeDialog() {
		setVisible(false);
		dispose();
	}
}
