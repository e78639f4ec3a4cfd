/*
 * Builds a parameter file, a per-sample characteristics file and a gzipped three-sample expression
 * table under the data root. It then runs main "gsea" and reads back the class file written to the
 * working directory.
 */
package scripts.matisse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeFalse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

import org.junit.Rule;
import org.junit.Test;

import scripts.DataRootFolder;

/**
 * main "gsea" reads its inputs under the data root made here and writes gsea.gct and one
 * gsea_K.cls per marked parameter in the working directory; the test removes them afterwards.
 */
public class ConfidenceAndCorrelationMatisseTest {

	@Rule
	public DataRootFolder root = new DataRootFolder();

	/**
	 * Takes one class value per sample after the er header line. It returns the lines of
	 * gsea_0.cls, and both output files are deleted whatever happens.
	 */
	private String[] writeCls(String characteristics) throws Exception {
		String dir = "expression/hsa/ER_status/Ivshina05";
		root.write(dir + "_parameters.txt", "er\t1\t0\n");
		root.write(dir + "_characteristics.txt", "er\n" + characteristics);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		GZIPOutputStream gz = new GZIPOutputStream(bytes);
		gz.write("ID\ts1\ts2\ts3\np1\t1\t2\t3\n".getBytes(StandardCharsets.UTF_8));
		gz.close();
		Files.write(new File(root.getRoot(), dir + ".txt.gz").toPath(), bytes.toByteArray());
		File gct = new File("gsea.gct");
		File cls = new File("gsea_0.cls");
		// assumeFalse skips the test, rather than failing it, when gsea.gct or gsea_0.cls is
		// already in the working directory. A leftover file is thus never read as output or
		// deleted by the finally block.
		assumeFalse(gct.exists() || cls.exists());
		try {
			ConfidenceAndCorrelationMatisse.main(new String[] { "gsea" });
			return new String(Files.readAllBytes(cls.toPath()), StandardCharsets.UTF_8).split("\n");
		} finally {
			gct.delete();
			cls.delete();
		}
	}

	@Test
	public void clsNamesAsManyClassesAsItDeclares() throws Exception {
		String[] lines = writeCls("pos\n\nneg\n");
		// The header must declare 3 samples and 3 classes for pos, a blank value and neg. The
		// second line must then split into three tab-separated fields.
		assertEquals("3\t3\t1", lines[0]);
		assertEquals(3, lines[1].split("\t").length);
	}

	@Test
	public void clsNamesClassesInTheOrderSamplesUseThem() throws Exception {
		// Classes are named in order of first use, so pos, neg, pos gives #pos then neg, with no
		// repeats.
		assertEquals("#pos\tneg", writeCls("pos\nneg\npos\n")[1]);
	}
}
