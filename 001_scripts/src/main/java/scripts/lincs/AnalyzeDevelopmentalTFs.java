/*
 * Loads per-assembly gene, lincRNA, manual-annotation and transcriptome databases from shared
 * storage, picking between two directory roots by operating system. Static loaders are reached by
 * assembly key or taxa ID through getSpeciesByKey, loadGenes, loadLincs and loadManual, and
 * initDatasets bundles their results per assembly into SpeciesData. The gene-set operate method
 * walks every chromosome of a source assembly and calls measureMinDist on each gene. It writes
 * gene and merged intergenic BED tracks, then one table row per selected gene with flank
 * distances, conserved-element coverage and lincRNA statistics from processLincs.
 * analyzePositionalConservation reads such tables back and pairs lincRNAs across species by the
 * condor elements around them.
 */
package scripts.lincs;

import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.genedb.DefaultDomainLoader;
import edu.mitetix.compbio.genedb.GeneDB;
import edu.mitetix.compbio.geneorder.GenePositionInfo;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.pathway.AnnotationDBManager;
import edu.mitetix.compbio.pathway.DefaultAnnotationDBLoader;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.sequence.BasicSequenceContainer;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.OutputUtilities.CompressionType;
import edu.mitetix.compbio.util.Strings;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import scripts.ScriptBase;
import scripts.lincs.chicken.AnalyzeChicken;
import scripts.lincs.generate.IdentifyRNASeqBasedLincRNAs;
import scripts.zf.AnalyzeChromatinMarks;

/**
 * Extends ScriptBase, whose getRoot supplies the annotation root used by operate(Species,String);
 * the other entry points are static loaders or instance methods that keep no fields between calls.
 */
public class AnalyzeDevelopmentalTFs extends ScriptBase {
	/**
	 * Matches "Win" or "win" anywhere in the os.name property, and returns false when the property
	 * is missing. Loaders combine this with isMac: only when both are false is the home-directory
	 * root used, otherwise the mounted-volume root or a relative path.
	 */
	public static boolean isWinOS() {
		String osName = System.getProperty("os.name");
		if (osName != null && (osName.indexOf("Win") >= 0 || osName.indexOf("win") >= 0)) {
			return true;
		}
		return false;
	}

	/**
	 * Same substring test for "Mac" or "mac". Some path builders below (getGenomeSequenceFile,
	 * loadReconstructedCoding, getMergingRoot, loadAnnotatedTranscriptome, initDatasets) check
	 * only this method, so on Windows they fall through to the home-directory root rather than the
	 * volume root.
	 */
	public static boolean isMac() {
		String osName = System.getProperty("os.name");
		if (osName != null && (osName.indexOf("Mac") >= 0 || osName.indexOf("mac") >= 0)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns an empty database for the species of specName and fills it only when the key is
	 * "md5". Rows of the gap table qualify when column 3 is "clone", column 4 is "no" and column 0
	 * is "chrUn"; each becomes a single-exon '+' entry whose identifier and name are both its
	 * position string. Any other key returns the empty database unchanged.
	 */
	public static LocatedGeneDb getUnbridgedClones(String specName) throws IOException {
		LocatedGeneDb outClones = new LocatedGeneDb(AnalyzeDevelopmentalTFs.getSpeciesByKey(specName));
		
		if (specName.equals("md5")) {
			for (String[] row: OutputUtilities.readStringTable("/home/labs/labgroup/shared/data/speciesFiles/md5.gaps.txt", true)) {
				if (row[3].equals("clone") && row[4].equals("no") && row[0].equals("chrUn")) {
					// Columns 1 and 2 are parsed as start and end; a non-numeric cell throws
					// NumberFormatException and aborts the whole load.
					GenePositionInfo pos = new GenePositionInfo(row[0],Long.parseLong(row[1]),Long.parseLong(row[2]),'+');
					outClones.addGene(pos.getChromosome(), pos.getPositionString(), pos.getStart(), pos.getEnd(), '+', pos.getPositionString(), "", 0L, 0L, LincUtils.buildSingleExon(pos.getStart(), pos.getEnd()), null);
					
				}
			}
			return outClones;
		}
		return outClones;
	}
	
	/**
	 * Maps assembly keys to species objects. Several keys share one species (hg19 and Aldema_v1,
	 * mm9 and mm10, gg3 and gg4, dr7 and dr10), so anything dispatched on the species afterwards
	 * cannot tell them apart. An unknown key, including "dr11", returns null, and callers that
	 * immediately call getTaxaID on the result then throw NullPointerException.
	 */
	public static Species getSpeciesByKey(String key) {
		if (key.equals("oa1"))
			return TaxonomyUniverse.getPlatypus();
		if (key.equals("ps1"))
			return TaxonomyUniverse.getSoftShellTurtle();
		if (key.equals("mu1"))
			return TaxonomyUniverse.getBudgerigar();
		if (key.equals("cp1"))
			return TaxonomyUniverse.getPaintedTurtle();
		if (key.equals("mg1"))
			return TaxonomyUniverse.getTurkey();
		if (key.equals("tg2"))
			return TaxonomyUniverse.getZebraFinch();
		if (key.equals("ap1"))
			return TaxonomyUniverse.getDuck();
		if (key.equals("ol2"))
			return TaxonomyUniverse.getMedaka();
		if (key.equals("oa3")) 
			return TaxonomyUniverse.getSheep();
		if (key.equals("mf1"))
			return TaxonomyUniverse.getFerret();
		if (key.equals("cj3")) 
			return TaxonomyUniverse.getMarmoset();
		if (key.equals("pa2"))
			return TaxonomyUniverse.getBaboon();
		if (key.equals("lo1"))
			return TaxonomyUniverse.getSpottedGar();
		if (key.equals("sp4"))
			return TaxonomyUniverse.getSeaUrchin();
		if (key.equals("hg19") || key.equals("Aldema_v1"))
			return TaxonomyUniverse.getHuman();
		if (key.equals("mm9") || key.equals("mm10"))
			return TaxonomyUniverse.getMouse();
		if (key.equals("cf3"))
			return TaxonomyUniverse.getDog();
		if (key.equals("md5"))
			return TaxonomyUniverse.getOpossum();
		if (key.equals("gg3") || key.equals("gg4"))
			return TaxonomyUniverse.getChicken();
		if (key.equals("dr7") || key.equals("dr10"))
			return TaxonomyUniverse.getZebrafish();
		if (key.equals("ga1"))
			return TaxonomyUniverse.getStickleback();
		if (key.equals("xt3"))
			return TaxonomyUniverse.getFrog();
		if (key.equals("ac2"))
			return TaxonomyUniverse.getLizard();
		if (key.equals("oc2"))
			return TaxonomyUniverse.getRabbit();
		if (key.equals("ot2"))
			return TaxonomyUniverse.getTilapia();
		if (key.equals("cm1"))
			return TaxonomyUniverse.getElephantShark();
		if (key.equals("lc1"))
			return TaxonomyUniverse.getCoelaCanth();
		if (key.equals("rm3"))
			return TaxonomyUniverse.getRhesus();
		if (key.equals("droYak2"))
			return TaxonomyUniverse.getDroYak();
		if (key.equals("droSim1"))
			return TaxonomyUniverse.getDroSim();
		if (key.equals("dp3")) 
			return TaxonomyUniverse.getDroPse();	
		if (key.equals("dm3"))
			return TaxonomyUniverse.getFly();
		if (key.equals("triCas2"))
			return TaxonomyUniverse.getBeetle();
		if (key.equals("bm2"))
			return TaxonomyUniverse.getBombyx();
		if (key.equals("am2"))
			return TaxonomyUniverse.getApis();
		if (key.equals("nv2"))
			return TaxonomyUniverse.getNasonia();
		return null;
	}
	
	/**
	 * Delegates to the taxa-ID overload, so a null species throws NullPointerException before the
	 * switch is reached.
	 */
	public static String getSpeciesKey(Species species) {
		return getSpeciesKey(species.getTaxaID());
	}
	
	/**
	 * Reverse lookup for a subset of taxa. Where several keys share a taxon only one comes back:
	 * 10090 yields "mm9" and 9031 yields "gg4", never "mm10" or "gg3". IDs such as 7227 or 7245,
	 * which other switches in this class handle, have no case here and throw
	 * IllegalStateException.
	 */
	public static String getSpeciesKey(int taxaID) {
		switch (taxaID) {
			case 7668: return "sp4";
			case 7868: return "cm1";
			case 7897: return "lc1";
			case 7918: return "lo1";
			case 8090: return "ol2";
			case 8128: return "ot2";
			case 8364: return "xt3";
			case 9031: return "gg4";
			case 9258: return "oa1";
			case 9483: return "cj3";
			case 9544: return "rm3";
			case 9555: return "pa2";
			case 9606: return "hg19";
			case 9615: return "cf3";
			case 9669: return "mf1";
			case 9940: return "oa3";
			case 9986: return "oc2";
			case 10090: return "mm9";
			case 13616: return "md5";
			case 28377: return "ac2";
			case 69293: return "ga1";
			case 7955: return "dr7";
			default:
				throw new IllegalStateException("Unknown species "+taxaID);
		}
	}
	
	/**
	 * Builds a chromosome to 10 kb bin to segment-list index from a gzip tab file, for use by the
	 * binned computeOccupied overload. The first line is read and dropped before the loop, so the
	 * file is expected to start with a header. Each kept segment is the pair {start, end} from
	 * columns 1 and 2.
	 */
	public static Map<String,Map<Long,AbstractList<long[]>>> readConservedSegments(String filename,int thres) throws IOException {
		Map<String,Map<Long,AbstractList<long[]>>> out = new HashMap<String, Map<Long,AbstractList<long[]>>>();
		BufferedReader br = OutputUtilities.openInput(filename, CompressionType.GZIP);
		String line = br.readLine();
		line = br.readLine();
		// Buffer reused for every line; the loop reads columns 0 to 3 out of it, and
		// splitIntoBuffer writes into it in place.
		String[] toks = new String[5];
		while (line != null) {
			Strings.splitIntoBuffer(line, "\t", toks);
			String chr = toks[0];
			// The chromosome entry is created before the threshold test, so a chromosome whose
			// rows are all filtered out still appears with an empty bin map.
			if (!out.containsKey(chr))
				out.put(chr, new HashMap<Long, AbstractList<long[]>>());
			long start = Long.parseLong(toks[1]);
			long end = Long.parseLong(toks[2]);
			long[] newSeg = new long[]{start,end};
			// With thres 0 column 3 is never parsed, so every row is kept; otherwise only rows
			// whose column 3 integer is at least thres pass.
			if (thres == 0 || Integer.parseInt(toks[3]) >= thres) {
				// The segment goes into every bin from start/10000 through end/10000, e.g. start
				// 19,500 and end 31,200 put it in bins 1, 2 and 3. The same array object is shared
				// by all those bins, which the binned computeOccupied relies on to avoid counting
				// it twice.
				long bin1 = start/10000;
				long bin2 = end/10000;
				for (long bin = bin1; bin <= bin2; bin++) {
					if (!out.get(chr).containsKey(bin))
						out.get(chr).put(bin, new ArrayList<long[]>());
					out.get(chr).get(bin).add(newSeg);
				}
			}
			line = br.readLine();
		}
		// The reader is closed only on the normal path; an exception while parsing leaves it to be
		// released elsewhere.
		br.close();
		return out;
	}
	

	/**
	 * Both branches read the same gzip tab-separated BED file of human lincRNAs; only the root
	 * differs, home directory when neither isWinOS nor isMac holds, mounted volume otherwise.
	 */
	public static LocatedGeneDb loadHumanLincs() throws IOException {
		if (!isWinOS() && !isMac()) {
			return LocatedGeneDb.generateDbFromBEDFile(
					TaxonomyUniverse.getHuman(),
					"/home/labs/labgroup/shared/ucsctracks/hg19/combinedDB5.lincs.f1.pure.bed.gz",
					true, CompressionType.GZIP, "\t");
		} else {
			return LocatedGeneDb.generateDbFromBEDFile(
					TaxonomyUniverse.getHuman(),
					"/Volumes/labgroup/shared/ucsctracks/hg19/combinedDB5.lincs.f1.pure.bed.gz",
					true, CompressionType.GZIP, "\t");
		}
	}
	
	/**
	 * Builds the file name from specName and version, e.g. ("hg19", "Aldema_v1") reads
	 * Aldema_v1.lincs.f1.pure.bed.gz inside the hg19 track directory. The species object handed to
	 * the parser is the human one whatever specName is.
	 */
	public static LocatedGeneDb loadCustomLincs(String specName,String version) throws IOException {
		if (!isWinOS() && !isMac()) {
			return LocatedGeneDb.generateDbFromBEDFile(
					TaxonomyUniverse.getHuman(),
					"/home/labs/labgroup/shared/ucsctracks/"+specName+"/"+version+".lincs.f1.pure.bed.gz",
					true, CompressionType.GZIP, "\t");
		} else {
			return LocatedGeneDb.generateDbFromBEDFile(
					TaxonomyUniverse.getHuman(),
					"/Volumes/labgroup/shared/ucsctracks/"+specName+"/"+version+".lincs.f1.pure.bed.gz",
					true, CompressionType.GZIP, "\t");
		}
	}

	/**
	 * Parses a gzip gene table with generateFromEnsembl; on Windows or Mac the file is looked up
	 * relative to the working directory. removeNonCoding(0) is applied to the parsed database
	 * before it is returned.
	 */
	public static LocatedGeneDb loadHumanGenes() throws IOException {
		LocatedGeneDb db = null;
		if (!isWinOS() && !isMac()) {
			db = LocatedGeneDb.generateFromEnsembl(
					TaxonomyUniverse.getHuman(),
					"/home/labs/labgroup/shared/data/human/hg19.ens71.txt.gz", CompressionType.GZIP);
		} else {
			db = LocatedGeneDb.generateFromEnsembl(
					TaxonomyUniverse.getHuman(), "lincs/hg19.ens71.txt.gz",
					CompressionType.GZIP);
		}
		db.removeNonCoding(0);
		return db;
	}
	
	/**
	 * The insect gene loaders from here to loadDroMelGenes read uncompressed tables from fixed
	 * home-directory paths with no OS check, pass the same getDroYak species object to the parser,
	 * and run removeNonCoding(0) on the result; only the file and the parser overload differ.
	 */
	public static LocatedGeneDb loadDroYakGenes() throws IOException {
		LocatedGeneDb db = LocatedGeneDb.generateFromEnsembl(
				TaxonomyUniverse.getDroYak(),
				"/home/labs/labgroup/shared/data/fly/droYak2/droYak2.ens22.txt", CompressionType.UNCOMPRESSED);
		db.removeNonCoding(0);
		return db;
	}
	
	public static LocatedGeneDb loadDroSimGenes() throws IOException {
		LocatedGeneDb db = LocatedGeneDb.generateFromEnsembl(
				TaxonomyUniverse.getDroYak(),
				"/home/labs/labgroup/shared/data/fly/droSim1/droSim1.ens22.txt", CompressionType.UNCOMPRESSED);
		db.removeNonCoding(0);
		return db;
	}
	
	/**
	 * Uses the seven-argument generateFromEnsembl overload with nulls, false and a final false;
	 * loadMouseGenes uses the same overload but with a final true.
	 */
	public static LocatedGeneDb loadApisGenes() throws IOException {
		LocatedGeneDb db = LocatedGeneDb.generateFromEnsembl(
				TaxonomyUniverse.getDroYak(),
				"/home/labs/labgroup/shared/data/fly/apis/am2.ens27.txt", null, false, null, CompressionType.UNCOMPRESSED,false);
		db.removeNonCoding(0);
		return db;
	}
	
	public static LocatedGeneDb loadBombyxGenes() throws IOException {
		LocatedGeneDb db = LocatedGeneDb.generateFromEnsembl(
				TaxonomyUniverse.getDroYak(),
				"/home/labs/labgroup/shared/data/fly/bm2/bm2.ens25.txt", null, false, null, CompressionType.UNCOMPRESSED,false);
		db.removeNonCoding(0);
		return db;
	}
	
	public static LocatedGeneDb loadDroPseGenes() throws IOException {
		LocatedGeneDb db = LocatedGeneDb.generateFromEnsembl(
				TaxonomyUniverse.getDroYak(),
				"/home/labs/labgroup/shared/data/fly/dp3/dp3.ens22.txt", CompressionType.UNCOMPRESSED);
		db.removeNonCoding(0);
		return db;
	}
	
	public static LocatedGeneDb loadDroMelGenes() throws IOException {
		LocatedGeneDb db = LocatedGeneDb.generateFromEnsembl(
				TaxonomyUniverse.getDroYak(),
				"/home/labs/labgroup/shared/data/fly/dm3/dm3.ens22.txt", CompressionType.UNCOMPRESSED);
		db.removeNonCoding(0);
		return db;
	}
	
	/**
	 * Combines two sources: coordinates come from a BED file filtered with removeNonCoding(0),
	 * names from the full gene table. Each BED gene whose identifier is found in the full table
	 * takes that table's name, and gets a description too when id2desc, built by loadMapping from
	 * columns 2 and 6 of a tab file, holds the identifier. Genes absent from the full table keep
	 * their BED name and get no description.
	 */
	public static LocatedGeneDb loadMouseGenes() throws IOException {
		LocatedGeneDb db = null;
		Map<String,String> id2desc = TranslationUtilities.loadMapping("/home/labs/labgroup/shared/data/combinedTables/ensData/mm9.ensData2.txt", "\t", 2, 6);
		db = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getMouse(),
				"/home/labs/labgroup/shared/data/mouse/mm9.ens75.bed");
		db.removeNonCoding(0);
		LocatedGeneDb fullDB = LocatedGeneDb.generateFromEnsembl(
				TaxonomyUniverse.getMouse(),
				"/home/labs/labgroup/shared/data/mouse/mm9.ens75.txt", null, false, null, CompressionType.UNCOMPRESSED,true);
		
		// setName and setDescription change the LocatedGene objects that db holds; no genes are
		// added or removed by this loop.
		for (String chr: db.getChrNames()) 
			for (LocatedGene gene: db.getGenesByChr(chr)) {
				LocatedGene fullGene = fullDB.getGeneByID(gene.getIdentifier());
				if (fullGene != null) {
					gene.setName(fullGene.getName());
					if (id2desc.containsKey(gene.getIdentifier()))
						gene.setDescription(id2desc.get(gene.getIdentifier()));
				}
			}
		
		return db;
	}
	
	/**
	 * Same BED-plus-full-table merge as loadMouseGenes, for the mm10 files with their own
	 * description mapping.
	 */
	public static LocatedGeneDb loadMm10Genes() throws IOException {
		LocatedGeneDb db = null;
		Map<String,String> id2desc = TranslationUtilities.loadMapping("/home/labs/labgroup/shared/data/mouse/mm10.ens84.ensData2.txt", "\t", 2, 6);
		db = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getMouse(),
				"/home/labs/labgroup/shared/data/mouse/mm10.ens84.bed");
		db.removeNonCoding(0);
		LocatedGeneDb fullDB = LocatedGeneDb.generateFromEnsembl(
				TaxonomyUniverse.getMouse(),
				"/home/labs/labgroup/shared/data/mouse/mm10.ens84.txt", null, false, null, CompressionType.UNCOMPRESSED,true);
		
		for (String chr: db.getChrNames()) 
			for (LocatedGene gene: db.getGenesByChr(chr)) {
				LocatedGene fullGene = fullDB.getGeneByID(gene.getIdentifier());
				if (fullGene != null) {
					gene.setName(fullGene.getName());
					if (id2desc.containsKey(gene.getIdentifier()))
						gene.setDescription(id2desc.get(gene.getIdentifier()));
				}
			}
		
		return db;
	}
	
	/**
	 * Same merge as loadMouseGenes for dr10; the species object passed to both parsers is the
	 * mouse one.
	 */
	public static LocatedGeneDb loadDr10Genes() throws IOException {
		LocatedGeneDb db = null;
		Map<String,String> id2desc = TranslationUtilities.loadMapping("/home/labs/labgroup/shared/data/zf/dr10.ens89.ensData2.txt", "\t", 2, 6);
		db = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getMouse(),
				"/home/labs/labgroup/shared/data/zf/dr10.ens89.bed");
		db.removeNonCoding(0);
		LocatedGeneDb fullDB = LocatedGeneDb.generateFromEnsembl(
				TaxonomyUniverse.getMouse(),
				"/home/labs/labgroup/shared/data/zf/dr10.ens89.txt", null, false, null, CompressionType.UNCOMPRESSED,true);
		
		for (String chr: db.getChrNames()) 
			for (LocatedGene gene: db.getGenesByChr(chr)) {
				LocatedGene fullGene = fullDB.getGeneByID(gene.getIdentifier());
				if (fullGene != null) {
					gene.setName(fullGene.getName());
					if (id2desc.containsKey(gene.getIdentifier()))
						gene.setDescription(id2desc.get(gene.getIdentifier()));
				}
			}
		
		return db;
	}
	
	/**
	 * Same merge again for dr11, which loadGenes(String) reaches by key because getSpeciesByKey
	 * has no "dr11" entry.
	 */
	public static LocatedGeneDb loadDr11Genes() throws IOException {
		LocatedGeneDb db = null;
		Map<String,String> id2desc = TranslationUtilities.loadMapping("/home/labs/labgroup/shared/data/zf/dr11.ens101.ensData2.txt", "\t", 2, 6);
		db = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getMouse(),
				"/home/labs/labgroup/shared/data/zf/dr11.ens101.bed");
		db.removeNonCoding(0);
		LocatedGeneDb fullDB = LocatedGeneDb.generateFromEnsembl(
				TaxonomyUniverse.getMouse(),
				"/home/labs/labgroup/shared/data/zf/dr11.ens101.txt", null, false, null, CompressionType.UNCOMPRESSED,true);
		
		for (String chr: db.getChrNames()) 
			for (LocatedGene gene: db.getGenesByChr(chr)) {
				LocatedGene fullGene = fullDB.getGeneByID(gene.getIdentifier());
				if (fullGene != null) {
					gene.setName(fullGene.getName());
					if (id2desc.containsKey(gene.getIdentifier()))
						gene.setDescription(id2desc.get(gene.getIdentifier()));
				}
			}
		
		return db;
	}

	/**
	 * Returns {upstream, downstream}: the smallest gap between gene and any same-chromosome gene
	 * it does not overlap, Long.MAX_VALUE where none qualifies. The side is decided by comparing
	 * the neighbour with gene's 5' end; upstream distances are measured to the 5' end, downstream
	 * ones to the 3' end. Example, a '+' gene whose 5' end is 1,000 and 3' end 2,000: a neighbour
	 * ending at 700 gives upstream 300, one starting at 2,600 gives downstream 600.
	 */
	protected long[] measureMinDist(LocatedGeneDb db, LocatedGene gene) {
		long minUpstream = Long.MAX_VALUE;
		long minDownstream = Long.MAX_VALUE;
		
		for (LocatedGene otherGene: db.getGenesByChr(gene.getChrName())) {
			// Only neighbours with zero overlap are considered, which also leaves gene itself out
			// of its own neighbour scan.
			if (otherGene.getOverlap(gene.getPosition()) == 0) {
				if (gene.getOrientation() == '+') {
					if (otherGene.getEnd() < gene.get5End())
						minUpstream = Math.min(minUpstream, Math.abs(otherGene.getEnd()-gene.get5End()));
				}
				// For '-' genes upstream means neighbours starting beyond the 5' end; Math.abs
				// keeps each distance non-negative in both orientations.
				if (gene.getOrientation() == '-') {
					if (otherGene.getStart() > gene.get5End())
						minUpstream = Math.min(minUpstream, Math.abs(gene.get5End()-otherGene.getStart()));
				}
				if (gene.getOrientation() == '-') {
					if (otherGene.getEnd() < gene.get5End())
						minDownstream = Math.min(minDownstream, Math.abs(otherGene.getEnd()-gene.get3End()));
				}
				if (gene.getOrientation() == '+') {
					if (otherGene.getStart() > gene.get5End())
						minDownstream = Math.min(minDownstream, Math.abs(gene.get3End()-otherGene.getStart()));
				}
			}
		}
		
		return new long[]{minUpstream,minDownstream};
	}
	
	/**
	 * Moves every gene of db whose name lacks the substring "EnsCode" into both noncoding and
	 * lincs. Removal is deferred to one removeAll after both loops, so db is not changed while its
	 * chromosome collections are iterated. Because removeAll gets the whole set, genes already in
	 * noncoding before the call are removed from db too. A null name throws NullPointerException.
	 */
	public static void removeNonCoding(LocatedGeneDb db,LocatedGeneDb lincs,Set<LocatedGene> noncoding) {
		for (String chr: db.getChrNames()) {
			for (LocatedGene gene: db.getGenesByChr(chr)) {
				String id = gene.getName();
				if (id.indexOf("EnsCode") == -1) {
					noncoding.add(gene);
					lincs.addGene(gene);
				}
			}
		}
		db.removeAll(noncoding);
	}
	
	public void operateHuman() throws IOException {
		throw new Error("Unresolved compilation problems: \n\tThe method operate(Set<String>, String, String, Species, Map<String,String>, Map<String,String>) in the type AnalyzeDevelopmentalTFs is not applicable for the arguments (HashSet<String>, String, String, Species, Map<String,String>, Map<String,String>, Map<String,String>)\n\tThe method operate(Set<String>, String, String, Species, Map<String,String>, Map<String,String>) in the type AnalyzeDevelopmentalTFs is not applicable for the arguments (Set<String>, String, String, Species, Map<String,String>, Map<String,String>, Map<String,String>)\n\tThe method operate(Set<String>, String, String, Species, Map<String,String>, Map<String,String>) in the type AnalyzeDevelopmentalTFs is not applicable for the arguments (Set<String>, String, String, Species, Map<String,String>, Map<String,String>, Map<String,String>)\n\tThe method operate(Set<String>, String, String, Species, Map<String,String>, Map<String,String>) in the type AnalyzeDevelopmentalTFs is not applicable for the arguments (Set<String>, String, String, Species, Map<String,String>, Map<String,String>, Map<String,String>)\n\tThe method operate(Set<String>, String, String, Species, Map<String,String>, Map<String,String>) in the type AnalyzeDevelopmentalTFs is not applicable for the arguments (Set<String>, String, String, Species, Map<String,String>, Map<String,String>, Map<String,String>)\n");
	}

	/**
	 * Splits genes into four sets from two annotation databases and runs the gene-set operate on
	 * each: developmental minus transcription factors, their overlap, transcription factors minus
	 * developmental, and all database-0 genes in neither. Output files are name plus a fixed
	 * suffix such as ".devRegDistal.txt". Each call passes empty name and description maps, so
	 * those columns print "null", and each call reloads all datasets through initDatasets.
	 */
	public void operate(Species species,String name) throws IOException {
		// Domain data comes from a directory relative to the working directory, so the script must
		// be started from the right place.
		DefaultDomainLoader domainLoader = new DefaultDomainLoader("gagadata/");
		GeneDB domain = domainLoader.loadDefault(species);
		// The annotation key is the first two characters of name, with "Ens" appended only for
		// hg19 and mm9: "hg19" becomes "hgEns", "gg4" becomes "gg". A name shorter than two
		// characters throws StringIndexOutOfBoundsException.
		String annotName = name.substring(0,2);
		if (name.equals("hg19") || name.equals("mm9"))
			annotName = annotName+"Ens";
		DefaultAnnotationDBLoader annotLoader = new DefaultAnnotationDBLoader(this.getRoot());
		AnnotationDBManager paths = annotLoader.loadSimpleAnnotations(annotName,domain);
		
		// Annotation database 1 supplies the transcription-factor set and database 0 the
		// developmental one, so the order in which loadSimpleAnnotations registers them matters
		// here.
		Set<String> transcription = paths.getDB(1).getAnnotationSet("nucleic acid binding transcription factor activity").getGenes();
		Set<String> development = paths.getDB(0).getAnnotationSet("developmental process").getGenes();
		operate(CollectionUtil.getSubtraction(development, transcription),name,
				name+".devNonRegDistal.txt", species,new HashMap<String,String>(),new HashMap<String,String>());	
		operate(CollectionUtil.getOverlap(transcription, development),name,
				name+".devRegDistal.txt", species,new HashMap<String,String>(),new HashMap<String,String>());
		operate(CollectionUtil.getSubtraction(transcription, development),name,
				name+".nondevRegDistal.txt", species,new HashMap<String,String>(),new HashMap<String,String>());
		operate(CollectionUtil.getSubtraction(paths.getDB(0).getAllGenes(), CollectionUtil.getUnion(transcription, development)),name,
				name+".otherDistal.txt", species,new HashMap<String,String>(),new HashMap<String,String>());
	}

	
	/**
	 * Default assembly list of nineteen keys passed to the collection overload. Keys without a
	 * branch there, such as "cm1", simply produce no entry in the returned map.
	 */
	public static Map<String,SpeciesData> initDatasets() throws IOException {
		HashSet<String> speciesSet = new HashSet<String>();
		speciesSet.add("hg19");
		speciesSet.add("mm9");
		speciesSet.add("mm10");
		speciesSet.add("rm3");
		speciesSet.add("cj3");
		speciesSet.add("md5");
		speciesSet.add("cf3");
		speciesSet.add("oc2");
		speciesSet.add("mf1");
		speciesSet.add("gg4");
		speciesSet.add("ac2");
		speciesSet.add("lc1");
		speciesSet.add("xt3");
		speciesSet.add("dr7");
		speciesSet.add("ga1");
		speciesSet.add("cm1");
		speciesSet.add("ol2");
		speciesSet.add("oa1");
		speciesSet.add("oa3");
		return initDatasets(speciesSet);
	}

	/**
	 * Same OS-dependent root choice as loadHumanLincs, reading the mm9 merged lincRNA set.
	 */
	public static LocatedGeneDb loadMouseLincs() throws IOException {
		if (!isWinOS() && !isMac()) {
			return LocatedGeneDb.generateDbFromBEDFile(
					TaxonomyUniverse.getMouse(),
					"/home/labs/labgroup/shared/ucsctracks/mm9/merge_v4.lincs.f1.pure.bed.gz",
					true, CompressionType.GZIP, "\t");
		} else {
			return LocatedGeneDb.generateDbFromBEDFile(
					TaxonomyUniverse.getMouse(),
					"/Volumes/labgroup/shared/ucsctracks/mm9/merge_v4.lincs.f1.pure.bed.gz",
					true, CompressionType.GZIP, "\t");
		}
	}

	/**
	 * Chicken lincRNAs come from the "pristine" variant of the merge output rather than a "pure"
	 * one; the file name is otherwise built the same way on both roots.
	 */
	public static LocatedGeneDb loadChickenLincs() throws IOException {
		if (!isWinOS() && !isMac()) {
			return LocatedGeneDb.generateDbFromBEDFile(
					TaxonomyUniverse.getChicken(),
					"/home/labs/labgroup/shared/ucsctracks/gg4/merge_v3.lincs.f1.pristine.bed.gz",
					true, CompressionType.GZIP, "\t");
		} else {
			return LocatedGeneDb
					.generateDbFromBEDFile(
							TaxonomyUniverse.getChicken(),
							"/Volumes/labgroup/shared/ucsctracks/gg4/merge_v3.lincs.f1.pristine.bed.gz",
							true, CompressionType.GZIP, "\t");
		}
	}

	/**
	 * Reads a serialized database rather than parsing text. The home-directory branch reads an
	 * ens80 binary while the fallback reads a relative ens75 one, so the two branches can return
	 * different gene sets.
	 */
	public static LocatedGeneDb loadChickenGenes() throws IOException {
		LocatedGeneDb db = null;
		if (!isWinOS() && !isMac()) {
			db = LocatedGeneDb
					.readBinary("/home/labs/labgroup/shared/data/chicken/gg4.ens80.bin");
		} else {
			db = LocatedGeneDb.readBinary("chicken/gg4.ens75.bin");
		}
		db.removeNonCoding(0);
		return db;
	}

	/**
	 * Frog lincRNAs live under the shared data directory rather than the track directory used by
	 * most other lincRNA loaders.
	 */
	public static LocatedGeneDb loadFrogLincs() throws IOException {
		if (!isWinOS() && !isMac()) {
			return LocatedGeneDb.generateDbFromBEDFile(
					TaxonomyUniverse.getFrog(),
					"/home/labs/labgroup/shared/data/xenopus/merge_v1.lincs.f1.pure.bed.gz",
					true, CompressionType.GZIP, "\t");
		} else {
			return LocatedGeneDb.generateDbFromBEDFile(
					TaxonomyUniverse.getFrog(),
					"/Volumes/labgroup/shared/data/xenopus/merge_v1.lincs.f1.pure.bed.gz",
					true, CompressionType.GZIP, "\t");
		}
	}

	/**
	 * Dog lincRNAs from the cf3 merge, chosen by the same two-root rule.
	 */
	public static LocatedGeneDb loadDogLincs() throws IOException {
		if (!isWinOS() && !isMac()) {
			return LocatedGeneDb.generateDbFromBEDFile(
					TaxonomyUniverse.getDog(),
					"/home/labs/labgroup/shared/ucsctracks/cf3/merge_v1.lincs.f1.pristine.bed.gz",
					true, CompressionType.GZIP, "\t");
		} else {
			return LocatedGeneDb.generateDbFromBEDFile(
					TaxonomyUniverse.getDog(),
					"/Volumes/labgroup/shared/ucsctracks/cf3/merge_v1.lincs.f1.pristine.bed.gz",
					true, CompressionType.GZIP, "\t");
		}
	}
	
	/**
	 * Has no OS check and always reads from the mounted-volume root.
	 */
	public static LocatedGeneDb loadArmadilloLincs() throws IOException {
			return LocatedGeneDb.generateDbFromBEDFile(
					TaxonomyUniverse.getArmadillo(),
					"/Volumes/labgroup/shared/ucsctracks/dn3/cuffCompare_v1.lincs.f1.pure.bed.gz",
					true, CompressionType.GZIP, "\t");
	}

	/**
	 * Parses a text gene table with generateDb; on Windows or Mac the path is relative to the
	 * working directory, then removeNonCoding(0) filters the result.
	 */
	public static LocatedGeneDb loadDogGenes() throws IOException {
		LocatedGeneDb db = null;
		if (!isWinOS() && !isMac()) {
			db = LocatedGeneDb
					.generateDb(TaxonomyUniverse.getDog(),
							"/home/labs/labgroup/shared/data/dog/cf3.ens_genes.110112.txt");
		} else {
			db = LocatedGeneDb.generateDb(TaxonomyUniverse.getDog(),
					"lincs/dog/cf3.ens_genes.110112.txt");
		}
		db.removeNonCoding(0);
		return db;
	}

	/**
	 * Reads a serialized frog database from either root, then applies removeNonCoding(0).
	 */
	public static LocatedGeneDb loadFrogGenes() throws IOException {
		LocatedGeneDb db = null;
		if (!isWinOS() && !isMac()) {
			db = LocatedGeneDb
					.readBinary("/home/labs/labgroup/shared/data/xenopus/xt3.ens_genes.062012.bin");
		} else {
			db = LocatedGeneDb.readBinary("lincs/xenopus/xt3.ens_genes.062012.bin");
		}
		db.removeNonCoding(0);
		return db;
	}

	/**
	 * Stickleback lincRNAs from the ga1 merge, two-root rule.
	 */
	public static LocatedGeneDb loadSticklebackLincs() throws IOException {
		if (!isWinOS() && !isMac()) {
			return LocatedGeneDb
					.generateDbFromBEDFile(
							TaxonomyUniverse.getStickleback(),
							"/home/labs/labgroup/shared/ucsctracks/ga1/merge_v1.lincs.f1.pristine.bed.gz",
							true, CompressionType.GZIP, "\t");
		} else {
			return LocatedGeneDb
					.generateDbFromBEDFile(
							TaxonomyUniverse.getStickleback(),
							"/Volumes/labgroup/shared/ucsctracks/ga1/merge_v1.lincs.f1.pristine.bed.gz",
							true, CompressionType.GZIP, "\t");
		}
	}
	
	/**
	 * Medaka lincRNAs from the second ol2 merge.
	 */
	public static LocatedGeneDb loadMedakaLincs() throws IOException {
		if (!isWinOS() && !isMac()) {
			return LocatedGeneDb
					.generateDbFromBEDFile(
							TaxonomyUniverse.getMedaka(),
							"/home/labs/labgroup/shared/ucsctracks/ol2/merge_v2.lincs.f1.pure.bed.gz",
							true, CompressionType.GZIP, "\t");
		} else {
			return LocatedGeneDb
					.generateDbFromBEDFile(
							TaxonomyUniverse.getMedaka(),
							"/Volumes/labgroup/shared/ucsctracks/ol2/merge_v2.lincs.f1.pure.bed.gz",
							true, CompressionType.GZIP, "\t");
		}
	}
	
	/**
	 * Reads the rm3 lincRNA file but passes the medaka species object to the parser in both
	 * branches.
	 */
	public static LocatedGeneDb loadRhesusLincs() throws IOException {
		if (!isWinOS() && !isMac()) {
			return LocatedGeneDb
					.generateDbFromBEDFile(
							TaxonomyUniverse.getMedaka(),
							"/home/labs/labgroup/shared/ucsctracks/rm3/merge_v1.lincs.f1.pristine.bed.gz",
							true, CompressionType.GZIP, "\t");
		} else {
			return LocatedGeneDb
					.generateDbFromBEDFile(
							TaxonomyUniverse.getMedaka(),
							"/Volumes/labgroup/shared/ucsctracks/rm3/merge_v1.lincs.f1.pristine.bed.gz",
							true, CompressionType.GZIP, "\t");
		}
	}
	
	/**
	 * Sheep lincRNAs from the second oa3 merge.
	 */
	public static LocatedGeneDb loadSheepLincs() throws IOException {
		if (!isWinOS() && !isMac()) {
			return LocatedGeneDb
					.generateDbFromBEDFile(
							TaxonomyUniverse.getSheep(),
							"/home/labs/labgroup/shared/ucsctracks/oa3/merge_v2.lincs.f1.pure.bed.gz",
							true, CompressionType.GZIP, "\t");
		} else {
			return LocatedGeneDb
					.generateDbFromBEDFile(
							TaxonomyUniverse.getSheep(),
							"/Volumes/labgroup/shared/ucsctracks/oa3/merge_v2.lincs.f1.pure.bed.gz",
							true, CompressionType.GZIP, "\t");
		}
	}
	
	/**
	 * Ferret lincRNAs from the mf1 merge.
	 */
	public static LocatedGeneDb loadFerretLincs() throws IOException {
		if (!isWinOS() && !isMac()) {
			return LocatedGeneDb
					.generateDbFromBEDFile(
							TaxonomyUniverse.getFerret(),
							"/home/labs/labgroup/shared/ucsctracks/mf1/merge_v1.lincs.f1.pristine.bed.gz",
							true, CompressionType.GZIP, "\t");
		} else {
			return LocatedGeneDb
					.generateDbFromBEDFile(
							TaxonomyUniverse.getFerret(),
							"/Volumes/labgroup/shared/ucsctracks/mf1/merge_v1.lincs.f1.pristine.bed.gz",
							true, CompressionType.GZIP, "\t");
		}
	}
	
	/**
	 * Fixed home-directory path with no OS check, unlike most lincRNA loaders around it.
	 */
	public static LocatedGeneDb loadMarmosetLincs() throws IOException {
		return LocatedGeneDb
					.generateDbFromBEDFile(
							TaxonomyUniverse.getMarmoset(),
							"/home/labs/labgroup/shared/ucsctracks/cj3/merge_v1.lincs.f1.pristine.bed.gz",
							true, CompressionType.GZIP, "\t");
		
	}
	
	/**
	 * Baboon lincRNAs, also from a fixed home-directory path.
	 */
	public static LocatedGeneDb loadBaboonLincs() throws IOException {
		return LocatedGeneDb
					.generateDbFromBEDFile(
							TaxonomyUniverse.getBaboon(),
							"/home/labs/labgroup/shared/ucsctracks/pa2/merge_v1.lincs.f1.pure.bed.gz",
							true, CompressionType.GZIP, "\t");
		
	}
	
	/**
	 * Gar lincRNAs from the lo1 merge, two-root rule.
	 */
	public static LocatedGeneDb loadGarLincs() throws IOException {
		if (!isWinOS() && !isMac()) {
			return LocatedGeneDb
					.generateDbFromBEDFile(
							TaxonomyUniverse.getSpottedGar(),
							"/home/labs/labgroup/shared/ucsctracks/lo1/merge_v1.lincs.f1.pristine.bed.gz",
							true, CompressionType.GZIP, "\t");
		} else {
			return LocatedGeneDb
					.generateDbFromBEDFile(
							TaxonomyUniverse.getSpottedGar(),
							"/Volumes/labgroup/shared/ucsctracks/lo1/merge_v1.lincs.f1.pristine.bed.gz",
							true, CompressionType.GZIP, "\t");
		}
	}
	
	/**
	 * The sea-urchin merge files carry an "sp4_" prefix, which getMergingRoot and
	 * loadAnnotatedTranscriptome repeat.
	 */
	public static LocatedGeneDb loadSeaUrchinLincs() throws IOException {
		if (!isWinOS() && !isMac()) {
			return LocatedGeneDb
					.generateDbFromBEDFile(
							TaxonomyUniverse.getSeaUrchin(),
							"/home/labs/labgroup/shared/ucsctracks/sp4/sp4_merge_v1.lincs.f1.pristine.bed.gz",
							true, CompressionType.GZIP, "\t");
		} else {
			return LocatedGeneDb
					.generateDbFromBEDFile(
							TaxonomyUniverse.getSeaUrchin(),
							"/Volumes/labgroup/shared/ucsctracks/sp4/sp4_merge_v1.lincs.f1.pristine.bed.gz",
							true, CompressionType.GZIP, "\t");
		}
	}
	
	/**
	 * Tilapia lincRNAs from the ot2 merge.
	 */
	public static LocatedGeneDb loadTilapiaLincs() throws IOException {
		if (!isWinOS() && !isMac()) {
			return LocatedGeneDb
					.generateDbFromBEDFile(
							TaxonomyUniverse.getTilapia(),
							"/home/labs/labgroup/shared/ucsctracks/ot2/merge_v1.lincs.f1.pristine.bed.gz",
							true, CompressionType.GZIP, "\t");
		} else {
			return LocatedGeneDb
					.generateDbFromBEDFile(
							TaxonomyUniverse.getTilapia(),
							"/Volumes/labgroup/shared/ucsctracks/ot2/merge_v1.lincs.f1.pristine.bed.gz",
							true, CompressionType.GZIP, "\t");
		}
	}
	
	/**
	 * Shark lincRNAs from the cm1 merge.
	 */
	public static LocatedGeneDb loadSharkLincs() throws IOException {
		if (!isWinOS() && !isMac()) {
			return LocatedGeneDb
					.generateDbFromBEDFile(
							TaxonomyUniverse.getElephantShark(),
							"/home/labs/labgroup/shared/ucsctracks/cm1/merge_v1.lincs.f1.pristine.bed.gz",
							true, CompressionType.GZIP, "\t");
		} else {
			return LocatedGeneDb
					.generateDbFromBEDFile(
							TaxonomyUniverse.getElephantShark(),
							"/Volumes/labgroup/shared/ucsctracks/cm1/merge_v1.lincs.f1.pristine.bed.gz",
							true, CompressionType.GZIP, "\t");
		}
	}

	/**
	 * Coelacanth lincRNAs from the lc1 merge.
	 */
	public static LocatedGeneDb loadCoelacanthLincs() throws IOException {
		if (!isWinOS() && !isMac()) {
			return LocatedGeneDb
					.generateDbFromBEDFile(
							TaxonomyUniverse.getCoelaCanth(),
							"/home/labs/labgroup/shared/ucsctracks/lc1/merge_v1.lincs.f1.pristine.bed.gz",
							true, CompressionType.GZIP, "\t");
		} else {
			return LocatedGeneDb
					.generateDbFromBEDFile(
							TaxonomyUniverse.getCoelaCanth(),
							"/Volumes/labgroup/shared/ucsctracks/lc1/merge_v1.lincs.f1.pristine.bed.gz",
							true, CompressionType.GZIP, "\t");
		}
	}
	
	/**
	 * The four insect lincRNA loaders from here read fixed home-directory paths and pass the
	 * coelacanth species object to the parser; only loadDroMelLincs reads an uncompressed file.
	 */
	public static LocatedGeneDb loadDroSimLincs() throws IOException {
		return LocatedGeneDb
				.generateDbFromBEDFile(
						TaxonomyUniverse.getCoelaCanth(),
						"/home/labs/labgroup/shared/ucsctracks/droSim1/merge_v1.lincs.f1.clean.bed.gz",
						true, CompressionType.GZIP, "\t");
	}
	
	/**
	 * Reads the dp3 "clean" merge output as gzip.
	 */
	public static LocatedGeneDb loadDroPseLincs() throws IOException {
		return LocatedGeneDb
				.generateDbFromBEDFile(
						TaxonomyUniverse.getCoelaCanth(),
						"/home/labs/labgroup/shared/ucsctracks/dp3/merge_v1.lincs.f1.clean.bed.gz",
						true, CompressionType.GZIP, "\t");
	}
	
	/**
	 * The only lincRNA loader here that reads an uncompressed BED, so the compression flag must
	 * match the file.
	 */
	public static LocatedGeneDb loadDroMelLincs() throws IOException {
		return LocatedGeneDb
				.generateDbFromBEDFile(
						TaxonomyUniverse.getCoelaCanth(),
						"/home/labs/labgroup/shared/ucsctracks/dm3/MDv3.lncRNAs.bed",
						true, CompressionType.UNCOMPRESSED, "\t");
	}

	/**
	 * Reads the droYak2 "clean" merge output as gzip.
	 */
	public static LocatedGeneDb loadDroYakLincs() throws IOException {
		return LocatedGeneDb
				.generateDbFromBEDFile(
						TaxonomyUniverse.getCoelaCanth(),
						"/home/labs/labgroup/shared/ucsctracks/droYak2/merge_v1.lincs.f1.clean.bed.gz",
						true, CompressionType.GZIP, "\t");
	}

	/**
	 * Parses a text gene table with generateDb, relative to the working directory on Windows or
	 * Mac, then removeNonCoding(0).
	 */
	public static LocatedGeneDb loadSticklebackGenes() throws IOException {
		LocatedGeneDb db = null;
		if (!isWinOS() && !isMac()) {
			db = LocatedGeneDb
					.generateDb(TaxonomyUniverse.getStickleback(),
							"/home/labs/labgroup/shared/data/stickleback/ga1.ens_genes.010413.txt");
		} else {
			db = LocatedGeneDb.generateDb(TaxonomyUniverse.getStickleback(),
					"lincs/stickleback/ga1.ens_genes.010413.txt");
		}
		db.removeNonCoding(0);
		return db;
	}
	

	/**
	 * Both branches use absolute paths, one per root, followed by removeNonCoding(0).
	 */
	public static LocatedGeneDb loadCoelacanthGenes() throws IOException {
		LocatedGeneDb db = null;
		if (!isWinOS() && !isMac()) {
			db = LocatedGeneDb
					.generateDb(TaxonomyUniverse.getCoelaCanth(),
							"/home/labs/labgroup/shared/data/coelacanth/lc1.ens_genes.txt");
		} else {
			db = LocatedGeneDb.generateDb(TaxonomyUniverse.getCoelaCanth(),
					"/Volumes/labgroup/shared/data/coelacanth/lc1.ens_genes.txt");
		}
		db.removeNonCoding(0);
		return db;
	}
	
	/**
	 * Sheep genes come from a gzip BED file rather than a gene table; both roots use the same file
	 * name.
	 */
	public static LocatedGeneDb loadSheepGenes() throws IOException {
		LocatedGeneDb db = null;
		if (!isWinOS() && !isMac()) {
			db = LocatedGeneDb
					.generateDbFromBEDFile(TaxonomyUniverse.getSheep(),
							"/home/labs/labgroup/shared/data/sheep/oa3.ens75.bed.gz",true,CompressionType.GZIP,"\t");
		} else {
			db = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getSheep(),
					"/Volumes/labgroup/shared/data/sheep/oa3.ens75.bed.gz",true,CompressionType.GZIP,"\t");
		}
		db.removeNonCoding(0);
		return db;
	}
	
	/**
	 * Gar genes via the seven-argument generateFromEnsembl with a final false, then
	 * removeNonCoding(0).
	 */
	public static LocatedGeneDb loadGarGenes() throws IOException {
		LocatedGeneDb db = null;
		if (!isWinOS() && !isMac()) {
			db = LocatedGeneDb
					.generateFromEnsembl(TaxonomyUniverse.getSpottedGar(),
							"/home/labs/labgroup/shared/data/gar/lo1.ens77.txt", null, false, null, CompressionType.UNCOMPRESSED, false);
		} else {
			db = LocatedGeneDb.generateFromEnsembl(TaxonomyUniverse.getSpottedGar(),
					"/Volumes/labgroup/shared/data/gar/lo1.ens77.txt", null, false, null, CompressionType.UNCOMPRESSED, false);
		}
		db.removeNonCoding(0);
		return db;
	}
	
	/**
	 * Same parser settings as loadGarGenes for the sea-urchin table.
	 */
	public static LocatedGeneDb loadSeaUrchinGenes() throws IOException {
		LocatedGeneDb db = null;
		if (!isWinOS() && !isMac()) {
			db = LocatedGeneDb
					.generateFromEnsembl(TaxonomyUniverse.getSeaUrchin(),
							"/home/labs/labgroup/shared/data/seaurchin/sp4.ens.txt", null, false, null, CompressionType.UNCOMPRESSED, false);
		} else {
			db = LocatedGeneDb.generateFromEnsembl(TaxonomyUniverse.getSeaUrchin(),
					"/Volumes/labgroup/shared/data/seaurchin/sp4.ens.txt", null, false, null, CompressionType.UNCOMPRESSED, false);
		}
		db.removeNonCoding(0);
		return db;
	}
	
	/**
	 * Same parser settings again for the ferret table.
	 */
	public static LocatedGeneDb loadFerretGenes() throws IOException {
		LocatedGeneDb db = null;
		if (!isWinOS() && !isMac()) {
			db = LocatedGeneDb
					.generateFromEnsembl(TaxonomyUniverse.getFerret(),
							"/home/labs/labgroup/shared/data/ferret/mf1.ens77.txt", null, false, null, CompressionType.UNCOMPRESSED, false);
		} else {
			db = LocatedGeneDb.generateFromEnsembl(TaxonomyUniverse.getFerret(),
					"/Volumes/labgroup/shared/data/ferret/mf1.ens77.txt", null, false, null, CompressionType.UNCOMPRESSED, false);
		}
		db.removeNonCoding(0);
		return db;
	}
	
	/**
	 * BED-based loader with a fixed home-directory path and no OS check.
	 */
	public static LocatedGeneDb loadMarmosetGenes() throws IOException {
		LocatedGeneDb db = null;
		db = LocatedGeneDb
				.generateDbFromBEDFile(TaxonomyUniverse.getMarmoset(),
						"/home/labs/labgroup/shared/data/marmoset/cj3.ens78.bed");
		db.removeNonCoding(0); 
		return db;
	}
	
	/**
	 * Reads the baboon BED but passes the marmoset species object to the parser.
	 */
	public static LocatedGeneDb loadBaboonGenes() throws IOException {
		LocatedGeneDb db = null;
		db = LocatedGeneDb
				.generateDbFromBEDFile(TaxonomyUniverse.getMarmoset(),
						"/home/labs/labgroup/shared/data/baboon/pa2.ens78.bed");
		db.removeNonCoding(0);
		return db;
	}
	
	/**
	 * Reads a BED file bearing the same name as the one processRhesusGenes writes to the working
	 * directory, then applies removeNonCoding(0).
	 */
	public static LocatedGeneDb loadRhesusGenes() throws IOException {
		LocatedGeneDb db = null;
		if (!isWinOS() && !isMac()) {
			db = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getRhesus(),"/home/labs/labgroup/shared/data/rhesus/rm3.ens75.bed");
		} else {
			db = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getRhesus(),"/Volumes/labgroup/shared/data/rhesus/rm3.ens75.bed");
		}
		db.removeNonCoding(0);
		return db;
	}
	
	/**
	 * Reads a binary named like the output of processSharkGenes, then applies removeNonCoding(0).
	 */
	public static LocatedGeneDb loadSharkGenes() throws IOException {
		LocatedGeneDb db = null;
		if (!isWinOS() && !isMac()) {
			db = LocatedGeneDb.readBinary("/home/labs/labgroup/shared/data/shark/eshark_transcripts.bin");
		} else {
			db = LocatedGeneDb.readBinary("lincs/shark/eshark_transcripts.bin");
		}
		db.removeNonCoding(0);
		return db;
	}
	
	/**
	 * Produces the shark binary: transcripts are parsed from a gzip alignment file, and only those
	 * whose FASTA header has "protein_coding" as its fourth space-separated token are kept, keyed
	 * by the first token. A header with fewer than four tokens throws
	 * ArrayIndexOutOfBoundsException. All inputs and the output are relative to the working
	 * directory.
	 */
	public void processSharkGenes() throws IOException {
		LocatedGeneDb db = LocatedGeneDb.generateDbFromUCSCmRNAFile(TaxonomyUniverse.getElephantShark(), 
				"eshark_transcripts.tab.psl.gz",CompressionType.GZIP, false, false, true);
		BasicSequenceContainer seqs = BasicSequenceContainer.fromFASTA("eshark_transcripts.fa.fa",CompressionType.UNCOMPRESSED);
		Set<String> proteinCoding = new HashSet<String>();
		for (String header: seqs.getAllHeaders()) {
			String[] toks = header.split(" ");
			if (toks[3].equals("protein_coding"))
				proteinCoding.add(toks[0]);
		}
		db.retainAll(proteinCoding);
		db.writeBinary("eshark_transcripts.bin");
	}
	
	/**
	 * Keeps transcripts whose biotype, column 7 of a mapping keyed by column 2, is protein_coding,
	 * miRNA, snoRNA or snRNA, then drops those that identifyDubiousEnsemblGenes flags. The
	 * filtered set is written both as BED and as binary. The species object passed to the parser
	 * is the elephant shark one.
	 */
	public void processRhesusGenes() throws IOException {
		LocatedGeneDb db = LocatedGeneDb.generateDbFromUCSCmRNAFile(TaxonomyUniverse.getElephantShark(), 
				"rm2.ens75.psl",CompressionType.UNCOMPRESSED, false, false, true);
		Map<String,String> ens2type = TranslationUtilities.loadMapping("rm3.ens75.ensData2.txt", "\t", 2, 7);
		
		Set<String> genesToKeep = new HashSet<String>();
		for (String enst: ens2type.keySet())
			if (ens2type.get(enst).equals("protein_coding") || 
			ens2type.get(enst).equals("miRNA") ||
			ens2type.get(enst).equals("snoRNA") ||
			ens2type.get(enst).equals("snRNA"))
			genesToKeep.add(enst);
		// Prints how many transcript IDs passed the biotype test, before retainAll intersects them
		// with the parsed transcripts.
		System.out.println(genesToKeep.size());
		db.retainAll(genesToKeep);
		Set<String> dubious = IdentifyRNASeqBasedLincRNAs.identifyDubiousEnsemblGenes(db,"rm3.ens75.ensData1.txt","rm3.ens75.ensData2.txt");
		db.removeAllIDs(dubious);
		LincUtils.writeBEDFile(db, "rm3.ens75.bed","");
		db.writeBinary("rm3.ens75.bin");
	}
	
	/**
	 * Returns the binary database as read, without a removeNonCoding pass.
	 */
	public static LocatedGeneDb loadTilapiaGenes() throws IOException {
		if (!isWinOS() && !isMac()) {
			return LocatedGeneDb
					.readBinary("/home/labs/labgroup/shared/data/tilapia/ot2.ens_genes.bin");
		} else {
			return LocatedGeneDb
					.readBinary("lincs/tilapia/ot2.ens_genes.bin");
		}
	}
	
	/**
	 * Parsed with generateDb and returned without a removeNonCoding pass.
	 */
	public static LocatedGeneDb loadMedakaGenes() throws IOException {
		if (!isWinOS() && !isMac()) {
			return LocatedGeneDb
					.generateDb(TaxonomyUniverse.getMedaka(),
							"/home/labs/labgroup/shared/data/medaka/ol2.ens_genes.txt");
		} else {
			return LocatedGeneDb.generateDb(TaxonomyUniverse.getMedaka(),
					"lincs/medaka/ol2.ens_genes.txt");
		}
	}
	
	/**
	 * Fugu genes, also returned without removeNonCoding; initDatasets reaches this only through
	 * the "fr2" key.
	 */
	public static LocatedGeneDb loadFuguGenes() throws IOException {
		if (!isWinOS() && !isMac()) {
			return LocatedGeneDb
					.generateDb(TaxonomyUniverse.getFugu(),
							"/home/labs/labgroup/shared/data/fugu/fr3.ens_genes.txt");
		} else {
			return LocatedGeneDb.generateDb(TaxonomyUniverse.getFugu(),
					"lincs/fugu/fr3.ens_genes.txt");
		}
	}
	
	/**
	 * Opossum lincRNAs from the md5 merge, two-root rule.
	 */
	public static LocatedGeneDb loadOpossumLincs() throws IOException {
		if (!isWinOS() && !isMac()) {
			return LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getOpossum(),
			"/home/labs/labgroup/shared/ucsctracks/md5/merge_v1.lincs.f1.pristine.bed.gz",
			true,CompressionType.GZIP,"\t");
		} else {
			return LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getOpossum(),
					"/Volumes/labgroup/shared/ucsctracks/md5/merge_v1.lincs.f1.pristine.bed.gz",
					true,CompressionType.GZIP,"\t");
		}
	}
	
	/**
	 * Uses the three-argument generateFromEnsembl with the stickleback species object and a fixed
	 * path, then removeNonCoding(0).
	 */
	public static LocatedGeneDb loadOpossumGenes() throws IOException {
		LocatedGeneDb db = null;
			db = LocatedGeneDb
					.generateFromEnsembl(TaxonomyUniverse.getStickleback(),
							"/home/labs/labgroup/shared/data/opossum/md5.ens79.txt");
		db.removeNonCoding(0);
		return db;
	}
	
	/**
	 * Lizard lincRNAs from the ac2 merge.
	 */
	public static LocatedGeneDb loadLizardLincs() throws IOException {
		if (!isWinOS() && !isMac()) {
			return LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getLizard(),
			"/home/labs/labgroup/shared/ucsctracks/ac2/merge_v1.lincs.f1.pristine.bed.gz",
			true,CompressionType.GZIP,"\t");
		} else {
			return LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getLizard(),
					"/Volumes/labgroup/shared/ucsctracks/ac2/merge_v1.lincs.f1.pristine.bed.gz",
					true,CompressionType.GZIP,"\t");
		}
	}
	
	/**
	 * The two branches use different parsers and different files, and neither applies
	 * removeNonCoding.
	 */
	public static LocatedGeneDb loadLizardGenes() throws IOException {
		if (!isWinOS() && !isMac()) {
			return LocatedGeneDb
					.generateFromEnsembl(TaxonomyUniverse.getLizard(),
							"/home/labs/labgroup/shared/data/lizard/ac2.ens80.txt", null, false, null, CompressionType.UNCOMPRESSED, false);
		} else {
			return LocatedGeneDb
					.generateDb(TaxonomyUniverse.getLizard(),
							"lincs/lizard/ac2.ens_genes.txt");
		}
	}
	
	/**
	 * Rabbit lincRNAs from the second oc2 merge.
	 */
	public static LocatedGeneDb loadRabbitLincs() throws IOException {
		if (!isWinOS() && !isMac()) {
			return LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getRabbit(),
			"/home/labs/labgroup/shared/ucsctracks/oc2/merge_v2.lincs.f1.pristine.bed.gz",
			true,CompressionType.GZIP,"\t");
		} else {
			return LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getRabbit(),
					"/Volumes/labgroup/shared/ucsctracks/oc2/merge_v2.lincs.f1.pristine.bed.gz",
					true,CompressionType.GZIP,"\t");
		}
	}
	
	/**
	 * Reads a binary from either root and returns it without removeNonCoding.
	 */
	public static LocatedGeneDb loadRabbitGenes() throws IOException {
		if (!isWinOS() && !isMac()) {
			return LocatedGeneDb
					.readBinary("/home/labs/labgroup/shared/data/rabbit/oc2.ens71.bin");
		} else {
			return LocatedGeneDb.readBinary("/Volumes/labgroup/shared/data/rabbit/oc2.ens71.bin");
		}
	}
	
	/**
	 * Zebrafish lincRNAs from the dr7 merge.
	 */
	public static LocatedGeneDb loadZebrafishLincs() throws IOException {
		if (!isWinOS() && !isMac()) {
			return LocatedGeneDb
					.generateDbFromBEDFile(
							TaxonomyUniverse.getZebrafish(),
							"/home/labs/labgroup/shared/ucsctracks/dr7/merge_v1.lincs.f1.pure.bed.gz",
							true, CompressionType.GZIP, "\t");
		} else {
			return LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getZebrafish(),
					"/Volumes/labgroup/shared/ucsctracks/dr7/merge_v1.lincs.f1.pure.bed.gz",
					true,CompressionType.GZIP,"\t");
		}
	}

	/**
	 * The Windows or Mac branch reads the binary straight from the working directory; both
	 * branches then apply removeNonCoding(0).
	 */
	public static LocatedGeneDb loadZebrafishGenes() throws IOException {
		LocatedGeneDb db = null;
		if (!isWinOS() && !isMac()) {
			db = LocatedGeneDb.readBinary("/home/labs/labgroup/shared/data/zf/dr7.ens75.bin");
		} else {
			db = LocatedGeneDb.readBinary("dr7.ens75.bin");
		}
		db.removeNonCoding(0);
		return db;
	}
	
	
	/**
	 * Returns the 2bit genome path for an assembly key, with masked choosing ".masked.2bit" over
	 * ".2bit". mm10 is handled before the switch because getSpeciesByKey gives it the same species
	 * as mm9. Example: ("gg4", true) yields the chicken sequence directory plus
	 * "galGal4.masked.2bit". Keys sharing a species, such as dr7 and dr10, get the same file; an
	 * unlisted taxa ID throws IllegalStateException and an unknown key NullPointerException.
	 */
	public static String getGenomeSequenceFile(String specName,boolean masked) throws IOException {
		String root = "";
		if (isMac()) {
			root ="/Volumes/labgroup/shared/data/";
		} else {
			root ="/home/labs/labgroup/shared/data/";
		}
		String terminus = masked ? ".masked.2bit" : ".2bit";
		if (specName.equals("mm10"))
			return root+"mouse/sequence/mm10"+terminus;
		switch (getSpeciesByKey(specName).getTaxaID()) {
		case 7227: return root+"fly/dm3/dm3"+terminus;
		case 7240: return root+"fly/droSim1/droSim1"+terminus;
		case 7245: return root+"fly/droYak2/droYak2"+terminus;
		case 7668: return root+"seaurchin/sequence/strPur4"+terminus;
		case 7868: return root+"shark/calMil1"+terminus;
			case 7897: return root+"../../otheruser/sequence/latCha1"+terminus;
			case 7918: return root+"gar/sequence/lepOcu1"+terminus;
			case 7955: return root+"zf/sequence/danRer7"+terminus;
			case 8090: return root+"medaka/sequence/oryLat2"+terminus;
			case 8128: return root+"tilapia/sequence/oreNil2"+terminus;
			case 8364: return root+"xenopus/sequence/xenTro3"+terminus;
			case 9031: return root+"chicken/sequence/galGal4"+terminus;
			case 9258: return root+"platypus/ornAna1"+terminus;
			case 9483: return root+"marmoset/sequence/calJac3"+terminus;
			case 9544: return root+"rhesus/rheMac3"+terminus;
			case 9555: return root+"baboon/sequence/papAnu2"+terminus;
			case 9606: return root+"human/sequence/hg19"+terminus;
			case 9615: return root+"../../otheruser/sequence/canFam3"+terminus;
			case 9669: return root+"ferret/sequence/musFur1"+terminus;
			case 9940: return root+"sheep/OviAri3"+terminus;
			case 9986: return root+"rabbit/sequence/oryCun2"+terminus;
			case 10090: return root+"mouse/sequence/mm9"+terminus;
			case 13616: return root+"opossum/sequence/monDom5"+terminus;
			case 46245: return root+"fly/dp3/dp3"+terminus;
			case 69293: return root+"stickleback/sequence/gasAcu1"+terminus;
			case 28377: return root+"../../otheruser/sequence/anoCar2"+terminus;
		}
		throw new IllegalStateException("Don't know where the genome is for "+specName);	}
	
	/**
	 * Resolves the coding-transcript BED of an assembly's reconstructed transcriptome and parses
	 * it as gzip. Aldema_v1 is matched before the switch since it shares a species with hg19. A
	 * taxa ID with no case leaves filename as the empty string, which is then handed to the
	 * parser.
	 */
	public static LocatedGeneDb loadReconstructedCoding(String specName) throws IOException {
		String root = "";
		if (isMac()) {
			root ="/Volumes/labgroup/shared/ucsctracks/";
		} else {
			root ="/home/labs/labgroup/shared/ucsctracks/";
		}
		String filename = "";
		if (specName.equals("Aldema_v1"))
			filename = root+"hg19/Aldema_v1.annot.bed.coding.bed.gz";
		else {
		switch (getSpeciesByKey(specName).getTaxaID()) {
		case 7227: filename = root+"dm3/MDv3.bed.gz"; break;
		case 7240: filename = root+"droSim1/merge_v1.annot.bed.coding.bed.gz"; break;
		case 7245: filename = root+"droYak2/merge_v1.annot.bed.coding.bed.gz"; break;
		case 7668: filename = root+"sp4/sp4_merge_v1.annot.bed.coding.bed.gz"; break;
			case 7868: filename = root+"cm1/merge_v1.annot.bed.coding.bed.gz"; break;			
			case 7897: filename = root+"lc1/merge_v1.annot.bed.coding.bed.gz"; break;			
			case 7918: filename = root+"lo1/merge_v1.annot.bed.coding_fixed.bed.gz"; break;			
			case 7955: filename = root+"dr7/merge_v1.annot.bed.coding.bed.gz"; break;			
			case 8090: filename = root+"ol2/merge_v1.annot.bed.coding.bed.gz"; break;			
			case 8128: filename = root+"ot2/merge_v1.annot.bed.coding_fixed.bed.gz"; break;
			case 8364: filename = root+"xt3/merge_v1.annot.bed.coding.bed.gz"; break;			
			case 9031: filename = root+"gg4/merge_v3.annot.bed.coding.bed.gz"; break;			
			case 9483: filename = root+"cj3/merge_v1.annot.bed.coding_fixed.bed.gz"; break;
			case 9544: filename = root+"rm3/merge_v1.annot.bed.coding.bed.gz"; break;
			case 9555: filename = root+"pa2/merge_v1.annot.bed.coding.bed.gz"; break;			
			case 9606: filename = root+"hg19/combinedDB5.annot.bed.coding_fixed.bed.gz"; break;			
			case 9615: filename = root+"cf3/merge_v1.annot.bed.coding_fixed.bed.gz"; break;			
			case 9669: filename = root+"mf1/merge_v1.annot.bed.coding_fixed.bed.gz"; break;
			case 9940: filename = root+"oa3/merge_v2.annot.bed.coding_fixed.bed.gz"; break;
			case 9986: filename = root+"oc2/merge_v2.annot.bed.coding_fixed.bed.gz"; break;			
			case 10090: filename = root+"mm9/merge_v4.annot.bed.coding_fixed.bed.gz"; break;			
			case 13616: filename = root+"md5/merge_v1.annot.bed.coding.bed.gz"; break;
			case 28377: filename = root+"ac2/merge_v1.annot.bed.coding.bed.gz"; break;
			case 46245: filename = root+"dp3/merge_v1.annot.bed.coding.bed.gz"; break;
			case 69293: filename = root+"ga1/merge_v1.annot.bed.coding.bed.gz"; break;
		}
		}
		// The species comes from the key, so Aldema_v1 is parsed as human.
		return LocatedGeneDb.generateDbFromBEDFile(getSpeciesByKey(specName),
				filename , true, CompressionType.GZIP, "\t");
	}
	
	/**
	 * Appends ".predicted_coding.bed.gz" to getMergingRoot, e.g. "gg4" gives the gg4 track
	 * directory plus "merge_v3.predicted_coding.bed.gz". getMergingRoot has no 7227 case, so that
	 * taxon gets an empty prefix here.
	 */
	public static LocatedGeneDb loadPredictedCoding(String specName) throws IOException {
		return LocatedGeneDb.generateDbFromBEDFile(getSpeciesByKey(specName),
				getMergingRoot(specName)+".predicted_coding.bed.gz" , true, CompressionType.GZIP, "\t");
	}
	
	/**
	 * Returns the shared path prefix, without extension, of an assembly's merge outputs;
	 * loadAnnotatedTranscriptome and loadReconstructedCoding spell out their own names instead of
	 * calling it. Unlisted taxa return "" and unknown keys throw NullPointerException.
	 */
	public static String getMergingRoot(String specName) throws IOException {
		String root = "";
		if (isMac()) {
			root ="/Volumes/labgroup/shared/ucsctracks/";
		} else {
			root ="/home/labs/labgroup/shared/ucsctracks/";
		}
		String filename = "";
		if (specName.equals("Aldema_v1"))
			filename = root+"hg19/Aldema_v1";
		else {
		switch (getSpeciesByKey(specName).getTaxaID()) {
		case 7240: filename = root+"droSim1/merge_v1"; break;
		case 7245: filename = root+"droYak2/merge_v1"; break;
		case 7668: filename = root+"sp4/sp4_merge_v1"; break;
			case 7868: filename = root+"cm1/merge_v1"; break;			
			case 7897: filename = root+"lc1/merge_v1"; break;			
			case 7918: filename = root+"lo1/merge_v1"; break;			
			case 7955: filename = root+"dr7/merge_v1"; break;			
			case 8090: filename = root+"ol2/merge_v1"; break;			
			case 8128: filename = root+"ot2/merge_v1"; break;
			case 8364: filename = root+"xt3/merge_v1"; break;			
			case 9031: filename = root+"gg4/merge_v3"; break;			
			case 9483: filename = root+"cj3/merge_v1"; break;
			case 9544: filename = root+"rm3/merge_v1"; break;
			case 9555: filename = root+"pa2/merge_v1"; break;			
			case 9606: filename = root+"hg19/combinedDB5"; break;			
			case 9615: filename = root+"cf3/merge_v1"; break;			
			case 9669: filename = root+"mf1/merge_v1"; break;
			case 9940: filename = root+"oa3/merge_v2"; break;
			case 9986: filename = root+"oc2/merge_v2"; break;			
			case 10090: filename = root+"mm9/merge_v4"; break;			
			case 13616: filename = root+"md5/merge_v1"; break;
			case 28377: filename = root+"ac2/merge_v1"; break;
			case 46245: filename = root+"dp3/merge_v1"; break;
			case 69293: filename = root+"ga1/merge_v1"; break;
		}
		}
		return filename;
	}
	
	/**
	 * Same key dispatch as loadReconstructedCoding, but for the full annotated transcriptome file
	 * of each merge.
	 */
	public static LocatedGeneDb loadAnnotatedTranscriptome(String specName) throws IOException {
		String root = "";
		if (isMac()) {
			root ="/Volumes/labgroup/shared/ucsctracks/";
		} else {
			root ="/home/labs/labgroup/shared/ucsctracks/";
		}
		String filename = "";
		if (specName.equals("Aldema_v1"))
			filename = root+"hg19/Aldema_v1.annot.bed.gz";
		else {
		switch (getSpeciesByKey(specName).getTaxaID()) {
		case 7227: filename = root+"dm3/merge_v1.annot.bed.gz"; break;
		case 7240: filename = root+"droSim1/merge_v1.annot.bed.gz"; break;
		case 7245: filename = root+"droYak2/merge_v1.annot.bed.gz"; break;
		case 7668: filename = root+"sp4/sp4_merge_v1.annot.bed.gz"; break;
			case 7868: filename = root+"cm1/merge_v1.annot.bed.gz"; break;			
			case 7897: filename = root+"lc1/merge_v1.annot.bed.gz"; break;			
			case 7918: filename = root+"lo1/merge_v1.annot.bed.gz"; break;			
			case 7955: filename = root+"dr7/merge_v1.annot.bed.gz"; break;			
			case 8090: filename = root+"ol2/merge_v1.annot.bed.gz"; break;			
			case 8128: filename = root+"ot2/merge_v1.annot.bed.gz"; break;
			case 8364: filename = root+"xt3/merge_v1.annot.bed.gz"; break;			
			case 9031: filename = root+"gg4/merge_v3.annot.bed.gz"; break;			
			case 9483: filename = root+"cj3/merge_v1.annot.bed.gz"; break;
			case 9544: filename = root+"rm3/merge_v1.annot.bed.gz"; break;
			case 9555: filename = root+"pa2/merge_v1.annot.bed.gz"; break;			
			case 9606: filename = root+"hg19/combinedDB5.annot.bed.gz"; break;			
			case 9615: filename = root+"cf3/merge_v1.annot.bed.gz"; break;			
			case 9669: filename = root+"mf1/merge_v1.annot.bed.gz"; break;
			case 9940: filename = root+"oa3/merge_v2.annot.bed.gz"; break;
			case 9986: filename = root+"oc2/merge_v2.annot.bed.gz"; break;			
			case 10090: filename = root+"mm9/merge_v4.annot.bed.gz"; break;			
			case 13616: filename = root+"md5/merge_v1.annot.bed.gz"; break;
			case 28377: filename = root+"ac2/merge_v1.annot.bed.gz"; break;
			case 46245: filename = root+"dp3/merge_v1.annot.bed.gz"; break;
			case 69293: filename = root+"ga1/merge_v1.annot.bed.gz"; break;
		}
		}
		return LocatedGeneDb.generateDbFromBEDFile(getSpeciesByKey(specName),
				filename , true, CompressionType.GZIP, "\t");
	}
	
	/**
	 * Aldema_v1 goes to loadCustomLincs under hg19; every other key goes through its species, so
	 * mm9 and mm10 reach the same lincRNA loader.
	 */
	public static LocatedGeneDb loadLincs(String specName) throws IOException {
		if (specName.equals("Aldema_v1"))
			return loadCustomLincs("hg19","Aldema_v1");
		return loadLincs(getSpeciesByKey(specName));
	}

	/**
	 * Aldema_v1 reuses loadHumanGenes; other keys go straight to the species overload, bypassing
	 * the mm10, dr10 and dr11 branches of loadGenes(String).
	 */
	public static LocatedGeneDb loaGenes(String specName) throws IOException {
		if (specName.equals("Aldema_v1"))
			return loadHumanGenes();
		return loadGenes(getSpeciesByKey(specName));
	}
	
	/**
	 * Two insect taxa return empty databases instead of reading a file; taxa with no case throw
	 * IllegalStateException naming the species.
	 */
	public static LocatedGeneDb loadLincs(Species spec) throws IOException {
		switch (spec.getTaxaID()) {
		case 7091: return new LocatedGeneDb(TaxonomyUniverse.getBombyx());
		case 7227: return loadDroMelLincs();
		case 7240: return loadDroSimLincs();
		case 7245: return loadDroYakLincs();
		case 7460: return  new LocatedGeneDb(TaxonomyUniverse.getApis());
		case 7668: return loadSeaUrchinLincs();
		case 7868: return loadSharkLincs();
		case 7897: return loadCoelacanthLincs();
		case 7918: return loadGarLincs();
		case 7955: return loadZebrafishLincs();
		case 8090: return loadMedakaLincs();
		case 8128: return loadTilapiaLincs();
		case 8364: return loadFrogLincs();
		case 9031: return loadChickenLincs();
		case 9483: return loadMarmosetLincs();
		case 9544: return loadRhesusLincs();
		case 9555: return loadBaboonLincs();
		case 9606: return loadHumanLincs();
		case 9615: return loadDogLincs();
		case 9669: return loadFerretLincs();
		case 9940: return loadSheepLincs();
		case 9986: return loadRabbitLincs();
		case 10090: return loadMouseLincs();
		case 13616: return loadOpossumLincs();
		case 28377: return loadLizardLincs();
		case 46245: return loadDroPseLincs();
		case 69293: return loadSticklebackLincs();
		
		}
		throw new IllegalStateException("Unsupported "+spec.getName());
	}
	
	/**
	 * Aldema_v1 is treated as human; an unknown key yields a null species, which the overload
	 * answers with an empty human database.
	 */
	public static LocatedGeneDb loadManual(String specName) throws IOException {
		if (specName.equals("Aldema_v1"))
			return AnalyzeDevelopmentalTFs.loadManual(TaxonomyUniverse.getHuman());
		return AnalyzeDevelopmentalTFs.loadManual(getSpeciesByKey(specName));
	}
	
	/**
	 * Curated annotations are loaded only for the taxa that delegate to other classes; the rest
	 * get an empty database of their own species. Unlike loadLincs and loadGenes, a taxon with no
	 * case does not throw but returns an empty database tagged with the DroYak species.
	 */
	public static LocatedGeneDb loadManual(Species spec) throws IOException {
		if (spec == null)
			return new LocatedGeneDb(TaxonomyUniverse.getHuman());
		switch (spec.getTaxaID()) {
		case 7070: return new LocatedGeneDb(TaxonomyUniverse.getBeetle());
		case 7091: return new LocatedGeneDb(TaxonomyUniverse.getBombyx());
		case 7227: return new LocatedGeneDb(TaxonomyUniverse.getFly());
		case 7240: return new LocatedGeneDb(TaxonomyUniverse.getDroSim());
		case 7245: return new LocatedGeneDb(TaxonomyUniverse.getDroYak());
		case 7425: return new LocatedGeneDb(TaxonomyUniverse.getNasonia());
		case 7460: return  new LocatedGeneDb(TaxonomyUniverse.getApis());
		case 7668: return new LocatedGeneDb(TaxonomyUniverse.getSeaUrchin());
		case 7868: return new LocatedGeneDb(TaxonomyUniverse.getElephantShark());
		case 7897: return new LocatedGeneDb(TaxonomyUniverse.getCoelaCanth());
		case 7918: return new LocatedGeneDb(TaxonomyUniverse.getSpottedGar());
		case 7955: return IdentifyRNASeqBasedLincRNAs.loadZebrafishManual();
		case 8090: return new LocatedGeneDb(TaxonomyUniverse.getMedaka());
		case 8128: return new LocatedGeneDb(TaxonomyUniverse.getTilapia());
		case 8364: return IdentifyRNASeqBasedLincRNAs.loadFrogManual();
		case 9031: return AnalyzeChicken.loadManual();
		case 9258: return new LocatedGeneDb(TaxonomyUniverse.getPlatypus());
		case 9483: return new LocatedGeneDb(TaxonomyUniverse.getMarmoset());
		case 9544: return new LocatedGeneDb(TaxonomyUniverse.getRhesus());
		case 9555: return new LocatedGeneDb(TaxonomyUniverse.getBaboon());
		case 9606: return IdentifyRNASeqBasedLincRNAs.loadHumanManual();
		case 9615: return IdentifyRNASeqBasedLincRNAs.loadDogManual();
		case 9669: return new LocatedGeneDb(TaxonomyUniverse.getFerret());
		case 9940: return new LocatedGeneDb(TaxonomyUniverse.getSheep());
		case 9986: return new LocatedGeneDb(TaxonomyUniverse.getRabbit());
		case 10090: return IdentifyRNASeqBasedLincRNAs.loadMouseManual();
		case 13616: return new LocatedGeneDb(TaxonomyUniverse.getOpossum());
		case 28377: return new LocatedGeneDb(TaxonomyUniverse.getLizard());
		case 46245: return new LocatedGeneDb(TaxonomyUniverse.getDroPse());
		case 69293: return IdentifyRNASeqBasedLincRNAs.loadSticklebackManual();
		default: return new LocatedGeneDb(TaxonomyUniverse.getDroYak());
		}
	}
	
	/**
	 * mm10, dr10 and dr11 are checked first because each has its own merge loader; through
	 * getSpeciesByKey mm10 and dr10 would resolve to the same species as mm9 and dr7, and dr11 to
	 * null.
	 */
	public static LocatedGeneDb loadGenes(String specName) throws IOException {
		if (specName.equals("mm10"))
			return loadMm10Genes();
		if (specName.equals("dr10"))
			return loadDr10Genes();
		if (specName.equals("dr11"))
			return loadDr11Genes();
		return loadGenes(getSpeciesByKey(specName));
	}
	
	/**
	 * Each supported taxon dispatches to one gene loader; a taxon with no case throws
	 * IllegalStateException naming the species.
	 */
	public static LocatedGeneDb loadGenes(Species spec) throws IOException {
		switch (spec.getTaxaID()) {
		case 7091: return loadBombyxGenes();
		case 7227: return loadDroMelGenes();
		case 7240: return loadDroSimGenes();
		case 7245: return loadDroYakGenes();
		case 7460: return loadApisGenes();
		case 7668: return loadSeaUrchinGenes();
		case 7868: return loadSharkGenes();
		case 7897: return loadCoelacanthGenes();
		case 7918: return loadGarGenes();
		case 7955: return loadZebrafishGenes();
		case 8090: return loadMedakaGenes();
		case 8128: return loadTilapiaGenes();
		case 8364: return loadFrogGenes();
		case 9031: return loadChickenGenes();
		case 9483: return loadMarmosetGenes();
		case 9544: return loadRhesusGenes();
		case 9555: return loadBaboonGenes();
		case 9606: return loadHumanGenes();
		case 9615: return loadDogGenes();
		case 9669: return loadFerretGenes();
		case 9940: return loadSheepGenes();
		case 9986: return loadRabbitGenes();
		case 10090: return loadMouseGenes();
		case 13616: return loadOpossumGenes();
		case 28377: return loadLizardGenes();
		case 46245: return loadDroPseGenes();
		case 69293: return loadSticklebackGenes();
		
		}
		throw new IllegalStateException("Unsupported "+spec.getName());	}

	
	
	
	/**
	 * Turns twenty-one flags into assembly keys and delegates to the collection overload. The
	 * flags are read in a different order from the signature, which is harmless since only set
	 * membership matters. Fugu maps to "fr2"; baboon maps to "pa2", for which the collection
	 * overload adds no entry.
	 */
	public static Map<String,SpeciesData> initDatasets(boolean loadFrog,boolean loadChicken,boolean loadFugu,
			boolean loadZebrafish,boolean loadMouse,boolean loadHuman,boolean loadDog,boolean loadStickleback,
			boolean loadOpossum,boolean loadLizard,boolean loadRabbit,boolean loadTilapia,boolean loadMedaka,
			boolean loadRhesus,boolean loadCoelacanth,boolean loadSheep,boolean loadGar,
			boolean loadFerret,boolean loadSeaUrchin,boolean loadMarmoset,boolean loadBaboon) throws IOException {
		Set<String> assemblies = new HashSet<String>();
		if (loadBaboon)
			assemblies.add("pa2");
		if (loadMarmoset)
			assemblies.add("cj3");
		if (loadGar)
			assemblies.add("lo1");
		if (loadFerret)
			assemblies.add("mf1");
		if (loadSeaUrchin)
			assemblies.add("sp4");
		if (loadFrog)
			assemblies.add("xt3");
		if (loadChicken)
			assemblies.add("gg4");
		if (loadFugu)
			assemblies.add("fr2");
		if (loadZebrafish)
			assemblies.add("dr7");
		if (loadMouse)
			assemblies.add("mm9");
		if (loadHuman)
			assemblies.add("hg19");
		if (loadDog)
			assemblies.add("cf3");
		if (loadStickleback)
			assemblies.add("ga1");
		if (loadOpossum)
			assemblies.add("md5");
		if (loadLizard)
			assemblies.add("ac2");
		if (loadRabbit)
			assemblies.add("oc2");
		if (loadTilapia)
			assemblies.add("ot2");
		if (loadMedaka)
			assemblies.add("ol2");
		if (loadRhesus)
			assemblies.add("rm3");
		if (loadSheep)
			assemblies.add("oa3");
		if (loadCoelacanth)
			assemblies.add("lc1");
		return initDatasets(assemblies);

	}

	/**
	 * Builds one SpeciesData per recognised key, loading its genes, lincRNAs and manual
	 * annotations eagerly, so a large key set reads many large files. Keys are tested with
	 * contains and unrecognised ones are ignored. Outside the fr2 branch the constructor receives
	 * the key, genes, a transcript-to-gene file, lincRNAs, a BED path or null, the manual
	 * database, two nulls and a chromosome-size file. ensDataRoot depends on isMac, while ucscRoot
	 * is the same string on both branches.
	 */
	public static Map<String,SpeciesData> initDatasets(Collection<String> assemblies) throws IOException {
		String ensDataRoot = null;
		String ucscRoot = null;
		if (isMac()) {
			ensDataRoot ="/Volumes/labgroup/shared/data/combinedTables/ensData/";
			ucscRoot ="/home/labs/labgroup/shared/ucsctracks/";
		} else {
			ensDataRoot ="/home/labs/labgroup/shared/data/combinedTables/ensData/";
			ucscRoot ="/home/labs/labgroup/shared/ucsctracks/";
		}
		
		HashMap<String,SpeciesData> outMap = new HashMap<String,SpeciesData>();
		// Within a branch lincRNAs load before genes; the oa1 and mm10 branches instead pass a
		// null lincRNA database and parse their gene table directly, without removeNonCoding.
		if (assemblies.contains("hg19")) {
			LocatedGeneDb hgLincs = AnalyzeDevelopmentalTFs.loadHumanLincs();
			SpeciesData humanData = new SpeciesData("hg19",AnalyzeDevelopmentalTFs.loadHumanGenes(),ensDataRoot
					+"hg19.ens68.enst2ensg.txt",hgLincs,
					null,IdentifyRNASeqBasedLincRNAs.loadHumanManual(),null,null,ucscRoot+"hg19.chrom.sizes");
			outMap.put("hg19",humanData);
		}
		if (assemblies.contains("ot2")) {
			LocatedGeneDb otLincs = AnalyzeDevelopmentalTFs.loadTilapiaLincs();
			SpeciesData otData = new SpeciesData("ot2",AnalyzeDevelopmentalTFs.loadTilapiaGenes(),ensDataRoot
					+"tilapia/ot2.enst2ensg.txt",otLincs,
					ensDataRoot+"dummy.bed",new LocatedGeneDb(TaxonomyUniverse.getTilapia()),null,null,ucscRoot+"ot2/ot2.chrom.sizes");
			outMap.put("ot2",otData);
		}
		
		// The platypus entry parses its gene table with the human species object and reads its
		// transcript-to-gene file from an absolute path instead of ensDataRoot.
		if (assemblies.contains("oa1")) {
			LocatedGeneDb otLincs = null;
			SpeciesData otData = new SpeciesData("oa1",LocatedGeneDb.generateFromEnsembl(TaxonomyUniverse.getHuman(),
					"/home/labs/labgroup/shared/data/platypus/oa1.ens80.txt"),"/home/labs/labgroup/shared/data/platypus/oa1.enst2ensg.txt",otLincs,
					ensDataRoot+"dummy.bed",new LocatedGeneDb(TaxonomyUniverse.getTilapia()),null,null,ucscRoot+"oa1/oa1.chrom.sizes");
			outMap.put("oa1",otData);
		}
		
		if (assemblies.contains("rm3")) {
			LocatedGeneDb otLincs = AnalyzeDevelopmentalTFs.loadRhesusLincs();
			SpeciesData otData = new SpeciesData("rm3",AnalyzeDevelopmentalTFs.loadRhesusGenes(),ensDataRoot
					+"rhesus/rm3.enst2ensg.txt",otLincs,
					ensDataRoot+"dummy.bed",new LocatedGeneDb(TaxonomyUniverse.getRhesus()),null,null,ucscRoot+"rm3/rm3.chrom.sizes");
			outMap.put("rm3",otData);
		}
		
		if (assemblies.contains("oa3")) {
			LocatedGeneDb otLincs = AnalyzeDevelopmentalTFs.loadSheepLincs();
			SpeciesData otData = new SpeciesData("oa3",AnalyzeDevelopmentalTFs.loadSheepGenes(),ensDataRoot
					+"sheep/oa3.enst2ensg.txt",otLincs,
					ensDataRoot+"dummy.bed",new LocatedGeneDb(TaxonomyUniverse.getSheep()),null,null,ucscRoot+"oa3/oa3.chrom.sizes");
			outMap.put("oa3",otData);
		}
		
		if (assemblies.contains("lo1")) {
			LocatedGeneDb loLincs = AnalyzeDevelopmentalTFs.loadGarLincs();
			SpeciesData loData = new SpeciesData("lo1",AnalyzeDevelopmentalTFs.loadGarGenes(),ensDataRoot+
					 "gar/lo1.enst2ensg.txt",loLincs,
					 ensDataRoot+"dummy.bed",new LocatedGeneDb(TaxonomyUniverse.getSpottedGar()),null,null,ucscRoot+"lo1/lo1.chrom.sizes");
			outMap.put("lo1",loData);
		}
		
		if (assemblies.contains("mf1")) {
			LocatedGeneDb mfLincs = AnalyzeDevelopmentalTFs.loadFerretLincs();
			SpeciesData mfData = new SpeciesData("mf1",AnalyzeDevelopmentalTFs.loadFerretGenes(),ensDataRoot+
					 "ferret/mf1.enst2ensg.txt",mfLincs,
					 ensDataRoot+"dummy.bed",new LocatedGeneDb(TaxonomyUniverse.getFerret()),null,null,ucscRoot+"mf1/mf1.chrom.sizes");
			outMap.put("mf1",mfData);
		}
		
		if (assemblies.contains("cj3")) {
			LocatedGeneDb mfLincs = AnalyzeDevelopmentalTFs.loadMarmosetLincs();
			SpeciesData mfData = new SpeciesData("cj3",AnalyzeDevelopmentalTFs.loadMarmosetGenes(),ensDataRoot+
					 "marmoset/cj3.enst2ensg.txt",mfLincs,
					 ensDataRoot+"dummy.bed",new LocatedGeneDb(TaxonomyUniverse.getFerret()),null,null,ucscRoot+"cj3/cj3.chrom.sizes");
			outMap.put("cj3",mfData);
		}
		
		if (assemblies.contains("pa2")) {
		}
		
		if (assemblies.contains("sp4")) {
			LocatedGeneDb spLincs = AnalyzeDevelopmentalTFs.loadSeaUrchinLincs();
			SpeciesData spData = new SpeciesData("sp4",AnalyzeDevelopmentalTFs.loadSeaUrchinGenes(),ensDataRoot+
					 "seaurchin/sp4.enst2ensg.txt",spLincs,
					 ensDataRoot+"dummy.bed",new LocatedGeneDb(TaxonomyUniverse.getSeaUrchin()),null,null,ucscRoot+"sp4/sp4.chrom.sizes");
			outMap.put("sp4",spData);
		}
		
		if (assemblies.contains("lc1")) {
			LocatedGeneDb lcLincs = AnalyzeDevelopmentalTFs.loadCoelacanthLincs();
			SpeciesData lcData = new SpeciesData("lc1",AnalyzeDevelopmentalTFs.loadCoelacanthGenes(),ensDataRoot
					+"lc1.ens75.enst2ensg.txt",lcLincs,
					ensDataRoot+"dummy.bed",new LocatedGeneDb(TaxonomyUniverse.getRhesus()),null,null,ucscRoot+"lc1/lc1.chrom.sizes");
			outMap.put("lc1",lcData);
		}
		
		if (assemblies.contains("ol2")) {
			LocatedGeneDb otLincs = AnalyzeDevelopmentalTFs.loadMedakaLincs();
			SpeciesData otData = new SpeciesData("ol2",AnalyzeDevelopmentalTFs.loadMedakaGenes(),ensDataRoot
					+"medaka/ol2.ens73.enst2ensg.txt",otLincs,
					ensDataRoot+"dummy.bed",new LocatedGeneDb(TaxonomyUniverse.getMedaka()),null,null,ucscRoot+"ol2/ol2.chrom.sizes");
			outMap.put("ol2",otData);
		}
		if (assemblies.contains("xt3")) {
			LocatedGeneDb xtLincs = AnalyzeDevelopmentalTFs.loadFrogLincs();
			SpeciesData xtData = new SpeciesData("xt3",AnalyzeDevelopmentalTFs.loadFrogGenes(),ensDataRoot+
					"xenopus/xt3.ens68.enst2ensg.txt",xtLincs,
					null,IdentifyRNASeqBasedLincRNAs.loadFrogManual(),null,null,ucscRoot+"xt3/xt3.chrom.sizes");
			outMap.put("xt3",xtData);
		}
		if (assemblies.contains("md5")) {
			LocatedGeneDb mdLincs = AnalyzeDevelopmentalTFs.loadOpossumLincs();
			SpeciesData mdData = new SpeciesData("md5",AnalyzeDevelopmentalTFs.loadOpossumGenes(),ensDataRoot+
					"opossum/md5.ens80.enst2ensg.txt",mdLincs,
					null,new LocatedGeneDb(TaxonomyUniverse.getOpossum()),null,null,ucscRoot+"md5/md5.chrom.sizes");
			outMap.put("md5",mdData);
		}
		if (assemblies.contains("ac2")) {
			LocatedGeneDb acLincs = AnalyzeDevelopmentalTFs.loadLizardLincs();
			SpeciesData acData = new SpeciesData("ac2",AnalyzeDevelopmentalTFs.loadLizardGenes(),ensDataRoot
					+"lizard/ac2.ens80.enst2ensg.txt",acLincs,
					null,new LocatedGeneDb(TaxonomyUniverse.getLizard()),null,null,ucscRoot+"ac2/ac2.chrom.sizes");
				outMap.put("ac2",acData);
		}
		if (assemblies.contains("oc2")) {
			LocatedGeneDb ocLincs = AnalyzeDevelopmentalTFs.loadRabbitLincs();
			SpeciesData ocData = new SpeciesData("oc2",AnalyzeDevelopmentalTFs.loadRabbitGenes(),ensDataRoot+
					"rabbit/oc2.ens69.enst2ensg.txt",ocLincs,
					null,new LocatedGeneDb(TaxonomyUniverse.getRabbit()),null,null,ucscRoot+"oc2/oc2.chrom.sizes");
			outMap.put("oc2",ocData);
		}
		
		if (assemblies.contains("cf3")) {
			LocatedGeneDb cfLincs = AnalyzeDevelopmentalTFs.loadDogLincs();
			SpeciesData cfData = new SpeciesData("cf3",AnalyzeDevelopmentalTFs.loadDogGenes(),
					ensDataRoot+"dog/cf3.ens69.enst2ensg.txt",cfLincs,
					null,IdentifyRNASeqBasedLincRNAs.loadDogManual(),null,null,ucscRoot+"cf3/cf3.chrom.sizes");
			outMap.put("cf3",cfData);
		}

		if (assemblies.contains("ga1")) {
			LocatedGeneDb gaLincs = AnalyzeDevelopmentalTFs.loadSticklebackLincs();
			SpeciesData gaData = new SpeciesData("ga1",AnalyzeDevelopmentalTFs.loadSticklebackGenes(),
					ensDataRoot+"stickleback/ga1.ens69.enst2ensg.txt",gaLincs,
					null,IdentifyRNASeqBasedLincRNAs.loadSticklebackManual(),null,null,ucscRoot+"ga1/ga1.chrom.sizes");
			outMap.put("ga1",gaData);
		}
			
		if (assemblies.contains("gg4")) {
			LocatedGeneDb chickenLincs = AnalyzeDevelopmentalTFs.loadChickenLincs();
			SpeciesData chickenData = new SpeciesData("gg4",AnalyzeDevelopmentalTFs.loadChickenGenes(),
					ensDataRoot+"gg4.ens77.enst2ensg.txt", chickenLincs, null,AnalyzeChicken.loadManual(),null,null,ucscRoot+"gg4/gg4.chrom.sizes");
			outMap.put("gg4",chickenData);
		}
		
		if (assemblies.contains("mm9")) {
			LocatedGeneDb mouseLincs = AnalyzeDevelopmentalTFs.loadMouseLincs();
			SpeciesData mouseData = new SpeciesData("mm9",AnalyzeDevelopmentalTFs.loadMouseGenes(),
						ensDataRoot+"mm9.ens67.enst2ensg.txt",mouseLincs,
						null,IdentifyRNASeqBasedLincRNAs.loadMouseManual(),null,null,ucscRoot+"mm9.chrom.sizes");
			outMap.put("mm9",mouseData);
		}
		if (assemblies.contains("mm10")) {
			LocatedGeneDb mouseLincs = null;
			SpeciesData mouseData = new SpeciesData("mm10",LocatedGeneDb.generateFromEnsembl(TaxonomyUniverse.getMouse(),
							"/home/labs/labgroup/shared/data/mouse/mm10.ens75.txt"),
							"/home/labs/labgroup/shared/data/mouse/mm10.ens81.enst2ensg.txt",mouseLincs,
							null,IdentifyRNASeqBasedLincRNAs.loadMouseManual(),null,null,ucscRoot+"mm10/mm10.chrom.sizes");
			outMap.put("mm10",mouseData);
		}
		
		// Chromosome sizes for dr7 come from a FASTA index file rather than a chrom.sizes file,
		// and manual annotations from AnalyzeChromatinMarks.
		if (assemblies.contains("dr7")) {
			LocatedGeneDb zfLincs = AnalyzeDevelopmentalTFs.loadZebrafishLincs();
			SpeciesData  zfData = new SpeciesData("dr7",AnalyzeDevelopmentalTFs.loadZebrafishGenes(),ensDataRoot
					+"dr7.ens67.enst2ensg.txt",zfLincs,
					null,AnalyzeChromatinMarks.initLincManual(),null,null,ucscRoot+"dr7/danRer7.fa.fai");
			outMap.put("dr7",zfData);
		}
		
		// The fugu entry carries only its key, genes and transcript-to-gene path; every other
		// constructor argument is null.
		if (assemblies.contains("fr2")) {
			SpeciesData  frData = new SpeciesData("fr2",AnalyzeDevelopmentalTFs.loadFuguGenes(),ensDataRoot
					+"fr.ens67.enst2ensg.txt",null,null,
					null,null,null,null);
			outMap.put("fr2",frData);
		}
		return outMap;
	}

	/**
	 * Merges intervals keyed by start, hence sorted by start, into maximal runs, writes each
	 * non-empty run as a BED line and returns their summed length. A later interval starting at or
	 * before the current run end extends it and is flagged so it never starts its own run; the
	 * first one starting beyond the end closes the run. Example: [100,200], [150,300], [400,450]
	 * give runs [100,300] and [400,450], total 250.
	 */
	protected static long computeTotalCoverage(SortedMap<Long,long[]> intervals,String chr,BufferedWriter bw) throws IOException {
		AbstractList<Long> starts = new ArrayList<Long>(intervals.keySet());
		AbstractList<Boolean> used = new ArrayList<Boolean>(intervals.size());
		for (int i=0;i<starts.size();i++)
			used.add(false);
		Collections.fill(used, false);
		long total = 0;
		for (int i=0; i<starts.size();i++) {
			if (used.get(i))
				continue;
			
			// Cloning keeps the run extension from rewriting the arrays stored in the caller's
			// map.
			long[] myInt = intervals.get(starts.get(i)).clone();
			for (int j=i+1; j<starts.size(); j++) {
				if (intervals.get(starts.get(j))[0] <= myInt[1]) {
					myInt[1] = Math.max(myInt[1], intervals.get(starts.get(j))[1]);
					used.set(j, true);
				} else {
					break;
				}
			}
			total += (myInt[1] - myInt[0]);
			// Zero-length runs add nothing to the total and are not written.
			if (myInt[1] != myInt[0]) {
				bw.write(chr+"\t"+myInt[0]+"\t"+myInt[1]+"\n");
			}
		}
		return total;
	}

	/**
	 * For every gene of the source assembly it measures neighbour distances; genes whose
	 * identifier is in geneSet also go to the genes BED and contribute flanking intervals to the
	 * intergenic track. Per identifier, distal keeps the entry with the smallest
	 * upstream-plus-downstream sum and representatives a longer entry on each win. Then one row is
	 * written per identifier in both distal and geneSet, with distances, condor coverage per flank
	 * and processLincs statistics.
	 */
	public void operate(Set<String> geneSet,String name,String outFile,Species sourceSpecies,Map<String,String> ens2name,Map<String,String> ens2desc) throws IOException {
		// Sums above 50,000 bases only increment distalTFs for the final report; no rows are
		// filtered by it.
		long minDistThres = 50000;
		Map<String,long[]> distal = new HashMap<String,long[]>();
		Map<String,LocatedGene> representatives = new HashMap<String,LocatedGene>();
		// Loads every assembly except fugu; name must be one of the resulting keys, otherwise
		// sourceData is null and getGenes throws NullPointerException.
		Map<String,SpeciesData> speciesData = AnalyzeDevelopmentalTFs.initDatasets(true,true,false,true,true,true,true,true,true,true,true,true,true,true,true,true,true,true,true,true,true);
		Map<String,String> entrez2name = new HashMap<String,String>();
		Map<String,String> entrez2desc = new HashMap<String,String>();
		Set<String> transcriptionSeen = new HashSet<String>();
		Set<String> allLincs = new HashSet<String>();
		SpeciesData sourceData = speciesData.get(name);
		LocatedGeneDb db = sourceData.getGenes();
		
		db.getIdentifiers().contains("ENST00000389506");
		
		// Output names append the part of outFile after its last '/' to the assembly key, e.g.
		// name "gg4" and outFile "x/gg4.devRegDistal.txt" give
		// "gg4.devTFs.gg4.devRegDistal.txt.genes.bed" in the shared track directory.
		BufferedWriter bwGenes = OutputUtilities.openOutput("/home/labs/labgroup/shared/ucsctracks/"+name+".devTFs."+outFile.substring(outFile.lastIndexOf("/")+1)+".genes.bed");
		BufferedWriter bwIntergenic = OutputUtilities.openOutput("/home/labs/labgroup/shared/ucsctracks/"+name+".devTFs."+outFile.substring(outFile.lastIndexOf("/")+1)+".intergenic.bed");
		long totalIntergenic = 0;
		
		// allIntervals is rebuilt per chromosome so computeTotalCoverage only merges intervals
		// from one chromosome.
		for (String chr: db.getChrNames()) {
			SortedMap<Long,long[]> allIntervals = new TreeMap<Long, long[]>();
			System.out.println(chr);
			for (LocatedGene gene: db.getGenesByChr(chr)) {
				String ensid = gene.getIdentifier();
				// measureMinDist scans every gene on the chromosome, so this loop costs time
				// quadratic in the number of genes per chromosome.
				long[] minDist = measureMinDist(db, gene);
				if (geneSet.contains(ensid)) {
					bwGenes.write(chr+"\t"+gene.getStart()+"\t"+gene.getEnd()+"\t"+gene.getName()+"\t"+1000+"\t"+gene.getOrientation()+"\n");
						transcriptionSeen.add(ensid);
						
						// Record the intergenic blocks on both sides of the gene
						if (Math.max(minDist[0], minDist[1]) < Long.MAX_VALUE) {
							// The enclosing test passes only when both sides are finite. Example:
							// a '+' gene at 5,000 to 8,000 with distances {1,200, 400} adds
							// [3,800, 5,000] keyed 3,800 and [8,000, 8,400] keyed 8,000; for '-'
							// the two distances swap sides. An interval sharing its start with an
							// earlier one replaces it in the map.
							if (gene.getOrientation() == '+') {
								allIntervals.put(gene.getStart()-minDist[0], new long[]{gene.getStart()-minDist[0],gene.getStart()});
								allIntervals.put(gene.getEnd(), new long[]{gene.getEnd(),gene.getEnd()+minDist[1]});
							} else {
								allIntervals.put(gene.getStart()-minDist[1], new long[]{gene.getStart()-minDist[1],gene.getStart()});
								allIntervals.put(gene.getEnd(), new long[]{gene.getEnd(),gene.getEnd()+minDist[0]});
							}
						}
					}
					
				// The sum is Long.MAX_VALUE when either side has no neighbour, so such an entry
				// never beats a finite one for the same identifier, though a first-seen infinite
				// entry is still stored.
				long sumDist = Math.max(minDist[0], minDist[1]) == Long.MAX_VALUE ? Long.MAX_VALUE : minDist[0] + minDist[1];
				// Several entries can share an identifier; the smallest sum wins the distance
				// record, and on each win the representative changes only to a longer entry, so
				// distances and representative can come from different entries.
				if (!distal.containsKey(ensid) || sumDist<distal.get(ensid)[0]) {
					entrez2desc.put(ensid, ens2desc.get(ensid));
					entrez2name.put(ensid, ens2name.get(ensid));
					distal.put(ensid, new long[]{sumDist,minDist[0],minDist[1]});
					if (!representatives.containsKey(ensid) || representatives.get(ensid).getLength() < gene.getLength())
						representatives.put(ensid, gene);
				}
			}
			// Coverage is merged after all genes of the chromosome are seen and accumulated across
			// chromosomes for the final total.
			totalIntergenic += computeTotalCoverage(allIntervals,chr,bwIntergenic);
		}
		bwGenes.close();
		bwIntergenic.close();
		
		System.out.println("Total coverage is "+String.format("%,d",totalIntergenic));
		
		BufferedWriter bw = OutputUtilities.openOutput(outFile);
		bw.write("GeneID\t" +
				"Name\t" +
				"Description\t" +
				"TotalDist\t" +
				"UpstreamDist\t"+
				"DownstreamDist\t" +
				"UpstreamByDownstream\t"+
				"UpstreamConserved\t"+
				"DownstreamConserved\t"+
				"UpstreamConservedF\t"+
				"DownstreamConservedF\t"+
				"UpstreamConservedN\t"+
				"DownstreamConservedN\t"+
				"ENST\t"+
				"TotalLength\t"+
				"ExonicLength\t"+
				"Exons\t" +
				"Position\t"+
				"OverlappingLincRNAs\t" +
				"OverlappingIDs\t"+
				"AdjacentLincRNAs\t"+
				"AdjacentIDs\t" +
				"UpstreamOverlap\t"+
				"DownstreamOverlap\t"+
				"UpstreamOverlapF\t"+
				"DownstreamOverlapF");
		
		// Writes fourteen header columns for each of ten species names;
		// analyzePositionalConservation later looks up columns such as name_adjacentIDs,
		// name_upstream and name_downstream by these exact prefixes.
		String[] speNames = {"Mouse","Chicken","Zebrafish","Fugu","Tropicalis","Dog","Stickleback","Opossum","Lizard","Rabbit"};
		for (String spe: speNames) {
			bw.write("\t"+spe+"_genes");
			bw.write("\t"+spe+"_exons");
			bw.write("\t"+spe+"_intergenic");
			bw.write("\t"+spe+"_upstream");
			bw.write("\t"+spe+"_downstream");
			bw.write("\t"+spe+"_upstreamByDownstream");
			bw.write("\t"+spe+"_overlappingLincs");
			bw.write("\t"+spe+"_overlappingIDs");
			bw.write("\t"+spe+"_adjacentLincs");
			bw.write("\t"+spe+"_adjacentIDs");
			bw.write("\t"+spe+"_upstreamOverlap");
			bw.write("\t"+spe+"_downstreamOverlap");
			bw.write("\t"+spe+"_upstreamOverlapF");
			bw.write("\t"+spe+"_downstreamOverlapF");
		}
		bw.write("\tX\n");
		int distalTFs = 0;
		for (String geneid: CollectionUtil.getOverlap(distal.keySet(), geneSet)) {
			if (geneid.equals("55553")) {
				int x=1;
			}
			
			// representatives is keyed by getIdentifier, so enst equals geneid; db.getGeneByID
			// then returns whichever entry db holds for that identifier.
			String enst = representatives.get(geneid).getIdentifier();
			long minDist = distal.get(geneid)[0];
			if (minDist > minDistThres)
				distalTFs++;
			LocatedGene gene = db.getGeneByID(enst);
			// The upstream flank lies before the start for '+' genes and after the end for '-'
			// genes, with length distal[1]; computeOccupied returns {covered bases, cluster count}
			// of condor elements inside it. Example: a '+' gene starting at 10,000 with upstream
			// 2,000 examines [8,000, 10,000]. When a distance is Long.MAX_VALUE the computed value
			// is not printed.
			long[] upstreamCons = gene.getOrientation() == '+' ? 
					computeOccupied(new long[]{gene.getStart()-distal.get(geneid)[1],gene.getStart()},sourceData.getCondor().getGenesByChr(gene.getChrName()))
					: computeOccupied(new long[]{gene.getEnd(),gene.getEnd()+distal.get(geneid)[1]},sourceData.getCondor().getGenesByChr(gene.getChrName()));
			long[] downstreamCons = gene.getOrientation() == '+' ? 
					computeOccupied(new long[]{gene.getEnd(),gene.getEnd()+distal.get(geneid)[2]},sourceData.getCondor().getGenesByChr(gene.getChrName()))
					: computeOccupied(new long[]{gene.getStart()-distal.get(geneid)[2],gene.getStart()},sourceData.getCondor().getGenesByChr(gene.getChrName()));
			// allLincs gathers every overlapping or adjacent lincRNA across all rows; it is
			// written afterwards to outFile plus ".lincs.txt".
			Object[] lincStats = processLincs(speciesData.get(name), enst,db,sourceData.getLincs(),distal.get(geneid),allLincs);
			// Columns follow the header order. UpstreamByDownstream is
			// upstream/(upstream+downstream) as float, e.g. 300 and 900 give 0.25; the F columns
			// divide covered bases by flank length; any value that depends on an infinite distance
			// is left empty.
			String line = geneid+"\t"
					+ entrez2name.get(geneid)+"\t"
					+ entrez2desc.get(geneid) + "\t"
					+ (minDist < Long.MAX_VALUE ? minDist : "") + "\t" 
					+ (distal.get(geneid)[1] < Long.MAX_VALUE ? distal.get(geneid)[1] : "") +"\t"
					+ (distal.get(geneid)[2] < Long.MAX_VALUE ? distal.get(geneid)[2] : "") + "\t"
					+ (distal.get(geneid)[1] < Long.MAX_VALUE && distal.get(geneid)[2] < Long.MAX_VALUE ? 
							((float)distal.get(geneid)[1])/(distal.get(geneid)[1]+distal.get(geneid)[2]) : "")+"\t"
					+ (distal.get(geneid)[1] < Long.MAX_VALUE ? upstreamCons[0] : "") +"\t"
					+ (distal.get(geneid)[2] < Long.MAX_VALUE ? downstreamCons[0] : "") + "\t"
					+ (distal.get(geneid)[1] < Long.MAX_VALUE ? ((float)upstreamCons[0])/distal.get(geneid)[1] : "")+"\t"
					+ (distal.get(geneid)[2] < Long.MAX_VALUE ? ((float)downstreamCons[0])/distal.get(geneid)[2] : "")+"\t"
					+ (distal.get(geneid)[1] < Long.MAX_VALUE ? upstreamCons[1]: "") +"\t"
					+ (distal.get(geneid)[2] < Long.MAX_VALUE ? downstreamCons[1]: "") +"\t"
					+ enst + "\t"
					+ representatives.get(geneid).getLength() + "\t"
					+ representatives.get(geneid).getExonicLength() + "\t"
					+ representatives.get(geneid).sizeExons()+ "\t" 
					+ representatives.get(geneid).getPositionString()
					+ combine(lincStats);
			// Every row ends with a constant 1 under the trailing X column.
			bw.write(line+"\t1\n");
		}			
		bw.close();
		OutputUtilities.writeIds(allLincs, outFile+".lincs.txt");

		// Reports how many set members were found in the source genes and how many identifiers
		// exceeded the distance threshold.
		System.out.println(transcriptionSeen.size()+"/"+geneSet.size()+" transcription genes seen");
		System.out.println(distalTFs+"/"+distal.size()+" are distal genes");
	}
	
	/**
	 * Prefixes each element with a tab, so the result starts with a tab and attaches directly
	 * after the Position column; null elements print as "null".
	 */
	protected String combine(Object[] arr) {
		String outStr = "";
		for (Object s: arr) {
			outStr += "\t"+s;
		}
		return outStr;
	}
	
	/**
	 * Returns eight values: the count and " | "-joined IDs of lincRNAs overlapping the gene body,
	 * the count and IDs of lincRNAs in the flanks, covered bases of the upstream and downstream
	 * flanks, and those bases over the flank lengths. Each ID is written as lincID$$$geneID, which
	 * analyzePositionalConservation splits apart again. Coverage stays -1 when the lincRNA set has
	 * no entries on the gene's chromosome.
	 */
	protected Object[] processLincs(SpeciesData data,String enst,LocatedGeneDb db,LocatedGeneDb lincs,long[] distStats,Set<String> allLincs) {
		LocatedGene gene = db.getGeneByID(enst);
		int overlapCount = 0;
		String overlapStr = "";
		int neiCount = 0;
		String neiStr = "";
		long[] occu = new long[]{-1,-1};
		
		if (lincs.getChrNames().contains(gene.getChrName())) {
			// Distances from measureMinDist are never negative, so this test passes for every gene
			// that reaches processLincs from operate.
			if (distStats[1] >= 0 && distStats[2] >= 0) {
				// fromStart is the flank before the start coordinate and fromEnd the one after the
				// end: upstream and downstream for '+' genes, the reverse for '-'.
				long fromStart = gene.getOrientation() == '+' ? distStats[1] : distStats[2];
				long fromEnd = gene.getOrientation() == '+' ? distStats[2] : distStats[1];
				// TreeSet orders LocatedGene objects, so two lincRNAs that compare as equal are
				// kept only once for coverage.
				SortedSet<LocatedGene> upStreamLincs = new TreeSet<LocatedGene>();
				SortedSet<LocatedGene> downStreamLincs = new TreeSet<LocatedGene>();
			
				for (LocatedGene linc: lincs.getGenesByChr(gene.getChrName())) {
						// Body overlap is tested first, so a lincRNA overlapping the gene is never
						// also counted as adjacent.
						if (gene.getOverlap(linc.getPosition()) > 0) {
							if (!overlapStr.isEmpty())
								overlapStr += " | ";
							overlapStr += linc.getIdentifier()+"$$$"+gene.getIdentifier();
							overlapCount++;
							if (allLincs != null)
								allLincs.add(linc.getIdentifier());
						} else if (linc.getOverlap(gene.getStart()-fromStart, gene.getEnd()+fromEnd) > 0) {
						if (!neiStr.isEmpty())
							neiStr += " | ";
						neiStr+=linc.getIdentifier()+"$$$"+gene.getIdentifier();
						neiCount++;
						// The side is found by coordinate and then mapped to strand: for '-' genes
						// the region before the start is downstream.
						if (linc.getOverlap(gene.getStart()-fromStart, gene.getStart()) > 0) {
							if (gene.getOrientation() == '+')
								upStreamLincs.add(linc);
								else
									downStreamLincs.add(linc);
						}
						if (linc.getOverlap(gene.getEnd(), gene.getEnd()+fromEnd) > 0) {
							if (gene.getOrientation() == '+')
									downStreamLincs.add(linc);
						else
									upStreamLincs.add(linc);
						}
						
						if (allLincs != null)
							allLincs.add(linc.getIdentifier());
						
					}
				}
				// occu[0] always ends up holding upstream coverage and occu[1] downstream
				// coverage, whatever the strand.
				if (gene.getOrientation() == '+') {
						occu[0] = computeOccupied(new long[]{gene.getStart()-fromStart, gene.getStart()}, upStreamLincs)[0];
						occu[1] = computeOccupied(new long[]{gene.getEnd(), gene.getEnd()+fromEnd}, downStreamLincs)[0];
				} else {
						occu[1] = computeOccupied(new long[]{gene.getStart()-fromStart, gene.getStart()}, downStreamLincs)[0];
						occu[0] = computeOccupied(new long[]{gene.getEnd(), gene.getEnd()+fromEnd}, upStreamLincs)[0];
				}
			}
		}
		// The ratios divide by the long distances in float arithmetic, so a zero distance yields
		// NaN or infinity in the output.
		return new Object[]{overlapCount,overlapStr,neiCount,neiStr,occu[0],occu[1],(float)occu[0]/distStats[1],(float)occu[1]/distStats[2]};
	}
	
	/**
	 * Elements overlapping region are grouped into clusters: an element joins every existing
	 * cluster holding a member it overlaps, since the inner break only ends the scan of that one
	 * cluster, or starts a new cluster. Each cluster's span is clipped to region and the spans are
	 * summed. Example: region [0,1000] with elements [100,300] and [250,500] gives one cluster
	 * spanning [100,500], so the result is {400, 1}.
	 */
	protected long[] computeOccupied(long[] region,SortedSet<LocatedGene> set) {
		AbstractList<Set<long[]>> clusters = new ArrayList<Set<long[]>>();
		for (LocatedGene gene: set) {
			if (gene.getOverlap(region[0],region[1]) == 0)
				continue;
			boolean matched = false;
			long[] newRegion = new long[]{gene.getStart(),gene.getEnd()};
			for (Set<long[]> cluster: clusters) {
				for (long[] member: cluster) {
					if (gene.getOverlap(member[0],member[1]) > 0) {
						cluster.add(newRegion);
						matched = true;
						break;
					}
				}
			}
			if (!matched) {
				Set<long[]> newCluster = new HashSet<long[]>();
				newCluster.add(newRegion);
				clusters.add(newCluster);
			}
		}
		long occuLength = 0;
		int nClusters = 0;
		for (Set<long[]> cluster: clusters) {
			long start = Long.MAX_VALUE;
			long end = 0;
			for (long[] member: cluster) {
				// Clipping inside the loop gives the same span as clipping once at the end,
				// because the region bounds are fixed.
				start = Math.max(region[0], Math.min(start,member[0]));
				end = Math.min(region[1], Math.max(end,member[1]));
				
				if (start > end) {
					int x = 4;
				}
			}
			// Only clusters with a non-empty clipped span are counted in nClusters.
			if (end != start)
				nClusters++;
			occuLength += (end-start);
		}
		
		return new long[]{occuLength,nClusters};
	}
	
	/**
	 * Binned variant over the index from readConservedSegments: it scans bins region[0]/10000
	 * through region[1]/10000, keeps segments touching region, and clusters and sums them like the
	 * other overload, returning only the length. A segment stored in several scanned bins is the
	 * same array each time, so it matches its own cluster and the HashSet, comparing arrays by
	 * identity, does not add it again.
	 */
	protected long[] computeOccupied(long[] region,Map<Long,AbstractList<long[]>> set) {
		AbstractList<Set<long[]>> clusters = new ArrayList<Set<long[]>>();
		for (long bin = region[0]/10000; bin <= region[1]/10000; bin++) {
			if (set.containsKey(bin)) {
				for (long[] newRegion: set.get(bin)) {
					boolean matched = false;
				
					// Comparisons are inclusive, so a segment ending exactly at region[0] still
					// counts as touching.
					if (newRegion[1] < region[0] || newRegion[0] > region[1])
						continue;
				
					for (Set<long[]> cluster: clusters) {
						for (long[] member: cluster) {
							if (newRegion[1] < member[0] || newRegion[0] > member[1])
								continue;
							cluster.add(newRegion);
							matched = true;
							break;
						}
					}
					if (!matched) {
						Set<long[]> newCluster = new HashSet<long[]>();
						newCluster.add(newRegion);
						clusters.add(newCluster);
					}
				}
			}
		}
		long occuLength = 0;
		for (Set<long[]> cluster: clusters) {
			long start = Long.MAX_VALUE;
			long end = 0;
			for (long[] member: cluster) {
				start = Math.max(region[0], Math.min(start,member[0]));
				end = Math.min(region[1], Math.max(end,member[1]));
			}
			if (end < start) {
				int xx=1;
			}
			occuLength += (end-start);
		}
		
		return new long[]{occuLength};
	}

	protected String processHomologs(String s,SpeciesData data,Species species) {
		throw new Error("Unresolved compilation problems: \n\tThe method getHomologs(Species) is undefined for the type SpeciesData\n\tThe method getHomologs(Species) is undefined for the type SpeciesData\n\tThe method getHomologs(Species) is undefined for the type SpeciesData\n");
	}
	
	/**
	 * Runs the combiner on four fixed per-species matching tables relative to the working
	 * directory.
	 */
	public void combineConservationFiles() throws IOException {
		combineConservationFiles(new String[]{"lincs/tf_matching_mouse.txt","lincs/tf_matching_chicken.txt",
				"lincs/tf_matching_xenopus.txt","lincs/tf_matching_zebrafish.txt"});
	}
	
	/**
	 * For each input table, rows whose Status is "Separated" are skipped and the rest are counted
	 * per (Gene, Linc1) pair; then one line per pair seen in any file lists the count from each
	 * file in input order, 0 where absent. Example: two rows for (G, L) in the first file only
	 * give "G, L, 2, 0, 0, 0". Raw Map types and casts are why unchecked warnings are suppressed.
	 */
	@SuppressWarnings("unchecked")
	public void combineConservationFiles(String[] filenames) throws IOException {
		Map[] rowMaps = new Map[filenames.length];
		Map<String,Set<String>> allMatches = new HashMap<String,Set<String>>();
		for (int i=0;i<rowMaps.length;i++) {
			rowMaps[i] = new TreeMap();
			String[][] table = OutputUtilities.readStringTable(filenames[i], true);
			// Column positions are looked up by name from getLatestTableHeader after each
			// readStringTable call; a missing column gives index -1 and an
			// ArrayIndexOutOfBoundsException.
			List<String> headers = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
			for (String[] row: table) {
				if (row[headers.indexOf("Status")].equals("Separated"))
					continue;
				String gene = row[headers.indexOf("Gene")];
				String linc = row[headers.indexOf("Linc1")];
				if (!rowMaps[i].containsKey(gene))
					rowMaps[i].put(gene, new TreeMap());
				if (!((TreeMap<String, List<String[]>>)rowMaps[i].get(gene)).containsKey(linc))
					((TreeMap<String, List<String[]>>)rowMaps[i].get(gene)).put(linc, new ArrayList<String[]>());
				((AbstractList<String[]>)((TreeMap<String, List<String[]>>)rowMaps[i].get(gene)).get(linc)).add(row);
				// allMatches is the union of pairs across files and drives the output loop, so a
				// pair present in one file still gets a count column for every file.
				CollectionUtil.addToMultiMap(gene, linc, allMatches);
			}
		}
		BufferedWriter bw = OutputUtilities.openOutput("lincs/tf_matching_combined.txt");
		for (String gene: allMatches.keySet()) {
			for (String linc: allMatches.get(gene)) {
				bw.write(gene+"\t"+linc);
				for (int i=0;i<rowMaps.length;i++) {
					if (rowMaps[i].containsKey(gene) && ((Map<String,List<String[]>>)rowMaps[i].get(gene)).containsKey(linc))
						bw.write("\t"+((Map<String,List<String[]>>)rowMaps[i].get(gene)).get(linc).size());
					else
						bw.write("\t0");
				}
				bw.write("\n");
			}
		}
		bw.close();
	}

	
	public void analyzePositionalConservation() throws IOException {
		throw new Error("Unresolved compilation problems: \n\tType mismatch: cannot convert from Map<String,SpeciesData> to Map<Integer,SpeciesData>\n\tdb cannot be resolved to a variable\n\tdb cannot be resolved to a variable\n\tdb cannot be resolved to a variable\n\tdb cannot be resolved to a variable\n\tdb cannot be resolved to a variable\n\tdb cannot be resolved to a variable\n\tdb cannot be resolved to a variable\n\tdb cannot be resolved to a variable\n\tdb cannot be resolved to a variable\n");
	}
	
	/**
	 * Reads tables written by operate and pairs each adjacent source lincRNA with each adjacent
	 * lincRNA listed for every other species. Each pair is labelled by condor elements inside the
	 * gene's extended bounds in both species: "OK" when a condor is present on both sides and none
	 * switches sides, "Separated" when one does, "Overlapping" when a shared condor overlaps both
	 * lincRNAs, else "No condors". Totals per label and same-strand shares are printed at the end.
	 */
	public void analyzePositionalConservation(Species sourceSpec,String outFile,String[] filenames,Map<Integer,SpeciesData> speciesData,
			LocatedGeneDb db,LocatedGeneDb lincs,LocatedGeneDb conderDB,int[] oSpecs,String[] oNames,Map<String,Set<String>> map2isoforms) throws IOException {
		int allOK = 0;
		int allSeparated = 0;
		int allOverlapping = 0;
		int allNoCondor = 0;
		int okSameStrand = 0;
		int separatedSameStrand = 0;
		int overlappingSameStrand = 0;
		int noCondorSameStrand = 0;
		Set<String> genesPresent = new HashSet<String>();
		Set<String> genesOK = new HashSet<String>();
		Set<String> genesSeparated = new HashSet<String>();
		Set<String> genesOverlapping = new HashSet<String>();
		Set<String> genesNoCondor = new HashSet<String>();
		SpeciesData mainData = speciesData.get(sourceSpec);
		Map<String,Set<String>> seenPairs = new HashMap<String,Set<String>>();
		Map<String,AbstractList<LocatedGene[]>> seenReported = new HashMap<String,AbstractList<LocatedGene[]>>();
		
		BufferedWriter bw = OutputUtilities.openOutput(outFile);
	
		bw.write("Gene\tStatus\tSameStrand\tLincs1\tLincs2\tLinc1\tLinc2\tManual1\tManual2\tCo-expression\tLincCat1\tLincCat2\tExons1\tExons2\tLength1\tLength2\tExonicLength1\tExonicLength2\tPresentCondor1\tPresentCondor2\tOverlapping1\tOverlapping2\t");
		bw.write("\n");
		for (String filename: filenames) {
			String[][] table = OutputUtilities.readStringTable(filename, true);
			String header = OutputUtilities.getLatestTableHeader();
			List<String> headers = Arrays.asList(header.split("\t"));
			for (String[] row: table) {
				// Rows whose source gene has no adjacent lincRNAs are skipped before any species
				// is considered.
				if (row[headers.indexOf("AdjacentIDs")].equals(""))
					continue;
				
				LocatedGene gene = db.getGeneByID(row[headers.indexOf("ENST")]);
				AbstractList<LocatedGene> myLincs = new ArrayList<LocatedGene>();
				for (String lincToken: row[headers.indexOf("AdjacentIDs")].split(" \\| ")) {
					// Tokens look like lincID$$$geneID; splitting on a single '$' and taking
					// element 0 yields the lincRNA ID.
					String lincID = lincToken.split("\\$")[0];
					LocatedGene linc = lincs.getGeneByID(lincID);
					myLincs.add(linc);
				}

				for (int ind=0;ind<oSpecs.length;ind++) {

					String specName = oNames[ind];
					SpeciesData oData = speciesData.get(oSpecs[ind]);
					// Species columns are found by the oNames[ind] prefix, so oNames must match
					// the prefixes written in the table header; speciesData is looked up by the
					// parallel oSpecs entry.
					if (row[headers.indexOf(specName+"_adjacentLincs")].equals(""))
						continue;
					
					AbstractList<LocatedGene> otherLincs = new ArrayList<LocatedGene>();
					AbstractList<LocatedGene> otherGenes = new ArrayList<LocatedGene>();
					for (String lincToken: row[headers.indexOf(specName+"_adjacentIDs")].split(" \\| ")) {
						String lincID = lincToken.split("\\$")[0];
						if (lincID.equals(""))
							continue;
						LocatedGene linc = oData.getLincs().getGeneByID(lincID);
						if (linc == null) {
							System.err.println("Missing other linc "+lincID);
							continue;
						}
						otherLincs.add(linc);
						// The gene half of each token, after "$$$", is looked up in the other
						// species' gene database and kept parallel to otherLincs by index.
						otherGenes.add(oData.getGenes().getGeneByID(lincToken.split("\\$\\$\\$")[1]));
					}
					
					Set<LocatedGene> myCondor = conderDB.getGenesByChr(gene.getChrName());
					// Empty distance cells mark infinite distances; such rows are skipped for
					// every species index.
					if (row[headers.indexOf("UpstreamDist")].equals("") || row[headers.indexOf("DownstreamDist")].equals(""))
						continue;
					
					long upstreamDist = Long.parseLong(row[headers.indexOf("UpstreamDist")]);
					long downstreamDist = Long.parseLong(row[headers.indexOf("DownstreamDist")]);
					
						
					// bounds extends the gene by its flank distances, swapping sides for '-'
					// genes, e.g. a '+' gene at 10,000 to 12,000 with upstream 3,000 and
					// downstream 1,000 gives 7,000 to 13,000.
					GenePositionInfo bounds = gene.getOrientation() == '+' ? new GenePositionInfo(gene.getChrName(), 
							gene.getStart()-upstreamDist, gene.getEnd() + downstreamDist, '+') 
							: new GenePositionInfo(gene.getChrName(), 
									gene.getStart()-downstreamDist, gene.getEnd() + upstreamDist, '-');
					for (LocatedGene myLinc: myLincs) {
						boolean sense = myLinc.getOrientation() == gene.getOrientation();
						String myLincCat = getLincCategory(myLinc, gene,db,map2isoforms);
						if (myLinc.getIdentifier().equals("TCONS_00010743")) {
							int xy=1;
						}
						Set<String> presentCondors = new TreeSet<String>();
						Set<String> upstreamCondors = new TreeSet<String>();
						Set<String> overlappingCondors = new TreeSet<String>();
						Set<String> downstreamCondors = new TreeSet<String>();
						// A condor inside bounds is placed in one side set: overlapping the
						// lincRNA first, else upstream when between the upstream bound and the
						// lincRNA, else downstream when between the lincRNA and the downstream
						// bound. Upstream and downstream follow the gene's strand, not the
						// lincRNA's.
						for (LocatedGene condor: myCondor) {
							if (condor.getOverlap(bounds.getStart(), bounds.getEnd()) > 0) {
								presentCondors.add(condor.getIdentifier());
								
								if (condor.getOverlap(myLinc.getPosition()) > 0)
									overlappingCondors.add(condor.getIdentifier());
								
								else if (condor.getOverlap(gene.getOrientation() == '+' ? bounds.getStart() : myLinc.getEnd(), 
										gene.getOrientation() == '+' ? myLinc.getStart() : bounds.getEnd()) > 0)
									upstreamCondors.add(condor.getIdentifier());
								
								else if (condor.getOverlap(gene.getOrientation() == '-' ? bounds.getStart() : myLinc.getEnd(), 
										gene.getOrientation() == '-' ? myLinc.getStart() : bounds.getEnd()) > 0)
									downstreamCondors.add(condor.getIdentifier());
							}
						}
						
						for (int otherInd=0;otherInd<otherLincs.size();otherInd++) {
							LocatedGene otherLinc = otherLincs.get(otherInd);
							
							// seenPairs holds ordered (source lincRNA, other lincRNA) ID pairs, so
							// a pairing met again through another row is processed only once.
							if (seenPairs.containsKey(myLinc.getIdentifier()) && seenPairs.get(myLinc.getIdentifier()).contains(otherLinc.getIdentifier()))
									continue;
								else
									CollectionUtil.addToMultiMap(myLinc.getIdentifier(), otherLinc.getIdentifier(), seenPairs);
							
							LocatedGene otherGene = otherGenes.get(otherInd);
							boolean otherSense = otherLinc.getOrientation() == otherGene.getOrientation(); 
							String otherLincCat = getLincCategory(otherLinc, otherGene,db,map2isoforms);
							// Other-species distances are parsed as floats and truncated to long
							// before building otherBounds.
							long otherUpstreamDist = (long)Float.parseFloat(row[headers.indexOf(specName + "_upstream")]);
							long otherDownstreamDist = (long)Float.parseFloat(row[headers.indexOf(specName + "_downstream")]);
							GenePositionInfo otherBounds = otherGene.getOrientation() == '+' ? new GenePositionInfo(otherGene.getChrName(), 
									otherGene.getStart()-otherUpstreamDist, otherGene.getEnd() + otherDownstreamDist, '+') 
									: new GenePositionInfo(otherGene.getChrName(), 
											otherGene.getStart()-otherDownstreamDist, otherGene.getEnd() + otherUpstreamDist, '-');
							Set<String> otherPresentCondors = new TreeSet<String>();
							Set<String> otherUpstreamCondors = new TreeSet<String>();
							Set<String> otherOverlappingCondors = new TreeSet<String>();
							Set<String> otherDownstreamCondors = new TreeSet<String>();
							
							// Without condor data for that chromosome in the other species, all
							// its sets stay empty and the pair can only be labelled "No condors".
							if (oData.getCondor().getChrNames().contains(otherLinc.getChrName())) {
								Set<LocatedGene> otherCondors = oData.getCondor().getGenesByChr(otherLinc.getChrName());
								for (LocatedGene otherConder: otherCondors) {
										if (otherConder.getOverlap(otherBounds.getStart(), otherBounds.getEnd()) > 0) {
											otherPresentCondors.add(otherConder.getIdentifier());
											
											if (otherConder.getOverlap(otherLinc.getPosition()) > 0)
												otherOverlappingCondors.add(otherConder.getIdentifier());
											
											else if (otherConder.getOverlap(otherGene.getOrientation() == '+' ? otherBounds.getStart() : otherLinc.getEnd(), 
													otherGene.getOrientation() == '+' ? otherLinc.getStart() : otherBounds.getEnd()) > 0)
												otherUpstreamCondors.add(otherConder.getIdentifier());
											
											else if (otherConder.getOverlap(otherGene.getOrientation() == '-' ? otherBounds.getStart() : otherLinc.getEnd(), 
													otherGene.getOrientation() == '-' ? otherLinc.getStart() : otherBounds.getEnd()) > 0)
												otherDownstreamCondors.add(otherConder.getIdentifier());
										}
									}
								}
							
							String cat = "No condors";
							// wrong1 and wrong2 collect condors lying on opposite sides in the two
							// species; either being non-empty turns a present pair into
							// "Separated".
							Set<String> wrong1 = CollectionUtil.getOverlap(downstreamCondors,otherUpstreamCondors);
							Set<String> wrong2 = CollectionUtil.getOverlap(otherDownstreamCondors,upstreamCondors);
							Set<String> commonOverlapping = CollectionUtil.getOverlap(overlappingCondors, otherOverlappingCondors);
							
							if (CollectionUtil.sizeOverlap(presentCondors, otherPresentCondors) > 0) {
								cat = "OK";
								genesPresent.add(row[0]);
								if (wrong1.isEmpty() && wrong2.isEmpty()) {
									genesOK.add(row[0]);
									allOK++;
									if (sense == otherSense)
										okSameStrand++;
								} else {
									cat = "Separated";
									genesSeparated.add(row[0]);
									allSeparated++;
									if (sense == otherSense)
										separatedSameStrand++;
								}
								
								
								// "Overlapping" replaces the label written for the pair, but the
								// pair has already been counted under OK or Separated as well.
								if (!commonOverlapping.isEmpty()) {
									genesOverlapping.add(row[0]);
									cat="Overlapping";
									allOverlapping++;
									if (sense == otherSense)
										overlappingSameStrand++;
								}
							} else {
								genesNoCondor.add(row[0]);
								allNoCondor++;
								if (sense == otherSense)
									noCondorSameStrand++;
							}
							
							// The condor summary doubles as the key of seenReported; a later pair
							// with the same summary whose lincRNAs overlap the exons of an already
							// reported pair is not written again.
							String reportedLine = CollectionUtil.sizeOverlap(presentCondors, otherPresentCondors)
										+ "\t"+overlappingCondors
										+"\t"+otherOverlappingCondors
										+"\t"+commonOverlapping
										+"\t"+upstreamCondors
										+"\t"+otherUpstreamCondors
										+"\t"+CollectionUtil.getOverlap(upstreamCondors,otherUpstreamCondors)
										+"\t"+downstreamCondors
										+"\t"+otherDownstreamCondors
										+"\t"+CollectionUtil.getOverlap(downstreamCondors,otherDownstreamCondors)
										+"\t"+wrong1+"\t"+wrong2+"\t";
							boolean newLine = true;
							if (seenReported.containsKey(reportedLine)) {
								for (LocatedGene[] reportedPair: seenReported.get(reportedLine)) {
									if (reportedPair[0].getExonOverlap(myLinc) > 0 && reportedPair[1].getExonOverlap(otherLinc) > 0)
										newLine = false;
								}
							} else {
								seenReported.put(reportedLine, new ArrayList<LocatedGene[]>());
							}
							
							if (newLine) {
								seenReported.get(reportedLine).add(new LocatedGene[]{myLinc,otherLinc});
								// Co-expression is measured only in the other species, between its
								// gene and its lincRNA; NaN is written as an empty cell.
								float coExp = processCoExpression(oData, otherGene.getIdentifier(), otherLinc.getIdentifier());
								bw.write(
										row[1]+
										"\t"+cat
										+"\t"+(sense == otherSense)
										+"\t"+myLincs.size()
										+"\t"+otherLincs.size()
										+"\t"+myLinc
										+"\t"+otherLinc
										+"\t"+AnalyzeChromatinMarks.getManualAnnot(myLinc.getPosition(), speciesData.get(sourceSpec.getTaxaID()).getManual())
										+"\t"+AnalyzeChromatinMarks.getManualAnnot(otherLinc.getPosition(), oData.getManual())
										+"\t"+(Float.isNaN(coExp) ? "" : coExp)
										+"\t"+myLincCat
										+"\t"+otherLincCat
										+"\t"+myLinc.sizeExons()
										+"\t"+otherLinc.sizeExons()
										+"\t"+myLinc.getLength()
										+"\t"+otherLinc.getLength()
										+"\t"+myLinc.getExonicLength()
										+"\t"+otherLinc.getExonicLength()
										+"\t"+presentCondors+"\t"
										+otherPresentCondors
										+"\t"
										+reportedLine+"\n");
							}
						}
					}
				}
			}
		}
		bw.close();
		
		// Genes with any OK pair are removed from the separated set, so its size counts genes
		// whose present pairs were all separated.
		genesSeparated.removeAll(genesOK);
		
		System.out.println(genesNoCondor.size() + " genes have no Condor elements");
		// Each percentage divides by its category total in float arithmetic, so an empty category
		// prints NaN.
		System.out.println(allNoCondor+" conserved lincRNAs next to them "+String.format("%3.2f", 100.0F*noCondorSameStrand/allNoCondor)
				+"% same strand");
		System.out.println(genesPresent.size() + " genes have Condor elements");
		System.out.println(allOK+" are OK around "+genesOK.size()+" "+String.format("%3.2f", 100.0F*okSameStrand/allOK)
				+"% same strand");
		System.out.println(allSeparated+" are separated around "+genesSeparated.size()+" "+String.format("%3.2f", 100.0F*separatedSameStrand/allSeparated)
				+"% same strand");
		System.out.println(allOverlapping+" are overlapping around "+genesOverlapping.size()+" "+String.format("%3.2f", 100.0F*overlappingSameStrand/allOverlapping)
				+"% same strand");
	}
	
	/**
	 * Tests the main gene and its isoforms, those of otherIsoforms found in db, against the
	 * lincRNA. Opposite strands with 5' ends under 1,000 apart give "Divergent", with 3' ends
	 * under 1,000 apart "Covergent"; a body overlap over 500 with exon overlap gives
	 * "Overlapping"; each of these stops the scan. Overlap over 500 without exon overlap sets
	 * "IntronOverlapping" but continues, so a later gene can replace it. Example: opposite strands
	 * with 5' ends 400 apart give "Divergent". No match returns "".
	 */
	public String getLincCategory(LocatedGene linc,LocatedGene mainGene,LocatedGeneDb db,Map<String,Set<String>> otherIsoforms) {
		String outLincCat = "";
		
		Set<LocatedGene> genesToTest = new HashSet<LocatedGene>();
		genesToTest.add(mainGene);
		if (otherIsoforms.containsKey(mainGene.getIdentifier()))
			for (String isoform: otherIsoforms.get(mainGene.getIdentifier())) {
				if (db.getGeneByID(isoform) != null)
					genesToTest.add(db.getGeneByID(isoform));
			}
		for (LocatedGene gene: genesToTest) {
			if ((linc.getOrientation() != gene.getOrientation()) && Math.abs(linc.get5End() - gene.get5End()) < 1000) {
				outLincCat = "Divergent";
				break;
			}
			if ((linc.getOrientation() != gene.getOrientation()) && Math.abs(linc.get3End() - gene.get3End()) < 1000) {
				outLincCat = "Covergent";
				break;
			}
			if (gene.getPosition().getOverlap(linc.getPosition()) > 500 && gene.getExonOverlap(linc) == 0) {
				outLincCat = "IntronOverlapping";
				continue;
			}
			if (gene.getPosition().getOverlap(linc.getPosition()) > 500 && gene.getExonOverlap(linc) > 0) {
				outLincCat = "Overlapping";
				break;
			}
		}
		
		return outLincCat;
	}

	/**
	 * When enst has mapped expression IDs, returns the element-wise sum of their rows, skipping
	 * IDs without a probe index; if none resolve, the result is all zeros. Example: rows {1,2} and
	 * {3,0} give {4,2}. Otherwise, if enst is itself a probe ID its row is returned, else null.
	 */
	protected float[] fetchExpProfile(ExtendedDataMatrix expData,String enst,Map<String,Set<String>> gene2expIDs) {
		if (gene2expIDs.containsKey(enst)) {
				float[] expProf = new float[expData.sizeConditions()];
				for (String expID: gene2expIDs.get(enst)) {
					int probeInd = expData.getProbeIndex(expID);
					if (probeInd == -1)
							continue;
						float[] transProf = expData.getDataRow(probeInd);
						for (int k=0;k<expProf.length;k++)
							expProf[k] += transProf[k];
				}
				return expProf;
			}
			else if (expData.getProbeIdsSet().contains(enst)) {
				return expData.getDataRow(expData.getProbeIndex(enst));
		}
		return null;
	}

	/**
	 * Returns NaN unless expression data exists, the gene has mapped IDs and the lincRNA ID
	 * resolves. The lincRNA ID is the text before the first ':' and after the last '|', e.g.
	 * "x|y|z:rest" gives "z". Correlation is computed only when both profiles are non-null with a
	 * positive maximum, so all-zero sums from unresolved probes give NaN.
	 */
	protected float processCoExpression(SpeciesData data, String enst, String linc) {
		if (data.getExpData() == null || !data.getGene2expID().containsKey(enst))
			return Float.NaN;
		
		String[] lincToks = linc.split(":")[0].split("\\|");
		String lincID = lincToks[lincToks.length-1];
		if (!data.getGene2expID().containsKey(lincID) && !data.getExpData().getProbeIds().contains(lincID))
			return Float.NaN;
		
		float[] profGene = fetchExpProfile(data.getExpData(), enst, data.getGene2expID());
		float[] profLinc = fetchExpProfile(data.getExpData(), lincID, data.getGene2expID());
		if (profGene != null && profLinc != null && VecCalc.getMax(profGene) > 0 && VecCalc.getMax(profLinc) > 0)
				return  VecCalc.calcCorrelationCoefficient(profGene, profLinc);
			else
				return Float.NaN;

		}

	/**
	 * The first argument picks the action: "compute" runs the four-set operate for the assembly
	 * key in the second argument, while "shark" and "rhesus" build the binaries their loaders
	 * read. Missing or unknown commands do nothing; "compute" without a second argument throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static final void main(String[] args) throws IOException {
		AnalyzeDevelopmentalTFs script = new AnalyzeDevelopmentalTFs();
		if (args.length > 0) {
			if (args[0].equals("compute"))
				script.operate(getSpeciesByKey(args[1]),args[1]);
			if (args[0].equals("shark"))
				script.processSharkGenes();
			if (args[0].equals("rhesus"))
				script.processRhesusGenes();
		}
	}

}
