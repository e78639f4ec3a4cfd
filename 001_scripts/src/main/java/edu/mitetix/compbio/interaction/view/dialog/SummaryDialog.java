/*
 * Builds a two-column property and value summary for display through TableDisplayDialog. It covers
 * the analyzer's current species, gene database, interaction network and main expression matrix.
 * Each group of rows is added only when its source is non-null, so the row count varies and the
 * table can be empty.
 */
package edu.mitetix.compbio.interaction.view.dialog;

import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.InteractionType;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.util.CollectionUtil;

import java.awt.Frame;
import java.util.ArrayList;

public class SummaryDialog extends TableDisplayDialog {

	private SubsetAnalyzer _applic;

	public SummaryDialog(Frame owner, SubsetAnalyzer applic) {
		super(owner, "General Summary");

		// initData reads _applic, so it is assigned before initComponents and pack run.
		_applic = applic;

		initComponents();
		pack();
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Object[][] initData() {
		ArrayList<Object[]> rows = new ArrayList<Object[]>();

		InteractionMap im = _applic.getInteractionMap();

		if (_applic.getSpecies() != null) {
			rows.add(new Object[] { "Species ID",
					_applic.getSpecies().getTaxaID() });
			rows.add(new Object[] { "Species Name",
					_applic.getSpecies().getName() });
		}

		if (_applic.getGeneDB() != null) {
			rows.add(new Object[] { "Total genes",
					_applic.getGeneDB().getDatabaseAccessions().size() });

		}
		if (im != null) {

			rows.add(new Object[] { "Total nodes", im.sizeInteractors() });
			rows.add(new Object[] { "Total interactions",
					im.sizeInteractions() });

			// Counts for each interaction type follow the overall total as separate rows.
			rows.add(new Object[] {
					"Protein-Protein interactions",
					im
							.sizeInteractions(InteractionType.PROTEIN_PROTEIN) });
			rows.add(new Object[] {
					"Protein-DNA interactions",
					im.sizeInteractions(InteractionType.PROTEIN_DNA) });
			rows.add(new Object[] {
					"Adjacent reaction interactions",
					im
							.sizeInteractions(InteractionType.ADJACENT_REACTION) });
			rows
					.add(new Object[] {
							"Synthetic lethal interactions",
							im.sizeInteractions(InteractionType.GENETIC_LETHAL) });
			rows
					.add(new Object[] {
							"Synthetic sick interactions",
							im.sizeInteractions(InteractionType.GENETIC_SICK) });
			rows
					.add(new Object[] {
							"Unclassified interactions",
							im.sizeInteractions(InteractionType.UNKNOWN) });
		}
		
		if (_applic.getMainMatrixData() != null) {
			rows.add(new Object[] {"Expression data conditions",_applic.getMainMatrixData().sizeConditions()});
			rows.add(new Object[] {"Expression data probes",_applic.getMainMatrixData().sizeProbes()});
			
			if (_applic.getGeneDB() != null) {
				// Counts probe ids that also appear among the gene database identifiers, so this
				// row needs both the matrix and the database.
				rows.add(new Object[] {"Probes found in gene database",
						CollectionUtil.sizeOverlap(_applic.getMainMatrixData().getProbeIds(), _applic.getGeneDB().getIdentifiers()) });
			}
			
			rows.add(new Object[] {"Sample attributes",_applic.getMainMatrixData().getSeriesListNames().size()});
		}
		

		// The list is copied into an array of exactly rows.size() rows, each a two-element
		// property and value pair.
		Object[][] rowsArr = new Object[rows.size()][];
		rows.toArray(rowsArr);
		return rowsArr;
	}

	@Override
	protected String[] initHeaders() {
		return new String[] { "Property", "Value" };
	}
}
