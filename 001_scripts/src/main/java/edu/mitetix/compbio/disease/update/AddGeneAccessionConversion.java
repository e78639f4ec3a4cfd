/*
 * Inserts one AccessionConversions row pairing two accession IDs. No generated key is requested,
 * so nothing is read back after execute.
 */
package edu.mitetix.compbio.disease.update;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class AddGeneAccessionConversion extends DiseaseDBAbstractUpdate
{
    private static final String UPDATE=
        "INSERT INTO AccessionConversions " +
        "(Accession1,Accession2) VALUES (?, ?);";

    private int _acc1, _acc2;

    public AddGeneAccessionConversion(int acc1, int acc2)
    {
        _acc1=acc1;
        _acc2=acc2;
    }

    protected void doExecute() throws SQLException
    {
        PreparedStatement ps=
            _sg.prepareStatement(UPDATE,
                                 PreparedStatement.NO_GENERATED_KEYS);
        // The first constructor argument fills Accession1 and the second Accession2, so swapping
        // them stores the pair reversed.
        ps.setInt(1, _acc1);
        ps.setInt(2, _acc2);
        ps.executeUpdate();
    }
}
