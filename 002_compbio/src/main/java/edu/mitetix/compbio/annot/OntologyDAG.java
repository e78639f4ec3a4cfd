package edu.mitetix.compbio.annot;

import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class OntologyDAG {

	private HashMap<String, OntologyTerm> _ontologyTermNodes;
	private HashSet<OntologyTerm> _nodes;
	private HashSet<OntologyTerm> _roots;
	private String _name;
	private int _missing_parents_and_children_num;
	private int _obsolete_terms_num;
	
	
	public OntologyDAG() {
		_ontologyTermNodes = new HashMap<String, OntologyTerm>();
		_nodes = new HashSet<OntologyTerm>();
		_roots = new HashSet<OntologyTerm>();
		_missing_parents_and_children_num = 0;
		_obsolete_terms_num = 0;
	}

	public OntologyDAG(String name) {
		_ontologyTermNodes = new HashMap<String, OntologyTerm>();
		_nodes = new HashSet<OntologyTerm>();
		_roots = new HashSet<OntologyTerm>();
		_name = name;
		_missing_parents_and_children_num = 0;
		_obsolete_terms_num = 0;
	}
	
	/**
	 * Get the IDs (including alternative IDs) of all the terms in the DAG
	 * @return the set of term IDs
	 */
	public Set<String> getTermNames(){
		return _ontologyTermNodes.keySet();
	}
	
	/**
	 * set the name of the ontology
	 * @param name
	 */
	public void setName(String name){
		_name = name;
	}
	
	/*
	 * Add a term to the DAG, indexed by its ID and alternative IDs. Root terms are also recorded as roots.
	 */
	
	public void addTerm(OntologyTerm term){
		
		// Alternative IDs map to the same term object, so getTermNames can be larger than
		// sizeTerms. Re-adding an ID replaces the earlier mapping.
		_ontologyTermNodes.put(term.getID(), term);
		for(String altId : term.getAltIds()){
			_ontologyTermNodes.put(altId, term);
		}
		_nodes.add(term);
		if(term.isRoot()){
			_roots.add(term);
		}
	}
	
	public OntologyTerm getTerm(String id){
		return _ontologyTermNodes.get(id);
	}
	/**
	 * Linear scan with exact, case-sensitive name matching.
	 */
	public OntologyTerm getTermByName(String id){
		for(OntologyTerm term : _nodes){
			if(term.getName().equals(id)){
				return term;
			}
		}
		return null;
	}
	
	public boolean containsTerm(String id){
		return _ontologyTermNodes.containsKey(id);
	}
	
	
	
	
  /**
   * Searches the roots only, matching by name and ignoring case.
   */
  public OntologyTerm getRoot(String id){
	  for(OntologyTerm t: _roots){
		  if(t.getName().equalsIgnoreCase(id)){
			  return t;
		  }
	  }
	  return null;
	  
  }
  /**
   * Returns the live set; changes made through it bypass the ID index.
   */
  public Collection<OntologyTerm> getTerms(){
	  return _nodes;
  }
  
  /**
   * Keeps only the given root. Every term reachable from any other root is removed, including
   * terms that are also reachable from the kept root.
   */
  public void restrictRoots(OntologyTerm term){
	 Iterator<OntologyTerm> i = _roots.iterator();
     while(i.hasNext()){
    	 OntologyTerm root = i.next();
    	 if(root.equals(term)){
    		 continue;
    	 }
    	 else{
    		 // remove this root's subtree
    		 HashSet<OntologyTerm> toremove = new HashSet<OntologyTerm>();
    		 root.getSubtreeTerms(toremove);
    		 for(OntologyTerm t: toremove){
    			 _ontologyTermNodes.remove(t.getID());
    			 for(String altID : t.getAltIds()){
    				 _ontologyTermNodes.remove(altID);
    			 }
    			 _nodes.remove(t);
    		 }	 
    		 i.remove();
    	 }
     }
  }
  
  /**
   * Adds a parent-child link from parent node a node that already exists in the DAG to a child node that already exists in the DAG
   * @param parent
   * @param child
   * @param relation
   * @return if any of the nodes don't exist in the DAG, returns false
   */
  public boolean addLink(OntologyTerm parent, OntologyTerm child, OntologyTerm.RelationshipType relation){
	  // Only the IDs are checked, not whether the indexed object is the same instance as the
	  // argument.
	  if(! _ontologyTermNodes.containsKey(child.getID())){
		  return false;
	  }
	  if(!_ontologyTermNodes.containsKey(parent.getID())){
		  return false;
	  }
	  parent.addChild(child, relation);
	  child.addParent(parent, relation);
	  _roots.remove(child);
	  return true;
	  
  }
  
  
  public int sizeTerms(){
	  return _nodes.size();
  }
  
  /**
   * Neither term is included in its own ancestor set, so if t1 is an ancestor of t2, t1 is not
   * returned. s1 is a fresh set, so retainAll leaves the terms' parent sets untouched.
   */
  public Set<OntologyTerm> getCommonAncestors(OntologyTerm t1, OntologyTerm t2){
	Set<OntologyTerm> s1 = getAncestors(t1);
	Set<OntologyTerm> s2 = getAncestors(t2);
	s1.retainAll(s2);
	return s1;
  }
  
  /**
   * Walks upward level by level. Terms already collected are skipped, so an ancestor reached by
   * several paths is expanded only once. A term with no parents yields an empty set.
   */
  public Set<OntologyTerm> getAncestors(OntologyTerm term){
	  Set<OntologyTerm> outSet = new HashSet<OntologyTerm>();
	  Set<OntologyTerm> level = term.getParents();
	  Set<OntologyTerm> nextlevel = new HashSet<OntologyTerm>();
	  do{
		  for(OntologyTerm t: level){
			  if(outSet.contains(t)){
				  continue;
			  }
			  nextlevel.addAll(t.getParents());
			  outSet.add(t);
		  }
		  
		  level = nextlevel;
		  nextlevel = new HashSet<OntologyTerm>();
	  }while(! level.isEmpty());
	  return outSet;
  }
  
  /**
   * Leaves shared by several roots appear once, in the TreeSet's ordering.
   */
  public Set<OntologyTerm> getLeaves(){
	  TreeSet<OntologyTerm> outSet = new TreeSet<OntologyTerm>();
	  for(OntologyTerm r: _roots){
		  r.getLeaves(outSet);
	  }
	  return outSet;
  }
  
  /**
   * This method finds all terms in the ontology that have no use count (not used to describe any gene) and removes them from every node in the DAG and ontologyTerm nodes if the term has no use count (no gene is located there)
   * @return the number of removed terms
   */
  public int removeUnusedTerms(){
	  int orgCount = _nodes.size();
	  ArrayList<OntologyTerm> roots2remove = new ArrayList<OntologyTerm>();
	  Iterator<OntologyTerm> i = _roots.iterator();
	  while(i.hasNext()){
		  OntologyTerm root = i.next();
		  Collection<OntologyTerm> subtree = new TreeSet<OntologyTerm>();
		  root.getUnusedTerms(subtree);
		  for(OntologyTerm u: subtree){
			  // remove it from it's parents children lists
			  for(OntologyTerm parent : u.getParents()){
				  parent.getChildren().remove(u);
			  }
			  _ontologyTermNodes.remove(u.getID());
			  for(String altID : u.getAltIds()){
				  _ontologyTermNodes.remove(altID);
			  }
			  _nodes.remove(u);
		  }
		  if(root.getUseCount() == 0){
			  i.remove();
		  }
	  }
	  
	  _roots.removeAll(roots2remove);  
	  
	  // Renumbers the indices so they stay contiguous after removal.
	  reindexTerms();
	  
	  return orgCount-_nodes.size();
	  
  }
  
  public void reindexTerms(){
	  int count = 0;
	  for(OntologyTerm term : _nodes){
		  term.setIndex(count++);
	  }
  }
  
  /**
   * writes the ontology to binary format
   * @param bw
   * @throws IOException
   */
  public void writeBinary(DataOutputStream bw) throws IOException{
	  // Indices are renumbered 0..n-1 in the same set order used for writing, so the child
	  // positions written by each term match the list order that readBinary rebuilds.
	  reindexTerms();
	  bw.writeUTF(_name);
	  bw.writeInt(_nodes.size());
	  int written = 0;
	  for(OntologyTerm term: _nodes){
		  term.writeBinary(bw);
		  written++;
	  }
	  bw.flush();
  }
  
  /**
   * reads an ontology from binary file
   * @param br
   * @return the ontology read
   * @throws IOException
   */
  public static OntologyDAG readBinary(DataInputStream br) throws IOException{
	  // Two passes are needed. Children are stored as positions in the term list, so every term
	  // must exist before any link is made.
	  OntologyDAG ont = new OntologyDAG();
	  ont.setName(br.readUTF());
	  int size = br.readInt();
	  int[][] mapping = new int[size][];
	  ArrayList<OntologyTerm> list = new ArrayList<OntologyTerm>();
	  for(int k = 0; k < size; k ++){
		  OntologyTerm term = new OntologyTerm("");
		  mapping[k] = term.readBinary(br);
		  list.add(term);
		  ont.addTerm(term);
	  }
	  // build the structure of the ontology
	  for(int k =0; k< size;k++){
		  OntologyTerm parent = list.get(k);
		  for(int j =0; j< mapping[k].length; j++){
			  OntologyTerm child = list.get(mapping[k][j]);
			  // Links read back always carry the UNKNOWN relation. addLink removes each child from
			  // the roots.
			  ont.addLink(parent, child, OntologyTerm.RelationshipType.UNKNOWN);
		  }
	  }
	  return ont;
  }
  
  /**
   * Writes the ontology in Tango format: a map between each term's index and its accession, and each term's namespace
   * @param dir - directory to write the files into
   * @param mapping - the gene-term mapping
   * @throws IOException
   */
  public void writeTANGOFormat(String dir, OntologyMapping mapping)throws IOException{
	  
	  
	  // Both files are overwritten. The index column shows whatever getIndex last returned, so
	  // reindex first if the terms have changed.
	  try (BufferedWriter bw = new BufferedWriter(new FileWriter(dir+"/goclskey.txt"));
	       BufferedWriter bw2 = new BufferedWriter(new FileWriter(dir+"/gotypes.txt"))) {
		  for(OntologyTerm term : _nodes){
			  bw.write(String.valueOf(term.getIndex()));
			  bw.write('\t');
			  bw.write(term.getID());
			  bw.write('\t');
			  bw.write(term.getName());
			  bw.write('\t');
			  bw.write(String.valueOf(mapping.getGenes(term).size()));
			  bw.write('\n');
		  
			  // gotypes.txt:
			  bw2.write(term.getID());
			  bw2.write('\t');
			  // Any namespace other than the three known ones is written as NA.
			  String shortNS = "NA";
			  if(term.getNameSpace().equals("biological_process")){
				  shortNS = "P";
			  }
			  else if(term.getNameSpace().equals("molecular_function")){
				  shortNS = "F";
			  }
			  else if(term.getNameSpace().equals("cellular_component")){
				  shortNS = "U";
			  }
			  bw2.write(shortNS);
			  bw2.write('\n');
		  }
	  }
  }
  /**
   * Calculates the P for every term from the mapping object
   * @param mapping
   */
  public void calculatePs(OntologyMapping mapping){
	  System.out.println("OntologyDAG: calculatePs: Generating term counts...");
	  Map<OntologyTerm, Integer> termCounts = mapping.generateTermCounts(this);
	  int total = mapping.sizeGenes();
	  System.out.println("OntologyDAG: calculatePs: Calculating Ps...");
	  for(final OntologyTerm term : termCounts.keySet()){
		  int count = termCounts.get(term);
		  // The cast applies to count before dividing, so this is float division. For example, 25
		  // of 200 genes gives 0.125. Only terms present in termCounts are updated.
		  float p = (float) count/total;
		  term.setUseCount(count);
		  term.setP(p);
	  }
  }
  
  public Set<OntologyTerm> getRoots(){
	  return _roots;
  }
  
  /**
   * returns the set of terms at the specified level (as defined by OntologyTerm.getDescendantsByLevel)
   * @param level
   * @return the terms at that level
   */
  
  public Set<OntologyTerm> getTermsByLevel(int level){
	  Set<OntologyTerm> terms = new HashSet<OntologyTerm>();
	  for(OntologyTerm root : _roots){
		  Collection<OntologyTerm> descs = new HashSet<OntologyTerm>();
		  root.getDescendantsByLevel(level, descs);
		  terms.addAll(descs);
	  }
	  return terms;
  }
  
  /**
   * returns the level of this term in the DAG, based on the shortest directed path to a root; a term whose parent is a root has level 0.
   * @param term
   * @return the level of the term
   */
  public int getLevel(OntologyTerm term){
	  Set<OntologyTerm> curAns = new HashSet<OntologyTerm>(term.getParents());
	  int level = 0;
	  
	  while (true) {
	    	HashSet<OntologyTerm> nextLevel = new HashSet<OntologyTerm>();

	    	if (curAns.isEmpty()) {
	    		throw new IllegalStateException("The ontology is bogus");
	    	}
	    	for (OntologyTerm p : curAns) {
	    		if (p.getParents().isEmpty()) {
	    			return level;
	    		}
	    		nextLevel.addAll(p.getParents());
	    	}
	    	curAns = nextLevel;
	    	
	    	level++;
	    }
  }
  
  public boolean containsNamespace(String namespace){
	  for(OntologyTerm term : _nodes){
		  if(term.getNameSpace().equals(namespace)){
			  return true;
		  }
	  }
	  return false;
  }

	public int get_obsolete_terms_num() {
		return _obsolete_terms_num;
	}


	public void set_obsolete_terms_num(int _obsolete_terms_num) {
		this._obsolete_terms_num = _obsolete_terms_num;
	}
	
	public void increase_obsolete_terms_num() {
		this._obsolete_terms_num++;
	}
	
	/**
	 * Increments the combined missing parents and children counter.
	 */
	public void increase_missing_parents_num() {
		this._missing_parents_and_children_num++;
	}


	public int get_missing_parents_and_children_num() {
		return _missing_parents_and_children_num;
	}
  
  
}
