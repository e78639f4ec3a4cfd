/*
 * Writes a one-row table in the collapseByGene layout and checks the keys that
 * loadLocalizationDataForExons returns for it.
 */
package scripts.lincs;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EvaluateSubcellularLocalizationTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Rows of a collapseByGene table are keyed by the gene identifier in their "ID:|exon" id. */
	@Test
	public void exonLocalizationIsKeyedByGeneIdentifier() throws Exception {
		File col = tmp.newFile("col.txt");
		// The header names only seven columns while the data row has seventeen. The row's id has
		// the form "NM_1:|exon".
		Files.write(col.toPath(), ("ID\tSymbol\tName\tDescription\tTags\tTotal length\tExonic lengt\n"
				+ "NM_1:|exon\texon\tLINC1\t-\t0\t100\t50\t100\t0\t0\t0\t0\t200\t0\t0\t0\t0\n").getBytes());

		Map<String, float[]> map = new EvaluateSubcellularLocalization().loadLocalizationDataForExons(col.getPath());

		// The only key expected is the part of the id before ":".
		assertEquals(Collections.singleton("NM_1"), map.keySet());
	}
}
