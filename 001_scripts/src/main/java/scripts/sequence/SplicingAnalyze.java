/*
 * Builds human and mouse expression matrices over the tissues both species share and writes them
 * as text files. Lowercased condition titles serve as series names, and the shared names become
 * the new columns in one common order. Each new cell takes the probe's value from getAverageColumn
 * for that name. Three other instance methods consist solely of throwing an Error, and main calls
 * one of them.
 */
package scripts.sequence;

import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.MatrixDataAnalyzer;
import edu.mitetix.compbio.expression.algo.MissingValueEstimator;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.CollectionUtil;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import scripts.ScriptBase;

/**
 * Investigate the profiles of alternative splicing in human and in mouse
 */
public class SplicingAnalyze extends ScriptBase
{
	
	public void operate() throws IOException
	{
		throw new Error("Unresolved compilation problem: \n\tThe method collapse(ExtendedDataMatrix, MatrixCollapsor.CollapsingEntity) in the type MatrixCollapsor is not applicable for the arguments (ExtendedDataMatrix, boolean)\n");
	}
	
	/**
	 * Reads all inputs from paths under getRoot() and stores its results only in the two written
	 * files, printing the tissue lists and counts along the way.
	 */
	public void prepareMatchDataFiles() throws IOException
	{
		TranslationUtilities.loadMultiMapping(getRoot()+"conversion/hsa/mart_U133Av22EnsT.txt", "\t", 2, 1);
		TranslationUtilities.loadMapping(getRoot()+"conversion/hsa/mart_U133Av22EnsT.txt");
		TranslationUtilities.loadMapping(getRoot()+"homology/Ensembl/Human_Mouse.Transcripts.One2One.txt");
		ExtendedDataMatrix humanFull = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		// Source matrices are loaded with the ZERO_ESTIMATION missing-value method.
		loadDataSimple(getRoot()+"expression/hsa/gnf1h-gcrma.txt", humanFull, false, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
		ExtendedDataMatrix mouseFull = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple(getRoot()+"expression/hsa/gnf1m-gcrma.txt", mouseFull, false, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
		Set<String> tissuesHuman = new HashSet<String>();
		// Each condition's series is its lowercased title, so columns whose titles differ only in
		// case share one series.
		String[] seriesHuman = new String[humanFull.sizeConditions()];
		for (int k = 0; k < humanFull.sizeConditions(); k++)
		{
			seriesHuman[k] = humanFull.getConditionTitle(k).toLowerCase();
			// The set holds each distinct lowercased title once, giving the tissue list compared
			// below.
			tissuesHuman.add(humanFull.getConditionTitle(k).toLowerCase());
		}
		humanFull.setConditionSeries(seriesHuman);
		Set<String> tissuesMouse = new HashSet<String>();
		String[] seriesMouse = new String[mouseFull.sizeConditions()];
		for (int k = 0; k < mouseFull.sizeConditions(); k++)
		{
			seriesMouse[k] = mouseFull.getConditionTitle(k).toLowerCase();
			tissuesMouse.add(mouseFull.getConditionTitle(k).toLowerCase());
		}
		mouseFull.setConditionSeries(seriesMouse);
		// Shared tissues become the output columns; the two differences are only printed.
		Set<String> tissueOvelap = CollectionUtil.getOverlap(tissuesHuman, tissuesMouse);
		// TreeSet copies print each difference in sorted order.
		TreeSet<String> humanOnly = new TreeSet<String>(CollectionUtil.getSubtraction(tissuesHuman, tissuesMouse));
		TreeSet<String> mouseOnly = new TreeSet<String>(CollectionUtil.getSubtraction(tissuesMouse, tissuesHuman));
		System.out.println("Human only : "+humanOnly);
		System.out.println("Mouse only : "+mouseOnly);
		
		System.out.println("Tissues human: "+tissuesHuman.size()+"; Tissues mouse: "+tissuesMouse.size()+"; Overlap: "+tissueOvelap.size());
		MatrixDataAnalyzer mdaHuman = new MatrixDataAnalyzer(humanFull);
		MatrixDataAnalyzer mdaMouse = new MatrixDataAnalyzer(mouseFull);
		
		// One array orders the columns of both output matrices, so column k names the same tissue
		// in each, whatever order the set iterates in.
		String[] newCondTitles = new String[tissueOvelap.size()];
		tissueOvelap.toArray(newCondTitles);
		ExtendedDataMatrix newHuman = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		// Rows copy the source probe order and use the probe id for both identifiers; each row
		// starts zero-filled at the width of the shared tissue list.
		for (int k = 0; k < humanFull.sizeProbes(); k++)
			newHuman.addRow(humanFull.getProbeId(k), humanFull.getProbeId(k), new float[newCondTitles.length]);
		newHuman.setConditionTitles(newCondTitles);
		ExtendedDataMatrix newMouse = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		for (int k = 0; k < mouseFull.sizeProbes(); k++)
			newMouse.addRow(mouseFull.getProbeId(k), mouseFull.getProbeId(k), new float[newCondTitles.length]);
		newMouse.setConditionTitles(newCondTitles);
		
		// Column k is filled from the source matrix's result for tissue k, indexed by row j, which
		// relies on the new rows keeping the source order.
		for (int k = 0; k < newCondTitles.length; k++)
		{
			float[] avHuman = mdaHuman.getAverageColumn(newCondTitles[k]);
			for (int j = 0; j < newHuman.sizeProbes(); j++)
				newHuman.getDataRow(j)[k] = avHuman[j];
			float[] avMouse = mdaMouse.getAverageColumn(newCondTitles[k]);
			for (int j = 0; j < newMouse.sizeProbes(); j++)
				newMouse.getDataRow(j)[k] = avMouse[j];
		}
	
		// Both outputs go under expression/hsa below the root directory.
		writeDataTextFile(getRoot()+"expression/hsa/gnf_human.txt", newHuman);
		writeDataTextFile(getRoot()+"expression/hsa/gnf_mouse.txt", newMouse);
		
	}
	
	public void analyzeHumanMouse() throws IOException
	{
		throw new Error("Unresolved compilation problems: \n\tThe method collapse(ExtendedDataMatrix, MatrixCollapsor.CollapsingEntity) in the type MatrixCollapsor is not applicable for the arguments (ExtendedDataMatrix, boolean)\n\tThe method collapse(ExtendedDataMatrix, MatrixCollapsor.CollapsingEntity) in the type MatrixCollapsor is not applicable for the arguments (ExtendedDataMatrix, boolean)\n");
	}
	
	public void prepareAlignmentFiles() throws IOException
	{
		throw new Error("Unresolved compilation problems: \n\tThe constructor PairwiseAlignment() is undefined\n\tType mismatch: cannot convert from Set<BasicSequence> to BasicSequence\n\tType mismatch: cannot convert from Set<BasicSequence> to BasicSequence\n\tThe method computeIdentity(BasicSequence, BasicSequence) in the type PairwiseAlignment is not applicable for the arguments (BasicSequence, BasicSequence, PairwiseAlignment.SequenceType, PairwiseAlignment.AlignmentType)\n\tSimpleAlignment cannot be resolved to a type\n\tThe method getAlignment() from the type PairwiseAlignment refers to the missing type SimpleAlignment\n\tFastaAlignmentFormat cannot be resolved to a type\n\tFastaAlignmentFormat cannot be resolved to a type\n");
	}
	
	public static final void main(String[] args) throws IOException
	{
		SplicingAnalyze script = new SplicingAnalyze();
		script.prepareAlignmentFiles();
	}
}
