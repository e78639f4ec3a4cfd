/*
 * Shows the modules of a ModuleSet as a filterable table and as a tree, and reports the module the
 * user clicks. adjustToSubsetManager stores the set and registers this panel as a listener on each
 * module. It then gathers the enriched values and fills the filter and attribute combo boxes. Each
 * filter, attribute or set change runs buildData, which keeps the modules that pass the current
 * filter and pushes the rows to the table. buildData then passes the same rows to updateTree,
 * which prunes the subset tree to match. Clicks on a table row or on a tree leaf fire a
 * SUBSET_SELECTED property change that carries the module.
 */
package edu.mitetix.compbio.interaction.view.lists;

import edu.mitetix.compbio.gui.display.SortableTablePanel;
import edu.mitetix.compbio.interaction.InteractionType;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.SubsetEvent;
import edu.mitetix.compbio.interaction.SubsetListener;
import edu.mitetix.compbio.interaction.SubsetTree;
import edu.mitetix.compbio.interaction.SubsetTree.SubsetTreeNode;
import edu.mitetix.compbio.interaction.analyzer.MatisseMode;
import edu.mitetix.compbio.metareg.view.renderers.MetaRegBorderFactory;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Subset list and filtering facility.
 * Handles subset list view and manipulation.
 *
 */
public class SubsetList extends JPanel implements SubsetListener {

	/**
	 * The property name. Fired whenever a subset is selected
	 */
	public static final String SUBSET_SELECTED = "SUBSET_SELECTED";
	
	/**
	 * The panel
	 */
	private SortableTablePanel _pnlSubsets = null;
	/**
	 * The tree's user objects are SubsetTreeNode instances, except the plain "Modules" string at
	 * its root.
	 */
	private JTree _tree = null;
	private JScrollPane _pnlTree = null;
	private TreeModel _treeModel = null;
	
	/**
	 * The enriched functions and annotations. Used to build the filter
	 * combo box.
	 */
	private SortedSet _functions = null;
	/**
	 * Annotation values are read from the set's ANNOTATION enrichment category, and _tfs holds the
	 * enriched TFs used by the PRIMA filter.
	 */
	private SortedSet _annotations = null;
	private SortedSet _tfs = null;
	
	/**
	 * The filter type combo box
	 */
	private JComboBox _cmbFilterType = null;
		
	/**
	 * The filter combo box
	 */
	private JComboBox _cmbFilter = null;
	
	/**
	 * The attributes combo box
	 */
	private JComboBox _cmbAttribs = null;
		
	/**
	 * The model for the filter type combo box
	 */
	private DefaultComboBoxModel _modelFilterType = new DefaultComboBoxModel();

	/**
	 * The model for the filter combo box
	 */
	private DefaultComboBoxModel _modelFilter = new DefaultComboBoxModel();
	
	/**
	 * The model for the attributes combo box
	 */
	private DefaultComboBoxModel _modelAttribs = new DefaultComboBoxModel();
	
	/**
	 * The filter types and filter values.
	 */
	private static final String ALL = "All";
	/**
	 * The filter type constants are compared by identity (==), which works because the filter type
	 * combo holds these same String instances.
	 */
	private static final String UNKNOWN = "Unknown";	
	private static final String NO_FILTER = "No Filter";
	private static final String TANGO_FILTER = "TANGO filter";
	private static final String ANNOTATION_FILTER = "Annotation filter";
	private static final String PRIMA_FILTER = "PRIMA filter";
	private static final String INTERACTION_FILTER = "Interaction type filter";
	private static final String GENE_FILTER = "Gene filter";
	/**
	 * Module set. Used to get the data
	 */
	private ModuleSet _sa = null;
	
	/**
	 * The type of filtering used (NO_FILTER / TANGO_FILTER / ANNOTATION_FILTER / etc.)
	 */
	private String _filterType = NO_FILTER;
	
	/**
	 * The value used for filtering (if NO_FILTER than unused)
	 */
	private Object _filter = null;
	
	/**
	 * The name of the attribute associated with the last column of the table
	 */
	private String _attrib = null;
	
	/**
	 * Each row of _data is {Module, size, attribute value}, and the third title is a placeholder
	 * that updateHeader replaces with the chosen attribute name.
	 */
	private String[] _titles;
	private Object[][] _data = null;
		
	public static enum SubsetListMode {
		LIST_VIEW,
		TREE_VIEW
	}
	private SubsetListMode _mode = SubsetListMode.TREE_VIEW;
	
	private JTabbedPane _tabs = new JTabbedPane(JTabbedPane.TOP);
	
	public SubsetList() {
		_titles = new String[] {"Name", "Size", "-"};
		_data = new Object[0][];

		// Combo
		_cmbFilterType = new JComboBox(_modelFilterType);
		// The combos stay disabled until buildData runs with a non-null module set.
		_cmbFilterType.setEnabled(false);
		_cmbFilterType.setToolTipText("The type of filtering used in the module list");
		_cmbFilter = new JComboBox(_modelFilter);
		_cmbFilter.setEnabled(false);
		_cmbFilter.setToolTipText("The filter used in the module list");
		
		_cmbFilterType.setLightWeightPopupEnabled(true); 
		// The items are added before any listener is attached, so the automatic selection of the
		// first item, NO_FILTER, triggers no rebuild.
		_modelFilterType.addElement(NO_FILTER);
		_modelFilterType.addElement(TANGO_FILTER);
		// The PRIMA filter is offered only in advanced mode, so the number of filter types is five
		// or six.
		if (MatisseMode.isAdvanced())
			_modelFilterType.addElement(PRIMA_FILTER);
		_modelFilterType.addElement(ANNOTATION_FILTER);
		_modelFilterType.addElement(INTERACTION_FILTER);
		_modelFilterType.addElement(GENE_FILTER);
		
		// Layout
		this.setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));
		this.add(_cmbFilterType);	
		_cmbFilter.setLightWeightPopupEnabled(true); 
		
		this.add(_cmbFilter);
		// Listeners
		_cmbFilterType.addItemListener(new MyFilterTypeListener());
		_cmbFilter.addItemListener(new MyFilterListener());
		
		// Attributes combo box
		_cmbAttribs = new JComboBox(_modelAttribs);
		_cmbAttribs.setToolTipText("The attribute displayed in the last column");
		_cmbAttribs.setEnabled(false);
		_cmbAttribs.setLightWeightPopupEnabled(true); 
		_cmbAttribs.addItemListener(new MyAttribListener());
		
		// Panel
		_pnlSubsets = new SortableTablePanel(
			_titles, _data, null, 0, true);
		// Column reordering is turned off so that view column 2 stays the attribute column that
		// updateHeader renames.
		_pnlSubsets.getTable().getTableHeader().setReorderingAllowed(false);
		StyleConstants.styleTable(_pnlSubsets.getTable());
		
		_pnlSubsets.getTable().addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				int selectedRow = _pnlSubsets.getTable().rowAtPoint(e.getPoint());
				// rowAtPoint returns -1 for a click below the last row, and that click is ignored.
				if (selectedRow >= 0) {
					Module module = (Module)_pnlSubsets.getData()[selectedRow][0];
					firePropertyChange(SUBSET_SELECTED, null, module);
				}
			}
		});
		_pnlSubsets.getTable().setBackground(StyleConstants.bgColor);
		
		initTree();
		_pnlTree = new JScrollPane(_tree);
		_tree.setBackground(StyleConstants.bgColor);
		
		MouseListener ml = new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				// A press away from any row gives row -1, for which getPathForRow returns null, so
				// nothing fires.
				int selRow = _tree.getRowForLocation(e.getX(), e.getY());
				TreePath selPath = _tree.getPathForRow(selRow);
				if (selPath != null) {
					DefaultMutableTreeNode node = (DefaultMutableTreeNode)selPath.getLastPathComponent();
					if (node.getUserObject() instanceof SubsetTreeNode) {
						SubsetTreeNode stn = (SubsetTreeNode)node.getUserObject();
						// Only leaf nodes carry a subset, so clicks on grouping nodes are ignored.
						if (stn.isLeaf()) {
							firePropertyChange(SUBSET_SELECTED, null, stn.getSubset());
						} 
					}
				}
			}
		};
		_tree.addMouseListener(ml);
		
		_tabs.addTab("List", _pnlSubsets);
		_tabs.addTab("Tree", _pnlTree);
		this.add(_tabs);
		
		JLabel lblAttrib = new JLabel("Attribute column:");
		lblAttrib.setForeground(Color.BLUE);
		lblAttrib.setAlignmentX(LEFT_ALIGNMENT);
		this.add(lblAttrib);
		_cmbAttribs.setToolTipText("The module attribute displayed in the right-most column");
		this.add(_cmbAttribs);
		
		this.setBorder(MetaRegBorderFactory.createTitledBorder("Modules"));
		this.addComponentListener(new MySelfListener());
		this.setPreferredSize(new Dimension(50,300));
	}
	
	/**
	 * Does nothing; the panel does not track a single subset.
	 */
	public void adjustToSubset(Module module) {
	}
	
	/**
	 * Builds a fresh model and tree with only a root, and the constructor must call it before it
	 * wraps _tree in the scroll pane.
	 */
	public void initTree() {
		DefaultMutableTreeNode root = new DefaultMutableTreeNode("Modules");
		_treeModel = new DefaultTreeModel(root);
		_tree = new JTree(_treeModel);
	}
	
	/**
	 * Update module tree
	 */
	public void updateTree(AbstractList<Object[]> rows) {
		// The table rows already passed the filter, so their modules form the set of leaves that
		// the tree may show.
		HashSet<Module> passing = new HashSet<Module>();
		for (Object[] row: rows) {
			passing.add((Module)row[0]);
		}
		SubsetTree subsetTree = _sa.getSubsetTree();
		
		((DefaultMutableTreeNode)_treeModel.getRoot()).removeAllChildren();
		if (subsetTree != null) {
			// Only the children of the subset tree's root are copied, so its root is replaced by
			// the fixed "Modules" node.
			for (SubsetTreeNode stn: subsetTree.getRoot().getChildren().values()) {
				addSubtree((DefaultMutableTreeNode)_treeModel.getRoot(),stn,passing);	
			}
		}
		((DefaultTreeModel)_treeModel).reload();
	}
	
	/**
	 * Copies stn and its descendants under treeNode, keeping a leaf only if its subset is in
	 * passing. Non-leaf nodes are always added, so a branch whose leaves are all filtered out
	 * still appears, but empty.
	 */
	protected void addSubtree(DefaultMutableTreeNode treeNode, SubsetTreeNode stn, Set<Module> passing) {
		DefaultMutableTreeNode newNode = new DefaultMutableTreeNode(stn);
		if (!stn.isLeaf()) {
			treeNode.add(newNode);
			for (SubsetTreeNode child: stn.getChildren().values()) {
				addSubtree(newNode, child, passing);
			}
		} else {
			if (passing.contains(stn.getSubset()))
				treeNode.add(newNode);
		}
	}
	
	/**
	 * Set a module set to be shown in the panel
	 */
	public void adjustToSubsetManager(ModuleSet sa) {
		// Each module gets this panel as a listener, so functionsUpdated fires for a change in any
		// of them.
		_sa = sa;
		// Listen to all the subsets
		for (Iterator i = _sa.subsetIterator(); i.hasNext();) {
			Module module = (Module)i.next();
			module.addSubsetListener(this);
		}
		
		// This first build runs with whatever filter type is current, which is NO_FILTER on first
		// use, so the enriched sets below are not needed yet.
		buildData();
		
		_functions = sa.getAllEnrichedFunctions();
		_annotations = sa.getAllEnrichedCategories(Module.EnrichmentType.ANNOTATION);
		_tfs = sa.getAllEnrichedTFs();
		updateFilterList();
		updateAttribsList();
	}
	
	/**
	 * Update the possible filter elements in _cmbFilter,
	 * given the current filter type 
	 */
	private void updateFilterList() {
        // Clearing the model resets its selection, so adding ALL as the first element makes
        // DefaultComboBoxModel select it. Through MyFilterListener that sets _filter to ALL and
        // rebuilds, which keeps _filter non-null before buildData tests it.
        _modelFilter.removeAllElements();
        _modelFilter.addElement(ALL);
		if (_filterType == NO_FILTER)
			_cmbFilter.setVisible(false);
		else
			_cmbFilter.setVisible(true);
		// Each filter type below fills the value combo from its own source and then rebuilds,
		// while NO_FILTER just hides the value combo.
		if (_filterType == TANGO_FILTER) {
			for (Iterator i = _functions.iterator(); i.hasNext();)
	            _modelFilter.addElement(i.next());
			buildData();
		} else if (_filterType == ANNOTATION_FILTER) {
			for (Iterator i = _annotations.iterator(); i.hasNext();)
	            _modelFilter.addElement(i.next());
			buildData();
		} else if (_filterType == PRIMA_FILTER) {
			for (Iterator i = _tfs.iterator(); i.hasNext();)
	            _modelFilter.addElement(i.next());
			buildData();
		} else if (_filterType == INTERACTION_FILTER) {
			InteractionType[] types = InteractionType.getAllTypes();
			for (int k=0 ; k<types.length ; k++)
	            _modelFilter.addElement(types[k]);
			buildData();
		} else if (_filterType == GENE_FILTER) {
			for (Iterator i = _sa.getAllInteractors().iterator(); i.hasNext();)
	            _modelFilter.addElement(i.next());
			buildData();
		}			
	}
	
	/**
	 * Update the possible attribute elements in _cmbAttrib
	 */
	private void updateAttribsList() {
		_modelAttribs.removeAllElements();
		// The TreeSet sorts the attribute names alphabetically behind a fixed "No attribute
		// displayed" first entry.
		TreeSet<String> sortedAttribs = new TreeSet<String>(_sa.getExtendedSupportedAttribs());
		_modelAttribs.addElement("No attribute displayed");
		for (String attrib : sortedAttribs)
			_modelAttribs.addElement(attrib);
		_cmbAttribs.repaint();
	}
	
	public void buildData() {
		// With no module set there is nothing to filter, so all three combos are disabled and the
		// table keeps its old rows.
		if (_sa == null) {
			_cmbAttribs.setEnabled(false);
			_cmbFilter.setEnabled(false);
			_cmbFilterType.setEnabled(false);
			return;
		}
		_cmbAttribs.setEnabled(true);
		_cmbFilter.setEnabled(true);
		_cmbFilterType.setEnabled(true);
        AbstractList<Object[]> rows = new ArrayList<Object[]>();
        for (Iterator<Module> i = _sa.getModules().iterator(); i.hasNext();) {
            Module module = i.next();
            // Each line drops a module only when its own filter type is active and a specific
            // value is chosen. For example, under TANGO_FILTER with value "X", a module is kept
            // only if isFunctionEnriched("X") is true, while the value ALL keeps every module.
            if (_filterType == TANGO_FILTER && !_filter.equals(ALL) && !module.isFunctionEnriched((String)_filter)) continue;
            if (_filterType == ANNOTATION_FILTER && !_filter.equals(ALL) && !module.isAnnotationEnriched((String)_filter)) continue;
            if (_filterType == PRIMA_FILTER && !_filter.equals(ALL) && !module.isTFEnriched((String)_filter)) continue;
            if (_filterType == INTERACTION_FILTER && !_filter.equals(ALL) && !module.containsInteractionType((InteractionType)_filter)) continue;
            if (_filterType == GENE_FILTER && !_filter.equals(ALL) && !module.containsInteractor((Interactor)_filter)) continue;
            Object attrib = null;
			// The third column is whatever getAttribute returns for the selected name, including
			// the initial null or the "No attribute displayed" entry.
			attrib = module.getAttribute(_attrib);
            rows.add(new Object[] {module, module.size(), attrib});
        }
        
        _data = new Object[rows.size()][];
        // The rows are copied into a new array each time, so the table never shares the list
        // passed to updateTree.
        rows.toArray(_data);
        _pnlSubsets.setData(_data);
        _pnlSubsets.repaint();
        
        updateTree(rows);
	}

	public void updateSize() {
		// The table and tree get the panel height minus one combo height per visible combo and 20
		// more. For a 300 pixel tall panel and 20 pixel combos, that is 300-3*20-20=220 with the
		// filter value combo shown, and 240 with it hidden.
		int preferredCmbHeight =  _cmbFilterType.getPreferredSize().height;
		if (_cmbFilter.isVisible()) {
			_pnlSubsets.setPreferredSize(new Dimension(getSize().width,getSize().height-3*preferredCmbHeight-20));
			_pnlTree.setPreferredSize(new Dimension(getSize().width,getSize().height-3*preferredCmbHeight-20));
		} else {
			_pnlSubsets.setPreferredSize(new Dimension(getSize().width,getSize().height-2*preferredCmbHeight-20));
			_pnlTree.setPreferredSize(new Dimension(getSize().width,getSize().height-2*preferredCmbHeight-20));
		}	
		// All three combos are stretched to the full panel width at their preferred height.
		_cmbFilterType.setPreferredSize(new Dimension(getSize().width,preferredCmbHeight));
		_cmbFilter.setPreferredSize(new Dimension(getSize().width,preferredCmbHeight));
		_cmbAttribs.setPreferredSize(new Dimension(getSize().width,preferredCmbHeight));
		updateUI();
	}
	
	private void updateHeader() {
		// The header always shows the name of the attribute selected last.
		_pnlSubsets.getTable().getColumnModel().getColumn(2).setHeaderValue(_attrib);
		_pnlSubsets.getTable().repaint();
	}
	
	/**
	 * Rebuilds only the attribute combo, so the current attribute selection is replaced by the
	 * model's new first entry.
	 */
	public void updateSupportedSubsetAttributes() {
		updateAttribsList();
	}
	
	private class MySelfListener implements ComponentListener {

		public void componentHidden(ComponentEvent e) {
		}

		public void componentMoved(ComponentEvent e) {
		}

		/**
		 * Resizing or showing the panel recomputes the child sizes from its current size.
		 */
		public void componentResized(ComponentEvent e) {
			updateSize();
		}

		public void componentShown(ComponentEvent e) {
			updateSize();
		}
		
	}
	
	private class MyFilterTypeListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			if (e.getStateChange() == ItemEvent.SELECTED) {
				// The item is one of the constant strings, so the == comparisons elsewhere match
				// it.
				_filterType = (String)e.getItem();
                updateFilterList();
				// For NO_FILTER, updateFilterList does no rebuild, so this call is the one that
				// removes the old filter. For other types the table is rebuilt again here.
				buildData();
			}
		}
	}
	
	private class MyFilterListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			if (e.getStateChange() == ItemEvent.SELECTED) {
				_filter = e.getItem();
                buildData();
                // The size is recomputed because the filter value combo may have just been shown
                // or hidden.
                updateSize();
			}
		}
	}
	
	private class MyAttribListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			if (e.getStateChange() == ItemEvent.SELECTED) {
				_attrib = (String)e.getItem();
				// The header is renamed first, and the rebuild then fills column 2 with the new
				// attribute's values.
				updateHeader();
                buildData();
			}
		}
	}

	/* event */
	
	public void subsetSelected(SubsetEvent se) { }
	public void subsetAdded(SubsetEvent se) { }
	public void subsetRemoved(SubsetEvent se) { }
	public void interactorSelected(SubsetEvent se) { }
	public void interactionSelected(SubsetEvent se) { }
	public void functionSelected(SubsetEvent se) { }

	public void functionsUpdated(SubsetEvent se) {
		// Only the function set is reloaded. updateFilterList then rebuilds the value combo for
		// the current filter type, which resets the chosen value to ALL.
		_functions = _sa.getAllEnrichedFunctions();
		updateFilterList();
	}

	public void tfSelected(SubsetEvent se) { }
	public void tfsUpdated(SubsetEvent se) {

	}
	public void pathwaySelected(SubsetEvent se) { }
	public void domainSelected(SubsetEvent se) { }
	public void interactionSourceSelected(SubsetEvent se) { }
	public void interactorAdded(SubsetEvent se) { }
	public void interactorRemoved(SubsetEvent se) { }
	public void interactorsUpdated(SubsetEvent se) { }
	public void interactionAdded(SubsetEvent se) { }
	public void interactionRemoved(SubsetEvent se) { }
	public void interactionsUpdated(SubsetEvent se) { }
}
