package scripts.lincs;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.sequence.BasicSequence;
import edu.mitetix.compbio.sequence.BasicSequenceContainer;
import edu.mitetix.compbio.sequence.TwoBitParser;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.OutputUtilities.CompressionType;

import java.io.BufferedWriter;
import java.io.File;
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
import java.util.TreeMap;
import java.util.TreeSet;

import scripts.ScriptBase;

/**
 * A collection of scripts and analysis pipelines for lincRNA origin analyses, and other analyses to do with lincRNAs.
 *
 */
public class LincRNAOriginAnalysis extends ScriptBase {

	/**
	 * Analyze lncRNA conservation across species.
	 *
	 */
	public void analyzeLncRNAConservation(String lincFile, String faFile) throws IOException {
		//Load the genome sequence
		TwoBitParser tbp = new TwoBitParser(new File(faFile));
		String[][] syntenyCompiled = OutputUtilities.readStringTable("syntenyCombined.table.txt", true);
		List<String> syntenyHeaders = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		LocatedGeneDb lincs = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), lincFile, true, lincFile.endsWith(".gz") ? CompressionType.GZIP : CompressionType.UNCOMPRESSED, "\t");
		Set<String> XLOCsNotInMouse = new TreeSet<>();
		Set<String> XLOCsInMouse = new TreeSet<>();
		Map<String, Integer> specCount = new TreeMap<>();
		for (String[] table : syntenyCompiled) {
			// The value is a bracketed list such as "[hg19, mm9]"; brackets are stripped and it is
			// split on ", ".
			String consStr = table[syntenyHeaders.indexOf("ClusterSeqSimilarSpecies")];
			Set<String> mySpecs = new TreeSet<>();
			for (String spec : consStr.replace("[", "").replace("]", "").split(", ")) {
				mySpecs.add(spec);
				CollectionUtil.incCountMap(specCount, spec);
			}
			// table[0] is the XLOC ID; each row goes into exactly one set by whether mm9 is
			// listed.
			if (!mySpecs.contains("mm9")) {XLOCsNotInMouse.add(table[0]);} else {XLOCsInMouse.add(table[0]);}
		}
		BasicSequenceContainer notInMouseSeqs = new BasicSequenceContainer();
		LocatedGeneDb notInMouse = new LocatedGeneDb(TaxonomyUniverse.getHuman());
		for (String chr : lincs.getChrNames()) {
			tbp.setCurrentSequence(chr);
			for (LocatedGene gene : lincs.getGenesByChr(chr)) {
				// The XLOC ID is the third "|"-separated field of the BED identifier.
				String xloc = gene.getIdentifier().split("\\|")[2];
				if (XLOCsNotInMouse.contains(xloc)) {
					notInMouse.addGene(gene);
					notInMouseSeqs.addSequence(new BasicSequence(gene.getIdentifier(), LincUtils.loadSequence(tbp, gene, null, null)));
				}
			}
			tbp.close();
		}
		OutputUtilities.writeIds(XLOCsInMouse, "xlocsInMouse.txt");
		LincUtils.writeBEDFile(notInMouse, "notInMouse.bed", "");
		notInMouseSeqs.writeSequences("notInMouse.fa");
		for (String spec : specCount.keySet()) {
			// Percent of table rows: 250 of 1000 rows prints "25.00%".
			System.out.println(spec + "\t" + specCount.get(spec) + "\t" + String.format("%3.2f", 100.0f*specCount.get(spec)/syntenyCompiled.length) + "%");
		}
		syntenyCompiled = OutputUtilities.readStringTable("syntenyCombined_mm.table.txt", true);
		syntenyHeaders = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		lincs = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), "/home/labs/grouplab/shared/ucsctracks/mm9/merge_v4.lincs.f1.pure.bed", true, CompressionType.UNCOMPRESSED,"\t");
		Set<String> XLOCsNotInHuman = new TreeSet<>();
		Set<String> XLOCsInHuman = new TreeSet<>();
		for (String[] table : syntenyCompiled) {
			String consStr = table[syntenyHeaders.indexOf("ClusterSeqSimilarSpecies")];
			Set<String> mySpecs = new TreeSet<>();
			for (String spec : consStr.replace("[", "").replace("]", "").split(", ")) {
				mySpecs.add(spec);
				CollectionUtil.incCountMap(specCount, spec);
			}
			// The mouse table is split the same way, keyed on hg19.
			if (!mySpecs.contains("hg19")) {XLOCsNotInHuman.add(table[0]);} else {XLOCsInHuman.add(table[0]);}
		}
		OutputUtilities.writeIds(XLOCsInHuman, "xlocsInHuman.txt");
	}

	/**
	 * Annotate a merged lncRNA table with overlapping GENCODE transcripts, translation evidence and conservation beyond the first exon.
	 */
	public void annotateMergedTable(String tableFile, String specName, String columnAnnotationFile, String conservedBeyondFile, String outFile) throws IOException {
		LocatedGeneDb orfs = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), "/home/labs/grouplab/shared/data/human/ribo/ORF_calls_mono_unscaled_rdlen_W_histop_ATG100_20150322_all_ORFs.sbed");
		//Load the Ohler-associated lncRNAs
		SortedSet<String> ohlerIDsRaw = new TreeSet<>(OutputUtilities.readIds("/home/labs/grouplab/shared/data/lincOrigins/ohler_w_ORF_hek.txt",3));
		ohlerIDsRaw.addAll(OutputUtilities.readIds("/home/labs/grouplab/shared/data/lincOrigins/ohler_w_ORF_gao.txt",3));
		// For species other than mm10 and hg19 this stays empty, so the chromosome check below
		// skips every gene.
		LocatedGeneDb gencode = new LocatedGeneDb(TaxonomyUniverse.getMouse());
		Set<String> conservedBeyond = new HashSet<>(OutputUtilities.readIds(conservedBeyondFile));
		Map<String, Set<LocatedGene>> geneToTrans = new HashMap<>();
		if (specName.equals("mm10")) {
			gencode = LincUtils.parseCuffMergeGTF("/home/labs/grouplab/shared/data/mouse/gencode.vM10.annotation.gtf", CompressionType.UNCOMPRESSED, geneToTrans);
		} else if (specName.equals("hg19")) {
			gencode = LincUtils.parseCuffMergeGTF("/home/labs/grouplab/user1/data/human/gencode.v25lift37.annotation.gtf",CompressionType.UNCOMPRESSED, geneToTrans);
			System.out.println(gencode.getGeneByID("ENST00000538519.3_1").getProps());
		}
		LocatedGeneDb lncDB = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), "aux/" + specName + ".consLincs.bed.gz", true, CompressionType.GZIP, "\t");
		String[][] table = OutputUtilities.readStringTable(tableFile, true);
		List<String> headers = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		String[][] columnAnnot = OutputUtilities.readStringTable(columnAnnotationFile, false);
		BufferedWriter bw = OutputUtilities.openOutput(outFile);
		boolean first = true;
		for (int colInd=0;colInd < columnAnnot.length;colInd++) {
			String[] row = columnAnnot[colInd];
			// Extra columns go before the third annotation column; the value loop below inserts
			// them at the same index.
			if (colInd == 2) {
				bw.write("\tGENCODE transcript IDs\tGENCODE gene IDs\tGENCODE symbols\tConservation beyond first exon\tTranslated regions in HFF\tTranslated regions in HEK293");
			}
			if (!first) {bw.write("\t");}
			first = false;
			bw.write(row[1]);
		}
		bw.write("\n");
		BufferedWriter bwWithOrf = OutputUtilities.openOutput(specName + ".withOrf.txt");
		for (String[] row : table) {
			Set<String> gencodeIDs = new TreeSet<>();
			Set<String> gencodeGenes = new TreeSet<>();
			Set<String> gencodeSymbols = new TreeSet<>();
			Set<String> translatedRegionsHFF = new TreeSet<>();
			boolean translatedOhler = false;
			// row[1] is a bracketed list such as "[a, b]"; "[]" yields one empty ID.
			for (String id : row[1].substring(1, row[1].length()-1).split(", ")) {
				LocatedGene gene = lncDB.getGeneByID(id);
				// ORF evidence is used for hg19 only; an ORF counts when it is on the same strand
				// and its CDS overlaps the lincRNA's exons.
				if (specName.equals("hg19") && orfs.getChrNames().contains(gene.getChrName())) {
					for (LocatedGene orfGene : orfs.getGenesByChr(gene.getChrName())) {
						if (orfGene.getOrientation() == gene.getOrientation() && orfGene.getCDSExonOverlap(gene) > 0) {
							bwWithOrf.write(row[0] + "\t" + gene.getIdentifier() + "\t" + orfGene.getIdentifier() + "\t" +  gene.getPositionString() + "\n");
							translatedRegionsHFF.add(orfGene.getChrName() + ":" + orfGene.getCdsStart() + "-" + orfGene.getCdsEnd());
						}
					}
				}
				if (!gencode.getChrNames().contains(gene.getChrName())) {continue;}
				for (LocatedGene gencodeGene : gencode.getGenesByChr(gene.getChrName())) {
					// Only noncoding GENCODE transcripts count: same strand, no CDS, and at least
					// 200 nt of exon overlap.
					if (gene.getOrientation() == gencodeGene.getOrientation() && gencodeGene.getCDSExonicLength() == 0L && gencodeGene.getExonOverlap(gene) >= 200) {
						if (ohlerIDsRaw.contains(gencodeGene.getIdentifier().split("_")[0])) {translatedOhler = true;} //compare IDs without the suffix after '_'
						gencodeIDs.add(gencodeGene.getIdentifier());
						gencodeGenes.add(gencodeGene.getName());
						if (gencodeGene.getProp("gene_name") != null) {gencodeSymbols.add(gencodeGene.getProp("gene_name"));}
					}
				}
			}
			// Reset per row so each row starts without a leading tab.
			first = true;
			for (int colInd=0;colInd < columnAnnot.length;colInd++) {
				String[] annotRow = columnAnnot[colInd];
				// These six values must line up with the six headers written at column index 2
				// above.
				if (colInd == 2) {
					// Brackets are stripped from the set's text, so an empty set gives an empty
					// field.
					bw.write("\t" + gencodeIDs.toString().substring(1,gencodeIDs.toString().length()-1));
					bw.write("\t" + gencodeGenes.toString().substring(1,gencodeGenes.toString().length()-1));
					bw.write("\t" + gencodeSymbols.toString().substring(1,gencodeSymbols.toString().length()-1));
					bw.write("\t" + conservedBeyond.contains(row[0]));
					// This field keeps its brackets, so an empty set prints as "[]".
					bw.write("\t" + translatedRegionsHFF.toString());
					// Holds true when any matched GENCODE ID, without its "_" suffix, is in the
					// Ohler lists.
					bw.write("\t" + translatedOhler);
				}
				if (!first) {bw.write("\t");}
				first = false;
				String colName = annotRow[0];
				// For mm10, a non-empty fourth annotation field names the source column in place
				// of the first.
				if (annotRow.length > 3 && specName.equals("mm10") && !annotRow[3].equals("")) {
					colName = annotRow[3];
				}
				// The separating tab is already written, so a missing column leaves an empty cell
				// and later columns stay aligned.
				if (headers.indexOf(colName) == -1) {
					System.err.println("Missing column for " + colName);
					continue;
				}
				String str = row[headers.indexOf(colName)];
				// A "TRUE" third field marks a species-list column; brackets go and assembly codes
				// become common names.
				if (annotRow.length > 2 && annotRow[2].equals("TRUE")) {
					str = str.replace("[", "");
					str = str.replace("]", "");
					str = str.replace("gg4", "Chicken");
					str = str.replace("ac2", "Lizard");
					str = str.replace("cf3", "Dog");
					str = str.replace("lc1", "Coelacanth");
					str = str.replace("md5", "Opossum");
					str = str.replace("xt3", "X. tropicalis");
				}
				bw.write(str);
			}
			bw.write("\n");
		}
		bw.close();
		bwWithOrf.close();
	}

	/**
	 * Compute the longest ORF and the longest ATG-initiated ORF of each sequence in a FASTA file.
	 * @param faFile Input sequences.
	 * @param outFile Output file
	 */
	public void computeLongestORFs(String faFile, String outFile) throws IOException {
		BasicSequenceContainer seqs = BasicSequenceContainer.fromFASTA(faFile, faFile.endsWith(".gz") ? CompressionType.GZIP : CompressionType.UNCOMPRESSED);
		int count = 0;
		BufferedWriter bw = OutputUtilities.openOutput(outFile);
		for (String header : seqs.getAllHeaders()) {
			// count is incremented after the test, so progress prints at 1, 101, 201 and so on.
			if ((count++ % 100) == 0) {System.out.println(count + "/" + seqs.size());}
			String fullSeq = seqs.getSequence(header).iterator().next().getSeq();
			// Generic arrays cannot be created directly, hence the raw, unchecked arrays.
			AbstractList<Long>[] stops = new AbstractList[3];
			AbstractList<Long>[] atgs = new AbstractList[3];
			AbstractList<Long>[] ctgs = new AbstractList[3];
			AbstractList<Long>[] gtgs = new AbstractList[3];
			Map<Long, Long>[] stop2atg = new Map[3];
			Map<Long, Long>[] stop2ctg = new Map[3];
			Map<Long, Long>[] stop2gtg = new Map[3];
			for (int k=0;k < 3;k++) {
				stops[k] = new ArrayList<>();
				atgs[k] = new ArrayList<>();
				ctgs[k] = new ArrayList<>();
				gtgs[k] = new ArrayList<>();
				stop2atg[k] = new HashMap<>();
				stop2ctg[k] = new HashMap<>();
				stop2gtg[k] = new HashMap<>();
			}
			Map<Integer, Long> fakePos2Pos = new HashMap<>();
			// Positions are already sequence coordinates, so the map is the identity.
			for (int k=0;k < fullSeq.length();k++) {fakePos2Pos.put(k, (long)k);}
			RPFAnalysis.extractORFs(fullSeq, stops, atgs, ctgs, gtgs, fakePos2Pos, stop2atg, stop2ctg, stop2gtg);
			long maxATGORF = 0, maxORF = 0, maxORFStart = 0, maxORFStop = 0;
			int maxORFFrame = -1, maxATGORFFrame = -1;
			long maxATGORFStart = 0, maxATGORFStop = 0;
			for (int frame=0;frame < 3;frame++) {
				long curStart = 0;
				for (int stopInd=0;stopInd < stops[frame].size();stopInd++) {
					long stop = stops[frame].get(stopInd);
					// Lengths exclude the stop codon: with curStart 0 and a stop at 99, the ORF is
					// 99 nt, or 33 codons.
					if (stop - curStart > maxORF) {
						maxORF = stop - curStart; maxORFStart = curStart; maxORFStop = stop; maxORFFrame = frame;
					}
					// Only stops whose mapped ATG is not -1 give an ATG-initiated ORF.
					if (stop2atg[frame].get(stop) != -1) { //Record maximal ATG there and move on
						long atg = stop2atg[frame].get(stop);
						if (stop - atg > maxATGORF) {
							maxATGORF = stop - atg; maxATGORFFrame = frame; maxATGORFStart = atg; maxATGORFStop = stop;
						}
					}
					// Skipping the 3-nt stop codon means the next ORF segment starts right after
					// it: a stop at 99 makes curStart 102.
					curStart = stop + 3;
				}
				//After last stop codon record longest ORF as well
				if (fullSeq.length() - curStart > maxORF) {
					maxORF = fullSeq.length() - curStart; maxORFStart = curStart; maxORFStop = fullSeq.length();
					maxORFFrame = frame;
				}
				// The -1 key holds an ATG after the frame's last stop; that ORF runs open to the
				// sequence end.
				if (stop2atg[frame].containsKey(-1L)) {
					long atg = stop2atg[frame].get(-1L);
					if (fullSeq.length() - atg > maxATGORF) {
						maxATGORF = fullSeq.length() - atg; maxATGORFStart = atg; maxATGORFStop = fullSeq.length();
						maxATGORFFrame = frame;
					}
				}
			}
			bw.write(header + "\t" + fullSeq.length() + "\t" + maxORF + "\t" + maxATGORF + "\n");
		}
		bw.close();
	}

	/**
	 * Classify pseudogenes as expressed and not expressed.
	 * @param rsemTable - RSEM results table.
	 * @param pseudoGeneBed - Pseudogene annotation file.
	 */
	public void identifyExpressedPseudogenes(String rsemTable, String pseudoGeneBed) throws IOException {
		List<String> expressedENSGs = new ArrayList<>();
		List<String> notExpressedENSGs = new ArrayList<>();
		Map<String, String[]> expTable = OutputUtilities.loadTableMap(rsemTable, 1, true);
		LocatedGeneDb db = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), pseudoGeneBed, true, pseudoGeneBed.endsWith(".gz") ? CompressionType.GZIP : CompressionType.UNCOMPRESSED, "\t");
		for (String chr : db.getChrNames()) {
			for (LocatedGene gene : db.getGenesByChr(chr)) {
				// The ENSG is the second "|"-separated field; an ENSG with several BED entries is
				// added once per entry.
				String ensg = gene.getIdentifier().split("\\|")[1];
				// Genes without an expression row go into neither list.
				if (!expTable.containsKey(ensg)) {System.err.println("Missing expression profile for " + ensg); continue;}
				String[] expRow = expTable.get(ensg);
				// The first field is skipped; the rest must parse as floats.
				float[] expProf = new float[expRow.length-1];
				for (int k=1;k < expRow.length;k++) {
					expProf[k-1] = Float.parseFloat(expRow[k]);
				}
				// Expressed means some sample reaches 1.0: [0.2, 1.0] is expressed, [0.9, 0.5] is
				// not.
				if (VecCalc.getMax(expProf) >= 1.0f) {expressedENSGs.add(ensg);}
				else {notExpressedENSGs.add(ensg);}
			}
		}
		OutputUtilities.writeIds(expressedENSGs,pseudoGeneBed + ".expressed.txt");
		OutputUtilities.writeIds(notExpressedENSGs, pseudoGeneBed + ".notExpressed.txt");
		System.out.println(expressedENSGs.size() + " expressed ENSGs");
		System.out.println(notExpressedENSGs.size() + " not expressed ENSGs");
		BufferedWriter bwStatus = OutputUtilities.openOutput(pseudoGeneBed + ".expressionStatus.txt");
		bwStatus.write("ENSG\tExpression status\n");
		for (String ensg : expressedENSGs) {bwStatus.write(ensg + "\tExpressed\n");}
		for (String ensg : notExpressedENSGs) {bwStatus.write(ensg + "\tNot expressed\n");}
		bwStatus.close();
	}
}
