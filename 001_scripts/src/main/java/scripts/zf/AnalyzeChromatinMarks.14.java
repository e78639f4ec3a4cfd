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
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import scripts.ScriptBase;
import scripts.lincs.LincUtils;

/**
 * Applies heuristics to domains to determine which contain lincRNAs and why
 * 
 */
public class AnalyzeChromatinMarks extends ScriptBase {
	
	Species zf = TaxonomyUniverse.getZebrafish();
	
	public void analyzeDomains(String inputBed, String outLincs, String outDomains) throws IOException {
		
		final long minLen = 1000;
		
		Set[] testedRegions = loadTestedRegions("W:\\jdoe\\testedRegions.txt"); //DOMAIN confirmation results
		
		String[][] domainExp = OutputUtilities.readStringTable("lincs/domainExp.txt", true);
		Map<String,Float> domain2Exp = new HashMap<String,Float>();
		for(String[] row : domainExp) {
			domain2Exp.put(row[0], Float.parseFloat(row[2]));
		}

		//Cufflinks-inferred genes
		LocatedGeneDb cuffModels = LocatedGeneDb.readBinary("W:\\jdoe\\zf\\domains\\dr7.cufflinksWJ.0.5.bin", true);
		//Terminal exons of cufflinks genes
		LocatedGeneDb longTerminalExons = generateTerminalExonDB(zf, cuffModels, false);
		
		//Known non-coding genes in zebrafish and in other organisms
		LocatedGeneDb zfNonCoding = LocatedGeneDb.readBinary("zf/dr7.ens60.bin");
		zfNonCoding.removeCoding();
		LocatedGeneDb otherNonCoding = LocatedGeneDb.readBinary("zf/dr7.refseq_other.bin", true);
		otherNonCoding.removeCoding();
		otherNonCoding.removeMultiExon();
		
		//RNA-seq gene models
		LocatedGeneDb rnaseqDB = LocatedGeneDb.readBinary("zf/dr7.rnaseq_genes.full.bin");
		rnaseqDB.reorderExons();
		// The "Cufflink exons" source holds terminal exons from both the Cufflinks and the RNA-seq
		// models.
		longTerminalExons.join(generateTerminalExonDB(TaxonomyUniverse.getZebrafish(), rnaseqDB, false));
	
		LocatedGeneDb splicedESTs = LocatedGeneDb.readBinary("zf/dr7.spliced_ests.bin", true);
		splicedESTs.removeSmallIntrons();
		LocatedGeneDb mrna = LocatedGeneDb.readBinary("zf/dr7.mrna.bin", true);
		mrna.removeSmallIntrons();
		LocatedGeneDb est = LocatedGeneDb.readBinary("zf/dr7.est.bin", true);
		est.removeMultiExon();
		est.removeSmallIntrons();	
	
		Map<String,AbstractList<AbstractList<LocatedGene>>> geneDB = new HashMap<String,AbstractList<AbstractList<LocatedGene>>>();
		loadPutativeDomains(inputBed, geneDB);
		
		LocatedGeneDb lincManual = initLincManual();
		
		int totalClusters = 0;
		
		int fullLengthRNASeq = 0;
		int fullLengthMRNA = 0;
		int fullLengthEST = 0;
		
		int trimmable3RNASeq = 0;
		int trimmable3MRNA = 0;
		int trimmable3EST = 0;
		
		int fullEST = 0;
		int reconstructedByUnion = 0;
		
		int overlapsSomething = 0;
		int hopeless = 0;
		int mirPris = 0;
		int knownSmall = 0;
		int otherSmall = 0;
		
		LocatedGeneDb finalLincs = new LocatedGeneDb(zf);
		LocatedGeneDb finalLincsProperIntrons = new LocatedGeneDb(zf);
		LocatedGeneDb finalLincsExonsOnly = new LocatedGeneDb(zf);
		LocatedGeneDb filteredDomains = new LocatedGeneDb(zf);
		
		int totalModels=0;
		int withModel=0;

		
		BufferedWriter bwRegionsToTest = OutputUtilities.openOutput("W:\\jdoe\\regionsToTest.csh");
		
		// dbs, names and stats are parallel lists indexed by k. The order here sets the priority
		// in which sources are tried for each domain.
		AbstractList<LocatedGeneDb> dbs = new ArrayList(Arrays.asList(new LocatedGeneDb[]{rnaseqDB,mrna,splicedESTs,cuffModels,longTerminalExons,est}));
		AbstractList<String> names = new ArrayList(Arrays.asList(new String[]{"RNA-Seq", "mRNA", "Spliced EST", "Cufflinks", "Cufflink exons", "EST"}));
		
		AbstractList<int[]> stats = new ArrayList();
		// Slots 0 to 3 hold the 5', 3', full and overlap counts, as the final report labels them.
		for(int k=0;k<dbs.size();k++) stats.add(new int[5]);
		
		BufferedWriter bw = OutputUtilities.openOutput("lincs/domains.annot.txt");
		
		Set<String> chrs = geneDB.keySet();
		for(String chr : chrs) {
			totalClusters += geneDB.get(chr).size();

			for(AbstractList<LocatedGene> cluster : geneDB.get(chr)) { //Go over all clusters/locii
				// startPos and endPos become the outer bounds of all domains in the cluster.
				long startPos = Long.MAX_VALUE;
				long endPos = 0;
				for(LocatedGene domain : cluster) { //Determine the boundaries of the whole cluster of peaks
					startPos = Math.min(startPos, domain.getStart());
					endPos = Math.max(endPos, domain.getEnd());
				}
				// The whole cluster takes the strand of its first domain. An empty cluster would
				// throw NoSuchElementException here.
				char strand = cluster.iterator().next().getOrientation();				
				GenePositionInfo domainPos = new GenePositionInfo(chr, startPos, endPos, strand);
				if (domainPos.getPositionString().equals("chr17:11280383-11282994")) {
					int yy = 1;
				}
				if (domainPos.getChromosome().equals("chr17") && domainPos.getOverlap(11280383, 11282994) > 0) {
					int yy = 1;
				}
				//Filter domains!
				
				boolean isKnownSmall = false;
				// A cluster is dropped if any of its domains overlaps an exon of a zebrafish
				// non-coding gene on the same strand.
				for(LocatedGene other : zfNonCoding.getGenesByChr(chr)) {
					for (LocatedGene domain : cluster) {
						if (other.getOrientation() == domain.getPosition().getOrientation() && other.getExonOverlap(domain) > 0) {
							System.out.println("known small? " + domain.getPositionString() + " " + other.getIdentifier() + " " + other.getName() + " " + other.getPosition().toString());					
							isKnownSmall = true;
						}
					}
				}
				if(isKnownSmall) {
					knownSmall++;
					continue;
				}				
				
				boolean isOtherSmall = false;
				for(LocatedGene other : otherNonCoding.getGenesByChr(chr)) {
					for (LocatedGene domain : cluster) {
						// Hits in other organisms are checked on either strand. Only genes shorter
						// than 200 bp drop the cluster; longer hits are just printed.
						if (other.getExonOverlap(domain) > 0) {
							if (other.getPosition().getLength() < 200) {
								isOtherSmall = true;
							} else {
								System.out.println(other + "\t" + other.getPosition().toString() + "\t" + other.getName() + "\t" + other.getDescription() + "\t" + other.getPosition().getLength());							
							}
						}
					}
				}
				if(isOtherSmall) {
					otherSmall++;
					continue;
				}
				
				AbstractList<Float> scores = new ArrayList<Float>();
				AbstractList<LocatedGene> domainList = new ArrayList<LocatedGene>();
				for(LocatedGene domain : cluster) {
					if (chr.equals("chr10")) {
						if (domain.getPosition().getOverlap(21773966, 22032151) > 0) {
							int yy=1;
						}
					}
					scores.add(Float.parseFloat(domain.getProp("PAS")) * Float.parseFloat(domain.getProp("H3K4")));
					domainList.add(domain);
				}
				// Domains are visited in the order given by ranks, which comes from the PAS times
				// H3K4 score of each domain.
				int[] ranks = VecCalc.sortWithRanks(ListCalc.getFloatArr(scores));

				int builtModels = 0;
				
				boolean proper = true;
				
				AbstractList<LocatedGene> isoformsInDomain = new ArrayList<LocatedGene>();
				
				boolean domainWithStructure = false;
				for(int domainInd = 0; domainInd<ranks.length; domainInd++) {//Go over all proxy domains trying to find ones framed by the gene
					LocatedGene domain = domainList.get(ranks[domainInd]);
					if (domain.getPositionString().equals("chr17:53952306-53959785")) {
						int yy = 1;
					}
					// Domains shorter than minLen (1000 bp) get no model search.
					if (domain.getEnd() - domain.getStart() < minLen) {
						continue;
					}
					// The H3K4_end property must be present and parse as a long.
					long start2 = Long.parseLong(domain.getProp("H3K4_end"));
					
					AbstractList<Set<LocatedGene>> overlappingGenes = new ArrayList<Set<LocatedGene>>();
					AbstractList<Map<LocatedGene, Set<LocatedGene>>> models3 = new ArrayList<Map<LocatedGene, Set<LocatedGene>>>();
					AbstractList<Map<LocatedGene, Set<LocatedGene>>> models5 = new ArrayList<Map<LocatedGene, Set<LocatedGene>>>();
					
					for(int k=0;k<dbs.size(); k++){
						Set<LocatedGene> ovGenes = new HashSet<LocatedGene>();
						Map<LocatedGene, Set<LocatedGene>> myModels3 = new HashMap<LocatedGene, Set<LocatedGene>>();
						Map<LocatedGene, Set<LocatedGene>> myModels5 = new HashMap<LocatedGene, Set<LocatedGene>>();
						int[] myStats = stats.get(k);
						identifyGenesOverlappingDomain(domain, start2, chr, strand, dbs.get(k), myModels3, myModels5, ovGenes, myStats, true);
						models3.add(myModels3);
						models5.add(myModels5);
						
						overlappingGenes.add(ovGenes);
					}		
					
					// Domains have no line break of their own, so all domains of one cluster end
					// up on a single line, closed at the newline written after the cluster.
					// Expression falls back to "0" when the position string has no entry.
					bw.write(domain.getPosition().getPositionString() + "\t" + strand + "\t" + (domain2Exp.containsKey(domain.getPosition().getPositionString()) ? domain2Exp.get(domain.getPositionString()) : "0"));
					
					boolean buildByCombination = false;
					boolean foundStructure = false;
					AbstractList<LocatedGene> potentialStructures = new ArrayList<LocatedGene>();
					AbstractList<LocatedGene> potentialOverlapping = new ArrayList<LocatedGene>();
					for(int k=0;k<dbs.size(); k++){
						Map<LocatedGene, Set<LocatedGene>> myModels3 = models3.get(k);
						Map<LocatedGene, Set<LocatedGene>> myModels5 = models5.get(k);
						// A gene that shows up in both the 5' and 3' maps of the same source
						// counts as a full-length model.
						if (CollectionUtil.sizeOverlap(myModels3.keySet(), myModels5.keySet()) > 0) {
							fullLengthRNASeq++;

							AbstractList<LocatedGene> myGenes = new ArrayList<LocatedGene>();							
							for(LocatedGene gene : CollectionUtil.getOverlap(myModels3.keySet(), myModels5.keySet())) {
								LocatedGene newGene = redoGeneModel(domain.getPosition(), gene, bwRegionsToTest, testedRegions);
								// redoGeneModel may return null. Full-length models with 200
								// exonic bp or fewer are discarded.
								if (newGene != null && newGene.getExonicLength() > 200) {
									myGenes.add(newGene);
								}
							}
							if (!myGenes.isEmpty()) {
								//Find longest model
								LocatedGene newGene = null;
								for(LocatedGene gene : myGenes) {
									// Keeps the model with the longest exonic length. On a tie the
									// earlier one stays.
									if (newGene != null && gene.getExonicLength() <= newGene.getExonicLength()) {
										continue;
									}
									newGene = gene;
								}
								isoformsInDomain.add(newGene);
								
								bw.write("\tFullLength " + names.get(k) + "\t" + CollectionUtil.getOverlap(myModels3.keySet(), myModels5.keySet()));
								foundStructure = true;
								domainWithStructure = true;
								builtModels++;
							}
							if(foundStructure) {
								// The first source in dbs order that gives a usable full-length
								// model wins. This break stops the remaining sources from being
								// checked for this domain.
								break;
							}
						} else if (myModels5.size() > 0 || myModels3.size() > 0) {
							trimmable3RNASeq++;
							for(LocatedGene gene : CollectionUtil.getUnion(myModels3.keySet(), myModels5.keySet())) {
								LocatedGene newGene = redoGeneModel(domain.getPosition(), gene, bwRegionsToTest, testedRegions);
								if (newGene != null) {
									potentialStructures.add(newGene);
								}
							}							
							for(LocatedGene gene : overlappingGenes.get(k)) {
								LocatedGene newGene = redoGeneModel(domain.getPosition(), gene, bwRegionsToTest, testedRegions);
								if (newGene != null) {
									potentialOverlapping.add(newGene);
								}
							}
						}
					}
					
					Set<LocatedGene> confirmedStructues=new HashSet<LocatedGene>(potentialStructures);
					if (!foundStructure && !potentialStructures.isEmpty()) {//Choose to reconstruct from single-sided only from the longest model
						LocatedGene newGene = null;
						for(LocatedGene gene : potentialStructures) {
							if (newGene != null && gene.getExonicLength() <= newGene.getExonicLength()) {
								continue;
							}
							newGene = gene;
						}
						// The single-sided fallback uses domainPos, the span of the whole cluster,
						// not the single domain. Example: a 4000 bp span needs more than 1000 bp
						// of overlap.
						if (newGene.getOverlap(domainPos) > 0.25 * domainPos.getLength()) {
							isoformsInDomain.add(newGene);
							bw.write("\tSingleSided\t" + models5);
							foundStructure = true;
							domainWithStructure = true;
							builtModels++;
						}
					}
				}
				
				for(LocatedGene gene : isoformsInDomain) {
					finalLincsProperIntrons.addGene(gene);
				}
				
				// proper is never cleared, so every cluster that gets past the small-RNA filters
				// goes to filteredDomains, with or without a model.
				if(proper) {
					for(LocatedGene domain : cluster) {
						filteredDomains.addGene(domain);
					}
				}
				
				bw.write("\n");
				
				totalModels += builtModels;
				if(builtModels > 0) {
					withModel++;
				}
			}	
		}		
		bw.close();
		
		bwRegionsToTest.close();
		
		System.out.println(totalClusters + " domain clusters");
		
		// finalLincs is still empty here, so this join copies in the proper-intron models.
		finalLincs.join(finalLincsProperIntrons);
		
		LocatedGeneDb ensOrig = LocatedGeneDb.readBinary("zf/dr7.ens60.bin");
		LocatedGeneDb refseq = LocatedGeneDb.readBinary("zf/dr7.refseq_genes.bin");
		refseq.removeNonCoding(200);
		ensOrig.removeNonCoding(200);
		
		LocatedGeneDb otherGenes = LocatedGeneDb.readBinary("zf/dr7.refseq_other.bin");
		otherGenes.removeNonCoding(100);
		removeOtherSingletons(otherGenes, 300);
		
		LocatedGeneDb[] knownGenes = new LocatedGeneDb[]{ensOrig,refseq,otherGenes};
		
		for (String chr : finalLincs.getChrNames()) {
			// This is a working copy. Removals happen here first, and finalLincs is only brought
			// in line at the end of the chromosome.
			AbstractList<LocatedGene> geneList = new ArrayList<LocatedGene>(finalLincs.getGenesByChr(chr));

			Iterator<LocatedGene> iter = geneList.iterator();
			while(iter.hasNext()) {
				boolean overlapsKnown = false;
				
				LocatedGene linc = iter.next();
				for(LocatedGeneDb knownDB : knownGenes) {
					// Databases with no genes on this chromosome are skipped.
					if(knownDB.getChrNames().contains(chr)) {
						for(LocatedGene knownGene : knownDB.getGenesByChr(chr)) {
							// A linc is dropped when its span overlaps an exonic CDS of any known
							// gene.
							if(knownGene.getExonCDSOverlap(linc.getStart(), linc.getEnd()) > 0) {
								overlapsKnown = true;
							}
						}
					}
				}
				if(overlapsKnown) {
					System.out.println("Overlaps known\t" + linc.getPositionString());
					iter.remove();
				}
			}

			for (int i = 0; i < geneList.size(); i++) { //Remove all but the largest of near-identical models
				LocatedGene gene1 = geneList.get(i);
				for (int j = i + 1; j < geneList.size(); j++) {
					LocatedGene gene2 = geneList.get(j);
					
					if (gene1.getIdentifier().equals("chr15:35637457-35721118|CUFF.743287.1|15.109388") || gene2.getIdentifier().equals("chr15:35637457-35721118|CUFF.743287.1|15.109388")) {
						int yy = 1;
					}
					
					if(gene1 == gene2) {
						continue;
					}
					
					long o = gene1.getExonOverlap(gene2);
					// Overlap is measured against the shorter model, taken as the larger of the
					// two fractions. Example: exonic lengths 1000 and 500 with 450 bp shared give
					// 0.45 and 0.9, so 0.9 passes the 0.8 cut and the 1000 bp model stays.
					float oFrac = Math.max(o/(float)gene1.getExonicLength(),o/(float)gene2.getExonicLength());
					if (oFrac > 0.8f && gene1.getExonicLength() >= gene2.getExonicLength()) {
						geneList.remove(gene2);
						// The removal shifts later items left, so j must be moved back to look at
						// the item that now sits at the same index.
						j--; //stay at the same index after the removal
					}
				}
			}
			// finalLincs drops every gene on this chromosome that the copy no longer holds.
			finalLincs.removeAll(CollectionUtil.getSubtraction(finalLincs.getGenesByChr(chr), geneList));
			
		}
		
		System.out.println(withModel + " domains assigned with " + totalModels + " models");
		
		finalLincs.writeTabDelimited(outLincs + ".txt");
		finalLincs.writeBinary(outLincs + ".bin");
		LincUtils.writeBEDFile(finalLincs, outLincs + ".bed", "lincs");
		LincUtils.writeBEDFile(finalLincsProperIntrons, outLincs + ".properIntrons.bed", "lincs");
		LincUtils.writeBEDFile(finalLincsExonsOnly, outLincs + ".exonsOnly.bed", "lincs");
		
		filteredDomains.writeTabDelimited(outDomains + ".txt");
		LincUtils.writeBEDFile(filteredDomains, outDomains + ".bed", "domains");
		
		System.out.println(mirPris + " are miRNA precursors");
		System.out.println(knownSmall + " contains snoRNAs/snRNAs/rRNAs annotated in Zebrafish");
		System.out.println(otherSmall + " contains snoRNAs/snRNAs/rRNAs annotated in other organisms");
		
		System.out.println(totalClusters + " clusters of domains from " + geneDB.size() + " chromosomes");
		for(int k=0; k<dbs.size(); k++) {
			System.out.println(stats.get(k)[3] + " clusters overlap " + names.get(k) + " models");
			System.out.println(stats.get(k)[0] + " clusters have 5' " + names.get(k) + " model");
			System.out.println(stats.get(k)[1] + " clusters have 3' " + names.get(k) + " model");
			System.out.println(stats.get(k)[2] + " clusters have a full " + names.get(k) + " model");
		}		
		
		System.out.println(fullLengthRNASeq + " full length RNA-Seq models");
		System.out.println(fullLengthMRNA + " full length GenBank mRNAs");
		System.out.println(fullLengthEST + " full length Spliced ESTs");
		
		System.out.println(reconstructedByUnion + " reconstructed by exon union");
		
		System.out.println(trimmable3RNASeq + " 5' correct RNA-Seq models");
		System.out.println(trimmable3MRNA + " 5' correced mRNAs");
		System.out.println(trimmable3EST + " 5' correct Spliced ESTs");
		
		System.out.println(fullEST + " full EST");
		System.out.println(overlapsSomething + " still overlap something");
		System.out.println(hopeless + " hopeless");
		
		int removed = lincManual.removeExonicOverlapping(finalLincs);
		System.out.println("Retained " + removed + " annotated lincRNAs");
		for(String chr : lincManual.getChrNames()) {
			for(LocatedGene manual : lincManual.getGenesByChr(chr)) {
				System.out.println(manual.getPosition().getPositionString() + "\t" + manual.getIdentifier() + "\t" + manual.getDescription());
			}
		}
	}
	
	//Load tested regions, each followed by its value; regions with a value above 1 are confirmed, the rest failed
	public Set<GenePositionInfo>[] loadTestedRegions(String filename) throws IOException {
		
		Set<GenePositionInfo> confirmed = new TreeSet<GenePositionInfo>();
		Set<GenePositionInfo> failed = new TreeSet<GenePositionInfo>();
		
		String[][] table = OutputUtilities.readStringTable(filename, false);
		// A table with two rows or fewer gives back two empty sets.
		if(table.length>2) {
			// Rows are read in pairs: row k holds a region string and row k+1 its value. If the
			// value does not parse, the cursor moves by one row instead of two, so the pairing
			// starts again at the next row.
			for(int k=0;k<table.length;) {
				try {
					float val = Float.parseFloat(table[k+1][0]);
					// A value of exactly 1.0 counts as failed. Only values strictly above 1 are
					// confirmed.
					if(val > 1.0f) {
						confirmed.add(new GenePositionInfo(table[k][0], '+'));
					} else {
						failed.add(new GenePositionInfo(table[k][0], '+'));
					}
					k+=2;
				} catch (NumberFormatException exp) {
					k++;
				}
			}
		}		
		
		// Index 0 holds the confirmed regions and index 1 the failed ones.
		return new Set[]{confirmed, failed};
	}

}
