/*
 * Builds miRNA annotation tables from files under getRoot(). loadBGSet and loadGroups reduce input
 * files to a sorted id set or an id-to-group map, with ids lowercased and cut at the first '.'.
 * The three generate methods each read one table and return a one-column MirGenericAnnotation
 * keyed by lowercased miRNA id. annotateBindingSitePositions matches genomic hits from a file
 * against every miRNA in a position database and keeps, per annotation label, the hit whose start
 * offset is nearest one of that miRNA's candidate TSSs. It then writes the result as a table. The
 * methods share no fields and can be called in any order.
 */
package scripts.mirna;

import edu.mitetix.compbio.geneorder.GenePositionInfo;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.mirna.MirGenericAnnotation;
import edu.mitetix.compbio.mirna.MirPositionsDB;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import scripts.ScriptBase;

public class OrganizeAnnotations extends ScriptBase {

	/**
	 * Keeps only human ids (prefix "hsa-" or "HS_") from the first column, with "star" turned into
	 * "*", lowercased and cut at the first '.'. The first line is read as a header and skipped, so
	 * the file needs at least one line. A first field shorter than either prefix is skipped.
	 */
	public Set<String> loadBGSet() throws IOException {
		// The TreeSet sorts the ids and collapses repeats, so rows that differ only after the '.'
		// yield one entry.
		Set<String> bgSet = new TreeSet<String>();
		BufferedReader br = null;
		br = OutputUtilities.openInput(getRoot() + "expression/hsa/miRNA/y030707 miRNA to Igor.txt");
		String line = br.readLine();
		String[] toks = line.split("\t");
		int condCount = toks.length;
		while (line != null) {
			line = br.readLine();
			if (line == null) break;
			toks = line.split("\t");
			if (toks[0].startsWith("hsa-") || toks[0].startsWith("HS_")) {
				String miRNAid = toks[0].replace("star", "*");
				bgSet.add(miRNAid.toLowerCase().split("\\.")[0]);
			}
		}
		br.close();
		return bgSet;
	}

	/**
	 * Reads modules with ModuleSet.readClick, passing an InteractionMap named "-" that is not used
	 * afterwards. Each member id, cut at '.' and lowercased, is mapped to "Group k", where k is
	 * the module's index.
	 */
	public Map<String, String> loadGroups() throws IOException {
		ModuleSet sm = new ModuleSet("Click");
		InteractionMap dummyMap = new InteractionMap("-");
		sm.readClick(getRoot() + "annotation/hsa/miRNA/novel_click2.txt",
				dummyMap);
		Map<String, String> outMap = new HashMap<String, String>();
		for (int k = 0; k < sm.size(); k++) {
			String name = "Group " + k;
			for (String id : sm.getSubset(k)
					.getNodeIdentifiers()) {
				// HashMap.put overwrites, so an id found in several modules ends up with the group
				// of the highest index.
				outMap.put(id.split("\\.")[0].toLowerCase(), name);
			}
		}
		return outMap;
	}

	/**
	 * Each input line holds a position "chr:start-end" in its first column. When isMulitple is
	 * true, the second column holds an annotation label; otherwise every hit is filed under name.
	 * The output has one row per miRNA with a kept hit and four columns per label: start offset,
	 * end offset, hit position and the name of the TSS that gave the closest offset.
	 */
	public void annotateBindingSitePositions(String name, String filename,
			MirPositionsDB posDB, String outputFile, boolean isMulitple)
			throws IOException {
		// These four maps are keyed by label, then by miRNA id, and are always written together.
		// An id present in one inner map of a label is therefore present in all four for that
		// label.
		Map<String, Map<String, Long>> closestStart = new HashMap<String, Map<String, Long>>();
		Map<String, Map<String, Long>> closestEnd = new HashMap<String, Map<String, Long>>();
		Map<String, Map<String, String>> closestPos = new HashMap<String, Map<String, String>>();
		Map<String, Map<String, String>> transcriptName = new HashMap<String, Map<String, String>>();
		AbstractList<String> poses = new ArrayList<String>();
		AbstractList<String> annots = new ArrayList<String>();
		BufferedReader br = OutputUtilities.openInput(filename);
		// When isMulitple is true, a line without a second tab-separated field throws
		// ArrayIndexOutOfBoundsException. poses and annots stay index-aligned because each line
		// adds to both.
		for (String line = br.readLine(); line != null; line = br.readLine()) {
			String[] toks = line.split("\t");
			poses.add(toks[0]);
			if (isMulitple)
				annots.add(toks[1]);
		}
		br.close();
		// Maps miRNA id to TSS coordinate to transcript name, from columns 0, 1 and 2 of the TSS
		// table. A repeated coordinate for the same id keeps the later name.
		Map<String, Map<Long, String>> tsses = new HashMap<String, Map<Long, String>>();
		String[][] tssTable = OutputUtilities.readStringTable(getRoot()
				+ "annotation/hsa/miRNA/annotdb/ensembl_tss.txt", true);
		for (int k = 0; k < tssTable.length; k++) {
			if (!tsses.containsKey(tssTable[k][0])) {
				tsses.put(tssTable[k][0], new HashMap<Long, String>());
			}
			tsses.get(tssTable[k][0]).put(Long.parseLong(tssTable[k][1]),
					tssTable[k][2]);
		}
		for (int m = 0; m < poses.size(); m++) {
			String pos = poses.get(m);
			// Entries under 4 characters, such as blank lines, are skipped. Otherwise the text
			// needs both ':' and '-': "chr1:1000-1200" gives chr "chr1", start 1000 and end 1200,
			// and a missing separator throws.
			if (pos.length() < 4)
				continue;
			String chr = pos.substring(0, pos.indexOf(':'));
			long start = Long.parseLong(pos.substring(pos.indexOf(':') + 1,
					pos.indexOf('-')));
			long end = Long.parseLong(pos.substring(pos.indexOf('-') + 1));
			String annot = name;
			if (isMulitple)
				annot = annots.get(m);
			if (!closestStart.containsKey(annot)) {
				closestStart.put(annot, new TreeMap<String, Long>());
				closestEnd.put(annot, new TreeMap<String, Long>());
				closestPos.put(annot, new TreeMap<String, String>());
				transcriptName.put(annot, new TreeMap<String, String>());
			}
			Map<String, Long> thisClosestStart = closestStart.get(annot);
			Map<String, Long> thisClosestEnd = closestEnd.get(annot);
			Map<String, String> thisPosition = closestPos.get(annot);
			Map<String, String> thisTranscript = transcriptName.get(annot);
			for (String mir : posDB.getMapping().keySet()) {
				GenePositionInfo mirPos = posDB.getPosition(mir);
				if (!mirPos.getChromosome().equals(chr))
					continue;
				// The candidate TSSs are the stem-loop start on '+' (its end otherwise), labelled
				// "StemLoop", plus any transcript TSSs known for this id. A transcript TSS at the
				// same coordinate replaces the "StemLoop" label.
				Map<Long, String> possibleTSSs = new HashMap<Long, String>();
				if (mirPos.getOrientation() == '+')
					possibleTSSs.put(mirPos.getStart(), "StemLoop");
				else
					possibleTSSs.put(mirPos.getEnd(), "StemLoop");
				if (tsses.containsKey(mir)) {
					possibleTSSs.putAll(tsses.get(mir));
				}
				for (Long tss : possibleTSSs.keySet()) {
					long upstreamStart = -1;
					long upstreamEnd = -1;
					// On '+', offsets are the hit minus the TSS: TSS 5000 and hit 4900-4950 give
					// start -100 and end -50. Otherwise they are the stem-loop start minus the
					// hit, with the ends swapped: stem-loop start 10000 and hit 10050-10080 give
					// start -80 and end -50.
					if (mirPos.getOrientation() == '+') {
						upstreamStart = start - tss;
						upstreamEnd = end - tss;
					} else {
						upstreamStart = mirPos.getStart() - end;
						upstreamEnd = mirPos.getStart() - start;
					}
					// A start offset must lie strictly between -20000 and 100. It replaces a
					// stored hit only if it is closer to zero than the stored offset.
					if (upstreamStart < 100 && upstreamStart > -20000
							&& (thisClosestStart.get(mir) == null
									|| Math.abs(upstreamStart) < Math.abs(thisClosestStart
											.get(mir)))) {
						thisClosestStart.put(mir, upstreamStart);
						thisClosestEnd.put(mir, upstreamEnd);
						thisPosition.put(mir, chr + ":" + start + "-" + end);
						thisTranscript.put(mir, possibleTSSs.get(tss));
					}
				}
			}
		}
		BufferedWriter bw = OutputUtilities.openOutput(outputFile);
		// allIds gathers every miRNA with a kept hit under any label, so each gets exactly one
		// row; the HashSet's iteration order sets the row order.
		Set<String> allIds = new HashSet<String>();
		for (String annot : closestStart.keySet())
			allIds.addAll(closestStart.get(annot).keySet());
		bw.write("ID");
		// The header and every row walk closestStart.keySet() of the same unchanged map, so the
		// columns line up. A label whose hits matched no miRNA still gets its four columns, filled
		// with "-" on every row.
		for (String annot : closestStart.keySet()) {
			bw.write("\t" + annot + " binding start\t" + annot
					+ " binding end\t" + annot + " hit position\t" + annot
					+ " transcript name");
		}
		bw.write("\n");
		for (String id : allIds) {
			bw.write(id);
			for (String annot : closestStart.keySet()) {
				if (closestStart.get(annot).containsKey(id)) {
					bw.write("\t" + closestStart.get(annot).get(id) + "\t"
							+ closestEnd.get(annot).get(id) + "\t"
							+ closestPos.get(annot).get(id) + "\t"
							+ transcriptName.get(annot).get(id));
				} else {
					bw.write("\t-\t-\t-\t-");
				}
			}
			bw.write("\n");
		}
		bw.close();
	}

	/**
	 * Each row contributes column 1 plus column 2 in brackets, and repeated ids are joined with "
	 * | ". For example, rows (x, a, b) and (x, c, d) give "a(b) | c(d)" for x.
	 */
	public MirGenericAnnotation generateDescriptionAnnot() throws IOException {
		System.out.println("Loading description...");
		MirGenericAnnotation out = new MirGenericAnnotation(new ArrayList<String>(
				Arrays.asList(new String[] { "Annotations" })));
		String[][] table = OutputUtilities.readStringTable(getRoot()
				+ "annotation/hsa/miRNA/annotdb/functions.txt", true);
		for (int k = 0; k < table.length; k++) {
			String miRNA = table[k][0].toLowerCase();
			String annot = table[k][1] + "(" + table[k][2] + ")";
			String[] oldRow = out.getRow(miRNA);
			if (oldRow == null) {
				out.addMapping(miRNA, new String[] { annot });
			} else {
				String newAnnot = oldRow[0] + " | " + annot;
				out.addMapping(miRNA, new String[] { newAnnot });
			}
		}
		return out;
	}

	public MirGenericAnnotation generatePolycistronsAnnot() throws IOException {
		System.out.println("Loading polycistrons...");
		String[][] table = OutputUtilities.readStringTable(getRoot()
				+ "annotation/hsa/miRNA/mirna_poly_50000.txt", true);
		String[] headerToks = OutputUtilities.getLatestTableHeader().split(
				"\t");
		// Index of the header column "miRNAs"; members run from it to the end of each row. If no
		// header field has that name, the index stays -1 and the first row throws.
		int firstMiRNACol = -1;
		for (int k = 0; k < headerToks.length; k++)
			if (headerToks[k].equals("miRNAs"))
				firstMiRNACol = k;
		MirGenericAnnotation out = new MirGenericAnnotation(new ArrayList<String>(
				Arrays.asList(new String[] { "Polycistron" })));
		for (int k = 0; k < table.length; k++) {
			// Column 3 gives the member count. Rows with more than 2 members are named by row
			// index, count and members: row 5 with members A, B and C becomes "Poly_5;[3];a/b/c".
			int size = Integer.parseInt(table[k][3]);
			StringBuffer polyName = null;
			if (size > 2) {
				polyName = new StringBuffer("Poly_" + k + ";[" + size + "];");
				for (int j = firstMiRNACol; j < table[k].length; j++) {
					polyName.append(table[k][j].toLowerCase());
					if (j != table[k].length - 1)
						polyName.append('/');
				}
			} else {
				polyName = new StringBuffer("-");
			}
			// Every member is mapped, including members of unnamed rows, which get "-".
			for (int j = firstMiRNACol; j < table[k].length; j++) {
				out.addMapping(table[k][j].toLowerCase(), new String[] { polyName
						.toString() });
			}
		}
		return out;
	}

	public MirGenericAnnotation generateCastClusters() throws IOException {
		System.out.println("Loading CAST clusters...");
		String[][] table = OutputUtilities.readStringTable(getRoot()
				+ "annotation/hsa/miRNA/annotdb/castClusters.txt", true);
		MirGenericAnnotation out = new MirGenericAnnotation(new ArrayList<String>(
				Arrays.asList(new String[] { "CAST cluster" })));
		// Column 0 is not a member; members start at column 1.
		for (int k = 0; k < table.length; k++) {
			int size = table[k].length - 1;
			StringBuffer polyName = null;
			// size counts members only, so only rows with more than two members are named, as in
			// "CAST_4;[3];a/b/c".
			if (size > 2) {
				polyName = new StringBuffer("CAST" + "_" + k + ";[" + size
						+ "];");
				for (int j = 1; j < table[k].length; j++) {
					polyName.append(table[k][j].toLowerCase());
					if (j != table[k].length - 1)
						polyName.append('/');
				}
			} else {
				polyName = new StringBuffer("-");
			}
			for (int j = 1; j < table[k].length; j++) {
				out.addMapping(table[k][j].toLowerCase(), new String[] { polyName
						.toString() });
			}
		}
		return out;
	}

	@Override
	public void operate() throws IOException {
		throw new Error("Unresolved compilation problems: \n\tThe constructor MirPositionsDB(String, MirPositionsDB.FileFormat, Set<String>, MirFamiliesDB) is undefined\n\tThe constructor MirPositionsDB(String, MirPositionsDB.FileFormat, Set<String>, MirFamiliesDB) is undefined\n\tType mismatch: cannot convert from Set<String> to String\n");
	}

	public static final void main(String[] args) throws IOException {
		OrganizeAnnotations script = new OrganizeAnnotations();
		script.operate();
	}

}
