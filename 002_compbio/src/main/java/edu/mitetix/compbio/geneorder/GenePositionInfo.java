package edu.mitetix.compbio.geneorder;

/**
 * Class representing positional information for a gene.
 */
public class GenePositionInfo implements Comparable{

	/**
	 * Constructor
	 * @param positionText position text in the form of \\w+:\\d+\\-\\d+
	 * @param orient gene orientation
	 */
	public GenePositionInfo(String positionText, char orient){
		// "chr1:100-200" gives chromosome "chr1", start 100 and end 200. The first '-' in the
		// whole text is used, so a chromosome name containing '-' breaks parsing.
		_chrom = positionText.substring(0, positionText.indexOf(':'));
		_start = Long.parseLong(positionText.substring(positionText.indexOf(':')+1, positionText.indexOf('-')));
		_end = Long.parseLong(positionText.substring(positionText.indexOf('-')+1));
		_orient = orient;
	}
	
	/**
	 * Constructor 2
	 * @param chrom
	 * @param start
	 * @param end
	 * @param orient
	 */
	public GenePositionInfo(String chrom, long start, long end, char orient){
		_chrom = chrom;
		_start = start;
		_end = end;
		_orient = orient;
	}

	public String getChromosome(){
		return _chrom;
	}
	
	public long getStart(){
		return _start;
	}
	
	public long getEnd(){
		return _end;
	}
	
	public char getOrientation(){
		return _orient;
	}
	
	public void setStart(long start){
		_start = start;
	}
	
	public void setEnd(long end){
		_end = end;
	}
	
	public void setOrientation(char orient){
		_orient = orient;
	}
	
	/**
	 * @return the length end - start; the end is excluded
	 */
	public long getLength(){
		return _end - _start;
	}
	
	/**
	 * 5' end: the start on '+', the end for any other orientation.
	 */
	public long get5End(){
		return _orient=='+' ? _start : _end;
	}
	
	/**
	 * 3' end: the end on '+', the start for any other orientation.
	 */
	public long get3End(){
		return _orient=='+' ? _end : _start;
	}
	
	/**
	 * Number of bases shared with the region [start, end), ends excluded; 0 when they are
	 * disjoint or only touch. E.g. 100-200 with 150-300 gives 50. The chromosome is not checked.
	 */
	public long getOverlap(long start, long end){
		long overlap = Math.min(_end, end) - Math.max(_start, start);
		return overlap>0 ? overlap : 0;
	}
	
	/**
	 * Number of bases shared with another position, or 0 when it lies on another chromosome.
	 * Orientation is ignored.
	 */
	public long getOverlap(GenePositionInfo other){
		if (!_chrom.equals(other.getChromosome())){
			return 0;
		}
		return getOverlap(other.getStart(), other.getEnd());
	}
	
	public String getPositionString(){
		return _chrom+":"+_start+"-"+_end;
	}
	
	public String toString(){
		return _chrom+":"+_start+"-"+_end+" ("+_orient+")";
	}
	
	public static GenePositionInfo parse(String input){
		String chrPart = input.split(":")[0];
		// The first three characters of the chromosome part are dropped. "chr7:10-20" gives "7",
		// 10 and 20, and the orientation is always '+'.
		String chr = chrPart.substring(3);
		String posPart = input.split(":")[1];
		long start = Long.parseLong(posPart.split("-")[0]);
		long end = Long.parseLong(posPart.split("-")[1]);
		
		return new GenePositionInfo(chr, start, end, '+');
	}
	
	public boolean equals(Object obj){
		// Expects another GenePositionInfo. Any other argument makes the cast throw, and null
		// throws on field access.
		GenePositionInfo other = (GenePositionInfo)obj;
		if (!_chrom.equals(other._chrom)){
			return false;
		}
		if (_start!=other._start){
			return false;
		}
		if (_end!=other._end){
			return false;
		}
		if (_orient!=other._orient){
			return false;
		}
		return true;
	}

	/**
	 * Orders by chromosome name as text ("10" before "2"), then start, then end. Orientation is
	 * ignored here but not in equals, so positions on opposite strands compare as 0 without being
	 * equal.
	 */
	public int compareTo(Object o) {
		GenePositionInfo other = (GenePositionInfo)o;
		int chromCompare = _chrom.compareTo(other.getChromosome());
		if (chromCompare!=0) return chromCompare;
		if (_start<other.getStart()) return -1;
		if (_start>other.getStart()) return 1;
		if (_end<other.getEnd()) return -1;
		if (_end>other.getEnd()) return 1;
		return 0;
	}
	
	private long _start;
	private long _end;
	private char _orient;
	private String _chrom;
}
