/*
 * Works on lincRNA matches against human Hox clusters and on base-level conservation.
 * translateToGenomic converts an offset along a gene's spliced exons into a genome coordinate,
 * honouring strand. scoreConservation prints bigWig values for one fixed chr13 interval. The path
 * overload loads a FASTA file into a container and passes it, with the other inputs, to the
 * container overload; main starts the Hox run.
 */
package scripts.lincs;

import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.sequence.BasicSequenceContainer;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.IOException;

import org.broad.igv.bbfile.BBFileReader;
import org.broad.igv.bbfile.BigWigIterator;
import org.broad.igv.bbfile.WigItem;

public class AnalyzeExtendedMatches {
	public void scanExtendedMaches() throws IOException {
		scanExtendedMaches("hsa",
				BasicSequenceContainer.fromFASTA("lincs/Hox_clusters.fa", OutputUtilities.CompressionType.UNCOMPRESSED),
				"lincs/hox.extendedMatches.txt",
				LocatedGeneDb.generateDb(TaxonomyUniverse.getHuman(), "lincs/hox_clusters.txt"),
				new LocatedGeneDb(TaxonomyUniverse.getHuman()),				
				new BBFileReader(
						"Z:\\sequence\\44way\\44way.bw"
						));
	}

	public void scoreConservation() throws IOException {
		BBFileReader bbReader = new BBFileReader(
				"Z:\\zf\\vertebrate.phastCons8way.bw"
				);
		// Iterates one hard-coded chr13 span; each item printed below is one bigWig value
		// interval.
		BigWigIterator bwi = bbReader.getBigWigIterator("chr13", 33484734, "chr13", 33491201, true);
		
		while (bwi.hasNext()) {
			WigItem item = bwi.next();
			System.out.println(item.getChromosome() + ":" + item.getStartBase() + "-" + item.getEndBase() + "\t" + item.getWigValue());
		}
		bbReader.close();
	}
	
	/**
	 * The only step before delegating is reading the FASTA file uncompressed.
	 */
	public void scanExtendedMaches(String spec, String faFile, String outFile, LocatedGeneDb db, LocatedGeneDb lincManual, BBFileReader bbReader) throws IOException {
		BasicSequenceContainer seqs = new BasicSequenceContainer();
		seqs.readSequences(faFile, OutputUtilities.CompressionType.UNCOMPRESSED);
		
		
		scanExtendedMaches(spec, seqs, outFile, db, lincManual, bbReader);		
	}
	
	/**
	 * Exon lengths are exon[1]-exon[0], so exon ends are exclusive. On '+', exons are walked in
	 * stored order. For example, with exons [100,110) and [200,220), pos 15 passes the first exon
	 * and lands on 205. Any other orientation walks from the last exon backwards, counting from
	 * its end, so pos 3 gives 216. An offset at or past the total exonic length returns -1.
	 */
	public long translateToGenomic(LocatedGene gene, int pos) throws IOException {
		if (gene.getOrientation() == '+') {
			for (long[] exon: gene.getExons()) {
				if (pos < exon[1] - exon[0]) {
					return exon[0] + pos;
				}
				pos -= (exon[1] - exon[0]);
			}
		} else {
			for (int k = gene.sizeExons() - 1; k >= 0; k--) {
				long[] exon = gene.getExon(k);
				if (pos < exon[1] - exon[0]) {
					return exon[1] - pos - 1;
				}
				pos -= (exon[1] - exon[0]);				
			}
		}
		return -1;
	}
	
	public void scanExtendedMaches(String spec, BasicSequenceContainer container, String outFile, LocatedGeneDb db, LocatedGeneDb lincManual, BBFileReader bbReader) throws IOException {
		throw new Error(
				"Unresolved compilation problems: \n" +
				"\tSubstitutionMatrix cannot be resolved to a type\n" +
				"\tNucleotideCompound cannot be resolved to a type\n" +
				"\tSimpleSubstitutionMatrix cannot be resolved to a type\n" +
				"\tNucleotideCompound cannot be resolved to a type\n" +
				"\tDNACompoundSet cannot be resolved to a type\n" +
				"\tGapPenalty cannot be resolved to a type\n" +
				"\tSimpleGapPenalty cannot be resolved to a type\n" +
				"");
	}
	
	public static final void main(String[] args) throws IOException {
		AnalyzeExtendedMatches script = new AnalyzeExtendedMatches();
		script.scanExtendedMaches();
	}
}
