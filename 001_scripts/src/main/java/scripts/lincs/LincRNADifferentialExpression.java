/*
 * Builds annotated RNA-seq tables for lincRNA and coding-gene loci from count matrices, RSEM
 * outputs and GTF or BED annotation. main reads the first positional argument as a mode and passes
 * the option map from processArgs to one workflow: summarizing HTSeq counts, normalizing and
 * splitting a combined count table, annotating an RSEM matrix per merged gene, merging RSEM result
 * files, adding cluster labels or printing RSEM job commands. Several readers load a table and
 * then call OutputUtilities.getLatestTableHeader, so a header must be taken before the next table
 * is read. The write helpers each append tab-prefixed columns to an open writer, so their call
 * order has to match the header columns written earlier.
 */
package scripts.lincs;

import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.algo.MissingValueEstimator;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.expression.util.ExpressionFileWriter;
import edu.mitetix.compbio.geneorder.GenePositionInfo;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.sequence.BasicSequenceContainer;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.OutputUtilities.CompressionType;

import java.io.BufferedWriter;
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
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.broad.igv.bbfile.BBFileReader;

import scripts.ScriptBase;
import scripts.lincs.generate.IdentifyRNASeqBasedLincRNAs;
import scripts.lincs.generate.LincRNAGenerator;
import scripts.lincs.global.LincRNAMetaGeneAnalysis;
import scripts.lincs.global.LincRNARepeatAnalysis;
import scripts.lincs.global.RepeatCollection;
import scripts.lincs.global.RepeatInfo;
import scripts.zf.AnalyzeChromatinMarks;

/**
 * Declares no fields, so each method works only on its arguments and the files it opens;
 * loadDataSimple and processArgs come from ScriptBase.
 */
public class LincRNADifferentialExpression extends ScriptBase {
	
	/**
	 * Prints one row per category and one column per file to standard output. Rows whose ID starts
	 * with "__" are counted under that ID, and every other row is added to a single "Mapped"
	 * total. For example, rows gene1 5, gene2 7 and __no_feature 3 give Mapped 12 and __no_feature
	 * 3.
	 */
	public void summarizeHTSeqCount(AbstractList<String> filenames) throws IOException
	{
		// One count map per input file, at the same index as in filenames.
		Map<String,Integer>[] countMap = new Map[filenames.size()];
		for (int k=0; k<filenames.size(); k++)
		{
			countMap[k] = new HashMap<String,Integer>();
			for (String[] row : OutputUtilities.readStringTable(filenames.get(k), false))
			{
				// The second column must be an integer; any other text makes parseInt throw and
				// stops the summary.
				int count = Integer.parseInt(row[1]);
				if (row[0].startsWith("__"))
				{
					CollectionUtil.incCountMap(countMap[k], row[0], count);
				} else
				{
					CollectionUtil.incCountMap(countMap[k], "Mapped", count);
				}
			}
		}
		
		System.out.print("Category");
		for (String filename : filenames)
		{
			System.out.print("\t" + filename);
		}
		System.out.println();
		// Categories come only from the first file's map, in HashMap order. A category missing
		// from a later file prints as "null", and one found only in a later file is not printed.
		for (String cat : countMap[0].keySet())
		{
			System.out.print(cat);
			for (int k=0; k<filenames.size(); k++)
			{
				System.out.print("\t" + countMap[k].get(cat));
			}
			System.out.println();
		}
		
	}
	
	/**
	 * Runs the merged-GTF workflow on fixed inputs, keeping genes with at least 300 summed reads
	 * and a longest known ORF of at most 150 codons.
	 */
	public void analyzeMcMahonSpecificCounts() throws IOException {
		analyzeSpecificMergedFileAndCounts("/Volumes/labgroup/shared/data/mouse/collab/Foxd1/merge_v1/merged.gtf", "lincs/collab", "/Volumes/labgroup/shared/data/mouse/collab/Foxd1/Foxd1.combined_counts.txt", 300, 150);

	}
	
	/**
	 * For each count-table gene, gathers the Ensembl IDs found in its transcripts' gene_name
	 * property, their symbols and their ORF lengths in codons, plus the genomic span of the
	 * transcripts. It writes one row with raw counts to outBase.counts.txt and collects short-ORF
	 * loci into a BED file for coding-potential scoring. Genes below minSum reads, with no
	 * transcript mapping, with a known ORF above maxORF or with no transcript found in db are
	 * skipped.
	 */
	protected void analyzeSpecificMergedFileAndCounts(String gtfFile, String outBase, String countFile, int minSum, int maxORF) throws IOException
	{
		LocatedGeneDb genes = AnalyzeDevelopmentalTFs.loadMouseGenes();
		LocatedGeneDb manual = IdentifyRNASeqBasedLincRNAs.loadMouseManual();
		// analyzeCuffCompare must run first, because it writes the outBase.trans2gene.txt table
		// that the next line reads.
		LocatedGeneDb db = LincRNAGenerator.analyzeCuffCompare(gtfFile, OutputUtilities.CompressionType.UNCOMPRESSED, genes, outBase, "/Volumes/labgroup/shared/ucsctracks/mm9.chrom.sizes");		

        // Keyed by the same gene IDs as the count table's probe IDs; each value is that gene's set
        // of transcript IDs.
        Map<String, Set<String>> gene2trans = TranslationUtilities.loadMultiMapping(outBase + ".trans2gene.txt", "\t", 2, 1);
		ExtendedDataMatrix expData= new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		// Missing count cells become zero, so they lower a gene's sum instead of removing the
		// gene.
		loadDataSimple(countFile, expData, false, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
		LocatedGeneDb forRNACode = new LocatedGeneDb(TaxonomyUniverse.getMouse());
		
		BufferedWriter bw = OutputUtilities.openOutput(outBase + ".counts.txt");
		bw.write("ID\tNtranscripts\tNames\tGnames\tSymbols\tLengths\tClass\tManual\tPosition");
		for (int k=0; k < expData.sizeConditions(); k++)
		{
		    bw.write("\t" + expData.getConditionTitle(k));
		}
		bw.write("\n");
		
		ROW:
		for (int i=0; i<expData.sizeProbes(); i++)
		{
			String id = expData.getProbeId(i);
			float[] prof = expData.getDataRow(i);
			// Example: with minSum 300, a profile of 100, 150 and 40 sums to 290 and the gene is
			// dropped.
			if (VecCalc.sum(prof) < minSum)
			{
				continue ROW;
			}
			Set<String> trans = gene2trans.get(id);
			if (trans == null)
			{
				continue;
			}
			String geneNames = trans.toString();
			String chr = null;
			// Seeded with extremes so that the first transcript found replaces both bounds.
			long start = Long.MAX_VALUE;
			long end = 0;
			Set<String> names = new HashSet<String>();
			Set<String> symbols = new TreeSet<String>();
			Set<Integer> orfLengths = new TreeSet<Integer>();
			long maxORFLength =0;
			
			for (String transID : trans)
			{
				if (transID.equals("TCONS_00014023"))
				{
					int i1=1;
				}
				LocatedGene gene = db.getGeneByID(transID);
				if (gene != null)
				{
					String ensID = gene.getProp("gene_name");
					if (ensID != null)
					{
						// gene_name may hold several IDs separated by '|'
						for (String enst : ensID.split("\\|"))
						{
							// Each '|'-separated ID is kept as a name even when the gene table
							// does not know it, but only known IDs add a symbol and an ORF length.
							names.add(enst);
							if (genes.getGeneByID(enst)!=null)
							{
							 symbols.add(genes.getGeneByID(enst).getName());
							 // Integer division gives whole codons: a CDS exonic length of 455
							 // becomes 151.
							 orfLengths.add((int)(genes.getGeneByID(enst).getCDSExonicLength()/3));
							 maxORFLength = Math.max(maxORFLength, genes.getGeneByID(enst).getCDSExonicLength()/3);
							}
						}
					}
					
					// The chromosome is taken from the last transcript found, so all of a gene's
					// transcripts are expected on one chromosome.
					chr = gene.getChrName();
					start = Math.min(start, gene.getStart());
					end = Math.max(end, gene.getEnd());
				}
			}

			// candidates for coding-potential assessment
			if (maxORFLength < 100)
				for (String transId : trans)
				{
					// Every transcript of the gene is added, not only those with a gene_name.
					forRNACode.addGene(db.getGeneByID(transId));
					
				}
			// The 100-codon BED test and this maxORF test are separate. With maxORF 150, a gene
			// whose longest ORF is 120 codons goes to the table but not to the BED, and one at 160
			// goes to neither.
			if (maxORFLength > maxORF)
			{
				continue;
			}


			// A null chromosome means none of the gene's transcripts were found in db; the
			// transcript set is printed and no row is written.
			if (chr == null)
			{
				System.out.println(geneNames);
				continue;
			}
			
			bw.write(id + "\t" + trans.size());
			bw.write("\t" + geneNames);
			bw.write("\t" + names.toString());
			bw.write("\t" + symbols.toString());
			bw.write("\t" + orfLengths.toString());
			// The Class column only checks whether the text of the transcript-ID set contains
			// "EnsCode".
			if (geneNames.contains("EnsCode"))
			{
				bw.write("\tCoding");
			}
			else
			{
				bw.write("\tNoncoding");
			}
			// The manual annotation lookup always uses '+' as the strand of the span.
			bw.write("\t" + AnalyzeChromatinMarks.getManualAnnot(new GenePositionInfo(chr, start, end, '+'), manual));
			bw.write("\t" + chr + ":" + start + "-" + end);
			
			for (int k=0; k < prof.length; k++)
			{
				bw.write("\t" + prof[k]);
			}
			bw.write("\n");

		}
		bw.close();
		// The BED file is written after the count table is closed, from every short-ORF gene that
		// passed minSum and had a mapping.
		LincUtils.writeBEDFile(forRNACode, outBase + ".forRNACode.bed",  "");
	}
	
	/**
	 * Groups lincs by the third '|'-separated field of each identifier; for example, an identifier
	 * A|B|C is filed under C. Identifiers with fewer than three fields are left out, and lincs
	 * that share the third field end up in one set.
	 */
	protected Map<String, Set<LocatedGene>> loadLincGeneID2LincsMappingFromCuffMerge(LocatedGeneDb lincs)
	{
		Map<String, Set<LocatedGene>> lincGeneID2Lincs = new HashMap<String, Set<LocatedGene>>();
		for (String chr : lincs.getChrNames())
		{
			for (LocatedGene gene : lincs.getGenesByChr(chr))
			{
				if (gene.getIdentifier().indexOf("TCONS_00023383") >  -1)
				{
					int i=1;
				}
				
				// The whole identifier is split, so any fields after the third are ignored.
				String[] idToks = gene.getIdentifier().split("\\|");
				
				if (idToks.length<3)
				{
					continue;
				}
				String geneID = idToks[2];
				
				CollectionUtil.addToMultiMap(geneID, gene, lincGeneID2Lincs);
			}
		}
		return lincGeneID2Lincs;
		
	}
	
	/**
	 * Maps each row key of a delimited file to the lincs named in it. Lincs are first indexed by
	 * the last '|' field of the text before the first ':', so X|Y|T1:chr1 is indexed as T1. A file
	 * row whose first cell is T1|T2 then maps the whole cell "T1|T2" to the lincs indexed as T1
	 * and T2.
	 */
	protected Map<String, Set<LocatedGene>> loadLincGeneID2LincsMappingFromDelimited(String file, LocatedGeneDb lincs) throws IOException
	{
		Map<String, LocatedGene> id2Linc = new HashMap<String, LocatedGene>();
		for (String chr : lincs.getChrNames())
		{
			for (LocatedGene gene : lincs.getGenesByChr(chr))
			{
				if (gene.getIdentifier().indexOf("NR_027451") >  -1)
				{
					int i=1;
				}
				
				String[] idToks = gene.getIdentifier().split(":")[0].split("\\|");
				
				if (idToks.length<3)
				{
					continue;
				}
				String id = idToks[idToks.length-1];
				
				// When two lincs produce the same key, the later one replaces the earlier.
				id2Linc.put(id, gene);
			}
		}
		Map<String, Set<LocatedGene>> lincGeneID2Lincs = new HashMap<String, Set<LocatedGene>>();
		for (String[] row : OutputUtilities.readStringTable(file, false))
		{
			// Parts of the key with no indexed linc are skipped; a row where no part matches adds
			// no entry.
			String[] ids = row[0].split("\\|");
			for (String id : ids)
			{
				if (id2Linc.containsKey(id))
				{
					CollectionUtil.addToMultiMap(row[0], id2Linc.get(id), lincGeneID2Lincs);
				}
			}
		}
		
		return lincGeneID2Lincs;
		
	}
	
	/**
	 * Returns a two-element array: linc ID to cluster rows taken from the spec_IDs column, then
	 * linc ID to rows taken from the spec_seqSupported column. The headers list is cleared and
	 * refilled, so the caller can find columns by name in the returned rows.
	 */
	public Map<String,AbstractList<String[]>>[] loadOrthClusters(String spec, List<String> headers) throws IOException
	{
		Map<String,AbstractList<String[]>> outMap = new HashMap<String,AbstractList<String[]>>();
		Map<String,AbstractList<String[]>> seqSimilarMap = new HashMap<String,AbstractList<String[]>>();
		String[][] clusters = OutputUtilities.readStringTable("lincs/clusters.txt", true);
		headers.clear();
		// Must follow the table read directly, since the latest header belongs to whichever table
		// was read most recently.
		headers.addAll(Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t")));
		for (String[] row : clusters)
		{
			String id = row[headers.indexOf(spec + "_IDs")];
			// An empty ID cell skips the whole row, including its seqSupported cell.
			if (id.equals(""))
			{
				continue;
			}
			// The escaped pattern splits on the literal three-character separator $|$.
			for (String lincID: id.split("\\$\\|\\$"))
			{
				if (!outMap.containsKey(lincID))
				{
					outMap.put(lincID, new ArrayList<String[]>());
				}
				outMap.get(lincID).add(row);
			}
			
			String ssID = row[headers.indexOf(spec + "_seqSupported")];
			if (ssID.equals(""))
			{
				continue;
			}
			for (String lincID: ssID.split("\\$\\|\\$"))
			{
				if (!seqSimilarMap.containsKey(lincID))
				{
					seqSimilarMap.put(lincID, new ArrayList<String[]>());
				}
				seqSimilarMap.get(lincID).add(row);
			}
			
		}
		
		return new Map[] {outMap, seqSimilarMap};
	}
	
	/**
	 * Reads a combined count table (ID, then one count column per sample, commas allowed in
	 * numbers) and writes three files. The .norm.txt file holds per-million values. The .lincs.txt
	 * file holds rows whose ID is a key of lincGeneID2Lincs. The .genes.txt file holds other rows
	 * whose ID maps through gene2ensts to at least one known coding transcript. Rows for both
	 * annotated files carry the annotation columns, raw counts, normalized counts and then the
	 * coverage columns, matching the header order.
	 */
	public void extractDiffCounts(String spec, Map<String,Set<String>> map2canon, String countFile, Map<String,Set<String>> gene2ensts, Map<String,Set<LocatedGene>> lincGeneID2Lincs, LocatedGeneDb lincs, LocatedGeneDb genes, LocatedGeneDb manual, String[] extraHeaders, Map<String,String[]> extras, BBFileReader[][] readers, int minSum) throws IOException
	{
		List<String> orthHeaders = new ArrayList<String>();
		Map<String,AbstractList<String[]>>[] orthClusters = new Map[] {new HashMap<String,AbstractList<String[]>>(),new HashMap<String,AbstractList<String[]>>()} ;
		
		BufferedWriter bwLincOnly = OutputUtilities.openOutput(countFile + ".lincs.txt");
		BufferedWriter bwGeneOnly = OutputUtilities.openOutput(countFile + ".genes.txt");
		BufferedWriter bwNorm = OutputUtilities.openOutput(countFile + ".norm.txt");
		String[][] table = OutputUtilities.readStringTable(countFile, true);
		// Sample names are the header fields after the ID column.
		String[] headerToks = OutputUtilities.getLatestTableHeader().split("\t");
		bwLincOnly.write("Gene\tIDs\tPosition\tStrand\tManual");
		bwLincOnly.write("\tSyntenyOrthClusters\tSeqSimilarOrthClusters\tZF positions\tZF positions seq. similar");
		bwGeneOnly.write("Gene\tIDs\tNames\tDescriptions\tManual\tPosition\tStrand\tName");
		bwNorm.write("ID");
		for (int k=0; k<extraHeaders.length; k++)
		{
			bwLincOnly.write("\t" + extraHeaders[k]);
			bwGeneOnly.write("\t" + extraHeaders[k]);
		}
		// Starting at 1 skips the ID column, so each header block lines up with the count cells
		// row[1..].
		for (int k=1; k<headerToks.length; k++)
		{
			bwLincOnly.write("\t" + headerToks[k]);
			bwGeneOnly.write("\t" + headerToks[k]);
			bwNorm.write("\t" + headerToks[k]);
		}
		for (int k=1; k<headerToks.length; k++)
		{
			bwLincOnly.write("\t" + headerToks[k] + " norm.");
			bwGeneOnly.write("\t" + headerToks[k] + " norm.");
		}
		for (int k=1; k<headerToks.length; k++)
		{
		}
	
		bwLincOnly.write("\n");
		bwGeneOnly.write("\n");
		bwNorm.write("\n");
		
		// One total per sample column.
		int[] sums = new int[headerToks.length -1];
		
		for (String[] row : table)
		{
			// Rows with "__" IDs are count summaries, not genes, so they are kept out of the
			// library totals.
			if (row[0].length() > 2 && row[0].substring(0,2).equals("__"))
			{
				continue;
			}
			
			// Short rows are only reported; each missing or empty cell is logged and adds nothing
			// to that sample's total.
			if (row.length < sums.length+1)
			{
				System.out.println("Row doesn't have all elements " + row[0]);
			}
			for (int k=0; k<sums.length; k++)
			{
				if (row.length > k+1 && !row[k+1].equals(""))
				{
					// Commas are removed first, so "1,234" adds 1234.
					sums[k] += Integer.parseInt(row[k+1].replace(",", ""));
				}else
				{
					System.err.print("Empty value for " + row[0] + "\n");
				}
				
			}
		}
		
		float[] normFactor = new float[sums.length];
		for (int k=0; k<normFactor.length; k++)
		{
			// The factor is millions of reads: a total of 25,000,000 gives 25, so a raw count of
			// 500 becomes 20 per million.
			normFactor[k] = (float)sums[k] / 1000000;
		}
		
		System.out.println("Normalization factors:");
		for (int k=0; k<normFactor.length; k++)
		{
			System.out.println(k+": "+normFactor[k]);
		}
		
		for (String[] row : table)
		{
			if (row[0].substring(0,2).equals("__"))
			{
				continue;
			}
			String id = row[0];
			int sum = 0;//sum across samples per gene
			// Every cell must parse here; unlike the first pass, an empty cell throws.
			for (int k=1; k<row.length; k++)
			{
				sum += Integer.parseInt(row[k].replace(",",""));
			}
			// minSum only decides what goes into the .norm.txt file; the lincs and genes outputs
			// do not check it.
			if (sum >= minSum)
			{
				
				bwNorm.write(id);
				for (int k=1; k<row.length; k++)
				{
					bwNorm.write("\t" + (Float.parseFloat(row[k].replace(",","")) / normFactor[k-1]));
				}
				bwNorm.write("\n");
			}
			
			// Linc membership decides the output: only IDs without a linc set are tried as coding
			// genes.
			if (!lincGeneID2Lincs.containsKey(id))
			{
				Set<LocatedGene> myCoding = new HashSet<LocatedGene>();
				if (gene2ensts != null && gene2ensts.containsKey(id))
				{
					for (String ensts : gene2ensts.get(id))
					{
						// A mapped value may itself hold several '|'-joined transcript IDs.
						for (String enst : ensts.split("\\|"))
						{
							LocatedGene coding = genes.getGeneByID(enst);
							if (coding != null)
							{
								myCoding.add(coding);
							}
						}
					}
				}
				// Rows that are neither lincs nor known coding genes are dropped from the
				// annotated outputs.
				if (myCoding.isEmpty())
				{
					continue;
				}
				// The span runs from the smallest start to the largest end over all matched
				// transcripts.
				GenePositionInfo pos = buildCompositeLocation(myCoding);
				Set<String> names = new TreeSet<String>();
				Set<String> descs = new TreeSet<String>();
				for (LocatedGene gene : myCoding)
				{
					names.add(gene.getName());
					descs.add(gene.getDescription());
				}
bwGeneOnly.write(id + "\t" + myCoding.toString() + "\t" + names+ "\t" + descs  + "\t" + LincUtils.getManualAnnot(pos, manual) + "\t" + pos.getChromosome() + ":" + pos.getStart() + "-" + pos.getEnd() + "\t" + pos.getOrientation() + "\t" + buildCompositeName(myCoding));
// Extras come before the raw counts, matching the header, where the extra headers were written
// before the sample names.
writeExtras(bwGeneOnly, extraHeaders, extras, myCoding);
for (int k=1; k<row.length; k++)
{
	bwGeneOnly.write("\t" + row[k]);
}
for (int k=1; k<row.length; k++)
{
	bwGeneOnly.write("\t" + (Float.parseFloat(row[k].replace(",","")) / normFactor[k-1]));
}
// Coverage columns come last, two for each reader group; with no reader groups nothing is
// appended.
writeCoverages(bwGeneOnly, myCoding, readers);
bwGeneOnly.write("\n");
			}else
			{
				GenePositionInfo pos = buildCompositeLocation(lincGeneID2Lincs.get(id));
bwLincOnly.write(id + "\t" + lincGeneID2Lincs.get(id) + "\t" + pos.getChromosome() + ":" + pos.getStart() + "-" + pos.getEnd() + "\t" + pos.getOrientation() + "\t" + AnalyzeChromatinMarks.getManualAnnot(pos, manual));
// The four orthology columns follow Manual, matching the header order, and come before the extras.
writeOrthology(bwLincOnly, orthClusters, orthHeaders, lincGeneID2Lincs.get(id), map2canon);
writeExtras(bwLincOnly, extraHeaders, extras, lincGeneID2Lincs.get(id));
for (int k=1; k<row.length; k++)
{
	bwLincOnly.write("\t" + row[k]);
}
for (int k=1; k<row.length; k++)
{
	bwLincOnly.write("\t" + (Float.parseFloat(row[k].replace(",","")) / normFactor[k-1]));
}
writeCoverages(bwLincOnly, lincGeneID2Lincs.get(id), readers);
bwLincOnly.write("\n");
			}
		}
		bwLincOnly.close();
		bwGeneOnly.close();
		bwNorm.close();
	}
	
	/**
	 * For each reader group, writes two columns: the first coverage value of the gene whose first
	 * value is highest, and that gene's fourth value divided by its third. The ratio column is
	 * empty when the divisor is not positive. With no genes the zero vector is written as 0.0 and
	 * an empty ratio.
	 */
	protected void writeCoverages(BufferedWriter bw, Set<LocatedGene> genes, BBFileReader[][] readers) throws IOException
	{
		for (int k=0; k<readers.length; k++)
		{
			double[] maxCov = new double[4];
			for (LocatedGene gene : genes)
			{
				double[] cov = LincRNAMetaGeneAnalysis.computeExonCoverage(readers[k], gene, gene.getStart(), gene.getEnd());
				// The test is strictly greater, so on ties the earlier gene is kept, and if no
				// gene beats 0 the zero vector stays.
				if (cov[0] > maxCov[0])
				{
					maxCov = cov;
				}
			}
			bw.write("\t" + maxCov[0] + "\t" + ((maxCov[2] > 0) ? (maxCov[3] / maxCov[2]) : ""));
		}
	}
	
	/**
	 * Writes four columns: synteny cluster text, sequence-similar cluster text and the sorted
	 * zebrafish position sets for each. With map2canon null, the lincs' own identifiers are looked
	 * up; otherwise only the IDs they map to are used, so a linc missing from map2canon adds
	 * nothing. Each hit is written as id->species Sequence cons.seqSpecies; and hits follow
	 * HashSet order.
	 */
	protected void writeOrthology(BufferedWriter bw, Map<String,AbstractList<String[]>>[] orthClusters, List<String> orthHeaders, Set<LocatedGene> genes, Map<String,Set<String>> map2canon) throws IOException
	{
		String orthText = "";
		String seqSimilar = "";
		Set<String> ids = new HashSet<String>();
		if (map2canon == null)
		{
//if mapping not provided, just use the LincRNA annotation list
			for (LocatedGene linc : genes)
			{
				ids.add(linc.getIdentifier());
			}
		}else
		{
//if mapping provided, use the transcripts mapped to the known lincRNAs
			for (LocatedGene linc : genes)
			{
				if (map2canon.containsKey(linc.getIdentifier()))
				{
					ids.addAll(map2canon.get(linc.getIdentifier()));
				}
			}
		}
		
		Set<String> zfSeqSimilarPositions = new TreeSet<String>();
		Set<String> zfPositions = new TreeSet<String>();
		
		for (String id : ids)
		{
			if (orthClusters[0].containsKey(id))
			{
				for (String[] row : orthClusters[0].get(id))
				{
					// Columns are found by header name through orthHeaders.indexOf, so the header
					// list must be the one filled for these cluster rows.
					orthText += id + "->" + row[orthHeaders.indexOf("Species")] + " Sequence cons." + row[orthHeaders.indexOf("SeqSimilarSpecies")] + ";";
					zfPositions.add(row[orthHeaders.indexOf("dr7_position")]);
				}
			}
			if (orthClusters[1].containsKey(id))
			{
				for (String[] row : orthClusters[1].get(id))
				{
					seqSimilar += id + "->" + row[orthHeaders.indexOf("Species")] + " Sequence cons." + row[orthHeaders.indexOf("SeqSimilarSpecies")] + ";";
					zfSeqSimilarPositions.add(row[orthHeaders.indexOf("dr7_seqSupportedPosition")]);
				}
			}
		}
		
		bw.write("\t" + orthText + "\t" + seqSimilar + "\t" + zfPositions.toString() + "\t" + zfSeqSimilarPositions.toString());
	}
	
	/**
	 * Writes one column per extra header, holding the sorted, distinct k-th values of every gene
	 * with an extras entry, for example [a, b]. Genes without an entry add nothing, so an
	 * unmatched set prints []. Each extras array must have at least extraHeaders.length entries.
	 */
	protected void writeExtras(BufferedWriter bw, String[] extraHeaders, Map<String,String[]> extras, Set<LocatedGene> genes) throws IOException
	{
		Set<String>[] compExtras = new Set[extraHeaders.length];
		for (int k=0; k<extraHeaders.length; k++)
		{
			compExtras[k] = new TreeSet<String>();
		}
		
		for (LocatedGene gene : genes)
		{
			if (!extras.containsKey(gene.getIdentifier()))
			{
				continue;
			}
			for (int k=0; k<extraHeaders.length; k++)
			{
				compExtras[k].add(extras.get(gene.getIdentifier())[k]);
			}
		}
		
		for (int k=0; k<extraHeaders.length; k++)
		{
			bw.write("\t" + compExtras[k].toString());
		}
		
	}
	
	/**
	 * Returns the span from the smallest start to the largest end; for example [100,500] and
	 * [300,900] give 100 to 900. The chromosome and orientation come from the last gene iterated.
	 * An empty collection gives a null chromosome, start Long.MAX_VALUE, end 0 and a blank
	 * orientation.
	 */
	protected GenePositionInfo buildCompositeLocation(Collection<LocatedGene> genes)
	{
		long minStart = Long.MAX_VALUE;
		long maxEnd = 0;
		String chr = null;
		char orient = ' ';
		for (LocatedGene gene : genes)
		{
			chr = gene.getChrName();
			orient = gene.getOrientation();
			minStart = Math.min(minStart, gene.getStart());
			maxEnd = Math.max(maxEnd, gene.getEnd());
		}
		GenePositionInfo pos = new GenePositionInfo(chr, minStart, maxEnd, orient);
		
		return pos;
	}
	
	/**
	 * Joins the sorted, distinct gene names with ", " and strips the set brackets, so {Sox2, Pax6}
	 * gives "Pax6, Sox2". An empty set, whose text "[]" is shorter than 3 characters, gives "".
	 */
	protected String buildCompositeName(Collection<LocatedGene> genes)
	{
		Set<String> names = new TreeSet<String>();
		for (LocatedGene gene : genes)
		{
		    names.add(gene.getName());
		}	
		if (names.toString().length() < 3)
		{
		    return "";
		}
		
		return names.toString().substring(1, names.toString().length()-1);
	}
	
	public void operateRoquin() throws IOException
	{
		throw new Error("Unresolved compilation problem: \n\tThe method extractDiffCounts(String, Map<String,Set<String>>, String, Map<String,Set<String>>, Map<String,Set<LocatedGene>>, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, String[], Map<String,String[]>, BBFileReader[][], int) in the type LincRNADifferentialExpression is not applicable for the arguments (String, null, String, Map<String,String>, Map<String,Set<LocatedGene>>, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, String[], Map<String,String[]>)\n");
	}
	
	public void operateUpf1() throws IOException
	{
		throw new Error("Unresolved compilation problem: \n\tThe method extractDiffCounts(String, Map<String,Set<String>>, String, Map<String,Set<String>>, Map<String,Set<LocatedGene>>, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, String[], Map<String,String[]>, BBFileReader[][], int) in the type LincRNADifferentialExpression is not applicable for the arguments (String, null, String, Map<String,String>, Map<String,Set<LocatedGene>>, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, String[], Map<String,String[]>, BBFileReader[][])\n");
	}
	
	public void operateMcMahon() throws IOException
	{
		throw new Error("Unresolved compilation problem: \n\tThe method extractDiffCounts(String, Map<String,Set<String>>, String, Map<String,Set<String>>, Map<String,Set<LocatedGene>>, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, String[], Map<String,String[]>, BBFileReader[][], int) in the type LincRNADifferentialExpression is not applicable for the arguments (String, null, String, Map<String,String>, Map<String,Set<LocatedGene>>, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, String[], Map<String,String[]>, BBFileReader[][])\n");
	}
	
	public void operateArsenite() throws IOException
	{
		throw new Error("Unresolved compilation problem: \n\tThe method extractDiffCounts(String, Map<String,Set<String>>, String, Map<String,Set<String>>, Map<String,Set<LocatedGene>>, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, String[], Map<String,String[]>, BBFileReader[][], int) in the type LincRNADifferentialExpression is not applicable for the arguments (String, null, String, null, Map<String,Set<LocatedGene>>, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, String[], Map<String,String[]>, BBFileReader[][])\n");
	}
	
	public void operateAldema() throws IOException
	{
		throw new Error("Unresolved compilation problem: \n\tThe method extractDiffCounts(String, Map<String,Set<String>>, String, Map<String,Set<String>>, Map<String,Set<LocatedGene>>, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, String[], Map<String,String[]>, BBFileReader[][], int) in the type LincRNADifferentialExpression is not applicable for the arguments (String, null, String, Map<String,String>, Map<String,Set<LocatedGene>>, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, String[], Map<String,String[]>, BBFileReader[][])\n");
	}
	
	public void operateOliver() throws IOException
	{
		throw new Error("Unresolved compilation problem: \n\tThe method extractDiffCounts(String, Map<String,Set<String>>, String, Map<String,Set<String>>, Map<String,Set<LocatedGene>>, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, String[], Map<String,String[]>, BBFileReader[][], int) in the type LincRNADifferentialExpression is not applicable for the arguments (String, null, String, null, Map<String,Set<LocatedGene>>, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, String[], Map<String,String[]>, BBFileReader[][])\n");
	}
	
	public void operateLassar() throws IOException
	{
		throw new Error("Unresolved compilation problem: \n\tThe method extractDiffCounts(String, Map<String,Set<String>>, String, Map<String,Set<String>>, Map<String,Set<LocatedGene>>, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, String[], Map<String,String[]>, BBFileReader[][], int) in the type LincRNADifferentialExpression is not applicable for the arguments (String, null, String, Map<String,String>, Map<String,Set<LocatedGene>>, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, String[], Map<String,String[]>, BBFileReader[][])\n");
	}
	
	/**
	 * Loads custom lincs for the species key and version, and reads gene-to-transcript pairs from
	 * cuffdiff output columns 4 and 3. It then runs extractDiffCounts with no canonical mapping,
	 * no extra columns and no coverage readers, so the outputs hold annotation, raw and normalized
	 * columns only. Lincs are grouped by the third field of their identifiers.
	 */
	public void operateCustom(String specName, String version, String cuffDiffOutput, String combinedCountsFile, int minReads) throws IOException
	{
		Map<String,String[]> extras = new HashMap<String, String[]>();
		LocatedGeneDb lincs = AnalyzeDevelopmentalTFs.loadCustomLincs(specName, version);
		Map<String, Set<String>> gene2ensts = TranslationUtilities.loadMultiMapping(cuffDiffOutput, "\t", 4, 3);
		extractDiffCounts(specName, null, combinedCountsFile, gene2ensts, loadLincGeneID2LincsMappingFromCuffMerge(lincs), lincs, AnalyzeDevelopmentalTFs.loadGenes(AnalyzeDevelopmentalTFs.getSpeciesByKey( specName)), AnalyzeDevelopmentalTFs.loadManual(AnalyzeDevelopmentalTFs.getSpeciesByKey(specName)), new String[0], extras, new BBFileReader[0][0] , minReads);
	}
	
	public void operateRiboCellCycle() throws IOException
	{
		throw new Error("Unresolved compilation problem: \n\tThe method extractDiffCounts(String, Map<String,Set<String>>, String, Map<String,Set<String>>, Map<String,Set<LocatedGene>>, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, String[], Map<String,String[]>, BBFileReader[][], int) in the type LincRNADifferentialExpression is not applicable for the arguments (String, null, String, null, Map<String,Set<LocatedGene>>, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, String[], Map<String,String[]>, BBFileReader[][])\n");
	}
	
	public void operateRathi() throws IOException
	{
		throw new Error("Unresolved compilation problem: \n\tThe method extractDiffCounts(String, Map<String,Set<String>>, String, Map<String,Set<String>>, Map<String,Set<LocatedGene>>, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, String[], Map<String,String[]>, BBFileReader[][], int) in the type LincRNADifferentialExpression is not applicable for the arguments (String, null, String, null, Map<String,Set<LocatedGene>>, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, String[], Map<String,String[]>, BBFileReader[][])\n");
	}
	
	public void operateApoptosis() throws IOException
	{
		throw new Error("Unresolved compilation problem: \n\tThe method extractDiffCounts(String, Map<String,Set<String>>, String, Map<String,Set<String>>, Map<String,Set<LocatedGene>>, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, String[], Map<String,String[]>, BBFileReader[][], int) in the type LincRNADifferentialExpression is not applicable for the arguments (String, null, String, null, Map<String,Set<LocatedGene>>, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, String[], Map<String,String[]>, BBFileReader[][])\n");
	}
	
	public void operateSander() throws IOException
	{
		throw new Error("Unresolved compilation problem: \n\tThe method extractDiffCounts(String, Map<String,Set<String>>, String, Map<String,Set<String>>, Map<String,Set<LocatedGene>>, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, String[], Map<String,String[]>, BBFileReader[][], int) in the type LincRNADifferentialExpression is not applicable for the arguments (String, null, String, null, Map<String,Set<LocatedGene>>, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, String[], Map<String,String[]>, BBFileReader[][])\n");
	}
	
	public void operateEar() throws IOException
	{
		throw new Error("Unresolved compilation problem: \n\tThe method extractDiffCounts(String, Map<String,Set<String>>, String, Map<String,Set<String>>, Map<String,Set<LocatedGene>>, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, String[], Map<String,String[]>, BBFileReader[][], int) in the type LincRNADifferentialExpression is not applicable for the arguments (String, Map<String,Set<String>>, String, Map<String,String>, Map<String,Set<LocatedGene>>, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, String[], Map<String,String[]>, BBFileReader[][])\n");
	}
	
	/**
	 * Maps each linc of the first set to the linc identifiers of the second set on the same
	 * chromosome that overlap it in span and share at least 100 exonic bases. Chromosomes missing
	 * from the second set are skipped. Every pair on a chromosome is compared, so the work grows
	 * as the product of the two gene counts.
	 */
	protected Map<String, Set<String>> mapLincs(LocatedGeneDb lincs1, LocatedGeneDb lincs2)
	{
		Map<String, Set<String>> outMap = new HashMap<String, Set<String>>();
		for (String chr : lincs1.getChrNames())
		{
			if (!lincs2.getChrNames().contains(chr))
			{
				continue;
			}
			for (LocatedGene linc1 : lincs1.getGenesByChr(chr))
			{
				for (LocatedGene linc2 : lincs2.getGenesByChr(chr))
				{
					// overlapping loci that share at least 100 exonic bases
					if (linc1.getOverlap(linc2.getPosition()) > 0 && linc1.getExonOverlap(linc2) >= 100)
					{
						CollectionUtil.addToMultiMap(linc1.getIdentifier(), linc2.getIdentifier(), outMap);
					}
				}
			}
		}
		return outMap;
	}
	
	public void operateMouseNSC() throws IOException
	{
		throw new Error("Unresolved compilation problem: \n\tThe method extractDiffCounts(String, Map<String,Set<String>>, String, Map<String,Set<String>>, Map<String,Set<LocatedGene>>, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, String[], Map<String,String[]>, BBFileReader[][], int) in the type LincRNADifferentialExpression is not applicable for the arguments (String, String, Map<String,String>, Map<String,Set<LocatedGene>>, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, String[], Map<String,String[]>, BBFileReader[][])\n");
	}
	
	/**
	 * Reads the cluster file as gene-to-cluster and cluster-to-genes maps, plus the .lincs.txt and
	 * .genes.txt tables written by extractDiffCounts. It writes .annot.txt copies with cluster ID
	 * and name columns in front, and prints how many genes and lincs each cluster contains. It
	 * also writes a .symbols.txt matrix from the .norm.txt values, with symbols taken from the
	 * Ensembl transcript-to-gene table.
	 */
	public void annotateClusters(String clusterFile, String countRoot) throws IOException
	{
		Map<String, Set<String>> cluster2Genes = new TreeMap<String, Set<String>>(TranslationUtilities.loadMultiMapping(clusterFile, "\t", 2, 1));
		Map<String, String> gene2cluster = TranslationUtilities.loadMapping(clusterFile);
		Map<String, String[]> lincTable = OutputUtilities.loadTableMap(countRoot + ".lincs.txt", 1);
		BufferedWriter bwLincTable = OutputUtilities.openOutput(countRoot + ".lincs.annot.txt");
		// The header is written straight after its table is loaded, since loading the genes table
		// next replaces the latest header.
		bwLincTable.write("Cluster\tClusterName\t" + OutputUtilities.getLatestTableHeader() + "\n");
		Map<String, String[]> geneTable = OutputUtilities.loadTableMap(countRoot + ".genes.txt", 1);
		BufferedWriter bwGeneTable = OutputUtilities.openOutput(countRoot + ".genes.annot.txt");
		bwGeneTable.write("Cluster\tClusterName\t" + OutputUtilities.getLatestTableHeader() + "\n");
		// Stays empty here, so cluster names fall back to the cluster IDs.
		Map<String, String> clusterInfo = new HashMap<String, String>();
		Map<String, String> enst2gene = TranslationUtilities.loadMapping("/home/labs/labgroup/shared/data/human/hg19.ens73.enst2gene.txt");
		for (String cluster : cluster2Genes.keySet())
		{
			String clusterName = clusterInfo.containsKey(cluster) ? clusterInfo.get(cluster) : cluster;
			System.out.println(cluster + "\t" + clusterName + "\t" + CollectionUtil.sizeOverlap(geneTable.keySet(), cluster2Genes.get(cluster)) + "\t" + CollectionUtil.sizeOverlap(lincTable.keySet(), cluster2Genes.get(cluster)));
		}
		
		Map<String, String> gene2gene = new HashMap<String, String>();
		for (String geneId : geneTable.keySet())
		{
			String[] row = geneTable.get(geneId);
			// the IDs column is a bracketed, comma-separated list
			String[] ids = row[1].substring(1, row[1].length()-1).split(",");
			for (String ensid : ids)
			{
				ensid = ensid.split(" ")[0];
				if (enst2gene.containsKey(ensid))
				{
					gene2gene.put(geneId, enst2gene.get(ensid));
					// Only the first ID with a known gene is used for each row.
					break;
				}
			}
		}
		
		ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple(countRoot + ".norm.txt", expData, false, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
		// gene2gene maps row IDs to gene names, giving the symbol column of the written matrix.
		expData.obtainSymbols(gene2gene);
		ExpressionFileWriter expWriter = new ExpressionFileWriter();
		expWriter.setWriteSymbolCol(true);
		expWriter.writeData(countRoot + ".symbols.txt", expData);
		
		writeTableWithClusters(geneTable, bwGeneTable, gene2cluster, clusterInfo);
		writeTableWithClusters(lincTable, bwLincTable, gene2cluster, clusterInfo);
		bwGeneTable.close();
		bwLincTable.close();
	}
	
	/**
	 * Same steps as annotateClusters on fixed inputs, but with a loaded cluster-name table. Gene
	 * IDs are split on '|' directly instead of being read from the IDs column, and the symbol
	 * matrix is built from the filtered count table.
	 */
	public void operateSanderClusters() throws IOException
	{
		Map<String, Set<String>> cluster2Genes = new TreeMap<String, Set<String>>(TranslationUtilities.loadMultiMapping("lincs/beta.click_v1.txt", "\t", 2, 1));
		Map<String, String> gene2cluster = TranslationUtilities.loadMapping("lincs/beta.click_v1.txt");
		Map<String, String[]> lincTable = OutputUtilities.loadTableMap("lincs/beta.combined_counts.filtered.txt.lincs.txt", 1);
		BufferedWriter bwLincTable = OutputUtilities.openOutput("lincs/beta.combined_counts.filtered.txt.lincs.annot.txt");
		bwLincTable.write("Cluster\tClusterName\t" + OutputUtilities.getLatestTableHeader() + "\n");
		Map<String, String[]> geneTable = OutputUtilities.loadTableMap("lincs/beta.combined_counts.filtered.txt.genes.txt", 1);
		BufferedWriter bwGeneTable = OutputUtilities.openOutput("lincs/beta.combined_counts.filtered.txt.genes.annot.txt");
		bwGeneTable.write("Cluster\tClusterName\t" + OutputUtilities.getLatestTableHeader() + "\n");
		Map<String, String> clusterInfo = TranslationUtilities.loadMapping("lincs/beta.combined_counts.cluster_info.txt");
		Map<String, String> enst2gene = TranslationUtilities.loadMapping("lincs/hg19.ens73.enst2gene.txt");
		for (String cluster : cluster2Genes.keySet())
		{
			String clusterName = clusterInfo.containsKey(cluster) ? clusterInfo.get(cluster) : cluster;
			System.out.println(cluster + "\t" + clusterName + "\t" + CollectionUtil.sizeOverlap(geneTable.keySet(), cluster2Genes.get(cluster)) + "\t" + CollectionUtil.sizeOverlap(lincTable.keySet(), cluster2Genes.get(cluster)));
		}
		
		Map<String, String> gene2gene = new HashMap<String, String>();
		for (String geneId : geneTable.keySet())
		{
			for (String ensid : geneId.split("\\|"))
			{
				if (enst2gene.containsKey(ensid))
				{
					gene2gene.put(geneId, enst2gene.get(ensid));
					break;
				}
			}
		}
		
		ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple("lincs/beta.combined_counts.filtered.txt", expData, false, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
		expData.obtainSymbols(gene2gene);
		ExpressionFileWriter expWriter = new ExpressionFileWriter();
		expWriter.setWriteSymbolCol(true);
		expWriter.writeData("lincs/beta.combined_counts.filtered.symbosl.txt", expData);
		
		writeTableWithClusters(geneTable, bwGeneTable, gene2cluster, clusterInfo);
		writeTableWithClusters(lincTable, bwLincTable, gene2cluster, clusterInfo);
		bwGeneTable.close();
		bwLincTable.close();
	}
	
	/**
	 * Same steps again on fixed inputs with its own cluster-name table; the symbol matrix here is
	 * built from the .norm.txt output of the count step.
	 */
	public void operateArseniteClusters() throws IOException
	{
		Map<String, Set<String>> cluster2Genes = new TreeMap<String, Set<String>>(TranslationUtilities.loadMultiMapping("lincs/1267/arsenite_clusters_SG.txt", "\t", 2, 1));
		Map<String, String> gene2cluster = TranslationUtilities.loadMapping("lincs/1267/arsenite_clusters_SG.txt");
		Map<String, String[]> lincTable = OutputUtilities.loadTableMap("lincs/1267/arsenite_combined_counts_SG.txt.lincs.txt", 1);
		BufferedWriter bwLincTable = OutputUtilities.openOutput("lincs/1267/arsenite_combined_counts.filtered.txt.lincs.annot.txt");
		bwLincTable.write("Cluster\tClusterName\t" + OutputUtilities.getLatestTableHeader() + "\n");
		Map<String, String[]> geneTable = OutputUtilities.loadTableMap("lincs/1267/arsenite_combined_counts_SG.txt.genes.txt", 1);
		BufferedWriter bwGeneTable = OutputUtilities.openOutput("lincs/1267/arsenite_combined_counts.filtered.txt.genes.annot.txt");
		bwGeneTable.write("Cluster\tClusterName\t" + OutputUtilities.getLatestTableHeader() + "\n");
		Map<String, String> clusterInfo = TranslationUtilities.loadMapping("lincs/1267/arsenite_clusters_SG.clusterInfo.txt");
		Map<String, String> enst2gene = TranslationUtilities.loadMapping("lincs/hg19.ens73.enst2gene.txt");
		for (String cluster : cluster2Genes.keySet())
		{
			String clusterName = clusterInfo.containsKey(cluster) ? clusterInfo.get(cluster) : cluster;
			System.out.println(cluster + "\t" + clusterName + "\t" + CollectionUtil.sizeOverlap(geneTable.keySet(), cluster2Genes.get(cluster)) + "\t" + CollectionUtil.sizeOverlap(lincTable.keySet(), cluster2Genes.get(cluster)));
		}
		
		Map<String, String> gene2gene = new HashMap<String, String>();
		for (String geneId : geneTable.keySet())
		{
			for (String ensid : geneId.split("\\|"))
			{
				if (enst2gene.containsKey(ensid))
				{
					gene2gene.put(geneId, enst2gene.get(ensid));
					break;
				}
			}
		}
		
		ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple("lincs/1267/arsenite_combined_counts.txt.norm.txt", expData, false, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
		expData.obtainSymbols(gene2gene);
		ExpressionFileWriter expWriter = new ExpressionFileWriter();
		expWriter.setWriteSymbolCol(true);
		expWriter.writeData("lincs/1267/arsenite_combined_counts.filtered.symbosl.txt", expData);
		
		writeTableWithClusters(geneTable, bwGeneTable, gene2cluster, clusterInfo);
		writeTableWithClusters(lincTable, bwLincTable, gene2cluster, clusterInfo);
		bwGeneTable.close();
		bwLincTable.close();
	}
	
	/**
	 * Writes each table row with two leading columns, cluster ID and cluster name. A gene without
	 * a cluster gets a lone tab so both stay empty and later columns keep their place. Names fall
	 * back to the cluster ID when clusterInfo has no entry. Rows follow the key order of the table
	 * map.
	 */
	protected void writeTableWithClusters(Map<String, String[]> table, BufferedWriter bw, Map<String, String> gene2cluster, Map<String, String> clusterInfo) throws IOException
	{
		for (String gene : table.keySet())
		{
			if (gene2cluster.containsKey(gene))
			{
				bw.write(gene2cluster.get(gene));
				String clusterName = clusterInfo.containsKey(gene2cluster.get(gene)) ? clusterInfo.get(gene2cluster.get(gene)) : gene2cluster.get(gene);
				bw.write("\t" + clusterName);
			}
			else
			{
				bw.write("\t");
			}
			for (int k=0; k<table.get(gene).length; k++)
			{
				bw.write("\t" + table.get(gene)[k]);
			}
			bw.write("\n");
		}
	}
	
	public void operateChickenLimbs() throws IOException
	{
		throw new Error("Unresolved compilation problem: \n\tThe method extractDiffCounts(String, Map<String,Set<String>>, String, Map<String,Set<String>>, Map<String,Set<LocatedGene>>, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, String[], Map<String,String[]>, BBFileReader[][], int) in the type LincRNADifferentialExpression is not applicable for the arguments (String, String, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, String[], HashMap<String,String[]>, BBFileReader[][])\n");
	}
	
	/**
	 * Returns, for every gene of every chromosome in db, its exon coverage vector over its own
	 * span, keyed by the gene object.
	 */
	protected Map<LocatedGene, double[]> computeCoverages(BBFileReader[] readers, LocatedGeneDb db) throws IOException
	{
		Map<LocatedGene, double[]> outMap = new HashMap<LocatedGene, double[]>();
		
		for (String chr : db.getChrNames())
		{
			for (LocatedGene gene : db.getGenesByChr(chr))
			{
				double[] cov = LincRNAMetaGeneAnalysis.computeExonCoverage(readers, gene, gene.getStart(), gene.getEnd());
				outMap.put(gene, cov);
			}
		}
		
		return outMap;
	}
	
	/**
	 * Reads two gzipped FASTA files and prints every header whose sequence matches the pattern,
	 * together with the matched instances. Only the first sequence stored under each header is
	 * scanned.
	 */
	protected Map<LocatedGene, Integer> scanForRoquinSites() throws IOException
	{
		Map<LocatedGene, Integer> outSet = new HashMap<LocatedGene, Integer>();
		
		BasicSequenceContainer[] seqLists = new BasicSequenceContainer[] {
				BasicSequenceContainer.fromFASTA("lincs/hg19.lincs.fa.gz",
						CompressionType.GZIP),
				BasicSequenceContainer.fromFASTA("lincs/hg19.coding.fa.gz",
						CompressionType.GZIP), };
		
		// Matches ATCTAG, then one to five A or G bases, then CTAGAT; for example ATCTAGAGCTAGAT
		// matches with two purines in the middle.
		Pattern pat = Pattern.compile("ATCTAG[AG]{1,5}CTAGAT");
		for (BasicSequenceContainer seqs : seqLists)
		{
			for (String header : seqs.getAllHeaders())
			{
				String seq = seqs.getSequence(header).iterator().next().getSeq();
				AbstractList<String> matches = LincUtils.listInstanceMatches(seq, pat, false);
				if (matches.size() > 0)
				{
					System.out.println(header + "\t" + matches.toString());
				}
				
			}
		}
		return outSet;
	}
	
	/**
	 * Writes count rows that have an entry in the Ensembl table, adding gene name, biotype and
	 * chromosome:start-end before the raw counts and the scaled counts. Library totals include
	 * every row, even those not written.
	 */
	public void operateEnsembl(String countFile, String ensFile, String outFile) throws IOException
	{
		Map<String,String[]> ensMap = OutputUtilities.loadTableMap(ensFile, 1);
		// Taken right after the Ensembl table is loaded; reading the count table next replaces the
		// latest header.
		List<String> headers= Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		String[][] table = OutputUtilities.readStringTable(countFile, true);
		String header = OutputUtilities.getLatestTableHeader();
		String[] headToks = header.split("\t");
		BufferedWriter bw = OutputUtilities.openOutput(outFile);
		bw.write("ID\tName\tType\tPos");
		for (int k =1; k<headToks.length; k++)
		{
			bw.write("\t" + headToks[k]);
		}
		for (int k =1; k<headToks.length; k++)
		{
			bw.write("\t" + headToks[k] + " norm.");
		}
		bw.write("\n");
		// Totals are long, so large libraries do not overflow while summing.
		long[] sums = new long[headToks.length-1];
		for (String[] row : table)
		{
			for (int k=1; k<row.length; k++)
			{
				sums[k-1] += Integer.parseInt(row[k]);
			}
		}
		
		double[] norm = new double[headToks.length-1];
		for (int k=0; k<norm.length; k++)
		{
			// Here the factor multiplies instead of divides: a total of 2,000,000 gives 0.5, so a
			// count of 300 is written as 150.000.
			norm[k] = 1E06 / sums[k];
		}
		
		for (String[] row : table)
		{
			if (ensMap.containsKey(row[0]))
			{
				bw.write(row[0]);
				bw.write("\t" + ensMap.get(row[0])[headers.indexOf("Associated Gene Name")]);
				bw.write("\t" + ensMap.get(row[0])[headers.indexOf("Gene Biotype")]);
				bw.write("\t" + ensMap.get(row[0])[headers.indexOf("Chromosome Name")]+ ":" + ensMap.get(row[0])[headers.indexOf("Gene Start (bp)")] +"-" + ensMap.get(row[0])[headers.indexOf("Gene End (bp)")]);
				for (int k=1; k<row.length; k++)
				{
					bw.write("\t" + row[k]);
				}
				for (int k=1; k<row.length; k++)
				{
					bw.write("\t" + String.format("%3.3f", norm[k-1] * Integer.parseInt(row[k])));
				}
				bw.write("\n");
				
				
			}
		}
		bw.close();
	}
	
	/**
	 * Loads the species' lincs and hands every other argument to the full annotateRSEMMatrix
	 * overload.
	 */
	public void annotateRSEMMatrix(String rsemMatrixFile, String gtfFile, String specName, String outFile, String[] idDataFiles, String[] geneDataFiles, String[] symbolDataFiles, String[][] bedDataTable, String[] ensgDataFiles, boolean normalize, boolean removeDots, LocatedGeneDb cdsBED, String[][] ratioTable, double pseudoCount, double minSumRatio, int minExonicLength, String[] deSeq2names, String[] deSeq2files, String gencodeGtf, String repeatTable, String ensemblFile, boolean ensemblAddChr) throws IOException
	{
		Species species = AnalyzeDevelopmentalTFs.getSpeciesByKey(specName);
		LocatedGeneDb lincs = AnalyzeDevelopmentalTFs.loadLincs(species);
		annotateRSEMMatrix(
				rsemMatrixFile, gtfFile, specName, lincs,
				outFile, idDataFiles, geneDataFiles, symbolDataFiles, bedDataTable, ensgDataFiles, normalize, removeDots, cdsBED, ratioTable, pseudoCount, minSumRatio, minExonicLength, deSeq2names, deSeq2files,
				gencodeGtf, repeatTable, ensemblFile, ensemblAddChr);
	}
	
	/**
	 * For each merged gene, merges its transcripts' exons and writes two GTF files. The
	 * .unspliced.gtf file gives each gene one exon spanning all its transcripts. The .intron.gtf
	 * file lists gaps between neighbouring merged exons that are longer than 2*flank, each trimmed
	 * by flank at both ends. With flank 50, exons ending at 1000 and starting at 1300 leave a gap
	 * of 300 and give the intron 1050 to 1250; a gap of 80 gives nothing.
	 */
	public void prepareSplicedUnspliced(String gtfFile, String outGTF, int flank) throws IOException
	{
		Map<String, Set<LocatedGene>> gene2trans = new HashMap<String, Set<LocatedGene>>();
		LincUtils.parseCuffMergeGTF(gtfFile, CompressionType.UNCOMPRESSED, gene2trans);
		LocatedGeneDb outDB = new LocatedGeneDb(TaxonomyUniverse.getHuman());
		LocatedGeneDb intronDB = new LocatedGeneDb(TaxonomyUniverse.getHuman());
		
		for (String geneID : gene2trans.keySet())
		{
			Set<LocatedGene> cluster = gene2trans.get(geneID);
			String chr = "";
			char strand = ' ';
			long start = Long.MAX_VALUE;
			long end = 0;
			AbstractList<long[]> exons = new ArrayList<long[]>();
			for (LocatedGene gene : cluster)
			{
				chr = gene.getChrName();
				strand = gene.getOrientation();
				start = Math.min(start, gene.getStart());
				end = Math.max(end, gene.getEnd());
				exons.addAll(gene.getExons());
			}
			
			AbstractList<long[]> nrExons = new ArrayList<long[]>();
			
			// unifyRegions fills nrExons with the merged exons, so the gap loop compares each
			// merged exon with the one before it.
			LincUtils.unifyRegions(nrExons, exons);
			
			AbstractList<long[]> nrIntrons = new ArrayList<long[]>();
			if (nrExons.size() > 0)
			{
				for (int k=1; k<nrExons.size(); k++)
				{
					if (nrExons.get(k)[0]-nrExons.get(k-1)[1] > flank*2)
					{
						nrIntrons.add(new long[] {nrExons.get(k-1)[1]+flank, nrExons.get(k)[0]-flank});
					}
				}
				
				
			}
			
			if (nrIntrons.size() > 0)
			{
				// Genes without a long enough gap are left out of the intron file but still go to
				// the unspliced file.
				intronDB.addGene(chr, geneID, start, end, strand, geneID, geneID, 0, 0, nrIntrons, null);
			}
			outDB.addGene(chr, geneID, start, end, strand, geneID, geneID, 0, 0, LincUtils.buildSingleExon(start, end), null);
		}
		
		outDB.writeGTF(outGTF + ".unspliced.gtf");
		intronDB.writeGTF(outGTF + ".intron.gtf");
	}
	
	/**
	 * Checks the DESeq2 arguments, loads the reference sets and auxiliary tables, parses the
	 * merged GTF into gene-to-transcript sets and writes the header. It can also derive per-sample
	 * scale factors. Then, for each matrix row whose gene has transcripts, it gathers annotation
	 * over all of that gene's transcripts and writes one line if the merged exonic length reaches
	 * minExonicLength. The header blocks and the per-row writes must stay in the same order.
	 */
	public void annotateRSEMMatrix(String rsemMatrixFile, String gtfFile, String specName, LocatedGeneDb lincs, String outFile, String[] idDataFiles, String[] geneDataFiles, String[] symbolDataFiles, String[][] bedDataTable, String[] ensgDataFiles, boolean normalize, boolean removeDots, LocatedGeneDb cdsBED, String[][] ratioTable, double pseudocount, double minSumRatio, int minExonicLength, String[] deSeq2names, String[] deSeq2files, String gencodeFile, String repeatTable, String ensemblFile, boolean ensemblAddChr) throws IOException
	{
		// Names and files are paired by index; on a mismatch both lists are printed and the method
		// throws before any output is opened.
		if (deSeq2names.length != deSeq2files.length)
		{
			for (int i=0; i<Math.max(deSeq2names.length, deSeq2files.length); i++)
			{
				if (i < deSeq2names.length)
				{System.out.println("Name " + (i+1) + " " + deSeq2names[i]);};
				if (i < deSeq2files.length)
				{	System.out.println("File " + (i+1) + " " + deSeq2files[i]);}
			}
			throw new IllegalStateException("The number of DeSeq2 names does not match the number of DeSeq2 files!");
		}
		
		LocatedGeneDb ensembl = null;
		if (ensemblFile != null)
		{
			// Compression is chosen from the .gz suffix of the file name.
			ensembl =  LocatedGeneDb.generateFromEnsembl(TaxonomyUniverse.getHuman(), ensemblFile, null, false, null, ensemblFile.endsWith(".gz") ? CompressionType.GZIP : CompressionType.UNCOMPRESSED, ensemblAddChr);
		}
		else
		{
			ensembl = AnalyzeDevelopmentalTFs.loadGenes(specName);
		}
		
		
		// The default repeat table path is built from the species key. A repeatTable of "NONE"
		// turns repeats off, and then every repeat column and ExonicRepetitive stay empty or zero.
		String repeatFileName = "/home/labs/labgroup/shared/data/repeats/" + specName + ".repeats.txt.gz";
		if( repeatTable != null)
		{
			repeatFileName = repeatTable;
		}
		
		
		RepeatCollection repCol = null;
		if (repeatFileName != null && !repeatFileName.equals("NONE") )
		{
			repCol = LincRNARepeatAnalysis.loadRepeats(repeatFileName, repeatFileName.endsWith(".gz") ? CompressionType.GZIP : CompressionType.UNCOMPRESSED, false);
		}
		LocatedGeneDb manual = new LocatedGeneDb(TaxonomyUniverse.getHuman());
		// If the manual annotation fails to load, the empty database is kept and the Manual column
		// is computed against it.
		try
		{
			manual = AnalyzeDevelopmentalTFs.loadManual(specName);
		}catch (IOException exp) {
			System.err.println("Could not load manual annotation for " + specName + ": " + exp.getMessage());
		}
		
		LocatedGeneDb gencode = new LocatedGeneDb(TaxonomyUniverse.getMouse());
		Map<String,Set<LocatedGene>> geneToTrans = new HashMap<String,Set<LocatedGene> >();
		
		// Without a Gencode file, only mm9, mm10 and hg19 have built-in sources; other species
		// keep an empty database and get empty Gencode columns.
		if (gencodeFile == null)
		{
			if (specName.equals("mm9"))
			{
				LocatedGeneDb gencodeMm10 = LincUtils.parseCuffMergeGTF("/home/labs/labgroup/shared/data/mouse/gencode.vM10.annotation.gtf", CompressionType.UNCOMPRESSED, geneToTrans);
				gencode = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getMouse(), "/home/labs/labgroup/shared/data/mouse/mm9.gencode.vM10.annotation.bed");
				// For mm9, coordinates come from the BED and attributes such as gene_name are
				// copied from the GTF transcript with the same ID.
				for (LocatedGene gene : gencode.getAllGenes())
				{
					gene.setProps(gencodeMm10.getGeneByID(gene.getIdentifier()).getProps());
				}
			}
			else if (specName.equals("mm10"))
			{
				gencode = LincUtils.parseCuffMergeGTF("/home/labs/labgroup/shared/data/mouse/gencode.vM21.annotation.gtf", CompressionType.UNCOMPRESSED, geneToTrans);
			}
			else if (specName.equals("hg19"))
			{
				gencode = LincUtils.parseCuffMergeGTF("/home/labs/labgroup/user1/data/human/gencode.v31lift37.annotation.gtf", CompressionType.UNCOMPRESSED, geneToTrans);
			}
		}else
		{
			gencode = LincUtils.parseCuffMergeGTF(gencodeFile, gencodeFile.endsWith(".gz") ? CompressionType.GZIP : CompressionType.UNCOMPRESSED, geneToTrans);
		}
		
		LocatedGeneDb[] bedDBs = new LocatedGeneDb[bedDataTable.length];
		for (int bedInd=0; bedInd<bedDBs.length; bedInd++)
		{
			String[] bedData = bedDataTable[bedInd];
			// Each bedData row holds a label used in column names, the file path, a "TRUE" flag
			// passed to the BED reader and an optional mode ("3UTR" or "All").
			bedDBs[bedInd] = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), bedData[1], bedData[2].equals("TRUE"), bedData[1].endsWith(".gz") ? CompressionType.GZIP : CompressionType.UNCOMPRESSED, "\t");
		}
		
		@SuppressWarnings("unchecked")
		Map<String,String[]>[] idDatas = new Map[idDataFiles.length];
		@SuppressWarnings("unchecked")
		List<String>[] idDataHeaders = new List[idDataFiles.length];
		for (int i=0; i<idDataFiles.length; i++)
		{
			System.out.println("Loading auxillary file " + idDataFiles[i]);
			idDatas[i] = OutputUtilities.loadTableMap(idDataFiles[i], 1);
			// Taken right after each load so every file's header matches its own rows.
			idDataHeaders[i] = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		}
		
		@SuppressWarnings("unchecked")
		Map<String,String[]>[] geneDatas = new Map[geneDataFiles.length];
		@SuppressWarnings("unchecked")
		List<String>[] geneDataHeaders = new List[geneDataFiles.length];
		for (int i=0; i<geneDataFiles.length; i++)
		{
			System.out.println("Loading auxillary file " + geneDataFiles[i]);
			geneDatas[i] = OutputUtilities.loadTableMap(geneDataFiles[i], 1);
			geneDataHeaders[i] = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		}
		
		@SuppressWarnings("unchecked")
		Map<String,AbstractList<String[]>>[] symbolDatas = new Map[symbolDataFiles.length];
		@SuppressWarnings("unchecked")
		List<String>[] symbolDataHeaders = new List[symbolDataFiles.length];
		for (int i=0; i<symbolDataFiles.length; i++)
		{
			System.out.println("Loading auxillary file " + symbolDataFiles[i]);
			symbolDatas[i] = new HashMap<String, AbstractList<String[]>>();
			for (String[] row : OutputUtilities.readStringTable(symbolDataFiles[i], true))
			{
				if (row.length < 1)
				{
					continue;
				}
				// Symbol keys are upper-cased and trimmed, and all rows sharing a symbol are kept,
				// since one symbol can have several rows.
				if (!symbolDatas[i].containsKey(row[0].toUpperCase().trim()))
				{
					symbolDatas[i].put(row[0].toUpperCase().trim(), new ArrayList<String[]>());
				}
				symbolDatas[i].get(row[0].toUpperCase().trim()).add(row);
			}
			symbolDataHeaders[i] = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		}
		
		@SuppressWarnings("unchecked")
		Map<String,String[]>[] ensgDatas = new Map[ensgDataFiles.length];
		@SuppressWarnings("unchecked")
		List<String>[] ensgDataHeaders = new List[ensgDataFiles.length];
		for (int i=0; i<ensgDataFiles.length; i++)
		{
			System.out.println("Loading auxillary ENSG file " + ensgDataFiles[i]);
			ensgDatas[i] = new HashMap<String, String[]>();
			for (String[] row : OutputUtilities.readStringTable(ensgDataFiles[i], true))
			{
				if (row.length < 1)
				{
					continue;
				}
				// Each upper-cased key holds a single row, so a later row with the same key
				// replaces the earlier one.
				ensgDatas[i].put(row[0].toUpperCase().trim(), row);
			}
			ensgDataHeaders[i] = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		}
		
		// After this call the printed count labels the remaining Ensembl genes as protein-coding;
		// all overlap tests below use only those genes.
		ensembl.removeNonCoding(0);
		System.out.println(ensembl.size() + " protein-coding genes");
		Map<String, Set<LocatedGene>> gene2trans = new HashMap<String, Set<LocatedGene>>();
		LincUtils.parseCuffMergeGTF(gtfFile, CompressionType.UNCOMPRESSED, gene2trans);
		Map<String, Set<LocatedGene>> newGene2trans = new HashMap<String, Set<LocatedGene>>();
		
		if (removeDots)
		{
			for (String geneid: gene2trans.keySet())
			{
				// Strips the version suffix, so G1.2 becomes G1; if two versions collapse to one
				// key, the later set replaces the earlier.
				newGene2trans.put(geneid.split("\\.")[0], gene2trans.get(geneid));
			}
			gene2trans = newGene2trans;
		}
		
		String[][] rsemTable = OutputUtilities.readStringTable(rsemMatrixFile, true);
		String[] header = OutputUtilities.getLatestTableHeader().split("\t");
		List<String> headerList = Arrays.asList(header);
		BufferedWriter bw = OutputUtilities.openOutput(outFile);
		bw.write("ID\tIsoforms\tPromoters\tTCONS\tPosition\tStrand\tManual");
		bw.write("\tNonredundantExons\tTotalLength\tExonicLength\tExonicRepetitive\tExonicUnique\tFractionUnique");
		bw.write("\tGencodeIDs\tGencodeSymbols\tGencodeTypes");
		bw.write("\tGenes\tCDSLengths\tMaxCDS\tFirstExonLen\tLongestIntrnalExon\tLongestIntron\tAverageIntron\tLastExonLen\tGenesAntisense\tLincs\tRepeatFamilies\tRepeatClasses\tRepeatNames\tPromoterRepeatFamilies\tPromoterRepeatClasses");
		for (int i=0; i<idDataFiles.length; i++)
		{
			for (String idHeader : idDataHeaders[i])
			{
				bw.write("\t" + idHeader);
			}
		}
		for (int i=0; i<geneDataFiles.length; i++)
		{
			for (String geneHeader : geneDataHeaders[i])
			{
				bw.write("\t" + geneHeader);
			}
		}
		for (int i=0; i<symbolDataFiles.length; i++)
		{
			for (String symbolHeader : symbolDataHeaders[i])
			{
				bw.write("\t" + symbolHeader);
			}
		}
		for (int i=0; i<ensgDataFiles.length; i++)
		{
			for (String ensgHeader : ensgDataHeaders[i])
			{
				bw.write("\t" + ensgHeader);
			}
		}
		for (int bedInd=0; bedInd<bedDBs.length; bedInd++)
		{
			bw.write("\tN." + bedDataTable[bedInd][0]);
			bw.write("\t" + bedDataTable[bedInd][0]);
		}
		// Quotes are removed from sample names; index 0 is the ID column and is skipped.
		for (int k=1; k<header.length; k++)
		{
			bw.write("\t" + header[k].replace("\"", ""));
		}
		
		if (normalize)
		{
			for (int k=1; k<header.length; k++)
			{
				bw.write("\t" + header[k].replace("\"", "") + "_norm");
			}
		}
		
		// Each ratio row adds one column named after its first cell.
		for (String[] ratioRow : ratioTable)
		{
			bw.write("\t" + ratioRow[0]);
		}
		
		Map<String, String[]>[] deSeq2Maps = new Map[deSeq2names.length];
		for (int dsInd= 0; dsInd<deSeq2names.length; dsInd++)
		{
			// DESeq2 tables are loaded while the header is written, and each adds five columns.
			deSeq2Maps[dsInd] = OutputUtilities.loadTableMap(deSeq2files[dsInd], 1, true, "\t", deSeq2files[dsInd].endsWith(".gz") ? CompressionType.GZIP : CompressionType.UNCOMPRESSED);
			bw.write("\t" + deSeq2names[dsInd] + ".baseMean");
			bw.write("\t" + deSeq2names[dsInd] + ".log2FoldChange");
			bw.write("\t" + deSeq2names[dsInd] + ".stat");
			bw.write("\t" + deSeq2names[dsInd] + ".pvalue");
			bw.write("\t" + deSeq2names[dsInd] + ".padj");
		}
		
		bw.write("\n");
		int count = 0;
		
		
		double[] sums = new double[header.length -1];
		double[] norms = new double[header.length -1];
		
		if (normalize)
		{
			for (String[] row : rsemTable)
			{
				// Rows with "__" IDs are summaries and are left out of the totals.
				if (row[0].startsWith("__"))
				{
					continue;
				}
				for (int k=1; k<row.length; k++)
				{
					sums[k-1] += Float.parseFloat(row[k]);
				}
			}
			
			for (int k=0; k<norms.length; k++)
			{
				// The factor multiplies: a sample total of 4,000,000 gives 0.25, so a value of 100
				// becomes 25.
				norms[k] = 1000000 / sums[k];
			}
		}
		
		for (String[] row : rsemTable)
		{
			// count is incremented before the test, so progress prints at rows 1, 1001, 2001 and
			// so on.
			if ((count++)%1000 == 0)
			{
				System.out.println(count + "/" + rsemTable.length);
			}
			String gid = row[0].replace("\"", "");
			// Matrix rows with no transcripts in the GTF are skipped silently.
			if (gene2trans.containsKey(gid) && gid != null && !gid.equals(""))
			{
				String chr = null;
				long minPos = Long.MAX_VALUE;
				long maxPos = 0;
				char strand = ' ';
				Set<String> geneSymbols = new HashSet<String>();
				Set<String> ensgs = new HashSet<String>();
				Set<Integer> codingSizes = new HashSet<Integer>();
				int longestCoding = 0;
				long longestInternalExon = 0;
				long longestIntron = 0;
				long sumIntron = 0;
				int nIntron = 0;
				long lastExonLen = 0;
				long firstExonLen = 0;
				Set<String> geneSymbolsAntisense = new HashSet<String>();
				Set<String> lincOverlapping = new HashSet<String>();
				Set<String> repFamilies = new HashSet<String>();
				Set<String> repClasses = new HashSet<String>();
				Set<String> repNames = new HashSet<String>();
				Set<String> promoterRepFamilies = new HashSet<String>();
				Set<String> promoterRepClasses = new HashSet<String>();
				
				Set<String> transIDs = new TreeSet<String>();
				Set<Long> promoters = new TreeSet<Long>();
				AbstractList<long[]> exons = new ArrayList<long[]>();
				
				AbstractList<long[]> myRepeats = new ArrayList<long[]>();
				
				@SuppressWarnings("unchecked")
				AbstractList<String[]>[] idDataLists = new AbstractList[idDataFiles.length];
				
				@SuppressWarnings("unchecked")
				AbstractList<String[]>[] geneDataLists = new AbstractList[geneDataFiles.length];
				
				@SuppressWarnings("unchecked")
				AbstractList<String[]>[] symbolDataLists = new AbstractList[symbolDataFiles.length];
				
				@SuppressWarnings("unchecked")
				AbstractList<String[]>[] ensgDataLists = new AbstractList[ensgDataFiles.length];
				
				@SuppressWarnings("unchecked")
				AbstractList<LocatedGene>[] bedItems = new AbstractList[bedDBs.length];
				
				SortedSet<String>  gencodeIDs = new TreeSet<String>();
				SortedSet<String>  gencodeTypes = new TreeSet<String>();
				SortedSet<String>  gencodeSymbols = new TreeSet<String>();
				
				for (int bedInd=0; bedInd<bedItems.length; bedInd++)
				{
					bedItems[bedInd] = new ArrayList<LocatedGene>();
				}

				//TCONS...per gene
				for (LocatedGene trans : gene2trans.get(gid))
				{
					chr = trans.getChrName(); 
					// Promoters counts distinct 5' ends, so two transcripts sharing a start count
					// once.
					promoters.add(trans.get5End());
					transIDs.add(trans.getIdentifier());
					minPos = Math.min(minPos, trans.getStart());
					maxPos = Math.max(maxPos, trans.getEnd());
					strand = trans.getOrientation();
					exons.addAll(trans.getExons());
					
					// CDS bounds from cdsBED replace the transcript's own before the 3UTR test
					// below reads them.
					if (cdsBED != null)
					{
						if( cdsBED.getGeneByID(trans.getIdentifier()) != null)
						{
							trans.setCdsStart(cdsBED.getGeneByID(trans.getIdentifier()).getCdsStart());
							trans.setCdsEnd(cdsBED.getGeneByID(trans.getIdentifier()).getCdsEnd());
						}
					}
					
					for (int bedInd=0; bedInd<bedItems.length; bedInd++)
					{
						if (!bedDBs[bedInd].getChrNames().contains(chr))
						{
							continue;
						}
						for (LocatedGene bedItem : bedDBs[bedInd].getGenesByChr(chr))
						{
							if (bedDataTable[bedInd].length >= 4 && !bedDataTable[bedInd][3].equals("All"))
							{
								// In 3UTR mode an item counts only if it overlaps a coding
								// transcript's exons on the same strand and lies past the CDS:
								// ending at or after the CDS end on '+', or starting before the
								// CDS start on '-'. Any mode other than "3UTR" or "All" adds
								// nothing.
								if (bedDataTable[bedInd][3].equals("3UTR"))
								{
									if (trans.getExonOverlap(bedItem) > 0 && trans.getOrientation() == bedItem.getOrientation() && trans.getCDSExonicLength() > 0)
									{
										if ((trans.getOrientation() == '+' && bedItem.getEnd() >= trans.getCdsEnd())
												|| (trans.getOrientation() == '-' && bedItem.getStart() < trans.getCdsStart())	)
										{
											bedItems[bedInd].add(bedItem);
										}
									}
								}
							}
							else
							{
							
								if (trans.getExonOverlap(bedItem) > 0 && trans.getOrientation() == bedItem.getOrientation())
								{
									bedItems[bedInd].add(bedItem);
								}
							}
						}
					}
					
					if (gencode.getChrNames().contains(chr))
					{
						for (LocatedGene gene : gencode.getGenesByChr(chr))
						{
							// Gencode entries need at least 50 shared exonic bases on the same
							// strand.
							if (gene.getExonOverlap(trans) >= 50 && gene.getOrientation() == trans.getOrientation())
							{
								gencodeIDs.add(gene.getIdentifier());
								if (gene.getProp("transcript_type")!= null)
								{
									gencodeTypes.add(gene.getProp("transcript_type"));
								}
								if (gene.getProp("gene_name")!= null)
								{
									gencodeSymbols.add(gene.getProp("gene_name"));
								}
							}
						}
					}
					
					
					if (ensembl.getChrNames().contains(chr))
					{
						for (LocatedGene gene : ensembl.getGenesByChr(chr))
						{
							
							// Ensembl genes need only 20 shared exonic bases on either strand; the
							// strand decides below whether they count as sense or antisense.
							if (gene.getExonOverlap(trans) >= 20)
							{
								String symbol = gene.getName();
								
								if(gene.getIdentifier().equals("ENSGALT00000010311") && trans.getIdentifier().equals("TCONS_00022543"))
								{
									System.out.println("Name:" + gene.getName());
								}
								
								// A blank gene name falls back to the gene identifier.
								if (symbol.trim().equals(""))
								{
									symbol = gene.getIdentifier();
								}
								// Only internal exons are measured, each with the intron before
								// it. Exons [0,100], [200,250] and [400,500] give an internal exon
								// of 50 and one intron of 100; the gap 250 to 400 is not counted.
								for (int e=1; e<gene.sizeExons()-1; e++)
								{
									long exonLen = gene.getExon(e)[1]- gene.getExon(e)[0];
									if (exonLen > longestInternalExon)
									{
										longestInternalExon = exonLen;
									}
									long intronLen = gene.getExon(e)[0]- gene.getExon(e-1)[1];
									if (intronLen > longestIntron)
									{
										longestIntron = intronLen;
									}
									sumIntron += intronLen;
									nIntron ++;
								}
								// The first exon depends on strand: on '-' it is the
								// highest-indexed exon, on any other strand index 0.
								long myFirstExonLen = gene.getOrientation() == '-' ? (gene.getExon(gene.sizeExons()-1)[1]- gene.getExon(gene.sizeExons()-1)[0]) : (gene.getExon(0)[1]- gene.getExon(0)[0]); 
								if (myFirstExonLen > firstExonLen)
								{
									firstExonLen = myFirstExonLen;
								}
								long myLastExonLen = gene.getOrientation() == '+' ? (gene.getExon(gene.sizeExons()-1)[1]- gene.getExon(gene.sizeExons()-1)[0]) : (gene.getExon(0)[1]- gene.getExon(0)[0]); 
								if (myLastExonLen > lastExonLen)
								{
									lastExonLen = myLastExonLen ;
								}
								if (gene.getOrientation() == trans.getOrientation())
								{
									// The cast applies before the division, so the CDS length is
									// truncated to whole codons.
									codingSizes.add((int)gene.getCDSExonicLength()/3);
									longestCoding = Math.max((int)gene.getCDSExonicLength()/3, longestCoding);
									geneSymbols.add(symbol);
									ensgs.add(gene.getIdentifier());
								}else
								{
									geneSymbolsAntisense.add(symbol);
								}
							}
						}
					}
					
					if (lincs.getChrNames().contains(chr))
					{
						for (LocatedGene  linc : lincs.getGenesByChr(chr))
						{
							// Other lincs need at least 20 shared exonic bases on the same strand.
							if (linc.getExonOverlap(trans) >= 20 && linc.getOrientation() == trans.getOrientation())
							{
								lincOverlapping.add(linc.getIdentifier());
							}
						}
					}
					
					if (repCol != null && repCol.getChrNames().contains(chr))
					{
						// Repeats are stored in one-megabase bins: a transcript from 1,500,000 to
						// 2,100,000 checks bins 1 and 2.
						for (long bin = trans.getStart()/1000000; bin <= trans.getEnd()/1000000; bin++)
						{
							for (RepeatInfo repeat : repCol.getReps(chr, bin))
							{
								// Repeats sharing at least 50 exonic bases feed the exonic repeat
								// length and the repeat columns.
								if (trans.getExonOverlap(repeat.getPosition()) >= 50)
								{
									myRepeats.add(new long[] {repeat.getStart(), repeat.getEnd()});
									repFamilies.add(repeat.getRepFamily());
									repClasses.add(repeat.getRepClass());
									repNames.add(repeat.getRepName());
								}
								// A repeat counts as a promoter repeat if it covers the
								// transcript's single 5' end base.
								if (repeat.getPosition().getOverlap(trans.get5End(), trans.get5End()+1) > 0)
								{
									promoterRepFamilies.add(repeat.getRepFamily());
									promoterRepClasses.add(repeat.getRepClass());
								}
							}
						}
					}
					
					for (int f=0; f< idDataFiles.length; f++)
					{
							// ID tables are matched by transcript ID, so a gene collects one row
							// for each listed transcript.
							if (idDatas[f].containsKey(trans.getIdentifier()))
							{
								if (idDataLists[f] == null)
								{
									idDataLists[f] = new ArrayList<String[]>();
								}
								if (idDatas[f].containsKey(trans.getIdentifier()))
								{
									idDataLists[f].add(idDatas[f].get(trans.getIdentifier()));
								}
							}
					
					}
					for (int f=0; f< geneDataFiles.length; f++)
					{
							// Gene tables are matched by gene ID inside the transcript loop, so a
							// gene with three transcripts adds the same row three times.
							if (geneDatas[f].containsKey(gid))
							{
								if (geneDataLists[f] == null)
								{
									geneDataLists[f] = new ArrayList<String[]>();
								}
								if (geneDatas[f].containsKey(gid))
								{
									geneDataLists[f].add(geneDatas[f].get(gid));
								}
							}
					}
					
					for (int f=0; f< symbolDataFiles.length; f++)
					{
							// geneSymbols keeps growing across transcripts, so symbols found
							// earlier are looked up again for each later transcript.
							for (String symbol : geneSymbols)
							{
								if (symbolDatas[f].containsKey(symbol.toUpperCase()))
								{
									if (symbolDataLists[f] == null)
									{
										symbolDataLists[f] = new ArrayList<String[]>();
									}
										symbolDataLists[f].addAll(symbolDatas[f].get(symbol.toUpperCase()));
									
								}
							}
					}
					
					for (int f=0; f< ensgDataFiles.length; f++)
					{
							for (String ensg : ensgs)
							{
								if (ensgDatas[f].containsKey(ensg))
								{
									if (ensgDataLists[f] == null)
									{
										ensgDataLists[f] = new ArrayList<String[]>();
									}
									ensgDataLists[f].add(ensgDatas[f].get(ensg));
								}
							}
					}
					
				}
				
				AbstractList<long[]> nrExons = new ArrayList<long[]>();
				
				// Merges the overlapping exons of all transcripts so that shared bases are counted
				// once.
				LincUtils.unifyRegions(nrExons, exons);
				
				AbstractList<long[]> nrRepeats = new ArrayList<long[]>();
				
				LincUtils.unifyRegions(nrRepeats, myRepeats);
				
				long totalLength = maxPos - minPos;
				long totalExonicLength = 0;
				long exonicRepeatLength = 0;
				long exonicUniqueLength = 0;
				
				for (long[] exon : nrExons)
				{
					totalExonicLength += exon[1] - exon[0];
					// marks exonic bases covered by repeats
					boolean[] repetitive = new boolean[(int)(exon[1] - exon[0])];
					
					for (long[] nrRepeat : nrRepeats)
					{
						// Intervals are half-open: a repeat [150,300) on exon [100,200) marks 50
						// bases. The boolean array keeps overlapping repeats from being counted
						// twice.
						if (nrRepeat[1] > exon[0] && nrRepeat[0] < exon[1])
						{
							for (long i=Math.max(nrRepeat[0], exon[0]); i<Math.min(nrRepeat[1], exon[1]); i++)
							{
								repetitive[(int) (i-exon[0])] = true;
							}
						}
					}
					
					int exonRepetitive = 0;
					for (boolean b : repetitive)
					{
						if (b)
						{
							exonRepetitive += 1;
						}
					}
					exonicRepeatLength += exonRepetitive;
					exonicUniqueLength += exon[1] - exon[0] - exonRepetitive;
				}
				
				GenePositionInfo pos = new GenePositionInfo(chr, minPos, maxPos, strand);
				
				
				// Genes whose merged exonic length is below the threshold get no output line.
				if (totalExonicLength >=minExonicLength)
				{
					bw.write(gid + "\t"+ gene2trans.get(gid).size() + "\t" + promoters.size() +"\t" + transIDs.toString() + "\t"  + chr +":" +minPos + "-" + maxPos );
					bw.write("\t" + strand + "\t" + AnalyzeChromatinMarks.getManualAnnot(pos, manual));
					// FractionUnique is unique / (unique + repetitive): 300 unique and 100
					// repetitive bases give 0.75.
					bw.write("\t" + nrExons.size() + "\t" + totalLength + "\t" + totalExonicLength + "\t" + exonicRepeatLength + "\t" + exonicUniqueLength + "\t" + ((float)exonicUniqueLength / (exonicUniqueLength +exonicRepeatLength)));
					// The set brackets are stripped, so [a, b] is written as a, b and an empty set
					// as an empty cell.
					bw.write("\t" + gencodeIDs.toString().substring(1, gencodeIDs.toString().length()-1));
					bw.write("\t" + gencodeSymbols.toString().substring(1, gencodeSymbols.toString().length()-1));
					bw.write("\t" + gencodeTypes.toString().substring(1, gencodeTypes.toString().length()-1));
					bw.write("\t" + geneSymbols.toString().substring(1, geneSymbols.toString().length()-1) + "\t" + codingSizes.toString().substring(1, codingSizes.toString().length()-1) + "\t" + longestCoding);
					// Average intron length has one decimal, and the cell is empty when no
					// internal exon was seen.
					bw.write("\t" + firstExonLen + "\t" + longestInternalExon + "\t" + longestIntron + "\t" + (nIntron > 0 ? String.format("%3.1f", (double)sumIntron/nIntron) : "") + "\t" + lastExonLen);
					bw.write("\t" + geneSymbolsAntisense.toString().substring(1, geneSymbolsAntisense.toString().length()-1) + "\t" + lincOverlapping.toString().substring(1, lincOverlapping.toString().length()-1));
					bw.write("\t" + repFamilies.toString().substring(1, repFamilies.toString().length()-1));
					bw.write("\t" + repClasses.toString().substring(1, repClasses.toString().length()-1));
					bw.write("\t" + repNames.toString().substring(1, repNames.toString().length()-1));
					bw.write("\t" + promoterRepFamilies.toString().substring(1, promoterRepFamilies.toString().length()-1));
					bw.write("\t" + promoterRepClasses.toString().substring(1, promoterRepClasses.toString().length()-1));
					
					// The four auxiliary families are written in the same order as their header
					// blocks.
					writeDataColumns(idDataLists, idDataHeaders, bw);
					writeDataColumns(geneDataLists, geneDataHeaders, bw);
					writeDataColumns(symbolDataLists, symbolDataHeaders, bw);
					writeDataColumns(ensgDataLists, ensgDataHeaders, bw);
					for (int bedIdx=0; bedIdx<bedItems.length; bedIdx++)
					{
						bw.write("\t" + bedItems[bedIdx].size());
						bw.write("\t" + bedItems[bedIdx]);
					}
					
					// vals holds the scaled values when normalize is set and the raw values
					// otherwise, so ratios use whichever was chosen.
					double[] vals = new double[row.length-1];
					for (int k=1; k<row.length; k++)
					{
						bw.write("\t" + row[k]);
					}
					
					if (normalize)
					{
						for (int k=1; k<row.length; k++)
						{
							vals[k-1] =Float.parseFloat(row[k]) * norms[k-1];
							bw.write("\t" + vals[k-1]);
						}
					}else
					{
						for (int k=1; k<row.length; k++)
						{
							vals[k-1] =Float.parseFloat(row[k]);
						}
					}
					
					for (String[] ratioRow : ratioTable)
					{
						if (ratioRow.length < 3)
						{
							continue;
						}
						
						// Each group starts at the pseudocount, so a group of zeros still has a
						// positive sum for the log.
						double sum1 = pseudocount;
						double sum2 = pseudocount;
						
						int count1 = 0;
						int count2 = 0;
						for (String head : ratioRow[1].split(","))
						{
							count1 ++;
							if (!headerList.contains(head))
							{
								System.err.println("Can't find condition " + head);
							}
							// Subtracting 1 turns a header position into a vals index, because
							// header position 0 is the ID column.
							sum1 += vals[headerList.indexOf(head)-1];
						}
						for (String head : ratioRow[2].split(","))
						{
							count2 ++;
							if (!headerList.contains(head))
							{
								System.err.println("Can't find condition " + head);
							}
							sum2 += vals[headerList.indexOf(head)-1];
						}
						
						// The test needs the two groups' summed values, not counting pseudocounts,
						// to reach minSumRatio; otherwise the cell is left empty.
						if (sum1+sum2 >= pseudocount*2 +minSumRatio)
						{
							// A log2 ratio of group means. Groups {2,4} and {9} with pseudocount
							// 0.5 give sum1 6.5 and sum2 9.5; scaling by count2/count1 = 0.5 gives
							// log2(2.923), written as 1.547.
							double ratio =  Math.log(sum2 / sum1 / ((double)count2/count1))/Math.log(2);
							bw.write("\t" + String.format("%3.3f", ratio));
						}else
						{
							bw.write("\t");
						}
					}
					
					for (int dsInd= 0; dsInd<deSeq2names.length; dsInd++)
					{
						if (deSeq2Maps[dsInd].containsKey(gid))
						{
							// Indexes 1, 2, 4, 5 and 6 are written under the baseMean,
							// log2FoldChange, stat, pvalue and padj headers; index 3 is not
							// written.
							String[] row1 = deSeq2Maps[dsInd].get(gid);
							bw.write("\t" + row1[1]);
							bw.write("\t" + row1[2]);
							bw.write("\t" + row1[4]);
							bw.write("\t" + row1[5]);
							bw.write("\t" + row1[6]);
						}
						else
						{
							// Five empty cells keep later columns aligned when a gene has no
							// DESeq2 row.
							bw.write("\t\t\t\t\t");
						}
					}
					
					bw.write("\n");
						
					// count includes skipped rows, so the flush happens on rows that both hit a
					// multiple of 500 and are written.
					if (count%500 == 0)
					{
						bw.flush();
					}
					
				}
			}
		}
		bw.close();
	}
	
	/**
	 * Each fileList row names a sample directory and a result-file prefix; files are read as
	 * <sample>/<prefix>.genes.results. For every sample it writes, per gene, the median across
	 * that sample's files of the TPM column (5) or the FPKM column (6). Samples are written in
	 * sorted order, and all files must list genes in the same row order, since rows are matched by
	 * position.
	 */
	public void mergeMultipleRSEM(String[][] fileList, String outFile, boolean useTPM) throws IOException
	{
		SortedMap<String, Set<String>> sample2fileList = new TreeMap<String, Set<String>>();
		for (String[] row : fileList)
		{
			CollectionUtil.addToMultiMap(row[0], row[1], sample2fileList);
		}
		
		
		AbstractList<String> idList = new ArrayList<String>();
		// Gene IDs come from the first input row's file, which need not belong to the first sorted
		// sample.
		String[][] file1 = OutputUtilities.readStringTable(fileList[0][0] + "/" + fileList[0][1] + ".genes.results", true);
		
		for (String[]  row : file1)
		{
			idList.add(row[0]);
		}
		
		AbstractList< double[]> medianVecs = new ArrayList<double[]>();
		int count = 0;
		for (String sample : sample2fileList.keySet())
		{
			System.out.println(sample+ " " + (count++) + "/" + sample2fileList.size());
			double[] medianVec = new double[idList.size()];
			
			AbstractList<String[][]> tables = new ArrayList<String[][]>();
			
			for (String file : sample2fileList.get(sample))
			{
				tables.add(OutputUtilities.readStringTable(sample + "/" + file + ".genes.results", true));
			}
			
			for (int i=0; i<idList.size(); i++)
			{
				float[] vals = new float[tables.size()];
				for (int j=0; j<vals.length; j++)
				{
					if (useTPM)
					{
						vals[j] = Float.parseFloat(tables.get(j)[i][5]);
					}
					else
					{
						vals[j] = Float.parseFloat(tables.get(j)[i][6]);
					}
				}
				// The 50th percentile of the replicate values: three files with 1, 4 and 9 give 4.
				double median = VecCalc.getPercentile(50, vals);
				medianVec[i] = median;
			}
			
			medianVecs.add(medianVec);
		}
		
		BufferedWriter bw = OutputUtilities.openOutput(outFile);
		bw.write("ID");
		for (String sample : sample2fileList.keySet())
		{
			bw.write("\t" + sample);
		}
		bw.write("\n"); 
		
		for (int i=0; i<idList.size(); i++)
		{
			bw.write(idList.get(i));
			for (int j=0; j<medianVecs.size(); j++)
			{
				bw.write("\t" + medianVecs.get(j)[i]);
			}
			bw.write("\n");
		}
		
		bw.close();
	}
	
	/**
	 * Writes column colId from each file side by side, matching rows by position and taking IDs
	 * from the first file; the header lists the file names. main uses column 4 for counts, 5 for
	 * TPM and 6 for FPKM.
	 */
	public void mergeRSEMOutputs(String[] files, String outFile, int colId) throws IOException
	{
		BufferedWriter bw = OutputUtilities.openOutput(outFile);
		String[][][] tables = new String[files.length][][];
		for (int i=0; i<files.length; i++)
		{
			tables[i] = OutputUtilities.readStringTable(files[i], true);
		}
		
		bw.write("ID");
		for (int j=0; j<files.length; j++)
		{
			bw.write("\t" + files[j]);
		}
		bw.write("\n");
		for (int i=0; i<tables[0].length; i++)
		{
			bw.write(tables[0][i][0]);
			for (int j=0; j<files.length; j++)
			{
				bw.write("\t" + tables[j][i][colId]);
			}
			bw.write("\n");
		}
		
		bw.close();
	}
	
	/**
	 * For each auxiliary table, writes one cell per header column. No rows gives empty cells. One
	 * row is written as it stands, with empty cells past its end. Several rows give, per column,
	 * the mean formatted with %3.3g, or the sorted distinct values if any value is not a number.
	 * Rows too short for a column add nothing to the sum but still count in the divisor: values 4
	 * and missing give 2.00.
	 */
	protected void writeDataColumns(AbstractList<String[]>[] symbolDataLists,	List<String>[] symbolDataHeaders, BufferedWriter bw) throws IOException
	
	{
		for (int i=0; i<symbolDataLists.length; i++)
		{
			if (symbolDataLists[i] == null || symbolDataLists[i].isEmpty())
			{
				for (int j= 0; j<symbolDataHeaders[i].size(); j++)
				{
					bw.write("\t");
				}
			}
			else if (symbolDataLists[i].size() > 1)
			{
				for (int j= 0; j<symbolDataHeaders[i].size(); j++)
				{
					try
					{
						double sum = 0;
						for (int k=0; k<symbolDataLists[i].size(); k++)
						{
							if (j < symbolDataLists[i].get(k).length)
							{
								sum += Double.parseDouble(symbolDataLists[i].get(k)[j]);
							}
						}
						// %3.3g keeps three significant digits, so a mean of 2.5 is written as
						// 2.50.
						bw.write("\t" + String.format("%3.3g", sum/symbolDataLists[i].size()));
					}catch (NumberFormatException exp)
					{
						Set<String> vals = new TreeSet<String>();
						for (int k=0; k<symbolDataLists[i].size(); k++)
						{
							if (j < symbolDataLists[i].get(k).length)
							{
								vals.add(symbolDataLists[i].get(k)[j]);
							}
						}
						
						bw.write("\t" + vals.toString());
					}
				}
			}else
			{
				for (int j= 0; j<symbolDataHeaders[i].size(); j++)
				{
					if (j <  symbolDataLists[i].get(0).length)
					{
						bw.write("\t" + symbolDataLists[i].get(0)[j]);
					}
					else
					{
						bw.write("\t");
					}
				}				
			}
		}
	}

	/**
	 * processArgs splits the arguments into an option map and a list of positionals; the first
	 * positional selects the mode. annotate_rsem defaults are pseudocount 0.5, minSumRatio 1,
	 * minExonicLength 0 and ensemblAddChr true, while annotate_rsem_custom uses minExonicLength 1.
	 * -normalize and -removeDots are switched on by their presence alone. With no arguments it
	 * loads one gene table and prints a single gene's name.
	 */
	public static final void main(String[] args) throws IOException
	{
		LincRNADifferentialExpression script = new LincRNADifferentialExpression();
		if (args.length > 0)
		{
			Map<String, String> params = new HashMap<String, String>();
			AbstractList<String> argList = new ArrayList<String>();

			script.processArgs(args, params, argList);
			if (argList.get(0).equals("summarize_counts"))
			{
				ArrayList<String> filenames = new ArrayList<String>();
				for (int k=1; k<argList.size(); k++)
				{
				    filenames.add(argList.get(k));
				}
				
				// summarize_counts returns at once; every other positional after the mode is a
				// count file.
				script.summarizeHTSeqCount(filenames);
				return;
			}
			
			if (argList.get(0).equals("prepare_unspliced"))
			{
				script.prepareSplicedUnspliced(
						args[1], args[2], Integer.parseInt(args[3]));
			}
			else if (argList.get(0).equals("prepare_unspliced"))
			{
				script.prepareSplicedUnspliced(
						args[1], args[2], Integer.parseInt(args[3]));
			}
			else if (argList.get(0).equals("combine_multiple_fpkm"))
			{
				// The list table has no header; each row is a sample directory and a result-file
				// prefix.
				String[][] fileList = OutputUtilities.readStringTable(argList.get(1), false);
				script.mergeMultipleRSEM(fileList, argList.get(2), false);
				
				
			}			
			else if (argList.get(0).equals("combine_multiple_tpm"))
			{
				String[][] fileList = OutputUtilities.readStringTable(argList.get(1), false);
				script.mergeMultipleRSEM(fileList, argList.get(2), true);
				
				
			}
			else if (argList.get(0).equals("combine_rsem_fpkm"))
			{
				// Every positional between the mode and the last is an input file, and the last is
				// the output: combine_rsem_tpm a b out reads a and b and writes out.
				String[] fileNames = new String[argList.size()-2];
				for (int k=1; k<argList.size()-1; k++)
				{
					fileNames[k-1] = argList.get(k);
				}
				
				script.mergeRSEMOutputs(fileNames, argList.get(argList.size()-1), 6);
				return;
			}			
			else if (argList.get(0).equals("combine_rsem_counts"))
			{
				String[] fileNames = new String[argList.size()-2];
				for (int k=1; k<argList.size()-1; k++)
				{
					fileNames[k-1] = argList.get(k);
				}
				
				script.mergeRSEMOutputs(fileNames, argList.get(argList.size()-1), 4);
				return;
			}			
			else if (argList.get(0).equals("combine_rsem_tpm"))
			{
				String[] fileNames = new String[argList.size()-2];
				for (int k=1; k<argList.size()-1; k++)
				{
					fileNames[k-1] = argList.get(k);
				}
				
				script.mergeRSEMOutputs(fileNames, argList.get(argList.size()-1), 5);
				return;
			}
			else if (argList.get(0).equals("compute"))
			{
				script.operateCustom(
						argList.get(1), argList.get(2), argList.get(3), argList.get(4), Integer.parseInt(argList.get(5)));
			}
			else if (argList.get(0).equals("compute_ens"))
			{
				script.operateEnsembl(
						argList.get(1), argList.get(2), argList.get(3));
			}
			else if (argList.get(0).equals("annotate_clusters"))
			{
				script.annotateClusters(
						argList.get(1), argList.get(2));
			}
			
			else if (argList.get(0).equals("annotate_rsem"))
			{
				String rsemMatrixFile = argList.get(1);
				String gtfFile = argList.get(2);
				String species = argList.get(3);
				String outFile = argList.get(4);
				script.annotateRSEMMatrix(rsemMatrixFile, gtfFile, species, outFile, 
						params.containsKey("-idData") ? params.get("-idData").split(",") : new String[] {},
						params.containsKey("-geneData") ? params.get("-geneData").split(",") : new String[] {},
						params.containsKey("-symbolData") ? params.get("-symbolData").split(",") : new String[] {},
						params.containsKey("-bedData") ?	OutputUtilities.readStringTable(params.get("-bedData"), false) : new String[0][],
						params.containsKey("-ensgData") ? params.get("-ensgData").split(",") : new String[] {},
						params.containsKey("-normalize"),
						params.containsKey("-removeDots"),
						params.containsKey("-cdsBED") ? LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), params.get("-cdsBED"), true, params.get("-cdsBED").endsWith(".gz") ? CompressionType.GZIP : CompressionType.UNCOMPRESSED, "\t") : null,
						params.containsKey("-ratios") ? OutputUtilities.readStringTable(params.get("-ratios"), false) : new String[0][],
						params.containsKey("-pseudocount") ? Double.parseDouble(params.get("-pseudocount")) : 0.5,
						params.containsKey("-minSumRatio") ? Double.parseDouble(params.get("-minSumRatio")) : 1,
						params.containsKey("-minExonicLength") ? Integer.parseInt(params.get("-minExonicLength")) : 0,
						params.containsKey("-DeSeq2names") ? params.get("-DeSeq2names").split(",") : new String[0],
						params.containsKey("-DeSeq2files") ? params.get("-DeSeq2files").split(",") : new String[0],
						params.containsKey("-gencodeGtf") ? params.get("-gencodeGtf") : null,//gencode annot for mm10/hg19
						params.containsKey("-repeatTable") ? params.get("-repeatTable") : null,
						params.containsKey("-ensemblFile") ? params.get("-ensemblFile") : null,
						params.containsKey("-ensemblAddChr") ? Boolean.parseBoolean(params.get("-ensemblAddChr")) : true);

			}
			else if (argList.get(0).equals("annotate_rsem_custom"))
			{
				String rsemMatrixFile = argList.get(1);
				String gtfFile = argList.get(2);
				String species = argList.get(3);
				// In the custom mode the lincs come from a BED file given as the fourth
				// positional, and the output path moves to the fifth.
				LocatedGeneDb lincs = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(),argList.get(4), true, argList.get(4).endsWith(".gz") ? CompressionType.GZIP : CompressionType.UNCOMPRESSED, "\t");
				String outFile = argList.get(5);
				script.annotateRSEMMatrix(rsemMatrixFile, gtfFile, species, lincs, outFile, 
						params.containsKey("-idData") ? params.get("-idData").split(",") : new String[] {},
						params.containsKey("-geneData") ? params.get("-geneData").split(",") : new String[] {},
						params.containsKey("-symbolData") ? params.get("-symbolData").split(",") : new String[] {},
						params.containsKey("-bedData") ?	OutputUtilities.readStringTable(params.get("-bedData"), false) : new String[0][],
						params.containsKey("-ensgData") ? params.get("-ensgData").split(",") : new String[] {},
						params.containsKey("-normalize"),
						params.containsKey("-removeDots"),
						params.containsKey("-cdsBED") ? LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), params.get("-cdsBED"), true, params.get("-cdsBED").endsWith(".gz") ? CompressionType.GZIP : CompressionType.UNCOMPRESSED, "\t") : null,
						params.containsKey("-ratios") ? OutputUtilities.readStringTable(params.get("-ratios"), false) : new String[0][],
						params.containsKey("-pseudocount") ? Double.parseDouble(params.get("-pseudocount")) : 0.5,
						params.containsKey("-minSumRatio") ? Double.parseDouble(params.get("-minSumRatio")) : 1,
						params.containsKey("-minExonicLength") ? Integer.parseInt(params.get("-minExonicLength")) : 1,
						params.containsKey("-DeSeq2names") ? params.get("-DeSeq2names").split(",") : new String[0],
						params.containsKey("-DeSeq2files") ? params.get("-DeSeq2files").split(",") : new String[0],
						params.containsKey("-gencodeGtf") ? params.get("-gencodeGtf") : null,
						params.containsKey("-repeatTable") ? params.get("-repeatTable") : null,
						
						params.containsKey("-ensemblFile") ? params.get("-ensemblFile") : null,
						params.containsKey("-ensemblAddChr") ? Boolean.parseBoolean(params.get("-ensemblAddChr")) : true);
				
			}
			else if (argList.get(0).equals("prepare_rsem_command"))
			{
				String rsemFile = argList.get(2);
				String runName = argList.get(3);

				// Each table row is a read file, its sample and its mate label; any label other
				// than "R1" counts as the second mate. One job line is printed per sample in
				// sorted order, with the comma-joined first and second mate lists. Spaces in
				// sample names become underscores in the log and output names.
				String[][] table = OutputUtilities.readStringTable(argList.get(1), false);
				
				Map<String, AbstractList<String>[]> files = new TreeMap<String, AbstractList<String>[]>();
				
				for (String[] row : table)
				{
					if (!files.containsKey(row[1]))
					{
						files.put(row[1], new AbstractList[] {new ArrayList<String>(), new ArrayList<String>()} );
					}
					
					files.get(row[1])[row[2].equals("R1") ? 0 : 1].add(row[0]);
				}
				
				for (String sample : files.keySet())
				{
					// A sample must have as many first-mate files as second-mate files, or the
					// method throws before printing its line.
					if (files.get(sample)[0].size() != files.get(sample)[1].size())
					{
						throw new IllegalStateException("Unmatched R1 and R2 in " + sample);
					}
					System.out.print("bsub -o " + sample.replace(" ", "_") + "_" + runName + ".log -R rusage[mem=20000] rsem-calculate-expression --no-bam --bowtie2 --p 32 --paired-end ");
					for (int ind1= 0; ind1<files.get(sample)[0].size(); ind1++)
					{
						if (ind1 > 0)
						{
							System.out.print(",");
						}
						System.out.print((files.get(sample)[0].get(ind1)));
					}
					System.out.print(" ");
					for (int ind2= 0; ind2<files.get(sample)[1].size(); ind2++)
					{
						if (ind2 > 0)
						{
							System.out.print(",");
						}
						System.out.print((files.get(sample)[1].get(ind2)));
					}	
						System.out.println(" " + rsemFile + " RSEM_" + runName + "_" + sample.replace(" ", "_") );
				}
			}
		}
		else
		{
			// The no-argument run only loads one fixed gene table and prints the name of one gene
			// from it.
			LocatedGeneDb apisDB = AnalyzeDevelopmentalTFs.loadApisGenes();
			LocatedGene gene = apisDB.getGeneByID("GB51863-RA");
			System.out.println(gene.getName());
		}

	}
}
