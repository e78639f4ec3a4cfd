/*
 * Keeps an ordered list of gene sets, looked up by index or name, along with attribute containers
 * that attach named boolean attributes to each set. It also relays change events. Once it has a
 * listener, it registers itself on every set that reports changes, and dataChanged re-fires the
 * event to its own listeners. addChangeListener covers the sets already present when the first
 * listener arrives, and addSet covers sets added after that, so every reporting set is hooked in
 * whatever order the calls come.
 */
package edu.mitetix.compbio.ds;

import edu.mitetix.compbio.events.DataChangeEvent;
import edu.mitetix.compbio.events.DataListener;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

public class SimpleGeneSetsContainer extends ChangeReportingData implements GeneSetsContainer, DataListener {

	private String name;
	private ArrayList<GeneSet> sets = new ArrayList<GeneSet>();

	/**
	 * Each entry is a GeneSetsAttributesContainer built by addAttClass, in the order the classes
	 * were added.
	 */
	private ArrayList allSetsAttributeContainers = new ArrayList();
	
	public SimpleGeneSetsContainer(String inName) {
		name = inName;
	}

	/**
	 * Needs one row of flags per set, in set order, with one column per attribute name; only the
	 * first row's width is checked. For example, 3 sets and 2 names need a 3x2 array, and any
	 * other shape returns with nothing added.
	 */
	public void addAttClass(String inName, ExperimentalDataType inType, String[] inAttNames, boolean[][] inAttData) {
		if (inAttData == null || inAttData.length != sets.size() || 
				(inAttData.length > 0 && inAttData[0].length != inAttNames.length)) return;
		
		GeneSetsAttributesContainer attContainer = new GeneSetsAttributesContainer(inName, inType);
		allSetsAttributeContainers.add(attContainer);
		
		for (int i = 0 ; i < inAttNames.length ; i++) {
			attContainer.addAtt(inAttNames[i]);
		}
		
		for (int i = 0 ; i < inAttData.length ; i++) {
			GeneSet set_i = getSet(i);
			for (int j = 0 ; j < inAttData[i].length ; j++) {
				attContainer.setAtt(inAttNames[j], set_i, inAttData[i][j]);
			}
		}
	}
	
	/**
	 * A set added before any listener exists is not registered here; the first addChangeListener
	 * call registers it instead.
	 */
	public void addSet(GeneSet inSet) {
		sets.add(inSet);
		if (countChangeListeners() > 0 && inSet instanceof ChangeReportingData)
			((ChangeReportingData) inSet).addChangeListener(this);
	}

	public GeneSet getSet(int inInd) {
		return sets.get(inInd);
	}

	/**
	 * Returns the first set whose name equals inName, or null; a null inName throws.
	 */
	public GeneSet getSet(String inName) {
		for (GeneSet next : sets) {
			if (inName.equals(next.getName())) {
				return next;
			}
		}
		return null;
	}

	public int countSets() {
		return sets.size();
	}

	public String getName() {
		return name;
	}

	/**
	 * @return the allSetsAttributeContainers
	 */
	public ArrayList getAllSetsAttributeContainers() {
		return allSetsAttributeContainers;
	}

	/**
	 * Set indices come back in ascending order. If a gene is in sets 0 and 2 of three, the result
	 * is {0,2}.
	 */
	public int[] getSetsOf(String inGeneId) {
		ArrayList resSets = new ArrayList();
		Iterator iter = sets.iterator();
		int i = 0;
		while (iter.hasNext()) {
			GeneSet set_i = (GeneSet)iter.next();
			if (set_i.getGeneIds().contains(inGeneId))
				resSets.add(new Integer(i));
			i++;
		}
		int[] res = new int[resSets.size()];
		for (int i1 = 0 ; i1 < res.length ; i1++) {
			res[i1] = ((Integer) resSets.get(i1)).intValue();
		}
		return res;
	}

	/** Writes each gene ID with the name of its set to a file.
	 * @param inFileName
	 */
	public boolean writeToFile(String inFileName) {
		// Writes one line per gene, "id<TAB>setName", grouped by set order, so a gene in two sets
		// appears twice. Any exception gives false, and the writer is closed in every case.
		FileWriter out = null;
		try {
			File res = new File(inFileName);
			out = new FileWriter(res);
			int numOfSets = countSets();
			for (int i = 0 ; i < numOfSets ; i++) {
				GeneSet set_i = getSet(i);
				AbstractList geneIDs = set_i.getGeneIds();
				int size = geneIDs.size();
				for (int j = 0 ; j < size ; j++)
					out.write(geneIDs.get(j).toString() + "\t" + set_i.getName() + "\n");
			}
			
			out.flush();
			out.close();

			return true;
		} catch (IOException ioe) {
			ioe.printStackTrace();
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			OutputUtilities.closeQuietly(out);
		}
	}
	
	/** Checks whether at least one of the gene sets in this container contains
	 * genes in the specified IDs.
	 * @param inAllIDs
	 * @return
	 */
	public boolean geneIDsMatch(Set inAllIDs) {
		// Every set must be a GeneList, or the cast throws. The method returns true at the first
		// set that matches.
		int numOfSets = countSets();
		for (int i = 0 ; i < numOfSets ; i++) {
			GeneList nextSet = (GeneList)sets.get(i);
			if (nextSet.geneIDsMatch(inAllIDs)) return true;
		}
		return false;
	}

	/**
	 * The index of the first set with this name, or -1. A null name throws.
	 */
	public int getSetInd(String inName) {
		Iterator iter = sets.iterator();
		int i = 0;
		while (iter.hasNext()) {
			GeneSet set_i = (GeneSet)iter.next();
			if (inName.equals(set_i.getName())) return i;
			i++;
		}
		return -1;
	}

	/** This is from DataListener, we simply refire this event.
	 * @see edu.mitetix.compbio.events.DataListener#dataChanged(edu.mitetix.compbio.events.DataChangeEvent)
	 */
	public void dataChanged(DataChangeEvent inEvent) {
		// Reaches here from any set this container registered on, and passes the change on to this
		// container's listeners.
		fireDataChanged();
	}

	/**
	 * Registration on the sets happens only for the first listener, so that each set gets this
	 * container added once.
	 */
	public void addChangeListener(DataListener listener) {
		if (countChangeListeners() == 0) {
			Iterator iter = sets.iterator();
			while (iter.hasNext()) {
				GeneSet nextSet = (GeneSet)iter.next();
				if (nextSet instanceof ChangeReportingData)
					((ChangeReportingData) nextSet).addChangeListener(this);
			}
		}
		super.addChangeListener(listener);
	}
}
