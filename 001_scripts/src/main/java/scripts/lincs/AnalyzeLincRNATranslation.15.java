package scripts.lincs;

import edu.mitetix.compbio.attribs.AttributeEnrichmentAnalyzer;
import edu.mitetix.compbio.attribs.SimpleAttribSet;
import edu.mitetix.compbio.geneorder.GenePositionInfo;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.OutputUtilities;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import scripts.ScriptBase;
import scripts.zf.AnalyzeChromatinMarks;

public class AnalyzeLincRNATranslation extends ScriptBase {
	protected SimpleAttribSet loadRatios(String name, String filename, int col1, int col2, Map<String, String> enst2refseq, String outFile) throws IOException{
		BufferedWriter bw = OutputUtilities.openOutput(outFile);
		SimpleAttribSet attribSet = new SimpleAttribSet(name);
		
		// totals[0] sums column col1 (control) and totals[1] sums column col2 (modified). Both
		// must be complete before any ratio is computed, which is why the file is read twice.
		int [] totals = new int[2];
		
		// first pass: library totals over the mapped transcripts
		for(String[] row : OutputUtilities.readStringTable(filename, true)) {
			for(String enst : row[0].split("[/|]")) {
				// With a null map, each transcript id is used as its own key. With a map, ids that
				// have no mapping are dropped.
				String refseq = enst2refseq == null? enst : enst2refseq.get(enst);
				if(refseq == null){
					continue;
				}
				totals[0] += Integer.parseInt(row[col1]);
				totals[1] += Integer.parseInt(row[col2]);
			}
		}
		for(String[] row : OutputUtilities.readStringTable(filename, true)) {
			for(String enst : row[0].split("[/|]")) {
				String refseq = enst2refseq == null? enst : enst2refseq.get(enst);
				if(refseq == null){
					continue;
				}


				int control = Integer.parseInt(row[col1]);
				int modif = Integer.parseInt(row[col2]);	
				
				if(control + modif < 60){
					continue;
				}
				// The 0.5 pseudocount keeps the log finite when either count is zero. Example:
				// modif 30, control 30, totals[1] 1000, totals[0] 2000 gives rpk1 0.0305, rpk2
				// 0.01525, a ratio of 2 and llr 1.
				double rpk1 = (0.5+modif) / (double) totals[1];
				double rpk2 = (0.5+control) / (double)  totals[0];
				// Log base 2 is taken through natural logs, and the value is rounded to float
				// precision before it is stored and written.
				double llr = (float) (Math.log(rpk1 / rpk2) / Math.log(2));
				attribSet.setAttrib(refseq, (float) llr);
				
				bw.write(enst + "\t" + refseq + "\t" + rpk1 + "\t" + rpk2 + "\t" + llr + "\n");
			}
		}

		bw.close();
		
		return attribSet;
	}
	protected Set<String> extractLincIDs(Collection<String> ids){
		Set<String> outSet = new HashSet<String>();
		for(String id : ids){
			// Only the part before the first ':' is used, and its last '/'- or '|'-separated token
			// is kept. For example, "a/b|c:x" gives c. Duplicates collapse in the set.
			String [] toks = id.split(":")[0].split("[/|]");
			outSet.add(toks[toks.length - 1]);
		}
		
		return outSet;
	}
	
	public void compareTailLengthAndTISU()  throws IOException{
		
		Map<String,String> enst2refseq = TranslationUtilities.loadMapping("lincs/hg19.ens71.enst2refseq.txt");
		
		SimpleAttribSet siPABPN1 = loadRatios("siPABPN1","/home/labs/lab_a/shared/data/human/PABPN1/siPABPN1.combined_counts.txt", 1,2,enst2refseq, "lincs/siPABPN1.ratios.txt");
		
		SimpleAttribSet polyribo1 = loadRatios("Polyribo1","/home/labs/lab_a/shared/data/human/polyribo/combined_counts.txt", 1, 3,enst2refseq,"lincs/Polyribo1.ratios.txt");
		SimpleAttribSet polyribo2 = loadRatios("Polyribo2","/home/labs/lab_a/shared/data/human/polyribo/combined_counts.txt", 2, 4,enst2refseq,"lincs/Polyribo2.ratios.txt");
		
		SimpleAttribSet siPABPN1Raw = loadRatios("siPABPN1","/home/labs/lab_a/shared/data/human/PABPN1/siPABPN1.combined_counts.txt", 1,2,null, "lincs/siPABPN1.rratios.txt");
		SimpleAttribSet polyribo1Raw = loadRatios("Polyribo1","/home/labs/lab_a/shared/data/human/polyribo/combined_counts.txt", 1, 3,null,"lincs/Polyribo1.rratios.txt");
		SimpleAttribSet polyribo2Raw = loadRatios("Polyribo2","/home/labs/lab_a/shared/data/human/polyribo/combined_counts.txt", 2, 4,null,"lincs/Polyribo2.rratios.txt");
		
		LocatedGeneDb refseqGenes = LocatedGeneDb.generateDb(TaxonomyUniverse.getHuman(), "hg19.refseq_genes.01012013.txt");
		LocatedGeneDb lincs = AnalyzeDevelopmentalTFs.loadHumanLincs();
		
		Map<String,String> tailLengthMap = TranslationUtilities.loadMapping("lincs/HEK293T_gs_polyA_lengths_converted_cutoff=50_mean.txt");
		SimpleAttribSet tailLength = new SimpleAttribSet("Tail length");
		for(String key : tailLengthMap.keySet()){
			// This keeps only keys containing "NM" anywhere in the id.
			if(key.indexOf("NM") == -1){
				continue;
			}
			
			tailLength.setAttrib(key, Float.parseFloat(tailLengthMap.get(key)));
		}


		Collection<String> tisuIDs = OutputUtilities.readIds("lincs/hg19.tisuGenes.txt");
		Collection<String> tisuUTRIDs = OutputUtilities.readIds("lincs/hg19.tisu.5UTR.ids.txt");
		Collection<String> tisuLincIDs = OutputUtilities.readIds("lincs/hg19.tisu.lincRNA.ids.txt");
		Collection<String> lincsWithTIS = OutputUtilities.readIds("LeeTIS_Starts_lincs.txt.processed.txt",3);

		// Gene sets, linc sets and their name arrays are paired by index, so the arrays must stay
		// the same length and order.
		Collection[] geneSets = {tisuIDs, tisuUTRIDs};
		String[] geneSetNames = {"TISU genes", "TISU 5'UTR"};
		Collection[] lincSets = {extractLincIDs(tisuLincIDs), extractLincIDs(lincsWithTIS)};
		String[] lincSetNames = {"TISU lincs", "w/TIS"};
		
		SimpleAttribSet[] geneAttribSets = {tailLength, siPABPN1, polyribo1, polyribo2};
		// The linc attribute sets are built without the id map, so their keys are the count files'
		// own transcript ids.
		SimpleAttribSet[] lincAttribSets = {tailLength, siPABPN1Raw, polyribo1Raw, polyribo2Raw};
		
		AbstractList<AbstractList<Float>> sets = new ArrayList<AbstractList<Float>>();
		AbstractList<String> names = new ArrayList<String>();
		
		// This fills sets and names in parallel, two entries per set and attribute pair.
		analyzeEnrichments(geneSetNames, geneSets, refseqGenes.getIdentifiers(), lincSetNames, lincSets, extractLincIDs(lincs.getIdentifiers()), geneAttribSets, lincAttribSets, sets, names);
		
		writeDistribs(sets, names, "lincs/human_linc_attribs.txt");
		

		
	}
	protected void loadUpf1DataFromTable(String filename, SimpleAttribSet chxEffect, SimpleAttribSet upf1Effect, Map<String, String> enst2refseq) throws IOException{

		String[][] upf1Counts = OutputUtilities.readStringTable(filename, true);
		
		for(String[] row : upf1Counts) {
			// The first and last characters are stripped and only the first word of each entry is
			// kept, so "[a 1, b 2]" yields a and b.
			for(String token : row[1].substring(1, row[1].length() - 1).split(", ")) { // bracketed, comma-separated transcript list
				String enst = token.split(" ")[0];
				String refseq = enst2refseq == null ? enst : enst2refseq.get(enst);
				if(refseq == null) {
					continue;
				}
				
				// Counts may contain thousands separators, which are removed before parsing. The
				// RPKM columns are parsed as they are.
				float v65Count = Integer.parseInt(row[6].replace(",", ""));
				float chxCount = Integer.parseInt(row[7].replace(",", ""));
				float gfpCount = Integer.parseInt(row[8].replace(",", ""));
				float upf1_1Count = Integer.parseInt(row[9].replace(",", ""));
				float upf1_2Count = Integer.parseInt(row[10].replace(",", ""));

				float	v65RPKM = Float.parseFloat(row[11]);
				float	chxRPKM = Float.parseFloat(row[12]);
				float	gfpRPKM = Float.parseFloat(row[13]);
				float	upf1_1RPKM = Float.parseFloat(row[14]);
				float	upf1_2RPKM = Float.parseFloat(row[15]);



				// Example: chxRPKM 3.5 and v65RPKM 1.5 give log2(4/2) = 1. The 0.5 pseudocount
				// avoids log of zero.
				if(v65Count + chxCount >= 60){
					chxEffect.setAttrib(refseq,(float) (Math.log((0.5+chxRPKM)/(0.5+v65RPKM))/Math.log(2)));
				}
				if(gfpCount + upf1_1Count + upf1_2Count >= 100){
					// This is the sum of the two replicate log2 ratios and is not divided by two.
					// Example: ratios of 1 and 1 store 2.
					double av = Math.log((0.5+upf1_1RPKM)/(0.5+gfpRPKM))/Math.log(2) + Math.log((0.5+upf1_2RPKM)/(0.5+gfpRPKM))/Math.log(2);
					upf1Effect.setAttrib(refseq, (float) av);
				}
				
			}
		}
	}
	public AbstractList<Float> getValues(SimpleAttribSet attribSet, Set<String> ids){
		AbstractList<Float> out = new ArrayList<Float>();
		for(String id : ids){
			out.add(attribSet.getAttrib(id));
		}
		return out;
	}
	
	public void compareUpf1AndTISU()  throws IOException{
		throw new Error("Unresolved compilation problem: \n\tThe method analyzeEnrichments(String[], Collection[], Set<String>, String[], Collection[], Set<String>, SimpleAttribSet[], SimpleAttribSet[], AbstractList<AbstractList<Float>>, AbstractList<String>) in the type AnalyzeLincRNATranslation is not applicable for the arguments (String[], Collection[], LocatedGeneDb, String[], Collection[], LocatedGeneDb, SimpleAttribSet[], SimpleAttribSet[], AbstractList<AbstractList<Float>>, AbstractList<String>)\n");
	}
	
	protected void analyzeEnrichments(String[] geneSetNames, Collection[] geneSets, Set<String> refseqGenes, String[] lincSetNames, Collection[] lincSets, Set<String> lincs,
	SimpleAttribSet[] geneAttribSets, SimpleAttribSet[] lincAttribSets, 	
	AbstractList<AbstractList<Float>> sets,	AbstractList<String> names) throws IOException{
		BufferedWriter bw = OutputUtilities.openOutput("enrich_log.txt");
		
		AttributeEnrichmentAnalyzer aea = new AttributeEnrichmentAnalyzer(false, true,true);
		for(int k = 0; k < geneSets.length; ++k){
			System.out.println("########## " + geneSetNames[k]);
			for(SimpleAttribSet attribSet : geneAttribSets){
				System.out.println("*-*-*-*-*-*-*- " + attribSet.getSetName());
				// The analyzer object is reused. Its results are read right after each analyze
				// call, before the next call.
				aea.analyze(attribSet, geneSets[k], refseqGenes);

				System.out.println(aea.getTargetWithAttrib().size());
				System.out.println(aea.getReferenceWithAttrib().size());
				System.out.println(aea.getTargetAverage());
				System.out.println(aea.getReferenceAverage());
				System.out.println(aea.getTTestPvalue());
				System.out.println(aea.getWilcoxonUp());
				
				for(String id : aea.getTargetWithAttrib()){
					bw.write("GENE\t" + id + "\t" + geneSetNames[k] + "\t" + attribSet.getSetName() + "\t" + attribSet.getAttrib(id) + "\n");
				}
				
				// The target values go first and the reference values second. The names added
				// below follow the same order, with "Comp." marking the reference column.
				sets.add(getValues(attribSet, aea.getTargetWithAttrib()));
				sets.add(getValues(attribSet, aea.getReferenceWithAttrib()));
				names.add(geneSetNames[k] + " " + attribSet.getSetName());
				names.add("Comp. " + geneSetNames[k] + " " + attribSet.getSetName());
			}
		}
		System.out.println("########## lincRNA");
		for(int k = 0; k < lincSetNames.length; ++k){
			System.out.println("########## " + lincSetNames[k]);
			for(SimpleAttribSet attribSet : lincAttribSets){
				System.out.println("*-*-*-*-*-*-*- " + attribSet.getSetName());
				aea.analyze(attribSet, lincSets[k], lincs);

				System.out.println(aea.getTargetWithAttrib().size());
				System.out.println(aea.getReferenceWithAttrib().size());
				System.out.println(aea.getTargetAverage());
				System.out.println(aea.getReferenceAverage());
				System.out.println(aea.getTTestPvalue());
				System.out.println(aea.getWilcoxonUp());

				// The target and reference values are appended here before the log write, but
				// still in the same order as the names.
				sets.add(getValues(attribSet, aea.getTargetWithAttrib()));
				sets.add(getValues(attribSet, aea.getReferenceWithAttrib()));
				
				for(String id : aea.getTargetWithAttrib()){
					bw.write("LINC\t" + id + "\t" + lincSetNames[k] + "\t" + attribSet.getSetName() + "\t" + attribSet.getAttrib(id) + "\n");
				}				
				
				names.add(lincSetNames[k]+ " " + attribSet.getSetName());
				names.add("Comp. " + lincSetNames[k]+ " " + attribSet.getSetName());
			}
		}		
		
		bw.close();
		
	}

	protected void writeDistribs(AbstractList<AbstractList<Float>> sets, AbstractList<String> names, String outFile) throws IOException{
		// maxSize is the longest column. Shorter columns are left blank on the later rows.
		int maxSize = 0;
		
		for(AbstractList<Float> set : sets){
			maxSize = Math.max(set.size(), maxSize);
		}

		BufferedWriter bw = OutputUtilities.openOutput(outFile);
		
		// sets.get(j) is indexed by name position, so sets and names must have equal length.
		for(int j = 0; j < names.size(); ++j){
			if(j > 0){
				bw.write("\t" + names.get(j));
			} else {
				bw.write(names.get(j));	
			}		
		}

		bw.write("\n");
			
		for(int k = 0; k < maxSize; ++k){
			for(int j = 0; j < names.size(); ++j){
				if(j > 0){
					bw.write("\t");
				}
				if(k < sets.get(j).size()){
					bw.write(String.valueOf(sets.get(j).get(k)));
				}
			}
			bw.write("\n");
		}

		bw.close();		
		
	}	

	public void annotateFirstExonCoverage(String rpfFile, String outFile) throws IOException{
		LocatedGeneDb lincs = AnalyzeDevelopmentalTFs.loadHumanLincs();
		LocatedGeneDb manual = AnalyzeDevelopmentalTFs.loadManual(TaxonomyUniverse.getHuman());

		// per chromosome: [plus strand, minus strand] position -> two values
		Map<String, Map<GenePositionInfo, double[]>[]> rpfMap = new HashMap<String, Map<GenePositionInfo,double[]>[]>();
		
		for(String[] row : OutputUtilities.readStringTable(rpfFile, false)){

			GenePositionInfo pos = GenePositionInfo.parse(row[0]);
			
			if(!rpfMap.containsKey(pos.getChromosome())){
				rpfMap.put(pos.getChromosome(), new Map[]{new HashMap<GenePositionInfo,double[]>(), new HashMap<GenePositionInfo,double[]>()});
			}
			// Any strand value other than "+" is stored under index 1.
			rpfMap.get(pos.getChromosome())[row[1].equals("+") ? 0 : 1].put(pos, new double[]{Double.parseDouble(row[2]), Double.parseDouble(row[3])});
		}
		
		BufferedWriter bw = OutputUtilities.openOutput(outFile);
		for(String chr : lincs.getChrNames()){
			if(!rpfMap.containsKey(chr)){
				continue;
			}
			for(char strand : new char[]{'+', '-'}){
				System.out.println(chr + " " + strand);
				TreeSet<String> seenFirstExons = new TreeSet<String>();
				
				int strandind = strand == '+' ? 0 : 1; 
				
				for(LocatedGene linc : lincs.getGenesByChr(chr)){

					long [] firstExon = null;
					// In the plus pass exon 0 is used, and in the minus pass the last exon in the
					// list is used. Each pass covers every linc on the chromosome.
					if(strandind == 0){
						firstExon = new long[]{linc.getExon(0)[0], linc.getExon(0)[1]};
					} else {
						firstExon = new long[]{linc.getExon(linc.sizeExons() - 1)[0], linc.getExon(linc.sizeExons() - 1)[1]};
					}

					String exonStr = firstExon[0] + "-" + firstExon[1];
					// This deduplicates by coordinates within one chromosome and strand pass. Only
					// the first linc with a given exon is written.
					if(seenFirstExons.contains(exonStr)){
						continue;
					}
					seenFirstExons.add(exonStr);

					double[] sums = new double[2];
					int count = 0;

					// This scans every position on the strand for each exon. Any positive overlap
					// adds that position's full values.
					for(GenePositionInfo pos : rpfMap.get(chr)[strandind].keySet()){
						if(pos.getOverlap(firstExon[0], firstExon[1]) > 0){
							sums[0] += rpfMap.get(chr)[strandind].get(pos)[0];
							sums[1] += rpfMap.get(chr)[strandind].get(pos)[1];
							
							++count;
						}
					}
					// Exons with no overlapping positions are still written, with a count of 0 and
					// zero sums.
					bw.write(linc.getIdentifier() + "\t" + linc.getPositionString() + "\t" + AnalyzeChromatinMarks.getManualAnnot(linc.getPosition(), manual) + "\t" + count + "\t" + sums[0] + "\t" + sums[1] + "\n");
				}

			}						
		}
		
		bw.close();		
	}
	
	public void matchGiraldezData(String gsmFile, String srrFile) throws IOException{
		Map<String,String> gsm2name = TranslationUtilities.loadMapping(gsmFile);
		Map<String, Set<String>> gsm2srr = TranslationUtilities.loadMultiMapping(srrFile, "\t", 2, 1);
		for(String gsm : gsm2srr.keySet()){
			// The bsub commands are only printed, one pair per GSM. Spaces in the sample name
			// become underscores in the output file name.
			System.out.print("bsub -o log.log -R rusage[mem=20000] bigWigMerge ");
			for(String srr : gsm2srr.get(gsm)){
				System.out.print(" " + srr + ".plus.bw"); 
			}
			System.out.println(" " + gsm2name.get(gsm).replace(" ", "_") + ".plus.bedGraph");
			
			System.out.print("bsub -o log.log -R rusage[mem=20000] bigWigMerge ");
			for(String srr : gsm2srr.get(gsm)){
				System.out.print(" " + srr + ".minus.bw"); 
			}
			System.out.println(" " + gsm2name.get(gsm).replace(" ", "_") + ".minus.bedGraph");			
		}		
	}
	
	
	public static final void main(String [] args) throws IOException{
		AnalyzeLincRNATranslation script = new AnalyzeLincRNATranslation();
		// Unrecognized commands do nothing. Each command reads its own fixed argument positions.
		if(args.length > 0)	{
			if(args[0].equals("match_giraldez")){
				script.matchGiraldezData(args[1], args[2]);					
			} else if(args[0].equals("identify_tisu_genes")){
					script.identifyTISUGenes(args[1].split(",")); 
			} else if(args[0].equals("quantify_global")){
				script.quantifyGlobal();  
		    } else if(args[0].equals("human_tisu") || args[0].equals("mouse_tisu") || args[0].equals("zf_tisu")) {
				boolean analyzeLincs = Boolean.parseBoolean(args[1]);
				boolean analyzeUTRs = Boolean.parseBoolean(args[2]);
			    if(args[0].equals("human_tisu")){
				    script.analyzeHumanTISU(analyzeLincs, analyzeUTRs); 
			    } else if(args[0].equals("mouse_tisu")){
					script.analyzeMouseTISU(analyzeLincs, analyzeUTRs);
		    	} else if(args[0].equals("zf_tisu")){
				    script.analyzeZebrafishTISU(analyzeLincs, analyzeUTRs); 
		    	}
		    } else if(args[0].equals("human_tis_sites") || args[0].equals("mouse_tis_sites")) {

		    	// args[3] is a comma-separated list of integer shifts.
		    	int [] shifts = new int[args[3].split(",").length];
		    	for(int k = 0; k < shifts.length; ++k){
		    		shifts[k] = Integer.parseInt(args[3].split(",")[k]);
		    	}

				boolean analyzeLincs = Boolean.parseBoolean(args[5]);
				boolean analyzeUTRs = Boolean.parseBoolean(args[6]);

		    	if(args[0].equals("human_tis_sites")) {
		    		
		    		System.out.println("Identifying...");
				    script.identifyHumanTISites(args[1].split(","), args[2].split(","), shifts, args[4], analyzeLincs, analyzeUTRs); 
				    
				    System.out.println("Analyzing...");
				    script.analyzeHumanTISites(args[4], analyzeLincs, analyzeUTRs);
			    } else {
			    	
			    	
			    	System.out.println("Identifying...");
			    	script.identifyMouseTISites(args[1].split(","), args[2].split(","), shifts, args[4], analyzeLincs, analyzeUTRs);
			    		
			    	System.out.println("Analyzing...");
			    	script.analyzeMouseTISites(args[4], analyzeLincs, analyzeUTRs);					
		    	}
		    } else if(args[0].equals("first_exon")){
		    	script.annotateFirstExonCoverage(args[1], args[2]);
		    } else if(args[0].equals("compute_bg")){
		    	script.computeBackgroundTranslationEfficiencies(args[1].split(","));
		    }
		}
	}
}
