package scripts.zf;
import edu.mitetix.compbio.genedb.DefaultDomainLoader;
import edu.mitetix.compbio.genedb.NCBIGeneDB;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;
import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import scripts.ScriptBase;

public class NeurodAnalysis extends ScriptBase{

	/**
	 * Compares mouse NeuroD1 target sets with zebrafish target and knockdown sets, all in mouse
	 * gene IDs. Overlaps are printed against three backgrounds: genes with orthologs, zf-expressed
	 * genes, and mouse core targets.
	 */
	public void identifyConservedCircuitsInMouse() throws IOException{
		
		Species mouseSpecies = TaxonomyUniverse.getMouse();
		NCBIGeneDB mouseGeneDB = (NCBIGeneDB) new DefaultDomainLoader(getRoot()).loadDefault(mouseSpecies);
		
		
		// Columns 1 and 2 of this tab-separated file map transcript IDs to gene IDs. Every mouse
		// report set below goes through this map, so the sets hold gene IDs.
		Map<String, String> mouseTranscript2Gene = TranslationUtilities.loadMapping(getRoot() + "conversion/mmu/mm9.ens60.enst2ensg.txt" , "\t", 1, 2);
		Set<String> mNeurodCore = TranslationUtilities.translate(OutputUtilities.readIds("W:\\labuser\\zf\\datasets\\reports\\" + "mNeuroD1 E13.core.txt"), mouseTranscript2Gene);
		Set<String> mNeurodClose = TranslationUtilities.translate(OutputUtilities.readIds("W:\\labuser\\zf\\datasets\\reports\\" + "mNeuroD1 E13.close.txt"), mouseTranscript2Gene);

		Set<String> mNeurodNotE2f1Core = TranslationUtilities.translate(OutputUtilities.readIds("W:\\labuser\\zf\\datasets\\reports\\" + "mNeurod-E2f1.core.txt"), mouseTranscript2Gene);
		Set<String> mNeurodE2f1Core = TranslationUtilities.translate(OutputUtilities.readIds("W:\\labuser\\zf\\datasets\\reports\\" + "mNeurod+E2f1.core.txt"), mouseTranscript2Gene);

		Set<String> mNeurodNotE2f1Close = TranslationUtilities.translate(OutputUtilities.readIds("W:\\labuser\\zf\\datasets\\reports\\" + "mNeurod-E2f1.close.txt"), mouseTranscript2Gene);
		Set<String> mNeurodE2f1Close = TranslationUtilities.translate(OutputUtilities.readIds("W:\\labuser\\zf\\datasets\\reports\\" + "mNeurod+E2f1.close.txt"), mouseTranscript2Gene);

		
		// Identify zf targets that have homologs in mouse
		Set<String> zfOrthologsBG = new HashSet<String>();
		// Indices into zfSets follow the order of this path array: 0 up, 1 down, 2 high_exp, 3
		// exp, 4 core, 5 extended, 6 close. Reordering the paths changes what the picks below
		// refer to. zfOrthologsBG goes in empty, and the retainAll calls after this use its
		// contents as the ortholog background.
		Set[] zfSets = loadZFSetsInMouse(new String[]{}, new String[]{
				"W:\\labuser\\zf\\datasets\\reports\\" + "dr.up_genes.txt", 
				"W:\\labuser\\zf\\datasets\\reports\\" + "dr.down_genes.txt", 
				"W:\\labuser\\zf\\datasets\\reports\\" + "dr." + "high_exp.txt", 
				"W:\\labuser\\zf\\datasets\\reports\\" + "dr." + "exp.txt", 
				"W:\\labuser\\zf\\datasets\\reports\\" + "drNeurodV2." + "HQ.core.txt", 
				"W:\\labuser\\zf\\datasets\\reports\\" + "drNeurodV2." + "HQ.extended.txt", 
				"W:\\labuser\\zf\\datasets\\reports\\" + "drNeurodV2." + "HQ.close.txt"
				}, zfOrthologsBG, false, false);

		// Which of the mouse targets have zf orthologs?
		mNeurodCore.retainAll(zfOrthologsBG);
		// Only the three core sets are narrowed here; the close sets keep every translated gene.
		// This narrowing has to stay before the getOverlap calls, so that conservedCore and the
		// sets built from it hold only genes with orthologs.
		mNeurodNotE2f1Core.retainAll(zfOrthologsBG);
		mNeurodE2f1Core.retainAll(zfOrthologsBG);
		
		Set<String> zfUp = zfSets[0];
		Set<String> zfDown = zfSets[1];
		Set<String> zfExpressed = zfSets[3];
		Set<String> zfCore = zfSets[4];
		Set<String> zfClose = zfSets[6];
		// Mouse sets are compared with zfSets entries directly, so both sides must use the same
		// gene identifiers.
		Set<String> conservedCore = CollectionUtil.getOverlap(mNeurodCore, zfCore);
		Set<String> conservedClose = CollectionUtil.getOverlap(mNeurodClose, zfClose);
		Set<String> conservedAndUp = CollectionUtil.getOverlap(zfUp, conservedCore);
		Set<String> conservedAndDown = CollectionUtil.getOverlap(zfDown, conservedCore);
		
		// mNeurodCore was already narrowed to zfOrthologsBG, so this count equals its size.
		System.out.println(CollectionUtil.sizeOverlap(mNeurodCore, zfOrthologsBG) + "\tmouse core targets with an ortholog in zf");
		System.out.println(CollectionUtil.sizeOverlap(zfCore, zfOrthologsBG) + "\tzf core targets with an ortholog in mouse");
		System.out.println(CollectionUtil.sizeOverlap(mNeurodClose, zfOrthologsBG) + " mouse close targets with an ortholog in zf");
		System.out.println(CollectionUtil.sizeOverlap(zfClose, zfOrthologsBG) + " zf close targets with an ortholog in mouse");
		reportOverlap(mNeurodCore, zfCore, zfOrthologsBG, "conserved core targets between ZF and mouse");
		reportOverlap(mNeurodClose, zfClose, zfOrthologsBG, "conserved close targets between ZF and mouse");
		reportOverlap(mNeurodE2f1Core, zfCore, zfOrthologsBG, "conserved +E2f1 core targets between ZF and mouse");
		reportOverlap(mNeurodE2f1Close, zfClose, zfOrthologsBG, "conserved +E2f1 close targets between ZF and mouse");
		reportOverlap(mNeurodNotE2f1Core, zfCore, zfOrthologsBG, "conserved -E2f1 core targets between ZF and mouse");
		reportOverlap(mNeurodNotE2f1Close, zfClose, zfOrthologsBG, "conserved -E2f1 close targets between ZF and mouse");

		System.out.println("****** ZF sorting");
		reportOverlap(zfUp, conservedCore, zfOrthologsBG, "conserved core targets are up-regulated in ZF NeuroD MO");
		reportOverlap(zfDown, conservedCore, zfOrthologsBG, "conserved core targets are down-regulated in ZF NeuroD MO");
		reportOverlap(zfUp, conservedClose, zfOrthologsBG, "conserved close targets are up-regulated in ZF NeuroD MO");
		reportOverlap(zfDown, conservedClose, zfOrthologsBG, "conserved close targets are down-regulated in ZF NeuroD MO");

		reportOverlap(zfUp, mNeurodCore, zfOrthologsBG, "mouse core targets are up-regulated in ZF NeuroD MO");
		reportOverlap(zfDown, mNeurodCore, zfOrthologsBG, "mouse core targets are down-regulated in ZF NeuroD MO");
		reportOverlap(zfUp, mNeurodClose, zfOrthologsBG, "mouse core targets are up-regulated in ZF NeuroD MO");
		reportOverlap(zfDown, mNeurodClose, zfOrthologsBG, "mouse core targets are down-regulated in ZF NeuroD MO");
		
		reportOverlap(zfCore, zfUp, zfOrthologsBG, "ZF core targets are up-regulated in ZF NeuroD MO");
		reportOverlap(zfCore, zfDown, zfOrthologsBG, "ZF core targets are down-regulated in ZF NeuroD MO");
		
		reportOverlap(zfClose, zfUp, zfOrthologsBG, "ZF close targets are up-regulated in ZF NeuroD MO");
		reportOverlap(zfClose, zfDown, zfOrthologsBG, "ZF close targets are down-regulated in ZF NeuroD MO");
		
		reportOverlap(zfUp, mNeurodNotE2f1Core, zfOrthologsBG, "mouse not E2f1 targets are up-regulated in ZF NeuroD MO");
		reportOverlap(zfDown, mNeurodNotE2f1Core, zfOrthologsBG, "mouse not E2f1 targets are down-regulated in ZF NeuroD MO");
		
		reportOverlap(zfUp, CollectionUtil.getOverlap(mNeurodNotE2f1Core, conservedCore), zfOrthologsBG, "Conserved and mouse not E2f1 targets are up-regulated in ZF NeuroD MO");
		reportOverlap(zfDown, CollectionUtil.getOverlap(mNeurodNotE2f1Core, conservedCore), zfOrthologsBG, "Conserved and mouse not E2f1 targets are down-regulated in ZF NeuroD MO");
		
		// The same comparisons repeated with zf-expressed genes (zfSets[3]) as the background
		// instead of the ortholog set.
		System.out.println("****** ZF sorting, out of expressed genes");
		reportOverlap(zfUp, conservedCore, zfExpressed, "conserved core targets are up-regulated in ZF NeuroD MO");
		reportOverlap(zfDown, conservedCore, zfExpressed, "conserved core targets are down-regulated in ZF NeuroD MO");
		reportOverlap(zfUp, conservedClose, zfExpressed, "conserved close targets are up-regulated in ZF NeuroD MO");
		reportOverlap(zfDown, conservedClose, zfExpressed, "conserved close targets are down-regulated in ZF NeuroD MO");

		reportOverlap(zfUp, mNeurodCore, zfExpressed, "mouse core targets are up-regulated in ZF NeuroD MO");
		reportOverlap(zfDown, mNeurodCore, zfExpressed, "mouse core targets are down-regulated in ZF NeuroD MO");
		reportOverlap(zfUp, mNeurodClose, zfExpressed, "mouse core targets are up-regulated in ZF NeuroD MO");
		reportOverlap(zfDown, mNeurodClose, zfExpressed, "mouse core targets are down-regulated in ZF NeuroD MO");
		
		reportOverlap(zfCore, zfUp, zfExpressed, "ZF core targets are up-regulated in ZF NeuroD MO");
		reportOverlap(zfCore, zfDown, zfExpressed, "ZF core targets are down-regulated in ZF NeuroD MO");
		
		reportOverlap(zfClose, zfUp, zfExpressed, "ZF close targets are up-regulated in ZF NeuroD MO");
		reportOverlap(zfClose, zfDown, zfExpressed, "ZF close targets are down-regulated in ZF NeuroD MO");
		
		reportOverlap(zfUp, mNeurodNotE2f1Core, zfExpressed, "mouse not E2f1 targets are up-regulated in ZF NeuroD MO");
		reportOverlap(zfDown, mNeurodNotE2f1Core, zfExpressed, "mouse not E2f1 targets are down-regulated in ZF NeuroD MO");
		
		// Ask the mouse dataset
		
		reportOverlap(mNeurodE2f1Core, conservedCore, mNeurodCore, "conserved targets are E2f1 targets");
		// The background here is mNeurodCore, which is already restricted to genes with zf
		// orthologs.
		reportOverlap(mNeurodNotE2f1Core, conservedCore, mNeurodCore, "conserved targets are not E2f1");

		reportOverlap(mNeurodE2f1Core, conservedAndUp, mNeurodCore, "conserved+up targets are E2f1 targets");
		reportOverlap(mNeurodE2f1Core, conservedAndDown, mNeurodCore, "conserved+down targets are E2f1 targets");

	}

	/**
	 * Mirrors identifyConservedCircuitsInMouse in zebrafish gene IDs. Mouse sets are loaded
	 * through loadMouseSetsInZF, and zf sets are translated with the zf transcript map.
	 */
	public void identifyConservedCircuitsUsingZF() throws IOException{
		
		Species zebrafishSpecies = TaxonomyUniverse.getZebrafish();
		
		// Identify mm targets that have homologs in zf
		Set<String> mmOrthologsBG = new HashSet<String>();
		// Although named zfSets, all six entries are mouse target sets, indexed in the order of
		// this path array: 0 core, 1 close, 2 -E2f1 core, 3 +E2f1 core, 4 -E2f1 close, 5 +E2f1
		// close.
		Set[] zfSets = loadMouseSetsInZF(new String[]{}, new String[]{
				"W:\\labuser\\zf\\datasets\\reports\\" + "mNeuroD1 E13.core.txt", 
				"W:\\labuser\\zf\\datasets\\reports\\" + "mNeuroD1 E13.close.txt",
				"W:\\labuser\\zf\\datasets\\reports\\" + "mNeurod-E2f1.core.txt",
				"W:\\labuser\\zf\\datasets\\reports\\" + "mNeurod+E2f1.core.txt",
				"W:\\labuser\\zf\\datasets\\reports\\" + "mNeurod-E2f1.close.txt",
				"W:\\labuser\\zf\\datasets\\reports\\" + "mNeurod+E2f1.close.txt"
				}, mmOrthologsBG, false, false);
		
		
		Set<String> mNeurodCore = zfSets[0];
		Set<String> mNeurodClose = zfSets[1];

		Set<String> mNeurodNotE2f1Core = zfSets[2];
		Set<String> mNeurodE2f1Core = zfSets[3];

		Set<String> mNeurodNotE2f1Close = zfSets[4];
		Set<String> mNeurodE2f1Close = zfSets[5];

		// Which of the mouse targets have zf orthologs?
	
		mNeurodCore.retainAll(mmOrthologsBG);
		// Narrowing must happen before the overlaps below, so the conserved sets are limited to
		// genes with orthologs. The close sets are not narrowed.
		mNeurodNotE2f1Core.retainAll(mmOrthologsBG);
		mNeurodE2f1Core.retainAll(mmOrthologsBG);
		
		// Columns 1 and 2 map zf transcript IDs to gene IDs, putting the zf sets into the same
		// identifiers as the loaded mouse sets.
		Map<String, String> zfTranscript2GeneMapping = TranslationUtilities.loadMapping(getRoot() + "annotation/dre/ens60.enst2ensg.txt", "\t", 1, 2);
		
		Set<String> zfUp = TranslationUtilities.translate(OutputUtilities.readIds("W:\\labuser\\zf\\datasets\\reports\\" + "dr.up_genes.txt"), zfTranscript2GeneMapping);
		Set<String> zfDown = TranslationUtilities.translate(OutputUtilities.readIds("W:\\labuser\\zf\\datasets\\reports\\" + "dr.down_genes.txt"), zfTranscript2GeneMapping);
		Set<String> zfExpressed = TranslationUtilities.translate(OutputUtilities.readIds("W:\\labuser\\zf\\datasets\\reports\\" + "dr." + "exp.txt"), zfTranscript2GeneMapping);
		Set<String> zfCore = TranslationUtilities.translate(OutputUtilities.readIds("W:\\labuser\\zf\\datasets\\reports\\" + "drNeurodV2." + "HQ.core.txt"), zfTranscript2GeneMapping);
		Set<String> zfClose = TranslationUtilities.translate(OutputUtilities.readIds("W:\\labuser\\zf\\datasets\\reports\\" + "drNeurodV2." + "HQ.close.txt"), zfTranscript2GeneMapping);
		// Every zf gene named in the mapping, kept once even when several transcripts map to it.
		// It serves as the genome-wide background, in contrast to the ortholog background used
		// just before it.
		Set<String> allZFBG = new HashSet<String>(zfTranscript2GeneMapping.values());

		Set<String> conservedCore = CollectionUtil.getOverlap(mNeurodCore, zfCore);
		Set<String> conservedClose = CollectionUtil.getOverlap(mNeurodClose, zfClose);
		Set<String> conservedAndUp = CollectionUtil.getOverlap(zfUp, conservedCore);
		Set<String> conservedAndDown = CollectionUtil.getOverlap(zfDown, conservedCore);
		
		// mNeurodCore was already narrowed to mmOrthologsBG, so this count equals its size.
		System.out.println(CollectionUtil.sizeOverlap(mNeurodCore, mmOrthologsBG) + "\tmouse core targets with an ortholog in zf");
		System.out.println(CollectionUtil.sizeOverlap(zfCore, mmOrthologsBG) + "\tzf core targets with an ortholog in mouse");
		System.out.println(CollectionUtil.sizeOverlap(mNeurodClose, mmOrthologsBG) + " mouse close targets with an ortholog in zf");
		System.out.println(CollectionUtil.sizeOverlap(zfClose, mmOrthologsBG) + " zf close targets with an ortholog in mouse");
		reportOverlap(mNeurodCore, zfCore, mmOrthologsBG, "conserved core targets between ZF and mouse");
		reportOverlap(mNeurodE2f1Core, zfCore, mmOrthologsBG, "conserved +E2f1 core targets between ZF and mouse");
		reportOverlap(mNeurodNotE2f1Core, zfCore, mmOrthologsBG, "conserved -E2f1 core targets between ZF and mouse");

		System.out.println("****** ZF sorting");
		reportOverlap(zfUp, conservedCore, mmOrthologsBG, "conserved core targets are up-regulated in ZF NeuroD MO");
		reportOverlap(zfDown, conservedCore, mmOrthologsBG, "conserved core targets are down-regulated in ZF NeuroD MO");
		
		reportOverlap(zfUp, mNeurodCore, mmOrthologsBG, "mouse core targets are up-regulated in ZF NeuroD MO");
		reportOverlap(zfDown, mNeurodCore, mmOrthologsBG, "mouse core targets are down-regulated in ZF NeuroD MO");

		
		
		// The same pair is reported twice: first against the ortholog background, then against all
		// zf genes.
		reportOverlap(zfCore, zfUp, mmOrthologsBG, "ZF core targets that are conserved in mouse are up-regulated in ZF NeuroD MO");
		reportOverlap(zfCore, zfDown, mmOrthologsBG, "ZF core targets that are conserved in mouse are down-regulated in ZF NeuroD MO");
		
		reportOverlap(zfCore, zfUp, allZFBG, "ZF core targets are up-regulated in ZF NeuroD MO");
		reportOverlap(zfCore, zfDown, allZFBG, "ZF core targets are down-regulated in ZF NeuroD MO");
		
		reportOverlap(zfUp, mNeurodNotE2f1Core, mmOrthologsBG, "mouse not E2f1 targets are up-regulated in ZF NeuroD MO");
		reportOverlap(zfDown, mNeurodNotE2f1Core, mmOrthologsBG, "mouse not E2f1 targets are down-regulated in ZF NeuroD MO");
		
		reportOverlap(zfUp, CollectionUtil.getOverlap(mNeurodNotE2f1Core, conservedCore), mmOrthologsBG, "Conserved and mouse not E2f1 targets are up-regulated in ZF NeuroD MO");
		reportOverlap(zfDown, CollectionUtil.getOverlap(mNeurodNotE2f1Core, conservedCore), mmOrthologsBG, "Conserved and mouse not E2f1 targets are down-regulated in ZF NeuroD MO");
		
		System.out.println("****** ZF sorting, out of expressed genes");
		reportOverlap(zfUp, conservedCore, zfExpressed, "conserved core targets are up-regulated in ZF NeuroD MO");
		reportOverlap(zfDown, conservedCore, zfExpressed, "conserved core targets are down-regulated in ZF NeuroD MO");
		
		reportOverlap(zfUp, conservedClose, zfExpressed, "conserved close targets are up-regulated in ZF NeuroD MO");
		reportOverlap(zfDown, conservedClose, zfExpressed, "conserved close targets are down-regulated in ZF NeuroD MO");
		
		reportOverlap(zfUp, mNeurodCore, zfExpressed, "mouse core targets are up-regulated in ZF NeuroD MO");
		reportOverlap(zfDown, mNeurodCore, zfExpressed, "mouse core targets are down-regulated in ZF NeuroD MO");
		
		reportOverlap(zfUp, mNeurodClose, zfExpressed, "mouse core targets are up-regulated in ZF NeuroD MO");
		reportOverlap(zfDown, mNeurodClose, zfExpressed, "mouse core targets are down-regulated in ZF NeuroD MO");

		reportOverlap(zfCore, zfUp, zfExpressed, "ZF core targets are up-regulated in ZF NeuroD MO");
		reportOverlap(zfCore, zfDown, zfExpressed, "ZF core targets are down-regulated in ZF NeuroD MO");
		
		reportOverlap(zfClose, zfUp, zfExpressed, "ZF close targets are up-regulated in ZF NeuroD MO");
		reportOverlap(zfClose, zfDown, zfExpressed, "ZF close targets are down-regulated in ZF NeuroD MO");

		
		reportOverlap(zfUp, mNeurodNotE2f1Core, zfExpressed, "mouse not E2f1 targets are up-regulated in ZF NeuroD MO");
		reportOverlap(zfDown, mNeurodNotE2f1Core, zfExpressed, "mouse not E2f1 targets are down-regulated in ZF NeuroD MO");
		
		// Ask the mouse dataset
		
		reportOverlap(mNeurodE2f1Core, conservedCore, mNeurodCore, "conserved targets are E2f1 targets");
		reportOverlap(mNeurodNotE2f1Core, conservedCore, mNeurodCore, "conserved targets are not E2f1");

		reportOverlap(mNeurodE2f1Core, conservedAndUp, mNeurodCore, "conserved+up targets are E2f1 targets");
		reportOverlap(mNeurodE2f1Core, conservedAndDown, mNeurodCore, "conserved+down targets are E2f1 targets");

	}

	
	/**
	 * Prints one tab-separated row per db, in the order of dbs, counting coding genes by 3' UTR
	 * length. Each row has bins+2 columns: column 0 for no or negative UTR length, columns 1 to
	 * bins for ranges binSize wide, and the last column for lengths of binSize*bins or more.
	 */
	public void compareUTRLengths(LocatedGeneDb[] dbs, int bins, int binSize) throws IOException{
		int maxSize = binSize * bins;
		for(LocatedGeneDb db : dbs){
			// bin 0 holds genes without a 3' UTR, the last bin holds capped lengths
			int[] counts = new int[bins+2];
			for(String chr : db.getChrNames()){
				for(LocatedGene gene : db.getGenesByChr(chr)){
					// Equal CDS start and end marks a gene with no coding region. Such genes are
					// left out of every column.
					if(gene.getCdsStart()==gene.getCdsEnd()){
						continue;
					}
					int len = -1;
					// Any orientation other than '+' is measured as the minus strand, where the 3'
					// UTR lies between transcript start and CDS start.
					if(gene.getOrientation()=='+'){
						len = (int)(gene.getEnd() - gene.getCdsEnd());
					} else{
						len = (int)(gene.getCdsStart() - gene.getStart());
					}
					// The cap has to come before the bin index is computed. Without it, any length
					// past maxSize would index beyond counts and throw
					// ArrayIndexOutOfBoundsException.
					if(len > maxSize){
						len = maxSize;
					}
					int bin = 0;
					// A zero or negative length, including a CDS end past the transcript end,
					// counts in bin 0.
					if(len>0){
						// With binSize 500 and bins 8, lengths 1 to 499 go to bin 1, 500 goes to
						// bin 2, and a length capped at 4000 goes to 1+8 = 9, the last slot of the
						// 10-slot array.
						bin = 1+(len/binSize);
					}
					counts[bin] = counts[bin] + 1;
				}
			}
			for(int count : counts){
				System.out.print("\t" + count);
			}
			System.out.println();
		}
		
	}

	public void compareUTRLengths() throws IOException{
		Species species = TaxonomyUniverse.getZebrafish();
		LocatedGeneDb ensOrig = LocatedGeneDb.generateDb(species, "W:\\labuser\\zf\\annotations\\dr6.ens59_full.txt");
		LocatedGeneDb ensNew = LocatedGeneDb.generateDb(species, "W:\\labuser\\zf\\annotations\\dr6.ens59_full.completeUTRs.txt");
		
		// 8 bins of 500 give 10 columns per row, and the last one counts UTRs of 4000 or more.
		// ensOrig is printed first, then ensNew.
		compareUTRLengths(new LocatedGeneDb[]{ensOrig, ensNew}, 8, 500);
	}	
	public static final void main(String[] args) throws IOException{
		NeurodAnalysis script = new NeurodAnalysis();
		script.compareMousePeaks();
		script.operateMouse();
	}	
}
