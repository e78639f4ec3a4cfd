package edu.mitetix.compbio.util;

import edu.mitetix.compbio.ds.ChangeReportingData;

/**Reports on changes in the ref count hash. Accepts a reference
 * @see ChangeReportingData for description.
 */
public class ChangeReportingRefCountHash extends ChangeReportingData {
    private RefCountHashtable hash;

    public ChangeReportingRefCountHash() {
        hash = new RefCountHashtable();
    }


    public ChangeReportingRefCountHash(RefCountHashtable hash) {
        this.hash = hash;
    }

    public RefCountHashtable getHash() {
        return hash;
    }

    /** Fire the fact that the hash has changed */
    public void onHashChanged() {
        fireDataChanged();
    }
}
