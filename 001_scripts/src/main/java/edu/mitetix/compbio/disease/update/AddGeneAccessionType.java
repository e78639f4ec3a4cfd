/*
 * Inserts a named type into GeneAccessionTypes with a database-assigned TypeID and stores that ID
 * for getGeneratedKey once execute has run.
 */
package edu.mitetix.compbio.disease.update;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class AddGeneAccessionType extends DiseaseDBAbstractUpdate
{
    private static final String UPDATE=
        "INSERT INTO GeneAccessionTypes " +
        "(TypeID,Name) VALUES (NULL, ?);";

    private String _name;
    private int _generatedKey;

    public AddGeneAccessionType(String name)
    {
        _name=name;
    }

    protected void doExecute() throws SQLException
    {
        PreparedStatement ps=
            _sg.prepareStatement(UPDATE,
                                 PreparedStatement.RETURN_GENERATED_KEYS);
        ps.setString(1, _name);
        ps.executeUpdate();
        ResultSet rs=ps.getGeneratedKeys();
        // Getting the key requires RETURN_GENERATED_KEYS at prepare time; an empty result ends in
        // IllegalStateException, which callers receive as DiseaseDBUpdateException.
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
