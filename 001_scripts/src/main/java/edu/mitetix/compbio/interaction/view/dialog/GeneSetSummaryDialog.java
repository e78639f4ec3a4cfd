/*
 * Table dialog listing the given gene identifiers with the name and description found in a GeneDB.
 * TableDisplayDialog builds the table from initData and initHeaders; selectionMode is passed to it
 * negated as one flag and unchanged as the next.
 */
package edu.mitetix.compbio.interaction.view.dialog;

import edu.mitetix.compbio.genedb.GeneDB;
import edu.mitetix.compbio.genedb.GeneDBEntry;

import java.awt.Frame;
import java.util.ArrayList;
import java.util.Collection;

/**
 * 
 * Creates a table displaying all genes in the Collection provided
 * 
 */

public class GeneSetSummaryDialog extends TableDisplayDialog {
	protected GeneDB _domain = null;
	protected Collection<String> _ids = null;
	
	public GeneSetSummaryDialog (Frame owner, Collection<String> ids, GeneDB domain, boolean selectionMode) {
		super(owner, "Gene list", 
				!selectionMode, 
				selectionMode,
				true);
		
		_ids = ids;
		_domain = domain;
		
		initComponents ();
	}
	
	protected Object[][] initData () {
		ArrayList<String[]> rows = new ArrayList<String[]> ();
		
		// One row per identifier, in the collection's iteration order.
		for (String gene:_ids) {
			GeneDBEntry vue = _domain.getEntry(gene);
			
			// Unknown identifiers keep the input id with "-" for name and description; known ones
			// show the entry's own identifier, which may differ from the input.
			if (vue==null)
				rows.add(new String[]{gene, "-", "-"});
			else
				rows.add(new String[]{vue.getIdentifier(),
						vue.getName(),
							vue.getDescription()});
		}
		
		String[][] rowsArr = new String[rows.size()][];
		rows.toArray(rowsArr);
		
		return rowsArr;
	}
	
	protected String[] initHeaders () {
		return new String[] {"Identifier", "Name", "Description"};
	}
	
}
