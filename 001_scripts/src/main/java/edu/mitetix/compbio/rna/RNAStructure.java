/*
 * Reads three-line records: a header whose first character is dropped to form the name, a
 * sequence, and a dot-bracket structure with anything after the first space ignored. loadRNAfold
 * matches brackets with a stack and stores one RNAStructure per name, a later record replacing an
 * earlier one with the same name.
 */
package edu.mitetix.compbio.rna;

import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class RNAStructure {
	protected String name=null;
	protected String seq=null;
	/**
	 * Partner index for each base, or -1 when unpaired.
	 */
	protected int[] pairings=null;
	/**
	 * Each pair as {opening, closing} index, ordered by closing bracket.
	 */
	protected AbstractList<int[]> pairs=null;
	
	public RNAStructure(String name, String seq, int[] pairings,
			AbstractList<int[]> pairs) {
		super();
		this.name = name;
		this.seq = seq;
		this.pairings = pairings;
		this.pairs = pairs;
	}


	public static Map<String, RNAStructure> loadRNAfold(String filename) throws IOException {
		Map<String,RNAStructure> outMap=new HashMap<String,RNAStructure>();
		BufferedReader br=OutputUtilities.openInput(filename);
		try {
		String line=br.readLine();
		while (line!=null) {
			String mir=line.substring(1);
			String seq=br.readLine();
			String struct=br.readLine().split(" ")[0];
         
			AbstractList<int[]> pairs=new ArrayList<int[]>();
		
			int[] pairings=new int[seq.length()];
			Arrays.fill(pairings, -1);
			LinkedList<Integer> openings=new LinkedList<Integer>();
			// Openings are pushed and popped at the head, so each ')' pairs with the latest '(':
			// "((.))" gives {1,3} then {0,4}. Any symbol other than '(', ')' or '.' throws.
			for (int i=0; i<seq.length(); i++) {
				char structC=struct.charAt(i);
				if (structC==')') {
					if (openings.isEmpty()) {
						throw new IllegalStateException("Something wrong with the file!");
					}
					int open=openings.removeFirst();
					pairs.add(new int[]{open, i});
					pairings[open]=i;
					pairings[i]=open;
				}
				else if (structC=='(')
					openings.addFirst(i);
				else if (structC!='.')
					throw new IllegalStateException("Unknown symbol "+structC+" in structure line");
			}
         
			outMap.put(mir, new RNAStructure(mir,seq,pairings,pairs));
         
			line=br.readLine();
		}
		} finally {
			// Closes the reader even when a malformed record throws.
			br.close();
		}
		System.out.println("Finished reading "+outMap.size()+" RNA structures");
		return outMap;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getSeq() {
		return seq;
	}
	public void setSeq(String seq) {
		this.seq = seq;
	}
	public int[] getPairings() {
		return pairings;
	}
	public void setPairings(int[] pairings) {
		this.pairings = pairings;
	}
	public AbstractList<int[]> getPairs() {
		return pairs;
	}
	public void setPairs(AbstractList<int[]> pairs) {
		this.pairs = pairs;
	}
}
