/*
 * Analysis routines for the translation of lincRNAs and coding 5'UTRs, each started from main by a
 * command word. The central path scans mature transcript sequences with a 12-row position weight
 * matrix (findMatch over tisuPenalties) and follows each hit from its start codon to the first
 * in-frame stop to define an ORF. It maps that ORF back onto exons and measures RNA-Seq and
 * ribosome-footprint coverage per sample through reader maps whose values are {RNA-Seq pair, RPF
 * pair}, each pair being {plus strand, minus strand}. A second path takes footprint peaks from
 * strand-split tracks, writes candidate start sites, and later re-reads that table to build ORF
 * models. Results go to tab tables, FASTA, BED and codon-frequency files that other methods here
 * read back by file name. findMatch leaves the score of the window it last tested in the static
 * _score, so a caller must read it before calling findMatch again.
 */
package scripts.lincs;
import edu.mitetix.compbio.attribs.AttributeEnrichmentAnalyzer;
import edu.mitetix.compbio.attribs.SimpleAttribSet;
import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.expression.algo.CorrelationType;
import edu.mitetix.compbio.expression.algo.MissingValueEstimator;
import edu.mitetix.compbio.expression.algo.SimpleCorrelationAnalysis;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.genedb.IdentifierType;
import edu.mitetix.compbio.genedb.NCBIGeneDB;
import edu.mitetix.compbio.genedb.StandardIdentifierConversions;
import edu.mitetix.compbio.geneorder.GenePositionInfo;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.math.ListCalc;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.pathway.AnnotationDBManager;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.sequence.BasicSequence;
import edu.mitetix.compbio.sequence.BasicSequenceContainer;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.UShuffle;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.biojava.nbio.genome.parsers.twobit.TwoBitParser;
import org.broad.igv.bbfile.BBFileReader;
import org.broad.igv.bbfile.BigWigIterator;
import org.broad.igv.bbfile.WigItem;

import pal.tree.Tree;

import scripts.ScriptBase;
import scripts.lincs.generate.IdentifyRNASeqBasedLincRNAs;
import scripts.lincs.global.LincRNAMetaGeneAnalysis;
import scripts.mirna.AnalyzeTargetingSynergy;
import scripts.mirna.cons.AnalyzeTissueConservation;
import scripts.zf.AnalyzeChromatinMarks;

/**
 * This class analyzes how lincRNAs are translated
 */
/**
 * Analyzes lincRNA translation.
 */
@SuppressWarnings("unused")
public class AnalyzeLincRNATranslation extends ScriptBase {

	// Motif matching: score of the last tested position and nucleotide to PWM index
	protected static double _score = Double.NaN;

	/**
	 * Lookup from a sequence character to its matrix column, where -1 marks a character with no
	 * column. scoreMatch and analyzeSequencePrefs index it directly with the character value, so
	 * every character that occurs must fall inside the array.
	 */
	public static final int c2ind[] = AnalyzeTargetingSynergy.initC2IND();
	/**
	 * Built once when the class loads and shared by analyzeTISU. Its row count (12) is the length
	 * of every scored window, and rows 4 to 6 are where analyzeTISU expects the start codon
	 * (augPos = 4).
	 */
	public static final double[][] tisuPenalties = getTISUPenalties();

	/**
	 * Matches each peptide table row to lincRNAs and writes four parallel outputs keyed by the
	 * same linc id, so later steps can join them: the annotation row prefixed by the linc id, the
	 * linc's mature sequence, its intronic sequence (multi-exon lincs only) and the peptide.
	 * Matching is by substring, so one row can produce entries for several lincs. The position
	 * line is printed for every matching linc, even when no sequence is available for it.
	 */
	public void annotateLincRNAsWithPeptides() throws Exception {


		// Genome reader used only to cut intronic sequence for multi-exon lincs; it is switched to
		// each linc's chromosome below.
		TwoBitParser tbp = new TwoBitParser(new File(AnalyzeDevelopmentalTFs.getGenomeSequenceFile("hg19", false)));
		BasicSequenceContainer lincSeqs = BasicSequenceContainer.fromFASTA("../lincComp/hg19.lincs.unmasked.fa", OutputUtilities.CompressionType.UNCOMPRESSED);
		BasicSequenceContainer.fromFASTA("../lincComp/hg19.lincs.unmasked.introns.fa", OutputUtilities.CompressionType.UNCOMPRESSED);

		new BasicSequenceContainer();

		
		// The header row is skipped. Column 0 is an identifier with a trailing _suffix and column
		// 1 is the peptide string.
		String[][] table = OutputUtilities.readStringTable("lincrna_with_peptides.txt", true);
		BufferedWriter bwAnnot = OutputUtilities.openOutput("lincrna_peptides.annot.txt");
		BufferedWriter bwLinc = OutputUtilities.openOutput("lincrna_peptides.linc.fa");
		BufferedWriter bwLincIntrons = OutputUtilities.openOutput("lincrna_peptides.linc_introns.fa");
		BufferedWriter bwPep = OutputUtilities.openOutput("lincrna_peptides.pep.fa");
		LocatedGeneDb lincs = AnalyzeDevelopmentalTFs.loadHumanLincs();
		for (String[] row : table) {
			String id = row[0];
			String pep = row[1];
			// Drops everything from the last underscore on, e.g. "X_7" becomes "X". An identifier
			// with no underscore makes lastIndexOf return -1, and substring then throws.
			id = id.substring(0, id.lastIndexOf('_'));
			for (String lincID : lincs.getIdentifiers()) {
				// Plain substring test against every linc identifier, so a short stem such as "X"
				// also matches "XY", and every row scans all lincs.
				if (lincID.indexOf(id) > -1) {
					// Lincs without a sequence in the FASTA get no file entries but still reach
					// the position print below.
					if (lincSeqs.getSequence(lincID) != null) {
						// Only the first record stored under this header is written.
						bwLinc.write(">" + lincID + "\n" + lincSeqs.getSequence(lincID).iterator().next().getSeq() + "\n");
						LocatedGene linc = lincs.getGeneByID(lincID);
						// Single-exon lincs have no introns, so they get no entry in the intron
						// FASTA, and that file can have fewer records than the other three.
						if (linc.sizeExons() > 1) {
							tbp.close();
							// The parser is pointed at this linc's chromosome before the intronic
							// bases for its exons and strand are read.
							tbp.setCurrentSequence(linc.getChrName());
							bwLincIntrons.write(">" + lincID + "\n" + LincUtils.loadIntronicSequence(tbp, linc.getExons(), linc.getOrientation()) + "\n");
						}
						bwPep.write(">" + lincID + "\n" + pep + "\n");
						// The annotation line is the linc id followed by every original column;
						// processPeptideBLASTOutput reads this file back as its annotation table.
						bwAnnot.write(lincID);
						for (String tok : row) {
							bwAnnot.write("\t" + tok);	
						}
						bwAnnot.write("\n");
					}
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
	
	/**
	 * Joins the annotation table written by annotateLincRNAsWithPeptides with two hit tables, one
	 * against linc sequences and one against intron sequences. Only self hits (first two columns
	 * equal) with a value of at least 80 in column 2 are kept, and the intron table also requires
	 * column 6 to be at most 1. Columns 6, 7 and 10 of each kept row are carried over. Every
	 * annotation row is written once, and a missing hit is written as three empty cells so the
	 * columns line up.
	 */
	public void processPeptideBLASTOutput() throws IOException {

		LocatedGeneDb db = AnalyzeDevelopmentalTFs.loadHumanLincs();

		Map<String, String[]> tableMap = OutputUtilities.loadTableMap("lincrna_peptides.annot.txt", 1);
		String[][] blastTable = OutputUtilities.readStringTable("lincrna_peptides.blast2.txt", false);
		String[][] blastIntronTable = OutputUtilities.readStringTable("lincrna_peptides.blast_introns.txt", false);
		
		Map<String, String[]> blastMap = new TreeMap<String, String[]>();
		for (String[] row : blastTable) {
			// A hit counts only when query and subject are the same identifier, so each linc is
			// compared with itself.
			if (!row[0].equals(row[1])) {
				continue;
			}

			double identity = Double.parseDouble(row[2]);
			// Rows under 80 in column 2 are dropped; a non-numeric value there throws
			// NumberFormatException.
			if (identity < 80)
				continue;
			
			// TreeMap put: when several qualifying rows share a query, the last one in the file
			// wins.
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
			// Extra filter used only for the intron hits: column 6 must parse as an integer no
			// greater than 1.
			int numMismatches = Integer.parseInt(row[6]);
			if (numMismatches > 1)
				continue;
			
			blastIntronMap.put(row[0], new String[] {row[6], row[7], row[10]});
		}
		
		BufferedWriter bw = OutputUtilities.openOutput("lincrna_peptides.with_blast.txt");
		// Iterates over the annotation keys, not the hits, so hits for ids missing from the
		// annotation are never written.
		for (String lincID : tableMap.keySet()) {
			bw.write(lincID);
			LocatedGene linc = db.getGeneByID(lincID);
			for (String tok : tableMap.get(lincID)) {
				bw.write("\t" + tok);	
			}
			// Lincs with a hit against their own sequence are also printed with their position.
			if (blastMap.containsKey(lincID)) {
				System.out.println(linc.getPositionString() + "\tPeptide evidence from Mass-spectrometry-based draft of the human proteome - " + lincID);
				for (String tok : blastMap.get(lincID)) {
					bw.write("\t" + tok);	
				}
			} else {
				for (int i = 0; i < 3; i++) {
					bw.write("\t");	
				}
			}
			if (blastIntronMap.containsKey(lincID)) {
				for (String tok : blastIntronMap.get(lincID)) {
					bw.write("\t" + tok);	
				}
			} else {
				for (int i = 0; i < 3; i++) {
					bw.write("\t");	
				}
			}
			bw.write("\n");
		}
		bw.close();
	}
	
	

	
	/**
	 * Builds one mouse locus database from several sources, added in a fixed order because each
	 * later source is screened for overlap against what is already in combinedDB. lincRNAs come
	 * first (names tagged |Linc). Next come ens lincRNAs without a CDS (|EnsLinc, no overlap test)
	 * and ens coding genes whose CDS exons miss every linc span (|EnsCode). Then come single-exon
	 * noncoding ens transcripts and noncoding refseq transcripts that do not overlap a same-strand
	 * entry. Small RNAs are gathered aside and removed at the end together with the pseudogene
	 * set, after which binary, BED, id-map and GTF files are written.
	 */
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
		
		// The tags are applied before the copy is made, so combinedDB starts with tagged names.
		for (String chr : lincRNAs.getChrNames()) {
			for (LocatedGene gene : lincRNAs.getGenesByChr(chr)) {
				gene.setName(gene.getName() + "|Linc");
			}
		}
		
		LocatedGeneDb combinedDB = lincRNAs.getShallowCopy();
		// Coding genes added here are remembered so they can be taken out of combinedDB after the
		// files are written.
		Set<LocatedGene> codingGenes = new HashSet<LocatedGene>();

		// Additions are buffered and applied after the loop. Within this pass, a gene is therefore
		// tested only against the lincs, never against other ens genes of the same pass.
		AbstractList<LocatedGene> ensToAdd = new ArrayList<LocatedGene>();
		for (String chr : ens.getChrNames()) {
			for (LocatedGene ensGene : ens.getGenesByChr(chr)) {
				String name = ens2name.get(ensGene.getIdentifier());
				if (name == null) { // Skipping genes without a name mapping
					continue;
				}
				// Equal CDS start and end mark a transcript without a coding region, the
				// convention used throughout. Such transcripts whose gene biotype is lincRNA are
				// added without any overlap test.
				if ((ensGene.getCdsStart() == ensGene.getCdsEnd()) && (ens2gbiotype.get(ensGene.getIdentifier()).equals("lincRNA"))) {
					ensGene.setName(ensGene.getIdentifier() + "|" + name + "|EnsLinc");
					ensToAdd.add(ensGene);
					continue;
				}
				
				// The remaining non-coding ens transcripts are left for the single-exon pass
				// below.
				if ((ensGene.getCdsStart() == ensGene.getCdsEnd())) {
					continue;
				}
				
				ensGene.setName(ensGene.getIdentifier() + "|" + name + "|EnsCode");
				
				boolean overlap = false;
				for (LocatedGene lincGene : combinedDB.getGenesByChr(chr)) {
					// Any positive getExonCDSOverlap with a linc's start-to-end span excludes the
					// coding gene.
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
		// Second pass over the same ens genes. Names set in the first pass are overwritten for the
		// transcripts this pass accepts.
		for (String chr : ens.getChrNames()) {
			for (LocatedGene ensGene : ens.getGenesByChr(chr)) {

				String biotype = ens2tbiotype.get(ensGene.getIdentifier());
				// Genes with no transcript biotype are skipped before the small-RNA check.
				if (biotype == null) {
					continue;
				}

				String gbiotype = ens2gbiotype.get(ensGene.getIdentifier());
				if (biotype.equals("miRNA") || gbiotype.equals("miRNA") || biotype.equals("snoRNA") || gbiotype.equals("snoRNA")) { // Collect Mirs in a different db for overlapping later
					smallRNAs.addGene(ensGene);
					continue;
				}
				// Only transcripts of at least 200 exonic bases go on; the next three checks drop
				// coding, multi-exon and pseudogene-biotype ones.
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

					// Of the remaining transcripts, only these three transcript biotypes are kept,
					// and the name records both biotypes after the |EnsSingle tag.
					if (biotype.equals("lincRNA") || biotype.equals("processed_transcript") || biotype.equals("non_coding")) {
						String name = ensGene.getIdentifier() + "|" + ens2name.get(ensGene.getIdentifier()) + "|EnsSingle|" + gbiotype + "|" + biotype;
						ensGene.setName(name);
						
						boolean overlap = false;
						for (LocatedGene exGene : combinedDB.getGenesByChr(chr)) {
							// Here the whole gene span is tested against each existing entry's
							// span, and only entries on the same strand count, unlike the coding
							// pass, which ignored strand.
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
	
		// Refseq pass: noncoding transcripts of at least 200 exonic bases, single- or multi-exon,
		// whose description does not mention pseudogene.
		AbstractList<LocatedGene> refseqSingleToAdd = new ArrayList<LocatedGene>();
		for (String chr : refseq.getChrNames()) {
			for (LocatedGene refseqGene : refseq.getGenesByChr(chr)) {

				if (refseqGene.getIdentifier().equals("NR_024490")) {
					int equals = 1;
				}
				
				if (refseqGene.getExonicLength() >= 200) {
					if (refseqGene.getCdsStart() != refseqGene.getCdsEnd()) {
						continue;
					}
					// When refseq2name lacks the id, string concatenation puts the text null into
					// the name.
					String name = refseqGene.getIdentifier() + "|" + refseq2name.get(refseqGene.getIdentifier());
					String desc = refseq2desc.get(refseqGene.getIdentifier());
					// A missing description does not exclude the transcript.
					if (desc != null) {
						if (desc.indexOf("pseudogene") > -1) {
							continue;
						}
					}
					// Exon count decides the tag: one exon gives |RefSingle, more give
					// |RefMultiple.
					if (refseqGene.sizeExons() == 1) {
						refseqGene.setName(name + "|RefSingle");
					} else {
						refseqGene.setName(name + "|RefMultiple");
					}

					boolean overlap = false;
					for (LocatedGene exGene : combinedDB.getGenesByChr(chr)) {
						// Same-strand span overlap with anything already combined, including the
						// ens entries added above, blocks the transcript.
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
		
		// Pseudogene and small-RNA loci are removed only after every source is in, so they screen
		// entries from all sources alike.
		combinedDB.removeAnyOverlapping(pseudo, true, false);
		combinedDB.removeAnyOverlapping(smallRNAs, false, false);
		// All four outputs are written from the same database state. The map from buildID2Gene
		// serves both the conversion file and the GTF.
		combinedDB.writeBinary("rnaloc/mm9.combinedDB2.bin");
		LincUtils.writeBEDFile(combinedDB, "W:/ucsctracks/mm9.combinedDB2.bed", "");
		Map<String, String> id2gene = LincUtils.buildID2Gene(combinedDB); 
		OutputUtilities.writeConversionMap(id2gene, "rnaloc/mm9.combinedDB2.id2gene.txt");
		combinedDB.writeGTF("rnaloc/mm9.combinedDB2.gtf", id2gene);
		
		// Coding genes are removed only after the files are written, so the written files still
		// contain the EnsCode entries.
		combinedDB.removeAll(codingGenes);
	}
	
	public void preparePauliGTF() throws IOException {
		throw new Error("Unresolved compilation problem: \n\tType mismatch: cannot convert from AbstractList<SortedSet<LocatedGene>> to Set<SortedSet<LocatedGene>>\n");
	}
	
	public void combineHumanAnnotations() throws IOException {
		throw new Error("Unresolved compilation problem: \n\tType mismatch: cannot convert from AbstractList<SortedSet<LocatedGene>> to Set<SortedSet<LocatedGene>>\n");
	}
	
	/**
	 * Runs the three-file count combination for three experiments, each writing its own table from
	 * the same combined database.
	 */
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
	 * Joins cluster member identifiers in set order with '|' and cuts the result to at most 200
	 * characters. For example, members A and B give "A|B", and an empty cluster gives an empty
	 * string.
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
	 * Loads a database written by writeBinary (for example by combineMouseAnnotations) and passes
	 * it on with the same file list.
	 */
	public void combineHTSeqResults(String[] filenames, String dbFile, String outFile) throws IOException {

		LocatedGeneDb combined = LocatedGeneDb.readBinary(dbFile);
		combineHTSeqResults(filenames, combined, outFile);
	}
	
	public void combineHTSeqResults(String[] filenames, LocatedGeneDb db, String outFile) throws IOException {
		throw new Error("Unresolved compilation problem: \n\tType mismatch: cannot convert from AbstractList<SortedSet<LocatedGene>> to Set<SortedSet<LocatedGene>>\n");
	}

	/**
	 * Sums FPKM per gene across transcripts in each tracking file. Only rows with status OK and
	 * transcripts of at least 200 exonic bases count, and the longest transcript per gene is kept
	 * as its representative. The output lists only genes present in every file and above 0.5 FPKM
	 * in at least one. Each such gene gets every file's value and log2 ratios of every later file
	 * against the first, with 0.5 added to both sides; e.g. 0 then 3.5 FPKM gives log2(4/0.5) = 3.
	 */
	public void combineCufflinksResults(LocatedGeneDb db, String[] filenames, String outFile, 
			Map<String, String> enst2ensg, Map<String, String> enst2geneBioType) throws IOException {
		double minFPKM = 0.5;
		long minLen = 200;
		// One FPKM map per input file, indexed like filenames, so value column j of the output is
		// file j.
		Map<String, Double>[] fpkmMap = new Map[filenames.length];
		Set<String> allIds = new HashSet<String>();
		Map<String, LocatedGene> ensg2gene = new HashMap<String, LocatedGene>();
		Map<String, Long> ensg2maxLen = new HashMap<String, Long>();
		for (int i = 0; i < filenames.length; i++) {
			String[][] table = OutputUtilities.readStringTable(filenames[i], true);
			fpkmMap[i] = new HashMap<String, Double>();
			for (String[] row : table) {
				String id = row[0];
				// Transcript-to-gene mapping, so rows for the same gene add into one value.
				String ensg = enst2ensg.get(id);
				LocatedGene gene = db.getGeneByID(id);
				if (gene == null) {
					System.err.println(gene);
					continue;
				}
				// Transcripts shorter than 200 exonic bases are ignored entirely, including when
				// choosing the representative.
				if (gene.getExonicLength() < minLen) continue;
				String posStr = row[6];
				double coverage = row[8].equals("-") ? Double.NaN : Double.parseDouble(row[8]);
				String status = row[12];
				double fpkm = Double.parseDouble(row[9]);
				// Only OK rows add FPKM, but the gene still joins allIds below. A gene whose rows
				// in one file are all non-OK is therefore missing from that file's map and is
				// dropped later.
				if (status.equals("OK")) {
					CollectionUtil.incCountMapD(fpkmMap[i], ensg, fpkm);
				}
				allIds.add(ensg);
				// Keeps the longest transcript seen in any file as the gene's representative.
				if (!ensg2maxLen.containsKey(ensg) || ensg2maxLen.get(ensg) < gene.getExonicLength()) {
					ensg2maxLen.put(ensg, gene.getExonicLength());
					ensg2gene.put(ensg, gene);
				}
			}
		}
		int outputLines = 0;
		BufferedWriter bw = OutputUtilities.openOutput(outFile);
		bw.write("ID\tBioType\tRepresentative\tPosition\tName\tDescription\tLength\tExons");
		for (int i = 0; i < fpkmMap.length; i++) {
			bw.write("\t"+filenames[i]);
		}
		// With n files there are n-1 ratio columns. The first (file 1 over file 0) is headed just
		// Ratio, and the rest are headed by file name.
		if (fpkmMap.length > 1) {
			bw.write("\tRatio");
		}
		if (fpkmMap.length > 2) {
			for (int i = 2; i < filenames.length; i++) {
				bw.write("\t"+filenames[i]+" Ratio");
			}
		}
		bw.write("\n");
		for (String id : allIds) {
			boolean missing = false, overMin = false;
			// A gene must have a value in every file and exceed 0.5 in at least one; the break on
			// a missing value ends the check early.
			for (int i = 0; i < fpkmMap.length; i++) {
				if (!fpkmMap[i].containsKey(id)) {
					missing = true;
					break;
				}
				if (fpkmMap[i].get(id) > minFPKM) overMin = true;
			}
			if (missing || !overMin) continue;
			LocatedGene gene = ensg2gene.get(id);
			bw.write(id+"\t"+enst2geneBioType.get(id)+"\t"+gene.getIdentifier()+"\t"+gene.getPositionString()+"\t"+gene.getName()+"\t"+gene.getDescription()+"\t"+
					gene.getExonicLength()+"\t"+gene.sizeExons());
			for (int j = 0; j < fpkmMap.length; j++) {
				bw.write("\t"+String.format("%3.4f", fpkmMap[j].get(id)));
			}
			for (int j = 1; j < fpkmMap.length; j++) {
				// Log base 2 of the ratio against file 0, with 0.5 added to both sides so that
				// zero values stay finite.
				bw.write("\t"+String.format("%3.4f", Math.log((fpkmMap[j].get(id) + minFPKM) / (fpkmMap[0].get(id) + minFPKM))/Math.log(2)));
			}
			outputLines++;
			bw.write("\n");
		}
		System.out.println("Finished writing "+outputLines);
		bw.close();
	}


	/**
	 * Counts how many lincRNA sequences contain each start/stop motif within their first 50 bases,
	 * overall and per localization class. Localization comes from column 9 of the combined table:
	 * at least 0.5 is cytoplasmic, below -0.5 is nuclear, and anything else or a missing row is
	 * unclear. Each motif is counted at most once per sequence, because only the first find()
	 * result is tested.
	 */
	public void operate() throws IOException {
		Map<String, String> seqs = TranslationUtilities.loadMapping("rnaloc/hg19.ens62.lincRNA.fa");
		LocatedGeneDb.readBinary("rnaloc/hg19.ens62.bin");
		TranslationUtilities.loadMapping("W:/jdoe/annotations/hg19.ens62.txt", "\t", 2, 1);
		TranslationUtilities.loadMapping("W:/jdoe/annotations/hg19.ens62.txt", "\t", 1, 14);
		String[][] table = OutputUtilities.readStringTable("rnaloc/combined.txt", false);
		Map<String, String[]> id2rnaloc = new HashMap<String, String[]>();
		for (String[] row : table) id2rnaloc.put(row[0], row);
		// Patterns such as ATG(...){0,9}(TAA|TAG|TGA) match a start codon, 0 to 9 further codons,
		// then a stop, i.e. an ORF of at most 10 codons before the stop. The fixed patterns test
		// exactly one or two codons before the stop, or an immediate stop.
		String[] motifs = new String[] {
				"ATG", "CTG", "ATG(...){0,9}(TAA|TAG|TGA)", "CTG(...){0,9}(TAA|TAG|TGA)",
				"ATG...(TAA|TAG|TGA)", "ATG......(TAA|TAG|TGA)",
				"ATG(TAA|TAG|TGA)",
				"CTG...(TAA|TAG|TGA)", "CTG......(TAA|TAG|TGA)",
				"CTG(TAA|TAG|TGA)",
		};
		Pattern[] patterns = new Pattern[motifs.length];
		for (int k = 0; k < motifs.length; k++) patterns[k] = Pattern.compile(motifs[k]);
		Map<String, Integer> counts = new HashMap<String, Integer>();
		Map<String, Integer>[] countsByCompartment = new Map[]{new HashMap<String, Integer>(), new HashMap<String, Integer>(), new HashMap<String, Integer>()};
		int total = 0;
		int[] totalByCompartment = new int[3];
		for (String id : seqs.keySet()) {
			String[] rnaloc = id2rnaloc.get(id);
			// 0 = unclear, 1 = cytoplasmic, 2 = nuclear
			int localization = 0;
			// An empty column 9 or a missing row leaves the sequence as unclear (index 0).
			if (rnaloc != null && !rnaloc[9].equals("")) {
				double cytoNucRatio = Double.parseDouble(rnaloc[9]);
				if (cytoNucRatio >= 0.5) localization = 1;
				else if (cytoNucRatio < -0.5) localization = 2;
			}
			String seq = seqs.get(id);
			// Sequences shorter than 50 bases make substring throw.
			String lead = seq.substring(0,50);
			for (int k = 0; k < motifs.length; k++) {
				Matcher m = patterns[k].matcher(lead);
				if (m.find()) {
					if (k == 2) System.out.println(id);
					CollectionUtil.incCountMap(counts, motifs[k]);
					CollectionUtil.incCountMap(countsByCompartment[localization], motifs[k]);
				}
			}
			total++;
			totalByCompartment[localization]++;
		}
		System.out.println(total+" sequences "+totalByCompartment[0]+" unclear; "+totalByCompartment[1]+" cytoplasmic; "+totalByCompartment[2]+" nuclear");
		for (int k = 0; k < motifs.length; k++) {
			int cytoMotifCount = countsByCompartment[1].containsKey(motifs[k]) ? countsByCompartment[1].get(motifs[k]) : 0;
			int nucMotifCount = countsByCompartment[2].containsKey(motifs[k]) ? countsByCompartment[2].get(motifs[k]) : 0;
			// Percentages divide by each class total, so a class with no sequences gives 0/0,
			// which float division turns into NaN. A motif never found prints null as its count.
			System.out.println(counts.get(motifs[k])+" have "+motifs[k]+" in the first 50 bases "+(100f*cytoMotifCount/totalByCompartment[1])+" cytoplasmic "+
					(100f*nucMotifCount/totalByCompartment[2])+" nuclear");
		}
	}


	public void countSitesInLincs() throws IOException {
		LocatedGeneDb genes = LocatedGeneDb.readBinary("rnaloc/mm9.combinedDB2.bin");
		countSitesInLincs(genes, "rnaloc/mm9.combinedDB2.fa", "rnaloc/mm9.combinedDB2.targetSites.txt");
	}

	/**
	 * Counts non-overlapping seed-site matches for five miRNAs in each FASTA sequence: over the
	 * whole transcript and, for coding genes, inside the 3'UTR beyond its first 20 bases. The gene
	 * id is rebuilt from the header's first word, taking its fifth underscore token onward (e.g.
	 * a_b_c_d_G_1 gives G_1), and looked up with anything after '/' or '|' removed. The position
	 * column is the text after '=' in the header's second word. Relative match positions are
	 * collected per miRNA and written as distributions after the table.
	 */
	public void countSitesInLincs(LocatedGeneDb genes, String faFile, String outFile) throws IOException {
		String[] names = new String[] {"mir1", "mir155", "mir124", "mir106", "let7"};
		// Each entry is two 7-base alternatives joined by '|', giving one regex per miRNA in the
		// order of names.
		String[] sites = new String[]{"ACATTCC|CATTCCA", "AGCATTA|GCATTAA", "TGCCTTA|GTGCCTT", "GCACTTA|AGCACTT", "TACCTCA|CTACCTC"};
		Pattern[] pats = new Pattern[sites.length];
		for (int k = 0; k < pats.length; k++) pats[k] = Pattern.compile(sites[k]);
		BufferedWriter bw = OutputUtilities.openOutput(outFile);
		BasicSequenceContainer seqs = new BasicSequenceContainer();
		seqs.readSequences(faFile, OutputUtilities.CompressionType.UNCOMPRESSED);
		bw.write("ID\tPosition\tLength\t3'UTR length");
		for (int k = 0; k < names.length; k++) {
			bw.write("\t"+names[k]);
		}
		for (int k = 0; k < names.length; k++) {
			bw.write("\t"+names[k]+" 3'UTR");
		}
		bw.write("\n");
		
		// Per-miRNA lists of match position divided by sequence length, and of position within the
		// 3'UTR divided by 3'UTR length.
		AbstractList<Float>[] relPos = new AbstractList[pats.length];
		AbstractList<Float>[] relUTR3Pos = new AbstractList[pats.length];
		for (int k = 0; k < pats.length; k++) {
			relPos[k] = new ArrayList<Float>();
			relUTR3Pos[k] = new ArrayList<Float>();
		}
		int[] sumSites = new int[pats.length];
		for (String header : seqs.getAllHeaders()) {
			String[] toks = header.split(" ")[0].split("_");
			String id = toks[4];
			for (int k = 5; k < toks.length; k++) {
				id += "_"+toks[k];
			}
			LocatedGene gene = genes.getGeneByID(id.split("[/|]")[0]);
			if (gene == null) continue;
			String pos = header.split(" ")[1].split("=")[1];
			String seq = seqs.getSequence(header).iterator().next().getSeq();
			// Mature offset of the first 3'UTR base. For '+' genes it is the exonic length from
			// transcript start to CDS end; for '-' genes, from CDS start to transcript end. E.g. a
			// '+' gene with a 100-base 5'UTR and a 300-base CDS gives 400. Non-coding genes keep
			// 0, which turns off the 3'UTR counts below.
			int utr3start = 0;
			if (gene.getCdsStart() != gene.getCdsEnd()) {
				if (gene.getOrientation() == '+') {
					utr3start = (int)gene.getExonicLength(gene.getStart(), gene.getCdsEnd());
				} else {
					utr3start = (int)gene.getExonicLength(gene.getCdsStart(), gene.getEnd());
				}
			}
			// A length mismatch between annotation and sequence is only reported; counting still
			// proceeds on the sequence as given.
			if (gene.getExonicLength() != seq.length()) {
				System.err.println(gene.getExonicLength()+"\t"+seq.length());
			}
			int[] matches = new int[pats.length];
			int[] utr3matches = new int[pats.length];
			for (int k = 0; k < matches.length; k++) {
				Matcher match = pats[k].matcher(seq);
				boolean find = match.find();
				while (find) {
					int matchPos = match.start();
					matches[k]++;
					sumSites[k]++;
					relPos[k].add((float)matchPos/seq.length());
					// A match counts as 3'UTR only if it starts more than 20 bases past the UTR
					// start. Its relative position is measured from that 20-base offset but
					// divided by the full 3'UTR length.
					if (utr3start > 0 && matchPos > utr3start+20) {
						utr3matches[k]++;
						relUTR3Pos[k].add((float)(matchPos-utr3start-20)/(seq.length() - utr3start));
					}
					// The search restarts just after the matched text, so matches of the same
					// pattern never overlap; e.g. a 7-base match at 10 resumes the search at 17.
					find = match.find(matchPos+match.group().length());
				}
			}
			// The 3'UTR length column is the whole sequence length for non-coding genes, because
			// utr3start stays 0.
			bw.write(id+"\t"+pos+"\t"+seq.length()+"\t"+(seq.length()-utr3start));
			for (int k = 0; k < pats.length; k++) {
				bw.write("\t"+matches[k]);
			}
			for (int k = 0; k < pats.length; k++) {
				bw.write("\t"+utr3matches[k]);
			}
			bw.write("\n");
		}
		bw.close();
		// Raw casts let the arrays of lists pass as one list of lists to writeDistribs.
		OutputUtilities.writeDistribs((AbstractList)Arrays.asList(relPos), "rnaloc/posDistribs.txt");
		OutputUtilities.writeDistribs((AbstractList)Arrays.asList(relUTR3Pos), "rnaloc/posDistribs.3utr.txt");
	}

	/**
	 * Runs the analysis with the same miRNA name in both slots, so both output files describe
	 * mir155.
	 */
	public void analyzeSiteDependentRepression() throws IOException {
		analyzeSiteDependentRepression("rnaloc/3t3_mir155_htseq.txt", "rnaloc/mm9.3t3.mir155", "rnaloc/mm9.combinedDB2.bin", "rnaloc/mm9.combinedDB2.targetSites.txt", "mir155", "mir155");
	}

	/**
	 * Relates miRNA transfection fold changes to seed sites per transcript category. Each
	 * expression row holds a category, a bracketed id list, a position and three levels (mock,
	 * first miRNA, second miRNA). Its transcripts are joined to the site table from
	 * countSitesInLincs and averaged for exon count and lengths, and rows with a mock level under
	 * 0.1 are dropped. Log2 fold changes use a 0.05 pseudocount, and site counts are the maximum
	 * over the row's transcripts. Each row goes to one output file per miRNA and to target or
	 * non-target lists that are compared per category at the end.
	 */
	public void analyzeSiteDependentRepression(String expFile, String outFile, String dbFile, String targetFile, String mir1, String mir2) throws IOException {

		LocatedGeneDb genes = LocatedGeneDb.readBinary(dbFile);
		
		String[][] expTable = OutputUtilities.readStringTable(expFile,false);
		Map<String,String> id2manual = new HashMap<String,String>();
		// Manual annotation rows: column 0 is a quoted, comma-separated id list, and each id is
		// mapped to column 1.
		for (String[] line : OutputUtilities.readStringTable("W:/labuser/annotations/hg19.manual.txt",false)) {
			for (String id : line[0].replace("\"", "").split(", "))
				id2manual.put(id, line[1]);
		}
		Map<String,Double> gene2locRatio = new HashMap<String,Double>();
		// Localization ratios are keyed by column 0; the lookup below uses the full bracketed id
		// string from the expression table as the key.
		for (String[] line : OutputUtilities.readStringTable("rnaloc/Helas3.combinedCounts.txt",true)) {
			gene2locRatio.put(line[0], Double.parseDouble(line[9]));
		}
		
		float minFPKM = 0.1F;
		float pseudo = 0.05F;
		String[][] siteTable = OutputUtilities.readStringTable(targetFile,true);
		BufferedWriter bwMir1 = OutputUtilities.openOutput(outFile+"."+mir1+".txt");
		BufferedWriter bwMir155 = OutputUtilities.openOutput(outFile+"."+mir2+".txt");
		bwMir1.write("Category\tID\tManual\tLocation\tExons\tLength\tUTR3Length\tLocalization\tUTRsites\tAllsites\tMock level\tMir level\tRepression\n");
		bwMir155.write("Category\tID\tManual\tLocation\tExons\tLength\tUTR3Length\tLocalization\tUTRsites\tAllsites\tMock level\tMir level\tRepression\n");
	
		// The header is taken from getLatestTableHeader right after the site table is read, so no
		// other table read may come between them, or every site column would shift.
		List<String> siteHeaders = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		Map<String, String[]> id2siteRow = new HashMap<String, String[]>();
		// Site rows are keyed by id with any '/' or '|' suffix removed, matching how
		// countSitesInLincs wrote its ids.
		for (String[] row : siteTable)
			id2siteRow.put(row[0].split("[/|]")[0],row);
		int totalGenes = 0;
		int expressedGenes = 0;
		int expressedAbove1Genes = 0;
		// Category labels map to three groups: coding is 0, the listed non-coding labels are
		// pooled as 1, and the last label is 2. Labels outside the map still count toward the
		// totals but are not written.
		Map<String,Integer> cat2ind = new HashMap<String,Integer>();
		cat2ind.put("[EnsCode]", 0);
		cat2ind.put("[Linc]", 1);
		cat2ind.put("[EnsSingle]", 1);
		cat2ind.put("[RefSingle]", 1);
		cat2ind.put("[RefMultiple]", 1);
		cat2ind.put("[TUCP]", 2);

        Map<String,float[]> cat2stats = new HashMap<String,float[]>();
        for (String cat : cat2ind.keySet())
                cat2stats.put(cat, new float[10]);
        
        List<Float>[] allTargetRepression = new ArrayList[cat2ind.size()];
        List<Float>[] allNonTargetRepression = new ArrayList[cat2ind.size()];
        List<Float>[] mir1TargetRepression = new ArrayList[cat2ind.size()];
        List<Float>[] mir1NonTargetRepression = new ArrayList[cat2ind.size()];
        List<Float>[] mir155TargetRepression = new ArrayList[cat2ind.size()];
        List<Float>[] mir155NonTargetRepression = new ArrayList[cat2ind.size()];
        for (int k=0; k<cat2ind.size(); k++) {
                mir1TargetRepression[k] = new ArrayList<Float>();
                mir1NonTargetRepression[k] = new ArrayList<Float>();
                mir155TargetRepression[k] = new ArrayList<Float>();
                mir155NonTargetRepression[k] = new ArrayList<Float>();
                allTargetRepression[k] = new ArrayList<Float>();
                allNonTargetRepression[k] = new ArrayList<Float>();
        }

		for (String[] row : expTable) {
			String cat = row[0];

			Set<String> ids = new HashSet<String>();
			// Strips the surrounding brackets, splits on ", " and keeps the first word of each
			// entry; e.g. "[T1 a, T2 b]" gives T1 and T2.
			for (String name : row[1].substring(1,row[1].length()-1).split(", ")) {
				ids.add(name.split(" ")[0]);
			}
			
			List<String[]> siteRows = new ArrayList<String[]>();
			Set<String> manual = new TreeSet<String>();
			float sumExons = 0, sumLength = 0, sumUTRLength = 0;
			for (String id : ids) {
				if (id.equals("ENST00000397334"))
						id = id;
				LocatedGene gene = genes.getGeneByID(id);
				// Transcripts missing from the database or from the site table are ignored; if
				// none remain, the whole row is skipped before any counter moves.
				if (gene == null)
					continue;
				if (! id2siteRow.containsKey(id))
					continue;
				
				sumExons += gene.sizeExons();
				sumLength += gene.getExonicLength();
				sumUTRLength += gene.get3UTRExonicLength();
				if (id2manual.containsKey(id))
					manual.add(id2manual.get(id));
				siteRows.add(id2siteRow.get(id));
			}
			if (siteRows.isEmpty())
				continue;
			
			// Averages divide by the number of matched transcripts, which is at least 1 here.
			float avExons = sumExons/siteRows.size();
			float avLength = sumLength/siteRows.size();
			float avUTRLength = sumUTRLength/siteRows.size();

			totalGenes++;
			if (cat2ind.containsKey(cat))
				cat2stats.get(cat)[0]++;
			// Columns 3, 4 and 5 hold the mock, first-miRNA and second-miRNA levels.
			float[] exp = new float[] {Float.parseFloat(row[3]),Float.parseFloat(row[4]),Float.parseFloat(row[5])};
			expressedGenes++;
			if (cat2ind.containsKey(cat))
				cat2stats.get(cat)[1]++;
			// Rows with a mock level below 0.1 are excluded from everything after this point.
			if (exp[0]<minFPKM)
				continue;
			expressedAbove1Genes++;
			if (cat2ind.containsKey(cat))
				cat2stats.get(cat)[2]++;
			// log2 fold change of each miRNA sample over mock, with a pseudocount
			double mir1rep = Math.log((exp[1]+pseudo)/(exp[0]+pseudo))/Math.log(2);
			double mir155rep = Math.log((exp[2]+pseudo)/(exp[0]+pseudo))/Math.log(2);

			int mir13UTRSites = 0;
			int mir1553UTRSites = 0;
			int mir1AllSites = 0;
			int mir155AllSites = 0;
			// Looked up by the raw bracketed id string; a miss leaves the localization cell empty.
			String locRatioStr = gene2locRatio.containsKey(row[1]) ? String.valueOf(gene2locRatio.get(row[1])) : "";
			
			if (!cat2ind.containsKey(cat))
				continue;
			// coding genes take their UTR sites from the 3'UTR columns, other genes count sites over the whole transcript
			if (cat.equals("[EnsCode]")) {
				for (String[] siteRow : siteRows) {
					// Column positions come from the site table header: the name plus " 3'UTR" for
					// the UTR count, and the bare name for the whole-transcript count.
					mir1553UTRSites = Math.max(mir1553UTRSites, Integer.parseInt(siteRow[siteHeaders.indexOf(mir2+" 3'UTR")]));
					mir13UTRSites = Math.max(mir13UTRSites, Integer.parseInt(siteRow[siteHeaders.indexOf(mir1+" 3'UTR")]));
					mir155AllSites = Math.max(mir155AllSites, Integer.parseInt(siteRow[siteHeaders.indexOf(mir2)]));
					mir1AllSites = Math.max(mir1AllSites, Integer.parseInt(siteRow[siteHeaders.indexOf(mir1)]));
				}
			}
			else {
				for (String[] siteRow : siteRows) {
					// For non-coding rows the UTR slot is filled from the whole-transcript column,
					// so the UTR and all-site counts are equal.
					mir1553UTRSites = Math.max(mir1553UTRSites, Integer.parseInt(siteRow[siteHeaders.indexOf(mir2)]));
					mir13UTRSites = Math.max(mir13UTRSites, Integer.parseInt(siteRow[siteHeaders.indexOf(mir1)]));
					mir155AllSites = Math.max(mir155AllSites, Integer.parseInt(siteRow[siteHeaders.indexOf(mir2)]));
					mir1AllSites = Math.max(mir1AllSites, Integer.parseInt(siteRow[siteHeaders.indexOf(mir1)]));			
				}
			}

			bwMir1.write(cat+"\t"+row[1]+"\t"+manual.toString()+"\t"+row[2]+"\t"+avExons+"\t"+avLength+"\t"+avUTRLength+"\t"+locRatioStr+"\t"+mir13UTRSites+"\t"+mir1AllSites+"\t"+exp[0]+"\t"+exp[1]+"\t"+mir1rep+"\n");
			// A row is a target when it has at least one site; target and non-target values are
			// also pooled into the all-miRNA lists.
			if (mir13UTRSites>0) {
				mir1TargetRepression[cat2ind.get(cat)].add((float) mir1rep);
				allTargetRepression[cat2ind.get(cat)].add((float) mir1rep);
			}
			else {
				mir1NonTargetRepression[cat2ind.get(cat)].add((float) mir1rep);
				allNonTargetRepression[cat2ind.get(cat)].add((float) mir1rep);
			}

			bwMir155.write(cat+"\t"+row[1]+"\t"+manual.toString()+"\t"+row[2]+"\t"+avExons+"\t"+avLength+"\t"+avUTRLength+"\t"+locRatioStr+"\t"+mir1553UTRSites+"\t"+mir155AllSites+"\t"+exp[0]+"\t"+exp[2]+"\t"+mir155rep+"\n");
			if (mir1553UTRSites>0) {
				mir155TargetRepression[cat2ind.get(cat)].add((float) mir155rep);
				allTargetRepression[cat2ind.get(cat)].add((float) mir155rep);
			}
			else {
				mir155NonTargetRepression[cat2ind.get(cat)].add((float) mir155rep);
				allNonTargetRepression[cat2ind.get(cat)].add((float) mir155rep);
			}
			
		}
		// The summary prints only three of the labels; counts for the other labels are kept but
		// not shown.
		System.out.println("Total genes"+"\t"+totalGenes+"\t"+cat2stats.get("[EnsCode]")[0]+"\t"+cat2stats.get("[Linc]")[0]+"\t"+cat2stats.get("[TUCP]")[0]);
		System.out.println("Expressed genes"+"\t"+expressedGenes+"\t"+cat2stats.get("[EnsCode]")[1]+"\t"+cat2stats.get("[Linc]")[1]+"\t"+cat2stats.get("[TUCP]")[1]);
		System.out.println("FPKM>1 genes"+"\t"+expressedAbove1Genes+"\t"+cat2stats.get("[EnsCode]")[2]+"\t"+cat2stats.get("[Linc]")[2]+"\t"+cat2stats.get("[TUCP]")[2]);
		System.out.println("Category\tmir-1 targets\tmir-1 non-targets\tmir-1 target repression\tmir-1 non-target repression\tmir-1 wilcoxon\tmir-155 targets\tmir-155 nontargets\tmir-155 target repression\tmir-155 non-target repression\tmir-155 wilcoxons");
		for (String cat : cat2ind.keySet()) {
			// Groups without any mir1 target are skipped. The Wilcoxon comparisons are target
			// against non-target within one group.
			if (mir1TargetRepression[cat2ind.get(cat)].size()==0)
				continue;
			System.out.println(cat+"\t"+mir1TargetRepression[cat2ind.get(cat)].size()+"\t"+mir1NonTargetRepression[cat2ind.get(cat)].size()+"\t"+ListCalc.average(mir1TargetRepression[cat2ind.get(cat)])+"\t"+ListCalc.average(mir1NonTargetRepression[cat2ind.get(cat)])+"\t"+ReannotateLincs.computeWilcoxon(ListCalc.getFloatArr(mir1TargetRepression[cat2ind.get(cat)]), ListCalc.getFloatArr(mir1NonTargetRepression[cat2ind.get(cat)]))+"\t"+mir155TargetRepression[cat2ind.get(cat)].size()+"\t"+mir155NonTargetRepression[cat2ind.get(cat)].size()+"\t"+ListCalc.average(mir155TargetRepression[cat2ind.get(cat)])+"\t"+ListCalc.average(mir155NonTargetRepression[cat2ind.get(cat)])+"\t"+ReannotateLincs.computeWilcoxon(ListCalc.getFloatArr(mir155TargetRepression[cat2ind.get(cat)]), ListCalc.getFloatArr(mir155NonTargetRepression[cat2ind.get(cat)]))+"\t"+ListCalc.average(allTargetRepression[cat2ind.get(cat)])+"\t"+ListCalc.average(allNonTargetRepression[cat2ind.get(cat)])+"\t"+ReannotateLincs.computeWilcoxon(ListCalc.getFloatArr(allTargetRepression[cat2ind.get(cat)]), ListCalc.getFloatArr(allNonTargetRepression[cat2ind.get(cat)])));
		}
		bwMir1.close();
		bwMir155.close();
		
	}
	
	
	/**
	 * Turns each header of a crosslink-site FASTA into a 31-base locus centred on the reported
	 * position and writes the loci as BED. The part after "T2C_position=" starts with chromosome
	 * plus strand, then a position: e.g. "chr1+:1000" gives chromosome chr1, strand '+' and bounds
	 * 985 to 1015. The id is the fourth '/'- or '|'-separated field of the part before.
	 */
	public void extractBetelSites() throws IOException {
		
		BasicSequenceContainer seqs = new BasicSequenceContainer();
		seqs.readSequences("W:/labuser/CLIP/clipdata/hESC_CCRs_30_extended.fasta",OutputUtilities.CompressionType.UNCOMPRESSED);
		LocatedGeneDb ccrs = new LocatedGeneDb(TaxonomyUniverse.getHuman());
		for (String header : seqs.getAllHeaders()) {
			String[] toks = header.split("T2C_position=");
			String[] toks2 = toks[1].split("[/|]");
			String chrPlus = toks2[0].split(":")[0];
			long mutPos = Long.parseLong(toks2[0].split(":")[1]);
			String id = toks[0].split("[/|]")[3];
			// The strand is the last character of the chromosome token, and CDS bounds are 0, so
			// every locus is non-coding.
			ccrs.addGene(chrPlus.substring(0, chrPlus.length()-1), id, mutPos-15, mutPos+15, chrPlus.charAt(chrPlus.length()-1) , id, toks2[1], 0, 0);
		}
		LincUtils.writeBEDFile(ccrs, "W:/ucsctracks/hg18.hESCs.CCRs.bed", "");
		
	}
	
	/**
	 * Builds an expression matrix for lincRNA transcripts from a table whose first 9 columns are
	 * annotations and whose remaining columns come in groups of four per sample. A row is kept
	 * when any of its '/'- or '|'-separated ids names a transcript in geneDB whose prefix before
	 * the last underscore is a linc id, and when its largest usable value is at least 1. Values
	 * whose status column is not OK stay NaN. The last transcript found supplies the description,
	 * length and position.
	 */
	public static void analyzeCuffDiffExpMat(LocatedGeneDb geneDB, LocatedGeneDb lincs, String filename, String[] headers) throws IOException {
				
		BufferedWriter bw = OutputUtilities.openOutput(filename+".expMat.txt");
		bw.write("ID\tSymbol\tDescription\tLength\tPosition");
		for (String header : headers)
			bw.write("\t"+header);
		bw.write("\tSamples with expression");
		bw.write("\n");
		int minMaxExp = 1;
		for (String[] row : OutputUtilities.readStringTable(filename,true)) {
			LocatedGene gene = null;
			Set<String> names = new TreeSet<String>();
			Set<String> ids = new TreeSet<String>();
			for (String id : row[0].split("[/|]")) {
				Set<LocatedGene> trans = geneDB.getGenesByName(id);
				if (trans == null || trans.isEmpty())
					continue;
				// An id without an underscore makes lastIndexOf return -1, and substring then
				// throws.
				String name = id.substring(0,id.lastIndexOf('_'));
				if (lincs.getGeneByID(name)==null)
					continue;
				gene = trans.iterator().next();
				names.add(gene.getName());
				ids.add(gene.getIdentifier());
			}
			if (gene==null)
				continue;
			// the first 9 columns are annotations, then each sample takes 4 columns with the value first and the status last
			int cols = (row.length-9)/4;
			// Filled with NaN so that samples whose status is not OK are written as NaN.
			float[] prof = new float[cols];
			Arrays.fill(prof,Float.NaN);
			int count = 0;
			int usefulVals = 0;
			// k steps through value columns 9, 13, 17 and so on, and each status sits three
			// columns after its value. E.g. 17 columns give (17-9)/4 = 2 samples.
			for (int k=9; k<row.length; k+=4)  {
				if (row[k+3].equals("OK")) {
					prof[count] = Float.parseFloat(row[k]);
					usefulVals++;
				}
				count++;
			}
			float maxExp = VecCalc.getMax(prof);
			if (maxExp<minMaxExp)
				continue;
			// Set toString with the surrounding brackets removed gives a comma-separated id list.
			bw.write(ids.toString().substring(1,ids.toString().length()-1)+"\t"+names.toString()+"\t"+gene.getDescription()+"\t"+gene.getExonicLength()+"\t"+gene.getPositionString());
			for (int k=0; k<cols; k++) 
				bw.write("\t"+prof[k]);
			// The last column counts samples with an OK status.
			bw.write("\t"+usefulVals);
			bw.write("\n");
		}

		bw.close();

	}
	
	/**
	 * Builds a matrix with one column per file from gzip two-column count files (id, count). A new
	 * id gets a fresh zero row; a known id has its stored row fetched and this file's column set,
	 * so an id missing from some file keeps 0 there. Rows follow the order of first appearance.
	 */
	public ExtendedDataMatrix loadCountFiles(String[] filenames) throws IOException {
		
		ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		expData.setConditionTitles(filenames);
		for (int k=0; k<filenames.length; k++) {
			System.out.println(filenames[k]);
			for (String[] row : OutputUtilities.readStringTable(filenames[k],false, OutputUtilities.CompressionType.GZIP)) {
				float[] prof = null;
				if (!expData.getProbeIds().contains(row[0])) {
					prof = new float[filenames.length];
					expData.addRow(row[0],row[0], prof);
				}
				else
					prof = expData.getDataRow(expData.getProbeIndex(row[0]));
					
				prof[k] = Float.parseFloat(row[1]);
			}		
		}

		return expData;
	}
	
	public void analyzeCuffDiff() throws IOException {
		throw new Error("Unresolved compilation problems: \n\tpauliDB cannot be resolved to a variable\n\tlincs cannot be resolved to a variable\n");
	}

	/**
	 * For each probe with at least 50 reads in total, writes its counts, three ratios of column
	 * pairs (3 over 0, 4 over 1, 5 over 2) and the largest seed-match count among its lincRNA
	 * sequences. A ratio is written only when the pair sums to at least 30, and it adds 0.5 to
	 * both sides; e.g. 10 and 20 give (0.5+20)/(0.5+10) = 1.95. Profiles must have at least six
	 * columns.
	 */
	public void analyzeZFDicerData() throws IOException{
		LocatedGeneDb pauliDB = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getZebrafish(), "zf/EmbryonicTranscriptome.bed");
		LocatedGeneDb lincs = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getZebrafish(), "zf/lncRNA_Transcripts.bed");
		ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple("zf/zfRibo/allCounts.txt", expData, true, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
		Set<LocatedGene> trans;
		int j, k;
		int minTotalReads = 50;
		Set<String> strs;
		Collection<BasicSequence> mySeqs;
		BasicSequenceContainer seqs = new BasicSequenceContainer();
		seqs.readSequences("zf/zfRibo/lncRNAs.fa", OutputUtilities.CompressionType.UNCOMPRESSED);

		BasicSequenceContainer reSeqs = new BasicSequenceContainer();
		String s, id;
		for(String header:seqs.getAllHeaders()){
			s = header.split(" ")[0];
			// Sequences are renamed to the fifth and sixth underscore tokens of the header's first
			// word, so they can be looked up by the prefix of a probe id.
			id =  s.split("_")[4] + "_" + s.split("_")[5];
			reSeqs.addSequence(new BasicSequence(id, seqs.getSequence(header).iterator().next().getSeq()));
		}
		BufferedWriter bwLincs = OutputUtilities.openOutput("zf/zfRibo/mzData.txt");
		for(k = 0; k < expData.sizeProbes(); k++){
			float[] prof = expData.getDataRow(k);
			if(VecCalc.sum(prof) < minTotalReads) continue;
			LocatedGene gene = null;
			String name;
			Set<String> names = new TreeSet<String>();
			Set<String> ids = new TreeSet<String>();
			strs = new HashSet<String>();
			for(String id2:expData.getProbeId(k).split("[/|]")){
				// Only ids containing "Zv9" are considered. Each must name a transcript in the
				// transcriptome database, its prefix before the last underscore must be a linc id,
				// and that prefix must have a renamed sequence.
				if(id2.indexOf("Zv9") == -1) continue;
				trans = pauliDB.getGenesByName(id2);
				if(trans == null || trans.isEmpty()) continue;
				name = id2.substring(0, id2.lastIndexOf('_'));
				if(lincs.getGeneByID(name) == null) continue;
				mySeqs = reSeqs.getSequence(name);
				if(mySeqs == null || mySeqs.isEmpty()) continue;
				strs.add(mySeqs.iterator().next().getSeq());
				gene = trans.iterator().next();
				names.add(gene.getName());
				ids.add(gene.getIdentifier());
			}
			// maximal number of miR-430 seed matches over the matched sequences
			int mir430 = 0;
			for(String str:strs){
				// Keeps the largest count over the matched sequences, so several sequences of one
				// probe do not add up.
				mir430 = Math.max(mir430, LincUtils.countInstances(str, Pattern.compile("GCACTTA|AGCACTT"), false));			
			}
			bwLincs.write(expData.getProbeId(k));
			for(j = 0; j < prof.length; j++) bwLincs.write("\t" + prof[j]);
			if(prof[0] + prof[3] >= 30)
				bwLincs.write("\t" + (0.5 + prof[3])/(0.5 + prof[0]));
			else bwLincs.write("\t");
			if(prof[1] + prof[4] >= 30)
				bwLincs.write("\t" + (0.5 + prof[4])/(0.5 + prof[1]));
			else bwLincs.write("\t");
			if(prof[2] + prof[5] >= 30)
				bwLincs.write("\t" + (0.5 + prof[5])/(0.5 + prof[2]));
			else bwLincs.write("\t");
			bwLincs.write("\t" + mir430);
			bwLincs.write("\n");
		}
		bwLincs.close();		
	}
	
	public void analyzeLongCodingExons() throws IOException{
		throw new Error("Unresolved compilation problem: \n\tThe method initDatasets(boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean) in the type AnalyzeDevelopmentalTFs is not applicable for the arguments (boolean, boolean, boolean, boolean, boolean, boolean)\n");
	}
	
	/**
	 * Prints genes that have a coding transcript with an exon of at least 3000 bases whose coding
	 * part is also at least 3000 bases. Only multi-exon coding transcripts are considered, both
	 * for the sorted background list of CDS lengths and for the search. The last column is 1 + n -
	 * i, where i is the index binarySearch returns for the chosen transcript's CDS length in that
	 * list; e.g. with 10 lengths and i = 9 it prints 2.
	 */
	public void analyzeLongCodingExons(Map<Integer, SpeciesData> speciesData, Species spec1) throws IOException{
		int minSize = 3000;
		LocatedGeneDb db1 = speciesData.get(spec1.getTaxaID()).genes;
		ArrayList<Long> orfSizes = new ArrayList<Long>();
		for(String ensg:speciesData.get(spec1.getTaxaID()).ensg2enst.keySet()){
			for(String enst:speciesData.get(spec1.getTaxaID()).ensg2enst.get(ensg)){
				LocatedGene gene = db1.getGeneByID(enst);
				if(gene == null || gene.getCdsEnd() == gene.getCdsStart() || gene.sizeExons() < 2) continue;
				orfSizes.add(gene.getCDSExonicLength());
			}
		}
		Collections.sort(orfSizes);
	
		// maxGene ends as the last qualifying transcript seen, while maxSize is the largest coding
		// overlap over all qualifying transcripts of the gene, so the two can come from different
		// transcripts.
		for(String ensg:speciesData.get(spec1.getTaxaID()).ensg2enst.keySet()){
			LocatedGene maxGene = null;
			boolean hasLongExon = false;
			long maxSize = 0;
			for(String enst:speciesData.get(spec1.getTaxaID()).ensg2enst.get(ensg)){
				LocatedGene gene = db1.getGeneByID(enst);
				if(gene == null || gene.getCdsEnd() == gene.getCdsStart() || gene.sizeExons() < 2) continue;
				long myLength;
				for(long[] exon:gene.getExons()){
					// Coding overlap of this single exon, computed by wrapping it as a one-element
					// list.
					myLength = gene.getCDSExonOverlapWithExons(new ArrayList<long[]>(Arrays.asList(exon)));
					if(exon[1] - exon[0] >= minSize && myLength >= minSize){
						maxGene = gene;
						hasLongExon = true;
						maxSize = Math.max(myLength, maxSize);
					}
				}
			}
			if(hasLongExon){
				// The protein length column is the CDS length divided by 3 with integer division.
				System.out.println(ensg + "\t" + maxGene.getIdentifier() + "\t" + maxGene.getName() + "\t" + maxSize + "\t" + maxGene.sizeExons() +
						"\t" + (maxGene.getCDSExonicLength()/3) + "\t" + 
				(1 + orfSizes.size() - Collections.binarySearch(orfSizes, maxGene.getCDSExonicLength())));
			}
		}
	}
	
	public void analyzeORFConservation() throws IOException{
		throw new Error("Unresolved compilation problem: \n\tThe method readFromMAF(String, OutputUtilities.CompressionType, String, Set<String>) in the type AlignmentBlocks is not applicable for the arguments (String, OutputUtilities.CompressionType, String)\n");
	}
	
	/**
	 * Returns len dash characters; a zero or negative len gives an empty string.
	 */
	protected String repeatGaps(int len){
		StringBuilder sb = new StringBuilder();
		for(int i=0;i<len;i++) sb.append('-');
		return sb.toString();
	}
	
	/**
	 * Opens strand-split tracks for six mouse samples and returns them keyed by sample name. Each
	 * value is {RNA-Seq pair, RPF pair}, and each pair is {plus strand, minus strand}, the layout
	 * that computeRPFOccupancies indexes as [1] for footprints and [0] for RNA-Seq. Two of the
	 * samples share the same RNA-Seq reader objects.
	 */
	protected SortedMap<String, BBFileReader[][]> loadMouseReaders() throws IOException {
		BBFileReader mebRPFs[] = new BBFileReader[]{new BBFileReader("/home/labs/examplelab/shared/ucsctracks/mesc/mEB.5plus.bw"), 
				new BBFileReader("/home/labs/examplelab/shared/ucsctracks/mesc/mEB.5minus.bw")};
		BBFileReader mebRNASeqs[] = new BBFileReader[]{new BBFileReader("/home/labs/examplelab/shared/ucsctracks/mesc/mEB_mRNA.5plus.bw"), 
				new BBFileReader("/home/labs/examplelab/shared/ucsctracks/mesc/mEB_mRNA.5minus.bw")};
				
		BBFileReader mescCyhRPFs[] = new BBFileReader[]{new BBFileReader("/home/labs/examplelab/shared/ucsctracks/mesc/mESC_CYH.5plus.bw"), 
				new BBFileReader("/home/labs/examplelab/shared/ucsctracks/mesc/mESC_CYH.5minus.bw")};
		BBFileReader mescNoneRPFs[] = new BBFileReader[]{new BBFileReader("/home/labs/examplelab/shared/ucsctracks/mesc/mESC_None.5plus.bw"), 
				new BBFileReader("/home/labs/examplelab/shared/ucsctracks/mesc/mESC_None.5minus.bw")};
		BBFileReader mescRNASeqs[] = new BBFileReader[]{new BBFileReader("/home/labs/examplelab/shared/ucsctracks/mesc/mESC_mRNA.5plus.bw"), 
				new BBFileReader("/home/labs/examplelab/shared/ucsctracks/mesc/mESC_mRNA.5minus.bw")};

		BBFileReader nolifRPFs[] = new BBFileReader[]{new BBFileReader("/home/labs/examplelab/shared/ucsctracks/mesc/mESC_NoLIF.5plus.bw"), 
				new BBFileReader("/home/labs/examplelab/shared/ucsctracks/mesc/mESC_NoLIF.5minus.bw")};
		BBFileReader nolifRNASeqs[] = new BBFileReader[]{new BBFileReader("/home/labs/examplelab/shared/ucsctracks/mesc/mESC_mRNA_NoLIF.5plus.bw"), 
				new BBFileReader("/home/labs/examplelab/shared/ucsctracks/mesc/mESC_mRNA_NoLIF.5minus.bw")};

		BBFileReader torRPFs[] = new BBFileReader[]{new BBFileReader("/home/labs/examplelab/shared/ucsctracks/mm9/RPF_control.sorted.plus.bw"), 
			new BBFileReader("/home/labs/examplelab/shared/ucsctracks/mm9/RPF_control.sorted.minus.bw")};
		BBFileReader torRNASeqs[] = new BBFileReader[]{new BBFileReader("/home/labs/examplelab/shared/ucsctracks/mm9/RNASeq_control.sorted.plus.bw"), 
			new BBFileReader("/home/labs/examplelab/shared/ucsctracks/mm9/RNASeq_control.sorted.minus.bw")};

		BBFileReader liverRPFs[] = new BBFileReader[]{new BBFileReader("/home/labs/examplelab/shared/ucsctracks/mm9/MouseLiverRPF.plus.bw"), 
			new BBFileReader("/home/labs/examplelab/shared/ucsctracks/mm9/MouseLiverRPF.minus.bw")};
		BBFileReader liverRNASeqs[] = new BBFileReader[]{new BBFileReader("/home/labs/examplelab/shared/ucsctracks/mm9/LiverRNASeq.plus.bw"), 
			new BBFileReader("/home/labs/examplelab/shared/ucsctracks/mm9/LiverRNASeq.minus.bw")};

		// The TreeMap keeps samples in name order, which fixes the order of the per-sample column
		// groups in every table written from this map.
		SortedMap<String, BBFileReader[][]> readers = new TreeMap<String, BBFileReader[][]>();	
		readers.put("mEB", new BBFileReader[][]{mebRNASeqs, mebRPFs});
		readers.put("mESC_CYH", new BBFileReader[][]{mescRNASeqs, mescCyhRPFs});
		readers.put("mESC_NoLIF", new BBFileReader[][]{nolifRNASeqs, nolifRPFs});
		readers.put("mESC_None", new BBFileReader[][]{mescRNASeqs, mescNoneRPFs});
		readers.put("TOR", new BBFileReader[][]{torRNASeqs, torRPFs});
		readers.put("Liver", new BBFileReader[][]{liverRNASeqs, liverRPFs});
		return readers;
	}
	
	/**
	 * Runs analyzeTISU for mouse lincRNAs (non-coding mode, with the manual annotation) and/or for
	 * refseq genes (coding mode, with an empty manual database). Both runs share one repeat map,
	 * one conservation reader and the mouse reader map.
	 */
	public void analyzeMouseTISU(boolean analyzeLincs, boolean analyzeUTRs) throws IOException {
		Map<String, Map<Long, AbstractList<long[]>>> repeats =
				LincUtils.loadBinaryRepeats("mm9.repeats.nosimple.bin");
		BBFileReader phyloPReader =
				new BBFileReader("/home/labs/examplelab/shared/ucsctracks/mm9/mm9.vert.phyloP.30way.bw");
		
		SortedMap<String, BBFileReader[][]> mouseReaders = loadMouseReaders();
		if(analyzeLincs){
			LocatedGeneDb mouseLincs = AnalyzeDevelopmentalTFs.loadMouseLincs();
			
			BasicSequenceContainer lincSeqs = new BasicSequenceContainer();
			lincSeqs.readSequences("/home/labs/examplelab/shared/data/lincComp/mm9.lincs.unmasked.fa.gz", 
					OutputUtilities.CompressionType.GZIP);
			
			analyzeTISU(false, lincSeqs, mouseLincs, IdentifyRNASeqBasedLincRNAs.loadMouseManual(), 
					"mm9.tisuLincs.txt", mouseReaders, new BBFileReader[]{phyloPReader}, repeats);
		}
		if(analyzeUTRs){
			LocatedGeneDb refseqGenes = LocatedGeneDb.generateDb(TaxonomyUniverse.getHuman(), 
					"mm9.refseq_genes.072712.txt");
			
			// Non-coding transcripts are removed before the coding-mode run.
			refseqGenes.removeNonCoding(0);
			
			BasicSequenceContainer geneSeqs = new BasicSequenceContainer();
			geneSeqs.readSequences("mm9.refseq_genes.072712.fa.gz", OutputUtilities.CompressionType.GZIP);
			
			analyzeTISU(true, geneSeqs, refseqGenes, new LocatedGeneDb(TaxonomyUniverse.getMouse()),
					"mm9.tisuUTR5s.txt", mouseReaders, new BBFileReader[]{phyloPReader}, repeats);
		}
	}

	/**
	 * Opens strand-split tracks for zebrafish stages and returns six of them, keyed by stage, in
	 * the same {RNA-Seq pair, RPF pair} layout as loadMouseReaders.
	 */
	public SortedMap<String, BBFileReader[][]> loadZebrafishReaders() throws IOException {
		BBFileReader h4RNASeqs[] = new BBFileReader[]{
		    		   new BBFileReader("/home/labs/examplelab/shared/ucsctracks/dr7/RNASeq_4hr.5plus.bw"), 
		    		   new BBFileReader("/home/labs/examplelab/shared/ucsctracks/dr7/RNASeq_4hr.5minus.bw")};
		BBFileReader h4RPFs[] = new BBFileReader[]{
		    		   new BBFileReader("/home/labs/examplelab/shared/ucsctracks/dr7/RPF_4hr.5plus.bw"), 
		    		   new BBFileReader("/home/labs/examplelab/shared/ucsctracks/dr7/RPF_4hr.5minus.bw")};
		BBFileReader h6RPFs[] = new BBFileReader[]{
		    		   new BBFileReader("/home/labs/examplelab/shared/ucsctracks/dr7/RPF_6hr.5plus.bw"), 
		    		   new BBFileReader("/home/labs/examplelab/shared/ucsctracks/dr7/RPF_6hr.5minus.bw")};
		BBFileReader h6RNASeqs[] = new BBFileReader[]{
		    		   new BBFileReader("/home/labs/examplelab/shared/ucsctracks/dr7/RNASeq_6hr.5plus.bw"), 
		    		   new BBFileReader("/home/labs/examplelab/shared/ucsctracks/dr7/RNASeq_6hr.5minus.bw")};
		
		BBFileReader schier1RPFs[] = new BBFileReader[]{
		    		   new BBFileReader("/home/labs/examplelab/shared/ucsctracks/dr7/GSM1131530_20120724_RPF-Seq_2-4Cell_fwd.bw"), 
		    		   new BBFileReader("/home/labs/examplelab/shared/ucsctracks/dr7/GSM1131530_20120724_RPF-Seq_2-4Cell_rev.bw")};
		BBFileReader schier2RPFs[] = new BBFileReader[]{
		    		   new BBFileReader("/home/labs/examplelab/shared/ucsctracks/dr7/GSM1131531_20120724_RPF-Seq_256Cell_fwd.bw"), 
		    		   new BBFileReader("/home/labs/examplelab/shared/ucsctracks/dr7/GSM1131531_20120724_RPF-Seq_256Cell_rev.bw")};
		BBFileReader schier3RPFs[] = new BBFileReader[]{
		    		   new BBFileReader("/home/labs/examplelab/shared/ucsctracks/dr7/GSM1131532_20120724_RPF-Seq_1KCell_fwd.bw"), 
		    		   new BBFileReader("/home/labs/examplelab/shared/ucsctracks/dr7/GSM1131532_20120724_RPF-Seq_1KCell_rev.bw")};

		BBFileReader schier4RNASeqs[] = new BBFileReader[]{
	    		   new BBFileReader("/home/labs/examplelab/shared/ucsctracks/dr7/Dome_RNASeq.5plus.bw"), 
	    		   new BBFileReader("/home/labs/examplelab/shared/ucsctracks/dr7/Dome_RNASeq.5minus.bw")};
		BBFileReader schier4RPFs[] = new BBFileReader[]{
		    		   new BBFileReader("/home/labs/examplelab/shared/ucsctracks/dr7/GSM1131533_20120724_RPF-Seq_Dome_fwd.bw"), 
		    		   new BBFileReader("/home/labs/examplelab/shared/ucsctracks/dr7/GSM1131533_20120724_RPF-Seq_Dome_rev.bw")};
		BBFileReader schier5RPFs[] = new BBFileReader[]{
		    		   new BBFileReader("/home/labs/examplelab/shared/ucsctracks/dr7/GSM1131534_20120724_RPF-Seq_Shield_fwd.bw"), 
		    		   new BBFileReader("/home/labs/examplelab/shared/ucsctracks/dr7/GSM1131534_20120724_RPF-Seq_Shield_fwd.bw")};
		
		BBFileReader schier6RNASeqs[] = new BBFileReader[]{
	    		   new BBFileReader("/home/labs/examplelab/shared/ucsctracks/dr7/Bud_RNASeq.5plus.bw"), 
	    		   new BBFileReader("/home/labs/examplelab/shared/ucsctracks/dr7/Bud_RNASeq.5minus.bw")};
		BBFileReader schier6RPFs[] = new BBFileReader[]{
		    		   new BBFileReader("/home/labs/examplelab/shared/ucsctracks/dr7/GSM1131535_20120724_RPF-Seq_Bud_fwd.bw"), 
		    		   new BBFileReader("/home/labs/examplelab/shared/ucsctracks/dr7/GSM1131535_20120724_RPF-Seq_Bud_rev.bw")};

		BBFileReader schier7RNASeqs[] = new BBFileReader[]{
	    		   new BBFileReader("/home/labs/examplelab/shared/ucsctracks/dr7/28hpf_RNASeq.5plus.bw"), 
	    		   new BBFileReader("/home/labs/examplelab/shared/ucsctracks/dr7/28hpf_RNASeq.5minus.bw")};
		BBFileReader schier7RPFs[] = new BBFileReader[]{
		    		   new BBFileReader("/home/labs/examplelab/shared/ucsctracks/dr7/GSM1131536_20120724_RPF-Seq_28hpf_fwd.bw"), 
		    		   new BBFileReader("/home/labs/examplelab/shared/ucsctracks/dr7/GSM1131536_20120724_RPF-Seq_28hpf_rev.bw")};

		BBFileReader schier8RNASeqs[] = new BBFileReader[]{
	    		   new BBFileReader("/home/labs/examplelab/shared/ucsctracks/dr7/5dpf_RNASeq.5plus.bw"), 
	    		   new BBFileReader("/home/labs/examplelab/shared/ucsctracks/dr7/5dpf_RNASeq.5minus.bw")};
		BBFileReader schier8RPFs[] = new BBFileReader[]{
		    		   new BBFileReader("/home/labs/examplelab/shared/ucsctracks/dr7/GSM1131537_20120724_RPF-Seq_5dpf_fwd.bw"), 
		    		   new BBFileReader("/home/labs/examplelab/shared/ucsctracks/dr7/GSM1131537_20120724_RPF-Seq_5dpf_rev.bw")};

		// Only these six stages go into the map, so only they get columns in later tables.
		SortedMap<String, BBFileReader[][]> readers = new TreeMap<String, BBFileReader[][]>();	
		readers.put("4hpf", new BBFileReader[][]{h4RNASeqs, h4RPFs});
		readers.put("6hpf", new BBFileReader[][]{h6RNASeqs, h6RPFs});
		readers.put("Dome", new BBFileReader[][]{schier4RNASeqs, schier4RPFs});
		readers.put("Bud", new BBFileReader[][]{schier6RNASeqs, schier6RPFs});
		readers.put("28hpf", new BBFileReader[][]{schier7RNASeqs, schier7RPFs});
		readers.put("5dpf", new BBFileReader[][]{schier8RNASeqs, schier8RPFs});	
		return readers;
	}

	/**
	 * Opens strand-split tracks for human samples: six listed explicitly and thirteen more through
	 * addReaders' naming convention, 19 keys in all. Each key maps to {RNA-Seq pair, RPF pair},
	 * with each pair ordered {plus, minus}. Every call opens all the files again.
	 */
	public static SortedMap<String, BBFileReader[][]> loadHumanReaders() throws IOException {

		BBFileReader[] hekRPFs = new BBFileReader[]{
			new BBFileReader("/home/labs/rnalab/shared/ucsctracks/hg19/hek293RPF.5plus.bw"),
			new BBFileReader("/home/labs/rnalab/shared/ucsctracks/hg19/hek293RPF.5minus.bw")};

		BBFileReader[] hekRNASeqs = new BBFileReader[]{
			new BBFileReader("/home/labs/rnalab/shared/ucsctracks/hg19/hek293RNASeq.5plus.bw"),
			new BBFileReader("/home/labs/rnalab/shared/ucsctracks/hg19/hek293RNASeq.5minus.bw")};

		BBFileReader[] helaRPFs = new BBFileReader[]{
			new BBFileReader("/home/labs/rnalab/shared/data/human/HeLa/HeLa_RPF_all/HeLaRPF.5plus.bw"),
			new BBFileReader("/home/labs/rnalab/shared/data/human/HeLa/HeLa_RPF_all/HeLaRPF.5minus.bw")};

		BBFileReader[] helaRNASeqs = new BBFileReader[]{
			new BBFileReader("/home/labs/rnalab/shared/data/human/HeLa/HeLa_RNASeq_all/HeLaRNASeq.5plus.bw"),
			new BBFileReader("/home/labs/rnalab/shared/data/human/HeLa/HeLa_RNASeq_all/HeLaRNASeq.5minus.bw")};

		BBFileReader[] u2osRPFs = new BBFileReader[]{
			new BBFileReader("/home/labs/rnalab/shared/ucsctracks/hg19/O2OS_all_h19.5plus.bw"),
			new BBFileReader("/home/labs/rnalab/shared/ucsctracks/hg19/O2OS_all_h19.5minus.bw")
		};

		BBFileReader[] u2osRNASeqs = new BBFileReader[]{
			new BBFileReader("/home/labs/rnalab/shared/ucsctracks/hg19/O2OS_RNASeq_h19.5plus.bw"),
			new BBFileReader("/home/labs/rnalab/shared/ucsctracks/hg19/O2OS_RNASeq_h19.5minus.bw")
		};

		BBFileReader[] hekControlRPFs = new BBFileReader[]{
			new BBFileReader("/home/labs/rnalab/shared/data/human/ribo/QTIseq/RiboSeq_HEK293_Control.5plus.bw"),
			new BBFileReader("/home/labs/rnalab/shared/data/human/ribo/QTIseq/RiboSeq_HEK293_Control.5minus.bw")
		};

		BBFileReader[] hekControlRNASeqs = new BBFileReader[]{
			new BBFileReader("/home/labs/rnalab/shared/data/human/ribo/QTIseq/RNAseq_HEK293_Control.5plus.bw"),
			new BBFileReader("/home/labs/rnalab/shared/data/human/ribo/QTIseq/RNAseq_HEK293_Control.5minus.bw")
		};
	

		BBFileReader[] hekStarvationRPFs = new BBFileReader[]{
			new BBFileReader("/home/labs/rnalab/shared/data/human/ribo/QTIseq/RiboSeq_HEK293_AAStravation.5plus.bw"),
			new BBFileReader("/home/labs/rnalab/shared/data/human/ribo/QTIseq/RiboSeq_HEK293_AAStravation.5minus.bw")
		};

		BBFileReader[] hekStarvationRNASeqs = new BBFileReader[]{
			new BBFileReader("/home/labs/rnalab/shared/data/human/ribo/QTIseq/RNAseq_HEK293_AAStravation.5plus.bw"),
			new BBFileReader("/home/labs/rnalab/shared/data/human/ribo/QTIseq/RNAseq_HEK293_AAStravation.5minus.bw")
		};

		BBFileReader[] neuroRPFs = new BBFileReader[]{
			new BBFileReader("/home/labs/rnalab/shared/ucsctracks/hg19/iPSNeuronRPF.5plus.bw"),
			new BBFileReader("/home/labs/rnalab/shared/ucsctracks/hg19/iPSNeuronRPF.5minus.bw")
		};

		BBFileReader[] neuroRNASeqs = new BBFileReader[]{
			new BBFileReader("/home/labs/rnalab/shared/ucsctracks/hg19/iPSNeuronRNASeq.5plus.bw"),
			new BBFileReader("/home/labs/rnalab/shared/ucsctracks/hg19/iPSNeuronRNASeq.5minus.bw")
		};

		SortedMap<String, BBFileReader[][]> result = new TreeMap<String, BBFileReader[][]>();
		result.put("U2OS", new BBFileReader[][]{u2osRNASeqs, u2osRPFs});
		result.put("HEK293", new BBFileReader[][]{hekRNASeqs, hekRPFs});
		result.put("HEK293_Control", new BBFileReader[][]{hekControlRNASeqs, hekControlRPFs});
		result.put("HEK293_Starvation", new BBFileReader[][]{hekStarvationRNASeqs, hekStarvationRPFs});
		result.put("HeLa", new BBFileReader[][]{helaRNASeqs, helaRPFs});
		result.put("Neuro", new BBFileReader[][]{neuroRNASeqs, neuroRPFs});
		
		
		// addReaders derives four file names from each base path; e.g. base B gives
		// B.RNA.5plus.bw, B.RNA.5minus.bw, B.RPF.5plus.bw and B.RPF.5minus.bw.
		addReaders("HeLa_G1", "/home/labs/rnalab/shared/data/human/ribo/CellCycle/HeLa.G1", result);
		addReaders("HeLa_S", "/home/labs/rnalab/shared/data/human/ribo/CellCycle/HeLa.S", result);
		addReaders("HeLa_Mitotic", "/home/labs/rnalab/shared/data/human/ribo/CellCycle/HeLa.Mitotic", result);
		addReaders("MDA-MB-231", "/home/labs/rnalab/shared/data/human/ribo/eIF4A/MDA-MB-231.DMSO_2hr",result);
		addReaders("MDA-MB-231 Silvestrol","/home/labs/rnalab/shared/data/human/ribo/eIF4A/MDA-MB-231.Silvestrol_2hr",result);
		addReaders("KOPT-K1 DMSO","/home/labs/rnalab/shared/data/human/ribo/Silverstol/KOPT-K1.T-ALL.DMSO",result);
		addReaders("KOPT-K1 Silvestrol","/home/labs/rnalab/shared/data/human/ribo/Silverstol/KOPT-K1.T-ALL.Silvestrol",result);
		addReaders("HEK293T_Control","/home/labs/rnalab/shared/data/human/ribo/Arsenite/Control",result);
		addReaders("HEK293T_Arsenite","/home/labs/rnalab/shared/data/human/ribo/Arsenite/Arsenite",result);
		addReaders("HEK293_Untreated","/home/labs/rnalab/shared/data/human/ribo/ISRIB/untr",result);
		addReaders("HEK293_Tm","/home/labs/rnalab/shared/data/human/ribo/ISRIB/tm",result);
		addReaders("HEK293_ISRIB","/home/labs/rnalab/shared/data/human/ribo/ISRIB/isrib",result);
		addReaders("HEK293_Tm+ISRIB","/home/labs/rnalab/shared/data/human/ribo/ISRIB/tmisrib",result);		
		
		System.out.println("Finished initializing " + result.size() + " readers");
		
		return result;
	}

	/**
	 * Adds an entry built from a base path, or replaces an existing one, with the RNA-Seq pair
	 * first and the RPF pair second, each ordered plus then minus.
	 */
	protected static void addReaders(String name, String base,
			SortedMap<String, BBFileReader[][]> readers) throws IOException {
		readers.put(name, new BBFileReader[][]{
					{new BBFileReader(base + ".RNA.5plus.bw"),
						new BBFileReader(base + ".RNA.5minus.bw")},
					{new BBFileReader(base + ".RPF.5plus.bw"),
						new BBFileReader(base + ".RPF.5minus.bw")}});		
	}

	/**
	 * Compares footprint and RNA-Seq coverage of coding exons, 5'UTRs, 3'UTRs and lincRNA exons
	 * per chromosome strand and sample. Genes are reduced to protein-coding transcripts, and lincs
	 * to those with no exonic overlap with coding genes; both then lose anything overlapping
	 * filter regions or pseudogenes. For each chromosome and strand, all regions of one kind are
	 * merged into a single non-redundant pseudo-gene and its coverage is computed per sample. Both
	 * the per-strand totals and the per-region pairs are written.
	 */
	public void quantifyGlobal() throws IOException {
		LocatedGeneDb removedLocations = LocatedGeneDb.generateDbFromCoords(TaxonomyUniverse.getHuman(), "filterRegions.txt");
		LocatedGeneDb pseudoLocations = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), "hg19.gencode19.pseudoGene.bed.gz", true, OutputUtilities.CompressionType.GZIP,"\t");

		Map<String, Map<Long, AbstractList<long[]>>> repeats = LincUtils.loadBinaryRepeats("hg19.repeats.nosimple.bin");
		LocatedGeneDb humanLincs = AnalyzeDevelopmentalTFs.loadHumanLincs();
		SortedMap<String, BBFileReader[][]> humanReaders = loadHumanReaders();
		LocatedGeneDb humanGenes = AnalyzeDevelopmentalTFs.loadHumanGenes();
		
		
		
		// Order matters: genes are reduced to coding ones first, so that only coding loci remove
		// lincs in the next step.
		humanGenes.removeNonCoding(0);
		humanLincs.removeExonicOverlapping(humanGenes,true);
		humanGenes.removeExonicOverlapping(removedLocations, false);
		humanLincs.removeExonicOverlapping(removedLocations, false);
		humanGenes.removeExonicOverlapping(pseudoLocations,false);
		humanLincs.removeExonicOverlapping(pseudoLocations, false);
		
		Set<String> proteinCoding = new HashSet<String>();
		for (String[] row : OutputUtilities.readStringTable("hg19.ens70.ensData1.txt", false)) {
			// Column 2 is a biotype; for protein-coding rows, column 1 is kept as an id.
			if (row[2].equals("protein_coding")) {
				proteinCoding.add(row[1]);
			}
		}
		
		humanGenes.retainAll(proteinCoding);
		
		// Five writers per sample, all opened before the loops and closed at the end.
		Map<String, BufferedWriter> bwByChr = new HashMap<String, BufferedWriter>();
		Map<String, BufferedWriter> bwExonCoding = new HashMap<String, BufferedWriter>();
		Map<String, BufferedWriter> bwExonLinc = new HashMap<String, BufferedWriter>();
		Map<String, BufferedWriter> bwExon5UTR = new HashMap<String, BufferedWriter>();
		Map<String, BufferedWriter> bwExon3UTR = new HashMap<String, BufferedWriter>();
		
		for (String sample : humanReaders.keySet()) {
			bwByChr.put(sample,OutputUtilities.openOutput(sample + ".byChr.txt"));
			bwExonCoding.put(sample,OutputUtilities.openOutput(sample + ".cdsExons.txt"));
			bwExonLinc.put(sample,OutputUtilities.openOutput(sample + ".lincExons.txt"));			
			bwExon5UTR.put(sample,OutputUtilities.openOutput(sample + ".utr5Exons.txt"));
			bwExon3UTR.put(sample,OutputUtilities.openOutput(sample + ".utr3Exons.txt"));
		}
		
		// coding exons overlapping this region are printed for inspection
		GenePositionInfo tempPos = new GenePositionInfo("chr15",45009601,45010343,'+');
		for (String chr: humanGenes.getChrNames()) {
			// Unplaced, random, patch and similar contigs are skipped by name.
			if (chr.indexOf("GL") > 0 || chr.indexOf("random") > 0
				|| chr.indexOf("LRG") > 0 || chr.indexOf("HSCHR") > 0
				|| chr.indexOf("PATCH") > 0
				) {
				continue;
			}
			// Each gene is used only in the pass for its own strand.
			for (char strand : new char[]{'+','-'}) {
				System.out.println(chr + "\t" + strand);
				AbstractList<long[]> cdsExons = new ArrayList<long[]>();
				AbstractList<long[]> utr5Exons = new ArrayList<long[]>();
				AbstractList<long[]> utr3Exons = new ArrayList<long[]>();
				for (LocatedGene gene : humanGenes.getGenesByChr(chr)) {
					// Genes without coding bases are skipped here as well.
					if (gene.getCDSExonicLength() == 0 || gene.getOrientation() != strand) {
						continue;
					}
					AbstractList<long[]> myUtr5Exons = null;
					AbstractList<long[]> myUtr3Exons = null;
					// On '+' the 5'UTR lies between transcript start and CDS start and the 3'UTR
					// after the CDS end; on '-' the two are swapped.
					if (gene.getOrientation() == '+') {
						myUtr5Exons = gene.getExons(gene.getStart(), gene.getCdsStart());
						myUtr3Exons = gene.getExons(gene.getCdsEnd(), gene.getEnd());
					} else {
						myUtr5Exons = gene.getExons(gene.getCdsEnd(), gene.getEnd());
						myUtr3Exons = gene.getExons(gene.getStart(), gene.getCdsStart());
					}
					AbstractList<long[]> myCdsExons = gene.getExons(gene.getCdsStart(), gene.getCdsEnd());
					if (myCdsExons.size() > 0) {
						// extend the CDS 15 nt upstream of the start codon
						if (gene.getOrientation() == '+') {
							// On '+' the first CDS exon starts 15 bases earlier. On '-' the last
							// CDS exon ends 15 bases later, which is also upstream in transcript
							// direction.
							myCdsExons.get(0)[0] -= 15L;
						} else {
							myCdsExons.get(myCdsExons.size()-1)[1] += 15L;
						}
						for (long[] exon : myCdsExons) {
							if (tempPos.getOverlap(exon[0], exon[1]) > 0) {
								System.out.println(gene.getIdentifier() + " " + exon[0] + " " + exon[1] + " " + gene.getCdsStart() + " " +gene.getCdsEnd());
							}
						}
						// A gene's CDS, 3'UTR and 5'UTR exons are pooled only when it has CDS
						// exons.
						cdsExons.addAll(myCdsExons);
						utr3Exons.addAll(myUtr3Exons);
						utr5Exons.addAll(myUtr5Exons);				
					}
				}
				
				AbstractList <long[]> nrCDSExons = new ArrayList<long[]>();
				// The merged CDS regions serve both for the 10-region cutoff and for trimming the
				// UTRs.
				LincUtils.unifyRegions(nrCDSExons, cdsExons);
				// Strands with fewer than 10 merged CDS regions are skipped entirely, lincs
				// included.
				if (nrCDSExons.size() < 10) {
					continue;
				}
				// Both UTR pools are trimmed against the merged CDS regions, as described at
				// cleanUTR5Set.
				cleanUTR5Set(utr5Exons, nrCDSExons);				
				cleanUTR5Set(utr3Exons, nrCDSExons);
	
				AbstractList<long[]> lincExons = new ArrayList<long[]>();
				if (humanLincs.getChrNames().contains(chr)) {
					for (LocatedGene humanLinc : humanLincs.getGenesByChr(chr)) {
						// Lincs whose id contains EnsAS or Short are left out of the linc pool.
						if (humanLinc.getOrientation() != strand || humanLinc.getIdentifier().indexOf("EnsAS") > -1 || humanLinc.getIdentifier().indexOf("Short") > -1) {
							continue;
						}
						lincExons.addAll(humanLinc.getExons());
					}
				}
				
				// buildNRGene merges each pool again; the CDS pool passed here is the raw one,
				// with the 15-base extensions.
				LocatedGene nrCdsGene = buildNRGene(chr, strand, cdsExons);
				LocatedGene nrLincGene = buildNRGene(chr, strand, lincExons);
				LocatedGene nrUTR5Gene = buildNRGene(chr, strand, utr5Exons);
				LocatedGene nrUTR3Gene = buildNRGene(chr, strand, utr3Exons);

				// For each sample the same four pseudo-genes are measured. readers[1] is the RPF
				// pair and readers[0] the RNA-Seq pair, and element [1] of computeExonCoverage's
				// result is taken as the coverage.
				for (String sample : humanReaders.keySet()) {
					AbstractList<Double> rpfCoveragesCDS = new ArrayList<Double>();
					AbstractList<Double> rnaseqCoveragesCDS = new ArrayList<Double>();
					AbstractList<Double> rpfCoveragesLinc = new ArrayList<Double>();
					AbstractList<Double> rnaseqCoveragesLinc = new ArrayList<Double>();
					AbstractList<Double> rpfCoveragesUTR5 = new ArrayList<Double>();
					AbstractList<Double> rnaseqCoveragesUTR5 = new ArrayList<Double>();
					AbstractList<Double> rpfCoveragesUTR3 = new ArrayList<Double>();
					AbstractList<Double> rnaseqCoveragesUTR3 = new ArrayList<Double>();

					HashMap<String,Double> utr5RPFMap = new HashMap<String,Double>();
					HashMap<String,Double> utr5RNASeqMap = new HashMap<String,Double>();
					HashMap<String,Double> utr3RPFMap = new HashMap<String,Double>();
					HashMap<String,Double> utr3RNASeqMap = new HashMap<String,Double>();
					HashMap<String,Double> lincRPFMap = new HashMap<String,Double>();
					HashMap<String,Double> lincRNASeqMap = new HashMap<String,Double>();
					HashMap<String,Double> codingRPFMap = new HashMap<String,Double>();
					HashMap<String,Double> codingRNASeqMap = new HashMap<String,Double>();
					
					double rpfCoverageUTR5 = LincRNAMetaGeneAnalysis.computeExonCoverage(
							humanReaders.get(sample)[1],
							nrUTR5Gene, 
							nrUTR5Gene.getStart(), 
							nrUTR5Gene.getEnd(), 
							repeats, true, utr5RPFMap)[1];

					double rnaseqCoverageUTR5 = LincRNAMetaGeneAnalysis.computeExonCoverage(
							humanReaders.get(sample)[0],
							nrUTR5Gene, 
							nrUTR5Gene.getStart(), 
							nrUTR5Gene.getEnd(), 
							repeats, true, utr5RNASeqMap)[1];
					
					rpfCoveragesUTR5.add(rpfCoverageUTR5);
					rnaseqCoveragesUTR5.add(rnaseqCoverageUTR5);					
					// The maps filled by the two calls above hold values per key, and writePaired
					// lines them up key by key.
					writePaired(bwExon5UTR.get(sample), utr5RPFMap, utr5RNASeqMap, strand);
					double rpfCoverageUTR3 = LincRNAMetaGeneAnalysis.computeExonCoverage(
							humanReaders.get(sample)[1],
							nrUTR3Gene, 
							nrUTR3Gene.getStart(), 
							nrUTR3Gene.getEnd(), 
							repeats, true, utr3RPFMap)[1];
					double rnaseqCoverageUTR3 = LincRNAMetaGeneAnalysis.computeExonCoverage(
							humanReaders.get(sample)[0],
							nrUTR3Gene, 
							nrUTR3Gene.getStart(), 
							nrUTR3Gene.getEnd(), 
							repeats, true, utr3RNASeqMap)[1];

					rpfCoveragesUTR3.add(rpfCoverageUTR3);
					rnaseqCoveragesUTR3.add(rnaseqCoverageUTR3);	
					writePaired(bwExon3UTR.get(sample), utr3RPFMap, utr3RNASeqMap, strand);
										
					double rpfCoverageLinc = LincRNAMetaGeneAnalysis.computeExonCoverage(
							humanReaders.get(sample)[1],
							nrLincGene, 
							nrLincGene.getStart(), 
							nrLincGene.getEnd(), 
							repeats, true, lincRPFMap)[1];
					double rnaseqCoverageLinc = LincRNAMetaGeneAnalysis.computeExonCoverage(
							humanReaders.get(sample)[0],
							nrLincGene, 
							nrLincGene.getStart(), 
							nrLincGene.getEnd(), 
							repeats, true, lincRNASeqMap)[1];

					rpfCoveragesLinc.add(rpfCoverageLinc);
					rnaseqCoveragesLinc.add(rnaseqCoverageLinc);	
					writePaired(bwExonLinc.get(sample), lincRPFMap, lincRNASeqMap, strand);
					
					double rpfCoverageCDS = LincRNAMetaGeneAnalysis.computeExonCoverage(
							humanReaders.get(sample)[1],
							nrCdsGene, 
							nrCdsGene.getStart(), 
							nrCdsGene.getEnd(), 
							repeats, true,codingRPFMap)[1];

					double rnaseqCoverageCDS = LincRNAMetaGeneAnalysis.computeExonCoverage(
							humanReaders.get(sample)[0],
							nrCdsGene, 
							nrCdsGene.getStart(), 
							nrCdsGene.getEnd(), 
							repeats, true,codingRNASeqMap)[1];

					rpfCoveragesCDS.add(rpfCoverageCDS);
					rnaseqCoveragesCDS.add(rnaseqCoverageCDS);	
					writePaired(bwExonCoding.get(sample), codingRPFMap, codingRNASeqMap, strand);
										
					// Columns: chromosome, strand, merged CDS and linc region counts and lengths,
					// then RPF and RNA-Seq for CDS, linc, 5'UTR and 3'UTR. Each list holds one
					// value, so ListCalc.sum returns that value.
					bwByChr.get(sample).write(chr + "\t" + strand + "\t" + nrCdsGene.sizeExons() + "\t" + nrLincGene.sizeExons() + "\t" +
						nrCdsGene.getExonicLength() + "\t" + nrLincGene.getExonicLength() + "\t" + ListCalc.sum(rpfCoveragesCDS) + "\t" + ListCalc.sum(rnaseqCoveragesCDS) + "\t" +
						ListCalc.sum(rpfCoveragesLinc) + "\t" + ListCalc.sum(rnaseqCoveragesLinc) + "\t" + ListCalc.sum(rpfCoveragesUTR5) + "\t" + ListCalc.sum(rnaseqCoveragesUTR5) + "\t" +
						ListCalc.sum(rpfCoveragesUTR3) + "\t" + ListCalc.sum(rnaseqCoveragesUTR3) + "\n");
					// Flushed after every strand, so the table grows while the run proceeds.
					bwByChr.get(sample).flush();
				}
			}
		}
		
		for (BufferedWriter bw: bwByChr.values()) {bw.close();}
	
		for (BufferedWriter bw: bwExon3UTR.values()) {bw.close();}
	
		for (BufferedWriter bw: bwExon5UTR.values()) {bw.close();}
		for (BufferedWriter bw: bwExonCoding.values()) {bw.close();}
		for (BufferedWriter bw: bwExonLinc.values()) {bw.close();}
	}

	
	
	/**
	 * Writes one line per key in the union of both maps, sorted as strings: key, strand, RNA-Seq
	 * value, RPF value, with an empty cell where a map lacks the key. The value columns come in
	 * the opposite order from the arguments.
	 */
	protected void writePaired(BufferedWriter bw, Map<String, Double> rpfVals, Map<String, Double> rnaSeqVals, char strand) throws IOException {
		for (String key:new TreeSet<String>(CollectionUtil.getUnion(rpfVals.keySet(), rnaSeqVals.keySet()))) {
			bw.write(key + "\t" + strand + "\t" + (rnaSeqVals.containsKey(key) ?  rnaSeqVals.get(key) : "") + "\t" + (rpfVals.containsKey(key) ? rpfVals.get(key) : "") + "\n");
		}
	}

	/**
	 * Removes regions covered by the CDS from the UTR5 set
	 */
	protected void cleanUTR5Set(AbstractList<long[]> utrExons, AbstractList<long[]> nrCDSExons) {
		
		// Trims every UTR interval in place against each overlapping merged CDS interval, and
		// removes intervals that become empty. A CDS covering the left end moves the start to the
		// CDS end, and one covering the right end moves the end to the CDS start; e.g. UTR
		// [100,200) with CDS [150,300) becomes [100,150). A CDS lying strictly inside the UTR
		// interval changes neither end, so the interval is kept whole.
		Iterator<long[]> utr5Iter = utrExons.iterator();
		while (utr5Iter.hasNext()) {
			long[] exon = utr5Iter.next();
			for (long cdsExon[] : nrCDSExons) {
				// Half-open test: intervals that only touch, such as [100,150) and [150,200), do
				// not overlap.
				if (cdsExon[0] >= exon[1] || cdsExon[1] <= exon[0]) {
					continue;
				}
				
				if (cdsExon[0] <= exon[0]) exon[0] = Math.max(exon[0], cdsExon[1]);
				if (cdsExon[1] >= exon[1]) exon[1] = Math.min(exon[1], cdsExon[0]);
				if (exon[1] <= exon[0]) {utr5Iter.remove();break;} // The whole exon is covered
			}
		}
	}
	
	/**
	 * Creates a single location with all non-redundant exons
	 */
	protected LocatedGene buildNRGene(String chr, char strand, AbstractList<long[]> nrCdsExons) {
		// Merges the given intervals with unifyRegions and takes the span of the result; an empty
		// list leaves the bounds at Long.MAX_VALUE and 0.
		AbstractList<long[]> nrExons = new ArrayList<long[]>();
		LincUtils.unifyRegions(nrExons, nrCdsExons);
		long minStart = Long.MAX_VALUE;
		long maxEnd = 0;
		for (long[] nrCdsExon : nrExons) {
			minStart = Math.min(nrCdsExon[0], minStart);
			maxEnd = Math.max(nrCdsExon[1], maxEnd);
		}
		
		return new LocatedGene(chr, new GenePositionInfo(chr, minStart, maxEnd, strand),
				chr, chr, minStart, maxEnd, nrExons, null);
	}
	
	
	/**
	 * Retrieves human lincRNA and coding gene UTR5s and computes their various properties
	 */
	public void analyzeHumanTISU(boolean analyzeLincs, boolean analyzeUTRs) throws IOException {
		
		// One repeat map, reader map, conservation reader and refseq database serve both runs; the
		// refseq database is loaded even when only lincs are analysed.
		Map<String, Map<Long, AbstractList<long[]>>> repeats = LincUtils.loadBinaryRepeats("hg19.repeats.nosimple.bin");
		SortedMap<String,BBFileReader[][]> humanReaders = loadHumanReaders();
		BBFileReader phyloPReader = new BBFileReader("/home/labs/grouplab/shared/ucsctracks/hg19/hg19.phyloP46way.bw");
		
		LocatedGeneDb refseqGenes = LocatedGeneDb.generateDb(TaxonomyUniverse.getHuman(), "hg19.refseq_genes.01012013.txt");
		refseqGenes.removeNonCoding(0);
		
		if (analyzeLincs) {
			BasicSequenceContainer seqs = new BasicSequenceContainer();
			seqs.readSequences("/home/labs/grouplab/shared/data/lincComp/hg19.lincs.unmasked.fa", OutputUtilities.CompressionType.UNCOMPRESSED);
			LocatedGeneDb humanLincs = AnalyzeDevelopmentalTFs.loadHumanLincs();
			// Lincs go through non-coding mode with the human manual annotation; coding genes
			// below use an empty manual database.
			analyzeTISU(false, seqs, humanLincs, IdentifyRNASeqBasedLincRNAs.loadHumanManual(),
							"tisuLincs.txt", humanReaders, new BBFileReader[]{phyloPReader}, repeats);
		}
		
		if (analyzeUTRs) {
			BasicSequenceContainer codingSeqs = new BasicSequenceContainer();
			codingSeqs.readSequences("/home/labs/grouplab/shared/data/lincComp/hg19.coding.fa", OutputUtilities.CompressionType.UNCOMPRESSED);
			
			analyzeTISU(true, codingSeqs, refseqGenes, new LocatedGeneDb(TaxonomyUniverse.getHuman()),
						"tisuUTR5s.txt", humanReaders, new BBFileReader[]{phyloPReader}, repeats);
		}
	}
	
	/**
	 * Retrieves zebrafish lincRNA and coding gene UTR5s and computes their various properties
	 */
	public void analyzeZebrafishTISU(boolean analyzeLincs, boolean analyzeUTRs) throws IOException {
		
		// Zebrafish variant; both runs use the lincRNA manual annotation.
		Map<String, Map<Long, AbstractList<long[]>>> repeats = LincUtils.loadBinaryRepeats("dr7.repeats.nosimple.bin");
		BBFileReader phyloPReader = new BBFileReader("/home/labs/grouplab/shared/ucsctracks/dr7/fish.phyloP8way.bw");
		LocatedGeneDb zfLincs = AnalyzeDevelopmentalTFs.loadZebrafishLincs();
		SortedMap<String,BBFileReader[][]> zebrafishReaders = loadZebrafishReaders();
		
		if (analyzeLincs) {
			BasicSequenceContainer lincSeqs = new BasicSequenceContainer();
			lincSeqs.readSequences("/home/labs/grouplab/shared/data/lincComp/dr7.lincs.unmasked.fa", OutputUtilities.CompressionType.UNCOMPRESSED);
		
			analyzeTISU(false, lincSeqs, zfLincs, AnalyzeChromatinMarks.initLincManual(),
					"dr7.tisuLincs.txt", zebrafishReaders, new BBFileReader[]{phyloPReader}, repeats);
		}
		
		if (analyzeUTRs) {
			LocatedGeneDb zfGenes = AnalyzeDevelopmentalTFs.loadZebrafishGenes();
			zfGenes.removeNonCoding(0);
		
			BasicSequenceContainer geneSeqs = new BasicSequenceContainer();
		
			geneSeqs.readSequences("dr7.refseq_genes.fa.gz", OutputUtilities.CompressionType.GZIP);
		
			analyzeTISU(true, geneSeqs, zfGenes, AnalyzeChromatinMarks.initLincManual(),
					"dr7.tisuUTR5s.txt", zebrafishReaders, new BBFileReader[]{phyloPReader}, repeats);
		}
	}


	/**
	 * Converts an offset in the mature transcript, counted from its 5' end, into a genomic
	 * coordinate. On '+' exons are walked left to right, and the result is exon start plus the
	 * remaining offset. On '-' they are walked right to left, and the result is exon end minus the
	 * offset, i.e. the boundary on the 5' side of that base. E.g. with '+' exons [100,150) and
	 * [200,260), offset 30 gives 130, 70 gives 220, and 50 gives 150, because an offset equal to
	 * an exon's length stays in that exon; on '-', offset 10 gives 250.
	 */
	protected long extractRelativePosition(LocatedGene gene, int relPos) {
		if (gene.getOrientation() == '+') {
			for (int exonInd = 0; exonInd < gene.sizeExons(); exonInd++) {
				long exon[] = gene.getExon(exonInd);
				if (relPos <= exon[1] - exon[0]) {
					return exon[0] + relPos;
				} else {
					relPos = (int)(relPos - (exon[1] - exon[0]));
				}
			}
		} else {
			for (int exonInd = gene.sizeExons() - 1; exonInd >= 0; exonInd--) {
				long exon[] = gene.getExon(exonInd);
				if (relPos <= exon[1] - exon[0]) {
					return exon[1] - relPos;
				} else {
					relPos = (int)(relPos - (exon[1] - exon[0]));
				}			
			}
		}
		
		// Offsets beyond the total exonic length end up here.
		throw new IllegalStateException("Unable to find relative position");
				
	}
	
	/**
	 * Maps a genomic base to its offset in the mature transcript from the 5' end, or -1 when the
	 * base lies in no exon. On '-' the offset within an exon is counted from its last base, exon
	 * end minus 1. E.g. with '+' exons [100,150) and [200,260), base 210 gives 50 + 10 = 60; on
	 * '-', base 259 gives 0 and base 149 gives 60 + 0 = 60.
	 */
	protected int extractPositionInMature(LocatedGene gene, long absPos) {
		int acc = 0;
		if (gene.getOrientation() == '+') {
			for (int exonInd = 0; exonInd < gene.sizeExons(); exonInd++) {
				long exon[] = gene.getExon(exonInd); 
				if (absPos >= exon[0] && absPos < exon[1]) {
					return acc + (int)(absPos - exon[0]);
				}
				acc += (int)(exon[1] - exon[0]);
			}
		} else {
			for (int exonInd = gene.sizeExons() - 1; exonInd >= 0; exonInd--) {
				long exon[] = gene.getExon(exonInd);
				if (absPos >= exon[0] && absPos < exon[1]) {
					return acc + (int)(exon[1] - 1 - absPos);
				}
				acc += (int)(exon[1] - exon[0]);
			}
		}
		
		return -1;
	}

	/**
	 * Scores the position weight matrix against the string at the given start; -100 if it runs
	 * past the end or hits an unknown nucleotide
	 */
	protected static double scoreMatch(String str, int start, int end, double[][] penalties) {
		// Adds one matrix entry per window row, picked by the base's column; the window starts at
		// start and is as long as the matrix. If every base hits a 0 entry the score is 0, the
		// highest possible, since no entry is positive. Running off the end, or meeting a
		// character whose column is -1, sets -100 and stops.
		double score = 0;
		for (int j = 0; j < penalties.length; j++) {
			if (start + j >= str.length()) {
				score = -100;
				break;
			}
			int cind = c2ind[str.charAt(start + j)];
			if (cind == -1) {
				score = -100;
				break;
			}
			score += penalties[j][cind];
		}
		return score;
	}
	
	/**
	 * Fiding match, defined by the position weight matrix, cutoff and the starting position 
	 * @param str String
	 * @param start Starting position
	 * @param penalties The position weight matrix
	 * @param thres Cutoff score
	 * @param c2ind Nucleotide to PWM index
	 * @return Position of the first match, or -1 if none was found
	 */
	public static int findMatch(String str, int start, double[][] penalties, double thres, int[] c2ind) {
		// Tests windows from start onward and returns the first whose score reaches thres, or -1.
		// The bound k < length - rows means the window that would end exactly at the last base is
		// never tried. Every tested score is stored in _score, so after a hit _score holds that
		// hit's score.
		for (int k = start; k < str.length() - penalties.length; k++) {
			_score = scoreMatch(str, k, k + penalties.length, penalties);
			
			if (_score >= thres) {
				return k;
			}
		}
		return -1;
	}
	
	/**
	 * Share of G and C among the A, C, G and T characters, uppercase only. Returns NaN when fewer
	 * than half of all characters are counted: "NNNNA" has 1 < 5/2 = 2, while "GGCAT" gives 3/5 =
	 * 0.6. An empty string gives 0/0, which is also NaN.
	 */
	protected double computeGCContent(String str) {
		int atCount = 0;
		int gcCount = 0;
		for (int i = 0; i < str.length(); i++) {
			if (str.charAt(i) == 'A' || str.charAt(i) == 'T') {
				atCount++;
			} else if (str.charAt(i) == 'G' || str.charAt(i) == 'C') {
				gcCount++;
			}
		}
		if (gcCount + atCount < str.length() / 2) {
			return Double.NaN;
		}
		return ((double)gcCount) / (gcCount + atCount);
	}

	/**
	 * Position weight matrix of the TISU motif
	 */
	public static double[][] getTISUPenalties()
	{
		// Twelve rows of four columns, one row per window position, with entries of 0, -1 or -100.
		// A single -100 puts a window below both thresholds used here (-10 in analyzeTISU, -2
		// elsewhere), so rows 4 to 6 each admit only the column holding 0. A fresh array is
		// returned on every call.
		return new double[][] {{-1.0,-1.0, 0,0},{ 0,-1.0,-1.0,-1.0},
				  			   {0,-1.0, -1.0,-1.0},{-1.0,-1.0,0,0},
				  			   {0, -100,-100,-100},{-100, 0,-100,-100},
				  			   {-100,-100,0, -100},{-1.0,-1.0,0,-1.0},
				  			   {-1.0,-1.0,-1.0,0},{-1.0,-1.0,0,-1.0},
				  			   {-1.0,-1.0,0,-1.0},{-1.0,-1.0,-1.0,0}};
	}
	
	
	
	/**
	 * Fills the six per-sample maps with coverage arrays from computeExonCoverage. The whole
	 * transcript is widened by 15 bases on each side, the CDS is widened the same way when
	 * codingGenes is set, and the ORF span is widened by 15 when foundEnd is set and an ORF model
	 * exists. Missing parts get one shared array of five NaN values, so callers test element [1]
	 * with Double.isNaN. For every kind, readers[1] supplies footprints and readers[0] RNA-Seq.
	 */
	protected void computeRPFOccupancies(Map<String, BBFileReader[][]> readers,
										 Map<String, double[]> totalRPF, Map<String, double[]> totalRNASeq,
										 Map<String, double[]> cdsRPF, Map<String, double[]> cdsRNASeq,
										 Map<String, double[]> uorfRPF, Map<String, double[]> uorfRNASeq,
										 LocatedGene gene, LocatedGene uORFGene,
										 boolean codingGenes, boolean foundEnd,
										 Map<String, Map<Long, AbstractList<long[]>>> repeats)
										 throws IOException {
		Map<String, Double> rpfScore = new HashMap<String, Double>();
		Map<String, Double> rnaseqScore = new HashMap<String, Double>();
		
		// The same NaN array instance is stored under every sample and in both maps, so callers
		// must not modify it.
		double[] dummy = new double[5]; Arrays.fill(dummy, Double.NaN);
		
		for (String sample : readers.keySet()) {
			totalRPF.put(sample, LincRNAMetaGeneAnalysis.computeExonCoverage(readers.get(sample)[1],
					gene, gene.getStart() - 15, gene.getEnd() + 15, repeats, true, null));
			totalRNASeq.put(sample, LincRNAMetaGeneAnalysis.computeExonCoverage(readers.get(sample)[0],
					gene, gene.getStart() - 15, gene.getEnd() + 15, repeats, true, null));
			
			if (codingGenes) {
				cdsRPF.put(sample, LincRNAMetaGeneAnalysis.computeExonCoverage(readers.get(sample)[1],
						gene, gene.getCdsStart() - 15, gene.getCdsEnd() + 15, repeats, true, null));
				cdsRNASeq.put(sample, LincRNAMetaGeneAnalysis.computeExonCoverage(readers.get(sample)[0],
						gene, gene.getCdsStart() - 15, gene.getCdsEnd() + 15, repeats, true, null));
			} else {
				cdsRPF.put(sample, dummy);
				cdsRNASeq.put(sample, dummy);
			}
			
			// The ORF window is measured on the parent gene's exons, using the ORF model only for
			// its bounds.
			if (foundEnd && uORFGene != null) {
				uorfRPF.put(sample, LincRNAMetaGeneAnalysis.computeExonCoverage(readers.get(sample)[1],
						gene, uORFGene.getStart() - 15, uORFGene.getEnd() + 15, repeats, true, null));
				uorfRNASeq.put(sample, LincRNAMetaGeneAnalysis.computeExonCoverage(readers.get(sample)[0],
						gene, uORFGene.getStart() - 15, uORFGene.getEnd() + 15, repeats, true, null));
			} else {
				uorfRPF.put(sample, dummy);
				uorfRNASeq.put(sample, dummy);
			}
		}
		
			
		for (String sample : readers.keySet()) {
			if (uORFGene != null) {
				rpfScore.put(sample, LincRNAMetaGeneAnalysis.computeExonCoverage(readers.get(sample)[1],
						gene, uORFGene.getStart(), uORFGene.getEnd())[1]);
				
				rnaseqScore.put(sample, LincRNAMetaGeneAnalysis.computeExonCoverage(readers.get(sample)[0],
						gene, uORFGene.getStart(), uORFGene.getEnd())[1]);
			} else {
				rpfScore.put(sample, Double.NaN);
				rnaseqScore.put(sample, Double.NaN);
			}
		}
	}

	/**
	 * Three headers, in the same order as writeGCContent writes its cells.
	 */
	protected void writeGCContentHeaders(BufferedWriter bw) throws IOException {
		bw.write("\tORFGCContent"); // GC content of the predicted ORF
		bw.write("\tUpstreamGCContent"); // GC content upstream to the ORF
		bw.write("\tDownstreamGCContent"); // GC content downstream to the ORF
	
	}

  /**
   * Finds start contexts in each sequence with findMatch and turns each into an ORF. Only hits
   * starting within the first 200 bases are used; the start codon sits at offset 4 of the window,
   * and codons are read from the next one up to the first in-frame stop. An ORF is dropped if it
   * has no stop, overlaps any gene's CDS on the chromosome in coding mode, shares at least 10
   * exonic bases with a repeat, or has the same strand and 5' end as an ORF reported earlier. Kept
   * ORFs get peptides, per-sample occupancies, a class and a table row; attractors and distractors
   * also go to BED files and codon tables.
   */
  public void analyzeTISU(boolean codingGenes, BasicSequenceContainer seqs,
      LocatedGeneDb humanLincs, LocatedGeneDb humanManual, String outFile, Map<String, BBFileReader[][]> readers,
      BBFileReader[] consReader, Map<String, Map<Long, AbstractList<long[]>>> repeats) throws IOException {

    // Every window without a -100 entry scores at least -9, because only nine rows hold -1
    // entries, so this threshold keeps all such windows.
    double tisuScoreThres = -10;

    AbstractList<LocatedGene> reportedGenes = new ArrayList<LocatedGene>();

    // Per-sample minimums: more than 30 RNA-Seq units on the transcript to count as expressed, and
    // at least 15 footprint units in the ORF to count as enriched.
    final int minRNASeqStarts = 30;
    final int minRPFStarts = 15;

    // Codon-to-amino-acid table used when translating peptides.
    Map<String, String> geneCode = TranslationUtilities.loadMapping("genetic_code.txt");
    // Gene ids listed in this file are skipped.
    Set<String> filtOut = new HashSet<String>(OutputUtilities.readIds("filtOut.txt"));

    // Matches must start at offsets 0 to 199 of the mature sequence.
    final int windowStart = 0;
    final int windowEnd = 200;

    BufferedWriter bw = OutputUtilities.openOutput(outFile);
    bw.write("ID\tManual\tName\tIsMain\tLength\tuORF position\tPosition\tStrand\tTIS pos\tRelative position\tMatch string");
    writeUORFStartStopConservationHeaders(bw);
    bw.write("\tTISU score\tORF length\tStart delta\tEnd delta\tIn frame with coding\t5'UTR length");
    writeRPFOccupancyHeaders(readers, bw);
    bw.write("\tCellLinesWithEnrichment");
    bw.write("\tCellLinesWithoutEnrichment");
    bw.write("\tClass");
    bw.write("\tAverage attractor translation efficiency");
    writeGCContentHeaders(bw);
    bw.write("\n");

    // Peptide FASTA; processBLASTOutput later strips the ".N" suffix from these record names to
    // find the gene.
    BufferedWriter bwPeptides = OutputUtilities.openOutput(outFile + ".peptides.fa");

    // Offset of the start codon inside the 12-base window, so for a hit at 10 the codon spans 14
    // to 16.
    final int augPos = 4;

    LocatedGeneDb attractorORFs = new LocatedGeneDb(TaxonomyUniverse.getHuman());
    LocatedGeneDb distractorORFs = new LocatedGeneDb(TaxonomyUniverse.getHuman());

    // Coding sequences, from the first codon after the start through the stop, for codon
    // statistics: all ORFs, and those in at least one enriched or non-enriched sample.
    AbstractList<String> allSeqs = new ArrayList<String>();
    AbstractList<String> attractorSeqs = new ArrayList<String>();
    AbstractList<String> distractorSeqs = new ArrayList<String>();

    int count = 0;
    for (String header : seqs.getAllHeaders()) {
      // Progress line every 100 sequences.
      if (count++ % 100 == 0) {
        System.out.println(count + "/" + seqs.size());
      }

      if (header.equals("EnsASCoding|3P|XLOC_004229|Zv9_00008640:0.770776|99AA|45AA|")) {
        int i = 1; // Debugging
      }

      String seq = seqs.getSequence(header).iterator().next().getSeq();

      // Sequence headers must equal gene ids. Headers with no gene, listed ids, and alternative or
      // unplaced chromosomes are skipped.
      LocatedGene gene = humanLincs.getGeneByID(header);
      if (gene == null || filtOut.contains(gene.getIdentifier()) || gene.getChrName().indexOf("hap") > -1
          || gene.getChrName().indexOf("chrHSCHR") > -1 || gene.getChrName().indexOf("random") > -1
          || gene.getChrName().indexOf("MHC") > -1) {
        continue;
      }

      // In coding mode, genes with a 5'UTR under 50 bases are skipped.
      if (codingGenes && gene.get5UTRExonicLength() < 50) {
        continue;
      }

      int myPepditeCount = 0;

      // Scan from offset 0; _score is read right after each successful findMatch, before the next
      // call overwrites it.
      int match = findMatch(seq, 0, tisuPenalties, tisuScoreThres, c2ind);
      matches: while (match > -1) {
        double matchScore = _score;

        // Hits beyond the window are stepped over one base at a time, so the scan still walks the
        // rest of the sequence.
        if (match < windowStart || match >= windowEnd) {
          match = findMatch(seq, match + 1, tisuPenalties, tisuScoreThres, c2ind);
          continue;
        }

        // E.g. for match 10, the start codon spans 14 to 16 and the first codon read starts at 17.
        int firstNonAUGCodon = match + augPos + 3;
        boolean foundEnd = false;
        int orfLength = 0;
        int firstUTRBase = 0;
        // Genomic boundary of the window start, used below to place the ORF.
        long uORFStart = extractRelativePosition(gene, match);
        long firstUTRBaseAbsPos = -1;
        String codingSeq = "";
        // Walks whole codons; the stop codon is appended to codingSeq but not counted in
        // orfLength. E.g. codons at 17 and 20 followed by a stop at 23 give orfLength 2 and
        // firstUTRBase 26.
        for (int j = firstNonAUGCodon; j < seq.length() - 2; j += 3) {
          String codon = seq.substring(j, j + 3);
          codingSeq += codon;
          if (codon.equals("TAG") || codon.equals("TGA") || codon.equals("TAA")) {
            firstUTRBase = j + 3;
            // Genomic boundary just past the stop codon.
            firstUTRBaseAbsPos = extractRelativePosition(gene, firstUTRBase);
            foundEnd = true;
            break;
          }
          orfLength++;
        }

        if (!foundEnd) { // Skip matches without an in-frame stop codon
          match = findMatch(seq, match + 1, tisuPenalties, tisuScoreThres, c2ind);
          continue;
        }

        // Added before the overlap, repeat and duplicate filters, so the all-ORF codon table also
        // covers ORFs dropped below.
        allSeqs.add(codingSeq);

        LocatedGene uORFGene = null;
        if (foundEnd) {
          // The model spans the genome from the start codon to just past the stop, with exons
          // clipped to that span; on '-' the two boundaries swap roles.
          if (gene.getOrientation() == '+') {
            uORFGene = new LocatedGene(gene.getIdentifier(), new GenePositionInfo(gene.getChrName(),
                uORFStart + augPos + 1, firstUTRBaseAbsPos, gene.getOrientation()), gene.getName(),
                gene.getDescription(), uORFStart + augPos, firstUTRBaseAbsPos,
                gene.getExons(uORFStart + augPos, firstUTRBaseAbsPos), new HashMap<String, String>());
          } else {
            uORFGene = new LocatedGene(gene.getIdentifier(), new GenePositionInfo(gene.getChrName(),
                firstUTRBaseAbsPos + 1, uORFStart - augPos, gene.getOrientation()), gene.getName(), gene.getDescription(),
                firstUTRBaseAbsPos, uORFStart - augPos, gene.getExons(firstUTRBaseAbsPos + 1, uORFStart - augPos),
                new HashMap<String, String>());
          }
          // Bounds and CDS are reset to the first and last clipped exon, so the model's
          // coordinates follow its own exons.
          uORFGene.setStartPosition(uORFGene.getExon(0)[0]);
          uORFGene.setEndPosition(uORFGene.getExon(uORFGene.sizeExons() - 1)[1]);
          uORFGene.setCdsStart(uORFGene.getExon(0)[0]);
          uORFGene.setCdsEnd(uORFGene.getExon(uORFGene.sizeExons() - 1)[1]);

          // Ignore uORFs that overlap the coding region of any gene on the chromosome
          if (codingGenes) {
            boolean coding = false;
            // Every gene on the chromosome is tested, the parent included, so an ORF running into
            // its own gene's CDS is dropped too.
            for (LocatedGene otherGene : humanLincs.getGenesByChr(gene.getChrName())) {
              if (uORFGene.getCDSExonOverlapWithExons(otherGene.getExons(otherGene.getCdsStart(), otherGene.getCdsEnd())) > 0) {
                coding = true;
              }
            }
            if (coding) {
              match = findMatch(seq, match + 1, tisuPenalties, tisuScoreThres, c2ind);
              continue matches;
            }
          }
        }

        if (uORFGene == null) {
          match = findMatch(seq, match + 1, tisuPenalties, tisuScoreThres, c2ind);
          continue;
        }

        // Ignore uORFs that overlap repeats
        boolean overlapsRepeat = false;
        String chr = uORFGene.getChrName();
        if (repeats.containsKey(chr)) {
          // Repeats are stored per chromosome in 1,000,000-base bins, and the bins one either side
          // are also searched. E.g. an ORF at 2,999,500 to 3,000,200 spans bins 2 and 3, so bins 1
          // to 4 are read.
          long repeatBinStart = uORFGene.getStart() / 1000000;
          long repeatBinEnd = uORFGene.getEnd() / 1000000;
          for (long repeatBin = repeatBinStart - 1; repeatBin <= repeatBinEnd + 1; ++repeatBin) {
            if (repeats.get(chr).containsKey(repeatBin)) {
              for (long[] repeat : repeats.get(chr).get(repeatBin)) {
                // An exon overlap of at least 10 bases between the ORF and any one repeat rejects
                // the ORF.
                if (uORFGene.getExonOverlap(repeat[0], repeat[1]) >= 10) {
                  overlapsRepeat = true;
                }
              }
            }
          }
        }
        if (overlapsRepeat) {
          match = findMatch(seq, match + 1, tisuPenalties, tisuScoreThres, c2ind);
          continue;
        }

        boolean alreadySeen = false;
        // Linear scan over every ORF reported so far in this run, across all genes; the same
        // strand and the same 5' end mark a duplicate.
        for (LocatedGene alreadyRepored : reportedGenes) {
          if (alreadyRepored.getOrientation() == uORFGene.getOrientation() && alreadyRepored.get5End() == uORFGene.get5End()) {
            alreadySeen = true;
          }
        }

        // Added before the duplicate check, so duplicates are kept in the list as well; this does
        // not change which later ORFs count as seen.
        reportedGenes.add(uORFGene);

        if (alreadySeen) {
          match = findMatch(seq, match + 1, tisuPenalties, tisuScoreThres, c2ind);
          continue;
        }

        // Translates from the first codon after the start codon up to the stop. Peptides of at
        // least 5 residues go to FASTA as header.N, with N counting this sequence's peptides from
        // 0.
        String peptide = RPFAnalysis.translatePeptide(seq, firstNonAUGCodon, firstUTRBase, geneCode);
        if (peptide.length() >= 5) {
          bwPeptides.write(">" + header + "." + (myPepditeCount++) + "\n" + peptide + "\n");
        }

        Map<String, double[]> totalRPF = new HashMap<String, double[]>();
        Map<String, double[]> totalRNASeq = new HashMap<String, double[]>();
        Map<String, double[]> cdsRPF = new HashMap<String, double[]>();
        Map<String, double[]> cdsRNASeq = new HashMap<String, double[]>();
        Map<String, double[]> uorfRPF = new HashMap<String, double[]>();
        Map<String, double[]> uorfRNASeq = new HashMap<String, double[]>();

        // foundEnd is always true at this point, so the ORF coverage is measured.
        computeRPFOccupancies(readers, totalRPF, totalRNASeq, cdsRPF, cdsRNASeq, uorfRPF, uorfRNASeq,
            gene, uORFGene, codingGenes, foundEnd, repeats);

        AbstractList<String> warnings = new ArrayList<String>();

        // Five bases on either side of the 12-base window, with '-' added on the left when the
        // window starts within 5 bases of the 5' end, so the start codon always sits at the same
        // column. E.g. match 2 gives substring(0,19) plus three dashes, 22 characters.
        String surroundSeq = seq.substring(Math.max(0, match - 5), Math.min(seq.length(), match + tisuPenalties.length + 5));
        if (match < 5) {
          for (int k = 0; k < 5 - match; ++k) {
            surroundSeq = "-" + surroundSeq;
          }
        }

        boolean inFrameWithCoding = false;
        int startDelta = -1;
        int endDelta = -1;

        // Frame and distances are relative to the mature offset of the annotated CDS first base
        // (CDS start on '+', CDS end minus 1 on '-').
        if (codingGenes) {
          long cdsStart = extractPositionInMature(gene, gene.getOrientation() == '+' ? gene.getCdsStart() : gene.getCdsEnd() - 1);
          // In frame when the offset past the stop and the CDS first base agree modulo 3; e.g. CDS
          // at 120 and firstUTRBase 150 give true and endDelta 30. startDelta uses the window
          // start, not the start codon.
          inFrameWithCoding = (firstUTRBase % 3 == (cdsStart % 3));
          endDelta = (int) Math.abs(firstUTRBase - cdsStart);

          startDelta = (int) Math.abs(match - cdsStart);
        }

        Set<String> cellLinesExpressed = new HashSet<String>();
        Set<String> cellLinesEnriched = new HashSet<String>();
        Set<String> cellLinesNotEnriched = new HashSet<String>();
        AbstractList<Double> efficiencies = new ArrayList<Double>();

        // Per sample: expressed means above 30 RNA-Seq units. Enriched means the ORF holds at
        // least 5% of the transcript's footprints, its footprint share is at least its RNA-Seq
        // share, and it has at least 15 footprint units. Not enriched means that footprint share
        // is under 2%. E.g. totals of 1000 RNA-Seq and 400 RPF, with 50 RNA-Seq and 40 RPF in the
        // ORF, give a share of 0.1 and an enrichment of 0.1/0.05 = 2.
        for (String sample : readers.keySet()) {
          if (totalRNASeq.get(sample)[1] > minRNASeqStarts) {
            cellLinesExpressed.add(sample);
          }

          if (totalRNASeq.get(sample)[1] > minRNASeqStarts
              && totalRPF.get(sample)[1] > 0 && !Double.isNaN(uorfRNASeq.get(sample)[1]) && uorfRNASeq.get(sample)[1] > 0) {
            double rpfsInUORF = (uorfRPF.get(sample)[1] / totalRPF.get(sample)[1]);
            double enrichmentInUORF = (uorfRPF.get(sample)[1] / totalRPF.get(sample)[1] / (uorfRNASeq.get(sample)[1] / totalRNASeq.get(sample)[1]));
            if (rpfsInUORF >= 0.05 && enrichmentInUORF >= 1 && uorfRPF.get(sample)[1] >= minRPFStarts) {
              // Each enriched sample is appended as $sample to the ORF identifier, e.g.
              // ID$HeLa$U2OS, and those names go into the BED files.
              uORFGene.setIdentifier(uORFGene.getIdentifier() + "$" + sample);
              cellLinesEnriched.add(sample);
              efficiencies.add(uorfRPF.get(sample)[1] / uorfRNASeq.get(sample)[1]);
            } else if (rpfsInUORF < 0.02) {
              cellLinesNotEnriched.add(sample);
            }
          }
        }

        // An ORF enriched in one sample and not enriched in another lands in both databases and
        // both codon lists.
        if (!cellLinesEnriched.isEmpty()) {
          attractorORFs.addGene(uORFGene);
          attractorSeqs.add(codingSeq);
        }
        if (!cellLinesNotEnriched.isEmpty()) {
          distractorORFs.addGene(uORFGene);
          distractorSeqs.add(codingSeq);
        }

        boolean close = false;
        if (uORFGene != null) {
          // IsMain is TRUE when the ORF's CDS 5' end lies within 5 bases of the parent gene's CDS
          // 5' end.
          close = (Math.abs(gene.getCds5() - uORFGene.getCds5()) < 5);
        }

        // The length column is the 5'UTR length in coding mode and the full exonic length
        // otherwise. The relative position is match divided by the exonic length minus 12.
        bw.write(header + "\t" + AnalyzeChromatinMarks.getManualAnnot(gene.getPosition(), humanManual) + "\t" +
            gene.getName() + "\t" + (close ? "TRUE" : "FALSE") + "\t" + (codingGenes ? gene.get5UTRExonicLength() : gene.getExonicLength()) +
            "\t" + (uORFGene == null ? "" : uORFGene.getPositionString()) + "\t" + gene.getPositionString() + "\t" + gene.getOrientation() + "\t" + match + "\t" + ((float) match / (gene.getExonicLength() - tisuPenalties.length)) + "\t'" + surroundSeq);

        writeUORFStartStopConservation(bw, uORFGene, consReader);

        bw.write("\t" + matchScore + "\t" + (foundEnd ? orfLength : "") + "\t" + startDelta + "\t" + endDelta + "\t" + inFrameWithCoding +
            "\t" + gene.get5UTRExonicLength());
        writeRPFOccupancies(readers, totalRPF, totalRNASeq, cdsRPF, cdsRNASeq, uorfRPF, uorfRNASeq, bw, minRNASeqStarts);
        bw.write("\t" + cellLinesEnriched.toString());
        bw.write("\t" + cellLinesNotEnriched.toString());
        // Class precedence: no expressed sample gives NotExpressed, then any enriched sample gives
        // Attractor, then any not-enriched sample gives Distractor, and anything else is Other.
        if (cellLinesExpressed.isEmpty()) {
          bw.write("\tNotExpressed");
        } else if (!cellLinesEnriched.isEmpty()) {
          bw.write("\tAttractor");
        } else if (!cellLinesNotEnriched.isEmpty()) {
          bw.write("\tDistractor");
        } else {
          bw.write("\tOther");
        }

        if (!cellLinesEnriched.isEmpty()) {
          // Average footprint-to-RNA-Seq ratio in the ORF, over enriched samples only.
          bw.write("\t" + ListCalc.average(efficiencies));
        } else {
          bw.write("\t");
        }

        // GC content is measured from the start codon offset to the stop position.
        writeGCContent(bw, seq, match + augPos, foundEnd, firstUTRBase);

        bw.write("\n");

        // The search resumes one base after this hit, so overlapping windows can each yield an
        // ORF.
        match = findMatch(seq, match + 1, tisuPenalties, tisuScoreThres, c2ind);
      }
    }

    bw.close();
    bwPeptides.close();

    LincUtils.writeBEDFile(attractorORFs, outFile + ".attractors.bed", "");
    LincUtils.writeBEDFile(distractorORFs, outFile + ".distractors.bed", "");

    // Codon tables for all ORFs, attractors and distractors, written under outFile with suffixes.
    analyzeCodonFrequencies(outFile, allSeqs);
    analyzeCodonFrequencies(outFile + ".attractors", attractorSeqs);
    analyzeCodonFrequencies(outFile + ".distractors", distractorSeqs);
  }

  /**
   * Writes three GC cells: the ORF from start up to but not including the stop codon, everything
   * upstream of start (only when start is at least 10), and up to 50 bases after the stop (only
   * when at least 20 are available). Nothing is computed unless start and stopPos are non-negative
   * and stopPos is past start. E.g. start 14 and stopPos 26 measure substring(14,23) and
   * substring(26,76), clipped to the sequence. NaN becomes an empty cell.
   */
  protected void writeGCContent(BufferedWriter bw, String seq, int start, boolean foundEnd, int stopPos) throws IOException {
    double gcCont = Double.NaN;
    double upGCCont = Double.NaN;
    double dsGCCont = Double.NaN;

    if (start >= 0 && stopPos >= 0 && stopPos > start) {
      if (foundEnd) {
        gcCont = computeGCContent(seq.substring(start, stopPos - 3));
      }

      if (start >= 10) {
        String upstream = seq.substring(0, start);
        upGCCont = computeGCContent(upstream);
      }
      if (foundEnd) {
        long end = stopPos + 50;
        String downstream = seq.substring(stopPos, Math.min(seq.length(), (int) end));
        if (downstream.length() >= 20) {
          dsGCCont = computeGCContent(downstream);
        }
      }
    }

    bw.write("\t" + (Double.isNaN(gcCont) ? "" : gcCont));
    bw.write("\t" + (Double.isNaN(upGCCont) ? "" : upGCCont));
    bw.write("\t" + (Double.isNaN(dsGCCont) ? "" : dsGCCont));
  }

  /**
   * Ten columns per sample, in the map's key order; writeRPFOccupancies must be called with the
   * same map so that its cells line up.
   */
  public void writeRPFOccupancyHeaders(Map<String, BBFileReader[][]> readers, BufferedWriter bw) throws IOException {
    for (String sample : readers.keySet()) {
      bw.write(
          "\t" + sample + " Total RNA-Seq mass" + "\t" + sample + " Total RPF mass");
      bw.write("\t" + sample + " RNA-Seq mass in CDS" + "\t" + sample + " RPF mass in CDS" + "\t" + sample + " translation efficiency");
      bw.write("\t" + sample + " RNA-Seq mass in uORF" + "\t" + sample + " RPF mass in uORF");
      bw.write("\t" + sample + " uORF translation efficiency" + "\t" + sample + " Fraction of RPF captured in uORF" + "\t" + sample + " Enrichment of RPFs captured in uORF");
    }
  }

  /**
   * Builds ten cells per sample and writes them in one call. They are total RNA-Seq and RPF, CDS
   * RNA-Seq and RPF, and CDS efficiency (RPF over RNA-Seq, only when CDS RNA-Seq is at least 100).
   * Then come ORF RNA-Seq and RPF, ORF efficiency (only when ORF RNA-Seq is at least 10), and
   * footprint share and enrichment in the ORF under the same conditions analyzeTISU uses. E.g. CDS
   * RPF 300 over RNA-Seq 150 gives 2.0. Missing CDS or ORF values (NaN) print as empty cells.
   */
  public void writeRPFOccupancies(Map<String, BBFileReader[][]> readers, Map<String, double[]> totalRPF, Map<String, double[]> totalRNASeq,
      Map<String, double[]> cdsRPF, Map<String, double[]> cdsRNASeq, Map<String, double[]> uorfRPF, Map<String, double[]> uorfRNASeq, BufferedWriter bw, int minRNASeqStarts) throws IOException {
    String str = "";

    for (String sample : readers.keySet()) {
      double[] myUORFRPF = uorfRPF.get(sample);
      double[] myUORFRNASeq = uorfRNASeq.get(sample);
      str += "\t" + totalRNASeq.get(sample)[1] + "\t" + totalRPF.get(sample)[1] + "\t" + (Double.isNaN(cdsRNASeq.get(sample)[1]) ? "" : cdsRNASeq.get(sample)[1]) + "\t" + (Double.isNaN(cdsRPF.get(sample)[1]) ? "" : cdsRPF.get(sample)[1])
          + "\t" + (Double.isNaN(cdsRNASeq.get(sample)[1]) || cdsRNASeq.get(sample)[1] < 100 ? "" : cdsRPF.get(sample)[1] / cdsRNASeq.get(sample)[1])
          + "\t" + (Double.isNaN(myUORFRNASeq[1]) ? "" : myUORFRNASeq[1]) + "\t" + (Double.isNaN(myUORFRPF[1]) ? "" : myUORFRPF[1]) + "\t" + (Double.isNaN(myUORFRNASeq[1]) || myUORFRNASeq[1] < 10 ? "" : myUORFRPF[1] / myUORFRNASeq[1]);
      // Share and enrichment both need an expressed transcript, some footprints and ORF RNA-Seq
      // above 0; otherwise two empty cells are written.
      if (totalRNASeq.get(sample)[1] > minRNASeqStarts && totalRPF.get(sample)[1] > 0
          && !Double.isNaN(uorfRNASeq.get(sample)[1]) && uorfRNASeq.get(sample)[1] > 0) {
        double rpfsInUORF = (uorfRPF.get(sample)[1] / totalRPF.get(sample)[1]);
        str += "\t" + rpfsInUORF;
        double enrichmentInUORF = (myUORFRPF[1] / totalRPF.get(sample)[1] / (myUORFRNASeq[1] / totalRNASeq.get(sample)[1]));
        str += "\t" + enrichmentInUORF;
      } else {
        str += "\t\t";
      }
    }

    bw.write(str);
  }

	/**
	 * Counts codon usage in ORF coding sequences and in a dinucleotide-preserving shuffle of each,
	 * and writes three tables under outFile. Apart from first and last codons, counts are
	 * per-sequence presence: each sequence adds at most 1 to a codon or dicodon, because only its
	 * key set is merged. The first codon is counted separately, the last non-stop codon counts as
	 * last when the sequence is longer than 6, and stop codons are skipped everywhere.
	 */
	public void analyzeCodonFrequencies(String outFile, AbstractList<String> codingSeqs) throws IOException {

		SortedMap<String,Integer> firstCodonCount = new TreeMap<String, Integer>();
		SortedMap<String,Integer> lastCodonCount = new TreeMap<String, Integer>();

		SortedMap<String,Integer> codonCount = new TreeMap<String, Integer>();
		SortedMap<String,Integer> offsetCount = new TreeMap<String, Integer>();

		SortedMap<String,Integer> diCodonCount = new TreeMap<String, Integer>();
		SortedMap<String,Integer> diOffsetCount = new TreeMap<String, Integer>();

		UShuffle ushuff = new UShuffle();

		for (String seq : codingSeqs) {

			SortedMap<String,Integer> myOffsetCodonCount = new TreeMap<String, Integer>();
			SortedMap<String,Integer> myOffsetDiCodonCount = new TreeMap<String, Integer>();

			String prevCodon = "";

			SortedMap<String,Integer> myCodonCount = new TreeMap<String, Integer>();
			SortedMap<String,Integer> myDiCodonCount = new TreeMap<String, Integer>();

			// The codon at offset 0 is the first codon. Codons from offset 3 on add to the
			// sequence's codon set, and from offset 6 on they also form a dicodon with the codon
			// before.
			for (int l = 0; l < seq.length() - 2;l += 3) {
				String codon = seq.substring(l, l + 3);
				if (codon.equals("TAG") || codon.equals("TGA") || codon.equals("TAA"))
					continue;
				if (l > 0) { 
					CollectionUtil.incCountMap(myCodonCount, codon);
					//The first codon is not used as part of a dicodon
					if (l > 3)
						CollectionUtil.incCountMap(myDiCodonCount, prevCodon + codon);
				}
				else
					CollectionUtil.incCountMap(firstCodonCount, codon);	

				prevCodon = codon;		
			}
			// prevCodon now holds the last non-stop codon.
			if (seq.length() > 6)
				CollectionUtil.incCountMap(lastCodonCount, prevCodon);


			// Shuffling needs at least 3 characters; shorter sequences make substring throw.
			char[] shuffledChars = new char[seq.length()];
			//for offset - dinucleotide-preserving shuffle of the sequence without its last 3 nt
			ushuff.shuffle(seq.substring(0,seq.length() - 3).toCharArray(), shuffledChars , seq.length() - 3, 2);		
			String shuffled = new String(shuffledChars);

			// Background codons come from the shuffled string, read in the same frame.
			for (int l = 0; l < shuffled.length() - 2;l += 3) {
				String codon = shuffled.substring(l, l + 3);
				if (codon.equals("TAG") || codon.equals("TGA") || codon.equals("TAA"))
					continue;
				CollectionUtil.incCountMap(myOffsetCodonCount, codon);	

				//The first codon is not used as part of a dicodon
				if (l > 3)
					CollectionUtil.incCountMap(myOffsetDiCodonCount, prevCodon + codon);	
				prevCodon = codon;		
			}


			for (String codon : myCodonCount.keySet()) {
				CollectionUtil.incCountMap(codonCount,codon);
			}

			for (String codon : myOffsetCodonCount.keySet()) {
				CollectionUtil.incCountMap(offsetCount,codon);
			}


			for (String dicodon : myDiCodonCount.keySet()) {
				CollectionUtil.incCountMap(diCodonCount,dicodon);
			}

			for (String dicodon : myOffsetDiCodonCount.keySet()) {
				CollectionUtil.incCountMap(diOffsetCount,dicodon);
			}

		}

		// Totals skip codons containing N, and the offset, first and last totals include only
		// codons also seen in real sequences.
		int sumCodons = 0;
		int sumOffset = 0;
		int sumFirst = 0;
		int sumLast = 0;
		for(String codon : codonCount.keySet()) {
			if (codon.indexOf("N") > -1)
				continue;
			sumCodons += codonCount.get(codon);
			if (offsetCount.containsKey(codon))
				sumOffset += offsetCount.get(codon);
			if (firstCodonCount.containsKey(codon))
				sumFirst += firstCodonCount.get(codon);		
			if (lastCodonCount.containsKey(codon))
				sumLast += lastCodonCount.get(codon);		
		}

		int diSumCodons = 0;
		int diSumOffset = 0;
		for(String dicodon : diCodonCount.keySet()) {
			if (dicodon.indexOf("N") > -1)
				continue;
			// Dicodons never seen in shuffled sequences get 0, so their offset frequency prints as
			// 0.
			if (!diOffsetCount.containsKey(dicodon))
				diOffsetCount.put(dicodon,0);
			diSumCodons += diCodonCount.get(dicodon);
			diSumOffset += diOffsetCount.get(dicodon);
		}	

		Map<String, String> geneCode = TranslationUtilities.loadMapping("genetic_code.txt");
		Map<String, String> fullNameCode = TranslationUtilities.loadMapping("genetic_code.txt","\t",1,3);



		BufferedWriter bwCodons = OutputUtilities.openOutput(outFile + ".codons.txt");
		BufferedWriter bwFirstCodons = OutputUtilities.openOutput(outFile + ".firstCodons.txt");
		BufferedWriter bwDiCodons = OutputUtilities.openOutput(outFile + ".dicodons.txt");

		bwCodons.write("Codon\tCount\tFreqReal\tFreqOffset\n");
		bwDiCodons.write("Codon\tCount\tFreqReal\tFreqOffset\n");

		// The codons file holds codon, presence count, and real and shuffled frequencies. The
		// firstCodons file adds amino acid, name, first count, and pseudocounted first and last
		// frequencies.
		for (String codon : codonCount.keySet()) {
			if (codon.indexOf("N") > -1)
				continue;
			bwCodons.write(codon + "\t"+codonCount.get(codon) + "\t" + ((float)codonCount.get(codon)/sumCodons) + "\t" + 
					((offsetCount.containsKey(codon) ? offsetCount.get(codon) : 0.0f)/sumOffset) + "\n");

			//Pseudocount (0.5) smoothing
			int firstCount = firstCodonCount.containsKey(codon) ? firstCodonCount.get(codon) : 0;
			int lastCount = lastCodonCount.containsKey(codon) ? lastCodonCount.get(codon) : 0;
			// Pseudocount of 0.5 per codon key: e.g. 64 keys, 100 first codons in total and a
			// count of 9 give 9.5 / (100 + 32) = 0.072.
			bwFirstCodons.write(codon + "\t" + geneCode.get(codon) + "\t" + fullNameCode.get(codon) + "\t" + firstCount +  "\t" + (float)(firstCount+0.5)/(sumFirst + 0.5 * codonCount.size()) + "\t" 
					+ ((float)codonCount.get(codon)/sumCodons) + "\t" +
					((float)(offsetCount.containsKey(codon) ? offsetCount.get(codon) : 0)/sumOffset)+"\t" + (float)(lastCount + 0.5)/(sumLast + 0.5 * codonCount.size()) + "\n");
		}

		for (String dicodon : diCodonCount.keySet()) {
			if (dicodon.indexOf("N") > -1)
				continue;
			bwDiCodons.write(dicodon + "\t"+diCodonCount.get(dicodon) + "\t" + ((float)diCodonCount.get(dicodon)/diSumCodons) + "\t" + ((float)diOffsetCount.get(dicodon)/diSumOffset) + "\n");
		}

		bwDiCodons.close();	
		bwCodons.close();
		bwFirstCodons.close();
	}


	/**
	 * Creates a database of 5'UTRs
	 */
	public LocatedGeneDb generate5UTRDatabase(LocatedGeneDb refseqGenes,int min5UTRLength) {

		// Each 5'UTR model spans start to CDS start on '+' genes and CDS end to end on '-' genes,
		// with exons clipped to that span and CDS bounds set to -1.
		LocatedGeneDb utr5s = new LocatedGeneDb(refseqGenes.getSpecies());
		for (String chr : refseqGenes.getChrNames()) {
			for(LocatedGene gene : refseqGenes.getGenesByChr(chr)) {
				// Non-coding genes have no 5'UTR and are skipped.
				if (gene.getCdsStart() == gene.getCdsEnd())
					continue;
				if (gene.get5UTRExonicLength() < min5UTRLength)
					continue;
				LocatedGene utrGene = null;
				if (gene.getOrientation() == '+') {
					utrGene = utr5s.addGene(gene.getChrName(), gene.getIdentifier(), gene.getStart(), gene.getCdsStart(), gene.getOrientation(), gene.getName(), gene.getDescription(),-1,-1,gene.getExons(gene.getStart(),gene.getCdsStart()), new HashMap<>());
				}
				else {
				 utrGene = utr5s.addGene(gene.getChrName(), gene.getIdentifier(),  gene.getCdsEnd(), gene.getEnd(), gene.getOrientation(), gene.getName(), gene.getDescription(), -1, -1,gene.getExons(gene.getCdsEnd(),gene.getEnd()), new HashMap<>());
				}
				if (utrGene.getExonicLength() < 0) {
					int i = -1;
				}
			}
		}
		return utr5s;
	}


	/**
	 * Writes zebrafish 5'UTRs of at least 100 bases three ways: as exon BED padded by 50 bases, as
	 * sequences from the 2bit genome, and as a binary database.
	 */
	public void generate5UTRDatabase() throws IOException {
	
		int min5UTRLength = 100;
		
		LocatedGeneDb drGenes = AnalyzeDevelopmentalTFs.loadZebrafishGenes();
		LocatedGeneDb drUtr5s = generate5UTRDatabase(drGenes, min5UTRLength);
		LincUtils.splitBEDExons(padGeneModels(drUtr5s,50),"Z:/zf/dr7.genes.utr5s.exons.bed");
		LincUtils.fetchSequences(drUtr5s, "zf/danRer7.2bit","lincs/mm9.refseq_genes.utr5s.fa");		
		drUtr5s.writeBinary("zf/dr7.genes.utr5s.bin");
	}
	
	
	/**
	 * Collects ids from the first column of a table with a header, splitting on ';' to unpack
	 * cluster lists such as those writeTISUs writes. "A;B;" gives A and B, because Java's split
	 * drops the trailing empty string.
	 */
	public Set<String> loadIDs(String tisuFile) throws IOException {
		Set<String> set = new HashSet<String>();
		for (String[] row : OutputUtilities.readStringTable(tisuFile,true)) {
			for (String id : row[0].split(";"))	{
				set.add(id);
			}
		}
		return set;
	}

	/**
	 * Builds three gene modules from TISU id lists (converted from refseq to gene ids), tests them
	 * for annotation enrichment against all coding refseq genes as background, and opens the
	 * interactive viewer.
	 */
	public void analyzeGenes() throws IOException {

		Species species = TaxonomyUniverse.getHuman();

		AbstractList<String> refseqs = OutputUtilities.readIds("lincs/tisuUTR5s.txt");

		Map<String, String> refseq2gene = StandardIdentifierConversions.getConversion(species,IdentifierType.REFSEQ, IdentifierType.ENTREZ_GENE); 
		NCBIGeneDB domain = loadHSADomain(TaxonomyUniverse.getHuman());

		InteractionMap im  = new InteractionMap("-");
		
		
		AnnotationDBManager paths = initHumanAnnotations(domain);
		
		ModuleSet sm = new ModuleSet();

		LocatedGeneDb refseqGenes = LocatedGeneDb.generateDb(TaxonomyUniverse.getHuman(),"hg19.refseq_genes.01012013.txt");	
		refseqGenes.removeNonCoding(0);
		
		sm.addModule(new Module("TISU", im,im.getOrAddInteractors(TranslationUtilities.translate(refseqs,refseq2gene))));
		sm.addModule(new Module("TISU genes", im,im.getOrAddInteractors(TranslationUtilities.translate(loadIDs("lincs/hg19.tisu.gene.txt"),refseq2gene))));
		sm.addModule(new Module("TISU uORF", im,im.getOrAddInteractors(TranslationUtilities.translate(loadIDs("lincs/hg19.tisu.5UTR.txt"),refseq2gene))));

		Set<String> bgSet = new HashSet<String>(TranslationUtilities.translate(refseqGenes.getIdentifiers(),refseq2gene));
				
		sm.computeEnrichments(paths, bgSet);

		SubsetAnalyzer applic = new SubsetAnalyzer(new ModuleSet[] {sm},im,null,TaxonomyUniverse.getHuman(),domain,paths,null,null,bgSet);
		im.obtainSymbols(domain);

		applic.startViewer();


	}
	
	


	public void analyzeCodingSequenceCodonFrequencies() throws IOException {
		analyzeCodingSequenceCodonFrequencies(LocatedGeneDb.generateDb(TaxonomyUniverse.getHuman(),"hg19.refseq_genes.01012013.txt"),"rnaloc/hg19.2bit","lincs/humanShort.codons.txt",75);
	}


	
	/**
	 * Collects coding sequences of non-redundant coding loci of up to maxSize codons (3 * maxSize
	 * bases, 225 for 75) on regular chromosomes, removes 3 bases from each end, and runs
	 * analyzeCodonFrequencies on the rest. Because of the trim, the codon counted there as first
	 * is the CDS's second codon. Sequences under 10 bases are skipped.
	 */
	public void analyzeCodingSequenceCodonFrequencies(LocatedGeneDb refseqGenes, String twoBitFile,String outFile, int maxSize) throws IOException {
		refseqGenes.removeNonCoding(0);
		
		refseqGenes = AnalyzeChromatinMarks.extractNonRedundantLoci(refseqGenes);	
		LocatedGeneDb codingGenes = new LocatedGeneDb(TaxonomyUniverse.getHuman());
		for (String chr :refseqGenes.getChrNames()) {
			if (chr.indexOf("random") > -1 || chr.indexOf("hap") > -1)
				continue;
			for (LocatedGene gene : refseqGenes.getGenesByChr(chr)) {
				if (gene.getCDSExonicLength() > 3*maxSize)
					continue;
				// The model spans only the CDS, with the CDS exons as its exons, so the fetched
				// sequences are coding sequences.
				codingGenes.addGene(chr, gene.getIdentifier(), gene.getCdsStart(), gene.getCdsEnd(), 
					gene.getOrientation(), gene.getName(), "-", gene.getCdsStart(),gene.getCdsEnd(),gene.getExons(gene.getCdsStart(), gene.getCdsEnd()), new HashMap<>());
			}
		}
		
		BasicSequenceContainer seqs = LincUtils.fetchSequences(codingGenes,twoBitFile);
		
		AbstractList<String> strs = new ArrayList<String>();
		
		for (String header : seqs.getAllHeaders())	{
			String str = seqs.getSequence(header).iterator().next().getSeq();
			if (str.length() < 10)
				continue;
			strs.add(str.substring(3,str.length()-3));
		}
		
		analyzeCodonFrequencies(outFile, strs);
	}
	
	
	
	/**
	 * Runs two comparisons: lincRNA peptides against 5'UTR peptides, and 5'UTR peptides against
	 * themselves, the latter with empty manual annotations.
	 */
	public void processBLASTOutput() throws IOException {
		LocatedGeneDb humanLincs = AnalyzeDevelopmentalTFs.loadHumanLincs();
		LocatedGeneDb refseqGenes = LocatedGeneDb.generateDb(TaxonomyUniverse.getHuman(),"hg19.refseq_genes.01012013.txt");
		refseqGenes.removeNonCoding(0);
		
		LocatedGeneDb humanManual = IdentifyRNASeqBasedLincRNAs.loadHumanManual();
		LocatedGeneDb dummyManual = new LocatedGeneDb(TaxonomyUniverse.getHuman());
		
		processBLASTOutput("W:/labuser/sequence/uorfs/tisuLincsVs5UTRs.txt","W:/labuser/sequence/uorfs/tisuLincs.txt.peptides.fa","W:/labuser/sequence/uorfs/tisuUTR5s.txt.peptides.fa",
				humanLincs,refseqGenes,humanManual,dummyManual);
		processBLASTOutput("W:/labuser/sequence/uorfs/tisu5UTRsVs5UTRs.txt","W:/labuser/sequence/uorfs/tisuUTR5s.txt.peptides.fa","W:/labuser/sequence/uorfs/tisuUTR5s.txt.peptides.fa",
				refseqGenes,refseqGenes,dummyManual,dummyManual);
	}
	
	/**
	 * Prints pairs from a tab hit table between two peptide FASTA files: non-self rows with column
	 * 10 at most 0.01 whose genes are both found and do not overlap exonically. Gene ids are the
	 * record names with their last '.N' suffix removed, matching how analyzeTISU names peptides.
	 * Each printed line holds both ids, positions and manual annotations, columns 10 and 11, and
	 * both peptide sequences.
	 */
	public void processBLASTOutput(String filename,String seqFile1, String seqFile2,LocatedGeneDb genes1, LocatedGeneDb genes2, LocatedGeneDb manual1, LocatedGeneDb manual2) throws IOException {

		BasicSequenceContainer seqs1 = BasicSequenceContainer.fromFASTA(seqFile1, OutputUtilities.CompressionType.UNCOMPRESSED);
		BasicSequenceContainer seqs2 = BasicSequenceContainer.fromFASTA(seqFile2, OutputUtilities.CompressionType.UNCOMPRESSED);
		

		double minP = 0.01;
		
		for (String[] row : OutputUtilities.readStringTable(filename, false)) {
			// Self hits are skipped, so only peptides from different records are reported.
			if (row[0].equals(row[1]))
				continue;
			double p = Double.parseDouble(row[10]);
			if (p > minP)
				continue;
			
			String id1 = row[0];
			String id2 = row[1];
			LocatedGene gene1 = genes1.getGeneByID(id1.substring(0,id1.lastIndexOf('.')));
			LocatedGene gene2 = genes2.getGeneByID(id2.substring(0,id2.lastIndexOf('.')));
			// Exonic overlap means the two peptides come from the same locus, so such pairs are
			// dropped.
			if (gene1 == null || gene2 == null || gene1.getExonOverlap(gene2) > 0)
				continue;
						
			System.out.println(id1 + "\t" + gene1.getPositionString() + "\t" + AnalyzeChromatinMarks.getManualAnnot(gene1.getPosition(),manual1) + 
					"\t" + id2 + "\t" + gene2.getPositionString() + "\t" + AnalyzeChromatinMarks.getManualAnnot(gene2.getPosition(),manual2) + "\t" + 
					row[10] + "\t" + row[11] + "\t" + 
					seqs1.getSequence(id1).iterator().next().getSeq() + "\t" +
					seqs2.getSequence(id2).iterator().next().getSeq());
		}
		
	}
	

	public void analyzeUORFPhyloP() throws IOException {
		throw new Error("Unresolved compilation problems: \n\tThe method analyzeConservation(String, String, String, String) in the type LincRNAMetaGeneAnalysis is not applicable for the arguments (String, LocatedGeneDb[], BBFileReader[], int, int, int, int)\n\tThe method analyzeConservation(String, String, String, String) in the type LincRNAMetaGeneAnalysis is not applicable for the arguments (String, LocatedGeneDb[], BBFileReader[], int, int, int, int)\n\tThe method analyzeConservation(String, String, String, String) in the type LincRNAMetaGeneAnalysis is not applicable for the arguments (String, LocatedGeneDb[], BBFileReader[], int, int, int, int)\n\tThe method analyzeConservation(String, String, String, String) in the type LincRNAMetaGeneAnalysis is not applicable for the arguments (String, LocatedGeneDb[], BBFileReader[], int, int, int, int)\n");
	}
	
	
	/**
	 * Returns a padded version of db, built on getDeepCopy. Each gene's start moves pad bases left
	 * (not below 0) and its end pad bases right, and the first exon's start and last exon's end
	 * are stretched to match. E.g. a gene at 1000 to 2000 with pad 50 becomes 950 to 2050.
	 */
	protected LocatedGeneDb padGeneModels(LocatedGeneDb db,int pad) {
		LocatedGeneDb out = db.getDeepCopy();
		for (String chr : out.getChrNames()) {
			for (LocatedGene gene: out.getGenesByChr(chr)) {
				gene.setStartPosition(Math.max(0,gene.getStart() - pad));
				gene.setEndPosition(gene.getEnd() + pad);
				gene.getExon(0)[0] = Math.max(0,gene.getStart());
				gene.getExon(gene.sizeExons() - 1)[1] = gene.getEnd();
			}
		}	
		return out;
	}

	/**
	 * Counts nucleotides at 21 offsets, -10 to +10, around the mature offsets of CDS start and CDS
	 * end. For each offset and nucleotide column it writes the log2 of the pseudocounted frequency
	 * over 0.25. E.g. 60 of 100 counts give (60.25/101)/0.25 = 2.39, about 1.25 in log2, and an
	 * offset with no counts gives 0. Genes whose sequence is missing, or whose CDS positions map
	 * outside exons, are skipped.
	 */
	public void analyzeSequencePrefs(String filename, LocatedGeneDb db, String twoBitFile, BasicSequenceContainer seqs) throws IOException {
		
		double pseudo = .25;
		BufferedWriter bwStartPrefs = OutputUtilities.openOutput(filename+".cdsstart.txt");
		BufferedWriter bwEndPrefs = OutputUtilities.openOutput(filename+".cdsend.txt");
		
		bwStartPrefs.write("Pos\tA\tU\tG\tC\n");
		bwEndPrefs.write("Pos\tA\tU\tG\tC\n");
		
		System.out.println("Finished fetching");
		
		int[][] startCounts = new int[21][4];
		int[][] endCounts = new int[21][4];
		int[] startAll = new int[21];
		int[] endAll = new int[21];
		
		for (String chr : db.getChrNames()) {
			for (LocatedGene gene : db.getGenesByChr(chr)) {
				if (seqs.getSequence(gene.getIdentifier())==null)
					continue;
				String seq = seqs.getSequence(gene.getIdentifier()).iterator().next().getSeq();
				// The CDS start offset is that of the first coding base (CDS start on '+', CDS end
				// minus 1 on '-'). The CDS end offset is that of the base after the CDS (CDS end
				// on '+', CDS start minus 1 on '-').
				int cdsStartPos = extractPositionInMature(gene, gene.getOrientation()=='+' ? gene.getCdsStart() : (gene.getCdsEnd()-1L));
				int cdsEndPos = extractPositionInMature(gene, gene.getOrientation()=='+' ? gene.getCdsEnd() : (gene.getCdsStart()-1L));
				
				if ((cdsStartPos==-1) || (cdsEndPos==-1)) {
					System.err.println("Error with "+gene.getIdentifier());
					continue;
				}
				String tisType = seq.substring(cdsStartPos, cdsStartPos+3);
				// Nucleotide counts in a window of +-10 around the CDS start
				for (int k=cdsStartPos-10; k <= cdsStartPos+10; k++) {
					// Offsets outside the sequence and characters with column -1 are not counted,
					// so totals can differ between offsets.
					if (k <0 || k >= seq.length())
						continue;
					if (c2ind[seq.charAt(k)]!=-1) {
						startCounts[k-cdsStartPos+10][c2ind[seq.charAt(k)]]++;
						startAll[k-cdsStartPos+10]++;
					}
				}
				for (int k=cdsEndPos-10; k <= cdsEndPos+10; k++) {
					if (k <0 || k >= seq.length())
						continue;
					if (c2ind[seq.charAt(k)]!=-1) {
						endCounts[k-cdsEndPos+10][c2ind[seq.charAt(k)]]++;
						endAll[k-cdsEndPos+10]++;
					}
				}
			}
		}
		
		for (int i=0; i < startAll.length; i++) {
			bwStartPrefs.write(String.valueOf(i-10));
			for (int j=0; j < 4; j++) {
				double nom = pseudo + startCounts[i][j];
				double denom = 4*pseudo + startAll[i];
				
				// log2 of the frequency relative to a uniform background
				double llr = Math.log(nom/denom / .25)/Math.log(2);
				bwStartPrefs.write("\t"+llr);
			}
			bwStartPrefs.write("\n");
		}
		
		for (int i=0; i < endAll.length; i++) {
			bwEndPrefs.write(String.valueOf(i-10));
			for (int j=0; j < 4; j++) {
				double nom = pseudo + endCounts[i][j];
				double denom = 4*pseudo + endAll[i];
				
				double llr = Math.log(nom/denom / .25)/Math.log(2);
				bwEndPrefs.write("\t"+llr);
				
			}
			bwEndPrefs.write("\n");
			
		}
		
		bwStartPrefs.close();
		bwEndPrefs.close();
	}
	
	public void analyzeSequencePrefs() throws IOException {
		 
		BBFileReader pp100hg19 = new BBFileReader("/home/labs/examplelab/exampleuser/ucsctracks/hg19/hg19.phyloP46way.bw");
		
		padGeneModels(LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), "lincs/tisuUTR5s.txt.attractors.bed"),50);
		padGeneModels(LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), "lincs/tisuUTR5s.txt.distractors.bed"),50);
		padGeneModels(LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), "LeeTIS_Starts.txt.uorfs.bed"),50);
		padGeneModels(LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), "LeeTIS_Starts.txt.tisuorfs.bed"),50);
		LocatedGeneDb oORF = padGeneModels(LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), "LeeTIS_Starts.txt.oorfs.bed"),50);
		LocatedGeneDb oORFTISU = padGeneModels(LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), "LeeTIS_Starts.txt.tisuoorfs.bed"),50);
		padGeneModels(LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), "LeeTIS_Starts_lincs.txt.uorfs.bed"),50);
		padGeneModels(LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), "LeeTIS_Starts_lincs.txt.tisuorfs.bed"),50);
		padGeneModels(LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), "lincs/tisuLincs.txt.attractors.bed"),50);
		padGeneModels(LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), "lincs/tisuLincs.txt.distractors.bed"),50);
		padGeneModels(LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), "lincs/mm9.tisuUTR5s.txt.attractors.bed"),50);
		padGeneModels(LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), "lincs/mm9.tisuUTR5s.txt.distractors.bed"),50);
		padGeneModels(LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), "lincs/Ingolia_Starts.txt.uorfs.bed"),50);
		padGeneModels(LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), "lincs/Ingolia_Starts.txt.tisuorfs.bed"),50);
		padGeneModels(LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), "lincs/dr7.tisuUTR5s.txt.attractors.bed"),50);
		padGeneModels(LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), "lincs/dr7.tisuUTR5s.txt.distractors.bed"),50);
			
		LocatedGeneDb refseqGenes = LocatedGeneDb.generateDb(TaxonomyUniverse.getHuman(), "hg19.refseq_genes.01012013.txt");
		refseqGenes.removeNonCoding(0);
		BasicSequenceContainer.fromFASTA("/home/labs/examplelab/shared/data/lincComp/hg19.coding.fa.gz", OutputUtilities.CompressionType.GZIP);
		
		LocatedGeneDb mmRefseqGenes = LocatedGeneDb.generateDb(TaxonomyUniverse.getHuman(), "lincs/neuro/mm9.refseq_genes.072712.txt");
		mmRefseqGenes.removeNonCoding(0);
		BasicSequenceContainer.fromFASTA("/home/labs/examplelab/shared/data/lincComp/mm9.coding.fa.gz", OutputUtilities.CompressionType.GZIP);
		
		LocatedGeneDb drGenes = AnalyzeDevelopmentalTFs.loadZebrafishGenes();
		drGenes.removeNonCoding(0);
		LincUtils.fetchSequences(drGenes, "zf/danRer7.2bit");
		
		// Only the two overlapping-ORF sets read above are profiled, with sequences fetched from
		// the human 2bit genome for their padded models.
		analyzeSequencePrefs("lincs/uORF.human.UTR5.tisuOORF.Seq", oORFTISU, "rnaloc/hg19.2bit", LincUtils.fetchSequences(oORFTISU, "rnaloc/hg19.2bit"));
		analyzeSequencePrefs("lincs/uORF.human.UTR5.allOORF.Seq", oORF, "rnaloc/hg19.2bit", LincUtils.fetchSequences(oORF, "rnaloc/hg19.2bit"));
		
		}
	
	//Load a position-to-value profile from column col (1-based) of a table file
	public void loadPhyloPProfile(String name, String filename, int col, AbstractList<SortedMap<Integer, Float>> maps, AbstractList<String> names) throws IOException {
		if (names!=null) names.add(name);
		SortedMap<Integer,Float> myMap = new TreeMap<>();
		for (String[] ss : OutputUtilities.readStringTable(filename, false)) {
			// The key is column 0 as an integer position, and the value is column col counted from
			// 1, so col 2 reads index 1. Later rows with the same key replace earlier ones.
			myMap.put(Integer.parseInt(ss[0]), Float.parseFloat(ss[col-1]));
		}
		maps.add(myMap);
		
	}
	
	//dir = 0: profiled around the start, dir = 1: around the stop
	public void comparePhyloPProfiles(AbstractList<SortedMap<Integer, Float>> maps, AbstractList<String> names, int start, int dir) throws IOException {
		System.out.println("ID\tOutsideCons\tInsideCons\tInsideKey\tInsideNonKey\tFrame1\tFrame2\tFrame3");
		for (int ind = 0; ind < maps.size(); ind++) {
			AbstractList<Float> outside = new ArrayList<>();
			AbstractList<Float> inside = new ArrayList<>();
			AbstractList<Float> keyCodon = new ArrayList<>();
			AbstractList<Float> posOne = new ArrayList<>();
			AbstractList<Float> posTwo = new ArrayList<>();
			AbstractList<Float> posThree = new ArrayList<>();
			AbstractList<Float> nonKeyCodon = new ArrayList<>();
			SortedMap<Integer,Float> map = maps.get(ind);
			for (int key : map.keySet()) {
				float val = maps.get(ind).get(key).floatValue();
				// Positions before start (around a start) or at and after start (around a stop)
				// are outside; the rest are inside.
				if ((dir==0 && key < start) || (dir==1 && key >= start)) {
					outside.add(val);
				} else {
					inside.add(val);
					// The first 3 inside positions form the key codon, the next 3 belong to no
					// sub-list, and those at least 6 away are non-key and split by frame.
					if ((dir==0 && (key < start+3)) || (dir==1 && key >= start-3)) {
						keyCodon.add(val);
					} else if ((dir==0 && key >= start+6) || (dir==1 && key < start-6)) {
						nonKeyCodon.add(val);
						// Around a start the frame is (key - start) % 3; around a stop it is
						// measured from start - 99. Keys more than 99 before start give negative
						// remainders in Java and fall into the third list. E.g. start 0 and key 7
						// give frame 1.
						int frame = (dir==0) ? (key-start)%3 : (key-(start-99))%3;
						if (frame==0) {
							posOne.add(val);
						} else if (frame==1) {
							posTwo.add(val);
						} else {
							posThree.add(val);
						}
					}
				}
			}
			// Each cell is the median (50th percentile) of its list.
			System.out.println(names.get(ind)+"\t"+VecCalc.getPercentile(50, ListCalc.getFloatArr(outside))+"\t"+
			VecCalc.getPercentile(50, ListCalc.getFloatArr(inside))+"\t"+
			VecCalc.getPercentile(50, ListCalc.getFloatArr(keyCodon))+"\t"+
			VecCalc.getPercentile(50, ListCalc.getFloatArr(nonKeyCodon))+"\t"+
			VecCalc.getPercentile(50, ListCalc.getFloatArr(posOne))+"\t"+
			VecCalc.getPercentile(50, ListCalc.getFloatArr(posTwo))+"\t"+
			VecCalc.getPercentile(50, ListCalc.getFloatArr(posThree)));
			if (names.get(ind).equals("Human TIS lincRNA all")) {
				int i = 1;
			}
		}
	}
	
	/**
	 * Loads start and stop profiles, using column 2 or 3 of some files as separate sets, and
	 * compares them with the boundary at 0.
	 */
	public void comparePhyloPProfiles() throws IOException {
		AbstractList<String> startNames = new ArrayList<>();
		AbstractList<String> endNames = new ArrayList<>();
		AbstractList<SortedMap<Integer, Float>> consStarts = new ArrayList<>();
		AbstractList<SortedMap<Integer, Float>> consEnds = new ArrayList<>();
		loadPhyloPProfile("Human coding","lincs/PhyloP.GenesCDSStart.txt",2, consStarts, startNames);
		loadPhyloPProfile("Human TIS 5'UTR TISU","lincs/uORF.human.UTR5.TIS_TISU.PhyloPCDSStart.txt",2, consStarts, startNames);
		loadPhyloPProfile("Human TIS 5'UTR all","lincs/uORF.human.UTR5.TIS_TISU.PhyloPCDSStart.txt",3, consStarts, startNames);
		
		loadPhyloPProfile("Human TIS lincRNA TISU","lincs/uORF.human.linc.TIS_TISU.PhyloPCDSStart.txt",2, consStarts, startNames);
		loadPhyloPProfile("Human TIS lincRNA all","lincs/uORF.human.linc.TIS_TISU.PhyloPCDSStart.txt",3, consStarts, startNames);
		
		loadPhyloPProfile("Human RPF 5'UTR Attractor","lincs/uORF.human.UTR5.Attractor_Distractor.PhyloPCDSStart.txt",2, consStarts, startNames);
		loadPhyloPProfile("Human RPF lincRNA Attractor","lincs/uORF.human.linc.Attractor_Distractor.PhyloPCDSStart.txt",2, consStarts, startNames);
		
		
		loadPhyloPProfile("Human coding","lincs/PhyloP.GenesCDSEnd.txt",2, consEnds, endNames);
		loadPhyloPProfile("Human TIS 5'UTR TISU","lincs/uORF.human.UTR5.TIS_TISU.PhyloPCDSEnd.txt",2, consEnds, endNames);
		loadPhyloPProfile("Human TIS 5'UTR all","lincs/uORF.human.UTR5.TIS_TISU.PhyloPCDSEnd.txt",3, consEnds, endNames);
		
		loadPhyloPProfile("Human TIS lincRNA TISU","lincs/uORF.human.linc.TIS_TISU.PhyloPCDSEnd.txt",2, consEnds, endNames);
		loadPhyloPProfile("Human TIS lincRNA all","lincs/uORF.human.linc.TIS_TISU.PhyloPCDSEnd.txt",3, consEnds, endNames);
		
		loadPhyloPProfile("Human RPF 5'UTR Attractor","lincs/uORF.human.UTR5.Attractor_Distractor.PhyloPCDSEnd.txt",2, consEnds, endNames);
		loadPhyloPProfile("Human RPF lincRNA Attractor","lincs/uORF.human.linc.Attractor_Distractor.PhyloPCDSEnd.txt",2, consEnds, endNames);
		
		comparePhyloPProfiles(consStarts, startNames, 0, 0);
		comparePhyloPProfiles(consEnds, endNames, 0, 1);
		
	}
	
	/**
	 * Same comparison for footprint profiles, with the boundary at -12. The names gathered for the
	 * start profiles are reused for the stop profiles, which pass null.
	 */
	public void compareRPFProfiles() throws IOException {
		AbstractList<String> names = new ArrayList<>();
		AbstractList<SortedMap<Integer, Float>> consStarts = new ArrayList<>();
		AbstractList<SortedMap<Integer, Float>> consEnds = new ArrayList<>();
		loadPhyloPProfile("Human coding","lincs/RPF.GenesCDSStart.txt",2, consStarts, names);
		loadPhyloPProfile("Human TIS 5'UTR TISU","lincs/uORF.human.UTR5.TIS_TISU.RPFCDSStart.txt",2, consStarts, names);
		loadPhyloPProfile("Human TIS 5'UTR all","lincs/uORF.human.UTR5.TIS_TISU.RPFCDSStart.txt",3, consStarts, names);
		
		
		loadPhyloPProfile("Human RPF 5'UTR Attractor","lincs/uORF.human.UTR5.Attractor_Distractor.RPFCDSStart.txt",2, consStarts, names);
		loadPhyloPProfile("Human RPF 5'UTR Distractor","lincs/uORF.human.UTR5.Attractor_Distractor.RPFCDSStart.txt",3, consStarts, names);
		
		loadPhyloPProfile("Human RPF lincRNA Attractor","lincs/uORF.human.linc.Attractor_Distractor.RPFCDSStart.txt",2, consStarts, names);
		loadPhyloPProfile("Human RPF lincRNA Distractor","lincs/uORF.human.linc.Attractor_Distractor.RPFCDSStart.txt",3, consStarts, names);
		
		
		loadPhyloPProfile("Human coding","lincs/RPF.GenesCDSEnd.txt",2, consEnds, null);
		loadPhyloPProfile("Human TIS 5'UTR TISU","lincs/uORF.human.UTR5.TIS_TISU.RPFCDSEnd.txt",2, consEnds, null);
		loadPhyloPProfile("Human TIS 5'UTR all","lincs/uORF.human.UTR5.TIS_TISU.RPFCDSEnd.txt",3, consEnds, null);
		
		loadPhyloPProfile("Human RPF 5'UTR Attractor","lincs/uORF.human.UTR5.Attractor_Distractor.RPFCDSEnd.txt",2, consEnds, null);
		loadPhyloPProfile("Human RPF 5'UTR Distractor","lincs/uORF.human.UTR5.Attractor_Distractor.RPFCDSEnd.txt",3, consEnds, null);
		
		loadPhyloPProfile("Human RPF lincRNA Attractor","lincs/uORF.human.linc.Attractor_Distractor.RPFCDSEnd.txt",2, consEnds, null);
		loadPhyloPProfile("Human RPF lincRNA Distractor","lincs/uORF.human.linc.Attractor_Distractor.RPFCDSEnd.txt",3, consEnds, null);
		
		comparePhyloPProfiles(consStarts, names, -12, 0);
		comparePhyloPProfiles(consEnds, names, -12, 1);
	}
	
	public void processLeeLibrary(String filename) throws IOException {
		BufferedReader br = OutputUtilities.openInput(filename);
		BufferedWriter bw = OutputUtilities.openOutput(filename+".trimmed.fastq");
		
		for (String id = br.readLine(); id!=null; id=br.readLine()) {
			String seq = br.readLine();
			boolean seenMM = false;
			int lastNonA = seq.length()-8;
			boolean isLastA = false;
			// Scan back over the poly-A tail, tolerating a single mismatch
			for (; lastNonA >= 0; lastNonA--) {
				if (seq.charAt(lastNonA)=='A') {
					isLastA = true;
					continue;
				}
				if (seenMM)
					break;
				seenMM = true;
				isLastA = false;
			}
			if (!isLastA)
				lastNonA++;
			if (lastNonA < 25 || lastNonA > 30) {
				br.readLine();
				br.readLine();
				continue;
			}
			bw.write(id+"\n");
			bw.write(seq.substring(0,lastNonA)+"\n");
			bw.write(br.readLine()+"\n");
			bw.write(br.readLine().substring(0,lastNonA)+"\n");
		}
		bw.close();
		br.close();
	}
	public void identifyHumanTISites(String[] readerBase, String[] names, int[] shifts, String outRoot, boolean testLincs, boolean testUTRs) throws IOException {
		BBFileReader[] ltmReaders = new BBFileReader[readerBase.length*2];
		BBFileReader[] cyhReaders = new BBFileReader[readerBase.length*2];
		int[] perShifts = new int[readerBase.length*2];
		for (int k =0; k < names.length; k++) {
			ltmReaders[k*2] = new BBFileReader(readerBase[k]+".LTM.plus.bw");
			ltmReaders[k*2+1] = new BBFileReader(readerBase[k]+".LTM.minus.bw");
			cyhReaders[k*2] = new BBFileReader(readerBase[k]+".CYH.plus.bw");
			cyhReaders[k*2+1] = new BBFileReader(readerBase[k]+".CYH.minus.bw");
			perShifts[k*2] = shifts[k];
			perShifts[k*2+1] = -shifts[k];
		}
		LocatedGeneDb humanManual = IdentifyRNASeqBasedLincRNAs.loadHumanManual();
		LocatedGeneDb humanGenes = AnalyzeDevelopmentalTFs.loadHumanGenes();
		if (testLincs) {
			LocatedGeneDb lincs = AnalyzeDevelopmentalTFs.loadHumanLincs();
			//Remove lincRNAs with exonic overlap to the genes
			lincs.removeExonicOverlapping(humanGenes, true);
			identifyTISites(lincs, humanManual,"/home/labs/examplelab/shared/data/lincComp/hg19.lincs.unmasked.fa.gz",outRoot + "_lincs.txt",ltmReaders,cyhReaders,perShifts,names);
		}
		if (testUTRs) {
			humanGenes.removeNonCoding(0);
			identifyTISites(humanGenes, humanManual,"/home/labs/examplelab/shared/data/lincComp/hg19.coding.fa.gz",outRoot+".txt",ltmReaders,cyhReaders,perShifts,names);
		}
		
	}

	public void identifyMouseTISites(String[] readerBase, String name[], int shifts[], String outRoot, 
									 boolean testLincs, boolean testUTRs) throws IOException {				
		/** INPUT **/
		BBFileReader[] ltmReaders = new BBFileReader[readerBase.length*2];
		BBFileReader[] cyhReaders = new BBFileReader[readerBase.length*2];
		int[] perShifts = new int[readerBase.length*2];
		
		for (int k = 0; k < name.length; k++) {
			ltmReaders[k*2] = new BBFileReader(readerBase[k] + ".LTM.plus.bw");
			ltmReaders[k*2+1] = new BBFileReader(readerBase[k] + ".LTM.minus.bw");		
		
			cyhReaders[k*2] = new BBFileReader(readerBase[k] + ".CYH.plus.bw");
			cyhReaders[k*2+1] = new BBFileReader(readerBase[k] + ".CYH.minus.bw");
			
			perShifts[k*2] = shifts[k];
			perShifts[k*2+1] = -shifts[k];
		}
		
		/** ANALYSIS **/
		LocatedGeneDb manual = IdentifyRNASeqBasedLincRNAs.loadMouseManual();
		LocatedGeneDb genes = AnalyzeDevelopmentalTFs.loadMouseGenes();
		genes.removeNonCoding(0);
		
		if (testLincs) {
			LocatedGeneDb lincs = AnalyzeDevelopmentalTFs.loadMouseLincs();
			lincs.removeExonicOverlapping(genes,true);
			identifyTISites(lincs, manual, "/home/labs/examplelab/shared/data/lincComp/mm9.lincs.unmasked.fa.gz", outRoot + "_lincs.txt",ltmReaders, cyhReaders, perShifts,name);
		}
		if (testUTRs) {
			identifyTISites(genes,manual, "/home/labs/examplelab/shared/data/lincComp/mm9.coding.fa.gz",outRoot + ".txt",ltmReaders, cyhReaders, perShifts,name);
		}
	}
	
	public void identifyTISites(LocatedGeneDb db, LocatedGeneDb humanManual, String faFile, String outFile, 
								BBFileReader[] ltmReaders, BBFileReader[] cyhReaders, int[] shifts,
								String[] sampleNames) throws IOException {		
		BasicSequenceContainer seqs = BasicSequenceContainer.fromFASTA(faFile,OutputUtilities.CompressionType.GZIP);
		System.out.println("Finished loading " + seqs.size() + " sequences");
		
		int maxToRead = Integer.MAX_VALUE;
		float minLTMThres = 10;
		int thres = 0;
		int nReaders = ltmReaders.length/2;
		BufferedWriter bw = OutputUtilities.openOutput(outFile);
		int genesSeen = 0;
		int withoutPeak = 0;
		int withoutProperPeak = 0;
		int withAnnotatedCDS = 0;
		int totalTIS = 0;
		
		bw.write("Chr\tPos\tID\tName\tManual\tPosition\tStrand\tCDS length\t5'UTR length\tTIS pos");
		for(int i = 0; i < nReaders; i++){
			bw.write("\t"+sampleNames[i]+" Reads");
			}
		bw.write("\tClass\tStart delta\tEnd delta\tStart codon\tContext\tStop codon\tStop Context\tStop position\tORF length");
		for(int i = 0; i < nReaders; i++){
			bw.write("\t"+sampleNames[i]+" Captured LTM frac.\t"+sampleNames[i]+" Captured CYH frac.");
			}
		writeGCContentHeaders(bw);
		bw.write("\tLineEnd\n");
		for (String chr : db.getChrNames()) {
			if (chr.indexOf("hap") > -1) {
				continue;
			}
			
			for (LocatedGene gene : db.getGenesByChr(chr)) {
				if (seqs.getSequence(gene.getIdentifier()) == null) {
					System.err.println("Missing sequence for " + gene.getIdentifier() + " " + gene.getPositionString());
					continue;
				}
				
				String seq = seqs.getSequence(gene.getIdentifier()).iterator().next().getSeq();				
				int strandind = (gene.getOrientation() == '+' ? 0 : 1);
				Map<Long, float[]> ltmVals = new HashMap<Long, float[]>();
				Map<Long, float[]> cyhVals = new HashMap<Long, float[]>();
				
				float[] totalLTM = new float[nReaders];
				float[] totalCYH = new float[nReaders];
				
				for (long[] exon: gene.getExons()) {
					for(int readerInd = 0; readerInd < nReaders; readerInd++){
						BigWigIterator bwi = ltmReaders[readerInd*2+strandind].getBigWigIterator(gene.getChrName(), (int)exon[0], gene.getChrName(), (int)exon[1], true);
						while (bwi.hasNext()) {
							WigItem wi = bwi.next();
							if (wi == null) {
								System.err.println("Broken bwi? " + chr);
								break;
							}
							if(wi.getWigValue() < minLTMThres)
								continue;
							
							totalLTM[readerInd] += wi.getWigValue();
							for (long pos = wi.getStartBase(); pos < wi.getEndBase(); pos++) {
								long shiftedPos = pos + shifts[readerInd*2+strandind];
								if (!ltmVals.containsKey(shiftedPos)) {
									ltmVals.put(shiftedPos, new float[nReaders]);
								}
								ltmVals.get(shiftedPos)[readerInd] = wi.getWigValue();
							}
						}
						bwi = cyhReaders[readerInd*2+strandind].getBigWigIterator(gene.getChrName(), (int)exon[0], gene.getChrName(), (int)exon[1], true);
						while (bwi.hasNext()) {
							WigItem wi = bwi.next();
							if(wi == null){
								System.err.println("Broken bwi? " + chr);
								break;
							}						
							totalCYH[readerInd] += wi.getWigValue();
							for (long pos = wi.getStartBase(); pos < wi.getEndBase(); pos++) {
								long shiftedPos = pos + shifts[readerInd*2+strandind];
								if (!cyhVals.containsKey(shiftedPos)) {
									cyhVals.put(shiftedPos, new float[nReaders]);
								}
								cyhVals.get(shiftedPos)[readerInd] = wi.getWigValue();
							}
						}
					}	
				}
				
				if (ltmVals.isEmpty() || (VecCalc.getMax(totalCYH) < 5) || (VecCalc.getMax(totalLTM) < 5)) {
					withoutPeak++;
					continue;
				}
				
				boolean seenAnnotatedCDS = false;
				boolean seenDownstreamCDS = false;
				boolean seenUpstreamCDS = false;
				Set<Long> properPeaks = new HashSet<Long>();
				for (long ltmPos : ltmVals.keySet()) {
					// the value we're looking at. Now we split on the different readers
					float[] myVals = ltmVals.get(ltmPos);
					float[] fractionLTM = new float[nReaders];
					float[] fractionCYH = new float[nReaders];
					float[] fractionDiff = new float[nReaders];
					for(int k = 0; k < fractionLTM.length; k++){
						if (totalLTM[k] != 0)
						{
							fractionLTM[k] = myVals[k]/totalLTM[k];
							fractionCYH[k]= cyhVals.containsKey(ltmPos) ? cyhVals.get(ltmPos)[k]/totalCYH[k] : 0;
							fractionDiff[k] = fractionLTM[k] - fractionCYH[k];
						}							
					}
					
					// keep only positions that are a local maximum within 3 bases
					float mySum = VecCalc.sum(myVals);
					boolean notMax = false;
					for (long closePos = ltmPos - 3; closePos <= ltmPos + 3; closePos++) {
						if (closePos == ltmPos) {
							continue;
						}
						if (ltmVals.containsKey(closePos)) {
							if (VecCalc.sum(ltmVals.get(closePos)) > mySum) {notMax = true;}
						}							
					}
					
					if (notMax) {// stop checks since enough to invalidate
						continue;
					}
					
					
					long cdsStartPos = gene.getCdsStart() == gene.getCdsEnd() ? 0 : extractPositionInMature(gene, gene.getOrientation() == '+' ? gene.getCds5() : gene.getCds5() - 1);
					if (cdsStartPos == -1) {
						continue;
					}
					
					int predictedPos = extractPositionInMature(gene, ltmPos); 
					if ((predictedPos > seq.length() - 20) || (predictedPos < 0)) {
						continue;
					}
					
					// find start/stop
					int stopPos = -1;
					long uORFStop = -1;
					int orfLength = 0;
					String stopCodon = "";
					
					for (int j = predictedPos; j < seq.length() - 2; j += 3) {
						String codon = seq.substring(j, j + 3);
						if (codon.equals("TAG") || codon.equals("TGA") || codon.equals("TAA")) {
							stopCodon = codon;
							stopPos = j + 3; // stopCodon found
							uORFStop = extractRelativePosition(gene, stopPos);
							break;
						}
						orfLength++; // extend
					}
					
					bw.write(chr + "\t" + ltmPos + "\t" + gene.getIdentifier() + "\t" + gene.getName() + "\t" +
							 AnalyzeChromatinMarks.getManualAnnot(gene.getPosition(), humanManual) + "\t" +
							 gene.getPositionString() + "\t" + gene.getOrientation() + "\t" + gene.getCDSExonicLength() + 
							 "\t" + gene.get5UTRExonicLength());
					bw.write("\t" + predictedPos);
					for(int readerInd = 0;readerInd<nReaders;readerInd++){
						bw.write("\t" + ltmVals.get(ltmPos)[readerInd]);
					}
					
					String posClass = "";
					int startDelta = (int)(predictedPos - cdsStartPos);
					int endDelta = (int)(stopPos - cdsStartPos);
					if (Math.abs(startDelta) <= 2) {
						posClass = "Annotated";
						seenAnnotatedCDS = true;
					} else if (startDelta < 0) {
						posClass = "Upstream";
						if (uORFStop > -1) {
							if ((uORFStop >= gene.getCdsStart()) && (uORFStop <= gene.getCdsEnd())) {
							   if (startDelta % 3 == 0) {
								   posClass = "OverlappingInFrame";
							   } else  {
								   posClass = "OverlappingOutOfFrame";
							   }								   
							} 
						}						
					} else if (startDelta < gene.getCDSExonicLength()) {
						posClass = "Truncated";
					} else {
						posClass = "3'UTR";
					}
					bw.write("\t" + posClass + "\t" + (-startDelta) + "\t" + (-endDelta));
					bw.write("\t" + seq.substring(predictedPos, Math.min(seq.length(), predictedPos + 3)));
					bw.write("\t" + seq.substring(Math.max(0, predictedPos - 4), Math.min(seq.length(), predictedPos + 10)));
					bw.write("\t" + stopCodon);
					bw.write("\t" + seq.substring(Math.max(0, stopPos - 7), Math.min(seq.length(), stopPos + 7)));
					bw.write("\t" + stopPos);
					bw.write("\t" + orfLength);
					for(int readerInd = 0;readerInd <nReaders;readerInd++){
						bw.write("\t"+fractionLTM[readerInd]+"\t"+fractionCYH[readerInd]);
					}
					writeGCContent(bw,seq,predictedPos,true,stopPos);
					bw.write("\tX\n");
					properPeaks.add(ltmPos);
					totalTIS++;
				}
				
				if (properPeaks.isEmpty()) {
					withoutProperPeak++;
					continue;
				} 
				
				genesSeen++;
				
				if (seenAnnotatedCDS) {
					withAnnotatedCDS++;
				}
				
				if (genesSeen >= maxToRead) {
					break;
				}
			}	
			if (genesSeen >= maxToRead) {
				break;
			}
		}
		bw.close();
		System.out.println(genesSeen + " genes seen");
		
		System.out.println(withAnnotatedCDS + " genes with annotated CDS start seen");
		
		System.out.println(withoutPeak + " without LTM peak");
		System.out.println(withoutProperPeak + " without proerply enriched LTM peak");
		
		System.out.println(totalTIS + " TISes seen");
	}

	public void analyzeHumanTISites(String root, boolean analyzeLincs,boolean analyzeUTRs) throws IOException{
		Map<String,BBFileReader[][]> readers = loadHumanReaders();
		
		LocatedGeneDb genes = AnalyzeDevelopmentalTFs.loadHumanGenes();
		genes.removeNonCoding(0);
		BBFileReader phyloPReader = new BBFileReader("/home/labs/examplelab/exampleuser/ucsctracks/hg19/hg19.phyloP46way.bw");
		System.out.println("Finished initializing phyloP reader");
		LocatedGeneDb lincs = AnalyzeDevelopmentalTFs.loadHumanLincs();
		if (analyzeLincs) {
			analyzeTISites(root + "_lincs.txt", false, lincs,
					 	   BasicSequenceContainer.fromFASTA("/home/labs/examplelab/shared/data/lincComp/hg19.lincs.unmasked.fa", OutputUtilities.CompressionType.UNCOMPRESSED),
					 	   readers,
					 	   new BBFileReader[] {phyloPReader}); 
		}
		if (analyzeUTRs) {
			analyzeTISites(root + ".txt", true, genes, 
					 	   BasicSequenceContainer.fromFASTA("/home/labs/examplelab/shared/data/lincComp/hg19.coding.fa.gz", OutputUtilities.CompressionType.GZIP),
					 	   readers,
					 	   new BBFileReader[] {phyloPReader}); 
		}
	}
	
	public void analyzeMouseTISites(String root, boolean analyzeLinc, boolean analyzeUTR) throws IOException {
		Map<String,BBFileReader[][]> readers = loadMouseReaders();
		
		LocatedGeneDb genes = LocatedGeneDb.generateDb(TaxonomyUniverse.getHuman(),"mm9.refseq_genes.072712.txt");	

		genes.removeNonCoding(0);
		
		BBFileReader phyloPReader = new BBFileReader("/home/labs/examplelab/shared/ucsctracks/mm9/mm9.vert.phyloP.30way.bw");
		Map<String, Map<String, String>> mouseExtraData = new HashMap<String, Map<String, String>>();
		compileMouseExtraData(mouseExtraData);
		
		if (analyzeLinc) {
			LocatedGeneDb lincs = AnalyzeDevelopmentalTFs.loadMouseLincs();		
			analyzeTISites(root + "_lincs.txt", false, lincs,
				 	   BasicSequenceContainer.fromFASTA("/home/labs/examplelab/shared/data/lincComp/mm9.lincs.unmasked.fa.gz", OutputUtilities.CompressionType.GZIP),
				 	   readers,
				 	   new BBFileReader[] {phyloPReader});
		}
		
		if (analyzeUTR) {
			analyzeTISites(root + ".txt", true, genes, 
					 	   BasicSequenceContainer.fromFASTA("/home/labs/examplelab/shared/data/lincComp/mm9.coding.fa.gz", OutputUtilities.CompressionType.GZIP),
					 	   readers,
					 	   new BBFileReader[] {phyloPReader});
		}
		
	}
	
	protected void writeUORFStartStopConservationHeaders(BufferedWriter bw) throws IOException{
		bw.write("\tStart cons phyloP\tPre-Start cons phyloP\tPost-Start cons phyloP\tStop cons phyloP\tMid-ORF cons phyloP");
	}
	
	protected void writeUORFStartStopConservation(BufferedWriter bw, LocatedGene uORFGene, BBFileReader[] consReader) throws IOException{
		if(uORFGene==null){
			bw.write("\t\t\t\t\t");
			return;
			}
		
		long absStartPos = uORFGene.getStart();
		long absStopPos = uORFGene.getEnd();
		
		double startCodonCons = Double.NaN;
		double stopCodonCons = Double.NaN;
		double preStartCons = Double.NaN;
		double postStartCons = Double.NaN;
		double midORFCons = Double.NaN;
		
		if(uORFGene.getOrientation() == '+'){
			startCodonCons = LincRNAMetaGeneAnalysis.computeRegionAverage(consReader,new GenePositionInfo(uORFGene.getChrName(), absStartPos, absStartPos + 3, uORFGene.getOrientation()));
			preStartCons = LincRNAMetaGeneAnalysis.computeRegionAverage(consReader,new GenePositionInfo(uORFGene.getChrName(), absStartPos - 4, absStartPos, uORFGene.getOrientation()));
			postStartCons = LincRNAMetaGeneAnalysis.computeRegionAverage(consReader,new GenePositionInfo(uORFGene.getChrName(), absStartPos + 3, absStartPos + 7, uORFGene.getOrientation()));
			stopCodonCons = LincRNAMetaGeneAnalysis.computeRegionAverage(consReader,new GenePositionInfo(uORFGene.getChrName(), absStopPos-3, absStopPos, uORFGene.getOrientation()));
		} else{
			startCodonCons = LincRNAMetaGeneAnalysis.computeRegionAverage(consReader,new GenePositionInfo(uORFGene.getChrName(), absStopPos-3, absStopPos, uORFGene.getOrientation()));
			preStartCons = LincRNAMetaGeneAnalysis.computeRegionAverage(consReader,new GenePositionInfo(uORFGene.getChrName(), absStopPos, absStopPos + 4, uORFGene.getOrientation()));
			postStartCons = LincRNAMetaGeneAnalysis.computeRegionAverage(consReader,new GenePositionInfo(uORFGene.getChrName(), absStopPos - 7, absStopPos-3, uORFGene.getOrientation()));
			stopCodonCons = LincRNAMetaGeneAnalysis.computeRegionAverage(consReader,new GenePositionInfo(uORFGene.getChrName(), absStartPos, absStartPos + 3, uORFGene.getOrientation()));			
			}
		
		if(uORFGene.getExonicLength()> 12)
			{
			midORFCons = 0;
			int nBases = 0;
			AbstractList<long[]> midExons = null;
			if(uORFGene.getOrientation() == '+'){
				midExons = uORFGene.getExons(absStartPos + 6, absStopPos -6); // Exons between START+6 and STOP -6
				}
			else{
				midExons = uORFGene.getExons(absStopPos + 6, absStartPos - 6); // Exons between START+6 and STOP-6, accounting for negative strand
				}
			for(long[] midExon : midExons){
				if(midExon[1] > midExon[0]){
				int exonLen = (int) (midExon[1] - midExon[0]);
				midORFCons += LincRNAMetaGeneAnalysis.computeRegionAverage(consReader,new GenePositionInfo(uORFGene.getChrName(), midExon[0], midExon[1], uORFGene.getOrientation()))*exonLen;
				nBases+=exonLen;
				}
			}
			if(nBases >= 3 && !Double.isNaN(midORFCons)){
				midORFCons/=nBases;
				}
			else {
				midORFCons = Double.NaN;
				}
			}
		
		bw.write("\t"+(Double.isNaN(startCodonCons) ? "" : startCodonCons) + 
				 "\t"+(Double.isNaN(preStartCons) ? "" : preStartCons) +
				 "\t"+(Double.isNaN(postStartCons) ? "" : postStartCons) +
				 "\t"+(Double.isNaN(stopCodonCons) ? "" : stopCodonCons) +
				 "\t"+(Double.isNaN(midORFCons) ? "" : midORFCons));
		}	

	public void analyzeTISites(String filename,boolean codingGenes,LocatedGeneDb db,BasicSequenceContainer seqs,Map<String,BBFileReader[][]> readers,BBFileReader[] consReader) throws IOException {
		int maxDistFromStart=200;
		int allSites=0;
		int minRNASeqStarts=30;
		int tisuScoreThres=-2;
		BufferedWriter bwUORF=OutputUtilities.openOutput(filename+".processed.txt");
		BufferedWriter bwOORF=OutputUtilities.openOutput(filename+".processed_oorfs.txt");
		String[][] table=OutputUtilities.readStringTable(filename,true);
		bwUORF.write(OutputUtilities.getLatestTableHeader());
		bwOORF.write(OutputUtilities.getLatestTableHeader());
		bwUORF.write("\tDistance from main\tIn frame with coding\tTISU score");
		bwOORF.write("\tDistance from main\tIn frame with coding\tTISU score");
		writeUORFStartStopConservationHeaders(bwUORF);
		writeRPFOccupancyHeaders(readers,bwUORF);
		writeUORFStartStopConservationHeaders(bwOORF);
		writeRPFOccupancyHeaders(readers,bwOORF);
		bwUORF.write("\n");
		bwOORF.write("\n");
		List<String> headers=Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		Map<String,SortedMap<Long,AbstractList<String[]>>> rowMap=new HashMap<String,SortedMap<Long,AbstractList<String[]>>>();
		for (String[] row : table) {
			String chr=row[headers.indexOf("Chr")];
			if (!rowMap.containsKey(chr))
				rowMap.put(chr,new TreeMap<Long,AbstractList<String[]>>());
			long pos=Long.parseLong(row[headers.indexOf("Pos")]);
			if (!rowMap.get(chr).containsKey(pos)) {
				rowMap.get(chr).put(pos,new ArrayList<String[]>());
				allSites++;
			}
			rowMap.get(chr).get(pos).add(row);
		}
		System.out.println(String.format("%,d",allSites)+" TIS sites");
		double[][] tisuPenalies=getTISUPenalties();
		LocatedGeneDb uORFDB=new LocatedGeneDb(TaxonomyUniverse.getHuman());
		LocatedGeneDb oORFDB=new LocatedGeneDb(TaxonomyUniverse.getHuman());
		LocatedGeneDb tisuORFDB=new LocatedGeneDb(TaxonomyUniverse.getHuman());
		LocatedGeneDb tisuOORFDB=new LocatedGeneDb(TaxonomyUniverse.getHuman());

		int allAnnotated=0;
		int closeTIS=0;
		AbstractList<String> codingSeqs=new ArrayList<String>();
		for (String chr : rowMap.keySet()) {
			System.out.println(chr);
			for (long pos : rowMap.get(chr).keySet()) {
				int myMaxDist=0;
				int myStopPos=0;
				boolean isAnnotated=false;
				boolean isNotUpstream=false;
				boolean isOverlapping=true;
				LocatedGene selectedGene=null;
				String[] selectedRow=null;
				// Pick the farthest valid start (at most one mismatch from AUG) among the rows at this position
				for (String[] row : rowMap.get(chr).get(pos)) {
					String category=row[headers.indexOf("Class")];
					if (category.equals("Annotated")) {
						isAnnotated=true;
						isNotUpstream=true;
						isOverlapping=false;
					}
					else {
						if (!category.equals("Upstream"))
							isNotUpstream=true;
					}
					if (!category.equals("OverlappingOutOfFrame")) isOverlapping=false;
					String startCodon=row[headers.indexOf("Start codon")];
					int mmFromAUG=0;
					if (startCodon.charAt(0)!='A') mmFromAUG++;
					if (startCodon.charAt(1)!='T') mmFromAUG++;
					if (startCodon.charAt(2)!='G') mmFromAUG++;
					if (mmFromAUG>1)
						continue;
					int stopPosition=Integer.parseInt(row[headers.indexOf("Stop position")]);
					if (stopPosition==-1)
						continue;
					int tisPos=Integer.parseInt(row[headers.indexOf("TIS pos")]);
					if (tisPos>=myMaxDist) {
						selectedGene=db.getGeneByID(row[headers.indexOf("ID")]);
						selectedRow=row;
						myMaxDist=tisPos;
						myStopPos=stopPosition;
					}
				}
				if (isAnnotated) allAnnotated++;
				boolean oORF=false;
				if (codingGenes && isNotUpstream) {
					if (!isOverlapping) continue;
					else oORF=true;
				}
				if (myMaxDist>maxDistFromStart) continue;
				if (selectedGene==null) continue;
				closeTIS++;
				String seq=seqs.getSequence(selectedGene.getIdentifier()).iterator().next().getSeq();
				if (myStopPos>myMaxDist+3) {
					String orfSeq=seq.substring(myMaxDist+3,myStopPos);
					codingSeqs.add(orfSeq);
					boolean inFrameWithCoding=false;
					int distFromCoding=-1;
					if (codingGenes) {
						long cdsStart=extractPositionInMature(selectedGene,selectedGene.getOrientation()=='+' ? selectedGene.getCdsStart() : selectedGene.getCdsEnd()-1);
						inFrameWithCoding=(myStopPos%3)==(cdsStart%3);
						distFromCoding=(int)Math.abs(myStopPos-cdsStart);
					}
					
					double tisuScore=scoreMatch(selectedRow[headers.indexOf("Context")], 0, tisuPenalies.length, tisuPenalies);
					long absStartPos=extractRelativePosition(selectedGene,myMaxDist);
					long absStopPos=extractRelativePosition(selectedGene,myStopPos);
					LocatedGene uORFGene=null;
					if (selectedGene.getOrientation()=='+')
						uORFGene=new LocatedGene(selectedGene.getIdentifier(),new GenePositionInfo(selectedGene.getChrName(), absStartPos, absStopPos, selectedGene.getOrientation()), selectedGene.getName(), selectedGene.getDescription(), absStartPos, absStopPos, selectedGene.getExons(absStartPos,absStopPos), new HashMap<>());
					else 
						uORFGene=new LocatedGene(selectedGene.getIdentifier(),new GenePositionInfo(selectedGene.getChrName(), absStopPos, absStartPos, selectedGene.getOrientation()), selectedGene.getName(), selectedGene.getDescription(), absStopPos, absStartPos, selectedGene.getExons(absStopPos,absStartPos), new HashMap<>());
					uORFGene.setStartPosition(uORFGene.getExon(0)[0]);
					uORFGene.setEndPosition(uORFGene.getExon(uORFGene.sizeExons()-1)[1]);
					uORFGene.setCdsStart(uORFGene.getExon(0)[0]);
					uORFGene.setCdsEnd(uORFGene.getExon(uORFGene.sizeExons()-1)[1]);
					if (oORF) {
						oORFDB.addGene(uORFGene);
						if (tisuScore >= tisuScoreThres)
							tisuOORFDB.addGene(uORFGene);
					}
					else {
						uORFDB.addGene(uORFGene);
						if (tisuScore>=tisuScoreThres)
							tisuORFDB.addGene(uORFGene);
					}
					Map<String,double[]> totalRPF=new HashMap<String,double[]>();
					Map<String,double[]> totalRNASeq=new HashMap<String,double[]>();
					Map<String,double[]> cdsRPF=new HashMap<String,double[]>();
					Map<String,double[]> cdsRNASeq=new HashMap<String,double[]>();
					Map<String,double[]> uorfRPF=new HashMap<String,double[]>();
					Map<String,double[]> uorfRNASeq=new HashMap<String,double[]>();
					computeRPFOccupancies(readers,totalRPF,totalRNASeq,cdsRPF,cdsRNASeq,uorfRPF,uorfRNASeq,selectedGene,uORFGene,codingGenes,true,null);

					BufferedWriter bw=(oORF ? bwOORF : bwUORF);
					bw.write(selectedRow[0]);
					for (int k=1; k<selectedRow.length; k++) bw.write("\t"+selectedRow[k]);
					bw.write("\t"+distFromCoding+"\t"+inFrameWithCoding);
					bw.write("\t"+tisuScore);
					writeUORFStartStopConservation(bw,uORFGene,consReader);
					writeRPFOccupancies(readers,totalRPF,totalRNASeq,cdsRPF,cdsRNASeq,uorfRPF,uorfRNASeq,bw,minRNASeqStarts);
					bw.write("\n");
				}
			}	
		}
		analyzeCodonFrequencies(filename+".codons", codingSeqs);
		System.out.println(String.format("%,d",allAnnotated)+" annoated start sites");
		System.out.println(String.format("%,d",closeTIS)+" close enough to the 5' end");
		bwUORF.close();
		bwOORF.close();
		LincUtils.writeBEDFile(uORFDB, filename+".uorfs.bed", "");
		LincUtils.writeBEDFile(padGeneModels(uORFDB,50), filename+".padded_uorfs.bed", "");
		LincUtils.writeBEDFile(tisuORFDB, filename+".tisuorfs.bed", "");
		LincUtils.writeBEDFile(oORFDB, filename+".oorfs.bed", "");
		LincUtils.writeBEDFile(padGeneModels(oORFDB,50), filename+".padded_oorfs.bed", "");
		LincUtils.writeBEDFile(tisuOORFDB, filename+".tisuoorfs.bed", "");
	}
	public void combineCodonData() throws IOException {
		String[] filenames=new String[]{"lincs/humanCoding.codons.txt","lincs/mouseCoding.codons.txt","lincs/zfCoding.codons.txt","lincs/flyCoding.codons.txt","LeeTIS_Starts.txt.codons","LeeTIS_Starts_lincs.txt.codons","lincs/Ingolia_Starts.txt.codons","lincs/Ingolia_Starts_lincs.txt.codons","lincs/tisuUTR5s.txt.attractors","lincs/tisuLincs.txt.attractors","lincs/mm9.tisuUTR5s.txt.attractors","lincs/mm9.tisuLincs.txt.attractors","lincs/dr7.tisuUTR5s.txt.attractors","lincs/dr7.tisuLincs.txt.attractors"};
		String[] names=new String[]{"HumanCoding","MouseCoding","ZebrafishCoding","FlyCoding","HumanTISUTR","HumanTISLinc","MouseTISUTR","MouseTISLinc","HumanUTRAttractors","HumanLincAttractors","MouseUTRAttractors","MouseLincAttractors","ZebrafishUTRAttractors","ZebrafishLincAttractors"};
		
		Map<String,float[]> fracsFirst=new HashMap<String,float[]>(); 
		Map<String,float[]> fracsLast=new HashMap<String,float[]>(); 
		Map<String,float[]> fracs1=new HashMap<String,float[]>();
		Map<String,float[]> fracs2=new HashMap<String,float[]>();
		Map<String,String> aa2name=TranslationUtilities.loadMapping("genetic_code.txt", "\t", 2, 3);
		Map<String,Set<String>> aa2codon=TranslationUtilities.loadMultiMapping("genetic_code.txt", "\t", 2,1);
		Map<String,String> codon2aa=TranslationUtilities.loadMapping("genetic_code.txt","\t",1,2);
		for (int k=0; k<names.length; k++) {
			String[][] table=OutputUtilities.readStringTable(filenames[k]+".codons.txt",true);
			List<String> headers=Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
			Map<String,String[]> firstTable=OutputUtilities.loadTableMap(filenames[k]+".firstCodons.txt",1,false);
			for (int rowInd=0; rowInd<table.length; rowInd++) {
				String[] row=table[rowInd];
				if (!fracs1.containsKey(row[0])) {
					fracs1.put(row[0],new float[names.length]);
					fracsFirst.put(row[0],new float[names.length]);
					fracsLast.put(row[0],new float[names.length]);
					fracs2.put(row[0],new float[names.length]);
				}
				fracs1.get(row[0])[k]=Float.parseFloat(row[headers.indexOf("FreqReal")]);
				fracs2.get(row[0])[k]=Float.parseFloat(row[headers.indexOf("FreqOffset")]);
				fracsFirst.get(row[0])[k]=Float.parseFloat(firstTable.get(row[0])[4]);
				fracsLast.get(row[0])[k]=Float.parseFloat(firstTable.get(row[0])[7]);
			}
		}
		BufferedWriter bwCodonCombined=OutputUtilities.openOutput("lincs/codonsCombined.txt");
		BufferedWriter bwCodonFirst=OutputUtilities.openOutput("lincs/codonsFirst.txt");
		BufferedWriter bwCodonLast=OutputUtilities.openOutput("lincs/codonsLast.txt");
		BufferedWriter bwAACombined=OutputUtilities.openOutput("lincs/aaCombined.txt");
		BufferedWriter bwAAFirst=OutputUtilities.openOutput("lincs/aaFirst.txt");
		BufferedWriter bwAALast=OutputUtilities.openOutput("lincs/aaLast.txt");
		bwCodonCombined.write("Codon\tAA\tName");
		bwCodonFirst.write("Codon\tAA\tName");
		bwCodonLast.write("Codon\tAA\tName");
		bwAACombined.write("AA\tName");
		bwAAFirst.write("AA\tName");
		bwAALast.write("AA\tName");
		for (int k=0; k<names.length; k++) {
			bwAACombined.write("\t"+names[k]);
			bwAAFirst.write("\t"+names[k]);
			bwAALast.write("\t"+names[k]);
			bwCodonCombined.write("\t"+names[k]);
			bwCodonFirst.write("\t"+names[k]);
			bwCodonLast.write("\t"+names[k]);
		}
		bwCodonCombined.write("\n");
		bwCodonFirst.write("\n");
		bwCodonLast.write("\n");
		bwAACombined.write("\n");
		bwAAFirst.write("\n");
		bwAALast.write("\n");
		ExtendedDataMatrix codonData=new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		ExtendedDataMatrix aaData=new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		codonData.setConditionTitles(names);
		aaData.setConditionTitles(names);
		for (String codon : fracs1.keySet()) {
			String aa=codon2aa.get(codon);
			bwCodonCombined.write(codon+"\t"+aa+"\t"+aa2name.get(aa));
			bwCodonFirst.write(codon+"\t"+aa+"\t"+aa2name.get(aa));
			bwCodonLast.write(codon+"\t"+aa+"\t"+aa2name.get(aa));
			float[] prof=new float[names.length];
			for (int k=0; k<names.length; k++) {
				double llr=Math.log(fracs1.get(codon)[k]/fracs2.get(codon)[k])/Math.log(2);
				bwCodonCombined.write("\t"+String.format("%3.3f", llr));
				double llrFirst=Math.log(fracsFirst.get(codon)[k]/fracs1.get(codon)[k])/Math.log(2);
				bwCodonFirst.write("\t"+String.format("%3.3f", llrFirst));
				double llrLast=Math.log(fracsLast.get(codon)[k]/fracs1.get(codon)[k])/Math.log(2);
				bwCodonLast.write("\t"+String.format("%3.3f", llrLast));
				prof[k]=(float)llr;
			}
			codonData.addRow(codon, aa, prof);
			bwCodonCombined.write("\n");
			bwCodonFirst.write("\n");
			bwCodonLast.write("\n");
		}
		bwCodonCombined.close();
		bwCodonFirst.close();
		bwCodonLast.close();
		for (String aa : aa2codon.keySet()) {
			if (aa.equals("*")) {
				continue;
			}
			bwAACombined.write(aa+"\t"+aa2name.get(aa));
			bwAAFirst.write(aa+"\t"+aa2name.get(aa));
			bwAALast.write(aa+"\t"+aa2name.get(aa));
			float[] aaProf=new float[names.length];
			for (int k=0; k<names.length; k++) {
				float frac1=0,frac2=0,fracFirst=0,fracLast=0;
				for (String codon : aa2codon.get(aa)) {
					frac1+=fracs1.get(codon)[k];
					frac2+=fracs2.get(codon)[k];
					fracFirst+=fracsFirst.get(codon)[k];
					fracLast+=fracsLast.get(codon)[k];
				}
				double llr=Math.log(frac1/frac2)/Math.log(2);
				double llrFirst=Math.log(fracFirst/frac1)/Math.log(2);
				double llrLast=Math.log(fracLast/frac1)/Math.log(2);
				bwAACombined.write("\t"+String.format("%3.3f", llr));
				bwAAFirst.write("\t"+String.format("%3.3f", llrFirst));
				bwAALast.write("\t"+String.format("%3.3f", llrLast));
				aaProf[k]=(float)llr;
			}
			aaData.addRow(aa, aa, aaProf);
			bwAACombined.write("\n");
			bwAAFirst.write("\n");
			bwAALast.write("\n");
		}
		bwAACombined.close();
		bwAAFirst.close();
		bwAALast.close();
		SimilarityMatrix<String> codonSim=new SimilarityMatrix<String>(Arrays.asList(names));
		SimilarityMatrix<String> aaSim=new SimilarityMatrix<String>(Arrays.asList(names));
		for (int i=0; i<names.length; i++) {
			for (int j=i; j<names.length; j++) {
				codonSim.setSimilarity(i, j,SimpleCorrelationAnalysis.computeSimilarityIgnoringNaNs(codonData.getDataColumn(i),codonData.getDataColumn(j),CorrelationType.PEARSON_CORRELATION)[0]);
				aaSim.setSimilarity(i, j,SimpleCorrelationAnalysis.computeSimilarityIgnoringNaNs(aaData.getDataColumn(i),aaData.getDataColumn(j),CorrelationType.PEARSON_CORRELATION)[0]);
			}
		}
		System.out.println(codonSim.toString());
		System.out.println(aaSim.toString());
	}

    public void computeBackgroundTranslationEfficiencies(String[] organisms)
        throws IOException {
        String[] auxFileList;
        Map<String, Map<String,String>> auxDataMaps;
        if (Arrays.asList(organisms).indexOf("hg19") > -1) {
            SortedMap<String, BBFileReader[][]> readers = 
                loadHumanReaders();
            auxFileList = new String[] { };
            auxDataMaps = new HashMap<String, Map<String,String>>();
            LocatedGeneDb db =
                LocatedGeneDb.generateDb(TaxonomyUniverse.getHuman(),
                                         "hg19.refseq_genes.01012013.txt");
            db.removeNonCoding(0);
            computeBackgroundTranslationEfficiencies("human.translation.bg.txt", db,
                                                     readers, null, auxFileList, auxDataMaps);
        } 
        if (Arrays.asList(organisms).indexOf("mm9") > -1) { 
            SortedMap<String, BBFileReader[][]> readers = 
                loadMouseReaders();
            auxFileList = new String[] { };
            auxDataMaps = new HashMap<String, Map<String,String>>();
            
            LocatedGeneDb db =
                LocatedGeneDb.generateDb(TaxonomyUniverse.getHuman(),
                                         "mm9.refseq_genes.072712.txt");
            db.removeNonCoding(0);
            
            computeBackgroundTranslationEfficiencies("mouse.translation.bg.txt", db,
            									     readers, null, auxFileList, auxDataMaps);
        }
        if (Arrays.asList(organisms).indexOf("dr7") > -1) { 
            SortedMap<String, BBFileReader[][]> readers = 
                loadZebrafishReaders();
         
            LocatedGeneDb db = AnalyzeDevelopmentalTFs.loadZebrafishGenes();
            
            computeBackgroundTranslationEfficiencies("zf.translation.bg.txt", db,
                                                     readers, null, new String[] {}, new HashMap());
        }
    }

    protected void writeRepressionHeaders(BufferedWriter bw, String[] auxDataMapNames) 
        throws IOException {
        for (String name : auxDataMapNames) {
            bw.write("\t" + name);
        }
    }

    protected void writeRepressionData(BufferedWriter bw, Set<LocatedGene> genes, List<String> miRNAFields,
                                       Map<String, Object[][]> translationMap, String[] auxDataMapNames, Map<String,Map<String,String>> auxDataMaps) 
        throws IOException {
        float[] translationData = null; 
        String[] nanoData = null;
        String[] auxData = null;
        
        for (LocatedGene g : genes) {
            if ((translationMap != null) &&
                (translationMap.containsKey(g.getIdentifier()))) {
                if (translationData == null) {
                    translationData = new float[3];
                }
                translationData[0] += (Float)translationMap.get(g.getIdentifier())[0][0];
                translationData[1] += (Float)translationMap.get(g.getIdentifier())[0][1];
                translationData[2] += (Float)translationMap.get(g.getIdentifier())[0][2];
                nanoData = (String[])translationMap.get(g.getIdentifier())[1];
            }
            for (int i=0; i < auxDataMapNames.length; i++) {
                if ((auxDataMaps != null) &&
                    (auxDataMaps.get(auxDataMapNames[i]).containsKey(g.getIdentifier()))) {
                    if (auxData == null) {
                        auxData = new String[auxDataMapNames.length];
                    }
                    auxData[i] = auxDataMaps.get(auxDataMapNames[i]).get(g.getIdentifier());
                }
            } 
        }
            
        if (translationData != null) {
            bw.write("\t" + translationData[0]);
            bw.write("\t" + translationData[1]);
            bw.write("\t" + translationData[2]);
            if (translationData[0] >= 0.5) {
                bw.write("\t" + (Math.log(translationData[1]/translationData[0])/Math.log(2)) + "\t" + (Math.log(translationData[2]/translationData[0])/Math.log(2)));
            } else {
                bw.write("\t\t");
            }
        } else {
            bw.write("\t\t\t\t\t");
        }
        if (nanoData != null) {
            bw.write("\t" + nanoData[miRNAFields.indexOf("124 3'UTR sites")]);
            bw.write("\t" + nanoData[miRNAFields.indexOf("155 3'UTR sites")]);
            bw.write("\t" + nanoData[miRNAFields.indexOf("Total 124 targets")]);
            bw.write("\t" + nanoData[miRNAFields.indexOf("Total 155 targets")]);
        } else {
            bw.write("\t\t\t\t");
        }
        if (auxData != null) {
            for (int i=0; i < auxData.length; i++) {
                if (auxData[i] != null) {
                    bw.write("\t" + auxData[i]);
                } else {
                    bw.write("\t");
                }
            }
        } else {
            for (int i=0; i < auxDataMapNames.length; i++) {
                bw.write("\t");
            }
            
        }
    }

    public void computeBackgroundTranslationEfficiencies(String outFileName, LocatedGeneDb db,
                                                         SortedMap<String, BBFileReader[][]> readers,
                                                         Map<String, Object[][]> translationMap, String[] auxDataMapNames, Map<String,Map<String,String>> auxDataMaps) 
        throws IOException {
        Map<String,int[]> banksTotal = new TreeMap<String, int[]>(); 
        for (String sampleName : readers.keySet()) {
            banksTotal.put(sampleName, new int[2]);
        }
        BufferedWriter bw = OutputUtilities.openOutput(outFileName);
        bw.write("ID");
        for (String sampleName : readers.keySet()) {
            bw.write("\t" + sampleName);
        }
        bw.write("\tExonic length\tCDS length\t5'UTR length\t3'UTR length");
        writeRepressionHeaders(bw, auxDataMapNames);
        bw.write("\n");
        for (String c : db.getChrNames()) { 
            System.out.println(c);
            List<SortedSet<LocatedGene>> chrClusters = LincUtils.clusterByOverlaps(db, c, false);
            for (SortedSet<LocatedGene> cluster : chrClusters) {
                // Representative: the coding transcript with the longest CDS
                LocatedGene mainLinc = null;
                for (LocatedGene g : cluster) {
                    if ((g.getCdsStart() == g.getCdsEnd()) || 
                        (mainLinc != null) && (mainLinc.getCDSExonicLength() >= g.getCDSExonicLength())) {
                        continue;
                    }
                    mainLinc = g;  
                }
                if (mainLinc == null) {
                    continue;
                }
                Map<String, double[]> totalRPFValues = new HashMap<String, double[]>();
                Map<String, double[]> totalReadValues = new HashMap<String, double[]>();
                Map<String, double[]> coreRPFValues = new HashMap<String, double[]>(); 
                Map<String, double[]> coreReadValues = new HashMap<String, double[]>();
                Map<String, double[]> uORFRPFValues = new HashMap<String, double[]>(); 
                Map<String, double[]> uORFReadValues = new HashMap<String, double[]>();            
                // Compute read counts over the representative transcript
                computeRPFOccupancies(readers, totalRPFValues, totalReadValues,                          
                                      coreRPFValues, coreReadValues, uORFRPFValues, uORFReadValues,
                                      mainLinc, null, true, false, null);
                // Report
                // TE and fragment count
                bw.write(mainLinc.getIdentifier());
                for (String sampleName : readers.keySet()) {
                    bw.write("\t");
                    if (!Double.isNaN(coreReadValues.get(sampleName)[1]) && (coreReadValues.get(sampleName)[1] >= 100)) {
                        bw.write(String.valueOf(coreRPFValues.get(sampleName)[1]/coreReadValues.get(sampleName)[1]));
                    }
                    
                    int[] data = banksTotal.get(sampleName);
                    data[0] += totalReadValues.get(sampleName)[1];
                    data[1] += totalRPFValues.get(sampleName)[1];
                }
                bw.write("\t" + mainLinc.getExonicLength() + "\t" + mainLinc.getCDSExonicLength() +
                         "\t" + mainLinc.get5UTRExonicLength() + "\t" + mainLinc.get3UTRExonicLength());

                bw.write("\n");
            }
        }
        for (String sampleName : readers.keySet()) {
            System.out.println(sampleName + "\t" + banksTotal.get(sampleName)[0] + "\t" + banksTotal.get(sampleName)[1]);
        }
        bw.close();
    }

    public Map<String, Object[][]> matchMiRNARepressionData(LocatedGeneDb mainDB) throws IOException {
        String[][] expTable = OutputUtilities.readStringTable("/home/labs/lab1/user1/misc/nano/HEK293.expData.gz", false,
                                                              OutputUtilities.CompressionType.GZIP);
        Map<String, String[]> expMap = new HashMap<String, String[]>();
        for (String[] line : expTable)  { 
            expMap.put(line[0], line);            
        }
        String inFileName = "nano/all.txt";
        Map<String, String[]> miRNADataMap = new HashMap<String, String[]>();
        String[][] miRNATable=OutputUtilities.readStringTable(inFileName, true);

        for (String[] row : miRNATable) {
            miRNADataMap.put(row[0], row);
        }
        String[] miRNADataFields=OutputUtilities.getLatestTableHeader().split("\t");
        int matchCount = 0;
        Map<String, Object[][]> nanoRepressionMap = new HashMap<String, Object[][]>();
        LocatedGeneDb nanoDB = LocatedGeneDb.generateDb(mainDB.getSpecies(), "nano/refseq_genes_012011.txt");
        for (String c : mainDB.getChrNames()) {            
            if (!nanoDB.getChrNames().contains(c)) {
                continue;
            }
            for (LocatedGene mainLinc : mainDB.getGenesByChr(c)) {
                for (LocatedGene nanoLinc : nanoDB.getGenesByChr(c)) {
                    if ((mainLinc.getOrientation() == nanoLinc.getOrientation()) &&
                        (Math.abs(mainLinc.get5End()-nanoLinc.get5End()) <= 100)) {
                        String[] nanoLincExpData = expMap.get(nanoLinc.getIdentifier());
                        if (nanoLincExpData == null) {
                            continue;
                        }
                                       
                        if (miRNADataMap.containsKey(nanoLinc.getIdentifier())) {
                            float expMock = ((Float.parseFloat(nanoLincExpData[2].split(",")[0]) +
                                              Float.parseFloat(nanoLincExpData[2].split(",")[1]))/2);
                            float expMiR124 = ((Float.parseFloat(nanoLincExpData[3].split(",")[0]) +
                                                Float.parseFloat(nanoLincExpData[3].split(",")[1]))/2);
                            float expMiR155 = ((Float.parseFloat(nanoLincExpData[4].split(",")[0]) +
                                                Float.parseFloat(nanoLincExpData[4].split(",")[1]))/2);
                            
                            nanoRepressionMap.put(mainLinc.getIdentifier(), 
                                                  new Object[][] { new Float[] {expMock, expMiR124, expMiR155}, 
                                                                   miRNADataMap.get(nanoLinc.getIdentifier()) });

                            matchCount += 1;
                            break;
                        }
                    }
                }
            }
        }
        System.out.println(matchCount);
        return nanoRepressionMap;
    }

    public void analyzeTISUsInVikramArrays() throws IOException {
        float tisuCutoff = 3;
        Map<String, String[]> isTargetMap = OutputUtilities.loadTableMap("lincs/isTarget.txt", 1, true);
        Map<String, String[]> signalIntensityMap = OutputUtilities.loadTableMap("lincs/foldChanges.txt", 1, true);
        List<String> fsHeaders = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
        Map<String, String[]> leeTISUMap = OutputUtilities.loadTableMap("LeeTIS_Starts.txt.processed.txt", 3, true);
        List<String> leeTISUHeaders = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
        Map<String, String[]> tisuMapRPF = OutputUtilities.loadTableMap("lincs/tisuUTR5s.txt", 1, true);
        List<String> rpfHeaders = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
        
        Map<String, Set<String>> refseq2ENST =
            StandardIdentifierConversions.getMultiConversion(TaxonomyUniverse.getHuman(),
                                                             IdentifierType.REFSEQ, IdentifierType.ENSEMBL_TRANSCRIPT);
        // The RPF table is keyed by RefSeq, so each set also holds its own RefSeq.
        for (String refseq : refseq2ENST.keySet()) {
            refseq2ENST.get(refseq).add(refseq);
        }
        LocatedGeneDb gdb =
            LocatedGeneDb.generateDb(TaxonomyUniverse.getHuman(),
                                     "hg19.refseq_genes.01012013.txt");
        gdb.removeNonCoding(0);
        Set<String> tisuTotal = new HashSet<String>();
        Set<String> allTisTISU = new HashSet<String>();
        Set<String> allTisNonTISU = new HashSet<String>();
        Set<String> rpfTISU = new HashSet<String>();
        Set<String> rpfTISUAll = new HashSet<String>();
        
        for (String ens : leeTISUMap.keySet()) {
            String[] arr = leeTISUMap.get(ens);
            float tisuScore = Float.parseFloat(arr[leeTISUHeaders.indexOf("TISU score")]);
            if (tisuScore >= -tisuCutoff) {
                allTisTISU.add(arr[leeTISUHeaders.indexOf("ID")]);
            } else {
                allTisNonTISU.add(arr[leeTISUHeaders.indexOf("ID")]);
            }
        }
        for (String ens : tisuMapRPF.keySet()) {
            String[] arr = tisuMapRPF.get(ens);
            float tisuScore = Float.parseFloat(arr[rpfHeaders.indexOf("TISU score")]);
            if (tisuScore >= -tisuCutoff) {
                rpfTISUAll.add(arr[rpfHeaders.indexOf("ID")]);
            } else {
                rpfTISU.add(arr[rpfHeaders.indexOf("ID")]);
            }
        }
        tisuTotal.addAll(allTisTISU);
        tisuTotal.addAll(allTisNonTISU);
        tisuTotal.addAll(rpfTISUAll);
        tisuTotal.addAll(rpfTISU);
        System.out.println(tisuTotal.size() + "\tEns\t" + allTisTISU.size() + "\tTIS_TISU\t" + allTisNonTISU.size() + "\tTIS_Non-TISU");
        for (int fcCol=1; fcCol < fsHeaders.size(); fcCol++) {
            List<Float> nonTargets = new ArrayList<Float>();
            List<Float> tisuTargetsTIS = new ArrayList<Float>();
            List<Float> tisuTargetsRPF = new ArrayList<Float>();

            List<Float> nonTISTISUTargets = new ArrayList<Float>();
            List<Float> uORFTargets = new ArrayList<Float>();

            for (String id : signalIntensityMap.keySet()) {
                if (!isTargetMap.containsKey(id)) {
                    continue;
                }
                if (!refseq2ENST.containsKey(id)) {
                    continue;
                }
                Set<String> ensts = refseq2ENST.get(id);
                String isTarget = isTargetMap.get(id)[fcCol];
                String fc = signalIntensityMap.get(id)[fcCol];
                if (fc.equals("NA")) {
                    continue;
                }
                if (isTarget.equals("1")) {
                    if (CollectionUtil.sizeOverlap(ensts, allTisTISU) > 0) {
                        tisuTargetsTIS.add(Float.parseFloat(fc));
                    } else if (CollectionUtil.sizeOverlap(ensts, allTisNonTISU) > 0) {
                        nonTISTISUTargets.add(Float.parseFloat(fc));
                    } else {
                        uORFTargets.add(Float.parseFloat(fc));
                    } 
                    if (CollectionUtil.sizeOverlap(ensts, rpfTISUAll) > 0) {
                        tisuTargetsRPF.add(Float.parseFloat(fc));
                    }
                } else {
                    if (CollectionUtil.sizeOverlap(ensts, tisuTotal) > 0) {
                        nonTargets.add(Float.parseFloat(fc));
                    }
                }
            }
            System.out.print(fsHeaders.get(fcCol) + "\t" + tisuTargetsTIS.size() + "\t" + tisuTargetsRPF.size() + "\t" + nonTISTISUTargets.size() + "\t" + uORFTargets.size() + "\t" + nonTargets.size());
            if (tisuTargetsTIS.size() >= 4) {
                System.out.print("\t" + VecCalc.getPercentile(50, ListCalc.getFloatArr(tisuTargetsTIS)) + 
                                 "\t" + VecCalc.getPercentile(50, ListCalc.getFloatArr(nonTISTISUTargets)) +
                                 "\t" + VecCalc.getPercentile(50, ListCalc.getFloatArr(uORFTargets)) +
                                 "\t" + VecCalc.getPercentile(50, ListCalc.getFloatArr(nonTargets)));
            }
            if (tisuTargetsRPF.size() >= 4) {
                System.out.print("\t" + VecCalc.getPercentile(50, ListCalc.getFloatArr(tisuTargetsRPF)));
            }
            System.out.println();
        }
    }
    
    public void analyzeTISUORFConservation() throws IOException {
        throw new Error("Unresolved compilation problems: \n\tThe method initDatasets(boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean) in the type AnalyzeDevelopmentalTFs is not applicable for the arguments (boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean)\n\tThe method analyzeConservation(String, String, List<String>, List<String>, Map<String,String[]>, Map<String,String[]>, Map<String,String>, Map<String,String>, Map<String,Set<String>>, Map<String,Set<String>>, Map<String,Set<String>>, Map<String,Set<String>>, BufferedWriter, BufferedWriter) in the type AnalyzeLincRNATranslation is not applicable for the arguments (String, String, List<String>, Map<String,String[]>, Map<String,String[]>, Map<String,String>, Map<String,String>, Map<String,Set<String>>, Map<String,Set<String>>, Map<String,Set<String>>, Map<String,Set<String>>, BufferedWriter, BufferedWriter)\n");
    }

    public void analyzeRPFUORFConservation() throws IOException {
        throw new Error("Unresolved compilation problem: \n\tThe method initDatasets(boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean) in the type AnalyzeDevelopmentalTFs is not applicable for the arguments (boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean)\n");
    }

	public void analyzeConservation(String name1, String name2, List<String> headers1, List<String> headers2, Map<String, String[]> table1, Map<String, String[]> table2, Map<String, String> conv1, Map<String, String> conv2, Map<String, Set<String>> orths1, Map<String, Set<String>> orths2, Map<String, Set<String>> ensg2enst1, Map<String, Set<String>> ensg2enst2, BufferedWriter bwConservedTISU, BufferedWriter bwWithCons) throws IOException {
		Map<String, String[]> transTable1 = new HashMap<String, String[]>();
		for (String humanID : table1.keySet()) {

			// IDs of the first species are converted only when a conversion map is given
			String humanENST = humanID;
			if (conv1 != null) {
				humanENST = 	conv1.get(humanID);
			}

			if (humanENST == null) {
				continue;
			}
			transTable1.put(humanENST, table1.get(humanID));
		}
		Map<String, String[]> transTable2 = new HashMap<String, String[]>();
		for (String mouseID : table2.keySet()) {

			// IDs of the second species are converted only when a conversion map is given
			String mouseENST = mouseID;
			if (conv2 != null) {
				mouseENST = conv2.get(mouseID);
			}

			if (mouseENST == null) {
				continue;
			}
			transTable2.put(mouseENST, table2.get(mouseID));


		}
		int minTISUScore = -2;

		// Species1 in species2
		int[] all1 = new int[2];
		int[] humanGeneInMouse = new int[2];
		int[] homologWithUORFInMouse = new int[2];
		int homologWithTISUUORFInMouse = 0;

		// Species2 in species1
		int[] allMouse = new int[2];
		int[] mouseGeneInHuman = new int[2];
		int[] homologWithUORFInHuman = new int[2];
		int homologWithTISUUORFInHuman = 0;

		for (String mouseENST: transTable2.keySet()) {
			String[] mouseRow = transTable2.get(mouseENST);
			allMouse[0]++;
			int mouseTISUScore = (int) Float.parseFloat(mouseRow[headers2.indexOf("TISU score")]);
			if (mouseTISUScore >= minTISUScore) {
				allMouse[1]++;
			}
			boolean foundInHuman = false;
			boolean foundTISUInHuman = false;
			if (orths2.containsKey(mouseENST)) {
				mouseGeneInHuman[0]++;
				if (mouseTISUScore >= minTISUScore) {
					mouseGeneInHuman[1]++;
				}
				for (String humanENSG : orths2.get(mouseENST)) {
					for (String humanENST : ensg2enst1.get(humanENSG)) {
						if (transTable1.containsKey(humanENST)) {
							String[] humanRow = transTable1.get(humanENST);
							foundInHuman = true;
							int humanTISUScore = (int) Float.parseFloat(humanRow[headers1.indexOf("TISU score")]);
							if (humanTISUScore >= minTISUScore) {
								foundTISUInHuman = true;
							}
						}
					}
				}
			}
			if (foundInHuman) {
				homologWithUORFInHuman[0]++;
				if (mouseTISUScore >= minTISUScore) {
					homologWithUORFInHuman[1]++;
					if (foundTISUInHuman) {
						homologWithTISUUORFInHuman++;
					}
				}
			}
		}

		for (String humanID : transTable1.keySet()) {
			String[] humanRow = transTable1.get(humanID);
			all1[0]++;
			int humanTISUScore = (int) Float.parseFloat(humanRow[headers1.indexOf("TISU score")]);
			if (humanTISUScore >= minTISUScore) {
				all1[1]++;
			}
			String[] mouseRow = null;
			String[] mouseTISURow = null;
			boolean foundInMouse = false;			
			boolean foundTISUInMouse = false;
			if (orths1.containsKey(humanID)) {
				humanGeneInMouse[0]++;
				if (humanTISUScore >= minTISUScore) {
					humanGeneInMouse[1]++;
				}
				for (String mouseENSG : orths1.get(humanID)) {
					for (String mouseENST : ensg2enst2.get(mouseENSG)) {
						if (transTable2.containsKey(mouseENST)) {
							mouseRow = transTable2.get(mouseENST);
							foundInMouse = true;
							int mouseTISUScore = (int) Float.parseFloat((mouseRow[headers2.indexOf("TISU score")]));
							if (mouseTISUScore >= minTISUScore) {
								mouseTISURow = mouseRow;
								foundTISUInMouse = true;
							}
						}
					}
				}
			}
			String verdict = "";
			if (foundInMouse) {
				homologWithUORFInMouse[0]++;
				verdict = "ConsInMouse";
				if (humanTISUScore >= minTISUScore) {
					homologWithUORFInMouse[1]++;
					if (foundTISUInMouse) {
						verdict = "ConsInMouseAsTISU";
						homologWithTISUUORFInMouse++;
						bwConservedTISU.write(humanRow[0]);
						for (int k=1; k<humanRow.length; k++) {
							bwConservedTISU.write("\t"+ humanRow[k]);
						}
						bwConservedTISU.write("\n");
						bwConservedTISU.write(mouseTISURow[0]);
						for (int k=1; k<mouseTISURow.length; k++) {
							bwConservedTISU.write("\t"+ mouseTISURow[k]);
						}
						bwConservedTISU.write("\n");
						
					}
				}
			}
			bwWithCons.write(humanRow[0]);
			for (int k=1; k<headers1.size(); k++) {
				if (humanRow.length > k) {
					bwWithCons.write("\t"+ humanRow[k]);
				} else {
					bwWithCons.write("\t");
				}
			}
			bwWithCons.write("\t" + verdict);
			bwWithCons.write("\t" + "X");
			bwWithCons.write("\n");
		}
		System.out.println(all1[0] +"/"+all1[1] +" "+ name1 +" instances");
		System.out.println(allMouse[0] +"/"+allMouse[1] +" "+ name2 +" instances");
		System.out.println(humanGeneInMouse[0] +"/"+humanGeneInMouse[1] +" "+ name1 +" instances with gene conserved in "+ name2);
		System.out.println(mouseGeneInHuman[0] +"/"+mouseGeneInHuman[1] +" "+ name2 +" instances with gene conserved in "+ name1);
		System.out.println(homologWithUORFInMouse[0] +"/"+homologWithUORFInMouse[1] +" "+ name1 +" instances with uORF present in "+ name2);
		System.out.println(homologWithUORFInHuman[0] +"/"+ homologWithUORFInHuman[1] +" "+ name2 +" instances with uORF present in "+ name1);
		System.out.println(homologWithTISUUORFInMouse +" "+ name1 +" instances with TISU uORF present in "+ name2);
		System.out.println(homologWithTISUUORFInHuman +" "+ name2 +" instances with TISU uORF present in "+ name1);
	}

	public void analyzeSubstitutionPatterns() throws IOException {
		throw new Error("Unresolved compilation problem: \n\tThe method analyzeStartStopSubstitutionPatterns(LocatedGeneDb, String, String, Tree, String) is undefined for the type AnalyzeLincRNATranslation\n");
	}

	public void combinedSubstitutionFiles() throws IOException {
		combinedSubstitutionFiles(new String[]{"LeeTIS_transitionsCounts.txt", "lincs/chr14_transitionsCounts.txt", "LeeTIS_linc_transitionsCounts.txt"}, new String[]{"uORF", "Coding", "Lincs"});
	}

	public void combinedSubstitutionFiles(String[] filenames, String[] names) throws IOException {
		// Loading all data
		String[][][] tables = new String[filenames.length][][];
		for (int k=0; k<tables.length; k++) {
			tables[k] = 	OutputUtilities.readStringTable(filenames[k], true);
		}
		List<String> headers = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));

		Map[] consRates = new Map[filenames.length];
		Map[] transLRRates = new Map[filenames.length];
		Map[] consRatesAA = new Map[filenames.length];

		Map<String, String[]> allCodons = new TreeMap<String, String[]>();
		Map<String, String[]> allAA = new TreeMap<String, String[]>();
		Map<String, String[]> allTranses = new TreeMap<String, String[]>();
		for (int k=0; k<tables.length; k++) {
			consRates[k] = new TreeMap<String, String[]>();
			consRatesAA[k] = new TreeMap<String, String[]>();
			transLRRates[k] = new TreeMap<String, String[]>();
			for (String[] row : tables[k]) {
				int consInd = headers.indexOf("Conserved");
				if (row[consInd].equals("true")) {
					consRates[k].put(row[0], row);
					consRatesAA[k].put(row[headers.indexOf("AA")], row);
					allCodons.put(row[0], row);
					allAA.put(row[headers.indexOf("AA")], row);
				} else {
					transLRRates[k].put(row[0]+":"+row[2], row);
					allTranses.put(row[0]+":"+row[2], row);
				}
			}
		}

		BufferedWriter bwCons = OutputUtilities.openOutput("lincs/combinedCodonCons.txt");
		bwCons.write("Codon\tAA");
		for (String name : names) {
			bwCons.write("\t" + name);
		}
		bwCons.write("\n");
		for (String codon : allCodons.keySet()) {
			bwCons.write(codon + "\t" + allCodons.get(codon)[headers.indexOf("AA")]);
			for (int k=0; k<tables.length; k++) {
				bwCons.write("\t" + ((String[]) consRates[k].get(codon))[headers.indexOf("Codon conservation rate")]);
			}
			bwCons.write("\n");
		}
		bwCons.close();

		BufferedWriter bwConsAA = OutputUtilities.openOutput("lincs/combinedAACons.txt");
		bwConsAA.write("AA");
		for (String name : names) {
			bwConsAA.write("\t" + name);
		}
		bwConsAA.write("\n");
		for (String aa : allAA.keySet()) {
			bwConsAA.write(aa);
			for (int k=0; k<tables.length; k++) {
				bwConsAA.write("\t" + ((String[]) consRatesAA[k].get(aa))[headers.indexOf("AA conservation rate")]);
			}
			bwConsAA.write("\n");
		}
		bwConsAA.close();

		BufferedWriter bwTrans = OutputUtilities.openOutput("lincs/combinedTranses.txt");
		bwTrans.write("Transition\tAA transition");
		for (String name : names) {
			bwTrans.write("\t" + name);
		}
		bwTrans.write("\n");
		for (String trans : allTranses.keySet()) {
			bwTrans.write(trans);
			bwTrans.write("\t" + allTranses.get(trans)[headers.indexOf("AA")] + ":" + allTranses.get(trans)[headers.indexOf("Other AA")] );
			for (int k=0; k<tables.length; k++) {
				if (transLRRates[k].containsKey(trans)) {
					bwTrans.write("\t" + ((String[]) transLRRates[k].get(trans))[headers.indexOf("Transition LR")]);
				} else {
					bwTrans.write("\t" );
				}
			}
			bwTrans.write("\n");
		}
		bwTrans.close();
	}

	public void analyzeCodonSubstitutionPatterns(LocatedGeneDb db, String prefix, String mafName, Tree tree, String suffix) throws IOException {
		throw new Error("Unresolved compilation problem: \n\tThe method readFromMAF(String, OutputUtilities.CompressionType, String, Set<String>) in the type AlignmentBlocks is not applicable for the arguments (String, OutputUtilities.CompressionType, String)\n");
	}

	public void analyzeOverlapBetweenUORFPredictions() throws IOException {
		LocatedGeneDb tisuORFsTIS = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), "LeeTIS_Starts.txt.tisuorfs.bed");
		LocatedGeneDb tisuORFsSeq = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), "lincs/tisuUTR5s.txt.attractors.bed");
		analyzeOverlap("LeeTIS", "All", tisuORFsTIS, tisuORFsSeq);

		LocatedGeneDb mouseTisuORFsTIS = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), "lincs/Ingolia_Starts.txt.tisuorfs.bed");
		LocatedGeneDb mouseTisuORFsSeq = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), "lincs/mm9.tisuUTR5s.txt.attractors.bed");
		analyzeOverlap("MEF_TIS", "All", mouseTisuORFsTIS, mouseTisuORFsSeq);
	}

	protected void analyzeOverlap(String name1, String name2, LocatedGeneDb db1, LocatedGeneDb db2) {
		System.out.println(name1 + "\t" + db1.size());
		System.out.println(name2 + "\t" + db2.size());
		Set<LocatedGene> matched1 = new HashSet<LocatedGene>();
		Set<LocatedGene> matched2 = new HashSet<LocatedGene>();
		for (String chr : db1.getChrNames()) {
			for (LocatedGene gene1 : db1.getGenesByChr(chr)) {
				for (LocatedGene gene2 : db2.getGenesByChr(chr)) {
					if (gene1.getExonOverlap(gene2) > 0) {
						matched1.add(gene1);
						matched2.add(gene2);
					}
				}
			}
		}
		System.out.println("Matched" + "\t" + matched1.size() + "\t" + matched2.size());
	}

	public void extractCodingRegions() throws IOException {
		LocatedGeneDb refseqGenes = LocatedGeneDb.generateDb(TaxonomyUniverse.getHuman(), "hg19.refseq_genes.01012013.txt");
		refseqGenes.removeNonCoding(0);
		LocatedGeneDb codingDB = new LocatedGeneDb(refseqGenes.getSpecies());
		LocatedGeneDb startStopDB = new LocatedGeneDb(refseqGenes.getSpecies());
		for (String chr : refseqGenes.getChrNames()) {
			for (LocatedGene gene : refseqGenes.getGenesByChr(chr)) {
				gene.getExons(gene.getCdsStart(), gene.getCdsEnd());
				codingDB.addGene(gene.getChrName(), gene.getIdentifier(), gene.getStart(), gene.getEnd(), gene.getOrientation(), gene.getName(), gene.getDescription(), gene.getCdsStart(), gene.getCdsEnd(), gene.getExons(gene.getCdsStart(), gene.getCdsEnd()), null);
				LocatedGene startGene = startStopDB.addGene(gene.getChrName(), gene.getIdentifier() + "_start", gene.getStart(), gene.getEnd(), gene.getOrientation(), gene.getName(), gene.getDescription(), 0L, 0L, gene.getExons(gene.getCdsStart()-10, gene.getCdsStart()+10), null);
				startGene.setStartPosition(startGene.getExon(0)[0]);
				startGene.setEndPosition(startGene.getExon(startGene.sizeExons()-1)[1]);
				LocatedGene endGene = startStopDB.addGene(gene.getChrName(), gene.getIdentifier() + "_end", gene.getStart(), gene.getEnd(), gene.getOrientation(), gene.getName(), gene.getDescription(), 0L, 0L, gene.getExons(gene.getCdsEnd()-10, gene.getCdsEnd()+10), null);
				endGene.setStartPosition(endGene.getExon(0)[0]);
				endGene.setEndPosition(endGene.getExon(endGene.sizeExons()-1)[1]);
			}
		}
		LincUtils.writeBEDFile(codingDB, "/home/labs/examplelab/shared/data/human/hg19.refseq_genes.coding.bed", "");
		LincUtils.splitBEDExons(codingDB, "/home/labs/examplelab/shared/data/human/hg19.refseq_genes.coding.exons.bed");
		LincUtils.splitBEDExons(startStopDB, "/home/labs/examplelab/shared/data/human/hg19.refseq_genes.startStop.exons.bed");
	}

	protected String[] compileHumanExtraData(Map<String, Map<String, String>> extraData) throws IOException {
		final String[] auxFiles = new String[]{"lincs/miR-1_Site_FoldChanges.txt", "lincs/miR-124_Site_FoldChanges.txt", "lincs/miR-155_Site_FoldChanges.txt"};
		final String[] auxNames = new String[]{"mir1 Site Fold Change", "mir124 Site Fold Change", "mir155 Site Fold Change"};
		String[][] table;
		for (int k=0; k<auxFiles.length; k++) {
			HashMap<String, String> auxMap = new HashMap<String, String>();
			for (String[] row : table = OutputUtilities.readStringTable(auxFiles[k], false)) {
				auxMap.put(row[0], row[1]);
			}
			extraData.put(auxNames[k], auxMap);
		}
		return auxNames;
	}

	protected String[] compileMouseExtraData(Map<String, Map<String, String>> extraData) throws IOException {
		return new String[]{};
	
	}
	/**
	 * Runs the TISU gene identification for each requested genome assembly (hg19, mm9, gg4, dr7).
	 */
	public void identifyTISUGenes(String[] species) throws Exception {
		Map<String, Map<String, String>> humanExtraData = new HashMap<String, Map<String, String>>();
		Map<String, Map<String, String>> mouseExtraData = new HashMap<String, Map<String, String>>();

		if (Arrays.asList(species).indexOf("hg19") > -1) {
			LocatedGeneDb humanGenes = AnalyzeDevelopmentalTFs.loadHumanGenes();
			Map<String, Map<Long, AbstractList<long[]>>> humanRepeats = LincUtils.loadBinaryRepeats("/home/labs/examplelab/shared/data/repeats/hg19.repeats.nosimple.bin");
			TwoBitParser tbp = new TwoBitParser(new File(AnalyzeDevelopmentalTFs.getGenomeSequenceFile("hg19", false)));
			identifyTISUGenes(humanGenes, tbp, "hg19.tisuGenes.txt", loadHumanReaders(), new HashMap(), new String[0], humanExtraData, humanRepeats);
		}
		if (Arrays.asList(species).indexOf("mm9") > -1) {
			LocatedGeneDb mouseGenes = AnalyzeDevelopmentalTFs.loadMouseGenes();
			Map<String, Map<Long, AbstractList<long[]>>> mouseRepeats = LincUtils.loadBinaryRepeats("/home/labs/examplelab/shared/data/repeats/mm9.repeats.nosimple.bin");
			TwoBitParser mmTbp = new TwoBitParser(new File(AnalyzeDevelopmentalTFs.getGenomeSequenceFile("mm9", false)));
			identifyTISUGenes(mouseGenes, mmTbp, "mm9.tisuGenes.txt", loadMouseReaders(), new HashMap(), new String[0], mouseExtraData, mouseRepeats);

		}
		if (Arrays.asList(species).indexOf("gg4") > -1) {
			LocatedGeneDb chickenGenes = AnalyzeDevelopmentalTFs.loadChickenGenes();
			Map<String, Map<Long, AbstractList<long[]>>> chickenRepeats = LincUtils.loadBinaryRepeats("/home/labs/examplelab/shared/data/repeats/gg4.repeats.nosimple.bin");
			TwoBitParser ggTbp = new TwoBitParser(new File(AnalyzeDevelopmentalTFs.getGenomeSequenceFile("gg4", false)));
			identifyTISUGenes(chickenGenes, ggTbp, "gg4.tisuGenes.txt", new TreeMap(), new HashMap(), new String[0], new HashMap(), chickenRepeats);
		}
		if (Arrays.asList(species).indexOf("dr7") > -1) {
			LocatedGeneDb zfGenes = AnalyzeDevelopmentalTFs.loadZebrafishGenes();
			Map<String, Map<Long, AbstractList<long[]>>> zfRepeats = LincUtils.loadBinaryRepeats("/home/labs/examplelab/shared/data/repeats/dr7.repeats.nosimple.bin");
			TwoBitParser zfTbp = new TwoBitParser(new File(AnalyzeDevelopmentalTFs.getGenomeSequenceFile("dr7", false)));
			identifyTISUGenes(zfGenes, zfTbp, "dr7.tisuGenes.txt", loadZebrafishReaders(), new HashMap(), new String[0], new HashMap(), zfRepeats);
		}
	}

	/**
	 * Find TISU genes among the given genes and write them, with their RPF occupancies, into
	 * the designated file.
	 * @throws IOException
	 */
	public void identifyTISUGenes(LocatedGeneDb genes, TwoBitParser tbp,
			String outFile, SortedMap<String,BBFileReader[][]> readers,
			Map<String, Object[][]> map, String[] auxNames,
			Map<String,Map<String,String>> extraData,
			Map<String,Map<Long,AbstractList<long[]>>> repeats) throws Exception {
		BufferedWriter bw = OutputUtilities.openOutput(outFile);
		double minTISUScore = -2;
		int minRNASeqStarts = 30;
		double[][] penalties = AnalyzeLincRNATranslation.getTISUPenalties();
		bw.write("ID\tName\tPosition\tString\tSequence");
		bw.write("\tTISU score\t5'UTR length\tAll IDs");
		writeRPFOccupancyHeaders(readers, bw);
		writeRepressionHeaders(bw, auxNames);
		bw.write("\n");
		for (String chr : genes.getChrNames()) {
			try {
				tbp.setCurrentSequence(chr);
			} catch (IllegalStateException exp) {
				System.err.println("Can't find chromosome " + chr);
				continue;
			}
			AbstractList<SortedSet<LocatedGene>> clusters =
					LincUtils.clusterByOverlaps(genes, chr, false);
			for (SortedSet<LocatedGene> cluster : clusters) {
				Set<String> myIDs = new HashSet<String>();
				LocatedGene rep = null;
				String mySeq = null;
				double myScore = -100;
				for (LocatedGene gene : cluster) {
					if (gene.getCdsStart() == gene.getCdsEnd()) {
						continue;
					}
					if (gene.get5UTRExonicLength() > 30) {
						continue;
					}
					if (gene.getRelativeExonIndex(gene.getCds5()) > 0) {
						continue;
					}
					// 11-base window around the start codon, read on the gene's strand
					String seq = null;
					if (gene.getOrientation() == '+') {
						seq = tbp.loadFragment(gene.getCds5() - 4, 11).toUpperCase();
					} else {
						seq = tbp.loadFragment(gene.getCds5() - 7, 11).toUpperCase();
						seq = AnalyzeTissueConservation.getDNAReverseComplement(seq);
					}
					if (seq.length() < penalties.length) {
						continue;
					}
					double score = scoreMatch(seq, 0, penalties.length, penalties);
					if (score < minTISUScore) {
						continue;
					}
					myIDs.add(gene.getIdentifier());
					if (rep == null || score > myScore) {
						rep = gene;
						mySeq = seq;
						myScore = score;
					}
				}
				if (!myIDs.isEmpty()) {
					bw.write(rep.getIdentifier() + "\t" + rep.getName() + "\t" +
							rep.getPositionString() + "\t" +
							rep.getOrientation() + "\t" + mySeq + "\t" + myScore + "\t" +
							rep.get5UTRExonicLength() + "\t" + myIDs);			
					Map<String,double[]> totalRPF = new HashMap<String,double[]>();
					Map<String,double[]> totalRNASeq = new HashMap<String,double[]>();
					Map<String,double[]> cdsRPF = new HashMap<String,double[]>();
					Map<String,double[]> cdsRNASeq = new HashMap<String,double[]>();
					Map<String,double[]> uorfRPF = new HashMap<String,double[]>();
					Map<String,double[]> uorfRNASeq = new HashMap<String,double[]>();
					computeRPFOccupancies(readers, totalRPF, totalRNASeq,
							cdsRPF, cdsRNASeq, uorfRPF, uorfRNASeq,
							rep, null, true, true, repeats);
					writeRPFOccupancies(readers, totalRPF, totalRNASeq,
							cdsRPF, cdsRNASeq, uorfRPF, uorfRNASeq, bw,
							minRNASeqStarts);
					bw.write("\n");				
				}
			}
			tbp.close();
		}		
		bw.close();		
	}

	public void collectStatistics() throws IOException {
		String[][] hek293UtrTisUORFs =
			OutputUtilities.readStringTable("LeeTIS_Starts.txt.processed.txt", true);
		String[][] hek293LincTisUORFs =
			OutputUtilities.readStringTable("LeeTIS_Starts_lincs.txt.processed.txt", true);
		List<String> humanTISHeaders =
			Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		String[][] mefUtrTisUORFs =
			OutputUtilities.readStringTable("lincs/Ingolia_Starts.txt.processed.txt", true);
		String[][] mefLincTisUORFs =
			OutputUtilities.readStringTable("lincs/Ingolia_Starts_lincs.txt.processed.txt", true);
		List<String> mouseTISHeaders =
			Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		
		String[][] hgRpfUORFs =
			OutputUtilities.readStringTable("lincs/tisuUTR5s.txt", true);
		String[][] hgRpfLincs =
			OutputUtilities.readStringTable("lincs/tisuLincs.txt", true);
		List<String> humanRPFHeaders =
			Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		String[][] mmRpfUORFs =
			OutputUtilities.readStringTable("lincs/mm9.tisuUTR5s.txt", true);
		String[][] mmRpfLincs =
			OutputUtilities.readStringTable("lincs/mm9.tisuLincs.txt", true);
		List<String> mouseRPFHeaders =
			Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		String[][] zfRpfUORFs = 
			OutputUtilities.readStringTable("lincs/dr7.tisuUTR5s.txt", true);
		String[][] zfRpfLincs =
			OutputUtilities.readStringTable("lincs/dr7.tisuLincs.txt", true);		
		List<String> zfRPFHeaders =
			Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		
		String[][] hgGeneTable = OutputUtilities.readStringTable("lincs/hg19.tisuGenes.txt", true);
		List<String> hgGeneHeaders = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		String[][] mmGeneTable = OutputUtilities.readStringTable("lincs/mm9.tisuGenes.txt", true);
		List<String> mmGeneHeaders = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		String[][] zfGeneTable = OutputUtilities.readStringTable("lincs/dr7.tisuGenes.txt", true);
		List<String> zfGeneHeaders = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		
		Map<String,Set<String>> human5UTRTISU = new HashMap<String,Set<String>>();
		Map<String,Set<String>> humanLincTISU = new HashMap<String,Set<String>>();
		Map<String,Set<String>> humanGeneTISU = new HashMap<String,Set<String>>();
		Map<String,Set<String>> mouse5UTRTISU = new HashMap<String,Set<String>>();
		Map<String,Set<String>> mouseLincTISU = new HashMap<String,Set<String>>();
		Map<String,Set<String>> mouseGeneTISU = new HashMap<String,Set<String>>();
		Map<String,Set<String>> zf5UTRTISU = new HashMap<String,Set<String>>();
		Map<String,Set<String>> zfLincTISU = new HashMap<String,Set<String>>();
		Map<String,Set<String>> zfGeneTISU = new HashMap<String,Set<String>>();
		
		printStats("Human gene TISU",
				collectStats("Human Gene", hgGeneTable, hgGeneHeaders, humanGeneTISU));
		printStats("Mouse gene TISU",
				collectStats("Mouse Gene", mmGeneTable, mmGeneHeaders, mouseGeneTISU));
		printStats("Zebrafish gene TISU",
				collectStats("Zebrafish Gene", zfGeneTable, zfGeneHeaders, zfGeneTISU));
		
		printStats("TIS HEK293 5'UTR",
				collectStats("TIS HEK293",hek293UtrTisUORFs, humanTISHeaders, human5UTRTISU));
		printStats("TIS HEK293 lincRNA",
				collectStats("TIS HEK293",hek293LincTisUORFs, humanTISHeaders, humanLincTISU));
		printStats("TIS MEF 5'UTR",
				collectStats("TIS MEF",mefUtrTisUORFs, mouseTISHeaders, mouse5UTRTISU));
		printStats("TIS MEF lincRNA",
				collectStats("TIS MEF",mefLincTisUORFs, mouseTISHeaders, mouseLincTISU));
	
		printStats("RPF HEK293 5'UTR",
				collectStats("RPF HEK293",extractSubTableWithEnrichment(hgRpfUORFs, 
						humanRPFHeaders, "HEK293"), humanRPFHeaders, human5UTRTISU));
		printStats("RPF HEK293 lincRNA",
				collectStats("RPF HEK293",extractSubTableWithEnrichment(hgRpfLincs, 
						humanRPFHeaders, "HEK293"), humanRPFHeaders, humanLincTISU));

		printStats("RPF HeLa 5'UTR",
				collectStats("RPF HeLa",extractSubTableWithEnrichment(hgRpfUORFs, 
						humanRPFHeaders, "HeLa"), humanRPFHeaders, human5UTRTISU));
		printStats("RPF HeLa lincRNA",
				collectStats("RPF HeLa",extractSubTableWithEnrichment(hgRpfLincs, 
						humanRPFHeaders, "HeLa"), humanRPFHeaders, humanLincTISU));

		printStats("RPF Neuro 5'UTR",
				collectStats("RPF Neuro",extractSubTableWithEnrichment(hgRpfUORFs, 
						humanRPFHeaders, "Neuro"), humanRPFHeaders, human5UTRTISU));
		printStats("RPF Neuro lincRNA",
				collectStats("RPF Neuro",extractSubTableWithEnrichment(hgRpfLincs, 
						humanRPFHeaders, "Neuro"), humanRPFHeaders, humanLincTISU));
		
		printStats("RPF U2OS 5'UTR",
				collectStats("RPF U2OS",extractSubTableWithEnrichment(hgRpfUORFs, 
						humanRPFHeaders, "U2OS"), humanRPFHeaders, human5UTRTISU));
		printStats("RPF U2OS lincRNA",
				collectStats("RPF U2OS",extractSubTableWithEnrichment(hgRpfLincs, 
						humanRPFHeaders, "U2OS"), humanRPFHeaders, humanLincTISU));
		
		printStats("RPF MEF 5'UTR",
				collectStats("RPF MEF",extractSubTableWithEnrichment(mmRpfUORFs, 
						mouseRPFHeaders, "TOR"), mouseRPFHeaders, mouse5UTRTISU));
		printStats("RPF MEF lincRNA",
				collectStats("RPF MEF",extractSubTableWithEnrichment(mmRpfLincs, 
						mouseRPFHeaders, "TOR"), mouseRPFHeaders, mouseLincTISU));
		
		printStats("RPF mESC CYH 5'UTR",
				collectStats("RPF mESC",extractSubTableWithEnrichment(mmRpfUORFs, 
						mouseRPFHeaders, "mESC_CYH"), mouseRPFHeaders, mouse5UTRTISU));
		printStats("RPF mESC CYH lincRNA",
				collectStats("RPF mESC",extractSubTableWithEnrichment(mmRpfLincs, 
						mouseRPFHeaders, "mESC_CYH"), mouseRPFHeaders, mouseLincTISU));
		
		printStats("RPF mESC None 5'UTR",
				collectStats("RPF mESC None",extractSubTableWithEnrichment(mmRpfUORFs, 
						mouseRPFHeaders, "mESC_None"), mouseRPFHeaders, mouse5UTRTISU));
		printStats("RPF mESC None lincRNA",
				collectStats("RPF mESC None",extractSubTableWithEnrichment(mmRpfLincs, 
						mouseRPFHeaders, "mESC_None"), mouseRPFHeaders, mouseLincTISU));

		printStats("RPF mESC NoLIF 5'UTR",
				collectStats("RPF mESC NoLIF",extractSubTableWithEnrichment(mmRpfUORFs, 
						mouseRPFHeaders, "mESC_NoLIF"), mouseRPFHeaders, mouse5UTRTISU));
		printStats("RPF mESC NoLIF lincRNA",
				collectStats("RPF mESC NoLIF",extractSubTableWithEnrichment(mmRpfLincs, 
						mouseRPFHeaders, "mESC_NoLIF"), mouseRPFHeaders, mouseLincTISU));
		
		printStats("RPF mEB 5'UTR",
				collectStats("RPF mEB",extractSubTableWithEnrichment(mmRpfUORFs, 
						mouseRPFHeaders, "mEB"), mouseRPFHeaders, mouse5UTRTISU));
		printStats("RPF mEB lincRNA",
				collectStats("RPF mEB",extractSubTableWithEnrichment(mmRpfLincs, 
						mouseRPFHeaders, "mEB"), mouseRPFHeaders, mouseLincTISU));		

		printStats("RPF TOR 5'UTR",
				collectStats("RPF TOR",extractSubTableWithEnrichment(mmRpfUORFs, 
						mouseRPFHeaders, "TOR"), mouseRPFHeaders, mouse5UTRTISU));
		printStats("RPF TOR lincRNA",
				collectStats("RPF TOR",extractSubTableWithEnrichment(mmRpfLincs, 
						mouseRPFHeaders, "TOR"), mouseRPFHeaders, mouseLincTISU));	

		printStats("RPF Liver 5'UTR",
				collectStats("RPF Liver",extractSubTableWithEnrichment(mmRpfUORFs, 
						mouseRPFHeaders, "Liver"), mouseRPFHeaders, mouse5UTRTISU));
		printStats("RPF Liver lincRNA",
				collectStats("RPF Liver",extractSubTableWithEnrichment(mmRpfLincs, 
						mouseRPFHeaders, "Liver"), mouseRPFHeaders, mouseLincTISU));	

		printStats("RPF 4hpf 5'UTR",
				collectStats("RPF 4hpf",extractSubTableWithEnrichment(zfRpfUORFs, 
						zfRPFHeaders, "4hpf"), zfRPFHeaders, zf5UTRTISU));
		printStats("RPF 4hpf lincRNA",
				collectStats("RPF 4hpf",extractSubTableWithEnrichment(zfRpfLincs, 
						zfRPFHeaders, "4hpf"), zfRPFHeaders, zfLincTISU));	

		printStats("RPF 6hpf 5'UTR",
				collectStats("RPF 6hpf",extractSubTableWithEnrichment(zfRpfUORFs, 
						zfRPFHeaders, "6hpf"), zfRPFHeaders, zf5UTRTISU));
		printStats("RPF 6hpf lincRNA",
				collectStats("RPF 6hpf",extractSubTableWithEnrichment(zfRpfLincs, 
						zfRPFHeaders, "6hpf"), zfRPFHeaders, zfLincTISU));	
		
		LocatedGeneDb refseqGenes =
				LocatedGeneDb.generateDb(TaxonomyUniverse.getHuman(), "hg19.refseq_genes.01012013.txt");
		LocatedGeneDb mmRefseqGenes =
				LocatedGeneDb.generateDb(TaxonomyUniverse.getHuman(), "mm9.refseq_genes.072712.txt");

		LocatedGeneDb zfGenes = AnalyzeDevelopmentalTFs.loadZebrafishGenes();
				
		LocatedGeneDb hgLincs = AnalyzeDevelopmentalTFs.loadHumanLincs();
		LocatedGeneDb mmLincs = AnalyzeDevelopmentalTFs.loadMouseLincs();
		LocatedGeneDb zfLincs = AnalyzeDevelopmentalTFs.loadZebrafishLincs();
		
		LocatedGeneDb hgManual = IdentifyRNASeqBasedLincRNAs.loadHumanManual();
		LocatedGeneDb mmManual = IdentifyRNASeqBasedLincRNAs.loadMouseManual();
		LocatedGeneDb zfManual = AnalyzeChromatinMarks.initLincManual();
		
		writeTISUs("lincs/hg19.tisu.5UTR", human5UTRTISU, refseqGenes, hgManual);
		writeTISUs("lincs/hg19.tisu.lincRNA", humanLincTISU, hgLincs, hgManual);		
		writeTISUs("lincs/hg19.tisu.gene", humanGeneTISU, refseqGenes, hgManual);

		writeTISUs("lincs/mm9.tisu.5UTR", mouse5UTRTISU, mmRefseqGenes, mmManual);
		writeTISUs("lincs/mm9.tisu.lincRNA", mouseLincTISU, mmLincs, mmManual);		
		writeTISUs("lincs/mm9.tisu.gene", mouseGeneTISU, mmRefseqGenes, mmManual);

		writeTISUs("lincs/dr7.tisu.5UTR", zf5UTRTISU, zfGenes, zfManual);
		writeTISUs("lincs/dr7.tisu.lincRNA", zfLincTISU, zfLincs, zfManual);		
		writeTISUs("lincs/dr7.tisu.gene", zfGeneTISU, zfGenes, zfManual);
	}
	
	protected void writeTISUs(String outFile, Map<String,
			Set<String>> support, LocatedGeneDb genes,
			LocatedGeneDb manualDB) throws IOException {
		BufferedWriter bwAllHuman5UTR = OutputUtilities.openOutput(outFile + ".txt");
		BufferedWriter bwIDs = OutputUtilities.openOutput(outFile + ".ids.txt");
		int count = 0;
		LocatedGeneDb db = new LocatedGeneDb(genes.getSpecies());
		for (String id : support.keySet()) {
			LocatedGene gene = genes.getGeneByID(id);
			if (gene == null) {
				System.err.println(outFile + "\tMissing " + id);
				continue;
			}
			bwIDs.write(gene.getIdentifier() + "\n");
			db.addGene(gene);
		}
		for (String chr : db.getChrNames()) {
			AbstractList<SortedSet<LocatedGene>> clusters = 
					LincUtils.clusterByOverlaps(db, chr, false);
			for (Set<LocatedGene> cluster : clusters) {
				String id = "";
				Set<String> allSupport = new TreeSet<String>();
				Set<String> allNames = new TreeSet<String>();
				for (LocatedGene gene : cluster) {
					id += gene.getIdentifier() + ";";
					allSupport.addAll(support.get(gene.getIdentifier()));
					allNames.add(gene.getName());
				}
				LocatedGene rep = cluster.iterator().next();
				bwAllHuman5UTR.write(id + "\t" + allSupport.size() + "\t" +
						allSupport + "\t" + allNames + "\t" +
						rep.getPositionString() + "\t" +
						AnalyzeChromatinMarks.getManualAnnot(rep.getPosition(), manualDB) +
						"\n");
				count++;
			}
		}
		bwAllHuman5UTR.close();
		bwIDs.close();
		System.out.println(count + " entries written to " + outFile);
	}

	protected String[][] extractSubTableWithEnrichment(String[][] table, 
			List<String> headers, String cellLine) {
		AbstractList<String[]> outRows = new ArrayList<String[]>();
		for (String[] row : table) {
			if (row[headers.indexOf("CellLinesWithEnrichment")].indexOf(cellLine) > -1) {
				outRows.add(row);
			}
		}
		String[][] outTable = new String[outRows.size()][];
		outRows.toArray(outTable);
		return outTable;
	}

	protected void printStats(String header, int[] stats) {
		System.out.print(header);
		for (int stat : stats) {
			System.out.print("\t" + stat);
		}
		System.out.println();
	}
	
	public int[] collectStats(String name, String[][] uORFTable, List<String> headers,
			Map<String, Set<String>> outTisuIDs) throws IOException {
		float minTISUScore = -2;
		int allRows = 0;
		int tisuRows = 0;
		Set<String> ids = new HashSet<String>();
		Set<String> tisuIDs = new HashSet<String>();
		for (String[] row : uORFTable) {
			allRows++;
			String id = row[headers.indexOf("ID")];
			ids.add(id);
			if (Float.parseFloat(row[headers.indexOf("TISU score")]) >= minTISUScore) {
				tisuRows++;
				tisuIDs.add(id);
				CollectionUtil.addToMultiMap(id, name, outTisuIDs);
			}
		}	
		return new int[]{allRows, ids.size(), tisuRows, tisuIDs.size()};
	}

	public void collectTISStatistis() throws IOException {
		collectTISStatitics("LeeTIS_Stats.txt.processed.txt");
	}

	public void collectTISStatitics(String fileName) throws IOException {
		throw new Error("Unresolved compilation problem: \n\ttisu cannot be resolved to a variable\n");
	}

	protected SimpleAttribSet loadRatios(String name, String filename, int col1, int col2, Map<String, String> enst2refseq, String outFile) throws IOException{
		BufferedWriter bw = OutputUtilities.openOutput(outFile);
		SimpleAttribSet attribSet = new SimpleAttribSet(name);
		
		int [] totals = new int[2];
		
		// first pass: library totals over the mapped transcripts
		for(String[] row : OutputUtilities.readStringTable(filename, true)) {
			for(String enst : row[0].split("[/|]")) {
				String refseq = enst2refseq == null? enst : enst2refseq.get(enst);
				if(refseq == null){
					continue;
				}
				totals[0] += Integer.parseInt(row[col1]);
				totals[1] += Integer.parseInt(row[col2]);
			}
		}
		for(String[] row : OutputUtilities.readStringTable(filename, true)) {
			for(String enst : row[0].split("[/|]")) {
				String refseq = enst2refseq == null? enst : enst2refseq.get(enst);
				if(refseq == null){
					continue;
				}


				int control = Integer.parseInt(row[col1]);
				int modif = Integer.parseInt(row[col2]);	
				
				if(control + modif < 60){
					continue;
				}
				double rpk1 = (0.5+modif) / (double) totals[1];
				double rpk2 = (0.5+control) / (double)  totals[0];
				double llr = (float) (Math.log(rpk1 / rpk2) / Math.log(2));
				attribSet.setAttrib(refseq, (float) llr);
				
				bw.write(enst + "\t" + refseq + "\t" + rpk1 + "\t" + rpk2 + "\t" + llr + "\n");
			}
		}

		bw.close();
		
		return attribSet;
	}
	protected Set<String> extractLincIDs(Collection<String> ids){
		Set<String> outSet = new HashSet<String>();
		for(String id : ids){
			String [] toks = id.split(":")[0].split("[/|]");
			outSet.add(toks[toks.length - 1]);
		}
		
		return outSet;
	}
	
	public void compareTailLengthAndTISU()  throws IOException{
		
		Map<String,String> enst2refseq = TranslationUtilities.loadMapping("lincs/hg19.ens71.enst2refseq.txt");
		
		SimpleAttribSet siPABPN1 = loadRatios("siPABPN1","/home/labs/lab_a/shared/data/human/PABPN1/siPABPN1.combined_counts.txt", 1,2,enst2refseq, "lincs/siPABPN1.ratios.txt");
		
		SimpleAttribSet polyribo1 = loadRatios("Polyribo1","/home/labs/lab_a/shared/data/human/polyribo/combined_counts.txt", 1, 3,enst2refseq,"lincs/Polyribo1.ratios.txt");
		SimpleAttribSet polyribo2 = loadRatios("Polyribo2","/home/labs/lab_a/shared/data/human/polyribo/combined_counts.txt", 2, 4,enst2refseq,"lincs/Polyribo2.ratios.txt");
		
		SimpleAttribSet siPABPN1Raw = loadRatios("siPABPN1","/home/labs/lab_a/shared/data/human/PABPN1/siPABPN1.combined_counts.txt", 1,2,null, "lincs/siPABPN1.rratios.txt");
		SimpleAttribSet polyribo1Raw = loadRatios("Polyribo1","/home/labs/lab_a/shared/data/human/polyribo/combined_counts.txt", 1, 3,null,"lincs/Polyribo1.rratios.txt");
		SimpleAttribSet polyribo2Raw = loadRatios("Polyribo2","/home/labs/lab_a/shared/data/human/polyribo/combined_counts.txt", 2, 4,null,"lincs/Polyribo2.rratios.txt");
		
		LocatedGeneDb refseqGenes = LocatedGeneDb.generateDb(TaxonomyUniverse.getHuman(), "hg19.refseq_genes.01012013.txt");
		LocatedGeneDb lincs = AnalyzeDevelopmentalTFs.loadHumanLincs();
		
		Map<String,String> tailLengthMap = TranslationUtilities.loadMapping("lincs/HEK293T_gs_polyA_lengths_converted_cutoff=50_mean.txt");
		SimpleAttribSet tailLength = new SimpleAttribSet("Tail length");
		for(String key : tailLengthMap.keySet()){
			if(key.indexOf("NM") == -1){
				continue;
			}
			
			tailLength.setAttrib(key, Float.parseFloat(tailLengthMap.get(key)));
		}


		Collection<String> tisuIDs = OutputUtilities.readIds("lincs/hg19.tisuGenes.txt");
		Collection<String> tisuUTRIDs = OutputUtilities.readIds("lincs/hg19.tisu.5UTR.ids.txt");
		Collection<String> tisuLincIDs = OutputUtilities.readIds("lincs/hg19.tisu.lincRNA.ids.txt");
		Collection<String> lincsWithTIS = OutputUtilities.readIds("LeeTIS_Starts_lincs.txt.processed.txt",3);

		Collection[] geneSets = {tisuIDs, tisuUTRIDs};
		String[] geneSetNames = {"TISU genes", "TISU 5'UTR"};
		Collection[] lincSets = {extractLincIDs(tisuLincIDs), extractLincIDs(lincsWithTIS)};
		String[] lincSetNames = {"TISU lincs", "w/TIS"};
		
		SimpleAttribSet[] geneAttribSets = {tailLength, siPABPN1, polyribo1, polyribo2};
		SimpleAttribSet[] lincAttribSets = {tailLength, siPABPN1Raw, polyribo1Raw, polyribo2Raw};
		
		AbstractList<AbstractList<Float>> sets = new ArrayList<AbstractList<Float>>();
		AbstractList<String> names = new ArrayList<String>();
		
		analyzeEnrichments(geneSetNames, geneSets, refseqGenes.getIdentifiers(), lincSetNames, lincSets, extractLincIDs(lincs.getIdentifiers()), geneAttribSets, lincAttribSets, sets, names);
		
		writeDistribs(sets, names, "lincs/human_linc_attribs.txt");
		

		
	}
	protected void loadUpf1DataFromTable(String filename, SimpleAttribSet chxEffect, SimpleAttribSet upf1Effect, Map<String, String> enst2refseq) throws IOException{

		String[][] upf1Counts = OutputUtilities.readStringTable(filename, true);
		
		for(String[] row : upf1Counts) {
			for(String token : row[1].substring(1, row[1].length() - 1).split(", ")) { // bracketed, comma-separated transcript list
				String enst = token.split(" ")[0];
				String refseq = enst2refseq == null ? enst : enst2refseq.get(enst);
				if(refseq == null) {
					continue;
				}
				
				float v65Count = Integer.parseInt(row[6].replace(",", ""));
				float chxCount = Integer.parseInt(row[7].replace(",", ""));
				float gfpCount = Integer.parseInt(row[8].replace(",", ""));
				float upf1_1Count = Integer.parseInt(row[9].replace(",", ""));
				float upf1_2Count = Integer.parseInt(row[10].replace(",", ""));

				float	v65RPKM = Float.parseFloat(row[11]);
				float	chxRPKM = Float.parseFloat(row[12]);
				float	gfpRPKM = Float.parseFloat(row[13]);
				float	upf1_1RPKM = Float.parseFloat(row[14]);
				float	upf1_2RPKM = Float.parseFloat(row[15]);



				if(v65Count + chxCount >= 60){
					chxEffect.setAttrib(refseq,(float) (Math.log((0.5+chxRPKM)/(0.5+v65RPKM))/Math.log(2)));
				}
				if(gfpCount + upf1_1Count + upf1_2Count >= 100){
					double av = Math.log((0.5+upf1_1RPKM)/(0.5+gfpRPKM))/Math.log(2) + Math.log((0.5+upf1_2RPKM)/(0.5+gfpRPKM))/Math.log(2);
					upf1Effect.setAttrib(refseq, (float) av);
				}
				
			}
		}
	}
	public AbstractList<Float> getValues(SimpleAttribSet attribSet, Set<String> ids){
		AbstractList<Float> out = new ArrayList<Float>();
		for(String id : ids){
			out.add(attribSet.getAttrib(id));
		}
		return out;
	}
	
	public void compareUpf1AndTISU()  throws IOException{
		throw new Error("Unresolved compilation problem: \n\tThe method analyzeEnrichments(String[], Collection[], Set<String>, String[], Collection[], Set<String>, SimpleAttribSet[], SimpleAttribSet[], AbstractList<AbstractList<Float>>, AbstractList<String>) in the type AnalyzeLincRNATranslation is not applicable for the arguments (String[], Collection[], LocatedGeneDb, String[], Collection[], LocatedGeneDb, SimpleAttribSet[], SimpleAttribSet[], AbstractList<AbstractList<Float>>, AbstractList<String>)\n");
	}
	
	protected void analyzeEnrichments(String[] geneSetNames, Collection[] geneSets, Set<String> refseqGenes, String[] lincSetNames, Collection[] lincSets, Set<String> lincs,
	SimpleAttribSet[] geneAttribSets, SimpleAttribSet[] lincAttribSets, 	
	AbstractList<AbstractList<Float>> sets,	AbstractList<String> names) throws IOException{
		BufferedWriter bw = OutputUtilities.openOutput("enrich_log.txt");
		
		AttributeEnrichmentAnalyzer aea = new AttributeEnrichmentAnalyzer(false, true,true);
		for(int k = 0; k < geneSets.length; ++k){
			System.out.println("########## " + geneSetNames[k]);
			for(SimpleAttribSet attribSet : geneAttribSets){
				System.out.println("*-*-*-*-*-*-*- " + attribSet.getSetName());
				aea.analyze(attribSet, geneSets[k], refseqGenes);

				System.out.println(aea.getTargetWithAttrib().size());
				System.out.println(aea.getReferenceWithAttrib().size());
				System.out.println(aea.getTargetAverage());
				System.out.println(aea.getReferenceAverage());
				System.out.println(aea.getTTestPvalue());
				System.out.println(aea.getWilcoxonUp());
				
				for(String id : aea.getTargetWithAttrib()){
					bw.write("GENE\t" + id + "\t" + geneSetNames[k] + "\t" + attribSet.getSetName() + "\t" + attribSet.getAttrib(id) + "\n");
				}
				
				sets.add(getValues(attribSet, aea.getTargetWithAttrib()));
				sets.add(getValues(attribSet, aea.getReferenceWithAttrib()));
				names.add(geneSetNames[k] + " " + attribSet.getSetName());
				names.add("Comp. " + geneSetNames[k] + " " + attribSet.getSetName());
			}
		}
		System.out.println("########## lincRNA");
		for(int k = 0; k < lincSetNames.length; ++k){
			System.out.println("########## " + lincSetNames[k]);
			for(SimpleAttribSet attribSet : lincAttribSets){
				System.out.println("*-*-*-*-*-*-*- " + attribSet.getSetName());
				aea.analyze(attribSet, lincSets[k], lincs);

				System.out.println(aea.getTargetWithAttrib().size());
				System.out.println(aea.getReferenceWithAttrib().size());
				System.out.println(aea.getTargetAverage());
				System.out.println(aea.getReferenceAverage());
				System.out.println(aea.getTTestPvalue());
				System.out.println(aea.getWilcoxonUp());

				sets.add(getValues(attribSet, aea.getTargetWithAttrib()));
				sets.add(getValues(attribSet, aea.getReferenceWithAttrib()));
				
				for(String id : aea.getTargetWithAttrib()){
					bw.write("LINC\t" + id + "\t" + lincSetNames[k] + "\t" + attribSet.getSetName() + "\t" + attribSet.getAttrib(id) + "\n");
				}				
				
				names.add(lincSetNames[k]+ " " + attribSet.getSetName());
				names.add("Comp. " + lincSetNames[k]+ " " + attribSet.getSetName());
			}
		}		
		
		bw.close();
		
	}

	protected void writeDistribs(AbstractList<AbstractList<Float>> sets, AbstractList<String> names, String outFile) throws IOException{
		int maxSize = 0;
		
		for(AbstractList<Float> set : sets){
			maxSize = Math.max(set.size(), maxSize);
		}

		BufferedWriter bw = OutputUtilities.openOutput(outFile);
		
		for(int j = 0; j < names.size(); ++j){
			if(j > 0){
				bw.write("\t" + names.get(j));
			} else {
				bw.write(names.get(j));	
			}		
		}

		bw.write("\n");
			
		for(int k = 0; k < maxSize; ++k){
			for(int j = 0; j < names.size(); ++j){
				if(j > 0){
					bw.write("\t");
				}
				if(k < sets.get(j).size()){
					bw.write(String.valueOf(sets.get(j).get(k)));
				}
			}
			bw.write("\n");
		}

		bw.close();		
		
	}	

	public void annotateFirstExonCoverage(String rpfFile, String outFile) throws IOException{
		LocatedGeneDb lincs = AnalyzeDevelopmentalTFs.loadHumanLincs();
		LocatedGeneDb manual = AnalyzeDevelopmentalTFs.loadManual(TaxonomyUniverse.getHuman());

		// per chromosome: [plus strand, minus strand] position -> two values
		Map<String, Map<GenePositionInfo, double[]>[]> rpfMap = new HashMap<String, Map<GenePositionInfo,double[]>[]>();
		
		for(String[] row : OutputUtilities.readStringTable(rpfFile, false)){

			GenePositionInfo pos = GenePositionInfo.parse(row[0]);
			
			if(!rpfMap.containsKey(pos.getChromosome())){
				rpfMap.put(pos.getChromosome(), new Map[]{new HashMap<GenePositionInfo,double[]>(), new HashMap<GenePositionInfo,double[]>()});
			}
			rpfMap.get(pos.getChromosome())[row[1].equals("+") ? 0 : 1].put(pos, new double[]{Double.parseDouble(row[2]), Double.parseDouble(row[3])});
		}
		
		BufferedWriter bw = OutputUtilities.openOutput(outFile);
		for(String chr : lincs.getChrNames()){
			if(!rpfMap.containsKey(chr)){
				continue;
			}
			for(char strand : new char[]{'+', '-'}){
				System.out.println(chr + " " + strand);
				TreeSet<String> seenFirstExons = new TreeSet<String>();
				
				int strandind = strand == '+' ? 0 : 1; 
				
				for(LocatedGene linc : lincs.getGenesByChr(chr)){

					long [] firstExon = null;
					if(strandind == 0){
						firstExon = new long[]{linc.getExon(0)[0], linc.getExon(0)[1]};
					} else {
						firstExon = new long[]{linc.getExon(linc.sizeExons() - 1)[0], linc.getExon(linc.sizeExons() - 1)[1]};
					}

					String exonStr = firstExon[0] + "-" + firstExon[1];
					if(seenFirstExons.contains(exonStr)){
						continue;
					}
					seenFirstExons.add(exonStr);

					double[] sums = new double[2];
					int count = 0;

					for(GenePositionInfo pos : rpfMap.get(chr)[strandind].keySet()){
						if(pos.getOverlap(firstExon[0], firstExon[1]) > 0){
							sums[0] += rpfMap.get(chr)[strandind].get(pos)[0];
							sums[1] += rpfMap.get(chr)[strandind].get(pos)[1];
							
							++count;
						}
					}
					bw.write(linc.getIdentifier() + "\t" + linc.getPositionString() + "\t" + AnalyzeChromatinMarks.getManualAnnot(linc.getPosition(), manual) + "\t" + count + "\t" + sums[0] + "\t" + sums[1] + "\n");
				}

			}						
		}
		
		bw.close();		
	}
	
	public void matchGiraldezData(String gsmFile, String srrFile) throws IOException{
		Map<String,String> gsm2name = TranslationUtilities.loadMapping(gsmFile);
		Map<String, Set<String>> gsm2srr = TranslationUtilities.loadMultiMapping(srrFile, "\t", 2, 1);
		for(String gsm : gsm2srr.keySet()){
			System.out.print("bsub -o log.log -R rusage[mem=20000] bigWigMerge ");
			for(String srr : gsm2srr.get(gsm)){
				System.out.print(" " + srr + ".plus.bw"); 
			}
			System.out.println(" " + gsm2name.get(gsm).replace(" ", "_") + ".plus.bedGraph");
			
			System.out.print("bsub -o log.log -R rusage[mem=20000] bigWigMerge ");
			for(String srr : gsm2srr.get(gsm)){
				System.out.print(" " + srr + ".minus.bw"); 
			}
			System.out.println(" " + gsm2name.get(gsm).replace(" ", "_") + ".minus.bedGraph");			
		}		
	}
	
	
	public static final void main(String [] args) throws Exception{
		AnalyzeLincRNATranslation script = new AnalyzeLincRNATranslation();
		if(args.length > 0)	{
			if(args[0].equals("match_giraldez")){
				script.matchGiraldezData(args[1], args[2]);					
			} else if(args[0].equals("identify_tisu_genes")){
					script.identifyTISUGenes(args[1].split(",")); 
			} else if(args[0].equals("quantify_global")){
				script.quantifyGlobal();  
		    } else if(args[0].equals("human_tisu") || args[0].equals("mouse_tisu") || args[0].equals("zf_tisu")) {
				boolean analyzeLincs = Boolean.parseBoolean(args[1]);
				boolean analyzeUTRs = Boolean.parseBoolean(args[2]);
			    if(args[0].equals("human_tisu")){
				    script.analyzeHumanTISU(analyzeLincs, analyzeUTRs); 
			    } else if(args[0].equals("mouse_tisu")){
					script.analyzeMouseTISU(analyzeLincs, analyzeUTRs);
		    	} else if(args[0].equals("zf_tisu")){
				    script.analyzeZebrafishTISU(analyzeLincs, analyzeUTRs); 
		    	}
		    } else if(args[0].equals("human_tis_sites") || args[0].equals("mouse_tis_sites")) {

		    	int [] shifts = new int[args[3].split(",").length];
		    	for(int k = 0; k < shifts.length; ++k){
		    		shifts[k] = Integer.parseInt(args[3].split(",")[k]);
		    	}

				boolean analyzeLincs = Boolean.parseBoolean(args[5]);
				boolean analyzeUTRs = Boolean.parseBoolean(args[6]);

		    	if(args[0].equals("human_tis_sites")) {
		    		
		    		System.out.println("Identifying...");
				    script.identifyHumanTISites(args[1].split(","), args[2].split(","), shifts, args[4], analyzeLincs, analyzeUTRs); 
				    
				    System.out.println("Analyzing...");
				    script.analyzeHumanTISites(args[4], analyzeLincs, analyzeUTRs);
			    } else {
			    	
			    	
			    	System.out.println("Identifying...");
			    	script.identifyMouseTISites(args[1].split(","), args[2].split(","), shifts, args[4], analyzeLincs, analyzeUTRs);
			    		
			    	System.out.println("Analyzing...");
			    	script.analyzeMouseTISites(args[4], analyzeLincs, analyzeUTRs);					
		    	}
		    } else if(args[0].equals("first_exon")){
		    	script.annotateFirstExonCoverage(args[1], args[2]);
		    } else if(args[0].equals("compute_bg")){
		    	script.computeBackgroundTranslationEfficiencies(args[1].split(","));
		    }
		}
	}
}
