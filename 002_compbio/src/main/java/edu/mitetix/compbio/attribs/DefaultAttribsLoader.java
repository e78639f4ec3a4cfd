/*
 * Builds one AttribsManager holding per-id float attribute sets read from the sce annotation files
 * under a root directory. The loader method reads one column through
 * OutputUtilities.readSimpleAttributeSet, wraps the resulting id-to-value map in a SimpleAttribSet
 * under a display label, and registers it with the manager, repeating this in a fixed order.
 * Several labels come from different columns of the same file, so such a file is read again for
 * each column. The root prefix is joined to each relative path by plain string concatenation, so
 * it must already end with a path separator. Any read failure propagates as IOException and no
 * manager is returned.
 */
package edu.mitetix.compbio.attribs;

import edu.mitetix.compbio.genedb.GeneDB;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.IOException;
import java.util.Map;

public class DefaultAttribsLoader {

	/**
	 * Directory prefix put in front of every relative annotation path; set once by the constructor
	 * and never reassigned.
	 */
	private String _root = null;

	public DefaultAttribsLoader(String root) {
		_root = root;
	}

	/**
	 * Registers 26 attribute sets, each under a distinct label, all built from files below _root;
	 * every call reads the files again and returns a new manager.
	 */
	public AttribsManager loadSCEDefaults(GeneDB domain) throws IOException {
		AttribsManager outManager = new AttribsManager();

		// The third argument is true only for the four sceMiscAttribs.txt reads and false for
		// every other file; what it changes is decided inside readSimpleAttributeSet.
		Map<String, Float> fitnessMap = OutputUtilities
				.readSimpleAttributeSet(_root
						+ "annotation/sce/sceFitnessChenXu04.txt", 2, false);
		outManager.addAttribSet(new SimpleAttribSet("fitness", fitnessMap));

		// This file is read six times, for columns 2 through 7 in order, and each read yields an
		// independent map for its own label.
		outManager.addAttribSet(new SimpleAttribSet("Wall et al. CAI",
				OutputUtilities.readSimpleAttributeSet(_root
						+ "annotation/sce/sce_Wall05.txt", 2, false)));

		outManager.addAttribSet(new SimpleAttribSet("Wall et al. dS",
				OutputUtilities.readSimpleAttributeSet(_root
						+ "annotation/sce/sce_Wall05.txt", 3, false)));

		outManager.addAttribSet(new SimpleAttribSet("Wall et al. dN",
				OutputUtilities.readSimpleAttributeSet(_root
						+ "annotation/sce/sce_Wall05.txt", 4, false)));

		outManager.addAttribSet(new SimpleAttribSet("Wall et al. dN/dS",
				OutputUtilities.readSimpleAttributeSet(_root
						+ "annotation/sce/sce_Wall05.txt", 5, false)));

		outManager.addAttribSet(new SimpleAttribSet("Wall et al. dS adjusted",
				OutputUtilities.readSimpleAttributeSet(_root
						+ "annotation/sce/sce_Wall05.txt", 6, false)));

		outManager.addAttribSet(new SimpleAttribSet(
				"Wall et al. dN/dS adjusted", OutputUtilities
						.readSimpleAttributeSet(
								_root + "annotation/sce/sce_Wall05.txt", 7,
								false)));

		// This file supplies four sets from columns 2 to 5; the map variables are named only for
		// readability and are used once each.
		Map<String, Float> proteinAbundanceMap = OutputUtilities
				.readSimpleAttributeSet(_root
						+ "annotation/sce/sceMiscAttribs.txt", 2, true);
		outManager.addAttribSet(new SimpleAttribSet("protein abundance",
				proteinAbundanceMap));

		Map<String, Float> caiMap = OutputUtilities.readSimpleAttributeSet(
				_root + "annotation/sce/sceMiscAttribs.txt", 3, true);
		outManager.addAttribSet(new SimpleAttribSet("CAI", caiMap));

		Map<String, Float> mrnaHalfMap = OutputUtilities
				.readSimpleAttributeSet(_root
						+ "annotation/sce/sceMiscAttribs.txt", 4, true);
		outManager.addAttribSet(new SimpleAttribSet("mRNA half-life",
				mrnaHalfMap));

		Map<String, Float> phosphoMap = OutputUtilities
				.readSimpleAttributeSet(_root
						+ "annotation/sce/sceMiscAttribs.txt", 5, true);
		outManager.addAttribSet(new SimpleAttribSet("phosphorylation sites",
				phosphoMap));

		Map<String, Float> protDegMap = OutputUtilities
				.readSimpleAttributeSet(_root + "annotation/sce/sceProtDegr.txt", 2,
						false);
		outManager.addAttribSet(new SimpleAttribSet("protein degradation",
				protDegMap));

		Map<String, Float> dudleyMap = OutputUtilities
				.readSimpleAttributeSet(_root + "annotation/sce/sceDudleyMRNA.txt",
						2, false);
		outManager.addAttribSet(new SimpleAttribSet("Dudley mRNA abundance",
				dudleyMap));

		// Column numbers in this group are not in label order: 8 and 11 feed the two sets
		// registered next, 9 and 10 the two after them, so changing one index silently moves data
		// to another label.
		Map<String, Float> BeyerProtAbunMap = OutputUtilities
				.readSimpleAttributeSet(_root
						+ "annotation/sce/Belle06_half_life_other_props_belle_et_al.txt",
						8, false);
		outManager.addAttribSet(new SimpleAttribSet(
				"Beyer et al. protein abundance", BeyerProtAbunMap));

		Map<String, Float> BeyermRNAAbunMap = OutputUtilities
				.readSimpleAttributeSet(_root
						+ "annotation/sce/Belle06_half_life_other_props_belle_et_al.txt",
						11, false);
		outManager.addAttribSet(new SimpleAttribSet(
				"Beyer et al. mRNA abundance", BeyermRNAAbunMap));

		Map<String, Float> HolstegemRNAAbunMap = OutputUtilities
				.readSimpleAttributeSet(_root
						+ "annotation/sce/Belle06_half_life_other_props_belle_et_al.txt",
						9, false);
		outManager.addAttribSet(new SimpleAttribSet(
				"Holstege et al. mRNA abundance", HolstegemRNAAbunMap));

		Map<String, Float> HolstegemRNAHalfLife = OutputUtilities
				.readSimpleAttributeSet(_root
						+ "annotation/sce/Belle06_half_life_other_props_belle_et_al.txt",
						10, false);
		outManager.addAttribSet(new SimpleAttribSet(
				"Holstege et al. mRNA half-life", HolstegemRNAHalfLife));

		// Nine sets come from consecutive columns 3 through 11 of this file, one read per column.
		Map<String, Float> orfSize = OutputUtilities
				.readSimpleAttributeSet(_root + "annotation/sce/Gustafson06Attribs.txt",
						3, false);
		outManager.addAttribSet(new SimpleAttribSet("orf size", orfSize));

		Map<String, Float> upstreamSize = OutputUtilities
				.readSimpleAttributeSet(_root + "annotation/sce/Gustafson06Attribs.txt",
						4, false);
		outManager.addAttribSet(new SimpleAttribSet("upstream size",
				upstreamSize));

		Map<String, Float> downstreamSize = OutputUtilities
				.readSimpleAttributeSet(_root + "annotation/sce/Gustafson06Attribs.txt",
						5, false);
		outManager.addAttribSet(new SimpleAttribSet("downstream size",
				downstreamSize));

		Map<String, Float> upstreamConservation = OutputUtilities
				.readSimpleAttributeSet(_root + "annotation/sce/Gustafson06Attribs.txt",
						6, false);
		outManager.addAttribSet(new SimpleAttribSet("upstream conservation",
				upstreamConservation));

		Map<String, Float> downstreamConservation = OutputUtilities
				.readSimpleAttributeSet(_root + "annotation/sce/Gustafson06Attribs.txt",
						7, false);
		outManager.addAttribSet(new SimpleAttribSet("downstream conservation",
				downstreamConservation));

		Map<String, Float> recombinationRate = OutputUtilities
				.readSimpleAttributeSet(_root + "annotation/sce/Gustafson06Attribs.txt",
						8, false);
		outManager.addAttribSet(new SimpleAttribSet("recombination rate",
				recombinationRate));

		Map<String, Float> paralogousCount = OutputUtilities
				.readSimpleAttributeSet(_root + "annotation/sce/Gustafson06Attribs.txt",
						9, false);
		outManager.addAttribSet(new SimpleAttribSet("paralogous count",
				paralogousCount));

		Map<String, Float> phyleticRetention = OutputUtilities
				.readSimpleAttributeSet(_root + "annotation/sce/Gustafson06Attribs.txt",
						10, false);
		outManager.addAttribSet(new SimpleAttribSet("phyletic retention",
				phyleticRetention));

		Map<String, Float> promoterHits = OutputUtilities
				.readSimpleAttributeSet(_root + "annotation/sce/Gustafson06Attribs.txt",
						11, false);
		outManager.addAttribSet(new SimpleAttribSet("Harbison promoter hits",
				promoterHits));

		// The caller gets a fully populated manager; a missing file stops the method before this
		// point.
		return outManager;
	}

}
