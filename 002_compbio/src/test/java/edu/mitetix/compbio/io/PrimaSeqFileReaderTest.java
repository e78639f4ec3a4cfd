package edu.mitetix.compbio.io;

import static org.junit.Assert.assertEquals;

import edu.mitetix.compbio.ds.Sequence;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PrimaSeqFileReaderTest {

	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();

	@Test
	public void exonRangesAreStoredAsExons() throws Exception {
		File file = _tmp.newFile("seqs.txt");
		Files.write(file.toPath(), (">GENE=g1 UpstreamEnd=4 CdsStart=1 CdsEnd=3 Exon1Start=0 Exon1End=2\n"
				+ "ACGTACGTAC\n").getBytes());
		Sequence seq = new PrimaSeqFileReader(file.getPath(), PrimaSeqFileReader.OTHER_IDS)
				.getSeqs(new ArrayList<String>(Arrays.asList("g1")), -5, 4).get("g1");
		assertEquals(1, seq.getExons().size());
		assertEquals(0, seq.getIntrons().size());
	}
}
