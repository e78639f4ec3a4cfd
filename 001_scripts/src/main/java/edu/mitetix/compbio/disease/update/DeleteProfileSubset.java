/*
 * Deletes the ProfileSubsets row with the given SubsetID. Its assignment rows are removed only by
 * DeleteSubsetAssignments, which this class does not call.
 */
package edu.mitetix.compbio.disease.update;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class DeleteProfileSubset extends DiseaseDBDeleteObject
{
    private static final String DELETE=
        "DELETE FROM ProfileSubsets WHERE SubsetID=?;";

    private int _subsetID;

    public DeleteProfileSubset(int subsetID)
    {
        _subsetID=subsetID;
    }

    protected void doExecute() throws SQLException
    {
        PreparedStatement ps=
            _sg.prepareStatement(DELETE);
        ps.setInt(1,_subsetID);
        ps.executeUpdate();
    }
}
