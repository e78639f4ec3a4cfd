/*
 * Exports the module of the selected frame in the mode fixed at construction: identifier list, GML
 * or Cytoscape SIF. actionPerformed first switches on the mode to obtain a file name, plus an
 * identifier type for ID lists. A second switch on the same mode then writes the file. For ID
 * lists the module's node identifiers are written either as stored, mapped to gene symbols through
 * the gene database, or converted from Entrez Gene by the species' standard conversion.
 */
package edu.mitetix.compbio.interaction.operation.io;

import edu.mitetix.compbio.genedb.GeneDBEntry;
import edu.mitetix.compbio.genedb.IdentifierType;
import edu.mitetix.compbio.genedb.StandardIdentifierConversions;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.analyzer.AnalyzerSettings;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.view.dialog.FileAndIdentifierTypeChooser;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.OutputUtilities;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

public class ExportSubset extends AbstractAction {
	
	//*****************************************************************************************************
	// Export modes
	//*****************************************************************************************************
	public enum ExportSubsetMode { ID_LIST, GML_FORMAT, CYTOSCAPE_FORMAT;
		/**
		 * Supplies the action's label through the constructor, so changing these strings changes
		 * the menu text.
		 */
		public String toString () {
			switch (this) {
				case ID_LIST: return "Identifier list";
				case GML_FORMAT: return "GML format";
				case CYTOSCAPE_FORMAT: return "Cytoscape SIF format";
				default: return "-";
			}
		}
	};
	
	private SubsetAnalyzer _applic;
	private ExportSubsetMode _mode;
	
	public ExportSubset (SubsetAnalyzer sa, ImageIcon icon, ExportSubsetMode mode) {
		super (mode.toString(), icon);
		_applic = sa;
		_mode = mode;
		putValue(Action.SHORT_DESCRIPTION, "Export the gene list of the active module");
	}
	
	public void actionPerformed (ActionEvent e) {
		// Without a selected frame a message is shown and no file is requested.
		if (_applic.getMainWindow().getSelectedIPFrame() == null) {
			JOptionPane.showMessageDialog(_applic.getMainWindow(), "No active subset");
		} else {
			String filename = null;
			IdentifierType type = null;

			switch (_mode) {
				case ID_LIST:
					IdentifierType[] ids = null;
					// Yeast offers ORF identifiers and other species offer Entrez Gene; gene
					// symbols are offered for both.
					if (_applic.getSpecies().equals(TaxonomyUniverse.getSaccharomycesCerevisiae()))
						ids = new IdentifierType[] { IdentifierType.ORF, IdentifierType.GENE_SYMBOL };
					else
						ids = new IdentifierType[] { IdentifierType.ENTREZ_GENE, IdentifierType.GENE_SYMBOL };
				
					FileAndIdentifierTypeChooser chooser = new FileAndIdentifierTypeChooser(_applic.getMainWindow(), OutputUtilities.OperationType.SAVE, "subset.txt", ids, _applic); 
					chooser.setVisible(true);
					filename = chooser.getSelectedFilename(); type = chooser.getSelectedIdentifierType();
					break;
					
				case GML_FORMAT:
					// GML and SIF modes use the plain file chooser with a format filter, and leave
					// type as null.
					filename = SubsetAnalyzer.getFilename(OutputUtilities.OperationType.SAVE, _applic.getMainWindow(), _applic.getSettings(), AnalyzerSettings.OUTPUT_FOLDER, "subset.gml", "GML", new String[] { "gml" });
					break;
				case CYTOSCAPE_FORMAT:
					filename = SubsetAnalyzer.getFilename(OutputUtilities.OperationType.SAVE, _applic.getMainWindow(), _applic.getSettings(), AnalyzerSettings.OUTPUT_FOLDER, "subset.txt", "Cytoscape SIF", new String[] { "sif" });
					break;
			}
			// The module is fetched before the file-name check, from the frame that is selected at
			// this point.
			Module is = _applic.getMainWindow().getSelectedIPFrame().getModule();
			if (filename != null) {
				try {
					switch (_mode) {
						case ID_LIST:
							Collection<String> ids2 = null;
							// ORF and Entrez Gene identifiers are written as the node identifiers
							// already stored, with no conversion.
							if (type == IdentifierType.ORF || type == IdentifierType.ENTREZ_GENE) {
								ids2 = is.getNodeIdentifiers();
							} else if (type == IdentifierType.GENE_SYMBOL) {
								// Each node identifier is looked up in the gene database and the
								// entry name is written. Nodes without an entry are dropped, so
								// the list can be shorter than the module.
								ids2 = new ArrayList<String>();
								for (Interactor n : is.getNodes()) {
									GeneDBEntry vue = _applic.getGeneDB().getEntry(n.getIdentifier());
									if (vue != null)
										ids2.add(vue.getName());
								}
							} else {
								// Any other type is converted from Entrez Gene using the species'
								// standard conversion.
								ids2 = TranslationUtilities.translate(is.getNodeIdentifiers(), StandardIdentifierConversions.getConversion(_applic.getSpecies(), IdentifierType.ENTREZ_GENE, type));
							}
							OutputUtilities.writeIds(ids2, filename);
							break;
							
						case GML_FORMAT:
							// GML and SIF output is produced by the module itself from the
							// still-selected frame.
							_applic.getMainWindow().getSelectedIPFrame().getModule().writeGMLFormat(filename);
							break;
							
						case CYTOSCAPE_FORMAT:
							_applic.getMainWindow().getSelectedIPFrame().getModule().writeCytoscapeFormat(filename);
							break;
					}
				} catch (IOException exp) { 
					JOptionPane.showMessageDialog(_applic.getMainWindow(), "Can't save subsets"); 
					exp.printStackTrace();
				}
			}
		}
	}
}
