/*
 * Creates a module from a gene list file and adds it to the active module set. The user chooses
 * the file and identifier type. The names read are mapped to identifiers in one of three ways:
 * used as is for ORF or Entrez Gene, looked up as gene symbols in the gene database, or converted
 * to Entrez Gene. After a module name is entered, the module is built over the analyzer's
 * interaction map and given the annotation databases.
 */
package edu.mitetix.compbio.interaction.operation.io;

import edu.mitetix.compbio.genedb.GeneDBEntry;
import edu.mitetix.compbio.genedb.IdentifierType;
import edu.mitetix.compbio.genedb.StandardIdentifierConversions;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.view.dialog.FileAndIdentifierTypeChooser;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.OutputUtilities;

import java.awt.event.ActionEvent;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

public class ImportModule extends AbstractAction {
	private SubsetAnalyzer _applic;
	
	public ImportModule (SubsetAnalyzer sa, ImageIcon icon) {
		super ("Import module", icon);
		_applic = sa;
		putValue(Action.SHORT_DESCRIPTION, "Imports a module from a gene list");
	}
	
	public void actionPerformed (ActionEvent e) {
		if (_applic.getActiveModuleSet() == null) {
			JOptionPane.showMessageDialog(_applic.getMainWindow(), "No active module set");
			return;
		}
		IdentifierType[] types = null;
		// Yeast offers ORF identifiers and other species offer Entrez Gene; gene symbols are
		// offered for both.
		if (_applic.getSpecies().equals(TaxonomyUniverse.getSaccharomycesCerevisiae()))
			types = new IdentifierType[] { IdentifierType.ORF, IdentifierType.GENE_SYMBOL };
		 else
			types = new IdentifierType[] { IdentifierType.ENTREZ_GENE, IdentifierType.GENE_SYMBOL };
		
		
		FileAndIdentifierTypeChooser chooser = new FileAndIdentifierTypeChooser(_applic.getMainWindow(), OutputUtilities.OperationType.LOAD, "subset.txt", types, _applic); 
		chooser.setVisible(true);
		String filename = chooser.getSelectedFilename(); IdentifierType type = chooser.getSelectedIdentifierType();
		if (filename != null) {
			try {
				AbstractList<String> names = OutputUtilities.readIds(filename);
				Collection<String> ids = null;
				// ORF and Entrez Gene names are used as identifiers exactly as read.
				if (type == IdentifierType.ORF || type == IdentifierType.ENTREZ_GENE) {
					ids = names;
				} else if (type == IdentifierType.GENE_SYMBOL) {
					// Each name is looked up in the gene database and replaced by the entry's
					// identifier; names without an entry are dropped.
					ids = new ArrayList<String>();
					for (String name : names) {
						GeneDBEntry vue = _applic.getGeneDB().getEntry(name);
						if (vue != null)
							ids.add(vue.getIdentifier());
					}
				} else {
					// Other types are converted to Entrez Gene, the reverse direction of the
					// conversion used when exporting.
					ids = TranslationUtilities.translate(names, StandardIdentifierConversions.getConversion(_applic.getSpecies(), type, IdentifierType.ENTREZ_GENE));
				}
				
				// The name is asked only after the file is read, so cancelling here discards the
				// parsed identifiers and leaves the module set unchanged.
				String name = JOptionPane.showInputDialog(_applic.getMainWindow(), "Please enter the name of the subset");
				if (name == null)
					return;
				// The module's interactors come from getOrAddInteractors on the shared interaction
				// map for the resolved identifiers.
				Module is = new Module(name, _applic.getInteractionMap(), _applic.getInteractionMap().getOrAddInteractors(ids));
				// Annotation databases and the active background set are attached before the
				// module joins the set.
				is.setAnnotationDBs(_applic.getAnnotationDBs(), _applic.getActiveBGSet());
				_applic.getActiveModuleSet().addModule(is);
				
			} catch (Exception exp) { 
				JOptionPane.showMessageDialog(_applic.getMainWindow(), "Can't import subset! " + exp.getMessage());
				exp.printStackTrace();
			}
		}
	}
}
