package scripts.zf;
import edu.mitetix.compbio.chipseq.GeneDivisions;
import edu.mitetix.compbio.chipseq.PeakCollection;
import edu.mitetix.compbio.ds.NonSymmetricSimilarityMatrix;
import edu.mitetix.compbio.genedb.DefaultDomainLoader;
import edu.mitetix.compbio.genedb.NCBIGeneDB;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.view.NonSymmetricSimilarityMatrixDataViewer;
import edu.mitetix.compbio.math.TailProbs;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.pathway.AnnotationDB;
import edu.mitetix.compbio.pathway.AnnotationDBManager;
import edu.mitetix.compbio.pathway.DefaultAnnotationDBLoader;
import edu.mitetix.compbio.pathway.SimpleAnnotationDB;
import edu.mitetix.compbio.pathway.SimpleAnnotationSet;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import scripts.ScriptBase;

public class NeurodAnalysis extends ScriptBase
{
	public void operateZF() throws IOException {
		Species zf = TaxonomyUniverse.getZebrafish();
		NCBIGeneDB domain = (NCBIGeneDB)(new DefaultDomainLoader(getRoot()).loadDefault(zf));
		AnnotationDBManager paths = (new DefaultAnnotationDBLoader(getRoot())).loadZebrafishAnnotations(domain);
		SimpleAnnotationDB phenoDB = loadPhenotypes();
		paths.addDB(phenoDB,false);
		SimpleAnnotationDB expDB = loadExpression();
		paths.addDB(expDB,false);
		final float highFrac = 0.1f;

		// keep one transcript per gene
		Set<String> nonredundantENSTs = new HashSet<String>();
		Set<String> nonredundantENSGs = new HashSet<String>();
		Map<String,String> enst2ensg = new TreeMap<String, String>(TranslationUtilities.loadMapping(getRoot()+"annotation/dre/ens60.enst2ensg.txt"));
		// The TreeMap visits transcript IDs in sorted order, so each gene keeps its
		// lexicographically smallest transcript and later transcripts of that gene are skipped.
		for (String enst : enst2ensg.keySet()) {
			String ensg = enst2ensg.get(enst);
			if (nonredundantENSGs.contains(ensg)) continue;
			nonredundantENSTs.add(enst);
			nonredundantENSGs.add(ensg);
		}

		ModuleSet smTissues = new ModuleSet();
		InteractionMap im = new InteractionMap("-");
		String[] usedTissues = new String[] {"brain" ,"retina" ,"liver" ,"whole organism" ,"hindbrain" ,"forebrain" ,"somite" ,"midbrain" ,"optic tectum" ,
																				 "central nervous system" ,"eye" ,"notochord" ,"neural tube" ,"myotome" ,"gut" , "neural plate",
																				 "heart" ,"muscle" ,"neuron" ,"lens" ,"epidermis" ,"ovary" ,"testis" ,"cerebellum" ,"blood" ,"pancreas"};
		for (String tissue : usedTissues) smTissues.addModule(new Module(tissue,im,im.getOrAddInteractors(expDB.getAnnotationSet(tissue).getGeneIds())));

		Set<String> upTransStrong = new HashSet<String>();
		Set<String> downTransStrong = new HashSet<String>();
		Set<String> upGenesStrong = new HashSet<String>();
		Set<String> downGenesStrong = new HashSet<String>();

		Set<String> upTransWeak = new HashSet<String>();
		Set<String> downTransWeak = new HashSet<String>();
		Set<String> upGenesWeak = new HashSet<String>();
		Set<String> downGenesWeak = new HashSet<String>();

		Map<String,String> wtMap = TranslationUtilities.loadMapping("W:\\researcher\\zf\\datasets\\NeuroD_WT.counts.txt");
		Map<String,String> moMap = TranslationUtilities.loadMapping("W:\\researcher\\zf\\datasets\\NeuroD_MO.counts.txt");

		LocatedGeneDb zfGenes = LocatedGeneDb.generateDb(zf,"W:\\researcher\\zf\\annotations\\dr7.ens60_full.txt");
		zfGenes.removeNonCoding(0);

		// The background is those representative transcripts that also survive the non-coding
		// filter; every later set is measured against it.
		Set<String> bgSet = CollectionUtil.getOverlap(nonredundantENSTs, zfGenes.getIdentifiers());
		Set<String> expressedGenes = new HashSet<String>();

		// Thresholds are log2 fold changes: log2(3) is about 1.585 and log2(1.5) is about 0.585.
		final double thresStrong = Math.log(3.0)/Math.log(2.0);
		final double thresWeak = Math.log(1.50)/Math.log(2.0);
		System.out.println("Log threshold is "+thresWeak);

		AbstractList<String> idList = new ArrayList<String>();
		AbstractList<Float> expList = new ArrayList<Float>();
		for (String transcript : CollectionUtil.getOverlap(wtMap.keySet(), moMap.keySet())) {
			if (!bgSet.contains(transcript)) continue;
			// Gene sets are filled with transcript IDs, so the "Genes" and "Trans" sets end up
			// with the same members.
			String gene = transcript;
			// read counts with a pseudocount of one
			int wtReads = wtMap.containsKey(transcript) ? Integer.parseInt(wtMap.get(transcript))+1 : 1;
			int moReads = moMap.containsKey(transcript) ? Integer.parseInt(moMap.get(transcript))+1 : 1;
			int totalReads = wtReads + moReads;
			// The cutoff counts the pseudocounts, so raw counts of 99 and 99 give 100 + 100 = 200
			// and are kept.
			if (totalReads < 200) continue;
			expressedGenes.add(transcript);
			idList.add(transcript);
			// Expression level for the ranking is the wild-type count only, pseudocount included.
			expList.add((float)wtReads);
			// The fold is log2(MO/WT), so positive means higher in the MO sample; wt 100 and mo
			// 400 give 2.0, which passes both the strong and the weak threshold.
			double fold = Math.log( ((float)moReads)/wtReads )/Math.log(2);
			if (fold > thresStrong) {
				upGenesStrong.add(gene);
				upTransStrong.add(transcript);
			}
			else if (fold < -thresStrong) {
				downGenesStrong.add(gene);
				downTransStrong.add(transcript);
			}
			// The weak test is separate from the strong one, so every strong hit is also a weak
			// hit.
			if (fold > thresWeak) {
				upGenesWeak.add(gene);
				upTransWeak.add(transcript);
			}
			else if (fold < -thresWeak) {
				downGenesWeak.add(gene);
				downTransWeak.add(transcript);
			}
		}
		Set<String> highTrans = new HashSet<String>();
		Set<String> highGenes = new HashSet<String>();
		Float[] expArr = new Float[expList.size()];
		expList.toArray(expArr);
		int[] ranks = VecCalc.sortWithRanks(expArr);
		// The count comes from the size of the whole background, not the expressed list: 20,000
		// background transcripts give 2,000 picks, taken from the end of the rank array backwards.
		for (int i = 0; i < highFrac*bgSet.size(); i++) {
			highTrans.add(idList.get(ranks[ranks.length-i-1]));
			highGenes.add(idList.get(ranks[ranks.length-i-1]));
		}

		System.out.println(String.format("%,d", expressedGenes.size())+"/"+bgSet.size()+" are expressed "+String.format("%3.2f",((100f*expressedGenes.size())/bgSet.size()))+"%");
		System.out.println(String.format("%,d", highGenes.size())+"/"+bgSet.size()+" are highly expressed "+String.format("%3.2f",((100f*highGenes.size())/bgSet.size()))+"%");
		System.out.println(String.format("%,d", upGenesStrong.size())+"/"+bgSet.size()+" are up-regulated 3-fold "+String.format("%3.2f",((100f*upGenesStrong.size())/bgSet.size()))+"%");
		System.out.println(String.format("%,d", downGenesStrong.size())+"/"+bgSet.size()+" are down-regulated 3-fold "+String.format("%3.2f",((100f*downGenesStrong.size())/bgSet.size()))+"%");
		System.out.println(String.format("%,d", upGenesWeak.size())+"/"+bgSet.size()+" are up-regulated 1.5-fold "+String.format("%3.2f",((100f*upGenesWeak.size())/bgSet.size()))+"%");
		System.out.println(String.format("%,d", downGenesWeak.size())+"/"+bgSet.size()+" are down-regulated 1.5-fold "+String.format("%3.2f",((100f*downGenesWeak.size())/bgSet.size()))+"%");
		GeneDivisions neuroDDiv = loadDiv("W:\\researcher\\zf\\datasets\\reports\\drNeurodV2.HQ");
		OutputUtilities.writeIds(upTransWeak,"W:\\researcher\\zf\\datasets\\reports\\dr.up_genes.txt");
		OutputUtilities.writeIds(downTransWeak,"W:\\researcher\\zf\\datasets\\reports\\dr.down_genes.txt");
		OutputUtilities.writeIds(highTrans,"W:\\researcher\\zf\\datasets\\reports\\dr.high_exp.txt");
		OutputUtilities.writeIds(expressedGenes,"W:\\researcher\\zf\\datasets\\reports\\dr.exp.txt");
		ModuleSet sm = new ModuleSet("Modules");

		sm.addModule(new Module("Up-regulated",im,im.getOrAddInteractors(CollectionUtil.getOverlap(bgSet,upGenesWeak))));
		sm.addModule(new Module("Down-regulated",im,im.getOrAddInteractors(CollectionUtil.getOverlap(bgSet,downGenesWeak))));
		sm.addModule(new Module("Up-regulated 3 fold",im,im.getOrAddInteractors(CollectionUtil.getOverlap(bgSet,upGenesStrong))));
		sm.addModule(new Module("Down-regulated 3 fold",im,im.getOrAddInteractors(CollectionUtil.getOverlap(bgSet,downGenesStrong))));
		sm.addModule(new Module("Highly expressed",im,im.getOrAddInteractors(CollectionUtil.getOverlap(bgSet,highGenes))));

		sm.addModule(new Module("Core promoter",im,im.getOrAddInteractors(CollectionUtil.getOverlap(bgSet,neuroDDiv.core))));
		sm.addModule(new Module("Extended promoter",im,im.getOrAddInteractors(CollectionUtil.getOverlap(bgSet,neuroDDiv.extended))));
		// Sites in the extended promoter but outside the core promoter.
		sm.addModule(new Module("Extended promoter only ",im,im.getOrAddInteractors(CollectionUtil.getOverlap(bgSet,CollectionUtil.getSubtraction(neuroDDiv.extended,neuroDDiv.core)))));
		sm.addModule(new Module("Close",im,im.getOrAddInteractors(CollectionUtil.getOverlap(bgSet,neuroDDiv.close))));
		sm.addModule(new Module("In exon",im,im.getOrAddInteractors(CollectionUtil.getOverlap(bgSet,neuroDDiv.exons))));
		sm.addModule(new Module("In intron",im,im.getOrAddInteractors(CollectionUtil.getOverlap(bgSet,neuroDDiv.intron))));
		// Three-way overlap: background, NeuroD division and regulated set.
		sm.addModule(new Module("Core promoter & Down-regulated" ,im,im.getOrAddInteractors(CollectionUtil.getOverlap(bgSet,neuroDDiv.core,downGenesWeak))));
		sm.addModule(new Module("Core promoter & Up-regulated" ,im,im.getOrAddInteractors(CollectionUtil.getOverlap(bgSet,neuroDDiv.core,upGenesWeak))));
		sm.addModule(new Module("Close & Down-regulated" ,im,im.getOrAddInteractors(CollectionUtil.getOverlap(bgSet,neuroDDiv.close,downGenesWeak))));
		sm.addModule(new Module("Close & Up-regulated" ,im,im.getOrAddInteractors(CollectionUtil.getOverlap(bgSet,neuroDDiv.close,upGenesWeak))));
		sm.addModule(new Module("Core promoter & Down-regulated 3 fold" ,im,im.getOrAddInteractors(CollectionUtil.getOverlap(bgSet,neuroDDiv.core,downGenesStrong))));
		sm.addModule(new Module("Core promoter & Up-regulated 3 fold" ,im,im.getOrAddInteractors(CollectionUtil.getOverlap(bgSet,neuroDDiv.core,upGenesStrong))));
		sm.addModule(new Module("Close & Down-regulated 3 fold" ,im,im.getOrAddInteractors(CollectionUtil.getOverlap(bgSet,neuroDDiv.close,downGenesStrong))));
		sm.addModule(new Module("Close & Up-regulated 3 fold" ,im,im.getOrAddInteractors(CollectionUtil.getOverlap(bgSet,neuroDDiv.close,upGenesStrong))));


		SimpleAnnotationDB ourDB = new SimpleAnnotationDB("Our sets");
		// Only modules added so far go into our annotation DB, so the collaborator modules added
		// below are not part of it.
		for (Module m : sm.getModules()) ourDB.addAnnotationSet(new SimpleAnnotationSet(m.getTitle(),m.getTitle(),m.getNodeIdentifiers()));
		Set<String> alexNonCons = new HashSet<String>();
		Set<String> alexCons = new HashSet<String>();
		Set<String> alexRatio = new HashSet<String>();

		sm.addModule(new Module("Collaborator targets",im,im.getOrAddInteractors(alexNonCons)));
		sm.addModule(new Module("Collaborator conserved",im,im.getOrAddInteractors(alexCons)));
		sm.addModule(new Module("Biological targets",im,im.getOrAddInteractors(alexRatio)));

		generatePercentages(sm,paths.getDB(0),new String[]{"nervous system development" ,"pancreas development" ,"cell cycle" ,"biosynthetic process" ,"gene expression" ,
																											"response to stimulus" ,"lipid metabolic process" ,"carbohydrate metabolic process" ,"reproduction"},
												new String[]{"Core promoter" ,
																														 "Highly expressed" ,"Down-regulated" ,"Up-regulated" ,
																														 "Core promoter & Down-regulated" ,"Core promoter & Up-regulated"
		},bgSet,"zf/zfAnnotPerc.GO.txt");
		generatePercentages(sm,paths.getDB("ZFIN Expression"),new String[]{"central nervous system" ,"proliferative region" ,"peripheral olfactory organ" ,"eye" ,
																											"retina" ,"pancreas" ,"liver" ,"muscle" ,"heart" ,"kidney" ,"intestine" ,
																											"ovary" ,"testis" ,"blood" ,"whole organism"},
												new String[]{"Core promoter" ,
																														 "Highly expressed" ,"Down-regulated" ,"Up-regulated" ,
																														 "Core promoter & Down-regulated" ,"Core promoter & Up-regulated"
		},bgSet,"zf/zfAnnotPerc.Exp.txt");
		// Our sets join the annotation manager only after the percentage tables, and the gene
		// restriction below also applies to them.
		paths.addDB(ourDB,true);
		paths.restrictToGenes(nonredundantENSTs);
		for (Module m : sm.getModules()) computeFDREnrichments(paths,m,bgSet,0,0.05f,3);
		// Symbols come from the tab-separated mapping file, key in column 1 and value in column 3.
		im.obtainSymbols(TranslationUtilities.loadMapping(getRoot()+"annotation/dre/ens60.enst2ensg.txt","\t", 1, 3));
		sm.computeEnrichments(paths,bgSet);
		smTissues.computeEnrichments(paths,bgSet);

		SubsetAnalyzer applic = new SubsetAnalyzer(new ModuleSet[]{sm},im,null,zf,domain,paths,null,null,bgSet);
		applic.startViewer();
	}

	public void reportOverlap(String name1, String name2, PeakCollection peaks1, PeakCollection peaks2, PeakCollection.PeakOverlapType overType) {
		peaks1.computeOverlap(peaks2,0.1f,overType);
	}

	public void reportGeneStats(String name, PeakCollection peaks,LocatedGeneDb geneDB, GeneDivisions div, boolean weighted, boolean allowPromoter, boolean excludeFirstExon) {
		double[] geneStats = peaks.evaluateAgainstGeneDB(geneDB,div,weighted,allowPromoter,excludeFirstExon);
		// The fifth printed value is the remainder, 100 minus the first five stats, and it comes
		// before stats[4] in the output.
		System.out.println(name+"\t"+peaks.getPeakCount()+"\t"+String.format("%1.2f", geneStats[0])+"%\t"+
				String.format("%1.2f", geneStats[1])+"%\t"+String.format("%1.2f", geneStats[2])+"%\t"+
				String.format("%1.2f", geneStats[3])+"%\t"+
				String.format("%1.2f", (100-geneStats[0]-geneStats[1]-geneStats[2]-geneStats[3]-geneStats[4]))+"%\t"+
				String.format("%1.2f", geneStats[4])+"%\t"+String.format("%1.2f", geneStats[5])+"%\t"+
				String.format("%1.2f", geneStats[6])+"%");
	}

	public void reportGeneStats(String name, PeakCollection peaks,LocatedGeneDb geneDB, boolean weighted, boolean allowPromoter, boolean excludeFirstExon) {
		// Same report with an empty GeneDivisions instead of a caller-supplied one.
		double[] geneStats = peaks.evaluateAgainstGeneDB(geneDB,new GeneDivisions(),weighted,allowPromoter,excludeFirstExon);
		System.out.println(name+"\t"+peaks.getPeakCount()+"\t"+String.format("%1.2f", geneStats[0])+"%\t"+
				String.format("%1.2f", geneStats[1])+"%\t"+String.format("%1.2f", geneStats[2])+"%\t"+
				String.format("%1.2f", geneStats[3])+"%\t"+
				String.format("%1.2f", (100-geneStats[0]-geneStats[1]-geneStats[2]-geneStats[3]-geneStats[4]))+"%\t"+
				String.format("%1.2f", geneStats[4])+"%\t"+String.format("%1.2f", geneStats[5])+"%\t"+String.format("%1.2f", geneStats[6])+"%");
	}

	public void writePeakSets(GeneDivisions divs) {
	}

	public void generatePercentages(ModuleSet sm,AnnotationDB db, String[] usedAnnotations, String[] modulesUsed, Set<String> bgSet, String filename) throws IOException {
		// When the DB reports which genes it covers, the background is narrowed to those genes so
		// unannotated genes do not dilute the counts; null keeps the full background.
		Set<String> trueBG = bgSet;
		if (db.getDBRelevantGenes() != null) {
			trueBG = CollectionUtil.getOverlap(bgSet,db.getDBRelevantGenes());
		}
		BufferedWriter bw = OutputUtilities.openOutput(filename);
		// Matrix rows are module names and columns are annotation names, in the order given.
		ArrayList<String> moduleList = new ArrayList<String>(Arrays.asList(modulesUsed));
		ArrayList<String> annotList = new ArrayList<String>(Arrays.asList(usedAnnotations));
		NonSymmetricSimilarityMatrix<String,String> simMat = new NonSymmetricSimilarityMatrix<String, String>(moduleList,annotList);
		for (String mName : modulesUsed) {
			Module m = (Module)sm.getSubset(mName);
			// Unknown module names are reported and skipped, leaving their matrix row unset.
			if (m == null) {
				System.err.println("Unable to find module "+mName);
				continue;
			}
			float totlFrac = 0;
			for (String annot : usedAnnotations) {
				// Annotations absent from this DB are reported and skipped for every module.
				if (!db.getAnnotationNames().contains(annot)) {
					System.err.println("Can't find annotation "+annot);
					continue;
				}
				Set<String> set1 = CollectionUtil.getOverlap(trueBG, db.getAnnotationSet(annot).getGeneIds());
				Set<String> set2 = CollectionUtil.getOverlap(trueBG, m.getNodeIdentifiers());
				Set<String> overlap = CollectionUtil.getOverlap(set1, set2);

				// Float division, so a module with no background genes gives NaN instead of
				// throwing.
				float frac = (float)(overlap.size())/set2.size();
				totlFrac += frac;
				double p = TailProbs.probHyperGeometric(trueBG.size(), set1.size(), set2.size(), overlap.size());
				// Expected overlap under random draw is |annotation| x |module| / |background|;
				// 500 x 200 / 20,000 = 5, so an overlap of 15 gives enrichment 3 and a log2 score
				// of about 1.58.
				float exp = ((float)set1.size()*set2.size())/trueBG.size();
				float enrich = overlap.size()/exp;
				// Zero enrichment is skipped because log2(0) is negative infinity; those cells
				// stay unset.
				if (enrich != 0) simMat.setSimilarity(mName,annot,(float)(Math.log(enrich)/Math.log(2.0)));

				bw.write(m.getTitle()+"\t"+set2.size()+"\t"+annot+"\t"+frac+"\t"+overlap.size()+"\t"+exp+"\t"+p+"\t"+enrich+"\n");
			}
		}
		// The per-pair text file is closed before the matrix is written to its own file and shown
		// in the viewer.
		bw.close();
		simMat.writeTabDelimited(filename+".simMat.txt");
		NonSymmetricSimilarityMatrixDataViewer nssmdv = new NonSymmetricSimilarityMatrixDataViewer(null);
		nssmdv.adjustToMatrix(filename, simMat);
		nssmdv.setVisible(true);

	}

}
