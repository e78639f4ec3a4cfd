package scripts.lincs;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;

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
		OutputStream os = new GZIPOutputStream(new FileOutputStream(in));
		os.write("chain 4900 chr1 1000 + 100 150 chrA 2000 + 200 252 7\n20\t5\t7\n25\n\n".getBytes(StandardCharsets.UTF_8));
		os.close();
		File out = new File(tmp.getRoot(), "out.chain");

		ChainTraverser.main(new String[] {in.getPath(), "1000", out.getPath()});

		assertEquals(Arrays.asList("chain 4900 chr1 1000 + 100 150 chrA 2000 + 200 252 7.1", "20\t5\t7", "25", ""),
				Files.readAllLines(out.toPath()));
	}
}
