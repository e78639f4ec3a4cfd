/*
 * Creates input files under moredata/, runs HumanDataset.main and checks that probes mapped to IDs
 * after an unmapped probe still appear in the output.
 */
package scripts;

import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * main reads its inputs from moredata/ and writes largeExpression.txt in the working directory;
 * the test makes them there and removes them afterwards.
 */
public class HumanDatasetTest {

	@Test
	public void mappedRowsAfterAnUnmappedProbeAreWritten() throws Exception {
		File dir = new File("moredata");
		File out = new File("largeExpression.txt");
		// The test is skipped when the folder or the output file already exists, so the cleanup
		// cannot delete files the test did not make.
		assumeFalse(dir.exists() || out.exists());
		try {
			dir.mkdirs();
			Files.write(new File(dir, "Walkerraw.txt").toPath(),
					"ID\tSymbol\tc1\np1\ts1\t1\np2\ts2\t2\np3\ts3\t3\n".getBytes(StandardCharsets.UTF_8));
			// p2 has no entry in the mapping, so it sits between the mapped probes p1 (101) and p3
			// (103).
			Files.write(new File(dir, "HGU133A2_Affy2LLids.txt").toPath(),
					"p1\t101\np3\t103\n".getBytes(StandardCharsets.UTF_8));

			HumanDataset.main(new String[0]);

			String text = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
			assertTrue(text, text.contains("101\t"));
			assertTrue(text, text.contains("103\t"));
		} finally {
			new File(dir, "Walkerraw.txt").delete();
			new File(dir, "HGU133A2_Affy2LLids.txt").delete();
			dir.delete();
			out.delete();
		}
	}
}
