/*
 * Scores windows of consecutive genes by conservation of gene order across seven species and
 * reports the average score. operate loads the gene-name mapping, the seven gene orders and the
 * pillar table. It then optionally strips sub-telomeric pillars, trims every gene order to the
 * remaining pillar genes, and builds the shared PillarBreakpointAnalysis in _pba. Windows are read
 * from the bicd file through the mapping, filtered by pillars, scored by evaluateWindow according
 * to _score, and stripped of NaN scores before averaging, ranking and the p-value step. _varob and
 * _pba are set only inside operate, so readBicd, readAllWindows and evaluateWindow depend on it
 * having run up to that point.
 */
package scripts;

import edu.mitetix.compbio.geneorder.GeneOrder;
import edu.mitetix.compbio.geneorder.PillarBreakpointAnalysis;
import edu.mitetix.compbio.geneorder.Pillars;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class SyntenyConservation extends ScriptBase {
	public static final String CONTIG_LENGTH_SCORE = "Contig Length Score";
	public static final String BP_NUMBER_SCORE = "Breakpoint Number Score";
	public static final String SINGLE_GENE_ORTHOLOG_COUNT = "Single gene conservation score";
	public static final String GENE_COUNT = "Gene count score (control)";
	public static final int ITER_COUNT = 1000;
	
	private String _windowsFile = "contigbic.bicd";
	private String _filterFile = "sub_tel_20.txt";
	
	/**
	 * Must equal one of the four score constants above, compared with equals; any other value
	 * makes evaluateWindow return NaN for every window, which operate then discards.
	 */
	private String _score = BP_NUMBER_SCORE;
	private String _pairScoreMethod = "Relative intact score";
	private Map _varob = null;
	private PillarBreakpointAnalysis _pba = null;
	private TaxonomyUniverse _tu = new TaxonomyUniverse();
	private GeneOrder _geneOrder = null;
	/**
	 * Lower bound applied to ss[1] in evaluateWindow for the breakpoint and contig-length scores;
	 * windows below it score NaN.
	 */
	private int _minPillars = 3;
	/**
	 * Holds the windows read by readBicd; after scoring, operate compacts the scored windows into
	 * its front while the array keeps its original length.
	 */
	private String[][] _contigs = null;
	private int[] filterIds = {23,32,75,11,21,55,62,76,20,29,27,56,35,46,7,68,80,70};
	/**
	 * Filled by readSubtelomers with the first tab field of each line of the filter file, then
	 * used to remove those genes' pillars.
	 */
	private HashSet _subtelomers = new HashSet();
	
	public SyntenyConservation() {
		
	}
	
	/**
	 * Keeps, in input order, only windows with exactly size genes; the result is a new array sized
	 * to the matches, empty if none match.
	 */
	public String[][] filterByWindowSize(String[][] windows, int size) {
		AbstractList rows = new ArrayList();
		for (int k = 0; k < windows.length; k++) {
			if (windows[k].length == size) {
				rows.add(windows[k]);
			}
		}
		String[][] out = new String[rows.size()][];
		rows.toArray(out);
		return out;
	}
	
	/**
	 * Adds each line's first tab-separated field to _subtelomers, so repeated ids collapse in the
	 * set; must run before the pillar removal in operate.
	 */
	public void readSubtelomers() throws IOException {
		System.out.println("Reading sub-telomeric genes...");
		BufferedReader read = new BufferedReader(new FileReader("moredata/YGO/"+_filterFile));
		String line = read.readLine();
		while (line != null) {
			String[] toks = line.split("\t");
			_subtelomers.add(toks[0]);
			if (toks[0].startsWith("YOL")) {
				int yy = 0;
			}
			
			line = read.readLine();
		}
		read.close();
	}
	
	/**
	 * Linear scan through sameWindow, so every window in collection must have the same length as
	 * window or sameWindow throws.
	 */
	public boolean containsWindow(String[][] collection, String[] window) {
		for (int k = 0; k < collection.length; k++) {
			if (sameWindow(collection[k],window)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Matches windows greedily one to one: each col1 window takes the first unmatched equal window
	 * in col2, and founds marks it so it cannot be reused. Returns {both, onlyfirst, onlysecond};
	 * e.g. col1 = [A, A, B] and col2 = [A, C] gives both 1, onlyfirst 2 (the second A and B) and
	 * onlysecond 1 (C). All compared windows must share a length, as sameWindow throws otherwise.
	 */
	public int[] computeCoverage(String[][] col1, AbstractList col2) {
		int both = 0;
		int onlyfirst = 0;
		int onlysecond = 0;
		boolean[] founds = new boolean[col2.size()];
		for (int i = 0; i < col1.length; i++) {
			String[] window1 = col1[i];
			boolean f = false;
			for (int j = 0; j < col2.size(); j++) {
				if (founds[j]) {
					continue;
				}
				
				String[] window2 = (String[])col2.get(j);
				if (sameWindow(window1,window2)) {
					both++;
					founds[j] = true;
					f = true;
					break;
				}
			}
			
			if (!f) {
				onlyfirst++;
				if (col2.size() > 4589 && ((String[])col2.get(4589)).length == window1.length) {
					sameWindow(window1, (String[])col2.get(4589));
				}
			}
		}
		
		// Any col2 window never claimed by a col1 window counts as present only in the second
		// collection.
		for (int i = 0; i < founds.length; i++) {
			if (!founds[i]) {
				onlysecond++;
			}
		}
		
		return new int[] {both, onlyfirst, onlysecond};
	}
	
	/**
	 * Writes one window per line with each gene followed by a tab, so every line ends with a
	 * trailing tab before the newline.
	 */
	public void writeWindows(AbstractList windows, String filename) throws IOException {
		BufferedWriter bw = new BufferedWriter(new FileWriter(filename));
		for (Iterator k = windows.iterator(); k.hasNext(); ) {
			String[] window = (String[])k.next();
			for (int j = 0; j < window.length; j ++) {
				bw.write(window[j] + "\t");
			}
			bw.write("\n");
		}
		
		bw.close();
		
	}
	
	/**
	 * Position-by-position equality, so the same genes in another order count as different; a null
	 * gene in window1 throws NullPointerException.
	 */
	public boolean sameWindow(String[] window1, String[] window2) {
		if (window1.length != window2.length) {
			throw new IllegalStateException("The windows are of different sizes");
		}
		for (int k = 0; k < window1.length; k++ ) {
			if (!window1[k].equals( window2[k]) ) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Returns NaN whenever a window should not count: an unknown _score, or too few pillars. The
	 * breakpoint and contig-length scores take ss[2] from _pba for S. cerevisiae, the ortholog
	 * score comes straight from _pba, and the gene-count control is just the window length.
	 */
	public float evaluateWindow(String[] window) {
		float res = Float.NaN;
		
		if ( (_score.equals(BP_NUMBER_SCORE)) ||
			 (_score.equals(CONTIG_LENGTH_SCORE)) )
		{
			float[] ss = null;
			if (_score.equals(BP_NUMBER_SCORE) ) {
				 ss = _pba.countBreakPoints( TaxonomyUniverse.getSaccharomycesCerevisiae(),
						 window);
			} else if (_score.equals(CONTIG_LENGTH_SCORE) ) {
				ss = _pba.countContigLengths( TaxonomyUniverse.getSaccharomycesCerevisiae(),
						 window);
			}
			// ss[1] is checked against _minPillars; with the default 3, a window whose ss[1] is 2
			// scores NaN whatever ss[2] holds.
			res = ss[2];
			
			if (ss[1] < _minPillars) {
				res = Float.NaN; // not within valid range
			}
		} else if (_score.equals(SINGLE_GENE_ORTHOLOG_COUNT)) {
			res = _pba.countOrthologs( TaxonomyUniverse.getSaccharomycesCerevisiae(),
					 window );
		} else if (_score.equals(GENE_COUNT)) {
			res = window.length;
		}
		
		return res;
	}
	
	/**
	 * The steps depend on their order. The mapping must be loaded before readBicd. Pillar
	 * filtering must happen before _pba is built, because _pba receives the trimmed gene orders.
	 * NaN windows must be removed before averaging and ranking.
	 */
	public void operate() throws IOException {
		// load varob mapping
		_varob = TranslationUtilities.loadMapping("moredata/YGO/varob.txt","\t",1,6);
		
		// read gene orders
		Map gos = new TreeMap();
		// A TreeMap keyed by Species, so the Species keys must be mutually comparable.
		gos.put( TaxonomyUniverse.getAshbyaGossypii(),
				 GeneOrder.createFromYGOBFormat( TaxonomyUniverse.getAshbyaGossypii(), 
						 "moredata/YGO/ygob_data/Agossypii_genome.tab"));
		gos.put( TaxonomyUniverse.getCandidaGlabrata(),
				 GeneOrder.createFromYGOBFormat( TaxonomyUniverse.getCandidaGlabrata(), 
						 "moredata/YGO/ygob_data/Cglabrata_genome.tab"));
		gos.put( TaxonomyUniverse.getKluyveromycesLactis(),
				 GeneOrder.createFromYGOBFormat( TaxonomyUniverse.getKluyveromycesLactis(), 
						 "moredata/YGO/ygob_data/Klactis_genome.tab"));
		gos.put( TaxonomyUniverse.getKluyveromycesWaltii(),
				 GeneOrder.createFromYGOBFormat( TaxonomyUniverse.getKluyveromycesWaltii(), 
						 "moredata/YGO/ygob_data/Kwaltii_genome.tab"));
		gos.put( TaxonomyUniverse.getSaccharomycesCastellii(),
				 GeneOrder.createFromYGOBFormat( TaxonomyUniverse.getSaccharomycesCastellii(), 
						 "moredata/YGO/ygob_data/Scastellii_genome.tab"));
		// The S. cerevisiae order is also kept in _geneOrder.
		_geneOrder = GeneOrder.createFromYGOBFormat( TaxonomyUniverse.getSaccharomycesCerevisiae(), 
				 "moredata/YGO/ygob_data/Scerevisiae_genome.tab");
		gos.put( TaxonomyUniverse.getSaccharomycesCerevisiae(),_geneOrder);
		
		gos.put( TaxonomyUniverse.getSaccharomycesKluyveri(),
				 GeneOrder.createFromYGOBFormat( TaxonomyUniverse.getSaccharomycesKluyveri(), 
						 "moredata/YGO/ygob_data/Skluyveri_genome.tab"));
		
		Species[] specs = new Species[] {
				 TaxonomyUniverse.getCandidaGlabrata(),
				 TaxonomyUniverse.getSaccharomycesCastellii(),
				 TaxonomyUniverse.getSaccharomycesCerevisiae(),
				 TaxonomyUniverse.getAshbyaGossypii(),
				 TaxonomyUniverse.getKluyveromycesLactis(),
				 TaxonomyUniverse.getKluyveromycesWaltii(),
				 TaxonomyUniverse.getSaccharomycesKluyveri(),
				 TaxonomyUniverse.getSaccharomycesCerevisiae(),
				 TaxonomyUniverse.getSaccharomycesCastellii(),
				 TaxonomyUniverse.getCandidaGlabrata()					
		};
		
		Species[] used_specs = new Species[] {
				 TaxonomyUniverse.getCandidaGlabrata(),
				 TaxonomyUniverse.getSaccharomycesCastellii(),
				 TaxonomyUniverse.getSaccharomycesCerevisiae(),
				 TaxonomyUniverse.getAshbyaGossypii(),
				 TaxonomyUniverse.getKluyveromycesLactis(),
				 TaxonomyUniverse.getKluyveromycesWaltii(),
				 TaxonomyUniverse.getSaccharomycesKluyveri(),
				 TaxonomyUniverse.getSaccharomycesCerevisiae(),
				 TaxonomyUniverse.getSaccharomycesCastellii(),
				 TaxonomyUniverse.getCandidaGlabrata()					
		};
		
		// read pillars
		Pillars pillars = new Pillars( specs,
				 used_specs );
		pillars.readYGOBPillars("moredata/YGO/ygob_data/Pillars.tab");
		
		System.out.println("Got " + pillars.sizePillars() + " pillars");
		
		// filter pillars in relation to telomeres
		if (_filterFile != null) {
			// Removes pillars containing listed S. cerevisiae genes, then trims each species' gene
			// order to the genes still in its pillars, so all orders see the same reduced pillar
			// set.
			readSubtelomers();
			pillars.removePillars( TaxonomyUniverse.getSaccharomycesCerevisiae(),
						_subtelomers );
			for (Iterator j = gos.keySet().iterator(); j.hasNext(); ) {
				Species sp = (Species)j.next();
				GeneOrder go = (GeneOrder)gos.get(sp);
				
				go.retainGenes(pillars.getAllGenes(sp));
			}
		}
		
		// init PillarBreakpointAnalysis
		_pba = new PillarBreakpointAnalysis(pillars, gos, _pairScoreMethod);
		
		// read bicd options
		_contigs = readBicd("moredata/YGO/" + _windowsFile); 
		System.out.println("Got " + _contigs.length + " contibic windows");
		// Windows hold S. cerevisiae gene names, matching the species passed here; the counts
		// printed before and after show how many windows the filter dropped.
		_contigs = _pba.filterWindowsByPillars( TaxonomyUniverse.getSaccharomycesCerevisiae(),
				_contigs, 4);
		System.out.println("Survived filtering " + _contigs.length + " contibic windows");
		System.out.println("Starting analysis with " + _contigs.length + " windows and " +
				pillars.sizePillars() + " pillars.");
		// score windows
		float[] conscores = new float[_contigs.length];
		for (int k = 0; k < _contigs.length; k++) {
			String[] window = _contigs[k];
			conscores[k] = evaluateWindow(window);
		}
		
		int count = 0;
		// allcontigs aliases _contigs rather than copying it, so compaction writes into the same
		// array; this works because count never exceeds k.
		float[] allscores = conscores;
		String[][] allcontigs = _contigs;
	
		// Keeps scores and windows aligned: for i below the non-NaN count, conscores[i] and
		// _contigs[i] describe the same window.
		conscores = new float[countNonNaNs(allscores)];
		for (int k = 0; k < allscores.length; k++) {
			if (!Float.isNaN(allscores[k])) {
				conscores[count] = allscores[k];
				_contigs[count] = allcontigs[k];
				count++;
			}
		}
		
		// average score
		float conscore = average(conscores);
		System.out.println("Average score is " + conscore);
		
		// Top results read ranks from the end and bottom results from the start; each printed line
		// pairs the score at position r with the window at index ranks[r].
		int[] ranks = VecCalc.sortWithRanks(conscores);
		// Each list is capped at min(10, n), so with 7 scored windows both lists print all 7.
		int top = (10 < ranks.length) ? 10 : ranks.length;
		int bottom = (10 < ranks.length) ? 10 : ranks.length;
		
		System.out.println("*-*-*-*-*-* Top results... *-*-*-*-*-*-*");
		for (int k = 0; k < top; k++) {
			int r = ranks.length - k - 1;
			int oldInd = ranks[r];
			System.out.println(conscores[r] + "\t" + buildString(_contigs[oldInd]) );
		}
		
		System.out.println("*-*-*-*-*-* Bottom results... *-*-*-*-*-*-*");
		for (int k = 0; k < bottom; k++) {
			int oldInd = ranks[k];
			System.out.println(conscores[k] + "\t" + buildString(_contigs[oldInd]) );
		}
		
		
		// get random size counts 
		String[][] scored = Arrays.copyOf(_contigs, conscores.length);
		int[] sizeCounts = getSizeCounts(scored);
		
		// generate many random averages
		int iters = ITER_COUNT;
		float[] randoms = generateRandomScores(sizeCounts, scored.length, iters);
		Arrays.sort(randoms);
		int pos = Arrays.binarySearch(randoms,conscore);
		System.out.println("Position is " + pos);
		// binarySearch returns the index if found, or -(insertion point)-1 otherwise, so abs
		// approximates how many random averages lie below conscore. Dividing by iters and folding
		// values above 0.5 keeps the result between 0 and 0.5; e.g. pos -951 with 1000 iterations
		// gives 0.951, reported as 0.049.
		float pval = (float)Math.abs(pos)/(float)iters;
		if (pval > 0.5) {pval = 1.0f - pval;}
		System.out.println("p-value is " + pval);
	}
	
	/**
	 * Returns a new array of the non-NaN values in their original order; empty input gives an
	 * empty array.
	 */
	public float[] filterNaNs(float[] vec) {
		int count = 0;
		float[] out = new float[countNonNaNs(vec)];
		for (int k = 0; k < vec.length; k++) {
			if (!Float.isNaN(vec[k])) {
				out[count++] = vec[k];
			}
		}
		return out;
	}
	
	public int countNonNaNs(float[] vec) {
		int count = 0;
		for (int k = 0; k < vec.length; k++) {
			if (!Float.isNaN(vec[k])) {
				count++;
			}
		}
		return count;
	}
	
	/**
	 * Joins the entries with commas and leaves a trailing comma; e.g. {"A","B"} gives "A,B,".
	 */
	public String buildString(String[] vec) {
		String out = "";
		for (int k = 0; k < vec.length; k++) { 
			out += vec[k] + ",";
		}
		return out;
	}
	
	/**
	 * Same comma-joined format for ints; e.g. {1,2} gives "1,2,".
	 */
	public String buildString(int[] vec) {
		String out = "";
		for (int k = 0; k < vec.length; k++) { 
			out += vec[k] + ",";
		}
		return out;
	}
	
	
	
	/**
	 * Histogram of window lengths indexed by length; a window of 20 or more genes throws
	 * ArrayIndexOutOfBoundsException. E.g. windows of lengths 4, 4 and 5 give counts[4] = 2 and
	 * counts[5] = 1.
	 */
	public int[] getSizeCounts(String[][] windows) {
		int[] counts = new int[20];
		for (int k = 0; k < windows.length; k++) {
			counts[windows[k].length]++;
		}
		
		return counts;
	}
	
	public float[] generateRandomScores(int[] sizeCounts, int windowCount, int iterations) throws IOException {
		// random window sampling is not available in this build
		throw new Error("Unresolved compilation problem: \n\tThe method drawRandomIndices(int, int[]) is undefined for the type InteractionMapSampler\n");
	}
	
	/**
	 * Mean of the non-NaN entries; if there are none, including an empty array, it returns 0/0,
	 * which is NaN.
	 */
	public float average(float[] scores) {
		float sum = 0.0f;
		int count = 0;
		for (int k = 0; k < scores.length; k++) {
			if (!Float.isNaN(scores[k]))  {
				sum += scores[k];
				count++;
			}
		}
		return sum/(float)count;
	}
	
	private boolean filteredOut(int ind) {
		for (int k = 0; k < filterIds.length; k++) {
			if (filterIds[k] == ind) {
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * Groups consecutive lines that share the first column into windows and skips lines whose
	 * second column is not exactly "1". Each kept gene in the third column is translated through
	 * _varob, so the mapping must be loaded first. A cluster id that reappears after another id
	 * starts a new window instead of joining the old one.
	 */
	public String[][] readBicd(String filename) throws IOException {
		AbstractList rows = new ArrayList();
		BufferedReader br = new BufferedReader(new FileReader(filename));
		String line = "";
		String prevClust = null;
		AbstractList curClust = null;
		while (line != null) {
			line = br.readLine();
			if (line == null) {break;}
			String[] toks = line.split("\t");
			if (!toks[1].equals("1")) { continue;}
			
			// A new cluster id closes the current window; the first kept line has nothing to
			// close.
			if (prevClust == null || !prevClust.equals(toks[0])) {
				if (prevClust != null) {
					String[] window = new String[curClust.size()];
					curClust.toArray(window);
					rows.add(window);
				}
				curClust = new ArrayList();
				
			}
			
			curClust.add( _varob.get(toks[2]) );
			prevClust = toks[0];
		}
		br.close();
		
		// keep the last cluster as well
		if (prevClust != null) {
			String[] window = new String[curClust.size()];
			curClust.toArray(window);
			rows.add(window);
		}
		
		String[][] out = new String[rows.size()][];
		rows.toArray(out);
		return out;
	}
	
	/**
	 * Each line becomes one window, and every tab-separated token is replaced in place by its
	 * _varob translation.
	 */
	public String[][] readAllWindows(String filename) throws IOException {
		AbstractList rows = new ArrayList();
		BufferedReader br = new BufferedReader(new FileReader(filename));
		String line = "";
		while (line != null) {
			line = br.readLine();
			if (line == null) {break;}
			String[] toks = line.split("\t");
			for (int k = 0; k < toks.length; k++) {
				toks[k] = (String)_varob.get(toks[k]);
			}
			rows.add(toks);
		}
		br.close();
		String[][] out = new String[rows.size()][];
		rows.toArray(out);
		return out;
	}
			
	
	
	/**
	 * Runs the full analysis with the default field values; command-line arguments are ignored.
	 */
	public static final void main(String[] args) throws IOException {
		SyntenyConservation sc = new SyntenyConservation();
		sc.operate();
		
	}
	
}
