/*
 * Locates predicted miRNA target sites inside 3' UTR sequences and records each site's offset in
 * two target databases, one keyed by gene id and one keyed by RefSeq id. The entry point first
 * loads two lookup maps from transcript id to gene and to RefSeq, which writePositions reads, so
 * those maps must be loaded before any search runs. Two prediction files with different column
 * layouts and header formats are processed in turn, and both feed the same pair of databases. The
 * databases are written to binary files only after both passes finish. Each pass prints how many
 * transcripts and predictions were matched or missed.
 */
package scripts.mirna;

import edu.mitetix.compbio.interaction.mirna.MiRNATargetDB;
import edu.mitetix.compbio.sequence.BasicSequence;
import edu.mitetix.compbio.sequence.BasicSequenceContainer;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import scripts.ScriptBase;

/**
 * Annotates RNA22 predictions with their hit positions in the 3' UTR sequences,
 * storing them in MiRNATargetDBs for genes and refseqs.
 */
public class AnnotatePredictedHitPosition extends ScriptBase {
	/**
	 * Transcript-to-gene map; filled by operate and read by writePositions.
	 */
	Map<String,String> convGene = null;
	/**
	 * Transcript-to-RefSeq map; filled by operate and read by writePositions.
	 */
	Map<String,String> convRefseq = null;
	
	public AnnotatePredictedHitPosition() {

	}

	public void operate () throws IOException {
		convGene = TranslationUtilities.loadMapping(getRoot()+"interactions/hsa/miRNA/EnsT2Gene.txt");
		convRefseq = TranslationUtilities.loadMapping(getRoot()+"interactions/hsa/miRNA/RNA22/RNA22_HSA_3UTR_predictions_ens2refseq.txt");
		MiRNATargetDB refseqDB = new MiRNATargetDB("RNA22_full");
		MiRNATargetDB geneDB = new MiRNATargetDB("RNA22_full");
		// Both passes add into the same two databases, so their predictions are combined in the
		// written files.
		operateOLD(refseqDB, geneDB);
		operateNEW(refseqDB, geneDB);
		refseqDB.writeBinary(getRoot()+"interactions/hsa/miRNA/RNA22/RNA22_refseqs_with_positions.bin");
		geneDB.writeBinary(getRoot()+"interactions/hsa/miRNA/RNA22/RNA22_genes_with_positions.bin");
	}

	public void operateOLD(MiRNATargetDB refseqDB, MiRNATargetDB geneDB)
			throws IOException {
		BasicSequenceContainer seqs = new BasicSequenceContainer();
		seqs.readSequences(getRoot()+"interactions/hsa/miRNA/RNA22/3utr.dat.clean",OutputUtilities.CompressionType.UNCOMPRESSED);
		Map<String,String> enst2seq=new HashMap<String,String>();
		for (BasicSequence seq : seqs.getSequences()) {
			String header=seq.getHeader();
			int pos1 = header.indexOf('_');
			int pos2 = header.indexOf('_',pos1+1);
			// The id is taken between the second and the last underscore, e.g. header "a_b_T1_c"
			// gives "T1".
			String enst=header.substring(pos2+1,header.lastIndexOf('_'));
			
			enst2seq.put(enst,seq.getSeq());
		}
		BufferedReader br=OutputUtilities.openInput(getRoot()+"interactions/hsa/miRNA/RNA22/RNA22_HSA_3UTR_predictions.txt.gz",OutputUtilities.CompressionType.GZIP);
		// The first line is read and never parsed, which skips the file's header.
		String line=br.readLine();
		int posFound=0;
		int posMissed=0;
		
		HashSet<String> missedEnsts = new HashSet<String>();
		HashSet<String> foundEnsts = new HashSet<String>();
		while (line!=null) {
			line=br.readLine();
			if (line==null) break;
			String []toks=line.split("\t");
			// Lines that do not start with "ENS" are skipped; the split above has already run on
			// them.
			if (line.length()<4 || !line.substring(0,3).equals("ENS")) continue;
			String enst=toks[0];
			String str=toks[3];
			if (!enst2seq.containsKey(enst)) {
				missedEnsts.add(enst);
				continue;
			}
			// Names are lower-cased before the "_star" replacement, so "HSA-MIR-1_STAR" becomes
			// "hsa-mir-1*".
			String miRNA=toks[1].toLowerCase().replace("_star","*");
			foundEnsts.add(enst);
			int poses=writePositions(refseqDB, geneDB, enst, enst2seq.get(enst), str, miRNA);
			// posFound and posMissed count predictions, split by whether the site text occurs in
			// the UTR at least once.
			if (poses>0) posFound++;
			else posMissed++;
		}
		
		
		System.out.println(missedEnsts.size()+" missed ENSTs");
		System.out.println(foundEnsts.size()+" found ENSTs");
		System.out.println("Found a location for "+posFound+" predictions");
		System.out.println("Missed "+posMissed+" predictions");
		br.close();
	}
	
	public void operateNEW(MiRNATargetDB refseqDB, MiRNATargetDB geneDB)
		throws IOException {
	BasicSequenceContainer seqs = new BasicSequenceContainer();
	seqs.readSequences(getRoot()+"interactions/hsa/miRNA/RNA22/3utr.dat.clean",OutputUtilities.CompressionType.UNCOMPRESSED);
	Map<String,String> enst2seq=new HashMap<String,String>();
	for (BasicSequence seq : seqs.getSequences()) {
		String header=seq.getHeader();
		int pos1 = header.indexOf('_');
		int pos2 = header.lastIndexOf('_');
		// Unlike the older header format, the id here lies between the first and the last
		// underscore, e.g. "a_T1_c" gives "T1".
		String enst=header.substring(pos1+1,pos2);
		
		enst2seq.put(enst,seq.getSeq());
	}
	BufferedReader br=OutputUtilities.openInput(getRoot()+"interactions/hsa/miRNA/RNA22/3UTR_hits.For_Robin.Aug_08_2007.columns.txt.gz",OutputUtilities.CompressionType.GZIP);
	String line=br.readLine();
	int posFound=0;
	
	HashSet<String> missedEnsts = new HashSet<String>();
	HashSet<String> foundEnsts = new HashSet<String>();
	int posMissed=0;
	while (line!=null) {
		line=br.readLine();
		if (line==null) break;
		String []toks=line.split("\t");
		// This file uses column 1 for the transcript, column 4 for the site sequence and column 2
		// for the miRNA name, which is used unchanged.
		String enst=toks[1];
		String str=toks[4];
		if (!enst2seq.containsKey(enst)) {
			System.err.println("Unable to find ENST "+enst);
			missedEnsts.add(enst);
			continue;
		}
		foundEnsts.add(enst);
		String ensSeq=enst2seq.get(enst);
		int res=writePositions(refseqDB, geneDB, enst, ensSeq, str, toks[2]);
		if (res>0) {
			posFound++;
		} else {
			posMissed++;
		}
	}
	
	
	System.out.println(missedEnsts.size()+" missed ENSTs");
	System.out.println(foundEnsts.size()+" found ENSTs");
	System.out.println("Found a location for "+posFound+" genes");
	System.out.println("No match for "+posMissed+" genes");
	br.close();
}

	/**
	 * Adds a prediction for every occurrence of str in ensSeq.
	 * @return the number of occurrences found
	 */
	public int writePositions(MiRNATargetDB refseqDB, MiRNATargetDB geneDB,
			String enst, String ensSeq, String str, String miRNA) throws IOException {
		int pos = ensSeq.indexOf(str);
		if (pos==-1) return 0;
		AbstractList<Integer> poses = new ArrayList<Integer>();
		poses.add(pos);
		while (pos!=-1) {
			// Restarting the search at pos+1 keeps overlapping matches, so "AA" in "AAA" yields
			// offsets 0 and 1.
			pos=ensSeq.indexOf(str,pos+1);
			if (pos==-1) break;
			poses.add(pos);
		}
		String geneid=convGene.get(enst);
		String refseq=convRefseq.get(enst);
		for (Integer onePos : poses) {
			
			// A transcript missing from one map is still recorded in the other database, and the
			// returned count does not depend on either mapping.
			if (geneid!=null) {
				geneDB.addPrediction(miRNA,geneid,onePos,new float[0]);
			}
			if (refseq!=null) refseqDB.addPrediction(miRNA,refseq,onePos,new float[0]);
		}
		return poses.size();
	}

	public static final void main(String[] args) throws IOException {
		AnnotatePredictedHitPosition main = new AnnotatePredictedHitPosition();
		main.operate();
	}
}
