package scripts.zf;
import edu.mitetix.compbio.geneorder.GenePositionInfo;
import edu.mitetix.compbio.mirna.MirFamiliesDB;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.sequence.BasicSequence;
import edu.mitetix.compbio.sequence.BasicSequenceContainer;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.Strings;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import scripts.ScriptBase;
import scripts.lincs.LincUtils;

public class AnalyzeChromatinMarks extends ScriptBase {
	
	/**
	 * Default condition names for the no-argument compareExpressionLevels.
	 */
	public static String[] extendedCondNames = new String[] { "1dpf", "2dpf", "3dpf", "5dpf", "14dpf", "adult_male", "adult_female", "male_head", "female_head",
    "ovary", "2cells", "6hpf","Brain", "Heart", "SwimBladder", "Kidney" };
	
	
	public void compareExpressionLevels() throws IOException {
		String trackingFile = "\\\\fileserver.example\\solexa_lab4\\user1\\zf\\collab\\linc_exp_data.tracking";
		
		compareExpressionLevels(trackingFile, "lincs/lincExpTable.16.txt", "lincs/ensExpTable.16.txt", "lincs/expLeves.16.txt", "lincs/maxAvs.16.txt", extendedCondNames);
	}
	
	
	/**
	 * Compare the expression levels of lincs and known genes
	 */
	public void compareExpressionLevels(
			String trackingFile,
      String lincExpOut,
      String ensExpOut,
      String expLevelOut,
      String maxAvOut,
      String[] condNames) throws IOException {		
		String[][] expTable = OutputUtilities.readStringTable(trackingFile, true);
		System.out.println("Finished reading linc expression");
		
		// Lower bound and, below, the upper bound of 10000 are passed unchanged for both lincs and
		// known genes, so their distributions stay comparable.
		float minExp = 1.0f;
		
		LocatedGeneDb lincs = LocatedGeneDb.generateDb(TaxonomyUniverse.getZebrafish(), "W:\\user1\\zf\\domains\\dr7.finalLincs.v3.txt");
		LocatedGeneDb ens = LocatedGeneDb.readBinary("zf/dr7.ens60.bin");
		
		AbstractList<Float>[] lincStats = computeExpressionStats(lincs, expTable, minExp, 10000.0f, lincExpOut, condNames);
		AbstractList<Float>[] ensStats = computeExpressionStats(ens, expTable, minExp, 10000.0f, ensExpOut, condNames);
		
		// Index 0 feeds the expression-level output and index 1 the max-average output.
		AbstractList<Float> lincFPKs = lincStats[0];
		AbstractList<Float> lincMaxAvs = lincStats[1];
		
		AbstractList<Float> ensFPKs = ensStats[0];
		AbstractList<Float> ensMaxAvs = ensStats[1];
		
		writeDistributionPair(lincFPKs, ensFPKs, expLevelOut);
		writeDistributionPair(lincMaxAvs, ensMaxAvs, maxAvOut);
	}

	public void writeCombinedGFF() throws IOException {
		String filename = "W:\\user1\\zf\\annotations\\dr6.ens59_full.txt";
		String base = "W:\\user1\\zf\\domains\\combinedEns";
		String unixBase = "../../zf/domains/combinedEns";
		String name = "ens";

		writeCombinedGFF(filename, base, unixBase, name);
	}
	
	public void writeCombinedGFF(String filename, String base, String unixBase, String name) throws IOException {
		LocatedGeneDb zfGenes = LocatedGeneDb.generateDb(TaxonomyUniverse.getZebrafish(), filename);
		
		for(String chr : zfGenes.getChrNames()) {		
			// The mitochondrial chromosome gets no GFF file and no command.
			if(chr.equals("MT")) {
				continue;
			}
			
			String chrFile = base + "." + chr + ".gff";
			BufferedWriter bw = OutputUtilities.openOutput(chrFile);
			
			GenePositionInfo prevPos = null;
			
			for (LocatedGene gene : zfGenes.getGenesByChr(chr)) {
				if (prevPos != null) {
					// Overlap is checked only against the last gene written. A gene overlapping an
					// earlier skipped gene, but not that one, is still written.
					if (gene.getPosition().getOverlap(prevPos) > 0) {
						continue;
					}
				}
				prevPos = gene.getPosition();
				
				for (int exonInd = 0; exonInd < gene.sizeExons(); exonInd++) {
					long[] exon = gene.getExon(exonInd);
					String exonName;
					// A single-exon gene is labelled First, because index 0 is tested before the
					// last index.
					if (exonInd == 0) {
						exonName = "First";
					} else if (exonInd == gene.sizeExons() - 1) {
						exonName = "Terminal";
					} else {
						exonName = "Internal";
					}
					
					bw.write(chr + "\t" +"known_gene\t" + exonName + "\t"+ exon[0]+"\t"+exon[1] + "\t.\t" + gene.getOrientation() +"\t0\t"+gene.getIdentifier()+"\n");
				}
			}
			bw.close();	
			
			// Prints one cluster job command per chromosome file. Nothing is run from here.
			System.out.println("bsub -o " + name + "." + chr + ".log \"bin/geneid -3 -Z -R " + unixBase + "." + chr + ".gff -P human.070123.param ../../zf/sequence/bychrom/danRer6.fa." + chr + ".fa > " + name + ".out." + chr + ".txt\"");
		}
	}

	
	public void processBLATAlignments() throws IOException {
		parseBLATOutput("W:\\user1\\zf\\sequence\\refseq.psl", 0.95f, "W:\\user1\\zf\\sequence\\refseq.filtered.psl");
		
		System.out.println("pslToBed refseq.filtered.psl refseq.filtered.bed");
		System.out.println("sort -k1,1 -k2,2n refseq.filtered.bed > refseq.filtered.sorted.bed");
		System.out.println("bedToBigBed refseq.filtered.sorted.bed ~/UCSC/danRer6.chrom.sizes refseq.filtered.bb");
	}
	
	
	public void testAgainstAlignedRefseq() throws IOException {
		Set<String> predIds = new HashSet<String>(OutputUtilities.readIds("W:\\user1\\zf\\annotations\\protein.predicted.txt"));
		predIds.addAll(OutputUtilities.readIds("W:\\user1\\zf\\annotations\\RefSeq44.models.txt"));
		
		LocatedGeneDb lincs = LocatedGeneDb.generateDb(TaxonomyUniverse.getZebrafish(), "W:\\user1\\zf\\domains\\dr6.finalLincs.v3.txt");
		LocatedGeneDb arefseq = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getZebrafish(), "W:\\user1\\zf\\sequence\\refseq.filtered.sorted.bed");
		
		// Process the manual lincRNA list		
		LocatedGeneDb lincManual = initLincManual();
		
		int tOverlap = 0;
		int tOverlapNotPred = 0;
		
		for (String chr : lincs.getChrNames()) {
			for (LocatedGene linc : lincs.getGenesByChr(chr)) {
				boolean hasOverlap = false;
				
				for (LocatedGene gene : arefseq.getGenesByChr(chr)) {
					// A hit needs the same strand and more than 100 bases of exon overlap.
					if ((gene.getOrientation() == linc.getOrientation()) && (gene.getExonOverlap(linc) > 100)) {
						// The fourth '|' field of the aligned identifier is the id looked up in
						// the predicted set.
						String id = gene.getIdentifier().split("\\|")[3];
						System.out.println(linc.getIdentifier() + "\t" + getManualAnnot(linc.getPosition(), lincManual)
								+ "\t" + gene.getIdentifier() + "\t" + predIds.contains(id));
						if (!predIds.contains(id)) {
							tOverlapNotPred++;
						}
						
						// tOverlap counts each linc once, but tOverlapNotPred counts every
						// matching RefSeq hit. The second can therefore exceed the first.
						hasOverlap = true;
					}
				}
				
				if (hasOverlap) {
					tOverlap++;
				}
			}
		} 
		
		System.out.println(tOverlap + " lincs with overlap to RefSeq; " + tOverlapNotPred + " to non-predicted proteins");
	}

	
	/**
	 * Keeps the lines of a BLAT PSL file whose match count (column 0) divided by its length
	 * (column 10) is at least minIdent. For example, 95 of 100 gives 0.95, which passes at 0.95.
	 */
	public void parseBLATOutput(String filename, float minIdent, String outFile) throws IOException {
		BufferedReader br = OutputUtilities.openInput(filename);
		
		String line;
		
		// Lines one to five are read and dropped; the loop's first pass handles line six.
		line = br.readLine();		
		for(int k = 0; k < 5; k++) {
			line = br.readLine();
		}			
		
		// One buffer is reused for every line, so tokens must be read before the next split.
		String[] toks = new String[21];			
		
		BufferedWriter bw = OutputUtilities.openOutput(outFile);

		while (line != null) {
			Strings.splitIntoBuffer(line, "\t", toks);
			int match = Integer.parseInt(toks[0]);
			int length = Integer.parseInt(toks[10]);
			
			// The cast makes this float division; integer division would turn every partial match
			// into 0.
			if((float)match / length >= minIdent) {
				bw.write(line + "\n");
			}

			line = br.readLine();
		}
		
		bw.close();
		br.close();
	}

	
	public void testOverlappingRNASeqVs3PSeq() throws IOException {
		int overlappingPairs = 0;
		int overlapping3UTRS = 0;
		int both3pSeq = 0;
		Set<String> badLincs = new HashSet<String>();
		Map<String, Set<Long>>[] pseq = (Map<String, Set<Long>>[]) new Map[]{new HashMap<String, Set<Long>>(), new HashMap<String, Set<Long>>()};
		
		for(String[] toks : OutputUtilities.readStringTable("zf/3pseq_annot.txt", false)) {
			long pos = Long.parseLong(toks[1]);
			
			// Index 0 holds plus-strand cluster positions per chromosome; every other strand
			// character goes to index 1.
			CollectionUtil.addToMultiMap(toks[0], pos, pseq[(toks[2].charAt(0) == '+') ? 0 : 1]);
		}
		
		int totalConsitent = 0;
		int totalInconsistent = 0;
		int containsInconsistent = 0;
		int consitentOnly = 0;

		LocatedGeneDb rnaseqDB = LocatedGeneDb.generateDb(TaxonomyUniverse.getZebrafish() , "W:\\user1\\perl\\src\\dr6.rnaseq_genes.full.txt");
		
		for(String chr : rnaseqDB.getChrNames()) {
			for(LocatedGene gene1 : rnaseqDB.getGenesByChr(chr)) {
				if(gene1.getOrientation() == '-') {
					continue;
				}
				
				for(LocatedGene gene2 : rnaseqDB.getGenesByChr(chr)) {
					if(gene2.getOrientation() == '+') {
						continue;
					}
					if(gene1.getIdentifier().equals("RNASEQDART00000015740") && gene2.getIdentifier().equals("RNASEQDART00000015741")) {
						int i = 1;
					}
					
					if ((gene1.getExonOverlap(gene2) >= 50) && (gene1.getExonCDSOverlap(gene2.getStart(), gene2.getEnd()) <= 0)) {
						// The region runs from gene2's 3' end to gene1's 3' end; gene1 is always
						// plus strand and gene2 is never plus strand here.
						GenePositionInfo overlap = new GenePositionInfo(chr, gene2.get3End(), gene1.get3End(), '+');

						// Maybe the overlap is actually to exons on the other end?
						long o1 = gene1.getExonOverlap(overlap.getStart(), overlap.getEnd());
						long o2 = gene2.getExonOverlap(overlap.getStart(), overlap.getEnd());
						// Both genes must cover the region between the two 3' ends in exons,
						// allowing up to 10 bases of slack. Otherwise the exon overlap found above
						// lies elsewhere in the genes, and the pair is skipped.
						if ((o1 < overlap.getLength() - 10) || (o2 < overlap.getLength() - 10)) {
							continue;
						}
						
						overlappingPairs++;
						
						if((gene1.getEnd() > gene2.getStart()) && (gene1.getEnd() < gene2.getEnd())) {
							overlapping3UTRS++;
							
							Set<Long> posEnds = new HashSet<Long>();
							Set<Long> negEnds = new HashSet<Long>();
							
							for(long pos : pseq[0].get(chr)) {
								if(pos >= overlap.getStart() && pos <= overlap.getEnd()) {
									posEnds.add(pos);
								} 
							}
							
							for(long pos : pseq[1].get(chr)) {
								if(pos >= overlap.getStart() && pos <= overlap.getEnd()) {
									negEnds.add(pos);
								} 
							}
							
							if(!posEnds.isEmpty() && !negEnds.isEmpty()) {
								both3pSeq++;
								
								int consistent = 0;
								int inconsistent = 0;
								
								for(long posEnd : posEnds) {
									for(long negEnd : negEnds) {
										// A minus-strand end downstream of a plus-strand end
										// counts as consistent. Every pairing of ends is counted,
										// so one gene pair can add to both totals.
										if(negEnd > posEnd) {
											consistent++;									
										} else {
											inconsistent++;
										}
									}
								}
								
								totalConsitent += consistent;
								totalInconsistent += inconsistent;
								
								// A gene pair is printed and counted once, however many of its end
								// pairings are inconsistent.
								if(inconsistent > 0) {
									containsInconsistent++;
									
									System.out.println(gene1.getIdentifier() + "\t" + gene2.getIdentifier() + "\t" + gene1.getPosition() + "\t" + posEnds + "\t" + negEnds);
								}
							}
						}
					}
				}
			}
		}
		
		System.out.println(overlappingPairs + " overlapping pairs");
		System.out.println(overlapping3UTRS + " overlapping 3' UTRs");
		System.out.println(both3pSeq + " both genes have 3P-Seq clusters");
		System.out.println(totalConsitent + " consistent pairs; " + totalInconsistent + " inconsistent; " + containsInconsistent + " contains inconsistent");
	}
	

	public void analyzeMiRNAAndProteinCodingConservation() throws IOException {
		MirFamiliesDB famDB = new MirFamiliesDB(getRoot() + "annotation/miRNA/mb15.miFam.dat", getRoot() + "annotation/miRNA/mb15.miRNA.dat");
		int totalHuman = 0;
		int totalMouse = 0;
		int totalZebrafish = 0;
		
		int mouseWithZebrafish = 0;
		int humanWithZebrafish = 0;
		int zebrafishWithMouse = 0;
		int zebrafishWithHuman = 0;
		
		for(String fam : famDB.getFamilyIds()) {
			Set<String> mmuFam = famDB.getFamilyIds(fam, "mmu");
			Set<String> hsaFam = famDB.getFamilyIds(fam, "hsa");
			Set<String> dreFam = famDB.getFamilyIds(fam, "dre");
			
			// A null family set means the species has no member in this family. The species is
			// then left out of both its total and the shared counts.
			if(mmuFam != null) {
				totalMouse += mmuFam.size();
				
				if(dreFam != null) {
					mouseWithZebrafish += mmuFam.size();
				}
			}
			
			if(dreFam != null) {
				totalZebrafish += dreFam.size();
				
				if(mmuFam != null) {
					zebrafishWithMouse += dreFam.size();
				}
				if(hsaFam != null) {
					zebrafishWithHuman += dreFam.size();
				}
			}
			
			if(hsaFam != null) {
				totalHuman += hsaFam.size();
				
				if(dreFam != null) {
					humanWithZebrafish += hsaFam.size();
				}
			}
		}
		
		System.out.println(zebrafishWithHuman + "/" + totalZebrafish + " zebrafish miRNA have homologous family members in human " + 
				String.format("%3.2f", 100.0f * zebrafishWithHuman / totalZebrafish));
		System.out.println(zebrafishWithMouse + "/" + totalZebrafish + " zebrafish miRNA have homologous family members in mouse " + 
				String.format("%3.2f", 100.0f * zebrafishWithMouse / totalZebrafish));
		
		System.out.println(humanWithZebrafish + "/" + totalHuman + " human miRNA have homologous family members in zebrafish " + 
				String.format("%3.2f", 100.0f * humanWithZebrafish / totalHuman));
		System.out.println(mouseWithZebrafish + "/" + totalMouse + " mouse miRNA have homologous family members in zebrafish " + 
				String.format("%3.2f", 100.0f * mouseWithZebrafish / totalMouse));
		
		// Protein coding
		String[][] mmHomTable = OutputUtilities.readStringTable("zf/dr6.ens59.hom2mouse.txt", true);
		String[][] hgHomTable = OutputUtilities.readStringTable("zf/dr6.ens59.hom2human.txt", true);
		Set<String> zfWithHumanOrth = new HashSet<String>();
		Set<String> zfWithMouseOrth = new HashSet<String>();
		Map<String, Set<String>> zfWithHumanFlanking = new HashMap<String, Set<String>>();
		Map<String, Set<String>> zfWithMouseFlanking = new HashMap<String, Set<String>>();
		LocatedGeneDb zfGenes = LocatedGeneDb.generateDb(TaxonomyUniverse.getZebrafish() , "W:\\user1\\zf\\annotations\\dr6.ens59_full.txt");
		zfGenes.removeNonCoding(0);
		
		loadHomologsForColocation(mmHomTable, zfWithMouseOrth, null, zfWithMouseFlanking, false);
		loadHomologsForColocation(hgHomTable, zfWithHumanOrth, null, zfWithHumanFlanking, false);
		
		Map<String, Set<String>> enst2ensg = TranslationUtilities.loadMultiMapping("W:\\user1\\zf\\annotations\\dr6.ens59_enst2ensg.txt", "\t", 1, 2);
		Collection<String> allENSG = TranslationUtilities.translateWithMulti(enst2ensg, zfGenes.getIdentifiers());
		
		// Only keep homologs that are in the gene set
		zfWithMouseOrth.retainAll(allENSG);
		zfWithHumanOrth.retainAll(allENSG);
		
		// Sizes of mouse-only and human-only ortholog sets, in that order.
		System.out.println(CollectionUtil.getSubtraction(zfWithMouseOrth, zfWithHumanOrth).size());
		System.out.println(CollectionUtil.getSubtraction(zfWithHumanOrth, zfWithMouseOrth).size());
		
		System.out.println(zfWithMouseOrth.size() + " of protein coding have an ortholog in mouse out of " + allENSG.size() + " " + 
				String.format("%3.2f", 100.0f * zfWithMouseOrth.size() / allENSG.size()));

		System.out.println(zfWithHumanOrth.size() + " of protein coding have an ortholog in human out of " + allENSG.size() + " " + 
				String.format("%3.2f", 100.0f * zfWithHumanOrth.size() / allENSG.size()));
	}

	public void extractDR7MiRNAPositions() throws IOException {
		LocatedGeneDb ensGenes = LocatedGeneDb.readBinary("zf/dr7.ens60.bin");		
		
		MirFamiliesDB famDB = new MirFamiliesDB(getRoot() + "annotation/miRNA/mb16.miFam.dat", getRoot() + "annotation/miRNA/mb16.miRNA.dat");		
		BasicSequenceContainer seqs = new BasicSequenceContainer();
		seqs.readSequences(getRoot() + "annotation/miRNA/ensembl60_miRNA.fa.txt", OutputUtilities.CompressionType.UNCOMPRESSED);
		
		Map<String, Set<String>> mir2ens = new HashMap<String, Set<String>>();
		Map<String, Set<String>> seq2ens = new HashMap<String, Set<String>>();
		
		for(String header : seqs.getAllHeaders()) {
			// The header's first word is split on '|'. Field 0 is the Ensembl id and field 1, when
			// present, the miRNA name.
			String ids = header.split(" ")[0];
			String[] toks = ids.split("\\|");
			
			if(toks.length > 1) {
				CollectionUtil.addToMultiMap(toks[1], toks[0], mir2ens);
			}
			// Sequences are indexed as well, so miRNAs whose name is absent from the headers can
			// still be matched by sequence.
			CollectionUtil.addToMultiMap(((BasicSequence) seqs.getSequence(header).iterator().next()).getSeq(), toks[0], seq2ens);
		}
		
		new BasicSequenceContainer();
		seqs.readSequences(getRoot() + "annotation/miRNA/hairpin.fa", OutputUtilities.CompressionType.UNCOMPRESSED);

		
		Map<String, String> mir2seq = new HashMap<String, String>();
		for(String header : seqs.getAllHeaders()) {
			mir2seq.put(header.split(" ")[0], ((BasicSequence) seqs.getSequence(header).iterator().next()).getSeq());
		}
		
		Map<GenePositionInfo, Set<String>> pos2ids = new HashMap<GenePositionInfo, Set<String>>();
		
		LocatedGeneDb mirDB = new LocatedGeneDb(TaxonomyUniverse.getZebrafish());
		
		for(String fam : famDB.getFamilyIds()) {
			if(famDB.getFamilyIds(fam, "dre") == null) {
				continue;
			}
			
			for(String mir : famDB.getFamilyIds(fam, "dre")) {
				if(mir.equals("dre-mir-430b-10")) {
					int i = 1;
				}
				
				Set<String> ens = mir2ens.get(mir);
				
				// The name lookup failed. Fall back to the hairpin sequence, with U changed to T
				// so it matches the DNA keys.
				if(ens == null) {
					// Fall back to matching the hairpin sequence
					String seq = mir2seq.get(mir);
					
					String str = seq.replace("U", "T");
					if(!seq2ens.containsKey(str)) {
						System.err.println(mir +" " + str);
						// A miRNA matched neither by name nor by sequence is reported on stderr
						// and dropped.
						continue;
					}
					ens = seq2ens.get(str);
				}
				for(String ensID : ens) {
					LocatedGene ensGene = ensGenes.getGeneByID(ensID);
					
					// Keyed by position, so miRNAs sharing one locus end up in a single entry.
					CollectionUtil.addToMultiMap(ensGene.getPosition(), mir, pos2ids);
				}					
			}
		}
		
		for(GenePositionInfo pos : pos2ids.keySet()) {
			Set<String> ids = pos2ids.get(pos);
			String name = "";
			
			// Names are joined with ';', for example "a;b" for two miRNAs at one locus. The order
			// follows the set's iteration.
			for(String id : ids) {
				if(!name.equals("")) {
					name += ";";
				}
				name += id;
			}
			
			AbstractList<long[]> exons = new ArrayList<long[]>();
			exons.add(new long[] {pos.getStart(), pos.getEnd()});
			// Each locus becomes a single-exon gene spanning the whole position.
			mirDB.addGene(pos.getChromosome(), name, pos.getStart(), pos.getEnd(), pos.getOrientation(), name, name, 0, 0, exons, new HashMap<>());
		}
		
		mirDB.writeTabDelimited("zf/dr7.mb16.txt");
		LincUtils.writeBEDFile(mirDB, "W:\\ucsctracks\\dr7\\dr7.mb16.bed", "");
	}

}
