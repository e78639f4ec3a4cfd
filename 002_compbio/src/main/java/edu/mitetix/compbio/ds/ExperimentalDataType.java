package edu.mitetix.compbio.ds;

import edu.mitetix.compbio.gui.display.expTable.GradientColorMethod;

/**
 * The kinds of experimental data a matrix may hold, each with the gradient color method used to
 * display its values.
 */
public enum ExperimentalDataType {

	/**
	 * These numbers are what the binary matrix files store. Renumbering a constant changes how
	 * existing binary data is read back.
	 */
	GENE_EXPRESSION(1, GradientColorMethod.RED_GREEN),
	DETECTION_CALLS(2, GradientColorMethod.YELLOW_BLUE),
	PHYLOGENETIC_PROFILE(3, GradientColorMethod.YELLOW_BLUE),
	PSSM(4, GradientColorMethod.YELLOW_BLUE);

	private int index;
	/**
	 * Shared by every user of the type, so setting it changes the default for the whole program.
	 */
	private GradientColorMethod colorMethod;

	private ExperimentalDataType(int index, GradientColorMethod colorMethod) {
		this.index = index;
		this.colorMethod = colorMethod;
	}

	public int getIndex() {
		return index;
	}

	public GradientColorMethod getColorMethod() {
		return colorMethod;
	}

	public void setColorMethod(GradientColorMethod colorMethod) {
		this.colorMethod = colorMethod;
	}

	/**
	 * Inverse of getIndex. An unrecognized index returns GENE_EXPRESSION.
	 */
	public static ExperimentalDataType valueOf(int index) {
		for (ExperimentalDataType type : values()) {
			if (type.index == index)
				return type;
		}
		return GENE_EXPRESSION;
	}
}
