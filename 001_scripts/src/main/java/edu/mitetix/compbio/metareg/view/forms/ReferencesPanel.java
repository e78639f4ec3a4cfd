/*
 * A Swing panel that lists the references attached to a Variable and lets the user add references
 * through a PubMed search dialog, remove the selected ones, and open a PubMed abstract in a
 * browser with a double click. The constructor builds the widgets, loads the variable's references
 * when one is given, and then registers the selection listener that keeps Remove enabled only
 * while something is selected. setReferences refills both the internal set and the list model and
 * writes the set back to the variable. getReferences reads the list model rather than the internal
 * set.
 */
package edu.mitetix.compbio.metareg.view.forms;

import edu.mitetix.compbio.med.pubmed.PubmedReference;
import edu.mitetix.compbio.med.pubmed.Reference;
import il.ac.mitetix.med.util.browser.Browser;
import edu.mitetix.compbio.metareg.model.Variable;
import edu.mitetix.compbio.metareg.view.dialog.PubmedSearchDialog;
import edu.mitetix.compbio.metareg.view.renderers.MetaRegBorderFactory;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ReferencesPanel extends JPanel implements ListSelectionListener
{
	/**
	 * Prefix to which a PubMed reference's accession info is appended to form the abstract page
	 * that a double click opens.
	 */
	public static final String PUBMED_BASE="http://www.ncbi.nlm.nih.gov/entrez/query.fcgi?cmd=Retrieve&db=pubmed&dopt=Abstract&list_uids=";
	public static final int HORIZONTAL_LAYOUT=1;
	public static final int VERTICAL_LAYOUT=2;
	
	private Frame _owner;
	/**
	 * Copy of the references last passed to setReferences; getReferences reads the list model
	 * instead, so the two can differ after Remove.
	 */
	private Set<Reference> _references =new HashSet<Reference>();
	
	private Variable _var;
	private JButton _btnAdd;
	private JButton _btnRemove;
	private JList _lstReferences;
	private JPanel _pnlButtons;
	private JScrollPane _spReferences;

	public ReferencesPanel(Frame owner, Variable var)
	{
		this._owner=owner;
		this._var=var;
		// initComponents must run first because setReferences replaces the list's model and
		// setDefaults reads the list's selection.
		initComponents();
		if(_var!=null)
			setReferences(_var.getReferences());
		setDefaults();
	}
	
	public void setVariable(Variable var)
	{
		this._var=var;
		// The new variable's references replace the shown list, and setReferences writes them back
		// to that same variable.
		setReferences(_var.getReferences());
	}
	
	public void setReferences(Set<Reference> references)
	{
		_references.clear();
		_references.addAll(references);
		// A fresh model is built on each call, so earlier entries are dropped rather than merged;
		// the shown order is the iteration order of the given set.
		DefaultListModel model=new DefaultListModel();
		for(Iterator i=references.iterator();i.hasNext();)
			model.addElement(i.next());
		_lstReferences.setModel(model);
	    // Stores the caller's set object itself on the variable, not the internal copy.
	    _var.setReferences(references);		
	}
	
	private void setDefaults()
	{
		//enable buttons accordingly
		resetBtnRemove();		 
		_lstReferences.addListSelectionListener(this);
	}
	
	public Set getReferences()
	{
		// Built from the current list entries, so references removed with Remove are left out;
		// equal references collapse into one.
		Set<Reference> s=new HashSet<Reference>();
		ListModel model=_lstReferences.getModel();
	    for (int i = 0; i < model.getSize(); i++) 
	    	s.add((Reference)model.getElementAt(i));		
	    return s;
	}
	
	
	private void resetBtnRemove()
	{
		// Called at setup and on every selection change, so Remove is enabled exactly while at
		// least one row is selected.
		this._btnRemove.setEnabled(!_lstReferences.isSelectionEmpty());		
	}

	private void initComponents()
	{
		_spReferences=new JScrollPane();
		_lstReferences=new JList();
		_pnlButtons=new JPanel();
		_btnAdd=new JButton();
		_btnRemove=new JButton();

		setLayout(new BorderLayout());
		setBorder(MetaRegBorderFactory.createTitledBorder("References"));
		_spReferences.setPreferredSize(new Dimension(259,60));
		_spReferences.setViewportView(_lstReferences);
		//Open the pubmed URL on double click
		_lstReferences.addMouseListener(new MouseListener(){

			public void mouseClicked(MouseEvent e) {
				// A click count of two or more opens the abstract; only PubmedReference entries
				// carry accession info, so other entries are ignored.
				if(e.getClickCount()>1)
				{
					Object obj=_lstReferences.getSelectedValue();
					if(obj instanceof PubmedReference)
					{
						PubmedReference ref=(PubmedReference)obj;
						// A browser failure is reported on standard error and not rethrown, so a
						// double click never ends in an exception on the event thread.
						try{
						Browser.displayURL(PUBMED_BASE+ref.getAccessionInfo().toString(),"");
						}catch(Exception exp){
							System.err.println("Unable to open browser");
						}
					}
				}
			}

			public void mouseEntered(MouseEvent e) {
				
				
			}

			public void mouseExited(MouseEvent e) {

			}

			public void mousePressed(MouseEvent e) {
				
			}

			public void mouseReleased(MouseEvent e) {
				
				
			}
			
		});
		add(_spReferences, BorderLayout.CENTER);
		_pnlButtons.setBorder(new EmptyBorder(new Insets(5, 5, 5, 5)));

		_btnAdd.setText("Add...");
		_btnAdd.setMaximumSize(new Dimension(80,26));
		_btnAdd.setMinimumSize(new Dimension(80,26));
		_btnAdd.setPreferredSize(new Dimension(80,26));
		_btnAdd.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				doAdd();
			}
		});
		
		_pnlButtons.add(_btnAdd);

		_btnRemove.setText("Remove");
		_btnRemove.setMaximumSize(new Dimension(80,26));
		_btnRemove.setMinimumSize(new Dimension(80,26));
		_btnRemove.setPreferredSize(new Dimension(80,26));
		_btnRemove.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				doRemove();
			}
		});
		_pnlButtons.add(_btnRemove);
		add(_pnlButtons, BorderLayout.SOUTH);
	}

	private void doRemove()
	{
		Object[] selected=_lstReferences.getSelectedValues(); 
		if(selected.length==0)
			return;
		// This line is reached only with a selection, so the list has entries and its model was
		// installed by setReferences as a DefaultListModel.
		DefaultListModel model=(DefaultListModel)_lstReferences.getModel();
    	for(int i=0;i<selected.length;i++)
    	{
    		model.removeElement(selected[i]);
    	}
	}

	private void doAdd()
	{
		// The dialog is modal, so setVisible blocks until it closes and its selection can be read
		// right after.
		PubmedSearchDialog dialog=new PubmedSearchDialog(_owner, true);
		dialog.setVisible(true);
		Set<Reference>selected=dialog.getSelectedReferences();
		 // A null result means nothing was chosen; otherwise the chosen set replaces the list
		 // instead of being appended, e.g. a list of three plus a pick of one leaves one entry.
		 if(selected==null)
			 return;
		 this.setReferences(selected);		 
	}
	//Selection listener for the reference list
	public void valueChanged(ListSelectionEvent e)
	{
	  	resetBtnRemove();
	}
}
