/*
 * Holds an ordered list of annotation databases and which one is active, plus the enrichment
 * settings: p-value threshold, under-representation flag and multiple-testing correction. Changing
 * the active database, the threshold or the correction notifies the registered listeners through
 * one AnnotationEventHandler. The first two notify on the caller's thread; a correction change
 * notifies on a new thread. The whole list, its flags and the settings round-trip through one
 * binary stream.
 */
package edu.mitetix.compbio.pathway;

import edu.mitetix.compbio.stat.MultipleTestingCorrection;
import edu.mitetix.compbio.util.ProgressManager;

import java.awt.event.ActionEvent;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Set;

import javax.swing.AbstractAction;

public class AnnotationDBManager {

	/**
	 * Index into _dbs; never checked against its size, so getActiveDB on an empty manager throws
	 * IndexOutOfBoundsException.
	 */
	private int _activeID = 0;
	/**
	 * _ignorePvals runs parallel to this list: entry k is the flag of database k, kept aligned
	 * because addDB and readBinary append to both together.
	 */
	private AbstractList<AnnotationDB> _dbs = new ArrayList<AnnotationDB>();
	private AbstractList<Boolean> _ignorePvals = new ArrayList<Boolean>();

	private AnnotationEventHandler _eventHandler = new AnnotationEventHandler();

	private float _pvalThres = 0.05f;
	private boolean _computeUnderRepresentation = false;

	private MultipleTestingCorrection _correction = MultipleTestingCorrection.NO_CORRECTION;


	/**
	 * No duplicate-name check, so lookups by name find only the first database added under a given
	 * name.
	 */
	public void addDB(AnnotationDB db, boolean ignorePvals) {
		_dbs.add(db);
		_ignorePvals.add(ignorePvals);
	}


	public AbstractList<AnnotationDB> getDBs() {
		return _dbs;
	}

	public AnnotationDB getDB(int id) {
		return _dbs.get(id);
	}


	/**
	 * Linear scan returning the first matching index, or -1; with names ["A","B"], "B" gives 1 and
	 * "C" gives -1.
	 */
	public int getDBIndex(String name) {
		for(int k=0; k<_dbs.size(); k++){
			AnnotationDB db = getDB(k);
			if(db.getDBName().equals(name)){
				return k;
			}
		}
		return -1;
	}

	/**
	 * Same scan as getDBIndex, but returns the database itself, or null when no name matches.
	 */
	public AnnotationDB getDB(String name) {
		for(int k=0; k<_dbs.size(); k++){
			AnnotationDB db = getDB(k);
			if(db.getDBName().equals(name)){
				return db;
			}
		}
		return null;
	}

	public boolean ignorePvals(int id) {
		return _ignorePvals.get(id).booleanValue();
	}

	public AbstractList<String> getDBNames() {
		ArrayList<String> outList = new ArrayList<String>();
		for(AnnotationDB db : _dbs){
			outList.add(db.getDBName());
		}
		return outList;
	}

	public int size() {
		return _dbs.size();
	}

	public AnnotationDB getActiveDB(){
		return _dbs.get(_activeID);
	}

	public int getActiveID() {
		return _activeID;
	}

	/**
	 * The id is stored before any use, so an out-of-range id leaves _activeID changed and then
	 * throws inside getActiveDB. Otherwise listeners get the selection event, then
	 * enrichmentsUpdated.
	 */
	public void setActiveDB(int id){
		_activeID = id;
		_eventHandler.annotationDbSelected(getActiveDB());
		_eventHandler.enrichmentsUpdated();
	}
	

	/**
	 * Selects the first database with this name; an unknown name throws IllegalStateException and
	 * leaves the active index unchanged.
	 */
	public void setActiveDB(String name){
		for(int k=0; k<_dbs.size(); k++){
			if(_dbs.get(k).getDBName().equals(name))
			{
				setActiveDB(k);
				return;
			}
		}
		throw new IllegalStateException("Unable to find db "+name);
	}

	
	/**
	 * The label is the name at creation time, but the action selects by index, so reordering _dbs
	 * later makes it select another database.
	 */
	public AbstractAction getSelectionAction(final int id){
		return new AbstractAction(getDB(id).getDBName()) {
			public void actionPerformed(ActionEvent e) {
				setActiveDB(id);
			};
		};
	}


	public void addAnnotationListener(AnnotationListener listener) {
		_eventHandler.addListener(listener);
	}


	public void removeAnnotationListener(AnnotationListener listener) {
		_eventHandler.removeListener(listener);
	}

	public float getPValueThreshold() {
		return _pvalThres;
	}
	
	public boolean getComputeUnderRepresentation(){
		return _computeUnderRepresentation;
	}
	
	public void setComputeUnderRepresentation(boolean flag){
		_computeUnderRepresentation = flag;
	}
	
	public MultipleTestingCorrection getMultipleTestingCorrection(){
		return _correction;
	}

	/** Changes the p-value threshold.
	 * Informs the listeners of the new threshold.
	 * @param newThres The new p-value threshold
	 */
	public void setPValueThreshold(float newThres) {
		_pvalThres = newThres;
		_eventHandler.pvalueThresholdChanged(newThres);
		_eventHandler.enrichmentsUpdated();
	}

	/**
	 * The field changes at once, but listeners hear of it on a separate thread, so this returns
	 * before they run, and they run outside the caller's thread.
	 */
	public void setMultipleTestingCorrection(MultipleTestingCorrection newCorrection) {
		_correction = newCorrection;
		Thread thread = new CorrectionTypeUpdateOperation(newCorrection);
		thread.start();
	}


	/**
	 * Carries its own copy of the correction reference, so a later setter call does not change
	 * what this thread reports.
	 */
	private class CorrectionTypeUpdateOperation extends Thread{
		private MultipleTestingCorrection _correction;

		public CorrectionTypeUpdateOperation(MultipleTestingCorrection correction) {
			_correction = correction;
		}

		public void run() {
			_eventHandler.correctionTypeUpdated(_correction);
			_eventHandler.enrichmentsUpdated();
		}

	}


	public void restrictToGenes(Set<String> ids) {
		for(AnnotationDB db: _dbs){
			db.restrictToGenes(ids);
		}

	}


	/**
	 * Layout: int count, int active index, float threshold, boolean under-representation flag,
	 * then per database a boolean ignore flag, a UTF name and the database's own bytes. Progress
	 * is k/size before each database; with 3 databases it reports 0, 0.333 and 0.667.
	 */
	public void writeBinary(DataOutputStream dos, ProgressManager progMan) throws IOException {
		
		dos.writeInt(_dbs.size());
		dos.writeInt(_activeID);
		
		dos.writeFloat(_pvalThres);
		dos.writeBoolean(_computeUnderRepresentation);
		for(int k=0; k<_dbs.size(); k++){
			progMan.setProgress(k/(float)_dbs.size());
			progMan.setTitle("Writing "+_dbs.get(k).getDBName());
			dos.writeBoolean(_ignorePvals.get(k).booleanValue());
			dos.writeUTF(_dbs.get(k).getDBName());
			_dbs.get(k).writeBinary(dos);			
		}
	}
	


	/**
	 * Reads fields in the exact order writeBinary wrote them. Each database is rebuilt as a
	 * SimpleAnnotationDB under the stored name. The active index is taken as read, and no listener
	 * is notified.
	 */
	public void readBinary(DataInputStream dis, ProgressManager progMan) throws IOException {
		
		// Both lists are replaced before reading, so an IOException midway leaves them holding
		// only the databases read so far.
		_dbs = new ArrayList<AnnotationDB>();
		_ignorePvals = new ArrayList<Boolean>();
		
		int dbSize = dis.readInt();
		
		_activeID = dis.readInt();
		_pvalThres = dis.readFloat();
		_computeUnderRepresentation = dis.readBoolean();
		for(int k=0; k<dbSize; k++){
			progMan.setProgress(k/(float)dbSize);
			boolean ignorePval = dis.readBoolean();
			_ignorePvals.add(ignorePval);
			String name = dis.readUTF();
			progMan.setTitle("Reading "+name);
			SimpleAnnotationDB sadb = new SimpleAnnotationDB(name);
			sadb.readBinary(dis);
			_dbs.add(sadb);
		}		
	}

}
