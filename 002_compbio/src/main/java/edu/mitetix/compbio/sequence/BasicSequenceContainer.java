package edu.mitetix.compbio.sequence;

import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * A basic sequence container. Contains maps from sequence id's to sequences.
 */
public class BasicSequenceContainer {

	/**
	 * List of sequences 
	 */
	protected AbstractList<BasicSequence> _seqs = new ArrayList<BasicSequence>();

	/** A map from sequence IDs to Sets of sequences */
	protected HashMap<String, Set<BasicSequence>> _name2seq = new HashMap<String, Set<BasicSequence>>();

	/**
	 * @return a list of all sequences
	 */
	public AbstractList<BasicSequence> getSequences() {
		return _seqs;
	}

	/**
	 * Adds a sequence to the collection. 
	 *
	 * @param seq the sequence to add
	 */
	public void addSequence(BasicSequence seq) {
		_seqs.add(seq);
		// The map is keyed by the full header, so several sequences with the same header share one
		// set.
		CollectionUtil.addToMultiMap(seq.getHeader(), seq, _name2seq);
	}
	
	/**
	 * Removes all sequences which do not match the passed IDs.  
	 *
	 * @param headers  all IDs to serve as filter
	 */
	public void retainSequences(Collection<String> headers) {
		Iterator<BasicSequence> i = _seqs.iterator();
		while (i.hasNext()) {
			BasicSequence seq = i.next();
			if (!headers.contains(seq.getHeader())) {
				// This drops the whole set for the header. Any other sequence with the same header
				// fails the same test, so it is removed too.
				_name2seq.remove(seq.getHeader());
				i.remove();
			}
		}
	}

	/**
	 * Updates the id to sequence map.
	 */
	protected void updateName2Seq() {
		_name2seq.clear();
		for (BasicSequence seq : _seqs) {
			CollectionUtil.addToMultiMap(seq.getHeader(), seq, _name2seq);
		}
	}

	/**
	 * Retrieves a sequence based on its identifier. 
	 *
	 * @param header the identifier
	 * @return the sequence
	 */
	public Set<BasicSequence> getSequence(String header) {
		// Returns null for a header that was never added.
		return _name2seq.get(header);
	}

	/**
	 * @return a list of all IDs of all sequences
	 */
	public Set<String> getAllHeaders() {
		// This is the map's live key set, so removing from it changes the container.
		return _name2seq.keySet();
	}

	/**
	 * Reads a sequence container from a FastA file.
	 *
	 * @param filename the file to read from
	 * @param comp   the compression method
	 */
	public void readSequences(String filename, OutputUtilities.CompressionType comp) throws IOException {
		new FastaParser();

		// New sequences are appended to any already held. The map is then rebuilt from the full
		// list.
		try (BufferedReader br = OutputUtilities.openInput(filename, comp)) {
			_seqs.addAll(Arrays.asList(FastaParser.parseSequences(br)));
		}

		// fill-up the name->sequence map
		updateName2Seq();

	}

	/**
	 * Creates a sequence container from a FastA file.
	 *
	 * @param filename the file to read from
	 * @param comp   the compression method
	 * @return the container holding all sequences of the file
	 */
	public static BasicSequenceContainer fromFASTA(String filename, OutputUtilities.CompressionType comp) throws IOException {
		BasicSequenceContainer seqs = new BasicSequenceContainer();
		seqs.readSequences(filename, comp);
		return seqs;
	}

	/**
	 * Writes all sequences to an uncompressed FastA file.
	 *
	 * @param filename the file to write to
	 */
	public void writeSequences(String filename) throws IOException {
		writeSequences(filename, OutputUtilities.CompressionType.UNCOMPRESSED);
	}

	/**
	 * Writes all sequences to a FastA file, in list order: a '>' line with the full header, then
	 * the sequence on one line.
	 *
	 * @param filename the file to write to
	 * @param comp   the compression method
	 */
	public void writeSequences(String filename, OutputUtilities.CompressionType comp) throws IOException {
		BufferedWriter bw = OutputUtilities.openOutput(filename, comp);
		try {
			for (BasicSequence seq : _seqs) {
				bw.write(">" + seq.getHeader() + "\n");
				bw.write(seq.getSeq() + "\n");
			}
		} finally {
			bw.close();
		}
	}

	/**
	 * @return the size (number of sequences) 
	 */
	public int size() {
		return _seqs.size();
	}
	
	/**
	* breaks the sequences of this container into subsets
	* by binning the sequences based on their sequence lengths
	* @param numberOfBins  number of bins
	* @return the bins as an array of sets of sequence headers
	*/
	public Set<String> [] binSequencesByLength(int numberOfBins) 
	{
	   //for sorting convenience we use an array of ints instead of a HashMap etc...
	   int [] lengths = new int[_seqs.size()];
	   int count = 0;
	   for (BasicSequence seq : _seqs) {
	      lengths[count] = seq.sizeSeq();
	      count++;
	   }
	   Set<String>[] out = new Set [numberOfBins];
	   for (int k = 0; k < out.length;k++)
	       out[k] = new HashSet<String>();
	   int [] ranks = VecCalc.sortWithRanks(lengths);
	   // numberOfBins must be positive. The +1 keeps every bin index below numberOfBins. For
	   // example, 10 sequences in 3 bins gives binSize 4, so the bins hold 4, 4 and 2 headers.
	   int binSize = _seqs.size() / numberOfBins + 1;
	   for (int k = 0; k < ranks.length;k++)
	   {
	   	 // ranks[k] is used as an index into _seqs.
	   	 BasicSequence seq = _seqs.get( ranks[k] ); 
	     int bin = k / binSize;
	     out[bin].add(seq.getHeader());
	   }
	   return out;
	}
}
