/*
 * Inserts a named subset of a study, with a type ID, into ProfileSubsets. The database picks
 * SubsetID, which is stored for getGeneratedKey after execute.
 */
package edu.mitetix.compbio.disease.update;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class AddProfileSubset extends DiseaseDBAbstractUpdate
{
    private static final String UPDATE=
        "INSERT INTO ProfileSubsets " +
        "(SubsetID,StudyID,SubsetName,TypeID) " +
        "VALUES (NULL, ?, ?, ?);";

    private String _subsetName;
    private int _studyID;
    private int _typeID;
    private int _generatedKey;

    public AddProfileSubset(String subsetName, int studyID, int typeID)
    {
        _subsetName=subsetName;
        _studyID=studyID;
        _typeID=typeID;
    }

    protected void doExecute() throws SQLException
    {
        PreparedStatement ps=
            _sg.prepareStatement(UPDATE,
                                 PreparedStatement.RETURN_GENERATED_KEYS);
        // StudyID is bound first and the name second to match the column list, although the
        // constructor takes the name first.
        ps.setInt(1,_studyID);
        ps.setString(2,_subsetName);
        ps.setInt(3,_typeID);
        ps.executeUpdate();
        ResultSet rs=ps.getGeneratedKeys();
        // No key row raises IllegalStateException, which reaches the caller as
        // DiseaseDBUpdateException.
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
