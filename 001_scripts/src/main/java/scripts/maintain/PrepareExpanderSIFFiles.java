/*
 * Builds protein interaction networks for several organisms and writes each one as a SIF file
 * through SIFParser. The sources are tab-separated edge lists or the gzipped IntAct table. Each
 * prepare method creates an empty InteractionMap and fills it through one of three readers.
 * loadSimple reads raw id pairs, readWithMapping translates pairs through a lookup table, and
 * readIntAct keeps same-organism IntAct rows whose UniProt ids map to genes. The method then
 * prints node and edge counts and writes the file into the working directory. Calling readers
 * several times on one map merges their edges, and every edge is added with the shared
 * dummySource.
 */
package scripts.maintain;

import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.InteractionSource;
import edu.mitetix.compbio.interaction.InteractionType;
import edu.mitetix.compbio.interaction.parsers.SIFParser;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.ProgressManager;
import edu.mitetix.compbio.util.Strings;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Map;

import scripts.ScriptBase;

public class PrepareExpanderSIFFiles extends ScriptBase {

	
	/**
	 * Source object attached to every edge added by all three readers. All its text fields are "-"
	 * and its type is protein-protein.
	 */
	InteractionSource dummySource = new InteractionSource("-", "-", InteractionType.PROTEIN_PROTEIN, "-", "-", "-", "-");
	
	public PrepareExpanderSIFFiles() {
		
	}
	
	/**
	 * Takes the first and second tab-separated columns as the two interactor ids.
	 */
	public void loadSimple(String filename, InteractionMap im) throws IOException {
		loadSimple(filename, im, 1, 2);
	}
	
	/**
	 * Adds one edge per data line, taking ids from the 1-based columns col1 and col2. For example,
	 * 3 and 6 read toks[2] and toks[5]. The printed count includes every data line read.
	 */
	public void loadSimple(String filename, InteractionMap im, int col1, int col2) throws IOException {
		BufferedReader br = OutputUtilities.openInput(filename);
		try {
			int totalCount = 0;
			String line = br.readLine();
			// The second readLine replaces the first, so the first line is never parsed. After it,
			// any lines starting with '#' are skipped before data begins.
			line = br.readLine();
			while (line.charAt(0)=='#') {
				line = br.readLine();
			}
			while (line!=null) {
				{
					String[] toks = line.split("\t");
					String id1 = toks[col1-1];
					String id2 = toks[col2-1];
					im.addInteractionSource(id1, id2, dummySource, false, "");
				}
				line = br.readLine();
				totalCount++;
			}
		
			System.out.println("Read in " + totalCount + " edges");
		} finally {
			br.close();
		}
	}
	
	
	/**
	 * The human network comes from a single two-column edge list.
	 */
	public void prepareHuman() throws IOException {
		InteractionMap im = new InteractionMap("-");
		
		loadSimple(getRoot() + "interactions/hsa/Rual_processed.txt", im);
		
		System.out.println("Network has " + im.sizeInteractions() + " edges between " + im.sizeInteractors() + " nodes");
		SIFParser sifParse = new SIFParser();
		sifParse.writeInteractionFile("Expander.hsa.RualNature05.sif", im, new ProgressManager(false));
	}
	
	
	
	
	
	
	
	
	
	
	
	
	
	/**
	 * Works like loadSimple, but reads the first two columns and translates each through map2gene.
	 * A pair is kept only when both ids have an entry, so a row whose second id is missing from
	 * the map counts toward the total but adds no edge.
	 */
	public void readWithMapping(String filename, InteractionMap im, Map<String, String> map2gene) throws IOException {
		int totalCount = 0;
		int addedCount = 0;
		
		BufferedReader br = OutputUtilities.openInput(filename);
		String line = br.readLine();
		// The header is handled as in loadSimple: the first line is dropped and the '#' lines that
		// follow are skipped.
		line = br.readLine();
		while (line.charAt(0)=='#') {
			line = br.readLine();
		}
		while (line!=null) {
			String[] toks = line.split("\t");
			// Lines with fewer than two tab-separated fields are skipped and not counted in
			// totalCount.
			if (toks.length<2) {
				line = br.readLine();
				continue;
			}
			
			String id1 = map2gene.get(toks[0]);
			String id2 = map2gene.get(toks[1]);
			
			if (id1!=null && id2!=null) {
				im.addInteractionSource(id1, id2, dummySource, false, "");
				addedCount++;
			}
			line = br.readLine();
			totalCount++;
		}
		System.out.println("Added " + addedCount + " out of " + totalCount + " interactions");
		br.close();
	}
	
	public void prepareCElegans() throws IOException {
		InteractionMap im = new InteractionMap("-");
		
		loadSimple(getRoot() + "interactions/cel/SimonisNatMethods08/nmeth.1279-S3.txt", im);
		
		System.out.println("Network has  " + im.sizeInteractions() + " edges between " + im.sizeInteractors() + " nodes");
		SIFParser sifParse = new SIFParser();
		sifParse.writeInteractionFile("Expander.cel.SimonisNatMethods08.sif", im, new ProgressManager(false));
	}
	
	
	
	/**
	 * The three yeast files are loaded into one map, so the written network is their union.
	 */
	public void prepareYeast() throws IOException {
		InteractionMap im = new InteractionMap("-");
		
		loadSimple(getRoot() + "interactions/sce/CCSB/Collins.txt", im);
		loadSimple(getRoot() + "interactions/sce/CCSB/LC_multiple.txt", im);
		loadSimple(getRoot() + "interactions/sce/CCSB/Y2H_union.txt", im);
		
		System.out.println("Network has " + im.sizeInteractions() + " edges between " + im.sizeInteractors() + " nodes");
		SIFParser sifParse = new SIFParser();
		sifParse.writeInteractionFile("Expander.sce.United.sif", im, new ProgressManager(false));
	}
	
	
	
	/**
	 * The four fly files are merged into one network the same way.
	 */
	public void prepareFly() throws IOException {
		InteractionMap im = new InteractionMap("-");
		
		loadSimple(getRoot() + "interactions/dme/DroID/DroID_curagen_yth.txt", im);
		loadSimple(getRoot() + "interactions/dme/DroID/DroID_finley_yth.txt", im);
		loadSimple(getRoot() + "interactions/dme/DroID/DroID_hybrigenics_yth.txt", im);
		loadSimple(getRoot() + "interactions/dme/DroID/DroID_otherphysical.txt", im);
		System.out.println("Network has " + im.sizeInteractions() + " edges between " + im.sizeInteractors() + " nodes");
		SIFParser sifParse = new SIFParser();
		sifParse.writeInteractionFile("Expander.dme.DroID.sif", im, new ProgressManager(false));
	}
	
	
	
	
	
	/**
	 * Returns the gene id for the first "uniprotkb:"-prefixed entry in a '|'-separated id field,
	 * or null. Entries with other prefixes are passed over. Once a uniprotkb entry is found the
	 * search ends whether or not it maps, so "intact:A|uniprotkb:X1|uniprotkb:X2" looks up only X1
	 * and returns null if X1 is not in uniprot2gene.
	 */
	public String getGeneId(String tok, Map<String, String> uniprot2gene) {
		
		String[] toks = tok.split("\\|");
		
		for (String id : toks) {
			String[] subToks = id.split(":");
			if (!subToks[0].equals("uniprotkb")) continue;
			String gene1 = uniprot2gene.get(subToks[1]);
			if (gene1!=null) {
				return gene1;
			}
			break;
		}
		return null;
	}
	
		
		/*
		#ID(s) interactorA			#<1>
		ID(s) interactorB			#<2>
		Alt. ID(s) interactorA		#<3>
		Alt. ID(s) interactorB		#<4>
		Alias(es) interactorA		#<5>
		Alias(es) interactorB		#<6>
		Interaction detection method(s)		#<7>
		Publication 1st author(s)			#<8>
		Publication Identifier(s)			#<9>
		Taxid interactor A			#<10><NCBI taxonomy identifier>
		Taxid interactor B			#<11><NCBI taxonomy identifier>
		Interaction type(s)			#<12>
		Source database(s)			#<13>
		Interaction identifier(s)	#<14>
		Confidence value(s)			#<15>
		 */

		public void readIntAct(String taxaID, InteractionMap im, Map<String, String> uniprot2gene) throws IOException {
			// Adds an edge for each IntAct row whose two interactors both have taxon taxaID and
			// both resolve to a gene through getGeneId. totalCount counts rows that pass the
			// organism filter, including rows later dropped for lack of a mapping.
			int totalCount = 0;
			int addedCount = 0;
			
			// A single buffer, sized to the fifteen columns listed above, is shared across all
			// lines.
			String[] toks = new String[15];
			
			BufferedReader br = OutputUtilities.openInput(getRoot() + "interactions/IntAct/intact.txt.gz", OutputUtilities.CompressionType.GZIP);
			// The first line holds the column names and is skipped.
			String line = br.readLine();
			
			while (true) 
			{
				line = br.readLine();
				if (line==null) break;
				Strings.splitIntoBuffer(line, "\t", toks);
				// Rows with no taxon for either interactor are skipped before the substring below,
				// which needs a '(' in the field.
				if (toks[9].equals("-") || toks[10].equals("-"))
					continue;
				
				// Takes the text from the seventh character up to the first '(', so "taxid:123(x)"
				// gives "123". The result is compared with taxaID as a string.
				String taxa1 = toks[9].substring(6, toks[9].indexOf('('));
				if (!taxa1.equals(taxaID)) continue;		//allow only same organism interactions
				String taxa2 = toks[10].substring(6, toks[10].indexOf('('));
				if (!taxa2.equals(taxaID)) continue;

				String gene1 = getGeneId(toks[0], uniprot2gene);
				String gene2 = getGeneId(toks[1], uniprot2gene);
				
				// Rows where either side has no gene id are dropped.
				if (gene1!=null && gene2!=null) {
					im.addInteractionSource(gene1, gene2, dummySource, false, "");
				}
				
				totalCount++;
			}
			
			System.out.println(totalCount + " interactions for species " + taxaID);
			br.close();
		}
	
	
		/**
		 * The mouse, rat, human and chicken methods differ only in the mapping file, taxon id and
		 * output name passed to this same load-and-write sequence.
		 */
		public void prepareMouse() throws IOException {
			InteractionMap im = new InteractionMap("-");
			
			Map<String, String> uniprot2gene = TranslationUtilities.loadMapping(getRoot() + "conversion/mmu/UniProt2EntrezGene.txt");
			
			readIntAct("10090", im, uniprot2gene);
			
			System.out.println("Network has " + im.sizeInteractions() + " edges between " + im.sizeInteractors() + " nodes");
			SIFParser sifParse = new SIFParser();
			sifParse.writeInteractionFile("Expander.mmu.IntAct.sif", im, new ProgressManager(false));
		}
		
		public void prepareRat() throws IOException {
			InteractionMap im = new InteractionMap("-");
			
			Map<String, String> uniprot2gene = TranslationUtilities.loadMapping(getRoot() + "conversion/rno/UniProt2Gene.txt");
			
			readIntAct("10116", im, uniprot2gene);
			
			System.out.println("Network has " + im.sizeInteractions() + " edges between " + im.sizeInteractors() + " nodes");
			SIFParser sifParse = new SIFParser();
			sifParse.writeInteractionFile("Expander.rno.IntAct.sif", im, new ProgressManager(false));
		}
		
		
		public void prepareHumanIntAct() throws IOException {
			InteractionMap im = new InteractionMap("-");
			
			Map<String, String> uniprot2gene = TranslationUtilities.loadMapping(getRoot() + "conversion/hsa/UniProt2Gene.txt");
			
			readIntAct("9606", im, uniprot2gene);
			
			System.out.println("Network has " + im.sizeInteractions() + " edges between " + im.sizeInteractors() + " nodes");
			SIFParser sifParse = new SIFParser();
			sifParse.writeInteractionFile("Expander.hsa.IntAct.sif", im, new ProgressManager(false));
		}
		
		public void prepareChicken() throws IOException {
			InteractionMap im = new InteractionMap("-");
			
			Map<String, String> uniprot2gene = TranslationUtilities.loadMapping(getRoot() + "conversion/gga/UniProt2Gene.txt");
			
			readIntAct("9031", im, uniprot2gene);
			
			System.out.println("Network has " + im.sizeInteractions() + " edges between " + im.sizeInteractors() + " nodes");
			SIFParser sifParse = new SIFParser();
			sifParse.writeInteractionFile("Expander.gga.IntAct.sif", im, new ProgressManager(false));
		}
		
		public void prepareArabidopsis() throws IOException {
			InteractionMap im = new InteractionMap("-");
			
			
			// Arabidopsis edges come from the third and sixth columns of the table rather than the
			// first two.
			loadSimple(getRoot() + "interactions/ath/TairProteinInteraction.20071002.txt", im, 3, 6);
			
			System.out.println("Network has " + im.sizeInteractions() + " edges between " + im.sizeInteractors() + " nodes");
			SIFParser sifParse = new SIFParser();
			sifParse.writeInteractionFile("Expander.ath.TAIR.sif", im, new ProgressManager(false));
		}
		
		
		public void prepareEColi() throws IOException {
			InteractionMap im = new InteractionMap("-");
			
			// E. coli rows are translated through a name-to-UniProt table, so the network's nodes
			// are whatever ids that table maps to.
			Map<String, String> map2gene = TranslationUtilities.loadMapping(getRoot() + "conversion/eco/Name2UniProt.txt");
			
			readWithMapping(getRoot() + "interactions/eco/ArifuzzamanGR06.txt", im, map2gene);
			
			System.out.println("Network has " + im.sizeInteractions() + " edges between " + im.sizeInteractors() + " nodes");
			SIFParser sifParse = new SIFParser();
			sifParse.writeInteractionFile("Expander.eco.Arifuzzaman06.sif", im, new ProgressManager(false));
		}
		
	
	
	/**
	 * Runs only the E. coli preparation; the other prepare methods run only when called from here.
	 */
	public static final void main(String[] args) throws IOException {
		PrepareExpanderSIFFiles script = new PrepareExpanderSIFFiles();
		
		script.prepareEColi();
	}
}
