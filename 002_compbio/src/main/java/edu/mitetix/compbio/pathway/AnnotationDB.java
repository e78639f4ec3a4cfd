/*
 * Declares the operations on a named database of gene annotation sets. Sets can be looked up by
 * title, by gene or by size range, and removed. The database can be narrowed to a gene collection,
 * and hidden against a float threshold then restored. It is written as binary or as tab-delimited
 * text, with overloads that skip given sets, and read back from binary.
 */
package edu.mitetix.compbio.pathway;

import edu.mitetix.compbio.annot.OntologyMapping;

import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

public interface AnnotationDB{
	
	public String getDBName();
	public Collection<AnnotationSet> getAnnotationSets();
	
	// gets all the annotation sets with more than minSize and fewer than maxSize genes
	public Set<AnnotationSet> getAnnotationSets(int minSize, int maxSize);
	public Collection<String> getAnnotationNames();
	public int sizeGenes();
	public int sizeAnnotations();
	public Set<String> getAllGenes();
	public void removeAnnotations(Collection<AnnotationSet> rem);
	public AnnotationSet getAnnotationSet(String title);
	public Map<AnnotationSet, Set<String>> getAnnotationsForGenes(Collection genes);
	
	// gets all annotations of a gene
	public Set<AnnotationSet> getAnnotationsForGene(String geneID);
	
	// don't take into account genes NOT from the passed-in set
	public void restrictToGenes(Collection<String> genesToUse);

	public void hideAnnotations(float thres);
	
	public Map<String, Set<AnnotationSet>> getGenesWithHiddenAnnots();
	public void unhideAnnots();
	
	public OntologyMapping buildOntology();

	/**
	 * AnnotationDBManager writes each database's name just before this call and reads it back just
	 * before readBinary on the same stream. Databases sit back to back there, so readBinary must
	 * consume exactly the bytes written here.
	 */
	public void writeBinary(DataOutputStream dos) throws IOException;
	
	public void writeBinary(DataOutputStream dos, Collection<AnnotationSet> excludeAnnots) throws IOException;

	public void writeTabDelimited(BufferedWriter out) throws IOException;
	
	public void writeTabDelimited(BufferedWriter out, Collection<AnnotationSet> excludeAnnots) throws IOException;
	
	public void readBinary(DataInputStream dis) throws IOException;

	public Set<String> getDBRelevantGenes();
	
	public void setDBRelevantGenes(Set<String> relGenes);
}
