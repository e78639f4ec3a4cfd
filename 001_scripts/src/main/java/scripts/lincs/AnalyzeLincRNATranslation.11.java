package scripts.lincs;
import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.expression.algo.CorrelationType;
import edu.mitetix.compbio.expression.algo.SimpleCorrelationAnalysis;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.geneorder.GenePositionInfo;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.sequence.BasicSequence;
import edu.mitetix.compbio.sequence.BasicSequenceContainer;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.OutputUtilities;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.broad.igv.bbfile.BBFileReader;

import scripts.ScriptBase;

/**
 * Analyzes lincRNA translation.
 */
public class AnalyzeLincRNATranslation extends ScriptBase {

	/**
	 * Groups TIS rows by chromosome and position and picks one start per position. The ORF is
	 * written to the uORF or oORF table with conservation and RPF occupancy columns. BED files are
	 * written per category, including 50-nt padded and TISU-filtered sets.
	 */
	public void analyzeTISites(String filename,boolean codingGenes,LocatedGeneDb db,BasicSequenceContainer seqs,Map<String,BBFileReader[][]> readers,BBFileReader[] consReader) throws IOException {
		int maxDistFromStart=200;
		int allSites=0;
		int minRNASeqStarts=30;
		int tisuScoreThres=-2;
		BufferedWriter bwUORF=OutputUtilities.openOutput(filename+".processed.txt");
		BufferedWriter bwOORF=OutputUtilities.openOutput(filename+".processed_oorfs.txt");
		String[][] table=OutputUtilities.readStringTable(filename,true);
		bwUORF.write(OutputUtilities.getLatestTableHeader());
		bwOORF.write(OutputUtilities.getLatestTableHeader());
		bwUORF.write("\tDistance from main\tIn frame with coding\tTISU score");
		bwOORF.write("\tDistance from main\tIn frame with coding\tTISU score");
		writeUORFStartStopConservationHeaders(bwUORF);
		writeRPFOccupancyHeaders(readers,bwUORF);
		writeUORFStartStopConservationHeaders(bwOORF);
		writeRPFOccupancyHeaders(readers,bwOORF);
		bwUORF.write("\n");
		bwOORF.write("\n");
		List<String> headers=Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		// Rows are grouped by chromosome, then position. TreeMap makes positions iterate in
		// ascending order. allSites counts distinct (chr, pos) pairs, not rows.
		Map<String,SortedMap<Long,AbstractList<String[]>>> rowMap=new HashMap<String,SortedMap<Long,AbstractList<String[]>>>();
		for (String[] row : table) {
			String chr=row[headers.indexOf("Chr")];
			if (!rowMap.containsKey(chr))
				rowMap.put(chr,new TreeMap<Long,AbstractList<String[]>>());
			long pos=Long.parseLong(row[headers.indexOf("Pos")]);
			if (!rowMap.get(chr).containsKey(pos)) {
				rowMap.get(chr).put(pos,new ArrayList<String[]>());
				allSites++;
			}
			rowMap.get(chr).get(pos).add(row);
		}
		System.out.println(String.format("%,d",allSites)+" TIS sites");
		double[][] tisuPenalies=getTISUPenalties();
		LocatedGeneDb uORFDB=new LocatedGeneDb(TaxonomyUniverse.getHuman());
		LocatedGeneDb oORFDB=new LocatedGeneDb(TaxonomyUniverse.getHuman());
		LocatedGeneDb tisuORFDB=new LocatedGeneDb(TaxonomyUniverse.getHuman());
		LocatedGeneDb tisuOORFDB=new LocatedGeneDb(TaxonomyUniverse.getHuman());

		int allAnnotated=0;
		int closeTIS=0;
		AbstractList<String> codingSeqs=new ArrayList<String>();
		for (String chr : rowMap.keySet()) {
			System.out.println(chr);
			for (long pos : rowMap.get(chr).keySet()) {
				int myMaxDist=0;
				int myStopPos=0;
				boolean isAnnotated=false;
				boolean isNotUpstream=false;
				// This starts true and stays true only if no row at this position is Annotated and
				// every row is OverlappingOutOfFrame.
				boolean isOverlapping=true;
				LocatedGene selectedGene=null;
				String[] selectedRow=null;
				// Pick the farthest valid start (at most one mismatch from AUG) among the rows at this position
				for (String[] row : rowMap.get(chr).get(pos)) {
					String category=row[headers.indexOf("Class")];
					if (category.equals("Annotated")) {
						isAnnotated=true;
						isNotUpstream=true;
						isOverlapping=false;
					}
					else {
						if (!category.equals("Upstream"))
							isNotUpstream=true;
					}
					if (!category.equals("OverlappingOutOfFrame")) isOverlapping=false;
					String startCodon=row[headers.indexOf("Start codon")];
					int mmFromAUG=0;
					// Counts mismatches against ATG, so a near-cognate like CTG (one mismatch)
					// passes and CTC (two) is dropped. The codon must have at least 3 characters.
					if (startCodon.charAt(0)!='A') mmFromAUG++;
					if (startCodon.charAt(1)!='T') mmFromAUG++;
					if (startCodon.charAt(2)!='G') mmFromAUG++;
					if (mmFromAUG>1)
						continue;
					int stopPosition=Integer.parseInt(row[headers.indexOf("Stop position")]);
					if (stopPosition==-1)
						continue;
					int tisPos=Integer.parseInt(row[headers.indexOf("TIS pos")]);
					// myMaxDist starts at 0, so only non-negative TIS positions can be picked.
					// With ">=", ties go to the later row.
					if (tisPos>=myMaxDist) {
						selectedGene=db.getGeneByID(row[headers.indexOf("ID")]);
						selectedRow=row;
						myMaxDist=tisPos;
						myStopPos=stopPosition;
					}
				}
				if (isAnnotated) allAnnotated++;
				boolean oORF=false;
				// With coding genes, a position that has any non-Upstream row is kept only when
				// every row there is OverlappingOutOfFrame. Those positions go to the oORF
				// outputs. Without coding genes, every position is treated as a uORF.
				if (codingGenes && isNotUpstream) {
					if (!isOverlapping) continue;
					else oORF=true;
				}
				if (myMaxDist>maxDistFromStart) continue;
				// This stays null when no row at the position passed the codon and stop filters.
				if (selectedGene==null) continue;
				closeTIS++;
				// Only the first sequence stored under the gene identifier is used.
				String seq=((BasicSequence)seqs.getSequence(selectedGene.getIdentifier()).iterator().next()).getSeq();
				// The ORF sequence starts after the 3-nt start codon and ends at the stop
				// position. For example, start 10 and stop 40 give seq[13,40), which is 27 nt.
				// Picks whose stop is not beyond start+3 are skipped here, although closeTIS has
				// already counted them.
				if (myStopPos>myMaxDist+3) {
					String orfSeq=seq.substring(myMaxDist+3,myStopPos);
					codingSeqs.add(orfSeq);
					boolean inFrameWithCoding=false;
					int distFromCoding=-1;
					if (codingGenes) {
						// This gives the CDS start in mature-transcript coordinates; on the '-'
						// strand it uses cdsEnd-1. The ORF is in frame when the residues mod 3
						// match: stop 40 and CDS start 100 both give 1. For non-coding genes
						// distFromCoding stays -1.
						long cdsStart=extractPositionInMature(selectedGene,selectedGene.getOrientation()=='+' ? selectedGene.getCdsStart() : selectedGene.getCdsEnd()-1);
						inFrameWithCoding=(myStopPos%3)==(cdsStart%3);
						distFromCoding=(int)Math.abs(myStopPos-cdsStart);
					}
					
					double tisuScore=scoreMatch(selectedRow[headers.indexOf("Context")], 0, tisuPenalies.length, tisuPenalies);
					long absStartPos=extractRelativePosition(selectedGene,myMaxDist);
					long absStopPos=extractRelativePosition(selectedGene,myStopPos);
					LocatedGene uORFGene=null;
					// The position info takes the lower coordinate first, so on the '-' strand
					// start and stop are swapped.
					if (selectedGene.getOrientation()=='+')
						uORFGene=new LocatedGene(selectedGene.getIdentifier(),new GenePositionInfo(selectedGene.getChrName(), absStartPos, absStopPos, selectedGene.getOrientation()), selectedGene.getName(), selectedGene.getDescription(), absStartPos, absStopPos, selectedGene.getExons(absStartPos,absStopPos), new HashMap<>());
					else 
						uORFGene=new LocatedGene(selectedGene.getIdentifier(),new GenePositionInfo(selectedGene.getChrName(), absStopPos, absStartPos, selectedGene.getOrientation()), selectedGene.getName(), selectedGene.getDescription(), absStopPos, absStartPos, selectedGene.getExons(absStopPos,absStartPos), new HashMap<>());
					// Gene and CDS bounds are reset to the outer edges of the exons returned for
					// the ORF span.
					uORFGene.setStartPosition(uORFGene.getExon(0)[0]);
					uORFGene.setEndPosition(uORFGene.getExon(uORFGene.sizeExons()-1)[1]);
					uORFGene.setCdsStart(uORFGene.getExon(0)[0]);
					uORFGene.setCdsEnd(uORFGene.getExon(uORFGene.sizeExons()-1)[1]);
					if (oORF) {
						oORFDB.addGene(uORFGene);
						// A gene scoring at least -2 goes into both the full DB and the TISU DB.
						if (tisuScore >= tisuScoreThres)
							tisuOORFDB.addGene(uORFGene);
					}
					else {
						uORFDB.addGene(uORFGene);
						if (tisuScore>=tisuScoreThres)
							tisuORFDB.addGene(uORFGene);
					}
					Map<String,double[]> totalRPF=new HashMap<String,double[]>();
					Map<String,double[]> totalRNASeq=new HashMap<String,double[]>();
					Map<String,double[]> cdsRPF=new HashMap<String,double[]>();
					Map<String,double[]> cdsRNASeq=new HashMap<String,double[]>();
					Map<String,double[]> uorfRPF=new HashMap<String,double[]>();
					Map<String,double[]> uorfRNASeq=new HashMap<String,double[]>();
					computeRPFOccupancies(readers,totalRPF,totalRNASeq,cdsRPF,cdsRNASeq,uorfRPF,uorfRNASeq,selectedGene,uORFGene,codingGenes,true,null);

					BufferedWriter bw=(oORF ? bwOORF : bwUORF);
					bw.write(selectedRow[0]);
					for (int k=1; k<selectedRow.length; k++) bw.write("\t"+selectedRow[k]);
					bw.write("\t"+distFromCoding+"\t"+inFrameWithCoding);
					bw.write("\t"+tisuScore);
					writeUORFStartStopConservation(bw,uORFGene,consReader);
					writeRPFOccupancies(readers,totalRPF,totalRNASeq,cdsRPF,cdsRNASeq,uorfRPF,uorfRNASeq,bw,minRNASeqStarts);
					bw.write("\n");
				}
			}	
		}
		// Codon frequencies cover the sequences collected from both uORF and oORF picks.
		analyzeCodonFrequencies(filename+".codons", codingSeqs);
		System.out.println(String.format("%,d",allAnnotated)+" annoated start sites");
		System.out.println(String.format("%,d",closeTIS)+" close enough to the 5' end");
		bwUORF.close();
		bwOORF.close();
		LincUtils.writeBEDFile(uORFDB, filename+".uorfs.bed", "");
		LincUtils.writeBEDFile(padGeneModels(uORFDB,50), filename+".padded_uorfs.bed", "");
		LincUtils.writeBEDFile(tisuORFDB, filename+".tisuorfs.bed", "");
		LincUtils.writeBEDFile(oORFDB, filename+".oorfs.bed", "");
		LincUtils.writeBEDFile(padGeneModels(oORFDB,50), filename+".padded_oorfs.bed", "");
		LincUtils.writeBEDFile(tisuOORFDB, filename+".tisuoorfs.bed", "");
	}
	/**
	 * Combines per-dataset codon tables into log2-ratio tables per codon and per amino acid. It
	 * then prints Pearson similarities between datasets.
	 */
	public void combineCodonData() throws IOException {
		String[] filenames=new String[]{"lincs/humanCoding.codons.txt","lincs/mouseCoding.codons.txt","lincs/zfCoding.codons.txt","lincs/flyCoding.codons.txt","LeeTIS_Starts.txt.codons","LeeTIS_Starts_lincs.txt.codons","lincs/Ingolia_Starts.txt.codons","lincs/Ingolia_Starts_lincs.txt.codons","lincs/tisuUTR5s.txt.attractors","lincs/tisuLincs.txt.attractors","lincs/mm9.tisuUTR5s.txt.attractors","lincs/mm9.tisuLincs.txt.attractors","lincs/dr7.tisuUTR5s.txt.attractors","lincs/dr7.tisuLincs.txt.attractors"};
		// Must stay index-aligned with filenames; each index is also the column slot in every
		// fraction array.
		String[] names=new String[]{"HumanCoding","MouseCoding","ZebrafishCoding","FlyCoding","HumanTISUTR","HumanTISLinc","MouseTISUTR","MouseTISLinc","HumanUTRAttractors","HumanLincAttractors","MouseUTRAttractors","MouseLincAttractors","ZebrafishUTRAttractors","ZebrafishLincAttractors"};
		
		Map<String,float[]> fracsFirst=new HashMap<String,float[]>(); 
		Map<String,float[]> fracsLast=new HashMap<String,float[]>(); 
		Map<String,float[]> fracs1=new HashMap<String,float[]>();
		Map<String,float[]> fracs2=new HashMap<String,float[]>();
		Map<String,String> aa2name=TranslationUtilities.loadMapping("genetic_code.txt", "\t", 2, 3);
		Map<String,Set<String>> aa2codon=TranslationUtilities.loadMultiMapping("genetic_code.txt", "\t", 2,1);
		Map<String,String> codon2aa=TranslationUtilities.loadMapping("genetic_code.txt","\t",1,2);
		for (int k=0; k<names.length; k++) {
			// Each base name gets ".codons.txt" and ".firstCodons.txt" appended when the file path
			// is built.
			String[][] table=OutputUtilities.readStringTable(filenames[k]+".codons.txt",true);
			List<String> headers=Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
			Map<String,String[]> firstTable=OutputUtilities.loadTableMap(filenames[k]+".firstCodons.txt",1,false);
			for (int rowInd=0; rowInd<table.length; rowInd++) {
				String[] row=table[rowInd];
				// Arrays are created when a codon is first seen. Datasets lacking that codon keep
				// 0 in their slot, so its log2 ratios come out infinite or NaN.
				if (!fracs1.containsKey(row[0])) {
					fracs1.put(row[0],new float[names.length]);
					fracsFirst.put(row[0],new float[names.length]);
					fracsLast.put(row[0],new float[names.length]);
					fracs2.put(row[0],new float[names.length]);
				}
				fracs1.get(row[0])[k]=Float.parseFloat(row[headers.indexOf("FreqReal")]);
				fracs2.get(row[0])[k]=Float.parseFloat(row[headers.indexOf("FreqOffset")]);
				// The first-codon table is keyed by its column 1; columns 4 and 7 fill the first
				// and last fractions.
				fracsFirst.get(row[0])[k]=Float.parseFloat(firstTable.get(row[0])[4]);
				fracsLast.get(row[0])[k]=Float.parseFloat(firstTable.get(row[0])[7]);
			}
		}
		BufferedWriter bwCodonCombined=OutputUtilities.openOutput("lincs/codonsCombined.txt");
		BufferedWriter bwCodonFirst=OutputUtilities.openOutput("lincs/codonsFirst.txt");
		BufferedWriter bwCodonLast=OutputUtilities.openOutput("lincs/codonsLast.txt");
		BufferedWriter bwAACombined=OutputUtilities.openOutput("lincs/aaCombined.txt");
		BufferedWriter bwAAFirst=OutputUtilities.openOutput("lincs/aaFirst.txt");
		BufferedWriter bwAALast=OutputUtilities.openOutput("lincs/aaLast.txt");
		bwCodonCombined.write("Codon\tAA\tName");
		bwCodonFirst.write("Codon\tAA\tName");
		bwCodonLast.write("Codon\tAA\tName");
		bwAACombined.write("AA\tName");
		bwAAFirst.write("AA\tName");
		bwAALast.write("AA\tName");
		for (int k=0; k<names.length; k++) {
			bwAACombined.write("\t"+names[k]);
			bwAAFirst.write("\t"+names[k]);
			bwAALast.write("\t"+names[k]);
			bwCodonCombined.write("\t"+names[k]);
			bwCodonFirst.write("\t"+names[k]);
			bwCodonLast.write("\t"+names[k]);
		}
		bwCodonCombined.write("\n");
		bwCodonFirst.write("\n");
		bwCodonLast.write("\n");
		bwAACombined.write("\n");
		bwAAFirst.write("\n");
		bwAALast.write("\n");
		ExtendedDataMatrix codonData=new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		ExtendedDataMatrix aaData=new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		codonData.setConditionTitles(names);
		aaData.setConditionTitles(names);
		// HashMap iteration means codon rows come out in no fixed order.
		for (String codon : fracs1.keySet()) {
			String aa=codon2aa.get(codon);
			bwCodonCombined.write(codon+"\t"+aa+"\t"+aa2name.get(aa));
			bwCodonFirst.write(codon+"\t"+aa+"\t"+aa2name.get(aa));
			bwCodonLast.write(codon+"\t"+aa+"\t"+aa2name.get(aa));
			float[] prof=new float[names.length];
			for (int k=0; k<names.length; k++) {
				// log2 of observed over offset frequency, for example 0.02/0.01 gives 1.000.
				double llr=Math.log(fracs1.get(codon)[k]/fracs2.get(codon)[k])/Math.log(2);
				bwCodonCombined.write("\t"+String.format("%3.3f", llr));
				// First and last fractions are expressed relative to the observed frequency, not
				// the offset one.
				double llrFirst=Math.log(fracsFirst.get(codon)[k]/fracs1.get(codon)[k])/Math.log(2);
				bwCodonFirst.write("\t"+String.format("%3.3f", llrFirst));
				double llrLast=Math.log(fracsLast.get(codon)[k]/fracs1.get(codon)[k])/Math.log(2);
				bwCodonLast.write("\t"+String.format("%3.3f", llrLast));
				prof[k]=(float)llr;
			}
			codonData.addRow(codon, aa, prof);
			bwCodonCombined.write("\n");
			bwCodonFirst.write("\n");
			bwCodonLast.write("\n");
		}
		bwCodonCombined.close();
		bwCodonFirst.close();
		bwCodonLast.close();
		for (String aa : aa2codon.keySet()) {
			// Stop codons are left out of the amino-acid tables but still appear in the codon
			// tables.
			if (aa.equals("*")) {
				continue;
			}
			bwAACombined.write(aa+"\t"+aa2name.get(aa));
			bwAAFirst.write(aa+"\t"+aa2name.get(aa));
			bwAALast.write(aa+"\t"+aa2name.get(aa));
			float[] aaProf=new float[names.length];
			for (int k=0; k<names.length; k++) {
				float frac1=0,frac2=0,fracFirst=0,fracLast=0;
				// Amino-acid fractions are sums over synonymous codons. Every codon listed in
				// genetic_code.txt must appear in some dataset table, or the lookup throws a
				// NullPointerException.
				for (String codon : aa2codon.get(aa)) {
					frac1+=fracs1.get(codon)[k];
					frac2+=fracs2.get(codon)[k];
					fracFirst+=fracsFirst.get(codon)[k];
					fracLast+=fracsLast.get(codon)[k];
				}
				double llr=Math.log(frac1/frac2)/Math.log(2);
				double llrFirst=Math.log(fracFirst/frac1)/Math.log(2);
				double llrLast=Math.log(fracLast/frac1)/Math.log(2);
				bwAACombined.write("\t"+String.format("%3.3f", llr));
				bwAAFirst.write("\t"+String.format("%3.3f", llrFirst));
				bwAALast.write("\t"+String.format("%3.3f", llrLast));
				aaProf[k]=(float)llr;
			}
			aaData.addRow(aa, aa, aaProf);
			bwAACombined.write("\n");
			bwAAFirst.write("\n");
			bwAALast.write("\n");
		}
		bwAACombined.close();
		bwAAFirst.close();
		bwAALast.close();
		SimilarityMatrix<String> codonSim=new SimilarityMatrix<String>(Arrays.asList(names));
		SimilarityMatrix<String> aaSim=new SimilarityMatrix<String>(Arrays.asList(names));
		for (int i=0; i<names.length; i++) {
			// Only pairs with j >= i are computed, including each dataset with itself. Element [0]
			// of the result is stored as the similarity.
			for (int j=i; j<names.length; j++) {
				codonSim.setSimilarity(i, j,SimpleCorrelationAnalysis.computeSimilarityIgnoringNaNs(codonData.getDataColumn(i),codonData.getDataColumn(j),CorrelationType.PEARSON_CORRELATION)[0]);
				aaSim.setSimilarity(i, j,SimpleCorrelationAnalysis.computeSimilarityIgnoringNaNs(aaData.getDataColumn(i),aaData.getDataColumn(j),CorrelationType.PEARSON_CORRELATION)[0]);
			}
		}
		System.out.println(codonSim.toString());
		System.out.println(aaSim.toString());
	}


}
