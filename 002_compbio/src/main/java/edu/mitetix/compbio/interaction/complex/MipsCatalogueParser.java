/*
 * Builds an annotation database from a MIPS scheme file and a catalogue file. First it creates one
 * empty annotation set per ontology term, minus any filtered branch, then it reads catalogue lines
 * and adds each gene to the sets for the terms listed on its line.
 */
package edu.mitetix.compbio.interaction.complex;

import edu.mitetix.compbio.annot.OntologyDAG;
import edu.mitetix.compbio.annot.OntologyTerm;
import edu.mitetix.compbio.annot.mips.MIPSParser;
import edu.mitetix.compbio.pathway.SimpleAnnotationDB;
import edu.mitetix.compbio.pathway.SimpleAnnotationSet;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class MipsCatalogueParser
{
  public MipsCatalogueParser()
  {
  }
  
  public SimpleAnnotationDB parseCatalogue(String name, String schemeFile, String catalogueFile, boolean tabDelimitedScheme, String filterOut) throws IOException
  {
    SimpleAnnotationDB catalogue = new SimpleAnnotationDB(name);
    MIPSParser ontParser = new MIPSParser(tabDelimitedScheme);
    
    OntologyDAG ont = ontParser.parseOntology(schemeFile);
    Set         filtNames = new HashSet();
    // Only filterOut being non-null matters; its value is never read. The branch drops term "550"
    // and every descendant.
    if(filterOut!=null)
    {
       OntologyTerm        sysAnal = ont.getTerm("550");
       Set                 children = new HashSet();
       sysAnal.getDescendants(children);
    
       filtNames.add(sysAnal.getID());    
       for(Iterator i=children.iterator(); i.hasNext();) 
          filtNames.add(((OntologyTerm)i.next()).getID());  
    }

    Collection terms = ont.getTerms();
    for(Iterator i=terms.iterator(); i.hasNext();)
    {
      OntologyTerm leaf = (OntologyTerm)i.next();          
      if(filtNames.contains(leaf.getID()))
        continue;

      SimpleAnnotationSet sas = new SimpleAnnotationSet(leaf.getID(), leaf.getName());
      catalogue.addAnnotationSet(sas);
    }

    BufferedReader br = OutputUtilities.openInput(catalogueFile);
    try
    {

    String line = "";
    while(line != null)
    {
       line = br.readLine();
      if(line == null)
        break;
      
      // Each line is "geneid|term,term,..."; a line with no "|" throws
      // ArrayIndexOutOfBoundsException.
      String[] toks = line.split("\\|");            
      // Gene ids are upper-cased, so ids that differ only in case are merged.
      String   geneid = toks[0].toUpperCase();    
      String   str = toks[1];
      String[] comps = str.split(",");
      for(int k=0; k<comps.length; k++)
      {
        OntologyTerm term = ont.getTerm(comps[k].trim());        
        // Term ids not found in the ontology are skipped without notice.
        if(term == null)
          continue;

        if(filtNames.contains(term.getID()))
          continue;

        ArrayList comps2add = new ArrayList();
        comps2add.add(term);

        // The list only ever holds the one term, so a gene goes only into the terms listed
        // directly, not into their ancestors.
        for(int j=0; j<comps2add.size(); j++)
        {
          OntologyTerm t = (OntologyTerm)comps2add.get(j);
          // The set is looked up by term name; if nothing is found under that name, the gene is
          // skipped.
          SimpleAnnotationSet sas = (SimpleAnnotationSet)catalogue.getAnnotationSet(t.getName());
          if(sas != null)
            sas.addGene(geneid);
        }
      }
    }
    }
    finally
    {
      br.close();
    }

    return(catalogue);
  }
}
