/*
 * Lets the user download annotation databases for the current species from a fixed server. A
 * worker thread fetches a tab-delimited list whose file name includes the species taxon id, shows
 * it in a selectable table, and downloads each chosen database in binary form. It then recomputes
 * enrichments of the active module set against all annotation databases, enables
 * annotation-dependent actions and refreshes the window. The progress dialog uses this action's
 * own progress manager throughout.
 */
package edu.mitetix.compbio.interaction.operation.annot;

import edu.mitetix.compbio.interaction.analyzer.ActionsHandler;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.view.dialog.TableDisplayDialog;
import edu.mitetix.compbio.pathway.SimpleAnnotationDB;
import edu.mitetix.compbio.util.ProgressManager;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.AbstractList;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

public class LoadRemoteAnnotationDB extends AbstractAction
{
	SubsetAnalyzer _applic;
	ProgressManager _progMan = new ProgressManager(false);

	public LoadRemoteAnnotationDB(SubsetAnalyzer sa, ImageIcon icon)
	{
		super("Load remote annotation database", icon);
		_applic = sa;
		super.putValue(SHORT_DESCRIPTION, "Load a remote annotation DB");
	}

	@Override
	public void actionPerformed(ActionEvent arg0)
	{
		Thread thread = new MyOperation();
		thread.start();

		_applic.getMainWindow().showProgressDialog("Loading annotation database...", _progMan);
	}

	private class MyOperation extends Thread
	{
		public void run()
		{
			AbstractList<String[]> rows = new ArrayList<String[]>();
			try
			{
				// One list file per species, named by its taxon id.
				URL databaseList = new URL("http://annotation-server.example/matisse/annots/" +
				"remote_" + _applic.getSpecies().getTaxaID() + ".txt");

				BufferedReader in = new BufferedReader(new InputStreamReader(databaseList.openStream()));
				try
				{
					String inputLine;
					while ((inputLine = in.readLine()) != null)
					{
						// Each line becomes one row split on tabs; rows keep the order of the
						// file.
						String[] toks = inputLine.split("\t");
						rows.add(toks);
					}
				}
				finally
				{
					in.close();
				}
			}
			catch (Exception exp)
			{
				exp.printStackTrace();
				_applic.getMainWindow().hideProgressDialog();
				JOptionPane.showMessageDialog(_applic.getMainWindow(), "Error loading remote database list");
				return;
			}

			// An empty list ends the run before any dialog is shown.
			if (rows.isEmpty())
			{
				_applic.getMainWindow().hideProgressDialog();
				JOptionPane.showMessageDialog(_applic.getMainWindow(), "No remote annotation databases are available");
				return;
			}

			// Row columns: name, relative file path, description, URL
			String[][] table = new String[rows.size()][];
			// Kept parallel to table, so a database name maps back to its row index.
			AbstractList<String> names = new ArrayList<String>();

			for (int k = 0; k < table.length; k++)
			{
				table[k] = rows.get(k);
				names.add(table[k][0]);
			}

			RemoteAnnotationDBSelectionDialog radbsd = new RemoteAnnotationDBSelectionDialog(_applic.getMainWindow(), table);
			radbsd.setVisible(true);

			int[] selectedRows = radbsd.getSelectedRows();

			if (selectedRows == null)
			{
				_applic.getMainWindow().hideProgressDialog();
				return;
			}

			for (int row : selectedRows)
			{
				// The row index refers to the table's sorted view, so the name is read from the
				// sorted data and looked up in names rather than indexing table directly; if two
				// rows share a name, indexOf returns the first one.
				String dbName = (String) radbsd.getSortedData()[row][0];
				System.out.println("Loading " + dbName + "...");

				SimpleAnnotationDB newDB = new SimpleAnnotationDB(dbName);

				int ind = names.indexOf(dbName);

				try
				{
					// Column 1 of the row is the database file path relative to the same server
					// folder.
					URL databaseList = new URL("http://annotation-server.example/matisse/annots/" + table[ind][1]);
					DataInputStream dis = new DataInputStream(new BufferedInputStream(databaseList.openStream()));
					try
					{
						// The database is added only if readBinary finishes without throwing; the
						// stream is closed either way.
						newDB.readBinary(dis);
						_applic.getAnnotationDBs().addDB(newDB, false);
					}
					finally
					{
						dis.close();
					}
				}
				catch (Exception exp)
				{
					// A failed download is reported, and the loop goes on with the remaining
					// selections.
					exp.printStackTrace();
					_applic.getMainWindow().hideProgressDialog();
					JOptionPane.showMessageDialog(_applic.getMainWindow(), "Error loading database " + dbName);
				}
			}

			// Enrichments are recomputed over all annotation databases, including those loaded
			// earlier, even if some downloads failed.
			_applic.getActiveModuleSet().computeEnrichments(_applic.getAnnotationDBs(), _applic.getActiveBGSet());

			_applic.getActionsHandler().enableProperty(ActionsHandler.AvailabilityFlag.ANNOTATIONS_AVAILABLE);
			_applic.getMainWindow().refreshAnnotationDBs();
			_applic.getMainWindow().hideProgressDialog();
		}

	}

	private class RemoteAnnotationDBSelectionDialog extends TableDisplayDialog
	{
		String[][] remoteData = null;

		public RemoteAnnotationDBSelectionDialog(Frame parent, String[][] remoteData)
		{
			super(parent, "Remove annotation database", false, true, true);
			this.remoteData = remoteData;
			setMinimumSize(new Dimension(600, 200));
			initComponents();
		}

		@Override
		protected Object[][] initData()
		{
			// Each row keeps columns 0, 2 and 3 of the list row (name, description, URL), so each
			// list line needs at least four tab-separated fields.
			Object[][] data = new Object[remoteData.length][3];
			for (int k = 0; k < data.length; k++)
				data[k] = new Object[]
				{ remoteData[k][0], remoteData[k][2], remoteData[k][3] };

			return data;
		}

		@Override
		protected String[] initHeaders()
		{
			return new String[]
			{ "Annotation DB", "Description", "URL" };
		}

		@Override
		protected String getTableURL()
		{
			return "";
		}

		@Override
		protected int getUrlColumn()
		{
			// Index 2 is the third displayed column, which holds the URL.
			return 2;
		}
	}

}
