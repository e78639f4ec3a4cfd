package scripts.zf;
import edu.mitetix.compbio.geneorder.GenePositionInfo;
import edu.mitetix.compbio.math.ListCalc;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import scripts.ScriptBase;
import scripts.lincs.LincUtils;
import scripts.lincs.ReannotateLincs;

public class AnalyzeChromatinMarks extends ScriptBase {
	
	Species zf = TaxonomyUniverse.getZebrafish();

	/**
	 * Trims or extends a gene model so it spans the domain. Returns null when a domain boundary
	 * inside the gene falls outside every exon, or when an extension past the gene is refused.
	 */
	public LocatedGene redoGeneModel(GenePositionInfo domainPos, LocatedGene gene,  BufferedWriter bwRegionsToTest, Set<GenePositionInfo>[] testedRegions) throws IOException {
		long newStart = gene.getStart(), newEnd = gene.getEnd();
		AbstractList<long[]> newExons = new ArrayList<long[]>();
				
		int startExon = -1, endExon = -1;
		// Records the last exon whose closed range [exon[0], exon[1]] holds each domain boundary.
		// An index of -1 means that boundary lies in an intron or outside the gene.
		for (int exonInd = 0; exonInd < gene.getExons().size(); exonInd++) {
			long[] exon = (long[]) gene.getExons().get(exonInd);
			if (domainPos.getStart() >= exon[0] &&  domainPos.getStart() <= exon[1]) {
				startExon = exonInd;
			}
			
			if (domainPos.getEnd() >= exon[0] &&  domainPos.getEnd() <= exon[1]) {
				endExon = exonInd;
			}
		}
		
		boolean extendLastExon = false, extendFirstExon = false;
		if (domainPos.getOrientation() == '+') {
			// On '+' only the 3' end may grow past the gene; the start is clipped but never moved
			// before the gene start.
			if (gene.getEnd() >= domainPos.getEnd()){
				if (endExon <= -1) 
					return null;
				newEnd = domainPos.getEnd();
			} else {
				GenePositionInfo ext = new GenePositionInfo(domainPos.getChromosome(), gene.getEnd(), domainPos.getEnd(), '+');
				// Extensions of 100bp or more outside testedRegions[0] are not applied; those under 5kb
				// not in testedRegions[1] are queued for a bigWig coverage check
				if (domainPos.getEnd() - gene.getEnd() >= 100 && !testedRegions[0].contains(ext)) {
					if (domainPos.getEnd() - gene.getEnd() < 5000 && !testedRegions[1].contains(ext)) {					
						bwRegionsToTest.write("echo -e \"" + ext.getPositionString() + "\t" + domainPos.getOrientation() + "\"\n");
						bwRegionsToTest.write("bigWigSummary /home/labuser/labshare6/ucsctracks/gtophatall.bw " + domainPos.getChromosome() + 
								" " + gene.getEnd() + " " + domainPos.get3End() + " 1\n");					
					}
					return null;
				}
				newEnd = domainPos.getEnd();
				extendLastExon = true;
				// The extension grows the final exon, so every exon up to the last one is kept.
				endExon = gene.getExons().size()-1;
			}
			if (gene.getStart() < domainPos.getStart()){
				if (startExon <= -1) 
					return null;
				newStart = domainPos.getStart();
			} else {
				// The domain starts at or before the gene, so the model keeps the gene's own start
				// from exon 0.
				startExon = 0;
			}
		} else {
			if (gene.getStart() <= domainPos.getStart()){
				if (startExon <= -1) 
					return null;
				newStart = domainPos.getStart();
			} 
			else {
				// Mirrors the '+' rule at the 5' side of a '-' model: the gap between domain start
				// and gene start is the extension being checked.
				GenePositionInfo ext = new GenePositionInfo(domainPos.getChromosome(), domainPos.getStart(), gene.getStart(), '+');
				if (gene.getStart() - domainPos.getStart() >= 100 && !testedRegions[0].contains(ext)) {
					if (gene.getStart() - domainPos.getStart() < 5000 && !testedRegions[1].contains(ext)) {					
						bwRegionsToTest.write("echo -e \"" + ext.getPositionString() + "\t" + domainPos.getOrientation() + "\"\n");
						bwRegionsToTest.write("bigWigSummary /home/labuser/labshare6/ucsctracks/gtophatall.bw " + domainPos.getChromosome() + 
								" " + domainPos.getStart() + " " + gene.getStart() + " 1\n");					
					}
					return null;
				}
				newStart = domainPos.getStart();
				extendFirstExon = true;
				startExon = 0;
			}
			
			if (gene.getEnd() > domainPos.getEnd()){
				if (endExon > -1) {
					newEnd = domainPos.getEnd();
				} else {
					// A domain end lying in an intron is tolerated only when it is under 2000 bp
					// from the gene end. The model then keeps the gene's own end, since newEnd is
					// left unchanged.
					if (gene.getEnd() - domainPos.getEnd() >= 2000)
						return null;
					endExon = gene.getExons().size()-1;
					extendFirstExon = true;
				}
			} else {
				endExon = gene.getExons().size()-1;
			}
		} 
		
		int firstExon = startExon;
		int lastExon = endExon;
		
		// Only exons from startExon to endExon survive. Inner exons are copied unchanged, and only
		// the outermost two are clipped or extended.
		for (int exonInd = firstExon; exonInd <= lastExon; exonInd++) {
			long[] exon = (long[]) gene.getExons().get(exonInd);
			
			long[] newExon = new long[]{exon[0], exon[1]};
			if (exonInd == firstExon) {
				if (extendFirstExon) {
					newExon[0] = newStart;
				} else {
					newExon[0] = Math.max(exon[0], newStart);
				}
			}
			if (exonInd == lastExon) {
				if (extendLastExon) {
					newExon[1] = newEnd;					
				} else {
					newExon[1] = Math.min(exon[1], newEnd);
				}
			}
			// A clipped exon whose end precedes its start aborts the whole call instead of
			// yielding an invalid model.
			if (newExon[1] < newExon[0])
				throw new IllegalStateException("Bad exon");
				
			newExons.add(newExon);			
		}
		
		// Reapplies the extension to the outermost exons after the loop. For example, a '+' gene
		// 1000-5000 with a domain 1200-5300 (extension already in testedRegions[0]) gives a model
		// 1200-5300 whose last exon ends at 5300.
		if (extendLastExon) {
			newExons.get(newExons.size()-1)[1] = newEnd;
		}
		if (extendFirstExon) {
			newExons.get(0)[0] = newStart;
		}
		
		// The new model is named by the domain position. Its identifier is
		// "domainPosition|geneId", its chromosome comes from the gene and its orientation from the
		// domain.
		LocatedGene newModel=new LocatedGene(domainPos.getPositionString(), 
				new GenePositionInfo(gene.getPosition().getChromosome(), newStart, newEnd, domainPos.getOrientation()),
				domainPos.getPositionString() + "|" + gene.getIdentifier(), 
				gene.getDescription(), 
				0, 0, newExons, null
				);
		return newModel;
	}
	
	/**
	 * Links transcripts on chr to the domain, keyed by transcript. models5 collects 5' matches and
	 * models3 collects 3' matches. stats needs at least 4 slots: [0] any 5' match, [1] any 3'
	 * match, [2] a transcript matched at both ends, [3] any exon overlap. These counts read the
	 * caller's maps, so entries from earlier calls also count.
	 */
	public void identifyGenesOverlappingDomain(LocatedGene domain, long start2, String chr, char strand, 
			LocatedGeneDb db, Map<LocatedGene, Set<LocatedGene>> models3, Map<LocatedGene, Set<LocatedGene>> models5, Set<LocatedGene> overlapping,
			int[] stats, boolean checkStrand) {
		
		for (LocatedGene transcript : db.getGenesByChr(chr)) {
			if (checkStrand) {
				// Undirected transcripts pass the strand filter whatever strand is requested.
				if (!transcript.isUndirected() && (transcript.getOrientation() != strand))
					continue;
			}
			
			if (transcript.getChrName().equals("chr17") && transcript.getStart() > 11281885 && transcript.getStart() < 11281910) {
				int x = 1;
			}
			
			if (strand == '+') {				
			
				// On '+' a 5' match is either a start within 500 bp of the domain start, or an
				// exon-overlapping transcript that spans the domain start or start2.
				if (Math.abs(transcript.getStart() - domain.getStart()) < 500) {
					CollectionUtil.addToMultiMap(transcript, domain, models5);
				}
				if ((transcript.getStart() < domain.getStart()) && (transcript.getEnd() > domain.getStart())) {
					if (transcript.getExonOverlap(domain) > 0) {
						CollectionUtil.addToMultiMap(transcript, domain, models5);
					}
				}
				
				if ((transcript.getStart() < start2) && (transcript.getEnd() > start2)) {
					if (transcript.getExonOverlap(domain) > 0) {
						CollectionUtil.addToMultiMap(transcript, domain, models5);
					}
				}				
				
				
				// A 3' match is either an end within 300 bp, or a transcript spanning the domain
				// end with an exon inside the 60 bp window around it.
				if (Math.abs(domain.getEnd() - transcript.getEnd()) < 300) {					
					CollectionUtil.addToMultiMap(transcript, domain, models3);
				}
				if ((transcript.getEnd() > domain.getEnd()) && (transcript.getStart() < domain.getEnd())) {
					if (transcript.getExonOverlap(domain) > 0 && (transcript.getExonOverlap(domain.getEnd() - 30, domain.getEnd() + 30) > 0)) {
						CollectionUtil.addToMultiMap(transcript, domain, models3);						
					}
				}
			} else {
				// On '-' the roles flip: the domain end is the 5' side and its start is the 3'
				// side.
				if (Math.abs(transcript.getEnd() - domain.getEnd()) < 500) {
					CollectionUtil.addToMultiMap(transcript, domain, models5);
				}
				if ((transcript.getEnd() > domain.getEnd()) && (transcript.getStart() < domain.getEnd())) {
					if (transcript.getExonOverlap(domain) > 0) {
						CollectionUtil.addToMultiMap(transcript, domain, models5);
					}
				}
				if ((transcript.getEnd() > start2) && (transcript.getStart() < start2)) {
					if (transcript.getExonOverlap(domain) > 0) {
						CollectionUtil.addToMultiMap(transcript, domain, models5);
					}
				}				
				
				
				if (Math.abs(domain.getStart() - transcript.getStart()) < 300) {					
					CollectionUtil.addToMultiMap(transcript, domain, models3);
					
				}
				if ((transcript.getStart() < domain.getStart()) && (transcript.getEnd() > domain.getStart())) {
					if (transcript.getExonOverlap(domain) > 0 && (transcript.getExonOverlap(domain.getStart() - 30, domain.getStart() + 30) > 0)) {
						CollectionUtil.addToMultiMap(transcript, domain, models3);						
					}
				}
			}
			
			if (transcript.getExonOverlap(domain) > 0) {
				overlapping.add(transcript);
			}
		}
		
		if (!models5.isEmpty()) {
			stats[0]++;
			if (CollectionUtil.sizeOverlap(models3.keySet(),models5.keySet()) > 0) {
				stats[2]++;
			}					
		}
		
		if (!overlapping.isEmpty()) {
			stats[3]++;
		}
		
		if (!models3.isEmpty()) {
			stats[1]++;
		}
	}
	
	/**
	 * Splits coding potential scores into coding and noncoding groups. A transcript counts as
	 * coding when its CDS span is positive. The ID is the last '_'-separated token of column 0,
	 * and the score is taken from column 3. Rows whose ID is not in the annotation are skipped.
	 */
	public void analyzeCPCOutput() throws IOException {
		LocatedGeneDb zfGenes = LocatedGeneDb.generateDb(zf, "W:\\labuser\\zf\\annotations\\dr6.ens59_full.completeUTRs.txt");
		Map<String, String> id2GeneName = new HashMap<String, String>();
		
		AbstractList<Float> codingScores = new ArrayList<Float>(), noncodingScores = new ArrayList<Float>();		
		for (String[] row : OutputUtilities.readStringTable("W:\\labuser\\utils\\cpc-0.9-r2\\out_ens_all.txt", false)) {
			String[] toks = row[0].split("_");
			String id = toks[toks.length-1];
			LocatedGene gene = zfGenes.getGeneByID(id);
			if (gene == null)
				continue;
		
			float score = Float.parseFloat(row[3]);
			if (gene.getCdsEnd() - gene.getCdsStart() > 0) {	
				// Coding transcripts scoring below -1 are printed with the distances from the
				// transcript start to the CDS start and from the CDS end to the transcript end.
				if (score < -1) {
					System.out.println(id + "\t" + (gene.getCdsStart() - gene.getStart()) + "\t" + (gene.getEnd()-gene.getCdsEnd()) 
							+ "\t" + score);
				}
				codingScores.add(score);
			} else {
				noncodingScores.add(score);
			}
		}
		
		OutputUtilities.writeDistrib(ListCalc.getFloatArr(codingScores), "lincs/cpc_coding.txt");
		OutputUtilities.writeDistrib(ListCalc.getFloatArr(noncodingScores), "lincs/cpc_noncoding.txt");
		
		System.out.println(VecCalc.average(ListCalc.getFloatArr(codingScores)));
		System.out.println(VecCalc.average(ListCalc.getFloatArr(noncodingScores)));
	}
	
	public void countGeneModelsInWiggles() throws IOException {				
		LocatedGeneDb db = LocatedGeneDb.generateDb(TaxonomyUniverse.getZebrafish(), "W:\\labuser\\zf\\annotations\\dr6.ens59_full.completeUTRs.txt");
		
		AbstractList<Map<LocatedGene, Integer>> countMaps =  new ArrayList<Map<LocatedGene, Integer>>();
	    AbstractList<String> names =  new ArrayList<String>();
	    AbstractList<String[]> filenames =  new ArrayList<String[]>();
	    AbstractList<char[]> strands = new ArrayList<char[]>();	    
	    
	    ReannotateLincs.addCountingDataset("1dpf", "W:\\ucsctracks\\embryo_1dpf_all.fourmatch.tophat.wig.gz", names, filenames, countMaps, strands);
	    ReannotateLincs.addCountingDataset("2dpf", "W:\\ucsctracks\\embryo_2dpf.wig.gz", names, filenames, countMaps, strands);
	    ReannotateLincs.addCountingDataset("3dpf", "W:\\ucsctracks\\embryo_3dpf.wig.gz", names, filenames, countMaps, strands);	    
	    ReannotateLincs.addCountingDataset("5dpf", "W:\\ucsctracks\\embryo_5dpf.wig.gz", names, filenames, countMaps, strands);	 
	    ReannotateLincs.addCountingDataset("14dpf", "W:\\ucsctracks\\embryo_14dpf.wig.gz", names, filenames, countMaps, strands);	 	    	    
	    ReannotateLincs.addCountingDataset("adult_male", "W:\\ucsctracks\\adult_male.wig.gz", names, filenames, countMaps, strands);
	    ReannotateLincs.addCountingDataset("adult_female", "W:\\ucsctracks\\adult_female.wig.gz", names, filenames, countMaps, strands);
	    ReannotateLincs.addCountingDataset("male_head", "W:\\ucsctracks\\male_head.wig.gz", names, filenames, countMaps, strands);
	    ReannotateLincs.addCountingDataset("female_head", "W:\\ucsctracks\\female_head.wig.gz", names, filenames, countMaps, strands);	    
	    ReannotateLincs.addCountingDataset("ovary", "W:\\ucsctracks\\ovary.wig.gz", names, filenames, countMaps, strands);
	    
	    ReannotateLincs.countInDatasetsAndPrepareReport("lincs/dr6.ens59_genes.completeUTRs.count.txt", db, names, filenames, countMaps, strands);
	}
	
	public void computeDomainCoverage() throws IOException {
		computeDomainCoverage("lincs/dr6.filteredDomains", 5);
		computeDomainCoverage("lincs/dr6.randomDomains", 5);
	}
	
	
	/**
	 * Drops candidates whose strand-specific signal is reversed and writes the remaining set as
	 * v2. avsReal[0], [1] and [2] line up with geneList by index and are labelled 24h, 72h and
	 * Solid in the report. A negative value means the wrong strand, and NaN means no data.
	 */
	public void analyzeStrandSpecificRNASeq() throws IOException {
		Species species = TaxonomyUniverse.getZebrafish();
		LocatedGeneDb lincManual = initLincManual();
		LocatedGeneDb exons = LocatedGeneDb.generateDb(species, "W:\\labuser\\zf\\domains\\dr7.finalLincs.v1.txt");
		LocatedGeneDb nonRedundantLincs = extractNonRedundantLoci(exons);
		System.out.println(nonRedundantLincs.size() + " candididates from v1");
		LocatedGeneDb randExons = LocatedGeneDb.generateDb(species, "W:\\labuser\\zf\\domains\\dr7.randomLincs.txt");
		AbstractList<LocatedGene> geneList = new ArrayList<LocatedGene>(), randList = new ArrayList<LocatedGene>();
		
		Map<String, String[]> randDomain2row = new HashMap<String, String[]>();
		computeStrandBiases("W:\\labuser\\zf\\datasets\\reports\\randomLincs.combinedCounts.txt", randExons, randList, randDomain2row);
		
		Map<String, String[]> domain2row = new HashMap<String, String[]>();		
		AbstractList<Float>[] avsReal = computeStrandBiases("W:\\labuser\\zf\\datasets\\reports\\finalLincs.combinedCounts.txt", exons, geneList, domain2row);
		
		LocatedGeneDb manual = initLincManual();
		
		Set<LocatedGene> genesToRemove = new HashSet<LocatedGene>();
		
		int reversed1 = 0;
		int reversed2 = 0;
		int reversed3 = 0;
		LocatedGeneDb zfGenes = LocatedGeneDb.readBinary("zf/dr7.ens60.bin");
		int nonOverlapping = 0;
		for (int k = 0; k < geneList.size(); k++) {
			LocatedGene gene = geneList.get(k);
			// Pads the candidate by 1000 bp on each side, so 5000-8000 becomes 4000-9000. Any
			// annotated gene touching that window excludes the candidate from counting and
			// removal.
			GenePositionInfo extendedPos =  
				new GenePositionInfo(gene.getChrName(), gene.getStart() - 1000, gene.getEnd() + 1000, gene.getOrientation());
		
			
			boolean overlapsOther = false;
			for (LocatedGene otherGEne : zfGenes.getGenesByChr(gene.getChrName())) {
				if (otherGEne.getOverlap(extendedPos) > 0) {
					overlapsOther = true;
					break;
				}
			}
			
			if (!overlapsOther) {
				nonOverlapping++;
				
				if (!Float.isNaN(avsReal[0].get(k)) && avsReal[0].get(k) < 0){
					reversed1++;
				}
				if (!Float.isNaN(avsReal[1].get(k)) && avsReal[1].get(k) < 0){
					reversed2++;
				}
				if (!Float.isNaN(avsReal[2].get(k)) && avsReal[2].get(k) < 0){
					reversed3++;
				}
				// A candidate is removed when both the 24h and 72h values are negative, or when
				// the Solid value alone is negative.
				if (!Float.isNaN(avsReal[0].get(k)) && !Float.isNaN(avsReal[1].get(k)) && avsReal[0].get(k) < 0 && avsReal[1].get(k) < 0) {
					genesToRemove.add(gene);
					System.out.println(gene.getIdentifier() + "\t" + gene.getName() + "\t" + avsReal[0].get(k) + "\t" +  avsReal[1].get(k) + "\t" + avsReal[2].get(k)
							+ "\t" + getManualAnnot(gene.getPosition(),manual));
				} else if (!Float.isNaN(avsReal[2].get(k)) && avsReal[2].get(k) < 0) {
					genesToRemove.add(gene);
					System.out.println(gene.getIdentifier() + "\t" + gene.getName() + "\t" + avsReal[0].get(k) + "\t" +  avsReal[1].get(k) + "\t" + avsReal[2].get(k)
							+ "\t" + getManualAnnot(gene.getPosition(),manual));
				}
			}
		}
		
		// Percentages use only the non-overlapping candidates as the denominator, while the
		// averages cover all candidates. With no non-overlapping candidates, float division yields
		// NaN or Infinity rather than an exception.
		System.out.println(reversed1 + "\t" + ((100 * reversed1)/(float)nonOverlapping) + "\tWrong strand at 24h\t" + ListCalc.average(avsReal[0]));
		System.out.println(reversed2 + "\t" + ((100 * reversed2)/(float)nonOverlapping) + "\tWrong strand at 72h\t" + ListCalc.average(avsReal[1]));
		System.out.println(reversed3 + "\t" +  ((100 * reversed3)/(float)nonOverlapping) +  "\tWrong strand in the Solid data\t" + ListCalc.average(avsReal[2]));
		System.out.println(genesToRemove.size() + "\t" + ((100 * genesToRemove.size())/(float)nonOverlapping) +  "\tWill be removed");		
		
		// Report removed candidates that carry a manual annotation
		for (LocatedGene lincToRemove : genesToRemove) {
			if (!getManualAnnot(lincToRemove.getPosition(), lincManual).equals("")) {
				System.out.println(lincToRemove.getIdentifier() + "\t" + lincToRemove.getName() + "\t" + lincToRemove.getPositionString()
						+ "\t" + lincToRemove.getOrientation() + "\t" + getManualAnnot(lincToRemove.getPosition(), lincManual));
			}
		}
		
		// Removal matches by identifier, so the v2 files keep every candidate whose ID was not
		// flagged.
		exons.removeAll(exons.getGenesByIDs(LocatedGeneDb.getIdentifiers(genesToRemove)));
		exons.writeTabDelimited("W:\\labuser\\zf\\domains\\dr7.finalLincs.v2.txt");
		LincUtils.writeBEDFile(exons, "W:\\labuser\\zf\\domains\\dr7.finalLincs.v2.bed", "");		
	}
	
	
}
