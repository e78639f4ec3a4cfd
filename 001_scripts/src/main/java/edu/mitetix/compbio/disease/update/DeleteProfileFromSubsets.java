/*
 * Removes every ProfileSubsetAssignments row for one profile. This detaches the profile from all
 * its subsets while leaving the subsets themselves in ProfileSubsets.
 */
package edu.mitetix.compbio.disease.update;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class DeleteProfileFromSubsets extends DiseaseDBDeleteObject
{
    private static final String DELETE=
        "DELETE FROM ProfileSubsetAssignments WHERE ProfileID=?;";

    private int _profileID;

    public DeleteProfileFromSubsets(int profileID)
    {
        _profileID=profileID;
    }

    protected void doExecute() throws SQLException
    {
        PreparedStatement ps=
            _sg.prepareStatement(DELETE);
        ps.setInt(1,_profileID);
        ps.executeUpdate();
    }
}
