/*
 * Reformats Ensembl-derived gene annotations, with the routine chosen by the first command-line
 * argument. Two modes rename chromosomes to match a chromosome-size table and drop or clip what
 * cannot be matched; the default mode loads an Ensembl table, writes it in several formats and
 * reports how its chromosome names compare with a size table.
 */
package scripts.lincs.util;

import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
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
import java.util.TreeMap;

import scripts.lincs.LincUtils;

public class ProcessEnsembl {
	
	public void writeENCODECommands() {
		String[] names = new String[] {"Adipose", "Colon", "Spleen", "Kidney", "SkeletalMuscle", "Testis", "Heart", "Liver",
				"Cerebellum", "PrefrontalCortex", "Brain", "Lung"};
		int tag = 20;
		for (String dir : names) {
			// Prints one tab-separated line per name, numbered upward from 20 in array order.
			System.out.println(tag++ +"\t"+dir+"\tRNA_stranded\trm3/"+dir+"\tTissues");
		}

	}
	
	public void processEnstEnsg () throws IOException {
		LocatedGeneDb genes = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getMouse(), "mm9.ens75.bed");
		Map<String,String> trans2gene = TranslationUtilities.loadMapping("mm9.ens75.txt", "\t", 2, 1);
		genes.writeGTF("mm9.ens75.withENSG.gtf", trans2gene);
	}
	
	
	public void processPlatypus(String inBED, String outBED, String chromSizeFile) throws IOException {
		Map<String,String> chromSize = TranslationUtilities.loadMapping(chromSizeFile);
		
		LocatedGeneDb genes = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), inBED);
		Map<String,String> chrom2chrom = new HashMap<String,String>();
		for (String[] toks : OutputUtilities.readStringTable("GCA_000002275.2.assembly.txt", false)) {
			// Rows with fewer than five columns or "Chromosome" in column 3 are skipped; the rest
			// map to "chrUn_" plus column 4 with '.' replaced by 'v', e.g. "AB1.1" becomes
			// "chrUn_AB1v1".
			if (toks.length<5 || toks[3].equals("Chromosome")) continue;
			String id = toks[4];
			if (toks[0].startsWith("Cont")) {
				String name = toks[0].substring(4).split("\\.")[0];
				chrom2chrom.put("Contig"+name, "chrUn_"+id.replace(".", "v"));
			}
			if (toks[0].startsWith("Scfld")) {
				// Scaffold rows get the same "Contig"-plus-number key form as contig rows, so a
				// later row with the same key replaces the earlier one.
				String name = toks[0].substring(5).split("\\.")[0];
				chrom2chrom.put("Contig"+name, "chrUn_"+id.replace(".", "v"));
			} else if (toks[0].startsWith("Ultra")) {
				chrom2chrom.put(toks[0], "chrUn_"+id.replace(".", "v"));
				
			}
		}
		
		LocatedGeneDb genesNew = new LocatedGeneDb(TaxonomyUniverse.getHuman());
		for (String chr : genes.getChrNames()) {
			if (!chrom2chrom.containsKey(chr)) {
				// Unmapped chromosomes are copied unchanged only if their name has no "Contig" and
				// appears in the size table; otherwise they are reported and dropped.
				if (chr.indexOf("Contig") > -1 || !chromSize.containsKey(chr)) {
					System.out.println ("Excluding non-found "+chr);
				} else {
					genesNew.addGenes(genes.getGenesByChr(chr));
				}
				continue;
			}
			
			String chrCorrect = chrom2chrom.get(chr);
			// A mapped chromosome whose new name has no size is skipped, losing all its genes.
			if (!chromSize.containsKey(chrCorrect)) {
				System.out.println ("Missing size for chromosome "+chrCorrect);
				continue;
			}
			long chrSize = Long.parseLong(chromSize.get(chrCorrect));
			for (LocatedGene gene : genes.getGenesByChr(chr)) {
				// Only the end and CDS end are clipped to the chromosome size, e.g. an end of
				// 1,050 on a 1,000-long chromosome becomes 1,000; starts are kept as they are.
				genesNew.addGene(chrCorrect, gene.getIdentifier(), gene.getStart(), Math.min(gene.getEnd(),chrSize), gene.getOrientation(), gene.getName(), gene.getDescription(), gene.getCdsStart(), Math.min(gene.getCdsEnd(),chrSize),gene.getExons(), gene.getProps());
			}
		}
		
		LincUtils.writeBEDFile(genesNew, outBED, "");
	}
	
	public void processChicken(String ensTable, String outFile) throws IOException {
		Map<String,String> chr2sizes = TranslationUtilities.loadMapping("/home/labs/examplelab/shared/ucsctracks/gg4/gg4.chrom.sizes");
		Map<String, String> auxMap = new TreeMap<String,String>();
		for (String s : chr2sizes.keySet()) {
			if (s.indexOf("AADN") > -1 || s.indexOf("JH") > -1) {
				if (s.equals("chr15_JH375192_random")) {
					System.out.println("HERE: "+s.split("_")[1]);
				}
				// Keys are the second '_'-separated field, e.g. "chr15_JH375192_random" is stored
				// under "JH375192".
				auxMap.put(s.split("_")[1], s);
			}
		}
		BufferedWriter bw = OutputUtilities.openOutput(outFile);
		for (String[] line :  OutputUtilities.readStringTable(ensTable,  true)) {
			String chr = line[2];
			String rChr = null;
			// Column 2 is resolved by trying "chr" plus the name, then "MT" as "chrM", then the
			// name as it stands.
			if (chr2sizes.containsKey("chr"+chr)) rChr = "chr"+chr;
			else if (chr.equals("MT")) rChr = "chrM";
			else if (chr2sizes.containsKey(chr)) rChr = chr;
			else if (!chr2sizes.containsKey(chr)) {
				if (chr.indexOf("JH") > -1) {
					// JH names lose the version after the first '.', then are tried in the JH/AADN
					// map, as "chrUn_" plus the name, and as that with "_random" appended; e.g.
					// "JH375192.1" resolves to "chr15_JH375192_random" when that key exists.
					if (auxMap.containsKey(chr.split("\\.")[0])) {
						rChr = auxMap.get(chr.split("\\.")[0]);
					} else if (chr2sizes.containsKey("chrUn_"+chr.split("\\.")[0])) {
						rChr = "chrUn_"+chr.split("\\.")[0];
					} else if (chr2sizes.containsKey("chrUn_"+chr.split("\\.")[0]+"_random")) {
						rChr = "chrUn_"+chr.split("\\.")[0]+"_random";
					} else {
						System.out.println("JH:"+chr);
					}
				} else if (chr.indexOf("AADN") > -1) {
					if (auxMap.containsKey(chr.split("\\.")[0])) {
						rChr = auxMap.get(chr.split("\\.")[0]);
					} else {
						System.out.println("AADN:"+chr);
					}

				} else {
					System.out.println(chr);
				}
			}
			// Rows whose chromosome stays unresolved have been printed above and are left out of
			// the output.
			if (rChr != null) {
				bw.write(line[0]+"\t"+line[1]+"\t"+rChr);
				for (int i=3; i<line.length; i++) bw.write("\t"+line[i]);
				bw.write("\n");
			}
		}
		bw.close();
	}
	
	
	public static final void main(String[] args) throws IOException {
		if (args[0].equals("platypus")) {
			ProcessEnsembl p = new ProcessEnsembl();
			p.processPlatypus(args[1], args[2], args[3]);
			return;
		} else if (args[0].equals("chicken")) {
			ProcessEnsembl p = new ProcessEnsembl();
			p.processChicken(args[1], args[2]);
			return;
		}
		Map<String,String> chromTrans = null;
		AbstractList<String> argList = new ArrayList<String>();
		// "-chromTrans" consumes the following argument as a mapping file and may appear anywhere;
		// all other arguments, the first included, stay positional, so argList holds the file
		// stem, a boolean for generateFromEnsembl and the size-table file.
		for (int ind =0; ind<args.length; ind++) {
			if (args[ind].equals("-chromTrans")) {
				ind++;
				chromTrans = TranslationUtilities.loadMapping(args[ind]);
			} else {
				argList.add(args[ind]);
			}
		}
		
		
		Map<String,String> chr2sizes = TranslationUtilities.loadMapping(argList.get(2));
		LocatedGeneDb genes = LocatedGeneDb.generateFromEnsembl(TaxonomyUniverse.getHuman(),  argList.get(0)+".txt", null, false, null, OutputUtilities.CompressionType.UNCOMPRESSED, Boolean.parseBoolean(argList.get(1)), chromTrans);
		Map<String,String> trans2gene = TranslationUtilities.loadMapping(argList.get(0)+".txt", "\t", 2, 1);
		genes.writeBinary(argList.get(0)+".bin");
		genes.writeGTF(argList.get(0)+".gtf",trans2gene);
		genes.writeGenePred(argList.get(0)+".genePred");
		genes.writeRefFlat(argList.get(0)+".refFlat");
		LincUtils.writeBEDFile(genes, argList.get(0)+".bed","", true, false, OutputUtilities.CompressionType.UNCOMPRESSED);
		LincUtils.writeBEDFile(genes, argList.get(0)+".withNames.bed","", false, false, OutputUtilities.CompressionType.UNCOMPRESSED);
		// removeNonCoding changes genes in place, so every full-set output is written before it
		// and only the coding BED after it.
		genes.removeNonCoding(0);
		LincUtils.writeBEDFile(genes, argList.get(0)+".coding.bed","", true, false, OutputUtilities.CompressionType.UNCOMPRESSED);
		
		System.out.println(genes.getChrNames().size()+" chromosomes in ENSEMBL");
		System.out.println(chr2sizes.size()+" chromosomes in UCSC");
		System.out.println(CollectionUtil.sizeOverlap(chr2sizes.keySet(), genes.getChrNames()) +" match");
		System.out.println(CollectionUtil.getOverlap(chr2sizes.keySet(), genes.getChrNames()));
		System.out.println("Not matching:");
		// Lists chromosome names present in the Ensembl data but absent from the size table.
		System.out.println(CollectionUtil.getSubtraction(genes.getChrNames(), chr2sizes.keySet()));
	}
	
}
