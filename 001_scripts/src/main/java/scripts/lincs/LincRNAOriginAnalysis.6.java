package scripts.lincs;

import edu.mitetix.compbio.geneorder.GenePositionInfo;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import scripts.ScriptBase;
import scripts.zf.AnalyzeChromatinMarks;

public class LincRNAOriginAnalysis extends ScriptBase {

		/**
		 * Merges the lincRNA cluster tables with synteny, homology and alignment data
		 * and writes the combined output tables.
		 */
		public void mergeDatasets(String specName, String lncRNAbed, String syntenyListFile, String comparaRoot, String combinedTableFile, String outBase, double pvalThres, double lalignPValThres, double lalignPromPValThres, AbstractList<Map<String, String[]>> extraXLOCData, AbstractList<String[]> extraXLOCHeaders) throws IOException {
			
			//Data from the combined table
			Map<String, String[]> combinedMap=new HashMap<String, String[]>();
			String[][] combinedTable=OutputUtilities.readStringTable(combinedTableFile, true);
			for (String[] row: combinedTable)
				for (String id : row[1].split("\\$\\$\\$")) 
					combinedMap.put(id.split("\\|")[2], row);
			// This must stay directly after the combined table is read, since the header is looked
			// up as the latest one read. The column lookups further down depend on it.
			List<String> combinedHeaders=Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
			
			BufferedWriter bw=OutputUtilities.openOutput(outBase+".table.txt");
			BufferedWriter bwWithSeq=OutputUtilities.openOutput(outBase+".with_seq.txt");
			
			bw.write("XLOC\tIDs\tPos");
			bw.write("\tManual");
			bw.write("\tAnchor IDs");
			bw.write("\tAnchor Symbols");
			bw.write("\tOrtholog cluster");
			bw.write("\tOrthologManual");
			bw.write("\tClusterType");
			bw.write("\tClusterSequenceConservation");
			bw.write("\tClusterSequenceConservationAge");
			bw.write("\tClusterSyntenyConservation");
			bw.write("\tClusterSyntenyConservationAge");
			bw.write("\tClusterSeqSimilarSpecies");
			bw.write("\tMousePosition");
			
			
			LocatedGeneDb lincs=loadBED(lncRNAbed);

			//Parse the species list
			String[][] syntenyFiles=OutputUtilities.readStringTable(syntenyListFile, false);
			// These are raw arrays of maps, since Java cannot create generic arrays. One slot
			// exists per species-list line.
			Map<String, List<String[]>>[] syntenies=new Map[syntenyFiles.length];
			Map<String, List<String[]>>[] supports=new Map[syntenyFiles.length];
			Map<String, String[]>[] seqAligns=new Map[syntenyFiles.length];
			Map<String, String[]>[] windowAligns=new Map[syntenyFiles.length];
			Map<String, String[]>[] promAligns=new Map[syntenyFiles.length];
			
			Map<String, String[]>[] seqBLASTN=new Map[syntenyFiles.length];
			Map<String, String[]>[] windowBLASTN=new Map[syntenyFiles.length];
			Map<String, String[]>[] promBLASTN=new Map[syntenyFiles.length];
			
			Map<String, String[]>[] seqTBLASTX=new Map[syntenyFiles.length];
			Map<String, String[]>[] windowTBLASTX=new Map[syntenyFiles.length];
			Map<String, String[]>[] promTBLASTX=new Map[syntenyFiles.length];
			
			
			LocatedGeneDb manual=AnalyzeDevelopmentalTFs.loadManual(specName);
			
			
			Map<String, String>[] otherEnst2Ensg=new Map[syntenyFiles.length];
			Map<String, Map<String, String[]>[]>[] otherHomologs=new Map[syntenyFiles.length];
			// The order here fixes the oInd index used in the per-gene map arrays.
			String[] keySpecies=new String[] {"gg4", "ac2", "xt3", "lc1", "dr7", "ga1"};

			for (int ind=0; ind<syntenyFiles.length; ind++) {
				String syntenyRoot=syntenyFiles[ind][0];
				String otherSpec=syntenyFiles[ind][2];
				otherEnst2Ensg[ind]=TranslationUtilities.loadMapping(otherSpec+".enst2ensg.txt");
				otherHomologs[ind]=new HashMap<String, Map<String,String[]>[]>();
				for (int oInd=0; oInd<keySpecies.length; oInd++) {
					String[][] table=null;
					int ind1=0;
					int ind2=1;
					try {
						table=OutputUtilities.readStringTable(comparaRoot+otherSpec+"_"+keySpecies[oInd]+"_ensHomologs.txt", false);
					} catch (IOException exp) {
						// When the file is named the other way round, the two columns swap roles.
						// That way row[ind1] is always the otherSpec gene and row[ind2] its
						// homolog. If neither file exists, the IOException propagates.
						ind1=1; ind2=0;
						table=OutputUtilities.readStringTable(comparaRoot+keySpecies[oInd]+"_"+otherSpec+"_ensHomologs.txt", false);
					}
					for (String[] row : table) {
						if (!otherHomologs[ind].containsKey(row[ind1])) {
							Map<String, String[]>[] emptyMaps=new Map[keySpecies.length];
							for (int k=0; k<emptyMaps.length; k++) emptyMaps[k]=new HashMap<String, String[]>();
							otherHomologs[ind].put(row[ind1], emptyMaps);
						}
						// The nesting is otherSpec gene, then key-species index, then homolog
						// gene, then row. A repeated homolog gene for the same pair keeps only the
						// last row.
						otherHomologs[ind].get(row[ind1])[oInd].put(row[ind2], row);
					}
				}
				// Header columns are appended before the '#' check, so every line of the species
				// list gets its 18-column block. This happens even for lines whose data maps are
				// never loaded.
				bw.write("\t"+syntenyRoot+" count");
				bw.write("\t"+syntenyRoot+" IDs");
				bw.write("\t"+syntenyRoot+" homologies");
				bw.write("\t"+syntenyRoot+" min Seq. p-value");
				bw.write("\t"+syntenyRoot+" min window p-value");
				bw.write("\t"+syntenyRoot+" min Prom. p-value");
				
				bw.write("\t"+syntenyRoot+" min Seq. p-value BLASTN");
				bw.write("\t"+syntenyRoot+" min windown p-value BLASTN");
				bw.write("\t"+syntenyRoot+" min Prom. p-value BLASTN");
				
				bw.write("\t"+syntenyRoot+" min Seq. p-value TBLASTX");
				bw.write("\t"+syntenyRoot+" min window p-value TBLASTX");
				bw.write("\t"+syntenyRoot+" min Prom. p-value TBLASTX");
				
				bw.write("\t"+syntenyRoot+" minSeqPValQuerySeq");
				bw.write("\t"+syntenyRoot+" minSeqPValTargetSeq");
				bw.write("\t"+syntenyRoot+" minWindowPValQuerySeq");
				bw.write("\t"+syntenyRoot+" minWindowPValTargetSeq");
				bw.write("\t"+syntenyRoot+" minPromPValQuerySeq");
				bw.write("\t"+syntenyRoot+" minPromPValTargetSeq");
				
				// A root starting with '#' leaves every per-species map for this index null.
				if (syntenyRoot.charAt(0)=='#') continue;

				syntenies[ind]=new HashMap<String, List<String[]>>();
				supports[ind]=new HashMap<String, List<String[]>>();
				
				seqAligns[ind]=new HashMap<String, String[]>();
				windowAligns[ind]=new HashMap<String, String[]>();
				promAligns[ind]=new HashMap<String, String[]>();
				seqBLASTN[ind]=new HashMap<String, String[]>();
				windowBLASTN[ind]=new HashMap<String, String[]>();
				promBLASTN[ind]=new HashMap<String, String[]>();
				seqTBLASTX[ind]=new HashMap<String, String[]>();
				windowTBLASTX[ind]=new HashMap<String, String[]>();
				promTBLASTX[ind]=new HashMap<String, String[]>();
				
				//Store the synteny alignment information for this species
				String[][] table=OutputUtilities.readStringTable(syntenyRoot+".intact.txt", false);
	
				// Intact rows are keyed by row[1], the lincRNA identifier matched against
				// gene.getIdentifier(). All rows for an identifier are kept.
				for (String[] row : table) {
					if (!syntenies[ind].containsKey(row[1])) syntenies[ind].put(row[1], new ArrayList<String[]>());
					syntenies[ind].get(row[1]).add(row);
				}
				
				table=OutputUtilities.readStringTable(syntenyRoot+".supported.txt", false);
				
				for (String[] row : table) {
					if (!supports[ind].containsKey(row[1])) supports[ind].put(row[1], new ArrayList<String[]>());
					supports[ind].get(row[1]).add(row);
				}
				
				//Load the sequence, window and promoter alignments for this species
				String lalignRoot=syntenyFiles[ind][1];	
				loadAlignmentTable(lalignRoot+".table.txt", seqAligns[ind], false);
				loadAlignmentTable(lalignRoot+"_window.table.txt", windowAligns[ind], false);
				loadAlignmentTable(lalignRoot+"_promoter.table.txt", promAligns[ind], true);
				
				//Load the BLASTN alignments for this species
				loadAlignmentTable(lalignRoot+".blastn.table.txt", seqBLASTN[ind], false);
				loadAlignmentTable(lalignRoot+".blastn_window.table.txt", windowBLASTN[ind], false);
				loadAlignmentTable(lalignRoot+".blastn_promoter.table.txt", promBLASTN[ind], true);
				
				//Load the TBLASTX alignments for this species
				loadAlignmentTable(lalignRoot+".tblastx.table.txt", seqTBLASTX[ind], false);
				loadAlignmentTable(lalignRoot+".tblastx_window.table.txt", windowTBLASTX[ind], false);
				loadAlignmentTable(lalignRoot+".tblastx_promoter.table.txt", promTBLASTX[ind], true);
				
				System.out.println(seqAligns[ind].keySet());
			}
			
			bw.write("\tSeqSimilar\tPromSimilar");
			bw.write("\tSpecies\tSeqSimilarSpecies\tSupportSpecies");
			
			for (String[] headers : extraXLOCHeaders) 
				for (int k=1; k<headers.length; k++) bw.write("\t"+headers[k]);
			bw.write("\n");
			
			int totalClusters=0, foundClusters=0;
			int totalPromoterAndSeq=0, totalPromoterOnly=0, totalSeqOnly=0;
			for (String chr : lincs.getChrNames()) {
				// Each cluster of overlapping lincRNAs on this chromosome becomes at most one
				// output row.
				AbstractList<SortedSet<LocatedGene>> clusters=LincUtils.clusterByOverlaps(lincs, chr, false);
				for (SortedSet<LocatedGene> cluster: clusters) {
					totalClusters++;
					Map<String, List<String[]>>[] mySytenies=new Map[syntenyFiles.length];
					Map<String, List<String[]>>[] mySupports=new Map[syntenyFiles.length];
					Set<String> myIds=new TreeSet<String>();
					Set<String> myXLOCs=new TreeSet<String>();
					// Starting values are chosen so the first gene sets both bounds.
					long minStart=Long.MAX_VALUE; long maxEnd=0;
					boolean found=false;
					Set<String> myAnchorSymbols=new TreeSet<String>();
					Set<String> myAnchorIDs=new TreeSet<String>();
					Set<String> mySpecies=new TreeSet<String>();
					Set<String> mySeqSpecies=new TreeSet<String>();
					Set<String> mySupportSpecies=new TreeSet<String>();
					for (LocatedGene gene : cluster) {
						maxEnd=Math.max(gene.getEnd(), maxEnd); minStart=Math.min(gene.getStart(), minStart);
						myIds.add(gene.getIdentifier()); myXLOCs.add(gene.getIdentifier().split("\\|")[2]);
						for (int ind=0; ind<syntenyFiles.length; ind++) {
							String otherSpec=syntenyFiles[ind][2];
							if (mySytenies[ind]==null) mySytenies[ind]=new TreeMap<String, List<String[]>>();
							if (supports[ind].containsKey(gene.getIdentifier()))
								mySupportSpecies.add(otherSpec);
							if (syntenies[ind].containsKey(gene.getIdentifier())) {
								found=true;
								mySpecies.add(otherSpec);
								for (String[] row : syntenies[ind].get(gene.getIdentifier())) {
									for (int k=7; k<13; k++)
										if (row[k].length()>2) myAnchorSymbols.add(row[k].substring(1, row[k].length()-1));
									for (int k=13; k<19; k++)
										if (row[k].length()>2) myAnchorIDs.add(row[k].substring(1, row[k].length()-1));
									// Rows are grouped by the other species' transcript (row[0]).
									// The count written at 261 is therefore distinct transcripts,
									// not rows.
									if (!mySytenies[ind].containsKey(row[0])) {
										mySytenies[ind].put(row[0], new ArrayList<String[]>());
									}				
									mySytenies[ind].get(row[0]).add(row);
								}
							}
						}
					}
					// A cluster with no intact synteny in any species produces no output row and
					// is left out of foundClusters.
					if (!found) continue;
					foundClusters++;
					// Strips the brackets from the TreeSet's "[a, b]" form, so two XLOCs give "a,
					// b". This exact string is the key into extraXLOCData, so the data maps must
					// use the same format.
					String XLOCstr=myXLOCs.toString().substring(1, myXLOCs.toString().length()-1).replace(",  ", ",");
					String sampleXLOC=myXLOCs.iterator().next();
					// Only the alphabetically first XLOC of the cluster is used to find the
					// combined row. Other XLOCs in the cluster that map to different rows are
					// ignored.
					String[] combinedRow=combinedMap.get(sampleXLOC);
					
					
					bw.write(XLOCstr+"\t"+myIds+"\t"+chr+":"+minStart+"-"+maxEnd);
					bw.write("\t"+AnalyzeChromatinMarks.getManualAnnot(new GenePositionInfo(chr, minStart, maxEnd, '+'), manual));
					bw.write("\t"+myAnchorIDs);
					bw.write("\t"+myAnchorSymbols);
					if (combinedRow!=null) {
						// Each header name must exist in the combined table. Otherwise indexOf
						// returns -1 and the array access throws.
						bw.write("\t"+combinedRow[combinedHeaders.indexOf("Ortholog cluster")]);
						bw.write("\t"+combinedRow[combinedHeaders.indexOf("OrthologManual")]);
						bw.write("\t"+combinedRow[combinedHeaders.indexOf("ClusterType")]);
						bw.write("\t"+combinedRow[combinedHeaders.indexOf("ClusterSequenceConservation")]);
						bw.write("\t"+combinedRow[combinedHeaders.indexOf("ClusterSequenceConservationAge")]);
						bw.write("\t"+combinedRow[combinedHeaders.indexOf("ClusterSyntenyConservation")]);
						bw.write("\t"+combinedRow[combinedHeaders.indexOf("ClusterSyntenyConservationAge")]);
						bw.write("\t"+combinedRow[combinedHeaders.indexOf("ClusterSeqSimilarSpecies")]);
						bw.write("\t"+combinedRow[combinedHeaders.indexOf("MousePosition")]);
					} else
						bw.write("\t.\t.\t.\t.\t.\t.\t.\t.\t.");
					boolean withSeq=false;
					boolean withProm=false;
					for (int ind=0; ind<syntenyFiles.length; ind++) {
						if (mySytenies[ind]==null) {
							bw.write("\t.\t.\t.\t.\t.\t.\t.\t.");
							continue;
						}
						bw.write("\t"+mySytenies[ind].size()+"\t"+mySytenies[ind].keySet());
						Map<String, Set<String>> myHomologies=new TreeMap<String, Set<String>>();
						for (String enst : mySytenies[ind].keySet()) {
							String ensg=otherEnst2Ensg[ind].get(enst);
							// Transcripts with no gene mapping, or a gene with no homolog table
							// entry, add nothing to the homology column.
							if (ensg==null || !otherHomologs[ind].containsKey(ensg)) continue;
							for (int oInd=0; oInd<keySpecies.length; oInd++) {
								for (String homENSG : otherHomologs[ind].get(ensg)[oInd].keySet()) {
									String[] homRow=otherHomologs[ind].get(ensg)[oInd].get(homENSG);
									CollectionUtil.addToMultiMap(homRow[2],keySpecies[oInd], myHomologies);
								}
							}
						}
						bw.write("\t"+myHomologies);
						
						// Arrays.asList gives a fixed-size list: set works, add or remove throws.
						// The same six slots are shared by all three analyses below.
						List<String> resSeqs=Arrays.asList(new String[] {".", ".", ".", ".", ".", "."});
						double[] res=analyzePvalResults(myXLOCs, seqAligns, windowAligns, promAligns, ind, syntenyFiles[ind][2], resSeqs, null);
						double minSeqPVal=res[0];
						double minWindowPVal=res[1];
						double minPromPVal=res[2];
						
						// LALIGN uses its own thresholds for sequence and promoter, but pvalThres
						// for the window. BLASTN and TBLASTX use pvalThres for all three.
						if (minSeqPVal<=lalignPValThres || minWindowPVal<=pvalThres) {
							mySeqSpecies.add(syntenyFiles[ind][2]);
							withSeq=true;
						}
						if (minPromPVal<=lalignPromPValThres) withProm=true;
						bw.write("\t"+minSeqPVal+"\t"+minWindowPVal+"\t"+minPromPVal);
						
						// mySeqSpecies is passed in already holding any LALIGN hit for this
						// species.
						double[] resBLASTN=analyzePvalResults(myXLOCs, seqBLASTN, windowBLASTN, promBLASTN, ind, syntenyFiles[ind][2], resSeqs, mySeqSpecies);
						double minSeqPValBLASTN=resBLASTN[0];
						double minWindowPValBLASTN=resBLASTN[1];
						double minPromPValBLASTN=resBLASTN[2];
						
						if (minSeqPValBLASTN<=pvalThres || minWindowPValBLASTN<=pvalThres) {
							mySeqSpecies.add(syntenyFiles[ind][2]);
							withSeq=true;}
						if (minPromPValBLASTN<=pvalThres) withProm=true;
						bw.write("\t"+minSeqPValBLASTN+"\t"+minWindowPValBLASTN+"\t"+minPromPValBLASTN);
						
						double[] resTBLASTX=analyzePvalResults(myXLOCs, seqTBLASTX, windowTBLASTX, promTBLASTX, ind, syntenyFiles[ind][2], resSeqs, mySeqSpecies);
						double minSeqPValTBLASTX=resTBLASTX[0];
						double minWindowPValTBLASTX=resTBLASTX[1];
						double minPromPValTBLASTX=resTBLASTX[2];
						

						// A TBLASTX hit sets withSeq but, unlike LALIGN and BLASTN, does not add
						// the species to mySeqSpecies.
						if (minSeqPValTBLASTX<=pvalThres || minWindowPValTBLASTX<=pvalThres) withSeq=true;
						if (minPromPValTBLASTX<=pvalThres) withProm=true;
						bw.write("\t"+minSeqPValTBLASTX+"\t"+minWindowPValTBLASTX+"\t"+minPromPValTBLASTX);
						
						bw.write("\t"+resSeqs.get(0)+"\t"+resSeqs.get(1)+"\t"+resSeqs.get(2)+"\t"+resSeqs.get(3)+"\t"+resSeqs.get(4)+"\t"+resSeqs.get(5));						
					}
					
					bw.write("\t"+withSeq+"\t"+withProm+"\t"+mySpecies+"\t"+mySeqSpecies+"\t"+mySupportSpecies);
					
					// A cluster with neither sequence nor promoter conservation is absent from the
					// with_seq file.
					if (withProm && withSeq) {
						bwWithSeq.write(XLOCstr+"\tBoth\n");
						totalPromoterAndSeq++;
					} else if (withProm) {
						bwWithSeq.write(XLOCstr+"\tPromoter only\n");
						totalPromoterOnly++;
					} else if (withSeq) {
						bwWithSeq.write(XLOCstr+"\tSequence only\n");
						totalSeqOnly++;
					}
					
					for (int ind=0; ind<extraXLOCData.size(); ind++) {
						if (extraXLOCData.get(ind).containsKey(XLOCstr)) {
							// Column 0 of each extra row is its key and is not repeated. A missing
							// XLOC gets one "." per header column after the first.
							for (int k=1; k<extraXLOCData.get(ind).get(XLOCstr).length; k++)
								bw.write("\t"+extraXLOCData.get(ind).get(XLOCstr)[k]);
						} else {
							for (int k=1; k<extraXLOCHeaders.get(ind).length; k++)
								bw.write("\t.");
						}
						
					}
					
					bw.write("\n");
									
				}
			}
			
			System.out.println(String.format("%,d", foundClusters)+"/"+String.format("%,d", totalClusters)+" found in intact syteny");
			// The float division never throws. With zero clusters it prints "NaN", and the same
			// happens below when foundClusters is 0.
			System.out.println(String.format("%3.2f",(100.0f*foundClusters)/totalClusters)+" % of lncRNAs");
			System.out.println(String.format("%,d", totalPromoterAndSeq)+"/"+String.format("%,d", foundClusters)+" with sequence+promoter conserved");
			System.out.println(String.format("%3.2f",(100.0f*totalPromoterAndSeq)/foundClusters)+" % of syntenic lncRNAs");
			System.out.println(String.format("%,d", totalPromoterOnly)+"/"+String.format("%,d", foundClusters)+" with promoter only conserved");
			System.out.println(String.format("%3.2f",(100.0f*totalPromoterOnly)/foundClusters)+" % of syntenic lncRNAs");
			System.out.println(String.format("%,d", totalSeqOnly)+"/"+String.format("%,d", foundClusters)+" with sequence only conserved");
			System.out.println(String.format("%3.2f",(100.0f*totalSeqOnly)/foundClusters)+" % of syntenic lncRNAs");
			bw.close();
			bwWithSeq.close();
		}

}
