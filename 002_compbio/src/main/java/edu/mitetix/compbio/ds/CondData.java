/*
 * A condition entry built from an ID and a description, with an optional series name.
 */
package edu.mitetix.compbio.ds;

public class CondData extends VarData {
	
	private String seriesName;
	
	public CondData(String inIdStr, String inDesc)
	{
		super(inIdStr, inDesc);
	}
	
	public String getSeriesName() {
		return seriesName;
	}
	
	public void setSeriesName(String string) {
		seriesName = string;
	}

}
