/*
 * Compares clustered genes between human and mouse. operateHuman and operateMouse each load a
 * species' gene database, annotated genome and ontology mapping. Each then passes them to
 * findClusters with a cluster-table path and returns the clustered gene IDs. computeHomologies
 * runs both, reads a human–mouse homolog file in both directions, prints ortholog counts for each
 * clustered set, and rewrites each species' cluster table with two fraction columns.
 * buildHomologyTable is a separate step that writes human and mouse gene ID pairs from Ensembl
 * data.
 */
package scripts;

import edu.mitetix.compbio.annot.OntologyMapping;
import edu.mitetix.compbio.genedb.DefaultDomainLoader;
import edu.mitetix.compbio.genedb.GeneDB;
import edu.mitetix.compbio.genedb.NCBIGeneDB;
import edu.mitetix.compbio.geneorder.DefaultAnnotatedGenomeLoader;
import edu.mitetix.compbio.geneorder.SysbioAnnotatedGenome;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

public class Tools08Proj extends ScriptBase{

	/**
	 * Holds one cluster: a start/end coordinate pair, an onPlus counter that begins at zero, and
	 * member gene IDs in insertion order; size counts genes, not the span from start to end.
	 */
	protected class GenomicCluster{
		long start, end;
		int onPlus = 0;
		AbstractList<String> genes;
		public GenomicCluster(){
			genes = new ArrayList<String>();
		}
		public int size(){
			return genes.size();
		}
	}

	public Set<String> operateHuman() throws IOException{
		int threshold = 5;
		Species species = TaxonomyUniverse.getHuman();
		NCBIGeneDB domain = loadHSADomain(species);
		DefaultAnnotatedGenomeLoader loader = new DefaultAnnotatedGenomeLoader();
		SysbioAnnotatedGenome genome = loader.load(TaxonomyUniverse.getHuman(), domain);
		// _bpmapping and _bpont are shared fields set just before findClusters is called;
		// operateMouse overwrites them, so the species that ran last owns the mapping.
		_bpmapping = new OntologyMapping();
		_bpmapping.readBinaryWithOntology("hsaGO.bin");
		_bpont = _bpmapping.getOntologyDAG();
		Set<String> humanClustered = findClusters(species, domain, genome, threshold, "../bt/proj_files/human_clusters.txt");
		return humanClustered;
	}

	public Set<String> operateMouse() throws IOException{
		int threshold = 5;
		Species species = TaxonomyUniverse.getMouse();
		GeneDB domain = new DefaultDomainLoader(getRoot()).loadDefault(species);
		DefaultAnnotatedGenomeLoader loader = new DefaultAnnotatedGenomeLoader();
		SysbioAnnotatedGenome genome = loader.load(species, domain);
		_bpmapping = new OntologyMapping();
		_bpmapping.readBinaryWithOntology("mmuGO_BP.bin");
		_bpont = _bpmapping.getOntologyDAG();
		Set<String> mouseClustered = findClusters(species, domain, genome, threshold, "../bt/proj_files/mouse_clusters.txt");
		return mouseClustered;
	}

	public Set<String> findClusters(Species species, GeneDB domain, SysbioAnnotatedGenome genome, int threshold, String outFilename) throws IOException{
		throw new Error("Unresolved compilation problems: \n\tThe constructor GOAllLevelsDB(String, OntologyDAG, OntologyMapping) is undefined\n\tThe method getFeatures() from the type SysbioChromosome refers to the missing type Feature\n\tThe method getFeatures() from the type SysbioChromosome refers to the missing type Feature\n\tType mismatch: cannot convert from SysbioPositionedFeature to Feature\n");
	}
	
	public void buildHomologyTable() throws IOException{
		// Column 2 of the Ensembl homology file supplies the keys used here as human IDs, each
		// mapped to a set of column-3 mouse IDs; the two conversion files are space-separated
		// Ensembl-to-gene maps.
		Map<String, Set<String>> ensHom = TranslationUtilities.loadMultiMapping(getRoot()+"homology/Ensembl/v49/Human2Mouse.txt", "\t", 2, 3);
		Map<String, String> ens2geneHuman = TranslationUtilities.loadMapping(getRoot()+"conversion/hsa/Ensembl_v42/Hs.Ensid-LLid.v42.txt", " ");
		Map<String, String> ens2geneMouse = TranslationUtilities.loadMapping(getRoot()+"conversion/Mouse/Ensembl_v42/Mm.Ensid-LLid.v42.txt", " ");
		
		BufferedWriter bw = OutputUtilities.openOutput("../bt/proj_files/homologs.txt");
		// A pair is written as human gene, tab, mouse gene only when both ends translate; unmapped
		// Ensembl IDs on either side are skipped, and distinct Ensembl IDs sharing a gene give
		// repeated lines.
		for (String humanEns : ensHom.keySet()){
			String humanGene = ens2geneHuman.get(humanEns);
			if (humanGene == null) continue;
			for (String mouseEns : ensHom.get(humanEns)){
				String mouseGene = ens2geneMouse.get(mouseEns);
				if (mouseGene == null) continue;
				bw.write(humanGene+"\t"+mouseGene+"\n");
			}
		}
		bw.close();
	}
	
	public void computeHomologies() throws IOException{
		Set<String> humanClustered = operateHuman();
		Set<String> mouseClustered = operateMouse();
		// The same homolog file is read twice with its first two columns swapped, giving a
		// human-to-mouse map and its mouse-to-human inverse.
		Map<String, Set<String>> human2mouse = TranslationUtilities.loadMultiMapping("../bt/proj_files/Human-mouse-homologs.txt", "\t", 1, 2);
		Map<String, Set<String>> mouse2human = TranslationUtilities.loadMultiMapping("../bt/proj_files/Human-mouse-homologs.txt", "\t", 2, 1);
				
		int hHasOrthologs = 0, hHasClusteredOrtholog = 0;
		// A clustered gene counts toward hHasOrthologs when it has any homolog entry, and toward
		// hHasClusteredOrtholog when sizeOverlap with the mouse clustered set is positive; the
		// mouse loop mirrors this.
		for (String human : humanClustered){
			if (human2mouse.containsKey(human)){
				hHasOrthologs++;
				if (CollectionUtil.sizeOverlap(human2mouse.get(human), mouseClustered) > 0)
					hHasClusteredOrtholog++;
			}
		}
		System.out.println("Out of "+humanClustered.size()+" human clustered, "+hHasOrthologs+" have orthologs "+hHasClusteredOrtholog
				+" have clustered ortholog");

		int mHasOrthologs = 0, mHasClusteredOrtholog = 0;
		for (String mouse : mouseClustered){
			if (mouse2human.containsKey(mouse)){
				mHasOrthologs++;
				if (CollectionUtil.sizeOverlap(mouse2human.get(mouse), humanClustered) > 0)
					mHasClusteredOrtholog++;
			}
		}
		System.out.println("Out of "+mouseClustered.size()+" mouse clustered, "+mHasOrthologs+" have orthologs "+mHasClusteredOrtholog
				+" have clustered ortholog");

		// Each table is checked against the other species: human rows use human2mouse with
		// mouseClustered, mouse rows the reverse.
		reannotateTable("human", human2mouse, mouseClustered);
		reannotateTable("mouse", mouse2human, humanClustered);
	}
	
	public void reannotateTable(String spec_name, Map<String, Set<String>> hom, Set<String> otherClustered) throws IOException{
		String[][] table = OutputUtilities.readStringTable("../bt/proj_files/"+spec_name+"_clusters.txt", false);
		BufferedWriter bw = OutputUtilities.openOutput("../bt/proj_files/"+spec_name+"_clusters_o.txt");
		for (String[] row : table){
			// row[7] must hold comma-separated gene IDs, so rows need at least eight columns;
			// split always returns at least one element, so ids.length is never zero below.
			String[] ids = row[7].split(",");
			int countWith = 0, countWithClustered = 0;
			for (String id:ids){
				if (hom.containsKey(id)){
					countWith++;
					if (CollectionUtil.sizeOverlap(hom.get(id), otherClustered)>0) 
						countWithClustered++;
				}
			}
			for (int j=0; j<row.length; j++){
				if (j > 0) bw.write("\t");
				bw.write(row[j]);
			}
			// Fractions are over all IDs in the row: for ids a,b,c,d where a and b have homologs
			// and only a's homolog is clustered, the appended columns are 0.5 and 0.25.
			float fracWith = ((float) countWith)/ids.length;
			float fracWithClustered = ((float) countWithClustered)/ids.length;
			bw.write("\t"+fracWith);
			bw.write("\t"+fracWithClustered);
			bw.write("\n");
		}
		bw.close();
	}
	
	public static final void main(String[] args) throws IOException{
		Tools08Proj script = new Tools08Proj();
		script.computeHomologies();
	}
}
