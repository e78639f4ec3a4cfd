package edu.mitetix.compbio.chipseq;

import edu.mitetix.compbio.util.Flag;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

/**
 * Packs bases at 2 bits each (T=0, C=1, A=2, G=3), four per byte with the first base in the high
 * bits. For example, "ACGT" gives 10 01 11 00 = 0x9C. N runs, plus lowercase runs when useMask is
 * set, are recorded as (start, length) blocks and are not packed, though they count in
 * totalLetters and positions.
 */
public class convertFaToTwoBit {
	
	/**
	 * Starting at -1 makes the first base position 0. Positions run on across all records because
	 * headers are skipped.
	 */
	public int currentPos=-1;
	Map<Integer,Integer> startPosToLengthNblocks;
	public int totalLetters=0;
	public int numOfNblock=0;

	    public int convert(String inFileName, String outFileName, Flag cancelled, boolean useMask) throws IOException{
	      numOfNblock=0;
	      totalLetters=0;
	      currentPos=-1;

	      startPosToLengthNblocks= new TreeMap<Integer,Integer>();
	      FileInputStream inStream = new FileInputStream(inFileName);
	      BufferedInputStream bis = new BufferedInputStream(inStream);
	      DataInputStream dis = new DataInputStream(bis);
	      FileOutputStream out=null;
	      byte x=0;
	      int letterCount=0;
	      int lastByteLetters;
	      try{
	      out= new FileOutputStream(outFileName);
	      while(true){
	    	  byte b;
	    	  try{
	    		  b = dis.readByte();
	    	  }catch (EOFException e) {
				break;
			}
	    	  
	          char c = (char)b;
	          //dealing with a header line
	          if (c=='>'){
	        	  // Skips the header through its newline, then takes the first character of the
	        	  // next line.
	        	  do{
	        		  b= dis.readByte();
	        	  }while((char)b != '\n');
	        	  b= dis.readByte();
	        	  c = (char)b;
	          }
	          
	          if (!useMask) {
	        	  if (c=='N' || c=='n'){
	        		  c=dealWithNblock(dis);
	        		  if (c=='e')//EOF reached and ignored
	        			  break;
	        		  if (c=='>')//the header is read again on the next pass
	        			  dis.reset();
	        	  }
	        	  if (c=='T' || c =='t'){
	        		  x<<=2;
	        	  }
	        	  else if (c=='C' || c =='c'){
	        		  x<<=2;
	        		  x|=1;
	        	  }
	        	  else if (c=='A' || c =='a'){
	        		  x<<=2;
	        		  x|=2;
	        	  }
	        	  else if (c=='G' || c =='g'){
	        		  x<<=2;
	        		  x|=3;
	        	  }
	        	  else
	        		  continue;
	          }
	          else {
	        	  //N and lower case (masked) letters are recorded as N blocks
	        	  if ((c=='N' || c=='n') || (c=='t' || c=='c' || c=='a' || c=='g')) {
	        		  c=dealWithNblockMask(dis);
	        		  if (c=='e')//EOF reached and ignored
	        			  break;
	        		  if (c=='>')//the header is read again on the next pass
	        			  dis.reset();
	        	  }
	        	  if (c=='T')
	        		  x<<=2;

	        	  else if (c=='C') {
	        		  x<<=2;
	        		  x|=1;
	        	  }
	        	  else if (c=='A') {
	        		  x<<=2;
	        		  x|=2;
	        	  }
	        	  else if (c=='G') {
	        		  x<<=2;
	        		  x|=3;
	        	  }
	        	  else
	        		  continue;
	          }
	          currentPos++;
	          totalLetters++;
	          letterCount++;
	          // x is a byte, so each shift drops the high bits; it must be reset after every four
	          // letters.
	          if (letterCount==4){
	        	  out.write(x);
	        	  letterCount=0;
	        	  x=0;
	          }
		      // On cancel, the partial output is left as is and 0 is returned, the same as on
		      // success.
		      if (cancelled!=null){
	        	  if (cancelled.getValue()){
	        		  dis.close();
	        		  out.close();
	        		  return 0;
	        	  }

	          }
	        }
	      
	      // Padding shifts the real bases into the high bits. For example, a final lone A is
	      // written as 0x80 with lastByteLetters=1. A value of 0 means the last byte is full.
	      lastByteLetters=letterCount;
	      if (letterCount!=0){
	    	  while (letterCount!=4){
	    		  x<<=2;
	    		  letterCount++;
	    	  }
	    	  out.write(x);
	    	  letterCount=0;
	    	  x=0;
	      }

	      } finally {
	      dis.close();
	      if (out!=null)
	    	  out.close();
	      }
	      FileInputStream source = new FileInputStream(outFileName);
	      DataOutputStream dos = null;
	      try{
	      FileOutputStream tmpOut=new FileOutputStream(outFileName+".tmp");
	      BufferedOutputStream buffOut= new BufferedOutputStream(tmpOut);
	      dos = new DataOutputStream(buffOut);
	      
	      System.out.println("sequence length is: "+Integer.toString(totalLetters));
	      // Header: ints totalLetters, lastByteLetters and numOfNblock, then a start/length pair
	      // per block in ascending start order, then the packed bytes.
	      dos.writeInt(totalLetters);
	      dos.writeInt(lastByteLetters);
	      
	      System.out.println("total N blocks is: "+Integer.toString(numOfNblock));
	      dos.writeInt(numOfNblock);
	      int blocks=0;
		  for (Integer key: startPosToLengthNblocks.keySet()){
			  dos.writeInt(key);
			  int lenN=startPosToLengthNblocks.get(key);
		      dos.writeInt(lenN);
		      blocks++;
		  }
		  System.out.println("total N blocks written is: "+Integer.toString(blocks));

	      byte[] buffer = new byte[1024];
	      int noOfBytes = 0;

	      while ((noOfBytes = source.read(buffer)) != -1) {
	          dos.write(buffer, 0, noOfBytes);
		      if (cancelled!=null){
		    	  if (cancelled.getValue()){
		    		  dos.close();
		    		  source.close();
		    		  return 0;
		    	  }
		      }
	      }

	      } finally {
	      if (dos!=null)
	    	  dos.close();
	      source.close();
	      }
	      // The old file is deleted before the rename. If it still exists, an IOException is
	      // thrown and the .tmp file is kept.
	      File oldOutFile = new File (outFileName);
	      if (oldOutFile.exists())
	    	  oldOutFile.delete();
	      
	      File tempFile = new File(outFileName+".tmp");
		  File outFile = new File (outFileName);
		  if (outFile.exists())
			  throw new IOException("file exists");
	      tempFile.renameTo(outFile);
	      return 0;
	    }
	    
	    private char dealWithNblock(DataInputStream dis)throws IOException {
	    	currentPos++;
	    	totalLetters++;
	    	int tmp=currentPos;
	    	numOfNblock++;
	    	// The caller already consumed the first N, so the length starts at 1. For example,
	    	// "ACNNNG" records a block at 2 of length 3.
	    	int blockLength=1;
	    	char c;
	    	dis.mark(1);
	    	try{
	    		while ((c = (char)dis.readByte()) == 'N' || c=='\n' || c=='n'){
	    			dis.mark(1);
	    			//line breaks inside a block are skipped without being counted
	    			if (c=='\n')
	    				continue;
	    	  		blockLength++;
	    	  		totalLetters++;
	    	  		currentPos++;
	    		}
	    	}catch (EOFException e) {
	    		//return 'e' that indicates EOF was detected
				c='e';
			}
	    	startPosToLengthNblocks.put(tmp, blockLength);
	    	return c;
	    }

	    /**
	     * The method deals with UCSC masked genome files.
	     * N and lower case letters are both treated as part of an N block,
	     * which ends at the next capital letter (or line-break-free character
	     * outside that set).
	     * @param dis -input stream of the input file
	     * @return next character after the block, or 'e' at end of file
	     * @throws IOException
	     */
	    private char dealWithNblockMask(DataInputStream dis)throws IOException {
	    	currentPos++;
	    	totalLetters++;
	    	int tmp=currentPos;
	    	numOfNblock++;
	    	int blockLength=1;
	    	char c;
	    	dis.mark(1);
	    	try{
	    		while ((c = (char)dis.readByte()) == 'N' || c=='\n' || c=='n' || (c=='t' || c=='c' || c=='a' || c=='g')){
	    			dis.mark(1);
	    			//line breaks inside a block are skipped without being counted
	    			if (c=='\n')
	    				continue;
	    	  		blockLength++;
	    	  		totalLetters++;
	    	  		currentPos++;
	    		}
	    	}catch (EOFException e) {
	    		//return 'e' that indicates EOF was detected
				c='e';
			}
	    	startPosToLengthNblocks.put(tmp, blockLength);
	    	return c;
	    }
	    
}
