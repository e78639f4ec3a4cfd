package scripts.zf;

import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

/**
 * analyzeInternalPeaks reads files named by fixed paths, which on this system are plain names in
 * the working directory, and writes zf/internalStats.txt; the test makes them there and removes
 * them afterwards.
 */
public class NeurodAnalysisTest {

	@Test
	public void internalStatsSumTheRnaSeqReadCounts() throws Exception {
		String d = "W:\\jdoe\\zf\\datasets\\";
		Map<String, String> files = new LinkedHashMap<String, String>();
		for (String peaks : new String[] { "H3K4_24h_peaks.txt", "H3K4_72h_peaks.txt", "NeurodV2\\NeuroDV2_peaks.txt" })
			files.put(d + peaks, "chr\tstart\tend\n");
		files.put("W:\\jdoe\\zf\\annotations\\dr6.refseq_genes.txt", "#header\n"
				+ "NM_1\tchr1\t+\t1000\t2000\t1000\t2000\t0\t1000\t2000\tgeneA\n");
		// A row on the other strand than the gene passes the strand check.
		files.put(d + "reports\\rnaseq_ens.txt", "id\tsymbol\ttype\tposition\tlength\tstrand\texonic\tx\twt\tmo\n"
				+ "NM_1\tgeneA\tc\tchr1:1000-2000\t1000\t-\t1000\t0\t5\t7\n");
		files.put(d + "reports\\stemple.refseq.txt", "id\tembryo_1dpf_all\n");
		files.put(d + "reports\\zfNeurod.internal.txt", "id\tCDS reads\n");
		File dir = new File("zf");
		File out = new File(dir, "internalStats.txt");
		assumeFalse(dir.exists());
		for (String name : files.keySet())
			assumeFalse(new File(name).exists());
		try {
			dir.mkdir();
			for (Map.Entry<String, String> f : files.entrySet())
				Files.write(new File(f.getKey()).toPath(), f.getValue().getBytes(StandardCharsets.UTF_8));
			new NeurodAnalysis().analyzeInternalPeaks();

			String text = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
			assertTrue(text, text.startsWith("NM_1\tgeneA\tchr1:1000-2000\t\t\t12.0\t"));
		} finally {
			for (String name : files.keySet())
				new File(name).delete();
			out.delete();
			dir.delete();
		}
	}
}
