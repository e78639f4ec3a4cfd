/*
 * Splits each coding transcript of a BED file into three BED files holding its 5' UTR, coding
 * region and 3' UTR. The input is read with exons and passed through removeNonCoding(0), then
 * walked chromosome by chromosome. Each part is cut from the transcript's exons with getExons and
 * added to its own human gene database. The three databases are written as outBase plus .3UTR.bed,
 * .CDS.bed and .5UTR.bed.
 */
package scripts.lincs.util;

import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.IOException;
import java.util.AbstractList;

import scripts.ScriptBase;
import scripts.lincs.LincUtils;

public class SplitCDSBED extends ScriptBase {

    public static final void main(String[] args) throws IOException {
        String inName = args[0];
        String outBase = args[1];
        LocatedGeneDb db = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), args[0], true, args[0].endsWith(".gz") ? OutputUtilities.CompressionType.GZIP : OutputUtilities.CompressionType.UNCOMPRESSED, "\t");
        db.removeNonCoding(0);
        LocatedGeneDb cdsDB = new LocatedGeneDb(TaxonomyUniverse.getHuman());
        LocatedGeneDb utr5DB = new LocatedGeneDb(TaxonomyUniverse.getHuman());
        LocatedGeneDb utr3DB = new LocatedGeneDb(TaxonomyUniverse.getHuman());
        for (String chr: db.getChrNames()) {
            for (LocatedGene gene: db.getGenesByChr(chr)) {
                // Genes with no coding exonic length are skipped, so every written gene gets a CDS
                // entry, while a UTR entry appears only when that UTR has exonic length.
                if (gene.getCDSExonicLength()==0) continue;
                if (gene.get3UTRExonicLength()>0) {
                    // Taking the min and max makes the interval ascending whichever coordinate is
                    // larger, so the same code serves both strands.
                    long start = Math.min(gene.getCds3(), gene.get3End());
                    long end = Math.max(gene.get3End(), gene.getCds3());
                    AbstractList<long[]> exons = gene.getExons(start, end);                    
                    // The feature span comes from the first and last returned exon blocks, and the
                    // gene's identifier, name and description are copied unchanged.
                    utr3DB.addGene(chr, gene.getIdentifier(), exons.get(0)[0], exons.get(exons.size()-1)[1], gene.getOrientation(), gene.getName(), gene.getDescription(), 0, 0, exons, null);
                }
                if (gene.get5UTRExonicLength()>0) {
                    long start = Math.min(gene.get5End(), gene.getCds5());
                    long end = Math.max(gene.get5End(), gene.getCds5());
                    AbstractList<long[]> exons = gene.getExons(start, end);
                    utr5DB.addGene(chr, gene.getIdentifier(), exons.get(0)[0], exons.get(exons.size()-1)[1], gene.getOrientation(), gene.getName(), gene.getDescription(), 0, 0, exons, null);
                }
                {
                    AbstractList<long[]> exons = gene.getExons(gene.getCdsStart(), gene.getCdsEnd());
                    cdsDB.addGene(chr, gene.getIdentifier(), exons.get(0)[0], exons.get(exons.size()-1)[1], gene.getOrientation(), gene.getName(), gene.getDescription(), 0, 0, exons, null);
                }
            }
        }
        LincUtils.writeBEDFile(utr3DB, outBase+".3UTR.bed", "", true);
        LincUtils.writeBEDFile(cdsDB, outBase+".CDS.bed", "", true);
        LincUtils.writeBEDFile(utr5DB, outBase+".5UTR.bed", "", true);
    }

}
