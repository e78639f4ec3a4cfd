package edu.mitetix.compbio.pathway;

import edu.mitetix.compbio.annot.OntologyDAG;
import edu.mitetix.compbio.annot.OntologyMapping;
import edu.mitetix.compbio.annot.OntologyTerm;
import edu.mitetix.compbio.genedb.GeneDB;
import edu.mitetix.compbio.genedb.GeneDBEntry;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.OutputUtilities.CompressionType;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * In-memory annotation database: annotation sets kept by title, in title order. The static
 * loaders read the table formats of the annotation files (gene/annotation pairs, GMT, boolean
 * matrices).
 */
public class SimpleAnnotationDB implements AnnotationDB {

	protected String _name;
	/** Annotation sets by title. */
	protected Map<String, AnnotationSet> _sets = new TreeMap<String, AnnotationSet>();
	/** The genes this database is relevant to; null when not set. */
	protected Set<String> _dbRelevantGenes = null;

	public SimpleAnnotationDB(String name) {
		_name = name;
	}

	public String getDBName() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}

	/**
	 * Adds the set under its title, replacing a set with the same title.
	 */
	public void addAnnotationSet(AnnotationSet set) {
		_sets.put(set.getTitle(), set);
	}

	public void addAnnotationSets(Collection<AnnotationSet> sets) {
		for (AnnotationSet set : sets)
			addAnnotationSet(set);
	}

	public Collection<AnnotationSet> getAnnotationSets() {
		return _sets.values();
	}

	/**
	 * The sets with more than minSize and fewer than maxSize genes.
	 */
	public Set<AnnotationSet> getAnnotationSets(int minSize, int maxSize) {
		Set<AnnotationSet> out = new HashSet<AnnotationSet>();
		for (AnnotationSet set : _sets.values())
			if (set.size() > minSize && set.size() < maxSize)
				out.add(set);
		return out;
	}

	public Collection<String> getAnnotationNames() {
		return _sets.keySet();
	}

	public int sizeGenes() {
		return getAllGenes().size();
	}

	public int sizeAnnotations() {
		return _sets.size();
	}

	public Set<String> getAllGenes() {
		Set<String> out = new HashSet<String>();
		for (AnnotationSet set : _sets.values())
			out.addAll(set.getGenes());
		return out;
	}

	public void removeAnnotations(Collection<AnnotationSet> rem) {
		for (AnnotationSet set : rem)
			_sets.remove(set.getTitle());
	}

	public AnnotationSet getAnnotationSet(String title) {
		return (title == null) ? null : _sets.get(title);
	}

	public boolean containsAnnotation(String title) {
		return _sets.containsKey(title);
	}

	/**
	 * Removes the sets with fewer than minSize or more than maxSize genes.
	 */
	public void filterByCategorySize(int minSize, int maxSize) {
		for (Iterator<AnnotationSet> it = _sets.values().iterator(); it.hasNext();) {
			int size = it.next().size();
			if (size < minSize || size > maxSize)
				it.remove();
		}
	}

	/**
	 * For each set holding some of the genes, the genes it holds.
	 */
	public Map<AnnotationSet, Set<String>> getAnnotationsForGenes(Collection genes) {
		Map<AnnotationSet, Set<String>> out = new HashMap<AnnotationSet, Set<String>>();
		for (AnnotationSet set : _sets.values()) {
			Set<String> found = new HashSet<String>();
			for (Object gene : genes)
				if (set.containsGene((String) gene))
					found.add((String) gene);
			if (!found.isEmpty())
				out.put(set, found);
		}
		return out;
	}

	public Set<AnnotationSet> getAnnotationsForGene(String geneID) {
		Set<AnnotationSet> out = new HashSet<AnnotationSet>();
		for (AnnotationSet set : _sets.values())
			if (set.containsGene(geneID))
				out.add(set);
		return out;
	}

	/**
	 * Removes from every set the genes outside genesToUse, and drops the sets left empty.
	 */
	public void restrictToGenes(Collection<String> genesToUse) {
		Set<String> keep = new HashSet<String>(genesToUse);
		for (Iterator<AnnotationSet> it = _sets.values().iterator(); it.hasNext();) {
			AnnotationSet set = it.next();
			Set<String> rem = new HashSet<String>(set.getGenes());
			rem.removeAll(keep);
			set.removeGenes(rem);
			if (set.isEmpty())
				it.remove();
		}
	}

	/**
	 * Hides the given fraction of the genes of every set.
	 */
	public void hideAnnotations(float thres) {
		for (AnnotationSet set : _sets.values())
			set.hideGenes(thres);
	}

	/**
	 * For each hidden gene, the sets it is hidden in.
	 */
	public Map<String, Set<AnnotationSet>> getGenesWithHiddenAnnots() {
		Map<String, Set<AnnotationSet>> out = new HashMap<String, Set<AnnotationSet>>();
		for (AnnotationSet set : _sets.values()) {
			for (String gene : set.getHiddenGenes()) {
				Set<AnnotationSet> sets = out.get(gene);
				if (sets == null) {
					sets = new HashSet<AnnotationSet>();
					out.put(gene, sets);
				}
				sets.add(set);
			}
		}
		return out;
	}

	public void unhideAnnots() {
		for (AnnotationSet set : _sets.values())
			set.unhideGenes();
	}

	/**
	 * A flat ontology: a root named after the database, mapped to no genes, with one child term per
	 * set (id the accession, name the title), each mapped to the genes of its set.
	 */
	public OntologyMapping buildOntology() {
		OntologyDAG ont = new OntologyDAG(_name);
		OntologyTerm root = new OntologyTerm(_name, _name, _name);
		ont.addTerm(root);
		OntologyMapping mapping = new OntologyMapping(ont);
		mapping.addMapping(root, new HashSet<String>());
		for (AnnotationSet set : _sets.values()) {
			String id = set.getAccession().equals("-") ? set.getTitle() : set.getAccession();
			OntologyTerm term = new OntologyTerm(id, set.getTitle(), _name);
			ont.addTerm(term);
			ont.addLink(root, term, OntologyTerm.RelationshipType.IS_A);
			mapping.addMapping(term, new HashSet<String>(set.getGenes()));
		}
		ont.reindexTerms();
		return mapping;
	}

	public void writeBinary(DataOutputStream dos) throws IOException {
		writeBinary(dos, new HashSet<AnnotationSet>());
	}

	/**
	 * Format: set count, then per set its accession, title, gene count and genes; then whether
	 * relevant genes are set, and if so their count and the genes.
	 */
	public void writeBinary(DataOutputStream dos, Collection<AnnotationSet> excludeAnnots) throws IOException {
		Set<String> excluded = new HashSet<String>();
		for (AnnotationSet set : excludeAnnots)
			excluded.add(set.getTitle());
		int count = 0;
		for (String title : _sets.keySet())
			if (!excluded.contains(title))
				count++;
		dos.writeInt(count);
		for (AnnotationSet set : _sets.values()) {
			if (excluded.contains(set.getTitle()))
				continue;
			dos.writeUTF(set.getAccession());
			dos.writeUTF(set.getTitle());
			writeGenes(dos, set.getGenes());
		}
		dos.writeBoolean(_dbRelevantGenes != null);
		if (_dbRelevantGenes != null)
			writeGenes(dos, _dbRelevantGenes);
	}

	public void readBinary(DataInputStream dis) throws IOException {
		int count = dis.readInt();
		for (int k = 0; k < count; k++) {
			String acc = dis.readUTF();
			String title = dis.readUTF();
			addAnnotationSet(new SimpleAnnotationSet(acc, title, readGenes(dis)));
		}
		_dbRelevantGenes = dis.readBoolean() ? readGenes(dis) : null;
	}

	public void writeBinary(String filename) throws IOException {
		DataOutputStream dos = OutputUtilities.openBinaryOutput(filename);
		writeBinary(dos);
		dos.close();
	}

	public void readBinary(String filename) throws IOException {
		DataInputStream dis = OutputUtilities.openBinaryInput(filename);
		readBinary(dis);
		dis.close();
	}

	public void writeTabDelimited(String filename) throws IOException {
		BufferedWriter bw = OutputUtilities.openOutput(filename);
		writeTabDelimited(bw);
		bw.close();
	}

	public void writeTabDelimited(BufferedWriter out) throws IOException {
		writeTabDelimited(out, new HashSet<AnnotationSet>());
	}

	/**
	 * One line per gene and set: gene, tab, set title; loadAnnotationDB(file, name, 1, 2, null)
	 * reads it back.
	 */
	public void writeTabDelimited(BufferedWriter out, Collection<AnnotationSet> excludeAnnots) throws IOException {
		Set<String> excluded = new HashSet<String>();
		for (AnnotationSet set : excludeAnnots)
			excluded.add(set.getTitle());
		for (AnnotationSet set : _sets.values()) {
			if (excluded.contains(set.getTitle()))
				continue;
			for (String gene : set.getGenes())
				out.write(gene + "\t" + set.getTitle() + "\n");
		}
	}

	public Set<String> getDBRelevantGenes() {
		return _dbRelevantGenes;
	}

	public void setDBRelevantGenes(Set<String> relGenes) {
		_dbRelevantGenes = relGenes;
	}

	/**
	 * Reads a tab-delimited table of gene and annotation pairs: the gene in geneCol and the set
	 * title in annotCol (both 1-based). With a gene database, genes are translated to its
	 * identifiers and genes it does not know are kept as written. Rows too short are skipped.
	 */
	public static SimpleAnnotationDB loadAnnotationDB(String filename, String name, int geneCol, int annotCol,
			GeneDB domain) throws IOException {
		SimpleAnnotationDB db = new SimpleAnnotationDB(name);
		BufferedReader br = OutputUtilities.openInput(filename);
		String line;
		while ((line = br.readLine()) != null) {
			String[] toks = line.split("\t");
			if (toks.length < Math.max(geneCol, annotCol))
				continue;
			String gene = toks[geneCol - 1].trim();
			if (domain != null) {
				GeneDBEntry entry = domain.getEntry(gene);
				if (entry != null)
					gene = entry.getIdentifier();
			}
			db.addGene(toks[annotCol - 1].trim(), gene);
		}
		br.close();
		return db;
	}

	/**
	 * A database of one set, setName, holding the genes in geneCol (1-based) of every line.
	 */
	public static SimpleAnnotationDB loadAnnotationDB(String filename, String name, int geneCol, String setName)
			throws IOException {
		SimpleAnnotationDB db = new SimpleAnnotationDB(name);
		db.addAnnotationSet(SimpleAnnotationSet.loadFromFile(filename, geneCol, setName));
		return db;
	}

	/**
	 * As loadAnnotationDB without a gene database, with genes converted by the tab-delimited
	 * conversion file (gene in its first column, identifier in its second); unconverted genes are
	 * skipped.
	 */
	public static SimpleAnnotationDB loadAnnotationDBWithConversion(String filename, String name, int geneCol,
			int annotCol, String conversionFile) throws IOException {
		Map<String, String> conv = TranslationUtilities.loadMapping(conversionFile);
		SimpleAnnotationDB raw = loadAnnotationDB(filename, name, geneCol, annotCol, null);
		SimpleAnnotationDB db = new SimpleAnnotationDB(name);
		for (AnnotationSet set : raw.getAnnotationSets())
			for (String gene : set.getGenes())
				if (conv.get(gene) != null)
					db.addGene(set.getTitle(), conv.get(gene));
		return db;
	}

	/**
	 * Reads a GMT file: per line a set name, a description and the genes of the set, tab-delimited.
	 * With a gene database, genes are translated to its identifiers and unknown genes are skipped.
	 */
	public static SimpleAnnotationDB loadGMTFile(String filename, String name, GeneDB domain) throws IOException {
		SimpleAnnotationDB db = new SimpleAnnotationDB(name);
		BufferedReader br = OutputUtilities.openInput(filename);
		String line;
		while ((line = br.readLine()) != null) {
			String[] toks = line.split("\t");
			if (toks.length < 2)
				continue;
			SimpleAnnotationSet set = new SimpleAnnotationSet(toks[0].trim(), toks[0].trim());
			for (int k = 2; k < toks.length; k++) {
				String gene = toks[k].trim();
				if (gene.length() == 0)
					continue;
				if (domain != null) {
					GeneDBEntry entry = domain.getEntry(gene);
					if (entry == null)
						continue;
					gene = entry.getIdentifier();
				}
				set.addGene(gene);
			}
			db.addAnnotationSet(set);
		}
		br.close();
		return db;
	}

	/**
	 * Reads a tab-delimited boolean matrix: the header row names the sets (its first cell is
	 * skipped) and each row gives a gene in its first column and, per set, a number that is non-zero
	 * for members. Columns that are not numbers count as non-members, and sets left without genes
	 * are dropped.
	 */
	public static SimpleAnnotationDB loadFromBooleanMatrix(String name, String filename, CompressionType comp)
			throws IOException {
		SimpleAnnotationDB db = new SimpleAnnotationDB(name);
		BufferedReader br = OutputUtilities.openInput(filename, comp);
		String line = br.readLine();
		if (line == null) {
			br.close();
			return db;
		}
		String[] header = line.split("\t");
		SimpleAnnotationSet[] sets = new SimpleAnnotationSet[header.length];
		for (int k = 1; k < header.length; k++)
			sets[k] = new SimpleAnnotationSet(header[k].trim(), header[k].trim());
		while ((line = br.readLine()) != null) {
			String[] toks = line.split("\t");
			String gene = toks[0].trim();
			for (int k = 1; k < toks.length && k < header.length; k++) {
				try {
					if (Double.parseDouble(toks[k].trim()) != 0)
						sets[k].addGene(gene);
				} catch (NumberFormatException exp) {
					// not a membership value
				}
			}
		}
		br.close();
		for (int k = 1; k < sets.length; k++)
			if (!sets[k].isEmpty())
				db.addAnnotationSet(sets[k]);
		return db;
	}

	/**
	 * Adds the gene to the set with the given title, creating the set when needed.
	 */
	private void addGene(String title, String gene) {
		AnnotationSet set = _sets.get(title);
		if (set == null) {
			set = new SimpleAnnotationSet(title, title);
			addAnnotationSet(set);
		}
		set.addGene(gene);
	}

	private static void writeGenes(DataOutputStream dos, Set<String> genes) throws IOException {
		dos.writeInt(genes.size());
		for (String gene : genes)
			dos.writeUTF(gene);
	}

	private static Set<String> readGenes(DataInputStream dis) throws IOException {
		int count = dis.readInt();
		Set<String> genes = new HashSet<String>();
		for (int k = 0; k < count; k++)
			genes.add(dis.readUTF());
		return genes;
	}
}
