package edu.mitetix.compbio.gui.display;

import static org.junit.Assert.assertFalse;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * saveImageToFile tells its callers whether the image was written.
 */
public class DisplayPanelTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A file in a missing folder is not written, as EPS or as JPEG. */
	@Test
	public void failedSavesReturnFalse() {
		DisplayPanel panel = new DisplayPanel();
		panel.setSize(120, 120);
		String name = new File(new File(tmp.getRoot(), "missing"), "plot").getPath();
		assertFalse(panel.saveImageToFile(name, 90, DisplayPanel.EPS));
		assertFalse(panel.saveImageToFile(name, 90, DisplayPanel.JPG));
	}
}
