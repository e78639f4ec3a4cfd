package edu.mitetix.compbio.interaction.view;

import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.gui.display.SimpleMatrixDataViewer;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.profiles.PhylogeneticProfileDB;
import edu.mitetix.compbio.profiles.ProfileTreeAdapter;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.JDialog;

/**
 * Shows the phylogenetic profiles of the genes of a module: one row per module gene that has a
 * profile and one column per species. The profiles are those loaded into the application.
 */
public class PhylogeneticProfilesViewer extends JDialog
{
	SimpleMatrixDataViewer _smdv = null;
	Module _is = null;
	SubsetAnalyzer _applic = null;

	public PhylogeneticProfilesViewer(Frame owner, SubsetAnalyzer applic)
	{
		super(owner, "Phylogenetic Profiles Viewer");

		_applic = applic;

		_smdv = new SimpleMatrixDataViewer(owner);
		_smdv.hideToolbarItem(SimpleMatrixDataViewer.ToolBarItem.EXT_VALS_TOOL);
		getContentPane().add(_smdv, BorderLayout.CENTER);

		setSize(700, 400);
	}

	/**
	 * Ignores null and the module already shown.
	 */
	public void adjustToInteractingSubset(Module module)
	{
		if (module == null || module == _is)
			return;

		setTitle("Phylogenetic Profiles for " + module.getTitle());
		_is = module;

		// Reloading is deferred while hidden; setVisible(true) triggers it instead.
		if (super.isVisible())
			updatePanel();
	}

	/**
	 * True only when phylogenetic profiles were loaded into the application.
	 */
	public boolean hasDataToShow()
	{
		ProfileTreeAdapter pta = _applic.getPhylogeneticProfiles();
		return pta != null && pta.getProfiles() != null;
	}

	/**
	 * Rebuilds the matrix from the profiles of the current module's genes. Genes without a
	 * profile are left out.
	 */
	void updatePanel()
	{
		if (_is == null || !hasDataToShow())
			return;

		_smdv.clear();

		PhylogeneticProfileDB profiles = _applic.getPhylogeneticProfiles().getProfiles();
		ExtendedDataMatrix matToView = new ExtendedDataMatrix(ExperimentalDataType.PHYLOGENETIC_PROFILE);
		for (Interactor n : _is.getNodes())
		{
			float[] prof = profiles.getProfile(n.getIdentifier());
			if (prof != null)
				matToView.addRow(n.getIdentifier(), n.getSymbol(), prof);
		}
		// Column titles are set once all rows are added.
		matToView.setConditionTitles(profiles.getSpecies());

		_smdv.addMatrix(matToView, SimpleMatrixDataViewer.DefaultColorType.PHYLOGENY.getIndex());
	}

	/**
	 * Showing the dialog reloads the panel for the current module.
	 */
	public void setVisible(boolean b)
	{
		super.setVisible(b);

		if (b)
			updatePanel();
	}
}
