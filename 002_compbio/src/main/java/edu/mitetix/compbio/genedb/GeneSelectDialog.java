/*
 * Swing dialog that lets the user pick one gene from a GeneDB. The left list shows every
 * identifier of the database, and the row first selected is the database's closest name to the
 * string passed in. Each selection change makes PropertiesDescriptionHandler fetch the entry and
 * show its properties in the right panel, through a builder chosen by the entry's class. The check
 * button or a double-click marks the dialog as confirmed and closes it. Cancel only closes it, so
 * getSelectedEntry then returns null.
 */
package edu.mitetix.compbio.genedb;

import edu.mitetix.compbio.med.com.event.ChangeEvent;
import edu.mitetix.compbio.med.com.event.ChangeListener;
import edu.mitetix.compbio.med.util.property.PropertiesDescriptionPanel;
import edu.mitetix.compbio.med.util.property.PropertiesListBuilder;
import edu.mitetix.compbio.med.util.property.TextualPropertiesDescriptionPanel;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class GeneSelectDialog extends JDialog
{
    private Frame _parent;
    private JList _lstVars = null;
    private JPanel _pnlMain = new JPanel();
    private JSplitPane _splMain = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
    /**
     * Both button icons are loaded as classpath resources when the dialog is constructed.
     */
    private JButton _btnInsert = new JButton(new ImageIcon(getClass().getResource("/images/Check.png")));
    private JButton _btnCancel = new JButton(new ImageIcon(getClass().getResource("/images/Delete.png")));

    private JPanel _pnlButtons = new JPanel();
	private JScrollPane _jsp;
	private PropertiesDescriptionHandler _pdh;
    private GeneDB _currentDB;
    /**
     * Indicates whether the dialog was closed in a way which indicates the
     * selected entry should be used.
     */
    private boolean _bSelected = false;

    public GeneSelectDialog(Frame parent, boolean modal, String initialSelection, GeneDB universe)
    {
        super(parent, modal);
        _parent = parent;
        setTitle("Gene Library");
        _currentDB = universe;
        // Must run before selectClosest, because it creates _lstVars; focus goes to the list last,
        // so keyboard navigation starts there.
        initComponents();
        selectClosest(initialSelection);
        setSize(400, 450);
        setLocationRelativeTo(parent);
        getContentPane().requestFocus();
        _lstVars.requestFocus();

    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents()
    {
        // Creates _lstVars, which every later line of this method uses.
        initVariableList();

        _lstVars.setAutoscrolls(true);

        _lstVars.addMouseListener(new MyMouseListener());
        _lstVars.addListSelectionListener(new MySelectionListener());

        // The handler reads the selection from the same list it listens to, so it always sees the
        // row that fired the event.
        _pdh = new PropertiesDescriptionHandler(_lstVars);
        _lstVars.addListSelectionListener(_pdh);
        _jsp = new JScrollPane(_lstVars);
		_jsp.setMinimumSize(new Dimension(100,400));
        _pnlMain.setLayout(new BoxLayout(_pnlMain, BoxLayout.LINE_AXIS));
        // With HORIZONTAL_SPLIT the "top" component is placed on the left and the "bottom" one on
        // the right.
        _splMain.setTopComponent(_jsp);
        _splMain.setBottomComponent(_pdh.getPropertiesDescriptionPanel());
        _splMain.setDividerLocation(.50);
        _pnlMain.add(_splMain);

        _pnlButtons.add(_btnInsert);
        _btnInsert.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                _btnInsertActionPerformed(evt);
            }
        });

        _pnlButtons.add(_btnCancel);
        _btnCancel.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                // Closes without setting _bSelected, so getSelectedEntry returns null afterwards.
                dispose();
            }
        });

        getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.PAGE_AXIS));
        getContentPane().add(_pnlMain);
        getContentPane().add(_pnlButtons);
    }


    private void selectClosest(String name)
    {
        // The returned name is a key of the same database, so when one is found it matches a list
        // element exactly; true asks the list to scroll to it.
        _lstVars.setSelectedValue(_currentDB.getClosestName(name) ,true);
    }

private void initVariableList()
{
        DefaultListModel dlm = new DefaultListModel();
        // Copying into a TreeSet re-sorts the identifiers in case-sensitive String order, so
        // "ZAP70" comes before "abc1".
        SortedSet vars = new TreeSet(_currentDB.getIdentifiers());
        Iterator iter = vars.iterator();
        while(iter.hasNext())
        {
				String id = (String) iter.next();
				dlm.addElement(id);
		}
        _lstVars = new JList(dlm);
}

    private void applySettings()
    {
        // The flag is set before dispose, so a caller reading getSelectedEntry after a modal
        // dialog returns sees the confirmation.
        _bSelected = true;
        dispose();
    }

    /**
     * Returns the selected gene entry.
     */
    public GeneDBEntry getSelectedEntry()
    {
        // Returns null if the dialog was not confirmed, if no row is selected, or if the key has
        // no entry.
        if (!_bSelected)
        {
            return null;
        }

        String key = (String)_lstVars.getSelectedValue();
        if (key == null) return null;
        GeneDBEntry entry = _currentDB.getEntry(key);
        if (entry == null) return null;
        return entry;
    }

	/**
	 * Keeps the description panel in step with the list selection. Builders are looked up by the
	 * entry's exact runtime class, so an entry of any other class, a subclass included, finds no
	 * builder and the panel keeps showing the previous entry.
	 */
	public class PropertiesDescriptionHandler implements ListSelectionListener, ChangeListener
	{
		private TextualPropertiesDescriptionPanel _descPanel = new TextualPropertiesDescriptionPanel();
        private HashMap<Class,PropertiesListBuilder> _propListsBuilders = new HashMap<Class, PropertiesListBuilder>();
		private GeneDBEntry _currentEntry = null;
		private PropertiesListBuilder _currentBuilder = null;
		private JList _list;

		public PropertiesDescriptionHandler(JList list)
		{
			_descPanel.setHeaderVisibility(false);
			_list = list;
			_propListsBuilders.put(SGDGeneEntry.class, new SGDGenePropertiesListBuilder());
			_propListsBuilders.put(NCBIGeneEntry.class, new NCBIGenePropertiesListBuilder());
		}

		public PropertiesDescriptionPanel getPropertiesDescriptionPanel()
		{
			return _descPanel;
		}

		public void valueChanged(ListSelectionEvent event)
		{
	        // Events with first index -1 and a cleared selection are ignored, so the panel keeps
	        // its last content.
	        if (event.getFirstIndex() == -1) return;
	        String key = (String)_list.getSelectedValue();
	        if (key == null) return;
		    adjustForEntry(_currentDB.getEntry(key));
		}

		public void adjustForEntry(GeneDBEntry entry)
		{
		    if (entry == null) return;
		    if (_propListsBuilders.containsKey(entry.getClass()))
    		{
				// Detaches from the old builder before switching, even when the same builder is
				// chosen again, so this handler stays registered with one builder at most.
				if (_currentBuilder != null)
				{
					_currentBuilder.removeChangeListener(this);
				}
				_currentBuilder = _propListsBuilders.get(entry.getClass());
				_currentEntry = entry;

		        // The builder is set to the entry before its properties list is fetched, so the
		        // panel gets that entry's values.
		        _currentBuilder.adjustForObject(_currentEntry);
				_currentBuilder.addChangeListener(this);
				_descPanel.setPropertiesList(_currentBuilder.getPropertiesList());
			}
        }

        public void changeOccurred(ChangeEvent e)
        {
        }

	}


    private void _btnInsertActionPerformed(ActionEvent evt)
    {
        applySettings();
    }

    private class MyMouseListener implements MouseListener
    {
        public void mouseClicked(MouseEvent event)
        {
            // A double-click confirms the current selection, the same as the check button.
            if (event.getClickCount() > 1) applySettings();
        }

        public void mouseEntered(MouseEvent event)
        {
        }

        public void mouseExited(MouseEvent event)
        {
        }

        public void mousePressed(MouseEvent event)
        {
        }

        public void mouseReleased(MouseEvent event)
        {
        }
    }

    private class MySelectionListener implements ListSelectionListener
    {
        public void valueChanged(ListSelectionEvent event)
        {
            // Keeps the newly selected row in view: if its top-left point lies outside the visible
            // area, the viewport scrolls so that point becomes its top; indexToLocation gives null
            // when no row is selected.
            Point p = _lstVars.indexToLocation(_lstVars.getSelectedIndex());
            if (p == null) return;
            if (!_lstVars.getVisibleRect().contains(p)) _jsp.getViewport().setViewPosition(p);
        }
    }
}
