package scripts.mirna;
import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.ds.NonSymmetricSimilarityMatrix;
import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.expression.algo.CorrelationType;
import edu.mitetix.compbio.expression.algo.SimpleCorrelationAnalysis;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.expression.util.Strings;
import edu.mitetix.compbio.gui.display.DensityPlot;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.math.TailProbs;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.stat.NormalDistribution;
import edu.mitetix.compbio.stat.StatUtils;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.ProgressManager;
import java.io.BufferedReader;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import scripts.ScriptBase;

/**
 * Functions used in the Matisse project
 */
public class MiRNAMatisse extends ScriptBase
	{

	/**
	 * Held as fields so methods such as estimateRandFoes can use them without reloading. Both
	 * start as null.
	 */
	ExtendedDataMatrix miRNA=null;
	InteractionMap targetIM=null;
	
	public static enum DataSet {SCD,BRAIN,LANDGRAF,ABI_TISSUE,LU,HUMAN_BRAIN,NCI60, MYELOMA};

	
	protected Map<String,Map<String,AbstractList<Integer>>> loadPosMap(DataSet dataset,MiRNAUtilities.PredictionType[] preds) 
	throws IOException
		{
		// Determine the relevant interactions
		// target->mir->locs
		Map<String,Map<String,AbstractList<Integer>>> posMap=new HashMap<String, Map<String,AbstractList<Integer>>>();
		// Each line is tab-separated as miRNA, target, comma-separated positions. The result is
		// indexed target first, then miRNA.
		BufferedReader br=OutputUtilities.openInput("prms/"+dataset+"."+generateString(preds)+"_COLLAPSED_POS.txt");
		
		String[] toks=new String[3];
		
		String line=br.readLine();
		while (line!=null)
			{
			Strings.splitIntoBuffer(line, "\t", toks);
			
			// All the possible miRNA targeting of this
			Map<String,AbstractList<Integer>> mirMap=posMap.get(toks[1]);
			if (mirMap==null)
				{
				mirMap=new HashMap<String, AbstractList<Integer>>();
				posMap.put(toks[1], mirMap);
				}
				
			
			AbstractList<Integer> pos=new ArrayList<Integer>();
			for (String p:toks[2].split(","))
				{
				int loc=Integer.parseInt(p);
				// Check if we already have a loc close to this one
				boolean found=false;
				// Sites are kept greedily in file order. A position within 10 of an already kept
				// one is dropped, so "100,105,120" becomes [100,120].
				for (int prev:pos)
					if (Math.abs(prev-loc)<10) found=true;
				
				if (!found) pos.add(loc);
				}
			// A later line for the same target and miRNA replaces the earlier list.
			mirMap.put(toks[0], pos);
			line=br.readLine();
			}
		br.close();
		
		return posMap;

		}
	
	
	public void analyzeHitDistanceDistrbution(DataSet dataset,ModuleSet sm,MiRNAUtilities.PredictionType[] preds) 
	throws IOException
		{
		
		Map<String,Map<String,AbstractList<Integer>>> posMap=loadPosMap(dataset,preds);
		
		Map bestRandMatches=new HashMap();
		Map expectedRandMatches=new HashMap();
				
		int randIters=100;
			
				
		Iterator<Module> modit=sm.getModules().iterator();
		// Go over each module
		while (modit.hasNext())
			{
			
			Module module=modit.next();
			float sum=0;
			
			float count=0;
			Set<String> miRNA=module.getNodeIdentifiersWithProperty("miRNAs");
			Set<Interactor> targetNodes=module.getNodesWithProperty("Proteins");
			
			Set<String> hasOverlappingHits=new HashSet<String>();
			
			float[] randSums=new float[randIters];
			
			HashMap<Interactor,Float> distanceScores=new HashMap<Interactor, Float>();
			HashMap<Interactor,Float> expScores=new HashMap<Interactor, Float>();
			
			
			for (Interactor targetNode:targetNodes)
				{
				String target=targetNode.getIdentifier();
				
				Map<String,AbstractList<Integer>> mirMap=posMap.get(target);
				
				
				
				Set<String> mirs=mirMap.keySet();				
				ArrayList<Integer> poses=new ArrayList<Integer>();
				
				for (String mir:mirs)
					poses.addAll(mirMap.get(mir));
				
				
				Map[] randMirMap=new Map[randIters];
				
				for (int randIter=0;randIter<randIters;randIter++)
					{
					randMirMap[randIter]=new HashMap<String, AbstractList<Integer>>();						
					// Null model: the pooled sites of all miRNAs on this target are shuffled and
					// dealt back so each miRNA keeps its own site count but gets random positions.
					// The inner loop variable only counts, so the iterator is drained exactly
					// once; for example, lists of sizes 2 and 3 take 5 shuffled values.
					ArrayList<Integer> randPoses=(ArrayList<Integer>) poses.clone();						
					Collections.shuffle(randPoses);
					
					Iterator<Integer> i=randPoses.iterator();
											
					for (String mir:mirs)
						{						
						AbstractList<Integer> l=new ArrayList<Integer>();
						for (Integer pos:mirMap.get(mir))
							l.add(i.next());							
						randMirMap[randIter].put(mir, l);
						}
					}
													
	
				Map<String,AbstractList<Integer>> hitMap=posMap.get(target);
				if (hitMap==null) continue;
				
				Set<String> hitBy=CollectionUtil.getOverlap(hitMap.keySet(), miRNA);
				
				// At least two
				if (hitBy.size()<2) continue;

				int targetSum=0;
				int targetCount=0;
				
				int[] targetRandSums=new int[randIters];
				
				AbstractList<String> hitList=new ArrayList<String>(hitBy);
				
				for (int i=0;i<hitList.size();i++)
					{
					AbstractList<Integer> poses1=hitMap.get(hitList.get(i));					
					// j<i visits each unordered miRNA pair once, and never pairs a miRNA with
					// itself.
					for (int j=0;j<i;j++)
						{
						AbstractList<Integer> poses2=hitMap.get(hitList.get(j));
						
						int minDist=Integer.MAX_VALUE;

						int[] randMinDist=new int[randIters];
						Arrays.fill(randMinDist, Integer.MAX_VALUE);
						
						for (int pos1:poses1)
							for (int pos2:poses2)
								{
								int dist=Math.abs(pos1-pos2);
								if (dist<minDist) minDist=dist;
								}
						
						for (int randIter=0;randIter<randIters;randIter++)
							{						
							AbstractList<Integer> randPosList1=(AbstractList<Integer>) randMirMap[randIter].get(hitList.get(i));
							AbstractList<Integer> randPosList2=(AbstractList<Integer>) randMirMap[randIter].get(hitList.get(j));
							
							for (int pos1:randPosList1)
								for (int pos2:randPosList2)
									{
									int dist=Math.abs(pos1-pos2);
									if (dist<randMinDist[randIter]) 
										randMinDist[randIter]=dist;
									}
							// A miRNA with an empty site list leaves the random minimum at
							// MAX_VALUE. This check stops that sentinel from entering the sums.
							if (randMinDist[randIter]==Integer.MAX_VALUE) throw new IllegalStateException("Something is wrong here!");
							}
						
						
						sum+=minDist;
						targetSum+=minDist;
						targetCount++;
						
						for (int randIter=0;randIter<randIters;randIter++)
							{
							randSums[randIter]+=randMinDist[randIter];
							targetRandSums[randIter]+=randMinDist[randIter];
							}
						count++;
						}
					}
				
				// Per-target score is the mean over pairs of the closest distance between two
				// miRNAs' sites. "Exp." averages the 100 permuted pair sums, then divides by the
				// same pair count.
				distanceScores.put(targetNode, ((float)targetSum)/targetCount);
				expScores.put(targetNode, ((float)VecCalc.average(targetRandSums))/targetCount);
				}
			
			module.addCustomScores("Distance", distanceScores);
			module.addCustomScores("Exp.", expScores);
			
			// Averages over all qualifying pairs of all targets in the module. If no target has
			// two hitting miRNAs, count is 0 and the result is NaN.
			float av=sum/count;
			
			float[] randAvs=new float[randIters];
			for (int i=0;i<randIters;i++)
				randAvs[i]=(float) (randSums[i]/count);
			
			// Each permutation gives one random module average. A small av relative to randAvs
			// means the module's hits sit closer together than chance.
			float p=StatUtils.calculateEmpiricPval(av, randAvs, randIters, 2);
			float exp=VecCalc.average(randAvs);
			// Normal approximation built from the mean and spread of the 100 permuted averages,
			// reported next to the empirical p.
			NormalDistribution normDist=new NormalDistribution(exp, VecCalc.calcStd(randAvs));
			
			float approxP=(float) normDist.approxPhi(av);
			
			module.setAttribute("Average min hit distance", av);
			module.setAttribute("Average min hit distance p", p);
			module.setAttribute("Average min hit distance approximate p", approxP);
			module.setAttribute("Average min hit distance expected", exp);
			
			module.setNodeProperty(module.getNodes(hasOverlappingHits), "Overlapping hits");
			}
		
		sm.addSupportedAttribute("Average min hit distance");
		sm.addSupportedAttribute("Average min hit distance p");
		sm.addSupportedAttribute("Average min hit distance approximate p");
		sm.addSupportedAttribute("Average min hit distance expected");
		
		}
	


/**
 * Same permutation test as analyzeHitDistanceDistrbution, but on rank-based relative positions in
 * [0,1] instead of raw positions. This makes the distances comparable across targets of different
 * length.
 */
public void analyzeRelativeHitDistance(DataSet dataset,ModuleSet sm,MiRNAUtilities.PredictionType[] preds) 
throws IOException
				{
				// Target->miRNA->positions
				
				Map<String,Map<String,AbstractList<Integer>>> posMap=loadPosMap(dataset,preds);
				
				// Target->miRNA->relative position
				Map<String,Map<String,AbstractList<Float>>> relMap=new HashMap<String, Map<String,AbstractList<Float>>>();
						
		
			
				for (String target:posMap.keySet())
					{
					int numSites=0;
					
					Map<String,AbstractList<Integer>> mirMap=posMap.get(target);
					Map<String,AbstractList<Float>> newMap=new HashMap<String, AbstractList<Float>>();
					AbstractList<Integer> posList=new ArrayList<Integer>();
						
					AbstractList<String> mirList=new ArrayList<String>();
					
					for (String mir:mirMap.keySet())
						{
						numSites+=mirMap.get(mir).size();
						for (int pos:mirMap.get(mir)) 
							{
							posList.add(pos);
							mirList.add(mir);
							}
						
						newMap.put(mir, new ArrayList<Float>());
						}
									
					
					int[] posArr=new int[posList.size()];
					for (int k=0;k<posArr.length;k++) posArr[k]=posList.get(k);
					
					int[] ranks=VecCalc.sortWithRanks(posArr);
					for (int k=0;k<ranks.length;k++)
						{
						// Rank k of n sites maps to k/(n-1), so positions fall in [0,1] whatever
						// the UTR length; with n=5 the values are 0, 0.25, 0.5, 0.75 and 1. With a
						// single site this is 0f/0, which gives NaN.
						float relPos=((float)k)/(ranks.length-1);
						
						// ranks[k] is used as the index into posList and mirList, which were
						// filled in step, so the k-th relative position goes to the miRNA that
						// owns that site.
						newMap.get(mirList.get(ranks[k])).add(relPos);
						}
					
					relMap.put(target, newMap);
					}
				

				
				
				
				int randIters=100;
				
				Random rand=new Random();
				
				Iterator<Module> modit=sm.getModules().iterator();
				// Go over each module
				while (modit.hasNext())
					{
					
					Module module=modit.next();
					float sum=0;
					
					float count=0;
					Set<String> miRNA=module.getNodeIdentifiersWithProperty("miRNAs");
					Set<Interactor> targetNodes=module.getNodesWithProperty("Proteins");
					
					float[] randSums=new float[randIters];
					
					HashMap<Interactor,Float> distanceScores=new HashMap<Interactor, Float>();
					HashMap<Interactor,Float> expScores=new HashMap<Interactor, Float>();
					
					
					for (Interactor targetNode:targetNodes)
						{
						String target=targetNode.getIdentifier();
						
						Map<String,AbstractList<Float>> mirMap=relMap.get(target);
						
						
						
						Set<String> mirs=mirMap.keySet();				
						ArrayList<Float> poses=new ArrayList<Float>();
						
						for (String mir:mirs)
							poses.addAll(mirMap.get(mir));
						
						
						Map[] randMirMap=new Map[randIters];
						
						for (int randIter=0;randIter<randIters;randIter++)
							{
							randMirMap[randIter]=new HashMap<String, AbstractList<Float>>();						
							ArrayList<Float> randPoses=(ArrayList<Float>) poses.clone();						
							Collections.shuffle(randPoses);
							
							Iterator<Float> i=randPoses.iterator();
													
							for (String mir:mirs)
								{						
								AbstractList<Float> l=new ArrayList<Float>();
								for (Float pos:mirMap.get(mir))
									l.add(i.next());							
								randMirMap[randIter].put(mir, l);
								}
							}
																		
			
						Map<String,AbstractList<Float>> hitMap=relMap.get(target);
						if (hitMap==null) continue;
						
						Set<String> hitBy=CollectionUtil.getOverlap(hitMap.keySet(), miRNA);
						
						// At least two
						if (hitBy.size()<2) continue;

						float targetSum=0;
						float targetCount=0;
						
						float[] targetRandSums=new float[randIters];
						
						AbstractList<String> hitList=new ArrayList<String>(hitBy);
						
						for (int i=0;i<hitList.size();i++)
							{
							AbstractList<Float> poses1=hitMap.get(hitList.get(i));					
							for (int j=0;j<i;j++)
								{
								AbstractList<Float> poses2=hitMap.get(hitList.get(j));
								
								float minDist=Float.MAX_VALUE;

								float[] randMinDist=new float[randIters];
								Arrays.fill(randMinDist, Float.MAX_VALUE);
								
								for (float rel1:poses1)
									for (float rel2:poses2)
										{
										float dist=Math.abs(rel1-rel2);
										if (dist<minDist) minDist=dist;
										}
								
								for (int randIter=0;randIter<randIters;randIter++)
									{						
									AbstractList<Float> randPosList1=(AbstractList<Float>) randMirMap[randIter].get(hitList.get(i));
									
									// The permuted lists must match the real ones in size, or the
									// pair minima would not be comparable.
									if (randPosList1.size()!=poses1.size())
										throw new IllegalStateException("Lists don't have the same size");
										
									
									AbstractList<Float> randPosList2=(AbstractList<Float>) randMirMap[randIter].get(hitList.get(j));
									
									if (randPosList2.size()!=poses2.size())
										throw new IllegalStateException("Lists don't have the same size");

									
									for (float rel1:randPosList1)
										for (float rel2:randPosList2)
											{
											float dist=Math.abs(rel1-rel2);
											if (dist<randMinDist[randIter]) 
												randMinDist[randIter]=dist;
											}
									if (randMinDist[randIter]==Float.MAX_VALUE) throw new IllegalStateException("Something is wrong here!");
									}
								
								
								sum+=minDist;
								count++;
								targetSum+=minDist;
								targetCount++;
								
								for (int randIter=0;randIter<randIters;randIter++)
									{
									randSums[randIter]+=randMinDist[randIter];
									targetRandSums[randIter]+=randMinDist[randIter];
									}
								
								}
							}
						
						distanceScores.put(targetNode, targetSum/targetCount);
						expScores.put(targetNode, ((float)VecCalc.average(targetRandSums))/targetCount);
						}
					
					module.addCustomScores("Distance", distanceScores);
					module.addCustomScores("Exp.", expScores);
					
					float av=sum/count;
					
					float[] randAvs=new float[randIters];
					for (int i=0;i<randIters;i++)
						randAvs[i]=(float)(randSums[i]/count);
					
					float p=StatUtils.calculateEmpiricPval(av, randAvs, randIters, 2);
					float exp=VecCalc.average(randAvs);
					NormalDistribution normDist=new NormalDistribution(exp, VecCalc.calcStd(randAvs));
					
					float approxP=(float) normDist.approxPhi(av);
					
					module.setAttribute("Average min hit distance", av);
					module.setAttribute("Average min hit distance p", p);
					module.setAttribute("Average min hit distance approximate p", approxP);
					module.setAttribute("Average min hit distance expected", exp);
					
					}
				
				sm.addSupportedAttribute("Average min hit distance");
				sm.addSupportedAttribute("Average min hit distance p");
				sm.addSupportedAttribute("Average min hit distance p");

				sm.addSupportedAttribute("Average min hit distance approximate p");
				sm.addSupportedAttribute("Average min hit distance expected");
		
				}


	/**
		Annotates each module with the average minimal distance between hits of different miRNAs
		on its targets, and marks the targets that have overlapping hits.

	 */
	
	public void annotateHitDistances(DataSet dataset,ModuleSet sm,MiRNAUtilities.PredictionType[] preds) 
				throws IOException
		{
	
		Map<String,Map<String,AbstractList<Integer>>> posMap=loadPosMap(dataset,preds);
		
		Iterator<Module> modit=sm.getModules().iterator();
		// Go over each module
		while (modit.hasNext())
			{
			
			Module module=modit.next();
			float sum=0;
			
			float count=0;
			Set<String> miRNA=module.getNodeIdentifiersWithProperty("miRNAs");
			Set<String> targets=module.getNodeIdentifiersWithProperty("Proteins");
			
			Set<String> hasOverlappingHits=new HashSet<String>();
			
			for (String target:targets)
				{
				Map<String,AbstractList<Integer>> hitMap=posMap.get(target);
				if (hitMap==null) continue;
				Set<String> hitBy=CollectionUtil.getOverlap(hitMap.keySet(), miRNA);
				
				
				// At least two
				if (hitBy.size()<2) continue;
				int minDist=Integer.MAX_VALUE;
				
				
				AbstractList<String> hitList=new ArrayList<String>(hitBy);
				
				for (int i=0;i<hitList.size();i++)
					{
					AbstractList<Integer> poses1=hitMap.get(hitList.get(i));
					
					// Here only one value per target is kept: the smallest distance over all pairs
					// of its hitting miRNAs.
					for (int j=i+1;j<hitList.size();j++)
						{
						
						AbstractList<Integer> poses2=hitMap.get(hitList.get(j));
						
						
						
						for (int k1=0;k1<poses1.size();k1++)
							for (int k2=0;k2<poses2.size();k2++)
								{
								int dist=Math.abs(poses2.get(k2)-poses1.get(k1));
								// Hits from two different miRNAs within 7 positions mark the
								// target as overlapping.
								if (dist<=7) hasOverlappingHits.add(target);
								if (dist<minDist) minDist=dist;
								}
						}
					}
				
				sum+=minDist;
				// count is per target, not per pair, unlike in the permutation methods.
				count++;
				}
			
			float av=sum/count;			
			
			module.setAttribute("Average min hit distance", av);
			
			
			module.setNodeProperty(module.getNodes(hasOverlappingHits), "Overlapping hits");
			
			}
		
		sm.addSupportedAttribute("Average min hit distance");
		}
	
	
	public void loadSession() throws IOException
		{	
		
		SubsetAnalyzer applic=new SubsetAnalyzer();
		
		applic.loadSession("sessions/rna_targetscan.zip", new ProgressManager(), true);
		applic.startViewer();
		}
	
	public void analyzeScoresAndDensities(MiRNAUtilities.PredictionType pred) throws IOException
		{
		
		MiRNAUtilities.PredictionType[] preds={pred};
		
		
		ExtendedDataMatrix miRNA=new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		readData(generateString(preds)+"_collapsedMIRNA.bin", miRNA);		
		
		// Standardizing first puts the dot-product similarities on a common scale with the
		// simulated normal draws below.
		standardize(miRNA);		
		SimpleCorrelationAnalysis sca=new SimpleCorrelationAnalysis(miRNA,CorrelationType.DOT_PRODUCT);
		SimilarityMatrix<String> simMat=sca.getSimilarityMatrix(miRNA.getProbeIds());
		
		
		float[] allVals=simMat.getSimilaritiesArray();
		System.out.println("Got "+allVals.length+" similarities");
		
		
		NormalDistribution nonDist=new NormalDistribution(0.0,0.35f);		
		NormalDistribution mateDist=new NormalDistribution(0.45f,0.35f);
		
		
		float pMates=0.1f;
		
		float[] nonVals=new float[10000];
		float[] mateVals=new float[10000];
		float[] combVals=new float[10000];
		
		Random rand=new Random();
		
		for (int k=0;k<nonVals.length;k++)
			{
			nonVals[k]=(float) nonDist.draw();
			mateVals[k]=(float) mateDist.draw();
			
			// nextFloat() exceeds pMates with probability 0.9, so about 10% of combined draws come
			// from the mate distribution. The expected combined mean is 0.1*0.45 = 0.045.
			if (rand.nextFloat()>pMates)
				combVals[k]=(float) nonDist.draw();
			else 
				combVals[k]=(float) mateDist.draw();
			}
		
		System.out.println("Actual values average "+VecCalc.average(allVals)+"+-"+VecCalc.calcStd(allVals));
		System.out.println("Combined values average "+VecCalc.average(combVals)+"+-"+VecCalc.calcStd(combVals));
		
		
		// Series order for the plot: observed similarities, then the non-mate, mate and mixed
		// simulations.
		float[][] vals={allVals,nonVals,mateVals, combVals};
		DensityPlot dp=new DensityPlot(null, "All similarities", vals, false);
		
		dp.setVisible(true);
		
		}
	
	/**
	 * Needs targetIM to be set first, since it starts as null. Rows follow mirList order and
	 * columns follow targetList order, both copied from the given sets. Every node name must exist
	 * in targetIM.
	 */
	public NonSymmetricSimilarityMatrix<String,String> estimateRandFoes(Set<String> mirNodes,Set<String> targetNodes)
			{
			System.out.println("Estimating random connectivity...");
			int[] degs1=new int[mirNodes.size()];
			int[] degs2=new int[targetNodes.size()];
			AbstractList<String> mirList=new ArrayList<String>(mirNodes);
			AbstractList<String> targetList=new ArrayList<String>(targetNodes);
			NonSymmetricSimilarityMatrix<String,String> outMat=new NonSymmetricSimilarityMatrix<String,String>(mirList,targetList);
			for (int i=0;i<mirNodes.size();i++)
				{
				Interactor miN=targetIM.getInteractor(mirList.get(i));
				degs1[i]=miN.getConnectingEdges().size();
				}
			for (int i=0;i<targetList.size();i++)
				{
				Interactor mN=targetIM.getInteractor(targetList.get(i));
				degs2[i]=mN.getConnectingEdges().size();
				}
			
			
			
			// The total interaction count is the population size for the hypergeometric tail.
			int N=targetIM.sizeInteractions();
			
			for (int i=0;i<mirList.size();i++)
				{
				System.out.println(i+"/"+mirList.size());
				
				int miRdeg=degs1[i];
				
				
				for (int j=0;j<targetList.size();j++)
					{					
					int mDeg=degs2[j];
					
					
					// Computed from degrees alone, with threshold 1, for every miRNA-target cell.
					double prand=TailProbs.probHyperGeometric(N, miRdeg, mDeg, 1);
					
					outMat.setSimilarity(i,j,(float) prand);
					}
				}
			
			return outMat;
			}
	}
