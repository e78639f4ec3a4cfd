/*
 * Loads a 3' UTR FASTA file chosen by taxon id from under root, filters and renames its records,
 * and keeps one sequence per id. The taxon id selects both the file and how ids are cut from
 * headers. For UCSC-format files it also loads an id mapping, which load3UTRs applies only when
 * convertToGene is set.
 */
package edu.mitetix.compbio.sequence;

import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.IOException;
import java.util.Map;

public class UTRDatabase {
	
	/**
	 * Prefix that each data path is appended to directly, so it needs a trailing separator.
	 */
	public String root;
	
	public enum UTRFileFormat {
		BIOMART,
		UCSC
	}
	
	public UTRDatabase(String root) {
		this.root = root;
	}
	
	/**
	 * Loads a BasicSequenceContainer of 3' UTRs for species.
	 * @param species the species
	 * @param minLen the minimal UTR length
	 * @param convertToGene whether to convert transcript ids to gene ids when a mapping is available
	 * @return all 3' UTRs containing at least minLen characters
	 * @throws IOException 
	 */
	public BasicSequenceContainer load3UTRs(Species species, int minLen, boolean convertToGene) throws IOException {
		
		// BIOMART is the default. Only the UCSC cases below change it, and those are also the only
		// cases that set convMap.
		UTRFileFormat fileFormat = UTRFileFormat.BIOMART;			
		BasicSequenceContainer outSeqs = new BasicSequenceContainer();
		BasicSequenceContainer tempSeqs = new BasicSequenceContainer();
		Map<String, String> convMap = null;
		
		// A taxon id with no case here reads nothing, so the method returns an empty container.
		switch (species.getTaxaID()) {
		case 9606:
				tempSeqs.readSequences(root + "expression/multi/human/human.ens56.3utr.fa.txt", OutputUtilities.CompressionType.UNCOMPRESSED);
				break;
		case 8364:
				tempSeqs.readSequences(root + "expression/multi/frog/frog.ucscens.3utr.p2000.fa.txt", OutputUtilities.CompressionType.UNCOMPRESSED);
				fileFormat = UTRFileFormat.UCSC;
				convMap = TranslationUtilities.loadMapping(root + "expression/multi/frog/ensGtp.txt", "\t", 2, 1);
				break;
		case 9031:
				tempSeqs.readSequences(root + "expression/multi/chicken/chicken.ucscens.3utr.p2000.fa.txt", OutputUtilities.CompressionType.UNCOMPRESSED);
				fileFormat = UTRFileFormat.UCSC;
				convMap = TranslationUtilities.loadMapping(root + "expression/multi/chicken/ensGtp.txt", "\t", 2, 1);
				break;
		case 10090:
				tempSeqs.readSequences(root + "expression/multi/mouse/mouse.ucscens.3utr.p2000.fa.txt", OutputUtilities.CompressionType.UNCOMPRESSED);
				break;
		case 99883:
				tempSeqs.readSequences(root + "expression/multi/tetraodon/tetraodon.ucscens.3utr.p2000.fa.txt", OutputUtilities.CompressionType.UNCOMPRESSED);
				fileFormat = UTRFileFormat.UCSC;
				convMap = TranslationUtilities.loadMapping(root + "expression/multi/tetraodon/ensGtp.txt", "\t", 2, 1);
				break;
		}		
		
		for (BasicSequence seq : tempSeqs.getSequences()) {
			String seqStr = seq.getSeq();
			
			// Placeholder texts and sequences shorter than minLen are dropped. A minLen of 0 or
			// less keeps every real sequence.
			if (seqStr.equals("Sequence unavailable") || seqStr.equals("No UTR is annotated for this transcript") || seqStr.length() < minLen) {
				continue;
			}
			// Sequences containing spaces are printed for inspection but are still kept.
			if (seqStr.contains(" ")) {
				System.out.println(seqStr);
			}
			
			String id = null;
			
			switch (fileFormat) {
			case BIOMART:
				// For BIOMART headers, the id is the text before the first '|'.
				id = seq.getHeader().split("\\|")[0];
				break;
			case UCSC:
				// For UCSC headers, the first space-separated token is split on '_' and its last
				// piece is kept, so "a_b_c rest" gives "c".
				String[] toks = seq.getHeader().split(" ")[0].split("_");
				id = toks[toks.length - 1];
				break;
			}
			
			// Records whose id has no mapping are skipped rather than kept under the unconverted
			// id.
			if (convertToGene && convMap != null) {
				id = convMap.get(id);
				if (id == null) {
					continue;
				}
			}
			
			// keep the longest UTR per id
			if (outSeqs.getSequence(id) != null) {
				// The stored sequence is replaced in place when the new one is longer. On equal
				// length, the sequence read first stays.
				BasicSequence oldSeq = outSeqs.getSequence(id).iterator().next();
				String oldStr = oldSeq.getSeq();
				
				if (oldStr.length() < seqStr.length()) {
					oldSeq.setSeq(seqStr);
				}
				continue;
			} 
			
			outSeqs.addSequence(new BasicSequence(id, seqStr));
		}		
		
		System.out.println(outSeqs.size() + " 3' UTRs for " + species);
		return outSeqs;
	}

}
