/*
 * Merges the exons of a group of transcripts into one set of union exons and works with them in
 * three ways, chosen in main. "compute_isoform_configurations" writes union-exon sequences to
 * FASTA and records which union exons each transcript covers. "screen_alternative" reads that
 * output table back and reports union exons that some isoform skips. "fetch" prints the spliced
 * union sequence of one gene. unifyExons is the step that all three share.
 */
package scripts.lincs.util;

import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import org.biojava.nbio.genome.parsers.twobit.TwoBitParser;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import scripts.ScriptBase;
import scripts.lincs.AnalyzeDevelopmentalTFs;
import scripts.lincs.LincUtils;
import scripts.mirna.cons.AnalyzeTissueConservation;

public class FetchExonUnion extends ScriptBase{
	
	/**
	 * Pools the exons of every transcript that passes the flag filters, then lets
	 * LincUtils.unifyRegions build the returned list from that pool. Flags are matched as
	 * substrings, so "FIRST_START_ONLY,MULTI_EXON_ONLY" turns on both filters, and "" turns on
	 * none.
	 */
	public static AbstractList<long[]> unifyExons(Collection<LocatedGene> myGenes,String flags){
		AbstractList<long[]> exons = new ArrayList<long[]>();
		// The first pass finds the group's outer bounds, which the 100-base tolerance filters
		// below compare against.
		long minStart = Long.MAX_VALUE;
		long maxEnd=0;
		for(LocatedGene gene:myGenes){
			minStart = Math.min(gene.getStart(),minStart);
			maxEnd = Math.max(gene.getEnd(), maxEnd);
		}
		int metCriteria=0;
		long minActualStart = Long.MAX_VALUE;
		long maxActualEnd = 0;
		for(LocatedGene gene:myGenes){
			// If the earliest start is 1000, a transcript starting at 1150 (more than 1100) is
			// dropped under FIRST_START_ONLY. LAST_END_ONLY treats ends within 100 of the latest
			// end the same way.
			if((flags.indexOf("FIRST_START_ONLY")>-1)&&(gene.getStart()>(minStart+100)))
				continue;
			if((flags.indexOf("LAST_END_ONLY")>-1)&&(gene.getEnd()<(maxEnd-100)))
				continue;
			if((flags.indexOf("MULTI_EXON_ONLY")>-1)&&(gene.sizeExons()==1))
				continue;
			metCriteria++;
			minActualStart = Math.min(gene.getStart(),minActualStart);
			maxActualEnd = Math.max(gene.getEnd(),maxActualEnd);
			for(long[] exon:gene.getExons()){
				exons.add(exon);
			}
		}
		AbstractList<long[]> nrExons = new ArrayList<long[]>();
		LincUtils.unifyRegions(nrExons, exons);
		return nrExons;
	}
	
	/**
	 * Runs the full configuration pass twice. The first run uses the lincs with their "ID" column
	 * and splits output into conserved and non-conserved files. The second uses reconstructed
	 * coding genes with their "IDs" column and writes to the ".coding" output root.
	 */
	public void computeIsoformConfigurations(String specName,String seqDir) throws Exception{
		LocatedGeneDb lincs = AnalyzeDevelopmentalTFs.loadLincs(specName);
		String[][] combinedTable = OutputUtilities.readStringTable(specName+".combinedTable.txt", true);
		computeIsoformConfigurations(specName,seqDir,specName,"ID",lincs,combinedTable,true);
		LocatedGeneDb rcoding = AnalyzeDevelopmentalTFs.loadReconstructedCoding(specName);
		String[][] combinedTableCoding = OutputUtilities.readStringTable(specName+".combinedTable.txt.codingExp.txt", true);
		computeIsoformConfigurations(specName,seqDir,specName+".coding","IDs",rcoding,combinedTableCoding,false);
	}
	
	
	/**
	 * Column positions come from OutputUtilities.getLatestTableHeader, so combinedTable must be
	 * the table that was read most recently, as the two-argument overload arranges. FASTA files go
	 * under seqDir, while the two tables are written to outRoot without seqDir.
	 */
	public void computeIsoformConfigurations(String specName,String seqDir,String outRoot,String idCol,LocatedGeneDb db,String[][] combinedTable,boolean splitConserved) throws Exception{
		System.out.println("WILL split conserved and nonconserved!");
		TwoBitParser tbp = new TwoBitParser(new File(AnalyzeDevelopmentalTFs.getGenomeSequenceFile(specName, false)));
		List<String> headers = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		
		BufferedWriter bwUniSeqs = OutputUtilities.openOutput(seqDir+outRoot+".ulincs.fa");
		BufferedWriter bwUniSeqsShort = OutputUtilities.openOutput(seqDir+outRoot+".ulincsShort.fa");

		BufferedWriter bwUniSeqsShortCons=null;
		BufferedWriter bwUniSeqsShortNonCons=null;
		if(splitConserved){
			System.out.println("Opening " + seqDir+outRoot+".ulincsShort.cons.fa");
			bwUniSeqsShortCons= OutputUtilities.openOutput(seqDir+outRoot+".ulincsShort.cons.fa");
			System.out.println("Opening " + seqDir+outRoot+".ulincsShort.noncons.fa");
			bwUniSeqsShortNonCons= OutputUtilities.openOutput(seqDir+outRoot+".ulincsShort.noncons.fa");
		}
		
		BufferedWriter bwTransExons = OutputUtilities.openOutput(outRoot+".uniExons.txt");
		BufferedWriter bwNewTable = OutputUtilities.openOutput(outRoot+".combinedTables.exonInfo.txt");
		bwNewTable.write(OutputUtilities.getLatestTableHeader() +"\tIsoformConfigCount\tIsoformConfigs\n");

		String curChr = "";
		int orthCol = headers.indexOf("Ortholog cluster");
		for(String[] row:combinedTable){
			AbstractList<LocatedGene> myGenes = new ArrayList<LocatedGene>();
			String chr=null;
			char strand='?';
			// A cell can list several transcript ids joined by "$$$". Ids not found in db are
			// ignored, and the chromosome and strand are taken from the last id that was found.
			for(String id:row[headers.indexOf(idCol)].split("\\$\\$\\$")){
				LocatedGene gene = db.getGeneByID(id);
				if(gene==null)
					continue;
				myGenes.add(gene);
				chr = gene.getChrName();
				strand = gene.getOrientation();
			}
			// A row in which no id resolves produces no output at all, not even a line in the new
			// table.
			if(chr==null)
				continue;
			
			// A row counts as conserved when its "Ortholog cluster" cell is not empty.
			boolean isConserved = !row[orthCol].equals("");
			
			AbstractList<long[]> uExons = unifyExons(myGenes,"");
			// The 2bit reader is switched only when the chromosome changes, so rows grouped by
			// chromosome avoid repeated reloads.
			if(!curChr.equals(chr))tbp.close();
			if(!curChr.equals(chr))tbp.setCurrentSequence(chr);
			curChr = chr;
			String seq = LincUtils.loadSequence( tbp, chr, uExons, strand, null, null, "XXXXX");
			// The second call adds a length argument of 1000, and its result feeds the "Short"
			// FASTA files.
			String seqShort = LincUtils.loadSequence( tbp, chr, uExons, strand, null, null, "XXXXX",1000);
			bwUniSeqs.write(">" + row[0] + "\n" + seq + "\n");
			bwUniSeqsShort.write(">" + row[0] + "\n" + seqShort + "\n");
			if(splitConserved){
				if(isConserved)
					bwUniSeqsShortCons.write(">" + row[0] + "\n" + seqShort + "\n");
				else
					bwUniSeqsShortNonCons.write(">" + row[0] + "\n" + seqShort + "\n");
			}
			
			
			TreeSet<String> allConfigs = new TreeSet<String>();
			for(LocatedGene linc:myGenes){
				Set<Integer> coveredExons = new TreeSet<Integer>();
				for(int ind = 0;ind < uExons.size();ind++){
					long[] uExon = uExons.get(ind);
					boolean covered=false;
					for(long[] myExon:linc.getExons()){
						// The intervals overlap when each starts no later than the other ends, so
						// exons that only touch at an endpoint still count as covering.
						if((myExon[0]<=uExon[1])&&(myExon[1]>=uExon[0])){
							covered = true;
							break;
						}
					}
					if(covered){
						// Orientation is checked per transcript. On '-' transcripts the index
						// counts from the other end: with 4 union exons, index 0 is stored as 3.
						if(linc.getOrientation()=='+') coveredExons.add(ind);
						else coveredExons.add(uExons.size()-1-ind);
					}
				}
				// A TreeSet of strings such as "[0, 1, 3]" keeps only distinct configurations. Its
				// size and its text, for example "[[0, 1], [0, 2]]", become the two new columns
				// that screenAlterantiveExons parses.
				allConfigs.add(coveredExons.toString());
				bwTransExons.write(linc.getIdentifier()+"\t" +  coveredExons + "\n");
			}
			bwNewTable.write(row[0]);
			for(int j = 1;j < row.length;j++)
				bwNewTable.write("\t" + row[j]);
			bwNewTable.write("\t"+allConfigs.size() + "\t" + allConfigs +"\n");
		}
		tbp.close();
		if(splitConserved){
			bwUniSeqsShortCons.close();
			bwUniSeqsShortNonCons.close();
		}
		bwUniSeqs.close();
		bwUniSeqsShort.close();
		bwNewTable.close();
		bwTransExons.close();
	}
	
	/**
	 * Prints the table header, then every row that has at least two configurations and at least
	 * one skippable exon, with the set of skippable union-exon indices appended.
	 */
	public void screenAlterantiveExons(String filename) throws IOException{
		String[][] table = OutputUtilities.readStringTable(filename, true);
		System.out.println(OutputUtilities.getLatestTableHeader());
		List<String> headers = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		for(String[] row:table){
			int count = Integer.parseInt(row[headers.indexOf("IsoformConfigCount")]);
			if(count<2)
				continue;
			String configStr = row[headers.indexOf("IsoformConfigs")];
			// Strips the outer brackets and splits on "], [", which reverses the TreeSet text
			// format written above.
			configStr = configStr.substring(1, configStr.length()-1);
			String[] configs = configStr.split("\\], \\[");
			int maxExon = 0;
			for(String config:configs){
				config = config.replace("]", "").replace("[", "");
				String[] exons = config.split(", ");
				for(String exon:exons){
					int ind = Integer.parseInt(exon);
					maxExon = Math.max(maxExon, ind);
				}
			}
			// A size of maxExon is enough here. Only indices strictly between a configuration's
			// first and last exon are counted, and all of those are below maxExon. used needs
			// maxExon+1 because every index is stored in it.
			int[] myAltPotential = new int[maxExon];
			int[] myUsed = new int[maxExon];
			for(String config:configs){
				config = config.replace("]", "").replace("[", "");
				String[] exons = config.split(", ");
				int[] exonInds = new int[exons.length];
				boolean[] used = new boolean[maxExon+1];
				for(int i = 0;i < exonInds.length;i++){
					exonInds[i] =Integer.parseInt(exons[i]);
					used[exonInds[i]] = true;
				}
				if(exonInds.length<2)
					continue;
				// Each configuration lists its indices in ascending order, so the interior indices
				// are the exons this isoform could have skipped.
				for(int ind = exonInds[0]+1;ind < exonInds[exonInds.length-1];ind++){
					myAltPotential[ind]++;
					if(used[ind])
						myUsed[ind]++;
				}
			}
			Set<Integer> myAlts = new TreeSet<Integer>();
			for(int ind = 0;ind < myAltPotential.length;ind++){
				// An exon is reported when some configuration spans it without using it. With
				// configs [0, 1, 2] and [0, 2], index 1 has a potential of 2 and a use count of 1,
				// so it is reported.
				if(myUsed[ind]<myAltPotential[ind])
					myAlts.add(ind);
			}
			if(myAlts.isEmpty())continue;
			System.out.print(row[0]);
			for(int i = 1;i < row.length;i++){
				System.out.print("\t" + row[i]);
			}
			System.out.print("\t" + myAlts.toString());
			System.out.println();
		}
	}
	
	/**
	 * Collects every transcript whose identifier contains geneID as a substring, merges their
	 * exons through unifyExons with the given flags, and prints one FASTA record to standard
	 * output.
	 */
	public void fetchUnion(String specName,String geneID,String flags,boolean showIntrons) throws Exception{
		LocatedGeneDb db = AnalyzeDevelopmentalTFs.loadAnnotatedTranscriptome(specName);
		AbstractList<LocatedGene> myGenes = new ArrayList<LocatedGene>();
		String chr=null;
		char strand='+';
		for(String id:db.getIdentifiers())
			if(id.indexOf(geneID)>-1){
				LocatedGene gene = db.getGeneByID(id);
				chr = gene.getChrName();
				strand = gene.getOrientation();
				myGenes.add(gene);
			}
		if(myGenes.isEmpty()){
			System.out.println("Unable to find " + geneID);
			return;
		}
		AbstractList<long[]> nrExons = unifyExons(myGenes, flags);
		TwoBitParser tbp = new TwoBitParser(new File(AnalyzeDevelopmentalTFs.getGenomeSequenceFile(specName, false)));
		tbp.setCurrentSequence(chr);
		String str = "";
		long minActualStart=Long.MAX_VALUE;
		long maxActualEnd=0;
		for(int ind = 0;ind < nrExons.size();ind++){
			long[] nrExon = nrExons.get(ind);
			// loadFragment takes a start and a length, so the exon end minus its start is the
			// number of bases read.
			String fragment = tbp.loadFragment(nrExon[0], (int)(nrExon[1]-nrExon[0]));
			str += fragment;
			// When showIntrons is set, "XXXXX" separates consecutive exons but is never added
			// after the last one.
			if(showIntrons&&ind<(nrExons.size()-1))
				str += "XXXXX";
			minActualStart = Math.min(minActualStart, nrExon[0]);
			maxActualEnd = Math.max(maxActualEnd, nrExon[1]);
		}
		// The whole joined string is reverse-complemented, including any separators, using the
		// strand of the last matched transcript.
		if(strand=='-')
			str = AnalyzeTissueConservation.getDNAReverseComplement(str);
		tbp.close();
		// The coordinates cover the first to the last union exon, and the count is the number of
		// union exons, not the number of transcripts.
		String header=">" + specName + "_" + geneID + "_" + chr + ":" + minActualStart + "-" + maxActualEnd + "_" + nrExons.size() + "_exons";
		System.out.println(header+"\n"+str);
	}
	/**
	 * Any first argument other than the three listed modes does nothing.
	 */
	public static final void main(String[] args) throws Exception{
		FetchExonUnion script = new FetchExonUnion();
		if(args[0].equals("compute_isoform_configs")){
			script.computeIsoformConfigurations(args[1], args[2]);
			return;
		}
		if(args[0].equals("fetch"))
			script.fetchUnion(args[1], args[2], args[3], Boolean.parseBoolean(args[4]));
		else if(args[0].equals("screen_alternative")){
			script.screenAlterantiveExons(args[1]);
		}
	}
}
