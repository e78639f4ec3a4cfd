package scripts;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.rules.TemporaryFolder;

/**
 * A temporary folder that is SysbioSystem's data root while a test runs: DataRoot points at it
 * before the test, and the settings are cleared after it.
 */
public class DataRootFolder extends TemporaryFolder {

	/** The data root, ending in "/". */
	public String path() {
		return getRoot().getPath() + "/";
	}

	/** Writes text to a file under the data root, making its folders. */
	public void write(String path, String text) throws IOException {
		File f = new File(getRoot(), path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	@Override
	protected void before() throws Throwable {
		super.before();
		SysbioSystem.props.setProperty("DataRoot", path());
	}

	@Override
	protected void after() {
		SysbioSystem.props.clear();
		super.after();
	}
}
