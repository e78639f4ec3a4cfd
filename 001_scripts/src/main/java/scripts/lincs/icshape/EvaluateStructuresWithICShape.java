/*
 * Compares bigWig reactivity signal with predicted RNA secondary structures from a tab-separated
 * table. For each row it reads the signal over the interval from the reader for its strand and
 * splits the per-base values into paired and unpaired sets using the dot-bracket string. It then
 * writes counts, averages, a t-test p-value and the raw values. main reads an optional -ignoreSlop
 * flag and runs operateEvofold for either command it knows.
 */
package scripts.lincs.icshape;

import edu.mitetix.compbio.expression.algo.TTestAnalysis;
import edu.mitetix.compbio.math.ListCalc;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;

import org.broad.igv.bbfile.BBFileReader;
import org.broad.igv.bbfile.BigWigIterator;
import org.broad.igv.bbfile.WigItem;

public class EvaluateStructuresWithICShape {
	
	public void operateStructurome(String bigWigFile, String dbFile, String outFile) throws IOException {
		BBFileReader reader  = new BBFileReader(bigWigFile);
		
		BufferedReader br = OutputUtilities.openInput(dbFile);
		String[] toks = new String[9];
		br.close();
		reader.close();
		
		BufferedWriter bw = OutputUtilities.openOutput(outFile);
		bw.write("Chr\tStart\tEnd\tName\tStructure\tLength\tWithData\t" +
				"Structured\tUnstructured\tAvStructured\tAvUnstructured\t" +
				"Diff\tTtest\tAllStructured\tAllUnstructured\tAllReactivities\n");
		bw.close();
			
	}
	
	public void operateEvofold(String bigWigFile, String evofoldFile, boolean stranded, String outFile, int ignoreSlop) throws IOException {
		BBFileReader[] reader = new BBFileReader[2];
		
		if (stranded) {
			BBFileReader plusReader = new BBFileReader(bigWigFile + ".plus.bw");
			BBFileReader minusReader  = new BBFileReader(bigWigFile + ".minus.bw");
			
			reader = new BBFileReader[]{plusReader,minusReader};
		} else {
			BBFileReader singleReader = new BBFileReader (bigWigFile);
			// Putting the single reader at both indices lets the strand lookup below work the same
			// either way.
			reader = new BBFileReader[] {singleReader,singleReader};
		}
		
		BufferedWriter bw = OutputUtilities.openOutput(outFile);
		
		String[][] tab = OutputUtilities.readStringTable(evofoldFile, true, evofoldFile.endsWith(".gz") ? OutputUtilities.CompressionType.GZIP : OutputUtilities.CompressionType.UNCOMPRESSED );
		
		bw.write("Chr\tStart\tEnd\tName\tStructure\tLength\tWithData\t" +
				"Structured\tUnstructured\tAvStructured\tAvUnstructured\t" +
				"Diff\tTtest\tAllStructured\tAllUnstructured\tAllReactivities\n");

		
		// Columns used: 0 chromosome, 1 start, 2 end, 3 name, 5 strand, 7 dot-bracket structure,
		// whose index 0 lines up with start.
		for (String[] row : tab) {
			String chr = row[0];
			int start = Integer.parseInt(row[1]);
			int end = Integer.parseInt(row[2]);
			String name = row[3];
			
			char strand = row[5].charAt(0);
			
			String structure = row[7];
			
			// charAt(relPos) below needs a character for every base; longer structures are
			// allowed, and their extra tail is never read.
			if (structure.length() < (end-start)) {
				System.err.println("Structure too short " + name + " " + structure.length() + " " + (end-start));
				continue;
			}
			
			// Trimming both the interval and the structure keeps them aligned: start 100, end 160
			// and slop 10 give 110 to 150, and a 60-character structure keeps characters 10 to 49.
			if (ignoreSlop > 0) {
				start += ignoreSlop;
				end -= ignoreSlop;
				
				structure = structure.substring(ignoreSlop,structure.length()-ignoreSlop);
			}
			
			
			
			// A strand of '+' reads index 0, and any other character reads index 1.
			BigWigIterator iter   = reader[strand == '+' ? 0 : 1].getBigWigIterator(chr, start, chr, end, false);
			
			AbstractList<Float> structured = new ArrayList<Float>();
			AbstractList<Float> unstructured = new ArrayList<Float>();
			
			float[] myVec = new float[end-start];
			// Bases with no signal stay NaN in the per-base column written last.
			Arrays.fill(myVec, Float.NaN);
			
			while(iter.hasNext()){
				WigItem item = iter.next();
				// Each item is clipped to the half-open window [start, end), so relPos runs from 0
				// to end-start-1.
				for(int pos = Math.max(item.getStartBase(), start); pos < Math.min(item.getEndBase(), end);pos++){
					int relPos = pos - start;
					
					myVec[relPos] = item.getWigValue();
					 
					if (relPos > structure.length()) {
						System.err.println(start + " " + end + " "+ (end-start) + " " + structure.length());
					}

					char baseStruct = structure.charAt(relPos);
					
					// Only '.' counts as unpaired; for "((..))" starting at 100, bases 102 and 103
					// go to unstructured and the rest go to structured.
					if (baseStruct == '.')
						unstructured.add(item.getWigValue());
					else
						structured.add(item.getWigValue());
				}
				
			}
			// Start and end here are the trimmed values when ignoreSlop is set.
			bw.write(chr + "\t" + start + "\t" + end + "\t" + name + "\t" + structure + "\t" + (end-start) + "\t" + (structured.size() + unstructured.size()));
			bw.write("\t" + structured.size() + "\t" + unstructured.size() + "\t" + ListCalc.average(structured) + "\t" + ListCalc.average(unstructured));
			// Diff and the t-test need at least three values in each set; otherwise both columns
			// are left empty.
			if (structured.size() >= 3 && unstructured.size() >= 3) {
				bw.write("\t" + (ListCalc.average(structured) - ListCalc.average(unstructured)));
				double ttest = TTestAnalysis.computeTStatistic(
						ListCalc.getFloatArr(structured),
						ListCalc.getFloatArr(unstructured),
						TTestAnalysis.Direction.DIFFERENTIALLY_REGULATED);
				if (!Double.isNaN(ttest)) {
					// The p-value uses n1 + n2 - 2 degrees of freedom; a NaN statistic leaves its
					// column empty.
					double pT = TTestAnalysis.getTTestPValue(ttest, structured.size() + unstructured.size() - 2);
					bw.write("\t" + pT);
				} else
					bw.write("\t");
			} else 
				bw.write("\t\t");
			
			// The last three columns list the structured values, the unstructured values and every
			// window base, each followed by a semicolon.
			bw.write("\t");
			for (float val : structured) {
				bw.write(val + ";");
			}
			bw.write("\t");
			
			for (float val : unstructured) {
				bw.write(val + ";");
			}
			bw.write("\t");
			for (float val : myVec) 
				bw.write(val + ";");

			bw.write("\n");
		}
		
		bw.close();
	}
	
	public static final void main(String[] args) throws IOException {
		EvaluateStructuresWithICShape script = new EvaluateStructuresWithICShape();
		AbstractList<String> argList = new ArrayList<String>();
		boolean bed6 = false;
		int ignoreSlop = 0;
		for (int i=0;i<args.length;i++) {
			// The flag takes the next argument as its integer value; all other arguments stay
			// positional, with the command name first.
			if (args[i].equals("-ignoreSlop")) {
				i++;
				ignoreSlop = Integer.parseInt(args[i]);
			} else
				argList.add(args[i]);
		}
		
		// Both commands run operateEvofold with the same arguments, and an unknown command does
		// nothing.
		if (argList.get(0).equals("evaluate_structures")) {
			/**
			 * argList.get(1) - bigWig signal file (base name when stranded)
			 * argList.get(2) - evofold file
			 * argList.get(3) - stranded
			 * argList.get(4) - outFile
			 * @ignoreSlop - if the structure has slop, ignore the slop for reactivity evaluation
			 */
			script.operateEvofold(argList.get(1), argList.get(2), Boolean.parseBoolean(argList.get(3)), argList.get(4),
					ignoreSlop);
			
		} else if (argList.get(0).equals("evaluate_rnastructure")) {
			/**
			 * argList.get(1) - bigWig file
			 * argList.get(2) - structure file
			 * argList.get(3) - stranded
			 * argList.get(4) - outFile
			 */
			
			script.operateEvofold(argList.get(1), argList.get(2), Boolean.parseBoolean(argList.get(3)), argList.get(4), ignoreSlop);
		}
	}

}
