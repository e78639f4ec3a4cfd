package edu.mitetix.compbio.ds;

/**
 * A string that can be sorted among others, ignoring case. A null string sorts first.
 */
public class StringForComp implements Comparable<StringForComp> {

	private String str;

	public StringForComp(String inStr) {
		str = inStr;
	}

	public int compareTo(StringForComp other) {
		if (str == null)
			return (other.str == null) ? 0 : -1;
		if (other.str == null)
			return 1;
		return str.compareToIgnoreCase(other.str);
	}

	public String toString() {
		return str;
	}
}
