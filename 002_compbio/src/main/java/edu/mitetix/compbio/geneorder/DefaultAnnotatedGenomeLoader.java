/*
 * Builds a SysbioAnnotatedGenome for one of four species from fixed gzip-compressed annotation
 * files. load picks the species-specific loader by comparing the species with TaxonomyUniverse
 * instances. Each loader creates the genome from the species and gene database and then has it
 * read its files: readUCSCFeatures for human, mouse and fly, and readSGDFeatures for yeast. main
 * is a separate step that chains two fly identifier tables into one mapping file.
 */
package edu.mitetix.compbio.geneorder;

import edu.mitetix.compbio.genedb.GeneDB;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.IOException;
import java.util.Map;

public class DefaultAnnotatedGenomeLoader {
	public SysbioAnnotatedGenome loadHuman(Species species, GeneDB geneDB) throws IOException{
		SysbioAnnotatedGenome output = new SysbioAnnotatedGenome(species, geneDB);
		String file1 = "gagadata/annotation/hsa/UCSC/UCSC_hg17_Known2Gene.txt.gz";
		String file2 = "gagadata/annotation/hsa/UCSC/UCSC_hg17_knownGenes.txt.gz";
		String file3 = "gagadata/annotation/hsa/UCSC/UCSC_hg17_miRNA.txt.gz";
		
		OutputUtilities.CompressionType tp = OutputUtilities.CompressionType.GZIP;
		output.readUCSCFeatures(file1, file2, file3, tp, false);
		
		return output;
	}
	
	public SysbioAnnotatedGenome loadMouse(Species species, GeneDB geneDB) throws IOException{
		SysbioAnnotatedGenome output = new SysbioAnnotatedGenome(species, geneDB);
		String file1 = "gagadata/annotation/mmu/UCSC/UCSC_mm8_Known2Gene.txt.gz"; 
		String file2 = "gagadata/annotation/mmu/UCSC/UCSC_mm8_KnownGene.txt.gz"; 
		String file3 = "gagadata/annotation/mmu/UCSC/UCSC_mm8_miRNA.txt.gz";
		
		OutputUtilities.CompressionType tp = OutputUtilities.CompressionType.GZIP;
		output.readUCSCFeatures(file1, file2, file3, tp, false);
		
		return output;
	}
	
	public SysbioAnnotatedGenome loadFly(Species species, GeneDB geneDB) throws IOException{
		SysbioAnnotatedGenome output = new SysbioAnnotatedGenome(species, geneDB);
		String file1 = "gagadata/annotation/dme/UCSC/UCSC_dm3_FlyBase2CG.txt.gz"; 
		String file2 = "gagadata/annotation/dme/UCSC/UCSC_dm3_FlyBaseGene.gz";
		
		OutputUtilities.CompressionType tp = OutputUtilities.CompressionType.GZIP;
		// Fly has no miRNA file, so null takes the third place. The final flag is true here, where
		// the human and mouse loaders pass false.
		output.readUCSCFeatures(file1, file2, null, tp, true);
		
		return output;
	}
	
	public SysbioAnnotatedGenome loadYeast(Species species, GeneDB geneDB) throws IOException{
		SysbioAnnotatedGenome output = new SysbioAnnotatedGenome(species, geneDB);
		String file1 = "gagadata/annotation/sce/SGD_features.tab.gz";
		
		OutputUtilities.CompressionType tp = OutputUtilities.CompressionType.GZIP;
		output.readSGDFeatures(file1, tp);
		
		return output;
	}
	
	/**
	 * Any species other than the four checked yields null rather than an exception, so callers
	 * must test the result.
	 */
	public SysbioAnnotatedGenome load(Species species, GeneDB geneDB) throws IOException{
		if (species.equals(TaxonomyUniverse.getHuman())){
			return loadHuman(species, geneDB);
		} else if (species.equals(TaxonomyUniverse.getMouse())){
			return loadMouse(species, geneDB);
		} else if (species.equals(TaxonomyUniverse.getFly())){
			return loadFly(species, geneDB);
		} else if (species.equals(TaxonomyUniverse.getSaccharomycesCerevisiae())){
			return loadYeast(species, geneDB);
		}
		return null;
	}
	
	public static final void main(String[] args) throws IOException{
		Map<String, String> conv1 = TranslationUtilities.loadMapping("gagadata/annotation/dme/UCSC/UCSC_dm3_FlyBase2CG.txt.gz", "\t", 1, 2, null, null, OutputUtilities.CompressionType.GZIP);
		Map<String, String> conv2 = TranslationUtilities.loadMapping("gagadata/annotation/dme/UCSC/CG2FB.txt", "\t", 1, 2, null, null, OutputUtilities.CompressionType.UNCOMPRESSED);
		// The two loaded tables are joined into pipe, which is then written out as the fly mapping
		// file.
		Map<String, String> pipe = TranslationUtilities.buildPipe(conv1, conv2);
		OutputUtilities.writeConversionMap(pipe, "gagadata/annotation/dme/UCSC/dme.UCSC.mapping.txt");
		
		TaxonomyUniverse.getFly();
	}
}
