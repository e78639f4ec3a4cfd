/*
 * Modal startup dialog that asks for a species, then lets a network loading panel and an
 * expression loading panel gather their inputs. On OK it loads the interaction network and
 * expression matrix and collects identifier sets for later background use. Selecting a species
 * loads its gene database into _domain and enables both panels, handing species and domain to the
 * network panel. Callers show the dialog and, once it returns, check isSuccessful before reading
 * results through the getters, which stay null until OK is pressed.
 */
package edu.mitetix.compbio.interaction.view.dialog;

import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.genedb.DefaultDomainLoader;
import edu.mitetix.compbio.genedb.GeneDB;
import edu.mitetix.compbio.genedb.SimpleGeneDB;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.view.ExpressionLoadingPanel;
import edu.mitetix.compbio.interaction.view.NetworkLoadingPanel;
import edu.mitetix.compbio.metareg.view.renderers.MetaRegBorderFactory;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import scripts.SysbioSystem;

public class StartDialog extends JDialog {

	JPanel _organismPanel = null;
	Box _netPanel = Box.createHorizontalBox();
	Box _expPanel = Box.createVerticalBox();

	JComboBox _cmbSpecies = null;
	JLabel _lblSpeciesIcon = null;

	Species _species = null;
	GeneDB _domain = null;
	SubsetAnalyzer _applic = null;

	InteractionMap _im = null;
	ExtendedDataMatrix _data = null;
	Map<String, Set<String>> _bgSets = null;

	NetworkLoadingPanel _nlp = null;
	ExpressionLoadingPanel _elp = null;

	/**
	 * Set true only by the OK action and false by Cancel; stays false if the window is closed any
	 * other way.
	 */
	boolean _success = false;

	Frame _owner;

	public StartDialog(Frame owner, SubsetAnalyzer applic) {
		super(owner, "MATISSE", true);
		_owner = owner;
		_applic = applic;
		initComponents();
	}

	private void initComponents() {
		initOrganismPanel();
		initNetworkPanel();
		initExpressionPanel();

		getContentPane()
				.setLayout(
						new BoxLayout(getContentPane(),
								BoxLayout.PAGE_AXIS));
		getContentPane().add(_organismPanel);

		Box bottomBox = Box.createVerticalBox();
		bottomBox.add(_netPanel);
		bottomBox.add(_expPanel);

		getContentPane().add(bottomBox);

		AbstractAction okAction = new AbstractAction("", new ImageIcon(
				getClass().getResource("/images/Check.png"))) {

			public void actionPerformed(ActionEvent e) {
				// The placeholder String is still selected, so no species or domain exists yet.
				if (_cmbSpecies.getSelectedItem() instanceof String) {
					JOptionPane.showMessageDialog(_owner,
							"A species must be selected.");
					return;
				}

				// The flag is set before loading, so it stays true even if a loader returns null.
				_success = true;
				_im = _nlp.loadNetwork(_species, _domain);
				_data = _elp.loadExpression();

				if (_data != null) {
					// Titles are made unique right after loading, before any caller can read the
					// matrix.
					_data.makeConditionTitlesUnique();
				}

				// Keys name where each identifier set came from; the original-id and processed-id
				// entries are added only when their sources are non-null, while the network entry
				// is always added.
				_bgSets = new HashMap<String, Set<String>>();

				if (_elp.getOriginalIds() != null) {
					_bgSets.put("Original data ids", _elp.getOriginalIds());
				}

				if (_data != null) {
					_bgSets.put("Processed data ids", _data.getProbeIdsSet());
				}
				_bgSets.put("Network ids", _im.getIdentifiers());

				dispose();
			}
		};

		JButton btnDone = new JButton(okAction);

		AbstractAction cancelAction = new AbstractAction("", new ImageIcon(
				getClass().getResource("/images/Delete.png"))) {

			public void actionPerformed(ActionEvent e) {
				_success = false;

				dispose();
			}
		};

		JButton btnCancel = new JButton(cancelAction);

		Box boxButtons = new Box(BoxLayout.LINE_AXIS);

		boxButtons.add(btnDone);
		boxButtons.add(btnCancel);

		getContentPane().add(boxButtons);

		getContentPane().add(Box.createVerticalStrut(10));

		pack();

		// Centers the packed dialog, e.g. a 400 x 300 dialog on a 1920 x 1080 screen is placed at
		// (760, 390).
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		final Dimension mySize = getSize();
		setLocation((screenSize.width - mySize.width) / 2,
				(screenSize.height - mySize.height) / 2);
	}

	public boolean isSuccessful() {
		return _success;
	}

	public InteractionMap getInteractionMap() {
		return _im;
	}

	public ExtendedDataMatrix getMatrixData() {
		return _data;
	}

	public Species getSpecies() {
		return _species;
	}

	public GeneDB getDomain() {
		return _domain;
	}

	public Map<String, Set<String>> getBGSets() {
		return _bgSets;
	}

	private void initOrganismPanel() {

		Vector<Object> sps = new Vector<Object>();

		// A String placeholder heads the list; the listeners tell it apart from species by
		// instanceof.
		sps.add("Select species:");

		// "Other species" has taxa id -1, which makes loadDomain skip the default loader.
		sps.addAll(Arrays.asList(TaxonomyUniverse.getSaccharomycesCerevisiae(),
				TaxonomyUniverse.getHuman(), TaxonomyUniverse.getMouse(),
				TaxonomyUniverse.getFly(), TaxonomyUniverse.getCElegans(),
				new Species(-1, "Other species")));

		_cmbSpecies = new JComboBox(sps);

		_cmbSpecies.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				// Ignores the placeholder and a reselection of the current species, so the domain
				// is reloaded only on a real change.
				if (_cmbSpecies.getSelectedItem() instanceof String
						|| _cmbSpecies.getSelectedItem().equals(_species))
					return;

				// The previous species' domain is cleared before the new one replaces it.
				if (_domain != null)
					_domain.clear();

				_species = (Species) _cmbSpecies.getSelectedItem();

				// The domain is loaded before setSpecies so the network panel receives the new
				// domain rather than the old one.
				loadDomain();

				_nlp.enablePanel();
				_elp.enablePanel();

				_nlp.setSpecies(_species, _domain);

				DefaultComboBoxModel dcbm = (DefaultComboBoxModel) _cmbSpecies
						.getModel();
				// Once a species is chosen the placeholder is removed, so it cannot be selected
				// again.
				dcbm.removeElement("Select species:");

				// Picks an icon by species equality; a species with no matching branch, such as
				// the "Other species" entry, leaves the previous icon in place.
				if (_species.equals(TaxonomyUniverse.getSaccharomycesCerevisiae())) {
					_lblSpeciesIcon.setIcon(new ImageIcon(getClass()
							.getResource("/images/saccserev25.png")));
				} else if (_species.equals(TaxonomyUniverse.getHuman())) {
					_lblSpeciesIcon.setIcon(new ImageIcon(getClass()
							.getResource("/images/humaneye25.png")));
				} else if (_species.equals(TaxonomyUniverse.getMouse())) {
					_lblSpeciesIcon.setIcon(new ImageIcon(getClass()
							.getResource("/images/mouse25.png")));
				} else if (_species.equals(TaxonomyUniverse.getRat())) {
					_lblSpeciesIcon.setIcon(new ImageIcon(getClass()
							.getResource("/images/rat25.png")));
				} else if (_species.equals(TaxonomyUniverse.getFly())) {
					_lblSpeciesIcon.setIcon(new ImageIcon(getClass()
							.getResource("/images/fly25.png")));
				} else if (_species.equals(TaxonomyUniverse.getCElegans())) {
					_lblSpeciesIcon.setIcon(new ImageIcon(getClass()
							.getResource("/images/celegans25.png")));
				} else if (_species.equals(TaxonomyUniverse.getZebrafish())) {
					_lblSpeciesIcon.setIcon(new ImageIcon(getClass()
							.getResource("/images/zebrafish25.png")));
				} else if (_species.equals(TaxonomyUniverse.getArabidopsis())) {
					_lblSpeciesIcon.setIcon(new ImageIcon(getClass()
							.getResource("/images/arabidopsis25.png")));
				}
			}

		});

		_lblSpeciesIcon = new JLabel();

		_organismPanel = new JPanel(new BorderLayout());
		_organismPanel.setBorder(MetaRegBorderFactory
				.createTitledBorder("Organism"));
		_organismPanel.add(_cmbSpecies, BorderLayout.WEST);
		_organismPanel.add(_lblSpeciesIcon, BorderLayout.CENTER);
	}

	private void initNetworkPanel() {
		_nlp = new NetworkLoadingPanel(_applic.getMainWindow(), _applic);
		// The network panel starts disabled and is enabled by the species listener, which also
		// enables the expression panel.
		_nlp.disablePanel();
		_netPanel.add(_nlp);
	}

	private void initExpressionPanel() {
		_elp = new ExpressionLoadingPanel(_applic.getMainWindow(), _applic);
		_expPanel.add(_elp);
	}

	public InteractionMap getNetwork() {
		return _im;
	}

	protected void loadDomain() {
		// Negative taxa ids skip the file-based loader and get a simple per-species domain
		// directly.
		if (_species.getTaxaID() >= 0) {
			DefaultDomainLoader ddl = new DefaultDomainLoader(
					SysbioSystem.getRoot());

			try {
				_domain = ddl.loadDefault(_species);
				pack();
			} catch (IOException exp) {
				// On failure the error is printed, and a simple domain for the species is used.
				exp.printStackTrace();
				_domain = new SimpleGeneDB(_species);
			}
		} else {
			_domain = new SimpleGeneDB(_species);
		}

	}

	/**
	 * Thread wrapper whose run calls the dialog's loadDomain, so the domain load happens on that
	 * thread once started.
	 */
	private class DomainLoadingOperation extends Thread {

		private Species _species = null;

		public DomainLoadingOperation(final Species species) {
			_species = species;
		}

		public void run() {
			loadDomain();
		}
	}

}
