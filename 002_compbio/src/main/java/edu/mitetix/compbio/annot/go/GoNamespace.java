/*
 * Fixed set of three ontology namespaces, each with a numeric code, a directory name and a display
 * name. The constructor is private, so these three constants are the only instances, and
 * getDirName and toString can test identity.
 */
package edu.mitetix.compbio.annot.go;

public class GoNamespace {

	private int _code = -1;

	public static final GoNamespace BIOLOGICAL_PROCESS = new GoNamespace(1);
	public static final GoNamespace MOLECULAR_FUNCTION = new GoNamespace(2);
	public static final GoNamespace CELLULAR_COMPONENT = new GoNamespace(3);

	private GoNamespace(int code) {
		this._code = code;
	}
	
	public int getCode() {
		return _code;
	}
	
	public boolean equals(Object otherObj) {
		// Throws IllegalStateException for any other type, including null, instead of returning
		// false.
		if (! (otherObj instanceof GoNamespace)) {
			throw new IllegalStateException("unrecognized namespace");
		}
		else if (_code == ((GoNamespace)otherObj)._code) {
			return true;
		}
		return false;
	}

	/**
	 * Return the name of the directory that corresponds to this namespace.
	 */

	public String getDirName() {
		if (this == BIOLOGICAL_PROCESS) {
			return "process";
		} else if (this == MOLECULAR_FUNCTION) {
			return "function";
		} else if (this == CELLULAR_COMPONENT) {
			return "component";
		} else {
			// Not reached by the three constants.
			return null;
		}
	}

	public String toString() {
		if (this == BIOLOGICAL_PROCESS) {
			return "Biological process";
		} else if (this == MOLECULAR_FUNCTION) {
			return "Molecular function";
		} else if (this == CELLULAR_COMPONENT) {
			return "Cellular component";
		} else {
			return "Undefined";
		}
	}
}
