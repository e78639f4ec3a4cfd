/*
 * Holds one species' annotation: gene and lincRNA databases, transcript and gene identifier and
 * name mappings, chromosome lengths, extra gene sets, an expression matrix, and homology maps
 * loaded on demand. Both constructors go through init, which only assigns fields. The file-based
 * constructor first builds the condor set and the expression matrix and reads four mappings from
 * one transcript table, then calls init and prunes genes. getGeneHomologs caches each homology map
 * per target species key in myHomMaps. The per-species homolog fields are not set by init and stay
 * null unless assigned.
 */
package scripts.lincs;

import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.algo.MissingValueEstimator;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TranslationUtilities;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import scripts.ScriptBase;

public class SpeciesData extends ScriptBase{

  public static final String defaultComparaDir = "/home/labs/labgroup/shared/data/compara/";

  /**
   * False by default; when true, loadHomologs also merges the possibleHoms file.
   */
  boolean loadPossible = false;
  public String name;

  public LocatedGeneDb genes;
  public LocatedGeneDb lincs;
  public Map<String,String> chrLengths;
  public Map<String, String> enst2ensg;  
  public Map<String, String> enst2name;  
  public Map<String, String> ensg2name;
  public Map<String, Set<String>> ensg2enst;
  public Map<String, Set<String>> humanHoms;
  public Map<String, Set<String>> mouseHoms;  
  public Map<String, Set<String>> zebrafishHoms;
  public Map<String, Set<String>> humanGeneHoms;
  public Map<String, Set<String>> mouseGeneHoms;
  public Map<String, Set<String>> zebrafishGeneHoms;
  public LocatedGeneDb condor;
  public LocatedGeneDb manual; 
  public ExtendedDataMatrix expData;
  public Map<String, Set<String>> gene2expID;

  /**
   * Cache of homology maps keyed by the other species' key; only getGeneHomologs fills it.
   */
  public Map<String,Map<String,Set<String>>> myHomMaps = new HashMap<String, Map<String,Set<String>>>();

  public SpeciesData(String name, LocatedGeneDb genes, LocatedGeneDb lincs, 
      Map<String,String> enst2ensg, Map<String,String> enst2name, 
      Map<String,Set<String>> ensg2enst, Map<String, String> ensg2name,
        Map<String,String> chrLengths,
        LocatedGeneDb condor, LocatedGeneDb manual,
        ExtendedDataMatrix expData, Map<String, Set<String>> gene2expID) {
    init(name, genes, lincs, enst2ensg, enst2name, ensg2enst, ensg2name, chrLengths,
        condor, manual, expData, gene2expID);
  }

  public void init(String name, LocatedGeneDb genes, LocatedGeneDb lincs, 
      Map<String,String> enst2ensg, Map<String,String> enst2name, 
      Map<String,Set<String>> ensg2enst, Map<String, String> ensg2name, 
      Map<String,String> chrLengths,
      LocatedGeneDb condor, LocatedGeneDb manual, 
      ExtendedDataMatrix expData, Map<String, Set<String>> gene2expID) {
    this.name = name;
    this.chrLengths = chrLengths;
    this.genes = genes;
    this.lincs = lincs;
    this.enst2ensg = enst2ensg;
    this.enst2name = enst2name;
    this.ensg2name = ensg2name;
    this.ensg2enst = ensg2enst;
    this.condor = condor;
    this.manual = manual;
    this.expData = expData;
    this.gene2expID = gene2expID;
  }

  public String toString() {
    return getName();
  }
  public String getName() {
    return name;
  }
  
  public Map<String, String> getChrLengths() {
    return chrLengths;
  }

  public Map<String, Set<String>> getZebrafishHoms() {
    return zebrafishHoms;
  }

  public void setZebrafishHoms(Map<String, Set<String>> zebrafishHoms) {
    this.zebrafishHoms = zebrafishHoms;
  }

  public Map<String, Set<String>> getZebrafishGeneHoms() {
    return zebrafishGeneHoms;
  }

  public void setZebrafishGeneHoms(Map<String, Set<String>> zebrafishGeneHoms) {
    this.zebrafishGeneHoms = zebrafishGeneHoms;
  }

  public LocatedGeneDb getGenes() {
    return genes;
  }

  public Map<String, String> getEnst2ensg() {
    return enst2ensg;
  }

  public Map<String, String> getEnst2name() {
    return enst2name;
  }

  public Map<String, String> getEnsg2name() {
    return ensg2name;
  }

  public Map<String, Set<String>> getEnsg2enst() {
    return ensg2enst;
  }

  public Map<String, Set<String>> getGeneHomologs(Species species) {
    return getGeneHomologs(species.getTaxaID());
  }
  
  public Map<String, Set<String>> getGeneHomologs(Species species, String comparaDir) {
    return getGeneHomologs(species.getTaxaID(), comparaDir);
  }

  public Map<String, Set<String>> getGeneHomologs(int taxaID) {
    return getGeneHomologs(taxaID, defaultComparaDir);
  }

  /**
   * This species' key comes from its name and the target's key from taxaID. The cache check uses
   * only the target key, so once a map is cached, a later call with a different comparaDir gets
   * the cached map. Otherwise it reads comparaDir/<this>_<other>_ensHomologs.txt.
   */
  public Map<String, Set<String>> getGeneHomologs(int taxaID, String comparaDir) {
    String specName1 = AnalyzeDevelopmentalTFs.getSpeciesKey(AnalyzeDevelopmentalTFs.getSpeciesByKey(getName()));
    String specName2 = AnalyzeDevelopmentalTFs.getSpeciesKey(taxaID);
    if (myHomMaps.containsKey(specName2)) {
      return myHomMaps.get(specName2);
    }
    
    try {
      Map<String, Set<String>> map = TranslationUtilities.loadMultiMapping(comparaDir + "/" + specName1 + "_" + specName2 + "_ensHomologs.txt");
      myHomMaps.put(specName2, map);
      return map; 
    } catch (IOException exp) {
      // A read failure is printed and then becomes the IllegalStateException below, so this method
      // never returns null.
      exp.printStackTrace();
    }
    throw new IllegalStateException("Unable to read homology map with " + specName2);
  }
  
  
  public LocatedGeneDb getLincs() {
    return lincs;
  }

  public LocatedGeneDb getCondor() {
    return condor;
  }

  public LocatedGeneDb getManual() {
    return manual;
  }

  public ExtendedDataMatrix getExpData() {
    return expData;
  }

  public Map<String, Set<String>> getGene2expID() {
    return gene2expID;
  }

  /**
   * Reads filename twice, with column pairs 1,4 and 2,4. The first result is merged into the
   * caller's geneHoms, which is changed in place, and the second is returned. possibleHoms is read
   * the same way only when loadPossible is true, and its entries replace earlier ones with the
   * same key.
   */
  public Map<String, Set<String>> loadHomologs(String filename, String possibleHoms,
      Map<String, Set<String>> geneHoms) throws IOException {
    geneHoms.putAll(TranslationUtilities.loadMultiMapping(filename, "\t", 1, 4));
    Map<String, Set<String>> outMap = TranslationUtilities.loadMultiMapping(filename, "\t", 2, 4);
    if (loadPossible) {
      geneHoms.putAll(TranslationUtilities.loadMultiMapping(possibleHoms, "\t", 1, 4));
      outMap.putAll(TranslationUtilities.loadMultiMapping(possibleHoms, "\t", 2, 4));
    }
    return outMap;
  }

  /**
   * For each gene id reached through trans2gene, keeps only the longest transcript and removes
   * every other transcript from db. Transcripts whose identifier has no gene id are removed as
   * well, since they never enter longMap.
   */
  public void retainLongest(LocatedGeneDb db, Map<String, String> trans2gene) {
    Map<String, LocatedGene> longMap = new HashMap<String, LocatedGene>();
    HashSet<LocatedGene> allGenes = new HashSet<LocatedGene>();
    for (String chr : db.getChrNames()) {
      for (LocatedGene gene : db.getGenesByChr(chr)) {
        allGenes.add(gene);
        String geneid = trans2gene.get(gene.getIdentifier());
        if (geneid==null) {
          continue;
        }
        // A later transcript replaces the kept one only when strictly longer, so on a tie the
        // first one seen stays.
        if ((!longMap.containsKey(geneid)) || longMap.get(geneid).getPosition().getLength()<gene.getLength()) {
          longMap.put(geneid, gene);
        }
      }
    }
    allGenes.removeAll(longMap.values());
    System.out.println(allGenes.size() + " redundant transcripts are removed");
    db.removeAll(allGenes);
  }

  /**
   * condorFile, expFile and chrLenFile may each be null, which leaves condor, expData or
   * chrLengths null respectively.
   */
  SpeciesData(String name, 
      LocatedGeneDb genes, String enst2ensgFile, LocatedGeneDb lincs,
      String condorFile, LocatedGeneDb manual,
                 Map<String, Set<String>> gene2expID, String expFile,
                 String chrLenFile) throws IOException {
    LocatedGeneDb condor = null;
    if (condorFile!=null)
      condor = LocatedGeneDb.generateDbFromBEDFile(genes.getSpecies(), condorFile, false);
    if (expFile!=null) {
      expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
      // Fills the expData field before init; init receives that same field value, so the loaded
      // matrix is kept.
      loadDataSimple(expFile, expData, true, MissingValueEstimator.EstimationMethod.NO_ESTIMATION);
    }
    // All four identifier mappings come from the same enst2ensgFile, read with different column
    // pairs as the inline notes show.
    init (name, genes, lincs,
        TranslationUtilities.loadMapping(enst2ensgFile),
        TranslationUtilities.loadMapping(enst2ensgFile, "\t", 1, 3), // enst2name
        TranslationUtilities.loadMultiMapping(enst2ensgFile, "\t", 2, 1),  //ensg2enst
        TranslationUtilities.loadMapping(enst2ensgFile, "\t", 2, 3), // ensg2name
        (chrLenFile!=null ? TranslationUtilities.loadMapping(chrLenFile, "\t", 1, 2) : null),
              condor, manual, expData, gene2expID);
        // Runs after init, so it acts on the genes database now stored in this object.
        genes.removeNonCoding(0);
  }
}
