package edu.mitetix.compbio.profiles;

import edu.mitetix.compbio.algorithm.AbstractSimilarityAnalysis;

public class PhyloProfileSimilarityAnalysis extends AbstractSimilarityAnalysis {
   /* ********** DATA ************ */
    public final String HAMMING_DISTANCE = "Hamming Distance";

    // method for comparing the profiles
    private String _method = HAMMING_DISTANCE;
    // database of phylogenetic profiles
    private PhylogeneticProfileDB _db = null;
    private float[] _refProf = null;

   /* ********* FUNCTIONS ************** */

	public PhyloProfileSimilarityAnalysis(PhylogeneticProfileDB db) {
		_db = db;
	}

	@Override
	public float getSimilarity(String id1, String id2) {
		float[] prof1 = _db.getProfile(id1);
		float[] prof2 = _db.getProfile(id2);
        return getSimilarity(prof1,prof2);
	}

    /**
     * Returns the similarity measure for the two profiles
     * If either profile is null, then a NaN (Not-a-Number) is returned.
     * if _method is "Hamming Distance", then this function returns the
     * fraction of the profiles that are in agreement:
     * sim = 1.0 - (number of non-agreeing column entries)/(number of entries)
     * <p>
     * otherwise returns NaN, that is, if specified method for
     * comparison of two profiles is not "Hamming Distance"
     * @param prof1 are profile1
     * @param prof2 are profile2
     * @return similarity
     */
    public float getSimilarity(float[] prof1, float[] prof2) {
        if ((prof1==null) || (prof2==null)) {
            return Float.NaN;
        }
        // Only presence matters: any positive count matches any other positive count.
        if (_method.equals(HAMMING_DISTANCE)) {
            int diff = 0;
            // prof2 must be at least as long as prof1, or this throws
            // ArrayIndexOutOfBoundsException. Negative entries never count as a mismatch.
            for (int k=0; k<prof1.length; k++) {
                if ((prof1[k] > 0) && (prof2[k] == 0)) {
                    diff++;
                }
                else if ((prof1[k] == 0) && (prof2[k] > 0)) {
                    diff++;
                }
            }
            // For example, {2,0,1,0} against {1,1,0,0} mismatches at 1 and 2, so 1 - 2/4 = 0.5.
            // Empty profiles give 0/0, which is NaN.
            return 1-(float)diff/(float)prof1.length;
        }
        else {
            return Float.NaN;
        }
    }

    /**
     * @param id1 set profile (and its id) to compare with others
     * @return true if get profile for the id1 from data list
     */
    @Override
    public boolean setReference(String id1) {
        // An unknown id leaves _refProf null, and getSimilarity(id2) then returns NaN until a
        // valid reference is set.
        _refProf = _db.getProfile(id1);
		if (_refProf != null) {
            return true;
        }
		return false;
	}

    /**
     * Compare profile of id2 against reference profile
     * @param id2
     * @return similarity caclulated using current method
     */
    @Override
    public float getSimilarity(String id2) {
        float[] prof = _db.getProfile(id2);
        if ((_refProf == null) || (prof == null)) {
            return Float.NaN;
        }
        else return getSimilarity(_refProf,prof);
	}

}
