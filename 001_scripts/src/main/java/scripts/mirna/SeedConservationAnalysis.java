/*
 * Tests whether 3' UTRs of genes down-regulated after a miRNA is introduced carry its seed match
 * more often than background, and whether those sites recur in mouse, rat, dog and chicken
 * orthologs. init must run first, since every species container and map that doAnalyze reads is a
 * field it fills. It loads human RefSeq UTRs and one-to-one ortholog transcript maps, then re-keys
 * each species' UTRs to human RefSeq ids so all five species share one id space. doAnalyze derives
 * two seed strings, runs evaluate per species, prints hypergeometric p-values and A/T context, and
 * writes a table. A second group of methods turns a public expression series into per-miRNA target
 * and non-target sets or opens them in a viewer.
 */
package scripts.mirna;

import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.DataTransformation;
import edu.mitetix.compbio.expression.algo.MatrixCollapsor;
import edu.mitetix.compbio.expression.algo.MissingValueEstimator;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.genedb.IdentifierType;
import edu.mitetix.compbio.genedb.NCBIGeneDB;
import edu.mitetix.compbio.genedb.StandardIdentifierConversions;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.mirna.MiRNATargetDB;
import edu.mitetix.compbio.math.ListCalc;
import edu.mitetix.compbio.math.TailProbs;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.mirna.MirSequenceDB;
import edu.mitetix.compbio.pathway.AnnotationDBManager;
import edu.mitetix.compbio.sequence.BasicSequence;
import edu.mitetix.compbio.sequence.BasicSequenceContainer;
import edu.mitetix.compbio.sequence.SequenceUtil;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import scripts.ScriptBase;

public class SeedConservationAnalysis extends ScriptBase
{
	/**
	 * Middle part of each species UTR file name, so the mouse loader reads "mouse_flank.txt.gz"
	 * from the working directory.
	 */
	String seq_type = "flank";
	MiRNATargetDB targetScanDB = null;
	Species species = null;
	NCBIGeneDB domain = null;
	BasicSequenceContainer utrs3 = null;
	BasicSequenceContainer mouse_utrs3 = null;
	BasicSequenceContainer rat_utrs3 = null;
	BasicSequenceContainer dog_utrs3 = null;
	BasicSequenceContainer chicken_utrs3 = null;
	/**
	 * Species Ensembl transcript id to the human Ensembl transcript ids it is paired with, filled
	 * by loadEnsTMap from one-to-one ortholog rows only.
	 */
	Map<String,Set<String>> mouse2human = null;
	Map<String,Set<String>> rat2human = null;
	Map<String,Set<String>> dog2human = null;
	Map<String,Set<String>> chicken2human = null;
	/**
	 * Human Ensembl transcript to RefSeq id. tranlateUTRs and getAccessions both route species ids
	 * through it, so a human transcript without a RefSeq entry drops out of every species.
	 */
	Map<String,String> humanEns2RefSeq = null;

	/**
	 * One seed site. utrPos is its start index in the UTR string. atUpStream and atDownStream are
	 * the A-or-T fractions of up to 30 bases before and after it, and -1 means unset. toString
	 * gives e.g. "120|0.4:0.5", and lists of these fill the species cells of temp.txt.
	 */
	public class HitStats
	{
		float atUpStream = -1, atDownStream = -1;
		int utrPos = -1;
		public String toString() {return (String.valueOf(utrPos)) + "|" + atUpStream + ":" + atDownStream;}
	}
	
	/**
	 * A null bgSet keeps every human UTR as background. Otherwise the human UTRs are cut to bgSet,
	 * and the species loaders keep only sequences that map into it.
	 */
	public void init(Set<String> bgSet) throws IOException
	{
		// Loaded before any species UTRs, because tranlateUTRs needs it to turn human Ensembl ids
		// into RefSeq ids.
		humanEns2RefSeq = StandardIdentifierConversions.getConversion(TaxonomyUniverse.getHuman(), 
			IdentifierType.ENSEMBL_TRANSCRIPT,IdentifierType.REFSEQ);

		// The human gene-to-transcript file is reread on each of these four calls.
		mouse2human = loadEnsTMap(getRoot() + "homology/EnsT/mouse2human.txt", getRoot() + "homology/EnsT/mouse_ensts.txt");
		rat2human = loadEnsTMap(getRoot() + "homology/EnsT/rat2human.txt", getRoot() + "homology/EnsT/rat_ensts.txt");
		dog2human = loadEnsTMap(getRoot() + "homology/EnsT/dog2human.txt", getRoot() + "homology/EnsT/dog_ensts.txt");
		chicken2human = loadEnsTMap(getRoot() + "homology/EnsT/chicken2human.txt", getRoot() + "homology/EnsT/chicken_ensts.txt");

		species = TaxonomyUniverse.getHuman();
		domain = loadHSADomain(species);
		// Keyed by lower-cased TargetScan family, with RefSeq targets, as doAnalyze looks it up.
		targetScanDB = MiRNAUtilities.loadTargetScan4ConservedPredictions(species, false, false, false, domain);

		utrs3 = new BasicSequenceContainer();
		utrs3.readSequences("refseq_utrs.txt.gz", OutputUtilities.CompressionType.GZIP);
		// When no set is given, bgSet becomes all loaded human headers, so the species filters
		// below still get a concrete set.
		if (bgSet != null) utrs3.retainSequences(bgSet);
		else bgSet = utrs3.getAllHeaders();

		// Must come after utrs3 and the ortholog maps are filled: tranlateUTRs reads the human
		// lengths in the utrs3 field to trim each species sequence, and reads the maps through
		// these loaders.
		mouse_utrs3 = loadMouseUTRs(bgSet);
		rat_utrs3 = loadRatUTRs(bgSet);
		dog_utrs3 = loadDogUTRs(bgSet);
		chicken_utrs3 = loadChickenUTRs(bgSet);		
	}
	
	public void operate() throws IOException
	{
		throw new Error("Unresolved compilation problem: \n\tThe method evaluateFeatures(String, Set<String>, CollectionUtil.getSubtraction(bgSet, targets)) is undefined for the type SeedConservationAnalysis\n");
	}
	
	/**
	 * Returns {sequence, lower-cased TargetScan family}. The family lookup uses the name as given,
	 * so its case must match the family table. The sequence lookups use the lower-cased name.
	 */
	public String[] fetchMirData(String mir) throws IOException
	{
		String targetScanFamily;

		Map<String,String> mir2Family = TranslationUtilities.loadMapping(
			getRoot() + "interactions/hsa/miRNA/TargetScan4/miR_Family_info.txt",
			"\t", 3, 1);

		targetScanFamily = mir2Family.get(mir);		
		if (targetScanFamily == null) throw new IllegalStateException("Can't find family for : " + mir);
		targetScanFamily = targetScanFamily.toLowerCase();
		mir = mir.toLowerCase();

		MirSequenceDB seqDB = new MirSequenceDB(getRoot() + 
					"annotation/hsa/miRNA/raw/miRNA.dat",MirSequenceDB.FileFormat.MIRBASE);
		String mirSeq = seqDB.getSequence(mir);
		// The miRBase file is tried first, and the second sequence file only when the first lacks
		// the name. Either lookup failing throws IllegalStateException.
		if (mirSeq == null) 
		{
			MirSequenceDB seqDB2 = new MirSequenceDB(getRoot() + 
				"annotation/hsa/miRNA/miRNA chip sequences.txt",MirSequenceDB.FileFormat.OUR);
			mirSeq = seqDB2.getSequence(mir);
			if (mirSeq == null) 
			{
				throw new IllegalStateException("Can't find sequence for : " + mir);				
			}
		}
		
		return new String[] {mirSeq, targetScanFamily};
	}
	
	public void doAnalyze(String mir, Set<String> targets) throws IOException
	{
		String[] mirData = fetchMirData(mir);
		String mirSeq = mirData[0];
		String targetScanFamily = mirData[1];
		
		// Takes bases 2 to 8 of the miRNA, turns U into T and reverse-complements them to get the
		// 7-nt UTR site. For a sequence starting UAGCUUAUC, substring(1,8) is AGCUUAU, which
		// becomes AGCTTAT, and its reverse complement is ATAAGCT.
		String m8 = SequenceUtil.reverseDNAComplement(mirSeq.substring(1, 8).replace('U', 'T'));
		// m8 is already 7 long, so m7 is the whole string (ATAAGCT in the example).
		String m7 = m8.substring(0, 7);
		// Drops the base matching miRNA position 8 and appends an A opposite position 1. In the
		// example this gives TAAGCTA.
		String a1 = (m8.substring(1, 7)) + "A";

		System.out.println(mir + " seeds are " + m7 + " and " + a1);

		Set<String> targetScanAll = targetScanDB.getTargets(targetScanFamily);
		Set<String> bgSet = null; 
		bgSet = utrs3.getAllHeaders();
		// Changes the caller's set in place, keeping only targets that have a human UTR.
		targets.retainAll(bgSet);
		Set<String> targetScanTargets = CollectionUtil.getOverlap(targetScanAll, targets);
		System.out.println(targets.size() + " targets; " + bgSet.size() + " background");
		
		System.out.println("TargetScan targets: " + targetScanAll.size() + ", of which targets: " +
							targetScanTargets.size());

		Map<String,AbstractList<HitStats>> with = evaluate(utrs3, m7, a1, targets, targetScanTargets);
		// Arguments are the UTR count, the target count, the size of the compared set and its
		// overlap with targets. Here the compared set is all TargetScan predictions for the
		// family.
		double pTargetScane = TailProbs.probHyperGeometric(utrs3.size(), targets.size(), 
			targetScanAll.size(), targetScanTargets.size());
		// The compared set here is every human transcript with at least one m7 or a1 site.
		double pPresense = TailProbs.probHyperGeometric(utrs3.size(), targets.size(), 
			with.size(), CollectionUtil.sizeOverlap(with.keySet(), targets));

		System.out.println("TargetScan p-value: " + pTargetScane);
		System.out.println("Seed presense p-value: " + pPresense);

		// Species containers are keyed by human RefSeq ids, so their key sets and the human one
		// can be intersected directly. Each evaluate call prints its own counts and p-value.
		System.out.println("--- Mouse " + mouse_utrs3.size() + "---");
		Map<String,AbstractList<HitStats>> withMouse = evaluate(mouse_utrs3, m7, a1, targets, targetScanTargets);

		System.out.println("--- Rat " + rat_utrs3.size() + "---");
		Map<String,AbstractList<HitStats>> withRat = evaluate(rat_utrs3, m7, a1, targets, targetScanTargets);

		System.out.println("--- Dog " + dog_utrs3.size() + "---");
		Map<String,AbstractList<HitStats>> withDog = evaluate(dog_utrs3, m7, a1, targets, targetScanTargets);

		System.out.println("--- Chicken " + chicken_utrs3.size() + "---");
		Map<String,AbstractList<HitStats>> withChicken = evaluate(chicken_utrs3, m7, a1, targets, targetScanTargets);

		// Transcripts with at least one site in human and in each of the four other species.
		Set<String> withAll = CollectionUtil.getOverlap(new Collection[] {
				with.keySet(), withMouse.keySet(), withRat.keySet(), withDog.keySet(), withChicken.keySet()});
		System.out.println("With in all species: " + withAll.size() + ", of which targets: " +
							(CollectionUtil.sizeOverlap(withAll, targets)));
		double pAll = TailProbs.probHyperGeometric(utrs3.size(), targets.size(), 
			withAll.size(), CollectionUtil.sizeOverlap(withAll, targets));
		
		System.out.println("TargetScan p-value: " + pTargetScane);
		System.out.println("All seed presense p-value: " + pAll);

		AbstractList<Float> humanUpStream = new ArrayList<Float>();
		AbstractList<Float> mouseUpStream = new ArrayList<Float>();
		AbstractList<Float> ratUpStream = new ArrayList<Float>();
		AbstractList<Float> dogUpStream = new ArrayList<Float>();
		AbstractList<Float> chickenUpStream = new ArrayList<Float>();
		AbstractList<Float> humanDownStream = new ArrayList<Float>();
		AbstractList<Float> mouseDownStream = new ArrayList<Float>();
		AbstractList<Float> ratDownStream = new ArrayList<Float>();
		AbstractList<Float> dogDownStream = new ArrayList<Float>();
		AbstractList<Float> chickenDownStream = new ArrayList<Float>();

		// Writes temp.txt in the working directory, one row per transcript in withAll. Each row
		// holds: the target flag, the TargetScan flag, the HitStats list for each species, the
		// human UTR length, the species transcript ids mapped to this RefSeq id for each species,
		// and the mouse sequence lengths.
		BufferedWriter bw = OutputUtilities.openOutput("temp.txt");
		bw.write("ID\tDown-regulated?\tTargetScan?\tHuman?\tMouse?\tRat?\tDog?\tChicken?\n");
		for (String id : withAll)
		{
			bw.write(id);
			bw.write("\t" + targets.contains(id));
			bw.write("\t" + targetScanTargets.contains(id));
			bw.write("\t" + with.get(id));			

			bw.write("\t" + withMouse.get(id));
			bw.write("\t" + withRat.get(id));
			bw.write("\t" + withDog.get(id));
			bw.write("\t" + withChicken.get(id));

			// Length of whichever human sequence the set yields first.
			bw.write("\t" + utrs3.getSequence(id).iterator().next().getSeq().length());
			// getAccessions scans a whole ortholog map for each call, so each row costs four full
			// map scans.
			bw.write("\t" + getAccessions(mouse2human, id));
			bw.write("\t" + getAccessions(rat2human, id));
			bw.write("\t" + getAccessions(dog2human, id));
			bw.write("\t" + getAccessions(chicken2human, id));

			bw.write("\t" + getSequenceLengthsString(mouse_utrs3, id));
			bw.write("\n");

			// Pools the A/T fractions of every site in the conserved transcripts, per species, for
			// the means and standard deviations printed below.
			if (with.containsKey(id)) for (HitStats hs : with.get(id)) 
			{
				humanUpStream.add(hs.atUpStream);
				humanDownStream.add(hs.atDownStream);
			}
			if (withMouse.containsKey(id)) for (HitStats hs : withMouse.get(id)) 
			{
				mouseUpStream.add(hs.atUpStream);
				mouseDownStream.add(hs.atDownStream);
			}
			if (withRat.containsKey(id)) for (HitStats hs : withRat.get(id)) 
			{
				ratUpStream.add(hs.atUpStream);
				ratDownStream.add(hs.atDownStream);
			}
			if (withDog.containsKey(id)) for (HitStats hs : withDog.get(id)) 
			{
				dogUpStream.add(hs.atUpStream);
				dogDownStream.add(hs.atDownStream);
			}
			if (withChicken.containsKey(id)) for (HitStats hs : withChicken.get(id)) 
			{
				chickenUpStream.add(hs.atUpStream);
				chickenDownStream.add(hs.atDownStream);
			}
		}
		bw.close();

		System.out.println("A/U human up: " + ListCalc.average(humanUpStream) + "+-" + ListCalc.calcStd(humanUpStream));
		System.out.println("A/U human down: " + ListCalc.average(humanDownStream) + "+-" + ListCalc.calcStd(humanDownStream));
		System.out.println("A/U mouse up: " + ListCalc.average(mouseUpStream) + "+-" + ListCalc.calcStd(mouseUpStream));
		System.out.println("A/U mouse down: " + ListCalc.average(mouseDownStream) + "+-" + ListCalc.calcStd(mouseDownStream));
		System.out.println("A/U rat up: " + ListCalc.average(ratUpStream) + "+-" + ListCalc.calcStd(ratUpStream));
		System.out.println("A/U rat down: " + ListCalc.average(ratDownStream) + "+-" + ListCalc.calcStd(ratDownStream));
		System.out.println("A/U dog up: " + ListCalc.average(dogUpStream) + "+-" + ListCalc.calcStd(dogUpStream));
		System.out.println("A/U dog down: " + ListCalc.average(dogDownStream) + "+-" + ListCalc.calcStd(dogDownStream));
		System.out.println("A/U chicken up: " + ListCalc.average(chickenUpStream) + "+-" + ListCalc.calcStd(chickenUpStream));
		System.out.println("A/U chicken down: " + ListCalc.average(chickenDownStream) + "+-" + ListCalc.calcStd(chickenDownStream));
	}
	
	/**
	 * Prints ids separated by commas, each followed by a bracketed list of every seed start per
	 * sequence. The search restarts at pos + 1, so overlapping matches are all listed. For
	 * example, seed AA in AAAA gives [0,1,2], unlike evaluate, which skips past each hit.
	 */
	public void printWithPosition(BasicSequenceContainer utrs, Set<String> ids, String seed)
	{
		StringBuffer sb = new StringBuffer();
		for (String id : ids)
		{
			if (sb.length() > 0) sb.append(',');
			sb.append(id);
			Set<BasicSequence> seqs = utrs.getSequence(id);
			for (BasicSequence seq : seqs)
			{
				sb.append(" [");
				int pos = seq.getSeq().indexOf(seed);
				boolean first = true;
				while (pos != -1)
				{
					if (!first) sb.append(',');
					sb.append(pos);
					first = false;
					pos = seq.getSeq().indexOf(seed, pos + 1);					
				}
				sb.append(']');
			}
		}	
		System.out.println(sb.toString());
	}
	
	/**
	 * Reads the mouse file and re-keys it to human RefSeq ids with trimming on. It needs
	 * mouse2human, humanEns2RefSeq and the human utrs3 field already set.
	 */
	public BasicSequenceContainer loadMouseUTRs(Set<String> bgSet) throws IOException
	{
		System.out.println("Loading mouse UTRs...");
		BasicSequenceContainer spec_utrs3 = new BasicSequenceContainer();
		spec_utrs3.readSequences("mouse_" + seq_type + ".txt.gz", OutputUtilities.CompressionType.GZIP);
		return tranlateUTRs(spec_utrs3, mouse2human, bgSet, true);
	}

	/**
	 * Reverse lookup: collects the species transcript ids whose human ortholog's RefSeq id equals
	 * refSeq. The TreeSet keeps them sorted, and no match yields an empty set, written as [].
	 */
	public Set<String> getAccessions(Map<String,Set<String>> hom, String refSeq)
	{
		TreeSet<String> out = new TreeSet<String>();
		for (String mouse : hom.keySet())
			for (String humanEns : hom.get(mouse))
		{
			String humanRefSeq = humanEns2RefSeq.get(humanEns);
			if (humanRefSeq == null) continue;
			if (humanRefSeq.equals(refSeq))
			{
				out.add(mouse);
			}
		}
		return out;
	}

	/**
	 * Returns "" when the id has no sequence. Otherwise each length is followed by ';', e.g.
	 * "1200;950;" for two sequences, in the set's iteration order.
	 */
	public String getSequenceLengthsString(
			BasicSequenceContainer utrs, String id)
	{
			Set<BasicSequence> seqs = utrs.getSequence(id);
			if (seqs == null) return ""; 
			StringBuffer sb = new StringBuffer();
			for (BasicSequence seq : seqs)
			{
				sb.append(seq.getSeq().length());
				sb.append(';');
			}
			return sb.toString();
	}
	
	/**
	 * The local utrs3 hides the field here, but tranlateUTRs still reads the human lengths from
	 * the field.
	 */
	public BasicSequenceContainer loadDogUTRs(Set<String> bgSet) throws IOException
	{
		System.out.println("Loading dog UTRs...");
		BasicSequenceContainer utrs3 = new BasicSequenceContainer();
		utrs3.readSequences("dog_" + seq_type + ".txt.gz", OutputUtilities.CompressionType.GZIP);
		return tranlateUTRs(utrs3, dog2human, bgSet, true);
	} 

	public BasicSequenceContainer loadChickenUTRs(Set<String> bgSet) throws IOException
	{
		System.out.println("Loading chicken UTRs...");
		BasicSequenceContainer utrs3 = new BasicSequenceContainer();
		utrs3.readSequences("chicken_" + seq_type + ".txt.gz", OutputUtilities.CompressionType.GZIP);
		return tranlateUTRs(utrs3, chicken2human, bgSet, true);
	} 

	public BasicSequenceContainer loadRatUTRs(Set<String> bgSet) throws IOException
	{
		System.out.println("Loading rat UTRs...");
		
		BasicSequenceContainer rat_utrs3 = new BasicSequenceContainer();	
		rat_utrs3.readSequences("rat_" + seq_type + ".txt.gz", OutputUtilities.CompressionType.GZIP);
		return tranlateUTRs(rat_utrs3, rat2human, bgSet, true);
	}

	/**
	 * Translates all the sequences in spec_utrs3 from the source specie (as mapped by 
	 * hom) to human RefSeq Ids, and retains only those that exist in bgSet.
	 */
	public BasicSequenceContainer tranlateUTRs(BasicSequenceContainer spec_utrs3, 
			Map<String,Set<String>> hom,
		Set<String> bgSet, boolean doTrim) throws IOException
	{			
		// pipe maps each species transcript to the set of human RefSeq ids of its orthologs.
		// Species transcripts whose human orthologs all lack RefSeq ids get no entry and are
		// skipped below.
		Map<String,Set<String>> pipe = new HashMap<String, Set<String>>();
		if (hom != null)
		{
			for (String mouse : hom.keySet())
				for (String human : hom.get(mouse))
			{
				String refseq = humanEns2RefSeq.get(human);
				if (refseq == null) continue;
				CollectionUtil.addToMultiMap(mouse, refseq, pipe);
			}
		} 
		else for (String id : humanEns2RefSeq.keySet()) pipe.put(id, Collections.singleton(humanEns2RefSeq.get(id)));

		BasicSequenceContainer orths = new BasicSequenceContainer();
		for (BasicSequence seq : spec_utrs3.getSequences())
		{
			// Entries whose sequence is the placeholder text "Sequence not available" are skipped.
			if (seq.getSeq().equals("Sequence not available")) continue;
			
			String otherId = seq.getHeader();
			Set<String> ids = pipe.get(otherId);
			if (ids == null) continue;
			String str = seq.getSeq();

			// The cap is max(800, longest background human UTR among the mapped ids) + 200, and
			// longer species strings keep only their start. A longest human UTR of 500 gives a cap
			// of 1000, and one of 1500 gives 1700. With no usable human sequence the cap is 1000.
			int maxLength = 0;
			if (doTrim)
			{
				for (String id : ids)
				{
					if (bgSet != null && !bgSet.contains(id) || utrs3.getSequence(id) == null) continue;
					for (BasicSequence hSeq : utrs3.getSequence(id))
					{
						int l = hSeq.getSeq().length();
						if (l > maxLength) maxLength = l;
					}
				}
				int newLength = Math.max(800, maxLength) + 200;
				if (str.length() > newLength) str = str.substring(0, newLength);
			}

			// Adds one copy per mapped human id, so a species UTR paired with two RefSeq ids
			// appears under both, each holding the same trimmed string.
			for (String id : ids)
			{
				if (bgSet != null && !bgSet.contains(id)
					|| seq.getSeq().equals("Sequence not available") || id == null) continue;
				orths.addSequence(new BasicSequence(id, str));
			}
		}
		return orths;		
	}
	
	/**
	 * Builds species transcript to human transcript pairs from an ortholog table. Column 0 is the
	 * homology type, column 1 the human gene and column 2 the species gene. The second file is
	 * looked up with the column 2 gene id.
	 */
	public Map<String,Set<String>> loadEnsTMap(String homMap, String speciesEnsT2EnsG) throws IOException
	{
		Map<String,Set<String>> humanEnsG2EnsT = TranslationUtilities.loadMultiMapping(getRoot() + 
				"homology/EnsT/human_ensts.txt");
		Map<String,Set<String>> specEnsG2EnsT = TranslationUtilities.loadMultiMapping(speciesEnsT2EnsG);

		Map<String,Set<String>> outMap = new HashMap<String, Set<String>>();

		String[][] table = OutputUtilities.readStringTable(homMap, true);
		for (String[] row : table)
		{
			// Only one-to-one ortholog rows are used. Each species transcript of the gene is then
			// paired with every human transcript of its partner, so 2 human and 3 species
			// transcripts give 6 pairs.
			if (!row[0].equals("ortholog_one2one") && !row[0].equals("apparent_ortholog_one2one")) continue;
			Set<String> humanEnsTs = humanEnsG2EnsT.get(row[1]);
			if (humanEnsTs == null) continue;
			Set<String> specEnsTs = specEnsG2EnsT.get(row[2]);
			if (specEnsTs == null) continue;
			for (String humanEnsT : humanEnsTs)
				for (String specEnsT : specEnsTs)
			{
				CollectionUtil.addToMultiMap(specEnsT,  humanEnsT, outMap);
			}
		}

		return outMap;
	}
	
	/**
	 * Receives a set of transcripts to analyze and returns the seed positions per transcript
	 */
	public TreeMap<String,AbstractList<HitStats>> evaluate(
			BasicSequenceContainer utrs3, String m7,String a1,Set<String> targets,
			Set<String> targetScanPreds)
	{
		int tarWithSeed = 0, bgWithSeed = 0;
		
		Set<String> bgSet = utrs3.getAllHeaders();
		// A copy, so the caller's targets are not changed. It is limited to ids present in this
		// container, which for a species means targets that have an ortholog UTR.
		HashSet<String> filTargets = new HashSet<String>(targets);
		filTargets.retainAll(bgSet);

		float[] lengths = new float[filTargets.size()];
		int count = 0;
		for (String id : filTargets)
			lengths[count++] = utrs3.getSequence(id).iterator().next().getSeq().length();
		System.out.println("Averate UTR length: " + VecCalc.average(lengths));

		System.out.println("Targets with sequence: " + filTargets.size());
		TreeSet<String> nonTargetScan = new TreeSet<String>();

		TreeMap<String,AbstractList<HitStats>> withSeed = new TreeMap<String, AbstractList<HitStats>>();
		for (BasicSequence seq : utrs3.getSequences())
		{
			String id = seq.getHeader();
			String str = seq.getSeq();
			int pos1 = str.indexOf(m7);
			int pos2 = str.indexOf(a1);

			// Each pass records whichever of the two next hits comes first, until neither seed
			// occurs again.
			while (pos1 != -1 || pos2 != -1)
			{
				int pos = pos1;
				if (pos1 == -1) pos = pos2;
				else if (pos2 != -1) pos = Math.min(pos1, pos2);

				boolean first = !withSeed.containsKey(id);
				if (first) withSeed.put(id, new ArrayList<HitStats>());
				HitStats hs = new HitStats();
				hs.utrPos = pos;
				// The windows are up to 30 bases before the site and up to 30 after its 7 bases,
				// clipped at the string ends. A site at position 10 has a 10-base upstream window.
				// A site at 0 has none, so 0f/0 makes atUpStream NaN, and the same happens
				// downstream for a site that ends the string.
				int fSize = 30;
				int from = Math.max(0, pos - fSize);
				int to = Math.min(pos + 7 + fSize, str.length());
				int c = 0, aucount = 0;
				for (int k = from; k < pos; k++)
				{
					if (str.charAt(k) == 'A' || str.charAt(k) == 'T') aucount++;
					c++;
				}
				hs.atUpStream = (float)aucount / c;
				c = 0; aucount = 0;
				for (int k = pos + 7; k < to; k++)
				{
					if (str.charAt(k) == 'A' || str.charAt(k) == 'T') aucount++;
					c++;
				}
				hs.atDownStream = (float)aucount / c;
				withSeed.get(id).add(hs); 

				// Only the first hit of each transcript updates the counters, so a transcript with
				// several sites or sequences counts once in tarWithSeed or bgWithSeed.
				if (first) if (filTargets.contains(id))
				{
					// Targets with a seed but no TargetScan prediction. Only their count is
					// printed.
					if (!targetScanPreds.contains(id)) nonTargetScan.add(id);
					tarWithSeed++;
				} else bgWithSeed++;
				// Both searches restart at pos + 7, past the whole 7-nt hit. An m7 followed by an
				// A also matches a1 one base later. Taking the minimum and skipping ahead records
				// that site once, not twice.
				pos1 = str.indexOf(m7, pos + 7);
				pos2 = str.indexOf(a1, pos + 7);
			}
		}
		
		float tarFrac = (float)tarWithSeed / (float)filTargets.size();
		// The background fraction divides by the non-target ids, not by all ids.
		float bgFrac = (float)bgWithSeed / (float)(bgSet.size() - filTargets.size());

		System.out.println("Targets with seed: " + tarWithSeed + " (" + tarFrac + ")");
		System.out.println("Background with seed: " + bgWithSeed + " (" + bgFrac + ")");

		// Population is the container size, draws are the filtered targets, successes are all
		// transcripts with a seed, and the overlap is targets with a seed.
		double p = TailProbs.probHyperGeometric(utrs3.size(), filTargets.size(), 
			tarWithSeed + bgWithSeed, tarWithSeed);			
		System.out.println("p-value: " + p);

		System.out.println("Non TargetScan: " + nonTargetScan.size());
		return withSeed;
	}

	
	/**
	 * Maps probes to the symbols in column 4 of the platform file, averages probe profiles per
	 * symbol, and rescales. Missing values are set to zero before writing the file that
	 * visualizeLimsley loads.
	 */
	public void analyzeLinsley() throws IOException
	{
		Map<String, String> map = TranslationUtilities.loadMapping(getRoot() + 
				"expression/hsa/LinsleyMir/GPL3991.txt", "\t", 1, 4);
		ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple(getRoot() + 
			"expression/hsa/LinsleyMir/GSE6838-GPL3991.txt.gz", 
			expData, false, MissingValueEstimator.EstimationMethod.NO_ESTIMATION, false, OutputUtilities.CompressionType.GZIP);
		expData.clearSymbols();
		expData.obtainSymbols(map);
		
		MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.PROFILE_AVERAGE);
		ExtendedDataMatrix collapsedData = collapsor.collapseBySymbol(expData);
		collapsedData.applyTransformation(new DataTransformation() {
			// Multiplies by ln10/ln2, which turns log10 ratios into log2 ratios. For example,
			// -0.301 (half) becomes -1.0.
			public float transformValue(float val) {return (float)((val / Math.log(2)) * Math.log(10));} 
			public double transformValue(double val) {return (val / Math.log(2)) * Math.log(10);}									
		});

		MissingValueEstimator mve = new MissingValueEstimator(collapsedData);
		mve.estimate(MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION, true);
		
		writeDataTextFile(getRoot() + 
				"expression/hsa/LinsleyMir/GSE6838.llid2.txt", collapsedData);
	}

	/**
	 * Builds one module per 24-hour miRNA column, holding probes with a log2 ratio below
	 * log2(0.6), about -0.737. It then computes enrichments against all probes and opens the
	 * viewer.
	 */
	public void visualizeLimsley() throws IOException
	{
		String[][] chars = OutputUtilities.readStringTable(getRoot() + 
			"expression/hsa/LinsleyMir/characteristics.txt", true);

		ExtendedDataMatrix collapsedData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple(getRoot() + 
			"expression/hsa/LinsleyMir/GSE6838.llid2.txt", 
			collapsedData, true, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION, false, OutputUtilities.CompressionType.UNCOMPRESSED);
		System.out.println(collapsedData.sizeProbes() + " probes in the sequences database");
		
		Species species = TaxonomyUniverse.getHuman();
		NCBIGeneDB domain = loadHSADomain(species);
		AnnotationDBManager paths = initHumanAnnotations(domain);

		ModuleSet sm = new ModuleSet("-");
		InteractionMap im = new InteractionMap("-");
		
		// Row k of the characteristics table is used as data column k, so the table rows must
		// follow the matrix column order. Column 1 holds the miRNA and column 3 the hours.
		for (int k = 0; k < chars.length; k++)
		{
			String mir = chars[k][1];
			if (mir.equals("")) continue;
			String hours = chars[k][3];
			if (!hours.equals("24")) continue;
			System.out.println("*-*-*-*- " + collapsedData.getConditionTitle(k) + "*-*-*-*");

			float[] col = collapsedData.getDataColumn(k);
			Set<String> targets15 = new TreeSet<String>();
			Set<String> down = new TreeSet<String>();
			double thres = Math.log(0.6) / Math.log(2);
			int nonZero;
			nonZero = 0;
			for (int j = 0; j < col.length; j++)
			{
				String id = collapsedData.getProbeId(j);

				if (col[j] != 0) nonZero++;

				if (col[j] < thres) down.add(id);
			}
			sm.addModule(new Module(collapsedData.getConditionTitle(k), im, 
				im.getOrAddInteractors(down)));
		}

		Set<String> bgSet = collapsedData.getProbeIdsSet(); 
		sm.computeEnrichments(paths, bgSet);		
		im.obtainSymbols(domain);

		SubsetAnalyzer applic = new SubsetAnalyzer(new ModuleSet[] {sm}, 
				im, collapsedData, species, domain, paths, null, null, bgSet);
		applic.startViewer();
	}
	
	/**
	 * Like analyzeLinsley, except symbols come from column 10 of the platform file. Only 24-hour
	 * rows whose column 5 equals "1" are kept.
	 */
	public void buildDataset(String filename) throws IOException 
	{
		Map<String, String> map = TranslationUtilities.loadMapping(getRoot() + 
			"expression/hsa/LinsleyMir/GPL3991.txt", "\t", 1, 10);
		ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple(getRoot() + 
			"expression/hsa/LinsleyMir/GSE6838-GPL3991.txt.gz", 
			expData, false, MissingValueEstimator.EstimationMethod.NO_ESTIMATION, false, OutputUtilities.CompressionType.GZIP);
		expData.clearSymbols();
		expData.obtainSymbols(map);
		
		MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.PROFILE_AVERAGE);
		ExtendedDataMatrix collapsedData = collapsor.collapseBySymbol(expData);
		collapsedData.applyTransformation(new DataTransformation() {
			public float transformValue(float val) {return (float)((val / Math.log(2)) * Math.log(10));} 
			public double transformValue(double val) {return (val / Math.log(2)) * Math.log(10);}									
		});

		MissingValueEstimator mve = new MissingValueEstimator(collapsedData);
		mve.estimate(MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION, true);
		
		System.out.println(expData.sizeProbes() + " probes in the sequences database");

		String[][] chars = OutputUtilities.readStringTable(getRoot() + 
			"expression/hsa/LinsleyMir/characteristics.txt", true);
		Map<String,Set<String>[]> dataset = new HashMap<String, Set<String>[]>();
		for (int k = 0; k < chars.length; k++)
		{
			String mir = chars[k][1];
			if (mir.equals("")) continue;
			String hours = chars[k][3];
			if (!hours.equals("24")) continue;
			String core = chars[k][5];
			if (!core.equals("1")) continue;
			
			System.out.println("*-*-*-*- " + expData.getConditionTitle(k) + "*-*-*-*");

			float[] col = collapsedData.getDataColumn(k);
			Set<String> targets = new TreeSet<String>();
			Set<String> nonTargets = new TreeSet<String>();
			// Targets have a log2 ratio below log2(0.7), about -0.515. Non-targets lie strictly
			// between log2(0.95), about -0.074, and log2(1.05), about 0.070. Values in between
			// fall in neither set. Missing values were set to 0, which lands in the non-target
			// band.
			double lowThres = Math.log(0.7) / Math.log(2);
			double highThres1 = Math.log(0.95) / Math.log(2);
			double highThres2 = Math.log(1.05) / Math.log(2);
			int nonZero;
			nonZero = 0;
			for (int j = 0; j < col.length; j++)
			{
				if (col[j] != 0) nonZero++;

				String id = collapsedData.getProbeId(j);
				if (col[j] < lowThres) 
				{
					targets.add(id);
				}
				else if (col[j] > highThres1 && col[j] < highThres2)
					nonTargets.add(id);
			}			
			System.out.println(mir + "\t" + targets.size() + "\t" + nonTargets.size());
			// Keyed by miRNA name, so a later row for the same miRNA replaces an earlier one.
			dataset.put(mir, new Set[] {targets, nonTargets});
		}
		
		// One line per miRNA: the name, the target set and the non-target set, separated by tabs
		// and in HashMap order.
		BufferedWriter bw = OutputUtilities.openOutput(filename);
		for (String mir : dataset.keySet())
			bw.write(mir + "\t" + OutputUtilities.buildString(dataset.get(mir)[0]) + 
				"\t" + OutputUtilities.buildString(dataset.get(mir)[1]) + "\n");
		bw.close();
	}

	public void classifyLinsley() throws IOException
	{
		throw new Error("Unresolved compilation problems: \n\tInstances cannot be resolved to a type\n\tThe method prepareDataset(BasicSequenceContainer) from the type MirTargetPredictor refers to the missing type Instances\n");
	}


	public static final void main(String args[]) throws IOException
	{
		SeedConservationAnalysis script = new SeedConservationAnalysis();
		script.classifyLinsley();
	}
}
