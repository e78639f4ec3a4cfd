/*
 * Shows every interaction type in a scrollable multi-select list, all selected at first, and
 * reports which are chosen by matching list positions back to the order of
 * InteractionType.getAllTypes().
 */
package edu.mitetix.compbio.interaction.view;

import edu.mitetix.compbio.interaction.InteractionType;

import java.util.ArrayList;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class InteractionTypeSelectionPanel extends JPanel {
	DefaultListModel dlm = new DefaultListModel();
	JList lstInteractionTypes = null;
	
	public InteractionTypeSelectionPanel() {
		initComponents();
	}
	
	private void initComponents() {
		
		int[] selIndices = new int[InteractionType.getAllTypes().length];
		int k = 0;
		for(InteractionType it : InteractionType.getAllTypes()) {
			dlm.addElement(it);
			// The index is read before k++ runs, so each slot holds its own position: with three
			// types the array becomes {0,1,2}.
			selIndices[k] = k++;
		}
		lstInteractionTypes = new JList(dlm);
		lstInteractionTypes.setSelectedIndices(selIndices);
		lstInteractionTypes.setToolTipText("Select the desired interaction types (use Ctrl for multiple selection");
		
		add(new JScrollPane(lstInteractionTypes));
	}

	/**
	 * @return list of selected interaction types
	 */
	@SuppressWarnings("unchecked")
	public ArrayList<InteractionType> getSelectedTypes() {
		
		ArrayList<InteractionType> outList = new ArrayList<InteractionType>();
		// Relies on getAllTypes returning the same order that was used to fill the list model.
		int k = 0;
		for(InteractionType it : InteractionType.getAllTypes())
			if(lstInteractionTypes.isSelectedIndex(k++))
				outList.add(it);
		
		return outList;
	}
}
