/*
 * A table dialog that lists every source record behind a given collection of interactions. Each
 * interaction contributes one row per attached source, so an interaction backed by three sources
 * fills three rows. The base dialog receives the headers, the rows and a PubMed lookup URL tied to
 * the PMID column.
 */
package edu.mitetix.compbio.interaction.view.dialog;

import edu.mitetix.compbio.interaction.Interaction;
import edu.mitetix.compbio.interaction.InteractionSource;

import java.awt.Frame;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Summary of interaction sources
 * 
 * 
 */
public class InteractionListDialog extends TableDisplayDialog
{
	/**
	 * Interaction set
	 */
	protected Collection<Interaction> _edges = null;

	/**
	 * Basic constructor.
	 */
	public InteractionListDialog(Frame owner, Collection<Interaction> edges)
	{
		// edges.size() is evaluated in the super call, so a null collection fails here. _edges is
		// assigned before initComponents because initData reads it.
		super(owner, "Interaction Source Summary for " + edges.size() + " interactions");
		_edges = edges;
		initComponents();
	}

	@Override
	protected String[] initHeaders()
	{
		return (new String[] { "Node 1", "Node 2", "Database", "Database edge itentifier", "Database source identifier",
		        "Type", "Reference", "PMID", "Comment" });
	}

	@Override
	protected String getTableURL()
	{
		return ("http://www.ncbi.nlm.nih.gov/entrez/query.fcgi?cmd=Retrieve&db=pubmed&dopt=Abstract&list_uids=");
	}

	@Override
	public int getUrlColumn()
	{
		// Index 7 is the "PMID" header when counting from 0, and that column pairs with the PubMed
		// URL prefix.
		return (7);
	}

	@Override
	protected Object[][] initData()
	{
		AbstractList<Object> rows = new ArrayList<Object>();

		for (Interaction e : _edges)
		{
			for (InteractionSource source : e.getSources())
			{
				// Cell values follow the header order: both endpoint symbols, then the
				// interaction's reference for this source, then the source's own fields.
				Object[] row = new Object[] { e.getSource().getSymbol(), e.getTarget().getSymbol(),
				        e.getSourceRef(source),
				        source.getIdentifier(), source.getSource(), source.getType(), source.getReference(),
				        source.getPMID(),
				        source.getComment() };
				rows.add(row);
			}
		}

		// Sizing the target array to rows.size() lets toArray fill it in place rather than
		// allocating a new one.
		Object[][] data = new Object[rows.size()][];
		rows.toArray(data);

		return (data);
	}
}
