/*
 * Base for phylogenetic profile databases held in a data matrix whose rows are genes and whose
 * columns are species. Subclasses fill _data and _species; this class serves rows by identifier
 * and sets display symbols.
 */
package edu.mitetix.compbio.profiles;

import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.genedb.GeneDB;
import edu.mitetix.compbio.genedb.GeneDBEntry;

import java.util.Collection;

public abstract class DataMatrixBasedDB implements PhylogeneticProfileDB {

    protected ExtendedDataMatrix _data;
    protected String[] _species;


    public String[] getSpecies() {
        return _species;
    }

    public Collection getIdentifiers() {
        return _data.getProbeIds();
    }

    public float[] getProfile(String identifier) {
        int row = _data.getProbeIndex(identifier);
        if (row == -1)
            return null;
        return _data.getDataRow(row);
    }

    public ExtendedDataMatrix getMatrix() {
        return _data;
    }

    public void obtainSymbols(GeneDB db) {
        for (int k = 0; k < _data.sizeProbes(); k++) {
            GeneDBEntry symbol = db.getEntry(_data.getProbeId(k));
            // A gene with no GeneDB entry falls back to its probe id, so every row gets a symbol.
            if (symbol != null)
                _data.setSymbol(k, symbol.getName());
            else
                _data.setSymbol(k, _data.getProbeId(k));
        }
    }

    public static String convertToBinaryProfile(float[] profile) {
        StringBuffer sb = new StringBuffer();
        // Any positive value becomes '1', zero or negative '0': {2, 0, -1, 0.5} gives "1001".
        for (int k = 0; k < profile.length; k++)
            sb.append((profile[k] > 0 ? '1' : '0'));
        return sb.toString();
    }
}
