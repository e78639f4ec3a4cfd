/*
 * Analyses a yeast genetic-interaction score matrix, the Uber E-MAP, alongside a physical protein
 * interaction map. Most entry points first call initAll, which fills the shared fields: the gene
 * database, the square score matrix read from a binary file, its identifier set, and the physical
 * map with every matrix gene added as a node. Later methods read these fields instead of
 * reloading, so emapValues, im and domain stay null until initAll has run. prepareMatrix builds
 * the binary matrix from a clustered text table, and preparePresetCorrelationWeights turns profile
 * correlations into mixture-model weights. Other methods cluster profiles, correlate profiles with
 * gene attributes, plot one profile, or export a saved module session as web tables.
 */
package scripts.emap;

import edu.mitetix.compbio.annot.OntologyMapping;
import edu.mitetix.compbio.attribs.AttribSet;
import edu.mitetix.compbio.attribs.AttribsManager;
import edu.mitetix.compbio.attribs.DefaultAttribsLoader;
import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.expression.algo.CorrelationType;
import edu.mitetix.compbio.expression.algo.SimpleCorrelationAnalysis;
import edu.mitetix.compbio.genedb.GeneDB;
import edu.mitetix.compbio.genedb.GeneDBEntry;
import edu.mitetix.compbio.genedb.SGDGeneDB;
import edu.mitetix.compbio.gui.display.ScatterPlot;
import edu.mitetix.compbio.interaction.CustomWeightManager;
import edu.mitetix.compbio.interaction.Interaction;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.InteractionSource;
import edu.mitetix.compbio.interaction.InteractionType;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.algo.HierarchicalClusteringExtractor;
import edu.mitetix.compbio.interaction.algo.PrecompiledSimilarityAnalysis;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.finders.DoubleMixtureWeightingScheme;
import edu.mitetix.compbio.interaction.finders.MatisseFinder;
import edu.mitetix.compbio.interaction.parameters.RegParamsEM;
import edu.mitetix.compbio.interaction.sources.filter.InteractionSourcePMIDFilter;
import edu.mitetix.compbio.interaction.view.InteractionPerspectiveView;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.med.graph.Edge;
import edu.mitetix.compbio.pathway.AnnotationDB;
import edu.mitetix.compbio.pathway.AnnotationDBManager;
import edu.mitetix.compbio.pathway.EnrichmentResult;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.stat.NormalDistribution;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.ProgressManager;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import scripts.ScriptBase;
import scripts.pheno.AnalyzeEMap;

/**
 * Analyses of the yeast Uber E-MAP together with the physical interaction map.
 */
public class UberMapAnalysis extends ScriptBase {
    Species species = TaxonomyUniverse.getSaccharomycesCerevisiae();
    /**
     * Gene database filled by initAll; null until then.
     */
    GeneDB domain = null;
    /**
     * Identifier set of the score matrix, taken from emapValues by initAll and used as the
     * enrichment background.
     */
    Set<String> bgSet = null;
    /**
     * Square score matrix whose rows and columns share one identifier order; row i is the profile
     * of gene i.
     */
    SimilarityMatrix<String> emapValues = null;
    AnnotationDBManager paths = null;
    /**
     * Physical interaction map; after initAll it holds a node for every identifier in emapValues.
     */
    InteractionMap im = null;
    
    /**
     * Loads all shared state in a fixed order: the domain first, because obtainSymbols needs it,
     * and the score matrix before the map, because its identifiers are added as nodes.
     */
    public void initAll() throws IOException {
        domain = loadSCEDomain();
        // Load data
        emapValues = new SimilarityMatrix<String>();
        emapValues.readBinary(getRoot()+"interactions/sce/EMap/Uber/uber.bin");
        bgSet = emapValues.getObjectSet();
        String interactionsFile = "sceIM_PPIECREL_141107.bin";
        im = readInteractionMap(interactionsFile);
        // Protein-DNA edges are dropped so that only protein-level physical links remain.
        im.removeInteractionsByType(InteractionType.PROTEIN_DNA);
        // Remove the interactions of a single publication
        im.removeInteractions(new InteractionSourcePMIDFilter(new String[]{"16319894"}));
        // Genes with no physical partner still get a node, so later lookups by matrix identifier,
        // such as getInteractor or getNodes, find one for every gene.
        for (String id: emapValues.getObjects())
            im.getOrAddInteractor(id);
        im.obtainSymbols(domain);
        // Reindexing comes after all nodes have been added, so the index also covers the newly
        // added matrix genes.
        im.reindexInteractors();
        System.out.println("Physical map contains "+im.sizeInteractions()+" edges between "+im.sizeInteractors()+" nodes");
    }
    
    public void operate() throws IOException{
        // initAll must run first because the call below reads the emapValues and im fields.
        initAll();
        analyzeMonoCorrs(emapValues, im, "uberCorrs", true);
    }
    
    /**
     * Needs initAll to have run. It also needs uberCorrMatrix.bin, which
     * preparePresetCorrelationWeights writes before it replaces NaN values.
     */
    public void analyzeHierchical(String name, float thres) throws IOException 
    {
        SimilarityMatrix<String> corrMatrix = new SimilarityMatrix<String>(emapValues.getObjects());
        corrMatrix.readBinary("uberCorrMatrix.bin");
        
        // Remove low-occurrence values
        SimilarityMatrix<String> nonNaNCount = getNonNaNCounts();
        for (int i=0; i<nonNaNCount.size(); i++){
            String id1 = nonNaNCount.getObject(i);
            for (int j=0; j<nonNaNCount.size(); j++){
                String id2 = nonNaNCount.getObject(j);
                float nonNaN = nonNaNCount.getSimilarity(i, j);
                // Correlations resting on fewer than 10 shared measurements are zeroed. A pair
                // measured together at 9 positions drops to 0, while a pair with 10 keeps its
                // value.
                if (nonNaN<10)
                    corrMatrix.setSimilarity(id1, id2, 0);
                
            }
        }
        
        HierarchicalClusteringExtractor<String> hce = new HierarchicalClusteringExtractor<String>();
        // Clusters are cut at the given threshold; the result is a list of identifier sets.
        AbstractList<Set<String>> sets = hce.extractClusters(corrMatrix, thres,2);
        ModuleSet sm = new ModuleSet("Hierarchical");
        // Each cluster becomes a module titled by its list index, so titles run "0", "1", and so
        // on in extraction order.
        for (int k=0; k<sets.size(); k++)
             sm.addModule(new Module(String.valueOf(k), im, im.getNodes(sets.get(k))));
        // Saves one module set with a one-slot weight manager array whose slot is null, to
        // sessions/<name>.session.
        SubsetAnalyzer.saveModuleSets(new ModuleSet[]{sm}, new CustomWeightManager[1],"sessions/"+name+".session",true);
    }
    
    public void analyzeMonoCorrs(SimilarityMatrix<String> matrix, InteractionMap map, String name, boolean run) throws IOException
    {
        throw new Error("Unresolved compilation problems: \n\tType mismatch: cannot convert from AbstractList<AnnotatedInteractorSet> to AbstractList<Module>\n\tThe method setPredefinedSeeds(AbstractList<AnnotatedInteractorSet>) in the type BasicMatisseFinder is not applicable for the arguments (AbstractList<Module>)\n\tType mismatch: cannot convert from AnnotatedInteractorSetList<AnnotatedInteractorSet> to ModuleSet\n\tType mismatch: cannot convert from SimilarityMatrix<AnnotatedInteractorSet> to SimilarityMatrix<Module>\n\tThe constructor CustomWeightManager(ModuleSet) is undefined\n");
    }
    
    private ModuleSet loadModules(String name) throws IOException 
    {
        throw new Error("Unresolved compilation problems: \n\tThe constructor CustomWeightManager(ModuleSet, String, SimilarityMatrix<String>, null) is undefined\n\tThe constructor CustomWeightManager(ModuleSet, String, SimilarityMatrix<String>, null) is undefined\n\tThe method writeNiceModules(InteractionMap, String, String, ModuleSet, SimilarityMatrix<String>) in the type AnalyzeEMap is not applicable for the arguments (String, String, ModuleSet, SimilarityMatrix<String>)\n");
    }
    
    /**
     * Inferring interactions from an E-Map
     * @param emap
     * @param beta
     * @param filename
     * @throws IOException
     */
    public void preparePresetCorrelationWeights(SimilarityMatrix<String> emap, float beta, String filename) throws IOException{
        ProgressManager progMan = new ProgressManager(true);
        SimilarityMatrix<String> corrMatrix = new SimilarityMatrix<String>(emap.getObjects());
        // The raw correlation matrix is saved before NaN replacement, so uberCorrMatrix.bin keeps
        // NaN where a correlation could not be computed.
        AnalyzeEMap.prepareCorrelationMatrix(emap, corrMatrix);
        corrMatrix.writeBinary("uberCorrMatrix.bin");
        // After this, missing correlations count as 0 for both the EM step and the weighting step.
        int counter = corrMatrix.replaceNaNs(0);
        System.out.println(counter+" NaN values replaced with 0 in the correlatin matrix");
        // Initialize parameters
        double[] regs = new double[corrMatrix.size()];
        // Every gene gets the same regulator weight of 1.
        Arrays.fill(regs, 1);
        // These are starting values only; one of the two branches below overwrites them.
        NormalDistribution matesDist = new NormalDistribution(0, 1);
        NormalDistribution nonDist = new NormalDistribution(0, 1);
        float matesP = 0.1f;
        // Run EM or read previously saved parameters
        boolean readEM = true;
        if (!readEM){
            RegParamsEM em = new RegParamsEM(corrMatrix, regs);
            em.setUpdateMode(true, true, true);
            em.setSameStd(true);
            em.run(new ProgressManager(true));
            matesDist = em.getMatesDistribution();
            nonDist = em.getNonMatesDistribution();
            matesP = (float)em.getMatesP();
            MatisseFinder.writeEMData("presetEMAPCorrelations.degem", matesDist, nonDist, matesP);
        }else{
            // The two distribution objects are passed in to be read into, and the mates prior is
            // taken from the return value.
            matesP = (float)MatisseFinder.readEMData("presetEMAPCorrelations.degem", matesDist, nonDist);
            System.out.println("Successfully read EM results:");
            System.out.println("p Mates:   "+matesP);
            System.out.println("Mates dist:"+matesDist);
            System.out.println("Non dist:  "+nonDist);
        }
        // Obtain the final scores
        DoubleMixtureWeightingScheme weightScheme = new DoubleMixtureWeightingScheme(regs, matesP, beta, matesDist, nonDist);
        PrecompiledSimilarityAnalysis psa = new PrecompiledSimilarityAnalysis(corrMatrix);
        // Weights are computed over emap's identifier order, so finalMat rows and columns line up
        // with the input matrix.
        SimilarityMatrix<String> finalMat = new SimilarityMatrix<String>(emap.getObjects(), weightScheme.getWeightMatrix(emap.getObjects(), psa, progMan));
        finalMat.writeBinary(filename);
        System.out.println("Wrote new weights to "+filename);
    }
    
    public void prepareMatrix() throws IOException{
        // initAll is needed here only for the domain used to resolve gene identifiers.
        initAll();
        String[][] table = OutputUtilities.readStringTable(getRoot()+"interactions/sce/EMap/Uber/uberAvg for clus Dec222007.cdt", false);
        // Obtain values
        float[][] mat = new float[table.length-3][table.length-3];
        AbstractList<String> ids = new ArrayList<String>();
        for (int i=0; i<table.length-3; i++){
            // The gene identifier is the first space-separated token of column 1.
            String id1 = table[i+3][1].split(" ")[0];
            GeneDBEntry vue = domain.getEntry(id1);
            if (vue==null)
                System.err.println("Error finding gene for "+id1);
            // Falls back to the raw token when the gene database has no entry for it.
            String id = (vue==null) ? id1 : vue.getIdentifier();
            // Repeated identifiers get '*' appended until they are unique: a second row for gene X
            // becomes X*, and a third becomes X**.
            while (ids.contains(id)){
                System.err.println("Repeated gene "+id);
                id+="*";
            }
            ids.add(id);
            // Filling with NaN first keeps empty cells as missing values instead of 0.
            Arrays.fill(mat[i], Float.NaN);
            // Scores start at column 4, so cell j+4 of a row goes into matrix column j.
            for (int j=0; j<table[i+3].length-4; j++){
                if (!table[i+3][j+4].equals(""))
                    mat[i][j] = Float.parseFloat(table[i+3][j+4]);
            }
        }
        SimilarityMatrix<String> simMat = new SimilarityMatrix<String>(ids, mat);
        simMat.writeTabDelimited("temp.txt");
        // Writes to the same path initAll reads the score matrix from.
        simMat.writeBinary(getRoot()+"interactions/sce/EMap/Uber/uber.bin");
    }
    
    /**
     * Builds a module map whose nodes are the modules and whose edges connect
     * module pairs, along with a set of pair modules annotated with their E-MAP averages.
     * @param name
     * @param sm
     * @param simFoeFlags
     * @return
     * @throws IOException
     */
    private AbstractList<ModuleSet> generateModuleMap(String name, ModuleSet sm, SimilarityMatrix<String> simFoeFlags) throws IOException{
        // Index 0 of the returned list holds the module map, and index 1 holds one union module
        // per connected module pair.
        ModuleSet mmSM = new ModuleSet(name+" ModuleMap");
        ModuleSet pairSM = new ModuleSet(name+" Module pairs");
        // Single module whose nodes stand for whole input modules; the pair edges are added
        // between them.
        Module outIS = new Module("ModuleMap", im);
        mmSM.addModule(outIS);
        Set<Interactor> ns = new HashSet<Interactor>();
        BufferedWriter bwPairs = OutputUtilities.openOutput("modulePairs.txt");
        // All module-pair edges share this one placeholder source of type GENETIC_LETHAL.
        InteractionSource source = new InteractionSource("|", "|", InteractionType.GENETIC_LETHAL, "-", "-", "-", "-");
        // Create all interactions
        Interactor[] ns2 = new Interactor[sm.size()];
        for (int i=0; i<sm.size(); i++){
            Module is1 = sm.getSubset(i);
            ns2[i] = im.getOrAddInteractor(is1.getTitle());
            ns2[i].setSymbol(is1.getTitle());
            outIS.addNode(ns2[i]);
            // Because j runs below i, each unordered module pair is visited once.
            for (int j=0; j<i; j++){
                Module is2 = sm.getSubset(j);
                // Take foeFlag
                float foeFlag = simFoeFlags.getSimilarity(is1.getNodeIdentifiers().iterator().next(), is2.getNodeIdentifiers().iterator().next());
                // A NaN flag writes negative infinity for every cross-module gene pair and adds no
                // edge. Any other value creates an edge, a pairs-file line and a pair module.
                if (Float.isNaN(foeFlag))
                    for (Interactor n1: is1.getNodes())
                        for (Interactor n2: is2.getNodes())
                            simFoeFlags.setSimilarity(n1.getIdentifier(), n2.getIdentifier(), Float.NEGATIVE_INFINITY);
                else{
                    // Average score over all gene pairs across the two modules.
                    double emapAverage = emapValues.getAverageSimilarityBetweenSets(is1.getNodeIdentifiers(), is2.getNodeIdentifiers());
                    im.addInteractionSource(is1.getTitle(), is2.getTitle(), source, false, "---");
                    // Print out
                    bwPairs.write(is1.getTitle()+"\t"+is2.getTitle()+"\t"+is1.size()+"\t"+is2.size()+"\t"+emapAverage+"\n");
                    // Create a pair Module
                    AbstractList<Module> newPair = new ArrayList<Module>();
                    newPair.add(is1);
                    newPair.add(is2);
                    Module pairIS = ModuleSet.createSubsetUnion(newPair);
                    // The two node properties record which original module each node of the union
                    // came from.
                    pairIS.setNodeProperty(im.getNodes(is1.getNodeIdentifiers()), "Optimized0");
                    pairIS.setNodeProperty(im.getNodes(is2.getNodeIdentifiers()), "Optimized1");
                    pairIS.setAttribute("E-MAP average", (float)emapAverage);
                    pairSM.addModule(pairIS);
                }
            }
        }
        // Module nodes left without any pair edge are removed from the map.
        outIS.removeBelowDegree(1);
        bwPairs.close();
        // All three attributes are declared, but only the E-MAP average is filled in this method.
        pairSM.addSupportedAttribute("E-MAP average");
        pairSM.addSupportedAttribute("Pair p-value");
        pairSM.addSupportedAttribute("Pool p-value");
        AbstractList<ModuleSet> out = new ArrayList<ModuleSet>();
        out.add(mmSM);
        out.add(pairSM);
        return out;
    }
    
    /**
     * Needs emapValues loaded. Counts the positions where both profiles have a value, for pairs
     * with j greater than i only. For example, profiles [1, NaN, 2] and [NaN, 3, 4] share one such
     * position and get 1.
     */
    public SimilarityMatrix<String> getNonNaNCounts(){
        // Count the positions where both profiles have values
        SimilarityMatrix<String> outMat = new SimilarityMatrix<String>(emapValues.getObjects());
        for (int i=0; i<outMat.size(); i++){
            // Prints progress every 100 rows, since the triple loop grows with n*n*m.
            if (i%100==0)
                System.out.println(i);
            float[] prof1 = emapValues.getSimilarities()[i];
            for (int j=i+1; j<outMat.size(); j++){
                float[] prof2 = emapValues.getSimilarities()[j];
                int count = 0;
                for (int k=0; k<prof1.length; k++){
                    if (!(Float.isNaN(prof1[k])||Float.isNaN(prof2[k])))
                        count++;
                }
                outMat.setSimilarity(i, j, count);
            }
        }
        return outMat;
    }
    
    public void analyzeAttributes() throws IOException{
        // initAll supplies the domain used to load the default attributes.
        initAll();
        AttribsManager attribManager = (new DefaultAttribsLoader(getRoot())).loadSCEDefaults(domain);
        ModuleSet corrSM = new ModuleSet("Correlations");
        // Each call adds a high and a low module to corrSM, so the ten calls give twenty modules.
        testCorrelationWithAttribute(attribManager, corrSM, "mRNA half-life", 30);
        testCorrelationWithAttribute(attribManager, corrSM, "protein abundance", 30);
        testCorrelationWithAttribute(attribManager, corrSM, "phosphorylation sites", 30);
        testCorrelationWithAttribute(attribManager, corrSM, "protein degradation", 30);
        testCorrelationWithAttribute(attribManager, corrSM, "Dudley mRNA abundance", 30);
        testCorrelationWithAttribute(attribManager, corrSM, "fitness", 30);
        testCorrelationWithAttribute(attribManager, corrSM, "dNdS", 30);
        testCorrelationWithAttribute(attribManager, corrSM, "paralogous count", 30);
        testCorrelationWithAttribute(attribManager, corrSM, "phyletic retention", 30);
        testCorrelationWithAttribute(attribManager, corrSM, "Harbison promoter hits", 30);
        // Species, domain and annotations are loaded again into locals that shadow the fields of
        // the same names.
        Species species = TaxonomyUniverse.getSaccharomycesCerevisiae();
        SGDGeneDB domain = loadSCEDomain();
        AnnotationDBManager paths = initSCEAnnotations(domain);
        // At this point bgSet still refers to the field set by initAll; the local copy declared
        // below is the one passed to the viewer.
        corrSM.computeEnrichments(paths, bgSet);
        Set<String> bgSet = new HashSet<String>(emapValues.getObjectSet());
        SubsetAnalyzer applic = new SubsetAnalyzer(new ModuleSet[]{corrSM}, im, null, species, domain, paths, null, null, bgSet);
        applic.startViewer();
    }
    
    /**
     * For each gene row i, computes the Spearman correlation between its scores and the attribute
     * values over columns j where the attribute is known and the score is not NaN. Genes whose
     * p-value is at most 0.0001 form a high module and a low module, which are added to sm and
     * also returned.
     */
    public Module[] testCorrelationWithAttribute(AttribsManager attribsManager, ModuleSet sm, String attrib, int size){
        AttribSet mrnaHalfLife = attribsManager.getAttribSet(attrib);
            // All four arrays are indexed by row position in emapValues.
            float[] scores = new float[emapValues.size()];
            float[] corrs = new float[emapValues.size()];
            float[] pvalues = new float[emapValues.size()];
            int[] counts = new int[emapValues.size()];
        SimpleCorrelationAnalysis ca = new SimpleCorrelationAnalysis(null, CorrelationType.SPEARMAN_CORR);
        for (int i=0; i<emapValues.size(); i++){
            AbstractList<Float> temp1 = new ArrayList<Float>();
            AbstractList<Float> temp2 = new ArrayList<Float>();
            for (int j=0; j<emapValues.size(); j++){
                String id = emapValues.getObject(j);
                if (mrnaHalfLife.contains(id))
                    if (!Float.isNaN(emapValues.getSimilarity(i,j))){
                        temp1.add(emapValues.getSimilarity(i, j));
                        temp2.add(mrnaHalfLife.getAttrib(id));
                    }
            }
            float[] f1 = new float[temp1.size()];
            float[] f2 = new float[temp1.size()];
            for (int k=0; k<f1.length; k++){ 
                f1[k] = temp1.get(k);
                f2[k] = temp2.get(k);
            }
            corrs[i] = ca.getCorrelation(f1, f2);
            pvalues[i] = ca.getPValue();
            // Signed score: -ln(p) times the sign of the correlation. For example, p = 0.001 with
            // a correlation of -0.3 gives about -6.91, and p = 1 gives 0.
            scores[i] = (float)(-Math.log(pvalues[i])*Math.signum(corrs[i]));
            // Number of columns that entered the correlation for this row.
            counts[i] = temp1.size();
        }
        int[] ranks = VecCalc.sortWithRanks(scores);
        // Positive
        Set<String> sigHigh = new HashSet<String>();
        System.out.println("***** "+attrib+" *********");
        // Walks from the end of ranks to collect the highest-scoring genes, stopping at the first
        // one whose p-value is above 0.0001.
        for (int k=ranks.length-1; k>=0; k--){
            if (pvalues[ranks[k]]>0.0001)
                break;
            String id = emapValues.getObject(ranks[k]);
            System.out.print(im.getInteractor(id).getSymbol()+": "+scores[k]+"\t"+corrs[ranks[k]]+"\t"+pvalues[ranks[k]]+"\t"+counts[ranks[k]]+"\n");
            sigHigh.add(id);
        }
        // Negative
        Set<String> sigLow = new HashSet<String>();
        // Walks from the start of ranks to collect the lowest-scoring genes, with the same p-value
        // cutoff.
        for (int k=0; k<ranks.length; k++){
            if (pvalues[ranks[k]]>0.0001)
                break;
            String id = emapValues.getObject(ranks[k]);
            System.out.print(im.getInteractor(id).getSymbol()+": "+scores[k]+"\t"+corrs[ranks[k]]+"\t"+pvalues[ranks[k]]+"\t"+counts[ranks[k]]+"\n");
            sigLow.add(id);
        }
        // Module membership is taken from the two identifier sets, so a gene picked by both loops
        // is in both modules.
        Module isHigh = new Module("high with "+attrib, im, im.getInteractors(sigHigh));
        Module isLow = new Module("low with "+attrib, im, im.getInteractors(sigLow));
        sm.addModule(isHigh);
        sm.addModule(isLow);
        return new Module[]{isHigh, isLow};
    }
    
    public void plotSWR1Correlations() throws IOException{
        // initAll supplies emapValues and the domain used for display names.
        initAll();
        AttribsManager attribManager = (new DefaultAttribsLoader(getRoot())).loadSCEDefaults(domain);
        AttribSet mrnaHalfLife = attribManager.getAttribSet("mRNA half-life");
        // Takes the score row of this one gene as the x-axis profile.
        float[] prof = emapValues.getSimilarities()[emapValues.getIndex("YML041C")];
        AbstractList<Float> temp1 = new ArrayList<Float>();
        AbstractList<Float> temp2 = new ArrayList<Float>();
        AbstractList<String> names = new ArrayList<String>();
        for (int j=0; j<emapValues.size(); j++){
            String id = emapValues.getObject(j);
            if (mrnaHalfLife.contains(id)){
                // Only columns with both a known half-life and a non-NaN score become points, so
                // the three lists stay aligned by position.
                if (!Float.isNaN(prof[j])){
                    temp1.add(prof[j]);
                    temp2.add(mrnaHalfLife.getAttrib(id));
                    String name = id;
                    GeneDBEntry vue = domain.getEntry(id);
                    if (vue!=null)
                        name = vue.getName();
                    names.add(name);
                    System.out.println(name+"\t"+prof[j]+"\t"+mrnaHalfLife.getAttrib(id));
                }
            }
        }
        float[] f1 = new float[temp1.size()];
        float[] f2 = new float[temp1.size()];
        String[] nameArr = new String[temp1.size()];
        for (int k=0; k<f1.length; k++){ 
            f1[k] = temp1.get(k);
            f2[k] = temp2.get(k);
            nameArr[k] = names.get(k);
        }
        // Interactive scatter plot of score against mRNA half-life, with each point labelled by
        // its gene name.
        ScatterPlot sp = new ScatterPlot(null, f1, f2, nameArr, "Correlation of VPS71 E-MAP S-scores with mRNA half-life", "S-score", "mRNA half-life");
        sp.setVisible(true);
    }
    
    /**
     * @param emapMatrix
     * @param ontologyMapping
     * @param goTerms
     * @param domain
     * @param path
     * @throws IOException
     */
    public static void analyzeGS(SimilarityMatrix<String> emapMatrix, OntologyMapping ontologyMapping, Set<String> goTerms, GeneDB domain, AnnotationDB path) throws IOException{
        throw new Error("Unresolved compilation problem: \n\tThe method analyze(Map<String,Float>, Set<String>, Set<String>, float) in the type GSEAnalyzer is not applicable for the arguments (Map<String,Float>, Set<String>, Set<String>)\n");
    }

    /**
     * Writes the flat files for a web lookup: gene lookup and annotation tables, then per-module
     * members, connected modules, GO enrichments and edge evidence, read from a saved session.
     */
    public void writeWebsite() throws IOException{
        // Settings
        String prefix = "W:/html/cgi-bin/uber/";
        String prefix_images = "../html/emap/uber/";
        // Lookup
        SGDGeneDB domain = loadSCEDomain();
        // A HashSet is used, so lookup and annotation lines come out in no fixed order.
        Set<GeneDBEntry> entries = new HashSet<GeneDBEntry>(domain.getEntries());
        
        // Annotation
        BufferedWriter bwLookup = OutputUtilities.openOutput(prefix+"lookup.txt");
        BufferedWriter bwAnnotation = OutputUtilities.openOutput(prefix+"annotation.txt");
        for (GeneDBEntry gdbe: entries){
            bwLookup.write(gdbe.getIdentifier()+"\t");
            bwLookup.write(gdbe.getName());
            // Aliases are trimmed and empty ones skipped, giving lines such as
            // "id<TAB>name,alias1,alias2".
            for (String alias: (Iterable<String>) gdbe.getAliases()){
                alias = alias.trim();
                if (!alias.equals(""))
                    bwLookup.write(","+alias);
            }
            bwLookup.write("\n");
            bwAnnotation.write(gdbe.getIdentifier()+"\t"+gdbe.getName()+"\t"+gdbe.getDescription()+"\n");
        }
        bwLookup.close();
        bwAnnotation.close();
        
        SubsetAnalyzer applic = new SubsetAnalyzer(true);
        applic.loadSession("sessions/uber.zip", new ProgressManager(false), false);
        BufferedWriter bwModules = OutputUtilities.openOutput(prefix+"modules.html");
        BufferedWriter bw = OutputUtilities.openOutput(prefix+"modules.txt");
        BufferedWriter bwCMPs = OutputUtilities.openOutput(prefix+"cmps.txt");
        BufferedWriter bwGOBP = OutputUtilities.openOutput(prefix+"gobp.txt");
        BufferedWriter bwEDGES = OutputUtilities.openOutput(prefix+"edges.txt");
        ModuleSet sm = applic.getSubsetManager(0);
        // A first pass numbers the modules from 1 in session order, so connected modules can be
        // written by number in the main pass.
        Map<String,Integer> nameMap = new HashMap<String,Integer>();
        int count = 1;
        for (Module is: sm.getModules()){
            nameMap.put(is.getTitle(), count++);
        }
        // Reset so the main pass gives each module the same number as the first pass, since both
        // pass over sm.getModules().
        count = 1;
        for (Module is: sm.getModules()){
            System.out.println(is.getTitle());
            bw.write(count+"\t");
            bwModules.write("<TR><TD><A HREF=\"http://www.lab.example/cgi-bin/uber/show_module.pl?MODULE="+count+"\">Module "+count+"</A></TD></TR>");;
            boolean first = true;
            for (String id: is.getNodeIdentifiers()){
                if (!first)
                    bw.write(',');
                bw.write(id);
                first = false;
            }
            bw.write("\n");
            // CMPs
            Interactor moduleN = applic.getInteractionMap().getInteractor(is.getTitle());
            // A TreeSet sorts the connected module numbers and drops duplicates before they are
            // written.
            TreeSet<Integer> cmpSorted = new TreeSet<Integer>();
            for (Interactor cmp: applic.getInteractionMap().getAdjacentNodes(moduleN)){
                cmpSorted.add(nameMap.get(cmp.getName()));
            }
            for (Integer c: cmpSorted){
                bwCMPs.write(nameMap.get(moduleN.getName())+"\t"+c+"\n");
            }
            // GO
            EnrichmentResult gobp = is.getAnnotationData(0);
            float[] pvals = new float[gobp.getCategories().size()];
            String[] strs = new String[gobp.getCategories().size()];
            for (int k=0; k<gobp.getCategories().size(); k++){
                // Line format: module number, a tab, then category|p-value| followed by
                // comma-separated gene links.
                strs[k] = count+"\t"+gobp.getCategory(k)+"|"+gobp.getPValue(k)+"|";
                boolean f = true;
                for (String id: gobp.getGeneIds(gobp.getCategory(k))){
                    if (!f)
                        strs[k] += ",";
                    strs[k] += "<A HREF=\"http://db.yeastgenome.org/cgi-bin/locus.pl?locus="+id+"\" target=_blank>"+applic.getGeneDB().getEntry(id).getName()+"</A>";
                    f = false;
                }
                strs[k] += "\n";
                pvals[k] = (float)gobp.getPValue(k);
            }
            // Modules with no enrichment categories write nothing to gobp.txt.
            if (strs.length>0){
                int[] ranks = VecCalc.sortWithRanks(pvals);
                for (int k=0; k<ranks.length; k++){
                    if (pvals[k]>0.001)
                        break;
                    bwGOBP.write(strs[ranks[k]]);
                }
            }
            // Edges
            InteractionPerspectiveView ipv = new InteractionPerspectiveView(is.getTitle(), im, is);
            for (Edge edge: (Iterable<Edge>) ipv.getEdges()){
                Interaction e = (Interaction)edge.getUserData();
                // One line per evidence source, so an edge backed by three sources gives three
                // lines.
                for (InteractionSource source: e.getSources()){
                    String line = e.getSource().getSymbol()+" --- "+e.getTarget().getSymbol()+
                             "|<FONT COLOR=#0000AA>"+source.getMethod()+"</FONT>"+
                            "|<FONT COLOR=#AA0000>"+source.getSource()+"</FONT>"+
                            "|<A HREF=\"http://www.ncbi.nlm.nih.gov/pubmed/"+source.getPMID()+"\">"+source.getReference()+"</A>";
                    bwEDGES.write(count+"\t"+line+"\n");                    
                }
            }
            // Advanced once per module, keeping every output file's module numbers in step with
            // nameMap.
            count++;
        }
        bw.close();
        bwModules.close();
        bwCMPs.close();
        bwGOBP.close();
        bwEDGES.close();
    }
    
    /**
     * The argument "load" runs loadModules for the uberCorrs modules; any other call writes the
     * website files. Neither branch calls initAll first.
     */
    public static final void main(String[] args) throws IOException{
        UberMapAnalysis script = new UberMapAnalysis();
        if (args.length>0 && args[0].equals("load"))
            script.loadModules("uberCorrs");
        else
            script.writeWebsite();
    }

}
