package scripts.lincs.generate;
import edu.mitetix.compbio.geneorder.GenePositionInfo;
import edu.mitetix.compbio.math.ListCalc;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.sequence.BasicSequenceContainer;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.OutputUtilities.CompressionType;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import scripts.ScriptBase;
import scripts.lincs.AnalyzeDevelopmentalTFs;
import scripts.lincs.LincUtils;

// Identifies RNA-seq based lincRNAs. Includes methods that fix shark scaffold identifiers,
// compare Cufflinks transcript statistics across tissues, filter rare isoforms by expression,
// and filter lincRNA clusters by promoter and poly-A support.
public class IdentifyRNASeqBasedLincRNAs extends ScriptBase{
	
	protected void fixSharkScaffoldIDs() throws IOException{
		BasicSequenceContainer seqs = BasicSequenceContainer.fromFASTA("/Volumes/labshare/shared/data/shark/unplaced.scaf.fa.gz", CompressionType.GZIP);
		BasicSequenceContainer.fromFASTA("/Volumes/labshare/shared/data/shark/unplaced.scaf.rm.out.gz", CompressionType.GZIP);
		Map<String, String> id2id = TranslationUtilities.loadMapping("/Volumes/labshare/shared/data/shark/scaffold_localID2acc", "\t", 2, 1);
		BufferedWriter bw = OutputUtilities.openOutput("/Volumes/labshare/shared/data/shark/calMil0.fa.gz", CompressionType.GZIP);
		for(String header : seqs.getAllHeaders()){
			// Field 3 of the '|'-split header is the local scaffold id used as the key into id2id.
			String id = header.split("\\|")[3];
			System.out.println(id+"\t"+id2id.get(id));
			bw.write(">"+id2id.get(id)+"\n");
			// Only the first sequence stored under each header is written.
			bw.write(seqs.getSequence(header).iterator().next().getSeq()+"\n");
		}	
		bw.close();
	}
	
	public void compareCufflinksStats() throws IOException{
		// On a Mac only the two tissues available there are compared.
		if (AnalyzeDevelopmentalTFs.isMac()){
			compareCufflinksStats(new String[]{"/Volumes/labshare/shared/data/chicken/tissues/Lung/transcripts.gtf", "/Volumes/labshare/shared/data/chicken/tissues/Kidney/transcripts.gtf"});

		}
		else{
			compareCufflinksStats(new String[]{"/home/labs/labshare/shared/data/chicken/tissues/Lung/transcripts.gtf",
					"/home/labs/labshare/shared/data/chicken/tissues/Kidney/transcripts.gtf",
					"/home/labs/labshare/shared/data/chicken/tissues/Brain/transcripts.gtf",
					"/home/labs/labshare/shared/data/chicken/tissues/Testis/transcripts.gtf",
					"/home/labs/labshare/shared/data/chicken/tissues/Colon/transcripts.gtf",
					"/home/labs/labshare/shared/data/chicken/tissues/Muscle/transcripts.gtf",
					"/home/labs/labshare/shared/data/chicken/tissues/Spleen/transcripts.gtf",
					"/home/labs/labshare/shared/data/chicken/tissues/Heart/transcripts.gtf",
					"/home/labs/labshare/shared/data/chicken/tissues/Liver/transcripts.gtf",
					"/home/labs/labshare/shared/data/chicken/Chickspress/adipose/transcripts.gtf",
					"/home/labs/labshare/shared/data/chicken/Chickspress/ovary/transcripts.gtf",
					"/home/labs/labshare/shared/data/chicken/Chickspress/cerebrum/transcripts.gtf",
					"/home/labs/labshare/shared/data/chicken/Chickspress/cerebellum/transcripts.gtf",
					"/home/labs/labshare/shared/data/chicken/Chickspress/sciatic-nerve/transcripts.gtf",
					"/home/labs/labshare/shared/data/chicken/Chickspress/hypothalamus/transcripts.gtf",
					"/home/labs/labshare/shared/data/chicken/Chickspress/breast-muscle/transcripts.gtf",
					"/home/labs/labshare/shared/data/chicken/Chickspress/adrenal-gland/transcripts.gtf",
					"/home/labs/labshare/shared/data/chicken/Chickspress/lung/transcripts.gtf",
					"/home/labs/labshare/shared/data/chicken/Chickspress/liver/transcripts.gtf",
					"/home/labs/labshare/shared/data/chicken/Chickspress/spleen/transcripts.gtf",
					"/home/labs/labshare/shared/data/chicken/Chickspress/kidney/transcripts.gtf",
					"/home/labs/labshare/shared/data/chicken/Chickspress/testis/transcripts.gtf",
					"/home/labs/labshare/shared/data/chicken/rna2/HH4/transcripts.gtf",
					"/home/labs/labshare/shared/data/chicken/rna2/HH11/transcripts.gtf",
					"/home/labs/labshare/shared/data/chicken/rna2/HH14/transcripts.gtf",
					"/home/labs/labshare/shared/data/chicken/rna2/HH21/transcripts.gtf",
					"/home/labs/labshare/shared/data/chicken/rna2/HH25/transcripts.gtf",
					"/home/labs/labshare/shared/data/chicken/rna2/HH32/transcripts.gtf",
					"/home/labs/labshare/shared/data/chicken/rna2/HH36/transcripts.gtf"});
		}
	}
	
	public void compareCufflinksStats(String[] filenames) throws IOException{
		for(int k = 0; k<filenames.length; k++){
			LocatedGeneDb genes = LincUtils.parseCuffMergeGTF(filenames[k], CompressionType.UNCOMPRESSED, new HashMap<String, String>());
			long sumLength = 0;
			long sumLongestExon = 0;
			for(String chr : genes.getChrNames()){
				for(LocatedGene gene : genes.getGenesByChr(chr)){
					sumLength += gene.getExonicLength();
					long longestExon = 0;
					for(long[] exon : gene.getExons()){
						// Exon length is end minus start.
						long exonLen = exon[1]-exon[0];
						longestExon = Math.max(exonLen, longestExon);
					}
					sumLongestExon += longestExon;
				}
			}
			// Columns are the file, the gene count, the mean exonic length and the mean longest
			// exon per gene.
			System.out.println(filenames[k]+"\t"+genes.size()+"\t"+((float)sumLength/(float)genes.size())+"\t"+((float)sumLongestExon/(float)genes.size()));
		}
	}
	
	public void filterRareIsoforms(String species, String version, String expSpecFile) throws IOException{
		String root = AnalyzeDevelopmentalTFs.getMergingRoot(species);
		LocatedGeneDb lncRNAs = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), root+".lincs.f1.pure.bed.gz", true, CompressionType.GZIP, "\t");
		
		AbstractList<Map<String, float[]>> maps = new ArrayList<Map<String,float[]>>();
		for(String[] row : OutputUtilities.readStringTable(expSpecFile, false)){
			// The spec file lists gene-level tables. The isoform table path is made by replacing
			// every "genes" in it with "isoforms".
			String filename = row[0].replace("genes", "isoforms");
			System.out.println(filename);
			int len = 0;
			Map<String, String[]> strMap = OutputUtilities.loadTableMap(filename, 1);
			Map<String, float[]> table = new HashMap<String, float[]>();
			for(String key : strMap.keySet()){
				String[] crow = strMap.get(key);
				// Values are taken from column 9 and every 4th column after it. For example, 17
				// columns give an array of (17-9)/4 = 2, filled from columns 9 and 13. Empty cells
				// stay NaN.
				float[] arr = new float[(crow.length-9)/4];
				Arrays.fill(arr, Float.NaN);
				for(int i = 9; i<crow.length; i+=4){
					if(!crow[i].equals("")){
						arr[(i-9)/4] = Float.parseFloat(crow[i]);
					}
				}
				// len holds the width of the last row read and is printed only as a check.
				len = arr.length;
				table.put(crow[0], arr);
			}
			System.out.println(len);
			maps.add(table);
		}
		
		for(String chr : lncRNAs.getChrNames()){
			AbstractList<SortedSet<LocatedGene>> clusters = LincUtils.clusterByOverlaps(lncRNAs, chr, false);
			for(SortedSet<LocatedGene> cluster : clusters){
					// Rows of exps follow isoList order. isoList.add runs after the sample loop,
					// so isoList.size() is the index of the current gene.
					float[][][] exps = new float[cluster.size()][maps.size()][];
					float[][] sums = new float[maps.size()][];
					AbstractList<LocatedGene> isoList = new ArrayList<LocatedGene>();
					for(LocatedGene gene : cluster){
						// The identifier before ':' is split on '|'. Field 3 is the isoform key
						// into the tables and field 2 is the gene id.
						String id = gene.getIdentifier().split(":")[0].split("\\|")[3];
						for(int i = 0; i< maps.size(); i++){
							if(maps.get(i).containsKey(id) ){
								exps[isoList.size()][i] = maps.get(i).get(id);
								// Each sample's sum array is sized by the first isoform found in
								// that sample. NaN values are left out, so sums cover observed
								// values only.
								if(sums[i] == null){
									sums[i] = new float[maps.get(i).get(id).length];
								}
								for(int ind = 0; ind<maps.get(i).get(id).length; ind++){
									float f = maps.get(i).get(id)[ind];
									if(!Float.isNaN(f)){
										sums[i][ind] += f;
									}
								}
							}
						}		
						isoList.add(gene);
					}		
					for(int i = 0; i< exps.length; i++){
						String id = isoList.get(i).getIdentifier().split(":")[0].split("\\|")[3];
						String geneid = isoList.get(i).getIdentifier().split(":")[0].split("\\|")[2];
						
						AbstractList<Float> allVals = new ArrayList<Float>();
						AbstractList<Integer> passVals = new ArrayList<Integer>();
						for(int j = 0 ; j<exps[i].length; j++){
							if(exps[i][j] != null){
								for(int k = 0 ; k<exps[i][j].length; k++){
									float f = exps[i][j][k];
									if(!Float.isNaN(f)){
										allVals.add(f);
										// An isoform passes a sample value when it exceeds 5% of
										// the cluster total there. For example, a total of 20 sets
										// the threshold at 1.0.
										if(f>0.05*sums[j][k]){
											passVals.add(1);
										}
										else{
											passVals.add(0);
										}
									}
								}
							}
						}		
						// Output is printed for this one gene id only.
						if(geneid.equals("XLOC_023336")){
							System.out.println(id+"\t"+isoList.get(i).getPositionString()+"\t"+ListCalc.average(allVals)+"\t"+ListCalc.average(passVals));
						}
					}
				
			}
		}
		
	
	}
	
	public void filterByPromoterAndPolyASupport(String inFile, String outFile, String promoterBED, String polyABED) throws IOException{
		int maxDist = 100;
		LocatedGeneDb lincDB = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), inFile, true, CompressionType.GZIP, "\t");
		LocatedGeneDb promoters = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), promoterBED, false, CompressionType.GZIP, "\t");
		LocatedGeneDb polyAs = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), polyABED, false, CompressionType.GZIP, "\t");
		int allSupported = 0;
		int noneSupported = 0;
		int someSupported = 0;
		
		int fullSupported = 0;
		int onlyPromoterSupported = 0;
		int onlyPolyASupported = 0;
		
		Set<LocatedGene> toRemove = new HashSet<LocatedGene>();
		for(String chr : lincDB.getChrNames()){
			// Chromosomes with no promoters are skipped entirely. Their clusters are kept
			// unchanged and are not counted in any total.
			if(!promoters.getChrNames().contains(chr)){
				continue;
			}
			AbstractList<SortedSet<LocatedGene>> clusters = LincUtils.clusterByOverlaps(lincDB, chr, false);
			for(SortedSet<LocatedGene> cluster : clusters){
				Set<LocatedGene> promoterSupported = new HashSet<LocatedGene>();
				Set<LocatedGene> polyASupported = new HashSet<LocatedGene>();
				Set<LocatedGene> bothSupported = new HashSet<LocatedGene>();
				Set<LocatedGene> notSupported = new HashSet<LocatedGene>();
				for(LocatedGene gene : cluster){
					boolean myStartSupported = false;
					boolean myEndSupported = false;
					for(LocatedGene promoter : promoters.getGenesByChr(chr)){
						// Support only counts on the same strand. The scan stops at the first
						// matching promoter, so each gene costs at most one pass over that
						// chromosome's promoters.
						if(promoter.getOrientation() != gene.getOrientation()){
							continue;
						}
						// Each end is widened by maxDist on both sides before the overlap test, so
						// ends up to about 2*maxDist apart count as matching. For example, a
						// promoter 5' end at 1000 gives 900..1100, and a gene 5' end at 1150 gives
						// 1050..1250, which overlap by 50.
						GenePositionInfo extPromoter = new GenePositionInfo(chr, promoter.get5End()-maxDist, promoter.get5End()+maxDist, gene.getOrientation());
						if(extPromoter.getOverlap(gene.get5End()-maxDist,  gene.get5End()+maxDist)>0){
							myStartSupported = true;
							break;
						}
					}
					for(LocatedGene polya : polyAs.getGenesByChr(chr)){
						if(polya.getOrientation() != gene.getOrientation()){
							continue;
						}
						// Same window test as for promoters, but applied to the 3' ends of the
						// polyA sites and the gene.
						GenePositionInfo extPolyA = new GenePositionInfo(chr, polya.get3End()-maxDist, polya.get3End()+maxDist, gene.getOrientation());
						if(extPolyA.getOverlap(gene.get3End()-maxDist,  gene.get3End()+maxDist)>0){
							myEndSupported = true;
							break;
						}
					}
					if(myStartSupported && myEndSupported){
						bothSupported.add(gene);
					}
					else if(myStartSupported){
						promoterSupported.add(gene);
					}					
					else if(myEndSupported){
						polyASupported.add(gene);
					}
					else{
						notSupported.add(gene);
					}
				}
				
				// A cluster can add to both allSupported and fullSupported or someSupported, so
				// these counters are not exclusive.
				if(notSupported.isEmpty()){
					allSupported++;
				}
				// When nothing in the cluster is supported, every isoform is kept but recolored,
				// so unsupported clusters stay visible in the BED output.
				if(bothSupported.isEmpty() && promoterSupported.isEmpty() && polyASupported.isEmpty()){
					for(LocatedGene gene : cluster){
						gene.setProp("Color", "80,80,80,"); // Make gray
					}
					noneSupported++;
				}
				else{
					// If any isoform has both ends supported, only those isoforms are kept and
					// partially supported ones are dropped too. Otherwise every isoform with at
					// least one supported end is kept.
					if(!bothSupported.isEmpty()){
						toRemove.addAll(notSupported);
						toRemove.addAll(promoterSupported);
						toRemove.addAll(polyASupported);
						fullSupported++;
					}
					else if(!promoterSupported.isEmpty() || !polyASupported.isEmpty()){
						Collection<LocatedGene> someSupport = CollectionUtil.getUnion(promoterSupported, polyASupported);
						toRemove.addAll(CollectionUtil.getSubtraction(cluster, someSupport));
						
						if(!promoterSupported.isEmpty()){
							onlyPromoterSupported++;
						}
						if(!polyASupported.isEmpty()){
							onlyPolyASupported++;
						}
						someSupported++;
					}
				}
			}
		}
		// Removal waits until every cluster is classified, so lincDB is not changed while it is
		// being clustered.
		lincDB.removeAll(toRemove);
		
		BufferedWriter bw = OutputUtilities.openOutput(outFile+".supported.txt");
		for(String chr : lincDB.getChrNames()){
			for(LocatedGene gene : lincDB.getGenesByChr(chr)){
				// Each kept identifier is written twice per line, tab separated.
				bw.write(gene.getIdentifier()+"\t"+gene.getIdentifier()+"\n");
			}
		}
		bw.close();
		
		System.out.println(allSupported+"\t"+"Clusters where all isoforms were supported");
		System.out.println(noneSupported+"\t"+"Clusters where no isoforms were supported");
		System.out.println(someSupported+"\t"+"Clusters where some isoforms were supported");
		
		System.out.println(fullSupported+"\t"+"Clusters had an isoform with both 5' and 3' supported");
		System.out.println(onlyPromoterSupported+"\t"+"Clusters had an isoform with only 5' support");
		System.out.println(onlyPolyASupported+"\t"+"Clusters had an isoform with only 3' support");
		
		System.out.println(toRemove.size()+"\t"+"Isoforms that were not supported were removed");
		
		LincUtils.writeBEDFile(lincDB, outFile, "", true, false, CompressionType.GZIP);
	}
}
