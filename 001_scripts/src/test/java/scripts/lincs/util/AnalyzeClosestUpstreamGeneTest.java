package scripts.lincs.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * AnalyzeClosestUpstreamGene downstream on two GTFs: each region runs from the transcript's 3' end
 * to its closest downstream neighbour's 5' end.
 */
public class AnalyzeClosestUpstreamGeneTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static String exon(String gene, long start, long end, char strand) {
		return "1\tsrc\texon\t" + start + "\t" + end + "\t.\t" + strand + "\t.\tgene_id \"" + gene + "\"; transcript_id \"" + gene + ".1\"; exon_number \"1\";\n";
	}

	@Test
	public void downstreamRegionsLieBetweenTheGenes() throws Exception {
		// A (+) ends at 3000 and its tandem neighbour B starts at 5000; C (-) ends at 20000 and
		// the divergent G (+) starts at 15000.
		File core = tmp.newFile("core.gtf");
		Files.write(core.toPath(), (exon("A", 1001, 3000, '+') + exon("C", 20001, 22000, '-')).getBytes(StandardCharsets.UTF_8));
		File other = tmp.newFile("other.gtf");
		Files.write(other.toPath(), (exon("A", 1001, 3000, '+') + exon("B", 5001, 7000, '+') + exon("G", 15001, 17000, '+')
				+ exon("C", 20001, 22000, '-')).getBytes(StandardCharsets.UTF_8));
		String out = new File(tmp.getRoot(), "down.txt").getPath();

		AnalyzeClosestUpstreamGene.main(new String[] {"downstream", core.getPath(), other.getPath(), out});

		assertEquals(Arrays.asList("chr1\t3000\t5000\tA\t1000\t+\t0\t0\t0,0,0\t1\t2000,\t0,",
				"chr1\t15000\t20000\tC\t1000\t-\t0\t0\t0,0,0\t1\t5000,\t0,"),
				Files.readAllLines(new File(out + ".inter.bed").toPath()));
	}
}
