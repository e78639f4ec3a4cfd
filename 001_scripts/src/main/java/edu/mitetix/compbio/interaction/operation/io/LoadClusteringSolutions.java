/*
 * Loads a clustering solution file chosen by the user into a new module set, registers it with the
 * analyzer, then asks the interaction map to obtain symbols from the gene database.
 */
package edu.mitetix.compbio.interaction.operation.io;

import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.analyzer.AnalyzerSettings;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.util.OutputUtilities;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

public class LoadClusteringSolutions extends AbstractAction {
	private SubsetAnalyzer _applic;
	
	public LoadClusteringSolutions (SubsetAnalyzer sa, ImageIcon icon) {
		super ("Import an Expander clustering solution", icon);
		_applic = sa;
		super.putValue(Action.SHORT_DESCRIPTION, "Load a clustering solution generated in Expander");
	}
	
	public void actionPerformed (ActionEvent e) {
		String filename = SubsetAnalyzer.getFilename(OutputUtilities.OperationType.LOAD, _applic.getMainWindow(), _applic.getSettings(), AnalyzerSettings.OUTPUT_FOLDER, "expander.click");
		if (filename != null) {
			try {
				// Every load creates a new set with the same fixed name.
				ModuleSet sm = new ModuleSet ("Clustering solution");
				// readClick receives the analyzer's interaction map, so the modules read are built
				// against it. If reading throws, the set is never registered.
				sm.readClick(filename, _applic.getInteractionMap());
				_applic.addModuleSet(sm, null);
				// Runs after the set is registered. If it throws, the set stays added while the
				// error message is still shown.
				_applic.getInteractionMap().obtainSymbols(_applic.getGeneDB());
			} catch (Exception exp) { 
				JOptionPane.showMessageDialog(_applic.getMainWindow(), "Can't load modules:" + exp.getMessage());
				exp.printStackTrace();
			}
		}
	}
}
