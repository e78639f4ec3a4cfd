/*
 * Reads a flat file of term records, one per line, into an OntologyDAG. Each line's id and name
 * come either from two tab-separated columns or from the first space-separated token and the rest
 * of the line. Every term gets the namespace last passed to setNamespace. A term's parent id is
 * its own id cut at the last dot, so "01.01.03" links under "01.01". The parent must come from an
 * earlier line; if it has not been read yet, the link is skipped with a message.
 */
package edu.mitetix.compbio.annot.mips;

import edu.mitetix.compbio.annot.OntologyDAG;
import edu.mitetix.compbio.annot.OntologyParser;
import edu.mitetix.compbio.annot.OntologyTerm;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedReader;
import java.io.IOException;

public class MIPSParser implements OntologyParser
{

  private String _defNamespace="MIPS";
  private boolean _tabDelimited=true;
  
  public MIPSParser(boolean tabDelimited)
  {
    _tabDelimited=tabDelimited;
  }
  
  public void setNamespace(String namespace)
  {
    _defNamespace=namespace;
  }
  
  public void setTabDelimited(boolean flag)
  {
    _tabDelimited=flag;
  }

  public OntologyDAG parseOntology(String filename) throws IOException
  {
    BufferedReader br=OutputUtilities.openInput(filename);
    String line="";
    OntologyDAG ont=new OntologyDAG();
    
    try
    {
      while (line!=null)
      {
        line=br.readLine();
        if (line==null) break;
        if (line.trim().equals("")) continue;
        String id=null;
        String name=null;
        if (_tabDelimited)
        {
          String[] toks=line.split("\t");
          id=toks[0];
          name=toks[1];
        }
        else
        {
          String[] toks=line.split(" ");
          id=toks[0];
          name=line.substring(toks[0].length()).trim();
        }
        OntologyTerm term=new OntologyTerm(id,name,_defNamespace);
        ont.addTerm(term);
        // An id with no dot is a root and gets no parent link.
        String parent=getParentID(id);
        if (parent==null) continue;
        OntologyTerm parentTerm=ont.getTerm(parent);
        if (parentTerm==null)
        {
          System.err.println("Error finding parent id "+parent);
          continue;
        }
        ont.addLink(parentTerm, term, OntologyTerm.RelationshipType.UNKNOWN);
      }
    }
    finally
    {
      br.close();
    }
    
    return ont;
  }

  private String getParentID(String id)
  {
    int pos=id.lastIndexOf('.');
    if (pos==-1) return null;
    return id.substring(0,pos);
  }
}
