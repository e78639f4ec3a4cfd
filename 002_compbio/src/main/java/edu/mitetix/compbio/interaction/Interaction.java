/*
 * Models one interaction as a graph edge between two Interactor nodes, carrying a numeric index, a
 * confidence value and a list of evidence records (InteractionSource), each paired with a
 * reference string. The has* and hasOnly* queries scan that evidence list by type, source name,
 * method or PMID. A static counter gives each new instance its index, and setIndex can override it
 * afterwards. Two output formats are supported: a binary record that includes the evidence, and
 * two tab-delimited outputs (one edge row, plus one row per source). readBinary restores the
 * evidence, while readTabDelimited restores only the edge row, so sources from the tab format have
 * to be attached separately.
 */
package edu.mitetix.compbio.interaction;

import edu.mitetix.compbio.med.graph.Edge;
import edu.mitetix.compbio.med.graph.GraphComponent;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class Interaction extends Edge {
    /**
     * Assigned from the shared counter in the constructor and written in the tab-delimited
     * formats; writeBinary does not store it.
     */
    private int _index = 0;
    
    //those two arrayLists should always have same size and respective order of cells.
    private ArrayList<InteractionSource> _sources = new ArrayList<InteractionSource>();
    /**
     * Entry k here is the reference for _sources entry k; addSource and removeSource keep the two
     * lists aligned, but setSource and setSourceRef each change only one side.
     */
    private ArrayList<String> _sourceRefs = new ArrayList<String>();
    
    /**
     * NaN means no confidence was set, and writeTabDelimited then writes the text "NaN".
     */
    private float _confidence = Float.NaN;
    
    /**
     * Shared by every instance and starts at 1, so the constructor never hands out index 0.
     */
    private static int indicesCount = 1;
    public Interaction(String name, Interactor int1, Interactor int2, boolean directed) {
        super(name, int1, int2, directed, "");
        // Post-increment means the first interaction built gets 1, the second gets 2, and so on.
        _index = indicesCount++;
    }
    
    public void setIndex(int index) {
        _index = index;
    }
    
    /**
     * Swaps the endpoints and moves this edge between the endpoints' edge lists; for example A->B
     * becomes B->A, so A loses it from outgoing and gains it as incoming, and B the reverse.
     */
    public void revert() {
        GraphComponent gc1 = super.getFirstGraphComponent();
        GraphComponent gc2 = super.getSecondGraphComponent();
        
        super.setFirstGraphComponent(gc2);
        super.setSecondGraphComponent(gc1);
        
        // gc1 and gc2 still name the old first and second endpoints here, which is why the
        // removals run on the opposite lists from the additions.
        gc1.getOutgoingEdges().remove(this);
        gc1.getIncomingEdges().add(this);
        
        gc2.getIncomingEdges().remove(this);
        gc2.getOutgoingEdges().add(this);
    }
    
    public int sizeSources() {
        return _sources.size();
    }
    
    public float getConfidence() {
        return _confidence;
    }
    
    public void setConfidence(float confidence) {
        _confidence = confidence;
    }
    
    public void removeSources(Collection<InteractionSource> toremove) {
        for (InteractionSource source : toremove)
            removeSource(source);
    }
    
    /**
     * Removes by the position of the first equal source in both lists, so the reference stays
     * aligned; an unknown source is ignored.
     */
    public void removeSource(InteractionSource toremove) {
        int ind = _sources.indexOf(toremove);
        if (ind == -1)
            return;
        _sources.remove(ind);
        _sourceRefs.remove(ind);
    }
    
    public void addSource(InteractionSource source, String sourceRef) {
        // A duplicate source is dropped together with its new reference, so the first reference
        // given for that source is kept.
        if (_sources.contains(source))
            return;
        _sources.add(source);
        _sourceRefs.add(sourceRef);
    }
    
    public int getIndex() {
        return _index;
    }
    
    public void assignData(Object data) {
        super.setUserData(data);
    }
    
    public Interactor getSource() {
        return (Interactor)super.getFirstGraphComponent();
    }
    
    public Interactor getTarget() {
        return (Interactor)super.getSecondGraphComponent();
    }
    
    public boolean hasSource(InteractionSource source) {
        return _sources.contains(source);
    }
    
    /**
     * Returns true if any element of the set is among the sources; a null or empty set gives
     * false.
     */
    public boolean hasSource(Set sources) {
        if (sources == null) {
            return false;
        }
        for (Iterator i = sources.iterator(); i.hasNext();)
            if (_sources.contains(i.next()))
                return true;
        return false;
    }
    
    public boolean hasPMID(String pmid) {
        if (_sources == null)
            return false;
        for (InteractionSource source : _sources) {
            if (source.getPMID().equals(pmid))
                return true;
        }
        return false;
    }
    
    public boolean hasType(InteractionType type) {
        for (Iterator i = _sources.iterator(); i.hasNext();) {
            InteractionSource source = (InteractionSource)i.next();
            if (source.getType().equals(type))
                return true;
        }
        return false;
    }
    
    public boolean hasSource(String source) {
        for (InteractionSource is : _sources) {
            if (is.getSource().equals(source))
                return true;
        }
        return false;
    }
    
    /**
     * An interaction with no sources returns false, so having no evidence never counts as "only"
     * any type; hasOnlySource and hasOnlyMethod follow the same rule.
     */
    public boolean hasOnlyType(InteractionType type) {
        if (_sources.isEmpty())
            return false;
        for (InteractionSource is : _sources) {
            if (!is.getType().equals(type))
                return false;
        }
        return true;
    }
    
    public boolean hasOnlySource(String source) {
        if (_sources.isEmpty())
            return false;
        for (InteractionSource is : _sources) {
            if (!is.getSource().equals(source))
                return false;
        }
        return true;
    }

	public boolean hasOnlyMethod(String method) {
		if (_sources.isEmpty())
			return false;
		for (InteractionSource is : _sources) {
			if (!is.getMethod().equals(method))
				return false;
		}
		return true;
	}

    /**
     * Returns the internal list itself, so changes made through it bypass _sourceRefs.
     */
    public AbstractList<InteractionSource> getSources() {
        return _sources;
    }
    
    public boolean isDirected() {
        // An edge built as undirected still reports directed when any source has type PROTEIN_DNA,
        // and both writers record that result.
        if (super.isDirected() || this.hasType(InteractionType.PROTEIN_DNA))
            return true;
        return false;
    }
    
    public InteractionSource getSource(int count) {
        return _sources.get(count);
    }
    
    public void setSource(int index, InteractionSource source) {
        _sources.set(index, source);
    }
    
    /**
     * Gives the reference of the first equal source, or null if that source is not attached.
     */
    public String getSourceRef(InteractionSource source) {
        int ind = _sources.indexOf(source);
        if (ind == -1)
            return null;
        return _sourceRefs.get(ind);
    }
    
    public String getSourceRef(int ind) {
        return _sourceRefs.get(ind);
    }
    
    public void setSourceRef(int ind, String newRef) {
        _sourceRefs.set(ind, newRef);
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString() {
        return new StringBuilder("Interaction between ").append(super.getFirstGraphComponent().toString()).append(" and ").append(super.getSecondGraphComponent().toString()).toString();
    }
    
    /**
     * Record layout: name, source and target interactor indices, directed flag, confidence, source
     * count, then for each source its index and reference; readBinary reads the fields back in
     * this order.
     */
    public void writeBinary(DataOutputStream dos) throws IOException {
        dos.writeUTF(getName());
        dos.writeInt(getSource().getIndex());
        dos.writeInt(getTarget().getIndex());
        dos.writeBoolean(isDirected());
        dos.writeFloat(getConfidence());
        dos.writeInt(_sources.size());
        for (int k = 0; k < _sources.size(); k++) {
            InteractionSource source = _sources.get(k);
            dos.writeInt(source.getIndex());
            // writeUTF cannot take null, so a missing reference is written as "-", and readBinary
            // reads it back as that literal string.
            if (_sourceRefs.get(k) == null) {
                dos.writeUTF("-");
            } else {
                dos.writeUTF(_sourceRefs.get(k));
            }
        }
    }
    
    /**
     * Reads one line with columns index, first node key, second node key, directed, confidence and
     * an optional name. It returns null at end of input or when a node key is absent from
     * ind2node, and the map is looked up by the raw token strings.
     */
    public static Interaction readTabDelimited(BufferedReader brEdges, Map ind2node) throws IOException {
        String line = brEdges.readLine();
        if (line == null)
            return null;
        String[] toks = line.split("\t");
        
        int ind = Integer.parseInt(toks[0]);
        Interactor int1 = (Interactor)ind2node.get(toks[1]);
        
        if (int1 == null) {
            System.err.println("Error finding " + toks[1] + " in the file");
            return null;
        }
        
        Interactor int2 = (Interactor)ind2node.get(toks[2]);
        if (int2 == null) {
            System.err.println("Error finding " + toks[2] + " in the file");
            return null;
        }
        
        // Boolean.parseBoolean gives false for any text other than "true", ignoring case.
        boolean directed = Boolean.parseBoolean(toks[3]);
        
        float confidence = Float.parseFloat(toks[4]);
        String name = "-";
        if (toks.length > 5)
            name = toks[5];
        
        Interaction e = new Interaction(name, int1, int2, directed);
        // The constructor has already advanced the shared counter; the index from the file then
        // replaces the counter value.
        e.setIndex(ind);
        e.setConfidence(confidence);
        
        return e;
    }
    
    /**
     * Writes one line per source: this interaction's index, the source's index and its reference
     * ("-" when null); write(9) emits a tab character.
     */
    public void writeTabDelimitedInt2Source(BufferedWriter bwInt2Source) throws IOException {
        for (int k = 0; k < _sources.size(); k++) {
            InteractionSource source = _sources.get(k);
            bwInt2Source.write(String.valueOf(_index));
            bwInt2Source.write(9);
            bwInt2Source.write(String.valueOf(source.getIndex()));
            bwInt2Source.write(9);
            if (_sourceRefs.get(k) == null) {
                bwInt2Source.write("-");
            } else {
                bwInt2Source.write(_sourceRefs.get(k));
            }
            bwInt2Source.write('\n');
        }
    }
    
    /**
     * Columns match what readTabDelimited expects, with the endpoint columns holding interactor
     * indices, so the map passed back must be keyed by those index strings.
     */
    public void writeTabDelimited(BufferedWriter bw) throws IOException {
        bw.write(String.valueOf(_index));
        bw.write(9);
        bw.write(String.valueOf(getSource().getIndex()));
        bw.write(9);
        bw.write(String.valueOf(getTarget().getIndex()));
        bw.write(9);
        bw.write(String.valueOf(isDirected()));
        bw.write(9);
        bw.write(String.valueOf(getConfidence()));
        bw.write(9);
        bw.write(String.valueOf(getName()));
        bw.write('\n');
    }
    
    /**
     * Endpoints are resolved through root by index and sources by position in sourceList; the
     * index comes from the counter, not the stream.
     */
    public static Interaction readBinary(InteractionMap root, InteractionSource[] sourceList, DataInputStream dis) throws IOException {
        String name = dis.readUTF();
        
        int ind1 = dis.readInt();
        int ind2 = dis.readInt();
        boolean dir = dis.readBoolean();
        
        Interaction inter = new Interaction(name, root.getInteractor(ind1), root.getInteractor(ind2), dir);
        
        inter.setConfidence(dis.readFloat());
        int sourceCount = dis.readInt();
        for (int k = 0; k < sourceCount; k++) {
            int sourceInd = dis.readInt();
            String sourceRef = dis.readUTF();
            InteractionSource source = sourceList[sourceInd];
            inter.addSource(source, sourceRef);
        }
        
        return inter;
    }
}
