/*
 * Records every site where one miRNA hits one target as three parallel lists, so index k in
 * positions, score arrays and sequence names describes the same site; it also holds one optional
 * global score. addSite appends to all three lists together. The lists are created on first use,
 * so an instance from the no-argument constructor has null lists until addSite or readBinary fills
 * them. join appends another instance's sites, and the binary methods store the global score,
 * positions and score arrays.
 */
package edu.mitetix.compbio.interaction.mirna;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
   A class for holding information regarding predictions/interactions of miRNAs with their targets
 */
public class MiRNATargetSiteInfo {

	/**
	 * Entry k lines up with entry k of _siteScores and _siteSeqNames.
	 */
	protected ArrayList<Integer> _sitePositions = null;
	protected ArrayList<float[]> _siteScores = null;
	protected ArrayList<String> _siteSeqNames = null;

	/**
	 * NaN means there is no global score, and toString then omits it.
	 */
	protected float _globalScore = Float.NaN;

	
	public MiRNATargetSiteInfo() {};
	
	public MiRNATargetSiteInfo(int pos, float[] scores) {
		this.addSite(pos, scores, null);
	}

	public MiRNATargetSiteInfo(int pos, float[] scores, String seqName) {
		this.addSite(pos, scores, seqName);
	}
	
	/**
	 * Appending to all three lists in one call is what keeps them the same length.
	 */
	public void addSite(int pos, float[] score, String seqName) {
		addSitePosition(pos);
		addSiteScores(score);
		addSeqName(seqName);
	}

	protected void addSitePosition(int pos) {
		if (_sitePositions==null) {
			_sitePositions = new ArrayList<Integer>();
		}
		_sitePositions.add(pos);		
	}
	
	/**
	 * Returns the list itself rather than a copy, or null if no site was ever added.
	 */
	public ArrayList<Integer> getSitePositions() {
		return _sitePositions;
	}
	
	protected void addSiteScores(float[] scores) {
		if (_siteScores==null) {
			_siteScores = new ArrayList<float[]>();
		}
		_siteScores.add(scores);
	}

	protected void addSeqName(String seqName) {
		if (_siteSeqNames==null) {
			_siteSeqNames = new ArrayList<String>();
		}
		_siteSeqNames.add(seqName);
	}
	
	public ArrayList<float[]> getSiteScores() {
		return _siteScores;
	}
	
	public ArrayList<String> getSeqNames() {
		return _siteSeqNames;
	}

	public void setGlobalScore(float score) {
		_globalScore = score;
	}
	
	public float getGlobalScore() {
		return _globalScore;
	}
	
	/**
	 * Appends siteInfo's lists to this instance's lists. Where a list here is still null, it
	 * adopts siteInfo's list object itself, so both instances then share it and later additions
	 * through either one appear in both.
	 */
	public void join(MiRNATargetSiteInfo siteInfo) {
		if (_sitePositions!=null) {
			_sitePositions.addAll(siteInfo.getSitePositions());
		}
		else {
			_sitePositions = siteInfo.getSitePositions();
		}
		if (_siteScores!=null) {
			_siteScores.addAll(siteInfo.getSiteScores());
		}
		else {
			_siteScores = siteInfo.getSiteScores();
		}
		if (_siteSeqNames!=null) {
			_siteSeqNames.addAll(siteInfo.getSeqNames());
		}
		else {
			_siteSeqNames = siteInfo.getSeqNames();
		}
	}

	/**
	 * The layout is the global score, the position count and positions, then the score-array count
	 * and, for each array, its length and floats; readBinary reads the same order.
	 */
	public void writeBinary(DataOutputStream dos) throws IOException {
		dos.writeFloat(_globalScore);
		
		dos.writeInt(_sitePositions.size());
		for (int k=0;k<_sitePositions.size();k++) {
			dos.writeInt(_sitePositions.get(k));
		}

		dos.writeInt(_siteScores.size());
		for (int k=0;k<_siteScores.size();k++) {
			float[] scores = _siteScores.get(k);
			dos.writeInt(scores.length);
			for (int j=0;j<scores.length;j++) {
				dos.writeFloat(scores[j]);
			}
		}		
	}

	/**
	 * Populates itself with the binary data read from the stream 
	 * 
	 * @param dis
	 * @throws IOException
	 */
	public void readBinary(DataInputStream dis) throws IOException {
		// Replaces the positions and scores with fresh lists and leaves _siteSeqNames as it was.
		_globalScore = dis.readFloat();
		
		int sizePositions = dis.readInt();
		_sitePositions = new ArrayList<Integer>();
		for (int k=0;k<sizePositions;k++) {
			_sitePositions.add(dis.readInt());
		}

		_siteScores = new ArrayList<float[]>();
		int sizeScores = dis.readInt();
		for (int k=0;k<sizeScores;k++) {
			int scoreLength = dis.readInt();
			float[] scores = new float[scoreLength];
			for (int j=0;j<scores.length;j++) {
				scores[j]=dis.readFloat();
			}
			_siteScores.add(scores);
		}		
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		if (!Float.isNaN(_globalScore)) {
			sb.append(_globalScore);
			sb.append('|');
		}

		// Prints each site as its position, its score array and ';', after an optional 'global|'
		// prefix. For example, global 2.0 with one site at 120 scored {0.5, 1.0} gives
		// "2.0|120,[0.5, 1.0];". The loop is bounded by the score list and prints no sites when it
		// is null.
		for (int k=0;_siteScores!=null && k<_siteScores.size();k++) {
			sb.append(_sitePositions.get(k));
			sb.append(',');
			sb.append(Arrays.toString(_siteScores.get(k)));
			sb.append(';');
		}
		return sb.toString();
	}

}
