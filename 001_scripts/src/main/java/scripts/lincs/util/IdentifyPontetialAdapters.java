package scripts.lincs.util;

import edu.mitetix.compbio.math.ListCalc;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.OutputUtilities.CompressionType;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;

public class IdentifyPontetialAdapters {
	
	/**
	 * Prints up to 11 of the most frequent k-mers, their counts, and their count as a percentage
	 * of the number of distinct k-mers.
	 */
	public void process(String inFile, CompressionType compType, int k, int maxToRead) throws IOException {
		BufferedReader br = OutputUtilities.openInput(inFile, compType);
		// count every k-mer of each read's sequence line (4-line records)
		
		String line = br.readLine();
		HashMap<String, Integer> countMap = new HashMap<String, Integer>();
		int seqCount=0;
		// At most maxToRead records are read; maxToRead 0 reads none.
		while(line!=null && seqCount++ <maxToRead) {
			String seqLine = br.readLine();
			// A 50-base read with k 10 yields starts 0 to 40, so the k-mer starting at 40 is
			// counted.
			for(int i=0;i<=seqLine.length()-k;i++) {
				String substr = seqLine.substring(i, i+k);
				CollectionUtil.incCountMap(countMap, substr);
			}
			br.readLine();
			br.readLine();
			line = br.readLine();
		}
		br.close();
		AbstractList<String> substrList = new ArrayList<String>();
		AbstractList<Integer> countList = new ArrayList<Integer>();
		for(String substr: countMap.keySet()) {
			int count = countMap.get(substr);
			if (count>countMap.size()/20) { // keep k-mers counted more than 5% of the number of distinct k-mers
				countList.add(count);
				substrList.add(substr);
			}
		}		
		int[] ranks = VecCalc.sortWithRanks(ListCalc.getLongArr(countList));
		// Reads ranks from its end. With 20 kept k-mers, i runs from 19 down to 9, which prints 11
		// lines.
		for(int i=ranks.length-1;i>=Math.max(0, ranks.length-11);i--) {
			int count = countList.get(ranks[i]);
			System.out.println(substrList.get(ranks[i])+"\t"+count+"\t"+String.format("%3.2f", 100f*count/countMap.size()));
		}
	}
	

	
	public static final void main(String[] args) throws IOException {
		IdentifyPontetialAdapters script = new IdentifyPontetialAdapters();
		script.process(args[0], CompressionType.valueOf(args[1]), Integer.parseInt(args[2]), Integer.parseInt(args[3]));
	}
	
	
}
