package scripts.lincs.generate;
import edu.mitetix.compbio.expression.algo.MatrixCollapsor;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.OutputUtilities;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import scripts.ScriptBase;
import scripts.lincs.AnalyzeDevelopmentalTFs;
import scripts.lincs.LincUtils;
import scripts.zf.AnalyzeChromatinMarks;

/**
 * Command-line entry point that dispatches on the first positional argument to a pipeline step.
 */
public class IdentifyRNASeqBasedLincRNAs extends ScriptBase {
	/**
	 * CUFFDIFF is fixed for plar_identify_lincs. plar2_identify_lincs picks either constant by
	 * name from its eighteenth positional argument.
	 */
	public enum QuantificationMethod {CUFFDIFF, RSEM_LIST}

	public static final void main(String[] args) throws IOException {
		IdentifyRNASeqBasedLincRNAs script = new IdentifyRNASeqBasedLincRNAs();

		AbstractList<String> flags = new ArrayList<String>();
		AbstractList<String> noFlagArgs = new ArrayList<String>();

		for (String arg : args) {
			// Only arguments longer than two characters that start with "--" become flags, so a
			// bare "--" stays positional. Flags are removed before any indexing, so they may
			// appear anywhere without shifting args[1], args[2] and so on.
			if (arg.length() > 2 && arg.startsWith("--")) {
				flags.add(arg);
			} else {
				noFlagArgs.add(arg);
			}
		}

		// From here args holds only the positional arguments. Every args[n] below counts from the
		// command name at args[0].
		args = new String[noFlagArgs.size()];
		noFlagArgs.toArray(args);

		// With no positional arguments, nothing runs and nothing is printed.
		if (args.length > 0) {
			if (args[0].equals("collect_junctions")) {
				script.collectBaboonJunctions();
			} else if (args[0].equals("process_cuffmerge")) {
				script.processCuffMerge(args[1], args[2]);
			} else if (args[0].equals("plar_process_cuffmerge")) {
				String outPath = args[1];
				String version = args[2];
				String gtfFile = args[3];
				String ensFile = args[4];
				String chromSizeFile = args[5];
				
				script.processCuffMergePLAR(outPath, version, gtfFile, ensFile, chromSizeFile);
			} else if (args[0].equals("process_mdv3")) {
				LincRNAGenerator.processMDV3(args[1], args[2]);
			} else if (args[0].equals("identify_lincs")) {
				// "--includeReverse" is read only here and in the two paths that call
				// identifyCandidateLincsPLAR.
				script.identifyLincs(args[1], args[2], args[3], args[4].split(","), flags.contains("--includeReverse"));
			} else if (args[0].equals("plar_identify_lincs") || args[0].equals("plar_extract_dubious") || args[0].equals("mdv3_identify_lincs")) {
				String outPath = args[1];
				System.out.println("Out path: " + outPath);
				
				String version = args[2];
				System.out.println("Version: " + version);

				String[] sampleNames = args[3].split(",");
				System.out.println("Sample names: " + Arrays.asList(sampleNames));

				String ensemblFile = args[4];
				System.out.println("ENSEMBL file: " + ensemblFile);

				String ensData1File = args[5];
				System.out.println("ENSEMBL data1: " + ensData1File);

				String ensData2File = args[6];
				System.out.println("ENSEMBL data2: " + ensData2File);
				
				String refseqFile = args[7];
				System.out.println("Refseq file: " + refseqFile);

				String otherRefSeqFile = args[8];
				System.out.println("Other Refseq file: " + otherRefSeqFile);
				
				String humanProteinFile = args[9];
				System.out.println("Human proteins file: " + humanProteinFile);
				
				String cuffdiffIsoforms = args[10];
				System.out.println("Expression file: " + cuffdiffIsoforms);
				
				String repeatFile = args[11];
				System.out.println("Repeat file: " + repeatFile);
				
				// These thresholds are parsed before the subcommand is chosen. So all three
				// commands in this branch need at least 17 positional arguments, and numbers that
				// parse, even plar_extract_dubious, which never uses them.
				int minSplicedLength = Integer.parseInt(args[12]);
				int minUnsplicedLength = Integer.parseInt(args[13]);
				float minSplicedFPRKM = Float.parseFloat(args[14]);
				float minUnsplicedFPRKM = Float.parseFloat(args[15]);

				boolean addChrToEnsFile = Boolean.parseBoolean(args[16]);

				if (args[0].equals("plar_identify_lincs")) {
					// This path always uses CUFFDIFF and no chromosome translation. args[10] is
					// split on commas into one entry per expression file.
					script.identifyCandidateLincsPLAR(
							outPath, version, sampleNames, ensemblFile, ensData1File, ensData2File, refseqFile, otherRefSeqFile,
							humanProteinFile, cuffdiffIsoforms.split(","), repeatFile, minSplicedLength, minUnsplicedLength, minSplicedFPRKM, minUnsplicedFPRKM, addChrToEnsFile,
							QuantificationMethod.CUFFDIFF, flags.contains("--includeReverse"), null);
				} else if (args[0].equals("mdv3_identify_lincs")) {
					script.identifyCandidateLincsMDv3(outPath, version, ensData1File, ensemblFile, repeatFile,
							minSplicedLength, minUnsplicedLength, minSplicedFPRKM, minUnsplicedFPRKM);
				} else if (args[0].equals("plar_extract_dubious")) {
					LocatedGeneDb ensembl = null;
					// A path containing ".bed" anywhere is read as BED. Any other path goes to the
					// Ensembl loader, which is the only place addChrToEnsFile has an effect.
					if (ensemblFile.indexOf(".bed") > -1)
						ensembl = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getDog(), ensemblFile);
					else
						ensembl = LocatedGeneDb.generateFromEnsembl(TaxonomyUniverse.getDog(), ensemblFile, null, false, null, OutputUtilities.CompressionType.UNCOMPRESSED, addChrToEnsFile);

					Set<String> dubious = IdentifyRNASeqBasedLincRNAs.identifyDubiousEnsemblGenes(ensembl, ensData1File, ensData2File);

					// After retainAll only the dubious genes remain in ensembl, so the BED written
					// next holds just those. It is named from version alone, so it lands in the
					// working directory rather than under outPath.
					ensembl.retainAll(dubious);

					LincUtils.writeBEDFile(ensembl, version + ".dubious.bed.gz", "", true, false, OutputUtilities.CompressionType.GZIP);
				}
			} else if (args[0].equals("plar2_identify_lincs")) {
				Map<String, String> chromTrans = null;
				AbstractList<String> argList = new ArrayList<String>();

				for (int ind = 0; ind < args.length; ind++) {
					// "-chromTrans" has a single dash, so it survives the flag split. It and the
					// mapping file after it are left out of argList, so the fixed positions get(1)
					// to get(17) hold wherever the option appears. If it is the last argument,
					// args[ind] runs past the end and throws ArrayIndexOutOfBoundsException.
					if (args[ind].equals("-chromTrans")) {
						ind++;
						chromTrans = TranslationUtilities.loadMapping(args[ind]);
					} else {
						argList.add(args[ind]);
					}
				}

				String outPath = argList.get(1);
				String version = argList.get(2);

				String[] sampleNames = argList.get(3).split(",");

				String ensemblFile = argList.get(4);
				String ensData1File = argList.get(5);
				String ensData2File = argList.get(6);
				
				String refseqFile = argList.get(7);
				String otherRefSeqFile = argList.get(8);
				
				String humanProteinFile = argList.get(9);
				String rsemList = argList.get(10);
				
				String repeatFile = argList.get(11);
				
				int minSplicedLength = Integer.parseInt(argList.get(12));
				int minUnsplicedLength = Integer.parseInt(argList.get(13));
				float minSplicedFPRKM = Float.parseFloat(argList.get(14));
				float minUnsplicedFPRKM = Float.parseFloat(argList.get(15));

				boolean addChrToEnsFile = Boolean.parseBoolean(argList.get(16));
				
				// valueOf needs the exact constant name, CUFFDIFF or RSEM_LIST. Any other text
				// throws IllegalArgumentException.
				QuantificationMethod quantMethod = QuantificationMethod.valueOf(argList.get(17));

				script.identifyCandidateLincsPLAR(
						outPath, version, sampleNames, ensemblFile, ensData1File, ensData2File, refseqFile, otherRefSeqFile,
						humanProteinFile, rsemList.split(","), repeatFile, minSplicedLength, minUnsplicedLength, minSplicedFPRKM, minUnsplicedFPRKM, addChrToEnsFile,
						quantMethod, flags.contains("--includeReverse"), chromTrans);
				
			} else if (args[0].equals("analyze_sequences")) {
				script.analyzeLincCandidateSequences(args[1], args[2], args[3]);
			} else if (args[0].equals("plar_analyze_sequences")) {
				String outPath = args[1];
				String name = args[2];
				String twoBitGenome = args[3];
				String twoBitMasked = args[4];
				String seqPath = args[5];
				String cpcPath = args[6];
				
				script.analyzeLincCandidateSequencesPLAR(outPath, name, twoBitGenome, twoBitMasked, seqPath, cpcPath);
			} else if (args[0].equals("process_rnacode")) {
				// process_rnacode uses a fixed cutoff of 1e-4, while plar_process_rnacode reads
				// its cutoff from args[4].
				AnalyzeChromatinMarks.parseRNACodeOutput(new String[] {args[1]}, args[2], args[3], 1e-4);
			} else if (args[0].equals("plar_process_rnacode")) { 
				AnalyzeChromatinMarks.parseRNACodeOutput(new String[] {args[1]}, args[2], args[3], Double.parseDouble(args[4]));
			} else if (args[0].equals("parse_predictors")) {
				String specName = args[1];
				String version = args[2];

				String rnacodeFile = args[3];
				String pfamFile = args[4];
				String cpcFile = args[5];

				// The ORF BED path is built under getTrackRoot() plus specName.
				// plar_parse_predictors takes that directory from outPath instead.
				LincRNAGenerator.parseCodingPredictorOutputs(version, getTrackRoot() + specName + "/", getTrackRoot() + specName + "/" + version + ".lincs.f1.with_orfs.bed.gz", 
						rnacodeFile, pfamFile, cpcFile, 
						new int[] {10, 80}, 20, false);
			} else if (args[0].equals("plar_parse_predictors")) {
				AbstractList<String> argList = new ArrayList<String>();
				boolean usePfamB = true;

				// "-ignorePfamB" may appear at any position. It is removed before the fixed
				// positions are read, and PfamB domains are used unless it is given.
				for (int argInd = 0; argInd < args.length; argInd++) {
					if (args[argInd].equals("-ignorePfamB")) {
						System.out.println("Will ignore PfamB domains");
						usePfamB = false;
					} else {
						argList.add(args[argInd]);
					}
				}

				String outPath = argList.get(1);
				String version = argList.get(2);

				String rnacodeFile = argList.get(3);
				String pfamFile = argList.get(4);
				String cpcFile = argList.get(5);

				// outPath is joined directly to the version, so it must end with a path separator.
				LincRNAGenerator.parseCodingPredictorOutputs(version, outPath, outPath + version + ".lincs.f1.with_orfs.bed.gz", 
						rnacodeFile, pfamFile, cpcFile, 
						new int[] {10, 80}, 20, usePfamB);
			} else if (args[0].equals("filter")) {
				String specName = args[1];
				String version = args[2];
				// name is the prefix shared by the clean BED input and the gap-filtered output.
				String name = version + ".lincs.f1";

				String ensData1File = args[3];
				String ensData2File = args[4];
				String pseudogeneFile = args[5];

				Species species = AnalyzeDevelopmentalTFs.getSpeciesByKey(specName);

				LocatedGeneDb structs = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getChicken(),
						getTrackRoot() + specName + "/" + name + ".clean.bed.gz", true, OutputUtilities.CompressionType.GZIP, "\t");
				LincUtils.filterNearGaps(structs,
						specName + ".gaps.txt", getTrackRoot() + specName + "/" + name,
						getTrackRoot() + specName + "/" + specName + ".chrom.sizes");

				LocatedGeneDb genes = AnalyzeDevelopmentalTFs.loadGenes(species);
				Set<String> dubious = IdentifyRNASeqBasedLincRNAs.identifyDubiousEnsemblGenes(genes, ensData1File, ensData2File);

				// The fixed 2000 and 500 here sit where plar_filter passes minDistanceSingleExon
				// and minDistanceMultiExon from the command line.
				filterArtifacts(genes, dubious,
						LocatedGeneDb.generateDbFromBEDFile(species, getTrackRoot() + specName + "/" + version + ".annot.bed.gz", true, 
								OutputUtilities.CompressionType.GZIP, "\t"),
								LocatedGeneDb.generateDbFromBEDFile(species, getTrackRoot() + specName + "/" + version + ".lincs.f1.with_gaps.bed.gz", 
										true, OutputUtilities.CompressionType.GZIP, "\t"),
										getTrackRoot() + specName + "/" + version + ".lincs.f1", pseudogeneFile, 2000, 500);
			} else if (args[0].equals("plar_filter")) {
					 String outPath = args[1];
					 String version = args[2];
					 String name = version + ".lincs.f1";

					 String ensFile = args[3];
					 String ensData1File = args[4];
					 String ensData2File = args[5];
					 String gapsFile = args[6];
					 String chromSizesFile = args[7];
					 int minDistanceSingleExon = Integer.parseInt(args[8]);
					 int minDistanceMultiExon = Integer.parseInt(args[9]);

					 boolean ensAddChr = Boolean.parseBoolean(args[10]);

					 LocatedGeneDb structs = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getChicken(),
							 outPath + name + ".clean.bed.gz", true, OutputUtilities.CompressionType.GZIP, "\t"); 

					 LincUtils.filterNearGaps(structs,
							 gapsFile, outPath + name,
							 chromSizesFile);

					 LocatedGeneDb genes = null;
					 if (ensFile.indexOf(".bed") > -1)
						 genes = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), ensFile);
					 else
						 genes = LocatedGeneDb.generateFromEnsembl(TaxonomyUniverse.getHuman(), ensFile, null, false, null, OutputUtilities.CompressionType.UNCOMPRESSED, ensAddChr);

					 Set<String> dubious = IdentifyRNASeqBasedLincRNAs.identifyDubiousEnsemblGenes(genes, ensData1File, ensData2File);

					 // outPath is used both with an added "/" and joined directly to the version.
					 // Ending it with a separator makes both forms resolve to the same directory.
					 filterArtifacts(genes, dubious,
							 LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), outPath + "/" + version + ".annot.bed.gz", true, 
									 OutputUtilities.CompressionType.GZIP, "\t"),
									 LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), outPath + "/" + version + ".lincs.f1.with_gaps.bed.gz", 
											 true, OutputUtilities.CompressionType.GZIP, "\t"),
											 outPath + version + ".lincs.f1", "", minDistanceSingleExon, minDistanceMultiExon);
				 } else if (args[0].equals("filter_trinity")) {
					 script.filterWithTrinity(args[1], args[2], args[3]);
				 } else if (args[0].equals("filter_rare")) {
					 script.filterRareIsoforms(args[1], args[2], args[3]);
				 } else if (args[0].equals("plar_filter_trinity")) {
					 String outPath = args[1];
					 String version = args[2];
					 String trinityFileList = args[3];
					 boolean reverseStrand = Boolean.parseBoolean(args[4]);

					 script.filterWithTrinityPLAR(outPath, version, trinityFileList, reverseStrand);
				 } else if (args[0].equals("filter_support")) {
					 script.filterByPromoterAndPolyASupport(args[1], args[2], args[3], args[4]);
				 } else if (args[0].equals("prepare_hpa")) {
					 script.prepareHPA();
				 } else if (args[0].equals("small_peptides")) {
					 String version = args[0];

					 String ensFile = args[1];
					 boolean ensAddChr = Boolean.parseBoolean(args[2]);

					 LocatedGeneDb genes = null;
					 if (ensFile.indexOf(".bed") > -1)
						 genes = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), ensFile);
					 else
						 genes = LocatedGeneDb.generateFromEnsembl(TaxonomyUniverse.getHuman(), ensFile, null, false, null, OutputUtilities.CompressionType.UNCOMPRESSED, ensAddChr);

					 LocatedGeneDb cuffDB = LocatedGeneDb.readBinary(version + ".bin");
					 String cuffdiff_file = "/Volumes/labshare/shared/data/chicken/rna2/gg4.merge_v1/cuffdiff/isoforms.fpkm_tracking.gz";
					 ExtendedDataMatrix expData = LincRNAGenerator.parseCuffDiffTracking(cuffdiff_file,
							 new String[] {"HH4", "HH11", "HH14", "HH21", "HH25", "HH32", "HH36", "Brain", "Colon", "Heart",
							 "Kidney", "Liver", "Lung", "Muscle", "Spleen", "Testis"},
							 cuffDB, OutputUtilities.CompressionType.GZIP);

					 MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.PROFILE_SUM);
					 expData = collapsor.collapseBySymbol(expData);

					 String geneFile = version + ".annot.bed.gz";
					 String predFile = version + ".lincs.f1.with_cpc.bed.gz";

					 String smallPepFile = args[4];

					 String extraArg = args[5];
				 } else {
					 // Print tophat job commands for the samples listed in sampleList.txt
					 String[][] table = OutputUtilities.readStringTable("sampleList.txt", false);
					 // The first column of each row is a comma-separated list of sample ids, and
					 // the second is the tophat output directory. For "A,B", id1 becomes
					 // "A_1.fastq.gz,B_1.fastq.gz" and id2 becomes "A_2.fastq.gz,B_2.fastq.gz", so
					 // the mate files stay in matching order.
					 for (String[] row : table) {
						 String id1 = "";
						 String id2 = "";

						 for (String id : row[0].split(",")) {
							 // A comma goes before every id except the first, so neither list has
							 // a leading or trailing comma.
							 if (!id1.isEmpty()) {
								 id1 += ",";
								 id2 += ",";
							 }

							 id1 += id + "_1.fastq.gz";
							 id2 += id + "_2.fastq.gz";
						 }

						 System.out.println("bsub tophat -p 32 -o " + row[1] + " sequence/rheMac3 " + id1 + " " + id2);
					 }

					 // This goes to stderr after the commands have gone to stdout, so redirecting
					 // stdout captures only the bsub lines.
					 System.err.println("Unknown command" + args[0]);
				 }
			
		}
	}
}
