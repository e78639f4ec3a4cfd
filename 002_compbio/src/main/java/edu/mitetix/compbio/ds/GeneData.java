package edu.mitetix.compbio.ds;

/**
 * A gene element, known by its ID, with its symbol beside the description.
 */
public class GeneData extends VarData {

	private String symbol;

	public GeneData(String inIdStr, String inSymbol, String inDesc)
	{
		super(inIdStr, inDesc);
		symbol = inSymbol;
	}

	public String getSymbol() {
		return symbol;
	}

	public void setSymbol(String string) {
		symbol = string;
	}

}
