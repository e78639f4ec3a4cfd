package edu.mitetix.compbio.metareg.prediction.config;

import java.util.Vector;

/**
 * A class for performing functional analysis and annotation of the induced variables in the network.
 */
public class FunctionalAnalyser {

	/**
	 * The P-value threshold for assigning a function to a cluster.
	 */
	protected float threshPVal;

	/**
	 * The organism directory path name, on which the analyser operates.
	 */
	protected String organismDirPathName;

	/**
	 * The runtime context of the operating system.
	 */
	protected Runtime runtime;

	 /**
     * The type of annotation for the analysis (KEGG, Expso, GO Biol Pr, GO Mol Fn,
     * GO Cell Comp or GO Domain).
     */
	protected String annotType;

	/**
	 * True if the GO domain is a subset - biol Process, Cel comp, mol function, annota
	 */
	protected boolean[] annotSubType;

	 /**
     * The function names, based on the annotation type (will be KEGG, Expression
     * Modules or GO Terms).
     */
	protected String[] functionNames;

	 /**
     * The matrix of P values. The columns represent the clusters, and the rows the
     * function names (GO, KEGG or Expression Modules, based on the annotation type).
     */
	protected float[][] pValues;

	 /**
     * The matrix of relative participations. The columns represent the clusters, and
     * the rows the function names (GO Categories or KEGG Functions).
     */
	protected float[][] relativeParts;

	 /**
     * The absolute participations of the annotation (GO, KEGG or Expression Modules,
     * based on the annotation type) in each cluster. This is a sub set from the input annotation
     * of the gene array file for the specified clusters.
     */

	protected float[][] absoluteParts;


	/**
	 * The background set. Selection is based on whether the base background is the entire orfs on the chip
	 * for which the expression profiles exist (selection 0), or the set of orfs in the clustering (selection 1).
	 */
	protected int bgSetSelection;

	 /**
     * The name of the file which holds the clusters description.
     */
	protected String clustFileName;

	 /**
     * The file name for setting the entire set background.
     */
	protected String bgSetFileName;

	 /**
     * The vector of files for deletion.
     */
	@SuppressWarnings("rawtypes")
	protected Vector filesForDeletion;

	/**
	 * The nummber of clusters in the analysis data structures.
	 */
	protected int numOfClusters;

	/**
	 * The maximun size of a cluster.
	 */
	protected int maxClassSize;

	/**
     * The size of each one of the clusters number by it's index in the list.
     */
	protected int[] clustSizes;

	/**
	 * The error message.
	 */
	 String errMsg = "";



}
