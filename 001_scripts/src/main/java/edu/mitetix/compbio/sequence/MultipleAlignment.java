/*
 * Holds one reference row (seq) and any number of informant rows keyed by species, all aligned
 * column for column, together with the reference's genomic coordinates and a position per
 * informant in informantPos. Alignments are built by the constructors or by
 * loadTargetScanAlignments, which groups tab-separated rows by id. They can then be cut by column
 * range (slice) or by reference coordinate (sliceByGenomicPosition), column-shuffled, printed, or
 * written as MAF or FASTA. Slicing and MAF output read a position for every informant, while
 * toString prints only informants that have one. compareTo orders alignments by chromosome, then
 * start, then length.
 */
package edu.mitetix.compbio.sequence;

import edu.mitetix.compbio.util.Strings;
import edu.mitetix.compbio.geneorder.GenePositionInfo;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import scripts.mirna.cons.AnalyzeTissueConservation;

public class MultipleAlignment implements Comparable {
	
	public float getScore() {
		return score;
	}
	public void setScore(float score) {
		this.score = score;
	}
	/**
	 * NaN until setScore is called.
	 */
	float score = Float.NaN;
	public String getChr() {
		return chr;
	}
	public void setChr(String chr) {
		this.chr = chr;
	}
	public void setProp(String prop, String value) {
		props.put(prop, value);
	}
	public String getProp(String prop) {
		return props.get(prop);
	}
	public long getStart() {
		return start;
	}
	public void setStart(long start) {
		this.start = start;
	}
	public long getLength() {
		return length;
	}
	public void setLength(long length) {
		this.length = length;
	}
	public long getSrcSize() {
		return srcSize;
	}
	public void setSrcSize(long srcSize) {
		this.srcSize = srcSize;
	}
	public char getStrand() {
		return strand;
	}
	public void setStrand(char strand) {
		this.strand = strand;
	}
	
	/**
	 * @param name
	 */
	public MultipleAlignment(String name) {
		super();
		this.name = name;
	}
	/**
	 * @param name
	 * @param seq
	 * @param informants
	 */
	public MultipleAlignment(String name, String seq,
			Map<String, String> informants) {
		super();
		this.name = name;
		this.seq = seq;
		this.informants = informants;
	}
	String name = null;
	String seq = null;
	/**
	 * Each informant row is indexed with the same column offsets as seq, so rows are expected to
	 * match seq in length.
	 */
	Map<String,String> informants = new HashMap<String,String>();
	Map<String,GenePositionInfo> informantPos = new HashMap<String,GenePositionInfo>();
	
	Map<String,String> props = new HashMap<String,String>();
	
	String chr = "";
	/**
	 * start, length and srcSize stay -1 and strand stays '?' until set; sliceByGenomicPosition
	 * relies on start and length being real.
	 */
	long start = -1;
	long length = -1;
	long srcSize = -1;
	char strand = '?';
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getSeq() {
		return seq;
	}
	public void setSeq(String seq) {
		this.seq = seq;
	}
	public Map<String, String> getInformants() {
		return informants;
	}
	public Set<String> getInformantSpecies() {
		return informants.keySet();
	}
	
	public void setInformants(Map<String, String> informants) {
		this.informants = informants;
	}
	/**
	 * A put replaces any earlier row and position for the species; setInformant does exactly the
	 * same.
	 */
	public void addInformant(String species, String seq, GenePositionInfo pos) {
		informants.put(species, seq);
		informantPos.put(species, pos);
	}
	public void setInformant(String species, String seq, GenePositionInfo pos) {
		informants.put(species, seq);
		informantPos.put(species, pos);
	}

	/**
	 * Keeps columns [start, end) of every row and shrinks each informant's coordinates by the
	 * residues, not gaps, that were cut off each side. Example: row "AC-GT" with start=2, end=4
	 * keeps "-G"; 2 residues go before and 1 after, so a '+' position 100..104 becomes 102..103.
	 */
	public MultipleAlignment slice(int start, int end) {
		MultipleAlignment slice = new MultipleAlignment(name);
		slice.setSeq(seq.substring(start, end));
		for (String spec : informants.keySet()) {
			GenePositionInfo pos = informantPos.get(spec);
			String info = informants.get(spec);
			int infoHeadShift = info.substring(0, start).replace("-","").length();
			int infoRearShift = info.substring(end).replace("-","").length();
			// On the minus strand the row runs from the end coordinate down, so residues cut at
			// the head lower the end and residues cut at the rear raise the start.
			if (pos.getOrientation() == '+')
				slice.addInformant(spec, info.substring(start, end), new GenePositionInfo(pos.getChromosome(),pos.getStart()+infoHeadShift,pos.getEnd()-infoRearShift,pos.getOrientation()));
			else
				slice.addInformant(spec, info.substring(start, end), new GenePositionInfo(pos.getChromosome(),pos.getStart()+infoRearShift,pos.getEnd()-infoHeadShift,pos.getOrientation()));
		}
		return slice;
	}
	
	/**
	 * Tries to return only the blocks that are within a particular genomic block.
	 * @param start
	 * @param end
	 * @return
	 */
	protected MultipleAlignment sliceByGenomicPosition(long start, long end) {
		MultipleAlignment outBlock = new MultipleAlignment(name);
		outBlock.setChr(chr);
		outBlock.setStart(Math.max(start, this.start));
		// Provisional; the overlap length set further down replaces it.
		outBlock.setLength(end-start); 
		outBlock.setStrand(strand);
		
		String blockSeq = seq;

		//Skip alignment columns until the needed number of non-gap reference bases is passed
		int headShift = 0;
		// Walks columns until (start - this.start) non-gap reference residues are passed, skipping
		// gap columns along the way. Example: seq "A-CGT", this.start=10, start=12: 'A' leaves 1,
		// '-' is skipped, 'C' leaves 0, so headShift=3 and the block begins at 'G'.
		if ( start > this.start ) {
			long neededShift = (start - this.start);
			while ( neededShift > 0 ) {
				if ( seq.charAt(headShift) != '-' )
					neededShift--;
				headShift++;
			}
		}
		int endShift = seq.length();
		long blockEnd = this.start + length;
		// Same walk from the right; the block covers this.start up to this.start+length,
		// exclusive.
		if ( end < blockEnd ) {
			long neededShift = (blockEnd - end);
			while ( neededShift > 0 ) {
				if ( seq.charAt(endShift-1) != '-' )
					neededShift--;
				endShift--;
			}
		}
		blockSeq = blockSeq.substring(headShift,endShift);
		
		outBlock.setSeq(blockSeq);		
		// Length of the overlap between block and window. Example: block 10..15 and window 12..20
		// give 15-12=3.
		outBlock.setLength(Math.min(this.start+length, end) - Math.max(this.start, start));
		
		
		for ( String species : informants.keySet() ) {
			String info = getInformant(species);
			int infoHeadShift = 0;
			int infoRearShift = 0;
			// Counts the residues this informant loses in the trimmed columns, so its coordinates
			// move by residues and not by columns.
			for ( int k = 0; k < headShift; k++ )
				if ( info.charAt(k) != '-' )
					infoHeadShift++;
			
			for ( int k = 0; k < seq.length()-endShift; k++ )
				if ( info.charAt(info.length()-1-k) != '-' )
					infoRearShift++;
			
			GenePositionInfo pos = informantPos.get(species);
			int originalLength = info.length();
			info = info.substring(headShift,endShift);
			if (pos.getOrientation() == '+')
				outBlock.addInformant(species, info, new GenePositionInfo(pos.getChromosome(),pos.getStart()+infoHeadShift,pos.getEnd()-infoRearShift,pos.getOrientation()));
			else
				outBlock.addInformant(species, info, new GenePositionInfo(pos.getChromosome(),pos.getStart()+infoRearShift,pos.getEnd()-infoHeadShift,pos.getOrientation()));
		}
		
		return outBlock;
	}
	
	/**
	 * Loads alignment data from TargetScan's UTR alignment data files
	 * @param filename
	 * @param compType
	 * @param mainSpec species id of the organism from which the 3'UTR sequence has been taken
	 * @param fullFormat whether the full format (extra header line, id in the second column) is read
	 * @param usedSpecies informant species to keep, or null for all
	 * @return
	 * @throws IOException
	 */
	public static Map<String,MultipleAlignment> loadTargetScanAlignments(String filename, OutputUtilities.CompressionType compType,String mainSpec,boolean fullFormat,Set<String> usedSpecies) throws IOException {
		System.out.println("Loading alignments from.. "+filename);
		
		MultipleAlignment thisAlign = null;
		String id,spec,seq;
		
		Map<String,MultipleAlignment> out = new HashMap<String,MultipleAlignment>();

		// Rows that share an id must be consecutive; each new id stores the previous group. A
		// recurring id later in the file starts a new alignment that replaces the earlier one in
		// the map.
		BufferedReader br = OutputUtilities.openInput(filename, compType);
		try {
		String line = br.readLine();
		// Full format has an extra header line, which is skipped here.
		if (fullFormat)
			line = br.readLine();
		
		// Sized from the first line's fields, this array is handed to splitIntoBuffer for every
		// line.
		String[] toks = line.split("\t");
		while (line != null) {
			Strings.splitIntoBuffer(line, "\t", toks);
			// Full format reads id, species and sequence from columns 1, 3 and 4; the short format
			// uses columns 0, 1 and 2.
			id = (fullFormat? toks[1]:toks[0]);
			
			//Create a new MSA
			if (thisAlign == null || !thisAlign.getName().equals(id)) {
				if (thisAlign != null)
					out.put(thisAlign.getName(), thisAlign);
				thisAlign = new MultipleAlignment(id);
			}
			
			spec = (fullFormat ? toks[3]:toks[1]);
			seq = (fullFormat ? toks[4]:toks[2]);
			
			// The mainSpec row becomes the reference; other rows become informants with a null
			// position, and only if usedSpecies is null or contains them.
			if (spec.equals(mainSpec))
				thisAlign.setSeq(seq);

			else if (usedSpecies == null || usedSpecies.contains(spec))
				thisAlign.addInformant(spec, seq,null);
			
			line = br.readLine();
		}
		//Add last one
		out.put(thisAlign.getName(), thisAlign);
		} finally {
			br.close();
		}

		return out;
	}
	
	/**
	 * Whether all used species share the reference character at the given position
	 * @param pos
	 * @return
	 */
	public boolean isConserved(int pos,Collection<String> usedSpecies) {
		// A gap or 'N' in the reference is never conserved; otherwise every listed species must
		// carry the exact same character, case included.
		char c = seq.charAt(pos);
		if (c == '-' || c=='N')
			return false;
		for (String species : usedSpecies)
			if (informants.get(species).charAt(pos)!=c)
				return false;
		return true;
	}
	
	public String getInformant(String species) {
		return informants.get(species);
	}
	public String toString() {
		// The label column is as wide as the longest species name and at least 10; longer
		// reference names are cut to that width.
		int maxSpecLength = 10;
		for (String species : informants.keySet())
			if (species.length() > maxSpecLength)
				maxSpecLength = species.length();
		
		StringBuffer sb = new StringBuffer();
		sb.append(name.length() > maxSpecLength ? name.substring(0,maxSpecLength) : name); 
		//the ugliness is to account for very long names
		for (int i=name.length();i<10;i++)
			sb.append(' ');
		// Example: longest species 12 characters, name "ref": the first loop adds 7 spaces and
		// this one 2, giving a 12-wide label.
		for (int i=Math.max(10,name.length());i<maxSpecLength;i++)
			sb.append(' ');
		
		sb.append(seq);sb.append('\n');
		for (String species : informants.keySet()) {
			// Informant labels are species plus orientation, padded from species.length()+1 so
			// they end at the same width as the reference label.
			if (informantPos.containsKey(species) && informantPos.get(species)!=null) {
				sb.append(species); 
				
				sb.append(informantPos.get(species).getOrientation());
				for (int i=species.length()+1;i<maxSpecLength;i++)
					sb.append(' ');
				
				sb.append(informants.get(species));sb.append('\n');
			}
		}
		return sb.toString();
	}
	
	/**
	 * @param args
	 * @throws IOException 
	 */
	public static final void main(String[] args) throws IOException {
		loadTargetScanAlignments("gagadata/interactions/hsa/miRNA/TargetScan5/UTR_Sequences.txt.gz",OutputUtilities.CompressionType.GZIP,"9606",true,null);
	}
	
	public GenePositionInfo getInformantPos(String spec) {
		return informantPos.get(spec);
	}
	
	/**
	 * Returns the same alignment, but with all the columns randomised.
	 * @return
	 */
	public MultipleAlignment getShuffled() {
		// One permutation is applied to every row, so each column moves intact; informant
		// positions are copied unchanged.
		AbstractList<Integer> lInds = new ArrayList<Integer>();
		for (int i=0;i<seq.length();i++)
			lInds.add(i);
		Collections.shuffle(lInds);
		
		MultipleAlignment out = new MultipleAlignment(name+" shuffled");
		
		//Base sequence
		StringBuffer sb = new StringBuffer();
		for (int i=0;i<seq.length();i++)
			sb.append(seq.charAt(lInds.get(i)));
		out.seq = sb.toString();
		
		for (String species : informants.keySet()) {
			String info = informants.get(species);
			StringBuffer isb = new StringBuffer();
			for (int i=0;i<info.length();i++)
				isb.append(info.charAt(lInds.get(i)));
			out.informants.put(species, isb.toString());
			out.informantPos.put(species, informantPos.get(species));
		}
		
		return out;
	}
	/**
	 * Writes this particular alignment in MAF format
	 * @param bw
	 * @throws IOException 
	 */
	public void writeEvoFoldMAF(BufferedWriter bw,String refGenome,Set<String> allSpecs,boolean writeChr) throws IOException {
		
		//write "ENTRY=.." line
		bw.write("a ENTRY="+chr+":"+start+"-"+srcSize+"\n");
		
		//write "s ..." reference line
		bw.write("s "+refGenome +(writeChr ? "."+chr:"")+" "+start+" "+seq.replace("-","").length()+" "+strand+" "+srcSize+" "+seq.toUpperCase()+"\n");
		
		//write informants
		for (String info : informants.keySet()) {
			// Informant lines reuse the reference strand and srcSize; only start and ungapped size
			// come from the informant.
			GenePositionInfo pos = informantPos.get(info);
			String infoStr = informants.get(info);
			bw.write("s "+info+(writeChr ? "."+pos.getChromosome():"")+" "+pos.getStart()+" "+infoStr.replace("-","").length()+" "+strand+" "+srcSize+" "+infoStr.toUpperCase()+"\n");
		}
		
		// write filled in stuff for non-informants
		for (String noninfo : CollectionUtil.getSubtraction(allSpecs, informants.keySet()) ) {
			// Species in allSpecs without a row get a placeholder line with start 0, srcSize 0 and
			// one dot per alignment column.
			bw.write("s "+noninfo+" "+0+" "+seq.replace("-","").length()+" "+strand+" "+0+" ");
			for (int i=0;i<seq.length();i++)
				bw.write(".");
			bw.write("\n");
		}
	}
	
	/**
	 * Writes this particular alignment in FASTA format
	 * @param filename
	 * @param reverseStrand whether to write the reverse complement
	 * @throws IOException 
	 */
	public void writeFASTA(String filename,boolean reverseStrand) throws IOException {
		
		// The reference is written under the header "Reference" and each informant under its
		// species; reverseStrand reverse-complements every row.
		BufferedWriter bw = OutputUtilities.openOutput(filename);
		
		bw.write(">Reference"+"\n");
		if (reverseStrand) {
			bw.write(AnalyzeTissueConservation.getDNAReverseComplement(seq)+"\n");
		}
		else
			bw.write((seq)+"\n");

		//write informants
		for (String info : informants.keySet()) {
			bw.write(">"+info+"\n");
			if (reverseStrand) {
				bw.write(AnalyzeTissueConservation.getDNAReverseComplement(informants.get(info))+"\n");
			}
			else 
				bw.write(informants.get(info)+"\n");
		}		
		bw.close();
	}

	
	public int compareTo(Object o) {
		MultipleAlignment other = (MultipleAlignment) o;
		// Name and score are not compared, so two alignments at the same chr, start and length
		// compare as 0.
		int compChr = chr.compareTo(other.chr);
		if (compChr!= 0) return compChr;
		if (start < other.start)
			return -1;
		if (start > other.start)
			return 1;
		if (length < other.length)
			return -1;
		if (length > other.length)
			return 1;
		return 0;
	}
}
