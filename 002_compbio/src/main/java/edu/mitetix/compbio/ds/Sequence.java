/*
 * Wraps a character sequence together with a transcription start position, a coding region and
 * lists of intron and exon ranges, each range an inner SubSeq holding from and to. The checked
 * setters accept a range when from is not above to and it reaches into the sequence at some point,
 * so a range may run past either end. The full constructor stores its arguments without any check.
 */
package edu.mitetix.compbio.ds;

import java.util.ArrayList;

public class Sequence {

	public class SubSeq {
		public int from;
		public int to;
		public SubSeq(int inFrom, int inTo) {
			from = inFrom;
			to = inTo;
		}
	}

	private char[] seqStr;
	private ArrayList exons = new ArrayList();
	private ArrayList introns = new ArrayList();
	private SubSeq cds;
	/**
	 * Defaults to 0 unless set through a constructor or setTSSPos.
	 */
	private int TSSPos;
	
	public Sequence(char[] inSeq) {
		seqStr = inSeq;
	}
	
	/**
	 * The introns and exons lists are kept as given, so the caller's lists and this sequence share
	 * their contents.
	 */
	public Sequence(char[] inSeq, int inTssPos, SubSeq inCds, ArrayList inIntrons, ArrayList inExons) {
		seqStr = inSeq;
		TSSPos = inTssPos;
		cds = inCds; 
		introns = inIntrons;
		exons = inExons;
	}
	
	/**
	 * For a sequence of length 10, the range (-5,3) is accepted because it overlaps 0..9, while
	 * (12,15) and (4,2) are rejected and leave the old region.
	 */
	public boolean setCds(SubSeq inCds) {
		if (inCds.from <= inCds.to && inCds.from < seqStr.length && inCds.to >= 0) {
			cds = inCds;
			return true;
		}
		return false;
	}
	
	public boolean addIntron(SubSeq inIntron) {
		if (inIntron.from <= inIntron.to && inIntron.from < seqStr.length && inIntron.to >= 0) {
			introns.add(inIntron);
			return true;
		}
		return false;
	}
	
	public boolean addExon(SubSeq inExon) {
		if (inExon.from <= inExon.to && inExon.from < seqStr.length && inExon.to >= 0) {
			exons.add(inExon);
			return true;
		}
		return false;
	}
	
	public int getTSSPos( ) {
		return TSSPos;
	}
	
	/**
	 * Unlike the range setters, this one needs the position to lie within 0..length-1.
	 */
	public boolean setTSSPos(int pos) {
		if (pos < 0 || pos >= seqStr.length) 
			return false;
		TSSPos = pos;
		return true;
	}
	
	public int length() {
		return seqStr.length;
	}
	
	public char[] getChars() {
		return seqStr;
	}
	
	public SubSeq getCds() {
		return cds;
	}
	
	public ArrayList getExons() {
		return exons;
	}
	
	public ArrayList getIntrons() {
		return introns;
	}
}
