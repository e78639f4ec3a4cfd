/*
 * Presents a module's interaction sources as a checkbox tree grouped by type, then source, then
 * method, with one leaf per reference, each node showing its summed interaction count.
 * adjustToSubset asks the module for a map from InteractionSource to count, and adjustTree
 * rebuilds the whole model from it. One CheckRenderer acts as both renderer and editor, so
 * clicking a checkbox changes that node's selection, which cascades to its descendants and fires
 * INTERACTION_SOURCE_VISIBLE with the node's sources. Pressing a row fires
 * INTERACTION_SOURCE_SELECTED, and double-clicking a node with a PMID passes it to
 * NodeWebInfo.openPubmed.
 */
package edu.mitetix.compbio.interaction.view.lists;

import edu.mitetix.compbio.gui.display.TableSorter;
import edu.mitetix.compbio.interaction.InteractionSource;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.species.NodeWebInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.font.TextAttribute;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.event.CellEditorListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

public class InteractionSourceList extends JPanel {
	public Map<TextAttribute,Integer> underlineMap = new HashMap<TextAttribute,Integer>();
	{
		underlineMap.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
	}
	
	public static final String INTERACTION_SOURCE_SELECTED = "INTERACTION_SOURCE_SELECTED";
	public static final String INTERACTION_SOURCE_VISIBLE = "INTERACTION_SOURCE_VISIBLE";
	
	private JTree _tree = null;	
	/**
	 * Placeholder root shown until the first module arrives; adjustTree installs a new model on
	 * every rebuild.
	 */
	private DefaultTreeModel _treeModel = new DefaultTreeModel(new CheckNode("No Interactions", false, false, 0, 0));
	private Module _is = null;
	/**
	 * Map from InteractionSource keys to Integer counts, read by adjustTree.
	 */
	private Map _sourceMap = null;
	private JScrollPane _jsp = null;
	private TableSorter _sorter = null;
	private CheckRenderer _renderer = null;
	private static final Color bgColor = new Color(255,255,200);
	
	public InteractionSourceList() {
		
		setBackground(bgColor);
		setOpaque(true);
		
		_tree = new JTree(_treeModel);
		_tree.setBackground(bgColor);
		_tree.setOpaque(true);
		_renderer = new CheckRenderer();
		_tree.setCellRenderer(_renderer);
		_tree.setCellEditor(_renderer);
		_tree.setEditable(true);		
				
		MouseListener ml = new MouseAdapter() {

		    public void mousePressed(MouseEvent e) {

		    	// Outside any row the index is -1, for which getPathForRow returns null, so
		    	// presses on empty space do nothing.
		    	int selRow = _tree.getRowForLocation(e.getX(), e.getY());

		        TreePath selPath = _tree.getPathForRow(selRow);
		        if(selPath != null) {
		        	CheckNode clicked = (CheckNode)selPath.getLastPathComponent();
					// The old value is null, so the event fires on every press, even on the same
					// node.
					firePropertyChange(INTERACTION_SOURCE_SELECTED, null, clicked.getSources());
					
					if (e.getClickCount()>1) {
						if (clicked.getPubmed()!=null) {
							System.out.println("Opening pubmed for " + clicked.getPubmed());
							NodeWebInfo.openPubmed(clicked.getPubmed());
						}
					}
		        }

		    }
		};
		
		_tree.addMouseListener(ml);
		_jsp = new JScrollPane(_tree);	
		add(_jsp);
		
		addComponentListener(new MySelfListener());
		setPreferredSize(new Dimension(50, 100));
	}
	
	/**
	 * A null module is ignored, leaving the previous tree visible. No subset listener is
	 * registered here, so a caller must invoke this again after the module changes.
	 */
	public void adjustToSubset(Module is) {
		
		if(is ==null)
			return;
		
		_is = is;
		_sourceMap = is.generateInteractionSourceData();
		
		adjustTree();		
	}
	
	private void adjustTree() {
		// Example: sources (T,S,M1) with count 3 and (T,S,M2) with count 5 give root, T and S a
		// count of 8, M1 a count of 3 and M2 a count of 5.
		CheckNode root = new CheckNode("Interactions", true, true, 0, 0);
		_treeModel = new DefaultTreeModel(root);
		
		// Keys are paths joined by "->", so the same method name under different sources or types
		// gets separate nodes.
		Map<String, CheckNode> levelmap = new HashMap<String, CheckNode>();
				
		Iterator i = _sourceMap.keySet().iterator();
		while (i.hasNext()) {
			InteractionSource source = (InteractionSource)i.next();
			int count = (Integer)_sourceMap.get(source);
			root.incCounter(count);
			
			//Level 1
			CheckNode level1node = null;
			String key= source.getType().toString();
			if (!levelmap.containsKey(key)) {				
				level1node = new CheckNode(source.getType(), true, true, count, 1);
				root.add(level1node);
				levelmap.put(key, level1node);
			}
			else{
				level1node = levelmap.get(key);
				level1node.incCounter(count);
			}
			
			//Level 2
			CheckNode level2node = null;
			key = key+"->"+source.getSource();			
			if (!levelmap.containsKey(key)) {					
				level2node = new CheckNode(source.getSource(), true, true, count, 2);
				level1node.add(level2node);
				levelmap.put(key, level2node);
			}
			else{
				level2node = levelmap.get(key);
				level2node.incCounter(count);
			}
			
			//Level 3
			CheckNode level3node = null;
			key = key+"->"+source.getMethod();			
			if (!levelmap.containsKey(key)) {				
				level3node = new CheckNode(source.getMethod(), true, true, count, 3);
				level2node.add(level3node);
				levelmap.put(key, level3node);
			}
			else{
				level3node = levelmap.get(key);
				level3node.incCounter(count);
			}			
						
			//Level 4
			String nodeName = source.getReference();		
			String pmid =null;
			// Only a PMID that is non-null, non-empty and not "-" is underlined into the label and
			// kept for double-click. For example, reference R with PMID 123 is shown underlined as
			// R:123.
			if (source.getPMID()!=null && !source.getPMID().equals("") && !source.getPMID().equals("-")) {
				nodeName = "<html><u>" + nodeName + 
					":"+ source.getPMID()+"</u>";
				pmid = source.getPMID();
			}	
			
			
			// Leaves are created per source without a levelmap lookup, so two sources with the
			// same reference under one method give two leaves. These are the only nodes that
			// disallow children.
			CheckNode level4node = new CheckNode(nodeName, false, true, count, 4);
			level4node.setPubmed(pmid);
			level3node.add(level4node);
			
			//Add sources to nodes
			root.addSource(source);
			level1node.addSource(source);
			level2node.addSource(source);
			level3node.addSource(source);
			level4node.addSource(source);
		}		
	    
		// The model is installed only once fully built, replacing the previous tree together with
		// its check states.
		_tree.setModel(_treeModel);
	}
	
	private void updateSize() {
		// Leaves a 10-pixel margin on each axis so the scroll pane fits inside the panel.
		Dimension newSize = new Dimension((int)getSize().getWidth() - 10,(int)getSize().getHeight() - 10);		
		_jsp.setPreferredSize(newSize);
		updateUI();
	}
		
	private class MySelfListener implements ComponentListener {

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
	 * Tree node carrying a checkbox state, the summed count shown before its label, the sources
	 * below it and an optional PMID.
	 */
	private class CheckNode extends DefaultMutableTreeNode {
		
		public final static int SINGLE_SELECTION = 0;
		
		public final static int DIG_IN_SELECTION = 4;

		protected int    selectionMode;

		protected boolean isSelected;
		
		protected int counter = 0;		

		protected Set<InteractionSource> sources = new HashSet<InteractionSource>();
		
		protected String pmid = null;
		
		public CheckNode() {
			this(null);
		}

		public CheckNode(Object userObject) {
			this(userObject, true, false, 0, 0);
		}

		/**
		 * Every node built here uses DIG_IN_SELECTION, so selection changes cascade through its
		 * subtree.
		 */
		public CheckNode(Object userObject, boolean allowsChildren, boolean isSelected, int counter, int level) {
			super(userObject, allowsChildren);
			this.isSelected = isSelected;
			this.counter = counter;
			
			setSelectionMode(DIG_IN_SELECTION);
		}
		
		public void setPubmed(String pmid) {
			this.pmid = pmid;
		}
		
		public String getPubmed() {
			return this.pmid;
		}
		
		public Set getSources() {
			return sources;
		}
		
		public void addSource(InteractionSource source) {
			sources.add(source);
		}
				
		public int getCounter() {
			return counter;
		}
		
		public void incCounter(int inc) {
			counter += inc;
		}
		
		public void setSelectionMode(int mode) {
			selectionMode = mode;
		}

		public int getSelectionMode() {
			return selectionMode;
		}

		public void setSelected(boolean isSelected) {
			this.isSelected = isSelected;

			// children stays null until a child has been added, so leaves end the recursion. The
			// recursion reaches every descendant, so unchecking a type unchecks all of its
			// sources, methods and references.
			if ((selectionMode == DIG_IN_SELECTION) && (children != null)) {
				Iterator i = children.iterator();
				while (i.hasNext()) {
					CheckNode node = (CheckNode) i.next();
					node.setSelected(isSelected);
				}
			}
		}

		public boolean isSelected() {
			return isSelected;
		}
	}
	
	/**
	 * One object serves the tree as both renderer and editor, building a new row component on each
	 * call from fresh counter, checkbox and label instances. The fields keep the instances from
	 * the latest call.
	 */
	private class CheckRenderer implements TreeCellRenderer, TreeCellEditor {

	    protected JCheckBox check;

	    protected JLabel counter;
	    
	    protected JLabel label;

	    protected Object value;
	    
	    protected ActionListener _checkListener = null;
	    
	    protected CheckNode _node = null;

	      public CheckRenderer() {
	      }
	      
		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value,
				boolean isSelected, boolean expanded, boolean leaf, int row,
				boolean hasFocus) {
			return updateLook(tree,value,isSelected,expanded, leaf,row,hasFocus, false);
		}
		
		/**
		 * Reads the check and label from the latest updateLook call, so at least one render must
		 * happen first. The width adds a 3-pixel gap; the height is the checkbox height if it is
		 * taller, otherwise the label height plus 2.
		 */
		public Dimension getPreferredSize() {
		    int x = check.getPreferredSize().width + label.getPreferredSize().width+3;
		 
		    int y;
		 
		    if (check.getPreferredSize().height > label.getPreferredSize().height)
		      y = check.getPreferredSize().height;
		    else
		      y = label.getPreferredSize().height+2;
		 
		    return new Dimension(x,y);
		  }
  
		
		private Box updateLook(JTree tree, Object value, boolean isSelected,
	            boolean expanded, boolean leaf, int row, boolean hasFocus, boolean edit) {
	        
			Box box = new Box(BoxLayout.LINE_AXIS);
			counter = new JLabel();
			// BoxLayout ignores the BorderLayout constraints, so the adding order alone places
			// counter, checkbox and label left to right.
			box.add(counter,BorderLayout.WEST);
			
	        check = new JCheckBox();	  
	        box.add(check,BorderLayout.CENTER);
	        
	        label = new JLabel();	      
	        box.add(label,BorderLayout.EAST);
	        
	        counter.setMinimumSize(new Dimension(25, 10));
	        check.setBackground(bgColor);
	        label.setForeground(UIManager.getColor("Tree.textForeground"));
	        _node = (CheckNode) value;
	        
	        String stringValue =_node.getUserObject().toString();
	        
	        setEnabled(tree.isEnabled() && edit);
	        check.setSelected(_node.isSelected());

	        if (_checkListener!=null) {
	        	check.removeActionListener(_checkListener);
	        }
	        // Each new checkbox gets a listener bound to this row's node, so toggling it in the
	        // editor updates that node.
	        _checkListener = new CheckActionListener(check, _node);
			check.addActionListener(_checkListener);			
			
			counter.setFont(tree.getFont());	        
	        counter.setText(String.valueOf(_node.getCounter()));
	        
			label.setFont(tree.getFont());
			
	        label.setText(stringValue);
	        
	        if (isSelected || hasFocus) {
	        	label.setForeground(Color.RED);
	        }
	        else {
	        	label.setForeground(Color.BLACK);	        
	        }
	        
	        counter.setForeground(Color.RED);

	        // Leaves have no icon, and inner nodes show the look-and-feel's open or closed folder
	        // icon.
	        if (leaf) {
				label.setIcon(null);
			} else if (expanded) {
				label.setIcon(UIManager.getIcon("Tree.openIcon"));
			} else {
				label.setIcon(UIManager.getIcon("Tree.closedIcon"));
			}

	        return box;	        
		}

		@Override
		public Component getTreeCellEditorComponent(JTree tree, Object value,
				boolean isSelected, boolean expanded, boolean leaf, int row) {			
						
			this.value = value;
			return updateLook(tree,value,isSelected,expanded, leaf,row,true,true);
		}

		@Override
		public void addCellEditorListener(CellEditorListener arg0) {
		}

		@Override
		public void cancelCellEditing() {
		}

		@Override
		public Object getCellEditorValue() {
			// Returns the node given to the last getTreeCellEditorComponent call.
			return value;
		}

		@Override
		public boolean isCellEditable(EventObject arg0) {
			// Any event starts editing, which is what lets the checkbox react to clicks inside the
			// tree.
			return true;
		}

		@Override
		public void removeCellEditorListener(CellEditorListener arg0) {
		}

		@Override
		public boolean shouldSelectCell(EventObject arg0) {
			return true;
		}

		@Override
		public boolean stopCellEditing() {
			// Editing stops at once and no editor listeners are told, since their registrations
			// are ignored.
			return true;
		}
	}
	
	private class NodeSelectionListener extends MouseAdapter {
	    JTree tree;

	    NodeSelectionListener(JTree tree) {
	      this.tree = tree;
	    }

	    public void mouseClicked(MouseEvent e) {
	      int x = e.getX();
	      int y = e.getY();
	      int row = tree.getRowForLocation(x, y);
	      TreePath  path = tree.getPathForRow(row);
	      CheckNode node = null;
	      if (path != null) {
	    	  node = (CheckNode)path.getLastPathComponent();
	      }
	    }
	  }
	
	private class CheckActionListener implements ActionListener{

		private JCheckBox _check = null;
		private CheckNode _node = null;
		
		public CheckActionListener(JCheckBox check, CheckNode node){
			_check = check;
			_node = node;
		}
		
		@Override
		public void actionPerformed(ActionEvent arg0) {
			
			// Cascades the new state through the node's subtree before firing, so listeners see
			// the updated nodes.
			_node.setSelected(_check.isSelected());
			
			// The old-value slot carries the checkbox state and the new-value slot carries the
			// node's sources. A Boolean never equals a Set, so the event is always fired.
			firePropertyChange(INTERACTION_SOURCE_VISIBLE, _check.isSelected(), _node.getSources());
		    repaint();			
		}
		
	}
}
