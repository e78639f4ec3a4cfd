/*
 * Keeps a static registry, keyed by species taxon ID, then source identifier type, then target
 * type, that records which conversion table to read and how, and loads that table on request.
 * initMap fills the registry through addEntry, which stores each file in both directions by
 * swapping its key and value columns. getSettings builds the registry on first use and rejects
 * unknown species or pairs. getConversion and getMultiConversion take those settings and pass
 * file, delimiter and columns to TranslationUtilities, which builds a single-valued or set-valued
 * map.
 */
package edu.mitetix.compbio.genedb;

import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Utility class for reading and applying identifier mappings 
 */
public class StandardIdentifierConversions {

	/**
	 * Initializes internal (static datastructure)
	 */
	public static void initMap(){
		// Assigning a new map discards everything registered so far, including entries added
		// through addEntry after an earlier initialization.
		map = new HashMap<Integer, Map<IdentifierType,Map<IdentifierType,IdentifierConversionLoadingSettings>>>();
		
		// Each call registers one file for one species, with column 1 as key and column 2 as value
		// in the forward direction.
		addEntry(TaxonomyUniverse.getHuman(), IdentifierType.ENSEMBL_GENE, IdentifierType.ENTREZ_GENE, 
				"gagadata/conversion/hsa/Ens45s2Gene.txt", "\t", 1, 2 );
		addEntry(TaxonomyUniverse.getHuman(), IdentifierType.REFSEQ, IdentifierType.ENTREZ_GENE, 
				"gagadata/expression/hsa/miRNA/mRNA_refseq2gene.txt", "\t", 1, 2 );
		addEntry(TaxonomyUniverse.getHuman(), IdentifierType.AFFYMETRIX_HG_U133_V2,
				IdentifierType.ENTREZ_GENE, "gagadata/conversion/hsa/HGU133A2_Affy2LLids.txt", "\t", 1, 2);
		addEntry(TaxonomyUniverse.getHuman(), IdentifierType.AFFYMETRIX_HG_U95_V2, 
				IdentifierType.ENTREZ_GENE, "gagadata/conversion/hsa/HG-U95Av2_to_LocusLink.txt", "\t", 1, 2);
		addEntry(TaxonomyUniverse.getHuman(), IdentifierType.AFFYMETRIX_HG_U133_PLUS_2, 
				IdentifierType.ENTREZ_GENE, "gagadata/conversion/hsa/HG-U133_Plus_2_2Gene.txt", "\t", 1, 2);
		addEntry(TaxonomyUniverse.getHuman(), IdentifierType.AFFYMETRIX_HG_U133_PLUS_2,
				IdentifierType.REFSEQ, "gagadata/conversion/hsa/HG-U133_Plus_2_2RefSeq.txt", "\t", 1, 2);
		addEntry(TaxonomyUniverse.getHuman(), IdentifierType.AFFYMETRIX_HG_U133_V2,
				IdentifierType.ENSEMBL_TRANSCRIPT, "gagadata/conversion/hsa/mart_U133Av22EnsT.txt", "\t", 1, 2);
		// A mouse entry sits among the human ones; the species argument, not the order of calls,
		// decides which bucket it goes into.
		addEntry(TaxonomyUniverse.getMouse(), IdentifierType.AFFYMETRIX_MG_U430_2,
				IdentifierType.ENTREZ_GENE, "gagadata/conversion/mmu/MG430_2.0_Probe2EntrezGene.txt", "\t", 1, 2);
		addEntry(TaxonomyUniverse.getHuman(), IdentifierType.ENSEMBL_TRANSCRIPT,
				IdentifierType.REFSEQ, "gagadata/conversion/hsa/Enst2RefSeq_protein_coding.txt", "\t", 1, 2);
		addEntry(TaxonomyUniverse.getHuman(), IdentifierType.ENSEMBL_TRANSCRIPT,
				IdentifierType.ENTREZ_GENE, "gagadata/conversion/hsa/ENST2Gene.txt", "\t", 1, 2);
		
		// This file is split on a single space, unlike the tab-delimited files above.
		addEntry(TaxonomyUniverse.getMouse(), IdentifierType.ENSEMBL_GENE,
				IdentifierType.ENTREZ_GENE, "gagadata/conversion/mmu/Ensid-LLid.txt", " ", 1, 2);
	}
	
	/**
	 * Adds given data to the internal data structure
	 * @param spec
	 * @param from
	 * @param to
	 * @param filename
	 * @param delimiter
	 * @param keyColumn
	 * @param valueColumn
	 */
	protected static void addEntry(Species spec, IdentifierType from, IdentifierType to, String filename, 
			String delimiter, int keyColumn, int valueColumn){
		// The species bucket is created the first time an entry for that taxon ID arrives.
		if (!map.containsKey(spec.getTaxaID())){
			map.put(spec.getTaxaID(), new HashMap<IdentifierType, Map<IdentifierType,IdentifierConversionLoadingSettings>>());
		} 
		Map<IdentifierType, Map<IdentifierType,IdentifierConversionLoadingSettings>> specMap = map.get(spec.getTaxaID());
		IdentifierConversionLoadingSettings setForward = new IdentifierConversionLoadingSettings(filename, delimiter, keyColumn, valueColumn);
		// The reverse settings read the same file with the columns swapped. For example,
		// ENSEMBL_GENE to ENTREZ_GENE reads columns 1 then 2, while ENTREZ_GENE to ENSEMBL_GENE
		// reads columns 2 then 1.
		IdentifierConversionLoadingSettings setBackward = new IdentifierConversionLoadingSettings(filename, delimiter, valueColumn, keyColumn);
		if (!specMap.containsKey(from)){
			specMap.put(from, new HashMap<IdentifierType, IdentifierConversionLoadingSettings>());
		}
		if (!specMap.containsKey(to)){
			specMap.put(to, new HashMap<IdentifierType, IdentifierConversionLoadingSettings>());
		}
		// A later addEntry for the same pair, in either direction, overwrites the earlier settings
		// for that pair.
		specMap.get(from).put(to, setForward);
		specMap.get(to).put(from, setBackward);
	}
	
	/**
	 * Returns given conversion data
	 * @param spec
	 * @param from
	 * @param to
	 * @return
	 */
	public static IdentifierConversionLoadingSettings getSettings(Species spec, IdentifierType from, IdentifierType to){
		// Lazy initialization, so callers need no setup step before asking for settings.
		if (map == null){
			initMap();
		}
		Map<IdentifierType, Map<IdentifierType,IdentifierConversionLoadingSettings>> specMap = map.get(spec.getTaxaID());
		// A species with no registered file fails here; for example, initMap registers nothing for
		// fly or yeast.
		if (specMap==null){
			throw new IllegalStateException("Unknown species "+spec.getName());
		}
		// Only direct or reversed pairs are found, and conversions are not chained. Human REFSEQ
		// to ENSEMBL_GENE fails even though both types map to ENTREZ_GENE.
		if (!specMap.containsKey(from)||!specMap.get(from).containsKey(to)){
			throw new IllegalStateException("Unknown conversion type "+spec.getName()+" from "+from.toString()+" to "+to.toString());
		}
		IdentifierConversionLoadingSettings settings = specMap.get(from).get(to);
		return settings;
	}
	
	/**
	 * Returns one-to-one conversion
	 * @param spec
	 * @param from
	 * @param to
	 * @return
	 * @throws IOException
	 */
	public static Map<String, String> getConversion(Species spec, IdentifierType from, IdentifierType to) throws IOException{
		// Nothing here keeps the loaded map, so every call hands the file to TranslationUtilities
		// again.
		IdentifierConversionLoadingSettings settings = getSettings(spec, from, to);
		return 
			TranslationUtilities.loadMapping(settings.getFilename(), settings.getDelimiter(), settings.getFirstColumn(), settings.getSecondColumn());
	}
	
	/**
	 * Returns one-to-multiple conversion
	 * @param spec
	 * @param from
	 * @param to
	 * @return
	 * @throws IOException
	 */
	public static Map<String, Set<String>> getMultiConversion(Species spec, IdentifierType from, IdentifierType to) throws IOException{
		// Uses the same lookup as getConversion, but the result maps each key to a set of values.
		IdentifierConversionLoadingSettings settings = getSettings(spec, from, to);
		return 
			TranslationUtilities.loadMultiMapping(settings.getFilename(), settings.getDelimiter(), settings.getFirstColumn(), settings.getSecondColumn());
	}
	
	/**
	 * Taxon ID, then source type, then target type. It stays null until initMap runs, so addEntry
	 * needs initMap or getSettings to have run first.
	 */
	protected static Map<Integer, Map<IdentifierType, Map<IdentifierType, IdentifierConversionLoadingSettings>>> map = null;
}
