/*
 * Lets the user pair model variables with experiment identifiers using three lists: unmatched
 * variables, unmatched identifiers and made matches. Adding a match moves one entry from each of
 * the first two lists into the third; removing it moves them back. `_matches` holds the same pairs
 * for `getMatches`. `setDefaults` runs an automatic pass that pairs variables by identifier, by
 * comment, and then, for mRNA variables, through a gene database lookup of the name. The database
 * is loaded in the constructor. If loading fails, a dialog is shown and `_currentDB` stays null,
 * so the name-lookup step is skipped.
 */
package edu.mitetix.compbio.metareg.data;

import edu.mitetix.compbio.genedb.DefaultDomainLoader;
import edu.mitetix.compbio.genedb.GeneDB;
import edu.mitetix.compbio.genedb.GeneDBEntry;
import edu.mitetix.compbio.metareg.model.Model;
import edu.mitetix.compbio.metareg.model.Variable;
import edu.mitetix.compbio.metareg.model.VariableList;
import edu.mitetix.compbio.metareg.view.renderers.MetaRegBorderFactory;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.AbstractList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import scripts.SysbioSystem;

public class VariableMatchPanel
	extends JPanel{

	/* local members */
	private Frame _owner;
	private AbstractList<String> _expIds;
	/**
	 * Kept sorted by `VariableMatch.compareTo`, that is by the variable's comment.
	 */
	private TreeSet<VariableMatch> _matches = new TreeSet<VariableMatch>();
	private VariableList _vars = null;
	private GeneDB _currentDB;

	/* graphic members */
	private JList _lstVars;
	private DefaultListModel _modelVars = new DefaultListModel();
	private JList _lstExpIds;
	private DefaultListModel _modelExpIds = new DefaultListModel();
	private JList _lstMatches;
	private DefaultListModel _modelMatches = new DefaultListModel();
	private JPanel _pnlVars = new JPanel();
	private JPanel _pnlOrfs = new JPanel();
	private JPanel _pnlMatches = new JPanel();
	private JPanel _pnlLists = new JPanel();
	private JPanel _pnlSummary = new JPanel();
	private JLabel _lblSummary = new JLabel();
	private JPanel _pnlButtons = new JPanel();
	private JButton _btnAddMatch = new JButton("Add Match");
	private JButton _btnRemoveMatch = new JButton("Remove Match");

	/* ctor */
	VariableMatchPanel (Frame owner, AbstractList expIds, Model model){
		_owner = owner;
		_expIds = expIds;
		_vars = model.getVariableList();

		DefaultDomainLoader ddl = new DefaultDomainLoader(SysbioSystem.getRoot());
	    try {
	    	// Loads the gene library for the model's species; it is used only by the name-lookup
	    	// pass in `generateMatches`.
	    	_currentDB = ddl.loadDefault(model.getSpecies());
	    } catch (Exception exp){
	    	JOptionPane.showMessageDialog(this, "Error loading gene library: " + exp.getMessage());
	    }

		for (Iterator i = _vars.iterator(); i.hasNext();){
			_modelVars.addElement(i.next());
		}

		initComponents();
		setSize(500, 500);
	}

	/**
	 * Builds a map from each matched variable to its identifier from `_matches`.
	 */
	Map<Variable, String> getMatches(){
		Map<Variable, String> mapping = new HashMap<Variable, String>();
		for (Iterator<VariableMatch> i=_matches.iterator(); i.hasNext();){
			VariableMatch vm = i.next();
			mapping.put(vm.getVariable(), vm.getExpId());
		}
		return mapping;
	}

	void setDefaults(){
		generateMatches();
	}

	/* private methods */
	private void initComponents(){
		setLayout (new BoxLayout(this, BoxLayout.X_AXIS));
		initVariablesPanel();
		_pnlVars.setPreferredSize(new Dimension(160, 250));
		initExpIdsPanel();
		_pnlOrfs.setPreferredSize(new Dimension(160, 250));
		initMatchesPanel();
		_pnlMatches.setPreferredSize(new Dimension(160, 250));
		_pnlLists.add(_pnlVars);
		_pnlLists.add(Box.createHorizontalStrut(5));
		_pnlLists.add(_pnlOrfs);
		_pnlLists.add(Box.createHorizontalStrut(5));

		_pnlButtons.setLayout(new BoxLayout(_pnlButtons, BoxLayout.Y_AXIS));
		// Both buttons start disabled; the selection listeners enable them once the needed lists
		// have a selection.
		_btnAddMatch.setEnabled(false);
		_btnAddMatch.addActionListener(
			new ActionListener(){
				public void actionPerformed(ActionEvent event){
					addMatch();
				}
			}
		);

		_btnRemoveMatch.setEnabled(false);
		_btnRemoveMatch.addActionListener(
			new ActionListener(){
				public void actionPerformed(ActionEvent event){
					removeMatch();
				}
			}
		);
		_lblSummary.setForeground(new Color (200,30,30));
		_pnlSummary.add (_lblSummary);
		_pnlSummary.setBorder(MetaRegBorderFactory.createTitledBorder("Summary"));

		_pnlButtons.setLayout(new BoxLayout(_pnlButtons, BoxLayout.X_AXIS));
		_pnlButtons.add(_btnAddMatch);
		_pnlButtons.add(_btnRemoveMatch);
		
		_pnlLists.setLayout(new BoxLayout(_pnlLists, BoxLayout.X_AXIS));
		_pnlLists.add(_pnlVars);
		_pnlLists.add(_pnlOrfs);
		_pnlLists.add(_pnlMatches);
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		add(_pnlLists);
		add(Box.createVerticalStrut(10));
		add(_pnlSummary);
		add(Box.createVerticalStrut(10));
		add(_pnlButtons);
	}

	private void initVariablesPanel(){
		_lstVars = new JList(_modelVars);
		_lstVars.addListSelectionListener (new VariableListSelectionListener());
		JScrollPane _jspVars = new JScrollPane (_lstVars);
		_pnlVars.setLayout(new BoxLayout(_pnlVars, BoxLayout.Y_AXIS));
		_pnlVars.setBorder(MetaRegBorderFactory.createTitledBorder("Variables"));
		_pnlVars.add (_jspVars);
	}

	private void initExpIdsPanel (){
		_lstExpIds = new JList (_modelExpIds);
		_lstExpIds.addListSelectionListener (new ExpIdsListSelectionListener());

		// use a treeset to display identifiers by their sorted order
		TreeSet<String> ts = new TreeSet<String>();
		for (int k = 0; k < _expIds.size(); k++){
			ts.add(_expIds.get(k));
		}
		for (Iterator i = ts.iterator(); i.hasNext();){
			_modelExpIds.addElement(i.next());
		}

		JScrollPane _jspExpIds = new JScrollPane (_lstExpIds);

		_pnlOrfs.setLayout(new BoxLayout(_pnlOrfs, BoxLayout.Y_AXIS));
		_pnlOrfs.setBorder(MetaRegBorderFactory.createTitledBorder("Identifiers"));
		_pnlOrfs.add(_jspExpIds);
	}

	/**
	 * Rebuilds the identifier list as all identifiers minus those already matched, in sorted
	 * order. `removeMatch` calls it because returning an identifier with `addElement` puts it at
	 * the end of the list.
	 */
	private void sortExpIds(){
		TreeSet<String> ts = new TreeSet<String>(); // remaining (unassigned) identifiers
		for (int k = 0; k < _expIds.size(); k++){
			ts.add(_expIds.get(k));
		}
		for (Iterator<VariableMatch> i = _matches.iterator(); i.hasNext();){
			ts.remove(i.next().getExpId());
		}

		_modelExpIds.clear();
		for (String expID: ts)
			_modelExpIds.addElement(expID);
	}

	private void initMatchesPanel(){
		_lstMatches = new JList (_modelMatches);
		_lstMatches.addListSelectionListener (new MatchListSelectionListener());
		JScrollPane _jspMatches = new JScrollPane (_lstMatches);
		_pnlMatches.setLayout(new BoxLayout (_pnlMatches, BoxLayout.Y_AXIS));
		_pnlMatches.setBorder(MetaRegBorderFactory.createTitledBorder("Matches"));
		_pnlMatches.add (_jspMatches);
	}

	private class VariableListSelectionListener
		implements ListSelectionListener {
		/**
		 * Add is enabled only when an identifier is also selected; the identifier listener applies
		 * the same rule the other way round.
		 */
		public void valueChanged (ListSelectionEvent event){
			if (event.getFirstIndex() != -1){
				if (_lstExpIds.getSelectedIndex() != -1){
					_btnAddMatch.setEnabled(true);
				} else {
					_btnAddMatch.setEnabled(false);
				}
			}
		}
	}

	private class ExpIdsListSelectionListener
		implements ListSelectionListener {
		public void valueChanged (ListSelectionEvent event){
			if (event.getFirstIndex() != -1){
				if (_lstVars.getSelectedIndex() != -1){
					_btnAddMatch.setEnabled(true);
				} else {
					_btnAddMatch.setEnabled(false);
				}
			}
		}
	}

	private class MatchListSelectionListener
		implements ListSelectionListener {
		public void valueChanged (ListSelectionEvent event){
			if (event.getFirstIndex() != -1){
				if (_lstMatches.getSelectedIndex() != -1){
					_btnRemoveMatch.setEnabled(true);
				} else {
					_btnRemoveMatch.setEnabled(false);
				}
			}
		}
	}

	private class VariableMatch
	implements Comparable{
		Variable _var;
		String _orf;

		public VariableMatch (Variable var, String orf){
			_var = var;
			_orf = orf;
		}

		public Variable getVariable(){
			return _var;
		}

		public String getExpId(){
			return _orf;
		}

		public String toString(){
			return _var.getComment() + "->" + _orf;
		}

		public int compareTo (Object other)
		throws ClassCastException {
			if (!(other instanceof VariableMatch)){
				throw new ClassCastException();
			}
			VariableMatch vm = (VariableMatch)other;
			if (vm.equals(this)){ // identical objects
				return 0;
			}
			// Matches compare by variable comment, so two matches whose variables share a comment
			// compare as 0 in `_matches`.
			return _var.getComment().compareTo(vm._var.getComment());
		}
	}

	private void addMatch(){
		if (_lstVars.getSelectedIndex() == -1 ||
			_lstExpIds.getSelectedIndex() == -1){
			return;
		}

		Variable var = (Variable)_lstVars.getSelectedValue();
		String orf = (String)_lstExpIds.getSelectedValue();

		addMatch (var, orf);
		updateSummary();
	}

	/**
	 * this is separated from addMatch as it is also used when
	 * matches are generated automatically
	 * @param var
	 * @param orf
	 */
	private void addMatch (Variable var, String orf){
		VariableMatch vm = new VariableMatch (var, orf);
		_matches.add(vm);
		_modelMatches.addElement(vm);
		_modelVars.removeElement(vm.getVariable());
		_modelExpIds.removeElement(vm.getExpId());
	}

	private void removeMatch(){
		if (_lstMatches.getSelectedIndex() == -1){
			return;
		}
		VariableMatch vm = (VariableMatch)_lstMatches.getSelectedValue();
		// The selected object itself is removed, so its comment-based ordering finds it in
		// `_matches`.
		_matches.remove(vm);

		DefaultListModel dlm = (DefaultListModel)_lstMatches.getModel();
		dlm.removeElement(vm);
		_modelVars.addElement(vm.getVariable());
		_modelExpIds.addElement(vm.getExpId());
		updateSummary();
		sortExpIds();
	}

	private void generateMatches(){
		// Works only on variables and identifiers that are still unmatched, so matches the user
		// made earlier are kept.
		Object[] vars = _modelVars.toArray();

		// only use identifiers not yet matched
		final SortedSet<String> orfs = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER); // remaining (unassigned) identifiers
		Object[] orfs_arr = _modelExpIds.toArray();
		for (int k = 0; k < orfs_arr.length; k++){
			if (orfs_arr[k] == null){
				System.out.println ("Empty identifier encountered");
				continue;
			}
			orfs.add((String)orfs_arr[k]);
		}

		// first try to match by identifier and by comment
		for (int k = 0; k < vars.length; k++){
			Variable var = (Variable)vars[k];

			// match by identifier
			if (orfs.contains(var.getIdentifier())){
				String orf = orfs.tailSet(var.getIdentifier()).first();
				addMatch(var, orf);
				// Removing the identifier stops a later variable from claiming it.
				orfs.remove (orf);
				continue;
			}

			// match by comment
			String sName = var.getComment();
			if (orfs.contains(sName)){
				String orf = orfs.tailSet(sName).first();
				addMatch (var, orf);
				orfs.remove (orf);
				continue;
			}
		}

		for (int k = 0; k < vars.length; k++){
			Variable var = (Variable)vars[k];
			// Skips variables already matched in the first pass; `addMatch` removed them from
			// `_modelVars`.
			if (!_modelVars.contains(var)){
				continue;
			}
			// only mrnas
			if (!var.getType().equals ("mRNA")){
				continue;
			}

			String sName = var.getComment();
			// ignore "m" at the end of the name
			if (sName.charAt(sName.length()-1) == 'm'){
				sName = sName.substring(0, sName.length()-1).toUpperCase();
			}

			// match by name
			if (_currentDB != null){
				GeneDBEntry entry = _currentDB.getEntry(sName);
				// A match needs both a database entry for the name and that entry's identifier
				// among the identifiers still free.
				if (entry != null &&
						orfs.contains (entry.getIdentifier())){
					// match found
					String orf = orfs.tailSet(entry.getIdentifier()).first();
					addMatch(var, orf);
					orfs.remove(orf);
					continue;
				}
			}
		}

		updateSummary();
		updateUI();
	}

	private void updateSummary(){
		// Totals count every variable in the model, not just those still listed. Example: 3 of 10
		// variables matched, 2 of them among 4 mRNAs, gives "Matched: 3/10  variables; 2/4
		// mRNAs".
		int totalVars = _vars.getSize();
		int totalMatched = _matches.size();

		int mrnaVars = 0;
		int mrnaMatched = 0;

		for (Iterator i = _vars.iterator(); i.hasNext();){
			Variable var = (Variable)i.next();
			if (var.getType().equals("mRNA")){
				mrnaVars++;
			}
		}
		for (Iterator i = _matches.iterator(); i.hasNext();){
			VariableMatch vm = (VariableMatch)i.next();
			if (vm.getVariable().getType().equals("mRNA")){
				mrnaMatched++;
			}
		}

		String status = "Matched: " + String.valueOf(totalMatched) + "/" + String.valueOf(totalVars) + " ";
		status += " variables; ";
		status += String.valueOf(mrnaMatched) + "/" + String.valueOf(mrnaVars) + " ";
		status += " mRNAs";
		_lblSummary.setText (status);
	}
}
