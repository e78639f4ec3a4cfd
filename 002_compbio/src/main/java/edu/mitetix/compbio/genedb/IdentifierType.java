/*
 * Kinds of gene identifier the program handles, each with a display label that toString returns in
 * place of the constant name.
 */
package edu.mitetix.compbio.genedb;

public enum IdentifierType
{
    ORF("ORF"),
    ENTREZ_GENE("Entrez Gene"),
    GENE_SYMBOL("Gene symbol"),
    REFSEQ("Refseq"),
    ENSEMBL_GENE("Ensembl gene"), 
    ENSEMBL_TRANSCRIPT("Ensembl transctipt"), 
    AFFYMETRIX_HG_U133_V2("Affy HG-U133A"), 
    AFFYMETRIX_MG_U430_2("Affy MG-U430 2.0"), 
    AFFYMETRIX_HG_U133_PLUS_2("Affy HG-U133 Plus 2"), 
    FLYBASE_GENE("FlyBase gene"), 
    FLYBASE_TR("FlyBase transcript"),   
    WORMBASE_SEQ_ID("Wormbase sequence id"),
    AFFYMETRIX_HG_U95_V2("Affy HG-U95Av2");

    /**
     * The "-" default is always replaced, since the only constructor sets the label.
     */
    private String label = "-";

    IdentifierType(String label)
    {
        this.label = label;
    }
    
    public String toString()
    {
        return label;
    }
}
