package edu.mitetix.compbio.annot;

import edu.mitetix.compbio.genedb.GeneDB;
import edu.mitetix.compbio.genedb.GeneDBEntry;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.GZIPInputStream;

/**
 * A mapping from genes to ontology terms from some DAG. Also supports queries
 */
public class OntologyMapping {

	// this is a simple hash for efficient retrieval of terms of a gene
	// GeneName->GO Terms
	private Map<String, Set<OntologyTerm>> _gene2terms;
	
	// GO Term->Genes 
	private Map<OntologyTerm,Set<String>> _term2genes;
	
	// ontology in use
	private OntologyDAG _ont;
	
	// constructors	
	public OntologyMapping(){
		// TreeMap keeps genes in string order; terms are ordered by their own comparison.
		_gene2terms = new TreeMap<String, Set<OntologyTerm>>();
		// GO Term->Genes for the whole GO DAG
		_term2genes = new TreeMap<OntologyTerm,Set<String>>();
		_ont = null;
	}

	public OntologyMapping(OntologyDAG ont){
		_gene2terms = new TreeMap<String, Set<OntologyTerm>>();
		// GO Term->Genes for the whole GO DAG
		_term2genes = new TreeMap<OntologyTerm,Set<String>>();
		_ont = ont;
	}

	/**
	 * Get gene terms
	 * 
	 * @param id Gene EntrezID	 
	 * @return Set of OntologyTerms linked to gene id
	 */
	
	public Set<OntologyTerm> getTerms(String id){
		// Returns the live set, or null when the gene has no terms.
		return _gene2terms.get(id);
	}

	/**
	 * Get all the terms in the mapping
	 */
	public Set<OntologyTerm> getAllTerms(){
		// Live key view: after init_terms2genes or a parse this includes terms with no genes.
		return _term2genes.keySet();
	}

	/**
	 * Get the set of genes associated with a sub DAG
	 * 
	 * @param root The root of the sub-DAG
	 * @return The set of genes for the sub-DAG
	 */
	public Set<String> getGenesForSubDAG(OntologyTerm root){
		// Union of the genes linked to any term of the subtree; terms with no entry in _term2genes
		// add nothing.
		Collection<OntologyTerm> terms = new HashSet<OntologyTerm>();

		root.getSubtreeTerms(terms);

		HashSet<String> outSet = new HashSet<String>();
		for (OntologyTerm t : terms){
			if (!_term2genes.containsKey(t)){
				continue;
			}
			outSet.addAll(_term2genes.get(t));
		}
		return outSet;
	}

	/**
	 * Set the set of genes associated with a sub DAG
	 * 
	 * @param root The root of the sub-DAG
	 * @note the ontology mapping is being updated, not returned
	 */
	public void setGenesForSubDAG(OntologyTerm root){
		// Merges the genes of every subtree term into root's own set, in place. Root must already
		// be a key of _term2genes, or the add throws NullPointerException. _gene2terms is not
		// updated, so it keeps direct links only.
		Collection<OntologyTerm> terms = new HashSet<OntologyTerm>();

		root.getSubtreeTerms(terms);

		HashSet<String> outSet = new HashSet<String>();
		for (OntologyTerm t : terms){
			if (!_term2genes.containsKey(t)){
				continue;
			}
			_term2genes.get(root).addAll(_term2genes.get(t));
		}
	}


	public void printGenesForSubDAG(String ontID){
		System.out.println("OntologyMapping: printGenesForSubDAG for " + ontID);
		//get the main term of interest
		OntologyTerm root = _ont.getTerm(ontID);
		Set<String> outSet = getGenesForSubDAG(root);
		System.out.println("num of genes: " + outSet.size());
		printStringsFromStringSet(outSet);
	}

	public void addSubDagToTerms2genes(String ontID){
		System.out.println("OntologyMapping: addSubDagToTerms2genes for " + ontID);
		//get the main term of interest
		OntologyTerm root = _ont.getTerm(ontID);
		setGenesForSubDAG(root);
	}


	/**
	 * Get the genes from the mapping
	 */
	public Set<String> getGenes(){
		return _gene2terms.keySet();
	}

	/**
	 * get the set of genes associated with a given GO term
	 */
	public Set<String> getGenes(OntologyTerm term){
		return _term2genes.get(term);
	}
	
	/**
	 * 	updates the set of genes associated with a DAG
	 */
	public void addSubDagsToAllTerms(OntologyDAG ont) {
		System.out.println("addSubDagsToAllTerms");
		// Each term ends up holding the genes of its whole subtree. Visiting order does not change
		// the final union, since already-merged descendant sets are subsets of the subtree.
		for(OntologyTerm term: ont.getTerms()){
			setGenesForSubDAG(term);
		}
	}
	
	/**
	 *	 Associate a gene and a term in the mapping
	 * 
	 * @param geneId IMPORTANT - this is the GENE ID!!!
	 */
	public void addTerm2Gene(String geneId, OntologyTerm term){
		// The term side is not created here: term must already be a key of _term2genes (see
		// init_terms2genes), otherwise add throws NullPointerException.
		if(!_gene2terms.containsKey(geneId)){
			_gene2terms.put(geneId, new TreeSet<OntologyTerm>());
		}
		_gene2terms.get(geneId).add(term);	 
		_term2genes.get(term).add(geneId);
	}

	/**
	 * Read ontology mapping from a simple map structure
	 * 
	 * @param gene2Term All elements are Strings. Example: <gene id, GO_id>
	 * @param ont The ontology 
	 * @param idsConversion converting keys of gene2Term (=f) to keys of _gene2terms (=Gene ID=k)
	 */
	public void readFromSimpleMap(Map<String, String> gene2Term, OntologyDAG ont, Map<String, String> idsConversion)
	{
		_ont = ont;
		Set<String> geneIds = gene2Term.keySet();
		// A Map allows one term per source gene. Genes with no conversion, or with term ids
		// unknown to ont, are skipped.
		for (String gene : geneIds){
			String termStr = gene2Term.get(gene);
			String cGene = gene;
			if (idsConversion!=null){
				cGene = idsConversion.get(gene);
			}
			OntologyTerm term = ont.getTerm(termStr);
			if (cGene==null || term==null){
				continue;
			}
			addTerm2Gene(cGene, term);
		}
	}

	/**
	 *	 Parse a gene2go file in NCBI's format
	 *
	 * @param filename Name of gene2go file
	 * @param gzipped Boolean whether filename is gzipped 
	 * @param ont The ontology
	 * @param species Only lines with this species' taxonomy id are used
	 * @param idsConversion optional conversion of gene ids, may be null
	 */
	public void parseGene2Go(String filename, boolean gzipped, OntologyDAG ont,
			Species species, Map<String, String> idsConversion) throws IOException{
		//Store the incoming Ontology
		_ont = ont;
		BufferedReader br = null;
		//convert ids only if a conversion map was given
		boolean Convert = (idsConversion != null);
		//open plain text or gzipped input
		if (!gzipped) br = OutputUtilities.openInput(filename);
		else {
			GZIPInputStream gzis = new GZIPInputStream(new FileInputStream(filename));
			br = new BufferedReader(new InputStreamReader(gzis));
		}
		//intialize strings
		String line="";
		
		System.out.println("parseGene2Go: Loading ontology mapping...");
		System.out.println("parseGene2Go: Parsing gene2go file...");

		// Columns by index: 0 taxonomy id, 1 gene id, 2 ontology term id. Every non-comment line
		// needs at least three tab-separated fields and a numeric first field, or the parse
		// throws.
		while (line != null){
			line = br.readLine();
			if (line == null) break;
			//'#' for comment line in gene2go
			if (line.charAt(0) == '#') continue;     
			//parsing gene2go file, 3 columns required: 
			//TaxID, gene id, and GO tag 
			//'\t'indicates tab seperated values.
			String[] toks = line.split("\t");
			int specID = Integer.parseInt(toks[0]);
			if (species.getTaxaID() != specID) continue;
			String geneId = toks[1];
			
			// convert the id if a conversion map was provided
			if (Convert) geneId = idsConversion.get(geneId);
			//parse out the ontology term id
			String ontID = toks[2];
			OntologyTerm term = ont.getTerm(ontID);
			if (geneId == null || term==null) {
				continue;
			}
			//this associates the gene with GO terms
			addTerm2Gene(geneId, term);
		}
		br.close();
		System.out.println("Finished mapping " + _gene2terms.size() 
				+ " genes to " + ont.sizeTerms() + " terms");
		// Runs only after all associations are loaded, since it reads this mapping.
		ont.calculatePs(this);
	}
	
	/**
	 *	 Parse a gene2go file in NCBI's format, without id conversion
	 */
	public void parseGene2Go(String filename, boolean gzipped, OntologyDAG ont,
			Species species) throws IOException{
		parseGene2Go(filename, gzipped, ont, species, null);
	}

	/**
	 *	 Parse a transcript to GO file exported from Ensembl BioMart (release 67 and later).
	 *	 Tab-separated with a header line; columns: transcript id, GO term accession, GO term name,
	 *	 GO domain. Transcripts without a GO annotation (short rows) and rows of another domain are
	 *	 skipped.
	 *
	 * @param filename Name of the enst2go file
	 * @param gzipped Boolean whether filename is gzipped
	 * @param ont The ontology, usually restricted to namespace
	 * @param namespace GO domain to keep, e.g. "biological_process"
	 */
	public void parseEnst2GoEns67(String filename, boolean gzipped, OntologyDAG ont,
			String namespace) throws IOException{
		_ont = ont;
		System.out.println("Loading ontology mapping from Ensembl transcript to GO file...");
		BufferedReader br = OutputUtilities.openInput(filename,
				gzipped ? OutputUtilities.CompressionType.GZIP : OutputUtilities.CompressionType.UNCOMPRESSED);

		// init the mappings
		for(OntologyTerm term:ont.getTerms()){
			_term2genes.put(term, new HashSet<String>());
		}

		String line = br.readLine(); // header
		while (line != null){
			line = br.readLine();
			if (line == null) break;
			String[] toks = line.split("\t");
			if (toks.length < 4 || !toks[3].equals(namespace)) continue;
			String id = toks[0];
			OntologyTerm term = ont.getTerm(toks[1]);
			if (term==null) {
				continue;
			}
			addTerm2Gene(id, term);
		}
		br.close();

		System.out.println("Finished mapping " + _gene2terms.size() + " transcripts to " + ont.sizeTerms() + " terms");
		ont.calculatePs(this);
	}

	/**
	 *	 Init the terms2genes with all ontologies in ont
	 * 	
	 */
	public void init_terms2genes(OntologyDAG ont){
		for(OntologyTerm term: ont.getTerms()){
			//create the map
			_term2genes.put(term, new HashSet<String>());
		}
	}
	
	/**
	 *	 print the genes belonging to an Ontological Term
	 * 	
	 */
	public void printGenesOfGoTerm(String ontID){
		System.out.println("***** OntologyMapping: printGenesOfGoTerm for " 
				+ ontID);
		OntologyTerm term = _ont.getTerm(ontID);
		Set<String> genesOfOnt = getGenes(term);
		System.out.println("num of genes: " + genesOfOnt.size());
		printStringsFromStringSet(genesOfOnt);
	}
	
/**
 *	 print the genes belonging to an Ontological Term
 * 	
 */
public void printGenesOfGoTerm(String ontID, BufferedWriter bw){
	try
	{
	bw.write(("***** OntologyMapping: printGenesOfGoTerm for " + ontID));
	System.out.println("***** OntologyMapping: printGenesOfGoTerm for " 
			+ ontID + "\n");
	OntologyTerm term = _ont.getTerm(ontID);
	Set<String> genesOfOnt = getGenes(term);
	bw.write(("num of genes: " + String.valueOf(genesOfOnt.size()) + "\n"));
	System.out.println("num of genes: " + genesOfOnt.size());
	printStringsFromStringSet(genesOfOnt, bw);
	}
	catch(IOException exp)
	{
		System.err.println("printGenesOfGoTerm: Error writing");	
		throw new UncheckedIOException(exp);
	}
}

	
	public void printStringsFromStringSet(Set<String> mySet){
		Iterator it = mySet.iterator();
		while(it.hasNext()) {
			String element = (String) it.next();
			System.out.println(element);
		}
	}
	
public void printStringsFromStringSet(Set<String> mySet, BufferedWriter bw){
		try {
			Iterator it = mySet.iterator();
			while(it.hasNext()) {
				String element = (String) it.next();
				System.out.println(element);
				bw.write((element + "\n"));
			}
		} 
		catch (IOException exp)
		{
			System.err.println("printGenesOfGoTerm: Error writing");	
			throw new UncheckedIOException(exp);
		}
		
	}


	/**
	 *	 Parse a gene association file
	 * 
	 * @param filename Name of gene association file
	 * @param idsConversion optional conversion of gene ids, may be null
	 * @param gzipped Boolean whether filename is gzipped 
	 * @param ont OntologyDAG generated by OBO parser
	 * @param species not used
	 */
	public void parseGeneAssociationFile(String filename, Map<String, String> idsConversion, boolean gzipped, OntologyDAG ont, Species species) throws IOException{
		_ont = ont;
		System.out.println("Loading ontology mapping from Gene Ontology association file...");
		BufferedReader br = null;
		boolean Convert = (idsConversion != null);
		if (!gzipped) br = OutputUtilities.openInput(filename);
		else {
			GZIPInputStream gzis = new GZIPInputStream(new FileInputStream(filename));
			br = new BufferedReader(new InputStreamReader(gzis));
		}
		String line="";
		// Gene id comes from column 1 and the term id from column 4. Terms must be prepared in
		// _term2genes beforehand, as for addTerm2Gene.
		while (line != null){
			line = br.readLine();
			if (line == null) break;
			if (line.charAt(0) == '!') continue;     // comment line
			String[] toks = line.split("\t");
			String id = toks[1];
			if (Convert) id = idsConversion.get(id);
			String ontID = toks[4];
			OntologyTerm term = ont.getTerm(ontID);
			if (id == null || term==null){
				continue;
			}
			if(!_gene2terms.containsKey(id)){
				_gene2terms.put(id, new TreeSet<OntologyTerm>());
			}
			
			_gene2terms.get(id).add(term);	 		
			_term2genes.get(term).add(id);
		}
		br.close();
		System.out.println("Finished mapping " + _gene2terms.size() + " genes to " + ont.sizeTerms() + " terms");
		ont.calculatePs(this);
	}
	
	/**
	 *	 Parses and loads a mapping between some gene indentifiers to entrez id's from the given conversion file.
	 *	 Returns null if no file name is given.
	 */
	public Map<String, String> parseConversionFile(String ConvFileName, boolean gzipped) throws IOException{
		System.out.println("Loading ids from conversion file...");
		Map<String, String> someId2Entrez;
		BufferedReader br = null;
		// A null or empty name yields null rather than an empty map, and callers treat null as "no
		// conversion".
		if (ConvFileName != null  && !ConvFileName.isEmpty()) {
			someId2Entrez = new TreeMap<String, String>();
			if (!gzipped) br = OutputUtilities.openInput(ConvFileName); 
			else {
				GZIPInputStream gzis = new GZIPInputStream(new FileInputStream(ConvFileName));
				br = new BufferedReader(new InputStreamReader(gzis));
			}
			String line="";
			while (line != null){
				line = br.readLine();
				if (line == null) break;
				if (line.charAt(0) == '!') continue;     // comment line in gene2entrez
				String[] toks = line.split("\t");
				String id1 = toks[0];
				String id2 = toks[1];
				if (id2 == null || id2.compareToIgnoreCase("-")==0 || id1 == null || id1.compareToIgnoreCase("-")==0) // only the first id2 of each id1 is kept, even when several exist
					continue;
				// Column 0 is the source id and column 1 the target id; entries of "-" on either
				// side are skipped.
				if(!someId2Entrez.containsKey(id1)){
					someId2Entrez.put(id1, id2);
				}
			}
			br.close();
			System.out.println("Finished mapping " + someId2Entrez.size() + " ids");
		} 
		else someId2Entrez = null;
		
		return someId2Entrez;
	}
	/**
	 * Get the ontology that this mapping is based upon
	 */

	public OntologyDAG getOntologyDAG(){
		return _ont;
	}

	/**
	 * Add a mapping from a term to a gene.
	 */

	public void addMapping(OntologyTerm term, String gene){
		// direct links
		Set<String> genes = _term2genes.get(term);
		// Unlike addTerm2Gene, both sides are created on demand, so no prior initialisation is
		// needed.
		if (genes==null){
			genes = new HashSet<String>();
			_term2genes.put(term, genes);
		}
		genes.add(gene);

		Set<OntologyTerm> terms = _gene2terms.get(gene);
		if (terms==null){
			terms = new HashSet<OntologyTerm>();
			_gene2terms.put(gene, terms);
		}
		terms.add(term);
	}
	
		
	/**
	 * Add a set of mappings from a term to genes.
	 */

	public void addMapping(OntologyTerm term, Set<String> genes){
		// direct links
		_term2genes.put(term, genes);

		for (String g : genes){
			// other side
			Set<OntologyTerm> terms = _gene2terms.get(g);
			if (terms==null){
				terms = new HashSet<OntologyTerm>();
				_gene2terms.put(g, terms);
			}
			terms.add(term);
		}
	}
	
	/**
	 * Generate/Parse an ontology mapping between genes to GO terms based on a simple tabular file
	 */

	public void parseSGDGoSlim(String filename, GeneDB domain, OntologyDAG ont) throws IOException{
		_ont = ont;
		System.out.println("Loading ontology mapping...");
		BufferedReader br = OutputUtilities.openInput(filename);

		String line="";

		// init the mappings
		for(OntologyTerm term:ont.getTerms()){
			// Every term of ont gets a fresh empty set, so the add below never meets null; sets
			// loaded earlier for these terms are replaced.
			_term2genes.put(term, new HashSet<String>());
		}

		while (line != null){
			line = br.readLine();
			if (line == null) break;
			if (line.equals("") || line.charAt(0) == '!') continue; // comment line
			String[] toks = line.split("\t");

			String dbref=toks[5];
			StringBuffer idConstructor = new StringBuffer("GO:");
			// Integer.valueOf drops leading zeros, e.g. "0042" gives "42"; a non-numeric field
			// throws NumberFormatException.
			String idStr =Integer.valueOf(dbref).toString();
			for (int k=0; k<7-idStr.length(); k++) idConstructor.append('0');
			idConstructor.append(idStr);
			//	 find the gene ID from the domain
			
			GeneDBEntry vue = domain.getEntry(dbref);
	
			if (vue == null){
				// XXX - this may happen, no necessarily an error
				continue;
			}
			String id = vue.getIdentifier();
			OntologyTerm term = ont.getTerm(idConstructor.toString());
			// Here an unknown term aborts the whole load, while the other parsers skip such lines.
			if (term==null)
				throw new IllegalStateException("Couldn't find the term " + idStr);

			// add to the mapping
			if(!_gene2terms.containsKey(id)){
				_gene2terms.put(id, new TreeSet<OntologyTerm>());
			}
			_gene2terms.get(id).add(term);
			// other direction
			_term2genes.get(term).add(id);
		}
		br.close();

		System.out.println("Finished mapping " + _gene2terms.size() + " genes to " + ont.sizeTerms() + " terms");
		ont.calculatePs(this);
	}


	public void parseUsingDomain(String filename, OutputUtilities.CompressionType comp,
			GeneDB domain,
			OntologyDAG ont, int dbRefCol ) throws IOException{
		_ont = ont;
		System.out.println("Loading ontology mapping...");
		BufferedReader br = OutputUtilities.openInput(filename, comp);
		String line="";

		// init the mappings
		for(OntologyTerm term:ont.getTerms()){
			// Same reset as in parseSGDGoSlim: previous term sets are replaced by empty ones.
			_term2genes.put(term, new HashSet<String>());
		}

		while (line != null){
			line = br.readLine();
			if (line == null) break;
			if (line.equals("") || line.charAt(0) == '!') continue; // comment line
			String[] toks = line.split("\t");
			String dbref = toks[dbRefCol];
			// find the gene ID from the domain
			String id=dbref;
			// With no domain the raw column value is used as the gene id.
			if(domain!=null){
				GeneDBEntry vue = domain.getEntry(dbref);
				if (vue == null){
					// XXX - this may happen, no necessarily an error
					continue;
				}
				id = vue.getIdentifier();
			}	
			String category = toks[4];
			OntologyTerm term = ont.getTerm(category);
			if (term==null) {
				continue;
			}

			// add to the mapping
			if(!_gene2terms.containsKey(id)){
				_gene2terms.put(id, new TreeSet<OntologyTerm>());
			}
			_gene2terms.get(id).add(term);

			// other direction
			_term2genes.get(term).add(id);
		}

		System.out.println("Finished mapping " + _gene2terms.size() + " genes to " + ont.sizeTerms() + " terms");

		br.close();

		ont.calculatePs(this);
	}


	/**
	 * Generate counts of the number of times each ontology appears in the mapping
	 */

	public Map<OntologyTerm,Integer> generateTermCounts(OntologyDAG ont){
		Map<OntologyTerm, Integer> outMap = new TreeMap<OntologyTerm, Integer>();
		for(Set<OntologyTerm> terms:_gene2terms.values()){
			// add pull -up a level
			Set<OntologyTerm> allterms = new TreeSet<OntologyTerm>(terms);
			for(OntologyTerm term:terms){
				allterms.addAll(ont.getAncestors(term));
			}

			for(OntologyTerm term:allterms){
				int old = 0;
				if(outMap.containsKey(term)) old = outMap.get(term);
				outMap.put(term, old+1);
			}
		}

		return outMap;
	}

	/**
	 * number of terms in the mapping (never reduced)
	 */
	public int sizeTerms(){
		return _term2genes.size();
	}
	
	/**
	 * number of genes for at least one term (never reduced)
	 */
	public int sizeGenes(){
		return _gene2terms.size();
	}

	/**
	 * Does the mapping contain this gene?
	 */
	public boolean containsGene(String gene){
		return _gene2terms.containsKey(gene);
	}
	
	/**
	 * Does the mapping contain this term?
	 */
	public boolean containsTerm(String term){
		for (OntologyTerm t : _term2genes.keySet()){
			if (t.getID().equals(term)) return true;
		}
		return false;
	}


	/**
	 * Write the OntologyMapping ONLY (should usually write the ontology as well)
	 */

	public void writeBinary(OntologyDAG ont, DataOutputStream dos) throws IOException{
		// count first
		int termCount = 0;
		// The count is written before the records, so it must match exactly the terms the second
		// loop emits; both loops skip terms missing from ont.
		for(Iterator<OntologyTerm> i = _term2genes.keySet().iterator();
		i.hasNext();){
			OntologyTerm t = i.next();
			if(!ont.containsTerm(t.getID()))continue;
			termCount++;
		}
		// Layout: int term count, then per term a UTF id, an int gene count and that many UTF gene
		// ids. readBinary reads the same order.
		dos.writeInt(termCount);
		for(OntologyTerm term:_term2genes.keySet()){
			if(!ont.containsTerm(term.getID()))continue;

			dos.writeUTF(term.getID());
			Set<String> genes = _term2genes.get(term);
			dos.writeInt(genes.size());
			for(String gene:genes){
				dos.writeUTF(gene);
			}
		}
	}
	/**
	 * Read into an existing ontology and mapping.
	 */

	public void readBinary(OntologyDAG ont, DataInputStream dis) throws IOException{
		_ont = ont;
		int termCount = dis.readInt();
		// Any term id absent from ont stops the read with IllegalStateException. A term already in
		// the mapping gets its set replaced.
		for(int i=0;i<termCount;i++){
			String termID = dis.readUTF();
			OntologyTerm term = _ont.getTerm(termID);
			if(term == null)throw new IllegalStateException("Couln't restore term "+termID);
			Set<String> genes = new HashSet<String>();
			_term2genes.put(term,genes);
			int geneCount = dis.readInt();
			for(int j=0;j<geneCount;j++){
				String gene = dis.readUTF();
				genes.add(gene);
				// reverse
				if(!_gene2terms.containsKey(gene)){
					_gene2terms.put(gene, new HashSet<OntologyTerm>());
				}
				_gene2terms.get(gene).add(term);
			}
		}
	}

	/**
	 * Read an ontology and mapping from a binary file
	 */

	public void readBinaryWithOntology(String filename) throws IOException{
		DataInputStream dis = OutputUtilities.openBinaryInput(filename);
		// The ontology precedes the mapping in the file, so it must be read first; term ids are
		// resolved against it.
		_ont = OntologyDAG.readBinary(dis);
		readBinary(_ont, dis);
		dis.close();

		System.out.println("Finished loading binary GO with " + _ont.sizeTerms() 
				+ " terms and " + sizeGenes() + " genes mapped");
	}

	/**
	 * Write out an ontology file including the associated mapping to a binary file 
	 */
	public void writeBinaryWithOntology(String filename) throws IOException{
		System.out.println("Writing ontology with mapping...");
		
		DataOutputStream dos = OutputUtilities.openBinaryOutput(filename);
		// Pruning and reindexing happen before both writes, so the DAG and the mapping written
		// next agree on which terms exist.
		_ont.removeUnusedTerms();
		_ont.reindexTerms();				
		_ont.writeBinary(dos);
		writeBinary(_ont,dos);

		dos.flush();
		dos.close();

		System.out.println("Finished writing an ontology with " + _ont.sizeTerms() + " and " + sizeGenes() + " genes");
	}


	/**
	 * write an TANGO format file from the ontology mapping
	 */

	public void writeTANGO(String dir, String varob) throws IOException{
		// convert genes to indices
		int colNum = 2;
		String[] gene_ids = OutputUtilities.loadGeneIdsMap(varob, colNum);
		Map<String, Integer> gene2ind = new HashMap<String, Integer>();
		// Gene index is its position in gene_ids, e.g. the id at position 3 maps to 3.
		for (int k=0; k<gene_ids.length; k++){
			gene2ind.put(gene_ids[k], k);
		}
		
		_ont.writeTANGOFormat(dir,this);

		BufferedWriter bw = new BufferedWriter(new FileWriter(dir+"/clsassoc.txt"));
		for(OntologyTerm term:_term2genes.keySet()){
			Collection<String> genes = _term2genes.get(term);
			for(Iterator<String> j = genes.iterator();j.hasNext();){
				String gene = j.next();
				Integer ind = gene2ind.get(gene);
				// Genes absent from gene_ids are left out. Each line is term index, tab, gene
				// index, e.g. "12\t3".
				if(ind==null)continue;
				bw.write(String.valueOf(term.getIndex()));
				bw.write('\t');
				bw.write(String.valueOf(ind));
				bw.write('\n');
			}
		}
		bw.close();
	}


}
