/*
 * Builds every operation action of the analyzer once, pairs each with an array of availability
 * flags, and keeps each action enabled exactly while all its flags are set. The constructor
 * creates the actions group by group and passes each through addAction, which records its flags in
 * an insertion-ordered map and applies the current state at once. Later, enableProperty and
 * disableProperty change the one shared flag set and recheck every registered action. The getters
 * return single actions, or arrays holding one action per enum constant or option combination, for
 * the code that builds the interface.
 */
package edu.mitetix.compbio.interaction.analyzer;

import edu.mitetix.compbio.expression.PatternDescriptorType;
import edu.mitetix.compbio.expression.algo.CorrelationType;
import edu.mitetix.compbio.expression.algo.MissingValueEstimator;
import edu.mitetix.compbio.graph.algo.ClusteringCoefficient;
import edu.mitetix.compbio.graph.algo.ComponentCountCoefficient;
import edu.mitetix.compbio.graph.algo.Diameter;
import edu.mitetix.compbio.graph.algo.EdgeDensity;
import edu.mitetix.compbio.graph.algo.SubgraphCoefficient;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.algo.AverageShortestPathCoefficient;
import edu.mitetix.compbio.interaction.operation.CalculateFractionOfFrontNodes;
import edu.mitetix.compbio.interaction.operation.CalculateModuleOverlap;
import edu.mitetix.compbio.interaction.operation.CalculateSubgraphCoefficients;
import edu.mitetix.compbio.interaction.operation.CalculateSubsetOverlap;
import edu.mitetix.compbio.interaction.operation.CreateModuleFromIntersection;
import edu.mitetix.compbio.interaction.operation.CreateModuleFromSubtraction;
import edu.mitetix.compbio.interaction.operation.CreateModuleFromUnion;
import edu.mitetix.compbio.interaction.operation.FilterModuleSet;
import edu.mitetix.compbio.interaction.operation.FindModules;
import edu.mitetix.compbio.interaction.operation.Plot2Attributes;
import edu.mitetix.compbio.interaction.operation.RemoveModule;
import edu.mitetix.compbio.interaction.operation.RemoveModuleSet;
import edu.mitetix.compbio.interaction.operation.RenameSubset;
import edu.mitetix.compbio.interaction.operation.ShowAttributeColorSelection;
import edu.mitetix.compbio.interaction.operation.ShowAttributeCorrelationSummary;
import edu.mitetix.compbio.interaction.operation.ShowGenesVsAnnots;
import edu.mitetix.compbio.interaction.operation.ShowGenesVsEnrichments;
import edu.mitetix.compbio.interaction.operation.ShowGenesVsProperties;
import edu.mitetix.compbio.interaction.operation.ShowInteractionSourceSummary;
import edu.mitetix.compbio.interaction.operation.ShowInteractionTypeSummary;
import edu.mitetix.compbio.interaction.operation.ShowInteractionTypeUseInModuleSetSummary;
import edu.mitetix.compbio.interaction.operation.ShowInteractorSummary;
import edu.mitetix.compbio.interaction.operation.ShowModuleAttributesSummary;
import edu.mitetix.compbio.interaction.operation.ShowModuleSetComparisonSummary;
import edu.mitetix.compbio.interaction.operation.ShowModuleSetSummary;
import edu.mitetix.compbio.interaction.operation.ShowPhylogeneticProfilesMatrix;
import edu.mitetix.compbio.interaction.operation.ShowSummary;
import edu.mitetix.compbio.interaction.operation.SplitModuleSetByNodeAttributes;
import edu.mitetix.compbio.interaction.operation.annot.AddAnnotationSet;
import edu.mitetix.compbio.interaction.operation.annot.CalculateAnnotationEnrichment;
import edu.mitetix.compbio.interaction.operation.annot.CalculateAverageFunctionSimilarity;
import edu.mitetix.compbio.interaction.operation.annot.CalculateInterSubsetFunctionalCorrelations;
import edu.mitetix.compbio.interaction.operation.annot.CalculateIntraSubsetFunctionalCorrelations;
import edu.mitetix.compbio.interaction.operation.annot.CalculateLowestAnnotationPvalue;
import edu.mitetix.compbio.interaction.operation.annot.CalculateSingleTermEnrichment;
import edu.mitetix.compbio.interaction.operation.annot.ExecutePrima;
import edu.mitetix.compbio.interaction.operation.annot.ExecuteTango;
import edu.mitetix.compbio.interaction.operation.annot.LoadBackgroundSet;
import edu.mitetix.compbio.interaction.operation.annot.LoadLocalAnnotationDB;
import edu.mitetix.compbio.interaction.operation.annot.LoadRemoteAnnotationDB;
import edu.mitetix.compbio.interaction.operation.annot.SaveAnnotationSets;
import edu.mitetix.compbio.interaction.operation.annot.SaveBackgroundSet;
import edu.mitetix.compbio.interaction.operation.annot.ShowAnnotationDBSummary;
import edu.mitetix.compbio.interaction.operation.annot.ShowAnnotationsInModule;
import edu.mitetix.compbio.interaction.operation.annot.ShowEnrichmentSummary;
import edu.mitetix.compbio.interaction.operation.annot.ShowSubsetFunctionalSimilarities;
import edu.mitetix.compbio.interaction.operation.annot.ShowSubsetVsEnrichment;
import edu.mitetix.compbio.interaction.operation.annot.WriteCytoscapeNodeAttributes;
import edu.mitetix.compbio.interaction.operation.expression.CalculateAllPatternDescriptors;
import edu.mitetix.compbio.interaction.operation.expression.CalculateAveragePatternDescriptors;
import edu.mitetix.compbio.interaction.operation.expression.CalculateBackgroundCorrelations;
import edu.mitetix.compbio.interaction.operation.expression.CalculateCorrelationSignificance;
import edu.mitetix.compbio.interaction.operation.expression.CalculateInterPropertyCorrelations;
import edu.mitetix.compbio.interaction.operation.expression.CalculateIntraModuleCorrelations;
import edu.mitetix.compbio.interaction.operation.expression.CalculateIntraPropertyCorrelations;
import edu.mitetix.compbio.interaction.operation.expression.CalculatePatternCorrelationsBetweenSubsets;
import edu.mitetix.compbio.interaction.operation.expression.DefineSampleAttributes;
import edu.mitetix.compbio.interaction.operation.expression.EstimateMissingValues;
import edu.mitetix.compbio.interaction.operation.expression.ShowSampleSimilarity;
import edu.mitetix.compbio.interaction.operation.expression.ShowSubsetPatternCorrelations;
import edu.mitetix.compbio.interaction.operation.expression.StandardizeDataMatrix;
import edu.mitetix.compbio.interaction.operation.expression.UpdateExpressionDatasetSymbols;
import edu.mitetix.compbio.interaction.operation.external.ViewPathwayInKEGG;
import edu.mitetix.compbio.interaction.operation.geneorder.ShowCaryoscopeFrame;
import edu.mitetix.compbio.interaction.operation.help.ShowHelpAboutDialog;
import edu.mitetix.compbio.interaction.operation.help.ShowHelpManual;
import edu.mitetix.compbio.interaction.operation.inter.CalculateMaximalOverlapBetweenAllModuleSets;
import edu.mitetix.compbio.interaction.operation.inter.CalculateSubsetCorrelationsBetweenModuleSets;
import edu.mitetix.compbio.interaction.operation.inter.CalculateSubsetOverlapBetweenModuleSets;
import edu.mitetix.compbio.interaction.operation.inter.PlotEnrichmentBetweenModuleSets;
import edu.mitetix.compbio.interaction.operation.inter.SaveAccumulatedInterModulePlot;
import edu.mitetix.compbio.interaction.operation.inter.SaveAccumulatedInterModuleSimilarity;
import edu.mitetix.compbio.interaction.operation.inter.ShowEnrichmentDifferencesBetweenModuleSets;
import edu.mitetix.compbio.interaction.operation.io.ExportModuleSet;
import edu.mitetix.compbio.interaction.operation.io.ExportSubset;
import edu.mitetix.compbio.interaction.operation.io.ImportModule;
import edu.mitetix.compbio.interaction.operation.io.LoadClusteringSolutions;
import edu.mitetix.compbio.interaction.operation.io.LoadModuleSet;
import edu.mitetix.compbio.interaction.operation.io.LoadSAMBASolutions;
import edu.mitetix.compbio.interaction.operation.io.LoadSession;
import edu.mitetix.compbio.interaction.operation.io.SaveExpressionData;
import edu.mitetix.compbio.interaction.operation.io.SaveInteractionMap;
import edu.mitetix.compbio.interaction.operation.io.SaveModuleImage;
import edu.mitetix.compbio.interaction.operation.io.SaveModuleSet;
import edu.mitetix.compbio.interaction.operation.io.SaveModuleSets;
import edu.mitetix.compbio.interaction.operation.io.SaveModulesMultipleFiles;
import edu.mitetix.compbio.interaction.operation.io.SaveSession;
import edu.mitetix.compbio.interaction.operation.moduleset.CreateNewModuleSet;
import edu.mitetix.compbio.interaction.operation.moduleset.RenameModuleSet;
import edu.mitetix.compbio.interaction.operation.network.ImportNetwork;
import edu.mitetix.compbio.interaction.operation.network.LoadInteractionConfidences;
import edu.mitetix.compbio.interaction.operation.network.LoadNetworkBinary;
import edu.mitetix.compbio.interaction.operation.network.LoadNetworkTabDelimited;
import edu.mitetix.compbio.interaction.operation.network.UpdateInteractorSymbols;
import edu.mitetix.compbio.interaction.operation.positions.LoadDefaultPositions;
import edu.mitetix.compbio.interaction.operation.weights.CalculateAverageCustomScore;
import edu.mitetix.compbio.interaction.operation.weights.CalculateCustomScoreSignificance;
import edu.mitetix.compbio.interaction.operation.weights.CalculateCustomWeightAverageSignificance;
import edu.mitetix.compbio.interaction.operation.weights.CalculateMaximumNumberOfMissingValues;
import edu.mitetix.compbio.interaction.operation.weights.CalculateSubsetAverageCustomScore;
import edu.mitetix.compbio.interaction.operation.weights.CalculateSubsetCustomWeightsAverage;
import edu.mitetix.compbio.interaction.operation.weights.CalculateSubsetTotalCustomScore;
import edu.mitetix.compbio.interaction.operation.weights.Plot2WeightsInSubset;
import edu.mitetix.compbio.interaction.operation.weights.PlotCustomScoreDensities;
import edu.mitetix.compbio.interaction.operation.weights.PlotSimsVsWeights;
import edu.mitetix.compbio.interaction.operation.weights.PlotVarianceVsRegs;
import edu.mitetix.compbio.interaction.operation.weights.SaveWeights;
import edu.mitetix.compbio.interaction.operation.weights.ShowAllCustomWeights;
import edu.mitetix.compbio.interaction.operation.weights.ShowInterSubsetWeights;
import edu.mitetix.compbio.interaction.operation.weights.ShowSingleSubsetCustomWeights;
import edu.mitetix.compbio.interaction.operation.weights.ShowSingleSubsetPriors;
import edu.mitetix.compbio.interaction.operation.weights.WeightCombinationScheme;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.swing.Action;
import javax.swing.ImageIcon;

/**
 * Creates the operation actions of the graphical SubsetAnalyzer and hands them out to the menu
 * bar, the tool bar and the popup menus. Every action is registered with the availability flags
 * it needs, and it is enabled only while all of them are available.
 */
public class ActionsHandler {

	/**
	 * The parts of the analyzer state that actions depend on.
	 */
	public static enum AvailabilityFlag {
		/**
		 * The constants live in an EnumSet and are referenced by the flag arrays below. None is
		 * set when the handler is created, and only enableProperty adds one.
		 */
		NETWORK_AVAILABLE,
		EXPRESSION_AVAILABLE,
		ANNOTATIONS_AVAILABLE,
		ONTOLOGY_AVAILABLE,
		WEIGHTS_AVAILABLE,
		POSITIONS_AVAILABLE,
		ATTRIBUTES_AVAILABLE,
		MODULESET_SELECTED,
		MULTIPLE_MODULESETS_AVAILABLE
	}

	/**
	 * An empty requirement: isAvailable runs its loop zero times and returns true. Actions
	 * registered with NONE are therefore enabled at construction, and no later flag change
	 * disables them through updateActions.
	 */
	private static final AvailabilityFlag[] NONE = new AvailabilityFlag[0];
	/**
	 * These arrays are shared by reference among all actions registered with them and are never
	 * modified in this class. Assigning to an element would change the requirement of every such
	 * action at once.
	 */
	private static final AvailabilityFlag[] NET = {AvailabilityFlag.NETWORK_AVAILABLE};
	private static final AvailabilityFlag[] EXP = {AvailabilityFlag.EXPRESSION_AVAILABLE};
	private static final AvailabilityFlag[] ANNOT = {AvailabilityFlag.ANNOTATIONS_AVAILABLE};
	private static final AvailabilityFlag[] SET = {AvailabilityFlag.MODULESET_SELECTED};
	/**
	 * Arrays with several flags are conjunctions. With NETWORK_AVAILABLE set but
	 * MODULESET_SELECTED not set, isAvailable finds the second flag missing and returns false, so
	 * the action stays disabled.
	 */
	private static final AvailabilityFlag[] NET_SET = {AvailabilityFlag.NETWORK_AVAILABLE, AvailabilityFlag.MODULESET_SELECTED};
	private static final AvailabilityFlag[] EXP_SET = {AvailabilityFlag.EXPRESSION_AVAILABLE, AvailabilityFlag.MODULESET_SELECTED};
	private static final AvailabilityFlag[] ANNOT_SET = {AvailabilityFlag.ANNOTATIONS_AVAILABLE, AvailabilityFlag.MODULESET_SELECTED};
	private static final AvailabilityFlag[] ONT_SET = {AvailabilityFlag.ONTOLOGY_AVAILABLE, AvailabilityFlag.MODULESET_SELECTED};
	private static final AvailabilityFlag[] ATTR_SET = {AvailabilityFlag.ATTRIBUTES_AVAILABLE, AvailabilityFlag.MODULESET_SELECTED};
	/**
	 * WEIGHTS also lists MODULESET_SELECTED, so weight actions need a selected module set as well
	 * as the weights flag.
	 */
	private static final AvailabilityFlag[] WEIGHTS = {AvailabilityFlag.WEIGHTS_AVAILABLE, AvailabilityFlag.MODULESET_SELECTED};
	private static final AvailabilityFlag[] POS = {AvailabilityFlag.POSITIONS_AVAILABLE};
	/**
	 * MULTI and the two arrays after it leave out MODULESET_SELECTED. Comparison actions built
	 * with them depend on several module sets being present, not on one being selected.
	 */
	private static final AvailabilityFlag[] MULTI = {AvailabilityFlag.MULTIPLE_MODULESETS_AVAILABLE};
	private static final AvailabilityFlag[] EXP_MULTI = {AvailabilityFlag.EXPRESSION_AVAILABLE, AvailabilityFlag.MULTIPLE_MODULESETS_AVAILABLE};
	private static final AvailabilityFlag[] ANNOT_MULTI = {AvailabilityFlag.ANNOTATIONS_AVAILABLE, AvailabilityFlag.MULTIPLE_MODULESETS_AVAILABLE};

	/**
	 * Flags that are currently available.
	 */
	private Set<AvailabilityFlag> _available = EnumSet.noneOf(AvailabilityFlag.class);

	/**
	 * Every registered action, in registration order, with the flags it needs.
	 */
	private Map<Action, AvailabilityFlag[]> _actionFlags = new LinkedHashMap<Action, AvailabilityFlag[]>();

	// Icons
	private ImageIcon _resetImage = loadIcon("reset16.png");
	/**
	 * Instance field initializers run in declaration order before the constructor body. All icons,
	 * _available and _actionFlags therefore exist by the time the constructor creates actions and
	 * calls addAction. One ImageIcon instance is shared by every action given it; for example,
	 * _openImage goes to each load action.
	 */
	private ImageIcon _openImage = loadIcon("Open16.gif");
	private ImageIcon _saveImage = loadIcon("Save16.png");
	private ImageIcon _findImage = loadIcon("find16.png");
	private ImageIcon _tableImage = loadIcon("table16.png");
	private ImageIcon _plotImage = loadIcon("plot16.png");
	private ImageIcon _matrixImage = loadIcon("simMat16.png");
	private ImageIcon _editImage = loadIcon("edit16.png");
	private ImageIcon _newImage = loadIcon("Plus16.png");
	private ImageIcon _removeImage = loadIcon("Delete16.png");
	private ImageIcon _imageImage = loadIcon("Camera.png");
	private ImageIcon _colorImage = loadIcon("color16.png");
	private ImageIcon _phyloImage = loadIcon("phylo16.png");
	private ImageIcon _chromImage = loadIcon("chromosome16.png");
	private ImageIcon _keggImage = loadIcon("kegg16.png");
	private ImageIcon _helpImage = loadIcon("help16.png");

	// File
	private LoadSession _loadSession;
	private SaveSession _saveSession;

	// Network
	private LoadNetworkTabDelimited _loadNetworkTabDelimited;
	private LoadNetworkBinary _loadNetworkBinary;
	private ImportNetwork _importNetwork;
	private LoadInteractionConfidences _loadInteractionConfidences;
	private UpdateInteractorSymbols _updateInteractorSymbols;
	/**
	 * One entry per SaveInteractionMap.NetworkOutputFormat constant. Index k holds the action
	 * built with values()[k].
	 */
	private SaveInteractionMap[] _saveInteractionMap;
	private ShowInteractorSummary _showInteractorSummary;
	private ShowInteractionSourceSummary _showInteractionSourceSummary;
	private ShowInteractionTypeSummary _showInteractionTypeSummary;
	/**
	 * Exactly two entries: the one built with false at index 0, the one built with true at index
	 * 1.
	 */
	private ShowInteractionTypeUseInModuleSetSummary[] _showInteractionTypeUse;

	// Expression
	private SaveExpressionData[] _saveExpressionData;
	private StandardizeDataMatrix _standardizeDataMatrix;
	/**
	 * One entry per MissingValueEstimator.EstimationMethod constant, in values() order.
	 */
	private EstimateMissingValues[] _estimateMissingValues;
	private UpdateExpressionDatasetSymbols _updateExpressionDatasetSymbols;
	private DefineSampleAttributes _defineSampleAttributes;
	/**
	 * Indexed like CorrelationType.getPatternTypes(), as is every other array here that is sized
	 * from patternTypes.
	 */
	private ShowSampleSimilarity[] _showSampleSimilarity;

	// Module set
	private FindModules _findModules;
	private CreateNewModuleSet _createNewModuleSet;
	private LoadModuleSet _loadModuleSet;
	private LoadClusteringSolutions _loadClusteringSolutions;
	private LoadSAMBASolutions _loadSAMBASolutions;
	private SaveModuleSet _saveModuleSet;
	private SaveModuleSets _saveModuleSets;
	private SaveModulesMultipleFiles _saveModulesMultipleFiles;
	/**
	 * A second, separately registered SaveModulesMultipleFiles, built with true;
	 * _saveModulesMultipleFiles is built with false.
	 */
	private SaveModulesMultipleFiles _saveModulesMultipleFilesHTML;
	private ExportModuleSet _exportModuleSet;
	private RenameModuleSet _renameModuleSet;
	private RemoveModuleSet _removeModuleSet;
	private FilterModuleSet _filterModuleSet;
	private ShowModuleSetSummary _showModuleSetSummary;
	private ShowSummary _showSummary;
	private CalculateModuleOverlap _calculateModuleOverlap;
	private CalculateSubsetOverlap _calculateSubsetOverlap;
	private CalculateFractionOfFrontNodes _calculateFractionOfFrontNodes;
	/**
	 * Index order follows the coefficient array in the constructor: EdgeDensity,
	 * ClusteringCoefficient, Diameter, ComponentCountCoefficient, AverageShortestPathCoefficient.
	 */
	private CalculateSubgraphCoefficients[] _calculateSubgraphCoefficients;
	private CalculateIntraModuleCorrelations[] _calculateIntraModuleCorrelations;
	private CalculatePatternCorrelationsBetweenSubsets[] _calculatePatternCorrelationsBetweenSubsets;
	private CalculateBackgroundCorrelations[] _calculateBackgroundCorrelations;
	private CalculateCorrelationSignificance[] _calculateCorrelationSignificance;

	// Module
	private CreateModuleFromIntersection _createModuleFromIntersection;
	private CreateModuleFromUnion _createModuleFromUnion;
	private CreateModuleFromSubtraction _createModuleFromSubtraction;
	private ImportModule _importModule;
	private RenameSubset _renameSubset;
	private RemoveModule _removeModule;
	/**
	 * One entry per ExportSubset.ExportSubsetMode constant, in values() order.
	 */
	private ExportSubset[] _exportSubset;
	private SaveModuleImage _saveModuleImage;
	private ShowSubsetPatternCorrelations[] _showSubsetPatternCorrelations;
	private ShowGenesVsProperties _showGenesVsProperties;
	private ShowGenesVsAnnots _showGenesVsAnnots;
	/**
	 * Sized and indexed by Module.EnrichmentType.values(), like the other arrays here built from
	 * enrichment types.
	 */
	private ShowGenesVsEnrichments[] _showGenesVsEnrichments;
	private ShowAnnotationsInModule _showAnnotationsInModule;
	private ShowPhylogeneticProfilesMatrix _showPhylogeneticProfilesMatrix;

	// Attributes
	private ShowAttributeColorSelection _showAttributeColorSelection;
	private ShowModuleAttributesSummary _showModuleAttributesSummary;
	private Plot2Attributes _plot2Attributes;
	private ShowAttributeCorrelationSummary _showAttributeCorrelationSummary;
	private SplitModuleSetByNodeAttributes _splitModuleSetByNodeAttributes;
	/**
	 * Paired by index with _calculateAveragePatternDescriptors, because one loop over
	 * PatternDescriptorType.values() fills both.
	 */
	private CalculateAllPatternDescriptors[] _calculateAllPatternDescriptors;
	private CalculateAveragePatternDescriptors[] _calculateAveragePatternDescriptors;
	private CalculateIntraPropertyCorrelations[] _calculateIntraPropertyCorrelations;
	private CalculateInterPropertyCorrelations[] _calculateInterPropertyCorrelations;

	// Annotation
	private LoadLocalAnnotationDB _loadLocalAnnotationDB;
	private LoadRemoteAnnotationDB _loadRemoteAnnotationDB;
	private AddAnnotationSet _addAnnotationSet;
	private ShowAnnotationDBSummary _showAnnotationDBSummary;
	/**
	 * Three entries built with the integers 0, 1 and 2; index k holds the one built with k.
	 */
	private CalculateAnnotationEnrichment[] _calculateAnnotationEnrichment;
	private CalculateSingleTermEnrichment _calculateSingleTermEnrichment;
	private CalculateLowestAnnotationPvalue _calculateLowestAnnotationPvalue;
	private ShowEnrichmentSummary[] _showEnrichmentSummary;
	private ShowSubsetVsEnrichment[] _showSubsetVsEnrichment;
	/**
	 * Sized from CorrelationType.getFunctionTypes(). This array and the three after it share that
	 * index order.
	 */
	private CalculateAverageFunctionSimilarity[] _calculateAverageFunctionSimilarity;
	private CalculateIntraSubsetFunctionalCorrelations[] _calculateIntraSubsetFunctionalCorrelations;
	private CalculateInterSubsetFunctionalCorrelations[] _calculateInterSubsetFunctionalCorrelations;
	private ShowSubsetFunctionalSimilarities[] _showSubsetFunctionalSimilarities;
	private LoadBackgroundSet _loadBackgroundSet;
	private SaveBackgroundSet _saveBackgroundSet;
	/**
	 * One entry per SaveAnnotationSets.AnnotationFileFormat constant.
	 */
	private SaveAnnotationSets[] _saveAnnotationSets;
	private WriteCytoscapeNodeAttributes _writeCytoscapeNodeAttributes;

	// Weights
	private CalculateAverageCustomScore _calculateAverageCustomScore;
	private CalculateCustomScoreSignificance _calculateCustomScoreSignificance;
	private CalculateCustomWeightAverageSignificance _calculateCustomWeightAverageSignificance;
	private CalculateMaximumNumberOfMissingValues _calculateMaximumNumberOfMissingValues;
	private CalculateSubsetAverageCustomScore _calculateSubsetAverageCustomScore;
	private CalculateSubsetCustomWeightsAverage _calculateSubsetCustomWeightsAverage;
	private CalculateSubsetTotalCustomScore _calculateSubsetTotalCustomScore;
	private Plot2WeightsInSubset _plot2WeightsInSubset;
	private PlotCustomScoreDensities _plotCustomScoreDensities;
	private PlotSimsVsWeights[] _plotSimsVsWeights;
	private PlotVarianceVsRegs _plotVarianceVsRegs;
	private SaveWeights _saveWeights;
	private ShowAllCustomWeights _showAllCustomWeights;
	/**
	 * One entry per WeightCombinationScheme constant, in values() order.
	 */
	private ShowInterSubsetWeights[] _showInterSubsetWeights;
	private ShowSingleSubsetCustomWeights _showSingleSubsetCustomWeights;
	private ShowSingleSubsetPriors _showSingleSubsetPriors;

	// External
	private ExecuteTango[] _executeTango;
	private ExecutePrima _executePrima;
	private ViewPathwayInKEGG _viewPathwayInKEGG;

	// Compare module sets
	private ShowModuleSetComparisonSummary _showModuleSetComparisonSummary;
	private CalculateMaximalOverlapBetweenAllModuleSets _calculateMaximalOverlapBetweenAllModuleSets;
	private CalculateSubsetOverlapBetweenModuleSets _calculateSubsetOverlapBetweenModuleSets;
	private CalculateSubsetCorrelationsBetweenModuleSets[] _calculateSubsetCorrelationsBetweenModuleSets;
	private PlotEnrichmentBetweenModuleSets[] _plotEnrichmentBetweenModuleSets;
	private SaveAccumulatedInterModulePlot[] _saveAccumulatedInterModulePlot;
	/**
	 * One entry per Module.EnrichmentType constant.
	 */
	private SaveAccumulatedInterModuleSimilarity[] _saveAccumulatedInterModuleSimilarity;
	private ShowEnrichmentDifferencesBetweenModuleSets[] _showEnrichmentDifferencesBetweenModuleSets;

	// Positions
	private LoadDefaultPositions _loadDefaultPositions;
	private ShowCaryoscopeFrame _showCaryoscopeFrame;

	// Help
	private ShowHelpManual _showHelpManual;
	private ShowHelpAboutDialog _showHelpAboutDialog;

	/**
	 * Creates all the operation actions for the given analyzer. Nothing is available yet, so only
	 * the actions registered without flags start enabled.
	 */
	public ActionsHandler(SubsetAnalyzer applic) {
		// The pattern types, function types, enrichment types and descriptor types are each read
		// once, so every array sized from one of them has the same length and the same meaning at
		// each index. With three pattern types, for example, index 1 of every pattern-type array
		// belongs to the second type.
		CorrelationType[] patternTypes = CorrelationType.getPatternTypes();
		CorrelationType[] functionTypes = CorrelationType.getFunctionTypes();
		Module.EnrichmentType[] enrichTypes = Module.EnrichmentType.values();
		PatternDescriptorType[] descTypes = PatternDescriptorType.values();

		// File
		_loadSession = addAction(new LoadSession(applic, _openImage), NONE);
		// Saving a session is registered under NET, so it stays disabled until NETWORK_AVAILABLE
		// is enabled. Loading a session needs no flag.
		_saveSession = addAction(new SaveSession(applic, _saveImage), NET);

		// Network
		_loadNetworkTabDelimited = addAction(new LoadNetworkTabDelimited(applic, _openImage), NONE);
		// The network loaders take NONE, so they stay enabled whether or not a network is already
		// loaded.
		_loadNetworkBinary = addAction(new LoadNetworkBinary(applic, _openImage), NONE);
		_importNetwork = addAction(new ImportNetwork(applic, _openImage), NONE);
		// Actions that read or change a loaded network use NET and become usable once
		// NETWORK_AVAILABLE is enabled.
		_loadInteractionConfidences = addAction(new LoadInteractionConfidences(applic, _openImage), NET);
		_updateInteractorSymbols = addAction(new UpdateInteractorSymbols(applic, _editImage), NET);
		// netFormats[k] goes to the k-th action, so the array has one save action per output
		// format in values() order. A new format constant adds an action here with no other
		// change.
		SaveInteractionMap.NetworkOutputFormat[] netFormats = SaveInteractionMap.NetworkOutputFormat.values();
		_saveInteractionMap = new SaveInteractionMap[netFormats.length];
		for (int k = 0; k < netFormats.length; k++)
			_saveInteractionMap[k] = addAction(new SaveInteractionMap(applic, netFormats[k], _saveImage), NET);
		// The network summaries use NET_SET, so they need both a network and a selected module
		// set.
		_showInteractorSummary = addAction(new ShowInteractorSummary(applic, _tableImage), NET_SET);
		_showInteractionSourceSummary = addAction(new ShowInteractionSourceSummary(applic, _tableImage), NET_SET);
		_showInteractionTypeSummary = addAction(new ShowInteractionTypeSummary(applic, _tableImage), NET_SET);
		// Two variants that differ only in the boolean argument, false at index 0 and true at
		// index 1. The getter returns this array in that order.
		_showInteractionTypeUse = new ShowInteractionTypeUseInModuleSetSummary[] {
				addAction(new ShowInteractionTypeUseInModuleSetSummary(applic, false, _tableImage), NET_SET),
				addAction(new ShowInteractionTypeUseInModuleSetSummary(applic, true, _tableImage), NET_SET)};

		// Expression
		SaveExpressionData.ExpressionFileFormat[] expFormats = SaveExpressionData.ExpressionFileFormat.values();
		// Same scheme as the network formats: one save action per expression file format, all
		// gated by EXP.
		_saveExpressionData = new SaveExpressionData[expFormats.length];
		for (int k = 0; k < expFormats.length; k++)
			_saveExpressionData[k] = addAction(new SaveExpressionData(applic, expFormats[k], _saveImage), EXP);
		_standardizeDataMatrix = addAction(new StandardizeDataMatrix(applic, _editImage), EXP);
		// The estimators are built without an icon argument, one per estimation method, all under
		// EXP.
		MissingValueEstimator.EstimationMethod[] methods = MissingValueEstimator.EstimationMethod.values();
		_estimateMissingValues = new EstimateMissingValues[methods.length];
		for (int k = 0; k < methods.length; k++)
			_estimateMissingValues[k] = addAction(new EstimateMissingValues(applic, methods[k]), EXP);
		_updateExpressionDatasetSymbols = addAction(new UpdateExpressionDatasetSymbols(applic, _editImage), EXP);
		_defineSampleAttributes = addAction(new DefineSampleAttributes(applic, _editImage), EXP);
		// Sample similarity uses EXP alone, so it does not wait for a selected module set. The
		// pattern-type correlation actions further down use EXP_SET and do.
		_showSampleSimilarity = new ShowSampleSimilarity[patternTypes.length];
		for (int k = 0; k < patternTypes.length; k++)
			_showSampleSimilarity[k] = addAction(new ShowSampleSimilarity(applic, patternTypes[k]), EXP);

		// Module set
		_findModules = addAction(new FindModules(applic, _findImage), NET);
		_createNewModuleSet = addAction(new CreateNewModuleSet(applic, _newImage), NET);
		_loadModuleSet = addAction(new LoadModuleSet(applic, _openImage), NET);
		_loadClusteringSolutions = addAction(new LoadClusteringSolutions(applic, _openImage), NET);
		_loadSAMBASolutions = addAction(new LoadSAMBASolutions(applic, _openImage), NET);
		// The module set actions from here to the overlap and front-node ones use SET. SET does
		// not include NETWORK_AVAILABLE, so they depend only on a selected module set.
		_saveModuleSet = addAction(new SaveModuleSet(applic, _saveImage), SET);
		_saveModuleSets = addAction(new SaveModuleSets(applic, _saveImage), SET);
		// Two separate actions of one class: the one built with false stays here, and the one
		// built with true is kept as the HTML field.
		_saveModulesMultipleFiles = addAction(new SaveModulesMultipleFiles(applic, false, _saveImage), SET);
		_saveModulesMultipleFilesHTML = addAction(new SaveModulesMultipleFiles(applic, true, _saveImage), SET);
		_exportModuleSet = addAction(new ExportModuleSet(applic, _saveImage), SET);
		_renameModuleSet = addAction(new RenameModuleSet(applic, _editImage), SET);
		_removeModuleSet = addAction(new RemoveModuleSet(applic, _removeImage), SET);
		_filterModuleSet = addAction(new FilterModuleSet(applic, _editImage), SET);
		_showModuleSetSummary = addAction(new ShowModuleSetSummary(applic, _tableImage), SET);
		_showSummary = addAction(new ShowSummary(applic, _tableImage), SET);
		_calculateModuleOverlap = addAction(new CalculateModuleOverlap(applic, _matrixImage), SET);
		_calculateSubsetOverlap = addAction(new CalculateSubsetOverlap(applic, _matrixImage), SET);
		_calculateFractionOfFrontNodes = addAction(new CalculateFractionOfFrontNodes(applic, _tableImage), SET);
		// The five coefficient objects are created here and each is handed to its own action. The
		// order of this array fixes the index order of _calculateSubgraphCoefficients.
		SubgraphCoefficient[] coefs = {new EdgeDensity(), new ClusteringCoefficient(), new Diameter(),
				new ComponentCountCoefficient(), new AverageShortestPathCoefficient()};
		_calculateSubgraphCoefficients = new CalculateSubgraphCoefficients[coefs.length];
		for (int k = 0; k < coefs.length; k++)
			_calculateSubgraphCoefficients[k] = addAction(new CalculateSubgraphCoefficients(applic, coefs[k]), NET_SET);
		// Four arrays of equal length are filled in the same loop, so index k in each holds an
		// action built with the same pattern type, all under EXP_SET.
		_calculateIntraModuleCorrelations = new CalculateIntraModuleCorrelations[patternTypes.length];
		_calculatePatternCorrelationsBetweenSubsets = new CalculatePatternCorrelationsBetweenSubsets[patternTypes.length];
		_calculateBackgroundCorrelations = new CalculateBackgroundCorrelations[patternTypes.length];
		_calculateCorrelationSignificance = new CalculateCorrelationSignificance[patternTypes.length];
		for (int k = 0; k < patternTypes.length; k++) {
			_calculateIntraModuleCorrelations[k] = addAction(new CalculateIntraModuleCorrelations(applic, patternTypes[k]), EXP_SET);
			_calculatePatternCorrelationsBetweenSubsets[k] = addAction(new CalculatePatternCorrelationsBetweenSubsets(applic, patternTypes[k]), EXP_SET);
			_calculateBackgroundCorrelations[k] = addAction(new CalculateBackgroundCorrelations(applic, patternTypes[k]), EXP_SET);
			_calculateCorrelationSignificance[k] = addAction(new CalculateCorrelationSignificance(applic, patternTypes[k]), EXP_SET);
		}

		// Module
		_createModuleFromIntersection = addAction(new CreateModuleFromIntersection(applic, _newImage), SET);
		_createModuleFromUnion = addAction(new CreateModuleFromUnion(applic, _newImage), SET);
		_createModuleFromSubtraction = addAction(new CreateModuleFromSubtraction(applic, _newImage), SET);
		_importModule = addAction(new ImportModule(applic, _openImage), SET);
		_renameSubset = addAction(new RenameSubset(applic, _editImage), SET);
		_removeModule = addAction(new RemoveModule(applic, _removeImage), SET);
		// One export action per ExportSubsetMode. Here the mode is passed after the icon, not
		// before it as the format argument of the save actions is.
		ExportSubset.ExportSubsetMode[] modes = ExportSubset.ExportSubsetMode.values();
		_exportSubset = new ExportSubset[modes.length];
		for (int k = 0; k < modes.length; k++)
			_exportSubset[k] = addAction(new ExportSubset(applic, _saveImage, modes[k]), SET);
		_saveModuleImage = addAction(new SaveModuleImage(applic, _imageImage), SET);
		// The subset pattern correlation views need expression data and a selected set.
		_showSubsetPatternCorrelations = new ShowSubsetPatternCorrelations[patternTypes.length];
		for (int k = 0; k < patternTypes.length; k++)
			_showSubsetPatternCorrelations[k] = addAction(new ShowSubsetPatternCorrelations(applic, patternTypes[k]), EXP_SET);
		_showGenesVsProperties = addAction(new ShowGenesVsProperties(applic, _matrixImage), SET);
		// Genes versus annotations needs ANNOT_SET, while genes versus properties above needs only
		// SET.
		_showGenesVsAnnots = addAction(new ShowGenesVsAnnots(applic, _matrixImage), ANNOT_SET);
		// The genes-versus-enrichments views use SET, one per enrichment type. No flag here covers
		// enrichments.
		_showGenesVsEnrichments = new ShowGenesVsEnrichments[enrichTypes.length];
		for (int k = 0; k < enrichTypes.length; k++)
			_showGenesVsEnrichments[k] = addAction(new ShowGenesVsEnrichments(applic, enrichTypes[k]), SET);
		// The module annotation view, like genes versus annotations, needs annotations as well as
		// a selected set.
		_showAnnotationsInModule = addAction(new ShowAnnotationsInModule(applic, _tableImage), ANNOT_SET);
		_showPhylogeneticProfilesMatrix = addAction(new ShowPhylogeneticProfilesMatrix(applic, _phyloImage), SET);

		// Attributes
		_showAttributeColorSelection = addAction(new ShowAttributeColorSelection(applic, _colorImage), SET);
		_showModuleAttributesSummary = addAction(new ShowModuleAttributesSummary(applic, _tableImage), SET);
		_plot2Attributes = addAction(new Plot2Attributes(applic, _plotImage), SET);
		_showAttributeCorrelationSummary = addAction(new ShowAttributeCorrelationSummary(applic, _tableImage), SET);
		_splitModuleSetByNodeAttributes = addAction(new SplitModuleSetByNodeAttributes(applic, _editImage), SET);
		// All-descriptor and average-descriptor actions are created in pairs per descriptor type,
		// so both arrays follow PatternDescriptorType.values() order.
		_calculateAllPatternDescriptors = new CalculateAllPatternDescriptors[descTypes.length];
		_calculateAveragePatternDescriptors = new CalculateAveragePatternDescriptors[descTypes.length];
		for (int k = 0; k < descTypes.length; k++) {
			_calculateAllPatternDescriptors[k] = addAction(new CalculateAllPatternDescriptors(applic, descTypes[k]), EXP_SET);
			_calculateAveragePatternDescriptors[k] = addAction(new CalculateAveragePatternDescriptors(applic, descTypes[k]), EXP_SET);
		}
		// Intra- and inter-property correlations are paired per pattern type under EXP_SET, like
		// the module set correlation arrays above.
		_calculateIntraPropertyCorrelations = new CalculateIntraPropertyCorrelations[patternTypes.length];
		_calculateInterPropertyCorrelations = new CalculateInterPropertyCorrelations[patternTypes.length];
		for (int k = 0; k < patternTypes.length; k++) {
			_calculateIntraPropertyCorrelations[k] = addAction(new CalculateIntraPropertyCorrelations(applic, patternTypes[k]), EXP_SET);
			_calculateInterPropertyCorrelations[k] = addAction(new CalculateInterPropertyCorrelations(applic, patternTypes[k]), EXP_SET);
		}

		// Annotation
		_loadLocalAnnotationDB = addAction(new LoadLocalAnnotationDB(applic, _openImage), NONE);
		_loadRemoteAnnotationDB = addAction(new LoadRemoteAnnotationDB(applic, _openImage), NONE);
		// Adding an annotation set and showing the database summary need ANNOT alone, without a
		// selected module set.
		_addAnnotationSet = addAction(new AddAnnotationSet(applic, _newImage), ANNOT);
		_showAnnotationDBSummary = addAction(new ShowAnnotationDBSummary(applic, _tableImage), ANNOT);
		// Three enrichment actions that differ only in the trailing integer 0, 1 or 2. Array index
		// k holds the one built with k, all under ANNOT_SET.
		_calculateAnnotationEnrichment = new CalculateAnnotationEnrichment[] {
				addAction(new CalculateAnnotationEnrichment(applic, _findImage, 0), ANNOT_SET),
				addAction(new CalculateAnnotationEnrichment(applic, _findImage, 1), ANNOT_SET),
				addAction(new CalculateAnnotationEnrichment(applic, _findImage, 2), ANNOT_SET)};
		// Single-term enrichment is gated by the ontology flag plus a selected set, not by
		// ANNOTATIONS_AVAILABLE.
		_calculateSingleTermEnrichment = addAction(new CalculateSingleTermEnrichment(applic, _findImage), ONT_SET);
		// The lowest p-value calculation uses the same flags as the enrichment actions.
		_calculateLowestAnnotationPvalue = addAction(new CalculateLowestAnnotationPvalue(applic, _findImage), ANNOT_SET);
		// Enrichment summaries and subset-versus-enrichment views are paired per enrichment type,
		// both under SET.
		_showEnrichmentSummary = new ShowEnrichmentSummary[enrichTypes.length];
		_showSubsetVsEnrichment = new ShowSubsetVsEnrichment[enrichTypes.length];
		for (int k = 0; k < enrichTypes.length; k++) {
			_showEnrichmentSummary[k] = addAction(new ShowEnrichmentSummary(applic, enrichTypes[k]), SET);
			_showSubsetVsEnrichment[k] = addAction(new ShowSubsetVsEnrichment(applic, enrichTypes[k]), SET);
		}
		// Each function correlation type gets four actions in one loop, all under ONT_SET, so the
		// four arrays share the order of getFunctionTypes().
		_calculateAverageFunctionSimilarity = new CalculateAverageFunctionSimilarity[functionTypes.length];
		_calculateIntraSubsetFunctionalCorrelations = new CalculateIntraSubsetFunctionalCorrelations[functionTypes.length];
		_calculateInterSubsetFunctionalCorrelations = new CalculateInterSubsetFunctionalCorrelations[functionTypes.length];
		_showSubsetFunctionalSimilarities = new ShowSubsetFunctionalSimilarities[functionTypes.length];
		for (int k = 0; k < functionTypes.length; k++) {
			_calculateAverageFunctionSimilarity[k] = addAction(new CalculateAverageFunctionSimilarity(applic, functionTypes[k]), ONT_SET);
			_calculateIntraSubsetFunctionalCorrelations[k] = addAction(new CalculateIntraSubsetFunctionalCorrelations(applic, functionTypes[k]), ONT_SET);
			_calculateInterSubsetFunctionalCorrelations[k] = addAction(new CalculateInterSubsetFunctionalCorrelations(applic, functionTypes[k]), ONT_SET);
			_showSubsetFunctionalSimilarities[k] = addAction(new ShowSubsetFunctionalSimilarities(applic, functionTypes[k]), ONT_SET);
		}
		// Background sets can be loaded and saved with no flag set.
		_loadBackgroundSet = addAction(new LoadBackgroundSet(applic, _openImage), NONE);
		_saveBackgroundSet = addAction(new SaveBackgroundSet(applic, _saveImage), NONE);
		// One save action per annotation file format, gated by ANNOT.
		SaveAnnotationSets.AnnotationFileFormat[] annotFormats = SaveAnnotationSets.AnnotationFileFormat.values();
		_saveAnnotationSets = new SaveAnnotationSets[annotFormats.length];
		for (int k = 0; k < annotFormats.length; k++)
			_saveAnnotationSets[k] = addAction(new SaveAnnotationSets(applic, annotFormats[k], _saveImage), ANNOT);
		// The node-attribute writer needs only SET.
		_writeCytoscapeNodeAttributes = addAction(new WriteCytoscapeNodeAttributes(applic, _saveImage), SET);

		// Weights
		_calculateAverageCustomScore = addAction(new CalculateAverageCustomScore(applic, _tableImage), WEIGHTS);
		_calculateCustomScoreSignificance = addAction(new CalculateCustomScoreSignificance(applic, _tableImage), WEIGHTS);
		_calculateCustomWeightAverageSignificance = addAction(new CalculateCustomWeightAverageSignificance(applic, _tableImage), WEIGHTS);
		_calculateMaximumNumberOfMissingValues = addAction(new CalculateMaximumNumberOfMissingValues(applic, _tableImage), WEIGHTS);
		_calculateSubsetAverageCustomScore = addAction(new CalculateSubsetAverageCustomScore(applic, _tableImage), WEIGHTS);
		_calculateSubsetCustomWeightsAverage = addAction(new CalculateSubsetCustomWeightsAverage(applic, _tableImage), WEIGHTS);
		_calculateSubsetTotalCustomScore = addAction(new CalculateSubsetTotalCustomScore(applic, _tableImage), WEIGHTS);
		_plot2WeightsInSubset = addAction(new Plot2WeightsInSubset(applic, _plotImage), WEIGHTS);
		_plotCustomScoreDensities = addAction(new PlotCustomScoreDensities(applic, _plotImage), WEIGHTS);
		// One weights-versus-similarity plot per pattern type, index k matching patternTypes[k].
		_plotSimsVsWeights = new PlotSimsVsWeights[patternTypes.length];
		for (int k = 0; k < patternTypes.length; k++)
			_plotSimsVsWeights[k] = addAction(new PlotSimsVsWeights(applic, patternTypes[k]), WEIGHTS);
		_plotVarianceVsRegs = addAction(new PlotVarianceVsRegs(applic, _plotImage), WEIGHTS);
		_saveWeights = addAction(new SaveWeights(applic, _saveImage), WEIGHTS);
		_showAllCustomWeights = addAction(new ShowAllCustomWeights(applic, _matrixImage), WEIGHTS);
		// One inter-subset weights view per combination scheme, each sharing the matrix icon.
		WeightCombinationScheme[] schemes = WeightCombinationScheme.values();
		_showInterSubsetWeights = new ShowInterSubsetWeights[schemes.length];
		for (int k = 0; k < schemes.length; k++)
			_showInterSubsetWeights[k] = addAction(new ShowInterSubsetWeights(applic, _matrixImage, schemes[k]), WEIGHTS);
		_showSingleSubsetCustomWeights = addAction(new ShowSingleSubsetCustomWeights(applic, _matrixImage), WEIGHTS);
		_showSingleSubsetPriors = addAction(new ShowSingleSubsetPriors(applic, _tableImage), WEIGHTS);

		// External
		ArrayList<ExecuteTango> tangos = new ArrayList<ExecuteTango>();
		for (ExecuteTango.ModuleSetOption setsOption : ExecuteTango.ModuleSetOption.values())
			for (ExecuteTango.DBOption db : ExecuteTango.DBOption.values())
				tangos.add(addAction(new ExecuteTango(applic, _findImage, setsOption, db), ANNOT_SET));
		// toArray into a presized array copies the list in the same order into the fixed array the
		// getter returns.
		_executeTango = tangos.toArray(new ExecuteTango[tangos.size()]);
		// ExecutePrima needs only SET, while the grid above and the pathway viewer below need
		// ANNOT_SET.
		_executePrima = addAction(new ExecutePrima(applic, _findImage), SET);
		// The pathway viewer needs annotations as well as a selected module set.
		_viewPathwayInKEGG = addAction(new ViewPathwayInKEGG(applic, _keggImage), ANNOT_SET);

		// Compare module sets
		_showModuleSetComparisonSummary = addAction(new ShowModuleSetComparisonSummary(applic, _tableImage), MULTI);
		_calculateMaximalOverlapBetweenAllModuleSets = addAction(new CalculateMaximalOverlapBetweenAllModuleSets(applic, _matrixImage), MULTI);
		_calculateSubsetOverlapBetweenModuleSets = addAction(new CalculateSubsetOverlapBetweenModuleSets(applic, _matrixImage), MULTI);
		// One subset correlation action per pattern type. Each needs expression data and several
		// module sets.
		_calculateSubsetCorrelationsBetweenModuleSets = new CalculateSubsetCorrelationsBetweenModuleSets[patternTypes.length];
		for (int k = 0; k < patternTypes.length; k++)
			_calculateSubsetCorrelationsBetweenModuleSets[k] = addAction(new CalculateSubsetCorrelationsBetweenModuleSets(applic, patternTypes[k]), EXP_MULTI);
		// Three arrays per enrichment type. The plot and the difference view need MULTI only,
		// while saving the accumulated plot also needs annotations through ANNOT_MULTI.
		_plotEnrichmentBetweenModuleSets = new PlotEnrichmentBetweenModuleSets[enrichTypes.length];
		_saveAccumulatedInterModulePlot = new SaveAccumulatedInterModulePlot[enrichTypes.length];
		_showEnrichmentDifferencesBetweenModuleSets = new ShowEnrichmentDifferencesBetweenModuleSets[enrichTypes.length];
		for (int k = 0; k < enrichTypes.length; k++) {
			_plotEnrichmentBetweenModuleSets[k] = addAction(new PlotEnrichmentBetweenModuleSets(applic, enrichTypes[k]), MULTI);
			_saveAccumulatedInterModulePlot[k] = addAction(new SaveAccumulatedInterModulePlot(applic, enrichTypes[k]), ANNOT_MULTI);
			_showEnrichmentDifferencesBetweenModuleSets[k] = addAction(new ShowEnrichmentDifferencesBetweenModuleSets(applic, enrichTypes[k]), MULTI);
		}
		// Same grid scheme as the ExecuteTango actions: the outer loop runs over WeightingScheme,
		// the inner over pattern types. With P pattern types, the action for scheme i and type k
		// sits at index i*P + k.
		ArrayList<SaveAccumulatedInterModuleSimilarity> accums = new ArrayList<SaveAccumulatedInterModuleSimilarity>();
		for (SaveAccumulatedInterModuleSimilarity.WeightingScheme scheme : SaveAccumulatedInterModuleSimilarity.WeightingScheme.values())
			for (int k = 0; k < patternTypes.length; k++)
				accums.add(addAction(new SaveAccumulatedInterModuleSimilarity(applic, patternTypes[k], scheme), EXP_MULTI));
		// The list is copied in order into the array the getter returns.
		_saveAccumulatedInterModuleSimilarity = accums.toArray(new SaveAccumulatedInterModuleSimilarity[accums.size()]);

		// Positions
		_loadDefaultPositions = addAction(new LoadDefaultPositions(applic, _openImage), NONE);
		// The chromosome view waits for POSITIONS_AVAILABLE, while loading default positions needs
		// no flag.
		_showCaryoscopeFrame = addAction(new ShowCaryoscopeFrame(applic, _chromImage), POS);

		// Help
		_showHelpManual = addAction(new ShowHelpManual(applic, _helpImage), NONE);
		// Both help actions use NONE, so they are enabled from construction.
		_showHelpAboutDialog = addAction(new ShowHelpAboutDialog(applic, _helpImage), NONE);
	}

	/**
	 * Loads an icon from the /images/ folder of the class path.
	 */
	private static ImageIcon loadIcon(String name) {
		// The leading slash makes getResource search from the class path root, not from this
		// class's package. For a name that is not found, getResource returns null and the
		// ImageIcon(URL) constructor then throws a NullPointerException. So every icon named in
		// the fields must be present for the handler to be built.
		return new ImageIcon(ActionsHandler.class.getResource("/images/" + name));
	}

	/**
	 * Registers the action under the given flags and enables it only if all of them are available
	 * now. The same action is returned, so it can be created and registered in one expression.
	 */
	public synchronized <T extends Action> T addAction(T action, AvailabilityFlag[] flags) {
		// The map keeps insertion order, so updateActions visits actions in registration order.
		// Putting an action that is already present replaces its flags but keeps its first
		// position.
		_actionFlags.put(action, flags);
		// The current flags are applied at once, so an action added after some enableProperty
		// calls starts in the right state without waiting for the next change.
		action.setEnabled(isAvailable(flags));
		// Returning the argument as its own type T lets the constructor assign it to typed fields
		// such as SaveSession without casts.
		return action;
	}

	/**
	 * Marks the flag available and enables every action whose flags are now all available.
	 */
	public synchronized void enableProperty(AvailabilityFlag flag) {
		// EnumSet.add ignores a flag that is already present, but updateActions still runs and
		// resets the enabled state of every registered action.
		_available.add(flag);
		// Every registered action is rechecked, not only those that list this flag. After enabling
		// NETWORK_AVAILABLE alone, an action under NET_SET stays disabled until MODULESET_SELECTED
		// is enabled too.
		updateActions();
	}

	/**
	 * Marks the flag unavailable and disables every action that needs it.
	 */
	public synchronized void disableProperty(AvailabilityFlag flag) {
		// Removing a flag that is not present leaves the set unchanged. Actions under NONE stay
		// enabled whatever is removed.
		_available.remove(flag);
		// Removing MODULESET_SELECTED, for example, disables every action under SET, NET_SET,
		// EXP_SET, ANNOT_SET, ONT_SET and WEIGHTS, but none under MULTI.
		updateActions();
	}

	/**
	 * A conjunction over the flags that exits at the first missing one; an empty array returns
	 * true. It is called only from the synchronized methods, so it reads _available under the
	 * handler's lock.
	 */
	private boolean isAvailable(AvailabilityFlag[] flags) {
		for (int k = 0; k < flags.length; k++) {
			if (!_available.contains(flags[k]))
				return false;
		}
		return true;
	}

	/**
	 * Calls setEnabled on every registered action on each flag change, whether or not that
	 * action's flags include the changed flag. The work grows with the number of actions times
	 * their flags.
	 */
	private void updateActions() {
		for (Map.Entry<Action, AvailabilityFlag[]> entry : _actionFlags.entrySet())
			entry.getKey().setEnabled(isAvailable(entry.getValue()));
	}

	// Icons
	public ImageIcon getResetImage() { return _resetImage; }
	/**
	 * Only some icons have getters: remove, image, color, phylo, chromosome, KEGG and help are
	 * used only inside this class. The reset icon is given to no action here.
	 */
	public ImageIcon getOpenImage() { return _openImage; }
	public ImageIcon getSaveImage() { return _saveImage; }
	public ImageIcon getFindImage() { return _findImage; }
	public ImageIcon getTableImage() { return _tableImage; }
	public ImageIcon getPlotImage() { return _plotImage; }
	public ImageIcon getMatrixImage() { return _matrixImage; }
	public ImageIcon getEditImage() { return _editImage; }
	public ImageIcon getNewImage() { return _newImage; }

	// File
	public LoadSession getLoadSession() { return _loadSession; }
	public SaveSession getSaveSession() { return _saveSession; }

	// Network
	public LoadNetworkTabDelimited getLoadNetworkTabDelimited() { return _loadNetworkTabDelimited; }
	public LoadNetworkBinary getLoadNetworkBinary() { return _loadNetworkBinary; }
	public ImportNetwork getImportNetwork() { return _importNetwork; }
	public LoadInteractionConfidences getLoadInteractionConfidences() { return _loadInteractionConfidences; }
	public UpdateInteractorSymbols getUpdateInteractorSymbols() { return _updateInteractorSymbols; }
	/**
	 * Array getters return the field array itself, so its index order is the enum order used to
	 * build it, and a write into it is seen by every later caller.
	 */
	public SaveInteractionMap[] getSaveInteractionMap() { return _saveInteractionMap; }
	public ShowInteractorSummary getShowInteractorSummary() { return _showInteractorSummary; }
	public ShowInteractionSourceSummary getShowInteractionSourceSummary() { return _showInteractionSourceSummary; }
	public ShowInteractionTypeSummary getShowInteractionTypeSummary() { return _showInteractionTypeSummary; }
	/**
	 * Index 0 is the variant built with false, index 1 the one built with true.
	 */
	public ShowInteractionTypeUseInModuleSetSummary[] getShowInteractionTypeUseInModuleSetSummary() { return _showInteractionTypeUse; }

	// Expression
	public SaveExpressionData[] getSaveExpressionData() { return _saveExpressionData; }
	public StandardizeDataMatrix getStandardizeDataMatrix() { return _standardizeDataMatrix; }
	/**
	 * Index k matches MissingValueEstimator.EstimationMethod.values()[k].
	 */
	public EstimateMissingValues[] getEstimateMissingValues() { return _estimateMissingValues; }
	public UpdateExpressionDatasetSymbols getUpdateExpressionDatasetSymbols() { return _updateExpressionDatasetSymbols; }
	public DefineSampleAttributes getDefineSampleAttributes() { return _defineSampleAttributes; }
	public ShowSampleSimilarity[] getShowSampleSimilarity() { return _showSampleSimilarity; }

	// Module set
	public FindModules getFindModules() { return _findModules; }
	public CreateNewModuleSet getCreateNewModuleSet() { return _createNewModuleSet; }
	public LoadModuleSet getLoadModuleSet() { return _loadModuleSet; }
	public LoadClusteringSolutions getLoadClusteringSolutions() { return _loadClusteringSolutions; }
	public LoadSAMBASolutions getLoadSAMBASolutions() { return _loadSAMBASolutions; }
	public SaveModuleSet getSaveModuleSet() { return _saveModuleSet; }
	public SaveModuleSets getSaveModuleSets() { return _saveModuleSets; }
	public SaveModulesMultipleFiles getSaveModulesMultipleFiles() { return _saveModulesMultipleFiles; }
	/**
	 * Returns the variant built with true.
	 */
	public SaveModulesMultipleFiles getSaveModulesMultipleFilesHTML() { return _saveModulesMultipleFilesHTML; }
	public ExportModuleSet getExportModuleSet() { return _exportModuleSet; }
	public RenameModuleSet getRenameModuleSet() { return _renameModuleSet; }
	public RemoveModuleSet getRemoveModuleSet() { return _removeModuleSet; }
	public FilterModuleSet getFilterModuleSet() { return _filterModuleSet; }
	public ShowModuleSetSummary getShowModuleSetSummary() { return _showModuleSetSummary; }
	public ShowSummary getShowSummary() { return _showSummary; }
	public CalculateModuleOverlap getCalculateModuleOverlap() { return _calculateModuleOverlap; }
	public CalculateSubsetOverlap getCalculateSubsetOverlap() { return _calculateSubsetOverlap; }
	public CalculateFractionOfFrontNodes getCalculateFractionOfFrontNodes() { return _calculateFractionOfFrontNodes; }
	/**
	 * Index order is EdgeDensity, ClusteringCoefficient, Diameter, ComponentCountCoefficient,
	 * AverageShortestPathCoefficient.
	 */
	public CalculateSubgraphCoefficients[] getCalculateSubgraphCoefficients() { return _calculateSubgraphCoefficients; }
	public CalculateIntraModuleCorrelations[] getCalculateIntraModuleCorrelations() { return _calculateIntraModuleCorrelations; }
	public CalculatePatternCorrelationsBetweenSubsets[] getCalculatePatternCorrelationsBetweenSubsets() { return _calculatePatternCorrelationsBetweenSubsets; }
	public CalculateBackgroundCorrelations[] getCalculateBackgroundCorrelations() { return _calculateBackgroundCorrelations; }
	public CalculateCorrelationSignificance[] getCalculateCorrelationSignificance() { return _calculateCorrelationSignificance; }

	// Module
	public CreateModuleFromIntersection getCreateModuleFromIntersection() { return _createModuleFromIntersection; }
	public CreateModuleFromUnion getCreateModuleFromUnion() { return _createModuleFromUnion; }
	public CreateModuleFromSubtraction getCreateModuleFromSubtraction() { return _createModuleFromSubtraction; }
	public ImportModule getImportModule() { return _importModule; }
	public RenameSubset getRenameSubset() { return _renameSubset; }
	public RemoveModule getRemoveModule() { return _removeModule; }
	/**
	 * Index k matches ExportSubset.ExportSubsetMode.values()[k].
	 */
	public ExportSubset[] getExportSubset() { return _exportSubset; }
	public SaveModuleImage getSaveModuleImage() { return _saveModuleImage; }
	public ShowSubsetPatternCorrelations[] getShowSubsetPatternCorrelations() { return _showSubsetPatternCorrelations; }
	public ShowGenesVsProperties getShowGenesVsProperties() { return _showGenesVsProperties; }
	public ShowGenesVsAnnots getShowGenesVsAnnots() { return _showGenesVsAnnots; }
	public ShowGenesVsEnrichments[] getShowGenesVsEnrichments() { return _showGenesVsEnrichments; }
	public ShowAnnotationsInModule getShowAnnotationsInModule() { return _showAnnotationsInModule; }
	public ShowPhylogeneticProfilesMatrix getShowPhylogeneticProfilesMatrix() { return _showPhylogeneticProfilesMatrix; }

	// Attributes
	public ShowAttributeColorSelection getShowAttributeColorSelection() { return _showAttributeColorSelection; }
	public ShowModuleAttributesSummary getShowModuleAttributesSummary() { return _showModuleAttributesSummary; }
	public Plot2Attributes getPlot2Attributes() { return _plot2Attributes; }
	public ShowAttributeCorrelationSummary getShowAttributeCorrelationSummary() { return _showAttributeCorrelationSummary; }
	public SplitModuleSetByNodeAttributes getSplitModuleSetByNodeAttributes() { return _splitModuleSetByNodeAttributes; }
	public CalculateAllPatternDescriptors[] getCalculateAllPatternDescriptors() { return _calculateAllPatternDescriptors; }
	public CalculateAveragePatternDescriptors[] getCalculateAveragePatternDescriptors() { return _calculateAveragePatternDescriptors; }
	public CalculateIntraPropertyCorrelations[] getCalculateIntraPropertyCorrelations() { return _calculateIntraPropertyCorrelations; }
	public CalculateInterPropertyCorrelations[] getCalculateInterPropertyCorrelations() { return _calculateInterPropertyCorrelations; }

	// Annotation
	public LoadLocalAnnotationDB getLoadLocalAnnotationDB() { return _loadLocalAnnotationDB; }
	public LoadRemoteAnnotationDB getLoadRemoteAnnotationDB() { return _loadRemoteAnnotationDB; }
	public AddAnnotationSet getAddAnnotationSet() { return _addAnnotationSet; }
	public ShowAnnotationDBSummary getShowAnnotationDBSummary() { return _showAnnotationDBSummary; }
	/**
	 * Index k holds the action built with the integer k.
	 */
	public CalculateAnnotationEnrichment[] getCalculateAnnotationEnrichment() { return _calculateAnnotationEnrichment; }
	public CalculateSingleTermEnrichment getCalculateSingleTermEnrichment() { return _calculateSingleTermEnrichment; }
	public CalculateLowestAnnotationPvalue getCalculateLowestAnnotationPvalue() { return _calculateLowestAnnotationPvalue; }
	public ShowEnrichmentSummary[] getShowEnrichmentSummary() { return _showEnrichmentSummary; }
	public ShowSubsetVsEnrichment[] getShowSubsetVsEnrichment() { return _showSubsetVsEnrichment; }
	/**
	 * Index order follows CorrelationType.getFunctionTypes().
	 */
	public CalculateAverageFunctionSimilarity[] getCalculateAverageFunctionSimilarity() { return _calculateAverageFunctionSimilarity; }
	public CalculateIntraSubsetFunctionalCorrelations[] getCalculateIntraSubsetFunctionalCorrelations() { return _calculateIntraSubsetFunctionalCorrelations; }
	public CalculateInterSubsetFunctionalCorrelations[] getCalculateInterSubsetFunctionalCorrelations() { return _calculateInterSubsetFunctionalCorrelations; }
	public ShowSubsetFunctionalSimilarities[] getShowSubsetFunctionalSimilarities() { return _showSubsetFunctionalSimilarities; }
	public LoadBackgroundSet getLoadBackgroundSet() { return _loadBackgroundSet; }
	public SaveBackgroundSet getSaveBackgroundSet() { return _saveBackgroundSet; }
	public SaveAnnotationSets[] getSaveAnnotationSets() { return _saveAnnotationSets; }
	public WriteCytoscapeNodeAttributes getWriteCytoscapeNodeAttributes() { return _writeCytoscapeNodeAttributes; }

	// Weights
	public CalculateAverageCustomScore getCalculateAverageCustomScore() { return _calculateAverageCustomScore; }
	public CalculateCustomScoreSignificance getCalculateCustomScoreSignificance() { return _calculateCustomScoreSignificance; }
	public CalculateCustomWeightAverageSignificance getCalculateCustomWeightAverageSignificance() { return _calculateCustomWeightAverageSignificance; }
	public CalculateMaximumNumberOfMissingValues getCalculateMaximumNumberOfMissingValues() { return _calculateMaximumNumberOfMissingValues; }
	public CalculateSubsetAverageCustomScore getCalculateSubsetAverageCustomScore() { return _calculateSubsetAverageCustomScore; }
	public CalculateSubsetCustomWeightsAverage getCalculateSubsetCustomWeightsAverage() { return _calculateSubsetCustomWeightsAverage; }
	public CalculateSubsetTotalCustomScore getCalculateSubsetTotalCustomScore() { return _calculateSubsetTotalCustomScore; }
	public Plot2WeightsInSubset getPlot2WeightsInSubset() { return _plot2WeightsInSubset; }
	public PlotCustomScoreDensities getPlotCustomScoreDensities() { return _plotCustomScoreDensities; }
	public PlotSimsVsWeights[] getPlotSimsVsWeights() { return _plotSimsVsWeights; }
	public PlotVarianceVsRegs getPlotVarianceVsRegs() { return _plotVarianceVsRegs; }
	public SaveWeights getSaveWeights() { return _saveWeights; }
	public ShowAllCustomWeights getShowAllCustomWeights() { return _showAllCustomWeights; }
	public ShowInterSubsetWeights[] getShowInterSubsetWeights() { return _showInterSubsetWeights; }
	public ShowSingleSubsetCustomWeights getShowSingleSubsetCustomWeights() { return _showSingleSubsetCustomWeights; }
	public ShowSingleSubsetPriors getShowSingleSubsetPriors() { return _showSingleSubsetPriors; }

	// External
	public ExecuteTango[] getExecuteTango() { return _executeTango; }
	public ExecutePrima getExecutePrima() { return _executePrima; }
	public ViewPathwayInKEGG getViewPathwayInKEGG() { return _viewPathwayInKEGG; }

	// Compare module sets
	public ShowModuleSetComparisonSummary getShowModuleSetComparisonSummary() { return _showModuleSetComparisonSummary; }
	public CalculateMaximalOverlapBetweenAllModuleSets getCalculateMaximalOverlapBetweenAllModuleSets() { return _calculateMaximalOverlapBetweenAllModuleSets; }
	public CalculateSubsetOverlapBetweenModuleSets getCalculateSubsetOverlapBetweenModuleSets() { return _calculateSubsetOverlapBetweenModuleSets; }
	public CalculateSubsetCorrelationsBetweenModuleSets[] getCalculateSubsetCorrelationsBetweenModuleSets() { return _calculateSubsetCorrelationsBetweenModuleSets; }
	public PlotEnrichmentBetweenModuleSets[] getPlotEnrichmentBetweenModuleSets() { return _plotEnrichmentBetweenModuleSets; }
	public SaveAccumulatedInterModulePlot[] getSaveAccumulatedInterModulePlot() { return _saveAccumulatedInterModulePlot; }
	/**
	 * Scheme i with pattern type k is at index i*P + k, where P is the number of pattern types.
	 */
	public SaveAccumulatedInterModuleSimilarity[] getSaveAccumulatedInterModuleSimilarity() { return _saveAccumulatedInterModuleSimilarity; }
	public ShowEnrichmentDifferencesBetweenModuleSets[] getShowEnrichmentDifferencesBetweenModuleSets() { return _showEnrichmentDifferencesBetweenModuleSets; }

	// Positions
	public LoadDefaultPositions getLoadDefaultPositions() { return _loadDefaultPositions; }
	public ShowCaryoscopeFrame getShowCaryoscopeFrame() { return _showCaryoscopeFrame; }

	// Help
	public ShowHelpManual getShowHelpManual() { return _showHelpManual; }
	/**
	 * Like the manual action above, this one was registered with NONE and is never disabled by a
	 * flag change.
	 */
	public ShowHelpAboutDialog getShowHelpAboutDialog() { return _showHelpAboutDialog; }
}
