/*
 * Holds one gene record: id, symbol, aliases, description, chromosome, map, locus, type and
 * approval flag. Each field is filled by its own setter after construction and read back through
 * GeneDBEntry or the extra getters. Symbol and description are trimmed when set, while the other
 * fields keep the value passed in.
 */
package edu.mitetix.compbio.genedb;

import java.util.Iterator;
import java.util.Vector;

public class SpecificGeneEntry implements GeneDBEntry
{
    private String _geneID;
    private String _symbol;
    /**
     * A raw Vector of alias strings; getAliasesString casts each element to String.
     */
    private Vector _aliases;
    private String _description;
    private String _chromosome;
    private String _map;
    private String _type;
    private String _locus;
    private boolean _approved;

    public static final String PROPERTY_NAME = "Symbol:";
    public static final String PROPERTY_ALIASES = "Aliases:";
    public static final String PROPERTY_DESCRIPTION = "Description:";
    public static final String PROPERTY_CHROMOSOME = "Chromosome:";
    public static final String PROPERTY_MAP = "Map:";
    public static final String PROPERTY_LOCUS = "Locus:";
    public static final String PROPERTY_ORF = "ORF:";
    public static final String PROPERTY_ID = "Identifier:";

    @Override
    public Vector getAliases()
    {
        return _aliases;
    }

    /**
     * Joins the aliases with commas, so ["A", "B"] gives "A,B", and returns an empty string when
     * there are none; setAliases must have been called first.
     */
    public String getAliasesString()
    {
        Iterator iterator = _aliases.iterator();
        String out = "";

        while (iterator.hasNext())
        {
            String alias = (String) iterator.next();
            out += alias + ",";
        }

        // out still refers to the starting empty literal only when no alias was appended;
        // otherwise the final comma is cut off.
        if (out != "") return out.substring(0, out.length() - 1);
        return "";
    }


    public void setGeneID(String geneID)
    {
        _geneID = geneID;
    }

    public String getGeneID()
    {
        return _geneID;
    }

    @Override
    public String getDescription()
    {
        return _description;
    }

    @Override
    public String getName()
    {
        return _symbol;
    }

    public void setAliases(Vector aliases)
    {
        _aliases = aliases;
    }

    public void setDescription(String value)
    {
        if (value != null)
        {
            _description = value.trim();
        } else
        {
            _description = null;
        }
    }

    public void setName(String value)
    {
        if (value != null)
        {
            _symbol = value.trim();
        } else
        {
            _symbol = null;
        }
    }

    @Override
    public String toString()
    {
        // Shows the trimmed symbol, so an entry displays as its gene name.
        return _symbol;
    }

    public String getChromosome()
    {
        return _chromosome;
    }

    public void setChromosome(String chromosome)
    {
        _chromosome = chromosome;
    }

    public String getLocus()
    {
        return _locus;
    }

    public void setLocus(String locus)
    {
        _locus = locus;
    }

    public String getMap()
    {
        return _map;
    }

    public void setMap(String map)
    {
        _map = map;
    }

    @Override
    public String getIdentifier()
    {
        // String.valueOf turns an unset id into the text "null" instead of returning null.
        return String.valueOf(_geneID);
    }

    public boolean getApproved()
    {
        return _approved;
    }

    public void setApproved(boolean approved)
    {
        _approved = approved;
    }

    public void setType(String type)
    {
        _type = type;
    }

    public String getType()
    {
        return _type;
    }
}
