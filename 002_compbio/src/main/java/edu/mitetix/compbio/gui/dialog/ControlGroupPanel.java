package edu.mitetix.compbio.gui.dialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

public class ControlGroupPanel extends JPanel {

	public static final int COMBOBOX = 0;

	public static final int TEXT = 1;

	public static final int CHECKBOX = 2;

	public static final int RADIOBTN = 3;

	public static final int LABEL = 4;

	public static final int SLIDER = 5;

	/**
	 * NEXT_ROW and SAME_ROW are rowPos values for addControl, not field types.
	 */
	public static final int NEXT_ROW = 0;

	public static final int SAME_ROW = 1;

	/**
	 * a vec or labeled controls to be added
	 */

	Vector controls = new Vector();

	/**
	 * -1 in either dimension means no limit of its own, as checked in getMaximumSize.
	 */
	Dimension maxDim = new Dimension(-1, -1);
	
	/**
	 * number of rows
	 */

	int rows = 0;

	//need to know that a a preset number of column - 
	// if needed a number of gap is determined
	int cols = 0;
	
	int colsInCurRow = 0;
	
	

	// gaps for left and top
	int leftGap = 6;

	int topGap = 6;

	/**
	 * padding x and padding y
	 */
	int xPad = 5;

	int yPad = 5;

	public ControlGroupPanel(String inTitle, boolean withBorder) {

        setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));

		if (withBorder) {

			String title = inTitle;
			if (title == null)
				title = "";
			TitledBorder bord = BorderFactory.createTitledBorder(BorderFactory
					.createEtchedBorder(EtchedBorder.LOWERED), title);
			setBorder(bord);
		}

	}

	/**
	 * Limit the size of the control . Default is -1 which mean use standard
	 * control calculation
	 */
	public void setMaxDim(Dimension inDim) {
		maxDim = inDim;
	}



	public Dimension getMaximumSize() {
		if (maxDim.width >= 0 && maxDim.height >= 0)
			return maxDim;

		return super.getMaximumSize();

	}

	/**
	 * Only records the control; placeControls puts it on the panel. SAME_ROW before any NEXT_ROW
	 * records row -1, which placeControls places in the first row.
	 */
	public void addControl(String inLabel, Component inField, int inFieldType,
			int rowPos) {

		JLabel label = null;
		// Checkboxes, radio buttons, sliders and LABEL with null text get no JLabel.
		if (inFieldType == COMBOBOX || inFieldType == TEXT ||
				// in case of label - will use to present text and not add an
				// art label
				(inFieldType == LABEL && inLabel != null))
			label = new JLabel(inLabel);

		if (rowPos == NEXT_ROW)
		{
			rows++;
			colsInCurRow = 0;
		}

		// add the control to the list of controls
		controls.add(new Control(label, inField, inFieldType, rows - 1,
				colsInCurRow));

		colsInCurRow ++;
		
		// in case if the textfield or the combobox there label counts for 2
		// cols
		if (inFieldType == COMBOBOX || inFieldType == TEXT)
			colsInCurRow ++;

		if (colsInCurRow > cols)
			cols = colsInCurRow;

	}

	/**
	 * Enable or disable all controls
	 * @param enable
	 */
	public void enableControls(boolean enable){

		int numOfConts = controls.size();

		for (int i=0;i<numOfConts;i++){

			Control cont_i= (Control) controls.get(i);
			cont_i.setEnabled(enable);
			
		}

	}

	/**
	 * Clears the panel and rebuilds it from the recorded controls. Each row is a BorderLayout
	 * panel with its controls packed into the WEST part.
	 */
	public void placeControls() {
		removeAll();
		int contNum = controls.size();

		colsInCurRow = 0;
		int curRow = 0;
		JPanel rowPanel = (JPanel)add(new JPanel(new BorderLayout()));
		JPanel curPanel= new JPanel();
		rowPanel.add(curPanel,BorderLayout.WEST);
	
		for (int i = 0; i < contNum; i++) {

			Control cont_i = (Control) controls.get(i);

			// if there are gap an need to create empty panel/s
			while (curRow< cont_i.row){
			
				while (colsInCurRow < cols){
					curPanel.add(new JPanel());
					 colsInCurRow++;
				}
				curRow++;
				rowPanel = (JPanel)add(new JPanel(new BorderLayout()));
				curPanel= new JPanel();
				rowPanel.add(curPanel,BorderLayout.WEST);
				colsInCurRow=0;
			}
			
			// add the next control
			
			
			JLabel label = cont_i.label;
			
			
			if (label != null){
				curPanel.add(label);
				
				// update the number of blank cols - need to reslot the next field
				// to start from tha valid col
				
				colsInCurRow ++;
			}

			if (cont_i.field !=null){
				curPanel.add(cont_i.field);
				 colsInCurRow ++;
			}
			}
		
		// add the unused cols in cur row
		while (colsInCurRow < cols){
			 colsInCurRow++;
				
		}

		
		

	}

	private class Control {

		JLabel label;

		Component field;

		int filedType, row;

		int startFromCol;

		Control(JLabel inLabel, Component inField, int inFieldType, int inRow,
				int inCol) {
			label = inLabel;
			field = inField;
			filedType = inFieldType;
			row = inRow;

			startFromCol = inCol;
		}

		public void addToPanel(JPanel p) {

			if (label!=null)
			p.add(label);
			if (field!=null)
			p.add(field);
		}

		public void setEnabled(boolean enabled){

			if (label !=null)
				label.setEnabled(enabled);
			
			if (field !=null)
				field.setEnabled( enabled);

		}
	}

	
	/**
	 * Add a blank label to the phisical postion vertically.
	 * @param row
	 */
	public void insertGap(int row){
		
		
	// The text is non-null, so a JLabel is created, with a null field. The row argument is passed
	// as rowPos, so it acts as NEXT_ROW or SAME_ROW.
	this.addControl("", null, ControlGroupPanel.LABEL, row);

		
		
	}

	
	/**
	 * Caps the height at 40 pixels per recorded row; e.g. 3 rows give 120. From then on
	 * getMaximumSize returns this size.
	 */
	public void compress(){

		// get max width
		int maxWidth = this.getMaximumSize().width;
		
		// number of rows times the row height
		int maxHeight = rows * 40;

		java.awt.Dimension maxSize=new java.awt.Dimension(maxWidth, maxHeight);

		setMaxDim(maxSize);

	}

}
