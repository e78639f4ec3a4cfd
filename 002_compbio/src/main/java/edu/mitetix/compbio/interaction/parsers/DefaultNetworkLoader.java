/*
 * Builds a combined interaction map for one species by running a fixed sequence of parsers over
 * files under a data root, then filtering and pruning the result. loadDefault chooses the human,
 * yeast or mouse loader by equality with the TaxonomyUniverse species, and returns an empty named
 * map for any other species. Each loader reports its current step through the shared
 * ProgressManager; only the human loader also polls it for cancellation. A separate method reuses
 * one yeast dataset to derive a per-protein count attribute.
 */
package edu.mitetix.compbio.interaction.parsers;

import edu.mitetix.compbio.attribs.AttribSet;
import edu.mitetix.compbio.attribs.SimpleAttribSet;
import edu.mitetix.compbio.genedb.GeneDB;
import edu.mitetix.compbio.interaction.Interaction;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.InteractionType;
import edu.mitetix.compbio.interaction.sources.filter.InteractionSourceCompositeFilter;
import edu.mitetix.compbio.interaction.sources.filter.InteractionSourcePMIDFilter;
import edu.mitetix.compbio.interaction.sources.filter.InteractionSourceReverseFilter;
import edu.mitetix.compbio.interaction.sources.filter.InteractionSourceSourceFilter;
import edu.mitetix.compbio.interaction.sources.filter.InteractionSourceTypeFilter;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.ProgressManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A utility class to load a default network. What is "default" is your call.
 */
public class DefaultNetworkLoader {

	/**
	 * This default instance is used by the one-argument constructor; the two-argument constructor
	 * replaces it.
	 */
	private ProgressManager _progMan = new ProgressManager();
	/**
	 * Every path is built by plain string concatenation with this value, so it must end with a
	 * path separator.
	 */
	private String _dataRoot = null;
	
	public DefaultNetworkLoader(String dataRoot) { _dataRoot = dataRoot; }
	
	public DefaultNetworkLoader(String root, ProgressManager progMan) {
		_dataRoot = root;
		_progMan = progMan;
	}
	
	public InteractionMap loadDefault(Species species, GeneDB domain) throws IOException {
		if (species.equals(TaxonomyUniverse.getHuman())) {
			return loadHumanNet(domain);
		} else if (species.equals(TaxonomyUniverse.getSaccharomycesCerevisiae())) {
			return loadSCENet(domain);
		} else if (species.equals(TaxonomyUniverse.getMouse())) {
			return loadMouseNet(domain);
		} else {
			// This map has no interactions, so callers get an empty network rather than null for
			// unsupported species.
			return new InteractionMap("Empty map for " + species.getName());
		}
	}
	
	/**
	 * Every parser writes into the same map, im. Later loads add to the edges of earlier ones, and
	 * the two filters below act only on what has been loaded by the time each one runs.
	 */
	public InteractionMap loadSCENet(GeneDB domain) throws IOException {
		SGDParser sgdParse = new SGDParser();
		GRIDParser gridParse = new GRIDParser();
		new KEGGParser();
		RegNetParser regParse = new RegNetParser();
		new BINDParser();
		CustomParser customParse = new CustomParser();

		InteractionMap im = new InteractionMap("InterMap");

		_progMan.setTitle("Loading BioGRID data...");
		gridParse.parseInteractionFile(_dataRoot + "interactions/BioGRID/GRID-ORGANISM-Saccharomyces_cerevisiae-2.0.19.tab.txt", "", OutputUtilities.CompressionType.UNCOMPRESSED, im, "GRID", TaxonomyUniverse.getSaccharomycesCerevisiae(), GRIDParser.BioGRIDFileIdUse.USE_IDENTIFIERS, domain);
		
		_progMan.setTitle("Loading SGD data...");
		sgdParse.parseInteractionFile(_dataRoot + "interactions/sce/sgd_interactions.tab", OutputUtilities.CompressionType.UNCOMPRESSED, im, "SGD");

		_progMan.setTitle("Loading KEGG data...");
		
		_progMan.setTitle("Loading Guelizim dataset...");
		regParse.parseInteractionFile(_dataRoot + "interactions/sce/relations.txt", OutputUtilities.CompressionType.UNCOMPRESSED, im, "Guelzim");

//		Remove KEGG sources that are not of the adjacent-reaction type
		InteractionSourceCompositeFilter keggFilter = new InteractionSourceCompositeFilter();
		keggFilter.addFilter(new InteractionSourceSourceFilter("KEGG"));
		keggFilter.addFilter(new InteractionSourceReverseFilter(new InteractionSourceTypeFilter(InteractionType.ADJACENT_REACTION)));
		// This filter runs after only the first three files are loaded. Sources added by the
		// custom datasets below are never checked by it.
		im.removeInteractions(keggFilter);

		_progMan.setTitle("Loading Ptacek05 dataset...");
		customParse.parsePtacek(_dataRoot + "interactions/sce/Ptacek05.inter", OutputUtilities.CompressionType.UNCOMPRESSED, im, domain);
		
		_progMan.setTitle("Loading Gavin06 dataset...");
		customParse.parseGavin2006(_dataRoot + "interactions/sce/Gavin2006_interactions.txt", OutputUtilities.CompressionType.UNCOMPRESSED, im, domain);
		
		_progMan.setTitle("Loading Workman06 dataset...");
		customParse.parseWorkman2006(_dataRoot + "chip-chip/sce/Workman06/Workman06_BLA_MMS_pvalues.txt", OutputUtilities.CompressionType.UNCOMPRESSED, im, domain, "MMS");
		customParse.parseWorkman2006(_dataRoot + "chip-chip/sce/Workman06/Workman06_BLA_YPD_pvalues.txt", OutputUtilities.CompressionType.UNCOMPRESSED, im, domain, "YPD");

		customParse.parseHarbison2004(_dataRoot + "chip-chip/sce/Harbison04/Harbison04_ypd.txt", OutputUtilities.CompressionType.UNCOMPRESSED, im, domain, "YPD");
		customParse.parseHarbison2004(_dataRoot + "chip-chip/sce/Harbison04/Harbison04_env.txt", OutputUtilities.CompressionType.UNCOMPRESSED, im, domain, "ENV");
		
		customParse.parseSimon2001(_dataRoot + "chip-chip/sce/Simon01/Simon01.txt", OutputUtilities.CompressionType.UNCOMPRESSED, im, domain);

		// The trailing arguments pass a title and a PubMed ID for this single ChIP dataset.
		customParse.parseSingleChIPSet(_dataRoot + "chip-chip/sce/SKO1.txt", OutputUtilities.CompressionType.UNCOMPRESSED, "SKO1", im, domain, "Genomewide identification of Sko1 target promoters reveals a regulatory network that operates in response to osmotic stress in Saccharomyces cerevisiae.", "16087739");
		
//		Remove interactions reported by a banned publication
		InteractionSourcePMIDFilter banndedFilter = new InteractionSourcePMIDFilter();
		banndedFilter.addPMID("15879519");
		// This runs after every load, so it removes that publication's interactions from all
		// datasets.
		im.removeInteractions(banndedFilter);

		// Symbols are looked up only after all removals, so only interactions that remain are
		// looked up.
		im.obtainSymbols(domain);
		System.out.println("Finished reading SCE network with " + im.sizeInteractors() + " nodes and " + im.sizeInteractions() + " edges");
		return im;

	}
		
	/**
	 * Loads only the mouse interaction files, then prunes in a fixed order: abundant sources, then
	 * interactions of UNKNOWN type, then singletons last.
	 */
	public InteractionMap loadMouseNet(GeneDB domain) throws IOException {
		InteractionMap im = new InteractionMap("map");
		BINDParser bindParse = new BINDParser();
		new KEGGParser();

		_progMan.setTitle("Loading BIND data...");
		// Unlike the human call, the third file argument here is null.
		bindParse.parseInteractionFile(_dataRoot + "interactions/mmu/BIND/bind_ints_10090.txt", _dataRoot + "interactions/mmu/BIND/bind_sources_10090.txt", null, _dataRoot + "interactions/mmu/BIND/bind_complexes_10090.txt", false, im, domain);
		_progMan.setTitle("Loading KEGG data...");

		System.out.println(im.sizeInteractions() + " interactions between " + im.sizeInteractors() + " loaded");

		im.obtainSymbols(domain);
		im.removeAbundantSources(700, true);
		im.removeInteractionsByType(InteractionType.UNKNOWN);
		im.removeSingletons();

		return im;

	}

	/**
	 * After each load, and after symbol lookup, a cancelled ProgressManager makes this method
	 * return null, discarding the partial map. Callers must handle null. The three removal steps
	 * run with no cancellation check between them.
	 */
	public InteractionMap loadHumanNet(GeneDB domain) throws IOException {
		InteractionMap im = new InteractionMap("map");
		BINDParser bindParse = new BINDParser();
		new KEGGParser();
		StandardParser stanParse = new StandardParser();
		EntrezGeneInteractionsParser hprdParse = new EntrezGeneInteractionsParser();
		HDBaseParser hdbaseParse = new HDBaseParser();
		SpikeTextParser sharpParse = new SpikeTextParser();

		_progMan.setTitle("Loading BIND data...");
		bindParse.parseInteractionFile(_dataRoot + "interactions/hsa/BIND/bind_ints_9606.txt", _dataRoot + "interactions/hsa/BIND/bind_sources_9606.txt", _dataRoot + "interactions/hsa/BIND/bind_ignored_9606.txt", _dataRoot + "interactions/hsa/BIND/bind_complexes_9606.txt", false, im, domain);
		if (_progMan.isCancelled()) {
			return null;
		}
		
		_progMan.setTitle("Loading Wanker dataset...");
		stanParse.parseInteractionFile(_dataRoot + "interactions/hsa/Wanker_processed.txt", OutputUtilities.CompressionType.UNCOMPRESSED, im);
		if (_progMan.isCancelled()) {
			return null;
		}
		
		_progMan.setTitle("Loading Rual dataset...");
		stanParse.parseInteractionFile(_dataRoot + "interactions/hsa/Rual_processed.txt", OutputUtilities.CompressionType.UNCOMPRESSED, im);
		if (_progMan.isCancelled()) {
			return null;
		}

		_progMan.setTitle("Loading HPRD data...");
		hprdParse.parseInteractionFile(_dataRoot + "interactions/hsa/hprd_interactions.txt", OutputUtilities.CompressionType.UNCOMPRESSED, im, TaxonomyUniverse.getHuman());
		if (_progMan.isCancelled()) {
			return null;
		}
		
		_progMan.setTitle("Loading HDBase data...");
		hdbaseParse.parseInteractionFile(_dataRoot + "interactions/hsa/HD/HDBase_interactions.txt", OutputUtilities.CompressionType.UNCOMPRESSED, im);
		if (_progMan.isCancelled()) {
			return null;
		}
		
		_progMan.setTitle("Loading SHARP data...");
		sharpParse.parseInteractionFile(_dataRoot + "interactions/hsa/sharp_interactions.txt", OutputUtilities.CompressionType.UNCOMPRESSED, im);
		if (_progMan.isCancelled()) {
			return null;
		}

		System.out.println(im.sizeInteractions() + " interactions between " + im.sizeInteractors() + " loaded");

		_progMan.setTitle("Obtaining symbols...");
		im.obtainSymbols(domain);
		if (_progMan.isCancelled()) {
			return null;
		}
		_progMan.setTitle("Removing abundant sources...");
		// Uses the same threshold and flag as the mouse loader.
		im.removeAbundantSources(700, true);

		_progMan.setTitle("Removing unknown sources...");
		im.removeInteractionsByType(InteractionType.UNKNOWN);

		_progMan.setTitle("Removing singltons...");
		im.removeSingletons();
		if (_progMan.isCancelled()) {
			return null;
		}

		return im;

	}


		/**
		 * Loads one dataset into a throwaway map and counts the edges whose target is each
		 * identifier. For example, edges A→X, B→X and C→Y give X=2 and Y=1. Every identifier in
		 * the background list that is never a target is then added with 0. Targets that are absent
		 * from that list keep their counts.
		 */
		public AttribSet generateNumberOfPhosphoSitesFromPtacek(GeneDB domain) throws IOException {
		CustomParser customParse = new CustomParser();
			_progMan.setTitle("Loading Ptacek05 dataset...");
			InteractionMap tempMap = new InteractionMap("Temp");
			customParse.parsePtacek(_dataRoot + "interactions/sce/Ptacek05.inter", OutputUtilities.CompressionType.UNCOMPRESSED, tempMap, domain);
			
			// The background list is put into a set, so duplicate identifiers in the file add only
			// one zero entry.
			Set<String> bgSet = new HashSet<String>(OutputUtilities.readIds(_dataRoot + "annotation/sce/orfsOnProteinChip.txt"));
			
			Map<String, Float> map = new HashMap<String, Float>();
			for (Interaction e: tempMap.getEdges()) {
				String target = e.getTarget().getIdentifier();
				if (!map.containsKey(target)) {
					map.put(target, 1f);
				} else {
					map.put(target, map.get(target) + 1);
				}
			}
			
			// This is printed before the zero entries are added, so it counts only identifiers
			// that are targets.
			System.out.println("Number of proteins with >0 kinases: " + map.size());
			
			for (String id : bgSet) { if (!map.containsKey(id)) { map.put(id, 0f); } }
			return new SimpleAttribSet("PtacekPhosphoSites", map);
			
	
		}
}
