/*
 * Projects per-nucleotide values from transcript coordinates onto chromosome coordinates, and
 * writes one line per base as chromosome, start, start+1 and value; main picks one of four modes
 * from the first argument. mapFShape and operate collect every value that lands on a genomic base
 * in a per-chromosome TreeMap, then write the ListCalc.average of each list, skipping NaN
 * averages. operateDMS keeps one value per base, so later rows replace earlier ones. filterPSL is
 * separate: it keeps one row per query name. Each method loads its own BED database and files, and
 * no state is shared between calls.
 */
package scripts.lincs.icshape;

import edu.mitetix.compbio.util.Strings;
import edu.mitetix.compbio.math.ListCalc;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class MapIcShapeToGenome {

	/**
	 * Copies the first five lines unchanged. After that it keeps only rows whose column 1 is at
	 * most 3, and then only one row per column 9 key, the one with the largest column 0.
	 */
	public void filterPSL(final String filename, final String outFile) throws IOException {
		final BufferedReader br = OutputUtilities.openInput(filename);
		final BufferedWriter bw = OutputUtilities.openOutput(outFile);
		//Header
		for (int i = 0; i < 5; ++i) { bw.write(br.readLine() + "\n"); }
		final String[] toks = new String[21];
		final Map<String, String[]> gi2toks = new HashMap<String, String[]>();
		String line;
		while ((line = br.readLine()) != null) {
			Strings.splitIntoBuffer(line, "\t", toks);
			if (Integer.parseInt(toks[1]) > 3) { continue; }
			// A row is skipped only when its column 0 is strictly smaller, so on a tie the later
			// row wins; for one key, rows 50 then 80 keep 80, and rows 80 then 50 keep 80.
			if (gi2toks.containsKey(toks[9]) && Integer.parseInt(toks[0]) < Integer.parseInt(gi2toks.get(toks[9])[0])) { continue; }
			// toks is refilled for every line, so each stored row must be its own copy, or all map
			// entries would end up sharing the last line.
			gi2toks.put(toks[9], toks.clone());
		}
		System.out.println(gi2toks.size() + " unique GIs");
		// Rows come out in HashMap order, not input order.
		for (final String gi : gi2toks.keySet()) {
			bw.write(gi2toks.get(gi)[0]);
			for (int i = 1; i < gi2toks.get(gi).length; ++i) { bw.write("\t" + gi2toks.get(gi)[i]); }
			bw.write("\n");
		}
		bw.close();
		br.close();
	}

	/**
	 * Each listed name is split on '.': the part before the first dot, minus its last character,
	 * must equal the transcript's chromosome, and the second part is the BED transcript ID; values
	 * are read from column 1 of name + ".map".
	 */
	public void mapFShape(final String namesFile, final String bedFile, final String outFile) throws IOException {
		final LocatedGeneDb db = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), bedFile);
		final AbstractList<String> names = OutputUtilities.readIds(namesFile, 1);
		final SortedMap<String, SortedMap<Long, AbstractList<Double>>> vals = new TreeMap<String, SortedMap<Long, AbstractList<Double>>>();
		int failed = 0;
		int success = 0;
		for (final String name : names) {
			final String[] toks = name.split("\\.");
			if (!db.getIdentifiers().contains(toks[1])) { System.out.println("Missing gene for " + toks[1]); ++failed; continue; }
			final String[][] mapFile = OutputUtilities.readStringTable(name + ".map", false);
			final double[] vec = new double[mapFile.length];
			Arrays.fill(vec, Double.NaN);
			// Entries equal to "-999.0" or containing "inf" or "nan" stay NaN, so they still hold
			// a place in the vector but count as NaN when averaged.
			for (int i = 0; i < vec.length; ++i) { if (!mapFile[i][1].equals("-999.0") && !mapFile[i][1].contains("inf") && !mapFile[i][1].contains("nan")) { vec[i] = Double.parseDouble(mapFile[i][1]); } }
			final String chr1 = toks[0].substring(0, toks[0].length() - 1);
			final LocatedGene trans = db.getGeneByID(toks[1]);
			final String chr = trans.getChrName();
			if (!chr.equals(chr1)) { System.out.println("Multiple positions " + chr + " " + chr1); ++failed; continue; }
			// The vector must be exactly as long as the transcript's exonic length, because mature
			// position pos + p indexes it directly below.
			if (vec.length != trans.getExonicLength()) { System.out.println("Length mismatch " + trans.getExonicLength() + " " + vec.length); ++failed; continue; }
			if (!vals.containsKey(chr)) { vals.put(chr, new TreeMap<Long, AbstractList<Double>>()); }
			// On '+' the exons are walked in list order, and mature offset pos + p maps to exon[0]
			// + p; exon ends are exclusive.
			if (trans.getOrientation() == '+') {
				int pos = 0;
				for (final long[] exon : trans.getExons()) {
					for (int p = 0; p < (int)(exon[1] - exon[0]); ++p) {
						if (!vals.get(chr).containsKey(exon[0] + p)) { vals.get(chr).put(exon[0] + p, new ArrayList<Double>()); }
						if (pos + p >= vec.length) { System.out.println("Out of bounds " + (pos + p) + " from " + vec.length); }
						final double val = vec[pos + p];
						vals.get(chr).get(exon[0] + p).add(vec[pos + p]);
					}
					pos += (int)(exon[1] - exon[0]);
				}
			} else {
				int pos = 0;
				// On '-' the exon indices are walked from last to first, and each exon from
				// exon[1] - 1 downward; for exons [100,103) then [200,202), mature 0..4 land on
				// 201, 200, 102, 101, 100.
				for (int exonind = trans.sizeExons() - 1; exonind >= 0; --exonind) {
					final long[] exon = trans.getExon(exonind);
					for (int p = 0; p < (int)(exon[1] - exon[0]); ++p) {
						if (!vals.get(chr).containsKey(exon[1] - 1L - p)) { vals.get(chr).put(exon[1] - 1L - p, new ArrayList<Double>()); }
						vals.get(chr).get(exon[1] - 1L - p).add(vec[pos + p]);
					}
					pos += (int)(exon[1] - exon[0]);
				}
			}
			++success;
		}
		System.out.println("Loaded values for " + success + " genes");
		System.out.println("Couldn't find " + failed + " genes");
		final BufferedWriter bw = OutputUtilities.openOutput(outFile);
		// TreeMap keys put chromosomes in string order and positions in ascending numeric order.
		for (final String chr : vals.keySet()) {
			for (final long pos : vals.get(chr).keySet()) {
				final double val = ListCalc.average(vals.get(chr).get(pos));
				if (Double.isNaN(val)) { continue; }
				bw.write(chr + "\t" + pos + "\t" + (pos + 1L) + "\t" + val + "\n");
			}
		}
		bw.close();
	}
	
	/**
	 * First collapses every transcript that has a gene mapping into one span per gene, from the
	 * minimum start to the maximum end, and writes those spans to outFile + ".ens2pos.txt". Then
	 * it places each table row's values base by base across its gene's span.
	 */
	public void operate(final String encodeFile, final String bedFile, final String mapFile, final String outFile) throws IOException {
		final LocatedGeneDb db = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), bedFile);
		final String[][] encodeTab = OutputUtilities.readStringTable(encodeFile, false, OutputUtilities.CompressionType.GZIP);
		final Map<String, String> enst2ensg = TranslationUtilities.loadMapping(mapFile, "\t");
		final Map<String, Set<String>> ensg2enst = TranslationUtilities.loadMultiMapping(mapFile, "\t", 2, 1);
		
		final Map<String, long[]> ensg2pos = new HashMap<String, long[]>();
		final Map<String, String> ensg2chr = new HashMap<String, String>();
		final Map<String, Character> ensg2strand = new HashMap<String, Character>();
		for (final LocatedGene gene : db.getAllGenes()) {
			// Chromosome and strand are overwritten by each transcript of the same gene, so the
			// last one seen is kept; only the span is merged.
			final String ensg = enst2ensg.get(gene.getIdentifier());
			if (ensg == null) { continue; }
			ensg2chr.put(ensg, gene.getChrName());
			ensg2strand.put(ensg, gene.getOrientation());
			if (!ensg2pos.containsKey(ensg)) { ensg2pos.put(ensg, new long[] { gene.getStart(), gene.getEnd() }); }
			else {
				ensg2pos.put(ensg, new long[] {
						Math.min(ensg2pos.get(ensg)[0], gene.getStart()),
						Math.max(ensg2pos.get(ensg)[1], gene.getEnd())
				});
			}
		}
		
		BufferedWriter bw = OutputUtilities.openOutput(outFile + ".ens2pos.txt");
		for (final String ensg : ensg2pos.keySet()) {
			// Six columns per gene: chromosome, span start, span end, gene ID, the fixed score
			// 1000 and strand.
			bw.write(ensg2chr.get(ensg) + "\t" + ensg2pos.get(ensg)[0] + "\t" + ensg2pos.get(ensg)[1] + "\t" + ensg + "\t1000\t" + ensg2strand.get(ensg) + "\n");	
		}
		bw.close();
		
		final SortedMap<String, SortedMap<Long, AbstractList<Double>>> vals = new TreeMap<String, SortedMap<Long, AbstractList<Double>>>();
		
		int success = 0;
		int failed = 0;
		for (int i = 0; i < encodeTab.length; ++i) {
			final String ensg = encodeTab[i][0];
			final int len = Integer.parseInt(encodeTab[i][1]);
			final long[] exon = ensg2pos.get(ensg);
			if (exon == null) { System.err.println("Can't find " + ensg); ++failed; continue; }
			// The row's declared length must equal the whole span length, introns included,
			// because the values are laid over the span rather than over exons.
			if (len != exon[1] - exon[0]) { System.err.println("Length does not match for " + ensg); ++failed; continue; }
			Double.parseDouble(encodeTab[i][2]);
			final double[] vec = new double[len];
		    Arrays.fill(vec, Double.NaN);
			// Values start at column 3, and "NULL" stays NaN; a row must not hold more than len
			// values after column 2, or vec overflows.
			for (int j = 3; j < encodeTab[i].length; ++j) {
				if (encodeTab[i][j].equals("NULL")) { continue; }
				vec[j - 3] = Double.parseDouble(encodeTab[i][j]);
			}
			// Strand and chromosome for placement come from the first transcript in the gene's
			// mapped set that is present in the BED file.
			LocatedGene trans = null;
			for (final String enst : ensg2enst.get(ensg)) { trans = db.getGeneByID(enst); if (trans != null) { break; } }
			// This case is counted as neither success nor failure.
			if (trans == null) { System.err.println("Null transcript " + ensg); continue; }
			final String chr = trans.getChrName();
			if (!vals.containsKey(chr)) { vals.put(chr, new TreeMap<Long, AbstractList<Double>>()); }
			if (trans.getOrientation() == '+') {
				int pos = 0;
				// '+' maps vec[p] to span start + p.
				for (int p = 0; p < (int)(exon[1] - exon[0]); ++p) {
					if (!vals.get(chr).containsKey(exon[0] + p)) { vals.get(chr).put(exon[0] + p, new ArrayList<Double>()); }
					vals.get(chr).get(exon[0] + p).add(vec[pos + p]);
				}
				pos += (int)(exon[1] - exon[0]);
			} else {
				int pos = 0;
				// '-' maps vec[p] to span end - 1 - p; for span [1000,1004), vec[0] goes to 1003
				// and vec[3] to 1000.
				for (int p = 0; p < (int)(exon[1] - exon[0]); ++p) {
					if (!vals.get(chr).containsKey(exon[1] - 1L - p)) { vals.get(chr).put(exon[1] - 1L - p, new ArrayList<Double>()); }
					vals.get(chr).get(exon[1] - 1L - p).add(vec[pos + p]);
				}
				pos += (int)(exon[1] - exon[0]);
			}
			++success;
		}
		System.out.println("Loaded values for " + success + " genes");
		System.out.println("Couldn't find " + failed + " genes");
		bw = OutputUtilities.openOutput(outFile);
		for (final String chr : vals.keySet()) {
			for (final long pos : vals.get(chr).keySet()) {
				final double val = ListCalc.average(vals.get(chr).get(pos));
				if (Double.isNaN(val)) { continue; }
				bw.write(chr + "\t" + pos + "\t" + (pos + 1L) + "\t" + val + "\n");
			}
		}
		bw.close();
	}

	/**
	 * Reads a table with a header line. Column 0 is the BED transcript ID, column 1 a 1-based
	 * mature position, and column 8 the value, which is written at the genomic base found for that
	 * position.
	 */
	public void operateDMS(final String dmsFile, final String bedFile, final String outFile) throws IOException {
		final LocatedGeneDb db = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), bedFile);
		final String[][] table = OutputUtilities.readStringTable(dmsFile, true);
		Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		final SortedMap<String, SortedMap<Long, Double>> outMap = new TreeMap<String, SortedMap<Long, Double>>();
		for (final String[] row : table) {
			final String gi = row[0];
			final LocatedGene gene = db.getGeneByID(gi);
			if (gene == null) { System.err.println("Unable to locate " + gi); continue; }
			final int pos = Integer.parseInt(row[1]);
			final double rate = Double.parseDouble(row[8]);
			// The 1-based position pos becomes the half-open mature interval [pos-1, pos), and the
			// start of the first returned genomic piece is the base used.
			final AbstractList<long[]> inGenome = gene.getExonsForMaturePositions(pos - 1, pos);
			// The chromosome map is created even when placement then fails; an empty map writes no
			// lines.
			if (!outMap.containsKey(gene.getChrName())) { outMap.put(gene.getChrName(), new TreeMap<Long, Double>()); }
			if (inGenome.size() == 0) { System.err.println("Unable to place " + pos + " in " + gi); }
			else { outMap.get(gene.getChrName()).put(inGenome.get(0)[0], rate); }		
		}
		final BufferedWriter bw = OutputUtilities.openOutput(outFile);
		for (final String chr : outMap.keySet()) {
			for (final long pos : outMap.get(chr).keySet()) {
				bw.write(chr + "\t" + pos + "\t" + (pos + 1L) + "\t" + outMap.get(chr).get(pos) + "\n");
			}
		}
		bw.close();
	}

	/**
	 * With no arguments it prints usage; an unrecognised command does nothing.
	 */
	public static final void main(final String[] args) throws IOException {
		final MapIcShapeToGenome script = new MapIcShapeToGenome();
		
		if (args.length == 0) {
			System.out.println("Usage: ");
			System.out.println("java scripts.lincs.icshape.MapIcShapeToGenome map_to_genome ENCODE_FILE BED_FILE ENST_TO_ENSG_FILE OUT_FILE");
			System.out.println("or");
			System.out.println("java scripts.lincs.icshape.MapIcShapeToGenome map_dms DMS_FILE BED_FILE OUT_FILE");
			System.out.println("or");
			System.out.println("java scripts.lincs.icshape.MapIcShapeToGenome filter_psl IN_FILE OUT_FILE");
			System.out.println("or");
			System.out.println("java scripts.lincs.icshape.MapIcShapeToGenome map_fshape FILES_LIST BED_FILE OUT_FILE");
			return;
		}
		
		// map_to_genome takes four paths after the command, and the other modes take two or three.
		if (args[0].equals("map_to_genome")) { script.operate(args[1], args[2], args[3], args[4]); }
		if (args[0].equals("map_dms")) { script.operateDMS(args[1], args[2], args[3]); }
		else if (args[0].equals("map_fshape")) { script.mapFShape(args[1], args[2], args[3]); }
		else if (args[0].equals("filter_psl")) { script.filterPSL(args[1], args[2]); }
	}

}
