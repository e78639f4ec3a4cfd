package scripts.zf;
import edu.mitetix.compbio.genedb.DefaultDomainLoader;
import edu.mitetix.compbio.genedb.GeneDB;
import edu.mitetix.compbio.genedb.IdentifierType;
import edu.mitetix.compbio.genedb.NCBIGeneDB;
import edu.mitetix.compbio.interaction.mirna.MiRNATargetDB;
import edu.mitetix.compbio.interaction.mirna.TargetScanParser;
import edu.mitetix.compbio.math.TailProbs;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import scripts.ScriptBase;
import scripts.mirna.MiRNAFunctionByTargets;
import scripts.mirna.MiRNAUtilities;

/**
 * Compares miRNA target conservation between mouse and zebrafish, fly and worm, writing
 * tab-separated rows per seed.
 */
public class NeurodAnalysis extends ScriptBase{
	
	/**
	 * Used in the comparison of vertebrate/invertebrate conservations
	 * @throws IOException
	 */
	public void identifyVertMirnaTargetConservation() throws IOException{
		TargetScanParser tsp = new TargetScanParser();
		
		GeneDB flyDomain = MiRNAFunctionByTargets.getDomain(TaxonomyUniverse.getFly());
		
		MiRNATargetDB flyConsTS = tsp.loadTargetScanFlyPredictions(TaxonomyUniverse.getFly(), getRoot() + "interactions/dme/miRNA/TargetScan4.2/", false, IdentifierType.FLYBASE_GENE, flyDomain, true);
		MiRNATargetDB flyNonConsTS = tsp.loadTargetScanFlyPredictions(TaxonomyUniverse.getFly(), getRoot() + "interactions/dme/miRNA/TargetScan4.2/", false, IdentifierType.FLYBASE_GENE,flyDomain,  false);
		MiRNATargetDB wormConsTS = tsp.loadTargetScanWormPredictions(TaxonomyUniverse.getCElegans(), getRoot() + "interactions/cel/miRNA/TargetScan4.2/", false, IdentifierType.WORMBASE_SEQ_ID, flyDomain, true);
		MiRNATargetDB wormNonConsTS = tsp.loadTargetScanWormPredictions(TaxonomyUniverse.getCElegans(), getRoot() + "interactions/cel/miRNA/TargetScan4.2/", false, IdentifierType.WORMBASE_SEQ_ID, flyDomain, false);
		
		Species mouse = TaxonomyUniverse.getMouse();
		NCBIGeneDB domain = (NCBIGeneDB)new DefaultDomainLoader(getRoot()).loadDefault(mouse);
		
		// The three loads differ only in the PCT cutoff: 0.1, 0.5 and 0.9.
		MiRNATargetDB targetscanPCT01 = tsp.loadTargetScan5ConservedPredictions(mouse, getRoot() + "interactions/mmu/miRNA/TargetScan5/", false, true,domain, 0.1f);
		MiRNATargetDB targetscanPCT05 = tsp.loadTargetScan5ConservedPredictions(mouse, getRoot() + "interactions/mmu/miRNA/TargetScan5/", false, true,domain, 0.5f);
		MiRNATargetDB targetscanPCT09 = tsp.loadTargetScan5ConservedPredictions(mouse, getRoot() + "interactions/mmu/miRNA/TargetScan5/", false, true,domain, 0.9f);
		MiRNATargetDB nonConsTargetScan = MiRNAFunctionByTargets.getPredictions(TaxonomyUniverse.getMouse(),domain,  MiRNAUtilities.PredictionType.TARGETSCAN5_NONCONSERVED);
		
		MiRNATargetDB zfcons = MiRNATargetDB.readBinary("zf/zf.targetscan.conserved.bin");
		MiRNATargetDB zfnoncons = MiRNATargetDB.readBinary("zf/zf.targetscan.nonconserved.bin");
		Map<String, String> seed2mouseFam = TranslationUtilities.loadMapping("W:\\jdoe\\TS\\miR_Family_info_all.txt", "\t", 2, 1);
		Map<String, String> seed2zfFam = TranslationUtilities.loadMapping("W:\\jdoe\\zf\\annotations\\dre_mir_info.txt", "\t", 2, 1);
		Map<String, String> seed2dmeFam = TranslationUtilities.loadMapping(getRoot() + "interactions/dme/miRNA/TargetScan4.2/miR_Family_info.txt", "\t", 2, 1);
		// The worm family file is read with a different key column from the other three.
		Map<String, String> seed2celFam = TranslationUtilities.loadMapping(getRoot() + "interactions/cel/miRNA/TargetScan4.2/miR_Family_info.txt", "\t", 3, 1);
		
		// Only seeds found in both the mouse and zebrafish family tables are reported; fly and
		// worm families are optional.
		Set<String> commonSeeds = CollectionUtil.getOverlap(seed2mouseFam.keySet(),seed2zfFam.keySet());
	
		BufferedWriter bw = OutputUtilities.openOutput("zf/vertCons.txt");
		
		for (String seed: commonSeeds){
			String mouseFam = seed2mouseFam.get(seed);
			// Family names are lowercased before lookup here and in the called method. Seeds whose
			// mouse family has no PCT>0.1 entry get no row.
			if (!targetscanPCT01.containsMiRNA(mouseFam.toLowerCase())){
				continue;
			}
			
			String zfFam = seed2zfFam.get(seed);
			
			// "-" fills the column when the seed has no family in that species, and it is passed
			// on as the miRNA name.
			String dmeFam = "-" ;
			String celFam = "-" ;
			
			if (seed2dmeFam.containsKey(seed)){
				dmeFam = seed2dmeFam.get(seed).toLowerCase();
			}
			
			if (seed2celFam.containsKey(seed)){
				celFam = seed2celFam.get(seed).toLowerCase();
			}
			
			// One tab-separated row per seed; the called method appends its fields and the newline
			// below ends the row.
			bw.write(seed+"\t" + mouseFam+"\t"+zfFam+"\t"+dmeFam+"\t"+celFam);
			
			String[] fams = new String[]{mouseFam, zfFam, dmeFam, celFam};
			
			// These arrays are index-aligned by species, while fams has mouse at position 0, so
			// fams[i+1] goes with specs[i].
			Species[] specs = new Species[]{TaxonomyUniverse.getZebrafish(), TaxonomyUniverse.getFly(), TaxonomyUniverse.getCElegans()};
			MiRNATargetDB[] consDbs = new MiRNATargetDB[]{zfcons, flyConsTS, wormConsTS};
			MiRNATargetDB[] nonConsDbs = new MiRNATargetDB[]{zfnoncons, flyNonConsTS, wormNonConsTS};
			String[] orthFiles = new String[]{"zf/annotations/mouse_zf_ensembl.txt", "zf/homologsMouseToFly.txt", "zf/homologsMouseToWorm.txt"};
			
			Map<String,String>[] maps2ens = new Map[3];
			
			maps2ens[0] = TranslationUtilities.loadMapping("zf/annotations/dr.ensebml2gene.txt", "\t", 3, 1);
				
			identifyVertMirnaTargetConservation(fams, specs, targetscanPCT01, targetscanPCT05, targetscanPCT09, nonConsTargetScan, consDbs, nonConsDbs, orthFiles, maps2ens, domain, bw);
			
			bw.write("\n");
		}
		
		bw.close();
	}

	
	
	/**
	 * Updates the orthology maps oneToOne and oneToMany from an ortholog file, and tallies the overlap with otherCons and otherNonCons
	 * @param filename
	 * @param mouseEns2gene
	 * @param oneToOne
	 * @param oneToMany
	 * @param otherCons
	 * @param otherNonCons
	 * @param oneToOneConsTargets
	 * @param oneToOneNonConsTargets
	 * @param mouseOneToManyConsZFTargets
	 * @param mouseOneToManyNonConsZFTargets
	 * @throws IOException
	 */
	protected void updateOrthologs(String filename, Map<String,String> mouseEns2gene, Map<String, String> oneToOne, Map<String, Set<String>> oneToMany, Set<String> otherCons, Set<String> otherNonCons,
			Set<String> oneToOneConsTargets, Set<String> oneToOneNonConsTargets, Set<String> mouseOneToManyConsZFTargets, 
			Set<String> mouseOneToManyNonConsZFTargets) throws IOException{
		for (String[] row: OutputUtilities.readStringTable(filename, true)){
			if (row.length<3){
				continue;
			}
			// Rows whose mouse Ensembl id has no gene id in the mapping are dropped, so both maps
			// are keyed by mouse gene id.
			String geneid = mouseEns2gene.get(row[0]);
			if (geneid==null){
				continue;
			}
			// Only the exact type "ortholog_one2one" counts as one-to-one; any other text in
			// column 2 files the partner as one-to-many. A repeated one2one row for the same gene
			// replaces the stored partner, but the target flags from every row are kept.
			if (row[2].equals("ortholog_one2one")){
				oneToOne.put(geneid, row[1]);
				if (otherCons.contains(row[1])){
					oneToOneConsTargets.add(geneid);
				}
				if (otherNonCons.contains(row[1])){
					oneToOneNonConsTargets.add(geneid);
				}
			}else{	
				if (!oneToMany.containsKey(geneid)) oneToMany.put(geneid, new HashSet<String>());
				oneToMany.get(geneid).add(row[1]);
				if (otherCons.contains(row[1])){
					mouseOneToManyConsZFTargets.add(geneid);
				}
				if (otherNonCons.contains(row[1])){
					mouseOneToManyNonConsZFTargets.add(geneid);
				}
			}
			// The extra partner in column 4 is read only when a row has at least six columns. It
			// always goes into oneToMany, even on a one2one row, so a gene can sit in both maps.
			if (row.length > 5 && !row[4].equals("")){
				if (!oneToMany.containsKey(geneid)) oneToMany.put(geneid, new HashSet<String>());
				oneToMany.get(geneid).add(row[4]);
				if (otherCons.contains(row[4])){
					mouseOneToManyConsZFTargets.add(geneid);
				}
				if (otherNonCons.contains(row[4])){
					mouseOneToManyNonConsZFTargets.add(geneid);
				}
			}
			
		}
	}
	
	
	/**
	 * Gets the set of gene names from a collection of ids
	 * @param ids
	 * @param domain
	 * @return
	 */
	public static Set<String> getNames(Collection<String> ids, GeneDB domain){
		
		// A sorted set, so ids sharing a name collapse and the result can be smaller than the
		// input.
		TreeSet<String> outSet = new TreeSet<String>();
		for (String id: ids){
			outSet.add(domain.getEntry(id).getName());
		}
		return outSet;
	}
	
	
	/**
	 * Identifies the extent of miRNA target conservation between vertebrates and invertebrates.
	 * @param mirs - the miRNA named in the appropriate species. mirs[0] should contain the name in mouse
	 * @param specs - the species to consider (not including mouse)
	 * @param targetscanPCT01 - the miRNA http://www.targetscan.org/ predictions in the vertebrate
	 * @param nonConsTargetScan - the non-conserved miRNA predictions in the vertebrate
	 * @param tscons - the conserved targetscan predictions in the non-vertebrate species
	 * @param tsnoncons - the non-conserved targetscan predictions in the non-vertebrate species
	 * @param orthFiles - the mouse-to-species orthology mapping
	 * @param mouseDomain
	 * @param bw - the report files
	 * @throws IOException
	 */
	public void identifyVertMirnaTargetConservation(String[] mirs, Species[] specs, MiRNATargetDB targetscanPCT01, MiRNATargetDB targetscanPCT05,  MiRNATargetDB targetscanPCT09, MiRNATargetDB nonConsTargetScan, MiRNATargetDB[] tscons, MiRNATargetDB[] tsnoncons, String[] orthFiles, Map<String,String>[] maps2ens , GeneDB mouseDomain, BufferedWriter bw) throws IOException{
		
		String mir = mirs[0];
		
		Map<String,String> mouseEns2gene = TranslationUtilities.loadMapping("zf/annotations/ensebml2gene.txt", "\t", 1, 3);
		
		Set<String> mouseCons01 = targetscanPCT01.getTargets(mir.toLowerCase());
		
		Set<String> mouseCons05 = targetscanPCT05.getTargets(mir.toLowerCase());
		Set<String> mouseCons09 = targetscanPCT09.getTargets(mir.toLowerCase());
		
		// Non-conserved mouse targets exclude anything conserved at PCT>0.1, so the two mouse
		// classes never share a gene.
		Set<String> mouseNonCons = CollectionUtil.getSubtraction(nonConsTargetScan.getTargets(mir.toLowerCase()), mouseCons01);	
		
		
		System.out.println(mouseCons01.size()+" conserved "+mir+" targets in mouse at PCT>0.1");
		System.out.println(mouseCons05.size()+" conserved "+mir+" targets in mouse at PCT>0.5");
		System.out.println(mouseCons09.size()+" conserved "+mir+" targets in mouse at PCT>0.9");
		
		System.out.println(mouseNonCons.size()+" nonconserved "+mir+" targets in mouse");
		
		// Mouse counts are written in the order non-conserved, then PCT 0.1, 0.5 and 0.9.
		bw.write("\t"+mouseNonCons.size()+"\t"+mouseCons01.size()+"\t"+mouseCons05.size()+"\t"+mouseCons09.size());
		
		// Slot 0 holds the mouse set and slot ind+1 the set for specs[ind], so every per-species
		// array must hold at least mirs.length-1 entries.
		Collection<String>[] consSets = new Collection[mirs.length];
		
		consSets[0] = mouseCons01;
		
		
		for (int ind=0; ind<mirs.length-1; ind++){
			Map<String,String> map2ens = maps2ens[ind];
			String otherMir = mirs[ind+1];
			
			
			Set<String> mouseOneToOneConsTargets = new HashSet<String>();
			Set<String> mouseOneToOneNonConsTargets = new HashSet<String>();
			
			Set<String> mouseOneToManyConsTargets = new HashSet<String>();
			Set<String> mouseOneToManyNonConsTargets = new HashSet<String>();
			
			Set<String> otherCons = tscons[ind].getTargets(otherMir);
			
			// A null map leaves target ids as loaded. The caller fills only slot 0, so fly and
			// worm ids are matched against the orthology files unchanged.
			if (map2ens!=null) otherCons = TranslationUtilities.translate(otherCons, map2ens);
			
			Set<String> otherNonCons = tsnoncons[ind].getTargets(otherMir);
			
			if (map2ens!=null) otherNonCons = TranslationUtilities.translate(otherNonCons, map2ens);
			
			
			// When the other species has no non-conserved targets, blank cells keep the row width
			// fixed: two here, five below and seven further on, matching the fields written
			// otherwise.
			if(!otherNonCons.isEmpty()){
				bw.write("\t"+otherNonCons.size()+"\t"+otherCons.size());
			}else{
				bw.write("\t\t");
			}
	
			
			System.out.println(otherCons.size()+" "+specs[ind]+" conserved "+mir+" targets");
			System.out.println(otherNonCons.size()+" "+specs[ind]+" nonconserved "+mir+" targets");
			
			Map<String, String> orthsOneToOne = new HashMap<String, String>();
			Map<String, Set<String>> orthsOneToMany = new HashMap<String, Set<String>>();
			
			
			updateOrthologs(orthFiles[ind], mouseEns2gene, orthsOneToOne, orthsOneToMany, otherCons, otherNonCons, mouseOneToOneConsTargets, 
					mouseOneToOneNonConsTargets, mouseOneToManyConsTargets, mouseOneToManyNonConsTargets);
			
			
			System.out.println(orthsOneToOne.size() + " mouse genes with a single "+specs[ind].getName()+" ortholog");
			System.out.println(orthsOneToMany.size() +" mouse genes with multiple "+specs[ind].getName()+" orthologs");
			
			
			Set<String>  ovConsMouse01NonCons =  CollectionUtil.getOverlap(mouseOneToOneNonConsTargets, mouseCons01);
			Set<String>  ovConsMouse05NonCons =  CollectionUtil.getOverlap(mouseOneToOneNonConsTargets, mouseCons05);
			Set<String>  ovConsMouse09NonCons =  CollectionUtil.getOverlap(mouseOneToOneNonConsTargets, mouseCons09);
			Set<String>  ovNonConsMouseNonCons =  CollectionUtil.getOverlap(mouseOneToOneNonConsTargets, mouseNonCons);
			
			
			// Expected percentage is the share of one-to-one mouse genes whose partner is a
			// non-conserved target, e.g. 150 of 3000 gives 5.0. With no one-to-one genes this
			// float division yields NaN rather than an exception.
			float exp = 100f*mouseOneToOneNonConsTargets.size()/orthsOneToOne.size();
			
			if(!otherNonCons.isEmpty()){
				// Each value is the percentage of a mouse target class with a one-to-one ortholog
				// whose partner is a non-conserved target there, e.g. 40 of 200 gives 20.0.
				bw.write("\t" + 100f*ovNonConsMouseNonCons.size()/CollectionUtil.sizeOverlap(mouseNonCons, orthsOneToOne.keySet()));
				bw.write("\t" + 100f*ovConsMouse01NonCons.size()/CollectionUtil.sizeOverlap(mouseCons01, orthsOneToOne.keySet()));
				bw.write("\t" + 100f*ovConsMouse05NonCons.size()/CollectionUtil.sizeOverlap(mouseCons05, orthsOneToOne.keySet()));
				bw.write("\t" + 100f*ovConsMouse09NonCons.size()/CollectionUtil.sizeOverlap(mouseCons09, orthsOneToOne.keySet()));
				bw.write("\t" + exp);
			}else{
				bw.write("\t\t\t\t\t");
			}
			
			
			CollectionUtil.getOverlap(mouseOneToManyConsTargets, mouseCons01);
			Set<String> one2manyMir124ConsMouse01NonCons = CollectionUtil.getOverlap(mouseOneToManyNonConsTargets, mouseCons01);
			Set<String> one2manyMir124ConsMouse05NonCons = CollectionUtil.getOverlap(mouseOneToManyNonConsTargets, mouseCons05);
			Set<String> one2manyMir124ConsMouse09NonCons = CollectionUtil.getOverlap(mouseOneToManyNonConsTargets, mouseCons09);
			Set<String> one2manyMir124nonConsMouseNonCons = CollectionUtil.getOverlap(mouseOneToManyNonConsTargets, mouseNonCons);
			
			
			exp = 100f*CollectionUtil.sizeOverlap(orthsOneToMany.keySet(), mouseNonCons)* mouseOneToManyNonConsTargets.size()/
					(orthsOneToMany.size() * CollectionUtil.sizeOverlap(mouseNonCons, orthsOneToMany.keySet()));
			if(!otherNonCons.isEmpty()){
				
				bw.write("\t" + 100f*one2manyMir124nonConsMouseNonCons.size()/CollectionUtil.sizeOverlap(mouseNonCons, orthsOneToMany.keySet()));
				bw.write("\t" + 100f*one2manyMir124ConsMouse01NonCons.size()/CollectionUtil.sizeOverlap(mouseCons01, orthsOneToMany.keySet()));
				bw.write("\t" + 100f*one2manyMir124ConsMouse05NonCons.size()/CollectionUtil.sizeOverlap(mouseCons05, orthsOneToMany.keySet()));
				bw.write("\t" + 100f*one2manyMir124ConsMouse09NonCons.size()/CollectionUtil.sizeOverlap(mouseCons09, orthsOneToMany.keySet()));
				
				bw.write("\t" + exp);
				
				// Count and sorted names of PCT>0.1 mouse targets whose one-to-one or one-to-many
				// partner is a non-conserved target in the other species.
				bw.write("\t" + CollectionUtil.sizeUnion(one2manyMir124ConsMouse01NonCons, ovConsMouse01NonCons));
				bw.write("\t" + getNames(CollectionUtil.getUnion(one2manyMir124ConsMouse01NonCons, ovConsMouse01NonCons),mouseDomain));
			}else{
				bw.write("\t\t\t\t\t\t\t");
			}
			
			// Stored even when the row cells were blank, so an empty set here empties the final
			// intersection.
			consSets[ind+1] = CollectionUtil.getUnion(one2manyMir124ConsMouse01NonCons, ovConsMouse01NonCons);
			
		}
		
		// Names of mouse PCT>0.1 targets that have a hit through an ortholog in every other
		// species.
		Set<String> univCons = getNames(CollectionUtil.getOverlap(consSets),mouseDomain);
		System.out.println("Universally conserved targets: "+univCons);
		bw.write("\t"+univCons.size()+"\t"+univCons);

	}
	
	
	/**
	 * Computes the overlap between two collections within a background
	 * @param set1
	 * @param set2
	 * @param bg
	 * @return the overlap size, the expected overlap and the hypergeometric p-value
	 */
	public double[] computeOverlap(Collection<String> set1, Collection<String> set2, Collection<String> bg){
		// The overlap is counted only inside bg, and n1 and n2 are each set restricted to bg.
		int overlap = CollectionUtil.getOverlap(new Collection[]{set1, set2, bg}).size();
		int n1 = CollectionUtil.sizeOverlap(set1, bg);
		int n2 = CollectionUtil.sizeOverlap(set2, bg);
		
		double p = TailProbs.probHyperGeometric(bg.size(), n1, n2, overlap);
		// Expected overlap is n1*n2/|bg|, e.g. 100*200/10000 gives 2.0. An empty bg gives NaN or
		// Infinity.
		float exp = ((float)n1)*n2/bg.size();
		
		return new double[]{overlap, exp, p};
	}
	
	
	public void reportOverlap(Collection<String> set1, Collection<String> set2, Set<String> bg, String title){
		double[] stats = computeOverlap(set1, set2, bg);
		// The ratio is observed over expected; an expected value of 0 prints Infinity or NaN.
		System.out.println((int)(stats[0])+"\t"+title+"\t"+stats[1]+"\texpected\tp=\t"+stats[2]+"\tratio=\t"+stats[0]/stats[1]);
	}
	
	
	
	public void identifyConservedCircuitsInZF() throws IOException{
		throw new Error("Unresolved compilation problem: \n\tThe method loadMouseSetsInZF(String[], String[], Set<String>, boolean, boolean) in the type NeurodAnalysis is not applicable for the arguments (String[], String[], Set<String>)\n");
	}

}
