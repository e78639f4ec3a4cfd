/*
 * Builds the set of gene annotation databases for one species. loadDefault picks a per-species
 * loader, which fills three ontology DAG and mapping pairs (biological process, molecular
 * function, cellular component), wraps them in GO-based databases and registers them in an
 * AnnotationDBManager. Most loaders then add further databases listed in a tab-delimited settings
 * file through loadBySettings. Each load call overwrites the six ontology fields, so the getters
 * return null until a loader has run and afterwards reflect only the most recent load. The
 * remaining methods parse single localization or phenotype tables, and main runs the human load
 * and writes one database to text.
 */
package edu.mitetix.compbio.pathway;

import edu.mitetix.compbio.annot.OboParser;
import edu.mitetix.compbio.annot.OntologyDAG;
import edu.mitetix.compbio.annot.OntologyMapping;
import edu.mitetix.compbio.util.Strings;
import edu.mitetix.compbio.genedb.DefaultDomainLoader;
import edu.mitetix.compbio.genedb.GeneDB;
import edu.mitetix.compbio.genedb.NCBIGeneDB;
import edu.mitetix.compbio.genedb.SGDGeneDB;
import edu.mitetix.compbio.interaction.complex.MipsCatalogueParser;
import edu.mitetix.compbio.interaction.mirna.MiRNATargetDB;
import edu.mitetix.compbio.interaction.parsers.SGDParser;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.OutputUtilities.CompressionType;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import scripts.SysbioSystem;

/**
* Loads the default set of annotation databases used by the algorithm.
* Those are fixed pathways and annotation sets required for runs.
* All file names are hardcoded. 
*
*/
public class DefaultAnnotationDBLoader {
  
  /**
   * Each namespace keeps a DAG and a gene mapping. Human, mouse, fly, zebrafish and the
   * loadSimpleAnnotations species take the DAG from the mapping once its binary file is read; the
   * worm loader does the same after parsing and writing the mapping.
   */
  private OntologyMapping _bpmapping=null;
  private OntologyDAG _bpont=null;
  
  private OntologyMapping _ccmapping=null;
  private OntologyDAG _ccont=null;
  
  private OntologyMapping _mfmapping=null;
  private OntologyDAG _mfont=null;
  
  /**
   * Prefix joined by plain string concatenation onto every relative data path, so it must end with
   * a separator; for example "gagadata/" plus "annotation/GO/gene_ontology.obo.txt.gz".
   */
  private String _root=null;
  
  /**
   * The root parameter indicates the root of the local data directory, where
   * all required files can be found.
   * 
   * @param root A system-dependent unique string. 
   */
  public DefaultAnnotationDBLoader(String root) {
    // Only stored here; nothing is read from disk until a load method runs.
    _root=root;
  }
  
  public AnnotationDBManager loadDefault(Species species, Set<String> bgSet,
      GeneDB domain) throws IOException {
    // Species are compared with equals against the TaxonomyUniverse constants in turn. Human,
    // mouse, fly and worm cast the domain to NCBIGeneDB, so another GeneDB type fails with a
    // ClassCastException. Two-letter codes become file prefixes: "ga" reads gaGO.ens.bin,
    // gaGOMF.ens.bin and gaGOCC.ens.bin. Any other species throws IllegalStateException.
    if(species.equals(TaxonomyUniverse.getHuman()))
      return loadHumanAnnotations((NCBIGeneDB) domain);
    else if(species.equals(TaxonomyUniverse.getSaccharomycesCerevisiae()))
      return loadSCEAnnotations(domain);
    else if(species.equals(TaxonomyUniverse.getMouse()))
      return loadMouseAnnotations((NCBIGeneDB) domain);
    else if(species.equals(TaxonomyUniverse.getFly()))
      return loadFlyAnnotations((NCBIGeneDB) domain);
    else if(species.equals(TaxonomyUniverse.getCElegans())) 
      return loadWormAnnotations((NCBIGeneDB) domain);
    else if(species.equals(TaxonomyUniverse.getZebrafish())) 
      return loadZebrafishAnnotations(domain);
    else if(species.equals(TaxonomyUniverse.getStickleback()))
      return loadSimpleAnnotations("ga",domain);
    else if(species.equals(TaxonomyUniverse.getFrog()))
      return loadSimpleAnnotations("xt",domain);
    else if(species.equals(TaxonomyUniverse.getOpossum()))
      return loadSimpleAnnotations("md",domain);
    else if(species.equals(TaxonomyUniverse.getDog()))
      return loadSimpleAnnotations("cf",domain);
    else if(species.equals(TaxonomyUniverse.getRabbit()))
      return loadSimpleAnnotations("oc",domain);
    else if(species.equals(TaxonomyUniverse.getLizard()))
      return loadSimpleAnnotations("ac",domain);
    else if(species.equals(TaxonomyUniverse.getChicken()))
      return loadChickenAnnotations(domain);
    else if(species.equals(TaxonomyUniverse.getTilapia()))
      return loadSimpleAnnotations("ot",domain);
    else if(species.equals(TaxonomyUniverse.getMedaka()))
      return loadSimpleAnnotations("ol",domain);
    else throw new IllegalStateException("Unsupported species "+species);
  }
  
  /**
   * These getters return whatever the last loader stored, or null before any load.
   */
  public OntologyMapping getBPOntologyMapping() {
    return _bpmapping;
  }
  public OntologyDAG getBPOntologyDAG() {
    return _bpont;
  }
  public OntologyMapping getMFOntologyMapping() {
    return _mfmapping;
  }
  public OntologyDAG getMFOntologyDAG() {
    return _mfont;
  }
  
  public OntologyDAG getCCOntologyDAG() {
    return _ccont;
  }
  public OntologyMapping getCCOntologyMapping() {
    return _ccmapping;
  }
  
  /**
   * Reads the full GO file under the instance root and optionally narrows it to one namespace.
   */
  public OntologyDAG loadGO(String namespace) throws IOException {
    return loadGO(_root,"annotation/GO/gene_ontology.obo.txt.gz",
        namespace);
  }

  /**
   * root and filename are concatenated with nothing between them. A null namespace keeps every
   * root; otherwise only the named namespace's root is kept.
   */
  public static OntologyDAG loadGO(String root, String filename, String namespace) throws IOException {
    OboParser oboParser=new OboParser();
    OntologyDAG ont=oboParser.parseOntology(
        root+filename,
        CompressionType.GZIP);
    if(namespace!=null)
    {
      ont.restrictRoots(ont.getRoot(namespace));
    }
    // Runs after any root restriction, so the index covers just the terms that remain.
    ont.reindexTerms();
    return ont;
  }
  /**
   * Same steps as loadGO but reads the generic GO slim file from the instance root.
   */
  public OntologyDAG loadGOSlim(String namespace) throws IOException {
    OboParser oboParser=new OboParser();
    OntologyDAG ont=oboParser.parseOntology(
        _root+"annotation/GO/goslim_generic.obo.gz",
        CompressionType.GZIP);
    if(namespace!=null)
    {
      ont.restrictRoots(ont.getRoot(namespace));
    }
    ont.reindexTerms();
    return ont;
  }
  
  
  public AnnotationDBManager loadSCEAnnotations(
      GeneDB domain) throws IOException {
    /*
     * Load all databases.
     */
    
    // GO data
    _bpont=loadGO("biological_process");
    // The three namespaces are parsed from the same gene association file, each against its own
    // DAG, with the same trailing argument 1. The path is built from SysbioSystem.getRoot(), not
    // from _root.
    _bpmapping=new OntologyMapping();
    _bpmapping.parseUsingDomain(
        SysbioSystem.getRoot()+
        "annotation/sce/GO/gene_association.sgd.gz",
        CompressionType.GZIP,
        domain,_bpont,1);
    
    _mfont=loadGO("molecular_function");
    _mfmapping=new OntologyMapping();
    _mfmapping.parseUsingDomain(
        SysbioSystem.getRoot()+
        "annotation/sce/GO/gene_association.sgd.gz",
        CompressionType.GZIP,
        domain,_mfont,1);
    
    _ccont=loadGO("cellular_component");
    _ccmapping=new OntologyMapping();
    _ccmapping.parseUsingDomain(
        SysbioSystem.getRoot()+
        "annotation/sce/GO/gene_association.sgd.gz",
        CompressionType.GZIP,
        domain,_ccont,1);
    
    // Built from the mappings parsed above, so the parse calls must come first; each database gets
    // the gene set of its own mapping.
    GOAllLevelsDB goBPall=new GOAllLevelsDB(
        "GO biological process",_bpont,_bpmapping,_bpmapping.getGenes());
    
    GoSingleLevelDB annot7DB=new GoSingleLevelDB(_bpont,_bpmapping,7);
    GoSingleLevelDB annot4DB=new GoSingleLevelDB(_bpont,_bpmapping,4);
    
    GOAllLevelsDB goMFall=new GOAllLevelsDB(
        "GO molecular function",_mfont,_mfmapping,_mfmapping.getGenes());
    
    // Complexes come from two sources: the SGD GO slim complex table, and a subtree of the
    // cellular component DAG rooted at the given GO term id.
    SGDParser sgdParser=new SGDParser();
    SimpleAnnotationDB goslimComplex=sgdParser.parseGOSlimComplexes(
        _root+"annotation/sce/GO/go_protein_complex_slim.tab.gz",
        CompressionType.GZIP);
    GOSubtreeDB gosub=new GOSubtreeDB(_ccont,_ccmapping,"GO:0043234",false);
    
    MipsCatalogueParser catparse=new MipsCatalogueParser();
    
    // The return values of both calls are not kept, so neither catalogue becomes part of the
    // returned manager.
    catparse.parseCatalogue("MIPS phenotypes",
        _root+"annotation/sce/MIPS/phencat.scheme",
        _root+"annotation/sce/MIPS/phencat_data_14112005",false,null);
    catparse.parseCatalogue("MIPS viability",
        _root+"annotation/sce/MIPS/gene_disruption.scheme",
        _root+"annotation/sce/MIPS/gene_disruption_data_14112005",
        true,null);
    
    // One set named "intron", holding the genes that SGDGeneDB reports as having an intron.
    SimpleAnnotationDB withintron = new SimpleAnnotationDB("Genes with intron");
    withintron.addAnnotationSet(new SimpleAnnotationSet("intron","intron",SGDGeneDB.getGenesWithIntron()));
    
    /*
     * Populate the annotation tree
     */

    AnnotationDBManager paths=new AnnotationDBManager();
    // The second addDB argument is the background flag, which loadBySettings reads from settings
    // column 3; in this loader only the intron database sets it.
    paths.addDB(goBPall,false);
    paths.addDB(annot7DB,false);
    paths.addDB(annot4DB,false);
    
    paths.addDB(goMFall,false);
    
    paths.addDB(gosub,false);
    paths.addDB(goslimComplex,false);
    
    paths.addDB(withintron,true);
    
    Species species=TaxonomyUniverse.getSaccharomycesCerevisiae();
    // Settings rows are appended after the fixed databases, so paths.size() in the message counts
    // both.
    loadBySettings(species,paths,"settings/sce.annots.txt",domain);
    
    System.out.println("Finished loading "+paths.size()+" annotation databases");
    
    return paths;
  }
  
  public AnnotationDBManager loadHumanAnnotations(NCBIGeneDB domain) throws IOException {
    /*
     * Load all databases.
     */
    
    // GO data
    _bpmapping=new OntologyMapping();
    // Binary names carry no _root prefix, so they resolve against the working directory.
    _bpmapping.readBinaryWithOntology("hsaGO.bin");
    _bpont=_bpmapping.getOntologyDAG();
    
    _mfmapping=new OntologyMapping();
    _mfmapping.readBinaryWithOntology("hsaGOMF.bin");
    _mfont=_mfmapping.getOntologyDAG();
    
    _ccmapping=new OntologyMapping();
    _ccmapping.readBinaryWithOntology("hsaGOCC.bin");
    _ccont=_ccmapping.getOntologyDAG();
    
    GOAllLevelsDB goBP=new GOAllLevelsDB("GO biological process",_bpont,_bpmapping,_bpmapping.getGenes());
    GOAllLevelsDB goMF=new GOAllLevelsDB("GO molecular function",_mfont,_mfmapping,_mfmapping.getGenes());
    GOAllLevelsDB goCC=new GOAllLevelsDB("GO cellular compartment",_ccont,_ccmapping,_ccmapping.getGenes());    
    
    GoSingleLevelDB annot7DB=new GoSingleLevelDB(_bpont,_bpmapping,7);
    GoSingleLevelDB annot4DB=new GoSingleLevelDB(_bpont,_bpmapping,4);
    
    // Same GO term id as the yeast subtree, but with the last argument true instead of false.
    GOSubtreeDB gosub=new GOSubtreeDB(_ccont,_ccmapping,"GO:0043234",true);

    AnnotationDBManager paths=new AnnotationDBManager();
    
    paths.addDB(goBP,false);
    paths.addDB(goMF,false);
    paths.addDB(goCC,false);
    
    paths.addDB(annot7DB,false);
    paths.addDB(annot4DB,false);
    paths.addDB(gosub,false);
    
    // The chromosome database is generated from the gene domain, not from a file.
    paths.addDB(domain.generateChromosomeDB(),false);
    
    Species species=TaxonomyUniverse.getHuman();
    loadBySettings(species,paths,"settings/hsa.annots.txt",domain);
    
    System.out.println("Finished loading "+paths.size()+" annotation databases");
    
    return paths;
  }

  /**
   * Every row whose column 0 is not exactly "0" is loaded. Column 2 selects the loader and its
   * columns. For example, "1\tX\tSIMPLE\t1\tf.txt\t0\t2" loads _root+"f.txt" as database X with
   * integer arguments 0 and 2 and marks it as background. A blank line splits into one token, so
   * reading column 1 throws.
   */
  protected void loadBySettings(Species species,
      AnnotationDBManager paths,
      String filename, GeneDB domain)
      throws IOException {
    String line;
    String[] toks;
    /*
     * Load additional annotations using settings file
     * Format is tab-delimited table
     * Column 0 indicates whether the annotation database should be used
     * Column 1 is database name
     * Column 2 is file type
     * Column 3 indicates whether the db should be used for background
     * Column 4 is filename
     * Column 5,6,7 depend on file type and provide further filename argument
     */
    BufferedReader annotReader=OutputUtilities.openInput(filename);
    // Any non-null start value lets the loop begin; the readLine null check ends it.
    line="-";
    try {
    while(line!=null) {
      line=annotReader.readLine();
      if(line==null)break;
      toks=line.split("\t");
      if(toks[0].equals("0"))continue;
      String name=toks[1];
      AnnotationDB annot=null;
      // SIMPLE and SIMPLE_TRANSLATE take the same two integer columns; only SIMPLE_TRANSLATE
      // passes the domain instead of null.
      if(toks[2].equals("SIMPLE")) {
        annot=SimpleAnnotationDB.loadAnnotationDB(_root+toks[4],name,
            Integer.parseInt(toks[5]),
            Integer.parseInt(toks[6]),
            null);
      } else if(toks[2].equals("SIMPLE_SINGLE")) {
        // Takes column 6 as a raw string rather than an integer.
        annot=SimpleAnnotationDB.loadAnnotationDB(_root+toks[4],name,
            Integer.parseInt(toks[5]),
            toks[6]);
      } else if(toks[2].equals("SIMPLE_TRANSLATE")) {
        annot=SimpleAnnotationDB.loadAnnotationDB(_root+toks[4],name,
            Integer.parseInt(toks[5]),
            Integer.parseInt(toks[6]),
            domain);
      } else if(toks[2].equals("SIMPLE_CONVERT")) {
        // Column 7 names a second file under _root that is handed to the conversion loader.
        annot=SimpleAnnotationDB.loadAnnotationDBWithConversion(_root+toks[4],name,
            Integer.parseInt(toks[5]),
            Integer.parseInt(toks[6]),
            _root+toks[7]);
      } else if(toks[2].equals("KEGG")) {
        annot=new PathwaysDB();
        Map<String,String> conv=null;
        // A conversion map is loaded only for taxon 6239, using columns 1 and 3 of a tab-separated
        // file, and for taxon 7227; for every other taxon conv stays null. Columns 4 and 5 are the
        // two KEGG files and column 6 is passed as the first argument.
        switch(species.getTaxaID()) {
          case 6239 : // C. Elegans
            conv=TranslationUtilities.loadMapping(_root+"conversion/cel/Ensembl_v45/gene_ids.txt","\t",1,3);
            break;
          case 7227 : // D.melanogaster
            conv=TranslationUtilities.loadMapping(_root+"annotation/dme/KEGG/Kegg2Gene.txt");
            break;
        }
        ((PathwaysDB) annot).readKEGGFormat(toks[6],
            _root+toks[4],_root+toks[5],conv);
      } else if(toks[2].equals("BOOLEAN")) {
        // Boolean matrix files are always opened as GZIP, whatever their name.
        annot=SimpleAnnotationDB.loadFromBooleanMatrix(name,_root+toks[4],CompressionType.GZIP);
      } else if(toks[2].equals("MIPS")) {
        MipsCatalogueParser catparse=new MipsCatalogueParser();
        // Column 6 equal to "1" gives true; column 7 equal to "-" is passed as null.
        annot=catparse.parseCatalogue(name,_root+toks[4],_root+toks[5],toks[6].equals("1"),
            (toks[7].equals("-") ? null : toks[7]));
      } else if(toks[2].equals("OSHEA")) {
        annot=loadOSheaLocalizationData(_root+toks[4]);
      } else if(toks[2].equals("GMT")) {
        annot=SimpleAnnotationDB.loadGMTFile(_root+toks[4],name,domain);
      } else if(toks[2].equals("BINARY")) {
        annot=new SimpleAnnotationDB(name);
        ((SimpleAnnotationDB) annot).readBinary(_root+toks[4]);
      } else if(toks[2].equals("BINARY_MIRNA")) {
        annot=MiRNATargetDB.readBinary(_root+toks[4]).buildAnnotationDB();
        ((SimpleAnnotationDB) annot).setName(name);
      } else {
        // An unknown type stops the whole load. The finally block still closes the reader.
        throw new IllegalStateException("Unrecognized annotation database type : "+toks[2]);
      }
      // A database is added only once its loader returns; an exception from any row leaves the
      // rows already added in paths.
      paths.addDB(annot,toks[3].equals("1"));
    }
    } finally {
      annotReader.close();
    }
  }
  
  /**
   * Same steps as the human loader but reads binaries under data/ and builds no single-level or
   * subtree databases.
   */
  public AnnotationDBManager loadMouseAnnotations(NCBIGeneDB domain) throws IOException {
    Species species=TaxonomyUniverse.getMouse();
    /*
     * Load all databases.
     */
    
    // GO data
    _bpmapping=new OntologyMapping();
    _bpmapping.readBinaryWithOntology("data/mmuGO.bin");
    _bpont=_bpmapping.getOntologyDAG();
    
    _mfmapping=new OntologyMapping();
    _mfmapping.readBinaryWithOntology("data/mmuGOMF.bin");
    _mfont=_mfmapping.getOntologyDAG();
    
    _ccmapping=new OntologyMapping();
    _ccmapping.readBinaryWithOntology("data/mmuGOCC.bin");
    _ccont=_ccmapping.getOntologyDAG();
    
    GOAllLevelsDB goBP=new GOAllLevelsDB("GO biological process",_bpont,_bpmapping,_bpmapping.getGenes());
    GOAllLevelsDB goMF=new GOAllLevelsDB("GO molecular function",_mfont,_mfmapping,_mfmapping.getGenes());
    GOAllLevelsDB goCC=new GOAllLevelsDB("GO cellular compartment",_ccont,_ccmapping,_ccmapping.getGenes());    
    
    AnnotationDBManager paths=new AnnotationDBManager();
    paths.addDB(goBP,false);
    paths.addDB(goMF,false);
    paths.addDB(goCC,false);
    
    paths.addDB(domain.generateChromosomeDB(),false);
    
    loadBySettings(species,paths,"settings/mmu.annots.txt",domain);
    System.out.println("Finished loading "+paths.size()+" annotation databases");
    return paths;
  }

  /**
   * The loop over paths.getDBs() after loadBySettings has an empty body, so it has no effect.
   */
  public AnnotationDBManager loadFlyAnnotations(NCBIGeneDB domain) throws IOException {
    Species species=TaxonomyUniverse.getFly();
    /*
     * Load all databases.
     */
    
    // GO data
    _bpmapping=new OntologyMapping();
    _bpmapping.readBinaryWithOntology("dmeGO.bin");
    _bpont=_bpmapping.getOntologyDAG();
    
    // Molecular Function data
    _mfmapping=new OntologyMapping();
    _mfmapping.readBinaryWithOntology("dmeGOMF.bin");
    _mfont=_mfmapping.getOntologyDAG();
    
    // Cellular Compartment data
    _ccmapping=new OntologyMapping();
    _ccmapping.readBinaryWithOntology("dmeGOCC.bin");
    _ccont=_ccmapping.getOntologyDAG();
    
    GOAllLevelsDB goBP=new GOAllLevelsDB("GO biological process",_bpont,_bpmapping,_bpmapping.getGenes());
    GOAllLevelsDB goMF=new GOAllLevelsDB("GO molecular function",_mfont,_mfmapping,_mfmapping.getGenes());
    GOAllLevelsDB goCC=new GOAllLevelsDB("GO cellular compartment",_ccont,_ccmapping,_ccmapping.getGenes());    
    
    AnnotationDBManager paths=new AnnotationDBManager();
    paths.addDB(goBP,false);
    paths.addDB(goMF,false);
    paths.addDB(goCC,false);
    
    paths.addDB(domain.generateChromosomeDB(),false);
    
    loadBySettings(species,paths,"settings/dme.annots.txt",domain);
    
    for(AnnotationDB annot : paths.getDBs()) {
    }
    
    System.out.println("Finished loading "+paths.size()+" annotation databases");
    
    return paths;
  }

  /**
   * Unlike the other loaders, this one parses GO from gene2go on every call and writes the
   * binaries, rather than reading them.
   */
  public AnnotationDBManager loadWormAnnotations(NCBIGeneDB domain) throws IOException {
    Species species=TaxonomyUniverse.getCElegans();
    /*
     * Load all databases.
     */
    
    // GO data
    _bpmapping=new OntologyMapping();
    // The mapping is parsed from the gene2go table for this species and written out to a binary
    // file. Each DAG is loaded for its namespace before parsing and taken from the mapping after.
    _bpont=loadGO("biological_process");
    // The true flag and null last argument are passed unchanged to all three namespace parses.
    _bpmapping.parseGene2Go(_root+"conversion/gene2go.gz",true,_bpont,species,null);
    _bpmapping.writeBinaryWithOntology("celGO.bin");
    _bpont=_bpmapping.getOntologyDAG();

    // Molecular Function data
    _mfmapping=new OntologyMapping();
    _mfont=loadGO("molecular_function");
    _mfmapping.parseGene2Go(_root+"conversion/gene2go.gz",true,_mfont,species,null);
    _mfmapping.writeBinaryWithOntology("celGOMF.bin");
    _mfont=_mfmapping.getOntologyDAG();
    
    // Cellular Compartment data
    _ccmapping=new OntologyMapping();
    _ccont=loadGO("cellular_component");
    _ccmapping.parseGene2Go(_root+"conversion/gene2go.gz",true,_ccont,species,null);
    _ccmapping.writeBinaryWithOntology("celGO_CC.bin");
    _ccont=_ccmapping.getOntologyDAG();
    
    GOAllLevelsDB goBP=new GOAllLevelsDB("GO biological process",_bpont,_bpmapping,_bpmapping.getGenes());
    GOAllLevelsDB goMF=new GOAllLevelsDB("GO molecular function",_mfont,_mfmapping,_mfmapping.getGenes());
    GOAllLevelsDB goCC=new GOAllLevelsDB("GO cellular compartment",_ccont,_ccmapping,_ccmapping.getGenes());    
    
    AnnotationDBManager paths=new AnnotationDBManager();
    paths.addDB(goBP,false);
    paths.addDB(goMF,false);
    paths.addDB(goCC,false);
    
    paths.addDB(domain.generateChromosomeDB(),false);
    
    loadBySettings(species,paths,"settings/cel.annots.txt",domain);
    
    for(AnnotationDB annot : paths.getDBs()) {
    }
    
    System.out.println("Finished loading "+paths.size()+" annotation databases");
    return paths;
  }

  /**
   * Takes any GeneDB and adds no chromosome database, since the domain is not cast to NCBIGeneDB.
   */
  public AnnotationDBManager loadZebrafishAnnotations(GeneDB domain) throws IOException {
    Species species=TaxonomyUniverse.getZebrafish();
    
    // GO data
    _bpmapping=new OntologyMapping();
    _bpmapping.readBinaryWithOntology("dreGO.ens.bin");
    _bpont=_bpmapping.getOntologyDAG();
    
    // Molecular Function data
    _mfmapping=new OntologyMapping();
    _mfmapping.readBinaryWithOntology("dreGOMF.ens.bin");
    _mfont=_mfmapping.getOntologyDAG();
    
    // Cellular Compartment data
    _ccmapping=new OntologyMapping();
    _ccmapping.readBinaryWithOntology("dreGOCC.ens.bin");
    _ccont=_ccmapping.getOntologyDAG();
    
    GOAllLevelsDB goBP=new GOAllLevelsDB("GO biological process",_bpont,_bpmapping,_bpmapping.getGenes());
    GOAllLevelsDB goMF=new GOAllLevelsDB("GO molecular function",_mfont,_mfmapping,_mfmapping.getGenes());
    GOAllLevelsDB goCC=new GOAllLevelsDB("GO cellular compartment",_ccont,_ccmapping,_ccmapping.getGenes());    
    
    AnnotationDBManager paths=new AnnotationDBManager();
    paths.addDB(goBP,false);
    paths.addDB(goMF,false);
    paths.addDB(goCC,false);
    
    loadBySettings(species,paths,"settings/dre.annots.txt",domain);
    
    for(AnnotationDB annot : paths.getDBs()) {
    }
    
    System.out.println("Finished loading "+paths.size()+" annotation databases");
    return paths;
  }
  
  public AnnotationDBManager loadChickenAnnotations(GeneDB domain) throws IOException {
    return loadSimpleAnnotations("gg",domain); 
  }
  
  /**
   * name is used only as a file prefix. Only the three GO databases are registered; no settings
   * file or chromosome database is loaded.
   */
  public AnnotationDBManager loadSimpleAnnotations(String name, GeneDB domain) throws IOException {
    Species species=TaxonomyUniverse.getChicken();
    
    // GO data
    _bpmapping=new OntologyMapping();
    _bpmapping.readBinaryWithOntology(name+"GO.ens.bin");
    _bpont=_bpmapping.getOntologyDAG();
    
    // Molecular Function data
    _mfmapping=new OntologyMapping();
    _mfmapping.readBinaryWithOntology(name+"GOMF.ens.bin");
    _mfont=_mfmapping.getOntologyDAG();
    
    // Cellular Compartment data
    _ccmapping=new OntologyMapping();
    _ccmapping.readBinaryWithOntology(name+"GOCC.ens.bin");
    _ccont=_ccmapping.getOntologyDAG();
    
    GOAllLevelsDB goBP=new GOAllLevelsDB("GO biological process",_bpont,_bpmapping,_bpmapping.getGenes());
    GOAllLevelsDB goMF=new GOAllLevelsDB("GO molecular function",_mfont,_mfmapping,_mfmapping.getGenes());
    GOAllLevelsDB goCC=new GOAllLevelsDB("GO cellular compartment",_ccont,_ccmapping,_ccmapping.getGenes());    
    
    AnnotationDBManager paths=new AnnotationDBManager();
    paths.addDB(goBP,false);
    paths.addDB(goMF,false);
    paths.addDB(goCC,false);
    
    System.out.println("Finished loading "+paths.size()+" annotation databases");
    return paths;
  }
  /**
   * Header columns 9 through 31, 23 in all, each become an annotation set named by its header
   * text. Each later row adds its column 1 ORF to every set whose cell is exactly "T". For
   * example, "T" in column 12 adds the ORF to annots[3], named after header column 12. Rows
   * shorter than 32 columns throw.
   */
  public SimpleAnnotationDB loadOSheaLocalizationData(String filename) 
      throws IOException{
    SimpleAnnotationDB outDB = new SimpleAnnotationDB("O'Shea localization");
    BufferedReader br = OutputUtilities.openInput(filename);
    String line = br.readLine();
    String[] toks = line.split("\t");
    // The size 23 matches the 9 to 31 range used by both loops.
    SimpleAnnotationSet[] annots = new SimpleAnnotationSet[23];
    for(int k=9;k<32;k++) {
      annots[k-9] = new SimpleAnnotationSet(toks[k],toks[k]);
      outDB.addAnnotationSet(annots[k-9]);
    }
    line = br.readLine();
    while(line!=null) {
      toks = line.split("\t");
      String orf = toks[1];
      for(int k=9;k<32;k++) {
        if(toks[k].equals("T")) {
          annots[k-9].addGene(orf);
        }
      }
      line = br.readLine();
    }
    br.close();
    return outDB;
  }

  
  /**
   * Groups ORFs by phenotype text and method, drops small groups and writes the result as a binary
   * annotation database for later BINARY loading.
   */
  public void prepareSGDPhenotypes() throws IOException {
    String[] toks = new String[7];
    BufferedReader br = OutputUtilities.openInput(_root+"annotation/sce/sgd_phenotypes.tab");
    String line = "";
    Map<String, Set<String>> map = new HashMap<String,Set<String>>();
    while (line != null) {
      line = br.readLine();
      if(line == null) {
        break;
      }
      // Fills the reused seven-slot buffer instead of allocating a new array per line, so only
      // columns 0 to 6 are available.
      Strings.splitIntoBuffer(line, "\t", toks);
      String orf = toks[0];
      String method = toks[3];
      if(method.equals("Free text")) {
        continue;
      }
      // The key joins phenotype and method, so one phenotype seen under two methods becomes two
      // sets; with column 4 "P" and method "M" the key is "P (M)".
      String cat = toks[4]+" ("+method+")";
      if(!map.containsKey(cat)) {
        map.put(cat, new HashSet<String>());
      }
      map.get(cat).add(orf);
    }
    br.close();
    SimpleAnnotationDB db = new SimpleAnnotationDB("SGD phenotypes");
    for(String cat : map.keySet()) {
      Set<String> orfs = map.get(cat);
      // Categories with fewer than 4 ORFs are left out; a category with exactly 4 is kept.
      if(orfs.size() < 4) {
        continue;
      }
      db.addAnnotationSet(new SimpleAnnotationSet(cat, cat, orfs));
    }
    db.writeBinary(_root + "annotation/sce/sgd_phenotypes.bin");
  }
  
  /**
   * Runs the human load with "gagadata/" as the root for both the domain loader and this loader.
   * The bgSet argument is null, and loadDefault does not read it.
   */
  public static final void main(String[] args) throws IOException {
    Species species=TaxonomyUniverse.getHuman();
    NCBIGeneDB domain=new DefaultDomainLoader("gagadata/").loadHSADomain(species);
    AnnotationDBManager paths=new DefaultAnnotationDBLoader("gagadata/").loadDefault(species, null, domain);
    // Looks up a database added through the human settings file, since none of the fixed databases
    // has this name, and writes it as tab-delimited text.
    AnnotationDB db=paths.getDB("Blood cell types");
    BufferedWriter bw=OutputUtilities.openOutput("blood_cell_types.txt");
    db.writeTabDelimited(bw);
    bw.close();
  }
}
