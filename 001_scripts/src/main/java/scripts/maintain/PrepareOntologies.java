/*
 * Builds binary gene-to-GO mapping files, three per organism, one for each GO namespace
 * (biological_process, molecular_function, cellular_component). Every prepare method calls loadGO
 * once per namespace, getting a freshly parsed ontology narrowed to that namespace's root. It then
 * fills a new OntologyMapping from one annotation source and writes it, with its ontology, to an
 * organism-specific .bin file. Three sources are used: the gzipped SGD association file checked
 * against a gene domain, gzipped gene2go filtered by Species, or an Ensembl transcript-to-GO text
 * file with a namespace name. No state is shared between methods, and operate runs only the CJ and
 * PA preparations.
 */
package scripts.maintain;

import edu.mitetix.compbio.annot.OboParser;
import edu.mitetix.compbio.annot.OntologyDAG;
import edu.mitetix.compbio.annot.OntologyMapping;
import edu.mitetix.compbio.genedb.SGDGeneDB;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.IOException;

import scripts.ScriptBase;
import scripts.SysbioSystem;

/**
 * Script entry point: operate chooses which organisms are processed, and main runs it without
 * further setup.
 */
public class PrepareOntologies extends ScriptBase
{

	/**
	 * Returns a GO graph read from scratch on every call, so each namespace gets its own instance
	 * and restricting one never affects another. A null namespace keeps every root; any other
	 * value narrows the graph to the root that getRoot returns for that name. The name must match
	 * a root present in the OBO file, and what happens otherwise depends on OntologyDAG.
	 */
	public OntologyDAG loadGO(String namespace) throws IOException
	{
		OboParser oboParser = new OboParser();
		// The OBO file name is relative, so it resolves against the working directory rather than
		// a configured data root, and it is read as plain text.
		OntologyDAG ont = oboParser.parseOntology("gene_ontology.obo",OutputUtilities.CompressionType.UNCOMPRESSED);
		
		// restrictRoots is called for its effect on ont, since any return value is ignored, so the
		// same object is narrowed and then returned.
		if (namespace != null)
			ont.restrictRoots(ont.getRoot(namespace));
		
		// Runs after the optional restriction so the reindexing sees the narrowed graph; it runs
		// in both the null and non-null cases.
		ont.reindexTerms();
		return ont;
	}
		
	/**
	 * Yeast build from the SGD gene association file, checked against a gene domain, writing
	 * sceGO.bin, sceGOMF.bin and sceGOCC.bin. All three passes read the same gzipped input.
	 */
	public void prepareSCE() throws IOException
	{
		Species species = TaxonomyUniverse.getSaccharomycesCerevisiae();
		// The gene domain is loaded once and reused for all three namespaces, unlike the ontology,
		// which is reloaded for each.
		SGDGeneDB domain = loadSCEDomain();
		
		OntologyDAG bpont = loadGO("biological_process");
		OntologyMapping bpmapping = new OntologyMapping();
		// The input path is built from SysbioSystem.getRoot(), a static call, while the gene2go
		// methods use the inherited getRoot(). The file is declared as GZIP to match its .gz
		// suffix.
		bpmapping.parseUsingDomain(SysbioSystem.getRoot() + "annotation/sce/GO/gene_association.sgd.gz",OutputUtilities.CompressionType.GZIP, domain, bpont, 1);
		// Written to a relative path, so output lands in the working directory, next to every
		// other .bin this class writes.
		bpmapping.writeBinaryWithOntology("sceGO.bin");

		// A fresh molecular_function graph, because bpont has already been narrowed to
		// biological_process and cannot be reused.
		OntologyDAG mfont = loadGO("molecular_function");
		OntologyMapping mfmapping = new OntologyMapping();
		mfmapping.parseUsingDomain(SysbioSystem.getRoot() + "annotation/sce/GO/gene_association.sgd.gz",OutputUtilities.CompressionType.GZIP, domain, mfont, 1);
		mfmapping.writeBinaryWithOntology("sceGOMF.bin");
		
		OntologyDAG ccont = loadGO("cellular_component");
		OntologyMapping ccmapping = new OntologyMapping();
		// Same input and domain as the biological_process pass. Only the ontology passed in
		// differs, which decides which annotations can map.
		ccmapping.parseUsingDomain(SysbioSystem.getRoot() + "annotation/sce/GO/gene_association.sgd.gz",OutputUtilities.CompressionType.GZIP, domain, ccont, 1);
		ccmapping.writeBinaryWithOntology("sceGOCC.bin");		
	}

	/**
	 * Human build from NCBI gene2go, writing hsaGO.bin, hsaGOMF.bin and hsaGOCC.bin. The whole
	 * gene2go file is parsed once per namespace.
	 */
	public void prepareHSA() throws IOException
	{
		Species species = TaxonomyUniverse.getHuman();
		
		OntologyDAG bpont = loadGO("biological_process");
		OntologyMapping bpmapping = new OntologyMapping();
		// The path comes from the inherited getRoot() and the file is gzipped. The Species
		// argument is what separates human rows from other organisms in this shared file. The
		// meaning of the true flag is set inside OntologyMapping.
		bpmapping.parseGene2Go(getRoot() + "annotation/gene2go.gz", true, bpont, species);
		bpmapping.writeBinaryWithOntology("hsaGO.bin");
		
		OntologyDAG mfont = loadGO("molecular_function");
		OntologyMapping mfmapping = new OntologyMapping();
		// Same file, flag and species as the previous pass; only the molecular_function graph
		// differs.
		mfmapping.parseGene2Go(getRoot() + "annotation/gene2go.gz", true, mfont, species);
		mfmapping.writeBinaryWithOntology("hsaGOMF.bin");
		
		OntologyDAG ccont = loadGO("cellular_component");
		OntologyMapping ccmapping = new OntologyMapping();
		ccmapping.parseGene2Go(getRoot() + "annotation/gene2go.gz", true, ccont, species);
		ccmapping.writeBinaryWithOntology("hsaGOCC.bin");

	}

	/**
	 * Mouse version of the gene2go build. It differs from prepareHSA only in the Species passed
	 * and the mmu output prefix.
	 */
	public void prepareMMU() throws IOException
	{
		Species species = TaxonomyUniverse.getMouse();
		
		OntologyDAG bpont = loadGO("biological_process");
		 
		OntologyMapping bpmapping = new OntologyMapping();
		// The species filter is the only thing that keeps these mapping files from overlapping
		// with the human and fly ones, since all read the same gene2go.gz.
		bpmapping.parseGene2Go(getRoot() + "annotation/gene2go.gz", true, bpont, species);
		bpmapping.writeBinaryWithOntology("mmuGO.bin");

		OntologyDAG mfont = loadGO("molecular_function");
		OntologyMapping mfmapping = new OntologyMapping();
		mfmapping.parseGene2Go(getRoot() + "annotation/gene2go.gz", true, mfont, species);
		mfmapping.writeBinaryWithOntology("mmuGOMF.bin");
		
		OntologyDAG ccont = loadGO("cellular_component");
		OntologyMapping ccmapping = new OntologyMapping();
		ccmapping.parseGene2Go(getRoot() + "annotation/gene2go.gz", true, ccont, species);
		ccmapping.writeBinaryWithOntology("mmuGOCC.bin");
		
	}
	
	/**
	 * Fly version of the gene2go build, writing dmeGO.bin, dmeGOMF.bin and dmeGOCC.bin.
	 */
	public void prepareDME() throws IOException
	{
		Species species = TaxonomyUniverse.getFly();
		
		OntologyDAG bpont = loadGO("biological_process");
		OntologyMapping bpmapping = new OntologyMapping();
		bpmapping.parseGene2Go(getRoot() + "annotation/gene2go.gz", true, bpont, species);
		bpmapping.writeBinaryWithOntology("dmeGO.bin");
		
		OntologyDAG mfont = loadGO("molecular_function");
		OntologyMapping mfmapping = new OntologyMapping();
		mfmapping.parseGene2Go(getRoot() + "annotation/gene2go.gz", true, mfont, species);
		mfmapping.writeBinaryWithOntology("dmeGOMF.bin");
		
		OntologyDAG ccont = loadGO("cellular_component");
		OntologyMapping ccmapping = new OntologyMapping();
		ccmapping.parseGene2Go(getRoot() + "annotation/gene2go.gz", true, ccont, species);
		ccmapping.writeBinaryWithOntology("dmeGOCC.bin");
	}
	
	
	
	/**
	 * Worm version of the gene2go build, writing celGO.bin, celGOMF.bin and celGOCC.bin.
	 */
	public void prepareCEL() throws IOException
	{
		Species species = TaxonomyUniverse.getCElegans();
		
		OntologyDAG bpont = loadGO("biological_process");
		 
		OntologyMapping bpmapping = new OntologyMapping();
		bpmapping.parseGene2Go(getRoot() + "annotation/gene2go.gz", true, bpont, species);
		bpmapping.writeBinaryWithOntology("celGO.bin");

		OntologyDAG mfont = loadGO("molecular_function");
		OntologyMapping mfmapping = new OntologyMapping();
		mfmapping.parseGene2Go(getRoot() + "annotation/gene2go.gz", true, mfont, species);
		mfmapping.writeBinaryWithOntology("celGOMF.bin");
		
		OntologyDAG ccont = loadGO("cellular_component");
		OntologyMapping ccmapping = new OntologyMapping();
		ccmapping.parseGene2Go(getRoot() + "annotation/gene2go.gz", true, ccont, species);
		ccmapping.writeBinaryWithOntology("celGOCC.bin");
	}
	
	
	/**
	 * Zebrafish build from an Ensembl transcript-to-GO text file. It takes no Species; the
	 * organism is fixed only by the input file name. Outputs use the .ens.bin suffix, which sets
	 * them apart from the gene2go outputs.
	 */
	public void prepareDRE() throws IOException
	{
		Species species = TaxonomyUniverse.getZebrafish();
		
		OntologyDAG bpont = loadGO("biological_process");
		 
		OntologyMapping bpmapping = new OntologyMapping();
		// The input is a relative path with no data root and no compression type. The namespace
		// string is passed both to loadGO and to the parser, and the two are kept identical in
		// every pass. The false flag's meaning is set inside OntologyMapping.
		bpmapping.parseEnst2GoEns67("dr7.ens75.enst2go.txt",false,bpont,"biological_process");
		bpmapping.writeBinaryWithOntology("dreGO.ens.bin");
		
		OntologyDAG mfont = loadGO("molecular_function");
		OntologyMapping mfmapping = new OntologyMapping();
		// A mismatch between the parser's namespace string and the ontology loaded two lines up
		// would pair annotations with a graph restricted to a different root.
		mfmapping.parseEnst2GoEns67("dr7.ens75.enst2go.txt",false,mfont,"molecular_function");
		mfmapping.writeBinaryWithOntology("dreGOMF.ens.bin");
	
		
		OntologyDAG ccont = loadGO("cellular_component");
		OntologyMapping ccmapping = new OntologyMapping();
		ccmapping.parseEnst2GoEns67("dr7.ens75.enst2go.txt",false,ccont,"cellular_component");
		ccmapping.writeBinaryWithOntology("dreGOCC.ens.bin");

	}

	/**
	 * Same Ensembl build for the gg4 file. Output names drop the organism-code letter pattern used
	 * elsewhere and start with gg.
	 */
	public void prepareGGA() throws IOException
	{
		OntologyDAG bpont = loadGO("biological_process");
		 
		OntologyMapping bpmapping = new OntologyMapping();
		// Each of the three passes reads this transcript file again, so one missing file fails at
		// the first pass, before any .bin for this organism is written.
		bpmapping.parseEnst2GoEns67("gg4.ens75.enst2go.txt",false,bpont,"biological_process");
		bpmapping.writeBinaryWithOntology("ggGO.ens.bin");
		
		OntologyDAG mfont = loadGO("molecular_function");
		OntologyMapping mfmapping = new OntologyMapping();
		mfmapping.parseEnst2GoEns67("gg4.ens75.enst2go.txt",false,mfont,"molecular_function");
		mfmapping.writeBinaryWithOntology("ggGOMF.ens.bin");
	
		
		OntologyDAG ccont = loadGO("cellular_component");
		OntologyMapping ccmapping = new OntologyMapping();
		ccmapping.parseEnst2GoEns67("gg4.ens75.enst2go.txt",false,ccont,"cellular_component");
		ccmapping.writeBinaryWithOntology("ggGOCC.ens.bin");

	}
	
	/**
	 * Ensembl build for the cf3 file, writing cfGO.ens.bin, cfGOMF.ens.bin and cfGOCC.ens.bin.
	 */
	public void prepareCFA() throws IOException
	{
		OntologyDAG bpont = loadGO("biological_process");
		 
		OntologyMapping bpmapping = new OntologyMapping();
		bpmapping.parseEnst2GoEns67("cf3.ens75.enst2go.txt",false,bpont,"biological_process");
		bpmapping.writeBinaryWithOntology("cfGO.ens.bin");
		
		OntologyDAG mfont = loadGO("molecular_function");
		OntologyMapping mfmapping = new OntologyMapping();
		mfmapping.parseEnst2GoEns67("cf3.ens75.enst2go.txt",false,mfont,"molecular_function");
		mfmapping.writeBinaryWithOntology("cfGOMF.ens.bin");
	
		
		OntologyDAG ccont = loadGO("cellular_component");
		OntologyMapping ccmapping = new OntologyMapping();
		ccmapping.parseEnst2GoEns67("cf3.ens75.enst2go.txt",false,ccont,"cellular_component");
		ccmapping.writeBinaryWithOntology("cfGOCC.ens.bin");

	}
	
	/**
	 * Ensembl build for the xt3 file, writing the xt-prefixed .ens.bin files.
	 */
	public void prepareXTR() throws IOException
	{
		OntologyDAG bpont = loadGO("biological_process");
		 
		OntologyMapping bpmapping = new OntologyMapping();
		bpmapping.parseEnst2GoEns67("xt3.ens75.enst2go.txt",false,bpont,"biological_process");
		bpmapping.writeBinaryWithOntology("xtGO.ens.bin");
		
		OntologyDAG mfont = loadGO("molecular_function");
		OntologyMapping mfmapping = new OntologyMapping();
		mfmapping.parseEnst2GoEns67("xt3.ens75.enst2go.txt",false,mfont,"molecular_function");
		mfmapping.writeBinaryWithOntology("xtGOMF.ens.bin");
	
		
		OntologyDAG ccont = loadGO("cellular_component");
		OntologyMapping ccmapping = new OntologyMapping();
		ccmapping.parseEnst2GoEns67("xt3.ens75.enst2go.txt",false,ccont,"cellular_component");
		ccmapping.writeBinaryWithOntology("xtGOCC.ens.bin");

	}
	
	/**
	 * Ensembl build for the md5 file, writing the md-prefixed .ens.bin files.
	 */
	public void prepareMDO() throws IOException
	{
		OntologyDAG bpont = loadGO("biological_process");
		 
		OntologyMapping bpmapping = new OntologyMapping();
		bpmapping.parseEnst2GoEns67("md5.ens75.enst2go.txt",false,bpont,"biological_process");
		bpmapping.writeBinaryWithOntology("mdGO.ens.bin");
		
		OntologyDAG mfont = loadGO("molecular_function");
		OntologyMapping mfmapping = new OntologyMapping();
		mfmapping.parseEnst2GoEns67("md5.ens75.enst2go.txt",false,mfont,"molecular_function");
		mfmapping.writeBinaryWithOntology("mdGOMF.ens.bin");
	
		
		OntologyDAG ccont = loadGO("cellular_component");
		OntologyMapping ccmapping = new OntologyMapping();
		ccmapping.parseEnst2GoEns67("md5.ens75.enst2go.txt",false,ccont,"cellular_component");
		ccmapping.writeBinaryWithOntology("mdGOCC.ens.bin");

	}
	
	/**
	 * Ensembl build for the ga1 file, writing the ga-prefixed .ens.bin files.
	 */
	public void prepareGAC() throws IOException
	{
		OntologyDAG bpont = loadGO("biological_process");
		 
		OntologyMapping bpmapping = new OntologyMapping();
		bpmapping.parseEnst2GoEns67("ga1.ens75.enst2go.txt",false,bpont,"biological_process");
		bpmapping.writeBinaryWithOntology("gaGO.ens.bin");
		
		OntologyDAG mfont = loadGO("molecular_function");
		OntologyMapping mfmapping = new OntologyMapping();
		mfmapping.parseEnst2GoEns67("ga1.ens75.enst2go.txt",false,mfont,"molecular_function");
		mfmapping.writeBinaryWithOntology("gaGOMF.ens.bin");
	
		
		OntologyDAG ccont = loadGO("cellular_component");
		OntologyMapping ccmapping = new OntologyMapping();
		ccmapping.parseEnst2GoEns67("ga1.ens75.enst2go.txt",false,ccont,"cellular_component");
		ccmapping.writeBinaryWithOntology("gaGOCC.ens.bin");

	}
	
	/**
	 * Ensembl build whose input sits in a subdirectory and carries ens69 in its name, unlike the
	 * ens75 inputs around it. The path is still relative to the working directory.
	 */
	public void prepareDNO() throws IOException
	{
		OntologyDAG bpont = loadGO("biological_process");
		 
		OntologyMapping bpmapping = new OntologyMapping();
		// If the subdirectory is absent from the working directory, the read fails here and
		// nothing is written for this organism.
		bpmapping.parseEnst2GoEns67("lincs/armadillo/dn3.ens69.enst2go.txt",false,bpont,"biological_process");
		bpmapping.writeBinaryWithOntology("dnGO.ens.bin");
		
		OntologyDAG mfont = loadGO("molecular_function");
		OntologyMapping mfmapping = new OntologyMapping();
		mfmapping.parseEnst2GoEns67("lincs/armadillo/dn3.ens69.enst2go.txt",false,mfont,"molecular_function");
		mfmapping.writeBinaryWithOntology("dnGOMF.ens.bin");
	
		
		OntologyDAG ccont = loadGO("cellular_component");
		OntologyMapping ccmapping = new OntologyMapping();
		ccmapping.parseEnst2GoEns67("lincs/armadillo/dn3.ens69.enst2go.txt",false,ccont,"cellular_component");
		ccmapping.writeBinaryWithOntology("dnGOCC.ens.bin");

	}
	
	/**
	 * Ensembl build for the oc2 file, writing the oc-prefixed .ens.bin files.
	 */
	public void prepareOC() throws IOException
	{
		OntologyDAG bpont = loadGO("biological_process");
		 
		OntologyMapping bpmapping = new OntologyMapping();
		bpmapping.parseEnst2GoEns67("oc2.ens75.enst2go.txt",false,bpont,"biological_process");
		bpmapping.writeBinaryWithOntology("ocGO.ens.bin");
		
		OntologyDAG mfont = loadGO("molecular_function");
		OntologyMapping mfmapping = new OntologyMapping();
		mfmapping.parseEnst2GoEns67("oc2.ens75.enst2go.txt",false,mfont,"molecular_function");
		mfmapping.writeBinaryWithOntology("ocGOMF.ens.bin");
	
		
		OntologyDAG ccont = loadGO("cellular_component");
		OntologyMapping ccmapping = new OntologyMapping();
		ccmapping.parseEnst2GoEns67("oc2.ens75.enst2go.txt",false,ccont,"cellular_component");
		ccmapping.writeBinaryWithOntology("ocGOCC.ens.bin");

	}
	
	/**
	 * Ensembl build for the ot2 file, writing the ot-prefixed .ens.bin files.
	 */
	public void prepareOT() throws IOException
	{
		OntologyDAG bpont = loadGO("biological_process");
		 
		OntologyMapping bpmapping = new OntologyMapping();
		bpmapping.parseEnst2GoEns67("ot2.ens75.enst2go.txt",false,bpont,"biological_process");
		bpmapping.writeBinaryWithOntology("otGO.ens.bin");
		
		OntologyDAG mfont = loadGO("molecular_function");
		OntologyMapping mfmapping = new OntologyMapping();
		mfmapping.parseEnst2GoEns67("ot2.ens75.enst2go.txt",false,mfont,"molecular_function");
		mfmapping.writeBinaryWithOntology("otGOMF.ens.bin");
	
		
		OntologyDAG ccont = loadGO("cellular_component");
		OntologyMapping ccmapping = new OntologyMapping();
		ccmapping.parseEnst2GoEns67("ot2.ens75.enst2go.txt",false,ccont,"cellular_component");
		ccmapping.writeBinaryWithOntology("otGOCC.ens.bin");

	}
	
	/**
	 * Ensembl build for the ol2 file, writing the ol-prefixed .ens.bin files.
	 */
	public void prepareOL() throws IOException
	{
		OntologyDAG bpont = loadGO("biological_process");
		 
		OntologyMapping bpmapping = new OntologyMapping();
		bpmapping.parseEnst2GoEns67("ol2.ens75.enst2go.txt",false,bpont,"biological_process");
		bpmapping.writeBinaryWithOntology("olGO.ens.bin");
		
		OntologyDAG mfont = loadGO("molecular_function");
		OntologyMapping mfmapping = new OntologyMapping();
		mfmapping.parseEnst2GoEns67("ol2.ens75.enst2go.txt",false,mfont,"molecular_function");
		mfmapping.writeBinaryWithOntology("olGOMF.ens.bin");
	
		
		OntologyDAG ccont = loadGO("cellular_component");
		OntologyMapping ccmapping = new OntologyMapping();
		ccmapping.parseEnst2GoEns67("ol2.ens75.enst2go.txt",false,ccont,"cellular_component");
		ccmapping.writeBinaryWithOntology("olGOCC.ens.bin");

	}
	
	/**
	 * Ensembl build for the rm3 file, writing the rm-prefixed .ens.bin files.
	 */
	public void prepareRM() throws IOException
	{
		OntologyDAG bpont = loadGO("biological_process");
		 
		OntologyMapping bpmapping = new OntologyMapping();
		bpmapping.parseEnst2GoEns67("rm3.ens75.enst2go.txt",false,bpont,"biological_process");
		bpmapping.writeBinaryWithOntology("rmGO.ens.bin");
		
		OntologyDAG mfont = loadGO("molecular_function");
		OntologyMapping mfmapping = new OntologyMapping();
		mfmapping.parseEnst2GoEns67("rm3.ens75.enst2go.txt",false,mfont,"molecular_function");
		mfmapping.writeBinaryWithOntology("rmGOMF.ens.bin");
	
		
		OntologyDAG ccont = loadGO("cellular_component");
		OntologyMapping ccmapping = new OntologyMapping();
		ccmapping.parseEnst2GoEns67("rm3.ens75.enst2go.txt",false,ccont,"cellular_component");
		ccmapping.writeBinaryWithOntology("rmGOCC.ens.bin");

	}
	
	
	
	/**
	 * Ensembl build for the lc1 file, writing the lc-prefixed .ens.bin files.
	 */
	public void prepareLC() throws IOException
	{
		OntologyDAG bpont = loadGO("biological_process");
		 
		OntologyMapping bpmapping = new OntologyMapping();
		bpmapping.parseEnst2GoEns67("lc1.ens75.enst2go.txt",false,bpont,"biological_process");
		bpmapping.writeBinaryWithOntology("lcGO.ens.bin");
		
		OntologyDAG mfont = loadGO("molecular_function");
		OntologyMapping mfmapping = new OntologyMapping();
		mfmapping.parseEnst2GoEns67("lc1.ens75.enst2go.txt",false,mfont,"molecular_function");
		mfmapping.writeBinaryWithOntology("lcGOMF.ens.bin");
	
		
		OntologyDAG ccont = loadGO("cellular_component");
		OntologyMapping ccmapping = new OntologyMapping();
		ccmapping.parseEnst2GoEns67("lc1.ens75.enst2go.txt",false,ccont,"cellular_component");
		ccmapping.writeBinaryWithOntology("lcGOCC.ens.bin");

	}
	
	/**
	 * Ensembl build for the oa3 file, writing the oa-prefixed .ens.bin files.
	 */
	public void prepareOA() throws IOException
	{
		OntologyDAG bpont = loadGO("biological_process");
		 
		OntologyMapping bpmapping = new OntologyMapping();
		bpmapping.parseEnst2GoEns67("oa3.ens75.enst2go.txt",false,bpont,"biological_process");
		bpmapping.writeBinaryWithOntology("oaGO.ens.bin");
		
		OntologyDAG mfont = loadGO("molecular_function");
		OntologyMapping mfmapping = new OntologyMapping();
		mfmapping.parseEnst2GoEns67("oa3.ens75.enst2go.txt",false,mfont,"molecular_function");
		mfmapping.writeBinaryWithOntology("oaGOMF.ens.bin");
	
		
		OntologyDAG ccont = loadGO("cellular_component");
		OntologyMapping ccmapping = new OntologyMapping();
		ccmapping.parseEnst2GoEns67("oa3.ens75.enst2go.txt",false,ccont,"cellular_component");
		ccmapping.writeBinaryWithOntology("oaGOCC.ens.bin");

	}
	
	/**
	 * Ensembl build whose input name has no ens release segment. It is still handled by the same
	 * parseEnst2GoEns67 parser as the others.
	 */
	public void prepareLO() throws IOException
	{
		OntologyDAG bpont = loadGO("biological_process");
		 
		OntologyMapping bpmapping = new OntologyMapping();
		bpmapping.parseEnst2GoEns67("lo1.enst2go.txt",false,bpont,"biological_process");
		bpmapping.writeBinaryWithOntology("loGO.ens.bin");
		
		OntologyDAG mfont = loadGO("molecular_function");
		OntologyMapping mfmapping = new OntologyMapping();
		mfmapping.parseEnst2GoEns67("lo1.enst2go.txt",false,mfont,"molecular_function");
		mfmapping.writeBinaryWithOntology("loGOMF.ens.bin");
	
		
		OntologyDAG ccont = loadGO("cellular_component");
		OntologyMapping ccmapping = new OntologyMapping();
		ccmapping.parseEnst2GoEns67("lo1.enst2go.txt",false,ccont,"cellular_component");
		ccmapping.writeBinaryWithOntology("loGOCC.ens.bin");

	}
	
	
	/**
	 * Ensembl build for mf1.enst2go.txt. The local name mfont still refers to the
	 * molecular_function graph, not to this organism's mf prefix.
	 */
	public void prepareMF() throws IOException
	{
		OntologyDAG bpont = loadGO("biological_process");
		 
		OntologyMapping bpmapping = new OntologyMapping();
		bpmapping.parseEnst2GoEns67("mf1.enst2go.txt",false,bpont,"biological_process");
		bpmapping.writeBinaryWithOntology("mfGO.ens.bin");
		
		OntologyDAG mfont = loadGO("molecular_function");
		OntologyMapping mfmapping = new OntologyMapping();
		mfmapping.parseEnst2GoEns67("mf1.enst2go.txt",false,mfont,"molecular_function");
		mfmapping.writeBinaryWithOntology("mfGOMF.ens.bin");
	
		
		OntologyDAG ccont = loadGO("cellular_component");
		OntologyMapping ccmapping = new OntologyMapping();
		ccmapping.parseEnst2GoEns67("mf1.enst2go.txt",false,ccont,"cellular_component");
		ccmapping.writeBinaryWithOntology("mfGOCC.ens.bin");

	}
	
	/**
	 * One of the two builds operate runs. It reads cj3.enst2go.txt from the working directory and
	 * writes cjGO.ens.bin, cjGOMF.ens.bin and cjGOCC.ens.bin.
	 */
	public void prepareCJ() throws IOException
	{
		OntologyDAG bpont = loadGO("biological_process");
		 
		OntologyMapping bpmapping = new OntologyMapping();
		// The biological_process pass runs first, so if the input is missing, no cj output is
		// produced.
		bpmapping.parseEnst2GoEns67("cj3.enst2go.txt",false,bpont,"biological_process");
		bpmapping.writeBinaryWithOntology("cjGO.ens.bin");
		
		OntologyDAG mfont = loadGO("molecular_function");
		OntologyMapping mfmapping = new OntologyMapping();
		mfmapping.parseEnst2GoEns67("cj3.enst2go.txt",false,mfont,"molecular_function");
		mfmapping.writeBinaryWithOntology("cjGOMF.ens.bin");
	
		
		OntologyDAG ccont = loadGO("cellular_component");
		OntologyMapping ccmapping = new OntologyMapping();
		ccmapping.parseEnst2GoEns67("cj3.enst2go.txt",false,ccont,"cellular_component");
		ccmapping.writeBinaryWithOntology("cjGOCC.ens.bin");

	}
	
	/**
	 * The second build operate runs. It reads pa2.enst2go.txt and writes the pa-prefixed .ens.bin
	 * files.
	 */
	public void preparePA() throws IOException
	{
		OntologyDAG bpont = loadGO("biological_process");
		 
		OntologyMapping bpmapping = new OntologyMapping();
		bpmapping.parseEnst2GoEns67("pa2.enst2go.txt",false,bpont,"biological_process");
		bpmapping.writeBinaryWithOntology("paGO.ens.bin");
		
		OntologyDAG mfont = loadGO("molecular_function");
		OntologyMapping mfmapping = new OntologyMapping();
		mfmapping.parseEnst2GoEns67("pa2.enst2go.txt",false,mfont,"molecular_function");
		mfmapping.writeBinaryWithOntology("paGOMF.ens.bin");
	
		
		OntologyDAG ccont = loadGO("cellular_component");
		OntologyMapping ccmapping = new OntologyMapping();
		ccmapping.parseEnst2GoEns67("pa2.enst2go.txt",false,ccont,"cellular_component");
		ccmapping.writeBinaryWithOntology("paGOCC.ens.bin");

	}
	
	/**
	 * Ensembl build for the sp4 file, writing the sp-prefixed .ens.bin files.
	 */
	public void prepareSP() throws IOException
	{
		OntologyDAG bpont = loadGO("biological_process");
		 
		OntologyMapping bpmapping = new OntologyMapping();
		bpmapping.parseEnst2GoEns67("sp4.enst2go.txt",false,bpont,"biological_process");
		bpmapping.writeBinaryWithOntology("spGO.ens.bin");
		
		OntologyDAG mfont = loadGO("molecular_function");
		OntologyMapping mfmapping = new OntologyMapping();
		mfmapping.parseEnst2GoEns67("sp4.enst2go.txt",false,mfont,"molecular_function");
		mfmapping.writeBinaryWithOntology("spGOMF.ens.bin");
	
		
		OntologyDAG ccont = loadGO("cellular_component");
		OntologyMapping ccmapping = new OntologyMapping();
		ccmapping.parseEnst2GoEns67("sp4.enst2go.txt",false,ccont,"cellular_component");
		ccmapping.writeBinaryWithOntology("spGOCC.ens.bin");

	}
	
	/**
	 * Human build from Ensembl transcripts rather than gene2go. The hgEns prefix keeps its outputs
	 * apart from hsaGO.bin, hsaGOMF.bin and hsaGOCC.bin, so both sets can exist side by side.
	 */
	public void prepareHSAEns() throws IOException
	{
		OntologyDAG bpont = loadGO("biological_process");
		 
		OntologyMapping bpmapping = new OntologyMapping();
		bpmapping.parseEnst2GoEns67("hg19.ens75.enst2go.txt",false,bpont,"biological_process");
		bpmapping.writeBinaryWithOntology("hgEnsGO.ens.bin");
		
		OntologyDAG mfont = loadGO("molecular_function");
		OntologyMapping mfmapping = new OntologyMapping();
		mfmapping.parseEnst2GoEns67("hg19.ens75.enst2go.txt",false,mfont,"molecular_function");
		mfmapping.writeBinaryWithOntology("hgEnsGOMF.ens.bin");
	
		
		OntologyDAG ccont = loadGO("cellular_component");
		OntologyMapping ccmapping = new OntologyMapping();
		ccmapping.parseEnst2GoEns67("hg19.ens75.enst2go.txt",false,ccont,"cellular_component");
		ccmapping.writeBinaryWithOntology("hgEnsGOCC.ens.bin");

	}
	
	/**
	 * Mouse build from Ensembl transcripts. The mmEns prefix keeps its outputs apart from the mmu
	 * gene2go files.
	 */
	public void prepareMMUEns() throws IOException
	{
		OntologyDAG bpont = loadGO("biological_process");
		 
		OntologyMapping bpmapping = new OntologyMapping();
		bpmapping.parseEnst2GoEns67("mm9.ens75.enst2go.txt",false,bpont,"biological_process");
		bpmapping.writeBinaryWithOntology("mmEnsGO.ens.bin");
		
		OntologyDAG mfont = loadGO("molecular_function");
		OntologyMapping mfmapping = new OntologyMapping();
		mfmapping.parseEnst2GoEns67("mm9.ens75.enst2go.txt",false,mfont,"molecular_function");
		mfmapping.writeBinaryWithOntology("mmEnsGOMF.ens.bin");
	
		
		OntologyDAG ccont = loadGO("cellular_component");
		OntologyMapping ccmapping = new OntologyMapping();
		ccmapping.parseEnst2GoEns67("mm9.ens75.enst2go.txt",false,ccont,"cellular_component");
		ccmapping.writeBinaryWithOntology("mmEnsGOCC.ens.bin");

	}
	
	/**
	 * Ensembl build for the ac2 file, writing the ac-prefixed .ens.bin files.
	 */
	public void prepareAC() throws IOException
	{
		OntologyDAG bpont = loadGO("biological_process");
		 
		OntologyMapping bpmapping = new OntologyMapping();
		bpmapping.parseEnst2GoEns67("ac2.ens75.enst2go.txt",false,bpont,"biological_process");
		bpmapping.writeBinaryWithOntology("acGO.ens.bin");
		
		OntologyDAG mfont = loadGO("molecular_function");
		OntologyMapping mfmapping = new OntologyMapping();
		mfmapping.parseEnst2GoEns67("ac2.ens75.enst2go.txt",false,mfont,"molecular_function");
		mfmapping.writeBinaryWithOntology("acGOMF.ens.bin");
	
		
		OntologyDAG ccont = loadGO("cellular_component");
		OntologyMapping ccmapping = new OntologyMapping();
		ccmapping.parseEnst2GoEns67("ac2.ens75.enst2go.txt",false,ccont,"cellular_component");
		ccmapping.writeBinaryWithOntology("acGOCC.ens.bin");

	}
	
	/**
	 * Decides which organisms are built. Only CJ and then PA run; any other prepare method must be
	 * called here to take effect. Each call rewrites its three output files.
	 */
	@Override
	public void operate() throws IOException
	{
		// CJ runs before PA, so an IOException here stops the run before PA starts.
		prepareCJ();
		preparePA();
	}

	/**
	 * Builds the script with its no-argument constructor and runs operate directly; command-line
	 * arguments are ignored. An IOException propagates out of main, and output files already
	 * written stay in place.
	 */
	public static final void main(String[] args) throws IOException
	{
		PrepareOntologies script = new PrepareOntologies();
		script.operate();
	}
}
