/*
 * Reads genomic interval tables (BED-like, often gzip) into LocatedGeneDb collections and relates
 * lincRNA or other regions to chromatin-state, binding-site, promoter/enhancer and coding-gene
 * intervals, writing tab-separated reports and BED tracks. main picks one of four entry points
 * from its first argument: cluster annotation, the insulator/promoter scan, a strand-colored CTCF
 * motif track, or capture Hi-C conversion. Most analyses share one pattern: per chromosome, gather
 * [start, end] pairs, pass them through LincUtils.unifyRegions and sum end minus start over the
 * result. The class has no fields, so each method builds its own databases and no call depends on
 * an earlier one.
 */
package scripts.lincs.global;

import edu.mitetix.compbio.util.Strings;
import edu.mitetix.compbio.geneorder.GenePositionInfo;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.OutputUtilities.CompressionType;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import scripts.lincs.AnalyzeDevelopmentalTFs;
import scripts.lincs.LincRNASyntenyAnalysis;
import scripts.lincs.LincUtils;
import scripts.lincs.SpeciesData;

public class LincRNAEnhancerAnalysis {
	
	public void analyzePluripotencyInsulators() throws IOException{
	}
	
	/**
	 * Reads a headerless gzip table whose columns 0–3 are chromosome, start, end and site name,
	 * and whose column 6 is a comma-separated list of experiment names. A row is kept only if one
	 * list entry equals filterName exactly, so "5,143" passes for "143" but "1430" does not. Each
	 * kept site becomes a '+' record with one exon spanning the site, using the name as
	 * identifier, name and symbol. The loaded/total count goes to stdout.
	 */
	public LocatedGeneDb loadTFBS(String filename, String filterName) throws IOException{
		LocatedGeneDb db = new LocatedGeneDb(TaxonomyUniverse.getHuman());
		int added = 0;
		int all = 0;
		for (String[] row: OutputUtilities.readStringTable(filename, false, CompressionType.GZIP)){
			all++;
			boolean ok = false;
			for (String exp: row[6].split(",")){
				if (exp.equals(filterName)){
					ok = true;
				}
			}
			if (ok){
				long start = Long.parseLong(row[1]);
				long end = Long.parseLong(row[2]);
				db.addGene(row[0], row[3], start, end, '+', row[3], row[3], 0, 0, LincUtils.buildSingleExon(start, end), null);
				added++;
			}
		}
		System.out.println(added+"/"+all+" sites loaded");
		return db;
	}
	
	/**
	 * For each chromosome of the core segmentation, gathers the segments labelled "8_Insulator"
	 * from every auxiliary segmentation and combines them with unifyRegions. Each resulting region
	 * then gets a support count, the core promoter labels it overlaps, the binding-site names
	 * inside it and within 500 bases of it, and the nearest gene names. Only regions with at least
	 * one promoter label are written. The closing count needs binding sites inside the region and
	 * insulator support from at least half of the auxiliary files.
	 */
	public void analyzeH19(String coreFile, String[] auxFiles, String outFile) throws IOException{
		// The site files and expNames are matched by index, so both arrays must stay the same
		// length. The names are relative, so they resolve against the working directory.
		String[] tfFiles = new String[]{"nanog.sites.bed.gz","myc.sites.bed.gz", "suz12.sites.bed.gz", "ctcf.sites.bed.gz"}; 
		LocatedGeneDb[] tfDBs = new LocatedGeneDb[tfFiles.length];
		String[] expNames = new String[]{"143","489","358","5"};
		for (int k = 0; k < tfDBs.length; k++){
			tfDBs[k] = loadTFBS(tfFiles[k], expNames[k]);
		}
		
		LocatedGeneDb geneDB = AnalyzeDevelopmentalTFs.loadHumanGenes();

		BufferedWriter bw = OutputUtilities.openOutput(outFile);
		LocatedGeneDb coreDB = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), coreFile, false, CompressionType.GZIP, "\t");
		LocatedGeneDb[] auxDBs = new LocatedGeneDb[auxFiles.length];
		for (int k = 0; k < auxDBs.length; k++){
			auxDBs[k] = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), auxFiles[k], false, CompressionType.GZIP, "\t");
		}
		int proper = 0;
		// Only chromosomes present in the core file are scanned; insulators on chromosomes that
		// appear only in auxiliary files are ignored.
		for (String chr: coreDB.getChrNames()){
			System.out.println(chr);
			AbstractList<long[]> myIns = new ArrayList<long[]>();
			for (int k = 0; k < auxDBs.length; k++){
				for (LocatedGene seg: auxDBs[k].getGenesByChr(chr)){
					if (seg.getIdentifier().equals("8_Insulator")){
						myIns.add(new long[]{seg.getStart(), seg.getEnd()});
					}
				}
			}
			AbstractList<long[]> nrIns = new ArrayList<long[]>();
			LincUtils.unifyRegions(nrIns, myIns);
			for (long[] nrIn: nrIns){
				int myInCount = 0;
				// The break after the first qualifying segment makes myInCount the number of
				// auxiliary files supporting the region, not a segment count, so it ranges from 0
				// to auxDBs.length.
				for (int k = 0; k < auxDBs.length; k++){
					for (LocatedGene seg: auxDBs[k].getGenesByChr(chr)){
						if (seg.getIdentifier().equals("8_Insulator") && seg.getOverlap(nrIn[0], nrIn[1])>=10){
							myInCount++;
							break;
						}
					}
				}
				Set<String> promAnnots = new TreeSet<String>();
				for (LocatedGene seg: coreDB.getGenesByChr(chr)){
					// indexOf(...) > 0 requires "Promoter" after the first character, so
					// "1_Active_Promoter" (index 9) qualifies but a label beginning with
					// "Promoter" does not. Promoter and insulator overlaps need at least 10 bases,
					// while binding sites below need only one.
					if (seg.getOverlap(nrIn[0], nrIn[1])>=10 && seg.getIdentifier().indexOf("Promoter")>0){
						promAnnots.add(seg.getIdentifier());
					}
				}
				if (promAnnots.isEmpty())
					continue;
				// Both sets hold site names from loadTFBS, so the sizes written below count
				// distinct names, not sites. The second set uses the region widened by 500 bases
				// on each side.
				Set<String> tfs = new TreeSet<String>();
				Set<String> tfs500 = new TreeSet<String>();
				for (int k = 0; k < tfDBs.length; k++){
					for (LocatedGene tfbs: tfDBs[k].getGenesByChr(chr)){
						if (tfbs.getOverlap(nrIn[0], nrIn[1])>0){
							tfs.add(tfbs.getIdentifier());
						}
						if (tfbs.getOverlap(nrIn[0]-500, nrIn[1]+500)>0){
							tfs500.add(tfbs.getIdentifier());
						}
						
					}
				}
			
				GenePositionInfo nrPos = new GenePositionInfo(chr, nrIn[0], nrIn[1], '+');
				// The two lists differ only in the final flag passed to sortByDistance. Each
				// nearest name stays null, and is written as the text "null", when its list is
				// empty or its first ID is missing from geneDB.
				AbstractList<String> sortedGenes = LincRNASyntenyAnalysis.sortByDistance(geneDB, nrPos, null, false);
				AbstractList<String> sortedGenesUpstream = LincRNASyntenyAnalysis.sortByDistance(geneDB, nrPos, null, true);
				String closestNei = null;
				if (!sortedGenes.isEmpty() && geneDB.getGeneByID(sortedGenes.get(0))!=null) closestNei = geneDB.getGeneByID(sortedGenes.get(0)).getName();
				String closestNeiUpstream = null;
				if (!sortedGenesUpstream.isEmpty() && geneDB.getGeneByID(sortedGenesUpstream.get(0))!=null) closestNeiUpstream = geneDB.getGeneByID(sortedGenesUpstream.get(0)).getName();

				// Columns: position, supporting file count, promoter label set, site count, site
				// names, widened site count, widened site names, nearest gene, nearest gene for
				// the flagged search.
				bw.write(nrPos.getPositionString()+"\t"+myInCount+"\t"+promAnnots);
				bw.write("\t"+tfs.size());
				bw.write("\t"+tfs);
				bw.write("\t"+tfs500.size());
				bw.write("\t"+tfs500);
				bw.write("\t"+closestNei);
				bw.write("\t"+closestNeiUpstream);
				bw.write("\n");
				// With three auxiliary files the threshold is 0.5*3 = 1.5, so at least two files
				// must support the insulator.
				if (tfs.size()>0 && myInCount>=0.5f*auxDBs.length){
					proper++;
				}
			}
		}
		System.out.println(proper+"\tproper pairs");
		bw.close();
	}
	
	/**
	 * Writes the "hg19" entries of the CTCF site table as a BED track with an empty third
	 * argument.
	 */
	public void loadCTCFSites() throws IOException{
		LocatedGeneDb humanCTCF = loadCTCFSites("hg19");
		LincUtils.writeBEDFile(humanCTCF, "W:\\ucsctracks\\hg19\\hg19.CTCF.bed", "");
	}
	
	/**
	 * Scans the tab-separated gzip table line by line into a reused 8-slot buffer. It keeps lines
	 * whose column 2 equals specName and takes chromosome, start and end from columns 4–6. Every
	 * site gets the species name as identifier, name and symbol, and the database is built under
	 * the human taxonomy whatever specName is. A header line is compared like any other line and
	 * is dropped only because its column 2 does not match.
	 */
	public LocatedGeneDb loadCTCFSites(String specName) throws IOException{
		LocatedGeneDb ctcfDB = new LocatedGeneDb(TaxonomyUniverse.getHuman());
		BufferedReader br = OutputUtilities.openInput("Z:\\human\\ctcf\\CTCFBSDB_all_exp_sites_Sept12_2012.txt.gz", CompressionType.GZIP);
		String line = br.readLine();
		String[] toks = new String[8];
		while (line != null){
			Strings.splitIntoBuffer(line, "\t", toks);
			if (toks[2].equals(specName)){
				GenePositionInfo pos = new GenePositionInfo(toks[4], Long.parseLong(toks[5]), Long.parseLong(toks[6]), '+');
				ctcfDB.addGene(pos.getChromosome(), toks[2], pos.getStart(), pos.getEnd(), '+', toks[2], toks[2], 0, 0, LincUtils.buildSingleExon(pos.getStart(), pos.getEnd()), new HashMap<String, String>());
			}
			line = br.readLine();
		}
		br.close();
		return ctcfDB;
	}
	
	
	/**
	 * Distance from a coordinate to the nearer end of an inclusive interval, or 0 inside it. For
	 * interval 100–200: position 150 gives 0, and position 250 gives min(150, 50) = 50.
	 */
	protected static long getMinDist(GenePositionInfo pos1, long pos2){
		if (pos2>=pos1.getStart() && pos2<=pos1.getEnd()) return 0;
		return Math.min(Math.abs(pos2-pos1.getStart()), Math.abs(pos2-pos1.getEnd()));
	}
	
	/**
	 * Loads lincRNAs plus promoter-mark and enhancer-mark call tracks for one tissue. It indexes
	 * the combined table by each pipe-separated ID in column 0, so a row listing "a|b" is
	 * reachable under both IDs. It then runs the end-pairing report three times:
	 * promoter/enhancer, promoter/promoter and enhancer/enhancer.
	 */
	public void compareWithEnhancers() throws IOException{
		LocatedGeneDb lincs = AnalyzeDevelopmentalTFs.loadHumanLincs();
		LocatedGeneDb promoters = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), "W:\\ucsctracks\\hg19\\hg19.NCC_H3K4me3_calls.tbed.gz", false, CompressionType.GZIP, "\t");
		LocatedGeneDb enhancers = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), "W:\\ucsctracks\\hg19\\hg19.NCC_H3K27ac_calls.tbed.gz", false, CompressionType.GZIP, "\t");
		String tissue = "NCC";
		String[][] lincTable = OutputUtilities.readStringTable("lincs/neuro/hg19.combinedTable.txt", true);
		Map<String, String[]> lincMap = new HashMap<String, String[]>();
		List<String> headers = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t")); 
		for (String[] row: lincTable){
			for (String id: row[0].split("\\|")){
				lincMap.put(id, row);
			}
		}
		compareWithEnhancers(lincs, lincMap, headers, promoters, enhancers, "lincs/lincPromoterEnhancers.txt", tissue);
		compareWithEnhancers(lincs, lincMap, headers, promoters, promoters, "lincs/lincPromoterPromoters.txt", tissue);
		compareWithEnhancers(lincs, lincMap, headers, enhancers, enhancers, "lincs/lincEnhancersEnhancers.txt", tissue);
	}
	
	/**
	 * On chromosomes present in all three databases, a lincRNA qualifies when an interval of the
	 * first kind lies within 500 bases of its 5' end and an interval of the second kind lies
	 * within 500 bases of its 3' end. The two intervals must not overlap. Qualifying lincRNAs are
	 * clustered by overlap, and one line is written per cluster with its tissue label. The line is
	 * counted as enriched when that label contains the tissue string.
	 */
	public void compareWithEnhancers(LocatedGeneDb lincs, Map<String, String[]> lincMap, List<String> headers, LocatedGeneDb promoters, LocatedGeneDb enhancers, String outFile, String tissue) throws IOException{
		System.out.println("*#*# "+outFile);
		BufferedWriter bw = OutputUtilities.openOutput(outFile);
		LocatedGeneDb specialLincs = new LocatedGeneDb(lincs.getSpecies());  
		int allLincs = 0, enrichedLincs = 0;
		for (String chr: lincs.getChrNames()){
			if (!promoters.getChrNames().contains(chr)) continue;
			if (!enhancers.getChrNames().contains(chr)) continue;
			Map<LocatedGene, LocatedGene[]> endMap = new HashMap<LocatedGene, LocatedGene[]>();
			for (LocatedGene linc: lincs.getGenesByChr(chr)){
				LocatedGene myPromoter = null;
				// The first interval within range in iteration order is taken, not the nearest
				// one.
				for (LocatedGene promoter: promoters.getGenesByChr(chr)){
					if (getMinDist(promoter.getPosition(), linc.get5End())<500){
						myPromoter = promoter;
						break;
					}
				}
				LocatedGene myEnhancerEnd = null;
				for (LocatedGene enhancer: enhancers.getGenesByChr(chr)){
					if (getMinDist(enhancer.getPosition(), linc.get3End())<500){
						myEnhancerEnd = enhancer;
						break;
					}
				}
				// Requiring zero overlap means both ends must be marked by distinct intervals. In
				// the promoter/promoter run, one long interval covering both ends is therefore
				// rejected.
				if (myPromoter!=null && myEnhancerEnd!=null && myPromoter.getPosition().getOverlap(myEnhancerEnd.getPosition())==0){
					specialLincs.addGene(linc);
					endMap.put(linc, new LocatedGene[]{myPromoter, myEnhancerEnd});
				}
			}
			// specialLincs keeps lincRNAs from earlier chromosomes, but clustering is limited to
			// chr, and every lincRNA on chr in it was put into this chromosome's endMap. So the
			// endMap lookups below always find an entry.
			AbstractList<SortedSet<LocatedGene>> clusters = LincUtils.clusterByOverlaps(specialLincs, chr, false);
			for (SortedSet<LocatedGene> cluster: clusters){
				LocatedGene representative = cluster.iterator().next();
				LocatedGene myPromoter = endMap.get(representative)[0];
				LocatedGene myEnhancer = endMap.get(representative)[1];
				// lincRNAs missing from the table report "N/A", which never contains the tissue
				// string, so they are not counted as enriched.
				String lincTissues = "N/A";
				if (lincMap.containsKey(representative.getIdentifier())){ 
					lincTissues = lincMap.get(representative.getIdentifier())[headers.indexOf("Enriched tissues")];
				}
				if (lincTissues.indexOf(tissue)>-1){
					enrichedLincs++;
				}
				bw.write(representative.getIdentifier()+
						"\t"+lincTissues+
						"\t"+representative.getPositionString()+
						"\t"+representative.sizeExons()+
						"\t"+representative.getLength()+
						"\t"+myPromoter.getPositionString()+
						"\t"+myEnhancer.getPositionString()+
				"\n");
				allLincs++;
			}
		}
		bw.close();
		System.out.println(allLincs+" lincs; "+enrichedLincs+" enriched");
	}
	
	/**
	 * Bases covered by the database's intervals, summing end minus start over what unifyRegions
	 * returns for each chromosome. The result is 0 for an empty database.
	 */
	public long computeTotalLength(LocatedGeneDb db){
		long outLen = 0;
		for (String chr: db.getChrNames()){
			AbstractList<long[]> regions = new ArrayList<long[]>();
			for (LocatedGene gene: db.getGenesByChr(chr)){
				regions.add(new long[]{gene.getStart(), gene.getEnd()});
			}
			AbstractList<long[]> nrRegions = new ArrayList<long[]>();
			LincUtils.unifyRegions(nrRegions, regions);
			for (long[] region: nrRegions)
				outLen += region[1]-region[0];
		}
		return outLen;
	}
	
	
	public void analyzeChicken() throws IOException{
		throw new Error("Unresolved compilation problem: \n\tThe method analyzeOverlapWithChromatinStates(LocatedGeneDb[], String[], String[], Map<String,LocatedGeneDb>, String) in the type LincRNAEnhancerAnalysis is not applicable for the arguments (LocatedGeneDb[], String[], Map<String,LocatedGeneDb>, String)\n");
	}
	
	public void analyzeHumanKellis() throws IOException{
		throw new Error("Unresolved compilation problem: \n\tThe method analyzeOverlapWithChromatinStates(LocatedGeneDb[], String[], String[], Map<String,LocatedGeneDb>, String) in the type LincRNAEnhancerAnalysis is not applicable for the arguments (LocatedGeneDb[], String[], Map<String,LocatedGeneDb>, String)\n");
	}
	
	
	/**
	 * Returns a new database holding each lincRNA whose table row has str as a substring of column
	 * col. lincRNAs without a table row are left out.
	 */
	protected LocatedGeneDb extractLincs(LocatedGeneDb lincs, Map<String, String[]> tableMap, int col, String str){
		LocatedGeneDb outDB = new LocatedGeneDb(lincs.getSpecies());
		for (String chr: lincs.getChrNames()){
			for (LocatedGene gene: lincs.getGenesByChr(chr)){
				if (tableMap.containsKey(gene.getIdentifier()) && tableMap.get(gene.getIdentifier())[col].indexOf(str)>-1){
					outDB.addGene(gene);
				}
			}
		}
		return outDB;
	}
	
	public void analyzeFly() throws IOException{
		throw new Error("Unresolved compilation problem: \n\tThe method loadFlyLincs(boolean) in the type AnalyzeFlyLincRNAs is not applicable for the arguments ()\n");
	}
	
	/**
	 * Genome length is the sum of column 1 of the chromosome-size table. For each chromatin state
	 * in allMods, one stdout row gives covered length, percent of genome, and for every database
	 * the promoter-end and 3'-end overlap counts and their percent of all names. It also gives
	 * exon and locus overlap as percent of total exonic and locus length. dbs, names and outFiles
	 * are read by the same index and must align. A zero denominator makes the float division print
	 * NaN or Infinity instead of failing.
	 */
	public void analyzeOverlapWithChromatinStates(LocatedGeneDb[] dbs, String[] names, String[] outFiles, Map<String, LocatedGeneDb> allMods, String chromSizesFile) throws IOException{
		long genomeLen = 0;
		for (String[] parseRow: OutputUtilities.readStringTable(chromSizesFile, false)){  
			genomeLen += Long.parseLong(parseRow[1]);
		}
		BufferedWriter[] bws = new BufferedWriter[dbs.length];
		for (int k = 0; k < bws.length; k++){
			bws[k] = OutputUtilities.openOutput(outFiles[k]);
		}
		
		int[] all = new int[dbs.length];
		System.out.print("\t\t");
		for (int k = 0; k < all.length; k++){
			// Denominator for the count percentages: the number of names in each database.
			all[k] = dbs[k].getNames().size();
			System.out.print("\t"+names[k]+"\t\t\t\t\t");
		}
		
		System.out.println();
		System.out.print("State\tTotalLength\tGenome frac.");
		for (int k = 0; k < all.length; k++){
			all[k] = dbs[k].getNames().size();
			System.out.print("\tPromoter overlap\tFrac.\tPolyA overlap\tFrac.\tExon frac\tLocus frac");
		}
		System.out.println();
		
		// Every state is compared against every database, and each database's writer receives that
		// database's per-pair lines for all states.
		for (String mod: allMods.keySet()){
			long totalLen = computeTotalLength(allMods.get(mod));
			float genomeFrac = ((float)totalLen)/genomeLen;
			int[][] counts = new int[dbs.length][];
			for (int k = 0; k < counts.length; k++){
				counts[k] = compareWithModifiedRegion(dbs[k], mod, allMods.get(mod), bws[k]);
			}
			System.out.print(mod+"\t"+totalLen+"\t"+String.format("%3.2f",100*genomeFrac));
			for (int k = 0; k < counts.length; k++){
				System.out.print("\t"+String.format("%,d", counts[k][0])+"\t"+
									 String.format("%3.2f",100f*counts[k][0]/all[k])+
									 "\t"+String.format("%,d", counts[k][1])+"\t"+
									 String.format("%3.2f",100f*counts[k][1]/all[k])+
								 "\t"+String.format("%3.2f",100f*counts[k][2]/counts[k][3])+
								 "\t"+String.format("%3.2f",100f*counts[k][4]/counts[k][5]));
			}
			System.out.println();
		}
		for (int k = 0; k < bws.length; k++){
			bws[k].close();
		}

	}
	
	/**
	 * Returns six totals in this order: lincRNAs whose 5' end lies inside a region, lincRNAs whose
	 * 3' end lies inside a region, combined exon-overlap length, combined exonic length, combined
	 * locus-overlap length, and combined locus length. For each overlapping lincRNA/region pair, a
	 * line naming the lincRNA, state, "Exon" or "Locus", overlap length and region identifier is
	 * written.
	 */
	public int[] compareWithModifiedRegion(LocatedGeneDb lincs, String name, LocatedGeneDb regions, BufferedWriter bw) throws IOException{
		long distThres = 500;
		int countOverlapPromoter = 0, countOverlapPolyA = 0;
		int enrichedLincs = 0;
		int totalExonicLen = 0, totalLociLen = 0, totalExonOverlapLen = 0, totalLocusOverlapLen = 0;
		for (String chr: lincs.getChrNames()){
			// Chromosomes without regions are skipped entirely, so their lincRNAs add nothing to
			// the exonic and locus denominators either.
			if (!regions.getChrNames().contains(chr)) continue;
			
			// End overlaps are collected by name in sets, so a name touching several regions
			// counts once per chromosome.
			Set<String> promoterLincs = new HashSet<String>();
			Set<String> polyALincs = new HashSet<String>();
			AbstractList<long[]> myExonOverlapRegions = new ArrayList<long[]>();
			AbstractList<long[]> myLocusOverlapRegions = new ArrayList<long[]>();
			AbstractList<long[]> allExons = new ArrayList<long[]>();
			AbstractList<long[]> allLoci = new ArrayList<long[]>();
			for (LocatedGene linc: lincs.getGenesByChr(chr)){
				allExons.addAll(linc.getExons());
				allLoci.add(new long[]{linc.getStart(), linc.getEnd()});
				for (LocatedGene region: regions.getGenesByChr(chr)){
					if (getMinDist(region.getPosition(), linc.get5End())==0){
						promoterLincs.add(linc.getName());
					}
					if (getMinDist(region.getPosition(), linc.get3End())==0){
						polyALincs.add(linc.getName());
					}
					if (linc.getExonOverlap(region)>0){
						if (linc.getIdentifier().equals("TCONS_00023185")){
							int i = 1;
						}
						myExonOverlapRegions.addAll(linc.getExons(region.getStart(), region.getEnd()));
						bw.write(linc.getIdentifier()+"\t"+name+"\tExon\t"+linc.getExonicLength(region.getStart(), region.getEnd())+"\t"+region.getIdentifier()+"\n"); 
					}
					if (linc.getOverlap(region.getPosition())>0){
						// The locus overlap is recorded as the intersection [max of starts, min of
						// ends]. Regions 100–500 and 300–900 give 300–500.
						myLocusOverlapRegions.add(new long[]{Math.max(region.getStart(),linc.getStart()), Math.min(region.getEnd(),linc.getEnd())});
						bw.write(linc.getIdentifier()+"\t"+name+"\tLocus\t"+linc.getOverlap(region.getStart(), region.getEnd())+"\t"+region.getIdentifier()+"\n"); 
					}
				}
			}
			// Overlapping pieces from different regions or transcripts are combined through
			// unifyRegions before summing, so shared bases are counted once.
			AbstractList<long[]>nrExonOverlapRegions = new ArrayList<long[]>();
			LincUtils.unifyRegions(nrExonOverlapRegions, myExonOverlapRegions);
			for (long[] nrRegion: nrExonOverlapRegions){
				totalExonOverlapLen+=nrRegion[1]-nrRegion[0];
			}

			AbstractList<long[]>nrLocusOverlapRegions = new ArrayList<long[]>();
			LincUtils.unifyRegions(nrLocusOverlapRegions, myLocusOverlapRegions);
			for (long[] nrRegion: nrLocusOverlapRegions){
				totalLocusOverlapLen+=nrRegion[1]-nrRegion[0];
			}

			AbstractList<long[]> nrExons = new ArrayList<long[]>();
			LincUtils.unifyRegions(nrExons, allExons);
			for (long[] nrExon: nrExons){
				totalExonicLen+=nrExon[1]-nrExon[0];
			}

			AbstractList<long[]> nrLoci = new ArrayList<long[]>();
			LincUtils.unifyRegions(nrLoci, allLoci);
			for (long[] nrLocus: nrLoci){
				totalLociLen+=nrLocus[1]-nrLocus[0];
			}

			countOverlapPromoter += promoterLincs.size();
			countOverlapPolyA += polyALincs.size();

		}
		return new int[]{countOverlapPromoter,countOverlapPolyA,totalExonOverlapLen,totalExonicLen,totalLocusOverlapLen,totalLociLen};
	}
	
	public void analyzeSandwichedLincs() throws IOException{
		throw new Error("Unresolved compilation problem: \n\tType mismatch: cannot convert from Map<String,SpeciesData> to Map<Integer,SpeciesData>\n");
	}
	
	/**
	 * Finds lincRNAs whose 5' and 3' ends each lie within 3,000 bases of a different
	 * protein-coding gene. For each overlap cluster it reports the pair closest in combined
	 * distance, with signed distances and the expression correlation of the lincRNA with each
	 * gene. The correlation is added when all three have expression rows.
	 */
	public void analyzeSandwichedLincs(String outFile, SpeciesData specData, String tableFile, boolean fixIDs) throws IOException{
		String[][] lincTable = OutputUtilities.readStringTable(tableFile, true);
		List<String> headers = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t")); 
		// Expression columns run from just after "Longest exon" up to, but not including, "Median
		// rpkm". The same rule applies to the coding table.
		int lincFirst = headers.indexOf("Longest exon")+1;
		int lincLast = headers.indexOf("Median rpkm");
		Map<String, String[]> lincMap = new HashMap<String, String[]>();
		for (String[] row: lincTable){
			// With fixIDs, column 0 is split on "||" and each ID is forced to end with '|', so
			// "A||B|" yields keys "A|" and "B|". Otherwise it is split on single '|'.
			if (fixIDs){
				for (String id: row[0].split("\\|\\|")){
					if (id.charAt(id.length()-1)=='|'){
						lincMap.put(id, row);
					}
					else{
						lincMap.put(id+'|', row);
					}
				}
			}else{
				for (String id: row[0].split("\\|")){
					lincMap.put(id, row);
				}
			}
		}

		String[][] codingTable = OutputUtilities.readStringTable(tableFile+".codingExp.txt", true);
		List<String> codingHeaders = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t")); 
		int codingFirst = codingHeaders.indexOf("Longest exon")+1;
		int codingLast = codingHeaders.indexOf("Median rpkm");
		Map<String, String[]> codingMap = new HashMap<String, String[]>();
		for (String[] row: codingTable){
			for (String id: row[0].split("\\|")){
				codingMap.put(id, row);
			}
		}
		LocatedGeneDb lincs = specData.getLincs(); 
		LocatedGeneDb manual = specData.getManual();
		// Coding genes are selected by calling removeNonCoding on a shallow copy.
		LocatedGeneDb genes = specData.getGenes().getShallowCopy();
		Map<String, String> enst2ensg = specData.getEnst2ensg();
		
		genes.removeNonCoding(0);
		int allSandwiched = 0;
		BufferedWriter bw = OutputUtilities.openOutput(outFile);
		long minDist = 3000;
		for (String chr: lincs.getChrNames()){
			Map<LocatedGene, LocatedGene[]> chrMap = new HashMap<LocatedGene, LocatedGene[]>();
			for (LocatedGene linc: lincs.getGenesByChr(chr)){
				Map<LocatedGene, Long> promGenes = new HashMap<LocatedGene, Long>();
				Map<LocatedGene, Long> endGenes = new HashMap<LocatedGene, Long>();
				for (LocatedGene gene: genes.getGenesByChr(chr)){
					long promDist = Long.MAX_VALUE;
					// Distance from the lincRNA's 5' end to a gene is 0 when the gene span covers
					// it, otherwise the smaller gap to the gene's 5' or 3' end. Genes under 3,000
					// are candidates. The 3' end is handled the same way below.
					if (gene.getStart()<=linc.get5End() && gene.getEnd()>=linc.get5End()) promDist = 0;
					else{
						promDist = Math.min(Math.abs(gene.get5End()-linc.get5End()), Math.abs(gene.get3End()-linc.get5End()));
					}
					if (promDist<minDist){
						promGenes.put(gene, promDist);
					}
					long endDist = Long.MAX_VALUE;
					if (gene.getStart()<=linc.get3End() && gene.getEnd()>=linc.get3End()) endDist = 0;
					else{
						endDist = Math.min(Math.abs(gene.get5End()-linc.get3End()), Math.abs(gene.get3End()-linc.get3End()));
					}
					if (endDist<minDist){
						endGenes.put(gene, endDist);
					}
				}
				if (linc.getIdentifier().equals("TCONS_00001009")){
					int i = 1;
				}
				long curMinProm = Long.MAX_VALUE;
				long curMinEnd = Long.MAX_VALUE;
				for (LocatedGene promGene: promGenes.keySet()){
					for (LocatedGene endGene: endGenes.keySet()){
						String ensg1 = enst2ensg.get(promGene.getIdentifier());
						String ensg2 = enst2ensg.get(endGene.getIdentifier());
						
						// A pair qualifies only when both transcripts map to gene IDs, those IDs
						// differ, and the two genes do not overlap. Among qualifying pairs, the
						// smallest distance sum wins, and the <= lets a later pair with an equal
						// sum replace an earlier one. Pairs (0, 1200) and (400, 700) give sums
						// 1200 and 1100, so the second is kept.
						if (ensg1!=null && ensg2!=null && !ensg1.equals(ensg2) && promGene.getOverlap(endGene.getPosition())==0 && (!chrMap.containsKey(linc) || promGenes.get(promGene)+endGenes.get(endGene)<=curMinProm+curMinEnd)){
							chrMap.put(linc, new LocatedGene[]{promGene, endGene});
							curMinProm = promGenes.get(promGene);
							curMinEnd = endGenes.get(endGene);
						}
					}
				}
			}
			// Clusters are built from all lincRNAs on the chromosome. Only members that found a
			// gene pair are kept, and clusters with none are skipped.
			for (Set<LocatedGene> cluster: LincUtils.clusterByOverlaps(lincs, chr, false)){
				Set<LocatedGene> inCluster = CollectionUtil.getOverlap(cluster, chrMap.keySet());
				if (inCluster.isEmpty()) continue;
				LocatedGene representative = inCluster.iterator().next();
				// Distances are signed along the lincRNA's strand. For a '+' lincRNA with 5' end
				// at 10,000 and a promoter-side gene ending at 9,400, promDist is 600. It becomes
				// negative when the gene reaches past the lincRNA's 5' end.
				long promDist = representative.getOrientation()=='+'?representative.get5End()-chrMap.get(representative)[0].getEnd():chrMap.get(representative)[0].getStart()-representative.get5End();  
				long endDist = representative.getOrientation()=='+'?chrMap.get(representative)[1].getStart()-representative.get3End():representative.get3End()-chrMap.get(representative)[1].getEnd();
				LocatedGene promGene = chrMap.get(representative)[0];
				LocatedGene endGene = chrMap.get(representative)[1];
				float promCoExp = Float.NaN;
				float endCoExp = Float.NaN;
				boolean b1 = lincMap.containsKey(representative.getIdentifier());
				boolean b2 = codingMap.containsKey(promGene.getIdentifier());
				boolean b3 = codingMap.containsKey(endGene.getIdentifier());
				// Correlations stay NaN, written as empty cells, unless the lincRNA and both genes
				// have table rows. Empty expression cells are read as 0.
				if (b1 & b2 & b3){
					float[] repExp = new float[lincLast-lincFirst];
					for (int k = 0; k < repExp.length; k++){
						String value = lincMap.get(representative.getIdentifier())[lincFirst+k];
						if (!value.equals("")) repExp[k] = Float.parseFloat(value); 
					}
					float[] promExp = new float[codingLast-codingFirst];
					for (int k = 0; k < promExp.length; k++){
						String value = codingMap.get(promGene.getIdentifier())[codingFirst+k];
						if (!value.equals("")) promExp[k] = Float.parseFloat(value); 
					}
					float[] endExp = new float[codingLast-codingFirst];
					for (int k = 0; k < endExp.length; k++){
						String value = codingMap.get(endGene.getIdentifier())[codingFirst+k];
						if (!value.equals("")) endExp[k] = Float.parseFloat(value); 
					}
					// A vector summing to zero would make a correlation undefined, so correlation
					// is computed only when all three vectors have a positive sum.
					if (VecCalc.sum(repExp)>0 && VecCalc.sum(promExp)>0 && VecCalc.sum(endExp)>0){
						promCoExp = VecCalc.calcCorrelationCoefficient(repExp, promExp);
						endCoExp = VecCalc.calcCorrelationCoefficient(repExp, endExp);
					}
				}
				bw.write(representative.getIdentifier()+
						"\t"+LincUtils.getManualAnnot(representative.getPosition(), manual)+
						"\t"+representative.getPositionString()+
						"\t"+representative.getOrientation()+
						"\t"+inCluster.size()+
						"\t"+promGene.getIdentifier()+
						"\t"+endGene.getIdentifier()+
						"\t"+promGene.getName()+
						"\t"+endGene.getName()+
						"\t"+(promGene.getOrientation()==representative.getOrientation())+
						"\t"+(endGene.getOrientation()==representative.getOrientation())+
						"\t"+promDist+
						"\t"+endDist+
						"\t"+(Float.isNaN(promCoExp)?"":promCoExp)+
						"\t"+(Float.isNaN(endCoExp)?"":endCoExp)+
				"\n");
				allSandwiched++;
			}
		}
		bw.close();
		System.out.println(outFile+"\t"+allSandwiched+" are sandwiched");
	}
	
	public void compareSandwichedLincRNAs() throws IOException{
		throw new Error("Unresolved compilation problem: \n\tThe method initDatasets(boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean) in the type AnalyzeDevelopmentalTFs is not applicable for the arguments (boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean)\n");
	}
	
	/**
	 * Merges the BED files named in a list into one composite BED. A row is kept when it has at
	 * least five columns and its name (column 3) finds a row in the matching .csv table whose
	 * column 6 is not "0". The name becomes the file's base name, a colon and the name with
	 * "_lociStitched" and "MACS_peak" removed. The score column is set to 1000.
	 */
	public void prepareSuperEnhancerFiles() throws IOException{
		BufferedWriter bw = OutputUtilities.openOutput("/Volumes/labgroup-shared/ucsctracks/hg19/superEnhancers/composite.bed");
		for (String bedFile: OutputUtilities.readIds("/Volumes/labgroup-shared/ucsctracks/hg19/superEnhancers/bedList.txt")){
			Map<String, String[]> txtMap = OutputUtilities.loadTableMap("/Volumes/labgroup-shared/ucsctracks/hg19/superEnhancers/"+bedFile.replace(".bed",".csv"), 1, true, ",", CompressionType.UNCOMPRESSED);
			for (String[] row: OutputUtilities.readStringTable("/Volumes/labgroup-shared/ucsctracks/hg19/superEnhancers/"+bedFile, true)){
				if (row.length>=5){
					String[] txtRow = txtMap.get(row[3]);
					if (txtRow!=null && !txtRow[6].equals("0")){
						bw.write(row[0]);
						for (int k = 1; k < row.length; k++){
							if (k==3){
								bw.write("\t"+bedFile.replace(".bed", "")+":"+row[k].replace("_lociStitched","").replace("MACS_peak", ""));
							}
							else if (k==4){
								bw.write("\t"+"1000");
							}
							else{
								bw.write("\t"+row[k]);
							}
						}
						bw.write("\n");
					}
				}
			}
		}
		bw.close();
	}
	
	/**
	 * Writes one row per cluster, lincRNA clusters first and then coding clusters. Each row holds
	 * one member ID and the overlap columns that writeBEDOverlap computes from the binned BED
	 * tracks for all members found in the database. Members missing from the database are ignored,
	 * and clusters with none found produce no row. The chromosome and representative come from the
	 * last member found.
	 */
	public void annotatePromoters(String specName, String bedFileFile, String lincID2ClusterFile, String codingID2ClusterFile, String outFile) throws IOException{
		String[][] bedFileTable = OutputUtilities.readStringTable(bedFileFile, false); 
		Map<String, Map<String, Map<Long, Set<LocatedGene>>>> bedDBs = loadBinnedBedFiles(bedFileTable);
		LocatedGeneDb lincs = AnalyzeDevelopmentalTFs.loadLincs(specName);
		LocatedGeneDb genes = AnalyzeDevelopmentalTFs.loadReconstructedCoding(specName);
		Map<String, Set<String>> lincCluster2IDs = TranslationUtilities.loadMultiMapping(lincID2ClusterFile, "\t", 2, 1);
		Map<String, Set<String>> codingCluster2IDs = TranslationUtilities.loadMultiMapping(codingID2ClusterFile, "\t", 2, 1);
		BufferedWriter bw = OutputUtilities.openOutput(outFile);
		bw.write("ID");
		PrepareCombinedLincTables.writeBEDColumnHeaders(bw, bedFileTable);
		bw.write("\n");
		LocatedGeneDb[] dbs = new LocatedGeneDb[]{lincs, genes};
		Map<String, Set<String>>[] cluster2id = new Map[]{lincCluster2IDs, codingCluster2IDs};
		for (int i = 0; i < 2; i++){
			for (String lincCluster: cluster2id[i].keySet()){
				Set<String> ids = cluster2id[i].get(lincCluster);
				Set<LocatedGene> cluster = new HashSet<LocatedGene>();
				String chr = null;
				LocatedGene representative = null;
				for (String id: ids){
					LocatedGene gene = dbs[i].getGeneByID(id);
					if (gene == null) continue;
					cluster.add(gene);
					chr = gene.getChrName();
					representative = gene;
				}
				if (representative==null) continue;
				bw.write(representative.getIdentifier());
				PrepareCombinedLincTables.writeBEDOverlap(bw, chr, cluster, bedFileTable, bedDBs);
				bw.write("\n");
			}
		}
		
		bw.close();
	}
	
	/**
	 * Builds, for each listed BED file, chromosome → 10 kb bin → regions. Rows with fewer than
	 * four columns or a first cell starting with '#' are skipped. The first cell may list several
	 * comma-separated files, and each file is loaded only once even if listed again. The file is
	 * read as gzip when its name ends in ".gz".
	 */
	public static Map<String, Map<String, Map<Long, Set<LocatedGene>>>> loadBinnedBedFiles(String[][] bedFileTable) throws IOException{
		Map<String, Map<String, Map<Long, Set<LocatedGene>>>> bedDBs = new HashMap<String, Map<String, Map<Long, Set<LocatedGene>>>>(); 
		for (int k = 0; k < bedFileTable.length; k++){
			if (bedFileTable[k].length<4 || bedFileTable[k][0].charAt(0)=='#') continue;
			String[] bedFilenames = bedFileTable[k][0].split("\\,");
			for (int j = 0; j < bedFilenames.length; j++){
				if (bedDBs.containsKey(bedFilenames[j])) continue;
				LocatedGeneDb db = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), bedFilenames[j], false, bedFilenames[j].endsWith(".gz")?CompressionType.GZIP:CompressionType.UNCOMPRESSED, "\t", false);
				Map<String, Map<Long, Set<LocatedGene>>> myMap = new HashMap<String, Map<Long, Set<LocatedGene>>>(); 
				for (String chr: db.getChrNames()){
					myMap.put(chr, new HashMap<Long, Set<LocatedGene>>());
					for (LocatedGene region: db.getGenesByChr(chr)){
						// For tracks whose description column contains "HMM", only regions whose
						// identifier contains "Tss" or "Enh" are indexed.
						if (bedFileTable[k][1].indexOf("HMM")>-1 && region.getIdentifier().indexOf("Tss")==-1 && region.getIdentifier().indexOf("Enh")==-1)
							continue;
						// index the region under every 10kb bin it touches
						for (long bin = region.getStart()/10000; bin <= region.getEnd()/10000+1; bin++){
							// A region at 25,000–31,000 is added to bins 2, 3 and 4, one bin
							// beyond the last it reaches.
							CollectionUtil.addToMultiMap(bin, region, myMap.get(chr));
						}
					}
				}
				bedDBs.put(bedFilenames[j], myMap);
				// Once indexed, the database's own entries are dropped; the bins still refer to
				// the region objects.
				db.removeAllIDs(db.getIdentifiers());
			}
		}
		return bedDBs;
		
	}
	
	/**
	 * Converts a motif position table into a BED track: columns 1–4 give chromosome, start, end
	 * and name, and column 6 the strand. Sites on "+" get one color map, and all others get the
	 * second. The same two maps are attached to every site.
	 */
	public void identifyDirectionalCTCFMotifs() throws IOException{
		LocatedGeneDb ctcfDir = new LocatedGeneDb(TaxonomyUniverse.getHuman());
		HashMap<String,String> propPos = new HashMap<String,String>();
		propPos.put("Color","200,100,0");
		HashMap<String,String> propNeg = new HashMap<String,String>();
		propNeg.put("Color","0,100,200");

		for (String[] row: OutputUtilities.readStringTable("/home/labs/labgroup/shared/data/human/ctcf/factorbookMotifPos.CTCF.txt", false)){
			long start = Long.parseLong(row[2]);
			long end = Long.parseLong(row[3]);
			ctcfDir.addGene(row[1], row[4], start, end, row[6].charAt(0), row[4], row[4], start, end, LincUtils.buildSingleExon(start, end), row[6].equals("+")?propPos:propNeg); 
		}
		LincUtils.writeBEDFile(ctcfDir, "/home/labs/labgroup/shared/data/human/ctcf/ctcf.ENCODE_dir.bed", "");
	}
	
	/**
	 * Turns a capture Hi-C table (with header) into a BED track of two-block records: the bait
	 * (columns 1–2) and the interacting fragment (columns 7–8). Interchromosomal rows (column 6
	 * differing from column 0) are skipped. The blocks are ordered by start, the record spans
	 * both, and the strand is '+' when the bait lies first.
	 */
	public void convertCaptureHiCFile(String file, String outFile) throws IOException{
		LocatedGeneDb db = new LocatedGeneDb(TaxonomyUniverse.getHuman());
		for (String[] row: OutputUtilities.readStringTable(file, true)){
			String chr = row[0];
			if (!chr.equals(row[6])) continue;
			long baitStart = Long.parseLong(row[1]);
			long baitEnd = Long.parseLong(row[2]);
			String name = row[3];
			long start = Long.parseLong(row[7]);
			long end = Long.parseLong(row[8]);
			AbstractList<long[]> exons = new ArrayList<long[]>();
			if (start<baitStart){
				exons.add(new long[]{start, end});
				exons.add(new long[]{baitStart, baitEnd});
			}
			else{
				exons.add(new long[]{baitStart, baitEnd});
				exons.add(new long[]{start, end});
			}
			HashMap<String, String> hash = new HashMap<String, String>();
			int colVal = -1;
			float score = 0;
			if (row.length>=14){
				score = Float.parseFloat(row[13]);
				// Score maps to gray: (score−5)/10 scaled to 0–255 and inverted. A score of 10
				// gives 0.5, then 127, then color 128; scores of 5 or less give 255, and 15 or
				// more give 0. Rows without column 13 keep score 0 and colVal −1 in the name.
				float nscore = (score-5)/10;
				colVal = 255-Math.max(0, Math.min(255, (int)(nscore*255)));
				hash.put("Color", colVal+","+colVal+","+colVal);
			}
			else{
				hash.put("Color", "255,0,0,");  
			}
			db.addGene(chr, name+":"+score+":"+colVal, Math.min(baitStart,start), Math.max(baitEnd,end), baitStart<start?'+':'-', name, "", 0, 0, exons, hash);
		}
		LincUtils.writeBEDFile(db, outFile, "", true);
	}
	
	
	/**
	 * args[0] picks the task: "annotate" takes species, BED list table, the two cluster mapping
	 * files and output; "h19" takes the core file, comma-separated auxiliary files and output;
	 * "ctcf" takes nothing; "convert_hic" takes input and output. Any other word does nothing, and
	 * too few arguments throw.
	 */
	public static final void main(String[] args) throws IOException{
		LincRNAEnhancerAnalysis script = new LincRNAEnhancerAnalysis();

		if (args[0].equals("annotate")){
			String specName = args[1];
			String bedFileTable = args[2];
			String lincID2ClusterFile = args[3];
			String codingID2ClusterFile = args[4];
			String outFile = args[5];
			script.annotatePromoters(specName, bedFileTable, lincID2ClusterFile, codingID2ClusterFile, outFile);
		}
		else if (args[0].equals("h19")){
			script.analyzeH19(args[1], args[2].split(","), args[3]);
		}
		else if (args[0].equals("ctcf")){
			script.identifyDirectionalCTCFMotifs();
		}
		else if (args[0].equals("convert_hic")){
			script.convertCaptureHiCFile(args[1], args[2]);
		}
	}
	
}
