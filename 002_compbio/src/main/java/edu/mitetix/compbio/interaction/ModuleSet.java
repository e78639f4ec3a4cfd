package edu.mitetix.compbio.interaction;

import edu.mitetix.compbio.ds.MatrixData;
import edu.mitetix.compbio.expression.MatrixDataAnalyzer;
import edu.mitetix.compbio.expression.PatternDescriptorType;
import edu.mitetix.compbio.expression.algo.CorrelationAnalysis;
import edu.mitetix.compbio.expression.algo.CorrelationType;
import edu.mitetix.compbio.expression.algo.SimpleCorrelationAnalysis;
import edu.mitetix.compbio.genedb.ProtDomainDB;
import edu.mitetix.compbio.interaction.parsers.SIFParser;
import edu.mitetix.compbio.interaction.util.MatrixDataLoadingSettings;
import edu.mitetix.compbio.pathway.AnnotationDBManager;
import edu.mitetix.compbio.pathway.EnrichmentResult;
import edu.mitetix.compbio.species.IDTranslator;
import edu.mitetix.compbio.species.PreloadIDTranslator;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.ProgressManager;
import edu.mitetix.compbio.util.StringManipulator;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Module list
 */
public class ModuleSet extends AnnotatedInteractorSetList<Module> {
    public AbstractList<String> _descriptors = new ArrayList<String>();
    protected ProgressManager _progManager = new ProgressManager();
    protected SubsetEventHandler _seHandler = new SubsetEventHandler();
    protected SubsetTree _subsetTree = null;

    /**
     * Construct empty list of Module
     */
    public ModuleSet() {
        super();
    }

    /**
     * Construct an Module list from a list
     * @param sets list of objects implementing AnnotatedInteractorSet
     */
    public ModuleSet(AbstractList<Module> sets) {
        super(sets);
        addSubsets(sets);
    }

    /**
     * Construct an Module list from a list
     * @param sets List to initialize the set list
     * @param name Name of the Module list
     */
    public ModuleSet(AbstractList<Module> sets, String name) {
        super(sets, name);
    }

    /**
     * Construct empty Module list with name
     * @param name Name of the Module list
     */
    public ModuleSet(String name) {
        super(name);
    }

    /**
     * Construct Module list from generic AnnotatedInteractorSet object
     */
    public ModuleSet(AnnotatedInteractorSetList<AnnotatedInteractorSet> other){
        _name = other.getName();
        for (AnnotatedInteractorSet ais : other.getModules()){
            Module newM = new Module(ais.getName(),ais.getInteractionMap(),ais.getNodes());
            newM.setAttributes(ais.getAttributeMap());
            newM.setNodeProperties(ais.getNodePropertyMap());
            addModule(newM);
        }

        _attribs.addAll(other.getSupportedAttribs());
    }

    /**
     * Add descriptor
     * @param desc Descriptor to add
     */
    public void addDescriptor(String desc) {
        _descriptors.add(desc);
    }

    /**
     * Adds a Module and notifies the subset listeners
     * @param subset interactor set to add
     */
    @Override
    public Module addModule(Module subset) {
        // The subset listeners are notified only after the module is in the list, so they can see
        // it.
        super.addModule(subset);
        _seHandler.subsetAdded(new SubsetEvent(this));
        
        return subset;
    }

    /**
     * Removes a Module and notifies the subset listeners
     * @param subset interactor set to remove
     */
    @Override
    public boolean removeSubset(Module subset) {
        boolean removed = super.removeSubset(subset);
        _seHandler.subsetRemoved(new SubsetEvent(this));
        return removed;
    }

    /**
     * Removes the Modules and notifies the subset listeners
     * @param subsets interactor sets to remove
     */
    @Override
    public void removeSubsets(Collection<? extends Module> subsets) {
        super.removeSubsets(subsets);
        _seHandler.subsetRemoved(new SubsetEvent(this));
    }
    
    /**
     * Create a module which is the intersection of the listed modules
     *
     * @param subsets which ones
     *
     * @return the module which was created
     */
    public static Module createSubsetIntersection(Collection<Module> subsets){
        // The collection must hold at least one module. The first module's interaction map is used
        // for the result, and the name embeds the collection's toString.
        Module[] sets = new Module[subsets.size()];
        subsets.toArray(sets);
        // The intersection starts from the first module's nodes and keeps only nodes present in
        // every module.
        Set<Interactor> intersection = getNodeIntersection(sets);
        Module newSubs = new Module("Intersection of " + subsets.toString(),sets[0].getInteractionMap(), intersection);
        // Copy probe ids relevant for the mappings
        Set[] probeMappings = new Set[sets.length];
        for (int k = 0; k < probeMappings.length; k++)
            probeMappings[k] = sets[k].getProbeIdsMap().keySet();

        Set<String> overlappingMappings = CollectionUtil.getOverlap(probeMappings);
        for (String overlappingMapping : overlappingMappings){
            Set[] pSets = new Set[sets.length];
            for (int k =0; k < sets.length; k++)
                pSets[k] = sets[k].getProbeIds(overlappingMapping);
            newSubs.setProbeIds(overlappingMapping, CollectionUtil.getOverlap(pSets));
        }
        // Marks which source module each node came from, so the result keeps a trace of its
        // origins.
        updateNodePropertiesInNewSubset(subsets,newSubs);

        return newSubs;
    }

    /**
     * Adds a listener for subset changes
     *
     * @param listener listener to add
     */
    public void addSubsetListener(SubsetListener listener){
        _seHandler.addSubsetListener(listener);
    }
    
    /**
     * Add a module which is the union of the listed modules
     *
     * @param subsets which ones
     *
     * @return the module which was created
     */
    public Module addSubsetUnion(Collection<Module> subsets){
        Module newIS = createSubsetUnion(subsets);
        this.addModule(newIS);
        return newIS;
    }

    /**
     * Get all enriched categories for given enrichment type
     *
     * @param type of enrichment
     *
     * @return the categories which are enriched
     */
    public SortedSet<String> getAllEnrichedCategories(Module.EnrichmentType type){
        SortedSet<String> categories = new TreeSet<String>();
        for (Module is : _sets){
            EnrichmentResult enrich = is.getEnrichmentData(type);
            if (enrich == null)
                continue;
            
            for (int k = 0; k < enrich.sizeCategories(); k++){
                categories.add(enrich.getCategory(k));
            }
        }

        return categories;
    }

    /**
     * Get all enriched functions
     *
     * @return all functions for which an enrichment exists
     */
    public SortedSet<String> getAllEnrichedFunctions(){
        return getAllEnrichedCategories(Module.EnrichmentType.TANGO);
    }

    /**
     * Get all enriched TFs
     *
     * @return all tfs for which an enrichment exists
     */
    public SortedSet<String> getAllEnrichedTFs(){
        return getAllEnrichedCategories(Module.EnrichmentType.PRIMA);
    }

    /**
     * Compute average descriptors
     *
     * @param data the matrix
     * @param desc descriptor type
     */
    public void computeAverageDescriptors(MatrixData data, PatternDescriptorType desc){
        String attrib = "Average " + desc.toString();
        _progManager.setTitle("Computing " + attrib);
        int count = 0;
        MatrixDataAnalyzer mda = new MatrixDataAnalyzer(data);
        for (Module is : _sets){
            // Progress is read before the counter is incremented. With 4 modules it reports 0,
            // 0.25, 0.5 and 0.75.
            _progManager.setProgress((float)count++/_sets.size());
            // If probe ids are available, since the mapping uses probe id
            float val = Float.NaN;
            // Probe ids stored under the matrix's name take precedence over node identifiers,
            // because rows of that matrix are keyed by probe id.
            if (is.getProbeIds(data.getName())!=null)
                val = mda.calculateAverageDescriptor(is.getProbeIds(data.getName()), desc);
            else
                val = mda.calculateAverageDescriptor(is.getNodeIdentifiers(),desc);
            is.setAttribute(attrib, val);
        }
        addSupportedAttribute(attrib);
    }

    /**
     * Compute average correlation of the subset with the center of the profile for each module
     *
     * @param data the matrix
     * @param corrType the correlation used
     */
    public void computeBackgroundCorrelation(MatrixData data, CorrelationType corrType){
        MatrixDataAnalyzer mda = new MatrixDataAnalyzer(data);
        float[] avProf = mda.getAverageProfile();
        CorrelationAnalysis corrAlg = new SimpleCorrelationAnalysis(data,corrType);
        
        _progManager.resetProgress();
        // Each module advances progress by 1/size. A cancel stops the remaining modules, but the
        // attribute is still registered.
        for (Module is : _sets){            
            _progManager.incProgress(1.0f/_sets.size());
            if (_progManager.isCancelled()){
                break;
            }

            float sum = 0;
            int count = 0;
            float corr;
            for (String id : is.getNodeIdentifiers()){
                corr = corrAlg.getCorrelation(avProf, id);
                // NaN correlations, for example for an identifier with no row in the matrix, are
                // left out of the mean.
                if (Float.isNaN(corr))
                    continue;
                sum += corr;
                count += 1;
            }
            // A module with no usable correlation is left without a new attribute value instead of
            // getting NaN.
            if (count == 0)
                continue;
            is.setAttribute("Background Correlation", sum/count);
        }
        addSupportedAttribute("Background Correlation");
    }

    /**
     * Compute the fraction of nodes in each module whose identifier is in the given collection
     *
     * @param ids node identifiers to look for
     */
    public void computeFractionOfNodesFrom(Collection<String> ids){
        float frac;
        for (Module is : _sets){
            int count = 0;
            for (Interactor n : is.getNodes()){
                if (ids.contains(n.getIdentifier()))
                    count++;
            }

            // An empty module gives 0f/0, so its fraction is NaN.
            frac = (float)count/is.size();
            is.setAttribute("Nodes with data fraction", frac);
        }
        addSupportedAttribute("Nodes with data fraction");
    }

    /**
     * Create a module which is the union of the listed modules
     *
     * @param subsets which ones
     *
     * @return the module which was created
     */
    public static Module createSubsetUnion(Collection<Module> subsets){
        // The collection must hold at least one module. The interaction map comes from the first
        // module.
        Module[] sets = new Module[subsets.size()];
        subsets.toArray(sets);
        Set<Interactor> union = getNodeUnion(sets);
        Module newSubs = new Module("Union of " + subsets.toString(),sets[0].getInteractionMap(), union);

        updateNodePropertiesInNewSubset(subsets, newSubs);

        return newSubs;
    }

    /**
     * Generate a subset tree
     */
    public void generateSubsetTree(){
        _subsetTree = new SubsetTree("Modules",_sets);
    }

    /**
     * Get all enriched categories for the specified enrichment type whose p-value is less than given threshold
     *
     * @param enrichType type of enrichment
     * @param pvalThres threshold
     *
     * @return categories which are enriched
     */
    public Set<String> getAllEnrichedCategories(Module.EnrichmentType enrichType,float pvalThres){
        HashSet<String> outSet = new HashSet<String>();
        EnrichmentResult enrich;
        for (Module is : _sets){
            enrich = is.getEnrichmentData(enrichType);
            if (enrich == null)
                continue;
            for (int k = 0; k < enrich.sizeCategories(); k++){
                // The comparison is strict, so a p-value equal to the threshold is not counted.
                if (enrich.getPValue(k)<pvalThres)
                    outSet.add(enrich.getCategory(k));
            }
        }

        return outSet;
    }

    /**
     * Get all conditions used across modules
     *
     * @return condition names
     */
    public SortedSet<String> getAllConditions(){
        TreeSet<String> outSet = new TreeSet<String>();
        for (Module is : _sets){
            for (String cond : is.getConditions())
                outSet.add(cond);
        }
        return outSet;
    }

    /**
     * Get all node properties present in the module set
     * @return the node properties
     */
    public SortedSet<String> getAllNodeProperties(){
        TreeSet<String> outSet = new TreeSet<String>();
        for (Module is : _sets){
            outSet.addAll(is.getNodePropertyNames());
        }
        return outSet;
    }

    /**
     * Get all symbols present in the module set
     * @return the symbols
     */
    public SortedSet<String> getAllSymbols(){
        TreeSet<String> outSet = new TreeSet<String>();
        for (Module is : _sets){
            for (Interactor n : is.getNodes())
                outSet.add(n.getSymbol());
        }
        return outSet;
    }

    /**
     * Get average of attribute
     * @param attrib Attribute
     * @param weightedAverage If true, make a weighted average by the size
     * @return the value
     */
    public float getAverageAttribute(String attrib, boolean weightedAverage){
        float sum = 0;
            int valid = 0;
        for (Module is : _sets){
            Object val = is.getAttribute(attrib);
            // Missing, non-numeric and NaN values are skipped. This includes string-valued
            // attributes such as "Before Remove".
            if (val == null || !(val instanceof Number) || Float.isNaN(((Number)val).floatValue()))
                continue;
            // Example: sizes 2 and 8 with values 1 and 3 average to 2 unweighted, and to (2+24)/10
            // = 2.6 when weighted by size.
            if (!weightedAverage) {
                sum += ((Number) val).floatValue();
                valid++;
            }
            else {
                sum+=((Number)val).floatValue()*is.size();
                valid+=is.size();
            }
        }
        // Returns NaN when no module holds a usable value.
        if (valid==0)
            return Float.NaN;
        return sum/valid;
    }
    
    /**
     * Get average subset size
     *
     * @return average subset size
     */
    public float getAverageSubsetSize(){
        float sum = 0;
        for (Module is : _sets)
            sum+=is.size();
        // An empty list gives 0f/0, which is NaN.
        return sum/_sets.size();
    }

    /**
     * Get best enrichment p-values
     *
     * @param enrichType type of enrichment
     * @param cats the categories
     *
     * @return the best p-value for each category
     */
    public double[] getBestEnrichmentPVals(Module.EnrichmentType enrichType, Collection<String> cats){
        // Categories never seen keep p-value 1. Results are in the collection's iteration order,
        // which has to be stable for the array to line up with it.
        double[] pvals = new double[cats.size()];
        Arrays.fill(pvals,1);
        for (Module is : _sets) {
            if (is.getEnrichmentData(enrichType) == null)
                continue;
            int count = 0;
            for (String cat : cats){
                double pval = is.getEnrichmentData(enrichType).getPValue(cat);
                if (pval < pvals[count])
                    pvals[count] = pval;
                count++;
            }
        }
        return pvals;
    }

    /**
     * Get descriptors
     * @return the descriptors of the subsets
     */
    public AbstractList<String> getDescriptors(){
        return _descriptors;
    }

    /**
     * Get a list of subsets which are enriched for the specified function
     *
     * @param enrichType the enrichment type
     * @param category the category
     * @param pvalThres the pvalue threshold
     *
     * @return the enriched subsets
     */
    public AbstractList<Module> getEnrichedSubsets(Module.EnrichmentType enrichType, String category, float pvalThres){
        AbstractList<Module> outList = new ArrayList<Module>();
        EnrichmentResult enrich;
        for (Module is : _sets){
            enrich = is.getEnrichmentData(enrichType);
            if (enrich == null)
                continue;
            double pval = enrich.getPValue(category);
            // The comparison is strict, so a p-value equal to the threshold is not included.
            if (pval < pvalThres)
                outList.add(is);
        }
        return outList;
    }

    /**
     * Get extended supported attribute list
     *
     * @return the supported attribs appended with the attributes which are node properties
     */
    public AbstractList<String> getExtendedSupportedAttribs(){
        AbstractList<String> outList = new ArrayList<String>(_attribs);
        // Node properties are exposed under a "Property:" prefix so they stay apart from plain
        // attribute names.
        for (String prop : getNodeProperties())
            outList.add("Property:" + prop);
        return outList;
    }

    /**
     * Get the nodes which have the specified property in any of the modules
     *
     * @param prop property to check
     * @return nodes for which the specified property was defined
     */
    public Set<Interactor> getNodesWithProperty(String prop){
        Set<Interactor> outSet = new HashSet<Interactor>();
        for (int k = 0; k < _sets.size(); k++){
            Module is = getSubset(k);
            outSet.addAll(is.getNodesWithProperty(prop));
        }
        return outSet;
    }

    /**
     * Get progress manager for module set
     *
     * @return progress manager for the set
     */
    public ProgressManager getProgressManager(){
        return _progManager;
    }

    /**
     * Get node intersection
     *
     * @param sets which modules representing the sets
     *
     * @return the nodes in the intersection of the list
     */
    public static Set<Interactor> getNodeIntersection(Module[] sets){
        // The array must hold at least one module.
        HashSet<Interactor> nodes = new HashSet<Interactor>(sets[0].getNodes());
        for (Module is : sets)
            nodes.retainAll(is.getNodes());

        return nodes;
    }

    /**
     * Get subset which the given node is in
     *
     * @param n node
     *
     * @return the subset which n is a member of
     */
    public Set<Module> getSubsetsForInteractor(Interactor n){
        HashSet<Module> outSet = new HashSet<Module>();
        for (Module is : _sets){
            if (is.containsInteractor(n))
                outSet.add(is);
        }
        return outSet;
    }

    /**
     * Get subsets which the interactor with given id is in
     *
     * @param id node identifier
     *
     * @return the subsets which n is a member of
     */
    public Set<Module> getSubsetsForIdentifier(String id){
        HashSet<Module> outSet = new HashSet<Module>();
        for (Module is : _sets){
            if (is.containsInteractor(id))
                outSet.add(is);
        }
        return outSet;
    }
    
    /**
     * Get subset tree
     *
     * @return the subset tree
     */
    public SubsetTree getSubsetTree(){
        return _subsetTree;
    }
    
    /**
     * Get node union
     *
     * @param sets list of modules
     *
     * @return the union of the listed modules
     */
    public static Set<Interactor> getNodeUnion(Module[] sets){
        HashSet<Interactor> nodes = new HashSet<Interactor>();
        for (Module is : sets)
            nodes.addAll(is.getNodes());
        return nodes;
    }
    
    /**
     * Merge two InteractorSetManagers into a single one, adding the prefix to each set name
     *
     * @param other module list to join
     * @param prefix prefix to add
     */
    public void join(ModuleSet other, String prefix){
        for (Module is : other.getModules()){
            // The prefix keeps joined module titles apart from the titles already in this list.
            Module newIS = new Module(prefix+is.getTitle(),is.getInteractionMap(),is.getNodes());

            for (String prop : is.getNodePropertyNames()){
                newIS.setNodeProperty(is.getNodesWithProperty(prop), prop);
            }
            newIS.setAttributes(is.getAttributeMap());

            if (is instanceof Module) {
                for (String key : is.getCustomScoreNames()){
                    newIS.addCustomScores(key,is.getCustomScores(key));
                }
            }

            addModule(newIS);
        }
        
        _attribs.addAll(other.getSupportedAttribs());
    }

    /**
     * Load BICD data
     *
     * @param filename filename of the BICD data
     * @param varobFile file that contains the mapping between orfname and varob
     * @param im interaction map to load interactions
     *
     * @throws IOException
     */
    public void loadBICD(String filename, String varobFile, InteractionMap im) throws IOException {
        // Builds the translator from the given mapping file. Each gene identifier in the BICD file
        // is passed through it before the node is looked up.
        PreloadIDTranslator varobTrans = new PreloadIDTranslator(varobFile,1,6,false);

        BufferedReader br = OutputUtilities.openInput(filename);
        String line = "";
        String prevClust = null;

        Module curIS = null;
        try {
        while (line!=null){
            line = br.readLine();
            if (line==null)
                break;

            String[] toks = line.split("\t");
            // A new module starts whenever the cluster id in column 0 changes. Rows of one cluster
            // must therefore be contiguous, or the cluster is split into several modules.
            if (prevClust==null || !prevClust.equals(toks[0])){
                if (prevClust!=null)
                    addModule(curIS);
                curIS = new Module("0",im);
                prevClust = toks[0];
            }

            // A flag of "0" in column 1 marks a condition. Any other value marks a gene.
            if (toks[1].equals("0")) {
                curIS.addCondition(toks[2]);
            } else {
                String orf = varobTrans.translate(toks[2]);
                curIS.addNode(im.getOrAddInteractor(orf));
            }
        }
        } finally {
            br.close();
        }
        // Add the last cluster read
        if (curIS!=null)
            addModule(curIS);
        System.out.println("Finished reading bicd with " + size() + " subsets");
    }

    /**
     * Load module set from SIF library
     *
     * @param im interaction map
     * @param path directory containing one SIF file per module
     *
     * @throws java.io.IOException
     */
    public void loadSIFLibrary(InteractionMap im, String path) throws IOException {

        setName("SIF library:" + path);
        File dir = new File(path);
        // listFiles returns null when the path is not a readable directory, so the path must name
        // one. Every entry, including subdirectories, is passed to the parser.
        File[] files = dir.listFiles();
        SIFParser sifParser = new SIFParser();
        for (int k = 0; k < files.length; k++){
            Set<Interactor> nodes = sifParser.parseInteractors(im,files[k].getPath(), OutputUtilities.CompressionType.UNCOMPRESSED);
            // Each file becomes one module named after the file.
            Module newIS = new Module(files[k].getName(),im,nodes);
            addModule(newIS);
        }
    }


    /**
     * Load set of interactors from a simple list of identifiers
     *
     * @param filename filename of the interactor set
     * @param im interaction map to load interactions
     * @param trans id translation method
     */
    public void loadSingle(String filename, InteractionMap im, PreloadIDTranslator trans) {
        // IO errors are reported on stderr and not thrown. The caller cannot tell a failed load
        // from an empty one.
        try{
            Module is = new Module(im);

            BufferedReader br = OutputUtilities.openInput(filename);

            String line="";
            while ((line = br.readLine())!=null){
                String id = line;
                // Do the id translation if needed
                if (trans!=null){
                   id = trans.translate(line);
                   // Lines the translator cannot map are dropped.
                   if (id == null)
                       continue;
                }
                
                if (line==null) {
                    break;
                }
                // Add the node to the module
                Interactor n = im.getOrAddInteractor(id);
                is.addNode(n);
            }
            br.close();
            // The module is added even when no line produced a node.
            addModule(is);
            System.out.println("Finished loading a single module with " + is.size() + " genes");
        }catch(IOException exp){
            System.err.println("Error reading simple set file");
            exp.printStackTrace();
        }
    }

    /**
     * Read bics formatted module set
     * @param bicsFile filename of bics file
     * @param im interaction map to use
     * @param trans IDTranslator to use if any
     *
     * @throws IOException
     */
    public void readBics(String bicsFile, InteractionMap im, IDTranslator trans) throws IOException{
        BufferedReader br = OutputUtilities.openInput(bicsFile);
        try {
        // The first line is the [Bick] header and is skipped. Every following line up to [Bicd]
        // creates one module.
        String line = br.readLine();
        line = br.readLine();

        // Create a module for each line of the [Bick] section
        int count = 1;
        while (line!=null && !line.trim().equals("[Bicd]")){
            // Module names count from 1, while the ids in the [Bicd] rows are 0-based list
            // positions. The module named "1" is at index 0 only when the list was empty before
            // this call.
            Module is = new Module(String.valueOf(count++),im);
            addModule(is);
            line = br.readLine();
        }
        // Read contents
        String[] toks;
        for (line = br.readLine(); line!=null; line = br.readLine()) {
            toks = line.split("\t");
            // Rows with fewer than three columns are skipped. Non-numeric ids in the first two
            // columns throw NumberFormatException.
            if (toks.length < 3)
                continue;
            // The id indexes the whole module list, so it has to refer to a module created from
            // the [Bick] section, or get throws.
            int bicID = Integer.parseInt(toks[0]);
            int geneOrCond = Integer.parseInt(toks[1]);
            if (geneOrCond == 0){
                // This is condition
                _sets.get(bicID).addCondition(toks[2]);
            } else {
                // This is gene - need to convert gene id to something useful
                String geneID = toks[2];
                // If translator object is non-null, we have to convert ids using it
                if (trans != null)
                    geneID = trans.translate(geneID);

                // An empty identifier, which is allowed by the translator's output, is skipped.
                if (geneID.equals(""))
                    continue;
                
                Interactor inter = im.getOrAddInteractor(geneID);
                if (inter!=null)
                    _sets.get(bicID).addNode(inter);
            }
        }

        } finally {
            br.close();
        }
        // Set the number of conditions of each as an attribute
        for (Module is : _sets)
            is.setAttribute("# of Conditions", is.getConditions().size());
        // The condition count is stored as an Integer, so it takes part in numeric averages and
        // attribute extraction.
        addSupportedAttribute("# of Conditions");
        
        System.out.println(_sets.size() + " biclusters loaded.");
    }

    /**
     * Save the modules in bics format: a [Bick] section with one line per module, followed by a [Bicd] section
     * in which each row holds the module index, 0 and a condition, or the module index, 1 and a node identifier.
     * @param bicsFile filename of the bics formatted module set
     * @throws IOException
     */
    public void writeBics(String bicsFile) throws IOException{
        BufferedWriter bw = OutputUtilities.openOutput(bicsFile);
        bw.write("[Bick]\n");
        // Write one index line per module
        int count = 0;
        for (Module is : _sets){
            bw.write(count++ + "\n");
        }

        // Write conditions and genes
        bw.write("[Bicd]\n");

        // A module with neither conditions nor nodes appears only as its index line in the [Bick]
        // section.
        count = 0;
        for (Module is : _sets){
            for (String cond : is.getConditions()){
                bw.write(count + "\t" + 0 + "\t" + cond + "\n");
            }
            for (String id : is.getNodeIdentifiers()){
                bw.write(count + "\t" + 1 + "\t" + id + "\n");
            }
            count++;
        }

        bw.close();
        System.out.println(_sets.size() + " biclusters saved to " + bicsFile);
    }

    /**
     * Read module set in JAM format
     *
     * @param jamFile JAM file location
     * @param im interaction map to read in interactions
     *
     * @throws java.io.IOException
     */
    public void readJam(String jamFile, InteractionMap im) throws IOException{
        BufferedReader br = OutputUtilities.openInput(jamFile);
        try {
        String line = "";
        Module curModule = null;
        boolean lookingForNodes = false;
        while ((line = br.readLine()) != null) {
            // The module title takes everything from position 13 onward, after the "#Subnetwork"
            // tag and the separator.
            if (line.length()>=13 && line.substring(0,11).equals("#Subnetwork")) {
                curModule = new Module("jActiveModule " + line.substring(13),im);
                continue;
            }
            // A #Score line must come after a #Subnetwork line, since it writes to the current
            // module. The score is stored as the raw string of the following line.
            if (line.length()>=6 && line.substring(0,6).equals("#Score")) {
                // Score is next line
                line = br.readLine();
                curModule.setAttribute("Score",line);
                continue;
            }
            // A module is added to the list only when its #Conditions line is reached, and node
            // reading stops there.
            if (line.length()>=11 && line.substring(0,11).equals("#Conditions")) {
                // Ignore conditions
                addModule(curModule);
                lookingForNodes = false;
                continue;
            }
            if (line.length()>=6 && line.substring(0,6).equals("#Nodes")) {
                lookingForNodes = true;
                continue;
            }

            // Nodes are looked up with getInteractor rather than getOrAddInteractor, so no new
            // interactors are created in the map.
            if (lookingForNodes)
                curModule.addNode(im.getInteractor(line));
        }
        } finally {
            br.close();
        }
    }

    /**
     * Read interactor sets from a text file and adds them to the current manager, assuming the following format:
     * The file has two tab delimited columns, identifier<tab>cluster, where each clusters lists identifiers from the
     * same subset and identifiers from different sets are appropriately named.
     *
     * @param im InteractionMap to map between the interactor objects and the identifiers in the map
     * @param clickFile the clickFile
     * 
     * @throws IOException
     */
    public void readClick(String clickFile, InteractionMap im) throws IOException{
        readClick(clickFile,im,null);
    }

    /**
     * Read interactor sets from a text file and adds them to the current manager, assuming the following format:
     * The file has two tab delimited columns, identifier<tab>cluster, where each clusters lists identifiers from the
     * same subset and identifiers from different sets are appropriately named.
     *
     * Supply a custom identifier translator if additional processing of the node identifier is needed, for example to
     * cut a given number of characters
     *
     * @param im InteractionMap to map between the interactor objects and the identifiers in the map
     * @param manip StringManipulator object used to translate an interactor identifier
     * @param clickFile clickFile 
     * @throws IOException
     */
    public void readClick(String clickFile, InteractionMap im, StringManipulator manip) throws IOException{
        // The order list keeps clusters in order of first appearance. The TreeMap alone would
        // reorder them by name.
        AbstractList<String> order = new ArrayList<String>();
        Map<String,Set<Interactor>> map = new TreeMap<String,Set<Interactor>>();

        BufferedReader br = OutputUtilities.openInput(clickFile);
        try {
        String line = "";

        while (line!=null) {
            line = br.readLine();
            if (line==null)
                break;
            // Every line needs at least one tab, or toks[1] throws.
            String[] toks = line.split("\t");
            // At least two columns must be present
            if (!map.containsKey(toks[1])){
                map.put(toks[1],new HashSet<Interactor>());
                order.add(toks[1]);
            }

            // Cut the identifier if required
            String id = toks[0];
            if (manip != null)
                id = manip.manipulate(id);

            // The manipulator may return null or an empty string to drop the identifier.
            if (id==null || id.equals(""))
                continue;

            Interactor n = im.getOrAddInteractor(id);
            map.get(toks[1]).add(n);
        }

        } finally {
            br.close();
        }
        for (String key : order){
            Module is = new Module(key,im,map.get(key));
            addModule(is);
        }

        System.out.println(_sets.size() + " click clusters loaded.");
    }

    /**
     * Load interaction set from tab-delimited format
     *
     * @param im InteractionMap to load to
     * @param br BufferedReader from which to load
     *
     * @throws IOException
     */
    public void readTabDelimited(InteractionMap im, BufferedReader br) throws IOException{
        // The first line is the manager's name
        setName(br.readLine());
        // The second line holds the module count. The layout matches what writeTabDelimited
        // writes.
        int setCount = Integer.parseInt(br.readLine());

        for (int k = 0; k < setCount; k++){
            Module is = new Module(im);
            boolean ret = is.parseTabDelimited(br,im);
            // One unreadable module aborts the whole load. Modules read before it remain in the
            // list.
            if (!ret)
                throw new IllegalStateException("Unable to read subset");

            String attrib;
            for (Iterator<String> i = is.getAttributeKeys().iterator(); i.hasNext(); ) {
                attrib = i.next();
                // Attribute names are added once each, in the order they are first seen.
                if (!_attribs.contains(attrib))
                    _attribs.add(attrib);
            }

            addModule(is);
        }
    }

    /**
     * Load from file
     *
     * @param im interaction map to load
     * @param filename filename to read from
     *
     * @throws IOException
     */
    public void readTabDelimited(InteractionMap im, String filename) throws IOException{
        if (_sets == null)
            _sets = new ArrayList<Module>();
        BufferedReader br = OutputUtilities.openInput(filename);
        readTabDelimited(im,br);
        br.close();
    }

    /**
     * Remove nodes that are of degree less than threshold, dropping modules that become empty
     *
     * @param im interaction map used to determine intra-set dependencies
     * @param threshold degree threshold
     */
    public void removeBelowDegree(InteractionMap im, int threshold){
        System.out.println("Removing nodes below degree" + threshold + "...");
        // Empty modules are collected first and removed after the loop, because removing them
        // inside the for-each would throw ConcurrentModificationException.
        ArrayList<Module> setsToDelete = new ArrayList<Module>();
        for (Module is : _sets) {
            // The pre-removal size is stored as a String. Numeric helpers such as
            // getAverageAttribute and extractByAttribute therefore skip it.
            is.setAttribute("Before Remove",String.valueOf(is.size()));
            is.removeBelowDegree(threshold);

            if (is.isEmpty())
                setsToDelete.add(is);
        }
        addSupportedAttribute("Before Remove");
        _sets.removeAll(setsToDelete);
    }

    /**
     * Removes a listener for subset changes
     *
     * @param listener listener to remove
     */
    public void removeSubsetListener(SubsetListener listener){
        _seHandler.removeSubsetListener(listener);
    }        

    /**
     * Send selection events containing the subsets supplied to listeners
     *
     * @param is interaction set selected
     */
    public void selectSubset(Module is){
        _seHandler.subsetSelected(new SubsetEvent(this,is));
    }

    /**
     * Compute enrichments for all modules using the supplied annotation dbs
     *
     * @param dbs annotation dbs
     * @param bgSet background set from which p-values will be taken from
     */
    public void computeEnrichments(AnnotationDBManager dbs, Collection<String> bgSet){
        computeEnrichments(dbs,bgSet,null);
    }

    /**
     * Compute enrichments for all modules using the supplied annotation dbs
     *
     * @param dbs annotation dbs
     * @param bgSet background set from which p-values will be taken from
     * @param props node properties passed on to each module
     */
    public void computeEnrichments(AnnotationDBManager dbs, Collection<String> bgSet, String[] props){
        for (Module is : _sets)
            is.setAnnotationDBs(dbs,bgSet,props);

    }

    /**
     * Set matrix data for all modules
     *
     * @param data data to set
     * @param settings loading settings
     */
    public void setData(MatrixData data, MatrixDataLoadingSettings settings){
        for (Module is : _sets){
            is.setData(data,settings);
        }
    }

    /**
     * Set value for property category for module type
     * @param prop property
     * @param color color to set
     */
    public void setPropertyColor(String prop, Color color){
        for (Module is : _sets){
            is.setPropertyColor(prop,color);
        }
    }

    /**
     * Set subset tree
     *
     * @param tree subset tree to set
     */
    public void setSubsetTree(SubsetTree tree){
        _subsetTree = tree;
    }

    /**
     * Get number of identifiers that represent the sorting of the sets
     *
     * @return the number of descriptors that represent pattern identifiers for the sets
     */
    public int sizeDescriptors(){
        return _descriptors.size();
    }

    /**
     * Get the size of modules which are already annotated, at least for enrichment
     * @param enrichType type of enrichment to take into account
     * @return number of modules that have such enrichment
     */
    public int sizeWithEnrichment(Module.EnrichmentType enrichType){
        int count = 0;
        for (Module is : _sets){
            if (is.getEnrichmentData(enrichType)!=null &&
                    is.getEnrichmentData(enrichType).sizeCategories() > 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Split this list of modules into a list of submodules that each has homegeneous properties.
     *
     * @param props properties which define subsets
     *
     * @return new module list where each set is split into multiple sets
     */
    public ModuleSet splitByProperities(String[] props){
        ModuleSet outSM = new ModuleSet("Split_" + _name);
        for (Module is : _sets) {
            // Go through each property, creating a subset of the instances for it
            Module newIS = null;
            // Every module yields one new module per property, even when no node has that
            // property.
            for (String prop : props){
                Set<Interactor> nodes = is.getNodesWithProperty(prop);
                newIS = new Module(is.getTitle() + "_" + prop, is.getInteractionMap(), nodes);

                // Add intersection information for properties
                for (String prop2 : is.getNodePropertyNames()){
                    // The other properties are kept only on nodes that also have the property
                    // being split on.
                    if (prop2.equals(prop))
                        continue;
                    Set<Interactor> nodesWithProp = is.getNodesWithProperty(prop2);
                    Set<Interactor> intersect = CollectionUtil.getOverlap(nodesWithProp,nodes);
                    newIS.setNodeProperty(intersect,prop2);
                }

                // Retain attribute status
                for (String attrib : is.getAttributeNames()){
                    newIS.setAttribute(attrib,is.getAttribute(attrib));
                }

                outSM.addModule(newIS);
            }
        }
        return outSM;
    }

    /**
     * Convert and return the module list using an other interaction map which has different node objects
     *
     * @param im interaction map to convert interactions to
     *
     * @return list with coverted elements
     */
    public ModuleSet translateToOtherNet(InteractionMap im){
        ModuleSet outManager = new ModuleSet(_name);
        for (Module is : _sets){
            Module newIS = new Module(is.getTitle(),im);

            for (Interactor n : is.getNodes()){
                // Obtain mapped node
                String id = n.getIdentifier();
                // Nodes are matched by identifier, and any that are missing are created in the
                // target map.
                Interactor n1 = im.getOrAddInteractor(id);
                newIS.addNode(n1);
                // Copy the properties
                newIS.setNodeProperties(n1, is.getNodeProperties(n));
            }
            // The attribute map is copied, so changes to the new modules do not reach the
            // originals.
            newIS.setAttributes(new HashMap<>(is.getAttributeMap()));
            outManager.addModule(newIS);
            outManager.addSupportedAttributes(_attribs);
        }
        return outManager;
    }    

    public void updateDomainDB(ProtDomainDB protDomain) {
        for (Module is : _sets)
            is.setProtDomainDB(protDomain);
    }

    /**
     * For the new subset, update relevant node properties
     *
     * @param subsets
     * @param newSubs
     */
    protected static void updateNodePropertiesInNewSubset(Collection<Module> subsets, Module newSubs){
        Module is;
        for (Iterator<Module> iter = subsets.iterator(); iter.hasNext(); ) {
            is = iter.next();
            // Each node gets a "From <title>" property, and each source property is renamed to
            // "<title>: <prop>", so properties of different sources do not merge.
            newSubs.setNodeProperty(is.getNodes(), "From " + is.getTitle());

            for (String prop : is.getNodePropertyNames()){
                newSubs.setNodeProperty(is.getNodesWithProperty(prop), is.getTitle() + ": " + prop);
            }
        }

    }

    /**
     * Write click-formatted modules
     * @param clickFile filename
     * @throws IOException IO issues
     */
    public void writeClick(String clickFile) throws IOException{
        BufferedWriter bw = new BufferedWriter(new FileWriter(clickFile));

        // One row is written per node, in the layout readClick reads. Modules without nodes leave
        // nothing in the file.
        for (Module is : _sets){            
            for (Interactor n : is.getNodes()){
                bw.write(n.getIdentifier());
                bw.write('\t');
                bw.write(is.getTitle());
                bw.write('\n');
            }
        }
        bw.close();
    }

    /**
     * Write tab-delimited
     *
     * @param bw where to write
     *
     * @throws java.io.IOException io excetion
     */
    public void writeTabDelimited(BufferedWriter bw) throws IOException{
        bw.write(_name+"\n");
        // The name line and the count line are the header that readTabDelimited reads before the
        // modules.
        bw.write(_sets.size() + "\n");

        for (Module is : _sets){
            is.writeTabDelimited(bw);
        }
    }

    /**
     * Write tab delimited
     * 
     * @param filename file to write
     */
    public void writeTabDelimited(String filename) throws IOException{
        BufferedWriter bw = new BufferedWriter(new FileWriter(filename));
        writeTabDelimited(bw);

        bw.close();
    }
    
    /**
     * Extract the subsets by an attribute of value thres where flag determines how the attribute is compared to
     * the threshold
     *
     * @param attrib attribute to compare
     * @param thres threshold
     * @param flag flag for comparison function taking on values 1 (greater or equal), 2 (smaller or equal), 3 (equal)
     */
    public AbstractList<Module> extractByAttribute(String attrib, float thres, int flag){
        AbstractList<Module> outList = new ArrayList<Module>();
        for (Module is : _sets){
            // Modules whose attribute is missing or not a Number are never returned.
            if (is.getAttribute(attrib) == null || !(is.getAttribute(attrib) instanceof Number))
                continue;
            float val = ((Number)is.getAttribute(attrib)).floatValue();
            // Flag values other than 1, 2 and 3 match nothing, and give an empty list.
            switch (flag){
                case 1: {
                    if (val >= thres)
                        outList.add(is);
                    break;
                } case 2: {
                    if (val <= thres)
                        outList.add(is);
                    break;
                } case 3: {
                    // This is an exact float comparison, so only values that are bit-for-bit equal
                    // after conversion to float match.
                    if (val == thres)
                        outList.add(is);
                    break;
                }
            }
        }
        return outList;
    }
}
