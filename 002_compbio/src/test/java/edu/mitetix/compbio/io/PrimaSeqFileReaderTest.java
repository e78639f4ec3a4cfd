/*
 * Checks how PrimaSeqFileReader turns FASTA-like records into Sequence objects keyed by gene. Each
 * header holds GENE= and positional fields such as UpstreamEnd, CdsStart, CdsEnd and exon bounds.
 * Each test writes a small file, then asks getSeqs for genes g1 and g2 with the same window
 * arguments, -5 and 4.
 */
package edu.mitetix.compbio.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import edu.mitetix.compbio.ds.Sequence;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PrimaSeqFileReaderTest {

	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();

	@Test
	public void exonRangesAreStoredAsExons() throws Exception {
		File file = _tmp.newFile("seqs.txt");
		// g1 declares one exon, from 0 to 2, and no intron fields; g2 has only UpstreamEnd and the
		// CDS bounds.
		Files.write(file.toPath(), (">GENE=g1 UpstreamEnd=4 CdsStart=1 CdsEnd=3 Exon1Start=0 Exon1End=2\n"
				+ "ACGTACGTAC\n>GENE=g2 UpstreamEnd=4 CdsStart=1 CdsEnd=3\nACGTACGTAC\n").getBytes());
		Hashtable<String, Sequence> seqs = new PrimaSeqFileReader(file.getPath(), PrimaSeqFileReader.OTHER_IDS)
				.getSeqs(new ArrayList<String>(Arrays.asList("g1", "g2")), -5, 4);
		assertEquals(1, seqs.get("g1").getExons().size());
		assertEquals(0, seqs.get("g1").getIntrons().size());
		// The shorter header that follows takes no field of the one before.
		assertEquals(0, seqs.get("g2").getExons().size());
	}

	/** A record without a CDS keeps no CDS, and the other records are still read. */
	@Test
	public void recordWithoutCdsIsRead() throws Exception {
		File file = _tmp.newFile("nocds.txt");
		// The record without a CDS comes first, so the test shows it does not stop the reading of
		// the g1 record after it. Its bases are expected back in full.
		Files.write(file.toPath(), (">GENE=g2 UpstreamEnd=4\nTTTTTCCCCC\n"
				+ ">GENE=g1 UpstreamEnd=4 CdsStart=1 CdsEnd=3\nACGTACGTAC\n").getBytes());
		Hashtable<String, Sequence> seqs = new PrimaSeqFileReader(file.getPath(), PrimaSeqFileReader.OTHER_IDS)
				.getSeqs(new ArrayList<String>(Arrays.asList("g1", "g2")), -5, 4);
		assertEquals(1, seqs.get("g1").getCds().from);
		assertEquals("TTTTTCCCCC", new String(seqs.get("g2").getChars()));
		assertNull(seqs.get("g2").getCds());
	}
}
