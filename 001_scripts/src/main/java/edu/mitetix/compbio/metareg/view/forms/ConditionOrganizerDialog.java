/*
 * Hosts a ConditionOrganizer for the model's conditions manager in a modal dialog with a single
 * check button that closes it.
 */
package edu.mitetix.compbio.metareg.view.forms;

import edu.mitetix.compbio.metareg.Application;
import edu.mitetix.compbio.metareg.model.Model;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;

public class ConditionOrganizerDialog extends JDialog {
	
	private Frame _owner = null;
	private Model _model = null;
	private ConditionOrganizer _condOrg = null;
	private Application _applic = null;
	
	public ConditionOrganizerDialog(Frame owner, Application applic, Model model) {
		// true makes the dialog modal, so the caller's setVisible blocks until the dialog is
		// disposed.
		super(owner,"Condition Organizer",true);
		_owner = owner;
		_applic = applic;
		_model = model;
		initComponents();
		setLocation(300,300);
		pack();

	}
	
	private void initComponents() {
		getContentPane().setLayout(new BoxLayout(getContentPane(),BoxLayout.PAGE_AXIS));
		_condOrg = new ConditionOrganizer(_owner, _model.getConditionsManager(), _model);
		getContentPane().add(_condOrg);
		
		Box boxButtons = new Box(BoxLayout.LINE_AXIS);
		JButton btnClose = new JButton(new ImageIcon(getClass().getResource("/images/Check.png")));
		btnClose.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				// Before the dialog closes, the view manager is handed the manager's current
				// condition list, which includes any reorders and removals made here. Disposing
				// also runs the organizer's removeNotify, which detaches it from the conditions
				// manager.
				_applic.getViewManager().adjustToConditionList(_model.getConditionsManager().getConditions());
				dispose();
			}
		});
		boxButtons.add(btnClose);
		getContentPane().add(boxButtons);

		
	}
	
	

}
