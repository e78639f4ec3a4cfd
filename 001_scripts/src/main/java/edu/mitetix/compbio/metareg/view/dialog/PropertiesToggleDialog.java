/*
 * Tool window that shows the properties description panel supplied by a
 * PropertiesDescriptionHandler. The panel is fetched once during construction and stays in place,
 * since adjustToModelFrame ignores frame changes.
 */
package edu.mitetix.compbio.metareg.view.dialog;

import edu.mitetix.compbio.med.util.property.PropertiesDescriptionPanel;
import edu.mitetix.compbio.med.util.property.TextualPropertiesDescriptionPanel;
import edu.mitetix.compbio.metareg.view.ModelFrame;
import edu.mitetix.compbio.metareg.view.PropertiesDescriptionHandler;

import java.awt.BorderLayout;
import java.awt.Frame;

public class PropertiesToggleDialog
		extends ToggleDialog {

	private PropertiesDescriptionHandler _propertiesHandler;


	public PropertiesToggleDialog(Frame owner, PropertiesDescriptionHandler propertiesHandler) {
		super(owner, "MetaReg - Properties Display");
		_propertiesHandler = propertiesHandler;
		initComponents();
	}


	private void initComponents() {
		PropertiesDescriptionPanel panel = _propertiesHandler.getPropertiesDescriptionPanel();
		// Only the textual panel variant has its header hidden; any other panel type is added as
		// it is.
		if (panel instanceof TextualPropertiesDescriptionPanel)
			((TextualPropertiesDescriptionPanel)panel).setHeaderVisibility(false);
		getContentPane().add(panel, BorderLayout.CENTER);
		setSize(250, 250);
	}


	public void adjustToModelFrame(ModelFrame frame) { /* do nothing */ }
}
