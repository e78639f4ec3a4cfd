/*
 * Annotates each module of an AnnotatedInteractorSetList with scores taken from a similarity
 * matrix, a weight array or a correlation analysis, and registers each attribute name on the list
 * with addSupportedAttribute. The significance methods pass the modules to an evaluator that
 * returns one p-value per module, and the loop writes entry k to getSubset(k). The pairwise
 * methods return a new matrix keyed by modules. The looping methods report through the shared
 * progMan field. When it is cancelled, the loop stops early and later modules get no attribute or
 * matrix entry.
 */
package edu.mitetix.compbio.interaction.algo;

import edu.mitetix.compbio.algorithm.SimilarityAnalysis;
import edu.mitetix.compbio.ds.MatrixData;
import edu.mitetix.compbio.ds.NonSymmetricSimilarityMatrix;
import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.expression.algo.CorrelationAnalysis;
import edu.mitetix.compbio.expression.algo.CorrelationType;
import edu.mitetix.compbio.expression.algo.SimpleCorrelationAnalysis;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.interaction.AnnotatedInteractorSet;
import edu.mitetix.compbio.interaction.AnnotatedInteractorSetList;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.interaction.eval.CustomScoreSignificanceEvaluator;
import edu.mitetix.compbio.interaction.eval.CustomWeightAverageSignificanceEvaluator;
import edu.mitetix.compbio.interaction.eval.SimilaritySignificanceEvaluator;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.ProgressManager;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class SimilarityWeightsAnalysis<T extends AnnotatedInteractorSet>
{
	/**
	 * Shared by all calls on this instance. Methods call resetProgress or setProgress(0) before
	 * looping, so the field only tracks the most recent computation.
	 */
	protected ProgressManager progMan = new ProgressManager(true);

	// Compute the weight score of each module and its significance
	public void computeCustomSumScoreSignificance(AnnotatedInteractorSetList<T> sm, SimilarityMatrix<String> simMat, InteractionMap im, int iters)
	{
		CustomScoreSignificanceEvaluator sse = new CustomScoreSignificanceEvaluator(simMat, iters, im);
		// The loop assumes pvals[k] and getScores()[k] belong to getSubset(k), which means the
		// evaluator must keep the order of getModules().
		float[] pvals = sse.evaluate(sm.getModules(), progMan);


		for (int k=0; k<sm.size();k++)
		{
			T set = sm.getSubset(k);
			set.setAttribute("Module weight p-value",pvals[k]);
	        set.setAttribute("Module weight score",sse.getScores()[k]);
		}
		sm.addSupportedAttribute("Module weight p-value");
		sm.addSupportedAttribute("Module weight score");
       
	}
	
	/**
	 * Stores the mean weight per module node, where weights is indexed like simMat. Nodes missing
	 * from simMat (index -1) add nothing but still count in is.size(). For example, weights 0.4
	 * and 0.6 plus one missing node give 1.0/3, about 0.333. An empty module gives 0/0, which is
	 * NaN.
	 */
	public void computeCustomWeightAverage(AnnotatedInteractorSetList<T> sm, SimilarityMatrix<String> simMat, double[] weights)
	{
		for (T is : sm.getModules())
		{
			double sum = 0;
			for (Interactor n : is.getNodes())
			{
				 int ind = simMat.getIndex(n.getIdentifier());
				 if (ind!=-1)
				 {
					 sum+=weights[ind];
				 }
			}
			is.setAttribute("Average regulation prior", (float)sum/is.size());
		}
		sm.addSupportedAttribute("Average regulation prior");
		
	}
	
	
	// Compute the significance of the average regulation prior of each module
	public void computeCustomWeightAverageSignificance(AnnotatedInteractorSetList<T> sm, SimilarityMatrix<String> simMat, double[] weights, InteractionMap im, int iters)
	{
		CustomWeightAverageSignificanceEvaluator sse = new CustomWeightAverageSignificanceEvaluator(simMat, weights, iters, im, false);
		float[] pvals = sse.evaluate(sm.getModules(), progMan);


		for (int k=0; k<sm.size();k++)
		{
			T set = sm.getSubset(k);
			set.setAttribute("Average regulation prior p-value",pvals[k]);
		}
		sm.addSupportedAttribute("Average regulation prior p-value");
       
	}
	
	
	// Compute the co-expression significance of each module
	public void computeSimilaritySignificance(AnnotatedInteractorSetList<T> sm, CorrelationAnalysis ca, InteractionMap im, int iters, Collection<String> ids, boolean connectivity)
	{
		SimilaritySignificanceEvaluator sse = new SimilaritySignificanceEvaluator(ca, iters, im, ids, connectivity);
		// Each module's identifiers are copied into a HashSet, so the evaluator receives plain
		// string sets in module order.
		AbstractList<Set<String>> ssets = new ArrayList<Set<String>>();
		for (T is : sm.getModules())
		{
			ssets.add(new HashSet<String>(is.getNodeIdentifiers()));
		}
		float[] pvals = sse.evaluate(ssets, progMan);
		// When the evaluator returns null, no module gets the attribute and the name is not
		// registered.
		if (pvals==null)
		{
			return;
		}

		for (int k=0; k<sm.size();k++)
		{
			T set = sm.getSubset(k);
			set.setAttribute("Similarity P-Value",pvals[k]);
		}
		sm.addSupportedAttribute("Similarity P-Value");
	}
	
	
	// Compute the total sum score of each module
	public void computeTotalCustomScore(AnnotatedInteractorSetList<T> sm, String scoreName, SimilarityMatrix<String> simMat)
	{
		for (T is : sm.getModules())
		{
			float score = (float) simMat.getTotalSimilarity(is.getNodeIdentifiers());
			is.setAttribute("Total "+scoreName, score);
		}

		sm.addSupportedAttribute("Total "+scoreName);
	}
	
	/**
	 * Builds a symmetric module-by-module matrix of total or average similarity. Because j starts
	 * at i, the diagonal is included and each unordered pair is computed once, then stored both
	 * ways. For 3 modules that is 6 evaluations. Progress advances by 1/n per row, before the
	 * cancel check.
	 */
	public SimilarityMatrix<T> computeWeightsBetweenSets(AnnotatedInteractorSetList<T> sm, SimilarityMatrix<String> simMat, boolean average)
	{
		SimilarityMatrix<T> outMat = new SimilarityMatrix<T>(sm.getModules());
		progMan.resetProgress();
		for (int i=0; i<sm.size();i++)
		{
			T is1 = sm.getSubset(i);
			progMan.incProgress(1f/sm.size());
			if (progMan.isCancelled()) {break;}
			for (int j=i; j<sm.size();j++)
			{
				T is2 = sm.getSubset(j);
				float corr = Float.NaN;
				if (average)
				{
					corr = (float) simMat.getAverageSimilarityBetweenSets(is1.getNodeIdentifiers(), is2.getNodeIdentifiers());
				} else
				{
					corr = simMat.getTotalSimilarity(is1.getNodeIdentifiers(), is2.getNodeIdentifiers());
				}
				outMat.setSimilarity(is1, is2, corr);
				outMat.setSimilarity(is2, is1, corr);	
			}
		}
		
		
		return outMat;
	}
	
	// props are the two properties we are studying
	public void analyzeWithinAndBetweenCoherence(AnnotatedInteractorSetList<T> sm, String typeName, ExtendedDataMatrix data, CorrelationType corrType, InteractionMap im, String[] props, int iters, int minSideNodes, float minRepresentatives)
	{
		analyzeWithinAndBetweenCoherence(sm, typeName, new SimpleCorrelationAnalysis(data, corrType), data.getProbeIdsSet(), im, props, iters, minSideNodes,minRepresentatives);
	}
	
	/**
	 * Splits each module into two sides, the nodes with props[0] and the nodes with props[1],
	 * keeping only identifiers in bgSet. A side is usable when at least minSideNodes remain and
	 * the kept fraction reaches minRepresentatives. For example, 6 of 10 kept gives 0.6, which
	 * passes minSideNodes 5 and minRepresentatives 0.5. An empty side never passes: either the
	 * size test fails, or 0/0 gives NaN, which compares false.
	 */
	public void analyzeWithinAndBetweenCoherence(AnnotatedInteractorSetList<T> sm, String typeName, SimilarityAnalysis ca, Set<String> bgSet, InteractionMap im, String[] props, int iters, int minSideNodes, float minRepresentatives)
	{
		System.out.println("Analyzing coherence of "+typeName+" profiles...");
		SimilaritySignificanceEvaluator sse = new SimilaritySignificanceEvaluator(ca, iters, im, bgSet, true);
		
		AbstractList<Set<String>> allSets = new ArrayList<Set<String>>();
		AbstractList<AbstractList<Set<String>>> all_set_pairs = new ArrayList<AbstractList<Set<String>>>();
		AbstractList<T> all_set_is = new ArrayList<T>();
		
		SimilarityMatrix<String> simMat = ca.getSimilarityMatrix(bgSet);
		// Mean and standard deviation over the whole background matrix serve as the null reference
		// for the between-side z-score.
		double av = simMat.getAverageSimilarity();
		double std = simMat.getSimilarityStd();
		
		for (T is : sm.getModules())
		{
			Set<String> all1 = is.getNodeIdentifiersWithProperty(props[0]);
			Set<String> all2 = is.getNodeIdentifiersWithProperty(props[1]);
			

			Set<String> opt1 = CollectionUtil.getOverlap(all1, bgSet);
			Set<String> opt2 = CollectionUtil.getOverlap(all2, bgSet);
			
			boolean proper1 = opt1.size()>=minSideNodes && (float)opt1.size()/all1.size()>=minRepresentatives;
			boolean proper2 = opt2.size()>= minSideNodes && (float)opt2.size()/all2.size()>=minRepresentatives;

			
			float coh1 = Float.NaN;
			if (proper1)
			{
				coh1 = ca.getAverageSimilarity(opt1);
			}
			
			float coh2 = Float.NaN;
			if (proper2)
			{
				coh2 = ca.getAverageSimilarity(opt2);
			}
			

			if (!Float.isNaN(coh1))
			{
				is.setAttribute(typeName+"Coherence1", coh1);
			}
			
			if (!Float.isNaN(coh2))
			{
				is.setAttribute(typeName+"Coherence2", coh2);
			}
			
			if (!Float.isNaN(coh1) && !Float.isNaN(coh2))
			{
				is.setAttribute(typeName+"CoherenceAverage", (coh1+coh2)/2);
			}
			
				
			if (proper1 && proper2)
			{
				float cohBetween = ca.getAverageSimilarity(opt1,opt2);
				// Treats the opt1.size()*opt2.size() cross pairs as samples. For example, between
				// 0.3, av 0.1, std 0.2 and sides of 4 and 4 give 0.2/(0.2/4) = 4.
				double zScore = (cohBetween-av)/(std/Math.sqrt(opt1.size()*opt2.size()));
				is.setAttribute(typeName+"CoherenceBetween", cohBetween);	
				is.setAttribute(typeName+"CoherenceBetweenZ", zScore);
				
				// Only modules where both sides are usable contribute a pair for evaluateInter.
				AbstractList<Set<String>> pair = new ArrayList<Set<String>>();
				pair.add(opt1);
				pair.add(opt2);
				all_set_pairs.add(pair);
				all_set_is.add(is);
			}	
			allSets.add(is.getNodeIdentifiers());
		}

		// All five names are registered even if no module received some of them.
		sm.addSupportedAttribute(typeName+"Coherence1");
		sm.addSupportedAttribute(typeName+"Coherence2");
		sm.addSupportedAttribute(typeName+"CoherenceAverage");
		sm.addSupportedAttribute(typeName+"CoherenceBetween");	
		sm.addSupportedAttribute(typeName+"CoherenceBetweenZ");	
		if (all_set_pairs.isEmpty())
		{
			System.err.println("Didn't find any pairs to analyze...");
			return;
		}
		// Runs with its own ProgressManager, so cancelling progMan does not stop this step.
		sse.evaluateInter(all_set_pairs, new ProgressManager(true));
		
	}
	
	// Compute the average score of each module
	public void computeAverageCustomScore(AnnotatedInteractorSetList<T> sm, String scoreName, SimilarityMatrix<String> simMat)
	{
		for (T is : sm.getModules())
		{
			float score = (float) simMat.getAverageSimilarity(is.getNodeIdentifiers());
			is.setAttribute("Average "+scoreName, score);
		}

		sm.addSupportedAttribute("Average "+scoreName);
	}
	
	
	// compute the "mutual" average correlation, and the minimums of all.
	public String computeCorrelations(AnnotatedInteractorSetList<T> sm, SimilarityAnalysis corrAlg)
	{
		
		// computeSimilarities must run before the two getters, because they read the state it
		// leaves in corrAlg. Modules with fewer than 2 nodes are skipped. Float.MAX_VALUE from
		// getMinimumCorrelation means no minimum was found, so no minimum attribute is written.
		// The returned string is the average attribute's name, for lookup by the caller.
		String attrib = "Average "+corrAlg.toString()+" within the subset";
		progMan.setProgress(0);
		float sum = 0;
		for (T is : sm.getModules())
		{
			progMan.incProgress(1f/sm.getModules().size());
			if (progMan.isCancelled())
			{
				break;
			}
			if (is.size()<2)
			{
				continue;
			}
			
			corrAlg.computeSimilarities(is.getNodeIdentifiers());
			float avCorr = corrAlg.getAverageSimilarity();
			float minCorr = corrAlg.getMinimumCorrelation();
			
			
			if (!Float.isNaN(avCorr))
			{
				is.setAttribute(attrib, avCorr);
			}
			
			if (minCorr!=Float.MAX_VALUE)
			{
				is.setAttribute("Minimum "+corrAlg.toString()+" within the subset", minCorr);
			}
			sum+=avCorr;
			
		}
		
		float average = sum/sm.getModules().size();
			
		sm.addSupportedAttribute(attrib);
		sm.addSupportedAttribute("Minimum "+corrAlg.toString()+" within the subset");
		System.out.println("Average score for the sets "+average);
		return attrib;
	}

	
	/**
	 * Fills a non-symmetric matrix with the average similarity of each module of sm1 against each
	 * module of sm2, in that direction only.
	 */
	public NonSymmetricSimilarityMatrix<T,T> computeCorrelationsBetweenSets(CorrelationAnalysis ca, AnnotatedInteractorSetList<T> sm1, AnnotatedInteractorSetList<T> sm2)
	{
		
		NonSymmetricSimilarityMatrix<T,T> outMat = new NonSymmetricSimilarityMatrix<T,T> (sm1.getModules(), sm2.getModules());
		
		progMan.resetProgress();
		for (T is1 : sm1.getModules())
		{
			progMan.incProgress(1f/sm1.getModules().size());
			if (progMan.isCancelled())
			{
				break;
			}
			for (T is2 : sm2.getModules())
			{
				
				float corr = ca.getAverageSimilarity(is1.getNodeIdentifiers(), is2.getNodeIdentifiers());
				outMat.setSimilarity(is1, is2, corr);
			}
		}
		
		
		return outMat;
	}
	
	public SimilarityMatrix<T> computeCorrelationsBetweenSets(AnnotatedInteractorSetList<T> sm, SimilarityAnalysis ca)
	{
		
		// Same pairwise scheme as computeWeightsBetweenSets: j starts at i and each value is
		// stored both ways.
		SimilarityMatrix<T> outMat = new SimilarityMatrix<T> (sm.getModules());
		
		progMan.resetProgress();
		for (int i=0; i<sm.getModules().size();i++)
		{			
			T is1 = sm.getModules().get(i);
			progMan.incProgress(1f/sm.getModules().size());
			if (progMan.isCancelled())
			{
				break;
			}
			for (int j=i; j<  sm.getModules().size(); j++)
			{
				T is2 = sm.getModules().get(j);
				float corr = ca.getAverageSimilarity(is1.getNodeIdentifiers(), is2.getNodeIdentifiers());
				outMat.setSimilarity(is1, is2, corr);
				outMat.setSimilarity(is2, is1, corr);
			}
		}
		
		
		return outMat;
	}
	
	public void computeCorrelationWithAverage(AnnotatedInteractorSetList<T> sm, MatrixData data, CorrelationType type)
	{
		// For each module, averages the profiles of its nodes into one vector, then stores the
		// mean correlation of each node with that vector.
		CorrelationAnalysis corrAlg = new SimpleCorrelationAnalysis(data, type);
		
		progMan.setProgress(0);
		for (T is : sm.getModules())
		{
			progMan.incProgress(1f/sm.getModules().size());
			if (progMan.isCancelled())
			{
				break;
			}
			
			//calculate the average vector
			float av[] = new float[data.sizeConditions()];
			int count = 0;
			AbstractList<String> ids = new ArrayList<String> (is.getNodeIdentifiers());
			float prof[];
			for (int k=0; k<is.size(); k++)
			{
				// Nodes without a profile are left out of the average, and count holds only the
				// nodes used. For example, profiles [1,2] and [3,4] give the average [2,3].
				prof = corrAlg.getProfile(ids.get(k));
				if (prof==null)
				{
					continue;
				}
				for (int j=0; j<data.sizeConditions(); j++)
				{
					av[j]+=prof[j];
				}
				count++;
			}
			
			//No valid nodes
			if (count==0)
			{
				continue;
			}
			
			//normalize the average
			for (int j=0; j<data.sizeConditions(); j++)
			{
				av[j]/=(float)count;
			}
			
			//calculate correlation
			
			float sum = 0;
			// count is reused to count valid correlations. NaN results are skipped, and a module
			// with none gets no attribute.
			count = 0;
			float corr;
			Iterator<String> nIter = ids.iterator();
			while (nIter.hasNext())
			{
				corr = corrAlg.getCorrelation(av, nIter.next());
				if (Float.isNaN(corr))
				{
					continue;
				}
				sum+=corr;
				count++;
			}
			
			if (count==0)
			{
				continue;
			}
			
			
			//final result
			is.setAttribute(type.toString()+" with average", sum/count);
			
		}
		
		sm.addSupportedAttribute(type.toString()+" with average");
	}
	
	
	
}
