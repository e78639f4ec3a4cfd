/*
 * Shared constants for the model: section headers for model files, variable type keys paired with
 * their display text, logic type names, logic input kinds and per-type drawing colors.
 */
package edu.mitetix.compbio.metareg.model;

import java.awt.Color;

public class Constants {

	/*files headers */
	public static final String VARIABLE_HEADER = "@VARIABLE";
	public static final String VARATTRIB_HEADER = "@VARIABLE_ATTRIB";
	public static final String LOGIC_HEADER = "@LOGIC";
	public static final String LOGICATTRIC_HEADER = "@LOGIC_ATTRIB";
	public static final String MODEL_HEADER = "@MODEL";
	public static final String AUTHOR_HEADER = "@AUTHOR";
	public static final String SPECIES_HEADER = "@SPECIES";


	/*variable types*/
	public static final String VAR_TYPE_MRNA = "mRNA";
	/**
	 * Every type key has a matching _DESCRIPTION string for display; the keys are case-sensitive
	 * and mix styles, such as "mRNA" versus "InternalMetabolite".
	 */
	public static final String VAR_TYPE_MRNA_DESCRIPTION = "mRNA";
	public static final String VAR_TYPE_ACTIVE_PROTEIN = "activeProtein";
	public static final String VAR_TYPE_ACTIVE_PROTEIN_DESCRIPTION = "Active Protein";
	public static final String VAR_TYPE_NONACTIVE_PROTEIN = "notActiveProtein";
	public static final String VAR_TYPE_NONACTIVE_PROTEIN_DESCRIPTION = "Non-Active Protein";
	public static final String VAR_TYPE_IMETABOLITE = "InternalMetabolite";
	public static final String VAR_TYPE_IMETABOLITE_DESCRIPTION = "Internal Metabolite";
	public static final String VAR_TYPE_EMETABOLITE = "ExternalMetabolite";
	public static final String VAR_TYPE_EMETABOLITE_DESCRIPTION = "External Metabolite";
	public static final String VAR_TYPE_PHENOTYPE= "phenotype";
	public static final String VAR_TYPE_PHENOTYPE_DESCRIPTION= "Phenotype";
	public static final String VAR_TYPE_OTHER= "other";
	public static final String VAR_TYPE_OTHER_DESCRIPTION= "Other";

	/*logic types*/
	public static final String LOGIC_TYPE_TABLE = "table";
	/**
	 * Names of the logic kinds; a table logic is what the learning parser builds.
	 */
	public static final String LOGIC_TYPE_TEMPLATE = "template";
	public static final String LOGIC_TYPE_MIN = "min";
	public static final String LOGIC_TYPE_MAX = "max";
	public static final String LOGIC_TYPE_SUM = "sum";
	public static final String LOGIC_TYPE_SUB = "sub";

	/*logic input*/
	public static final int LOGIC_INPUT_VARIABLE = 1;
	/**
	 * Integer flags that tell whether a logic input is a variable (1) or another logic (0).
	 */
	public static final int LOGIC_INPUT_LOGIC = 0;

	/*variable colors*/
	public static final Color MRNA_COLOR = Color.BLUE;
	/**
	 * Colors exist for the mRNA, protein and metabolite types only; phenotype and other have none
	 * here.
	 */
	public static final Color ACTIVE_PROTEIN_COLOR = Color.RED;
	public static final Color NONACTIVE_PROTEIN_COLOR = Color.DARK_GRAY;
	public static final Color IMETABOLITE_COLOR = Color.MAGENTA;
	public static final Color EMETABOLITE_COLOR = Color.GREEN;
}
