package edu.mitetix.compbio.interaction.view;

import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.SubsetEvent;
import edu.mitetix.compbio.interaction.SubsetListener;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.view.lists.ModuleList;
import edu.mitetix.compbio.pathway.AnnotationDBManager;

import java.awt.Dimension;
import java.beans.PropertyChangeListener;

import javax.swing.JSplitPane;

/**
 * Information about the subsets (and corresponding interactions)
 * <p>
 * Top: subsets
 * Bottom: function enrichment, members
 *
 */
public class InformationPane extends JSplitPane implements SubsetListener
{
	/**
	 * Gene/interactions sets
	 */
	private ModuleList _subsets = new ModuleList();

	/**
	 * Function enrichment for the selected subsets
	 */
	private EnrichmentsPanel _enriches = null;

	/**
	 * Members of the activated subsets
	 */
	private ElementsPanel _elems = null;

	/**
	 * Application that manages the analysis (and hence its control actions)
	 */
	private SubsetAnalyzer _applic = null;

	/**
	 * @param applic Main application
	 */
	public InformationPane(SubsetAnalyzer applic) {
		// Vertical split: the subset list sits on top, and enrichment and members share the
		// bottom.
		super(JSplitPane.VERTICAL_SPLIT);
		_applic = applic;

		// Both sub-panels must exist before initComponents, which places them and hands them to
		// the nested split.
		_enriches = new EnrichmentsPanel(_applic);
		_elems = new ElementsPanel(_applic);
		initComponents();
	}

	public void adjustToSubsetManager(ModuleSet sa) {
		_subsets.adjustToSubsetManager(sa);
	}



	/**
	 * @return selection among the subsets (gene/interaction)
	 */
	public ModuleList getSubsetList() {
		return _subsets;
	}

	/**
	 * A null module is ignored. Otherwise all three views follow the module, and this pane starts
	 * receiving that module's events.
	 */
	public void adjustToSelectedSubset(Module is) {
		if(is==null) return;
		_subsets.adjustToSubset(is);
		_enriches.adjustToSubset(is);
		_elems.adjustToSubset(is);
		is.addSubsetListener(this);
	}

	/**
	 * Initialize panel components
	 */
	public void initComponents() {
		super.setTopComponent(_subsets);

		JSplitPane _jsp2 = new JSplitPane(JSplitPane.VERTICAL_SPLIT,_enriches,_elems);
		_jsp2.setDividerLocation(0.5);
		_jsp2.setResizeWeight(0.5);
		_jsp2.setPreferredSize(new Dimension(50,400));

		super.setBottomComponent(_jsp2);
		// Give the subset list about a third of the height; the nested split at 0.5 divides the
		// rest evenly.
		super.setDividerLocation(0.33);
		_subsets.updateSize();
	}

	/**
	 * Adds a property change listener to this pane and its sub-panels
	 * @param listener the listener
	 */
	@Override
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		super.addPropertyChangeListener(listener);
		// JSplitPane's own constructor can register listeners before this class's field
		// initializers have run. The null check skips the sub-panels in that case.
		if(_subsets!=null) {
			_subsets.addPropertyChangeListener(listener);
			_enriches.addPropertyChangeListener(listener);
			_elems.addPropertyChangeListener(listener);
		}
	}

	/**
	 * Selecting a subset in any listened module refreshes all three views.
	 */
	public void subsetSelected(SubsetEvent se) {
		adjustToSelectedSubset((Module)se.getSubset());
	}

	public void interactorSelected(SubsetEvent se) {}
	public void interactorAdded(SubsetEvent se) {}
	public void interactorRemoved(SubsetEvent se) {}
	public void interactorsUpdated(SubsetEvent se) {}
	public void interactionSelected(SubsetEvent se) {}
	public void interactionAdded(SubsetEvent se) {}
	public void interactionRemoved(SubsetEvent se) {}
	public void interactionsUpdated(SubsetEvent se) {}
	public void functionSelected(SubsetEvent se) {}
	/**
	 * Only function and TF updates refresh the lower panels; the other events are ignored here.
	 */
	public void functionsUpdated(SubsetEvent se) {_enriches.updateFunctions();}
	public void tfSelected(SubsetEvent se) {}
	public void tfsUpdated(SubsetEvent se) {_elems.updateTFs();}
	public void pathwaySelected(SubsetEvent se) {}
	public void domainSelected(SubsetEvent se) {}

	public void interactionSourceSelected(SubsetEvent se) {}

	/**
	 * The list is rebuilt whenever a subset is added or removed.
	 */
	public void subsetAdded(SubsetEvent se) {
		_subsets.buildData();
	}

	public void subsetRemoved(SubsetEvent se) {
		_subsets.buildData();
	}

	/**
	 * Updates the set of supported subset attributes in the subset list
	 */
	public void updateSupportedSubsetAttributes() {
		_subsets.updateSupportedSubsetAttributes();
	}

	/**
	 * Set available annotation databases
	 * @param annots Annotation database manager
	 */
	public void setAnnotationDBs(AnnotationDBManager annots) {
		_enriches.setAnnotationDBs(annots);
	}
}
