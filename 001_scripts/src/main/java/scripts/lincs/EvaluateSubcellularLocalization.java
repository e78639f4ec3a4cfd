package scripts.lincs;

import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.algo.MatrixCollapsor;
import edu.mitetix.compbio.expression.algo.MissingValueEstimator;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.geneorder.GenePositionInfo;
import edu.mitetix.compbio.math.ListCalc;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.tracks.WigExtractor;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.Strings;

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
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import scripts.ScriptBase;
import scripts.mirna.cons.AnalyzeTissueConservation;

/**
 * A class for processing/analyzing the subcellular localization data for
 * human lncRNAs
 * 
 */
public class EvaluateSubcellularLocalization extends ScriptBase {

	/**
	 * An enum containing possible subsets of genes
	 * 
	 */
	enum GeneSubset {
		/**
		 * Used by collapseByGene to choose which genes enter the expression ranking.
		 */
		ALL,
		MULTI_EXON,
		RNA
	}

	/**
	 * Extract the list of exons from its string representation.
	 * Does not perform any checks.
	 * 
	 * @param exonsStr the exon list, with exons separated by "), (" and coordinates by ", "
	 * @return the corresponding list of exons
	 */
	public static AbstractList<long[]> parseExons(String exonsStr) {
		ArrayList<long[]> exons = new ArrayList<long[]>();
		// Trim the two enclosing characters on each side
		String[] exonStrs = exonsStr.substring(2, exonsStr.length() - 2).split("\\), \\(");
		for (String exonStr : exonStrs) {
			long start = Long.parseLong(exonStr.split(", ")[0]);
			long end = Long.parseLong(exonStr.split(", ")[1]); 
			exons.add(new long[] {start, end});
		}
		return exons;
			
	} // public static AbstractList<long[]> parseExons(String exonsStr)
	
	
	
	/**
	 * Generate a table with basic info for each of the lincRNAs used
	 * 
	 * @throws IOException
	 */
	public void buildLincTable() throws IOException {
		Species species = TaxonomyUniverse.getHuman();
		String[][] lincTable = OutputUtilities.readStringTable("W:\\labuser\\reports\\human.lincs.exonAnnot.txt", true);
		LocatedGeneDb db = new LocatedGeneDb(species);
		for (String[] row : lincTable) {
			String id = row[0];
			// The strand is the first character of the third column.
			GenePositionInfo pos = new GenePositionInfo(row[1], row[2].charAt(0));
			AbstractList<long[]> exons = parseExons(row[3]);
			String name = row[7];
			String desc = row[8];
			db.addGene(pos.getChromosome(), id, pos.getStart(), pos.getEnd(), pos.getOrientation(), name, desc,
						-1, -1, exons, new HashMap<String, String>());
		}
		db.writeTabDelimited("lincs/hg18.exonAnnot.txt");
	} // public void buildLincTable()
	
	
	
	/**
	 * A method that generates an annotation table for all the different refseq
	 * genes
	 * 
	 * @throws IOException
	 */
	public void buildGeneTable() throws IOException {
		Species species = TaxonomyUniverse.getHuman();
		LocatedGeneDb db = LocatedGeneDb.generateDb(species, "W:\\labuser\\annotations\\refseq_genes.txt");
		buildTableForDB(db, "lincs/loc.txt");
	} // public void buildGeneTable()
	
	
	/**
	 * This method takes a (e.g. lincRNA) gene database and an output filename
	 * It then generates a report for each of the gene's exons and introns 
	 * 
	 * @param db
	 * @param filename
	 * @throws IOException
	 */
	public void buildTableForDB(LocatedGeneDb db, String filename) throws IOException {
		SortedSet<GenePositionInfo> exons = new TreeSet<GenePositionInfo>();
		SortedSet<GenePositionInfo> introns = new TreeSet<GenePositionInfo>();
		Map<String, SortedMap<GenePositionInfo, String>> coords = new HashMap<String, SortedMap<GenePositionInfo,String>>();
		for (String chr : db.getChrNames()) {
			long prevEnd = -1;
			Set<LocatedGene> myGenes = db.getGenesByChr(chr);
			for (LocatedGene gene : myGenes){
				// Every chromosome gets a map, even if all its genes are skipped.
				if (!coords.containsKey(chr)) coords.put(chr, new TreeMap<GenePositionInfo, String>());
				// Genes starting before the end of the last processed gene on the chromosome are
				// skipped so that overlapping regions are not labelled twice. This only holds if
				// genes are iterated by start position.
				if (gene.getStart() < prevEnd) continue;
				int exonCount = gene.getExons().size();
				for (int i = 0; i < exonCount; ++i) {
					GenePositionInfo exonPos = new GenePositionInfo(gene.getChrName(),
																	gene.getExons().get(i)[0], gene.getExons().get(i)[1],
																	gene.getOrientation()); 
					exons.add(exonPos);
					// Labels have the form "ID:|exonN", with exons numbered from 0. collapseByGene
					// later parses this format by cutting at "on" and "|".
					coords.get(chr).put(exonPos, gene.getIdentifier() + ":|exon" + i); 
					if (i > 0) { // add intron
						// Intron i spans from the end of exon i-1 to the start of exon i, so it
						// shares its number with the exon that follows it. This assumes exons are
						// listed in increasing coordinate order.
						GenePositionInfo intronPos = new GenePositionInfo(gene.getChrName(),
																		gene.getExons().get(i - 1)[1], gene.getExons().get(i)[0],
																		gene.getOrientation());
						introns.add(intronPos); 
						coords.get(chr).put(intronPos, gene.getIdentifier() + ":|intron" + i);
					}
				} // for (i = ...)
				prevEnd = gene.getEnd();
			} // for (gene : mygenes)
		} // for (chr : db.getChrNames())
		System.out.println(exons.size() + " and " + introns.size() + " introns loaded");
		
		
		String[] cellTypes = "Gm12878,K562".split(",");
		String[] subTypes = "CellTotal,CytosolLongnonpolya,CytosolLongpolya,NucleusLongnonpolya,NucleusLongpolya".split(",");
		String[] names = new String[cellTypes.length * subTypes.length];
		
		String[] filenames = new String[cellTypes.length * subTypes.length];
		int count = 0;
		// Same layout as elsewhere: the index is cellType * 5 + subType, e.g.
		// K562:CytosolLongpolya lands at 7.
		for (String cellType : cellTypes) for (String subType : subTypes) {
			names[count] = cellType + ":" + subType;
			filenames[count] = "C:\\Documents and Settings\\Administrator\\My Documents\\data\\EncodeAffyRnaChip\\" +
								"wgEncodeAffyRnaChipFiltRawSignal" + cellType + subType + ".wig.gz";
			++count;
		} // for (subType : subTypes)
		
		WigExtractor extractor = new WigExtractor();
		Map<String, Float>[] maps = new HashMap[filenames.length];
		Map<String, Integer>[] countMaps = new HashMap[filenames.length];
		for (int i = 0; i < maps.length; ++i) {
			countMaps[i] = new HashMap<String, Integer>();
			maps[i] = extractor.readWig(filenames[i], OutputUtilities.CompressionType.GZIP, coords, true, 5, countMaps[i]);
		}		
		BufferedWriter bw = OutputUtilities.openOutput(filename);
		bw.write("ID");
		for (int i = 0; i < maps.length; ++i) bw.write("\t" + names[i]);
		for (int i = 0; i < maps.length; ++i) bw.write("\t" + names[i] + " count");
		bw.write("\n");
		// Rows follow the regions of the first track. A region absent from another track is
		// written as "null".
		for (String key : maps[0].keySet()) {
			bw.write(key);
			for (int i = 0; i < maps.length; ++i) bw.write("\t" + maps[i].get(key));
			for (int i = 0; i < maps.length; ++i) bw.write("\t" + countMaps[i].get(key));
			bw.write("\n");
		} // for (key : maps[0].keySet())
		bw.close();
	} // public void buildTableForDB(LocatedGeneDb db, String filename)
	
	
	
	/**
	 * A method that collapses the different exons based on the known gene identities
	 * After exons are merged they are ranked according to their expression value
	 * in the relevant controls and the highly expressed exons are then kept for
	 * the analysis.
	 * 
	 * @param filename
	 * @throws IOException
	 */
	public void collapseByGene(String filename, int[] controlInds, GeneSubset subset,
								String outFilename, float expFraction, String dbFile) throws IOException {
		Species species = TaxonomyUniverse.getHuman();
		LocatedGeneDb db = LocatedGeneDb.generateDb(species, dbFile);
		ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple(filename, expData, false, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
		
		// Use the gene ID and the region type (without the exon/intron number)
		// as the symbol of each probe
		for (int i = 0; i < expData.sizeProbes(); ++i) {
			String id = expData.getProbeId(i);
			// Cuts the id just after the first "on", dropping the region number: "NM_1:|exon3"
			// becomes "NM_1:|exon" and "NM_1:|intron2" becomes "NM_1:|intron". Rows with equal
			// symbols are then averaged into one exon row and one intron row per gene.
			String refseqType = id.substring(0, id.indexOf("on") + 2);
			expData.setSymbol(i, refseqType);
		} // for (int i = 0...)
		
		// Collapse by symbol and collect the exonic expression of each gene
		AbstractList<String> refseqs = new ArrayList<String>();
		AbstractList<Float> exonAvs = new ArrayList<Float>();		
		MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.PROFILE_AVERAGE);		
		expData = collapsor.collapseBySymbol(expData);
		for (int i = 0; i < expData.sizeProbes(); ++i) {
			String id = expData.getProbeId(i);
			// The id is expected as "ID:|exon" or "ID:|intron". Stopping one character before "|"
			// also drops the ":", leaving the gene identifier used in the database.
			String refseq = id.substring(0, id.indexOf("|") - 1);
			LocatedGene gene = db.getGeneByID(refseq);
			// MULTI_EXON drops single-exon genes, which have no intron row. RNA keeps only
			// identifiers starting with "NR".
			if (subset.equals(GeneSubset.MULTI_EXON) && (gene.getExons().size() < 2)) continue;
			if (subset.equals(GeneSubset.RNA) && !refseq.substring(0, 2).equals("NR")) continue;
			String type = id.substring(id.indexOf("|") + 1);
			expData.setSymbol(i, type);
			if (type.equals("exon")) {
				// Taking the minimum over controls means an exon counts as highly expressed only
				// if it is expressed in every control condition.
				float[] avVec = new float[controlInds.length];
				for (int j = 0; j < avVec.length; ++j) {
					avVec[j] = expData.getDataRow(i)[controlInds[j]];
				}
				float min = VecCalc.getMin(avVec); // minimum over the control conditions
				exonAvs.add(min);
				refseqs.add(refseq);
			} // if (type.equals("exon"))
		} // for (i = ...)
		
		float[] exonAvVec = ListCalc.getFloatArr(exonAvs);
		int[] ranks = VecCalc.sortWithRanks(exonAvVec);
		// ranks holds indices into exonAvVec ordered by value, so its middle entry gives the
		// median. With no exon rows this index throws.
		float medExonAv = exonAvVec[ranks[ranks.length / 2]];
		System.out.println("Median exonic expression is: " + medExonAv);
		Set<String> toKeep = new HashSet<String>();
		// Entries from firstKept upward are kept. With expFraction 0.25 and 100 genes, firstKept
		// is 75, so indices 75-99 (25 genes) are kept. Each kept gene contributes both its exon
		// and its intron id.
		int firstKept = (int) ((1 - expFraction) * ranks.length); 
		for (int i = firstKept; i < ranks.length; ++i) {
			String id = refseqs.get(ranks[i]);
			toKeep.add(id + ":|exon");
			toKeep.add(id + ":|intron");
		} // for (int i = firstKept...)
		// toKeep holds two ids per gene, while sizeProbes counts the collapsed rows before
		// filtering.
		System.out.println("Keeping just " + toKeep.size() + " out of " + expData.sizeProbes());
		
		expData = filterData(expData, toKeep); // Only keep the genes with highly expressed exons
		// Write down the results
		BufferedWriter bw = OutputUtilities.openOutput(outFilename);			
		bw.write("ID\tSymbol\tName\tDescription\tTags\tTotal length\tExonic lengt");
		for (int i = 0; i < expData.sizeConditions(); ++i) {
			bw.write("\t" + expData.getConditionTitle(i));
		}
		bw.write("\n");
		for (int j = 0; j < expData.sizeProbes(); ++j) {
			String id = expData.getProbeId(j);
			LocatedGene gene = db.getGeneByID(id.substring(0, id.indexOf("|") - 1));
			bw.write(id + "\t" + expData.getSymbol(j) + "\t" + gene.getName() + "\t" + gene.getDescription());
			// The Tags column is always written as 0.
			bw.write("\t0\t" + gene.getTotalLength() + "\t" + gene.getExonicLength());
			float[] prof = expData.getDataRow(j);
			for (int i = 0; i < prof.length; ++i) {
				bw.write("\t" + prof[i]);
			}
			bw.write("\n");
		} // for (int j = 0; j < expData.sizeProbes(); ++j)
		bw.close();
	} // public void collapseByGene(String filename, int[] controlInds)
	
	
	/**
	 * Load the transfrags from Encode, return them as a map of chr->transfrag positions
	 * 
	 * @param filename
	 * @return
	 * @throws IOException
	 */
	public Map<String, SortedSet<GenePositionInfo>> loadTransFrags(String filename) throws IOException {
		System.out.println("Loading transfrags from " + filename);
		Map<String, SortedSet<GenePositionInfo>> outMap = new HashMap<String, SortedSet<GenePositionInfo>>();
		BufferedReader br = OutputUtilities.openInput(filename, OutputUtilities.CompressionType.GZIP);
		String line = "";
		String[] toks = new String[3];
		while (line != null) {
			line = br.readLine();
			if (line == null) break;
			// Lines starting with '#' are headers. Only the first three fields (chromosome, start,
			// end) are used, and every transfrag is stored on '+'.
			if (line.charAt(0) == '#') continue;
			Strings.splitIntoBuffer(line, "\t", toks);
			String chr = toks[0];
			if (!outMap.containsKey(chr)) outMap.put(chr, new TreeSet<GenePositionInfo>());
			outMap.get(chr).add(new GenePositionInfo(toks[0], Long.parseLong(toks[1]), Long.parseLong(toks[2]), '+'));
		} // while (line != null)
		br.close();
		return outMap;
	} // public Map<String, SortedSet<GenePositionInfo>> loadTransFrags(String filename)
	
	
	
	/**
	 * Compute the transfrag coverage for different lincRNAs
	 * 
	 * @throws IOException
	 */
	public void computeTransfragCoverage(String lincDB) throws IOException {
		Species species = TaxonomyUniverse.getHuman();
		LocatedGeneDb db = LocatedGeneDb.generateDb(species, lincDB);		
		WigExtractor extractor = new WigExtractor();
		
		String[] cellTypes = "Gm12878,K562".split(",");
		String[] subTypes = "CellTotal,CytosolLongnonpolya,CytosolLongpolya,NucleusLongnonpolya,NucleusLongpolya".split(",");
		String[] names = new String[cellTypes.length * subTypes.length];
		String[] allSubtypes = new String[cellTypes.length * subTypes.length];		
		String[] transfragFiles = new String[cellTypes.length * subTypes.length];
		String[] intensityFiles = new String[cellTypes.length * subTypes.length];
		
		int count = 0;
		// The index is cellType * 5 + subType, so Gm12878 fills slots 0-4 and K562 fills 5-9, each
		// in subTypes order. The column positions used by the two localization loaders depend on
		// this layout.
		for (String cellType : cellTypes) for (String subType : subTypes) {
			names[count] = cellType + ":" + subType;
			transfragFiles[count] = "C:\\Documents and Settings\\Administrator\\My Documents\\data\\EncodeAffyRnaChip\\" +
									"wgEncodeAffyRnaChipFiltTransfrags" + cellType + subType + ".broadPeak.gz";
			intensityFiles[count] = "C:\\Documents and Settings\\Administrator\\My Documents\\data\\EncodeAffyRnaChip\\" +
									"wgEncodeAffyRnaChipFiltRawSignal" + cellType + subType + ".wig.gz";
			allSubtypes[count] = subType;
			++count;
		} // for (subType : subTypes)
		Map<String, long[]> overlapMap = new HashMap<String, long[]>(); 
		Map<String, float[]> intensityMap = new HashMap<String, float[]>(); 
		Map<String, SortedMap<GenePositionInfo, String>> transfragMap = null;
		for (int i = 0; i < count; ++i) {
			Map<String, SortedSet<GenePositionInfo>> transfrags = loadTransFrags(transfragFiles[i]);
			boolean isCellTotal = allSubtypes[i].equals("CellTotal");
			// transfragMap is replaced only when a CellTotal file is read. Each cell type's four
			// fraction subtypes therefore read intensities over that cell type's CellTotal
			// transfrags. This relies on CellTotal coming first in subTypes; otherwise the first
			// readWig call gets a null map.
			if (isCellTotal) transfragMap = new TreeMap<String, SortedMap<GenePositionInfo,String>>();
			for (String chr : db.getChrNames()) {
				if (!transfrags.containsKey(chr)) transfrags.put(chr, new TreeSet<GenePositionInfo>());
				for (LocatedGene gene : db.getGenesByChr(chr)) {
					long totalOverlap = 0;					
					for (GenePositionInfo pos : transfrags.get(chr)) {
						// The early break relies on the set being ordered by start position.
						// Transfrags ending before the gene are passed over.
						if (pos.getStart() > gene.getEnd()) break;
						if (pos.getEnd() < gene.getStart()) continue;
						long overlap = pos.getOverlap(gene.getPosition());
						totalOverlap += overlap;
						if ((overlap > 0) && isCellTotal) { // Record the overlapping CellTotal transfrags
							if (!transfragMap.containsKey(pos.getChromosome())) transfragMap.put(chr, new TreeMap<GenePositionInfo, String>());
							// A transfrag overlapping several genes keeps only the identifier of
							// the last gene processed.
							transfragMap.get(chr).put(pos, gene.getIdentifier());
						}
					} // for (pos : transfrags.get(chr))
					// Each gene gets one slot per track. Slot i holds overlapping bases summed
					// over transfrags, so bases are counted twice where transfrags overlap each
					// other.
					if (!overlapMap.containsKey(gene.getIdentifier())) overlapMap.put(gene.getIdentifier(), new long[transfragFiles.length]);
					overlapMap.get(gene.getIdentifier())[i] = totalOverlap;
				} // for (gene : db.getGenesByChr(chr))
			} // for (chr : db.getChrNames())
			HashMap<String, Integer> countMaps = new HashMap<String, Integer>();
			Map<String, Float> intensities = extractor.readWig(intensityFiles[i], OutputUtilities.CompressionType.GZIP,
																transfragMap, true, 5, countMaps);
			for (String id : intensities.keySet()) {
				// New arrays start at 0, so a gene with intensity in some tracks but not others
				// reports 0 for the missing ones. Only genes with no intensity in any track get
				// NaN below.
				if (!intensityMap.containsKey(id)) intensityMap.put(id, new float[transfragFiles.length]);
				intensityMap.get(id)[i] = intensities.get(id);
			} // for (id : intensities.keySet())
			
		} // for (i = ...)
		
		BufferedWriter bw = OutputUtilities.openOutput("lincs/lincs.transfrag.report.txt");
		bw.write("ID\tName\tDesc.\tFlagged\tTotal length\tPosition");
		for (int i = 0; i < names.length; ++i) bw.write("\t" + names[i] + " overlap"); 
		for (int i = 0; i < names.length; ++i) bw.write("\t" + names[i] + " intensity");
		bw.write("\n");
		for (String id : overlapMap.keySet()) {
			LocatedGene gene = db.getGeneByID(id);
			bw.write(id + "\t" + gene.getName() + "\t" + gene.getDescription() + "\t" + gene.getProp("Flagged"));
			bw.write("\t" + gene.getTotalLength() + "\t" + gene.getPosition());
			for (int i = 0; i < names.length; ++i) {
				// This is the fraction of the gene's total length covered by transfrags. If the
				// length is 0, float division yields NaN or Infinity rather than an exception.
				float frac = (float) overlapMap.get(id)[i] / (float) gene.getTotalLength();
				bw.write("\t" + frac);
			}
			for (int i = 0; i < names.length; ++i) {
				float intensity = Float.NaN;
				if (intensityMap.containsKey(id)) intensity = intensityMap.get(id)[i];
				bw.write("\t" + intensity);
			}
			bw.write("\n");
		} // for (id : overlapMap.keySet())
		bw.close();
	} // public void computeTransfragCoverage(String lincDB)
	
	
	/** A method that loads the Rinn exons that are also located within some lincRNA */
	public Map<LocatedGene, SortedMap<GenePositionInfo, Float>> loadRinnExons(String filename,
																							LocatedGeneDb lincDB)
																								throws IOException {
		Map<LocatedGene, SortedMap<GenePositionInfo, Float>> map2exons = new HashMap<LocatedGene, SortedMap<GenePositionInfo,Float>>();
		Map<String, SortedMap<GenePositionInfo, Float>> exons = new HashMap<String, SortedMap<GenePositionInfo,Float>>();
		for (String[] row : OutputUtilities.readStringTable(filename, false)) {
			// The file has no header; its columns are chromosome, start, end and score. A repeated
			// position keeps the last score.
			if (!exons.containsKey(row[0])) exons.put(row[0], new TreeMap<GenePositionInfo, Float>());
			exons.get(row[0]).put(new GenePositionInfo(row[0], Long.parseLong(row[1]), Long.parseLong(row[2]), '+'),
									Float.parseFloat(row[3]));
		} // for (row : table)
		
		for (String chr : lincDB.getChrNames()) {
			for (LocatedGene linc : lincDB.getGenesByChr(chr)) {
				if (!exons.containsKey(chr)) continue; 
				// Every linc is compared with every exon on its chromosome, so an exon overlapping
				// two lincs is recorded for both.
				for (GenePositionInfo exon : exons.get(chr).keySet()) {
					if (linc.isOverlapping(exon.getStart(), exon.getEnd())) {
						if (!map2exons.containsKey(linc)) map2exons.put(linc, new TreeMap<GenePositionInfo, Float>());
						map2exons.get(linc).put(exon, exons.get(chr).get(exon));
					} // if (linc.isOverlapping(exon...))
				} // for (exon : exons.get(chr))
			} // for (linc : lincDB.getGenesByChr(chr))
		} // for (chr : lincDB.getChrNames())
		return map2exons;
	} // public Map<LocatedGene, SortedMap<GenePositionInfo, Float>> loadRinnExons(String filename, LocatedGeneDb lincDB)
	
	
	
	/**
	 * Load the file containing information about the CCRs in different
	 * groups 
	 *  
	 * @param filename
	 * @return
	 * @throws IOException
	 */
	public Map<String, AbstractList<Long>> loadCCRs(String filename) throws IOException {
		Map<String, AbstractList<Long>> linc2ccrs = new HashMap<String, AbstractList<Long>>(); 
		for (String[] row : OutputUtilities.readStringTable(filename, false)) {
			if (!linc2ccrs.containsKey(row[0])) linc2ccrs.put(row[0], new ArrayList<Long>());
			// The report uses only the number of entries per linc, so duplicate rows each count.
			linc2ccrs.get(row[0]).add(Long.parseLong(row[6]));	
		} // for (row : table)
		return linc2ccrs;
	} // public Map<String, AbstractList<Long>> loadCCRs(String filename)
	
	/**
	 * Load a p matrix provided by Rinn et al. and collapse it on the level
	 * of genes
	 * 
	 * @param filename
	 * @param lincDB
	 * @return
	 * @throws IOException
	 */
	public ExtendedDataMatrix loadRinnMat(String filename, LocatedGeneDb lincDB,
											boolean averageSeries) throws IOException {
		ExtendedDataMatrix tempMat = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple(filename, tempMat, false, MissingValueEstimator.EstimationMethod.NO_ESTIMATION);
		if (averageSeries) tempMat = AnalyzeTissueConservation.averageSeries(tempMat);
		ExtendedDataMatrix outMat = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		outMat.setConditionTitles(tempMat.getConditionTitles());
		for (int i = 0; i < tempMat.sizeProbes(); ++i) {
			GenePositionInfo pos = new GenePositionInfo(tempMat.getProbeId(i), '+');
			// A probe overlapping several genes produces one row for each of them. Probes
			// overlapping no gene are dropped.
			for (LocatedGene gene : lincDB.getGenesByChr(pos.getChromosome())) {
				if (gene.isOverlapping(pos.getStart(), pos.getEnd())) {
					outMat.addRow(gene.getIdentifier(), gene.getName(), tempMat.getDataRow(i));
				} // if (gene.isOverlapping(pos))
			} // for (gene : lincDB.getGeneByChr(pos...
		} // for (i = ...)
		return outMat;
	} // public ExtendedDataMatrix loadRinnMat(String filename, LocatedGeneDb lincDB)
	
	
	/**
	 * A simple method that checks if we have any data for this ID and, if yes, print it.
	 * Otherwise prints N tab characters
	 * 
	 * @param expData
	 * @param id
	 */
	public void writeExpressionData(ExtendedDataMatrix expData, String id,
									BufferedWriter bw) throws IOException {
		if (expData.getProbeIdsSet().contains(id)) {
			float[] prof = expData.getDataRow(expData.getProbeIndex(id));
			for (int i = 0; i < expData.sizeConditions(); ++i) {
				bw.write("\t" + prof[i]);
			}
		} else {
			// Empty cells keep the following columns aligned when the ID has no data.
			for (int i = 0; i < expData.sizeConditions(); ++i) bw.write("\t");					
		}
	} // public void writeExpressionData(ExtendedDataMatrix expData, String id)
	
	
	
	/**
	 * Load the exonic localization data and keep it in the form id->values
	 * (total signal per cell type and cytosol/nucleus and polyA/nonpolyA ratios)
	 * 
	 * @param filename
	 * @return
	 * @throws IOException
	 */
	public Map<String, float[]> loadLocalizationDataForExons(String filename) throws IOException {
		Map<String, float[]> map = new HashMap<String, float[]>();
		for (String[] row : OutputUtilities.readStringTable(filename, true)) {
			String linc = row[0].substring(0, row[0].indexOf("|") - 1);
			String exonInton = row[1];			
			float[] vals = new float[10];
			// Columns 7-16 are the ten condition columns written by collapseByGene after its seven
			// annotation columns. vals follows the name layout, e.g. vals[2] is
			// Gm12878:CytosolLongpolya and vals[9] is K562:NucleusLongpolya.
			for (int k = 7; k < 17; ++k) vals[k - 7] = Float.parseFloat(row[k]);
			float[] vec = map.get(linc);
			if (!map.containsKey(linc)) {
				vec = new float[8];
				Arrays.fill(vec, Float.NaN);
				map.put(linc, vec);
			} 
			// Only exon rows fill the vector, so a linc seen only in intron rows keeps all eight
			// NaN values.
			if (exonInton.equals("exon")) {
				vec[0] = vals[0]; // Gm12878 total
				vec[1] = vals[5]; // K562 total
				// Both sides are floored at 10 so weak signals neither divide by zero nor give
				// extreme ratios: 2/50 becomes 10/50 = 0.2 and 0/0 becomes 1. Even slots use
				// Gm12878 values (vals 0-4) and odd slots use K562 values (vals 5-9).
				vec[2] = Math.max(10, vals[2]) / Math.max(10, vals[4]); // polyA cy/nu 
				vec[3] = Math.max(10, vals[7]) / Math.max(10, vals[9]); // polyA cy/nu 
				vec[4] = Math.max(10, vals[2]) / Math.max(10, vals[1]); // poly/nonpoly cy
				vec[5] = Math.max(10, vals[7]) / Math.max(10, vals[6]); // poly/nonpoly cy
				vec[6] = Math.max(10, vals[4]) / Math.max(10, vals[3]); // poly/nonpoly nu
				vec[7] = Math.max(10, vals[9]) / Math.max(10, vals[8]); // poly/nonpoly nu
			}
		} // for (row : table)
		return map;
	} // public Map<String, float[]> loadLocalizationDataForExons(String filename)



	/**
	 * Load the transfrag localization data and keep it in the form id->values
	 * (transfrag coverage and intensity per cell type and cytosol/nucleus and
	 * polyA/nonpolyA intensity ratios)
	 * 
	 * @param filename
	 * @return
	 * @throws IOException
	 */
	public Map<String, float[]> loadLocalizationDataForTransFrags(String filename) throws IOException {
		Map<String, float[]> map = new HashMap<String, float[]>();
		for (String[] row : OutputUtilities.readStringTable(filename, true)) {
			String linc = row[0];						
			float[] vals = new float[20];
			// Columns 6-25 follow the six annotation columns of the transfrag report. vals 0-9 are
			// coverage fractions and 10-19 are intensities, each in name order. Float.parseFloat
			// accepts the "NaN" written for genes without intensity.
			for (int k = 6; k < 26; ++k) vals[k - 6] = Float.parseFloat(row[k]);
			float[] vec = null;
			if (!map.containsKey(linc)) {
				vec = new float[10];
				Arrays.fill(vec, Float.NaN);
				map.put(linc, vec);
			}  
			vec[0] = vals[0]; // Gm12878 transfrag coverage
			vec[1] = vals[5]; // K562 transfrag coverage
			vec[2] = vals[10]; // Gm12878 intensity
			vec[3] = vals[15]; // K562 intensity
			// Ratios of intensities, e.g. vals[12] Gm12878:CytosolLongpolya over vals[14]
			// Gm12878:NucleusLongpolya, floored at 10 as for exons.
			vec[4] = Math.max(10, vals[12]) / Math.max(10, vals[14]); // polyA cy/nu 
			vec[5] = Math.max(10, vals[17]) / Math.max(10, vals[19]); // polyA cy/nu 
			vec[6] = Math.max(10, vals[12]) / Math.max(10, vals[11]); // poly/nonpoly cy
			vec[7] = Math.max(10, vals[17]) / Math.max(10, vals[16]); // poly/nonpoly cy
			vec[8] = Math.max(10, vals[14]) / Math.max(10, vals[13]); // poly/nonpoly nu
			vec[9] = Math.max(10, vals[19]) / Math.max(10, vals[18]); // poly/nonpoly nu
		} // for (row : table)
		return map;
	} // public Map<String, float[]> loadLocalizationDataForTransFrags(String filename)
	

	/**
	 * Generate the report for the lincRNA genes
	 *  
	 * @throws IOException
	 */
	public void generateLincGlobalReport() throws IOException {		
		String lincAnnotFile = "W:\\labuser\\annotations\\hg18.Rinn_lincs_erefseq2.txt";
		String exonAnnotFile = "W:\\labuser\\reports\\lincsERefSeq.exonAnnot.txt";
		Species species = TaxonomyUniverse.getHuman();
		LocatedGeneDb lincDB = LocatedGeneDb.generateDb(species, lincAnnotFile);
		Map<LocatedGene, SortedMap<GenePositionInfo, Float>> rinnExons =
						loadRinnExons("W:\\labuser\\annotations\\hg18.Rinn_exons.txt", lincDB);
		
		Map<String, float[]> locMap = loadLocalizationDataForExons("lincs/lincs.refseq.col.txt");		
		Map<String, float[]> transfragLocMap = loadLocalizationDataForTransFrags("lincs/lincs.transfrag.report.txt");
		String[][] table = OutputUtilities.readStringTable(exonAnnotFile, false);
		String[][] seqTable = OutputUtilities.readStringTable("W:\\labuser\\reports\\lincserefseq.human.exons.combined.txt", true);
		// getLatestTableHeader returns the header of the most recent read, so each call must
		// directly follow its readStringTable.
		List<String> seqHeaders = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		String[][] wangTable = OutputUtilities.readStringTable("W:\\labuser\\reports\\lincserefseq.wang.exons.combined.txt", true);
		List<String> wangHeaders = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		Map<String, AbstractList<String[]>> linc2exonAnnot = new HashMap<String, AbstractList<String[]>>();
		for (String[] row : table) {
			if (!linc2exonAnnot.containsKey(row[0])) linc2exonAnnot.put(row[0], new ArrayList<String[]>());
			linc2exonAnnot.get(row[0]).add(row);
		} // for (row : table)
		Map<String, AbstractList<String[]>> linc2seqAnnot = new HashMap<String, AbstractList<String[]>>();
		for (String[] row : seqTable) {
			if (!linc2seqAnnot.containsKey(row[0])) linc2seqAnnot.put(row[0], new ArrayList<String[]>());
			linc2seqAnnot.get(row[0]).add(row);
		} // for (row : seqTable)
		Map<String, AbstractList<String[]>> linc2wangAnnot = new HashMap<String, AbstractList<String[]>>();
		for (String[] row : wangTable) {
			if (!linc2wangAnnot.containsKey(row[0])) linc2wangAnnot.put(row[0], new ArrayList<String[]>());
			linc2wangAnnot.get(row[0]).add(row);
		} // for (row : wangTable)
		ExtendedDataMatrix lincExpMat = loadRinnMat("W:\\labuser\\RinnPNAS\\lincExpression.txt", lincDB, false);
		ExtendedDataMatrix lincPRC2 = loadRinnMat("W:\\labuser\\RinnPNAS\\lincPRC2.txt", lincDB, true);
		ExtendedDataMatrix lincCOREST = loadRinnMat("W:\\labuser\\RinnPNAS\\lincCOREST.txt", lincDB, true);
		Map<String, AbstractList<Long>> linc2allCCRs = loadCCRs("W:\\labuser\\CLIP\\All.CCRs.txt");
		Map<String, AbstractList<Long>> linc2mir124CCRs = loadCCRs("W:\\labuser\\CLIP\\mir124.CCRs.txt");
		Map<String, AbstractList<Long>> linc2mir7CCRs = loadCCRs("W:\\labuser\\CLIP\\mir7.CCRs.txt");
		Map<String, Set<String>> linc2ts = TranslationUtilities.loadMultiMapping("W:\\labuser\\CLIP\\TS.sites.txt");
		int totalFlagged = 0;
		BufferedWriter bw = OutputUtilities.openOutput("lincs/lincs.comprehensive.txt"); 
		bw.write("ID\tName\tDescription\tPosition\tLength\tCategory\tOtherName1\tOtherName2\tStrand\tExons\tExonicLength" +
				"\tTotalSeqReads\tTotalRiboReads\tRiboRatio\tmir1 repression\tmir155 repression" +
				"\tTS site #\tTS sites\tAll CCRs\tmiR124 CCRs\tmiR7 CCRs" +
				"\tRinnExons\tRinnExonicLength\tRinnLODAverage" +
				"\tWangReads\tBrain\tLiver\tHeart\tMuscle\tColon\tAdipose\tTestes\tLymph\tBreast");
		for (int i = 0; i < lincExpMat.sizeConditions(); ++i) bw.write("\t" + lincExpMat.getConditionTitle(i));
		for (int i = 0; i < lincPRC2.sizeConditions(); ++i) bw.write("\t" + lincPRC2.getConditionTitle(i));
		for (int i = 0; i < lincCOREST.sizeConditions(); ++i) bw.write("\t" + lincCOREST.getConditionTitle(i));
		bw.write("\tTotal in Gm12878");
		bw.write("\tTotal in K562");
		bw.write("\tGm12878 PolyA Cyto/Nuc");		
		bw.write("\tK562 PolyA Cyto/Nuc");
		bw.write("\tGm12878 Cyto PolyA/NonPolyA");	
		bw.write("\tK562 Cyto PolyA/nonPolyA");
		bw.write("\tGm12878 Nuc PolyA/nonPolyA");
		bw.write("\tK562 Nuc PolyA/nonPolyA");
		bw.write("\tTransfrag coverage in Gm12878");
		bw.write("\tTransfrag coverage in K562");
		bw.write("\tTransfrag average in Gm12878");
		bw.write("\tTransfrag average in K562");
		bw.write("\tTransfrag Gm12878 PolyA Cyto/Nuc");
		bw.write("\tTransfrag K562 PolyA Cyto/Nuc");
		bw.write("\tTransfrag Gm12878 Cyto PolyA/NonPolyA");
		bw.write("\tTransfrag K562 Cyto PolyA/nonPolyA");
		bw.write("\tTransfrag Gm12878 Nuc PolyA/nonPolyA");
		bw.write("\tTransfrag K562 Nuc PolyA/nonPolyA"); bw.write("\n");
		BufferedWriter bwSum = OutputUtilities.openOutput("lincs/lincs.summary.txt");
		for (String chr : lincDB.getChrNames()) {
			for (LocatedGene linc : lincDB.getGenesByChr(chr)) {
				String id = linc.getIdentifier();
				// Flagged lincs are left out of the report and only counted in the summary file.
				if (linc.getProps().containsKey("Flagged") && linc.getProp("Flagged").equals("1")) {
					++totalFlagged;
					continue;
				}
				String category = "Uncharacerized";
				String strand = "", exons = ""; long exonicLength = 0;
				String otherName1 = "", otherName2 = ""; 
				if (linc2exonAnnot.containsKey(id)) {
					category = linc2exonAnnot.get(id).get(0)[6];
					otherName1 = linc2exonAnnot.get(id).get(0)[7];
					otherName2 = linc2exonAnnot.get(id).get(0)[8];
					strand = linc2exonAnnot.get(id).get(0)[2];
					exons = linc2exonAnnot.get(id).get(0)[3];
					AbstractList<long[]> exonPos = parseExons(exons);
					// A second annotation row for the same linc is taken as the other strand:
					// strand becomes "both" and both exon lists are joined. Further rows are
					// ignored.
					if (linc2exonAnnot.get(id).size() > 1) {
						strand = "both";
						exons += "/" + linc2exonAnnot.get(id).get(1)[3];
						exonPos.addAll(parseExons(linc2exonAnnot.get(id).get(1)[3]));
					}
					for (long[] exon :exonPos) {
						// Exonic length sums end - start per exon, e.g. (100, 200) and (300, 400)
						// give 200.
						exonicLength += exon[1] - exon[0];
					}
					
				}
				int totalSeqReads = 0, totalRiboReads = 0; float mir1rep = Float.NaN, mir155rep = Float.NaN;
				if (linc2seqAnnot.containsKey(id)) {
					for (String[] row : linc2seqAnnot.get(id)) {
						// Read counts are summed over rows, while repression values keep the last
						// row's value.
						totalSeqReads += Integer.parseInt(row[seqHeaders.indexOf("Number of reads")]);
						totalRiboReads += Integer.parseInt(row[seqHeaders.indexOf("RiboCounts")]);
						mir1rep = Float.parseFloat(row[seqHeaders.indexOf("mir1 repression")]);
						mir155rep = Float.parseFloat(row[seqHeaders.indexOf("mir155 repression")]);
					} // for (row : linc2seqAnnot.get(id))
				} // if (linc2seqAnnot.contains(id))
				int totalWangReads = 0; float wangBrainFold = Float.NaN, wangLiverFold = Float.NaN, wangHeartFold = Float.NaN,
											wangMuscleFold = Float.NaN, wangColonFold = Float.NaN, wangAdiposeFold = Float.NaN,
											wangTestesFold = Float.NaN, wangLymphFold = Float.NaN, wangBreastFold = Float.NaN;
				if (linc2wangAnnot.containsKey(id)) {
					for (String[] row : linc2wangAnnot.get(id)) {
						// As above, reads are summed and each fold value keeps the last row's
						// value.
						totalWangReads += Integer.parseInt(row[wangHeaders.indexOf("Number of reads")]);
						wangBrainFold = Float.parseFloat(row[wangHeaders.indexOf("Brain fold")]);
						wangLiverFold = Float.parseFloat(row[wangHeaders.indexOf("Liver fold")]);
						wangHeartFold = Float.parseFloat(row[wangHeaders.indexOf("Heart fold")]);
						wangMuscleFold = Float.parseFloat(row[wangHeaders.indexOf("Skel. Muscle fold")]);
						wangColonFold = Float.parseFloat(row[wangHeaders.indexOf("Colon fold")]);
						wangAdiposeFold = Float.parseFloat(row[wangHeaders.indexOf("Adipose fold")]);
						wangTestesFold = Float.parseFloat(row[wangHeaders.indexOf("Testes fold")]);
						wangLymphFold = Float.parseFloat(row[wangHeaders.indexOf("Lymph Node fold")]);
						wangBreastFold = Float.parseFloat(row[wangHeaders.indexOf("Breast fold")]);
					} // for (row : linc2wangAnnot.get(id))
				} // if (linc2wangAnnot.contains(id))
				float riboRatio = Float.NaN;
				// Stays NaN when the linc has no reads.
				if (totalSeqReads > 0) riboRatio = (float) totalRiboReads / (float) totalSeqReads;				
				// The average defaults to 0, not NaN, when the linc has no Rinn exons.
				int rinnExonCount = 0, rinnExonicLength = 0; float rinnLODAverage = 0;
				if (rinnExons.containsKey(linc)) {
					rinnExonCount = rinnExons.get(linc).size();
					for (GenePositionInfo exon : rinnExons.get(linc).keySet()) {
						rinnExonicLength += exon.getEnd() - exon.getStart();
						rinnLODAverage += rinnExons.get(linc).get(exon);
					} // for (exon : rinnExons.get(linc).keySet())
					// An entry exists only after at least one exon was added, so the count is
					// never 0 here.
					rinnLODAverage = rinnLODAverage / rinnExonCount;
				} // if (rinnExons.containsKey(linc))
				int allCCRs = 0, mir124CCRs = 0, mir7CCRs = 0;
				if (linc2allCCRs.containsKey(id)) allCCRs = linc2allCCRs.get(id).size();
				if (linc2mir124CCRs.containsKey(id)) mir124CCRs = linc2mir124CCRs.get(id).size();
				if (linc2mir7CCRs.containsKey(id)) mir7CCRs = linc2mir7CCRs.get(id).size();
				int tsSiteNumber = 0; String tsSites = "";
				if (linc2ts.containsKey(id)) {
					tsSiteNumber = linc2ts.get(id).size();
					tsSites = linc2ts.get(id).toString();
				}
				bw.write(linc.getIdentifier() + "\t" + linc.getName() + "\t" + linc.getDescription() +
						"\t" + linc.getPosition() + "\t" + linc.getTotalLength() + "\t" + category +
						"\t" + otherName1 + "\t" + otherName2 + "\t" + strand+ "\t" + exons + "\t" + exonicLength +
						"\t" + totalSeqReads + "\t" + totalRiboReads + "\t" + riboRatio + 
						"\t" + mir1rep + "\t" + mir155rep +
						"\t" + tsSiteNumber + "\t" + tsSites +
						"\t" + allCCRs + "\t" + mir124CCRs + "\t" + mir7CCRs +
						"\t" + rinnExonCount + "\t" + rinnExonicLength +  "\t" + rinnLODAverage +
						"\t" + totalWangReads + "\t" + wangBrainFold + "\t" + wangLiverFold + "\t" +
								wangHeartFold + "\t" + wangMuscleFold + "\t" + wangColonFold + "\t" + wangAdiposeFold +
								"\t" + wangTestesFold + "\t" + wangLymphFold + "\t" + wangBreastFold);
				writeExpressionData(lincExpMat, id, bw);
				writeExpressionData(lincPRC2, id, bw);
				writeExpressionData(lincCOREST, id, bw);
				
				if (locMap.containsKey(id)) {
					float[] vec = locMap.get(id);					
					for (int k = 0; k < vec.length; ++k) bw.write("\t" + vec[k]);
				} else {
					// The 8 blanks here and the 10 below match the vector lengths from the two
					// loaders and the header columns.
					for (int k = 0; k < 8; ++k) bw.write("\t");
				}
				if (transfragLocMap.containsKey(id)) {
					float[] vec = transfragLocMap.get(id);					
					for (int k = 0; k < vec.length; ++k) bw.write("\t" + vec[k]);
				} else {
					for (int k = 0; k < 10; ++k) bw.write("\t");					
				}
				bw.write("\n");
			} // for (linc : lincDB.getGenesByChr(chr))
		} // for (chr : lincDB.getChrNames())
		bw.close();
		bwSum.write("Flagged\t" + totalFlagged + "\n");
		bwSum.close();
		System.out.println("Finished generating report");		
	} // public void generateLincGlobalReport()
		
	
	
	
	public static final void main(String[] args) throws IOException {
		// main only constructs the object.
		new EvaluateSubcellularLocalization();
	} // main(String[] args)

}
