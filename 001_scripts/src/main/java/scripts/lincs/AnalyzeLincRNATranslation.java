package scripts.lincs;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.sequence.BasicSequence;
import edu.mitetix.compbio.sequence.BasicSequenceContainer;
import edu.mitetix.compbio.sequence.TwoBitParser;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.OutputUtilities;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;

import scripts.ScriptBase;
import scripts.mirna.AnalyzeTargetingSynergy;

public class AnalyzeLincRNATranslation extends ScriptBase {

	protected static double _score = Double.NaN;

	public static final int[] c2ind = AnalyzeTargetingSynergy.initC2IND();
	public static final double[][] tisuPenalties = getTISUPenalties();

	public void annotateLincRNAsWithPeptides() throws IOException {


		TwoBitParser tbp = new TwoBitParser(new File(AnalyzeDevelopmentalTFs.getGenomeSequenceFile("hg19", false)));
		BasicSequenceContainer lincSeqs = BasicSequenceContainer.fromFASTA("../lincComp/hg19.lincs.unmasked.fa", OutputUtilities.CompressionType.UNCOMPRESSED);
		BasicSequenceContainer.fromFASTA("../lincComp/hg19.lincs.unmasked.introns.fa", OutputUtilities.CompressionType.UNCOMPRESSED);

		new BasicSequenceContainer();

		
		String[][] table = OutputUtilities.readStringTable("lincrna_with_peptides.txt", true);
		BufferedWriter bwAnnot = OutputUtilities.openOutput("lincrna_peptides.annot.txt");
		BufferedWriter bwLinc = OutputUtilities.openOutput("lincrna_peptides.linc.fa");
		BufferedWriter bwLincIntrons = OutputUtilities.openOutput("lincrna_peptides.linc_introns.fa");
		BufferedWriter bwPep = OutputUtilities.openOutput("lincrna_peptides.pep.fa");
		LocatedGeneDb lincs = AnalyzeDevelopmentalTFs.loadHumanLincs();
		for (String[] row : table) {
			String id = row[0];
			String pep = row[1];
			// Drops the last '_' and what follows it, so "ABC_12" becomes "ABC". A first column
			// without '_' makes substring(0, -1) throw.
			id = id.substring(0, id.lastIndexOf('_'));
			for (String lincID : lincs.getIdentifiers()) {
				// This is a substring match, so one peptide id can match several lincRNA
				// identifiers, and each match gets its own records.
				if (lincID.indexOf(id) > -1) {
					if (lincSeqs.getSequence(lincID) != null) {
						bwLinc.write(">" + lincID + "\n" + ((BasicSequence) lincSeqs.getSequence(lincID).iterator().next()).getSeq() + "\n");
						LocatedGene linc = lincs.getGeneByID(lincID);
						// Only multi-exon lincRNAs have introns, so single-exon ones get no intron
						// record.
						if (linc.sizeExons() > 1) {
							tbp.close();
							tbp.setCurrentSequence(linc.getChrName());
							bwLincIntrons.write(">" + lincID + "\n" + LincUtils.loadIntronicSequence(tbp, linc.getExons(), linc.getOrientation()) + "\n");
						}
						bwLinc.write(">" + lincID + "\n" + ((BasicSequence) lincSeqs.getSequence(lincID).iterator().next()).getSeq() + "\n");
						bwPep.write(">" + lincID + "\n" + pep + "\n");
						bwAnnot.write(lincID);
						for (String tok : row) {
							bwAnnot.write("\t" + tok);	
						}
						bwAnnot.write("\n");
					}
					// This is printed for every matching identifier, even when no sequence was
					// found for it.
					System.out.println(lincs.getGeneByID(lincID).getPositionString() 
							+ "\tPeptide evidence from Mass-spectrometry-based draft of the human proteome - " + id);
				}
			}
		}
		bwLincIntrons.close();
		bwLinc.close();
		bwPep.close();
		bwAnnot.close();

	}
	
	public void processPeptideBLASTOutput() throws IOException {

		LocatedGeneDb db = AnalyzeDevelopmentalTFs.loadHumanLincs();

		Map<String, String[]> tableMap = OutputUtilities.loadTableMap("lincrna_peptides.annot.txt", 1);
		String[][] blastTable = OutputUtilities.readStringTable("lincrna_peptides.blast2.txt", false);
		String[][] blastIntronTable = OutputUtilities.readStringTable("lincrna_peptides.blast_introns.txt", false);
		
		Map<String, String[]> blastMap = new TreeMap<String, String[]>();
		for (String[] row : blastTable) {
			// Keeps only rows whose first two columns are the same identifier.
			if (!row[0].equals(row[1])) {
				continue;
			}

			double identity = Double.parseDouble(row[2]);
			// Rows with identity below 80 in column 2 are dropped.
			if (identity < 80)
				continue;
			
			// Keeps columns 6, 7 and 10. A later row for the same identifier replaces an earlier
			// one.
			blastMap.put(row[0], new String[] {row[6], row[7], row[10]});
		}
		
		Map<String, String[]> blastIntronMap = new TreeMap<String, String[]>();
		for (String[] row : blastIntronTable) {
			if (!row[0].equals(row[1])) {
				continue;
			}

			double identity = Double.parseDouble(row[2]);
			if (identity < 80)
				continue;
			int numMismatches = Integer.parseInt(row[6]);
			// Intron hits must also pass the identity filter and have a column 6 value of at most
			// 1.
			if (numMismatches > 1)
				continue;
			
			blastIntronMap.put(row[0], new String[] {row[6], row[7], row[10]});
		}
		
		BufferedWriter bw = OutputUtilities.openOutput("lincrna_peptides.with_blast.txt");
		for (String lincID : tableMap.keySet()) {
			bw.write(lincID);
			LocatedGene linc = db.getGeneByID(lincID);
			for (String tok : tableMap.get(lincID)) {
				bw.write("\t" + tok);	
			}
			if (blastMap.containsKey(lincID)) {
				System.out.println(linc.getPositionString() + "\tPeptide evidence from Mass-spectrometry-based draft of the human proteome - " + lincID);
				for (String tok : blastMap.get(lincID)) {
					bw.write("\t" + tok);	
				}
			} else {
				for (int i = 0; i < 13; i++) {
					bw.write("\t");	
				}
			}
			if (blastIntronMap.containsKey(lincID)) {
				for (String tok : blastIntronMap.get(lincID)) {
					bw.write("\t" + tok);	
				}
			} else {
				for (int i = 0; i < 13; i++) {
					bw.write("\t");	
				}
			}
			bw.write("\n");
		}
		bw.close();
	}
	
	

	
	public void combineMouseAnnotations() throws IOException {
		
		LocatedGeneDb pseudo = LocatedGeneDb.generateDb(TaxonomyUniverse.getHuman(), "lincs/neuro/mm9.yalepseudo60.txt");
		LocatedGeneDb lincRNAs = LocatedGeneDb.generateDb(TaxonomyUniverse.getHuman(), "W:/labuser/annotations/mm9.allLincs.txt");
		LocatedGeneDb refseq = LocatedGeneDb.generateDb(TaxonomyUniverse.getHuman(), "lincs/neuro/mm9.refseq_genes.032012.txt");
		LocatedGeneDb ens = LocatedGeneDb.generateDb(TaxonomyUniverse.getHuman(), "lincs/neuro/mm9.ens_genes.032012.txt");
		Map<String, String> ens2tbiotype = TranslationUtilities.loadMapping("lincs/neuro/mm9.ens66.dict.txt", "\t", 2, 7);
		Map<String, String> ens2gbiotype = TranslationUtilities.loadMapping("lincs/neuro/mm9.ens66.dict.txt", "\t", 2, 6);
		Map<String, String> ens2name = TranslationUtilities.loadMapping("lincs/neuro/mm9.ens66.dict.txt", "\t", 2, 5);
		Map<String, String> refseq2name = TranslationUtilities.loadMapping("lincs/neuro/mm9.refseq_genes.032012.dict.txt", "\t", 1, 2);
		Map<String, String> refseq2desc = TranslationUtilities.loadMapping("lincs/neuro/mm9.refseq_genes.032012.dict.txt", "\t", 1, 3);
		
		LocatedGeneDb smallRNAs = new LocatedGeneDb(TaxonomyUniverse.getHuman());
		
		// Every name gets a source tag such as Linc, EnsLinc, EnsCode, EnsSingle, RefSingle or
		// RefMultiple.
		for (String chr : lincRNAs.getChrNames()) {
			for (LocatedGene gene : lincRNAs.getGenesByChr(chr)) {
				gene.setName(gene.getName() + "|Linc");
			}
		}
		
		LocatedGeneDb combinedDB = lincRNAs.getShallowCopy();
		Set<LocatedGene> codingGenes = new HashSet<LocatedGene>();

		AbstractList<LocatedGene> ensToAdd = new ArrayList<LocatedGene>();
		for (String chr : ens.getChrNames()) {
			for (LocatedGene ensGene : ens.getGenesByChr(chr)) {
				String name = ens2name.get(ensGene.getIdentifier());
				if (name == null) { // Skipping genes without a name mapping
					continue;
				}
				// A CDS start equal to the CDS end marks a non-coding gene. Any named gene that
				// reaches this test needs a gene biotype mapping, or equals() throws on null.
				if ((ensGene.getCdsStart() == ensGene.getCdsEnd()) && (ens2gbiotype.get(ensGene.getIdentifier()).equals("lincRNA"))) {
					ensGene.setName(ensGene.getIdentifier() + "|" + name + "|EnsLinc");
					ensToAdd.add(ensGene);
					continue;
				}
				
				if ((ensGene.getCdsStart() == ensGene.getCdsEnd())) {
					continue;
				}
				
				ensGene.setName(ensGene.getIdentifier() + "|" + name + "|EnsCode");
				
				boolean overlap = false;
				// combinedDB holds only the lincRNAs here, because ensToAdd is merged after the
				// loop. Coding genes are therefore never checked against each other.
				for (LocatedGene lincGene : combinedDB.getGenesByChr(chr)) {
					// The test uses the coding exons against the lincRNA's whole span, on either
					// strand.
					if (ensGene.getExonCDSOverlap(lincGene.getStart(), lincGene.getEnd()) > 0) {
						overlap = true;
						break;
					}
				}
				if (!overlap) {
					ensToAdd.add(ensGene);
					codingGenes.add(ensGene);
				}
			}
		}
		System.out.println(ensToAdd.size() + " Ensembl protein coding will be added");
		for (LocatedGene gene : ensToAdd) {
				combinedDB.addGene(gene);
		}
		
		AbstractList<LocatedGene> ensSingleToAdd = new ArrayList<LocatedGene>();
		for (String chr : ens.getChrNames()) {
			for (LocatedGene ensGene : ens.getGenesByChr(chr)) {

				String biotype = ens2tbiotype.get(ensGene.getIdentifier());
				if (biotype == null) {
					continue;
				}

				String gbiotype = ens2gbiotype.get(ensGene.getIdentifier());
				// miRNAs and snoRNAs are collected regardless of length and never enter combinedDB
				// directly. They are used only for the overlap removal below. A non-null
				// transcript biotype needs a gene biotype too, or equals() throws.
				if (biotype.equals("miRNA") || gbiotype.equals("miRNA") || biotype.equals("snoRNA") || gbiotype.equals("snoRNA")) { // Collect Mirs in a different db for overlapping later
					smallRNAs.addGene(ensGene);
					continue;
				}
				// Only transcripts with at least 200 exonic bases are kept, and they must be
				// non-coding, single-exon and not pseudogenes.
				if (ensGene.getExonicLength() >= 200) {
					if (ensGene.getCdsStart() != ensGene.getCdsEnd()) {
						continue;
					}
					if (ensGene.sizeExons() > 1) {
						continue;
					}
					if (gbiotype.indexOf("pseudogene") > -1) {
						continue;
					}

					if (biotype.equals("lincRNA") || biotype.equals("processed_transcript") || biotype.equals("non_coding")) {
						String name = ensGene.getIdentifier() + "|" + ens2name.get(ensGene.getIdentifier()) + "|EnsSingle|" + gbiotype + "|" + biotype;
						ensGene.setName(name);
						
						boolean overlap = false;
						for (LocatedGene exGene : combinedDB.getGenesByChr(chr)) {
							// Unlike the coding pass, overlap here counts only on the same strand.
							// It is checked against everything merged so far, including the
							// Ensembl genes from the first pass.
							if (ensGene.getOverlap(exGene.getStart(), exGene.getEnd()) > 0 && ensGene.getOrientation() == exGene.getOrientation() ) {
								overlap = true;
								break;
							}
						}
						if (!overlap)
							ensSingleToAdd.add(ensGene);
					}
				}
			}
		}
		System.out.println(ensSingleToAdd.size() + " Ensembl single exon noncoding will be added");
		for (LocatedGene gene : ensSingleToAdd) {
				combinedDB.addGene(gene);
		}
	
		AbstractList<LocatedGene> refseqSingleToAdd = new ArrayList<LocatedGene>();
		for (String chr : refseq.getChrNames()) {
			for (LocatedGene refseqGene : refseq.getGenesByChr(chr)) {

				if (refseqGene.getIdentifier().equals("NR_024490")) {
					int equals = 1;
				}
				
				// RefSeq keeps multi-exon transcripts as well, tagged RefMultiple. It uses the
				// same 200-base, non-coding and same-strand rules as above.
				if (refseqGene.getExonicLength() >= 200) {
					if (refseqGene.getCdsStart() != refseqGene.getCdsEnd()) {
						continue;
					}
					String name = refseqGene.getIdentifier() + "|" + refseq2name.get(refseqGene.getIdentifier());
					String desc = refseq2desc.get(refseqGene.getIdentifier());
					// A missing description does not count as a pseudogene.
					if (desc != null) {
						if (desc.indexOf("pseudogene") > -1) {
							continue;
						}
					}
					if (refseqGene.sizeExons() == 1) {
						refseqGene.setName(name + "|RefSingle");
					} else {
						refseqGene.setName(name + "|RefMultiple");
					}

					boolean overlap = false;
					for (LocatedGene exGene : combinedDB.getGenesByChr(chr)) {
						if (refseqGene.getOverlap(exGene.getStart(), exGene.getEnd()) > 0 && refseqGene.getOrientation() == exGene.getOrientation() ) {
							overlap = true;
							break;
						}
					}
					if (!overlap)
						refseqSingleToAdd.add(refseqGene);
				}
			}
		}
		System.out.println(refseqSingleToAdd.size() + " RefSeq single exon noncoding will be added");
		for (LocatedGene gene : refseqSingleToAdd) {
				combinedDB.addGene(gene);
		}
		
		// These removals run after all three sources are merged, so they apply to genes from every
		// source.
		combinedDB.removeAnyOverlapping(pseudo, true, false);
		combinedDB.removeAnyOverlapping(smallRNAs, false, false);
		combinedDB.writeBinary("rnaloc/mm9.combinedDB2.bin");
		LincUtils.writeBEDFile(combinedDB, "W:/ucsctracks/mm9.combinedDB2.bed", "");
		Map<String, String> id2gene = LincUtils.buildID2Gene(combinedDB); 
		OutputUtilities.writeConversionMap(id2gene, "rnaloc/mm9.combinedDB2.id2gene.txt");
		combinedDB.writeGTF("rnaloc/mm9.combinedDB2.gtf", id2gene);
		
		// Coding genes are removed only after the binary, BED and GTF outputs are written, so
		// those files still contain them.
		combinedDB.removeAll(codingGenes);
	}
	
	public void preparePauliGTF() throws IOException {
		throw new Error("Unresolved compilation problem: \n\tType mismatch: cannot convert from AbstractList<SortedSet<LocatedGene>> to Set<SortedSet<LocatedGene>>\n");
	}
	
	public void combineHumanAnnotations() throws IOException {
		throw new Error("Unresolved compilation problem: \n\tType mismatch: cannot convert from AbstractList<SortedSet<LocatedGene>> to Set<SortedSet<LocatedGene>>\n");
	}
	
	public void combineHTSeqResults() throws IOException {

		combineHTSeqResults(new String[] {"//seqdata.example/seqgroup/seqgroup1/labuser/tophatesdgcr8/esWT.counts.txt", 
				"//seqdata.example/seqgroup/seqgroup1/labuser/tophatesdgcr8/esDGCR8.counts.txt",
				"//seqdata.example/seqgroup/seqgroup1/labuser/tophatesdgcr8/esDGCR8.counts.txt"},
				"rnaloc/mm9.combinedDB2.bin", "rnaloc/esDGCR8_htseq.txt");

		combineHTSeqResults(new String[] {"//seqdata.example/seqgroup/labuser/3t3/mir1.0h.counts.txt", 
				"//seqdata.example/seqgroup/labuser/3t3/mir1.48h.counts.txt",
				"//seqdata.example/seqgroup/labuser/3t3/mir1.48h.counts.txt"},
				"rnaloc/mm9.combinedDB2.bin", "rnaloc/3t3_mir1_htseq.txt");

		combineHTSeqResults(new String[] {"//seqdata.example/seqgroup/labuser/3t3/mir155.0h.counts.txt", 
				"//seqdata.example/seqgroup/labuser/3t3/mir155.48h.counts.txt",
				"//seqdata.example/seqgroup/labuser/3t3/mir155.48h.counts.txt"},
				"rnaloc/mm9.combinedDB2.bin", "rnaloc/3t3_mir155_htseq.txt");
	}

	public void combineCufflinksResults() throws IOException {

		combineCufflinksResults(new String[] {"//seqdata.example/seqgroup/labuser/HeLa/HeLa_mock_unique/genes.fpkm_tracking",
				"//seqdata.example/seqgroup/labuser/HeLa/HeLa_mir1_unique/genes.fpkm_tracking",
				"//seqdata.example/seqgroup/labuser/HeLa/HeLa_mir155_unique/genes.fpkm_tracking"},
				"rnaloc/HeLa_collab_combined.txt");
		
	}

	
	/**
	 * Joins identifiers with '|' in the set's sort order and cuts the result to 200 characters.
	 * For example, {A, B, C} gives "A|B|C", and an empty set gives "". The cut can split an
	 * identifier.
	 */
	public static String getClusterName(SortedSet<LocatedGene> cluster) {
		String name = "";
		for (LocatedGene gene : cluster) {
			if (!name.isEmpty())
				name += "|";
			name += gene.getIdentifier();
		}
		name = name.substring(0, Math.min(name.length(), 200));
		return name;
	}
	
	public void combineCufflinksResults(String[] filenames, String outFile) throws IOException {
		throw new Error("Unresolved compilation problem: \n\tType mismatch: cannot convert from AbstractList<SortedSet<LocatedGene>> to Set<SortedSet<LocatedGene>>\n");
	}
	
	/**
	 * Loads the database from its binary file and hands it to the overload that takes a database.
	 */
	public void combineHTSeqResults(String[] filenames, String dbFile, String outFile) throws IOException {

		LocatedGeneDb combined = LocatedGeneDb.readBinary(dbFile);
		combineHTSeqResults(filenames, combined, outFile);
	}
	
	public void combineHTSeqResults(String[] filenames, LocatedGeneDb db, String outFile) throws IOException {
		throw new Error("Unresolved compilation problem: \n\tType mismatch: cannot convert from AbstractList<SortedSet<LocatedGene>> to Set<SortedSet<LocatedGene>>\n");
	}

}
