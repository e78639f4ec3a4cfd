/*
 * Inserts a single float value into ProfileData, keyed by a probe ID and a profile ID. It asks for
 * no generated key.
 */
package edu.mitetix.compbio.disease.update;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class AddProbeProfileData extends DiseaseDBAbstractUpdate
{
    private static final String UPDATE=
        "INSERT INTO ProfileData " +
        "(ProbeID,ProfileID,Data) VALUES (?, ?, ?);";

    private int _geneAcc;
    private int _profileID;
    private float _val;
    private int _generatedKey;

    public AddProbeProfileData(int geneAcc, int profileID, float val)
    {
        _geneAcc=geneAcc;
        _profileID=profileID;
        _val = val;
    }

    protected void doExecute() throws SQLException
    {
        PreparedStatement ps=
            _sg.prepareStatement(UPDATE,
                                 PreparedStatement.NO_GENERATED_KEYS);
        // ProbeID takes _geneAcc and ProfileID takes _profileID, in the order of the column list
        // in UPDATE.
        ps.setInt(1,_geneAcc);
        ps.setInt(2,_profileID);
        ps.setFloat(3,_val);
        ps.executeUpdate();
    }

    public int getGeneratedKey()
    {
        return _generatedKey;
    }
}
