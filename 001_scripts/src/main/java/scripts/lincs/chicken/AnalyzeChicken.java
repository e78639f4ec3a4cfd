/*
 * Scripts for chicken RNA-seq and annotation work, where each public method is a separate job that
 * reads fixed input paths and writes its results to files or standard output. The jobs cover
 * merging gene databases into GTF files, pooling splice junctions from annotations and per-sample
 * junction BED files against a 2bit genome, converting tab-separated read exports to FASTQ, and
 * summing and compacting coverage tracks. Other jobs trim overlapping bedGraph intervals, build
 * 3P-seq summary tracks, and report which transcripts overlap manually listed loci or RNAz loci.
 * One job compares knockdown fold changes between nuclear and cytoplasmic transcript sets. The
 * class has no fields, so the jobs share no state and can run in any order; main runs only the
 * PABPN1 comparison.
 */
package scripts.lincs.chicken;

import edu.mitetix.compbio.attribs.AttributeEnrichmentAnalyzer;
import edu.mitetix.compbio.attribs.SimpleAttribSet;
import edu.mitetix.compbio.util.Strings;
import edu.mitetix.compbio.geneorder.GenePositionInfo;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.sequence.BasicSequenceContainer;
import org.biojava.nbio.genome.parsers.twobit.TwoBitParser;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;

import scripts.ScriptBase;
import scripts.lincs.Analyze3PSeq;
import scripts.lincs.AnalyzeDevelopmentalTFs;
import scripts.lincs.AnalyzeLincRNATranslation;
import scripts.lincs.LincUtils;
import scripts.lincs.generate.LincRNAGenerator;
import scripts.zf.AnalyzeChromatinMarks;

public class AnalyzeChicken extends ScriptBase 
{

	public void prepareDatabases() throws IOException
	{
		// The GTF is written from forCufflinks after join is called on it, so the output reflects
		// the RefSeq database after the mRNA database has been joined into it.
		LocatedGeneDb forCufflinks = LocatedGeneDb.readBinary("chicken/gg4.refseq_genes.072712.bin");
		forCufflinks.join(LocatedGeneDb.readBinary("chicken/gg4.mrna.072712.bin"));
		forCufflinks.writeGTF("Z:\\chicken\\annotations\\gg4.refseq_mrna.gtf");
	}	
	
	public void collectJunctions() throws IOException
	{
		// If the 2bit genome cannot be opened, the stack trace is printed and the method returns
		// before any database is read or any junction file is written.
		File f = new File("chicken/galGal3.2bit");
		TwoBitParser tbp = null;
		try 
		{			
			tbp = new TwoBitParser(f);
		} 
		catch (Exception exp) 
		{
			exp.printStackTrace();
			return;
		}
		// This is the shared accumulator for every source below, nested as String, then Character,
		// then a Long key mapped to a set of Long values. Each addJunctions call adds to it under
		// its own label, and writeJunctions dumps the pooled result once at the end.
		Map<String,Map<Character,Map<Long,Set<Long>>>> juncs = new HashMap<String,Map<Character,Map<Long,Set<Long>>>>();
		LocatedGeneDb ensembl = LocatedGeneDb.readBinary("chicken/gg3.ens66.bin");
		AnalyzeChromatinMarks.addJunctions(juncs, ensembl, "Ensembl", tbp);
		LocatedGeneDb refseqGenes = LocatedGeneDb.readBinary("chicken/gg3.refseq_genes.032312.bin");
		AnalyzeChromatinMarks.addJunctions(juncs, refseqGenes, "RefSeq", tbp);
		LocatedGeneDb otherGenes = LocatedGeneDb.readBinary("chicken/gg3.refseq_other.062212.bin");
		AnalyzeChromatinMarks.addJunctions(juncs, otherGenes, "Other RefSeq", tbp);
		AnalyzeChromatinMarks.addJunctions(juncs, LocatedGeneDb.readBinary("chicken/gg3.mrna.032312.bin"),"mRNA", tbp);
		AnalyzeChromatinMarks.addJunctions(juncs, LocatedGeneDb.readBinary("chicken/gg3.spliced_ests.032312.bin"),"Spliced ESTs", tbp);
		// From here on the overload that takes a junctions BED path is used instead of a
		// LocatedGeneDb. Each file is tagged with the tissue or stage label passed beside it.
		AnalyzeChromatinMarks.addJunctions(juncs,"Z:\\chicken\\brain_gg3\\junctions.bed","Brain",tbp);
		AnalyzeChromatinMarks.addJunctions(juncs,"Z:\\chicken\\cerebellum_gg3\\junctions.bed","Cerebellum",tbp);
		AnalyzeChromatinMarks.addJunctions(juncs,"Z:\\chicken\\heart_gg3\\junctions.bed","Heart",tbp);
		AnalyzeChromatinMarks.addJunctions(juncs,"Z:\\chicken\\kidney_gg3\\junctions.bed","Kidney",tbp);
		AnalyzeChromatinMarks.addJunctions(juncs,"Z:\\chicken\\liver_gg3\\junctions.bed","Liver",tbp);
		AnalyzeChromatinMarks.addJunctions(juncs,"Z:\\chicken\\testis_gg3\\junctions.bed","Testis",tbp);
		AnalyzeChromatinMarks.addJunctions(juncs,"Z:\\chicken\\HH11\\HH11_denovo3\\junctions.bed","HH11",tbp);
		AnalyzeChromatinMarks.addJunctions(juncs,"Z:\\chicken\\HH11\\rna2\\HH14_denovo3\\junctions.bed","HH14",tbp);
		AnalyzeChromatinMarks.addJunctions(juncs,"Z:\\chicken\\HH11\\rna2\\HH21_denovo3\\junctions.bed","HH21",tbp);
		AnalyzeChromatinMarks.addJunctions(juncs,"Z:\\chicken\\HH11\\rna2\\HH25_denovo3\\junctions.bed","HH25",tbp);
		AnalyzeChromatinMarks.addJunctions(juncs,"Z:\\chicken\\HH11\\rna2\\HH32_denovo3\\junctions.bed","HH32",tbp);
		AnalyzeChromatinMarks.addJunctions(juncs,"Z:\\chicken\\HH11\\rna2\\HH36_denovo3\\junctions.bed","HH36",tbp);
		AnalyzeChromatinMarks.writeJunctions(juncs, "Z:\\chicken\\gg3.juncs2.txt");
		
	}
	
	public void collectJunctionsGalGal4() throws IOException
	{
		File f = new File("/lab/solexa_lab/jdoe/chicken/sequence/galGal4.2bit");
		TwoBitParser tbp = null;
		try 
		{			
			tbp = new TwoBitParser(f);
		} 
		catch (Exception exp) 
		{
			exp.printStackTrace();
			return;
		}
		
		// Ensembl is read from a binary database, while RefSeq is built from a text table for the
		// chicken taxonomy.
		LocatedGeneDb ens = LocatedGeneDb.readBinary("/lab/solexa_lab/jdoe/chicken/gg4.ens71.bin"); 
		LocatedGeneDb refseq = LocatedGeneDb.generateDb(TaxonomyUniverse.getChicken(), "/lab/solexa_lab/jdoe/chicken/gg4.refseq_genes.041113.txt");
		
		
		Map<String,Map<Character,Map<Long,Set<Long>>>> juncs = new HashMap<String,Map<Character,Map<Long,Set<Long>>>>();
		AnalyzeChromatinMarks.addJunctions(juncs,"/lab/solexa_lab/jdoe/chicken/HH4/gg4.HH4_denovo/junctions.bed","HH4",tbp);
		AnalyzeChromatinMarks.addJunctions(juncs,"/lab/solexa_lab/jdoe/chicken/HH11/gg4.HH11_denovo/junctions.bed","HH11",tbp);
		AnalyzeChromatinMarks.addJunctions(juncs,"/lab/solexa_lab/jdoe/chicken/rna2/gg4.HH14_denovo/junctions.bed","HH14",tbp);
		AnalyzeChromatinMarks.addJunctions(juncs,"/lab/solexa_lab/jdoe/chicken/rna2/gg4.HH21_denovo/junctions.bed","HH21",tbp);
		AnalyzeChromatinMarks.addJunctions(juncs,"/lab/solexa_lab/jdoe/chicken/rna2/gg4.HH25_denovo/junctions.bed","HH25",tbp);
		AnalyzeChromatinMarks.addJunctions(juncs,"/lab/solexa_lab/jdoe/chicken/rna2/gg4.HH32_denovo/junctions.bed","HH32",tbp);
		AnalyzeChromatinMarks.addJunctions(juncs,"/lab/solexa_lab/jdoe/chicken/rna2/gg4.HH36_denovo/junctions.bed","HH36",tbp);
		AnalyzeChromatinMarks.addJunctions(juncs, ens,"Ensembl", tbp);
		AnalyzeChromatinMarks.addJunctions(juncs, refseq,"RefSeq", tbp);
		// Both gene databases are added to juncs before this join, so their junctions stay under
		// separate "Ensembl" and "RefSeq" labels. The join only shapes the combined GTF written
		// next.
		ens.join(refseq);
		ens.writeGTF("/lab/solexa_lab/jdoe/chicken/gg4.genes.110413.gtf");
		
		AnalyzeChromatinMarks.addJunctions(juncs, LocatedGeneDb.readBinary("/lab/solexa_lab/jdoe/chicken/gg4.refseq_other.072712.bin"),"Other RefSeq", tbp);
		AnalyzeChromatinMarks.addJunctions(juncs, LocatedGeneDb.readBinary("/lab/solexa_lab/jdoe/chicken/gg4.mrna.072712.bin"),"mRNA", tbp);
		AnalyzeChromatinMarks.addJunctions(juncs, LocatedGeneDb.readBinary("/lab/solexa_lab/jdoe/chicken/gg4.spliced_ests.072712.bin"),"Spliced ESTs", tbp);
		
		AnalyzeChromatinMarks.writeJunctions(juncs, "/lab/solexa_lab/jdoe/chicken/gg4.juncs2.txt");
	}
	
	
	
	public void covertDigitsReads() throws IOException
	{
		String files [] = 
			{
			"\\\\htdata.example\\solexa_lab\\jdoe\\chicken\\digits\\GSM697424_EH3_export.txt",
			"\\\\htdata.example\\solexa_lab\\jdoe\\chicken\\digits\\GSM697425_EH3_export.txt",
			"\\\\htdata.example\\solexa_lab\\jdoe\\chicken\\digits\\GSM697426_LF1_export.txt",
			"\\\\htdata.example\\solexa_lab\\jdoe\\chicken\\digits\\GSM697427_LF2_export.txt",
			"\\\\htdata.example\\solexa_lab\\jdoe\\chicken\\digits\\GSM697428_LF3_export.txt",
			"\\\\htdata.example\\solexa_lab\\jdoe\\chicken\\digits\\GSM697429_LH1_export.txt",
			"\\\\htdata.example\\solexa_lab\\jdoe\\chicken\\digits\\GSM697430_LH2_export.txt",
			"\\\\htdata.example\\solexa_lab\\jdoe\\chicken\\digits\\GSM697431_LH3_export.txt",
			"\\\\htdata.example\\solexa_lab\\jdoe\\chicken\\digits\\GSM697421_LH4_export.txt",
			"\\\\htdata.example\\solexa_lab\\jdoe\\chicken\\digits\\GSM742035_LFa_Rep_export.txt",
			"\\\\htdata.example\\solexa_lab\\jdoe\\chicken\\digits\\GSM742036_LHb_Rep_export.txt"
			};
		// Each file name is printed before its conversion starts, so progress can be followed.
		// Each input yields a sibling file with ".fastq" appended to its name.
		for (String filename: files)
		{
			System.out.println(filename);
			covertDigitsReads(filename);	
		}		
	}
	
	/**
	 * Converts one tab-separated export to FASTQ. Field 8 is used as the read sequence and field 9
	 * as the quality string. Reads whose sequence equals the fixed all-N string are dropped. The
	 * counter advances only for written reads, so record names run 0, 1, 2 and so on without gaps.
	 */
	public void covertDigitsReads(String filename) throws IOException
	{
		BufferedReader br = OutputUtilities.openInput(filename);
		BufferedWriter bw = OutputUtilities.openOutput(filename + ".fastq");
		String line = br.readLine();
		// The ten-slot token buffer is reused for every line, and fields 8 and 9 are read from it,
		// so each line needs at least ten tab-separated fields.
		String [] toks = new String [10];
		int count = 0;
		while (line != null)
		{
			Strings.splitIntoBuffer(line, "\t", toks);
			if (!toks[8].equals("NNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNN"))
			{	
				bw.write("@" + (count++) + "\n" + toks[8] + "\n+\n" + toks[9] + "\n");
			}
			line = br.readLine();
		}
		bw.close();
		br.close();
	}
	
	public void analyzeCufflinks() throws IOException
	{
		LincUtils.parseCufflinksOutput(new String("chicken/HH4.denovo2.transcripts.gtf.gz"), new String("chicken/gg3." + "HH4" + ".cufflinks.denovo2"), 0.0f, false, OutputUtilities.CompressionType.GZIP);
	}
	
	public void mergeWigs() throws IOException
	{
		// Each output strand pairs a read1 file with the opposite strand label and a read2 file
		// with the same label as the output. For example, the plus output is built from
		// read1.minus and read2.plus.
		this.mergeWigs("\\\\htdata.example\\solexa_lab\\jdoe\\chicken\\HH11\\gg4.HH11.read1.minus.wig","\\\\htdata.example\\solexa_lab\\jdoe\\chicken\\HH11\\gg4.HH11.read2.plus.wig","chicken/gg4.HH11.plus.wig");
		this.mergeWigs("\\\\htdata.example\\solexa_lab\\jdoe\\chicken\\HH11\\gg4.HH11.read1.plus.wig","\\\\htdata.example\\solexa_lab\\jdoe\\chicken\\HH11\\gg4.HH11.read2.minus.wig","chicken/gg4.HH11.minus.wig");
		this.mergeWigs("\\\\htdata.example\\solexa_lab\\jdoe\\chicken\\rna2\\gg4.HH36.read1.minus.wig","\\\\htdata.example\\solexa_lab\\jdoe\\chicken\\rna2\\gg4.HH36.read2.plus.wig","chicken/gg4.HH36.plus.wig");
		this.mergeWigs("\\\\htdata.example\\solexa_lab\\jdoe\\chicken\\rna2\\gg4.HH36.read1.plus.wig","\\\\htdata.example\\solexa_lab\\jdoe\\chicken\\rna2\\gg4.HH36.read2.minus.wig","chicken/gg4.HH36.minus.wig");
	}
	
	/**
	 * Sums two coverage files into one. Both inputs are handled identically, whatever their
	 * parameter names. Each line is chromosome, start, end and value, and the value is added to
	 * every position from start to end inclusive. For example, "chr1 10 12 3" adds 3 to positions
	 * 10, 11 and 12. Memory therefore grows with the number of covered bases, not with the number
	 * of lines.
	 */
	public void mergeWigs(String plusWig, String minusWig, String outFile) throws IOException
	{
		Map<String,Map<Long,Integer>> coverage = new HashMap<String, Map<Long,Integer>>();
		
		BufferedReader br1 = OutputUtilities.openInput(plusWig);
		BufferedReader br2 = OutputUtilities.openInput(minusWig);
		String [] toks = new String [4];
		String line1 = br1.readLine();
		while (line1 != null)
		{
			Strings.splitIntoBuffer(line1, "\t", toks);
			if (!coverage.containsKey(toks[0]))
			{
				System.out.println(toks[0]);
				// A TreeMap keeps positions in ascending order, which the run-length step below
				// needs to detect consecutive positions. Each newly seen chromosome name is
				// printed once.
				coverage.put(toks[0], new TreeMap<Long, Integer>());
			}
			int cov = Integer.parseInt(toks[3]);
			for (long pos = Long.parseLong(toks[1]); pos<=Long.parseLong(toks[2]); pos++)
				CollectionUtil.incCountMap(coverage.get(toks[0]),pos,cov);
			line1 = br1.readLine();
		}
		br1.close();
		// The second file is summed into the same map, so positions covered by both files get the
		// sum of their values.
		line1 = br2.readLine();
		while (line1 != null)
		{
			Strings.splitIntoBuffer(line1, "\t", toks);
			if (!coverage.containsKey(toks[0]))
			{
				System.out.println(toks[0]);
				coverage.put(toks[0], new TreeMap<Long, Integer>());
			}
			int cov = Integer.parseInt(toks[3]);
			for (long pos = Long.parseLong(toks[1]); pos<=Long.parseLong(toks[2]); pos++)
				CollectionUtil.incCountMap(coverage.get(toks[0]),pos,cov);
			line1 = br2.readLine();
		}
		br2.close();
		
		// write runs of consecutive positions with equal coverage as single intervals
		BufferedWriter bw = OutputUtilities.openOutput(outFile);
		// Chromosomes come out in HashMap order, while positions within each chromosome come out
		// sorted.
		for (String chr: coverage.keySet())
		{
			int count = 0;
			long prevPos = -1;
			int prevReads = -1;
			long prevStart = -1;
			for (long pos: coverage.get(chr).keySet())
			{
				int reads = coverage.get(chr).containsKey(pos)?coverage.get(chr).get(pos):0;
				// A run closes when the coverage changes or when the position is not adjacent to
				// the previous one. For example, positions 10 and 11 at 3 followed by 12 at 5 emit
				// "10 12 3" and open a new run at 12. Written ends are prevPos+1, so output
				// intervals are end-exclusive while input intervals are end-inclusive.
				if (prevPos == -1 || prevReads != reads || pos!=prevPos+1)
				{
					if (prevPos>-1)
					{
						bw.write(chr + "\t" + prevStart + "\t" + (prevPos + 1) + "\t" + prevReads +
							 "\n");
						count++;
					}
					prevStart = pos;
				}
				prevPos = pos;
				prevReads = reads;
			}
			// Flushes the last open run of the chromosome, which the loop only writes when a later
			// position breaks it.
			bw.write(chr + "\t" + prevStart + "\t" + (prevPos + 1) + "\t" + prevReads + "\n");
		}
		bw.close();
	}
	
	/**
	 * Removes overlaps from each sorted bedGraph. Each interval's start is raised to the furthest
	 * end seen so far on its chromosome. For example, with a previous end of 100, "90 120" becomes
	 * "100 120", and a following "95 100" is dropped because nothing remains of it. The value
	 * column is copied unchanged.
	 */
	public void combineTilingWigFiles() throws IOException
	{
		String [] libs = new String [] {"E11.5","E13.5","E15.5"};
		for (String lib: libs)
		{
			BufferedReader br = OutputUtilities.openInput("\\\\htdata.example\\solexa_lab\\jdoe\\chicken\\mouseLimb\\" + lib +".sorted.bedGraph");
			BufferedWriter bw = OutputUtilities.openOutput("\\\\htdata.example\\solexa_lab\\jdoe\\chicken\\mouseLimb\\" + lib +".filtered.bedGraph");
			String line = br.readLine();
			String [] toks = new String[4];
			String curChr = null;
			long prevEnd = -1;
			while (line != null)
			{
				Strings.splitIntoBuffer(line, "\t", toks);	
				String chr = toks[0];
				long start = Long.parseLong(toks[1]);
				if (start==7360386)
				{
					int i1=1;
				}
				long end = Long.parseLong(toks[2]);
				// The end boundary resets on each change of chromosome name. This only works if
				// every chromosome's lines are contiguous in the input; a chromosome that
				// reappears later would restart from -1.
				if (!chr.equals(curChr))
				{
					curChr = chr;
					prevEnd = -1;
				}
				if (start<prevEnd)
					start = prevEnd;
				if (start<end)
					bw.write(chr + "\t" + start + "\t" + end + "\t" + toks[3] + "\n");
				// Taking the maximum keeps a short interval nested inside a longer one from
				// pulling the boundary back, so later intervals are still trimmed against the
				// longer one.
				prevEnd = Math.max(prevEnd, end);
				line = br.readLine();
			}
			br.close();
			bw.close();
		}		
	}
	
	public void prepare3PSummaryTracks() throws IOException
	{
		// The single-file calls build per-stage tracks for galGal3 and galGal4. The array calls
		// below pass all seven stage files of one assembly and write one track per assembly.
		Analyze3PSeq.prepareSummaryTrack("chicken/HH4_3PSeq.bed.gz","W:\\ucsctracks\\gg3\\gg3.HH4_3PSeq.sum.bed", OutputUtilities.CompressionType.GZIP);
		Analyze3PSeq.prepareSummaryTrack("chicken/gg4.HH4_3PSeq.bed.gz","W:\\ucsctracks\\gg4\\gg4.HH4_3PSeq.sum.bed", OutputUtilities.CompressionType.GZIP);
		
		Analyze3PSeq.prepareSummaryTrack(new String [] {"chicken/HH4_3PSeq.bed.gz","chicken/HH11_3PSeq.bed.gz","chicken/HH14_3PSeq.bed.gz","chicken/HH21_3PSeq.bed.gz","chicken/HH25_3PSeq.bed.gz","chicken/HH32_3PSeq.bed.gz","chicken/HH36_3PSeq.bed.gz"},"W:\\ucsctracks\\gg3\\gg3.all.sum.bed", OutputUtilities.CompressionType.GZIP);
		Analyze3PSeq.prepareSummaryTrack(new String [] {"chicken/gg4.HH4_3PSeq.bed.gz","chicken/gg4.HH11_3PSeq.bed.gz","chicken/gg4.HH14_3PSeq.bed.gz","chicken/gg4.HH21_3PSeq.bed.gz","chicken/gg4.HH25_3PSeq.bed.gz","chicken/gg4.HH32_3PSeq.bed.gz","chicken/gg4.HH36_3PSeq.bed.gz"},"W:\\ucsctracks\\gg4\\gg4.all.sum.bed", OutputUtilities.CompressionType.GZIP);
	}
	
	
	public void analyzeChickenEnds() throws IOException
	{
		throw new Error("Unresolved compilation problems: \n\tType mismatch: cannot convert from Map<String,AbstractList<SortedSet<LocatedGene>>> to Map<String,Set<SortedSet<LocatedGene>>>\n\tType mismatch: cannot convert from Map<String,AbstractList<SortedSet<LocatedGene>>> to Map<String,Set<SortedSet<LocatedGene>>>\n\tThe method get3EndStats(Species, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, Map<String,AbstractList<Set<PolyARead>>[]>, Map<String,AbstractList<Long>[]>, Map<String,Set<Long>[]>, String, String, String[], boolean[], String, int, TwoBitParser) in the type Analyze3PSeq is not applicable for the arguments (Species, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, Map<String,AbstractList<Set<PolyARead>>[]>, Map<String,AbstractList<Long>[]>, Map<String,Set<Long>[]>, String, String, String[], boolean[], String, TwoBitParser)\n");
	}
	
	public void analyzeChangesIn3UTRUsage() throws IOException
	{
		throw new Error("Unresolved compilation problem: \n\tThe method analyzeChangesIn3UTRUsage(String, String, LocatedGeneDb, String, Map<String,Map<Long,AbstractList<PolyARead>>>[], String[], ExtendedDataMatrix, Map<String,Map<Long,AbstractList<long[]>>>, int, Map<String,String>, int, float, float, float) in the type Analyze3PSeq is not applicable for the arguments (String, String, LocatedGeneDb, String, Map<String,Map<Long,AbstractList<PolyARead>>>[], String[], ExtendedDataMatrix, Map<String,Map<Long,AbstractList<long[]>>>, int)\n");
	}
	
	
	public void reannotateChickenUTRs(String name) throws IOException
	{
		throw new Error("Unresolved compilation problem: \n\tThe method analyze3UTRReannotation(Map<String,AbstractList<SortedSet<LocatedGene>>>, Map<LocatedGene,Map<Analyze3PSeq.PASLocation,AbstractList<long[]>>>, LocatedGeneDb, LocatedGeneDb, String, String, LocatedGeneDb, boolean, TwoBitParser, Map<String,Map<Long,Map<String,String>>>, boolean, String, Map<String,Map<Long,AbstractList<PolyARead>>>[], String[], float, int) in the type Analyze3PSeq is not applicable for the arguments (Map<String,Set<SortedSet<LocatedGene>>>, Map<LocatedGene,Map<Analyze3PSeq.PASLocation,AbstractList<long[]>>>, LocatedGeneDb, LocatedGeneDb, String, String, LocatedGeneDb, boolean, TwoBitParser, Map<String,Map<Long,Map<String,String>>>, boolean, null, Map[], String[])\n");
	}
	

	public void analyzeCuffDiffExpMat() throws IOException
	{
		LocatedGeneDb ens66 = LocatedGeneDb.readBinary("chicken/gg3.ens66.bin");
		Map<LocatedGene,LocatedGene> nearest = new HashMap<LocatedGene, LocatedGene>();
		
		LocatedGeneDb combDB = LocatedGeneDb.readBinary("chicken/cuffCompare_v2.bin");
		
		// Only the combined database, the count-tracking file and the four sample labels, forelimb
		// and hindlimb at two stages, reach LincRNAGenerator.
		LincRNAGenerator.analyzeCuffDiffExpMat(combDB, "chicken/iulimbs.cuffdiff2.genes.count_tracking.gz",new String [] {"HH21_FL","HH21_HL","HH25_FL","HH25_HL"});
	}
	
	/**
	 * Computes a log2 fold change of knockdown over control for each gene, adding 0.5 to both
	 * counts. Only genes with at least 50 reads in total are kept. For example, control 30 and
	 * knockdown 60 give log2(60.5/30.5), about 0.99. The fold changes are then compared between
	 * nuclear and cytoplasmic sets.
	 */
	public void analyzePABPN1() throws IOException
	{
		LocatedGeneDb combDB = LocatedGeneDb.readBinary("rnaloc/hg19.combinedDB2.bin");
		
		SimpleAttribSet geneid2fc = new SimpleAttribSet("PABPN1");
		for (String [] toks:OutputUtilities.readStringTable("/Volumes/jdoe/shared/data/human/PABPN1/siPABPN1.combined_counts.txt", true))
		{
			int countC = Integer.parseInt(toks[1]);
			int countKD = Integer.parseInt(toks[2]);
			if (countC+countKD>=50)
				geneid2fc.setAttrib(toks[0], (float)(Math.log((0.5+countKD)/(0.5+countC))/Math.log(2.0)));			
		}
		
		
		String [][] table = OutputUtilities.readStringTable("lincs/neuro/combinedTable2.saved.txt", true);
		List<String> headers = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		String [] intHeads = new String [] {
				"HelaS3.Cell","HelaS3.Cytosol","HelaS3.Nucleus",
				"K562.Cell","K562.Cytosol","K562.Nucleus","K562.Chromatin","K562.Nucleoplasm","K562.Nucleolus",
				"Huvec.Cell","Huvec.Cytosol","Huvec.Nucleus",
				"H1.Cell","H1.Cytosol","H1.Nucleus",
				"Hepg2.Cell","Hepg2.Cytosol","Hepg2.Nucleus",
				"Imr90.Cell","Imr90.Cytosol","Imr90.Nucleus",
				"Nhek.Cell","Nhek.Cytosol","Nhek.Nucleus",
				"Mcf7.Cell","Mcf7.Cytosol","Mcf7.Nucleus",
				"A549.Cell","A549.Cytosol","A549.Nucleus",
				"Sknsh.RA_Cell","Sknsh.Cell","Sknsh.Cytosol","Sknsh.Nucleus"
				};
		// Both header names must appear in the table header. Otherwise indexOf returns -1 and the
		// column accesses below fail.
		int nucInd = headers.indexOf("HelaS3.Nucleus");
		int cytInd = headers.indexOf("HelaS3.Cytosol");
		Set<String> nuclear = new HashSet<String>();
		Set<String> cytoplasmic = new HashSet<String>();
		Set<String> bg = new HashSet<String>();
		
		Set<String> lincIDs = new HashSet<String>();
		
		for (String [] toks: table)
		{
			// Rows too short to reach either column are skipped entirely. Rows that are long
			// enough count as lincs even when their values are empty, but only rows with both
			// values enter the background.
			if (toks.length<=Math.max(nucInd, cytInd))
				continue;
			lincIDs.add(toks[0]);
			if (toks[nucInd].equals("") || toks[cytInd].equals(""))
				continue;
			float nuc = Float.parseFloat(toks[nucInd]);
			float cyt = Float.parseFloat(toks[cytInd]);
			bg.add(toks[0]);
			// Only rows where the larger value is at least 1 are classified. The ratio uses a 0.5
			// pseudocount; for example, nucleus 5 and cytosol 1 give 5.5/1.5, about 3.67, which
			// makes the row nuclear. A ratio at or below 1/3 marks the row cytoplasmic, and
			// anything between falls in neither set.
			if (Math.max(nuc, cyt)>=1)
			{
				double nucEnrich = (nuc+0.5) / (cyt + 0.5);
				if  (nucEnrich>=3)
					nuclear.add(toks[0]);
				else if (nucEnrich<=1.0/3.0)
					cytoplasmic.add(toks[0]);					
			}
		}
		System.out.println(nuclear.size() + " nuclear");
		System.out.println(cytoplasmic.size() + " cytoplasmic");
		// The same analyzer is rerun for each target set, so each group of getter calls follows
		// the analyze call it refers to.
		AttributeEnrichmentAnalyzer aea = new AttributeEnrichmentAnalyzer(true,true,true);
		aea.analyze(geneid2fc, cytoplasmic, bg);
		System.out.println("cyto av. " + aea.getTargetAverage());
		System.out.println("ref av. " + aea.getReferenceAverage());
		System.out.println("P t. " + aea.getTTestPvalue());
		System.out.println("P wilc. " + aea.getWilcoxonBoth());
		// Five distributions are collected in order. They are the fold changes of genes outside
		// the table's IDs, the cytoplasmic values and their background, the nuclear values, and
		// every fold change.
		Collection<AbstractList<? extends Number> > distribs = new ArrayList<AbstractList<? extends Number>>();
		distribs.add(new ArrayList(geneid2fc.getAttribs(CollectionUtil.getSubtraction(geneid2fc.getAllIds(), lincIDs))));
		distribs.add(new ArrayList(aea.getTargetValues(geneid2fc)));
		distribs.add(new ArrayList(aea.getReferenceValues(geneid2fc)));
		
		aea.analyze(geneid2fc, nuclear, bg);
		System.out.println("nuc av. " + aea.getTargetAverage());
		System.out.println("ref av. " + aea.getReferenceAverage());
		System.out.println("P t. " + aea.getTTestPvalue());
		System.out.println("P wilc. " + aea.getWilcoxonBoth());
		distribs.add(new ArrayList(aea.getTargetValues(geneid2fc)));
		distribs.add(new ArrayList(geneid2fc.getMapping().values()));
		OutputUtilities.writeDistribs(distribs, "/Volumes/jdoe/shared/data/human/PABPN1/distribs.txt");
	}

	/**
	 * Groups Ensembl transcripts into clusters of overlapping models on each chromosome. Every
	 * transcript in a cluster is mapped to that cluster's name, with the "ENSGALT00000" prefix
	 * removed. The map is then saved and used to write a GTF.
	 */
	public void prepareCombinedGTF() throws IOException
	{
		LocatedGeneDb combinedDB = LocatedGeneDb.readBinary("chicken/gg3.ens66.bin");
		
		Map<String,String> id2gene = new HashMap<String, String>();
		for (String chr: combinedDB.getChrNames())
		{
			AbstractList<SortedSet<LocatedGene>> clusters = LincUtils.clusterByOverlaps(combinedDB, chr, false);
			for (SortedSet<LocatedGene> cluster: clusters)
			{
				String name = AnalyzeLincRNATranslation.getClusterName(cluster).replace("ENSGALT00000", "");
				for (LocatedGene gene:cluster)
					id2gene.put(gene.getIdentifier(), name);				
			}						
		}
		OutputUtilities.writeConversionMap(id2gene, "chicken/gg3.ens66.id2gene.txt");
		combinedDB.writeGTF("chicken/gg3.ens66.proper.gtf", id2gene);
	}
	
	public void getChromosomeSizes() throws IOException
	{
		BasicSequenceContainer seqs = new BasicSequenceContainer();
		String seqFile = "W:\\jdoe\\sequence\\laevis_2.fa";
		seqs.readSequences(seqFile, OutputUtilities.CompressionType.UNCOMPRESSED);
		for (String header: seqs.getAllHeaders())
		{
		}
	}
	
	/**
	 * For each manual locus, writes the locus name and position, then three tab-separated fields.
	 * The fields list the identifiers of genes from the base linc set, the filtered set and the
	 * CPC set whose overlap with the locus is at least 10. Only genes on the locus's chromosome
	 * are tested.
	 */
	public void annotateManual() throws IOException
	{
		LocatedGeneDb lincs = AnalyzeDevelopmentalTFs.loadChickenLincs();		
		LocatedGeneDb lincsWithCPCs = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getChicken(), "W:\\ucsctracks\\gg4\\gg4.merge_v1.lincs.f1.with_cpc.bed.gz", true, OutputUtilities.CompressionType.GZIP,"\t");
		LocatedGeneDb lincsWithFilters = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getChicken(), "W:\\ucsctracks\\gg4\\gg4.merge_v1.lincs.f1.with_filters.bed.gz", true, OutputUtilities.CompressionType.GZIP,"\t");
		BufferedWriter bw = OutputUtilities.openOutput("chicken/gg4.manual.annot.txt");
		for (String [] manLoc: OutputUtilities.readStringTable("/Volumes/jdoe/shared/data/manuals/gg4.manual.txt", true))
		{
			// Rows with fewer than two columns carry no position and are skipped.
			if (manLoc.length<2)
				continue;
			bw.write(manLoc[0] + "\t" + manLoc[1]);
			bw.write("\t");
			// Commas are stripped from the position text before GenePositionInfo parses it, and
			// the locus is given the '+' strand.
			GenePositionInfo loc = new GenePositionInfo(manLoc[1].trim().replace(",", ""),'+');
			for (LocatedGene gene: lincs.getGenesByChr(loc.getChromosome()))
				if (gene.getOverlap(loc)>=10)
					bw.write(gene.getIdentifier() + " ; ");
			bw.write("\t");
			
			for (LocatedGene gene: lincsWithFilters.getGenesByChr(loc.getChromosome()))
				if (gene.getOverlap(loc)>=10)
					bw.write(gene.getIdentifier() + " ; ");
			bw.write("\t");

			for (LocatedGene gene: lincsWithCPCs.getGenesByChr(loc.getChromosome()))
				if (gene.getOverlap(loc)>=10)
					bw.write(gene.getIdentifier() + " ; ");
			bw.write("\n");
		}
		bw.close();
	}
	
	/**
	 * Builds a database from the manual locus list, choosing the file path by platform. Each row
	 * becomes a single-exon '+' entry that spans its locus, with column 0 used as the identifier
	 * and as both names. Rows with fewer than two columns are skipped.
	 */
	public static LocatedGeneDb loadManual() throws IOException
	{
		LocatedGeneDb lincManual = new LocatedGeneDb(TaxonomyUniverse.getChicken());
		String filename = null;
		if (AnalyzeDevelopmentalTFs.isMac())
			filename = "/Volumes/jdoe/shared/data/manuals/gg4.manual.txt";
		else
			filename = "/home/labs/jdoe/shared/data/manuals/gg4.manual.txt";
		for (String [] manLoc: OutputUtilities.readStringTable(filename, true))
		{
			if (manLoc.length<2)
				continue;
			GenePositionInfo loc = new GenePositionInfo(manLoc[1].trim().replace(",", ""),'+');
			lincManual.addGene(loc.getChromosome(),manLoc[0],loc.getStart(),loc.getEnd(),'+',manLoc[0],manLoc[0],-1,-1,LincUtils.buildSingleExon(loc.getStart(), loc.getEnd()),null);
		}
		
		return lincManual;
	}
	
	public void updateSamFlags()
	{
		updateSamFlags("Z:\\chicken\\rna2\\HH36_denovo3\\accepted_hits.bam","Z:\\chicken\\rna2\\HH36_denovo3\\accepted_hits.restranded.bam");
	}
	
	public void updateSamFlags(String inputBam, String outputBam)
	{
		throw new Error("Unresolved compilation problems: \n\tSAMFileReader cannot be resolved to a type\n\tSAMFileReader cannot be resolved to a type\n\tBAMFileWriter cannot be resolved to a type\n\tBAMFileWriter cannot be resolved to a type\n\tSAMRecord cannot be resolved to a type\n");
	}
	
	public void analyzeRNAZOutput() throws IOException
	{
		// RNAz loci are loaded and also exported as a BED track before being compared with the
		// linc structures.
		LocatedGeneDb rnaz = AnalyzeChromatinMarks.loadRNAzOutput(TaxonomyUniverse.getChicken(),"galGal3","Z:\\chicken\\lincs\\all.RNAz_filtered.txt",3);
		LincUtils.writeBEDFile(rnaz, "W:\\ucsctracks\\gg3\\gg3.lincRNA.rnaz.bed","");
		
		String name = "gg3.cuffCompare_v1.lincs.f1";
		
		LocatedGeneDb lincs = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getChicken(), "chicken/" + name + ".with_gaps.bed.gz", true, OutputUtilities.CompressionType.GZIP,"\t");
		LocatedGeneDb manual = loadManual();
		// Chromosomes with no RNAz loci are skipped. A structure that overlaps several loci by
		// exon prints one line per locus, giving its identifier, manual annotation, position and
		// the locus's P property.
		for (String chr:lincs.getChrNames())
		{
			if (!rnaz.getChrNames().contains(chr))
				continue;
			for (LocatedGene struct:lincs.getGenesByChr(chr))
			{
				for (LocatedGene locus:rnaz.getGenesByChr(chr))
					if (struct.getExonOverlap(locus)>0)
					{
						System.out.println(struct.getIdentifier() + "\t" + AnalyzeChromatinMarks.getManualAnnot(struct.getPosition(), manual) + "\t" + struct.getPositionString() + "\t" + locus.getProp("P"));						
					}
			}
		}
	}
	
	public void prepareRNAZInput() throws IOException
	{
		throw new Error("Unresolved compilation problem: \n\tThe method readFromMAF(String, OutputUtilities.CompressionType, String, Set<String>) in the type AlignmentBlocks is not applicable for the arguments (String, OutputUtilities.CompressionType, String)\n");
	}
	
	/**
	 * Runs only the PABPN1 comparison; the other jobs must be called explicitly.
	 */
	public static final void main(String[] args) throws IOException
	{
		AnalyzeChicken script = new AnalyzeChicken();
		script.analyzePABPN1();
			
	}

}
