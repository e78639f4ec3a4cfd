package edu.mitetix.compbio.chipseq;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class chipSeqUtilsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * On chr1 the forward gene gB (6000-6500) lies inside gA (1000-9000); on chr2 the reverse gene
	 * rB (3500-4000) lies inside rA (1000-9000). Genes reach to their TTS.
	 */
	@Test
	public void regionsOfPeaksInsideGenes() throws Exception {
		File positions = tmp.newFile("positions.txt");
		FileWriter fw = new FileWriter(positions);
		fw.write("gA\tchr1\t+\t1000\t9000\t1200\t8800\t2\t1000,6800,\t2000,9000,\n");
		fw.write("gB\tchr1\t+\t6000\t6500\t6100\t6400\t1\t6000,\t6500,\n");
		fw.write("rA\tchr2\t-\t1000\t9000\t1200\t8800\t2\t1000,2800,\t2200,9000,\n");
		fw.write("rB\tchr2\t-\t3500\t4000\t3600\t3900\t1\t3500,\t4000,\n");
		fw.close();
		chipSeqUtils utils = new chipSeqUtils();
		utils.setOrgID(9606);
		utils.setStartPos(-1000);
		utils.setEndPos(0);
		utils.setEndType(chipSeqUtils.TTS_END);
		utils.createPositionsMap(positions.getPath());

		// inside the first exon of gA, within its CDS
		assertEquals(Arrays.asList("gA"), utils.findClosestSetOfGenes(1500, 0, 1, 100000));
		// past gB's end, inside the second exon of gA
		assertEquals(Arrays.asList("gB", "gA"), utils.findClosestSetOfGenes(7000, 0, 2, 100000));
		// below rB's end, inside the second exon of rA
		assertEquals(Arrays.asList("rB", "rA"), utils.findClosestSetOfGenes(3000, 1, 2, 100000));

		assertEquals(Arrays.asList(chipSeqUtils.EXON), utils.getPeakToRegion().get(0));
		assertEquals(Arrays.asList(chipSeqUtils.INTERGENIC, chipSeqUtils.EXON), utils.getPeakToRegion().get(1));
		assertEquals(Arrays.asList(chipSeqUtils.INTERGENIC, chipSeqUtils.EXON), utils.getPeakToRegion().get(2));
	}
}
