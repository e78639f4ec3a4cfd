package edu.mitetix.compbio.ds;

import java.util.ArrayList;

/**
 * This class represents a series of conditions.
 */
public class Series {

	/**
	 * The name of this series.
	 */	
	private String name;
	/**
	 * The titles of the conditions in this series.
	 */	
	private ArrayList seriesCondTitles = new ArrayList();
	
	public Series(String inName) {
		name = inName;
	}
	 
	/**
	 * Keeps the caller's list itself, so later changes to it affect this series.
	 */
	public Series(String inName, ArrayList inCondTitles) {
		name = inName;
		seriesCondTitles = inCondTitles;
	}
	
	/** Adds a new condition to this series
	 * @param inCond
	 */
	public void addCond(CondData inCond) {
		// Updates both sides: the series records the ID and the condition records the series name.
		// Adding a condition twice stores its ID twice.
		seriesCondTitles.add(inCond.getID());
		inCond.setSeriesName(name);
	}
	
	/** Checks whether a series contains a specified condition
	 * @param inCondTitle
	 */
	public boolean contains(String inCondTitle) {
		return seriesCondTitles.contains(inCondTitle);
	}
	
	/**
	 * @return all the conditions in the series. 
	 */
	public String[] getCondTitles() {
		String[] res = new String[seriesCondTitles.size()];
		for (int i = 0 ; i < res.length ; i++) {
			res[i] = seriesCondTitles.get(i).toString();
		}
		return res;
	}
}
