/*
 * Builds an interactive view of human mRNA gene groups. operate loads two expression matrices, an
 * interaction map and several module sets, some of them translated from mouse identifiers, and
 * hands them to a SubsetAnalyzer whose viewer it then starts. translateMouseSets separately
 * converts mouse stem-cell gene sets to human gene identifiers and writes them to a binary file.
 * main runs translateMouseSets first and then operate; loadEnsembl is a helper that operate does
 * not call. Modules add their nodes to the shared InteractionMap im as they are built.
 */
package scripts.mirna;

import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.MatrixDataAnalyzer;
import edu.mitetix.compbio.expression.algo.MissingValueEstimator;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.genedb.NCBIGeneDB;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.pathway.AnnotationDBManager;
import edu.mitetix.compbio.pathway.AnnotationSet;
import edu.mitetix.compbio.pathway.SimpleAnnotationDB;
import edu.mitetix.compbio.pathway.SimpleAnnotationSet;
import edu.mitetix.compbio.species.PreloadIDTranslator;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import scripts.ScriptBase;

/**
 * Loads mRNA expression data and several mRNA gene sets and shows them in the subset viewer.
 */
public class ViewMRNAGroups extends ScriptBase {
	public void operate() throws IOException {
		Species species=TaxonomyUniverse.getHuman();
		
		NCBIGeneDB domain=loadHSADomain(species);
		
		ExtendedDataMatrix mRNA=new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple(getRoot()+"expression/hsa/miRNA/novel_mRNA_collapsed.txt",mRNA,true,MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);

		ExtendedDataMatrix mRNALarge=new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION,"Large reduced");
		loadDataSimple(getRoot()+"expression/hsa/StemCellMatrix/largeReduced.all.raw.txt",mRNALarge,true,MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);

		String[][] chars=OutputUtilities.readStringTable(getRoot()+"expression/hsa/StemCellMatrix/largeReduced.all.characterstrics.txt",false);		
		
		// There is one slot per condition of the large matrix; a condition that no table row names
		// stays null in all three arrays.
		String[] code1=new String[mRNALarge.sizeConditions()];
		String[] code2=new String[mRNALarge.sizeConditions()];
		String[] combinedCode=new String[mRNALarge.sizeConditions()];		
		
		// Each row names a condition in column 1 and its two codes in columns 3 and 5; codes x and
		// y give the combined code "x|y".
		for (int k=0;k<chars.length;k++) {
			int ind=mRNALarge.getConditionIndex(chars[k][1]);
			
			code1[ind]=chars[k][3];
			code2[ind]=chars[k][5];			
			
			combinedCode[ind]=chars[k][3]+"|"+chars[k][5];
		}
		
		mRNALarge.addConditionSeriesList("Code1",code1);
		mRNALarge.addConditionSeriesList("Code2",code2);
		mRNALarge.addConditionSeriesList("Combined code",combinedCode);		
		
		standardize(mRNA);
		
		mRNA.obtainSymbols(domain);
				
		InteractionMap im=readInteractionMap("hsaIM_050707.bin");
				
		ModuleSet smSeedClusterTargets=new ModuleSet("Seed similarity targets");
		smSeedClusterTargets.readTabDelimited(im,getRoot()+"annotation/hsa/miRNA/mRNA_sets/seedClusterTargets.txt");
		
		ModuleSet smZebrafish=new ModuleSet("Zebrafish mir-430 up-regulated");
		
		smZebrafish.readClick(getRoot()+"annotation/hsa/miRNA/mRNA_sets/Zebrafish.txt",im,null);
		
		ModuleSet smPreimplantation=new ModuleSet("Preimplantation");
		
		String[][] clTable=OutputUtilities.readStringTable(getRoot()+"expression/mmu/Preimplantation/cl.motif9.txt",false);
		
		// Now load mapping between ensembl_mm to LL human
		Map<String,String> mouseEns2humanEns=TranslationUtilities.loadMapping(getRoot()+"homology/Ensembl/Human_Mouse.homologs.ensembl.txt"," ",2,1);
		Map<String,String> humanEns2LL=TranslationUtilities.loadMapping(getRoot()+"conversion/hsa/Ens45s2Gene.txt");
		
		// Chains the two maps, so a mouse Ensembl id goes first to a human Ensembl id and then to
		// a human gene id.
		PreloadIDTranslator mouseEns2HumanLL=new PreloadIDTranslator(TranslationUtilities.buildPipe(mouseEns2humanEns,humanEns2LL));
		
		Set<String> all=new HashSet<String>();
		Set<String> cwm=new HashSet<String>();		
		
		// Column 0 holds the mouse id and column 3 marks the CWM subset with "1". Rows whose id
		// does not translate are dropped from both sets, so cwm is always contained in all.
		for (int k=0;k<clTable.length;k++) {
			String humanLL=mouseEns2HumanLL.translate(clTable[k][0]);

			if (humanLL!=null) {
				all.add(humanLL);
				
				if (clTable[k][3].equals("1"))
					cwm.add(humanLL);
			}
		}
		
		
		smPreimplantation.addModule(new Module("All",im,im.getOrAddInteractors(all)));
		smPreimplantation.addModule(new Module("CWM",im,im.getOrAddInteractors(cwm)));
		
		// Runs after the preimplantation modules have added their interactors to im; modules built
		// later, such as Allegro and Boyer, add their nodes after this call.
		im.obtainSymbols(domain);
				
		// Merges the zebrafish and preimplantation modules into the seed-cluster set, passing a
		// separate prefix for each source.
		smSeedClusterTargets.join(smZebrafish,"ZebraFish:");
		smSeedClusterTargets.join(smPreimplantation,"Preimp:");
		
		// The analyzer background is every mRNA probe id plus every node identifier in im at this
		// point.
		Set<String> bgSet=CollectionUtil.getUnion(mRNA.getProbeIdsSet(),im.getIdentifiers()); 
		AnnotationDBManager paths=initHumanAnnotations(domain);		
		
		mRNA.setName("Our data");

		// The analyzer starts with no module sets; the three groups are added one by one below.
		SubsetAnalyzer applic=new SubsetAnalyzer(new ModuleSet[0],im,mRNA,species,domain,paths,null,null,bgSet);
		
		applic.addModuleSet(smSeedClusterTargets,null);
		
		ModuleSet smAllegro=new ModuleSet("Allegro");
		// This path is relative to the working directory, not to getRoot().
		smAllegro.readClick("../Allegro/StemCells/targets_clusters_3utrs_l8.llid.txt",im);
		
		applic.addModuleSet(smAllegro,null);
		
		ModuleSet smBoyer=new ModuleSet("Boyer");

		smBoyer.addModule(new Module("Boyer activated",im,im.getOrAddInteractors(OutputUtilities.readIds(getRoot()+"genesets/hsa/BoyerActivated.txt"))));
		smBoyer.addModule(new Module("Boyer inactivated",im,im.getOrAddInteractors(OutputUtilities.readIds(getRoot()+"genesets/hsa/BoyerESInactiveHomeodomains.txt"))));
		
		AbstractList<String> esInactive=new ArrayList<String>();
		
		MatrixDataAnalyzer mda=new MatrixDataAnalyzer(mRNALarge);
		
		// esAv is indexed like the matrix probes, since entry k is paired with getProbeId(k)
		// below.
		float[] esAv=mda.getAverageColumn("1");
		
		// A probe whose average is below 200 counts as ES inactive: 150 is kept and 250 is not.
		// The threshold applies to raw values because mRNALarge is standardized only afterwards.
		for (int k=0;k<esAv.length;k++) {
			if (esAv[k]<200)
				esInactive.add(mRNALarge.getProbeId(k));
		}
		
		smBoyer.addModule(new Module("ES inactive",im,im.getOrAddInteractors(esInactive)));
				
		applic.addModuleSet(smBoyer,null);
		
		// Standardizing must follow the ES inactive cut; otherwise the threshold of 200 would be
		// compared against rescaled values.
		standardize(mRNALarge);

		applic.addMatrixData(mRNALarge);
		applic.startViewer();
	}
	
	/**
	 * Reads the module file into a throwaway map so its identifiers are not added to im, then
	 * rebuilds each module with the same title on im from its translated node identifiers.
	 */
	public ModuleSet loadEnsembl(String name,String filename,InteractionMap im) throws IOException {
		InteractionMap dummyIM=new InteractionMap("-");
		
		ModuleSet ensSM=new ModuleSet(filename);		
		ensSM.readClick(filename,dummyIM);
		
		Map<String,String> conv=null;
		
		ModuleSet sm=new ModuleSet(name);
		
		for (Module ensIS : ensSM.getModules()) {
			Module is=new Module(
					ensIS.getTitle(),
					im,
					im.getOrAddInteractors(TranslationUtilities.translate(ensIS.getNodeIdentifiers(),conv))
			); 				
			
			sm.addModule(is);
		}
		
		return sm;
	}
	
	/**
	 * Turns each mouse gene set into a human gene set by chaining three mappings, then writes the
	 * result as a binary annotation database.
	 */
	public void translateMouseSets() throws IOException {
		SimpleAnnotationDB mouseDB=SimpleAnnotationDB.loadFromBooleanMatrix("Stem Cell mouse gene sets",getRoot()+"genesets/mmu/GenomicaStemCellSets.txt",OutputUtilities.CompressionType.UNCOMPRESSED);
		
		Map<String,String> mouse2human=TranslationUtilities.loadMapping(getRoot()+"expression/hsa/StemCellRelated/mouse/Ens47_mouse_2_human.txt","\t",3,2);
		Map<String,String> human2gene=TranslationUtilities.loadMapping(getRoot()+"expression/hsa/StemCellRelated/mouse/Ens47_2_EntrezGene.txt","\t",1,2);
		Map<String,String> mouseLL2Ens=TranslationUtilities.loadMapping(getRoot()+"conversion/mmu/Ensembl_v45/Mm.LLid-Ensid.v45.txt"," ",1,2);
		
		SimpleAnnotationDB humanDB=new SimpleAnnotationDB("Stem Cell mouse gene sets");
		
		for (AnnotationSet as : mouseDB.getAnnotationSets()) {
			Set<String> humanGeneIds=new HashSet<String>();
			
			// Each gene goes from mouse gene id to mouse Ensembl, then to human Ensembl, then to
			// human gene id. A gap at any step drops the gene, and mouse genes that reach the same
			// human id merge in the set.
			for (String mouseGeneId : as.getGenes()) {
				String mouseEns=mouseLL2Ens.get(mouseGeneId);

				if (mouseEns==null)
					continue;
				
				String humanEns=mouse2human.get(mouseEns);
				
				if (humanEns==null)
					continue;
								
				String humanLL=human2gene.get(humanEns);
				
				if (humanLL==null)
					continue;
				
				humanGeneIds.add(humanLL);
			}
			
			// Each mouse set yields one human set with the same accession and title, even when no
			// gene translates and the set is empty.
			humanDB.addAnnotationSet(new SimpleAnnotationSet(as.getAccession(),as.getTitle(),humanGeneIds));
		}
		
		humanDB.writeBinary(getRoot()+"genesets/hsa/GenomicaStemCellSetsFromMouse.bin");
	}

	public final static void main(String[] args) throws IOException {
		ViewMRNAGroups script=new ViewMRNAGroups();
		
		// The binary gene-set file is written before the viewer starts.
		script.translateMouseSets();
		
		script.operate();
	}
}
