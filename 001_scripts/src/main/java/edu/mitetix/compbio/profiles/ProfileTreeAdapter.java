/*
 * Turns presence/absence profiles into per-branch gain and loss events on a tree. The constructor
 * restricts the tree to the profile species and relabels it, numbers the branches in preorder,
 * then runs Fitch parsimony once per distinct profile. For each gene it caches one int per branch:
 * 0 for no change, 1 for present at the parent but absent at the child, and 2 for the reverse.
 * Array positions match the indexes used by getBranchParent and getBranchChild.
 */
package edu.mitetix.compbio.profiles;

import edu.mitetix.compbio.phylogeny.FitchParsimony;
import edu.mitetix.compbio.species.IDTranslator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import pal.tree.Node;
import pal.tree.Tree;
import pal.tree.TreeRestricter;

public class ProfileTreeAdapter
{
	private PhylogeneticProfileDB _profiles = null;
	private Tree _tree = null;
	private String[] _species = null;
	private IDTranslator _trans = null;
	
	private ArrayList _branches = null;
	private Map _species2Node = null;
	
	/**
	 * Shared all-zero result returned for genes present in every species.
	 */
	private int[] _fullProfile = null;
	
	private Map _branchProfs= null;
	/**
	 * Keyed by the float[] object itself; arrays hash by identity, so only a repeated array from
	 * the database is a hit.
	 */
	private Map _seenProfs = null;
	
	public ProfileTreeAdapter(PhylogeneticProfileDB profiles, Tree tree, IDTranslator profile2tree)
	{
		_profiles = profiles;
		_tree = tree;
		_trans = profile2tree;
		
		restrictTree();
		
		mapBranches();
		_fullProfile = new int[_branches.size()];
		for (int k = 0; k < _branches.size(); k++)
			_fullProfile[k] = 0;
		
		createProfiles();
	}
	

	public Tree getTree()
	{
		return _tree;
	}
	
	public String[] getSpecies()
	{
		return _species;
	}
	
	private void restrictTree()
	{
		Node root = _tree.getRoot();
		
		String[] converted = new String[_profiles.getSpecies().length];
		if (_trans != null)
		{
			for (int k = 0; k < converted.length; k++){
				converted[k] = _trans.translate(_profiles.getSpecies()[k]);
				if (converted[k] == null)
					System.err.println("Error translating " + _profiles.getSpecies()[k]);
			}
		} else {
			converted = _profiles.getSpecies();
		}
		
		// The restricter object is not kept; only its effect on the tree is used.
		new TreeRestricter(root, 1, converted, true);
		_species2Node = new HashMap();
		// relabel the tree nodes for convenience
		
		ArrayList tempSpecies = new ArrayList();
		
		for (int k = 0; k < _tree.getExternalNodeCount(); k++)
		{
			Node n = _tree.getExternalNode(k);
			String oldLBL = n.getIdentifier().getName();
			// Labels revert to profile species names so that _species2Node answers lookups by
			// those names; leaves that fail reverse translation are left out of the map and of
			// _species.
			String newLBL = (_trans == null) ? oldLBL : _trans.reverseTranslate(oldLBL);
			
			if (newLBL == null)
				System.err.println("Error locating species " + oldLBL);
			else
			{
				_species2Node.put(newLBL, n);
				n.getIdentifier().setName(newLBL);
				tempSpecies.add(newLBL);
			}
		}
		
		_species = new String[tempSpecies.size()];
		tempSpecies.toArray(_species);
		
	}
	
	public PhylogeneticProfileDB getProfiles()
	{
		return _profiles;
	}
	
	private void mapBranches()
	{
		_branches = new ArrayList();
		mapBranches(_tree.getRoot());
	}

	/**
	 * Preorder walk: each non-root node adds one (parent, child) pair, and only children 0 and 1
	 * are visited. A tree of L leaves with two children per internal node therefore yields 2L-2
	 * branches.
	 */
	private void mapBranches(Node n)
	{
		if (!n.isRoot())
		{
			Node parent = n.getParent();
			Node[] b = new Node[2];
			b[0] = parent;
			b[1] = n;
			_branches.add(b);
		}
		
		if (!n.isLeaf())
		{
			mapBranches(n.getChild(0));
			mapBranches(n.getChild(1));
		}
	}
	
	public int getBranchCount()
	{
		return _branches.size();
	}
	
	/**
	 * The array may be shared with other genes and must not be modified; null means the gene had
	 * no profile.
	 */
	public int[] getBranchProfile(String probe)
	{
		return (int[]) _branchProfs.get(probe);
	}
	
	private int[] generateBranchProfile(String probe)
	{
		float[] prof = _profiles.getProfile(probe);
		if (prof == null)
			return null;
		if (_seenProfs.containsKey(prof))
			return (int[]) _seenProfs.get(prof);
		
		boolean bFound = false;
		// A value counts as absent when it is not > 0, which covers zero, negatives and NaN.
		for (int k = 0; k < prof.length; k++)
			if (!(prof[k] > 0)) bFound = true;
		
		if (!bFound)
			return _fullProfile;
		
		Map leafValues = new HashMap();
		for (int m = 0; m < prof.length; m++)
		{
			String species = _profiles.getSpecies()[m];
			Node leaf = (Node) _species2Node.get(species);
			if (leaf != null)
				leafValues.put(leaf, (prof[m] > 0));
		}
		
		Boolean[] states = new Boolean[]{false, true};
		
		// Each call runs both parsimony passes over the whole tree and yields a map from node to
		// Boolean state.
		FitchParsimony fp = new FitchParsimony(_tree, leafValues, states);
		Map nodeStates = fp.getStates();
		
		// translate the state map into a set of branches that represent gains and losses
		int[] out = new int[_branches.size()];
		int count = 0;
		for (Iterator iter = _branches.iterator(); iter.hasNext(); )
		{
			Node[] b = (Node[]) iter.next();
			Boolean state1 = (Boolean)nodeStates.get(b[0]);
			Boolean state2 = (Boolean)nodeStates.get(b[1]);
			
			if (state1 && !state2)
				out[count] = 1;
			else if (state2 && !state1)
				out[count] = 2;
			
			count++;
		}
		
		_seenProfs.put(prof, out);
		return out;
	}
	
	private void createProfiles()
	{
		_branchProfs = new HashMap();
		_seenProfs = new HashMap();
		for (Iterator iter = _profiles.getIdentifiers().iterator(); iter.hasNext(); )
		{
			String id = (String)iter.next();
			int[] prof = generateBranchProfile(id);
			if (prof == null) continue;
			_branchProfs.put(id, prof);
		}
	}
	
	public Node getBranchParent(int k)
	{
		Node[] b = (Node[]) _branches.get(k);
		return b[0];
	}
	
	public Node getBranchChild(int k)
	{
		Node[] b = (Node[]) _branches.get(k);
		return b[1];
	}
}
