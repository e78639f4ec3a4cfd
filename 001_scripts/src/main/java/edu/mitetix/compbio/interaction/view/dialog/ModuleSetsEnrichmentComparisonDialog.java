/*
 * Non-modal dialog that lists the enriched categories of two module sets. A mode combo box filters
 * them to categories enriched only in the first set, only in the second, or in both. Each change
 * of mode re-runs updateTable, which computes the category set from both sets at the fixed p-value
 * threshold, adds one row per module enriched in each chosen category, and replaces the table
 * data. The combo box items and _mode share the three string constants, and updateTable compares
 * _mode against them.
 */
package edu.mitetix.compbio.interaction.view.dialog;

import edu.mitetix.compbio.gui.display.SortableTablePanel;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.pathway.EnrichmentResult;
import edu.mitetix.compbio.util.CollectionUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * A dialog which allows the comparison of enrichment between two module sets
 */
public class ModuleSetsEnrichmentComparisonDialog extends JDialog
{
	/**
	 * Holds the two module sets
	 */
	private ModuleSet _sm1 = null;
	private ModuleSet _sm2 = null;
	
	/**
	 * The table panel to hold the comparison
	 */
	private SortableTablePanel _pnlTable = null;
	
	/**
	 * Determines the type of comparison
	 */
	private JComboBox _cmbMode = null;
	
	private static final String FIRST_ONLY = "First only";
	private static final String SECOND_ONLY = "Second only";
	private static final String BOTH = "Both";
	
	/**
	 * Starts as FIRST_ONLY to match the combo box's initial selection, which is its first item.
	 */
	private String _mode = FIRST_ONLY;
	
	/**
	 * The enrichment type
	 */
	private Module.EnrichmentType _enrichType = Module.EnrichmentType.TANGO;
	
	/**
	 * The p-value cutoff passed to both the category lookups and the subset lookups; it is never
	 * changed after construction.
	 */
	private float _pvalThres = 0.05f;
	
	public ModuleSetsEnrichmentComparisonDialog(Frame owner, ModuleSet sm1, ModuleSet sm2, Module.EnrichmentType enrichType)
	{
		super(owner, "Enrichment comparison", false);
		_sm1 = sm1;
		_sm2 = sm2;
		_enrichType = enrichType;
		// The fields must be set before initComponents, because it reads the set names and builds
		// the first table.
		initComponents();
	}
	
	private void initComponents()
	{
		getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.PAGE_AXIS));
		JLabel lbl1 = new JLabel(_sm1.getName());
		JLabel lbl2 = new JLabel(_sm2.getName());
		lbl1.setForeground(Color.BLUE);
		getContentPane().add(lbl1);
		getContentPane().add(Box.createVerticalStrut(5));
		lbl2.setForeground(Color.BLUE);
		getContentPane().add(lbl2);
		getContentPane().add(Box.createVerticalStrut(5));
		_cmbMode = new JComboBox(new String[] { FIRST_ONLY, SECOND_ONLY, BOTH });
		_cmbMode.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Skips the rebuild when the action fires without a real change of mode, for
				// example when the current item is reselected.
				if (!_cmbMode.getSelectedItem().equals(_mode))
				{
					_mode = (String) _cmbMode.getSelectedItem();
					updateTable();
				}
			}});
		getContentPane().add(_cmbMode);
		
		String[] headers = new String[] { "Category", "p-value", "# in subset", "Subset" };
		// An empty placeholder; updateTable supplies the real rows at the end of initComponents.
		Object[][] data = new Object[0][];
		
		_pnlTable = new SortableTablePanel(headers, data, null, 0, true);
		getContentPane().add(_pnlTable);
		JButton btnClose = new JButton(new ImageIcon(getClass().getResource("/images/Delete.png")));
		btnClose.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				dispose();
			}});
		btnClose.setAlignmentX(Component.CENTER_ALIGNMENT);
		btnClose.setAlignmentY(Component.CENTER_ALIGNMENT);
		getContentPane().add(btnClose);
		
		setSize(340, 300);
		setLocation(400, 400);
		
		// This first fill runs during construction, so its message box appears before the dialog
		// itself is shown.
		updateTable();
	}
	
	/**
	 * Update the table according to the mode
	 */
	private void updateTable()
	{
		Set<String> funcs1 = _sm1.getAllEnrichedCategories(_enrichType, _pvalThres);
		Set<String> funcs2 = _sm2.getAllEnrichedCategories(_enrichType, _pvalThres);
		// A TreeSet keeps the categories in alphabetical order, so rows are grouped and ordered by
		// category. Example: funcs1 {A,B} and funcs2 {B,C} give {A} for first only, {C} for second
		// only and {B} for both.
		TreeSet<String> finalSet = new TreeSet<String>();
		if (_mode.equals(FIRST_ONLY))
		{
			finalSet.addAll(funcs1);
			finalSet.removeAll(funcs2);
		}
		else if (_mode.equals(SECOND_ONLY))
		{
			finalSet.addAll(funcs2);
			finalSet.removeAll(funcs1);
		}
		else if (_mode.equals(BOTH))
		{
			finalSet = new TreeSet<String>(CollectionUtil.getOverlap(funcs1, funcs2));
		}
		HashSet<String> categoryAnnots = new HashSet<String>();
		AbstractList<Object[]> rows = new ArrayList<Object[]>();
		for (String cat : finalSet)
		{
			AbstractList<Module> thisList = new ArrayList<Module>();
			// In the both mode, modules from the two sets are merged, so one category can yield
			// rows from each set.
			if (_mode.equals(BOTH) || _mode.equals(FIRST_ONLY))
			{
				thisList.addAll(_sm1.getEnrichedSubsets(_enrichType, cat, _pvalThres));
			}
			if (_mode.equals(BOTH) || _mode.equals(SECOND_ONLY))
			{
				thisList.addAll(_sm2.getEnrichedSubsets(_enrichType, cat, _pvalThres));
			}
			for (Module is : thisList)
			{
				EnrichmentResult enrich = is.getEnrichmentData(_enrichType);
				Object[] row = new Object[] { cat, enrich.getPValue(cat), enrich.getGeneIds(cat).size(), is.getTitle() };
				// Records only categories that produced at least one row, so the count shown below
				// can be smaller than finalSet.
				categoryAnnots.add(cat);
				rows.add(row);
			}
		}
		JOptionPane.showMessageDialog(this, categoryAnnots.size() + " annotations in this category");
		Object[][] data = new Object[rows.size()][];
		rows.toArray(data);
		_pnlTable.setData(data);
	}

}
