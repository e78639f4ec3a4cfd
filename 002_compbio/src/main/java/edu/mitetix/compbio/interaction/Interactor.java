package edu.mitetix.compbio.interaction;

import edu.mitetix.compbio.med.graph.Node;

import java.awt.Point;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Iterator;

public class Interactor extends Node implements Comparable
{
	protected int _index = 0;
	/**
	 * Shared by every instance and advanced on each construction without locking.
	 */
	public static int indicesCount = 0;
	
	protected String _symbol = "";
	protected String _description = null;	
	protected static Point _defPoint = new Point(0, 0);
	
	// score to use in shortest path of highlighted nodes
	protected float score = 0;
	
	/**
	 * Constructor
	 * 
	 * @param name
	 * @param p
	 */
	public Interactor(String name, Point p) {
		super(name, p, null);
		_index = indicesCount++; 
  }

	
	/**
	 * Setting all fields.
	 * 
	 * @param index
	 * @param name
	 * @param symbol
	 * @param description
	 */
	public Interactor(
		int index,
		String name,
		String symbol,
		String description)
	{
		// Chaining to the two-argument constructor still advances indicesCount, even though the
		// given index then replaces the counter value.
		this(name, _defPoint);
		setSymbol(symbol);
		setDescription(description);
		_index = index; 
  }

	public Interactor(String name)
	{
		this(name, _defPoint);
  }

	/**
	 * Gets the index
	 * @return the index
	 */
	public int getIndex() {
		return _index;
	}
			
	/**
	 * Sets the index
	 * @param index the index to set
	 */
	public void setIndex(int index) {
		_index = index;
	}
	
	/**
	 * Assigns the selected variable
	 * @param data our interactor
	 */
	public void assignData(Object data) {
		// call parent setData method
		super.setUserData(data);
	}
	
	/**
	 * Gets the identifier (same as getName())
	 *
	 * @return if gene identifier (same as getName())
	 */
	public String getIdentifier() {
		return super.getName();
	}	
	
	/**
	 * Sets the identifier (same as setName())
	 * @param name gene identifier (same as getName())
	 */
	public void setIdentifier(String name) {
		super.setName(name);
	}		
	/**
	 * Gets the symbol
	 * @return the symbol
	 */
	public String getSymbol() {
		return _symbol;
	}
	/**
	 * Sets the symbol
	 * @param symbol the symbol to set
	 */
	public void setSymbol(String symbol) {
		_symbol = symbol;
	}	
	
	/**
	 * Sets the description method
	 * @param description the description to set
	 */
	public void setDescription(String description) {
		_description = description;
	}
	/**
	 * Gets the description
	 * @return the description
	 */
	public String getDescription() {
		return _description;
	}		
		
	public String toString() {
		// A null or empty symbol falls back to the name. compareTo orders by this string, so two
		// interactors with equal symbols compare as 0.
		if (_symbol == null || _symbol.equals(""))
			return getName();
		return getSymbol();
	}

	/**
	 * Checks if this is a transcription regulator.<br>
   * Determines this upon existence of outgoing protein-dna edges. Note that 
   * no distinction is made concerning the direction of the interaction.
   * 
   * @return true if this is a transcription regulator
	 */	
	public boolean isTranscriptionRegulator() {

		// Direction is not checked: any connecting edge with PROTEIN_DNA counts. Every edge must
		// be an Interaction, or the cast throws.
		for (Iterator it = getConnectingEdges().iterator(); it.hasNext();)  {
			Interaction edge = (Interaction)it.next();
      if (edge.hasType(InteractionType.PROTEIN_DNA)) {
        return true;
      }
		}
		return false;
	}


  /**
   * returns a copy of this Interactor
   * @return a copy
   */
  public Interactor getCopy() {
    // The copy keeps this index rather than taking a new one. Only index, identifier, symbol,
    // description and location are set on it.
    Interactor newN = new Interactor(getIndex(), getIdentifier(), getSymbol(), getDescription());
    newN.setLocation(getLocation());
    return newN;
  }

  public int compareTo(Object other) {
    return toString().compareTo(((Interactor)other).toString());
  }

    
	/**
	 * The field order must match readBinary. An empty symbol is written as the name and an empty
	 * description as "-".
	 */
	public void writeBinary(DataOutputStream dos) throws IOException {
		dos.writeInt(_index);
		String name = getName();
		dos.writeUTF(name == null ? "-" : name);		
		dos.writeUTF(_symbol == null || _symbol.equals("") ? name : _symbol);
		dos.writeUTF(_description == null || _description.equals("") ? "-" : _description);
	}
	
	/**
	 * A line needs at least three columns, and the description defaults to "" when the fourth is
	 * absent. The writer emits "-" for an empty description, so a round trip yields "-".
	 */
	public static Interactor readTabDelimited(BufferedReader br) throws IOException
	{
		String line = br.readLine();
		if (line == null) return null;
		// parse line
		String[] toks = line.split("\t");
		int ind = Integer.parseInt(toks[0]);
		String identifier = toks[1];		
		String symbol = toks[2];		
		String desc = "";
		if (toks.length > 3)
			desc = toks[3];
		// set fields
		Interactor n = new Interactor(ind, identifier, symbol, desc);		
		// return
		return n;		
	}
	
	public void writeTabDelimited(BufferedWriter bw) throws IOException {
		bw.write(String.valueOf(_index));
		bw.write('\t');
		String name = getName();
		bw.write(name == null ? "-" : name);
		bw.write('\t');
		bw.write(_symbol == null || _symbol.equals("") ? name : _symbol);
		bw.write('\t');
		bw.write(_description == null || _description.equals("") ? "-" : _description);
		bw.write('\n');		
	}
  
  public void setScore(float f) {
    score = f;
  }
  
  public float getScore() {
    return score;
  }
	
	/**
	 * Reads the four fields in writeBinary order. The index comes from the stream, not from
	 * indicesCount.
	 */
	public static Interactor readBinary(DataInputStream dis) throws IOException
	{
		int index = dis.readInt();
		String name = dis.readUTF();		
		String symbol = dis.readUTF();
		String description = dis.readUTF();
		return new Interactor(index, name, symbol, description);
	}	
	
}
