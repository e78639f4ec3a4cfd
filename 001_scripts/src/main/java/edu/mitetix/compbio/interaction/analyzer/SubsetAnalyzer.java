package edu.mitetix.compbio.interaction.analyzer;

import edu.mitetix.compbio.annot.OntologyMapping;
import edu.mitetix.compbio.annot.go.GoNamespace;
import edu.mitetix.compbio.attribs.AttribsManager;
import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.expression.DataTransformation;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.genedb.DefaultDomainLoader;
import edu.mitetix.compbio.genedb.GeneDB;
import edu.mitetix.compbio.genedb.NCBIGeneDB;
import edu.mitetix.compbio.genedb.ProtDomainDB;
import edu.mitetix.compbio.genedb.SGDGeneDB;
import edu.mitetix.compbio.genedb.SimpleGeneDB;
import edu.mitetix.compbio.geneorder.SysbioAnnotatedGenome;
import edu.mitetix.compbio.interaction.CustomWeightManager;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.analyzer.ActionsHandler.AvailabilityFlag;
import edu.mitetix.compbio.interaction.view.MainWindow;
import edu.mitetix.compbio.io.ExampleFileFilter;
import edu.mitetix.compbio.pathway.AnnotationDBManager;
import edu.mitetix.compbio.profiles.ProfileTreeAdapter;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.util.ConfigurableApplication;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.ProgressManager;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.UIManager;

/**
 * The class responsible for the Control in MATISSE's MVC architecture.
 * Generally, the class contains the best practice decisions for interacting
 * with the MATISSE model. The graphical interface is under the _mw field.
 */
public class SubsetAnalyzer implements ConfigurableApplication {

    private HashMap<String, InteractionMap> _ims = new HashMap<String, InteractionMap>();
    private HashMap<String, ExtendedDataMatrix> _datas = new HashMap<String, ExtendedDataMatrix>();
    private HashMap<String, Map<String, String>> _probeConverters = new HashMap<String, Map<String, String>>();
    private MainWindow _mw = null;
    private Species _species = null;
    private GeneDB _domain = null;
    private AnnotationDBManager _annotDBs = new AnnotationDBManager();
    private ProtDomainDB _domainDB = null;
    private ProfileTreeAdapter _pta = null;
    /**
     * _sms and _cwms are parallel: _cwms[k] holds the weights of _sms[k], or null. Every method
     * that grows or shrinks one array rebuilds the other with it.
     */
    private ModuleSet[] _sms = new ModuleSet[0];
    private DataTransformation _transform = null;
    private CustomWeightManager[] _cwms = new CustomWeightManager[0];
    private ModuleSet _activeSM = null;
    private Map<String, Set<String>> _bgSets = new HashMap<String, Set<String>>();
    /**
     * Key of the active entry in _bgSets.
     */
    private String _bgSetName = new String();
    private OntologyMapping _bpmapping = null;
    private OntologyMapping _mfmapping = null;
    private OntologyMapping _ccmapping = null;
    private AnalyzerSettings _settings = new AnalyzerSettings();
    private GoNamespace _goNamespace = GoNamespace.BIOLOGICAL_PROCESS;
    private AttribsManager _attribsManager = new AttribsManager();
    private String _activeNet = null;
    private SysbioAnnotatedGenome _annotatedGenome;
    private ActionsHandler _ah = null;

    public SubsetAnalyzer() {
        this(false);
    }

    /**
     * Creates an empty analyzer.
     */
    public SubsetAnalyzer(boolean nonGraphicMode) {
        // Without an ActionsHandler, every availability-flag update in this class is skipped.
        if (!nonGraphicMode) {
            _ah = new ActionsHandler(this);

            /* Set look and feel option */
            try {
                // A failure to set the system look and feel is only printed, and the default look
                // and feel stays.
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * @param sms     The initial set of modules/subnetworks to be displayed in
     *                the main panel.
     * @param im      The interaction network to be used.
     * @param data    The expression/experimental data in a ExtendedDataMatrix
     *                data structure.
     * @param species The species.
     * @param domain  The species' Gene Database (for annotations).
     * @param protdb  A protein-domain database to be used for annotating
     *                protein networks.
     * @param pta     Phylogenetic profiles for the protein gene products in the
     *                network.
     */
    public SubsetAnalyzer(ModuleSet[] sms, InteractionMap im, ExtendedDataMatrix data, Species species,
            GeneDB domain, AnnotationDBManager annotDBs, ProtDomainDB protdb, ProfileTreeAdapter pta,
            Set<String> bgSet) {
        this(false, sms, im, data, species, domain, annotDBs, protdb, pta, bgSet);
    }

    /**
     * @param sms     The initial set of modules/subnetworks to be displayed in
     *                the main panel.
     * @param im      The interaction network to be used.
     * @param data    The expression/experimental data in a ExtendedDataMatrix
     *                data structure.
     * @param species The species.
     * @param domain  The species' Gene Database (for annotations).
     * @param protdb  A protein-domain database to be used for annotating
     *                protein networks.
     * @param pta     Phylogenetic profiles for the protein gene products in the
     *                network.
     */
    public SubsetAnalyzer(boolean nonGraphicMode, ModuleSet[] sms, InteractionMap im,
            ExtendedDataMatrix data, Species species, GeneDB domain,
            AnnotationDBManager annotDBs, ProtDomainDB protdb, ProfileTreeAdapter pta,
            Set<String> bgSet) {
        this(nonGraphicMode);
        _species = species;

        _sms = sms;
        // _cwms is allocated to the same length before setActiveModuleSet runs, because that
        // method indexes it by the set's position.
        if (sms != null) {
            _cwms = new CustomWeightManager[sms.length];
        }
        if (sms != null && sms.length > 0) {
            setActiveModuleSet(sms[0]);
            if (sms.length > 1) {
                if (_ah != null) {
                    _ah.enableProperty(AvailabilityFlag.MULTIPLE_MODULESETS_AVAILABLE);
                }
            }
        }
        // im must be non-null; it becomes the active network.
        setInteractionMap(im);
        if (data != null) {
            addMatrixData(data);
        }
        setGeneDB(domain);
        setAnnotationDBs(annotDBs);
        _domainDB = protdb;
        _pta = pta;

        // The provided set is always made active, even if addMatrixData or setGeneDB registered
        // others first, and even when bgSet is null.
        _bgSetName = "Provided set";
        _bgSets.put(_bgSetName, bgSet);
    }

    /**
     * @param annotatedGenome Sets the parameters of the used species'
     *                        chromosomes.
     */
    public void setAnnotatedGenome(SysbioAnnotatedGenome annotatedGenome) {
        this._annotatedGenome = annotatedGenome;
        if (_annotatedGenome != null) {
            if (_ah != null) {
                _ah.enableProperty(AvailabilityFlag.POSITIONS_AVAILABLE);
            }
            if (_mw != null) {
                _mw.adjustToAnnotatedGenome(annotatedGenome);
            }
        }
    }

    /**
     * @return The annotated genome associated with this SubsetAnalyzer.
     */
    public SysbioAnnotatedGenome getAnnotatedGenome() {
        return _annotatedGenome;
    }

    /**
     * @param attribsManager Collection of gene-specific attributes available to
     *                       MATISSE.
     */
    public void setAttribsManager(AttribsManager attribsManager) {
        _attribsManager = attribsManager;
        if (_attribsManager != null) {
            if (_ah != null) {
                _ah.enableProperty(AvailabilityFlag.ATTRIBUTES_AVAILABLE);
            }
        }
    }

    /**
     * @return Collection of gene-specific attributes available to MATISSE.
     */
    public AttribsManager getAttribsManager() {
        return _attribsManager;
    }

    /**
     * @param pta Phylogenetic profiles to be associated with the genes found
     *            in the this SubsetAnalyzer.
     */
    public void setPhylogeneticProfiles(ProfileTreeAdapter pta) {
        this._pta = pta;
    }

    /**
     * @return The ActionsHandler instance that controls GUI actions
     * associated with this instance of SubsetAnalyzer.
     */
    public ActionsHandler getActionsHandler() {
        return this._ah;
    }

    /**
     * Sets the Gene Ontology terms map - for the BP
     * (biological process) Ontology.
     *
     * @param mapping Mapping of terms from the ontology database.
     */
    public void setBPOntMapping(OntologyMapping mapping) {
        if (_ah != null) {
            _ah.enableProperty(AvailabilityFlag.ONTOLOGY_AVAILABLE);
        }
        _bpmapping = mapping;
    }

    /**
     * Sets the Gene Ontology terms map - for the MF
     * (molecular function) Ontology.
     *
     * @param mapping Mapping of terms from the ontology database.
     */
    public void setMFOntMapping(OntologyMapping mapping) {
        if (_ah != null) {
            _ah.enableProperty(AvailabilityFlag.ONTOLOGY_AVAILABLE);
        }
        _mfmapping = mapping;
    }

    /**
     * Sets the Gene Ontology terms map - for the CC
     * (Cellular Component) Ontology.
     *
     * @param mapping Mapping of terms from the ontology database.
     */
    public void setCCOntMapping(OntologyMapping mapping) {
        if (_ah != null) {
            _ah.enableProperty(AvailabilityFlag.ONTOLOGY_AVAILABLE);
        }
        _ccmapping = mapping;
    }

    /**
     * Returns the Gene Ontology mapping held by this is instance of SubsetAnalyzer - for the BP (biological process)
     * Ontology.
     *
     * @return the mapping of GO terms for the BP Ontology
     */
    public OntologyMapping getBPOntMapping() {
        return _bpmapping;
    }

    /**
     * Returns the Gene Ontology mapping held by this is instance of SubsetAnalyzer - for the MF (molecular function)
     * Ontology.
     *
     * @return the mapping of GO terms for the MF Ontology
     */
    public OntologyMapping getMFOntMapping() {
        return _mfmapping;
    }

    /**
     * Returns the Gene Ontology mapping held by this is instance of SubsetAnalyzer - for the CC (cellular component)
     * Ontology.
     *
     * @return the mapping of GO terms for the CC Ontology
     */
    public OntologyMapping getCCOntMapping() {
        return _ccmapping;
    }

    /**
     * Returns the active background set, used for computing enrichment.
     * The concept of background set is important for the computation
     * of statistical significance of sub-networks.
     *
     * @return set of ids (e.g. UniprotAC numbers) that represent the
     * background set (for enrichment etc.), or null if no such set is
     * available.
     */
    public Set<String> getActiveBGSet() {
        return this._bgSets.get(this._bgSetName);
    }

    /**
     * Returns the background set, used for computing enrichment,
     * with a specific name. The concept of background set is important
     * for the computation of statistical significance of sub-networks.
     *
     * @param bgSetName the name of the background set (used as the key
     *                  in the hashtable of background sets).
     * @return set of ids (e.g. UniprotAC numbers) that represent the
     * background set (for enrichment etc.), or null if no such set is
     * available.
     */
    public Set<String> getBGSet(String bgSetName) {
        return this._bgSets.get(bgSetName);
    }

    /**
     * Returns the different background sets available to MATISSE's analysis;
     * for example, the ids (GeneIDs, ProbeIDs, UniprotAC, etc) of presumably
     * expressed network members.
     *
     * @return hashtable that maps names to different background sets.
     */
    public Map getAvailableBGSets() {
        return this._bgSets;
    }

    /**
     * Returns name of the active background set, used for computing enrichment.
     * The concept of background set is important for the computation of
     * statistical significance of sub-networks.
     *
     * @return the name of the active background set.
     */
    public String getActiveBGSetName() {
        return this._bgSetName;
    }

    /**
     * Assigns the active background set, used for computing enrichment.
     *
     * @param bgSetName the name of the background set (used as the key
     *                  in the hashtable of background sets).
     */
    public void setActiveBGSetName(String bgSetName) {
        this._bgSetName = bgSetName;
        if (this._mw != null) {
            this._mw.refreshBGSetOpts();
        }
    }

    public ModuleSet getActiveModuleSet() {
        return _activeSM;
    }

    public void addBGSet(String name, Set<String> set) {
        _bgSets.put(name, set);
        // The first background set added becomes the active one; later additions leave the choice
        // unchanged.
        if (_bgSets.size() == 1) {
            _bgSetName = name;
        }
        if (this._mw != null) {
            this._mw.refreshBGSetOpts();
        }
    }

    public void addBGSets(Map<String, Set<String>> map) {
        boolean wasEmpty = _bgSets.isEmpty();

        _bgSets.putAll(map);
        // When no sets existed before, an arbitrary key in HashMap order becomes active. The map
        // must then hold at least one entry, or next() throws.
        if (wasEmpty) {
            _bgSetName = _bgSets.keySet().iterator().next();
        }

        if (_mw != null) {
            _mw.refreshBGSetOpts();
        }
    }

    public void setActiveModuleSet(ModuleSet sm) {
        // The same instance means there is nothing to update, not even the window.
        if (_activeSM == sm) {
            return;
        }
        // MODULESET_SELECTED is enabled only on the first change from no selection to a set.
        if (_activeSM == null && sm != null) {
            if (_ah != null) {
                _ah.enableProperty(AvailabilityFlag.MODULESET_SELECTED);
            }
        }
        // The weights flag follows the new set. An index of -1, for null or a set not in _sms,
        // disables it.
        int ind = getSMIndex(sm);
        if (_ah != null) {
            if (ind != -1 && _cwms[ind] != null && _cwms[ind].hasData()) {
                _ah.enableProperty(AvailabilityFlag.WEIGHTS_AVAILABLE);
            } else {
                _ah.disableProperty(AvailabilityFlag.WEIGHTS_AVAILABLE);
            }
        }
        this._activeSM = sm;
        // Update the main window, if available
        if (this._mw != null) {
            this._mw.adjustToActiveModuleSet();
        }
    }

    /**
     * @param cwmans custom weights to be used in the similarity calculation. <br/><br/>
     * Allows the user to provide custom weights for the similarity computation,
     * inside a <code>CustomWeightManager</code>.
     */
    public void setCustomWeights(CustomWeightManager[] cwmans) {

        _cwms = cwmans;
        if (_activeSM == null) {
            return;
        }
        // Indexed by the active set's position, so the active set must be one of _sms and cwmans
        // must be at least as long as _sms. The flag is only ever enabled here, never disabled.
        if (cwmans[getSMIndex(_activeSM)] != null) {
            if (_ah != null) {
                _ah.enableProperty(AvailabilityFlag.WEIGHTS_AVAILABLE);
            }
        }
    }

    /**
     * @param sm the module set whose index would be obtained.
     * @return the index that corresponds to this module set, or -1 if a
     * non-present module set was provided as input.
     */
    public int getSMIndex(ModuleSet sm) {
        for (int k = 0; k < this._sms.length; k++) {
            // Compares identity, so an equal but distinct ModuleSet gives -1.
            if (this._sms[k] == sm) {
                return k;
            }
        }
        return -1;
    }

    /**
     * @return the custom weights associated with each module set.
     */
    public CustomWeightManager[] getCustomWeights() {
        return this._cwms;
    }

    /**
     * @param sm the module set whose similarity weights are to be returned
     */
    public CustomWeightManager getCustomWeights(ModuleSet sm) {
        // A null weights array or an unknown set yields null.
        if (_cwms == null || this.getSMIndex(sm) == -1) {
            return null;
        } else {
            return this._cwms[this.getSMIndex(sm)];
        }
    }

    /**
     * @return the custom weights of the active module set.
     */
    public CustomWeightManager getActiveCustomWeights() {
        return getCustomWeights(_activeSM);
    }

    /**
     * @return the active module set's matrix of similarity weights.
     */
    public SimilarityMatrix<String> getActiveCustomWeightsMatrix() {
        if (_activeSM == null || getCustomWeights(_activeSM) == null) {
            return null;
        } else {
            return getCustomWeights(_activeSM).getActiveWeights();
        }
    }

    /**
     * @return the active module set's vector of priors.
     */
    public double[] getActiveCustomWeightsPriors() {
        if (_activeSM == null || getCustomWeights(_activeSM) == null) {
            return null;
        } else {
            return getCustomWeights(_activeSM).getActivePriors();
        }
    }

    /**
     * @return the currently associated species.
     */
    public Species getSpecies() {
        return _species;
    }

    /**
     * @param species sets the species field to the appropriate value -
     *                used for display and other purposes.
     */
    public void setSpecies(Species species) {
        this._species = species;
    }

    /**
     * @return the annotation databases.
     */
    public AnnotationDBManager getAnnotationDBs() {
        return _annotDBs;
    }

    /**
     * @param db the annotation databases
     */
    public void setAnnotationDBs(AnnotationDBManager db) {
        _annotDBs = db;
        if (_mw != null) {
            _mw.refreshAnnotationDBs();
        }
        if (_ah != null) {
            if (_annotDBs != null && _annotDBs.size() > 0) {
                _ah.enableProperty(AvailabilityFlag.ANNOTATIONS_AVAILABLE);
            }
        }
    }

    /**
     * @return the expression data, in this case represented by
     * a Map from the data name, to the structured expression data.
     */
    public Map<String, ExtendedDataMatrix> getMatrixDatas() {
        return _datas;
    }

    /**
     * @return the expression data that is considered "main" - if more than one exist.
     */
    public ExtendedDataMatrix getMainMatrixData() {
        if (_datas.size() == 0) {
            return null;
        } else if (_datas.size() == 1) {
            return _datas.values().iterator().next();
        } else {
            // With several matrices the window's choice wins. Without a window, the first key in
            // HashMap order is returned, which is arbitrary.
            if (_mw != null) {
                return _datas.get(_mw.getActiveData());
            } else {
                return _datas.get(_datas.keySet().iterator().next());    // Return an arbitrary object
            }
        }
    }

    /**
     * @return the expression data of name 'name'.
     */
    public ExtendedDataMatrix getMatrixData(String title) {
        return _datas.get(title);
    }

    /**
     * @param data the expression data to be associated with the current module
     *             sets. To associate multiple sets of expressions with an object
     *             instance of SubsetAnalyzer, do consecutive calls to this method.
     */
    public void addMatrixData(ExtendedDataMatrix data) {
        if (data == null) {
            return;
        }

        // Keyed by name, so a matrix with an existing name replaces the old one.
        _datas.put(data.getName(), data);
        // Only the first matrix becomes the window's active data automatically.
        if (_datas.size() == 1) {
            if (_mw != null) {
                _mw.setActiveMatrixData(data.getName());
            }
        }

        if (_ah != null) {
            _ah.enableProperty(AvailabilityFlag.EXPRESSION_AVAILABLE);
        }

        if (_mw != null) {
            _mw.refreshDataOpts();
        }

        // A copy of the probe ids is registered as a background set, and it becomes active if it
        // is the first one.
        addBGSet(data.getName() + " probes", new HashSet<String>(data.getProbeIdsSet()));
    }

    /**
     * @return a protein-domain database for annotating protein networks.
     */
    public ProtDomainDB getProtDomainDB() {
        return _domainDB;
    }

    /**
     * @return the currently associated species' gene database object.
     */
    public GeneDB getGeneDB() {
        return _domain;
    }

    /**
     * @param domain the GeneDB to be associated with the species.
     */
    public void setGeneDB(GeneDB domain) {
        this._domain = domain;
        // The two checks are independent; each database type contributes its own background set.
        if (this._domain instanceof NCBIGeneDB) {
            addBGSet("All gene database ids", ((NCBIGeneDB) _domain).getAllIdentifiers());
        }
        if (this._domain instanceof SGDGeneDB) {
            addBGSet("All proper ORFs", ((SGDGeneDB) _domain).getProperOrfs());
        }
    }

    /**
     * @return the object that encodes all the data regarding the currently
     * viewed interaction network of this SubsetAnalyzer.
     */
    public InteractionMap getInteractionMap() {
        return _ims.get(_activeNet);
    }

    /**
     * @return the InteractionMap with the given name in this SubsetAnalyzer.
     */
    public InteractionMap getInteractionMap(String name) {
        return _ims.get(name);
    }

    /**
     * A method that sets the currently active interaction network.
     *
     * @param name the name of the interaction network, as found in the InteractionMap.
     */
    public void setActiveInteractionMap(String name) {
        this._activeNet = name;
    }

    /**
     * @param im the  InteractionMap encapsulating the interaction network to be
     *           used by this SubsetAnalyzer.
     */
    public void addInteractionMap(InteractionMap im) {
        // Keyed by the map's own name, so a map with a name already present replaces the earlier
        // one. Only the first map added becomes active.
        this._ims.put(im.getName(), im);
        if (_ims.size() == 1) {
            _activeNet = im.getName();
        }

        if (_ah != null) {
            _ah.enableProperty(AvailabilityFlag.NETWORK_AVAILABLE);
        }

        if (_mw != null) {
            _mw.refreshNetworkOpts();
        }
    }

    /**
     * @return the stored interaction networks as a HashMap,
     * where the key is the name of the interaction network.
     */
    public Map<String, InteractionMap> getInteractionMaps() {
        return _ims;
    }

    /**
     * @param im the  InteractionMap encapsulating the interaction network to be
     *           used by this SubsetAnalyzer. It becomes the active network.
     */
    public void setInteractionMap(InteractionMap im) {
        // Unlike addInteractionMap, this always makes the given map active.
        this._activeNet = im.getName();
        this._ims.put(im.getName(), im);

        if (_ah != null) {
            _ah.enableProperty(AvailabilityFlag.NETWORK_AVAILABLE);
        }

        if (_mw != null) {
            _mw.refreshNetworkOpts();
        }
    }

    public ProfileTreeAdapter getPhylogeneticProfiles() {
        return _pta;
    }

    /**
     * @return the module set(s) associated with the network.
     */
    public ModuleSet[] getSubsetManagers() {
        return _sms;
    }

    /**
     * @return the specified module set.
     */
    public ModuleSet getSubsetManager(int index) {
        return _sms[index];
    }

    /**
     * @return the module set with the requested name, or null of no such set
     * is found.
     */
    public ModuleSet getSubsetManager(String name) {
        // Linear search by name in which the first match wins; a null name returns null.
        for (ModuleSet sm : _sms) {
            if (sm.getName().equals(name)) {
                return sm;
            }
        }

        return null;
    }

    /**
     * Creates and displays the viewer.
     */
    public void startViewer() {
        startViewer(false);
    }

    /**
     * Creates and displays the viewer.
     *
     * @param suppressStartDialog Whether or not to show a welcome dialog upon
     *                            startup.
     */
    public void startViewer(boolean suppressStartDialog) {
        this._mw = new MainWindow(this);
        if (!_datas.isEmpty()) {
            _mw.setActiveMatrixData(_datas.keySet().iterator().next());    //Set an arbitrary matrix to be active
        } else if (!_datas.isEmpty()) {
            _mw.setActiveMatrixData(_datas.keySet().iterator().next());    //Set an arbitrary matrix to be active
        }
        if (_pta != null) {
            _mw.adjustToPhylogenyDB(_pta);
        }

        if (_annotatedGenome != null) {
            _mw.adjustToAnnotatedGenome(_annotatedGenome);
        }

        if (_activeSM != null) {
            _mw.adjustToActiveModuleSet();
        }

        int state = _mw.getExtendedState();
        state |= JFrame.MAXIMIZED_BOTH;
        _mw.setExtendedState(state);
        _mw.setVisible(true);

        // The start dialog appears only when no network is loaded.
        if (!suppressStartDialog && _ims.isEmpty()) {
            _mw.showStartDialog();
        }
    }

    /**
     * @return the graphical reference to the main window.
     */
    public MainWindow getMainWindow() {
        return this._mw;
    }

    public DataTransformation getTransformation() {
        return this._transform;
    }

    public void setTransformation(DataTransformation transform) {
        this._transform = transform;
    }

    public void shutDown() {
    }

    /**
     * Writes the list of module sets to a tab-delimited text file.
     *
     * @param sms          Module sets to serialize.
     * @param cwms         Custom weights to serialize.
     * @param filename     Name of serialization file.
     * @param writeWeights Indicates whether weights will be serialized.
     */
    public static void saveModuleSets(ModuleSet[] sms, CustomWeightManager[] cwms,
            String filename, boolean writeWeights) throws IOException {
        // Text layout: a count row, each set in tab-delimited form, a [CustomWeights] marker row,
        // and then for each set either "-" or its weights. Extra weight data goes under filename +
        // "." + index, e.g. "run.txt.0" for the first set.
        BufferedWriter bw = new BufferedWriter(new FileWriter(filename));
        bw.write(sms.length + "\n");
        for (int k = 0; k < sms.length; k++) {
            System.out.println("Writing " + sms[k].getName());
            sms[k].writeTabDelimited(bw);
        }

        bw.write("[CustomWeights]" + "\n");

        for (int k = 0; k < sms.length; k++) {
            // Disabled, missing or short weights all produce the same "-" row, which keeps one row
            // per set.
            if (!writeWeights || cwms == null || cwms.length <= k || cwms[k] == null) {
                bw.write("-\n");
            } else {
                cwms[k].write(bw, filename + "." + k);
            }
        }

        bw.close();
    }

    /**
     * Writes the list of module sets to a tab-delimited text file.
     *
     * @param filename Name of serialization file.
     */
    public void saveModuleSets(String filename) throws IOException {
        saveModuleSets(_sms, _cwms, filename, true);
    }

    /**
     * Restores module sets from a tab-delimited text file.
     *
     * @param filename     Name of serialization file.
     * @param readMatrices whether or not to also restore the custom similarity
     *                     weights.
     * @param im           The interaction map from which the modules will be drawn.
     * @param sms          List to which the loaded module sets are added.
     * @param cwms         List to which the loaded custom weights are added.
     */
    public static void loadModuleSets(String filename, boolean readMatrices, InteractionMap im,
            AbstractList<ModuleSet> sms, AbstractList<CustomWeightManager> cwms)
            throws IOException {
        BufferedReader br = new BufferedReader(new FileReader(filename));
        try {
        int solCount = Integer.parseInt(br.readLine());
        System.out.println("Loading module sets...");
        for (int k = 0; k < solCount; k++) {
            ModuleSet sm = new ModuleSet();
            sm.readTabDelimited(im, br);
            sms.add(sm);
            System.out.println("Finished loading " + sm);
        }
        // The marker row is consumed without being checked.
        br.readLine();    // "[CustomWeights]"

        System.out.println("Loading similarity matrices...");
        // Loops over the whole list, so sms should be empty on entry. With readMatrices a
        // CustomWeightManager is added for every set, even when reading it failed, and cwms must
        // then be non-null.
        for (int k = 0; k < sms.size(); k++) {
            if (!readMatrices) {
                if (cwms != null) {
                    cwms.add(null);
                }
            } else {
                CustomWeightManager cwm = new CustomWeightManager();
                try {
                    cwm.read(br, filename + "." + k);
                } catch (Exception exp) {
                    System.err.println("Error reading matrices");
                    exp.printStackTrace();
                }
                cwms.add(cwm);
            }
        }
        } finally {
            br.close();
        }
    }

    public AbstractList<ModuleSet> loadModuleSets(String filename, boolean append,
            boolean readMatrices) throws IOException {
        AbstractList<ModuleSet> sms = new ArrayList<ModuleSet>();
        AbstractList<CustomWeightManager> cwms = new ArrayList<CustomWeightManager>();
        // Modules are resolved against the active interaction map.
        SubsetAnalyzer.loadModuleSets(filename, readMatrices, getInteractionMap(), sms, cwms);
        // Set _sms to read solutions
        if (append && _sms != null) {
            // Appending goes through addModuleSet, which computes each set's enrichments;
            // otherwise the loaded sets replace all current ones.
            addModuleSets(sms, cwms);
        } else {
            ModuleSet[] smArr = new ModuleSet[sms.size()];
            sms.toArray(smArr);
            CustomWeightManager[] cwmArr = new CustomWeightManager[cwms.size()];
            cwms.toArray(cwmArr);
            this.setSubsetManagers(smArr, cwmArr);
        }
        return sms;
    }

    public AnalyzerSettings getSettings() {

        return _settings;
    }

    /**
     * @return the value of a specific program property.
     */
    public String getProperty(String prop) {
        return _settings.getProperty(prop);
    }

    /**
     * Sets the value of a specific program property.
     */
    public void setProperty(String prop, String value) {
        _settings.setProperty(prop, value);
    }

    public Action getCloseAction() {
        Action out = new AbstractAction("Exit", new ImageIcon(this.getClass().getResource("/images/exit16.png"))) {
            public void actionPerformed(ActionEvent e) {
                // Only the window is disposed, and _mw must already exist, so startViewer has to
                // have run.
                _mw.dispose();
            }
        };

        return out;
    }

    public void setSubsetManagers(ModuleSet[] sms, CustomWeightManager[] cwm) {
        // old is always 0, so fireModuleSetCountUpdate enables the multiple-sets flag whenever
        // more than one set is installed.
        int old = 0;

        this._sms = sms;
        this._cwms = cwm;
        if (_sms.length > 0) {
            setActiveModuleSet(_sms[0]);
        }

        if (_annotDBs != null) {
            for (ModuleSet sm : sms) {
                // Enrichments use whichever background set is active at the time of this call.
                sm.computeEnrichments(_annotDBs, _bgSets.get(_bgSetName), null);
            }
        }

        fireModuleSetCountUpdate(old, this._sms.length);
    }

    public void setSubsetManagers(ModuleSet[] sms, SimilarityMatrix[] sims, double[][] regs) {
        final CustomWeightManager[] customWeights =
                new CustomWeightManager[sms.length];

        for (int k = 0; k < sms.length; k++) {
            // Weights are built only when both the matrix and the priors exist for that index.
            // sims and regs must be at least as long as sms.
            if (sims[k] != null && regs[k] != null) {
                customWeights[k] = new CustomWeightManager("Default weights",
                        sims[k], regs[k]);
            }
        }

        setSubsetManagers(sms, customWeights);
    }

    public void addModuleSets(AbstractList<ModuleSet> sms,
            AbstractList<CustomWeightManager> cwms) {
        for (int k = 0; k < sms.size(); k++) {
            // cwms must be at least as long as sms, because weights pair up with sets by index.
            addModuleSet(sms.get(k), cwms.get(k));
        }
    }

    public void addModuleSets(AbstractList<ModuleSet> sms) {
        for (int k = 0; k < sms.size(); k++) {
            addModuleSet(sms.get(k), null);
        }
    }

    public void addModuleSet(ModuleSet sm, SimilarityMatrix wMat, double[] wVec) {
        addModuleSet(sm, new CustomWeightManager("Default weights", wMat, wVec));
    }

    public boolean removeSubsetManager(ModuleSet sm) {
        int ind = -1;
        // Only the first identical instance is removed.
        for (int k = 0; k < this._sms.length; k++) {
            if (this._sms[k] == sm) {
                ind = k;
                break;
            }
        }

        if (ind == -1) {
            return false;
        }

        final ModuleSet[] tempSMs = new ModuleSet[_sms.length - 1];
        final CustomWeightManager[] tempCWMs = new CustomWeightManager[_sms.length - 1];
        for (int k = 0; k < ind; k++) {
            tempSMs[k] = this._sms[k];
            tempCWMs[k] = this._cwms[k];
        }
        for (int k = ind + 1; k < this._sms.length; k++) {
            tempSMs[k - 1] = this._sms[k];
            tempCWMs[k - 1] = this._cwms[k];
        }
        this._sms = tempSMs;
        this._cwms = tempCWMs;

        // Clearing the active set lets fireModuleSetCountUpdate select the first remaining set, if
        // there is one.
        if (_activeSM == sm) {
            _activeSM = null;
        }

        // The old count is the length before removal.
        fireModuleSetCountUpdate(this._sms.length + 1, this._sms.length);

        return true;
    }

    public void addModuleSet(ModuleSet sm, CustomWeightManager wMan) {
        // Enrichments are computed before the set is appended, using the current annotation
        // databases and active background set.
        sm.computeEnrichments(_annotDBs, _bgSets.get(_bgSetName), null);

        ModuleSet[] sms = new ModuleSet[_sms.length + 1];
        CustomWeightManager[] weights = new CustomWeightManager[sms.length];
        for (int k = 0; k < _sms.length; k++) {
            sms[k] = _sms[k];
            weights[k] = _cwms[k];
        }
        sms[sms.length - 1] = sm;
        weights[sms.length - 1] = wMan;

        this._sms = sms;
        this._cwms = weights;

        fireModuleSetCountUpdate(this._sms.length - 1, this._sms.length);
    }

    private void fireModuleSetCountUpdate(int old, int count) {
        // Keeps a set selected whenever any set exists.
        if (this._activeSM == null && this._sms.length > 0) {
            this.setActiveModuleSet(this._sms[0]);
        }

        // The flag is enabled only when the count rises from at most one to more than one, and
        // disabled only when no sets remain.
        if (old <= 1 && count > 1) {
            if (_ah != null) {
                _ah.enableProperty(AvailabilityFlag.MULTIPLE_MODULESETS_AVAILABLE);
            }
        }

        if (count == 0) {
            if (_ah != null) {
                _ah.disableProperty(AvailabilityFlag.MULTIPLE_MODULESETS_AVAILABLE);
            }
        }

        if (_mw == null) {
            return;
        }

        _mw.refreshSubsetManagers();
    }

    public GoNamespace getGONamespace() {
        return this._goNamespace;
    }

    public void setGoNamespace(GoNamespace goNamespace) {
        this._goNamespace = goNamespace;
    }

    public void addProbeConverter(String name, Map<String, String> converter) {
        _probeConverters.put(name, converter);
    }

    public Map<String, String> getProbeConverter(String name) {
        return _probeConverters.get(name);
    }

    /* *********************************************************************
     ******* Section devoted to binary session file utilities ***************
     *********************************************************************** */
    public void saveSession(String filename, ProgressManager progMan)
            throws IOException {

        final FileOutputStream fos = new FileOutputStream(filename);
        ZipOutputStream out = new ZipOutputStream(fos);
        try {
        StringBuffer contentsFile = new StringBuffer();
        // Stored as the first row of the contents table. loadModuleSetInfo switches on it to
        // decide how the weights rows are read, so a change to the weights layout needs a new
        // value.
        final int version = 1; // Used for backward compatibility
        contentsFile.append(version + "\n");
        // _species must be set before saving. On load, its taxonomy id decides whether the species
        // and gene database are replaced.
        contentsFile.append(_species.getTaxaID() + "\n");

        // Each section appends its rows to contentsFile and writes its zip entries in the same
        // pass, and the load methods read them back in exactly this order. Each section holds a
        // count row, the active name or NoneSelected, and then one name per entry.
        saveNetworkInfo(out, contentsFile, progMan);
        saveExpressionInfo(out, contentsFile, progMan);
        saveModuleSetInfo(out, contentsFile, progMan);
        saveBGSetsInfo(out, contentsFile, progMan);

        // annots.bin is written in every case, so the loader can always read one entry after the
        // background sets.
        if (_annotDBs == null) {
            _annotDBs = new AnnotationDBManager();
        }
        out.putNextEntry(new ZipEntry("annots.bin"));
        _annotDBs.writeBinary(new DataOutputStream(out), progMan);

        out.putNextEntry(new ZipEntry("matisse_session.txt"));
        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(out));
        bw.write(contentsFile.toString());
        bw.flush();
        out.closeEntry();
        out.close();
        } finally {
            fos.close();
        }
        System.out.println("Finished writing a session with " + _sms.length
                + " module sets to " + filename);
    }

    protected void saveNetworkInfo(ZipOutputStream out, StringBuffer contentsFile, ProgressManager progMan)
            throws IOException {
        contentsFile.append(_ims.size() + "\n");
        if (_activeNet == null) {
            contentsFile.append("NoneSelected\n");
        } else {
            contentsFile.append(_activeNet + "\n");
        }

        int count = 0;
        // Names and entries come from the same iteration, so the k-th name row matches the k-th
        // InteractionMap_ entry. The names are map keys and therefore distinct; the loader keys
        // each map by this name.
        for (String netName : _ims.keySet()) {
            contentsFile.append(netName + "\n");
            out.putNextEntry(new ZipEntry("InteractionMap_" + count + ".bin"));
            InteractionMap im = _ims.get(netName);
            DataOutputStream dos = new DataOutputStream(out);
            im.writeBinary(dos, progMan);
            out.closeEntry();
            count++;
        }
    }

    protected void saveExpressionInfo(ZipOutputStream out, StringBuffer contentsFile, ProgressManager progMan)
            throws IOException {
        contentsFile.append(_datas.size() + "\n");
        // Only the main window tracks the active data, so in non-graphic mode this row is always
        // NoneSelected.
        if (_mw == null || _mw.getActiveData() == null) {
            contentsFile.append("NoneSelected\n");
        } else {
            contentsFile.append(_mw.getActiveData() + "\n");
        }

        int count = 0;
        for (String expName : _datas.keySet()) {
            contentsFile.append(expName + "\n");
            out.putNextEntry(new ZipEntry("MatrixData_" + count + ".bin"));
            ExtendedDataMatrix data = _datas.get(expName);
            DataOutputStream dos = new DataOutputStream(out);
            data.writeBinary(dos, progMan);
            out.closeEntry();
            count++;
        }
    }

    protected void saveModuleSetInfo(ZipOutputStream out,
            StringBuffer contentsFile, ProgressManager progMan) throws IOException {
        contentsFile.append(_sms.length + "\n");
        if (_activeSM == null) {
            contentsFile.append("NoneSelected\n");
        } else {
            contentsFile.append(_activeSM + "\n");
        }
        int count = 0;
        for (; count < _sms.length; count++) {
            contentsFile.append(_sms[count].getName() + "\n");
            out.putNextEntry(new ZipEntry("Solution_" + count + ".txt"));
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(out));
            _sms[count].writeTabDelimited(bw);
            bw.flush();
            out.closeEntry();
        }

        // Each module set adds either a NoWeights row or whatever writeIntoZip appends, together
        // with its own entries. All of these follow the Solution_ entries, matching the second
        // loop in loadModuleSetInfo.
        for (count = 0; count < _sms.length; count++) {
            if (_cwms == null || _cwms.length <= count || _cwms[count] == null) {
                contentsFile.append("NoWeights\n");
            } else {
                _cwms[count].writeIntoZip(out, contentsFile, "SolutionWeights_" + count);
            }
        }
    }

    protected void saveBGSetsInfo(ZipOutputStream out,
            StringBuffer contentsFile, ProgressManager progMan) throws IOException {
        contentsFile.append(_bgSets.size() + "\n");
        if (_bgSetName == null) {
            contentsFile.append("NoneSelected\n");
        } else {
            contentsFile.append(_bgSetName + "\n");
        }
        int count = 0;
        for (String bgName : _bgSets.keySet()) {
            contentsFile.append(bgName + "\n");
            out.putNextEntry(new ZipEntry("BGSet_" + count + ".txt"));
            Set<String> bg = _bgSets.get(bgName);
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(out));
            OutputUtilities.writeIds(bg, bw);
            bw.flush();
            out.closeEntry();
            count++;
        }
    }

    public boolean loadSession(String filename, ProgressManager progMan,
            boolean skipWeights) throws IOException {
        String[][] table = null;
        ZipInputStream in = new ZipInputStream(new FileInputStream(filename));
        int tableCount = 0;
        // The contents table is the last entry saveSession writes, so the whole archive is scanned
        // for it first. The stream is then reopened, and the data entries are read strictly in the
        // order they were written; their names are ignored.
        while (true) {
            ZipEntry entry = in.getNextEntry();
            if (entry == null) {
                break;
            } else {
                String zipEntryName = entry.getName();
                if (zipEntryName.equals("matisse_session.txt")) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(in));
                    table = OutputUtilities.readStringTable(br, false);
                }
            }
        }

        in.close();
        if (table == null) {
            throw new IllegalStateException("The file is not a proper MATISSE session file - does not contain a matisse_session.txt");
        }

        in = new ZipInputStream(new FileInputStream(filename));	// Creates it anew
        try {

        int version = Integer.parseInt(table[tableCount++][0]);
        final int species = Integer.parseInt(table[tableCount++][0]);
        // A different taxonomy id replaces the species and loads its default gene database, which
        // may register extra background sets. Those sets are dropped again when loadBGSetInfo
        // clears the map. A negative id ("Other species") gets an empty SimpleGeneDB, as in the
        // start dialog.
        if (species < 0 && (_species == null || _species.getTaxaID() != species)) {
            _species = new Species(species, "Other species");
            setGeneDB(new SimpleGeneDB(_species));
        } else if (_species == null || _species.getTaxaID() != species) {
            final TaxonomyUniverse tu = new TaxonomyUniverse();
            _species = tu.getSpecies(species);
            DefaultDomainLoader ddl = new DefaultDomainLoader("gagadata/");
            setGeneDB(ddl.loadDefault(_species));
        }

        // These calls must run in the same order as the save calls in saveSession. Each one takes
        // the next zip entries by position and returns the table row where the following section
        // starts. Networks come first because module sets are read against the active interaction
        // map.
        tableCount = loadNetworkInfo(in, table, progMan, tableCount);
        tableCount = loadExpressionInfo(in, table, progMan, tableCount);
        tableCount = loadModuleSetInfo(in, table, progMan, tableCount, version, skipWeights);
        tableCount = loadBGSetInfo(in, table, progMan, tableCount);

        // After the background sets the only entry left is annots.bin, which saveSession always
        // writes, even for an empty manager.
        ZipEntry zipEntry = in.getNextEntry();
        System.out.println("Reading annotations from " + zipEntry);
        _annotDBs = new AnnotationDBManager();
        _annotDBs.readBinary(new DataInputStream(new BufferedInputStream(in)), progMan);
        this.setAnnotationDBs(_annotDBs);

        // Enrichments are computed again here because the module sets were installed before this
        // session's annotation databases and background sets were read.
        for (ModuleSet sm : _sms) {
            sm.computeEnrichments(_annotDBs, this.getActiveBGSet(), null);
        }

        if (_mw != null) {
            _mw.setAnnotationDBs(_annotDBs);
            _mw.closeAllFrames();    // To make sure drawers are refreshed

            _mw.refreshNetworkOpts();
            _mw.refreshDataOpts();
            _mw.refreshSubsetManagers();
            _mw.refreshWeightOpts();
            _mw.refreshAnnotationDBs();
            _mw.refreshBGSetOpts();
        }

        return true;
        } finally {
            in.close();
        }
    }

    /**
     * Reads only the module sets of a session and resolves their modules against the given map
     * rather than a stored network. Networks and expressions are skipped by position.
     */
    public static AbstractList<ModuleSet> loadModuleSetsFromSession(String filename, InteractionMap im, ProgressManager progMan) throws IOException {
        String[][] table = null;
        ZipInputStream in = new ZipInputStream(
                new FileInputStream(filename));
        int tableCount = 0;
        while (true) {
            ZipEntry entry = in.getNextEntry();
            if (entry == null) {
                break;
            } else {
                String zipEntryName = entry.getName();
                if (zipEntryName.equals("matisse_session.txt")) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(in));
                    table = OutputUtilities.readStringTable(br, false);
                }
            }
        }

        in.close();
        if (table == null) {
            throw new IllegalStateException("The file is not a proper MATISSE session file - does not contain a matisse_session.txt");
        }

        in = new ZipInputStream(new FileInputStream(filename));	// Creates it anew
        try {

        int version = Integer.parseInt(table[tableCount++][0]);
        int species = Integer.parseInt(table[tableCount++][0]);

        tableCount = skipNetworkInfo(in, table, tableCount);
        tableCount = skipExpressionInfo(in, table, tableCount);

        int smCount = Integer.parseInt(table[tableCount++][0]);
        tableCount++;    // Skip the active module set row
        final AbstractList<ModuleSet> sms = new ArrayList<ModuleSet>();

        int count = 0;
        for (int k = tableCount; k < tableCount + smCount; k++) {
            String smName = table[k][0];

            in.getNextEntry();

            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            ModuleSet sm = new ModuleSet(smName);
            sm.readTabDelimited(im, br);
            sms.add(sm);
        }

        return sms;
        } finally {
            in.close();
        }
    }

    /**
     * Reads only the expression matrices. Each is rebuilt as gene-expression data under its saved
     * name, after the networks are skipped by position.
     */
    public static AbstractList<ExtendedDataMatrix> loadMatrixDatasFromSession(String filename, ProgressManager progMan) throws IOException {
        String[][] table = null;
        ZipInputStream in = new ZipInputStream(
                new FileInputStream(filename));
        int tableCount = 0;
        while (true) {
            ZipEntry entry = in.getNextEntry();
            if (entry == null) {
                break;
            } else {
                String zipEntryName = entry.getName();
                if (zipEntryName.equals("matisse_session.txt")) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(in));
                    table = OutputUtilities.readStringTable(br, false);
                }
            }
        }

        in.close();
        if (table == null) {
            throw new IllegalStateException("The file is not a proper MATISSE session file - does not contain a matisse_session.txt");
        }

        in = new ZipInputStream(new FileInputStream(filename));	// Creates it anew
        try {

        int version = Integer.parseInt(table[tableCount++][0]);
        final int species = Integer.parseInt(table[tableCount++][0]);

        tableCount = skipNetworkInfo(in, table, tableCount);

        AbstractList<ExtendedDataMatrix> datas = new ArrayList<ExtendedDataMatrix>();
        final int expCount = Integer.parseInt(table[tableCount++][0]);

        String activeExp = table[tableCount++][0];

        for (int k = tableCount; k < tableCount + expCount; k++) {
            final String expName = table[k][0];

            in.getNextEntry();
            DataInputStream dis = new DataInputStream(
                    new BufferedInputStream(in));
            ExtendedDataMatrix data = new ExtendedDataMatrix(
                    ExperimentalDataType.GENE_EXPRESSION, expName);
            data.readBinary(dis, progMan);
            datas.add(data);
        }

        return datas;
        } finally {
            in.close();
        }
    }

    protected int loadNetworkInfo(ZipInputStream in, String[][] table, ProgressManager progMan, int tableCount)
            throws IOException {
        // The session replaces any networks already held.
        _ims.clear();

        int netCount = Integer.parseInt(table[tableCount++][0]);
        String activeNet = table[tableCount++][0];
        if (activeNet.equals("NoneSelected")) {
            activeNet = null;
        }
        for (int k = tableCount; k < tableCount + netCount; k++) {
            String netName = table[k][0];
            // Read the corresponding interaction map
            ZipEntry entry = in.getNextEntry();
            System.out.println("Reading " + entry.getName());

            DataInputStream dis = new DataInputStream(
                    new BufferedInputStream(in));
            InteractionMap im = InteractionMap.readBinary(dis, progMan);
            _ims.put(netName, im);
        }

        // NoneSelected leaves no active network, and the block below then does nothing.
        setActiveInteractionMap(activeNet);
        // Advances past the name rows. This equals netCount because the saved names are distinct
        // keys.
        tableCount += _ims.size();

        if (_ims.size() > 0 && _ims.get(_activeNet) != null) {
            if (_ah != null) {
                _ah.enableProperty(AvailabilityFlag.NETWORK_AVAILABLE);
            }
            setInteractionMap(_ims.get(_activeNet));
        }

        return tableCount;
    }

    protected static int skipNetworkInfo(ZipInputStream in, String[][] table, int tableCount)
            throws IOException {
        int netCount = Integer.parseInt(table[tableCount++][0]);
        for (int k = tableCount; k < tableCount + netCount; k++) {
            // Skip the corresponding interaction map
            ZipEntry entry = in.getNextEntry();
        }

        // The count row was already consumed by the increment above, and the extra 1 skips the
        // active-network row. For example, a count at row 2 with 3 networks returns 7: rows 3 to 6
        // hold the active name and the three network names.
        tableCount += netCount + 1;
        return tableCount;
    }

    protected int loadExpressionInfo(ZipInputStream in, String[][] table, ProgressManager progMan, int tableCount)
            throws IOException {
        _datas.clear();

        int expCount = Integer.parseInt(table[tableCount++][0]);
        String activeExp = table[tableCount++][0];
        if (activeExp.equals("NoneSelected")) {
            activeExp = null;
        }

        for (int k = tableCount; k < tableCount + expCount; k++) {
            final String expName = table[k][0];

            in.getNextEntry();
            DataInputStream dis = new DataInputStream(
                    new BufferedInputStream(in));
            ExtendedDataMatrix data = new ExtendedDataMatrix(
                    ExperimentalDataType.GENE_EXPRESSION, expName);
            data.readBinary(dis, progMan);

            // addMatrixData also enables the expression flag, refreshes the window and registers a
            // "<name> probes" background set. That set is discarded later, when loadBGSetInfo
            // clears the map.
            addMatrixData(data);
        }

        if (_mw != null) {
            // The active matrix is kept only by the window, so without a window the saved choice
            // is dropped.
            if (activeExp != null) {
                _mw.setActiveMatrixData(activeExp);
            }
        }

        tableCount += _datas.size();
        if (_datas.size() > 0) {
            if (_ah != null) {
                _ah.enableProperty(AvailabilityFlag.EXPRESSION_AVAILABLE);
            }
        }
        return tableCount;
    }

    protected static int skipExpressionInfo(ZipInputStream in, String[][] table, int tableCount)
            throws IOException {
        int expCount = Integer.parseInt(table[tableCount++][0]);
        for (int k = tableCount; k < tableCount + expCount; k++) {
            // Skip the corresponding file
            ZipEntry entry = in.getNextEntry();
        }

        // Same arithmetic as skipNetworkInfo: the extra 1 passes over the active-expression row.
        tableCount += expCount + 1;
        return tableCount;
    }

    protected int loadModuleSetInfo(ZipInputStream in,
            String[][] table, ProgressManager progMan, int tableCount,
            int version, boolean skipWeights) throws IOException {
        final int smCount = Integer.parseInt(table[tableCount++][0]);

        String activeSM = table[tableCount++][0];
        if (activeSM.equals("NoneSelected")) {
            activeSM = null;
        }

        // Both arrays are replaced together and sized to the saved count, so they stay parallel.
        _sms = new ModuleSet[smCount];
        _cwms = new CustomWeightManager[smCount];

        int count = 0;
        for (int k = tableCount; k < tableCount + smCount; k++) {
            // Fraction of module sets read so far. For example, the third of four sets reports 2 /
            // 4 = 0.5. The cast makes the division floating point, and with no sets the loop never
            // runs, so there is no division by zero.
            progMan.setProgress((float) (k - tableCount) / smCount);
            final String smName = table[k][0];

            ZipEntry entry = in.getNextEntry();
            progMan.setTitle("Reading module set file " + entry.getName());
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            ModuleSet sm = new ModuleSet(smName);
            // Modules are resolved against the active interaction map, which loadNetworkInfo
            // restored just before.
            sm.readTabDelimited(this.getInteractionMap(), br);
            _sms[count++] = sm;
        }

        tableCount += smCount;

        // count restarts so that each SolutionWeights_ name carries the same index as its module
        // set.
        count = -1;

        for (int k = 0; k < smCount; k++) {
            ++count;
            switch (version) {
                case 0:	// Old version
                    // Version 0 sessions hold one row per set, and a weights entry, if present, is
                    // skipped without being read.
                    String weightName = table[tableCount++][0];
                    if (weightName.equals("NoWeights")) {
                        // Nothing to read
                    } else {
                        ZipEntry entry = in.getNextEntry();
                        System.out.println("Reading module set weights file " + entry.getName());
                    }
                    break;
                case 1:	// New version
                    _cwms[count] = new CustomWeightManager();
                    // readFromZip receives the current row and returns the row after this set's
                    // weights, consuming either the NoWeights row or the rows writeIntoZip
                    // produced.
                    tableCount = _cwms[count].readFromZip(in, table, tableCount, "SolutionWeights_" + count, skipWeights);
                    break;
            }
        }

        // Always - even when version is old
        setActiveModuleSet(this.getSubsetManager(activeSM));
        if (_sms.length > 0 && activeSM != null) {
            if (_ah != null) {
                _ah.enableProperty(AvailabilityFlag.MODULESET_SELECTED);
            }
        }
        // setSubsetManagers computes enrichments and fires the count update, which enables the
        // multiple-sets flag when more than one set was loaded.
        setSubsetManagers(_sms, _cwms);
        ModuleSet savedActive = this.getSubsetManager(activeSM);
        if (savedActive != null) {
            setActiveModuleSet(savedActive);
        }

        return tableCount;
    }

    protected int loadBGSetInfo(ZipInputStream in, String[][] table, ProgressManager progMan, int tableCount)
            throws IOException {
        // Clearing drops the sets that addMatrixData and setGeneDB registered earlier in this
        // load, so only the saved background sets remain.
        _bgSets.clear();

        int bgCount = Integer.parseInt(table[tableCount++][0]);
        String activeBG = table[tableCount++][0];
        if (activeBG.equals("NoneSelected")) {
            activeBG = null;
        }

        for (int k = tableCount; k < tableCount + bgCount; k++) {
            String bgName = table[k][0];
            ZipEntry entry = in.getNextEntry();
            progMan.setTitle("Reading background set from " + entry.getName());
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            _bgSets.put(bgName, new HashSet<String>(OutputUtilities.readIds(br)));
        }

        // Restores the saved active name. NoneSelected becomes null, and getActiveBGSet then
        // returns null.
        setActiveBGSetName(activeBG);
        tableCount += _bgSets.size();
        return tableCount;
    }

    public void renameMainMatrixData(String newName) {
        // Requires the window. The matrix is re-keyed under the new name, replacing any entry
        // already held under that name, and its probes background set keeps the old name.
        ExtendedDataMatrix expData = _datas.get(_mw.getActiveData());
        _datas.remove(expData.getName());

        expData.setName(newName);
        _datas.put(newName, expData);

        // The window must point at the new key, because the old key no longer exists.
        _mw.setActiveMatrixData(newName);

        _mw.refreshDataOpts();
    }

    public void removeMainMatrixData() {
        // Requires the window. The matrix's probes background set stays in place, and the
        // replacement active matrix is whichever key comes first in HashMap order.
        ExtendedDataMatrix expData = _datas.get(_mw.getActiveData());
        this._datas.remove(expData.getName());
        if (_datas.isEmpty()) {
            _mw.setActiveMatrixData(null);
        } else {
            _mw.setActiveMatrixData(_datas.keySet().iterator().next());    // Arbitrary element
        }

        _mw.refreshDataOpts();
    }

    public static String getFilename(OutputUtilities.OperationType type,
            Component owner, AnalyzerSettings settings, String prop,
            String defFilename) {
        final JFileChooser jfc = new JFileChooser();
        // The dialog opens at the directory last stored under prop.
        final File def = new File(settings.
                getProperty(prop, "") + "/" + defFilename);
        jfc.setSelectedFile(def);
        final int ret;
        if (type.equals(OutputUtilities.OperationType.LOAD)) {
            ret = jfc.showOpenDialog(owner);
        } else {
            ret = jfc.showSaveDialog(owner);
        }

        if (ret == JFileChooser.APPROVE_OPTION) {
            final File f = jfc.getSelectedFile();
            // The chosen directory is stored back under prop so the next dialog opens there.
            // Cancelling returns null and leaves the settings unchanged.
            settings.setProperty(prop, f.getParent());
            return f.getPath();
        }

        return null;
    }

    public static String getFilename(OutputUtilities.OperationType type,
            Component owner, AnalyzerSettings settings, String prop,
            String defFilename, String filterName, String[] extensions) {
        // Same behaviour as the overload above, with the chooser limited to the given extensions.
        final ExampleFileFilter eff = new ExampleFileFilter(extensions, filterName);
        final JFileChooser jfc = new JFileChooser();
        jfc.setFileFilter(eff);
        final File def = new File(settings.
                getProperty(prop, "") + "/" + defFilename);
        jfc.setSelectedFile(def);
        final int ret;
        if (type.equals(OutputUtilities.OperationType.LOAD)) {
            ret = jfc.showOpenDialog(owner);
        } else {
            ret = jfc.showSaveDialog(owner);
        }

        if (ret == JFileChooser.APPROVE_OPTION) {
            final File f = jfc.getSelectedFile();
            settings.setProperty(prop, f.getParent());
            return f.getPath();
        }

        return null;
    }
}
