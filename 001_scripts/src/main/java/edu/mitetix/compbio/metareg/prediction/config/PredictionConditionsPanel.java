package edu.mitetix.compbio.metareg.prediction.config;

import edu.mitetix.compbio.metareg.Application;
import edu.mitetix.compbio.metareg.conditions.ConditionsCheckList;
import edu.mitetix.compbio.metareg.conditions.ConditionsCheckListView;
import edu.mitetix.compbio.metareg.model.ModelID;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;

public class PredictionConditionsPanel extends JPanel 
{

		private Application _applic = null;
		
		private ModelID _id;
		
		/**
		 * The list model of the conditions. 
		 */
		private ConditionsCheckList _condListModel = null;
		
		/**
		 * Scroll pan for the selectable lists.
		 */
		private JScrollPane _spListView;
		
		/**
		 * List view of all the conditions. 
		 */
		private ConditionsCheckListView _condList;
		
		protected static Border noFocusBorder = new EmptyBorder(1, 1, 1, 1);
		
		private JLabel _lblHeader;
		
		
		/**
		 * The buttons panel.
		 */
		private JPanel _pnlButtons;
		
		
		/**
		 * Constructs the conditions panel based on a list model for the selectable conditions.
		 * 
		 * @param condList
		 *          the list model.
		 * @param applic
		 *          the application.
		 * @param id
		 *          the model id.
		 */
		public PredictionConditionsPanel(ConditionsCheckList condList, Application applic, ModelID id) {

			_condListModel = condList;
			_applic = applic;
			_id = id;
			
			// initComponents must run first, because it sets the BorderLayout that the CENTER
			// placement in initListView relies on.
			initComponents();
			initListView();

		}

		/**
		 * Reports what the toolkit reports, whether or not the model has conditions.
		 */
		@Override
		public boolean isDisplayable()
		{
			return super.isDisplayable();
		}
		
		
		/**
		 * clearSelection.
		 * 
		 */
		public void clearSelection()
		{

			_condList.clearSelection();
		}

		/**
		 * add to the selected indices.
		 * 
		 */
		public void addToSelection(Object value)
		{

			// Selects only the first element equal to value and keeps the existing selection. If
			// nothing matches, the selection is unchanged.
			for( int index = 0; index < _condListModel.getSize(); ++index)
			{
				if(_condListModel.getElementAt(index).equals(value))
				{
					_condList.addSelectionInterval(index, index);
					break;
				}
					
			}
			
		}
		
	
  
		/**
		 * Initiates the List View.
		 * 
		 */
		private void initListView() {
			
		
			
			_condList = new ConditionsCheckListView(_condListModel);
			
			_condList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

			_spListView = new JScrollPane(_condList);
			
			add(_spListView, BorderLayout.CENTER);
			
		}

		
		/**
		 * Method to set the visibilty of the header
		 * 
		 */
		public void setHeaderVisibility(boolean b)
		{

			// Relies on initComponents having created the label, which the constructor does.
			_lblHeader.setVisible(b);
			
		}
		
		
		/**
		 * initComponents; Creates the button panel and the description text label.
		 */
		private void initComponents() {
			
			_pnlButtons = new javax.swing.JPanel();
			_lblHeader = new JLabel();
			
			setLayout(new BorderLayout());
			setBorder(new EtchedBorder());
		
			add(_pnlButtons, BorderLayout.SOUTH);


			// Style 3 is bold plus italic.
			_lblHeader.setFont(new Font("Dialog", 3, 14));
			_lblHeader.setForeground(new Color(2, 133, 208));
			_lblHeader.setText("Conditions");
		


			add(_lblHeader, BorderLayout.NORTH);

			setSize(300, 300);
			
		}

	
}
