/*
 * Non-modal dialog that forwards coloring choices to an AttributeColorHandler: an enable checkbox,
 * a combo for the attribute type, a combo for the attribute name backed by the inner
 * MyComboBoxModel, and a ColorThresholdsPanel. The model keeps one name list per type;
 * subsetSelected refills the custom-score names from the selected Module and adjustToDataMatrix
 * refills the condition titles. Switching the type combo updates the handler, then the model,
 * whose change event makes the name combo report its new selection to the handler. Both combos
 * stay disabled until the checkbox is ticked. Of the SubsetListener callbacks only subsetSelected
 * does anything.
 */
package edu.mitetix.compbio.interaction.view.dialog;

import edu.mitetix.compbio.ds.MatrixData;
import edu.mitetix.compbio.gui.display.ColorThresholdsPanel;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.SubsetEvent;
import edu.mitetix.compbio.interaction.SubsetListener;
import edu.mitetix.compbio.interaction.view.attrib.AttributeColorHandler;
import edu.mitetix.compbio.interaction.view.attrib.AttributeColorHandler.AttributeType;

import java.awt.Color;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.BoxLayout;
import javax.swing.ComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * 
 * A Dialog allowing to set various coloring-related parameters such as 
 *  the attribute to map to colors, the thresholds and the (3) colors
 *  
 *
 */

@SuppressWarnings({"serial"})
public class AttributeColorSelectionDialog extends JDialog implements SubsetListener {
	// Shared by the type combo's listener, which switches its type, and by subsetSelected and
	// adjustToDataMatrix, which refill its lists.
	MyComboBoxModel cmbModel = null;
	ColorThresholdsPanel ctp = null;
	AttributeColorHandler handler = null;
	
	// pack must follow initComponents so that the dialog is sized to the components it adds.
	public AttributeColorSelectionDialog (Frame owner, AttributeColorHandler handler) {
		super(owner, "Attribute coloring");
		this.handler = handler;
		initComponents();
		pack();
	}
	
	protected void initComponents () {
		// PAGE_AXIS stacks the components top to bottom in the order they are added below.
		getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.PAGE_AXIS));
		
		final JCheckBox chkEnableColor = new JCheckBox("Enable coloring");
		chkEnableColor.setForeground(Color.blue);
		getContentPane().add(chkEnableColor);
		
		JLabel lblType = new JLabel("Type:");
		lblType.setForeground(Color.blue);
		getContentPane().add(lblType);
		
		final JComboBox cmbType = new JComboBox(new Object[]{AttributeType.EXPRESSION_CONDITION,
			AttributeType.SUBSET_CUSTOM_SCORE});
		cmbType.addItemListener(new ItemListener() {

			public void itemStateChanged(ItemEvent ie) {
				if (ie.getStateChange()==ItemEvent.SELECTED) {
					// The handler gets the type first. Switching the model then lists names for the
					// new type and passes the new selection on to the handler.
					handler.setAttribType((AttributeType)ie.getItem());
					cmbModel.setAttribType((AttributeType)ie.getItem());
				}	
			}
			
		});
		getContentPane().add(cmbType);
		// Stays disabled until the enable checkbox turns it on.
		cmbType.setEnabled(false);
		
		
		
		JLabel lblAttribute = new JLabel("Attribute:");
		lblAttribute.setForeground(Color.blue);
		getContentPane().add(lblAttribute);
		
		cmbModel = new MyComboBoxModel();
		final JComboBox cmbAttrib = new JComboBox(cmbModel);
		cmbAttrib.addItemListener(new ItemListener() {

			public void itemStateChanged(ItemEvent ie) {
				// Only SELECTED events reach the handler, so the DESELECTED event for the previous
				// name is ignored.
				if (ie.getStateChange()==ItemEvent.SELECTED) {
					handler.setAttribute((String)ie.getItem());
				}	
			}
			
		});
		getContentPane().add(cmbAttrib);
		cmbAttrib.setEnabled(false);
		
		// Thresholds and colors pair by index: -1 maps to yellow, 0 to white and 1 to blue.
		AbstractList<Float> vals = new ArrayList<Float> (Arrays.asList(new Float[]{-1.0f, 0.0f, 1.0f}));
		AbstractList<Color> cols = new ArrayList<Color> (Arrays.asList(new Color[]{Color.YELLOW,Color.WHITE, Color.BLUE}));
		ctp = new ColorThresholdsPanel(vals, cols);
		// Copies the panel's lists into arrays sized by the number of values, so the k-th
		// threshold is sent with the k-th color; the defaults give ranges {-1, 0, 1} and colors
		// {yellow, white, blue}.
		ctp.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				AbstractList<Float> values = ctp.getValues();
				AbstractList<Color> colors = ctp.getColors();
				
				float[] ranges = new float[values.size()];
				Color[] colorArr = new Color[values.size()];
				
				for (int k=0;k<ranges.length;k++) {
					ranges[k] = values.get(k);
					colorArr[k] = colors.get(k);
				}
				
				handler.updateColorRange(ranges, colorArr);
			}
			
		});
		getContentPane().add(ctp);
		
		chkEnableColor.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent arg0) {
				// The handler is told first, then both combos follow the checkbox, so unticking it
				// also blocks changes of type and attribute.
				handler.setColoringEnabled(chkEnableColor.isSelected());
				cmbType.setEnabled(chkEnableColor.isSelected());
				cmbAttrib.setEnabled(chkEnableColor.isSelected());
			}
			
		});
	}

	public void domainSelected(SubsetEvent se) {
		
	}

	public void functionSelected(SubsetEvent se) {
	
	}

	public void functionsUpdated(SubsetEvent se) {
};

	public void interactionAdded(SubsetEvent se) {
		
	}

	public void interactionRemoved(SubsetEvent se) {
		
	}

	public void interactionSelected(SubsetEvent se) {
		
	}

	public void interactionSourceSelected(SubsetEvent se) {
		
	}

	public void interactionsUpdated(SubsetEvent se) {
		
	}

	public void interactorAdded(SubsetEvent se) {
		
	}

	public void interactorRemoved(SubsetEvent se) {
		
	}

	public void interactorSelected(SubsetEvent se) {
		
	}

	public void interactorsUpdated(SubsetEvent se) {
		
	}

	public void pathwaySelected(SubsetEvent se) {
	}

	public void subsetAdded(SubsetEvent se) {
		
	}

	public void subsetRemoved(SubsetEvent se) {
		
	}

	public void subsetSelected(SubsetEvent se) {
		// The cast needs the event's subset to be a Module; any other subset type throws
		// ClassCastException.
		cmbModel.adjustToInteractingSubset((Module)se.getSubset());
	}

	public void adjustToDataMatrix(MatrixData expData) {
		// Replaces the condition-title names; if the expression-condition type is shown, the open
		// name combo is told to redraw.
		cmbModel.adjustToDataMatrix(expData);
	}

	public void tfSelected(SubsetEvent se) {
	}

	public void tfsUpdated(SubsetEvent se) {
	}
	
	// List model whose size and elements come from the name list of the current type, while the
	// selection is a separate string that is "" when there is nothing to select.
	protected class MyComboBoxModel implements ComboBoxModel {
		/**
		 * Starts on the same type as the first entry of the type combo.
		 */
		AttributeType attribType = AttributeType.EXPRESSION_CONDITION;
		String selectedAttrib = "";
		
		/**
		 * A HashSet, so adding the same listener twice registers it once, and listeners are
		 * notified in no fixed order.
		 */
		Set<ListDataListener> listeners = new HashSet<ListDataListener>();
		Map<AttributeType, AbstractList<String>> attribNames = new TreeMap<AttributeType, AbstractList<String>>();

		public MyComboBoxModel () {
			// Both lists are created up front, so getSize and getElementAt find a list for either
			// type even before any data arrives.
			attribNames.put(AttributeType.EXPRESSION_CONDITION, new ArrayList<String>());
			attribNames.put(AttributeType.SUBSET_CUSTOM_SCORE, new ArrayList<String>());
		}
		
		public Object getSelectedItem() {
			return selectedAttrib;
		}

		public void setSelectedItem(Object anItem) {
			// Does not notify listeners; the new selection only takes effect when the combo next
			// reads it back.
			selectedAttrib = (String)anItem;
		}

		public void addListDataListener(ListDataListener l) {
			this.listeners.add(l);
		}

		public Object getElementAt(int ind) {
			return attribNames.get(attribType).get(ind);
		}

		public int getSize() {
			return attribNames.get(attribType).size();
		}

		public void removeListDataListener(ListDataListener l) {
			this.listeners.remove(l);
		}

		public void adjustToInteractingSubset(Module is) {
		 	// oldEnd is taken from the current type's list before the refill, so the event still
		 	// covers rows that may vanish: 5 old names and 2 new give oldEnd 4 and an event for
		 	// 0..4.
		 	int oldEnd = getSize()-1;
		 	
				// The selected name is left unchanged even if it is no longer in the refilled
				// list.
				attribNames.get(AttributeType.SUBSET_CUSTOM_SCORE).clear();
				for (String key:is.getCustomScoreNames())
					attribNames.get(AttributeType.SUBSET_CUSTOM_SCORE).add(key);
				

			fireContentsChanged(oldEnd);
		}
		
		public void adjustToDataMatrix (MatrixData expData) {
		 	int oldEnd = getSize()-1;
		 	
				attribNames.get(AttributeType.EXPRESSION_CONDITION).clear();
				for (String key:expData.getConditionTitles())
					attribNames.get(AttributeType.EXPRESSION_CONDITION).add(key);
			

			fireContentsChanged(oldEnd);
		}

		public AttributeType getAttribType() {
			return attribType;
		}

		public void setAttribType(AttributeType attribType) {
			// The old last index is read before the type changes, because afterwards getSize
			// reports the new type's list.
			int oldEnd = getSize()-1;
			this.attribType = attribType;
			AbstractList<String> names = attribNames.get(attribType);
			// The selection resets to the first name of the new type, or to "" when that list is
			// empty.
			selectedAttrib = names.isEmpty() ? "" : names.get(0);
			fireContentsChanged(oldEnd);
		}

		/**
		 * Tells every listener that the items changed, from 0 up to the larger of the old last
		 * index and the current one.
		 */
		private void fireContentsChanged(int oldEnd) {
			// When both the old and new lists are empty, oldEnd is -1 and the event range is 0 to
			// -1.
			for (ListDataListener listener:listeners) {
				listener.contentsChanged(
						new ListDataEvent(this, 
								ListDataEvent.CONTENTS_CHANGED, 0, Math.max(oldEnd, getSize()-1)));
			}
		}
	}
}
