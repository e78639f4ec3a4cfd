/*
 * Keeps a set of located genes or transcripts in three indexes that must stay in step:
 * per-chromosome sorted sets, an identifier map and a name map of sorted sets. Static loaders each
 * parse one tab-delimited layout into coordinates, CDS bounds and exon lists, and pass them to
 * addGene, the one place where all three indexes are filled. Filter methods walk the chromosome
 * sets with an iterator and, for each dropped gene, also clear it from the other indexes so
 * lookups stay consistent. Writers emit tab, GTF, genePred, refFlat or a binary form, and
 * readBinary must consume fields in exactly the order writeBinary produces them.
 */
package edu.mitetix.compbio.rnaseq;

import edu.mitetix.compbio.geneorder.GenePositionInfo;
import edu.mitetix.compbio.math.ListCalc;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.OutputUtilities.CompressionType;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

public class LocatedGeneDb {
	/**
	 * Passed unchanged to every derived db, and writeBinary reads its taxon id, so it must be
	 * non-null before a binary write.
	 */
	Species species=null;
	
	/**
	 * A TreeMap, so chromosomes iterate in sorted name order; each TreeSet keeps only one of any
	 * genes whose compareTo returns 0.
	 */
	Map<String,SortedSet<LocatedGene>> genes=new TreeMap<String,SortedSet<LocatedGene>>();
	/**
	 * Holds one gene per identifier: adding a second gene with the same identifier replaces the
	 * entry here while both stay in the chromosome set, which is why several loaders rename
	 * duplicate ids before adding.
	 */
	Map<String,LocatedGene> genesByID=new HashMap<String,LocatedGene>();
	/**
	 * Name to genes sharing that name; sets are created on first use and most removers delete a
	 * set once it becomes empty.
	 */
	Map<String,SortedSet<LocatedGene>> genesByName=new HashMap<String,SortedSet<LocatedGene>>();
	
	public LocatedGeneDb(Species species) {
		this.species=species;
	}
	
	public Species getSpecies() {
		return species;
	}
	
	public void setSpecies(Species species) {
		this.species=species;
	}
	
	/**
	 * Overwrites the description of every gene reachable through the chromosome sets with the same
	 * string.
	 */
	public void setAllDescriptions(String desc) {
		for (String chr : genes.keySet()) {
			for (LocatedGene g : genes.get(chr)) {
				g.setDescription(desc);
			}
		}
	}
	
	/**
	 * Collapses each gene to a single exon spanning start to end; it walks the identifier index,
	 * so a gene whose identifier was taken over by a later gene is left untouched.
	 */
	public void exonify() {
		for (LocatedGene g : genesByID.values()) {
			g.getExons().clear();
			g.getExons().add(new long[]{g.getStart(),g.getEnd()});
		}
	}
	
	/**
	 * Counts genes with exactly one exon; a gene with an empty exon list is counted neither here
	 * nor by sizeMultiExon.
	 */
	public int sizeSingleExon() {
		int total=0;
		for (String chr : genes.keySet()) {
			for (LocatedGene g : genes.get(chr)) {
            	if (g.getExons().size()==1) total++;
            }
		}
		return total;
	}
	
	public int sizeMultiExon() {
		int total=0;
		for (String chr : genes.keySet()) {
			for (LocatedGene g : genes.get(chr)) {
            	if (g.getExons().size()>1) total++;
            }
		}
		return total;
	}
	
	/**
	 * The new db has its own indexes but shares the LocatedGene objects, so changing a gene
	 * through one db shows in the other.
	 */
	public LocatedGeneDb getShallowCopy() {
		LocatedGeneDb outDB=new LocatedGeneDb(species);
		for (String chr : genes.keySet()) {
			for (LocatedGene g : genes.get(chr)) {
				outDB.addGene(g);
			}
		}
		return outDB;
	}
	
	/**
	 * Unlike getShallowCopy, each gene is rebuilt with fresh two-element exon arrays and a new
	 * property map, so edits to exons or props do not reach the source db.
	 */
	public LocatedGeneDb getDeepCopy() {
		LocatedGeneDb outDB=new LocatedGeneDb(species);
		for (String chr : genes.keySet()) {
			for (LocatedGene g : genes.get(chr)) {
				AbstractList<long[]> newExons=new ArrayList<long[]>();
				for (long[] exon : g.getExons()) {
					newExons.add(new long[]{exon[0],exon[1]});
				}
				outDB.addGene(g.getChrName(),g.getIdentifier(),g.getStart(),g.getEnd(),g.getOrientation(),g.getName(),g.getDescription(),g.getCdsStart(),g.getCdsEnd(),newExons,new HashMap(g.getProps()));
			}
		}
		return outDB;
	}

	/**
	 * Creates a new gene db by copying just the coding part (between cds start and cds end)
	 * @return
	 */
	
	public LocatedGeneDb extractCDSExonsOnly() {
		LocatedGeneDb outDB=new LocatedGeneDb(species);
		for (String chr : genes.keySet()) {
			for (LocatedGene g : genes.get(chr)) {
				// cdsStart equal to cdsEnd marks a non-coding gene (loaders use -1 for both), and
				// such genes are left out.
				if (g.getCdsEnd()==g.getCdsStart()) continue;
				// The new gene spans only the CDS, its exons are clipped to that range by
				// getExons, and its property map is passed on as is rather than wrapped in a new
				// map as getDeepCopy does.
				outDB.addGene(g.getChrName(),g.getIdentifier(),g.getCdsStart(),
						g.getCdsEnd(),g.getOrientation(),g.getName(),
						g.getDescription(),g.getCdsStart(),g.getCdsEnd(),
						g.getExons(g.getCdsStart(), g.getCdsEnd()),g.getProps());
			}
		}
		return outDB;
	}
	
	/**
	 * Repeats addGene's index updates inline for each gene of the other db; the gene objects are
	 * shared, and a repeated identifier makes the incoming gene take over the identifier entry.
	 */
	public void join(LocatedGeneDb otherDB) {
		for (String chr : otherDB.genes.keySet()) {
			if (!genes.containsKey(chr)) genes.put(chr,new TreeSet<LocatedGene>());
			for (LocatedGene g : otherDB.genes.get(chr)) {
				genes.get(chr).add(g);
				genesByID.put(g.getIdentifier(),g);
				if (!genesByName.containsKey(g.getName())) genesByName.put(g.getName(),new TreeSet<LocatedGene>());
				genesByName.get(g.getName()).add(g);
			}
		}
	}
	
	public void join(LocatedGeneDb otherDB, String prop) {
		for (String chr : otherDB.genes.keySet()) {
			if (!genes.containsKey(chr)) genes.put(chr,new TreeSet<LocatedGene>());
			for (LocatedGene g : otherDB.genes.get(chr)) {
				// The flag is set on the gene object itself, which is shared, so the other db sees
				// the property too.
				g.setProp(prop,"TRUE");
				genes.get(chr).add(g);
				genesByID.put(g.getIdentifier(),g);
				if (!genesByName.containsKey(g.getName())) genesByName.put(g.getName(),new TreeSet<LocatedGene>());
				genesByName.get(g.getName()).add(g);
			}
		}
	}
	
	/**
	 * The 3' side lies past cdsEnd on the plus strand and before cdsStart on the minus strand; for
	 * example a '+' gene 100..500 with CDS 150..400 is counted because 500 > 400, and non-coding
	 * genes (equal CDS bounds) never are.
	 */
	public int sizeWith3UTR() {
		int out=0;
		for (String chr : genes.keySet()) {
			for (LocatedGene g : genes.get(chr)) {
				if (g.getOrientation()=='+'&&g.getEnd()>g.getCdsEnd()&&g.getCdsEnd( )!=g.getCdsStart()) out++;
				if (g.getOrientation()=='-'&&g.getStart()<g.getCdsStart()&&g.getCdsEnd()!=g.getCdsStart()) out++;
			}
		}
		return out;
	}
	
	/**
	 * A gene counts as coding when its CDS bounds differ, the same test used by
	 * extractCDSExonsOnly and writeGTF.
	 */
	public int sizeCoding() {
		int out=0;
		for (String chr : genes.keySet()) {
			for (LocatedGene g : genes.get(chr)) {
				if (g.getCdsEnd()!=g.getCdsStart()) out++;
			}
		}
		return out;
	}
	
	public static LocatedGeneDb generateFromEnsembl(Species species, String filename) throws IOException {
		// Defaults: no biotype filter, biotype from column 13, uncompressed input.
		return generateFromEnsembl(species, filename,null,false,null,CompressionType.UNCOMPRESSED);
	}
	
	public static LocatedGeneDb generateFromEnsembl(Species species, String filename, CompressionType compType) throws IOException {
		return generateFromEnsembl(species, filename,null,false,null,compType);
	}
	
	public static LocatedGeneDb generateFromEnsembl(Species species, String filename, Set<String> biotypes, boolean reverseBioType, Map<String,String> enst2biotype, CompressionType compType) throws IOException {
		// Defaults to prefixing "chr" onto chromosome names that no other rule renames.
		return generateFromEnsembl(species, filename,biotypes, reverseBioType,enst2biotype, compType,true);
	}
	
	public static LocatedGeneDb generateFromEnsembl(Species species, String filename, Set<String> biotypes, boolean reverseBioType, Map<String,String> enst2biotype, CompressionType compType, boolean addChr) throws IOException {
		return generateFromEnsembl(species, filename,biotypes, reverseBioType,enst2biotype, compType,addChr,null);
		
	}
	
	/**
	 * Reads a table with one row per exon and at least 17 tab fields, merging rows that share the
	 * identifier in column 1 into one gene, then sorts each gene's exons. Column 13 supplies the
	 * biotype unless enst2biotype is given, in which case the map's entry for the identifier
	 * decides whether CDS columns are read. biotypes keeps only listed biotypes, or drops them
	 * when reverseBioType is set.
	 */
	public static LocatedGeneDb generateFromEnsembl(Species species, String filename, Set<String> biotypes, boolean reverseBioType, Map<String,String> enst2biotype, CompressionType compType, boolean addChr, Map<String,String> chromTrans) throws IOException {
		System.out.print("Reading "+filename+"...");
		
		LocatedGeneDb db=new LocatedGeneDb(species);
		
		BufferedReader br=OutputUtilities.openInput(filename, compType);
		
		// The first line is a header and is read only to skip it.
		String line=br.readLine();
		
		line.split("\t");
		while (line!=null) {
			line=br.readLine();
			if (line==null) break;
			if (line.charAt(0)=='#') continue;
			String[] toks=line.split("\t");
			
			// Short rows stop the load with an exception after echoing the offending line to
			// stderr.
			if (toks.length < 17) {
				System.err.println(line);
				throw new IllegalStateException("Line does not contain enough tokens");
			}
			
			String id=toks[1];

			// Turns the 1-based inclusive start into a 0-based half-open one by subtracting one
			// and leaving the end as is; for example 1..100 becomes 0..100.
			long start=Long.parseLong(toks[5])-1;
			long end=Long.parseLong(toks[6]);
			
			// Starting the CDS at the whole transcript means a row without CDS columns leaves
			// these equal to start and end, which the merge step below reads as "no CDS on this
			// row".
			long cdsStart=start;
			long cdsEnd=end;
			
			char orient=toks[7].equals("1") ? '+' : '-';
			
			// CDS columns are read only for protein_coding rows; columns holding "" or "0" are
			// treated as absent.
			if (enst2biotype!=null&&enst2biotype.get(id).equals("protein_coding")
					|| enst2biotype==null&&toks[13].equals("protein_coding")) {
				// On '+' column 10 is taken as the CDS start as is and column 11 minus one as the
				// CDS end; on '-' column 9 minus one gives the end and column 12 the start.
				if (orient=='+') {
					if (!toks[10].equals("")&&!toks[10].equals("0")) 
						cdsStart=Long.parseLong(toks[10]);
					if (!toks[11].equals("")&&!toks[11].equals("0")) 
						cdsEnd=Long.parseLong(toks[11])-1;
				} else {
					if (!toks[9].equals("")&&!toks[9].equals("0")) 
						cdsEnd=Long.parseLong(toks[9])-1;
					if (!toks[12].equals("")&&!toks[12].equals("0")) 
						cdsStart=Long.parseLong(toks[12]);
				}
			} else {
			    // Non-coding transcripts get -1 for both bounds, which the counting and filtering
			    // methods read as non-coding.
			    cdsEnd=-1;
			    cdsStart=-1;
			}
			
			// Filter by bio type
			if (biotypes!=null&&!reverseBioType&&!biotypes.contains(toks[13])
					||biotypes!=null&&reverseBioType&&biotypes.contains(toks[13])) continue;
			
			// Only the first row for an identifier creates the gene and sets its name, description
			// and chromosome; later rows just add an exon and narrow the CDS.
			if (!db.getIdentifiers().contains(id)) {
				String name=toks[8];
				String desc=toks[0]+";"+toks[13];
				
				// A description in column 17 replaces the default of column 0 joined to the
				// biotype.
				if (toks.length>17) {
					desc=toks[17];
				}
				
				AbstractList<long[]> exons=new ArrayList<long[]>();
				// Exon bounds come from columns 15 and 16, shifted to 0-based like the gene start.
				exons.add(new long[]{Long.parseLong(toks[15])-1,Long.parseLong(toks[16])});
				
				
				// Chromosome naming order: the chromTrans entry wins, then X and Y get "chr", MT
				// becomes "chrM", and other names get "chr" only when addChr is set; for example
				// "1" becomes "chr1" with addChr and stays "1" without it.
				String chr=toks[2];
				if (chromTrans!=null && chromTrans.containsKey(chr))
				    chr = chromTrans.get(chr);
				else if (chr.equals("X")||chr.equals("Y"))
					chr="chr"+chr;
				else if (chr.equals("MT"))
				    chr="chrM";
				else if (addChr)
					chr="chr"+chr;
				
				db.addGene(chr,id,start,end,orient,name,desc,cdsStart,cdsEnd,exons,new HashMap<String,String>());
			} else {
				// A row's CDS start is used only if it differs from the row start and lies further
				// right, and its end only if it differs from the row end and lies further left;
				// for example a gene with CDS start 0 takes 120 from a later row, and a row giving
				// 90 after that is ignored.
				LocatedGene g=db.getGeneByID(id);
				g.getExons().add(new long[]{Long.parseLong(toks[15])-1,Long.parseLong(toks[16])});
				if (cdsStart!=start&&cdsStart>g.getCdsStart()) g.setCdsStart(cdsStart);
				if (cdsEnd!=end&&cdsEnd<g.getCdsEnd()) g.setCdsEnd(cdsEnd);
			}
		}
		br.close();
		
		// Rows can list exons in any order, so once all rows are in, each gene's exons are copied
		// into a new list in the order given by VecCalc.sortWithRanks over their start
		// coordinates.
		for (String chr : db.getChrNames()) {
			for (LocatedGene g : db.getGenesByChr(chr)) {
				AbstractList<Long> starts=new ArrayList<Long>();
				for (long[] exon : g.getExons()) {
					starts.add(exon[0]);
				}
				
				AbstractList<long[]> newExons=new ArrayList<long[]>();
				for (int rank :  VecCalc.sortWithRanks(ListCalc.getLongArr(starts))) {
					newExons.add(g.getExons().get(rank));
				}
				g.setExons(newExons);
			}
		}
		
		// size() counts identifiers, so the printed figure is the number of distinct transcripts.
		System.out.println(String.format("%,d",db.size())+" entries");
		return db;
	}
	
	/**
	 * Reads a query export with one row per exon (column layout in the comment below) and places
	 * the CDS in a second pass, once every exon of a gene is known. Gene start and end are taken
	 * as given, while exon starts have one subtracted.
	 */
	public static LocatedGeneDb generateFromEnsemblDBQUery(Species species, String filename) throws IOException {
		System.out.print("Reading "+filename+"...");
		
		LocatedGeneDb db=new LocatedGeneDb(species);
		
		BufferedReader br=OutputUtilities.openInput(filename);
		
		String line="";

		//0      1      2      3      4      5      6      7      8
		//Name : Stable_ID : Biotype : chrom : g.strt : g.end : Uniq. cf.ID : e.strt : e.end : Str.:
		
		//9    10       11         12         13
		//Str. CDS_Strt : CDS_Stp : CDS_f.ID : CDS_l.ID
		
		Map<Integer,Integer> exonIDMap=new HashMap<Integer,Integer>();
		// Holds, per gene, the CDS offsets from columns 10 and 11 and the exon ids from columns 12
		// and 13 of the gene's first row, for use after all exons are loaded.
		Map<LocatedGene,long[]> gene2cdsStats=new HashMap<LocatedGene,long[]>(); 
		
		while (line!=null) {
			line=br.readLine();
			if (line==null) break;
			if (line.charAt(0)=='#') continue;
			
			String[] toks=line.split("\t");
			String id=toks[1];

			long start=Long.parseLong(toks[4]);
			long end=Long.parseLong(toks[5]);
			
			
			// CDS is not taken from the row; both stay -1 until the second pass sets them.
			long cdsStart = -1;
			long cdsEnd =-1;
			
			char orient=toks[9].equals("1") ? '+' : '-';
			
			// exonIDMap records, per exon id, the index the exon gets in its gene's list; these
			// indexes are only valid until the exons are sorted, so the CDS pass below must run
			// first.
			int exonID=Integer.parseInt(toks[6]);
			long[] exon=new long[]{Long.parseLong(toks[7])-1,
					Long.parseLong(toks[8])};
			
			if (!db.getIdentifiers().contains(id)) {
				String name=toks[0];
				String desc=toks[0]+";"+toks[2];
				
				
				AbstractList<long[]> exons=new ArrayList<long[]>();
				exons.add(exon);
				exonIDMap.put(exonID, 0);
				
				String chr=toks[3];
				// Purely numeric chromosome names get "chr", and X and Y do too; any other name,
				// such as MT, is kept unchanged.
				try {
					Integer.parseInt(chr);
					chr="chr"+chr;
				} catch (NumberFormatException e) {
					//Do nothing
				}
				
				if (chr.equals("X")||chr.equals("Y"))
					chr="chr"+chr;
				
				LocatedGene g=db.addGene(chr,id,start,end,orient,name,desc,cdsStart,cdsEnd,exons,new HashMap<String,String>());
				gene2cdsStats.put(g, new long[]{Long.parseLong(toks[10]),Long.parseLong(toks[11]),Long.parseLong(toks[12]),Long.parseLong(toks[13])});
			} else {
				LocatedGene g=db.getGeneByID(id);
				g.getExons().add(exon);
				exonIDMap.put(exonID, g.getExons().size()-1);
				
				if (cdsStart!=start&&cdsStart>g.getCdsStart()) g.setCdsStart(cdsStart);
				if (cdsEnd!=end&&cdsEnd<g.getCdsEnd()) g.setCdsEnd(cdsEnd);
			}
		}
		br.close();

		// Converts each stored offset into a coordinate using the exon named by its id. On '+'
		// both are added to exon starts; for example an exon starting at 1000 with offset 10 gives
		// CDS start 1010.
		for (LocatedGene g : gene2cdsStats.keySet()) {
			long[] cdsStats=gene2cdsStats.get(g);
			
			if (g.getOrientation()=='+') {
				
				
				
				long cdsStart=g.getExon(exonIDMap.get((int)cdsStats[2]))[0]+cdsStats[0];
				long cdsEnd=g.getExon(exonIDMap.get((int)cdsStats[3]))[0]+cdsStats[1];
				
				g.setCdsEnd(cdsEnd);
				g.setCdsStart(cdsStart);
			} else {
				
				
				// On '-' offsets are subtracted from exon ends, and because the first CDS exon
				// then gives the larger coordinate, the two values are swapped when stored; for
				// example an exon ending at 5000 with offset 20 yields 4980, which becomes the CDS
				// end.
				long cdsStart=g.getExon(exonIDMap.get((int)cdsStats[2]))[1]-cdsStats[0];
				long cdsEnd=g.getExon(exonIDMap.get((int)cdsStats[3]))[1]-cdsStats[1];
				
				g.setCdsEnd(cdsStart);
				g.setCdsStart(cdsEnd);
			}
		}
		
		
		// Exon sorting happens only after the CDS pass, because that pass looks exons up by their
		// insertion indexes.
		for (String chr : db.getChrNames()) {
			for (LocatedGene g : db.getGenesByChr(chr)) {
				AbstractList<Long> starts=new ArrayList<Long>();
				for (long[] exon : g.getExons()) {
					starts.add(exon[0]);
				}
				
				AbstractList<long[]> newExons=new ArrayList<long[]>();
				for (int rank :  VecCalc.sortWithRanks(ListCalc.getLongArr(starts))) {
					newExons.add(g.getExons().get(rank));
				}
				g.setExons(newExons);
			}
		}
		
		System.out.println(String.format("%,d",db.size())+" entries");
		return db;
	}
	
	/**
	 * Applies the same start-ordered sort that the loaders use, for callers that add exons out of
	 * order.
	 */
	public void reorderExons() {
		for (String chr : getChrNames()) {
			for (LocatedGene g : getGenesByChr(chr)) {
				AbstractList<Long> starts=new ArrayList<Long>();
				for (long[] exon : g.getExons()) {
					starts.add(exon[0]);
				}
				
				AbstractList<long[]> newExons=new ArrayList<long[]>();
				for (int rank :  VecCalc.sortWithRanks(ListCalc.getLongArr(starts))) {
					newExons.add(g.getExons().get(rank));
				}
				g.setExons(newExons);
			}
		}
	}
	
	public static LocatedGeneDb generateDbFromCoords(Species species, String filename) throws IOException {
		// Defaults: no identifier prefix and a header line to skip.
		return generateDbFromCoords(species, filename,"",true);
	}

	public static LocatedGeneDb generateDbFromCoords(Species species, String filename, String prefix, boolean hasHeader) throws IOException {
		return generateDbFromCoords(species, filename,prefix,hasHeader,CompressionType.UNCOMPRESSED);
	}
	
	public static LocatedGeneDb generateDbFromCoords(Species species, String filename, String prefix, boolean hasHeader, CompressionType compType) throws IOException {
		return generateDbFromCoords(species, filename, prefix, hasHeader, compType,0);
	}
	
	/**
	 * Loads plain intervals from tab rows whose chromosome, start and end sit at columns offset,
	 * offset+1 and offset+2. Each row becomes a '+' gene with one exon and no CDS (-1), named and
	 * identified by prefix plus a counter that starts at 1 and counts data rows.
	 */
	public static LocatedGeneDb generateDbFromCoords(Species species, String filename, String prefix, boolean hasHeader, CompressionType compType, int offset) throws IOException {
		System.out.print("Loading "+filename+"...");
		
		LocatedGeneDb db=new LocatedGeneDb(species);
		
		BufferedReader br=OutputUtilities.openInput(filename, compType);
		
		String line="";
		// Without a header the line stays "", so the loop below still starts; with a header, an
		// empty file gives back an empty db at once.
		if (hasHeader) line=br.readLine();
		if (line == null) {
			br.close();
			return db;
		}
		line.split("\t");
		
		int count=1;
		
		while (line!=null) {
			line=br.readLine();
			if (line==null) break;
			if (line.charAt(0)=='#') continue;
			
			String[] toks=line.split("\t");
			
			String chr=toks[offset+0];
			
			// Thousands separators are stripped before parsing, so "1,234,567" reads as 1234567.
			long start = Long.parseLong(toks[offset+1].replace(",",""));
			long end = Long.parseLong(toks[offset+2].replace(",",""));
			
			AbstractList<long[]> exons=new ArrayList<long[]>();
			exons.add(new long[]{start,end});
			
			db.addGene(chr,prefix+String.valueOf(count),start,end,'+',prefix+String.valueOf(count),
					"",-1,-1,exons,new HashMap<String,String>());
			
			count++;

		}
		br.close();
		
		System.out.println(String.format("%,d",db.size())+" entries");
		return db;
	}
	
	/**
	 * Like generateDbFromCoords, but each row's first column is a position string handed to
	 * GenePositionInfo, which supplies chromosome, start and end; identifiers and names are the
	 * counter "1", "2" and on.
	 */
	public static LocatedGeneDb generateDbFromOneColumnCoords(Species species, String filename, boolean hasHeader) throws IOException {
		System.out.print("Loading "+filename+"...");
		
		LocatedGeneDb db=new LocatedGeneDb(species);
		
		BufferedReader br=OutputUtilities.openInput(filename);
		
		String line="";
		if (hasHeader) line=br.readLine();
		line.split("\t");
		
		int count=1;
		
		while (line!=null) {
			line=br.readLine();
			if (line==null) break;
			if (line.charAt(0)=='#') continue;
			
			String[] toks=line.split("\t");
			
			
			
			GenePositionInfo pos=new GenePositionInfo(toks[0],'+');
			
			AbstractList<long[]> exons=new ArrayList<long[]>();
			exons.add(new long[]{pos.getStart(),pos.getEnd()});
			
			db.addGene(pos.getChromosome(),String.valueOf(count ), pos.getStart(), pos.getEnd(),'+',String.valueOf(count ),
					"",-1,-1,exons,new HashMap<String,String>());
			
			
			count++;
			
		}
		
		br.close();
		System.out.println(db.size()+" entries");
		return db;
	}
	
	/**
	 * Reads alignment rows: strand from the last character of column 9, query name from column 10,
	 * target chromosome, size, start and end from columns 14 to 17, block count from 18, block
	 * sizes from 19 and block starts from 21. Each row becomes one gene whose CDS spans the whole
	 * alignment and whose props are null; the reader is closed in the finally block even when
	 * parsing throws.
	 */
	public static LocatedGeneDb generateDbFromUCSCAlignFile(Species species, String filename) throws IOException {
		System.out.print("Reading "+filename+"...");
		
		LocatedGeneDb db=new LocatedGeneDb(species);
		
		BufferedReader br=OutputUtilities.openInput(filename);
		
		String line=br.readLine();
		
		try {
		line.split("\t");
		int count=0;
		while (line!=null) {
			line=br.readLine();
			if (line==null) break;
			if (line.length()>=1&&line.charAt(0)=='#') continue;
			
            String[] toks=line.split("\t");
			
			if (toks.length<15) continue;
			
			char strand=toks[9].charAt(toks[9].length()-1);
			
			String chr=toks[14];
			
			long tSize=Long.parseLong(toks[15]);
			
			long start=Long.parseLong(toks[16]);
			long end=Long.parseLong(toks[17]);
			

			AbstractList<long[]> exons=new ArrayList<long[]>();
			
			String[] lenToks=toks[19].split(",");
			String[] startToks=toks[21].split(",");
			
			int exonCount=Integer.parseInt(toks[18]);
			
			if (lenToks.length!=exonCount) throw new IllegalStateException("Wrong number of exons!");
			
			for (int exonId=0;exonId<exonCount;exonId++) {
				long l=Long.parseLong(startToks[exonId]);
				// On '-' the block start is mirrored against the target size; for example size
				// 1000 and start 100 give 900.
				long estart=strand=='+' ? l : tSize-l;
				int length=Integer.parseInt(lenToks[exonId]);
				
				// A block that starts outside the row's start..end range stops the load.
				if (estart>end||estart<start) throw new IllegalStateException("Something wrong here!");
				
				exons.add(new long[]{estart,estart+length});
			}
			
			String id=toks[10];
			
			// A repeated query name gets ".1", ".2" and so on appended, choosing the first free
			// suffix; the unsuffixed name is still used as name and description.
			LocatedGene g = db.getGeneByID(id);
			
			if (g!=null) {
				int ind=1;
				
				while (db.getGeneByID(id+"."+ind)!=null) ind++;
				
				id=id+"."+ind;
			}
			
			db.addGene(chr,id,start,end,strand,toks[10],toks[10],start,end,exons,null);
			count++;
		}
		} finally {
			br.close();
		}
		
		// Mirrored minus-strand starts can come out in descending order, so exons are sorted after
		// loading.
		db.reorderExons();
		
		System.out.println(String.format("%d",db.size())+" entries");
		return db;
	}
	
	public static LocatedGeneDb generateDbFromUCSCmRNAFile(Species species, String filename) throws IOException {
		return generateDbFromUCSCmRNAFile(species,filename,CompressionType.UNCOMPRESSED,false);
	}
	
	/**
	 * Reads rows with identifier, chromosome, strand, transcript start and end, CDS start and end,
	 * exon count, comma lists of exon starts and ends, and the name in column 11. Coordinates are
	 * used as given, and a repeated identifier gets "#" appended until it is free, so "x" becomes
	 * "x#" and then "x##".
	 */
	public static LocatedGeneDb generateDbFromOtherRefSeqNew(Species species, String filename, CompressionType compType) throws IOException {
		System.out.print("Reading "+filename+"...");
		
		LocatedGeneDb db=new LocatedGeneDb(species);
		
		BufferedReader br=OutputUtilities.openInput(filename, compType);

		String line=br.readLine();
		
		line.split("\t");
		int count=0;
		while (line!=null) {
			line=br.readLine();
			if (line==null) break;
			if (line.charAt(0)=='#') continue;
			
            String[] toks=line.split("\t");
            
            char strand=toks[2].charAt(0);
			
            String id=toks[0];
            
            while (db.genesByID.containsKey(id)) {
            	id+="#";
            }
            
			String chr=toks[1];
			
			long start=Long.parseLong(toks[3]);
			long end=Long.parseLong(toks[4]);
			long cdsStart=Long.parseLong(toks[5]);
			long cdsEnd=Long.parseLong(toks[6]);

			AbstractList<long[]> exons=new ArrayList<long[]>();
			
			String[] startToks=toks[8].split(",");
			String[] endToks=toks[9].split(",");
			
			String name=toks[11];
			
			
			int exonCount=Integer.parseInt(toks[7]);
			
			// An exon-end list whose length differs from the exon count stops the load.
			if (endToks.length!=exonCount) throw new IllegalStateException("Wrong number of exons!");
			
			for (int exonId=0;exonId<exonCount;exonId++) {
				long estart=Long.parseLong(startToks[exonId]);
				long eend=Integer.parseInt(endToks[exonId]);
				
				exons.add(new long[]{estart,eend});
			}
			
			
			
			while (db.getGeneByID(id)!=null) {				
				id+="#";
			}
			
			db.addGene(chr,id,start,end,strand,name,name,cdsStart,cdsEnd,exons,null);
			count++;
		}
		br.close();
		
		System.out.println(String.format("%d",db.size())+" entries");
		return db;
	}
	
	public static LocatedGeneDb generateDbFromUCSCmRNAFile(Species species, String filename, CompressionType compType, boolean secondStrand) throws IOException {
		return generateDbFromUCSCmRNAFile(species,filename,compType,secondStrand,false,false);
	}
	
	/**
	 * Reads rows with an optional leading bin column; without it addNum shifts every column index
	 * down by one, so the identifier is read from column 9 instead of 10. Rows with fewer than 18
	 * fields or a bad exon list are reported on stderr and skipped, and each gene's CDS spans the
	 * whole transcript with the identifier as name and description.
	 */
	public static LocatedGeneDb generateDbFromUCSCmRNAFile(Species species, String filename, CompressionType compType, boolean secondStrand, boolean containsBin, boolean fullOnly) throws IOException {
		
		int addNum= containsBin ? 0 : -1;
		
		System.out.print("Reading "+filename+"...");
		
		LocatedGeneDb db=new LocatedGeneDb(species);
		
		BufferedReader br=OutputUtilities.openInput(filename,compType);

		String line=br.readLine();
		
		line.split("\t");
		int count=0;
		while (line!=null) {
			line=br.readLine();
			if (line==null) break;
			if (line.charAt(0)=='#') continue;
			
            String[] toks=line.split("\t");
			
			String stringToFind = "ENSONIT00000000009";
			
			if (toks.length<(18)) {
				System.err.println(line);
				continue;
			}
			
			String id=toks[10 + addNum];
			
			if (id.equals(stringToFind)) {
				int x=1;
			}
			
			// With fullOnly, rows are skipped when column 12 (after the shift) exceeds 200 or when
			// columns 11 and 13 differ by more than 200.
			if (fullOnly && 
					(Integer.parseInt(toks[12 + addNum])>200 || 
							Math.abs(Integer.parseInt(toks[11 + addNum])-Integer.parseInt(toks[13 + addNum]))>200)) {
				if (Integer.parseInt(toks[12 + addNum])==0 && Integer.parseInt(toks[11 + addNum])-Integer.parseInt(toks[13 + addNum])>100) {
					int x=1;
				}
				continue;
			}
			
			// secondStrand reads the second character of the strand field, which then must be at
			// least two characters long.
			char strand=secondStrand ? toks[9 +addNum].charAt(1) : 
				toks[9 +addNum].charAt(0);
			
			// Repeated identifiers get the first free ".n" suffix, as in
			// generateDbFromUCSCAlignFile.
			if (db.getGeneByID(id)!=null) {
				int ind=1;
				
				while (db.getGeneByID(id+"."+ind)!=null) ind++;
				
				id=id+"."+ind;
			}
			
			String chr=toks[14 + addNum];
			
			
			long start=Long.parseLong(toks[16 + addNum]);
			long end=Long.parseLong(toks[17 + addNum]);
			

			AbstractList<long[]> exons=new ArrayList<long[]>();
			
			String[] lenToks=toks[19 + addNum].split(",");
						
			String[] startToks=toks[21 + addNum].split(",");
			
			int exonCount=Integer.parseInt(toks[18 + addNum]);
			
			if (lenToks.length!=exonCount) {
				System.err.println("Wrong number of exons!");
				System.err.println(line);
				continue;
			}
			
			// Exons are built from starts plus lengths; for example start 500 with length 80 gives
			// 500..580.
			for (int exonId=0;exonId<exonCount;exonId++) {
				long estart=Long.parseLong(startToks[exonId]);
				int length=Integer.parseInt(lenToks[exonId]);
				
				exons.add(new long[]{estart,estart+length});
			}
			
			db.addGene(chr,id,start,end,strand,id,id,start,end,exons,null);
			count++;
		}
		br.close();
		
		System.out.println(String.format("%d",db.size())+" entries on "+
				db.getChrNames().size()+" chromosomes");
		return db;
	}
	
	public static LocatedGeneDb generateDb(Species species, String filename, CompressionType compType) throws IOException {
		// Defaults: exon columns hold starts and ends rather than sizes.
		return generateDb(species,filename,compType,false);
	}
	
	public static LocatedGeneDb generateDb(Species species, String filename) throws IOException {
		return generateDb(species,filename,CompressionType.UNCOMPRESSED,false);
	}
	
	/**
	 * Reads the tab layout written by writeTabDelimited: identifier, chromosome, strand, start,
	 * end, CDS start and end, an integer column 7, exon starts and ends in columns 8 and 9, name
	 * in 10, description in 12. Header names from column 13 on become property keys for the
	 * matching row cells.
	 */
	public static LocatedGeneDb generateDb(Species species, String filename, CompressionType compType, boolean sizesFirst) throws IOException {
	    
		System.out.print("Reading "+filename+"...");
		
		LocatedGeneDb db=new LocatedGeneDb(species);
		
		BufferedReader br=OutputUtilities.openInput(filename, compType);
		String line=br.readLine();
		String[] headerToks=line.split("\t");
		
		while (line!=null) {
			line=br.readLine();
			if (line==null) break;
			if (line.charAt(0)=='#') continue;
			String[] toks=line.split("\t");
			
			String name="-";
			String desc="-";
			
			if(toks.length>10) name=toks[10];
			
			// Column 11 replaces the name only when the header calls it "name2"; writeTabDelimited
			// puts "ID" there, so its files keep column 10 as the name.
			if (headerToks.length>11 && headerToks[11].equals("name2")) name=toks[11];
            
			if (toks.length>12) desc=toks[12];
			
			Map<String,String> props=new HashMap<String,String>();
			
			int offset=13;

			int score=Integer.parseInt(toks[7]);
			for (int i=offset;i<Math.min(headerToks.length, toks.length);i++) {
				props.put(headerToks[i], toks[i]);
			}
			
			
			AbstractList<long[]> exons=new ArrayList<long[]>();
			
			String[] startToks=toks[8].split(",");
			String[] endToks=toks[9].split(",");
			
			if (startToks.length!=endToks.length) {
				System.err.println(line);
				throw new IllegalStateException("BED fields of unequal length!");
			}
			
			for (int i=0;i<startToks.length;i++) {
				long estart=Long.parseLong(startToks[i]);
				long eend=Long.parseLong(endToks[i]);
				
				// With sizesFirst, column 9 gives the exon start and column 8 its size; for
				// example 100 and 2000 give the exon 2000..2100.
				if (sizesFirst) exons.add(new long[]{eend,estart+eend});
				else exons.add(new long[]{estart,eend});
			}
			
			String id=toks[0];
			// Repeated identifiers get "#" appended until free, so both rows survive in every
			// index.
			while (db.genesByID.containsKey(id)) {
				id+="#";
			}
			
			String chr=toks[1];

			char orient=toks[2].charAt(0);
			
			long start=Long.parseLong(toks[3]);
			long end=Long.parseLong(toks[4]);
			
			long cdsStart=-1;
			long cdsEnd=-1;
			
			// Empty CDS cells leave the -1 non-coding marker.
			if (!toks[5].equals("")) cdsStart=Long.parseLong(toks[5]);
			if (!toks[6].equals("")) cdsEnd=Long.parseLong(toks[6]);
			
			LocatedGene g=db.addGene(chr,id,start,end,orient,name,desc,cdsStart,cdsEnd,exons,props);
			
		}
		br.close();
		
		System.out.println(String.format("%,d",db.size())+" entries");
		return db;
	}
	
	public static LocatedGeneDb generateDbFromBEDFile(Species species, String filename) throws IOException {
		// Defaults: block (exon) columns present, tab delimiter, uncompressed, extra columns and
		// CDS loaded.
		return generateDbFromBEDFile(species,filename,true);
	}
	
	public static LocatedGeneDb generateDbFromBEDFile(Species species, String filename, boolean hasExons) throws IOException {
		return generateDbFromBEDFile(species,filename,hasExons,CompressionType.UNCOMPRESSED,"\t");
	}
	
	public static LocatedGeneDb generateDbFromBEDFile(Species species, String filename, boolean hasExons, String delim) throws IOException {
		return generateDbFromBEDFile(species,filename,hasExons,CompressionType.UNCOMPRESSED,delim);
	}
	
	/**
	 * Sums the chromosome set sizes; this can exceed size(), which counts identifiers, when genes
	 * share an identifier.
	 */
	public int getGeneCount() {
		int count=0;
		for (String chr : genes.keySet()) {
			count+=genes.get(chr).size();
		}
		return count;
	}
	
	public static LocatedGeneDb generateDbFromBEDFile(Species species, String filename, boolean hasExons, CompressionType compType, String delim) throws IOException {
		return generateDbFromBEDFile(species,filename,hasExons,compType,delim,true);
	}
	
	public static LocatedGeneDb generateDbFromBEDFile(Species species, String filename, boolean hasExons, CompressionType compType, String delim, boolean loadExtraInfo) throws IOException {
		return generateDbFromBEDFile(species,filename,hasExons,compType,delim,loadExtraInfo,true);
	}
	
	/**
	 * Reads BED rows with no header: chromosome, start and end as given, and optionally name,
	 * strand, CDS, colour and block columns. Lines starting with "track" or "#" and lines with
	 * fewer than three fields are skipped.
	 */
	public static LocatedGeneDb generateDbFromBEDFile(Species species, String filename, boolean hasExons, CompressionType compType, String delim, boolean loadExtraInfo, boolean loadCDS) throws IOException {
		System.out.print("Reading "+filename+"...");
		
		LocatedGeneDb db=new LocatedGeneDb(species);
		
		BufferedReader br=OutputUtilities.openInput(filename, compType);
		String line="";
		String[] headerToks=line.split(delim);
		
		int count=0;
		int missingExons=0;
		while (line!=null) {
			line=br.readLine();
			if (line==null) break;
			
			//track name=bDrosRecombTrack visibility=3
			if (line.length()>5&&line.substring(0,5).equals("track")) continue;
			
			String[] toks=line.split(delim);
			
			if (line.charAt(0)=='#'||toks.length<3) continue;
			
			long start=Long.parseLong(toks[1]);
			long end=Long.parseLong(toks[2]);
			
			AbstractList<long[]> exons=new ArrayList<long[]>();
			
			char orient='+';
			long cdsStart=-1;
			long cdsEnd=-1;
			
			String name="-";
			String desc="-";
			Map<String,String> props=null;
			String id="";
			
			// With a name column, name, description and identifier all come from it and are not
			// made unique, so repeated names share one identifier-index entry; unnamed rows get a
			// counter as identifier that rises only on such rows.
			if (toks.length>3) {
				name=toks[3];
				desc=toks[3];
				
				id=toks[3];
				
				if (loadExtraInfo) {
					int firstExtra=hasExons ? 13 : 5;
					for (int i=firstExtra;i<Math.min(headerToks.length, toks.length);i++) {
						if (props==null) props=new HashMap<String,String>();
						props.put(headerToks[i], toks[i]);
					}
				}
			} else {
				count++;
				id=String.valueOf(count);
			}
			
			// Strand comes from the first character of column 5 and defaults to '+'.
			if (toks.length>5) orient=toks[5].charAt(0);
			
			if (loadCDS) {
				// Columns 6 and 7 give the CDS bounds; empty or absent cells leave -1.
				if (toks.length>6&&!toks[6].equals("")) cdsStart=Long.parseLong(toks[6]);
				if (toks.length>7&&!toks[7].equals("")) cdsEnd=Long.parseLong(toks[7]);
			}

			// Block sizes in column 10 and block starts in column 11 are offsets from the row
			// start; for example start 1000, sizes "100,50" and starts "0,400" give exons
			// 1000..1100 and 1400..1450. Rows lacking these columns are counted and dropped.
			if (hasExons) {
				if (toks.length<12) {
					missingExons++;
					continue;
				}
				String[] lengthToks=toks[10].split(",");
				String[] startToks=toks[11].split(",");
				
				for (int i=0;i<lengthToks.length;i++) {
					long elength=Long.parseLong(lengthToks[i]);
					long estart=start+Long.parseLong(startToks[i]);
					exons.add(new long[]{estart,elength+estart});
				}
			} else {
				// Without blocks the whole interval is one exon, and with loadExtraInfo the
				// columns from 4 onward are stored as "Col4", "Col5" and so on.
				exons.add(new long[]{start,end});
				
				if (toks.length>4&&loadExtraInfo) {
					props=new HashMap<String,String>();
					for (int k=4;k<toks.length;k++) {
						props.put("Col"+k, toks[k]);
					}
				}
			}

			
			// Column 8 is kept under the key "Color", creating the property map if needed.
			if (toks.length>8) {
				if (props==null) props=new HashMap<String,String>();
				props.put("Color", toks[8]);
			}
			
			String chr=toks[0];
			
			
			LocatedGene g=db.addGene(chr,id,start,end,orient,name,desc,cdsStart,cdsEnd,exons,props);
			
		}
		
		if (missingExons>0) {
			System.err.println("Missing exon information for "+missingExons);
		}
		
		br.close();
		
		System.out.println(String.format("%,d",db.size())+" entries");
		return db;
	}
	
	/**
	 * Shortcut for a gene with a single exon covering start to end and no properties.
	 */
	public LocatedGene addGene(String chr, String id, long start, long end, char orient, String name, String desc, long cdsStart, long cdsEnd) {
		AbstractList<long[]> exons=new ArrayList<long[]>();
		exons.add(new long[]{start,end});
		return addGene(chr,id,start,end,orient,name,desc,cdsStart,cdsEnd,exons,null);
	}
	
	/**
	 * Builds the gene from its parts, filling in a single full-span exon when exons is null, then
	 * files it through addGene(LocatedGene).
	 */
	public LocatedGene addGene(String chr, String id, long start, long end, char orient, String name, String desc, long cdsStart, long cdsEnd, AbstractList<long[]> exons, Map<String,String> props) {
		if (exons==null) {
			exons=new ArrayList<long[]>();
			exons.add(new long[]{start,end});
		}
		LocatedGene g=new LocatedGene(id,new GenePositionInfo(chr,start,end,orient),name,desc,cdsStart,cdsEnd,exons,props);
		
		addGene(g);

		return g;
	}
	
	public void addGenes(Collection<LocatedGene> genes) {
		for (LocatedGene g : genes) {
			addGene(g);
		}
	}
	
	/**
	 * The single place where a gene enters all three indexes; sets for new chromosomes and names
	 * are created here, and a gene already present in its sets is not added twice.
	 */
	public void addGene(LocatedGene g) {
		String chr=g.getPosition().getChromosome();
		String id=g.getIdentifier();
		String name = g.getName();
		
		if (!genes.containsKey(chr)) genes.put(chr, new TreeSet<LocatedGene>());
		
		genes.get(chr).add(g);
		
		genesByID.put(id,g);
		
		if (!genesByName.containsKey(name)) genesByName.put(name, new TreeSet<LocatedGene>());
		genesByName.get(name).add(g);
	}

	/**
	 * Returns the map's live key set, so removing a name through it drops that chromosome's set
	 * but leaves the identifier and name indexes untouched.
	 */
	public Set<String> getChrNames() {
		return genes.keySet();
	}
	
	/**
	 * An unknown chromosome yields a new empty set that is not stored, so adding to it does not
	 * change the db; a known one returns the live set.
	 */
	public SortedSet<LocatedGene> getGenesByChr(String chr) {
		if (!genes.containsKey(chr)) {
			return new TreeSet<LocatedGene>(); 
		} else return genes.get(chr);
	}
	
	public static Set<String> getIdentifiers(Collection<LocatedGene> genes) {
		Set<String> outSet=new HashSet<String>();
		
		for (LocatedGene g : genes) {
			outSet.add(g.getIdentifier());
		}
		
		return outSet;
	}
	
	public LocatedGene getGeneByID(String id) {
		return genesByID.get(id);
	}
	
	/**
	 * Identifiers not in the db are skipped rather than giving null entries.
	 */
	public Set<LocatedGene> getGenesByIDs(Collection<String> ids) {
		Set<LocatedGene> outGenes=new HashSet<LocatedGene>();
		
		for (String id : ids) {
			if (genesByID.containsKey(id)) 
				outGenes.add(getGeneByID(id));
		}
		
		return outGenes;
	}
	
	/**
	 * Returns null for a name with no genes, and the live set otherwise.
	 */
	public SortedSet<LocatedGene> getGenesByName(String name) {
		return genesByName.get(name);
	}

	/**
	 * Counts identifiers, not set entries; see getGeneCount.
	 */
	public int size() {
		return genesByID.size();
	}

	public int flagOverlapping(LocatedGeneDb otherDB, String key, String value, boolean exonicOverlap) throws IOException {
		return flagOverlapping(otherDB,key,value,exonicOverlap,false);
	}
	
	/**
	 * For each gene, scans the other db's genes on the same chromosome in their sorted order and
	 * stops at the first that overlaps, either by position alone or, with exonicOverlap, by
	 * position and exons. The match's identifier is stored under key and its name is copied onto
	 * this gene, while genesByName keeps the gene under its previous name. The return value is the
	 * number of genes flagged, at most one count per gene.
	 */
	public int flagOverlapping(LocatedGeneDb otherDB, String key, String value, boolean exonicOverlap, boolean checkStrand) throws IOException {
		int flagged=0;
		for (String chr : genes.keySet()) {
			Iterator<LocatedGene> i=genes.get(chr).iterator();
			while (i.hasNext()) {
				LocatedGene g=i.next();
				for (LocatedGene g2 : otherDB.getGenesByChr(chr)) {
				    if (g.getIdentifier().equals("NR_001458")&&g2.getIdentifier().equals("ENST00000385060")) {
				    	int f=1;
				    }
					if (checkStrand) {
						if (g.getOrientation()!=g2.getOrientation()) {
							continue;
				    	}
					}
					boolean overlap=false;
					if (exonicOverlap&&g.getPosition().getOverlap(g2.getPosition())>0&&g.getExonOverlap(g2)>0||
							!exonicOverlap&&g.getPosition().getOverlap(g2.getPosition())>0) {
						overlap=true;
					}
					if (overlap) {
						g.getProps().put(key,g2.getIdentifier());
						g.setName(g2.getName());
						flagged++;
						break;
					}
				}
			}
		}
		return flagged;
	}
	
	/**
	 * repeats maps chromosome to bin index to intervals, a bin being start divided by 1,000,000. A
	 * gene is flagged with value once the exon overlap divided by its exonic length exceeds
	 * fracOverlap for one interval; for example length 1000, overlap 600 and fracOverlap 0.5 give
	 * 0.6, which is flagged.
	 */
	public int flagOverlapping(Map<String,Map<Long,AbstractList<long[]>>> repeats, String key, String value, boolean exonicOverlap, float fracOverlap) throws IOException {
			int flagged=0;
			for (String chr : genes.keySet()) {
				Map<Long, AbstractList<long[]>> chrMap=repeats.get(chr);
				if (chrMap==null) continue;
				
				Iterator<LocatedGene> i=genes.get(chr).iterator();
				while (i.hasNext()) {
					LocatedGene g=i.next();
					
					// Bins from start to end are searched, plus one on each side; for example a
					// gene at 2,500,000..3,100,000 covers bins 2 and 3, so bins 1 to 4 are
					// searched.
					long bin1=g.getStart()/1000000;
					long bin2=g.getEnd() /1000000;
					
					bins:
					for (long bin=bin1-1;bin<=bin2+1;bin++) {
						if (!chrMap.containsKey(bin)) continue;
						
						for (long[] el: chrMap.get(bin)) {
							if (g.getPosition().getOverlap(el[0], el[1])>0) {
								float frac=((float)g.getExonOverlap(el[0], el[1]))/g.getExonicLength();
								
								if (frac>fracOverlap) {
									g.getProps().put(key,value);
									flagged++;
									break bins;
								}
							}
						}
					}
				}
			}
			return flagged;
		}
	
	
	/**
	 * Removes genes whose CDS has positive length; the -1/-1 non-coding marker gives zero and is
	 * kept. Chromosome entries left empty stay in the map.
	 */
	public int removeCoding() throws IOException {
		int removed=0;
		for (String chr : genes.keySet()) {
			Iterator<LocatedGene> i=genes.get(chr).iterator();
			while (i.hasNext()) {
				LocatedGene g=i.next();
				
				if (g.getCdsEnd()-g.getCdsStart()>0) {
					removed++;
					i.remove();
					genesByID.remove(g.getIdentifier());
					genesByName.get(g.getName()).remove(g);
					if (genesByName.get(g.getName()).isEmpty()) genesByName.remove(g.getName());
				}
			}
		}
		return removed;
	}

	/**
	 * Removes genes with more than one exon, updating all three indexes.
	 */
	public int removeMultiExon() throws IOException {
		int removed=0;
		for (String chr : genes.keySet()) {
			Iterator<LocatedGene> i=genes.get(chr).iterator();
			while (i.hasNext()) {
				LocatedGene g=i.next();
				
				if (g.getExons().size()>1) {
					removed++;
					i.remove();
					genesByID.remove(g.getIdentifier());
					genesByName.get(g.getName()).remove(g);
					if (genesByName.get(g.getName()).isEmpty()) genesByName.remove(g.getName());
				}
			}
		}
		return removed;
	}
	
	/**
	 * Removes genes with exactly one exon, updating all three indexes.
	 */
	public int removeSingleExon() throws IOException {
		int removed=0;
		for (String chr : genes.keySet()) {
			Iterator<LocatedGene> i=genes.get(chr).iterator();
			while (i.hasNext()) {
				LocatedGene g=i.next();
				
				if (g.getExons().size()==1) {
					removed++;
					i.remove();
					genesByID.remove(g.getIdentifier());
					genesByName.get(g.getName()).remove(g);
					if (genesByName.get(g.getName()).isEmpty()) genesByName.remove(g.getName());
				}
			}
		}
		return removed;
	}
	
	public int removeExonicOverlapping(LocatedGeneDb otherDB) throws IOException {
		// Ignores strand by default.
		return removeExonicOverlapping(otherDB,false);
	}
	
	/**
	 * Removes genes sharing exonic bases with any gene on the same chromosome of the other db,
	 * with the strands required to match when checkStrand is set.
	 */
	public int removeExonicOverlapping(LocatedGeneDb otherDB, boolean checkStrand) throws IOException {
		int removed=0;
		for (String chr : genes.keySet()) {
			Iterator<LocatedGene> i=genes.get(chr).iterator();
			while (i.hasNext()) {
				LocatedGene g=i.next();
				boolean isOv=false;
				for (LocatedGene g2 : otherDB.getGenesByChr(chr)) {
					if (checkStrand&&g2.getOrientation()!=g.getOrientation())
						continue;
					if (g.getExonOverlap(g2)>0) {
						isOv=true;
						break;
					}
				}
				
				if (isOv) {
					removed++;
					i.remove();
					genesByID.remove(g.getIdentifier());
					genesByName.get(g.getName()).remove(g);
					if (genesByName.get(g.getName()).isEmpty()) genesByName.remove(g.getName());
				}
			}
		}
		
		return removed;
	}

	public int removeAnyOverlapping(LocatedGeneDb otherDB, boolean exonic, boolean checkStrand ) throws IOException {
		// Returns only the count of genes removed.
		return removeAnyOverlapping(otherDB.getAllGenes(),exonic,checkStrand).size();
	}
	
	/**
	 * Compares each gene with the whole given set, skipping other chromosomes by name, so the cost
	 * grows with the product of both sizes. With exonic only exon overlap counts, otherwise span
	 * overlap. The removed genes are returned.
	 */
	public Set<LocatedGene> removeAnyOverlapping(Set<LocatedGene> otherGenes, boolean exonic, boolean checkStrand) throws IOException {
		Set<LocatedGene> removed=new HashSet<LocatedGene>();
		for (String chr : genes.keySet()) {
			Iterator<LocatedGene> i=genes.get(chr).iterator();
			while (i.hasNext()) {
				LocatedGene g=i.next();
				boolean isOv=false;
				for (LocatedGene g2 : otherGenes) {
					if (!g2.getChrName().equals(g.getChrName())) continue;
					if (checkStrand&&g.getOrientation()!=g2.getOrientation())
						continue;
					if (exonic&&g.getExonOverlap(g2)>0||
						!exonic&&g.getOverlap(g2.getPosition())>0) {
						
						if (g.getIdentifier().indexOf("XLOC_044846|TCONS_00103711")>-1) {
							System.out.println("Overlap "+g.getIdentifier()+" "+g2.getIdentifier()+" "+g.getExonOverlap(g2));
						}
						isOv=true;
						break;
					}
				}
				
				if (isOv) {
					removed.add(g);
					i.remove();
					genesByID.remove(g.getIdentifier());
					genesByName.get(g.getName()).remove(g);
					if (genesByName.get(g.getName()).isEmpty()) genesByName.remove(g.getName());
				}
			}
		}
		return removed;
	}

	/**
	 * Merges consecutive exons separated by an intron of at most 30 bases.
	 */
	public static void removeSmallIntrons(LocatedGene g) {
		AbstractList<long[]> newExons=new ArrayList<long[]>();
		boolean foundSmall=false;
		// Assumes exons are ordered by start; a merged exon's end is written into the array object
		// that the gene's exon list also holds. For example 100..200 followed by 220..300 has a
		// gap of 20, so it becomes 100..300.
		newExons.add(g.getExon(0));
		for (int i=1;i<g.sizeExons();i++) {
			if (g.getExon(i)[0]-g.getExon(i-1)[1]>30) {
				newExons.add(g.getExon(i));
			} else {
				foundSmall=true;
				newExons.get(newExons.size()-1)[1]=g.getExon(i)[1];
			}
		}
		
		if (foundSmall) g.setExons(newExons);
	}
	
	
	/**
	 * Applies the static merge to every gene in the chromosome sets.
	 */
	public void removeSmallIntrons() {
		for (String chr : genes.keySet()) {
			for (LocatedGene g : genes.get(chr)) {
				removeSmallIntrons(g);
			}
		}
	}
	
	/**
	 * Keeps only identifiers whose second and third table columns both equal "cmpl", and removes
	 * the rest through retainAll.
	 */
	public void retainOnlyCompleteCDS(String annotFile) throws IOException {
		String[][] table=OutputUtilities.readStringTable(annotFile,true);
		//"ens_tr_id", "ali_", "con_", "frm_", "inn_", "oon_")
		//0            1        2      3        4        5
		Set<String> tokeep=new HashSet<String>();
		for (String[] row : table) {
			if (row[1].equals("cmpl")&&row[2].equals("cmpl")) {
				tokeep.add(row[0]);
			}
		}
		
		System.out.println("Retaining "+tokeep.size()+" genes with complete CDS out of "+size());
		retainAll(tokeep);
	}
	
	
	/**
	 * Keeps genes that overlap, by span and on the same strand, some gene of the other db;
	 * chromosomes absent from the other db are never scanned, so retainAll removes all their
	 * genes.
	 */
	public void retainOverlapping(LocatedGeneDb otherDB) throws IOException {
		Set<String> tokeep=new HashSet<String>();
		for (String chr : otherDB.getChrNames()) {
			if (!genes.containsKey(chr)) continue;
			for (LocatedGene g : genes.get(chr)) {
				for (LocatedGene g2 : otherDB.getGenesByChr(chr)) {
					if (g.getOrientation()==g2.getOrientation()&&
							g2.getPosition().getOverlap(g.getPosition())>0) {
						tokeep.add(g.getIdentifier());
						break;
					}
				}
			}
		}
		retainAll(tokeep);
	}
	
	/**
	 * Removes each gene whose property value differs from val and returns how many went.
	 */
	public int retainWithPropertyValue(String prop, String val) {
		int removed=0;
		for (String chr : genes.keySet()) {
			Iterator<LocatedGene> i=genes.get(chr).iterator();
			while (i.hasNext()) {
				LocatedGene g=i.next();
				
				if (!g.getProp(prop).equals(val)) {
					removed++;
					i.remove();
					genesByID.remove(g.getIdentifier());
					genesByName.get(g.getName()).remove(g);
					if (genesByName.get(g.getName()).isEmpty()) genesByName.remove(g.getName());
				}
			}
		}
		return removed;
	}
	
	/**
	 * Removes genes that carry any value for prop.
	 */
	public int removeWithProperty(String prop) throws IOException {
		int removed=0;
		for (String chr : genes.keySet()) {
			Iterator<LocatedGene> i=genes.get(chr).iterator();
			while (i.hasNext()) {
				LocatedGene g=i.next();
				
				if (g.getProp(prop)!=null) {
					removed++;
					i.remove();
					genesByID.remove(g.getIdentifier());
					genesByName.get(g.getName()).remove(g);
					if (genesByName.get(g.getName()).isEmpty()) genesByName.remove(g.getName());
				}
			}
		}
		return removed;
	}
	
	/**
	 * Removes genes whose identifier contains str anywhere; an empty str matches every identifier.
	 */
	public int removeWithIdContaining(String str) throws IOException {
		int removed=0;
		for (String chr : genes.keySet()) {
			Iterator<LocatedGene> i=genes.get(chr).iterator();
			while (i.hasNext()) {
				LocatedGene g=i.next();
				
				if (g.getIdentifier().indexOf(str)>-1) {
					removed++;
					i.remove();
					genesByID.remove(g.getIdentifier());
					genesByName.get(g.getName()).remove(g);
					if (genesByName.get(g.getName()).isEmpty()) genesByName.remove(g.getName());
				}
			}
		}
		return removed;
	}
	
	/**
	 * Matches by gene object through filter.contains; the name index is touched only if it holds
	 * the gene's name.
	 */
	public int removeAll(Collection<LocatedGene> filter) {
		int removed=0;
		for (String chr : genes.keySet()) {
			Iterator<LocatedGene> i=genes.get(chr).iterator();
			while (i.hasNext()) {
				LocatedGene g=i.next();
				
				if (filter.contains(g)) {
					
					if (g.getIdentifier().equals("ENSMUST00000153774")) {
				    	int y=1;
				    }
					
					i.remove();
					removed++;
					genesByID.remove(g.getIdentifier());
					
					if (genesByName.containsKey(g.getName())) {
						genesByName.get(g.getName()).remove(g);
						if (genesByName.get(g.getName()).isEmpty()) 
							genesByName.remove(g.getName());
					}
					
				}
			}
		}
		return removed;
	}
	
	/**
	 * Same as removeAll but matches on identifiers.
	 */
	public int removeAllIDs(Collection<String> filter) {
		int removed=0;
		for (String chr : genes.keySet()) {
			Iterator<LocatedGene> i=genes.get(chr).iterator();
			while (i.hasNext()) {
				LocatedGene g=i.next();
				
				if (filter.contains(g.getIdentifier())) {
					i.remove();
					removed++;
					genesByID.remove(g.getIdentifier());
					
					if (genesByName.containsKey(g.getName())) {
						genesByName.get(g.getName()).remove(g);
						if (genesByName.get(g.getName()).isEmpty()) genesByName.remove(g.getName());
					}
				}
			}
		}
		return removed;
	}
	
	/**
	 * Removes only non-coding genes whose exonic length exceeds minSize; for example with minSize
	 * 200 a non-coding gene of 150 exonic bases stays.
	 */
	public int removeNonCoding(int minSize) throws IOException {
		int removed=0;
		for (String chr : genes.keySet()) {
			Iterator<LocatedGene> i=genes.get(chr).iterator();
			while (i.hasNext()) {
				LocatedGene g=i.next();
				
				if (g.getCdsEnd()-g.getCdsStart()==0
					&&g.getExonicLength()>minSize) {
					removed++;
					i.remove();
					genesByID.remove(g.getIdentifier());
					genesByName.get(g.getName()).remove(g);
					if (genesByName.get(g.getName()).isEmpty()) genesByName.remove(g.getName());
				}
			}
		}
		return removed;
	}
	
	/**
	 * Keeps the first gene seen per identifier, in chromosome and set order. genesByID is pointed
	 * at the kept gene for each identifier.
	 */
	public int removeRedundantIDs() throws IOException {
		Set<String> seenIDs = new HashSet<String>();
		int removed=0;
		for (String chr : genes.keySet()) {
			Iterator<LocatedGene> i=genes.get(chr).iterator();
			while (i.hasNext()) {
				LocatedGene g=i.next();
				
				if (seenIDs.contains(g.getIdentifier())) {
					i.remove();
					removed++;
					// The identifier entry is left alone because it now points at the gene kept
					// for that identifier.
					genesByName.get(g.getName()).remove(g);
					if (genesByName.get(g.getName()).isEmpty()) genesByName.remove(g.getName());
				} else {
					seenIDs.add(g.getIdentifier());
					genesByID.put(g.getIdentifier(),g);
				}
			}
		}
		return removed;
	}

	/**
	 * Keeps genes whose exonic length lies within minSize..maxSize, both bounds included, and
	 * returns the number removed.
	 */
	public int retainBySize(int minSize, int maxSize) throws IOException {
		int removed=0;
		for (String chr : genes.keySet()) {
			Iterator<LocatedGene> i=genes.get(chr).iterator();
			while (i.hasNext()) {
				LocatedGene g=i.next();
				
				if (g.getExonicLength()< minSize
						||g.getExonicLength()>maxSize) {
					i.remove();
					removed++;
					
					genesByID.remove(g.getIdentifier());
					genesByName.get(g.getName()).remove(g);
					if (genesByName.get(g.getName()).isEmpty()) genesByName.remove(g.getName());
				}
			}
		}
		return removed;
	}
	
	/**
	 * Returns the live key set of the identifier index.
	 */
	public Set<String> getIdentifiers() {
		return genesByID.keySet();
	}
	
	/**
	 * Builds a new sorted set over all chromosomes; the gene objects in it are the db's own.
	 */
	public Set<LocatedGene> getAllGenes() {
		Set<LocatedGene> allGenes=new TreeSet<LocatedGene>();
		for (String chr : genes.keySet()) {
			allGenes.addAll(genes.get(chr));
		}
		return allGenes;
	}
	
	public Set<String> getNames() {
		return genesByName.keySet();
	}
	
	/**
	 * Writes one line per gene: its position string, a tab and its identifier.
	 */
	public void writeTwoColumn(String filename) throws IOException {
		BufferedWriter bw=OutputUtilities.openOutput(filename);
		for (String chr : genes.keySet()) {
			for (LocatedGene gene: genes.get(chr)) {
				bw.write(gene.getPositionString()+"\t"+gene.getIdentifier()+"\n");
			}
		}
		bw.close();
	}
	
	/**
	 * Two passes: the first gathers the sorted union of property keys for the header, the second
	 * writes each gene with an empty cell for any property it lacks. The columns match what
	 * generateDb reads back.
	 */
	public void writeTabDelimited(String filename) throws IOException {
		BufferedWriter bw=OutputUtilities.openOutput(filename);
		Set<String> allProps=new TreeSet<String>();
		
		for (String chr : genes.keySet()) {
			for (LocatedGene gene: genes.get(chr)) {
				if (gene.getProps()!=null) allProps.addAll(gene.getProps().keySet());
			}
		}
		
		bw.write("#ID\tChr\tStrand\tStart\tEnd\tCDSStart\tCDSEnd\tExons\tExonStarts\tExonEnds\tID\tName\tDesc");
		for (String prop : allProps) {
			bw.write("\t"+prop);
		}
		bw.write("\n");
		
		for (String chr : genes.keySet()) {
			for (LocatedGene gene: genes.get(chr)) {
				String exonStarts="";
				String exonEnds="";
				int exonCount=0;
				for (long [] exon : gene.getExons()) {
					// Zero-length exons are left out, and the exon count column counts only the
					// exons written.
					if (exon[1]-exon[0]==0) continue;
					
					exonStarts+= exon[0]+",";
					exonEnds+=exon[1]+",";
					exonCount++;
				}
				bw.write(gene.getIdentifier()
						+"\t"+chr+"\t"+gene.getOrientation()+"\t"+gene.getStart()+"\t"+gene.getEnd()
						+"\t"+gene.getCdsStart()+"\t"+gene.getCdsEnd()
						+"\t"+exonCount+"\t"+exonStarts+"\t"+exonEnds
						+"\t"+gene.getName()+"\t"+gene.getIdentifier()+"\t"+gene.getDescription()
						);
				for (String prop : allProps) {
					if (gene.getProps()!=null&&gene.getProps().containsKey(prop)) {
						bw.write("\t"+gene.getProp(prop));
					} else bw.write("\t");
				}
				
				bw.write("\n");
			}
		}
		
		bw.close();
	}
	
	/**
	 * Removes genes whose identifier is not in toretain, and also removes chromosome entries left
	 * empty, via the key-set iterator.
	 */
	public int retainAll(Collection<String> toretain) {
		int removed=0;
		for (Iterator<String> chrIter=genes.keySet().iterator();chrIter.hasNext();) {
			String chr=chrIter.next();
			for (Iterator<LocatedGene> i=genes.get(chr).iterator();i.hasNext();) {
				LocatedGene g=i.next();

				if (!toretain.contains(g.getIdentifier())) {
					removed++;
					i.remove();
					genesByID.remove(g.getIdentifier());
					genesByName.get(g.getName()).remove(g);
					if (genesByName.get(g.getName()).isEmpty()) genesByName.remove(g.getName());
				}
			}
			if (genes.get(chr).isEmpty()) chrIter.remove();
		}
		return removed;
	}
	
	/**
	 * Same as retainAll but matches on gene objects.
	 */
	public int retainAllGenes(Collection<LocatedGene> toretain) {
		int removed=0;
		for (Iterator<String> chrIter=genes.keySet().iterator();chrIter.hasNext();) {
			String chr=chrIter.next();
			for (Iterator<LocatedGene> i=genes.get(chr).iterator();i.hasNext();) {
				LocatedGene g=i.next();

				if (!toretain.contains(g)) {
					removed++;
					i.remove();
					genesByID.remove(g.getIdentifier());
					genesByName.get(g.getName()).remove(g);
					if (genesByName.get(g.getName()).isEmpty()) genesByName.remove(g.getName());
				}
			}
			if (genes.get(chr).isEmpty()) chrIter.remove();
		}
		return removed;
	}
	
	/**
	 * Binary layout: taxon id, chromosome count, then per chromosome a gene count and per gene its
	 * identifier, chromosome, start, end, CDS start and end, strand char, name, description, exon
	 * count with start/end pairs, and property count with key/value pairs. readBinary depends on
	 * this exact order. writeUTF throws for strings over 65535 encoded bytes.
	 */
	public void writeBinary(String filename) throws IOException {
		BufferedOutputStream bos=new BufferedOutputStream(new FileOutputStream(filename));
		DataOutputStream dos=new DataOutputStream(bos);
		
		System.out.println("Writing the gene DB in binary format to "+filename+"...");
		
		dos.writeInt(species.getTaxaID());
		
		dos.writeInt(genes.size());
		
		for (String chr : genes.keySet()) {
			dos.writeInt(genes.get(chr).size());
			
			for (LocatedGene g : genes.get(chr)) {
				dos.writeUTF(g.getIdentifier());
				dos.writeUTF(g.getChrName());
				dos.writeLong(g.getStart());
				dos.writeLong(g.getEnd());
				dos.writeLong(g.getCdsStart());
				dos.writeLong(g.getCdsEnd());
				dos.writeChar(g.getOrientation());
				dos.writeUTF(g.getName());
				dos.writeUTF(g.getDescription());
				
				dos.writeInt(g.getExons().size());
				for (long[] exon : g.getExons()) {
					dos.writeLong(exon[0]);
					dos.writeLong(exon[1]);
				}
				
				if (g.getProps()==null) {
					dos.writeInt(0);
				} else {
					dos.writeInt(g.getProps().size());
					for (String prop : g.getProps().keySet()) {
						dos.writeUTF(prop);
						dos.writeUTF(g.getProp(prop));
					}
				}
			}
		}
		
		System.out.println("DB written ("+genesByID.size()+" genes)");
		
		bos.close();
		dos.close();
	}
	
	/**
	 * Reads the full form, including names, descriptions and properties.
	 */
	public static LocatedGeneDb readBinary(String filename) throws IOException {
		return readBinary(filename, false);
	}
	
	/**
	 * Reads fields in the same order writeBinary writes them; with slim, names, descriptions and
	 * properties are still read to move the stream forward but discarded, leaving "" for names and
	 * descriptions and null props. The species comes from TaxonomyUniverse by the stored taxon id.
	 */
	public static LocatedGeneDb readBinary(String filename, boolean slim) throws IOException {
		System.out.print("Reading "+filename+"...");
		
		TaxonomyUniverse tu=new TaxonomyUniverse();
		
		DataInputStream dis=new DataInputStream(new BufferedInputStream (new FileInputStream(filename)));
		
		LocatedGeneDb outDB=new LocatedGeneDb(tu.getSpecies(dis.readInt()));
		
		int numChrs=dis.readInt();
		
		for (int i=0;i<numChrs;i++) {
			int genesOnChr=dis.readInt();
			
			for (int j=0;j<genesOnChr;j++) {
				String id=dis.readUTF(); 
				String chr=dis.readUTF(); 
				
				long start=dis.readLong();
				long end=dis.readLong();
				long cdsStart=dis.readLong();
				long cdsEnd=dis.readLong();
				char orient=dis.readChar();
				
				String name="";
				if (!slim) name=dis.readUTF(); else dis.readUTF();
				
				String desc="";
				if (!slim) desc=dis.readUTF(); else dis.readUTF();
				
				int numExons=dis.readInt();
				
				AbstractList<long[]> exons=new ArrayList<long[]>();
				
				for (int k=0;k<numExons;k++) {
					exons.add(new long[]{dis.readLong(),dis.readLong()});
				}
				
				HashMap<String, String> props=null;
				
				int sizeProps=dis.readInt();
				if (!slim) {
					props=new HashMap<String, String>();
					
					for (int k=0;k<sizeProps;k++) {
						props.put(dis.readUTF(), dis.readUTF());
					}
				} else {
					for (int k=0;k<sizeProps;k++) {
						dis.readUTF(); 
						dis.readUTF();
					}
				}
				
				outDB.addGene(chr,id,start,end,orient,name,desc,cdsStart,cdsEnd,exons,props);
			}
		}
		
		dis.close();
		
		
		System.out.println(String.format("%,d",outDB.genesByID.size())+" identifiers");
		
		return outDB;
	}

	public void writeGTF(String filename) throws IOException {
		writeGTF(filename,null);
	}
	
	/**
	 * Opens the file, writes all genes as GTF, and closes it.
	 */
	public void writeGTF(String filename, Map<String,String> id2gene) throws IOException {
		BufferedWriter bw=OutputUtilities.openOutput(filename);
		writeGTF(bw,id2gene);
		bw.close();
	}

	
	/**
	 * Writes one GTF exon line per exon, turning the 0-based start into 1-based by adding one and
	 * leaving the end as is, so exon 0..100 becomes 1..100. A repeated identifier gets "*"
	 * appended until unused, and gene_id comes from id2gene when it has the (possibly suffixed)
	 * identifier.
	 */
	public void writeGTF(BufferedWriter bw, Map<String,String> id2gene) throws IOException {
		Set<String> usedIDs=new HashSet<String>();
		
		for (String chr : genes.keySet()) {
			for (LocatedGene g: genes.get(chr)) {
				String id=g.getIdentifier();
				
				while (usedIDs.contains(id)) id+="*";
				
				for (int exonInd=0;exonInd<g.sizeExons();exonInd++) {
					long[] exon=g.getExon(exonInd);
					
					// Any strand other than '-' is written as '+', exon_number counts from 1 in
					// list order, and properties are added only to exon lines.
					bw.write(chr+"\t.\texon\t"+(exon[0]+1)+"\t"+exon[1]+"\t1000\t"+(g.getOrientation()=='-' ? "-" : "+")+"\t.\t"+
							"gene_id \""+(id2gene!=null&&id2gene.containsKey(id)?id2gene.get(id):id)+"\";"+
							" exon_number \""+(exonInd+1)+"\";"+
							" exon_number_from_end \""+(g.sizeExons()-exonInd)+"\";"+
							" transcript_id \""+id+"\";");
					
					if (g.getProps()!=null) {
						for (String key: g.getProps().keySet()) {
							bw.write(" "+key+" \""+g.getProp(key)+"\";");
						}
					}
					
					bw.write("\n");
					
					// For coding genes a CDS line covers the part of the exon inside the CDS; for
					// example exon 100..300 with CDS 150..1000 gives CDS 151..300.
					if (g.getCdsStart()!=g.getCdsEnd()&&g.getCdsStart()<exon[1]&&g.getCdsEnd()>exon[0]) {
						bw.write(chr+"\t.\tCDS\t"+(1+Math.max(exon[0],g.getCdsStart()))+"\t"+(Math.min(exon[1],g.getCdsEnd()))+"\t1000\t"+(g.getOrientation()=='-' ? "-" : "+")+"\t.\t"+
								"gene_id \""+(id2gene!=null&&id2gene.containsKey(id)?id2gene.get(id):id)+"\";"+
								" transcript_id \""+id+"\";");
						bw.write("\n");
					}
				}
				
				usedIDs.add(id);
			}
		}
	}
	
	/**
	 * Writes identifier, chromosome, strand, start, end, CDS bounds, exon count and
	 * comma-terminated start and end lists; the -1 non-coding marker is written as 0.
	 */
	public void writeGenePred(String filename) throws IOException {
		BufferedWriter bw=OutputUtilities.openOutput(filename);
		
		for (String chr : genes.keySet()) {
			for (LocatedGene g: genes.get(chr)) {
				bw.write(g.getIdentifier());
				bw.write("\t"+chr+"\t"+g.getOrientation()+"\t"+g.getStart()+"\t"+g.getEnd()+"\t"+
						Math.max(0, g.getCdsStart())+"\t"+Math.max(0, g.getCdsEnd())+"\t"+g.sizeExons());
				bw.write("\t");
				for (long[] exon : g.getExons()) {
					
						bw.write(exon[0]+",");
				}
				bw.write("\t");
				for (long[] exon : g.getExons()) {
					bw.write(exon[1]+",");
				}
				
				bw.write("\n");
			}
		}
		
		bw.close();
	}
	
	/**
	 * Same columns as writeGenePred with the gene name placed first.
	 */
	public void writeRefFlat(String filename) throws IOException {
		//geneName	name	chrom	strand	txStart	txEnd	cdsStart	cdsEnd	exonCount	exonStarts	exonEnds
		
		BufferedWriter bw=OutputUtilities.openOutput(filename);
		
		for (String chr : genes.keySet()) {
			for (LocatedGene g: genes.get(chr)) {
				bw.write(g.getName());
				bw.write("\t"+g.getIdentifier());
				bw.write("\t"+chr+"\t"+g.getOrientation()+"\t"+g.getStart()+"\t"+g.getEnd()+"\t"+
						Math.max(0, g.getCdsStart())+"\t"+Math.max(0, g.getCdsEnd())+"\t"+g.sizeExons());
				bw.write("\t");
				for (long[] exon : g.getExons()) {
					bw.write(exon[0]+",");
				}
				bw.write("\t");
				for (long[] exon : g.getExons()) {
					bw.write(exon[1]+",");
				}
				
				bw.write("\n");
			}
		}
		
		bw.close();
	}
}
