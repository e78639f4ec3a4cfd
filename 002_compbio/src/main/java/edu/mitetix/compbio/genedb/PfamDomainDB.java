/*
 * Holds a gene-to-domain mapping read from a tab-separated file and tests a set of gene IDs for
 * domains that occur in it more often than chance. readTabDelimited fills two TreeMaps that mirror
 * each other: gene ID to its DomainData set, and DomainData to its gene ID set.
 * calculateEnrichedDomains reads these maps and stores its results in four parallel arrays that
 * the getters return. The arrays are null until the first calculation and are replaced on every
 * call. Because TreeMap and TreeSet sort their keys, DomainData must be Comparable.
 */
package edu.mitetix.compbio.genedb;

import edu.mitetix.compbio.math.TailProbs;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class PfamDomainDB implements ProtDomainDB
{
  private Map _domainsByGene;
  private Map _genesByDomain;
  private Map _domainsByID;

  private DomainData[] _calcedDomains;
  private float[] _calcedPVals;
  private int[] _calcedSetCounts;
  private int[] _calcedTotalCounts;

  public PfamDomainDB()
  {
    _domainsByGene = new TreeMap();
    _genesByDomain = new TreeMap();
    _domainsByID = new TreeMap();

    _calcedDomains = null;
    _calcedPVals = null;
    _calcedSetCounts = null;
    _calcedTotalCounts = null;
  }

  public PfamDomainDB(String filename) throws IOException
  {
    this();
    readTabDelimited(filename);
  }

  /**
   Calculates the domains enriched within a collection of gene identifiers,
   keeping those whose hypergeometric p-value is below the threshold.
   The results are available through getDomains(), getPValues(),
   getSetCounts() and getTotalCounts().
   */
  public void calculateEnrichedDomains(Collection ids, double threshold)
  {
    Iterator i = _genesByDomain.keySet().iterator();
    int count = 0;
    // The population size is the number of distinct genes in the file, which means only genes with
    // at least one domain.
    int totalGenes = _domainsByGene.size();
    ArrayList domains = new ArrayList();
    ArrayList pvals = new ArrayList();
    ArrayList counts = new ArrayList();
    ArrayList totalCounts = new ArrayList();

    while (i.hasNext())
    {
      DomainData d = (DomainData)i.next();
      int setCount = 0;
      Set genes = (Set)_genesByDomain.get(d);

      Iterator j = ids.iterator();
      while (j.hasNext())
      {
        if (genes.contains(j.next()))
          setCount++;
      }

      // A domain with no hit in the set is skipped before any p-value is computed.
      if (setCount==0) continue;
      int totalWithDomain = ((Set)_genesByDomain.get(d)).size();
      // The arguments are the population, the genes with the domain, the set size and the hits,
      // for example 1000, 20, 50 and 5. ids.size() also counts IDs that are absent from the file,
      // as well as repeated IDs.
      double pval = TailProbs.probHyperGeometric(totalGenes, totalWithDomain, ids.size(), setCount);

      if (pval<threshold)
      {
        domains.add(d);
        pvals.add(new Float(pval));
        counts.add(Integer.valueOf(setCount));
        totalCounts.add(Integer.valueOf(totalWithDomain));
      }

      count++;
    }

    // Index k refers to the same domain in all four arrays, and the domains keep the sort order of
    // the map keys.
    _calcedDomains = new DomainData[domains.size()];
    _calcedPVals = new float[domains.size()];
    _calcedSetCounts = new int[domains.size()];
    _calcedTotalCounts = new int[domains.size()];

    for (int k=0; k<_calcedDomains.length; k++)
    {
      _calcedDomains[k] = (DomainData)domains.get(k);
      _calcedPVals[k] = ((Float)pvals.get(k)).floatValue();
      _calcedSetCounts[k] = ((Integer)counts.get(k)).intValue();
      _calcedTotalCounts[k] = ((Integer)totalCounts.get(k)).intValue();
    }
  }

  public DomainData[] getDomains()
  {
    return _calcedDomains;
  }

  public float[] getPValues()
  {
    return _calcedPVals;
  }

  public int[] getSetCounts()
  {
    return _calcedSetCounts;
  }

  public int[] getTotalCounts()
  {
    return _calcedTotalCounts;
  }

  public void readTabDelimited(String filename) throws IOException
  {
    // An IOException reaches the caller. A line with fewer than 5 columns throws
    // ArrayIndexOutOfBoundsException, which is not caught.
    try (BufferedReader br = OutputUtilities.openInput(filename))
    {
      String line = br.readLine();
      while (line!=null){
        // Column 0 holds the gene ID and column 3 the domain ID; columns 1 and 4 go to the
        // DomainData constructor.
        String[] toks = line.split("\t");

        String geneID = toks[0].trim();
        String domainID = toks[3].trim();

        DomainData d = null;
        if (_domainsByID.containsKey(domainID))
          d = (DomainData)_domainsByID.get(domainID);
        else
          d = new DomainData(domainID, toks[1].trim(), toks[4].trim());

        // Sets are created the first time a gene or domain is seen, and a repeated gene/domain
        // pair adds nothing.
        if (!_domainsByGene.containsKey(geneID))
          _domainsByGene.put(geneID, new TreeSet());

        if (!_genesByDomain.containsKey(d))
          _genesByDomain.put(d, new TreeSet());

        ((Set)_domainsByGene.get(geneID)).add(d);
        ((Set)_genesByDomain.get(d)).add(geneID);

        line=br.readLine();
      }
    }
  }

  public Set getDomainData(String geneID)
  {
    // An unknown gene gives null, whereas containsDomain gives false.
    return (Set)_domainsByGene.get(geneID);
  }

  public Set getGenes(DomainData d)
  {
    return (Set)_genesByDomain.get(d);
  }

  public boolean containsDomain(String geneID, DomainData domain)
  {
    Set ds = (Set)_domainsByGene.get(geneID);
    if (ds==null) return false;
    else return ds.contains(domain);
  }
}
