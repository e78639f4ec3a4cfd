/*
 * Non-modal dialog that lists, for each module in a module set, the enrichment categories whose
 * p-value passes a threshold, one table row per module and category. A combo box limits the rows
 * to one module or all of them, and a spinner sets the p-value cutoff. Each change updates
 * _filterIS or _filterPVal, then calls updateContents, which rebuilds _contents and pushes it into
 * the table. The column layout depends on the enrichment type: ANNOTATION and PRIMA rows carry
 * expected counts and enrichment ratios, while other types carry only counts. A label tracks the
 * selected row count, and the table can be written out as a statistics table or as LaTeX.
 */
package edu.mitetix.compbio.interaction.view.annot;

import edu.mitetix.compbio.gui.display.SortableTablePanel;
import edu.mitetix.compbio.gui.events.TableRowSelectionListener;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.PromoterData;
import edu.mitetix.compbio.pathway.AnnotationDBManager;
import edu.mitetix.compbio.pathway.EnrichmentResult;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.FormattedDouble;
import edu.mitetix.compbio.util.OutputUtilities;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class EnrichmentSummary extends JDialog
{
    /**
     * Ten titles matching the ten-element rows built for ANNOTATION and PRIMA in updateContents;
     * reordering one requires reordering the other.
     */
    private static final String[] _annotHeaders = {"Subset", "Size", "Front", "Category", "Total category", "Expected", "In subset", "Enrichment", "P-Value", "Genes"};
    /**
     * Seven titles matching the seven-element rows built in the last branch of updateContents.
     */
    private static final String[] _nonHeaders = {"Subset", "Size", "Front", "Category", "In subset", "P-Value", "Genes"};
    
    JComboBox _cmbFilter = null;                
    JSpinner _spnPVal = null;    
    JLabel _lblSummary = null;
    
    ModuleSet _sa;
    Module.EnrichmentType _type;
    
    /**
     * Null means no module filter; otherwise only the module that is this exact object, compared
     * by reference, contributes rows.
     */
    Module _filterIS = null;
    /**
     * Categories with a p-value above this are dropped and one exactly equal to it is kept. It
     * starts at the spinner's initial value, so the first table matches the control.
     */
    double _filterPVal = 0.05;
    
    SortableTablePanel _tablePanel = null;
    /**
     * Replaced by a new array on each updateContents call; updateSummary takes its length as the
     * total.
     */
    Object[][] _contents = null;
    
    AnnotationDBManager _paths = null;                
    /**
     * Only the ANNOTATION and PRIMA branches use it; its size is the denominator of the expected
     * count.
     */
    Collection<String> _bgSet = null;
    /** Creates a new instance of EnrichmentSummary */
    public EnrichmentSummary(Frame owner, ModuleSet sa, Module.EnrichmentType enrichType, AnnotationDBManager paths, Collection<String> bgSet)
    {
        super(owner, "Enrichment Summary", false);
        this._type = enrichType;
        this._sa = sa;
        this._paths = paths;
        this._bgSet = bgSet;
        // initComponents creates _tablePanel, so this call must come before the header setting.
        initComponents();          
        _tablePanel.getTable().getTableHeader().setReorderingAllowed(false);
        setSize(500,400);
        setLocation(150,150);   
    }
    
    private void initComponents()
    {                        
        // Slot 0 is the all-modules entry, so combo index k+1 stands for module k, and the item
        // listener subtracts 1 to map back.
        String[] setNames = new String[_sa.size() + 1]; 
        setNames[0] = "All Subsets";
        for (int k = 0; k < _sa.size(); k++)
            setNames[k+1] = _sa.getSubset(k).getTitle(); 

        _cmbFilter = new JComboBox(setNames);															
        _cmbFilter.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e)
            {
                // Item listeners also fire for the item being deselected; reacting only to
                // SELECTED rebuilds the table once per change instead of twice.
                if (e.getStateChange() != ItemEvent.SELECTED) return;
                if (_cmbFilter.getSelectedIndex() == 0) _filterIS = null;
                else  _filterIS = _sa.getSubset(_cmbFilter.getSelectedIndex() - 1);                
                updateContents();
            }});
        _cmbFilter.setMaximumSize(new Dimension(200, 30));
        
        // Starts at 0.05, ranges from 0 to 1 and steps by 0.0001.
        _spnPVal = new JSpinner(new SpinnerNumberModel(0.05, 0,1, 0.0001));
        _spnPVal.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent e)
            {
                _filterPVal = ((Number)_spnPVal.getValue()).doubleValue();
                updateContents();
            }
        });
        _spnPVal.setMaximumSize(new Dimension(50, 30));
        
        Box topBox = new Box(BoxLayout.LINE_AXIS);
        JLabel lblSubset = new JLabel("Subset:");
        lblSubset.setForeground(Color.BLUE);
        JLabel lblPValue = new JLabel("PValue:");
        lblPValue.setForeground(Color.BLUE);
        topBox.add(lblSubset);
        topBox.add(Box.createHorizontalStrut(5));
        topBox.add(_cmbFilter);
        topBox.add(Box.createHorizontalStrut(5));
        topBox.add(lblPValue);
        topBox.add(Box.createHorizontalStrut(5));
        topBox.add(_spnPVal);
        
        _lblSummary = new JLabel();
        _lblSummary.setMaximumSize(new Dimension(300, 20));
        _lblSummary.setForeground(Color.MAGENTA);
        
        // Runs before _tablePanel exists, so updateContents only fills _contents here and its
        // final null check skips setData; the panel is then built from that array.
        updateContents();
        
        // Declared final so the Save and Latex actions can capture it; the same array names the
        // columns on screen and in written files.
        final String[] headers = (_type.equals(Module.EnrichmentType.ANNOTATION) || _type.equals(Module.EnrichmentType.PRIMA)) ? _annotHeaders : _nonHeaders;
        _tablePanel = new SortableTablePanel(headers, _contents, null, 0, true);
        _tablePanel.addRowSelectionListener(new TableRowSelectionListener()
                        {public void SelectionChanged(Object[][] selectedSegment, JTable source) {updateSummary();} });
        
        Box boxButtons = new Box(BoxLayout.LINE_AXIS);
        JButton btnClose = new JButton(new AbstractAction("Close", new ImageIcon(getClass().getResource("/images/Delete.png")))
        {public void actionPerformed(ActionEvent e){dispose();}});
        btnClose.setMaximumSize(new Dimension(100, 30));
        boxButtons.add(btnClose);
        
        JButton btnSave = new JButton(new AbstractAction("Save", new ImageIcon(getClass().getResource("/images/Save24.gif")))
        {
            public void actionPerformed(ActionEvent e)
            {
                // A null filename ends the action without writing anything.
                String filename = OutputUtilities.getFilename(_tablePanel.getTable());
                if (filename == null) return;
                // Writes the panel's current data rather than _contents, with the displayed
                // headers.
                OutputUtilities.writeStatTable(filename, _tablePanel.getData(), null, Arrays.asList(headers));
            }
        });
        btnSave.setMaximumSize(new Dimension(100, 30));
        boxButtons.add(btnSave);
        
        JButton btnLatex = new JButton(new AbstractAction("Latex", new ImageIcon(getClass().getResource("/images/Save24.gif")))
        {
            public void actionPerformed(ActionEvent e)
            {
                String filename = OutputUtilities.getFilename(_tablePanel.getTable());
                if (filename == null) return;
                OutputUtilities.writeLatexTable(filename, _tablePanel.getData(), null, Arrays.asList(headers));
            }
        });
        btnLatex.setMaximumSize(new Dimension(100, 30));
        boxButtons.add(btnLatex);
        
        getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.PAGE_AXIS));
        getContentPane().add(topBox);
        getContentPane().add(_tablePanel);
        getContentPane().add(_lblSummary);
        getContentPane().add(boxButtons);
        
        // Sets the label once at start; after that, the row selection listener refreshes it.
        updateSummary();
    }
    
    void updateSummary()
    {
        // The total is the number of rows left after the module and p-value filters, not the
        // number of all categories.
        int total = _contents.length;
        int selected = _tablePanel.getTable().getSelectedRowCount();
        this._lblSummary.setText(selected + " selected out of " + total + " total");
    }            
    
    /**
     * Rebuilds _contents with one row per category of each module's enrichment result whose
     * p-value is at most the spinner's threshold. Only the module chosen in the combo is kept, or
     * every module when "All Subsets" is chosen. Modules without results for _type add no rows.
     */
    void updateContents()
    {                
        AbstractList<Object[]> rows = new ArrayList<Object[]>();

        for (int setK = 0; setK < _sa.size(); setK++)
        {
            Module module = _sa.getSubset(setK);

            if ((_filterIS != null) && (_filterIS != module)) continue;

            EnrichmentResult enrich = module.getEnrichmentData(_type);
            if (enrich != null)
                for (int catK = 0; catK < enrich.sizeCategories(); catK++)
                {
                    String category = enrich.getCategory(catK);       
                    double pval = enrich.getPValue(catK);
                    if (pval > _filterPVal) continue;

                    // Each category that passes the filter needs a gene set; a null throws out of
                    // the rebuild before _contents is replaced, so the table keeps its previous
                    // rows.
                    Set<String> geneSet = enrich.getGeneIds(category);
                    if (geneSet == null)
                        throw new IllegalStateException("Something wrong in the promoter data");                        

                    ArrayList<String> genes = new ArrayList<String>(geneSet);
                    // Sorted by gene ID, so the Genes column lists symbols in the order of their
                    // IDs, not alphabetically by symbol.
                    Collections.sort(genes);

                    int genesInSet = 0;
                    String sGenes = "";
                    if (genes != null)
                    {
                        genesInSet = genes.size();
                        StringBuffer sGenesBuilder = new StringBuffer();
                        for (String gene : genes)
                        {
                            // Each ID is shown as its interactor's symbol when the module's
                            // interaction map knows it, and as the raw ID otherwise.
                            Interactor interactor = module.getInteractionMap().getInteractor(gene);
                            if (interactor != null)
                                sGenesBuilder.append(interactor.getSymbol());
                            else sGenesBuilder.append(gene);
                            sGenesBuilder.append(',');
                        }
                        // Drops the trailing comma, so IDs a and b become a,b; the length check
                        // keeps deleteCharAt from getting index -1 when there are no genes.
                        if (sGenesBuilder.length() > 0)
                            sGenesBuilder.deleteCharAt(sGenesBuilder.length() - 1);
                        sGenes = sGenesBuilder.toString();
                    }

                    Object[] line = null;
                    if (_type.equals(Module.EnrichmentType.ANNOTATION))
                    {
                        // Category size counted only within the background, looked up by name in
                        // the manager's active database, which therefore must contain this
                        // category.
                        int totalSize = CollectionUtil.sizeOverlap(_paths.getActiveDB().getAnnotationSet(category).getGeneIds(), _bgSet);
                        // Module size restricted to nodes in the background.
                        int effectiveSize = module.getNodes(_bgSet).size();
                        // Expected overlap is category size times module size over background
                        // size. For example, 50 and 20 with a background of 1000 give 1.0, and 4
                        // genes in the subset give an enrichment of 4.0. The double cast avoids
                        // integer division, so an empty background yields Infinity or NaN instead
                        // of throwing.
                        double expected = ((double)totalSize*effectiveSize)/_bgSet.size();
                        double enrichment = genesInSet / expected;
                        // Element order must follow _annotHeaders; the Front column comes from
                        // sizeWithProperty with "Nodes with data".
                        line = new Object[] {module.getTitle(), module.size(), module.sizeWithProperty("Nodes with data"), category,totalSize, expected, new Integer(genesInSet), enrichment, new FormattedDouble(pval), sGenes};
                    }
                    else if (_type.equals(Module.EnrichmentType.PRIMA))
                    {
                        // The cast through Object skips the compiler's type check, so a PRIMA
                        // result that is not PromoterData fails here with a ClassCastException.
                        PromoterData promo = (PromoterData)(Object)enrich;
                        // getSetCounts must return at least two counts per category; index 1 is
                        // used as the category total and index 0 as the effective size.
                        int totalSize = promo.getSetCounts(catK)[1];
                        int effectiveSize = promo.getSetCounts(catK)[0];
                        double expected = ((double)totalSize*effectiveSize)/_bgSet.size();
                                
                        double enrichment = effectiveSize / expected;
                        line = new Object[] {module.getTitle(), module.size(), module.sizeWithProperty("Nodes with data"), category,totalSize, expected, new Integer(genesInSet), enrichment, new FormattedDouble(pval), sGenes};
                    }
                    else
                        line = new Object[] {module.getTitle(), module.size(), module.sizeWithProperty("Nodes with data"), category, genesInSet, new FormattedDouble(pval), sGenes};
                    rows.add(line);

                }
        }
        
        this._contents = new Object[rows.size()][];
        rows.toArray(this._contents);
        
        // Only skipped during the first call from initComponents, before the panel exists.
        if (this._tablePanel != null)
            _tablePanel.setData(_contents);
    }
                        
}
