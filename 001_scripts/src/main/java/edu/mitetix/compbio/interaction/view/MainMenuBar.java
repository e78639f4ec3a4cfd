/*
 * Builds the application's menu bar from the actions of the SubsetAnalyzer's ActionsHandler,
 * grouping related actions into submenus whose header actions go through ActionsHandler.addAction
 * together with a list of AvailabilityFlag values. Several submenus hold radio-button choices:
 * active network, data set, annotation database, background set, p-value threshold and weights.
 * The refresh methods rebuild these from the analyzer's current state, each clearing its submenu,
 * adding one item per entry to a fresh ButtonGroup and checking the current entry. The constructor
 * creates those submenus before calling the refresh methods, then ends with relayMenus, which
 * installs the top-level menus.
 */
package edu.mitetix.compbio.interaction.view;

import edu.mitetix.compbio.annot.go.GoNamespace;
import edu.mitetix.compbio.interaction.analyzer.ActionsHandler;
import edu.mitetix.compbio.interaction.analyzer.ActionsHandler.AvailabilityFlag;
import edu.mitetix.compbio.interaction.analyzer.MatisseMode;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.operation.expression.CalculateCorrelationSignificance;
import edu.mitetix.compbio.stat.MultipleTestingCorrection;

import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JRadioButtonMenuItem;

class MainMenuBar extends JMenuBar {
	
	/**
	 * The analyzer whose maps and active selections the refresh methods read and the radio items
	 * change.
	 */
	SubsetAnalyzer _applic;
	
	/**
	 * Top-level menus are held in fields so relayMenus can add them again after removeAll.
	 */
	private JMenu	mFile, mNetwork, mExpress, mModuleSet, mModule,
	mAttributes, mAnnotation, mWeights, mLayout, mExternal,
	mCompareModuleSets, mPositions, mHelp;
	
	/**
	 * Radio-choice submenus that the refresh methods empty and refill; each header comes from a
	 * no-op action passed through addAction.
	 */
	private JMenu dataOpts;
	private JMenu netOpts;
	private JMenu dbsOpts;
	private JMenu bgsOpts;
	private JMenu pvalOpts;
	private JMenu weightsOpts;

	private ActionsHandler _ah;
	
	/**
	 * The handler is fetched first because every menu below takes its actions and icons from it.
	 */
	public MainMenuBar(SubsetAnalyzer applic) {
		super();
		_applic = applic;
		_ah = applic.getActionsHandler();

		// File
		mFile = new JMenu("File");
		mFile.add(_ah.getLoadSession());
		mFile.add(_ah.getSaveSession());
		mFile.addSeparator();
		mFile.add(_applic.getCloseAction());

		// Network
		mNetwork = new JMenu("Network");
		// The grouped actions appear in array order inside a new submenu; this call passes an
		// empty flag array, while most neighbouring submenus pass the flags they are tied to.
		buildArraySubmenu(mNetwork, new Action[] {_ah.getLoadNetworkTabDelimited(), _ah.getLoadNetworkBinary()},
				"Load network", _ah.getOpenImage(), new AvailabilityFlag[0]);
		mNetwork.add(_ah.getImportNetwork());
		mNetwork.add(_ah.getLoadInteractionConfidences());
		buildArraySubmenu(mNetwork, _ah.getSaveInteractionMap(), "Save network", _ah.getSaveImage(),
				new AvailabilityFlag[] {AvailabilityFlag.NETWORK_AVAILABLE});
		mNetwork.add(_ah.getUpdateInteractorSymbols());
		mNetwork.addSeparator();
		// The header's actionPerformed does nothing; JMenu takes its text, icon and enabled state
		// from the action that addAction returns, and refreshNetworkOpts adds the items later.
		netOpts = new JMenu(_ah.addAction(new AbstractAction("Active network", _ah.getResetImage()) {
			public void actionPerformed(ActionEvent e) {
			}
		}, new AvailabilityFlag[] {AvailabilityFlag.NETWORK_AVAILABLE}));
		mNetwork.add(netOpts);
		mNetwork.addSeparator();
		mNetwork.add(_ah.getShowInteractorSummary());
		mNetwork.add(_ah.getShowInteractionSourceSummary());
		mNetwork.add(_ah.getShowInteractionTypeSummary());
		buildArraySubmenu(mNetwork, _ah.getShowInteractionTypeUseInModuleSetSummary(), "Interaction type use in module set",
				_ah.getTableImage(), new AvailabilityFlag[] {AvailabilityFlag.NETWORK_AVAILABLE, AvailabilityFlag.MODULESET_SELECTED});

		// Expression
		mExpress = new JMenu("Expression");
		dataOpts = new JMenu(_ah.addAction(new AbstractAction("Active data set", _ah.getResetImage()) {
			public void actionPerformed(ActionEvent e) {
			}
		}, new AvailabilityFlag[] {AvailabilityFlag.EXPRESSION_AVAILABLE}));
		mExpress.add(dataOpts);
		buildArraySubmenu(mExpress, _ah.getSaveExpressionData(), "Save expression data", _ah.getSaveImage(),
				new AvailabilityFlag[] {AvailabilityFlag.EXPRESSION_AVAILABLE});
		mExpress.addSeparator();
		mExpress.add(_ah.getStandardizeDataMatrix());
		buildArraySubmenu(mExpress, _ah.getEstimateMissingValues(), "Estimate missing values", _ah.getEditImage(),
				new AvailabilityFlag[] {AvailabilityFlag.EXPRESSION_AVAILABLE});
		mExpress.add(_ah.getUpdateExpressionDatasetSymbols());
		mExpress.add(_ah.getDefineSampleAttributes());
		mExpress.addSeparator();
		buildArraySubmenu(mExpress, _ah.getShowSampleSimilarity(), "Show sample similarity", _ah.getMatrixImage(),
				new AvailabilityFlag[] {AvailabilityFlag.EXPRESSION_AVAILABLE});

		// Module set
		mModuleSet = new JMenu("Module set");
		mModuleSet.add(_ah.getFindModules());
		buildArraySubmenu(mModuleSet, new Action[] {_ah.getCreateNewModuleSet(), _ah.getLoadModuleSet(),
				_ah.getLoadClusteringSolutions(), _ah.getLoadSAMBASolutions()},
				"New module set", _ah.getNewImage(), new AvailabilityFlag[] {AvailabilityFlag.NETWORK_AVAILABLE});
		buildArraySubmenu(mModuleSet, new Action[] {_ah.getSaveModuleSet(), _ah.getSaveModulesMultipleFiles(),
				_ah.getSaveModulesMultipleFilesHTML(), _ah.getExportModuleSet()},
				"Save module set", _ah.getSaveImage(), new AvailabilityFlag[] {AvailabilityFlag.MODULESET_SELECTED});
		mModuleSet.add(_ah.getSaveModuleSets());
		mModuleSet.add(_ah.getRenameModuleSet());
		mModuleSet.add(_ah.getRemoveModuleSet());
		mModuleSet.add(_ah.getFilterModuleSet());
		mModuleSet.addSeparator();
		mModuleSet.add(_ah.getShowSummary());
		mModuleSet.add(_ah.getShowModuleSetSummary());
		mModuleSet.add(_ah.getCalculateSubsetOverlap());
		mModuleSet.add(_ah.getCalculateFractionOfFrontNodes());
		buildArraySubmenu(mModuleSet, _ah.getCalculateSubgraphCoefficients(), "Graph coefficients", _ah.getTableImage(),
				new AvailabilityFlag[] {AvailabilityFlag.NETWORK_AVAILABLE, AvailabilityFlag.MODULESET_SELECTED});
		mModuleSet.addSeparator();
		// One flag array shared by every submenu below that needs both expression data and a
		// selected module set.
		AvailabilityFlag[] expSet = new AvailabilityFlag[] {AvailabilityFlag.EXPRESSION_AVAILABLE, AvailabilityFlag.MODULESET_SELECTED};
		buildArraySubmenu(mModuleSet, _ah.getCalculateIntraModuleCorrelations(), "Intra-module correlations",
				_ah.getTableImage(), expSet);
		buildArraySubmenu(mModuleSet, _ah.getCalculatePatternCorrelationsBetweenSubsets(), "Correlations between modules",
				_ah.getMatrixImage(), expSet);
		buildArraySubmenu(mModuleSet, _ah.getCalculateBackgroundCorrelations(), "Background correlations",
				_ah.getTableImage(), expSet);
		// The returned submenu is kept so the iteration-count choices can be appended after its
		// operations.
		JMenu signifMenu = buildArraySubmenu(mModuleSet, _ah.getCalculateCorrelationSignificance(), "Correlation significance",
				_ah.getTableImage(), expSet);
		JMenu iterMenu = new JMenu("Iterations");
		ButtonGroup iterGroup = new ButtonGroup();
		// Each radio item wraps an IterationCountMenuItem holding the same operation array, so
		// choosing 10000 sets that count on every correlation-significance operation, and the
		// ButtonGroup keeps a single item checked.
		int[] counts = {100, 1000, 10000};
		for (int k = 0; k < counts.length; ++k) {
			JRadioButtonMenuItem item = new JRadioButtonMenuItem(
					new IterationCountMenuItem(_ah.getCalculateCorrelationSignificance(), counts[k]));
			// 1000 is the operations' own default.
			item.setSelected(counts[k] == 1000);
			// setSelected only marks the item and fires no action event, so no count is sent to
			// the operations at start-up.
			iterGroup.add(item);
			iterMenu.add(item);
		}
		signifMenu.addSeparator();
		signifMenu.add(iterMenu);

		// Module
		mModule = new JMenu("Module");
		buildArraySubmenu(mModule, new Action[] {_ah.getCreateModuleFromIntersection(), _ah.getCreateModuleFromUnion(),
				_ah.getCreateModuleFromSubtraction(), _ah.getImportModule()},
				"Create module", _ah.getNewImage(), new AvailabilityFlag[] {AvailabilityFlag.MODULESET_SELECTED});
		mModule.add(_ah.getRenameSubset());
		mModule.add(_ah.getRemoveModule());
		buildArraySubmenu(mModule, _ah.getExportSubset(), "Export module", _ah.getSaveImage(),
				new AvailabilityFlag[] {AvailabilityFlag.MODULESET_SELECTED});
		mModule.addSeparator();
		buildArraySubmenu(mModule, _ah.getShowSubsetPatternCorrelations(), "Show gene correlations", _ah.getMatrixImage(), expSet);
		mModule.add(_ah.getShowGenesVsProperties());
		mModule.add(_ah.getShowGenesVsAnnots());
		buildArraySubmenu(mModule, _ah.getShowGenesVsEnrichments(), "Show genes vs. enrichments", _ah.getMatrixImage(),
				new AvailabilityFlag[] {AvailabilityFlag.MODULESET_SELECTED});
		mModule.add(_ah.getShowAnnotationsInModule());

		// Annotation
		mAnnotation = new JMenu("Annotation");
		buildArraySubmenu(mAnnotation, new Action[] {_ah.getLoadLocalAnnotationDB(), _ah.getLoadRemoteAnnotationDB()},
				"Load annotation database", _ah.getOpenImage(), new AvailabilityFlag[0]);
		mAnnotation.add(_ah.getAddAnnotationSet());
		buildArraySubmenu(mAnnotation, _ah.getSaveAnnotationSets(), "Save annotation sets", _ah.getSaveImage(),
				new AvailabilityFlag[] {AvailabilityFlag.ANNOTATIONS_AVAILABLE});
		mAnnotation.add(_ah.getWriteCytoscapeNodeAttributes());
		mAnnotation.add(_ah.getShowAnnotationDBSummary());
		dbsOpts = new JMenu(_ah.addAction(new AbstractAction("Active annotation database", _ah.getResetImage()) {
			public void actionPerformed(ActionEvent e) {
			}
		}, new AvailabilityFlag[] {AvailabilityFlag.ANNOTATIONS_AVAILABLE}));
		mAnnotation.add(dbsOpts);
		mAnnotation.addSeparator();
		AvailabilityFlag[] annotSet = new AvailabilityFlag[] {AvailabilityFlag.ANNOTATIONS_AVAILABLE, AvailabilityFlag.MODULESET_SELECTED};
		buildArraySubmenu(mAnnotation, _ah.getCalculateAnnotationEnrichment(), "Calculate enrichment", _ah.getFindImage(), annotSet);
		mAnnotation.add(_ah.getCalculateSingleTermEnrichment());
		mAnnotation.add(_ah.getCalculateLowestAnnotationPvalue());
		buildArraySubmenu(mAnnotation, _ah.getShowEnrichmentSummary(), "Show enrichment summary", _ah.getTableImage(),
				new AvailabilityFlag[] {AvailabilityFlag.MODULESET_SELECTED});
		buildArraySubmenu(mAnnotation, _ah.getShowSubsetVsEnrichment(), "Show modules vs. enrichments", _ah.getMatrixImage(),
				new AvailabilityFlag[] {AvailabilityFlag.MODULESET_SELECTED});
		mAnnotation.addSeparator();
		AvailabilityFlag[] ontSet = new AvailabilityFlag[] {AvailabilityFlag.ONTOLOGY_AVAILABLE, AvailabilityFlag.MODULESET_SELECTED};
		buildArraySubmenu(mAnnotation, _ah.getCalculateAverageFunctionSimilarity(), "Average functional similarity",
				_ah.getTableImage(), ontSet);
		buildArraySubmenu(mAnnotation, _ah.getCalculateIntraSubsetFunctionalCorrelations(), "Intra-module functional correlations",
				_ah.getTableImage(), ontSet);
		buildArraySubmenu(mAnnotation, _ah.getCalculateInterSubsetFunctionalCorrelations(), "Functional correlations between modules",
				_ah.getMatrixImage(), ontSet);
		buildArraySubmenu(mAnnotation, _ah.getShowSubsetFunctionalSimilarities(), "Show functional similarities in module",
				_ah.getMatrixImage(), ontSet);
		mAnnotation.addSeparator();
		bgsOpts = new JMenu(_ah.addAction(new AbstractAction("Background set", _ah.getResetImage()) {
			public void actionPerformed(ActionEvent e) {
			}
		}, new AvailabilityFlag[0]));
		mAnnotation.add(bgsOpts);
		mAnnotation.add(_ah.getLoadBackgroundSet());
		mAnnotation.add(_ah.getSaveBackgroundSet());
		pvalOpts = new JMenu(_ah.addAction(new AbstractAction("P-value threshold", _ah.getResetImage()) {
			public void actionPerformed(ActionEvent e) {
			}
		}, new AvailabilityFlag[] {AvailabilityFlag.ANNOTATIONS_AVAILABLE}));
		mAnnotation.add(pvalOpts);
		// The correction and GO namespace submenus are built once here, and their items are not
		// recreated later in this class.
		mAnnotation.add(initCorrectOpts());
		mAnnotation.add(initGoOpts());

		// Attributes
		mAttributes = new JMenu("Attributes");
		mAttributes.add(_ah.getShowModuleAttributesSummary());
		mAttributes.add(_ah.getPlot2Attributes());
		mAttributes.add(_ah.getShowAttributeCorrelationSummary());
		mAttributes.add(_ah.getSplitModuleSetByNodeAttributes());
		mAttributes.addSeparator();
		buildArraySubmenu(mAttributes, _ah.getCalculateAllPatternDescriptors(), "Gene pattern descriptors", _ah.getTableImage(), expSet);
		buildArraySubmenu(mAttributes, _ah.getCalculateAveragePatternDescriptors(), "Module average pattern descriptors",
				_ah.getTableImage(), expSet);
		buildArraySubmenu(mAttributes, _ah.getCalculateIntraPropertyCorrelations(), "Correlations within a node attribute",
				_ah.getTableImage(), expSet);
		buildArraySubmenu(mAttributes, _ah.getCalculateInterPropertyCorrelations(), "Correlations between node attributes",
				_ah.getTableImage(), expSet);

		// Weights
		mWeights = new JMenu("Weights");
		weightsOpts = new JMenu(_ah.addAction(new AbstractAction("Active weights", _ah.getResetImage()) {
			public void actionPerformed(ActionEvent e) {
			}
		}, new AvailabilityFlag[] {AvailabilityFlag.WEIGHTS_AVAILABLE}));
		mWeights.add(weightsOpts);
		mWeights.add(_ah.getSaveWeights());
		mWeights.addSeparator();
		mWeights.add(_ah.getCalculateAverageCustomScore());
		mWeights.add(_ah.getCalculateCustomScoreSignificance());
		mWeights.add(_ah.getCalculateCustomWeightAverageSignificance());
		mWeights.add(_ah.getCalculateMaximumNumberOfMissingValues());
		mWeights.add(_ah.getCalculateSubsetAverageCustomScore());
		mWeights.add(_ah.getCalculateSubsetCustomWeightsAverage());
		mWeights.add(_ah.getCalculateSubsetTotalCustomScore());
		mWeights.addSeparator();
		AvailabilityFlag[] weightSet = new AvailabilityFlag[] {AvailabilityFlag.WEIGHTS_AVAILABLE, AvailabilityFlag.MODULESET_SELECTED};
		mWeights.add(_ah.getShowAllCustomWeights());
		mWeights.add(_ah.getShowSingleSubsetCustomWeights());
		mWeights.add(_ah.getShowSingleSubsetPriors());
		buildArraySubmenu(mWeights, _ah.getShowInterSubsetWeights(), "Show weights between modules", _ah.getMatrixImage(), weightSet);
		mWeights.add(_ah.getPlot2WeightsInSubset());
		mWeights.add(_ah.getPlotCustomScoreDensities());
		buildArraySubmenu(mWeights, _ah.getPlotSimsVsWeights(), "Plot similarities vs. weights", _ah.getPlotImage(), weightSet);
		mWeights.add(_ah.getPlotVarianceVsRegs());

		// External
		mExternal = new JMenu("External");
		buildArraySubmenu(mExternal, _ah.getExecuteTango(), "Execute TANGO", _ah.getFindImage(), annotSet);
		mExternal.add(_ah.getExecutePrima());
		mExternal.add(_ah.getViewPathwayInKEGG());

		// Compare module sets
		mCompareModuleSets = new JMenu("Compare module sets");
		AvailabilityFlag[] multi = new AvailabilityFlag[] {AvailabilityFlag.MULTIPLE_MODULESETS_AVAILABLE};
		AvailabilityFlag[] expMulti = new AvailabilityFlag[] {AvailabilityFlag.EXPRESSION_AVAILABLE, AvailabilityFlag.MULTIPLE_MODULESETS_AVAILABLE};
		mCompareModuleSets.add(_ah.getShowModuleSetComparisonSummary());
		mCompareModuleSets.add(_ah.getCalculateMaximalOverlapBetweenAllModuleSets());
		mCompareModuleSets.add(_ah.getCalculateSubsetOverlapBetweenModuleSets());
		buildArraySubmenu(mCompareModuleSets, _ah.getCalculateSubsetCorrelationsBetweenModuleSets(), "Module correlations",
				_ah.getMatrixImage(), expMulti);
		buildArraySubmenu(mCompareModuleSets, _ah.getPlotEnrichmentBetweenModuleSets(), "Plot enrichment", _ah.getPlotImage(), multi);
		buildArraySubmenu(mCompareModuleSets, _ah.getShowEnrichmentDifferencesBetweenModuleSets(), "Enrichment differences",
				_ah.getTableImage(), multi);
		buildArraySubmenu(mCompareModuleSets, _ah.getSaveAccumulatedInterModulePlot(), "Accumulated enrichment plot",
				_ah.getPlotImage(), new AvailabilityFlag[] {AvailabilityFlag.ANNOTATIONS_AVAILABLE, AvailabilityFlag.MULTIPLE_MODULESETS_AVAILABLE});
		buildArraySubmenu(mCompareModuleSets, _ah.getSaveAccumulatedInterModuleSimilarity(), "Accumulated similarity plot",
				_ah.getPlotImage(), expMulti);

		// Positions
		mPositions = new JMenu("Positions");
		mPositions.add(_ah.getLoadDefaultPositions());
		// add returns the new JMenuItem, whose label is replaced on this item only; the action's
		// own name stays as it was for the toolbar and other components.
		mPositions.add(_ah.getShowCaryoscopeFrame()).setText("Show gene positions");

		// Layout: its actions (auto layout, align, distribute) do not exist, so the menu stays empty.
		mLayout = new JMenu("Layout");
		mLayout.setEnabled(false);

		// Help
		mHelp = new JMenu("Help");
		mHelp.add(_ah.getShowHelpManual());
		mHelp.add(_ah.getShowHelpAboutDialog());

		// Fills the option submenus from the analyzer's current state before the bar is laid out;
		// each refresh relies on its submenu field set above.
		refreshNetworkOpts();
		refreshDataOpts();
		refreshAnnotationDBs();
		refreshBGSetOpts();
		refreshPValOpts();
		refreshWeightOpts();
		relayMenus();
	}
	
	/**
	 * Clears the bar and adds the menus in a fixed order, inserting the five advanced menus
	 * between Annotation and Layout only when MatisseMode.isAdvanced() is true. revalidate and
	 * repaint make the rebuilt bar appear at once.
	 */
	private void relayMenus() {
		removeAll();
		add(mFile);
		add(mNetwork);
		add(mExpress);
		add(mModuleSet);
		add(mModule);
		add(mAnnotation);
		if (MatisseMode.isAdvanced()) {
			add(mAttributes);
			add(mWeights);
			add(mExternal);
			add(mCompareModuleSets);
			add(mPositions);
		}
		add(mLayout);
		add(mHelp);
		revalidate();
		repaint();
	}
	
	/**
	 * Creates a submenu headed by a no-op action named str with icon, registered through addAction
	 * with flags. It adds the actions in array order, attaches the submenu to parent and returns
	 * it so callers can add more items. An empty actions array gives an empty submenu.
	 */
	private JMenu buildArraySubmenu(JMenu parent, Action[] actions, String str, ImageIcon icon, AvailabilityFlag[] flags) {
		
		JMenu newMenu = new JMenu(_ah.addAction(new AbstractAction(str, icon){
			public void actionPerformed(ActionEvent e) {
			}
		}, flags ));
		for(int k=0;k<actions.length;++k) {
			newMenu.add(actions[k]);
		}
		parent.add(newMenu);
		return newMenu;
	}
	
	public void manageInteractionsFrame(InteractionsFrame frame) {
	}
	
	public void unmanageInteractionsFrame(InteractionsFrame frame) {
	}

	/**
	 * Builds the multiple-testing correction choices as two radio items in one group; neither is
	 * marked selected here.
	 */
	private JMenu initCorrectOpts() {
		JMenu correctOpts = new JMenu(_ah.addAction(new AbstractAction("Multiple testing correction", _ah.getResetImage()){
			public void actionPerformed(ActionEvent e) {				
			}
			
		},new AvailabilityFlag[]{
				AvailabilityFlag.ANNOTATIONS_AVAILABLE
		}));
		// GROUP
		ButtonGroup correctGroup = new ButtonGroup();
		MultipleTestingCorrectionItem noItem =  new MultipleTestingCorrectionItem(_applic, MultipleTestingCorrection.NO_CORRECTION);
		MultipleTestingCorrectionItem bonfItem =  new MultipleTestingCorrectionItem(_applic, MultipleTestingCorrection.BONFERRONI_CORRECTION);
		
		correctGroup.add(noItem);
		correctGroup.add(bonfItem);
		
		correctOpts.add(noItem);
		correctOpts.add(bonfItem);
		
		return correctOpts;
	}
	
	/**
	 * Offers the three GO namespaces in one group and marks biological process, but setSelected
	 * fires no action, so setGoNamespace runs only when the user picks an item.
	 */
	private JMenu initGoOpts() {
		JMenu goOpts = new JMenu(_ah.addAction(new AbstractAction("Switch GO ontology", _ah.getResetImage()){
			public void actionPerformed(ActionEvent e) {			
			}
			
		},new AvailabilityFlag[]{
				AvailabilityFlag.ONTOLOGY_AVAILABLE
		}));
		// GROUP
		ButtonGroup goGroup = new ButtonGroup();
		GONamespaceSelectionItem bpItem = new GONamespaceSelectionItem(_applic,GoNamespace.BIOLOGICAL_PROCESS);
		GONamespaceSelectionItem mfItem = new GONamespaceSelectionItem(_applic,GoNamespace.MOLECULAR_FUNCTION);
		GONamespaceSelectionItem ccItem = new GONamespaceSelectionItem(_applic,GoNamespace.CELLULAR_COMPONENT);
		
		goGroup.add(bpItem);
		goGroup.add(mfItem);
		goGroup.add(ccItem);
		
		goOpts.add(bpItem);
		goOpts.add(mfItem);
		goOpts.add(ccItem);
		
		bpItem.setSelected(true);
		
		return goOpts;
	}

	/**
	 * Rebuilds six fixed threshold choices from 0.001 to 1, each labelled with String.valueOf of
	 * its float, such as "0.05". The current threshold is checked only on an exact match, and no
	 * item is checked while there are no annotation databases.
	 */
	public void refreshPValOpts() {
		pvalOpts.removeAll();
		
		ButtonGroup pvalGroup = new ButtonGroup();		
		
		float[] pvals ={0.001f, 0.01f, 0.05f, 0.1f, 0.5f, 1};
		for(int k=0;k<pvals.length;++k) {
			// A final copy made on each pass lets every anonymous action capture its own
			// threshold.
			final float pval = pvals[k];
			JRadioButtonMenuItem item = new JRadioButtonMenuItem(new AbstractAction(String.valueOf(pval)) {
				public void actionPerformed(ActionEvent e) {
					// The setter is skipped when the chosen value is already the threshold.
					if (_applic.getAnnotationDBs().getPValueThreshold() != pval) 
					_applic.getAnnotationDBs().setPValueThreshold(pval);
				}
			});
			
			if(_applic.getAnnotationDBs()!=null &&_applic.getAnnotationDBs().getPValueThreshold() == pval)
				item.setSelected(true);
			pvalOpts.add(item);
			pvalGroup.add(item);
		}
	}

	/**
	 * One item per background set, labelled with its name and size, so a set of 250 entries reads
	 * "name (250)". Keys are cast to String and values to Collection, so other types in the map
	 * throw ClassCastException.
	 */
	public void refreshBGSetOpts() {
		bgsOpts.removeAll();

		ButtonGroup bgGroup = new ButtonGroup();
		Iterator i = _applic.getAvailableBGSets().keySet().iterator();
		while(i.hasNext()) {
			final String title = (String)i.next();
			final Collection bgSet = (Collection)_applic.getAvailableBGSets().get(title);
			JRadioButtonMenuItem item = new JRadioButtonMenuItem(new AbstractAction(title+" ("+bgSet.size()+")") {
				public void actionPerformed(ActionEvent e) 
				{
					if (!_applic.getActiveBGSetName().equals(title))
						_applic.setActiveBGSetName(title);
				}
			});
			// The title is the receiver of equals, so a null active name leaves every item
			// unchecked.
			if (title.equals(_applic.getActiveBGSetName()))
				item.setSelected(true);
			bgsOpts.add(item);
			bgGroup.add(item);
		}
	}
	
	/**
	 * One item per matrix data title. Choosing an item makes that title the main window's active
	 * matrix data, unless no data is active yet or it already is the active data. The initial
	 * check mark follows the name of the analyzer's main matrix data.
	 */
	public void refreshDataOpts() {
		dataOpts.removeAll();

		ButtonGroup dataGroup = new ButtonGroup();
		Iterator<String> i = _applic.getMatrixDatas().keySet().iterator();
		while(i.hasNext()) {
			final String title = i.next();
			JRadioButtonMenuItem item = new JRadioButtonMenuItem(new AbstractAction(title) {
				public void actionPerformed(ActionEvent e) 
				{
					if ((_applic.getMainWindow().getActiveData() ==null) ||(! _applic.getMainWindow().getActiveData().equals(title))) {
						_applic.getMainWindow().setActiveMatrixData(title);
					}
				}
			});
			if (_applic.getMainMatrixData()!=null && title.equals(_applic.getMainMatrixData().getName()))
				item.setSelected(true);
			dataOpts.add(item);
			dataGroup.add(item);
		}
	}
	

	/**
	 * One item per interaction map name. Both the check mark and the action read
	 * getInteractionMap().getName(), so a current interaction map is expected whenever the map
	 * collection has entries.
	 */
	public void refreshNetworkOpts() {
		netOpts.removeAll();

		ButtonGroup netGroup = new ButtonGroup();
		Iterator<String> i = _applic.getInteractionMaps().keySet().iterator();
		while(i.hasNext()) {
			final String netName = i.next();
			JRadioButtonMenuItem item = new JRadioButtonMenuItem(new AbstractAction(netName) {
				public void actionPerformed(ActionEvent e) 
				{
					if (!_applic.getInteractionMap().getName().equals(netName)) {
						_applic.setActiveInteractionMap(netName);
					}				}
			});
			if (netName.equals(_applic.getInteractionMap().getName()))
				item.setSelected(true);
			netOpts.add(item);
			netGroup.add(item);
		}
	}
	
	/**
	 * The submenu is cleared before the null check, so it stays empty while there are no custom
	 * weights.
	 */
	public void refreshWeightOpts() {
		weightsOpts.removeAll();

		if(_applic.getActiveCustomWeights() == null)
			return;
		ButtonGroup weightsGroup = new ButtonGroup();
		Iterator i = _applic.getActiveCustomWeights().getWeightsMap().keySet().iterator();
		while(i.hasNext()) {
			final String title = (String)i.next();
			JRadioButtonMenuItem item = new JRadioButtonMenuItem(new AbstractAction(title) {
				public void actionPerformed(ActionEvent e) 
				{
					if (!_applic.getActiveCustomWeights().getActiveName().equals(title))
						_applic.getActiveCustomWeights().setActive(title);
				}
			});
			if (title.equals(_applic.getActiveCustomWeights().getActiveName()))
				item.setSelected(true);
			weightsOpts.add(item);
			weightsGroup.add(item);
		}
	}

	/**
	 * Each item reuses the database's own selection action from getSelectionAction(k), and the
	 * item whose index equals getActiveID is checked; without annotation databases the submenu
	 * stays empty.
	 */
	public void refreshAnnotationDBs() {
		dbsOpts.removeAll();

		ButtonGroup group = new ButtonGroup();
		if(_applic.getAnnotationDBs()!=null) {
			for(int k=0;k<_applic.getAnnotationDBs().size();++k) {
				JRadioButtonMenuItem item = new JRadioButtonMenuItem(_applic.getAnnotationDBs().getSelectionAction(k));
				if(k == _applic.getAnnotationDBs().getActiveID())
					item.setSelected(true);
				dbsOpts.add(item);
				group.add(item);
			}
		}
	}
	
	/**
	 * A radio item labelled with the correction's toString. Its action sets that correction on the
	 * analyzer's annotation databases, skipping the call when it is already in use.
	 */
	private class MultipleTestingCorrectionItem extends JRadioButtonMenuItem {
		public MultipleTestingCorrectionItem(SubsetAnalyzer applic,MultipleTestingCorrection correction) {
			super(new AbstractAction(correction.toString()) {
				public void actionPerformed(ActionEvent e)
				{
					if (_applic.getAnnotationDBs().getMultipleTestingCorrection() != correction)
					_applic.getAnnotationDBs().setMultipleTestingCorrection(correction);				}
			});
		}
	}
	
	/**
	 * A radio item whose action passes its namespace to setGoNamespace on every choice, without
	 * comparing it to the current namespace.
	 */
	private class GONamespaceSelectionItem extends JRadioButtonMenuItem {
		public GONamespaceSelectionItem(SubsetAnalyzer applic,GoNamespace namespace) {
			super(new AbstractAction(namespace.toString()) {
				public void actionPerformed(ActionEvent e)
				{
					applic.setGoNamespace(namespace);
				}
			});
		}
	}
	
	/**
	 * An Action that the constructor wraps in a JRadioButtonMenuItem, labelled with its count;
	 * each invocation sets that count on every operation in the array it was given.
	 */
	private class IterationCountMenuItem extends AbstractAction {

		/**
		 * The start value of 1000 is always replaced by the constructor argument.
		 */
		private int _count = 1000;
		private CalculateCorrelationSignificance[] _action = null;

		public IterationCountMenuItem(CalculateCorrelationSignificance[] action,
				int count) {
			super(String.valueOf(count));
			_count = count;
			_action = action;
		}

		public void actionPerformed(ActionEvent arg0) {

			for (int k = 0; k < _action.length; ++k)
				_action[k].setIterationCount(_count);
		}
	}
}
