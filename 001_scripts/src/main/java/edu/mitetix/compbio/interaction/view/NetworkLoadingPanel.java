package edu.mitetix.compbio.interaction.view;

import edu.mitetix.compbio.genedb.GeneDB;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.analyzer.AnalyzerSettings;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.parsers.DefaultNetworkLoader;
import edu.mitetix.compbio.metareg.view.renderers.MetaRegBorderFactory;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.ProgressManager;

import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import scripts.SysbioSystem;

/**
 * Lets the user pick one source for the interaction network: the default network of the
 * species, a binary file, a tab-delimited file or an empty network. loadNetwork then loads
 * from the chosen source.
 */
public class NetworkLoadingPanel extends JPanel
{
	//////////////////////////
	// Data members:
	Frame _owner = null;

	//Edit fields:
	JTextField _txtBinaryFile = new JTextField();
	JTextField _txtTabDelimitedFile = new JTextField();

	// Radio buttons:
	JRadioButton rbDefault = new JRadioButton("Load default network", true);
	JRadioButton rbLoadBinary = new JRadioButton("Load binary");
	JRadioButton rbLoadTabDelimited = new JRadioButton("Load tab-delimited");
	JRadioButton rbEmpty = new JRadioButton("Empty network");

	// Buttons:
	JButton _btnBinary = new JButton("Select File");
	JButton _btnTabDelimited = new JButton("Select File");

	// The species chosen in the start dialog and its gene DB
	Species _species = null;
	GeneDB _domain = null;

	// The network loaded
	InteractionMap _im = null;

	// applications handle
	SubsetAnalyzer _applic = null;

	public NetworkLoadingPanel(Frame owner, SubsetAnalyzer applic)
	{
		_applic = applic;
		_owner = owner;
		initComponents();
	}

	/**
	 * The species (and its gene DB) whose default network is offered.
	 */
	public void setSpecies(Species species, GeneDB domain)
	{
		_species = species;
		_domain = domain;
		rbDefault.setText("Load default network for " + species.getName());
		// The longer label widens every grid column, so the dialog holding the panel is re-packed.
		if (SwingUtilities.getWindowAncestor(this) != null)
			SwingUtilities.getWindowAncestor(this).pack();
	}

	/**
	 * @post All components are disabled
	 */
	public void disablePanel()
	{
		disableAll();

		rbDefault.setEnabled(false);
		rbLoadBinary.setEnabled(false);
		rbLoadTabDelimited.setEnabled(false);
		rbEmpty.setEnabled(false);
	}

	/**
	 * @post All radio buttons and the controls of the selected option are enabled
	 */
	public void enablePanel()
	{
		rbDefault.setEnabled(true);
		rbLoadBinary.setEnabled(true);
		rbLoadTabDelimited.setEnabled(true);
		rbEmpty.setEnabled(true);
		if (rbLoadBinary.isSelected())
		{
			_txtBinaryFile.setEnabled(true);
			_btnBinary.setEnabled(true);
		}
		else if (rbLoadTabDelimited.isSelected())
		{
			_txtTabDelimitedFile.setEnabled(true);
			_btnTabDelimited.setEnabled(true);
		}
	}

	/**
	 * @post: all text fields and buttons are disabled; the radio buttons are left as they are
	 */
	void disableAll()
	{
		_txtBinaryFile.setEnabled(false);
		_txtTabDelimitedFile.setEnabled(false);
		_btnBinary.setEnabled(false);
		_btnTabDelimited.setEnabled(false);
	}

	private void initComponents()
	{
		ButtonGroup grpNet = new ButtonGroup();
		grpNet.add(rbDefault);
		grpNet.add(rbLoadBinary);
		grpNet.add(rbLoadTabDelimited);
		grpNet.add(rbEmpty);

		this.setBorder(MetaRegBorderFactory.createTitledBorder("Network:"));

		// Four rows of three cells: radio button, file field, button.
		this.setLayout(new GridLayout(4, 3));

		this.add(rbDefault);
		rbDefault.setToolTipText("Load the default network of the selected species");
		rbDefault.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				disableAll();
			}
		});
		this.add(new JLabel());
		this.add(new JLabel());

		this.add(rbLoadBinary);
		rbLoadBinary.setToolTipText("Load a network in MATISSE binary format");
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
		_txtBinaryFile.setText(_applic.getProperty("LAST_NET_BINARY"));
		_btnBinary.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				String filename = SubsetAnalyzer.getFilename(OutputUtilities.OperationType.LOAD, _applic.getMainWindow(), _applic.getSettings(), AnalyzerSettings.OUTPUT_FOLDER, "bin");
				// A null filename leaves the previous text in place.
				if (filename != null)
					_txtBinaryFile.setText(filename);
			}
		});
		this.add(_btnBinary);

		this.add(rbLoadTabDelimited);
		rbLoadTabDelimited.setToolTipText("Load a network in MATISSE tab-delimited format");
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
		_txtTabDelimitedFile.setColumns(10);
		_txtTabDelimitedFile.setText(_applic.getProperty("LAST_NET_TAB_DELIMITED"));
		_btnTabDelimited.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				String filename = SubsetAnalyzer.getFilename(OutputUtilities.OperationType.LOAD, _applic.getMainWindow(), _applic.getSettings(), AnalyzerSettings.OUTPUT_FOLDER, "txt");
				if (filename != null)
					_txtTabDelimitedFile.setText(filename);
			}
		});
		this.add(_btnTabDelimited);

		this.add(rbEmpty);
		rbEmpty.setToolTipText("Start with a network without interactions");
		rbEmpty.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				disableAll();
			}
		});
		this.add(new JLabel());
		this.add(new JLabel());

		// Every control starts disabled until enablePanel is called.
		disablePanel();
	}

	/**
	 * Loads the network from the chosen source. Never returns null: when loading fails, or the
	 * empty network is chosen, an empty network is returned.
	 */
	public InteractionMap loadNetwork(Species species, GeneDB domain)
	{
		_species = species;
		_domain = domain;
		_im = null;

		if (!rbEmpty.isSelected())
		{
			NetworkLoadingOperation nlo = new NetworkLoadingOperation();
			// The worker starts before the progress dialog is shown. run() hides the dialog when
			// it ends, whether it succeeded or failed.
			nlo.start();
			_applic.getMainWindow().showProgressDialog("Loading network...", nlo.getProgressManager());
		}

		if (_im == null)
			_im = new InteractionMap("Empty map for " + species.getName());
		return _im;
	}

	/**
	 * Describes a parallel network-loading operation.
	 */
	private class NetworkLoadingOperation extends Thread
	{
		private ProgressManager _progMan = new ProgressManager();

		public ProgressManager getProgressManager()
		{
			return _progMan;
		}

		public void run()
		{
			try
			{
				if (rbDefault.isSelected())
				{
					_im = new DefaultNetworkLoader(SysbioSystem.getRoot(), _progMan).loadDefault(_species, _domain);
				}
				else if (rbLoadBinary.isSelected())
				{
					_im = InteractionMap.readBinary(OutputUtilities.openBinaryInput(_txtBinaryFile.getText()), _progMan);
					// The path is remembered only after the read succeeds.
					_applic.setProperty("LAST_NET_BINARY", _txtBinaryFile.getText());
					_im.setName(new File(_txtBinaryFile.getText()).getName());
				}
				else if (rbLoadTabDelimited.isSelected())
				{
					_im = InteractionMap.readTabDelimited(_txtTabDelimitedFile.getText(), _progMan);
					_applic.setProperty("LAST_NET_TAB_DELIMITED", _txtTabDelimitedFile.getText());
					_im.setName(new File(_txtTabDelimitedFile.getText()).getName());
				}
			}
			catch (Exception exp)
			{
				exp.printStackTrace();
				_im = null;
				JOptionPane.showMessageDialog(_applic.getMainWindow(), "Error loading network: " + exp.getMessage());
			}

			// Reached after both success and failure, so the progress dialog is always hidden.
			_applic.getMainWindow().hideProgressDialog();
		}
	}
}
