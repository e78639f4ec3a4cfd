/*
 * Turns a GenBank flat file of RefSeq RNA records into a tab-separated table of accession,
 * definition and comment. A DEFINITION line flushes the record gathered so far through writeRecord
 * and starts a new one, while ACCESSION and COMMENT lines fill in the current record. One last
 * writeRecord after the loop flushes the final entry.
 */
package scripts.lincs;

import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;

	public class ExtractRefSeqInfo {

		public void operate() throws IOException {
			BufferedReader br= OutputUtilities.openInput("C:\\data\\RefSeq\\human.rna.gbff");
			String line= br.readLine();
			String curDef= "", curAcc="", curComment="", all="";
			BufferedWriter bw= OutputUtilities.openOutput("lincs/refseq.desc.txt");
			while (line!=null) {
				String[] toks= line.split(" ");
				// Keywords only match at the very start of a line, and indented continuation lines
				// split to an empty first token, so only the first line of a multi-line field is
				// kept.
				if (toks.length>0 && toks[0].equals("DEFINITION")) {
					System.out.println(curAcc);
					writeRecord(bw, curDef, curComment, curAcc);
					curDef=""; curComment=""; curAcc="";
					curDef= line.substring(10).trim();
				}
				if (toks.length > 0 && toks[0].equals("COMMENT")) {
					curComment+= line.substring(7).trim();
				}
				if (toks.length > 0 && toks[0].equals("ACCESSION")) {
					curAcc= line.substring(9).trim();
				}
				line= br.readLine();
			}
			writeRecord(bw, curDef, curComment, curAcc);
			br.close();
			bw.close();
		}

		private static void writeRecord(BufferedWriter bw, String curDef, String curComment, String curAcc) throws IOException {
			// Skips the empty record flushed by the first DEFINITION line. An accession field such
			// as "A B" gives one row per token.
			if (!curDef.isEmpty() || !curAcc.isEmpty()) {
				for (String id: curAcc.split(" ")) {
					bw.write(id+"\t"+curDef+"\t"+curComment+"\t"+curAcc+"\n");
				}
			}
		}

		public static final void main(String[] args) throws IOException {
			ExtractRefSeqInfo script = new ExtractRefSeqInfo();
			script.operate();
		}

	}
