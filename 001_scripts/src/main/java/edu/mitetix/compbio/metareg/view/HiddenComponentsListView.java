/*
 * Shows the hidden components of one pathway in a list and lets the user send the selected ones
 * back to the graph. The constructor first builds the header, border, layout and Restore button,
 * then places the list view over the given component list in the center. Pressing Restore hands
 * each selected component, together with the model ID given at construction, to the graph manager.
 * addToSelection and clearSelection let other code drive the list's selection.
 */
package edu.mitetix.compbio.metareg.view;

import edu.mitetix.compbio.med.biology.PathwayComponent;
import edu.mitetix.compbio.med.biology.PathwayComponentsList;
import edu.mitetix.compbio.med.biology.PathwayComponentsListView;
import edu.mitetix.compbio.metareg.Application;
import edu.mitetix.compbio.metareg.model.ModelID;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.EtchedBorder;

/**
 * Shows a list of hidden pathway components. Enables the user to restore components in the pathway.
 */
public class HiddenComponentsListView extends JPanel  {

    //----- Fields -----//
    private Application _applic;
    private ModelID _id;
    private PathwayComponentsList _pcList;


    //~~~~~ GUI components ~~~~~//
    private JScrollPane _spListView;
    private JList _listView;
    private JButton _btnRestore;
    private JLabel _lblHeader;
    private JPanel _pnlButtons;

    //----- Ctor -----//
    public HiddenComponentsListView(PathwayComponentsList pcList, Application applic, ModelID id) {
        _pcList = pcList;
        _applic = applic;
        _id=id;
        // initComponents must run before initListView, because initListView sets the Restore
        // button's tooltip and adds the scroll pane to the BorderLayout that initComponents
        // installs.
        initComponents();
        initListView();
    }

    //----- Public methods -----//
    public PathwayComponentsList getHiddenComponentsList() {
        return _pcList;
    }

    /**
	 * Clears the current selection.
	 */
	public void clearSelection() {
		_listView.clearSelection();
	}

	/**
	 * Adds an object to the current selection.
	 * @param value The object to add.
	 */
	public void addToSelection(Object value) {
		// This is a linear search by equals, and only the first matching index is added. The
		// existing selection is kept, and a value not found in the list changes nothing.
		for (int index = 0; index < _pcList.size(); index++) {
			if (_pcList.getElementAt(index).equals(value)) {
				_listView.addSelectionInterval(index, index);
				break;
			}
		}
	}


    //----- Private/protected methods -----//
    private void initListView() {
        // Multiple-interval mode lets the user pick any set of rows, and Restore then handles all
        // of them together.
        _listView = new PathwayComponentsListView(_pcList);
        _listView.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION );
       _spListView = new JScrollPane(_listView);
        add(_spListView, BorderLayout.CENTER);
        _btnRestore.setToolTipText("Restores components to the pathway if any of their neighbors are visible");

    }

    private void restoreSelectedComponents() {
        // Each selected value is cast to PathwayComponent, so the list must contain only such
        // objects.
        Object[] components = _listView.getSelectedValues();

       for(int i=0; i<components.length; i++) {
            PathwayComponent pc = (PathwayComponent)components[i];
            // Every component is restored under the model ID that was stored at construction.
            _applic.getGraphManager().stopHidingPathwayComponent(pc, _id, true);
        }
    }
    
    public void setHeaderVisibility(boolean visible){
    	_lblHeader.setVisible(visible);
    }

    //----- Auto generated GUI code -----//
    private void initComponents() {//GEN-BEGIN:initComponents
        _pnlButtons = new JPanel();
        _btnRestore = new JButton();
        _lblHeader = new JLabel();

        setLayout(new BorderLayout());

        setBorder(new EtchedBorder());
        _btnRestore.setText("Restore");
        _btnRestore.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                doRestore(evt);
            }
        });

        _pnlButtons.add(_btnRestore);

        add(_pnlButtons, BorderLayout.SOUTH);

        _lblHeader.setFont(new Font("Dialog", Font.BOLD | Font.ITALIC, 18));
        _lblHeader.setForeground(new Color(2, 133, 208));
        _lblHeader.setText("Hidden components");
        add(_lblHeader, BorderLayout.NORTH);

    }//GEN-END:initComponents

    /**
     * Wired to the Restore button's action listener in initComponents.
     */
    private void doRestore(ActionEvent evt) {//GEN-FIRST:event_doRestore
        restoreSelectedComponents();
    }//GEN-LAST:event_doRestore



}
