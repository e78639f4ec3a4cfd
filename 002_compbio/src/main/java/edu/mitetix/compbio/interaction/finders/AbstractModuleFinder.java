package edu.mitetix.compbio.interaction.finders;

import edu.mitetix.compbio.algorithm.SimilarityAnalysis;
import edu.mitetix.compbio.ds.MatrixData;
import edu.mitetix.compbio.interaction.AnnotatedInteractorSet;
import edu.mitetix.compbio.interaction.AnnotatedInteractorSetList;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.finders.filter.ModuleFilter;
import edu.mitetix.compbio.util.ProgressManager;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * The Class AbstractModuleFinder.
 */
public abstract class AbstractModuleFinder implements ModuleFinder {

	/** The init time. */
	protected long initTime = 0;

	/** The stop time. */
	protected long stopTime = 0;

	/** The temp time. */
	protected long tempTime = 0; // ms.

	protected String errMsg;

	/** The found modules. */
	protected AnnotatedInteractorSetList<AnnotatedInteractorSet> _sa;

	/** The _name. */
	protected String _name = "noname";

	/** The _filters. */
	protected AbstractList<ModuleFilter> _filters = new ArrayList<ModuleFilter>();

	/** The prog man. */
	protected ProgressManager progMan = new ProgressManager(true);

	/** The _aux map. */
	protected InteractionMap _auxMap = null;

	public String getErrorMessage() {
		return errMsg;
	}

	/**
	 * Sets the auxillary map.
	 * 
	 * @param auxMap
	 *            the new auxillary map
	 */
	public void setAuxillaryMap(InteractionMap auxMap) {
		this._auxMap = auxMap;
	}

	/**
	 * Sets the progress manager.
	 * 
	 * @param progMan
	 *            the new progress manager
	 */
	public void setProgressManager(ProgressManager progMan) {
		this.progMan = progMan;
	}

	/**
	 * Instantiates a new abstract module finder.
	 * 
	 * @param name
	 *            the name
	 */
	public AbstractModuleFinder(String name) {
		this._name = name;
	}

	/**
	 * Sets the name.
	 * 
	 * @param name
	 *            the new name
	 */
	public void setName(String name) {
		this._name = name;
	}

	/**
	 * Gets the name.
	 * 
	 * @return the name
	 */
	public String getName() {
		return _name;
	}

	/**
	 * Stays null until a subclass's doFind assigns it, so callers must run findModules first.
	 */
	public AnnotatedInteractorSetList<AnnotatedInteractorSet> getModules() {
		return _sa;
	}

	/**
	 * Adds the filter.
	 * 
	 * @param filter
	 *            the filter
	 */
	public void addFilter(ModuleFilter filter) {
		_filters.add(filter);
	}

	/**
	 * Clear filters.
	 */
	public void clearFilters() {
		_filters.clear();
	}

	/**
	 * Gets the filters.
	 * 
	 * @return the filters
	 */
	@SuppressWarnings("unchecked")
	public AbstractList getFilters() {
		return _filters;
	}

	/* (non-Javadoc)
	 * @see edu.mitetix.compbio.interaction.finders.ModuleFinder#getRunningTime()
	 */
	public long getRunningTime() {
		// Both times start at 0, so this reports 0 before the first run. After a run it covers
		// doFind plus filtering, in milliseconds.
		return stopTime - initTime;
	}

	/**
	 * Do filter.
	 */
	protected void doFilter() {
		progMan.setTitle("Filtering subsets...");
		// Filters run in the order they were added, each on the same _sa list. doFind must have
		// set _sa before this point.
		for (ModuleFilter filter : _filters) {
			filter.filter(_sa);
		}
	}

	/**
	 * Perform any action for this module finder.
	 * 
	 * @param im
	 *            the interaction map
	 * @param simAna
	 *            the extented similarity analysis
	 * @param data
	 */
	public void findModules(InteractionMap im,
			SimilarityAnalysis simAna, MatrixData data) {
		System.out.println("*(*)*(*) Starting " + _name + " (*)*(*)*");
		progMan.setTitle("Seeking modules...");
		// The timer starts after the title is set and stops after doFilter, so filtering counts
		// toward getRunningTime.
		startTimer();
		doFind(im, simAna, data);
		doFilter();
		stopTimer();
	}

	protected void startTempTimer() {
		tempTime = Calendar.getInstance().getTimeInMillis();
	}

	/**
	 * This does not reset tempTime, so repeated calls all measure from the last startTempTimer
	 * call.
	 */
	public long stopTempTimer() {
		return Calendar.getInstance().getTimeInMillis() - tempTime;
	}

	/**
	 * Start timer.
	 */
	public void startTimer() {
		initTime = Calendar.getInstance().getTimeInMillis();
	}

	/**
	 * Stop timer.
	 */
	public void stopTimer() {
		stopTime = Calendar.getInstance().getTimeInMillis();
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return getName();
	}

	/**
	 * Update progress.
	 * 
	 * @param frac
	 *            the frac
	 */
	protected void updateProgress(float frac) {
		progMan.setProgress(frac);
	}

	/**
	 * Update progress string.
	 * 
	 * @param str
	 *            the str
	 */
	protected void updateProgressString(String str) {
		progMan.setTitle(str);
	}

	/**
	 * Do find - do the specific module finding.
	 * 
	 * @param im
	 *            the interaction map
	 * @param simAna
	 *            the similarity analysis
	 * @param data
	 *            the data
	 */
	protected abstract void doFind(InteractionMap im,
			SimilarityAnalysis simAna, MatrixData data);

}
