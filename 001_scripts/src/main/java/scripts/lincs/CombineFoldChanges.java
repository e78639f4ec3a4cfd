/*
 * Joins per-gene fold-change tables on their shared identifiers and writes one tab-separated row
 * per shared identifier. Each method reads tables with headers, finds the value column by header
 * name, indexes rows by an identifier column, then walks the overlap of the key sets. main runs
 * only the collaborator join.
 */
package scripts.lincs;

import edu.mitetix.compbio.genedb.GeneDBEntry;
import edu.mitetix.compbio.genedb.NCBIGeneDB;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import scripts.ScriptBase;

/**
 * Simple script to make tabular lists of fold-changes that combine
 * miRNA manipulation datasets.
 * 
 */
public class CombineFoldChanges extends ScriptBase {

	public void operate() throws IOException {
		String[][] helaTable = OutputUtilities.readStringTable("W:\\labuser\\reports\\lincserefseq6.txt", true);
		String[] helaHeaders = OutputUtilities.getLatestTableHeader().split("\t");
		int helaMir155col = Arrays.asList(helaHeaders).indexOf("mir155 repression");

		String[][] hekTable = OutputUtilities.readStringTable("W:\\labuser\\reports\\cellines.lincs..txt", true);
		String[] hekHeaders = OutputUtilities.getLatestTableHeader().split("\t");
		int hekMir155col = Arrays.asList(hekHeaders).indexOf("mir155 repression");

		Map<String, String[]> map2hela = new HashMap<String, String[]>();
		Map<String, String[]> map2hek = new HashMap<String, String[]>();

		for (String[] helaRow : helaTable) {
			// Rows are keyed by the first column, and a later row with the same key replaces the
			// earlier one.
			map2hela.put(helaRow[0], helaRow);
		}

		for (String[] hekRow : hekTable) {
			map2hek.put(hekRow[0], hekRow);
		}

		BufferedWriter bw = OutputUtilities.openOutput("W:\\labuser\\reports\\lincs.combinedFolds.txt");
		// Only identifiers present in both tables are written, each with its HeLa value and then
		// its HEK mir155 value.
		for (String commonLinc : CollectionUtil.getOverlap(map2hek.keySet(), map2hela.keySet())) {
			bw.write(commonLinc + "\t" + map2hela.get(commonLinc)[helaMir155col] + "\t" + map2hek.get(commonLinc)[hekMir155col] + "\n");
		}

		bw.close();
	}

	public void operateVincent() throws IOException {
		String[][] vinTable = OutputUtilities.readStringTable("W:\\labuser\\reports\\collab2foldChange.txt", true);

		String[][] olvTable = OutputUtilities.readStringTable("W:\\labuser\\reports\\refseq.human.exons.known.txt", true);
		String[] olvHeaders = OutputUtilities.getLatestTableHeader().split("\t");
		int olvMir124col = Arrays.asList(olvHeaders).indexOf("mir124 fold change");

		Species human = TaxonomyUniverse.getHuman();
		NCBIGeneDB domain = loadHSADomain(human);

		Map<String, String[]> map2vin = new HashMap<String, String[]>();
		Map<String, String[]> map2olv = new HashMap<String, String[]>();
		Map<String, Double> map2olvDC = new HashMap<String, Double>();

		for (String[] vinRow : vinTable) {
			// Collaborator rows are keyed by their first column, and their second column is the
			// value written later.
			map2vin.put(vinRow[0], vinRow);
		}

		// Keep, per gene, the row with the largest absolute log2 fold change
		for (String[] olvRow : olvTable) {
			// The containsKey test short-circuits, so map2olvDC is read only for genes already
			// stored; for values 0.5 then 4, |log2| goes 1 then 2, so the row with 4 wins.
			if (!map2olv.containsKey(olvRow[1]) || Math.abs(map2olvDC.get(olvRow[1])) < Math.abs(Math.log(Double.parseDouble(olvRow[olvMir124col])) / Math.log(2))) {
				double lfc = Math.log(Double.parseDouble(olvRow[olvMir124col])) / Math.log(2);
				map2olv.put(olvRow[1], olvRow);
				map2olvDC.put(olvRow[1], lfc);
			}
		}

		// The output path is relative to the working directory.
		BufferedWriter bw = OutputUtilities.openOutput("lincs/collab.combinedFolds.txt");
		for (String commonGene : CollectionUtil.getOverlap(map2vin.keySet(), map2olv.keySet())) {
			// The written value is the log10 of the kept row's ratio, so 4 gives about 0.602; the
			// selection used log2, which ranks rows the same way.
			double lfc = Math.log(Double.parseDouble(map2olv.get(commonGene)[olvMir124col])) / Math.log(10);

			GeneDBEntry vue = domain.getEntry(commonGene);
			// Genes missing from the human gene database are left out of the output.
			if (vue == null) {
				continue;
			}
			bw.write(vue.getIdentifier() + "\t" + commonGene + "\t" + map2vin.get(commonGene)[1] + "\t" + lfc + "\n");
		}
		bw.close();

	}

	public static final void main(String[] args) throws IOException {
		CombineFoldChanges script = new CombineFoldChanges();
		script.operateVincent();
	}

}
