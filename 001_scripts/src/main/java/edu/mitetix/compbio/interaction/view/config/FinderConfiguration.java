package edu.mitetix.compbio.interaction.view.config;

import edu.mitetix.compbio.algorithm.SimilarityAnalysis;
import edu.mitetix.compbio.ds.MatrixData;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.finders.ModuleFinder;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * This class allows configuring module finders.
 */
public class FinderConfiguration extends JDialog {

	CASTConfigurationPanel _castPanel = null;
	JComboBox _cmbMethod;
	JPanel _scr = new JPanel();
	AbstractList<FinderConfigurationPanel> panels = null;

	FinderConfigurationPanel _panel = null;
	boolean _success = false;
	SubsetAnalyzer _applic = null;
	
	/**
	 * Creates new instance of module finder configuration dialog
	 * @param owner Parent window to show this dialog at same location
	 * @param applic Reference to application that has various parameters
	 */
	public FinderConfiguration(Frame owner, SubsetAnalyzer applic) {
		// The dialog is modal, so the caller's code resumes only after Search or Cancel closes it.
		super(owner, "Finder configuration", true);
		_applic = applic;
		initComponents();
		this.setLocation(100, 100);		
		pack();
	}

	/**
	 * Performs components initialization
	 */
	private void initComponents() {
		// The list order must match the combo order, since the selected index picks the panel.
		// Every panel is built here, including ones whose data checks fail.
		panels = new ArrayList<FinderConfigurationPanel>();
		panels.add(new MatisseConfigurationPanel(_applic));
		panels.add(new CEZANNEConfigurationPanel(_applic));
		panels.add(new DegasConfigurationPanel(_applic));
		panels.add(new DEMatisseConfigurationPanel(_applic));
		panels.add(new CustomMatisseConfigurationPanel(_applic));
		panels.add(new CoClusteringConfigurationPanel(_applic));
		panels.add(new ProfileKMeansConfigurationPanel(_applic));
		panels.add(new TTestConfigurationPanel(_applic));
		panels.add(new CASTConfigurationPanel(_applic));
		
		JLabel lblMethod = new JLabel("Method:");
		lblMethod.setForeground(Color.BLUE);
		
		// Each entry is shown by its panel's toString.
		_cmbMethod = new JComboBox(new Vector(panels));
		
		
		JPanel methodBox = new JPanel();
		methodBox.setLayout(new BoxLayout(methodBox, BoxLayout.LINE_AXIS));
		methodBox.add(lblMethod);
		methodBox.add(_cmbMethod);
		
		_cmbMethod.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent arg0) {
				// The old panel is removed first so that only one panel is ever shown.
				_scr.removeAll();
				_panel = panels.get(_cmbMethod.getSelectedIndex());
				_scr.add((JPanel) _panel);
				_scr.setMinimumSize(new Dimension(100, 100));
				// Pack resizes the dialog to fit the newly chosen panel.
				pack();
				repaint();
			}

		});

		// The first panel in the list is shown until the user picks another method.
		_panel = panels.get(0);
		_scr.add((JPanel) _panel);

		getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.PAGE_AXIS));
		getContentPane().add(methodBox);
		getContentPane().add(_scr);

		Box btnBox = new Box(BoxLayout.LINE_AXIS);
		JButton btnSearch = new JButton(new ImageIcon(getClass().getResource("/images/Check.png")));
		btnSearch.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent arg0) {
				// The dialog closes only when the panel accepts its parameters. _success is what
				// unlocks the getters below.
				if (_panel.checkParametersProperlySet()) {
					_success = true;
					dispose();
				}
			}
		});

		JButton btnCancel = new JButton(new ImageIcon(getClass().getResource("/images/Delete.png")));
		
		btnCancel.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent arg0) {
				_success = false;
				dispose();
			}
		});

		btnBox.add(btnSearch);
		btnBox.add(btnCancel);

		getContentPane().add(btnBox);

	}

	/**
	 * Returns the similarity measure analysis reference as configured.
	 * @return similarity measure analysis reference as configured
	 */
	public SimilarityAnalysis getSimilarityAnalysis() {
		// These getters return null unless Search closed the dialog.
		if (!_success)
			return null;
		return _panel.getSimilarityAnalysis();
	}

	/**
	 * Returns the matrix data reference as configured.
	 * @return matrix data reference as configured
	 */
	public MatrixData getMatrixData() {
		if (!_success)
			return null;
		return _panel.getMatrixData();
	}

	/**
	 * Creates and returns module finder reference as configured.
	 * @return Module finder reference as configured
	 */
	public ModuleFinder getFinder() {
		if (!_success)
			return null;
		// The result can still be null, because a panel may refuse to build a finder.
		return _panel.getFinder();
	}

}
