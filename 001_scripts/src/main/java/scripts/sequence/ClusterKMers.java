/*
 * Clusters the sequences in column 1 of a table by global DNA alignment identity, using CAST with
 * threshold t, then writes each cluster as its own FASTA-style file. Sequences are named by their
 * 0-based row index, which links matrix entries, cluster members and the list of sequences.
 */
package scripts.sequence;

import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.graph.cast.CastClustering;
import edu.mitetix.compbio.sequence.BasicSequence;
import edu.mitetix.compbio.sequence.PairwiseAlignment;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;

import scripts.ScriptBase;

public class ClusterKMers extends ScriptBase
{
	public void operate(String filename, float t) throws IOException
	{
		AbstractList<String> seqs = new ArrayList<String>();
		AbstractList<String> names = new ArrayList<String>();
		int k = 0;
		
		for (String[] row : OutputUtilities.readStringTable(filename, true))
		{
			seqs.add(row[1]);
			// Row index as a string; it is parsed back later to look the sequence up in seqs.
			names.add((k++)+"");
		}
		System.out.println(seqs.size()+" sequences");
		SimilarityMatrix<String> simMat = new SimilarityMatrix<String>(names);
		
		PairwiseAlignment align = 
				new PairwiseAlignment(PairwiseAlignment.SequenceType.DNA, PairwiseAlignment.AlignmentType.GLOBAL);
		
		
		for (int i = 0; i < seqs.size(); i++)
		{
			BasicSequence seq1 = new BasicSequence(i+"",seqs.get(i));
			// Starting at i+1 scores each unordered pair once and skips self-pairs.
			for (int j = i+1; j < seqs.size(); j++)
			{
				BasicSequence seq2 = new BasicSequence(i+"",seqs.get(j));
				int ident = align.computeIdentity(seq1, seq2);
				// Identity is divided by the shorter length, e.g. 18 identical positions between
				// lengths 20 and 25 give 18/20 = 0.9.
				float score = ((float)ident)/Math.min(seq1.sizeSeq(), seq2.sizeSeq());
				simMat.setSimilarity(i, j, score);
			}
		}
		
		System.out.println("Starting CAST...");
		CastClustering cluster = new CastClustering(t);
		AbstractList<Collection<Object>> clusters = cluster.cluster(simMat);
		
		System.out.println("Found "+clusters.size()+" clusters");
		for (int i = 0; i < clusters.size(); i++)
		{
			// Cluster files are numbered from 1, e.g. input.txt.cluster1.txt.
			BufferedWriter bw = OutputUtilities.openOutput(filename+".cluster"+(i+1)+".txt");
			for (Object num : clusters.get(i))
			{
				String sNum = (String)num;
				String sequence = seqs.get(Integer.parseInt(sNum));
				bw.write(">"+sNum+"\n");
				bw.write(sequence+"\n");
			}
			bw.close();
		}
		
	}
	
	public static final void main(String[] args) throws IOException {
		ClusterKMers script = new ClusterKMers();
		script.operate(args[0], Float.parseFloat(args[1]));
	}
}
