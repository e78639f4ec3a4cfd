/*
 * Cleans paired FASTQ files by keeping only records found in both mates, writing them to gzipped
 * .clean.fastq.gz outputs. operateByNumber walks two files at once, matches records by a numeric
 * header index and advances whichever side lags. operateByShared first scans every input to
 * collect read names and intersects them. It then streams the files again, writing shared names
 * only, dropping pairs by banned sequence, banned R2 prefix barcode or exact duplicate, and moving
 * leading UMI bases into the header.
 */
package scripts.lincs.util;

import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.OutputUtilities.CompressionType;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import scripts.ScriptBase;

public class SynchronizePairs extends ScriptBase {

	/**
	 * Both inputs must be sorted by header index, since each side only advances. Example: indices
	 * 1,2,4 against 1,3,4 write pair 1, skip 2 on the first side and 3 on the second, then write
	 * pair 4.
	 */
	public void operateByNumber(String base1,String base2,boolean removeDups) throws IOException{
		BufferedReader br1=OutputUtilities.openInput(base1+".fastq.gz",CompressionType.GZIP);
		BufferedReader br2=OutputUtilities.openInput(base2+".fastq.gz",CompressionType.GZIP);
		BufferedWriter bw1=OutputUtilities.openOutput(base1+".clean.fastq.gz",CompressionType.GZIP);
		BufferedWriter bw2=OutputUtilities.openOutput(base2+".clean.fastq.gz",CompressionType.GZIP);

		int insync=0;
		int skipped1=0;
		int skipped2=0;
		int seen=0;
		// Keys are read1+"|"+read2, so a pair is a duplicate only when both sequences match
		// exactly.
		HashSet<String> seenReads=new HashSet<String>();
		while (true)
		{
			String head1=br1.readLine();
			String head2=br2.readLine();
			String read1=null;
			String plus1=null;
			String qual1=null;
			String read2=null;
			String plus2=null;
			String qual2=null;
			if (head1!=null)
			{
				read1=br1.readLine();
				plus1=br1.readLine();
				qual1=br1.readLine();
			}
			if (head2!=null)
			{
				read2=br2.readLine();
				plus2=br2.readLine();
				qual2=br2.readLine();
			}
			if (head1==null||head2==null)
				break;
			// Echoes a header whose first token has no '.'-separated part, so it shows on stdout
			// before the parse below reaches it.
			if (head1.split(" ")[0].split("\\.").length<2)
				System.out.println(head1);
			// The index is the text after the first '.' in the first space-separated token, e.g.
			// "@SRR1.42 len=50" gives 42.
			int ind1=Integer.parseInt(head1.split(" ")[0].split("\\.")[1]);
			int ind2=Integer.parseInt(head2.split(" ")[0].split("\\.")[1]);
			while (ind1<ind2)
			{
				head1=br1.readLine();
				if (head1==null)
					break;
				read1=br1.readLine();
				plus1=br1.readLine();
				qual1=br1.readLine();			

				ind1=Integer.parseInt(head1.split(" ")[0].split("\\.")[1]);
				skipped1++;
			}
			if (head1==null)
				break;
			// If this loop overshoots ind1, the match test below fails and both current records
			// are dropped when the outer loop reads the next pair, without adding to the skip
			// counts.
			while (ind2<ind1)
			{
				head2=br2.readLine();
				if (head2==null)
					break;
				read2=br2.readLine();
				plus2=br2.readLine();
				qual2=br2.readLine();
				ind2=Integer.parseInt(head2.split(" ")[0].split("\\.")[1]);
				skipped2++;			
			}
			if (head2==null)
				break;
			if (ind1==ind2)
			{
				if (removeDups)
				{
					if (seenReads.contains(read1+"|"+read2))
					{
						seen++;
						continue;
					}
					else
						seenReads.add(read1+"|"+read2);
				}

				bw1.write(head1+"\n"+read1+"\n"+plus1+"\n"+qual1+"\n");			
				bw2.write(head2+"\n"+read2+"\n"+plus2+"\n"+qual2+"\n");				
				insync++;
				if (insync%100000==0)
					System.out.println(String.format("%,d",insync)+"/"+String.format("%,d",skipped1)+"/"+String.format("%,d",skipped2)+"/"+String.format("%,d",seen));

			}
		}
		br1.close();
		br2.close();
		bw1.close();
		bw2.close();
	}

	/**
	 * bases1 and bases2 are parallel lists of file stems read in order; bases2 null means
	 * single-end. Output goes to files named after the first stem of each list, and names from
	 * every file are held in memory.
	 */
	public void operateByShared(String[] bases1,String[] bases2,boolean removeDups,int umiR1len,int umiR2len,String banSeq,Set<String> bannedBarcodes) throws IOException{
		// -1 disables the barcode filter; otherwise the length comes from one element of the set,
		// so only R2 prefixes of that length are compared.
		int bannedBarcodeLen=-1;
		if (!bannedBarcodes.isEmpty())
			bannedBarcodeLen=bannedBarcodes.iterator().next().length();
		int insync=0;
		int skipped1=0;
		int skipped2=0;
		int seen=0;
		TreeSet<String> names1=new TreeSet<String>();
		TreeSet<String> names2=new TreeSet<String>();
		for (int baseInd=0;baseInd<bases1.length;baseInd++)
		{
			BufferedReader br1=OutputUtilities.openInput(bases1[baseInd]+".fastq.gz",CompressionType.GZIP);
			String head1=br1.readLine();
			while (head1!=null)
			{
				// A read name is the header without its first character, up to the first space:
				// "@r7 1:N:0" gives "r7".
				names1.add(head1.substring(1).split(" ")[0]);
				br1.readLine();
				br1.readLine();
				br1.readLine();
				head1=br1.readLine();
			}
			br1.close();
			if (bases2!=null)
			{
				BufferedReader br2=OutputUtilities.openInput(bases2[baseInd]+".fastq.gz",CompressionType.GZIP);
				String head2=br2.readLine();
				while (head2!=null)
				{
					names2.add(head2.substring(1).split(" ")[0]);
					br2.readLine();
					br2.readLine();
					br2.readLine();
					head2=br2.readLine();
				}
				br2.close();
			}
	
		}
		// In single-end mode every name is kept; names2 stays empty, so the message below reports
		// 0 for it.
		Set<String> sharedNames=bases2==null ? names1 : CollectionUtil.getOverlap(names1, names2);
		System.out.println(String.format("%,d",sharedNames.size())+" reads are shared between "+String.format("%,d",names1.size())+" and "+String.format("%,d",names2.size()));
		BufferedWriter bw1=OutputUtilities.openOutput(bases1[0]+".clean.fastq.gz",CompressionType.GZIP);		
		BufferedWriter bw2=bases2==null ? null : OutputUtilities.openOutput(bases2[0]+".clean.fastq.gz",CompressionType.GZIP);
		HashSet<String> seenReads=new HashSet<String>();
		HashSet<String> seenNoUMIReads=new HashSet<String>();
		int bannedReads=0;
		Map<String,Integer> bannedBarcodeReads=new TreeMap<String,Integer>();
		
		System.out.println("Synched/Skipped1/Skipped2/Duplicates");
		
		for (int baseInd=0;baseInd<bases1.length;baseInd++)
		{
			BufferedReader br1=OutputUtilities.openInput(bases1[baseInd]+".fastq.gz",CompressionType.GZIP);
			BufferedReader br2=bases2==null ? null : OutputUtilities.openInput(bases2[baseInd]+".fastq.gz",CompressionType.GZIP);
			
			while (true)
			{
				String head1=br1.readLine();
				if (head1==null)
					break;
				String read1=null;
				String plus1=null;
				String qual1=null;
				String head2=null;
				// Empty rather than null so the ban check, barcode check and duplicate key work in
				// single-end mode, where read2 is never read.
				String read2="";
				String plus2=null;
				String qual2=null;
				read1=br1.readLine();
				plus1=br1.readLine();
				qual1=br1.readLine();
				if (bases2!=null)
				{
					head2=br2.readLine();
					// These breaks leave only the record loop, so processing goes on with the next
					// file pair in the lists.
					if (head2==null)
						break;
					read2=br2.readLine();
					plus2=br2.readLine();
					qual2=br2.readLine();
				}
	
				// Records whose name is not in both files are skipped and counted; each side
				// advances on its own until it lands on a shared name.
				while (!sharedNames.contains(head1.substring(1).split(" ")[0]))
				{
					head1=br1.readLine();
					if (head1==null)
						break;
					read1=br1.readLine();
					plus1=br1.readLine();
					qual1=br1.readLine();			
		
					skipped1++;
				}
				if (head1==null)
					break;
				if (bases2!=null)
				{
					while (!sharedNames.contains(head2.substring(1).split(" ")[0]))
					{
						head2=br2.readLine();
						if (head2==null)
							break;
						read2=br2.readLine();
						plus2=br2.readLine();
						qual2=br2.readLine();
						skipped2++;			
					}
					if (head2==null)
						break;
			
					String rname1=head1.substring(1).split(" ")[0];
					String rname2=head2.substring(1).split(" ")[0];
					// Both files must list shared names in the same order; a mismatch prints the
					// counters and aborts the run.
					if (!rname1.equals(rname2))
					{
						System.out.println(String.format("%,d",insync)+"/"+String.format("%,d",skipped1)+"/"+String.format("%,d",skipped2)+"/"+String.format("%,d",seen));
						throw new IllegalStateException("Unmatching names "+rname1+" "+rname2);
					}
				}
				// Filters run in order: a banned sequence in either mate, then a banned R2 prefix
				// barcode, then duplicates; a pair caught by an earlier filter is not counted by
				// later ones.
				if (!banSeq.equals("")&&(read1.contains(banSeq)||read2.contains(banSeq)))
				{
					bannedReads++;
				}
				else if (bannedBarcodeLen>-1&&read2.length()>=bannedBarcodeLen&&bannedBarcodes.contains(read2.substring(0,bannedBarcodeLen)))
				{
					CollectionUtil.incCountMap(bannedBarcodeReads, read2.substring(0,bannedBarcodeLen));
				}
				else
				{
					if (removeDups)
					{
						if (seenReads.contains(read1+"|"+read2))
						{
							seen++;
							continue;
						}
						else
							seenReads.add(read1+"|"+read2);
					}
					String umi="";
					// seenReads gets the untrimmed pair and seenNoUMIReads the trimmed one, so
					// their sizes give the counts before and after UMI removal.
					if (umiR1len>0||umiR2len>0)
					{
						if (!removeDups) // with removeDups the pair is already in seenReads
							seenReads.add(read1+"|"+read2);
						if (umiR1len>0)
						{
							if (read1.length()<umiR1len||(bases2!=null&&read2.length()<umiR1len)) //R2 length is only checked in paired-end mode
								continue;
							// Read and quality are cut together so their lengths stay equal.
							// Example with umiR1len 4: read1 "ACGTTTGG" becomes "TTGG", umi
							// becomes ":ACGT" and header "@r7 1:N:0" is written as "@r7
							// 1:N:0:ACGT"; in paired mode the last 4 bases of read2 are also cut.
							umi+=":"+read1.substring(0,umiR1len);
							read1=read1.substring(umiR1len);
							qual1=qual1.substring(umiR1len);
							if (bases2!=null)
							{
								read2=read2.substring(0,read2.length()-umiR1len);
								qual2=qual2.substring(0,qual2.length()-umiR1len);
							}
						}
						if (umiR2len>0)
						{							
							// Pairs too short for a UMI are neither written nor counted, though
							// they are already in seenReads.
							if (read1.length()<umiR2len||read2.length()<umiR2len)
								continue;
							// Mirrors the R1 case: the UMI comes from the start of read2 and as
							// many bases are cut from the end of read1.
							umi+=":"+read2.substring(0,umiR2len);
							read2=read2.substring(umiR2len);
							qual2=qual2.substring(umiR2len);
							read1=read1.substring(0,read1.length()-umiR2len);
							qual1=qual1.substring(0,qual1.length()-umiR2len);
						}
						seenNoUMIReads.add(read1+"|"+read2);
					}
						bw1.write(head1+umi+"\n"+read1+"\n"+plus1+"\n"+qual1+"\n");			
						if (bases2!=null)
							bw2.write(head2+umi+"\n"+read2+"\n"+plus2+"\n"+qual2+"\n");				
						insync++;
					
					if (insync%100000==0)
						System.out.println(String.format("%,d",insync)+"/"+String.format("%,d",skipped1)+"/"+String.format("%,d",skipped2)+"/"+String.format("%,d",seen));
				}
			}
			br1.close();
			if (bases2!=null)
				br2.close();
		}
		bw1.close();
		if (bases2!=null)
			bw2.close();
	
		if (!banSeq.equals(""))
			System.out.println(String.format("%,d",bannedReads)+" reads banned because they contained "+banSeq);
		
		if (bannedBarcodeLen>-1)
			for (String barcode : bannedBarcodeReads.keySet())
				System.out.println(String.format("%,d",bannedBarcodeReads.get(barcode))+" reads banned because their barcode was "+barcode);		

		if (umiR1len>0||umiR2len>0)
		{
			System.out.println(String.format("%,d",seenReads.size())+" unique read combinations before UMI removed");
			System.out.println(String.format("%,d",seenNoUMIReads.size())+" unique read combinations after UMI removed");
			// Ratio of unique pairs with UMI to unique pairs without it; e.g. 1,000 against 800
			// prints 1.25.
			System.out.println(String.format("%3.2f",1.0*seenReads.size()/seenNoUMIReads.size())+" complexity (total reads / UMI reads)");
		}
		else
			System.out.println(String.format("%,d",seenReads.size())+" unique read combinations");
		
	}
	
	public static final void main(String[] args) throws IOException{
		SynchronizePairs script=new SynchronizePairs();
		if (args[0].equals("sra"))
		{
			boolean removeDups=Boolean.parseBoolean(args[2]);
//			sra SRRN.1 true
			script.operateByNumber(args[1]+"_1",args[1]+"_2",removeDups);
		}
		else if (args[0].equals("names"))
		{
			//names xxx_1 xxx_2
			boolean removeDups=false;
			int lenUMIR1=0;
			int lenUMIR2=0;
			String R1="";
			String R2="";
			String banSeq="";
			HashSet<String> bannedBarcodes=new HashSet<String>();
			// Options may appear anywhere; the first plain argument is the R1 stem list and the
			// second the R2 list, both comma-separated and matched by position. Unrecognised
			// options starting with '-' are ignored.
			for (int k=1;k<args.length;k++)
			{				
				if (args[k].charAt(0)=='-')
				{
					if (args[k].equals("-removeDups"))
					{
						removeDups=true;
					}
					else if (args[k].equals("-umiR1"))
					{
						lenUMIR1=Integer.parseInt(args[k+1]);
						k++;
					}
					else if (args[k].equals("-umiR2"))
					{
						lenUMIR2=Integer.parseInt(args[k+1]);
						k++;
					}
					else if (args[k].equals("-banSeq"))
					{
						banSeq=args[k+1];
						k++;
					}
					else if (args[k].equals("-banBarcodes"))
					{
						bannedBarcodes=new HashSet<String>(OutputUtilities.readIds(args[k+1]));
						k++;
					}
				}
				else if (R1.equals(""))
					R1=args[k];
				else if (R2.equals(""))
					R2=args[k];
			}
			for (String tok : R1.split(","))
				System.out.println("R1 file : "+tok+".fastq.gz");
			for (String tok : R2.split(","))
				if (!tok.equals("NONE"))
					System.out.println("R2 file : "+tok+".fastq.gz");			
			if (lenUMIR1>0)
				System.out.println("First "+lenUMIR1+" bases in R1 considered UMI");
			if (lenUMIR2>0)
				System.out.println("First "+lenUMIR2+" bases in R2 considered UMI");
			if (!banSeq.equals(""))
				System.out.println("Reads containing "+banSeq+" will be ignored");
			script.operateByShared(R1.split(","),R2.equals("NONE") ? null : R2.split(","),removeDups,lenUMIR1,lenUMIR2,banSeq,bannedBarcodes);
		}
	}
}
