package scripts.zf;

import edu.mitetix.compbio.geneorder.GenePositionInfo;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import scripts.ScriptBase;

public class AnalyzeChromatinMarks extends ScriptBase {

	public void generatePythonCoverageCommands(boolean printOnly) throws IOException {
		String[] domainFiles = { "zf/domains/dr7.randomLincs.txt", "zf/domains/dr7.finalLincs.txt"};
		String[] domainNames = { "randomLincs", "finalLincs"};


		String[][] data = new String[][] {
				// Name, filename, column - 1
				{"RNA_Seq" , "/home/analyst/solexa_lab4/analyst/zf/partner/gtophat4_wj/coverage.bedGraph.gz", "2", "1"},
				{"H3K36me3_24h" , "/home/analyst/solexa_lab3/analyst/zf/dr7/H3K36me3_24h.bedGraph.gz", "2", "0"},
				{"H3K36me3_24h_extended" , "/home/analyst/solexa_lab3/analyst/zf/dr7/H3K36me3_24h.wig.gz", "2", "0"},
				{"WCE_24h" , "/home/analyst/solexa_lab3/analyst/zf/dr7/WCE_24h.bedGraph.gz", "2", "0"},
				{"H3K36me3_72h" , "/home/analyst/solexa_lab3/analyst/zf/dr7/H3K36me3_72h.bedGraph.gz", "2", "0"},
				{"H3K36me3_72h_extended" , "/home/analyst/solexa_lab3/analyst/zf/dr7/H3K36me3_72h.wig.gz", "2", "0"},

				{"RNA_Seq_24h_plus" , "/home/analyst/solexa_lab3/analyst/zf/dr7/RNASeq/zfRNASeq_24h.sorted.plus.bedGraph.gz", "1", "1"},
				{"RNA_Seq_24h_minus" , "/home/analyst/solexa_lab3/analyst/zf/dr7/RNASeq/zfRNASeq_24h.sorted.minus.bedGraph.gz", "1", "1"},
				{"RNA_Seq_72h_plus" , "/home/analyst/solexa_lab3/analyst/zf/dr7/RNASeq/zfRNASeq_72h.sorted.plus.bedGraph.gz", "1", "1"},
				{"RNA_Seq_72h_minus" , "/home/analyst/solexa_lab3/analyst/zf/dr7/RNASeq/zfRNASeq_72h.sorted.minus.bedGraph.gz", "1", "1"},

				{"Solid_plus" , "/home/analyst/solexa_lab4/analyst/zf/solid/SolidAll.plus.wig.gz", "5", "1"},
				{"Solid_minus" , "/home/analyst/solexa_lab4/analyst/zf/solid/SolidAll.minus.wig.gz", "5", "1"},

				{"Maternal_plus" , "/home/analyst/solexa_lab4/analyst/zf/solid/Maternal/Maternal.plus.wig.gz", "5", "1"},
				{"Maternal_minus" , "/home/analyst/solexa_lab4/analyst/zf/solid/Maternal/Maternal.minus.wig.gz", "5", "1"},

				{"1cell_plus" , "/home/analyst/solexa_lab4/analyst/zf/solid/1cell/1cell.plus.wig.gz", "5", "1"},
				{"1cell_minus" , "/home/analyst/solexa_lab4/analyst/zf/solid/1cell/1cell.minus.wig.gz", "5", "1"},

				{"16cell_plus" , "/home/analyst/solexa_lab4/analyst/zf/solid/16cell/16cell.plus.wig.gz", "5", "1"},
				{"16cell_minus" , "/home/analyst/solexa_lab4/analyst/zf/solid/16cell/16cell.minus.wig.gz", "5", "1"},

				{"128cell_plus" , "/home/analyst/solexa_lab4/analyst/zf/solid/128cell/128cell.plus.wig.gz", "5", "1"},
				{"128cell_minus" , "/home/analyst/solexa_lab4/analyst/zf/solid/128cell/128cell.minus.wig.gz", "5", "1"},

				{"3.5h_plus" , "/home/analyst/solexa_lab4/analyst/zf/solid/3.5h/3.5h.plus.wig.gz", "5", "1"},
				{"3.5h_minus" , "/home/analyst/solexa_lab4/analyst/zf/solid/3.5h/3.5h.minus.wig.gz", "5", "1"},

				{"5.5h_plus" , "/home/analyst/solexa_lab4/analyst/zf/solid/5.5h/5.5h.plus.wig.gz", "5", "1"},
				{"5.5h_minus" , "/home/analyst/solexa_lab4/analyst/zf/solid/5.5h/5.5h.minus.wig.gz", "5", "1"},

				{"H3K36me3_Adult" , "/home/analyst/solexa_lab3/analyst/zf/dr7/H3K36me3_Adult.bedGraph.gz", "2", "0"},
				{"H3K36me3_Adult_extended" , "/home/analyst/solexa_lab3/analyst/zf/dr7/H3K36me3_Adult.wig.gz", "2", "0"},
				{"WCE_Adult" , "/home/analyst/solexa_lab3/analyst/zf/dr7/WCE_Adult.bedGraph.gz", "2", "0"}};

		LocatedGeneDb lincManual = initLincManual();

		// domainFiles and domainNames are indexed together and must have the same length and
		// order.
		for (int i = 0; i < domainFiles.length; i++) {
			// Check the coverage
			BufferedWriter bw = null;
			BufferedWriter bwCover = null;
			if (!printOnly) {
				bw = OutputUtilities.openOutput("W:\\analyst\\zf\\datasets\\reports\\" + domainNames[i] + ".combinedCounts.txt");
				bwCover = OutputUtilities.openOutput("W:\\analyst\\zf\\datasets\\reports\\" + domainNames[i] + ".combinedCover.txt");
				bw.write("Name\tPosition\tLength\tAnnotation");
				bwCover.write("Name\tPosition\tLength\tAnnotation");
			}

			Map<String, String[]> maps[] = new Map[data.length];
			Map<String, String[]> mapsCover[] = new Map[data.length];
			// For each domain name, this keeps the row from the last source that listed it. Only
			// that row's position and length are written out.
			Map<String, String[]> allNames = new HashMap<String, String[]>();
			for (int j = 0 ; j < data.length; j++) {
				// The command is printed in both modes. Its output path matches countFile, so the
				// reads below expect those jobs to have run.
				System.out.println("bsub /home/analyst/src/countTagsInGenes.py " + domainFiles[i] + " " +
						"zf/datasets/reports/" + domainNames[i] + "." + data[j][0] + ".txt " + data[j][2] + " " + data[j][3] + " " + data[j][0] + " " + data[j][1]);
				String countFile = "W:\\analyst\\zf\\datasets\\reports\\" + domainNames[i] + "." + data[j][0] + ".txt";
				String coverFile = "W:\\analyst\\zf\\datasets\\reports\\" + domainNames[i] + "." + data[j][0] + ".txt.cover";
				// With printOnly, no report file is read or written, and maps stay null.
				if (!printOnly) {
					bw.write("\t" + data[j][0]);
					bwCover.write("\t" +data[j][0]);
					// Each source adds two cover headers, matching the two cover values (columns 3
					// and 4) written per domain below.
					bwCover.write("\t" + data[j][0] + " %");
					maps[j] = new HashMap<String, String[]>();
					mapsCover[j] = new HashMap<String, String[]>();
					for (String[] row : OutputUtilities.readStringTable(countFile, true)) {
						maps[j].put(row[0], row);
						allNames.put(row[0], row);
					}
					for (String[] row : OutputUtilities.readStringTable(coverFile, true)) {
						mapsCover[j].put(row[0], row);
					}
				}
			}
			if (!printOnly) {
				bw.write("\n");
				bwCover.write("\n");
				for (String name : allNames.keySet()) {
					if (name.equals("chr11:23950341-23953470")) {
						int a =1;
					}
					String[] row = allNames.get(name);
					bw.write(name + "\t" + row[1] + "\t" + row[2]);
					// The position in row[1] is looked up as if it were on the '+' strand.
					bw.write("\t" + getManualAnnot(new GenePositionInfo(row[1], '+'), lincManual));
					bwCover.write(name + "\t" + row[1] + "\t" + row[2]);
					bwCover.write("\t" + getManualAnnot(new GenePositionInfo(row[1], '+'), lincManual));
					// Every source writes a value for every domain, so rows stay aligned with the
					// header. A domain a source lacks gets 0 in counts and "0\t0" in cover.
					for (int k= 0; k < maps.length; k++) {
						if (maps[k].containsKey(name)) {
							String[] myrow = maps[k].get(name);
							bw.write("\t" + myrow[3]);
						} else {
							bw.write("\t0");
						}
						String[] coverRow = mapsCover[k].get(name);
						if (mapsCover[k].containsKey(name)) {
							bwCover.write("\t" + coverRow[3] + "\t" + coverRow[4]);
						} else {
							bwCover.write("\t0\t0");
						}
					}
					bw.write("\n");
					bwCover.write("\n");
				}
				bw.close();
				bwCover.close();
			}
		}
	}

	/**
	 * Converts text files describing gene structures to a binary format that can
	 * be read in much faster.
	 */
	public void convertToBinary() throws IOException {
		Species species = TaxonomyUniverse.getHuman();
		LocatedGeneDb splicedESTs = LocatedGeneDb.generateDbFromUCSCmRNAFile(species, "zf/dr7.spliced_ests.txt");
		// Orientations are corrected before writing, so the binary file holds the adjusted
		// strands.
		fixOrientations(splicedESTs);
		splicedESTs.writeBinary("zf/dr7.spliced_ests.bin");
	}

	/**
	 * Some EST orientations are unknown. However, we can use an orientation info file to determine
	 * some.
	 */
	public void fixOrientations(LocatedGeneDb estDB) throws IOException {
		// Columns used are chromosome (1), start (2), end (3), EST id (4) and orientation sign
		// (5).
		for (String[] row : OutputUtilities.readStringTable("W:\\analyst\\zf\\annotations\\dr7.estOrientInfo.txt", true)) {
			String id = row[4];
			LocatedGene gene = estDB.getGeneByID(id);
			// Duplicate IDs are stored with trailing '#' characters
			while (gene != null) {
				if (gene.getChrName().equals(row[1]) && gene.getStart() == Long.parseLong(row[2]) && gene.getEnd() == Long.parseLong(row[3])) {
					int strandOrient = Integer.parseInt(row[5]);
					// A negative value flips the current strand, zero sets it to '.', and a
					// positive value leaves it unchanged.
					if (strandOrient < 0) {
						gene.getPosition().setOrientation(gene.getPosition().getOrientation() == '+' ? '-' : '+');
					} else if (strandOrient == 0) {
						gene.getPosition().setOrientation('.');
					}
				}
				// Copies are looked up as id, id#, id##, … until none is found. Only a copy whose
				// chromosome, start and end match the row is changed.
				id += "#";
				gene = estDB.getGeneByID(id);
			}
		}
	}


	/**
	 * Counts rows whose value in col is below thres and records name under that row's key in
	 * onesToRemove. The return value is that count.
	 */
	public int computeFractionBelow(String name, String[][] table, int col, float thres,  Map<String, Set<String>> onesToRemove) {
		int count = 0;
		for (String[] row : table) {
			float val = Float.parseFloat(row[col]);
			if (val < thres) {
				if (row[0].equals("chr18:38450810-38455943")) {
					int a = 1;
				}
				CollectionUtil.addToMultiMap(row[0], name, onesToRemove);
				count++;
			}
		}
		return count;
	}

	/**
	 * Every row id must exist in both domains and domain2cover, and each RNA-seq header must be
	 * present. Otherwise indexOf gives -1 and the lookups fail.
	 */
	public void testStrandBias(String[][] domainsCountTable, LocatedGeneDb domains, List<String> countHeaders, List<String> coverHeaders,
			Map<String, String[]> domain2cover) {
		int colH3K36me3_24h = countHeaders.indexOf("H3K36me3 24h");
		int colH3K36me3_72h = countHeaders.indexOf("H3K36me3 72h WCE");

		int colRNASeqPlus_24h = countHeaders.indexOf("RNA_Seq_24h_plus");
		int colRNASeqMinus_24h = countHeaders.indexOf("RNA_Seq_24h_minus");
		int colRNASeqPlus_72h = countHeaders.indexOf("RNA_Seq_72h_plus");
		int colRNASeqMinus_72h = countHeaders.indexOf("RNA_Seq_72h_minus");

		int correctOrient24 = 0, incorrectOrient24 = 0;
		int correctOrient72 = 0, incorrectOrient72 = 0;
		for (String[] row : domainsCountTable) {
			LocatedGene gene = domains.getGeneByID(row[0]);
			int readsPlus_24h = Integer.parseInt(row[colRNASeqPlus_24h]);
			int readsMinus_24h = Integer.parseInt(row[colRNASeqMinus_24h]);
			int readsPlus_72h = Integer.parseInt(row[colRNASeqPlus_72h]);
			int readsMinus_72h = Integer.parseInt(row[colRNASeqMinus_72h]);
			float strandBias24h = Float.NaN;
			float strandBias72h = Float.NaN;
			if (gene.getOrientation() == '+') {
				// The bias is computed only when the larger strand count exceeds 10. With 10 reads
				// on each strand it stays NaN.
				if (Math.max(readsPlus_24h, readsMinus_24h) > 10) {
					// Adding 1 to both counts keeps the ratio finite when one strand has no reads.
					// For example, 20 plus and 0 minus reads give ln(21/1) ≈ 3.04.
					strandBias24h = (float)Math.log((float)(readsPlus_24h + 1) / (readsMinus_24h + 1));
				}
				if (Math.max(readsPlus_72h, readsMinus_72h) > 10) {
					strandBias72h = (float)Math.log((float)(readsPlus_72h + 1) / (readsMinus_72h + 1));
				}
			} else {
				// For a domain not on '+', the ratio is inverted, so a positive bias always means
				// reads favour the domain's own strand.
				if (Math.max(readsPlus_24h, readsMinus_24h) > 10) {
					strandBias24h = (float)Math.log((float)(readsMinus_24h + 1) / (readsPlus_24h + 1));
				}
				if (Math.max(readsPlus_72h, readsMinus_72h) > 10) {
					strandBias72h = (float)Math.log((float)(readsMinus_72h + 1) / (readsPlus_72h + 1));
				}
			}

			int coverPlus_24h = Integer.parseInt(domain2cover.get(row[0])[coverHeaders.indexOf("RNA_Seq_24h_plus")]);
			int coverMinus_24h = Integer.parseInt(domain2cover.get(row[0])[coverHeaders.indexOf("RNA_Seq_24h_minus")]);
			int coverPlus_72h = Integer.parseInt(domain2cover.get(row[0])[coverHeaders.indexOf("RNA_Seq_72h_plus")]);
			int coverMinus_72h = Integer.parseInt(domain2cover.get(row[0])[coverHeaders.indexOf("RNA_Seq_72h_minus")]);
			// Domains whose bias stayed NaN, or whose summed strand cover is 200 or less, fall
			// into neither total. A bias under 1.0 (a ratio below e ≈ 2.72) counts as incorrect.
			if (!Float.isNaN(strandBias24h) && coverPlus_24h + coverMinus_24h > 200) {
				if (strandBias24h < 1.0f) {
					incorrectOrient24++;
				} else {
					correctOrient24++;
				}
			}
			if (!Float.isNaN(strandBias72h) && coverPlus_72h + coverMinus_72h > 200) {
				if (strandBias72h < 1.0f) {
					incorrectOrient72++;
				} else {
					correctOrient72++;
				}
			}
		}
		System.out.println("At 24h: " + correctOrient24 + " correct and " + incorrectOrient24 + " incorrect");
		System.out.println("At 72h: " + correctOrient72 + " correct and " + incorrectOrient72 + " incorrect");

	}

}
