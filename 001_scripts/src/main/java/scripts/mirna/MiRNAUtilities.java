/*
 * Loads miRNA expression tables and miRNA-to-target prediction files found under the script root
 * into ExtendedDataMatrix and MiRNATargetDB objects. loadTargetsForGenes and loadTargetsForRefseqs
 * pick a loader by PredictionType. generateCollapsedPredictionNetwork calls loadTargetsForGenes
 * for each requested type, joins the results and strips "-5p" from names in both the databases and
 * the expression matrix. It then groups miRNAs in collapseMiRNA by shared targets and correlated
 * expression, and emits one averaged expression row per group plus one interaction per group and
 * common target. Other helpers build seed annotations, format target-site strings and print UTR
 * length statistics. The class keeps no state between calls.
 */
package scripts.mirna;

import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.MatrixDataAnalyzer;
import edu.mitetix.compbio.expression.MatrixDataValuesFilter;
import edu.mitetix.compbio.expression.PatternDescriptorType;
import edu.mitetix.compbio.expression.algo.CorrelationType;
import edu.mitetix.compbio.expression.algo.MatrixCollapsor;
import edu.mitetix.compbio.expression.algo.MatrixCollapsor.CollapsingEntity;
import edu.mitetix.compbio.expression.algo.MatrixCollapsor.CollapsingMethod;
import edu.mitetix.compbio.expression.algo.MissingValueEstimator.EstimationMethod;
import edu.mitetix.compbio.expression.algo.SimpleCorrelationAnalysis;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.util.Strings;
import edu.mitetix.compbio.genedb.GeneDB;
import edu.mitetix.compbio.genedb.GeneDBEntry;
import edu.mitetix.compbio.genedb.IdentifierType;
import edu.mitetix.compbio.genedb.StandardIdentifierConversions;
import edu.mitetix.compbio.interaction.Interaction;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.InteractionSource;
import edu.mitetix.compbio.interaction.InteractionType;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.mirna.MiRNATargetDB;
import edu.mitetix.compbio.interaction.mirna.MiRNATargetSiteInfo;
import edu.mitetix.compbio.interaction.mirna.PITAParser;
import edu.mitetix.compbio.interaction.mirna.TargetScanParser;
import edu.mitetix.compbio.interaction.mirna.TargetScanParser.TargetScanFormat;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.mirna.MirFamiliesDB;
import edu.mitetix.compbio.pathway.AnnotationSet;
import edu.mitetix.compbio.pathway.SimpleAnnotationDB;
import edu.mitetix.compbio.pathway.SimpleAnnotationSet;
import edu.mitetix.compbio.sequence.BasicSequence;
import edu.mitetix.compbio.sequence.BasicSequenceContainer;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.stat.algo.MedianEvaluator;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.OutputUtilities.CompressionType;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import scripts.ScriptBase;

/**
 * Holds static helpers only; the ScriptBase parent supplies getRoot(), the base directory that
 * every data path here is built from, and loadDataSimple.
 */
public class MiRNAUtilities extends ScriptBase
{
	/**
	 * Reads a tab-separated table whose first line is a header; every later line becomes one row.
	 * A row is kept only if at least one of its values is strictly above minSig. For example, with
	 * minSig 5 the values 3,5,7 pass because 7 > 5, while 3,5,5 are dropped. The id is the name in
	 * column miRNANameInd, optionally lowercased, and the symbol keeps the original case. Rows
	 * with the same id are merged by the collapsor before the matrix is returned.
	 */
	public static ExtendedDataMatrix loadmiRNAExpFile(String filename, int miRNANameInd, float minSig, boolean obtainSymbol, boolean lowerCase) throws IOException
	{
		BufferedReader br = null;
		br = OutputUtilities.openInput(filename);

		// The first two columns are not data, so a header with N fields gives N-2 condition
		// titles, and data row k reads its values from column k+2.
		int firstDataCol = 2;
		String line = br.readLine();
		String[] toks = line.split("\t");
		int condCount = toks.length;
		ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		
		String[] titles = new String[condCount - firstDataCol];
		for (int k=0; k<titles.length; k++)
		{
			titles[k] = toks[k+firstDataCol];
		}
		expData.setConditionTitles(titles);
		
		while (line != null)
		{
			line = br.readLine();
			if (line == null)
				break;
			
			toks = line.split("\t");

			if (obtainSymbol)
			{
				// With obtainSymbol set, only names starting with the four-character prefix "hsa-"
				// are kept; other rows are skipped before any value is parsed.
				if (!toks[miRNANameInd].substring(0, 4).equals("hsa-"))
					continue;
			}
			// Every "star" in the name becomes "*", so "hsa-miR-21star" turns into "hsa-miR-21*".
			// The symbol is taken after this replacement but before lowercasing.
			String miRNAid = toks[miRNANameInd].replace("star", "*");

			String symbol = miRNAid;
			if (lowerCase)
				miRNAid = miRNAid.toLowerCase(); 
			
			float[] prof = new float[condCount - firstDataCol];
			boolean pass = false;
			for (int k=0; k<condCount - firstDataCol; k++)
			{
				// A non-numeric cell makes parseFloat throw NumberFormatException, which ends the
				// whole load.
				prof[k] = Float.parseFloat(toks[k+firstDataCol]);
				if (prof[k] > minSig)
					pass = true;
			}

			if (pass)
			{
				expData.addRow(miRNAid, symbol, prof);
			}
		}
		br.close();
		
		// Rows that now share a probe id, for example two names that became equal after
		// lowercasing, are merged with the SELECT_HIGHEST_CONDITION_VALUE method.
		MatrixCollapsor collapse = new MatrixCollapsor(CollapsingMethod.SELECT_HIGHEST_CONDITION_VALUE);
		return collapse.collapse(expData, CollapsingEntity.COLLAPSE_BY_PROBE);
	}
	
	/**
	 * Builds groups in two stages and appends them to finalBalls. First, db is cut down to the
	 * miRNAs that have expression rows, and its clusters whose target sets overlap by at least
	 * minOverlap are taken. Second, each cluster is split greedily. Each member joins the first
	 * existing subgroup that holds any member with Pearson similarity of at least minCorrelation
	 * to it; otherwise it starts a new subgroup. Example: cluster {a,b,c}, minCorrelation 0.5,
	 * sim(a,b)=0.8, sim(a,c)=0.2, sim(b,c)=0.9. Then a forms {a}, b joins it, and c joins through
	 * b, giving {a,b,c}.
	 */
	private static void collapseMiRNA(ExtendedDataMatrix miRNA, MiRNATargetDB db, AbstractList<Set<String>> finalBalls, float minCorrelation, float minOverlap)
	throws IOException 
	{
		// This changes the caller's db in place, so after this call the caller only sees
		// predictions for miRNAs that are probes of the expression matrix.
		db.retainMiRNAs(miRNA.getProbeIdsSet());

		// Collecting all miRNAs that have similar target sets
		AbstractList<SortedSet<String>> identis = db.extractSimilarTargetMiRNAClusters(minOverlap);

		for (SortedSet<String> i : identis)
		{
			System.out.println("Identi " + i.toString());
		}
		
		// Collecting all miRNAs that have the same clustering in the expression file
		SimpleCorrelationAnalysis sca = new SimpleCorrelationAnalysis(miRNA, CorrelationType.PEARSON_CORRELATION);
		
		for (Set<String> targetBall : identis)
		{
			// Single-member clusters skip the correlation step and are copied into a new TreeSet,
			// so every group added to finalBalls is sorted by name.
			if (targetBall.size() == 1)
			{
				TreeSet<String> singleton = new TreeSet<String>();
				singleton.add(targetBall.iterator().next());
				finalBalls.add(singleton);
				continue;
			}
			AbstractList<Set<String>> thisBalls = new ArrayList<Set<String>>();
			ArrayList<String> ballList = new ArrayList<String>(targetBall);
			for (int i=0; i<ballList.size(); i++)
			{
				boolean found = false;
				String name1 = ballList.get(i);
				// A name with no expression row (index -1) is put in no subgroup, so it is dropped
				// from the output.
				int ind = miRNA.getProbeIndex(name1);
				if (ind != -1)
				{
					float[] prof1 = miRNA.getDataRow(ind);
					// Subgroups are tried in the order they were created and the first match wins,
					// so the result depends on the order of the members in ballList.
					for (int j=0; j<thisBalls.size(); j++)
					{
						boolean thisGood = false;
						for (String inthis : thisBalls.get(j))
						{
							// Each member of thisBalls was added only after passing the index
							// check above, so this lookup finds a row.
							float[] prof2 = miRNA.getDataRow(miRNA.getProbeIndex(inthis));
							float sim = sca.getSimilarity(prof1, prof2);
							if (sim >= minCorrelation)
							{
								thisGood = true;
								break;
							}
						}
						if (thisGood)
						{
							thisBalls.get(j).add(name1);
							found = true;
							break;
						}
					}
					if (!found)
					{
						TreeSet<String> set = new TreeSet<String>();
						set.add(name1);
						thisBalls.add(set);
					}
				}
			}
			finalBalls.addAll(thisBalls);
		}

		// Prints counts for the whole finalBalls list, which also includes any groups the caller
		// put in it before this call.
		System.out.println(db.getName() + ": " + db.sizeMiRNA() + " miRNA; " + identis.size() + " balls of identical target sets; " + finalBalls.size() + " balls of identical target sets+expression");
	}
	
	/**
	 * Joins the enum names with ';' and adds no trailing separator. For example, {RNA22, PicTar}
	 * gives "RNA22;PicTar", and an empty array gives "". The result names the merged database and
	 * the output interaction map.
	 */
	public static String generateString(PredictionType[] preds)
	{
		StringBuffer sb = new StringBuffer();

		for (int k=0; k<preds.length; k++)
		{
			if (k != 0)
			{
				sb.append(';');
			}
			sb.append(preds[k].toString());
		}
		
		return sb.toString();
	}
	
	/**
	 * Needs preds to have at least one element, and needs loadTargetsForGenes to return a database
	 * for each type. Changes the probe ids of miRNA in place and fills newMIRNA with one row per
	 * group. Writes prms/mir_overlap_status.txt relative to the working directory and writes
	 * collapsedPosFile. Returns one map whose interactions link group names to target genes, each
	 * labeled with the sources that predict it.
	 */
	public static InteractionMap generateCollapsedPredictionNetwork(PredictionType[] preds, float minCorrelation, float minTargetOverlap, ExtendedDataMatrix miRNA, ExtendedDataMatrix newMIRNA, GeneDB domain, String collapsedPosFile) throws IOException
	{
		MiRNATargetDB db = new MiRNATargetDB(generateString(preds));
		// Each source's database is kept apart in dbs so that edges can be labeled with their
		// source later; db holds the joined union.
		MiRNATargetDB[] dbs = new MiRNATargetDB[preds.length];

		dbs[0] = loadTargetsForGenes(preds[0], domain);

		// Consolidate 5p arms under the base miRNA name
		for (String mir : new ArrayList<String>(dbs[0].getMiRNAs()))
		{
			if (mir.contains("-5p"))
				dbs[0].renameMir(mir, mir.replace("-5p", ""));
		}

		db.join(dbs[0]);
		
		for (int k=1; k<preds.length; k++)
		{
			dbs[k] = loadTargetsForGenes(preds[k], domain);
			
			// Consolidate 5p arms under the base miRNA name
			for (String mir : new ArrayList<String>(dbs[k].getMiRNAs()))
			{
				if (mir.contains("-5p"))
					dbs[k].renameMir(mir, mir.replace("-5p", ""));
			}

			db.join(dbs[k]);
		}
		
		db.setName(generateString(preds));

		// Consolidate 5p arms under the base miRNA name
		for (int k=0; k<miRNA.sizeProbes(); k++)
		{
			String id = miRNA.getProbeId(k);
			if (id.contains("-5p"))
				miRNA.setProbeId(k, id.replace("-5p", ""));
		}
		// Applies the same renaming to the joined database, covering any "-5p" name it still
		// holds.
		for (String mir : new ArrayList<String>(db.getMiRNAs()))
		{
			if (mir.contains("-5p"))
				db.renameMir(mir, mir.replace("-5p", ""));
		}

		// DEBUG
		// Output the overlap status of every miRNA having predictions or expression
		BufferedWriter bw = OutputUtilities.openOutput("prms/mir_overlap_status.txt");
		bw.write("miRNA\tHas predictions\tHas expression\tNumber of targets\n");
		// Writes one line for each miRNA in either the joined database or the expression matrix.
		// The target count column appears only when predictions exist, so those lines have four
		// fields and the others have three.
		for (String mir : CollectionUtil.getUnion(db.getMiRNAs(), miRNA.getProbeIds()))
		{
			boolean hasPredictions = db.containsMiRNA(mir); 
			boolean hasExpression = miRNA.getProbeIds().contains(mir); 
			bw.write(mir + "\t" + hasPredictions + "\t" + hasExpression);
			
			if (hasPredictions)
				bw.write("\t" + db.getTargets(mir).size());
			
			bw.write("\n");
		}
		bw.close();
		// DEBUG ENDS
		
		
		// Create map of miRNA clusters
		AbstractList<Set<String>> balls = new ArrayList<Set<String>> ();
		// After this call db holds only miRNAs with expression, while the per-source databases in
		// dbs keep everything they loaded; the source lookup below uses dbs.
		collapseMiRNA(miRNA, db, balls, minCorrelation, minTargetOverlap);
		
		MatrixDataAnalyzer mda = new MatrixDataAnalyzer(miRNA);
		// Copies the condition titles and series so that the averaged rows added below line up
		// with the input columns.
		newMIRNA.setConditionTitles(miRNA.getConditionTitles());
		newMIRNA.setConditionSeries(miRNA.getConditionSeries());
		
		// To annotate positions of collapsed targets in miRNAs
		BufferedWriter bwCollapsedPos = OutputUtilities.openOutput(collapsedPosFile);
		
		InteractionMap outMap = new InteractionMap(generateString(preds));
		// source[k] is built in the same order as dbs, so an edge found in dbs[k] is labeled with
		// source[k].
		InteractionSource[] source = new InteractionSource[preds.length];
		for (int k=0; k<preds.length; k++)
		{
			source[k] = new InteractionSource(preds[k].toString(), "1", InteractionType.PROTEIN_DNA, "Prediction", "-", "-", "-"); 
		}

		for (Set<String> ball : balls)
		{
			// Creating ball's name
			String ballName = null;
			// Groups from collapseMiRNA are TreeSets, so names come out sorted. A multi-member
			// group is named by its members, each followed by ';', for example
			// "hsa-mir-15a;hsa-mir-16;". A singleton uses the bare miRNA name.
			String ballFirst = ball.iterator().next();
			if (ball.size() > 1)
			{
				StringBuffer sb = new StringBuffer();
				for (String m : ball)
				{
					sb.append(m);
					sb.append(';');
				}
				ballName = sb.toString();
			}
			else
			{
				ballName = ballFirst;
			}
			
			if (ballName.equals("hsa-mir-103;hsa-mir-107;hsa-mir-148b;hsa-mir-15a;hsa-mir-15b;hsa-mir-16;hsa-mir-191;hsa-mir-195;hsa-mir-218;hsa-mir-30b;hsa-mir-30c;hsa-mir-30e;hsa-mir-497;"))
			{
				int i = 1;
			}
			System.out.println("Ball " + ballName);
			
			// Adding expression row
			// In cases of multi-member ball, just using mean of all member's expression levels (and not kNN or some other sophisticated approach)
			float[] prof = mda.getAverageProfile(ball);
			newMIRNA.addRow(ballName, ballName, prof);

			// Adding targets
			Set<String> targets = db.getTargetIntersection(ball);
			for (String target : targets)
			{
				Interaction e = null;

				// addInteractionSource is called once for each member and source that lists the
				// pair, so one edge collects every source that supports it. setName below needs at
				// least one such call, because e holds the interaction from the last call.
				for (String mir : ball)
				{
					for (int k=0; k<dbs.length; k++)
					{
						if ((dbs[k].containsMiRNA(mir)) &&
							(dbs[k].getTargets(mir).contains(target)))
						{
							e = outMap.addInteractionSource(ballName, target, source[k], true, "-");
						}
					}
				}
				
				// Retrieve positions of all sites targeting this gene and map them to the ball
				AbstractList<Integer> poses = new ArrayList<Integer>();
				AbstractList<String> seqNames = new ArrayList<String>();
				// poses is an output parameter; it is filled with the site positions recorded for
				// the group's members on this target.
				db.getTargetPositions(ball, target, poses, seqNames);
				
				// Set the string describing each target site
				String str = "Target positions:" + poses.toString();
				e.setName(str);
				
				// Write down all positions of target sites that are mapped to the current ball's symbol
				bwCollapsedPos.write(ballName + "\t" + target + "\t");
				boolean first = true;
				for (Integer pos : poses)
				{
					if (first)
						first = false;
					else
						bwCollapsedPos.write(",");
					bwCollapsedPos.write(String.valueOf(pos));
				}
				bwCollapsedPos.write("\n");
			}
		}
		
		// To annotate positions of collapsed targets in miRNAs
		bwCollapsedPos.close();
		
		return outMap;
	}

	/**
	 * threeFive picks the "3" or "5" UTR files. useGeneIds picks the mapping from transcript id to
	 * gene id; otherwise the transcript-to-RefSeq mapping is used. Rows whose transcript has no
	 * mapping are skipped. Every kept row must have at least eight fields, since column 7 is
	 * parsed. Each prediction gets position -1 and two scores, folding then paired. A second pass
	 * adds the targets listed in the extended file without scores.
	 */
	public static MiRNATargetDB loadRNA22Predictions(boolean useGeneIds, boolean writeNetwork, String threeFive) throws IOException
	{
		MiRNATargetDB db = new MiRNATargetDB("RNA22");

		Map<String, String> conv = null;
		if (useGeneIds)
		{
			conv = TranslationUtilities.loadMapping(getRoot() + "interactions/hsa/miRNA/EnsT2Gene.txt"); 
		}
		else
		{
			conv = TranslationUtilities.loadMapping(getRoot() + "interactions/hsa/miRNA/RNA22/RNA22_HSA_" + threeFive + "UTR_predictions_ens2refseq.txt"); 
		}
		
		String filename = getRoot() + "interactions/hsa/miRNA/RNA22/RNA22_HSA_" + threeFive + "UTR_predictions.txt.gz"; 
		System.out.println("Reading RNA22 targets from " + filename);

		BufferedReader br = OutputUtilities.openInput(filename, CompressionType.GZIP);
		
		BufferedWriter bw = null;
		if (writeNetwork)
			bw = OutputUtilities.openOutput(getRoot() + "interactions/hsa/miRNA/RNA22/RNA22_HSA_" + threeFive + "UTR_predictions_processed.txt");
		
		Set<String> allENSTs = new HashSet<String>();
		
		String line = "";
		while (line != null)
		{
			line = br.readLine();
			if (line == null)
				break;
			
			String [] toks = line.split("\t");
			
			// Lines with fewer than three fields are skipped, and the check happens before the
			// transcript id is read.
			if (toks.length < 3)
				continue;
			
			allENSTs.add(toks[0]);
			String geneid = conv.get(toks[0]);
			if (geneid == null)
			{
				continue;
			}
			
			// Names are lowercased, and "_star" becomes "*", so "hsa-miR-21_star" turns into
			// "hsa-mir-21*".
			String miRNAName = toks[1].toLowerCase().replace("_star", "*");
			float foldingScore = Float.parseFloat(toks[2]);
			float pairedScore = Float.parseFloat(toks[7]);
			
			if (writeNetwork)
				bw.write(miRNAName + "\t" + geneid + "\n");
			
			db.addPrediction(miRNAName, geneid, -1, new float[] { foldingScore, pairedScore } );
		}
		if (writeNetwork)
			bw.close();
		br.close();
		
		// Loading the miRNA->ENSG (all putative) data
		Map<String, String> ensg2gene = StandardIdentifierConversions.getConversion(TaxonomyUniverse.getHuman(), IdentifierType.ENSEMBL_GENE, IdentifierType.ENTREZ_GENE);
		// Entries in the extended file are converted with the human Ensembl-gene-to-Entrez
		// conversion; a target with no conversion is skipped, and its miRNA name is only
		// lowercased.
		Map<String, Set<String>> extended = TranslationUtilities.loadMultiMapping(getRoot() + "interactions/hsa/miRNA/RNA22/extended_" + threeFive + "UTR.txt");
		for (String mir : extended.keySet())
		{
			for (String target : extended.get(mir))
			{
				target = ensg2gene.get(target);

				if (target == null)
					continue;

				// There are no scores here, so an empty score array is used
				db.addPrediction(mir.toLowerCase(), target, -1, new float[0]);
			}
		}
		
		return db;
	}
	
	/**
	 * Passes the TargetScan5 directory and a fixed 0.5 setting to the parser; the conserved and
	 * non-conserved loaders differ only in the parser method they call.
	 */
	public static MiRNATargetDB loadTargetScan5ConservedPredictions(Species species, boolean separateIntoMiRNA, boolean useGeneIds, GeneDB domain) throws IOException
	{
		TargetScanParser tsp = new TargetScanParser();
		return tsp.loadTargetScan5ConservedPredictions(species, getRoot() + "interactions/hsa/miRNA/TargetScan5/", separateIntoMiRNA, useGeneIds, domain, 0.5f);
	}
	
	public static MiRNATargetDB loadTargetScan5NonConservedPredictions(Species species, boolean separateIntoMiRNA, boolean useGeneIds, GeneDB domain) throws IOException
	{
		TargetScanParser tsp = new TargetScanParser();
		return tsp.loadTargetScan5NonConservedPredictions(species, getRoot() + "interactions/hsa/miRNA/TargetScan5/", separateIntoMiRNA, useGeneIds, domain, 0.5f);
	}
	
	/**
	 * Reads the conserved TargetScan4 file and its miR family file through the generic loader
	 * below.
	 */
	public static MiRNATargetDB loadTargetScan4ConservedPredictions(Species species, boolean separateIntoMiRNA, boolean useGeneIds, boolean writeNetwork, GeneDB domain) throws IOException 
	{
		return loadTargetScanPredictions(species, separateIntoMiRNA, PredictionType.TARGETSCAN4_CONSERVED, getRoot() + "interactions/hsa/miRNA/TargetScan4/Conserved_Family_Conserved_Targets_Info.txt.gz", getRoot() + "interactions/hsa/miRNA/TargetScan4/miR_Family_info.txt", useGeneIds, writeNetwork, domain);		
	}
	
	/**
	 * Reads the family-to-members table first, because the parser needs it to give predictions to
	 * individual miRNAs when separateIntoMiRNA is set. The parser fills db, and also fills map
	 * with miRNA to target to an integer value. Targets are Entrez gene ids when useGeneIds is
	 * set, otherwise RefSeq ids. With writeNetwork, map is written as miRNA, target and value
	 * separated by TABs.
	 */
	public static MiRNATargetDB loadTargetScanPredictions(Species species, boolean separateIntoMiRNA, PredictionType pred, String filename, String familyFilename, boolean useGeneIds, boolean writeNetwork, GeneDB domain) throws IOException
	{
		System.out.println("Loading TargetScan predictions from " + filename);
		
		Map<String, Set<String>> family2members = TargetScanParser.loadTargetScanFamily2Members(species, familyFilename, TargetScanFormat.TARGETSCAN_OLD);
		
		Map<String, String> map2refseq = TranslationUtilities.loadMapping(getRoot() + "annotation/hsa/miRNA/name2singleRefseq.txt");
		
		MiRNATargetDB db = new MiRNATargetDB(pred.toString());
		
		Map<String, Map<String, Integer>> map = new HashMap<String, Map<String, Integer>>();
		
		TargetScanParser.parseTargetScanPredictions(species, separateIntoMiRNA, filename, CompressionType.GZIP, family2members, db, map, useGeneIds ? IdentifierType.ENTREZ_GENE : IdentifierType.REFSEQ, map2refseq, null, domain, IdentifierType.GENE_SYMBOL);
		
		if (writeNetwork)
		{
			BufferedWriter bw = OutputUtilities.openOutput(getRoot() + "interactions/hsa/miRNA/TargetScan3/TargetScan_processed.txt");
			for (String miRNA : map.keySet())
			{
				Map<String, Integer> map2 = map.get(miRNA);
				for (String target : map2.keySet())
				{
					if (useGeneIds)
						bw.write(miRNA + "\t" + target + "\t" + map2.get(target) + "\n");
					else
						bw.write(miRNA + "\t" + target + "\t" + map2.get(target) + "\n");
				}
			}
			bw.close();
			
			return db;
		}
	
		return db;
	}

	/**
	 * Skips a header line, then reads columns 4, 5 and 7 of each row. Column 4 is split on ':'
	 * into an id and a miRNA name, and only names starting with "hsa" are kept. With useGeneId the
	 * id is mapped to a gene id, and rows without a mapping are skipped. Column 5 is the score and
	 * column 7 the start position.
	 */
	public static MiRNATargetDB loadPicTarTargets(boolean useGeneId, boolean writeNetwork) throws IOException
	{
		String filename = ScriptBase.getRoot() + "interactions/hsa/miRNA/PicTar/Pictar_Predictions.txt";
		System.out.println("Loading PicTar targets from " + filename);
		
		BufferedReader br = OutputUtilities.openInput(filename, CompressionType.UNCOMPRESSED);
		BufferedWriter bwOut = null;

		if (writeNetwork)
		{
			bwOut = OutputUtilities.openOutput(ScriptBase.getRoot() + "interactions/hsa/miRNA/PicTar/pictarMap.txt");
		}
		
		Map<String, String> mapping = TranslationUtilities.loadMapping(ScriptBase.getRoot() + "annotation/hsa/UCSC/UCSC_hg17_Known2Gene.txt.gz", CompressionType.GZIP);
		Map<String, String> mapping2 = TranslationUtilities.loadMapping(ScriptBase.getRoot() + "interactions/hsa/miRNA/MIRZv2/mirzv2_refseq2gene.txt");
		// putAll lets the second mapping replace the first wherever both have the same key.
		mapping.putAll(mapping2);
		
		MiRNATargetDB db = new MiRNATargetDB("PicTar");
		
		String line = br.readLine();
		while (line != null)
		{
			line = br.readLine();
			if (line == null)
				break;
			
			String[] toks = line.split("\t");
			
			String[] toks2 = toks[4].split(":");
			if (!toks2[1].substring(0,3).equals("hsa"))
				continue;
			
			String geneid = toks2[0];
			if (useGeneId)
			{
				geneid = mapping.get(toks2[0]);
				if (geneid == null)
					continue;
			}
			float score = Float.parseFloat(toks[5]);
			
			// Names are lowercased and "-star" becomes "*", in line with the other loaders.
			String mirna = toks2[1].toLowerCase().replace("-star", "*");
			String target = geneid;
			if (writeNetwork)
				bwOut.write(mirna + "\t" + target + "\n");
			
			int startPos = Integer.parseInt(toks[7]); 
			db.addPrediction(mirna, target, startPos, new float[] { score });
		}
		
		br.close();
		
		if (writeNetwork)
			bwOut.close();
		
		return db;
	}

	/**
	 * Skips a header line. Column 6 holds "id:miRNA", and only "hsa" names are kept. With
	 * useGeneIds the id goes through the RefSeq-to-gene mapping, and ids without a mapping are
	 * dropped. Rows are kept when the score in column 8 is at least thres: with 0.5, a score of
	 * 0.5 is kept and 0.49 is not. Column 4 gives the start position.
	 */
	public static MiRNATargetDB loadMirZTargets(boolean useGeneIds, float thres, boolean writeNetwork) throws IOException
	{
		String filename = ScriptBase.getRoot() + "interactions/hsa/miRNA/MIRZ/mirz_hg_targets_FullList_flat.tab.gz";
		System.out.println("Loading MIRZ targets from " + filename);
		
		BufferedReader br = OutputUtilities.openInput(filename, CompressionType.GZIP);
		BufferedWriter bwOut = null;
		
		if (writeNetwork)
			bwOut = OutputUtilities.openOutput(ScriptBase.getRoot() + "interactions/hsa/miRNA/MIRZ/mirzMap.txt");
		
		Map<String, String> mapping = TranslationUtilities.loadMapping(ScriptBase.getRoot() + "interactions/hsa/miRNA/MIRZ/mirz_hg_targets_FullList_flat_RefSeq2Gene.txt");
		
		MiRNATargetDB db = new MiRNATargetDB("MIRZ");
		
		String line = br.readLine();
		while (line != null)
		{
			line = br.readLine();
			if (line == null)
				break;
			
			String[] toks = line.split("\t");
			
			String[] toks2 = toks[6].split(":");
			if (!toks2[1].substring(0,3).equals("hsa"))
				continue;
			
			String geneid = toks2[0];
			if (useGeneIds)
			{
				geneid = mapping.get(toks2[0]);
			}
			if (geneid == null)
				continue;
			
			float pscore = Float.parseFloat(toks[8]);
			if (pscore < thres)
				continue;
			
			String mirna = toks2[1].toLowerCase();
			String target = geneid;
			if (writeNetwork)
				bwOut.write(mirna + "\t" + target + "\n");
			
			int startPos = Integer.parseInt(toks[4]); 
			db.addPrediction(mirna, target, startPos, new float[] { pscore });
		}
		
		br.close();
		
		if (writeNetwork)
			bwOut.close();
		
		return db;
	}

	/**
	 * Skips a header line. The score check on column 7 (kept when at least thres) runs before the
	 * "hsa" check on the miRNA part of column 5. The target is the part of column 0 before the
	 * first '|', mapped to a gene id when useGeneIds is set. RefSeq ids that pass both checks but
	 * have no mapping are gathered and written afterwards to mirzv2_unknown_refseqs.txt; that file
	 * is rewritten on every call, even when it is empty.
	 */
	public static MiRNATargetDB loadMirZV2Targets(boolean useGeneIds, float thres, boolean writeNetwork) throws IOException
	{
		String filename = ScriptBase.getRoot() + "interactions/hsa/miRNA/MIRZv2/hg_targets_FullList.tab.gz";
		System.out.println("Loading MIRZ targets from " + filename);
		
		BufferedReader br = OutputUtilities.openInput(filename, CompressionType.GZIP);
		BufferedWriter bwOut = null;
		
		if (writeNetwork)
			bwOut = OutputUtilities.openOutput(ScriptBase.getRoot() + "interactions/hsa/miRNA/MIRZv2/mirzMap.txt");
		
		Map<String, String> mapping = TranslationUtilities.loadMapping(ScriptBase.getRoot() + "interactions/hsa/miRNA/MIRZv2/mirzv2_refseq2gene.txt");
		
		MiRNATargetDB db = new MiRNATargetDB("MIRZ");

		String line = br.readLine();
		HashSet<String> refSeqs = new HashSet<String>();
		while (line != null)
		{
			line = br.readLine();
			if (line == null)
				break;
			
			String[] toks = line.split("\t");
			
			float pscore = Float.parseFloat(toks[7]);
			if (pscore < thres)
				continue;
			
			String[] toks2 = toks[5].split(":");
			if (!toks2[0].substring(0,3).equals("hsa"))
				continue;
			
			String refseq = toks[0].split("\\|")[0];
			String target = refseq;
			if (useGeneIds)
			{
				target = mapping.get(refseq);
			}
			if (target == null)
			{
				refSeqs.add(refseq);
				continue;
			}
			
			String mirna = toks2[0].toLowerCase();
			if (writeNetwork)
				bwOut.write(mirna + "\t" + target + "\n");
			
			int startPos = Integer.parseInt(toks[1]); 
			db.addPrediction(mirna, target, startPos, new float[] { pscore });
		}
		
		br.close();
		if (writeNetwork)
			bwOut.close();
		
		BufferedWriter bw = OutputUtilities.openOutput(ScriptBase.getRoot() + "interactions/hsa/miRNA/MIRZv2/mirzv2_unknown_refseqs.txt");
		for (String id : refSeqs)
		{
			bw.write(id + "\n");
		}
		bw.close();
		
		return db;
	}
	
	public static MiRNATargetDB loadMiRBaseTargets(float thres, boolean writeNetwork) throws IOException
	{
		String filename = ScriptBase.getRoot() + "interactions/hsa/miRNA/MirBase/mirbase.txt";
		System.out.println("Reading MIRANDA targets from " + filename);

		BufferedReader br = OutputUtilities.openInput(filename);

		Map<String, String> mapping = TranslationUtilities.loadMapping(ScriptBase.getRoot() + "interactions/hsa/miRNA/MirBase/mirbase_enst2Gene.txt");
		
		// Four lines are skipped; the fifth line is read as the header, and the array from
		// splitting it is reused as the buffer passed to splitIntoBuffer for every data line.
		br.readLine();
		br.readLine();
		br.readLine();
		br.readLine();
		
		String line = br.readLine();
		String[] toks = line.split("\t");
		MiRNATargetDB db = new MiRNATargetDB("MIRBASE");
		BufferedWriter bwOut = null;
		if (writeNetwork)
			bwOut = OutputUtilities.openOutput(ScriptBase.getRoot() + "interactions/hsa/miRNA/MirBase/mirbaseMap.txt");
		
		HashSet<String> ensTs = new HashSet<String>();
		
		int count = 0;
		while (line != null)
		{
			line = br.readLine();
			if (line == null)
				break;
			
			Strings.splitIntoBuffer(line, "\t", toks);
			
			// Skip non-human miRNA results
			if (!toks[1].substring(0,3).equals("hsa"))
				continue;
			
			String geneid = mapping.get(toks[11]);
			if (geneid == null)
			{
				ensTs.add(toks[11]);
				continue;
			}
			
			float pval = Float.parseFloat(toks[10]);
			// Rows are kept when the p-value in column 10 is at most thres; loadTargetsForGenes
			// passes 0.005, so 0.004 is kept and 0.006 is not. Column 9 is stored as the score and
			// column 5 as the start position.
			if (pval > thres)
				continue;
			
			int startPos = Integer.parseInt(toks[5]);

			float score = Float.parseFloat(toks[9]);
			
			String mirna = toks[1].toLowerCase(); 
			String target = geneid;
			db.addPrediction(mirna, target, startPos, new float[] { score });
			count++;
			
			if (writeNetwork)
				bwOut.write(mirna + "\t" + geneid + "\n" );
		}
		
		if (writeNetwork)
			bwOut.close();
		br.close();
		
		return db;
	}
	
	/**
	 * Reads from the first line on, with no header skip. substring(2) and substring(5) drop
	 * fixed-length prefixes from the miRNA and target fields. Predictions get position -1 and no
	 * scores.
	 */
	public static MiRNATargetDB loadMIRANDANew() throws IOException
	{
		BufferedReader br = OutputUtilities.openInput("Y:\\someuser\\TargetPrediction\\miranda_pred.txt");
		
		MiRNATargetDB db = new MiRNATargetDB("MIRANDA New");
		
		String line = br.readLine(); 
		while (line != null)
		{
			String[] toks = line.split("\t");
			
			String mirna = toks[0].substring(2);
			String target = toks[1].substring(5);
			db.addPrediction(mirna, target, -1, new float[0]);
			
			line = br.readLine();
		}
		br.close();
		
		return db;
	}
	
	/**
	 * Skips a header line. Each row names a miRNA in column 1 and a gene in column 2, and the gene
	 * is looked up in domain in upper case. The stored target is the identifier of the domain
	 * entry, so targets share domain's identifier type.
	 */
	public static MiRNATargetDB loadTarBaseFile(String name, String filename, GeneDB domain) throws IOException
	{
		System.out.println("Reading TarBase file " + filename);
		
		MirFamiliesDB famDB = new MirFamiliesDB(getRoot() + "annotation/hsa/miRNA/miFam.dat", getRoot() + "annotation/hsa/miRNA/miRNA.dat"); 

		MiRNATargetDB db = new MiRNATargetDB(name);
		
		BufferedReader br = OutputUtilities.openInput(filename, CompressionType.UNCOMPRESSED);
		
		String line = br.readLine();
		while (line != null)
		{
			line = br.readLine();
			if (line == null)
				break;
			
			String[] toks = line.split("\t");

			// Adding "hsa-" and making lowercase to match the human miRNA naming
			String miRNA = "hsa-" + toks[1].toLowerCase(); 

			// Only genes that are in the domain space are kept
			GeneDBEntry vue = domain.getEntry(toks[2].toUpperCase());
			if (vue == null)
				continue;
			
			// The prediction is duplicated for all members of the miRNA's family in miFam.dat;
			// a miRNA without a family is kept under its own name
			HashSet<String> members = new HashSet<String>();
			if (famDB.getFamilyIds(miRNA, "hsa") != null)
			{
				members.addAll(famDB.getFamilyIds(miRNA, "hsa"));
			}
			else
			{
				members.add(miRNA);
			}
			for (String member : members)
				db.addPrediction(member, vue.getIdentifier(), -1, new float[0]);
		}
		
		br.close();
		
		return db;
	}
	
	/**
	 * Uses the same sources as loadTargetsForGenes, but with gene-id mapping turned off, so
	 * targets stay in each source's own transcript or RefSeq ids. Returns null for a null type and
	 * for any type without a case here, for example the TARGETSCAN5, PITA6 and MIRBASE types.
	 */
	public static MiRNATargetDB loadTargetsForRefseqs(PredictionType pred, GeneDB domain) throws IOException
	{
		if (pred == null)
			return null;
		
		TargetScanParser tsp = new TargetScanParser();
		
		switch (pred)
		{
			case RNA22:
				return loadRNA22Predictions(false, false, "3");
			case RNA22_5:
				return loadRNA22Predictions(false, false, "5");
			case TARGETSCAN4_CONSERVED:
				return loadTargetScan4ConservedPredictions(TaxonomyUniverse.getHuman(), true, false, false, domain);
			case TARGETSCAN4_NONCONSERVED:
				return loadTargetScan4NonConservedPredictions(TaxonomyUniverse.getHuman(), true, false, false, domain);
			case TARGETSCAN42_CONSERVED:
				return tsp.loadTargetScan42Predictions(TaxonomyUniverse.getHuman(), getRoot() + "interactions/hsa/miRNA/TargetScan4.2/", true, true, false, domain);
			case TARGETSCAN42_NONCONSERVED:
				return tsp.loadTargetScan42Predictions(TaxonomyUniverse.getHuman(), getRoot() + "interactions/hsa/miRNA/TargetScan4.2/", true, false, false, domain);
			case MIRZ:
				return loadMirZTargets(false, 0.5f, false);
			case MIRZ_V2:
				return loadMirZV2Targets(false, 0.5f, false);
			case PicTar:
				return loadPicTarTargets(false, false);
			case PITA_FLANK_TOP:
				return loadPITAPredictions(getRoot() + "interactions/hsa/miRNA/PITA/PITA_sites_hg18_top_3_15.tab.gz", TaxonomyUniverse.getHuman(), false, -5);
			case PITA_FLANK_ALL:
				return loadPITAPredictions(getRoot() + "interactions/hsa/miRNA/PITA/PITA_sites_hg18_all_3_15.tab.gz", TaxonomyUniverse.getHuman(), false, -5);
			case PITA_NOFLANK_TOP:
				return loadPITAPredictions(getRoot() + "interactions/hsa/miRNA/PITA/PITA_sites_hg18_top_0_0.tab.gz", TaxonomyUniverse.getHuman(), false, -5);
			case PITA_NOFLANK_ALL:
				return loadPITAPredictions(getRoot() + "interactions/hsa/miRNA/PITA/PITA_sites_hg18_all_0_0.tab.gz", TaxonomyUniverse.getHuman(), false, -5);
			default:
				return null;
		}
	}
	
	/**
	 * Reads previously saved binary databases; only RNA22, TARGETSCAN4_CONSERVED, MIRZ and PicTar
	 * have files, and every other type returns null.
	 */
	public static MiRNATargetDB loadBinaryTargetsForGenes(PredictionType pred, GeneDB domain) throws IOException
	{
		if (pred == null)
			return null;
		
		switch (pred)
		{
			case RNA22:
				return MiRNATargetDB.readBinary(getRoot() + "interactions/hsa/miRNA/RNA22/RNA22_genes_with_positions.bin");
			case TARGETSCAN4_CONSERVED:
				return MiRNATargetDB.readBinary(getRoot() + "interactions/hsa/miRNA/TargetScan4/TargetScan4_genes.bin");
			case MIRZ:
				return MiRNATargetDB.readBinary(getRoot() + "interactions/hsa/miRNA/MIRZ/MIRZ_genes.bin");
			case PicTar:
				return MiRNATargetDB.readBinary(getRoot() + "interactions/hsa/miRNA/PicTar/PicTar_genes.bin");
			default:
				return null;
		}
	}
	
	/**
	 * Splits predictions into individual miRNAs by default.
	 */
	public static MiRNATargetDB loadTargetsForGenes(PredictionType pred, GeneDB domain) throws IOException
	{
		return loadTargetsForGenes(pred, domain, true);
	}
	
	/**
	 * Maps each type to a loader with gene-id targets and fixed thresholds: 0.5 for MIRZ, 0.005
	 * p-value for MIRBASE, and -5 delta for the older PITA files. Returns null for a null type and
	 * for the TARGETSCAN42 types, including worm and fly.
	 */
	public static MiRNATargetDB loadTargetsForGenes(PredictionType pred, GeneDB domain, boolean separateIntoMiRNA) throws IOException
	{
		Species human = TaxonomyUniverse.getHuman();
		if (pred == null)
			return null;
		
		switch (pred)
		{
			case RNA22:
				return loadRNA22Predictions(true, false, "3");
			case RNA22_5:
				return loadRNA22Predictions(true, false, "5");
			case TARGETSCAN4_CONSERVED:
				return loadTargetScan4ConservedPredictions(human, separateIntoMiRNA, true, false, domain);
			case TARGETSCAN4_NONCONSERVED:
				return loadTargetScan4NonConservedPredictions(human, separateIntoMiRNA, true, false, domain);
			case TARGETSCAN5_CONSERVED:
				return loadTargetScan5ConservedPredictions(human, separateIntoMiRNA, true, domain);
			case TARGETSCAN5_NONCONSERVED:
				return loadTargetScan5NonConservedPredictions(human, separateIntoMiRNA, true, domain);
			case PITA6_TOP:
				return new PITAParser().loadPITA6Predictions(human, ScriptBase.getRoot() + "interactions/hsa/miRNA/PITA6/", true, false, true);
			case PITA6_TOP_FLANK:
				return new PITAParser().loadPITA6Predictions(human, ScriptBase.getRoot() + "interactions/hsa/miRNA/PITA6/", true, true, true);
			case PITA6_ALL:
				return new PITAParser().loadPITA6Predictions(human, ScriptBase.getRoot() + "interactions/hsa/miRNA/PITA6/", false, false, true);
			case PITA6_ALL_FLANK:
				return new PITAParser().loadPITA6Predictions(human, ScriptBase.getRoot() + "interactions/hsa/miRNA/PITA6/", false, true, true);
			case MIRBASE:
				return loadMiRBaseTargets(0.005f, false);
			case MIRZ:
				return loadMirZTargets(true, 0.5f, false);
			case MIRZ_V2:
				return loadMirZV2Targets(true, 0.5f, false);
			case PicTar:
				return loadPicTarTargets(true, false);
			case PITA_FLANK_TOP:
				return loadPITAPredictions(getRoot() + "interactions/hsa/miRNA/PITA/PITA_sites_hg18_top_3_15.tab.gz", human, true, -5);
			case PITA_FLANK_ALL:
				return loadPITAPredictions(getRoot() + "interactions/hsa/miRNA/PITA/PITA_sites_hg18_all_3_15.tab.gz", human, true, -5);
			case PITA_NOFLANK_TOP:
				return loadPITAPredictions(getRoot() + "interactions/hsa/miRNA/PITA/PITA_sites_hg18_top_0_0.tab.gz", human, true, -5);
			case PITA_NOFLANK_ALL:
				return loadPITAPredictions(getRoot() + "interactions/hsa/miRNA/PITA/PITA_sites_hg18_all_0_0.tab.gz", human, true, -5);
			default:
				return null;
		}
	}
	
	/**
	 * Groups miRNA names by seed. The seed is the 7 characters at indices 1 to 7 of column 2, in
	 * upper case, so "ABCDEFGHIJ" gives "BCDEFGH". The lowercased name in column 0 is added to
	 * that seed's set. Each id in ids that splits on ';' into more than one part is then added to
	 * every seed set of each of its parts. Group names such as "hsa-mir-15a;hsa-mir-16;" split
	 * into two parts, since split drops the trailing empty string.
	 */
	public static SimpleAnnotationDB buildSeedAnnotationDB(Set<String> ids) throws IOException
	{
		SimpleAnnotationDB db = new SimpleAnnotationDB("miRNA seeds");
		
		String [][] mirnaCharacteristics = OutputUtilities.readStringTable(getRoot() + "annotation/hsa/miRNA/miRNA chip sequences.txt", true);
		for (int k=0; k<mirnaCharacteristics.length; k++)
		{
			String seed = mirnaCharacteristics[k][2].substring(1, 8).toUpperCase();
			
			if (!db.containsAnnotation(seed))
				db.addAnnotationSet(new SimpleAnnotationSet(seed, seed));
			db.getAnnotationSet(seed).addGene(mirnaCharacteristics[k][0].toLowerCase());
		}
		
		for (String id : ids)
		{
			String[] toks = id.split(";");
			if (toks.length > 1)
			{
				for (String tok : toks)
				{
					for (AnnotationSet as : db.getAnnotationsForGene(tok))
					{
						as.addGene(id);
					}
				}
			}
		}
		
		return db;
	}
	
	/**
	 * Reads UTR sequences from refseq_utrs.txt.gz in the working directory and keeps those in
	 * bgSet. Each sequence length is stored under its header. Prints the MedianEvaluator result
	 * over all kept headers, then over each module's node identifiers.
	 */
	public static void analyzeUTRLenths(ModuleSet sm, Set<String> bgSet) throws IOException 
	{
		BasicSequenceContainer utrs3 = new BasicSequenceContainer();
		utrs3.readSequences("refseq_utrs.txt.gz", CompressionType.GZIP);
		utrs3.retainSequences(bgSet);
		
		AbstractList<String> allRefseqs = new ArrayList<String>();
		Map<String, Float> utrLength = new HashMap<String, Float>();
		for (BasicSequence seq : utrs3.getSequences())
		{
			float len = seq.getSeq().length();
			utrLength.put(seq.getHeader(), len);
			allRefseqs.add(seq.getHeader());
		}
		
		MedianEvaluator medEval = new MedianEvaluator(utrLength);
		System.out.println("Overall average: " + medEval.evaluate(allRefseqs));
		
		for (Module mod : sm.getModules())
		{
			System.out.println("Average UTR length in " + mod.getTitle() + ":\t" + medEval.evaluate(mod.getNodeIdentifiers()));
		}
	}

	/**
	 * The constant names are used through toString as database, map and source names, so renaming
	 * a constant changes those output labels.
	 */
	public static enum PredictionType
	{
		RNA22,
		RNA22_5,
		TARGETSCAN42_WORM,
		TARGETSCAN42_FLY,
		TARGETSCAN4_CONSERVED,
		TARGETSCAN4_NONCONSERVED,
		TARGETSCAN42_CONSERVED,
		TARGETSCAN42_NONCONSERVED,
		TARGETSCAN5_CONSERVED,
		TARGETSCAN5_NONCONSERVED,
		PITA6_TOP,
		PITA6_TOP_FLANK,
		PITA6_ALL,
		PITA6_ALL_FLANK,
		MIRBASE,
		MIRZ,
		MIRZ_V2,
		PicTar,
		PITA_FLANK_TOP,
		PITA_FLANK_ALL,
		PITA_NOFLANK_TOP,
		PITA_NOFLANK_ALL
	}

	/**
	 * Builds a multi-map from array probe id to RefSeq ids, going through the probe sequence. The
	 * thesaurus header line is skipped. Column 1 is the probe id, and rows whose probe is not in
	 * expData are ignored. Column 9 is the sequence, looked up in the sequence-to-RefSeq table. A
	 * probe can gain several RefSeq ids, and rows whose sequence is missing from the table add
	 * nothing.
	 */
	public static HashMap<String, Set<String>> loadIllumina2RefSeq(ExtendedDataMatrix expData) throws IOException
	{
		HashMap<String, Set<String>> illumina2refseq = new HashMap<String, Set<String>>();
		
		Map<String, Set<String>> seq2refseq = TranslationUtilities.loadMultiMapping(ScriptBase.getRoot() + "annotation/Illumina/All-Human-Hits-on-Human-Illumina-Array.txt", "\t", 2, 10);
		
		BufferedReader br = OutputUtilities.openInput(ScriptBase.getRoot() + "annotation/Illumina/Illumina thesaurus.txt", CompressionType.UNCOMPRESSED);
		String line = br.readLine();
		while (line != null)
		{
			line = br.readLine();
			if (line == null)
				break;
			
			String[] toks = line.split("\t");
			
			String illum = toks[1];
			if (expData.getProbeIndex(illum) == -1)
				continue;
			
			String seq = toks[9];
			Set<String> refseqs = seq2refseq.get(seq);
			if (refseqs == null)
				continue;
			
			for (String refseq : refseqs)
			{
				CollectionUtil.addToMultiMap(toks[1], refseq, illumina2refseq);
			}
		}
		br.close();
		
		return illumina2refseq;
	}

	/**
	 * Loads a fixed expression file into outMat without estimating missing values. It then applies
	 * the BY_THRESHOLD filter to absolute values with the given threshold and returns the filtered
	 * matrix in place of the loaded one.
	 */
	public static ExtendedDataMatrix loadmRNAExpFile(float threshold) throws IOException
	{
		ExtendedDataMatrix outMat = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "SCD mRNA expression");
		
		MatrixCollapsor matrixCollapsor = new MatrixCollapsor(CollapsingMethod.PROFILE_AVERAGE);
		
		loadDataSimple(getRoot() + "expression/hsa/miRNA/novel_mRNA_collapsed_not_normalized.txt", outMat, true, EstimationMethod.NO_ESTIMATION);

		MatrixDataValuesFilter mdvf = new MatrixDataValuesFilter(MatrixDataValuesFilter.FilterMethod.BY_THRESHOLD, PatternDescriptorType.ABSOLUTE_VALUE, threshold);
		outMat = mdvf.filter(outMat);
		
		return outMat;
	}

	
	/**
	 * Skips a header line and reads eight tab-separated fields per line. useGeneIds needs species
	 * to be human or mouse, because only those get a RefSeq-to-gene table. When an id maps to
	 * several genes, the first one returned by the set's iterator is used. Rows are kept when the
	 * delta in column 6 is at most deltaThres: with -5, -7.2 is kept and -3.1 is not. Column 2 is
	 * the position, and delta and conservation are stored as scores.
	 */
	public static MiRNATargetDB loadPITAPredictions(String filename, Species species, boolean useGeneIds, float deltaThres) throws IOException
	{
		System.out.println("Reading PITA targets from " + filename);

		MiRNATargetDB db = new MiRNATargetDB("PITA predictions");
		
		BufferedReader br = OutputUtilities.openInput(filename, CompressionType.GZIP);
		
		String line = br.readLine();
		Map<String, Set<String>> refseq2gene = null;
		if (species.getTaxaID() == TaxonomyUniverse.getHuman().getTaxaID())
			refseq2gene = TranslationUtilities.loadMultiMapping(getRoot() + "expression/hsa/miRNA/mRNA_refseq2gene.txt");
		else if (species.getTaxaID() == TaxonomyUniverse.getMouse().getTaxaID())
			refseq2gene = TranslationUtilities.loadMultiMapping(getRoot() + "conversion/mmu/Mouse.GenBank2Gene.txt");
		
		String[] toks = new String[8];
		while (line != null)
		{
			line = br.readLine();
			if (line == null)
				break;
			
			edu.mitetix.compbio.util.Strings.splitIntoBuffer(line, "\t", toks);
			
			String id = toks[0];
			if (useGeneIds)
			{
				if (!refseq2gene.containsKey(id))
					continue;
				id = refseq2gene.get(id).iterator().next();
			}
			
			String mir = toks[1].toLowerCase();
			int pos = Integer.parseInt(toks[2]);
			float delta = Float.parseFloat(toks[6]);
			if (delta > deltaThres)
				continue;
			float conservation = Float.parseFloat(toks[7]);
			db.addPrediction(mir, id, pos, new float[] { delta, conservation });
		}
		
		br.close();
		
		return db;
	}

	/**
	 * Returns null when the target is unknown and "" when no sites have positions. Otherwise it
	 * lists sites in position order and groups a site with the next one when they are less than 10
	 * apart. Each group is printed as the miRNA names in brackets, a colon and the group's last
	 * position, with no separator between groups. Example: A at 100, B at 105, C at 200 gives
	 * "[A,B]:105[C]:200".
	 */
	public static String generateTargetingString(MiRNATargetDB db, String target)
	{
		StringBuffer sb = new StringBuffer();
		
		AbstractList<String> mirs = new ArrayList<String>();
		AbstractList<Integer> poses = new ArrayList<Integer>();
		
		if (!db.containsTarget(target))
			return null;
		// mirs and poses are filled in step, so each index pairs one site position with its miRNA;
		// a miRNA with several sites appears several times.
		for (String mir : db.getMiRNAs(target))
		{
			MiRNATargetSiteInfo siteInfo = db.getSiteInfo(mir, target);
			for (Integer pos : siteInfo.getSitePositions())
			{
				mirs.add(mir);
				poses.add(pos);
			}
		}
		
		if (poses.isEmpty())
		{
			return "";
		}
		
		int[] posArr = new int[poses.size()];
		for (int k=0; k<posArr.length; k++)
			posArr[k] = poses.get(k);
	
		// The loop below reads posArr[k] alongside mirs.get(order[k]), so it relies on
		// sortWithRanks leaving posArr in ascending order and returning the original index of each
		// sorted entry.
		int[] order = VecCalc.sortWithRanks(posArr);
		
		AbstractList<String> curList = new ArrayList<String>();
		
		for (int k=0; k<order.length; k++)
		{
			String mir = mirs.get(order[k]);
			int thisPos = posArr[k];
			
			int nextPos;
			
			// Sites less than 10 positions apart are grouped together
			if ((k < order.length - 1) &&
				((nextPos = posArr[k+1]) - thisPos < 10))
			{
				curList.add(mir);
				continue;
			}

			// next site location is different. Output the current site location, together with the current list as ID 
			curList.add(mir);
			sb.append('[');
			sb.append(curList.get(0));
			for (int j=1; j<curList.size(); j++)
			{
				sb.append(',');
				sb.append(curList.get(j));
			}
			sb.append(']');
			sb.append(':');
			sb.append(thisPos);
			
			curList.clear();
		}
		
		
		return sb.toString();
	}


	/**
	 * Loads the conserved set first, then joins it into the non-conserved set, so the database
	 * returned keeps the non-conserved name and also holds every conserved prediction.
	 */
	public static MiRNATargetDB loadTargetScan4NonConservedPredictions(Species species, boolean separateIntoMiRNA, boolean useGeneIds, boolean writeNetwork, GeneDB domain) throws IOException
	{
		MiRNATargetDB conserved = loadTargetScan4ConservedPredictions(species, separateIntoMiRNA, useGeneIds, writeNetwork, domain);
		MiRNATargetDB nonconserved = loadTargetScanPredictions(species, separateIntoMiRNA, PredictionType.TARGETSCAN4_NONCONSERVED, getRoot() + "interactions/hsa/miRNA/TargetScan4/Nonconserved_Family_Info.txt.gz", getRoot() + "interactions/hsa/miRNA/TargetScan4/miR_Family_info.txt", useGeneIds, writeNetwork, domain);
		nonconserved.join(conserved);		
		
		return nonconserved;
	}
}
