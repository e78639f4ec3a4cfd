package edu.mitetix.compbio.chipseq;

import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The Class convertTwoBitToFa is responsible for creating the .fa sequence files.
 * The sequences are created given a .2bit file (one per chromosome), and a list of start and end positions and the chromosome name.
 */
public class convertTwoBitToFa{
	public int curentPos = 0;
	public int seqNum = 1;
	public int firstBgSeqNum = 1;
	public int secondBgSeqNum = 1;
	/** start positions of the N blocks */
	private ArrayList<Integer> startNpositions;
	private ArrayList<Integer> blockNsize; 
	/**
	 * map of start positions to length of N block 
	 */
	Map<Integer, Integer> startPosToLengthNblocks;
	/**
	 * Sorted map of start positions to (end position, type) entries with the following types: 0 - target, 1 - first bg, 2 - second bg
	 */
	TreeMap<Integer, List<Object[]>> seqListMap;
	public int totalLetters=0;
	public int numOfNblock=0;
	public   int maxSeqLenBuf= 1024*4;
	public int currentRangeOfSeq = 0;// the current range of the sequence
	int lastBlockInRange=-1;
	int passedNchars=0;
	boolean flagInsideNbloc = false;
	int firstPosAfterNextBlock = 0;

	int prevSubNblock=0;
	
	/**
	 * Convert.
	 *
	 * @param inFileName the in file name
	 * @param inSeqListMap the in seq list map
	 * @param dout the dout
	 * @param tout the tout
	 * @param bout the bout
	 * @return the int
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public int convert(String inFileName,  TreeMap<Integer, List<Object[]>> inSeqListMap,BufferedWriter dout, BufferedWriter tout, BufferedWriter bout) throws IOException {
		seqListMap = inSeqListMap;
		flagInsideNbloc = false;
		firstPosAfterNextBlock = 0; //start position after next N block
		lastBlockInRange=-1;
		prevSubNblock=0;
		curentPos=0;
		startPosToLengthNblocks = new TreeMap<Integer, Integer>();
		blockNsize = new ArrayList<Integer>();
		startNpositions  = new ArrayList<Integer>();
		passedNchars =0;
		//chr8.2bit
		String[] lineSplit = inFileName.split("\\.2bit")[0].split("/");
		String chr=lineSplit[lineSplit.length-1];		// chromosome name taken from the file name
		FileInputStream fin = new FileInputStream(  inFileName);
		DataInputStream dis = new DataInputStream(fin);
		try {
		 // Header layout read here: total letters, the letter count of the final byte, the N-block
		 // count, then one (start, length) int pair per block.
		 totalLetters = dis.readInt();
		dis.readInt(); // lastByteLetters: the final byte is decoded like any other
		 numOfNblock= dis.readInt();
		for (int i=0;i<numOfNblock;i++)
		{
			int pos = dis.readInt();
			startNpositions.add(pos);
			int len = dis.readInt();
			blockNsize.add(len);
			startPosToLengthNblocks.put(pos, len);
		}
		int nextBlock=0;
		int prevNpos=0;
		int prevNoff=0;
		int nextNpos = 0;
		int nextNoff=0;
		int firstNpos = 0;
		int lastNpos=0;
		int lastOffN=0;
		// The prev/next pair is a sliding window over the N blocks. The last block's end marks
		// where N handling stops.
		if (numOfNblock>=2)
		{
			prevNpos = startNpositions.get(nextBlock);
			prevNoff = blockNsize.get(nextBlock);
			nextNpos = startNpositions.get(++nextBlock);
			nextNoff = blockNsize.get(nextBlock);
			firstNpos = prevNpos;
			lastNpos = startNpositions.get(startNpositions.size()-1);
			lastOffN = blockNsize.get(blockNsize.size()-1);

		}
		else if (numOfNblock==1)
		{
			prevNpos = startNpositions.get(nextBlock);
			prevNoff = blockNsize.get(nextBlock);
			firstNpos = prevNpos;
			lastNpos = prevNpos;
			lastOffN = prevNoff;

		}

		byte[] buf = new byte[ maxSeqLenBuf  ];
		int howManyBytesInBuf=0;
		int nextBufPos=0;
		byte currByte=0; // 8 bits that hold 4 nucleotides
		int passedChars=0;
		int totalShiftsInByte=0;
		// This always evaluates to 0/4-1 = -1.
		currentRangeOfSeq = (howManyBytesInBuf + nextBufPos) / 4 - 1;
		String sequence="";
		int curPos=0;
		int pivot=0;
		int skipBytes=0;
		int readBuf=0;

		//If false (default), we continue appending to the same buffer. If true we fill a new buffer with a new query.
		boolean skipFlag=false;
		boolean readNextBufFlag=true;
		boolean newByte = true;
		// firstKey throws on an empty map, so at least one region must be passed.
		int prevStartPosition= seqListMap.firstKey();
		//Iterate on the Start values, then iterate on the (End,Seq Type) ascending list.
		for (int startPosition: seqListMap.keySet()){ 
			List<Object[]> endPositions  = seqListMap.get(startPosition);
			Iterator<Object[]> it = endPositions.iterator();
			// Negative starts are clamped to 0. Starts past the chromosome end are skipped.
			if (startPosition<0) startPosition=0;
			if (startPosition>totalLetters) continue;

			// Seeking happens only when a start lies at or beyond what was already decoded. An
			// overlapping start keeps the old pivot and reuses the decoded text.
			if (curPos<=startPosition)
			{	
				int tmp = lastBlockInRange;
				int numOfcharsToStartPos = howManyCharsToPos(startPosition, passedChars);
				// howManyCharsToPos moved past at least one whole N block, so the prev/next window
				// is rebuilt around it.
				if (tmp!=lastBlockInRange)
				{
					if (lastBlockInRange+1 !=startNpositions.size())
					{
						prevNpos = startNpositions.get(lastBlockInRange);
						prevNoff = blockNsize.get(lastBlockInRange);
						nextNpos = startNpositions.get(lastBlockInRange+1);
						nextNoff = blockNsize.get(lastBlockInRange+1);
						nextBlock = lastBlockInRange+1;
					}
					else
					{
						if (lastBlockInRange>0)
						{
							prevNpos = startNpositions.get(lastBlockInRange-1);
							prevNoff = blockNsize.get(lastBlockInRange-1);
							nextNpos = startNpositions.get(lastBlockInRange);
							nextNoff = blockNsize.get(lastBlockInRange);
							nextBlock = numOfNblock; // go to the last N position 
						}
					}
				}
				// Counts the packed bytes lying past what remains in the buffer. If the result is
				// zero or less, the target is inside the current buffer.
				skipBytes=(numOfcharsToStartPos-totalShiftsInByte)/4-(howManyBytesInBuf-nextBufPos);
				if (skipBytes<=0)
				{
					nextBufPos=(nextBufPos*4+numOfcharsToStartPos-totalShiftsInByte)/4;
					
					totalShiftsInByte=4-(nextBufPos*4+numOfcharsToStartPos-totalShiftsInByte)%4;
				}else
				{
					nextBufPos=0;
					totalShiftsInByte=4-(numOfcharsToStartPos-totalShiftsInByte)%4;
				}
				

				curPos = startPosition;
				pivot =  startPosition;
				passedChars+= numOfcharsToStartPos;
				sequence="";
				newByte = true;
				if (skipBytes>0) skipFlag=true;
			}
		while (it.hasNext())	{
			Object [] endPosAndType = it.next();
			// Stored ends are exclusive. The header prints endPos+1 to restore that form.
			int endPos =  ((Integer) endPosAndType[0]) -1;// 0-based coordinates. Fit the same as the coordinates in the chip seq list.
			if (endPos>totalLetters) continue;
			int length = endPos -startPosition;		// the sequence length
			// The tag must look like "type_peak". Without "_", index 1 throws.
			String seqType = ( ((String) endPosAndType[1]).split("_")) [0];
			String peakNum = ( ((String) endPosAndType[1]).split("_"))[1];
			//  write to target/bg1/bg2 file the specific header
				
				if ( seqType.equals("0")){
					// format the fasta header according to the need
					dout.write(">GENE=target_"+peakNum+" UpstreamStart=0"+" UpstreamEnd=" + Integer.toString(length/2)+" CdsStart=-1 CdsEnd=-1 "+chr+":"+Integer.toString(startPosition)+"-"+Integer.toString(endPos+1)+"\n");
					tout.write("target_"+peakNum+"\n");
					bout.write("target_"+peakNum+"\n");
				}
				// same as the above - this time for the background files
				else if (seqType.equals("1")) {
					dout.write(">GENE=Bg1_"+peakNum+ " UpstreamStart=0" + " UpstreamEnd=" + Integer.toString(length/2)+" CdsStart=-1 CdsEnd=-1" + "\n");
					bout.write("Bg1_"+peakNum+"\n");

				}
				else if  (seqType.equals("2")) {
					dout.write(">GENE=Bg2_"+peakNum+" UpstreamStart=0"+" UpstreamEnd=" + Integer.toString(length/2)+" CdsStart=-1 CdsEnd=-1" + "\n");
					bout.write("Bg2_"+peakNum+"\n");
				}
				// Decoding continues until sequence covers pivot through endPos inclusive.
				while ((endPos-pivot+1)>sequence.length()  )	{
					if (skipFlag || readNextBufFlag ){
						dis.skipBytes(skipBytes);
						if (skipFlag) readBuf+=skipBytes;
						// read a string of BYTES of max length of maxSeqLenBuf. each such  does not exceed the maxSeqLenBuf read in bytes
						howManyBytesInBuf=dis.read(buf);
						readBuf++;
						// The final byte holds its lastByteLetters letters in its high bits, so it is
						// read like every other byte; only the padding after them is never reached.
						newByte=true;
						readNextBufFlag=false;
						skipFlag=false;
						skipBytes=0;
					}					

					if  (newByte){
						// buffer exhausted: read the next one
						if (nextBufPos==howManyBytesInBuf){ readNextBufFlag=true; nextBufPos=0; continue;}
						currByte = buf[nextBufPos++];
						if (totalShiftsInByte==0) totalShiftsInByte=4;
						newByte=false;
					}




					if (curPos < firstNpos) //before any N position
					{
						// Two-bit codes are taken high bits first. For example, byte 0x9C (10 01
						// 11 00) yields A, C, G, T. The mask also drops sign bits that >> copies
						// from a negative byte.
						sequence = sequence+convertIntToChar((currByte >> ((totalShiftsInByte-1)*2)) & 3);
						totalShiftsInByte--;
						curPos++;
						passedChars++;
						if (totalShiftsInByte==0) newByte=true;
						continue;
					}
					if (curPos >= (lastNpos+lastOffN))// after all n positions
					{
						sequence = sequence+convertIntToChar((currByte >> ((totalShiftsInByte-1)*2)) & 3);
						totalShiftsInByte--;
						curPos++;
						passedChars++;
						if (totalShiftsInByte==0) newByte=true;
						continue;
					}
					else
					{
						if (curPos >= prevNpos+prevNoff && curPos < nextNpos) // between two N blocks
						{
							sequence = sequence+convertIntToChar((currByte >> ((totalShiftsInByte-1)*2)) & 3);
							totalShiftsInByte--;
							curPos++;
							passedChars++;
							if (totalShiftsInByte==0) newByte=true;
							continue;
						}
					}
					if (numOfNblock>0)// if N's exist within the genome
					{
						// N positions are not in the packed data. An N therefore advances curPos
						// only, and consumes no bits, passedChars or shift.
						if (curPos >= prevNpos && curPos<prevNpos+prevNoff)
						{
							sequence=sequence+"N";
							curPos++;
						}
						else if (nextBlock<=numOfNblock) // inside the next N block
						{
							sequence=sequence+"N";
							curPos++;
							// When the next block ends, the window slides one block forward,
							// unless that would pass the last block.
							if (curPos==nextNpos+nextNoff && (nextBlock+1<numOfNblock))
							{
								prevNpos = nextNpos;
								prevNoff = nextNoff;
								nextNpos = startNpositions.get(++nextBlock);
								nextNoff = blockNsize.get(nextBlock);		
							}

						}
					}
				}
				String seqToWrite="";

				// sequence starts at pivot, so offsets are taken relative to it.
				seqToWrite = sequence.substring(startPosition-pivot, endPos-pivot+1);
				
				dout.write(seqToWrite + "\n");


			}prevStartPosition=startPosition;
		}

		} finally {
		dis.close();
		}
		return 0;
	}

	/**
	 * Returns number of characters to the given position. 
	 * Finds how many non-N charaters from the start position
	 * 
	 * @param startPosition the position
	 * @param passedChars the passed chars
	 * @return int 
	 */
	private int howManyCharsToPos(int startPosition, int passedChars) {
		// Example: one N block at 100 of length 50, nothing passed yet. Start 200 gives 200-50 =
		// 150 packed letters. Start 120, inside the block, gives 120-20 = 100.
		int res=startPosition-passedChars-passedNchars;
		int lastBlock = -1;
		int i=0;
		for (i=lastBlockInRange+1; i<startNpositions.size(); i++)
		{
			if (startPosition>=startNpositions.get(i) && startPosition<startNpositions.get(i)+blockNsize.get(i) ) { res-=(startPosition-startNpositions.get(i)); }
			else
			{
				// Stops at the first block that ends after the start. Only blocks wholly passed
				// are added to passedNchars and lastBlockInRange.
				if (startPosition<startNpositions.get(i)+blockNsize.get(i)) break;	
				res-=blockNsize.get(i);
				passedNchars+=blockNsize.get(i);
				lastBlock = i;
			}
		}
		if (lastBlock !=-1) lastBlockInRange=lastBlock;
		return res;
	}

	/**
	 * Convert int to char.
	 *
	 * @param x the x
	 * @return the string
	 */
	private String convertIntToChar(int x)
	{
		if (x==0) return "T";
		if (x==1) return "C";
		if (x==2) return "A";
		return "G";
	}
}
