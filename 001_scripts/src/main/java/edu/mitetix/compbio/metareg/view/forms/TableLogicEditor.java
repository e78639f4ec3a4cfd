/*
 * A modal dialog that shows a TableLogic as a table with one row per possible input combination:
 * the input values, the target value and, in refinement mode, a meaningful flag. initComponents
 * builds the rows from the logic's possible inputs and stored table values, assigns the cell
 * renderers and adds a hidden legend of per-value means. setExtendedData later supplies highlight
 * flags, means and stds, which recolor the target column, reveal the legend and switch to
 * refinement mode. Apply commits any open edit, marks the dialog finished and closes it, after
 * which getTableValues returns the target column. Cancel or closing the window leaves it
 * unfinished, so getTableValues returns null.
 */
package edu.mitetix.compbio.metareg.view.forms;

import edu.mitetix.compbio.gui.display.expTable.ColorRange;
import edu.mitetix.compbio.gui.display.expTable.GradientColorMethod;
import edu.mitetix.compbio.gui.display.expTable.GradientColorRange;
import edu.mitetix.compbio.metareg.model.logic.TableLogic;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.AbstractList;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/** * Table logic viewer and editor
 */
public class TableLogicEditor extends JDialog 
{

	public static final Color COLOR_MEANINGFUL = Color.ORANGE;
	/**
	 * Background for target cells whose row has a false highlight flag.
	 */
	public static final Color COLOR_NOT_MEANINGFUL = new Color(220, 220, 220);
	
    private TableLogic _log = null;		// Implication table.
	/**
	 * Set only through Apply; getTableValues returns null while this is false.
	 */
	private boolean _finished;

    private JButton _btnApply;
    private JButton _btnCancel;
	private JPanel _pnlButtons;
    private JTable _tblTable;
	private JScrollPane _tblScrollPane;
	
	/**
	 * One flag per table row, null until setExtendedData; it greys rows in the renderer and also
	 * supplies the last (Meaningful) column.
	 */
	private Vector<Boolean> _highlightedRows = null;
	/**
	 * Indexed by target value: a cell holding value v is colored from the mean at index v.
	 */
	private Vector<Float> _means = null;
	private Vector<Float> _stds = null;
	//Legend
	private Box _boxLegend = null;
	private JLabel[] _lblMeanTitles = null;
	private JLabel[] _lblMeans = null;

	//Indicates if the editor is invoked from logic refinement 
	//or Manual Logic Editor
	boolean _displayMeaningfull = false;
	
	/**
	 * Maps a mean onto a yellow-to-blue gradient over the range given here.
	 */
	private ColorRange colRange = new GradientColorRange("Expression",
			1, -3.2f, 3.2f,GradientColorMethod.YELLOW_BLUE);
	
    /**
     * A dialog with an implication table.
     * @param log An Implication table.
     * @param frame owner frame.
     */
    public TableLogicEditor(TableLogic log, Frame frame, boolean enableCancel, boolean displayMeaningful) 
    {
        // The title follows the mode, and the dialog is modal.
        super(frame, displayMeaningful? "Logic Refinement": "Table Logic Editor", true);
        // Closing the window goes through the listener below, which disposes without setting
        // _finished.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        _log = log;
        this._displayMeaningfull=displayMeaningful;
        initComponents();
        if (!enableCancel) 
        	_btnCancel.setEnabled(false);
        pack();
    }

    private void initComponents() 
    {
        _pnlButtons = new JPanel();
        if(this._displayMeaningfull)
        	_btnApply = new JButton("Update logic in the model");        	
        else
        	_btnApply = new JButton(new ImageIcon("images/Check.png"));
        _btnApply.setToolTipText("Update the logic");
        
        if(this._displayMeaningfull)
        	_btnCancel = new JButton("Close");        	
        else
        	_btnCancel = new JButton(new ImageIcon("images/Delete.png"));
        _btnCancel.setToolTipText("Cancel the update");

        addWindowListener(new WindowAdapter() 
        {
            public void windowClosing(WindowEvent evt) 
            {
            	dispose();
            }
        });
        _btnApply.addActionListener(new ActionListener() 
        {
        	public void actionPerformed(ActionEvent evt) 
            {
            	// Commits a cell that is still being edited so its value is in the model before
            	// getTableValues reads it.
            	if(_tblTable.getCellEditor()!=null)
            		_tblTable.getCellEditor().stopCellEditing();
            	doApply();
            }
        });
        _pnlButtons.add(_btnApply);

        _btnCancel.addActionListener(new ActionListener() 
        {
        	public void actionPerformed(ActionEvent evt) 
           {                
        		doClose();
            }
        });
        _pnlButtons.add(_btnCancel);
 
        // Each possible input is an int array with one entry per logic input, and the first one
        // fixes the width, e.g. two inputs give col_count 3 with the last slot for the target.
        AbstractList inputs = _log.getPossibleInputs();
        int row_count = inputs.size();
        int col_count = 1;
        if(row_count > 0) 
        {
            	int[] first_row = (int[]) inputs.get(0);        
            col_count = first_row.length + 1;
        }
        Vector values = new Vector();
        for(int i=0; i<row_count; i++) 
        {
        	Vector table_row = new Vector();
            int[] row = (int[])inputs.get(i);
            for(int j=0; j<col_count-1; j++) 
            {
                table_row.addElement(new Integer(row[j]));
            }
            // Rows beyond the stored table get the placeholder target i%3; with a table of size 2,
            // rows 2, 3 and 4 get 2, 0 and 1.
            if(_log.getTable().size() - 1 < i) 
            {
                table_row.addElement(new Integer(i%3));
            } else {
                table_row.addElement(_log.getTableValue(i));
            }
            values.addElement(table_row);
        }

        Vector headers = new Vector();
        for(int k=0; k < _log.NInputs(); k++)
        	headers.addElement(_log.getInputScript(k));
        
        headers.addElement("Target variable");
        // The rows hold only inputs and target; the model reads this last column from
        // _highlightedRows.
        headers.addElement("Meaningful");

        _tblTable = new JTable(new LogicTableModel(values, headers));       
        _tblTable.setCellSelectionEnabled(false);
        _tblTable.setColumnSelectionAllowed(false);
        _tblTable.setRowSelectionAllowed(false);
        _tblTable.setToolTipText("Edit the table logic");
        _tblTable.setEnabled(true);
        // Input columns get the cyan type-0 renderer, and column headers.size()-2, the target,
        // gets the type-1 renderer that colors by mean.
        for(int k=0; k < headers.size()-2; k++)
        	_tblTable.getColumnModel().getColumn(k).setCellRenderer(new MyCellRenderedComponent(0));
        _tblTable.getColumnModel().getColumn(headers.size()-2).setCellRenderer(new MyCellRenderedComponent(1));
 
        _tblScrollPane = new JScrollPane(_tblTable); 
        
       //Legend:        
        _boxLegend=new Box(BoxLayout.PAGE_AXIS);
        Box boxLegendBottom = new Box(BoxLayout.LINE_AXIS);
        // One legend slot per value of the logic's cardinality, each hidden until setExtendedData
        // gives it a mean.
        _lblMeans = new JLabel[_log.getCardinality()];
        _lblMeanTitles = new JLabel[_log.getCardinality()];
        for(int k=0; k < _log.getCardinality(); k++)
        {
        	Box boxValue = new Box(BoxLayout.LINE_AXIS);
        	_lblMeanTitles[k] = new JLabel(k + ":");
        	_lblMeanTitles[k].setVisible(false);
        	_lblMeanTitles[k].setForeground(new Color(100, 0, 0));
        	boxValue.add(Box.createHorizontalStrut(10));
        	boxValue.add(_lblMeanTitles[k]);
        	boxValue.add(Box.createHorizontalStrut(5));
        	_lblMeans[k] = new JLabel();
        	_lblMeans[k].setVisible(false);
           	boxValue.add(_lblMeans[k]);
        	boxValue.add(Box.createHorizontalStrut(10));
        	boxLegendBottom.add(Box.createHorizontalStrut(10));
        	boxValue.setBorder(BorderFactory.createEtchedBorder());
           	boxLegendBottom.add(boxValue);           
        }
        _boxLegend.add(boxLegendBottom);
        _boxLegend.setVisible(false);
        
    	// BoxLayout ignores the BorderLayout constraints below, so the table, legend and buttons
    	// are stacked in the order they are added.
    	getContentPane().setLayout(new BoxLayout(getContentPane(), 
    			BoxLayout.PAGE_AXIS));

    	getContentPane().add(_tblScrollPane,BorderLayout.NORTH);
    	getContentPane().add(_boxLegend,BorderLayout.NORTH);
        getContentPane().add(_pnlButtons, BorderLayout.SOUTH);

        pack();
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Centers the dialog assuming a 376 by 390 size rather than the packed size.
        setLocation((screenSize.width - 376)/2, (screenSize.height - 390)/2);
    }
 
    
    //Marking highlighted and where means are not significally different
    private class MyCellRenderedComponent extends JLabel implements TableCellRenderer
    {
    	//Column type:
    	//0 - logic inputs
    	//1 - logic values
    	int _colType = 0;
	    public MyCellRenderedComponent(int colType)
	    {
	    	super();
	    	this._colType = colType;
	    	if (_colType == 0 ) setBackground(Color.CYAN);
	    	else if (_colType == 1) setBackground(new Color(200, 200, 200));
	    	else if (_colType == 2 ) setBackground(Color.ORANGE);
	    	
	    	setOpaque(true);
	    	setHorizontalAlignment(CENTER);
	    }
	
		public Component getTableCellRendererComponent(JTable table, Object value,
				boolean isSelected, boolean hasFocus, int row, int col) 
		{
			// In the target column, rows flagged false are grey; otherwise the cell is colored by
			// the mean of its value when means exist, and white when there are no means, the value
			// has no mean (e.g. value 2 with two means), or coloring throws. Input columns keep
			// their cyan.
			if(this._colType == 1 && _highlightedRows != null && !_highlightedRows.get(row))
					this.setBackground(COLOR_NOT_MEANINGFUL);
			else if(this._colType == 1 && _means != null)
			{
				//Coloring values according to the 
				//selected color range
				Integer val = (Integer)value;
				if(val < _means.size())
				{
					try
					{
						this.setBackground(colRange.getColor(_means.get(val)));
					}
					catch(Exception exp)
					{
						this.setBackground(Color.WHITE);
					}
				}
				else
					this.setBackground(Color.WHITE);
			}
			else if(this._colType == 1)
					this.setBackground(Color.WHITE);
				
			this.setText(value.toString());
			return this;
		}  
    }
    
	private class TableLogicCellRenderer extends DefaultTableCellRenderer
	{
		
	}
	
	class LogicTableModel extends AbstractTableModel 
	{
	    Vector<Vector<Integer>> _values;
	    Vector<String> _headers;
	    	
		public LogicTableModel(Vector<Vector<Integer>> values, Vector<String> headers)
	    {
	        super();
	        _values = values;
	        _headers = headers;            
	    } 

	    /**
	     * Headers include both Target variable and Meaningful; editor mode drops the last one, so
	     * two inputs give 4 columns in refinement and 3 in the editor.
	     */
	    public int getColumnCount() { return _headers.size() + (_displayMeaningfull?0:-1);}
	    public int getRowCount() {return _values.size();}
	    public boolean isCellEditable(int row, int col) 
	    { 
	    	// In refinement mode only the target column is editable; in editor mode every shown
	    	// cell is.
	    	if(_displayMeaningfull && col != _headers.size()-2 )
	    		return false;
	    	else return true; 
	    }
	    /**
	     * Uses row 0's value class, so Integer for the input and target columns and Boolean for
	     * Meaningful.
	     */
	    public Class getColumnClass(int col) { return getValueAt(0,col).getClass(); }
	    public Object getValueAt(int row, int col) 
	    {	    	
	    	// Every column before the last comes from the row vectors; the last comes from the
	    	// highlight flags and is visible only in refinement mode.
	    	if(col < _headers.size()-1)
	    	{
	    		Vector<Integer> row_vec = _values.get(row);
	    		return row_vec.get(col); 
	    	}
	    	else //Highlights
	    	{
	    		return _highlightedRows.get(row);
	    	}
	    }
	    public void setValueAt(Object value, int row, int col) 
	    { 
	        Vector<Integer> row_vec = _values.get(row);
	        row_vec.setElementAt((Integer)value, col); 
	    }
	    public String getColumnName(int col) 
	    { 
	        return _headers.elementAt(col); 
	    }
	   
	}
	
    /**
     * Sets the highlighted rows, the value means and stds,
     * and shows the means legend.
     */
    public void setExtendedData(  Vector<Boolean> highlights, Vector<Float> means, Vector<Float> stds) 
    {
    	this._highlightedRows = highlights;
    	this._means = means;
    	this._stds = stds;
    	// Shows a mean label only for values that have a mean; extra slots stay hidden.
    	for(int k=0; k < _lblMeans.length; k++) 
    	{
    		if(_means.size() > k)
    		{
    			_lblMeans[k].setText(String.valueOf(_means.get(k)));
    			_lblMeans[k].setVisible(true);
    			_lblMeanTitles[k].setVisible(true);
    		}    		
    	}
    	_boxLegend.setVisible(true);
    	// Refinement mode changes the column count, which cells are editable and which column
    	// getTableValues reads.
    	_displayMeaningfull = true;
    	// Asks the table to refresh its look so the new colors and flags are drawn.
    	_tblTable.updateUI();
    }

    private void applySettings() 
    {
       _finished = true;
        this.setVisible(false);
        dispose();
    }
    
    /**
     * Get the target variable values of the user table.
     * If user cancelled the dialog return null.
     * @return
     */
    public Vector<Integer> getTableValues()
    {
    	// A null result means the dialog ended without Apply.
    	if(!_finished)
    		return null;
    	Vector<Integer> tblValues =new Vector<Integer>() ;
    	// The target column is second from last in refinement mode, where Meaningful is last, and
    	// last otherwise; with two inputs both cases give column 2.
    	for(int k=0; k<_tblTable.getRowCount(); k++)
    	{
    		if(this._displayMeaningfull)
    			tblValues.addElement((Integer)  _tblTable.getValueAt(k, _tblTable.getColumnCount() - 2));
    		else	
    			tblValues.addElement((Integer)  _tblTable.getValueAt(k, _tblTable.getColumnCount() - 1));
    	}
    	return tblValues;    	
    }
    
	private void doApply()
	{
		// Sets _finished before the dialog closes, so getTableValues can read the values after the
		// modal call returns.
		applySettings();
		doClose();
	}
	
	private void doClose()
	{
		setVisible(false);
		dispose();		
	}
	
	
}
