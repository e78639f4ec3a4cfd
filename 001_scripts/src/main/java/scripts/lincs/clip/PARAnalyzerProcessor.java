/*
 * Converts a comma-separated table of read groups into a BED file. Each row with enough
 * conversions becomes a single-exon gene in an in-memory human gene database, named with its
 * counts and colored by strand and conversion rate, and the whole database is then written out.
 */
package scripts.lincs.clip;

import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.IOException;
import java.util.HashMap;

import scripts.lincs.LincUtils;

/**
 * Creates a BED file out of the output of PARAnalyzer
 *
 */
public class PARAnalyzerProcessor {

	public void convertGroupsToBED(final String groupsCSV,final  String outFile, final int minConversionCount) throws IOException {
		final LocatedGeneDb db = new LocatedGeneDb(TaxonomyUniverse.getHuman());
//1,+,42559235,42559381,ENSG00000110613.CL_OE:3/13,CL_OE:2/3,3,5,3
		final String[][] table = OutputUtilities.readStringTable(groupsCSV, true, /*cmpType*/ OutputUtilities.CompressionType.UNCOMPRESSED, /*delim*/ ",");
		for(final String [] row : table) {
			final String chr=row[0];
			final char strand=row[1].charAt(0);
			final long start=Long.parseLong(row[2]);
			final long end=Long.parseLong(row[3]);
			final String name=row[4];
			final int readCount=Integer.parseInt(row[6]);
			final int conversionLocationCount=Integer.parseInt(row[7]);
			final int consersionCount=Integer.parseInt(row[8]);
			// Rows below the threshold are dropped entirely. For the sample row above, the last
			// field 3 passes with a minimum of 3 but fails with 4.
			if (consersionCount<minConversionCount) continue;
			// The name joins the original name with conversions/reads and the conversion-location
			// count. The sample row gives "ENSG00000110613.CL_OE:3/13:3/3:5".
			final LocatedGene gene=db.addGene(chr,name+":"+consersionCount+"/"+readCount+":"+conversionLocationCount, start, end, strand, "" , "", start, end,
					LincUtils.buildSingleExon( start, end),
					new HashMap<String,String>());
			// The conversion rate is capped at 1 and scaled to 0..255. For example, 1 conversion
			// over 4 reads gives 63, and 3 over 3 gives 255.
			final int strength=(int)(255*Math.min(1.0f, (1.0f*consersionCount)/readCount ));
			// A floor of 20 keeps weak groups visible.
			final int mod_strength = Math.max(strength, 20);
			// Plus-strand groups get a red shade and minus-strand groups a blue one.
			gene.setProp("Color", strand=='+' ? mod_strength+",0,0," : "0,0,"+mod_strength+",");
		}
		LincUtils.writeBEDFile(db, outFile, "", /*nameWithORFPlusGeneName*/ true);
	}

	public static final void main(final String args[]) throws IOException {
		final PARAnalyzerProcessor script = new PARAnalyzerProcessor();
		int ind = 0;
		// The first argument selects the command; any other value does nothing.
		if (args[ind++].equals("groups_to_bed")) {
			script.convertGroupsToBED(args[ind++], args[ind++], Integer.parseInt(args[ind++]));
		}
		
	}

}
