/*
 * Loads human stem-cell or yeast expression matrices with ScriptBase helpers and gives them
 * condition groupings read from a tab-separated characteristics table, where column 1 names a
 * condition and columns 3, 5 or 6 hold its codes. Each public routine then does one job: a
 * two-group t-test followed by 3'UTR length and A/T statistics, a condition reordering, per-series
 * averaging with per-cluster summaries, or opening the interactive SubsetAnalyzer viewer on
 * Allegro cluster sets. The routines share no state and each reloads its own inputs, so they can
 * be run in any order; main runs only prepareHOG.
 */
package scripts.tf;

import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.MatrixDataAnalyzer;
import edu.mitetix.compbio.expression.MatrixDataFilter;
import edu.mitetix.compbio.expression.algo.MissingValueEstimator;
import edu.mitetix.compbio.expression.algo.TTestAnalysis;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.genedb.IdentifierType;
import edu.mitetix.compbio.genedb.NCBIGeneDB;
import edu.mitetix.compbio.genedb.SGDGeneDB;
import edu.mitetix.compbio.genedb.StandardIdentifierConversions;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.math.ListCalc;
import edu.mitetix.compbio.pathway.AnnotationDBManager;
import edu.mitetix.compbio.sequence.BasicSequence;
import edu.mitetix.compbio.sequence.BasicSequenceContainer;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.stat.MultipleTestingCorrection;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import scripts.ScriptBase;

public class AllegroUtils extends ScriptBase
{
	@Override
	public void operate() throws IOException
	{
		throw new Error("Unresolved compilation problem: \n\tThe method loadmiRNAExpFile(String, int, float, boolean, boolean) in the type MiRNAUtilities is not applicable for the arguments (String, int, int, boolean)\n");
	}

	/**
	 * Labels conditions "ESC" or "Neural" from columns 3 and 5, tests up and down regulation
	 * between those labels at a 0.005 FDR threshold, and writes the 3'UTR length and A/T fraction
	 * of each resulting gene as four tab-separated columns in temp_lengths.txt.
	 */
	@SuppressWarnings("unused")
	public void compareUTRLengths() throws IOException
	{
		ExtendedDataMatrix mRNALarge = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "Large reduced");
		loadDataSimple(getRoot() + "expression/hsa/StemCellMatrix/largeReduced.logav.txt", mRNALarge, true, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
		String[][] chars = OutputUtilities.readStringTable(getRoot() + "expression/hsa/StemCellMatrix/largeReduced.characterstrics.txt", false);
		// Table rows whose combined code matches neither label get "", which joins neither
		// compared group; conditions missing from the table keep null.
		String[] comparedSeries = new String[mRNALarge.sizeConditions()];		
		for (int k = 0; k < chars.length; k++)
		{
			int ind = mRNALarge.getConditionIndex(chars[k][1]);
			String combinedCode = chars[k][3] + "|" + chars[k][5];
			if (combinedCode.equals("ESC|UN")) comparedSeries[ind] = "ESC";
			else if (combinedCode.equals("Brain|NLin")) comparedSeries[ind] = "Neural";
			else comparedSeries[ind] = "";
		}
		mRNALarge.setConditionSeries(comparedSeries);
		TTestAnalysis ttaUp = new TTestAnalysis(TTestAnalysis.StatisticalTest.TTEST, MultipleTestingCorrection.FDR, TTestAnalysis.Direction.UP_REGULATED);
		Collection<String> up = ttaUp.getDifferentiallyExpressed(mRNALarge, "ESC", "Neural", 0.005f);
		System.out.println(up.size() + " genes up regulated in Neural");
		TTestAnalysis ttaDown = new TTestAnalysis(TTestAnalysis.StatisticalTest.TTEST, MultipleTestingCorrection.FDR, TTestAnalysis.Direction.DOWN_REGULATED);
		Collection<String> down = ttaDown.getDifferentiallyExpressed(mRNALarge, "ESC", "Neural", 0.005f);
		System.out.println(down.size() + " genes up regulated in ESC");
		Map<String, String> gene2ens = StandardIdentifierConversions.getConversion(TaxonomyUniverse.getHuman(), IdentifierType.ENTREZ_GENE, IdentifierType.ENSEMBL_GENE);
		BasicSequenceContainer full_seqs = new BasicSequenceContainer();
		full_seqs.readSequences(getRoot() + "sequence/hsa/Ensembl_v48/Hs_3UTRs_v48.fasta.gz", OutputUtilities.CompressionType.GZIP);
		BasicSequenceContainer seqs = new BasicSequenceContainer();
		for (BasicSequence seq : full_seqs.getSequences())
		{
			// Headers are cut at the first '|' so that getSequence can later be queried with the
			// leading field, which the loops below supply as an Ensembl gene id.
			seqs.addSequence(new BasicSequence(seq.getHeader().split("\\|")[0], seq.getSeq()));
		}
		AbstractList<Integer> upLengths = new ArrayList<Integer>();
		AbstractList<Float> upAT = new ArrayList<Float>();
		for (String geneid : up)
		{
			String ens = gene2ens.get(geneid);
			// Genes with no Ensembl mapping or no UTR sequence are dropped, so the list lengths
			// can be smaller than the differential gene sets.
			if (ens == null) continue;
			Set<BasicSequence> seq = seqs.getSequence(ens);
			if (seq == null || seq.isEmpty()) continue;
			// Only one sequence per gene is measured, namely the first the set's iterator yields.
			BasicSequence rep = seq.iterator().next();
			upLengths.add(rep.sizeSeq());
			int ATcount = 0;
			for (int k = 0; k < rep.sizeSeq(); k++)
			{
				char c = rep.getSeq().charAt(k);
				// Only uppercase A and T are counted, so "ATGCNA" gives 3 of 6, a fraction of 0.5,
				// with G, C and N counted as neither.
				if (c == 'A' || c == 'T') ATcount++;
			}
			// A zero-length sequence yields 0f/0f, which is NaN rather than an exception.
			upAT.add((float)ATcount / (float)rep.sizeSeq());
		}
		AbstractList<Integer> downLengths = new ArrayList<Integer>();
		AbstractList<Float> downAT = new ArrayList<Float>();
		for (String geneid : down)
		{
			String ens = gene2ens.get(geneid);
			if (ens == null) continue;
			Set<BasicSequence> seq = seqs.getSequence(ens);
			if (seq == null || seq.isEmpty()) continue;
			BasicSequence rep = seq.iterator().next();
			downLengths.add(rep.sizeSeq());
			int ATcount = 0;
			for (int k = 0; k < rep.sizeSeq(); k++)
			{
				char c = rep.getSeq().charAt(k);
				if (c == 'A' || c == 'T') ATcount++;
			}			
			downAT.add((float)ATcount / (float)rep.sizeSeq());
		}
		BufferedWriter bw = OutputUtilities.openOutput("temp_lengths.txt");
		// Rows run to the longer list and leave the shorter side's cells empty, so each line still
		// has four fields; with 3 up and 5 down genes, rows 3 and 4 begin with a tab.
		for (int i = 0; i < Math.max(upLengths.size(), downLengths.size()); i++)
		{
			if (i < upLengths.size()) bw.write(String.valueOf(upLengths.get(i)));
			bw.write("\t");
			if (i < downLengths.size()) bw.write(String.valueOf(downLengths.get(i)));
			bw.write("\t");
			if (i < upLengths.size()) bw.write(String.valueOf(upAT.get(i)));
			bw.write("\t");
			if (i < downLengths.size()) bw.write(String.valueOf(downAT.get(i)));
			bw.write("\n");
		}
		bw.close();
	}
	
	/**
	 * Tags each condition with three series lists (column 3, column 5 and their '|' join), writes
	 * a copy whose conditions are sorted by that joined code, then opens the viewer with the
	 * Allegro clusters over the reordered data.
	 */
	public void prepareMatrix() throws IOException
	{
		Species species = TaxonomyUniverse.getHuman();
		NCBIGeneDB domain = loadHSADomain(species);
		ExtendedDataMatrix mRNALarge = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "Large reduced");
		loadDataSimple(getRoot() + "expression/hsa/StemCellMatrix/largeReduced.logav.txt", mRNALarge, true, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
		String[][] chars = OutputUtilities.readStringTable(getRoot() + "expression/hsa/StemCellMatrix/largeReduced.characterstrics.txt", false);
		String[] code1 = new String[mRNALarge.sizeConditions()];
		String[] code2 = new String[mRNALarge.sizeConditions()];
		String[] combinedCode = new String[mRNALarge.sizeConditions()];
		Map<String, Integer> sortTree = new TreeMap<String, Integer>();
		for (int k = 0; k < chars.length; k++)
		{
			int ind = mRNALarge.getConditionIndex(chars[k][1]);
			code1[ind] = chars[k][3];
			code2[ind] = chars[k][5];
			combinedCode[ind] = chars[k][3] + "|" + chars[k][5];
			// The key is the joined code, then "_", then the title, so the TreeMap sorts first by
			// code and then by title; "Brain|NLin_a" comes before "ESC|UN_a".
			sortTree.put(combinedCode[ind] + "_" + mRNALarge.getConditionTitle(ind), ind);
		}
		mRNALarge.addConditionSeriesList("Code1", code1);
		mRNALarge.addConditionSeriesList("Code2", code2);
		mRNALarge.addConditionSeriesList("Combined code", combinedCode);
		mRNALarge.setActiveSeriesList("Combined code");
		int[] order = new int[mRNALarge.sizeConditions()];
		int count = 0;
		// Walking keySet in sorted order fills order with the original condition indices, which
		// reorderConditions uses as the new column sequence.
		for (String code : sortTree.keySet())
		{
			int rank = sortTree.get(code);
			order[count++] = rank;
		}
		MatrixDataFilter mdf = new MatrixDataFilter();
		ExtendedDataMatrix reordered = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		mdf.reorderConditions(mRNALarge, reordered, order);
		writeDataTextFile("../Allegro/StemCells/StemCells.logav.reordered.txt", reordered, true);
		InteractionMap im = new InteractionMap("-");
		im.obtainSymbols(domain);
		// The background is the probe set of the original matrix; reordering only moves columns,
		// so it matches the reordered one.
		Set<String> bgSet = mRNALarge.getProbeIdsSet();
		AnnotationDBManager paths = initHumanAnnotations(domain);
		// The viewer starts with no module sets; the Allegro set is added after it is read,
		// against the same InteractionMap that received the gene symbols.
		SubsetAnalyzer applic = new SubsetAnalyzer(new ModuleSet[0], im,
			reordered, species, domain, paths, null, null, bgSet);
		ModuleSet smAllegro = new ModuleSet("Allegro");
		smAllegro.readClick("../Allegro/StemCells/clusters_StemCellMatrixLarge_3utrs.l8.llid.txt", im);
		applic.addModuleSet(smAllegro, null);
		applic.startViewer();
	}
	
	/**
	 * Log-transforms the raw matrix and groups conditions by column 6. It writes a matrix with one
	 * averaged column per series, then, for clusters "1", "2" and "3", writes the mean and
	 * standard deviation of their members' series averages to temp2.txt.
	 */
	public void prepareSeriesAverages() throws IOException
	{
		ExtendedDataMatrix mRNALarge = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "Large reduced");
		String expInp = "expression/hsa/StemCellMatrix/largeReduced.all.raw.txt";
		loadDataSimple(getRoot() + expInp, mRNALarge, true, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
		logTransform(mRNALarge);
		String[][] chars = OutputUtilities.readStringTable(getRoot() + "expression/hsa/StemCellMatrix/largeReduced.all.characterstrics.txt", false);
		String[] newCodes = new String[mRNALarge.sizeConditions()];
		ArrayList<String> serSet = new ArrayList<String>();
		for (int k = 0; k < chars.length; k++)
		{
			String condName = chars[k][1].trim();
			int ind = mRNALarge.getConditionIndex(condName);
			// The name is trimmed before lookup; rows naming an unknown condition are reported and
			// skipped.
			if (ind == -1) System.out.println("Unable to find condition " + chars[k][1]);
			else
			{
				newCodes[ind] = chars[k][6];
				// serSet keeps each series once, in order of first appearance, which fixes the
				// column order of the grouped matrix.
				if (!serSet.contains(newCodes[ind])) serSet.add(newCodes[ind]);
			}
		}
		mRNALarge.setConditionSeries(newCodes);
		MatrixDataAnalyzer mda = new MatrixDataAnalyzer(mRNALarge);
		ExtendedDataMatrix groupedData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		String[] groupedConds = new String[serSet.size()];
		serSet.toArray(groupedConds);
		groupedData.setConditionTitles(groupedConds);
		for (int k = 0; k < mRNALarge.sizeProbes(); k++)
		{ groupedData.addRow(mRNALarge.getProbeId(k), mRNALarge.getSymbol(k), new float[serSet.size()]); }
		for (int k = 0; k < serSet.size(); k++)
		{
			float[] avCol = mda.getAverageColumn(serSet.get(k));
			for (int j = 0; j < avCol.length; j++)
				groupedData.getDataRow(j)[k] = avCol[j];
		}
		writeDataTextFile(getRoot() + "expression/hsa/StemCellMatrix/largeReduced.grouped.raw.txt", groupedData);
		BufferedWriter bw = OutputUtilities.openOutput("temp2.txt");
		bw.write("Cluster\tSeries\tAverage\tStd\n");
		InteractionMap im = new InteractionMap("-");
		ModuleSet smAllegro = new ModuleSet("Allegro");
		smAllegro.readClick("../Allegro/StemCells/targets-clusters_3utrs_l8.llid.txt", im);
		// Every cluster is paired with every series, so the output has 3 times the number of
		// series lines; the series average is recomputed for each pair.
		for (String clust : new String[] {"1", "2", "3"})
		for (String ser : serSet)
		{
			float[] serAv = mda.getAverageColumn(ser);
			AbstractList<Float> clusterVals = new ArrayList<Float>();
			for (String id : smAllegro.getSubset(clust).getNodeIdentifiers())
			{
				int ind = mRNALarge.getProbeIndex(id);
				// Cluster members that are not probes in the matrix are skipped and do not count
				// toward the average or deviation.
				if (ind == -1) continue;
				clusterVals.add(serAv[ind]);
			}
			float av = ListCalc.average(clusterVals);
			float std = ListCalc.calcStd(clusterVals);
			// Each line holds the cluster, the series, the cluster average and its standard
			// deviation.
			bw.write(clust + "\t" + ser + "\t" + av + "\t" + std + "\n");
		}
		bw.close();
	}

	/**
	 * Puts the standardized matrix's conditions in the order the characteristics table lists them
	 * and appends any unlisted conditions in their original order. With 5 conditions and a table
	 * listing 3 and then 1, order becomes [3, 1, 0, 2, 4].
	 */
	public void reorderMatrix() throws IOException
	{
		ExtendedDataMatrix mRNALarge = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "Large reduced");
		loadDataSimple(getRoot() + "expression/hsa/StemCellMatrix/largeReduced.all.std.txt", mRNALarge, true, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
		String[][] chars = OutputUtilities.readStringTable(getRoot() + "expression/hsa/StemCellMatrix/largeReduced.all.characterstrics.txt", false);
		String[] newCodes = new String[mRNALarge.sizeConditions()];
		TreeSet<String> serSet = new TreeSet<String>();
		int[] order = new int[mRNALarge.sizeConditions()];
		// placed keeps a condition listed twice in the table from entering order twice, so order
		// stays a permutation of 0..n-1.
		boolean[] placed = new boolean[mRNALarge.sizeConditions()];
		int count = 0;
		for (int k = 0; k < chars.length; k++)
		{
			String condName = chars[k][1].trim();
			int ind = mRNALarge.getConditionIndex(condName);
			if (ind == -1) System.out.println("Unable to find condition " + chars[k][1]);
			else
			{
				newCodes[ind] = chars[k][6];
				serSet.add(newCodes[ind]);
				// order is filled in table row order, so the output condition order follows the
				// characteristics table.
				if (!placed[ind]) { order[count++] = ind; placed[ind] = true; }
			}
		}
		for (int i = 0; i < placed.length; i++)
			if (!placed[i]) order[count++] = i;
		mRNALarge.setConditionSeries(newCodes);
		MatrixDataFilter mdf = new MatrixDataFilter();
		ExtendedDataMatrix ordered = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "Large reduced");
		mdf.reorderConditions(mRNALarge, ordered, order);
		writeDataTextFile(getRoot() + "expression/hsa/StemCellMatrix/largeReduced.all.std.reorderd.txt", ordered, true);
	}
	
	/**
	 * Appends to the yeast matrix one averaged-profile row per cluster, named by the cluster
	 * title. It adds a module "CWM" of those titles, scored by reading order, and opens the viewer
	 * with the yeast gene domain.
	 */
	public void prepareHOG() throws IOException
	{
		ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple("../Allegro/HOG_ORourke/ORourke_logR.grouped.txt", expData, true, MissingValueEstimator.EstimationMethod.NO_ESTIMATION);
		ModuleSet sm = new ModuleSet("-");
		InteractionMap im = new InteractionMap("-");
		sm.readClick("../Allegro/HOG_ORourke/Amadeus_targets-clusters.txt", im);
		Map<Interactor, Float> setNodes = new HashMap<Interactor, Float>();
		MatrixDataAnalyzer mda = new MatrixDataAnalyzer(expData);
		// Post-increment gives the first cluster a Count score of 0, the next 1, and so on.
		float count = 0f;
		for (Module is : sm.getModules())
		{
			expData.addRow(is.getTitle(), is.getTitle(), mda.getAverageProfile(is.getNodeIdentifiers()));
			// getOrAddInteractor registers the cluster title as a node in im so the CWM module can
			// contain it.
			setNodes.put(im.getOrAddInteractor(is.getTitle()), count++);
		}
		Module setIS = new Module("CWM", im, setNodes.keySet());
		setIS.addCustomScores("Count", setNodes);
		sm.addModule(setIS);
		Species species = TaxonomyUniverse.getSaccharomycesCerevisiae();
		SGDGeneDB domain = loadSCEDomain();
		// The background set is taken after the cluster rows were added, so it includes their
		// titles as well as the probes.
		Set<String> bgSet = expData.getProbeIdsSet();
		SubsetAnalyzer applic = new SubsetAnalyzer(new ModuleSet[] {sm}, im,
				expData, species, domain, null, null, null, bgSet);
		applic.startViewer();
		
	}
	
	public static final void main(String[] args) throws IOException
	{
		AllegroUtils script = new AllegroUtils();
		script.prepareHOG();
	}

}
