/*
 * Shows a list of variables as check boxes: the list model holds JCheckBox elements, a custom
 * renderer returns those same boxes styled for the current selection, and a double-click toggles
 * the box under the pointer. Only one row can be selected at a time, the selected row maps back to
 * a Variable through the model, and checking every entry is handed to the model.
 */
package edu.mitetix.compbio.metareg.prediction.config;

import edu.mitetix.compbio.metareg.model.Variable;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

public class VariablesCheckListView extends JList {

	   /**
	    * One-pixel empty border for unselected cells, so their content lines up with selected
	    * cells that get the focus highlight border.
	    */
	   protected static Border noFocusBorder = new EmptyBorder(1, 1, 1, 1);
	   
	   public VariablesCheckListView(VariableCheckList model) {
	      super(model);
	      
	      setCellRenderer(new CellRenderer());
	      addMouseListener(new MouseAdapter() {
	         public void mousePressed(MouseEvent e) {
	            // Single presses are ignored so that one click only selects the row; the check
	            // state flips on the second click of a double-click.
	            if(e.getClickCount() < 2) return;
	            // locationToIndex gives -1 when the list is empty, which the guard below skips.
	            int index = locationToIndex(e.getPoint());
	            if(index != -1) {
	               VariableCheckList ccl = (VariableCheckList)getModel();
	               JCheckBox checkbox = (JCheckBox)getModel().getElementAt(index);
	               checkbox.setSelected(!checkbox.isSelected());
	               // The list is not told when a box's own state changes, so it is redrawn
	               // explicitly.
	               repaint();
	            }
	         }
	      });

	      setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	   }
	   
	   @Override
	   public String getToolTipText(MouseEvent event) {
		   // Returning null turns tooltips off for every cell.
		   return null;
	   }
	   
	   protected Variable getSelectedVariable() {
		   
         VariableCheckList model = (VariableCheckList)getModel();
         // getSelectedIndex is -1 when no row is selected, and that value is passed to the model
         // unchanged.
         return model.getVariableAt(getSelectedIndex());
	   }
	   
	   protected class CellRenderer implements ListCellRenderer {
	      public Component getListCellRendererComponent(
	            JList list, Object value, int index,
	               boolean isSelected, boolean cellHasFocus) {
	         // The value is cast straight to JCheckBox, so every model element must be one; the
	         // box itself is styled and returned as the cell component.
	         JCheckBox checkbox = (JCheckBox)value;
	         checkbox.setBackground(isSelected ?
	            getSelectionBackground() : getBackground());
	         checkbox.setForeground(isSelected ?
	            getSelectionForeground() : getForeground());
	         checkbox.setEnabled(isEnabled());
	         checkbox.setFont(getFont());
	         checkbox.setFocusPainted(false);
	         checkbox.setBorderPainted(true);
	         checkbox.setBorder(isSelected ?
	           UIManager.getBorder("List.focusCellHighlightBorder") : noFocusBorder);
	         return checkbox;
	      }
	   }
	   void CheckAllConditions() {
	       VariableCheckList model = (VariableCheckList)getModel();
	       model.CheckAllVariables();
	   }
}
