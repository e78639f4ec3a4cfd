/*
 * Compares an external lincRNA exon set with the human lincRNA annotation from loadHumanLincs, in
 * two passes. The first pass counts exons whose identifier contains "blast" separately from the
 * rest and reports how many in each group share exon bases with a lincRNA. The second pass reads a
 * table of loci and keeps the two categories named there. For each kept locus it gathers the
 * overlapping exons and, where an annotated lincRNA overlaps them, checks that lincRNA's clusters
 * in the combined table for an ortholog cluster or alignable species. Results go to
 * necsuleaStats.txt per locus and to standard output as totals.
 */
package scripts.lincs;

import edu.mitetix.compbio.geneorder.GenePositionInfo;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Analyze Necsulea LincRNAs and the annotated proxy LincRNAs
 *
 */
public class NecsuleaAnalyze {

	/**
	 * @throws IOException 
	 * 
	 */
	public void operate() throws IOException {
		LocatedGeneDb lincs = AnalyzeDevelopmentalTFs.loadHumanLincs();
		LocatedGeneDb exons = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), "/home/labs/labuser/shared/ucsctracks/hg19/hg19.Necsulea.exons.sbed", false);
		int allBlast = 0;
		int allHuman = 0;
		int foundBlast = 0;
		int foundHuman = 0;
		for(String chr : exons.getChrNames()) {
			for(LocatedGene exon : exons.getGenesByChr(chr)) {
				boolean found = false;
				// An exon counts as found as soon as any lincRNA on its chromosome has exon
				// overlap above zero with it.
				for(LocatedGene linc : lincs.getGenesByChr(chr)) {
					if(linc.getExonOverlap(exon)>0) {
						found = true;
						break;
					}
				}
				// The printed messages call exons with "blast" in the identifier projected and all
				// others human.
				if(exon.getIdentifier().indexOf("blast")>-1) {
					allBlast++;
					if(found) {
						foundBlast++;
					}
				} else {
					allHuman++;
					if(found) {
						foundHuman++;
					}
				}
			}
		}
		
		System.out.println(new StringBuilder().append("LincRNAs match ").append(foundHuman).append("/").append(allHuman).append(" human lincRNAs"));
		System.out.println(new StringBuilder().append("LincRNAs match ").append(foundBlast).append("/").append(allBlast).append(" projected lincRNAs"));
		Map<String, String[]> humanTable = OutputUtilities.loadTableMap("/home/labs/labuser/shared/data/combinedTables/hg19.combinedTable.txt", 1);
		// Reads the header of the table loaded just before, so this call must follow loadTableMap
		// directly. Later column positions are found by header name.
		List<String> combinedHeaders = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		Map<String, String>  humanID2Cluster = TranslationUtilities.loadMapping("/home/labs/labuser/shared/data/combinedTables/hg19.combinedTable.txt.id2cluster.txt");
		int allOld = 0;
		int allFoundExons = 0;
		int withExonOverlap = 0;
		int withOrtholog = 0;
		int withAlignable = 0;
		BufferedWriter bw = OutputUtilities.openOutput("necsuleaStats.txt");
		for(String[] row : OutputUtilities.readStringTable("/home/labs/labuser/shared/data/manuals/hg19.Necsulea.txt", true)) {
			if(row[1].equals("Amniotes, Necsulea et al") || row[1].equals("Tetrapods, Necsulea et al"))	 {
				allOld++;
				// Commas are stripped from the locus string before parsing, and the strand is
				// fixed to '+'.
				GenePositionInfo pos = new GenePositionInfo(row[0].replace(",", ""), '+');
				List<LocatedGene> myExons = new ArrayList<LocatedGene>();
				Set<String> myNames = new TreeSet<String>();
				for(LocatedGene exon : exons.getGenesByChr(pos.getChromosome())) {
					if(exon.getOverlap(pos)>0) {
						myExons.add(exon);
						// Drops the last dot-separated suffix, so a.b.3 becomes a.b. Exons of one
						// transcript therefore collapse into one name in the sorted set.
						myNames.add(exon.getIdentifier().substring(0,exon.getIdentifier().lastIndexOf('.')));
					}
				}
				if(!myExons.isEmpty()) {
					boolean exonOverlap = false;
					Set<String> myClusters = new TreeSet<String>();
					for(LocatedGene linc : lincs.getGenesByChr(pos.getChromosome())) {
						// A lincRNA counts only if its exons overlap the locus and also one of the
						// gathered exons. Its cluster, taken from the id-to-cluster map, is then
						// recorded.
						if(linc.getExonOverlap(pos)>0) {
							for(LocatedGene exon : myExons) {
								if(linc.getExonOverlap(exon)>0) {
									exonOverlap = true;
									myClusters.add(humanID2Cluster.get(linc.getIdentifier()));
									break;
								}
							}
						}
					}
					boolean hasOrtholog = false;
					boolean hasAlignable = false;
					if(exonOverlap) {
						withExonOverlap++;
						for(String cluster : myClusters) {
							String[] clusterRow = humanTable.get(cluster);
							String orthCluster = clusterRow[combinedHeaders.indexOf("Ortholog cluster")];
							// Any non-empty ortholog-cluster field in any of the locus's clusters
							// sets hasOrtholog.
							if(!orthCluster.equals("")) {
								hasOrtholog = true;
							}
							String alignableSpecies= clusterRow[combinedHeaders.indexOf("Alignable species")];
							// The empty check comes first so parseInt never sees an empty string.
							if(!alignableSpecies.equals("") && Integer.parseInt(alignableSpecies)>0) {
								hasAlignable = true;
							}
						}
						// Ortholog takes precedence, so a locus with both is counted only in
						// withOrtholog, and withAlignable counts alignable loci that have no
						// ortholog.
						if(hasOrtholog) {
							withOrtholog++;
						} else if(hasAlignable) {
							withAlignable++;
						}
					}
					// Counts every locus with at least one gathered exon, whether or not it
					// overlaps a lincRNA.
					allFoundExons++;
					// Row layout: locus, exon names, overlap flag, clusters, overlap flag again,
					// ortholog flag, alignable flag.
					bw.write(new StringBuilder().append(row[0]).append("\t").append(myNames).append("\t").append(exonOverlap).append("\t").append(myClusters).append("\t").append(exonOverlap).append("\t").append(hasOrtholog).append("\t").append(hasAlignable).append("\n").toString());
				}
			}
		}
		bw.close();
		// All four totals use allOld, the number of rows in the two categories, as the
		// denominator, not allFoundExons.
		System.out.println(new StringBuilder().append(allFoundExons).append(" / ").append(allOld).append(" found exons"));
		System.out.println(new StringBuilder().append(withExonOverlap).append(" / ").append(allOld).append(" found exons that overlap a lincRNA annotation"));
		System.out.println(new StringBuilder().append(withOrtholog).append(" / ").append(allOld).append(" found exons and ortholog cluster"));
		System.out.println(new StringBuilder().append(withAlignable).append(" / ").append(allOld).append(" found exons and pseudo-conserved"));
	}
	
	

	/**
	 * @param args
	 * @throws IOException 
	 */
	public static final void main(String[] args) throws IOException {
		NecsuleaAnalyze script = new NecsuleaAnalyze();
		script.operate();

	}

}
