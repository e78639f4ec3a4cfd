/*
 * Runs a subclass's doExecute against a StatementGenerator and turns any failure into
 * DiseaseDBUpdateException. execute stores the generator in _sg first, so doExecute can prepare
 * its statements from it.
 */
package edu.mitetix.compbio.disease.update;

import edu.mitetix.compbio.disease.db.StatementGenerator;

import java.sql.SQLException;

public abstract class DiseaseDBAbstractUpdate implements DiseaseDBUpdate
{
    /**
     * Replaced on every execute call, so one instance can be run against different generators in
     * turn.
     */
    protected StatementGenerator _sg;

    public void execute(StatementGenerator sg)
        throws DiseaseDBUpdateException
    {
        _sg=sg;
        try
        {
            doExecute();
        }
        catch(SQLException e)
        {
            // Prints each entry of the getNextException chain to standard output, then rethrows as
            // UNSPECIFIED with a null message, so callers get no SQL detail.
            SQLException e1=e;
            System.out.println("\n*** SQLException caught ***\n");
            while(e1!=null)
            {
                System.out.println("SQLState: "+e1.getSQLState());
                System.out.println("Message:  "+e1.getMessage());
                System.out.println("Vendor:   "+e1.getErrorCode());
                e1=e1.getNextException();
                System.out.println("");
            }
            throw new DiseaseDBUpdateException(DiseaseDBUpdateException.UNSPECIFIED,
                                               null);
        }
        catch(Exception e)
        {
            System.err.println("Exception: "+e);
            e.printStackTrace();
            throw new DiseaseDBUpdateException(DiseaseDBUpdateException.UNSPECIFIED,
                                               e.getMessage());
        }
    }

    protected abstract void doExecute()
        throws SQLException, DiseaseDBUpdateException;
}
