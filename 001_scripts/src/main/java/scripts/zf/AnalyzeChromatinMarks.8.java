package scripts.zf;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import scripts.ScriptBase;

public class AnalyzeChromatinMarks extends ScriptBase {

	Species zf = TaxonomyUniverse.getZebrafish();
	
	public enum FlankCriterion {
		DISTANCE, CLOSEST, FLANKING
	}
			
	/**
	 * Fills three output maps: zebrafish lincs to their anchor genes' positions, lincs to the
	 * positions of flanking genes in the other species, and lincs to the other species' lincs with
	 * matching positions.
	 */
	public static void generateReversedMaps(Set<String> conservedCoLinced, Map<LocatedGene,Map<LocatedGene, AbstractList<RelativePosition>>> lincsCoLocOther, Map<LocatedGene,Map<LocatedGene, AbstractList<RelativePosition>>> lincsCoLocOtherInOther, Map<LocatedGene,Set<LocatedGene>> lincConservedSyntheny, 
			Map<String, LocatedGene> zfGeneByID, Map<String, Set<LocatedGene>> otherName2Gene, Map<String, AbstractList<LocatedGene>> zfFlanking, Map<String, AbstractList<RelativePosition>> zfFlankRelPos, Map<String, Set<String>> zfWithOtherFlanking, Map<String, AbstractList<LocatedGene>> otherFlanking, Map<String, AbstractList<RelativePosition>> otherFlankRelPos) {
		for (String ens : conservedCoLinced) {
			// Each flanking list holds one more entry than its relative-position list: entry 0 is
			// skipped, and entry k pairs with position k-1.
			for (int k=1; k<zfFlanking.get(ens).size(); k++) {
				LocatedGene linc = zfFlanking.get(ens).get(k);
				Set<LocatedGene> conserved = new HashSet<LocatedGene>();
				// Every ID in conservedCoLinced needs entries in zfFlanking, zfFlankRelPos,
				// zfWithOtherFlanking and zfGeneByID, or a null lookup throws here or below.
				RelativePosition relPos = zfFlankRelPos.get(ens).get(k-1);
				if (!lincsCoLocOther.containsKey(linc)) {
					lincsCoLocOther.put(linc, new TreeMap<LocatedGene, AbstractList<RelativePosition>>());
				}
				if (!lincsCoLocOther.get(linc).containsKey(zfGeneByID.get(ens))) {
					lincsCoLocOther.get(linc).put(zfGeneByID.get(ens), new ArrayList<RelativePosition>());
				}
				lincsCoLocOther.get(linc).get(zfGeneByID.get(ens)).add(relPos);
				for (String otherHom : zfWithOtherFlanking.get(ens)) {
					for (int j=1; j<otherFlanking.get(otherHom).size(); j++) {
						LocatedGene otherLinc = otherFlanking.get(otherHom).get(j);
						RelativePosition otherRelPos = otherFlankRelPos.get(otherHom).get(j-1);
						if (!lincsCoLocOtherInOther.containsKey(linc)) {
							lincsCoLocOtherInOther.put(linc, new TreeMap<LocatedGene, AbstractList<RelativePosition>>());
						}
						for (LocatedGene otherGene : otherName2Gene.get(otherHom)) {
							if (!lincsCoLocOtherInOther.get(linc).containsKey(otherGene)) {
								lincsCoLocOtherInOther.get(linc).put(otherGene, new ArrayList<RelativePosition>());
								lincsCoLocOtherInOther.get(linc).get(otherGene).add(otherRelPos);
							}
						}
						// A flanking linc in the other species counts as conserved only when its
						// extended relative position equals the zebrafish one.
						if (otherRelPos.getExtended().equals(relPos.getExtended())) {
							conserved.add(otherLinc);
						}
					}
				}
				// The first conserved set is stored as it is, and later ones are merged into it,
				// so one linc gathers hits across all anchor genes.
				if (!conserved.isEmpty()) {
					if (!lincConservedSyntheny.containsKey(linc)) {
						lincConservedSyntheny.put(linc, conserved);
					} else {
						lincConservedSyntheny.get(linc).addAll(conserved);
					}
				}
			}
		}
	}
	
	protected Set<String> extractFromAlignmentReport(String line) {
		// For "[a ID1=0.9, b ID2=0.8]" this yields {ID1, ID2}; a token with no space before '='
		// adds nothing, and input shorter than two characters throws.
		line = line.substring(1, line.length()-1); // strip the enclosing brackets
		if (line.length()==0) {
			// The shared empty set cannot be modified, so callers must not add to the result.
			return Collections.EMPTY_SET;
		}
		// A TreeSet removes duplicates and writes the IDs in sorted order.
		Set<String> outSet = new TreeSet<String>();
		for (String tok : line.split(", ")) {
			String[] subToks = tok.split("=");
			String[] subToks2 = subToks[0].split(" ");
			if (subToks2.length>1) {
				outSet.add(subToks2[1]);
			}
		}
		return outSet;
	}
	
	public void combineConservationEvidence() throws IOException {
		//First read the syntheny report
		String[][] synthenyTable = OutputUtilities.readStringTable("lincs/colocatedLincs.txt", true);
		// The header belongs to the most recently read table, so it must be fetched right after
		// the table it describes.
		List<String> synthenyHeaders = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		Map<String, String[]> linc2syntheny = new HashMap<String, String[]>();
		for (String [] row : synthenyTable) {
			linc2syntheny.put(row[0], row);
		}
		//Then read the alignment report
		String[][] msaTable = OutputUtilities.readStringTable("lincs/lincConsReport.txt", true);
		List<String> msaHeaders = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		Map<String, String[]> linc2msa = new HashMap<String, String[]>();
		for (String [] row : msaTable) {
			linc2msa.put(row[0], row);
		}
		//Then read the mouse blast report
		String[][] mouseBlastTable = OutputUtilities.readStringTable("W:\\labuser\\zf\\annotations\\lincs.vsMouseLincs.blast.sorted.txt", true);
		Map<String, Set<String[]>> linc2mouseBlast = new HashMap<String, Set<String[]>>();
		for (String [] row : mouseBlastTable) {
			// BLAST rows are keyed by their second column, and only the first column is written
			// out.
			CollectionUtil.addToMultiMap(row[1], row, linc2mouseBlast);
		}
		//Then read the human blast report
		String[][] humanBlastTable = OutputUtilities.readStringTable("W:\\labuser\\zf\\annotations\\lincs.vsHumanLincs.blast.sorted.txt", true);
		Map<String, Set<String[]>> linc2humanBlast = new HashMap<String, Set<String[]>>();
		for (String [] row : humanBlastTable) {
			CollectionUtil.addToMultiMap(row[1], row, linc2humanBlast);
		}
		LocatedGeneDb allZFDomains = LocatedGeneDb.generateDb(zf, "W:\\labuser\\zf\\domains\\dr6.filteredDomains.v3.txt");
		LocatedGeneDb zfDomains = extractNonRedundantLoci(allZFDomains);
		LocatedGeneDb lincManual = initLincManual();
		//Then output merging the evidences
		BufferedWriter bw = OutputUtilities.openOutput("lincs/combinedLincCons.txt");
		bw.write("Position\tAnnotation\tMouse syntheny\tHuman syntheny\tMouse Alignment\tHuman alignment\tMouse BLAST\tHuman BLAST\n");
		for (String chr : zfDomains.getChrNames()) {
			for (LocatedGene gene : zfDomains.getGenesByChr(chr)) {
				bw.write(gene.getIdentifier());
				bw.write("\t"+getManualAnnot(gene.getPosition(), lincManual));
				if (linc2syntheny.containsKey(gene.getIdentifier())) {
					// A row can be shorter than the header; an empty field is then written so the
					// columns stay aligned.
					if (linc2syntheny.get(gene.getIdentifier()).length > synthenyHeaders.indexOf("Mouse orthologous lincs")) {
						bw.write("\t"+linc2syntheny.get(gene.getIdentifier())[synthenyHeaders.indexOf("Mouse orthologous lincs")]);
					} else {
						bw.write("\t");
					}
					if (linc2syntheny.get(gene.getIdentifier()).length > synthenyHeaders.indexOf("Human orthologous lincs")) {
						bw.write("\t"+linc2syntheny.get(gene.getIdentifier())[synthenyHeaders.indexOf("Human orthologous lincs")]);
					} else {
						bw.write("\t");
					}
				} else {
					// Two empty fields stand for the mouse and human synteny columns.
					bw.write("\t\t");
				}
				if (linc2msa.containsKey(gene.getIdentifier())) {
					bw.write("\t");
					Set<String> mouseIds = extractFromAlignmentReport(linc2msa.get(gene.getIdentifier())[msaHeaders.indexOf("mm9 annot allLincs")]);
					for (String mouseId : mouseIds) {
						bw.write(mouseId+";");
					}
					bw.write("\t");
					Set<String> humanIds = extractFromAlignmentReport(linc2msa.get(gene.getIdentifier())[msaHeaders.indexOf("hg19 annot allLincs")]);
					for (String humanId : humanIds) {
						bw.write(humanId+";");
					}
				} else {
					bw.write("\t\t");
				}
				// Each BLAST column is a ';'-terminated list and is left empty when there are no
				// hits.
				bw.write("\t");
				if (linc2mouseBlast.containsKey(gene.getIdentifier())) {
					for (String[] row : linc2mouseBlast.get(gene.getIdentifier())) {
						bw.write(row[0]+";");
						
					}
				}
				bw.write("\t");
				if (linc2humanBlast.containsKey(gene.getIdentifier())) {
					for (String[] row : linc2humanBlast.get(gene.getIdentifier())) {
						bw.write(row[0]+";");
						
					}
				}
				bw.write("\n");
			}
		}
		bw.close();
	}
	
	public void analyzeLincCoLocation(boolean studyCons) throws IOException {
		// By default the closest flanking gene within 100000 bases is used, with distance not
		// measured from the TSS.
		FlankCriterion criterion = FlankCriterion.CLOSEST;
		long maxDist = 100000;
		boolean distFromTSS = false;
		boolean requireOneToOne = false;
		analyzeZFLincCoLocation(criterion, maxDist, requireOneToOne, distFromTSS, studyCons);
	}
	
	public void buildCombinedUlitskyPauliLincs() throws IOException {
		throw new Error("Unresolved compilation problems: \n\tThe method analyzeLincCandidateSequences(BasicSequenceContainer, BasicSequenceContainer, String, String, String, String, String, String) in the type LincRNAGenerator is not applicable for the arguments (LocatedGeneDb, null, String, String, String, String)\n\tType mismatch: cannot convert from AbstractList<SortedSet<LocatedGene>> to Set<SortedSet<LocatedGene>>\n");
	}
	
	public void analyzeZFLincCoLocation(FlankCriterion criterion, long maxDist, boolean requireOneToOne, boolean distFromTSS, boolean studyCons) throws IOException {
		throw new Error("Unresolved compilation problems: \n\tensg2gene2 cannot be resolved\n\tensg2gene2 cannot be resolved\n\tspec2ConservedToSpec1 cannot be resolved\n\tensg2gene2 cannot be resolved\n\tensg2gene2 cannot be resolved\n\tspec2ConservedToSpec1 cannot be resolved\n\tThe method analyzeLincCoLocation(Species, String, String, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, Map<String,Set<LocatedGene>>, Map<String,String>, Map<String,Set<String>>, AnalyzeChromatinMarks.FlankCriterion, long, boolean, boolean, boolean, Map<String,Set<String>>, String, boolean, int) in the type AnalyzeChromatinMarks is not applicable for the arguments (Species, String, String, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, AnalyzeChromatinMarks.FlankCriterion, long, boolean, boolean, boolean, String[][], String, boolean)\n");
	}
	
	public void analyzeFlyElegansLincCoLocation(FlankCriterion criterion, long maxDist, boolean requireOneToOne, boolean distFromTSS, boolean studyCons) throws IOException {
		throw new Error("Unresolved compilation problem: \n\tThe method analyzeLincCoLocation(Species, String, String, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, Map<String,Set<LocatedGene>>, Map<String,String>, Map<String,Set<String>>, AnalyzeChromatinMarks.FlankCriterion, long, boolean, boolean, boolean, Map<String,Set<String>>, String, boolean, int) in the type AnalyzeChromatinMarks is not applicable for the arguments (Species, String, String, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, AnalyzeChromatinMarks.FlankCriterion, long, boolean, boolean, boolean, String[][], String, boolean)\n");
	}
	
	/**
	 * Lines sharing a transcript_id must be consecutive; they are grouped into one model, and
	 * linc2trans collects transcripts by gene_id.
	 */
	public static LocatedGeneDb parsePontingGTF(String filename, Map<String, Set<LocatedGene>> linc2trans, boolean addWithoutStrand, boolean addChr) throws IOException {
		Species zf = TaxonomyUniverse.getFly();
		BufferedReader br = OutputUtilities.openInput(filename);
		LocatedGeneDb outModels = new LocatedGeneDb(zf);
		AbstractList<long[]> curExons = new ArrayList<long[]>();
		HashMap<String, String> curProps = new HashMap<String, String>();
		HashMap<String, String> newProps = new HashMap<String, String>();
		String line = br.readLine();
		String curChr = "";
		String curDesc = "";
		char curOrient= '_';
		int seen = 0;
		while (line!=null) {
			String[] toks = line.split("\t");
			// Chromosome names get a "chr" prefix, and the mitochondrial genome becomes "chrM".
			if (addChr) {
				if (toks[0].equals("dmel_mitochondrion_genome")) {
					toks[0] = "chrM";
				} else if (addChr) {
					toks[0] = "chr"+toks[0];
				}
			}
			newProps = new HashMap<String, String>();
			// Attributes such as gene_id "G1"; transcript_id "T1" become key-to-value pairs with
			// the quotes removed.
			for (String subTok : toks[8].split(";")) {
				String[] subsubToks = subTok.trim().split(" ");
				newProps.put(subsubToks[0].trim(), subsubToks[1].replace("\"","").trim());
			}
			// On the first line curProps is empty, so the IDs differ and a transcript starts with
			// nothing to flush.
			if (!newProps.get("transcript_id").equals(curProps.get("transcript_id"))) {
				if (!curExons.isEmpty()) {
					seen+=1;
					// Prints progress every 10000 transcripts.
					if (seen % 10000 == 0) System.out.println(seen);
					// Transcripts with strand '.' are dropped unless addWithoutStrand is set.
					if (addWithoutStrand || curOrient == '+' || curOrient=='-') {
						long start = curExons.get(0)[0];
						// The span runs from the first exon's start to the last exon's end, so
						// exons are taken to be listed in ascending order.
						long end = curExons.get(curExons.size()-1)[1];
						LocatedGene gene = outModels.addGene(curChr, curProps.get("transcript_id"), start, end, curOrient, curProps.get("gene_id"), curDesc, 0, 0, curExons, curProps);
						CollectionUtil.addToMultiMap(curProps.get("gene_id"), gene, linc2trans);
					}
				}
				curChr = toks[0];
				curExons = new ArrayList<long[]>();
				curOrient = toks[6].charAt(0);
				curDesc = toks[8];
				curProps = newProps;
				// GTF coordinates are 1-based and inclusive; subtracting one from the start gives
				// 0-based half-open, so 100..200 becomes [99, 200].
				curExons.add(new long[]{Long.parseLong(toks[3])-1, Long.parseLong(toks[4])});
			} else { 
				curExons.add(new long[]{Long.parseLong(toks[3])-1, Long.parseLong(toks[4])});
			}
			line = br.readLine();
		}
		// the last transcript of the file is still pending
		if (!curExons.isEmpty() && (addWithoutStrand || curOrient == '+' || curOrient=='-')) {
			LocatedGene gene = outModels.addGene(curChr, curProps.get("transcript_id"), curExons.get(0)[0], curExons.get(curExons.size()-1)[1], curOrient, curProps.get("gene_id"), curDesc, 0, 0, curExons, curProps);
			CollectionUtil.addToMultiMap(curProps.get("gene_id"), gene, linc2trans);
		}
		return outModels;
	}

}
