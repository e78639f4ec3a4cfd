/*
 * Pulls per-base phyloP conservation values for a set of intervals out of per-chromosome fixedStep
 * wigFix files. parseRinnExons reads tab-separated chromosome, start and end lines into one sorted
 * interval map per chromosome. extractScores then streams each chromosome's gzipped file once and
 * writes interval name, position and value for every base inside an interval. main connects the
 * two with fixed paths.
 */
package scripts.lincs;

import edu.mitetix.compbio.geneorder.GenePositionInfo;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.channels.IllegalSelectorException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import scripts.ScriptBase;

public class ExtractPhyloPScores extends ScriptBase {
	/**
	 * Walks the score file and the sorted intervals together. A position before the current
	 * interval is skipped and one inside it is written. One at or past the interval's end moves on
	 * to the next interval and re-tests the same line without reading a new one. Once no interval
	 * remains, the rest of the file is skipped. This relies on the keys coming in increasing
	 * position order and on the position rising by one per value line.
	 */
	public void extractScores(String path, Map<String, SortedMap<GenePositionInfo, String>> poses, String outFile) throws IOException {
		BufferedWriter bw = OutputUtilities.openOutput(outFile);
		
		for(String chr : poses.keySet()) {
			Map<GenePositionInfo, String> chrPoses = poses.get(chr);
			Iterator<GenePositionInfo> posI = chrPoses.keySet().iterator();

			// Each chromosome map needs at least one interval for this next call; parseRinnExons
			// only creates a map when it adds one.
			GenePositionInfo curSeg = posI.next();
			String curName = chrPoses.get(curSeg);
			
			String filename = path + chr + ".phyloP44way.wigFix.gz";
			System.out.println("Parsing " + filename + "...");
			
			BufferedReader br = OutputUtilities.openGZipInput(filename);
			
			long curPos = -1;
			
			String line = br.readLine();
			while(line != null) {
				// a fixedStep header line resets the current position to its start value
				if(line.length() > 10 && line.substring(0, 9).equals("fixedStep")) {
					// The third space-separated token must be start=...; otherwise the method
					// throws. Other header fields, such as step, are ignored.
					String[] toks = line.split(" ")[2].split("=");
					if(!toks[0].equals("start"))
						throw new IllegalSelectorException();
					curPos = Long.parseLong(toks[1]);
					line = br.readLine();
					continue;
				}
				
				// Intervals are half-open, so the end position itself is not written.
				if(curPos >= curSeg.getStart() && curPos < curSeg.getEnd()) {
					bw.write(curName + "\t" + curPos + "\t" + line + "\n");
				} else if(curPos >= curSeg.getEnd()) {
					if(posI.hasNext()) {
						curSeg = posI.next();
						curName = chrPoses.get(curSeg);
						continue;
					} else
						break;
				}
				line = br.readLine();
				curPos++;
				if(curPos % 1000000 == 0)
					System.out.println(curPos + " " + curSeg.getStart());
			}
			
			br.close();
		}
		
		bw.close();
	}
	
	
	/**
	 * Each interval is stored on the + strand and named by its own toString. An interval equal to
	 * an earlier one under the map's ordering replaces it.
	 */
	public Map<String, SortedMap<GenePositionInfo, String>> parseRinnExons(String filename) throws IOException {
		Map<String, SortedMap<GenePositionInfo, String>> outMap = new HashMap<String, SortedMap<GenePositionInfo,String>>();
		
		BufferedReader br = OutputUtilities.openInput(filename);
		
		String line = br.readLine();
		while(line != null) {
			String[] toks = line.split("\t");
			String chr = toks[0];
			long start = Long.parseLong(toks[1]);
			long end = Long.parseLong(toks[2]);
			GenePositionInfo pos = new GenePositionInfo(chr, start, end, '+');
			
			if(!outMap.containsKey(chr))
					outMap.put(chr, new TreeMap<GenePositionInfo, String>());
			outMap.get(chr).put(pos, pos.toString());

			line = br.readLine();
		}
		
		br.close();
		
		return outMap;
	}
	
	
	public static final void main(String[] args) throws IOException {
		ExtractPhyloPScores script = new ExtractPhyloPScores();
				
		Map<String, SortedMap<GenePositionInfo, String>> poses = script.parseRinnExons("W:/user1/annotations/hg18.Rinn_exons.txt");
		
		script.extractScores("W:/user1/TS/phyloP/", poses, "W:/user1/TS/phyloP/out.txt");
	}
}
