package scripts.matisse;
import static edu.mitetix.compbio.expression.algo.MissingValueEstimator.EstimationMethod.GENE_AVERAGE;
import static edu.mitetix.compbio.expression.algo.MissingValueEstimator.EstimationMethod.NO_ESTIMATION;
import static edu.mitetix.compbio.expression.algo.MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION;
import static edu.mitetix.compbio.genedb.IdentifierType.AFFYMETRIX_HG_U133_PLUS_2;
import static edu.mitetix.compbio.genedb.IdentifierType.AFFYMETRIX_HG_U133_V2;
import static edu.mitetix.compbio.genedb.IdentifierType.ENTREZ_GENE;

import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.algo.MatrixCollapsor;
import edu.mitetix.compbio.expression.algo.MatrixDataNormalizer;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.genedb.GeneDB;
import edu.mitetix.compbio.genedb.GeneDBEntry;
import edu.mitetix.compbio.genedb.StandardIdentifierConversions;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.util.OutputUtilities;
import java.io.IOException;
import java.util.Map;

import scripts.ScriptBase;

/**
 * This class holds loaders for human expression datasets stored under getRoot(). Each loader reads
 * a file, bounds and log transforms the values, attaches Entrez gene symbols, and can optionally
 * collapse probes into genes.
 */
public class ConfidenceMatisse extends ScriptBase {


	/**
	 * Load the Malaria infection dataset
	 */
	public static ExtendedDataMatrix loadMalariaData(boolean translateIntoGenes) throws IOException {
		ExtendedDataMatrix malaria = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION,"Malaria");
		loadDataSimple(getRoot() + "expression/hsa/Malaria/GDS2362.txt.gz",malaria, true,ZERO_ESTIMATION, false,
				OutputUtilities.CompressionType.GZIP);
		MatrixDataNormalizer mdn = new MatrixDataNormalizer(malaria);
		// The floor and ceiling are set before logTransform runs. This way zero-filled missing
		// values and very large spots reach the log already held within 30 to 30000. Swapping the
		// two steps would feed zeros into the log.
		mdn.setFloorCeiling(30f, 30000f);
		logTransform(malaria);
		// The conversion must match the array the file was measured on. This dataset uses HG-U133
		// v2, while some others use HG-U133 Plus 2, and a wrong map would leave probes without
		// symbols.
		Map<String,String> conv133 = StandardIdentifierConversions.getConversion(TaxonomyUniverse.getHuman(), AFFYMETRIX_HG_U133_V2, ENTREZ_GENE);
		// Symbols read from the file are discarded first, so only the array-to-Entrez conversion
		// supplies them. Loaders that skip this call keep whatever symbols came with the file.
		malaria.clearSymbols();
		malaria.obtainSymbols(conv133);					
		if (translateIntoGenes) {
			// Rows that share a symbol are averaged into one profile. When translateIntoGenes is
			// false, the matrix stays at probe level and only carries the symbols.
			MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.PROFILE_AVERAGE);				
			// collapseBySymbol returns a new matrix, so the local reference has to be replaced.
			malaria = collapsor.collapseBySymbol(malaria);
		}
		return malaria;
	}

	/**
	 * Load the HIES dataset
	 */
	public static ExtendedDataMatrix loadHIESMatrix(boolean translateIntoGenes) throws IOException {
		ExtendedDataMatrix hies = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION,"HIES");
		loadDataSimple(getRoot() + "expression/hsa/HIES/GSE8507.txt.gz",hies, false,ZERO_ESTIMATION, false,
				OutputUtilities.CompressionType.GZIP);
		MatrixDataNormalizer mdn = new MatrixDataNormalizer(hies);
		mdn.setFloorCeiling(30f, 30000f);
		logTransform(hies);
		// This dataset uses the HG-U133 Plus 2 conversion. Using the v2 map here would fail to
		// match many of its probes.
		Map<String,String> conv133 = StandardIdentifierConversions.getConversion(TaxonomyUniverse.getHuman(), AFFYMETRIX_HG_U133_PLUS_2, ENTREZ_GENE);
		hies.obtainSymbols(conv133);					
		if (translateIntoGenes) {
			MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.PROFILE_AVERAGE);				
			hies = collapsor.collapseBySymbol(hies);
		}
		return hies;
	}
	
	
	/**
	 * Load the plasma lipid dataset
	 */
	public static ExtendedDataMatrix loadPlasmaLipidMatrix(boolean translateIntoGenes) throws IOException {
		ExtendedDataMatrix plasma = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION,"PlasmaLipids");
		loadDataSimple(getRoot() + "expression/hsa/PlasmaLipids/GSE3059.txt.gz",plasma, false,ZERO_ESTIMATION, false,
				OutputUtilities.CompressionType.GZIP);
		MatrixDataNormalizer mdn = new MatrixDataNormalizer(plasma);
		mdn.setFloorCeiling(30f, 30000f);
		logTransform(plasma);
		Map<String,String> conv133 = StandardIdentifierConversions.getConversion(TaxonomyUniverse.getHuman(), AFFYMETRIX_HG_U133_PLUS_2, ENTREZ_GENE);
		plasma.obtainSymbols(conv133);					
		if (translateIntoGenes) {
			MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.PROFILE_AVERAGE);				
			plasma = collapsor.collapseBySymbol(plasma);
		}
		return plasma;
	}
	
	/**
	 * Load the peripheral blood cells dataset
	 */
	public static ExtendedDataMatrix loadPeripheralBloodCells(boolean translateIntoGenes) throws IOException {
		ExtendedDataMatrix pbc = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION,"Peripheral blood cells");
		loadDataSimple(getRoot() + "expression/hsa/Peripheral_Blood_Cells/GSE10325.txt.gz",pbc, false,ZERO_ESTIMATION, false,
				OutputUtilities.CompressionType.GZIP);
		MatrixDataNormalizer mdn = new MatrixDataNormalizer(pbc);
		mdn.setFloorCeiling(30f, 30000f);
		logTransform(pbc);
		Map<String,String> conv133 = StandardIdentifierConversions.getConversion(TaxonomyUniverse.getHuman(), AFFYMETRIX_HG_U133_V2, ENTREZ_GENE);
		pbc.obtainSymbols(conv133);					
		if (translateIntoGenes) {
			MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.PROFILE_AVERAGE);				
			pbc = collapsor.collapseBySymbol(pbc);
		}
		return pbc;
	}
	
	
	/**
	 * Load the MIND dataset
	 */
	public static ExtendedDataMatrix loadMINDMatrix(boolean translateIntoGenes) throws IOException {
		ExtendedDataMatrix mind = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION,"MIND");
		loadDataSimple(getRoot() + "expression/hsa/MIND/GSE10041.txt.gz",mind, false,ZERO_ESTIMATION, false,
				OutputUtilities.CompressionType.GZIP);
		MatrixDataNormalizer mdn = new MatrixDataNormalizer(mind);
		mdn.setFloorCeiling(30f, 30000f);
		logTransform(mind);
		Map<String,String> conv133 = StandardIdentifierConversions.getConversion(TaxonomyUniverse.getHuman(), AFFYMETRIX_HG_U133_PLUS_2, ENTREZ_GENE);
		mind.obtainSymbols(conv133);					
		if (translateIntoGenes) {
			MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.PROFILE_AVERAGE);				
			mind = collapsor.collapseBySymbol(mind);
		}
		return mind;
	}

	/**
	 * Load the ALI dataset
	 */
	public static ExtendedDataMatrix loadALIMatrix(boolean translateIntoGenes) throws IOException {
		ExtendedDataMatrix ali = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION,"ALI");
		loadDataSimple(getRoot() + "expression/hsa/ALI/GSE10474.txt.gz",ali, false,ZERO_ESTIMATION, false,
				OutputUtilities.CompressionType.GZIP);
		// The floor works out to exactly 1.0 and the ceiling to log2(30000), about 14.87. In raw
		// terms these bounds are 2 and 30000, so this floor sits lower than the raw floor of 30
		// that the other loaders use.
		MatrixDataNormalizer mdn = new MatrixDataNormalizer(ali);
		// bounds given on a log2 scale; no log transform is applied to this dataset
		mdn.setFloorCeiling((float) (Math.log(2) / Math.log(2)), (float) (Math.log(30000) / Math.log(2)));
		Map<String,String> conv133 = StandardIdentifierConversions.getConversion(TaxonomyUniverse.getHuman(), AFFYMETRIX_HG_U133_V2, ENTREZ_GENE);
		ali.obtainSymbols(conv133);					
		if (translateIntoGenes) {
			MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.PROFILE_AVERAGE);				
			ali = collapsor.collapseBySymbol(ali);
		}
		return ali;
	}
	
	
	/**
	 * Load Borovecki expression matrix
	 */
	public static ExtendedDataMatrix loadBoroveckiMatrix(boolean translateIntoGenes) throws IOException {
		ExtendedDataMatrix boroveki = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION,"Boroveki05");
		// This file is read without the GZIP option, unlike most loaders here. It is still clamped
		// to 30 to 30000 before the log is taken.
		loadDataSimple(getRoot()  + "expression/hsa/HD/Krainc_HG-U133.soft",boroveki, true,ZERO_ESTIMATION);
		MatrixDataNormalizer mdn = new MatrixDataNormalizer(boroveki);
		mdn.setFloorCeiling(30f, 30000f);
		logTransform(boroveki);		
		Map<String,String> conv133 = StandardIdentifierConversions.getConversion(TaxonomyUniverse.getHuman(), AFFYMETRIX_HG_U133_V2, ENTREZ_GENE);
		boroveki.obtainSymbols(conv133);					
		if (translateIntoGenes) {
			MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.PROFILE_AVERAGE);				
			boroveki = collapsor.collapseBySymbol(boroveki);
		}
		return boroveki;
	}
	/**
	 * Load the HCV dataset
	 */
	public static ExtendedDataMatrix loadHCVMatrix(boolean translateIntoGenes) throws IOException {
		ExtendedDataMatrix hcv = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION,"HCV");
		loadDataSimple(getRoot()  + "expression/hsa/HCV/GSE7123.txt.gz",hcv, false,ZERO_ESTIMATION, false,
				OutputUtilities.CompressionType.GZIP);
		MatrixDataNormalizer mdn = new MatrixDataNormalizer(hcv);
		mdn.setFloorCeiling(30f, 30000f);
		logTransform(hcv);		
		Map<String,String> conv133 = StandardIdentifierConversions.getConversion(TaxonomyUniverse.getHuman(), AFFYMETRIX_HG_U133_V2, ENTREZ_GENE);
		hcv.obtainSymbols(conv133);					
		if (translateIntoGenes) {
			MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.PROFILE_AVERAGE);				
			hcv = collapsor.collapseBySymbol(hcv);
		}
		return hcv;
	}

	
	/**
	 * Load Palmer cell types matrix
	 * @param domain gene database used to map probe symbols to gene identifiers
	 */
	public static ExtendedDataMatrix loadPalmerMatrix(GeneDB domain) throws IOException {
		ExtendedDataMatrix palmer = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION,"Palmer cell types");
		loadDataSimple(getRoot()  + "expression/hsa/Blood_Subtypes/Palmer06.txt.gz",palmer, true,ZERO_ESTIMATION, false,
				OutputUtilities.CompressionType.GZIP);
		MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.PROFILE_AVERAGE);				
		// The collapse returns a new matrix rather than changing the old one, so the reference
		// must be reassigned. Otherwise the later steps would work on the probe-level rows.
		palmer = collapsor.collapseBySymbol(palmer);
		palmer.clearSymbols();
		// The first collapse leaves one row per file symbol, and each row's probe id is used as
		// the lookup key into domain. Rows with no entry in domain keep no symbol, because the
		// symbols were cleared just before this loop.
		for (int k=0;k<palmer.sizeProbes();k++) {
			String symb = palmer.getProbeId(k);
			GeneDBEntry vue = domain.getEntry(symb);
			if (vue!=null) {
				palmer.setSymbol(k, vue.getIdentifier());
			}
		}		
		// This second collapse merges rows whose symbols now map to the same GeneDB identifier.
		// For example, two aliases that resolve to one entry end up as a single averaged row.
		palmer = collapsor.collapseBySymbol(palmer);
		return palmer;
	}
	
	/**
	 * Load the trauma dataset
	 */
	public static ExtendedDataMatrix loadTraumaMatrix(boolean translateIntoGenes) throws IOException {
		ExtendedDataMatrix trauma = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION,"Trauma");
		loadDataSimple(getRoot()  + "expression/hsa/Trauma/GSE2328.txt.gz",trauma, false,ZERO_ESTIMATION, false,
				OutputUtilities.CompressionType.GZIP);
		MatrixDataNormalizer mdn = new MatrixDataNormalizer(trauma);
		mdn.setFloorCeiling(30f, 30000f);
		logTransform(trauma);		
		Map<String,String> conv133 = StandardIdentifierConversions.getConversion(TaxonomyUniverse.getHuman(), AFFYMETRIX_HG_U133_V2, ENTREZ_GENE);
		trauma.obtainSymbols(conv133);					
		if (translateIntoGenes) {
			MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.PROFILE_AVERAGE);				
			trauma = collapsor.collapseBySymbol(trauma);
		}
		return trauma;
	}
	/**
	 * Load the immune cell subtype dataset
	 */
	public static ExtendedDataMatrix loadImmuneMatrix(boolean translateIntoGenes) throws IOException {
		ExtendedDataMatrix immune = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION,"ImmuneSubtypes");
		// This file is already collapsed, no missing values are estimated, and no symbol
		// conversion is applied. The result is only clamped and log transformed.
		loadDataSimple(getRoot() + "expression/hsa/Immune_Cell_Types/GSE3982_family.soft.gz_collapsed.txt",immune, true,NO_ESTIMATION);
		MatrixDataNormalizer mdn = new MatrixDataNormalizer(immune);
		mdn.setFloorCeiling(30f, 30000f);
		logTransform(immune);		
		return immune;
	}
	/**
	 * Load the endotoxin data
	 */
	public static ExtendedDataMatrix loadEndotoxinExpression(boolean translateIntoGenes) throws IOException {
		ExtendedDataMatrix endo = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION,"Endotoxin exposure");
		// Missing values are filled from each gene's average rather than with zero. This keeps
		// them nearer the row's level before the 30 floor is applied.
		loadDataSimple(getRoot() + "expression/hsa/Endotoxin/GDS1574.txt.gz",endo, true,GENE_AVERAGE, false,
				OutputUtilities.CompressionType.GZIP);
		MatrixDataNormalizer mdn = new MatrixDataNormalizer(endo);
		mdn.setFloorCeiling(30f, 30000f);
		logTransform(endo);		
		Map<String,String> conv133 = StandardIdentifierConversions.getConversion(TaxonomyUniverse.getHuman(), AFFYMETRIX_HG_U133_V2, ENTREZ_GENE);
		endo.obtainSymbols(conv133);					
		if (translateIntoGenes) {
			MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.PROFILE_AVERAGE);				
			endo = collapsor.collapseBySymbol(endo);
		}
		return endo;
	}	
	
	/**
	 * Load the hyperlipidemia data
	 */
	public static ExtendedDataMatrix loadHyperlipidemiaMatrix(boolean translateIntoGenes) throws IOException {
		ExtendedDataMatrix hyper = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION,"Hyperlipidemia");
		loadDataSimple(getRoot() + "expression/hsa/Hyperlipidemia/GDS946.txt.gz",hyper, true,ZERO_ESTIMATION, false,
				OutputUtilities.CompressionType.GZIP);
		MatrixDataNormalizer mdn = new MatrixDataNormalizer(hyper);
		mdn.setFloorCeiling(30f, 30000f);
		logTransform(hyper);		
		Map<String,String> conv133 = StandardIdentifierConversions.getConversion(TaxonomyUniverse.getHuman(), AFFYMETRIX_HG_U133_V2, ENTREZ_GENE);
		// Symbols from the file are cleared, so only the U133 v2 conversion assigns them.
		hyper.clearSymbols();
		hyper.obtainSymbols(conv133);					
		if (translateIntoGenes) {
			MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.PROFILE_AVERAGE);				
			hyper = collapsor.collapseBySymbol(hyper);
		}
		// Titles are made unique after any collapse, so the returned matrix never has two
		// conditions with the same title.
		hyper.makeConditionTitlesUnique();
		return hyper;
	}
	
	
	

	/**
	 * Load the diabetes dataset (GSE9006)
	 */
	public static ExtendedDataMatrix loadDiabetesMatrix(boolean translateIntoGenes) throws IOException {
		ExtendedDataMatrix diabetes= new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION,"Diabetes");
		loadDataSimple(getRoot() + "expression/hsa/Diabetes/GSE9006.txt.gz",diabetes, false,GENE_AVERAGE, false,
				OutputUtilities.CompressionType.GZIP);
		MatrixDataNormalizer mdn = new MatrixDataNormalizer(diabetes);
		mdn.setFloorCeiling(30f, 30000f);
		logTransform(diabetes);		
		Map<String,String> conv133 = StandardIdentifierConversions.getConversion(TaxonomyUniverse.getHuman(), AFFYMETRIX_HG_U133_V2, ENTREZ_GENE);		
		diabetes.obtainSymbols(conv133);					
		if (translateIntoGenes) {
			MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.PROFILE_AVERAGE);				
			diabetes = collapsor.collapseBySymbol(diabetes);
		}
		return diabetes;
	}
	
	/**
	 * Load the acute infection dataset (GSE6269)
	 */
	public static ExtendedDataMatrix loadAcuteMatrix(boolean translateIntoGenes) throws IOException {
		ExtendedDataMatrix acute = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION,"AcuteInfection");
		loadDataSimple(getRoot() + "expression/hsa/AcuteInfection/GSE6269.txt.gz",acute, false,ZERO_ESTIMATION, false,
				OutputUtilities.CompressionType.GZIP);
		MatrixDataNormalizer mdn = new MatrixDataNormalizer(acute);
		mdn.setFloorCeiling(30f, 30000f);
		logTransform(acute);		
		Map<String,String> conv133 = StandardIdentifierConversions.getConversion(TaxonomyUniverse.getHuman(), AFFYMETRIX_HG_U133_V2, ENTREZ_GENE);		
		// Symbols from the file are dropped, so the conversion map alone decides each probe's
		// symbol.
		acute.clearSymbols();	
		acute.obtainSymbols(conv133);					
		if (translateIntoGenes) {
			MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.PROFILE_AVERAGE);				
			acute = collapsor.collapseBySymbol(acute);
		}
		// Condition titles are de-duplicated as the last step, after the matrix may have been
		// replaced by the collapsed one.
		acute.makeConditionTitlesUnique();
		return acute;
	}
	
	
	/**
	 * Load the Crohn's disease dataset (GDS1615)
	 */
	public static ExtendedDataMatrix loadCrohnMatrix(boolean translateIntoGenes) throws IOException {
		ExtendedDataMatrix crohn = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION,"Crohn");
		// This SOFT file is read directly without the GZIP option. Missing values are filled from
		// the gene average before clamping.
		loadDataSimple(getRoot() + "expression/hsa/Crohn_Disease/GDS1615.soft/GDS1615.soft",crohn, true,GENE_AVERAGE);
		MatrixDataNormalizer mdn = new MatrixDataNormalizer(crohn);
		mdn.setFloorCeiling(30f, 30000f);
		logTransform(crohn);		
		Map<String,String> conv133 = StandardIdentifierConversions.getConversion(TaxonomyUniverse.getHuman(), AFFYMETRIX_HG_U133_V2, ENTREZ_GENE);		
		crohn.obtainSymbols(conv133);					
		if (translateIntoGenes) {
			MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.PROFILE_AVERAGE);				
			crohn = collapsor.collapseBySymbol(crohn);
		}
		return crohn;
	}
	

}
