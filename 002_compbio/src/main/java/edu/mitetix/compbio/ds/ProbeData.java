package edu.mitetix.compbio.ds;

/**
 * A probe element whose description is the symbol it was read with. Its gene is null until it
 * is linked to one.
 */
public class ProbeData extends VarData {

	private GeneData geneInfo;

	public ProbeData(String inIdStr, String inDesc, GeneData inGeneInfo)
	{
		super(inIdStr, inDesc);
		geneInfo = inGeneInfo;
	}

	public GeneData getGeneInfo() {
		return geneInfo;
	}

	public void setGeneInfo(GeneData data) {
		geneInfo = data;
	}

}
