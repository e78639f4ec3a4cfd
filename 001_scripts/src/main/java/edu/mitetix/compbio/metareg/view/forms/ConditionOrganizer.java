/*
 * Lets the user browse, reorder and remove the conditions held by a ConditionsManager, and edit
 * the attributes and the low and high thresholds of the selected ones. initConditions rebuilds the
 * list model from the manager and keeps the selection of conditions that still exist. Selecting
 * conditions pushes them into a ConditionAttribEditor and fills the threshold fields; typing in a
 * field writes that threshold into every selected condition. The panel listens to the manager only
 * between addNotify and removeNotify. During that time it rebuilds its list when a condition is
 * removed and follows condition selections.
 */
package edu.mitetix.compbio.metareg.view.forms;

import edu.mitetix.compbio.metareg.conditions.Condition;
import edu.mitetix.compbio.metareg.conditions.ConditionsEvent;
import edu.mitetix.compbio.metareg.conditions.ConditionsList;
import edu.mitetix.compbio.metareg.conditions.ConditionsListener;
import edu.mitetix.compbio.metareg.conditions.ConditionsManager;
import edu.mitetix.compbio.metareg.model.Model;
import edu.mitetix.compbio.metareg.view.renderers.MetaRegBorderFactory;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.BadLocationException;

public class ConditionOrganizer extends JPanel implements ConditionsListener {
	private Frame _owner;
	ConditionsManager _condMan;
	Model _model;
	
    private JPanel _pnlConds = new JPanel();
    private ConditionsList _condsModel;
    JList _lstConds;

    private JPanel _pnlAttrib = new JPanel();
    ConditionAttribEditor _attribEditor = null;

    private JPanel _pnlThresholds = null;
    JTextField _txtLow = new JTextField();
    JTextField _txtHigh = new JTextField();

    private JPanel _pnlControls = null;

    
    /**
     * initComponents has to run first, because initConditions reads the list selection and fills
     * the list model that it creates.
     */
    ConditionOrganizer(Frame owner,
					   ConditionsManager condMan,
					   Model model) {
    	_owner = owner;
    	_condMan = condMan;
    	_model = model;
    	
        initComponents();
        initConditions();
        
        setSize(500,350);
    }
    	
    public void finalize( ) {
    	_condMan.removeConditionsListener(this);
    }

    /**
     * Registering here ties the listener to the panel being shown. The list is rebuilt so that
     * changes the manager made while the panel was not shown appear.
     */
    public void addNotify() {
    	super.addNotify();
    	_condMan.addConditionsListener(this);
    	initConditions();
    }

    /**
     * Unregistering keeps the manager from calling into a panel that is no longer shown.
     */
    public void removeNotify() {
    	_condMan.removeConditionsListener(this);
    	super.removeNotify();
    }

    private void initComponents() {
    	initConditionsPanel();	
    	initAttributesPanel();
    	initThresholdsPanel();
    	initControlsPanel();

    	
    	JPanel _pnlTopRow = new JPanel();
    	_pnlTopRow.setLayout(new GridLayout(1,2));
    	_pnlTopRow.add(_pnlConds);
    	_pnlTopRow.add(_pnlAttrib);
    	
    	JPanel _pnlBottomRow = new JPanel();
    	_pnlBottomRow.setLayout(new GridLayout(1,2));
    	_pnlBottomRow.add(_pnlControls);
    	_pnlBottomRow.add(_pnlThresholds);
    	


        setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
        add(_pnlTopRow);
        add(_pnlBottomRow);
        
        _pnlTopRow.setPreferredSize(new Dimension(450,300));
        _pnlTopRow.setMaximumSize(new Dimension(450,300));
    }
    
    private void initConditionsPanel()
    {
        _condsModel = new ConditionsList();
        _lstConds = new JList(_condsModel);
        _lstConds.addListSelectionListener(new ListSelectionListener() {
        	public void valueChanged(ListSelectionEvent event) {
        		Object[] objs = _lstConds.getSelectedValues();
        		if (objs != null) {
        			//a threshold is shown only when all selected conditions share it
        			float low = Float.NaN;
        			float high = Float.NaN;
        			Condition[] conds = new Condition[objs.length];
        			// The thresholds start from the first selected condition, and each condition
        			// that differs turns that side into NaN. Because NaN != x is always true, a
        			// side stays NaN once it is set. Example: [0.2, 0.8] and [0.2, 0.9] show 0.2
        			// for low and leave the high field alone.
        			for (int k=0;k<conds.length;k++) {
        				conds[k] = (Condition) objs[k];
        				if (k==0) {
            				low = conds[k].getThresholds()[0];
            				high = conds[k].getThresholds()[1];
        				} else {
        					if (low != conds[k].getThresholds()[0]) {
        						low = Float.NaN;
        					}
        					if (high != conds[k].getThresholds()[1]) {
        						high = Float.NaN;
        					}

        				}
        			}
        			// An empty selection passes an empty array, which empties the table.
        			_attribEditor.setConditions(conds);
        			// A field whose threshold differs keeps its earlier text. setText fires
        			// document events: the empty text in between fails to parse and is skipped,
        			// and the new text writes the same value back into the selected conditions.
        			if (! Float.isNaN(low)) {
						_txtLow.setText(String.valueOf(low));
        			}
        			if (! Float.isNaN(high)) {
						_txtHigh.setText(String.valueOf(high));
        			}
        		}
        	}
        });
        
        _pnlConds.setBorder(MetaRegBorderFactory.createTitledBorder("Conditions"));
        _lstConds.setVisibleRowCount(12);
        JScrollPane _jspConds = new JScrollPane(_lstConds);
        _pnlConds.setLayout(new GridLayout(1,1));
        _pnlConds.add(_jspConds);
    }


    private void initAttributesPanel()
    {
    	_attribEditor = new ConditionAttribEditor(_model,null);
    	_pnlAttrib.setBorder(MetaRegBorderFactory.createTitledBorder("Attributes"));
    	_pnlAttrib.add(_attribEditor);    
    }


    private void initThresholdsPanel()
    {
      _pnlThresholds = new JPanel();
      _pnlThresholds.setLayout(new BoxLayout(_pnlThresholds, BoxLayout.LINE_AXIS));
      _pnlThresholds.setBorder(MetaRegBorderFactory.createTitledBorder("Thresholds"));
      JLabel lblLow = new JLabel("Low:");
  	lblLow.setForeground(Color.BLUE);
      _pnlThresholds.add(Box.createHorizontalStrut(10));
      _pnlThresholds.add(lblLow);
      _pnlThresholds.add(Box.createHorizontalStrut(5));
      _pnlThresholds.add(_txtLow);
      _pnlThresholds.add(Box.createHorizontalStrut(10));
      JLabel lblHigh = new JLabel("High:");
  	lblHigh.setForeground(Color.BLUE);
      _pnlThresholds.add(lblHigh);
      _pnlThresholds.add(Box.createHorizontalStrut(5));
      _pnlThresholds.add(_txtHigh);
      
      	// Every change to the low field, whether an insert, a removal or an attribute change,
      	// passes the whole text to updateThreshold as index 0.
      	_txtLow.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent event) {
				try {
					updateThreshold(0,event.getDocument().getText(0, event.getDocument().getLength()));
				}catch(BadLocationException ex){
					
				}
								
			}

			public void removeUpdate(DocumentEvent event) {
				try {
					updateThreshold(0,event.getDocument().getText(0, event.getDocument().getLength()));
				}catch(BadLocationException ex){
					
				}
				
			}

			public void changedUpdate(DocumentEvent event) {
				try {
					updateThreshold(0,event.getDocument().getText(0, event.getDocument().getLength()));
				}catch(BadLocationException ex){
					
				}

			}
      		
      	});
	
      	// The high field works the same way, passing its text as index 1.
      	_txtHigh.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent event) {
				try {
					updateThreshold(1,event.getDocument().getText(0, event.getDocument().getLength()));
				}catch(BadLocationException ex){
					
				}
								
			}

			public void removeUpdate(DocumentEvent event) {
				try {
					updateThreshold(1,event.getDocument().getText(0, event.getDocument().getLength()));
				}catch(BadLocationException ex){
					
				}
				
			}

			public void changedUpdate(DocumentEvent event) {
				try {
					updateThreshold(1,event.getDocument().getText(0, event.getDocument().getLength()));
				}catch(BadLocationException ex){
					
				}

			}
      		
      	});


      	
    }
    
    /**
     * Writes the parsed value as threshold ind (0 for low, 1 for high) into every selected
     * condition. Text that Float.parseFloat rejects, such as an empty field or a partial entry
     * like "-", leaves the conditions unchanged.
     */
    void updateThreshold(int ind, String str) {
		for(Object o : _lstConds.getSelectedValues()) {
			try {
				((Condition) o).setThreshold(ind, Float.parseFloat(str));
			} catch (NumberFormatException ex) {
				//do nothing
			}
		}
    }
    
    /**
     * Selected values come in index order, so moving up starts at the top and moving down starts
     * at the bottom. Each condition then steps into a slot that no selected condition is still
     * waiting to leave. Example: rows 2 and 3 moving up go 2→1, then 3→2. Once moveCondition
     * returns false, the remaining conditions are left where they are. The list is then rebuilt
     * and the selection kept.
     */
    void moveSelectedConditions(int delta) {
    	if (delta < 0) {
    		for(Object o : _lstConds.getSelectedValues()) {
    	    	Condition cond = (Condition)o;
    	    	boolean res = _condMan.moveCondition(cond, delta);
    	    	if (!res) {
    	    		break;
    	    	}
    		}
    	} else {
        	for (int k=_lstConds.getSelectedValues().length-1;k>=0;k--) {
        		Condition cond = (Condition)_lstConds.getSelectedValues()[k];
        		boolean res = _condMan.moveCondition(cond, delta);
    	    	if (!res) {
    	    		break;
    	    	}

    		  }
    	}

    	initConditions();
    }
    

    private void initControlsPanel()
    {
        JButton btnUp = new JButton(new ImageIcon(getClass().getResource("/images/MoveRowUp.png")));
        btnUp.setToolTipText("Move up the current condition");
        btnUp.addActionListener(new ActionListener() {
        	public void actionPerformed(ActionEvent event) {
        		moveSelectedConditions(-1);

        	}
        });
        
        JButton btnDown = new JButton(new ImageIcon(getClass().getResource("/images/MoveRowDown.png")));
        btnDown.setToolTipText("Move down the current condition");
        btnDown.addActionListener(new ActionListener() {
        	public void actionPerformed(ActionEvent event) {
        		moveSelectedConditions(1);
        	}
        });

        JButton btnRemove = new JButton(new ImageIcon(getClass().getResource("/images/DeleteRow.png")));
        btnRemove.setToolTipText("Remove the current condition");
        // Removal goes through the manager. The list is rebuilt in conditionRemoved, which arrives
        // only while the panel is registered.
        btnRemove.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				for(Object o : _lstConds.getSelectedValues() ) {
					_condMan.removeCondition((Condition)o);
				}
			}
		});
        
        _pnlControls = new JPanel();
        _pnlControls.setLayout(new BoxLayout(_pnlControls,BoxLayout.LINE_AXIS));
        _pnlControls.add(Box.createHorizontalStrut(10));
        _pnlControls.add(btnUp);
        _pnlControls.add(Box.createHorizontalStrut(5));
        _pnlControls.add(btnDown);
        _pnlControls.add(Box.createHorizontalStrut(5));
        _pnlControls.add(btnRemove);

    }

    /**
     * Keys are condition names, so when two conditions share a name, the later one in list order
     * is kept.
     */
    public Map<String,Condition> getConditions() {
    	Map<String,Condition> out = new HashMap<String,Condition>();
    	for (int k=0;k<_condsModel.getSize();k++) {
    		Condition cond = _condsModel.getElementAt(k);
    		out.put(cond.getName(), cond);
    	}

        return out;

    }
    
    public void initConditions() {
		// The selection is captured before the model is emptied, because emptying it loses the
		// selection.
		Object[] selected = _lstConds.getSelectedValues();

		// Empties the model one element at a time from the front.
		while (_condsModel.size() > 0) {
			_condsModel.remove(_condsModel.getElementAt(0));
		}
    	for(Condition cond : _condMan.getConditions()) {
    		_condsModel.addCondition(cond);
    	}

 	   //reset the selection state 
		int[] selectedInds = null;
		// Selected conditions are looked up by object in the rebuilt model. Any the manager no
		// longer holds give -1 and are dropped.
		AbstractList<Integer> ints = new ArrayList<Integer>();
		for(Object o : selected) {
			int ind = _condsModel.getIndex((Condition)o);
			if (ind != -1) {
				ints.add(ind);
			}
		}
		selectedInds = new int[ints.size()];
		for (int i=0;i<ints.size();i++) {
			selectedInds[i] = ints.get(i);
		}
		// When this changes the selection, the list's selection listener reloads the attribute
		// editor and the threshold fields.
		_lstConds.setSelectedIndices(selectedInds);
		
    }

	public void conditionAdded(ConditionsEvent ce) {
		
	}

	public void conditionLoadingSessionFinished(ConditionsEvent ce) {
		
	}

	/**
	 * The rebuild drops removed conditions from both the list and the selection.
	 */
	public void conditionRemoved(ConditionsEvent ce) {
		initConditions();
	}
	
	public void observationAdded(ConditionsEvent ce) {
		
	}
	public void observationRemoved(ConditionsEvent ce) {
		
	}

	public void conditionSelected(ConditionsEvent ce) {
		// Selecting and scrolling to the condition runs the list's selection listener, just as a
		// click would.
		_lstConds.setSelectedValue(ce.getCondition(), true);
	}


    


}
