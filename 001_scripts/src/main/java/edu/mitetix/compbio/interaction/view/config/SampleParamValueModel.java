/*
 * A combo-box model of the distinct values that one sample parameter takes in a matrix, rebuilt
 * from scratch by updateValues.
 */
package edu.mitetix.compbio.interaction.view.config;

import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;

import java.util.TreeSet;

import javax.swing.DefaultComboBoxModel;

class SampleParamValueModel extends DefaultComboBoxModel
{
	public SampleParamValueModel(ExtendedDataMatrix expData, String serList)
	{
		updateValues(expData, serList);
	}
	
	public void updateValues(ExtendedDataMatrix expData, String serList)
	{
		removeAllElements();
		// The TreeSet drops duplicates and sorts in string order; for values b, a, empty, b it
		// lists a, then b.
		TreeSet<String> vals = new TreeSet<String>();
		
		for (String val : expData.getConditionSeriesList(serList))
		{
			if (val != null && !val.equals(""))
				vals.add(val);
		}
		
		for (String val : vals)
			addElement(val);
	}
}
