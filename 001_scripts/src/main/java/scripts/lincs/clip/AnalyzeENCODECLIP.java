/*
 * Runs command-line analyses of CLIP peak sets, stored as bigBed narrowPeak files, against
 * transcript annotations loaded as LocatedGeneDb objects, and writes tab-separated tables, FASTA
 * files or printed command lines. main picks one method from the first argument. Most methods read
 * a metadata table whose column 0 holds each peak file's base name, then look up other columns by
 * header name, so OutputUtilities.getLatestTableHeader must be called right after that table's
 * readStringTable. Peaks are loaded through loadNarrowPeak, which filters them and stores
 * enrichment and significance as the string properties "Enrichment" and "Significance". Later
 * steps parse those strings back with Double.parseDouble, so peak databases built any other way
 * must set them too.
 */
package scripts.lincs.clip;

import edu.mitetix.compbio.geneorder.GenePositionInfo;
import edu.mitetix.compbio.math.ListCalc;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.sequence.BasicSequence;
import edu.mitetix.compbio.sequence.BasicSequenceContainer;
import org.biojava.nbio.genome.parsers.twobit.TwoBitParser;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.OutputUtilities.CompressionType;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

import org.broad.igv.bbfile.BBFileReader;
import org.broad.igv.bbfile.BedData;
import org.broad.igv.bbfile.BigBedIterator;

import scripts.ScriptBase;
import scripts.lincs.LincUtils;

/**
 * The class has no fields, so each method depends only on its arguments and on the files it opens.
 */
public class AnalyzeENCODECLIP extends ScriptBase {
	
	/**
	 * Counts every k-mer of length mer in each FASTA file and writes one row per k-mer. Each row
	 * holds, per file, the raw count and its share of that file's valid windows. Files after the
	 * first also get a log2 ratio against the first file's share. Example: a k-mer seen 3 times
	 * among 1000 windows in file 0 and 8 times among 2000 in file 1 gives 0.004 for file 1 against
	 * a base of (3+1)/1000 = 0.004, so the ratio is 0.
	 */
	public void compareSimpleMotifs(String[] faFiles,int mer,String outFile) throws IOException
	{
		BasicSequenceContainer[] seqs=new BasicSequenceContainer[faFiles.length];
		for(int faInd=0;faInd<faFiles.length;faInd++)
			seqs[faInd]=BasicSequenceContainer.fromFASTA(faFiles[faInd], faFiles[faInd].endsWith(".gz") ? OutputUtilities.CompressionType.GZIP : OutputUtilities.CompressionType.UNCOMPRESSED);
		Map<String,int[]> rawCounts=new TreeMap<String,int[]>();
		int[] totalCounts=new int[faFiles.length];
		for(int faInd=0;faInd<faFiles.length;faInd++)
		  for(BasicSequence seq : seqs[faInd].getSequences())
		  {
			  // Upper-casing merges soft-masked and plain bases into one k-mer and lets the "N"
			  // check below also catch lowercase n.
			  String str=seq.getSeq().toUpperCase();
			  // A sequence shorter than mer produces no windows and adds nothing to the counts.
			  for(int k=0;k<str.length()-mer+1;k++)
			  {
				  String kmer=str.substring(k,k+mer);
				  // Windows holding any N are left out of both the k-mer count and the file total.
				  if(kmer.contains("N")) continue;
				  // Each k-mer gets one counter slot per file the first time it is seen, so slots
				  // for files where it never occurs stay 0.
				  if(!rawCounts.containsKey(kmer)) rawCounts.put(kmer,new int[faFiles.length]);
				  rawCounts.get(kmer)[faInd]++;
				  // The per-file total counts only accepted windows, so the shares of one file sum
				  // to 1.
				  totalCounts[faInd]++;
			  }
		  }
		BufferedWriter bw=OutputUtilities.openOutput(outFile);
		// rawCounts is a TreeMap, so rows come out in alphabetical k-mer order.
		for(String kmer : rawCounts.keySet())
		{
			bw.write(kmer);
			
			for(int faInd=0;faInd<faFiles.length;faInd++)
			{
				bw.write("\t"+rawCounts.get(kmer)[faInd]);
				// A k-mer absent from this file gives a share of 0, and the log ratio below then
				// prints -Infinity. A file with no valid windows gives 0/0, which prints NaN.
				double myNorm=(double)rawCounts.get(kmer)[faInd]/totalCounts[faInd];
				bw.write("\t"+String.format("%3.3g", myNorm));
				if(faInd>0)
				{
					// Only the first file's count gets the +1 pseudocount, which keeps the ratio
					// finite when the k-mer is missing from that reference file.
					double baseNorm=(double)(rawCounts.get(kmer)[0]+1)/totalCounts[0];
					bw.write("\t"+String.format("%3.3g",Math.log(myNorm/baseNorm)/Math.log(2)));
				}
			}
			bw.write("\n");
		}
		bw.close();
	}
	
	/**
	 * For every transcript in dbFile, gathers the CLIP peaks from all clipBEDs that lie on the
	 * same strand and touch its exons. It merges their intervals and writes one row per transcript
	 * with peak counts, the highest significance and enrichment, the span of the merged peaks, and
	 * the merged coverage split into 5'UTR, CDS and 3'UTR. Symbol and gene columns come from the
	 * two maps keyed by transcript identifier. A missing key prints as "null".
	 */
	public void findEnrichedWindows(String dbFile,Map<String,String> enst2name,Map<String,String> enst2ensg,String[] clipBEDs,String outFile) throws IOException
	{
		LocatedGeneDb db=LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(),dbFile,true,dbFile.endsWith(".gz") ? CompressionType.GZIP : CompressionType.UNCOMPRESSED,"\t");
		LocatedGeneDb[] clipDBs=new LocatedGeneDb[clipBEDs.length];
		for(int ind=0;ind<clipBEDs.length;ind++)
		{
			System.out.println("Loading "+clipBEDs[ind]);
			// Peaks are kept only with significance of at least 2 and enrichment of at least 1.
			clipDBs[ind]=loadNarrowPeak(clipBEDs[ind],2,1);
		}
		BufferedWriter bw=OutputUtilities.openOutput(outFile);
		// The header has 20 columns. Their order must match the writes at the end of the per-gene
		// loop, where the coverage totals go out as covered, 5'UTR, CDS, 3'UTR.
		bw.write("ENST\tENSG\tSymbol\tCoding\tPosition\tStrand\tExonic Length\tExons\tExons covered\tExon indices\tCLIP peaks\tNonredundant peaks\tMax. sig\tMax. enrich");
		bw.write("\tClusters position");
		bw.write("\tClusters span");
		bw.write("\tTotal covered\tTotal 5'UTR\tTotal CDS\tTotal 3' UTR");
		bw.write("\n");
		for(String chr : db.getChrNames())
		{
			System.out.println(chr);
			for(LocatedGene gene:db.getGenesByChr(chr))
			{
				AbstractList<LocatedGene> clipPeaks=new ArrayList<LocatedGene>();
				AbstractList<long[]> clipRegions=new ArrayList<long[]>();
				double maxSig=0;double maxEnrich=0;
				for(int ind=0;ind<clipBEDs.length;ind++)
				{
					// Peak sets with nothing on this chromosome are skipped.
					if(!clipDBs[ind].getChrNames().contains(chr)) continue;
					for(LocatedGene clipCluster :clipDBs[ind].getGenesByChr(chr))
					{
						if(gene.getOrientation()!=clipCluster.getOrientation()) continue;
						// Peaks that only overlap introns are dropped, so every collected peak
						// shares at least one base with an exon.
						if(gene.getExonOverlap(clipCluster)<=0) continue;
						double sig=Double.parseDouble(clipCluster.getProp("Significance"));
						double enrich=Double.parseDouble(clipCluster.getProp("Enrichment"));
						maxSig=Math.max(maxSig,sig);
						maxEnrich=Math.max(maxEnrich,enrich);
						clipPeaks.add(clipCluster);
						// Raw peak intervals from several files may overlap each other. They are
						// merged next, and the "CLIP peaks" column reports the count before
						// merging.
						clipRegions.add(new long[] {clipCluster.getStart(),clipCluster.getEnd()});
					}
				}
				AbstractList<long[]> nrRegions=new ArrayList<long[]>();
				// The coverage and exon tests below read only the merged list nrRegions that
				// LincUtils.unifyRegions builds from clipRegions. Its size fills the "Nonredundant
				// peaks" column.
				LincUtils.unifyRegions(nrRegions,clipRegions);
				long totalCovered=0;
				long totalCDS=0;
				long total5UTR=0;
				long total3UTR=0;
				long totalInternal=0;
				// With no peaks these starting values are never replaced, so the row shows
				// chr:9223372036854775807-0 and a span of 0 - Long.MAX_VALUE.
				long minStart=Long.MAX_VALUE;
				long maxEnd=0;
				for(long[] nrRegion : nrRegions)
				{
					minStart=Math.min(nrRegion[0],minStart);
					maxEnd=Math.max(nrRegion[1],maxEnd);
					totalCovered+=nrRegion[1]-nrRegion[0];
					// CDS and UTR overlaps are measured for each merged region against the
					// transcript's exons. Bases falling in introns count toward totalCovered but
					// toward none of the three parts.
					totalCDS+=gene.getExonCDSOverlap(nrRegion[0],nrRegion[1]);
					total5UTR+=gene.getExon5UTROverlap(nrRegion[0],nrRegion[1]);
					total3UTR+=gene.getExon3UTROverlap(nrRegion[0],nrRegion[1]);
				}
				AbstractList<Integer> exonsCovered=new ArrayList<Integer>();
				for(int k=0;k<gene.sizeExons();k++)
				{
					long[] exon=gene.getExon(k);
					for(long[] nrRegion : nrRegions)
					{
						// An exon counts as covered when it starts before the region ends and ends
						// at or after the region's start. Example: exon 100-200 and region 200-250
						// give 100<250 and 200>=200, so the exon is listed.
						if(exon[0]<nrRegion[1] && exon[1]>=nrRegion[0])
						{
							exonsCovered.add(k);
							// Breaking after the first hit adds each exon index to the list only
							// once.
							break;
						}
					}
				}
				// "Coding" is true when the CDS start and end differ. An equal pair marks a
				// transcript without a CDS.
				bw.write(gene.getIdentifier()+"\t"+enst2ensg.get(gene.getIdentifier())+"\t"+enst2name.get(gene.getIdentifier())+"\t"+(gene.getCdsStart()!=gene.getCdsEnd())+"\t"+gene.getPosition()+"\t"+gene.getOrientation()+"\t"+gene.getExonicLength()+"\t"+gene.sizeExons()+"\t"+exonsCovered.size()+"\t"+exonsCovered+"\t"+clipRegions.size()+"\t"+nrRegions.size());
				bw.write("\t"+maxSig+"\t"+maxEnrich);
				bw.write("\t"+chr+":"+minStart+"-"+maxEnd);
				bw.write("\t"+(maxEnd-minStart));
				bw.write("\t"+totalCovered+"\t"+total5UTR+"\t"+totalCDS+"\t"+total3UTR);
				bw.write("\n");
			}
		}
		bw.close();
	}
	
	/**
	 * Returns the largest "Enrichment" value among the clusters, ignoring clusters without that
	 * property. Because it starts from 0, an empty collection or all-negative values give 0.
	 */
	protected double getMaxEnrichment(Collection<LocatedGene> clusters)
	{
		double max=0;
		
		for(LocatedGene cluster : clusters)
		{
			if(cluster.getProp("Enrichment")==null) continue;
			double enrich=Double.parseDouble(cluster.getProp("Enrichment"));
			max=Math.max(max,enrich);
		}
		
		return max;
	}
	
	/**
	 * Sums the full length of every cluster, so overlapping clusters count their shared bases more
	 * than once.
	 */
	protected int getTotalLength(Collection<LocatedGene> clusters)
	{
		int len=0;
		
		for(LocatedGene cluster : clusters)
		{
			len+=cluster.getLength();
		}
		
		return len;
	}
	
	/**
	 * Selects the metadata rows that describe bigBed narrowPeak files on hg19 whose experiment
	 * target contains targetName as a substring. It loads each one from dir with the given
	 * thresholds, then hands the three parallel lists to the list-based overload.
	 */
	public void analyzeSpecificFactor(String refseqBED,String dir,String metaFile,String targetName,String outFile,double minSig,double minEnrich) throws IOException
	{
		String[][] metaTable=OutputUtilities.readStringTable(metaFile,true);
		// The header must come from the metadata table just read. If a named column is missing,
		// indexOf returns -1 and the row lookups below throw ArrayIndexOutOfBoundsException.
		List<String> headers=Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		
		AbstractList<LocatedGeneDb> targetDBs=new ArrayList<LocatedGeneDb>();
		
		AbstractList<String> cellLines=new ArrayList<String>();
		AbstractList<String> reps=new ArrayList<String>();
		
		for(String[] metaRow : metaTable)
		{
			if(!metaRow[headers.indexOf("File format")].equals("bigBed narrowPeak")) continue;
			if(!metaRow[headers.indexOf("Assembly")].equals("hg19")) continue;
			
			String cellType=metaRow[headers.indexOf("Biosample term name")];
			String ab=metaRow[headers.indexOf("Experiment target")];
			String rep=metaRow[headers.indexOf("Biological replicate(s)")];
			if(ab.contains(targetName))
			{
				// metaRow[0] is a base name; loadNarrowPeak adds the ".bb" suffix.
				LocatedGeneDb clipDB=loadNarrowPeak(dir+"/"+metaRow[0],minSig,minEnrich);
				System.out.println(ab+"\t"+cellType+"\t"+clipDB.getAllGenes().size());
				
				// targetDBs, cellLines and reps are appended together, so index ind refers to the
				// same sample in all three.
				targetDBs.add(clipDB);
				cellLines.add(cellType);
				reps.add(rep);
			}
		}
		
		analyzeSpecificFactor(targetName,targetDBs,cellLines,reps,refseqBED,outFile);
	}
	
	/**
	 * Writes one row per transcript of refseqBED. Each sample contributes 16 columns in four
	 * groups of four: whole exonic region, 3'UTR, introns and internal exons. Each group holds the
	 * region length, the cluster count, the summed cluster length and the highest enrichment. The
	 * header loop runs over cellLines while the row loop runs over reps, so the three lists must
	 * have equal length for the columns to line up.
	 */
	public void analyzeSpecificFactor(String targetName,AbstractList<LocatedGeneDb> targetDBs,AbstractList<String> cellLines,AbstractList<String> reps,String refseqBED,String outFile) throws IOException
	{
		BufferedWriter bw=OutputUtilities.openOutput(outFile);

		bw.write("ID");

		for(int ind=0;ind<cellLines.size();ind++)
		{
			bw.write("\t"+targetName+"_"+cellLines.get(ind)+"_"+reps.get(ind)+".totalLen");
			bw.write("\t"+targetName+"_"+cellLines.get(ind)+"_"+reps.get(ind)+".totalClusters");
			bw.write("\t"+targetName+"_"+cellLines.get(ind)+"_"+reps.get(ind)+".totalTotalClusterLen");
			bw.write("\t"+targetName+"_"+cellLines.get(ind)+"_"+reps.get(ind)+".totalMaxSig");
			bw.write("\t"+targetName+"_"+cellLines.get(ind)+"_"+reps.get(ind)+".3utrLen");
			bw.write("\t"+targetName+"_"+cellLines.get(ind)+"_"+reps.get(ind)+".3utrClusters");
			bw.write("\t"+targetName+"_"+cellLines.get(ind)+"_"+reps.get(ind)+".3utrTotalClusterLen");
			bw.write("\t"+targetName+"_"+cellLines.get(ind)+"_"+reps.get(ind)+".3utrMaxSig");
			bw.write("\t"+targetName+"_"+cellLines.get(ind)+"_"+reps.get(ind)+".intronsLen");
			bw.write("\t"+targetName+"_"+cellLines.get(ind)+"_"+reps.get(ind)+".intronsClusters");
			bw.write("\t"+targetName+"_"+cellLines.get(ind)+"_"+reps.get(ind)+".intronsTotalClusterLen");
			bw.write("\t"+targetName+"_"+cellLines.get(ind)+"_"+reps.get(ind)+".intronsMaxSig");
			bw.write("\t"+targetName+"_"+cellLines.get(ind)+"_"+reps.get(ind)+".internalLen");
			bw.write("\t"+targetName+"_"+cellLines.get(ind)+"_"+reps.get(ind)+".internalClusters");
			bw.write("\t"+targetName+"_"+cellLines.get(ind)+"_"+reps.get(ind)+".internalTotalClusterLen");
			bw.write("\t"+targetName+"_"+cellLines.get(ind)+"_"+reps.get(ind)+".internalMaxSig");
			
		}
		bw.write("\n");

		LocatedGeneDb db=LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(),refseqBED,true,refseqBED.endsWith(".gz") ? CompressionType.GZIP : CompressionType.UNCOMPRESSED,"\t");
		for(String chr : db.getChrNames())
		{
			for(LocatedGene gene:db.getGenesByChr(chr))
			{
				bw.write(gene.getIdentifier());
				
				LocatedGene internalGene=null;
				// Internal exons are all exons but the first and last, so they exist only when
				// there are more than two. Example: exons A, B, C, D leave B and C, with the span
				// running from B's start to C's end.
				if(gene.sizeExons()>2)
				{
					AbstractList<long[]> newExons=new ArrayList<long[]>();
					// Removing from a new ArrayList that holds the exon references leaves the
					// gene's own exon list unchanged.
					newExons.addAll(gene.getExons());
					newExons.remove(0);
					newExons.remove(newExons.size()-1);
					
					// The internal copy is built with CDS bounds 0,0; only its exon overlaps and
					// exonic length are used.
					internalGene=new LocatedGene(gene.getIdentifier(),new GenePositionInfo(gene.getChrName(),gene.getExons().get(1)[0],gene.getExons().get(gene.sizeExons()-2)[1],gene.getOrientation()),gene.getName(),gene.getDescription(),0,0,newExons,null);
				}
				
				for(int ind=0;ind<reps.size();ind++)
				{
					AbstractList<LocatedGene> myClusters=new ArrayList<LocatedGene>();
					AbstractList<LocatedGene> myInternalClusters=new ArrayList<LocatedGene>();
					AbstractList<LocatedGene> myUTR3clusters=new ArrayList<LocatedGene>();
					AbstractList<LocatedGene> myIntronicClusters=new ArrayList<LocatedGene>();

					// The 3'UTR group is filled only for coding transcripts with more than 30
					// bases of 3'UTR. All others get four empty cells.
					boolean has3utr=(gene.getCdsStart()!=gene.getCdsEnd() && gene.get3UTRExonicLength()>30);
					
					for(LocatedGene cluster : targetDBs.get(ind).getGenesByChr(chr))
					{
						// A cluster counts as exonic with at least 5 bases in exons, and as
						// intronic when it overlaps the gene span but no exon. Example: a cluster
						// with 3 exonic bases falls in neither group.
						if(gene.getExonOverlap(cluster)>=5) myClusters.add(cluster);
						else if(gene.getOverlap(cluster.getPosition())>0 && gene.getExonOverlap(cluster)==0) myIntronicClusters.add(cluster);
						
						// The 3'UTR and internal tests are independent of the exonic/intronic
						// choice, so one cluster can be counted in several groups.
						if(has3utr && gene.getExon3UTROverlap(cluster.getStart(),cluster.getEnd())>=5 ) myUTR3clusters.add(cluster);
						if(internalGene!=null && internalGene.getExonOverlap(cluster)>=5) myInternalClusters.add(cluster);
					}
					
					int totalClusters=myClusters.size(); 
					// Coverage sums whole cluster lengths, including bases that lie outside the
					// region being counted.
					int totalCoverage=getTotalLength(myClusters);
					
					bw.write("\t"+gene.getExonicLength());
					bw.write("\t"+totalClusters);
					bw.write("\t"+totalCoverage);
					bw.write("\t"+getMaxEnrichment(myClusters));
					
					if(has3utr)
					{
						bw.write("\t"+gene.get3UTRExonicLength());
						bw.write("\t"+myUTR3clusters.size());
						bw.write("\t"+getTotalLength(myUTR3clusters));
						bw.write("\t"+getMaxEnrichment(myUTR3clusters));
					}
					else bw.write("\t\t\t\t");
					
					if(gene.sizeExons()>0)
					{
						// Intronic length is the gene span minus its exonic length.
						bw.write("\t"+(gene.getLength()-gene.getExonicLength()));
						bw.write("\t"+myIntronicClusters.size());
						bw.write("\t"+getTotalLength(myIntronicClusters));
						bw.write("\t"+getMaxEnrichment(myIntronicClusters));
					}
					else bw.write("\t\t\t\t");
					
					if(internalGene!=null)
					{
						bw.write("\t"+internalGene.getExonicLength());
						bw.write("\t"+myInternalClusters.size());
						bw.write("\t"+getTotalLength(myInternalClusters));
						bw.write("\t"+getMaxEnrichment(myInternalClusters));
					}
					else bw.write("\t\t\t\t");
				}
				bw.write("\n");
			}
		}
		bw.close();
	}

	/**
	 * Prints one command line per sample name in gseList.txt. It gathers the run ids from
	 * SraRunTable.txt whose column 6 equals the value mapped to that name, and lists each run's _1
	 * and _2 fastq files as paired inputs. Nothing is written to files.
	 */
	public void analyzefRIPSeq() throws IOException
	{
		Map<String,String> name2gsm=TranslationUtilities.loadMapping("gseList.txt","\t",2,1);
		Map<String,String[]> sraTable=OutputUtilities.loadTableMap("SraRunTable.txt",5);
		for(String name : name2gsm.keySet())
		{
			String gsm=name2gsm.get(name);
			
			AbstractList<String> srrs=new ArrayList<String>();
			// Runs appear in the key-set order of sraTable.
			for(String srr : sraTable.keySet())
				if(sraTable.get(srr)[6].equals(gsm))
					srrs.add(srr);
			System.out.print("bsub -o "+name+".log -R rusage[mem=25000] rsem-calculate-expression --bowtie2 --no-bam --p 32 --paired-end  ");
			// Both loops walk srrs in the same order, so the i-th _1 file pairs with the i-th _2
			// file. Commas separate runs within each list.
			for(int k=0;k<srrs.size();k++)
			{
				String srr=srrs.get(k);
				if(k>0) System.out.print(",");
				System.out.print(srr+"_1.fastq.gz");
			}
			System.out.print(" ");
			for(int k=0;k<srrs.size();k++)
			{
				String srr=srrs.get(k);
				if(k>0) System.out.print(",");
				System.out.print(srr+"_2.fastq.gz");
			}
			System.out.print(" ");
			
			// The reference index path and the output prefix RSEM_refseq_<name> are fixed.
			System.out.print("../hg19.refseq_genes.11072015.rsem RSEM_refseq_"+name);
			System.out.println();
		}
	}
	
	
	/**
	 * Merges the gene quantification tables listed in the metadata for HepG2 into one matrix. It
	 * takes id columns from the first table and column 6 from each table. Rows are matched by
	 * position, not by identifier, so all tables must list genes in the same order.
	 */
	public void analyzeRNASeq(String metaFile,String ensg2nameFile,String outFile) throws IOException
	{
		Map<String,String> ensg2name=TranslationUtilities.loadMapping(ensg2nameFile,"\t");
		
		String[][] metaTable=OutputUtilities.readStringTable(metaFile,true);
		List<String> headers=Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		
		AbstractList<String> targets=new ArrayList<String>();	
		AbstractList<String[][]> tables=new ArrayList<String[][]>();
		
		for(String[] metaRow : metaTable)
		{
			if(!metaRow[headers.indexOf("Output type")].equals("gene quantifications")) continue;
			if(!metaRow[headers.indexOf("Biosample term name")].equals("HepG2")) continue;
			
			String target=metaRow[headers.indexOf("Experiment target")];
			
			// A table is added to both lists only after it reads without error, so targets and
			// tables stay aligned. Files that fail to read are skipped silently.
			try {
				String[][] table=OutputUtilities.readStringTable(metaRow[0]+".tsv",true);
				System.out.println(target);
				
				targets.add(target);				
				tables.add(table);
			}
			catch(IOException e) { }
		}
		BufferedWriter bw=OutputUtilities.openOutput(outFile);
		bw.write("Gene id\tTranscript id\tName");
		for(int k=0;k<targets.size();k++)
			bw.write("\t"+targets.get(k));
		bw.write("\n");
		
		int count=0;
		// With no readable tables, done starts true and only the header is written.
		boolean done=targets.isEmpty();
		while(!done)
		{
			// Prints progress every 1000 rows.
			if(count%1000==0) System.out.println(count);
			for(int k=0;k<targets.size();k++)
			{
				String[][] table=tables.get(k);
				// The merge stops at the first table that runs out of rows. A row already begun is
				// still ended with a newline, so the last line can hold fewer value columns.
				if(count>=table.length) { done=true; break; }
				if(k==0)
				{
					// The first table supplies the id columns, from its columns 0 and 1.
					bw.write(table[count][0]+"\t"+table[count][1]);
					String name="";
					// The lookup uses the id without its version suffix. Example: "ABC.2" is
					// looked up as "ABC", an id without a dot leaves the name empty, and a failed
					// lookup prints "null".
					if(table[count][0].split("\\.").length>1) name=ensg2name.get(table[count][0].split("\\.")[0]);
					bw.write("\t"+name);
				}
				bw.write("\t"+table[count][6]);
			}
			
			bw.write("\n");
			count++;
		}
		bw.close();
		
		System.out.println("Read "+tables.size()+" tables");
	}
	
	/**
	 * Groups "reads" rows by biosample, life stage and age, joined with underscores and with
	 * spaces replaced by underscores. It then prints one bedGraph-to-bigWig conversion command per
	 * group and strand, all plus-strand commands before all minus-strand ones. Example: sample
	 * "liver", stage "embryonic" and age "11.5 days" give the name "liver_embryonic_11.5_days".
	 */
	public void compareRNASeqTracks(String metaFile) throws IOException
	{
		String[][] metaTable=OutputUtilities.readStringTable(metaFile,true);
		List<String> headers=Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		
		Map<String,AbstractList<String>> sample2names=new TreeMap<String,AbstractList<String>>();
		
		for(String[] metaRow : metaTable)
		{
			if(!metaRow[headers.indexOf("Output type")].equals("reads")) continue;
			String sample=metaRow[headers.indexOf("Biosample term name")];
			String age=metaRow[headers.indexOf("Biosample life stage")]+"_"+metaRow[headers.indexOf("Biosample Age")];
			String name=sample+"_"+age;
			
			name=name.replace(" ","_");
			if(!sample2names.containsKey(name)) sample2names.put(name,new ArrayList<String>());
			sample2names.get(name).add(metaRow[0]);
		}
		
		for(String strand : new String[] {"plus","minus"})
		{
			for(String name : sample2names.keySet())
			{
				// The printed commands use only the group names and a fixed chromosome sizes path.
				// The collected file names do not appear in them.
				System.out.println("bsub -R rusage[mem=10000] wigToBigWig "+name+"."+strand+".bedGraph ~/ucsctracks/mm9/mm9.chrom.sizes "+name+"."+strand+".bw");
			}
		}
		
	}
	
	/**
	 * Loads one factor's peaks from coreFile and links each peak to transcripts whose exons fully
	 * contain it. When checkOverlap is set, it counts overlaps with every other factor's peak
	 * sets. It then writes a stats row per peak and, for peaks with at most maxOverlap high
	 * overlaps, builds a sequence with flanks: core uppercase, flanks lowercase. It also builds a
	 * random control of equal length from the same transcript. Finally it writes the nLoad peaks
	 * ranked highest by enrichment, and their controls, to FASTA files.
	 */
	public void loadTopPeaks(String coreFile,String metaFile,String targetName,String twoBitFile,String ensg2nameFile,int maxOverlap,int nLoad,String bedFile,boolean checkOverlap) throws Exception
	{
		// The core sequence is the peak plus seqFlank bases on each side. structureFlank bases of
		// extra context are taken beyond that on each side.
		final int seqFlank=10;
		final int structureFlank=150;
		final double sigThres=2;
		final double enrichThres=1;
		
		LocatedGeneDb db=LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(),bedFile,true,bedFile.endsWith(".gz") ? CompressionType.GZIP : CompressionType.UNCOMPRESSED,"\t");
		TranslationUtilities.loadMapping(ensg2nameFile,"\t");
		
		TwoBitParser tbp=new TwoBitParser(new File(twoBitFile));
		String[][] metaTable=OutputUtilities.readStringTable(metaFile,true);

		LocatedGeneDb myTargets=loadNarrowPeak(coreFile,sigThres,enrichThres);
		Map<LocatedGene,Integer> targetCount=new HashMap<LocatedGene,Integer>();
		Map<LocatedGene,Integer> targetHighCount=new HashMap<LocatedGene,Integer>();
		
		// loadNarrowPeak reads no text table, so the latest header is still the metadata file's.
		List<String> headers=Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		
		int count=1;
		Map<LocatedGene,Set<String>> targetToOverlap=new HashMap<LocatedGene,Set<String>>();
		Map<LocatedGene,Set<String>> targetToExtendedOverlap=new HashMap<LocatedGene,Set<String>>();
		
		Map<LocatedGene, Set<LocatedGene>> target2exonsInTranscripts=new HashMap<LocatedGene, Set<LocatedGene>>();
		Map<LocatedGene, Integer> transcripts2count=new HashMap<LocatedGene, Integer>();
		
		for(String chr : myTargets.getChrNames())
		{
			for(LocatedGene myTarget :myTargets.getGenesByChr(chr))
			{
				for(LocatedGene gene:db.getGenesByChr(chr))
				{
					// A transcript is linked only when its exonic overlap equals the full peak
					// length, meaning the peak lies entirely within exonic sequence.
					if(gene.getExonOverlap(myTarget.getPosition())==myTarget.getLength())
					{
						CollectionUtil.addToMultiMap(myTarget,gene,target2exonsInTranscripts);
						// transcripts2count records how many peaks each transcript contains. The
						// counts decide which linked transcript a peak uses later.
						CollectionUtil.incCountMap(transcripts2count,gene);
					}
				}
			}	
		}		
		System.out.println(target2exonsInTranscripts.size()+"/"+myTargets.getAllGenes().size()+" targets linked to transcripts for random matching");

		if(checkOverlap)
		{		
			BufferedWriter bwOverlap=OutputUtilities.openOutput(targetName+"_"+coreFile+".overlapStats.txt");
			
			for(String[] metaRow :metaTable)
			{
				if(!metaRow[headers.indexOf("File format")].equals("bigBed narrowPeak")) continue;
				if(!metaRow[headers.indexOf("Assembly")].equals("hg19")) continue;
			
				String cellType=metaRow[headers.indexOf("Biosample term name")];
				String ab=metaRow[headers.indexOf("Experiment target")];
				String rep=metaRow[headers.indexOf("Biological replicate(s)")];

				// Peak sets for the factor itself are skipped, so only other factors are compared.
				if(ab.contains(targetName)) continue;
				System.out.print((count++)+" Checking "+metaRow[0]+" "+ab+" "+cellType+" "+rep);
		
				LocatedGeneDb otherDB=loadNarrowPeak(metaRow[0],sigThres,enrichThres);

				int overlap=0;int overlapExtended=0;
		
				for(String chr : myTargets.getChrNames())
				{
					if(!otherDB.getChrNames().contains(chr)) continue;
					for(LocatedGene myTarget :myTargets.getGenesByChr(chr))
					{
						boolean red=false;
						boolean redHigh=false;
						double myEnrich=Double.parseDouble(myTarget.getProp("Enrichment"));
						for(LocatedGene otherTarget :otherDB.getGenesByChr(chr))
						{
							if(myTarget.getOverlap(otherTarget.getPosition())>0)
							{
								double otherEnrich=Double.parseDouble(otherTarget.getProp("Enrichment"));
								// An overlap is "high" when the other peak's enrichment is at
								// least half of this peak's. Example: with 8 here, 4 qualifies and
								// 3.9 does not.
								if(otherEnrich>=myEnrich/2) redHigh=true;
								CollectionUtil.addToMultiMap(myTarget,ab,targetToOverlap);
								red=true;
							}
							// The extended test pads the other peak by 50 bases on each side.
							// overlapExtended counts every overlapping pair, while overlap counts
							// each target peak at most once per file.
							if(myTarget.getOverlap(otherTarget.getStart()-50,otherTarget.getEnd()+50)>0) { CollectionUtil.addToMultiMap(myTarget,ab,targetToExtendedOverlap); overlapExtended++; }
						}
						// targetCount and targetHighCount rise by at most one per other file, so
						// they count how many files overlap a peak.
						if(red) { overlap++; CollectionUtil.incCountMap(targetCount,myTarget); }
						if(redHigh) CollectionUtil.incCountMap(targetHighCount,myTarget);
					}
				}
			
				bwOverlap.write(metaRow[0]+"\t"+ab+"\t"+cellType+"\t"+rep);
				bwOverlap.write("\t"+otherDB.size());
				// The ratio is 2*overlap/(peaks here + peaks there). Example: 300 overlapping out
				// of 1000 and 500 peaks gives 0.40.
				bwOverlap.write("\t"+String.format("%,d",overlap)+"\t"+String.format("%3.2f",2f*overlap/(myTargets.getAllGenes().size()+otherDB.getAllGenes().size())));
				bwOverlap.write("\t"+String.format("%,d",overlapExtended)+"\t"+String.format("%3.2f",2f*overlapExtended/(myTargets.getAllGenes().size()+otherDB.getAllGenes().size())));
				bwOverlap.write("\n");
				System.out.println(" "+String.format("%,d",overlap)+" "+String.format("%3.2f",2f*overlap/(myTargets.getAllGenes().size()+otherDB.getAllGenes().size())));
			}
			bwOverlap.close();
		}
		
		AbstractList<BasicSequence> seqList=new ArrayList<BasicSequence>();
		AbstractList<Double> nList=new ArrayList<Double>();

		// The generator is unseeded, so random control positions differ from run to run.
		Random random=new Random();
		
		BufferedWriter bw=OutputUtilities.openOutput(targetName+"_"+coreFile+".targetStats2.txt");
		
		LocatedGeneDb randomTargets=new LocatedGeneDb(TaxonomyUniverse.getHuman());
		
		BasicSequenceContainer randomSeqs=new BasicSequenceContainer();
		
		for(String chr : myTargets.getChrNames())
		{
			// Mitochondrial peaks get no row and no sequence.
			if(chr.equals("chrM")) continue;
			// The parser must be set to this chromosome before the sequence loads below.
			tbp.setCurrentSequence(chr);
			for(LocatedGene myTarget :myTargets.getGenesByChr(chr))
			{
				bw.write(myTarget.getName());
				bw.write("\t"+myTarget.getProp("Enrichment"));
				bw.write("\t"+myTarget.getProp("Significance"));
				bw.write("\t"+myTarget.getPositionString()+"\t"+myTarget.getOrientation()+"\t"+(targetCount.containsKey(myTarget) ? targetCount.get(myTarget) : "0"));
				int targetHigh=targetHighCount.containsKey(myTarget) ? targetHighCount.get(myTarget) : 0;
				
				String seq=LincUtils.loadSequence(tbp,chr,LincUtils.buildSingleExon(myTarget.getStart()-seqFlank,myTarget.getEnd()+seqFlank),myTarget.getOrientation(),null,null);
				boolean repetitive=false;
				// Any uppercase N in the core sequence marks the peak repetitive. Its row is still
				// written, but it is left out of both FASTA collections.
				if(seq.indexOf("N")>-1) { bw.write("\tRepetitive"); repetitive=true; }
				else bw.write("\tNon-repetitive");
				// These genomic flanks are used unless a linked transcript allows spliced flanks
				// to replace them below.
				String usSeq=LincUtils.loadSequence(tbp,chr,LincUtils.buildSingleExon(myTarget.getStart()-seqFlank-structureFlank,myTarget.getStart()-seqFlank),myTarget.getOrientation(),null,null);
				String dsSeq=LincUtils.loadSequence(tbp,chr,LincUtils.buildSingleExon(myTarget.getEnd()+seqFlank,myTarget.getEnd()+seqFlank+structureFlank),myTarget.getOrientation(),null,null);
				String myTranscriptID="";
				String fullTargetName=myTarget.getName()+"|"+myTarget.getPositionString()+"|"+myTarget.getOrientation()+"|";
				// Peaks that highly overlap more than maxOverlap other files get four empty cells
				// instead of transcript data and contribute no sequences.
				if(targetHigh<=maxOverlap)
				{
					if(target2exonsInTranscripts.containsKey(myTarget))
					{
						LocatedGene[] geneArr=new LocatedGene[target2exonsInTranscripts.get(myTarget).size()];
						int[] countArr=new int[target2exonsInTranscripts.get(myTarget).size()];
						
						int gcount=0;
						for(LocatedGene gene : target2exonsInTranscripts.get(myTarget))
						{
							geneArr[gcount]=gene;
							countArr[gcount]=transcripts2count.get(gene);
							gcount++;
						}					
						
						// The transcript chosen is the one at the last rank index that
						// VecCalc.sortWithRanks returns for the per-transcript peak counts.
						int[] granks=VecCalc.sortWithRanks(countArr);
						LocatedGene myTranscript=geneArr[granks[granks.length-1]];
					
						bw.write("\t"+myTranscript.getIdentifier());
						bw.write("\t"+myTranscript.getName());
						
						myTranscriptID=myTranscript.getIdentifier();
						fullTargetName=myTarget.getName()+"|"+myTarget.getPositionString()+"|"+myTarget.getOrientation()+"|"+myTranscriptID;
						// The header carries enrichment and significance. The random control is
						// stored under the same header, which is how the FASTA writers below pair
						// each peak with its control.
						fullTargetName+="|"+myTarget.getProp("Enrichment")+"|"+myTarget.getProp("Significance");
						
						bw.write("\t"+fullTargetName);
						long myTranscriptLen=myTranscript.getExonicLength();
						// A transcript shorter than twice the peak gets no random control and no
						// spliced flanks. Example: a 40-base peak needs at least 80 exonic bases.
						if(myTranscriptLen<myTarget.getLength()*2) { bw.write("\t"); } // Ignore this, completely - transcript is too short 
						else {
							// Flanks are measured on mature transcript positions, so they can
							// cross exon junctions.
							int matureStart=myTranscript.getMaturePosition(myTarget.getStart()-seqFlank);
							int matureEnd=myTranscript.getMaturePosition(myTarget.getEnd()+seqFlank);
							
							// Upstream and downstream windows are clipped to the start and end of
							// the mature transcript.
							AbstractList<long[]> usExons=myTranscript.getExonsForMaturePositions(Math.max(0,matureStart-structureFlank),matureStart);
							AbstractList<long[]> dsExons=myTranscript.getExonsForMaturePositions(matureEnd,Math.min(myTranscript.getExonicLength(),matureEnd+structureFlank));
							
							if(usExons.size()>0)
							{
								// A locus is built from the exon pieces of the window, spanning
								// the first piece's start to the last piece's end, so loadSequence
								// returns the spliced flank.
								LocatedGene upstreamTarget=new LocatedGene(myTarget.getIdentifier(),new GenePositionInfo(myTarget.getChrName(),usExons.get(0)[0],usExons.get(usExons.size()-1)[1],myTarget.getOrientation()),myTarget.getName(),myTarget.getDescription(),0,0,usExons,null);
								usSeq=LincUtils.loadSequence(tbp,upstreamTarget,null,null);
							}
							
							if(dsExons.size()>0)
							{
								LocatedGene downstreamTarget=new LocatedGene(myTarget.getIdentifier(),new GenePositionInfo(myTarget.getChrName(),dsExons.get(0)[0],dsExons.get(dsExons.size()-1)[1],myTarget.getOrientation()),myTarget.getName(),myTarget.getDescription(),0,0,dsExons,null);
								dsSeq=LincUtils.loadSequence(tbp,downstreamTarget,null,null);
							}
							
							// The random core start is drawn from 0 up to transcript length minus
							// peak length minus 2. Example: a 500-base transcript and a 40-base
							// peak give nextInt(459), so the start ranges from 0 to 458.
							long randomStart=random.nextInt((int)(myTranscriptLen-myTarget.getLength()-1));
							long randomEnd=randomStart+myTarget.getLength();
						
							AbstractList<long[]> randomExons=myTranscript.getExonsForMaturePositions(Math.max(randomStart-seqFlank,0),Math.min(myTranscriptLen,randomEnd+seqFlank));
							if(!randomExons.isEmpty())
							{
								String upRandomStr="";
								String downRandomStr="";
								
								usExons=myTranscript.getExonsForMaturePositions(Math.max(0,randomStart-seqFlank-structureFlank),randomStart-seqFlank);
								if(!usExons.isEmpty())
								{
									LocatedGene upstreamRandomTarget=new LocatedGene(myTarget.getIdentifier(),new GenePositionInfo(myTarget.getChrName(),usExons.get(0)[0],usExons.get(usExons.size()-1)[1],myTarget.getOrientation()),myTarget.getName(),myTarget.getDescription(),0,0,usExons,null);
									upRandomStr=LincUtils.loadSequence(tbp,upstreamRandomTarget,null,null);
								}
								
								dsExons=myTranscript.getExonsForMaturePositions(randomEnd+seqFlank,randomEnd+seqFlank+structureFlank);
								if(!dsExons.isEmpty())
								{
									LocatedGene downstreamRandomTarget=new LocatedGene(myTarget.getIdentifier(),new GenePositionInfo(myTarget.getChrName(),dsExons.get(0)[0],dsExons.get(dsExons.size()-1)[1],myTarget.getOrientation()),myTarget.getName(),myTarget.getDescription(),0,0,dsExons,null);
									downRandomStr=LincUtils.loadSequence(tbp,downstreamRandomTarget,null,null);
								}
							
								LocatedGene randomTarget=new LocatedGene(myTarget.getIdentifier(),new GenePositionInfo(myTarget.getChrName(),randomExons.get(0)[0],randomExons.get(randomExons.size()-1)[1],myTarget.getOrientation()),myTarget.getName(),myTarget.getDescription(),0,0,randomExons,null);
								// Every random locus goes into the BED output, even those whose
								// sequence is not added to the FASTA collection.
								randomTargets.addGene(randomTarget);
								String randomSeq=LincUtils.loadSequence(tbp,randomTarget,null,null);
							
								bw.write("\t"+randomSeq);
								// A random control is kept only when the real peak is
								// non-repetitive, so the two collections stay comparable.
								if(!repetitive)
								{
									// The control is assembled like the real sequence:
									// upstream+core+downstream on '+', downstream first on '-'.
									if(myTarget.getOrientation()=='+') randomSeqs.addSequence(new BasicSequence(fullTargetName,upRandomStr.toLowerCase()+randomSeq.toUpperCase()+downRandomStr.toLowerCase()));
									else randomSeqs.addSequence(new BasicSequence(fullTargetName,downRandomStr.toLowerCase()+randomSeq.toUpperCase()+upRandomStr.toLowerCase()));
								}
							}
							else bw.write("\t");
						}
					}
					else bw.write("\t\t\t\t");
					// seqList and nList grow together, so a rank index over nList selects the
					// matching sequence.
					if(!repetitive)
					{
						if(myTarget.getOrientation()=='+') seqList.add(new BasicSequence(fullTargetName,usSeq.toLowerCase()+seq.toUpperCase()+dsSeq.toLowerCase()));
						else seqList.add(new BasicSequence(fullTargetName,dsSeq.toLowerCase()+seq.toUpperCase()+usSeq.toLowerCase()));
						nList.add(Double.parseDouble(myTarget.getProp("Enrichment")));
					}
				}
				else bw.write("\t\t\t\t");
				bw.write("\t"+targetHigh);
				bw.write("\t"+myTarget.getExonicLength());
				bw.write("\t"+(targetToOverlap.containsKey(myTarget) ? targetToOverlap.get(myTarget) : ""));
				bw.write("\t"+(targetToExtendedOverlap.containsKey(myTarget) ? targetToExtendedOverlap.get(myTarget) : ""));
				bw.write("\t"+seq);
				bw.write("\n");
			}
			tbp.close();
		}
		bw.close();
		
		// Enrichment values are ranked so the loops below can read peaks from the last rank index
		// down.
		int[] ranks=VecCalc.sortWithRanks(ListCalc.getDoubleArr(nList));
		LincUtils.writeBEDFile(randomTargets,targetName+"_"+coreFile+".randomTargets.bed","");
		BufferedWriter bwSeqs=OutputUtilities.openOutput(targetName+"_"+coreFile+".topTargets.fa");
		BufferedWriter bwExonicSeqs=OutputUtilities.openOutput(targetName+"_"+coreFile+".topExonicTargets.fa");
		BufferedWriter bwRandomSeqs=OutputUtilities.openOutput(targetName+"_"+coreFile+".randomTargets.fa");
		BufferedWriter bwRandomForExonicSeqs=OutputUtilities.openOutput(targetName+"_"+coreFile+".randomExonicTargets.fa");
		// Writes at most nLoad peak sequences, plus each one's random control when one was stored
		// under the same header.
		for(int k=ranks.length-1;k>=Math.max(0,ranks.length-nLoad);k--)
		{
			BasicSequence seq=seqList.get(ranks[k]);
			bwSeqs.write(">"+seq.getHeader()+"\n"+seq.getSeq()+"\n");
			if(randomSeqs.getSequence(seq.getHeader())!=null)
			{
				BasicSequence randomSeq=randomSeqs.getSequence(seq.getHeader()).iterator().next();
				bwRandomSeqs.write(">"+randomSeq.getHeader()+"\n"+randomSeq.getSeq()+"\n");
			}
		}
		
		int writtenExonic=0;
		// Writes only peaks that have a control. The counter rises by two per pair, so at most
		// nLoad pairs are written.
		for(int ind=ranks.length-1;ind>=0 && writtenExonic<nLoad*2;ind--)
		{
			BasicSequence seq=seqList.get(ranks[ind]);
			if(randomSeqs.getSequence(seq.getHeader())==null) continue;
			
			bwExonicSeqs.write(">"+seq.getHeader()+"\n"+seq.getSeq()+"\n");
			writtenExonic++;
			BasicSequence randomSeq=randomSeqs.getSequence(seq.getHeader()).iterator().next();
			bwRandomForExonicSeqs.write(">"+randomSeq.getHeader()+"\n"+randomSeq.getSeq()+"\n");
			writtenExonic++;
		}
		
		bwExonicSeqs.close();
		bwSeqs.close();
		bwRandomSeqs.close();
		bwRandomForExonicSeqs.close();
	}
	
	/**
	 * Builds a gene database from geneFile, read as an annotation table when the name contains
	 * ".txt" and as BED otherwise. It then runs analyzeNarrowPeak on every bigBed narrowPeak row
	 * of the metadata, with no assembly filter, and writes one summary line per file.
	 */
	public void analyzeMeta(String metaFile,String geneFile,String outBase) throws IOException
	{
		LocatedGeneDb geneDB=null;
		if(geneFile.indexOf(".txt")>-1) geneDB=LocatedGeneDb.generateDb(TaxonomyUniverse.getHuman(),geneFile,geneFile.endsWith(".gz") ? CompressionType.GZIP : CompressionType.UNCOMPRESSED);
		else geneDB=LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(),geneFile,true,geneFile.endsWith(".gz") ? CompressionType.GZIP : CompressionType.UNCOMPRESSED,"\t");
		
		String[][] metaTable=OutputUtilities.readStringTable(metaFile,true);
		
		List<String> headers=Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		
		BufferedWriter bw=OutputUtilities.openOutput(outBase);
		bw.write("SampleID\tCellType\tAntibody\tReplicate\tTotalFeatures");
		bw.write("\tCodingExons\tCodingIntrons\tncRNAs");
		bw.write("\tCDS\t5'UTR\t3'UTR");
		bw.write("\tFirst 100 bases\tLast 100 bases\tLong exons\tNo match");
		bw.write("\n");
		
		for(String[] metaRow : metaTable)
		{
			if(!metaRow[headers.indexOf("File format")].equals("bigBed narrowPeak")) continue;
			String cellType=metaRow[headers.indexOf("Biosample term name")];
			String ab=metaRow[headers.indexOf("Experiment target")];
			String rep=metaRow[headers.indexOf("Biological replicate(s)")];
			// The extra data holds three tab-separated fields, matching the CellType, Antibody and
			// Replicate header columns.
			String statLine=analyzeNarrowPeak(metaRow[0],ab,geneDB,cellType+"\t"+ab+"\t"+rep);
			bw.write(statLine+"\n");
			// Flushing after each file keeps the lines already written when a later file fails.
			bw.flush();
		}
		bw.close();
	}
	
	/**
	 * Reads every feature of filename + ".bb", from chromosome id 0 to the last chromosome's end,
	 * and keeps those meeting both thresholds as single-exon entries. The code reads the fields
	 * after the coordinates as 0 name, 1 score, 2 strand, 3 enrichment and 4 significance.
	 */
	public static LocatedGeneDb loadNarrowPeak(String filename,double sigThres,double enrichThres) throws IOException
	{
		LocatedGeneDb outDB=new LocatedGeneDb(TaxonomyUniverse.getHuman());
		BBFileReader bbReader=new BBFileReader(filename+".bb");        
		BigBedIterator bbi=bbReader.getBigBedIterator(bbReader.getChromsomeFromId(0), 0, bbReader.getChromsomeFromId(bbReader.getChromosomeNames().size()-1), Integer.MAX_VALUE, false);
		int clusterCount=0;
		while(bbi.hasNext())
		{
			clusterCount++;
			BedData feature=bbi.next();
			String chr=feature.getChromosome();
			char strand=feature.getRestOfFields().split("\t")[2].charAt(0);
			GenePositionInfo pos=new GenePositionInfo(chr,feature.getStartBase(),feature.getEndBase(),strand);
			String id=feature.getRestOfFields().split("\t")[0];
			HashMap<String,String> props=new HashMap<String,String>();
			
			double enrich=Double.parseDouble(feature.getRestOfFields().split("\t")[3]);
			// The comparisons keep ties. Example: with a threshold of 1, an enrichment of 1.0 is
			// kept and 0.99 is dropped.
			if(enrich<enrichThres) continue;
			
			double sig=Double.parseDouble(feature.getRestOfFields().split("\t")[4]);
			if(sig<sigThres) continue;
			
			// The original strings are stored as properties, so later parsing sees exactly the
			// file's text.
			props.put("Enrichment",feature.getRestOfFields().split("\t")[3]);
			props.put("Significance",feature.getRestOfFields().split("\t")[4]);
			outDB.addGene(chr,id,pos.getStart(),pos.getEnd(),strand,id,id,0,0,LincUtils.buildSingleExon(pos.getStart(),pos.getEnd()),props);
		}
		bbReader.close();
		return(outDB);
	}
	
	/**
	 * Classifies each feature of filename + ".bb" against same-strand genes in geneDB and writes
	 * one labelled row per feature to a file named from targetName and filename. It then writes
	 * per-transcript 3'UTR and whole-transcript density tables and returns one tab-separated line
	 * of category counts.
	 */
	public String analyzeNarrowPeak(String filename,String targetName,LocatedGeneDb geneDB,String extraData) throws IOException
	{
		BBFileReader bbReader=new BBFileReader(filename+".bb");
		
		Map<String,Set<BedData>> geneTo3UTRTargets=new HashMap<String,Set<BedData>>();
		Map<String,Set<BedData>> geneToAllTargets=new HashMap<String,Set<BedData>>();
		
		BufferedWriter bwSpecific=OutputUtilities.openOutput(targetName+"_"+filename+".withStats.txt");
		
	    BigBedIterator bbi=bbReader.getBigBedIterator(bbReader.getChromsomeFromId(0), 0, bbReader.getChromsomeFromId(bbReader.getChromosomeNames().size()-1), Integer.MAX_VALUE, false);
		int clusterCount=0;
		
		int exonCount=0;
		int intronCount=0;
		int ncCount=0;
		int cdsCount=0;
		int utr3Count=0;
		int utr5Count=0;
		int first100Count=0;
		int last100Count=0;
		int noMatchCount=0;
		int longExonCount=0;
		
		while(bbi.hasNext())
		{
			clusterCount++;
			BedData feature=bbi.next();
			// Features on chromosomes missing from geneDB add to clusterCount but get no row and
			// no category.
			if(!geneDB.getChrNames().contains(feature.getChromosome())) continue;
			
			String chr=feature.getChromosome();
			char strand=feature.getRestOfFields().split("\t")[2].charAt(0);
			GenePositionInfo pos=new GenePositionInfo(chr,feature.getStartBase(),feature.getEndBase(),strand);
			
			int score=Integer.parseInt(feature.getRestOfFields().split("\t")[1]);
			String name=feature.getRestOfFields().split("\t")[0];
			
			boolean codingMatched=false;
			boolean ncRNAMatched=false;
			boolean geneMatched=false;
			boolean exonMatched=false;
			boolean cdsMatched=false;
			boolean utr5matched=false;
			boolean utr3matched=false;
			boolean first100Matched=false;
			boolean last100Matched=false;
			boolean longExonMatched=false;

			Set<String> geneNames=new TreeSet<String>();
			for(LocatedGene gene:geneDB.getGenesByChr(chr))
			{
				if(gene.getOrientation()!=strand) continue;
				if(gene.getOverlap(pos.getStart(),pos.getEnd())<=0) continue;
				
				// Genes without a CDS count only through exon overlap, and continue skips the
				// coding classification for them.
				if(gene.getCdsStart()==gene.getCdsEnd())
				{
					if(gene.getExonOverlap(pos)>0) { geneNames.add(gene.getName()); ncRNAMatched=true; geneMatched=true; }
					continue;
				}
				
				// Any overlap with a coding gene's span sets codingMatched, so a feature that
				// touches no coding exon is labelled Intron.
				codingMatched=true;
				geneMatched=true;
				if(gene.getExonOverlap(pos)>0)
				{
					// Only internal exons of at least 1000 bases count as long. The first and last
					// exons are never tested.
					for(int exonInd=1;exonInd<gene.sizeExons()-1;exonInd++)
					{
						long[] exon=gene.getExon(exonInd);
						if(exon[1]-exon[0]>=1000)
							if(pos.getOverlap(exon[0],exon[1])>0) longExonMatched=true;
					}
					
					CollectionUtil.addToMultiMap(gene.getIdentifier(),feature,geneToAllTargets);
					geneNames.add(gene.getName());
					exonMatched=true;
					geneMatched=true;
					if(gene.getOrientation()=='+')
					{
						// First and last 100 compare the feature start with the gene ends, with
						// roles swapped on '-'. Example: a gene from 1000 to 5000 and a start of
						// 1050 give First100 on '+' and Last100 on '-'.
						if(feature.getStartBase()<=gene.getStart()+100) first100Matched=true;
						else if(feature.getStartBase()>=gene.getEnd()-100) last100Matched=true;
						
						// On '+', a feature starting after the CDS end is 3'UTR, one ending before
						// the CDS start is 5'UTR, and anything touching the CDS, including one
						// that straddles its edge, is CDS. On '-', the two UTR labels swap.
						if(feature.getStartBase()>gene.getCdsEnd()) { CollectionUtil.addToMultiMap(gene.getIdentifier(),feature,geneTo3UTRTargets); utr3matched=true; }
						else if(feature.getEndBase()<gene.getCdsStart()) { utr5matched=true; }
						else { cdsMatched=true; }
					}
					else
					{
						if(feature.getStartBase()<=gene.getStart()+100) last100Matched=true;
						else if(feature.getStartBase()>=gene.getEnd()-100) first100Matched=true;
						
						if(feature.getStartBase()>gene.getCdsEnd()) { utr5matched=true; }
						else if(feature.getEndBase()<gene.getCdsStart()) { CollectionUtil.addToMultiMap(gene.getIdentifier(),feature,geneTo3UTRTargets); utr3matched=true; }
						else { cdsMatched=true; }
					}
				}
			}
			
			// The text after the last underscore of the feature name goes into its own column.
			String[] toks=name.split("_");
			bwSpecific.write(pos.getPositionString()+"\t"+pos.getOrientation()+"\t"+name+"\t"+toks[toks.length-1]+"\t"+score);
			
			// Exon overlap outranks intron, which outranks ncRNA. Flags from different transcripts
			// can combine, so the CDS and UTR counts may add up to more than exonCount.
			if(exonMatched)	
			{
				exonCount++;
				if(longExonMatched) longExonCount++;
				if(cdsMatched) { bwSpecific.write("\tCDS"); cdsCount++; }
				if(utr5matched) { bwSpecific.write("\t5'UTR"); utr5Count++; }
				if(utr3matched) { bwSpecific.write("\t3'UTR"); utr3Count++; }
				
				if(first100Matched) { bwSpecific.write("\tFirst100"); first100Count++; }
				if(last100Matched) { bwSpecific.write("\tLast100"); last100Count++; }
			}
			else if(codingMatched) { bwSpecific.write("\tIntron"); intronCount++; }
			else if(ncRNAMatched)  { bwSpecific.write("\tnRNA"); ncCount++; }
			
			// A feature overlapping only a non-coding gene's intron sets no flag and is reported
			// as "No match".
			if(!geneMatched) { bwSpecific.write("\tNo match"); noMatchCount++; }
			// One gene name is written bare; several are written as a bracketed sorted set.
			if(geneNames.size()==1)
			{
				bwSpecific.write("\t"+geneNames.iterator().next());
			}
			else if(geneNames.size()>1)
			{
				bwSpecific.write("\t"+geneNames);
			}

			bwSpecific.write("\n");
		}
		bwSpecific.close();
		bbReader.close();
		
		// Output two stats files: 3'UTR stats with just 3'UTR-overlapping, and genome-wide stats with everything
		BufferedWriter bwUTR=OutputUtilities.openOutput(filename+".3utr_stats.txt");
		BufferedWriter bwAll=OutputUtilities.openOutput(filename+".site_stats.txt");
		
		for(String chr : geneDB.getChrNames())
			for(LocatedGene gene : geneDB.getGenesByChr(chr))
			{
				long utrLength=gene.get3UTRExonicLength();
				// Transcripts under 200 exonic bases are left out of both density tables.
				if(gene.getExonicLength()<200) continue;
				
				bwUTR.write(gene.getIdentifier()+"\t"+utrLength);
				bwAll.write(gene.getIdentifier()+"\t"+gene.getExonicLength());
				
				// The 3'UTR density is 0 when there are no 3'UTR features or the UTR is under 50
				// bases. Otherwise it is merged sites per 1000 UTR bases. Example: 3 sites in 1500
				// bases give 2.0.
				if(!geneTo3UTRTargets.containsKey(gene.getIdentifier()) || utrLength<50)
					bwUTR.write("\t0\t0");
				else
				{
					
					AbstractList<long[]> segments=new ArrayList<long[]>();
					AbstractList<long[]> nrSegments=new ArrayList<long[]>();
					
					for(BedData region : geneTo3UTRTargets.get(gene.getIdentifier()))
						segments.add(new long[] {region.getStartBase(),region.getEndBase()});
					LincUtils.unifyRegions(nrSegments,segments);
					
					bwUTR.write("\t"+nrSegments.size());
					bwUTR.write("\t"+(1000f*nrSegments.size()/utrLength));
				}
				
				if(!geneToAllTargets.containsKey(gene.getIdentifier()))
				{
					bwAll.write("\t0\t0");
				}
				else 
				{
					// The whole-transcript count uses the raw set of features, not merged regions.
					// Example: 5 features on 2500 exonic bases give 2.0 per 1000 bases.
					bwAll.write("\t"+geneToAllTargets.get(gene.getIdentifier()).size());
					bwAll.write("\t"+(1000f*geneToAllTargets.get(gene.getIdentifier()).size()/gene.getExonicLength()));
				}
				bwUTR.write("\n");
				bwAll.write("\n");
			}
		bwUTR.close();
		bwAll.close();
			
		// The field order matches the header written by analyzeMeta and by the analyze_narrow_peak
		// command.
		String statLine=filename+"\t"+extraData+"\t"+String.format("%,d",clusterCount);
		statLine+="\t"+String.format("%,d",exonCount)+"\t"+String.format("%,d",intronCount)+"\t"+String.format("%,d",ncCount);
		statLine+="\t"+String.format("%,d",cdsCount)+"\t"+String.format("%,d",utr5Count)+"\t"+String.format("%,d",utr3Count);
		statLine+="\t"+String.format("%,d",first100Count)+"\t"+String.format("%,d",last100Count)+"\t"+String.format("%,d",longExonCount)+"\t"+String.format("%,d",noMatchCount);
		System.out.println(statLine);
		return(statLine);
	}
	
	
	/**
	 * Pools all peak sets for targetName in one cell line and merges them per chromosome and
	 * strand into intervals. Each interval gets its highest significance and enrichment, gene
	 * annotation categories, and the other factors whose peaks overlap it directly or within
	 * radius. The detail file has one row per interval. The summary file has one row per other
	 * factor, with counts and ratios.
	 */
	public void analyzeCoBinding(String metaFile,String targetName,String cellLine,String geneDb,String trans2nameFile,int radius,int multiSiteThres,String outFile) throws IOException
	{
		String[][] metaTable=OutputUtilities.readStringTable(metaFile,true);
		
		List<String> headers=Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		
		AbstractList<LocatedGeneDb> targetDBs=new ArrayList<LocatedGeneDb>();
		SortedMap<String,AbstractList<LocatedGeneDb>> otherDBs=new TreeMap<String,AbstractList<LocatedGeneDb>>();
		Map<String,Integer> otherToTotal=new HashMap<String,Integer>();
		
		LocatedGeneDb genes=LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(),geneDb,true,geneDb.endsWith(".gz") ? CompressionType.GZIP : CompressionType.UNCOMPRESSED,"\t");
		Map<String,String> gene2name=TranslationUtilities.loadMapping(trans2nameFile);
		
		for(String[] metaRow :metaTable)
		{
			if(!metaRow[headers.indexOf("File format")].equals("bigBed narrowPeak")) continue;
			if(!metaRow[headers.indexOf("Assembly")].equals("hg19")) continue;
			
			String cellType=metaRow[headers.indexOf("Biosample term name")];
			if(!cellType.equals(cellLine)) continue;
			String ab=metaRow[headers.indexOf("Experiment target")];
			// Every matching file is loaded with significance at least 2 and enrichment at least
			// 1.
			LocatedGeneDb clipDB=loadNarrowPeak(metaRow[0],2,1);
	
			if(ab.contains(targetName))
			{
				targetDBs.add(clipDB);
			}
			else
			{
				if(!otherDBs.containsKey(ab)) otherDBs.put(ab,new ArrayList<LocatedGeneDb>());
				otherDBs.get(ab).add(clipDB);
				// otherToTotal sums peak counts over all files of a factor and is the denominator
				// used in the summary ratios.
				CollectionUtil.incCountMap(otherToTotal, ab,clipDB.getAllGenes().size());
				System.out.println(ab+"\t"+clipDB.getAllGenes().size());
			}
		}
		
		System.out.println("Comparing "+targetDBs.size()+ " peak sets to those of "+otherDBs.size()+" other factors");
		// Without any target peak sets, nothing is written.
		if(targetDBs.isEmpty()) { System.out.println("No target peaks found"); return; }
		
		int totalTargetPeaks=0;
		SortedMap<String,Integer> otherToDirect=new TreeMap<String,Integer>();
		SortedMap<String,Integer> otherToRadius=new TreeMap<String,Integer>();
		
		BufferedWriter bwDetail=OutputUtilities.openOutput(outFile+".detail.txt");
		// Intervals come only from chromosomes present in the first target peak set.
		for(String chr : targetDBs.get(0).getChrNames())
		{
			for(char orient : new char[] {'+','-'})
			{
				System.out.println(chr+" "+orient);
				AbstractList<long[]> targetIntervals=new ArrayList<long[]>();
				// Combine all regions we are going to map, iterate on non-overlapping intervals
				for(LocatedGeneDb db : targetDBs)
				{
					if(!db.getChrNames().contains(chr))	continue;
					for(LocatedGene peak : db.getGenesByChr(chr))
					{
						if(peak.getOrientation()!=orient) continue;
						targetIntervals.add(new long[]{peak.getStart(),peak.getEnd()});
					}
				}
				AbstractList<long[]> nrTargetIntervals=new ArrayList<long[]>();
				// Each merged interval is treated as one target peak in the totals below.
				LincUtils.unifyRegions(nrTargetIntervals, targetIntervals);
				
				for(long[] interval : nrTargetIntervals)
				{
					double maxSig=0;
					double maxEnrich=0;
					
					for(LocatedGeneDb db : targetDBs)
					{
						for(LocatedGene peak : db.getGenesByChr(chr))
						{
							if(peak.getOverlap(interval[0],interval[1])>0)
							{
								maxSig=Math.max(maxSig, Double.parseDouble(peak.getProp("Significance")));
								maxEnrich=Math.max(maxEnrich, Double.parseDouble(peak.getProp("Enrichment")));
							}
						}
					}
					
					boolean genic=false;
					Set<String> categories=new TreeSet<String>();
					Set<String> geneIds=new TreeSet<String>();
					Set<String> geneNames=new TreeSet<String>();
					
					
					for(LocatedGene gene : genes.getGenesByChr(chr))
					{
						if(gene.getOrientation()!=orient) continue;
						// Genes shorter than 500 bases are not used for annotation.
						if(gene.getLength()<500) continue;
						// A gene is associated when its span, widened by 200 bases each side,
						// touches the interval. Example: a gene ending at 2000 still gets an
						// interval starting at 2150.
						if(gene.getEnd()+200>=interval[0] && gene.getStart()-200<=interval[1])
						{
							geneIds.add(gene.getIdentifier());
							geneNames.add(gene2name.get(gene.getIdentifier()));

							// Promoter and PolyA mark overlap with 200 bases on either side of the
							// gene's 5' and 3' ends.
							if(LincUtils.getOverlap(interval,new long[] {gene.get5End()-200,gene.get5End()+200})>0) categories.add("Promoter");
							if(LincUtils.getOverlap(interval,new long[] {gene.get3End()-200,gene.get3End()+200})>0) categories.add("PolyA");
							
							boolean overlapsExon=false;
							for(long[] exon : gene.getExons())
							{
								int exonLen=(int)(exon[1]-exon[0]);
								
								int exonOverlap=(int)LincUtils.getOverlap(interval,exon);
								if(exonOverlap>0)
								{
									categories.add("Exonic");
									overlapsExon=true;
									// For a partial exon overlap, running past the exon end or
									// starting before it adds 5'SS or 3'SS according to the
									// gene's strand.
									if(exonOverlap<exonLen)
									{
										if(interval[1]>exon[1]) categories.add(gene.getOrientation()=='+' ? "5'SS" : "3'SS");
										if(interval[0]<exon[0]) categories.add(gene.getOrientation()=='+' ? "3'SS" : "5'SS");
									}
									
									// For a gene without a CDS, continue skips the UTR/CDS labels
									// for this exon but still checks its remaining exons.
									if(gene.getCdsStart()==gene.getCdsEnd()) { categories.add("ncRNA"); continue; }
									
									// An interval wholly before the CDS start is 5'UTR on '+' and
									// 3'UTR on '-'. One wholly at or after the CDS end is the
									// reverse, and one touching the CDS is CDS.
									if(interval[1]<gene.getCdsStart())
									{
										if(gene.getOrientation()=='+') categories.add("5'UTR");
										else categories.add("3'UTR");
									}
									else if(interval[0]>=gene.getCdsEnd())
									{
										if(gene.getOrientation()=='+') categories.add("3'UTR");
										else categories.add("5'UTR");
									}
									else categories.add("CDS");
								}
							}
							// Intronic is added only when the interval overlaps the gene span
							// without touching any of its exons.
							if(!overlapsExon && gene.getOverlap(interval[0],interval[1])>0)
								categories.add("Intronic");
						}
					}
					
					totalTargetPeaks++;
					Set<String> withDirectOverlap=new TreeSet<String>();
					Set<String> withRadiusOverlap=new TreeSet<String>();
					
					for(String other : otherDBs.keySet())
					{
						int directOverlaps=0;
						int radiusOverlaps=0;
						for(LocatedGeneDb otherDB : otherDBs.get(other))
						{
							if(!otherDB.getChrNames().contains(chr)) continue;
							for(LocatedGene otherPeak : otherDB.getGenesByChr(chr))
							{
								// With a non-negative radius, a direct overlap also lies within
								// the padded window, so direct counts never exceed radius counts.
								if(otherPeak.getOverlap(interval[0]-radius,interval[1]+radius)>0)
								{
									withRadiusOverlap.add(other);
									radiusOverlaps++;
									
									if(otherPeak.getOverlap(interval[0],interval[1])>0)
									{
										withDirectOverlap.add(other);
										directOverlaps++;
									}
								}
							}
						}
						
						// Counts are summed over all intervals, including zeros, so every other
						// factor gets an entry once at least one interval exists.
						CollectionUtil.incCountMap(otherToDirect, other, directOverlaps);
						CollectionUtil.incCountMap(otherToRadius, other, radiusOverlaps);
					}

					bwDetail.write(chr+":"+interval[0]+"-"+interval[1]+"\t"+maxEnrich+"\t"+maxSig+"\t"+orient+"\t"+geneIds+"\t"+geneNames+"\t"+categories+"\t"+withDirectOverlap+"\t"+withRadiusOverlap);
					bwDetail.write("\n");
				}
			}
		}
		
		bwDetail.close();
		
		BufferedWriter bw=OutputUtilities.openOutput(outFile);
		// If no interval was found, otherToDirect stays empty and the summary file has no rows.
		for(String other : otherToDirect.keySet())
		{
			bw.write(targetName+"\t"+totalTargetPeaks+"\t"+other+"\t"+otherToTotal.get(other)+"\t"+otherToDirect.get(other)+"\t"+otherToRadius.get(other));
			// Each ratio is 2*overlaps/(target intervals + other peaks). Example: 120 direct
			// overlaps with 400 intervals and 800 other peaks gives 0.20.
			bw.write("\t"+String.format("%3.2f",2.0*otherToDirect.get(other)/(totalTargetPeaks+otherToTotal.get(other)))+"\t"+String.format("%3.2f",2.0*otherToRadius.get(other)/(totalTargetPeaks+otherToTotal.get(other))));
			bw.write("\n");
		}
		bw.close();
	}
	
	/**
	 * Dispatches on args[0] and passes the remaining positional arguments to the matching method.
	 * An unknown command throws IllegalStateException.
	 */
	public static final void main(String[] args) throws Exception
	{
		AnalyzeENCODECLIP script=new AnalyzeENCODECLIP();
		
		if(args[0].equals("analyze_cobinding"))
		{
			script.analyzeCoBinding(args[1],args[2],args[3],args[4],args[5],Integer.parseInt(args[6]),Integer.parseInt(args[7]),args[8]);
		}
		else if(args[0].equals("simple_motif"))
		{
			script.compareSimpleMotifs(args[1].split(","),Integer.parseInt(args[2]),args[3]);
		}
		else if(args[0].equals("specific_factor"))
		{
			script.analyzeSpecificFactor(args[1],args[2],args[3],args[4],args[5],Double.parseDouble(args[6]),Double.parseDouble(args[7]));
		}
		else if(args[0].equals("specific_factor_narrowPeak"))
		{
			String targetName=args[1];
			// Replicate labels and peak files are both comma lists. Label k belongs to file k, so
			// the two lists must have the same length.
			AbstractList<String> reps=new ArrayList<String>(Arrays.asList(args[2].split(",")));

			AbstractList<LocatedGeneDb> targetDBs=new ArrayList<LocatedGeneDb>();
			// Fixed filters for this command: score column 4 at least 5 and enrichment at least
			// 10.
			double minScore=5;
			double minEnrich=10;
			for(String bedFile : args[3].split(","))
			{
				LocatedGeneDb db=new LocatedGeneDb(TaxonomyUniverse.getHuman());
				for(String[] row : OutputUtilities.readStringTable(bedFile,false,bedFile.endsWith(".gz") ? CompressionType.GZIP : CompressionType.UNCOMPRESSED))
				{				
					double score=Double.parseDouble(row[4]);
					// Enrichment is column 6 divided by column 8. Example: 40/2 = 20 passes, while
					// 15/2 = 7.5 is dropped.
					double enrich=Double.parseDouble(row[6])/Double.parseDouble(row[8]);
					if(score<minScore || enrich<minEnrich) continue;
				
					long start=Long.parseLong(row[1]);
					long end=Long.parseLong(row[2]);

					HashMap<String,String> props=new HashMap<String,String>();
					// Only "Enrichment" is set, which is the only property analyzeSpecificFactor
					// reads.
					props.put("Enrichment",String.valueOf(enrich));
						
					db.addGene(row[0],row[3],start,end,row[5].charAt(0),row[3],row[3],0,9,LincUtils.buildSingleExon(start,end),props);
				}
				targetDBs.add(db);
			}
			
			String cellLine=args[4];
			AbstractList<String> cellLines=new ArrayList<String>();
			// Every replicate gets the same cell line, which keeps cellLines the same length as
			// reps.
			for(int k=0;k<reps.size();k++) cellLines.add(cellLine);

			String refseqBED=args[5];
			String outFile=args[6];
			
			script.analyzeSpecificFactor(targetName,targetDBs,cellLines,reps,refseqBED,outFile);
		}
		else if(args[0].equals("analyzefRIPSeq"))
		{
			script.analyzefRIPSeq();
		}
		else if(args[0].equals("analyze_meta"))
		{
			script.analyzeMeta(args[1],args[2],args[3]);
		}
		else if(args[0].equals("analyze_narrow_peak"))
		{
			String inFile=args[1];
			String geneFile=args[2];
			String outFile=args[3];
			// The fourth argument becomes the target name that prefixes the per-feature output
			// file.
			String geneName=args[4];
			LocatedGeneDb db=LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(),geneFile,true,args[2].endsWith(".gz") ? CompressionType.GZIP : CompressionType.UNCOMPRESSED,"\t");

			BufferedWriter bw=OutputUtilities.openOutput(outFile);
			bw.write("SampleID\tExtraData\tTotalFeatures");
			bw.write("\tCodingExons\tCodingIntrons\tncRNAs");
			bw.write("\tCDS\t5'UTR\t3'UTR");
			bw.write("\tFirst 100 bases\tLast 100 bases\tLong exons\tNo match\n");
	
			// Passing empty extra data leaves the ExtraData column blank.
			String statLine=script.analyzeNarrowPeak(inFile,geneName,db,"");
			bw.write(statLine+"\n");
			bw.close();
		}
		else if(args[0].equals("combine_rnaseq"))
		{
			script.analyzeRNASeq(args[1],args[2],args[3]);
		}
		else if(args[0].equals("combine_tracks"))
		{
			script.compareRNASeqTracks(args[1]);
		}
		else if(args[0].equals("load_top"))
		{
			script.loadTopPeaks(args[1],args[2],args[3],args[4],args[5],Integer.parseInt(args[6]),Integer.parseInt(args[7]),args[8],Boolean.parseBoolean(args[9]));
		}
		else if(args[0].equals("find_enriched_regions"))
		{
			// args[2] lists peak file base names, which findEnrichedWindows loads with
			// loadNarrowPeak.
			AbstractList<String> bedFileList=OutputUtilities.readIds(args[2]);
			Map<String,String> enst2name=TranslationUtilities.loadMapping(args[3],args[3].endsWith(".gz") ? CompressionType.GZIP : CompressionType.UNCOMPRESSED);
			Map<String,String> enst2ensg=TranslationUtilities.loadMapping(args[4],args[4].endsWith(".gz") ? CompressionType.GZIP : CompressionType.UNCOMPRESSED);
			String[] bedFileArr=new String[bedFileList.size()];
			bedFileList.toArray(bedFileArr);
			String outFile=args[5];
			
			script.findEnrichedWindows(args[1],enst2name,enst2ensg,bedFileArr,outFile);
		}
		else
		{
			throw new IllegalStateException("Unknown command "+args[0]);
		}
	}
}
