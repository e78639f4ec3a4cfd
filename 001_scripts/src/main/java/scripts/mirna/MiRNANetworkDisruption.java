/*
 * Scores how well function-ranking methods recover known biological process categories from gene
 * sets, using a protein interaction network and an ontology of categories. Each entry method loads
 * a species, its gene database, an interaction map and annotation databases into shared fields. It
 * then trims categories by size, drops transcription-related ones and builds a parent-to-child
 * network of ontology terms. Transcription factor or miRNA target sets then go to evaluateSet,
 * which runs every ranker, writes each top category, and measures both the rank of the first known
 * category and the ontology distance from the top hit to the nearest known one. Other modes sample
 * random gene sets to tabulate null score means and deviations per category and size, export data,
 * or open a viewer; main picks the mode from its first argument.
 */
package scripts.mirna;

import edu.mitetix.compbio.annot.OntologyDAG;
import edu.mitetix.compbio.annot.OntologyTerm;
import edu.mitetix.compbio.genedb.GeneDB;
import edu.mitetix.compbio.genedb.NCBIGeneDB;
import edu.mitetix.compbio.graph.GraphUtilities;
import edu.mitetix.compbio.interaction.Interaction;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.InteractionSource;
import edu.mitetix.compbio.interaction.InteractionType;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.algo.InteractionMapRewirer;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.functionprediction.AbstractNetworkDisruptionFunctionRanker;
import edu.mitetix.compbio.interaction.functionprediction.AbstractNetworkDistanceFunctionRanker;
import edu.mitetix.compbio.interaction.functionprediction.FunctionRanker;
import edu.mitetix.compbio.interaction.functionprediction.NetWeightedDistruptionFunctionRanker;
import edu.mitetix.compbio.interaction.functionprediction.NetZScoreDistanceFunctionRanker;
import edu.mitetix.compbio.interaction.functionprediction.NetZScoreDistruptionFunctionRanker;
import edu.mitetix.compbio.interaction.functionprediction.NetworkDistanceFunctionRanker;
import edu.mitetix.compbio.interaction.functionprediction.NetworkDistruptionFunctionRanker;
import edu.mitetix.compbio.interaction.functionprediction.PrimaryEnrichmentFunctionRanker;
import edu.mitetix.compbio.interaction.functionprediction.SecondLayerEnrichmentFunctionRanker;
import edu.mitetix.compbio.interaction.functionprediction.WeightedSecondLayerEnrichmentFunctionRanker;
import edu.mitetix.compbio.interaction.mirna.MiRNATargetDB;
import edu.mitetix.compbio.interaction.parsers.SIFParser;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.med.graph.Node;
import edu.mitetix.compbio.pathway.AnnotationDB;
import edu.mitetix.compbio.pathway.AnnotationDBManager;
import edu.mitetix.compbio.pathway.AnnotationSet;
import edu.mitetix.compbio.pathway.SimpleAnnotationDB;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.ProgressManager;
import edu.mitetix.compbio.util.RandomSampler;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import scripts.ScriptBase;
import scripts.SysbioSystem;

/**
 * The fields below are filled by whichever entry method runs, and helpers such as readYeastSTRING,
 * filterTranscriptionAnnotations and the random-score loops read them, so each entry method must
 * load them before calling those helpers.
 */
public class MiRNANetworkDisruption extends ScriptBase {

	/**
	 * Set by each entry method before any analysis; the viewer constructors read it.
	 */
	Species species = null;
	/**
	 * Gene database used to resolve names to identifiers; readYeastSTRING needs it for symbol
	 * lookup, so it must be loaded first.
	 */
	GeneDB domain = null;
	/**
	 * The main interaction network; rankers built in the entry methods and the random-score loops
	 * read it, and analyzeEnrichmentWithPermutations starts its rewiring from it.
	 */
	InteractionMap im = null;
	/**
	 * Annotation databases: index 0 is the category set in most modes, the yeast viewer uses index
	 * 1, and the chip-on-chip target sets are fetched by name.
	 */
	AnnotationDBManager paths = null;
	/**
	 * Titles removed by filterTranscriptionAnnotations; null until that method runs, then passed
	 * to removeInteractorsByIds on the ontology network.
	 */
	Set<String> transcriptionCats = null;
	
	/**
	 * Decides only whether writeHeader and the enrichment branches of evaluateSet add the two
	 * random-comparison columns; method parameters with the same name shadow it and leave it
	 * unchanged.
	 */
	int randIters = 0;
	
	/**
	 * Output root prefixed to every file this class writes.
	 */
	String base = SysbioSystem.getBase();
	
	/**
	 * Settings handed to NetworkDistanceFunctionRanker in analyzeRandomDistances, and logged by
	 * prepareScoresForYeast so its output records which settings produced it.
	 */
	float fractionTargets = 0.1f;
	float fractionAnnotation = 0.1f;
	float power = 3.0f;
	
	
	/**
	 * Removes every category whose title contains "transcription", plus every ancestor category
	 * found through the ontology _bpont, and records all removed titles in transcriptionCats.
	 * Ancestors are matched to categories by exact title, and ancestors with no category are
	 * skipped. Example: a matching term with two ancestors that are also categories yields three
	 * removed titles.
	 */
	public void filterTranscriptionAnnotations(AnnotationDB annot) {
		// Removal waits until the end so the category collection is not changed while it is being
		// iterated.
		Set<AnnotationSet> toremove = new HashSet<AnnotationSet>();
		// Reset on each call, so only the latest database's removals are kept.
		transcriptionCats = new HashSet<String>();		
		for (AnnotationSet as : annot.getAnnotationSets()) {
			if (as.getTitle().indexOf("transcription")!=-1) {
				System.out.println(as.getTitle());
				
				transcriptionCats.add(as.getTitle());
				toremove.add(as);	
				
				// Scans every ontology term for one named like the category, so the cost is
				// matching categories times ontology terms.
				for (OntologyTerm term : _bpont.getTerms()) {
					if (term.getName().equals(as.getTitle())) {
						for (OntologyTerm parent : _bpont.getAncestors(term)) {
							AnnotationSet set = annot.getAnnotationSet(parent.getName());
							if (set!=null) {
								toremove.add(set);									
								transcriptionCats.add(set.getTitle());
							}
						}
					}
				}					
			}
		}
		System.out.println(transcriptionCats.size() + " annotations related to transcription!");
		annot.removeAnnotations(toremove);
		
		
		
	}

	
	/**
	 * Writes two header rows: the first puts each ranker's name over its block, the second names
	 * each column. A block has eight columns, or ten when randIters is above zero. Worked: the
	 * name row starts with three tabs, and each ranker adds a tab, its name and seven tabs, so the
	 * first name sits in column five above "First category" and the next one eight columns later.
	 */
	private void writeHeader(BufferedWriter bw, FunctionRanker[] rankers)
			throws IOException {
		String header1 = "Category\tTF\tORF\tTargets";
		String header2 = "\t\t\t";
		for (int k=0;k<rankers.length;k++) {
			header1+="\tFirst category\tSize\tFirst score\tOverlap";
			if (randIters > 0) header1+="\tRand p\tRand exp"; 
			header1+="\tTop correct\tCorrect cat\tClosest to top\tClosestcat";
			header2+="\t" + rankers[k].getName() + "\t\t\t\t\t\t\t";
			if (randIters > 0) header2+="\t\t";
		}
		
		// The ranker-name row goes first, above the column names.
		bw.write(header2 + "\n");
		bw.write(header1 + "\n");
	}


	public void prepareScoresForHuman(int sizes, int step, int randIters) throws IOException {
		throw new Error("Unresolved compilation problem: \n\tThe method initTargetSets(Map<String,Set<String>>, Map<String,String>, GeneDB, null) is undefined for the type AnalyzeSecondaryTargets\n");
	}
	
	
	
	/**
	 * Reads a tab-separated yeast interaction file whose third column is an integer score, keeping
	 * pairs whose score divided by 1000 is at least cutoff. Each kept edge gets that confidence
	 * and a weight of -ln(1 - confidence) in the caller's map. Worked: score 900 gives confidence
	 * 0.9 and weight about 2.303; with cutoff 0.5 a score of 500 is kept and 499 dropped; a score
	 * of 1000 gives weight positive infinity.
	 */
	public InteractionMap readYeastSTRING(float cutoff, HashMap<Interaction, Double> weights) throws IOException {		
		InteractionMap im = new InteractionMap("STRING");
		
		BufferedReader br = OutputUtilities.openInput(getRoot() + "interactions/sce/Confidence/sce_STRING.txt",OutputUtilities.CompressionType.UNCOMPRESSED);
		
		// One source object is attached to every edge.
		InteractionSource source = new InteractionSource("-", "-", InteractionType.PROTEIN_PROTEIN, "-", "-", "-", "-");
		
		// the first line is a header
		String line = br.readLine();
		while (true) {
			line = br.readLine();
			if (line==null) break;
			String[] toks = line.split("\t");			
			// A missing or non-integer third column throws here.
			float conf = Integer.parseInt(toks[2])/1000.0f;
			if (conf<cutoff) continue;
			Interaction e = im.addInteractionSource(toks[0], toks[1], source, false, "-");
			e.setConfidence(conf);			
			weights.put(e, -Math.log(1-conf));			
		}
		
		br.close();
		// Symbol lookup reads the domain field, so the gene database must be loaded before this
		// call.
		im.obtainSymbols(domain);
		
		System.out.println("Computed STRING net with " + im.sizeInteractors() + " nodes and " + im.sizeInteractions() + " edges");
		
		return im;
	}	

	/**
	 * Same parsing and weighting as readYeastSTRING but for the human file; being static, it does
	 * not read domain and does no symbol lookup.
	 */
	public static InteractionMap readHumanSTRING(float cutoff, HashMap<Interaction, Double> weights) throws IOException {		
		InteractionMap im = new InteractionMap("STRING");
		
		BufferedReader br = OutputUtilities.openInput(getRoot() + "interactions/hsa/STRING/hsa_STRING.txt",OutputUtilities.CompressionType.UNCOMPRESSED);
		
		InteractionSource source = new InteractionSource("-", "-", InteractionType.PROTEIN_PROTEIN, "-", "-", "-", "-");
		
		// the first line is a header
		String line = br.readLine();
		while (true) {
			line = br.readLine();
			if (line==null) break;
			String[] toks = line.split("\t");			
			float conf = Integer.parseInt(toks[2])/1000.0f;
			if (conf<cutoff) continue;
			Interaction e = im.addInteractionSource(toks[0], toks[1], source, false, "-");
			e.setConfidence(conf);			
			weights.put(e, -Math.log(1-conf));			
		}
		br.close();
		
		System.out.println("Computed STRING net with " + im.sizeInteractors() + " nodes and " + im.sizeInteractions() + " edges");
		
		return im;
	}	

	
	
	public void analyzeHumanTFs() throws IOException { 
		throw new Error("Unresolved compilation problem: \n\tThe method initTargetSets(Map<String,Set<String>>, Map<String,String>, GeneDB, null) is undefined for the type AnalyzeSecondaryTargets\n");
	}
	
	
	/**
	 * Builds the null distribution of distance-ranker scores for yeast. It loads the network at
	 * cutoff 0.5 and keeps categories of 10 to 300 network genes with no transcription terms. It
	 * logs the ranker settings, then samples random gene sets of sizes step, 2*step, ...,
	 * sizes*step, randIters times each.
	 */
	public void prepareScoresForYeast(int sizes, int step, int randIters) throws IOException {

		species = TaxonomyUniverse.getSaccharomycesCerevisiae();		
		domain = loadSCEDomain();
		
		HashMap<Interaction, Double> weights = new HashMap<Interaction, Double>();
		im = readYeastSTRING(0.5f, weights);
		paths = initSCEAnnotations(domain);

		// The background is every identifier in the network, so categories and random draws are
		// limited to network genes.
		Set<String> bgSet = im.getIdentifiers();
		
		SimpleAnnotationDB annot = (SimpleAnnotationDB)paths.getDB(0);
		// Restricting before the size filter means sizes count only genes present in the network.
		annot.restrictToGenes(bgSet);
		annot.filterByCategorySize(10, 300);

		filterTranscriptionAnnotations(annot);
		InteractionMap ontIM = buildNetwork(_bpont);
		ontIM.removeInteractorsByIds(transcriptionCats);
		im.reindexInteractors();
		
		BufferedWriter bwLog = OutputUtilities.openOutput(base + "disruption/sce_dist_rand_stats.txt");
		bwLog.write("Fraction targets: " + fractionTargets + "\n");
		bwLog.write("Fraction annotations: " + fractionAnnotation + "\n");
		bwLog.write("Power: " + power + "\n");
		bwLog.close();
		
		// Each output file gets its sample size appended, e.g. sce_dist_rand_av_20 for size 20.
		analyzeRandomDistances(bgSet, new ArrayList<AnnotationSet>(annot.getAnnotationSets()), annot, 
				base + "disruption/sce_dist_rand_av", base + "disruption/sce_dist_rand_std",
				sizes,step,randIters);
				
	}
	
	
	/**
	 * Benchmarks three rankers on transcription factor target sets from chip-on-chip data. A first
	 * pass keeps sets with the title tag the code checks whose regulator resolves in the gene
	 * database and belongs to at least one category, and whose target count lies in (lowerBound,
	 * upperBound]. The known categories of a set are all categories containing its regulator. A
	 * second pass writes one output row per kept set and collects each ranker's known-category
	 * rank for compareTops.
	 */
	public void analyzeYeastTFs(int lowerBound, int upperBound) throws IOException {

		species = TaxonomyUniverse.getSaccharomycesCerevisiae();		
		domain = loadSCEDomain();
		
		HashMap<Interaction, Double> weights = new HashMap<Interaction, Double>();
		im = readYeastSTRING(0.5f, weights);
		paths = initSCEAnnotations(domain);

		Set<String> bgSet = im.getIdentifiers();
		
		SimpleAnnotationDB annot = (SimpleAnnotationDB)paths.getDB(0);
		annot.restrictToGenes(bgSet);
		annot.filterByCategorySize(10, 300);

		filterTranscriptionAnnotations(annot);
		InteractionMap ontIM = buildNetwork(_bpont);
		ontIM.removeInteractorsByIds(transcriptionCats);
		im.reindexInteractors();
		
		// Targets are limited to network genes, so the size bounds count only usable targets.
		AnnotationDB chipChip = paths.getDB("Chip-on-chip");
		chipChip.restrictToGenes(bgSet);
		
		Map<AnnotationSet, Set<String>> correctTerms = new HashMap<AnnotationSet, Set<String>>();
		
		// Starts with every set marked for removal; sets passing every filter are taken off this
		// list.
		Set<AnnotationSet> toremove = new HashSet<AnnotationSet>(chipChip.getAnnotationSets());
		
		int count=0;
		for (AnnotationSet tfCat : chipChip.getAnnotationSets()) {
			
			// The check comes before the increment, so at most 201 sets are kept.
			if (count>200) break;
			
			if (tfCat.getTitle().indexOf("Harbison04")==-1) continue;

			String[] names = tfCat.getTitle().split("_");
			String regId = null;
			
			// Splits the title on underscores and keeps the identifier of the last token the
			// database recognises, so a title with two resolvable tokens uses the second.
			for (String name : names)
				if (domain.getEntry(name)!=null) regId = (domain.getEntry(name)).getIdentifier();

			if (regId==null) continue;
			
			Set<String> thisCorrectTerms = new HashSet<String>();
			for (AnnotationSet as : annot.getAnnotationSets()) {				
				if (as.containsGene(regId)) {
					thisCorrectTerms.add(as.getTitle());
				}
			}
			if (thisCorrectTerms.isEmpty()) continue;
			
			Set<String> targets = tfCat.getGenes();
			// With the bounds 10 and 300 from main, a set of 10 targets is skipped and one of 300
			// is kept.
			if (targets.size()<=lowerBound || targets.size()>upperBound) continue;
			
			toremove.remove(tfCat);			
			correctTerms.put(tfCat,thisCorrectTerms);

			count++;
		}
		
		// After this chipChip holds only the kept sets, which the second loop relies on.
		chipChip.removeAnnotations(toremove);
		
		BufferedWriter bw = OutputUtilities.openOutput(base + "disruption/sce_disrupion.txt");
		
		PrimaryEnrichmentFunctionRanker primaryRanker = new PrimaryEnrichmentFunctionRanker(annot);
		SecondLayerEnrichmentFunctionRanker secondRanker = new SecondLayerEnrichmentFunctionRanker(annot,im,true);		
		WeightedSecondLayerEnrichmentFunctionRanker wSecondRanker = new WeightedSecondLayerEnrichmentFunctionRanker(annot,im,true);
		
		// Array order fixes the column block order and the index used in bestTop, bestClosest and
		// each returned rank array.
		FunctionRanker[] rankers = new FunctionRanker[] { 	primaryRanker,secondRanker, wSecondRanker };
		
		writeHeader(bw, rankers);
		
		int[] bestClosest = new int[rankers.length];
		int[] bestTop = new int[rankers.length];
		count = 0;
		// Zero lets evaluateSet consider every category, since any overlap is at least zero.
		int minDirectTargets = 0;		
		
		String refDir = base + "disruption/sce_dis/";
		
		AbstractList<int[]> tops = new ArrayList<int[]>();
		
		// Each remaining set already has a resolvable regulator, so regId and tfName get set here.
		for (AnnotationSet tfCat : chipChip.getAnnotationSets()) {			

			String[] names = tfCat.getTitle().split("_");
			String regId = null;
			String tfName = null;
			for (String name : names) {
				if (domain.getEntry(name)!=null) {
					regId = (domain.getEntry(name)).getIdentifier();
					tfName = name;
				}
			}
			
			Set<String> targets = tfCat.getGenes();

			System.out.println(count + "/" + chipChip.sizeAnnotations() + 
					" " + tfName + " (" + targets.size() + ")");

			bw.write(tfCat.getTitle() + "\t" + tfName + "\t" + regId + "\t" + targets.size());
			
			// Each returned array holds, per ranker, the index of the first known category in its
			// ranking, or Integer.MAX_VALUE if none appears.
			tops.add(evaluateSet(tfCat.getTitle(), rankers, targets, bw, bestTop, bestClosest, annot, bgSet, Collections.singleton(regId), ontIM, minDirectTargets,
					correctTerms.get(tfCat),
					refDir));
			
			count++;
		}
		
		bw.close();
		
		for (int k=0;k<bestTop.length;k++) {
			System.out.println("Best top " + rankers[k].getName()  + ":" + bestTop[k]);
		}
		for (int k=0;k<bestClosest.length;k++) {
			System.out.println("Best closest " + rankers[k].getName() + ":" +bestClosest[k]);
		}
		
		compareTops(rankers,annot,tops);
	}
	

	
	/**
	 * Writes a cumulative table in which row k gives, for each ranker, how many evaluated sets had
	 * a known category at rank k or better. Worked: with rows {0,5} and {3,1} for two rankers, row
	 * 2 gives 1 and 1, and row 4 gives 2 and 1. Sets whose rank is Integer.MAX_VALUE never count.
	 */
	public void compareTops(FunctionRanker[] rankers, AnnotationDB annot, AbstractList<int[]> tops) throws IOException {
		
		BufferedWriter bwCompare = OutputUtilities.openOutput(base + "disruption/compare_tops.txt");
		bwCompare.write("Top");
		for (int k=0;k<rankers.length;k++) {
			bwCompare.write("\t" + rankers[k].getName());
		}
		bwCompare.write("\n");
		// Rows run from 0 to the number of categories minus one, the largest possible rank.
		for (int k=0;k<annot.sizeAnnotations();k++) {
			int[] pass = new int[rankers.length];
			for (int[] row : tops) {
				for (int j=0;j<pass.length;j++) {
					if (row[j] <= k) pass[j]++;
				}
			}
			bwCompare.write(String.valueOf(k));
			for (int j=0;j<pass.length;j++) {
				bwCompare.write("\t" + String.valueOf(pass[j]));
			}
			bwCompare.write("\n");
		}
		
		bwCompare.close();		
		
	}



	/**
	 * Estimates each category's mean and standard deviation of the network disruption score over
	 * random gene sets. For each size j = step, 2*step, ..., sizes*step it draws randIters random
	 * subsets of bgSet, ranks the considered categories and stores each category's score per draw.
	 * Column count of avMap and stdMap then holds the mean and deviation over draws. Worked: step
	 * 10 and sizes 3 give sizes 10, 20 and 30 in columns 0, 1 and 2.
	 */
	public void analyzeRandomDisruptions(Set<String> bgSet,	
			AbstractList<AnnotationSet> considered, AnnotationDB annot,
			String avFilename, String stdFilename, int sizes, int step, int randIters) throws IOException {
		
		NetworkDistruptionFunctionRanker ranker = new NetworkDistruptionFunctionRanker(annot, im, 0);
		
		Map<String, float[]> avMap = new TreeMap<String, float[]>();
		Map<String, float[]> stdMap = new TreeMap<String, float[]>();
		
		for (AnnotationSet as : considered) {
			avMap.put(as.getTitle(), new float[sizes]);
			stdMap.put(as.getTitle(), new float[sizes]);
		}
		
		int count = 0;
		// count is the column for the current size and advances once per size.
		for (int j=step;j<=step*sizes;j+=step) {
			System.out.println("***** " + j + " -----");
			
			Map<String, float[]> randMap = new HashMap<String, float[]>();
			for (AnnotationSet as : considered) {
				randMap.put(as.getTitle(), new float[randIters]);
			}
			
			for (int rand=0;rand<randIters;rand++) {
				
				ArrayList<String> sortedAnnots = new ArrayList<String>();
				// The draw comes back as a set, so its genes are distinct.
				Set<String> randGenes = RandomSampler.drawSubset(bgSet, j);				

				// The same ranker is reused, so setGenes must come before each ranking to replace
				// the previous draw.
				ranker.setGenes(randGenes);
				ranker.rankAnnotations(bgSet, considered, sortedAnnots);
								
				// Scores line up by index with sortedAnnots, which maps each score back to its
				// category; a category missing from a ranking keeps 0 for that draw.
				for (int k=0;k<ranker.getSortedScores().size();k++) {					
					randMap.get(sortedAnnots.get(k))[rand] = ranker.getSortedScores().get(k).floatValue();
				}
				
				// An empty ranking would make get(0) throw here.
				System.out.println("Best is " + sortedAnnots.get(0) + ": " + ranker.getSortedScores().get(0));
			}
			

			// randMap keys are the considered titles, so each key exists in avMap and stdMap.
			for (String key : randMap.keySet()) {
				avMap.get(key)[count] = VecCalc.average(randMap.get(key));
				stdMap.get(key)[count] = VecCalc.calcStd(randMap.get(key));
			}
			
			count++;
			
		}
		
		// Every file written here holds the means or deviations for all sizes as consecutive
		// columns, one row per category, under a size-suffixed name.
		for (int j=step;j<=step*sizes;j+=step) {
			
			BufferedWriter bwAv = OutputUtilities.openOutput(avFilename + "_" + j);
			BufferedWriter bwStd = OutputUtilities.openOutput(stdFilename + "_" + j);
			
			bwAv.write("Cat\tSize\tScore\n");
			bwStd.write("Cat\tSize\tScore\n");
			
			for (String key : avMap.keySet()) {				
				bwAv.write(key + "\t" + annot.getAnnotationSet(key).size());
				bwStd.write(key + "\t" + annot.getAnnotationSet(key).size());
				// count is reused as the column index.
				for (count = 0;count<sizes;count++) {
					bwAv.write("\t" + avMap.get(key)[count]);
					bwStd.write("\t" + stdMap.get(key)[count]);
				}
				bwAv.write("\n");
				bwStd.write("\n");
			}
			
			bwAv.close();
			bwStd.close();
		}
		
		
	}

	
	/**
	 * Same sampling scheme as analyzeRandomDisruptions, but the distance ranker is set up from
	 * fractionTargets, fractionAnnotation and power. Each size-suffixed file holds only the column
	 * for its own size.
	 */
	public void analyzeRandomDistances(Set<String> bgSet,	
			AbstractList<AnnotationSet> considered, AnnotationDB annot,
			String avFilename, String stdFilename, int sizes, int step, int randIters) throws IOException {
		
		NetworkDistanceFunctionRanker ranker = new NetworkDistanceFunctionRanker(annot, im, 0);
		ranker.setFractionTargets(fractionTargets);
		ranker.setFractionAnnotation(fractionAnnotation);
		ranker.setPower(power);
		
		
		Map<String, float[]> avMap = new TreeMap<String, float[]>();
		Map<String, float[]> stdMap = new TreeMap<String, float[]>();
		
		for (AnnotationSet as : considered) {
			avMap.put(as.getTitle(), new float[sizes]);
			stdMap.put(as.getTitle(), new float[sizes]);
		}
		
		int count = 0;
		for (int j=step;j<=step*sizes;j+=step) {
			System.out.println("***** " + j + " -----");
			
			Map<String, float[]> randMap = new HashMap<String, float[]>();
			for (AnnotationSet as : considered) {
				randMap.put(as.getTitle(), new float[randIters]);
			}
			
			for (int rand=0;rand<randIters;rand++) {
				
				ArrayList<String> sortedAnnots = new ArrayList<String>();
				Set<String> randGenes = RandomSampler.drawSubset(bgSet, j);				

				ranker.setGenes(randGenes);
				ranker.rankAnnotations(bgSet, considered, sortedAnnots);
								
				for (int k=0;k<ranker.getSortedScores().size();k++) {					
					randMap.get(sortedAnnots.get(k))[rand] = ranker.getSortedScores().get(k).floatValue();
				}
				
				System.out.println("Best is " + sortedAnnots.get(0) + ": " + ranker.getSortedScores().get(0));
			}
			

			for (String key : randMap.keySet()) {
				avMap.get(key)[count] = VecCalc.average(randMap.get(key));
				stdMap.get(key)[count] = VecCalc.calcStd(randMap.get(key));
			}
			
			count++;
			
		}
		
		for (count=0;count<sizes;count++) {
			
			// Recovers the sample size from the column: column 0 is step, column 1 is 2*step,
			// matching the sampling loop.
			int size = step*(count+1);
			
			BufferedWriter bwAv = OutputUtilities.openOutput(avFilename + "_" + size);
			BufferedWriter bwStd = OutputUtilities.openOutput(stdFilename + "_" + size);
			
			bwAv.write("Cat\tSize");
			bwStd.write("Cat\tSize");
			
			// The third header cell is the sample size itself, e.g. Cat, Size, 20.
			bwAv.write("\t" + size + "\n");
			bwStd.write("\t" + size + "\n");
			
			for (String key : avMap.keySet()) {				
				bwAv.write(key + "\t" + annot.getAnnotationSet(key).size());
				bwStd.write(key + "\t" + annot.getAnnotationSet(key).size());
				
				bwAv.write("\t" + avMap.get(key)[count]);
				bwStd.write("\t" + stdMap.get(key)[count]);
				bwAv.write("\n");
				bwStd.write("\n");
			}
			
			bwAv.close();
			bwStd.close();
		}
		
		
	}

	
	/**
	 * Generic form of analyzeRandomDistances for any ranker the caller has configured; the
	 * ranker's genes are left set to the last random draw afterwards.
	 */
	public void analyzeRandomScores(FunctionRanker ranker, Set<String> bgSet,	
			AbstractList<AnnotationSet> considered, AnnotationDB annot,
			String avFilename, String stdFilename, int sizes, int step, int randIters) throws IOException {
		
		Map<String, float[]> avMap = new TreeMap<String, float[]>();
		Map<String, float[]> stdMap = new TreeMap<String, float[]>();
		
		for (AnnotationSet as : considered) {
			avMap.put(as.getTitle(), new float[sizes]);
			stdMap.put(as.getTitle(), new float[sizes]);
		}
		
		int count = 0;
		for (int j=step;j<=step*sizes;j+=step) {
			System.out.println("***** " + j + " -----");
			
			Map<String, float[]> randMap = new HashMap<String, float[]>();
			for (AnnotationSet as : considered) {
				randMap.put(as.getTitle(), new float[randIters]);
			}
			
			for (int rand=0;rand<randIters;rand++) {
				
				ArrayList<String> sortedAnnots = new ArrayList<String>();
				Set<String> randGenes = RandomSampler.drawSubset(bgSet, j);				

				ranker.setGenes(randGenes);
				ranker.rankAnnotations(bgSet, considered, sortedAnnots);
								
				for (int k=0;k<ranker.getSortedScores().size();k++) {					
					randMap.get(sortedAnnots.get(k))[rand] = ranker.getSortedScores().get(k).floatValue();
				}
				
				System.out.println("Best is " + sortedAnnots.get(0) + ": " + ranker.getSortedScores().get(0));
			}
			

			for (String key : randMap.keySet()) {
				avMap.get(key)[count] = VecCalc.average(randMap.get(key));
				stdMap.get(key)[count] = VecCalc.calcStd(randMap.get(key));
			}
			
			count++;
			
		}
		
		for (count=0;count<sizes;count++) {
			
			int size = step*(count+1);
			
			BufferedWriter bwAv = OutputUtilities.openOutput(avFilename + "_" + size);
			BufferedWriter bwStd = OutputUtilities.openOutput(stdFilename + "_" + size);
			
			bwAv.write("Cat\tSize");
			bwStd.write("Cat\tSize");
			
			bwAv.write("\t" + size + "\n");
			bwStd.write("\t" + size + "\n");
			
			for (String key : avMap.keySet()) {				
				bwAv.write(key + "\t" + annot.getAnnotationSet(key).size());
				bwStd.write(key + "\t" + annot.getAnnotationSet(key).size());
				
				bwAv.write("\t" + avMap.get(key)[count]);
				bwStd.write("\t" + stdMap.get(key)[count]);
				bwAv.write("\n");
				bwStd.write("\n");
			}
			
			bwAv.close();
			bwStd.close();
		}
		
		
	}

	
	

	/**
	 * Runs each ranker on one target set and appends its block of cells to the current row: top
	 * category, its size, top score or p-value, overlap, known-category rank and title, then the
	 * closest ontology distance and title. Each ranker tying for the lowest known-category rank
	 * then gets a point in bestTop, and likewise for bestClosest, unless no ranker found any. The
	 * caller writes the leading cells; this method ends the row and returns each ranker's
	 * known-category rank.
	 */
	public int[] evaluateSet(String name, FunctionRanker[] rankers, Set<String> targets, BufferedWriter bw, int[] bestTop, int[] bestClosest,
			AnnotationDB annot, Set<String> bgSet, Collection<String> regIds, InteractionMap ontIM, 
			int minOverlap, Set<String> correctCats, String logDir) throws IOException {
		
		int[] minTop = new int[rankers.length];
		int[] minClosest = new int[rankers.length];
		
		// Only categories sharing at least minOverlap genes with the targets are ranked; with 1, a
		// category disjoint from the targets is never scored.
		AbstractList<AnnotationSet> considered = new ArrayList<AnnotationSet>();
		for (AnnotationSet as : annot.getAnnotationSets()) {
			int overlap = CollectionUtil.sizeOverlap(as.getGenes(),targets);
			if (overlap>=minOverlap) considered.add(as);
		}
		
		
		int[] out = new int[rankers.length];
		
		for (int k=0;k<rankers.length;k++) {
			
			FunctionRanker ranker = rankers[k];
			
			ArrayList<String> sortedAnnots = new ArrayList<String>();
			ranker.setGenes(targets);
			

			
			BufferedWriter bwLog = null;			
			
			// The three logging ranker types get a per-set log under logDir, named after the set
			// with slashes turned into dashes (mir-130/301 becomes mir-130-301.txt), closed right
			// after ranking.
			if (ranker instanceof NetZScoreDistruptionFunctionRanker && logDir!=null) {				
				bwLog = OutputUtilities.openOutput(logDir + name.replace('/', '-') + ".txt");
				((NetZScoreDistruptionFunctionRanker) ranker).setLogWriter(bwLog);
			} else if (ranker instanceof NetZScoreDistanceFunctionRanker && logDir!=null) {				
				bwLog = OutputUtilities.openOutput(logDir + name.replace('/', '-') + ".txt");
				((NetZScoreDistanceFunctionRanker) ranker).setLogWriter(bwLog);
			} else if (ranker instanceof WeightedSecondLayerEnrichmentFunctionRanker && logDir!=null) {
				bwLog = OutputUtilities.openOutput(logDir + name.replace('/', '-') + ".txt");
				((WeightedSecondLayerEnrichmentFunctionRanker) ranker).setLogWriter(bwLog);
			}
			
			ranker.rankAnnotations(bgSet,considered,sortedAnnots);

			if (bwLog != null) bwLog.close();
			
			
			// Needs at least one ranked category, or get(0) throws.
			String topAnnot = sortedAnnots.get(0);			
			bw.write("\t" + topAnnot + "\t" + annot.getAnnotationSet(topAnnot).size());

			// Branches are tried in order and only the first match writes, so order matters if
			// these ranker classes are related by inheritance.
			if (ranker instanceof NetWeightedDistruptionFunctionRanker || 
					ranker instanceof NetZScoreDistruptionFunctionRanker) {
				
				AbstractNetworkDisruptionFunctionRanker ndfr = (AbstractNetworkDisruptionFunctionRanker)ranker;				
				float topScore = ndfr.getSortedScores().get(0).floatValue();
				bw.write("\t" + topScore);				
				bw.write("\t" + ndfr.getSortedOverlaps().get(0));

			} else if (ranker instanceof NetZScoreDistanceFunctionRanker) {
				
				AbstractNetworkDistanceFunctionRanker ndfr = 
					(AbstractNetworkDistanceFunctionRanker)ranker;				
				
				float topScore = ndfr.getSortedScores().get(0).floatValue();
				bw.write("\t" + topScore);				
				bw.write("\t" + ndfr.getSortedOverlaps().get(0));
				
			} else if (ranker instanceof NetworkDistruptionFunctionRanker) {
				
				NetworkDistruptionFunctionRanker ndfr = (NetworkDistruptionFunctionRanker)ranker;				
				float topScore = ndfr.getSortedScores().get(0).floatValue();
				bw.write("\t" + topScore);
				bw.write("\t" + ndfr.getSortedOverlaps().get(0));
				
			} else if (ranker instanceof PrimaryEnrichmentFunctionRanker) { 
				
				bw.write("\t" + ((PrimaryEnrichmentFunctionRanker)ranker).getSortedPValues().get(0));
				bw.write("\t" + ((PrimaryEnrichmentFunctionRanker)ranker).getSortedOverlaps().get(0));
				
				// Placeholder cells for the random-comparison columns the header adds when
				// randIters is above zero.
				if (randIters>0) {
					bw.write("\t-\t-");
				}
				
			} 
			
			else if (ranker instanceof SecondLayerEnrichmentFunctionRanker) { 
				
				bw.write("\t" + ((SecondLayerEnrichmentFunctionRanker)ranker).getSortedPValues().get(0));
				bw.write("\t" + ((SecondLayerEnrichmentFunctionRanker)ranker).getSortedOverlaps().get(0));
				
				if (randIters>0) {
					bw.write("\t-\t-");
				}
				
			} else if (ranker instanceof WeightedSecondLayerEnrichmentFunctionRanker) {
				
				bw.write("\t" + ((WeightedSecondLayerEnrichmentFunctionRanker)ranker).getSortedPValues().get(0));
				bw.write("\t" + ((WeightedSecondLayerEnrichmentFunctionRanker)ranker).getSortedOverlaps().get(0));
				
				if (randIters>0) {
					bw.write("\t-\t-");
				}
			}

			
			// stats holds the rank of the first known category, its title, the distance from the
			// top hit to the nearest known category, and that category's title.
			Object[] stats = computeKnownAnnotIndex(sortedAnnots, regIds, ontIM, correctCats);			
			minTop[k] = (Integer) stats[0];
			minClosest[k] = (Integer) stats[2];
			
			bw.write("\t" + stats[0] + "\t" + stats[1] + "\t" + stats[2] + "\t" + stats[3]);				
			
			out[k] = (Integer) stats[0];
			
		}
		
		bw.write("\n");
		bw.flush();
		
		int minT = VecCalc.getMin(minTop); 
		int minC = VecCalc.getMin(minClosest);
		
		for (int k=0;k<minTop.length;k++) {			
			// Ties all score: if two rankers both put a known category first, both counts rise;
			// Integer.MAX_VALUE means no ranker found one, so none scores.
			if (minT<Integer.MAX_VALUE && minTop[k]==minT) bestTop[k]++;
			if (minC<Integer.MAX_VALUE && minClosest[k]==minC) bestClosest[k]++;
		}
		
		return out;
		
	}

	/**
	 * Orders categories by the smaller of each one's primary and secondary values, in the order
	 * VecCalc.sortWithRanks returns. Each primaryMap key must also be in secondaryMap, or unboxing
	 * the missing value throws NullPointerException. Example: primary 0.01 and secondary 0.2
	 * combine to 0.01.
	 */
	public void buildCombinedSorted(Map<String, Double> primaryMap,
			Map<String, Double> secondaryMap, AbstractList<String> sortedAnnots) {
		float[] arr = new float[primaryMap.size()];
		int count = 0;
		AbstractList<String> list = new ArrayList<String>();
		for (String key : primaryMap.keySet()) {
			list.add(key);
			double primary = primaryMap.get(key);
			double secondary = secondaryMap.get(key);
			// Values are narrowed to float for the sort.
			arr[count] = (float) Math.min(primary,secondary);
			count++;
		}
		
		int[] ranks = VecCalc.sortWithRanks(arr);
		
		for (int k=0;k<arr.length;k++) {
			sortedAnnots.add(list.get(ranks[k]));			
		}
				
	}
	
	/**
	 * Finds where known categories fall in a ranking and how far the top hit lies from them in the
	 * ontology network. minInd is the lowest index of any known category, so ranking [A, B, C]
	 * with known {C, B} gives 1 and B. Distance is 0 when the top hit is itself known, else the
	 * smallest distance computeDistancesFromNode reports to a known node. Null correctTerms
	 * returns Integer.MAX_VALUE, null, Integer.MAX_VALUE and an empty title.
	 */
	public Object[] computeKnownAnnotIndex(AbstractList<String> sortedAnnots, Collection<String> tfs, 	InteractionMap ontIM, Set<String> correctTerms) {
		int minInd = Integer.MAX_VALUE;
		String bestTfCat = null;
		int minDist = Integer.MAX_VALUE;
		String minCat = "";
		
		if (correctTerms!=null) {
			
			for (String correct : correctTerms) {				
				int ind = sortedAnnots.indexOf(correct);
				if (ind!=-1 && ind<minInd) {
					minInd = ind;
					bestTfCat = correct;
				}				
			}
			
			
			Map<Node, AbstractList<Node>> adjMap = GraphUtilities.getGraphAdjacencies(ontIM, false, false, null);
			
			Set<Interactor> targetNodes = ontIM.getNodes(correctTerms);
			Node sourceNode = ontIM.getInteractor(sortedAnnots.get(0));
			
			if (targetNodes.contains(sourceNode)) {
				minDist = 0;
				minCat = sourceNode.getName();
			} else {
				Map<Node, Integer> distMap = GraphUtilities.computeDistancesFromNode(adjMap, sourceNode, targetNodes);				
				
				// A null map, or known nodes the search never reached, leave the distance at
				// Integer.MAX_VALUE and the title empty.
				if (distMap!=null) {
					for (Node n : targetNodes) {
						if (distMap.containsKey(n)) {
							int dist = distMap.get(n);
							if (dist<minDist) {
								minDist = dist;
								minCat = n.getName();									
							}
						}
					}										
				}
			}
		}

		return new Object[] {minInd, bestTfCat, minDist, minCat};
	}
	
	
	/**
	 * Variant keyed by a miRNA name. It returns null when the miRNA has no listed functions or
	 * none of them appears in the ranking. Otherwise it returns the same four values as the other
	 * overload, taking the distance from every node in the returned distance map.
	 */
	public Object[] computeKnownAnnotIndex(AbstractList<String> sortedAnnots, String mir, Map<String, Set<String>> mir2functions, InteractionMap ontIM) {
		int minInd = Integer.MAX_VALUE;
		String bestMirCat = null;
		
		// Both checks come first, so the index loop always finds at least one function and minInd
		// never stays at Integer.MAX_VALUE.
		if (!mir2functions.containsKey(mir) || CollectionUtil.sizeOverlap(sortedAnnots, mir2functions.get(mir))==0) return null;
		
		for (String function : mir2functions.get(mir)) {				
			int ind = sortedAnnots.indexOf(function);
			if (ind!=-1 && ind<minInd) {
				minInd = ind;
				bestMirCat = function;
			}				
		}
		
		Map<Node, AbstractList<Node>> adjMap = GraphUtilities.getGraphAdjacencies(ontIM, false, false, null);
		
		Map<Node, Integer> distMap = GraphUtilities.computeDistancesFromNode(adjMap, ontIM.getInteractor(sortedAnnots.get(0)), 
				ontIM.getNodes(mir2functions.get(mir)));
		
		int minDist = Integer.MAX_VALUE;
		String minCat = "";
		for (Node n : distMap.keySet()) {
			int dist = distMap.get(n);
			if (dist<minDist) {
				minDist = dist;
				minCat = n.getName();
			}
		}
		
		return new Object[] {minInd, bestMirCat, minDist, minCat};
		
		
	}

	/**
	 * Benchmarks the three rankers on predicted human miRNA target sets, taking the correct
	 * categories from a table of known miRNA functions. Categories keep 30 to 300 network genes,
	 * and miRNAs with 3 to 399 targets are evaluated with a minimum overlap of one target per
	 * category.
	 */
	public void analyzeMiRNA() throws IOException {
		
		Map<String, Set<String>> mir2functions = new HashMap<String, Set<String>>();
		String[][] funcTable = OutputUtilities.readStringTable(getRoot() + "annotation/hsa/miRNA/functions.txt", true);
		// Rows with at least six cells and a non-empty sixth cell map the second cell to the
		// sixth; one key may collect several functions.
		for (int k=0;k<funcTable.length;k++) {
			if (funcTable[k].length>=6 && !(funcTable[k][5].equals(""))) {
				CollectionUtil.addToMultiMap(funcTable[k][1], funcTable[k][5], mir2functions);
			}
		}
		
		species = TaxonomyUniverse.getHuman();
		domain = loadHSADomain(species);
		im = readInteractionMap(base + "hsaIM_PPIECREL_141107.bin");
		paths = initHumanAnnotations((NCBIGeneDB)domain);

		Set<String> bgSet = im.getIdentifiers();
		
		SimpleAnnotationDB annot = (SimpleAnnotationDB)paths.getDB(0);
		annot.restrictToGenes(bgSet);
		annot.filterByCategorySize(30, 300);

		// Built before filtering, then trimmed with transcriptionCats once
		// filterTranscriptionAnnotations has filled it.
		InteractionMap ontIM = buildNetwork(_bpont);
		
		filterTranscriptionAnnotations(annot);
		ontIM.removeInteractorsByIds(transcriptionCats);
		
		MiRNATargetDB db = MiRNAUtilities.loadTargetScan4ConservedPredictions(species,false,true,false, (NCBIGeneDB)domain);
		
		// Targets outside the network are dropped so target counts refer to bgSet genes.
		db.retainTargets(bgSet);
		
		BufferedWriter bw = OutputUtilities.openOutput(base + "disruption/mir_disrupion.txt");
		
		int minDirectTargets = 1;
		
		PrimaryEnrichmentFunctionRanker primaryRanker = new PrimaryEnrichmentFunctionRanker(annot);
		SecondLayerEnrichmentFunctionRanker secondRanker = new SecondLayerEnrichmentFunctionRanker(annot, im, true);
		
		WeightedSecondLayerEnrichmentFunctionRanker wSecondRanker = new WeightedSecondLayerEnrichmentFunctionRanker(annot,im,true);
		// Loads stored random-score tables from the given file prefixes before any ranking.
		wSecondRanker.initRandScores(base + "disruption/hsa_dist_rand_av", 
				base + "disruption/hsa_dist_rand_std", 40, 10);
		
		FunctionRanker[] rankers = new FunctionRanker[] { primaryRanker, secondRanker, wSecondRanker };
		
		writeHeader(bw, rankers);
		
		int[] bestTop = new int[rankers.length];
		int count = 0;
		int[] bestClosest = new int[rankers.length];
		
		for (String mir : db.getMiRNAs()) {

			if (mir.equals("mir-130/301")) {
				int i=1;
			}

			
			// count rises before the size filters, so skipped miRNAs count too and the 1000 limit
			// covers all miRNAs seen.
			count++;

			
 			Set<String> targets = db.getTargets(mir);			
			
			// Sets of 3 to 399 targets pass; 2 or 400 are skipped.
			if (targets.size()<3) continue;
			if (targets.size()>=400) continue;
			
			if (count>1000) break;

			AbstractList<AnnotationSet> considered = new ArrayList<AnnotationSet>();
			for (AnnotationSet as : annot.getAnnotationSets()) {
				int overlap = CollectionUtil.sizeOverlap(as.getGenes(),targets);
				if (overlap>=minDirectTargets) considered.add(as);
			}
			
			System.out.println(count + "/" + db.sizeMiRNA() + " " + mir + " (" + db.getTargets(mir).size() + ")");

			bw.write(mir + "\t" + "\t" + "\t" + targets.size());
			
			// A miRNA missing from the function table passes null, so its row gets
			// Integer.MAX_VALUE ranks and never adds to bestTop or bestClosest.
			evaluateSet(mir, rankers, targets, bw, bestTop, bestClosest, annot, bgSet, 
					Collections.singleton(mir),	ontIM, 1,
					mir2functions.get(mir),
					base + "disruption/mir_dis/");
		}
		
		bw.close();
		
		for (int k=0;k<bestTop.length;k++) {
			// Indices follow the ranker array: primary, second layer, weighted second layer.
			System.out.println("Best top " + k  + ":" + bestTop[k]);
		}
		for (int k=0;k<bestClosest.length;k++) {
			System.out.println("Best closest " + k + ":" +bestClosest[k]);
		}
		
		
	}

	/**
	 * Writes the top score or p-value and the overlap for the first matching ranker type, with the
	 * second-layer branch writing its layer gene count first; other ranker types write nothing.
	 */
	public void writeRankerStats(BufferedWriter bw, FunctionRanker ranker)
			throws IOException {
		if (ranker instanceof NetWeightedDistruptionFunctionRanker) {
			bw.write("\t" + ((NetWeightedDistruptionFunctionRanker)ranker).getSortedScores().get(0));
			bw.write("\t" + ((NetWeightedDistruptionFunctionRanker)ranker).getSortedOverlaps().get(0));
			
		} else if (ranker instanceof NetworkDistruptionFunctionRanker) {
			bw.write("\t" + ((NetworkDistruptionFunctionRanker)ranker).getSortedScores().get(0));
			bw.write("\t" + ((NetworkDistruptionFunctionRanker)ranker).getSortedOverlaps().get(0));
		} else if (ranker instanceof PrimaryEnrichmentFunctionRanker) { 
			bw.write("\t" + ((PrimaryEnrichmentFunctionRanker)ranker).getSortedPValues().get(0));
			bw.write("\t" + ((PrimaryEnrichmentFunctionRanker)ranker).getSortedOverlaps().get(0));
		} else if (ranker instanceof SecondLayerEnrichmentFunctionRanker) { 
			bw.write("\t" + ((SecondLayerEnrichmentFunctionRanker)ranker).getLayerGenes().size());
			bw.write("\t" + ((SecondLayerEnrichmentFunctionRanker)ranker).getSortedPValues().get(0));
			bw.write("\t" + ((SecondLayerEnrichmentFunctionRanker)ranker).getSortedOverlaps().get(0));
		}
	}
	
	/**
	 * Ranks categories by the correlation between a 0/1 membership vector and the per-gene scores
	 * over bgSet, keeping categories of minAnnotSize to maxAnnotSize genes. Both vectors walk
	 * bgSet in the same iteration order, so position k is the same gene in each. sortedAnnots and
	 * sortedCorrs are filled in step.
	 */
	public void analyzeByCorrelation(AnnotationDB annot, Map<String, Float> scores, Set<String> bgSet, AbstractList<String> sortedAnnots, 
			AbstractList<Float> sortedCorrs, int minAnnotSize, int maxAnnotSize) {
		
		AbstractList<String> names = new ArrayList<String>();
		AbstractList<Float> corrs = new ArrayList<Float>();
		
		int count = 0;
		
		float[] vec2 = new float[bgSet.size()];
		int k = 0;
		for (String id : bgSet) {
			// Every background gene needs a score, or unboxing the missing value throws
			// NullPointerException.
			vec2[k] = scores.get(id);
			k++;
		}
		
		
		for (AnnotationSet as : annot.getAnnotationSets()) {
			if (as.size()<minAnnotSize || as.size()>maxAnnotSize) continue;
			names.add(as.getTitle());			
			
			float[] vec1 = new float[bgSet.size()];
			
			k = 0;
			for (String id : bgSet) {
				if (as.containsGene(id)) {
					// Members get 1; others keep the array default of 0.
					vec1[k] = 1;
				}				
				k++;
			}
			corrs.add(VecCalc.calcCorrelationCoefficient(vec1, vec2));

			count++;
		}	
		
		float[] corrArr = new float[corrs.size()];
		for (k=0;k<corrArr.length;k++) corrArr[k] = corrs.get(k);				
		int[] ranks = VecCalc.sortWithRanks(corrArr);

		// Walks ranks from last to first, reversing the order sortWithRanks returns.
		for (k=ranks.length-1;k>=0;k--) {
			sortedAnnots.add(names.get(ranks[k]));
			sortedCorrs.add(corrs.get(ranks[k]));			
		}
		
		
	}

	/**
	 * Empirical p-values for how often randomised networks give a larger neighbour overlap than
	 * observed. Each iteration rewires the previous random network, not the original, collects
	 * neighbours of each set's nodes, and counts annotations whose overlap with them exceeds
	 * counts[i][j]. The p-value is the fraction of iterations that exceed, so 3 of 100 gives 0.03;
	 * ties do not count, and randIters 0 gives 0/0, which is NaN in float.
	 */
	public float[][] analyzeEnrichmentWithPermutations(AbstractList<Set<String>> sets,
			AbstractList<Set<String>> annots, int[][] counts, int randIters) {
		
		int[][] empOver = new int[sets.size()][annots.size()];
		InteractionMap prevMap = im;
		InteractionMap randMap = null;
		
		for (int randIter=0;randIter<randIters;randIter++) {
			System.out.println(randIter);							
			InteractionMapRewirer rewirer = new InteractionMapRewirer();
			randMap = rewirer.generateRandom(prevMap,InteractionType.PROTEIN_PROTEIN, 50000, false, String.valueOf(randIter));



			for (int i=0;i<sets.size();i++) {
				Set<String> set = sets.get(i);
				// Only neighbours are collected, so a set gene counts only if it neighbours
				// another set gene.
				Set<Interactor> primary = randMap.getNodes(set);
				Set<Interactor> secondary = new HashSet<Interactor>();
				for (Interactor n : primary) {
					secondary.addAll(randMap.getAdjacentNodes(n));
				}
				Set<String> secondaryIds = InteractionMap.getIdentifiers(secondary);

				for (int j=0;j<annots.size();j++) {
					int randCount = CollectionUtil.sizeOverlap(secondaryIds, annots.get(j));
					// counts must have the same shape as the result, sets by annots.
					if (randCount>counts[i][j]) empOver[i][j]++;
				}

			}					

			// Chains the rewiring, so each network starts from the last one.
			prevMap = randMap;
			randMap = null;

		}				

		float[][] pvals = new float[sets.size()][annots.size()];
		for (int i=0;i<sets.size();i++) {
			for (int j=0;j<annots.size();j++) {
				float emp = (float)empOver[i][j]/randIters;
				pvals[i][j] = emp;
			}
		}
		return pvals;
	}
	
	/**
	 * Turns an ontology into an interaction map with one edge from each term to each child,
	 * starting from every root. A term reached through several parents is walked once per path, so
	 * its subtree's edges are added again each time.
	 */
	public InteractionMap buildNetwork(OntologyDAG ont) {
		InteractionMap outIM = new InteractionMap("-");
		InteractionSource source = new InteractionSource("", "", InteractionType.PROTEIN_PROTEIN, "", "", "", "");
		
		for (OntologyTerm root : ont.getRoots()) {
			addToNetwork(outIM, root, source);
		}
		
		return outIM;
	}


	/**
	 * Adds this term's child edges, then recurses into each child; recursion depth equals the
	 * ontology depth.
	 */
	private void addToNetwork(InteractionMap im, OntologyTerm term, InteractionSource source) {
		
		for (OntologyTerm child : term.getChildren()) {
			im.addInteractionSource(term.getName(), child.getName(), source, false, "");
		}

		for (OntologyTerm child : term.getChildren()) {
			addToNetwork(im, child, source);
		}
		
	}
	
	/**
	 * Opens the interactive viewer with one module per yeast category, built from the network
	 * nodes of its genes, after the background restriction, a 5 to 300 size filter and
	 * transcription filtering; this mode uses database index 1.
	 */
	public void viewYeastCategories() throws IOException {
		
		species = TaxonomyUniverse.getSaccharomycesCerevisiae();
		domain = loadSCEDomain();
		im = readInteractionMap(base + "sceIM_PPIECREL_141107.bin");
		paths = initSCEAnnotations(domain);

		Set<String> bgSet = im.getIdentifiers();
		
		SimpleAnnotationDB annot = (SimpleAnnotationDB)paths.getDB(1);
		annot.restrictToGenes(bgSet);
		annot.filterByCategorySize(5, 300);

		filterTranscriptionAnnotations(annot);

		
		ModuleSet sm = new ModuleSet();					
		for (AnnotationSet as : annot.getAnnotationSets()) {
			sm.addModule(new Module(as.getTitle(), im, im.getInteractors(as.getGenes())));				
		}

		sm.computeEnrichments(paths, bgSet);			
		SubsetAnalyzer applic = new SubsetAnalyzer(new ModuleSet[] { sm }, im, null, species, domain, paths, null, null, bgSet);
		applic.startViewer();
		
	}
	
	/**
	 * Human counterpart of viewYeastCategories, using database index 0.
	 */
	public void viewHumanCategories() throws IOException {
		
		species = TaxonomyUniverse.getHuman();		
		domain = loadHSADomain(species);
		im = readInteractionMap(base + "hsaIM_PPIECREL_141107.bin");
		paths = initHumanAnnotations((NCBIGeneDB)domain);

		Set<String> bgSet = im.getIdentifiers();
		
		SimpleAnnotationDB annot = (SimpleAnnotationDB)paths.getDB(0);
		annot.restrictToGenes(bgSet);
		annot.filterByCategorySize(5, 300);
		
		filterTranscriptionAnnotations(annot);
		
		ModuleSet sm = new ModuleSet();					
		for (AnnotationSet as : annot.getAnnotationSets()) {
			sm.addModule(new Module(as.getTitle(), im, im.getInteractors(as.getGenes())));				
		}

		sm.computeEnrichments(paths, bgSet);			
		SubsetAnalyzer applic = new SubsetAnalyzer(new ModuleSet[] { sm }, im, null, species, domain, paths, null, null, bgSet);
		applic.startViewer();
		
	}
	
	/**
	 * Picks the mode from args[0]; the names differ, so at most one branch runs. The rand modes
	 * read sizes, step and iterations from args[1] to args[3] and throw an index error if they are
	 * missing. With no arguments it exports the yeast data.
	 */
	public static final void main(String[] args) throws IOException {
		MiRNANetworkDisruption script = new MiRNANetworkDisruption();
		
		if (args.length>0) {
			
			if (args[0].equals("yeast")) {
				
				script.analyzeYeastTFs(10,300);
				
			} 
			
			if (args[0].equals("human")) {
				
				script.analyzeHumanTFs();
				
			} 
			
			if (args[0].equals("mirna")) {
				
				script.analyzeMiRNA();
				
			}
			
			if (args[0].equals("human_rand")) { // rand size step iterations
				
				script.prepareScoresForHuman(Integer.parseInt(args[1]),Integer.parseInt(args[2]),Integer.parseInt(args[3]));
								
			} 
			
			
			if (args[0].equals("yeast_rand")) { // rand size step iterations
				
				script.prepareScoresForYeast(Integer.parseInt(args[1]),Integer.parseInt(args[2]),Integer.parseInt(args[3]));
								
			}
			
			
			if (args[0].equals("yeast_condor")) {
				
				script.prepareCondorFile("yeast",30,10);				
								
			}
			
			if (args[0].equals("human_condor")) {
				
				script.prepareCondorFile("human",70,10);				
								
			}
			
			
			return;
		}
		
		script.prepareYeastData();
		return;
		
		
		
	}




	/**
	 * Writes a batch job description that reruns this class once per sample size. Each job passes
	 * <org>_rand with sizes 1, its own size as step, and 100 iterations, so each job writes one
	 * size's files. The first job uses step; loop job k uses step + (k+1)*step, so step 10 and
	 * sizes 30 give 20 through 310.
	 */
	public void prepareCondorFile(String org, int sizes, int step) throws IOException {
		String filename = "submit_" + org + ".txt";
		BufferedWriter bw = OutputUtilities.openOutput(filename);
		
		bw.write("Universe   = java\n");
		bw.write("Executable = compbio.jar\n");					
		bw.write("Arguments  = scripts.mirna.MiRNANetworkDisruption " + org + "_rand 1 " + step + " 100\n");
		bw.write("Log        = /home/jdoe/" + org + "_condor.log\n");		
		bw.write("Output     = /home/jdoe/" + org + "_condor.out\n");		
		bw.write("Error      = /home/jdoe/" + org + "_condor.err\n");
		bw.write("jar_files	=	compbio.jar\n");
		bw.write("Requirements = substr(machine,0,6) == \"node01\" && ARCH == \"X86_64\"\n");
		bw.write("java_vm_args = -Xmx2g -Xms2g\n");
		bw.write("should_transfer_files = YES\n");
		bw.write("when_to_transfer_output = ALWAYS\n");			
		bw.write("Queue\n");			
		for (int k=0;k<sizes;k++) {
			int thisSize = step + (k+1)*step;
			bw.write("Arguments  = scripts.mirna.MiRNANetworkDisruption " + org + "_rand 1 " + thisSize + " 100\n");
			bw.write("Output        = /home/jdoe/" + org + "_condor_" + thisSize + ".out\n");
			bw.write("Error        = /home/jdoe/" + org + "_condor_" + thisSize + ".err\n");
			bw.write("Queue\n");
		}
		
		bw.close();
		System.out.println("Written Condor file to " + filename);
	}


	/**
	 * Exports yeast inputs for outside use. It applies the same chip-on-chip selection as
	 * analyzeYeastTFs with bounds (5, 300], then writes the network in SIF form and three
	 * tab-separated files: category genes, kept target sets and known categories. Each line is a
	 * title, a tab and '|'-joined identifiers.
	 */
	public void prepareYeastData() throws IOException {		
		
		species = TaxonomyUniverse.getSaccharomycesCerevisiae();		
		domain = loadSCEDomain();
		
		im = readInteractionMap(base + "sceIM_PPIECREL_141107.bin");
		paths = initSCEAnnotations(domain);

		Set<String> bgSet = im.getIdentifiers();
		
		SimpleAnnotationDB annot = (SimpleAnnotationDB)paths.getDB(0);
		annot.restrictToGenes(bgSet);
		annot.filterByCategorySize(10, 300);
		
		filterTranscriptionAnnotations(annot);
		InteractionMap ontIM = buildNetwork(_bpont);
		ontIM.removeInteractorsByIds(transcriptionCats);
		
		AnnotationDB chipChip = null;
		
		chipChip = paths.getDB("Chip-on-chip");
		chipChip.restrictToGenes(bgSet);
			
		int lowerBound = 5;
		int upperBound = 300;
		
		
		Map<AnnotationSet, Set<String>> correctTerms = new HashMap<AnnotationSet, Set<String>>();
		
		Set<AnnotationSet> toremove = new HashSet<AnnotationSet>(chipChip.getAnnotationSets());
		
		int count=0;
		for (AnnotationSet tfCat : chipChip.getAnnotationSets()) {
			
			// Stops after 201 kept sets, as in analyzeYeastTFs.
			if (count>200) break;
			
			
			if (tfCat.getTitle().indexOf("Harbison04")==-1) continue;

			String[] names = tfCat.getTitle().split("_");
			String regId = null;
			
			for (String name : names)
				if (domain.getEntry(name)!=null) regId = (domain.getEntry(name)).getIdentifier();

			if (regId==null) continue;
			
			Set<String> thisCorrectTerms = new HashSet<String>();
			for (AnnotationSet as : annot.getAnnotationSets()) {				
				if (as.containsGene(regId)) {
					thisCorrectTerms.add(as.getTitle());
				}
			}
			if (thisCorrectTerms.isEmpty()) continue;
			
			
			Set<String> targets = tfCat.getGenes();
			if (targets.size()<=lowerBound || targets.size()>upperBound) continue;
			
			
			
			toremove.remove(tfCat);			
			correctTerms.put(tfCat,thisCorrectTerms);

			count++;
			
			
		}
		
		
		
		// Leaves only the kept target sets, which the target file below lists.
		chipChip.removeAnnotations(toremove);
		
		String prefix = "../jdoe/Shared/RFP/yeast_";
		SIFParser sif = new SIFParser();
		sif.writeInteractionFile(prefix + "net.sif", im, new ProgressManager(false));
		BufferedWriter bwAnnotations = OutputUtilities.openOutput(prefix + "_annots.txt");
		for (AnnotationSet as : annot.getAnnotationSets()) {
			bwAnnotations.write(as.getTitle() + "\t");
			// first avoids a leading separator, so genes a, b and c are written as a|b|c.
			boolean first = true;
			for (String id : as.getGenes()) {
				if (!first) bwAnnotations.write("|");
				bwAnnotations.write(id);
				first = false;
			}
			bwAnnotations.write("\n");
		}
		bwAnnotations.close();
		
		BufferedWriter bwTargets = OutputUtilities.openOutput(prefix + "_targets.txt");
		for (AnnotationSet as : chipChip.getAnnotationSets()) {
			bwTargets.write(as.getTitle() + "\t");
			boolean first = true;
			for (String id : as.getGenes()) {
				if (!first) bwTargets.write("|");
				bwTargets.write(id);
				first = false;
			}
			bwTargets.write("\n");
		}
		bwTargets.close();
		
		BufferedWriter bwCorrect = OutputUtilities.openOutput(prefix + "_correct.txt");
		for (AnnotationSet tfCat : correctTerms.keySet()) {
			bwCorrect.write(tfCat.getTitle() + "\t");
			boolean first = true;
			for (String id : correctTerms.get(tfCat)) {
				if (!first) bwCorrect.write("|");
				bwCorrect.write(id);
				first = false;
			}
			bwCorrect.write("\n");
		}
		bwCorrect.close();

	}
	
}
