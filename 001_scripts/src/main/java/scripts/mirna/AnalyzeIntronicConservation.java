/*
 * Builds a per-transcript table comparing intronic microRNAs in human and mouse. It loads seeds,
 * transcript names, conservation annotations, family data, a human-to-mouse transcript ortholog
 * map and the two species' microRNA-in-transcript tables, then groups microRNAs by transcript. One
 * tab-separated line per human transcript is written to an output file: its microRNAs with
 * families, family members in both species and conservation values, then an ortholog verdict. Only
 * one-to-one orthologs get intron number, distance, feature length and seed mismatch columns.
 * generateString joins the name sets with commas for these lines.
 */
package scripts.mirna;

import edu.mitetix.compbio.mirna.MirFamiliesDB;
import edu.mitetix.compbio.mirna.MirSequenceDB;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import scripts.ScriptBase;

public class AnalyzeIntronicConservation extends ScriptBase {

	public void compareHumanMouse() throws java.io.IOException {
		// load sequence DB, for the purpose of comparing seeds
		MirSequenceDB seqDB = new MirSequenceDB(getRoot() + "annotation/hsa/miRNA/raw/miRNA.dat", MirSequenceDB.FileFormat.MIRBASE);
		// load the name translator of ENSTs
		Map<String,String> humanNames = TranslationUtilities.loadMapping(getRoot() + "annotation/hsa/ENSTsAnnotations.txt");
		Map<String,String> mouseNames = TranslationUtilities.loadMapping(getRoot() + "annotation/mmu/ENSTsAnnotations.txt");		

		// load the conservation levels of miRNAs
		String[][] hsaTable = OutputUtilities.readStringTable(getRoot() + "annotation/hsa/miRNA/annotdb/annotdb.txt_1", true);
		// Annotation rows are keyed by their first column, the microRNA id; if an id repeats, the
		// last row read wins.
		Map<String,String[]> hsaAnnots = new HashMap<String,String[]>();
		for (int m = 0; m < hsaTable.length; m++) {
			hsaAnnots.put(hsaTable[m][0], hsaTable[m]);
		}

		// load the family DB
		MirFamiliesDB famDB = new MirFamiliesDB(getRoot() + "annotation/hsa/miRNA/raw/miFam.dat",
				getRoot() + "annotation/hsa/miRNA/raw/miRNA.dat");

		// load the matching between human to mouse gens
		Map<String,Set<String>> human2mouse = 
			TranslationUtilities.loadMultiMapping(getRoot() + "homology/Ensembl/v46/Human.Mouse.ENST.txt");
		
		// read the concatenated file
		String[][] humanTable = OutputUtilities.readStringTable(getRoot() + "annotation/hsa/miRNA/annotdb/ensembl.txt_1",true);	
		String[][] mouseTable = OutputUtilities.readStringTable(getRoot() + "annotation/mmu/miRNA/ensembl.txt",true);	

		// create a list of human microRNAs and their ENSTs
		Map<String,Set<String>> humanEns2Mirs = new HashMap<String,Set<String>>();
		// Column 0 is the microRNA and column 2 the transcript; the TreeSet keeps each
		// transcript's microRNAs sorted and collapses repeated rows, so output order is
		// alphabetical.
		for (int m = 0; m < humanTable.length; m++) {
			String humanMir = humanTable[m][0];
			String humanENS = humanTable[m][2];

			if (!humanEns2Mirs.containsKey(humanENS)) {
				humanEns2Mirs.put(humanENS, new TreeSet<String>());
			}
			humanEns2Mirs.get(humanENS).add(humanMir);
		}
		// create a list of mouse microRNAs and their ENSTs
		Map<String,Set<String>> mouseEns2Mirs = new HashMap<String,Set<String>>();
		for (int m = 0; m < mouseTable.length; m++) {
			String mouseMir = mouseTable[m][0];
			// Mouse transcript ids are cut at the first dot, so X.3 becomes X and can match the
			// keys of the human-to-mouse map.
			String mouseENS = mouseTable[m][2].split("\\.")[0];
			if (!mouseEns2Mirs.containsKey(mouseENS)) {
				mouseEns2Mirs.put(mouseENS, new TreeSet<String>());
			}
			mouseEns2Mirs.get(mouseENS).add(mouseMir);
		}

		// go over the genes of human, and check if they have orthologs in mouse or not
		BufferedWriter bw = 
			OutputUtilities.openOutput(getRoot() + "annotation/hsa/miRNA/annotdb/humanMouseIntronConservation.txt",
			OutputUtilities.CompressionType.UNCOMPRESSED);
		// Iterates HashMap keys, so output lines come in no fixed order.
		for (String humanENS : humanEns2Mirs.keySet()) {
			bw.write(humanENS + "\t");
			// A transcript missing from the name map writes the text null in this column.
			bw.write(humanNames.get(humanENS) + "\t");
			Set<String> humanMirs = humanEns2Mirs.get(humanENS);
			bw.write(generateString(humanMirs) + "\t");
			StringBuffer humanFamilies = new StringBuffer();
			StringBuffer humanFamilyMembers = new StringBuffer();
			StringBuffer mouseFamilyMembers = new StringBuffer();
			StringBuffer humanConservation = new StringBuffer();
			// The four buffers stay aligned: each microRNA adds exactly one ';'-terminated entry
			// to every buffer, using '-' for a missing family or annotation, so the nth entry of
			// each column refers to the same microRNA.
			for (String humanMir : humanMirs) {
				String fam = famDB.getFamily("hsa",humanMir);
				if (fam == null) {
					humanFamilies.append("-;");
					mouseFamilyMembers.append("-;");
					humanFamilyMembers.append("-;");
				} else {
					humanFamilies.append(fam + ";");
					mouseFamilyMembers.append(famDB.getFamilyIds(fam,"mmu")+ ";");
					humanFamilyMembers.append(famDB.getFamilyIds(fam,"hsa")+ ";");
				}

				String[] annotRow = hsaAnnots.get(humanMir);
				if (annotRow == null) {
					humanConservation.append("-;");
				} else {
					// Column 8 of the annotation row supplies the conservation value.
					humanConservation.append(annotRow[8] + ";");
				}
			}
			
			bw.write(humanFamilies.toString() + "\t");
			bw.write(humanFamilyMembers.toString() + "\t");
			bw.write(mouseFamilyMembers.toString() + "\t");
			bw.write(humanConservation.toString() + "\t");
			
			
			Set<String> mouseENSs = human2mouse.get(humanENS);
			// A transcript with no mouse ortholog, or whose orthologs host no mouse microRNA, ends
			// its line right after the conservation column.
			if ((mouseENSs == null) || (mouseENSs.isEmpty())) { // no orthologue
				bw.write("No orthologue\n");
				continue;
			}
			// intersect with mouse microRNA
			Set<String> overlap = 
				CollectionUtil.getOverlap(mouseENSs, mouseEns2Mirs.keySet());
			
			if (overlap.isEmpty()) { // no orthologue with microRNA
				bw.write("No orthologue with miRNAs\n");
				continue;
			}
			
			// One-to-one needs exactly one ortholog that also hosts microRNAs; two orthologs with
			// only one hosting microRNAs goes to the else branch as more orthologs than with
			// miRNA.
			if ((mouseENSs.size() == 1) && (overlap.size() == 1)) {
				bw.write("One-to-one\t");
			
				String mouseENS = overlap.iterator().next();
				Set<String> mouseMiRs = mouseEns2Mirs.get(mouseENS);
				bw.write(mouseENS + "\t" + mouseNames.get(mouseENS) + "\t" 
						+ generateString(mouseMiRs) 
						+ "\t");
				
				StringBuffer intronNumberHuman = new StringBuffer();
				StringBuffer distanceFromStartHuman = new StringBuffer();
				StringBuffer featureLengthHuman = new StringBuffer();
				
				for (String humanMir : humanMirs) {
					// A linear scan takes the first row matching both microRNA and transcript;
					// columns 6, 7 and 8 give intron number, distance from start and feature
					// length. The ';' after the scan is appended whether or not a row matched,
					// keeping entries aligned.
					for (int m=0; m<humanTable.length; m++) {
						if ((humanTable[m][0].equals(humanMir)) && 
								(humanTable[m][2].equals(humanENS))) {
							intronNumberHuman.append(humanTable[m][6]);
							distanceFromStartHuman.append(humanTable[m][7]);
							featureLengthHuman.append(humanTable[m][8]);
							break;
						}
					}
					intronNumberHuman.append(';');
					distanceFromStartHuman.append(';');
					featureLengthHuman.append(';');
				}
				
				StringBuffer intronNumberMouse = new StringBuffer();
				StringBuffer distanceFromStartMouse = new StringBuffer();
				StringBuffer featureLengthMouse = new StringBuffer();
				for (String mouseMir : mouseMiRs) {
					for (int m=0; m<mouseTable.length; m++) {
						if ((mouseTable[m][0].equals(mouseMir)) && 
								(mouseTable[m][2].split("\\.")[0].equals(mouseENS))) {
							intronNumberMouse.append(mouseTable[m][6]);
							distanceFromStartMouse.append(mouseTable[m][7]);
							featureLengthMouse.append(mouseTable[m][8]);
							break;
						}
					}
					intronNumberMouse.append(';');
					distanceFromStartMouse.append(';');
					featureLengthMouse.append(';');
				}
				
				bw.write(intronNumberHuman.toString() + "\t");
				bw.write(intronNumberMouse.toString() + "\t");
				bw.write(distanceFromStartHuman.toString() + "\t");
				bw.write(distanceFromStartMouse.toString() + "\t");
				bw.write(featureLengthHuman.toString() + "\t");
				bw.write(featureLengthMouse.toString() + "\t");
				// generate the conservation of seeds
				for (String humanMir : humanMirs) {
					String humanSeed = seqDB.getSeed(humanMir);
					if (humanSeed == null)
						continue;
					for (String mouseMir : mouseMiRs) {
						String mouseSeed = seqDB.getSeed(mouseMir);
						if (mouseSeed == null) 
							continue;
						// compare them
						int identicals = 0;
						for (int k=0; k<humanSeed.length(); k++) {
							if (humanSeed.charAt(k) == mouseSeed.charAt(k)) {
								identicals++;
							}
						}
						bw.write("\t" + humanMir 
								+ ":" + mouseMir + "|" + 
								(humanSeed.length() - identicals));
					}
				}
				
				bw.write("\n");
			} else {
				// Here either some orthologs lack microRNAs or several orthologs host them; when
				// both hold, only the first label is written. Each hosting ortholog is then listed
				// with its microRNAs in parentheses.
				if (mouseENSs.size() > overlap.size()) {
					bw.write("More orthologs than with miRNA\t");
				} else if (overlap.size() > 1) {
					bw.write("Multiple orthologs with miRNAs\t");
				}
				for (String ovENS : overlap) {
					bw.write(ovENS + "(" + 
							generateString(mouseEns2Mirs.get(ovENS)) + ")\t");
				}
				bw.write("\n");
			}
		}

		bw.close();
	}

	/**
	 * Joins names with commas in iteration order. The collection must be non-empty: the first
	 * element is taken without checking hasNext, so an empty one makes next() throw
	 * NoSuchElementException.
	 */
	public String generateString(Collection<String> names) {
		Iterator<String> iter = names.iterator();
		StringBuffer sb = new StringBuffer(iter.next());
		while (iter.hasNext()) {
			sb.append(',');
			sb.append(iter.next());
		}

		return sb.toString();
	}

	public static final void main(String[] args) throws java.io.IOException {
		AnalyzeIntronicConservation script = new AnalyzeIntronicConservation();
		script.compareHumanMouse();

	}

}
