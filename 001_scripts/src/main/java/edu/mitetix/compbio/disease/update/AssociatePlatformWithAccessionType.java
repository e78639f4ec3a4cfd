/*
 * Records that a platform uses a gene accession type by inserting a PlatformID/GeneAccessionTypeID
 * pair into PlatformGeneAccessionTypeAssignments. The database-assigned AssociationID is kept for
 * getGeneratedKey after execute.
 */
package edu.mitetix.compbio.disease.update;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class AssociatePlatformWithAccessionType extends DiseaseDBAbstractUpdate
{
    private static final String UPDATE=
        "INSERT INTO `PlatformGeneAccessionTypeAssignments` " +
        "(AssociationID,PlatformID,GeneAccessionTypeID) " +
        "VALUES (NULL, ?, ?);";

    private int _platformID, _accTypeID;
    private int _generatedKey;

    public AssociatePlatformWithAccessionType(int platformID, int accTypeID)
    {
        _platformID=platformID;
        _accTypeID=accTypeID;
    }

    protected void doExecute() throws SQLException
    {
        PreparedStatement ps=
            _sg.prepareStatement(UPDATE,
                                 PreparedStatement.RETURN_GENERATED_KEYS);
        ps.setInt(1, _platformID);
        ps.setInt(2, _accTypeID);
        ps.executeUpdate();
        ResultSet rs=ps.getGeneratedKeys();
        // A missing key aborts with IllegalStateException after executeUpdate has already stored
        // the row.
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
