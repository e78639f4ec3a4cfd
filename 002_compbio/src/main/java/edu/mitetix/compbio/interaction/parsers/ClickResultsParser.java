/*
 * Reads a two-column, tab-separated cluster assignment file (element ID, cluster key) and turns
 * each cluster into an AnnotatedInteractorSet added to the given list. Clusters are added in the
 * order their keys first appear. Element IDs can be rewritten by a StringManipulator, and the
 * interactors are created in or fetched from the InteractionMap.
 */
package edu.mitetix.compbio.interaction.parsers;

import edu.mitetix.compbio.interaction.AnnotatedInteractorSet;
import edu.mitetix.compbio.interaction.AnnotatedInteractorSetList;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.StringManipulator;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class ClickResultsParser {
	
	public ClickResultsParser() {
		
	}
	
	public void parseClusters( String filename, 
								InteractionMap im, 
								AnnotatedInteractorSetList<AnnotatedInteractorSet> sets ) throws IOException {
		
		// With a null manipulator the IDs are used exactly as read.
		parseClusters( filename, im, null, sets );

	}
	
	public void parseClusters( String filename, 
			InteractionMap im, 
			StringManipulator manip,
			AnnotatedInteractorSetList<AnnotatedInteractorSet> sets ) throws IOException {

		AbstractList<String> order = new ArrayList<String>();
		Map<String,Set<Interactor>> map = new TreeMap<String,Set<Interactor>>();
		BufferedReader br = OutputUtilities.openInput( filename );	
		
		String line = "";
		try {
			while ( line != null ) {

				line = br.readLine();
				if ( line == null ) {

					break;
				}
				String toks[] = line.split("\t");
			
				// The key is registered before the ID is checked, so a cluster whose IDs are all
				// rejected is still added, as an empty set.
				if ( !map.containsKey( toks[1] ) ) {
					map.put(toks[1], new HashSet<Interactor>());
					order.add( toks[1] );
				}
			
				String id = toks[0];
				if ( manip != null ) {
				
					id = manip.manipulate( id );
				}
			
				// A manipulator may reject an ID by returning null or an empty string.
				if ( id != null && !id.equals( "" ) ) {
			
					Interactor n = im.getOrAddInteractor( id );
					map.get( toks[1] ).add( n );
				}
			}
		
		} finally {
			br.close();
		}
		// The TreeMap sorts its keys, so the separate order list keeps the file's first-appearance
		// order.
		for (String key:order) {
		
			AnnotatedInteractorSet is = new AnnotatedInteractorSet( im, key, map.get(key) );
			sets.addModule( is );
			
		}
		System.out.println( sets.size()+" click clusters loaded." );
		
	}
		
}
