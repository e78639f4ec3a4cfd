/*
 * Represents one node of an ontology graph: an ID, name, namespace, definition and alternate IDs,
 * plus links to parent and child terms labelled by relationship type, a p value and a use count.
 * Links go both ways through addChild and addParent, which are independent calls, so callers keep
 * the two maps in step. Recursive walks over the child map collect leaves, descendants, unused
 * terms or terms at a fixed depth, and computeWangScores pushes scores upward through the parents.
 * Equality, hashing and ordering rest only on the ID, compared without case. writeBinary and
 * readBinary store a term with its children as integer indexes, and the caller relinks them.
 */
package edu.mitetix.compbio.annot;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

// A single term in the ontology.
public class OntologyTerm implements Comparable {

	/**
	 * Labels stored as the values of the parent and child maps; computeWangScores can weight only
	 * IS_A and PART_OF.
	 */
	public static enum RelationshipType {
		IS_A, PART_OF, UNKNOWN
	};

	private String _id;
	private String _name = "";
	private String _namespace = "";
	private String _def = ""; // the GO term's definition
	/**
	 * Keys are the linked terms, so linking the same term twice keeps only the latest
	 * relationship; both maps hash terms by case-insensitive ID.
	 */
	private Map<OntologyTerm, RelationshipType> _children = new HashMap();
	private Map<OntologyTerm, RelationshipType> _parents = new HashMap();
	/**
	 * The similarity classes treat the common ancestor with the lowest p as the most specific one;
	 * the value is also written into the binary form.
	 */
	private float _p = 0;
	private int _useCount = 0;
	/**
	 * Written as the term's pointer in the binary format and used by the similarity classes as an
	 * array index, so it must lie below the ontology's term count.
	 */
	private int _index = 0;

	private HashSet<String> _altIds = new HashSet();

	public int getUseCount() {
		return (_useCount);
	}

	public void setUseCount(int count) {
		_useCount = count;
	}

	public OntologyTerm(String namespace) {
		_id = "";
		_name = "";
		_namespace = namespace;
	}

	public OntologyTerm(String id, String name, String namespace) {
		_id = id;
		_name = name;
		_namespace = namespace;
	}

	public void setID(String id) {
		_id = id;
	}

	public String getID() {
		return _id;
	}

	public void setName(String name) {
		_name = name;
	}

	public String getName() {
		return _name;
	}

	public void setNameSpace(String namespace) {
		_namespace = namespace;
	}

	public String getNameSpace() {
		return _namespace;
	}

	public void addAltId(String id) {
		_altIds.add(id);
	}

	public Set<String> getAltIds() {
		return _altIds;
	}

	public void setDefinition(String def) {
		_def = def;
	}

	public String getDefinition() {
		return _def;
	}

	public Set<OntologyTerm> getChildren() {
		return _children.keySet();
	}

	public boolean isLeaf() {
		return _children.isEmpty();
	}

	public boolean isRoot() {
		return _parents.isEmpty();
	}

	public Set<OntologyTerm> getParents() {
		return _parents.keySet();
	}

	public void addChild(OntologyTerm term, RelationshipType relation) {
		_children.put(term, relation);
	}

	public void addParent(OntologyTerm node, RelationshipType relation) {
		_parents.put(node, relation);
	}

	public boolean equals(Object obj) {
		OntologyTerm term = (OntologyTerm) obj;
		return _id.equalsIgnoreCase(term._id);
	}

	public int hashCode() {
		int h = 0;
		for (int i = 0; i < _id.length(); i++) {
			// Folds each character through upper then lower case, the same comparison
			// equalsIgnoreCase makes, so IDs that differ only in case hash alike and the maps stay
			// consistent with equals.
			h = 31 * h + Character.toLowerCase(Character.toUpperCase(_id.charAt(i)));
		}
		return h;
	}

	public int compareTo(Object obj) {
		OntologyTerm node = (OntologyTerm) obj;
		return (_id.compareToIgnoreCase(node._id));
	}

	public String toString() {
		return (_name + ";p:" + _p);
	}

	public void setP(float p) {
		_p = p;
	}

	public float getP() {
		return _p;
	}

	// insert leaf descendants of this term into given set
	public void getLeaves(Set<OntologyTerm> leaves) {
		// A term with no children counts as its own leaf.
		if (isLeaf()) {
			leaves.add(this);
		} else {
			for (OntologyTerm child : _children.keySet()) {
				child.getLeaves(leaves);
			}
		}
	}

	// insert descendants of this term into given set
	public void getDescendants(Collection<OntologyTerm> descendants) {
		// Excludes this term itself; a Set receives a term reached by several paths once, while a
		// List receives it once per path.
		for (OntologyTerm child : _children.keySet()) {
			child.getSubtreeTerms(descendants);
		}
	}

	// insert this term and all its descendants in the subtree rooted at this
	// term
	// into the input set
	public void getSubtreeTerms(Collection<OntologyTerm> terms) {
		// Adds before recursing, so a List receives the terms in pre-order.
		terms.add(this);
		for (OntologyTerm child : _children.keySet()) {
			child.getSubtreeTerms(terms);
		}
	}

	public void getUnusedTerms(Collection<OntologyTerm> terms) {
		// Tests this term, then every descendant; a term reached by several paths can be added to
		// a List more than once.
		if (getUseCount() == 0) {
			terms.add(this);
		}
		for (OntologyTerm child : _children.keySet()) {
			child.getUnusedTerms(terms);
		}
	}

	public void writeBinary(DataOutputStream dos) throws IOException {
		dos.writeInt(_index); // used as a pointer
		dos.writeUTF(_id);
		// An empty or null name is stored as "-", and readBinary keeps "-" as the name.
		if ((_name == null) || (_name.equals(""))) {
			dos.writeUTF("-");
		} else {
			dos.writeUTF(_name);
		}
		dos.writeUTF(_namespace);
		dos.writeUTF(_def == null ? "" : _def);
		dos.writeFloat(_p);
		dos.writeInt(_useCount);
		// Only child links are written, as indexes; parents and alternate IDs are not stored.
		dos.writeInt(_children.size());
		for (OntologyTerm child : _children.keySet()) {
			dos.writeInt(child.getIndex());
		}
	}

	/**
	 * Fields must be read in the order writeBinary wrote them; the returned array holds the child
	 * indexes, which the caller maps back to terms once all terms are read, since no links are
	 * restored here.
	 */
	public int[] readBinary(DataInputStream dis) throws IOException {
		_index = dis.readInt();
		_id = dis.readUTF();
		_name = dis.readUTF();
		_namespace = dis.readUTF();
		_def = dis.readUTF();
		_p = dis.readFloat();
		_useCount = dis.readInt();
		int childCount = dis.readInt();
		int[] out = new int[childCount];
		for (int k = 0; k < out.length; k++) {
			out[k] = dis.readInt();
		}
		return (out);
	}

	public int getIndex() {
		return _index;
	}

	public void setIndex(int index) {
		_index = index;
	}

	// get this nodes descendants down to a pre-specified level
	public void getDescendantsByLevel(int level, Collection<OntologyTerm> outTerms) {
		// Level 0 yields this term, level 1 its children, and so on; a branch that ends before the
		// level is reached adds nothing, and so does a negative level.
		if (level == 0) {
			outTerms.add(this);
		}
		else {
			for (OntologyTerm child : _children.keySet()) {
				child.getDescendantsByLevel(level - 1, outTerms);
			}
		}
	}
	
	public RelationshipType getParentRelationsip(OntologyTerm parent) {
		// Returns null when the given term is not a parent.
		return _parents.get(parent);
	}
	
	public void computeWangScores(Map<OntologyTerm,Float> scores, float isaScore, float partofScore) {
		// A term scores the largest child score times that child's relationship weight: children
		// at 1.0 via IS_A and 0.9 via PART_OF, with weights 0.8 and 0.6, give max(0.8, 0.54) =
		// 0.8. A term with no children scores 0.
		float max = 0;
		for (OntologyTerm child : _children.keySet()) {
			// The term is revisited through the parent loop once the missing child has been
			// scored.
			if (!scores.containsKey(child)) { // can't compute term's score unless
				                              // we have all children's scores
				return;
			}
			float childScore = scores.get(child);
			if (_children.get(child).equals(OntologyTerm.RelationshipType.IS_A)) {
				childScore *= isaScore;
			}
			else if (_children.get(child).equals(OntologyTerm.RelationshipType.PART_OF)) {
				childScore *= partofScore;
			}
			else {
				// An UNKNOWN relationship has no weight.
				throw new IllegalStateException("Can't compute Wang scores: relationship types not specified");
			}
			if (childScore > max) {
				max = childScore;
			}
		}
		scores.put(this, max);
		// now compute the scores for the parents
		for (OntologyTerm parent : this.getParents()) {
			parent.computeWangScores(scores, isaScore, partofScore);
		}
	}

}
