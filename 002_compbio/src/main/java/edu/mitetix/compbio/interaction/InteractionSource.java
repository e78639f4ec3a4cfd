package edu.mitetix.compbio.interaction;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Identity is the composed "source:sourceID" string. Equality, ordering and toString all use it,
 * while _index is only a serial number carried through I/O.
 */
public class InteractionSource implements Comparable
{
	/** serial number */
	protected int _index;	
	/** source, for example BIND */
	protected String _source;
	/** method, for example Y2H */
	protected String _method;
	/** reference, for example 10555115 (pubMed id) */
	protected String _reference;
	/** interaction type */
	protected InteractionType _type;
	/** comment, for example pheromone response pathway */
	protected String _comment;
	/** source PublicationMedID */
	protected String _pmid;
	/** sourceID */
	protected String _sourceID;
	/** source identifier */
	protected String _sourceIdentifier;

	/** default constructor */ 
	private InteractionSource() {		
	}	
	
	public InteractionSource(
		String source, 
		String sourceID,
		InteractionType type, 
		String method, 
		String reference,
		String comment,
		String pmid)
	{
		_source = source;
		_sourceID = sourceID;		
		_type = type;
		_reference = reference;
		_method = method;
		_comment = comment;
		_pmid = pmid;
		// The identifier is built once here. setSource and setSourceID do not recompute it, so
		// equals, compareTo and toString keep the values given at construction.
		_sourceIdentifier = _source + ":" + _sourceID; 
	}
	
	public String getIdentifier() {
		return _sourceIdentifier;
	}
	
	/**
	 * A null string field is written as "-", and a null type as UNKNOWN, so the record layout is
	 * the same whichever fields are set. InteractionMap writes its sources with this method. The
	 * type is stored as its numeric index, not its name.
	 */
	public void writeBinary(DataOutputStream dos) throws IOException {
		dos.writeInt(_index);
		dos.writeUTF(_source != null ? _source : "-");
		dos.writeUTF(_sourceID != null ? _sourceID : "-");
		dos.writeUTF(_method != null ? _method : "-");
		dos.writeUTF(_reference != null ? _reference : "-");
		dos.writeUTF(_comment != null ? _comment : "-");
		dos.writeInt((_type != null ? _type : InteractionType.UNKNOWN).getIndex());
		dos.writeUTF(_pmid != null ? _pmid : "-");		
	}
	
	/**
	 * Column order is index, source, sourceID, type display name, method, reference, comment,
	 * pmid. This is the order readTabDelimited expects. A null source becomes an empty column and
	 * a null pmid becomes "-".
	 */
	public void writeTabDelimited(BufferedWriter bw) throws IOException {
		bw.write(String.valueOf(_index));
		bw.write('\t');
		if (_source == null) {
			bw.write("");
		} else {
			bw.write(_source);
		}
		bw.write('\t');		
		bw.write(_sourceID);
		bw.write('\t');
		// The type goes out as its display name. On reading, InteractionType.parseString maps it
		// back, and any name missing from its table is read as UNKNOWN.
		bw.write(_type.toString());
		bw.write('\t');
		bw.write(_method);
		bw.write('\t');
		bw.write(_reference);
		bw.write('\t');
		bw.write(_comment);
		bw.write('\t');
		if (_pmid == null) {
			bw.write("-");
		} else {
			bw.write(_pmid);
		}
		bw.write('\n');		
	}
	
	/**
	 * Returns null at end of input. A line needs at least six tab-separated columns. Missing
	 * comment and pmid columns default to "-", and a non-numeric first column throws
	 * NumberFormatException.
	 */
	public static InteractionSource readTabDelimited(BufferedReader br) throws IOException
	{
		String line = br.readLine();
		if (line == null) return null;
		// parse line
		String[] toks = line.split("\t");
		int ind = Integer.parseInt(toks[0]);
		String source = toks[1];
		String sourceID = toks[2];
		InteractionType type = InteractionType.parseString(toks[3]);
		if (type == null) {
			System.err.println("Unrecognized interaction type " + toks[3]);
			type = InteractionType.UNKNOWN;
		}
		String method = toks[4];
		String reference = toks[5];
		String comment = "-";
		if (toks.length > 6)
			comment = toks[6];
		String pmid = "-";
		if (toks.length > 7)
			pmid = toks[7];
		// set fields
		InteractionSource is = new InteractionSource(
			source, sourceID, type, method, reference, comment, pmid);
		is.setIndex(ind);		
		// return
		return is;		
	}
	
	public static InteractionSource readBinary(DataInputStream dis) throws IOException
	{
		InteractionSource is = new InteractionSource();
		// Fields are read in the order writeBinary writes them, with every field assumed present.
		is._index = dis.readInt();
		is._source = dis.readUTF();
		is._sourceID = dis.readUTF();
		is._method = dis.readUTF();
		is._reference = dis.readUTF();
		is._comment = dis.readUTF();
		// An index with no matching constant yields UNKNOWN.
		is._type = InteractionType.valueOf(dis.readInt());
		is._pmid = dis.readUTF();
		is._sourceIdentifier = is._source + ":" + is._sourceID;
		return is;		
	}
	
	/**
	 * Gets the type
	 * 
	 * @return the type
	 */
	public InteractionType getType() {
		return _type;
	}
	/**
	 * Sets the type
	 * @param type the type to set
	 */
	public void setType(InteractionType type) {
		_type = type;
	}
	public String getSource() {
		return _source;
	}
	public void setSource(String source) {
		_source = source;
	}
	public void setSourceID(String sourceID) {
		_sourceID = sourceID;
	}
	public String getSourceID() {
		return _sourceID;
	}
	public String getReference() {
		return _reference;
	}
	public void setReference(String ref) {
		_reference = ref;
	}
	public String getMethod() {
		return _method;
	}	
	public void setMethod(String method) {
		_method = method;
	}	
	public String getComment() {
		return _comment;
	}
	/**
	 * @param pathway the pathway to set
	 */
	public void setComment(String pathway) {
		_comment = pathway;
	}	
	/**
	 * Gets the pmid
	 * @return the pmid
	 */
	public String getPMID() {
		return _pmid;
	}
	/**
	 * Sets the pmid
	 * @param pmid the pmid to set
	 */
	public void setPMID(String pmid) {
		_pmid = pmid;
	}
		
	/**
	 * The argument must be an InteractionSource, or the cast throws ClassCastException.
	 */
	public boolean equals(Object arg)
	{
		InteractionSource o = (InteractionSource)arg;
		return _sourceIdentifier.equals(o._sourceIdentifier);
	}		
	
	public int hashCode()
	{
		return _sourceIdentifier.hashCode();
	}
	
	/**
	 * Orders lexicographically by identifier, so a source named "BIND" sorts before "DIP" whatever
	 * the IDs.
	 */
	public int compareTo(Object obj)
	{
		InteractionSource is = (InteractionSource)obj;
		return getIdentifier().compareTo(is.getIdentifier());
	}

	public void setIndex(int index) {
		_index = index;
	}
	
	public int getIndex() {
		return _index;
	}
	
	public String toString() {
		return _sourceIdentifier; 
	}	
}
