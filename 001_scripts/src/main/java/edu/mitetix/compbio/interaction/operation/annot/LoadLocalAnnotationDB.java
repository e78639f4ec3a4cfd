/*
 * Loads gene annotations from a two-column tab-delimited file chosen by the user. The load runs on
 * a worker thread while a progress dialog shows this action's own progress manager. After loading,
 * the user names the database; it is then added to the application's annotation databases, and
 * annotation-dependent actions are enabled. The file also holds a table dialog that lists remote
 * annotation database rows by name, description and URL.
 */
package edu.mitetix.compbio.interaction.operation.annot;

import edu.mitetix.compbio.interaction.analyzer.ActionsHandler;
import edu.mitetix.compbio.interaction.analyzer.AnalyzerSettings;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.view.dialog.TableDisplayDialog;
import edu.mitetix.compbio.pathway.SimpleAnnotationDB;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.ProgressManager;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

public class LoadLocalAnnotationDB extends AbstractAction
{
	SubsetAnalyzer _applic;
	/**
	 * Owned by this action and handed to the progress dialog on every run.
	 */
	ProgressManager _progMan = new ProgressManager(false);
	/**
	 * Set in actionPerformed before the worker starts, and read by the worker; it stays null only
	 * if the user cancels the file prompt.
	 */
	String filename = null;

	public LoadLocalAnnotationDB(SubsetAnalyzer sa, ImageIcon icon)
	{
		super("From a tab-delimited file", icon);
		_applic = sa;
		super.putValue(SHORT_DESCRIPTION, "Load a remote annotation DB");
	}

	@Override
	public void actionPerformed(ActionEvent arg0)
	{
		filename = SubsetAnalyzer.getFilename(OutputUtilities.OperationType.LOAD, _applic.getMainWindow(), _applic.getSettings(), AnalyzerSettings.OUTPUT_FOLDER, "annots.txt",
				"Tab-delimited (two columns)", new String[]  { "txt" });

		if (filename == null)
			return;

		Thread thread = new MyOperation();
		thread.start();
		_applic.getMainWindow().showProgressDialog("Loading annotation db...", _progMan);
	}

	private class MyOperation extends Thread
	{
		public void run()
		{
			SimpleAnnotationDB db = null;
			try
			{
				// Columns 1 and 2 of the file are read and resolved through the gene database; the
				// placeholder name is replaced once the user names the database.
				db = SimpleAnnotationDB.loadAnnotationDB(filename, "Temporary name", 1, 2, _applic.getGeneDB());
			}
			catch (Exception exp)
			{
				_applic.getMainWindow().hideProgressDialog();
				JOptionPane.showMessageDialog(_applic.getMainWindow(), "Error loading annotation database");
				return;
			}

			// This confirmation appears while the progress dialog is still open.
			JOptionPane.showMessageDialog(_applic.getMainWindow(), "Loaded and annotation dabase with " + db.sizeAnnotations() + " gene sets");

			String name = JOptionPane.showInputDialog(_applic.getMainWindow(), "Please type the name of the annotation database");

			// Cancelling the name prompt discards the loaded database.
			if (name == null)
			{
				_applic.getMainWindow().hideProgressDialog();
				return;
			}

			db.setName(name);

			// The database is added only after it has its final name.
			_applic.getAnnotationDBs().addDB(db, false);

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
			// The three boolean flags are passed unchanged to TableDisplayDialog.
			super(parent, "Remove annotation database", false, true, true);
			this.remoteData = remoteData;
			setMinimumSize(new Dimension(600, 200));
			initComponents();
		}

		@Override
		protected Object[][] initData()
		{
			// Each row keeps columns 0, 2 and 3 of the source row and skips column 1, so every
			// source row needs at least four fields.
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
