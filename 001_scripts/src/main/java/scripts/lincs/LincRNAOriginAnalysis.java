package scripts.lincs;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;

import scripts.ScriptBase;

/**
 * Script that compares lost-gene-derived loci between human and mouse, and checks whether paired
 * human and mouse XLOCs are expressed in the same tissues.
 */
public class LincRNAOriginAnalysis extends ScriptBase {
	/**
	 * Writes humanInMouse.txt and mouseInHuman.txt. Must run before
	 * analyzeLncRNAConservationOfExpression, which reads humanInMouse.txt back.
	 */
	public void analyzeHumanMouseShared() throws IOException {
		String[][] syntenyCompiledHG = OutputUtilities.readStringTable("syntenyCombined.table.txt", true);
		// The header belongs to the most recently read table, so it is fetched right after each
		// read.
		List<String> syntenyHeadersHG = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		String[][] syntenyCompiledMM = OutputUtilities.readStringTable("syntenyCombined_mm.table.txt", true);
		List<String> syntenyHeadersMM = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		Map<String, Map<String, String>> enst2ensg = new HashMap<String, Map<String,String>>();
		String[] keySpecies = new String[] {"cf3","md5","gg4","ac2","xt3","lc1"};
		for (String spec : keySpecies) {
			enst2ensg.put(spec, TranslationUtilities.loadMapping(spec+".enst2ensg.txt"));
		}
		Map<String, Set<String>> allHumanGLCPs = new TreeMap<String, Set<String>>();
		Map<String, Set<String>> allMouseGLCPs = new TreeMap<String, Set<String>>();

		// Builds a map from each ENSG to the row ids (column 0) whose lost genes in any key
		// species translate to it.
		for (String[] syntenyRowHG : syntenyCompiledHG) {
			for (String spec : keySpecies) {
				// The cell holds a bracketed list such as "[a, b]". The brackets are stripped and
				// the text is split on ", ".
				Set<String> ensts = new TreeSet<String>(Arrays.asList(syntenyRowHG[syntenyHeadersHG.indexOf(spec+".lost_genes IDs")].replace("[", "").replace("]", "").split(", ")));
				for (String ensg : TranslationUtilities.translate(ensts, enst2ensg.get(spec))) {
					CollectionUtil.addToMultiMap(ensg, syntenyRowHG[0], allHumanGLCPs);
				}
			}
		}
		for (String[] syntenyRowMM : syntenyCompiledMM) {
			for (String spec : keySpecies) {
				Set<String> ensts = new TreeSet<String>(Arrays.asList(syntenyRowMM[syntenyHeadersMM.indexOf(spec+".lost_genes_mm IDs")].replace("[", "").replace("]", "").split(", ")));
				for (String ensg : TranslationUtilities.translate(ensts, enst2ensg.get(spec))) {
					CollectionUtil.addToMultiMap(ensg, syntenyRowMM[0], allMouseGLCPs);
				}
			}
		}
		
		Set<String> allHuman = new TreeSet<String>();
		Set<String> allMouse = new TreeSet<String>();
		Map<String, Set<String>> mouseInHuman = new TreeMap<String, Set<String>>();
		Map<String, Set<String>> humanInMouse = new TreeMap<String, Set<String>>();
		
		for (String[] syntenyRowHG : syntenyCompiledHG) {
			Set<String> found = new TreeSet<String>();
			for (String spec : keySpecies) {
				Set<String> ensts = new TreeSet<String>(Arrays.asList(syntenyRowHG[syntenyHeadersHG.indexOf(spec+".lost_genes IDs")].replace("[", "").replace("]", "").split(", ")));
				Set<String> ensgs = TranslationUtilities.translate(ensts, enst2ensg.get(spec));
				// A human row matches every mouse row that shares at least one translated lost
				// gene, in any key species.
				for (String ensg : CollectionUtil.getOverlap(ensgs, allMouseGLCPs.keySet())) {
					found.addAll(allMouseGLCPs.get(ensg));
				}	
			}
			// Only rows with at least one match are stored, while allHuman counts every row, so
			// the printed ratio is matched/total.
			if (!found.isEmpty()) {humanInMouse.put(syntenyRowHG[0], found);}
			allHuman.add(syntenyRowHG[0]);
		}
		System.out.println(humanInMouse.size()+"/"+allHuman.size()+" human GLCP-derived found in mouse");
		OutputUtilities.writeConversionMultiMap(humanInMouse, "humanInMouse.txt");
		
		for (String[] syntenyRowMM : syntenyCompiledMM) {
			Set<String> found = new TreeSet<String>();
			for (String spec : keySpecies) {
				Set<String> ensts = new TreeSet<String>(Arrays.asList(syntenyRowMM[syntenyHeadersMM.indexOf(spec+".lost_genes_mm IDs")].replace("[", "").replace("]", "").split(", ")));
				Set<String> ensgs = TranslationUtilities.translate(ensts, enst2ensg.get(spec));
				for (String ensg : CollectionUtil.getOverlap(ensgs, allHumanGLCPs.keySet())) {
					found.addAll(allHumanGLCPs.get(ensg));
				}	
			}
			if (!found.isEmpty()) {mouseInHuman.put(syntenyRowMM[0], found);}
			allMouse.add(syntenyRowMM[0]);
		}
		System.out.println(mouseInHuman.size()+"/"+allMouse.size()+" mouse GLCP-derived found in human");
		OutputUtilities.writeConversionMultiMap(mouseInHuman, "mouseInHuman.txt");
		
				
	}
	
	/**
	 * Pairs human XLOCs with mouse XLOCs, by conservation cluster or by shared lost genes. Writes
	 * a pair only when both XLOCs reach minExp in at least one tissue of the same name.
	 */
	public void analyzeLncRNAConservationOfExpression() throws IOException {
		Set<String> xlocsHuman = new HashSet<String>(OutputUtilities.readIds("/home/labs/labgroup/shared/data/lincOrigins/xlocsInMouse.txt"));
		Map<String, Map<String,String>> humanToMouse = new HashMap<String, Map<String,String>>();
		String[][] clusterTable = OutputUtilities.readStringTable("Roe_clusters.txt",true);
		List<String> clusterHeaders = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		String[][] hgExpTable = OutputUtilities.readStringTable("/home/labs/labgroup/shared/data/combinedTables/hg19.combinedTable.txt",true);
		List<String> hgExpHeaders = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		Map<String, String[]> hgXLOCMap = new HashMap<String, String[]>();
		for (String[] row : hgExpTable) {
			// Column 1 holds "$$$"-separated tokens, each with the XLOC as its third "|" field. A
			// later row with the same XLOC replaces an earlier one.
			for (String tok : row[1].split(Pattern.quote("$$$"))) {
				String xloc = tok.split("\\|")[2];
				hgXLOCMap.put(xloc, row);
			}
		}
		String[][] mmExpTable = OutputUtilities.readStringTable("/home/labs/labgroup/shared/data/combinedTables/mm9.combinedTable.txt",true);
		List<String> mmExpHeaders = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		Map<String, String[]> mmXLOCMap = new HashMap<String, String[]>();
		for (String[] row : mmExpTable) {
			for (String tok : row[1].split(Pattern.quote("$$$"))) {
				String xloc = tok.split("\\|")[2];
				mmXLOCMap.put(xloc, row);
			}
		}
		Map<String, Collection<Integer>> humanTissues = new TreeMap<String, Collection<Integer>>();
		// Maps sample labels to shared tissue names, so human and mouse columns compare by name.
		// Several developmental stages collapse into "Brain" or "Liver".
		Map<String, String> transMap = new TreeMap<String, String>();
		transMap.put("WBrainE14half", "Brain");
		transMap.put("LiverE18", "Liver");
		transMap.put("LiverE14", "Liver");
		transMap.put("LiverE14half", "Liver");
		transMap.put("Duod", "Duodenum");
		transMap.put("Lgint", "Colon");
		transMap.put("Smint", "Small_intestine");
		transMap.put("CNSE11half", "Brain");
		transMap.put("CNSE14", "Brain");
		transMap.put("CNSE18", "Brain");
		transMap.put("Cbellum", "Brain");
		transMap.put("Flobe", "Brain");
		transMap.put("TestisDoe", "Testis");
		for (int i = 0; i < hgExpHeaders.size(); i++) {
			if (hgExpHeaders.get(i).startsWith("BodyMap/")) {
				// 8 is the length of "BodyMap/". In the same way, 4 is the length of "HPA/" and 5
				// the length of "CSHL/".
				String tissue = hgExpHeaders.get(i).substring(8);
				if (transMap.containsKey(tissue)) {tissue = transMap.get(tissue);}
				if (!humanTissues.containsKey(tissue)) {humanTissues.put(tissue, new ArrayList<Integer>());}
				humanTissues.get(tissue).add(i);
			}
			if (hgExpHeaders.get(i).startsWith("HPA/")) {
				String tissue = hgExpHeaders.get(i).substring(4);
				if (transMap.containsKey(tissue)) {tissue = transMap.get(tissue);}
				if (!humanTissues.containsKey(tissue)) {humanTissues.put(tissue, new ArrayList<Integer>());}
				humanTissues.get(tissue).add(i);
			}
		}
		Map<String, Collection<Integer>> mouseTissues = new TreeMap<String, Collection<Integer>>();
		for (int i = 0; i < mmExpHeaders.size(); i++) {
			if (mmExpHeaders.get(i).startsWith("CSHL/")) {
				String tissue = mmExpHeaders.get(i).substring(5);
				if (transMap.containsKey(tissue)) {tissue = transMap.get(tissue);}
				if (!mouseTissues.containsKey(tissue)) {mouseTissues.put(tissue, new ArrayList<Integer>());}
				mouseTissues.get(tissue).add(i);
			}
		}
		for (String[] clusterRow: clusterTable) {
			// Tokens with fewer than three "|" fields are skipped. Every mouse XLOC in the cluster
			// row is paired with the human XLOC.
			for (String tok : clusterRow[clusterHeaders.indexOf("Human")].split(Pattern.quote("$|$"))) {
				if (tok.split("\\|").length>=3) {
					String xlocHuman = tok.split("\\|")[2];
					if (xlocsHuman.contains(xlocHuman)) {
						for (String tok2 : clusterRow[clusterHeaders.indexOf("Mouse")].split(Pattern.quote("$|$"))) {
							if (tok2.split("\\|").length>=3) {
								String xlocMouse = tok2.split("\\|")[2];
								if (!humanToMouse.containsKey(xlocHuman)) {humanToMouse.put(xlocHuman, new TreeMap<String, String>());}
								humanToMouse.get(xlocHuman).put(xlocMouse, "ConservationCluster#"+clusterRow[0]);
							}
						}
					}
				}
			}
		}
		System.out.println(humanToMouse.size()+"/"+xlocsHuman.size()+" XLOCs mapped to mouse XLOCs");
		Map<String, Set<String>> corresponding = TranslationUtilities.loadMultiMapping("humanInMouse.txt");
		for (String xlocHuman : corresponding.keySet()) {
			for (String xlocMouse : corresponding.get(xlocHuman)) {
				if (!humanToMouse.containsKey(xlocHuman)) {humanToMouse.put(xlocHuman, new TreeMap<String, String>());}
				// Added after the cluster pairs, so a pair found both ways keeps this label.
				humanToMouse.get(xlocHuman).put(xlocMouse, "Syntenic with the same GLCP");
			}
		}
		Set<String> allHumanTissues = new TreeSet<String>(); 
		Set<String> allMouseTissues = new TreeSet<String>();
		int withMatchingTissue = 0;
		float minExp = (float) 0.2;
		BufferedWriter bwOutput = OutputUtilities.openOutput("expressionConservation.txt");
		// A human XLOC with no expression row is skipped but still counts in the denominator
		// printed at the end.
		for (String xlocHuman : humanToMouse.keySet()) {
			Map<String, Set<String>> matchingTissue = new TreeMap<String, Set<String>>();
			if (!hgXLOCMap.containsKey(xlocHuman)) {
				System.out.println("Missing human expression for "+xlocHuman);
				continue;
			}
			Set<String> myHumanTissues = new TreeSet<String>();
			String[] humanStats = hgXLOCMap.get(xlocHuman);
			for (String tissue : humanTissues.keySet()) {
				for (int ind : humanTissues.get(tissue)) {
					// Empty cells are skipped. A tissue counts if any of its columns reaches
					// minExp (inclusive).
					if (!(humanStats[ind].equals("")) && Float.parseFloat(humanStats[ind]) >= minExp) {
						myHumanTissues.add(tissue);
					}
				}
			}
			allHumanTissues.addAll(myHumanTissues);
			for (String xlocMouse : humanToMouse.get(xlocHuman).keySet()) {
				if (!mmXLOCMap.containsKey(xlocMouse)) {
					System.out.println("Missing mouse expression for "+xlocMouse);
					continue;
				}
				String[] mouseStats = mmXLOCMap.get(xlocMouse);
				Set<String> myMouseTissues = new TreeSet<String>();
				for (String tissue : mouseTissues.keySet()) {
					for (int ind : mouseTissues.get(tissue)) {
						if (!(mouseStats[ind].equals("")) && Float.parseFloat(mouseStats[ind]) >= minExp) {
							myMouseTissues.add(tissue);
						}
					}
				}
				allMouseTissues.addAll(myMouseTissues);
				if (CollectionUtil.sizeOverlap(myHumanTissues, myMouseTissues)>0) {
					matchingTissue.put(xlocMouse, CollectionUtil.getOverlap(myHumanTissues, myMouseTissues));
				}
			}
			if (!matchingTissue.isEmpty()) {
				for (String xlocMouse : matchingTissue.keySet()) {
					bwOutput.write(xlocHuman);
					// allMouseTissues grows as the loop runs, so this column reflects only mouse
					// tissues seen up to this XLOC.
					bwOutput.write("\t"+CollectionUtil.getOverlap(myHumanTissues, allMouseTissues));
					bwOutput.write("\t"+humanToMouse.get(xlocHuman).get(xlocMouse));
					bwOutput.write("\t"+xlocMouse);
					bwOutput.write("\t"+CollectionUtil.getOverlap(myHumanTissues, matchingTissue.get(xlocMouse)));
					bwOutput.write("\n");
				}
				// Counted once per human XLOC, however many mouse partners it has.
				withMatchingTissue++;
			}
			
		}
		bwOutput.close();
		// For example, 30 of 120 gives "25.00%". With no pairs this divides 0 by 0 and prints NaN.
		System.out.println(withMatchingTissue+"/"+humanToMouse.size()+" are expressed in matching tissues "+String.format("%3.2f%%", 100f*withMatchingTissue/humanToMouse.size()));
		System.out.println("Human:");
		for (String humanTissue : allHumanTissues) {
			System.out.println(humanTissue+" "+(allMouseTissues.contains(humanTissue)?"*":""));
		}
		System.out.println("Mouse:");
		for (String mouseTissue : allMouseTissues) {
			System.out.println(mouseTissue+" "+(allHumanTissues.contains(mouseTissue)?"*":""));
		}
	}
	
}
