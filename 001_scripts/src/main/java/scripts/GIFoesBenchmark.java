/*
 * Declares a ScriptBase subclass whose constructor, static methods and instance methods each
 * consist of a single statement that throws java.lang.Error, so every call ends abruptly with that
 * unchecked error before any work is done. The only constructor throws, so neither this class nor
 * any subclass can finish construction. That leaves the instance methods and the protected fields
 * out of reach through ordinary object creation. Only the two static methods, main and
 * constructExpressionAttribSet, can be called without an instance, and both throw in the same way.
 * No state passes between members at run time, and no order of calls changes the outcome.
 */
package scripts;

import edu.mitetix.compbio.attribs.AttribsManager;
import edu.mitetix.compbio.attribs.SimpleAttribSet;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.genedb.GeneDB;
import edu.mitetix.compbio.interaction.Interaction;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.InteractionType;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.algo.ModularAnalysis;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.finders.filter.OverlapFilter;
import edu.mitetix.compbio.pathway.AnnotationDB;
import edu.mitetix.compbio.pathway.AnnotationDBManager;
import edu.mitetix.compbio.pathway.AnnotationSet;
import edu.mitetix.compbio.profiles.ProfileTreeAdapter;
import edu.mitetix.compbio.species.Species;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Extends ScriptBase, but no body in this class calls an inherited member, because each body's
 * single statement is the throw.
 */
public class GIFoesBenchmark 
    extends ScriptBase
{   
    /**
     * These fields are protected, non-final and have no initializers, so they start as null, or
     * 0.0f for av. No shown statement ever assigns them. Because the constructor throws before
     * returning, no caller ever gets an instance through which to read them.
     */
    protected InteractionMap geneticMap;
    protected GeneDB domain;
    protected AnnotationDBManager paths;
    protected Set<String> bgSet;
    protected Species species;
    protected InteractionMap im;
    protected AnnotationDB giAnnot;
    protected OverlapFilter overlapFilter;
    protected String[] props;
    protected SubsetAnalyzer applic;
    protected ExtendedDataMatrix phenoData;
    protected BufferedWriter bwStats;
    protected float av;    
    protected AttribsManager attribsManager;
    protected ProfileTreeAdapter pta;

    /**
     * Always throws java.lang.Error, so a new expression on this class passes the Error to the
     * caller instead of yielding an object. Any subclass constructor must invoke this one through
     * super(), so it fails the same way and no subclass instance can be built either.
     */
    public GIFoesBenchmark()
    {
        throw new Error("Unresolved compilation problems: \n\tThe import il cannot be resolved\n\tThe import edu.mitetix.compbio.expression.ExpressionFileWriter cannot be resolved\n\tThe import edu.mitetix.compbio.interaction.AnnotationData.MultipleTestingCorrection cannot be resolved\n\tThe import edu.mitetix.compbio.interaction.finders.LoadingFinder cannot be resolved\n\tThe import edu.mitetix.compbio.metareg.util cannot be resolved\n\tThe constructor OverlapFilter(float, String, String[]) is undefined\n\tThe method analyzeWithinAndBetweenCoherence(String, ExtendedDataMatrix, CorrelationType, InteractionMap, String[], int, int) is undefined for the type ModuleSet\n\tWeightingSchemeType cannot be resolved to a variable\n\tWeightingSchemeType cannot be resolved to a variable\n\tThe method setMethodBiCliqueThreshold(float, int, int, boolean) in the type PairSeedGenerator is not applicable for the arguments (int, int, boolean)\n\tWeightingSchemeType cannot be resolved to a variable\n\tThe method setMethodBiCliqueThreshold(float, int, int, boolean) in the type PairSeedGenerator is not applicable for the arguments (int, int, boolean)\n\tType mismatch: cannot convert from AnnotatedInteractorSetList<AnnotatedInteractorSet> to ModuleSet\n\tType mismatch: cannot convert from AnnotatedInteractorSetList<AnnotatedInteractorSet> to ModuleSet\n\tThe constructor CustomWeightManager(ModuleSet) is undefined\n\tThe constructor CustomWeightManager(ModuleSet) is undefined\n\tType mismatch: cannot convert from AnnotatedInteractorSetList<AnnotatedInteractorSet> to ModuleSet\n\tType mismatch: cannot convert from AnnotatedInteractorSetList<AnnotatedInteractorSet> to ModuleSet\n\tThe method analyzeInterProperties(AnnotatedInteractorSetList<AnnotatedInteractorSet>, String, String, InteractionMap, ProgressManager) in the type InteractionTypeEnrichmentAnalysis is not applicable for the arguments (ModuleSet, String, String, InteractionMap, ProgressManager)\n\tEdge cannot be resolved to a type\n\tEdge cannot be resolved to a type\n\tEdge cannot be resolved to a type\n\tEdge cannot be resolved to a type\n\tEdge cannot be resolved to a type\n\tEdge cannot be resolved to a type\n\tEdge cannot be resolved to a type\n\tEdge cannot be resolved to a type\n\tEdge cannot be resolved to a type\n\tEdge cannot be resolved to a type\n\tEdge cannot be resolved to a type\n\tThe method getOverlap(Collection<T>, Collection<T>) in the type CollectionUtil is not applicable for the arguments (Collection<capture#1-of ?>, Set<String>)\n\til cannot be resolved to a type\n\tType mismatch: cannot convert from element type java.util.Set<edu.mitetix.compbio.med.graph.Node> to java.util.Set<il.ac.mitetix.med.graph.Node>\n\tType mismatch: cannot convert from EnrichmentResult to AnnotationData\n\tThe method computeOverlapWithOther(ModuleSet) is undefined for the type ModuleSet\n\tThe method setAttribute(String, Comparable) in the type AnnotatedInteractorSet is not applicable for the arguments (String, Object)\n\tThe method setAttribute(String, Comparable) in the type AnnotatedInteractorSet is not applicable for the arguments (String, Object)\n\tThe method loadSCEData(String, MissingValueEstimator.EstimationMethod) in the type ScriptBase is not applicable for the arguments (String)\n\tExpressionFileWriter cannot be resolved to a type\n\tExpressionFileWriter cannot be resolved to a type\n\tStrings cannot be resolved\n\tStrings cannot be resolved\n\tThe method drawSubset(Set<String>, int) is undefined for the type InteractionMapSampler\n\tThe method drawSubset(Set<String>, int) is undefined for the type InteractionMapSampler\n\tType mismatch: cannot convert from Set<Interaction> to Collection<String>\n\tType mismatch: cannot convert from Set<Interaction> to Collection<String>\n\tThe method drawSubset(Set, int) is undefined for the type InteractionMapSampler\n\tThe method drawSubset(Set<String>, int) is undefined for the type InteractionMapSampler\n\tThe method calculateEmpiricPval(float, float[], int, int) in the type StatUtils is not applicable for the arguments (float, float[], int, boolean)\n\tThe method calculateEmpiricPval(float, float[], int, int) in the type StatUtils is not applicable for the arguments (float, float[], int, boolean)\n\tThe method getAnnotationSets() in the type AnnotationDB is not applicable for the arguments (int)\n\tThe constructor InteractingSubsetFunctionPredictor(InteractionMap, ModuleSet, AnnotationDB) is undefined\n\tThe method setUsedProps(String[]) is undefined for the type InteractingSubsetFunctionPredictor\n\tThe constructor InteractingSubsetFunctionPredictor(InteractionMap, ModuleSet, AnnotationDB) is undefined\n\tThe method setUsedProps(String[]) is undefined for the type InteractingSubsetFunctionPredictor\n\tThe method evaluate(ModuleSet, Set<AnnotationSet>) in the type SubsetManagerPropertyPredictionEvaluator is not applicable for the arguments (ModuleSet, String, String, Set<AnnotationSet>)\n\tThe method evaluate(ModuleSet, Set<AnnotationSet>) in the type SubsetManagerPropertyPredictionEvaluator is not applicable for the arguments (ModuleSet, String, String, Set<AnnotationSet>)\n\tThe constructor InteractingSubsetFunctionPredictor(InteractionMap, ModuleSet, AnnotationDB) is undefined\n\tThe method setUsedProps(String[]) is undefined for the type InteractingSubsetFunctionPredictor\n\tThe method getAnnotationSets() in the type AnnotationDB is not applicable for the arguments (int)\n\tThe method calculateEmpiricPval(float, float[], int, int) in the type StatUtils is not applicable for the arguments (int, float[], int, boolean)\n\tThe method calculateEmpiricPval(float, float[], int, int) in the type StatUtils is not applicable for the arguments (int, float[], int, boolean)\n\tThe method analyzeWithinAndBetweenCoherence(String, ExtendedDataMatrix, CorrelationType, InteractionMap, String[], int, int) is undefined for the type ModuleSet\n\tType mismatch: cannot convert from EnrichmentResult to EnrichmentData\n\tThe method writeNetworkFile(String, String, Module, int, String, String) is undefined for the type ModuleSet\n\tThe method loadSCEData(String, MissingValueEstimator.EstimationMethod) in the type ScriptBase is not applicable for the arguments (String)\n");
    }

    /**
     * Declares IOException, so callers must catch or rethrow it at compile time, yet the body
     * raises only an Error. Error is unchecked and is not caught by a catch clause for IOException
     * or Exception, only by one for Error or Throwable.
     */
    public void operate()
        throws IOException
    {
        throw new Error("Unresolved compilation problem: \n");
    }

    /**
     * Takes no arguments and declares no checked exception, so a caller needs no try block to
     * compile the call, but the call still ends with the thrown Error.
     */
    public void testSpearman()
    {
        throw new Error("Unresolved compilation problem: \n");
    }

    /**
     * All four arguments are ignored, whether null or not: the Error is raised before any of them
     * is touched, so no map or matrix is read or modified.
     */
    public void load(InteractionMap simMap, ExtendedDataMatrix miRNA, ExtendedDataMatrix mRNA,  ProfileTreeAdapter pTreeAdapter)
        throws IOException
    {
        throw new Error("Unresolved compilation problem: \n");
    }

    public void analyzePhyloProfiles(ModuleSet modules)
    {
        throw new Error("Unresolved compilation problem: \n\tThe method analyzeWithinAndBetweenCoherence(String, ExtendedDataMatrix, CorrelationType, InteractionMap, String[], int, int) is undefined for the type ModuleSet\n");
    }

    public void addOrthologGroups()
    {
        throw new Error("Unresolved compilation problem: \n");
    }

    /**
     * Has the same parameter list as load and behaves the same at run time: both throw
     * immediately, so choosing one over the other makes no observable difference.
     */
    public void findAnew(InteractionMap simMap, ExtendedDataMatrix miRNA, ExtendedDataMatrix mRNA,  ProfileTreeAdapter pTreeAdapter)
        throws IOException
    {
        throw new Error("Unresolved compilation problems: \n\tWeightingSchemeType cannot be resolved to a variable\n\tWeightingSchemeType cannot be resolved to a variable\n\tThe method setMethodBiCliqueThreshold(float, int, int, boolean) in the type PairSeedGenerator is not applicable for the arguments (int, int, boolean)\n\tWeightingSchemeType cannot be resolved to a variable\n\tThe method setMethodBiCliqueThreshold(float, int, int, boolean) in the type PairSeedGenerator is not applicable for the arguments (int, int, boolean)\n\tType mismatch: cannot convert from AnnotatedInteractorSetList<AnnotatedInteractorSet> to ModuleSet\n\tType mismatch: cannot convert from AnnotatedInteractorSetList<AnnotatedInteractorSet> to ModuleSet\n\tThe constructor CustomWeightManager(ModuleSet) is undefined\n\tThe constructor CustomWeightManager(ModuleSet) is undefined\n\tType mismatch: cannot convert from AnnotatedInteractorSetList<AnnotatedInteractorSet> to ModuleSet\n\tType mismatch: cannot convert from AnnotatedInteractorSetList<AnnotatedInteractorSet> to ModuleSet\n");
    }

    /**
     * Never returns an InteractionMap. A caller that assigns the result never reaches the
     * assignment, and neither pivotMap nor type is examined, so null values for either make no
     * difference.
     */
    public InteractionMap generateRandom(InteractionMap pivotMap, InteractionType type)
    {
        throw new Error("Unresolved compilation problem: \n");
    }

    public ModuleSet readPanModules(String fileName, InteractionMap simMap, GeneDB geneDB)
        throws IOException
    {
        throw new Error("Unresolved compilation problem: \n");
    }

    /**
     * The modules argument is not read and no map is produced; the Error propagates to the caller
     * in place of a return value.
     */
    public InteractionMap analyzeEnrichment(ModuleSet modules)
    {
        throw new Error("Unresolved compilation problem: \n\tThe method analyzeInterProperties(AnnotatedInteractorSetList<AnnotatedInteractorSet>, String, String, InteractionMap, ProgressManager) in the type InteractionTypeEnrichmentAnalysis is not applicable for the arguments (ModuleSet, String, String, InteractionMap, ProgressManager)\n");
    }

    public void analyzeDensities(ModuleSet modules, InteractionMap simMap)
    {
        throw new Error("Unresolved compilation problems: \n\tEdge cannot be resolved to a type\n\tEdge cannot be resolved to a type\n\tEdge cannot be resolved to a type\n\tEdge cannot be resolved to a type\n\tEdge cannot be resolved to a type\n\tEdge cannot be resolved to a type\n\tEdge cannot be resolved to a type\n\tEdge cannot be resolved to a type\n\tEdge cannot be resolved to a type\n\tEdge cannot be resolved to a type\n\tEdge cannot be resolved to a type\n");
    }

    public void checkModules(InteractionMap simMap, ModuleSet modules)
        throws IOException
    {
        throw new Error("Unresolved compilation problem: \n");
    }

    public void updateQueriesVsNonQueries(ModuleSet modules)
    {
        throw new Error("Unresolved compilation problem: \n");
    }

    /**
     * Passing the same Set for two or three of the parameters, or passing empty or null sets, has
     * no effect, because the body throws before it compares or reads any of them.
     */
    public void addPivots(ModuleSet modules, Set<String> firstSet, Set<String> secondSet, Set<String> thirdSet)
    {
        throw new Error("Unresolved compilation problem: \n");
    }

    public void analyzePivotGoSimilarity(ModuleSet modules, Set<String> goSimilar)
    {
        throw new Error("Unresolved compilation problem: \n");
    }

    /**
     * Declares IOException although only an Error can leave the body. The two Set<Interactor>
     * parameters and the three Set<String> parameters are never read.
     */
    public void analyzeEssentials(ModuleSet modules, Set<String> firstSet, Set<String> secondSet, Set<String> thirdSet,
            Set<Interactor> denseSet, Set<Interactor> highDegree)
        throws IOException
    {
        throw new Error("Unresolved compilation problem: \n");
    }

    public void analyzeDegrees(ModuleSet modules, Set<Interactor> denseSet, 
            Set<Interactor> highDegree, Set<String> background)
    {
        throw new Error("Unresolved compilation problem: \n");
    }

    /**
     * None of the eleven parameters is used; the boolean flags and the names array influence
     * nothing, since the throw is the whole body.
     */
    public void computeDiverseAttributeStats(ModuleSet modules, Set<String> firstSet, Set<String> secondSet,
            Set<String> thirdSet, Set<String> fourthSet, Set<String> fifthSet, Set<String> sixthSet,
            boolean firstFlag, boolean secondFlag, String[] names)
        throws IOException
    {
        throw new Error("Unresolved compilation problem: \n");
    }

    /**
     * Both maps and the gene set are left unread and unmodified. Keys missing from either map, or
     * null Float values, cannot cause any other failure because the Error comes first.
     */
    public void analyzemRNAVsPhosho(Map<String, Float> mRNAValues, Map<String, Float> phosphoValues, Set<String> genes)
    {
        throw new Error("Unresolved compilation problem: \n");
    }

    public void analyzePhenotypeCollection(ModuleSet modules, Set<String> firstSet, Set<String> secondSet,
            Set<String> thirdSet, Set<String> fourthSet, Set<String> fifthSet)
        throws IOException
    {
        throw new Error("Unresolved compilation problem: \n\tThe method getOverlap(Collection<T>, Collection<T>) in the type CollectionUtil is not applicable for the arguments (Collection<capture#1-of ?>, Set<String>)\n");
    }

    /**
     * Never filters the pathways collection or compares anything against threshold. Any float,
     * including NaN or a negative value, ends the same way.
     */
    public Set<AnnotationSet> getProperKEGGPathways(Collection<AnnotationSet> pathways, float threshold)
    {
        throw new Error("Unresolved compilation problems: \n\til cannot be resolved to a type\n\tType mismatch: cannot convert from element type java.util.Set<edu.mitetix.compbio.med.graph.Node> to java.util.Set<il.ac.mitetix.med.graph.Node>\n");
    }

    public void analyzeComplexPathwayOverlaps(Set<String> genes, ModuleSet modules)
    {
        throw new Error("Unresolved compilation problem: \n");
    }

    /**
     * Private, so only members of this class can call it, and each of those throws before reaching
     * any call. It throws Error itself as well, so it is reachable only through reflection, and
     * even then it fails the same way.
     */
    private void checkEnrichedComplexes(ModuleSet modules, float threshold)
    {
        throw new Error("Unresolved compilation problem: \n\tType mismatch: cannot convert from EnrichmentResult to AnnotationData\n");
    }

    private void checkComplexCoverage(ModularAnalysis analysis, ModuleSet modules, String[] names,
            Collection<Interactor> interactors)
        throws IOException
    {
        throw new Error("Unresolved compilation problem: \n");
    }

    private void evaluteDensitySignificances(ModularAnalysis analysis, InteractionMap simMap, ModuleSet modules, String[] names)
    {
        throw new Error("Unresolved compilation problem: \n");
    }

    /**
     * Takes a raw Set, so a Set of any element type is accepted at the call site. The argument is
     * never iterated because the body throws.
     */
    public void classifyModules(ModuleSet modules, Set classes)
    {
        throw new Error("Unresolved compilation problem: \n");
    }

    public void analyzeNumbersOfConnectedComponents(InteractionMap simMap, ModuleSet modules, String[] names)
    {
        throw new Error("Unresolved compilation problem: \n");
    }

    public void calculateDenseConnectedOverlap(ModuleSet modules, ModuleSet denseModules)
    {
        throw new Error("Unresolved compilation problems: \n\tThe method computeOverlapWithOther(ModuleSet) is undefined for the type ModuleSet\n\tThe method setAttribute(String, Comparable) in the type AnnotatedInteractorSet is not applicable for the arguments (String, Object)\n\tThe method setAttribute(String, Comparable) in the type AnnotatedInteractorSet is not applicable for the arguments (String, Object)\n");
    }

    /**
     * Never returns a matrix. The count parameter may be zero, negative or very large without
     * effect, and a null or empty moduleSets array is not checked.
     */
    public ExtendedDataMatrix checkCellCycleCoherence(ModuleSet[] moduleSets, String[] names, int count)
        throws IOException
    {
        throw new Error("Unresolved compilation problem: \n\tThe method loadSCEData(String, MissingValueEstimator.EstimationMethod) in the type ScriptBase is not applicable for the arguments (String)\n");
    }

    /**
     * Starting the class from the command line ends at once: main throws Error before inspecting
     * args. The uncaught Error then goes to the default handler of the main thread, which prints
     * its stack trace.
     */
    public static final void main(String[] args)
        throws IOException
    {
        throw new Error("Unresolved compilation problem: \n");
    }

    /**
     * fileName is never opened or created, so calling this produces no file, not even an empty or
     * partial one, before the Error is raised.
     */
    public void writeClassification(String fileName, Map<String, Set<AnnotationSet>> classification)
        throws IOException
    {
        throw new Error("Unresolved compilation problem: \n");
    }

    public void writeKSInput(InteractionMap simMap, ModuleSet modules, String[] names)
    {
        throw new Error("Unresolved compilation problems: \n\tExpressionFileWriter cannot be resolved to a type\n\tExpressionFileWriter cannot be resolved to a type\n");
    }

    public void analyzeKSOutput(ModuleSet modules)
        throws IOException
    {
        throw new Error("Unresolved compilation problems: \n\tStrings cannot be resolved\n\tStrings cannot be resolved\n");
    }

    public void testPivotParams(ModuleSet modules, String[] names)
        throws IOException
    {
        throw new Error("Unresolved compilation problem: \n");
    }

    /**
     * Does not sample, count or compare the four sets, and count is not used as an iteration
     * bound, so no random state is consumed.
     */
    public void evaluateSignificanceGivenOverlap(Set<String> firstSet, Set<String> secondSet, Set<String> thirdSet,
            Set<String> fourthSet, int count)
    {
        throw new Error("Unresolved compilation problems: \n\tThe method drawSubset(Set<String>, int) is undefined for the type InteractionMapSampler\n\tThe method drawSubset(Set<String>, int) is undefined for the type InteractionMapSampler\n");
    }

    public Set<String> identifyComplexOverlaps(Collection<AnnotationSet> complexes)
    {
        throw new Error("Unresolved compilation problem: \n");
    }

    /**
     * Has package access, so classes in package scripts could call it on an instance, but the
     * throwing constructor prevents one from existing. The file named by fileName is never opened.
     */
    Map<String, Set<String>> readOneToManyConversion(String fileName)
        throws IOException
    {
        throw new Error("Unresolved compilation problem: \n");
    }

    public void analyzeWormOrthologs()
        throws IOException
    {
        throw new Error("Unresolved compilation problems: \n\tType mismatch: cannot convert from Set<Interaction> to Collection<String>\n\tType mismatch: cannot convert from Set<Interaction> to Collection<String>\n");
    }

    public void analyzeFunctionBuffering()
    {
        throw new Error("Unresolved compilation problem: \n");
    }

    /**
     * Returns no map. Callers that iterate the result never get one, and count, whatever its
     * value, does not change the outcome.
     */
    public Map<AnnotationSet, Set<Module>> analyzeBufferedFunctions(ModuleSet modules, int count)
    {
        throw new Error("Unresolved compilation problem: \n");
    }

    public float[] analyzeAttributeRates(String attribute, Set<String> firstSet, Set<String> secondSet, boolean flag)
        throws IOException
    {
        throw new Error("Unresolved compilation problem: \n");
    }

    public float[] analyzeSingleAttributeRates(String attribute, Set<String> firstSet, Set<String> secondSet,
            Set<String> thirdSet, Set<String> fourthSet, Set<String> fifthSet, Set<String> sixthSet,
            ModuleSet modules, boolean firstFlag, boolean secondFlag, String[] names, boolean thirdFlag)
        throws IOException
    {
        throw new Error("Unresolved compilation problem: \n");
    }

    public void analyzeAttribsThroughDegreePreservation(InteractionMap simMap, String attribute, int count,
            Set<String> firstSet, Set<String> secondSet)
        throws IOException
    {
        throw new Error("Unresolved compilation problem: \n");
    }

    /**
     * Returns no float array. A caller that indexes the result would never reach that step,
     * because the Error propagates out of this call first.
     */
    public float[] analyzeAttribsThroughRandomSampling(String attribute, int count, Set<String> firstSet,
            Set<String> secondSet, Set<String> thirdSet)
        throws IOException
    {
        throw new Error("Unresolved compilation problems: \n\tThe method drawSubset(Set, int) is undefined for the type InteractionMapSampler\n\tThe method drawSubset(Set<String>, int) is undefined for the type InteractionMapSampler\n\tThe method calculateEmpiricPval(float, float[], int, int) in the type StatUtils is not applicable for the arguments (float, float[], int, boolean)\n\tThe method calculateEmpiricPval(float, float[], int, int) in the type StatUtils is not applicable for the arguments (float, float[], int, boolean)\n");
    }

    public void compateFunctionPredictionPower(ModuleSet modules)
        throws IOException
    {
        throw new Error("Unresolved compilation problems: \n\tThe method getAnnotationSets() in the type AnnotationDB is not applicable for the arguments (int)\n\tThe constructor InteractingSubsetFunctionPredictor(InteractionMap, ModuleSet, AnnotationDB) is undefined\n\tThe method setUsedProps(String[]) is undefined for the type InteractingSubsetFunctionPredictor\n\tThe constructor InteractingSubsetFunctionPredictor(InteractionMap, ModuleSet, AnnotationDB) is undefined\n\tThe method setUsedProps(String[]) is undefined for the type InteractingSubsetFunctionPredictor\n\tThe method evaluate(ModuleSet, Set<AnnotationSet>) in the type SubsetManagerPropertyPredictionEvaluator is not applicable for the arguments (ModuleSet, String, String, Set<AnnotationSet>)\n\tThe method evaluate(ModuleSet, Set<AnnotationSet>) in the type SubsetManagerPropertyPredictionEvaluator is not applicable for the arguments (ModuleSet, String, String, Set<AnnotationSet>)\n");
    }

    private void evalutePivotFunctionPredictionPower(ModuleSet modules)
    {
        throw new Error("Unresolved compilation problems: \n\tThe constructor InteractingSubsetFunctionPredictor(InteractionMap, ModuleSet, AnnotationDB) is undefined\n\tThe method setUsedProps(String[]) is undefined for the type InteractingSubsetFunctionPredictor\n\tThe method getAnnotationSets() in the type AnnotationDB is not applicable for the arguments (int)\n");
    }

    /**
     * Private and reachable only from inside the class; it builds no HashSet and never looks up
     * any gene in ids, so missing keys or null maps make no difference.
     */
    private HashSet<Integer> buildVidsSet(Set<String> genes, Map<String, Integer> ids)
    {
        throw new Error("Unresolved compilation problem: \n");
    }

    /**
     * Writes nothing: no binary output is opened or flushed before the Error, so no partially
     * written file can result from this call.
     */
    public void writeCompendiumBinary()
        throws IOException
    {
        throw new Error("Unresolved compilation problem: \n");
    }

    public void analyzeCompendiumTriplets(Module module, Set<String> firstSet, Set<String> secondSet,
            Set<String> thirdSet, float threshold, int count)
        throws IOException
    {
        throw new Error("Unresolved compilation problem: \n");
    }

    /**
     * maxDegree is never compared with anything, and neither input set is read, so a zero or
     * negative bound behaves exactly like any other value.
     */
    public Set<Interactor> getNodesWithLowGeneticDegree(int maxDegree, Set<Interactor> firstSet, Set<Interactor> secondSet)
    {
        throw new Error("Unresolved compilation problem: \n");
    }

    public void computeCompediumCoinsidenceies(ModuleSet modules, int count)
    {
        throw new Error("Unresolved compilation problems: \n\tThe method calculateEmpiricPval(float, float[], int, int) in the type StatUtils is not applicable for the arguments (int, float[], int, boolean)\n\tThe method calculateEmpiricPval(float, float[], int, int) in the type StatUtils is not applicable for the arguments (int, float[], int, boolean)\n");
    }

    public void analyzePhenotypeCoherence(ModuleSet modules)
    {
        throw new Error("Unresolved compilation problem: \n\tThe method analyzeWithinAndBetweenCoherence(String, ExtendedDataMatrix, CorrelationType, InteractionMap, String[], int, int) is undefined for the type ModuleSet\n");
    }

    public void analyzeGeneralTrendsInMRNAHalfLife(String fileName, Map<String, Float> halfLives)
    {
        throw new Error("Unresolved compilation problem: \n");
    }

    /**
     * Creates no files or directories under outDir. The Error is raised before outDir or modules
     * is used.
     */
    public void writeHTML(ModuleSet modules, String outDir)
        throws IOException
    {
        throw new Error("Unresolved compilation problems: \n\tType mismatch: cannot convert from EnrichmentResult to EnrichmentData\n\tThe method writeNetworkFile(String, String, Module, int, String, String) is undefined for the type ModuleSet\n");
    }

    public void filterByRand(String fileName, ModuleSet modules)
        throws IOException
    {
        throw new Error("Unresolved compilation problem: \n");
    }

    public void analyzeHomologsPairs(ModuleSet modules, boolean flag)
        throws IOException
    {
        throw new Error("Unresolved compilation problem: \n");
    }

    /**
     * Neither reads the pairs map nor returns a set of interactions. The boolean flag changes
     * nothing, since the throw is the only statement.
     */
    public Set<Interaction> analyzePairs(Map<String, Set<String>> pairs, ModuleSet modules, boolean flag)
        throws IOException
    {
        throw new Error("Unresolved compilation problem: \n");
    }

    /**
     * No list is ever returned, and callers cannot rely on getting an empty list in its place: the
     * call always ends with the Error.
     */
    public AbstractList<String> constructExpressionSets()
        throws IOException
    {
        throw new Error("Unresolved compilation problem: \n\tThe method loadSCEData(String, MissingValueEstimator.EstimationMethod) in the type ScriptBase is not applicable for the arguments (String)\n");
    }

    public AbstractList<AnnotationSet> constructExpressionAnnotationSet(String name, ExtendedDataMatrix matrix, float threshold)
    {
        throw new Error("Unresolved compilation problem: \n");
    }

    /**
     * Being static, this is one of two members callable without an instance. It throws Error
     * before reading name, matrix or threshold, so null arguments or any threshold value make no
     * difference.
     */
    public static SimpleAttribSet constructExpressionAttribSet(String name, ExtendedDataMatrix matrix, float threshold)
    {
        throw new Error("Unresolved compilation problem: \n");
    }

    public void analyzeExpressionRoles(ModuleSet modules)
        throws IOException
    {
        throw new Error("Unresolved compilation problem: \n");
    }

    /**
     * outDir is not inspected and no supplementary output is written. As with the other members
     * that declare IOException, the only thing a caller can receive from this call is the
     * unchecked Error.
     */
    public void writeSupplementFiles(String outDir, ModuleSet modules)
        throws IOException
    {
        throw new Error("Unresolved compilation problem: \n");
    }

    /**
     * Like every other member of the class, this returns nothing and throws Error at once, leaving
     * modules unread.
     */
    public Set<Interaction> analyzeStructSimPairs(ModuleSet modules)
        throws IOException
    {
        throw new Error("Unresolved compilation problem: \n");
    }
}
