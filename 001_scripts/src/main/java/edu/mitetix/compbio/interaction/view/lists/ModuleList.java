/*
 * Shows the modules of a ModuleSet as a sortable table, narrowed by a filter type and filter value
 * chosen in two combo boxes, with a third combo choosing which module attribute fills the last
 * column. A JTree mirrors the same filtered rows through the set's subset tree.
 * adjustToSubsetManager must be called first: it stores the set, registers this panel on every
 * module, builds the rows and fills the filter and attribute lists. Each combo change ends in
 * buildData, which rereads the modules, applies the current filter, refreshes the table and
 * rebuilds the tree from the same rows. Clicking a table row, or pressing a leaf of the tree,
 * fires SUBSET_SELECTED with the module as the new value, and resizing the panel re-fits the
 * table, tree and combos through updateSize.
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

public class ModuleList extends JPanel implements SubsetListener
{

	/**
	 * Property name passed to firePropertyChange when the user picks a module; the old value is
	 * null and the new value is the Module.
	 */
	public static final String SUBSET_SELECTED="SUBSET_SELECTED";
	
	
	public static enum SubsetListMode {LIST_VIEW,TREE_VIEW};
	
	private SortableTablePanel _pnlSubsets=null;
	private JTree _tree=null;
	private JScrollPane _pnlTree=null;
	private TreeModel _treeModel=null;
	/**
	 * Enriched functions, annotation categories and TFs read from the set; they supply the filter
	 * values for the TANGO, annotation and PRIMA filter types.
	 */
	private SortedSet _functions=null;
	private SortedSet _annotations=null;
	private SortedSet _tfs=null;
	private JComboBox _cmbFilterType=null;	
	private JComboBox _cmbFilter=null;	
	private JComboBox _cmbAttribs=null;
	private DefaultComboBoxModel _modelFilterType=new DefaultComboBoxModel();
	private DefaultComboBoxModel _modelFilter=new DefaultComboBoxModel();
	private DefaultComboBoxModel _modelAttribs=new DefaultComboBoxModel();
	private ModuleSet _sa=null;
	/**
	 * Compared with == against the String constants below; this works because the value always
	 * comes from the type combo, whose model holds those same constant objects.
	 */
	private String _filterType=NO_FILTER;
	/**
	 * Either ALL or a value whose type depends on _filterType: a String for TANGO, annotation and
	 * PRIMA, an InteractionType or an Interactor otherwise; buildData casts it to match.
	 */
	private Object _filter=null;
	private String _attrib=null; //attribute selected
	private String _titles[]; 
	/**
	 * One row per shown module, {Module, size, attribute value}; column 0 holds the Module itself
	 * so click handlers can recover it.
	 */
	private Object _data[][]=null;	
	private SubsetListMode _mode=SubsetListMode.LIST_VIEW;
	private JTabbedPane _tabs=new JTabbedPane(JTabbedPane.TOP);

	private static final String ALL="All";
	private static final String UNKNOWN="Unknown";
	private static final String NO_FILTER="No Filter";
	private static final String TANGO_FILTER="TANGO filter";
	private static final String ANNOTATION_FILTER="Annotation filter";
	private static final String PRIMA_FILTER="PRIMA filter";
	private static final String INTERACTION_FILTER="Interaction type filter";
	private static final String GENE_FILTER="Gene filter";

	public ModuleList()
	{
		// The "-" header is a placeholder that updateHeader replaces with the chosen attribute
		// name.
		_titles=new String[] {"Name","Size","-"};
		_data=new Object[0][];
		_cmbFilterType=new JComboBox(_modelFilterType);
		_cmbFilterType.setEnabled(false);
		_cmbFilterType.setToolTipText("The type of filtering used in the module list");		
		_cmbFilter=new JComboBox(_modelFilter);
		_cmbFilter.setEnabled(false);
		_cmbFilter.setToolTipText("The filter used in the module list");		
		_cmbFilterType.setLightWeightPopupEnabled(true);
		_modelFilterType.addElement(NO_FILTER);
		_modelFilterType.addElement(TANGO_FILTER);
		if (MatisseMode.isAdvanced())
			_modelFilterType.addElement(PRIMA_FILTER);
		_modelFilterType.addElement(ANNOTATION_FILTER);
		_modelFilterType.addElement(INTERACTION_FILTER);
		_modelFilterType.addElement(GENE_FILTER);
		setLayout(new BoxLayout(this,BoxLayout.PAGE_AXIS));
		add(_cmbFilterType);
		_cmbFilter.setLightWeightPopupEnabled(true);
		add(_cmbFilter);
		// The listeners are attached only after the type model is filled, so the automatic
		// selection of its first element does not reach them.
		_cmbFilterType.addItemListener(new MyFilterTypeListener());		
		_cmbFilter.addItemListener(new MyFilterListener());		
		_cmbAttribs=new JComboBox(_modelAttribs);
		_cmbAttribs.setToolTipText("The attribute displayed in the last column");
		_cmbAttribs.setEnabled(false);
		_cmbAttribs.setLightWeightPopupEnabled(true);
		_cmbAttribs.addItemListener(new MyAttribListener());			
		// The table starts with zero rows; buildData supplies the real data once a set is bound.
		_pnlSubsets=new SortableTablePanel(_titles,_data,null,0,true);
		_pnlSubsets.getTable().getTableHeader().setReorderingAllowed(false);
		StyleConstants.styleTable(_pnlSubsets.getTable());
		_pnlSubsets.getTable().addMouseListener(new MouseAdapter() {
        	public void mouseClicked(MouseEvent e) 
			{
				// rowAtPoint gives -1 for a click below the last row, which is ignored; otherwise
				// the row is looked up in the panel's current data.
				int row=_pnlSubsets.getTable().rowAtPoint(e.getPoint());
				if (row>=0)			
				{			
					Module md=(Module)_pnlSubsets.getData()[row][0];
					firePropertyChange(SUBSET_SELECTED,null,md);					
				}
        	}
		});
		_pnlSubsets.getTable().setBackground(StyleConstants.bgColor);
		initTree();
		_pnlTree=new JScrollPane(_tree);
		_tree.setBackground(StyleConstants.bgColor);
		MouseListener ml = new MouseAdapter() 
		{
			public void mousePressed(MouseEvent e) 
			{
			    // Off any row getRowForLocation returns -1, for which getPathForRow yields null,
			    // so the null check below covers clicks on empty space.
			    int selRow = _tree.getRowForLocation(e.getX(), e.getY());
			    TreePath selPath = _tree.getPathForRow(selRow);
			    if (selPath!=null)
			    {
			    	DefaultMutableTreeNode node=(DefaultMutableTreeNode)selPath.getLastPathComponent();
			    	if (node.getUserObject() instanceof SubsetTree.SubsetTreeNode)
			    	{
				    	SubsetTree.SubsetTreeNode stn=(SubsetTree.SubsetTreeNode)node.getUserObject();
				    	// Only leaves carry a module; pressing an inner category node fires
				    	// nothing.
				    	if (stn.isLeaf())
				    	{
				    		firePropertyChange(SUBSET_SELECTED,null,stn.getSubset());
				    	}
			    	}
			    }
			}
		};		
		_tree.addMouseListener(ml);
		_tabs.addTab("Module list",_pnlSubsets);
		add(_pnlSubsets);
		JLabel lblAttrib=new JLabel("Attribute column:");
		lblAttrib.setForeground(Color.BLUE);
		lblAttrib.setAlignmentX(0);
		add(lblAttrib);
		_cmbAttribs.setToolTipText("The module attribute displayed in the right-most column");
		add(_cmbAttribs);
		setBorder(MetaRegBorderFactory.createTitledBorder("Modules"));
		// Resize and show events both call updateSize, so the table height follows the panel.
		addComponentListener(new MySelfListener());
		setPreferredSize(new Dimension(50, 300));	
	}

	public void adjustToSubset(Module subset)
	{
		
	}
	
	public void initTree()
	{
		// Root of the displayed tree; updateTree clears and refills its children on each rebuild.
		DefaultMutableTreeNode root=new DefaultMutableTreeNode("Modules");
		_treeModel=new DefaultTreeModel(root);
		_tree=new JTree(_treeModel);
	}
	
	/**
	 * Rebuilds the tree to hold only the modules in the given rows: it gathers column 0 of each
	 * row into a set, clears the root, then copies each top-level node of the set's SubsetTree
	 * through addSubtree. reload tells the JTree the structure changed; without a subset tree the
	 * root stays empty.
	 */
	public void updateTree(AbstractList<Object[]> rows)
	{
		HashSet<Module> passing=new HashSet<Module>();
		Iterator<Object[]> i=rows.iterator();
		while (i.hasNext())
			passing.add((Module)i.next()[0]);
		SubsetTree subsetTree=_sa.getSubsetTree();
		((DefaultMutableTreeNode)_treeModel.getRoot()).removeAllChildren();
		if (subsetTree==null)
		{
			((DefaultTreeModel)_treeModel).reload();
			return;
		}
		else
		{
			Iterator<SubsetTree.SubsetTreeNode> j=subsetTree.getRoot().getChildren().values().iterator();
			while (j.hasNext())
			{
				SubsetTree.SubsetTreeNode stn = j.next();
				addSubtree((DefaultMutableTreeNode)_treeModel.getRoot(),stn,passing);
			}
			((DefaultTreeModel)_treeModel).reload();
		}
	}
	
	/**
	 * Inner nodes are copied whether or not any of their leaves pass, while a leaf is added only
	 * if its module is in passing. Example: a node with leaves A and B and passing {A} becomes the
	 * node with the single child A.
	 */
	protected void addSubtree(DefaultMutableTreeNode treeNode, SubsetTree.SubsetTreeNode stn, Set<Module> passing)
	{
		DefaultMutableTreeNode newNode=new DefaultMutableTreeNode(stn);
		if (!stn.isLeaf())
		{
			treeNode.add(newNode);
			Iterator<SubsetTree.SubsetTreeNode> i=stn.getChildren().values().iterator();
			while (i.hasNext())
			{
				SubsetTree.SubsetTreeNode child = i.next();
				addSubtree(newNode,child,passing);
			}
		}
		else
		{				
			if (passing.contains(stn.getSubset()))
				treeNode.add(newNode);
		}
	}
	/**
	 * Binds the panel to a module set; buildData and the filter and attribute lists read _sa, so
	 * this must come before them. Each module gets this panel as a SubsetListener, which lets
	 * functionsUpdated refresh the TANGO values.
	 */
	public void adjustToSubsetManager(ModuleSet sa)
	{		
		_sa=sa;
		Iterator<Module> i=_sa.subsetIterator();
		while (i.hasNext())
		{	
			Module md=i.next();
			md.addSubsetListener(this);
		}
		buildData();
		_functions=sa.getAllEnrichedFunctions();
		_annotations=sa.getAllEnrichedCategories(Module.EnrichmentType.ANNOTATION);
		_tfs=sa.getAllEnrichedTFs();
		updateFilterList();
		updateAttribsList();
	}
	
	/**
	 * Refills the filter combo with ALL followed by the values for the current type, and hides it
	 * for NO_FILTER. Adding ALL to the emptied model makes it the selected entry, so the filter
	 * resets to ALL whenever the list is rebuilt.
	 */
	private void updateFilterList()
	{
		_modelFilter.removeAllElements();
		_modelFilter.addElement(ALL);
		if (_filterType==NO_FILTER)
		{	
			_cmbFilter.setVisible(false);
		}
		else
		{
			_cmbFilter.setVisible(true);
		}
		if (_filterType==TANGO_FILTER)
		{			
			Iterator i=_functions.iterator();
			while (i.hasNext())
			{
				_modelFilter.addElement(i.next());
			}
			buildData();
		}
		else if (_filterType==ANNOTATION_FILTER)
		{	
			Iterator i=_annotations.iterator();
			while (i.hasNext())
			{
				_modelFilter.addElement(i.next());
			}
			buildData();
		}
		else if (_filterType==PRIMA_FILTER)
		{
			Iterator i=_tfs.iterator();
			while (i.hasNext())
			{
				_modelFilter.addElement(i.next());
			}
			buildData();
		}
		else if (_filterType==INTERACTION_FILTER)
		{
			// Unlike the enrichment filters, this offers every InteractionType, not only those
			// found in the modules.
			InteractionType allTypes[]=InteractionType.getAllTypes();
			for (int k=0;k<allTypes.length;k++)
			{
				_modelFilter.addElement(allTypes[k]);
			}
			buildData();
		}
		else if (_filterType==GENE_FILTER)
		{
			// Offers every interactor of the set as a filter value.
			Iterator i=_sa.getAllInteractors().iterator();
			while (i.hasNext())
			{
				_modelFilter.addElement(i.next());
			}
			buildData();
		}
	}
	
	/**
	 * The TreeSet sorts the attribute names alphabetically and drops duplicates; a placeholder
	 * entry goes first.
	 */
	private void updateAttribsList()
	{
		_modelAttribs.removeAllElements();
		//Note: add empty option too...
		TreeSet<String> sortedAttribs = new TreeSet<String>(_sa.getExtendedSupportedAttribs());
		// When selected, this placeholder text itself becomes _attrib and is passed to
		// getAttribute.
		_modelAttribs.addElement("No attribute displayed");
		for (String a: sortedAttribs)
			_modelAttribs.addElement(a);
		_cmbAttribs.repaint();
	}
	
	/**
	 * With no set bound, disables the three combos and returns, leaving the table as it was.
	 * Otherwise it enables them, keeps each module that passes the active filter, and pushes the
	 * rows to both the table and the tree.
	 */
	public void buildData()
	{
		if (_sa==null)
		{
			_cmbAttribs.setEnabled(false);
			_cmbFilter.setEnabled(false);
			_cmbFilterType.setEnabled(false);
			return;
		}
		_cmbAttribs.setEnabled(true);
		_cmbFilter.setEnabled(true);
		_cmbFilterType.setEnabled(true);
		AbstractList<Object[]> rows=new ArrayList<Object[]>();
		Iterator i=_sa.getModules().iterator();
		while (i.hasNext())
		{
			Module md=(Module)i.next();
			// A module is skipped only when a filter type is active, the value is not ALL and the
			// module lacks that value; e.g. the TANGO filter with one function keeps just the
			// modules where isFunctionEnriched is true. NO_FILTER matches no clause, so every
			// module passes.
			if (    (_filterType==TANGO_FILTER && !_filter.equals(ALL) && !md.isFunctionEnriched((String)_filter)) ||
				    (_filterType==ANNOTATION_FILTER && !_filter.equals(ALL) && !md.isAnnotationEnriched((String)_filter)) ||
					(_filterType==PRIMA_FILTER && !_filter.equals(ALL) && !md.isTFEnriched((String)_filter)) ||
					(_filterType==INTERACTION_FILTER && !_filter.equals(ALL) && !md.containsInteractionType((InteractionType)_filter)) ||
					(_filterType==GENE_FILTER && !_filter.equals(ALL) && !md.containsInteractor((Interactor)_filter)))
				continue;
			Object attrib=null;
			// Value for the last column, looked up by the selected attribute name; _attrib is null
			// until an attribute is chosen.
			attrib=md.getAttribute(_attrib);
			rows.add(new Object[] {md,md.size(),attrib});
		}
		// The array is sized to the row count, so toArray fills it in place.
		_data=new Object[rows.size()][];
		rows.toArray(_data);
		_pnlSubsets.setData(_data);
		_pnlSubsets.repaint();
		updateTree(rows);
	}
	
	/**
	 * Gives the table and tree the panel height minus the combo rows and a 20-pixel margin: three
	 * combo heights while the filter combo is visible, two otherwise. Example: a 300-pixel panel
	 * with 24-pixel combos gives 300-72-20=208, or 232 with the filter hidden. All three combos
	 * are stretched to the panel width.
	 */
	public void updateSize()
	{
		int preferredCmbHeight=_cmbFilterType.getPreferredSize().height;
		if (_cmbFilter.isVisible())
		{
			_pnlSubsets.setPreferredSize(new Dimension(getSize().width,getSize().height-3*preferredCmbHeight-20));
			_pnlTree.setPreferredSize(new Dimension(getSize().width,getSize().height-3*preferredCmbHeight-20));
		}
		else
		{
			_pnlSubsets.setPreferredSize(new Dimension(getSize().width,getSize().height-2*preferredCmbHeight-20));
			_pnlTree.setPreferredSize(new Dimension(getSize().width,getSize().height-2*preferredCmbHeight-20));
		}
		_cmbFilterType.setPreferredSize(new Dimension(getSize().width, preferredCmbHeight));
		_cmbFilter.setPreferredSize(new Dimension(getSize().width, preferredCmbHeight));
		_cmbAttribs.setPreferredSize(new Dimension(getSize().width, preferredCmbHeight));
		updateUI();
	}
	
	private void updateHeader()
	{
		// Column 2 is the attribute column; its header shows the selected attribute name.
		_pnlSubsets.getTable().getColumnModel().getColumn(2).setHeaderValue(_attrib);
		_pnlSubsets.getTable().repaint();
	}	
	
	/**
	 * Lets callers refresh the attribute choices after the set's supported attributes change.
	 */
	public void updateSupportedSubsetAttributes()
	{
		updateAttribsList();
	}	
	
	private class MySelfListener implements ComponentListener
	{

		public void componentHidden(ComponentEvent e) {
			
		}

		public void componentMoved(ComponentEvent e) {
			
		}

		public void componentResized(ComponentEvent e) {
			updateSize();			
		}

		public void componentShown(ComponentEvent e) {
			updateSize();			
		}
		
		
	}
	
	/**
	 * Each handler acts only on SELECTED, since a combo change also fires DESELECTED for the
	 * previous item. A type change refills the filter values before rebuilding the rows.
	 */
	private class MyFilterTypeListener implements ItemListener
	{
		public void itemStateChanged(ItemEvent e) 
		{
			if (e.getStateChange()==ItemEvent.SELECTED)
			{
				_filterType=(String)e.getItem();
				updateFilterList();
				buildData();
			}			
		}
	}
	
	private class MyFilterListener implements ItemListener
	{
		public void itemStateChanged(ItemEvent e) 
		{
			if (e.getStateChange()==ItemEvent.SELECTED)
			{
				// A new filter value changes the rows, and may follow a show or hide of this
				// combo, so sizes are recomputed too.
				_filter=e.getItem();
				buildData();	
				updateSize();
			}			
		}
	}	
	
	private class MyAttribListener implements ItemListener
	{
		public void itemStateChanged(ItemEvent e) 
		{
			if (e.getStateChange()==ItemEvent.SELECTED)
			{
				// The header is renamed before the rows are rebuilt with values of the new
				// attribute.
				_attrib=(String)e.getItem();	
				updateHeader();
				buildData();
			}			
		}
	}

	/**
	 * The callbacks below are empty except functionsUpdated, so other module events leave the list
	 * unchanged.
	 */
	public void subsetSelected(SubsetEvent se) {
		
	}

	public void subsetAdded(SubsetEvent se) {
		
	}

	public void subsetRemoved(SubsetEvent se) {
		
	}

	public void interactorSelected(SubsetEvent se) {
		
	}

	public void interactionSelected(SubsetEvent se) {
		
	}

	public void functionSelected(SubsetEvent se) {
		
	}

	/**
	 * Rereads the enriched functions from the set and refills the filter list, which resets the
	 * filter to ALL.
	 */
	public void functionsUpdated(SubsetEvent se) {
		_functions=_sa.getAllEnrichedFunctions();
		updateFilterList();
	}

	public void tfSelected(SubsetEvent se) {
		
	}

	public void tfsUpdated(SubsetEvent se) {
		
	}

	public void pathwaySelected(SubsetEvent se) {
		
	}

	public void domainSelected(SubsetEvent se) {
		
	}

	public void interactionSourceSelected(SubsetEvent se) {
		
	}

	public void interactorAdded(SubsetEvent se) {
		
	}

	public void interactorRemoved(SubsetEvent se) {
		
	}

	public void interactorsUpdated(SubsetEvent se) {
		
	}

	public void interactionAdded(SubsetEvent se) {
		
	}

	public void interactionRemoved(SubsetEvent se) {
		
	}

	public void interactionsUpdated(SubsetEvent se) {
		
	}
	
	
}
