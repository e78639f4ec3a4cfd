package edu.mitetix.compbio.metareg.view.forms;

import edu.mitetix.compbio.metareg.Application;
import edu.mitetix.compbio.metareg.model.Model;
import edu.mitetix.compbio.metareg.model.ModelInstance;
import edu.mitetix.compbio.metareg.model.Variable;
import edu.mitetix.compbio.metareg.model.logic.ConstLogic;
import edu.mitetix.compbio.metareg.model.logic.EqualsLogic;
import edu.mitetix.compbio.metareg.model.logic.Logic;
import edu.mitetix.compbio.metareg.model.logic.SimpleLogic;
import edu.mitetix.compbio.metareg.model.logic.TableLogic;
import edu.mitetix.compbio.metareg.view.renderers.MetaRegBorderFactory;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTree;
import javax.swing.SpinnerNumberModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreePath;

/** The regulators panel for setting the wizard's logic.
    @see LogicEditorWizard
*/
public class LogicEditorRegulators extends JPanel {
    
    /** The calling application.
     */
    private Application _applic;
    /** The parent frame.
     */
    private Frame _parent;
    /** The par-environment model.
     */
    private Model _model;
    
    /** ( Left Panel ) The regulators panel.
     */
    private Box _pnlRegulators = new Box(BoxLayout.PAGE_AXIS);
    /** ( Left Panel ) The list of variables (Regulators).
     */
    private JList _lstRegulators = null;
    
    
    /** ( Central Panel ) The created tree.
     */
    private Box _pnlTree = new Box(BoxLayout.PAGE_AXIS);
    /** ( Central Panel ) The logic editor tree.
     */
    private JTree _tree = null;
    /** ( Central Panel ) The logic tree model.
     */
    private DefaultTreeModel _treeModel = null;
    
    
    /** ( Right Panel ) The buttons panel.
     */
    private Box _pnlButtons = new Box(BoxLayout.PAGE_AXIS);
    /** ( Right Panel ) The regulators buttons panel.
     */
    private JPanel _pnlRegButtons = new JPanel();
    /** ( Right Panel ) The add button.
     */
    private JButton _btnAdd = null;
    /** ( Right Panel ) The remove button.
     */
    private JButton _btnRemove = null;
    
    
    /** ( Right Panel ) The constant buttons panel.
     */
    private JPanel _pnlConstButtons = new JPanel();
    /** ( Right Panel ) The constant spin-box.
     */
    private JSpinner _spnConst = null;
    /** ( Right Panel ) The constant button.
     */
    private JButton _btnConst = null;
    
    
    /** ( Right Panel ) The operations panel.
     */
    private JPanel _pnlOps = new JPanel();
    /** ( Right Panel ) the min operation button.
     */
    private JButton _btnMin = new JButton("Min()");
    /** ( Right Panel ) the max operation button.
     */
    private JButton _btnMax = new JButton("Max()");
    /** ( Right Panel ) the sum operation button.
     */
    private JButton _btnSum = new JButton("Sum()");
    /** ( Right Panel ) the table operation button.
     */
    private JButton _btnTable = new JButton("Table()");
    
    
    /** The current variable to edit. */
    private Variable _var = null;
    
    /** Creates a new instance of the class.
     */
    public LogicEditorRegulators(Application applic, Model model, Variable var) {
	_applic = applic;
	_model = model; 
	_var = var;
	// _parent is the main window; addTableOperation uses it as the owner of the table editor.
	_parent = _applic.getViewManager().getMainWindow();
	
	initComponents();
    }
    
    /** Gets the produced script from this panel.
     */
    public String getScript() {	
	// With nothing selected there is no script. Only the selected node's logic becomes text, not
	// the whole tree.
	if ( _tree.getSelectionPath() == null )
	    return null;
	DefaultMutableTreeNode node = (DefaultMutableTreeNode)_tree.getSelectionPath().getLastPathComponent();
	if ( !(node.getUserObject() instanceof Logic) )
	    return null;
	Logic log = (Logic)node.getUserObject();
	return log.toString();
    }
    
    /** Sets the current parameters logic to be the given logic.
     */
    public void setLogic(Logic log) {
	// The logic is appended under the root beside any nodes already there; the tree is not cleared
	// first.
	MutableTreeNode root = (MutableTreeNode)_treeModel.getRoot();
	setLogicUnderNode(root, log);
    }

    /** Returns true if a node has been selected from the tree,
	false otherwise
     */
    public boolean readyForApply(){
	if(_tree.getSelectionPath()==null){
	    _applic.getViewManager().showErrorMessageDialog("Logic Wizard", 
				"Please select a logic from the tree");
	    return false;
	}
	return true;
    }

    /** Sets the given logic under the given node.
     */
    private void setLogicUnderNode(MutableTreeNode node, Logic log) {
	// add the logic to the node
	MutableTreeNode new_node = addNodeLogic(node, log);
	
	// add the inputs nodes (if any)
	Iterator i = log.getInputs().iterator();
	// Recurses depth first, so the tree mirrors how the logic's inputs are nested. Inputs that are
	// not Variables are cast to Logic.
	while ( i.hasNext() ) {
	    ModelInstance inp = (ModelInstance)i.next();
	    
	    // if the input is a variable, add an equals node
	    if ( inp instanceof Variable ) {
		// This equals logic is made only for the tree. It is inserted as a node but not added to
		// the parent logic's inputs, which still hold the Variable.
		addNodeLogic(new_node, new EqualsLogic(_model,(Variable)inp));
	    }
	    // else, add the logic under the node
	    else {
		setLogicUnderNode(new_node,(Logic)inp);
	    }
	}
    }

    /** Initializes the components of the class.
     */
    private void initComponents() {
	// Order matters: initOpsPanel adds the operations panel and the Edit Table button to
	// _pnlButtons after the regulator and constant panels, so they stack below them.
	initRegulatorsPanel();
	initTreePanel();
        initButtonsPanel();	    
	initOpsPanel();
	
	// Left to right: the variables list, the buttons column, then the logic tree.
	setLayout(new BoxLayout(this,BoxLayout.LINE_AXIS));
	add(_pnlRegulators);
	add(_pnlButtons);
	add(_pnlTree);
    }
    
    /** Initializes the Regulators panel
     */
    private void initRegulatorsPanel() {
	DefaultListModel _RegulatorsModel =  new DefaultListModel();
	
	Iterator i = _model.getVariableList().iterator();
	while( i.hasNext() ){	    	    
	    Variable var = (Variable)i.next();
	    // Compared by identity, so the variable being edited is left out and cannot be picked as
	    // its own regulator.
	    if ( var == _var ) continue;
	    _RegulatorsModel.addElement( var );
	}
	
	_lstRegulators = new JList( _RegulatorsModel );
	JScrollPane _jspRegulators = new JScrollPane( _lstRegulators );
	_pnlRegulators.setBorder(MetaRegBorderFactory.createTitledBorder("Variables"));
	_pnlRegulators.add( _jspRegulators );
	_pnlRegulators.setPreferredSize(new Dimension(150,300));
    }

    
    /** Initializes the tree panel
     */
    private void initTreePanel() {
	// The root holds a String, not a Logic; addLogicsInputs skips it for that reason when it is
	// selected.
	DefaultMutableTreeNode root = new DefaultMutableTreeNode("Logics");
	_treeModel = new DefaultTreeModel(root);
	_tree = new JTree( _treeModel );
	_tree.setExpandsSelectedPaths(true);
	// Row 0 is the root; expanding it keeps the top-level logics visible.
	_tree.expandRow(0);
	
	JScrollPane _jpsTree = new JScrollPane(_tree);
	_pnlTree.add( _jpsTree );
	_pnlTree.setPreferredSize(new Dimension(250,300));
	_pnlTree.setBorder(MetaRegBorderFactory.createTitledBorder("Logics"));
    }

    /** Initializes the buttons panel.
     */
    private void initButtonsPanel() {
	/* regulators buttons */
	_pnlRegButtons.setLayout(new GridLayout(2,1,5,5));
	_pnlRegButtons.setBorder(MetaRegBorderFactory.createTitledBorder("Regulators"));
	
	_btnAdd = new JButton("Add");
	_btnRemove = new JButton("Remove");
	
	_pnlRegButtons.add(_btnAdd);
	_btnAdd.addActionListener( new ActionListener() {
		public void actionPerformed( ActionEvent event ) {
		    // An empty selection adds nothing. Each selected variable becomes its own top-level
		    // equals node, in list order.
		    if ( _lstRegulators.getSelectedValue() == null ) return;
		    for( int i = 0 ; i < _lstRegulators.getSelectedValues().length ; i++ ){
			Variable var = (Variable)_lstRegulators.getSelectedValues()[i];
			addEqualsLogic( var );
			updateUI();
		    }
		}
	    });
	_pnlRegButtons.add(_btnRemove);
	_btnRemove.addActionListener( new ActionListener() {
		public void actionPerformed( ActionEvent event ) {
		    if ( _tree.getSelectionPath() == null ) return;
		    // Removing a node through the model also drops it and its descendants from the JTree
		    // selection, so each pass shrinks the selection until it is empty. A removed node
		    // takes its whole subtree with it.
		    while( _tree.getSelectionPaths() != null &&
			   _tree.getSelectionPaths().length != 0) {
			TreePath path = _tree.getLeadSelectionPath();
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)path.getLastPathComponent();
			DefaultMutableTreeNode parent = (DefaultMutableTreeNode)node.getParent();
			if ( parent == null ) {
			    _tree.removeSelectionPath(path);
			    continue;
			}
			if ( parent.getUserObject() instanceof Logic )
			    ((Logic)parent.getUserObject()).removeInput(parent.getIndex(node));
			_treeModel.removeNodeFromParent(node);
		    }
		    expandAll();
		}
	    });
	/* constants buttons */
	_pnlConstButtons.setLayout(new GridLayout(2,1,5,5));
	_pnlConstButtons.setBorder(MetaRegBorderFactory.createTitledBorder("Constants"));
	
	// Constants run from 0 to 100 in steps of 1, starting at 0. Integer arguments make getValue
	// return an Integer, which the cast in the listener relies on.
	SpinnerNumberModel snm = new SpinnerNumberModel(0,0,100,1);
	_spnConst = new JSpinner(snm);
	_spnConst.setMaximumSize(new Dimension(50,15));
	_pnlConstButtons.add(_spnConst);
	
	_btnConst = new JButton("Insert");
	_pnlConstButtons.add(_btnConst);
	_btnConst.addActionListener( new ActionListener() {
		public void actionPerformed( ActionEvent event ) {
		    Integer val = (Integer)_spnConst.getValue();
		    addConstLogic( val );
		}
	    });
	
	/* Arrange panels */	
	_pnlButtons.add(_pnlRegButtons);
	_pnlButtons.add(_pnlConstButtons);
    }
    
    /** Inialtizes the operations panel
     */
    private void initOpsPanel() {
	// One column of four rows: Min, Max, Sum, Table.
	_pnlOps.setLayout(new GridLayout(4,1,5,5));
	
	_pnlOps.add(_btnMin);
	_btnMin.addActionListener(new ActionListener() {
		public void actionPerformed( ActionEvent event ) {
		    // Min, Max and Sum need two or more selected nodes. Table has no such check and
		    // accepts a single node.
		    if ( _tree.getSelectionCount() < 2 ) {
			_applic.getViewManager().
			showErrorMessageDialog("Min Operation","Please select at least 2 operands");
		    return;
		    }
		    addMinOperation(_tree.getSelectionPaths());
		}
	    });
	_pnlOps.add(_btnMax);
	_btnMax.addActionListener(new ActionListener() {
		public void actionPerformed( ActionEvent event ) {
		    if ( _tree.getSelectionCount() < 2 ) {
			_applic.getViewManager().
			    showErrorMessageDialog("Max Operation","Please select at least 2 operands");
			return;
		    }
		    addMaxOperation(_tree.getSelectionPaths());
		}
	    });
	_pnlOps.add(_btnSum);
	_btnSum.addActionListener(new ActionListener() {
		public void actionPerformed( ActionEvent event ) {
		    if ( _tree.getSelectionCount() < 2 ) {
			_applic.getViewManager().
			    showErrorMessageDialog("Sum Operation","Please select at least 2 operands");
			return;
		    }
		    addSumOperation(_tree.getSelectionPaths());
		}
	    });
	_pnlOps.add( _btnTable );
	_btnTable.addActionListener(new ActionListener() {
		public void actionPerformed( ActionEvent event ) {
		    // A null selection is handled inside addTableOperation, which then adds nothing.
		    addTableOperation(_tree.getSelectionPaths());
		}
	    });
	_pnlOps.setBorder(MetaRegBorderFactory.createTitledBorder("Add Logic"));
	JButton btnEditTable = new JButton("Edit Table");
	btnEditTable.addActionListener(
				       new ActionListener(){
					       public void actionPerformed(ActionEvent e){
						       doEditTable();
					       }
				       });
	_pnlButtons.add(_pnlOps);	
	JPanel pnlTemp = new JPanel();
	pnlTemp.add(btnEditTable, BorderLayout.CENTER);
	_pnlButtons.add(pnlTemp);
    }
    
    /** Opens the table editor for the selected table logic.
     */
    private void doEditTable(){
	//verify that only one node is selected
	if(_tree.getSelectionPaths()==null || _tree.getSelectionPaths().length!=1){
	    JOptionPane.showMessageDialog(this, "Please select a single logic");
	    return;
	}

	//verify this is the node we want
	TreePath path = _tree.getLeadSelectionPath();
	DefaultMutableTreeNode node = (DefaultMutableTreeNode)path.getLastPathComponent();
	if(!(node.getUserObject() instanceof TableLogic)){
	    JOptionPane.showMessageDialog(this, "Please select a table logic");
	    return;
	}

	TableLogic log = (TableLogic)node.getUserObject();
	TableLogicEditor tle =
	    new TableLogicEditor(log, _applic.getViewManager().getMainWindow(),
				 true, false);
	tle.setVisible(true);
	// A null result from the editor leaves the table as it was. The repaint refreshes the node's
	// displayed text.
	if(tle.getTableValues()!=null)
	    log.setTable(tle.getTableValues());
	_tree.repaint();
    }
    /************************************************************************/
    /*                      Logics managements methods                      */
    /************************************************************************/
    
    /** Adds an equals node from a regulator.
     */
    private void addEqualsLogic( Variable var ) {
	Logic log = new EqualsLogic(_model, var);
	addRootLogic( log );
    }
    
    /** Adds a const logic to the tree.
     */
    private void addConstLogic( Integer val ) {
	Logic log = new ConstLogic( _model, val );
	addRootLogic(log);
    }
    
    /** Adds a logic to the tree's root.
     */
    MutableTreeNode addRootLogic( Logic log ) {
	DefaultMutableTreeNode root = (DefaultMutableTreeNode)_treeModel.getRoot();
	return addNodeLogic( root, log );
    }
    
    /** Adds a logic to the given level in the tree.
     */
    MutableTreeNode addNodeLogic( MutableTreeNode node, Logic log ) {
	// Appended as the last child. Inserting through the model fires the event the JTree needs to
	// show the node.
	DefaultMutableTreeNode new_node = new DefaultMutableTreeNode(log);
	int size = node.getChildCount();
	
	_treeModel.insertNodeInto(new_node,node,size);
	expandAll();
	
	return new_node;
    }
    
    /** Expands all the nodes in the tree.
     */
    private void expandAll() {
	// getRowCount is read again on each pass. Expanding a row adds rows after it, and the loop
	// then reaches those too, so the whole tree ends up fully expanded.
	for ( int k = 0; k < _tree.getRowCount(); k++ ) {
	    TreePath path = _tree.getPathForRow(k);
	    _tree.expandPath(path);
	}
	_tree.updateUI();
    }
    
    /** Adds a min operation above a node.
     */
    private void addMinOperation( TreePath[] paths ) {
	// An empty selection adds no node.
	if ( paths == null || paths.length == 0 ) return;
	Logic log = new SimpleLogic( _model );
	log.setType("min");
	addLogicsInputs(log, paths);
    }

    /** Adds a max operation above a node.
     */
    private void addMaxOperation( TreePath[] paths ) {
	if ( paths == null || paths.length == 0 ) return;
	Logic log = new SimpleLogic( _model );
	log.setType("max");
	addLogicsInputs(log, paths);
    }
    
    /** Add a sum operation above a node.
     */
    private void addSumOperation( TreePath[] paths ) {
	if ( paths == null || paths.length == 0 ) return;
	Logic log = new SimpleLogic( _model );
	log.setType("sum");
	addLogicsInputs(log, paths);
    }
    
    /** Add a table operation above a node.
     */
    private void addTableOperation( TreePath[] paths ) {
	if ( paths == null || paths.length == 0 ) return;
	TableLogic log = new TableLogic( _model );
	// Inputs are attached before the editor opens, so it receives the logic with its inputs
	// already in place.
	addLogicsInputs(log, paths);
	TableLogicEditor tle =
	    new TableLogicEditor(log, _parent, false, false);
	tle.setVisible(true);
	if(tle.getTableValues()!=null)
	    log.setTable(tle.getTableValues());
    }
    
    /** Adds the inputs nodes to the logic and places the logic in the tree.
     */
    private void addLogicsInputs( Logic log, TreePath[] paths ) {
	if ( paths == null ) return;
	// Only nodes holding a Logic become inputs, so the String root is skipped. Inputs are added in
	// the order of the selection paths.
	Vector removed_paths = new Vector();
	
	for( int k = 0; k < paths.length; k++ ) {
	    DefaultMutableTreeNode node = (DefaultMutableTreeNode)paths[k].getLastPathComponent();
	    if ( node.getUserObject() instanceof Logic ) {
		// add the input
		Logic input = (Logic)node.getUserObject();
		log.addInput(input);
		// mark the path to be removed from the logic
		removed_paths.addElement( paths[k] );
	    }
	}
	
	// add the logic to the tree
	MutableTreeNode new_node = addRootLogic(log);
	
	// remove the old root nodes from the tree.
	Iterator i = removed_paths.iterator();
	// The new node is already under the root, so each selected node can be moved into it.
	while ( i.hasNext() ) {
	    TreePath tp = (TreePath)i.next();
	    DefaultMutableTreeNode node = (DefaultMutableTreeNode)tp.getLastPathComponent();
	    DefaultMutableTreeNode parent = null;
	    boolean remove_parent = false;
	    
	    // if the parent of the node is not root, remove it from the logic
	    if ( tp.getPathCount() > 2 ) {
		// A path count above 2 means the node sits under another logic node (root, logic, node).
		// At count 2 the parent is the root, which has no logic to update.
		parent = (DefaultMutableTreeNode)node.getParent();
		if ( parent.getUserObject() instanceof Logic ) {
		    Logic parent_log = (Logic)parent.getUserObject();
		    // Drops the input at the node's position from its old parent (the Variable itself for
		    // a variable's node), so only the new logic lists it as an input.
		    parent_log.removeInput(parent.getIndex(node));
		}
		// if the removed node was the last child of the parent.
		if ( parent.getChildCount() == 1 )
		    remove_parent = true;
	    }
	    // Removed through the model first, so the JTree sees it leave its old place. The node then
	    // moves with its whole subtree.
	    _treeModel.removeNodeFromParent(node);
	    
	    // add the node that was selected to the logic
	    _treeModel.insertNodeInto(node,new_node,new_node.getChildCount());
	    // if the parent node is empty - remove it from the tree and from its own parent's logic
	    if ( remove_parent ) {
		DefaultMutableTreeNode grand = (DefaultMutableTreeNode)parent.getParent();
		if ( grand.getUserObject() instanceof Logic )
		    ((Logic)grand.getUserObject()).removeInput(grand.getIndex(parent));
		_treeModel.removeNodeFromParent(parent);
	    }
	}
	expandAll();
    }
}
