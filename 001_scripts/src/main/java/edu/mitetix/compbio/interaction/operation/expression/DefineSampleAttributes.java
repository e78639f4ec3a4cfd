/*
 * Opens a SampleParameterOrganizer dialog for the main matrix data, where the user defines the
 * sample attributes of the expression dataset. All of this runs on the event thread, with no
 * background work.
 */
package edu.mitetix.compbio.interaction.operation.expression;

import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.view.dialog.SampleParameterOrganizer;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;

public class DefineSampleAttributes extends AbstractAction {

	SubsetAnalyzer _applic;

	public DefineSampleAttributes(SubsetAnalyzer sa, ImageIcon imgIcon) {
		super("Define sample attributes", imgIcon);
		_applic = sa;
		super.putValue(SHORT_DESCRIPTION, 
				"Define parameters of samples in the active expression dataset");
	}

	public void actionPerformed( ActionEvent ae ) {

		// Takes the main matrix data at the moment of the click.
		SampleParameterOrganizer org = new SampleParameterOrganizer(
				_applic.getMainWindow(), _applic.getMainMatrixData());
		
		org.setVisible(true);
	}

}
