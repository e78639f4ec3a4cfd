package scripts.zf;
import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.math.ListCalc;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.sequence.TwoBitParser;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.Strings;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import scripts.ScriptBase;
import scripts.lincs.LincUtils;

/**
 * Zebrafish chromatin analyses, including exon and intron enrichment summaries,
 * splice junction collection from gene models and junction files, and expression
 * statistics with tissue-specificity counts.
 */
public class AnalyzeChromatinMarks extends ScriptBase {
	
	
	Species zf = TaxonomyUniverse.getZebrafish();
	
	
	
	/**
	 * Row k of the all, intron and exon tables must describe the same gene, because only the all
	 * table's ID is looked up. Column 3 holds the counts.
	 */
	public void analyzeH3K36EnrichmentInExons() throws IOException {
		
		LocatedGeneDb geneDB = LocatedGeneDb.generateDb(TaxonomyUniverse.getZebrafish(),
				"W:\\analyst\\zf\\annotations\\dr6.ens59_full.txt");
		Set<LocatedGene> illegalHosts = LincUtils.findIllegalHosts(geneDB);

		String[][] allTable = OutputUtilities.readStringTable("W:\\analyst\\zf\\datasets\\reports\\ensemblCoding.H3K36me3_24h.akk.txt", true);
		String[][] intronTable = OutputUtilities.readStringTable("W:\\analyst\\zf\\datasets\\reports\\ensemblCoding.H3K36me3_24h.introns.txt", true);
		String[][] exonTable = OutputUtilities.readStringTable("W:\\analyst\\zf\\datasets\\reports\\ensemblCoding.H3K36me3_24h.exons.txt", true);
		
		AbstractList<Float> exonAvs = new ArrayList<Float>();
		AbstractList<Float> intronAvs = new ArrayList<Float>();
		
		BufferedWriter bw = OutputUtilities.openOutput("zf/h3k36InExons.txt");
		
		for (int k = 0; k<allTable.length; k++) {
			LocatedGene gene = geneDB.getGeneByID(allTable[k][0]);
			// Keeps genes with at least 3 exons and a coding span, and skips genes found among the
			// illegal hosts.
			if (gene==null || gene.getExons().size()<3 || illegalHosts.contains(gene) || (gene.getCdsEnd()==gene.getCdsStart()))
				continue;
			long[] exts = gene.getIntronLengthExtremes();
			// The shortest intron must be at least 500 and the longest at most 100000.
			if (exts[0]<500 || exts[1]> 100000) {
				continue;
			}
			int count = Integer.parseInt(allTable[k][3]);
			int exonCount = Integer.parseInt(exonTable[k][3]);
			int intronCount = Integer.parseInt(intronTable[k][3]);
			if (exonCount==0 && intronCount==0)
				continue;
			// These are counts per base. For example, 30 exon reads over 1500 exonic bases give
			// 0.02, and 40 intron reads over 20000 intronic bases give 0.002, a ratio of 10. If
			// there are no intron reads but some exon reads, the ratio is Infinity.
			float avExons = ((float)exonCount) / gene.getExonicLength();
			float avIntrons = ((float)intronCount) / (gene.getPosition().getLength()-gene.getExonicLength());
			exonAvs.add(avExons);
			intronAvs.add(avIntrons);
			
			bw.write(gene.getIdentifier() + "\t" + count + "\t" + avExons + "\t" + avIntrons + "\t" + (avExons/avIntrons) + "\n");
		}
		bw.close();

		System.out.println(exonAvs.size() + " multi-exonic genes");
		System.out.println(VecCalc.average(ListCalc.getFloatArr(exonAvs)) + " average in exons");
		System.out.println(VecCalc.average(ListCalc.getFloatArr(intronAvs)) + " average in introns");
	}
	
	
	/**
	 * Adds one intron to the chromosome -> strand -> start -> ends map. Returns 0 if this
	 * start/end pair is already present, -1 if a splice-site check rejects it, and 1 if it is
	 * added. A rejected pair still leaves its start entry in place with a possibly empty end set,
	 * for which writeJunctions writes nothing.
	 */
	protected static int addJunction(Map<String, Map<Character, Map<Long, Set<Long>>>> juncs, 
			String chr, char strand, long start, long end, TwoBitParser tbp) throws IOException {
		Map<Character, Map<Long, Set<Long>>> chrMap = juncs.get(chr);
		if (chrMap==null) {
			chrMap = new HashMap<Character, Map<Long, Set<Long>>>();
			juncs.put(chr, chrMap);
		}
		Map<Long, Set<Long>> pairMap = chrMap.get(strand);
		if (pairMap==null){
			pairMap = new HashMap<Long,Set<Long>>();
			chrMap.put(strand,pairMap);
		}
		Set<Long> mySet = pairMap.get(start);
		if (mySet==null){
			mySet = new HashSet<Long>();
			pairMap.put(start, mySet);
		}
		if (mySet.contains(end)) {
			return 0;
		}
		// With a null parser no check is done, so every new pair is accepted.
		if (tbp!=null) {
			// check if correct splice site
			try {
				// Reads the two bases from start and the two that end just before end. On '+' the
				// intron must read GT...AG. On any other strand it must read CT...AC on the
				// forward strand.
				tbp.setCurrentSequencePosition(start);
				StringBuffer sb = new StringBuffer();
				sb.append ((char) tbp.read());
				sb.append ((char) tbp.read());
				tbp.setCurrentSequencePosition(end-2);
				sb.append ((char) tbp.read());
				sb.append ((char) tbp.read());
				if (strand=='+') {
					if (!sb.toString().equalsIgnoreCase("GTAG"))
						return -1;
				} else {
					if (!sb.toString().equalsIgnoreCase("CTAC"))
						return -1;
				}
			} catch (Exception exp) {
				// A read failure is only reported, and the pair is still added as new.
				System.err.println(chr + "\t" + exp.toString());
			}
			
		}
		mySet.add(end);
		return 1;
	}
	
	
	/**
	 * Exon k-1's end and exon k's start form junction k, so n exons give n-1 junctions. Returns
	 * {added, total, wrong}; duplicates count only toward total.
	 */
	protected static int[] addJunctions(Map<String, Map<Character, Map<Long, Set<Long>>>> juncs, 
			LocatedGene gene, TwoBitParser tbp)
			throws IOException {
		int totalAdded = 0;
		int totalJuncs = 0;
		int totalWrong = 0;
		for (int k = 1; k<gene.sizeExons(); k++) {
			int res = addJunction(juncs, gene.getChrName(), gene.getOrientation(), gene.getExon(k-1)[1], gene.getExon(k)[0], tbp);
			if (res==1)
				totalAdded++;
			else if (res==-1)
				totalWrong++;
			totalJuncs++;
		}
		return new int[]{totalAdded, totalJuncs, totalWrong};
	}
	
	
	/**
	 * The parser must not be null here, because setCurrentSequence is called on it
	 * unconditionally. It is switched to each chromosome before that chromosome's genes and closed
	 * afterwards.
	 */
	public static int[] addJunctions(Map<String, Map<Character, Map<Long, Set<Long>>>> juncs, 
			LocatedGeneDb genes, String name, TwoBitParser tbp) throws IOException {
		int[] totalStats = new int[3];
		int count = 0;
		for (String chr : genes.getChrNames()) {
			if (chr.indexOf("chr")>0)
				System.out.println(chr);
			try {
				tbp.setCurrentSequence(chr);
			} catch (IllegalStateException exp) {
				tbp.close();
				System.err.println(exp.toString());
			}
			for (LocatedGene gene : genes.getGenesByChr(chr)) {
				// Post-increment prints progress at 1, 1001, 2001 and so on.
				if (count++ % 1000 ==0)
					System.out.println(count);
				int[] geneStats = addJunctions(juncs,gene, tbp);
				for (int j = 0; j<totalStats.length; j++)
					totalStats[j]+=geneStats[j];
			}
			if (tbp!=null)
				tbp.close();
		}
		// With no junctions the float division is 0/0 and the percentages print as NaN.
		System.out.println(String.format("%,d", totalStats[1]) + " " + name + " junctions; "
				+ String.format("%,d", totalStats[0]) 
				+ " are new (" + String.format("%3.2f", (100.0f * totalStats[0]) / totalStats[1]) + "%) "
				+ totalStats[2] + " are wrong splice site (" + 
				String.format("%3.2f", (100.0f * totalStats[2]) / totalStats[1]) + "%" );
		return totalStats;
	}
	
	
	/**
	 * Reads BED12 junction lines and uses columns 1 (chromStart), 5 (strand), 10 (blockSizes) and
	 * 11 (blockStarts). Lines whose second field is null are skipped.
	 */
	public static int[] addJunctions(Map<String, Map<Character, Map<Long, Set<Long>>>> juncs, 
			String juncBedFile, String name, TwoBitParser tbp) throws IOException {
		System.out.println("Adding " + name + "...");
		int[] totalStats = new int[3];
		BufferedReader br = OutputUtilities.openInput(juncBedFile);
		String line = br.readLine();
		String[] toks = new String[12];
		String prevChr = null;
		while (line!=null) {
			Strings.splitIntoBuffer(line, "\t", toks);
			String chr = toks[0];
			if (toks[1]!=null) {
				// The sequence is only switched when the chromosome changes, so input grouped by
				// chromosome avoids repeated reopening.
				if (prevChr==null || !chr.equals(prevChr)) {
					if (tbp!=null) {
						tbp.close();
						tbp.setCurrentSequence(chr);
						System.out.println(chr);
					}
				}
				// The intron runs from the end of the first block to the start of the second. With
				// chromStart 1000, blockSizes "50,60" and blockStarts "0,300", start is 1050 and
				// end is 1300.
				long start = Long.parseLong(toks[1]) + Integer.parseInt(toks[10].split(",")[0]);
				long end = Long.parseLong(toks[1]) + Integer.parseInt(toks[11].split(",")[1]);
				int res = addJunction(juncs, chr, toks[5].charAt(0), start, end, tbp);
				if (res==1)
					totalStats[0]++;
				else if (res==-1)
					totalStats[2]++;
				totalStats[1]++;
			}
			prevChr = chr;
			line = br.readLine();
		}
		br.close();
		System.out.println(String.format("%,d", totalStats[1]) + " " + name + " junctions; "
				+ String.format("%,d", totalStats[0]) 
				+ " are new (" + String.format("%3.2f", (100.0f * totalStats[0]) / totalStats[1]) + "%) "
				+ totalStats[2] + " are wrong splice site (" + 
				String.format("%3.2f", (100.0f * totalStats[2]) / totalStats[1]) + "%" );
		return totalStats;
	}
	
	
	public void collectJunctionsMM9() throws IOException {
		
		File f = new File("zf/danRer7.2bit");
		TwoBitParser tbp = null;
		try {
			tbp = new TwoBitParser(f);
		} catch (Exception exp) {
			exp.printStackTrace();
			return;
		}
		Map<String, Map<Character, Map<Long, Set<Long>>>> juncs = new HashMap<String, Map<Character, Map<Long, Set<Long>>>>();

		LocatedGeneDb zfGenes = LocatedGeneDb.generateFromEnsembl(zf, "W:\\analyst\\zf\\annotations\\dr7.ens60.txt");
	}
	
	
	public void collectJunctionsDanRer7() throws IOException {
		
		File f = new File("zf/danRer7.2bit");
		TwoBitParser tbp = null;
		try {
			tbp = new TwoBitParser(f);
		} catch (Exception exp) {
			exp.printStackTrace();
			return;
		}
		Map<String, Map<Character, Map<Long, Set<Long>>>> juncs = new HashMap<String, Map<Character, Map<Long, Set<Long>>>>();

		LocatedGeneDb zfGenes = LocatedGeneDb.generateFromEnsembl(zf, "W:\\analyst\\zf\\annotations\\dr7.ens60.txt");
		// Order matters. A junction counts as new only for the first source that adds it, so each
		// later source's "new" figure depends on those before it. The BED sources pass a null
		// parser and skip the splice-site check.
		addJunctions(juncs,zfGenes, "Ensembl", tbp);
		
		LocatedGeneDb refseqGenes = LocatedGeneDb.generateDb(zf, "\\\\fileserver.example\\solexa_lab3\\analyst\\zf\\dr7\\dr7.refseq_genes.txt");		
		addJunctions(juncs,refseqGenes, "RefSeq", tbp);
		
		LocatedGeneDb otherGenes = LocatedGeneDb.generateDbFromOtherRefSeqNew(zf, "\\\\fileserver.example\\solexa_lab3\\analyst\\zf\\dr7\\dr7.refseq_other.txt",
				OutputUtilities.CompressionType.UNCOMPRESSED);
		
		addJunctions(juncs,otherGenes, "Other RefSeq", tbp);
		
		addJunctions(juncs,LocatedGeneDb.readBinary("zf/dr7.mrna.bin"), "mRNA", tbp);
		
		
		addJunctions(juncs,LocatedGeneDb.readBinary("zf/dr7.rnaseq_genes.full.bin"), "Other RefSeq", tbp);
		
		addJunctions(juncs,"\\\\fileserver.example\\solexa_lab4\\analyst\\zf\\partnerlab\\dr7_gtophat76\\junctions.bed",
				"GTopHat76 junctions", null);
		addJunctions(juncs, "\\\\fileserver.example\\solexa_lab4\\analyst\\zf\\partnerlab\\dr7_gtophat54\\junctions.bed",
				"GTopHat54 junctions", null);
		
		addJunctions(juncs,"\\\\fileserver.example\\solexa_lab4\\analyst\\zf\\partnerlab\\dr7_gtophat36\\junctions.bed",
				"GTopHat36 junctions", null);
		
		addJunctions(juncs, "\\\\fileserver.example\\solexa_lab4\\analyst\\zf\\partnerlab\\dr7_gtophat76_wj\\junctions.bed",
				"GTopHat76 junctions", null);
		addJunctions(juncs, "\\\\fileserver.example\\solexa_lab4\\analyst\\zf\\partnerlab\\dr7_gtophat54_wj\\junctions.bed",
				"GTopHat54 junctions", null);
		addJunctions(juncs, "\\\\fileserver.example\\solexa_lab4\\analyst\\zf\\partnerlab\\dr7_gtophat36_wj\\junctions.bed",
				"GTopHat36 junctions", null);
		addJunctions(juncs, "\\\\fileserver.example\\solexa_lab4\\analyst\\zf\\partnerlab\\dr7_gtophat37\\junctions.bed",
				"GTopHat37 junctions", null);
		
		writeJunctions(juncs,"W:\\analyst\\zf\\sequence\\dr7.all3.juncs");
	}
	
	public void collectJunctionsDanRer6() throws IOException {
		
		File f = new File("W:\\analyst\\zf\\sequence\\danRer6.2bit");
		TwoBitParser tbp = null;
		try {
			tbp = new TwoBitParser(f);
		} catch (Exception exp) {
			exp.printStackTrace();
			return;
		}
		Map<String, Map<Character, Map<Long, Set<Long>>>> juncs = new HashMap<String, Map<Character, Map<Long, Set<Long>>>>();

		LocatedGeneDb zfGenes = LocatedGeneDb.generateDb(zf, "W:\\analyst\\zf\\annotations\\dr6.ens59_full.txt");
		addJunctions(juncs,zfGenes, "Ensembl", tbp);
		
		LocatedGeneDb rnaseq = LocatedGeneDb.generateDb(zf, "W:\\analyst\\perl\\src\\dr6.rnaseq_genes.full.txt");
		addJunctions(juncs,rnaseq, "RNA-Seq", tbp);
		
		LocatedGeneDb refseqGenes = LocatedGeneDb.generateDb(zf, "zf/dr6.refseq_genes.txt");		
		addJunctions(juncs,refseqGenes, "RefSeq", tbp);
		
		LocatedGeneDb otherGenes = LocatedGeneDb.readBinary("zf/dr6.other_refseq.bin", true);
		
		addJunctions(juncs,otherGenes, "Other RefSeq", tbp);
		
		LocatedGeneDb humanGenes = LocatedGeneDb.readBinary("zf/dr6.human_genes.bin", true);
		
		addJunctions(juncs,humanGenes, "Human Genes", tbp);
		
		LocatedGeneDb mrna = LocatedGeneDb.readBinary("zf/dr6.mrna.bin", true);
		
		addJunctions(juncs,mrna, "mRNA", tbp);
		
		addJunctions(juncs,"\\\\fileserver.example\\solexa_lab2\\analyst\\zf\\datasets\\partnerlab\\gtophat76\\junctions.bed",
				"GTopHat76 junctions", null);
		addJunctions(juncs, "\\\\fileserver.example\\solexa_lab2\\analyst\\zf\\datasets\\partnerlab\\gtophat54\\junctions.bed",
				"GTopHat54 junctions", null);
		addJunctions(juncs,"\\\\fileserver.example\\solexa_lab2\\analyst\\zf\\datasets\\partnerlab\\gtophat37\\junctions.bed",
				"GTopHat37 junctions", null);
		addJunctions(juncs, "\\\\fileserver.example\\solexa_lab2\\analyst\\zf\\datasets\\partnerlab\\tophat76\\junctions.bed",
				"TopHat76 junctions", null);
		addJunctions(juncs, "\\\\fileserver.example\\solexa_lab2\\analyst\\zf\\datasets\\partnerlab\\tophat54\\junctions.bed",
				"TopHat54 junctions", null);
		addJunctions(juncs, "\\\\fileserver.example\\solexa_lab2\\analyst\\zf\\datasets\\partnerlab\\tophat37\\junctions.bed",
				"TopHat37 junctions", null);

		
		writeJunctions(juncs,"W:\\analyst\\zf\\sequence\\dr6.all2.juncs");
	}
	
	
	/**
	 * Writes one line per junction as chr, start-1, end and strand. Only '+' and '-' strands are
	 * written.
	 */
	public static void writeJunctions(Map<String, Map<Character, Map<Long, Set<Long>>>> juncs, String filename) throws IOException {
		int totalJunctions = 0;
		BufferedWriter bw = OutputUtilities.openOutput(filename);
		for (String chr : juncs.keySet()) {
			for (char strand : juncs.get(chr).keySet()) {
				if (strand!='+' && strand !='-')
					continue;
				Map<Long, Set<Long>> pairMap = juncs.get(chr).get(strand);
				for (long start : pairMap.keySet()) {
					// prevEnd restarts at 0 for every start. Ends within 1 of the previous end in
					// this set's iteration order are echoed to stdout.
					long prevEnd = 0;
					for (long end : pairMap.get(start)) {
						if (Math.abs(end-prevEnd)<2) {
							System.out.println(chr + "\t" + start + "\t" + end + "\t" + prevEnd);
						}
						bw.write(chr + "\t" + (start-1) + "\t" + end + "\t" + strand + "\n");
						prevEnd = end;
						totalJunctions++;
					}
				}
			}
		}
		bw.close();
	}
	
	public void identifyProblematicRegions() throws IOException {
		LocatedGeneDb genes = LocatedGeneDb.readBinary("W:\\analyst\\zf\\domains\\dr7.cufflinksWJ.0.1.bin");
		
		for (String chr : genes.getChrNames()) {
			Map<Long, Integer> bin2genes = new HashMap<Long,Integer>();
			for (LocatedGene gene : genes.getGenesByChr(chr)) {
				// Uses 1 kb bins, counting every bin a gene touches. A gene spanning 1500..3200
				// counts in bins 1, 2 and 3.
				for (long bin=gene.getStart()/1000; bin<=gene.getEnd() / 1000; bin++) {
					CollectionUtil.incCountMap(bin2genes, bin);
				}
			}
			AbstractList<Long> bList = new ArrayList<Long>();
			AbstractList<Integer> cList = new ArrayList<Integer>();
			for (long key : bin2genes.keySet()) {
				bList.add(key);
				cList.add(bin2genes.get(key));
			}
			int[] ranks = VecCalc.sortWithRanks(ListCalc.getLongArr(cList));
			// Takes at most the last 10 ranks and prints only bins holding more than 10 genes.
			for (int k = ranks.length-1; k >= Math.max(0, ranks.length-10); k--) {
				if (cList.get(ranks[k]) > 10)
					System.out.println(chr + "\t" + (bList.get(ranks[k])*1000) + "\t" + cList.get(ranks[k]));
			}
		}
	}
	
	
	/**
	 * Columns from 4 onward are per-condition cells split on '|', with field 1 the ID and field 3
	 * the value. A "-" cell leaves 0. The row length minus 4 must not exceed condNames.length,
	 * since the top condition's index selects a tissue set. Returns {sums, capped max fractions}.
	 */
	public AbstractList<Float>[] computeExpressionStats(LocatedGeneDb db, String[][] expTable, 
			float minExp, float maxMaxAv, String expFile, String[] condNames) throws IOException {
		AbstractList<Float> rpkms = new ArrayList<Float>();
		AbstractList<Float> maxAvs = new ArrayList<Float>();
		
		float pseudo = 0.5f;
		
		ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		
		expData.setConditionTitles(condNames);
		
		Set[] tissueSpecifics = new Set[condNames.length];
		for (int i = 0; i<tissueSpecifics.length; i++)
			tissueSpecifics[i] = new HashSet();
		
		int allTissueSpecific = 0;
		
		for (String[] row : expTable) {
			float[] prof = new float[row.length-4];
			float maxExp = 0;
			String id = "";
			for (int k = 4; k<row.length; k++) {
				if (!row[k].equals("-")) {
					// The ID is taken from the last non-"-" cell.
					id = row[k].split("\\|")[1];
					float exp = Float.parseFloat(row[k].split("\\|")[3]);
					maxExp = Math.max(exp, maxExp);
					prof[k-4] = exp;
				}
			}
			if (!db.getIdentifiers().contains(id))
				continue;
			if (maxExp <= minExp)
				continue;
			float rpk = VecCalc.sum(prof);
			rpkms.add(rpk);
			// maxAv is the top condition's share of the total. For example, {8,1,1} gives 0.8,
			// which is above 0.75 and counts as tissue-specific. Only the value stored in maxAvs
			// is capped at maxMaxAv.
			float maxAv = VecCalc.getMax(prof) / VecCalc.sum(prof);
			if (maxAv>.75) {
				// Tissue sets are keyed by row[0], while the matrix is keyed by the parsed ID.
				tissueSpecifics[VecCalc.getMaxInd(prof)].add(row[0]);
				allTissueSpecific++;
			}
			maxAvs.add(Math.min(maxMaxAv,maxAv));
			expData.addRow(id, id, prof);
		}
		System.out.println(expData.sizeProbes() + "/" + expTable.length + " with enough expression");
	
		expData.writeTabDelimited(expFile);
		
		System.out.println(allTissueSpecific + "\t" + 
				((float)allTissueSpecific)/expData.sizeProbes() + "\tTissue specific");
		
		for (int i = 0; i<tissueSpecifics.length; i++) {
			System.out.println(condNames[i] + "\t" + tissueSpecifics[i].size() + "\t" +
					((float)tissueSpecifics[i].size()) / allTissueSpecific);
		}
		
		return new AbstractList[]{rpkms, maxAvs};
	}
	
	
	protected void writeDistributionPair(AbstractList<Float> d1, AbstractList<Float> d2,
			String filename) throws IOException {
		AbstractList<AbstractList<? extends Number>> fpkmDistribs =
			new ArrayList<AbstractList<? extends Number>>();
		fpkmDistribs.add(d1);
		fpkmDistribs.add(d2);
		BufferedWriter bwFPKs = OutputUtilities.openOutput(filename);
		// The header labels d1 as lincRNAs and d2 as protein coding, so callers must pass them in
		// that order.
		bwFPKs.write("lincRNAs\t\"Protein coding\"\n");
		OutputUtilities.writeDistribs(fpkmDistribs, bwFPKs);
		bwFPKs.close();
	}
}
