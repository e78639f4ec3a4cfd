package edu.mitetix.compbio.sequence;

/**
 * A basic sequence for FASTA files. 
 * The identifier of each sequence is of the form <some ID>|<some alias>. 
 */
public class BasicSequence {

	/** The identifier */
	private String _header;
	
	/** The sequence */
	private String _seq;
	
	/** The short identifier (<some alias>)*/
	private String _short;
	
	/**
	 * Creates a new sequence based on an identifier and a sequence. 
	 *
	 * @param header  the identifier 
	 * @param seq     the sequence
	 */
	public BasicSequence(String header, String seq) {
		_header = header;
		_seq = seq;
		// The alias is derived from the header, here and whenever the header is set.
		updateShort();
	}
	
	/**
	 * @return  the identifier 
	 */
	public String getHeader() {
		return _header;
	}
	
	/**
	 * Sets the identifier. 
	 *
	 * @param header  the identifier
	 */
	public void getHeader(String header) {
		_header = header; 
		updateShort();
	}
	
	/**
	 * @return the sequence
	 */
	public String getSeq() {
		return _seq;		
	}
	
	/**
	 * Updates the short header field
	 */
	private void updateShort() {
		// The alias is whatever follows the last '|'. For example, "gi|42|abc" gives "abc", a
		// header with no '|' is used whole, and a trailing '|' gives "".
		int pos = _header.lastIndexOf('|');
		if (pos == -1)
			_short = _header;
		else {
			_short = _header.substring(pos + 1);
		}
	}
	
	/**
	 * Changes the sequence. 
	 *
	 * @param seq  the new sequence
	 */
	public void setSeq(String seq) {
		_seq = seq;
	}
	
	/**
	 * @return  the seq size (length)
	 */
	public int sizeSeq() {
		return _seq.length();
	}
	
	/**
	 * @return the short ID (<some alias>)
	 */
	public String getShortHeader() {
		return _short;
	}

	@Override
	public String toString() {
		return getShortHeader();
	}

}
