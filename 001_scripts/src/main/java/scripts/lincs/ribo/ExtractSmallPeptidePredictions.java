/*
 * Finds short open reading frames in transcript sequences and then looks for conserved peptides
 * across species. `main` runs one stage per command, and the stages pass their results to each
 * other through files. `extract_peptides` writes, for each species, a peptide FASTA, a detail
 * table, a transcript-to-peptide map and an ORF BED. `extract_pairs_synteny` globally aligns the
 * peptide pairs listed in a synteny table and writes a similarity table.
 * `annotate_conserved_peptides` reads those ORF BEDs and similarity tables, tags the conserved
 * ORFs, builds a cross-species similarity graph and hands it to `processNetwork` for cluster
 * reports. Each stage reads the peptide sequence back as the last underscore-separated token of an
 * ORF identifier.
 */
package scripts.lincs.ribo;

import edu.mitetix.compbio.geneorder.GenePositionInfo;
import edu.mitetix.compbio.graph.GraphUtilities;
import edu.mitetix.compbio.interaction.Interaction;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.InteractionSource;
import edu.mitetix.compbio.interaction.InteractionType;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.med.graph.Node;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.sequence.BasicSequence;
import edu.mitetix.compbio.sequence.BasicSequenceContainer;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.biojava.nbio.alignment.Alignments;
import org.biojava.nbio.alignment.SimpleGapPenalty;
import org.biojava.nbio.alignment.SubstitutionMatrixHelper;
import org.biojava.nbio.alignment.template.SequencePair;
import org.biojava.nbio.alignment.template.SubstitutionMatrix;
import org.biojava.nbio.core.exceptions.CompoundNotFoundException;
import org.biojava.nbio.core.sequence.ProteinSequence;
import org.biojava.nbio.core.sequence.compound.AminoAcidCompound;

import scripts.lincs.LincUtils;
import scripts.lincs.RPFAnalysis;

/**
 * Keeps no fields; the methods share data only through files and through the collections that
 * `main` passes into `extractPeptides`.
 */
public class ExtractSmallPeptidePredictions {
	
	/**
	 * Splits each fly gene of at least 150 bp into up to two derived records: a 5' UTR region, and
	 * either an ncRNA or a short CDS. A single gene can appear in both the UTR output and the
	 * short-protein output.
	 */
	public void extractMD3UTRs() throws IOException {
		LocatedGeneDb ensembl = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getFly(),"../dm3.ens.bed.gz", true, OutputUtilities.CompressionType.GZIP, "\t");
		LocatedGeneDb shortProteins = new LocatedGeneDb(TaxonomyUniverse.getFly());
		LocatedGeneDb utr5 = new LocatedGeneDb(TaxonomyUniverse.getFly());
		LocatedGeneDb ncRNAs = new LocatedGeneDb(TaxonomyUniverse.getFly());
		for (String chr : ensembl.getChrNames()) {
			for (LocatedGene gene : ensembl.getGenesByChr(chr)) {
				// The 150 limit is tested before either branch, so a shorter gene contributes to
				// none of the three outputs.
				if (gene.getLength() < 150) continue;
				if (gene.get5UTRExonicLength() >= 20) {
					// The 5' end depends on strand. On '+' the UTR runs from gene start to CDS
					// start; on '-' it runs from CDS end to gene end, because the 5' end has the
					// higher coordinate.
					if (gene.getOrientation() == '+') {
						utr5.addGene(chr,gene.getIdentifier(),gene.getStart(),gene.getCdsStart(),gene.getOrientation(),gene.getName(),gene.getDescription(), 0,0, gene.getExons(gene.getStart(),gene.getCdsStart()), null);
					} else {
						utr5.addGene(chr,gene.getIdentifier(),gene.getCdsEnd(),gene.getEnd(),gene.getOrientation(),gene.getName(),gene.getDescription(), 0,0, gene.getExons(gene.getCdsEnd(),gene.getEnd()), null);
					}
				}
				// A CDS exonic length of zero marks a non-coding transcript, and the whole gene is
				// copied as is. Up to 240 coding bases, which is 80 codons including the stop,
				// only the CDS span and its exons are kept.
				if (gene.getCDSExonicLength() == 0) {
					ncRNAs.addGene(gene);
				} else if (gene.getCDSExonicLength() <= 240) {
					shortProteins.addGene(chr,gene.getIdentifier(),gene.getCdsStart(),gene.getCdsEnd(),gene.getOrientation(),gene.getName(),gene.getDescription(), 0,0, gene.getExons(gene.getCdsStart(),gene.getCdsEnd()), null);
				}
			}
		}
		// The three BED files are written to the working directory under fixed names, so each run
		// overwrites the previous output.
		LincUtils.writeBEDFile(utr5, "MDv3.utr5.bed", "");
		LincUtils.writeBEDFile(shortProteins, "MDv3.shortProteins.bed", "");
		LincUtils.writeBEDFile(ncRNAs, "MDv3.ncRNAs.bed", "");
	}
	
	/**
	 * Scans every transcript in each input BED for ORFs with an ATG start and fills `peptides`,
	 * `orfDB` and `linc2peptides` in place. It also writes one detail row per accepted ORF to
	 * `outFile`. The `bedFiles` and `bedNames` arrays are paired by index, and each name becomes
	 * the first column of its rows. Lengths are counted in codons, and `maxStart` limits how far
	 * into the spliced sequence the start codon may sit.
	 */
	public void extractPeptides(String ensBED, String[] bedFiles, String[] bedNames, String twoBitFile, int minSize, int maxSize, int maxStart, String geneCodeFile, BasicSequenceContainer peptides, LocatedGeneDb orfDB, Map<String, Set<String>> linc2peptides, String outFile) throws IOException {
		if (bedFiles.length != bedNames.length) throw new IllegalStateException("supplied names don't match number of supplied files");
		Map<String,String> geneCode = TranslationUtilities.loadMapping(geneCodeFile);
		LocatedGeneDb ensDB = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), ensBED, true, ensBED.endsWith(".gz")?OutputUtilities.CompressionType.GZIP:OutputUtilities.CompressionType.UNCOMPRESSED, "\t");
		new BasicSequenceContainer();
		//collect unique peptides
		Set<String> seqSet = new HashSet<String>();
		//write details
		BufferedWriter bw = OutputUtilities.openOutput(outFile);
		// `seqSet` is created outside this loop, so a peptide accepted from an earlier BED file is
		// skipped in every later file and counted only once.
		for (int bedInd = 0; bedInd < bedFiles.length; bedInd++) {
			String bedFile = bedFiles[bedInd];
			String bedName = bedNames[bedInd];
			int myPeptides = 0;
			LocatedGeneDb db = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), bedFile, true, bedFile.endsWith(".gz")?OutputUtilities.CompressionType.GZIP:OutputUtilities.CompressionType.UNCOMPRESSED, "\t");
			BasicSequenceContainer seqs = LincUtils.fetchSequences(db, twoBitFile);
			Map<Integer,Integer> sizeDist = new TreeMap<Integer, Integer>();
			for (String chr : db.getChrNames()) {
				for (LocatedGene gene : db.getGenesByChr(chr)) {
					int count = 0;
					// Only the first sequence fetched for the identifier is scanned; it is the
					// spliced transcript taken from the 2bit file.
					String seq = seqs.getSequence(gene.getIdentifier()).iterator().next().getSeq();
					//ORF extraction
					@SuppressWarnings("unchecked")
					AbstractList<Long>[] stops = new ArrayList[]{new ArrayList<Long>(), new ArrayList<Long>(), new ArrayList<Long>()};
					@SuppressWarnings("unchecked")
					AbstractList<Long>[] atgs = new ArrayList[]{new ArrayList<Long>(), new ArrayList<Long>(), new ArrayList<Long>()};
					@SuppressWarnings("unchecked")
					AbstractList<Long>[] ctgs = new ArrayList[]{new ArrayList<Long>(), new ArrayList<Long>(), new ArrayList<Long>()};
					@SuppressWarnings("unchecked")
					AbstractList<Long>[] gtgs = new ArrayList[]{new ArrayList<Long>(), new ArrayList<Long>(), new ArrayList<Long>()};
					@SuppressWarnings("unchecked")
					Map<Long,Long>[] stop2atg = new HashMap[]{new HashMap<Long, Long>(), new HashMap<Long, Long>(), new HashMap<Long, Long>()};
					@SuppressWarnings("unchecked")
					Map<Long,Long>[] stop2ctg = new HashMap[]{new HashMap<Long, Long>(), new HashMap<Long, Long>(), new HashMap<Long, Long>()};
					@SuppressWarnings("unchecked")
					Map<Long,Long>[] stop2gtg = new HashMap[]{new HashMap<Long, Long>(), new HashMap<Long, Long>(), new HashMap<Long, Long>()};
					// The identity map makes the positions from `extractORFs` plain offsets into
					// `seq`. Those offsets are later turned back into genomic blocks by
					// `getExonsForMaturePositions`.
					Map<Integer,Long> pos2pos = new HashMap<Integer, Long>();
					for (int i = 0; i < seq.length(); i++) pos2pos.put(i, (long)i);
					RPFAnalysis.extractORFs(seq, stops, atgs, ctgs, gtgs, pos2pos, stop2atg, stop2ctg, stop2gtg);
					for (int frame = 0; frame < 3; frame++) {
						for (int ind = 0; ind < stops[frame].size(); ind++) {
							long stop = stops[frame].get(ind);
							// A value of -1 means no in-frame ATG precedes this stop, so the ORF
							// is skipped.
							long start = stop2atg[frame].get(stop);
							if (start==-1 || start >= maxStart)
								continue;
							// The stop offset is the first base of the stop codon. For example,
							// start 10 and stop 40 give 30/3 = 10 codons, and the peptide is kept
							// only if 10 lies within minSize..maxSize.
							int len = (int)(stop-start)/3;
							if (len < minSize || len > maxSize)
								continue;
							// The slice ends at stop+3, so the recorded cDNA includes the three
							// stop-codon bases. In the example above that is 33 bases.
							String cdna =seq.substring((int)start, (int)stop+3);
							String peptide = RPFAnalysis.translatePeptide(seq, (int)start, (int)stop+3, geneCode);
							gene.getIdentifier().indexOf("XLOC_020278");
							// The peptide is marked as seen before the exon and antisense checks.
							// A peptide rejected here is therefore never reconsidered, even if a
							// later transcript would yield it again.
							if (!seqSet.contains(peptide)) {
								seqSet.add(peptide);
								// Converts transcript offsets into genomic exon blocks. The ORF's
								// genomic span runs from the start of the first block to the end
								// of the last.
								AbstractList<long[]> orfExons = gene.getExonsForMaturePositions(start,stop);
								if (orfExons.isEmpty())
									continue;
								long orfStart = orfExons.get(0)[0];
								long orfEnd = orfExons.get(orfExons.size()-1)[1];
								// Built as chr:geneStart-geneEnd_index_length_peptide, for example
								// "chr2:100-900_0_10_MKLV...". Later stages take the text after
								// the last underscore as the peptide sequence.
								String id = chr + ":" + gene.getStart()+"-"+gene.getEnd()+"_"+(count++)+"_"+len+"_"+peptide;
								LocatedGene orfGene = new LocatedGene(id,new GenePositionInfo(chr, orfStart, orfEnd, gene.getOrientation()), "", "", 0, 0, orfExons, null);
								boolean antisense = false;
								// Checks for antisense overlap. If any known gene on the opposite
								// strand, with at least 240 CDS bases, overlaps the ORF span, the
								// ORF is dropped.
								if (ensDB.getChrNames().contains(chr)) {
									for (LocatedGene known : ensDB.getGenesByChr(chr)) {
										if (known.getOrientation()==gene.getOrientation()) continue;
										if (known.getCDSExonicLength() < 240) continue;
										if (known.getOverlap(orfStart, orfEnd) > 0) {
											antisense = true; break;
										}
									}
								}
								// Only non-antisense ORFs reach the outputs. The detail columns
								// are BED name, transcript ID, transcript position, ORF ID, ORF
								// position and cDNA.
								if (!antisense) {
									//details
									bw.write(bedName+"\t"+gene.getIdentifier()+"\t"+gene.getPositionString()+"\t"+orfGene.getIdentifier()+"\t"+orfGene.getPositionString()+"\t"+cdna+"\n");
									//peptide
									peptides.addSequence(new BasicSequence(id, peptide));
									//orf
									orfDB.addGene(orfGene);
									//update linc2peptide
									CollectionUtil.addToMultiMap(gene.getIdentifier(), id, linc2peptides);
									CollectionUtil.incCountMap(sizeDist, len);
									myPeptides++;
								}
							}
						}
					}
				}
			}
			// `sizeDist` is a TreeMap rebuilt for each BED file, so this prints that file's
			// accepted codon lengths in ascending order.
			for (int len : sizeDist.keySet())
				System.out.println(len+" "+sizeDist.get(len));
			System.out.println("Found " + myPeptides + " candidates in " + bedFile);
		}
		bw.close();
		System.out.println("Overall " + peptides.size() + " candidates");
	}
	
	/**
	 * Reads a synteny table whose first two columns are peptide ORF identifiers, and globally
	 * aligns each distinct pair with PAM250. Pairs that meet both percentage thresholds are
	 * written to outBase.similarities.txt. Output columns 6, 7, 8, 9 and 10 hold percent identity,
	 * percent similarity, longest exact run, anchor names and anchor IDs, which
	 * `annotateConservedPeptides` reads back by index.
	 */
	public void extractSequencePairsFromSynteny(String syntenyFile, String outBase, float minSimilar, float minIdentical) throws IOException {
		int count = 0;
		Set<String> pairs = new HashSet<String>();
		BufferedWriter bwSimiliarities;
		bwSimiliarities = OutputUtilities.openOutput(outBase + ".similarities.txt");
		SubstitutionMatrix<AminoAcidCompound> matrix = SubstitutionMatrixHelper.getPAM250();
		String[][] table = OutputUtilities.readStringTable(syntenyFile, true);
		for (String[] row : table) {
			// Takes the last underscore-separated token of the ORF ID, which is the peptide, and
			// strips any '*' characters before alignment.
			String seq1 = row[0].split("_")[row[0].split("_").length-1].replace("*","");
			String seq2 = row[1].split("_")[row[1].split("_").length-1].replace("*","");
			Set<String> anchorNames = new TreeSet<String>();
			Set<String> anchorIDs = new TreeSet<String>();
			// Columns 7–12 supply anchor names and columns 13–18 anchor IDs, each with its first
			// and last character dropped. The TreeSets keep them sorted and remove duplicates.
			for (int k = 7; k < 13; k++) anchorNames.add(row[k].substring(1,row[k].length()-1));
			for (int k = 13; k < 19; k++) anchorIDs.add(row[k].substring(1,row[k].length()-1));
			
			String combSeq = seq1+":"+seq2;
			// Deduplication uses the ordered string seq1:seq2, so "A:B" and "B:A" are both
			// processed if both occur.
			if (!pairs.contains(combSeq)) {
				int batch = count%1000;
				ProteinSequence s1=null, s2=null;
				// A sequence that fails to parse skips the row before it is added to `pairs`, so
				// the same pair is retried and fails again if it reappears.
				try {
					s1 = new ProteinSequence(seq1);
					s2 = new ProteinSequence(seq2);
				} catch (CompoundNotFoundException exp) {
					exp.printStackTrace();
					continue;
				}
				SequencePair<ProteinSequence, AminoAcidCompound> pair = Alignments.getPairwiseAlignment(s1, s2, 
						Alignments.PairwiseSequenceAlignerType.GLOBAL, new SimpleGapPenalty(),matrix);
				// Percentages are taken over the alignment length, gaps included. For example, 12
				// identical columns in a 16-column alignment give 75.0.
				float fracIdentical = 100f*pair.getNumIdenticals()/pair.getLength();
				float fracSimilar = 100f*pair.getNumSimilars()/pair.getLength();
				//compute max common stretch
				int maxRun = 0;
				// Brute-force longest common substring: every start pair (i, j) is extended while
				// the characters match. For "MKLV" against "AKLV" the best run is "KLV", giving 3.
				for (int i = 0; i < seq1.length(); i++) {
					for (int j = 0; j < seq2.length(); j++) {
						int runLen = 0;
						for (int k = 0; k < Math.min(seq1.length()-i, seq2.length()-j); k++) {
							if (seq1.charAt(i+k) == seq2.charAt(j+k)) {
								runLen++;
							} else {
								break;
							}
						}
						if (runLen > maxRun) maxRun = runLen;
					}	
				}					
				//dump alignment
				if (fracSimilar >= minSimilar && fracIdentical >= minIdentical) {
					bwSimiliarities.write(row[0]+"\t"+row[1]+"\t"+seq1+"\t"+seq2+"\t" + 
							pair.getNumIdenticals() + "\t" + pair.getNumSimilars()+ "\t" + fracIdentical + "\t" + 
							fracSimilar + "\t"+maxRun+"\t"+anchorNames + "\t" + anchorIDs + "\n");
				}
				// Records the pair only after success.
				pairs.add(combSeq);
				count++;
			}
		}
		bwSimiliarities.close();
	}
	
	/**
	 * Writes two reports with one row per connected component of the peptide similarity graph: a
	 * tab-separated .clusters.txt and an HTML table with aligned sequences. Node identifiers must
	 * have the form species|ORF-ID, and each species in `species` must have a detail table from
	 * `extract_peptides`. Edge source refs must look like "[a, b]|[x, y]".
	 */
	protected void processNetwork(InteractionMap im, String[] species, String outBase) throws IOException {
		SubstitutionMatrix<AminoAcidCompound> matrix = SubstitutionMatrixHelper.getPAM250();
		//get conserved cluster
		System.out.print("Identifying connected components... ");
		// Each component is a cluster of peptides linked by similarity edges, possibly spanning
		// several species.
		AbstractList<Set<Node>> ccs = GraphUtilities.getConnectedComponents(im);
		System.out.println(ccs.size() + " components found");
		//write clusters in column format (species)- supporting info
		BufferedWriter bw = OutputUtilities.openOutput(outBase + ".clusters.txt");
		//write html for alignments
		BufferedWriter bwHTML = OutputUtilities.openOutput(outBase + ".clusters.html");
		bwHTML.write("<HTML><HEAD></HEAD><BODY BGCOLOR=\"#EEEEDD\"><TABLE BORDER=1><TR>");
		bw.write("ClusterID\tNSpecies\tNPeptides\tSpecies\tSpeciesPairs\tSynteny anchors\tSynteny IDs\tSubsets");
		bwHTML.write("<TH>ClusterID</TH><TH>NSpecies</TH><TH>NPeptides</TH><TH>Species</TH><TH>SpeciesPairs</TH><TH>Synteny anchors</TH><TH>Synteny IDs</TH><TH>Subsets");
		Map<String, Map<String,String[]>> detailMaps = new HashMap<String, Map<String,String[]>>();
		for (String spec : species) {
			// Loads the detail table that `extract_peptides` wrote as small_pep.fa.detail.txt; its
			// first column is the source BED name.
			detailMaps.put(spec, OutputUtilities.loadTableMap("../"+spec+"/small_pep.fa.detail.txt", 4, false));
			bw.write("\t"+spec+" Nchr");
			bw.write("\t"+spec+" chrs");
			bw.write("\t"+spec+" IDs");
			
			bwHTML.write("</TH><TH>"+spec+" Nchr");
			bwHTML.write("</TH><TH>"+spec+" chrs");
			bwHTML.write("</TH><TH>"+spec+" IDs");
		}
		
		bwHTML.write("</TH><TH>Alignments");
		bw.write("\n");
		bwHTML.write("</TH></TR>\n");
		
		// `count` is advanced inside the HTML row write, after the text file has used the same
		// value, so both files share each ClusterID.
		int count = 1;
		for (Set<Node> cc : ccs) {
			//group by species
			Map<String,Set<String>> specMap = new TreeMap<String, Set<String>>();
			Set<String> anchorNames = new TreeSet<String>();
			Set<String> anchorIDs = new TreeSet<String>();
			Set<String> subsets = new TreeSet<String>();
			Set<String> speciesPairs = new TreeSet<String>();
			
			//generate alignments
			AbstractList<String[]> seqPairs = new ArrayList<String[]>();
			for (Node n : cc) {
				Interactor in = (Interactor)n;
				// Splits the node ID at '|' into species and ORF ID. The ORF ID's text before ':'
				// is later used as the chromosome.
				String spec = in.getIdentifier().split("\\|")[0];
				String gid = in.getIdentifier().split("\\|")[1];
				//get subset
				String[] detailRow = detailMaps.get(spec).get(gid);
				if (detailRow==null) {
					System.out.println("Missing details for " + in.getIdentifier() + " in " + spec);
				} else {
					subsets.add(detailRow[0]);
				}
				//get pairwise network
				for (Interactor nei : im.getAdjacentNodes(in)) {
					String otherSpec = nei.getIdentifier().split("\\|")[0];
					String[] neiToks = nei.getIdentifier().split("\\|")[1].split("_"); 
					//create pair
					seqPairs.add(new String[]{gid.split("_")[gid.split("_").length-1],neiToks[neiToks.length-1],spec,otherSpec});
					// Sorting the two names gives an undirected label, so "b-a" and "a-b" both
					// become "a-b".
					String[] pairArr = new String[]{spec,otherSpec}; Arrays.sort(pairArr);
					speciesPairs.add(pairArr[0]+"-"+pairArr[1]);
					//parse interaction
					Interaction e = im.getInteraction(in, nei);
					for (int k = 0; k < e.sizeSources(); k++) {
						String symbList = e.getSourceRef(k).split("\\|")[0];
						// The source ref is the anchor-name set and the anchor-ID set from the
						// similarity table, joined by '|'. Stripping the brackets and splitting on
						// ", " recovers the items; for example "[a, b]|[x, y]" yields a, b and x,
						// y.
						for (String symbol : symbList.substring(1,symbList.length()-1).split(", ")) {
							if (symbol.length()>0)
								anchorNames.add(symbol);
						}
						String idList = e.getSourceRef(k).split("\\|")[1];
						for (String id : idList.substring(1,idList.length()-1).split(", ")) {
							if (id.length() > 0)
								anchorIDs.add(id);
						}
					}
				}
				CollectionUtil.addToMultiMap(spec, gid, specMap);
			}
			//count : NSpecies	NPeptides 
			bw.write(count + "\t" + specMap.size() + "\t" + cc.size());
			bw.write("\t" + specMap.keySet());
			bw.write("\t" + speciesPairs.toString());
			bw.write("\t" + anchorNames);
			bw.write("\t" + anchorIDs);
			bw.write("\t" + subsets);
			
			bwHTML.write("<TR><TD BORDER=1>" + (count++) + "</TD><TD>" + specMap.size() + "</TD><TD>" + cc.size());
			bwHTML.write("</TD><TD>" + specMap.keySet());
			bwHTML.write("</TD><TD>" + speciesPairs.toString());			
			bwHTML.write("</TD><TD>" + anchorNames);
			bwHTML.write("</TD><TD>" + anchorIDs);
			bwHTML.write("</TD><TD>" + subsets);
			
			
			//for each species: NChr	chrs	peptides
			for (String spec : species) {
				// Every species always gets three columns, so the rows line up with the header. A
				// species absent from the cluster writes three empty cells instead.
				if (specMap.containsKey(spec)) {
					Set<String> specChrs = new TreeSet<String>();
					for (String id : specMap.get(spec))
						specChrs.add(id.split(":")[0]);
					bw.write("\t"+specChrs.size());
					bw.write("\t" + specChrs);
					bw.write("\t" + specMap.get(spec).toString());
					bwHTML.write("</TD><TD>"+specChrs.size());
					bwHTML.write("</TD><TD>" + specChrs);
					bwHTML.write("</TD><TD>" + specMap.get(spec).toString());
				} else {
					bw.write("\t\t\t");
					bwHTML.write("</TD><TD></TD><TD></TD><TD>");
				}
			}
			bwHTML.write("<TD nowrap><FONT FACE=\"Courier New,Courier, monospace\">");
			for (String[] seqPair : seqPairs) {
				ProteinSequence s1=null, s2=null;
				try {
					s1 = new ProteinSequence(seqPair[0]);
					s2 = new ProteinSequence(seqPair[1]);
				} catch (CompoundNotFoundException exp) {
					exp.printStackTrace();
					continue;
				}
				SequencePair<ProteinSequence, AminoAcidCompound> pair = Alignments.getPairwiseAlignment(s1, s2, 
						Alignments.PairwiseSequenceAlignerType.GLOBAL, new SimpleGapPenalty(),matrix);
				
				bwHTML.write(seqPair[2]);
				// Pads the species label with non-breaking spaces to seven characters; for example
				// "dm3" gets four. Longer names get no padding.
				for (int k = 0; k < 7-seqPair[2].length(); k++)
					bwHTML.write("&nbsp;");
				bwHTML.write(": ");
				
				// Aligned-sequence positions are 1-based in BioJava. Columns where both aligned
				// sequences have the same compound are shown in bold.
				for (int ind = 1; ind <= pair.getAlignedSequence(1).getLength(); ind++) {
					if (pair.getAlignedSequence(1).getCompoundAt(ind).equals(pair.getAlignedSequence(2).getCompoundAt(ind))) {
						bwHTML.write("<B>"+pair.getAlignedSequence(1).getCompoundAt(ind)+"</B>");
					} else {
						bwHTML.write(pair.getAlignedSequence(1).getCompoundAt(ind).toString());
					}
				}
				
				
				bwHTML.write("\n<BR>" + seqPair[3]);
				for (int k = 0; k < 7-seqPair[3].length(); k++)
					bwHTML.write("&nbsp;");
				bwHTML.write(": \n");
				
				for (int ind = 1; ind <= pair.getAlignedSequence(2).getLength(); ind++) {
					if (pair.getAlignedSequence(1).getCompoundAt(ind).equals(pair.getAlignedSequence(2).getCompoundAt(ind))) {
						bwHTML.write("<B>"+pair.getAlignedSequence(2).getCompoundAt(ind)+"</B>");
					} else {
						bwHTML.write(pair.getAlignedSequence(2).getCompoundAt(ind).toString());
					}
				}
				
				bwHTML.write("<P>\n");
			}
			bwHTML.write("</FONT></TD>\n");
			bw.write("\n");
			bwHTML.write("</TD></TR>\n");
		}
		bw.close();
		bwHTML.write("</BODY></HTML>");
		bwHTML.close();
	}
	
	/**
	 * For each species, loads its ORF BED and every similarity table pairing it with another
	 * species, and keeps the pairs that pass any one of three thresholds. Kept pairs become graph
	 * edges, and the matching ORFs are rewritten with their conserved species appended. The graph
	 * then goes to `processNetwork`.
	 */
	public void annotateConservedPeptides(String[] species, float minSim, float minIden, int minRun, String outBase) throws IOException {
		//load all peptides
		LocatedGeneDb[] peptideDBs = new LocatedGeneDb[species.length];
		// The one interaction map gathers edges from all species pairs, so clusters can span more
		// than two species.
		InteractionMap im = new InteractionMap("-");
		InteractionSource is = new InteractionSource("","",InteractionType.GENETIC_OTHER, "","","","");
		for (int i = 0; i < peptideDBs.length; i++) {
			String spec = species[i];
			LocatedGeneDb outDB = new LocatedGeneDb(TaxonomyUniverse.getHuman());
			peptideDBs[i] = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), spec+".small_pep.fa.ORFs.bed");
			Map<String,Set<String>> pep2species = new HashMap<String, Set<String>>();
			for (int j = 0; j < peptideDBs.length; j++) {
				if (i==j) continue;
				//load synteny similarities
				String table[][] = null;
				int rowInd=0,otherInd=1;
				// Similarity files are named with the species that comes first in the argument
				// order. When i is the later species, the roles of the two ID columns are swapped,
				// so `rowInd` always points at species i's peptide.
				if (j > i) {
					table = OutputUtilities.readStringTable(species[i]+"_"+species[j]+"_direct.similarities.txt", false);
				} else {
					table = OutputUtilities.readStringTable(species[j]+"_"+species[i]+"_direct.similarities.txt", false);
					rowInd = 1; otherInd = 0;
				}
				for (String[] row : table) {
					float fracId = Float.parseFloat(row[6]);
					float fracSim = Float.parseFloat(row[7]);
					int consRun = Integer.parseInt(row[8]);
					// Unlike the AND test in `extractSequencePairsFromSynteny`, one threshold
					// suffices here; for example a run of `minRun` identical residues keeps a pair
					// even at low identity.
					if (fracId>=minIden || fracSim>=minSim || consRun>=minRun) {
						im.addInteractionSource(species[i]+"|"+row[rowInd], species[j]+"|"+row[otherInd], is, false, row[9]+"|"+row[10]);
						// Collects species|identity|similarity|run for each partner species, keyed
						// by this species' ORF ID.
						CollectionUtil.addToMultiMap(row[rowInd], species[j]+"|"+fracId+"|"+fracSim+"|"+consRun, pep2species);
					}
				}
			}
			//for each peptide from current species, append the species it is conserved in
			for (String key : pep2species.keySet()) {
				// The key must match an ORF name in the species' BED; otherwise it is reported and
				// skipped.
				LocatedGene orfGene = peptideDBs[i].getGeneByID(key);
				if (orfGene==null) {
					System.out.println(spec + " " + key + " is missing");
					continue;
				}
				String specStr = "";
				for (String specName : pep2species.get(key)) {
					if (specStr.length()>0) specStr+=","+specName; else specStr+=specName;
				}
				// Appends "|" and the comma-joined partner list to the ORF name, so the written
				// name looks like ORF-ID|spec|id|sim|run,....
				orfGene.setIdentifier(orfGene.getIdentifier()+"|"+specStr);
				outDB.addGene(orfGene);
			}
			// Only ORFs with at least one conserved partner are written to this species'
			// conserved-ORF BED.
			LincUtils.writeBEDFile(outDB, spec+".small_pep.ORFs.cons.bed", "", true);
		}
		
		processNetwork(im, species, outBase);
	}
	
	/**
	 * Dispatches on the command in `args[0]`. Missing arguments raise an index error, and an
	 * unknown command raises `IllegalStateException`.
	 */
	public static final void main(String[] args) throws IOException {
		ExtractSmallPeptidePredictions script = new ExtractSmallPeptidePredictions();
		String command = args[0];
		if (command.equals("extract_peptides")) {
			// Arguments 1 to 9 are: Ensembl BED, comma-separated BED files, matching names, 2bit
			// file, minimum codons, maximum codons, maximum start offset, genetic-code file and
			// output base.
			String outFile = args[9];
			BasicSequenceContainer peptides = new BasicSequenceContainer();
			LocatedGeneDb orfDB = new LocatedGeneDb(TaxonomyUniverse.getHuman());
			Map<String, Set<String>> linc2peptides = new HashMap<String, Set<String>>();
			script.extractPeptides(args[1],args[2].split(","), args[3].split(","), args[4], Integer.parseInt(args[5]), Integer.parseInt(args[6]), Integer.parseInt(args[7]), args[8], peptides, orfDB, linc2peptides, outFile + ".detail.txt");
			// Writes the peptide FASTA to `outFile`. With `outFile` named spec.small_pep.fa, this
			// produces the .ORFs.bed and .detail.txt names that the later stages load.
			peptides.writeSequences(outFile);
			OutputUtilities.writeConversionMultiMap(linc2peptides, outFile+".map.txt");
			LincUtils.writeBEDFile(orfDB, outFile+".ORFs.bed", "");
		} else if (command.equals("annotate_conserved_peptides")) {
			System.out.println("Annotating conserved in " + Arrays.asList(args[1].split(",")));
			String outBase = args[5];
			//expects {spec}.small_pep.fa.ORFs.bed and similarity files 
			script.annotateConservedPeptides(args[1].split(","), Float.parseFloat(args[2]), Float.parseFloat(args[3]), Integer.parseInt(args[4]), outBase);
		} else if (command.equals("print_analyze_pairs_commands")) {
			// Prints one command per unordered pair of these species, 28 in all. Each command
			// names its output {a}_{b}_direct, the same name `annotateConservedPeptides` reads.
			String[] names = new String[]{"dm3","droSim1","droYak2","dp3","triCas2","nv2","bm2","am2"};
			for (int i = 0; i < names.length; i++) {
				for (int j = i+1; j < names.length; j++) {
					System.out.println("bsub -R rusage[mem=10000] -o " + names[i]+"_"+names[j]+".log ~/shared/lib/run.csh scripts.lincs.ribo.ExtractSmallPeptidePredictions extract_pairs_synteny " + names[i]+"_"+names[j] + "_direct_synteny.txt " + names[i]+"_"+names[j]+"_direct 0 0");
				}
			}
		} else if (command.equals("extract_pairs_synteny")) {
			// Arguments are the synteny table, output base, minimum percent similarity and minimum
			// percent identity.
			script.extractSequencePairsFromSynteny(args[1], args[2], Float.parseFloat(args[3]), Float.parseFloat(args[4]));
		} else if (command.equals("extract_mdv3_utrs")) {
			script.extractMD3UTRs();	
		} else {
			throw new IllegalStateException("Unknown command " + command);
		}
	}

}
