/*
 * Holds one named annotation as a mutable set of gene identifiers, plus a second set where
 * hideGenes can set aside a random fraction of them until unhideGenes puts them back. Equality,
 * hashing and ordering use the title alone, so two sets with the same title but different genes
 * compare as equal. Instances are built directly or by loadFromFile, which takes one column of a
 * tab-delimited file as the gene list.
 */
package edu.mitetix.compbio.pathway;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * In-memory implementation of an annotation set.
 *
 */
public class SimpleAnnotationSet implements AnnotationSet {

    protected String _title = "-";
    protected String _acc = "-";

    protected Set<String> _genes = new HashSet<String>();
    protected Set<String> _hidden = new HashSet<String>();

    public SimpleAnnotationSet(String acc, String title) {
        _acc = acc;
        _title = title;
    }

    public SimpleAnnotationSet(String acc, String title, Set<String> genes) {
        this(acc, title);
        _genes.addAll(genes);
    }

    public String getTitle() {
        return _title;
    }

    public void setTitle(String title) {
        _title = title;
    }

    public boolean isEmpty() {
        return _genes.isEmpty();
    }

    /**
     * Returns the live set, not a copy, so a caller that changes it changes this annotation.
     */
    public Set<String> getGenes() {
        return _genes;
    }

    public Set<String> getHiddenGenes() {
        return _hidden;
    }

    /**
     * Keeps the given set itself, so later changes the caller makes to it show up here; the
     * three-argument constructor copies instead.
     */
    public void setGenes(Set<String> genes) {
        _genes = genes;
    }

    public void setHiddenGenes(Set<String> hidden) {
        _hidden = hidden;
    }

    public void addGene(String gene) {
        _genes.add(gene);
    }

    public void addGenes(Collection<String> genes) {
        _genes.addAll(genes);
    }

    public void removeGenes(Collection<String> genes) {
        _genes.removeAll(genes);
    }

    public int size() {
        return _genes.size();
    }

    /**
     * The loop runs over this annotation's genes, so an id that appears twice in ids still counts
     * once, unlike countGenesFrom.
     */
    public int size(Collection<String> ids) {
        int count = 0;
        for (String gene : _genes) {
            if (ids.contains(gene))
                count++;
        }
        return count;
    }

    public boolean containsGene(String gene) {
        return _genes.contains(gene);
    }

    public AbstractList<String> getGeneSymbols() {
        return new ArrayList<String>(_genes);
    }

    public AbstractList<String> getGeneIds() {
        return new ArrayList<String>(_genes);
    }

    public String toString() {
        return _title;
    }

    public void unhideGenes() {
        _genes.addAll(_hidden);
        _hidden.clear();
    }

    /**
     * Unhiding first makes each call start from the full gene set, so repeated calls do not keep
     * shrinking it. The cast truncates: fraction 0.25 of 10 genes gives 2.5, and 2 genes are
     * hidden.
     */
    public void hideGenes(float fraction) {
        unhideGenes();

        ArrayList<String> tempList = new ArrayList<String>(_genes);
        int tohide = (int) (fraction * _genes.size());

        int[] inds = new int[tohide];
        edu.mitetix.compbio.util.RandomSampler.drawRandomIndices(tempList.size(), inds);
        for (int k = 0; k < inds.length; k++) {
            String gene = tempList.get(inds[k]);
            _hidden.add(gene);
            _genes.remove(gene);
        }
    }

    public String getAccession() {
        return _acc;
    }

    public boolean equals(Object other) {
        return _title.equals(((AnnotationSet) other).getTitle());
    }

    public int hashCode() {
        return _title.hashCode();
    }

    public int compareTo(Object other) {
        return _title.compareTo(((AnnotationSet) other).getTitle());
    }

    /**
     * The loop runs over ids, so an id listed twice in a collection that allows duplicates is
     * counted twice.
     */
    public int countGenesFrom(Collection<String> ids) {
        int count = 0;
        for (String id : ids) {
            if (_genes.contains(id))
                count++;
        }
        return count;
    }

    public static SimpleAnnotationSet loadFromFile(String filename, int geneIdColumn,
                                                   String annotationName) throws IOException {
        SimpleAnnotationSet sas = new SimpleAnnotationSet(annotationName, annotationName);
        BufferedReader br = edu.mitetix.compbio.util.OutputUtilities.openInput(filename);
        String line = "";
        try {
            while (line != null) {
                line = br.readLine();
                if (line == null)
                    break;
                String[] toks = line.split("\t");
                // geneIdColumn is 1-based: a value of 1 reads the first tab-separated field;
                // repeated ids collapse in the set.
                String geneid = toks[geneIdColumn - 1].trim();
                sas.addGene(geneid);
            }
        } finally {
            br.close();
        }
        return sas;
    }
}
