/*
 * Runs one of four independent analyses of FANTOM6 targets, chosen in main by the first
 * command-line argument. analyze merges oligo metadata with per-sample expression tables into one
 * wide table and writes target loci as BED files split by genome assembly. analyzeCandidates and
 * analyzeRefSeq count how selected or expressed lncRNAs overlap other lncRNA catalogues and
 * conserved stretches. annotateNearestGene lists the closest protein-coding genes for each
 * targeted gene. The methods share no fields; each loads its own inputs and writes its outputs
 * into the working directory or to stdout.
 */
package scripts.lincs.promoter;

import edu.mitetix.compbio.geneorder.GenePositionInfo;
import edu.mitetix.compbio.math.ListCalc;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import scripts.lincs.AnalyzeDevelopmentalTFs;
import scripts.lincs.LincUtils;

public class AnalyzeFANTOM6
{
	/**
	 * Turns a locus string such as "hg38::chr1:100..200,+" into {assembly, GenePositionInfo}; that
	 * example gives "hg38" and chr1 100–200 on strand '+'. Without a "::" prefix the assembly
	 * stays hg19. The result is an empty array for an empty string, or when the coordinate part
	 * splits into a single token on both ".." and "-". Callers treat any result shorter than two
	 * elements as unparseable.
	 */
	protected Object[] parsePosition(String loc)
	{
		String assembly = "hg19";
		
		if (loc.isEmpty())
			return new Object[0];
		
		String posStr = "";
		
		if (loc.split("::").length == 1)
			posStr = loc;
		else
		{
			assembly  = loc.split("::")[0];
			posStr = loc.split("::")[1];
		}
		
		System.out.println(posStr.split(":")[1].split("\\.\\.")[0]);
		String[] toks = posStr.split(":")[1].split("\\.\\.");
		
		// The dash fallback makes "chr1:100-200,+" parse the same as the ".." form.
		if (toks.length == 1)
			toks = posStr.split(":")[1].split("-");
		
		if (toks.length == 1)
			return new Object[0];		
		
		
		System.out.println(toks[0] + " " + toks[1] + " " + posStr);
		// The end coordinate drops everything after the first comma of the second token. The
		// strand is the first character after the first comma of the whole position string.
		GenePositionInfo pos = new GenePositionInfo(posStr.split(":")[0], Long.parseLong(toks[0]), 
				Long.parseLong(toks[1].split(",")[0]), posStr.split(",")[1].charAt(0));
		
		return new Object[] {assembly, pos};
	}

	/**
	 * Builds one table with a row for each gene in the first listed expression file and a column
	 * for each sample column whose header is a key of the metadata map. Each column is headed by
	 * its target "gene|symbol", so one target can head several columns. Along the way it writes
	 * four BED files of target loci: all parsed targets and those seen in a sample column, each
	 * split into hg19 and hg38.
	 */
	public void analyze(String mondoDBFile, String allFileList, String outRoot) throws IOException
	{
		// Sample-column headers of the expression files are looked up as keys of this map. The
		// header is read straight after loading, before any other table is read, because
		// getLatestTableHeader refers to the most recent load.
		Map<String,String[]> mongoMap = OutputUtilities.loadTableMap(mondoDBFile, 1);
		List<String> mongoHeaders = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		
		System.out.println(mongoHeaders);
		
		AbstractList<String> geneIDs = new ArrayList<>();
		AbstractList<String> geneSymbols = new ArrayList<>();
		// targets and cols are parallel lists: the j-th target labels the values in cols.get(j).
		AbstractList<String> targets = new ArrayList<>();
		AbstractList<String[]> cols = new ArrayList<>();
		
		// Keyed by "gene|symbol". When several metadata rows share a target, the row visited last
		// decides the stored position.
		Map<String,Object[]> fantomTargetsAll = new TreeMap<>();
		
		for (String id : mongoMap.keySet())
		{
			String[] mongoRow = mongoMap.get(id);
			Object[] posInfo = parsePosition(mongoRow[mongoHeaders.indexOf("oligo_info.target_transcript_loc")]);
			String target = mongoRow[mongoHeaders.indexOf("oligo_info.target_gene")] + "|" +
							mongoRow[mongoHeaders.indexOf("oligo_info.target_gene_symbol")];
			fantomTargetsAll.put(target, posInfo);
		}
		
		Set<String> fantomTargetsTargeted = new TreeSet<>();
		
		for (String filename : OutputUtilities.readIds(allFileList))
		{
			System.out.println("Reading " + filename);
			
			String[][] table = OutputUtilities.readStringTable(filename, true);
			
			// Gene order comes from the first file only. The columns of later files are copied row
			// by row into the same positions, so all files are expected to list genes in the same
			// order.
			if (geneIDs.isEmpty())
			{
				for (String[] row : table)
				{
					geneIDs.add(row[0]);
					geneSymbols.add(row[1]);
				}
			}
			
			List<String> headers = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
			
			// The first two columns hold gene ID and symbol, so sample columns start at index 2.
			for (int k=2; k<headers.size(); k++)
			{
				if (mongoMap.containsKey(headers.get(k)))
				{
					String[] mongoRow = mongoMap.get(headers.get(k));
					String target = mongoRow[mongoHeaders.indexOf("oligo_info.target_gene")] + "|" +
									mongoRow[mongoHeaders.indexOf("oligo_info.target_gene_symbol")];
					
					fantomTargetsTargeted.add(target);
					targets.add(target);
					
					String[] arr = new String[geneIDs.size()];
					
					// count advances only on copied rows. A row with fewer fields than the header
					// contributes nothing, and the unfilled slots at the end stay null.
					int count = 0;
					for (String[] row : table)
						if (row.length>=headers.size())
							arr[count++] = row[k];
					
					cols.add(arr);
				}
				else
					System.err.println("Unable to find metadata for " + headers.get(k));
			}
		}
		
		LocatedGeneDb targetsAllHg19 = new LocatedGeneDb(TaxonomyUniverse.getHuman());
		LocatedGeneDb targetsAllHg38 = new LocatedGeneDb(TaxonomyUniverse.getHuman());
		LocatedGeneDb targetsTargetedHg19 = new LocatedGeneDb(TaxonomyUniverse.getHuman());
		LocatedGeneDb targetsTargetedHg38 = new LocatedGeneDb(TaxonomyUniverse.getHuman());
		
		for (String target : fantomTargetsAll.keySet())
		{
			// A target whose locus could not be parsed has an empty array and gets no BED entry.
			if (fantomTargetsAll.get(target).length<2)
				continue;
			
			String asm = fantomTargetsAll.get(target)[0].toString();
			GenePositionInfo pos =  (GenePositionInfo)fantomTargetsAll.get(target)[1];
			// Each target becomes a single-exon gene spanning the parsed start to end, with the
			// "gene|symbol" string as its identifier and names.
			LocatedGene gene = new LocatedGene(target, pos, target, target, 0, 0, LincUtils.buildSingleExon(pos.getStart(), pos.getEnd())
					, null);
			
			// Only exact "hg19" and "hg38" names are accepted; any other assembly is reported and
			// left out of all four databases.
			if (asm.equals("hg19"))
			{
				targetsAllHg19.addGene(gene);
				
				if (fantomTargetsTargeted.contains(target))
					targetsTargetedHg19.addGene(gene);
			}
			else if (asm.equals("hg38"))
			{
				targetsAllHg38.addGene(gene);
				
				if (fantomTargetsTargeted.contains(target))
					targetsTargetedHg38.addGene(gene);
			}				
			else
				System.err.println("Unknown assembly " + asm);
		}
		
		LincUtils.writeBEDFile(targetsAllHg19, "hg19.fantom6.all.bed", "");
		LincUtils.writeBEDFile(targetsTargetedHg19, "hg19.fantom6.targeted.bed", "");
		LincUtils.writeBEDFile(targetsAllHg38, "hg38.fantom6.all.bed", "");
		LincUtils.writeBEDFile(targetsTargetedHg38, "hg38.fantom6.targeted.bed", "");
		
		BufferedWriter bw = OutputUtilities.openOutput(outRoot+".table.txt");
		
		// The header row lists the target labels in the same order as cols; each following line
		// holds one gene and its value from every column.
		bw.write("ID\tSymbol");
		
		for (String target : targets)
			bw.write("\t" + target);
		
		bw.write("\n");
		
		for (int i=0; i<geneIDs.size(); i++)
		{
			bw.write(geneIDs.get(i) + "\t" + geneSymbols.get(i));
			
			for (int j=0; j<cols.size(); j++)
				bw.write("\t" + cols.get(j)[i]);
			
			bw.write("\n");
		}
		
		bw.close();
	}
	
	/**
	 * For each lncRNA in the selected FANTOM6 set, checks for overlap with the PLAR catalogue and
	 * with its pre-filter set, and collects the tags of overlapping conserved stretches. It prints
	 * summary counts and writes the lncRNAs not in PLAR, plus the lists of those conserved and not
	 * conserved outside rm3 and cj3.
	 */
	public void analyzeCandidates() throws IOException
	{
		LocatedGeneDb selectedLncRNAs = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), 
				"/home/labs/lab1/user1/data/human/FANTOM6/fantom6.all.bed");
		LocatedGeneDb testedLncRNAs = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), 
				"/home/labs/lab1/user1/data/human/FANTOM6/fantom6.targeted.bed");
		LocatedGeneDb conservedStretches = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), 
				"/home/labs/lab1/user1/data//lincComp/lincRNA.hg19.consStretch.bed");
		LocatedGeneDb plarLncRNAs = AnalyzeDevelopmentalTFs.loadLincs("hg19");
		LocatedGeneDb plarPreFilterLncRNAs = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), 
				"/home/labs/lab1/user1/ucsctracks/hg19/combinedDB5.lincs.f1.with_cpc.bed");
		
		Map<String, Set<String>> countSelected = new TreeMap<>();
		Map<String, Set<String>>  countTested = new TreeMap<>();
		
		int nPLARSelected = 0, nPLARTested = 0, nPLARPreFilter = 0;
		int nCPC = 0, nRNACode=0, nPFAM=0;
		
		Set<String> allConservedOutPrimates = new TreeSet<>();
		
		BufferedWriter bw = OutputUtilities.openOutput("notInPLAR.txt");
		
		for (String chr : selectedLncRNAs.getChrNames())
		{
			for (LocatedGene lncRNA : selectedLncRNAs.getGenesByChr(chr))
			{
				boolean inPLAR = false;
				boolean inPLARPreFilter = false;
				boolean inCPC = false, inRNACode=false, inPFAM=false;
				
				// Any positive overlap with an entry on the same chromosome sets the flag. The
				// loops never stop early, so every entry is scanned.
				for (LocatedGene plarLNC : plarLncRNAs.getGenesByChr(chr))
					if (lncRNA.getOverlap(plarLNC.getPosition())>0)
						inPLAR = true;
				
				for (LocatedGene plarLNC : plarPreFilterLncRNAs.getGenesByChr(chr))
				{
					if (lncRNA.getOverlap(plarLNC.getPosition())>0)
					{
						// Flags come only from identifier substrings, so one overlapping entry can
						// set several of them. A lncRNA adds at most one to each counter, however
						// many entries match.
						if (plarLNC.getIdentifier().indexOf("CPC")>-1)
							inCPC = true;
						if (plarLNC.getIdentifier().indexOf("RNACode")>-1)
							inRNACode = true;
						if (plarLNC.getIdentifier().indexOf("Pfam")>-1)
							inPFAM = true;
						inPLARPreFilter = true;
					}
				}
				
				// Pre-filter and flag counts are gathered only for lncRNAs outside PLAR. Each of
				// those is also written with a flag telling whether it hit the pre-filter set.
				if (inPLAR)
				{
					if (testedLncRNAs.getIdentifiers().contains(lncRNA.getIdentifier()))
						nPLARTested++;
					nPLARSelected++;
				}
				else
				{
					if (inPLARPreFilter)
					{
						nPLARPreFilter++;
						
						if (inCPC)
							nCPC++;
						if (inRNACode)
							nRNACode++;
						if (inPFAM)
							nPFAM++;
					}
					
					bw.write(lncRNA.getIdentifier() + "\t" + inPLARPreFilter + "\n");
				}
				
				// A tag is the text after the last underscore of a stretch identifier. The TreeSet
				// keeps each tag once per lncRNA, so stretches "x_rm3" and "y_rm3" give a single
				// "rm3".
				Set<String> consPatch = new TreeSet<>();
				
				if (conservedStretches.getChrNames().contains(chr))
				{
					for (LocatedGene patch : conservedStretches.getGenesByChr(chr))
					{
						if (lncRNA.getOverlap(patch.getPosition())>0)
						{
							String[] toks = patch.getIdentifier().split("_");
							consPatch.add(toks[toks.length-1]);
						}
					}
				}
				
				for (String specName : consPatch)
				{
					// Tags other than rm3 and cj3 count as conservation outside primates, matching
					// the printed label.
					if (!specName.equals("rm3") && !specName.equals("cj3"))
						allConservedOutPrimates.add(lncRNA.getIdentifier());
					
					// Both maps link a tag to a set of lncRNA identifiers. A lncRNA counts as
					// tested when its identifier appears in the targeted BED set.
					CollectionUtil.addToMultiMap(specName, lncRNA.getIdentifier(), countSelected);
					
					if (testedLncRNAs.getIdentifiers().contains(lncRNA.getIdentifier()))					
						CollectionUtil.addToMultiMap(specName, lncRNA.getIdentifier(), countTested);
				}
			}
		}
		
		bw.close();
		
		System.out.println(selectedLncRNAs.size() + "\tSelected lncRNAs\t" + nPLARSelected + " in PLAR" + "\t" + nPLARPreFilter + " in PLAR pre-filter");
		System.out.println(allConservedOutPrimates.size() + "\tConserved outside of primates");
		
		OutputUtilities.writeIds(allConservedOutPrimates, "conservedOutPrimates.txt");
		// These are the selected lncRNAs that are missing from the outside-primates set.
		OutputUtilities.writeIds(CollectionUtil.getSubtraction(selectedLncRNAs.getIdentifiers(), allConservedOutPrimates), "notConservedOutPrimates.txt");
		

		System.out.println(nCPC + " filtered by CPC");
		System.out.println(nRNACode + " filtered by RNACode");
		System.out.println(nPFAM + " filtered by Pfam");
		
		System.out.println(testedLncRNAs.size() + "\tTested lncRNAs\t" + nPLARTested + " in PLAR");
		
		// Prints one line per tag: the tag, the number of selected lncRNAs, the number tested (0
		// when none) and the tested identifiers.
		for (String specName : countSelected.keySet())
		{
			System.out.println(specName + "\t" + countSelected.get(specName).size()
					+ "\t" + (countTested.containsKey(specName)?countTested.get(specName).size():0) + "\t" +
					(countTested.containsKey(specName)?countTested.get(specName):""));
		}
	}
	
	/**
	 * Finds RefSeq transcripts that look like expressed long noncoding genes but overlap no
	 * selected FANTOM6 lncRNA, then reports their conservation tags. The rsem mapping supplies the
	 * FPKM text for each identifier, and the refseq mapping supplies the names used in the
	 * printout.
	 */
	public void analyzeRefSeq(String rsemFile, String refseqFile) throws IOException
	{
		Map<String,String> refseq2fpkm = TranslationUtilities.loadMapping(rsemFile, "\t", 1, 7);
		Map<String,String> refseq2name = TranslationUtilities.loadMapping(refseqFile, "\t", 1, 12);
	
		LocatedGeneDb refseq = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), 
				"/home/labs/lab1/shared/data/human/hg19.refseq_genes.11072015.bed");
		
		LocatedGeneDb selectedLncRNAs = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), 
				"/home/labs/lab1/user1/data/human/FANTOM6/fantom6.all.bed");
		LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), 
				"/home/labs/lab1/user1/data/human/FANTOM6/fantom6.targeted.bed");
		LocatedGeneDb conservedStretches = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), 
				"/home/labs/lab1/user1/data//lincComp/lincRNA.hg19.consStretch.bed");
		
		int allExpressedNotTested = 0;
		Map<String, Set<String>> countSelected = new TreeMap<>();
		Set<String> allConservedOutPrimates = new TreeSet<>();
		
		for (String chr : refseq.getChrNames())
		{
			for (LocatedGene gene : refseq.getGenesByChr(chr))
			{
				// Transcripts missing from the expression mapping are skipped before any parsing.
				if (!refseq2fpkm.containsKey(gene.getIdentifier()))
					continue;
				
				float fpkm = Float.parseFloat(refseq2fpkm.get(gene.getIdentifier()));
				
				// A transcript is kept only with FPKM of at least 1, no coding exonic length and
				// an exonic length of at least 200. For example, FPKM 0.5 or a 150-long transcript
				// is dropped.
				if (fpkm<1 || gene.getCDSExonicLength()>0 || gene.getExonicLength()<200)
					continue;

				boolean selected = false;
				
				// One overlap with a selected lncRNA on the same chromosome is enough, so the loop
				// stops there.
				for (LocatedGene select : selectedLncRNAs.getGenesByChr(chr))
				{
					if (gene.getOverlap(select.getPosition())>0)
					{
						selected = true;
						break;
					}
				}
				
				if (!selected)
				{
					allExpressedNotTested++;
					
					Set<String> consPatch = new TreeSet<>();
					
					if (conservedStretches.getChrNames().contains(chr))
					{
						for (LocatedGene patch : conservedStretches.getGenesByChr(chr))
						{
							if (gene.getOverlap(patch.getPosition())>0)
							{
								String[] toks = patch.getIdentifier().split("_");
								consPatch.add(toks[toks.length-1]);
							}
						}
					}
					
					// Tags are handled as in analyzeCandidates, with rm3 and cj3 kept out of the
					// outside-primates set.
					for (String specName : consPatch)
					{
						CollectionUtil.addToMultiMap(specName, gene.getIdentifier(), countSelected);
						
						if (!specName.equals("rm3") && !specName.equals("cj3"))
							allConservedOutPrimates.add(gene.getIdentifier());
					}
				}
			}
		}
		
		System.out.println(allExpressedNotTested + "\tExpressed not tested");
		System.out.println(allConservedOutPrimates.size() + "\tConserved outside of primates");
		System.out.println(TranslationUtilities.translate(allConservedOutPrimates, refseq2name));
		
		for (String consLevel : countSelected.keySet())
		{
			System.out.println(consLevel + "\t" + countSelected.get(consLevel).size() + "\t"+ 
			TranslationUtilities.translate(countSelected.get(consLevel), refseq2name));
		}
	}
	
	/**
	 * For each targeted gene in the FANTOM CAT catalogue, writes to fantomDists.txt the gene's ID
	 * and table fields, then up to five nearest distinct protein-coding GENCODE genes within
	 * maxDist, each as name:id:distance. Both catalogues are parsed with the given chr argument.
	 */
	public void annotateNearestGene(String chr, int maxDist) throws IOException
	{
		Map<String, String[]> targetedTable = OutputUtilities.loadTableMap("/home/labs/lab1/user1/data/human/FANTOM6/DE/oligo_all.txt", 1, true);
		
		System.out.println("Loadig GENCODE...");
		Map<String, Set<LocatedGene>> gencode2trans = new HashMap<>();
		LocatedGeneDb gencode = LincUtils.parseCuffMergeGTF("/home/labs/lab1/shared/data/human/gencode.v26lift37.annotation.gtf", 
				OutputUtilities.CompressionType.UNCOMPRESSED, gencode2trans, false, chr);
		Map<String, Set<LocatedGene>> fantomCat2trans = new HashMap<>();
		System.out.println("Loadig FANTOM cat...");
		LincUtils.parseCuffMergeGTF("/home/labs/lab1/shared/data/human/FANTOM_cat/FANTOM_CAT.lv3_robust.gtf.gz", 
				OutputUtilities.CompressionType.GZIP, fantomCat2trans, false, chr);
		
		BufferedWriter bw = OutputUtilities.openOutput("fantomDists.txt");
		
		for (String geneId : fantomCat2trans.keySet())
		{
			// Drops the version suffix so the ID matches the table keys; for example,
			// "ENSG00000123.4" becomes "ENSG00000123".
			String ensg = geneId.split("\\.")[0];
			
			if (!targetedTable.containsKey(ensg))
				continue;
			
			System.out.println(ensg + "\t" + targetedTable.get(ensg)[1]);
			// Field 1 is always written; field 2 only when the row has one.
			bw.write(ensg + "\t" + targetedTable.get(ensg)[1] + "\t" + (targetedTable.get(ensg).length>2?targetedTable.get(ensg)[2]:""));
			
			AbstractList<Long> distances = new ArrayList<>();
			AbstractList<LocatedGene> genes = new ArrayList<>();
			
			// Every FANTOM CAT transcript of the gene is compared with every GENCODE transcript on
			// its chromosome, so one neighbour gene can collect several distances.
			for (LocatedGene fantomCatTrans : fantomCat2trans.get(geneId))
			{
				for (LocatedGene gencodeTrans : gencode.getGenesByChr(fantomCatTrans.getChrName()))
				{
					// A transcript must have both gene_type and transcript_type equal to
					// protein_coding.
					if (gencodeTrans.getProp("gene_type").equals("protein_coding") && 
							gencodeTrans.getProp("transcript_type").equals("protein_coding"))
					{
						long ov = fantomCatTrans.getOverlap(gencodeTrans.getPosition());
						
						if (ov>0)
						{
							// Overlaps are stored as negative lengths so that larger overlaps rank
							// nearer. A 300-base overlap gives -300, which sorts ahead of any gap.
							distances.add(-ov);
							genes.add(gencodeTrans);
						}
						else
						{
							//Positive distance
							if (fantomCatTrans.getStart()>gencodeTrans.getEnd())
							{
								// Here the FANTOM transcript lies after the GENCODE one, so the
								// gap runs from the GENCODE end to the FANTOM start.
								distances.add(fantomCatTrans.getStart()-gencodeTrans.getEnd());
								genes.add(gencodeTrans);
							}
							else
							{
								// Here the GENCODE transcript lies after: with FANTOM 1000–2000
								// and GENCODE 2500–3000 the distance is 2500 - 2000 = 500.
								distances.add(gencodeTrans.getStart() - fantomCatTrans.getEnd());
								genes.add(gencodeTrans);
							}
						}
					}
				}
			}
			
			// The loop reads ranks as indices into distances in ascending order. Stopping at the
			// first value above maxDist therefore drops every farther pair.
			int[] ranks = VecCalc.sortWithRanks(ListCalc.getLongArr(distances));
			
			int written = 0;
			Set<String> writtenENSG = new TreeSet<>();
			for (int i=0; i<ranks.length; i++)
			{
				long dist = distances.get(ranks[i]);
				
				if (dist > maxDist)
					break;
				
				String neiGeneId = genes.get(ranks[i]).getProp("gene_id");
				
				// Because pairs arrive nearest first, each neighbour gene_id is written once, with
				// its smallest distance. Later pairs for the same gene are skipped and do not
				// count toward the limit.
				if (!writtenENSG.contains(neiGeneId))
				{
					writtenENSG.add(neiGeneId);
					String neiGeneName = genes.get(ranks[i]).getProp("gene_name");
					bw.write("\t" + neiGeneName + ":" + neiGeneId + ":" + dist);
				}
				else
					continue;
				
				written++;
				
				// Stops after five distinct neighbour genes.
				if (writtenENSG.size()>=5)
					break;
			}
			
			bw.write("\n");
		}
		
		bw.close();
	}
	
	/**
	 * Dispatches on args[0]: analyze reads three more arguments and analyze_refseq reads two.
	 * annotate_nearest passes null as chr and 1,000,000 as the maximum distance. An unrecognised
	 * command does nothing.
	 */
	public static final void main(String[] args) throws IOException
	{
		AnalyzeFANTOM6 script = new AnalyzeFANTOM6();
		
		if (args[0].equals("analyze"))
			script.analyze(args[1], args[2], args[3]);
		else if (args[0].equals("analyze_candidates"))
			script.analyzeCandidates();
		else if (args[0].equals("analyze_refseq"))
			script.analyzeRefSeq(args[1], args[2]);
		else if (args[0].equals("annotate_nearest"))
			script.annotateNearestGene(null, 1000000);
	}
}
