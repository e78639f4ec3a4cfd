/*
 * Builds two liver lncRNA outputs from tab-separated tables and cuffmerge GTF files, with the
 * first program argument choosing the step. findCandidates joins each expression-table row with a
 * set of conserved transcript IDs, an alignment report, human gene-to-ENST links and per-ENSG
 * summed FPKM values, and writes one wide row per transcript to filtered_table.txt. operate splits
 * GTF gene models into protein-coding and other sets using a type column of the same expression
 * table, and writes each set as a BED file. Each getLatestTableHeader call comes straight after
 * the table read whose columns it names.
 */
package scripts.lincs;

import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class AnalyzeKornfeld {
	
	
	/**
	 * Writes filtered_table.txt. Every data row has the same column layout as the header, whether
	 * or not an alignment row or FPKM values exist.
	 */
	public void findCandidates() throws IOException {
		
		String[][] table = OutputUtilities.readStringTable("mm9.liver-lung-HSC.IU.txt", true);
		Set<String> ensts = new HashSet<String>();
		for (String[] row : table) {
			// Skips cells too short to hold an ID between their two bracket characters, such as
			// "[]".
			if (row[3].length()<3) {
				continue;
			}
			// Drops the first and last characters and splits on ", ", so "[ENST1, ENST2]" adds
			// ENST1 and ENST2.
			for (String enst : row[3].substring(1, row[3].length()-1).split(", ")) {
				ensts.add(enst);
			}
		}
		
		System.out.println(ensts.size()+" conserved ENSTs");
		
		// Alignment rows are keyed by column 1 and are read by header name further down.
		Map<String, String[]> alignMap = OutputUtilities.loadTableMap("projectALincConsReport.all.txt", 1);
		List<String> alignHeaders = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));

		BufferedWriter bw = OutputUtilities.openOutput("filtered_table.txt");
		Map<String, String[]> expTable = OutputUtilities.loadTableMap("Project1234_Liver.txt", 1, true);
		List<String> headers = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		bw.write(headers.get(0));
		
		Map<String, Set<LocatedGene>> trans2gene = new HashMap<String, Set<LocatedGene>>();
		LocatedGeneDb humanDB = LincUtils.parseCuffMergeGTF("/home/labs/labuser/shared/data/mouse/projectA/human_merged.gtf.gz", OutputUtilities.CompressionType.GZIP, trans2gene, true);
		
		// Groups the human transcripts whose oId starts with ENST by their cuffmerge gene_id.
		// Human hits in the alignment report are turned into ENSTs through this map.
		Map<String, Set<String>> xloc2ensts = new HashMap<String, Set<String>>();
		for (LocatedGene gene : humanDB.getAllGenes()) {
			if (gene.getProp("oId")==null || !gene.getProp("oId").startsWith("ENST")) {
				continue;
			}
			
			CollectionUtil.addToMultiMap(gene.getProp("gene_id"), gene.getProp("oId"), xloc2ensts);
		}
		
		
		Map<String, String> enst2ensg = new HashMap<String, String>();
		Map<String, double[]> ensg2row = new HashMap<String, double[]>();
		
		String[][] fpkmTable =  OutputUtilities.readStringTable("/home/labs/labuser/shared/data/mouse/projectA/PA10_Expression_analysis_cutoff0.FPKM.txt", true);
		List<String> expHeaders = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		
		
		// columns 6-17 hold the expression values, summed per ENSG
		for (String[] row : fpkmTable) {
			// Each ENST is mapped to the ENSG in column 1. A gene's 12-value array is created the
			// first time that gene is seen, so every transcript of the gene adds into the same
			// array.
			enst2ensg.put(row[0], row[1]);
			if (!ensg2row.containsKey(row[1])) {
				ensg2row.put(row[1], new double[12]);
			}
			
			for (int k=6; k<18; k++) {
				// "#NUM!" cells add nothing to the sum.
				if (row[k].equals("#NUM!")){
					continue;
				}
				
				try {
				ensg2row.get(row[1])[k-6]+=Double.parseDouble(row[k]);
				} catch (NumberFormatException exp) {
					exp.printStackTrace();
					System.out.println(row[0]+" "+k+" "+row[k]);
				}
			}
		}


		
		
		
		
		
		// With the conserved flag, this header adds 12 columns before the FPKM headers. The data
		// rows below must add the same count: 10 alignment columns plus the selected ENSG.
		bw.write("\tHighly convserved\thg19 alignable\thg19 alignable %\tAligned to lncRNAs\tAligned to coding\tlncRNA IDs in other species\tCoding ids in other species\tHuman transcript mapping types\tHuman transcript IDs");
		bw.write("\tHuman ENSTs");
		bw.write("\tHuman ENSGs");
		bw.write("\tSelected human ENSG");
		for (int k=6; k<18; k++) {
			bw.write("\t"+expHeaders.get(k));
		}

		for (int i=0; i<headers.size(); i++) {
			bw.write("\t"+headers.get(i));
		}		
		bw.write("\n");
		
				
		for (String id : expTable.keySet()) {
			String[] row = expTable.get(id);
			bw.write(row[0]);
			// The conserved flag is matched on column 2. An empty cell is written otherwise, so
			// the columns stay aligned.
			if (ensts.contains(row[2])) {
				bw.write("\tSelected conserved");
			} else {
				bw.write("\t");
			}
			if (alignMap.containsKey(id)) {
				String[] alignRow = alignMap.get(id);

				bw.write("\t"+alignRow[alignHeaders.indexOf("hg19 alignable")]);
				bw.write("\t"+alignRow[alignHeaders.indexOf("hg19 alignable%")]);

				StringBuffer sbLincs = new StringBuffer();
				StringBuffer sbCoding = new StringBuffer();
				StringBuffer sbHuman = new StringBuffer();
				Set<String> lincIDs = new TreeSet<String>();
				Set<String> codingIDs = new TreeSet<String>();
				Set<String> humanIDs = new TreeSet<String>();
				Set<String> humanEnsTs = new TreeSet<String>();
				
				// Parses every column whose header contains " annot Lincs", " annot Ensembl" or "
				// annot Human", and takes the species from the header's first word.
				for (int ind=0; ind<alignHeaders.size(); ind++) {
					String header=alignHeaders.get(ind);
					if (header.indexOf(" annot Lincs")>-1) {
						String spec = header.split(" ")[0];
						// Guards against rows that are shorter than the header.
						if (ind<alignRow.length && !alignRow[ind].equals("")) {
							// For example, header "mm10 annot Lincs" with cell "A$|$X&&&B$|$Y"
							// gives sbLincs "mm10:A;mm10:B;" and lincIDs {mm10:X;, mm10:Y;}. The
							// TreeSet sorts these entries and drops duplicates.
							String[] toks = alignRow[ind].split("&&&");
							for (String tok : toks) {
								String[] subToks = tok.split("\\$\\|\\$");
								sbLincs.append(spec+":"+subToks[0].trim()+";");
								lincIDs.add(spec+":"+subToks[1].trim()+";");
							}
						}
					}
					
					if (header.indexOf(" annot Ensembl")>-1) {
						String spec = header.split(" ")[0];
						if (ind<alignRow.length && !alignRow[ind].equals("")) {
							String[] toks = alignRow[ind].split("&&&");
							for (String tok : toks) {
								String[] subToks = tok.split("\\$\\|\\$");
								sbCoding.append(spec+":"+subToks[0].trim()+";");
								codingIDs.add(spec+":"+subToks[1].trim()+";");
							}
						}
					}
					
					
					if (header.indexOf(" annot Human")>-1) {
						String spec = header.split(" ")[0];
						if (ind<alignRow.length && !alignRow[ind].equals("")) {
							String[] toks = alignRow[ind].split("&&&");
							for (String tok : toks) {
								String[] subToks = tok.split("\\$\\|\\$");
								// Human entries store the mapping type with no species prefix, and
								// their IDs are stored as "type:ID;".
								sbHuman.append(subToks[0].trim()+";");
								humanIDs.add(subToks[0].trim()+":"+subToks[1].trim()+";");
								// Only non-Intronic hits whose ID is a known human gene_id add
								// that gene's ENSTs.
								if (!subToks[0].equals("Intronic") && xloc2ensts.containsKey(subToks[1].trim())) {
									humanEnsTs.addAll(xloc2ensts.get(subToks[1].trim()));
								}
							}
						}
					}

				}
				bw.write("\t"+sbLincs.toString());
				bw.write("\t"+sbCoding.toString());
				bw.write("\t"+lincIDs.toString());
				bw.write("\t"+codingIDs.toString());
				bw.write("\t"+sbHuman.toString());
				bw.write("\t"+humanIDs.toString());
				bw.write("\t"+humanEnsTs.toString());
				bw.write("\t"+TranslationUtilities.translate(humanEnsTs, enst2ensg));
				
				List<double[]> fpkmRows = new ArrayList<double[]>();
				List<String> fpkmENSGs = new ArrayList<String>();
				// Keeps only the translated ENSGs that have summed FPKM values. Just the first of
				// them, in the order translate returns them, is written below.
				for(String humanENSG : TranslationUtilities.translate(humanEnsTs, enst2ensg)) {
					if (ensg2row.containsKey(humanENSG)) {
						fpkmRows.add(ensg2row.get(humanENSG));
						fpkmENSGs.add(humanENSG);
					}
				}
				if (!fpkmRows.isEmpty()){
					bw.write("\t"+fpkmENSGs.get(0));
					for (int k=0; k<fpkmRows.get(0).length; k++) {
						bw.write("\t"+fpkmRows.get(0)[k]);
					}
			
				} else{
					// One empty cell for the selected ENSG, then 12 empty FPKM cells.
					bw.write("\t");
					for (int k=6; k<18; k++) {
						bw.write("\t");
					}
				}
				
				
			} else {
				// 10 empty alignment cells, 1 for the selected ENSG and 12 for FPKM, so rows
				// without an alignment entry keep the header layout.
				bw.write("\t\t\t\t\t\t\t\t\t\t");
				bw.write("\t");
				for (int k=6; k<18; k++) {
					bw.write("\t");
				}

			
			}
			
			// The full expression-table row is appended after the derived columns.
			for (int i=0; i<row.length; i++) {
				bw.write("\t"+row[i]);
			}
			bw.write("\n");			
		}
		
		
		bw.close();
	}
	
	/**
	 * Gene models on chromosomes missing from the chrom sizes file, or without a matching
	 * expression row, are dropped from both BED outputs.
	 */
	public void operate() throws IOException {
		
		Map<String, Set<LocatedGene>> linc2trans = new HashMap<String, Set<LocatedGene>>();
		LocatedGeneDb db = LincUtils.parseCuffMergeGTF("Collaborator_liver_project_1234_run173_cufflinks_cuffmerge_denovo_merged.gtf", OutputUtilities.CompressionType.UNCOMPRESSED, linc2trans, true);
		System.out.println("Loaded "+db.size()+" gene models");
		
		Map<String, String[]> expTable = OutputUtilities.loadTableMap("Project1234_Liver.txt", 1, true);
		List<String> headers = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		
		
		Map<String, Set<LocatedGene>> id2Genes = new HashMap<String, Set<LocatedGene>>();
		Map<String, Set<LocatedGene>> id2GenesCoding = new HashMap<String, Set<LocatedGene>>();

		Set<String> chrs = new HashSet<String>(OutputUtilities.readIds("/home/labs/labuser/shared/ucsctracks/mm10/mm10.chrom.sizes", 1));
		
		for (String chr : db.getChrNames()) {
			if (!chrs.contains(chr)) {
				continue;
			}
			
			for (LocatedGene gene : db.getGenesByChr(chr)) {
				if (gene.getProp("oId")==null) {
					continue;
				}
								
				String[] row = expTable.get(gene.getProp("oId"));
				if (row==null) {
					continue;
				}
				// Column 10 of the expression row decides whether a gene goes to the coding set or
				// the other set.
				if (row[10].equals("protein_coding")) {
					CollectionUtil.addToMultiMap(gene.getIdentifier(), gene, id2GenesCoding);
				} else {
					CollectionUtil.addToMultiMap(gene.getIdentifier(), gene, id2Genes);	
				}
			}
		}

		// The copy must be taken before db.retainAll. Taken later, it would hold only non-coding
		// genes, and the coding BED would come out empty.
		LocatedGeneDb coding = db.getShallowCopy();
		db.retainAll(id2Genes.keySet());
		coding.retainAll(id2GenesCoding.keySet());
		for (String chr : db.getChrNames()) {
			for (LocatedGene gene : db.getGenesByChr(chr)) {
				// Renames each gene to its oId, so the BED name column carries the original
				// transcript ID.
				gene.setName(gene.getProp("oId"));
			}
		}
		for (String chr : coding.getChrNames()) {
			for (LocatedGene gene : coding.getGenesByChr(chr)) {
				gene.setName(gene.getProp("oId"));
			}
		}

	
		LincUtils.writeBEDFile(db, "Collaborator_liver_project_filtered.bed", "",false);	
		LincUtils.writeBEDFile(coding, "Collaborator_liver_project_filtered_coding.bed", "",false);	
		
	}
	
	public static final void main(String[] args) throws IOException {
		AnalyzeKornfeld script = new AnalyzeKornfeld();
		
		// args[0] must be present. It selects convert, process_gtf or filter_conserved.
		if (args[0].equals("convert")) {
			Map<String, Set<LocatedGene>> humanLinc2Trans = new HashMap<String, Set<LocatedGene>>();
			LocatedGeneDb db = LincUtils.parseCuffMergeGTF("/home/labs/labuser/shared/data/mouse/projectA/human_merged.gtf.gz", OutputUtilities.CompressionType.GZIP, humanLinc2Trans, true);
			LincUtils.writeBEDFile(db, "hg38.human.bed", "");
		}
		
		if (args[0].equals("process_gtf")) {
			script.operate();
		}
		if (args[0].equals("filter_conserved")) {
			script.findCandidates();
		}
		
	}

}
