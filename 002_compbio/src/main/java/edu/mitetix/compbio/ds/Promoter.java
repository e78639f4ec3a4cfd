package edu.mitetix.compbio.ds;

import java.util.ArrayList;

/**
 * The promoter region of a gene, with the transcription factor binding sites (TFBSs) found in it.
 * Positions are relative to the TSS, so a region of -200 to 200 spans 200 bp on each side.
 */
public class Promoter {

	private String geneId;
	private String symbol;
	private int startPos;
	private int endPos;
	private Sequence seq;
	/**
	 * The position of the sequence's first character.
	 */
	private int seqStartPos;

	/**
	 * The sites as parallel lists; a site's end and name sit at the same index as its start.
	 */
	private ArrayList<Integer> tfbsStarts = new ArrayList<Integer>();
	private ArrayList<Integer> tfbsEnds = new ArrayList<Integer>();
	private ArrayList<String> tfbsNames = new ArrayList<String>();

	public Promoter(String inGeneId, Sequence inSeq, int inStartPos, int inEndPos) {
		geneId = inGeneId;
		seq = inSeq;
		seqStartPos = inStartPos;
		startPos = inStartPos;
		endPos = inEndPos;
	}

	public String getGeneId() {
		return geneId;
	}

	public String getSymbol() {
		return symbol;
	}

	public void setSymbol(String inSymbol) {
		symbol = inSymbol;
	}

	public int getStartPos() {
		return startPos;
	}

	public int getEndPos() {
		return endPos;
	}

	public Sequence getSeq() {
		return seq;
	}

	/**
	 * @param inSeq the sequence of the promoter
	 * @param inSeqStartPos the position of the sequence's first character
	 */
	public void setSeq(Sequence inSeq, int inSeqStartPos) {
		seq = inSeq;
		seqStartPos = inSeqStartPos;
	}

	/** Adds a binding site spanning from to to.
	 * @param inCheckBounds when true, a site that is not inside the promoter region is rejected
	 * @return false if the site was rejected: its end is before its start, or it is out of bounds
	 */
	public boolean addTFBS(int from, int to, String name, boolean inCheckBounds) {
		if (to < from) return false;
		if (inCheckBounds && (from < startPos || to > endPos)) return false;

		tfbsStarts.add(from);
		tfbsEnds.add(to);
		tfbsNames.add(name);
		return true;
	}

	public int getNumOfTFBSs() {
		return tfbsStarts.size();
	}

	public int getTFBSStartPos(int ind) {
		return tfbsStarts.get(ind);
	}

	public int getTFBSEndPos(int ind) {
		return tfbsEnds.get(ind);
	}

	public String getTFBSName(int ind) {
		return tfbsNames.get(ind);
	}

	/**
	 * @return the names of the factors with sites in this promoter, each once, in order of their
	 * first site
	 */
	public ArrayList<String> getTFBSNames() {
		ArrayList<String> res = new ArrayList<String>();
		for (String name : tfbsNames) {
			if (!res.contains(name))
				res.add(name);
		}
		return res;
	}
}
