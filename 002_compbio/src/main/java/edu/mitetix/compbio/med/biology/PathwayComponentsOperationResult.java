package edu.mitetix.compbio.med.biology;

import java.util.Set;

/**
 * An instance of the PathwayComponentsOperationResult class encapsulates the result sets of a process
 * of some operation on PathwayComponents or on the "edges" which these components' graph is consisted of.
 * The objects stored by the instance of this class can serve after the operation as evidence to the
 * repercussions of this operation i.e. which PathwayComponents were modified and which weren't.
 */
public class PathwayComponentsOperationResult {
	private Set _operationSucceededPCs;
	private Set _operationFailedPCs;
	
	/**
	 * The sets are stored as given, so later changes made by the caller show through the getters.
	 */
	public PathwayComponentsOperationResult(Set operationSucceededPCs, Set operationFailedPCs) {
		_operationSucceededPCs = operationSucceededPCs;
		_operationFailedPCs = operationFailedPCs;
	}
	
	public Set getOperationSucceededPCs() {
		return _operationSucceededPCs;
	}

	public Set getOperationFailedPCs() {
		return _operationFailedPCs;
	}

}
