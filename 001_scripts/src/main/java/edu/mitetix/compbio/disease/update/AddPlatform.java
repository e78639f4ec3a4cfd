/*
 * Inserts one Platforms row from a GPL string and a description, leaving PlatformID for the
 * database to assign. The returned ID is kept and reported by getGeneratedKey after execute.
 */
package edu.mitetix.compbio.disease.update;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class AddPlatform extends DiseaseDBAbstractUpdate
{
    private static final String UPDATE=
        "INSERT INTO Platforms " +
        "(PlatformID,GPL,Description) VALUES (NULL, ?, ?);";

    private String _gpl;
    private String _desc;
    private int _generatedKey;

    public AddPlatform(String gpl, String desc)
    {
        _gpl=gpl;
        _desc=desc;
    }

    protected void doExecute() throws SQLException
    {
        PreparedStatement ps=
            _sg.prepareStatement(UPDATE,
                                 PreparedStatement.RETURN_GENERATED_KEYS);
        ps.setString(1,_gpl);
        ps.setString(2,_desc);
        ps.executeUpdate();
        ResultSet rs=ps.getGeneratedKeys();
        if(!rs.next())
            throw new IllegalStateException("Generated key not returned.");
        _generatedKey=rs.getInt(1);
        rs.close();
    }

    /**
     * Holds 0 until doExecute reads a key, so callers should use it only after execute returned
     * without throwing.
     */
    public int getGeneratedKey()
    {
        return _generatedKey;
    }
}
