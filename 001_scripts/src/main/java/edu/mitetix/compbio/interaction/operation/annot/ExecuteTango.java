/*
 * Runs an enrichment analysis over module sets as a menu action, against either the GO database or
 * the active annotation database. The action first checks that annotation databases exist and that
 * the background set is not empty. It then starts a worker thread and shows a progress dialog tied
 * to the active module set's progress manager. The worker picks the scope, calls
 * analyzeSubsetManager once per module set, sums the returned counts and reports the total. The
 * worker hides the progress dialog when it finishes, when the user cancels, and on an I/O error.
 */
package edu.mitetix.compbio.interaction.operation.annot;

import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.annot.SubsetManagerTANGO;
import edu.mitetix.compbio.interaction.view.dialog.PropertySelectionDialog;

import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

public class ExecuteTango extends AbstractAction
{
	/**
	 * Chooses which module sets one run covers; SELECTED_PROPERTIES also passes the node attribute
	 * names the user picks to the analysis.
	 */
	public static enum ModuleSetOption
	{
		ALL_SETS, ACTIVE_SET, SELECTED_PROPERTIES
	};

	/**
	 * Chooses which database the enrichment is tested against.
	 */
	public static enum DBOption
	{
		ACTIVE_GO, ACTIVE_ANNOTATION
	};

	SubsetAnalyzer _applic;
	DBOption _db = DBOption.ACTIVE_GO;
	ModuleSetOption _setsOption = ModuleSetOption.ALL_SETS;

	/**
	 * Both options are fixed for each action instance, so each menu entry is its own ExecuteTango;
	 * the label is built from the two options before the fields are set.
	 */
	public ExecuteTango(SubsetAnalyzer sa, ImageIcon icon, ModuleSetOption setsOption, DBOption db)
	{
		super(getName(setsOption, db), icon);
		_applic = sa;
		_setsOption = setsOption;
		_db = db;
	}
	private static String getName(ModuleSetOption option, DBOption db)
	{
		// The label is a database prefix plus a scope text; for example, ACTIVE_ANNOTATION with
		// ALL_SETS gives "Annotation:All module sets".
		String name = "";
		switch (db)
		{
			case ACTIVE_GO:
				name = "GO:";
				break;
			case ACTIVE_ANNOTATION:
				name = "Annotation:";
				break;
			default:
				break;
		}

		switch (option)
		{
			case ALL_SETS:
				return name + "All module sets";
			case ACTIVE_SET:
				return name + "This module set";
			case SELECTED_PROPERTIES:
				return name + "Selected node attributes in this module set";
		}
		// Reached only by a ModuleSetOption constant not handled above.
		return "-";
	}

	@Override
	public void actionPerformed(ActionEvent arg0)
	{
		if (_applic.getAnnotationDBs() == null || _applic.getAnnotationDBs().size() == 0)
		{
			JOptionPane.showMessageDialog(_applic.getMainWindow(), "No gene annotations are available for organism");
			return;
		}

		if (_applic.getActiveBGSet() == null || _applic.getActiveBGSet().isEmpty())
		{
			JOptionPane.showMessageDialog(_applic.getMainWindow(), "The background set is empty");
			return;
		}

		// The thread is started before the dialog is shown, and the thread itself hides the
		// dialog.
		Thread thread = new MyOperation();
		thread.start();

		_applic.getMainWindow().showProgressDialog("Computing TANGO enrichment...", _applic.getActiveModuleSet().getProgressManager());
	}

	private class MyOperation extends Thread
	{
		public void run()
		{
			int found = 0;

			try
			{
				_applic.getActiveModuleSet().getProgressManager().setTitle("Executing TANGO...");

				switch (_setsOption)
				{
					case ALL_SETS:
						// Progress is k divided by the number of sets and is set before each set
						// runs; with four sets it steps through 0, 0.25, 0.5 and 0.75.
						for (int k = 0; k < _applic.getSubsetManagers().length; k++)
						{
							ModuleSet sm = _applic.getSubsetManager(k);
							_applic.getActiveModuleSet().getProgressManager().setTitle("Computing for " + sm.getName());
							_applic.getActiveModuleSet().getProgressManager().setProgress((float) k / _applic.getSubsetManagers().length);
							found += analyzeSubsetManager(sm, null);
						}
						break;
					case ACTIVE_SET:
						ModuleSet sm = _applic.getActiveModuleSet();
						found = analyzeSubsetManager(sm, null);
						break;
					case SELECTED_PROPERTIES:
						// The attribute list comes from the active module set, and the chosen
						// names are analysed against that set only.
						PropertySelectionDialog psd = new PropertySelectionDialog(_applic.getMainWindow(), _applic.getActiveModuleSet().getAllNodeProperties());
						psd.setVisible(true);
						// A null selection means the user cancelled: the dialog is hidden and no
						// result message is shown.
						if (psd.getSelected() == null)
						{
							_applic.getMainWindow().hideProgressDialog();
							return;
						}
						String[] props = new String[psd.getSelected().size()];
						psd.getSelected().toArray(props);
						sm = _applic.getActiveModuleSet();
						found = analyzeSubsetManager(sm, props);
						break;

				}

				_applic.getMainWindow().updateSupportedSubsetAttributes();
				_applic.getMainWindow().hideProgressDialog();
				JOptionPane.showMessageDialog(_applic.getMainWindow(), "Found enrichments in " + found + " subsets");
			}
			catch (IOException exp)
			{
				_applic.getMainWindow().hideProgressDialog();
				JOptionPane.showMessageDialog(_applic.getMainWindow(), "I/O error occured: " + exp.getMessage());
				exp.printStackTrace();
			}
		}
	}

	protected int analyzeSubsetManager(ModuleSet sm, String[] props) throws IOException
	{
		// Each call builds a fresh analyzer on the given set's own progress manager. The same 0.05
		// value and the active background set go to both database paths, and props is null except
		// for the selected-properties scope.
		SubsetManagerTANGO smTANGO = new SubsetManagerTANGO(_applic.getSpecies(), sm.getProgressManager());

		if (_db.equals(DBOption.ACTIVE_GO))
			return smTANGO.analyzeGOEnrichment(sm, _applic.getActiveBGSet(), 0.05f, props, _applic.getGONamespace());
		else
		if (_db.equals(DBOption.ACTIVE_ANNOTATION))
			return smTANGO.analyzeAnnotationEnrichment(sm, _applic.getActiveBGSet(), 0.05f, props, _applic.getAnnotationDBs().getActiveDB(), _applic.getGeneDB());

		// -1 when _db matches neither option.
		return -1;
	}
}
