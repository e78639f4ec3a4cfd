package scripts.lincs;

import static org.junit.Assert.assertEquals;

import edu.mitetix.compbio.util.OutputUtilities;

import java.io.File;
import java.io.Writer;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * ChainTraverser run through its main: a UCSC chain file is read and written back.
 */
public class ChainTraverserTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Score and id stay in their columns, and the last block line holds only its size. */
	@Test
	public void writesChainsInUCSCFormat() throws Exception {
		File in = new File(tmp.getRoot(), "in.chain.gz");
		Writer w = OutputUtilities.openGZipOutput(in.getPath());
		w.write("chain 4900 chr1 1000 + 100 150 chrA 2000 + 200 252 7\n20\t5\t7\n25\n\n");
		w.close();
		File out = new File(tmp.getRoot(), "out.chain");

		ChainTraverser.main(new String[] {in.getPath(), "1000", out.getPath()});

		assertEquals(Arrays.asList("chain 4900 chr1 1000 + 100 150 chrA 2000 + 200 252 7.1", "20\t5\t7", "25", ""),
				Files.readAllLines(out.toPath()));
	}
}
