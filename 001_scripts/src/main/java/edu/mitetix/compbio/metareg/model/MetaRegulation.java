/*
 * Directed regulation edge between two model variables with an integer effect. The second variable
 * is the source and the first is the target. Every instance reports the same ID and null
 * references.
 */
package edu.mitetix.compbio.metareg.model;

import edu.mitetix.compbio.med.biology.PathwayComponent;
import edu.mitetix.compbio.med.biology.PathwayNode;
import edu.mitetix.compbio.med.biology.Regulation;

import java.io.Serializable;
import java.util.Set;

public class MetaRegulation implements Regulation, Serializable {
	int _regulation = 0;
	Variable _firstVar;
	Variable _secondVar;

	public MetaRegulation(Variable i_var1, Variable i_var2, int regulation) {
		_firstVar = i_var1;
		_secondVar = i_var2;
		_regulation = regulation;
	}

	public PathwayComponent getFirstPathwayComponent() {
		return _firstVar;
	}

	public PathwayComponent getSecondPathwayComponent() {
		return _secondVar;
	}
	@Override
	public PathwayComponent getOtherPathwayComponent(PathwayComponent pc) {
		// Uses identity, so an equal but distinct object returns null.
		if(pc == _firstVar)
			return _secondVar;
		else if(pc == _secondVar)
			return _firstVar;
		else return null;
	}
	public Set getReferences() {
		return null;
	}
	public String getID() {
		return "EdgeId";
	}

	public PathwayNode getSource() {
		return _secondVar;
	}
	public PathwayComponent getTarget() {
		return _firstVar;
	}

	public int getEffect() {
		return _regulation;
	}

}
