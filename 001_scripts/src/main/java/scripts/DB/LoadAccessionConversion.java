/*
 * Holds one-off scripts that build identifier-to-gene maps from annotation and accession files,
 * store such maps or platform names in the gene database, and filter or log-transform expression
 * matrices with helpers inherited from ScriptBase. The usual path loads one or more maps with
 * TranslationUtilities, chains or merges them, and writes the result with
 * OutputUtilities.writeConversionMap or as tab-separated lines. The methods share no fields, so
 * each can run on its own; main runs only the GenBank/IMAGE conversion.
 */
package scripts.DB;

import edu.mitetix.compbio.disease.db.DiseaseDatabase;
import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.algo.MissingValueEstimator;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.genedb.NCBIAccFile;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.StringManipulator;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import scripts.ScriptBase;

public class LoadAccessionConversion extends ScriptBase {
	
	
	/**
	 * Each key in the file may map to a set of values, and the whole multi-map is stored in the
	 * database as a conversion between the two named identifier types.
	 */
	public void operate(String name1, String name2, String filename) throws IOException {
		Map<String, Set<String>> conv = TranslationUtilities.loadMultiMapping(filename);
		DiseaseDatabase.connect("dbhost.example/genedb", "dbuser", "<PASSWORD>");
		DiseaseDatabase dd = DiseaseDatabase.getInstance();
		dd.addGeneAccessionConversion(name1, name2, conv);
	}
	
	
	private void processWithUnigene() throws IOException {
		ExtendedDataMatrix data = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		Map<String, String> conv1 = TranslationUtilities.loadMapping("userdata/GPL3640_annot.txt", "\t", 1, 3, null, new StringManipulator() {
			@Override
			public String manipulate(String inStr) {
				// Values that Integer.valueOf rejects return null; a value such as 1234 is
				// returned as Mm.1234.
				try {
					int i = Integer.valueOf(inStr);
				} catch (NumberFormatException exp) {
					return null;
				}
				return "Mm." + inStr;
			}
		});
		Map<String, String> conv2 = TranslationUtilities.loadMapping("moredata/Mouse.UniGene2Gene.txt");
		Map<String, String> pipe = TranslationUtilities.buildPipe(conv1, conv2);
		System.out.println("Pipe contains:" + pipe.size() + " entries");
		OutputUtilities.writeConversionMap(pipe, "userdata/GPL36402Gene.txt");
	}


	


	private void processSingleFile2() throws IOException {
		ExtendedDataMatrix data = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		Map<String, String> conv1 = TranslationUtilities.loadMapping("userdata/GPL2813_annot.txt", "\t", 1, 4, null, new StringManipulator() {
			@Override
			public String manipulate(String inStr) {
				// Only the text before the first semicolon is kept, so AB1;AB2 maps as AB1, and a
				// single value is kept whole.
				return inStr.split(";")[0];
			}
		});
		Map<String, String> conv2 = TranslationUtilities.loadMapping("moredata/Mouse.GenBank2Gene.txt");
		Map<String, String> pipe = TranslationUtilities.buildPipe(conv1, conv2);
		System.out.println("Pipe contains:" + pipe.size() + " entries");
		OutputUtilities.writeConversionMap(pipe, "userdata/GPL28132Gene.txt");		
	}


	/**
	 * Fills missing values with ONE_ESTIMATION, log-transforms the matrix in place and writes it
	 * beside the input, so data.txt gives data.txt_log.txt.
	 */
	public void logMatrix(String filename) throws IOException {
		ExtendedDataMatrix data = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple(filename, data, true, MissingValueEstimator.EstimationMethod.ONE_ESTIMATION);
		logTransform(data);
		writeDataTextFile(filename + "_log.txt", data);
	}
	
	
	private void processGene2Accession() throws IOException {
		Set<Species> species = new HashSet<Species>();
		species.add(TaxonomyUniverse.getHuman());
		species.add(TaxonomyUniverse.getMouse());
		NCBIAccFile acc = new NCBIAccFile("moredata/gene2accession.gz", true);
		// Only human and mouse records are passed to buildConversion, and the resulting map is
		// written to temp.txt in the working directory.
		Map<String, String> map = acc.buildConversion(3, true, species);
		System.out.println("Generated a map for " + map.size() + " conversions");
		OutputUtilities.writeConversionMap(map, "temp.txt");
	}


	private void loadGPLs(DiseaseDatabase dd) throws IOException {
		BufferedReader br = OutputUtilities.openInput("moredata/GPL_platforms.txt");
		String line = br.readLine();
		// The first line is read and discarded as a header; each later line needs a GPL id and a
		// platform name as its first two tab-separated fields, and Affy, for example, is
		// registered with probe type Affy probes.
		line = br.readLine();
		while (line != null) {
			String[] toks = line.split("\t");
			String gpl = toks[0];
			String platform = toks[1];
			String probes = platform + " probes";
			dd.addPlatform(gpl, platform, probes);
			line = br.readLine();
		}
		br.close();
	}
	
	
	public void filterOnlyTransferable(String dataFile, String convFile) throws IOException {
		ExtendedDataMatrix data = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple(dataFile, data, true, MissingValueEstimator.EstimationMethod.ONE_ESTIMATION);
		Map<String, String> conv = TranslationUtilities.loadMapping(convFile);
		data = filterData(data, conv.keySet());
		writeDataTextFile(dataFile + "_filtered.txt", data);
	}


	public void removeNekudaPsik(String filename) throws IOException {
		Map<String, String> conv = TranslationUtilities.loadMapping(filename);
		for (String key : conv.keySet()) {
			String value = conv.get(key);
			// Only values of existing keys are replaced, so the key set being iterated gains no
			// entries; a value 12;34 is stored back as 12, and the file is then overwritten.
			conv.put(key, value.split(";")[0]);
		}
		OutputUtilities.writeConversionMap(conv, filename);
	}
	

	
	/**
	 * Converts the Gurok dataset
	 * @throws IOException
	 */
	public void processGurok() throws IOException {
		// putAll merges the second file over the GenBank map, so on a shared key its gene id
		// replaces the first one.
		Map<String, String> conv = TranslationUtilities.loadMapping(getRoot() + "conversion/mmu/Mouse.GenBank2Gene.txt");
		conv.putAll(TranslationUtilities.loadMapping("userdata/Gurok/David_conversion.txt"));
		Map<String, String> convUniGene = TranslationUtilities.loadMapping(getRoot() + "conversion/mmu/Mouse.UniGene2Gene.txt");

		// load LION conversion
		Map<String, String> convLIONUniGene = TranslationUtilities.loadMapping(getRoot() + "conversion/mmu/LION_Mouse_comp.txt", "\t", 9, 7);
		// The same LION file is read twice with column 9 as the key, taking column 7 for the
		// UniGene map and column 13 for the GenBank map.
		Map<String, String> convLIONGenBank = TranslationUtilities.loadMapping(getRoot() + "conversion/mmu/LION_Mouse_comp.txt", "\t", 9, 13);
		BufferedReader br = OutputUtilities.openInput("userdata/Gurok/Annotation_file.txt");
		BufferedWriter bw = OutputUtilities.openOutput("userdata/Gurok/unconverted.txt");
		String line = br.readLine();
		line = br.readLine();
		Map<String, String> outMap = new HashMap<String, String>();
		int k = 0;
		while (line != null) {
			String[] toks = line.split("\t");
			// Rows with fewer than eight fields are skipped before k is incremented, so the total
			// printed later counts only rows that reach the accession column.
			if (toks.length < 8) {
				line = br.readLine();
				continue;
			}
			int i = k++ % 100;
			String accs = toks[7];
			// Quotes become spaces and the list is split on semicolons, so "AB1; AB2" yields AB1
			// and AB2 after trimming; the first one found in conv sets the gene.
			String[] accArr = accs.replace('"', ' ').trim().split(";");
			for (String acc : accArr) {
				acc = acc.trim();
				if (conv.containsKey(acc)) {
					outMap.put(toks[0], conv.get(acc));
					break;
				}
			}
			// also attempt LION....
			if (toks.length > 6 && !toks[6].equals("")) {
				String LION = toks[6].trim();
				String unigene = convLIONUniGene.get(LION);
				if (unigene != null) {
					String geneID = convUniGene.get(unigene);
					if (geneID != null) {
						outMap.put(toks[0], geneID);

					} else {
						// A UniGene id reached through LION that has no gene is written to
						// unconverted.txt, one per line.
						bw.write(unigene + "\n");
					}
				}

				String genBank = convLIONGenBank.get(LION);
				if (genBank != null) {
					String geneID = conv.get(genBank);
					if (geneID != null) {
						outMap.put(toks[0], geneID);
					}
				}
				
				
			}

			line = br.readLine();
		}
		System.out.println("Successfully converted " + outMap.size() +   " probes "  + " / " + k);
		ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple("userdata/Gurok/Gurok_all.txt", expData, false, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
		expData = filterData(expData, outMap.keySet());
		expData.obtainSymbols(outMap);
		writeDataTextFile("userdata/Gurok/Gurok_filtered.txt", expData);
		OutputUtilities.writeConversionMap(outMap, "userdata/Gurok/Gurok2Gene.txt");
		br.close();
		bw.close();
	}


	/**
	 * Writes each comma-separated entry of the given column on its own line, so A1,B2 gives two
	 * lines; lines too short for the column are skipped, and no header is removed.
	 */
	public void generateGenBankEntriesFile(String source, int column, String output) throws IOException {
		BufferedReader br = OutputUtilities.openInput(source);
		BufferedWriter bw = OutputUtilities.openOutput(output);
		String line = br.readLine();
		while (line != null) {
			String[] toks = line.split("\t");
			if (toks.length > column) {
				String[] genbanks = toks[column].split(","); 
				for (String genbank : genbanks) {
					bw.write(genbank + "\n");
				}
			}
			line = br.readLine();
		}
		br.close();
		bw.close();
	}
	
	
	public void generateConversionThroughGenBankAndIMAGE(String source, int genBankCol, int imageCol, String convFile, String output) throws IOException {
		// Keys come from column 1 and values from column 3 of convFile; the IMAGE map is read from
		// a fixed path.
		Map<String, String> conv = TranslationUtilities.loadMapping(convFile, "\t", 1, 3);
		Map<String, String> imageConv = TranslationUtilities.loadMapping("Y:/data/conversion/hsa/IMAGE2Gene.txt");
		BufferedReader br = OutputUtilities.openInput(source);
		BufferedWriter bw = OutputUtilities.openOutput(output);
		String line = br.readLine();
		while (line != null) {
			String[] toks = line.split("\t");
			boolean converted = false;
			if (toks.length > genBankCol) {
				String[] genbanks = toks[genBankCol].split(",");
				for (String genbank : genbanks) {
					String geneid = conv.get(genbank);
					// The first GenBank entry whose gene is present and is not NA wins, and the
					// line written is the probe id, a tab, then the gene id.
					if (geneid != null && !geneid.equals("NA")) {
						bw.write(toks[0] + "\t" + geneid + "\n");
						converted = true;
						break;
					}
				}
			}
			// fall back to the IMAGE clone identifier
			if (!converted && (toks.length > imageCol) && (toks[imageCol].length() > 5) && (toks[imageCol].substring(0, 6).equals("IMAGE:"))) {
				String geneid = imageConv.get(toks[imageCol].substring(6));
				if (geneid != null) {
					bw.write(toks[0] + "\t" + geneid + "\n");
					converted = true;
				}
			}
			line = br.readLine();
		}
		br.close();
		bw.close();
	}
	
	
	
	public static final void main(String[] args) throws IOException {
		LoadAccessionConversion script = new LoadAccessionConversion();
		String name1 = "Gurok";
		String name2 = "GenBank Nucleotide";
		String filename = "userdata/Gerok/Gurok2Gene.txt";
		script.generateConversionThroughGenBankAndIMAGE("Y:/data/expression/hsa/GPL3796/GPL3796_family.txt", 9, 5,
				"Y:/data/expression/hsa/GPL3796/GenBank2Gene.txt", "Y:/data/expression/hsa/GPL3796/GPL37962Gene.txt");
	}
	
}
