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
 * ConvertWigToBedGraph as it is run on a variableStep wig file with a blank line.
 */
public class ConvertWigToBedGraphTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void oneBasedWigPositionsBecomeZeroBasedStarts() throws Exception {
		File wig = tmp.newFile("in.wig");
		Files.write(wig.toPath(), ("track type=wiggle_0\nvariableStep chrom=chr1 span=25\n100\t2.5\n\n"
				+ "variableStep chrom=chr2\n1\t4.0\n").getBytes(StandardCharsets.UTF_8));
		File out = new File(tmp.getRoot(), "out.bedGraph");

		ConvertWigToBedGraph.main(new String[] {wig.getPath(), out.getPath()});

		// Wig base 100 with span 25 covers bases 100-124, bedGraph [99,124).
		assertEquals(Arrays.asList("chr1\t99\t124\t2.5", "chr2\t0\t25\t4.0"), Files.readAllLines(out.toPath()));
	}
}
