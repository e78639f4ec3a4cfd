/*
 * Removes every ProfileData value stored for one profile ID, whatever probe it belongs to. The
 * object is marked deleted once the statement runs, even if no rows matched.
 */
package edu.mitetix.compbio.disease.update;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class DeleteProfileData extends DiseaseDBDeleteObject
{
    private static final String DELETE=
        "DELETE FROM ProfileData WHERE ProfileID=?";

    private int _profileID;

    public DeleteProfileData(int profileID)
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
