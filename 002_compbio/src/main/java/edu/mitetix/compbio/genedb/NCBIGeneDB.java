/*
 * Reads a gzipped, tab-separated gene information file once, when the object is built, and turns
 * each row of the chosen species into an NCBIGeneEntry. A row is kept only when its first column
 * parses as an integer equal to the species' taxonomy ID. Each entry goes into the inherited
 * _genes map under several keys (locus, aliases, gene ID and symbol), so a lookup by any of these
 * names reaches the same object, while _entrezGene keeps only the gene IDs. The query methods then
 * read _genes to return entries, identifier sets, a chromosome annotation database or an indexed
 * text listing. Read errors are printed, not thrown, so the object keeps whatever rows were loaded
 * before the failure.
 */
package edu.mitetix.compbio.genedb;

import edu.mitetix.compbio.pathway.AnnotationSet;
import edu.mitetix.compbio.pathway.SimpleAnnotationDB;
import edu.mitetix.compbio.pathway.SimpleAnnotationSet;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.util.Strings;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

public class NCBIGeneDB extends GeneUniverseDB{

    /**
     * Path used by the one-argument constructor; the two-argument constructor replaces it before
     * loading.
     */
    protected String _dbFile = "gagadata/conversion/gene_info.gz";
    protected Species _species = null;
    /**
     * Gene ID column of every matched row, filled alongside _genes; getDatabaseAccessions returns
     * this set and writeVarob walks it.
     */
    protected Set<String> _entrezGene=null;
	
	public NCBIGeneDB(Species species, String dbFile){
	    _dbFile = dbFile;
	    _species = species;
	    // The map is cleared first because loadGenes returns at once when _genes already holds
	    // keys.
	    _genes.clear();
	    loadGenes();
	}
	
	public NCBIGeneDB(Species species) {
	    _species = species;
	    _genes.clear();
	    loadGenes();
	}

	private void loadGenes(){
	    // A call made after a successful load changes nothing, so getDatabaseAccessions reloads
	    // only when the map is empty.
	    if (!_genes.isEmpty())
	        return; 

	    _entrezGene=new HashSet<String>();
	    
	    System.out.println("Loading NCBI gene list for "+_species);
	    BufferedReader br = null;
	    FileInputStream fis = null;
	    try {
	        fis = new FileInputStream(_dbFile);
	        GZIPInputStream zis = new GZIPInputStream(fis);
	        br = new BufferedReader(new InputStreamReader(zis));
	        
	        String line = br.readLine();
	        // One 13-slot buffer is reused for every line; the code reads columns 0 through 9 and
	        // column 12 from it.
	        String[] toks = new String[13];

	        while (line!=null && line != null) {
	            Strings.splitIntoBuffer(line, "\t", toks);
	            	            
	            String strId = toks[0].trim();
	            int taxaId = 0;

	            // A row whose first column is not an integer, such as a header line, is skipped.
	            // The next line must be read before continue, or the loop would test the same line
	            // forever.
	            try {
	                taxaId=Integer.valueOf(strId);
	            } catch (NumberFormatException exp) {
	                line = br.readLine();
	                continue;
	            }
	            // Only rows of the chosen species become entries; with getTaxaID() returning 42, a
	            // row starting "7" is read past.
	            if (taxaId == _species.getTaxaID()) {
	                String sGeneId = toks[1].trim();
	                _entrezGene.add(sGeneId);
	                String sSymbol = toks[2];
	                String sLocus = toks[3];
	                String sAliases = toks[4];
	                String sDBRefs = toks[5];
	                String sChromosome = toks[6];
	                String sMap = toks[7];
	                String sDescription = toks[8];
	                String sType = toks[9];
	                String sStatus = toks[12];
	                
	                NCBIGeneEntry nge = new NCBIGeneEntry();
	                nge.setName(sSymbol);
	                // A gene ID column that is not numeric throws NumberFormatException here,
	                // which is not caught and leaves the constructor.
	                nge.setGeneID(Integer.parseInt(sGeneId));
	                
	                
	                //populate aliases
	                java.util.Vector<String> vAliases = new java.util.Vector<String>();
	                if (sAliases!=null){
	                    // Aliases are separated by "|", so "abcA|xyz1" gives two aliases; an empty
	                    // column gives none.
	                    StringTokenizer strT = new StringTokenizer(sAliases, "|");
	                    while (strT.hasMoreTokens())
	                        vAliases.addElement(strT.nextToken());
	                }
	                nge.setAliases(vAliases);
	                nge.setDescription(sDescription);
	                nge.setChromosome(sChromosome);
	                nge.setMap(sMap);
	                nge.setLocus(sLocus);
	                
	                // Status "O" or "I" marks the entry approved; any other value leaves it
	                // unapproved.
	                if (sStatus.equals("O") || sStatus.equals("I"))
	                    nge.setApproved(true);
	                else
	                    nge.setApproved(false);
	               
	                nge.setType(sType);
	                					    
	                //index it in genes HashMap by various identifiers
	                _genes.put(sLocus.trim(),nge); 
	                // The order of the puts decides which gene owns a key. An alias is added only
	                // when the key is still free, so it never replaces an earlier gene. The gene
	                // ID and the symbol are put unconditionally and overwrite any earlier owner:
	                // if gene A has alias "x" and a later gene B has symbol "x", then "x" maps to
	                // B.
	                for(int k =0; k < vAliases.size(); k++)
	                    if (vAliases.get(k) != null){
	                    String str = vAliases.get(k);
	                    if (!_genes.containsKey(str.trim()))
	                        _genes.put(str.trim(),nge);
	                }

	                _genes.put(sGeneId,nge);
	                _genes.put(sSymbol,nge);
	            }
	                line = br.readLine();
	        }
	        // This counts keys, not genes; each gene usually sits under several keys.
	        System.out.println(_genes.size()+" genes loaded.");
	    
	    } catch (FileNotFoundException exp) {
	        System.err.println("Can't find yeast NCBI gene information file"+_dbFile);
	    } catch (IOException exp) {
	        System.err.println("Error reading NCBI gene information names file");
	    } finally {
	        try {
	            // Closing the reader also closes the gzip and file streams beneath it. fis is
	            // closed on its own only when the reader was never built, for example when the
	            // GZIPInputStream constructor failed.
	            if (br != null) br.close();
	            else if (fis != null) fis.close();
	        } catch (IOException exp) {
	            System.err.println("Error closing NCBI gene information file");
	        }
	    }
	}
	
	/** Looks up all of the GeneDBEntries for a collection of Strings.
	 * If a member of the colection can't be found, it simply won't be
	 * returned in the array.
	 * @return
	 * An array of all GeneDBEntries that could be found in the database
	 * representing the gens represented by the Strings in the collection
	 */
	public NCBIGeneEntry[] getEntries(Collection<String> names){
	  	// A name that is not found is skipped. Two names for one gene return the same entry twice,
	  	// and the result keeps the order of the collection.
	  	ArrayList<GeneDBEntry> outList = new ArrayList<GeneDBEntry>();
		for(String name : names) {
		    NCBIGeneEntry ent = (NCBIGeneEntry)_genes.get(name);
		    if(ent == null){
		        continue;
		    }
		    outList.add(ent);
		}
		NCBIGeneEntry[] entries = new NCBIGeneEntry[outList.size()];
		outList.toArray(entries);
		return entries;
	}

	public GeneDBEntry getEntry(String name){
		return _genes.get(name);
	}
	public Species getSpecies(){return _species;}
	/**
	 * Like the load message, this is the number of lookup keys, not of distinct genes.
	 */
	public int sizeGenes(){return _genes.size();}

	public Set<String> getByType(String type){
	    Set<String> outSet = new HashSet<String>();
	    // Each gene is visited once per key it is stored under, but the set keeps its identifier
	    // only once.
	    for(GeneDBEntry vue : _genes.values() ){
	        NCBIGeneEntry nge = (NCBIGeneEntry)vue;
	        if(nge.getType().equals(type))
	            outSet.add(vue.getIdentifier());
	    }
	    return outSet;
	}
	
	public Set<String> getApproved(){
	    Set<String> outSet = new HashSet<String>();
	    for (GeneDBEntry vue : _genes.values()){
	        NCBIGeneEntry nge = (NCBIGeneEntry)vue;
	        if (nge.getApproved())
	            outSet.add(nge.getIdentifier());
	    }
	    return outSet;
	}
	
	/**
	 * Generates a SimpleAnnotationDB for chromosomal locations
	 * @return
	 */
	public SimpleAnnotationDB generateChromosomeDB() {
        SimpleAnnotationDB outDB = new SimpleAnnotationDB("Chromosome");
        // The values are copied into a set so each gene is handled once despite its many keys.
        // NCBIGeneEntry does not override equals, so duplicates are matched by object identity.
        HashSet<GeneDBEntry> uniqueGenes = new HashSet(_genes.values());
        for(GeneDBEntry vue : uniqueGenes){
            NCBIGeneEntry nge = (NCBIGeneEntry) vue;
            String chrom = nge.getChromosome(); 
            // One annotation set is created for each distinct chromosome string, the first time
            // that string is seen; the string serves as both its ID and its name.
            AnnotationSet sas = outDB.getAnnotationSet(chrom);
            if (sas == null) {
                sas = new SimpleAnnotationSet(chrom,chrom);
                outDB.addAnnotationSet(sas);
            }
            sas.addGene(vue.getIdentifier());
        }
        return outDB;
	}

    public Set<String> getAllIdentifiers() {
        HashSet<String> out = new HashSet<String>();
        for (GeneDBEntry vue : _genes.values()) {
            out.add(vue.getIdentifier());
        }
        return out;
    }
    
    /**
     * Returns the collection of entrez gene identifiers.
     */
    public Set<String> getDatabaseAccessions(){
        if (_genes.isEmpty()) loadGenes();
        return _entrezGene;
    }

    public void writeVarob(String filename)
    {
        try (BufferedWriter bw = new BufferedWriter (new FileWriter(filename))) {
            int count=0;
            // Each ID here was put into _genes as a key, so getEntry finds an entry for it unless
            // a later row's symbol took the key. Output lines look like "0\tabcA\t12". The running
            // index counts only the lines written, and an empty name is written as "-".
            Iterator it = _entrezGene.iterator();
            while (it.hasNext())
            {
                String id = (String) it.next();
                GeneDBEntry vue=getEntry(id);
                if (vue.getIdentifier().equals("")) continue;
                //write running index
                bw.write(String.valueOf(count++)+"\t");
                //write gene name
                if (vue.getName().equals("")) bw.write("-\t");
                else bw.write(String.valueOf(vue.getName())+"\t");
                //write identifier
                bw.write(String.valueOf(vue.getIdentifier())+"\n");
                
            }
            bw.close();
        } catch (IOException exp) {
             System.err.println("Error writing "+filename);
        }
    }

	public SimpleAnnotationDB generateLocationDB(boolean chromosomes, boolean arms, boolean bands) {
		return null;
	}

	public boolean hasArmInfo() {
		return false;
	}

	public boolean hasBandInfo() {
		return false;
	}

	public boolean hasChromInfo() {
		return false;
	}	
}
