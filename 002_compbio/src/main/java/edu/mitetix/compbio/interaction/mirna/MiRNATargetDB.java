/*
 * Stores miRNA–target pairs in two mirrored indexes, one keyed by miRNA and one by target, whose
 * inner maps point to the same MiRNATargetSiteInfo object for each pair. Pairs enter through
 * addPrediction, which keeps both indexes in step; readBinary and join also go through it. The
 * retain and remove methods prune both indexes and drop entries left empty. The overlap methods
 * compare miRNAs by shared targets with nearby site positions in order to cluster them. readBinary
 * and writeBinary store the whole database as name tables followed by index-coded pair records.
 */
package edu.mitetix.compbio.interaction.mirna;

import edu.mitetix.compbio.pathway.SimpleAnnotationDB;
import edu.mitetix.compbio.pathway.SimpleAnnotationSet;
import edu.mitetix.compbio.util.CollectionUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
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
import java.util.TreeSet;

/**
   A class for holding information regarding interactions/predictions of miRNAs with their targets
 */
public class MiRNATargetDB {

	/**
	 * miRNA id to (target id to site info). Every pair here also appears in targetMap with the
	 * same site info instance, and writeBinary needs every inner target key to be a key of
	 * targetMap.
	 */
	private Map<String,Map<String,MiRNATargetSiteInfo>> mirnaMap = null;
	/**
	 * Target id to (miRNA id to site info), the mirror of mirnaMap used for per-target lookups and
	 * counts.
	 */
	private Map<String,Map<String,MiRNATargetSiteInfo>> targetMap = null;

	/**
	 * Optional lookup from target id to another id. It stays null until setTarget2OriginalId is
	 * called, and the map passed in is kept by reference.
	 */
	private Map<String,String> target2originalId = null;

	private String _name = null;
	
	public MiRNATargetDB(String name) {
		_name = name;
		mirnaMap = new HashMap<String, Map<String,MiRNATargetSiteInfo>>();
		targetMap = new HashMap<String,Map<String,MiRNATargetSiteInfo>>();
	}
	

	/**
	 * Returns null both when no lookup map has been set and when the target has no entry.
	 */
	public String getOriginalId(String target) {
		if (target2originalId==null) return null;
		return target2originalId.get(target);
	}


	public void setTarget2OriginalId(Map<String,String> target2originalId) {
		this.target2originalId=target2originalId;
	}

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		this._name = name;
	}

	public MiRNATargetSiteInfo addPrediction(String miRNA, String target, int pos, float[] scores) {
		return addPrediction(miRNA, target, pos, scores, null);
	}

	/**
	 * If the pair already exists, the new site is appended to its shared site info, and both
	 * indexes see the change at once. Otherwise a new site info is registered through the
	 * three-argument addPrediction.
	 */
	public MiRNATargetSiteInfo addPrediction(String miRNA, String target, int pos, float[] scores, String seqName) {
		MiRNATargetSiteInfo mirnaSiteInfo = getSiteInfo(miRNA, target);
		if (mirnaSiteInfo==null) {
			mirnaSiteInfo = new MiRNATargetSiteInfo(pos, scores,seqName);
			addPrediction(miRNA, target, mirnaSiteInfo);
		}
		else {
			mirnaSiteInfo.addSite(pos, scores,seqName);
		}
		return mirnaSiteInfo;
	}

	/**
	 * Creates the inner maps on the first use of a miRNA or target.
	 */
	public void addPrediction(String miRNA, String target, MiRNATargetSiteInfo mirnaSiteInfo) {
		Map<String, MiRNATargetSiteInfo> mirnaSubMap = mirnaMap.get(miRNA);
		if (mirnaSubMap==null) {
			mirnaSubMap = new HashMap<String, MiRNATargetSiteInfo>();
			mirnaMap.put(miRNA, mirnaSubMap);
		}
		Map<String, MiRNATargetSiteInfo> targetSubMap = targetMap.get(target);
		if (targetSubMap==null) {
			targetSubMap = new HashMap<String, MiRNATargetSiteInfo>();
			targetMap.put(target, targetSubMap);
		}
		// An existing pair absorbs the incoming sites through join, so the incoming object itself
		// is not stored. The targetMap entry already holds the previous object and needs no
		// update; only a new pair puts the same instance into both maps.
		if (mirnaSubMap.containsKey(target)) {
			MiRNATargetSiteInfo prevSiteInfo = mirnaSubMap.get(target);
			prevSiteInfo.join(mirnaSiteInfo);
		}
		else {
			mirnaSubMap.put(target, mirnaSiteInfo);
			targetSubMap.put(miRNA, mirnaSiteInfo);
		}	
	}
	
	public MiRNATargetSiteInfo getSiteInfo(String mirna, String target) {
		Map<String, MiRNATargetSiteInfo> mirnaSubMap = mirnaMap.get(mirna);
		if (mirnaSubMap==null) return null;
		return mirnaSubMap.get(target);
	}

	/**
	 * Counts miRNA–target pairs, not sites, so a pair with three sites counts once; this gives the
	 * same result as sizeRegulations.
	 */
	public int countPredictions() {
		int count=0;
		for (String mirna : mirnaMap.keySet()) {
			Map<String, MiRNATargetSiteInfo> map = mirnaMap.get(mirna);
			count+=map.size();
		}
		return count;
	}

	public int sizeMiRNA() {
		return mirnaMap.size();
	}

	public int sizeTargets() {
		return targetMap.size();
	}


	/**
	 * Returns the live key set of mirnaMap; removing from it changes mirnaMap but not targetMap.
	 */
	public Set<String> getMiRNAs() {
		return mirnaMap.keySet();
	}

	public Set<String> getTargets() {
		return targetMap.keySet();
	}


	/**
	 * Returns the live key set of the miRNA's targets. A miRNA not in the database makes
	 * mirnaMap.get return null, and this call then throws NullPointerException.
	 */
	public Set<String> getTargets(String mirna) {
		return mirnaMap.get(mirna).keySet();
	}


	/**
	 * Unlike getTargets(String), this skips miRNAs not in the database and returns a new set; an
	 * empty collection gives an empty set.
	 */
	public Set<String> getTargets(Collection<String> mirnas) {
		Set<String> out = new HashSet<String>();
		for (String mirna : mirnas) {
			if (mirnaMap.get(mirna)==null) continue;
			out.addAll(mirnaMap.get(mirna).keySet());
		}
		return out;

	}


	/**
	 * Mirrors getTargets(String) from the target side, so an unknown target throws
	 * NullPointerException.
	 */
	public Set<String> getMiRNAs(String target) {
		return targetMap.get(target).keySet();
	}

	/**
	 * Greedy one-pass clustering. Each miRNA, in mirnaMap's iteration order, joins the first
	 * existing cluster that has a member sharing enough site-matched targets with it; otherwise it
	 * starts a new cluster. The result can change with iteration order, and clusters are never
	 * merged with each other.
	 */
	public AbstractList<SortedSet<String>> extractSimilarTargetMiRNAClusters(float maxOverlap) {
		AbstractList<SortedSet<String>> out = new ArrayList<SortedSet<String>>();

		ArrayList<String> miRNAList = new ArrayList<String>(mirnaMap.keySet());

		for (int i=0;i<miRNAList.size();i++) {
			boolean found = false;
			String mirna = miRNAList.get(i);
			Map<String,MiRNATargetSiteInfo> mySet = mirnaMap.get(mirna);

			for (int j=0;j<out.size();j++) {
				for (String other : out.get(j)) {
					// The threshold scales with the smaller target set. With maxOverlap 0.5, sets
					// of 40 and 12 give (int)6.0 = 6 shared targets needed. Sets of 8 and 20 give
					// 4, which is below 5, so all 8 targets of the smaller set must be shared.
					int maxAllowed = (int)(maxOverlap*Math.min(mirnaMap.get(other).size(), mySet.size()));
					if (maxAllowed<5) maxAllowed=Math.min(mirnaMap.get(other).size(), mySet.size());  //below 5, require the full size of the smaller set
					if (CollectionUtil.sizeOverlap(mirnaMap.get(other).keySet(),mySet.keySet())<maxAllowed) continue;  //trivial minimal size check
					// Only shared targets whose sites also line up are counted here, and this
					// position-aware count must reach maxAllowed for a merge.
					int overlap = sizeOverlap(mySet,mirnaMap.get(other),10);
					if (overlap>=maxAllowed) {
						System.out.println("Merging "+mirna+" with "+other+": "+overlap+" overlap, allowed "+maxAllowed);
						out.get(j).add(mirna);
						found = true;
						break;
					}
				}
				if (found) break;
			}
			// No cluster accepted the miRNA, so it starts a new sorted singleton set that later
			// miRNAs can still join.
			if (!found) {
				TreeSet<String> set = new TreeSet<String>();
				set.add(mirna);
				out.add(set);
			}

		}
		return out;
	}
	
	/**
	 * Both miRNAs must be in the database; an absent one passes null to the protected overload,
	 * which then dereferences it.
	 */
	public int sizeOverlap(String mir1, String mir2, int distanceThres) {
		return sizeOverlap(mirnaMap.get(mir1),mirnaMap.get(mir2), distanceThres);
	}

	/**
	 * Returns the number of common targets that pass the site-position test below.
	 */
	protected int sizeOverlap(Map<String,MiRNATargetSiteInfo> map1, Map<String,MiRNATargetSiteInfo> map2, int distanceThres) {
		int out=0;
		Set<String> commonTargets = CollectionUtil.getOverlap(map1.keySet(),map2.keySet());
		for (String commonTarget : commonTargets) {
			AbstractList<Integer> poses1 = map1.get(commonTarget).getSitePositions();
			AbstractList<Integer> poses2 = map2.get(commonTarget).getSitePositions();
			// The test uses integer division. Site lists of 4 and 5 need 2 matching hits from
			// map1's side, while a one-site list needs 1/2 = 0, so any shared target with a
			// one-site list counts.
			if (matchingHits(poses1,poses2,distanceThres)<Math.min(poses1.size(),poses2.size())/2) continue;
			out++;
		}
		return out;
	}

	/**
	 * Applies the same target filter as sizeOverlap but returns the passing targets mapped to
	 * map1's own site info objects.
	 */
	protected Map<String,MiRNATargetSiteInfo> getOverlap(Map<String,MiRNATargetSiteInfo> map1, Map<String,MiRNATargetSiteInfo> map2, int distanceThres) {
		Map<String,MiRNATargetSiteInfo> out = new HashMap<String,MiRNATargetSiteInfo>();
		Set<String> commonTargets = CollectionUtil.getOverlap(map1.keySet(),map2.keySet());
		for (String commonTarget : commonTargets) {
			AbstractList<Integer> poses1 = map1.get(commonTarget).getSitePositions();
			AbstractList<Integer> poses2 = map2.get(commonTarget).getSitePositions();
			if (matchingHits(poses1,poses2,distanceThres)<Math.min(poses1.size(),poses2.size())/2) continue;
			out.put(commonTarget, map1.get(commonTarget));
		}
		return out;
	}

	/**
	 * Counts positions in hits1 that lie fewer than 20 apart from at least one position in hits2;
	 * a repeated hits1 position counts each time. Example: hits1 [100, 300] and hits2 [110, 500]
	 * give 1.
	 */
	protected int matchingHits(AbstractList<Integer> hits1, AbstractList<Integer> hits2, int distanceThres) {
		int out=0;
		for (int i=0;i<hits1.size();i++) {
			int pos1 = hits1.get(i);
			boolean matched=false;
			for (int j=0;j<hits2.size();j++) {
				int pos2 = hits2.get(j);
				if (Math.abs(pos1-pos2)<20) {  //fixed distance, distanceThres is not used
					matched = true;
					break;
				}
			}
			if (matched) out++;
		}
		return out;
	}

	/**
	 * First drops the miRNA rows not in miRNAs, then removes those miRNAs from each target's map.
	 * The removal goes through an iterator so that targets left with no miRNA can be deleted
	 * during the loop without a ConcurrentModificationException.
	 */
	public void retainMiRNAs(Collection<String> miRNAs) {
		mirnaMap.keySet().retainAll(miRNAs);
		Iterator<String> i = targetMap.keySet().iterator();
		while (i.hasNext()) {
			Map<String,MiRNATargetSiteInfo> targetingMirs = targetMap.get(i.next());
			targetingMirs.keySet().retainAll(miRNAs);
			if (targetingMirs.isEmpty()) i.remove();
		}
	}

	/**
	 * Returns how many targets were removed: 10 targets with 3 of them listed leaves 3 and returns
	 * 7. miRNAs that lose every target are removed too.
	 */
	public int retainTargets(Collection<String> targets) {
		int orig = targetMap.size();
		targetMap.keySet().retainAll(targets);
		Iterator<String> i = mirnaMap.keySet().iterator();
		while (i.hasNext()) {
			Map<String,MiRNATargetSiteInfo> mirTargets = mirnaMap.get(i.next());
			mirTargets.keySet().retainAll(targets);
			if (mirTargets.isEmpty()) i.remove();
		}
		return orig-targetMap.size();
	}

	/**
	 * Drops the listed targets from both indexes, removes miRNAs left without targets, and returns
	 * the number of targets removed; names that are not present are ignored.
	 */
	public int removeTargets(Collection<String> targets) {
		int orig = targetMap.size();
		targetMap.keySet().removeAll(targets);
		Iterator<String> i = mirnaMap.keySet().iterator();
		while (i.hasNext()) {
			Map<String,MiRNATargetSiteInfo> mirTargets = mirnaMap.get(i.next());
			mirTargets.keySet().removeAll(targets);
			if (mirTargets.isEmpty()) i.remove();
		}
		return orig-targetMap.size();
	}

	public boolean containsMiRNA(String mirna) {
		return mirnaMap.containsKey(mirna);
	}

	public boolean containsTarget(String target) {
		return targetMap.containsKey(target);
	}

	/**
	 * Returns null for an empty collection. The first miRNA's targets are copied into a new set so
	 * that retainAll does not shrink the database's own key set. Every miRNA must be present,
	 * since getTargets(String) is used.
	 */
	public Set<String> getTargetIntersection(Collection<String> mirnas) {
		Set<String> out = null;
		for (String mirna : mirnas) {
			if (out==null) {
				out = new HashSet<String>(getTargets(mirna));
			}
			else {
				out.retainAll(getTargets(mirna));
			}
		}
		return out;
	}

	/**
	 * Seeds the result the same way as getTargetIntersection: null for an empty collection, and
	 * the copy keeps addAll off the live key set.
	 */
	public Set<String> getTargetUnion(Collection<String> mirnas) {
		Set<String> out = null;
		for (String mirna : mirnas) {
			if (out==null) {
				out = new HashSet<String>(getTargets(mirna));
			}
			else {
				out.addAll(getTargets(mirna));
			}
		}
		return out;
	}

	/**
	 * Appends to the two parallel output lists every distinct (position, sequence name) site that
	 * the listed miRNAs have on the target. Entries already in the outputs also count for the
	 * duplicate check. The target must be in the database, and miRNAs that do not hit it are
	 * skipped.
	 */
	public void getTargetPositions(Collection<String> mirna, String target, AbstractList<Integer> outPositions, AbstractList<String> outSeqNames) {
		Map<String,MiRNATargetSiteInfo> mapSiteInfo = targetMap.get(target);
		for (String mir : mirna) {
			MiRNATargetSiteInfo siteInfo = mapSiteInfo.get(mir);
			if (siteInfo==null) continue;
			for (int i=0;i<siteInfo.getSitePositions().size();i++) {
				int pos = siteInfo.getSitePositions().get(i);
				String seqName = siteInfo.getSeqNames().get(i);
				boolean found = false;
				for (int j=0;j<outPositions.size();j++) {
					// outPositions.get(j)==pos unboxes to a numeric comparison because pos is an
					// int. A site counts as a duplicate only if both names are non-null and equal.
					// So two miRNAs with a site at 50 on "utr" give one entry, but two sites at 50
					// with null names give two.
					if (outPositions.get(j)==pos && seqName!=null && outSeqNames.get(j)!=null && seqName.equals(outSeqNames.get(j))) {
						found=true;
						break;
					}
				}
				if (!found) {
					outPositions.add(pos);
					outSeqNames.add(seqName);
				}
			}
		}
	}


	/**
	 * Builds one annotation set per miRNA, passing the miRNA id for both constructor arguments and
	 * adding its targets as genes. The database is named after this one plus " targets".
	 */
	public SimpleAnnotationDB buildAnnotationDB() {
		SimpleAnnotationDB db = new SimpleAnnotationDB(_name+" targets");
		for (String mir : mirnaMap.keySet()) {
			SimpleAnnotationSet as = new SimpleAnnotationSet(mir,mir);
			for (String target : mirnaMap.get(mir).keySet()) {
				as.addGene(target);
			}
			db.addAnnotationSet(as);
		}
		return db;
	}

	/**
	 * Merges the other database's pairs through addPrediction, so site info objects are shared
	 * rather than copied. A new pair stores the other database's object, and an existing pair has
	 * the other's sites joined into this database's object.
	 */
	public void join(MiRNATargetDB other) {
		for (String mir : other.getMiRNAs()) {
			for (String target : other.getTargets(mir)) {
				addPrediction(mir, target, other.getSiteInfo(mir, target));
			}
		}
	}

	/**
	 * Reads the layout writeBinary produces: the name, the miRNA name table, the target name
	 * table, the pair count, then per pair a miRNA index, a target index and one site info record.
	 * Closing bis in finally also closes the file stream beneath it.
	 */
	public static MiRNATargetDB readBinary(String filename) throws IOException {
		BufferedInputStream bis = null;
		DataInputStream dis = null;
		bis = new BufferedInputStream(new FileInputStream(filename));
		try {
			dis = new DataInputStream(bis);
			String name = dis.readUTF();
			MiRNATargetDB out = new MiRNATargetDB(name);

			int mirNumber = dis.readInt();
			String[] mirs = new String[mirNumber];
			for (int k=0;k<mirNumber;k++) {
				String mir = dis.readUTF();
				mirs[k]=mir;
			}
			int targetNumber = dis.readInt();
			String[] targets = new String[targetNumber];
			for (int k=0;k<targetNumber;k++) {
				String target = dis.readUTF();
				targets[k]=target;
			}
		
			int totalSites = dis.readInt();
			for (int k=0;k<totalSites;k++) {
				int mirInd = dis.readInt();
				int targetInd = dis.readInt();
			
				MiRNATargetSiteInfo siteInfo = new MiRNATargetSiteInfo();
				siteInfo.readBinary(dis);
			
				// The indices point into the name tables read above, and going through
				// addPrediction rebuilds both indexes.
				out.addPrediction(mirs[mirInd], targets[targetInd], siteInfo);
			}
		
			System.out.println("Finished reading miRNA target db with "+out.sizeMiRNA()+" miRNAs and "+out.sizeTargets()+" targets");
			return out;
		} finally {
			bis.close();
		}
	}

	
	/**
	 * Writes the layout readBinary expects. Indices are assigned in key-set iteration order and
	 * have meaning only inside the file.
	 */
	public void writeBinary(String filename) throws IOException {
		BufferedOutputStream bos = null;
		DataOutputStream dos = null;
		
		bos = new BufferedOutputStream(new FileOutputStream(filename));
		try {
			dos = new DataOutputStream(bos);
		
			dos.writeUTF(_name);
		
			Map<String,Integer> mirIndices = new HashMap<String,Integer>();
			Map<String,Integer> targetIndices = new HashMap<String,Integer>();
		
			int count = 0;
			dos.writeInt(mirnaMap.size());
			int totalSites = 0;
			for (String mir : mirnaMap.keySet()) {
				mirIndices.put(mir, count);
				dos.writeUTF(mir);
				totalSites+=mirnaMap.get(mir).size();
				count++;
			}
		
			dos.writeInt(targetMap.size());
			count=0;
			for (String target : targetMap.keySet()) {
				targetIndices.put(target, count);
				dos.writeUTF(target);
				count++;
			}

			// The pair count has to come before the records because readBinary loops on it; it was
			// summed while the miRNA table was written.
			dos.writeInt(totalSites);
		
			for (String mir : mirnaMap.keySet()) {
				Map<String,MiRNATargetSiteInfo> thisMap = mirnaMap.get(mir);
				int mirInd = mirIndices.get(mir);
			
				for (String target : thisMap.keySet()) {
					// Unboxing throws NullPointerException if a target here is missing from
					// targetMap, so both indexes must hold the same pairs.
					int targetInd = targetIndices.get(target);
				
					dos.writeInt(mirInd);
					dos.writeInt(targetInd);

					MiRNATargetSiteInfo siteInfo = thisMap.get(target);
					siteInfo.writeBinary(dos);
				}
			}
		} finally {
			bos.close();
		}
	}


	/**
	   Rename all miRNAs "oldName" to the "newName"
	 */
	public void renameMir(String oldName, String newName) {
		if (!mirnaMap.containsKey(oldName)) return;
		System.out.println("Renaming "+oldName+" to "+newName);
		// The target submap moves under newName unchanged. If newName already exists, its entry is
		// replaced rather than merged, both here and in each target's map.
		mirnaMap.put(newName,mirnaMap.get(oldName));
		mirnaMap.remove(oldName);
		for (String target : targetMap.keySet()) {
			if (targetMap.get(target).containsKey(oldName)) {
				targetMap.get(target).put(newName, targetMap.get(target).get(oldName));
				targetMap.get(target).remove(oldName);
			}
		}
	}

	/**
	 * Counts miRNA–target pairs the same way as countPredictions.
	 */
	public int sizeRegulations() {
		int out=0;
		for (String mir : mirnaMap.keySet()) {
			out+=mirnaMap.get(mir).size();
		}
		return out;
	}

}
