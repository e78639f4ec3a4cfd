package scripts.lincs.global;

import edu.mitetix.compbio.expression.algo.CorrelationType;
import edu.mitetix.compbio.expression.algo.SimpleCorrelationAnalysis;
import edu.mitetix.compbio.geneorder.GenePositionInfo;
import edu.mitetix.compbio.math.ListCalc;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.OutputUtilities.CompressionType;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import scripts.lincs.AnalyzeDevelopmentalTFs;
import scripts.lincs.LincUtils;
import scripts.lincs.SpeciesData;
import scripts.lincs.generate.IdentifyRNASeqBasedLincRNAs;
import scripts.zf.AnalyzeChromatinMarks;

/**
 * Compile a table combining information about features of the lincRNAs based on clusters of overlapping isoforms and their neighboring coding gene. 
 * 
 * Collects relevant expression data from tab delimited files.  
 * For BED file based reports the overlap statistics between the lincRNAs and the BED files are collected from the files loaded by {@link LincRNAEnhancerAnalysis#loadBinnedBedFiles}.
 *   
 * @see #findClosestNeighbors
 * @see #writeBEDColumnHeaders
 * @see #getClusterSymbols
 */
public class PrepareCombinedLincTables {
	
	/**
	 * Largest gap in bases between the 5' ends of opposite-strand loci that still counts as
	 * divergent.
	 */
	static final int divergentThres=1000;
	
	/**
	 * Sums GTeX expression per lincRNA gene over the same-strand GTeX genes that share enough
	 * exonic bases with it, and writes one row per mapped gene.
	 */
	public void prepareGTeXTable(String lincBedFile, String gtexGtfFile, String gtexExpressionFile, String outFile) throws IOException{
		LocatedGeneDb lncDb=LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), lincBedFile, true, lincBedFile.endsWith(".gz") ? CompressionType.GZIP : CompressionType.UNCOMPRESSED,"\t");
		Map<String, Set<LocatedGene>> linc2trans=new HashMap<String, Set<LocatedGene>>();
		LocatedGeneDb gtexDb=LincUtils.parseCuffMergeGTF(gtexGtfFile, gtexGtfFile.endsWith(".gz") ? CompressionType.GZIP : CompressionType.UNCOMPRESSED, linc2trans, true);
		
		Map<String,Set<String>> lnc2gtex=new HashMap<>();
		for(String chr : lncDb.getChrNames()){
			for(LocatedGene lnc : lncDb.getGenesByChr(chr)){
				for (LocatedGene gtexGene : gtexDb.getGenesByChr(chr)){
					if(gtexGene.getOrientation()!=lnc.getOrientation()) continue;
					long overlap=gtexGene.getExonOverlap(lnc);
					// The overlap needs at least 200 exonic bases and at least half the lincRNA
					// exonic length. A 1,000-base lincRNA needs 500. A 300-base one needs 200, as
					// 150 is below the floor.
					if(overlap<200 || overlap<lnc.getExonicLength()/2) continue;
					// The key is |-field 2 of the lincRNA identifier, so transcripts sharing that
					// field are merged into one row.
					CollectionUtil.addToMultiMap(lnc.getIdentifier().split("\\|")[2],gtexGene.getIdentifier(), lnc2gtex);
				}
			}	
		}
		System.out.println("Mapped "+lnc2gtex.size()+"/"+lncDb.size()+" to GTeX genes");
		
		Map<String,String[]> expTable=new HashMap<String,String[]>();
		BufferedReader br=OutputUtilities.openInput(gtexExpressionFile, gtexExpressionFile.endsWith(".gz") ? CompressionType.GZIP : CompressionType.UNCOMPRESSED);
		br.readLine(); String line=br.readLine();
		String[] headers=br.readLine().split("\t");
		
		
		for(;line!=null;line=br.readLine()){
			String[] toks=line.split("\t");
			expTable.put(toks[0], toks);
		}
		br.close();
		
		OutputUtilities.loadTableMap(gtexExpressionFile, 1, true, "\t", gtexExpressionFile.endsWith(".gz") ? CompressionType.GZIP : CompressionType.UNCOMPRESSED);
	
		
		BufferedWriter bw=OutputUtilities.openOutput(outFile);
		bw.write("ID\tGtexCount");
		for(int k=2; k<headers.length; k++){bw.write("\t"+headers[k]);}
		bw.write("\n");
		
		for(String xloc : lnc2gtex.keySet()){
			double[] sum=new double[headers.length-2];
			for(String gtexID : lnc2gtex.get(xloc)){
				// A missing GTeX gene adds nothing to the sums but still counts in GtexCount.
				if(!expTable.containsKey(gtexID)) {System.err.println("Missing "+gtexID);continue;}
				String[] expRow=expTable.get(gtexID);
				// Expression columns from index 2 line up with header columns from index 2, and
				// each value must parse as a number.
				for(int k=2; k<headers.length; k++){
					sum[k-2]+=Double.parseDouble(expRow[k]);
				}
			}
			bw.write(xloc+"\t"+lnc2gtex.get(xloc).size());
			for(int k=0; k<sum.length; k++){bw.write("\t"+sum[k]);}
			bw.write("\n");
		}
		bw.close();
	}

	/**
	 * Load the combined table of a species, keyed by each of the IDs in its ID column.
	 * @param specName
	 * @param outHeaders
	 * @return
	 * @throws IOException
	 */
	public static Map<String,String[]> loadTableMap(String specName, List<String> outHeaders) throws IOException{
		
		Map<String,String[]> outMap=new HashMap<String,String[]>();
		String[][] table=OutputUtilities.readStringTable("/home/labs/examplelab/shared/data/combinedTables/"+specName+".combinedTable.txt", true);
		
		// getLatestTableHeader is called right after the read it belongs to, so the header matches
		// this table.
		List<String> headers=Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		// A list passed in is refilled with the column order. Null skips this.
		if(outHeaders!=null){outHeaders.clear(); outHeaders.addAll(headers);}
		
		for(String[] row : table){
			// A row is indexed under each of its $$$-separated IDs, and an ID in several rows
			// keeps the last one.
			String[] parts=row[headers.indexOf("ID")].split("\\$\\$\\$");
			for(String id : parts){
				outMap.put(id, row);
			}
		}
		return outMap;
	}
	
	/**
	 * Identify genes that are driven appreciably by the repeat content 
	 * @param repeatBiasFile
	 * @return
	 * @throws IOException
	 */
	public static Set<String> identifyRepeatDriven(String repeatBiasFile) throws IOException{
		
		String[][] repeatBiasTable=OutputUtilities.readStringTable(repeatBiasFile,true);
		Set<String> outSet=new HashSet<String>();
		Set<String> allSet=new HashSet<String>();
		
		int flagged=0;
		for(String[]row : repeatBiasTable){
			String id=row[0];
			// Transcripts are grouped into genes by |-field 2, so one flagged transcript flags its
			// gene.
			String geneid=id.split("\\|")[2];
			allSet.add(geneid);
			
			// From column 2 on, columns come in count/ratio pairs. The length is rounded up to
			// even, so a 7-column row gives counts at 2, 4 and 6.
			int rowLength=row.length; if(rowLength%2==1) rowLength++;
			float[] counts=new float[(rowLength-2)/2];
			for(int k=2; k<row.length; k+=2){
				if(k>=row.length) System.err.println("Row index out of bounds "+k+" "+row.length);
				if((k-2)/2>=counts.length) System.err.println("Counts index out of bounds "+(k-2)/2+" "+counts.length);
				counts[(k-2)/2]=Float.parseFloat(row[k]);
			}
			double max=VecCalc.getMax(counts);
			double median=VecCalc.getPercentile(50, counts);
			for(int k=2; k<row.length; k+=2){

				int ind=1+(k-2)/2;
				if(k+1<row.length && !row[k+1].equals("")){
					// A column flags the gene only when its count is above half the median and
					// above a fifth of the maximum. With counts 10, 40 and 100 both limits are 20.
					// Its ratio must also be at least 10, and the first such column is enough.
					if(counts[(k-2)/2]<=(median/2.0)) continue;
					if(counts[(k-2)/2]<=(max/5.0)) continue;
					float ratio=Float.parseFloat(row[k+1]);
					if(ratio>=10){
						outSet.add(geneid);
						flagged++;
						break;
					}
				}
			}
		}
		// flagged counts rows, while the set size counts genes.
		System.out.println("RepeatBiasFilter flagged "+flagged+"/"+repeatBiasTable.length+" transcripts "+outSet.size()+"/"+allSet.size()+" genes");
		
		return outSet;
	}
	
	/**
	 * Merges the lincRNA and coding gene DBs and saves the resulting DB. 
	 * 		Additionally saves a mapping between the transcript IDs and gene names and writes the full DB as a GTF file.
	 * 
	 * @param species - Genome assembly @see{@link TaxonomyUniverse}.
	 * @param dbFileBase - Output file name base for the database. Note that the binary database will have a .bin appended and the name mapping file will have .id2gene.txt. 
	 * @param gtfFileName - Output GTF file name.
	 * @throws IOException - Unable to read input or write output files. 
	 * @see Species 
	 * @see LincUtils
	 */
	public void buildCombinedDB(Species species, String dbFileBase, String gtfFileName) throws IOException{
		LocatedGeneDb combinedDB=new LocatedGeneDb(species);
		combinedDB.join(AnalyzeDevelopmentalTFs.loadLincs(species));
		LocatedGeneDb genes=AnalyzeDevelopmentalTFs.loadGenes(species);
		// Add the genes with an EnsCode prefix on their names 
		for(String chr : genes.getChrNames()) for(LocatedGene gene : genes.getGenesByChr(chr)){ gene.setName("EnsCode|"+(gene.getName().trim().isEmpty() ? "-" : gene.getName()));combinedDB.addGene(gene);}
		
		combinedDB.writeBinary(dbFileBase+".bin");
		
		Map<String,String> id2gene=LincUtils.buildID2Gene(combinedDB);
		OutputUtilities.writeConversionMap(id2gene, dbFileBase+".id2gene.txt");
		
		combinedDB.writeGTF(gtfFileName, id2gene);
	}	

	
		
	/**
	 * Load a table of paralogs for a given species. 
	 * 
	 * The file is expected to be <b>specName</b>.paralogs.txt with the third column holding a <b>$$$</b> delimited group of paralogous IDs
	 * @param specName
	 * @return
	 * @throws IOException
	 */
	protected static Map<String,Set<String>> loadParalogs(String specName) throws IOException{
		
		Map<String,Set<String>> paraMap=new HashMap<String,Set<String>>();
		
		String[][] rows=OutputUtilities.readStringTable(specName+".paralogs.txt", false);
		for(String[] row : rows){
			Set<String> group=new HashSet<String>();
			// Column 2 holds the $$$-joined group. Every member maps to the same set, which
			// includes itself. An ID found in two rows keeps the later group.
			for(String id : row[2].split("\\$\\$\\$")){
				group.add(id);
			}
			for(String id : group){
				paraMap.put(id, group);
			}
		}
		return paraMap;
	}
	
	/**
	 * Prepare an integrated table combining data from multiple sources in a common line by line format. 
	 * 
	 * Prepares the integrated table with data on both the coding genes and the lincRNAs. 
	 * The file names and headers for the data sources are loaded from a set of configuration files. 
	 * 
	 * The results are compiled to a single line per locus and written to the output file.
	 *     
	 * @param specName Name of the species
	 * @param outRoot Root of the output and of the developmental lincRNA list.
	 * @param codingBedFile BED file with the coding genes
	 * @param expressionSpecs Expression data specification, see {@link #loadCuffDiffSpecs}
	 * @param ratioSpecs Ratio specification table
	 * @param repeatRoot Root of the repeat reports, or NONE
	 * @param phyloRoot Root of the conservation tables, or NONE
	 * @param bedFileSpecs Table of BED tracks
	 * @param customFileSpecs Table of custom files
	 * @param ensemblReference Ensembl reference, a BED and an Ensembl file separated by comma, or NONE
	 * @param clustersFile Ortholog clusters table
	 * @param geneLevelTableFiles
	 * @throws IOException
	 */
	public void buildCombinedTable(String specName, String outRoot, String codingBedFile, String expressionSpecs, String ratioSpecs, String repeatRoot, String phyloRoot, String bedFileSpecs, String customFileSpecs, String ensemblReference, String clustersFile, AbstractList<String> geneLevelTableFiles) throws IOException{
		
		AnalyzeDevelopmentalTFs.getSpeciesByKey(specName);
		// INPUTS: lincDB - lincRNA clusters; 
		LocatedGeneDb lincDB=AnalyzeDevelopmentalTFs.loadLincs(specName);
		LocatedGeneDb codingDB=LocatedGeneDb.generateDbFromBEDFile(lincDB.getSpecies(), codingBedFile, true, CompressionType.GZIP, "\t");

		Map<String,String> enst2homologene=new HashMap<>();
		SpeciesData specData=AnalyzeDevelopmentalTFs.initDatasets(Collections.singleton(specName)).get(specName);
		Set<String> homologeneClusters=new HashSet<>();
		// Without species data, the homology maps stay empty.
		if(specData!=null){
			for(String[] row: OutputUtilities.readStringTable("ensHomologyClusters.txt", false)){
				// Columns from 3 on are gene IDs. Each transcript of a matching gene maps to the
				// cluster ID in column 0, and a later row replaces an earlier one.
				for(int k=3; k<row.length; k++){
					if(specData.getEnsg2enst().containsKey(row[k])){
						for(String enst : specData.getEnsg2enst().get(row[k])){
							enst2homologene.put(enst,row[0]);
						}
						homologeneClusters.add(row[0]);
					}
				}
			}
		}
		System.out.println("Assigned "+homologeneClusters.size()+" homologene clusters to "+enst2homologene.size());
		// We obtain gene symbols and Ensembl names from this. 
		LocatedGeneDb ensRef=new LocatedGeneDb(TaxonomyUniverse.getMouse());
		if(!ensemblReference.equals("NONE")){
			// With "bed,ensembl", positions come from the BED file and names are copied from the
			// Ensembl entry with the same identifier. Genes missing there keep their BED name.
			if(ensemblReference.split(",").length>1){
				ensRef=LocatedGeneDb.generateDbFromBEDFile(AnalyzeDevelopmentalTFs.getSpeciesByKey(specName), ensemblReference.split(",")[0]);
				LocatedGeneDb ensRefOrig=LocatedGeneDb.generateFromEnsembl(AnalyzeDevelopmentalTFs.getSpeciesByKey(specName), ensemblReference.split(",")[1]);
				for(String chr : ensRef.getChrNames()) for(LocatedGene gene : ensRef.getGenesByChr(chr)){
					LocatedGene origGene=ensRefOrig.getGeneByID(gene.getIdentifier());
					if(origGene==null) continue;
					gene.setName(origGene.getName());
				}
			} else{
				ensRef=LocatedGeneDb.generateFromEnsembl(AnalyzeDevelopmentalTFs.getSpeciesByKey(specName), ensemblReference);
			}
		}
		
		Map<String,Set<String>> paralogs=loadParalogs(specName);
		System.out.println("Paralog data for "+paralogs.size());

		
		// Synteny ortholog
		String[][] clusterTable=OutputUtilities.readStringTable(clustersFile, true);
		List<String> clusterHeaders=Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		Map<String,String[]> orthologCluster2Info=new HashMap<>();
		Map<String,String> id2OrthologCluster=new HashMap<>();
		Map<String,Set<String>> id2SyntenyClusters=new HashMap<>();
		
		int clusterIDCol=clusterHeaders.indexOf("ClusterID");
		 
		// Ortholog data is read only when the table has this species' seqSupported column.
		// Otherwise all three maps stay empty.
		if(clusterHeaders.indexOf(specName+"_seqSupported")!=-1){
			System.out.println("Looking for "+specName+"_seqSupported in "+clusterHeaders+" in "+clusterTable.length);
			for(String[] row : clusterTable){
				orthologCluster2Info.put(row[clusterIDCol],row);
				// IDs in these cells are separated by the literal "$|$". An ID in several rows
				// keeps the last sequence-based cluster but collects every synteny cluster.
				for(String id : row[clusterHeaders.indexOf(specName+"_seqSupported")].split("\\$\\|\\$")){
					id2OrthologCluster.put(id,row[clusterIDCol]);
				}
				for(String id : row[clusterHeaders.indexOf(specName+"_IDs")].split("\\$\\|\\$")){
					CollectionUtil.addToMultiMap(id, row[clusterIDCol], id2SyntenyClusters);
				}
			}
		}
		System.out.println("Loaded linc ortholog data for "+id2OrthologCluster.size()+" lincRNAs");
			
		// This writes specName.closestNeiSymbol.txt, which is read back a few lines below, so it
		// has to run before that read.
		findClosestNeighbors(specName, lincDB, codingDB);
		
		Map<String,SortedSet<String>> id2manual=new HashMap<String, SortedSet<String>>();
		LocatedGeneDb manual=AnalyzeDevelopmentalTFs.loadManual(specName);
		for(String chr : manual.getChrNames()){
			// Manual entries are matched by locus overlap on either strand.
			for(LocatedGene linc : lincDB.getGenesByChr(chr)) for(LocatedGene m : manual.getGenesByChr(chr)) if(m.getOverlap(linc.getPosition())>0){
				CollectionUtil.addToSortedMultiMap(linc.getIdentifier(), m.getIdentifier(), id2manual);
			}
		}
		
		Map<String,String[]> closestNeis=new HashMap<String,String[]>();
		Set<String> neis=new HashSet<String>();
		for(String[] row : OutputUtilities.readStringTable(specName+".closestNeiSymbol.txt", false)){
			// The copy drops the ID. Index 0 is the neighbour name, 1 the distance, 2 the promoter
			// distance, 3 the divergent flag, 4 the neighbour identifier and 5 to 8 the four
			// overlap maxima. The lookups in buildCombinedTable use these positions.
			if(row.length>4) closestNeis.put(row[0], new String[]{row[1],row[2],row[3],row[4],row[5],row[6],row[7],row[8],row[9]});
		}
		
		// INPUT: expression tables 
		AbstractList<String> cuffDiffFiles=new ArrayList<>();
		AbstractList<String> cuffDiffNames=new ArrayList<>();
		AbstractList<String[]> cuffDiffHeaders=new ArrayList<>();
		AbstractList<Set<String>> cuffDiffCensort=new ArrayList<>();
		AbstractList<String> expressionTypes=new ArrayList<>();
		String[] tissues=loadCuffDiffSpecs(expressionSpecs, cuffDiffFiles, cuffDiffNames, cuffDiffCensort, cuffDiffHeaders,expressionTypes);
		
		String[] cuffDiffFilesArr=new String[cuffDiffFiles.size()];
		cuffDiffFiles.toArray(cuffDiffFilesArr);
		// Row 0 of this array holds the file titles and row k+1 holds the column names of file k;
		// loadCuffRPKMs and the header writers depend on that one-row shift.
		String[][] cuffDiffHeadersArr=new String[cuffDiffHeaders.size()+1][];
		String[] cuffDiffNamesArr=new String[cuffDiffNames.size()];
		cuffDiffNames.toArray(cuffDiffNamesArr);
		cuffDiffHeadersArr[0]=cuffDiffNamesArr;
		for(int i=0; i<cuffDiffHeaders.size(); i++){
			cuffDiffHeadersArr[i+1]=cuffDiffHeaders.get(i);
		}
		
		Map<String,AbstractList<String[]>> auxMap=new HashMap<String, AbstractList<String[]>>();
		// INPUT: developmental lincRNA list
		String[] auxHeaders=new String[]{"Developmental"};
		// Each listed ID gets one auxiliary row {"TRUE"}, matching the single "Developmental"
		// header.
		for(String devID : OutputUtilities.readIds(outRoot+specName+".devRegDistal.txt.lincs.txt")){
			AbstractList<String[]> list=new ArrayList<String[]>();
			list.add(new String[]{"TRUE"});
			auxMap.put(devID, list);
		}
		
		// Empty tables stand in when repeatRoot is NONE, so the repeat loops below do nothing.
		String[][] repeatReportTable=new String[0][];
		String[][] repeatReportTableGenes=new String[0][];
		List<String> repeatHeaders=new ArrayList<>();
		String[][] trfReportTable=new String[0][];
		String[][] trfReportTableGenes=new String[0][];
		if(!repeatRoot.equals("NONE")){
			// INPUT: repeat tables 
			repeatReportTable=OutputUtilities.readStringTable(repeatRoot+specName+".repeatReport.lincs.txt", true);
			repeatHeaders=Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
			repeatReportTableGenes=OutputUtilities.readStringTable(repeatRoot+specName+".repeatReport.rgenes.txt", true);
			trfReportTable=OutputUtilities.readStringTable(repeatRoot+specName+".trfReport.lincs.txt", true);
			trfReportTableGenes=OutputUtilities.readStringTable(repeatRoot+specName+".trfReport.rgenes.txt", true);
		}
		
		// INPUT: ratio specification tables for an arbitrary ratio of quasi-columns 
		String[][] ratioSpecTable=OutputUtilities.readStringTable(ratioSpecs,false);
		
		// INPUT: info on which BED tracks to use
		String[][] bedFilesTable=OutputUtilities.readStringTable(bedFileSpecs,false);

		// INPUT: custom files table
		String[][] customFilesTable=OutputUtilities.readStringTable(customFileSpecs,false);
		
		// GO annotations exist only for hg19. Elsewhere the map is null, which the coding table
		// checks for.
		Map<String,Set<String>> enst2go=null; if(specName.equals("hg19")) enst2go=TranslationUtilities.loadMultiMapping("hg19.ens69.enst2go.txt", "\t", 1,3);
		
		buildCombinedTable(specName, orthologCluster2Info, id2OrthologCluster, id2SyntenyClusters, clusterHeaders, outRoot+specName+".combinedTable.txt", lincDB, codingDB, tissues, cuffDiffFilesArr, cuffDiffHeadersArr, cuffDiffCensort, expressionTypes, ratioSpecTable, bedFilesTable, customFilesTable, closestNeis, id2manual, auxHeaders, auxMap,
				phyloRoot.equals("NONE") ? new String[0][] : OutputUtilities.readStringTable(phyloRoot+".Lincs.GeneCons.txt",false), phyloRoot.equals("NONE") ? new String[0][] : OutputUtilities.readStringTable(phyloRoot+".RCoding.GeneCons.txt",false), repeatHeaders, repeatReportTable, trfReportTable, repeatReportTableGenes, trfReportTableGenes, enst2go, enst2homologene,paralogs,ensRef,homologeneClusters, geneLevelTableFiles);
	}


	/**
	 * Load the specification of the expression data files 
	 * 
	 * @param expressionSpecs File with the list of expression files to process. 
	 * 			The configuration file should have tab delimited rows in a format "filename type title selectedConditions censorshipFiles"
	 * 			<ul><li>filename - The name of the file with the data 
	 * 				<li>type - The type of data: CUFFDIFF, RSEM or CUFFLINKS_DIR. 
	 * 				<li>title - Descriptive title of the file (comma delimited tissue names for CUFFLINKS_DIR)		
	 * 				<li>selectedConditions - Comma delimited list of conditions that should be taken forward in the combined table (CUFFDIFF)
	 * 				<li>censorshipFiles - Optional comma delimited list of repeat bias files, the IDs flagged in them are censored from this particular type of expression data (CUFFDIFF)</ul>
	 * @return The cufflinks directory followed by the tissue names, or an empty array
	 * @throws IOException Couldn't read the inputted expression files
	 */
	protected String[] loadCuffDiffSpecs(String expressionSpecs, AbstractList<String> cuffDiffFiles, AbstractList<String> cuffDiffNames, AbstractList<Set<String>> cuffDiffCensors, AbstractList<String[]> cuffDiffHeaders, AbstractList<String> expressionTypes) throws IOException{
		String[] tissues=new String[0];
		for(String[] row : OutputUtilities.readStringTable(expressionSpecs, false)){
			// Rows with fewer than two columns are skipped. Only CUFFDIFF and RSEM rows add to
			// expressionTypes, each together with its file.
			if(row.length<2) continue;
			if(row[1].equals("CUFFDIFF")){
				expressionTypes.add(row[1]);
				cuffDiffFiles.add(row[0].replace("\"",""));
				cuffDiffNames.add(row[2].replace("\"",""));
				String[] myHeaders=row[3].replace("\"","").split(",");
				cuffDiffHeaders.add(myHeaders);
				if(row.length>4 && ! row[4].equals("")){
					// The gene IDs flagged in all censorship files form one set for this file.
					Set<String> censored=new HashSet<String>();
					for(String censorFile : row[4].split(",")){
						censored.addAll(identifyRepeatDriven(censorFile));
					}
					cuffDiffCensors.add(censored);
				} else{
					cuffDiffCensors.add(new HashSet<String>());
				}
			} else if(row[1].equals("CUFFLINKS_DIR")){
				// We take this to mean we are loading a cufflinks table 
				// e.g. for tissue specific expression levels (not relative)
				String[] tisNames=row[2].replace("\"","").split(",");
				// tissues[0] holds the directory and the tissue names follow. A later
				// CUFFLINKS_DIR row replaces an earlier one.
				tissues=new String[tisNames.length+1];
				tissues[0]=row[0].replace("\"","");
				for(int j=1; j<tissues.length; j++){ tissues[j]=tisNames[j-1];}
			} else if(row[1].equals("RSEM")){
				expressionTypes.add(row[1]);
				cuffDiffFiles.add(row[0].replace("\"",""));
				cuffDiffNames.add(row[2].replace("\"",""));
				// An RSEM file adds one column, titled with its own title.
				cuffDiffHeaders.add(new String[]{row[2].replace("\"","")});
				cuffDiffCensors.add(new HashSet<String>());
			}
		}
		return tissues;
	}

	
	/**
	 * Check correlation of all lincRNAs and coding genes to a given gene and other characteristics.  
	 * First it loads the expression profiles of all the IDs into memory.  
	 * Second, it calculates correlation to all the relevant IDs and outputs them in a tabular format, along with extra information from the combined tables.  
	 * 
	 * @param query ID of the query gene
	 * @param specName The name of the species used to prepare the expression data and call the lincRNAs 
	 * @param expressionSpecs Table with the columns outlining the relevant expression data. See description for {@link #loadCuffDiffSpecs} for more details on the exact format.  
	 * @param outBase Base for the output file name
	 * @throws IOException Something went wrong with reading the inputs or writing the results
	 */
	public void queryCoExpression(String query, String specName, String expressionSpecs, String outBase) throws IOException{
		// A profile needs at least 10 non-NaN values, and both profiles need a value of at least 1
		// in some column where both are defined.
		int minVals=10;
		float minMaxExp=1;
		
		AnalyzeDevelopmentalTFs.getSpeciesByKey(specName);
		
		Map<String, String[]> lincInfoMap=new HashMap<String, String[]>();
		String[][] table=OutputUtilities.readStringTable(specName+".combinedTable.txt", true);
		List<String> headers=Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		for(String[] row : table){
			for(String id : row[headers.indexOf("ID")].split("\\$\\$\\$")){
				// IDs with fewer than three |-fields are skipped, and rows are keyed by field 2.
				if(id.split("\\|").length<3) continue;
				String geneID=id.split("\\|")[2];
				lincInfoMap.put(geneID, row);
			}
		}
		String lincHeader=OutputUtilities.getLatestTableHeader();
		
		Map<String, String[]> geneInfoMap=new HashMap<String, String[]>();
		table=OutputUtilities.readStringTable(specName+".combinedTable.txt"+".codingExp.txt", true);
		for(String[] row : table){
			for(String id : row[0].split("\\$\\$\\$")){
				if(id.split("\\|").length<3) continue;
				String geneID=id.split("\\|")[2];
				geneInfoMap.put(geneID, row);
			}
		}
		String geneHeader=OutputUtilities.getLatestTableHeader();
		
		
		AbstractList<String> cuffDiffFiles=new ArrayList<String>();
		AbstractList<String> expressionTypes=new ArrayList<>();
		AbstractList<String> cuffDiffNames=new ArrayList<String>();
		AbstractList<String[]> cuffDiffHeaders=new ArrayList<String[]>();
		AbstractList<Set<String>> cuffDiffCensorList=new ArrayList<Set<String>>();
		loadCuffDiffSpecs(expressionSpecs, cuffDiffFiles, cuffDiffNames, cuffDiffCensorList, cuffDiffHeaders,expressionTypes);
		
		String[] cuffDiffFilesArr=new String[cuffDiffFiles.size()];
		cuffDiffFiles.toArray(cuffDiffFilesArr);
		String[][] cuffDiffHeadersArr=new String[cuffDiffHeaders.size()+1][];
		String[] cuffDiffNamesArr=new String[cuffDiffNames.size()];
		cuffDiffNames.toArray(cuffDiffNamesArr);
		cuffDiffHeadersArr[0]=cuffDiffNamesArr;
		for(int i=0; i<cuffDiffHeaders.size(); i++){
			cuffDiffHeadersArr[i+1]=cuffDiffHeaders.get(i);
		}

		int combinedCuffColumns=0;
		for(int k=1; k<cuffDiffHeadersArr.length; k++){
			combinedCuffColumns+=cuffDiffHeadersArr[k].length;
		}
		
		Map<String,float[]> cuffRPKMs=loadCuffRPKMs(cuffDiffFilesArr, cuffDiffHeadersArr, combinedCuffColumns, cuffDiffCensorList, expressionTypes);

		// The query must be an ID of the expression files, or the run stops.
		if(!cuffRPKMs.containsKey(query)) throw new IllegalStateException("Query not found! "+query);
		float[] queryProf=cuffRPKMs.get(query);
		
		BufferedWriter bwLincs=OutputUtilities.openOutput(outBase+".lincList.txt");
		bwLincs.write("ID\tPearson\tSpearman\tClass"+"\t"+lincHeader+"\n");
		
		BufferedWriter bwGenes=OutputUtilities.openOutput(outBase+".genesList.txt");
		bwGenes.write("ID\tPearson\tSpearman\tClass"+"\t"+geneHeader+"\n");
		
		for(String id : cuffRPKMs.keySet()){
			float[] prof=cuffRPKMs.get(id);
			if(prof.length-VecCalc.countNanEntries(prof)<minVals) continue;
			
			int high1=0, high2=0;
			for(int k=0; k<prof.length; k++){
				if(Float.isNaN(prof[k])) continue;
				if(Float.isNaN(queryProf[k])) continue;
				if(prof[k]>=minMaxExp) high1++;
				if(queryProf[k]>=minMaxExp) high2++;
			}
			if(high1==0) continue;
			if(high2==0) continue;
			
			float pearson=SimpleCorrelationAnalysis.computeSimilarityIgnoringNaNs(queryProf,prof,CorrelationType.PEARSON_CORRELATION)[0];
			float spearman=SimpleCorrelationAnalysis.computeSimilarityIgnoringNaNs(queryProf, prof, CorrelationType.SPEARMAN_CORR)[0];
			
			bwLincs.write(id+"\t"+pearson+"\t"+spearman);
			bwGenes.write(id+"\t"+pearson+"\t"+spearman);
			
			// Each ID goes to both files. The file that doesn't match its class gets the class, an
			// empty field and column 1 of the info row. IDs found in neither map get only three
			// columns.
			if(lincInfoMap.containsKey(id)){
				bwLincs.write("\tLINC");
				bwGenes.write("\tLINC\t\t"+lincInfoMap.get(id)[1]);
				for(int k=0; k<lincInfoMap.get(id).length; k++){
					bwLincs.write("\t"+lincInfoMap.get(id)[k]);
				}
			} else if(geneInfoMap.containsKey(id)){
				bwGenes.write("\tGENE");
				bwLincs.write("\tGENE\t\t"+geneInfoMap.get(id)[1]);
				for(int k=0; k<geneInfoMap.get(id).length; k++){
					bwGenes.write("\t"+geneInfoMap.get(id)[k]);
				}
			}
			
			
			bwLincs.write("\n");
			bwGenes.write("\n");
		}
		bwLincs.close();
		bwGenes.close();
	}
	

	/**
	 * Load the manually curated human lincRNAs. 
	 * 
	 * @return Manually curated lincRNA positions. 
	 * @throws IOException
	 */
	public static LocatedGeneDb loadHumanManual() throws IOException{
		
		return IdentifyRNASeqBasedLincRNAs.loadHumanManual();
	}
	
	/**
	 * Generate the human manual DB from the hg19 manual annotation table. 
	 * 
	 * @param db The DB with the genes named in the manual table.
	 * @return Manually curated lincRNA positions. 
	 * @throws IOException
	 */
	public static LocatedGeneDb generateHumanManual(LocatedGeneDb db) throws IOException{
		Map<String, LocatedGene> geneMap=new HashMap<String, LocatedGene>();
		for(String chr : db.getChrNames()){
			for(LocatedGene gene : db.getGenesByChr(chr)){
				geneMap.put(gene.getIdentifier(), gene);
			}
		}
		
		LocatedGeneDb outDB=new LocatedGeneDb(TaxonomyUniverse.getMouse());
		for(String[] row : OutputUtilities.readStringTable("/Volumes/examplelab-shared/misc/annotations/hg19.manual.txt", false)){
			if(row.length<2) continue;
			// IDs are ", "-separated once quotes are removed. Each match becomes a single-exon
			// entry spanning the gene and named by column 1.
			for(String id : row[0].replace("\"", "").split(", ")){
				LocatedGene gene=geneMap.get(id);
				if(gene!=null) outDB.addGene(gene.getChrName(), row[1], gene.getStart(), gene.getEnd(), gene.getOrientation(), row[1], row[1], -1, -1, LincUtils.buildSingleExon(gene.getStart(), gene.getEnd()), null);
			}
		}
		return outDB;
	}
	
	/**
	 * Generate the mouse manual DB from the mm9 manual annotation table. 
	 * 
	 * @param db The mouse DB with the genes named in the manual table.
	 * @return Manually curated lincRNA positions. 
	 * @throws IOException
	 */
	public static LocatedGeneDb generateMouseManual(LocatedGeneDb db) throws IOException{
		
		LocatedGeneDb manual=new LocatedGeneDb(db.getSpecies());
		for(String[] row : OutputUtilities.readStringTable("lincs/mm9.manual.txt", false)){
			if(row.length<2) continue;
			for(String id : row[0].replace("\"", "").split(", ")){
				LocatedGene gene=db.getGeneByID(id);
				if(gene!=null) manual.addGene(gene.getChrName(), row[1], gene.getStart(), gene.getEnd(), gene.getOrientation(), row[1], row[1], 0, 0, LincUtils.buildSingleExon(gene.getStart(), gene.getEnd()), null);
			}
		}
		return manual;
	}
	
	/**
	 * Map the combined DB to the transcripts listed in the RNALoc table 
	 * 
	 * Write out for each RNALoc entry the best matching cluster of the combined DB.
	 * @throws IOException  
	 */
	public void mapCombinedToMattick() throws IOException{
		LocatedGeneDb genes=LocatedGeneDb.readBinary("rnaloc/mm9.combinedDB2.bin");
		
		LocatedGeneDb mrna=LocatedGeneDb.generateDbFromUCSCmRNAFile(TaxonomyUniverse.getChicken(), "lincs/neuro/mm9.mrna.072712.txt");
		mrna.join(LocatedGeneDb.generateDb(TaxonomyUniverse.getChicken(), "lincs/neuro/mm9.refseq_genes.072712.txt"));
		
		int withTrans=0; int withMatch=0; LocatedGene gene=null;
		BufferedWriter bw=OutputUtilities.openOutput("lincs/neuro/mm9.combined2mattick.txt");
		
		for(String[] row : OutputUtilities.readStringTable("lincs/neuro/MattickRNALoc.txt", true)){
			boolean sawTrans=false;
			long maxOverlap=0; LocatedGene bestMatch=null;
			for(String id : row[1].split(",")){
				gene=mrna.getGeneByID(id);
				if(gene==null) continue;
				sawTrans=true;
				for(LocatedGene combGene : genes.getGenesByChr(gene.getChrName())){
					if(combGene.getOrientation()!=gene.getOrientation()) continue;
					if(combGene.getPosition().getOverlap(gene.getPosition())==0) continue;
					long o=combGene.getExonOverlap(gene);
					// The best match is the same-strand combined gene with the most exonic overlap
					// over all listed transcripts. It is written only from 100 bases up, and
					// bestMatch is set whenever maxOverlap is.
					if(o>maxOverlap){maxOverlap=o;bestMatch=combGene;}
				}
			}
			if(maxOverlap>=100){
				withMatch++;
				bw.write(bestMatch.getIdentifier()+"\t"+row[0]+"\n");
			}
			if(sawTrans) withTrans++;
		}
		bw.close();
		System.out.println((withTrans)+" have transcript in UCSC");
		System.out.println((withMatch)+" have transcript in our database");
		
	}
	
	
	/**
	 * Fetch the IDs of Ensembl genes overlapping on the same strand with at least 100 exonic bases one of the LocatedGene entities in the cluster. 
	 * 
	 * @param cluster A set of LocatedGene entities
	 * @param ensRef Reference to Ensembl entities.  
	 * @return The IDs and the names, tab separated
	 */
	public static String fetchEnsemblIDs(Set<LocatedGene> cluster, LocatedGeneDb ensRef){
		SortedSet<String> ids=new TreeSet<String>();
		SortedSet<String> names=new TreeSet<String>();
		
		for(LocatedGene gene : cluster){
			if(!ensRef.getChrNames().contains(gene.getChrName())) continue;
			for(LocatedGene refGene : ensRef.getGenesByChr(gene.getChrName())){
				// Each reference gene is counted once even when several members hit it.
				if(ids.contains(refGene.getIdentifier())) continue;
				if(refGene.getOrientation()!=gene.getOrientation()) continue;
				if(refGene.getPosition().getOverlap(gene.getPosition())==0) continue;
				if(refGene.getExonOverlap(gene)<100) continue;
				ids.add(refGene.getIdentifier());
				names.add(refGene.getName());
			}
		}
		// Both sets are written in toString form, so a cluster with no hit gives "[]\t[]".
		return ids.toString()+"\t"+names.toString();
	}
	
	/**
	 * Fetch IDs in the manual annotation that overlap with the linc cluster. 
	 * 
	 * @param cluster A set of LocatedGene entities
	 * @param id2manual Mapping between ID of lincRNA loci to the union of IDs in the manual annotation that overlap each of them.
	 * @return String of all IDs that overlap one or more loci in the cluster separated by |. 
	 */
	public static String fetchManual(Set<LocatedGene> cluster, Map<String, SortedSet<String>> id2manual){
		SortedSet<String> manuals=new TreeSet<String>();
		for(LocatedGene gene : cluster){
			if(id2manual.containsKey(gene.getIdentifier())){
				manuals.addAll(id2manual.get(gene.getIdentifier()));
			}
		}
		
		String outStr="";
		for(String s : manuals){
			if(!outStr.isEmpty()) outStr+="|";
			outStr+=s;
		}
		return outStr;
	}
	
	/**
	 * Calculate symbols for this cluster. 
	 * 
	 * @param cluster A set of out of which we want to get a representative list of names.
	 * @return A string of names separated by comma and space. Trimmed to 200 characters.
	 */
	public static String getClusterSymbols(SortedSet<LocatedGene> cluster){
		
		// Gene name
		Set<String> names=new HashSet<String>();
		for(LocatedGene gene : cluster){
			String gName=gene.getName();
			// Names with more than four |-fields use field 4 up to ':'. "a|b|c|d|SYM:2" gives
			// "SYM".
			if(gName.split("\\|").length>4) gName=gName.split("\\|")[4].split(":")[0];
			names.add(gName);
		}
		// The brackets are cut and at most 199 characters are kept. {A,B} gives "A, B". The order
		// of a hash set is not fixed.
		String name=names.toString(); name=name.substring(1,Math.min(name.length()-1,200));
		return name;
	}
	
	
	/**
	 * Find for each lincRNA cluster the closest coding gene; 
	 * 
	 * (1) distance measured via the 3' or the 5' end - whichever is closer. 
	 * (2) the promoter distance is measured for genes in the reverse orientation. 
	 * Each measure is also for the closest transcript of a cluster.
	 * @param spec Name of the species.
	 * @param lincDB Our cluster lincRNA database.
	 * @param codingDB Coding genes database.
	 * @throws IOException
	 */
	public void findClosestNeighbors(String spec, LocatedGeneDb lincDB, LocatedGeneDb codingDB) throws IOException{
		// Calculate distance to the closest neighbor.
		BufferedWriter bw=OutputUtilities.openOutput(spec+".closestNeiSymbol.txt");
		for(String chr : lincDB.getChrNames()){
			// Cluster names made here have to equal those made in buildCombinedTable, where they
			// look up these rows. Both use clusterByOverlaps with the same arguments and
			// getClusterName.
			AbstractList<SortedSet<LocatedGene>> clusters=LincUtils.clusterByOverlaps(lincDB, chr, false);
			
			for(SortedSet<LocatedGene> cluster : clusters){
				String id=getClusterName(cluster);
				long minDist=Long.MAX_VALUE; long minPromoterDist=Long.MAX_VALUE;long minPromoterDistAbs=Long.MAX_VALUE;
				LocatedGene closestGene=null; LocatedGene closestMember=null;
				long maxSameStrandExonic=0;
				long maxAntisenseExonic=0;
				long maxSameStrandOverlap=0;
				long maxAntisenseOverlap=0;

				boolean divergent=false;
				for(LocatedGene gene : codingDB.getGenesByChr(chr)){
					// Exclude genes without a CDS or without a name
					if(gene.getCds3()==gene.getCds5()) continue;
					if(gene.getName().equals("")) continue;
					for(LocatedGene member : cluster){
						long dist=Long.MAX_VALUE;
						// Overlapping loci get distance 0 and update the per-strand overlap
						// maxima.
						if(member.getOverlap(gene.getPosition())>0){
							if(member.getOrientation()==gene.getOrientation()){ maxSameStrandExonic=Math.max(maxSameStrandExonic, member.getExonOverlap(gene)); maxSameStrandOverlap=Math.max(maxSameStrandOverlap, member.getOverlap(gene.getPosition()));}
							else{maxAntisenseExonic=Math.max(maxAntisenseExonic, member.getExonOverlap(gene)); maxAntisenseOverlap=Math.max(maxAntisenseOverlap, member.getOverlap(gene.getPosition()));}
							dist=0;
						} else{
							// The distance is the smallest gap between a member end and the gene's
							// 3' or 5' end. For member 1,000 to 2,000 with the gene's 5' end at
							// 2,500 and 3' end at 4,000, it is 500.
							long dist1=Math.min(Math.abs(member.getStart()-gene.get3End()), Math.abs(member.getStart()-gene.get5End()));
							long dist2=Math.min(Math.abs(member.getEnd()-gene.get3End()), Math.abs(member.getEnd()-gene.get5End()));
							dist=Math.min(dist1, dist2);
						}
						// Opposite strands with 5' ends under divergentThres apart count as
						// divergent, whether or not the loci overlap.
						divergent |= (gene.getOrientation()!=member.getOrientation() && Math.abs(gene.get5End()-member.get5End())<divergentThres);
						if(dist<minDist){closestGene=gene; closestMember=member; minDist=dist;}
						// The promoter distance uses opposite-strand pairs only and is negative
						// when they overlap, e.g. -300. It stays Long.MAX_VALUE when there is no
						// such pair.
						if(gene.getOrientation()!=member.getOrientation()){
							long absPromDist=Math.abs(gene.get5End()-member.get5End());
							if(absPromDist<minPromoterDistAbs){ 
								minPromoterDistAbs=absPromDist; 
								if(gene.getOverlap(member.getPosition())>0) minPromoterDist=-absPromDist;
								else minPromoterDist=absPromDist;
							}
						}
					}
				}
				
				// The neighbour name is field 1 of the gene name, or empty when there is no such
				// field.
				bw.write(id+"\t"+(closestGene!=null && closestGene.getName().split("\\|").length>1 ? closestGene.getName().split("\\|")[1] : "")+"\t"+minDist+"\t"+minPromoterDist+"\t"+divergent+"\t"+(closestGene!=null ? closestGene.getIdentifier() : ""));
				bw.write("\t"+maxSameStrandExonic+"\t"+maxSameStrandOverlap+"\t"+maxAntisenseExonic+"\t"+maxAntisenseOverlap);
				bw.write("\n");
			}
		}
		bw.close();
	}

	/**
	 * Insert into the identifiers of a BED file the IDs given by the usedID attribute of the matching transcripts in a merged GTF file. 
	 * 
	 * @param specName Name of the species we are processing
	 * @param inFile Input BED file with coding gene annotations
	 * @param outFile Output properly named BED file
	 * @param gtfFile The merged GTF file 
	 * @param usedID The GTF attribute to insert
	 * @throws IOException
	 */
	public void fixGeneNameViaMergedGFT(String specName, String inFile, String outFile, String gtfFile, String usedID) throws IOException{
		// (1) Load a table mapping transcript IDs to the usedID attribute. 
		Map<String,String> id2ID=new HashMap<String,String>();
		for(String[] row : OutputUtilities.readStringTable(gtfFile,false)){
			// Column 8 holds "key value" attributes separated by "; ". Quotes are removed from
			// values.
			String[] toks=row[8].split("; ");
			Map<String,String> myMap=new HashMap<String,String>();
			for(String tok : toks){
				myMap.put(tok.split(" ")[0], tok.split(" ")[1].replace("\"", "")); 
			}
			if(myMap.containsKey(usedID)) id2ID.put(myMap.get("transcript_id"), myMap.get(usedID));
		}
		
		Set<String> usedNames=new HashSet<String>();
		LocatedGeneDb db=LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), inFile, true, CompressionType.GZIP, "\t");
		
		for(String chr : db.getChrNames()){
			for(LocatedGene gene : db.getGenesByChr(chr)){
				// The transcript ID is |-field 3 up to ':'.
				String id=gene.getIdentifier().split("\\|")[3].split(":")[0];
				
				if(id2ID.containsKey(id)){
					String ensid=id2ID.get(id);
					// The new ID goes before field 3, and the text after the first ':' is kept.
					// "a|b|c|T1:5" with E gives "a|b|c|E|T1:5".
					String[] toks=gene.getIdentifier().split(":")[0].split("\\|");
					String newID=toks[0];
					for(int k=1; k<toks.length; k++){
						if(k==3) newID+="|"+ensid+"|"+toks[k];
						else newID+="|"+toks[k];
					}
					newID+=":"+gene.getIdentifier().split(":")[1];
					while(usedNames.contains(newID)) newID+="#";
					gene.setIdentifier(newID);
				}
				// Every ID seen so far is reserved, renamed or not.
				usedNames.add(gene.getIdentifier());
			}
		}
		LincUtils.writeBEDFile(db, outFile, "", true, false, CompressionType.GZIP);
	}
	
	/**
	 * Replaces |-field 1 of each identifier with the name of the known gene whose ID equals field
	 * 3 up to ':'.
	 */
	public void fixGeneNames(String specName, String inFile, String outFile) throws IOException{

		LocatedGeneDb genes=AnalyzeDevelopmentalTFs.loadGenes(AnalyzeDevelopmentalTFs.getSpeciesByKey(specName));
		LocatedGeneDb db=LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), inFile, true, CompressionType.GZIP, "\t");
		
		Set<String> usedNames=new HashSet<String>();
		for(String chr : db.getChrNames()){
			for(LocatedGene gene : db.getGenesByChr(chr)){
				String id=gene.getIdentifier().split("\\|")[3].split(":")[0];
				if(genes.getIdentifiers().contains(id)){
					String name=genes.getGeneByID(id).getName();
					String[] toks=gene.getIdentifier().split("\\|");
					String newID=toks[0]+"|"+name;
					for(int k=2; k<toks.length; k++) newID+="|"+toks[k];
					while(usedNames.contains(newID)) newID+="#";
					gene.setIdentifier(newID);
				}
				usedNames.add(gene.getIdentifier());
			}
		}
		LincUtils.writeBEDFile(db, outFile, "", true, false, CompressionType.GZIP);
	}

	
	/**
	 * Fix gene names based on overlaps with located gene DB. 
	 * 
	 * @param specName
	 * @param inFile
	 * @param outFile
	 * @param fixID
	 * @throws IOException
	 */
	public void fixGeneNamesViaOverlaps(String specName, String inFile, String outFile, boolean fixID) throws IOException{
		LocatedGeneDb genes=AnalyzeDevelopmentalTFs.loadGenes(AnalyzeDevelopmentalTFs.getSpeciesByKey(specName));
		LocatedGeneDb db=LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), inFile, true, CompressionType.GZIP, "\t");
		
		Set<String> usedNames=new HashSet<String>();
		for(String chr : db.getChrNames()){
			for(LocatedGene gene : db.getGenesByChr(chr)){
				String name="", id="";
				for(LocatedGene knownGene : genes.getGenesByChr(chr)){
					if(gene.getOrientation()!=knownGene.getOrientation()) continue;
					// The first same-strand known gene with at least 500 exonic bases shared and
					// 100 within its CDS gives the name. The ID drops everything after the first
					// '.'.
					if(gene.getExonOverlap(knownGene)<500) continue;
					if(gene.getExonCDSOverlap(knownGene.getCdsStart(),knownGene.getCdsEnd())<100) continue;
					name=knownGene.getName(); id=knownGene.getIdentifier().split("\\.")[0];
					break;
				}
				// Unmatched genes keep their ID, which stays reserved.
				if(name.equals("")){usedNames.add(gene.getIdentifier()); continue;}
				
				String[] toks=gene.getIdentifier().split("\\|");
				String newID=toks[0]+"|"+name;
				// With fixID, field 3 becomes the new ID plus its old text after ':', so that
				// field must contain ':'.
				for(int k=2; k<toks.length; k++) if(k==3 && fixID) newID+="|"+id+":"+toks[k].split(":")[1]; else newID+="|"+toks[k];
				while(usedNames.contains(newID)) newID+="#";
				gene.setIdentifier(newID);
				usedNames.add(newID);
			}
		}
		LincUtils.writeBEDFile(db, outFile, "", true, false, CompressionType.GZIP);
	}
	
	
	
	/**
	 * Count for each cellular fraction the IDs expressed at or above one, and print the pairwise overlaps between the fractions.
	 * @throws IOException
	 */
	protected void postProcessCombinedTableForGIF() throws IOException{
		String[][] table=OutputUtilities.readStringTable("lincs/neuro/combinedTable2.saved.txt",true);
		List<String> headers=Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		
		String[] intHeads={"HelaS3.Cell", "HelaS3.Cytosol", "HelaS3.Nucleus","K562.Cell", "K562.Cytosol", "K562.Nucleus", "K562.Chromatin", "K562.Nucleoplasm", "K562.Nucleolus","Huvec.Cell", "Huvec.Cytosol", "Huvec.Nucleus","H1.Cell", "H1.Cytosol", "H1.Nucleus","Hepg2.Cell", "Hepg2.Cytosol", "Hepg2.Nucleus","Imr90.Cell", "Imr90.Cytosol", "Imr90.Nucleus","Nhek.Cell", "Nhek.Cytosol", "Nhek.Nucleus","Mcf7.Cell", "Mcf7.Cytosol", "Mcf7.Nucleus","A549.Cell", "A549.Cytosol", "A549.Nucleus","Sknsh.RA_Cell", "Sknsh.Cell", "Sknsh.Cytosol", "Sknsh.Nucleus"};
		Set[] ids=new Set[intHeads.length];
		
		float minVal=1;
		for(int k=0; k<ids.length; k++){
			ids[k]=new HashSet<>();
			String inHead=intHeads[k];
			int headInd=headers.indexOf(inHead);
			int count=0;
			for(String[] row : table){
				if(headInd<row.length && !row[headInd].equals("")){
					float val=Float.parseFloat(row[headInd]);
					if(val>=minVal){ count++; ids[k].add(row[0]);}
				}
			}
			System.out.println(inHead+"\t"+count);
		}
		for(int i=0;i<ids.length; i++) System.out.print("\t"+intHeads[i]);
		System.out.println();
		for(int i=0; i<ids.length; i++){
			System.out.print(intHeads[i]);
			// The diagonal of the matrix equals each column's count.
			for(int j=0;j<ids.length; j++) System.out.print("\t"+CollectionUtil.sizeOverlap(ids[i], ids[j]));
			System.out.println();
		}
	}
	
	/**
	 * Write for each tissue the rows expressed at or above one and at least 3-fold above the median over the tissues. 
	 * @throws IOException
	 */
	protected void postProcessCombinedTableForFTS() throws IOException{
		String[][] table=OutputUtilities.readStringTable("lincs/neuro/combinedTable2.saved.txt",true);
		List<String> headers=Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		
		String[] intHeads={"LymphNode","Heart","WhiteBloodCells","Brain","Kidney","Liver","Breast","Muscle","Adipose","Colon","Adrenal","Prostate","Ovary","Placenta","TestisRinn","ForeskinFibroblasts","LungFibroblasts"};

		Set[] ids=new Set[intHeads.length];
		
		float minVal=1;
		for(int k=0; k<ids.length; k++){
			ids[k]=new HashSet<>();
			String inHead=intHeads[k];
			BufferedWriter bw=OutputUtilities.openOutput("lincs/neuro/"+inHead+".txt");
			int headInd=headers.indexOf(inHead);
			int count=0;
			for(String[] row : table){
				// Profile over all the tissues
				float[] prof=new float[intHeads.length]; 
				for(int j=0; j<prof.length; j++){
					int ind=headers.indexOf(intHeads[j]);
					// Missing or blank values count as 0 in the profile.
					if(ind<row.length && !row[ind].equals("")) prof[j]=Float.parseFloat(row[ind]);
				}
				if(VecCalc.getMax(prof)<minVal) continue;
				float med=VecCalc.getPercentile(50, prof);
				if(headInd<row.length && !row[headInd].equals("")){
					float val=Float.parseFloat(row[headInd]);
					// A pseudocount of 0.5 is added to both. Value 4 over median 0.5 gives 4.5,
					// which passes. Value 2 gives 2.5, which fails.
					if(val>=minVal && (val+0.5)/(med+0.5)>=3){  
						bw.write(row[0]);
						// Column 0 is written once as the row key and again with the full row.
						for(int l=0; l<row.length; l++)	{bw.write("\t"+row[l]);}
						bw.write("\n");
						count++; 
						ids[k].add(row[0]);
					}
				}
			}
			System.out.println(inHead+"\t"+count);
			bw.close();
		}
	}

	/**
	 * Get the name of the lincRNA cluster 
	 * 
	 * @param cluster Set of linc genes from which we want to extract the name.
	 * @return Name for the cluster -the list of IDs in the locus with $$$ separating them 
	 */
	public static String getClusterName(SortedSet<LocatedGene> cluster) {
		// Members are joined by $$$ in set order. This string is the cluster key shared by the
		// neighbour file, the cufflinks tables and loadTableMap.
		String name="";
		for(LocatedGene gene : cluster){
			if(!name.isEmpty()) name+="$$$";
			name+=gene.getIdentifier();
		}
		return name;
	}
	
	
	/**
	 * Write the overlaps of the BED files loaded from the entries in bedFileTable with the cluster.
	 * 
	 * Writes multiple columns for each entry based on the type of analysis required, which is found in the second column of the entry.
	 * For each possible type of entry there is a hard coded filter for what features in the file to consider, along with the way to evaluate the statistic to store.
	 * In the case of combined feature files, the filtering is done based on string comparison of the region identifiers.
	 *    
	 * @param bw Buffered writer to which the combined information is written
	 * @param chr Chromosome name over which the analysis is done.
	 * @param cluster The set of lincRNA loci to be analyzed.
	 * @param bedFileTable Rows of comma separated BED files, track type, title and comma separated names.
	 * @param dbs Database of loaded bed files
	 * @throws IOException
	 * @see #writeBEDColumnHeaders
	 */
	protected static void writeBEDOverlap(BufferedWriter bw, String chr, Set<LocatedGene> cluster, String[][] bedFileTable, Map<String, Map<String, Map<Long, Set<LocatedGene>>>> dbs) throws IOException {
		
		// Column 1 is trimmed in place, which changes the caller's table. The skip rule below has
		// to match writeBEDColumnHeaders, otherwise values and headers fall out of line.
		for(int k=0; k<bedFileTable.length; k++){
			bedFileTable[k][1]=bedFileTable[k][1].trim();
			if(bedFileTable[k].length<4 || bedFileTable[k][0].charAt(0)=='#') continue;
			
			if(bedFileTable[k][1].equals("Promoter_Overlap")){
				String[] bedFiles=bedFileTable[k][0].split("\\,");
				String[] bedNames=bedFileTable[k][3].split("\\,");
				Set<String> myNames=new TreeSet<String>();
				for(int j=0; j<bedNames.length; j++){
					// dbs is keyed by file name, then chromosome, then bin number
					// (position/10000).
					if(!dbs.get(bedFiles[j]).containsKey(chr)) continue;
					for(LocatedGene gene : cluster){
						// Only the bin holding the 5' end is searched. A 5' end at 123,456 looks
						// only in bin 12.
						long startBin=gene.get5End()/10000;
						if(!dbs.get(bedFiles[j]).get(chr).containsKey(startBin)) continue; 
						for(LocatedGene region : dbs.get(bedFiles[j]).get(chr).get(startBin)){
							// A hit is a region overlapping the 1,000-base window centred on the
							// 5' end. One hit per track is enough, hence the break.
							if(region.getOverlap(gene.get5End()-500, gene.get5End()+500)<=0) continue;
							myNames.add(bedNames[j]);
							break;
						}
					}
				}
				String nameStr=myNames.toString();
				// The track names come out sorted and joined by ", ", and the result is empty when
				// no track matches. toString brackets are cut off.
				bw.write("\t"+nameStr.substring(1,nameStr.length()-1));
				continue;
			}
			if(bedFileTable[k][1].equals("Promoter_Overlap_Exact")){
				String[] bedFiles=bedFileTable[k][0].split("\\,");
				String[] bedNames=bedFileTable[k][3].split("\\,");
				Set<String> myNames=new TreeSet<String>();
				for(int j=0; j<bedNames.length; j++){
					if(!dbs.get(bedFiles[j]).containsKey(chr)) continue;
					for(LocatedGene gene : cluster){
						long startBin=gene.get5End()/10000;
						if(!dbs.get(bedFiles[j]).get(chr).containsKey(startBin)) continue; 
						for(LocatedGene region : dbs.get(bedFiles[j]).get(chr).get(startBin)){
							// The window is the single base at the 5' end.
							if(region.getOverlap(gene.get5End(), gene.get5End()+1)<=0) continue;
							myNames.add(bedNames[j]);
							break;
						}
					}
				}
				String nameStr=myNames.toString();
				bw.write("\t"+nameStr.substring(1,nameStr.length()-1));
				continue;
			}
			
			
			// Chromatin states within 100 bases of the TSS
			if(bedFileTable[k][1].equals("TssA_HMM") || bedFileTable[k][1].equals("TssP_HMM") || bedFileTable[k][1].equals("EnhA_HMM") || bedFileTable[k][1].equals("Enh_HMM") || 
					bedFileTable[k][1].equals("TssOther_HMM") || bedFileTable[k][1].equals("ENCODE_TssA") || bedFileTable[k][1].equals("ENCODE_TssP") || bedFileTable[k][1].equals("ENCODE_TssOther") 
					|| bedFileTable[k][1].equals("ENCODE_EnhA") || bedFileTable[k][1].equals("ENCODE_Enh") 
					
					|| bedFileTable[k][1].equals("MouseENCODE_Tss") || bedFileTable[k][1].equals("MouseENCODE_Enh")){
				String[] bedFiles=bedFileTable[k][0].split("\\,");
				String[] bedNames=bedFileTable[k][3].split("\\,");
				Set<String> myNames=new TreeSet<String>();
				for(int j=0; j<bedNames.length; j++){
					if(!dbs.get(bedFiles[j]).containsKey(chr)) continue;
					for(LocatedGene gene : cluster){
						long startBin=gene.get5End()/10000;
						if(!dbs.get(bedFiles[j]).get(chr).containsKey(startBin)) continue; 
						for(LocatedGene region : dbs.get(bedFiles[j]).get(chr).get(startBin)){
							// A region is skipped if its identifier lacks the substring required
							// by the track type, or if it misses the 200-base window around the 5'
							// end.
							if(
									(bedFileTable[k][1].equals("TssA_HMM") && region.getIdentifier().indexOf("TssA")==-1)
									|| (bedFileTable[k][1].equals("TssP_HMM") && region.getIdentifier().indexOf("TssP")==-1)
									|| (bedFileTable[k][1].equals("EnhA_HMM") && region.getIdentifier().indexOf("13_EnhA")==-1)
									|| (bedFileTable[k][1].equals("Enh_HMM") && region.getIdentifier().indexOf("14_Enh")==-1)
									
									// Any TSS state that is not an active TSS
									|| (bedFileTable[k][1].equals("TssOther_HMM") && (region.getIdentifier().indexOf("TssA")>-1 || region.getIdentifier().indexOf("Tss")==-1))
									
									// ENCODE 
									|| (bedFileTable[k][1].equals("ENCODE_TssA") && region.getIdentifier().indexOf("1_Active_Promoter")==-1)
									|| (bedFileTable[k][1].equals("ENCODE_TssP") && region.getIdentifier().indexOf("3_Poised_Promoter")==-1)
									|| (bedFileTable[k][1].equals("ENCODE_TssOther") && region.getIdentifier().indexOf("2_Weak_Promoter")==-1)
									
									|| (bedFileTable[k][1].equals("ENCODE_EnhA") && (region.getIdentifier().indexOf("4_Strong_Enhancer")==-1 && region.getIdentifier().indexOf("5_Strong_Enhancer")==-1))
									|| (bedFileTable[k][1].equals("ENCODE_Enh") && region.getIdentifier().indexOf("Enhancer")==-1)
									
									// MouseENCODE
									|| (bedFileTable[k][1].equals("MouseENCODE_Enh") && region.getIdentifier().indexOf("Enhancer")==-1)
									|| (bedFileTable[k][1].equals("MouseENCODE_Tss") && region.getIdentifier().indexOf("Promoter")==-1)
									
									|| region.getOverlap(gene.get5End()-100, gene.get5End()+100)<=0) continue;
							myNames.add(bedNames[j]);
							break;
						}
					}
				}
				String nameStr=myNames.toString();
				// Two columns: the number of matching tracks, then their names.
				bw.write("\t"+myNames.size());
				bw.write("\t"+nameStr.substring(1,nameStr.length()-1));
			} else if(bedFileTable[k][1].equals("Enhancer_Exon_Overlap") || bedFileTable[k][1].equals("Enhancer_Overlap") || bedFileTable[k][1].equals("EnhP_Overlap")){
				String[] bedFiles=bedFileTable[k][0].split("\\,");
				String[] bedNames=bedFileTable[k][3].split("\\,");
				AbstractList<long[]> intervals=new ArrayList<long[]>();
				for(int j=0; j<bedNames.length; j++){
					if(!dbs.get(bedFiles[j]).containsKey(chr)) continue;
					for(LocatedGene gene : cluster){
						long startBin=gene.getStart()/10000;
						long endBin=gene.getEnd()/10000;
						for(long bin=startBin-1; bin<=endBin+1; bin++){
							if(!dbs.get(bedFiles[j]).get(chr).containsKey(bin)) continue; 
							for(LocatedGene region : dbs.get(bedFiles[j]).get(chr).get(bin)){
								if(bedFileTable[k][1].equals("Enhancer_Overlap") || bedFileTable[k][1].equals("Enhancer_Exon_Overlap")){
									// These two types accept identifiers containing either "EnhA" or
									// "14_Enh".
									if(region.getIdentifier().indexOf("EnhA")==-1 && region.getIdentifier().indexOf("14_Enh")==-1) continue; 
								}
								if(bedFileTable[k][1].equals("EnhP_Overlap") && region.getIdentifier().indexOf("EnhP")==-1) continue;
								if(bedFileTable[k][1].equals("Enhancer_Overlap")){
									// Just overlap - including introns. Still don't care about orientation
									if(region.getOverlap(gene.getPosition())>0){
										intervals.add(new long[]{Math.max(region.getStart(),gene.getStart()), Math.min(region.getEnd(), gene.getEnd())});
									}
								}else if(bedFileTable[k][1].equals("Enhancer_Exon_Overlap")){
									// Exonic overlaps only
									if(gene.getExonOverlap(region.getPosition())<=0) continue;
									intervals.addAll(gene.getExons(region.getStart(),region.getEnd()));
								}
							}
						}
					}
				}
				// The denominator is the merged extent of the cluster: whole loci for
				// Enhancer_Overlap, exons otherwise.
				AbstractList<long[]> loci=new ArrayList<long[]>();
				for(LocatedGene gene : cluster){
					if(bedFileTable[k][1].equals("Enhancer_Overlap")) loci.add(new long[]{gene.getStart(), gene.getEnd()}); 
					else loci.addAll(gene.getExons());
				}
				AbstractList<long[]> nrLoci=new ArrayList<long[]>();
				LincUtils.unifyRegions(nrLoci, loci);
				
				long totalLocusLength=0;
				for(long[] locus : nrLoci) totalLocusLength+=(locus[1]-locus[0]);
				
				AbstractList<long[]> nrIntervals=new ArrayList<long[]>();
				LincUtils.unifyRegions(nrIntervals, intervals);
				long totalIntervals=0;
				for(long[] interval : nrIntervals) totalIntervals+=(interval[1]-interval[0]);
				
				
				bw.write("\t"+totalIntervals);
				// Example: loci 1,000 to 3,000 (2,000 bases) and intervals 1,500 to 2,000 and
				// 1,800 to 2,200, merged to 700 bases, give 0.35. Float division gives NaN or
				// Infinity when the locus length is 0.
				bw.write("\t"+(((float)totalIntervals)/totalLocusLength));
			} else if(bedFileTable[k][1].equals("Promoter_Distance") || bedFileTable[k][1].equals("Locus_Distance")){
				// The distance stays Long.MAX_VALUE and is written as such when no region of the
				// listed tracks is on this chromosome.
				long minDist=Long.MAX_VALUE;
				// The distance from the TSS or from the locus to the closest region of our bed files
				String[] bedFiles=bedFileTable[k][0].split("\\,");
				String[] bedNames=bedFileTable[k][3].split("\\,");
				for(int j=0; j<bedNames.length; j++){
					if(!dbs.get(bedFiles[j]).containsKey(chr)) continue;
					for(LocatedGene gene : cluster){
						// Every bin of the chromosome is scanned for each gene, not only nearby
						// bins, so the cost grows with the size of the track.
						for(long bin : dbs.get(bedFiles[j]).get(chr).keySet()) for(LocatedGene region : dbs.get(bedFiles[j]).get(chr).get(bin)){
							if(bedFileTable[k][1].equals("Promoter_Distance")){
								// Overlap pins the minimum at 0. The loop carries on, but nothing
								// can go lower.
								if(region.getOverlap(gene.get5End()-1,gene.get5End())>0){minDist=0;continue;}
								minDist=Math.min(minDist, Math.min(Math.abs(gene.get5End()-region.get5End()),Math.abs(gene.get5End()-region.get3End())));
							} else if(bedFileTable[k][1].equals("Locus_Distance")){
								if(region.getOverlap(gene.getStart(),gene.getEnd())>0){minDist=0;continue;}
								minDist=Math.min(minDist, Math.min(Math.abs(gene.getEnd()-region.getStart()),Math.abs(gene.getStart()-region.getEnd())));
							}
						}
					}
				}
				bw.write("\t"+minDist);
			} else if(bedFileTable[k][1].equals("Exon_Overlap") || bedFileTable[k][1].equals("Locus_Overlap") || bedFileTable[k][1].equals("Locus_NoPromoter_Overlap")){
				String[] bedFiles=bedFileTable[k][0].split("\\,");
				String[] bedNames=bedFileTable[k][3].split("\\,");
				AbstractList<long[]> intervals=new ArrayList<long[]>();
				for(int j=0; j<bedNames.length; j++){
					if(!dbs.get(bedFiles[j]).containsKey(chr)) continue;
					for(LocatedGene gene : cluster){
						// Bins from one before the start to one after the end are searched. A gene
						// spanning 19,500 to 31,000 covers bins 1 to 3, so bins 0 to 4 are
						// scanned.
						long startBin=gene.getStart()/10000;
						long endBin=gene.getEnd()/10000;
						for(long bin=startBin-1; bin<=endBin+1; bin++){
							if(!dbs.get(bedFiles[j]).get(chr).containsKey(bin)) continue; 
							for(LocatedGene region : dbs.get(bedFiles[j]).get(chr).get(bin)){
								if(bedFileTable[k][1].equals("Exon_Overlap")){
									if(gene.getExonOverlap(region.getPosition())>0){
										for(long[] exonSub : gene.getExons(region.getStart(), region.getEnd())){
											intervals.add(exonSub);
										}
									}
								} else if(bedFileTable[k][1].equals("Locus_Overlap")){
									if(gene.getOverlap(region.getPosition())>0){
										intervals.add(new long[]{Math.max(gene.getStart(), region.getStart()),Math.min(gene.getEnd(),region.getEnd())});
									}
								} else if(bedFileTable[k][1].equals("Locus_NoPromoter_Overlap")){
									// The first 1,000 bases at the 5' end are treated as promoter
									// and excluded. Genes of 1,000 bases or less give no
									// intervals.
									if(gene.getLength()<=1000) continue;
									GenePositionInfo pos=null;
									if(gene.getOrientation()=='+') pos=new GenePositionInfo(gene.getChrName(), gene.getStart()+1000, gene.getEnd(), gene.getOrientation());
									else pos=new GenePositionInfo(gene.getChrName(), gene.getStart(), gene.getEnd()-1000, gene.getOrientation());
									if(pos.getOverlap(region.getPosition())>0) {
										intervals.add(new long[]{Math.max(gene.getStart(), region.getStart()), Math.min(gene.getEnd(), region.getEnd())});
									}
								}
							}
						}
					}
				}
				
				AbstractList<long[]> loci=new ArrayList<long[]>();
				for(LocatedGene gene : cluster){
					if(bedFileTable[k][1].equals("Exon_Overlap")){
						for(long[] exon : gene.getExons()) loci.add(new long[]{exon[0], exon[1]});
					} else if(bedFileTable[k][1].equals("Locus_Overlap")){
						loci.add(new long[]{gene.getStart(), gene.getEnd()});
					} else if(bedFileTable[k][1].equals("Locus_NoPromoter_Overlap")){
						if(gene.getLength()<1000) continue;
						if(gene.getOrientation()=='+') loci.add(new long[]{gene.getStart()+1000, gene.getEnd()});
						else loci.add(new long[]{gene.getStart(), gene.getEnd()-1000});
					}
				}
				AbstractList<long[]> nrLoci=new ArrayList<long[]>();
				LincUtils.unifyRegions(nrLoci, loci);
				
				long totalLocusLength=0;
				for(long[] locus : nrLoci) totalLocusLength+=(locus[1]-locus[0]);

				AbstractList<long[]> nrIntervals=new ArrayList<long[]>();
				LincUtils.unifyRegions(nrIntervals, intervals);
				long totalIntervals=0;
				for(long[] interval : nrIntervals) totalIntervals+=(interval[1]-interval[0]);
				
				
				// Three columns: number of merged overlapping fragments, total overlapping bases,
				// and that total as a fraction of the merged locus length.
				bw.write("\t"+nrIntervals.size());
				bw.write("\t"+totalIntervals);
				bw.write("\t"+(((float)totalIntervals)/totalLocusLength));
			} else throw new IllegalStateException("Unknown BED track type"+bedFileTable[k][1]);
		}
	}

	
	/**
	 * Writes the headers for the BED track columns. For each track type the number of headers has
	 * to equal the number of values writeBEDOverlap writes, and rows are skipped by the same rule.
	 */
	protected static void writeBEDColumnHeaders(BufferedWriter bw, String[][] bedFileTable) throws IOException{
		for(int k=0; k<bedFileTable.length; k++){
			if(bedFileTable[k].length<4 || bedFileTable[k][0].charAt(0)=='#') continue;
			
			// startsWith covers both Promoter_Overlap and Promoter_Overlap_Exact, and each of them
			// writes one column.
			if(bedFileTable[k][1].startsWith("Promoter_Overlap")) bw.write("\tPromoter "+bedFileTable[k][2].replace("\"",""));
			if(bedFileTable[k][1].equals("Exon_Overlap")){
				bw.write("\tNumber of exon overlaping fragments "+bedFileTable[k][2].replace("\"",""));
				bw.write("\tTotal exon overlap "+bedFileTable[k][2].replace("\"",""));
				bw.write("\tFraction exon overlap "+bedFileTable[k][2].replace("\"",""));
			}
			if(bedFileTable[k][1].equals("Locus_Overlap")){
				bw.write("\tNumber of locus overlaping fragments "+bedFileTable[k][2].replace("\"",""));
				bw.write("\tTotal locus overlap "+bedFileTable[k][2].replace("\"",""));
				bw.write("\tFraction locus overlap "+bedFileTable[k][2].replace("\"",""));
			}
			if(bedFileTable[k][1].equals("Locus_NoPromoter_Overlap")){
				bw.write("\tNumber of promoterless locus overlaping fragments "+bedFileTable[k][2].replace("\"",""));
				bw.write("\tTotal promoterless locus overlap "+bedFileTable[k][2].replace("\"",""));
				bw.write("\tFraction promoterless locus overlap "+bedFileTable[k][2].replace("\"",""));
			}
			if(bedFileTable[k][1].equals("Enhancer_Overlap")){
				bw.write("\tTotal enhancer overlap "+bedFileTable[k][2].replace("\"",""));
				bw.write("\tFraction enhancer overlap "+bedFileTable[k][2].replace("\"",""));
				
			}
			if(bedFileTable[k][1].equals("Enhancer_Exon_Overlap")){
				bw.write("\tTotal enhancer exon overlap "+bedFileTable[k][2].replace("\"","")); 
				bw.write("\tFraction enhancer exon overlap "+bedFileTable[k][2].replace("\"",""));
			
			}
			if(bedFileTable[k][1].equals("EnhP_Overlap")){
				bw.write("\tPoised enhancer overlap "+bedFileTable[k][2].replace("\"","")); 
				bw.write("\tFraction poised enhancer overlap "+bedFileTable[k][2].replace("\"",""));
			
			}
			/* Statistics for chromatin fragments in the regions:
			 * 
			 * ENCODE:
1 Active Promoter
2 Weakly Active Promoter
3 Poised Promoter
4 Strong Enhancer
5 Strong Enhancer
6 Weak Enhancer
7 Weak Enhancer
8 Insulator
9 Transcriptional Transition
10 Transcriptional Elongation
11 Weak Transcribed
12 Polycomb Repressed
13 Heterochromatin
14 Repetitive/Copy Number Variation
15 Repetitive/Copy Number Variation*/
			if(bedFileTable[k][1].equals("TssA_HMM") || bedFileTable[k][1].equals("ENCODE_TssA") || bedFileTable[k][1].equals("MouseENCODE_Tss")) {
				bw.write("\tNumber Active TSS HMM "+bedFileTable[k][2].replace("\"","")); 
				bw.write("\tActive TSS HMM "+bedFileTable[k][2].replace("\"",""));
			}
			if(bedFileTable[k][1].equals("TssP_HMM") || bedFileTable[k][1].equals("ENCODE_TssP")) {
				bw.write("\tNumber Poised Tss HMM "+bedFileTable[k][2].replace("\"","")); 
				bw.write("\tPoised Tss HMM "+bedFileTable[k][2].replace("\"",""));
			}
			if(bedFileTable[k][1].equals("EnhA_HMM") || bedFileTable[k][1].equals("ENCODE_EnhA")) {
				bw.write("\tNumber EnhA HMM "+bedFileTable[k][2].replace("\"","")); 
				bw.write("\tEnhA HMM "+bedFileTable[k][2].replace("\"",""));
			}
			
			if(bedFileTable[k][1].equals("TssOther_HMM") || bedFileTable[k][1].equals("ENCODE_TssOther")) {
				bw.write("\tNumber other Tss HMM "+bedFileTable[k][2].replace("\"","")); 
				bw.write("\tOther Tss HMM "+bedFileTable[k][2].replace("\"",""));
			}
			if(bedFileTable[k][1].equals("Enh_HMM") || bedFileTable[k][1].equals("ENCODE_Enh") || bedFileTable[k][1].equals("MouseENCODE_Enh")) {
				bw.write("\tNumber Enhancer HMM "+bedFileTable[k][2].replace("\"","")); 
				bw.write("\tEnhancer HMM "+bedFileTable[k][2].replace("\"",""));
			}
			
			if(bedFileTable[k][1].equals("Promoter_Distance")) bw.write("\tDistance to promoter "+bedFileTable[k][2].replace("\"",""));
			if(bedFileTable[k][1].equals("Locus_Distance")) bw.write("\tDistance to locus "+bedFileTable[k][2].replace("\"",""));
			
		}
	}
	

	/**
	 * Prepare the expression data summary for coding genes in a way matching the linc data.
	 * 
	 * The coding genes are clustered by their overlaps and for each cluster the same kinds of information as for the lincRNAs are reported:
	 * exon structure, GO annotations, ortholog cluster, repeats, BED overlaps, expression, ratios, conservation and custom data.
	 *
	 * @param codingDB The DB with the coding annotations.
	 * @param outFile Base name of the output files
	 * @param tissues The cufflinks directory followed by the tissues from which the expression levels are reported. 
	 * @param cuffDiffHeaders List of the headers for each cuffdiff profile
	 * @param ratioSpecTable Table with the specified ratios of profiles. Each row consists of the name of the ratio and the comma delimited column sets to average over. 
	 * @param bedFileTable Table with the columns for each of the bed files.
	 * @param bedDBs Loaded bed files
	 * @param codingRPKMs Output: tissue RPKMs of each cluster
	 * @param codingRPKMap Output: combined expression profile of each member of a cluster
	 * @param codingGeneIDs Output: set of gene IDs included in the coding list
	 * @throws IOException
	 */
	public static void writeCodingExpressionTable(LocatedGeneDb codingDB, String outFile, String[] tissues, String[][] cuffDiffHeaders, String[][] ratioSpecTable, String[][] bedFileTable, Map<String, Map<String, Map<Long,Set<LocatedGene>>>> bedDBs,
			AbstractList<String> customHeaders, AbstractList<String> customTypes, Map<String, AbstractList<Object>> customData, float minRPKMForEnriched, String[][] codingPhastTable, AbstractList<float[]> codingRPKMs, Map<String,float[]> codingRPKMap, int combinedCuffColumns, AbstractList<String> combinedCuffHeaders, Map<String, float[]> tissueRPKMs, Map<String, float[]> cuffRPKMs,Map<String,Set<String>> enst2go, Map<String,String> enst2homologene, List<String> repeatHeaders, String[][] geneRepeatTable, String[][] geneTRFTable, Set<String> codingGeneIDs, Set<String> homologeneClusters) throws IOException{
		
		// Repeat stats
		Map<String,Set<String>> repeatSubsets=new HashMap<>();
		Map<String,Integer> idsWithRepeat=new HashMap<String,Integer>();
		Map<String,Integer> idsWithTRF=new HashMap<String,Integer>();
		initRepeatOverlap(geneRepeatTable, geneTRFTable, repeatHeaders, repeatSubsets, idsWithRepeat, idsWithTRF);
		
		Map<String,String[]> codingPhastMap=new HashMap<String,String[]>();
		for(String[] phastRow : codingPhastTable) codingPhastMap.put(phastRow[0], phastRow);
		
		BufferedWriter bwCodingExp=OutputUtilities.openOutput(outFile+".codingExp.txt");
		BufferedWriter bwCodingExpId2Cluster=OutputUtilities.openOutput(outFile+".codingExp.id2cluster.txt");
		// Header order must follow the order in which values are written for each cluster below.
		// ExpressionPlaceholder lines up with the "\tX" written before the expression values, and
		// the final X lines up with the trailing 0.
		bwCodingExp.write("ClusterNum\tIDs\tSymbol\tENSTs\tPosition\tIsoforms");
		bwCodingExp.write("\tAverage exons\tMinimum exons\tAverage total length\tAverage length\tAverage internal length\tFirst exon\tLast exon\tLongest internal exon\tLongest exon\tMinimum intron");
		bwCodingExp.write("\tGO annotations");
		bwCodingExp.write("\tOrtholog cluster");
		writeRepeatHeaders(bwCodingExp);
		writeBEDColumnHeaders(bwCodingExp,bedFileTable);
		bwCodingExp.write("\tExpressionPlaceholder");
		// Tissue headers start at 1 because tissues[0] is the cufflinks directory.
		for(int k=1; k<tissues.length; k++){ bwCodingExp.write("\t"+tissues[k]);}
		for(int k=1; k<cuffDiffHeaders.length; k++) for(int j=0; j<cuffDiffHeaders[k].length; j++){
			// Each expression column is titled "fileTitle/condition", with titles from row 0 and
			// conditions from row k.
			bwCodingExp.write("\t"+cuffDiffHeaders[0][k-1]+"/"+cuffDiffHeaders[k][j]);
		}
		bwCodingExp.write("\tMedian rpkm\tMaximal rpkm");
		bwCodingExp.write("\tExpressed tissues");
		bwCodingExp.write("\tEnriched tissue number");
		bwCodingExp.write("\tEnriched tissues");
		for(String[] ratioRow : ratioSpecTable){bwCodingExp.write("\tRatio "+ratioRow[0].replace("\"",""));}
		bwCodingExp.write("\tPhastConsExon\tPhastConsIntron\tPhastConsExonNoFirst\tPhastConsExonIntronDiff\tPhastConsPromoter\tPhastConsPolyA\tPhastConsSpliceSite\tPhastConsSpliceSiteControl\tPhastConsSpliceSiteRatio");
		bwCodingExp.write("\tPhastConsExonMax\tPhastConsSpliceSiteMax");
		for(String customHeader : customHeaders) bwCodingExp.write("\t"+customHeader);
		bwCodingExp.write("\tX\n");
	
		int clusterNum=0;
		Set<String> seenHomologeneClusters=new HashSet<>();
		for(String chr : codingDB.getChrNames()){
			AbstractList<SortedSet<LocatedGene>> clusters=LincUtils.clusterByOverlaps(codingDB, chr, false);
			for(SortedSet<LocatedGene> cluster : clusters){
				clusterNum++;
				Set<String> goAnnots=new TreeSet<>();
				String symb=getClusterSymbols(cluster);
				
				// Joined identifiers of the cluster members
				String name=getClusterName(cluster);
				
				long totalLen=0,totalTotalLen=0, totalInternalLen=0; long minStart=Long.MAX_VALUE; int minExons=Integer.MAX_VALUE;
				long maxEnd=0;
				long firstExonLen=0, lastExonLen=0;
				long minIntron=Long.MAX_VALUE;
				int totalExons=0;
				long maxExon=0, maxInternalExon=0;
				Map<String,String[]> phastRows=new HashMap<>();
				Set<String> myGeneIDs=new HashSet<>();
				String homologeneCluster="";
				Set<String> myIDs=new TreeSet<String>();
				Set<String> myENSTs=new TreeSet<String>();
				
				for(LocatedGene gene : cluster){
					// WRITE OUT cluster id + gene id pairs 
					myIDs.add(gene.getIdentifier());
					bwCodingExpId2Cluster.write(gene.getIdentifier()+"\t"+clusterNum+"\n");
					// Identifiers with more than two |-fields give the gene ID in field 2 and the
					// transcript ID in field 3, up to the first ':'. Other genes are keyed by name
					// instead.
					if(gene.getIdentifier().split("\\|").length>2){
						String geneID=gene.getIdentifier().split("\\|")[2];
						myGeneIDs.add(geneID);
						codingGeneIDs.add(geneID);
						String enst=gene.getIdentifier().split("\\|")[3].split(":")[0]; 
						myENSTs.add(enst);
						if(codingPhastMap.containsKey(enst)){ 
							phastRows.put(gene.getIdentifier(), codingPhastMap.get(enst));
						}
						if(enst2go!=null  && enst2go.containsKey(enst)) goAnnots.addAll(enst2go.get(enst));
						if(enst2homologene!=null && enst2homologene.containsKey(enst)){
							// When several members map to homology clusters, the last one in
							// iteration order sets the cluster's value.
							homologeneCluster=enst2homologene.get(enst);
							seenHomologeneClusters.add(homologeneCluster);
						}
					} else { myGeneIDs.add(gene.getName());codingGeneIDs.add(gene.getName());}
					if(codingPhastMap.containsKey(gene.getIdentifier())){ 
						phastRows.put(gene.getIdentifier(), codingPhastMap.get(gene.getIdentifier()));
					}
				}
	
				for(LocatedGene gene : cluster){
					minExons=Math.min(minExons, gene.sizeExons());
					totalLen+=gene.getExonicLength();
					totalTotalLen+=gene.getLength();
					minStart=Math.min(minStart, gene.getStart());
					maxEnd=Math.max(maxEnd,gene.getEnd());
					for(int exonInd=0; exonInd<gene.sizeExons(); exonInd++){
					 
						long[] exon=gene.getExon(exonInd);
						if(exonInd>0){
							// The intron is the gap from the end of the previous exon to the start
							// of this one, so exons are expected in position order.
							long intronLen=(exon[0]-gene.getExon(exonInd-1)[1]);
							minIntron=Math.min(intronLen, minIntron);
						}
						maxExon=Math.max(maxExon, exon[1]-exon[0]);
						if(exonInd>0 && exonInd<gene.sizeExons()-1){
							maxInternalExon=Math.max(maxInternalExon, exon[1]-exon[0]);
						}
					}
					// First and last exon follow the strand. The values written are those of the
					// last member iterated, while the internal length is summed per member.
					if(gene.getOrientation()=='+'){
						firstExonLen=gene.getExon(0)[1]-gene.getExon(0)[0];
						lastExonLen=gene.getExon(gene.sizeExons()-1)[1]-gene.getExon(gene.sizeExons()-1)[0];
					} else{
						firstExonLen=gene.getExon(gene.sizeExons()-1)[1]-gene.getExon(gene.sizeExons()-1)[0];
						lastExonLen=gene.getExon(0)[1]-gene.getExon(0)[0];
					}
					totalExons+=gene.sizeExons();
					totalInternalLen+=(gene.getExonicLength()-firstExonLen-lastExonLen);
				}
				float avLen=(float)totalLen/cluster.size();
				float avTotalLen=(float)totalTotalLen/cluster.size();
				float avInternalLen=(float)totalInternalLen/cluster.size();
				
				Map<String,Float> allVals=new HashMap<String,Float>();

				// A null is added when the cluster name has no cufflinks entry.
				codingRPKMs.add(tissueRPKMs.get(name));
				bwCodingExp.write(clusterNum+"\t"+name+"\t"+symb);
				String enstSTR="";
				for(String enst : myENSTs){
					if(!enstSTR.isEmpty()) enstSTR+="|";
					enstSTR+=enst;
				}
				bwCodingExp.write("\t"+enstSTR);
				bwCodingExp.write("\t"+chr+":"+minStart+"-"+maxEnd);
				
				bwCodingExp.write("\t"+cluster.size());
				bwCodingExp.write("\t"+((float)totalExons/cluster.size()));
				bwCodingExp.write("\t"+minExons);
				bwCodingExp.write("\t"+avTotalLen);
				bwCodingExp.write("\t"+avLen);
				bwCodingExp.write("\t"+avInternalLen);
				bwCodingExp.write("\t"+firstExonLen);
				bwCodingExp.write("\t"+lastExonLen);
				// This is blank when no member has three or more exons, as only then is there an
				// internal exon.
				bwCodingExp.write("\t"+((maxInternalExon>0) ? maxInternalExon : ""));
				bwCodingExp.write("\t"+maxExon);
				// With no intron the Long.MAX_VALUE sentinel stays above Integer.MAX_VALUE, so the
				// field is blank.
				bwCodingExp.write("\t"+((minIntron<Integer.MAX_VALUE) ? minIntron : ""));

				
				bwCodingExp.write("\t"+goAnnots);
				bwCodingExp.write("\t"+homologeneCluster);
				
				writeRepeatStats(bwCodingExp, myIDs, totalLen, idsWithRepeat,  idsWithTRF,  repeatSubsets);
				writeBEDOverlap(bwCodingExp, chr, cluster, bedFileTable, bedDBs);
				
				bwCodingExp.write("\tX");
				
				int nExpressed=0;
				int nEnriched=0;
				// Add the sum of all cuff diff tissue RPKMs
		
				float[] rpkms=tissueRPKMs.get(name);
				for(int k=1; k<tissues.length; k++){
					if(rpkms!=null){
						bwCodingExp.write("\t"+rpkms[k-1]);
						allVals.put(tissues[k], rpkms[k-1]);
						if(rpkms[k-1]>=minRPKMForEnriched) nExpressed++;
					} else bwCodingExp.write("\t");
				}
				// Profiles are summed column by column over the cluster's gene IDs, and NaN means
				// no value. [NaN,2] plus [1,NaN] gives [1,2]. A column stays NaN only when no gene
				// has a value there.
				float[] geneRPKM=new float[combinedCuffColumns]; Arrays.fill(geneRPKM,Float.NaN);
				for(String id : myGeneIDs){
					if(cuffRPKMs.containsKey(id)){
						float[] transcriptProfile=cuffRPKMs.get(id);
						for(int k=0; k<combinedCuffColumns;k++){
							if(Float.isNaN(transcriptProfile[k])) continue;
							if(Float.isNaN(geneRPKM[k])) geneRPKM[k]=0;
							geneRPKM[k]+=transcriptProfile[k];
						}
					}
				}
				// Every member of the cluster is mapped to the same array object, so a change
				// through one key is seen through all of them.
				for(LocatedGene member : cluster) codingRPKMap.put(member.getIdentifier(), geneRPKM);
				for(int k=0; k<combinedCuffColumns; k++){
					if(geneRPKM!=null && !Float.isNaN(geneRPKM[k])){
						bwCodingExp.write("\t"+geneRPKM[k]);
						if(geneRPKM[k]>=minRPKMForEnriched) nExpressed++;
					} else bwCodingExp.write("\t");
					allVals.put(combinedCuffHeaders.get(k), geneRPKM[k]);
				}

				TreeSet<String> enrichedTissues=new TreeSet<String>();
				if(!allVals.isEmpty()){
					List<Float> valList=new ArrayList<Float>();
					for(String cuffHeader : allVals.keySet()){
						// NaN entries stay in allVals for the ratios, but are left out of the
						// median.
						if(Float.isNaN(allVals.get(cuffHeader))) continue;
						valList.add(allVals.get(cuffHeader));
					}
					
					float[] valArr=ListCalc.getFloatArr(valList);
					float med=VecCalc.getPercentile(50, valArr);
					float maxVal=0;
					for(String cuffHeader : allVals.keySet()){
						float val=allVals.get(cuffHeader);
						// A value is enriched when it is above three times the median and above
						// minRPKMForEnriched. With median 2 it needs to be above 6. maxVal is
						// taken over enriched values only and stays 0 when none are enriched.
						if(!Float.isNaN(val) && val>med*3 && val>minRPKMForEnriched){ enrichedTissues.add(cuffHeader); nEnriched++; maxVal=Math.max(val, maxVal); }
					}
					bwCodingExp.write("\t"+med);
					bwCodingExp.write("\t"+maxVal);
					bwCodingExp.write("\t"+nExpressed);
					bwCodingExp.write("\t"+nEnriched);
					bwCodingExp.write("\t"+enrichedTissues.toString());
				} else {
					// Five blanks stand for median, maximum, expressed count, enriched count and
					// enriched tissues.
					bwCodingExp.write("\t\t\t\t\t");
				}
				for(String[] ratioRow : ratioSpecTable){writeRatio(bwCodingExp, allVals, ratioRow);}
				
				writePhastScores(bwCodingExp, phastRows);
				
				writeCustomData(cluster, "",customHeaders,customTypes,customData,bwCodingExp);
				
				bwCodingExp.write("\t0\n");
			}
		}
		bwCodingExp.close();
		bwCodingExpId2Cluster.close();
		
		System.out.println(seenHomologeneClusters.size()+"/"+homologeneClusters.size()+" homology clusters for protein-coding genes covered");
		BufferedWriter bwMissed=OutputUtilities.openOutput(outFile+".missedHomologyClusters.txt");
		for(String cluster : CollectionUtil.getSubtraction(homologeneClusters, seenHomologeneClusters)) bwMissed.write(cluster+"\n");
		bwMissed.close();
	}

	
	/**
	 * Writes one ratio column. ratioRow[1] and ratioRow[2] are comma lists of columns whose values
	 * are averaged per group.
	 */
	protected static void writeRatio(BufferedWriter bw, Map<String,Float> allVals, String[] ratioRow) throws IOException {
		float sum1=0,sum2=0; int count1=0, count2=0;
		// Formatting: [0] - name; [1] - column names for group1 ; [2] - column names for group 2
		final float pseudo=1/2f;
		for(String cuff1 : ratioRow[1].replace("\"","").split(",")){ 
			if(allVals.containsKey(cuff1) && !Float.isNaN(allVals.get(cuff1))){sum1+=allVals.get(cuff1); count1++;}
		}
		for(String cuff2 : ratioRow[2].replace("\"","").split(",")){ 
			// Column names have to match the keys of allVals, which are tissue names and the
			// combined expression headers. Names that are missing or NaN are left out of the
			// average.
			if(allVals.containsKey(cuff2) && !Float.isNaN(allVals.get(cuff2))){sum2+=allVals.get(cuff2); count2++;}
		}
		// The result is log2((0.5+av1)/(0.5+av2)). Averages 3.5 and 0.5 give log2(4/1)=2. It is
		// blank when either group has no value.
		if(count1>0 && count2>0) {
			float av1=sum1/count1, av2=sum2/count2;
			
			// If the two averages together are below 1 then don't write anything. 
			if(av1+av2>=1) bw.write("\t"+String.valueOf(Math.log((pseudo+av1)/(pseudo+av2))/Math.log(2)));
			else bw.write("\t");
			
		} else bw.write("\t");
	}
	
	/**
	 * Load the RPKMs from the CUFFDIFF and RSEM expression files into a combined profile per ID.
	 * @param cuffDiffFiles
	 * @param cuffDiffHeaders
	 * @param combinedCuffColumns
	 * @param cuffDiffCensorList
	 * @return
	 * @throws IOException
	 */
	protected static Map<String, float[]> loadCuffRPKMs(String[] cuffDiffFiles, String[][] cuffDiffHeaders, int combinedCuffColumns, AbstractList<Set<String>> cuffDiffCensorList, AbstractList<String> expressionTypes) throws IOException {
		Map<String, float[]> cuffRPKMs=new HashMap<String, float[]>();
		
		// Less robust than just maintaining an index map for the columns, but  should work fast and correctly.
		int count=0;
		// count is the offset of file k's first column in the combined profile. With header rows
		// of 3, 1 and 2 names, the files start at offsets 0, 3 and 4.
		for(int k=0; k<cuffDiffFiles.length; k++){			
			String expType=expressionTypes.get(k);
		
			System.out.println("Loading "+cuffDiffFiles[k]);
			if(expType.equals("CUFFDIFF")){
				for(String[] row : OutputUtilities.readStringTable(cuffDiffFiles[k], true)){
					if(cuffDiffCensorList.get(k).contains(row[0])) continue; 
					if(!cuffRPKMs.containsKey(row[0])){
						float[] newRow=new float[combinedCuffColumns]; Arrays.fill(newRow, Float.NaN);
						cuffRPKMs.put(row[0],newRow);
					}
					for(int j=0; j<cuffDiffHeaders[k+1].length; j++){
						float[] rpkms=cuffRPKMs.get(row[0]);
						// A CUFFDIFF row stores each condition in a block of four columns: value
						// at 9+4j and status at 12+4j. Condition 0 uses columns 9 and 12,
						// condition 1 uses 13 and 16. Only an "OK" status keeps the value; any
						// other status leaves NaN.
						if(row[12+j*4].equals("OK")){
							rpkms[count+j]=Float.parseFloat(row[9+j*4]);
						} else{
						 	rpkms[count+j]=Float.NaN;
						}
					}
				}
			} else if(expType.equals("RSEM")){
				for(String[] row : OutputUtilities.readStringTable(cuffDiffFiles[k], true)){
					if(!cuffRPKMs.containsKey(row[0])){
						float[] newRow=new float[combinedCuffColumns]; Arrays.fill(newRow, Float.NaN);
						cuffRPKMs.put(row[0],newRow);
					}
					float[] rpkms=cuffRPKMs.get(row[0]);
					rpkms[count]=Float.parseFloat(row[6]);
				}
				
			}
			// The offset moves on by this file's header count whatever the file type, so every
			// file keeps its own slot range.
			count+=cuffDiffHeaders[k+1].length;
		}
		return cuffRPKMs;
	}

	
	/**
	 * Get all the repeat report information for a list of IDs
	 * @param repeatTable Actual table from the repeatReport report file
	 * @param TRFTable Tandem repeat table from the trfReport
	 * @param repeatHeaders List of the headers for the columns
	 * @param repeatSubsets A mapping between the name of certain property type with which repeat occurs an ID
	 * @param idsWithRepeat
	 * @param idsWithTRF
	 */
	protected static void initRepeatOverlap(String[][] repeatTable, String[][] TRFTable, List<String> repeatHeaders,  Map<String,Set<String>> repeatSubsets, Map<String,Integer> idsWithRepeat, Map<String,Integer> idsWithTRF){
		int minRepeatOverlap=0;
		
		// Repeat data
		repeatSubsets.put("TransposablePromoter", new HashSet<String>());
		repeatSubsets.put("TransposableEnd", new HashSet<String>());
		repeatSubsets.put("TransposableSplice", new HashSet<String>());
		repeatSubsets.put("NoTransposable", new HashSet<String>());
		
		repeatSubsets.put("TRFPromoter", new HashSet<String>());
		repeatSubsets.put("TRFEnd", new HashSet<String>());
		repeatSubsets.put("TRFSplice", new HashSet<String>());
		repeatSubsets.put("NoTRF", new HashSet<String>());
		
		for(String[] row : repeatTable){
			String id=row[0];
			
			 // "[]" is an empty family list. Any other text means a repeat family was found at
			 // that site.
			 if(!row[repeatHeaders.indexOf("PromFamilies")].equals("[]")){
				 CollectionUtil.addToMultiMap("TransposablePromoter", id, repeatSubsets);
			 }
			 if(!row[repeatHeaders.indexOf("EndFamilies")].equals("[]")){
				 CollectionUtil.addToMultiMap("TransposableEnd", id, repeatSubsets);
			 }
			 if(!row[repeatHeaders.indexOf("AcceptorFamilies")].equals("[]") || !row[repeatHeaders.indexOf("DonorFamilies")].equals("[]")){
				 CollectionUtil.addToMultiMap("TransposableSplice", id, repeatSubsets);
			 }
			 // With minRepeatOverlap at 0, IDs with any overlap get a count and IDs with none go
			 // to NoTransposable.
			 int repeatOverlap=Integer.parseInt(row[repeatHeaders.indexOf("Overlap")]);
			 if(repeatOverlap>minRepeatOverlap) idsWithRepeat.put(id, repeatOverlap);
			 else if(repeatOverlap==0) CollectionUtil.addToMultiMap("NoTransposable", id, repeatSubsets);
		}
		for(String[] row : TRFTable){
			String id=row[0];
			// The TRF table is read with the column positions of repeatHeaders, which come from
			// the repeat report, so both reports must lay out their columns the same way.
			int repeatOverlap=Integer.parseInt(row[repeatHeaders.indexOf("Overlap")]);
			if(repeatOverlap>=minRepeatOverlap){
				idsWithTRF.put(id, repeatOverlap);
				 if(!row[repeatHeaders.indexOf("PromFamilies")].equals("[]")){
					 CollectionUtil.addToMultiMap("TRFPromoter", id, repeatSubsets);
				 }
				 if(!row[repeatHeaders.indexOf("EndFamilies")].equals("[]")){
					 CollectionUtil.addToMultiMap("TRFEnd", id, repeatSubsets);
				 }
				 if(!row[repeatHeaders.indexOf("AcceptorFamilies")].equals("[]") || !row[repeatHeaders.indexOf("DonorFamilies")].equals("[]")){
					 CollectionUtil.addToMultiMap("TRFSplice", id, repeatSubsets);
				 }

			}  else if(repeatOverlap==0) CollectionUtil.addToMultiMap("NoTRF", id, repeatSubsets);
		}
	}

	/**
	 * Writes the ten repeat columns in the order of writeRepeatHeaders. initRepeatOverlap must
	 * have run first, since it creates all eight subset sets read here.
	 */
	protected static void writeRepeatStats(BufferedWriter bw, Set<String> myIDs, long totalLen, Map<String, Integer> idsWithRepeat, Map<String, Integer> idsWithTRF, Map<String, Set<String>> repeatSubsets) throws IOException{
		// Writes the ten repeat columns, see writeRepeatHeaders
		int sumRepeat=0; for(String id : myIDs) if(idsWithRepeat.containsKey(id)) sumRepeat+=idsWithRepeat.get(id);
		// The fraction is repeat-overlap bases per exonic base of the cluster. A cluster with no
		// exonic length gives NaN or Infinity.
		float fracRepeat=sumRepeat/(float)totalLen;
		
		if((((float)sumRepeat)/myIDs.size())>0) bw.write("\tTRUE");
		else bw.write("\tFALSE");
		
		bw.write("\t"+fracRepeat);
		bw.write("\t"+(CollectionUtil.sizeOverlap(repeatSubsets.get("TransposablePromoter"), myIDs)>0 ? "TRUE" : "FALSE"));
		bw.write("\t"+(CollectionUtil.sizeOverlap(repeatSubsets.get("TransposableEnd"), myIDs)>0 ? "TRUE" : "FALSE"));
		bw.write("\t"+(CollectionUtil.sizeOverlap(repeatSubsets.get("TransposableSplice"), myIDs)>0 ? "TRUE" : "FALSE"));

		
		int sumTRF=0; for(String id : myIDs) if(idsWithTRF.containsKey(id)) sumTRF+=idsWithTRF.get(id);
		float fracTRF=(float)sumTRF/totalLen;
		// Tandem repeats count as TRUE when the average overlap per ID is at least 200. IDs with
		// 150 and 300 average 225, giving TRUE.
		if((((float)sumTRF)/myIDs.size())>=200) bw.write("\tTRUE");
		else bw.write("\tFALSE");

		bw.write("\t"+fracTRF);
		bw.write("\t"+(CollectionUtil.sizeOverlap(repeatSubsets.get("TRFPromoter"), myIDs)>0 ? "TRUE" : "FALSE"));
		bw.write("\t"+(CollectionUtil.sizeOverlap(repeatSubsets.get("TRFEnd"), myIDs)>0 ? "TRUE" : "FALSE"));
		bw.write("\t"+(CollectionUtil.sizeOverlap(repeatSubsets.get("TRFSplice"), myIDs)>0 ? "TRUE" : "FALSE"));
}

	
	
	
	protected static void writeRepeatHeaders(BufferedWriter bw) throws IOException{

		// Repeat report headers
		// Standard column for each - TRUE/FALSE annotation if there is an overlap of repeats. 
		// Repeat fraction
		// Three TRUE/FALSE columns - whether repeats overlap with the TSS, the end of the transcript or a splice site.
		bw.write("\tTransposable\tTransposable fraction\tTransposablePromoter\tTransposableEnd\tTransposableSplice");
		bw.write("\tTandemRepeats\tTandemRepeats fraction\tTandemRepeatsPromoter\tTandemRepeatsEnd\tTandemRepeatsSplice");
	}

	/**
	 * Build the table for all the lincRNA clusters with the fullest list of possible columns.
	 * 
	 * Writes the coding genes table first, and then the table for the lincRNAs, with the lincRNAs clustered by their overlaps. 
	 * 
	 * @param specName Taxonomical identifier of the species which we want to process.
	 * @param orthologCluster2Info loaded orthology clusters with additional annotations. ID to: ClusterID	ManuallyCurated Type	Tissues	SequenceCons	SequenceConsAge SyntenyCons	SyntenyConsAge	SeqSimilarSpecies
	 * @param id2OrthologCluster Mapping from the ID of the gene and the cluster IDs detected by sequence similarity.
	 * @param id2SyntenyClusters Mapping from an ID to  IDs of synteny ortholog clusters
	 * @param clusterHeaders The headers for each of the columns in the ortholog clusters. 
	 * @param closestNeis
	 * @param bedFileTable
	 * @param cuffDiffCensors Sets of IDs to remove from specific expression profiles.
	 * @param ratioSpecTable Table with the specified ratios of profiles. Each row consists of the name of the ratio and the comma delimited column sets to average over. 
	 * 
	 * @throws IOException
	 */
	public static void buildCombinedTable(String specName, Map<String, String[]> orthologCluster2Info, Map<String, String> id2OrthologCluster, Map<String, Set<String>> id2SyntenyClusters, List<String> clusterHeaders, String outFile, LocatedGeneDb lincDB, LocatedGeneDb codingDB, 
			String[] tissues, String[] cuffDiffFiles, String[][] cuffDiffHeaders, AbstractList<Set<String>> cuffDiffCensors, AbstractList<String> expressionTypes, String[][] ratioSpecTable, String[][] bedFileTable, String[][] customFileTable,  Map<String,String[]> closestNeis, Map<String,SortedSet<String>> id2manual,String[] auxHeaders, Map<String, AbstractList<String[]>> auxMap, String[][] lincPhastTable, String[][] codingPhastTable,
			List<String> repeatHeaders, String[][] lincRepeatTable,String[][] lincTRFTable, String[][] geneRepeatTable, String[][] geneTRFTable, Map<String,Set<String>> enst2go, Map<String,String> enst2homologene, Map<String,Set<String>> paralogs, LocatedGeneDb ensRef, Set<String> homologeneClusters,
			AbstractList<String> geneLevelTableFiles
			) throws IOException{
		
				/***************************** Gene level data integration **********************************************************************************/
				AbstractList<String> geneLevelHeaders=new ArrayList<String>();
				Map<String,String[]> geneLevelData=new HashMap<>();
				
				int prevLen=0;
				for(String geneLevelFile : geneLevelTableFiles){
					System.out.println("Loading gene-level data from "+geneLevelFile);
					String[][] table=OutputUtilities.readStringTable(geneLevelFile, true);
					String[] headers=OutputUtilities.getLatestTableHeader().split("\t");
					for(int k=1; k<headers.length; k++) geneLevelHeaders.add(headers[k]);
					for(String[] row : table){
						String[] newData=new String[geneLevelHeaders.size()];
						if(geneLevelData.containsKey(row[0])) for(int k=0; k<geneLevelData.get(row[0]).length; k++) newData[k]=geneLevelData.get(row[0])[k];
						for(int k=1; k<headers.length; k++) newData[prevLen+k-1]=row[k];
					}
					prevLen+=headers.length-1;
				}
				/********************************************************************************************************************************************/

				
				System.out.println(lincPhastTable.length+"\tlincRNAs with PhastCons info");
				System.out.println(codingPhastTable.length+"\tcoding with PhastCons info");
				
				// For gene expression accounts (mean, expressed tissues etc.
				float minRPKMForEnriched=1;
				int minClusterSize=3;
				
				
				/**************************************** User custom data files integration ********************************************************************/
				// Load user defined files.
				AbstractList<String> customHeaders=new ArrayList<String>();
				AbstractList<String> customTypes=new ArrayList<String>();
				Map<String,AbstractList<Object>> customData=new HashMap<String,AbstractList<Object>>();
				int colSoFar=0;
				
				// Each custom file adds its non-$ columns to one list per ID. Position colSoFar+i
				// of every list holds the file's i-th column, so lists are padded with nulls
				// before and after.
				for(String[] customRow : customFileTable){
					String customType=customRow[1];
					String[][] table=OutputUtilities.readStringTable(customRow[0],true);
					List<String> headers=Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
					int myProperCols=0;
					for(int j=1; j<headers.size(); j++){
						if(headers.get(j).charAt(0)!='$'){ myProperCols++; customHeaders.add(headers.get(j)); customTypes.add(customType);}
					}
					
					Set<String>  seenIDs=new HashSet<String>();
					for(String[] row : table){
						// An ID repeated within one file keeps only its first row.
						if(row.length<1 || seenIDs.contains(row[0])) continue;
						seenIDs.add(row[0]);
						if(!customData.containsKey(row[0])){
							customData.put(row[0], new ArrayList<Object>());
							// An ID first seen in a later file gets one null for each earlier
							// column, so its values land at the right offset.
							for(int k=0; k<colSoFar ;k++){
								if(customType.equals("FLOAT") || customType.equals("MAX_FLOAT")) customData.get(row[0]).add(null);
								else customData.get(row[0]).add(null);
							}
						}
						if(customType.equals("FLOAT") || customType.equals("MAX_FLOAT")) {
							for(int j=1; j<headers.size(); j++){
								if(headers.get(j).charAt(0)!='$'){
									if(row.length>j && !row[j].equals("")) customData.get(row[0]).add(Float.parseFloat(row[j]));
									else customData.get(row[0]).add(Float.NaN);
								}
							}
						} else{
							for(int j=1; j<headers.size(); j++){
								if(headers.get(j).charAt(0)!='$'){
									if(j<row.length)customData.get(row[0]).add(row[j]);
									else customData.get(row[0]).add(null);
								}
							}
						} 
					}
					// IDs absent from this file are padded to the new width.
					for(String key : customData.keySet()){
						if(customData.get(key).size()<colSoFar+myProperCols){
							for(int k=customData.get(key).size(); k<colSoFar+myProperCols; k++){
								customData.get(key).add(null);
							}
						}
					}
					colSoFar+=myProperCols;
				}
				/********************************************************************************************************************************************/

				
				/**************************** Expression data integration ***********************************************************/
				int combinedCuffColumns=0;
				AbstractList<String> combinedCuffHeaders=new ArrayList<String>();
				for(int k=1; k<cuffDiffHeaders.length; k++){
					combinedCuffColumns+=cuffDiffHeaders[k].length;
					combinedCuffHeaders.addAll(Arrays.asList(cuffDiffHeaders[k]));
				}
				Map<String,float[]> cuffRPKMs=loadCuffRPKMs(cuffDiffFiles, cuffDiffHeaders, combinedCuffColumns, cuffDiffCensors, expressionTypes);

				AbstractList<float[]> codingRPKMs=new ArrayList<>();
				Map<String,float[]> codingRPKMap=new HashMap<>();
				
				Map<String,float[]> tissueRPKMs=new HashMap<String, float[]>();
				Map<String,int[]> tissueReads=new HashMap<String, int[]>();
				// Load the cufflinks table
				for(int k=1; k<tissues.length; k++){
					// The path is the directory in tissues[0] joined directly to the tissue name,
					// so the directory string must end with a separator. FPKM is read from column
					// 9.
					for(String[] row : OutputUtilities.readStringTable(tissues[0]+tissues[k]+".genes.fpkm_tracking", true)){
						if(!tissueRPKMs.containsKey(row[0])){
							// A new ID gets arrays filled with zeros, so a tissue file that lacks
							// the ID leaves 0 rather than NaN for it.
							tissueRPKMs.put(row[0], new float[tissues.length-1]);
							tissueReads.put(row[0], new int[tissues.length-1]);
						}
						tissueRPKMs.get(row[0])[k-1]=Float.parseFloat(row[9]);
					}
				}
				
				/***********************************************************************************************************************************************/


				Map<String,Map<String,Map<Long,Set<LocatedGene>>>> bedDBs=LincRNAEnhancerAnalysis.loadBinnedBedFiles(bedFileTable);
				
				Set<String> codingGeneIDs=new HashSet<>();
				// The coding table must be written first. It fills codingRPKMap, which supplies
				// the neighbour profiles, and codingGeneIDs, which keeps lincRNA profiles from
				// reusing coding gene IDs.
				writeCodingExpressionTable(codingDB, outFile, tissues, cuffDiffHeaders, ratioSpecTable, bedFileTable, bedDBs,customHeaders, customTypes, customData, minRPKMForEnriched, codingPhastTable, codingRPKMs,codingRPKMap, combinedCuffColumns, combinedCuffHeaders, tissueRPKMs, cuffRPKMs,enst2go,enst2homologene, repeatHeaders, geneRepeatTable,geneTRFTable,codingGeneIDs,homologeneClusters);
				
				System.out.println("Preparing combined table for "+lincDB.size()+" lincRNAs and "+codingDB.size()+" coding genes");
				
				// Repeat report columns
				Map<String,Set<String>> repeatSubsets=new HashMap<>();
				Map<String,Integer> idsWithRepeat=new HashMap<String,Integer>();
				Map<String,Integer> idsWithTRF=new HashMap<String,Integer>();
				initRepeatOverlap(lincRepeatTable, lincTRFTable, repeatHeaders, repeatSubsets, idsWithRepeat,idsWithTRF); 
				Set<LocatedGene> spatiallyClustered=LincRNASpatialClustering.countClustered(outFile+".clusteringReport.txt",lincDB, codingDB, minClusterSize);
				 
				Map<String,String[]> lincPhastMap=new HashMap<String,String[]>();
				for(String[] phastRow : lincPhastTable) lincPhastMap.put(phastRow[0], phastRow);
				
				/***************************** Combined table file - opening Buffered writers ***********************************/
				BufferedWriter bw=OutputUtilities.openOutput(outFile);
				BufferedWriter bwID2Clust=OutputUtilities.openOutput(outFile+".id2cluster.txt");

				bw.write("ClusterNum\tID\tSymbols\tManual\tEnsemblIDs\tEnsemblNames");
				bw.write("\tPosition\tStrand\tIsoforms\tClosest Neighbor name\tClosest neighbor distance\tClosest promoter distance\tDivergentWithClosestNeighbor");
				bw.write("\tMaximal coding same strand exon overlap\tMaximal coding same strand overlap\tMaximal coding antisense exon overlap\tMaximal coding antisense overlap");
				bw.write("\tDivergent\tClustered");
				writeRepeatHeaders(bw);
				bw.write("\tAverage total length\tAverage length\tAverage internal length\tAverage exons\tMinimum exons\tFirst exon\tLast exon\tLongest internal exon\tLongest exon\tMinimum intron");
				writeBEDColumnHeaders(bw,bedFileTable);
				bw.write("\tSyntenyOrthologClusters\tNumberSyntenyOrthologClusters\tOnlySyntenyOrthologClusters\tOrtholog cluster\tOrthologManual\tClusterType\tClusterTissues\tClusterSequenceConservation\tClusterSequenceConservationAge\tClusterSyntenyConservation\tClusterSyntenyConservationAge\tClusterSeqSimilarSpecies\tMousePosition");
				bw.write("\tOrthologClusterWithHuman\tSyntenyOrthologClustersWithHuman\tNumberSyntenyOrthologClustersWithHuman");
				bw.write("\tIntra-cluster paralogs\tInter-cluster paralogs\tInter-cluster paralog cluster numbers");
				for(int k=1; k<tissues.length; k++){ bw.write("\t"+tissues[k]);}
				for(int k=1; k<cuffDiffHeaders.length; k++) for(int j=0; j<cuffDiffHeaders[k].length; j++){
					bw.write("\t"+cuffDiffHeaders[0][k-1]+"/"+cuffDiffHeaders[k][j]);
				}
				bw.write("\tMedian rpkm"); bw.write("\tMaximal rpkm");
				bw.write("\tExpressed tissues");
				bw.write("\tEnriched tissue number");
				bw.write("\tEnriched tissues");
				bw.write("\tNeighbor median"); bw.write("\tNeighbor tissues expressed");bw.write("\tNeighbor tissues enriched");bw.write("\tNeighbor co-expression");
				bw.write("\tNeighbor common tissues");bw.write("\tNeighbor tissue overlap score");
				for(String[] ratioRow : ratioSpecTable)bw.write("\tRatio "+ratioRow[0]);
				if(auxHeaders!=null) for(String auxHeader : auxHeaders) bw.write("\t"+auxHeader);
				bw.write("\tPhastConsExon\tPhastConsIntron\tPhastConsExonNoFirst\tPhastConsExonIntronDiff\tPhastConsPromoter\tPhastConsPolyA\tPhastConsSpliceSite\tPhastConsSpliceSiteControl\tPhastConsSpliceSiteRatio");
				bw.write("\tPhastConsExonMax\tPhastConsSpliceSiteMax");
				for(String customHeader : customHeaders) bw.write("\t"+customHeader);
				bw.write("\tX\n");
				/*************************************************************************************************************/

								
				int totalLincs=0; int totalExpressed=0; int totalDev=0; int totalExpressedDev=0;

				// First pass: number every cluster on every chromosome, so paralogs on later
				// chromosomes can be mapped to a cluster number before the rows are written.
				Map<String,AbstractList<SortedSet<LocatedGene>>> clusterMap=new TreeMap<String,AbstractList<SortedSet<LocatedGene>>>();
				Map<String,Integer> id2cluster=new HashMap<String,Integer>();
				Map<Integer,SortedSet<LocatedGene>> num2cluster=new HashMap<Integer, SortedSet<LocatedGene>>();
				int numCluster=1;
				for(String chr : lincDB.getChrNames()){					
					AbstractList<SortedSet<LocatedGene>> clusters=LincUtils.clusterByOverlaps(lincDB, chr, false);
					
					for(SortedSet<LocatedGene> cluster : clusters){
						for(LocatedGene linc : cluster){
							id2cluster.put(linc.getIdentifier(), numCluster);
						}
						num2cluster.put(numCluster,cluster);
						numCluster++;
					}
					clusterMap.put(chr,clusters);
					
				}
				// The second pass walks the chromosomes and clusters in the same order and counts
				// from 1 again, so these numbers match id2cluster and the .id2cluster.txt file.
				numCluster=0;
				for(String chr : lincDB.getChrNames()){
					System.out.println(chr);
					for(SortedSet<LocatedGene> cluster : clusterMap.get(chr)){
						numCluster++;

						Map<String,String[]> phastRows=new HashMap<String,String[]>();
						String symb=getClusterSymbols(cluster);
						
						// Cluster name
						String name=getClusterName(cluster);
						
						// Closest neighbor 
						String neiDivergent="";
						String neiStr="";
						Map<String,Float> neiVals=new HashMap<String,Float>();
						// The key is the cluster name made by getClusterName, the same form
						// findClosestNeighbors wrote.
						if(closestNeis.get(name)!=null){
							neiDivergent=closestNeis.get(name)[3];
							// Long.MAX_VALUE means no qualifying coding gene was found, so it is
							// written as blank.
							neiStr+="\t"+closestNeis.get(name)[0]+"\t"+ (Long.parseLong(closestNeis.get(name)[1])<Long.MAX_VALUE ? closestNeis.get(name)[1] : "");
							neiStr+="\t"+closestNeis.get(name)[2]+"\t"+closestNeis.get(name)[3]+"\t"+closestNeis.get(name)[5]+"\t"+closestNeis.get(name)[6]+"\t"+closestNeis.get(name)[7]+"\t"+closestNeis.get(name)[8];
							
							// Index 4 is the closest coding gene's identifier. The coding table
							// put every coding member into codingRPKMap, so this finds its summed
							// profile.
							float[] rpkms=codingRPKMap.get(closestNeis.get(name)[4]); 
							if(rpkms!=null)	for(int k=0; k<rpkms.length; k++) neiVals.put(combinedCuffHeaders.get(k), rpkms[k]);
							
						} else{
							// Eight blanks for the eight neighbour columns written above.
							neiStr+="\t\t\t\t"; neiStr+="\t\t\t\t";
						}
	
	
						long totalLen=0,totalTotalLen=0, totalInternalLen=0; long minStart=Long.MAX_VALUE, maxEnd=0; int totalExons=0;
						// The intron sentinel is Integer.MAX_VALUE here, and the write below
						// compares against the same value.
						long minimumIntron=Integer.MAX_VALUE; int minExons=Integer.MAX_VALUE;
						char strand='?';
	
						// Divergence from coding gene
						boolean annotDivergent=false;
	
						int genesWithCons=0;
						
						// Auxiliary annotations of the cluster members
						AbstractList<String[]> auxRows=new ArrayList<String[]>();
						
						Set<String> myIDs=new HashSet<String>();
						Set<String> myGeneIDs=new HashSet<String>();
						
						long maxExon=0, maxInternalExon=0;
						long firstExonLen=0, lastExonLen=0;
	
						
						Set<String> syntenyClusters=new TreeSet<>();
						Set<String> clusterIDs=new HashSet<>();
						
						String[] clusterRow=null;
						for(LocatedGene gene : cluster){
							bwID2Clust.write(gene.getIdentifier()+"\t"+numCluster+"\n");

							clusterIDs.add(gene.getIdentifier());
							if(id2OrthologCluster.containsKey(gene.getIdentifier())){
								// When several members belong to ortholog clusters, the last one
								// iterated decides the cluster row.
								clusterRow=orthologCluster2Info.get(id2OrthologCluster.get(gene.getIdentifier()));
								
							}
							if(id2SyntenyClusters.containsKey(gene.getIdentifier())){
								syntenyClusters.addAll(id2SyntenyClusters.get(gene.getIdentifier()));
							}
							myIDs.add(gene.getIdentifier());
							minExons=Math.min(minExons, gene.sizeExons());
							if(gene.getIdentifier().split("\\|").length>=3){
								String[] toks=gene.getIdentifier().split(":")[0].split("\\|");
								myGeneIDs.add(toks[2]);
							}
	
							// Divergent transcription with an annotated coding gene
							if(!neiDivergent.equalsIgnoreCase("TRUE") && !annotDivergent && codingDB!=null && codingDB.getChrNames().contains(chr)) for(LocatedGene ogene : codingDB.getGenesByChr(chr)){
								if(ogene.getOrientation()!=gene.getOrientation() &&  Math.abs(gene.get5End()-ogene.get5End())<divergentThres){
									annotDivergent=true;
								}
							}
							if(lincPhastMap.containsKey(gene.getIdentifier())){ 
								phastRows.put(gene.getIdentifier(), lincPhastMap.get(gene.getIdentifier()));
							}
	
							if(gene.getOrientation()=='+'){
								firstExonLen=gene.getExon(0)[1]-gene.getExon(0)[0];
								lastExonLen=gene.getExon(gene.sizeExons()-1)[1]-gene.getExon(gene.sizeExons()-1)[0];
							} else{
								firstExonLen=gene.getExon(gene.sizeExons()-1)[1]-gene.getExon(gene.sizeExons()-1)[0];
								lastExonLen=gene.getExon(0)[1]-gene.getExon(0)[0];
							}
							
							for(int exonInd=0; exonInd<gene.sizeExons(); exonInd++){
								long[] exon=gene.getExon(exonInd);
								if(exonInd>0) minimumIntron=Math.min(minimumIntron, exon[0]-gene.getExon(exonInd-1)[1]);
								maxExon=Math.max(maxExon, exon[1]-exon[0]);
								if(exonInd>0 && exonInd<gene.sizeExons()-1){
									maxInternalExon=Math.max(maxInternalExon, exon[1]-exon[0]);
								}							
							}
							if(auxMap!=null && auxMap.containsKey(gene.getIdentifier())){
								auxRows.addAll(auxMap.get(gene.getIdentifier()));
							}
							// The strand written is that of the last member iterated.
							strand=gene.getOrientation();
							
							totalTotalLen+=gene.getLength();
							totalLen+=gene.getExonicLength();
							totalInternalLen+=(gene.getExonicLength()-firstExonLen-lastExonLen);
							minStart=Math.min(minStart,gene.getStart());
							maxEnd=Math.max(maxEnd, gene.getEnd());
							totalExons+=gene.sizeExons();
						}
				
						float avLen=(float)totalLen/cluster.size();
						float avTotalLen=(float)totalTotalLen/cluster.size();
						float avInternalLen=(float)totalInternalLen/cluster.size();
								
							bw.write(numCluster+"\t"+name);
							bw.write("\t"+symb);
							bw.write("\t"+fetchManual(cluster, id2manual));
							bw.write("\t"+fetchEnsemblIDs(cluster, ensRef));
							// With full overlaps we don't have an "exclusive" strand. 
							bw.write("\t"+chr+":"+minStart+"-"+maxEnd);
							bw.write("\t"+strand);
							bw.write("\t"+cluster.size());
							bw.write(neiStr);
							bw.write("\t"+(annotDivergent || neiDivergent.equalsIgnoreCase("TRUE")));
							// TRUE when any member is in the spatially clustered set.
							bw.write("\t"+(CollectionUtil.sizeOverlap(spatiallyClustered, cluster)>0 ? "TRUE" : "FALSE"));
							
							writeRepeatStats(bw, myIDs, totalLen, idsWithRepeat, idsWithTRF, repeatSubsets);
							
							// Length and exon stats
							bw.write("\t"+avTotalLen);
							bw.write("\t"+avLen);
							bw.write("\t"+avInternalLen);
							
							bw.write("\t"+((float)totalExons/cluster.size()));
							bw.write("\t"+minExons);
							bw.write("\t"+firstExonLen);
							bw.write("\t"+lastExonLen);
							bw.write("\t"+((maxInternalExon>0) ? maxInternalExon : ""));
							bw.write("\t"+maxExon);
							bw.write("\t"+((minimumIntron<Integer.MAX_VALUE) ? minimumIntron : ""));
							
							writeBEDOverlap(bw, chr, cluster, bedFileTable, bedDBs);
							
							// Synteny ortholog stats 
							String syntenyStr=syntenyClusters.toString();
							bw.write("\t"+syntenyStr.substring(1,syntenyStr.length()-1));
							bw.write("\t"+syntenyClusters.size());
							
							AbstractList<String> mySyntenyClustersWithHuman=new ArrayList<String>();
							for(String syntenyCluster : syntenyClusters){
								// Synteny cluster IDs come from the same rows that filled
								// orthologCluster2Info, so each lookup finds a row.
								if(orthologCluster2Info.get(syntenyCluster)[clusterHeaders.indexOf("SeqSimilarSpecies")].indexOf("hg19")>-1){
									mySyntenyClustersWithHuman.add(syntenyCluster);
								}
							}
							String mySyntenyClustersWithHumanStr=mySyntenyClustersWithHuman.toString().substring(1, mySyntenyClustersWithHuman.toString().length()-1);
							
							// The sequence-based ortholog cluster is left out of the synteny
							// count. Without one, all synteny clusters are counted.
							bw.write("\t"+(clusterRow==null ? syntenyClusters.size() : CollectionUtil.sizeSubtraction(syntenyClusters, Collections.singleton(clusterRow[clusterHeaders.indexOf("ClusterID")]))));
							String myOrthologCluster=null;
							String myOrthologClusterWithHuman="";
							if(clusterRow!=null){
								myOrthologCluster=clusterRow[clusterHeaders.indexOf("ClusterID")];
								bw.write("\t"+clusterRow[clusterHeaders.indexOf("ClusterID")]+"\t"+clusterRow[clusterHeaders.indexOf("ManuallyCurated")]+"\t"+clusterRow[clusterHeaders.indexOf("Type")]+"\t"+clusterRow[clusterHeaders.indexOf("Tissues")]+"\t"+clusterRow[clusterHeaders.indexOf("SequenceCons")]+"\t"+clusterRow[clusterHeaders.indexOf("SequenceConsAge")]+
										"\t"+clusterRow[clusterHeaders.indexOf("SyntenyCons")]+"\t"+clusterRow[clusterHeaders.indexOf("SyntenyConsAge")]+"\t"+clusterRow[clusterHeaders.indexOf("SeqSimilarSpecies")]+"\t"+(clusterHeaders.contains("mm9_seqSupportedPosition") ? clusterRow[clusterHeaders.indexOf("mm9_seqSupportedPosition")] : ""));
								myOrthologClusterWithHuman=clusterRow[clusterHeaders.indexOf("SeqSimilarSpecies")].indexOf("hg19")>-1 ? myOrthologCluster : "";
							} else{
								// Ten blanks for the ten ortholog cluster columns.
								bw.write("\t\t\t\t\t\t\t\t\t\t");
							}
							bw.write("\t"+myOrthologClusterWithHuman+"\t"+mySyntenyClustersWithHumanStr+"\t"+mySyntenyClustersWithHuman.size());
							
							int withParalogData=0;
							int allInterParalogs=0;
							int allIntraParalogs=0;
							Set<Integer> interParalogs=new TreeSet<Integer>();
							for(LocatedGene linc : cluster){
								if(paralogs.containsKey(linc.getIdentifier())){
									withParalogData++;
									// A paralog group includes the ID itself, hence the -1. Group
									// {a,b,c} against cluster {a,b} overlaps by 2, giving 1
									// intra-cluster paralog.
									allIntraParalogs+=CollectionUtil.sizeOverlap(clusterIDs, paralogs.get(linc.getIdentifier()))-1;
									Set<Integer> paraClusters=new HashSet<Integer>();
									// Paralogs outside the cluster count as distinct cluster
									// numbers. IDs that are in no lincRNA cluster are dropped.
									for(String id : CollectionUtil.getSubtraction(paralogs.get(linc.getIdentifier()), clusterIDs)){
										if(id2cluster.containsKey(id)) paraClusters.add(id2cluster.get(id));
									}
									allInterParalogs+=paraClusters.size();
									interParalogs.addAll(paraClusters);
								}
							}
							if(withParalogData>0){
								// Both counts are averaged over the members that have paralog
								// data.
								bw.write("\t"+(((float)allIntraParalogs)/withParalogData)+"\t"+(((float)allInterParalogs)/withParalogData)+"\t"+interParalogs);
							} else bw.write("\t\t\t");
							
							// Expression profile.
							int nExpressed=0;
							int nEnriched=0;
							// Add the sum of all cuff diff tissue RPKMs
							Map<String,Float> allVals=new HashMap<String,Float>();
					
							float[] rpkms=tissueRPKMs.get(name);
							int[] reads=tissueReads.get(name);
							for(int k=1; k<tissues.length; k++){
								if(rpkms!=null && !Float.isNaN(rpkms[k-1])){ if(rpkms[k-1]>=minRPKMForEnriched) nExpressed++; bw.write("\t"+rpkms[k-1]); }
								else bw.write("\t");
								if(rpkms!=null) allVals.put(tissues[k], rpkms[k-1]);
							}

							float[] lincRPKMs=new float[combinedCuffColumns]; Arrays.fill(lincRPKMs,Float.NaN);
							for(String id : myGeneIDs){
								if(codingGeneIDs.contains(id)) continue; // Lincs should never override annotated genes here
								float[] transcriptProfile=cuffRPKMs.get(id);
								if(transcriptProfile==null) continue;
								for(int k=0; k<combinedCuffColumns;k++){
									if(Float.isNaN(transcriptProfile[k])) continue;
									if(Float.isNaN(lincRPKMs[k])) lincRPKMs[k]=0;
									lincRPKMs[k]+=transcriptProfile[k];
								}
							}
							for(int k=0; k<combinedCuffColumns; k++){
								if(lincRPKMs!=null && !Float.isNaN(lincRPKMs[k])){ if(lincRPKMs[k]>=minRPKMForEnriched) nExpressed++; bw.write("\t"+lincRPKMs[k]);}
								else bw.write("\t");
								allVals.put(combinedCuffHeaders.get(k), lincRPKMs[k]);
							}
	
							Set<String> enrichedTissues=new TreeSet<String>();
							float[] valArr=null;
							if(!allVals.isEmpty()){
	
								// valArr keeps the NaNs, since the correlation ignores them, while
								// the median uses only non-NaN values.
								valArr=new float[allVals.size()];
								List<Float> nonNanVals=new ArrayList<Float>();
								// Special handling needed if NaNs are present. 
								int vCount=0; float maxVal=0;
								boolean anyFound=false;
								for(String cuff : allVals.keySet()) {
									float val=allVals.get(cuff);
									if(!Float.isNaN(val)){
										nonNanVals.add(val); 
										maxVal=Math.max(val, maxVal);
										anyFound=true;
									}
									valArr[vCount++]=val;
								}
								float med=VecCalc.getPercentile(50, ListCalc.getFloatArr(nonNanVals));
	
								for(String cuff : allVals.keySet()){
									float val=allVals.get(cuff);
									if(!Float.isNaN(val) && val>med*3 && val>minRPKMForEnriched){ enrichedTissues.add(cuff); nEnriched++;}
								}
								// When every value is NaN, median and maximum are blank.
								if(!anyFound) bw.write("\t\t");
								else{
									bw.write("\t"+med);
									bw.write("\t"+maxVal);
								}
							} else bw.write("\t\t");
							boolean isExpressed=false;
							if(nExpressed>0){ isExpressed=true; totalExpressed++;}
							bw.write("\t"+nExpressed);
							bw.write("\t"+nEnriched);
							bw.write("\t"+enrichedTissues.toString());
							
							// Calculate the correlation between the two sets
							int neiExpressed=0;
							int neiEnriched=0;
							Set<String> neiEnrichedTissues=new HashSet<String>();
							float[] neiRPKMs=null;
							if(!neiVals.isEmpty() && !allVals.isEmpty()){
								neiRPKMs=new float[neiVals.size()];
								int vCount=0;
								for(String cuff : neiVals.keySet()){
									neiRPKMs[vCount++]=neiVals.get(cuff);
								}
								float neiMed=VecCalc.getPercentile(50, neiRPKMs);
								bw.write("\t"+neiMed);
								for(String cuff : neiVals.keySet()){
									float val=neiVals.get(cuff);
									if(!Float.isNaN(val) && val>minRPKMForEnriched){ neiExpressed++; if(val>neiMed*3){ neiEnriched++;  neiEnrichedTissues.add(cuff);}}
								}
								bw.write("\t"+neiExpressed+"\t"+neiEnriched);
							} else{
								bw.write("\t\t\t");
							}
							
							if(!allVals.isEmpty() && !neiVals.isEmpty() && VecCalc.getMax(neiRPKMs)>0 && VecCalc.getMax(valArr)>0){
								bw.write("\t"+SimpleCorrelationAnalysis.computeSimilarityIgnoringNaNs(neiRPKMs,valArr,CorrelationType.PEARSON_CORRELATION)[0]);
								bw.write("\t"+CollectionUtil.sizeOverlap(enrichedTissues, neiEnrichedTissues));
								int nTissues=CollectionUtil.sizeUnion(enrichedTissues, neiEnrichedTissues);
								// This is overlap over union of the two enriched sets. {A,B} and
								// {B,C} give 1/3.
								bw.write("\t"+((nTissues>0) ? ((float)CollectionUtil.sizeOverlap(enrichedTissues, neiEnrichedTissues)/nTissues) : ""));
							} else{
								bw.write("\t\t\t");
							}
							
							// Ratios of expression	
							for(String[] ratioRow : ratioSpecTable){writeRatio(bw, allVals, ratioRow);}
	
							// One auxiliary row is written as is. With several rows, each column
							// joins their values with '|'. Headers with no rows get one blank
							// each.
							boolean withAux=false;
							if(auxHeaders!=null){
								if(!auxRows.isEmpty()) for(int j=0; j<auxRows.get(0).length; j++){
									String val=auxRows.get(0)[j];
									withAux=true;
									if(auxRows.size()==1) bw.write("\t"+val);
									else{ 
										bw.write("\t"); 
										for(int h=0; h<auxRows.size(); h++) {
											if(h>0)	bw.write("|"); 
											bw.write(auxRows.get(h)[j]);
										}
									}
	
								} else for(String val : auxHeaders){
									bw.write("\t");
								}
							}
							// Any auxiliary row makes the cluster count as developmental, since
							// the only auxiliary source is the developmental list.
							if(withAux){totalDev++; if(isExpressed) totalExpressedDev++;}
							
							writePhastScores(bw, phastRows);
							
							writeCustomData(cluster, myOrthologCluster, customHeaders, customTypes, customData, bw);
							
							// The 0 fills the final X column.
							bw.write("\t0\n");
							totalLincs++;
						}
					}
				bw.close(); bwID2Clust.close();
				System.out.println(totalLincs+"\tTotal lincs");				
				System.out.println(totalExpressed+"\tTotal expressed");
				System.out.println(totalDev+"\tTotal developmental");
				System.out.println(totalExpressedDev+"\tTotal developmental expressed");
	}	
	
	/**
	 * Writes one column per custom header for a cluster. FLOAT gives the mean, MAX_FLOAT the
	 * maximum, and the CLUSTER types the distinct string values.
	 */
	protected static void writeCustomData(Collection<LocatedGene> cluster, String orthologCluster, AbstractList<String> customHeaders, AbstractList<String> customTypes, Map<String, AbstractList<Object>> customData, BufferedWriter bw) throws IOException{
		// Custom module additional input
		Set<String>[] customVals=new Set[customHeaders.size()];
		for(int k=0; k<customHeaders.size(); k++) customVals[k]=new TreeSet<String>();
		float[] customSums=new float[customHeaders.size()]; float[] customMax=new float[customHeaders.size()];
		int[] customCounts=new int[customHeaders.size()];


		for(LocatedGene gene : cluster){
			String id;
			for(int j=0; j<customHeaders.size(); j++){
				if(customTypes.get(j).trim().equals("POSITION")){
					
					// In this case we check for overlap with any of the reference elements (parsed from the position keys)
					for(String key : customData.keySet()) if(key.indexOf("chr")!=-1 && key.indexOf(":")!=-1 && key.indexOf("-")!=-1){
						AbstractList<Object> prof=customData.get(key);
						GenePositionInfo pos=new GenePositionInfo(key, '+');
						if(pos.getOverlap(gene.getPosition())>0) customVals[j].add(prof.get(j).toString());
					}
				} else{	
					// CLUSTER_TRANS uses |-field 3 before ':', CLUSTER_GENE uses field 2,
					// CLUSTER_ORTHOLOG uses the ortholog cluster ID, and every other type uses the
					// full identifier.
					if(customTypes.get(j).trim().equals("CLUSTER_TRANS")) id=gene.getIdentifier().split(":")[0].split("\\|")[3];
					else id=gene.getIdentifier();
					if(customTypes.get(j).trim().equals("CLUSTER_GENE")) id=gene.getIdentifier().split(":")[0].split("\\|")[2];
					
					if(customTypes.get(j).trim().equals("CLUSTER_ORTHOLOG")) id=orthologCluster;
					if(customData.containsKey(id)){
						AbstractList<Object> prof=customData.get(id);
						if(customTypes.get(j).equals("FLOAT") || customTypes.get(j).equals("MAX_FLOAT")){
							Float f=((Float)prof.get(j));
							if(f!=null && !Float.isNaN(f)){
								customSums[j]+=f;
								customCounts[j]++;
								customMax[j]=Math.max(customMax[j], f);
							}
						} else if(customTypes.get(j).indexOf("CLUSTER")>-1){
							if(prof.get(j)!=null && !(prof.get(j) instanceof String)){
								System.out.println(id);
								System.out.println(j);
								System.out.println(customHeaders.get(j));
								System.out.println(prof);
							}
							String s=(String)prof.get(j);
							if(s!=null) {
								if(customTypes.get(j).equals("CLUSTER_MULTIPLE")){
									// CLUSTER_MULTIPLE values are $$$ lists and each part is kept
									// separately.
									for(String token : s.split("\\$\\$\\$")) customVals[j].add(token);
								} 
								else customVals[j].add(s);
							}
						} else throw new IllegalStateException("Unknown data type "+customTypes.get(j));
					}
				}
			}
		}
		for(int i=0; i<customHeaders.size(); i++){
			bw.write("\t");
			// A column with no values is left blank.
			if(customCounts[i]<=0 && customVals[i].isEmpty()) continue;
			// The mean is written with three decimals.
			if(customTypes.get(i).equals("FLOAT")) bw.write(String.format("%3.3f",(customSums[i]/customCounts[i])));
			else if(customTypes.get(i).equals("MAX_FLOAT")) bw.write(String.format("%3.3f",(customMax[i])));
			else if(customVals[i].size()==1) bw.write(customVals[i].iterator().next().toString());
			else if(customVals[i].size()>1){
				String str=customVals[i].toString();
				bw.write(str.substring(1,str.length()-1));
			}
		}
	}

	/**
	 * Writes eleven phastCons columns from row columns 6 to 16, each the maximum over the
	 * cluster's rows. A column is blank where no row has a value.
	 */
	protected static void writePhastScores(BufferedWriter bw, Map<String,String[]> phastRows) throws IOException{
		float maxVal=Float.NaN;
		if(!phastRows.isEmpty()){
			for(int k=6; k<17; k++){
				maxVal=Float.NaN;
				for(String[]  phastRow : phastRows.values()){
					if(phastRow.length>k && !phastRow[k].equals("")){
						float val=Float.parseFloat(phastRow[k]);
						if(Float.isNaN(maxVal)) maxVal=val;
						else maxVal=Math.max(val, maxVal);
					}
				}
				if(!Float.isNaN(maxVal)) bw.write("\t"+maxVal); else bw.write("\t");
			}
		} else{
			// Eleven tabs keep the columns in line when no member has phastCons data.
			bw.write("\t\t\t\t\t\t\t\t\t\t\t");
		}	
	}

	/**
	 * Print out the frequencies of each of the enriched tissues in the combined tables.
	 * @throws IOException
	 */
	public void analyzeEnrichedTissues() throws IOException{
		analyzeEnrichedTissues("lincs/neuro/md5.combinedTable.txt");
		analyzeEnrichedTissues("lincs/neuro/md5.combinedTable.txt.codingExp.txt");
	}

	/**
	 * Counts how often each tissue occurs in the "Enriched tissues" column of one table.
	 */
	public void analyzeEnrichedTissues(String filename) throws IOException{
		
		String[][] table=OutputUtilities.readStringTable(filename,true);
		List<String> headers=Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		
		int tissueInd=headers.indexOf("Enriched tissues");
		Map<String,Integer> countMap=new TreeMap<String,Integer>();
		for(String[] row : table){
			if(row[tissueInd].equals("")) continue;
			// The cell is a TreeSet string such as "[a, b]", so brackets are cut and it is split
			// on ", ".
			for(String tissue : row[tissueInd].substring(1,row[tissueInd].length()-1).split(", ")){
				if(tissue.trim().equals("")) continue;
				CollectionUtil.incCountMap(countMap, tissue);
			}
		}
		for(String key : countMap.keySet()){
			System.out.println(key+"\t"+countMap.get(key));
		}
	}

	public void prepareProperManuals() throws IOException{
		LocatedGeneDb zfManual=AnalyzeChromatinMarks.initLincManual();
		zfManual.writeTwoColumn("/Volumes/examplelab-shared/data/manuals/dr7.manual.proper.txt");
	}
	
	/**
	 * Replace the gene IDs in the cufflinks tables and in the lincRNA and coding BED files with fixed FIXEDn IDs. 
	 * @throws IOException
	 */
	public void fixHumanGenesIDs() throws IOException{
		AbstractList<String> names=OutputUtilities.readIds("/Volumes/examplelab-shared/data/human/cufflinks/LymphNode.genes.fpkm_tracking");
		Map<String,String> id2fixed=new HashMap<String,String>();
		Map<String,String> gene2fixed=new HashMap<String,String>();
		int fixCount=1;
		for(String name : names){
			// Numbering follows file order from 1, and every |-part of a name maps to the same
			// FIXEDn.
			gene2fixed.put(name, "FIXED"+fixCount);
			for(String id : name.split("\\|")) id2fixed.put(id, "FIXED"+fixCount);
			fixCount++;
		}
		
		String[] tissues={"Helas3.Cell", "Helas3.Cytosol", "Helas3.Nucleus"};
		for(String tissue : tissues){
			BufferedWriter bw=OutputUtilities.openOutput("/Volumes/examplelab-shared/data/human/cufflinks/"+tissue+"_fixed.genes.fpkm_tracking");
			for(String[] row : OutputUtilities.readStringTable("/Volumes/examplelab-shared/data/human/cufflinks/"+tissue+".genes.fpkm_tracking", false)){
				bw.write(gene2fixed.get(row[0]));
				for(int k=1; k<row.length; k++) bw.write("\t"+row[k]);
				bw.write("\n");
			}
			bw.close();
		}
		
		LocatedGeneDb humanLincs=AnalyzeDevelopmentalTFs.loadHumanLincs();
		LocatedGeneDb humanGenes=LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), "/Volumes/examplelab-shared/ucsctracks/hg19/hg19.combinedDB3.annot.bed.coding.bed.gz",true, CompressionType.GZIP, "\t");
		fixIDs(humanLincs, id2fixed);
		fixIDs(humanGenes,id2fixed);
		
		LincUtils.writeBEDFile(humanLincs, "/Volumes/examplelab-shared/ucsctracks/hg19/combinedDB3.lincs.f1.pure_fixed.bed.gz", "",true, false, CompressionType.GZIP);
		LincUtils.writeBEDFile(humanGenes, "/Volumes/examplelab-shared/ucsctracks/hg19/combinedDB3.annot.bed.coding_fixed.bed.gz", "",true, false, CompressionType.GZIP);
	}
	
	/**
	 * Inserts the fixed ID as a new |-field 2, keeping the old field after it. "a|b|T1:2|x"
	 * becomes "a|b|FIXEDn|T1:2|x".
	 */
	protected void fixIDs(LocatedGeneDb humanLincs, Map<String, String> id2fixed) {
		for(String chr : humanLincs.getChrNames()){
			for(LocatedGene gene : humanLincs.getGenesByChr(chr)){
				String id=gene.getIdentifier();
				String tid=gene.getIdentifier().split("\\|")[2].split(":")[0];
				if(id2fixed.containsKey(tid)){
					String newID=id.split("\\|")[0]+"|"+id.split("\\|")[1]+"|"+ id2fixed.get(tid);
					for(int k=2; k<id.split("\\|").length; k++) newID+="|"+id.split("\\|")[k];
					gene.setIdentifier(newID);
				}
			}
		}
	}

	/**
	 * Join two tabular files of queries merging the columns and showing GO annotations. 
	 * @param file1
	 * @param file2
	 * @param outFile
	 * @throws IOException
	 */
	public void mergeQueries(String file1, String file2, String outFile) throws IOException{
		String[][] table1=OutputUtilities.readStringTable(file1,true);
		List<String> header1=Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		
		String[][] table2=OutputUtilities.readStringTable(file2,true);
		List<String> header2=Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		
		Map<String,String[]> map1=new HashMap<String,String[]>();
		Map<String,String[]> map2=new HashMap<String,String[]>();
		
		for(String[] row : table1){
			if(row.length<10) continue;
			// Rows are keyed by each uppercased ", "-separated symbol, and a later row replaces an
			// earlier one.
			for(String id : row[header1.indexOf("Symbol")].split("\\, ")){  map1.put(id.toUpperCase(),row);}
		}
		for(String[] row : table2){
			if(row.length<10) continue;
			for(String id : row[header2.indexOf("Symbol")].split("\\, ")){  map2.put(id.toUpperCase(),row);}
		}
		
		BufferedWriter bw=OutputUtilities.openOutput(outFile);
		bw.write("Sybmol\tAverage Pearson\tPearson1\tPearson2\tAverage Spearman\tSpearman1\tSpearman2\tGO annotations1\tGO annotations2\n");
		// Only symbols present in both tables are written.
		for(String symbol : CollectionUtil.getOverlap(map1.keySet(), map2.keySet())){
			String[] row1=map1.get(symbol);
			String[] row2=map2.get(symbol);
			
			float pear1=Float.parseFloat(row1[header1.indexOf("Pearson")]);
			float pear2=Float.parseFloat(row2[header2.indexOf("Pearson")]);
			
			float spear1=Float.parseFloat(row1[header1.indexOf("Spearman")]);
			float spear2=Float.parseFloat(row2[header2.indexOf("Spearman")]);
			
			bw.write(symbol+"\t"+
					(pear1+pear2)/2+"\t"+pear1+"\t"+pear2+"\t"+
					(spear1+spear2)/2+"\t"+spear1+"\t"+spear2+"\t"+
					row1[header1.indexOf("GO annotations")]+"\t"+row2[header2.indexOf("GO annotations")]);
			bw.write("\n");
		}
		bw.close();
	}
	
	
	/**
	 * The first argument picks the command: compile, prepare_gtex_table, query or merge_queries.
	 * With no arguments the fixed renaming below runs.
	 */
	public static final void main(String[] args) throws IOException{
		PrepareCombinedLincTables script=new PrepareCombinedLincTables();
		if(args.length>0){
			if(args[0].equals("compile")){
				if(args.length<12){
					System.out.println(" compile SPECIES OUTPUT_DIR CODING_BED_FILE EXPRESSION_FILE_DATA RATIO_FILE_DATA REPEAT_FILE_DIRECTORY PHYLODATA_ROOT BED_FILE_DATA CUSTOM_FILE_DATA ENSEMBL_REFERENCE");
					return;
				}
				AbstractList<String> argList=new ArrayList<>();
				AbstractList<String> geneLevelTables=new ArrayList<>();
				for(int argInd=1; argInd<args.length; argInd++){
					// -geneLevel may appear anywhere and takes the next argument. All other
					// arguments stay positional, and eleven are read.
					if(args[argInd].equals("-geneLevel")){ geneLevelTables.add(args[++argInd]);}
					else argList.add(args[argInd]);
				}
				System.out.println("SPECIES: "+argList.get(0));
				System.out.println("OUTPUT_DIR: "+ argList.get(1));
				System.out.println("CODING_BED_FILE: "+argList.get(2));
				System.out.println("EXPRESSION_FILE_DATA: "+argList.get(3));
				System.out.println("RATIO_FILE_DATA: "+argList.get(4));
				System.out.println("REPEAT_FILE_DIRECTORY: "+argList.get(5));
				System.out.println("PHYLODATA_ROOT: "+argList.get(6));
				System.out.println("BED_FILE_DATA: "+argList.get(7));
				System.out.println("CUSTOM_FILE_DATA: "+argList.get(8));
				System.out.println("ENSEMBL_REFERENCE: "+argList.get(9));
				System.out.println("ORTHOLOGY_CLUSTERS: "+argList.get(10));
				System.out.println("GENE_LEVEL_TABLES: "+geneLevelTables);

				
				script.buildCombinedTable(argList.get(0),argList.get(1),argList.get(2),argList.get(3),argList.get(4),argList.get(5),argList.get(6),argList.get(7),argList.get(8),argList.get(9),argList.get(10), geneLevelTables);
			} else if(args[0].equals("prepare_gtex_table")){
				script.prepareGTeXTable(args[1], args[2], args[3], args[4]);
			}
			
			else if(args[0].equals("query")){
				if(args.length<5){
					System.out.println(" query QUERY_GENE SPECIES EXPRESSION_FILE_DATA OUTPUT_DIR");
					return;
				}
				script.queryCoExpression(args[1], args[2], args[3], args[4]);
			} else if(args[0].equals("merge_queries")){
				if(args.length<4){
					System.out.println(" merge_queries TABLE_FILE1 TABLE_FILE2 OUTFILE");
					return;
				}
				script.mergeQueries(args[1],args[2],args[3]);
			} 
		} else{
			// Fix one of the gene annotation lists
			script.fixGeneNameViaMergedGFT("xt3","/home/labs/examplelab/shared/data/xenopus/merge_v1.annot.bed.coding.bed.gz", "/home/labs/examplelab/shared/data/xenopus/merge_v1.annot.bed.coding_fixed.bed.gz","/home/labs/examplelab/shared/data/xenopus/merge_v1/merged.gtf","oId");
		}
	}

}
