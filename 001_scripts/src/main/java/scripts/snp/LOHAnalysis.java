/*
 * Loads copy-number and homozygosity segment calls for cell-line samples from tab-separated
 * tables, groups them per sample and chromosome into CNVSet objects, and then compares, filters,
 * annotates and tallies them. Most public methods are separate runs, and the rest are helpers they
 * share. Shared state lives in the fields: the sample annotation maps, filled by loadSampleInfo or
 * by analyzeGeneEnrichment and load2010 from another table, and the gene domain and known-gene
 * mapping that buildGenesString and the region writers read, so those loaders must run first. Two
 * sweep loops, in operate and extractCommonCNVs, walk sorted segment endpoints across samples to
 * cut each chromosome into regions shared by a set of samples. main calls load2010, whose
 * generateTallies writes distribution files that computeTallies then reads back.
 */
package scripts.snp;

import edu.mitetix.compbio.algorithm.SimilarityHierarchical;
import edu.mitetix.compbio.cnv.CNVSegment;
import edu.mitetix.compbio.cnv.CNVSet;
import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.expression.MatrixDataFilter;
import edu.mitetix.compbio.expression.algo.KSAnalysis;
import edu.mitetix.compbio.expression.algo.MissingValueEstimator;
import edu.mitetix.compbio.expression.algo.TTestAnalysis;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.genedb.GeneDBEntry;
import edu.mitetix.compbio.genedb.NCBIGeneDB;
import edu.mitetix.compbio.geneorder.GenePositionInfo;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.view.SimilarityMatrixDataViewer;
import edu.mitetix.compbio.math.ListCalc;
import edu.mitetix.compbio.math.NonParamTests;
import edu.mitetix.compbio.math.TailProbs;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.pathway.AnnotationDBManager;
import edu.mitetix.compbio.pathway.SimpleAnnotationDB;
import edu.mitetix.compbio.pathway.SimpleAnnotationSet;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.stat.MultipleTestingCorrection;
import edu.mitetix.compbio.stat.StatUtils;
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
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import scripts.ScriptBase;

/**
 * getRoot, loadHSADomain, initHumanAnnotations, loadDataSimple, logTransform, filterData and
 * writeDataTextFile are called unqualified and are not declared here, so they come from ScriptBase
 * or its ancestors.
 */
public class LOHAnalysis extends ScriptBase {

	/**
	 * Passed to loadHSADomain and to the SubsetAnalyzer viewers.
	 */
	Species species=TaxonomyUniverse.getHuman();
	/**
	 * Stays null until operate, analyzePseudoGenes, analyzeGeneEnrichment, extractSNPsInCNVRegions
	 * or load2010 loads it. buildGenesString dereferences it, so any path that writes gene names
	 * needs one of those to run first.
	 */
	NCBIGeneDB domain=null;
	/**
	 * Maps known-gene ids, the values stored by loadGenePositions, to gene ids. getGenes receives
	 * it as its conv argument; gene ids that have no entry here are dropped from the results.
	 */
	Map<String,String> known2gene=null;
	
	
	/**
	 * Per-sample annotations keyed by sample id. loadSampleInfo stores keys with any trailing
	 * bracketed suffix removed. analyzeGeneEnrichment and load2010 refill cellType, passage, desc
	 * and rep from a different table with other columns, so the meaning of these maps depends on
	 * which loader ran last.
	 */
	Map<String,String> sample2name=new HashMap<String, String>();
	Map<String,String> sample2desc=new HashMap<String, String>();
	Map<String,String> sample2cellType=new HashMap<String, String>();
	Map<String,String> sample2cellLine=new HashMap<String, String>();
	Map<String,Boolean> sample2isRep=new HashMap<String, Boolean>();
	Map<String,String> sample2passage=new HashMap<String, String>();
	Map<String,String> sample2rep=new HashMap<String, String>();
	
	/**
	 * Fills the sample maps from a header-skipping table: column 1 is the id, 2 the name, 3 the
	 * description, 4 the cell type, 5 the passage, 6 the replicate id and 7 a replicate flag.
	 */
	public void loadSampleInfo() throws IOException {
		String[][] names=OutputUtilities.readStringTable(getRoot()+"genotypes/hsa/ES-LOH/sample_names.0909.txt",true);
		for (String[] row:names) {
			// Only rows whose first column is exactly "1" are loaded; every other row is ignored.
			if (!row[0].equals("1")) continue;
			// Keys are cleaned and trimmed, so any later lookup must pass a cleaned id, as operate
			// and extractSegments do through cleanSampleName.
			String sampleID=cleanSampleName(row[1]).trim();
			sample2name.put(sampleID,row[2].trim());
			sample2desc.put(sampleID,row[3].trim());
			sample2cellType.put(sampleID,row[4].trim());
			sample2passage.put(sampleID,row[5].trim());
			// The replicate id is cleaned the same way. collapseReplicates groups by this value,
			// so samples that differ only by a bracketed suffix fall into one group.
			sample2rep.put(sampleID,cleanSampleName(row[6].trim()));
			sample2isRep.put(sampleID,row[7].equals("1"));
		}
	}

	
	
	/**
	 * Returns chromosome to (gene position to known-gene id), read from a gzip table. Column 0 is
	 * the known-gene id, 1 the chromosome, 3 the start and 4 the end. Every position gets strand
	 * 'X'.
	 */
	public Map<String,Map<GenePositionInfo,String>> loadGenePositions() throws IOException {
		HashMap<String,Map<GenePositionInfo,String>> map=new HashMap<String, Map<GenePositionInfo,String>>();
		BufferedReader br=OutputUtilities.openInput(getRoot()+"annotation/hsa/UCSC/UCSC_hg17_knownGenes.txt.gz",CompressionType.GZIP);
		// The first line is read and thrown away before the loop reads the next one, so the header
		// never reaches the parser.
		String line=br.readLine();
		line=br.readLine();
		while (line!=null) {
			String[] toks=line.split("\t");
			// Drops the first three characters of the chromosome field, so "chr7" becomes key "7".
			// getGenes callers must therefore look chromosomes up without that prefix.
			String chr=toks[1].substring(3);
			long start=Long.parseLong(toks[3]);
			long end=Long.parseLong(toks[4]);
			if (!map.containsKey(chr))
				map.put(chr,new HashMap<GenePositionInfo,String>());
			GenePositionInfo pos=new GenePositionInfo(chr,start,end,'X');
			map.get(chr).put(pos,toks[0]);						
			line=br.readLine();
		}
		br.close();
		return map;
	}
	
	/**
	 * Builds per-sample LOH segment lists, sweeps each chromosome to find regions covered by the
	 * same set of samples, writes one row per region to temp.txt, and then turns each sample's
	 * genes into a module for enrichment and the viewer.
	 */
	public void operate() throws IOException {
		
		domain=loadHSADomain(species);
		known2gene=TranslationUtilities.loadMapping(getRoot()+"annotation/hsa/UCSC/UCSC_hg17_Known2Gene.txt.gz",CompressionType.GZIP);
		Map<String, Map<GenePositionInfo, String>> genes=loadGenePositions();
		
		
		// Sample to chromosome to segments, in file order. The sweep below consumes each list
		// front to back, one segment at a time, so a sample's rows on a chromosome must be in
		// ascending start order and must not overlap each other.
		Map<String,Map<String,  AbstractList<GenePositionInfo>>> map=new HashMap<String,Map<String, AbstractList<GenePositionInfo>>>();
		// Column 0 is the sample, 2 the chromosome, 3 the start and 4 the end. The first row is
		// taken as a header.
		String[][] table=OutputUtilities.readStringTable(getRoot()+"genotypes/hsa/ES-LOH/080121_LOH_all_ chromosomes.txt",true);
		// A TreeSet, so chromosomes are swept in string order: "1", "10", "11", …, "2".
		TreeSet<String> chrs=new TreeSet<String>();
		for (int k=0;k<table.length;k++) {
			String sample=table[k][0];			
			if (!map.containsKey(sample))
				map.put(sample,new  HashMap<String,  AbstractList<GenePositionInfo>>());	
			Map<String,  AbstractList<GenePositionInfo>> chrMap=map.get(sample);
			String chr=table[k][2];
			if (!chrMap.containsKey(chr))
				chrMap.put(chr,new  ArrayList<GenePositionInfo>());
			 AbstractList<GenePositionInfo> list=chrMap.get(chr);
			long start=Long.parseLong(table[k][3]);
			long end=Long.parseLong(table[k][4]);
			list.add(new GenePositionInfo(chr,start,end,'X'));
			chrs.add(chr);			
		}
		Map<String,Set<String>> sample2genes=new HashMap<String,Set<String>>();		
		BufferedWriter bw=OutputUtilities.openOutput("temp.txt");
		for (String chr:chrs) {
			// indMap holds, per sample, the index of the segment it is on for this chromosome, or
			// -1 if the sample has no segment here or has used them all. isOpen says whether the
			// sweep is currently inside that segment.
			Map<String,Integer> indMap=new HashMap<String, Integer>();
			Map<String,Boolean> isOpen=new HashMap<String, Boolean>();
			for (String sample:map.keySet()) {
				if (map.get(sample).containsKey(chr)) {
					indMap.put(sample,0);
					}
				else {
					indMap.put(sample,-1);
					}
				isOpen.put(sample,false);
			}
			
			// Samples inside a segment at the current point; as a TreeSet it lists them
			// alphabetically in the output.
			TreeSet<String> openSamples=new TreeSet<String>();
			
			// Position of the last event. The stretch from here to the next event belongs to
			// whichever samples are open.
			long prevPos=0;
			// Each pass finds the nearest next event: the start of the current segment for closed
			// samples, the end for open ones. Example: A on [100,200] and B on [150,300] give
			// events at 100 (open A), 150 (region 100–150 for A, open B), 200 (region 150–200 for
			// A/B, close A) and 300 (region 200–300 for B, close B). Then every index is -1 and
			// the loop ends.
			while (true) {
				// compute the first position
				long minPos=Long.MAX_VALUE;
				 AbstractList<String> openedSamples=new ArrayList<String>();
				 AbstractList<String> closedSamples=new ArrayList<String>();
				 
				for (String sample: map.keySet()) {
					int ind=indMap.get(sample);
					if (ind==-1) continue;
					GenePositionInfo pos=map.get(sample).get(chr).get(ind);
					if (!isOpen.get(sample)) {
						// A strictly smaller value clears both lists, so after the scan both lists
						// hold only samples whose event lies exactly at minPos. Equal values add
						// to the list without clearing it.
						if (pos.getStart()<minPos) {
							minPos=pos.getStart();
							openedSamples.clear();
							closedSamples.clear();
							openedSamples.add(sample);
						}
						else if (pos.getStart()==minPos) 
							openedSamples.add(sample);
					} else {
						if (pos.getEnd()<minPos) {
							minPos=pos.getEnd();
							openedSamples.clear();
							closedSamples.clear();
							closedSamples.add(sample);
						}
						else if (pos.getEnd()==minPos)
							closedSamples.add(sample);						
					}
				}
					
				// Both lists are empty only when every sample's index is -1, i.e. the chromosome
				// is exhausted.
				if (openedSamples.isEmpty() && closedSamples.isEmpty()) break;
				// process current
				
				if (openSamples.size()>0) {
					StringBuffer sbSample=new StringBuffer();
					StringBuffer sbName=new StringBuffer();
					StringBuffer sbDesc=new StringBuffer();
					for (String sample:openSamples) {
						if (sbSample.length()>0) {
							sbSample.append(" / ");
							sbName.append(" / ");
							sbDesc.append(" / ");
						}
						sbSample.append(sample);
						// Names and descriptions are looked up by cleaned id. A sample missing
						// from loadSampleInfo's table shows as the text "null".
						sbName.append(sample2name.get(cleanSampleName(sample)));
						sbDesc.append(sample2desc.get(cleanSampleName(sample)));
										
					}
					
					// Only genes lying wholly inside [prevPos, minPos] are returned, so a gene
					// that crosses a region boundary is credited to no sample in either region. A
					// chromosome without gene annotation gives a null map and an empty list.
					AbstractList<String> geneids=getGenes(chr,prevPos,minPos,genes.get(chr),known2gene);
					for (String sample:openSamples)
						for (String geneid:geneids)
							CollectionUtil.addToMultiMap(sample,geneid,sample2genes);
					String geneStr=buildGenesString(geneids);											
					// Columns: chromosome, start, end, length, number of open samples, then the
					// ids, names and descriptions joined by " / ", and the gene names.
					bw.write(chr+"\t"+prevPos+"\t"+minPos+"\t"+(minPos-prevPos)+"\t"+openSamples.size()+"\t"+sbSample.toString()+"\t"+sbName.toString()+"\t"+sbDesc.toString()+"\t"+geneStr+"\n");
				}
				prevPos=minPos;
				
				
				
				// A sample is handled by only one branch in the scan, so the opened and closed
				// lists never share a sample and their order here does not matter.
				for (String sample:openedSamples) {				
					openSamples.add(sample);
					isOpen.put(sample,true);
				}
				
				for (String sample:closedSamples) {				
					openSamples.remove(sample);
					// After a close, the sample moves to its next segment, or to -1 once its last
					// segment on this chromosome has closed.
					if (indMap.get(sample) ==  map.get(sample).get(chr).size()-1)
						indMap.put(sample,-1);
					else indMap.put(sample,indMap.get(sample)+1);
					isOpen.put(sample,false);
				}
			}
		
		
		} 
	
		bw.close();
		
		// Each sample that gained at least one gene becomes one module named after the sample;
		// samples with no genes never entered sample2genes and get no module.
		ModuleSet sm=new ModuleSet();
		InteractionMap im=new InteractionMap("-");
		for (String sample:sample2genes.keySet())		
			sm.addModule(new Module(sample2name.get(cleanSampleName(sample)),im,im.getOrAddInteractors(sample2genes.get(sample))));
		AnnotationDBManager paths=initHumanAnnotations(domain);
		// The background for enrichment is every gene id reachable through the known-gene mapping.
		Set<String> bgSet=new HashSet<String>(known2gene.values());
		sm.computeEnrichments(paths,bgSet);
		im.obtainSymbols(domain);
		
		SubsetAnalyzer applic=new SubsetAnalyzer(new ModuleSet[]{sm},im,null,species,domain,paths,null,null,bgSet);
		applic.startViewer();
	
		
	}

	/**
	 * Linear scan of one chromosome's genes that keeps those with start ≥ from and end ≤ to. For
	 * the window [100,200], a gene on [120,180] is kept and one on [90,150] is not. Results follow
	 * the HashMap's iteration order. The same gene id can appear twice if two positions translate
	 * to it. A null map gives an empty list.
	 */
	public AbstractList<String> getGenes(String chr, long from, long to, Map<GenePositionInfo,String> genes, Map<String,String> conv) {
		AbstractList<String> ids=new ArrayList<String>();
		if (genes==null) return ids;
		for (GenePositionInfo pos:genes.keySet()) {
			if (pos.getStart()<from || pos.getEnd()>to) continue;
			String geneid=genes.get(pos);
			// With no mapping the stored ids are returned as they are, as analyzePseudoGenes does
			// with ids read straight from its own table.
			if (conv!=null)
				geneid=conv.get(geneid);
			if (geneid==null) continue;
			ids.add(geneid);
		}
		return ids;							
	}
	
	/**
	 * Joins the domain names of the ids, each followed by ";". Ids the domain does not know are
	 * skipped, so ids with names A and B give "A;B;", and empty input gives "". domain must
	 * already be loaded.
	 */
	public String buildGenesString(Collection<String> ids) {
		StringBuffer sb=new StringBuffer();
		for (String geneid:ids) {
			GeneDBEntry vue=domain.getEntry(geneid);
			if (vue==null) continue;
			sb.append(vue.getName()+";");			
		}
		return sb.toString();
	}
	
	/**
	 * Copies a gzip table, keeping its 10 leading columns and only the column at offset 6 of each
	 * 8-column sample block. This gives the one-column-per-sample layout that extractCNVSegments
	 * reads.
	 */
	public void extractCNVSimple(String inputFile, String outputFile) throws IOException {
		BufferedReader br=OutputUtilities.openInput(inputFile,CompressionType.GZIP);
		BufferedWriter bw=OutputUtilities.openOutput(outputFile);
		String line=br.readLine();
		String[] headerToks=line.split("\t");
		bw.write(headerToks[0]);
		// Example: a 34-column header gives (34-10)/8 = 3 samples, so columns 16, 24 and 32 are
		// kept. Integer division drops any incomplete trailing block.
		int samples=(headerToks.length-10)/8;
		System.out.println(samples+" samples will be simplified!");
		for (int k=1;k<10;k++)
			bw.write("\t"+headerToks[k]);				
		for (int k=0;k<samples;k++) {
			System.out.println(headerToks[10+6+k*8]);
			bw.write("\t"+headerToks[10+6+k*8]);
		}
		bw.write("\n");
		line=br.readLine();
		int count=0;
		while (line!=null) {
			// Progress output every 10,000 data rows.
			if (count%10000==0)
				System.out.println(count);
			String[] toks=line.split("\t");
			bw.write(toks[0]);
			for (int k=1;k<10;k++)
				bw.write("\t"+toks[k]);				
			for (int k=0;k<samples;k++) {
				// A data row shorter than the header is printed to the console and gets an empty
				// field instead, so every output row keeps the header's column count.
				if  (10+6+k*8>=toks.length) {
					System.out.println("k: "+line);
				
				}
				bw.write("\t"+(10+6+k*8<toks.length?toks[10+6+k*8]:""));
			}
			bw.write("\n");
			line=br.readLine();
			count++;
		}						
		
		br.close();
		bw.close();

		
		
	}

	
	/**
	 * For each sample column it rereads the whole gzip file, buffers rows one chromosome at a
	 * time, and hands each chromosome's rows to extractSortedSegments, which writes that sample's
	 * runs of non-neutral calls. The file is therefore read once per sample.
	 */
	public void extractCNVSegments(String inputFile, String outputfile, Set<String> snpsToUse) throws IOException {
		// Loaded first because extractSegments writes sample2name for each segment.
		loadSampleInfo();
		BufferedWriter bw=OutputUtilities.openOutput(outputfile);
		
		System.out.println("Reading "+inputFile);
		BufferedReader br=OutputUtilities.openInput(inputFile,CompressionType.GZIP);
		String line=br.readLine();
		String[] headerToks=line.split("\t");
		// Expects the simplified layout: 10 leading columns and then exactly one call column per
		// sample.
		int samples=(headerToks.length-10);
		br.close();
		
		for (int sample=0;sample<samples;sample++) {
			int col=10+sample;
			// The sample name is the header text before the first dot.
			String sampleName=headerToks[col].split("\\.")[0];
			System.out.println((sample+1)+"/"+samples+" "+headerToks[col]);
			String curChr="";
			br=OutputUtilities.openInput(inputFile,CompressionType.GZIP);
			// Consumes the header; the loop reads each data line at its top.
			line=br.readLine();
			 AbstractList<String[]> lines=new  ArrayList<String[]>();
			 AbstractList<Long> poses=new ArrayList<Long>();
			int sampleSegments=0;
			System.out.println("Scanning...");
			while (line!=null) {
				line=br.readLine();
				if (line==null) break;
				String[] toks=line.split("\t");
				// Column 1 is the SNP id. A null filter keeps every row.
				if (snpsToUse!=null && !snpsToUse.contains(toks[1])) continue;
				String chr=toks[3];
				long pos=Long.parseLong(toks[4]);
				// A chromosome change flushes the buffer. curChr starts as "" and the buffer is
				// empty then, so the first row never flushes. Rows must be grouped by chromosome:
				// if a chromosome reappears later, it is segmented as a separate batch.
				if (!curChr.equals(chr) && !lines.isEmpty()) {
					sampleSegments+=extractSortedSegments(lines,poses,bw,col,sampleName,curChr);
					lines.clear();
					poses.clear();
					System.out.println("Scanning "+chr+"...");
				}
				curChr=chr;
				lines.add(toks);
				poses.add(pos);
			}
			br.close();
			// Flushes the last chromosome, which no later row triggers.
			if (!lines.isEmpty())
				sampleSegments+=extractSortedSegments(lines,poses,bw,col,sampleName,curChr);

			System.out.println("Total segments per sample:"+sampleSegments);

		}
				
		bw.close();			
		
		
		
	}

	/**
	 * Sorts one chromosome's buffered rows by position and extracts their segments.
	 */
	private int extractSortedSegments(AbstractList<String[]> lines, AbstractList<Long> poses, BufferedWriter bw, int col, String sampleName, String curChr) throws IOException {
		long[] posArr=new long[poses.size()];
		for (int k=0;k<posArr.length;k++)
			posArr[k]=poses.get(k);
		System.out.println("Sorting "+lines.size()+" lines by position...");
		// Each ranks[k] is used below as an index into lines, so sortedLines takes its k-th row
		// from position ranks[k].
		int[] ranks=VecCalc.sortWithRanks(posArr);
		 AbstractList<String[]> sortedLines=new  ArrayList<String[]>();
		for (int k=0;k<ranks.length;k++)
			sortedLines.add(lines.get(ranks[k]));
		int segs=extractSegments(sortedLines,bw,col,sampleName,curChr);
		System.out.println(segs+" segments");
		return segs;
	}

	/**
	 * Writes one row per run of identical calls in column col, treating "2" as the neutral call
	 * that starts no segment. Calls at 10:"2", 20:"1", 30:"1", 40:"2" give one row for call "1"
	 * with SNP count 2, start 20, end 40 and length 21. The end is the position of the first SNP
	 * with a different call.
	 */
	public int extractSegments(AbstractList<String[]> lines, BufferedWriter bw, int col, String sampleName, String curChr) throws IOException {
		int outCount=0;
		String curStatus="2";
		long SNPCount=0;
		long curStart=0;
		long prevEnd=-1;
		for (String[] toks:lines) {
			String call=toks[col];
			long pos=Long.parseLong(toks[4]);
			// Equal positions are allowed; only a position that goes backwards throws.
			if (pos<prevEnd) 
				throw new IllegalStateException("The SNPs are not ordered consequtively");
			prevEnd=pos;
			SNPCount++;
			if (call.equals(curStatus)) continue;
			// Leaving a non-neutral run writes it. Moving straight from one non-neutral call to
			// another, e.g. "1" to "0", writes the "1" segment and starts the "0" segment at the
			// same position.
			if (!curStatus.equals("2")) {
				long curEnd=pos;
				bw.write(sampleName+"\t"+sample2name.get(sampleName)+"\t"+curStatus+"\t"+SNPCount+"\t"+curChr+"\t"+curStart+"\t"+curEnd+"\t"+(curEnd-curStart+1)+"\n");
				outCount++;
				// Flushed after every row, so the output holds all segments written so far even if
				// a later sample fails.
				bw.flush();
			}
			if (!call.equals("2")) {
				curStart=Long.parseLong(toks[4]);
				SNPCount=0;
			}
			curStatus=call;
		}
		// A run still open at the end of the chromosome ends at the last position seen rather than
		// at a following SNP.
		if (!curStatus.equals("2")) {
			bw.write(sampleName+"\t"+sample2name.get(sampleName)+"\t"+curStatus+"\t"+SNPCount+"\t"+curChr+"\t"+curStart+"\t"+prevEnd+"\t"+(prevEnd-curStart+1)+"\n");
			bw.flush();
			outCount++;
		}
		return outCount;		
	}
	
	
	/**
	 * Returns 2·overlap/total over chromosomes present in both sets, skipping "X" and "Y". At
	 * BASE_LEVEL, total is the summed length of both samples' segments and overlap the shared
	 * bases: [0,100] against [50,150] gives 2·50/200 = 0.5. At CNV_LEVEL, every segment pair
	 * counts toward total, and a pair counts as overlapping when it covers over half of the first
	 * segment. With no shared chromosome both are 0 and the float result is NaN.
	 */
	public float compareSamples(CNVSet sample1, CNVSet sample2, ComparisonType compType) {
		long total=0;
		long overlap=0;
		for (String chr:CollectionUtil.getOverlap(sample1.getChromosomes(),sample2.getChromosomes())) {
			if (chr.equals("X") || chr.equals("Y")) continue;
			if (compType==ComparisonType.BASE_LEVEL) {
				for (CNVSegment seg1:sample1.getSegments(chr))
					total+=seg1.getPosition().getEnd()-seg1.getPosition().getStart();
				for (CNVSegment seg2:sample2.getSegments(chr))
					total+=seg2.getPosition().getEnd()-seg2.getPosition().getStart();				
			}
			for (CNVSegment seg1:sample1.getSegments(chr))
				for (CNVSegment seg2:sample2.getSegments(chr)) {
					float[] ov=getOverlap(seg1.getPosition().getStart(),seg1.getPosition().getEnd(), seg2.getPosition().getStart(),seg2.getPosition().getEnd());
					if (compType==ComparisonType.CNV_LEVEL) {
						if (ov[0]>.5f) overlap++;
						total++;
					} else {
						overlap+=ov[1];
					}
				}
		}
		float coef=2f*overlap/total;
		return coef;
	}
	
	/**
	 * Returns {fraction of interval 1 covered, shared length, fraction of interval 2 covered}. The
	 * three branches cover interval 1 starting inside 2, ending inside 2, or strictly containing
	 * 2. Example (100,200,150,400): the second branch gives size 50, so {0.5, 50, 0.2}. Intervals
	 * that only touch (end1 == start2) or are disjoint get {NaN, 0, NaN}.
	 */
	public static float[] getOverlap(long start1, long end1, long start2, long end2) {
		float overlap1=Float.NaN;
		float overlap2=Float.NaN;
		long size=0;
		// A zero-length interval 1 inside interval 2 lands here with size 0, and its first
		// fraction is 0/0, i.e. NaN.
		if (start1>=start2 && start1<end2) {
			size=Math.min(end1, end2)-start1;
			overlap1=(float)size/(end1-start1);
			overlap2=(float)size/(end2-start2);
		} else if (end1>start2 && end1<=end2) {
			size=end1-start2;
			overlap1=(float)size/(end1-start1);
			overlap2=(float)size/(end2-start2);
		} else if (start1<start2 && end1>end2) {
			size=end2-start2;
			overlap1=(float)size/(end1-start1);
			overlap2=(float)size/(end2-start2);
		}
		return new float[]{overlap1,size,overlap2};
		
			
	}
	
	/**
	 * For each of two fixed result files, loads all segments without a copy-number filter, scores
	 * every sample pair with the method above, clusters the matrix and shows it. For ILLUMINA1 and
	 * LOH, loadCNVs has no case, so nothing is loaded.
	 */
	public void compareSamples(CNVCaller caller, ComparisonType compType) throws IOException {
		loadSampleInfo();
		String[][] initials= new String[][]{
				new String[]{"CNVPartition35",getRoot()+"genotypes/hsa/ES-LOH/1208/081208_cnvPartition1.0.2_35_T_T"},
				new String[]{"CNVPartition100",getRoot()+"genotypes/hsa/ES-LOH/1208/081208_cnvPartition1.0.2_100_T_T"},
		};
		for (String[] ini:initials) {
			Map<String,CNVSet> segCNVs=new TreeMap<String,CNVSet>();
			Set<String> chrs=new TreeSet<String>();
		
			loadCNVs(caller,new String[]{ini[1]+".segs.txt"},segCNVs,chrs,-1,null);					
			 AbstractList<String> sampleList=new  ArrayList<String>(segCNVs.keySet());
			 AbstractList<String> nameList=new ArrayList<String>();
			for (String sample:sampleList) {
				// Every loaded sample must have a name from loadSampleInfo, otherwise this throws.
				if (!sample2name.containsKey(sample))
					throw new IllegalStateException("Unable to find name for "+sample+"; "+sample2name.toString());
				nameList.add(sample2name.get(sample));
			}
			
			SimilarityMatrix<String> simMat=new SimilarityMatrix<String>(nameList);
			for (int i=0;i<sampleList.size();i++) {			
				// j starts at i, so only the diagonal and upper triangle are scored.
				for (int j=i;j<sampleList.size();j++) {
					float coef=compareSamples(segCNVs.get(sampleList.get(i)),segCNVs.get(sampleList.get(j)),compType);
					simMat.setSimilarity(i,j, coef);
				}
			}
			SimilarityHierarchical simHier=new SimilarityHierarchical(simMat,2);
			simHier.operate();
			SimilarityMatrixDataViewer<String> smdv=new SimilarityMatrixDataViewer<String>(null,null);
			smdv.adjustToMatrix(ini[0],simMat,simHier.getLeafsOrder(),null,null);
			smdv.setVisible(true);
		}
	}

	/**
	 * loadCNVs has cases only for PENN and ILLUMINA2; the other two values load nothing there.
	 */
	enum CNVCaller {ILLUMINA1, PENN,ILLUMINA2,LOH};
	enum ComparisonType {BASE_LEVEL,CNV_LEVEL};
	
	/**
	 * Appends into the caller's segCNVs and chrs, so repeated calls accumulate; compareMethods
	 * uses this to add copy number 1 to the copy-0 maps. When copyNumberCounts is given, a row is
	 * kept if its copy number equals copyNumberCount, or if copyNumberCount is the last element
	 * and the copy number is at least that value. With {0,1,3}, a count of 3 keeps 3, 4, 5, ….
	 */
	public void loadCNVs(CNVCaller caller, String[] filenames, Map<String,CNVSet> segCNVs, Set<String> chrs, int copyNumberCount, int[] copyNumberCounts) throws IOException {
		switch (caller) {
			case PENN:
				for (String filename:filenames) {
					BufferedReader brPenn=OutputUtilities.openInput(filename,CompressionType.UNCOMPRESSED);
					// Consumes the header. The loop reads the next line at its top, and the null
					// check ends the loop at the following test.
					String line=brPenn.readLine();			
					while (line!=null) {
						line=brPenn.readLine();
						if (line==null) continue;
						String[] toks=line.split("\t");		
						// PENN layout: column 0 is the sample (cleaned), 4 the SNP count, 8 the
						// copy number, and 5 a position string parsed by GenePositionInfo.parse.
						String sample=cleanSampleName(toks[0]);
						int snpCount=Integer.parseInt(toks[4]);
						int cnvCount=Integer.parseInt(toks[8]);
						if (copyNumberCounts!=null) {
							if (cnvCount==copyNumberCount || (copyNumberCount==copyNumberCounts[copyNumberCounts.length-1] && cnvCount >=copyNumberCount)) {
								// keep this segment
							} else {
								continue;
							}
						}
						if (!segCNVs.containsKey(sample))
							segCNVs.put(sample,new CNVSet());				
						GenePositionInfo pos=GenePositionInfo.parse(toks[5]);
						chrs.add(pos.getChromosome());
						segCNVs.get(sample).addSegment(new CNVSegment(pos,cnvCount,snpCount));			
					}
					brPenn.close();
				}
				
				break;			
			case ILLUMINA2:
				for (String filename:filenames) {
					BufferedReader brIlmn=OutputUtilities.openInput(filename,CompressionType.UNCOMPRESSED);
					String line=brIlmn.readLine();
					
					while (line!=null) {
						line=brIlmn.readLine();
						if (line==null) continue;
						String[] toks=line.split("\t");
						String sample=cleanSampleName(toks[0]);
						// ILLUMINA2 layout: column 0 is the sample, 2 the copy number, 3 the SNP
						// count, and 4–6 the chromosome, start and end. An unannotated sample
						// throws, so loadSampleInfo or another map filler must run first.
						if (!sample2name.containsKey(sample))
							throw new IllegalStateException("Can't recognize the sample "+sample);						
						
						int snpCount=Integer.parseInt(toks[3]);
						int cnvCount=Integer.parseInt(toks[2]);
						if (copyNumberCounts!=null) {
							if (cnvCount==copyNumberCount || (copyNumberCount==copyNumberCounts[copyNumberCounts.length-1] && cnvCount >=copyNumberCount)) {
								// keep this segment
							} else {
								continue;
							}
						}
						
						if (!segCNVs.containsKey(sample))
							segCNVs.put(sample,new CNVSet());
						
						GenePositionInfo pos=new GenePositionInfo(toks[4],Long.parseLong(toks[5]),Long.parseLong(toks[6]),'+');
						chrs.add(pos.getChromosome());
						
						segCNVs.get(sample).addSegment(new CNVSegment(pos,cnvCount,snpCount));						
					}
					brIlmn.close();		
				}				
				break;
		}

	}
		
	/**
	 * Returns one set per replicate id taken from sample2rep, keyed by that id rather than by
	 * sample. A one-sample group reuses that sample's set, or an empty one. A larger group is
	 * merged by combineReplicates. Groups come from every annotated sample, loaded or not.
	 */
	public Map<String,CNVSet> collapseReplicates(Map<String,CNVSet> segCNVs, int copyNumberCount) {
		Map<String,CNVSet> out=new TreeMap<String, CNVSet>();
		Map<String,Set<String>> replicate2samples=new TreeMap<String, Set<String>>();
		// collect samples
		for (String sample:sample2rep.keySet()) {
			String rep=sample2rep.get(sample);
			CollectionUtil.addToMultiMap(rep,sample,replicate2samples);
		}
		// pick samples
		for (String rep:replicate2samples.keySet()) {
			Set<String> samples=replicate2samples.get(rep);
			if (samples.size()==1) {
				String sample=samples.iterator().next();
				CNVSet oldSet=segCNVs.get(sample);
				if (oldSet==null) {
					out.put(rep,new CNVSet());					
				}
				else out.put(rep,oldSet);
			} else {
				Set<CNVSet> sets=new HashSet<CNVSet>();
				for (String sample:samples) {
					CNVSet oldSet=segCNVs.get(sample);
					if (oldSet==null) {
						sets.add(new CNVSet());
					} else sets.add(oldSet);
				}
				out.put(rep,combineReplicates(sets));				
			}
		}
		
		return out;
	}
	
	
	/**
	 * For copy numbers 0 and 3, loads one partition file and two files of a second caller, both in
	 * the ILLUMINA2 layout, collapses replicates and prints one comparison row per sample. With
	 * {0,1,3}, the pass for 3 keeps 3 and above. The pass for 0 also loads copy-1 rows into the
	 * same maps.
	 */
	public void compareMethods() throws IOException {
		loadSampleInfo();
		String[][] initials=new String[][]{
			new String[]{"CNVPartition100"},
			new String[]{"PennCNV080626_minSNP10_Auto",getRoot()+"genotypes/hsa/ES-LOH/081208_PennCNV080626_minSNP10_auto",getRoot()+"genotypes/hsa/ES-LOH/081208_PennCNV080626_minSNP10_X"},			
		};
		int[] copyNumberCounts=new int[]{0,1,3};
		// The header is printed once; each pass then appends its rows under it.
		System.out.println("CNV\tSample\tSegments 1\tLength 1\tSegments2\tLength2\tCommon segments (1)\tCommon segments (2)\t" +
				"Common length");
		for (int copyNumberCount:new int[]{0,3}) {
			
			
			Set<String> chrs=new TreeSet<String>();			
			Map<String,CNVSet> originalPartition=new TreeMap<String,CNVSet>();
			loadCNVs(CNVCaller.ILLUMINA2,new String[]{getRoot()+"genotypes/hsa/ES-LOH/081208_cnvPartition1.0.2_100_T_T.segs.txt"},originalPartition,chrs,copyNumberCount,copyNumberCounts);
			if (copyNumberCount==0)
				loadCNVs(CNVCaller.ILLUMINA2,new String[]{getRoot()+"genotypes/hsa/ES-LOH/081208_cnvPartition1.0.2_100_T_T.segs.txt"},originalPartition,chrs,1,copyNumberCounts);
			Map<String,CNVSet> originalPenn=new TreeMap<String,CNVSet>();
			loadCNVs(CNVCaller.ILLUMINA2,new String[]{getRoot()+"genotypes/hsa/ES-LOH/081208_PennCNV080626_minSNP10_X.segs.txt",getRoot()+"genotypes/hsa/ES-LOH/081208_PennCNV080626_minSNP10_Auto.segs.txt"},originalPenn,chrs,copyNumberCount,copyNumberCounts);
			if (copyNumberCount==0)
				loadCNVs(CNVCaller.ILLUMINA2,new String[]{getRoot()+"genotypes/hsa/ES-LOH/081208_PennCNV080626_minSNP10_X.segs.txt",getRoot()+"genotypes/hsa/ES-LOH/081208_PennCNV080626_minSNP10_Auto.segs.txt"},originalPenn,chrs,1,copyNumberCounts);
		
			Map<String,CNVSet> sol1=collapseReplicates(originalPartition,copyNumberCount);
			Map<String,CNVSet> sol2=collapseReplicates(originalPenn,copyNumberCount);
			
			compareMethods(copyNumberCount,sol1,sol2,false);		
			
		}
	}
	
	/**
	 * For every sample in either map, with a missing map treated as empty, counts segments of the
	 * given copy number that at least half-overlap the other method's segments, seen from each
	 * side, and prints them with the per-set totals. A seg1 of length 100 overlapped by 30 and 25
	 * bases in set2 has 55 ≥ 50 and is counted.
	 */
	public void compareMethods(int copyNumberCount, Map<String,CNVSet> sol1, Map<String,CNVSet> sol2, boolean excludeSex) {
		
			
			
			TreeSet<String> samples=new TreeSet<String>();
			samples.addAll(sol1.keySet());
			samples.addAll(sol2.keySet());
			for (String sample:samples) {
				CNVSet set1=sol1.get(sample);
				CNVSet set2=sol2.get(sample);
				if (set1==null) set1=new CNVSet();
				if (set2==null) set2=new CNVSet();
				
				long overlappingBases=0;
				int overlappingSegments1=0;
				int overlappingSegments2=0;
				for (String chr:CollectionUtil.getUnion(set1.getChromosomes(),set2.getChromosomes())) {
					// A chromosome is skipped when either set lacks it, so segments on chromosomes
					// called by only one method never count as shared.
					if ((excludeSex && (chr.equals("X") || chr.equals("chrX") || chr.equals("chrY")  || chr.equals("chrXY"))) || set1.getSegments(chr)==null || set2.getSegments(chr)==null)
						continue;					
					for (CNVSegment seg1:set1.getSegments(chr)) {
						if (seg1.getCopyNumber()!=copyNumberCount) continue;
						long overlappingBasesFound=0;
						for (CNVSegment seg2:set2.getSegments(chr)) {
							if (seg2.getCopyNumber()!=copyNumberCount) continue;
							float[] o=getOverlap(seg1.getPosition().getStart(),seg1.getPosition().getEnd(),seg2.getPosition().getStart(),seg2.getPosition().getEnd());		
							overlappingBasesFound+=(long)o[1];
						}
						// getLength()/2 is integer division, so for odd lengths the threshold
						// rounds down.
						if (overlappingBasesFound>=seg1.getLength()/2) {
							overlappingSegments1++;
							
						}
						// Shared bases are summed only from set1's side, so the last column is not
						// symmetric in the two methods.
						overlappingBases+=overlappingBasesFound;
					}
					for (CNVSegment seg2:set2.getSegments(chr)) {
						if (seg2.getCopyNumber()!=copyNumberCount) continue;						
						long overlappingBasesFound=0;
						for (CNVSegment seg1:set1.getSegments(chr)) {
							if (seg1.getCopyNumber()!=copyNumberCount) continue;
							float[] o=getOverlap(seg1.getPosition().getStart(),seg1.getPosition().getEnd(),seg2.getPosition().getStart(),seg2.getPosition().getEnd());		
							overlappingBasesFound+=(long)o[1];
						}
						if (overlappingBasesFound>=seg2.getLength()/2)
							overlappingSegments2++;
					}
					
				}
				System.out.println(copyNumberCount+"\t"+sample+"\t"+set1.getTotalSegments(copyNumberCount,excludeSex)+"\t"+set1.getTotalLength(copyNumberCount,excludeSex)+"\t"+set2.getTotalSegments(copyNumberCount, excludeSex)+"\t"+set2.getTotalLength(copyNumberCount, excludeSex)+"\t"+overlappingSegments1+"\t"+overlappingSegments2+"\t"+overlappingBases);
			}	
		
		
	
	}

	/**
	 * Collects genes lying inside common duplication regions that more than one ES sample carries,
	 * intersects them with a listed gene set, and prints the hypergeometric tail for that overlap.
	 */
	public void analyzePseudoGenes() throws IOException {
		loadSampleInfo();
		domain=loadHSADomain(species);
		Map<String,Map<GenePositionInfo,String>> genePoses=new HashMap<String, Map<GenePositionInfo,String>>();
		Set<String> allGenes=new HashSet<String>();
		for (String[] row:OutputUtilities.readStringTable(getRoot()+"annotation/hsa/gene_pos.txt.gz", false, CompressionType.GZIP)) {
			// The gene id is column 10 with its first 7 characters removed; columns 1–4 give the
			// chromosome, start, end and strand.
			String geneid=row[10].substring(7);
			GenePositionInfo pos=new GenePositionInfo(row[1],Long.parseLong(row[2]),Long.parseLong(row[3]),row[4].charAt(0));
			if (!genePoses.containsKey(row[1]))
				genePoses.put(row[1],new HashMap<GenePositionInfo, String>());
			genePoses.get(row[1]).put(pos,geneid);
			allGenes.add(geneid);
		}
		
		AbstractList<String> pseudo=OutputUtilities.readIds("R:\\projects\\escnv\\pseudogenes.txt",2);
		String[][] table=OutputUtilities.readStringTable(getRoot()+"genotypes/hsa/ES-LOH/CNVPartition100.common.1208.txt", true);
		HashSet<String> genesOvDupES=new HashSet<String>();
		for (String[] row:table) {
			int cnv=Integer.parseInt(row[0]);
			String chr=row[1];
			long start=Long.parseLong(row[2]);
			long end=Long.parseLong(row[3]);
			// No mapping is passed, so region genes are the same ids as in the gene-position
			// table.
			AbstractList<String> ovGenes=getGenes(chr,start,end,genePoses.get(chr),null);
			int containsES=Integer.parseInt(row[6]);
			int containsNES=Integer.parseInt(row[7]);
			// A copy number above 2 counts as a duplication, and the ES count in column 6 must be
			// at least 2.
			if (cnv>2 && containsES>1)
				genesOvDupES.addAll(ovGenes);
		}
		// Restricts the list to genes with a known position, so both sets are drawn from allGenes,
		// the population for the test below.
		pseudo.retainAll(allGenes);
		System.out.println("Genes overlapping duplication: "+genesOvDupES.size());
		System.out.println("NANOG/OCT4 pseudogenes: "+pseudo.size());
		for (String geneid:pseudo) 
			System.out.println(domain.getEntry(geneid).getName());
		Set<String> o=CollectionUtil.getOverlap(genesOvDupES, pseudo);
		System.out.println("Overlap: "+o.size());
		for (String geneid:o)
			System.out.println(domain.getEntry(geneid).getName());
		// Arguments are the population size, the two set sizes and their overlap, in that order.
		System.out.println("p-value: "+TailProbs.probHyperGeometric(allGenes.size(),genesOvDupES.size(),pseudo.size(),o.size()));
		
	}
	
	
	/**
	 * Tags genes inside, or within 100,000 bases of, each common region as deletion or
	 * duplication, overall and by sample group, then tests those gene sets for overlap with genes
	 * up- or down-regulated in ES expression profiles. It opens a viewer and writes a region
	 * report, id lists and a reordered expression matrix.
	 */
	public void analyzeGeneEnrichment(String filename, int minEvents, int maxGenesPerSegment) throws IOException {
		String[][] sampleTable=OutputUtilities.readStringTable("Z:\\researcher\\cnv\\20100824_Table of samples3.txt",true);
		// This table's layout: column 0 is the id, 1 the cell type, 5 the passage, 7 the
		// description and 8 the replicate.
		for (String[] row:sampleTable) {
			sample2cellType.put(row[0],row[1]);
			sample2passage.put(row[0],row[5]);
			sample2desc.put(row[0],row[7]);
			sample2rep.put(row[0],row[8]);
		}
		
		domain=loadHSADomain(species);
		known2gene=TranslationUtilities.loadMapping(getRoot()+"annotation/hsa/UCSC/UCSC_hg17_Known2Gene.txt.gz",CompressionType.GZIP);
		AnnotationDBManager paths=initHumanAnnotations(domain);
		Map<String, Map<GenePositionInfo, String>> genes=loadGenePositions();
		Set<String> allGenes=new HashSet<String>();
		for (Map<GenePositionInfo, String> map:genes.values())			
			allGenes.addAll(TranslationUtilities.translate(map.values(),known2gene));
		String[][] table=OutputUtilities.readStringTable(filename,true);		
		Set<String> genesOvDel=new HashSet<String>();
		Set<String> genesOvDup=new HashSet<String>();
		Set<String> genesNearDel=new HashSet<String>();
		Set<String> genesNearDup=new HashSet<String>();
		
		Set<String> genesOvDelES=new HashSet<String>();
		Set<String> genesOvDupES=new HashSet<String>();
		Set<String> genesNearDelES=new HashSet<String>();
		Set<String> genesNearDupES=new HashSet<String>();
		Set<String> genesOvDelIPSC=new HashSet<String>();
		Set<String> genesOvDupIPSC=new HashSet<String>();
		Set<String> genesNearDelIPSC=new HashSet<String>();
		Set<String> genesNearDupIPSC=new HashSet<String>();
		Set<String> genesOvDelNES=new HashSet<String>();
		Set<String> genesOvDupNES=new HashSet<String>();
		Set<String> genesNearDelNES=new HashSet<String>();
		Set<String> genesNearDupNES=new HashSet<String>();
		
		BufferedWriter bw=OutputUtilities.openOutput(getRoot()+"genotypes/hsa/ES-LOH/gene.report.txt");
		for (String[] row:table) {
			String chr=row[1];
			long start=Long.parseLong(row[2]);
			long end=Long.parseLong(row[3]);
			long length=Long.parseLong(row[4]);
			AbstractList<String> ovGenes=getGenes(chr,start,end,genes.get(chr),known2gene);
			// Regions holding more than maxGenesPerSegment genes are skipped entirely, including
			// from the report.
			if (ovGenes.size()>maxGenesPerSegment)
				continue;
			// The near window extends 100,000 bases on each side and includes the overlapping
			// genes. Regions with no gene even in this window are dropped.
			AbstractList<String> nearGenes=getGenes(chr,start-100000,end+100000,genes.get(chr),known2gene);
			if (nearGenes.isEmpty()) continue;
			
			int containsES=0;
			int containsIPSC=0;
			int containsNES=0;
			
			// Column 17 lists samples each followed by a one-character tag in parentheses; "A(3)
			// B(3) C(1)" splits into "A", " B" and " C", which are trimmed below.
			for (String sample:row[17].split("\\(.\\)")) {				
				sample=sample.trim();
				if (sample.equals(""))
					continue;
				
				String type=sample2cellType.get(cleanSampleName(sample));
				// HESC and HIPSC are counted separately. Any other non-empty type counts as
				// non-ES, and unknown samples count nowhere.
				if (type!=null && type.equals("HESC")) {
					containsES++;					
				} else if (type!=null && type.equals("HIPSC")) {
					containsIPSC++;	
				} else if (type!=null && !type.equals("")) {
					containsNES++;	
				} 
			}	
			
			
			int cnv=Integer.parseInt(row[0]);
			// A copy number below 2 is filed as a deletion; every other value, including 2, goes
			// to the duplication sets.
			if (cnv<2) {
				genesOvDel.addAll(ovGenes);
				genesNearDel.addAll(nearGenes);
				// The group sets need strictly more than minEvents samples, so minEvents 1
				// requires at least two.
				if (containsES>minEvents) {
					genesOvDelES.addAll(ovGenes);
					genesNearDelES.addAll(nearGenes);
				}
				if (containsIPSC>minEvents) {
					genesOvDelIPSC.addAll(ovGenes);
					genesNearDelIPSC.addAll(nearGenes);
				}
				if (containsNES>minEvents) {
					genesOvDelNES.addAll(ovGenes);
					genesNearDelNES.addAll(nearGenes);
				}
			} else {
				genesOvDup.addAll(ovGenes);
				genesNearDup.addAll(nearGenes);
				if (containsES>minEvents) {
					genesOvDupES.addAll(ovGenes);
					genesNearDupES.addAll(nearGenes);
				}
				if (containsIPSC>minEvents) {
					genesOvDupIPSC.addAll(ovGenes);
					genesNearDupIPSC.addAll(nearGenes);
				}
				if (containsNES>minEvents) {
					genesOvDupNES.addAll(ovGenes);
					genesNearDupNES.addAll(nearGenes);
				}
			}
			bw.write(cnv+"\t"+chr+"\t"+start+"\t"+end+"\t"+length+"\t"+ovGenes.size()+"\t"+nearGenes.size()+"\t"+row[17]+"\t"+containsES+"\t"+containsNES+"\t"+buildGenesString(ovGenes)+"\t"+buildGenesString(nearGenes)+"\n");
		}
		
		bw.close();
		
		
		// Expression values are loaded with missing entries estimated as zero, then
		// log-transformed before any test.
		ExtendedDataMatrix mRNALarge=new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION,"Large");
		loadDataSimple(getRoot()+"expression/hsa/StemCellMatrix/QC_Qnorm_StemCellMatrixMinimalVersionWG8_02-01-07_gene_profile_collapsed2.txt",mRNALarge,true,MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
		logTransform(mRNALarge);
		
		String[][] chars=OutputUtilities.readStringTable(getRoot()+"expression/hsa/StemCellMatrix/StemCelMatrix.txt",false);
		String[] comparedSeries=new String[mRNALarge.sizeConditions()];
		Arrays.fill(comparedSeries,"Exclude");
		String[] newTitles=new String[mRNALarge.sizeConditions()];
		Arrays.fill(newTitles,"");
		int escount=0;
		int[] order=new int[mRNALarge.sizeConditions()];
		// Sets a series and a sort code for each condition from the characteristics row whose
		// column 0 equals its title. An undifferentiated ESC type gives "ESC"/1, ESC with modifier
		// "diff" gives Exclude/0, a TC type gives Exclude/1, anything else ""/2, and a blank new
		// title in column 2 gives Exclude/0. Conditions with no matching row keep Exclude, order 0
		// and an empty title.
		for (int k=0;k<mRNALarge.sizeConditions();k++) {
			String origCond=mRNALarge.getConditionTitle(k);
			for (String[] row:chars) {				
				if (row.length<9 || !row[0].equals(mRNALarge.getConditionTitle(k))) continue;
				 String modifier=row.length>9?row[9].trim():"";
				 // The prefix test needs a type longer than three characters, so a bare "ESC"
				 // falls through to the last branch. If several rows match a title, the last one
				 // wins.
				 if (row[8].length()>3 && row[8].substring(0,3).equals("ESC") && modifier.equals("")) {
					comparedSeries[k]="ESC";
					order[k]=1;
					escount++;
					} 
				else if (row[8].length()>3 && row[8].substring(0,3).equals("ESC") && modifier.equals("diff")) {
					comparedSeries[k]="Exclude";
					order[k]=0;
				} 
				else if (row[8].length()>2 && row[8].substring(0,2).equals("TC")) {
					comparedSeries[k]="Exclude";
					order[k]=1;
				}
				
				else {
					comparedSeries[k]="";
					order[k]=2;
				}
				String newCond=row[2];
				if (newCond.trim().equals("")) {
					comparedSeries[k]="Exclude";
					order[k]=0;
				}
				
				newTitles[k]=newCond;
				
			}			
		}
		mRNALarge.setConditionTitles(newTitles);
		mRNALarge.setConditionSeries(comparedSeries);

		// Titles are made unique before the pass below, which sends empty titles and titles
		// containing "*" to Exclude.
		mRNALarge.makeConditionTitlesUnique();
		for (int k=0;k<mRNALarge.sizeConditions();k++) {
			String cond=mRNALarge.getConditionTitle(k);
			if (cond.equals("") || cond.contains("*"))
				mRNALarge.getConditionSeries()[k]="Exclude";
		}
		TTestAnalysis ttaUp=new TTestAnalysis(TTestAnalysis.StatisticalTest.TTEST,MultipleTestingCorrection.FDR,TTestAnalysis.Direction.UP_REGULATED);
		TTestAnalysis ttaDown=new TTestAnalysis(TTestAnalysis.StatisticalTest.TTEST,MultipleTestingCorrection.FDR,TTestAnalysis.Direction.DOWN_REGULATED);
		
		
		
		 // Restricting the matrix to allGenes makes the tests and the probe counts below use the
		 // same gene universe as the region sets.
		 mRNALarge=filterData(mRNALarge,allGenes);
		 
		// Compares the "ESC" series against the "" series at the .001 threshold; Exclude
		// conditions belong to neither.
		Collection<String> esup=ttaUp.getDifferentiallyExpressed(mRNALarge, "ESC","",.001f);
		System.out.println(esup.size()+" genes up regulated in "+escount+" ES samples");
		Collection<String> esdown=ttaDown.getDifferentiallyExpressed(mRNALarge, "ESC","",.001f);
		System.out.println(esdown.size()+" genes down regulated in "+escount+" ES samples");
		
		InteractionMap im=new InteractionMap("-");
		ModuleSet sm=new ModuleSet();
		
		sm.addModule(new Module("Overlapping deletion",im,im.getOrAddInteractors(genesOvDel)));
		sm.addModule(new Module("Near deletion",im,im.getOrAddInteractors(genesNearDel)));
		sm.addModule(new Module("Overlapping duplication",im,im.getOrAddInteractors(genesOvDup)));
		sm.addModule(new Module("Near duplication",im,im.getOrAddInteractors(genesNearDup)));
		
		sm.addModule(new Module("ES Overlapping deletion",im,im.getOrAddInteractors(genesOvDelES)));
		sm.addModule(new Module("ES Near deletion",im,im.getOrAddInteractors(genesNearDelES)));
		sm.addModule(new Module("ES Overlapping duplication",im,im.getOrAddInteractors(genesOvDupES)));
		sm.addModule(new Module("ES Near duplication",im,im.getOrAddInteractors(genesNearDupES)));
		
		sm.addModule(new Module("IPSC Overlapping deletion",im,im.getOrAddInteractors(genesOvDelIPSC)));
		sm.addModule(new Module("IPSC Near deletion",im,im.getOrAddInteractors(genesNearDelIPSC)));
		sm.addModule(new Module("IPSC Overlapping duplication",im,im.getOrAddInteractors(genesOvDupIPSC)));
		sm.addModule(new Module("IPSC Near duplication",im,im.getOrAddInteractors(genesNearDupIPSC)));
		
		sm.addModule(new Module("NES Overlapping deletion",im,im.getOrAddInteractors(genesOvDelNES)));
		sm.addModule(new Module("NES Near deletion",im,im.getOrAddInteractors(genesNearDelNES)));
		sm.addModule(new Module("NES Overlapping duplication",im,im.getOrAddInteractors(genesOvDupNES)));
		sm.addModule(new Module("NES Near duplication",im,im.getOrAddInteractors(genesNearDupNES)));

		// For each module, the population is the array's probe count, the drawn set is the ES up-
		// or down-regulated genes, the marked set is the module genes present on the array, and
		// the hits are their overlap.
		for (Module m:sm.getModules()) {			
			int ovUp=CollectionUtil.sizeOverlap(esup,m.getNodeIdentifiers());
			System.out.println("Up-regulation :"+m.getTitle()+"\t"+TailProbs.probHyperGeometric(mRNALarge.sizeProbes(), esup.size(), CollectionUtil.sizeOverlap(m.getNodeIdentifiers(),mRNALarge.getProbeIdsSet()), ovUp)+" ("+ovUp+" genes)");
			
			int ovDown=CollectionUtil.sizeOverlap(esdown,m.getNodeIdentifiers());
			System.out.println("Down-regulation :"+m.getTitle()+"\t"+TailProbs.probHyperGeometric(mRNALarge.sizeProbes(), esdown.size(), CollectionUtil.sizeOverlap(m.getNodeIdentifiers(),mRNALarge.getProbeIdsSet()), CollectionUtil.sizeOverlap(esdown,m.getNodeIdentifiers()))+" ("+ovDown+" genes)");
			
		}
		
		
		SimpleAnnotationDB db=new SimpleAnnotationDB("ES mRNA");
		// Adds the up-regulated genes as an annotation set whose relevant genes are the array's
		// probes, so enrichment against it is scored only over measured genes.
		db.addAnnotationSet(new SimpleAnnotationSet("Up","Up",new HashSet<String>(esup)));
		db.setDBRelevantGenes(mRNALarge.getProbeIdsSet());
		paths.addDB(db,true);
		
		sm.computeEnrichments(paths, allGenes);
		im.obtainSymbols(domain);  
		SubsetAnalyzer applic=new SubsetAnalyzer(new ModuleSet[]{sm},im,mRNALarge,species,domain,paths,null,null,allGenes);
		applic.startViewer();
		
		MatrixDataFilter mdf=new MatrixDataFilter();
		ExtendedDataMatrix reordered=new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		// Orders conditions by code: 0 (excluded or differentiated) first, then 1 (ESC and TC),
		// then 2 (other).
		int[] ranks=VecCalc.sortWithRanks(order);
		mdf.reorderConditions(mRNALarge,reordered,ranks);
		// Keeps only genes that are ES-duplicated or ES-up, then codes each probe: 1 for both, 0
		// for up only, 2 for duplicated only.
		ExtendedDataMatrix esOrdup=filterData(reordered, CollectionUtil.getUnion(genesOvDupES, esup));
		int[] probeOrder=new int[esOrdup.sizeProbes()];
		Set<String> esUpAndDup=CollectionUtil.getOverlap(genesOvDupES, esup);
		for (int k=0;k<probeOrder.length;k++) {
			String id=esOrdup.getProbeId(k);
			if (esUpAndDup.contains(id))
				probeOrder[k]=1;
			else if (esup.contains(id))
				probeOrder[k]=0;
			else probeOrder[k]=2;
			
		}
		// The same matrix object is emptied and reused as the target of the probe reordering.
		reordered.clear();
		ranks=VecCalc.sortWithRanks(probeOrder);
		mdf.reorderProbes(esOrdup,reordered,ranks);
		// Row k of the reordered matrix gets the label that probeOrder[k] selects.
		for (int k=0;k<ranks.length;k++) {
			switch (probeOrder[k]) {
			case 0:
				reordered.setSymbol(k,"ES up only");
				break;
			case 1:
				reordered.setSymbol(k,"ES up + duplicated");
				break;
			case 2:
				reordered.setSymbol(k,"Duplicated only");
				break;				
			}
		}

		
		OutputUtilities.writeIds(CollectionUtil.getOverlap(mRNALarge.getProbeIds(),esup), "esup.txt");
		OutputUtilities.writeIds(CollectionUtil.getOverlap(mRNALarge.getProbeIds(),esdown), "esdown.txt");
		OutputUtilities.writeIds(CollectionUtil.getOverlap(mRNALarge.getProbeIds(),genesOvDupES), "dup.txt");
		writeDataTextFile("mrnalarge.txt",reordered,true);
		
		
	}

	/**
	 * Chi-square over a 2x2 table (group in/out by with/without event), using expected counts from
	 * the margins and 1 degree of freedom. NaN when neither group has an event; not finite when
	 * open equals total. Example: totalIn 10, totalOut 30, open 8, total 40 give expected counts
	 * 2, 6, 8 and 24. With countIn 5 and countOut 3 the statistic is 4.5+1.5+1.125+0.375 = 7.5.
	 */
	public double computeChiSq(int countIn, int countOut, int totalIn, int totalOut, int open,int total) {
			double chiSqES=Double.NaN;
			if (countIn+countOut>0) {
				float expA=(float)totalIn*open/total;
				float expB=(float)totalOut*open/total;
				float expC=(float)totalIn*(total-open)/total;
				float expD=(float)totalOut*(total-open)/total;
				 
				double esX=Math.pow((expA-countIn),2)/expA+Math.pow((expB-countOut),2)/expB+Math.pow((expC-(totalIn-countIn)),2)/expC+Math.pow((expD-(totalOut-countOut)),2)/expD;
				// The statistic is passed through probChiSquare with one degree of freedom, and
				// that value is what gets returned; it is the statistic itself only in the example
				// above.
				chiSqES=TailProbs.probChiSquare(esX,1);
			}
			return chiSqES;							
	}
	
	/**
	 * For each chromosome, sweeps the endpoints of every sample's segments with the given copy
	 * number. Wherever at least minOpenCommon samples are open, it writes a region row with group
	 * counts, fractions, Fisher and chi-square values, early-versus-late counts, genes, the
	 * counted samples and matching known CNVs. The groups and their cell type and passage come
	 * from rsc.
	 */
	public void extractCommonCNVs(Map<String,CNVSet> segCNVs, Set<String> chrs, int copyNumberCount, BufferedWriter bwCommon, Map<String, Map<GenePositionInfo, String>> genes, CNVSet common, int minOpenCommon, RelatedSampleCollections rsc, boolean excludeSex) throws IOException {
		 
		Set<RelatedSamples> totalES=new HashSet<RelatedSamples>();
		Set<RelatedSamples> totalIPSC=new HashSet<RelatedSamples>();;
		Set<RelatedSamples> totalNonPluri=new HashSet<RelatedSamples>();;
		Set<RelatedSamples> totalEarly=new HashSet<RelatedSamples>();
		Set<RelatedSamples> totalLate=new HashSet<RelatedSamples>();
		
		// Sorts groups into the tests' totals by cell type and, independently, by passage "no"
		// (early) or "yes" (late). Groups of other types or passages sit outside the matching
		// comparisons.
		for (RelatedSamples rs:rsc.list) {
			if (rs.cellType.equals("HESC"))
				totalES.add(rs);
			else if (rs.cellType.equals("HIPSC"))
				totalIPSC.add(rs);
			else if (rs.cellType.equals("Tissue") || rs.cellType.equals("Primary Cell")|| rs.cellType.equals("Somatic Stem Cell")) 
				totalNonPluri.add(rs);		
			if (rs.cellPassage.equals("no"))
				totalEarly.add(rs);
			else if (rs.cellPassage.equals("yes"))
				totalLate.add(rs);		
		}	
		// Margins for the 2×2 tables: each comparison's total is the sum of its two group sizes.
		int totalPluri=totalES.size()+totalIPSC.size();
		int totalESvsNonPluri=totalES.size()+totalNonPluri.size();
		int totalIPSCvsNonPluri=totalIPSC.size()+totalNonPluri.size();
		int totalPlurivsNonPluri=totalPluri+totalNonPluri.size();
		int totalEarlyVsLate=totalEarly.size()+totalLate.size();
		System.out.println("ES vs. non ES comparison: "+totalPlurivsNonPluri+" samples: "+totalES.size()+" ESC; "+totalIPSC.size()+" IPSC; "+totalNonPluri.size()+" other");
		System.out.println("Early vs. late comparison: "+totalEarlyVsLate+" samples: "+totalEarly.size()+" early; "+totalLate.size()+" late");
		
		for (String chr:chrs) {
			
			// With excludeSex, any chromosome whose name contains X or Y is skipped, whatever its
			// prefix.
			if (excludeSex && (chr.indexOf("X")>-1 || chr.indexOf("Y")>-1)) continue;
			
			 AbstractList<String> sampleList=new  ArrayList<String>();
			 AbstractList<ArrayList<CNVSegment>> segsList=new  ArrayList<ArrayList<CNVSegment>>();
			 AbstractList<Integer> posList=new  ArrayList<Integer>();
			 AbstractList<Boolean> openList=new  ArrayList<Boolean>();
			 AbstractList<Integer> cnvCountList=new  ArrayList<Integer>();
					
			// Parallel lists per sample: matching segments, index of the current segment, open
			// flag and the copy number of the open segment. Samples lacking the chromosome are
			// left out. Samples with only other copy numbers join with an empty list and never
			// produce events.
			for (String sample:segCNVs.keySet()) {
				CNVSet cnvSet=segCNVs.get(sample);
				// Segments are taken in the set's iteration order, and the sweep advances one
				// index per close, so that order must be by start with no overlap inside a sample.
				Set<CNVSegment> cnvsOnChr=cnvSet.getSegments().get(chr);
				if (cnvsOnChr==null) continue;
				ArrayList<CNVSegment> segs=new ArrayList<CNVSegment>();
				for (CNVSegment seg:cnvsOnChr) {
					if (seg.getCopyNumber()!=copyNumberCount) continue;
					segs.add(seg);
				}
				sampleList.add(sample);
				segsList.add(segs);
				openList.add(false);
				cnvCountList.add(-1);
				posList.add(0);
			}
			
			
			
			int curOpenCount=0;
			long curPos=0;
			// Each pass finds the smallest start or end, among each sample's current segment, that
			// lies strictly past curPos. With minOpenCommon 2, A on [100,300] and B on [200,400]
			// open at 100 and 200, write one region 200–300 for A and B, then close at 300 and
			// 400.
			while (true) {
				long curClosestPos=Long.MAX_VALUE;
				 AbstractList<Integer> curClosestSamples=new  ArrayList<Integer>();
				for (int k=0;k<sampleList.size();k++) {
					int pos=posList.get(k);
					AbstractList<CNVSegment> segs=segsList.get(k);
					if (pos>=segs.size()) continue;
					CNVSegment curSegment=segs.get(pos);
					long start=curSegment.getPosition().getStart();
					long end=curSegment.getPosition().getEnd();
					for (long ind:new long[]{start,end}) {
						if (ind==curClosestPos) {
							curClosestSamples.add(k);
						} else if (ind>curPos && ind<curClosestPos) {
							curClosestSamples.clear();
							curClosestSamples.add(k);
							curClosestPos=ind;
						} 
					}
				}
				// No candidate past curPos means every sample has used all its segments on this
				// chromosome.
				if (curClosestSamples.isEmpty()) break;
				// With minOpenCommon 0, the first region already has no open sample and the check
				// below throws, so callers need at least 1.
				if (curOpenCount>=minOpenCommon) {

					long length=curClosestPos-curPos;
					bwCommon.write(copyNumberCount+"\t"+chr+"\t"+curPos+"\t"+curClosestPos+"\t"+length);
					String geneOverlapStr="";
					String geneNearStr="";
					if (genes.get(chr)!=null) {
						Collection<String> genesOverlap=getGenes(chr,curPos,curClosestPos,genes.get(chr),known2gene);
						geneOverlapStr=buildGenesString(genesOverlap);
						// Near genes lie within 100,000 bases of the region but not inside it.
						Collection<String> genesNear=CollectionUtil.getSubtraction(getGenes(chr,curPos-100000,curClosestPos+100000,genes.get(chr),known2gene),genesOverlap);
						geneNearStr=buildGenesString(genesNear);
					}

					// find all open samples
					 TreeMap<String,Integer> openSamples=new  TreeMap<String, Integer>();
					for (int k=0;k<openList.size();k++) {
						if (openList.get(k)) {
							String sample=sampleList.get(k);							
							if (!sample2cellType.containsKey(sample))
								System.err.println("Missing annotation for cell line "+sample);

							openSamples.put(sample,cnvCountList.get(k));
						}
					}
					if (openSamples.isEmpty()) {
						int checkTrue=0;
						for (int k=0;k<openList.size();k++) {
							if (openList.get(k))
								checkTrue++;
						}
						if (curOpenCount!=checkTrue) {
							int cp=1;
						}
						throw new IllegalStateException("Something is wrong...");
					}
					
					// randIters is 1, so the loop below runs once and each average below divides
					// by 1.
					int randIters=1;
										
					int sumOpenGroups=0;					
					int sumCountES=0;
					int sumCountIPSC=0;
					int sumCountNonPluri=0;
					int sumCountLate=0;
					int sumCountEarly=0;
										
					double sumFisherES=0;
					double sumFisherIPSC=0;
					double sumFisherPluri=0;

					double sumChiSqES=0;
					double sumChiSqIPSC=0;
					double sumChiSqPluri=0;
					
					double sumFisherLate=0;

					int countPropESvsNonPluri=0;
					int countPropIPSvsNonPluri=0;
					int countPropPlurivsNonPluri=0;
					int countPropEarlyvsLate=0;
					
					 Set<String> openAndUsed=new TreeSet<String>();
					for (int randIter=0;randIter<randIters;randIter++) {
						
						int countES=0;
						int countIPSC=0;
						int countNonPluri=0;
						
						int countLate=0;
						int countEarly=0;
						
						// Each group is represented by one randomly chosen member and counts only
						// if that member is open. For the one-sample groups that load2010 builds,
						// the choice is always that sample.
						Random rand=new Random();
						int openGroups=0;
						for (RelatedSamples rs:rsc.list) {
							String represent=rs.samples.get(rand.nextInt(rs.samples.size()));
							if (openSamples.containsKey(represent)) {
								openGroups++;
								
								if (rs.cellType.equals("HESC"))
									countES++;
								else if (rs.cellType.equals("HIPSC"))
									countIPSC++;
								else if (rs.cellType.equals("Tissue") || rs.cellType.equals("Primary Cell")|| rs.cellType.equals("Somatic Stem Cell")) 
									countNonPluri++;		

								if (rs.cellPassage.equals("no"))
									countEarly++;
								else if (rs.cellPassage.equals("yes"))
									countLate++;
										
								openAndUsed.add(represent);
							}
						}
						int countPluri=countES+countIPSC;

						sumOpenGroups+=openGroups;						
						sumCountES+=countES;
						sumCountIPSC+=countIPSC;
						sumCountEarly+=countEarly;
						sumCountLate+=countLate;
						sumCountNonPluri+=countNonPluri;
						
						int openComparingES=countES+countNonPluri;						
						int openComparingIPSCvsNonPluri=countIPSC+countNonPluri;						
						int openComparingPlurivsNonPluri=countES+countIPSC+countNonPluri;
						int openComparingEarlyVsLate=countEarly+countLate;
						
						
						// A test runs only when some group of its two kinds is open. When none is,
						// its count stays 0 and its average below becomes 0/0, so NaN is written.
						if (openComparingES>0) {
							double fisherES=StatUtils.fisherExactTest(countES,countNonPluri,totalES.size()-countES,totalNonPluri.size()-countNonPluri,2);	
							double chiSqES=computeChiSq(countES,countNonPluri,totalES.size(),totalNonPluri.size(),openComparingES,totalESvsNonPluri);
							sumFisherES+=fisherES;
							sumChiSqES+=chiSqES;
							countPropESvsNonPluri++;
						}
						if (openComparingIPSCvsNonPluri>0) {
							double fisherIPSC=StatUtils.fisherExactTest(countIPSC,countNonPluri,totalIPSC.size()-countIPSC,totalNonPluri.size()-countNonPluri,2);	
							double chiSqIPSC=computeChiSq(countIPSC,countNonPluri,totalIPSC.size(),totalNonPluri.size(),openComparingIPSCvsNonPluri,totalIPSCvsNonPluri);
							sumFisherIPSC+=fisherIPSC;
							sumChiSqIPSC+=chiSqIPSC;
							countPropIPSvsNonPluri++;
						}
						if (openComparingPlurivsNonPluri>0)  {
							double fisherPluri=StatUtils.fisherExactTest(countPluri,countNonPluri,totalPluri-countPluri,totalNonPluri.size()-countNonPluri,2);					
							double chiSqPluri=computeChiSq(countPluri,countNonPluri,totalPluri,totalNonPluri.size(),openComparingPlurivsNonPluri,totalPlurivsNonPluri);
							sumFisherPluri+=fisherPluri;
							sumChiSqPluri+=chiSqPluri;
							countPropPlurivsNonPluri++;
						}
						
						if (openComparingEarlyVsLate>0) {
							double fisherLate=StatUtils.fisherExactTest(countEarly,countLate,totalEarly.size()-countEarly,totalLate.size()-countLate,2);					
							sumFisherLate+=fisherLate;
							countPropEarlyvsLate++;
						}
						
						
						
					}
										
					float openGroups=(float)sumOpenGroups/randIters;
					float wES=(float)sumCountES/randIters;
					float wIPSC=(float)sumCountIPSC/randIters;
					float wNonPluri=(float)sumCountNonPluri/randIters;
					float wEarly=(float)sumCountEarly/randIters;
					float wLate=(float)sumCountLate/randIters;			
					
					// When neither kind of group is open the fraction is 0/0, which gives NaN.
					float fracES=wES/(wES+wNonPluri);
					float fracIPSC=wIPSC/(wIPSC+wNonPluri);			
					float fracPluri=(wIPSC+wES)/(wIPSC+wES+wNonPluri);
					
					double fisherES=sumFisherES/countPropESvsNonPluri;
					double fisherIPSC=sumFisherIPSC/countPropIPSvsNonPluri;
					double fisherPluri=sumFisherPluri/countPropPlurivsNonPluri;
					
					double chiSqES=sumChiSqES/countPropESvsNonPluri;
					double chiSqIPSC=sumChiSqIPSC/countPropIPSvsNonPluri;
					double chiSqPluri=sumChiSqPluri/countPropPlurivsNonPluri;					
										
					bwCommon.write("\t"+openGroups+"\t"+wES+"\t"+wIPSC+"\t"+wNonPluri+"\t"+fracES+"\t"+fracIPSC+"\t"+fracPluri+"\t"+fisherES+"\t"+fisherIPSC+"\t"+fisherPluri+"\t"+chiSqES+"\t"+chiSqIPSC+"\t"+chiSqPluri+"\t"+wEarly+"\t"+wLate+"\t"+(wLate/(wEarly+wLate))+"\t"+(sumFisherLate/countPropEarlyvsLate));

					bwCommon.write("\t"+geneOverlapStr);
					bwCommon.write("\t"+geneNearStr);
					
					// add sample names
					bwCommon.write("\t");
					
					// Only the representatives that were actually counted are listed, sorted, each
					// with its copy number.
					for (String openSample:openAndUsed) {
						bwCommon.write(openSample+"("+openSamples.get(openSample)+") ");
					}
					String commonCommentString=generateCommonComment(common,chr,curPos,curClosestPos);
					bwCommon.write("\t"+commonCommentString+"\n");
					
				}				
				// update status

				for (Integer integer:curClosestSamples) {
					int k=integer;
					AbstractList<CNVSegment> segs=segsList.get(k);
					CNVSegment curSegment=segs.get(posList.get(k));
					long start=curSegment.getPosition().getStart();
					if (start==curClosestPos) {
						curOpenCount++;
						openList.set(k,true);
						cnvCountList.set(k,curSegment.getCopyNumber());
					}				
				}
				// A listed sample closes if its current segment ends here, and its index moves to
				// the next segment.
				for (Integer integer:curClosestSamples) {
					int k=integer;
					AbstractList<CNVSegment> segs=segsList.get(k);
					CNVSegment curSegment=segs.get(posList.get(k));
					long end=curSegment.getPosition().getEnd();
					if (end==curClosestPos) {
						curOpenCount--;
						openList.set(k,false);
						posList.set(k,posList.get(k)+1);
					}
				}
				int checkTrue=0;
				for (int k=0;k<openList.size();k++) {
					if (openList.get(k))
						checkTrue++;
				}
				if (curOpenCount!=checkTrue) {
					int cp=1;
				}
				
				
					
				// Moves the sweep to the event just handled, so the next pass only looks strictly
				// beyond it.
				curPos=curClosestPos;
				
			}
						
		}				
				
	}
	
	/**
	 * Reads two raw segment files with different column layouts, writes all their segments in one
	 * shared layout tagged by source, and writes per-sample counts and total lengths per copy
	 * number for each source.
	 */
	public void prepareUnitedSegmentsFile() throws IOException {
		
		TreeMap<String, CNVSet> pennCNVs=new TreeMap<String, CNVSet>();
		TreeMap<String, CNVSet> ilmnCNVs=new TreeMap<String, CNVSet>();
		BufferedReader brPenn=OutputUtilities.openInput(getRoot()+"genotypes/hsa/ES-LOH/penn_raw.txt",CompressionType.UNCOMPRESSED);
		String line=brPenn.readLine();
		while (line!=null) {
			line=brPenn.readLine();
			if (line==null) continue;
			String[] toks=line.split("\t");		
			// Sample ids are used as read here, without cleanSampleName.
			String sample=toks[0];
			if (!pennCNVs.containsKey(sample))
				pennCNVs.put(sample,new CNVSet());
			int snpCount=Integer.parseInt(toks[4]);
			int cnvCount=Integer.parseInt(toks[8]);
			GenePositionInfo pos=GenePositionInfo.parse(toks[5]);
			pennCNVs.get(sample).addSegment(new CNVSegment(pos,cnvCount,snpCount));
		}
		brPenn.close();
		BufferedReader brIlmn=OutputUtilities.openInput(getRoot()+"genotypes/hsa/ES-LOH/illumina2_segments.txt",CompressionType.UNCOMPRESSED);
		line=brIlmn.readLine();
		while (line!=null) {
			line=brIlmn.readLine();
			if (line==null) continue;
			String[] toks=line.split("\t");		
			String sample=toks[0];
			if (!ilmnCNVs.containsKey(sample))
				ilmnCNVs.put(sample,new CNVSet());
			int snpCount=Integer.parseInt(toks[2]);
			int cnvCount=Integer.parseInt(toks[1]);
			GenePositionInfo pos=new GenePositionInfo(toks[3],Long.parseLong(toks[4]),Long.parseLong(toks[5]),'+');
			ilmnCNVs.get(sample).addSegment(new CNVSegment(pos,cnvCount,snpCount));
		}
		brIlmn.close();
		
		
		// Loaded only now because the sample maps are needed just for the stats rows.
		loadSampleInfo();
		BufferedWriter bwUnitedSegments=OutputUtilities.openOutput(getRoot()+"genotypes/hsa/ES-LOH/united2_segments.txt",CompressionType.UNCOMPRESSED);
		BufferedWriter bwStats=OutputUtilities.openOutput(getRoot()+"genotypes/hsa/ES-LOH/united2_stats.txt",CompressionType.UNCOMPRESSED);
		bwStats.write("Sample\tName\tDescription\tCopy Number\tPenn Count\tPenn total length\tIllumina count\tIllumina total length\n");
		
		Set<String> allSamples=new TreeSet<String>(CollectionUtil.getUnion(pennCNVs.keySet(),ilmnCNVs.keySet()));
		
		for (String sample:allSamples) {
			
			// Indexed by copy number, so only copy numbers 0–4 fit; any other value throws
			// ArrayIndexOutOfBoundsException.
			int[] pennCNVCount=new int[5];
			int[] ilmnCNVCount=new int[5];
			long[] pennCNVSum=new long[5];
			long[] ilmnCNVSum=new long[5];
			
			
			if (pennCNVs.containsKey(sample))
				for (String chr:pennCNVs.get(sample).getChromosomes()) {
					for (CNVSegment seg:pennCNVs.get(sample).getSegments(chr)) {
						int cnvCount=seg.getCopyNumber();
						GenePositionInfo pos=seg.getPosition();
						bwUnitedSegments.write(sample+"\t"+"PENN"+"\t"+seg.getCopyNumber()+"\t"+seg.getSnpCount()+"\t"+pos.getChromosome()+"\t"+pos.getStart()+"\t"+pos.getEnd()+"\n");
						// The segment row is written before this check, so "X" segments appear in
						// the united file but not in the stats.
						if (seg.getPosition().getChromosome().equals("X")) continue;					
						pennCNVSum[cnvCount]+=pos.getEnd()-pos.getStart();
						pennCNVCount[cnvCount]++;
					}							
				}
			
			if (ilmnCNVs.containsKey(sample)) 
				for (String chr:ilmnCNVs.get(sample).getChromosomes()) {
					for (CNVSegment seg:ilmnCNVs.get(sample).getSegments(chr)) {
						int cnvCount=seg.getCopyNumber();
						GenePositionInfo pos=seg.getPosition();
						bwUnitedSegments.write(sample+"\t"+"Illumina"+"\t"+seg.getCopyNumber()+"\t"+seg.getSnpCount()+"\t"+pos.getChromosome()+"\t"+pos.getStart()+"\t"+pos.getEnd()+"\n");
					if (seg.getPosition().getChromosome().equals("X")) continue;
						ilmnCNVSum[cnvCount]+=pos.getEnd()-pos.getStart();
						ilmnCNVCount[cnvCount]++;
						
					}
				}
			for (int k=0;k<5;k++) {
				// Copy numbers with no segment in either source get no stats row.
				if (ilmnCNVCount[k]==0 && pennCNVCount[k]==0) continue;
				bwStats.write(sample+"\t"+sample2name.get(sample)+"\t"+sample2desc.get(sample)+"\t"+k+"\t"+pennCNVCount[k]+"\t"+pennCNVSum[k]+"\t"+ilmnCNVCount[k]+"\t"+ilmnCNVSum[k]+"\n");				
			}
			
		}
		
		bwStats.close();
		bwUnitedSegments.close();
		
		
	}
	
	/**
	 * For each SNP in a comma-separated manifest (column 1 the id, 4 the position, 8 the
	 * chromosome), writes the names of samples whose segments contain the position, ends included.
	 * SNPs that no segment contains are not written. Every row scans all samples' segments on its
	 * chromosome.
	 */
	public void extractSNPsInCNVRegions() throws IOException {
		domain=loadHSADomain(species);
		
		TreeMap<String, CNVSet> pennCNVs=new TreeMap<String, CNVSet>();
		BufferedReader brPenn=OutputUtilities.openInput(getRoot()+"genotypes/hsa/ES-LOH/penn_raw.txt",CompressionType.UNCOMPRESSED);
		String line=brPenn.readLine();
		Set<String> chrs=new TreeSet<String>();
		while (line!=null) {
			line=brPenn.readLine();
			if (line==null) continue;
			String[] toks=line.split("\t");		
			String sample=toks[0];
			if (!pennCNVs.containsKey(sample))
				pennCNVs.put(sample,new CNVSet());
			int snpCount=Integer.parseInt(toks[4]);
			int cnvCount=Integer.parseInt(toks[8]);
			GenePositionInfo pos=GenePositionInfo.parse(toks[5]);
			chrs.add(pos.getChromosome());
			pennCNVs.get(sample).addSegment(new CNVSegment(pos,cnvCount,snpCount));
		}
		brPenn.close();
		String[][] names=OutputUtilities.readStringTable(getRoot()+"genotypes/hsa/ES-LOH/sample_names.1208.txt",true);		
		// This local map shadows the field and is filled from another table (column 0 the id, 1
		// the name), so the field is not used here.
		Map<String,String> sample2name=new HashMap<String, String>();
		for (String[] row:names) {
			sample2name.put(row[0],row[1]);
		}
		BufferedReader brManifest=OutputUtilities.openInput(getRoot()+"genotypes/hsa/ES-LOH/hap550v3 manifest.csv");		
		BufferedWriter bwSNPs=OutputUtilities.openOutput(getRoot()+"genotypes/hsa/ES-LOH/snpsInPennCNV.txt");
		line=brManifest.readLine();
		int lineCount=0;
		while (line!=null) {
			line=brManifest.readLine();
			if (line==null) break;
			lineCount++;			
			if (lineCount%10000==0) System.out.println(lineCount);
			String[] toks=line.split(",");
			String chr=toks[8];
			long pos=Long.parseLong(toks[4]);
			 AbstractList<String> samplesWith=null;
			for (String sample:pennCNVs.keySet()) {
				SortedSet<CNVSegment> segs=pennCNVs.get(sample).getSegments(chr);
				if (segs==null) continue;
				for (CNVSegment seg:segs) {
					if (pos>=seg.getPosition().getStart() && pos<=seg.getPosition().getEnd()) {
						if (samplesWith==null)							
							samplesWith=new  ArrayList<String>();
						// A sample is listed once per containing segment, so overlapping segments
						// of one sample repeat its name.
						samplesWith.add(sample2name.get(sample));						
					}					
				}				
			}			
			if (samplesWith!=null) 
				bwSNPs.write(toks[1]+"\t"+samplesWith.toString()+"\n");				
		}
		brManifest.close();
		bwSNPs.close();
		
	}
	
	
	/**
	 * Prints the header columns of one gzip table, then simplifies another file with
	 * extractCNVSimple.
	 */
	public void loadHap610() throws IOException {
		BufferedReader brHeader=OutputUtilities.openGZipInput(getRoot()+"genotypes/hsa/ES-LOH/Hap550/080910_Full Data Table_CNVPartitionAuto.txt.gz");
		String[] toks=brHeader.readLine().split("\t");
		brHeader.close();
		for (String tok:toks)
			System.out.println(tok);
		
		extractCNVSimple(getRoot()+"genotypes/hsa/ES-LOH/Hap610/80922_JL_JC_Full Data Table_ min20_PennCNVauto.txt.gz",getRoot()+"genotypes/hsa/ES-LOH/Hap610/80922_JL_JC_Full Data Table_ min20_PennCNVauto.simple.txt");

	}
	
	public void load1208() throws IOException {
		extractCNVSimple(getRoot()+"genotypes/hsa/ES-LOH/1208/081208_PennCNV080626_minSNP10_X.txt.gz",getRoot()+"genotypes/hsa/ES-LOH/1208/081208_PennCNV080626_minSNP10_X.simple.txt.gz");
	}
	
	/**
	 * Rewrites a homozygosity table in the ILLUMINA2 segment layout: the id twice, copy number 0,
	 * SNP count -1, and then input columns 2–5. loadCNVs therefore reads the input's columns 2–4
	 * as chromosome, start and end, and createTallies reads the result this way.
	 */
	public void loadLOH1208() throws IOException {		
		BufferedReader br=OutputUtilities.openInput(getRoot()+"genotypes/hsa/ES-LOH/1208/081208_Homozygosity_Detector.txt");
		String line=br.readLine();
		String[] toks=line.split("\t");
		for (String tok:toks)
			System.out.println(tok);		
		line=br.readLine();
		BufferedWriter bw=OutputUtilities.openOutput(getRoot()+"genotypes/hsa/ES-LOH/1208/081208_Homozygosity_Detector.segs.txt");		
		Set<String> names=new TreeSet<String>();
		while (line!=null) {
			 toks=line.split("\t");
			 bw.write(toks[0]+"\t"+toks[0]+"\t"+0+"\t"+-1+"\t"+toks[2]+"\t"+toks[3]+"\t"+toks[4]+"\t"+toks[5]+"\n");
			 line=br.readLine();
			 names.add(toks[0]);
		}
		bw.close();
		br.close();
		for (String name:names)
			System.out.println(name);
	}
	
	/**
	 * Returns the set of column-1 values of a gzip table; the first line is skipped as a header.
	 */
	public Set<String> extractSNPs(String filename) throws IOException {
		System.out.println("Reading "+filename+"...");
		BufferedReader br=OutputUtilities.openInput(filename,CompressionType.GZIP);
		HashSet<String> snps=new HashSet<String>();
		String line=br.readLine();
		line=br.readLine();
		while (line!=null) {
			snps.add(line.split("\t")[1]);
			line=br.readLine();
		}
		br.close();		
		return snps;
	}
	
	public void analyze550vs610() throws IOException {
		Set<String> snps550=extractSNPs(getRoot()+"genotypes/hsa/ES-LOH/Hap550/080910_Full Data Table_CNVPartitionAuto.simple.txt.gz");
		Set<String> snps610=extractSNPs(getRoot()+"genotypes/hsa/ES-LOH/Hap610/80919_JL_JC_Full Data Table_CNVPartitionAll_100.simple.txt.gz");
		System.out.println("550: "+snps550.size());
		System.out.println("610: "+snps610.size());
		System.out.println("Both: "+CollectionUtil.sizeOverlap(snps610, snps550));
		
		OutputUtilities.writeIds(CollectionUtil.getOverlap(snps610, snps550),getRoot()+"genotypes/hsa/ES-LOH/common.610.550.txt");
		
	}
	
	/**
	 * Builds a reference set from a common-CNV table. Column 1 is the type, 2 the chromosome, 4
	 * the start, 6 the end and 8 the SNP count. "Deletion" becomes copy number 0 and every other
	 * type 3, and column 0 is stored as the comment that generateCommonComment prints.
	 */
	public CNVSet parseCNVMap() throws IOException {
		String[][] table=OutputUtilities.readStringTable(getRoot()+"genotypes/hsa/Common/CNV_Map_02_2008.txt",true);
		CNVSet set=new CNVSet();
		for (String[] row:table) {
			String type=row[1];
			String chr=row[2];
			long start=Long.parseLong(row[4]);
			long end=Long.parseLong(row[6]);
			int snpCount=Integer.parseInt(row[8]);
			String refs=row[9];
			
			CNVSegment seg=new CNVSegment(
					new GenePositionInfo(chr,start,end,'='),
					type.equals("Deletion")?0:3,
					snpCount);
			seg.setComment(row[0]);
			set.addSegment(seg);
		}		
		return set;
	}
	
	/**
	 * Lists reference segments that overlap [start, end] as "p1%/p2% type comment;". p1 is the
	 * share of the query covered and p2 the share of the reference covered, both truncated. Query
	 * [100,200] against a copy-3 reference [150,400] gives "50%/20% Duplication …;".
	 */
	public String generateCommonComment(CNVSet common, String chrom, long start, long end) {
		if (!common.getChromosomes().contains(chrom)) return "No CNVs known for chromosome";
		StringBuffer sb=new StringBuffer();
		SortedSet<CNVSegment> segs=common.getSegments(chrom);
		for (CNVSegment seg:segs) {
			GenePositionInfo pos=seg.getPosition();
			// The early exit relies on the set being ordered by start: once a reference starts
			// past the query end, none after it can overlap.
			if (pos.getStart()>end) break;
			float[] ov=getOverlap(start,end,pos.getStart(),pos.getEnd());
			if (Float.isNaN(ov[0]) || ov[1]<=0) continue;
			// report this CNV			
			String type=seg.getCopyNumber()<2?"Deletion":"Duplication";
			int percent1=(int)(100*ov[0]);
			int percent2=(int)(100*ov[2]);
			sb.append(percent1+"%/"+percent2+"% "+type+" "+seg.getComment()+";");			
				
		}
		return sb.toString();
	}
	
	/**
	 * Merges replicate sets. A segment is dropped when another replicate has an overlapping
	 * segment with the same copy number that is longer, or of equal length at a lower list index;
	 * otherwise it is kept. For copy-0 segments [100,300] and [150,250], only [100,300] survives.
	 * Segments with no counterpart in other replicates are always kept. The list order comes from
	 * the incoming collection.
	 */
	public CNVSet combineReplicates(Collection<CNVSet> sets) {
		 AbstractList<CNVSet> setList=new  ArrayList<CNVSet>(sets);
		CNVSet outSet=new CNVSet();
		for (int i=0;i<setList.size();i++) {
			for (String chr:setList.get(i).getChromosomes()) {
				for (CNVSegment seg:setList.get(i).getSegments(chr)) {
					boolean matched=false;
					GenePositionInfo pos=seg.getPosition();
					for (int j=0;j<setList.size();j++) {
						if (i==j) continue;
						if (!setList.get(j).getChromosomes().contains(chr)) continue;
						for (CNVSegment otherSeg:setList.get(j).getSegments(chr)) {
							GenePositionInfo otherPos=otherSeg.getPosition();
							float[] ov=getOverlap(pos.getStart(), pos.getEnd(), otherPos.getStart(), otherPos.getEnd());
							if (seg.getCopyNumber()!=otherSeg.getCopyNumber()) continue;
							// ov[0] is NaN for disjoint or merely touching segments, so those
							// never match.
							if (!(ov[0]>0)) continue;
							if (seg.getLength()>otherSeg.getLength() ||
									(seg.getLength()==otherSeg.getLength() && i<j)  )
								continue;
							else {
								matched=true;
								break;
							}
						}
						if (matched) break;						
					}
					if (!matched)
						outSet.addSegment(seg);					
				}
			}			
		}
		return outSet;
	}
	
	/**
	 * For each copy-number class in {0,1,3}, where 3 takes every value from 3 up, loads an
	 * ILLUMINA2-layout file, collapses replicates and writes per-sample event counts, total length
	 * and SNPs. It then prints ESC and non-ESC averages.
	 */
	public void createTallies(String filename, String output, CompressionType comp) throws IOException {
		loadSampleInfo();
		TreeSet<String> chrs=new TreeSet<String>();
		BufferedWriter bw=OutputUtilities.openOutput(output);
		bw.write("Sample\tDescription\tCell type\tPassage\tEvent\tTotal events\tTotal length\tTotal SNPs\n");
		long ESCcount=0;
		long nonescCount=0;
		// The averages divide by the number of annotated samples of each type, not by the number
		// of rows written; cell type "-" is in neither group.
		for (String sample:sample2cellType.keySet()) {
			if (sample2cellType.get(sample).equals("ESC"))
				ESCcount++;
			else if (!sample2cellType.get(sample).equals("-"))
				nonescCount++;					
		}
		int[] copyNumberCounts = new int[] { 0,1,3 };
		for (int copyNumberCount:copyNumberCounts) {
			// A fresh map each pass keeps the copy-number classes apart.
			Map<String, CNVSet> segCNVs = new HashMap<String, CNVSet>();
			loadCNVs(CNVCaller.ILLUMINA2, new String[] { filename },
					segCNVs, chrs, copyNumberCount, copyNumberCounts);

			// After collapsing, keys are replicate ids, and the lookups below use them as sample
			// ids. A replicate id with no cell type makes the equals call below throw
			// NullPointerException.
			segCNVs = collapseReplicates(segCNVs, copyNumberCount);
			Map<String, Integer> totalSNPs = new HashMap<String, Integer>();
			Map<String, Integer> totalEvents = new HashMap<String, Integer>();
			Map<String, Long> totalLengths = new HashMap<String, Long>();
			int escTotalEvents=0;
			int nonescTotalEvents=0;
			long escTotalLength=0;
			long nonescTotalLength=0;
			for (String sample : segCNVs.keySet()) {
				totalSNPs.put(sample, 0);
				totalEvents.put(sample, 0);
				totalLengths.put(sample, new Long(0));
				
				for (String chr : segCNVs.get(sample).getChromosomes()) {
					for (CNVSegment seg : segCNVs.get(sample)
							.getSegments(chr)) {
						int snps = seg.getSnpCount();
						long length = seg.getLength();
						totalSNPs.put(sample, totalSNPs.get(sample)+snps);						
						totalEvents.put(sample, totalEvents.get(sample)+1);
						totalLengths.put(sample, totalLengths.get(sample)+length);
					}
				}
			}
			
			for (String sample : totalSNPs.keySet()) {
				bw.write(sample+"\t"+sample2desc.get(sample)+"\t" + sample2cellType.get(sample)+"\t"+sample2passage.get(sample)+"\t"+copyNumberCount+"\t"+totalEvents.get(sample)+"\t"+totalLengths.get(sample)+"\t"+totalSNPs.get(sample)+"\n");
				if (sample2cellType.get(sample).equals("ESC")) {
					escTotalEvents+=totalEvents.get(sample);
					escTotalLength+=totalLengths.get(sample);
					
				}
				else if (!sample2cellType.get(sample).equals("-")) {
					nonescTotalEvents+=totalEvents.get(sample);
					nonescTotalLength+=totalLengths.get(sample);
				}	
			}
			System.out.println(copyNumberCount+"\tESC average ("+ESCcount+")\tEvents"+"\t"+(float)escTotalEvents/ESCcount);
			System.out.println(copyNumberCount+"\tESC average ("+ESCcount+")\tLength"+"\t"+(float)escTotalLength/ESCcount);
			System.out.println(copyNumberCount+"\tNon-ESC average ("+nonescCount+")\tEvents"+"\t"+(float)nonescTotalEvents/nonescCount);
			System.out.println(copyNumberCount+"\tNon-ESC average ("+nonescCount+")\tLength"+"\t"+(float)nonescTotalLength/nonescCount);
			
			
		}	
		
		bw.close();
	}
	
	/**
	 * Runs the tally for five segment files, each to its own tallies file.
	 */
	public void createTallies() throws IOException {
		System.out.println("LOH:");
		createTallies(getRoot()+"genotypes/hsa/ES-LOH/081208_Homozygosity_Detector.segs.txt",getRoot()+"genotypes/hsa/ES-LOH/081208_Homozygosity_Detector.tallies.txt",CompressionType.UNCOMPRESSED);
		System.out.println("Penn Auto:");
		createTallies(getRoot()+"genotypes/hsa/ES-LOH/081208_PennCNV080626_minSNP10_auto.segs.txt",getRoot()+"genotypes/hsa/ES-LOH/081208_PennCNV080626_minSNP10_auto.tallies.txt",CompressionType.UNCOMPRESSED);
		System.out.println("Penn X:");
		createTallies(getRoot()+"genotypes/hsa/ES-LOH/081208_PennCNV080626_minSNP10_X.segs.txt",getRoot()+"genotypes/hsa/ES-LOH/081208_PennCNV080626_minSNP10_X.tallies.txt",CompressionType.UNCOMPRESSED);
		System.out.println("CNV Partition 35:");
		createTallies(getRoot()+"genotypes/hsa/ES-LOH/081208_cnvPartition1.0.2_35_T_T.segs.txt",getRoot()+"genotypes/hsa/ES-LOH/081208_cnvPartition1.0.2_35_T_T.tallies.txt",CompressionType.UNCOMPRESSED);
		System.out.println("CNV Partition 100:");
		createTallies(getRoot()+"genotypes/hsa/ES-LOH/081208_cnvPartition1.0.2_100_T_T.segs.txt",getRoot()+"genotypes/hsa/ES-LOH/081208_cnvPartition1.0.2_100_T_T.tallies.txt",CompressionType.UNCOMPRESSED);		

	}
	
	
	
	/**
	 * Cuts the name at its last "[" and trims what remains, so "S12 [rep2]" becomes "S12". Names
	 * without "[" are returned untouched, not trimmed.
	 */
	public String cleanSampleName(String name) {
		if (name.indexOf('[')==-1)
			return name;
		return (name.substring(0, name.lastIndexOf("["))).trim();
	}


	/**
	 * Reads a headerless table. The first 4 rows supply ES values from columns 0 and 2, and every
	 * row supplies non-ES values from columns 1 and 3 into arrays of 24. More than 24 rows throw,
	 * and fewer leave zeros that enter the averages and tests.
	 */
	public void analyzeKS(String filename) throws IOException {

		String[][] table=OutputUtilities.readStringTable(filename,false);
		double[] delES=new double[4];
		double[] delNES=new double[24];
		double[] dupES=new double[4];
		double[] dupNES=new double[24];
		for (int k=0;k<table.length;k++) {
			if (k<delES.length){
				delES[k]=Float.parseFloat(table[k][0]);
				dupES[k]=Float.parseFloat(table[k][2]);
			}
			delNES[k]=Float.parseFloat(table[k][1]);
			dupNES[k]=Float.parseFloat(table[k][3]);
		}
		System.out.println("Average del ES: "+VecCalc.average(delES));
		System.out.println("Average del NES: "+VecCalc.average(delNES));
		System.out.println("Average dup ES: "+VecCalc.average(dupES));
		System.out.println("Average dup NES: "+VecCalc.average(dupNES));

		KSAnalysis ks=new KSAnalysis();
		
		// The same KSAnalysis object is reused, so each p-value is read right after its own
		// computeKS.
		double maxDel=ks.computeKS(delES,delNES);
		double pDel=ks.getPValue();
		double wilcDel=computeWilcoxon(delES,delNES,3);
		double maxDup=ks.computeKS(dupES,dupNES);
		double pDup=ks.getPValue();
		double wilcDup=computeWilcoxon(dupES,dupNES,3);
		System.out.println("Deletion; difference   : "+maxDel+"; KS p="+pDel+"; Wilc. p="+wilcDel);
		System.out.println("Duplication; difference: "+maxDup+"; KS p="+pDup+"; Wilc. p="+wilcDup);
	}
	
	/**
	 * Pools both samples, ranks them, sums the first sample's ranks with 1 added to each, and
	 * passes the sum truncated to int. If calcRanks gives 0-based ascending ranks, {1,5} against
	 * {2,3} has ranks 0 and 3, so the sum is 1+4 = 5. Tied half ranks lose their .5 in the cast.
	 */
	public static double computeWilcoxon(double[] vec1, double[] vec2, int side) {
		double[] pooled=new double[vec1.length+vec2.length];
		for (int j=0;j<vec1.length;j++)
			pooled[j]=vec1[j];
		for (int j=0;j<vec2.length;j++)
			pooled[vec1.length+j]=vec2[j];
		float[] ranks=VecCalc.calcRanks(pooled);
		float rankSum=0;
		for (int i=0;i<vec1.length;i++) {
			rankSum+=ranks[i]+1;
		}
		return NonParamTests.wilcoxonRankSumTest(vec1.length+vec2.length, vec1.length, (int)rankSum, side);
	}
	
	/**
	 * Column 1 is the cell line, 2 the chromosome, 3 the start and 4 the end. Every segment gets
	 * the given copy number and a fixed SNP count of 10. Cell lines without a type are reported
	 * but still loaded.
	 */
	public Map<String, CNVSet> loadSimple0909Table(String filename, Set<String> allChrs, int copyNumber) throws IOException {

		String[][] table=OutputUtilities.readStringTable(filename,true);
		Map<String, CNVSet> cnvs=new HashMap<String, CNVSet>();
		for (String[] row:table) {
			String cellLine=row[1].trim();
			if (!sample2cellType.containsKey(cellLine))
				System.err.println(filename+" "+cellLine);
			if (!cnvs.containsKey(cellLine))
				cnvs.put(cellLine,new CNVSet());
			allChrs.add(row[2]);
			CNVSegment cnv=new CNVSegment(new GenePositionInfo(row[2].trim(),Long.parseLong(row[3]),Long.parseLong(row[4]),'+'),copyNumber,10);
			cnvs.get(cellLine).addSegment(cnv);
		}
		return cnvs;
	}
	
	/**
	 * Column 0's first word is the sample, 2–4 the position and 8 the copy number, parsed as a
	 * float and truncated ("3.7" gives 3). clipTo3 caps values above 3 at 3, and unifyDeletion
	 * turns 1 into 0. Every segment gets a fixed SNP count of 1000.
	 */
	public Map<String,CNVSet> loadBookmarks(String filename, boolean clipTo3, boolean unifyDeletion) throws IOException {
		Map<String,CNVSet> outMap=new HashMap<String,CNVSet>();		
		BufferedReader br=OutputUtilities.openInput(filename);
		String line=br.readLine();
		String[] toks=new String[9];
		while (true) {
			line=br.readLine();
			if (line==null) break;
			Strings.splitIntoBuffer(line,"\t",toks);
			String sample=toks[0].split(" ")[0];		
			int copyNumber=(int)Float.parseFloat(toks[8]);
			if (clipTo3 && copyNumber>3) copyNumber=3;
			if (unifyDeletion && copyNumber==1) copyNumber=0;
			
			if (!outMap.containsKey(sample))
				outMap.put(sample,new CNVSet());
			
			outMap.get(sample).addSegment(new CNVSegment(new GenePositionInfo(toks[2],Long.parseLong(toks[3]),Long.parseLong(toks[4]),'+'),copyNumber,1000));			
		}
		br.close();
		System.out.println("Finished loading CNV segments for "+outMap.size()+" samples");
		return outMap;
	}
	
	/**
	 * Maps each event label to a copy number: LOH 2, allelic imbalance and gains 3, homozygous or
	 * total loss 0, CN loss 1. Any other label throws. Overlaps inside a sample are resolved while
	 * loading and then merged again per chromosome.
	 */
	public Map<String,CNVSet> loadNexus(String filename, boolean unifyDeletions) throws IOException {
		Map<String,CNVSet> outMap=new HashMap<String,CNVSet>();		
		BufferedReader br=OutputUtilities.openInput(filename);
		String line=br.readLine();
		String[] toks=new String[9];
		while (true) {
			line=br.readLine();
			if (line==null) break;
			Strings.splitIntoBuffer(line,"\t",toks);
			String sample=toks[0].split(" ")[0];			
			if (!outMap.containsKey(sample))
				outMap.put(sample,new CNVSet());
			int event=0;
			if (toks[3].equals("LOH"))
				event=2;
			else if (toks[3].equals("Allelic Imbalance"))
				event=3;
			else if (toks[3].equals("CN Gain") || toks[3].equals("High Copy Gain"))
				event=3;
			else if (toks[3].equals("Homozygous Copy Loss") || toks[3].equals("Total Allelic Loss"))
				event=0;
			else if (toks[3].equals("CN Loss"))
				event=1;
			
			else throw new IllegalStateException("Unknown event type "+toks[3]);
			
			if (unifyDeletions && event==1) event=0;
			
			// Drops the first three characters and all commas, so "chr7:1,000-2,000" becomes
			// "7:1000-2000" before GenePositionInfo parses it.
			GenePositionInfo pos=new GenePositionInfo(toks[2].substring(3).replace(",",""),'+');
			CNVSegment seg=new CNVSegment(pos,event,Integer.parseInt(toks[6]));
			// getSegments returns null for a chromosome the sample does not have yet, and then the
			// overlap pass is skipped.
			if (outMap.get(sample).getSegments(pos.getChromosome())!=null)
				for (Iterator<CNVSegment> i=outMap.get(sample).getSegments(pos.getChromosome()).iterator();i.hasNext();) {
					CNVSegment oldSeg=i.next();
					if (seg.getPosition().getOverlap(oldSeg.getPosition())>0) {
						int secondCopyNumber=seg.getCopyNumber();
						// For each overlapping earlier segment: with the same copy number the old
						// one widens to cover both, while the new one is still added below. A new
						// LOH or allelic-imbalance segment leaves the old one alone. An old LOH,
						// or an old gain met by a loss, is removed. Any other pairing throws.
						if (seg.getCopyNumber()==oldSeg.getCopyNumber())
							oldSeg.setPosition(new GenePositionInfo(pos.getChromosome(),Math.min(pos.getStart(),oldSeg.getPosition().getStart()),Math.max(pos.getEnd(), oldSeg.getPosition().getEnd()),'+'));
						else if (seg.getCopyNumber()==2 || toks[3].equals("Allelic Imbalance"))
							continue;
						else if (oldSeg.getCopyNumber() ==2 || (oldSeg.getCopyNumber()==3 && seg.getCopyNumber()<2))
							i.remove();
						else throw new IllegalStateException(sample+" Different copy numbers for "+seg.getPosition()+" "+oldSeg.getPosition()+" "+seg.getCopyNumber()+" and "+oldSeg.getCopyNumber());
					}
				}
			outMap.get(sample).addSegment(seg);			
		}
		br.close();
		for (String sample:outMap.keySet()) {
			CNVSet set=outMap.get(sample);
			for (String chr:set.getChromosomes()) {
				 AbstractList<CNVSegment> segList=new  ArrayList<CNVSegment>(set.getSegments(chr));
				 AbstractList<CNVSegment> toDelete=new  ArrayList<CNVSegment>();
				// After loading, each segment that overlaps an earlier one with the same copy
				// number widens that earlier one in place and is deleted, so the survivor covers
				// both.
				for (int i=0;i<segList.size();i++) {
					CNVSegment seg1=segList.get(i);
					for (int j=0;j<i;j++) {
						CNVSegment seg2=segList.get(j);
						if (seg1.getCopyNumber()==seg2.getCopyNumber() &&
						seg1.getPosition().getOverlap(seg2.getPosition())!=0) {
							segList.get(j).getPosition().setStart(Math.min(seg1.getPosition().getStart(), seg2.getPosition().getStart()));
							segList.get(j).getPosition().setEnd(Math.max(seg1.getPosition().getEnd(), seg2.getPosition().getEnd()));
							toDelete.add(segList.get(i));
							break;						
						}
					}					
				}
				set.getSegments(chr).removeAll(toDelete);			
			}
		}
		
		
		
		System.out.println("Finished loading Nexus segments for "+outMap.size()+" samples");
		return outMap;
	}
	
	/**
	 * Keeps rows where columns 6 and 7 sum to at least 2. "gain" becomes copy number 3, "loss" 0,
	 * and any other type adds both, so totalLoaded counts rows, not segments. Only copy numbers 0
	 * and 3 ever appear in this set.
	 */
	public CNVSet loadConrad2010Discovery() throws IOException {
		CNVSet conradDiscovery=new CNVSet();
		int totalLoaded=0;
		for (String[] row:OutputUtilities.readStringTable(getRoot()+"genotypes/hsa/ES-LOH/conradSuppTable1.txt",true)) {
			if (Integer.parseInt(row[6])+Integer.parseInt(row[7])>=2) {
				if (row[4].equals("gain")) {
					conradDiscovery.addSegment(new CNVSegment(new GenePositionInfo(row[1],Long.parseLong(row[2]),Long.parseLong(row[3]),'+'),3,0));
				} else if (row[4].equals("loss")) {
					conradDiscovery.addSegment(new CNVSegment(new GenePositionInfo(row[1],Long.parseLong(row[2]),Long.parseLong(row[3]),'+'),0,0));
				} else {
					conradDiscovery.addSegment(new CNVSegment(new GenePositionInfo(row[1],Long.parseLong(row[2]),Long.parseLong(row[3]),'+'),0,0));
					conradDiscovery.addSegment(new CNVSegment(new GenePositionInfo(row[1],Long.parseLong(row[2]),Long.parseLong(row[3]),'+'),3,0));					
				}
				totalLoaded++;
			}				
		}
		System.out.println("Finished loading "+totalLoaded+" CNVs from Conrad et al.");
		
		
		return conradDiscovery;
	}
	
	/**
	 * Writes every segment with the first reference segment in the same direction that covers at
	 * least 20% of it and of which it covers at least 20%. An overlap of 200 bases between lengths
	 * 1000 and 4200 gives 0.2 and about 0.048, so that pair does not match.
	 */
	public void annotateWithConrad(Map<String,CNVSet> cnvs, String outFile) throws IOException {
		BufferedWriter bw=OutputUtilities.openOutput(outFile);
		
		CNVSet conradDiscovery=loadConrad2010Discovery();
		bw.write("SampleID\tChr\tStart\tEnd\tSize\tValue\tCNV Confidence\tOverlaps common CNV?\tCommon CNV (Position|Copy number)\tFraction of our CNV\tFraction of common CNV\n");
		
		int totalTested=0;
		int totalRemoved=0;
		for (String sample:cnvs.keySet()) {
			 CNVSet cnvSet=cnvs.get(sample);
			 for (String chr:cnvSet.getChromosomes()) {
				 for (Iterator<CNVSegment> i=cnvSet.getSegments(chr).iterator();i.hasNext();) {
					 CNVSegment seg=i.next();
					 totalTested++;
					 
					 boolean overlapsConrad=false;
					 float myFrac=Float.NaN;
					 float segFrac=Float.NaN;
					 CNVSegment oConSeg=null;
					 if (conradDiscovery.getChromosomes().contains(chr)) {
						 for (CNVSegment conSeg:conradDiscovery.getSegments(chr)) {
							 // Segments at copy number 2 skip both gains and losses, and the
							 // reference holds only 0 and 3, so they never match.
							 if ((seg.getCopyNumber()<=2 && conSeg.getCopyNumber()>2) || 
						 (seg.getCopyNumber()>=2 && conSeg.getCopyNumber()<2))
						 continue;
							 long ov=seg.getPosition().getOverlap(conSeg.getPosition());
							 if (ov==0) continue;
							 myFrac=(float)ov/seg.getLength();
							 if (myFrac<.2f) continue;
							 segFrac=(float)ov/conSeg.getLength();						
							 if (segFrac<.2) continue;
							 overlapsConrad=true;
							 oConSeg=conSeg;
							 break;
						 }
					 }
					 // The original copy number and the confidence are what loadTableS1A sets;
					 // other loaders here do not set them.
					 bw.write(sample+"\t"+chr+"\t"+seg.getPosition().getStart()+"\t"+seg.getPosition().getEnd()+"\t"+seg.getPosition().getLength()+"\t"+seg.getOriginalCopyNumber()+"\t"+seg.getConfidence());
					 if (overlapsConrad) {
						 bw.write("\tYes\t"+oConSeg+"\t"+(100*myFrac)+"%\t"+(100*segFrac)+"%\n");
					 } else {
						 bw.write("\tNo\t\t\t\n");
					 }
						 
				 }
			 }
		}
		bw.close();
		System.out.println("Using Conrad 2010 data removed "+totalRemoved+"/"+totalTested);

	}
	
	/**
	 * Removes from each sample every segment that passes the same 20%/20% same-direction test used
	 * by the annotation method above.
	 */
	public void filterWithConrad(Map<String,CNVSet> cnvs) throws IOException {
		
		CNVSet conradDiscovery=loadConrad2010Discovery();
		
		int totalTested=0;
		int totalRemoved=0;
		for (String sample:cnvs.keySet()) {
			 CNVSet cnvSet=cnvs.get(sample);
			 for (String chr:cnvSet.getChromosomes()) {
				 // Chromosomes absent from the reference are skipped entirely, so their segments
				 // are neither tested nor counted in totalTested.
				 if (!conradDiscovery.getChromosomes().contains(chr)) continue;
				 for (Iterator<CNVSegment> i=cnvSet.getSegments(chr).iterator();i.hasNext();) {
					 CNVSegment seg=i.next();
					 totalTested++;
					 for (CNVSegment conSeg:conradDiscovery.getSegments(chr)) {
						 if ((seg.getCopyNumber()<=2 && conSeg.getCopyNumber()>2) || 
								 (seg.getCopyNumber()>=2 && conSeg.getCopyNumber()<2))
								 continue;
						 long ov=seg.getPosition().getOverlap(conSeg.getPosition());
						 if (ov==0) continue;
						 float myFrac=(float)ov/seg.getLength();
						 if (myFrac<.2f) continue;
						 float segFrac=(float)ov/conSeg.getLength();						
						 if (segFrac<.2) continue;
						 // sufficiently overlapping a known CNV of the same direction
						 i.remove();
						 totalRemoved++;
						 break;						 
					 }
				 }
			 }
		}
		System.out.println("Using Conrad 2010 data removed "+totalRemoved+"/"+totalTested);
		
	}
	
	/**
	 * For samples listed in samplesForCalcs that have a cell type, counts per sample the segments
	 * above copy 2, at 1 and at 0. Copy 2 is left out of every count. Sizes are pooled across
	 * samples. Groups are HESC, HIPSC (case-insensitive) and all others, and each file gets these
	 * three as columns in that order, which is the order computeTallies(String) reads.
	 */
	public void generateTallies(Map<String,CNVSet> cnvs) throws IOException {
		 AbstractList<Integer> esDups=new ArrayList<Integer>();
		 AbstractList<Integer> ipscDups=new ArrayList<Integer>();
		 AbstractList<Integer> nonDups=new ArrayList<Integer>();
		 
		 AbstractList<Integer> esDels=new ArrayList<Integer>();
		 AbstractList<Integer> ipscDels=new ArrayList<Integer>();
		 AbstractList<Integer> nonDels=new ArrayList<Integer>();
		 
		 AbstractList<Integer> esDel1s=new ArrayList<Integer>();
		 AbstractList<Integer> ipscDel1s=new ArrayList<Integer>();
		 AbstractList<Integer> nonDel1s=new ArrayList<Integer>();

		 AbstractList<Integer> esAll=new ArrayList<Integer>();
		 AbstractList<Integer> ipscAll=new ArrayList<Integer>();
		 AbstractList<Integer> nonAll=new ArrayList<Integer>();

		 AbstractList<Long> esDupSizes=new ArrayList<Long>();
		 AbstractList<Long> ipscDupSizes=new ArrayList<Long>();
		 AbstractList<Long> nonDupSizes=new ArrayList<Long>();
		 
		 AbstractList<Long> esDelSizes=new ArrayList<Long>();
		 AbstractList<Long> ipscDelSizes=new ArrayList<Long>();
		 AbstractList<Long> nonDelSizes=new ArrayList<Long>();
		 
		 AbstractList<Long> esDel1Sizes=new ArrayList<Long>();
		 AbstractList<Long> ipscDel1Sizes=new ArrayList<Long>();
		 AbstractList<Long> nonDel1Sizes=new ArrayList<Long>(); 
		 
		 Set<String> samplesForCalcs=new HashSet<String>(OutputUtilities.readIds(getRoot()+"genotypes/hsa/ES-LOH/0910/samplesForCalcs.txt"));
		for (String sample:cnvs.keySet()) {
			if (!samplesForCalcs.contains(sample)) continue;
			String type=sample2cellType.get(sample);
			if (type==null) {
				System.err.println(type);
				continue;
			}
			int dups=0;
			int dels=0;
			int del1s=0;
			 AbstractList<Long> dupSizes=new  ArrayList<Long>();
			 AbstractList<Long> delSizes=new  ArrayList<Long>();
			 AbstractList<Long> del1Sizes=new  ArrayList<Long>();
			for (Set<CNVSegment> set:cnvs.get(sample).getSegments().values()) {
				for (CNVSegment seg:set) {
					if (seg.getCopyNumber()>2) {
						dups++;
						dupSizes.add(seg.getPosition().getLength());
					} else if (seg.getCopyNumber()==1) {
						del1s++;
						del1Sizes.add(seg.getPosition().getLength());
					} else if (seg.getCopyNumber()==0) {
						dels++;
						delSizes.add(seg.getPosition().getLength());
					} 
				}
			}
			
			int totEvents=dups+dels+del1s;
			
			if (type.equalsIgnoreCase("HESC")) {
				esDups.add(dups);
				esDels.add(dels);
				esDel1s.add(del1s);
				
				esDupSizes.addAll(dupSizes);
				esDelSizes.addAll(delSizes);
				esDel1Sizes.addAll(del1Sizes);
				
				esAll.add(totEvents);
								
			} else if (type.equalsIgnoreCase("HIPSC")) {
				ipscDups.add(dups);
				ipscDels.add(dels);
				ipscDel1s.add(del1s);
				
				ipscDupSizes.addAll(dupSizes);
				ipscDelSizes.addAll(delSizes);
				ipscDel1Sizes.addAll(del1Sizes);
				
				ipscAll.add(totEvents);
				
				
			} else {
				nonDups.add(dups);
				nonDels.add(dels);
				nonDel1s.add(del1s);
				
				nonDupSizes.addAll(dupSizes);
				nonDelSizes.addAll(delSizes);
				nonDel1Sizes.addAll(del1Sizes);
				
				nonAll.add(totEvents);				
			}								
		}
		// Counts and sizes are sorted within each group before they are written.
		Collections.sort(esDels);
		Collections.sort(esDel1s);
		Collections.sort(esDups);
		Collections.sort(ipscDels);
		Collections.sort(ipscDel1s);
		Collections.sort(ipscDups);
		Collections.sort(nonDels);
		Collections.sort(nonDel1s);
		Collections.sort(nonDups);
		Collections.sort(esDelSizes);
		Collections.sort(esDel1Sizes);
		Collections.sort(esDupSizes);
		Collections.sort(ipscDelSizes);
		Collections.sort(ipscDel1Sizes);
		Collections.sort(ipscDupSizes);
		Collections.sort(nonDelSizes);
		Collections.sort(nonDel1Sizes);
		Collections.sort(nonDupSizes);
		
		
		
		 AbstractList<AbstractList<? extends Number>>  delLists=new  ArrayList<AbstractList<? extends Number>>(Arrays.asList(esDels,ipscDels,nonDels));
		OutputUtilities.writeDistribs(delLists,"Z:\\researcher\\cnv\\copy0number_new.txt");
		 AbstractList<AbstractList<? extends Number>>  delSizeLists=new  ArrayList<AbstractList<? extends Number>>(Arrays.asList(esDelSizes,ipscDelSizes,nonDelSizes));
		OutputUtilities.writeDistribs(delSizeLists,"Z:\\researcher\\cnv\\copy0size_new.txt");
		
		 AbstractList<AbstractList<? extends Number>>  del1Lists=new  ArrayList<AbstractList<? extends Number>>(Arrays.asList(esDel1s,ipscDel1s,nonDel1s));
		OutputUtilities.writeDistribs(del1Lists,"Z:\\researcher\\cnv\\copy1number_new.txt");
		 AbstractList<AbstractList<? extends Number>>  del1SizeLists=new  ArrayList<AbstractList<? extends Number>>(Arrays.asList(esDel1Sizes,ipscDel1Sizes,nonDel1Sizes));
		OutputUtilities.writeDistribs(del1SizeLists,"Z:\\researcher\\cnv\\copy1size_new.txt");

		 AbstractList<AbstractList<? extends Number>>  dupLists=new  ArrayList<AbstractList<? extends Number>>(Arrays.asList(esDups,ipscDups,nonDups));
		OutputUtilities.writeDistribs(dupLists,"Z:\\researcher\\cnv\\copy3number_new.txt");
		 AbstractList<AbstractList<? extends Number>>  dupSizeLists=new  ArrayList<AbstractList<? extends Number>>(Arrays.asList(esDupSizes,ipscDupSizes,nonDupSizes));
		OutputUtilities.writeDistribs(dupSizeLists,"Z:\\researcher\\cnv\\copy3size_new.txt");
		
		 AbstractList<AbstractList<? extends Number>>  allLists=new  ArrayList<AbstractList<? extends Number>>(Arrays.asList(esAll,ipscAll,nonAll));
		OutputUtilities.writeDistribs(allLists,"Z:\\researcher\\cnv\\jointnumber_new.txt");
		
	}

	/**
	 * Removes segments whose chromosome is exactly "X" or "Y"; names such as "chrX" stay.
	 */
	public void filterXY(Map<String,CNVSet> cnvs) throws IOException {
		int totalTested=0;
		int totalRemoved=0;
		for (String sample:cnvs.keySet()) {
			 CNVSet cnvSet=cnvs.get(sample);
			 for (String chr:cnvSet.getChromosomes()) {
				 for (Iterator<CNVSegment> i=cnvSet.getSegments(chr).iterator();i.hasNext();) {
					 CNVSegment seg=i.next();
					 totalTested++;
					 if (seg.getPosition().getChromosome().equals("X") || seg.getPosition().getChromosome().equals("Y")) {
						 i.remove();
						 totalRemoved++;
					 }
				 }
			 }
		}
		System.out.println("Removed because X/Y "+totalRemoved+"/"+totalTested);

	}
	
	
	/**
	 * Column 0's first word is the sample, 1–3 the chromosome, start and end, 5 the copy number
	 * (float truncated) and 6 the confidence (its first word). The copy number read is kept as the
	 * original before any clipping or unifying, so the annotation output can print it.
	 */
	public Map<String,CNVSet> loadTableS1A(String filename, boolean clipTo3, boolean unifyDeletion) throws IOException {
		Map<String,CNVSet> outMap=new HashMap<String,CNVSet>();		
		BufferedReader br=OutputUtilities.openInput(filename);
		String line=br.readLine();
		String[] toks=new String[9];
		while (true) {
			line=br.readLine();
			if (line==null) break;
			Strings.splitIntoBuffer(line,"\t",toks);
			String sample=toks[0].split(" ")[0];		
			int origCopyNumber=(int)Float.parseFloat(toks[5]);
			int copyNumber=origCopyNumber;
			if (clipTo3 && copyNumber>3) copyNumber=3;
			if (unifyDeletion && copyNumber==1) copyNumber=0;
			
			if (!outMap.containsKey(sample))
				outMap.put(sample,new CNVSet());
			
			CNVSegment seg= new CNVSegment(new GenePositionInfo(toks[1],Long.parseLong(toks[2]),Long.parseLong(toks[3]),'+'),copyNumber,1000);			
			
			String strConf=toks[6].trim().split(" ")[0];
			seg.setConfidence(Float.parseFloat(strConf));
			seg.setOriginalCopyNumber(origCopyNumber);
			outMap.get(sample).addSegment(seg);			
		}
		br.close();
		System.out.println("Finished loading CNV segments for "+outMap.size()+" samples");
		return outMap;
	}

	
	/**
	 * Fills the sample maps from the sample table, builds one single-sample group per listed
	 * sample, then loads the segment table with values above 3 clipped, drops reference-matching
	 * and X/Y segments, and writes the distribution files.
	 */
	public void load2010() throws IOException {
		domain=loadHSADomain(species);
		known2gene=TranslationUtilities.loadMapping(getRoot()+"annotation/hsa/UCSC/UCSC_hg17_Known2Gene.txt.gz",CompressionType.GZIP);
		String[][] sampleTable=OutputUtilities.readStringTable("Z:\\researcher\\cnv\\20100824_Table of samples3.txt",true);
		int singletons=0;
		for (String[] row:sampleTable) {
			sample2cellType.put(row[0],row[1]);
			sample2passage.put(row[0],row[5]);
			sample2desc.put(row[0],row[7]);
			sample2rep.put(row[0],row[8]);					
		}

		Set<String> reducedSamples=new HashSet<String>(OutputUtilities.readIds(getRoot()+"genotypes/hsa/ES-LOH/20101009_final list for group analysis.txt"));
		RelatedSampleCollections rsc=new RelatedSampleCollections();
		for (String[] row:sampleTable) {
			if (!reducedSamples.contains(row[0])) continue;			
			RelatedSamples rs=new RelatedSamples();
			rs.samples.add(row[0]);
			// The group's passage is taken from the description map, which this table fills from
			// column 7.
			rs.cellPassage=sample2desc.get(row[0]);
			rs.cellType=sample2cellType.get(row[0]);
			rsc.list.add(rs);
			rsc.map.put(row[0],rs);
			singletons++;			
		}

		Map<String,CNVSet> cnvPart=loadTableS1A(getRoot()+"genotypes/hsa/ES-LOH/TableS2A_R2.txt",true,false);
		filterWithConrad(cnvPart);
		filterXY(cnvPart);
		generateTallies(cnvPart);
	}
	
	/**
	 * Reads back the files written by generateTallies and prints averages and tests for each.
	 */
	public void computeTallies() throws IOException {
		
		System.out.println("-*-*-*-*-* 0 copy # of CNVs");
		computeTallies("Z:\\researcher\\cnv\\copy0number_new.txt");
		System.out.println("-*-*-*-*-* 1 copy # of CNVs");
		computeTallies("Z:\\researcher\\cnv\\copy1number_new.txt");
		System.out.println("-*-*-*-*-* 3 copy # of CNVs");
		computeTallies("Z:\\researcher\\cnv\\copy3number_new.txt");
		System.out.println("-*-*-*-*-* overall # of CNVs");
		computeTallies("Z:\\researcher\\cnv\\jointnumber_new.txt");
		
		System.out.println("-*-*-*-*-* 0 copy CNV size");
		computeTallies("Z:\\researcher\\cnv\\copy0size_new.txt");
		System.out.println("-*-*-*-*-* 1 copy CNV size");
		computeTallies("Z:\\researcher\\cnv\\copy1size_new.txt");
		System.out.println("-*-*-*-*-* 3 copy CNV size");
		computeTallies("Z:\\researcher\\cnv\\copy3size_new.txt");
		
	}
	
	/**
	 * Columns 0, 1 and 2 are ES, iPSC and non-pluripotent values. Ragged rows and empty cells are
	 * skipped, so the groups can have different sizes.
	 */
	public void computeTallies(String filename) throws IOException {
		String[][] table=OutputUtilities.readStringTable(filename,false);
		 AbstractList<Integer> countsES=new  ArrayList<Integer>();
		 AbstractList<Integer> countsIPSC=new  ArrayList<Integer>();
		 AbstractList<Integer> countsNonPluri=new  ArrayList<Integer>();
		for (int k=0;k<table.length;k++) {
			if (table[k].length>0 && !table[k][0].equals("")) 
				countsES.add(Integer.parseInt(table[k][0]));
			if (table[k].length>1 && !table[k][1].equals(""))
				countsIPSC.add(Integer.parseInt(table[k][1]));
			if (table[k].length>2 && !table[k][2].equals(""))
				countsNonPluri.add(Integer.parseInt(table[k][2]));
		}
		System.out.println("Average ES ("+countsES.size()+" samples): "+String.format("%2.2f", VecCalc.average(ListCalc.getFloatArr(countsES))));
		System.out.println("Average IPSC ("+countsIPSC.size()+" samples): "+String.format("%2.2f", VecCalc.average(ListCalc.getFloatArr(countsIPSC))));
		System.out.println("Average Non-pluri ("+countsNonPluri.size()+" samples): "+String.format("%2.2f", VecCalc.average(ListCalc.getFloatArr(countsNonPluri))));

		KSAnalysis ks=new KSAnalysis();
		
		double wilcES=computeWilcoxon(ListCalc.getDoubleArr(countsES),ListCalc.getDoubleArr(countsNonPluri),3);
		double wilcIPSC=computeWilcoxon(ListCalc.getDoubleArr(countsIPSC),ListCalc.getDoubleArr(countsNonPluri),3);
		// p-values below 0.001 are printed in scientific notation, others with three decimals.
		if (wilcES<.001) {
			System.out.println("ES vs. non-pluri; difference Wilc. p="+String.format("%3.3e", wilcES));
		} else {
			System.out.println("ES vs. non-pluri; difference Wilc. p="+String.format("%3.3f", wilcES));			
		}
		if (wilcIPSC<.001) {
			System.out.println("IPSC vs. non-pluri; difference Wilc. p="+String.format("%3.3e", wilcIPSC));
		} else {
			System.out.println("IPSC vs. non-pluri; difference Wilc. p="+String.format("%3.3f", wilcIPSC));			
		}
		
	}
	
	
	/**
	 * Groups rows with the same copy number (column 0) and chromosome (column 1) when the new
	 * row's start is within 1000 of a member's end, or its end within 1000 of a member's start.
	 * [5000,9000] and [9500,12000] join one cluster, while [5200,8800] inside [5000,9000] stays
	 * separate. A row joins the first matching cluster in creation order.
	 */
	public void collapseSimilar(String filename, String outFile) throws IOException {
		String[][] table=OutputUtilities.readStringTable(getRoot()+"genotypes/hsa/ES-LOH/0910/"+filename,true);
		// Taken right after the read so the output keeps the input's header line.
		String header=OutputUtilities.getLatestTableHeader();
		
		
		 AbstractList< AbstractList<String[]>> clusters=new  ArrayList< AbstractList<String[]>>();
		for (String[] row:table) {
			String cnv=row[0];
			String chr=row[1];
			long start=Long.parseLong(row[2]);
			long end=Long.parseLong(row[3]);
			
			boolean newCluster=true;
			
			for (AbstractList<String[]> prevCluster:clusters) {
				if (prevCluster.get(0)[0].equals(cnv) && prevCluster.get(0)[1].equals(chr)) {
					for (String[] cRow:prevCluster) {
						long cStart=Long.parseLong(cRow[2]);
						long cEnd=Long.parseLong(cRow[3]);
						if (Math.abs(start-cEnd)<1000 ||
							Math.abs(end-cStart)<1000) {
							newCluster=false;
							prevCluster.add(row);
							break;
						}
					}					
					if (!newCluster) 
						break;
				}
			}			
			if (newCluster) {
				 AbstractList<String[]> cluster=new  ArrayList<String[]>();
				cluster.add(row);
				clusters.add(cluster);				
			}		
		}
		BufferedWriter bw=OutputUtilities.openOutput(getRoot()+"genotypes/hsa/ES-LOH/0910/"+outFile);
		bw.write(header+"\n");
		
		System.out.println("Collapsed "+table.length+" into "+clusters.size()+" clusters");
		// write the most frequent row of each cluster
		for (AbstractList<String[]> cluster:clusters) {
			// Writes each cluster's row with the largest column-5 value; the >= hands ties to the
			// later row.
			float max=0;
			int best=-1;
			for (int k=0;k<cluster.size();k++) {
				float occur=Float.parseFloat(cluster.get(k)[5]);
				if (occur>=max) {
					best=k;
					max=occur;
					
				}
			}
			
			bw.write(cluster.get(best)[0]);
			for (int k=1;k<cluster.get(best).length;k++) {
				bw.write("\t"+cluster.get(best)[k]);
			}
			bw.write("\n");
		}
		bw.close();
		
	}
	
	/**
	 * Collapses each common region's samples into groups via a mapping file: sample to group in
	 * the default columns, group to type in columns 2 and 3. It then counts ES, iPSC and other
	 * groups and appends Fisher tests against the group totals.
	 */
	public void recomputePVals() throws IOException {
		Map<String,String> map2group=TranslationUtilities.loadMapping(getRoot()+"genotypes/hsa/ES-LOH/0910/collapsingMapping_v3.txt");
		Map<String,String> group2type=TranslationUtilities.loadMapping(getRoot()+"genotypes/hsa/ES-LOH/0910/collapsingMapping_v3.txt","\t",2,3);
		int totalES=0;
		int totalIPSC=0;
		int totalNon=0;
		for (String group:group2type.keySet()) {
			if (group2type.get(group).equalsIgnoreCase("hESC"))
				totalES++;
			else if (group2type.get(group).equalsIgnoreCase("hiPSC"))
				totalIPSC++;
			else totalNon++;
		}
		// Only reports; it depends on sample2cellType having been filled earlier and does nothing
		// when it is empty.
		for (String sample:sample2cellType.keySet()) {
			if (!map2group.containsKey(sample)) {
				System.err.println("No info for "+sample);
			}
		}
		BufferedWriter bw=OutputUtilities.openOutput(getRoot()+"genotypes/hsa/ES-LOH/0910/common.collapsed.txt");
		for (String[] row:OutputUtilities.readStringTable(getRoot()+"genotypes/hsa/ES-LOH/0910/common.txt",true)) {
			// Rows with fewer than 25 columns have no sample list and are skipped.
			if (row.length<25) continue;
			
			String[] sampNames=row[24].split(" ");
			Set<String> groups=new  HashSet<String>();	
			for (String sample:sampNames) {
				// Each entry looks like "name(n)", so the id is the part before "(". Unmapped ids
				// stand as their own group.
				sample=sample.split("\\(")[0];
				if (!map2group.containsKey(sample))
					groups.add(sample);
				else groups.add(map2group.get(sample));				
			}
			
			int countES=0;
			int countIPSC=0;
			int countNon=0;
			
			for (String group:groups) {
				String type=null;
				// A group missing from both the mapping and sample2cellType gives null here, and
				// the comparison below throws NullPointerException.
				if (group2type.containsKey(group))
					type=group2type.get(group);
				else type=sample2cellType.get(group);
	
				if (type.equalsIgnoreCase("hESC")) {
					countES++;
				} else if (type.equalsIgnoreCase("hiPSC")) {
					countIPSC++;
				} else countNon++;
			}
			
			bw.write(row[0]);
			for (int k=1;k<row.length;k++)
				bw.write("\t"+row[k]);
			
			// Pads rows to 26 columns so the appended fields always start in the same column.
			if (row.length<26)
				bw.write("\t");
			
			bw.write("\t"+groups);
			bw.write("\t"+countES+"\t"+countIPSC+"\t"+countNon);
			
			double fisherES=StatUtils.fisherExactTest(countES,countNon,totalES-countES,totalNon-countNon,2);	
			double fisherIPSC=StatUtils.fisherExactTest(countIPSC,countNon,totalIPSC-countIPSC,totalNon-countNon,2);
			double fisherPluri=StatUtils.fisherExactTest(countES+countIPSC,countNon,totalES+totalIPSC-countES-countIPSC,totalNon-countNon,2);
			
			bw.write("\t"+fisherES+"\t"+fisherIPSC+"\t"+fisherPluri);
			bw.write("\n");
			
		}
		bw.close();
	}
	
	
	/**
	 * load2010 writes the distribution files that computeTallies then reads, so the two must run
	 * in this order.
	 */
	public static final void main(String[] argv) throws IOException {
		LOHAnalysis script=new LOHAnalysis();
		script.load2010();
		script.computeTallies();
	}	

	/**
	 * Samples treated as one unit in extractCommonCNVs; cellType and cellPassage come from the
	 * first annotated member.
	 */
	class RelatedSamples {
		String cellType="";
		String cellPassage="";
		 AbstractList<String> samples=new ArrayList<String>();
	}
	
	/**
	 * list keeps groups in file order, and map points each sample id to its group. Both are filled
	 * by the file constructor or directly, as load2010 does.
	 */
	class RelatedSampleCollections {
		 AbstractList<RelatedSamples> list=new  ArrayList<RelatedSamples>();
		Map<String, RelatedSamples> map=new HashMap<String, RelatedSamples>();
		public RelatedSampleCollections(){
			
		}
		/**
		 * Consecutive non-blank rows form a group, and a blank first column closes it: rows A, B,
		 * blank, C give {A,B} and {C}. As an inner class it reads the outer sample maps, so those
		 * must be filled first.
		 */
		public RelatedSampleCollections(String filename) throws IOException {
			String[][] table=OutputUtilities.readStringTable(filename,true);
			RelatedSamples curSamples=new RelatedSamples();
			for (int i=0;i<table.length;i++) {
				// A blank row with an empty current group just starts over, so consecutive blank
				// rows add no empty group.
				if (table[i].length==0 || table[i][0].trim().equals("")) {
					if (!curSamples.samples.isEmpty())
						list.add(curSamples);
					curSamples=new RelatedSamples();
					continue;
				}				
				String id=table[i][0].trim();
				curSamples.samples.add(id);				
				// Once a group has a real type, every later member must share it or this throws.
				// An unknown first member sets the type "-", which lets the next known member set
				// the real type.
				if (!curSamples.cellType.equals("") && !curSamples.cellType.equals("-")) {
					if (!curSamples.cellType.equals(sample2cellType.get(id)))
						throw new IllegalStateException("Inconsistent cell type for "+id+"("+sample2cellType.get(id)+") and "+curSamples.cellType);
				}
				else {
					if (sample2cellType.get(id)==null) {
						System.err.println("Unknown sample "+id);
						curSamples.cellType="-";
					}
					else {
						curSamples.cellType=sample2cellType.get(id);
						curSamples.cellPassage=sample2desc.get(id);
					}
				}
				map.put(id,curSamples);
			}
			
			if (!curSamples.samples.isEmpty())
				list.add(curSamples);
			System.out.println("Finished reading "+list.size()+" sets containing "+map.size()+" samples");
			
		}
	}
}
