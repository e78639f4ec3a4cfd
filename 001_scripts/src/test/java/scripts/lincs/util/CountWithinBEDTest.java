/*
 * Splits a four-column count track by one BED element: the row chr1 3-7 with value 2 is compared
 * against element el1 at 0-5. The within, outside and per-element count files written beside the
 * track are then checked.
 */
package scripts.lincs.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CountWithinBEDTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void aRowSpanningSeveralBasesIsSplitIntoOneRowPerBase() throws Exception {
		File bed = tmp.newFile("elements.bed");
		Files.write(bed.toPath(), "chr1\t0\t5\tel1\n".getBytes(StandardCharsets.UTF_8));
		File wig = tmp.newFile("counts.txt");
		Files.write(wig.toPath(), "chr1\t3\t7\t2\n".getBytes(StandardCharsets.UTF_8));

		new CountWithinBED().operate(bed.getPath(), wig.getPath());

		// The span is split into one row per base. Bases 3 and 4 lie inside [0,5), while 5 and 6
		// lie outside. el1's count 4 is 2 + 2 from its two inside rows.
		assertEquals(Arrays.asList("chr1\t3\t4\t2", "chr1\t4\t5\t2"),
				Files.readAllLines(Paths.get(wig.getPath() + ".within.wig")));
		assertEquals(Arrays.asList("chr1\t5\t6\t2", "chr1\t6\t7\t2"),
				Files.readAllLines(Paths.get(wig.getPath() + ".outside.wig")));
		assertEquals(Arrays.asList("el1\t4"), Files.readAllLines(Paths.get(wig.getPath() + ".counts.txt")));
	}
}
