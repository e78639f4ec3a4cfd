package scripts.zf;
import edu.mitetix.compbio.chipseq.Peak;
import edu.mitetix.compbio.chipseq.PeakCollection;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.genedb.GeneDB;
import edu.mitetix.compbio.genedb.GeneDBEntry;
import edu.mitetix.compbio.geneorder.GenePositionInfo;
import edu.mitetix.compbio.math.ListCalc;
import edu.mitetix.compbio.math.TailProbs;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.mirna.MirFamiliesDB;
import edu.mitetix.compbio.pathway.SimpleAnnotationDB;
import edu.mitetix.compbio.pathway.SimpleAnnotationSet;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.species.Species;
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
import java.util.TreeMap;
import java.util.TreeSet;

import scripts.ScriptBase;
import scripts.lincs.LincUtils;

public class NeurodAnalysis extends ScriptBase{

	
	/**
	 * Identifies the host gene for each miRNA, an h3k4me3 peak above the miRNA, the same and upstream h3k4me3 peaks for the hosts, and tf binding
	 * between the miRNA and h3k4me3 (and counts instances of its presence)
	 * @throws IOException
	 */
	public void identifyMiRNAPromoters(Species species, LocatedGeneDb geneDB, LocatedGeneDb hostsDB, Map<String, String> refseq2gene,
			MirFamiliesDB famDB, Map<String, GenePositionInfo> posDB, String[] tfNames, PeakCollection[] tfPeaks, 
			String[] h3k4Names, PeakCollection[] h3k4s) throws IOException{
		GeneDB domain = loadDefaultDomain(species);
		Map<String, Integer> mir2Count = new HashMap<String, Integer>();
		
		//Parse the mature supplementary tables to get for each stem-loop how many reads it had
		for (String[] row: OutputUtilities.readStringTable("W:\\labuser\\Member_smallRNA\\neurod_mirs.txt", true)){
			// Column 2 holds a bracketed, comma-separated list of mature names, and column 1 holds
			// the read count.
			String[] mirNames = row[2].substring(row[2].indexOf('[')+1, row[2].indexOf(']')).split(", ");
			for (String mir: mirNames){
				if (famDB.getStemLoopsForMature(mir) == null)
					continue;
				for (String stemLoop: famDB.getStemLoopsForMature(mir)){
					// The first row that lists a stem-loop sets its count; later rows reaching the
					// same stem-loop through another mature name are ignored.
					if (mir2Count.containsKey(stemLoop.toLowerCase()))
						continue;
					mir2Count.put(stemLoop.toLowerCase(), Integer.parseInt(row[1]));
				}
			}
		}
		
		// Pre-process 3P-Seq tags to filter out TO tags
		Map<String, Set<Long>>[] all3PSeq = null;
		// 3P-Seq tags are loaded only for taxon 7955; for other species all3PSeq stays null and
		// the tag check is skipped.
		if (species.getTaxaID() == 7955){
			all3PSeq = new Map[2];
			all3PSeq[0] = new HashMap<String, Set<Long>>();
			all3PSeq[1] = new HashMap<String, Set<Long>>();
			for (String[] row: OutputUtilities.readStringTable("lincs/dr7_3pseq_annot.txt", false)){
				long pos = Long.parseLong(row[1]);
				// Index 0 holds '+' strand tags and index 1 holds every other strand.
				CollectionUtil.addToMultiMap(row[0], pos, all3PSeq[row[2].charAt(0) == '+' ? 0 : 1]);
			}
		}
		
		
		BufferedWriter bw = OutputUtilities.openOutput("zf/"+species.getTaxaID()+".miRNA_promoters.txt");
		bw.write("miRNA\tFamily\t# of reads\tPosition\tStrand\tHost RefSeq\tHost Gene");
		for (int h3k4Ind=0; h3k4Ind<h3k4s.length; h3k4Ind++){
			String h3k4Name = h3k4Names[h3k4Ind];
			bw.write("\t"+h3k4Name+" peak\t"+h3k4Name+" Distance\t"+h3k4Name+" Relationship to host");
			for (int tfInd=0; tfInd<tfPeaks.length; tfInd++){
				String tfName = tfNames[tfInd];
				bw.write("\t"+tfName+" peak\tDistance from "+tfName+" to "+h3k4Name+"\tPeak score");
			}
		}
		
		bw.write("\n");
		
		Set<LocatedGene> illegalHosts = LincUtils.findIllegalHosts(hostsDB);
		System.out.println(illegalHosts.size()+" illegal hosts identified");
		
		Map<String, Map<String, AbstractList<Long>>> tf2mirnaRel = new HashMap<String, Map<String, AbstractList<Long>>>();
		Map<String, Map<String, AbstractList<Float>>> tf2mirnaHeight = new HashMap<String, Map<String, AbstractList<Float>>>();
		Map<String, Map<String, AbstractList<Long>>> mirna2tf = new HashMap<String, Map<String, AbstractList<Long>>>();
		for (String mir: posDB.keySet()){
			if (mir.equalsIgnoreCase("dre-mir-92a-1")){
				int i = 1;
			}
			GenePositionInfo mirPos = posDB.get(mir);
			// '#' marks are removed and only the part before the first ';' is used for the family
			// lookup.
			String fam = famDB.getFamily("dre", mir.replace("#", "").split(";")[0]);
			if (fam == null)
				System.err.println("No family found for "+mir);
			
			//miRNA + family name + reads
			bw.write(mir+"\t"+fam+"\t"+mir2Count.get(mir)+"\t"+mirPos.getPositionString()+"\t"+mirPos.getOrientation());
			
			if (mir.equals("dre-mir-107")){
				int i = 1;
			}
			//host gene
			LocatedGene hostGene = identifyHostGene(hostsDB, refseq2gene, domain, mirPos, bw, illegalHosts);
			
			Peak[] promPeaks = new Peak[h3k4s.length];
			
			for (int countH3K4=0; countH3K4<h3k4s.length; countH3K4++){
				PeakCollection h3k4 = h3k4s[countH3K4];
				//Find the H3K4 upstream of the miRNA
				promPeaks[countH3K4] = h3k4.findClosestUpStreamPeak(mirPos, 0, 0, Long.MAX_VALUE);
				// Without a host gene, an upstream peak whose summit is more than 100000 from the
				// miRNA 5' end is rejected; with a host, any distance is accepted.
				if (promPeaks[countH3K4] == null || (hostGene == null && Math.abs(promPeaks[countH3K4].getSummitPos() - mirPos.get5End()) > 100000)){
					// Placeholders keep the row aligned with the header: three fields per H3K4
					// mark plus three per TF.
					bw.write("\tNo peak found\t\t");
					for (String tf: tfNames)
						bw.write("\t\t\t");
					continue;
				}
				
				//Any genes in between?
				Set<LocatedGene> interGenes = identifyGenesBetweenPositions(geneDB, promPeaks[countH3K4].getPos(), mirPos, true, 1000);
				if (!interGenes.isEmpty()){
					//peak + distance + closest gene
					bw.write("\tGene(s) found between H3K4me and miRNA "+interGenes.toString()+"\t\t");
					for (String tf: tfNames)
						bw.write("\t\t\t");
					continue;
				}
				
				
				// any 3' tags?
				long bogusH3K4 = -1;
				int strandind = mirPos.getOrientation() == '+' ? 0 : 1;
				// Tags are checked only for hostless miRNAs and only when 3P-Seq data was loaded.
				if (hostGene == null && all3PSeq != null && all3PSeq[strandind].containsKey(mirPos.getChromosome())){
					for (long paTag: all3PSeq[strandind].get(mirPos.getChromosome())){
						// A 3P-Seq tag on the miRNA strand between the peak and the miRNA 5' end
						// rejects the peak; only the first such tag is reported.
						if ((mirPos.getOrientation() == '+' && paTag >= promPeaks[countH3K4].getEnd() && paTag < mirPos.get5End()) || 
								(mirPos.getOrientation() == '-' && paTag <= promPeaks[countH3K4].getStart() && paTag > mirPos.get5End())){
							System.err.println(mir+"\t"+paTag);
							bogusH3K4 = paTag;
							break;
						}
					}
				}
				
				if (bogusH3K4 > -1){
					bw.write("\t3P-Seq tag found between H3K4me3 and miRNA "+bogusH3K4+"\t\t");
					for (String tf: tfNames)
						bw.write("\t\t\t");
					continue;
				}
				
				// The summit position is absolute, summit offset plus peak start; e.g. start 1000
				// and offset 150 give 1150.
				long distToSummit = PeakCollection.computeDistanceToPositon(promPeaks[countH3K4].getSummitRelative()+promPeaks[countH3K4].getPos().getStart(), mirPos);
				//peak + distance + is relationship to host the same
				bw.write("\t"+promPeaks[countH3K4].getPos().getPositionString()+"\t"+distToSummit);
				
				// The host comparison is made only for hosts with a CDS; non-coding or missing
				// hosts get an empty field.
				if (hostGene != null && hostGene.getCdsStart() != hostGene.getCdsEnd()){
					
					//relationship with host
					
					if (hostGene.getIdentifier().equals("ENSDART00000051890")){
						int i=1;
					}
					Peak upStreamToHost = h3k4.findClosestUpStreamPeak(hostGene.getPosition(), 1000, 0, Long.MAX_VALUE);
					if (upStreamToHost == null)
						bw.write("\tNo H3K4 upstream of host");
					else if (upStreamToHost.getPos().equals(promPeaks[countH3K4].getPos()))
						bw.write("\tSame H3K4 as host");
					else
						bw.write("\tH3K4 differs from host");
				}
				else{
					//No host
					bw.write("\t");
				}
				
				for (int itf=0; itf<tfPeaks.length; itf++){
					String tf = tfNames[itf];
					PeakCollection tfCol = tfPeaks[itf];
					Peak tfPeak = null;
					// The TF search may not run past the miRNA: at most 1000 beyond its end on
					// '+', or 1000 before its start on '-'.
					if (mirPos.getOrientation() == '+')
						tfPeak = tfCol.findClosestUpStreamPeak(promPeaks[countH3K4].getPos(), 1000, 0, mirPos.getEnd()+1000);//find upstream of promoter miRNA, tolerance 1000
					else
						tfPeak = tfCol.findClosestUpStreamPeak(promPeaks[countH3K4].getPos(), 1000, mirPos.getStart()-1000,Long.MAX_VALUE);//find upstream of promoter miRNA, tolerance 1000
					if (tfPeak == null)
						bw.write("\tNo "+tfNames[itf]+" peak\t\t");
					else{
						Set<LocatedGene> interGenes2 = identifyGenesBetweenPositions(geneDB, promPeaks[countH3K4].getPos(), tfPeak.getPos(), true, 1000);
						if (!interGenes2.isEmpty()){
							//tfpeak + distance + closest gene
							bw.write("\t"+tfPeak.getPos().toString()+"\tGene(s) found between TF peak and H3K4 peak "+interGenes2.toString()+"\t");
						}
						else{
							long distToPeak = Math.abs(tfPeak.getSummitPos()-promPeaks[countH3K4].getSummitPos());
							// relPos is positive when the TF summit is upstream of the miRNA along
							// its strand; e.g. '+' start 5000 and summit 4200 give 800.
							long relPos = mirPos.getStart()-tfPeak.getSummitPos();
							if (mirPos.getOrientation() == '-')
								relPos = tfPeak.getSummitPos()-mirPos.getEnd();
							// Every TF peak is written to the table, but only those within 10000
							// of the H3K4 summit feed the summary and network.
							if (distToPeak <10000){	
								// The rel and height maps are filled together so their lists stay
								// parallel; the summary reads both with the same keys.
								if (!tf2mirnaRel.containsKey(tf)){
									tf2mirnaRel.put(tf, new TreeMap<String, AbstractList<Long>>());
									tf2mirnaHeight.put(tf, new TreeMap<String, AbstractList<Float>>());
								}
								if (!tf2mirnaRel.get(tf).containsKey(mir)){
									tf2mirnaRel.get(tf).put(mir, new ArrayList<Long>());
									tf2mirnaHeight.get(tf).put(mir, new ArrayList<Float>());
								}
								tf2mirnaRel.get(tf).get(mir).add(relPos);
								tf2mirnaHeight.get(tf).get(mir).add((float)tfPeak.getScore());
								if (!mirna2tf.containsKey(mir))
									mirna2tf.put(mir, new TreeMap<String, AbstractList<Long>>());
								if (!mirna2tf.get(mir).containsKey(tf))
									mirna2tf.get(mir).put(tf, new ArrayList<Long>());
								mirna2tf.get(mir).get(tf).add(relPos);
							}
							//tfpeak + distance
							bw.write("\t"+tfPeak.getPos().getPositionString()+"\t"+distToPeak+"\t"+tfPeak.getScore());		
						}
							
						
					}
				}
			}
			bw.write("\n");
		}
		bw.close();
		
		BufferedWriter bwNet = OutputUtilities.openOutput("zf/"+species.getTaxaID()+".network.sif");
		BufferedWriter bwSum = OutputUtilities.openOutput("zf/"+species.getTaxaID()+".summary.txt");
		
		// Each TF-miRNA pair is written once, even if several peaks linked them; the summary
		// reports the maximum score.
		for (String tf: tf2mirnaRel.keySet()){
			Set<String> fams = new TreeSet<String>();
			for (String mir:tf2mirnaRel.get(tf).keySet()){
				String fam = famDB.getFamily("dre", mir.replace("#", "").split(";")[0]);
				if (fam != null)
					fams.add(fam);
				else
					System.err.println("No family found for "+mir);
				
					
				
				bwSum.write(tf+"\t"+mir+"\t"+tf2mirnaRel.get(tf).get(mir)+"\t"+VecCalc.getMax(ListCalc.getFloatArr(tf2mirnaHeight.get(tf).get(mir)))+"\n");
				// SIF line, source, interaction type "pd", target.
				bwNet.write(tf+"\tpd\t"+mir+"\n");
			}
			System.out.println(tf+" "+fams);
		}
		bwSum.close();
		bwNet.close();
	
	}
	
	public void analyzeMiRNAPromoterTargeting() throws IOException{
		String[][] mouse = OutputUtilities.readStringTable("zf/10090.miRNA_promoters.txt", true);
		
	}
	
	/**
	 * Compares the miRNA families whose promoters are bound in mouse and in zebrafish
	 */
	public void compareMiRNATargetsBetweenSpecies() throws IOException{
		String[][] mouse = OutputUtilities.readStringTable("zf/10090.miRNA_promoters.txt", true);
		String[][] zf = OutputUtilities.readStringTable("zf/7955.miRNA_promoters.txt", true);
		
		Set<String> mouseFams = new HashSet<String>();
		Set<String> allMouseFams = new HashSet<String>();
		Set<String> zfFams = new HashSet<String>();
		Set<String> allZFFams = new HashSet<String>();
		
		MirFamiliesDB famDB = new MirFamiliesDB(getRoot()+"annotation/miRNA/mb15.miFam.dat", getRoot()+"annotation/miRNA/mb15.miRNA.dat");
		
		for (String[] mouseRow: mouse){
			String fam = famDB.getFamily("mmu", mouseRow[0]);
			if (fam == null){
				System.err.println("No family for "+mouseRow[0]);
				continue;
			}
			allMouseFams.add(fam);
			// Column 11 is the distance from the first TF peak to the first H3K4 peak; a family
			// counts as bound when that distance is below 5000.
			if (mouseRow.length <= 11)
				continue;
			try{
				long dist = Long.parseLong(mouseRow[11]);
				if (dist < 5000)
					mouseFams.add(fam);
			}
			catch (NumberFormatException e){
				continue;
			}
		}
		for (String[] zfRow: zf){
			String fam = famDB.getFamily("dre", zfRow[0]);
			if (fam == null){
				System.err.println("No family for "+zfRow[0]);
				continue;
			}
			allZFFams.add(fam);
			if (zfRow.length < 12 || zfRow[11].equals(""))
				continue;
			try{
				long dist = Long.parseLong(zfRow[11]);
				if (dist < 5000)
					zfFams.add(fam);
			}
			catch (NumberFormatException e){
				continue;
			}
		}
		
		Set<String> bothBound =  CollectionUtil.getOverlap(zfFams, mouseFams);
		Set<String> bothAll =  CollectionUtil.getOverlap(allMouseFams, allZFFams);
		
		// Test inputs: families seen in both species, mouse-bound conserved families,
		// zebrafish-bound conserved families, and families bound in both.
		double p = TailProbs.probHyperGeometric(bothAll.size(), CollectionUtil.sizeOverlap(mouseFams, bothAll), CollectionUtil.sizeOverlap(zfFams, bothAll), bothBound.size());
		
		
		System.out.println(mouseFams.size()+"/"+allMouseFams.size() + " families bound in mouse ("+CollectionUtil.sizeOverlap(mouseFams, bothAll)+"/"+bothAll.size()+" conserved)");
		System.out.println(zfFams.size()+"/"+allZFFams.size() + " families bound in zebrafish ("+CollectionUtil.sizeOverlap(zfFams, bothAll)+"/"+bothAll.size()+" conserved)");
		System.out.println("Common bound "+bothBound.size()+"/"+ bothAll.size()+" p="+p);
		System.out.println("Mouse only: "+new TreeSet<String>(CollectionUtil.getSubtraction(CollectionUtil.getOverlap(mouseFams, bothAll), bothBound)));
		System.out.println("Zebrafish only: "+new TreeSet<String>(CollectionUtil.getSubtraction(CollectionUtil.getOverlap(zfFams, bothAll), bothBound)));
		System.out.println("Common: "+new TreeSet<String>(bothBound));
	}
	
	/** Identifies genes in between two given positions, judged by the position of their CDS end */
	public Set<LocatedGene> identifyGenesBetweenPositions(LocatedGeneDb geneDB, GenePositionInfo pos1, GenePositionInfo pos2, boolean codingOnly, long firstSlack){
		Set<LocatedGene> out = new HashSet<LocatedGene>();
		// Both positions must share a chromosome, or the method throws.
		if (!pos1.getChromosome().equals(pos2.getChromosome()))
			throw new IllegalStateException("Positions on different chromosomes!");
		long start = -1, end = -1;
		boolean firstFirst = false;
		// Equal starts take the second branch, so pos2 is treated as the first position.
		if (pos1.getStart() < pos2.getStart()){
			start = pos1.getEnd()-firstSlack;
			end = pos2.getStart();
			firstFirst = true;
		}
		else{
			start = pos2.getEnd();
			end = pos1.getStart()+firstSlack;
		}
		for (LocatedGene gene: geneDB.getGenesByChr(pos1.getChromosome())){
			if (gene.getIdentifier().equals("NM_131361")){
				int i=1;
			}
			// With codingOnly set, genes with an empty CDS are skipped.
			if (codingOnly && gene.getCdsEnd()-gene.getCdsStart() == 0)
				continue;
			long geneCDSEnd = gene.getOrientation() == '+' ? gene.getCdsEnd() : gene.getCdsStart();
			if (geneCDSEnd >= start && geneCDSEnd <= end)
				out.add(gene);
		}
		return out;
	}
	
	/**
	 * Builds an "up" and a "down" set for each condition from each probe's own median.
	 */
	public static SimpleAnnotationDB buildExpressionBasedDB(ExtendedDataMatrix expData) throws IOException{
		SimpleAnnotationDB outDB = new SimpleAnnotationDB(expData.getName()+" based sets");
		SimpleAnnotationSet[] highSets = new SimpleAnnotationSet[expData.sizeConditions()]; 
		SimpleAnnotationSet[] lowSets = new SimpleAnnotationSet[expData.sizeConditions()]; 
		
		for (int j=0; j<expData.sizeConditions(); j++){
			highSets[j] = new SimpleAnnotationSet(expData.getConditionTitle(j)+" up", expData.getConditionTitle(j)+" up");
			outDB.addAnnotationSet(highSets[j]);
			lowSets[j] = new SimpleAnnotationSet(expData.getConditionTitle(j)+" down", expData.getConditionTitle(j)+" down");
			outDB.addAnnotationSet(lowSets[j]);
		}
		float[] medians = new float[expData.sizeProbes()];
		
		for (int i=0; i<expData.sizeProbes(); i++){
			String id = expData.getProbeId(i);
			float[] prof = expData.getDataRow(i);
			float median = VecCalc.getPercentile(50, prof);
			// Up means above 3 times the row median and down means below a third of it; with a
			// median of 0, every positive value counts as up and none as down.
			float thresHigh = 3*median;
			float thresLow = median/3;
			
			for (int j=0; j<expData.sizeConditions(); j++){
				if (prof[j] > thresHigh)
					highSets[j].addGene(id);
				else if (prof[j] < thresLow)
					lowSets[j].addGene(id);
			}
		}
		outDB.setDBRelevantGenes(expData.getProbeIdsSet());
		return outDB;
	}
	

	/**
	 * Ids missing from the domain are dropped; the rest are stored under the domain identifier.
	 */
	public static SimpleAnnotationSet loadAndTranslate(String filename,  String name, GeneDB domain) throws IOException{
		SimpleAnnotationSet outSet = new SimpleAnnotationSet(name, name);
		
		
		AbstractList<String> neurod1coIds = OutputUtilities.readIds(filename, OutputUtilities.CompressionType.UNCOMPRESSED, 2);
		for (String id: neurod1coIds){
			GeneDBEntry vue = domain.getEntry(id);
			if (vue != null)
				outSet.addGene(vue.getIdentifier());
		}
		return outSet;
		
	}
	
}
