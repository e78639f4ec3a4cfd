package scripts.zf;
import edu.mitetix.compbio.chipseq.PeakCollection;
import edu.mitetix.compbio.math.ListCalc;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.sequence.BasicSequenceContainer;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.stat.StatUtils;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.Strings;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.TreeSet;

import scripts.ScriptBase;

public class AnalyzeChromatinMarks extends ScriptBase {

	public void analyzeConservationOfGeneArchitecture() throws IOException {
		String[][] synthenyTable = OutputUtilities.readStringTable("lincs/colocatedLincs.txt", true);
		
		BufferedWriter bw = OutputUtilities.openOutput("lincs/colocatedArch.txt");
		
		LocatedGeneDb zfLincs = LocatedGeneDb.generateDb(TaxonomyUniverse.getZebrafish(), "W:\\analyst\\zf\\domains\\dr7.finalLincs.v3.txt");
		LocatedGeneDb mmLincs = LocatedGeneDb.generateDb(TaxonomyUniverse.getZebrafish(), "W:\\analyst\\annotations\\mm9.allLincs.txt");
		LocatedGeneDb hgLincs = LocatedGeneDb.generateDb(TaxonomyUniverse.getZebrafish(), "W:\\analyst\\annotations\\hg18.allLincs.txt");
		
		AbstractList[] lengths = new AbstractList[4];
		AbstractList[] nExons = new AbstractList[4];
		for (int i = 0; i < lengths.length; i++) {
			lengths[i] = new ArrayList();
			nExons[i] = new ArrayList();
		}
		Random rand = new Random();

		for (String[] row: synthenyTable) {
			String linc = row[0];
			if (row[2].equals(""))
				continue;
			
			LocatedGene zfLinc = zfLincs.getGeneByID(row[0]);
			if (zfLinc == null)
				continue;
			
			AbstractList<LocatedGene> mouseSyns = new ArrayList();
			AbstractList<LocatedGene> humanSyns = new ArrayList();
			for (String mouseLinc: row[7].split(";")) {
				LocatedGene mouseSyn = mmLincs.getGeneByID(mouseLinc);
				if (mouseSyn != null)
					mouseSyns.add(mouseSyn);
			}
			// The human column is optional; rows without it contribute only mouse matches.
			if (row.length > 8) {
				for (String humanLinc: row[8].split(";")) {
					LocatedGene humanSyn = hgLincs.getGeneByID(humanLinc);
					if (humanSyn != null)
						humanSyns.add(humanSyn);
				}
			}
			
			// Rows with no match found in either database are neither written nor added to the
			// lists.
			if (mouseSyns.isEmpty() && humanSyns.isEmpty())
				continue;
			
			bw.write(zfLinc.getIdentifier());
			bw.write("\t" + zfLinc.getName());
			bw.write("\t" + zfLinc.getExonicLength());
			bw.write("\t" + zfLinc.sizeExons());
			// All four lists get exactly one entry per written row, NaN where a species is
			// missing, so index i refers to the same zebrafish gene in every list and
			// testCorrelation can pair by index.
			lengths[0].add((float) zfLinc.getExonicLength());
			nExons[0].add((float) zfLinc.sizeExons());
			
			float nCount = 0;
			float sumLength = 0;
			float sumExons = 0;
			if (!mouseSyns.isEmpty()) {
				// With several syntenic matches, one is picked at random from an unseeded Random,
				// so values and correlations can differ between runs.
				LocatedGene mouseSyn = mouseSyns.get(rand.nextInt(mouseSyns.size()));
				bw.write("\t" + mouseSyn.getExonicLength());
				bw.write("\t" + mouseSyn.sizeExons());
				lengths[1].add((float) mouseSyn.getExonicLength());
				nExons[1].add((float) mouseSyn.sizeExons());
				nCount++;
				sumLength += mouseSyn.getExonicLength();
				sumExons += mouseSyn.sizeExons();
			} else {
				// Two empty fields stand in for length and exon count so the human columns stay
				// aligned.
				bw.write("\t\t");
				lengths[1].add(Float.NaN);
				nExons[1].add(Float.NaN);
			}
			if (!humanSyns.isEmpty()) {
				LocatedGene humanSyn = humanSyns.get(rand.nextInt(humanSyns.size()));
				bw.write("\t" + humanSyn.getExonicLength());
				bw.write("\t" + humanSyn.sizeExons());
				lengths[2].add((float) humanSyn.getExonicLength());
				nExons[2].add((float) humanSyn.sizeExons());
				nCount++;
				sumLength += humanSyn.getExonicLength();
				sumExons += humanSyn.sizeExons();
			} else {
				bw.write("\t\t");
				lengths[2].add(Float.NaN);
				nExons[2].add(Float.NaN);
			}
			if (nCount > 0) {
				// The combined entry is the mean over the available species, e.g. mouse length
				// 1200 and human 800 give 1000; with only one species it is that species' value.
				lengths[3].add(sumLength / nCount);
				nExons[3].add(sumExons / nCount);				
			} else {
				lengths[3].add(Float.NaN);
				nExons[3].add(Float.NaN);				
			}

			bw.write("\n");
		}
		
		bw.close();
		System.out.println("Zebrafish and mouse; length:");
		testCorrelation(lengths[0], lengths[1]);
		System.out.println("Zebrafish and human; length:");
		testCorrelation(lengths[0], lengths[2]);
		System.out.println("Zebrafish and either; length:");
		testCorrelation(lengths[0], lengths[3]);

		System.out.println("Zebrafish and mouse; # exons:");
		testCorrelation(nExons[0], nExons[1]);
		System.out.println("Zebrafish and human; # exons:");
		testCorrelation(nExons[0], nExons[2]);
		System.out.println("Zebrafish and either; # exons:");
		testCorrelation(nExons[0], nExons[3]);
	}
	
	@SuppressWarnings("unchecked")
	public void testCorrelation(AbstractList<Float> l1, AbstractList<Float> l2) {
		if (l1.size() != l2.size())
			throw new IllegalStateException("Uneven list lengths");
		
		AbstractList<Float> p1 = new ArrayList();
		AbstractList<Float> p2 = new ArrayList();
		for (int i = 0; i < l1.size(); i++) {
			// A pair is dropped if either value is NaN, so each test uses only genes with a value
			// in both lists.
			if (!(Float.isNaN(l1.get(i))) && !(Float.isNaN(l2.get(i)))) {
				p1.add(l1.get(i)); 
				p2.add(l2.get(i));
			}
		}
		
		float[] prof1 = ListCalc.getFloatArr(p1);
		float[] prof2 = ListCalc.getFloatArr(p2);
		
		// Spearman is computed on the ranks, while Pearson uses the raw values.
		float[] ranks1 = VecCalc.calcRanks(prof1);
		float[] ranks2 = VecCalc.calcRanks(prof2);
		double[] res = StatUtils.calculateSpearman(ranks1, ranks2);
		float pearson = VecCalc.calcCorrelationCoefficient(prof1, prof2);
		
		System.out.println("Pearson: " + pearson + "; " + this.calcPPearson(prof1, prof2, pearson, 1000));
		System.out.println("Spearman: " + res[0] + "; " + res[1]);
	}
	
	/**
	 * Permutation test: vec1 stays fixed and a copy of vec2 is shuffled rands times. The observed
	 * coefficient and the shuffled coefficients go to StatUtils.calculateEmpiricPval. The shuffles
	 * are unseeded, so the result can vary between runs.
	 */
	public double calcPPearson(float[] vec1, float[] vec2, float pearson, int rands) {
		List<Float> l2 = new ArrayList();
		for (int i = 0; i < vec2.length; i++)
			l2.add(vec2[i]);
		float[] randVals = new float[rands];
		for (int rand = 0; rand < rands; rand++) {
			Collections.shuffle(l2);
			randVals[rand] = VecCalc.calcCorrelationCoefficient(vec1, ListCalc.getFloatArr(l2));
		}
		
		return StatUtils.calculateEmpiricPval(pearson, randVals, rands, 1);
	}
	
	public void extractBirc6PositionalStats() throws IOException {
		BasicSequenceContainer seqs = new BasicSequenceContainer();
		seqs.readSequences("W:\\analyst\\align4_hmm_used.txt", OutputUtilities.CompressionType.UNCOMPRESSED);
		
		TreeSet<String> species = new TreeSet();
		for (String header: seqs.getAllHeaders()) {
			// The species name is the header text before the first underscore; the TreeSet removes
			// duplicates and prints them sorted.
			species.add(header.split("_")[0]);
		}
		for (String s: species)
			System.out.println(s);
		System.out.println(species.size());
	}
	
	public void prepareH3K4me3SuppTable() throws IOException {
		PeakCollection.readMACS("W:\\analyst\\zf\\datasets\\H3K4me3_24h_4match_peaks.txt", 10.0, null, true);
		PeakCollection.readMACS("W:\\analyst\\zf\\datasets\\H3K4me3_72h_4match_peaks.txt", 10.0, null, true);
		PeakCollection.readMACS("W:\\analyst\\zf\\datasets\\H3K4_Adult_peaks.txt", 10.0, null, true);
	}
	
	public void prepareSupplementaryTables() throws IOException {
		this.prepareH3K4me3SuppTable();
	}
	
	public void filterMultiMapping() throws IOException {
		BufferedReader br = OutputUtilities.openInput("\\\\fileserver.example\\seqdata4\\analyst\\zf\\external\\gtophat4_wj\\gtophat4_wj.sorted.sam");
		BufferedWriter bw = OutputUtilities.openOutput("\\\\fileserver.example\\seqdata4\\analyst\\zf\\external\\gtophat4_wj\\gtophat4_wj.sorted.unique.sam");
		String line = br.readLine();
		String[] toks = new String[2];
		
		String prevID = "";
		int streak = 0;
		int multi = 0;
		int count = 0;
		AbstractList<String> lines = new ArrayList();
		while (line != null) {
			Strings.splitIntoBuffer(line, "\t", toks);
			count++;
			// Progress every 100000 lines: lines read so far and multi-mapping reads so far.
			if (count % 100000 == 0) {
				System.out.println(count + "\t" + multi);
			}
			// Only consecutive lines with the same read ID are grouped, so the input must keep
			// each read's lines together. The first line never matches the empty prevID, so
			// nothing is written before it.
			if (toks[0].equals(prevID))
				streak++;
			else {
				// streak counts repeat lines after a read's first, so a read on one or two lines
				// is kept and a read on three or more is counted in multi and dropped.
				if (streak <= 1) {
					for (String mLine: lines) {
						bw.write(mLine + "\n");
						bw.flush();
					}
				} else
					multi++;
				lines.clear();
				streak = 0;
			}
			prevID = toks[0];
			lines.add(line);
			line = br.readLine();
		}
		// the last read's lines are still pending after the loop
		if (streak <= 1) {
			for (String mLine: lines)
				bw.write(mLine + "\n");
		} else
			multi++;
		System.out.println(multi + " multi-mapping reads");
		
		br.close();
		bw.close();
	}
	
	public void analyzeMZDicerEffect() throws IOException {
		throw new Error("Unresolved compilation problem: \n\tSyntax error on token \")\", Statement expected after this token\n");
	}
	
	public static final void main(String args[]) throws IOException {
		AnalyzeChromatinMarks t = new AnalyzeChromatinMarks();
		t.writeRepeatsBinary();
	}
	
	public enum FlankCriterion {
		DISTANCE,
		CLOSEST,
		FLANKING
	};
	
	public enum RelativeOrientation {
		DIVERGENT,
		CONVERGENT,
		TANDEM_UPSTREAM,
		TANDEM_DOWNSTREAM,
		TANDEM
	};
	
	public enum RelativeOrientationExtended {
		DIVERGENT_SAME_PROMOTER,
		DIVERGENT_IMMEDIATE,
		CONVERGENT_IMMEDIATE,
		TANDEM_UPSTREAM_IMMEDIATE,
		TANDEM_DOWNSTREAM_IMMEDIATE,
		DIVERGENT_DISTANT,
		CONVERGENT_DISTANT,
		TANDEM_UPSTREAM_DISTANT,
		TANDEM_DOWNSTREAM_DISTANT,
		TANDEM_IMMEDIATE,
		TANDEM_DISTANT;
	};

	public static class RelativePosition {
		int distGenes;
		long dist;
		RelativeOrientation relOrient;
		
		public RelativePosition(RelativeOrientation relOrient, int distGenes, long dist) {
			this.distGenes = 0;
			this.dist = 0;
			this.relOrient = relOrient;
			this.distGenes = distGenes;
			this.dist = dist;
		}
		
		public long getDistance() {
			return dist;
		}
		
		@Override
		public String toString() {
			return relOrient.toString() + " (" + distGenes + ")";
		}
		
		public RelativeOrientationExtended getExtended() {
			// distGenes == 0 maps to the IMMEDIATE variant and any other count to DISTANT. TANDEM
			// has no case and falls through to null, and DIVERGENT_SAME_PROMOTER is never returned
			// here.
			switch(relOrient) {
			case DIVERGENT:
				if (distGenes == 0)
					return RelativeOrientationExtended.DIVERGENT_IMMEDIATE;
				else
					return RelativeOrientationExtended.DIVERGENT_DISTANT;
			case CONVERGENT:
				if (distGenes == 0)
					return RelativeOrientationExtended.CONVERGENT_IMMEDIATE;
				else
					return RelativeOrientationExtended.CONVERGENT_DISTANT;
			case TANDEM_UPSTREAM:
				if (distGenes == 0)
					return RelativeOrientationExtended.TANDEM_UPSTREAM_IMMEDIATE;
				else
					return RelativeOrientationExtended.TANDEM_UPSTREAM_DISTANT;
			case TANDEM_DOWNSTREAM:
				if (distGenes == 0)
					return RelativeOrientationExtended.TANDEM_DOWNSTREAM_IMMEDIATE;
				else
					return RelativeOrientationExtended.TANDEM_DOWNSTREAM_DISTANT;
			}
			return null;
		}
	}
	
	public enum TranscriptPortion {
		CDS_EXON,
		UTR_EXON,
		UTR3_EXON,
		INTRON,
		WHOLE_TRANCRIPT
	};
	
	public enum ZebrafishAssemply {
		DR6,
		DR7
	}
}
