/*
 * Compares pairs of duplicated yeast genes through their interaction profiles in two E-MAP
 * matrices. operate must run first: it loads the gene database and annotations, reads the
 * duplicate table with gene IDs in columns 0 and 8, loads both matrices from binary files and then
 * runs testDifferenceGO. The other methods read the fields operate fills and look each gene up in
 * chromBio first, falling back to er. Results are printed as tab-separated lines.
 */
package scripts.pheno;

import edu.mitetix.compbio.attribs.AttributeEnrichmentAnalyzer;
import edu.mitetix.compbio.attribs.SimpleAttribSet;
import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.genedb.GeneDBEntry;
import edu.mitetix.compbio.genedb.SGDGeneDB;
import edu.mitetix.compbio.pathway.AnnotationDB;
import edu.mitetix.compbio.pathway.AnnotationDBManager;
import edu.mitetix.compbio.pathway.AnnotationSet;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import scripts.ScriptBase;

public class AnalyzeDuplicates extends ScriptBase
{

	/**
	 * Shared by all analysis methods; null or empty until operate fills them.
	 */
	Species species = null;
	SGDGeneDB domain = null;
	SimilarityMatrix<String> chromBio = new SimilarityMatrix<String>();
	SimilarityMatrix<String> er = new SimilarityMatrix<String>();
	AnnotationDBManager paths = null;

	/**
	 * Rows of the duplicate table; analyzeSSLOverlap prints columns 1 to 7 of each row.
	 */
	String[][] table = null;

	public void operate() throws IOException
	{
		species = TaxonomyUniverse.getSaccharomycesCerevisiae();
		domain = loadSCEDomain();
		paths = initSCEAnnotations(domain);
		table = OutputUtilities.readStringTable(getRoot()
				+ "genesets/Ihmels07/duplicates.txt", true);
		AbstractList<String[]> pairs = new ArrayList<String[]>();
		// An ID the gene database cannot resolve stops the run with an exception instead of
		// dropping the pair.
		for (int k = 0; k < table.length; k++)
		{
			GeneDBEntry vue1 = domain.getEntry(table[k][0]);
			if (vue1 == null)
			{
				throw new IllegalStateException("Unknown "
						+ table[k][0]);
			}
			GeneDBEntry vue2 = domain.getEntry(table[k][8]);
			if (vue2 == null)
			{
				throw new IllegalStateException("Unknown "
						+ table[k][8]);
			}
			String id1 = vue1.getIdentifier();
			String id2 = vue2.getIdentifier();
			pairs.add(new String[]
			{ id1, id2 });
		}

		chromBio.readBinary(getRoot()
				+ "interactions/sce/EMap/chromBio.bin");
		er.readBinary(getRoot()
				+ "interactions/sce/EMap/ergData.bin");

		testDifferenceGO(pairs);
	}

	/**
	 * Prints per pair the shared partner count divided by the sum of both list sizes, the lists
	 * themselves, then table columns 1 to 7. Example: 2 shared, 5 and 7 partners give 2/12, about
	 * 0.167.
	 */
	public void analyzeSSLOverlap(
			AbstractList<String[]> pairs)
	{
		for (int k = 0; k < table.length; k++)
		{
			String[] pair = pairs.get(k);
			AbstractList<String> ssls1 = getSSLs(pair[0]);
			AbstractList<String> ssls2 = getSSLs(pair[1]);
			Set<String> overlap = CollectionUtil
					.getOverlap(ssls1, ssls2);
			int both = ssls1.size() + ssls2.size();
			float coef = ((float) overlap.size()) / both;
			String name1 = getSymbol(pair[0]);
			String name2 = getSymbol(pair[1]);
			System.out.print(name1 + "\t" + name2 + "\t"
					+ coef + "\t" + ssls1.size() + "\t"
					+ ssls2.size() + "\t" + ssls1.toString()
					+ "\t" + ssls2.toString());
			for (int j = 1; j < 8; j++)
			{
				System.out.print("\t" + table[k][j]);
			}
			System.out.println();
		}
	}

	/**
	 * Falls back to the ID when the gene is unknown and to the database identifier when its name
	 * is empty.
	 */
	public String getSymbol(String id)
	{
		GeneDBEntry vue = domain.getEntry(id);
		if (vue == null)
		{
			return id;
		}
		String symb = vue.getName();
		if (symb.equals(""))
		{
			return domain.getEntry(id).getIdentifier();
		}
		return symb;
	}

	public String getDescription(String id)
	{
		GeneDBEntry vue = domain.getEntry(id);
		if (vue == null)
		{
			return "";
		}
		return vue.getDescription();
	}

	/**
	 * Collects partners scoring below -3.0 with the gene, skipping NaN entries and the gene
	 * itself. A gene in chromBio is answered from that matrix alone, er is used only when chromBio
	 * lacks it, and a gene in neither raises an exception.
	 */
	public AbstractList<String> getSSLs(String id)
	{
		AbstractList<String> outList = new ArrayList<String>();
		int ind = chromBio.getIndex(id);
		if (ind != -1)
		{
			for (int i = 0; i < chromBio.size(); i++)
			{
				if (ind == i)
				{
					continue;
				}
				float sim = chromBio.getSimilarity(i, ind);
				if ((!Float.isNaN(sim)) && sim < -3.0f)
				{
					outList.add(chromBio.getObject(i));
				}
			}
			return outList;
		}
		ind = er.getIndex(id);
		if (ind != -1)
		{
			for (int i = 0; i < er.size(); i++)
			{
				if (ind == i)
				{
					continue;
				}
				float sim = er.getSimilarity(i, ind);
				if ((!Float.isNaN(sim)) && sim < -3.0f)
				{
					outList.add(er.getObject(i));
				}
			}
			return outList;
		}
		throw new IllegalStateException(
				"Unable to find in E-MAP " + id);
	}

	/**
	 * For each gene, builds its profile of non-NaN scores against all other genes and prints the
	 * annotation set with the smallest getWilcoxonBoth value.
	 */
	public void testNormalGO(SimilarityMatrix<String> emap)
	{
		AnnotationDB annot = paths.getDB(0);
		emap.getObjectSet();
		AttributeEnrichmentAnalyzer aea = new AttributeEnrichmentAnalyzer(
				false, true, false);
		for (int i = 0; i < emap.size(); i++)
		{
			String id1 = emap.getObject(i);
			Map<String, Float> map = new HashMap<String, Float>();
			for (int j = 0; j < emap.size(); j++)
			{
				if (i == j)
				{
					continue;
				}
				float sim = emap.getSimilarity(i, j);
				if (Float.isNaN(sim))
				{
					continue;
				}
				String id2 = emap.getObject(j);
				map.put(id2, sim);
			}
			SimpleAttribSet attrib = new SimpleAttribSet(
					id1, map);
			// Only strictly smaller values replace 1.0, so when no set qualifies the line shows
			// 1.0 and null.
			double bestP = 1.0;
			AnnotationSet bestCat = null;
			for (AnnotationSet as : annot
					.getAnnotationSets())
			{
				Set<String> cat = CollectionUtil
						.getOverlap(map.keySet(), as
								.getGenes());
				// A set is tested only with at least 3 genes in the profile and at least 100
				// profile genes left outside it; a 250-gene profile with 160 inside leaves 90 and
				// is skipped.
				if (cat.size() < 3)
				{
					continue;
				}
				if (map.size() - cat.size() < 100)
				{
					continue;
				}
				aea.analyze(attrib, cat, CollectionUtil
						.getSubtraction(map.keySet(),
								cat));
				double wilc = aea.getWilcoxonBoth();
				if (wilc < bestP)
				{
					bestP = wilc;
					bestCat = as;
				}
			}
			System.out.println(getSymbol(id1) + "\t"
					+ bestP + "\t" + bestCat);
		}
	}

	/**
	 * Prints, for each partner scored with both genes, its symbol, description, both scores and
	 * their difference; chromBio is used only when it holds both genes.
	 */
	public void writeDifferences(String[] pair)
	{
		int ind1 = chromBio.getIndex(pair[0]);
		int ind2 = chromBio.getIndex(pair[1]);
		SimilarityMatrix<String> emap = null;
		if (ind1 == -1 || ind2 == -1)
		{
			ind1 = er.getIndex(pair[0]);
			ind2 = er.getIndex(pair[1]);
			emap = er;
		}
		else
		{
			emap = chromBio;
		}
		float[] prof1 = emap.getSimilarities()[ind1];
		float[] prof2 = emap.getSimilarities()[ind2];
		for (int i = 0; i < prof1.length; i++)
		{
			float sim1 = prof1[i];
			float sim2 = prof2[i];
			if (Float.isNaN(sim1) || Float.isNaN(sim2))
			{
				continue;
			}
			String id = emap.getObject(i);
			String symb = getSymbol(id);
			String desc = getDescription(id);
			System.out.println(id + "\t" + symb + "\t"
					+ desc + "\t" + sim1 + "\t" + sim2
					+ "\t" + (sim1 - sim2));
		}
	}

	/**
	 * Same category search as testNormalGO, but scored on per-partner differences between the two
	 * duplicates; pairs found in neither matrix are skipped.
	 */
	public void testDifferenceGO(
			AbstractList<String[]> pairs)
	{
		AnnotationDB annot = paths.getDB(0);
		AttributeEnrichmentAnalyzer aea = new AttributeEnrichmentAnalyzer(
				false, true, false);
		for (String[] pair : pairs)
		{
			String name = getSymbol(pair[0]) + "|"
					+ getSymbol(pair[1]);
			int ind1 = chromBio.getIndex(pair[0]);
			int ind2 = chromBio.getIndex(pair[1]);
			SimilarityMatrix<String> emap = null;
			if (ind1 == -1 || ind2 == -1)
			{
				ind1 = er.getIndex(pair[0]);
				ind2 = er.getIndex(pair[1]);
				emap = er;
				if (ind1 == -1 || ind2 == -1)
				{
					continue;
				}
			}
			else
			{
				emap = chromBio;
			}
			Map<String, Float> map = new HashMap<String, Float>();

			float[] prof1 = emap.getSimilarities()[ind1];
			float[] prof2 = emap.getSimilarities()[ind2];
			for (int i = 0; i < prof1.length; i++)
			{
				float sim1 = prof1[i];
				float sim2 = prof2[i];
				if (Float.isNaN(sim1) || Float.isNaN(sim2))
				{
					continue;
				}
				// A partner scoring -4.0 with the first gene and -1.0 with the second gets -3.0;
				// partners NaN in either profile stay out of the map and every category.
				map.put(emap.getObject(i), sim1 - sim2);
			}
			SimpleAttribSet attrib = new SimpleAttribSet(
					name, map);
			double bestP = 1.0;
			AnnotationSet bestCat = null;
			for (AnnotationSet as : annot
					.getAnnotationSets())
			{
				Set<String> cat = CollectionUtil
						.getOverlap(map.keySet(), as
								.getGenes());
				if (cat.size() < 3)
				{
					continue;
				}
				if (map.size() - cat.size() < 100)
				{
					continue;
				}
				aea.analyze(attrib, cat, CollectionUtil
						.getSubtraction(map.keySet(),
								cat));
				double wilc = aea.getWilcoxonBoth();
				if (wilc < bestP)
				{
					bestP = wilc;
					bestCat = as;
				}
			}
			System.out.println(name + "\t" + bestP + "\t"
					+ bestCat);
		}
	}

	public static final void main(String[] args)
			throws IOException
	{
		AnalyzeDuplicates script = new AnalyzeDuplicates();
		script.operate();
	}
}
