/*
 * Answers similarity queries from one SimilarityMatrix keyed by identifier, either passed in or
 * loaded from a file, and remembers a reference identifier for single-argument queries.
 */
package edu.mitetix.compbio.interaction.algo;

import edu.mitetix.compbio.algorithm.AbstractSimilarityAnalysis;
import edu.mitetix.compbio.ds.SimilarityMatrix;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/** A precompiled similarity analysis - baically a wrapper for a 
 *  read-only similarity matrix */
public class PrecompiledSimilarityAnalysis extends AbstractSimilarityAnalysis {
    private SimilarityMatrix<String> _simMat = null;
    private String _refID = null;

    public PrecompiledSimilarityAnalysis(SimilarityMatrix<String> simMat) {
        _simMat = simMat;
    }

    public PrecompiledSimilarityAnalysis(String filename, boolean binary) throws IOException {
        // Starts from an empty matrix that the chosen reader fills; read failures propagate as
        // IOException.
        _simMat = new SimilarityMatrix<String>(new ArrayList());
        if (binary)
            _simMat.readBinary(filename);
        else
            _simMat.readTabDelimited(filename);
    }

    public float getSimilarity(String id1, String id2) {
        return _simMat.getSimilarity(id1, id2);
    }

    public boolean setReference(String id1) {
        // The identifier is stored even when the matrix lacks it, in which case false is returned.
        _refID = id1;
        return _simMat.contains(id1);
    }

    public float getSimilarity(String id2) {
        return _simMat.getSimilarity(_refID, id2);
    }

	@Override
	public SimilarityMatrix<String> getSimilarityMatrix (Collection<String> ids) {
		// When the requested identifiers equal the matrix's objects, the held matrix itself is
		// returned, so caller changes reach this analysis; otherwise a submatrix is extracted.
		if (_simMat.getObjects().equals(ids)) {			
			return _simMat;
		}
		
		return _simMat.extractMatrix(ids);
	}

}
