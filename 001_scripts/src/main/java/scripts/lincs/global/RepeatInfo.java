/*
 * Holds one repeat's genomic position with its name, class and family labels, plus a relative
 * strand that starts at 0 and is set by callers; getGroup picks which label serves as a grouping
 * key.
 */
package scripts.lincs.global;

import edu.mitetix.compbio.geneorder.GenePositionInfo;

public class RepeatInfo {

	GenePositionInfo pos = null;
	private String repName = null;
	String repClass = null;
	String repFamily = null;

	@Override
	public String toString() {
		return repName + "|" + pos.getPositionString();
	}

	public RepeatInfo(GenePositionInfo pos, String repName, String repClass, String repFamily) {
		this.pos = pos;
		this.repName = repName;
		this.repClass = repClass;
		this.repFamily = repFamily;
		relativeStrand = 0;
	}

	public String getGroup(LincRNARepeatAnalysis.RepeatGrouping type) {
		switch (type) {
		case NAME:
			return repName;
		case FAMILY:
			return repFamily;
		case CLASS:
			return repClass;
		// Any grouping not handled above gives a null key.
		default:
			return null;
		}
	}

	/**
	 * The copy shares the same position object, and its relative strand is reset to 0 by the
	 * constructor.
	 */
	public RepeatInfo getCopy() {
		return new RepeatInfo(pos, repName, repClass, repFamily);
	}

	public int getRelativeStrand() {
		return relativeStrand;
	}

	public void setRelativeStrand(int relativeStrand) {
		this.relativeStrand = relativeStrand;
	}

	public char getOrientation() {
		return pos.getOrientation();
	}

	public GenePositionInfo getPosition() {
		return pos;
	}

	public String getChr() {
		return pos.getChromosome();        
	}	

	public long getStart() {
		return pos.getStart();
	}

	public long getEnd() {
		return pos.getEnd();
	}

	public String getRepName() {
		return repName;
	}


	public String getRepFamily() {
		return repFamily;
	}	

	public String getRepClass() {
		return repClass;
	}
	private int relativeStrand;

	public long getLength() {
		return pos.getLength();
	}

}
