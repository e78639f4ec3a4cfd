/*
 * Deletes Studies rows matching one StudyID. Profiles and subsets that refer to the study are not
 * touched by this statement, and zero matching rows still count as deleted.
 */
package edu.mitetix.compbio.disease.update;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class DeleteStudy extends DiseaseDBDeleteObject
{
    private static final String DELETE=
        "DELETE FROM Studies WHERE StudyID=?;";

    private int _studyID;

    public DeleteStudy(int studyID)
    {
        _studyID=studyID;
    }

    protected void doExecute() throws SQLException
    {
        PreparedStatement ps=
            _sg.prepareStatement(DELETE);
        ps.setInt(1,_studyID);
        ps.executeUpdate();
    }
}
