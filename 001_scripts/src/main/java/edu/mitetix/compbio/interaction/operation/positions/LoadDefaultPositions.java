/*
 * Menu action that loads the default annotated genome for the analyzer's current species and gene
 * database through DefaultAnnotatedGenomeLoader, then installs it on the analyzer. A load failure
 * is shown in a dialog instead of being thrown.
 */
package edu.mitetix.compbio.interaction.operation.positions;

import edu.mitetix.compbio.geneorder.DefaultAnnotatedGenomeLoader;
import edu.mitetix.compbio.geneorder.SysbioAnnotatedGenome;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;

import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

public class LoadDefaultPositions extends AbstractAction {

	private SubsetAnalyzer _applic;

	public LoadDefaultPositions(SubsetAnalyzer application, ImageIcon icon) {
		super("Load default genomic positions", icon);
		_applic = application;
		super.putValue(AbstractAction.SHORT_DESCRIPTION, "Loads the default genomic positions for the species");
	}

	public void actionPerformed(ActionEvent arg0) {
		try {
			DefaultAnnotatedGenomeLoader dagl = new DefaultAnnotatedGenomeLoader();
			// Species and gene database are read when the action fires, so the loaded genome
			// matches whatever is selected at that moment.
			SysbioAnnotatedGenome genome = dagl.load(_applic.getSpecies(), _applic.getGeneDB());
			_applic.setAnnotatedGenome(genome);
		} catch (IOException exp) {
			JOptionPane.showMessageDialog(_applic.getMainWindow(), exp.getMessage());
			exp.printStackTrace();
		}
	}

}
