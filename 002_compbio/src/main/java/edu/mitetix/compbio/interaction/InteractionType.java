/*
 * Lists the kinds of interaction a source or edge can have and converts each kind to and from
 * stored forms. Each constant carries a fixed integer index, which binary records hold and
 * valueOf(int) reads back. Its display name from toString is what tab-delimited records hold, and
 * parseString reads it back through a lazily built map that also accepts a few other spellings.
 * fromAcronym maps two-letter codes on its own, and getAllTypes supplies every constant for
 * filtering.
 */
package edu.mitetix.compbio.interaction;

import java.util.HashMap;
import java.util.Map;

/**
   An enum class that holds both the different types of interactions and the 
   factory methods to build an instance of this class from strings.
*/
public enum InteractionType {
	
	/**
	 * Each constant's argument is its stored index. InteractionSource.writeBinary writes it and
	 * readBinary turns it back through valueOf(int), so renumbering a constant changes how
	 * existing binary records are read.
	 */
	PROTEIN_PROTEIN(1),
	PROTEIN_DNA(2), 
	GENETIC_LETHAL(3),
	GENETIC_SICK(4),
	PROTEIN_COMPOUND(5),
	PROTEIN_REACTION(6),
	COMPOUND_REACTION(7),
	REACTION_COMPOUND(8),
	PROTEIN_METABOLITE(9),
	METABOLITE_PROTEIN(10),
	ADJACENT_REACTION(11),
	UNKNOWN(12),
	SIMILAR_EXPRESSION(13),
	COLOCALIZATION(14),
	MIRNA_TARGET(15),
	PROTEIN_RNA(16),
	GENETIC_OTHER(17),
	INDIRECT(18);
	

    /**
     * Every index from 1 to 18 has its own case, and any other value, such as 0 or 19, falls to
     * UNKNOWN instead of throwing; for example, valueOf(7) gives COMPOUND_REACTION.
     */
    public static InteractionType valueOf(int index) {
    	switch(index) {
    		case 1:
    			return PROTEIN_PROTEIN;
    		case 2:
    			return PROTEIN_DNA;
    		case 3:
    			return GENETIC_LETHAL;
    		case 4:
    			return GENETIC_SICK;
    		case 5:
    			return PROTEIN_COMPOUND;
    		case 6:
    			return PROTEIN_REACTION;
    		case 7:
    			return COMPOUND_REACTION;
    		case 8:
    			return REACTION_COMPOUND;
    		case 9:
    			return PROTEIN_METABOLITE;
    		case 10:
    			return METABOLITE_PROTEIN;
    		case 11:
    			return ADJACENT_REACTION;
    		case 12:
    			return UNKNOWN;
    		case 13:
    			return SIMILAR_EXPRESSION;
    		case 14:
    			return COLOCALIZATION;
    		case 15:
    			return MIRNA_TARGET;
    		case 16:
    			return PROTEIN_RNA;
    		case 17:
    			return GENETIC_OTHER;
    		case 18:
    			return INDIRECT;
    		default:
    			// unrecognized index - always return unknown 
    			return UNKNOWN;
    	}
    }

    // display name of the type
    public String toString()  {
    	// These display names are what tab-delimited files hold, and parseString reads them back.
    	if ( this == PROTEIN_PROTEIN ) {
	        return "Protein-Protein";
    	}
    	else if ( this == PROTEIN_DNA ) {
      	return "Protein-Dna";
	    }
    	else if ( this == GENETIC_LETHAL ) {
	      return "Synthetic Lethal";
    	}    	
    	else if ( this == GENETIC_SICK ) {
	      return "Synthetic Sick";
    	}    	
    	else if ( this == PROTEIN_COMPOUND ) {
	      return "Protein-Compound";
	    }
    	else if ( this == PROTEIN_REACTION ) {
	      return "Protein-Reaction";
    	} 
    	else if ( this == COMPOUND_REACTION ) {
	      return "Compound-Reaction";
    	}
    	else if ( this == REACTION_COMPOUND ) {
	      return "Reaction-Compound";
    	}
    	else if ( this == PROTEIN_METABOLITE ) {
	        return "Protein-Metabolite";
    	}     	 	
    	else if ( this == METABOLITE_PROTEIN ) {
	        return "Metabolite-Protein";
    	}
    	else if ( this == UNKNOWN ) {
	        return "Unknown";
    	}    
    	else if ( this == ADJACENT_REACTION ) {
	        return "Adjacent reaction";
    	}    
    	else if ( this == SIMILAR_EXPRESSION ) {
	        return "Similar expression";
    	}    	     
    	else if ( this == COLOCALIZATION ) {
	        return "Colocalization";
    	}    	     
    	else if ( this == MIRNA_TARGET ) {
	        return "miRNA -> target";
    	}    	     
    	else if ( this == GENETIC_OTHER ) {
	        return "Genetic other";
    	}   	     
     	else if ( this == PROTEIN_RNA ) {
  	        return "Protein-RNA";
      }   	     
     	else if ( this == INDIRECT ) {
  	        return "Indirect";
      }   	     
	    else {
    		return "Unknown";
    	}    	     
    }


  
  // for a list of types to use for filtering
  public static InteractionType[] getAllTypes() {
    // A new array is built on each call, so callers may change it freely. It holds all eighteen
    // constants but not in index order: SIMILAR_EXPRESSION comes before UNKNOWN, and the last four
    // are shuffled.
    InteractionType[] types = { 
      PROTEIN_PROTEIN, 
      PROTEIN_DNA, 
      GENETIC_LETHAL, 
      GENETIC_SICK, 
      PROTEIN_COMPOUND, 
      PROTEIN_REACTION, 
      COMPOUND_REACTION, 
      REACTION_COMPOUND, 
      PROTEIN_METABOLITE, 
      METABOLITE_PROTEIN, 
      ADJACENT_REACTION, 
      SIMILAR_EXPRESSION, 
      UNKNOWN, 
      COLOCALIZATION, 
      MIRNA_TARGET, 
      INDIRECT,
      GENETIC_OTHER, 
      PROTEIN_RNA,
    };
    return types;
  }
    
 
  /**
   * Stays null until the first parseString call fills it through initStrHash.
   */
  private static Map<String, InteractionType> _strHash = null;
	
	public static InteractionType parseString(String str)
	{
		if (_strHash == null)
			initStrHash();
		// Matching is exact and case-sensitive, and an unmatched string yields null;
		// InteractionSource.readTabDelimited then prints a warning and uses UNKNOWN.
		return _strHash.get(str);
	}
	
	public static void initStrHash()
	{
		// Each call replaces the whole map. The extra spellings go in first, then putIfAbsent adds
		// every display name; no spelling equals a display name exactly, so both survive, e.g.
		// "colocalization" and "Colocalization" both give COLOCALIZATION.
		_strHash = new HashMap<String, InteractionType>();
		_strHash.put("physical interaction", PROTEIN_PROTEIN);
		_strHash.put("direct interaction", PROTEIN_PROTEIN);
    _strHash.put("colocalization", COLOCALIZATION);
		_strHash.put("undefined", UNKNOWN);
    _strHash.put("MicroRNA-Target", MIRNA_TARGET);
		// Every display name reads back as its type.
		for (InteractionType t : values())
			_strHash.putIfAbsent(t.toString(), t);
	}

	
  
  
	/**
	 * Build an interaction type from two letters.
	 * If the two letter combination is not recognized, the method
   * returns InteractionType.UNKNOWN
   * @param interactionType
	 * @return interaction type
	 */
public static InteractionType fromAcronym(String interactionType) {
  // Any code other than the eight listed, including upper-case forms such as "PP", leaves UNKNOWN
  // in place; a null argument throws NullPointerException at the first equals call.
  InteractionType it = InteractionType.UNKNOWN;
    
  if (interactionType.equals("pp")) {
    it = InteractionType.PROTEIN_PROTEIN;
  }
  else if (interactionType.equals("pd")) {
    it = InteractionType.PROTEIN_DNA;
  }
  else if (interactionType.equals("pr")) {
    it = InteractionType.PROTEIN_REACTION;
  }
  else if (interactionType.equals("rc")) {
    it = InteractionType.REACTION_COMPOUND;
  } 
  else if (interactionType.equals("cr")) {
    it = InteractionType.COMPOUND_REACTION;
  } 
  else if (interactionType.equals("gl")) {
    it = InteractionType.GENETIC_LETHAL;
  }
  else if (interactionType.equals("pm")) {
    it = InteractionType.PROTEIN_METABOLITE;
  }
  else if (interactionType.equals("mp")) {
    it = InteractionType.METABOLITE_PROTEIN;
  }  
  return it;
}
 public int getIndex() {
	return _ind;
 }
 
 InteractionType(int i) {
	 _ind = i;
 }
 
 private int _ind = 0;
}
