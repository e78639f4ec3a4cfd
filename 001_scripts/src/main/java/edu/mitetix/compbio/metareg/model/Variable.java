/*
 * Represents one node of the regulatory model: a named quantity with a type code, a number of
 * discrete levels (cardinality), a Logic that computes it from its regulators, literature
 * references, aliases and a confidence value. New instances get a constant logic of value 1. Ids
 * come from a static counter shared by all instances, so automatically assigned ids stay above
 * every explicitly set id. Regulators and in-degree are read from the Logic, and ordering is by
 * id, then name.
 */
package edu.mitetix.compbio.metareg.model;

import edu.mitetix.compbio.med.biology.PathwayNode;
import edu.mitetix.compbio.med.pubmed.Reference;
import edu.mitetix.compbio.metareg.model.logic.ConstLogic;
import edu.mitetix.compbio.metareg.model.logic.Logic;

import java.awt.Color;
import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

public class Variable implements PathwayNode, Serializable, ModelInstance, Comparable
{
	private int _id = 0;
	private String _name = "";
	private String _identifier = "";
	private String _description = "";
	private String _type = "mRNA";
	private int _cardinality = 3;
	private Logic _logic;
	private Set<Reference> _references = new HashSet<Reference>();
	private float _confidence = 0.01f;
	private Vector _aliases = new Vector();  

	Model _model;
	/**
	 * Highest id handed out or seen so far; it is shared by every instance and changed only
	 * through setId.
	 */
	static int sm_iCurrentId = 0;

	public Variable(Model model)
	{
		_model = model;
		
		// Passing -1 asks setId for the next counter value.
		setId(-1);
		setComment("");
		// _logic is still null here, so setCardinality only stores the value; the logic is created
		// afterwards by initLogic.
		setCardinality(3);
		setType("mRNA");
		initLogic();
 	} 	

	public Variable(Model model, int id, String name, String type, int cardinality, String identifier)
	{
	  	_model = model;
		
		setId(id);
		setComment(name);
		setCardinality(cardinality);
		setType(type);
		setIdentifier(identifier);
		initLogic();
 	}


	public void initLogic()
	{
		// Replaces any existing logic with a constant logic of value 1 bound to this variable's
		// model.
		_logic = new ConstLogic(_model, new Integer(1));
	}


	public int Id()
	{
		return _id;
	}

	public void setId(int id)
	{
	    if (id == -1)
	    {
	        // For example, with the counter at 4, setId(-1) gives id 5 and leaves the counter at
	        // 5.
	        _id = ++sm_iCurrentId; 
	    }
	    else
	    {
	    	_id = id;
	    	
	    	// Keeps later automatic ids above explicit ones: after setId(10) with the counter at
	    	// 5, the next setId(-1) yields 11.
	    	if (_id > sm_iCurrentId) sm_iCurrentId = _id;
	    }    
	}
    
    public void setIdentifier(String identifier)
    {
        _identifier = identifier;
    }

    public String getIdentifier()
    {
        return _identifier;
    }

	/**
	 * The name stored by setComment is returned by getComment, toString, getSymbol and getFullName
	 * alike.
	 */
	public String getComment()
	{
		return _name;
	}
	
	public String getGeneName()
	{
		// A trailing 'm' is stripped first, otherwise a trailing 'ap': 'abcm' gives 'abc' and
		// 'abcap' gives 'abc'. An empty name throws StringIndexOutOfBoundsException here.
		if (_name.charAt(_name.length()-1) == 'm')
		{
			return _name.substring(0, _name.length()-1);
		}
		else if ((_name.length() > 1) && (_name.substring(_name.length()-2).equals("ap")))
		{
			return _name.substring(0, _name.length() - 2);
		}

		return _name;
	}
	
	public void setComment(String name)
	{
		_name = name;
	}

	public String toString()
	{
		return _name;
	}

    /**
     * Get the description.
	 * 
     * @return description.
	 */
    public String getDescription()
    {
        return _description;
    }


    /**
     * Set the description.
     */
    public void setDescription(String desc)
    {
        _description = desc;
    }
	
	/**
	 *  Get type.
	 */
	public String getType()
	{
		return _type;
	}

	/**
	 * Maps the stored type code to a display label; any code not listed, including 'other', gives
	 * 'Other'.
	 */
	public String TypeToDescription()
	{
		if (_type.equals("mRNA"))
		{
			return "mRNA";
		}
		else if (_type.equals("activeProtein"))
		{
			return "Active Protein";
		}
		else if (_type.equals("notActiveProtein"))
		{
			return "Non-Active Protein";
		}
		else if (_type.equals("ExternalMetabolite"))
		{
			return "External Metabolite";
		}
		else if (_type.equals("InternalMetabolite"))
		{
			return "Internal Metabolite";
		}
		else if (_type.equals("phenotype"))
		{
			return "Phenotype";
		}
		return "Other";
	}

	/**
	 * Inverse of TypeToDescription: each label maps back to its code, and any unrecognised label
	 * sets the code 'other'.
	 */
	public void setTypeByDescription(String desc)
	{
		if (desc.equals("mRNA"))
		{
			setType("mRNA"); 
		}
		else if (desc.equals("Active Protein"))
		{
			setType("activeProtein"); 
		}
		else if (desc.equals("Non-Active Protein"))
		{
			setType("notActiveProtein"); 
		}
		else if (desc.equals("External Metabolite"))
		{
			setType("ExternalMetabolite"); 
		}
		else if (desc.equals("Internal Metabolite"))
		{
			setType("InternalMetabolite"); 
		}
		else if (desc.equals("Phenotype"))
		{
			setType("phenotype"); 
		}
		else 
		{
			setType("other"); 
		}
	}

    
    public Color getDefaultColor()
    {
        if ("mRNA".equals(_type))
        {
            return Constants.MRNA_COLOR;
        }
        else if ("activeProtein".equals(_type))
        {
            return Constants.ACTIVE_PROTEIN_COLOR;
        }
        else if ("notActiveProtein".equals(_type))
        {
            return Constants.NONACTIVE_PROTEIN_COLOR;
        }
        else if ("ExternalMetabolite".equals(_type))
        {
            return Constants.EMETABOLITE_COLOR;
        }
        else if ("InternalMetabolite".equals(_type))
        {
            return Constants.IMETABOLITE_COLOR;
        }
        else
        {
            // Phenotype, other and unknown codes all fall through to black.
            return Color.BLACK;
        }
    }
	
    /**
     * Set the type.
     */
    public void setType(String type)
    {
        _type = type;
    }

 	/**
 	 * Accepts exactly the seven codes that setTypeByDescription can produce; matching is
 	 * case-sensitive.
 	 */
 	public static boolean ValidType(String i_sType)
	{
		if (i_sType.equals("mRNA"))
		{
			return true;
		}
		else if (i_sType.equals("activeProtein"))
		{
			return true;
		}
		else if (i_sType.equals("notActiveProtein"))
		{
			return true;
		}
		else if (i_sType.equals("InternalMetabolite"))
		{
			return true;
		}
		else if (i_sType.equals("ExternalMetabolite"))
		{
			return true;
		}
		else if (i_sType.equals("phenotype"))
		{
			return true;
		}
		else if (i_sType.equals("other"))
		{
			return true;
		}
			
		return false;
	}


	public int getCardinality()
	{
		return _cardinality;
	}

	public void setCardinality(int cardinality)
	{
		_cardinality = cardinality;

		// Keeps the logic's cardinality in step with the variable's; this is skipped while no
		// logic exists.
		if (getLogic() != null) getLogic().setCardinality(_cardinality); 
	}

    /**
     * Get the confidence level of the data of this variable
     *
     */
    public float getConfidence()
    {
        return _confidence;
    }

    /**
     * Set the confidence level of the data of this variable
     * @param confidence the confidence level
     */
    public void setConfidence(float confidence)
    {
        _confidence = confidence;
    }
    
    public Vector getAliases()
    {
    	// Returns the live Vector, so changes made by the caller are seen by this variable.
    	return _aliases;
    }

    public void setAliases(Vector aliases)
    {
       _aliases = aliases; 
    }
    
    public void addAlias(String alias)
    {
    	_aliases.addElement(alias);
    }
    

    public String aliasesToString()
    {
    	String out = "";
    
    	Iterator i = getAliases().iterator();
    	int k = 0;
    	while (i.hasNext())
    	{
    		// A comma goes before every alias but the first: aliases a and b give 'a,b'.
    		if (k > 0) out += ",";
    		else k = 1;
    		
    		out += (String)i.next();   
    	}
    	
    	return out;
    }
    
    public void setAliasesFromString(String aliases)
    {
    	// Clears the current Vector in place, so a Vector passed to setAliases is emptied too.
    	_aliases.clear();
    	
		// Either ';' or ',' separates aliases, and empty tokens are dropped: 'a;b,,c' gives a, b
		// and c.
		StringTokenizer st = new StringTokenizer(aliases, ";,", false);
	
		while (st.hasMoreElements())                 
	    {
			String alias = st.nextToken();
		    _aliases.addElement(alias);
	    }
    }



	public Logic getLogic()
	{
		return _logic;
	}

	public void setLogic(Logic i_Logic)
	{
		_logic = i_Logic;
	}

	public int getInDegree()
	{
		// Counts the Variables the logic lists as regulators, while getLogicInDegree asks the
		// logic for its own in-degree; both give 0 when there is no logic.
		if (_logic == null) return 0;
		else return _logic.getVariableRegulators().size();
	}


	public int getLogicInDegree()
	{
		if (_logic == null) return 0;
		else return _logic.getInDegree();
	}


	public boolean isRegulator(Variable var)
	{
		// Requires a logic; with _logic null this throws NullPointerException.
		Vector regs = _logic.getVariableRegulators();
		return regs.contains(var);
	} 


	public Vector Regulators()
	{
		if (_logic != null)
		{
			return _logic.getVariableRegulators();
		}
		else
		{
			// With no logic, a new empty Vector is returned, so callers can iterate without a null
			// check.
			return new Vector();
		}
	} 


	public String getSymbol()
	{
		return _name;
	}
    

	public String getFullName()
	{
		return _name;
	}

	public String getID()
	{
		return String.valueOf(_id);
	}


    // References
    public Set<Reference> getReferences()
    {
        return _references;
    }

        
    public void setReferences(Set<Reference> references)
    {
        _references = references;
    }

    public void addReference(Reference ref)
    {
        _references.add(ref);
    }
	
	public Model getModel()
	{
		return _model;
	}
	
	
	public boolean isActive()
	{
		// Compares by identity with the model's active variable, not by equals or id.
		if (_model.getActiveVariable() == this) return true;
		else return false;
	} 

    public int compareTo(Object o)
    {
        if (!(o instanceof Variable))
        {
            throw new ClassCastException();
        }
        
        int result = 0;
        Variable other = (Variable)o;
        // Orders by id first, so ids 3 and 5 give -2; names break ties only between equal ids.
        result = Id() - other.Id();
        if (result == 0)
            result = getComment().compareTo(other.getComment());
        return result;
    }

	
};
