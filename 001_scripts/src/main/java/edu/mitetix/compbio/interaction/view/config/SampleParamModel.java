/*
 * A combo-box model listing the sample parameters that
 * AbstractConfigurationPanel.getProperSampleParameters returns for a matrix; updateValues clears
 * and refills it so the same model can follow another matrix.
 */
package edu.mitetix.compbio.interaction.view.config;

import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;

import javax.swing.DefaultComboBoxModel;

class SampleParamModel extends DefaultComboBoxModel
{
	//This is a model for the combo box
	public SampleParamModel(ExtendedDataMatrix expData)
	{
		updateValues(expData);
	}
	
	public void updateValues(ExtendedDataMatrix expData)
	{
		removeAllElements();

		for (String ser : AbstractConfigurationPanel.getProperSampleParameters(expData))
		{
			addElement(ser);
		}	
	}

}
