package scripts.mirna;
import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.MatrixDataAnalyzer;
import edu.mitetix.compbio.expression.algo.MatrixCollapsor;
import edu.mitetix.compbio.expression.algo.MissingValueEstimator;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.genedb.GeneDB;
import edu.mitetix.compbio.genedb.NCBIGeneDB;
import edu.mitetix.compbio.interaction.mirna.MiRNATargetDB;
import edu.mitetix.compbio.interaction.mirna.MiRNATargetEnrichment;
import edu.mitetix.compbio.math.TailProbs;
import edu.mitetix.compbio.math.VecCalc;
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
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import scripts.ScriptBase;

public class MiRNAFunctionByTargets extends ScriptBase
{

	public enum AnnotationDatabase  { KEGG, GOBP, GOSLIM, HISTONE, TF, CELL_CYCLE, SCM_CLUSTER, SCD_CLUSTER, TISSUE_CLUSTER, TEL_SETS, 
		EIF2B_SETS, MIRBENCH, TISSUES, PPM1A, NF1, FLY_SETS, WORM_SETS, PINK1_CLICK, PINK1_TTEST_001, PINK1_TTEST_005, EAR_SETS };
	public enum Mode { SINGLE, GENOMIC_CLUSTER }	




	public void testForNimrod()throws IOException
	{
		ExtendedDataMatrix expData[] = loadExpressionData();
		MatrixCollapsor collapsor = new MatrixCollapsor();

		ExtendedDataMatrix miRNA = collapsor.collapseBySymbol(expData[0]);
		float[] mir101 = miRNA.getDataRow(miRNA.getProbeIndex("hsa-miR-101"));
		float[] mir107 = miRNA.getDataRow(miRNA.getProbeIndex("hsa-miR-107"));


		ExtendedDataMatrix mRNA = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple(getRoot() + "expression/hsa/miRNA/mRNA_qnorm_avgbio2.txt", mRNA, false, MissingValueEstimator.EstimationMethod.NO_ESTIMATION);
		float[] nf1 = mRNA.getDataRow(mRNA.getProbeIndex("GI_4557792-S"));

		for (int k=0; k<miRNA.sizeConditions(); k++)
			System.out.println(miRNA.getConditionTitle(k) + "\t" + mRNA.getConditionTitle(k));

		System.out.println("Correlation between 103 and 107: " + VecCalc.calcCorrelationCoefficient(mir101, mir107));
		System.out.println("Correlation between 103 and NF1: " + VecCalc.calcCorrelationCoefficient(mir101, nf1));
		System.out.println("Correlation between 107 and NF1: " + VecCalc.calcCorrelationCoefficient(mir107, nf1));
	}

	public void generateUTRLengthPlot(MiRNAUtilities.PredictionType predType)throws IOException
	{
		final Species species = TaxonomyUniverse.getHuman();
		final GeneDB domain = getDomain(species);

		final ExtendedDataMatrix mRNA = MiRNAUtilities.loadmRNAExpFile(100f);


		// Each range ends where the next begins, so columns 0 through 26 are split into seven
		// named series.
		mRNA.setConditionSeries(0, 5, "ESC");
		mRNA.setConditionSeries(5, 10, "fNSC");
		mRNA.setConditionSeries(10, 14, "aNSC");
		mRNA.setConditionSeries(14, 16, "Glia");
		mRNA.setConditionSeries(16, 22, "Fib./MSC");
		mRNA.setConditionSeries(22, 24, "UVC");
		mRNA.setConditionSeries(24, 26, "Cancer");

		final Map<String, float[]> characs = computeLengthsAndGCContent(species, domain, predType);
		final MiRNATargetDB targetDB = getPredictions(species, domain, predType);

		// Standardized before averaging, so series are ranked on comparable scales.
		standardize(mRNA);
		final MatrixDataAnalyzer mda = new MatrixDataAnalyzer(mRNA);

		final BufferedWriter bw = OutputUtilities.openOutput("mirfunc/lengthBias.txt");
		// A TreeSet gives each series once, in alphabetical order.
		for (final String ser: new TreeSet<String>(Arrays.asList(mRNA.getConditionSeries())))
		{

			final float[] av = mda.getAverageColumn(ser);
			final int[] ranks = VecCalc.sortWithRanks(av);
			int count = 0;
			float sumLength = 0, sumTargets = 0;
			float sumLength2 = 0, sumTargets2 = 0;


			// Walk the genes from the highest average expression down
			for (int i=0; i<ranks.length && count <= 200; i++) 
			{
				String geneid = mRNA.getProbeId(ranks[ranks.length - 1 - i]);
				final float[] stats = characs.get(geneid);
				// Genes without length statistics or without any predicted miRNA are skipped and
				// do not count toward the limit.
				if (stats == null || !targetDB.containsTarget(geneid))
					continue;
				final Set<String> mirs = targetDB.getMiRNAs(geneid);
				sumLength += stats[0];
				sumTargets += mirs.size();
				sumLength2 += stats[0] * stats[0];
				sumTargets2 += mirs.size()*mirs.size();
				count++;
			}

			// If no gene qualifies, count stays 0 and every average and deviation written for the
			// series is NaN.
			float avLength = sumLength/count;
			float avLength2 = sumLength2/count;
			// Standard deviation as sqrt(E[x^2] - E[x]^2); e.g. lengths 1 and 3 give sqrt(5 - 4) =
			// 1.
			double stdLength = Math.sqrt(avLength2 - avLength*avLength);

			float avTargets = sumTargets/count;
			float avTargets2 = sumTargets2/count;
			double stdTargets = Math.sqrt(avTargets2 - avTargets * avTargets);
			bw.write(ser + "\t" + avLength + "\t" + stdLength + "\t" + avTargets + "\t" + stdTargets + "\n");

		}
		bw.close();
		System.out.println("Done!");
	}

	public void compareMiRNAs(AnnotationDatabase annot, MiRNATargetEnrichment.EnrichmentDirection dir)throws IOException
	{
		final String[][] table = OutputUtilities.readStringTable("mirfunc/sorted." + annot + ".SINGLE." + dir.toString() + ".9606.txt", true);

		final String[][] mirTable = OutputUtilities.readStringTable("mirfunc/mirs_to_comp.txt", false);
		for (int m=0; m<mirTable.length; m++)
		{
			final String[] mirs = mirTable[m];
			final Map<String,Integer>[] maps = new Map[mirs.length];
			for (int i=0; i<maps.length; i++) maps[i] = new HashMap<String, Integer>();
			final TreeSet<String> allFuncs = new TreeSet<String>();

			for (int k=0; k<table.length; k++)
				for (int j=0; j<mirs.length; j++)
				{
					if (table[k][0].equals(mirs[j]))
					{
						// Column 2 holds the function and column 8 the p-value; if a miRNA lists a
						// function twice, the later row's index wins.
						maps[j].put(table[k][2], k);
						allFuncs.add(table[k][2]);
					}
				}

			// One output file per row of mirs_to_comp.txt, numbered by row.
			final BufferedWriter bw = OutputUtilities.openOutput("mirfunc/mir_compare." + m + ".txt");
			bw.write("Function");
			for (int i=0; i<mirs.length; i++) bw.write("\t;p-value " +  mirs[i]);
			bw.write("\n");
			for (final String func: allFuncs)
			{

				float minP = 1; 
				for (int i=0; i<mirs.length; i++)
				{
					if (!maps[i].containsKey(func)) continue;
					float p = Float.parseFloat(table[maps[i].get(func)][8]);
					if (p<minP) minP = p;
				}

				bw.write(func);
				for (int i=0; i<mirs.length; i++)
				{
					// "-" marks a function not listed for that miRNA.
					if (!maps[i].containsKey(func)) {bw.write("\t-"); continue; }
					float p = Float.parseFloat(table[maps[i].get(func)][8]);
					bw.write("\t" + p);
				}
				bw.write("\n");
			}
			bw.close();
		}
	}


	public void printPolyStatistics(Species species, MiRNAUtilities.PredictionType predType)throws IOException
	{
		GeneDB domain = getDomain(species);
		MiRNATargetDB targetscan4 = getPredictions(species, domain, predType);
		Map<String,Collection<String>> interests = new HashMap<String, Collection<String>>();

		buildPolyGroups(targetscan4, interests);

		BufferedWriter bw = OutputUtilities.openOutput("mirfunc/polys.txt");
		for (String key: interests.keySet())
		{
			// A TreeSet removes duplicate families and prints them sorted.
			final Set<String> fams = new TreeSet<String> (interests.get(key));
			bw.write(key + "\t" + fams.size() + "\t" + fams.toString() + "\n");
		}
		bw.close();
	}


	public void identifySimilarSeeds(MiRNAUtilities.PredictionType predType)throws IOException
	{
		Species species = TaxonomyUniverse.getHuman();
		GeneDB domain = getDomain(species);
		BufferedWriter bw = OutputUtilities.openOutput("mirfunc/similar_seeds.txt");

		Map<String,String> seed2fam = TranslationUtilities.loadMapping(getRoot() + "interactions/hsa/miRNA/TargetScan5/miR_Family_Info.txt", "\t", 2, 1);

		// Drops the "Seed+m8" key so it is never compared as a seed.
		seed2fam.remove("Seed+m8");

		MiRNATargetDB mirDB = getPredictions(species, domain, predType);

		AbstractList<String> seedList = new ArrayList<String>(seed2fam.keySet());

		for (int i=0; i<seedList.size(); i++)
		{
			String seed1 = seedList.get(i);
			String fam1 = seed2fam.get(seed1).toLowerCase();

			if (!mirDB.containsMiRNA(fam1)) continue;
			Set<String> targets1 = mirDB.getTargets(fam1);
			// Families with fewer than 5 predicted targets are skipped on both sides of a pair.
			if (targets1.size() < 5) continue;
			System.out.println(fam1);

			// Starting at i+1 visits each unordered pair of seeds once.
			for (int j=i+1; j<seedList.size(); j++)
			{
				String seed2 = seedList.get(j);
				String fam2  =  seed2fam.get(seed2).toLowerCase();

				if (!mirDB.containsMiRNA(fam2)) continue;
				Set<String> targets2 = mirDB.getTargets(fam2);
				if (targets2.size() < 5) continue;

				// ident[0] counts matching positions and ident[1] is 1 for aligned or 2 for
				// shifted; only pairs with at least 6 matches are written.
				int ident[] = computeIdentity(seed1, seed2);

				if (ident[0] < 6) continue;
				String type = ident[1] == 1 ? getSubstitution(seed1, seed2) : "Shift";
				bw.write(fam1 + "\t" + fam2 + "\t" + ident[0] + "\t" + type + "\t" + seed1 + "\t" + seed2 + "\t" + targets1.size() + "\t" + targets2.size() + "\n");
			}



		}




		bw.close();
	}

	/**
	 * Returns the best identity of the two seeds, aligned or shifted by one base,
	 * and 1 if the aligned comparison is best or 2 if a shifted one is.
	 */
	public int[] computeIdentity(String seq1, String seq2)
	{
		int straight = computeSubIdentity(seq1, seq2);
		// Ties go to the aligned comparison. Both seeds need at least 7 characters for the shifted
		// substrings. For "ABCDEFG" and "XABCDEF", aligned identity is 0 and seq1[0..6) against
		// seq2[1..7) gives 6, so the result is {6, 2}.
		int shift1 = computeSubIdentity(seq1.substring(0,6), seq2.substring(1,7));
		int shift2 = computeSubIdentity(seq1.substring(1,7), seq2.substring(0,6));
		if (straight >= shift1 && straight >= shift2)
			return new int[]{straight, 1};

		else
			return new int[]{Math.max(shift1,shift2), 2};
	}

	public int computeSubIdentity(String seq1, String seq2)
	{
		// Walks seq1's length, so seq2 must be at least as long as seq1.
		int count = 0;
		for (int k=0; k<seq1.length(); k++)
			if (seq1.charAt(k) == seq2.charAt(k)) count++;
		return count;
	}

	public String getSubstitution(String seed1, String seed2)
	{
		for (int k=0; k<seed1.length(); k++)
			if (seed1.charAt(k) != seed2.charAt(k))
			{
				// Orders the two characters so a pair reads the same whichever seed holds which,
				// e.g. 'G' against 'A' gives "A->G".
				char ch1 = (char)Math.min(seed1.charAt(k), seed2.charAt(k));
				char ch2 = (char)Math.max(seed1.charAt(k), seed2.charAt(k));
				return ch1 + "->" + ch2;
			}

		// Reached only when seed1 matches seed2 at every position up to seed1's length.
		throw new IllegalStateException("Shouldn't be here!");
	}

	public void testStemCellRelatedMiRNAEnrichment(AnnotationDatabase annot, MiRNAUtilities.PredictionType predType)throws IOException
	{

		final Set<String> related = new TreeSet<String>();
		for (final String r: OutputUtilities.readIds(getRoot() + "annotation/hsa/miRNA/StemCellRelatedMiRNA.txt"))
			related.add(r.toLowerCase());

		final Set<String> all = new HashSet<String>();
		final Set<String> over = new HashSet<String>();
		final Set<String> under = new HashSet<String>();
		final Set<String> allTargetSets = new HashSet<String>();

		for (final Mode mode: new Mode[]{Mode.SINGLE})
		{
			final String[][] overTable = OutputUtilities.readStringTable("mirfunc/sorted." + annot + "." + mode + "." + MiRNATargetEnrichment.EnrichmentDirection.OVER_REPRESENTED.toString() + ".9606.5_3.0.txt", true);
			final String[][] underTable = OutputUtilities.readStringTable("mirfunc/sorted." + annot + "." + mode + "." + MiRNATargetEnrichment.EnrichmentDirection.UNDER_REPRESENTED.toString() + ".9606.5_3.0.txt", true);



			for (final String[] row: overTable)
			{
				allTargetSets.add(row[2]);
				final float p = Float.parseFloat(row[8]);
				// Only rows whose column 14 is exactly "FDR<0.1" count as enriched, while every
				// row's target set is recorded.
				if (!row[14].equals("FDR<0.1")) continue;

				all.add(row[0]);
				over.add(row[0]);
			}

			for (final String[] row: underTable)
			{
				allTargetSets.add(row[2]);
				final float p = Float.parseFloat(row[8]);
				if (!row[14].equals("FDR<0.1")) continue;

				all.add(row[0]);
				under.add(row[0]);
			}
		}

		Species human = TaxonomyUniverse.getHuman();
		NCBIGeneDB domain = loadHSADomain(human);
		MiRNATargetDB targetscan = getPredictions(human, domain, predType);


		System.out.println("Total families: " + targetscan.sizeMiRNA());
		System.out.println("Stem cell related miRNA: " + related.size());
		System.out.println("Enriched miRNA: " + all.size());

		int overlap = CollectionUtil.sizeOverlap(related, all);
		System.out.println("Overlap: " + overlap);
		// The universe for the hypergeometric test is every miRNA family in the predictions, not
		// only those in the tables.
		System.out.println("p=" + TailProbs.probHyperGeometric(targetscan.sizeMiRNA(), related.size(), all.size(), overlap));

		System.out.println("Over-represented miRNA: " + over.size());
		overlap = CollectionUtil.sizeOverlap(related, over);
		System.out.println("Overlap: " + overlap);
		System.out.println("p=" + TailProbs.probHyperGeometric(targetscan.sizeMiRNA(), related.size(), over.size(), overlap));

		System.out.println("Under-represented miRNA: " + under.size());
		overlap = CollectionUtil.sizeOverlap(related, under);
		System.out.println("Overlap: " + overlap);
		System.out.println("p=" + TailProbs.probHyperGeometric(targetscan.sizeMiRNA(), related.size(), under.size(), overlap));

	}

}
