/*
 * Deletes Profiles rows whose ProfileID equals the given ID. The row count from executeUpdate is
 * ignored, so an unknown ID deletes nothing yet still marks the object deleted.
 */
package edu.mitetix.compbio.disease.update;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class DeleteProfile extends DiseaseDBDeleteObject
{
    private static final String DELETE=
        "DELETE FROM Profiles WHERE ProfileID=?;";

    private int _profileID;

    public DeleteProfile(int profileID)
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
