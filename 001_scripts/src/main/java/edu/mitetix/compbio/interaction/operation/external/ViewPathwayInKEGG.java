/*
 * Opens the KEGG pathway page for the selected module's active annotation in a browser and appends
 * the identifiers of the module's annotation-enriched nodes so that the page highlights them.
 * Three checks guard it: a module frame must be selected, the module must have an active
 * annotation, and the active annotation database must be a PathwaysDB.
 */
package edu.mitetix.compbio.interaction.operation.external;

import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.pathway.Pathway;
import edu.mitetix.compbio.pathway.PathwaysDB;
import edu.mitetix.compbio.species.NodeWebInfo;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

public class ViewPathwayInKEGG extends AbstractAction {
	private SubsetAnalyzer _applic; 
	
	public ViewPathwayInKEGG(SubsetAnalyzer sa, ImageIcon icon) {
		super("View active module in KEGG",icon); 
		_applic = sa;
		super.putValue("ShortDescription", "Views the active module in KEGG, highlighting the pathway genes");    
	}

	
	public void actionPerformed(ActionEvent arg0) {
		if (_applic.getMainWindow().getSelectedIPFrame()==null) {
			JOptionPane.showMessageDialog(_applic.getMainWindow(), "No module is selected");
			return;
		}
		
		Module module = _applic.getMainWindow().getSelectedIPFrame().getModule();
		if (module.getActiveAnnotation()==null) {
			JOptionPane.showMessageDialog(_applic.getMainWindow(), "No pathways is selected");
		} else {
			String addition = "";
			// The identifiers are joined with leading plus signs; nodes X and Y give "+X+Y".
			for (Interactor n : module.getActivelyEnrichedNodes(Module.EnrichmentType.ANNOTATION)) {
				addition += "+"+n.getIdentifier();
			}
			System.out.println(addition);
			
			// This type check protects the cast below, which reads the pathway accession from the
			// database.
			if (!(_applic.getAnnotationDBs().getActiveDB() instanceof PathwaysDB)) {
				JOptionPane.showMessageDialog(_applic.getMainWindow(), "The selected annotation is not KEGG pathways");
				return;
			}
			
			Pathway path = (Pathway) ((PathwaysDB)_applic.getAnnotationDBs().getActiveDB()).getAnnotationSet(module.getActiveAnnotation());
			// The query is the pathway accession followed directly by the plus-joined identifiers.
			String url = "http://www.genome.jp/dbget-bin/show_pathway?" + path.getAccession() + addition;
			NodeWebInfo.openBrowser(url);
		}
	}
}
