/*
 * Holds one record of the extended DB: an ID, a position, the middle sequence and its upstream and
 * downstream flanks, each with a getter and an unchecked setter.
 */
package edu.mitetix.compbio.mirna;

import edu.mitetix.compbio.geneorder.GenePositionInfo;

/*
 * Entry record for the extended miRNA DB
 * 99bp upstream and 100bp downstream sequences 
 */

public class ExtendedMiRNASequenceEntry {
	protected String id;
	protected GenePositionInfo pos;
	/**
	 * When built by ExtendedMiRNASequenceDB this is the middle part only, without the flanks.
	 */
	protected String seq;
	protected String upstream;
	protected String downstream;
	
	/**
	 * All three sequences are Strings, so swapping seq, upstream and downstream in a call would
	 * compile yet mix the parts.
	 */
	public ExtendedMiRNASequenceEntry(String id, GenePositionInfo pos,
			String seq, String upstream, String downstream) {
		super();
		this.id = id;
		this.pos = pos;
		this.seq = seq;
		this.upstream = upstream;
		this.downstream = downstream;
	}
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public GenePositionInfo getPos() {
		return pos;
	}
	public void setPos(GenePositionInfo pos) {
		this.pos = pos;
	}
	public String getSeq() {
		return seq;
	}
	public void setSeq(String seq) {
		this.seq = seq;
	}
	public String getUpstream() {
		return upstream;
	}
	public void setUpstream(String upstream) {
		this.upstream = upstream;
	}
	public String getDownstream() {
		return downstream;
	}
	public void setDownstream(String downstream) {
		this.downstream = downstream;
	}
	
	
}
