/*
 * Collects a model's name, author and species in a dialog and hands them back as a three-element
 * Vector. The constructor builds the form, pre-fills it with the given values and shows it.
 * getModelInfo then returns name, author and species in that order, or null unless OK or Enter
 * closed the dialog. Blank fields and a missing species choice fall back to fixed defaults. A
 * background Runnable fetches the offered species from TaxonomyUniverse, and the application's
 * view manager shows a progress dialog while it runs.
 */
package edu.mitetix.compbio.metareg.view.dialog;

import edu.mitetix.compbio.metareg.Application;
import edu.mitetix.compbio.metareg.view.utils.SpringUtilities;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;

import java.awt.Color;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.util.AbstractList;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SpringLayout;

public class ModelInfoDialog
		extends JDialog {

	private Application _applic;
	private Frame _parent;
	private File _file;

	/**
	 * Species offered in the combo; LoadTaxonomyOperation replaces this empty Vector, on its own
	 * thread, with the result of TaxonomyUniverse.getSpecies.
	 */
	AbstractList<Species> _supported = new Vector<Species>();

	private JPanel _pnlProps = new JPanel();
	private JLabel _lblName = new JLabel("Model Name");
	private JTextField _txtName = new JTextField();
	private JLabel _lblAuthor = new JLabel("Author");
	private JTextField _txtAuthor = new JTextField();
	private JLabel _lblSpecies = new JLabel("Species");
	private JComboBox _cmbSpecies = new JComboBox();

	private JPanel _pnlButtons = new JPanel();
	private JButton _btnOk = new JButton(new ImageIcon("images/Check.png"));
	private JButton _btnCancel = new JButton(new ImageIcon("images/Delete.png"));

	private boolean _okPressed = false;


	private KeyListener _escListener = null;


	public ModelInfoDialog(Frame parent,
	                 boolean modal,
			 Application applic,
			 String sName,
			 String sAuthor,
			 Species sSpecies) {
		super(parent, modal);
		_applic = applic;
		_parent = parent;

		initComponents();

		_txtName.setText(sName);
		_txtAuthor.setText(sAuthor);
		_cmbSpecies.setSelectedItem(sSpecies);

		setLocationRelativeTo(parent);
		// When modal, this call blocks until closeDialog, so a caller can read getModelInfo right
		// after construction.
		setVisible(true);
	}


	/**
	 * An empty name field yields the default "MetaReg Model"; otherwise the text is returned as
	 * typed, without trimming.
	 */
	private String getModelName() {
		if (_txtName.getText().equals(""))
			return "MetaReg Model";
		return _txtName.getText();
	}


	private String getModelAuthor() {
		if (_txtAuthor.getText().equals(""))
			return "Not Specified";
		return _txtAuthor.getText();
	}


	/**
	 * With no species selected, this falls back to TaxonomyUniverse.getSaccharomycesCerevisiae(),
	 * the same item the form preselects.
	 */
	private Species getModelSpecies() {
		if (_cmbSpecies.getSelectedItem() == null)
			return TaxonomyUniverse.getSaccharomycesCerevisiae();
		return (Species)_cmbSpecies.getSelectedItem();
	}


	/**
	 * Example: OK pressed with both text fields blank gives ["MetaReg Model", "Not Specified",
	 * selected species]. Cancel, Escape or any other close leaves _okPressed false and gives null.
	 */
	public Vector getModelInfo() {
		if (!_okPressed)
			return null;
		Vector info = new Vector();
		info.addElement(getModelName());
		info.addElement(getModelAuthor());
		info.addElement(getModelSpecies());
		return info;
	}


	private void initComponents() {

		setTitle("Model Definition");

		// Shared by both text fields and the species combo: Enter confirms like OK, and Escape
		// closes without confirming.
		_escListener = new KeyListener() {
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
		_lblName.setToolTipText("The name of the model");
		_txtName.setColumns(40);
		_txtName.addKeyListener(_escListener);

		_txtAuthor.setColumns(40);
		_txtAuthor.addKeyListener(_escListener);
		_lblAuthor.setLabelFor(_txtAuthor);
		_lblAuthor.setForeground(Color.BLUE);
		_lblAuthor.setToolTipText("The author of the model");

		_lblSpecies.setLabelFor(_cmbSpecies);
		_lblSpecies.setForeground(Color.BLUE);
		_lblSpecies.setToolTipText("The species the model is set for");
		// The taxonomy load runs on a separate thread while the view manager shows an
		// indeterminate progress dialog. The thread stops and hides that progress once getSpecies
		// returns.
		Thread thread = new Thread(new LoadTaxonomyOperation());
		thread.start();
		_applic.getViewManager().startProgressIndeterminate();
		_applic.getViewManager().showProgressDialog("Loading taxonomy universe...");
		_cmbSpecies = new JComboBox(_supported.toArray());
		_cmbSpecies.setSelectedItem(TaxonomyUniverse.getSaccharomycesCerevisiae());

		_btnOk.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				applySettings();
			}
		});
		_btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				cancelOperation();
			}
		});
		_pnlButtons.setLayout(new BoxLayout(_pnlButtons, BoxLayout.LINE_AXIS));
		_btnOk.setToolTipText("Apply the settings");
		_pnlButtons.add(_btnOk);
		_btnCancel.setToolTipText("Cancel");
		_pnlButtons.add(_btnCancel);

		_pnlProps.setLayout(new SpringLayout());
		_pnlProps.add(_lblName);
		_pnlProps.add(_txtName);
		_pnlProps.add(_lblAuthor);
		_pnlProps.add(_txtAuthor);
		_pnlProps.add(_lblSpecies);
		_pnlProps.add(_cmbSpecies);
		_cmbSpecies.addKeyListener(_escListener);
		// Lays the six components out as 3 rows by 2 columns, label then field, with 6-pixel
		// initial offsets and 6-pixel padding.
		SpringUtilities.makeCompactGrid(_pnlProps, 3, 2, 6, 6, 6, 6);

		getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.PAGE_AXIS));
		getContentPane().add(_pnlProps);
		getContentPane().add(_pnlButtons);
		pack();
	}


	/**
	 * Marks the dialog as confirmed before closing, so getModelInfo returns values instead of
	 * null.
	 */
	private void applySettings() {
		_okPressed = true;
		closeDialog();
	}


	private void cancelOperation() {
		closeDialog();
	} 


	private void closeDialog() {
		setVisible(false);
		dispose();
	}


	private class LoadTaxonomyOperation implements Runnable {
		/**
		 * Asks TaxonomyUniverse for the species with these fixed integer ids and stores the result
		 * in _supported. It then ends the progress display started in initComponents.
		 */
		public void run() {
			TaxonomyUniverse tu = new TaxonomyUniverse();

			Vector<Integer> speSet = new Vector<Integer>();
			speSet.add(new Integer(9606));
			speSet.add(new Integer(4932));
			speSet.add(new Integer(4896));
			speSet.add(new Integer(7227));
			speSet.add(new Integer(3702));
			speSet.add(new Integer(39947));
			speSet.add(new Integer(39946));
			speSet.add(new Integer(562));
			speSet.add(new Integer(5833));
			speSet.add(new Integer(7955));
			speSet.add(new Integer(10090));
			speSet.add(new Integer(10116));
			speSet.add(new Integer(6239));
			speSet.add(new Integer(7668));
			speSet.add(new Integer(9913));
			speSet.add(new Integer(9544));
			speSet.add(new Integer(9615));
			speSet.add(new Integer(9031));
			speSet.add(new Integer(180454));
			speSet.add(new Integer(8355));
			speSet.add(new Integer(7460));
			speSet.add(new Integer(8364));

			_supported = tu.getSpecies(speSet);

			_applic.getViewManager().stopProgressIndeterminate();
			_applic.getViewManager().hideProgressDialog();
		}
	}
}
