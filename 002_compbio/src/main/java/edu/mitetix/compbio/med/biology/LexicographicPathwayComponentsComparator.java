package edu.mitetix.compbio.med.biology;

import java.io.Serializable;
import java.util.Comparator;

/*
 * The comparator orders the components by class in this way:
 * SignalingMolecule
 * Protein
 * ProteinsFamily
 * ProteinsComplex
 * Association
 * Regulation
 * Components of the same class are ordered by Symbol (PathwayNodes) or by ID (otherwise), ignoring case;
 * Proteins are ordered by species ID before Symbol.
 */
public class LexicographicPathwayComponentsComparator implements Comparator, Serializable {
	private static final long serialVersionUID = 1L;
	
	public int compare(Object o1, Object o2) {
		if((o1 instanceof PathwayComponent) && (o2 instanceof PathwayComponent)) {
			int result = 0;
			// Different classes are ranked by calcClassInt. For example, a Protein (2) against an
			// Association (5) gives 2 - 5 = -3. The difference always lies within -5..5. Two
			// distinct classes with the same rank compare as 0.
			if(o1.getClass() != o2.getClass()) {
				int o1classInt = calcClassInt((PathwayComponent)o1);
				int o2classInt = calcClassInt((PathwayComponent)o2);
				result = o1classInt - o2classInt;
			} else {
				if(o1 instanceof Protein) {
					// Proteins are first ordered by species ID.
					result = String.valueOf(((Protein)o1).getSpecies().getID()).compareTo(
							String.valueOf(((Protein)o2).getSpecies().getID()));
				}
				if(result == 0) {
					// o1 & o2 have the same class, so the comparison is by PathwayNode Symbol
					// (if they are PathwayNodes) or ID (otherwise).
					String o1symbol;
					String o2symbol;
					if(o1 instanceof PathwayNode) {
						o1symbol = ((PathwayNode)o1).getSymbol();
						o2symbol = ((PathwayNode)o2).getSymbol();
					} else {
						// Must be a Regulation or an Association.
						o1symbol = ((PathwayComponent)o1).getID();
						o2symbol = ((PathwayComponent)o2).getID();
					}
					// Symbols equal apart from case compare as 0, so a sorted set using this
					// comparator keeps only the first of them.
					result = o1symbol.compareToIgnoreCase(o2symbol);
				}
			}
			return result;
		} else {
			// Anything that is not a PathwayComponent cannot be ranked.
			throw new ClassCastException();
		}
	}
	
	// Classes priority. Lower number involves higher priority.
	private int calcClassInt(PathwayComponent pc) {
		if(pc instanceof SignalingMolecule) {
			return 1;
		} else if(pc instanceof Protein) {
			return 2;
		} else if(pc instanceof ProteinsFamily) {
			return 3;
		} else if(pc instanceof ProteinsComplex) {
			return 4;
		} else if(pc instanceof Association) {
			return 5;
		} else if(pc instanceof Regulation) {
			return 6;
		} else {
			throw new ClassCastException("Illegal class found by comparator: " + pc.getClass().getName());
		}
	}

}
