/*
 * Counts how RNA-seq alignments read through, splice across or skip the introns of gene models,
 * reading BAM files with htsjdk and writing tab-separated tables, BED files and console summaries.
 * main picks one of three modes. process sorts every read of one gene region into exclusive
 * categories. findGoodIntrons counts spliced reads for each distinct intron of each gene and
 * writes an intronStats table of kept and discarded introns, which quantifySplicing reads back and
 * scores intron by intron with quantifySingleIntron. The last two use the same shard rule (digit
 * sum of the gene ID modulo 10) and the same outBase.chr.code file prefix, so quantify_gtf needs
 * an earlier find_introns_gtf run with the same values. Every CIGAR walk keeps a 0-based reference
 * position, so it lines up with the half-open exon intervals whose end and next start form an
 * intron.
 */
package scripts.lincs.util;

import edu.mitetix.compbio.geneorder.GenePositionInfo;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.OutputUtilities.CompressionType;

import htsjdk.samtools.Cigar;
import htsjdk.samtools.CigarElement;
import htsjdk.samtools.CigarOperator;
import htsjdk.samtools.DefaultSAMRecordFactory;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordIterator;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.ValidationStringency;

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
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import scripts.lincs.LincUtils;
import scripts.lincs.util.QuantifySplicingEfficiency.LibraryType;

public class QuantifyProcessingEvents
{
	private Cigar usSupportedIntronReads;
	
	/**
	 * Decides whether a read's alignment orientation matches the feature strand for the library
	 * layout. UNSTRANDED accepts every read. FF_FIRSTSTRAND rejects unpaired reads and takes the
	 * read's own orientation. FR_FIRSTSTRAND flips orientation for unpaired reads and first mates
	 * (a reverse-strand first mate matches '+') and keeps it for second mates. FR_SECONDSTRAND
	 * does the opposite and flips only for second mates. A LibraryType value without a case here
	 * returns false, so all its reads would be dropped.
	 */
	public boolean checkStrand(LibraryType lType,SAMRecord samRecord,char strand)
	{
		switch(lType)
		{
			case UNSTRANDED:
				return true;
			case FF_FIRSTSTRAND:
				if(!samRecord.getReadPairedFlag()) return false;
				return samRecord.getReadNegativeStrandFlag()?(strand=='-'):(strand=='+');
			case FR_FIRSTSTRAND:
				if(samRecord.getReadPairedFlag()&&(!samRecord.getFirstOfPairFlag()))
					return samRecord.getReadNegativeStrandFlag()?(strand=='-'):(strand=='+');
				// Unpaired reads also reach this line, so they are treated like first mates.
				return samRecord.getReadNegativeStrandFlag()?(strand=='+'):(strand=='-');
			case FR_SECONDSTRAND:
				if(samRecord.getReadPairedFlag()&&(samRecord.getSecondOfPairFlag()))
					return samRecord.getReadNegativeStrandFlag()?(strand=='+'):(strand=='-');
				// Unpaired reads and first mates keep their own orientation here.
				return samRecord.getReadNegativeStrandFlag()?(strand=='-'):(strand=='+');
				default:
					return false;
		}
			
	}
	
	public int[][] countSplicedOnlyInIntrons(AbstractList<long[]> introns,SamReader samReader,
			String chr,long start,long end,char strand,LibraryType lType)
	{
		// With contained=false htsjdk returns every read that overlaps the window, so the bounds
		// are checked again below.
		SAMRecordIterator iter=samReader.query(chr, (int)start, (int)end, false);
		int[][] outCounts=new int[introns.size()][4];
		Map<String,Integer> eventCount=new TreeMap<String,Integer>();
		while(iter.hasNext())
		{
			SAMRecord record=iter.next();
			// Requiring an N in the CIGAR string keeps only reads with at least one gap.
			if(record.getReadUnmappedFlag()||(!record.getReferenceName().equals(chr))||
					(record.getAlignmentStart()>=end)||
					(record.getAlignmentEnd()<start)||
					(!checkStrand(lType,record,strand))||
					record.getCigarString().indexOf("D")>-1||
					record.getCigarString().indexOf("I")>=0||
					record.getCigarString().indexOf("N")==-1) continue;
			int startExon=-1;
			int endExon=-1;
			int startIntron=-1;
			int endIntron=-1;
			// The site maps are rebuilt for every read from the same introns. Each key holds a
			// list, so all introns that share a start or an end are credited.
			TreeMap<Long,AbstractList<Integer>> map5P=new TreeMap<Long,AbstractList<Integer>>();
			TreeMap<Long,AbstractList<Integer>> map3P=new TreeMap<Long,AbstractList<Integer>>();
			for(int intronInd=0;intronInd<introns.size();intronInd++)
			{
				long[] intron=introns.get(intronInd);
				if(!map5P.containsKey(intron[0]))map5P.put(intron[0], new ArrayList<Integer>());
				if(!map3P.containsKey(intron[1]))map3P.put(intron[1], new ArrayList<Integer>());
				map5P.get(intron[0]).add(intronInd);
				map3P.get(intron[1]).add(intronInd);
			}
			Cigar cigar=record.getCigar();
			// curPos is 0-based. A read at 1-based 101 with 50M200N50M gives curPos 100, then 150
			// after the M (checked as a take-off site), then 350 after the N (checked as a
			// touch-down site).
			long curPos=record.getAlignmentStart()-1;
			int posWithinRead=0;
			long lastPos=-1;
			boolean prevInsert=false;
			boolean closeToSpliceSite=false;
			AbstractList<Integer> takeOffs=new ArrayList<Integer>();
			AbstractList<Integer> touchDowns=new ArrayList<Integer>();
			for(CigarElement elem:cigar.getCigarElements())
				if(elem.getOperator().equals(CigarOperator.M))
				{
					// prevInsert is set by N and never cleared in this loop, so every M after the
					// first gap is checked as a touch-down.
					if(prevInsert&&map3P.containsKey(curPos))
						touchDowns.addAll(map3P.get(curPos));
					curPos+=elem.getLength();					
				}
				else if(elem.getOperator().equals(CigarOperator.N))
				{
					prevInsert=true;
					if(map5P.containsKey(curPos))
						takeOffs.addAll(map5P.get(curPos));
					curPos+=elem.getLength();
				}
			
			if(takeOffs.isEmpty()&&touchDowns.isEmpty());
			else CollectionUtil.incCountMap(eventCount, takeOffs.toString()+"-"+touchDowns.toString());			
			//Count events
			for(int intronInd:CollectionUtil.getOverlap(takeOffs, touchDowns))
				outCounts[intronInd][0]++;
			for(int intronInd:CollectionUtil.getSubtraction(takeOffs, touchDowns))
				outCounts[intronInd][1]++;
			for(int intronInd:CollectionUtil.getSubtraction(touchDowns, takeOffs))
				outCounts[intronInd][2]++;									
		}
		iter.close();
		return outCounts;
	}
	
	/**
	 * Sorts every read that lies wholly inside pos, checking it against the merged exons of
	 * transcripts. Prints counts and percentages and writes bamFile.unclear.txt, bamFile.<first
	 * transcript id>.stats.txt and bamFile.byIntron.txt. Introns here are the gaps between
	 * consecutive entries of nrExons. transcripts must not be empty, because the stats file name
	 * takes the identifier of its first element.
	 */
	public void process(String bamFile,GenePositionInfo pos,Collection<LocatedGene> transcripts) throws IOException
	{
		AbstractList<long[]> exons=new ArrayList<long[]>();
		AbstractList<long[]> introns=new ArrayList<long[]>();
		for(LocatedGene transcript:transcripts)
			for(long[] exon:transcript.getExons())
				exons.add(exon);
		AbstractList<long[]> nrExons=new ArrayList<long[]>();
		// LincUtils.unifyRegions fills nrExons from the exons of all transcripts. The gaps between
		// its consecutive entries become the introns, so [0,100) and [200,300) give intron
		// {100,200}.
		LincUtils.unifyRegions(nrExons, exons);
		for(int k=1;k<nrExons.size();k++)
			introns.add(new long[]{nrExons.get(k-1)[1],nrExons.get(k)[0]});
		SamReader samReader = SamReaderFactory.make().
				validationStringency(ValidationStringency.SILENT).
				samRecordFactory(DefaultSAMRecordFactory.getInstance()).
				open(new File(bamFile));				
		BufferedWriter bwUnclear=OutputUtilities.openOutput(bamFile+".unclear.txt");
		BufferedWriter bwOut=OutputUtilities.openOutput(bamFile+"."+transcripts.iterator().next().getIdentifier()+".stats.txt");
		samReader.getFileHeader();
		int totalReads=0;
		int processedReads=0;
		int withinExon=0;
		int[] withinIntron=new int[introns.size()];
		int unspliced=0;
		int singleIntronSpan=0;
		int multiIntronSpan=0;
		int nCloseToSpliceSite=0;
		int skipping=0;
		int unclear=0;
		// contained=true returns only reads whose alignment lies entirely inside the region.
		SAMRecordIterator iter=samReader.query(pos.getChromosome(), (int)pos.getStart(), 
				(int)pos.getEnd(), true);
		while(iter.hasNext())
		{
			SAMRecord record=iter.next();
			totalReads++;
			// Progress is printed once per million reads seen, counted before filtering.
			if(totalReads % 1000000==0)
				System.out.println(String.format("%,d", processedReads)+"/"+String.format("%,d", totalReads));
			if(record.getReadUnmappedFlag()||record.getNotPrimaryAlignmentFlag()|| 
					record.getMappingQuality() < 40 ||
					(!record.getReferenceName().equals(pos.getChromosome()))||
					(record.getAlignmentStart()>=pos.getEnd())||
					(record.getAlignmentEnd()<pos.getStart())||
					record.getCigarString().indexOf("D")>-1||
					record.getCigarString().indexOf("I")>=0) continue;
			int startExon=-1;
			int endExon=-1;
			int startIntron=-1;
			int endIntron=-1;
			// Keys are acceptor sites (starts of non-first exons) and donor sites (ends of
			// non-last exons). Values are the highest index in nrExons whose interval holds the
			// site, since later puts overwrite earlier ones.
			TreeMap<Long,Integer> map5P=new TreeMap<Long,Integer>();
			TreeMap<Long,Integer> map3P=new TreeMap<Long,Integer>();
			for(LocatedGene transcript:transcripts)
				for(int exonInd=0;exonInd<transcript.sizeExons();exonInd++)
				{
					long[] exon=transcript.getExon(exonInd);
					for(int combExonInd=0;combExonInd<nrExons.size();combExonInd++)
					{
						long[] combExon=nrExons.get(combExonInd);
						// Acceptors come only from non-first exons and donors only from non-last
						// exons, so transcript ends are never treated as splice sites.
						if((exonInd>0)&&(exon[0]>=combExon[0])&&(exon[0]<combExon[1]))
							map3P.put(exon[0], combExonInd);
						if((exonInd<transcript.sizeExons()-1)&&(exon[1]>combExon[0])&&(exon[1]<=combExon[1]))
							map5P.put(exon[1],combExonInd);
					}									
				}
			// startExon and endExon are the highest nrExons indices that hold the read's first and
			// last 0-based reference base. getAlignmentEnd is 1-based inclusive, so subtracting
			// one gives the last base.
			for(int exonInd=0;exonInd<nrExons.size();exonInd++)
			{
				long[] exon=nrExons.get(exonInd);
				if((record.getAlignmentStart()-1>=exon[0])&&
						(record.getAlignmentStart()-1<exon[1]))
					startExon=exonInd;
				if((record.getAlignmentEnd()-1>=exon[0])&&
						(record.getAlignmentEnd()-1<exon[1]))
					endExon=exonInd;
			}
			// Same test for the introns, whose intervals run from the end of one merged exon to
			// the start of the next, end excluded.
			for(int intronInd=0;intronInd<introns.size();intronInd++)
			{
				long[] intron=introns.get(intronInd);
				if((record.getAlignmentStart()-1>=intron[0])&&
						(record.getAlignmentStart()-1<intron[1]))
					startIntron=intronInd;
				if((record.getAlignmentEnd()-1>=intron[0])&&
						(record.getAlignmentEnd()-1<intron[1]))
					endIntron=intronInd;
			}
			//Let's see if this read is spanning splice sites...
			Cigar cigar=record.getCigar();
			long curPos=record.getAlignmentStart()-1;
			int posWithinRead=0;
			long lastPos=-1;
			boolean prevInsert=false;
			boolean closeToSpliceSite=false;
			AbstractList<Integer> takeOffs=new ArrayList<Integer>();
			AbstractList<Integer> touchDowns=new ArrayList<Integer>();
			// readIn3 collects spanned sites of both kinds, because the donor loop below also adds
			// to it.
			AbstractList<Integer> readIn3=new ArrayList<Integer>();
			AbstractList<Integer> readIn5=new ArrayList<Integer>();
			for(CigarElement elem:cigar.getCigarElements())
				if(elem.getOperator().equals(CigarOperator.M))
				{
					//See if there's a touchdown
					if(prevInsert&&map3P.containsKey(curPos))
						touchDowns.add(map3P.get(curPos));
					else
					{
						//Finding splice sites spanned by the current alignment block
						SortedMap<Long,Integer> sub3PMap=map3P.subMap(curPos, curPos+elem.getLength());
						// Sites inside the block's half-open span [curPos, curPos+length) count as
						// read through. posWithinRead+(site-curPos) is the site's offset in the
						// read. In a 100-base read, offset 3 is under 5 and only sets
						// closeToSpliceSite, while offset 50 records the site.
						for(long site:sub3PMap.keySet())
							if((posWithinRead+(site-curPos)<5)||
									posWithinRead+(site-curPos)>record.getReadLength()-5)
								closeToSpliceSite=true;
							else readIn3.add(sub3PMap.get(site));
					}
					// Donor sites use the same half-open span. A block that ends exactly at a
					// donor (curPos+length equal to the site) therefore does not count that donor
					// as read through.
					SortedMap<Long,Integer> sub5PMap=map5P.subMap(curPos, curPos+elem.getLength());
					for(long site:sub5PMap.keySet())
						if((posWithinRead+(site-curPos)<5)||
								posWithinRead+(site-curPos)>record.getReadLength()-5)
							closeToSpliceSite=true;
						else readIn3.add(sub5PMap.get(site));
					// Clearing prevInsert means only the M that directly follows an N can be a
					// touch-down.
					prevInsert=false;
					curPos+=elem.getLength();
					// posWithinRead advances on M and S, the elements that consume read bases, so
					// offsets are relative to the whole read including soft clips.
					posWithinRead+=elem.getLength();
				}
				else if(elem.getOperator().equals(CigarOperator.N))
				{
					prevInsert=true;
					// Take-offs and touch-downs store nrExons indices taken from the site maps,
					// not intron indices. A gap from the end of exon i that lands on exon i+1
					// gives touch-down = take-off + 1.
					if(map5P.containsKey(curPos))
					{
						takeOffs.add(map5P.get(curPos));
						lastPos=curPos;
					}
					else lastPos=-1;
					curPos+=elem.getLength();
				}
				else
				{
					prevInsert=false;
					// Soft clips hold read bases but no reference, so only posWithinRead moves.
					if(elem.getOperator().equals(CigarOperator.S))
						posWithinRead+=elem.getLength();
					if(elem.getOperator().equals(CigarOperator.D)||
							elem.getOperator().equals(CigarOperator.S));
					else if(elem.getOperator().equals(CigarOperator.H));
				}
			// Categories are exclusive and tested in this order. With merged exons 0, 1 and 2, a
			// single gap from exon 0's donor to exon 1's acceptor gives take-off 0 and touch-down
			// 1 and counts as a single intron span. Landing on exon 2 instead counts as skipping.
			// Any other single take-off, with no touch-down or with several, also counts as
			// skipping.
			if(takeOffs.isEmpty()&&touchDowns.isEmpty()&&(readIn3.size()>0||readIn5.size()>0))
				unspliced++;
			else if(takeOffs.size()==1&&touchDowns.size()==1&&touchDowns.get(0)<=takeOffs.get(0)+1)
				singleIntronSpan++;
			else if(takeOffs.size()==1) skipping++;
			else if((takeOffs.size()>0)&&takeOffs.size()==touchDowns.size())
			{
				boolean intactChain=true;
				for(int k=0;k<takeOffs.size();k++)
					if(touchDowns.get(k)>takeOffs.get(k)+1)
					{
						intactChain=false;
						break;
					}
				if(intactChain)
					multiIntronSpan++;				
				else skipping++;
			}
			else if(startExon>=0&&startExon==endExon)
				withinExon++;
			else if(startIntron>=0&&startIntron==endIntron)
			{
				// Reads with no matching take-off fall through to the position tests, including
				// gaps at sites outside the maps. A read that starts and ends in the same intron
				// is counted against that intron.
				withinIntron[startIntron]++;
			}
			else if(closeToSpliceSite)
				nCloseToSpliceSite++;
			else
			{
				// A read that fits no category is logged with its record, sequence, CIGAR and the
				// four position indices, where -1 means it is not inside any exon or intron.
				bwUnclear.write(record.toString()+"\t"+record.getReadString()+
						"\t"+record.getCigarString()+"\t"+
						startExon+"\t"+endExon+"\t"+startIntron+"\t"+endIntron+"\n");
				unclear++;
			}
			processedReads++;
		}
		iter.close();
		samReader.close();
		int nWithinIntron=VecCalc.sum(withinIntron);
		bwUnclear.close();		
		// If no read passed the filters, processedReads is 0 and every percentage below prints as
		// NaN.
		System.out.println("Processed "+String.format("%,d",processedReads)+"/"+String.format("%,d", totalReads)+" reads");
		System.out.println("Within exon "+String.format("%,d",withinExon)+" "+
				String.format("%3.2f%%",100f*withinExon/(processedReads)));
		System.out.println("Within intron "+String.format("%,d",nWithinIntron)+" "+
				String.format("%3.2f%%",100f*nWithinIntron/(processedReads)));
		System.out.println("Unspliced "+String.format("%,d",unspliced)+" "+
				String.format("%3.2f%%",100f*unspliced/(processedReads)));
		System.out.println("Single intron span "+String.format("%,d",singleIntronSpan)+" "+
				String.format("%3.2f%%",100f*singleIntronSpan/(processedReads)));
		System.out.println("Multi intron span "+String.format("%,d",multiIntronSpan)+" "+
				String.format("%3.2f%%",100f*multiIntronSpan/(processedReads)));
		System.out.println("Close to splice site "+String.format("%,d",nCloseToSpliceSite)+" "+
				String.format("%3.2f%%",100f*nCloseToSpliceSite/(processedReads)));
		System.out.println("Skipping "+String.format("%,d",skipping)+" "+
				String.format("%3.2f%%",100f*skipping/(processedReads)));
		BufferedWriter bwByIntron=OutputUtilities.openOutput(bamFile+
				".byIntron.txt");
		// withinIntron[0] is read unconditionally, so this step needs at least one intron.
		bwByIntron.write(String.valueOf(withinIntron[0]));
		for(int k=1;k<withinIntron.length;k++)
			bwByIntron.write("\t"+withinIntron[k]);
		bwByIntron.close();
		System.out.println("Unclear "+String.format("%,d",unclear)+" "+
				String.format("%3.2f%%",100f*unclear/(processedReads)));
		// The stats row starts with an empty field and then gives counts and percentages in the
		// same order as the console lines, with the unclear count last.
		bwOut.write("\t"+bamFile+"\t"+
				String.format("%,d",processedReads)+"\t"+
				String.format("%,d",withinExon)+"\t"+
				String.format("%3.2f%%",100f*withinExon/(processedReads))+"\t"+
				String.format("%,d",nWithinIntron)+"\t"+
				String.format("%3.2f%%",100f*nWithinIntron/(processedReads))+"\t"+
				String.format("%,d",unspliced)+"\t"+
				String.format("%3.2f%%",100f*unspliced/(processedReads))+"\t"+
				String.format("%,d",singleIntronSpan)+"\t"+
				String.format("%3.2f%%",100f*singleIntronSpan/(processedReads))+"\t"+
				String.format("%,d",multiIntronSpan)+"\t"+
				String.format("%3.2f%%",100f*multiIntronSpan/(processedReads))+"\t"+
				String.format("%,d",nCloseToSpliceSite)+"\t"+
				String.format("%3.2f%%",100f*nCloseToSpliceSite/(processedReads))+"\t"+
				String.format("%,d",skipping)+"\t"+
				String.format("%3.2f%%",100f*skipping/(processedReads))+"\t"+
				String.format("%,d",unclear)+"\t"+
				String.format("%3.2f%%",100f*unclear/(processedReads))
				);
		bwOut.write("\n");
		bwOut.close();
	}
	
	/**
	 * Classifies strand-matched reads near one intron, with no mapping-quality filter, and returns
	 * {spliced, unspliced, oneEndSpliced, otherSpliced, intronic}. A local take-off is a gap
	 * starting exactly at intron[0]. A local touch-down is a block after a gap that starts fewer
	 * than 5 bases from intron[1], so only the acceptor side has a tolerance. Reads that match
	 * none of the categories, such as ones lying wholly in an exon, are not counted anywhere.
	 */
	public int[] quantifySingleIntron(SamReader samReader,String chr,char strand,long[] intron,LibraryType lType)
	{
		// The query pads the intron by 50 bases on each side, but the filter below uses the
		// unpadded intron. Reads that only touch the padding are fetched and then dropped.
		SAMRecordIterator iter=samReader.query(chr, (int)intron[0]-50, (int)intron[1]+50, false);
		int totalReads=0;
		int unspliced=0;
		int spliced=0;
		int oneEndSpliced=0;
		int otherSpliced=0;
		int intronic=0;
		while(iter.hasNext())
		{
			SAMRecord record=iter.next();
			totalReads++;
			if(record.getReadUnmappedFlag()||
					(!checkStrand(lType,record,strand))||					
					(!record.getReferenceName().equals(chr))||
					(record.getAlignmentStart()>=intron[1])||
					(record.getAlignmentEnd()<intron[0])||
					record.getCigarString().indexOf("D")>-1||
					record.getCigarString().indexOf("I")>=0) continue;
			Cigar cigar=record.getCigar();
			long curPos=record.getAlignmentStart()-1;
			boolean prevInsert=false;
			boolean anyTakeoff=false;
			boolean anyTouchdown=false;
			boolean localTakeoff=false;
			boolean localTouchdown=false;
			boolean readIn3=false;
			boolean readIn5=false;
			boolean isIntronic=false;
			// Only M and N advance curPos here. isIntronic needs one M block that starts at or
			// after intron[0], ends before intron[1]+5 and spans at least half the read length by
			// integer division, so 50 bases of a 101-base read.
			for(CigarElement elem:cigar.getCigarElements())
				if(elem.getOperator().equals(CigarOperator.M))
				{
					// The strict <5 test accepts a touch-down up to 4 bases either side of
					// intron[1]. Any other block after a gap marks anyTouchdown.
					if(prevInsert&&(Math.abs(curPos-intron[1])<5))
						localTouchdown=true;
					else if(prevInsert)
						anyTouchdown=true;
					// readIn5 needs intron[0] inside the block and more than 5 bases from both
					// block ends, so a read that barely crosses the boundary is not unspliced
					// evidence. A block at curPos 1000 of length 50 with intron[0]=1020 is 20 and
					// 30 bases from its ends and sets readIn5.
					if(intron[0]>=curPos&&(intron[0]<curPos+elem.getLength())&&
							Math.abs(intron[0]-curPos)>5&&Math.abs(intron[0]-(curPos+elem.getLength()))>5)
						readIn5=true;
					// readIn3 applies the same test to intron[1]+1.
					if((intron[1]+1)>=curPos&&((intron[1]+1)<curPos+elem.getLength())&&
							Math.abs((intron[1]+1)-curPos)>5&&Math.abs((intron[1]+1)-(curPos+elem.getLength()))>5)
						readIn3=true;
					//Is it fully within an intron?
					if(curPos>=intron[0]&&(curPos+elem.getLength())<intron[1]+5&&
							elem.getLength()>=record.getReadLength()/2)
						isIntronic=true;
					prevInsert=false;
					curPos+=elem.getLength();
				}
				else if(elem.getOperator().equals(CigarOperator.N))
				{
					prevInsert=true;
					// Any gap that does not start exactly at intron[0] is a foreign take-off, even
					// if it is off by only one base.
					if(curPos==intron[0])
						localTakeoff=true;
					else anyTakeoff=true;
					curPos+=elem.getLength();
				}
				else prevInsert=false;
			// Tested in order. Unspliced needs no foreign gap and a boundary that is read through,
			// and local gaps do not block it. Spliced needs both local ends. Then come intronic, a
			// single local end, and finally any foreign gap.
			if(!anyTakeoff&&!anyTouchdown&&(readIn3||readIn5))
				unspliced++;
			else if(localTakeoff&&localTouchdown)
				spliced++;
			else if(isIntronic)
				intronic++;
			else if(localTakeoff||localTouchdown)
				oneEndSpliced++;
			else if(anyTakeoff||anyTouchdown)
				otherSpliced++;
		}
		iter.close();
		return new int[]{spliced,unspliced,oneEndSpliced,otherSpliced,intronic};		
	}
	
	/**
	 * Scores the kept introns listed in the intronStats table that findGoodIntrons wrote for the
	 * same outBase, chr and code. Writes outBase.chr.code.splicingEff.txt and a BED file of the
	 * introns it keeps. Each intron is counted with quantifySingleIntron in every BAM, and
	 * overlapping introns are thinned to the best one. Each gene with surviving introns gets one
	 * row with per-BAM totals, an efficacy and per-intron detail.
	 */
	public void quantifySplicing(LocatedGeneDb db,Map<String,Set<LocatedGene>> geneToTrans,
			AbstractList<String> bamFiles,String outBase,String chr,int code,LibraryType lType) throws IOException
	{
		float minSpec=0.1f;
		SamReader[] samReaders=new SamReader[bamFiles.size()];
		for(int k=0;k<bamFiles.size();k++)
			samReaders[k]	=	SamReaderFactory.make().
						validationStringency(ValidationStringency.SILENT).
						samRecordFactory(DefaultSAMRecordFactory.getInstance()).
						open(new File(bamFiles.get(k)));
		System.out.println(samReaders.length+" BAM files to process");
		LocatedGeneDb usedIntrons=new LocatedGeneDb(TaxonomyUniverse.getHuman());
		// Rows are looked up by gene ID and columns by name from the table header, so the column
		// names that findGoodIntrons writes must stay as they are.
		Map<String,String[]> intronsTable=OutputUtilities.loadTableMap(outBase+"."+chr+"."+code+
				".intronStats.txt", 1, true);
		List<String> intronsHeader=Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		BufferedWriter bwOut=OutputUtilities.openOutput(outBase+"."+chr+"."+code+"."+"splicingEff.txt");
		// Only the chr10 (or "10") shard with code 0 writes a header line; every other shard
		// writes rows only.
		if((chr.equals("chr10")||chr.equals("10"))&&code==0)
		{
			bwOut.write("GeneId\tPosition\tNIntrons\tIntrons\tSpecificies");
			for(int k=0;k<bamFiles.size();k++)
			{
				bwOut.write("\t"+bamFiles.get(k)+" spliced reads");
				bwOut.write("\t"+bamFiles.get(k)+" unspliced reads");
				bwOut.write("\t"+bamFiles.get(k)+" one end spliced reads");
				bwOut.write("\t"+bamFiles.get(k)+" other spliced reads");
				bwOut.write("\t"+bamFiles.get(k)+" other intronic reads");
				bwOut.write("\t"+bamFiles.get(k)+" splicing efficacy");
				bwOut.write("\t"+bamFiles.get(k)+" per-intron");
			}
		bwOut.write("\n");
		}
		for(String geneId:geneToTrans.keySet())
		{
			int myCode=0;
			// Shard key is the sum of the digits 0 to 8 modulo 10; the test c<'9' leaves out 9.
			// "G123" gives 6 and "G19" gives 1. findGoodIntrons uses the same rule, so both stages
			// select the same genes.
			for(byte c:geneId.getBytes())
			if((c>='0')&&(c<'9'))myCode+=c-'0';
			if(myCode%10==code&&intronsTable.containsKey(geneId))
			{
				String[] intronStats=intronsTable.get(geneId);
				GenePositionInfo pos=new GenePositionInfo(intronStats[1],'+');
				pos.setOrientation(intronStats[intronsHeader.indexOf("Strand")].charAt(0));
				if(!pos.getChromosome().equals(chr)) continue;
				// Genes with no kept introns are skipped, since their empty KeptIntrons field
				// would not parse below.
				if(Integer.parseInt(intronStats[intronsHeader.indexOf("NKeptIntrons")])==0) continue;
				AbstractList<long[]> introns=new ArrayList<long[]>();
				AbstractList<Float> intronSpecs=new ArrayList<Float>();
				AbstractList<Integer> intronReads=new ArrayList<Integer>();
				AbstractList<String> intronStatStrs=new ArrayList<String>();
				AbstractList<int[][]> intronCounts=new ArrayList<int[][]>();
				// Each token has the form index|start-end:reads:percent:specificity, so
				// "3|100-200:15:12.50:0.80" gives 15 reads and intron {100,200}. The "; " written
				// after the last token yields no empty token, because String.split drops trailing
				// empty strings.
				for(String intronTok:intronStats[intronsHeader.indexOf("KeptIntrons")].split("; "))
				{
					intronStatStrs.add(intronTok);
					intronReads.add(Integer.parseInt(intronTok.split(":")[1]));
					long[] intron={
							Long.parseLong(intronTok.split("\\|")[1].split(":")[0].split("-")[0]),
							Long.parseLong(intronTok.split("\\|")[1].split(":")[0].split("-")[1])};
					introns.add(intron);
					// myCounts[b] holds the five quantifySingleIntron counts for this intron in
					// BAM b.
					int[][] myCounts=new int[samReaders.length][];
					for(int samIndex=0;samIndex<samReaders.length;samIndex++)
						myCounts[samIndex]=
							quantifySingleIntron(samReaders[samIndex], pos.getChromosome(), pos.getOrientation(), intron,lType);
					intronCounts.add(myCounts);
				}
				int[][] intronSpecStats=new int[introns.size()][5];
				for(int intronInd=0;intronInd<introns.size();intronInd++)
				{
					for(int j=0;j<5;j++)
						for(int k=0;k<samReaders.length;k++)
							intronSpecStats[intronInd][j]+=intronCounts.get(intronInd)[k][j];
					// Specificity is spliced / (spliced + one-end + other), pooled over all BAMs,
					// so 40/(40+5+5) gives 0.8. When there are no such reads it is NaN. Every
					// comparison with NaN is false, so such an intron passes the minSpec test and
					// never loses an overlap comparison.
					float newSpec=1f*intronSpecStats[intronInd][0]/(intronSpecStats[intronInd][0]+
						intronSpecStats[intronInd][2]+intronSpecStats[intronInd][3]);
					intronSpecs.add(newSpec);
				}
				//Weeding out introns that are overlapping - pick the one with highest specificity
				AbstractList<Integer> indsToRemove=new ArrayList<Integer>();
				// An intron is dropped if its specificity is below minSpec, or if an intron it
				// overlaps has higher specificity, or equal specificity and more reads. Overlap
				// uses closed intervals, so introns that only touch at an end also count.
				for(int intronInd=0;intronInd<introns.size();intronInd++)
				{
					long[] intron=introns.get(intronInd);
					if(intronSpecs.get(intronInd)<minSpec)
						indsToRemove.add(intronInd);
					else
						for(int intronInd2=0;intronInd2<introns.size();intronInd2++)
						if(intronInd!=intronInd2)
						{
							long[] intron2=introns.get(intronInd2);
							if(intron[1]>=intron2[0]&&intron[0]<=intron2[1])
								//Overlap
								if(intronSpecs.get(intronInd)>intronSpecs.get(intronInd2));
								else if ((intronSpecs.get(intronInd)<intronSpecs.get(intronInd2))||
								//Equal specificity - keep the one with more reads
								((intronSpecs.get(intronInd).floatValue()==intronSpecs.get(intronInd2).floatValue())&&
								(intronReads.get(intronInd)<intronReads.get(intronInd2))))
								{
									indsToRemove.add(intronInd);
									break;
								}
						}
					// Kept introns are added to the BED set as one-exon entries named
					// geneId:token.
					if(!indsToRemove.contains(intronInd))
						usedIntrons.addGene(chr,geneId+":"+intronStatStrs.get(intronInd), 
								intron[0], intron[1], pos.getOrientation(), "", "", 
								0, 0, LincUtils.buildSingleExon(intron[0], intron[1]),null);
				}
				// indsToRemove is ascending with no repeats, so removing from the end keeps the
				// remaining indices valid. indToRemove is an int, so List.remove(int) removes by
				// position, which matters for the Integer list intronReads.
				for(int j=indsToRemove.size()-1;j>=0;j--)
				{
					int indToRemove=indsToRemove.get(j);
					introns.remove(indToRemove);
					intronReads.remove(indToRemove);
					intronStatStrs.remove(indToRemove);
					intronSpecs.remove(indToRemove);
					intronCounts.remove(indToRemove);
				}
				if(introns.isEmpty()) continue;
				// Row layout: gene, position, intron count, then tokens and specificities each
				// joined with "; ". For each BAM it then gives five summed counts, an efficacy and
				// the per-intron detail, matching the seven header columns per BAM.
				bwOut.write(geneId+"\t"+pos.getPositionString()+"\t"+introns.size()+"\t");
				for(String intron:intronStatStrs)
					bwOut.write(intron+"; ");
				bwOut.write("\t");
				for(Float intronSpec:intronSpecs)
					bwOut.write(intronSpec+"; ");
				for(int k=0;k<samReaders.length;k++)//Cumulative
				{
					// mySums takes its length from the first intron's counts, which is five here.
					int[] mySums=new int[intronCounts.get(0)[k].length];					
					String[] intronStrs=new String[introns.size()];
					for(int i=0;i<introns.size();i++)
					{
						StringBuffer intronStr=new StringBuffer();
						for(int j=0;j<mySums.length;j++)
						{
							mySums[j]+=intronCounts.get(i)[k][j];
							if(j>0) intronStr.append("|");
							intronStr.append(intronCounts.get(i)[k][j]);
						}
						intronStrs[i]=intronStr.toString();
					}
					for(int j=0;j<mySums.length;j++)
						bwOut.write("\t"+mySums[j]);
					// Efficacy is (spliced + one-end + other) / (those + unspliced), leaving
					// intronic reads out. Counts 8, 2, 1, 1, 5 give 10/12 = 0.833. With no such
					// reads, 0/0.0 prints as NaN.
					bwOut.write("\t"+String.format("%3.3f",1.0*(mySums[0]+mySums[2]+mySums[3])/
							(mySums[0]+mySums[1]+mySums[2]+mySums[3])));					
					bwOut.write("\t");
					for(int i=0;i<introns.size();i++)
					{
						// Per-intron detail is the five counts joined by "|", then a colon and
						// that intron's own efficacy.
						bwOut.write(intronStrs[i]+":");
						bwOut.write(String.format("%3.3f",1.0*(intronCounts.get(i)[k][0]+
								intronCounts.get(i)[k][2]+intronCounts.get(i)[k][3])/
								(intronCounts.get(i)[k][0]+intronCounts.get(i)[k][1]+
								intronCounts.get(i)[k][2]+intronCounts.get(i)[k][3])));
						bwOut.write("; ");
					}
				}
				bwOut.write("\n");
			}
		}
		bwOut.close();
		for(SamReader samReader:samReaders)
			samReader.close();
		// The BED file is written after all genes, so it holds every intron kept in this shard.
		LincUtils.writeBEDFile(usedIntrons, outBase+"."+chr+"."+code+".usedIntrons.bed","");
	}
	
	/**
	 * Takes each gene in the code shard that lies on chrFilt and pools spliced-read counts for
	 * each distinct annotated intron over all BAMs. Introns whose count reaches a threshold are
	 * kept. Writes one intronStats row per gene and BED files of kept and discarded introns. Also
	 * prints how many genes have only single-exon transcripts.
	 */
	public void findGoodIntrons(LocatedGeneDb db,Map<String,Set<LocatedGene>> geneToTrans,
			AbstractList<String> bamFiles,String outBase,String chrFilt,int code,LibraryType lType,int minSplicedReads) throws IOException
	{
		double factor=25;
		SamReader[] samReaders=new SamReader[bamFiles.size()];
		for(int k=0;k<bamFiles.size();k++)
			samReaders[k]	=	SamReaderFactory.make().
						validationStringency(ValidationStringency.SILENT).
						samRecordFactory(DefaultSAMRecordFactory.getInstance()).
						open(new File(bamFiles.get(k)));
		System.out.println(samReaders.length+" BAM files to process");
		BufferedWriter bwIntronStats=OutputUtilities.openOutput(outBase+"."+chrFilt+"."+code+"."+"intronStats.txt");
		bwIntronStats.write("GeneID\tPosition\tStrand\tTranscripts\tIntrons\tNKeptIntrons\tNDiscardedIntrons\tReadThreshold\tKeptIntrons\tDiscardedIntrons\tKeptIntronsCounts\tDiscardedIntronsCounts\n");
		LocatedGeneDb keptIntrons=new LocatedGeneDb(TaxonomyUniverse.getHuman());
		LocatedGeneDb discardedIntrons=new LocatedGeneDb(TaxonomyUniverse.getHuman());
		int allSingleExon=0;
		for(String geneId:geneToTrans.keySet())
		{
			int myCode=0;
			for(byte c:geneId.getBytes())
			if((c>='0')&&(c<'9'))myCode+=c-'0';
			if(myCode%10==code)
			{
				boolean multiExon=false;
				String chr=null;
				char orient=' ';
				long minStart=Long.MAX_VALUE;
				long maxEnd=0;
				AbstractList<long[]> introns=new ArrayList<long[]>();
				AbstractList<String> intronStrs=new ArrayList<String>();
				int maxIntrons=0;
				// Introns are deduplicated across transcripts by their start:end string. chr and
				// orient come from the last transcript seen, and the gene span is the union of the
				// transcript spans.
				for(LocatedGene trans:geneToTrans.get(geneId))
				{
					if(trans.sizeExons()>1) multiExon=true;
					maxIntrons=Math.max(trans.sizeExons()-1, maxIntrons);
					chr=trans.getChrName();
					orient=trans.getOrientation();					
					minStart=Math.min(minStart, trans.getStart());
					maxEnd=Math.max(maxEnd, trans.getEnd());
					for(int exonInd=1;exonInd<trans.sizeExons();exonInd++)
					{
						long[] intron={trans.getExon(exonInd-1)[1],
								trans.getExon(exonInd)[0]};
						String intronStr=intron[0]+":"+intron[1];
						if(!intronStrs.contains(intronStr))
						{
							introns.add(intron);
							intronStrs.add(intronStr);
						}												
					}				
				}
				// Genes are filtered by chromosome only after the loop, since the chromosome is
				// known only from the transcripts.
				if(!chr.equals(chrFilt)) continue;
				if(!multiExon)allSingleExon++;
				int[][] sumCounts=new int[introns.size()][4];
				for(int samIndex=0;samIndex<samReaders.length;samIndex++)
				{
					// Checked inside the BAM loop, so with no BAM files this never throws.
					if(maxEnd==0)throw new IllegalStateException(
							"Missing proper end co-ordinate for "+geneId);
					int[][] counts=countSplicedOnlyInIntrons(introns,samReaders[samIndex],
								chr, minStart, maxEnd,orient,lType);
					for(int i=0;i<counts.length;i++)
						for(int j=0;j<counts[i].length;j++)
							sumCounts[i][j]+=counts[i][j];
				}
				AbstractList<Integer> supportedIntrons=new ArrayList<Integer>();
				AbstractList<Integer> unSupportedIntrons=new ArrayList<Integer>();
				int allSplicedReads=0;
				for(int i=0;i<sumCounts.length;i++)
					allSplicedReads+=sumCounts[i][0];
				// Threshold is the larger of minSplicedReads and the truncated value of total
				// spliced reads over all introns / (25 × most introns in one transcript), so 1000
				// reads and 4 introns give 10. For a gene of single-exon transcripts both values
				// are 0. Then 0/0.0 is NaN and casts to 0, so the threshold is minSplicedReads and
				// no intron is tested.
				int readThreshold=Math.max(minSplicedReads, (int)(allSplicedReads/(factor*maxIntrons)));
				for(int intronInd=0;intronInd<introns.size();intronInd++)
				{
					long[] intron=introns.get(intronInd);
					if(sumCounts[intronInd][0]<readThreshold)
						unSupportedIntrons.add(intronInd);
					else supportedIntrons.add(intronInd);
				}
				bwIntronStats.write(geneId+"\t"+chr+":"+ 
						minStart+"-"+maxEnd+"\t"+
						orient+"\t"+
						geneToTrans.get(geneId).size()+"\t"+
						introns.size()+"\t"+supportedIntrons.size()+
						"\t"+unSupportedIntrons.size());
				bwIntronStats.write("\t"+readThreshold);
				bwIntronStats.write("\t");
				StringBuffer keptCounts=new StringBuffer();
				StringBuffer discardedCounts=new StringBuffer();
				for(int ind=0;ind<supportedIntrons.size();ind++)
				{
					int intronInd=supportedIntrons.get(ind);
					long[] intron=introns.get(intronInd);
					int myReads=sumCounts[intronInd][0];
					// Specificity is spliced/(spliced + take-off only + touch-down only), using
					// columns 0 to 2 of countSplicedOnlyInIntrons. The percent is this intron's
					// share of all spliced reads in the gene.
					double spec=1.0*sumCounts[intronInd][0]/(sumCounts[intronInd][0]+sumCounts[intronInd][1]+sumCounts[intronInd][2]);
					keptIntrons.addGene(chr,intronInd+"|"+geneId+"|"+String.format("%3.2f", 100f*myReads/allSplicedReads)+
							"|"+	String.format("%3.2f", spec), intron[0], intron[1], 
							orient, "", "", 0, 0, LincUtils.buildSingleExon(intron[0], intron[1]), null);
					// quantifySplicing parses this token format,
					// index|start-end:reads:percent:spec, from the KeptIntrons column. Discarded
					// tokens carry no specificity.
					bwIntronStats.write(intronInd+"|"+intron[0]+"-"+intron[1]+":"+myReads+":"+
							String.format("%3.2f", 100f*myReads/allSplicedReads)+":"+
							String.format("%3.2f",spec)+"; ");
					// The counts columns list the index and all four count columns; the last
					// column is always 0 coming from countSplicedOnlyInIntrons.
					keptCounts.append(intronInd+"|"+sumCounts[intronInd][0]
					+"|"+sumCounts[intronInd][1]+"|"+sumCounts[intronInd][2]+"|"+sumCounts[intronInd][3]+"; ");
				}				
				bwIntronStats.write("\t");
				for(int ind=0;ind<unSupportedIntrons.size();ind++)
				{
					int intronInd=unSupportedIntrons.get(ind);
					long[] intron=introns.get(intronInd);
					int myReads=sumCounts[intronInd][0];
					discardedIntrons.addGene(chr,intronInd+"|"+geneId+"|"+String.format("%3.2f", 100f*myReads/allSplicedReads),
							intron[0], intron[1], orient, "", "", 0, 0, LincUtils.buildSingleExon(intron[0], intron[1]), null);
					bwIntronStats.write(intronInd+"|"+intron[0]+"-"+intron[1]+":"+myReads+":"+
							String.format("%3.2f", 100f*myReads/allSplicedReads)+"; ");
					discardedCounts.append(intronInd+"|"+sumCounts[intronInd][0]
					+"|"+sumCounts[intronInd][1]+"|"+sumCounts[intronInd][2]+"|"+sumCounts[intronInd][3]+"; ");
				}
				bwIntronStats.write("\t"+keptCounts);
				bwIntronStats.write("\t"+discardedCounts);
				bwIntronStats.write("\n");
			}
		}
		bwIntronStats.close();
		for(SamReader samReader:samReaders)
			samReader.close();
		// File names repeat outBase, chrFilt and code, the same pattern quantifySplicing uses to
		// find its input.
		LincUtils.writeBEDFile(keptIntrons, outBase+"."+chrFilt+"."+code+".keptIntrons.bed","");
		LincUtils.writeBEDFile(discardedIntrons, outBase+"."+chrFilt+"."+code+".discardedIntrons.bed","");
		System.out.println(String.format("%,d", allSingleExon)+"\tgenes with just single exon transcirpts");
	}
	
	/**
	 * Dispatches on args[0]. quantify_single_genes runs process on one BAM. find_introns_gtf and
	 * quantify_gtf run the two stages over a BAM list file for one chromosome and shard code.
	 */
	public static final void main(String[] args) throws IOException
	{
		QuantifyProcessingEvents script=new QuantifyProcessingEvents();
		if(args[0].equals("quantify_single_genes"))
		{
			LocatedGeneDb db=LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(),
					args[2],true,args[2].endsWith(".gz")?CompressionType.GZIP:CompressionType.UNCOMPRESSED,"\t");
			AbstractList<LocatedGene> transcripts=new ArrayList<LocatedGene>();
			String chr=null;
			long start=Long.MAX_VALUE;
			long end=0;
			char orient=' ';
			// args[3] lists transcript IDs from the BED file in args[2]. The region is the union
			// of their spans, and the chromosome is that of the last ID.
			for(String id:args[3].split(",")) 
			{
				GenePositionInfo pos=db.getGeneByID(id).getPosition();
				orient=pos.getOrientation();
				chr=pos.getChromosome();
				start=Math.min(start, pos.getStart());
				end=Math.max(end, pos.getEnd());
				transcripts.add(db.getGeneByID(id));
			}
			script.process(args[1],	new GenePositionInfo(chr, start, end, '+'), transcripts);
		}
		else if(args[0].equals("find_introns_gtf"))
		{
			int minSplicedReads=1;
			AbstractList<String> argList=new ArrayList<String>();
			// -minSplicedReads N may appear anywhere after the mode. The remaining arguments are
			// positional: BAM list file, GTF, outBase, library type, chromosome, code.
			for(int argInd=1;argInd<args.length;argInd++)
				if(args[argInd].equals("-minSplicedReads"))
					minSplicedReads=Integer.parseInt(args[++argInd]);
				else argList.add(args[argInd]);
			LibraryType lType=LibraryType.valueOf(argList.get(3));
			String chr=argList.get(4);
			int code=Integer.parseInt(argList.get(5));
			AbstractList<String> bamFiles=OutputUtilities.readIds(argList.get(0));
			Map<String,Set<LocatedGene>> geneToTrans=new HashMap<String,Set<LocatedGene>>();
			Map<String,String> transToGene=new HashMap<String,String>();
			LocatedGeneDb db=LincUtils.parseCuffMergeGTF(argList.get(1), CompressionType.UNCOMPRESSED, geneToTrans,false,chr);
			for(String geneId:geneToTrans.keySet())
				for(LocatedGene trans:geneToTrans.get(geneId))
					transToGene.put(trans.getIdentifier(), geneId);
			script.findGoodIntrons(db,geneToTrans, bamFiles, argList.get(2),chr,code,lType,minSplicedReads);
		}
		else if(args[0].equals("quantify_gtf"))
		{
			// Positional arguments are BAM list file, GTF, outBase, library type, chromosome and
			// code. outBase, chromosome and code must match an earlier find_introns_gtf run.
			LibraryType lType=LibraryType.valueOf(args[4]);
			String chr=args[5];
			int code=Integer.parseInt(args[6]);
			AbstractList<String> bamFiles=OutputUtilities.readIds(args[1]);
			Map<String,Set<LocatedGene>> geneToTrans=new HashMap<String,Set<LocatedGene>>();
			Map<String,String> transToGene=new HashMap<String,String>();
			LocatedGeneDb db=LincUtils.parseCuffMergeGTF(args[2], CompressionType.UNCOMPRESSED, geneToTrans,false,chr);
			for(String geneId:geneToTrans.keySet())
				for(LocatedGene trans:geneToTrans.get(geneId))
					transToGene.put(trans.getIdentifier(), geneId);
			script.quantifySplicing(db,geneToTrans, bamFiles, args[3], chr,code,lType);
		}
	}
}
