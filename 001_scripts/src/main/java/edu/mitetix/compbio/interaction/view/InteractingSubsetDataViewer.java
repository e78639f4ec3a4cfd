/*
 * Shows expression data matrices limited to the genes of one selected module, or in all mode to
 * the genes of every module in a module set, inside a dialog with menus for filtering rows by node
 * property, picking a sample series, and reordering genes or samples. The adjust methods and menu
 * actions only change shared state (_data, _resetMatrices, _is, _sm, _filterProp, _orders), and
 * updatePanel rebuilds the viewer's matrices and the window layout from that state. Matrices must
 * be set before updatePanel can show anything, and the gene-ordering actions read _is, so a subset
 * must be shown first. Subset listener callbacks switch to a newly selected subset or redraw when
 * its interactors change.
 */
package edu.mitetix.compbio.interaction.view;

import edu.mitetix.compbio.algorithm.SimilaityClustering;
import edu.mitetix.compbio.algorithm.SimilarityHierarchical;
import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.ds.TreeNode;
import edu.mitetix.compbio.expression.MatrixDataAnalyzer;
import edu.mitetix.compbio.expression.MatrixDataFilter;
import edu.mitetix.compbio.expression.algo.CorrelationType;
import edu.mitetix.compbio.expression.algo.SimpleCorrelationAnalysis;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.genedb.IdentifierType;
import edu.mitetix.compbio.genedb.StandardIdentifierConversions;
import edu.mitetix.compbio.gui.display.DendrogramPanel;
import edu.mitetix.compbio.gui.display.DisplayPanel;
import edu.mitetix.compbio.gui.display.SimpleMatrixDataViewer;
import edu.mitetix.compbio.gui.display.expTable.MatrixDataViewer;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.SubsetEvent;
import edu.mitetix.compbio.interaction.SubsetListener;
import edu.mitetix.compbio.interaction.analyzer.AnalyzerSettings;
import edu.mitetix.compbio.interaction.analyzer.MatisseMode;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.view.dialog.PropertySelectionDialog;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;

/** View a collapsed data matrix for an interacting subset. */
public class InteractingSubsetDataViewer extends JDialog implements SubsetListener {

    /**
     * Sort order for custom-score gene ordering; its display string ends the menu labels built by
     * SortByScoreAction, such as "score; Descending".
     */
    public enum SortDirection {
        ASCENDING("Ascending"), DESCENDING("Descending");

        String str = null;

        SortDirection(String str) {
            this.str = str;
        }

        public String toString() {
            return str;
        };

    }
    /**
     * Top margin passed to the matrix viewer on every layout rebuild in updatePanel.
     */
    static int MATRIX_TOP_MARGINS = 50;
    /** The Simple Matrix Data Viewer that displays the data. */
    SimpleMatrixDataViewer _smdv = null;
    /** The expression data frame. */
    ExtendedDataMatrix[] _data = null;
    /** The matrices to restore when a new subset is shown. */
    ExtendedDataMatrix[] _resetMatrices = null;
    /** The current interacting subset. */
    Module _is = null;
    /** The patter analyzer for the data matrix. */
    MatrixDataAnalyzer[] _mda = null;
    /** Hierarchical clustering. */
    SimilaityClustering _simClust = new SimilaityClustering(2);
    /** The subset analyzer. */
    SubsetAnalyzer _applic;
    /**
     * Name of the node property that limits the rows shown for a single subset; null means the
     * whole subset. Each "All subset" item sets it back to null.
     */
    String _filterProp = null;
    /**
     * Per-matrix sample order as indices into the matching _data matrix, set by
     * orderConditionsBySeries; null, or a null entry, keeps the matrix's own order.
     * adjustToDataMatrix and adjustToDataMatrices clear it because the indices refer to the
     * replaced matrices.
     */
    int[][] _orders = null;
    /** The filter popup menu. */
    PropertySelectionPopupMenu _propMenu = null;
    /** The menu of the frame. */
    JMenuBar _menu = null;
    /** All mode - display all the nodes from the series of Interacting Subsets. */
    boolean _allMode = false;
    /** The module set. */
    ModuleSet _sm = null;
    /**
     * Dendrogram over the samples, placed above the matrix in updatePanel only when _hierTree is
     * set.
     */
    DendrogramPanel _condsDend = new DendrogramPanel();
    /**
     * Only gates the dendrogram realignment after a cell rescale; updatePanel does not read it.
     */
    boolean _drawDendogram = true;
    TreeNode _hierTree = null;
    DisplayPanel _internalPanel = null;
    JScrollPane _scroll = null;
    JToolBar _toolbar = null;
    JMenu mSubset = null;
    JMenu mSeries = null;
    JMenu mOrderGenes = null;
    JMenu mOrderConditions = null;
    /**
     * Created here instead of in initMenu so updateScoreNameList can refill the same menu each
     * time a new subset is shown.
     */
    JMenu mOrderGenesByScore = new JMenu("Order by node score");
    /** The action listener registered on the viewer. */
    ActionListener _smdvListener = null;

    /** C'tor. */
    public InteractingSubsetDataViewer(Frame owner, SubsetAnalyzer applic) {
        super(owner, "Data Viewer");
        _applic = applic;
        // The viewer is owned by this dialog for its whole life; updatePanel clears and refills it
        // rather than replacing it.
        _smdv = new SimpleMatrixDataViewer(owner);
        _smdv.addMouseListener(new MyMouseListener());
        _smdv.setShowToolBarFlag(false);
        // Runs while _is and _data are still null, so the subset menu holds only "All subset" and
        // the series and score menus start empty until a subset and data arrive.
        initMenu();
        getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.PAGE_AXIS));
        _condsDend = new DendrogramPanel();
        setSize(700, 400);
    }

    void inputRescale() {
        // A cancelled prompt returns null and text that is not a number is ignored, so in both
        // cases the scale stays unchanged. Entering "2" sets a scale factor of 2.0.
        String str = JOptionPane.showInputDialog(this, "Please specify the cell scale (widht / height)", 1.0);
        if (str == null) {
            return;
        }
        Float scaleFactor;
        try {
            scaleFactor = Float.parseFloat(str);
        } catch (NumberFormatException exp) {
            return;
        }
        _smdv.setCellScaleFactor(scaleFactor);
        _smdv.repaint();
        // Rescaling changes the cell width, so the dendrogram's leaf spacing and margin must be
        // realigned to the new columns.
        if (_drawDendogram && _hierTree != null) {
            updateDendogram();
        }
    }

    /**
     * Clusters the subset's genes by Pearson correlation of their rows in the first matrix only,
     * then applies the resulting leaf order to all matrices. The subset must already be set.
     */
    void reclusterGenes() {
        if (_data == null || _data.length == 0) {
            return;
        }
        SimpleCorrelationAnalysis sca = new SimpleCorrelationAnalysis(_data[0], CorrelationType.PEARSON_CORRELATION);
        SimilarityMatrix<String> simMat = sca.getSimilarityMatrix(_is.getNodeIdentifiers());
        SimilarityHierarchical simHier = new SimilarityHierarchical(simMat, 2);
        simHier.operate();
        // Leaf positions are indices into the similarity matrix, so each one is mapped back to its
        // gene identifier before the rows are reordered.
        int[] ranks = simHier.getLeafsOrder();
        AbstractList<String> newOrder = new ArrayList<String>();
        for (int k = 0; k < ranks.length; k++)
            newOrder.add(simMat.getObject(ranks[k]));
        adjustToGeneOrder(newOrder);
    }

    /** Initiate the menu bar. */
    private void initMenu() {
        _menu = new JMenuBar();
        // The Layout menu, with rescaling and gene clustering, exists only in advanced mode.
        if (MatisseMode.isAdvanced()) {
            JMenu mLayout = new JMenu("Layout");
            JMenuItem mRescale = new JMenuItem(new AbstractAction("Rescale cells") {

                @Override
                public void actionPerformed(ActionEvent arg0) {
                    inputRescale();
                }
            });
            mLayout.add(mRescale);
            JMenuItem mCluster = new JMenuItem(new AbstractAction("Cluster by genes") {

                @Override
                public void actionPerformed(ActionEvent arg0) {
                    reclusterGenes();
                }
            });
            mLayout.add(mCluster);
            _menu.add(mLayout);
        }

        mSubset = new JMenu("Limit by node parameter");
        updateSubsetMenu();
        _menu.add(mSubset);
        mSeries = new JMenu("Sample parameter");
        updateSampleParameterMenu();
        _menu.add(mSeries);
        mOrderGenes = new JMenu("Order genes");
        mOrderGenes.add(new JMenuItem(new AbstractAction("Order by node parameter") {

            public void actionPerformed(ActionEvent evt) {
                orderGenesByProperty();
            }
        }));

        updateScoreNameList();
        mOrderGenes.add(mOrderGenesByScore);

        _menu.add(mOrderGenes);
        mOrderConditions = new JMenu("Order samples");
        mOrderConditions.add(new JMenuItem(new AbstractAction("Order by series") {

            public void actionPerformed(ActionEvent evt) {
                orderConditionsBySeries();
            }
        }));

        _menu.add(mOrderConditions);
        setJMenuBar(_menu);
    }

    /**
     * Places genes group by group in the order the properties were selected. Genes inside each
     * group, and the leftover genes, come in alphabetical order, and a gene already placed is not
     * repeated. For example, with selection [A, B], genes x, y, z, where A covers {y, z} and B
     * covers {x, z}, the order is y, z, x.
     */
    void orderGenesByProperty() {
        PropertySelectionDialog dial = new PropertySelectionDialog(_applic.getMainWindow(), _is.getNodePropertyNames());
        dial.setVisible(true);
        // The selection is read as soon as setVisible returns; null or an empty selection leaves
        // the order unchanged.
        AbstractList<String> sel = dial.getSelected();
        if (sel == null || sel.isEmpty()) {
            return;
        }
        AbstractList<String> newOrder = new ArrayList<String>();
        TreeSet<String> toCover = new TreeSet<String>(_is.getNodeIdentifiers());

        for (String prop : sel) {

            TreeSet<String> thisProp = new TreeSet<String>(CollectionUtil.getOverlap(toCover, _is.getNodeIdentifiersWithProperty(prop)));
            newOrder.addAll(thisProp);
            toCover.removeAll(thisProp);
        }
        newOrder.addAll(toCover);
        adjustToGeneOrder(newOrder);
    }

    /**
     * Orders the genes that have the named custom score by that score, then appends the genes
     * without it in alphabetical order. scoreArr and nodeList are filled in the same loop, so
     * index i of one matches index i of the other.
     */
    void orderGenesByScore(String score, SortDirection dir) {
        TreeSet<String> toCover = new TreeSet<String>(_is.getNodeIdentifiers());
        AbstractList<Interactor> nodeList = new ArrayList<Interactor>();
        float[] scoreArr = new float[_is.getCustomScores(score).size()];

        int count = 0;
        for (Interactor n : _is.getCustomScores(score).keySet()) {
            scoreArr[count] = _is.getCustomScores(score).get(n);
            nodeList.add(n);
            toCover.remove(n.getIdentifier());
            count++;
        }

        AbstractList<String> newOrder = new ArrayList();
        // Each rank is used as an index into nodeList in ascending order, and the descending
        // branch reads the ranks from the end. With a=3, b=1, c=2 this gives b, c, a ascending and
        // a, c, b descending.
        int[] ranks = VecCalc.sortWithRanks(scoreArr);

        if (dir.equals(SortDirection.ASCENDING)) {
            for (int k = 0; k < ranks.length; k++) {
                newOrder.add(nodeList.get(ranks[k]).getIdentifier());
            }
        } else {
            for (int k = 0; k < ranks.length; k++) {
                newOrder.add(nodeList.get(ranks[ranks.length - 1 - k]).getIdentifier());
            }
        }

        newOrder.addAll(toCover);
        adjustToGeneOrder(newOrder);
    }

    /**
     * For each matrix, builds a sample order that groups samples by series, with the distinct
     * non-null series names taken alphabetically. Samples with no series follow in alphabetical
     * title order. For example, with samples c1 in s2, c2 in s1, c3 with none and c4 in s1, the
     * order holds s1's indices for c2 and c4, then c1, then c3.
     */
    void orderConditionsBySeries() {
        _orders = new int[_data.length][];
        for (int k = 0; k < _data.length; k++) {

            TreeSet<String> toCover = new TreeSet<String>(Arrays.asList(_data[k].getConditionTitles()));
            MatrixDataAnalyzer mda = new MatrixDataAnalyzer(_data[k]);

            int count = 0;
            int[] order = new int[_data[k].sizeConditions()];
            TreeSet<String> serSet = new TreeSet<String>();
            // Null series names are skipped here; samples that have them stay in toCover and land
            // at the end.
            for (String ser : _data[k].getConditionSeries()) {
                if (ser == null) {
                    continue;
                }
                serSet.add(ser);
            }

            for (String ser : serSet) {

                for (int ind : mda.getIndices(new String[]{ser})) {
                    order[count++] = ind;
                    String cond = _data[k].getConditionTitle(ind);
                    toCover.remove(cond);
                }
            }

            for (String cond : toCover) {
                order[count++] = _data[k].getConditionIndex(cond);
            }

            // The stored indices refer to the unfiltered matrix; updatePanel maps them onto each
            // filtered matrix.
            _orders[k] = order;
        }
        updatePanel();
    }

    /**
     * Rebuilds every matrix with its rows in the given identifier order, keeping sample titles and
     * series. Identifiers a matrix lacks are skipped for that matrix only. Because
     * adjustToDataMatrices clears _orders, any series-based sample order is dropped by a gene
     * reordering.
     */
    void adjustToGeneOrder(AbstractList<String> order) {
        ExtendedDataMatrix[] newMats = new ExtendedDataMatrix[_data.length];
        for (int k = 0; k < _data.length; k++) {
            newMats[k] = new ExtendedDataMatrix(_data[k].getDataType(), _data[k].getName());
            newMats[k].setConditionTitles(_data[k].getConditionTitles());
            newMats[k].setConditionSeries(_data[k].getConditionSeries());
            for (String id : order) {
                int ind = _data[k].getProbeIndex(id);
                if (ind == -1) {
                    continue;
                }
                newMats[k].addRow(_data[k].getProbeId(ind), _data[k].getSymbol(ind), _data[k].getDataRow(ind));
            }
        }
        // The matrices from before the first reordering are saved before the swap because
        // adjustToDataMatrices replaces _data; adjustToInteractingSubset later puts _resetMatrices
        // back as the matrices for the next subset.
        ExtendedDataMatrix[] tempMatrices = _resetMatrices != null ? _resetMatrices : _data;
        adjustToDataMatrices(newMats);
        _resetMatrices = tempMatrices;
        updatePanel();
    }

    /** Update the subset menu with the list of available parameters. */
    private void updateSubsetMenu() {
        // The menu is emptied and rebuilt each time because the property names depend on the
        // current subset; "All subset" is always the first item.
        mSubset.removeAll();
        mSubset.add(new JMenuItem(new AbstractAction("All subset") {

            public void actionPerformed(ActionEvent arg0) {
                _filterProp = null;
                updatePanel();
            }
        }));

        if (_is == null) {
            return;
        }

        mSubset.addSeparator();
        for (String prop : _is.getNodePropertyNames()) {

            // Each item captures its own property name, so choosing it filters by that property
            // and redraws.
            mSubset.add(new JMenuItem(new AbstractAction(prop) {

                public void actionPerformed(ActionEvent arg0) {
                    _filterProp = prop;
                    updatePanel();
                }
            }));
        }
    }

    /** Update the score menu with the list of available parameters. */
    private void updateScoreNameList() {
        mOrderGenesByScore.removeAll();

        if (_is == null) {
            return;
        }

        for (String score : _is.getCustomScoreNames()) {
            mOrderGenesByScore.add(new JMenuItem(new SortByScoreAction(score, SortDirection.ASCENDING)));
            mOrderGenesByScore.add(new JMenuItem(new SortByScoreAction(score, SortDirection.DESCENDING)));
        }
    }

    /** Update the series menu with the list of available conditions. */
    private void updateSampleParameterMenu() {
        mSeries.removeAll();

        if (_data == null) {
            return;
        }

        for (int k = 0; k < _data.length; k++) {
            // Every element of the array already has this type, so the check only skips null
            // entries.
            if (!(_data[k] instanceof ExtendedDataMatrix)) {
                continue;
            }
            final ExtendedDataMatrix expData = _data[k];
            for (final String serName : expData.getSeriesListNames()) {
                mSeries.add(new JMenuItem(new AbstractAction(serName) {

                    public void actionPerformed(ActionEvent arg0) {
                        expData.setActiveSeriesList(serName);
                        updatePanel();
                    }
                }));
            }
        }
    }

    /** Update the window to show an interacting subset. */
    public void adjustToInteractingSubset(Module is) {
        if (is == null) {
            return;
        }
        // Matrices that were reordered for the previous subset are swapped back for the originals,
        // so the new subset starts from the unordered data.
        if (_resetMatrices != null) {
            _data = _resetMatrices;
        }
        _resetMatrices = null;
        _allMode = false;
        setTitle("Data Viewer for " + is.getTitle());
        // Removing self from the interacting subset listeners.
        if (_is != null) {
            _is.removeSubsetListener(this);
        }
        _is = is;
        _filterProp = null;
        // A hidden dialog skips the rebuild here; setVisible(true) calls updatePanel when the
        // dialog is shown.
        if (super.isVisible() && _is != null) {
            updatePanel();
        }
        // Adding self to the interacting subset listeners.
        _is.addSubsetListener(this);
        // The menus are rebuilt after _is is replaced because they read the properties and scores
        // of the new subset.
        updateSubsetMenu();
        updateSampleParameterMenu();
        updateScoreNameList();
        validate();
        repaint();

        // The popup copies the property list of _is when it is built, so it is rebuilt for each
        // new subset.
        _propMenu = new PropertySelectionPopupMenu();
        _filterProp = null;
    }

    /**
     * Switches to all mode, in which rows come from every module of the set, and listens to the
     * set instead of a single subset. A null set is ignored.
     */
    public void showClustered(ModuleSet sm) {

        if (sm == null) {
            return;
        }
        _allMode = true;
        if (_sm != null) {
            _sm.removeSubsetListener(this);
        }
        this._sm = sm;
        setTitle("Data Viewer for " + sm.getName());
        if (super.isVisible()) {
            updatePanel();
        }
        if (_is != null) {
            _is.removeSubsetListener(this);
        }
        if (_sm != null) {
            _sm.removeSubsetListener(this);
        }
        _sm.addSubsetListener(this);
        validate();
        repaint();

        // The popup lists the properties of _is, the last single subset shown, if any.
        _propMenu = new PropertySelectionPopupMenu();
        _filterProp = null;
    }

    /** Update the content pane. */
    void updatePanel() {
        // The current view mode is saved so that rebuilding the viewer does not reset the user's
        // choice.
        MatrixDataViewer.ViewMode oldViewMode = _smdv.getViewMode();

        // Painting stays off while the matrices are replaced; every exit path below turns it back
        // on.
        _smdv.setSuppressPainting(true);

        if (_allMode) {
            if (_sm == null) {
                _smdv.setSuppressPainting(false);
                return;
            }

            if (_data != null) {
                _smdv.clear();
                for (int k = 0; k < _data.length; k++) {
                    if (_data[k] == null) {
                        continue;
                    }

                    // Stays null when the matrix already uses Entrez gene identifiers.
                    Map<String, Set<String>> probeMap = null;
                    // For identifiers other than Entrez gene, the module's identifiers are
                    // converted through a map keyed by them; if loading the map fails, the raw
                    // identifiers are used.
                    if (_data[k].getIdentifierType() != null && !_data[k].getIdentifierType().equals(IdentifierType.ENTREZ_GENE)) {

                        try {
                            probeMap = StandardIdentifierConversions.getMultiConversion(_applic.getSpecies(), IdentifierType.ENTREZ_GENE, _data[k].getIdentifierType());
                        } catch (IOException exp) {
                            exp.printStackTrace();
                        }
                    }
                    ExtendedDataMatrix orderedMat = new ExtendedDataMatrix(_data[k].getDataType(), _data[k].getName());
                    orderedMat.setConditionTitles(_data[k].getConditionTitles());
                    orderedMat.setConditionSeries(_data[k].getConditionSeries());

                    // Rows are added module by module, and the containsKey check keeps a gene
                    // shared by several modules at the position of the first module that holds it.
                    for (Module is : _sm.getModules()) {

                        Collection<String> ids = null;
                        if (probeMap != null) {
                            ids = new HashSet<String>();
                            for (String id : is.getProbeIdsOrRegularIds(_data[k].getName())) {
                                Set<String> mapped = probeMap.get(id);
                                if (mapped != null) {
                                    ids.addAll(mapped);
                                }
                            }
                        } else {
                            ids = is.getProbeIdsOrRegularIds(_data[k].getName());
                        }
                        
                        for (String id : ids) {
                            if (orderedMat.getProbeIdMap().containsKey(id)) {
                                continue;
                            }
                            int ind = _data[k].getProbeIndex(id);
                            if (ind == -1) {
                                continue;
                            }
                            orderedMat.addRow(_data[k].getProbeId(ind), _data[k].getSymbol(ind), _data[k].getDataRow(ind));
                        }
                    }
                    _smdv.addMatrix(orderedMat, SimpleMatrixDataViewer.DefaultColorType.CUSTOM.getIndex());
                    
                    try {
                        // A tab-delimited copy of the shown matrix is written to "temp.exp.txt" in
                        // the working directory, using the same file name for every matrix.
                        orderedMat.writeTabDelimited("temp.exp.txt");
                    } catch (IOException exp) {
                        exp.printStackTrace();
                    }

                    
                }
                _smdv.setSuppressPainting(false);
            }
        } else {
            if (_is == null) {
                _smdv.setSuppressPainting(false);
                return;
            }

            if (_data != null) {
                _smdv.clear();
                for (int k = 0; k < _data.length; k++) {
                    if (_data[k] == null) {
                        continue;
                    }

                    MatrixDataFilter mdf = new MatrixDataFilter();
                    Set<String> probeIds = null;


                    // Without a property filter, the subset's probe identifiers for this matrix
                    // are used, falling back to its node identifiers when there are none. With a
                    // filter, only nodes carrying the property are used.
                    if (_filterProp == null) {
                        probeIds = _is.getProbeIds(_data[k].getName());
                        if (probeIds == null) {
                            probeIds = _is.getNodeIdentifiers();
                        }
                    } else {
                        probeIds = _is.getNodeIdentifiersWithProperty(_filterProp);
                    }

                    if (_data[k].getIdentifierType() != null && !_data[k].getIdentifierType().equals(IdentifierType.ENTREZ_GENE)) {

                        try {
                            Map<String, Set<String>> probeMap = StandardIdentifierConversions.getMultiConversion(_applic.getSpecies(), IdentifierType.ENTREZ_GENE, _data[k].getIdentifierType());

                            probeIds = TranslationUtilities.translateWithMulti(probeMap, probeIds);
                        } catch (IOException exp) {
                            exp.printStackTrace();
                        }
                    }

                    mdf.setGeneIdFilter(probeIds);
                    // Samples are limited only when the subset defines a non-empty condition set;
                    // otherwise every sample is kept.
                    if (_is.getConditions() != null && !_is.getConditions().isEmpty()) {
                        mdf.setConditionFilter(_is.getConditions());
                    }


                    ExtendedDataMatrix expData = new ExtendedDataMatrix(_data[k].getDataType(), _data[k].getName());
                    mdf.filter(_data[k], expData);
                    ExtendedDataMatrix reorderedData = null;
                    // Maps the stored order onto the filtered matrix by sample title and drops
                    // filtered-out samples. With titles A, B, C, order [2, 0, 1] and a filter
                    // keeping A and C, the result is [1, 0].
                    if (_orders != null && _orders[k] != null) {
                        reorderedData = new ExtendedDataMatrix(_data[k].getDataType(), _data[k].getName());
                        int[] filteredOrder = new int[expData.sizeConditions()];
                        int count = 0;
                        for (int ind : _orders[k]) {
                            int filteredInd = expData.getConditionIndex(_data[k].getConditionTitle(ind));
                            if (filteredInd != -1) {
                                filteredOrder[count++] = filteredInd;
                            }
                        }
                        mdf.reorderConditions(expData, reorderedData, filteredOrder);
                    } else {
                        reorderedData = expData;
                    }
                    try {
                        reorderedData.writeTabDelimited("temp.exp.txt");
                    } catch (IOException exp) {
                        exp.printStackTrace();
                    }
                    _smdv.addMatrix(reorderedData, SimpleMatrixDataViewer.DefaultColorType.CUSTOM.getIndex());
                }

                Set<Interactor> markedNodes = _is.getNodesWithProperty("Close Node");
                HashSet<String> markedNodeNames = new HashSet<String>();
                for (Interactor n : markedNodes) {
                    markedNodeNames.add(n.getIdentifier());
                }
            }
        }

        // Layout is rebuilt only when a subset (or a module set in all mode) and data exist and
        // the viewer holds at least one matrix.
        if ((!_allMode && _is == null) || _data == null || _smdv.isEmpty()) {
            _smdv.setSuppressPainting(false);
            return;
        }

        // The layout is rebuilt from scratch, but the scroll pane is kept and only its view is
        // swapped, so it survives across rebuilds.
        getContentPane().removeAll();
        _internalPanel = new DisplayPanel();
        _internalPanel.setLayout(new BorderLayout());
        if (_scroll == null) {
            _scroll = new JScrollPane(_internalPanel);
        } else {
            _scroll.setViewportView(_internalPanel);
        }
        _smdv.hideToolbarItem(SimpleMatrixDataViewer.ToolBarItem.EXT_VALS_TOOL);
        _smdv.hideToolbarItem(SimpleMatrixDataViewer.ToolBarItem.VALS_RANGE_TOOL);
        // The resize listener is added only once, even though updatePanel runs many times.
        if (_smdvListener == null) {
            _smdvListener = new SMDVListener();
            _smdv.addActionListener(_smdvListener);
        }
        _toolbar = _smdv.createToolBar();
        getContentPane().add(_toolbar);
        getContentPane().add(_scroll);
        _scroll.setAutoscrolls(true);
        _smdv.setShowToolBarFlag(false);
        _smdv.setDrawSeriesLablesFlag(true);
        _smdv.setScrollFlag(false);
        _smdv.setTopMargins(MATRIX_TOP_MARGINS);

        _internalPanel.add(_smdv, BorderLayout.CENTER);
        // A new dendrogram panel is built from the stored tree on each rebuild and aligned to the
        // current cell size before being placed above the matrix.
        if (_hierTree != null) {
            _condsDend = new DendrogramPanel(_hierTree, null, 0);
            updateDendogram();
            _internalPanel.add(_condsDend, BorderLayout.NORTH);
        }

        if (oldViewMode != null) {
            _smdv.setViewMode(oldViewMode);
        }
        else {
            _smdv.setViewMode(MatrixDataViewer.ViewMode.PATTERN);
        }

        _smdv.setSuppressPainting(false);
        _smdv.revalidate();
        _toolbar.revalidate();
        repaint();
    }

    /** @return the size of the internal panel. */
    public Dimension getInternalPanelPrefSize() {
        // Width is the larger of the two panels and height is their sum, since the dendrogram sits
        // above the matrix. A 400x300 matrix with a 350x80 dendrogram gives 400x380.
        Dimension res = new Dimension(0, 0);
        if (_smdv != null) {
            Dimension matrixDim = _smdv.getPreferredSize();
            res.width += matrixDim.getWidth();
            res.height += matrixDim.getHeight();
        }

        if (_condsDend != null) {
            Dimension condsTreeDim = _condsDend.getPreferredSize();
            res.height += condsTreeDim.height;
            res.width = Math.max(res.width, condsTreeDim.width);
        }
        return res;
    }

    /** @return TRUE if it has any data to show. */
    public boolean hasDataToShow() {
        // All mode needs matrices and a module set. Single mode also needs a subset and reports no
        // data when the only matrix has no samples.
        if (_allMode) {
            if (_data == null || _data.length <= 0 || _sm == null) {
                return (false);
            }
        } else if (_data == null || _data.length <= 0 || _is == null || (_data.length <= 1 && _data[0].sizeConditions() <= 0)) {
            return (false);
        }
        return (true);
    }

    /** Adjust all the panels to a collapsed data matrix. */
    public void adjustToDataMatrix(ExtendedDataMatrix data) {

        // Clearing the saved originals stops a later subset switch from restoring matrices that
        // belonged to earlier data.
        _resetMatrices = null;
        if (data == null) {
            _data = null;
            return;
        }

        _data = new ExtendedDataMatrix[]{data};
        if (_data != null) {
            _mda = new MatrixDataAnalyzer[]{new MatrixDataAnalyzer(_data[0])};
        }
        _orders = null;
        validate();
        repaint();
    }

    /**
     * Replaces the matrices and rebuilds one analyzer per matrix. Unlike adjustToDataMatrix it
     * leaves _resetMatrices as it is, which adjustToGeneOrder relies on. The display is not
     * rebuilt until updatePanel runs.
     */
    public void adjustToDataMatrices(ExtendedDataMatrix[] data) {
        _data = data;
        _mda = new MatrixDataAnalyzer[data.length];
        _orders = null;
        if (_data != null) {
            for (int k = 0; k < data.length; k++) {
                _mda[k] = new MatrixDataAnalyzer(_data[k]);
            }
        }
        validate();
        repaint();
    }

    /** Adjust the view to the new interacting subset. */
    public void adjustToInteractionPerspectiveFrame(InteractionsFrame frame) {
        if (frame != null) {
            adjustToInteractingSubset(frame.getModule());
        }
    }

    /** Sets the visibility of the viewer frame and updates the panel when it is shown. */
    public void setVisible(boolean b) {
        // The panel is rebuilt only when the dialog is shown, while the location is reset on every
        // call, hiding included.
        super.setVisible(b);
        if (b) {
            updatePanel();
        }
        setLocation(20, 30);
    }

    // ---------------------- Interacting Subset Listener Implementation ------------------
    public void subsetSelected(SubsetEvent se) {
        // Selecting another subset switches the viewer to it; changes to its interactors rebuild
        // the panel, pathway and domain selections only repaint, and the remaining events are
        // ignored.
        adjustToInteractingSubset((Module) se.getSubset());
    }

    public void subsetAdded(SubsetEvent se) {
    }

    public void subsetRemoved(SubsetEvent se) {
    }

    public void interactorSelected(SubsetEvent se) {
    }

    public void interactionSelected(SubsetEvent se) {
    }

    public void functionSelected(SubsetEvent se) {
    }

    public void functionsUpdated(SubsetEvent se) {
    }

    public void tfSelected(SubsetEvent se) {
    }

    public void tfsUpdated(SubsetEvent se) {
    }

    public void pathwaySelected(SubsetEvent se) {
        repaint();
    }

    public void domainSelected(SubsetEvent se) {
        repaint();
    }

    public void interactionSourceSelected(SubsetEvent se) {
    }

    public void interactorAdded(SubsetEvent se) {
        updatePanel();
    }

    public void interactorRemoved(SubsetEvent se) {
        updatePanel();
    }

    public void interactorsUpdated(SubsetEvent se) {
        updatePanel();
    }

    public void interactionAdded(SubsetEvent se) {
    }

    public void interactionRemoved(SubsetEvent se) {
    }

    public void interactionsUpdated(SubsetEvent se) {
    }

    /** Mouse listener for the data matrix viewer. */
    class MyMouseListener extends MouseAdapter {

        /** Constructor. */
        public MyMouseListener() {
        }

        /** Implementing mouseClicked. */
        public void mouseClicked(MouseEvent evt) {
            super.mouseClicked(evt);
            // A right click opens the property popup at the click point; the popup exists only
            // after adjustToInteractingSubset or showClustered has run.
            if (evt.getButton() == MouseEvent.BUTTON3) {
                _propMenu.show(_smdv, evt.getX(), evt.getY());
            }
        }
    }

    /** Popup menu with property selection. */
    class PropertySelectionPopupMenu extends JPopupMenu {

        /** C'tor. */
        public PropertySelectionPopupMenu() {
            // Mirrors the "Limit by node parameter" menu, using the properties of _is when the
            // popup is built.
            add(new JMenuItem(new AbstractAction("All subset") {

                public void actionPerformed(ActionEvent arg0) {
                    _filterProp = null;
                    updatePanel();
                }
            }));

            if (_is == null) {
                return;
            }

            addSeparator();
            for (String prop : _is.getNodePropertyNames()) {

                add(new JMenuItem(new AbstractAction(prop) {

                    public void actionPerformed(ActionEvent arg0) {
                        _filterProp = prop;
                        updatePanel();
                    }
                }));
            }
        }
    }

    public void setHierarchicalTree(TreeNode hierTree) {
        // The tree is only stored; it appears at the next updatePanel.
        _hierTree = hierTree;
    }

    void saveImage() {
        String filename = SubsetAnalyzer.getFilename(OutputUtilities.OperationType.SAVE, _applic.getMainWindow(), _applic.getSettings(), AnalyzerSettings.OUTPUT_FOLDER, "exp.png", "Image types", new String[]{"png", "eps", "jpg"});
        if (filename != null) {
            try {
                // The format comes from the last dot-separated part of the name. "exp.eps" is
                // saved as EPS and any other name as PNG. Save errors are printed rather than
                // rethrown. _internalPanel exists only after updatePanel has built a layout.
                String[] toks = filename.split("\\.");
                if (toks.length > 1 && toks[toks.length - 1].equals("eps")) {
                    _internalPanel.saveImageToFile(filename, 70, DisplayPanel.EPS);
                } else {
                    _internalPanel.saveImageToFile(filename, 70, DisplayPanel.PNG);
                }

            } catch (Exception exp) {
                System.err.println("Error saving...");
                exp.printStackTrace();
            }
        }
    }

    public void updateDendogram() {
        // The left margin adds half a cell width so leaves sit over column centres. A side margin
        // of 20 and a cell width of 10 place leaves at 25, 35, 45 and so on.
        Dimension cubeDim = _smdv.getPrefCubeDim();
        _condsDend.setLeftMargins(_smdv.getSideMargins() + cubeDim.width / 2);
        _condsDend.setLeafSpace(cubeDim.width);
        repaint();
    }

    /** Data matrix viewer listener. */
    protected class SMDVListener implements ActionListener {

        public void actionPerformed(ActionEvent e) {
            // When the viewer reports "VIEWER_RESIZED", the panel is revalidated so the scroll
            // pane picks up the viewer's new preferred size.
            if (e.getActionCommand().equals("VIEWER_RESIZED")) {
                _internalPanel.revalidate();
            }
        }
    }

    public SimpleMatrixDataViewer getViewer() {
        // This is the same viewer the dialog displays, so changes made through it affect the shown
        // matrices directly.
        return _smdv;
    }

    /**
     * Menu action that orders genes by one custom score in one direction; its label joins the
     * score name and the direction.
     */
    protected class SortByScoreAction extends AbstractAction {

        String score = null;
        SortDirection dir = null;

        public SortByScoreAction(String score, SortDirection dir) {
            super(score + "; " + dir);
            this.score = score;
            this.dir = dir;
        }

        public void actionPerformed(ActionEvent arg0) {
            orderGenesByScore(score, dir);
        }
    }
}
