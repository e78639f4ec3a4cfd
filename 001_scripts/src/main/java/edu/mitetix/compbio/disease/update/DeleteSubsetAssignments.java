/*
 * Removes every ProfileSubsetAssignments row for one subset, emptying it of profiles without
 * deleting the subset row itself.
 */
package edu.mitetix.compbio.disease.update;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class DeleteSubsetAssignments extends DiseaseDBDeleteObject
{
    private static final String DELETE=
        "DELETE FROM ProfileSubsetAssignments WHERE SubsetID=?;";

    private int _subsetID;

    public DeleteSubsetAssignments(int subsetID)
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
