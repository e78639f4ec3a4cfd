/*
 * Lets the user choose one of five sources for expression data: none, a binary file, a
 * tab-delimited file, a GCT file, or a custom import dialog. The radio buttons share one
 * ButtonGroup. Each button's listener first disables every text field and button, then re-enables
 * only the controls for its own option, and enablePanel restores that same state after
 * disablePanel. loadExpression starts a worker thread that reads the chosen file into the shared
 * _data field and shows a progress dialog, which the thread hides when it finishes. Paths that
 * load without error are saved as application properties and prefill the fields next time.
 */
package edu.mitetix.compbio.interaction.view;

import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.GCTFileReader;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.interaction.analyzer.AnalyzerSettings;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.view.expression.ExpressionImportDialog;
import edu.mitetix.compbio.metareg.view.renderers.MetaRegBorderFactory;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.ProgressManager;

import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class ExpressionLoadingPanel extends JPanel
{
	//////////////////////////
	// Data members:
	Frame _owner = null;

	//Edit fields:
	JTextField _txtBinaryFile = new JTextField();
	JTextField _txtTabDelimitedFile = new JTextField();
	JTextField _txtGCTFile = new JTextField();
	
	// Radio buttons:
	JRadioButton rbNoLoad = new JRadioButton("Don't load expression", true);
	/**
	 * Every radio button is built as selected. ButtonGroup keeps only the first one added in
	 * initComponents selected, which is rbNoLoad, so the panel opens with no loading chosen.
	 */
	JRadioButton rbLoadBinary = new JRadioButton("Load binary", true);
	JRadioButton rbLoadTabDelimited = new JRadioButton("Load tab-delimited", true);
	JRadioButton rbLoadGCT = new JRadioButton("Load GCT file", true);
	JRadioButton rbLoadCustom = new JRadioButton("Load Custom", true);
	
	// Buttons:
	JButton _btnBinary = new JButton("Select file");
	JButton _btnTabDelimited = new JButton("Select file");
	JButton _btnGCT = new JButton("Select file");
	JButton _btnLoadCustom = new JButton("Import...");
	
	// The conditions loaded from file
	ExtendedDataMatrix _data = null;
	
	// applications handle
	SubsetAnalyzer _applic = null;
	
	// original Ids loaded in the expression file
	Set<String> _originalIds=null;
	
	/**
	 * _applic has to be assigned before initComponents, because that method reads stored
	 * properties from it to prefill the file fields.
	 */
	public ExpressionLoadingPanel(Frame owner, SubsetAnalyzer applic)
	{
		_applic = applic;
		_owner = owner;
		initComponents();
	}

	/**
	 * Only the custom import dialog sets this. The file-based options leave it as it was, so it
	 * stays null unless that dialog has been used.
	 */
	public Set<String> getOriginalIds()
	{
		return this._originalIds;
	}
	
	/**
	 * @post All components are disabled
	 */
	public void disablePanel()
	{
		disableAll();
		
		rbNoLoad.setEnabled(false);
		rbLoadBinary.setEnabled(false);
		rbLoadGCT.setEnabled(false);
		rbLoadTabDelimited.setEnabled(false);
		rbLoadCustom.setEnabled(false);
	}
	
	/**
	 * @post All radio buttons and the controls of the selected option are enabled
	 */
	public void enablePanel()
	{
		rbNoLoad.setEnabled(true);
		rbLoadBinary.setEnabled(true);
		rbLoadTabDelimited.setEnabled(true);
		rbLoadCustom.setEnabled(true);
		rbLoadGCT.setEnabled(true);
		// Only the controls of the selected option come back on. With rbNoLoad selected, only the
		// radio buttons are enabled again.
		if(rbLoadBinary.isSelected())
		{
			_txtBinaryFile.setEnabled(true);
			_btnBinary.setEnabled(true);
		}
		else if(rbLoadTabDelimited.isSelected())
		{
			_txtTabDelimitedFile.setEnabled(true);
			_btnTabDelimited.setEnabled(true);
		}
		else if (rbLoadGCT.isSelected())
		{
			_txtGCTFile.setEnabled(true);
			_btnGCT.setEnabled(true);
		}
		else if(rbLoadCustom.isSelected())
			_btnLoadCustom.setEnabled(true);
	}

	/**
	 * @post: all text fields and buttons are disabled; the radio buttons are left as they are
	 * 
	 */
	void disableAll()
	{
		_txtBinaryFile.setEnabled(false);
		_txtTabDelimitedFile.setEnabled(false);
		_txtGCTFile.setEnabled(false);

		_btnBinary.setEnabled(false);
		_btnTabDelimited.setEnabled(false);
		_btnGCT.setEnabled(false);
		_btnLoadCustom.setEnabled(false);
	}

	private void initComponents()
	{
		ButtonGroup grpExp = new ButtonGroup();
		grpExp.add(rbNoLoad);
		grpExp.add(rbLoadBinary);
		grpExp.add(rbLoadTabDelimited);
		grpExp.add(rbLoadCustom);
		grpExp.add(rbLoadGCT);

		this.setBorder(MetaRegBorderFactory.createTitledBorder("Expression data:"));

		// Five rows of three cells. Each option takes a radio button, a text field and a button,
		// and empty labels pad the rows of options that have fewer controls.
		this.setLayout(new GridLayout(5, 3));

		this.add(rbNoLoad);
		rbNoLoad.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				disableAll();
			}
		});
		rbNoLoad.setToolTipText("Don't load an expression file at this point");
		this.add(new JLabel());
		this.add(new JLabel());

		this.add(rbLoadBinary);
		rbLoadBinary.setToolTipText("Load data in MATISSE binary format");
		rbLoadBinary.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				disableAll();
				_txtBinaryFile.setEnabled(true);
				_btnBinary.setEnabled(true);
			}
		});
		this.add(_txtBinaryFile);
		_txtBinaryFile.setColumns(10);
		_txtBinaryFile.setText(_applic.getProperty("LAST_EXP_BINARY"));
		// This assignment replaces the button built at the declaration, so that earlier instance
		// is never added to the panel. disableAll and enablePanel act on this new instance because
		// they run after this line.
		_btnBinary = new JButton("Select File");
		_btnBinary.addActionListener(new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				String filename = SubsetAnalyzer.getFilename(OutputUtilities.OperationType.LOAD, _applic.getMainWindow(), _applic.getSettings(), AnalyzerSettings.OUTPUT_FOLDER, "bin");
				// On a null result the field keeps its previous text.
				if (filename != null)
					_txtBinaryFile.setText(filename);
			}
		});
		this.add(_btnBinary);

		this.add(rbLoadTabDelimited);
		rbLoadTabDelimited.setToolTipText("Load data in MATISSE tab-delimited format");
		rbLoadTabDelimited.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				disableAll();
				_txtTabDelimitedFile.setEnabled(true);
				_btnTabDelimited.setEnabled(true);
			}
		});
		this.add(_txtTabDelimitedFile);
		_txtTabDelimitedFile.setText(_applic.getProperty("LAST_EXP_TAB_DELIMITED"));
		_txtTabDelimitedFile.setColumns(10);
		_btnTabDelimited = new JButton("Select File");
		_btnTabDelimited.addActionListener(new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				String filename = SubsetAnalyzer.getFilename(OutputUtilities.OperationType.LOAD, _applic.getMainWindow(), _applic.getSettings(), AnalyzerSettings.OUTPUT_FOLDER, "txt");
				if (filename != null)
					_txtTabDelimitedFile.setText(filename);
			}
		});
		this.add(_btnTabDelimited);
		
		this.add(rbLoadGCT);
		rbLoadGCT.setToolTipText("Load data in GCT format");
		rbLoadGCT.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				disableAll();
				_txtGCTFile.setEnabled(true);
				_btnGCT.setEnabled(true);
			}
		});
		this.add(_txtGCTFile);
		_txtGCTFile.setText(_applic.getProperty("LAST_GCT"));
		_txtGCTFile.setColumns(10);
		_btnGCT = new JButton("Select File");
		_btnGCT.addActionListener(new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Unlike the binary and tab-delimited choosers, which pass
				// AnalyzerSettings.OUTPUT_FOLDER, this one passes "LAST_GCT" as the settings key.
				String filename = SubsetAnalyzer.getFilename(OutputUtilities.OperationType.LOAD, _applic.getMainWindow(), _applic.getSettings(), "LAST_GCT", "gct");
				if (filename != null)
					_txtGCTFile.setText(filename);
			}
		});
		this.add(_btnGCT);

		this.add(rbLoadCustom);
		rbLoadCustom.setToolTipText("Load a custom data file");
		rbLoadCustom.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				disableAll();
				_btnLoadCustom.setEnabled(true);
			}
		});
		_btnLoadCustom.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// _data and _originalIds are taken from the dialog as soon as setVisible returns.
				// For the custom option run() matches none of its branches, so loadExpression
				// returns this value unchanged.
				ExpressionImportDialog eid = new ExpressionImportDialog(_applic.getMainWindow(), _applic);
				eid.setVisible(true);
				_data = eid.getMatrixData();
				_originalIds=eid.getOriginalIds();
			}
		});
		this.add(_btnLoadCustom);
		this.add(new JLabel());

		// Everything starts disabled, so a caller must call enablePanel before the user can pick
		// an option.
		disablePanel();
	}
	
	public ExtendedDataMatrix loadExpression()
	{
		// When no loading is chosen, _data is cleared and neither a thread nor a progress dialog
		// is started.
		if (rbNoLoad.isSelected())
		{
			_data = null;
			return null;
		}

		//TODO: expression loading does not signal a subset modification event
		ExpressionLoadingOperation nlo = new ExpressionLoadingOperation();
		nlo.start();
		// getSuccess is read once showProgressDialog returns. run() calls hideProgressDialog at
		// its end, after a normal finish and after a caught exception alike.
		_applic.getMainWindow().showProgressDialog("Loading expression...", nlo.getProgressManager());
		// On failure null is returned, even though _data may still hold a partly filled matrix
		// from the branch that failed.
		if(!nlo.getSuccess())
			return null;
		return _data;
	}

	/**
	 * Describes a parallel expression-loading operation.
	 */
	private class ExpressionLoadingOperation extends Thread
	{
		private ProgressManager _progMan;
		private boolean _success;

		public ExpressionLoadingOperation()
		{
			_progMan = new ProgressManager();
			_success = true;
		}

		public boolean getSuccess()
		{
			return _success;
		}

		public ProgressManager getProgressManager()
		{
			return _progMan;
		}

		public void run()
		{
			try
			{
				// The selection is read again here because the thread acts on the state of the
				// buttons when it runs.
				if (rbNoLoad.isSelected())
				{
					//Nothing to load
					_data = null;
				}
				else if (rbLoadBinary.isSelected())
				{
					_data = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
					_data.readBinary(OutputUtilities.openBinaryInput(_txtBinaryFile.getText()), _progMan);
					// The path is stored only after the read returns without an exception, so a
					// file that fails to load does not replace the remembered path.
					_applic.setProperty("LAST_EXP_BINARY", _txtBinaryFile.getText());
					File f = new File(_txtBinaryFile.getText());
					_data.setName(f.getName());
				}
				else if (rbLoadGCT.isSelected())
				{
					_data = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
					
					GCTFileReader gctParser = new GCTFileReader();
					gctParser.parseData(_txtGCTFile.getText(), _data, false);
					
					_applic.setProperty("LAST_GCT", _txtGCTFile.getText());
					File f = new File(_txtGCTFile.getText());
					_data.setName(f.getName());
				}
				else if (rbLoadTabDelimited.isSelected())
				{
					_data = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
					File f = new File(_txtTabDelimitedFile.getText());
					// This branch reads and stores the File's path, whereas the other branches use
					// the raw field text.
					_data.readTabDelimited(f.getPath(), _progMan);
					_applic.setProperty("LAST_EXP_TAB_DELIMITED", f.getPath());
					_data.setName(f.getName());
				}
			}
			catch (Exception exp)
			{
				exp.printStackTrace();
				// Any exception in the chosen branch prints its trace, shows a generic message and
				// marks the operation as failed.
				JOptionPane.showMessageDialog(_applic.getMainWindow(), "Error loading expression");
				_success=false;
			}

			// This line is outside the try block, so it also runs after a caught exception and the
			// progress dialog is closed in both cases.
			_applic.getMainWindow().hideProgressDialog();
		}
	}
}
