/*
 * Builds per-chromosome binary tables of conservation scores from gzipped text score files, then
 * scans the masked genome sequence for a fixed short motif on either strand where every base is
 * highly conserved. buildPhastTables writes one big-endian float per base position into
 * phast/<chr>.bin.gz, with NaN where no score is given. operate and extractConservationScores read
 * that layout back, so the tables must exist before either is run. Chromosome names come from the
 * entry names in chromFaMasked.zip, cut at the first dot, and main runs only the motif scan,
 * writing hits to conservedHits.txt.
 */
package scripts.sequence;

import edu.mitetix.compbio.sequence.SequenceUtil;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class WholeGenomeFinder {
	
	/**
	 * Converts each chromosome's text scores in blocks of readSize positions. Any line not five
	 * characters long is a header: the third space-separated token, minus its first six
	 * characters, gives the next scored position. Five-character lines are scores for successive
	 * positions.
	 */
	public void buildPhastTables() throws IOException {
		int readSize = 1000;
		
		String path = "/home/lab-host/researcher/hg18/";
		
		String filename = path + "chromFaMasked.zip";
		ZipInputStream zipIn = new ZipInputStream(new FileInputStream(filename));
		
		char[] buffer = new char[readSize];
		float[] scores = new float[readSize];
		Arrays.fill(scores, Float.NaN);
		
		ZipEntry entry;
		
		while((entry = zipIn.getNextEntry()) != null) {
			String zipEntryName = entry.getName();
			String chr = zipEntryName.substring(0, zipEntryName.indexOf('.'));
			
			System.out.println(chr);
			
			BufferedReader brPhast = OutputUtilities.openGZipInput(path + "phast/" + chr + ".gz");
			DataOutputStream dosPhast = OutputUtilities.openBinaryOutput(path + "phast/" + chr + ".bin.gz", OutputUtilities.CompressionType.GZIP);
			BufferedWriter bwPhast = new BufferedWriter(new OutputStreamWriter(dosPhast));
			
			int curPos = 0;
			String phastLine = brPhast.readLine();
			
			// The first line must be a header, and its position sets where scores begin; curPos is
			// the offset of the first position in the block being filled.
			int nextPhast = Integer.parseInt(phastLine.split(" ")[2].substring(6));
			
			while(phastLine != null) {
				// the whole block lies before the next scored region
				if(nextPhast - curPos > readSize) {
					Arrays.fill(scores, Float.NaN);
				}
				else {
					// Example with readSize 1000: if nextPhast is 2500, the blocks at 0 and 1000
					// are all NaN, and at curPos 2000 slots 0 to 499 become NaN and reading starts
					// at k = 500.
					int k = 0;
					if(nextPhast - curPos > 0) {
						Arrays.fill(scores, 0, Math.min(readSize, nextPhast - curPos), Float.NaN);
						k = nextPhast - curPos;
					}
					for(; k < readSize; k++) {
						phastLine = brPhast.readLine();
						if(phastLine == null) {
							Arrays.fill(scores, k, readSize, Float.NaN);
							break;
						}
						if(phastLine.length() == 5) {
							scores[k] = Float.parseFloat(phastLine);
						}
						else {
							nextPhast = Integer.parseInt(phastLine.split(" ")[2].substring(6));
							if(nextPhast - curPos > k) {
								Arrays.fill(scores, k, Math.min(readSize, nextPhast - curPos), Float.NaN);
							}
							// Setting k one below the new offset makes the loop's k++ place the
							// next score exactly at that offset. If the offset lies beyond this
							// block, k becomes readSize - 1 and the block ends with the rest
							// already NaN-filled.
							k = Math.min(readSize, nextPhast - curPos) - 1;
						}
					}
				}
				// Every block is written in full, so position p lands at float index p in the
				// output.
				curPos += readSize;
				for(int k = 0; k < readSize; k++) {
					dosPhast.writeFloat(scores[k]);
				}
			}
			
			dosPhast.close();
			bwPhast.close();
			brPhast.close();
		}
		zipIn.close();
	}

	/**
	 * Reads scores for the half-open range start to end from a table written by buildPhastTables,
	 * skipping four bytes per earlier position; for start 100 and end 105 it skips 400 bytes and
	 * returns five floats.
	 */
	public static float[] extractConservationScores(String chrom, long start, long end) throws IOException {
		String path = "/home/lab-host/researcher/hg18/";
		
		DataInputStream brPhast = OutputUtilities.openBinaryInput(path + "phast/" + chrom + ".bin.gz", OutputUtilities.CompressionType.GZIP);
		
		// each score is stored as a 32-bit float
		brPhast.skip(start * 32L / 8);
		float[] out = new float[(int)(end - start)];
		Arrays.fill(out, 0f);
		for(int k = 0; k < out.length; k++) {
			out[k] = brPhast.readFloat();
		}
		
		brPhast.close();
		
		return out;
	}
	
	/**
	 * Streams each chromosome's sequence in readSize-character chunks and reads one score per
	 * non-newline character from the matching table, so sequence and scores stay aligned base for
	 * base.
	 */
	public void operate() throws IOException {
		int readSize = 10000;
		String query = "AAAGAGC";
		String revcomp = SequenceUtil.reverseDNAComplement(query);
		
		String path = "/home/lab-host/researcher/hg18/";
		
		String filename = path + "chromFaMasked.zip";
		ZipInputStream zipIn = new ZipInputStream(new FileInputStream(filename));
		
		char[] buffer = new char[readSize];
		float[] scores = new float[readSize];
		Arrays.fill(scores, Float.NaN);
		
		ZipEntry entry;
		float scoreThres = 0.9f;
		
		BufferedWriter bw = OutputUtilities.openOutput("conservedHits.txt");
		
		while((entry = zipIn.getNextEntry()) != null) {
			String zipEntryName = entry.getName();
			String chr = zipEntryName.substring(0, zipEntryName.indexOf('.'));
			
			System.out.println(chr);
			
			BufferedReader br = new BufferedReader(new InputStreamReader(zipIn));
			// Skips the FASTA header line so only bases are read.
			br.readLine();
			
			DataInputStream brPhast = OutputUtilities.openBinaryInput(path + "phast/" + chr + ".bin.gz", OutputUtilities.CompressionType.GZIP);
			
			// read until scores run out
			int hits = 0;
			
			int curBuffer = br.read(buffer);
			int curPos = 0;
			String prevStr = null;
			
			StringBuffer window = new StringBuffer();
			
			int prevLook;
			
			while(curBuffer > 0) {
				window.delete(0, window.length());
				prevLook = 0;
				
				// keep the tail of the previous chunk so matches across chunk borders are found
				if(prevStr != null) {
					prevLook = Math.min(prevStr.length(), query.length() - 1);
					window.append(prevStr.substring(prevStr.length() - prevLook));
				}
				for(int k = 0; k < curBuffer; k++) {
					if(buffer[k] != '\n') window.append(buffer[k]);
				}
				
				boolean good = true;
				for(int k = 0; k < prevLook; k++) {
					// Carried-over bases keep their scores, copied from the end of the previous
					// window to the front.
					scores[k] = scores[prevStr.length() - prevLook + k];
				}
				for(int k = 0; k < window.length() - prevLook; k++) {
					try {
						scores[prevLook + k] = brPhast.readFloat();
					}
					catch(EOFException exp) {
						good = false;
						break;
					}
				}
				if(!good) break;
				
				for(int pos = 0; pos <= window.length() - query.length(); pos++) {
					// A start is tried only if all query bases score at least scoreThres. The
					// comparison is case-sensitive, so lowercase bases in the sequence never
					// match.
					if(scores[pos] < scoreThres) continue;
					boolean plusMatch = true;
					boolean minusMatch = true;
					
					for(int j = 0; j < query.length(); j++) {
						if(scores[pos + j] < scoreThres) {
							// Jumping pos to the low-scoring base lets the outer pos++ resume just
							// after it, since no window containing that base can qualify.
							pos += j;
							plusMatch = false;
							minusMatch = false;
							break;
						}
						if(query.charAt(j) != window.charAt(j + pos)) {
							plusMatch = false;
						}
						if(revcomp.charAt(j) != window.charAt(j + pos)) {
							minusMatch = false;						
						}
						if(!plusMatch && !minusMatch) break;
					}
					
					if(!plusMatch && !minusMatch) {
						continue;
					}
					else {
						// Coordinates are 1-based and inclusive: window index pos is offset curPos
						// - prevLook + pos, so with curPos 10000, prevLook 6 and pos 2 the hit is
						// 9997-10003.
						bw.write(chr + ":" + (curPos + pos + 1 - prevLook) + "-" + (curPos + -prevLook + pos + query.length()) + "\t" + (plusMatch ? '+' : '-') + "\n");
						hits++;
					}
				}
				
				// curPos advances only by new bases, since the carried tail was already counted in
				// the previous window.
				curPos += window.length() - prevLook;
				curBuffer = br.read(buffer);
				prevStr = window.toString();
			}
			
			System.out.println(hits + " hits");
			brPhast.close();
			// Flushing per chromosome keeps finished results on disk during the long scan.
			bw.flush();
		}
		
		bw.close();
		zipIn.close();
	}
	
	
	public static final void main(String[] args) throws IOException {
		WholeGenomeFinder script = new WholeGenomeFinder();
		script.operate();
	}
}
