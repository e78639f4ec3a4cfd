/*
 * Opens a standalone window with a Caryoscope chromosome display of the budding yeast genome. main
 * loads gene features from an uncompressed SGD features table, wraps the genome in a
 * DefaultGenomeAssay as the viewer's model, and shows a single dataset that covers all genes.
 */
package edu.mitetix.compbio.interaction.view.geneorder;

import edu.stanford.genomics.caryoscope.Caryoscope;
import edu.stanford.genomics.domain.DefaultGenomeAssay;
import edu.mitetix.compbio.genedb.SimpleGeneDB;
import edu.mitetix.compbio.geneorder.SysbioAnnotatedGenome;
import edu.mitetix.compbio.geneorder.TrivialDataset;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.IOException;

import javax.swing.JFrame;

public class CaryoscopeViewerFrame extends JFrame 
{
//====================================================================================================================
// members
private Caryoscope   _caryoscope = null;
//====================================================================================================================
public CaryoscopeViewerFrame() 
{
	super("Chromosome viewer");
	initComponents();
}
//====================================================================================================================
private void initComponents()
{
	// The Caryoscope is created once and fills the content pane; main reaches it through this
	// private field, which it can do because it is in the same class.
	_caryoscope = new Caryoscope();
	getContentPane().add(_caryoscope);
}
//====================================================================================================================
	public static final void main(String[] args) throws IOException 
	{
		SysbioAnnotatedGenome go = new SysbioAnnotatedGenome(TaxonomyUniverse.getSaccharomycesCerevisiae(),
				new SimpleGeneDB(TaxonomyUniverse.getSaccharomycesCerevisiae()));
		// The path is relative, so it resolves against the directory the program is started from.
		go.readSGDFeatures("gagadata/annotation/sce/SGD_features.tab", 
				OutputUtilities.CompressionType.UNCOMPRESSED);
		CaryoscopeViewerFrame frame = new CaryoscopeViewerFrame();
		DefaultGenomeAssay dga = new DefaultGenomeAssay();
		dga.setGenome(go);
		// The assay and the dataset both refer to the same genome object go.
		frame._caryoscope.setModel(dga);
		frame._caryoscope.setVisibleDataset(new TrivialDataset("All genes", go));
		frame.setSize(600, 400);
		frame.setVisible(true);
	}
//====================================================================================================================
}
