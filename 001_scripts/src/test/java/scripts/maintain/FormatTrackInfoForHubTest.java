package scripts.maintain;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * FormatTrackInfoForHub.format with the PLAR filter on a track table.
 */
public class FormatTrackInfoForHubTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A row without a parent column is kept when its label contains "Tissue". */
	@Test
	public void plarGroupKeepsTissueRowWithoutParent() throws Exception {
		File table = tmp.newFile("table.txt");
		Files.write(table.toPath(), ("name\tlabel\ttype\tpath\n"
				+ "t1\tTissue heart\tBED\tmm9/heart\n").getBytes(StandardCharsets.UTF_8));
		File out = new File(tmp.getRoot(), "trackDb.txt");

		new FormatTrackInfoForHub().format(table.getPath(), out.getPath(), FormatTrackInfoForHub.TrackGroup.PLAR);

		assertTrue(Files.readAllLines(out.toPath()).contains("track Tissue_heart"));
	}
}
