/*
 * Keeps only the blastp hit rows whose first and second ids are paired in a synteny table. For
 * each kept pair, it writes the ids, the lengths of both peptides minus one, and the hit's twelfth
 * column to outFile.txt, and writes both peptides to outFile.fa. It then prints the hit counts and
 * how the ids in the synteny table overlap the ids seen in the hits.
 */
package scripts.lincs.ribo;

import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CombinePeptideEvidence {

	/**
	 * Combines blast hits between ORFs of two species with synteny evidence, writing the supported pairs and their peptides
	 */
	public void combine(String name1, String name2, String syntenyFile, String blastpFile, String gene2pepFile1, String gene2pepFile2, String outFile) throws IOException {
		String[][] syntenyTable = OutputUtilities.readStringTable(syntenyFile, true);
		Set<String> synIds1 = new HashSet<String>(), synIds2 = new HashSet<String>();
		Map<String,Set<String>> synMap = new HashMap<String, Set<String>>();
		for (String[] row : syntenyTable) {
			synIds1.add(row[0]); synIds2.add(row[1]);
			// One first-column id may have several second-column partners, so the synteny pairs
			// are held as a multimap.
			CollectionUtil.addToMultiMap(row[0], row[1], synMap);			
		}
		System.out.println("Loaded synteny between "+synIds1.size()+" and "+synIds2.size());
		Set<String> pIds1 = new HashSet<String>(), pIds2 = new HashSet<String>();
		int allSig=0, allHits=0;
		BufferedWriter bw = OutputUtilities.openOutput(outFile+".txt");
		BufferedWriter bwFASTA = OutputUtilities.openOutput(outFile+".fa");
		for (String[] row : OutputUtilities.readStringTable(blastpFile, false)) {
			// allSig counts every hit row, including repeated pairs.
			allSig++;
			String pid1 = row[0];
			String gene1 = pid1;
			pIds1.add(gene1);
			String pid2 = row[1];
			String gene2 = pid2;
			pIds2.add(gene2);
			// The check is directional: the hit's first id must be in synteny column 0 and its
			// second id in column 1, so reversed pairs are not kept.
			if (synMap.containsKey(gene1)&&synMap.get(gene1).contains(gene2)) {
				// Each peptide is the text after the last underscore of its id, and an id with no
				// underscore is used whole; the lengths written below are one less than the string
				// length.
				String pep1 = pid1.split("_")[pid1.split("_").length-1], pep2 = pid2.split("_")[pid2.split("_").length-1];
				bw.write(row[0]+"\t"+row[1]+"\t"+(pep1.length()-1)+"\t"+(pep2.length()-1)+"\t"+row[11]+"\n");
				// FASTA headers are prefixed with name1 and name2. A pair that appears in several
				// hit rows is written once per row.
				bwFASTA.write(">"+name1+"_"+pid1+"\n"+pep1+"\n");
				bwFASTA.write(">"+name2+"_"+pid2+"\n"+pep2+"\n");
				allHits++;
			}
		}
		bw.close();
		bwFASTA.close();
		
		System.out.println(allSig + " peptide similarities");
		System.out.println(allHits + " hits with peptide similarities supported by synteny");
		
		System.out.println(CollectionUtil.getOverlap(synIds1,pIds1));
		System.out.println(CollectionUtil.getOverlap(synIds2,pIds2));
		
	}
	
	
	/**
	 * Main method of the class
	 * @param args
	 * @throws IOException
	 */
	public static final void main(String[] args) throws IOException {
		CombinePeptideEvidence script = new CombinePeptideEvidence();
		// Expects seven arguments in this order: name1, name2, synteny file, blastp file, both
		// gene2pep files, and the output prefix.
		script.combine(args[0], args[1], args[2], args[3], args[4], args[5], args[6]);
	}

}
