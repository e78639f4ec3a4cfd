package edu.mitetix.compbio.interaction.view;

import edu.mitetix.compbio.ds.NonSymmetricSimilarityMatrix;
import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.ds.TreeNode;
import edu.mitetix.compbio.genedb.DomainData;
import edu.mitetix.compbio.geneorder.SysbioAnnotatedGenome;
import edu.mitetix.compbio.gui.display.ProgressDialog;
import edu.mitetix.compbio.interaction.InteractionSource;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.view.attrib.AttributeColorHandler;
import edu.mitetix.compbio.interaction.view.attrib.AttributeColorListener;
import edu.mitetix.compbio.interaction.view.dialog.AttributeColorSelectionDialog;
import edu.mitetix.compbio.interaction.view.dialog.StartDialog;
import edu.mitetix.compbio.interaction.view.geneorder.InteractingSubsetPositionsViewer;
import edu.mitetix.compbio.interaction.view.lists.AnnotationList;
import edu.mitetix.compbio.interaction.view.lists.DomainsList;
import edu.mitetix.compbio.interaction.view.lists.FunctionsList;
import edu.mitetix.compbio.interaction.view.lists.InteractionSourceList;
import edu.mitetix.compbio.interaction.view.lists.ModuleList;
import edu.mitetix.compbio.interaction.view.lists.PromotersList;
import edu.mitetix.compbio.med.layout.SpringsAndGravityWithClasses;
import edu.mitetix.compbio.pathway.AnnotationDBManager;
import edu.mitetix.compbio.profiles.ProfileTreeAdapter;
import edu.mitetix.compbio.util.ProgressManager;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * The main window of the SubsetAnalyzer: menu bar and tool bar on top, the module list with its
 * annotation panels on the left, the open module frames in a desktop pane and the properties
 * and sources tabs below them. It also owns the viewers and dialogs the operations show.
 */
public class MainWindow extends JFrame implements PropertyChangeListener, AttributeColorListener {

	private SubsetAnalyzer _applic = null;

	private MainMenuBar _menuBar = null;
	private MainToolBar _toolBar = null;
	private InformationPane _infoPane = null;
	private BottomPane _bottomPane = null;
	private JDesktopPane _desktop = new JDesktopPane();
	private PropertiesDescriptionHandler _propHandler = null;

	private AttributeColorHandler _attribColorHandler = null;
	private AttributeColorSelectionDialog _attribColorDialog = null;
	private InteractingSubsetDataViewer _dataViewer = null;
	private InteractingSubsetPositionsViewer _positionsViewer = null;
	private PhylogeneticProfilesViewer _profilesViewer = null;

	/**
	 * The open module frames, one per module.
	 */
	private Map<Module, InteractionsFrame> _frames = new HashMap<Module, InteractionsFrame>();

	/**
	 * The module set whose subset events the information pane receives.
	 */
	private ModuleSet _listenedSet = null;

	/**
	 * The module last selected in the module list or by activating its frame.
	 */
	private Module _selectedModule = null;

	/**
	 * Name of the matrix data the viewers and the expression operations work on.
	 */
	private String _activeData = null;

	private ProgressDialog _progressDialog = null;
	/**
	 * Guarded by _progressLock. A hide that arrives before its show (a fast operation) is kept in
	 * _hidePending, and the show that follows then returns at once.
	 */
	private final Object _progressLock = new Object();
	private boolean _progressShown = false;
	private boolean _hidePending = false;
	/**
	 * True from the start of a show until its setVisible(true) returns.
	 */
	private volatile boolean _opening = false;

	public MainWindow(SubsetAnalyzer applic) {
		super("MATISSE");
		_applic = applic;

		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		_attribColorHandler = new AttributeColorHandler(applic);
		_attribColorHandler.addListener(this);
		_attribColorDialog = new AttributeColorSelectionDialog(this, _attribColorHandler);
		_dataViewer = new InteractingSubsetDataViewer(this, applic);
		_positionsViewer = new InteractingSubsetPositionsViewer(this, applic);
		_profilesViewer = new PhylogeneticProfilesViewer(this, applic);
		_progressDialog = new ProgressDialog(this, true);

		_propHandler = new PropertiesDescriptionHandler(applic);
		_infoPane = new InformationPane(applic);
		_infoPane.addPropertyChangeListener(this);
		_bottomPane = new BottomPane(applic, _propHandler);
		_bottomPane.addPropertyChangeListener(this);

		_menuBar = new MainMenuBar(applic);
		setJMenuBar(_menuBar);
		_toolBar = new MainToolBar(applic);
		_toolBar.setFloatable(false);

		JSplitPane rightPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, _desktop, _bottomPane);
		rightPane.setResizeWeight(0.8);
		JSplitPane mainPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, _infoPane, rightPane);
		mainPane.setResizeWeight(0.25);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(_toolBar, BorderLayout.NORTH);
		getContentPane().add(mainPane, BorderLayout.CENTER);

		setSize(1024, 768);
		setLocationRelativeTo(null);

		// A proportional divider location only takes effect once the pane has a size.
		addWindowListener(new WindowAdapter() {
			public void windowOpened(WindowEvent e) {
				_infoPane.setDividerLocation(0.4);
			}
		});
	}

	/**
	 * Shows the modal progress dialog with an indeterminate bar. The call blocks until
	 * hideProgressDialog is called, so it must follow the start of the operation's thread.
	 */
	public void showProgressDialog(String text) {
		showProgressDialog(text, null);
	}

	/**
	 * Shows the modal progress dialog that follows the given manager (null for an indeterminate
	 * bar). The call blocks until hideProgressDialog is called.
	 */
	public void showProgressDialog(String text, ProgressManager progMan) {
		synchronized (_progressLock) {
			if (_hidePending) {
				_hidePending = false;
				return;
			}
			_progressShown = true;
			_opening = true;
			_progressDialog.setText(text);
			if (progMan != null) {
				_progressDialog.setManager(progMan);
				_progressDialog.stopProgressIndeterminate();
				_progressDialog.progressUpdated(progMan.getProgress());
			} else {
				_progressDialog.setManager(new ProgressManager());
				_progressDialog.startProgressIndeterminate();
			}
		}
		_progressDialog.setLocationRelativeTo(this);
		_progressDialog.setVisible(true);
		_opening = false;
	}

	/**
	 * Hides the progress dialog. It may be called from any thread.
	 */
	public void hideProgressDialog() {
		synchronized (_progressLock) {
			if (!_progressShown) {
				_hidePending = true;
				return;
			}
			_progressShown = false;
		}
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// A show called off the event thread may not have opened the dialog yet; the hide
				// waits for it.
				if (!_progressDialog.isVisible() && _opening) {
					SwingUtilities.invokeLater(this);
					return;
				}
				_progressDialog.setVisible(false);
			}
		});
	}

	/**
	 * @return the frame of the module that is selected in the desktop, or null.
	 */
	public InteractionsFrame getSelectedIPFrame() {
		if (_desktop.getSelectedFrame() instanceof InteractionsFrame)
			return (InteractionsFrame)_desktop.getSelectedFrame();
		return null;
	}

	/**
	 * Opens the module in its own frame, or selects its frame if it is already open.
	 */
	public void showModule(Module is) {
		InteractionsFrame frame = _frames.get(is);
		if (frame == null) {
			if (is.getGraph() == null) {
				InteractionPerspectiveView ipv = new InteractionPerspectiveView(is.getTitle(), is.getInteractionMap(), is);
				// Modules without stored positions are laid out once before they are shown.
				if (is.getPositions().isEmpty() && ipv.getNodes().size() > 1) {
					SpringsAndGravityWithClasses layout = new SpringsAndGravityWithClasses(null);
					layout.setGraphModel(ipv);
					LayoutManager.spreadGraph(ipv);
					layout.executeOffline(0.5f, 10000);
					// The offline layout moves the nodes directly; a null shift rebuilds the graph's bounds.
					ipv.shiftGraph(0, 0);
				}
				is.setGraph(ipv);
			}
			frame = new InteractionsFrame(_applic, is.getGraph(), is);
			frame.addInternalFrameListener(new FrameListener());
			_propHandler.manageIPFrame(frame);
			_menuBar.manageInteractionsFrame(frame);
			_frames.put(is, frame);
			frame.setSize(450, 400);
			frame.setLocation(20 * (_frames.size() % 10), 20 * (_frames.size() % 10));
			_desktop.add(frame);
			frame.setVisible(true);
		}
		try {
			frame.setSelected(true);
		} catch (PropertyVetoException exp) {
			exp.printStackTrace();
		}
		adjustToModule(is);
	}

	/**
	 * Points the panes and viewers at the module.
	 */
	private void adjustToModule(Module is) {
		_selectedModule = is;
		_infoPane.adjustToSelectedSubset(is);
		_bottomPane.adjustToSubset(is);
		_propHandler.adjustForObject(is);
		_dataViewer.adjustToInteractingSubset(is);
		_positionsViewer.adjustToInteractingSubset(is);
		_profilesViewer.adjustToInteractingSubset(is);
	}

	public void closeAllFrames() {
		for (InteractionsFrame frame : new ArrayList<InteractionsFrame>(_frames.values()))
			frame.dispose();
		_frames.clear();
	}

	public void close() {
		dispose();
	}

	/**
	 * Shows the start dialog and loads the species, gene database, network, expression data and
	 * background sets the user chose.
	 */
	public void showStartDialog() {
		StartDialog sd = new StartDialog(this, _applic);
		sd.setVisible(true);
		if (!sd.isSuccessful())
			return;
		_applic.setSpecies(sd.getSpecies());
		if (sd.getDomain() != null) {
			_applic.setGeneDB(sd.getDomain());
			_propHandler.setGeneDB(sd.getDomain());
		}
		if (sd.getInteractionMap() != null)
			_applic.setInteractionMap(sd.getInteractionMap());
		if (sd.getMatrixData() != null)
			_applic.addMatrixData(sd.getMatrixData());
		if (sd.getBGSets() != null && !sd.getBGSets().isEmpty())
			_applic.addBGSets(sd.getBGSets());
	}

	/**
	 * Shows a similarity matrix in a new viewer.
	 */
	public void showSimilarityMatrix(String title, SimilarityMatrix simMat, int[] order, Object[][] toolTips, Map highlightSets) {
		SimilarityMatrixDataViewer viewer = new SimilarityMatrixDataViewer(this, _applic);
		viewer.adjustToMatrix(title, simMat, orderOrIdentity(order, simMat.size()), toolTips, highlightSets);
		viewer.setVisible(true);
	}

	/**
	 * Shows a similarity matrix with the hierarchical tree its order came from.
	 */
	public void showSimilarityMatrix(String title, SimilarityMatrix simMat, int[] order, Object[][] toolTips, Map highlightSets,
			TreeNode tree) {
		SimilarityMatrixDataViewer viewer = new SimilarityMatrixDataViewer(this, _applic);
		viewer.adjustToMatrix(title, simMat, orderOrIdentity(order, simMat.size()), toolTips, highlightSets);
		if (tree != null)
			viewer.adjustToHierarchicalTree(tree);
		viewer.setVisible(true);
	}

	/**
	 * A failed clustering gives a null order; the matrix is then shown in its own order.
	 */
	private static int[] orderOrIdentity(int[] order, int size) {
		if (order != null)
			return order;
		int[] identity = new int[size];
		for (int k = 0; k < size; k++)
			identity[k] = k;
		return identity;
	}

	/**
	 * Shows a non-symmetric matrix (rows and columns of different objects) in a new viewer.
	 */
	public void showSimilarityMatrix(String title, NonSymmetricSimilarityMatrix simMat) {
		DoubleSimilarityMatrixDataViewer viewer = new DoubleSimilarityMatrixDataViewer(this);
		viewer.adjustToMatrix(title, simMat, simMat);
		viewer.setVisible(true);
	}

	public void showSimilarityMatrix(String title, NonSymmetricSimilarityMatrix simMat, int[] rowOrder, int[] colOrder) {
		DoubleSimilarityMatrixDataViewer viewer = new DoubleSimilarityMatrixDataViewer(this);
		viewer.adjustToMatrix(title, simMat, simMat, rowOrder, colOrder);
		viewer.setVisible(true);
	}

	public String getActiveData() {
		return _activeData;
	}

	/**
	 * Makes the named matrix data (or none, for null) the one the viewers show.
	 */
	public void setActiveMatrixData(String name) {
		_activeData = name;
		_dataViewer.adjustToDataMatrix(name == null ? null : _applic.getMatrixData(name));
		if (name != null)
			_attribColorDialog.adjustToDataMatrix(_applic.getMatrixData(name));
		_menuBar.refreshDataOpts();
	}

	/**
	 * Follows the analyzer's active module set: its modules are listed and the frames of the
	 * previous set are closed.
	 */
	public void adjustToActiveModuleSet() {
		ModuleSet sm = _applic.getActiveModuleSet();
		closeAllFrames();
		if (_listenedSet != null)
			_listenedSet.removeSubsetListener(_infoPane);
		_listenedSet = sm;
		if (sm != null) {
			sm.addSubsetListener(_infoPane);
			_infoPane.adjustToSubsetManager(sm);
		}
	}

	public void adjustToAnnotatedGenome(SysbioAnnotatedGenome annotatedGenome) {
		_positionsViewer.adjustToAnnotatedGenome(annotatedGenome);
	}

	/**
	 * The profiles viewer reads the analyzer's profiles (the given ones) itself, so a shown viewer
	 * only reloads.
	 */
	public void adjustToPhylogenyDB(ProfileTreeAdapter pta) {
		if (_profilesViewer.isVisible())
			_profilesViewer.setVisible(true);
	}

	public void updateSupportedSubsetAttributes() {
		_infoPane.updateSupportedSubsetAttributes();
	}

	public void setAnnotationDBs(AnnotationDBManager annots) {
		_infoPane.setAnnotationDBs(annots);
	}

	public ModuleList getSubsetList() {
		return _infoPane.getSubsetList();
	}

	public InteractingSubsetDataViewer getInteractingSubsetDataViewer() {
		return _dataViewer;
	}

	public InteractingSubsetPositionsViewer getInteractingSubsetPositionsViewer() {
		return _positionsViewer;
	}

	public PhylogeneticProfilesViewer getPhylogeneticProfilesViewer() {
		return _profilesViewer;
	}

	public AttributeColorHandler getAttributeColorHandler() {
		return _attribColorHandler;
	}

	public AttributeColorSelectionDialog getAttributeColorSelectionDialog() {
		return _attribColorDialog;
	}

	// The option menus are rebuilt by the menu bar, the module-set chooser by the tool bar.
	public void refreshDataOpts() {
		_menuBar.refreshDataOpts();
	}

	public void refreshNetworkOpts() {
		_menuBar.refreshNetworkOpts();
	}

	public void refreshWeightOpts() {
		_menuBar.refreshWeightOpts();
	}

	public void refreshBGSetOpts() {
		_menuBar.refreshBGSetOpts();
	}

	public void refreshAnnotationDBs() {
		_menuBar.refreshAnnotationDBs();
		_menuBar.refreshPValOpts();
	}

	public void refreshSubsetManagers() {
		_toolBar.refreshSubsetManagers();
	}

	/**
	 * Selections in the module list open the module; selections in the annotation, element and
	 * source lists mark the selected module.
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		String prop = evt.getPropertyName();
		if (ModuleList.SUBSET_SELECTED.equals(prop)) {
			showModule((Module)evt.getNewValue());
			return;
		}
		if (_selectedModule == null || evt.getNewValue() == null)
			return;
		if (FunctionsList.FUNCTION_SELECTED.equals(prop))
			_selectedModule.setActiveEnrichment(evt.getNewValue().toString());
		else if (AnnotationList.ANNOTATION_SELECTED.equals(prop))
			_selectedModule.setActiveAnnotation(evt.getNewValue().toString());
		else if (PromotersList.TF_SELECTED.equals(prop))
			_selectedModule.setActiveTF(evt.getNewValue().toString());
		else if (DomainsList.DOMAIN_SELECTED.equals(prop))
			_selectedModule.setActiveDomain((DomainData)evt.getNewValue());
		else if (InteractionSourceList.INTERACTION_SOURCE_SELECTED.equals(prop))
			_selectedModule.setActiveInteractionSources((Set<InteractionSource>)evt.getNewValue());
		else if (InteractionSourceList.INTERACTION_SOURCE_VISIBLE.equals(prop))
			_selectedModule.setInteractionSourcesVisible((Set<InteractionSource>)evt.getNewValue(),
					((Boolean)evt.getOldValue()).booleanValue());
		else
			return;
		repaintFrame(_selectedModule);
	}

	private void repaintFrame(Module is) {
		if (_frames.containsKey(is))
			_frames.get(is).repaint();
	}

	/**
	 * Turns attribute colouring on or off in every open frame.
	 */
	public void colorSettingsChanged() {
		for (InteractionsFrame frame : _frames.values()) {
			frame.setConditionsViewEnabled(_attribColorHandler.isColoringEnabled());
			frame.repaint();
		}
	}

	/**
	 * Activating a frame points the panes and viewers at its module; closing it forgets it.
	 */
	private class FrameListener extends InternalFrameAdapter {
		public void internalFrameActivated(InternalFrameEvent e) {
			adjustToModule(((InteractionsFrame)e.getInternalFrame()).getModule());
		}

		public void internalFrameClosed(InternalFrameEvent e) {
			InteractionsFrame frame = (InteractionsFrame)e.getInternalFrame();
			_frames.remove(frame.getModule());
			_propHandler.unmanageIPFrame(frame);
			_menuBar.unmanageInteractionsFrame(frame);
		}
	}
}
