/*
 * Tool window showing the prediction engine configuration panel of the current model frame.
 * adjustToModelFrame replaces the content with that frame's PredictionPanel, or leaves it empty
 * for a null frame, then revalidates and repaints.
 */
package edu.mitetix.compbio.metareg.view.dialog;

import edu.mitetix.compbio.metareg.prediction.config.PredictionPanel;
import edu.mitetix.compbio.metareg.view.ModelFrame;

import java.awt.BorderLayout;
import java.awt.Frame;

public class PredictionToggleDialog extends ToggleDialog {

	public PredictionToggleDialog(Frame owner){
		super(owner, "MetaReg - Prediction engine configuration");
		setSize(800, 340);
	}

	public void adjustToModelFrame(ModelFrame frame){
		getContentPane().removeAll();
		if(frame != null){
			PredictionPanel chPanel = frame.getPredictionPanel();
			getContentPane().add(chPanel,BorderLayout.CENTER);
		}
		validate();
		repaint();

	}

}
