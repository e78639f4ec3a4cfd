package scripts.mirna;
import edu.mitetix.compbio.annot.OntologyDAG;
import edu.mitetix.compbio.genedb.GeneDB;
import edu.mitetix.compbio.genedb.IdentifierType;
import edu.mitetix.compbio.genedb.StandardIdentifierConversions;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.mirna.MiRNATargetDB;
import edu.mitetix.compbio.interaction.mirna.MiRNATargetEnrichment;
import edu.mitetix.compbio.interaction.mirna.MiRNATargetEnrichmentResult;
import edu.mitetix.compbio.math.HelperFuncs;
import edu.mitetix.compbio.pathway.AnnotationDB;
import edu.mitetix.compbio.pathway.AnnotationDBManager;
import edu.mitetix.compbio.pathway.AnnotationSet;
import edu.mitetix.compbio.pathway.DefaultAnnotationDBLoader;
import edu.mitetix.compbio.pathway.SimpleAnnotationDB;
import edu.mitetix.compbio.pathway.SimpleAnnotationSet;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import scripts.ScriptBase;

// Enrichment of miRNA targets within annotated gene sets: loads an annotation database,
// runs the enrichment analysis and writes the results, and scores target sets against
// miRNA sets by a log-likelihood comparison.
public class MiRNAFunctionByTargets extends ScriptBase{

	/**
	 * operate overwrites these thresholds for several databases, so a later call on the same
	 * instance starts from the changed values.
	 */
	public int minTermSize = 10;
	public int maxTermSize = 2000;
	public float maxTermFrac = 0.5f;
	public float hyperThres = 0.0f;

	public enum AnnotationDatabase {
		KEGG, GOBP, GOSLIM, HISTONE,
		TF, CELL_CYCLE, SCM_CLUSTER, SCD_CLUSTER, TISSUE_CLUSTER,
		TEL_SETS, EIF2B_SETS, MIRBENCH, TISSUES,
		PPM1A, NF1, FLY_SETS, WORM_SETS, PINK1_CLICK, PINK1_TTEST_001, PINK1_TTEST_005, EAR_SETS
	};

	public enum Mode {
		SINGLE, GENOMIC_CLUSTER
	};

	public void operate(Species species, int randIters, AnnotationDatabase annot, Mode mode, MiRNATargetEnrichment.EnrichmentDirection dir, MiRNAUtilities.PredictionType predType, int numberOfWeightGroups, float weightSpan) throws IOException{
		GeneDB domain = getDomain(species);
		MiRNATargetDB predDB = getPredictions(species, domain, predType);

		//Filter out redundant targets
		AbstractList<String> filtered = OutputUtilities.readIds("targetscan5_redundant."+species.getTaxaID()+".txt");
		System.out.println("Filtered out "+filtered.size()+" redundant targets");
		// Redundant targets are dropped before anything else, so mode grouping, term restriction
		// and all counts use the reduced target set.
		predDB.retainTargets(CollectionUtil.getSubtraction(predDB.getTargets(),filtered));


		AnnotationDB db = null;
		AnnotationDBManager paths = null;
		float minTargetSetFracOverlap = 0.10f;
		float minTargetsPerMiRNA = 1.0f;
		Map<String, Collection<String>> interests = new HashMap<String, Collection<String>>();
		switch (mode){
		case SINGLE:
			for (String mir: predDB.getMiRNAs()){
				// Each miRNA forms its own one-member set. Here the per-miRNA target minimum is
				// raised to 3.
				if (predDB.getTargets(mir).size()<5) continue; //excluding miRNAs with fewer than 5 targets
				interests.put(mir, Collections.singleton(mir));
			}
			minTargetsPerMiRNA = 3.0f;
			break;
		case GENOMIC_CLUSTER:
			buildPolyGroups(predDB, interests);
			break;
		}

		boolean filterSimilar = false;
		Map<String, Collection<String>> sets = new HashMap<String, Collection<String>>();
		switch (annot){
		case KEGG:
			paths = new DefaultAnnotationDBLoader(getRoot()).loadDefault(species, predDB.getTargets(), domain);
			db = paths.getDB("KEGG Pathways");
			// Only listed disease pathways that exist in the database are removed; unknown ids are
			// ignored.
			Set<String> keggDisease = new HashSet<String>(OutputUtilities.readIds("mirfunc/kegg.disease_pathways.txt")); //excluding the disease pathways
			Set<AnnotationSet> keggToRemove = new HashSet<AnnotationSet>();
			for (String kd: keggDisease){
				if (db.getAnnotationSet(kd)!=null) keggToRemove.add(db.getAnnotationSet(kd));
			}
			db.removeAnnotations(keggToRemove);
			minTargetSetFracOverlap = 0.0f;
			filterSimilar = true;
			break;
		case GOBP:
			paths = new DefaultAnnotationDBLoader(getRoot()).loadDefault(species, predDB.getTargets(), domain);
			db = paths.getDB(0);
			minTargetSetFracOverlap = 0.0f;
			filterSimilar = true;
			break;
		case GOSLIM:
			DefaultAnnotationDBLoader dadbl = new DefaultAnnotationDBLoader(getRoot());
			paths = dadbl.loadDefault(species, predDB.getTargets(), domain);
			db = paths.getDB(0);
			OntologyDAG goslim = dadbl.loadGOSlim("biological_process");
			Set<AnnotationSet> toremove = new HashSet<AnnotationSet>();
			for (AnnotationSet as: db.getAnnotationSets()){
				if (as.getTitle().equals("cell death")){
					int i = 1;
				}
				// Only terms whose accession appears in the GO slim biological_process DAG are
				// kept.
				if (!goslim.containsTerm(as.getAccession())){
					toremove.add(as);
				}
			}
			db.removeAnnotations(toremove);
			System.out.println("GO slim contains "+db.sizeAnnotations());
			minTargetSetFracOverlap = 0.0f;
			maxTermSize = 2000;
			maxTermFrac = 2.0f;
			break;
		case HISTONE:
			paths = new DefaultAnnotationDBLoader(getRoot()).loadDefault(species, predDB.getTargets(), domain);
			db = paths.getDB("Histone annots");
			toremove = new HashSet<AnnotationSet>();
			for (AnnotationSet as: db.getAnnotationSets()){
				String title = as.getTitle();
				// A histone set is kept only if its title names one of the three sources and does
				// not contain "inverse".
				if (title.indexOf("inverse")>-1 || 
						(title.indexOf("Guenther07")==-1 && title.indexOf("Crey")==-1 && title.indexOf("Mouse chip-seq")==-1)){
					toremove.add(as);
					System.out.println("Filtering out "+as.getTitle());
				}
			}
			db.removeAnnotations(toremove);
			minTargetSetFracOverlap = 0.05f;
			maxTermSize = 100000;
			maxTermFrac = 2.0f;
			break;
		case TF:
			paths = new DefaultAnnotationDBLoader(getRoot()).loadDefault(species, predDB.getTargets(), domain);
			db = paths.getDB("TF targets");
			minTargetSetFracOverlap = 0.0f;
			filterSimilar = true;
			break;
		case CELL_CYCLE:
			paths = new DefaultAnnotationDBLoader(getRoot()).loadDefault(species, predDB.getTargets(), domain);
			db = paths.getDB("Bar Joseph '08 cell cycle");
			break;
		case SCM_CLUSTER:
			db = SimpleAnnotationDB.loadAnnotationDB("mirfunc/scm.reduced.k10.txt", "SCM k=10", 1, 2, null);
			break;
		case SCD_CLUSTER:
			db = SimpleAnnotationDB.loadAnnotationDB("mirfunc/scd.click.txt", "SCD Click", 1, 2, null);
			break;
		case TISSUE_CLUSTER:
			db = SimpleAnnotationDB.loadAnnotationDB("mirfunc/tissues.click.txt", "SCD Click", 1, 2, domain);
			maxTermSize = 100000;
			maxTermFrac = 2.0f;
			break;
		case TEL_SETS:
			ModuleSet probeSets = new ModuleSet("-");
			InteractionMap im = new InteractionMap("-");
			probeSets.readClick("tel_sets.txt", im);
			Map<String,String> mapPlus = StandardIdentifierConversions.getConversion(species, IdentifierType.AFFYMETRIX_HG_U133_V2, IdentifierType.ENTREZ_GENE);
			db = new SimpleAnnotationDB("TEL");
			for (Module m: probeSets.getModules()){
				((SimpleAnnotationDB)db).addAnnotationSet(new SimpleAnnotationSet(m.getTitle(), m.getTitle(), TranslationUtilities.translate(m.getGeneIds(), mapPlus)));
			}
			maxTermSize = 100000;
			maxTermFrac = 2.0f;
			minTargetSetFracOverlap = 0.0f;
			break;
		case EIF2B_SETS:
			db = SimpleAnnotationDB.loadAnnotationDB("../someuser/docs/partner/eIF2B.txt", "eIF2B", 1, 2, null);
			maxTermSize = 100000;
			maxTermFrac = 2.0f;
			minTargetSetFracOverlap = 0.0f;
			break;
		case MIRBENCH:
			db = new SimpleAnnotationDB("MirBench");
			AbstractList<String> fileNames = OutputUtilities.readIds("mirfunc/mirbench.list.txt");
			Map<String, String> ens2gene = StandardIdentifierConversions.getConversion(TaxonomyUniverse.getHuman(), IdentifierType.ENSEMBL_GENE, IdentifierType.ENTREZ_GENE);
			for (String filename: fileNames){
				AbstractList<String> ensIds = OutputUtilities.readIds("mirfunc/mirbench/"+filename);
				Collection<String> geneIds = TranslationUtilities.translate(ensIds, ens2gene);
				((SimpleAnnotationDB)db).addAnnotationSet(new SimpleAnnotationSet(filename, filename, new HashSet<String>(geneIds)));
				System.out.println(filename+": "+geneIds.size()+" EntezGenes!");
			}
			filterSimilar = true;
			break;
		case TISSUES:
			db = new SimpleAnnotationDB("Tissues");
			fileNames = OutputUtilities.readIds("mirfunc/tissues.list.txt");
			for (String filename: fileNames){
				AbstractList<String> geneIds = OutputUtilities.readIds("mirfunc/tissues/"+filename);
				((SimpleAnnotationDB)db).addAnnotationSet(new SimpleAnnotationSet(filename, filename, new HashSet<String>(geneIds)));
				System.out.println(filename+": "+geneIds.size()+" EntezGenes!");
			}
			break;
		case PPM1A:
		case NF1:
			im = readInteractionMap("hsaIM_050608.bin"); 
			Interactor n = null;
			switch (annot){
			case PPM1A:
				db = new SimpleAnnotationDB("PPM1A");
				n = im.getInteractor("5494");
				break;
			case NF1:
				db = new SimpleAnnotationDB("NF1");
				n = im.getInteractor("4763");
				break;
			}
			Set<String> direct = new HashSet<String>(im.getAdjacentIdentifiers(n));
			Set<String> second = new HashSet<String>();
			Set<String> dist2paths2 = new HashSet<String>(); 
			for (Interactor nei: im.getAdjacentNodes(n)){
				Set<String> neiNeis = im.getAdjacentIdentifiers(nei);
				for (String neinei: neiNeis){
					// A gene counts as reached by two paths only when a second neighbor also
					// reaches it. The check must run before addAll, or every gene would match
					// itself.
					if (second.contains(neinei)) dist2paths2.add(neinei); 
				}
				second.addAll(neiNeis);
			}
			second.addAll(direct);
			dist2paths2.addAll(direct);
			// The query node neighbors each of its neighbors, so it lands in all three sets and is
			// removed afterwards.
			direct.remove(n.getIdentifier()); //Remove node from the sets
			second.remove(n.getIdentifier());
			dist2paths2.remove(n.getIdentifier());
			((SimpleAnnotationDB)db).addAnnotationSet(new SimpleAnnotationSet("Direct neighbors", "Direct neighbors", direct));
			((SimpleAnnotationDB)db).addAnnotationSet(new SimpleAnnotationSet("Direct+Distance 2 neighbors", "Direct+Distance 2 neighbors", second));
			((SimpleAnnotationDB)db).addAnnotationSet(new SimpleAnnotationSet("Direct+Distance 2 neighbors by 2 paths", "Direct+Distance 2 neighbors by 2 paths", dist2paths2));
			maxTermSize = 100000;
			maxTermFrac = 2.0f;
			minTargetSetFracOverlap = 0.0f;
			break;
		case FLY_SETS:
			db = SimpleAnnotationDB.loadAnnotationDB("flyBaseGeneSets.txt", "Collab", 1, 2, null);
			minTermSize = 2;
			break;
		case WORM_SETS:
			db = SimpleAnnotationDB.loadAnnotationDB("wormBaseGeneSets.txt", "Collab", 1, 2, null);
			minTermSize = 2;
			break;
		case PINK1_CLICK:
			db = SimpleAnnotationDB.loadAnnotationDB(getRoot()+"expression/mmu/miRNA/Brain/20090924_mRNA.supervised.txt", "PINK1 click", 1, 2, null);
			break;
		case PINK1_TTEST_001:
			db = SimpleAnnotationDB.loadAnnotationDB(getRoot()+"expression/mmu/miRNA/Brain/mRNA.tta.0.01.txt", "PINK1 t-test 0.01", 1, 2, null);
			break;
		case PINK1_TTEST_005:
			db = SimpleAnnotationDB.loadAnnotationDB(getRoot()+"expression/mmu/miRNA/Brain/mRNA.tta.0.05.txt", "PINK1 t-test 0.05", 1, 2, null);
			break;
		case EAR_SETS:
			db = SimpleAnnotationDB.loadAnnotationDB("CollabEars/combined_sets.txt", "CollabEars", 1, 2, null);
			maxTermSize = 100000;
			maxTermFrac = 2.0f;
			minTargetSetFracOverlap = 0.0f;
			minTargetsPerMiRNA = 2.0f;
			break;
		}
		// The database is restricted to targets first; the targets are then trimmed to the
		// database's relevant genes, so terms and target universe agree.
		db.restrictToGenes(predDB.getTargets());
		if (db.getDBRelevantGenes()!=null)
			System.out.println("Filtered out "+predDB.retainTargets(db.getDBRelevantGenes())+" unannotated genes");
		System.out.println("Will work with "+predDB.sizeTargets()+" genes");

		if (filterSimilar){
			System.out.println("Filterig small terms...");
			filterSimilarTerms(db, minTermSize);
		}

		BufferedWriter bwTERMs = OutputUtilities.openOutput("mirfunc/terms."+annot+"."+species.getTaxaID()+".txt");
		Map<String, float[]> characs = computeLengthsAndGCContent(species, domain, predType);
		for (AnnotationSet as: db.getAnnotationSets()){
			int termSize = as.size();
			if (termSize < minTermSize) continue;
			// The upper bound is the smaller of maxTermSize and a fraction of the target count.
			// With 8000 targets and fraction 0.5 it is min(2000, 4000) = 2000. A fraction of 2.0
			// puts the second bound at twice the target count, so maxTermSize decides.
			if (termSize >= Math.min(maxTermSize, maxTermFrac*predDB.sizeTargets())) continue;
			float sumLength = 0;
			float sumLength2 = 0;
			for (String gene: as.getGenes()){
				// Every gene of a kept term must have an entry in characs. Index 0 is what is
				// summed as the length.
				sumLength += characs.get(gene)[0];
				sumLength2 += characs.get(gene)[0]*characs.get(gene)[0];
			}
			float avLength2 = sumLength2/as.size();
			float avLength1 = sumLength/as.size();
			// This is the population deviation via E[x^2] - E[x]^2. For example, lengths 2 and 4
			// give 10 - 9 = 1, so stDev is 1. Averages run over all term genes, while the written
			// count is only the overlap with targets.
			double stDev = Math.sqrt(avLength2 - avLength1*avLength1);
			bwTERMs.write(as.getTitle()+"\t"+CollectionUtil.sizeOverlap(predDB.getTargets(), as.getGeneIds())+"\t"+avLength1+"\t"+stDev+"\n");
			// Sets are keyed by title, so two terms with the same title keep only the later one.
			sets.put(as.getTitle(), CollectionUtil.getOverlap(predDB.getTargets(), as.getGeneIds()));
		}
		bwTERMs.close();
		Map<String, Map<String, Double>> llrs = computeLLRScores(characs, species, domain, predDB, interests, sets, 3, minTargetsPerMiRNA, minTargetSetFracOverlap, dir);
		// Timing covers only the enrichment run, not the score computation above.
		long initTime = Calendar.getInstance().getTimeInMillis();

		// The flag is true only for NCBI taxonomy 9606 (human) and 10090 (mouse).
		MiRNATargetEnrichment mte = new MiRNATargetEnrichment(predDB, interests, sets, randIters, predDB.getTargets(), domain, minTargetsPerMiRNA, minTargetSetFracOverlap, (species.getTaxaID()==9606 || species.getTaxaID()==10090), dir);
		mte.setContextScoreParameters(numberOfWeightGroups, weightSpan);
		mte.setHyperScoreThres(hyperThres);
		mte.operate();

		long endTime = Calendar.getInstance().getTimeInMillis();
		System.out.println("Execution took "+((endTime-initTime)/1000.0f)+" seconds");
		AbstractList<MiRNATargetEnrichmentResult> results = mte.getResults();

		// Both FDR lists are read by result index k, so they must follow the order of getResults.
		AbstractList<Boolean> randFDR = mte.computeFDRPassing(MiRNATargetEnrichment.EnrichmentType.RANDOMIZED, 0.10f, minTargetSetFracOverlap);
		AbstractList<Boolean> hyperFDR = mte.computeFDRPassing(MiRNATargetEnrichment.EnrichmentType.HYPERGEOMETRIC, 0.10f, minTargetSetFracOverlap);
		// The file name encodes every run parameter, so runs overwrite each other only when all of
		// them match.
		BufferedWriter bw = OutputUtilities.openOutput("mirfunc/sorted."+annot+"."+mode+"."+dir+"."+species.getTaxaID()+"."+numberOfWeightGroups+"_"+weightSpan+"."+hyperThres+".txt");
		bw.write(
				"miRNA" +
				"\t"+"Total targets"+
				"\t"+"Target set"+
				"\t"+"Target set size"+
				"\t"+"Symbols"+
				"\t"+"Targeted targets"+
				"\t"+"Actual count"+
				"\t"+"Expected"+
				"\t"+"p-value"+
				"\t"+"z-score"+
				"\t"+"Enrichment"+
				"\t"+"Hypergeometric"+
				"\t"+"Binned"+
				"\t"+"FAME FDR"+
				"\t"+"Hyper. FDR"+
				"\n");
		for (int k=0;k<results.size();k++){
			MiRNATargetEnrichmentResult res = results.get(k);
			String mir = res.getMiRNASet();
			bw.write(
					mir+
					"\t"+res.getTotalTargets()+
					"\t"+res.getTargetSet()+
					"\t"+res.getTargetSetSize()+
					"\t"+res.getTargetSymbols()+
					"\t"+res.getTotalTargetedTargets()+
					"\t"+res.getActualCount()+
					"\t"+res.getExpected()+
					"\t"+res.getPvalue()+
					"\t"+res.getZscore()+
					"\t"+res.getEnrichment()+
					"\t"+res.getHyperP()+
					"\t"+llrs.get(mir).get(res.getTargetSet())+
					"\t"+(randFDR.get(k)?"FDR<0.1":"-")+
					"\t"+(hyperFDR.get(k)?"FDR<0.1":"-")+
					"\n");

		}
		bw.close();
		System.out.println("Done!");

	}

	public Map<String, Map<String, Double>> computeLLRScores(Map<String, float[]> characs, Species species, GeneDB domain, MiRNATargetDB mirDB, Map<String, Collection<String>> mirSets, Map<String, Collection<String>> targetSets, int bins, float minTargetsPerMiRNA, float minTargetSetFracOverlap, MiRNATargetEnrichment.EnrichmentDirection dir) throws IOException{
		// The gene universe N for the scores is every gene with length/GC data, not only predicted
		// targets.
		AbstractList<String> allGenes = new ArrayList<String>();
		for (String gene: characs.keySet()){
			allGenes.add(gene);
		}

		System.out.println("Computing LLR scores...");
		Map<String, Map<String, Double>> outMap = new HashMap<String, Map<String, Double>>();
		int count =0;
		for (String mirSet: mirSets.keySet()){
			outMap.put(mirSet, new HashMap<String, Double>());
			Collection<String> mirs = mirSets.get(mirSet);
			Set<String> mirTargets = new HashSet<String>();
			// A miRNA set's targets are the union over its members, so a gene hit by several
			// members counts once.
			for (String mir: mirs){
				mirTargets.addAll(mirDB.getTargets(mir));
			}
			for (String targetSet: targetSets.keySet()){
				Collection<String> targets = targetSets.get(targetSet);
				Set<String> targetedTargets = CollectionUtil.getOverlap(targets, mirTargets);
				// These cut-offs apply only to OVER_REPRESENTED; other directions score every
				// pair. For example, with 3 targets per miRNA and a set of 2 miRNAs, at least 6
				// targeted targets are needed. With a 0.10 overlap fraction and a 50-gene target
				// set, at least 5 are needed. Skipped pairs get no entry in the inner map.
				if (dir.equals(MiRNATargetEnrichment.EnrichmentDirection.OVER_REPRESENTED) && targetedTargets.size() < minTargetsPerMiRNA * mirs.size() || 
						dir.equals(MiRNATargetEnrichment.EnrichmentDirection.OVER_REPRESENTED) && targetedTargets.size() < minTargetSetFracOverlap * targets.size())
					continue;

					// Log marginal likelihood of two independent yes/no memberships, each with a
					// uniform prior. gammln(n+1) is log n!, so each factor is n!(N-n)!/(N+1)! for
					// N genes.
					double llindep = HelperFuncs.gammln(targets.size()+1) + HelperFuncs.gammln(allGenes.size()-targets.size()+1) +
					HelperFuncs.gammln(allGenes.size()-mirTargets.size()+1)+HelperFuncs.gammln(mirTargets.size()+1)-
					2*HelperFuncs.gammln(allGenes.size()+2);

					// Log marginal likelihood of the full 2x2 table under a uniform Dirichlet
					// prior over its four cells: 3! times the product of the cell factorials over
					// (N+3)!. The fourth cell counts genes in neither set. It stays non-negative
					// only if the target set and the miRNA targets are both subsets of the characs
					// keys.
					double lldep = HelperFuncs.gammln(4.) + HelperFuncs.gammln(targetedTargets.size()+1) + 
					HelperFuncs.gammln(targets.size()-targetedTargets.size()+1) +
					HelperFuncs.gammln(mirTargets.size()-targetedTargets.size()+1) +
					HelperFuncs.gammln(allGenes.size()-mirTargets.size()-targets.size()+targetedTargets.size()+1)-HelperFuncs.gammln(allGenes.size()+4);

					double c = Double.NaN;
					//To avoid numeric underflow/overflow - shift by the larger log-likelihood
					if (Math.abs(llindep)>Math.abs(lldep)){
						c = llindep; 
					}else c = lldep;
					double lsum = Math.log(Math.exp(llindep-c)+Math.exp(lldep-c))+c;
					// The result is the posterior probability of independence with equal prior
					// weight on both models, since 1 - exp(lldep-lsum) equals exp(llindep-lsum).
					// Values near 0 favour an association between the target set and the miRNA
					// targets.
					double p = 1.0 - Math.exp(lldep-lsum);
					outMap.get(mirSet).put(targetSet, p);
			}
			count++;
		}

		return outMap;
	}

}
