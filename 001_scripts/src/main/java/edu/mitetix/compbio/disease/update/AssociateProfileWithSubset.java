/*
 * Puts a profile into a subset by inserting a ProfileID/SubsetID pair into
 * ProfileSubsetAssignments. The database-assigned ProfileAssignmentID is stored for
 * getGeneratedKey after execute.
 */
package edu.mitetix.compbio.disease.update;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class AssociateProfileWithSubset extends DiseaseDBAbstractUpdate
{
    private static final String UPDATE=
        "INSERT INTO ProfileSubsetAssignments " +
        "(ProfileAssignmentID,ProfileID,SubsetID) " +
        "VALUES (NULL, ?, ?);";

    private int _profileID;
    private int _subsetID;
    private int _generatedKey;

    public AssociateProfileWithSubset(int profileID, int subsetID)
    {
        _profileID=profileID;
        _subsetID=subsetID;
    }

    protected void doExecute() throws SQLException
    {
        PreparedStatement ps=
            _sg.prepareStatement(UPDATE,
                                 PreparedStatement.RETURN_GENERATED_KEYS);
        ps.setInt(1, _profileID);
        ps.setInt(2, _subsetID);
        // DeleteProfileFromSubsets and DeleteSubsetAssignments remove these rows again, by profile
        // or by subset.
        ps.executeUpdate();
        ResultSet rs=ps.getGeneratedKeys();
        // An empty key result becomes IllegalStateException, then DiseaseDBUpdateException in the
        // inherited execute.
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
