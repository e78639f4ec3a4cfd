package edu.mitetix.compbio.profiles;

import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.geneorder.Pillars;
import edu.mitetix.compbio.species.Species;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

/**
 * The Pillors can serve as a source for phyloprofiles. In many cases we view
 * The pillar database as representinga reference species from whose
 * perspective we view other species. Returns the number of orthologs in
 * the various species, and not a 1/0 indicator
 *
 */

public class PillarDB extends DataMatrixBasedDB {

    /* **** DATA *********** */

    /**
     * The pillar database
     */
    private Pillars _pillars = null;

    /**
     * The species to create profiles from
     */
    private Species _coreSpecies = null;

    /**
     * building the pillar file gives annotations for each pillar
     */
    private AbstractList _annots = new ArrayList();

    /* ***** FUNCTIONS ****** */

    public PillarDB(Pillars pillars, Species species) {
        _pillars = pillars;
        _coreSpecies = species;
        initData();
    }

    private void initData() {
        // generate  matrix
        _data = new ExtendedDataMatrix(ExperimentalDataType.PHYLOGENETIC_PROFILE);
        // There is one column per species except the core one. The core species must be among the
        // distinct species, otherwise the loop below fills one slot too many and throws.
        _species = new String[_pillars.getDistinctSpecies().length-1];
        Species[] condSpecies = new Species[_pillars.getDistinctSpecies().length-1];
        int count = 0;
        for (int k=0; k<_pillars.getDistinctSpecies().length; k++) {
            if (_pillars.getDistinctSpecies()[k].equals(_coreSpecies)) {
                continue;
            }
            _species[count] = _pillars.getDistinctSpecies()[k].toString();
            condSpecies[count] = _pillars.getDistinctSpecies()[k];
            count++;
        }
        // Column j of every profile corresponds to condSpecies[j] and _species[j].
        _data.setConditionTitles(_species);

        // add a row for each element
        Set genes = _pillars.getAllGenes(_coreSpecies);
        Iterator i = genes.iterator();
        while (i.hasNext()) {
            String geneID = (String) i.next();
            float[] prof = new float[condSpecies.length];
            for (int j=0; j<condSpecies.length; j++) {
                Species targetSpecies = condSpecies[j];
                String[] orths = _pillars.getOrthologs(_coreSpecies, targetSpecies, geneID);
                // Each entry holds the number of orthologs in that species, so values can exceed
                // 1.
                prof[j] = orths.length;
            }
            _data.addRow(geneID,geneID,prof);

            // For each entry, also add the pillar-name
            // Make this into an annotation, too
            String[] pillar = _pillars.getPillar(_coreSpecies, geneID);
            // Non-null pillar entries are joined with a trailing ';'. For example, {"a",null,"b"}
            // gives "a;b;".
            String annot= "";
            for (int j=0; j<pillar.length; j++) {
                if (pillar[j] != null) {
                    annot += pillar[j]+";";
                }
            }
            // There is one annotation per added row, so _annots.get(i) matches row i.
            _annots.add(annot);
        }
    }






   /* ***** STANDARD API ****** */

    /**
     * Returns the annotation corresponding to the given probe ID.
     * Will return null if there's no such probe.
     *
     * @param probeId Id for which to get annotations.
     * @return Annotation corresponding to the given probe Id.
     */
    @Override
    public String getAnnotation(String probeId) {
        int ind = _data.getProbeIndex(probeId);
        if (ind==-1)
            return null;
        return (String) _annots.get(ind);
    }
}
