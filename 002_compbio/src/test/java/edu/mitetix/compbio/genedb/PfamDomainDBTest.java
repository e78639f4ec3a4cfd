package edu.mitetix.compbio.genedb;

import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PfamDomainDBTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A domain file that is not there is reported, not read as an empty database. */
	@Test(expected = IOException.class)
	public void missingFileIsReported() throws Exception {
		new PfamDomainDB(new File(tmp.getRoot(), "pfam.txt").getPath());
	}
}
