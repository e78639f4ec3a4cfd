package scripts.zf;
import edu.mitetix.compbio.genedb.NCBIGeneDB;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.math.ListCalc;
import edu.mitetix.compbio.pathway.AnnotationDB;
import edu.mitetix.compbio.pathway.AnnotationDBManager;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.stat.StatUtils;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import scripts.ScriptBase;

/**
 * Scripts comparing lincRNA flanking genes and their relative orientations, both against random
 * regions and across species.
 */
public class AnalyzeChromatinMarks extends ScriptBase
{
	
	public enum FlankCriterion
	{
		DISTANCE,
		CLOSEST,
		FLANKING
	}

	public enum RelativeOrientationExtended
	{
		DIVERGENT_SAME_PROMOTER,
		DIVERGENT_IMMEDIATE,
		CONVERGENT_IMMEDIATE,
		TANDEM_UPSTREAM_IMMEDIATE,
		TANDEM_DOWNSTREAM_IMMEDIATE,
		DIVERGENT_DISTANT,
		CONVERGENT_DISTANT,
		TANDEM_UPSTREAM_DISTANT,
		TANDEM_DOWNSTREAM_DISTANT,
		TANDEM_IMMEDIATE,
		TANDEM_DISTANT
	}
	
	public static void analyzeFlankingGenes(String outFile, Species species, LocatedGeneDb allGeneDb, Map<String, String> ens2gene,
			LocatedGeneDb allLincDB, Map<String, String> chrLengths, NCBIGeneDB domain, AnnotationDBManager paths, int rands, long maxDist) throws IOException
	{
		// Shallow copies keep the removals below out of the caller's dbs.
		LocatedGeneDb genes = allGeneDb.getShallowCopy();
		genes.removeNonCoding(0);
		LocatedGeneDb lincDB = allLincDB.getShallowCopy();
		// Drops lincs that overlap any coding gene.
		lincDB.removeAnyOverlapping(genes, false, false);
		
		ModuleSet sm = new ModuleSet();
		InteractionMap im = new InteractionMap("-");
		FlankCriterion[] flankCrits = new FlankCriterion[]{ FlankCriterion.CLOSEST };
		AnnotationDB[] dbsUsed = new AnnotationDB[] { paths.getDB(1), paths.getDB(0), paths.getDB("Dev. TFs") };
		String[][] annotNames=new String[][]{{"nucleic acid binding transcription factor activity"}, { "nervous system development","developmental process",
				"macromolecule metabolic process","transcription, DNA-templated","signal transduction","transport"}, {"developmental TFs"}};
		LocatedGeneDb[] randDBs = null;
		BufferedWriter bw = OutputUtilities.openOutput(outFile);
		bw.write("Annotation\tCount\tEnrichment\tp-value\texpected\texpected stc.\texpected p-value\tstd. p-value\tpEnrich\tpPvalue\tzEnrich\tzPvalue");
		bw.write("\tEnrich0.025\tEnrich0.975\tDiff0.025\tDiff0.975\tNames\tTitle");
		bw.write("\n");
		for(FlankCriterion flankCrit : flankCrits)
		{
			Map<String, AbstractList<RelativePosition>> zfFlankingRelPos = new HashMap<String, AbstractList<RelativePosition>>();
			Map<String, AbstractList<LocatedGene>> flanking = identifyFlanking(lincDB, genes, maxDist, false, flankCrit, zfFlankingRelPos, true, false, null, null);
			System.out.println("Generating random regions");
			// Random regions are built once and reused, so every flank criterion is compared
			// against the same random set.
			if(randDBs == null)
			{
				randDBs = new LocatedGeneDb[rands];
				for(int r = 0; r < rands; r++)
				{
					if(r%10 == 0) { System.out.println(r); }
					randDBs[r] = generateRandomDomainRegions(lincDB, genes, chrLengths)[0];
				}
			}
			LocatedGeneDb nonRedundantGenes = genes.getShallowCopy();
			if(ens2gene == null)
			{
				// With no id translation, the background is limited to genes annotated in db 0 or
				// db 1 and then collapsed to non-redundant loci.
				nonRedundantGenes.retainAll(CollectionUtil.getUnion(paths.getDB(0).getAllGenes(), paths.getDB(1).getAllGenes()));
				nonRedundantGenes = extractNonRedundantLoci(nonRedundantGenes);
			}			
		
			Set<String> bgSet=null;
			if(ens2gene != null)
			{
				bgSet = new HashSet<String>(ens2gene.values());
			}
			else
			{
				bgSet = nonRedundantGenes.getIdentifiers();
			}
			Module m = null;
			if(ens2gene != null)
			{
				// Ids are translated so module members use the same namespace as bgSet, which
				// holds ens2gene values.
				m = new Module(flankCrit.toString(), im, im.getOrAddInteractors(TranslationUtilities.translate(flanking.keySet(), ens2gene)));
			}
			else
			{
				m = new Module(flankCrit.toString(), im, im.getOrAddInteractors(flanking.keySet()));
			}
			sm.addModule(m);
			System.out.println("Identifying flanking genes for random regions");
			AbstractList<Module> randomModules = new ArrayList<Module>();
			for(int r = 0; r < rands; r++)
			{
				Map<String, AbstractList<RelativePosition>> randFlankingRelPos = new HashMap<String, AbstractList<RelativePosition>>();
				Map<String, AbstractList<LocatedGene>> randFlanking = identifyFlanking(randDBs[r], nonRedundantGenes, 100000L, false, 
						flankCrit, randFlankingRelPos, true, false, null, null);
				if(ens2gene != null)
				{
					randomModules.add(new Module(flankCrit.toString(), im, 
							im.getOrAddInteractors(TranslationUtilities.translate(randFlanking.keySet(), ens2gene))));
				}
				else
				{
					randomModules.add(new Module(flankCrit.toString(), im, im.getOrAddInteractors(randFlanking.keySet())));
				}
			}
			for(int annotDBInd = 0; annotDBInd < dbsUsed.length; annotDBInd++)
			{
				AnnotationDB annotDB = dbsUsed[annotDBInd];
				for(String annotName : annotNames[annotDBInd])
				{
					// Fails before any enrichment work if an annotation name is absent from its
					// db.
					if(annotDB.getAnnotationSet(annotName) == null) { throw new IllegalStateException("Can not find "+annotName); }
				}
				AbstractList<AbstractList<Integer>> counts = new ArrayList<AbstractList<Integer>>();
				AbstractList<AbstractList<Double>> enriches = new ArrayList<AbstractList<Double>>();
				AbstractList<AbstractList<Double>> pvalues = new ArrayList<AbstractList<Double>>();
				// Passing a single module makes every inner list hold one value, read as get(0)
				// below.
				computeEnrichmentFactors(Collections.singleton(m), bgSet, annotDB, annotNames[annotDBInd], counts, enriches, pvalues);
				AbstractList<AbstractList<Integer>> rCounts = new ArrayList<AbstractList<Integer>>();
				AbstractList<AbstractList<Double>> rEnriches = new ArrayList<AbstractList<Double>>();
				AbstractList<AbstractList<Double>> rPvalues = new ArrayList<AbstractList<Double>>();
				computeEnrichmentFactors(randomModules, bgSet, annotDB, annotNames[annotDBInd], rCounts, rEnriches, rPvalues);
				// Index e follows the order of annotNames for this db. rEnriches.get(e) holds one
				// value per random module.
				for(int e = 0; e < enriches.size(); e++)
				{
					double pEnrich = StatUtils.calculateEmpiricPval(enriches.get(e).get(0), ListCalc.getDoubleArr(rEnriches.get(e)), rands, 1);
					double pPvalue = StatUtils.calculateEmpiricPval(pvalues.get(e).get(0), ListCalc.getDoubleArr(rPvalues.get(e)), rands, 1);
					// Z-score of the observed enrichment against the spread of the random modules.
					double zEnrich = (enriches.get(e).get(0) - ListCalc.average(rEnriches.get(e)))/ListCalc.calcStd(rEnriches.get(e));
					double zPvalue = (pvalues.get(e).get(0) - ListCalc.average(rPvalues.get(e)))/ListCalc.calcStd(rPvalues.get(e));
					String names = "";
					for(String id : CollectionUtil.getOverlap(annotDB.getAnnotationSet(annotNames[annotDBInd][e]).getGenes(), m.getNodeIdentifiers()))
					{
						// Ids with no domain entry still add a ";", so the count of separators
						// equals the overlap size.
						if(domain.getEntry(id) != null) { names += domain.getEntry(id).getName(); }
						names += ";";
					}
					// The sort is needed for the percentile indexes below. The average and std do
					// not depend on order.
					Collections.sort(rEnriches.get(e));
					double rAverage = ListCalc.average(rEnriches.get(e));
					// Percentile indexes truncate, e.g. with 200 random modules 0.025*200 = 5 and
					// 0.975*200 = 195.
					bw.write(annotNames[annotDBInd][e]+"\t"+counts.get(e).get(0)+"\t"+enriches.get(e).get(0)+"\t"+pvalues.get(e).get(0)+"\t"+
							rAverage+"\t"+ListCalc.calcStd(rEnriches.get(e))+"\t"+
						ListCalc.average(rPvalues.get(e))+"\t"+ListCalc.calcStd(rPvalues.get(e))+"\t"+pEnrich+"\t"+pPvalue+"\t"+zEnrich+"\t"+zPvalue+"\t"+
						rEnriches.get(e).get((int)(0.025*rEnriches.get(e).size()))+"\t"+rEnriches.get(e).get((int)(0.975*rEnriches.get(e).size()))+"\t"+
						(rAverage-rEnriches.get(e).get((int)(0.025*rEnriches.get(e).size())))+"\t"+
						(rEnriches.get(e).get((int)(0.975*rEnriches.get(e).size()))- rAverage)+"\t"+
						names+"\t"+m.getTitle()+"\n");

					for(int j = 0; j < enriches.get(e).size(); j++)
					{
					}
				}
			}
			sm.computeEnrichments(paths, bgSet);
			NeurodAnalysis.computeFDREnrichments(paths, (Module)sm.getSubset(0), bgSet, 0, 0.05f, 3);
		}
		bw.close();
	}
		
	public static void computeBackgroundForOrientationConservation(Set<String> commonIds,
			Map<String, AbstractList<LocatedGene>> zfFlanking,
			Map<String, AbstractList<RelativePosition>> zfFlankRelPos,
			Map<String, Set<String>> zfWithOtherFlanking,
			Map<String, AbstractList<LocatedGene>> otherFlanking,
			Map<String, AbstractList<RelativePosition>> otherFlankingRelPos,
			int randIters, Map<RelativeOrientationExtended, double[]> outAvs) throws IOException
	{
		Set<RelativeOrientationExtended> allOrients = new HashSet<RelativeOrientationExtended>();
		// Java cannot create generic arrays, so raw Map arrays are allocated and filled per
		// iteration below.
		Map<RelativeOrientationExtended, Integer>[] totalCounts = new Map[randIters];
		Map<RelativeOrientationExtended, Integer>[] consCounts = new Map[randIters];

		for(int i = 0; i < randIters; i++)
		{
			totalCounts[i] = new HashMap<RelativeOrientationExtended, Integer>();
			consCounts[i] = new HashMap<RelativeOrientationExtended, Integer>();
			//Randomize
			AbstractList<String> idList = new ArrayList<String>(commonIds);
			AbstractList<String> randList = new ArrayList<String>(commonIds);
			// Shuffling pairs each real id with another id's other-species flanking set. The real
			// side stays fixed, so the result is the conservation rate expected by chance.
			Collections.shuffle(randList);
			for(int idInd = 0; idInd < idList.size(); idInd++)
			{
				String idReal = idList.get(idInd);
				String idRand = randList.get(idInd);

				Set<RelativeOrientationExtended> myRelPos = new HashSet<RelativeOrientationExtended>();
				// Flanking entry k pairs with relative position k-1. Entry 0 has no relative
				// position and is skipped, so an id with a single flanking entry adds no
				// orientations.
				for(int k = 1; k < zfFlanking.get(idReal).size(); k++)
				{
					RelativePosition relPos = zfFlankRelPos.get(idReal).get(k-1);
					myRelPos.add(relPos.getExtended());
				}
				Set<RelativeOrientationExtended> otherRelPos = new HashSet<RelativeOrientationExtended>();
				for(String humanID : zfWithOtherFlanking.get(idRand))
				{
					for(int k = 1; k < otherFlanking.get(humanID).size(); k++)
					{
						RelativePosition relPos = otherFlankingRelPos.get(humanID).get(k-1);
						otherRelPos.add(relPos.getExtended());
					}
				}
				for(RelativeOrientationExtended orient : myRelPos)
				{
					CollectionUtil.incCountMap(totalCounts[i], orient);
					if(otherRelPos.contains(orient))
					{
						CollectionUtil.incCountMap(consCounts[i], orient);
					}
				}
				
			}
			allOrients.addAll(totalCounts[i].keySet());
		}
		
		for(RelativeOrientationExtended orient : allOrients)
		{
			double[] randAvs = new double[randIters];
			for(int k = 0; k < randIters; k++)
			{
				// An orientation missing from the conserved map had zero conserved cases in this
				// iteration.
				int consCount = (consCounts[k].containsKey(orient) ? consCounts[k].get(orient) : 0);
				// Percent conserved per iteration, e.g. 3 conserved of 12 seen gives 25.0.
				randAvs[k] = 100f*consCount/(float)totalCounts[k].get(orient);
			}
			outAvs.put(orient, randAvs);
		}
		
	}

	
	public static void writeColocatedFile(String filename, Set<String> commonIds, Map<String, Set<String>> ensg2enst,
			LocatedGeneDb geneDB1, LocatedGeneDb geneDB2, Map<String, Set<LocatedGene>> name2gene2,
			Map<String, AbstractList<LocatedGene>> flanking1, Map<String, AbstractList<RelativePosition>> flank1RelPos,
			Map<String, Set<String>> spec1WithFlankingInSpec2, Map<String, AbstractList<LocatedGene>> flanking2, 
			Map<String, AbstractList<RelativePosition>> flank2RelPos, Map<String, Set<String>> redundantMap) throws IOException
	{

		// Number of shuffles used for the background conservation rates.
		int randIters = 200;  

		BufferedWriter bw = OutputUtilities.openOutput(filename);
		Map<RelativeOrientationExtended, Integer> totalCounts = new TreeMap<RelativeOrientationExtended, Integer>();
		Map<RelativeOrientationExtended, Integer> consCounts = new TreeMap<RelativeOrientationExtended, Integer>();
		Map<RelativeOrientationExtended, double[]> randAvs = new TreeMap<RelativeOrientationExtended, double[]>();
		computeBackgroundForOrientationConservation(commonIds, flanking1, flank1RelPos, 
				spec1WithFlankingInSpec2, flanking2, flank2RelPos, randIters, randAvs);

		for(String id1 : commonIds)
		{
			// Row layout: id, name, own flanking entries, other-species ids, their symbols, their
			// flanking entries, then the orientations found in both.
			bw.write(id1); bw.write("\t"+geneDB1.getGeneByID(id1).getName()+"\t");
			Set<RelativeOrientationExtended> myRelPos = new HashSet<RelativeOrientationExtended>();
			for(int k = 1; k < flanking1.get(id1).size(); k++)
			{
				LocatedGene zfLinc = flanking1.get(id1).get(k);
				RelativePosition relPos = flank1RelPos.get(id1).get(k-1);
				myRelPos.add(relPos.getExtended());
				// Prints "null" when the linc absorbed no redundant loci.
				bw.write(zfLinc.getIdentifier()+"$|$"+relPos+"$|$"+redundantMap.get(zfLinc.getIdentifier())+";");
			}
			bw.write("\t");
			Set<String> symbols2 = new TreeSet<String>();
			for(String id2 : spec1WithFlankingInSpec2.get(id1))
			{
				bw.write(id2+"; ");
				if(name2gene2.get(id2) != null)
				{
					for(LocatedGene gene : name2gene2.get(id2)) { symbols2.add(gene.getName()); }
				}
			}
			bw.write("\t"+symbols2.toString());
			bw.write("\t");
			Set<RelativeOrientationExtended> otherRelPos = new HashSet<RelativeOrientationExtended>();
			for(String id2 : spec1WithFlankingInSpec2.get(id1))
			{
				for(int k = 1; k < flanking2.get(id2).size(); k++)
				{
					LocatedGene linc2 = flanking2.get(id2).get(k);
					RelativePosition relPos = flank2RelPos.get(id2).get(k-1);
					otherRelPos.add(relPos.getExtended());
					bw.write(linc2.getIdentifier()+"$|$"+relPos+";");
				}
			}
			bw.write("\t");
			for(RelativeOrientationExtended orient : myRelPos)
			{
				CollectionUtil.incCountMap(totalCounts, orient);
				if(otherRelPos.contains(orient))
				{
					CollectionUtil.incCountMap(consCounts, orient);
					bw.write(orient+";");
				}
			}
			bw.write("\n");
		}
		bw.close();
		
		for(RelativeOrientationExtended orient : totalCounts.keySet())
		{
			int consCount = (consCounts.containsKey(orient) ? consCounts.get(orient) : 0);
			double d = 100.0*consCount/totalCounts.get(orient);
		}
		
	}
	
	/**
	 * Only ids in restrict are counted. Slot 0 holds the count and slot 1 the summed distance, and
	 * the return value is the total entries seen.
	 */
	public static int computeFlankingStats(Map<String, AbstractList<LocatedGene>> flanking, Map<String, AbstractList<RelativePosition>> flankRelPos, Set<String> restrict, Map<RelativeOrientationExtended, float[]> map)
	{
		int total = 0;
		for(String ens : flanking.keySet())
		{
			if(!restrict.contains(ens)) { continue; }
			for(int k = 0; k < flankRelPos.get(ens).size(); k++)
			{
				total++;
				RelativePosition relPos = flankRelPos.get(ens).get(k);
				RelativeOrientationExtended roe = RelativeOrientationExtended.DIVERGENT_IMMEDIATE;
				if(!map.containsKey(roe)) { map.put(roe, new float[2]); }
				map.get(roe)[0]++;
				map.get(roe)[1] += relPos.dist;
			}
		}
		return total;
	}
	
	public static void loadHomologsForColocation(String[][] homTable, 
			Set<String> zfWithOtherOrth, Set<String> otherFlanking, 
			Map<String, Set<String>> homologs, boolean requireOneToOne) throws IOException
	{
		// Keys on column 1, not the ENSG column 0.
		loadHomologsForColocation(homTable, zfWithOtherOrth, otherFlanking, homologs, requireOneToOne, false);
	}
	
	
	public static void loadHomologsForColocation(String[][] homTable, 
			Set<String> firstWithOtherOrth, Set<String> otherFlanking, 
			Map<String, Set<String>> homologs, boolean requireOneToOne, boolean useENSG) throws IOException
	{
		for(String[] row : homTable)
		{
			// Columns 3 and 5 hold the homology type for the other-species ids in columns 2 and 4.
			// An empty type means no homolog, and requireOneToOne keeps only "ortholog_one2one".
			if(	row.length > 3 &&
				!row[3].equals("") && (!requireOneToOne || row[3].equals("ortholog_one2one")))
			{
				// The id is marked as having an ortholog even when the otherFlanking filter below
				// rejects the homolog.
				firstWithOtherOrth.add(row[useENSG ? 0: 1]);
				// A null otherFlanking accepts every homolog.
				if(	otherFlanking == null || (otherFlanking != null && otherFlanking.contains(row[2])))
				{
					if(!homologs.containsKey(row[useENSG ? 0: 1]))
					{
						homologs.put(row[useENSG ? 0: 1], new HashSet<String>());
					}
					homologs.get(row[useENSG ? 0: 1]).add(row[2]);
				}
			}
			//Symmetric requirement
			if(	row.length > 5 &&
				!row[5].equals("") && (!requireOneToOne || row[5].equals("ortholog_one2one")))
			{
				firstWithOtherOrth.add(row[useENSG ? 0: 1]);
				if(	otherFlanking == null || (otherFlanking != null && otherFlanking.contains(row[4])))
				{
					if(!homologs.containsKey(row[useENSG ? 0: 1]))
					{
						homologs.put(row[useENSG ? 0: 1], new HashSet<String>());
					}
					homologs.get(row[useENSG ? 0: 1]).add(row[4]);
				}
			}
		}
	}

	public static LocatedGeneDb extractNonRedundantLoci(LocatedGeneDb lincDB)
	{
		return extractNonRedundantLoci(lincDB, null);
	}
	
	public static LocatedGeneDb extractNonRedundantLoci(LocatedGeneDb lincDB, Map<String, Set<String>> redundantMap)
	{
		Map<String, Set<String>> tempMap = new HashMap<String, Set<String>>();
		LocatedGeneDb outDB = lincDB.getShallowCopy();
	
		Set<LocatedGene> toremove = new HashSet<LocatedGene>();
		
		for(String chr : lincDB.getChrNames())
		{
			for(LocatedGene gene1 : lincDB.getGenesByChr(chr))
			{
				for(LocatedGene gene2 : lincDB.getGenesByChr(chr))
				{
					if(	gene2.getIdentifier().equals(gene1.getIdentifier()) ||
						gene1.getOrientation() != gene2.getOrientation()) { continue; }

					// Same-strand loci whose exons overlap collapse into the one with the strictly
					// longer exonic length. Equal lengths never collapse, and because each edge
					// points from longer to shorter, the map has no cycles.
					if(	gene1.getExonOverlap(gene2) > 0 && 
						gene1.getExonicLength() < gene2.getExonicLength())
					{
						CollectionUtil.addToMultiMap(gene2.getIdentifier(), gene1.getIdentifier(), tempMap);
						// The absorbed locus passes on whatever it had already absorbed, so the
						// key accumulates its chain.
						if(tempMap.containsKey(gene1.getIdentifier()))
						{
							for(String prevID : tempMap.get(gene1.getIdentifier()))
							{
								CollectionUtil.addToMultiMap(gene2.getIdentifier(), prevID, tempMap);
							}
						}
						toremove.add(gene1);
						// Only the first longer container found records the locus. Comparisons run
						// over the input db, so a removed locus can still absorb shorter ones.
						break;
					}
				}
			}
		}
		outDB.removeAll(toremove);
		if(redundantMap != null)
		{
			for(String key : tempMap.keySet())
			{
				redundantMap.put(key, getFullSubtree(tempMap, key));
			}
		}
		return outDB;
	}
	
	/**
	 * Collects every id reachable below key. Recursion ends because lengths strictly shrink along
	 * each edge, and an unknown key yields an empty set.
	 */
	protected static Set<String> getFullSubtree(Map<String, Set<String>> map, String key)
	{
		HashSet<String> set = new HashSet<String>();
		if(!map.containsKey(key)) { return set; }
		for(String child : map.get(key))
		{
			set.addAll(getFullSubtree(map, child));
		}
		set.addAll(map.get(key));
		return set;
	}
	
}
