/*
 * Maps a Species to the GeneDB that holds its gene annotation, built from files under the root
 * path given at construction. loadDefault compares the species against fixed taxonomy instances in
 * turn. Human and budding yeast go through their own loader methods. The other listed species each
 * get an NCBIGeneDB over one gzipped gene_info file. Any other species raises
 * IllegalStateException.
 */
package edu.mitetix.compbio.genedb;

import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;

import java.io.IOException;

public class DefaultDomainLoader
{
/**
 * Prefixed verbatim to every relative path, so it needs a trailing separator; root "/data/" gives
 * "/data/annotation/rno/Rat.gene_info.gz" for rat.
 */
private String _root = null;
public DefaultDomainLoader(String root)
{
_root = root;
}
public GeneDB loadDefault(Species species) throws IOException
{
if (species.equals(TaxonomyUniverse.getHuman()))
{
return loadHSADomain(species);
}
else if (species.equals(TaxonomyUniverse.getSaccharomycesCerevisiae()))
{
return loadSCEDomain();
}
else if (species.equals(TaxonomyUniverse.getMouse()))
{
return new NCBIGeneDB(species, _root + "annotation/mmu/Mouse.gene_info.gz");
}
else if (species.equals(TaxonomyUniverse.getRat()))
{
return new NCBIGeneDB(species, _root + "annotation/rno/Rat.gene_info.gz");
}
else if (species.equals(TaxonomyUniverse.getArabidopsis()))
{
return new NCBIGeneDB(species, _root + "annotation/ath/Arabidopsis.gene_info.gz");
}
else if (species.equals(TaxonomyUniverse.getCElegans()))
{
return new NCBIGeneDB(species, _root + "annotation/cel/Worm.gene_info.gz");
}
else if (species.equals(TaxonomyUniverse.getFly()))
{
return new NCBIGeneDB(species, _root + "annotation/dme/Fly.gene_info.gz");
}
else if (species.equals(TaxonomyUniverse.getZebrafish()))
{
return new NCBIGeneDB(species, _root + "annotation/dre/Zebrafish.gene_info.gz");
}
else
{
throw new IllegalStateException("Unsupported species");
}
}
public NCBIGeneDB loadHSADomain(Species species)
{
return new NCBIGeneDB(species, _root + "annotation/hsa/Human.gene_info.gz");
}
public SGDGeneDB loadSCEDomain() throws IOException
{
// The features table is read into the same instance before it is returned, so callers get the
// database after that read; the read is the step that declares IOException.
SGDGeneDB sgdGeneDB = new SGDGeneDB(_root + "annotation/sce/");
sgdGeneDB.readFeatures(_root + "annotation/sce/SGD_features.tab.gz"); 
return sgdGeneDB;
}
}
