package scripts.lincs;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * DesignRAPProbes test_qc run through its main on a tiny library and tag table.
 */
public class DesignRAPProbesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Each tag row adds its count once to every library name it supports. */
	@Test
	public void countsEachTagOncePerName() throws Exception {
		File lib = tmp.newFile("lib.txt");
		// Two sequences share the name A; both start with AAAA and end with TTTT.
		Files.write(lib.toPath(), ("1\tA\t-\tAAAACCCCGGGGTTTT\n"
				+ "2\tA\t-\tAAAAGGGGCCCCTTTT\n"
				+ "3\tB\t-\tCCCCAAAATTTTGGGG\n").getBytes(StandardCharsets.UTF_8));
		File tags = tmp.newFile("tags.txt");
		// Read 2 is reverse-complemented: AAAA matches the TTTT end, CCCC the GGGG end.
		Files.write(tags.toPath(), "5\tAAAA\tAAAA\n3\tCCCC\tCCCC\n".getBytes(StandardCharsets.UTF_8));
		File out = new File(tmp.getRoot(), "qc.txt");

		DesignRAPProbes.main(new String[] {"test_qc", tags.getPath(), lib.getPath(), "4", "4", out.getPath()});

		assertEquals(Arrays.asList("A\t5", "B\t3"), Files.readAllLines(out.toPath()));
	}
}
