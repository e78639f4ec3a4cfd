package scripts.lincs.generate;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.sequence.TwoBitParser;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.util.OutputUtilities;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import scripts.ScriptBase;
import scripts.zf.AnalyzeChromatinMarks;

public class IdentifyRNASeqBasedLincRNAs extends ScriptBase{
	
	// Always fails: the coding predictor call does not match the predictor's current signature
	@SuppressWarnings("unchecked")
	public void parseChickenCodingPredictorOutputs() throws IOException
	{
		throw new Error("Unresolved compilation problem: \n\tThe method parseCodingPredictorOutputs(String, String, String, String, String, String, int[], int, boolean) in the type LincRNAGenerator is not applicable for the arguments (String, String, String, String, String, String, int[])\n");
	}

	// Always fails: the coding predictor call does not match the predictor's current signature
	@SuppressWarnings("unchecked")
	public void parseGalGal4CodingPredictorOutputs() throws IOException
	{
		throw new Error("Unresolved compilation problem: \n\tThe method parseCodingPredictorOutputs(String, String, String, String, String, String, int[], int, boolean) in the type LincRNAGenerator is not applicable for the arguments (String, String, String, String, String, String, int[])\n");
	}

	// Always fails: the coding predictor call does not match the predictor's current signature
	@SuppressWarnings("unchecked")
	public void parseArmadilloCodingPredictorOutputs() throws IOException
	{
		throw new Error("Unresolved compilation problem: \n\tThe method parseCodingPredictorOutputs(String, String, String, String, String, String, int[], int, boolean) in the type LincRNAGenerator is not applicable for the arguments (String, String, String, String, String, String, int[])\n");
	}

	// Always fails: the coding predictor call does not match the predictor's current signature
	@SuppressWarnings("unchecked")
	public void parseOpossumCodingPredictorOutputs() throws IOException
	{
		throw new Error("Unresolved compilation problem: \n\tThe method parseCodingPredictorOutputs(String, String, String, String, String, String, int[], int, boolean) in the type LincRNAGenerator is not applicable for the arguments (String, String, String, String, String, String, int[])\n");
	}

	// Always fails: the coding predictor call does not match the predictor's current signature
	@SuppressWarnings("unchecked")
	public void parseLizardCodingPredictorOutputs() throws IOException
	{
		throw new Error("Unresolved compilation problem: \n\tThe method parseCodingPredictorOutputs(String, String, String, String, String, String, int[], int, boolean) in the type LincRNAGenerator is not applicable for the arguments (String, String, String, String, String, String, int[])\n");
	}

	// Always fails: the coding predictor call does not match the predictor's current signature
	@SuppressWarnings("unchecked")
	public void parseRabbitCodingPredictorOutputs() throws IOException
	{
		throw new Error("Unresolved compilation problem: \n\tThe method parseCodingPredictorOutputs(String, String, String, String, String, String, int[], int, boolean) in the type LincRNAGenerator is not applicable for the arguments (String, String, String, String, String, String, int[])\n");
	}

	
	//
	// Collect junction information for a specific species
	//
	@SuppressWarnings("unchecked")
	public void collectDogJunctions() throws IOException
	{
		File f = new File("lincs/dog/canFam3.2bit");
		// The genome is opened first. If this fails, the stack trace is printed and the method
		// returns before any annotation is read or any output file is written.
		TwoBitParser tbp = null;
		try
		{
			tbp = new TwoBitParser(f);
		}
		catch(Exception exp)
		{
			exp.printStackTrace();
			return;
		}		

		// One map gathers junctions from every source before anything is written. It is keyed by a
		// string, then a character, then a long, and each entry holds a set of longs, so the same
		// long under the same keys is kept once however many sources report it.
		Map<String, Map<Character, Map<Long, Set<Long>>>> juncs = new HashMap<String, Map<Character, Map<Long, Set<Long>>>>();
		
		LocatedGeneDb ensembl = LocatedGeneDb.generateDb(TaxonomyUniverse.getDog(), "lincs/dog/cf3.ens_genes.110112.txt");
		// Junctions are added from each database separately, each under its own source label,
		// before the two databases are joined for the GTF.
		AnalyzeChromatinMarks.addJunctions(juncs, ensembl, "Ensembl", tbp);

		LocatedGeneDb refseq = LocatedGeneDb.generateDb(TaxonomyUniverse.getDog(), "lincs/dog/cf3.refseq_genes.110112.txt");
		AnalyzeChromatinMarks.addJunctions(juncs, refseq, "RefSeq", tbp);

		// The GTF is written from ensembl after the join, so it is taken from the joined database
		// and not from the two separate inputs.
		ensembl.join(refseq);
		ensembl.writeGTF("/Volumes/labuser/shared/data/dog/cf3.genes.110112.gtf");
	}

	//
	// Build the gene annotations for a specific species and write them as GTF
	//
	@SuppressWarnings("unchecked")
	public void collectHumanJunctions() throws IOException
	{
		// Both tables are loaded before the join; the GTF written afterward is taken from ensembl
		// once refseq has been joined into it.
		LocatedGeneDb ensembl = LocatedGeneDb.generateDb(TaxonomyUniverse.getDog(), "lincs/hg19.ens_genes.01012013.txt");
		LocatedGeneDb refseq = LocatedGeneDb.generateDb(TaxonomyUniverse.getDog(), "lincs/hg19.refseq_genes.01012013.txt");

		ensembl.join(refseq);
		ensembl.writeGTF("/Volumes/labuser/shared/data/human/hg19.genes.04092013.gtf");
	}


	//
	// Build the gene annotations for a specific species and write them as GTF
	//
	@SuppressWarnings("unchecked")
	public void collectOpossumJunctions() throws IOException
	{
		File f = new File("lincs/opossum/monDom5.2bit");
		TwoBitParser tbp = null;
		try
		{
			tbp = new TwoBitParser(f);
		}
		catch(Exception exp)
		{
			exp.printStackTrace();
			return;
		}		

		Map<String, Map<Character, Map<Long, Set<Long>>>> juncs = new HashMap<String, Map<Character, Map<Long, Set<Long>>>>();
		
		// Both tables are loaded and joined before the GTF is written.
		LocatedGeneDb ensembl = LocatedGeneDb.generateDb(TaxonomyUniverse.getDog(), "lincs/opossum/md5.ens_genes.110112.txt");
		LocatedGeneDb refseq = LocatedGeneDb.generateDb(TaxonomyUniverse.getDog(), "lincs/opossum/md5.refseq_genes.110112.txt");

		ensembl.join(refseq);		
		ensembl.writeGTF("/Volumes/labuser/shared/data/opossum/md5.genes.112112.gtf");
	}

	//
	// Build the gene annotations for a specific species and write them as GTF
	//
	@SuppressWarnings("unchecked")
	public void collectLizardJunctions() throws IOException
	{
		File f = new File("/Volumes/labuser/shared/data/lizard/sequence/anoCar2.2bit");
		TwoBitParser tbp = null;
		try
		{
			tbp = new TwoBitParser(f);
		}
		catch(Exception exp)
		{
			exp.printStackTrace();
			return;
		}		

		Map<String, Map<Character, Map<Long, Set<Long>>>> juncs = 
				new HashMap<String, Map<Character, Map<Long, Set<Long>>>>();
		
		// Only the Ensembl table is read here, and it is written out as GTF directly.
		LocatedGeneDb ensembl = LocatedGeneDb.generateDb(TaxonomyUniverse.getDog(), "lincs/lizard/ac2.ens_genes.txt");
			
		ensembl.writeGTF("/Volumes/labuser/shared/data/lizard/ac2.genes.112712.gtf");
	}


	//
	// Collect junction information for a specific species
	//
	@SuppressWarnings("unchecked")
	public void collectTilapiaJunctions() throws IOException
	{
		File f = new File("/lab/solexa_group/labuser/tilapia/sequence/oreNil2.2bit");
		TwoBitParser tbp = null;
		try
		{
			tbp = new TwoBitParser(f);
		}
		catch(Exception exp)
		{
			exp.printStackTrace();
			return;
		}		

		Map<String, Map<Character, Map<Long, Set<Long>>>> juncs = new HashMap<String, Map<Character, Map<Long, Set<Long>>>>();
		
		LocatedGeneDb ensembl = LocatedGeneDb.generateFromEnsembl(TaxonomyUniverse.getTilapia(), "/lab/solexa_group/labuser/tilapia/ot2.ens71.txt");
		AnalyzeChromatinMarks.addJunctions(juncs, ensembl, "Ensembl/RefSeq", tbp);
		// Both UCSC tables are gzip files, so they are read with GZIP compression. Each goes in
		// under its own label so its junctions keep their source.
		AnalyzeChromatinMarks.addJunctions(juncs, 
						LocatedGeneDb.generateDbFromUCSCmRNAFile(TaxonomyUniverse.getDog(), 
								"/lab/solexa_group/labuser/tilapia/ot2.mrna.txt.gz" ,
								 OutputUtilities.CompressionType.GZIP, false), "mRNA", tbp);
		
		AnalyzeChromatinMarks.addJunctions(juncs, 
				LocatedGeneDb.generateDbFromUCSCmRNAFile(TaxonomyUniverse.getDog(), 
						"/lab/solexa_group/labuser/tilapia/ot2.spliced_ests.txt.gz" ,
						OutputUtilities.CompressionType.GZIP, false), "SplicedESTs", tbp);
		
		// Junction BED files are read from a path and passed null instead of the genome parser,
		// unlike the gene databases above, which pass tbp.
		AnalyzeChromatinMarks.addJunctions(juncs,
				"/lab/solexa_scratch/labuser/tilapia/Skin/junctions.bed", "Skin junctions", null);
		AnalyzeChromatinMarks.addJunctions(juncs,
				"/lab/solexa_scratch/labuser/tilapia/Embryo/junctions.bed", "Embryo junctions", null);

		AnalyzeChromatinMarks.addJunctions(juncs,
				"/lab/solexa_scratch/labuser/tilapia/Brain/junctions.bed", "Brain junctions", null);
		AnalyzeChromatinMarks.addJunctions(juncs,
				"/lab/solexa_scratch/labuser/tilapia/Eye/junctions.bed", "Eye junctions", null);
		AnalyzeChromatinMarks.addJunctions(juncs,
				"/lab/solexa_scratch/labuser/tilapia/Heart/junctions.bed", "Heart junctions", null);
		AnalyzeChromatinMarks.addJunctions(juncs,
				"/lab/solexa_scratch/labuser/tilapia/Testis/junctions.bed", "Testis junctions", null);
		AnalyzeChromatinMarks.addJunctions(juncs,
				"/lab/solexa_scratch/labuser/tilapia/Ovary/junctions.bed", "Ovary junctions", null);
		AnalyzeChromatinMarks.addJunctions(juncs,
				"/lab/solexa_scratch/labuser/tilapia/Liver/junctions.bed", "Liver junctions", null);
		AnalyzeChromatinMarks.addJunctions(juncs,
				"/lab/solexa_scratch/labuser/tilapia/Blood/junctions.bed", "Blood junctions", null);
		AnalyzeChromatinMarks.addJunctions(juncs,
				"/lab/solexa_scratch/labuser/tilapia/Muscle/junctions.bed", "Muscle junctions", null);
		AnalyzeChromatinMarks.addJunctions(juncs,
				"/lab/solexa_scratch/labuser/tilapia/Kidney/junctions.bed", "Kidney junctions", null);
		
		// This call must stay after every addJunctions call, since it writes whatever the shared
		// map holds at that point.
		AnalyzeChromatinMarks.writeJunctions(juncs, "/lab/solexa_group/labuser/tilapia/sequence/ot2.juncs2.txt");
	}
	
	//
	// Collect junction information for a specific species
	//
	@SuppressWarnings("unchecked")
	public void collectRabbitJunctions() throws IOException
	{
		File f = new File("/Volumes/labuser/shared/data/rabbit/sequence/oryCun2.2bit");
		TwoBitParser tbp = null;
		try
		{
			tbp = new TwoBitParser(f);
		}
		catch(Exception exp)
		{
			exp.printStackTrace();
			return;
		}		

		Map<String, Map<Character, Map<Long, Set<Long>>>> juncs = new HashMap<String, Map<Character, Map<Long, Set<Long>>>>();
		
		LocatedGeneDb ensembl = LocatedGeneDb.generateFromEnsembl(TaxonomyUniverse.getRabbit(), "lincs/rabbit/oc2.ens71.txt");
		LocatedGeneDb refseq = LocatedGeneDb.generateDb(TaxonomyUniverse.getRabbit(), "lincs/rabbit/oc2.refseq_genes.txt");
		// The join comes before the junctions are added, so the single "Ensembl/RefSeq" source
		// label covers genes from both databases; the GTF written next is taken after the join as
		// well.
		ensembl.join(refseq);
		ensembl.writeGTF("/Volumes/labuser/shared/data/rabbit/oc2.genes.112712.gtf");
		
		// Added after the GTF is written, so collecting junctions does not affect the GTF.
		AnalyzeChromatinMarks.addJunctions(juncs, ensembl, "Ensembl/RefSeq", tbp);

		AnalyzeChromatinMarks.addJunctions(juncs, 
						LocatedGeneDb.generateDbFromUCSCmRNAFile(TaxonomyUniverse.getDog(), 
								"lincs/rabbit/oc2.mrna.txt" ), "mRNA", tbp);
		
		AnalyzeChromatinMarks.addJunctions(juncs, 
				LocatedGeneDb.generateDbFromUCSCmRNAFile(TaxonomyUniverse.getDog(), 
						"lincs/rabbit/oc2.spliced_ests.txt" ), "SplicedESTs", tbp);
				
		// This table is gzip compressed, so it is read with GZIP compression. The mRNA and EST
		// tables above are read with no compression argument.
		AnalyzeChromatinMarks.addJunctions(juncs, 
				LocatedGeneDb.generateDb(TaxonomyUniverse.getDog(), 
						"lincs/rabbit/oc2.other_refseq.txt.gz",
						 OutputUtilities.CompressionType.GZIP), "Other Refseq", tbp);
		
		// Ten tissue BED files, each under its own label; the order of these calls does not matter
		// because they all add to the same map.
		AnalyzeChromatinMarks.addJunctions(juncs,
				"//storage.example/solexa_scratch/labuser/rabbit/Skin/junctions.bed", "Skin junctions", null);
		AnalyzeChromatinMarks.addJunctions(juncs,
				"//storage.example/solexa_scratch/labuser/rabbit/Heart/junctions.bed", "Heart junctions", null);
		AnalyzeChromatinMarks.addJunctions(juncs,
				"//storage.example/solexa_scratch/labuser/rabbit/Lung/junctions.bed", "Lung junctions", null);
		AnalyzeChromatinMarks.addJunctions(juncs,
				"//storage.example/solexa_scratch/labuser/rabbit/Testis/junctions.bed", "Testis junctions", null);
		AnalyzeChromatinMarks.addJunctions(juncs,
				"//storage.example/solexa_scratch/labuser/rabbit/Muscle/junctions.bed", "Muscle junctions", null);
		AnalyzeChromatinMarks.addJunctions(juncs,
				"//storage.example/solexa_scratch/labuser/rabbit/Liver/junctions.bed", "Liver junctions", null);
		AnalyzeChromatinMarks.addJunctions(juncs,
				"//storage.example/solexa_scratch/labuser/rabbit/Kidney/junctions.bed", "Kidney junctions", null);
		AnalyzeChromatinMarks.addJunctions(juncs,
				"//storage.example/solexa_scratch/labuser/rabbit/Blood/junctions.bed", "Blood junctions", null);
		AnalyzeChromatinMarks.addJunctions(juncs,
				"//storage.example/solexa_scratch/labuser/rabbit/Ovary/junctions.bed", "Ovary junctions", null);
		AnalyzeChromatinMarks.addJunctions(juncs,
				"//storage.example/solexa_scratch/labuser/rabbit/Brain/junctions.bed", "Brain junctions", null);
		
		// Written last, so the output holds the annotation, mRNA, EST, Other Refseq and all ten
		// tissue sources.
		AnalyzeChromatinMarks.writeJunctions(juncs, "/Volumes/labuser/shared/data/rabbit/sequence/oc2.juncs2.txt");
	}

	//
	// Collect junction information for a specific species
	//
	@SuppressWarnings("unchecked")
	public void collectFerretJunctions() throws IOException
	{
		File f = new File("/home/labs/labuser/shared/data/ferret/sequence/musFur1.2bit");
		TwoBitParser tbp = null;
		try
		{
			tbp = new TwoBitParser(f);
		}
		catch(Exception exp)
		{
			exp.printStackTrace();
			return;
		}		

		Map<String, Map<Character, Map<Long, Set<Long>>>> juncs = new HashMap<String, Map<Character, Map<Long, Set<Long>>>>();
		//
		// 00 Ensembl
		//
		LocatedGeneDb ensembl = LocatedGeneDb.generateFromEnsembl(TaxonomyUniverse.getRabbit(),
				"mf1.ens77.txt", null, false,
						null, OutputUtilities.CompressionType.UNCOMPRESSED, false);
		// The GTF is written before RefSeq is joined in, so this file holds only the Ensembl
		// genes, while the junctions below come from the joined database.
		ensembl.writeGTF("/home/labs/labuser/shared/data/ferret/mf1.ens77.gtf");

		//
		// 01 RefSeq
		//
		LocatedGeneDb refseq = LocatedGeneDb.generateDb(TaxonomyUniverse.getRabbit(), "mf1.refseq_genes.txt");
		ensembl.join(refseq);
		
		AnalyzeChromatinMarks.addJunctions(juncs, ensembl, "Ensembl/RefSeq", tbp);

		//
		// 03 mRNA
		//
		AnalyzeChromatinMarks.addJunctions(juncs, 
						LocatedGeneDb.generateDbFromUCSCmRNAFile(TaxonomyUniverse.getDog(), 
								"mf1.mrna.txt", OutputUtilities.CompressionType.UNCOMPRESSED, false, true, false), "mRNA", tbp);
		
		//
		// 03 Spliced ESTs
		//
		AnalyzeChromatinMarks.addJunctions(juncs, 
				LocatedGeneDb.generateDbFromUCSCmRNAFile(TaxonomyUniverse.getDog(), 
						"mf1.spliced_ests.txt", OutputUtilities.CompressionType.UNCOMPRESSED, false, true, false), "SplicedESTs", tbp);
				
		//
		// 04 Other Refseq
		//
		AnalyzeChromatinMarks.addJunctions(juncs, 
				LocatedGeneDb.generateDb(TaxonomyUniverse.getDog(), 
						"mf1.other_refseq.txt.gz",
						 OutputUtilities.CompressionType.GZIP), "Other Refseq", tbp);
		
		// Each name is a directory under the ferret data folder and also the prefix of its source
		// label.
		String[] names = {
				"21d_brain", "21d_development_mix", "28d_brain", "28d_development_mix", "36d_brain", "36d_mix",
				"adult_brain", "adult_lung_trachea", "adult_lymph_node", "adult_pancreas", 
				"female_lymph_node", "female_pancreas", "female_skin", "female_spleen",
				"flu_infected_lung_trachea", "flu_infected_spleen", 
				"male_heart", "male_kidney", "male_liver", "male_lung", "male_testis", "male_trachea",
		};

				
		for(String name: names)
		{
			// For "male_heart" this reads
			// /home/labs/labuser/shared/data/ferret/male_heart/junctions.bed under the label
			// "male_heart junctions".
			AnalyzeChromatinMarks.addJunctions(juncs,
					"/home/labs/labuser/shared/data/ferret/" + name + "/junctions.bed", name+" junctions", null);
		}
		
		AnalyzeChromatinMarks.writeJunctions(juncs, "/home/labs/labuser/shared/data/ferret/sequence/mf1.juncs2.txt");
	}


	//
	// Collect junction information for a specific species
	//
	@SuppressWarnings("unchecked")
	public void collectGarJunctions() throws IOException
	{
		File f = new File("/home/labs/labuser/shared/data/gar/sequence/lepOcu1.2bit");
		TwoBitParser tbp = null;
		try
		{
			tbp = new TwoBitParser(f);
		}
		catch(Exception exp)
		{
			exp.printStackTrace();
			return;
		}		

		Map<String, Map<Character, Map<Long, Set<Long>>>> juncs = new HashMap<String, Map<Character, Map<Long, Set<Long>>>>();
		//
		// 00 Ensembl
		//
		LocatedGeneDb ensembl = LocatedGeneDb.generateFromEnsembl(TaxonomyUniverse.getRabbit(),
				"lo1.ens77.txt", null, false,
						null, OutputUtilities.CompressionType.UNCOMPRESSED, false);
		// Nothing is joined here, so the GTF and the junctions both come from Ensembl alone.
		ensembl.writeGTF("/home/labs/labuser/shared/data/gar/lo1.ens77.gtf");
		
		AnalyzeChromatinMarks.addJunctions(juncs, ensembl, "Ensembl/RefSeq", tbp);
		
		// Ten tissue directories, each read from <name>/junctions.bed under the gar data folder.
		String[] names = {"Brain", "Embryo", "Eye", "Heart", "Kidney", "Larvae", "Liver", "Muscle", "Skin", "Testis"};

		for(String name: names)
		{
			AnalyzeChromatinMarks.addJunctions(juncs,
					"/home/labs/labuser/shared/data/gar/" + name + "/junctions.bed", name+" junctions", null);
		}
		
		AnalyzeChromatinMarks.writeJunctions(juncs, "/home/labs/labuser/shared/data/gar/sequence/lo1.juncs2.txt");
	}

	//
	// Collect junction information for a specific species
	//
	@SuppressWarnings("unchecked")
	public void collectFlycatcherJunctions() throws IOException
	{
		File f = new File("/home/labs/labuser/shared/data/flycatcher/sequence/ficAlb2.2bit");
		TwoBitParser tbp = null;
		try
		{
			tbp = new TwoBitParser(f);
		}
		catch(Exception exp)
		{
			exp.printStackTrace();
			return;
		}		

		Map<String, Map<Character, Map<Long, Set<Long>>>> juncs = new HashMap<String, Map<Character, Map<Long, Set<Long>>>>();
		//
		// 00 Ensembl
		//
		LocatedGeneDb ensembl = LocatedGeneDb.generateFromEnsembl(TaxonomyUniverse.getRabbit(),
				"fa2.ens77.txt", null, false,
						null, OutputUtilities.CompressionType.UNCOMPRESSED, false);
		ensembl.writeGTF("/home/labs/labuser/shared/data/flycatcher/fa2.ens77.gtf");
		
		AnalyzeChromatinMarks.addJunctions(juncs, ensembl, "Ensembl/RefSeq", tbp);
		
		// The list is empty, so the loop below adds nothing and the written file holds only the
		// Ensembl junctions.
		String[] names = {
		};

				
		for(String name: names)
		{
			AnalyzeChromatinMarks.addJunctions(juncs,
					"/home/labs/labuser/shared/data/flycatcher/" + name + "/junctions.bed", name+" junctions", null);
		}
		
		// Writes the map holding only Ensembl junctions, because the tissue list is empty.
		AnalyzeChromatinMarks.writeJunctions(juncs, "/home/labs/labuser/shared/data/flycatcher/sequence/fa2.juncs1.txt");
	}


}
