package edu.mitetix.compbio.phylogeny;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.PushbackReader;
import java.io.StringReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import pal.tree.Node;
import pal.tree.ReadTree;
import pal.tree.Tree;

/**
 * FitchParsimony on a small binary tree ((A,B),C).
 */
public class FitchParsimonyTest {

	private static Tree tree() throws Exception {
		return new ReadTree(new PushbackReader(new StringReader("((A:1,B:1):1,C:1);")));
	}

	private static Node leaf(Tree tree, String name) {
		for (int k = 0; k < tree.getExternalNodeCount(); k++) {
			if (tree.getExternalNode(k).getIdentifier().getName().equals(name)) {
				return tree.getExternalNode(k);
			}
		}
		throw new AssertionError("No leaf " + name);
	}

	@Test
	public void disjointChildrenGiveTheParentOneOfTheirStates() throws Exception {
		Tree tree = tree();
		Map leafValues = new HashMap();
		leafValues.put(leaf(tree, "A"), "a");
		leafValues.put(leaf(tree, "B"), "b");
		leafValues.put(leaf(tree, "C"), "a");

		Map states = new FitchParsimony(tree, leafValues, new String[] {"a", "b", "c"}).getStates();

		// {a} and {b} share no state, so their parent gets {a, b} and then one of them.
		Object ab = states.get(leaf(tree, "A").getParent());
		assertTrue("state of (A,B): " + ab, Arrays.asList("a", "b").contains(ab));
	}

	@Test
	public void leafWithoutValueGetsTrue() throws Exception {
		// As ProfileTreeAdapter runs it: a leaf it could not translate has no value.
		Tree tree = tree();
		Map leafValues = new HashMap();
		leafValues.put(leaf(tree, "A"), Boolean.FALSE);
		leafValues.put(leaf(tree, "B"), Boolean.TRUE);

		Map states = new FitchParsimony(tree, leafValues, new Boolean[] {false, true}).getStates();

		assertEquals(Boolean.TRUE, states.get(leaf(tree, "C")));
		assertEquals(Boolean.FALSE, states.get(leaf(tree, "A")));
	}
}
