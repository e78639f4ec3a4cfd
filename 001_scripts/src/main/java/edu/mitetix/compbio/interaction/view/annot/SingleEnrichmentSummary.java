/*
 * Shows, in a dialog, how strongly each module of a module set is enriched for one ontology term.
 * initComponents builds one table row per module with its size, the count of its genes that fall
 * under the term or its sub-terms, and a hypergeometric p-value. The "Update property" button then
 * tags the term genes of the selected modules with the term name, and the check button closes the
 * dialog.
 */
package edu.mitetix.compbio.interaction.view.annot;

import edu.mitetix.compbio.annot.OntologyMapping;
import edu.mitetix.compbio.annot.OntologyTerm;
import edu.mitetix.compbio.gui.display.SortableTablePanel;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.math.TailProbs;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Set;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;

public class SingleEnrichmentSummary extends JDialog
{
	private OntologyMapping _mapping = null;
	private OntologyTerm _term = null;
	private ModuleSet _sm = null;
	private SortableTablePanel _pnlResults = null;
	
	public SingleEnrichmentSummary(Frame owner, OntologyMapping mapping, OntologyTerm term, ModuleSet sm)
	{
		super(owner, "Enrichment summary for " + term);

		_mapping  = mapping; 
		_term = term;
		_sm = sm;
	
		initComponents();
		setSize(300, 400);
		setLocation(350, 250);		
	}
	
	private void initComponents()
	{
		getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.PAGE_AXIS));
		
		String headers[] = {"Subset","Size", "Matches", "p-value"};
		// One row per module and one column per header; column 0 holds the Module object itself so
		// the button handler can read it back from the table data.
		Object[][] data = new Object[_sm.size()][headers.length];
		
		// The population for the test is every gene the mapping annotates, and its successes are
		// the genes under the term's whole sub-DAG, not only those annotated to the term itself.
		int totalAnnotated = _mapping.sizeGenes();
		final Set genesInTerm = _mapping.getGenesForSubDAG(_term);
		
		for (int k = 0; k < _sm.size(); k++)
		{
			Module module = _sm.getSubset(k);
		
			data[k][0] = module;
			
			// Only the module's genes that the mapping annotates count as draws, so this count can
			// be smaller than the Size column.
			int isAnnotated = module.getEffectiveSize(_mapping.getGenes());
			data[k][1] = module.size();
			
			int matches = module.getEffectiveSize(genesInTerm);					  
			data[k][2] = matches;
			
			
			// For instance, with 1000 annotated genes, 50 under the term, a module with 20
			// annotated genes and 5 matches, the call receives (1000, 50, 20, 5); its double
			// result is narrowed to float for the table.
			float pval = (float)TailProbs.probHyperGeometric(totalAnnotated, genesInTerm.size(), isAnnotated, matches);
							
			data[k][3] = pval;
		}
		
		_pnlResults = new SortableTablePanel(headers, data, null, 0, true);
		getContentPane().add(_pnlResults);
		
		JButton btnDone = new JButton(new ImageIcon(this.getClass().getResource("/images/Check.png")));
		btnDone.setMaximumSize(new Dimension(150,50));
		
		btnDone.addActionListener(new ActionListener(){
		   public void actionPerformed(ActionEvent e){
		   	  dispose();
		   	}});

		JButton btnSetProperty = new JButton("Update property");
		btnSetProperty.setMaximumSize(new Dimension(150,50));
		
		btnSetProperty.addActionListener(new ActionListener(){
		   public void actionPerformed(ActionEvent e){
		   	Object[][] data = _pnlResults.getData();
		   	int[] selected = _pnlResults.getTable().getSelectedRows();
		   	
	        for (int k = 0; k < selected.length; k++)
	        {
	            // Column 0 of each selected row is the Module stored in initComponents; only its
	            // nodes that are in genesInTerm get the term name as their property.
	            Module module = (Module)data[selected[k]][0];	     	           
	            module.setNodeProperty(module.getNodes(genesInTerm), _term.getName());
	        }
		   	
		   	}});
		
		Box buttonBox = new Box(BoxLayout.LINE_AXIS); 				
		buttonBox.add(btnSetProperty);
		buttonBox.add(btnDone);
		
		getContentPane().add(buttonBox);
	}	
}
