/*
 * Builds, scores and compares sets of miRNA modules from a miRNA–target prediction database. A
 * "prepare" run numbers the miRNAs and targets, groups each target's site positions into clusters,
 * and writes the mirs, targets, target_map and filter tables under mirmod/ with a dataset prefix.
 * A "load" run reads those tables back and builds modules with buildSubsets, either from a module
 * log file or from the miRNA pairs ranked by hypergeometric target-overlap p-value. All modules
 * share the im field as their interaction map, and readModules replaces that map. Summary tables
 * are written, and the module sets are passed to a SubsetAnalyzer viewer.
 */
package scripts.mirna;

import edu.mitetix.compbio.expression.algo.CorrelationType;
import edu.mitetix.compbio.expression.algo.SimpleCorrelationAnalysis;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.genedb.GeneDBEntry;
import edu.mitetix.compbio.genedb.IdentifierType;
import edu.mitetix.compbio.genedb.NCBIGeneDB;
import edu.mitetix.compbio.genedb.StandardIdentifierConversions;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.InteractionSource;
import edu.mitetix.compbio.interaction.InteractionType;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.mirna.MiRNATargetDB;
import edu.mitetix.compbio.interaction.mirna.MiRNATargetSiteInfo;
import edu.mitetix.compbio.interaction.view.dialog.ModuleAttributesSummaryDialog;
import edu.mitetix.compbio.math.ListCalc;
import edu.mitetix.compbio.math.TailProbs;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.pathway.AnnotationDBManager;
import edu.mitetix.compbio.sequence.BasicSequence;
import edu.mitetix.compbio.sequence.BasicSequenceContainer;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.StringManipulator;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import scripts.ScriptBase;

public class NonRedundantMiRNAModules extends ScriptBase
{

	/**
	 * Set by operate; computeAverageUTRLength reads human and hsa, so it needs operate to have run
	 * first.
	 */
	Species human ;
	NCBIGeneDB hsa;
	/**
	 * Interaction map that every module built here refers to; buildSubsets adds miRNA–target edges
	 * to it, and readModules swaps in a fresh one.
	 */
	InteractionMap im = new InteractionMap("-");
	/**
	 * The one source attached to every miRNA–target edge that buildSubsets adds.
	 */
	InteractionSource mirInteractionSource = new InteractionSource("-", "-",
			InteractionType.MIRNA_TARGET, "-", "-", "-", "-");

	/**
	 * Reads name+"target_map.txt" into a map of miRNA Id to target Id to a list of site-cluster
	 * indices, with one entry per site position. A cluster hit by two positions therefore appears
	 * twice: rows "3 7 0" and "3 7 0" give {3:{7:[0,0]}}. Only the first three columns are used.
	 */
	public Map<Integer, Map<Integer, AbstractList<Integer>>> readSites(String name) throws IOException
	{
		Map<Integer, Map<Integer, AbstractList<Integer>>> out = new HashMap<Integer, Map<Integer,AbstractList<Integer>>>();
		BufferedReader br = OutputUtilities.openInput("mirmod/"+name+"target_map.txt");
		try
		{
		// Skips the header row that prepareDataset writes.
		br.readLine();
		for(String line=br.readLine();line!=null;line=br.readLine())
		{
			String[] toks=line.split("\t");
			int mir = Integer.parseInt(toks[0]);
			Map<Integer,AbstractList<Integer>> thisMap = out.get(mir);
			if(thisMap==null)
			{
				thisMap=new HashMap<Integer,AbstractList<Integer>>();
				out.put(mir, thisMap);
			}
			int target = Integer.parseInt(toks[1]);
			AbstractList<Integer> thisList = thisMap.get(target);
			if(thisList==null)
			{
				thisList=new ArrayList<Integer>();
				thisMap.put(target, thisList);
			}
			thisList.add(Integer.parseInt(toks[2]));
		}
		}
		finally
		{
			// Closing in finally releases the file even when a malformed number throws
			// NumberFormatException.
			br.close();
		}
		return out;
	}
	
	/**
	 * Scores every unordered miRNA pair in db by the hypergeometric p-value of its target overlap.
	 * It then builds size pair modules taken in the order sortWithRanks gives; 20 miRNAs give 190
	 * candidate pairs. size must not exceed the number of pairs kept.
	 */
	public ModuleSet generateTopHypergeometric(int size, MiRNATargetDB db,String[][] mirTable,Map<String,String> seedMap, Map<Integer, Map<Integer, AbstractList<Integer>>> sites, Set<Integer> filteredInds, Set<String> filtered, boolean excludeOverlap)
	{
		ModuleSet smTop = new ModuleSet("Top hypergeometric"+(excludeOverlap?"; Excluding overlaps":""));
		AbstractList<String> mirList = new ArrayList<String>(db.getMiRNAs());
		AbstractList<Double> pList=new ArrayList<Double>();
		AbstractList<String[]> pairList=new ArrayList<String[]>();
		for(int i=0;i<mirList.size();i++)
		{
			String m1 = mirList.get(i);
			for(int j=i+1;j<mirList.size();j++)
			{
				int[] stats;
				String m2=mirList.get(j);
				Set<String> t1 = db.getTargets(mirList.get(i));
				Set<String> t2 = db.getTargets(mirList.get(j));
				// With excludeOverlap set, a pair is kept only if no m1 site lies within 30
				// positions of an m2 site on any common target. Because of short-circuit
				// evaluation, countSiteOverlaps runs only in that mode.
				if(!excludeOverlap || (stats=countSiteOverlaps(db, m1, m2, 30))[0]<=0)
				{
				double p= TailProbs.probHyperGeometric(db.sizeTargets(), t1.size(), t2.size(), CollectionUtil.sizeOverlap(t1, t2));
				pList.add(p);
				pairList.add(new String[]{m1,m2});
				}
			}
		}
		double[] pArr = ListCalc.getDoubleArr(pList);
		// ranks[l] is used directly as an index into pairList, which is parallel to pList.
		int[] ranks = VecCalc.sortWithRanks(pArr);
		for(int l=0;l<size;l++)
		{
			String sMir1 = pairList.get(ranks[l])[0];
			String sMir2 = pairList.get(ranks[l])[1];
			int mir1=-1,mir2=-1;
			// The row position k serves as the miRNA Id for the sites map. This matches the
			// 0,1,2,… Id column that prepareDataset writes in row order. If a name appears twice,
			// the last matching row wins.
			for(int k=0;k<mirTable.length;k++)
			{
				if(mirTable[k][1].equals(sMir1))
					mir1=k;
				if(mirTable[k][1].equals(sMir2))
					mir2=k;
			}
			// Modules from this source carry no file-derived statistics: the common count is 0,
			// and score, z-score and p-value are NaN.
			Module module = buildSubsets(new int[]{mir1,mir2}, mirTable,  seedMap,  sites, db, 0, Float.NaN, Float.NaN, Float.NaN, filteredInds, filtered);
			smTop.addModule(module);			
		}
		smTop.addSupportedAttribute("Common targets in file");
		smTop.addSupportedAttribute("Common targets excluding overlapping sites");
		smTop.addSupportedAttribute("Common sites");
		return smTop;
	}
	
	/**
	 * Returns {common, total1, total2} over the targets shared by both miRNAs. total1 and total2
	 * sum each miRNA's site counts, and common counts id1 sites lying within dist of some id2
	 * site. Example: positions [100,150] and [105] with dist 6 give |100−105|=5 ≤ 6, so common=1,
	 * total1=2, total2=1.
	 */
	public static int[] countSiteOverlaps(MiRNATargetDB mirDB, String id1, String id2, int dist)
	{
		int total1 =0;
		int total2 =0;
		int common=0;
		for(String commonTarget : CollectionUtil.getOverlap(mirDB.getTargets(id1), mirDB.getTargets(id2)))
		{
			ArrayList<Integer> poses1 = mirDB.getSiteInfo(id1, commonTarget).getSitePositions();
			ArrayList<Integer> poses2 = mirDB.getSiteInfo(id2, commonTarget).getSitePositions();
			total1+=poses1.size();
			total2+=poses2.size();
			for(Integer pos1 : poses1)
			{
				// each site of id1 is counted at most once
				for(Integer pos2 : poses2)
				{
					if(Math.abs(pos1-pos2)<=dist)
					{
						common++;
						break;
					}
				}
				
			}
		}
		return new int[]{common,total1,total2};
	}

	/**
	 * Reads a headerless table of miRNA name pairs and lowercases the names before matching them
	 * against column 1 of mirTable. A pair with an unmatched name is reported on stderr and
	 * skipped rather than built with index −1.
	 */
	public ModuleSet readShalgiPairs(MiRNATargetDB db,String[][] mirTable,Map<String,String> seedMap, Map<Integer, Map<Integer, AbstractList<Integer>>> sites, Set<Integer> filteredInds, Set<String> filtered) throws IOException
	{
		ModuleSet smShalgi = new ModuleSet("Shalgi");
		String[][] shalgiPairs=OutputUtilities.readStringTable("mirmod/shalgi_res.txt", false);
		for(String[] shalgiRow : shalgiPairs)
		{
			String sMir1 = shalgiRow[0].toLowerCase();
			String sMir2 = shalgiRow[1].toLowerCase();
			int mir1=-1,mir2=-1;
			for(int k=0;k<mirTable.length;k++)
			{
				if(mirTable[k][1].equals(sMir1))
					mir1=k;
				if(mirTable[k][1].equals(sMir2))
					mir2=k;
			}
			if(mir1==-1)
			{
				System.err.println("Can't find "+sMir1);
				continue;
			}
			if(mir2==-1)
			{
				System.err.println("Can't find "+sMir2);
				continue;
			}
			Module module = buildSubsets(new int[]{mir1,mir2}, mirTable,  seedMap,  sites, db, 0, Float.NaN, Float.NaN, Float.NaN, filteredInds, filtered);
			smShalgi.addModule(module);			
		}
		smShalgi.addSupportedAttribute("Common targets in file");
		smShalgi.addSupportedAttribute("Common sites");
		smShalgi.addSupportedAttribute("Score");
		smShalgi.addSupportedAttribute("Z-score");
		smShalgi.addSupportedAttribute("P-value");
		return smShalgi;
	}
	
	/**
	 * Each data line holds num miRNA Ids, then the common-target count at column num+1, score at
	 * num+2, z-score at num+5 and p-value at num+6. Reading stops once maxRead modules are
	 * collected.
	 */
	public ModuleSet readModules(String name, int num, String filename,MiRNATargetDB db,String[][] mirTable,Map<String,String> seedMap, Map<Integer, Map<Integer, AbstractList<Integer>>> sites, Set<Integer> filteredInds, Set<String> filtered, int maxRead) throws IOException
	{
		ModuleSet sm = new ModuleSet(name);
		// The map is replaced here, so modules built before this call keep referring to the old
		// map. operate therefore calls this before generateTopHypergeometric.
		im=new InteractionMap("-");
		BufferedReader br = OutputUtilities.openInput(filename);
		try
		{
		String line=br.readLine();
		// The first line read is a header and is discarded.
		line=br.readLine();
		while(line!=null)
		{
			// A blank line yields no module but still goes through the limit and progress checks
			// below.
			if(!line.trim().equals(""))
			{
			String[] toks = line.split("\t");

			int[] mirs=new int[num];
			for(int k=0;k<mirs.length;k++)
			{
				mirs[k]=Integer.parseInt(toks[k]);
			}
			int numCommon=Integer.parseInt(toks[num+1].trim());
			float score = Float.parseFloat(toks[num+2]);
			float zscore = Float.parseFloat(toks[num+5]);
			float p = Float.parseFloat(toks[num+6]);
			Module module = buildSubsets(mirs, mirTable,  seedMap,  sites, db, numCommon, score, zscore, p, filteredInds, filtered);			
			sm.addModule(module);
			}
			if(sm.size()>=maxRead)
				break;
			if(sm.size()%100==0)
			{
				System.out.println("Read "+sm.size()+" modules!");
			}

			line=br.readLine();
		}
		}
		finally
		{
			br.close();
		}
		sm.addSupportedAttribute("Common targets in file");
		sm.addSupportedAttribute("Common targets excluding overlapping sites");
		sm.addSupportedAttribute("Common sites");
		sm.addSupportedAttribute("Score");
		sm.addSupportedAttribute("Z-score");
		return sm;
	}

	/**
	 * Builds one module for a group of miRNA Ids (rows of mirTable). It narrows each miRNA's file
	 * targets to the shared, unfiltered targets and counts their sites. It also computes the
	 * common database targets, adds them as "Targets" nodes and the miRNAs as "miRNA" nodes, and
	 * records per-miRNA and per-module counts as attributes.
	 */
	public Module buildSubsets(int[] mirs,String[][] mirTable,Map<String,String> seedMap, Map<Integer, Map<Integer, AbstractList<Integer>>> sites, MiRNATargetDB db,int numCommon, float score, float zscore, float p, Set<Integer> filteredInds, Set<String> filtered)
	{
		String[] sMirs = new String[mirs.length];
		// Generic array creation is not allowed, so a raw Map array is created and assigned.
		Map<Integer,AbstractList<Integer>>[] targets = new Map[mirs.length];
		int[] targetsInFile = new int[targets.length];
		for(int k=0;k<mirs.length;k++)
		{
			sMirs[k]=mirTable[mirs[k]][1];
			// The copy keeps the removals below from changing the shared sites map. Every Id must
			// be a key of sites; otherwise the HashMap constructor gets null and throws
			// NullPointerException.
			targets[k]=new HashMap<Integer, AbstractList<Integer>>(sites.get(mirs[k]));
			// Target count recorded before filtering and intersection.
			targetsInFile[k]=targets[k].size();
			targets[k].keySet().removeAll(filteredInds);
		}
		int[] totalSites = new int[targets.length];
		int commonSites = 0;
		// Pairwise narrowing leaves every map holding only the targets common to all maps. With
		// three maps, targets[0] becomes t0∩t1 after (0,1), then t0∩t1∩t2 after (0,2), and (1,2)
		// brings the others to the same set.
		for(int i=0;i<targets.length;i++)
		{
			for(int j=i+1;j<targets.length;j++)
			{
				CollectionUtil.retainInMap(targets[i], targets[j].keySet());
				CollectionUtil.retainInMap(targets[j], targets[i].keySet());
			}
		}
		// Each key here is present in every map after the narrowing, so the get calls below do not
		// return null.
		for(int target : targets[0].keySet())
		{
			HashSet<Integer> thisCommonSites = new HashSet<Integer>();
			for(int k=0;k<targets.length;k++)
			{
				// Counts site positions, including repeats of the same cluster index.
				totalSites[k]+=targets[k].get(target).size();
				if(k==0)
					thisCommonSites.addAll(targets[k].get(target));
				else
					thisCommonSites.retainAll(targets[k].get(target));
			}
			// Counts the cluster indices shared by all miRNAs on this target: lists [0,1,1] and
			// [1,2] give {0,1}∩{1,2}={1}, which adds 1.
			commonSites+=thisCommonSites.size();
		}
		String[] seeds = new String[targets.length];
		Set<String> commonTargets = new HashSet<String>();
		StringBuffer sbName = new StringBuffer();
		for(int k=0;k<seeds.length;k++)
		{
			// Null when the name is absent from seedMap.
			seeds[k]=seedMap.get(sMirs[k]);
			if(k==0)
			{
				// If the first miRNA is not in db, commonTargets stays empty. A later miRNA
				// missing from db is skipped instead of emptying the set.
				if(db.containsMiRNA(sMirs[k]))
					commonTargets.addAll(db.getTargets(sMirs[k]));
				sbName.append(sMirs[k]);
			}
			else
			{
				if(db.containsMiRNA(sMirs[k]))
					commonTargets.retainAll(db.getTargets(sMirs[k]));
				sbName.append(';');
				sbName.append(sMirs[k]);
			}
		}
		// Filtered ids come from column 1 of the filter file and are compared against the database
		// target strings.
		commonTargets.removeAll(filtered);
		Module module = new Module(sbName.toString(), im, im.getOrAddInteractors(commonTargets));
		module.setNodeProperty(module.getNodes(), "Targets");
		module.setAttribute("Common targets in file",targets[0].size());
		module.setAttribute("Common targets excluding overlapping sites",numCommon);
		module.setAttribute("Score",score);
		module.setAttribute("Z-score",zscore);
		module.setAttribute("P-value",p);

		for(int k=0;k<mirs.length;k++)
		{
			module.setAttribute(sMirs[k]+" seed", seeds[k]);
			module.setAttribute(sMirs[k]+" total sites in common targets", totalSites[k]);
			module.setAttribute(sMirs[k]+" ("+mirs[k]+")"+" targets in file", targetsInFile[k]);
			if(db.containsMiRNA(sMirs[k]))
				module.setAttribute(sMirs[k]+" targets in DB", db.getTargets(sMirs[k]).size());
		}
		module.setAttribute("Common sites", commonSites);
		for(String sMir : sMirs)
		{
			// A miRNA's database edges are added only the first time it enters im, so modules that
			// share a miRNA do not add its edges twice.
			if(!im.containsInteractor(sMir))
			{
				if(db.containsMiRNA(sMir))
				{
					for(String target : db.getTargets(sMir))
					{
						im.addInteractionSource(sMir, target, mirInteractionSource, true, "-");
					}
				}
			}
			// The "miRNA" property is how operate and computeHypergeometricScores later find a
			// module's miRNAs.
			module.addNode(im.getInteractor(sMir), "miRNA");
		}
		return module;
	}

	/**
	 * Loads the dataset written by prepareDataset under prefix name and builds two module sets of
	 * 200 modules each. It writes one summary table per set and adds a "Groups" set, then opens
	 * the viewer.
	 */
	public void operate(MiRNAUtilities.PredictionType predType, String name) throws IOException
	{		
		human = TaxonomyUniverse.getHuman();
		hsa = loadHSADomain(human);
		MiRNATargetDB db=MiRNAUtilities.loadTargetsForGenes(predType, hsa);
		String[][] mirTable = OutputUtilities.readStringTable("mirmod/"+name+"mirs.txt", true);
		// Loads a mapping from columns 1 and 2 of the family info file, with each string
		// lowercased by the manipulator.
		Map<String,String> seedMap=TranslationUtilities.loadMapping(getRoot()+"interactions/hsa/miRNA/TargetScan5/miR_Family_info.txt", "\t", 1, 2, new StringManipulator()
		{
			@Override
			public String manipulate(String inStr)
			{
				return inStr.toLowerCase(); 
			}
		}, null, OutputUtilities.CompressionType.UNCOMPRESSED);
		Map<Integer, Map<Integer, AbstractList<Integer>>> sites = readSites(name);
		
		Set<String> filtered = new HashSet<String>();
		Set<Integer> filteredInds = new HashSet<Integer>();
		// Column 0 is the row index in the targets table (−1 when absent), and column 1 is the
		// gene id.
		for(String[] filteredRow : OutputUtilities.readStringTable("mirmod/"+name+"filter.txt", true))
		{
			filteredInds.add(Integer.valueOf(filteredRow[0]));			
			filtered.add(filteredRow[1]);
		}
		AbstractList<ModuleSet> smList = new ArrayList<ModuleSet>();
		smList.add(readModules("Our modules",2,"mirmod/pita-modules2.log",db, mirTable, seedMap, sites, filteredInds,filtered,200));
		smList.add(generateTopHypergeometric(200,db,mirTable,seedMap,sites,filteredInds,filtered,true));
		AnnotationDBManager paths=null;

		// Called after both module sets are built, so the interactors they added are present in
		// im.
		im.obtainSymbols(hsa);
		Set<String> bgSet = db.getTargets();
		System.out.println("Done!");
		
		for(int i=0;i<smList.size();i++)
		{
			ModuleSet sm = smList.get(i);
			String[] headers = ModuleAttributesSummaryDialog.getHeaders(sm);
			Object[][] data = ModuleAttributesSummaryDialog.buildData(sm, headers);
			// Writes t1.txt for the file modules and t2.txt for the hypergeometric pairs.
			OutputUtilities.writeStatTable("t"+(i+1)+".txt", data, null, Arrays.asList(headers));
		}

		ModuleSet smGroups = new ModuleSet("Groups");
		for(ModuleSet sm : smList)
		{
			Set<String> groups = new TreeSet<String>();
			for(Module m : sm.getModules())
			{
				// Sorting makes the same miRNA set give the same string, e.g. "[a, b]", whatever
				// the node order. The TreeSet of groups then merges modules with identical miRNAs.
				TreeSet<String> mirs = new TreeSet<String>(m.getNodeIdentifiersWithProperty("miRNA"));
				groups.add(mirs.toString());
			}
			smGroups.addModule(new Module(sm.getName(),im,im.getOrAddInteractors(groups)));
		}

		ModuleSet[] smArr = new ModuleSet[smList.size()];
		smList.toArray(smArr);
		SubsetAnalyzer applic = new SubsetAnalyzer(smArr, im, null, human, hsa, paths, null, null, bgSet);
		applic.addModuleSet(smGroups, null);

		applic.startViewer();
	}
	
	/**
	 * Gets gene ids from MiRNAFunctionByTargets.filterSimilarlyTargeted and writes them to
	 * name+"filter.txt". Each row gives the gene's row index in the targets table, the id and the
	 * gene name.
	 */
	public void filterSimilarlyTargeted(Species human,
			MiRNATargetDB targetDB, NCBIGeneDB domain,String name) throws IOException
	{
		Set<String> filterIds = MiRNAFunctionByTargets.filterSimilarlyTargeted(human,targetDB,domain);
		String[][] targetTable = OutputUtilities.readStringTable("mirmod/"+name+"targets.txt", true);
		BufferedWriter bw = OutputUtilities.openOutput("mirmod/"+name+"filter.txt");
		for(String gene1 : filterIds)
		{
			int ind=-1;
			// Linear scan of column 1; ind stays −1 when the gene is not in the table.
			for(int k=0;k<targetTable.length;k++)
			{
				if(targetTable[k][1].equals(gene1))
				{
					ind=k;
					break;
				}
			}

			String name1 = "";
			if(gene1 != null && domain.getEntry(gene1)!=null)
			{
				name1 = domain.getEntry(gene1).getName();
			}
			bw.write(ind+"\t"+gene1+"\t"+name1+"\n");

		}
		bw.close();
	}
	
	@SuppressWarnings("deprecation")
	public void filterSimilarUTRs(int L,Set<String> seqNames,String name) throws IOException
	{
		Species human = TaxonomyUniverse.getHuman();
		Map<String,String> enst2gene=StandardIdentifierConversions.getConversion(human, IdentifierType.ENSEMBL_TRANSCRIPT, IdentifierType.ENTREZ_GENE);
		NCBIGeneDB domain = loadHSADomain(human);

		BasicSequenceContainer utrs3 = new BasicSequenceContainer();
		utrs3.readSequences("enst_utr3.txt", OutputUtilities.CompressionType.UNCOMPRESSED);
		Map<String,BasicSequence> hash = new HashMap<String, BasicSequence>();
		TreeSet<String> filtered = new TreeSet<String>();
		int count = 0;
		for(BasicSequence seq : utrs3.getSequences())
		{
			String name1 = "";
			String enst = seq.getHeader();
			String gene1 = enst2gene.get(enst);
			// Sequences whose transcript maps to no gene, or whose gene is not in seqNames, are
			// skipped.
			if(gene1==null||!seqNames.contains(gene1))
				continue;
			if(gene1 != null && domain.getEntry(gene1)!=null)
			{
				name1 = domain.getEntry(gene1).getName();
			}
			count++;
			if(count%1000==0)
				System.out.println(count+"/"+utrs3.size());
			int pos=0;
			boolean found=false;
			Map<String,BasicSequence> myhash = new HashMap<String, BasicSequence>();
			// Window starts run from 0 to length−L−1; for length 10 and L=4 that is starts 0
			// through 5.
			while(pos + L < seq.getSeq().length())
			{
				String str = seq.getSeq().substring(pos, pos + L);
				String name2;

				if (hash.containsKey(str))
				{
					name2 = "";
					BasicSequence seq2 = hash.get(str);

					String gene2 = enst2gene.get(seq2.getHeader());
					if(gene2 != null && domain.getEntry(gene2)!=null)
					{
						name2 = domain.getEntry(gene2).getName();
					}

					// The name comparison only decides whether the match is printed; filtering
					// happens either way.
					if(!name1.equals(name2))
					{
						System.out
								.println("Filtering out " + gene1 + "(" + name1 + ") due to similarity to " + hash.get(str) + " (" + name2
								+ ") " + str);
					}
					// The current gene is filtered when its UTR is shorter. Otherwise, including
					// equal lengths, the earlier sequence's gene is filtered.
					if (seq.getSeq().length() < hash.get(str).getSeq().length())
					{
						filtered.add(gene1);
					}
					else
						filtered.add(gene2);
					found=true;

				}
				// Windows are staged in myhash and merged only after the scan. A sequence
				// therefore never matches its own repeated windows, and hash keeps the most
				// recently merged sequence for each window.
				myhash.put(str, seq);
				pos++;
			}
			if(!found)
				System.out.println("Unique " + gene1 + " | " + name1);
			hash.putAll(myhash);
		}
		System.out.println(filtered.size()+"/"+count+" sequences did not pass the similarity filter");
		
		String[][] targetTable = OutputUtilities.readStringTable("mirmod/"+name+"targets.txt", true);
		BufferedWriter bw = OutputUtilities.openOutput("mirmod/"+name+"filter.txt");
		for(String gene1 : filtered)
		{
			int ind=-1;
			for(int k=0;k<targetTable.length;k++)
			{
				if(targetTable[k][1].equals(gene1))
				{
					ind=k;
					break;
				}
			}

			String name1 = "";
			if(gene1 != null && domain.getEntry(gene1)!=null)
			{
				name1 = domain.getEntry(gene1).getName();
			}
			bw.write(ind+"\t"+gene1+"\t"+name1+"\n");

		}
		bw.close();		

	}
	
	public void computeExpressionCorrelation(AbstractList<ModuleSet> list, MiRNAUtilities.PredictionType predType) throws IOException
	{
		throw new Error("Unresolved compilation problems: \n\tThe method loadmiRNAExpFile(String, int, float, boolean, boolean) in the type MiRNAUtilities is not applicable for the arguments (String, int, int, boolean)\n\tThe method loadmiRNAExpFile(String, int, float, boolean, boolean) in the type MiRNAUtilities is not applicable for the arguments (String, int, int, boolean)\n");
	}

	/**
	 * Standardizes the mRNA matrix and stores each module's average dot-product similarity over
	 * all its node identifiers, the miRNA nodes included, as "Target Exp. correlation".
	 */
	public void computeTargetExpressionCorrelation(ModuleSet sm) throws IOException
	{
		ExtendedDataMatrix mRNA = MiRNAUtilities.loadmRNAExpFile(100);
		standardize(mRNA);
		SimpleCorrelationAnalysis sca = new SimpleCorrelationAnalysis(mRNA,CorrelationType.DOT_PRODUCT);
		for(Module module : sm.getModules())
		{
			float av = sca.getAverageSimilarity(module.getNodeIdentifiers());
			module.setAttribute("Target Exp. correlation", av);			
		}
		sm.addSupportedAttribute("Target Exp. correlation");
	}

	/**
	 * For each module, averages over its miRNA pairs the hypergeometric target-overlap p-value,
	 * the overlapping-site count (distance 6) and the overlapping-site fraction. It also stores
	 * each pair's p-value as its own attribute.
	 */
	public void computeHypergeometricScores(AbstractList<ModuleSet> smList, MiRNATargetDB db)
	{
		for(ModuleSet sm : smList)
		{
			for(Module m : sm.getModules())
			{
				double sumPValues=0;
				int count=0;
				int sumCommonSites=0;
				float sumCommonSiteFrac=0;
				ArrayList<Interactor> mirs = new ArrayList<Interactor>(m.getNodesWithProperty("miRNA"));
				for(int i=0;i<mirs.size();i++)
				{
					String m1 = mirs.get(i).getIdentifier();
					for(int j=i+1;j<mirs.size();j++)
					{
						String m2 = mirs.get(j).getIdentifier();
						Set<String> t1 = db.getTargets(m1);
						Set<String> t2 = db.getTargets(m2);
						double p= TailProbs.probHyperGeometric(db.sizeTargets(), t1.size(), t2.size(), CollectionUtil.sizeOverlap(t1, t2));
						m.setAttribute("P-values for common targets of "+m1+" and "+m2, p);
						sumPValues+=p;
						int[] stats = countSiteOverlaps(db, m1, m2, 6);
						sumCommonSites+=stats[0];
						// Fraction of both miRNAs' sites that overlap: common 1, totals 2 and 1
						// give 2·1/3 ≈ 0.667.
						sumCommonSiteFrac+=2f*stats[0]/(stats[1]+stats[2]);
						count++;
					}
				}
				m.setAttribute("Average hypergeometric", sumPValues/count);
				// Integer division, so 5 sites over 2 pairs gives 2. A module needs at least two
				// miRNA nodes for count to be nonzero.
				m.setAttribute("Average overlapping sites", sumCommonSites/count);
				m.setAttribute("Average overlapping site fraction", sumCommonSiteFrac/count);
			}
			sm.addSupportedAttribute("Average hypergeometric");
			sm.addSupportedAttribute("Average overlapping sites");
			sm.addSupportedAttribute("Average overlapping site fraction");
		}
	}

	/**
	 * Prints the average UTR length and G/C content over all genes, then stores each module's
	 * averages over those node identifiers that have entries. Index 0 holds length and index 1
	 * holds G/C content.
	 */
	public void computeAverageUTRLength(AbstractList<ModuleSet> smList, MiRNAUtilities.PredictionType predType) throws IOException
	{
		Map<String,float[]> characs = MiRNAFunctionByTargets.computeLengthsAndGCContent(human, hsa, predType);
		float sumLength=0;
		float sumGC=0;
		for(String geneid : characs.keySet())
		{
			sumLength+=characs.get(geneid)[0];
			sumGC+=characs.get(geneid)[1];
		}
		System.out.println("Average UTR length is "+(sumLength/characs.size()));
		System.out.println("Average G/C content is "+(sumGC/characs.size()));
		for(ModuleSet sm : smList)
		{
			for(Module module : sm.getModules())
			{
				AbstractList<Float> upLengths = new ArrayList<Float>();
				AbstractList<Float> upGCs = new ArrayList<Float>();
				for(String geneid : module.getNodeIdentifiers())
				{
					float[] stats=characs.get(geneid);
					// Nodes without an entry, such as miRNA nodes, are left out of the averages.
					if(stats==null)
						continue;
					upLengths.add(stats[0]);
					upGCs.add(stats[1]);
				}
				float avLength = ListCalc.average(upLengths);
				float avGC = ListCalc.average(upGCs);
				module.setAttribute("Average UTR length", avLength);
				module.setAttribute("Average G/C content", avGC);
			}
			sm.addSupportedAttribute("Average UTR length");
			sm.addSupportedAttribute("Average G/C content");
		}
	}

	/**
	 * Writes the tables that operate reads: miRNAs numbered in iteration order, targets with their
	 * site clusters and names, and one target_map row per miRNA–target site position with its
	 * cluster index and weight. It then writes the filter file.
	 */
	public void prepareDataset(MiRNAUtilities.PredictionType predType,String name) throws IOException
	{
		Species human = TaxonomyUniverse.getHuman();
		NCBIGeneDB domain = loadHSADomain(human);
		MiRNATargetDB targetDB=MiRNAUtilities.loadTargetsForGenes(predType, domain);

		BufferedWriter bwMirs = OutputUtilities.openOutput("mirmod/"+name+"mirs.txt");
		bwMirs.write("Id\tMiRNA\tTargets\n");
		HashMap<String,Integer> mirMap = new HashMap<String,Integer>();
		int count = 0;
		for (String mir : targetDB.getMiRNAs())
		{

			bwMirs.write(count + "\t" + mir + "\t" + targetDB.getTargets(mir).size() + "\n");
			// Ids are 0,1,2,… in the same order as the rows, which operate relies on when it uses
			// row positions as Ids.
			mirMap.put(mir, count++);
		}
		bwMirs.close();

		BufferedWriter bwTargets = OutputUtilities.openOutput("mirmod/"+name+"targets.txt");
		bwTargets.write("Id\tRefSeq\tMiRNAs\tSites\tPositions\tName\n");
		HashMap<String,Integer> targetMap = new HashMap<String,Integer>();
		HashMap<String,AbstractList<int[]>> targetSiteMap = new HashMap<String,AbstractList<int[]>>();
		count = 0;
		for (String target : targetDB.getTargets())
		{
			bwTargets.write(count + "\t" + target + "\t" + targetDB.getMiRNAs(target).size());

			AbstractList<Integer> poses = new ArrayList<Integer>();
			for (String mir : targetDB.getMiRNAs(target))
			{
				MiRNATargetSiteInfo siteInfo=targetDB.getSiteInfo(mir, target);

				poses.addAll(siteInfo.getSitePositions());
			}
			// Sorted positions join one cluster while each gap is at most 10. For 5, 12, 30, 35:
			// 12−5=7 joins, 30−12=18 starts a new cluster, 35−30=5 joins, giving [5-12] [30-35].
			Collections.sort(poses);
			// Assumes every target has at least one site position; an empty list makes get(0)
			// throw.
			int curStart = poses.get(0);
			int prev = curStart;
			AbstractList<int[]> sites = new ArrayList<int[]>();
			for (int k = 1; k < poses.size(); k++)
			{
				int pos = poses.get(k);
				if (pos - prev > 10)
				{
					sites.add(new int[] { curStart, prev });
					curStart = pos;
				}
				prev = pos;
			}
			sites.add(new int[] { curStart, prev });
			targetSiteMap.put(target, sites);
			bwTargets.write("\t" + sites.size() + "\t");
			for (int[] site : sites)
			{
				bwTargets.write("[" + site[0] + "-" + site[1] + "] ");
			}
			GeneDBEntry entry = domain.getEntry(target);
			bwTargets.write("\t");
			if (entry != null)
				bwTargets.write(entry.getName());
			bwTargets.write("\n");

			targetMap.put(target, count);
			count++;
		}
		bwTargets.close();

		BufferedWriter bwMap = OutputUtilities.openOutput("mirmod/"+name+"target_map.txt");
		bwMap.write("MiRNA\tTarget\tSite\tPosition\tWeight\tMiRNA degree\tTarget degree\n");
		int N = targetDB.sizeRegulations();
		// Float division gives 0.95, which is then widened to double.
		double beta = 19f / 20f;
		for(String mir : targetDB.getMiRNAs())
		{
			int mirInd = mirMap.get(mir);
			int miRdeg = targetDB.getTargets(mir).size();
			for (String target : targetDB.getTargets(mir))
			{
				int targetInd = targetMap.get(target);
				int targetDeg = targetDB.getMiRNAs(target).size();
				double prand = TailProbs.probHyperGeometric(N, miRdeg,
						targetDeg, 1);
				double nom = beta;
				double denom = prand;
				// Weight is ln(beta/prand): a prand of 0.05 gives ln(0.95/0.05)=ln 19 ≈ 2.944.
				double w = Math.log(nom / denom);

				MiRNATargetSiteInfo siteInfo=targetDB.getSiteInfo(mir, target);
				for(int pos : siteInfo.getSitePositions())
				{
					// Every position of this miRNA was included when the clusters were built, so
					// some cluster contains it and siteInd is found.
					int siteInd = -1;
					AbstractList<int[]> sites = targetSiteMap.get(target);
					for (int j = 0; j < sites.size(); j++)
					{
						int[] site = targetSiteMap.get(target).get(j);
						if (pos >= site[0] && pos <= site[1])
						{
							siteInd = j;
							break;
						}
					}
					bwMap.write(mirInd + "\t" + targetInd + "\t" + siteInd + "\t" + pos + "\t" + w + "\t" + miRdeg + "\t" + targetDeg + "\n");
				}
			}
		}
		bwMap.close();

		filterSimilarlyTargeted(human, targetDB, domain, name);
		System.out.println("Finished writing a database with "+targetDB.sizeMiRNA()+" mirs and "+targetDB.sizeTargets()+" targets");

	}
	
	/**
	 * args[0] is "prepare" or "load", args[1] names a PredictionType constant and args[2] is the
	 * dataset prefix. "load" reads the files "prepare" writes, so the prepare run must come first;
	 * any other command does nothing.
	 */
	public static final void main(String[] args) throws IOException
	{
		NonRedundantMiRNAModules script = new NonRedundantMiRNAModules();
		
		String command=args[0];
		String name = args[2];
		MiRNAUtilities.PredictionType predType = MiRNAUtilities.PredictionType.valueOf(args[1]);
		if(command.equals("prepare"))
			script.prepareDataset(predType, name);
		else if(command.equals("load"))
			script.operate(predType,name);

	}

}
