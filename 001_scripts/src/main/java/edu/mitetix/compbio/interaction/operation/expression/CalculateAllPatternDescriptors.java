/*
 * Computes one pattern descriptor (the type given at construction) for every probe row of the
 * active dataset and stores the results as a new attribute set keyed by probe id. When the user
 * triggers the action, the work runs on a separate thread while a progress dialog is shown. The
 * thread reads the active data and its optional probe converter, fills one attribute set,
 * registers it with the attribute manager, and then hides the dialog.
 */
package edu.mitetix.compbio.interaction.operation.expression;

import edu.mitetix.compbio.attribs.SimpleAttribSet;
import edu.mitetix.compbio.ds.MatrixData;
import edu.mitetix.compbio.expression.MatrixDataAnalyzer;
import edu.mitetix.compbio.expression.PatternDescriptorType;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.view.MainWindow;

import java.awt.event.ActionEvent;
import java.util.Map;

import javax.swing.AbstractAction;

public class CalculateAllPatternDescriptors extends AbstractAction {

	SubsetAnalyzer _applic;
	PatternDescriptorType _desc;
	
	public CalculateAllPatternDescriptors(SubsetAnalyzer sa, PatternDescriptorType desc) {
		super(desc.toString());
		_applic = sa;
		_desc = desc;
		super.putValue(SHORT_DESCRIPTION, "Calculate the descriptors (variance etc.) for all the available probes");
	}
	
	public void actionPerformed( ActionEvent ae ) {
		
		// The calculation runs on its own thread, so the progress dialog can be shown while it
		// works.
		Thread thread = new MyOperation();
		thread.start();
		
		_applic.getMainWindow().showProgressDialog("Computing descriptors...", _applic.getActiveModuleSet().getProgressManager());		
	}


	private class MyOperation extends Thread    {

		public void run() {
			
			MainWindow mw = _applic.getMainWindow();
			String dataName = mw.getActiveData();
			MatrixData data = _applic.getMatrixData(dataName);
						
			// A null map means probe ids are stored unchanged; a non-null map renames each probe
			// before it is stored.
			Map<String, String> conv = _applic.getProbeConverter(dataName);
			
			// The set is named from the data name and the descriptor, so data "d1" with descriptor
			// X gives the set "d1 X".
			SimpleAttribSet attrib = new SimpleAttribSet(dataName + " " +_desc);
			
			for(int k = 0; k < data.sizeProbes(); k++) {
				
				// The descriptor is computed for every row, even rows that are later dropped
				// because their id cannot be converted.
				float val = MatrixDataAnalyzer.calculateDescriptor(_desc, data.getDataRow(k));
				String id = data.getProbeId(k);
				// With a converter, probes without a converted id are skipped
				if(conv != null)
				{
					id = conv.get(id);
					if(id != null) {
						attrib.setAttrib(id, val);	
					}					
				}
				else {
					attrib.setAttrib(id, val);					
				}
			}
			// The set is registered only after every row has been processed, so no partly filled
			// set is ever added.
			_applic.getAttribsManager().addAttribSet(attrib);
			
			_applic.getMainWindow().hideProgressDialog();
			
		}
	}	
}
