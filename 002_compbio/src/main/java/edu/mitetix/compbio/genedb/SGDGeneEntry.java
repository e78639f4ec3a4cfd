package edu.mitetix.compbio.genedb;

import java.util.Vector;

/**
 * A yeast gene of the SGD gene database. The identifier is the systematic (ORF) name, the name is
 * the standard gene name, or the systematic name when the gene has none.
 */
public class SGDGeneEntry implements GeneDBEntry
{
    private String _orf;
    private String _name;
    private Vector _aliases = new Vector();
    private String _description = "";
    private String _product = "";
    private String _phenotype = "";
    private String _chromosome = null;

    public SGDGeneEntry(String orf, String name)
    {
        _orf = orf;
        _name = (name == null || name.equals("")) ? orf : name;
    }

    public String getIdentifier() { return _orf; }

    public String getName() { return _name; }

    public String getDescription() { return _description; }

    /**
     * The element type is String.
     */
    public Vector getAliases() { return _aliases; }

    public String getProduct() { return _product; }

    public String getPhenotype() { return _phenotype; }

    /**
     * The chromosome from the features file, null until it is read.
     */
    public String getChromosome() { return _chromosome; }

    void setDescription(String description) { _description = description; }

    void setProduct(String product) { _product = product; }

    void setPhenotype(String phenotype) { _phenotype = phenotype; }

    void setChromosome(String chromosome) { _chromosome = chromosome; }

    public String toString() { return _name; }
}
