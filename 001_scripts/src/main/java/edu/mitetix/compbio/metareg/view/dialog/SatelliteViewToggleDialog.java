package edu.mitetix.compbio.metareg.view.dialog;

import edu.mitetix.compbio.metareg.Application;
import edu.mitetix.compbio.metareg.view.AppSatelliteView;
import edu.mitetix.compbio.metareg.view.ModelFrame;

import java.awt.BorderLayout;
import java.awt.Frame;

/**
 * "Bird's Eye" view: a satellite view of the selected model's graph.
 */
public class SatelliteViewToggleDialog
		extends ToggleDialog {

	private AppSatelliteView _view;

	public SatelliteViewToggleDialog(Frame owner, Application applic) {
		super(owner, "MetaReg - Bird's Eye View");
		_view = new AppSatelliteView(applic);
		getContentPane().add(_view, BorderLayout.CENTER);
		setSize(250, 250);
	}

	/**
	 * Points the view at the frame's model. A null frame leaves the view empty.
	 */
	public void adjustToModelFrame(ModelFrame frame) {
		_view.setPathway(frame == null ? null : frame.getModel());
	}
}
