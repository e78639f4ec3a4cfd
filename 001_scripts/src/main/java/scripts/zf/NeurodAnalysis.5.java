package scripts.zf;

import edu.mitetix.compbio.algorithm.SimilaityClustering;
import edu.mitetix.compbio.chipseq.GeneDivisions;
import edu.mitetix.compbio.chipseq.PeakCollection;
import edu.mitetix.compbio.chipseq.PeakCollection.PeakOverlapType;
import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.ds.MatrixData;
import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.expression.algo.MatrixCollapsor;
import edu.mitetix.compbio.expression.algo.MatrixDataMerger;
import edu.mitetix.compbio.expression.algo.MissingValueEstimator;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.genedb.DefaultDomainLoader;
import edu.mitetix.compbio.genedb.GeneDB;
import edu.mitetix.compbio.genedb.GeneDBEntry;
import edu.mitetix.compbio.genedb.NCBIGeneDB;
import edu.mitetix.compbio.geneorder.GenePositionInfo;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.view.SimilarityMatrixDataViewer;
import edu.mitetix.compbio.mirna.MirFamiliesDB;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import scripts.ScriptBase;

public class NeurodAnalysis extends ScriptBase 
{
	
	String[] motifNames = {"E-Box","E-Box.CREB.","CREBMouse", "CREBZF", "CREBAny", "GABPA", "Sp1"};
	
	
	public void computeOverlapMatrix(Map<String,PeakCollection> peakSets) throws IOException 
	{
		double peakOverlapParam = 0.5;

		ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		// This list fixes the index of each name. The similarity matrix, the condition titles and
		// the row order all come from it, so rows and columns line up.
		AbstractList<String> tfNames = new ArrayList<String>(peakSets.keySet());
		SimilarityMatrix<String> simMat = new SimilarityMatrix<String>(tfNames);
		String[] tfArr = new String[tfNames.size()];
		tfNames.toArray(tfArr);
		expData.setConditionTitles(tfArr);
		

		for (int i=0;i<tfNames.size();i++)
		{
			PeakCollection col1 = peakSets.get(tfNames.get(i));
			float[] prof = new float[tfNames.size()];
			for (int j=0;j<tfNames.size();j++)
			{
				PeakCollection col2 = peakSets.get(tfNames.get(j));
				double[] overlaps;
				
				overlaps = col1.computeOverlap(col2, peakOverlapParam, PeakOverlapType.REGION_OVERLAP);
				// The profile row keeps only the second overlap value and includes the self pair,
				// unlike the similarity matrix.
				prof[j] = (float)overlaps[1];

				// self pairs and names contained in one another get no similarity
				if (i==j || (tfNames.get(i).indexOf(tfNames.get(j)) > -1 || tfNames.get(j).indexOf(tfNames.get(i)) > -1))
				{
					simMat.setSimilarity(i, j, Float.NaN);
				} else {
					// Averages the second and third values returned by computeOverlap. For
					// example, 0.4 and 0.6 give 0.5.
					simMat.setSimilarity(i, j, (float)(overlaps[1]+overlaps[2])/2);
				}
			}
			expData.addRow(tfNames.get(i), tfNames.get(i), prof);
		}
		
		simMat.writeTabDelimited("zf/mousePeakOverlaps.txt");


		SimilaityClustering simClust = new SimilaityClustering(0);
		int[] rowOrder = simClust.cluster(simMat);

		SimilarityMatrixDataViewer<String> smdv = new SimilarityMatrixDataViewer<String>(null, null);
		smdv.adjustToMatrix("-", simMat, rowOrder, null, null);
		smdv.setVisible(true);
		
		
		InteractionMap im = new InteractionMap("-");
		ModuleSet sm = new ModuleSet("-");
		sm.addModule(new Module("TFs", im, im.getOrAddInteractors(tfNames)));
		
		Species mouse = TaxonomyUniverse.getMouse();
		NCBIGeneDB domain = (NCBIGeneDB)new DefaultDomainLoader(getRoot()).loadDefault(mouse);
		// The background holds only the identifiers added for the TF module, so the analysis runs
		// against the TF names themselves.
		Set<String> bgSet = im.getIdentifiers();
		
		SubsetAnalyzer applic = new SubsetAnalyzer(new ModuleSet[]{sm}, im, 
				expData, mouse, domain, null, null, null, bgSet);
		
		
		applic.startViewer();
	}
	
	
	
	public void computeOverlapOfCoreTargets(Set<String> tfNames) throws IOException 
	{
		// Matrix indices follow this list's order, and the targets map below is looked up by the
		// same names.
		AbstractList<String> nameList = new ArrayList<String>(tfNames);
		SimilarityMatrix<String> simMat = new SimilarityMatrix<String>(nameList);

		Map<String,String> mmEnst2Ensg =
			TranslationUtilities.loadMapping(getRoot()+"conversion/mmu/mm9.ens60.enst2ensg.txt","\t", 1, 2);
		
		Map<String,Set<String>> targets = new HashMap<String, Set<String>>();
		
		for (String tfName : tfNames)
		{
			targets.put(tfName, TranslationUtilities.translate(
					OutputUtilities.readIds("W:\\researcher\\zf\\datasets\\reports\\"+tfName+".core.txt"), mmEnst2Ensg));
		}

		for (int i = 0;i < tfNames.size();i++)
		{
			Set<String> targets1 = targets.get(nameList.get(i));
			for (int j = 0;j < tfNames.size();j++)
			{
				Set<String> targets2 = targets.get(nameList.get(j));
				// Dice coefficient of the two target sets, 2*|A∩B|/(|A|+|B|). For example, 10 and
				// 30 targets sharing 5 give 2*5/40 = 0.25. The diagonal is 1 for a non-empty set;
				// if both sets are empty the result is 0/0, which is NaN.
				double overlap = 2*((double)CollectionUtil.sizeOverlap(targets1,targets2))/
						(double)(targets1.size()+targets2.size());
				simMat.setSimilarity(i, j, (float)overlap);
			}			
		}
		
		
		simMat.writeTabDelimited("zf/mouseCoreTargetsOverlaps.txt");

		
		SimilaityClustering simClust = new SimilaityClustering(0);
		int[] rowOrder = simClust.cluster(simMat);

		SimilarityMatrixDataViewer<String> smdv = new SimilarityMatrixDataViewer<String>(null, null);
		smdv.adjustToMatrix("-", simMat, rowOrder, null, null);
		smdv.setVisible(true);
		
		
		System.out.println("Showed matrix");
	}
	
	
	public void compareMousePeaks() throws IOException 
	{
		boolean weighted = true;
		
		Species mouse = TaxonomyUniverse.getMouse();
		Map<String,PeakCollection> otherTFs = new TreeMap<String,PeakCollection>();;
		
		otherTFs = initPeakCollections();
		PeakCollection consVertebrate = PeakCollection.readConservedSegments(getRoot()+"annotation/mmu/mm9.cons.vertebrate.txt.gz", 0);
		
		LocatedGeneDb mouseGenes =  
			LocatedGeneDb.readBinary(getRoot()+"annotation/mmu/mm9.ens59.proteinCoding.bin");

		LocatedGeneDb cpg =
			LocatedGeneDb.generateDbFromCoords(mouse,getRoot()+"annotation/mmu/mm9.cpg.txt");
		
		PeakCollection mbs = PeakCollection.readMACS(
				"W:\\researcher\\zf\\datasets\\mH3K4me3_peaks.txt", 10, mouseChrManip, true);
		
		System.out.println("\nAll overlaps with each other:\n");
		for (int i=0;i<motifNames.length;i++)
		{
		}		

		System.out.println("***---*** Gene model stats");
		for (String tf : otherTFs.keySet())
		{
			GeneDivisions tfDiv = new GeneDivisions();
			reportGeneStats(tf, otherTFs.get(tf), mouseGenes, tfDiv, weighted, true, false);
			// Only the gene-model divisions are written to files, one prefix per TF.
			tfDiv.writeIds("W:\\researcher\\zf\\datasets\\reports\\"+tf);
		}
		
		System.out.println("***---*** CpG island stats");
		for (String tf : otherTFs.keySet())
		{
			GeneDivisions tfDiv = new GeneDivisions();
			reportGeneStats(tf, otherTFs.get(tf), cpg, tfDiv, weighted, false, false);
		}
		
		System.out.println("***---*** Conserved in vertebrates");
		for (String tf : otherTFs.keySet())
		{
			reportOverlap(tf,"Conserved in vertebrate",
					otherTFs.get(tf),consVertebrate,PeakOverlapType.SUMMIT_IN_REGION);
		}		
		
		
	}
	
	
	public void compareZFPeaks() throws IOException 
	{
		boolean weighted = true;
		
		PeakCollection NeurodHQ = PeakCollection.readMACS("W:\\researcher\\zf\\datasets\\NeurodV2\\NeurodV2_peaks.txt",10, null, true);
		
		PeakCollection H3K4me324hHQ = PeakCollection.readMACS("W:\\researcher\\zf\\datasets\\H3K4me3_24h.txt", 10, null, true);
		
		Species zf = TaxonomyUniverse.getZebrafish();
		LocatedGeneDb zfGenes =  
			LocatedGeneDb.generateDb(zf, "W:\\researcher\\zf\\annotations\\dr7.ens60_full.txt");
		
		
		GeneDivisions neurodHQDiv = new GeneDivisions();
		reportGeneStats("Neurod HQ", NeurodHQ, zfGenes, neurodHQDiv, weighted, true, false);
		// No GeneDivisions is passed here, so no ids are written for this track.
		reportGeneStats("H3K4me3 24h HQ", H3K4me324hHQ, zfGenes, weighted, true, false);
		
		neurodHQDiv.writeIds("W:\\researcher\\zf\\datasets\\reports\\drNeurodV2.HQ");

	}
	

	public void convertPancreatic6Array() throws IOException
	{
		String[][] annot6 =
			OutputUtilities.readStringTable("zf/arrays/Pan6.0.array.txt",true);
		String[][] annot6_genes =
			OutputUtilities.readStringTable("zf/arrays/RAD_Panc6_ChipDump_DoTS_rel10_20050923.txt",true);

		Map<String,String> pos62gene = new HashMap<String, String>();
		for (String[] row6genes : annot6_genes)
		{
			// Rows shorter than seven fields are skipped before columns 0 and 5 are read.
			if (row6genes.length<7) continue;
			pos62gene.put(row6genes[0], row6genes[5]);
		}	
		
		Map<String, String> reporter62gene = new HashMap<String, String>();
		for (String[] row6 : annot6)
		{
			//1.1.95.1.1.10
			String id = "1.1."+row6[1]+"."+row6[0]+"."+row6[3]+"."+row6[2];
			String gene = pos62gene.get(id);

			// An unmatched reporter is still stored, mapped to null, and a repeated reporter keeps
			// the last row's gene.
			reporter62gene.put(row6[4],gene);			
		}

		// The printed count includes every reporter stored in the map.
		System.out.println(reporter62gene.size());

		ExtendedDataMatrix expData1 = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple("zf/arrays/E-CBIL-40-processed-data-1562789888.txt", 
				expData1, false, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);

		// Symbols must be assigned before collapseBySymbol, which groups rows by symbol.
		expData1.obtainSymbols(reporter62gene);
		
		MatrixCollapsor collapsor = new MatrixCollapsor();
		expData1 = collapsor.collapseBySymbol(expData1);
		
		writeDataTextFile("zf/arrays/ngn3positive.txt", expData1, false);
	}

	
	public void convertPancreatic61Array() throws IOException
	{
		String[][] annot6 =
			OutputUtilities.readStringTable("zf/arrays/Pan6.1.array.txt",true);
		String[][] annot6_genes =
			OutputUtilities.readStringTable("zf/arrays/Panc6-1_ANNOTATION_20070124.txt",true);

		Map<String,String> pos62gene = new HashMap<String, String>();
		for (String[] row6genes : annot6_genes)
		{
			if (row6genes.length<7) continue;
			pos62gene.put(row6genes[1], row6genes[4]);
		}	
		
		Map<String, String> reporter62gene = new HashMap<String, String>();
		for (String[] row6 : annot6)
		{
			String id = row6[5];

			String gene = pos62gene.get(id);
			// Unlike the 6.0 array, reporters with no gene match are left out of the map.
			if (gene==null) continue;

			reporter62gene.put(row6[4],gene);			
		}

		System.out.println(reporter62gene.size());
		

		ExtendedDataMatrix expData1 = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		ExtendedDataMatrix expData2 = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		ExtendedDataMatrix expData3 = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		ExtendedDataMatrix expData4 = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		
		loadDataSimple("zf/arrays/13687865-Normalized_For_RAD.txt.proc", 
				expData1, false, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
		loadDataSimple("zf/arrays/13687866-Normalized_For_RAD.txt.proc", 
				expData2, false, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
		loadDataSimple("zf/arrays/13687867-Normalized_For_RAD.txt.proc", 
				expData3, false, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
		loadDataSimple("zf/arrays/13687869-Normalized_For_RAD.txt.proc", 
				expData4, false, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);		

		MatrixDataMerger mdm = new MatrixDataMerger();
		ExtendedDataMatrix merged = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		// The four arrays are merged first, so symbols are assigned and rows collapsed once, on
		// the merged matrix.
		mdm.merge(new MatrixData[]{expData1,expData2,expData3,expData4}, merged, 0f, true);
		
		merged.obtainSymbols(reporter62gene);
		
		MatrixCollapsor collapsor = new MatrixCollapsor();
		merged = collapsor.collapseBySymbol(merged);
		
		writeDataTextFile("zf/arrays/neuroD_KO.txt", merged, false);
	}
	
	
	public LocatedGene identifyHostGene(
			LocatedGeneDb geneDB, Map<String,String> refseq2gene, GeneDB domain, GenePositionInfo pos, BufferedWriter bw, Set<LocatedGene> illegalHosts) throws IOException
	{
		LocatedGene hostGene = null;
		
		// Returns null without listing candidates when the chromosome has no genes in geneDB.
		if (!geneDB.getChrNames().contains(pos.getChromosome()))
		{
			bw.write("\tNo genes on chr\t");
			return hostGene;
		}
		
		String genes = "";
		String refseqs = "";
		
		// A candidate is at least 200 long, on the same strand, strictly contains the position on
		// both ends, and is not in illegalHosts. Every candidate is written out, but only the
		// shortest is returned. On equal lengths the first one seen is kept.
		for (LocatedGene gene : geneDB.getGenesByChr(pos.getChromosome()))
		{
			if (gene.getPosition().getLength() < 200) continue;
			if (gene.getOrientation()!=pos.getOrientation()) continue;
			if (gene.getStart() >= pos.getStart()) continue;
			if (gene.getEnd() <= pos.getEnd()) continue;
			
			GeneDBEntry entry = null;
			
			if (illegalHosts.contains(gene)) continue;
			
			if (refseq2gene.containsKey(gene.getIdentifier()))
			{
				entry = domain.getEntry(refseq2gene.get(gene.getIdentifier()));
			}
			
			if (entry!=null)
			{
				genes+=entry.getName()+";";
			} else {
				// A candidate with no mapped gene entry is written as NULL so the two lists stay
				// aligned.
				genes+="NULL;";
			}
			refseqs+=gene.getIdentifier()+";";
			
			if (hostGene==null) { hostGene = gene; }
			else if (gene.getPosition().getLength() < hostGene.getPosition().getLength())
			{
				hostGene = gene;
			}
		}
		
		bw.write("\t"+refseqs+"\t"+genes);
		// Null when no gene on the chromosome passes the filters.
		return hostGene;
	}
	
	
	
	public void identifyMouseMiRNAPromoters() throws IOException 
	{
		throw new Error("Unresolved compilation problem: \n\tThe constructor MirPositionsDB(String, MirPositionsDB.FileFormat, null, MirFamiliesDB, boolean) is undefined\n");
	}
	
	
	public void identifyZFMiRNAPromoters() throws IOException 
	{
		Species species = TaxonomyUniverse.getZebrafish();
		
		LocatedGeneDb geneDB = LocatedGeneDb.readBinary("zf/dr7.refseq_genes.bin");
		LocatedGeneDb ensDB = LocatedGeneDb.readBinary("zf/dr7.ens60.bin");
		LocatedGeneDb rnaseqGenes =
			LocatedGeneDb.generateDb(TaxonomyUniverse.getZebrafish(),"zf/dr7.rnaseq_genes.full.txt");
		LocatedGeneDb hostDB = geneDB.getShallowCopy();

		// Non-coding Ensembl genes are dropped before either join. geneDB then gains the Ensembl
		// and RNA-seq genes, while hostDB is joined only with ensDB and is then reduced to coding
		// genes.
		ensDB.removeNonCoding(0);
		geneDB.join(ensDB);
		geneDB.join(rnaseqGenes);
		hostDB.join(ensDB);
		hostDB.removeNonCoding(0);

		Map<String,String> refseq2gene =
			TranslationUtilities.loadMapping(getRoot()+"annotation/dre/refseq2gene.txt");		


		MirFamiliesDB famDB =
			new MirFamiliesDB(getRoot()+"annotation/miRNA/mb16.miFam.dat",
					getRoot()+"annotation/miRNA/mb16.miRNA.dat");
		
		
		PeakCollection neurod = PeakCollection.readMACS("W:\\researcher\\zf\\datasets\\NeurodV2\\NeuroDV2_peaks.txt", 
				10, null, true);
		
		PeakCollection H3K4me324h = PeakCollection.readMACS("\\\\fileserver.example\\solexa_share3\\researcher\\zf\\dr7\\H3K4me3_24h.txt",
				10, null, true);
		PeakCollection H3K4me372h = PeakCollection.readMACS("\\\\fileserver.example\\solexa_share3\\researcher\\zf\\dr7\\H3K4me3_72h.txt",
				10, null, true);
		PeakCollection H3K4me3Adult = PeakCollection.readMACS("\\\\fileserver.example\\solexa_share3\\researcher\\zf\\dr7\\H3K4me3_Adult.txt",
				10, null, true);

		
		LocatedGeneDb mirPosDb =
			LocatedGeneDb.generateDb(TaxonomyUniverse.getZebrafish(),"zf/dr7.mb16.txt");
		
		
		// Keyed by identifier. If an identifier appears on more than one chromosome, the last one
		// read wins.
		Map<String,GenePositionInfo> posDBMap = new HashMap<String,GenePositionInfo>();
		for (String chr : mirPosDb.getChrNames())
		{
			for (LocatedGene gene : mirPosDb.getGenesByChr(chr))
			{
				posDBMap.put(gene.getIdentifier(), gene.getPosition());
			}			
		}
		
		
		// Each name array must be the same length as the peak array paired with it.
		identifyMiRNAPromoters(
				species, geneDB, hostDB, refseq2gene, famDB, posDBMap, 
				new String[]{"NeuroD"}, new PeakCollection[]{neurod}, 
				new String[]{"H3K4me3 24h","H3K4me3 72h","H3K4me3 Adult"},new PeakCollection[]{H3K4me324h,H3K4me372h,H3K4me3Adult});
	}





}
