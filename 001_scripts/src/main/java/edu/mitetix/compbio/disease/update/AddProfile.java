/*
 * Inserts one Profiles row that ties a profile name to a study, a data type and a study-internal
 * number. The database assigns ProfileID, which is kept for getGeneratedKey after execute.
 */
package edu.mitetix.compbio.disease.update;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class AddProfile extends DiseaseDBAbstractUpdate
{
    private static final String UPDATE=
        "INSERT INTO Profiles " +
        "(ProfileID,Name,StudyID,DataTypeID,StudyInternal) " +
        "VALUES (NULL, ?, ?, ?, ?);";

    private String _profileName;
    private int _studyID;
    private int _studyInternal;
    private int _dataTypeID;
    private int _generatedKey;

    public AddProfile(String profileName, int studyID, int studyInternal,
        int dataTypeID)
    {
        _profileName=profileName;
        _studyID=studyID;
        _studyInternal=studyInternal;
        _dataTypeID=dataTypeID;
    }

    protected void doExecute() throws SQLException
    {
        PreparedStatement ps=
            _sg.prepareStatement(UPDATE,
                                 PreparedStatement.RETURN_GENERATED_KEYS);
        ps.setString(1,_profileName);
        ps.setInt(2,_studyID);
        // The parameters follow the column order Name, StudyID, DataTypeID, StudyInternal. The
        // constructor takes studyInternal before dataTypeID, so these two bindings deliberately
        // cross that order.
        ps.setInt(3,_dataTypeID);
        ps.setInt(4,_studyInternal);
        ps.executeUpdate();
        ResultSet rs=ps.getGeneratedKeys();
        if(!rs.next())
            throw new IllegalStateException("Generated key not returned.");
        _generatedKey=rs.getInt(1);
        rs.close();
    }

    public int getGeneratedKey()
    {
        return _generatedKey;
    }
}
