package edu.mitetix.compbio.metareg.view.dialog;

import edu.mitetix.compbio.med.pubmed.PubmedSearchPanel;
import edu.mitetix.compbio.med.pubmed.Reference;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Set;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * Searches PubMed with a PubmedSearchPanel and returns the references selected in it. The caller
 * shows the dialog; with modal true, setVisible returns once it is closed.
 */
public class PubmedSearchDialog
		extends JDialog {

	private PubmedSearchPanel _pnlSearch = new PubmedSearchPanel();

	private JPanel _pnlButtons = new JPanel();
	private JButton _btnOk = new JButton("OK");
	private JButton _btnCancel = new JButton("Cancel");

	/**
	 * Set only when the selection is confirmed with OK.
	 */
	private Set<Reference> _selected = null;


	public PubmedSearchDialog(Frame parent, boolean modal) {
		super(parent, "PubMed Search", modal);
		initComponents();
		setLocationRelativeTo(parent);
	}


	/**
	 * Returns the references selected when OK was pressed, or null if the dialog was cancelled or
	 * closed.
	 */
	public Set<Reference> getSelectedReferences() {
		return _selected;
	}


	private void initComponents() {
		_btnOk.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				_selected = (Set<Reference>)_pnlSearch.getSelectedReferences();
				closeDialog();
			}
		});
		_btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				closeDialog();
			}
		});
		_pnlButtons.setLayout(new BoxLayout(_pnlButtons, BoxLayout.LINE_AXIS));
		_pnlButtons.add(_btnOk);
		_pnlButtons.add(_btnCancel);

		getContentPane().add(_pnlSearch, BorderLayout.CENTER);
		getContentPane().add(_pnlButtons, BorderLayout.SOUTH);
		pack();
	}


	private void closeDialog() {
		setVisible(false);
		dispose();
	}
}
