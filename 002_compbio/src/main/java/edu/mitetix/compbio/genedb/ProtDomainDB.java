/*
 * Defines a lookup of protein domains by gene ID and an enrichment calculation whose results are
 * read back through four parallel getters.
 */
package edu.mitetix.compbio.genedb;

import java.util.Collection;
import java.util.Set;

public interface ProtDomainDB
{
   public Set getDomainData(String geneID);

   public boolean containsDomain(String geneID, DomainData domain);

	public void calculateEnrichedDomains(Collection ids, double threshold);

	public DomainData[] getDomains();

	public float[] getPValues();

	public int[] getSetCounts();

	public int[] getTotalCounts();
}
