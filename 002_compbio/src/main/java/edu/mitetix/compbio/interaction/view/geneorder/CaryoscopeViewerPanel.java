package edu.mitetix.compbio.interaction.view.geneorder;

import edu.stanford.genomics.caryoscope.Caryoscope;
import edu.stanford.genomics.caryoscope.DatasetPaintScheme;
import edu.stanford.genomics.domain.Dataset;
import edu.stanford.genomics.domain.DefaultGenomeAssay;
import edu.stanford.genomics.domain.GenomeAssay;
import edu.mitetix.compbio.geneorder.SysbioAnnotatedGenome;
import edu.mitetix.compbio.gui.display.DisplayPanel;
import edu.mitetix.compbio.gui.display.ItemMarker;

import java.awt.Color;
import java.util.AbstractList;
import java.util.Set;

import javax.swing.BoxLayout;

/**
 * A display panel for the display of an annotated genome, with a dataset of
 * expression data overlaid.
 */
public class CaryoscopeViewerPanel extends DisplayPanel implements ItemMarker {

    /**
     * Replaced by initComponents on every refresh, so never keep an outside reference to it across
     * a refresh.
     */
    private Caryoscope _caryoscope = null;

    /**
     * Only this scheme type reacts to highlight, resetMarks and setMarkingColor; with any other
     * scheme those calls do nothing.
     */
    private DatasetPaintScheme paintScheme = new GeneMarkingExpValPaintScheme();


    /** Creates a new caryoscope viewer panel */
    public CaryoscopeViewerPanel() {
        initComponents();
    }

    private void initComponents() {
        // Remove the old component first so that a rebuild leaves exactly one caryoscope in the
        // panel.
        if (_caryoscope != null) {
            remove(_caryoscope);
        }
        _caryoscope = new Caryoscope();
        setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));
        this.add(_caryoscope);
    }


    /**
     * Set the annotated genome for the panel. This is a necessary step before
     * the panel can be used for presenting expression data.
     *
     * @param genome Annotated genome model object.
     * @param datasets the currently available datasets.
     */
    public void setAnnotatedGenome(SysbioAnnotatedGenome genome,
            AbstractList<Dataset> datasets) {
        // A fresh assay each call, so datasets from an earlier genome are not carried over.
        DefaultGenomeAssay dga = new DefaultGenomeAssay();

        dga.setGenome(genome);
        dga.getDatasets().addAll(datasets);
        _caryoscope.setModel(dga);
        this._caryoscope.setFeatureTooltipExpression("${Identifier} ; ${Symbol} ; ${Description}");
        _caryoscope.setDatasetPaintScheme(this.paintScheme);
        // With an empty list no dataset is made visible.
        if (datasets.size() > 0) {
            _caryoscope.setVisibleDataset(datasets.get(0));
        }
    }


    /** @return the underlying caryoscope graphical component */
    public Caryoscope getCaryoscope() {
        return this._caryoscope;
    }


    /** Assign up-to-date datasets to the display panel. */
    public void setDatasets(AbstractList<Dataset> datasets) {
        // Replaces the datasets of the model set by setAnnotatedGenome, so that must run first. An
        // empty list clears them and keeps the previous visible dataset.
        _caryoscope.getModel().getDatasets().clear();
        _caryoscope.getModel().getDatasets().addAll(datasets);
        if (datasets.size() > 0) {
            _caryoscope.setVisibleDataset(datasets.get(0));
        }
    }

    @Override
    public int highlight(Set<String> inIDStrs) {
        if (this.paintScheme instanceof GeneMarkingExpValPaintScheme){
            ((GeneMarkingExpValPaintScheme)this.paintScheme).MarkGenes(inIDStrs);
        }
        // Marks only show after the caryoscope is rebuilt with the scheme.
        refreshView();
        // Always -1, whatever was marked.
        return -1;
    }

    /** Rebuild the caryoscope with the current model and visible dataset */
    private void refreshView(){
        if (this._caryoscope == null) return;
        GenomeAssay model = this._caryoscope.getModel();
        // Read before initComponents, which replaces _caryoscope and loses both.
        Dataset visible = this._caryoscope.getVisibleDataset();

        if (model == null) return;

        // Every setting below must be reapplied to the new component, in the same way as
        // setAnnotatedGenome.
        this.initComponents();
        this._caryoscope.setModel(model);
        this._caryoscope.setFeatureTooltipExpression("${Identifier} ; ${Symbol} ; ${Description}");
        this._caryoscope.setDatasetPaintScheme(this.paintScheme);
        if (visible != null) this._caryoscope.setVisibleDataset(visible);
    }

    @Override
    public void resetMarks() {
        // The display is not refreshed here, so cleared marks stay visible until the next
        // highlight.
        if (this.paintScheme instanceof GeneMarkingExpValPaintScheme){
            ((GeneMarkingExpValPaintScheme)this.paintScheme).clearMarks();
        }
    }

    @Override
    public void setMarkingColor(Color inColor) {
        if (this.paintScheme instanceof GeneMarkingExpValPaintScheme){
            ((GeneMarkingExpValPaintScheme)this.paintScheme).setMarkingColor(inColor);
        }
    }

    /**
     * Takes effect only at the next setAnnotatedGenome or highlight.
     */
    public void setPaintScheme(DatasetPaintScheme paintScheme) {
        this.paintScheme = paintScheme;
    }


}
