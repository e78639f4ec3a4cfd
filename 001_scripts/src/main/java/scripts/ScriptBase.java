package scripts;

import edu.mitetix.compbio.algorithm.SimilarityAnalysis;
import edu.mitetix.compbio.annot.OntologyDAG;
import edu.mitetix.compbio.annot.OntologyMapping;
import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.ds.MatrixData;
import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.expression.DataTransformation;
import edu.mitetix.compbio.expression.MatrixDataFilter;
import edu.mitetix.compbio.expression.algo.MatrixCollapsor;
import edu.mitetix.compbio.expression.algo.MatrixCollapsor.CollapsingEntity;
import edu.mitetix.compbio.expression.algo.MatrixDataNormalizer;
import edu.mitetix.compbio.expression.algo.MissingValueEstimator;
import edu.mitetix.compbio.expression.algo.MissingValueEstimator.EstimationMethod;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.expression.util.ExpressionFileReader;
import edu.mitetix.compbio.expression.util.ExpressionFileWriter;
import edu.mitetix.compbio.genedb.DefaultDomainLoader;
import edu.mitetix.compbio.genedb.GeneDB;
import edu.mitetix.compbio.genedb.NCBIGeneDB;
import edu.mitetix.compbio.genedb.SGDGeneDB;
import edu.mitetix.compbio.graph.GraphUtilities;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.interaction.algo.ConnectivityAnalysis;
import edu.mitetix.compbio.interaction.parsers.DefaultNetworkLoader;
import edu.mitetix.compbio.med.graph.Node;
import edu.mitetix.compbio.pathway.AnnotationDBManager;
import edu.mitetix.compbio.pathway.DefaultAnnotationDBLoader;
import edu.mitetix.compbio.profiles.KogDB;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.species.PreloadIDTranslator;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.OutputUtilities.CompressionType;
import edu.mitetix.compbio.util.ProgressManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * This is a set of functions that can be used in scripts
 * or other programs. These scripts usually address a single
 * type of DB, i.e. human, fly etc, so this base class encapsulates
 * some commonly used logic. 
 * 
 * This class does not extend any class that stores global created objects.
 */
public class ScriptBase 
{
	/**
	 * Ontology DAGs and mappings stay null until initSCEAnnotations or initHumanAnnotations runs;
	 * each of those calls replaces all six fields.
	 */
	protected OntologyDAG _bpont=null;
	protected OntologyDAG _mfont=null;
	protected OntologyDAG _ccont=null;
	
	protected OntologyMapping _bpmapping=null;
	protected OntologyMapping _ccmapping=null;
	protected OntologyMapping _mfmapping=null;
	
	/**
	 * Loads a human BED file into a LocatedGeneDb. Files ending with ".gz" are read as GZIP.
	 * @param fileName
	 * @return
	 * @throws IOException 
	 */
	public LocatedGeneDb loadBED(String fileName) throws IOException
	{
		// Species is always human and fields are tab-separated; only a ".gz" suffix selects GZIP,
		// so any other name is read uncompressed.
		LocatedGeneDb db=LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), fileName, true, fileName.endsWith(".gz")?CompressionType.GZIP:CompressionType.UNCOMPRESSED, "\t");
		return db;
	}
	
	/**
	 * This function processes the input for functions that contain both 
	 * command line style arguments (starting with "-") and data file name fields.
	 * 
	 * @param inArgs
	 * @param outParams
	 * @param dataFileNames
	 */
	public void processArgs(String[] inArgs,Map<String,String> outParams, AbstractList<String> dataFileNames)
	{
		// A "-" argument takes the next argument as its value, so "-n 5 a.txt" gives {"-n":"5"}
		// and ["a.txt"]. Every argument must be non-empty and each flag must have a following
		// value; a repeated flag keeps its last value.
		for (int k=0;k<inArgs.length;k++)
		{
			if (inArgs[k].charAt(0)=='-')
			{
				outParams.put(inArgs[k],inArgs[k+1]);
				// Skips the value already consumed by the flag.
				k++;
			} else
				dataFileNames.add(inArgs[k]);
		}
	}
	
	/**
	 * Loads the SCE network into an InteractionMap, using identifiers from the passed GeneDB.
	 * 
	 * @return
	 * @throws IOException 
	 */
	public InteractionMap loadSCENet(GeneDB domain) throws IOException
	{
		return new DefaultNetworkLoader(getRoot()).loadSCENet(domain);
	}
	
	/**
	 * Adjusts the floor and ceiling values in the dataset.
	 * @param expData
	 */
	public void setFloorCeiling(ExtendedDataMatrix expData, float floor,float ceiling)
	{
		MatrixDataNormalizer mdn=new MatrixDataNormalizer(expData);
		mdn.setFloorCeiling(floor,ceiling);
	}
	
	/**
	 * Loads SCE annotations
	 * @param domain
	 * @return
	 * @throws IOException
	 */
	public AnnotationDBManager initSCEAnnotations(GeneDB domain) throws IOException
	{
		// All paths are built by plain concatenation onto the root, so the root must end with a
		// separator.
		DefaultAnnotationDBLoader dadb=new DefaultAnnotationDBLoader(SysbioSystem.getRoot());
		AnnotationDBManager annotDB=dadb.loadSCEAnnotations(domain);
		
		// The loader exposes these only after a load call, so they are read after
		// loadSCEAnnotations.
		_bpmapping=dadb.getBPOntologyMapping();
		_bpont=dadb.getBPOntologyDAG();
		_mfmapping=dadb.getMFOntologyMapping();
		_mfont=dadb.getMFOntologyDAG();
		_ccmapping=dadb.getCCOntologyMapping();
		_ccont=dadb.getCCOntologyDAG();
		
		System.out.println("Finished initializing " +annotDB.size()+" annotation dbs");
		
		return annotDB;
	}
	
	/**
	 * Loads human annotations
	 * @param domain
	 * @return
	 * @throws IOException
	 */
	public AnnotationDBManager initHumanAnnotations(GeneDB domain) throws IOException
	{
		DefaultAnnotationDBLoader dadb=new DefaultAnnotationDBLoader(SysbioSystem.getRoot());
		// The domain must be an NCBIGeneDB or the cast throws ClassCastException.
		AnnotationDBManager annotDB=dadb.loadHumanAnnotations((NCBIGeneDB)domain);
		
		_bpmapping=dadb.getBPOntologyMapping();
		_bpont=dadb.getBPOntologyDAG();
		_mfmapping=dadb.getMFOntologyMapping();
		_mfont=dadb.getMFOntologyDAG();
		_ccmapping=dadb.getCCOntologyMapping();
		_ccont=dadb.getCCOntologyDAG();
		
		return annotDB;
	}

	public static String getRoot() {
		return SysbioSystem.getRoot();
	}

	/**
	 * Runs the script's analysis; each script that has one overrides this.
	 * 
	 * @throws IOException
	 */
	public void operate() throws IOException {
		throw new UnsupportedOperationException(getClass().getName()+" has no operation");
	}

	/**
	 * This function is used by algorithms to remove any components of the network that do not 
	 * contain any of the interactors in the tracked set or are too small.
	 * 
	 * @param im
	 * @param idSet
	 * @param minSize
	 */
	public void removeNonContributingComponents(InteractionMap im,Set idSet,int minSize)
	{
		// Components are computed once up front, so removals inside the loop do not change the
		// list being iterated.
		AbstractList<Set<Node>> comps=GraphUtilities.getConnectedComponents(im);
		System.out.println(comps.size()+" connected components");
		for (Set<Node> comp : comps)
		{

			boolean tokeep=false;
			// A component below minSize is removed even if it holds a tracked identifier;
			// otherwise one matching interactor is enough to keep it.
			if (comp.size()>=minSize)
				for (Node node : comp)
				{
					Interactor n=(Interactor)node;
					if (idSet.contains(n.getIdentifier())) {
						tokeep=true;
					}
				}
			if (!tokeep)
				im.removeInteractors(comp);
		}
		// Recomputed only to report how many components remain.
		comps=GraphUtilities.getConnectedComponents(im);
		System.out.println(comps.size()+" contributing components");
		
	}
	
	/**
	 * This outputs an expression data file to a text file that can be parsed by the {@link edu.mitetix.compbio.expression.util.ExpressionFileReader} 
	 * class.
	 * @param filename
	 * @param data
	 * @throws IOException
	 */
	public void writeDataTextFile(String filename,MatrixData data) throws IOException
	{
		ExpressionFileWriter efw=new ExpressionFileWriter();
		efw.writeData(filename,data);
	}
	
	/**
	 * This outputs an expression data file to a text file that can be parsed by the {@link edu.mitetix.compbio.expression.util.ExpressionFileReader} 
	 * class.
	 * @param filename
	 * @param data
	 * @throws IOException
	 */
	public void writeDataTextFile(String filename,MatrixData data,boolean writeSeries) throws IOException
	{
		ExpressionFileWriter efw=new ExpressionFileWriter();
		efw.setWriteSeries(writeSeries);
		efw.writeData(filename,data);	
	}
	
	public void writeData(String filename,ExtendedDataMatrix data) throws IOException
	{
		// Output is in the binary layout that readData expects.
		BufferedOutputStream bos=new BufferedOutputStream(new FileOutputStream(filename));
		DataOutputStream dos=new DataOutputStream(bos);
		try
		{
			System.out.println("Writing the expression data in binary format to "+filename+"...");
			data.writeBinary(dos, new ProgressManager(true));
			System.out.println("Expression data written ("+data.sizeProbes()+" probes)");
		} finally
		{
			bos.close();
			dos.close();
		}
	}
	
	public void readData(String filename,ExtendedDataMatrix data) throws IOException
	{
		System.out.println("Loading binary data file...");
		// Fills the passed matrix in place rather than returning a new one.
		DataInputStream dis=new DataInputStream(new BufferedInputStream(new FileInputStream(filename)));
		try
		{
			data.readBinary(dis,new ProgressManager(true));
		} finally
		{
			dis.close();
		}
		System.out.println("Finished reading data file with "+data.sizeProbes()+" probes and "+
										data.sizeConditions()+" conditions");
	}
	
	
	
	/**
	 * This function stores the interaction network in a binary format.
	 * @param filename
	 * @throws IOException
	 */
	public void writeInteractionMap(String filename,InteractionMap im) throws IOException
	{
		// Produces the binary layout read back by readInteractionMap.
		DataOutputStream dos=OutputUtilities.openBinaryOutput(filename);
		im.writeBinary(dos, new ProgressManager(true));
		dos.close();

	}
	
	
	public InteractionMap readInteractionMap(String filename) throws IOException 
	{
		System.out.println("Reading binary interaction map...");
		DataInputStream dis=OutputUtilities.openBinaryInput(filename);
		InteractionMap im=InteractionMap.readBinary(dis, new ProgressManager(true));
		dis.close();
		System.out.println("Finished reading "+im.sizeInteractors()+" nodes and "+im.sizeInteractions()+" edges");
		return im;
	}
	
	/**
	 * Loads the full mouse interaction networks 
	 * @param domain
	 * @return
	 * @throws IOException
	 */
	public InteractionMap loadMouseNet(GeneDB domain) throws IOException
	{
		return new DefaultNetworkLoader(getRoot()).loadMouseNet(domain);
	}
	
	/**
	 * Loads the full human interaction networks 
	 * @param domain
	 * @return
	 * @throws IOException
	 */
	public InteractionMap loadHumanNet(GeneDB domain) throws IOException
	{
		return new DefaultNetworkLoader(getRoot()).loadHumanNet(domain);
	}
	
	/**
	 * Loads an uncompressed data file of HG-U133A expression data, collapsed by symbol.
	 * 
	 * @param filename
	 * @throws IOException
	 */
	public void loadHGU133Data(String filename,ExtendedDataMatrix collapsedData,boolean containsSymbol,
			EstimationMethod missingValueScheme) throws IOException
	{
		// Platform is fixed to "HG-U133A" and the file is always read uncompressed.
		loadCollapsedData(filename,"HG-U133A",collapsedData,containsSymbol,missingValueScheme,CompressionType.UNCOMPRESSED);
	}
	
	public static NCBIGeneDB loadHSADomain(Species species)
	{
		return new DefaultDomainLoader(SysbioSystem.getRoot()).loadHSADomain(species);
	}
	
	/**
	 * Loads the default gene domain
	 * @return
	 */
	public GeneDB loadDefaultDomain(Species species) throws IOException
	{
		return new DefaultDomainLoader(SysbioSystem.getRoot()).loadDefault(species);
	}
	
	/**
	 * Loads the SCE domain
	 * @return
	 * @throws IOException
	 */
	public SGDGeneDB loadSCEDomain() throws IOException
	{
		return new DefaultDomainLoader(SysbioSystem.getRoot()).loadSCEDomain();
	}
	
	/**
	 * This loads the human KOG database and performs a normalization
	 *
	 */
	public void manipulateHumanKog()
	{
		KogDB.manipulateHuman(getRoot()+"homology/COG/kog", getRoot()+"homology/COG/kog_new",
				getRoot()+"homology/COG/hsa_GI2Gene");
		
	}
	
	/**
	 * Loads expression data from a simple uncompressed flat file that contains the expression values 
	 * and optionally symbol values, without a series line.
	 * @param filename
	 * @throws IOException
	 */
	public static void loadDataSimple(String filename,ExtendedDataMatrix data,boolean containsSymbol,
			EstimationMethod missingValueScheme) throws IOException
	{
		loadDataSimple(filename,data,containsSymbol,missingValueScheme,false);
	}
	
	/**
	 * Loads expression data from an uncompressed file. The data must be in the format:
	 * probe_id symbol field1 ... fieldn
	 *  (with no spaces).
	 * @param filename
	 * @throws IOException
	 */
	public static void loadDataSimple(String filename,ExtendedDataMatrix data,boolean containsSymbol,
		EstimationMethod missingValueScheme,boolean containsSeries) throws IOException
	{
		loadDataSimple(filename,data,containsSymbol,missingValueScheme,containsSeries,CompressionType.UNCOMPRESSED);
	}
	
	/**
	 * Loads expression data from a file. The data must be in the format:
	 * probe_id symbol field1 ... fieldn
	 *  (with no spaces), and possibly an additional line at the start with the series identifier.
	 *  Missing values are then estimated according to missingValueScheme, if given.
	 * 
	 * @param filename
	 * @param data
	 * @param containsSymbol
	 * @param missingValueScheme
	 * @throws IOException
	 */
	public static void loadDataSimple(String filename,ExtendedDataMatrix data,boolean containsSymbol,
			EstimationMethod missingValueScheme,boolean containsSeries,
			CompressionType comp) throws IOException
	{
	
		// Maps the compression type to the reader's numeric code: 0 plain, 1 ZIP, 2 GZIP.
		int compVal=-1;
		switch (comp)
		{
		case UNCOMPRESSED:compVal=0;break;
		case ZIP: compVal=1;break;
		case GZIP: compVal=2;
		}
		ExpressionFileReader expReader=new ExpressionFileReader();
		// Non-numeric cells become missing values instead of stopping the parse.
		expReader.setTreatNonNumbersAsMissing(true);
		// Data columns start at 3 with a symbol column and at 2 without.
		int firstDataCol=(containsSymbol)?3:2;
		if (!containsSymbol)
			expReader.updateParser("\t",1,containsSeries?3:2,firstDataCol,1,0,new String[0],compVal,false);
			else
				expReader.updateParser("\t",1,containsSeries?3:2,firstDataCol,1,2,new String[0],compVal,false);
		expReader.parseData(filename, data,false);
		if (containsSeries)
		{
			// The file is reopened to pick up the series line, which is the second line.
			BufferedReader br=OutputUtilities.openInput(filename,comp);
			br.readLine();
			String[] seriesLine=br.readLine().split("\t");
			br.close();
			String[] series=new String[data.sizeConditions()];
			for (int k=0;k<series.length;k++)
				series[k]=seriesLine[firstDataCol-1+k];
			data.setConditionSeries(series);
		}
		// A null scheme skips estimation; schemes other than the three handled here leave missing
		// values as they are.
		if (missingValueScheme!=null)
		{
		MissingValueEstimator mve=new MissingValueEstimator(data);
		if (missingValueScheme.equals(EstimationMethod.GENE_AVERAGE))
		{
			mve.estimateThroughGeneAverage(true);
		} else if (missingValueScheme.equals(EstimationMethod.ONE_ESTIMATION))
			mve.estimateWithConstant(1);
		else if (missingValueScheme.equals(EstimationMethod.ZERO_ESTIMATION))
			mve.estimateWithConstant(0);
		}
	}
	
	/**
	 * Loads a data from a GEO GDS data set.
	 * @param filename
	 * @param containsSymbol
	 * @throws IOException
	 */
	public void loadHumanGEOData(String filename,String platform,ExtendedDataMatrix data,boolean containsSymbol,
			EstimationMethod missingValueScheme,CompressionType comp) throws IOException
	{
		loadDataSimple(filename,data,containsSymbol,missingValueScheme,false,comp);
		
		// Translates the platform through columns 2 and 3 of the GEO platform table to a
		// conversion file name.
		PreloadIDTranslator fileMap=new PreloadIDTranslator(getRoot()+"expression/GEO/GPL_platforms.txt",2,3,false);
		
		String file=getRoot()+"conversion/hsa/"+fileMap.translate(platform);
		// Symbols come from columns 1 and 2 of the conversion file, after the values are loaded.
		data.obtainSymbols(file,1,2,false);
		
	}
	
	/**
	 * This loads a file of data and collapses its rows by symbol into the given matrix.
	 * 
	 * @param filename
	 * @param data
	 * @param containsSymbol
	 * @param missingValueScheme
	 * @param comp
	 * @throws IOException
	 */
	public void loadCollapsedData(String filename,String platform,ExtendedDataMatrix data,boolean containsSymbol,
			EstimationMethod missingValueScheme,CompressionType comp) throws IOException
	{
		// Loaded into a temporary matrix with the target's type and name; only the collapsed rows
		// reach data.
		ExtendedDataMatrix expData=new ExtendedDataMatrix(data.getDataType(),data.getName());
		loadHumanGEOData(filename,platform,expData,containsSymbol,missingValueScheme,comp);
		// Rows that map to the same symbol are collapsed into one
		MatrixCollapsor collapsor=new MatrixCollapsor();
		collapsor.collapse(expData, data, CollapsingEntity.COLLAPSE_BY_SYMBOL);
		System.out.println("Collapsed matrix has "+data.sizeProbes()+" rows");
	}
	
	/**
	 * Prints out the upper triangle values of a similarity matrix, one per line, 
	 * skipping values above 10.
	 * 
	 * @param simMat
	 * @param filename
	 * @throws IOException
	 */
	public void storeValues(SimilarityMatrix simMat,String filename) throws IOException
	{
		BufferedWriter bw=new BufferedWriter(new FileWriter(filename));
		// Only pairs with i<j are written, so the diagonal is excluded and n items give at most
		// n*(n-1)/2 lines, e.g. 6 for n=4.
		for (int i=0;i<simMat.size();i++)
			for (int j=i+1;j<simMat.size();j++)
			{
				float sim=simMat.getSimilarity(i, j);
				if (sim>10)
					continue;
				bw.write(String.valueOf(sim));
				bw.write('\n');
			}
		bw.close();
	}
	
	public void binAndStoreCorrelations(SimilarityAnalysis ca,Collection<String> ids,String filename) throws IOException
	{
		String names[]=new String[ids.size()];
		ids.toArray(names);
		// Labels start at -1 and step by 2/bins.length, so with 200 bins they are -1, -0.99, ...,
		// 0.99: the lower edge of each bin over [-1,1]. The float sum can show rounding in the
		// printed labels.
		int bins[]=ca.binSimilarities(names,200);
		BufferedWriter bw=new BufferedWriter(new FileWriter(filename));
		float cur=-1;
		bw.write("Bin\tCorrs\n");
		for (int k=0;k<bins.length;k++)
		{
			bw.write(String.valueOf(cur));
			bw.write('\t');
			bw.write(String.valueOf(bins[k]));
			bw.write('\n');
			cur+=2.0/bins.length;
		}
		bw.close();
	}
	
	public void binAndStoreConnectivities(ConnectivityAnalysis ca,String filename) 
	{
		// Row 0 holds the bin labels and row 1 the values; both must have the same length.
		float[][] bins=ca.binDistances();
		BufferedWriter bw=null;
		try
		{
			bw=new BufferedWriter(new FileWriter(filename));
			float cur=-1;
			bw.write("Bin\tCorrs\n");
			for (int k=0;k<bins[0].length;k++)
			{
				bw.write(String.valueOf(bins[0][k]));
				bw.write('\t');
				bw.write(String.valueOf(bins[1][k]));
				bw.write('\n');
			}
			bw.close();
		} catch (IOException exp)
		{
			System.err.println("Error writing binned connectivities");
			exp.printStackTrace();
			OutputUtilities.closeQuietly(bw);
		}
		
	}
	
	/**
	 * Takes a data matrix and returns a copy with only the probes/genes specified in ids
	 * @param data
	 * @param ids
	 * @return
	 */
	public ExtendedDataMatrix filterData(MatrixData data,Collection ids)
	{
		MatrixDataFilter namefilter=new MatrixDataFilter();
		namefilter.setGeneIdFilter(ids);
		
		// The result is a new matrix with the source's data type and name.
		ExtendedDataMatrix tempMat=new ExtendedDataMatrix(data.getDataType(),data.getName());
		namefilter.filter(data, tempMat);
		return tempMat;
	}
	
	
	/**
	 * Normalizes the data with the gene average, log transforms it and then standardizes it.
	 * @param data
	 */
	public void standardizeWithLog(MatrixData data)
	{
		// Runs gene-average normalization, log and standardization in this order, modifying the
		// matrix in place.
		MatrixDataNormalizer mdn=new MatrixDataNormalizer(data);
		mdn.normalizeWithGeneAverage();
		mdn.normalizeLog();
		mdn.standardize();
	}
	
	public static void logTransform(MatrixData data)
	{
		MatrixDataNormalizer mdn=new MatrixDataNormalizer(data);
		mdn.normalizeLog();
	}
	
	public static void standardize(MatrixData data)
	{
		MatrixDataNormalizer mdn=new MatrixDataNormalizer(data);
		mdn.standardize();
	}
	
	/**
	 * This function emits first line column headers, and then each row is a set 
	 * of elements. 
	 * 
	 * @param filename
	 * @param rows
	 */
	public void writeStats(String filename,ArrayList rows)
	{
		BufferedWriter bw=null;
		try
		{
			bw=new BufferedWriter(new FileWriter(filename));
			
			for (int k=0;k<rows.size();k++)
			{
				// Every row must be an Object array; the first row is the header.
				Object row[]=(Object[])rows.get(k);
				for (int j=0;j<row.length-1;j++)
				{
					bw.write(row[j].toString());
					bw.write('\t');
				}
				// Only the last element may be null; it is written as "null".
				bw.write(String.valueOf(row[row.length-1]));
				bw.write('\n');
			}
			// The count excludes the header row.
			System.out.println((rows.size()-1)+" statistics rows written to "+filename);
			bw.close();
		} catch (IOException exp)
		{
			System.err.println("Error writing statistics");
			exp.printStackTrace();
			OutputUtilities.closeQuietly(bw);
		}
	}
	
	/**
	 * Reads in a text file where each line contains tab delimited lines.
	 * @param filename
	 * @return
	 */
	public String[][] readTabDelimited(String filename,boolean skipFirstLine)
	{
		ArrayList<String[]> outList=new ArrayList<String[]>();
		try
		{
			BufferedReader br=new BufferedReader(new FileReader(filename));
			String line="";
			if (skipFirstLine)
				br.readLine();
			while (line!=null)
			{
				line=br.readLine();
				if (line==null)
					break;
				outList.add(line.split("\t"));
			}
			br.close();
		} catch (IOException exp)
		{
			System.err.println("Error reading tab-delimited file...");
		}
		
		String[][] outArr=new String[outList.size()][];
		outList.toArray(outArr);
		return outArr;
	}
	
	/**
	 * This function writes out a distribution, one value per line.
	 * @param filename
	 * @param dist
	 * @throws IOException
	 */
	public void writeDistribution(String filename,float[] dist) throws IOException
	{
		BufferedWriter bw=new BufferedWriter(new FileWriter(filename));
		for (int k=0;k<dist.length;k++)
		{
			bw.write(String.valueOf(dist[k]));
			bw.write('\n');
		}
		bw.close();
	}
	
	/**
	 * Each value is followed by a tab, so the line ends with a tab before the newline. The caller
	 * owns and closes the writer.
	 */
	public void writeDistributionLine(BufferedWriter bw,float[] dist) throws IOException
	{
		for (int k=0;k<dist.length;k++)
		{
			bw.write(String.valueOf(dist[k]));
			bw.write('\t');
		}
		bw.write('\n');
	}
	
	
	/**
	 * Writes out similarity matrices in a format where a similarity is per line. 
	 * The input array must contain the names of the similarity matrices that will 
	 * serve as the columns of the file.
	 * 
	 * @param filename
	 * @param names
	 * @param mats
	 */
	public void writeSimilarities(String filename,String names[],SimilarityMatrix[] mats)
	throws IOException
	{
		BufferedWriter bw=new BufferedWriter(new FileWriter(filename));
		
		// mats must be parallel to names and have at least names.length entries, all the size of
		// mats[0].
		bw.write(names[0]);
		for (int k=1;k<names.length;k++)
		{
			bw.write('\t');
			bw.write(names[k]);
		}
		bw.write('\n');
		// Writes the full n by n grid, diagonal and both orders included, so n=3 gives 9 lines
		// after the header.
		for (int i=0;i<mats[0].size();i++)
			for (int j=0;j<mats[0].size();j++)
			{
			
				float sim=mats[0].getSimilarity(i, j);
				bw.write(String.valueOf(sim));
				for (int k=1;k<names.length;k++)
				{
					bw.write('\t');
					bw.write(String.valueOf(mats[k].getSimilarity(i,j)));
					
				}
				bw.write('\n');
			}
		System.out.println(mats.length+" similarity matrices written to "+filename);
		bw.close();
	}
	
	public Set<String> readBGSet(String filename) throws IOException
	{
		// One identifier per line; duplicate lines collapse to one entry.
		HashSet<String> outSet=new HashSet<String>();
		BufferedReader br=new BufferedReader(new FileReader(filename));
		String line=br.readLine();
		while (line!=null)
		{
			outSet.add(line);
			line=br.readLine();
		}
		br.close();
		return outSet;
	}
	
	public void writeBGSet(Collection<String> bgSet,String filename) throws IOException
	{
		BufferedWriter bw=new BufferedWriter(new FileWriter(filename));
		for (String id : bgSet)
		bw.write(id+"\n");
		bw.close();
	}
	
	/**
	 * This function loads simple data files by looking them up by set name in the
	 * YeastData.txt index under expression/sce/YeastArrays in the root directory.
	 * 
	 * @param name
	 * @return
	 * @throws IOException 
	 */
	public ExtendedDataMatrix loadSCEData(String name,EstimationMethod estim) throws IOException
	{
		// Index columns are: set name, file name, symbol flag, log flag, platform and gzip flag;
		// the header line is skipped.
		BufferedReader br = OutputUtilities.openInput(getRoot()+"expression/sce/YeastArrays/YeastData.txt");
		br.readLine();
		String filename="";
		String line="";
		int symbol=-1;
		int takelog=-1;
		int platform=-1;
		int gzip=-1;
		
		while (line!=null)
		{
			line=br.readLine();
			if (line==null)
				break;
			
			String[] toks=line.split("\t");
			// The first line whose name matches wins.
			if (toks[0].equals(name))
			{
				filename=getRoot()+"expression/sce/YeastArrays/"+toks[1];
				symbol=Integer.valueOf(toks[2]);
				takelog=Integer.valueOf(toks[3]);
				platform=Integer.valueOf(toks[4]);
				gzip=Integer.valueOf(toks[5]);
				
				break;
			}
		}
		br.close();
		if (line==null)
			throw new IllegalStateException("Unable to find the data file for "+name);
		// Unless estimation is disabled, the study's log flag determines the estimation method
		if (!estim.equals(EstimationMethod.NO_ESTIMATION))
			estim=(takelog==0||takelog==10)?EstimationMethod.ZERO_ESTIMATION:EstimationMethod.ONE_ESTIMATION;
		
		boolean hassymbol=(symbol==0)?false:true;
		
		ExtendedDataMatrix outMat=new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION,name);
		
		CompressionType comp=(gzip==0)?CompressionType.UNCOMPRESSED:CompressionType.GZIP;
		// Missing values are filled during loading, before the log step, so filled values are
		// transformed too.
		loadDataSimple(filename,outMat,hassymbol,estim,false,comp);
		// Log flag 1 applies the log here, 10 converts log10 values to log2, 0 leaves values as
		// they are and any other value throws after loading.
		if (takelog==1)
			logTransform(outMat);
		else
			if (takelog==10)
				// Convert from log 10 to log 2
				outMat.applyTransformation(new DataTransformation()
				{
					/**
					 * Transforms data from log 10 to log 2.
					 */
					public float transformValue(float value)
					{
						// Equals value*log2(10), about 3.32*value: 1 becomes 3.32 and 2 becomes
						// 6.64. pow overflows to infinity for values above roughly 308.
						return (float)(Math.log(Math.pow(10,value))/Math.log(2));
					}
	
					public double transformValue(double value)
					{
						return Math.log(Math.pow(10,value))/Math.log(2);
					}
				});
			else
				if (takelog!=0)
					throw new IllegalStateException("Unknown log flag: "+takelog);
		return outMat;
	}
}
