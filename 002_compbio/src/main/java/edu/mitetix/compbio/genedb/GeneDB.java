/*
 * Contract for one species' gene annotation store: looking up entries by name, identifier sets, a
 * closest-name search, export through writeVarob, flags that tell which location levels (band,
 * arm, chromosome) are known, and building a SimpleAnnotationDB from the chosen levels.
 */
package edu.mitetix.compbio.genedb;

import edu.mitetix.compbio.pathway.SimpleAnnotationDB;
import edu.mitetix.compbio.species.Species;

import java.util.Collection;
import java.util.Set;

public interface GeneDB
{
	public Set<String> getDatabaseAccessions();
	public Set<String> getIdentifiers();
        public Collection<GeneDBEntry> getEntries();
	public GeneDBEntry getEntry(String name);
	public String getClosestName(String name);
	public Species getSpecies();
	public void writeVarob(String filename);
        public Set<String> getIdentifiers(Collection<String> accs);
        public boolean hasBandInfo();
        public boolean hasArmInfo();
        public boolean hasChromInfo();
        public SimpleAnnotationDB generateLocationDB(boolean includeBand, boolean includeArm, boolean includeChromosome);
        public void clear();
}
