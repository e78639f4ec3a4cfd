/*
 * Inserts one Studies row holding a study name, species, platform ID, file name and PMID string.
 * The database assigns StudyID, and that key is stored for getGeneratedKey after execute.
 */
package edu.mitetix.compbio.disease.update;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class AddStudy extends DiseaseDBAbstractUpdate
{
    private static final String UPDATE=
        "INSERT INTO Studies " +
        "(StudyID,StudyName,Species,PlatformID,Filename,PMID) " +
        "VALUES (NULL, ?, ?, ?, ?, ?);";

    private String _studyName;
    private String _species;
    /**
     * Written to the PlatformID column, such as the key that AddPlatform returns.
     */
    private int _platform;
    /**
     * The PMID is kept and bound as a string, not a number.
     */
    private String _filename, _pmid;
    private int _generatedKey;

    public AddStudy(String studyName, String species, int platform,
        String filename, String pmid)
    {
        _studyName=studyName;
        _species=species;
        _platform=platform;
        _filename=filename;
        _pmid=pmid;
    }

    protected void doExecute() throws SQLException
    {
        PreparedStatement ps=
            _sg.prepareStatement(UPDATE,
                                 PreparedStatement.RETURN_GENERATED_KEYS);
        ps.setString(1,_studyName);
        ps.setString(2,_species);
        ps.setInt(3,_platform);
        ps.setString(4,_filename);
        ps.setString(5,_pmid);
        ps.executeUpdate();
        ResultSet rs=ps.getGeneratedKeys();
        // An empty key result throws IllegalStateException even though the study row was already
        // inserted.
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
