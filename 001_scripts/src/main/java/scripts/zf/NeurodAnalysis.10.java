package scripts.zf;
import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.view.InteractingSubsetDataViewer;
import edu.mitetix.compbio.pathway.AnnotationDB;
import edu.mitetix.compbio.pathway.AnnotationDBManager;
import edu.mitetix.compbio.pathway.AnnotationSet;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.sequence.BasicSequence;
import edu.mitetix.compbio.sequence.BasicSequenceContainer;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import scripts.ScriptBase;
import scripts.lincs.LincUtils;

public class NeurodAnalysis extends ScriptBase
{
	int relStart = 0;
	public void countMotifs (String name, BasicSequenceContainer peakSeqs, boolean weighted, Pattern pat, BufferedWriter bw) throws IOException
	{
		int flank = 100;
		int binSize = 10;

		TreeSet<String> inters = new TreeSet<String>();
		for (char c1 : new char[] {'A', 'T', 'G', 'C'}) {
			for (char c2 : new char[] {'A', 'T', 'G', 'C'}) {
				inters.add (c1 + "" + c2);
			}
		}
		
		System.out.print ("File\tCounts\t% peaks\tper kb");
		System.out.println();
		int withBox = 0;
		int eboxCount = 0;
		long totalLen = 0 ;
		int peakCount = 0 ;
		// With flank 100 and binSize 10 this is 21 bins, one of them centred on the peak middle.
		int nBins = 2 * flank / binSize + 1;
		int[] binCounts = new int[nBins];
		int allBoxes = 0;
		
		for (String header : peakSeqs.getAllHeaders()) {
			peakCount ++;
			BasicSequence seq = peakSeqs.getSequence(header).iterator().next();
			
			String seqText = seq.getSeq();
			// The header needs at least three space-separated fields, the third holding a colon
			// followed by a float score, or this throws.
			float score = Float.parseFloat(header.split(" ") [2].split(":")[1]);
			boolean hasBox = false;
			Matcher matcher = pat.matcher (seqText);

			if (weighted) {
				totalLen += score * (seqText.length() - 6);
			} else {
				totalLen += seqText.length()- 6;
			}
			
			while (matcher.find()) {
				hasBox = true;
				
				// Offset of the match start from the sequence midpoint, shifted by relStart.
				int boxPos = relStart + matcher.start() - seqText.length() / 2;

				// Integer division truncates toward zero, so the centre bin (nBins / 2 = 10) takes
				// offsets -4..14. Offset 14 gives (14 - 5) / 10 = 0, offset 15 gives bin 11, and
				// offset -5 gives bin 9. Every match must lie within about flank bases of the
				// centre, or the index falls outside 0..nBins-1 and throws.
				int boxBin = (nBins / 2) + (boxPos - binSize / 2) / binSize; 

				binCounts[boxBin] ++;
				
				allBoxes ++;
				
				matcher.group();
				
				if (weighted) {
					eboxCount += score;
				} else {
					eboxCount ++;
				}
			}
			
			if (hasBox) {
				withBox ++;
			}
		}

		bw.write (name);
		
		// With no peaks, or below with no matches at all, these float divisions give NaN instead
		// of throwing.
		float fracHaveBox = ((float)withBox) / peakCount;
		bw.write ("\t" + withBox + "/" + peakCount + "\t" + 100 * fracHaveBox);
		bw.write ("\t" + (100.0F * eboxCount / totalLen));		

		for (int i = 0; i < binCounts.length - 1; i++) {
			bw.write ("\t" + (binCounts[i] / (float)allBoxes));
		}
		
		bw.write ("\n");
	}
	
	public void reformatMouseBed (String path, String base) throws IOException
	{
		String[][] bedData = OutputUtilities.readStringTable(path + base + ".bed", true);
		
		BufferedWriter bw = OutputUtilities.openOutput(path + base + ".clean.bed");
		for (String[] row : bedData) {
			String chr = mouseChrManip.manipulate(row[0]);

			// Rows whose chromosome mouseChrManip maps to null are dropped.
			if (chr == null) continue;
			
			bw.write(chr);
			for (int i = 1; i < row.length - 1; i++) {
				bw.write("\t" + row[i]);
			}
			
			// The last column is parsed as a float and truncated, so "12.7" becomes 12.
			bw.write("\t" + Float.valueOf(row[row.length - 1]).intValue());
			
			bw.write("\n");
		}
		bw.close();
		
		// Prints the conversion command, to be run separately against mm9 chromosome sizes;
		// nothing is executed here.
		System.out.println("~/UCSC/bedToBigBed " + base + ".clean.bed ~/UCSC/mm9.chrom.sizes " + base + ".bb");
	}
	
	public void reformatBeds() throws IOException
	{
		reformatMouseBed("\\\\fileserver.example\\lab_share\\researcher\\zf\\datasets\\P19\\", "NeurodP19_peaks");
	}
	
	public void prepareUTRReannotationSummary () throws IOException
	{
		Species zf = TaxonomyUniverse.getZebrafish();

		LocatedGeneDb origGenes = LocatedGeneDb.generateDb(zf, "W:\\researcher\\zf\\annotations\\dr6.refseq_genes.txt");
		LocatedGeneDb reannotateGenes = LocatedGeneDb.generateDb(zf, "W:\\researcher\\zf\\annotations\\dr6.refseq_genes.completeUTRs.txt");
		
		int totalLonger = 0, totalShorter = 0, totalSame = 0;
		
		for (String chr : origGenes.getChrNames()) {
			for (LocatedGene gene : origGenes.getGenesByChr(chr)) {

				// Genes absent from the reannotated set are skipped, so the three counts cover
				// only shared identifiers.
				if (!reannotateGenes.getIdentifiers().contains(gene.getIdentifier())) {
					continue;
				}
				
				LocatedGene newGene = reannotateGenes.getGeneByID (gene.getIdentifier());
				
				// 3' UTR length: on '+' the span after the CDS end (end 1500 and CDS end 1200 give
				// 300), on '-' the span before the CDS start.
				long originalUTRLength = gene.getOrientation() == '+' ? (gene.getEnd() - gene.getCdsEnd()) : gene.getCdsStart() - gene.getStart();
				long newUTRLength = newGene.getOrientation() == '+' ? (newGene.getEnd() - newGene.getCdsEnd()) : newGene.getCdsStart() - newGene.getStart();

				if (newUTRLength > originalUTRLength) {
					totalLonger ++;
				} else if (newUTRLength < originalUTRLength) {
					totalShorter ++;
				} else {
					totalSame++;
				}
			}
		}
		
		System.out.println ("Longer UTR: " + totalLonger);
		System.out.println ("Shorter UTR: " + totalShorter);		
		System.out.println ("Same UTR: " + totalSame);		
	}

	public void reannotateWithRNASeq() throws IOException
	{
		Species zf = TaxonomyUniverse.getZebrafish();

		LocatedGeneDb ensGenes = LocatedGeneDb.generateDb(zf, "W:\\researcher\\zf\\annotations\\dr6.ens59_full.txt");
		System.out.println (ensGenes.sizeWith3UTR() + "/" + ensGenes.sizeCoding() + " Ensembl genes have 3' UTR");
		LocatedGeneDb zfGenes = LocatedGeneDb.generateDb(zf, "W:\\researcher\\zf\\annotations\\dr6.ens59_full.newUTRs.txt");
		System.out.println (zfGenes.sizeWith3UTR() + "/" + zfGenes.sizeCoding() + " with new UTRs have 3' UTR");
		LocatedGeneDb zfRefSeq = LocatedGeneDb.generateDb(zf, "zf/dr6.refseq_genes.txt");
		System.out.println (zfRefSeq.sizeWith3UTR() + "/" + zfRefSeq.sizeCoding() + " RefSeqs have 3' UTR");

		LocatedGeneDb rnaseqGenes = LocatedGeneDb.generateDb(zf, "W:\\researcher\\perl\\src\\dr6.rnaseq_genes.full.txt");
		System.out.println (rnaseqGenes.sizeWith3UTR() + "/" + rnaseqGenes.sizeCoding() + " RNA-Seq genes have 3' UTR");

		int dupCount = 0, extended = 0, shorter = 0;;

		LocatedGeneDb outDB = new LocatedGeneDb (zf);

		for (String chr : zfGenes.getChrNames()) {
			for (LocatedGene gene : zfGenes.getGenesByChr(chr)) {
				
				// Check if other instances of the gene exist at other positions (counted once per chromosome)
				boolean containsDup = false;
				for (String otherChr : zfGenes.getChrNames()) {
					for (LocatedGene otherGene : zfGenes.getGenesByChr(otherChr)) {
						if (otherGene.getIdentifier().equals(gene.getIdentifier()) && !otherGene.getPosition().equals(gene.getPosition())) {
							containsDup = true;
							dupCount ++;
							break;
						}
					}
				}
				// Genes whose identifier also occurs at another position are dropped from the
				// output entirely, not just left unrefined.
				if (containsDup) {
					continue;
				}

				boolean refined = false;
				// The comparisons below treat this as getEnd() on '+' and getStart() on '-'.
				long newEnd = gene.get3End();
				
				// Only genes with a CDS of nonzero length are refined; the rest are copied
				// unchanged below.
				if (gene.getCdsEnd() - gene.getCdsStart() > 0) {
					
					if (rnaseqGenes.getGenesByChr(chr) != null) {
						for (LocatedGene rnaseqGene : rnaseqGenes.getGenesByChr(chr)) {

							long rnaSeqStart = Math.min (rnaseqGene.getCdsStart(), rnaseqGene.getCdsEnd());
							long rnaSeqENd = Math.max (rnaseqGene.getCdsStart(), rnaseqGene.getCdsEnd());
							
							// A candidate must be on the same strand, share the 3'-side CDS
							// boundary (CDS end on '+', CDS start on '-') and overlap the gene's
							// exons.
							if (rnaseqGene.getOrientation() == gene.getOrientation() &&
									(rnaseqGene.getOrientation() == '+' && rnaSeqENd == gene.getCdsEnd() ||
											rnaseqGene.getOrientation() == '-' && rnaSeqStart == gene.getCdsStart()) &&
											
											rnaseqGene.getExonOverlap (gene) != 0) {
								// On '+' the CDS end must lie in the last exon. newEnd only moves
								// when the candidate reaches beyond the current value, so the
								// farthest matching transcript wins.
								if (rnaseqGene.getOrientation() == '+' &&
										rnaseqGene.getEnd() > newEnd &&
										rnaseqGene.getExons().get (rnaseqGene.getExons().size() - 1) [0] < rnaseqGene.getCdsEnd()) { // CDS must end in the last exon
									newEnd = rnaseqGene.get3End();
									refined = true;
								}
								// Mirror of the '+' case: the CDS start must lie in the first
								// exon, and the candidate must start before the current 3' end.
								if (rnaseqGene.getOrientation() == '-' &&
										rnaseqGene.getStart() < newEnd && rnaseqGene.getExons().get (0) [1] > rnaseqGene.getCdsStart()) {
									newEnd = rnaseqGene.get3End();
									refined = true;
								}
							}
						}

						// Runs after the RNA-seq pass and compares against its result. It needs an
						// exact CDS match and must extend by more than 5 bases. It sits inside the
						// RNA-seq null check, so chromosomes without RNA-seq genes get no
						// extension here either.
						for (LocatedGene ensGene : zfRefSeq.getGenesByChr(chr)) {

							long rnaSeqStart = Math.min (ensGene.getCdsStart(), ensGene.getCdsEnd());
							long rnaSeqENd = Math.max (ensGene.getCdsStart(), ensGene.getCdsEnd());
							
							if (ensGene.getOrientation() == gene.getOrientation() &&
									rnaSeqStart == gene.getCdsStart() && rnaSeqENd == gene.getCdsEnd()) {
								if (ensGene.getOrientation() == '+' &&
										ensGene.getEnd() > newEnd + 5) {
									newEnd = ensGene.get3End();
									refined = true;
								}
								if (ensGene.getOrientation() == '-' &&
										ensGene.getStart() < newEnd - 5) {
									newEnd = ensGene.get3End();
									refined = true;
								}
							}
						}						
					}
					
				}

				if (!refined) {
					outDB.addGene(gene.getChrName(), gene.getIdentifier(), gene.getStart(), gene.getEnd(), gene.getOrientation(), gene.getName(), gene.getDescription(), gene.getCdsStart(), gene.getCdsEnd(), gene.getExons(), gene.getProps());
					continue;
				}

				long oldEnd = gene.getOrientation() == '+' ? gene.getEnd() : gene.getStart();
				
				AbstractList<long[]> oldExons = gene.getExons();
				AbstractList<long[]> newExons = new ArrayList<long[]>();
				
				// Assumes exons are sorted by coordinate. On '+' only the last exon's end moves to
				// newEnd; on '-' only the first exon's start does.
				if (gene.getOrientation() == '+') {
					for (int i = 0; i < oldExons.size() - 1; i++) {
						newExons.add (oldExons.get (i));
					}
					newExons.add (new long[] {oldExons.get (oldExons.size() - 1) [0], newEnd});
				} else {
					newExons.add (new long[] {newEnd, oldExons.get (0) [1]});
					for (int i = 1; i < oldExons.size(); i++) {
						newExons.add (oldExons.get (i));
					}
				}
				
				// Unlike the unrefined copy above, the name field gets the identifier here.
				outDB.addGene(gene.getChrName(), gene.getIdentifier(), gene.getOrientation() == '+' ? gene.getStart() : newEnd, gene.getOrientation() == '+' ? newEnd : gene.getEnd(), gene.getOrientation(), gene.getIdentifier(), gene.getDescription(), gene.getCdsStart(), gene.getCdsEnd(), newExons, gene.getProps());

				extended ++;
			}
		}

		outDB.writeTabDelimited ("W:\\researcher\\zf\\annotations\\dr6.ens59_full.completeUTRs.txt");
		
		LincUtils.writeBEDFile (outDB, "W:\\researcher\\zf\\annotations\\dr6.ens59_full.completeUTRs.bed", "CompleteUTRs");
		
		System.out.println (dupCount + " had duplicate");
		System.out.println (extended + " extended");
		System.out.println (shorter + " shorter");
		System.out.println (outDB.sizeWith3UTR() + "/" + outDB.sizeCoding() + " completeUTRs genes have 3' UTR");
	}
	
	protected void updateLists (AnnotationDB db, String setName, AbstractList<AnnotationDB> annotDbs, AbstractList<AnnotationSet> annotSets)
	{
		AnnotationSet set = db.getAnnotationSet(setName);
		if (set == null) {
			System.err.println ("No set " + setName + " in " + db);
			return;
		}
		
		// Both lists grow together or not at all, so index j names the same set and database in
		// the heat map loop.
		annotSets.add (set);
		annotDbs.add (db);
	}

	public void prepareMouseEnrichmentHeatMap (ModuleSet sm, AnnotationDBManager paths, SubsetAnalyzer applic, Set<String> bgSet)
	{
		AbstractList<Module> ms = new ArrayList<Module>();

		AbstractList<AnnotationSet> annotSets = new ArrayList<AnnotationSet>();
		AbstractList<AnnotationDB> annotDbs = new ArrayList<AnnotationDB>();
		
		ms.add ((Module) sm.getSubset("NeuroD1_E core promoter"));
		ms.add ((Module) sm.getSubset("NeuroD1+E2f1 core promoter"));
		ms.add ((Module) sm.getSubset("NeuroD1-E2f1 core promoter"));
		ms.add ((Module) sm.getSubset("NeuroD1_P19 core promoter"));
		ms.add ((Module) sm.getSubset("NeuroD1_P19+E2f1 core promoter"));
		ms.add ((Module) sm.getSubset("NeuroD1_P19-E2f1 core promoter"));

		ms.add ((Module) sm.getSubset("E2f1-NeuroD1 core promoter"));

		ms.add ((Module) sm.getSubset("MyoD (primary myotubes) core promoter"));
		ms.add ((Module) sm.getSubset("MyoD+E2f1 core promoter"));
		ms.add ((Module) sm.getSubset("MyoD-E2f1 core promoter"));
		ms.add ((Module) sm.getSubset("MyoD (myotube-myoblast) core promoter"));
		
		ms.add ((Module) sm.getSubset("Pdx1 islets core promoter"));

		ms.add ((Module) sm.getSubset("Hnf4a liver core promoter"));
				
		ms.add ((Module) sm.getSubset("Suz12 ESCs core promoter"));
		
		updateLists (paths.getDB(0), "biosynthesis", annotDbs, annotSets);
		updateLists (paths.getDB(0), "central nervous system development", annotDbs, annotSets);
		updateLists (paths.getDB(0), "eye development", annotDbs, annotSets);
		updateLists (paths.getDB(0), "pancreas development", annotDbs, annotSets);
		updateLists (paths.getDB(0), "muscle development", annotDbs, annotSets);
		updateLists (paths.getDB(0), "hemopoietic or lymphoid organ development", annotDbs, annotSets);
		updateLists (paths.getDB(0), "reproduction", annotDbs, annotSets);

		updateLists (paths.getDB("KEGG Pathways"), "Axon guidance",  annotDbs, annotSets);
		updateLists (paths.getDB("KEGG Pathways"), "Cell cycle",  annotDbs, annotSets);

		updateLists (paths.getDB("Pancreatic exp."), "ESC enriched", annotDbs, annotSets);
		updateLists (paths.getDB("Pancreatic exp."), "Cerebellum enriched", annotDbs, annotSets);
		updateLists (paths.getDB("Pancreatic exp."), "Cortex enriched", annotDbs, annotSets);
		updateLists (paths.getDB("Pancreatic exp."), "Muscle enriched", annotDbs, annotSets);
		updateLists (paths.getDB("Pancreatic exp."), "Beta cell enriched", annotDbs, annotSets);
		updateLists (paths.getDB("Pancreatic exp."), "Islet enriched", annotDbs, annotSets);
		updateLists (paths.getDB("Pancreatic exp."), "Pancreas enriched", annotDbs, annotSets);

		updateLists (paths.getDB("Zebrafish sets"), "ZF NeuroD1 close",  annotDbs, annotSets);
		updateLists (paths.getDB("Zebrafish sets"), "ZF NeuroD1 core", annotDbs, annotSets);
		updateLists (paths.getDB("Zebrafish sets"), "ZF NeuroD1 up", annotDbs, annotSets);
		updateLists (paths.getDB("Zebrafish sets"), "ZF NeuroD1 down", annotDbs, annotSets);

		updateLists (paths.getDB("Pancreatic trans."), "NeuroD1+ up", annotDbs, annotSets);
		updateLists (paths.getDB("Pancreatic trans."), "NeuroD1+ down", annotDbs, annotSets);

		updateLists (paths.getDB("NeuroD KO"), "NeuroD1 KO up", annotDbs, annotSets);
		updateLists (paths.getDB("NeuroD KO"), "NeuroD1 KO down", annotDbs, annotSets);
		
		updateLists (paths.getDB("NeuroD KO"), "NeuroD1 pineal KO up", annotDbs, annotSets);
		updateLists (paths.getDB("NeuroD KO"), "NeuroD1 pineal KO down", annotDbs, annotSets);
		
		updateLists (paths.getDB("Mikkelsen marks"), "ESC bivalent", annotDbs, annotSets);
		updateLists (paths.getDB("Mikkelsen marks"), "ESC none", annotDbs, annotSets);
		updateLists (paths.getDB("Mikkelsen marks"), "NP bivalent", annotDbs, annotSets);
		updateLists (paths.getDB("Mikkelsen marks"), "NP none", annotDbs, annotSets);
		updateLists (paths.getDB("Mikkelsen marks"), "all H3K4me3", annotDbs, annotSets);
		updateLists (paths.getDB("Mikkelsen marks"), "all silenced", annotDbs, annotSets);
		
		updateLists (paths.getDB("Mikkelsen marks"), "High CpG", annotDbs, annotSets);
		updateLists (paths.getDB("Mikkelsen marks"), "Low CpG", annotDbs, annotSets);

		ExtendedDataMatrix enrichData = new ExtendedDataMatrix (ExperimentalDataType.GENE_EXPRESSION, "Enrichment map");

		String[] conds = new String[annotSets.size()];
		String[] series = new String[annotSets.size()];
		for (int i = 0; i < conds.length; i++) {
			conds[i] = annotSets.get(i).toString();
			series[i] = annotDbs.get(i).toString();
		}
		enrichData.setConditionTitles(conds);
		enrichData.setConditionSeries(series);

		AbstractList<String> mNames = new ArrayList<String>();
		
		for (int i = 0; i < ms.size(); i++) {

			Module m = ms.get (i);
			// Missing subsets stay in ms as null, so the printed number is the 1-based position in
			// the list above.
			if (m == null) {
				System.err.println ("Unable to find module " + (i + 1));
				continue;
			}
			mNames.add (m.getTitle());
			
			float[] prof = new float[annotSets.size()];
			
			for (int j = 0; j < annotDbs.size(); j++) {
				AnnotationDB db = annotDbs.get(j);
				int dbInd = paths.getDBIndex (db.getDBName());
				AnnotationSet as = annotSets.get(j);

				if (as == null || m.getAnnotationData (dbInd).getCategories() == null) {
					System.out.println ("Error finding " + j + " in " + db);
					// prof[j] is left at 0, which reads as no enrichment.
					continue;
				}
				
				double enrich = 1;
				int ind = m.getAnnotationData (dbInd).getCategories().indexOf(as.toString());
				if (ind > -1) {
					// Overlap w/category
					enrich = m.getAnnotationData (dbInd).getEnrichmentFactor(ind);
					// NaN is read as no enrichment (log2 of 1 is 0), and zero becomes 0.01 so the
					// log stays finite (about -6.64).
					if (Double.isNaN (enrich)) enrich = 1;
					if (enrich == 0) enrich = 0.01;
				} else {
					// Without precomputed data the overlap is recomputed against the background,
					// narrowed to the database's relevant genes when it defines them.
					Collection<String> thisBG = bgSet;
					if (db.getDBRelevantGenes() != null) {
						thisBG = CollectionUtil.getOverlap(thisBG, db.getDBRelevantGenes());
					}
					double[] stats = computeOverlap(as.getGenes(), m.getGeneIds(), thisBG);
					
					// enrich stays 1 unless stats[1] is positive, and a zero stats[0] forces 0.01
					// as above.
					if (stats[1] > 0) {
						enrich = stats[0] / stats[1];
					}
					if (stats[0] == 0) {
						enrich = 0.01;
					}
				}	
				
				// Cells hold log2 of the ratio, so 4 gives 2 and 0.5 gives -1.
				prof[j] = (float)(Math.log (enrich) / Math.log (2));
			}
			enrichData.addRow(m.getTitle(), m.getTitle(), prof);
		}

		InteractingSubsetDataViewer isdv = new InteractingSubsetDataViewer (null, null);
		isdv.adjustToDataMatrix(enrichData);
		isdv.setVisible(true);
		
		// Only modules that were found contribute their titles, matching the rows of enrichData.
		applic.getSubsetManager(0).addModule (new Module ("Modules", applic.getInteractionMap(), applic.getInteractionMap().getOrAddInteractors(mNames)));
		applic.addMatrixData(enrichData);
	}
}
