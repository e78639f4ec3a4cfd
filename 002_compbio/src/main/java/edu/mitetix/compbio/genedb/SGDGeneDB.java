package edu.mitetix.compbio.genedb;

import edu.mitetix.compbio.pathway.AnnotationSet;
import edu.mitetix.compbio.pathway.SimpleAnnotationDB;
import edu.mitetix.compbio.pathway.SimpleAnnotationSet;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.Strings;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

/**
 * The yeast (S. cerevisiae) gene database of SGD. The constructor reads the gene names registry of
 * the given directory (tab-separated: gene name, aliases separated by '|', description, gene
 * product, phenotype, ORF name, SGDID); readFeatures then adds the ORFs, chromosomes and introns
 * of an SGD_features table. Entries are found by ORF name, gene name and alias.
 */
public class SGDGeneDB extends GeneUniverseDB
{
    public static final String GENE_NAMES_FILE = "registry.genenames.tab";

    /**
     * Static like the gene map of GeneUniverseDB: the ORFs with an intron in the last features
     * read.
     */
    private static Set<String> _genesWithIntron = new HashSet<String>();

    private Species _species = new Species(4932, "Saccharomyces cerevisiae");
    /** ORFs of the features table that are not marked Dubious. */
    private Set<String> _properOrfs = new HashSet<String>();
    private boolean _hasChromInfo = false;

    /**
     * @param dir the directory of the SGD files, ending with a separator.
     */
    public SGDGeneDB(String dir) throws IOException
    {
        _genes.clear();
        try (BufferedReader br = OutputUtilities.openInput(dir + GENE_NAMES_FILE))
        {
            String line;
            while ((line = br.readLine()) != null)
            {
                String[] toks = Strings.split(line, "\t");
                if (toks.length < 6)
                    continue;
                String name = toks[0].trim();
                String orf = toks[5].trim();
                SGDGeneEntry entry = new SGDGeneEntry(orf.equals("") ? name : orf, name);
                entry.setDescription(toks[2].trim());
                entry.setProduct(toks[3].trim());
                entry.setPhenotype(toks[4].trim());
                addEntry(entry, toks[1]);
            }
        }
        System.out.println(getUniqueEntries().size() + " SGD genes loaded.");
    }

    /**
     * Reads an SGD_features table (gzipped when the name ends with .gz): ORF rows add or complete
     * entries with their chromosome, intron rows mark their parent ORF. Columns used: feature type
     * (2), qualifier (3), feature name (4), standard name (5), aliases (6), parent (7),
     * chromosome (9) and description (16).
     */
    public void readFeatures(String filename) throws IOException
    {
        try (BufferedReader br = filename.endsWith(".gz") ? OutputUtilities.openGZipInput(filename)
                : OutputUtilities.openInput(filename))
        {
            _genesWithIntron.clear();
            String line;
            while ((line = br.readLine()) != null)
            {
                String[] toks = Strings.split(line, "\t");
                if (toks.length < 9)
                    continue;
                String type = toks[1].trim();
                if (type.equals("intron"))
                {
                    _genesWithIntron.add(toks[6].trim());
                    continue;
                }
                if (!type.equals("ORF"))
                    continue;
                String orf = toks[3].trim();
                SGDGeneEntry entry = (SGDGeneEntry) _genes.get(orf);
                if (entry == null || !entry.getIdentifier().equalsIgnoreCase(orf))
                {
                    entry = new SGDGeneEntry(orf, toks[4].trim());
                    if (toks.length > 15)
                        entry.setDescription(toks[15].trim());
                    addEntry(entry, toks[5]);
                }
                entry.setChromosome(toks[8].trim());
                _hasChromInfo = true;
                if (!toks[2].trim().equals("Dubious"))
                    _properOrfs.add(orf);
            }
        }
    }

    /**
     * The ORFs with an intron, from the last features table read.
     */
    public static Set<String> getGenesWithIntron()
    {
        return _genesWithIntron;
    }

    /**
     * The ORFs of the features table that are not Dubious (Verified and Uncharacterized).
     */
    public Set<String> getProperOrfs()
    {
        return _properOrfs;
    }

    /**
     * One annotation set per chromosome, holding the ORF names located on it.
     */
    public SimpleAnnotationDB generateChromosomeDB()
    {
        SimpleAnnotationDB outDB = new SimpleAnnotationDB("Chromosome");
        for (SGDGeneEntry entry : getUniqueEntries())
        {
            String chrom = entry.getChromosome();
            if (chrom == null)
                continue;
            AnnotationSet sas = outDB.getAnnotationSet(chrom);
            if (sas == null)
            {
                sas = new SimpleAnnotationSet(chrom, chrom);
                outDB.addAnnotationSet(sas);
            }
            sas.addGene(entry.getIdentifier());
        }
        return outDB;
    }

    public Species getSpecies()
    {
        return _species;
    }

    /**
     * The ORF names of all entries.
     */
    public Set<String> getDatabaseAccessions()
    {
        Set<String> out = new TreeSet<String>();
        for (SGDGeneEntry entry : getUniqueEntries())
            out.add(entry.getIdentifier());
        return out;
    }

    /**
     * Writes one line per gene: running index, name and identifier, e.g. "0\tTFC3\tYAL001C".
     */
    public void writeVarob(String filename)
    {
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(filename))) {
            int count = 0;
            for (String id : getDatabaseAccessions())
                bw.write((count++) + "\t" + getEntry(id).getName() + "\t" + id + "\n");
            bw.close();
        } catch (IOException exp) {
            System.err.println("Error writing " + filename);
        }
    }

    public boolean hasChromInfo()
    {
        return _hasChromInfo;
    }

    public boolean hasArmInfo()
    {
        return false;
    }

    public boolean hasBandInfo()
    {
        return false;
    }

    /**
     * Only chromosomes are known, so arms and bands add nothing.
     */
    public SimpleAnnotationDB generateLocationDB(boolean chromosomes, boolean arms, boolean bands)
    {
        if (chromosomes)
            return generateChromosomeDB();
        return new SimpleAnnotationDB("Chromosome");
    }

    /**
     * Indexes the entry by identifier and name, and by each alias not already taken.
     */
    private void addEntry(SGDGeneEntry entry, String aliases)
    {
        _genes.put(entry.getIdentifier(), entry);
        _genes.put(entry.getName(), entry);
        StringTokenizer st = new StringTokenizer(aliases, "|");
        while (st.hasMoreTokens())
        {
            String alias = st.nextToken().trim();
            entry.getAliases().add(alias);
            if (!_genes.containsKey(alias))
                _genes.put(alias, entry);
        }
    }

    private Set<SGDGeneEntry> getUniqueEntries()
    {
        Set<SGDGeneEntry> out = new HashSet<SGDGeneEntry>();
        for (GeneDBEntry entry : _genes.values())
            out.add((SGDGeneEntry) entry);
        return out;
    }
}
