/*
 * Holds a numerator and a denominator that print as "n/d". Equality needs both to match, while
 * ordering compares numerators only.
 */
package edu.mitetix.compbio.util;

public class FormattedFraction implements Comparable {
	
	private int _nom = 1;
	private int _denom = 1;
	
	public FormattedFraction(int nom, int denom) {
		_nom = nom;
		_denom = denom;
	}
		
	public String toString() { return _nom + "/" + _denom; }
	
	public boolean equals(Object other) {
		if (!(other instanceof FormattedFraction)) return false;
		FormattedFraction otherFrac = (FormattedFraction) other;
		if (_nom == otherFrac._nom && _denom == otherFrac._denom) 
			return true;
		
		return false;
	}
	
	/**
	 * Denominators are ignored here, so 1/2 and 1/3 compare as 0 yet are not equal.
	 */
	public int compareTo(Object other) {
		FormattedFraction otherFrac = (FormattedFraction) other;
		if (_nom > otherFrac._nom) return 1;
		if (_nom < otherFrac._nom) return -1;
		return 0;
	}
}
