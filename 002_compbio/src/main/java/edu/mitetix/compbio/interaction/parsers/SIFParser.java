/*
 * Reads and writes interaction files in which each line holds two identifiers and a short type
 * code, such as "A pp B", and adds them to or takes them from an InteractionMap. Reading makes two
 * passes over the file: the first decides whether to split on tabs or on any whitespace, and the
 * second adds the interactions. Writing turns each edge's sources back into codes and writes one
 * line per distinct code. Two helpers also collect the interactors named in a file and write the
 * edges that lie inside a Module.
 */
package edu.mitetix.compbio.interaction.parsers;

import edu.mitetix.compbio.interaction.Interaction;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.InteractionSource;
import edu.mitetix.compbio.interaction.InteractionType;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.OutputUtilities.CompressionType;
import edu.mitetix.compbio.util.ProgressManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SIFParser {

	/** Read a SIF file
	 * 
	 * @param filename
	 * @param comp
	 * @param im
	 * @param source -- the name of the source given to the read interactions
	 * @return the number of interactions read
	 * @throws IOException
	 */
	public int parseInteractionFile(String filename, CompressionType comp, InteractionMap im, String source) throws IOException {

		System.out.println("Reading SIF file "+filename);
		// Builds one InteractionSource per type up front, so every interaction read with the same
		// type code shares one source object.
		Map<InteractionType, InteractionSource> hash = new HashMap<>();
		for(InteractionType it: InteractionType.getAllTypes()) {
			InteractionSource s = new InteractionSource(source, it.toString(), it, "", "", "", "-");
			hash.put(it, s);
		}
		
		// determine if tab-delimited
		boolean tabDelimited = false;
		// The first pass stops at the first line holding a tab, and that one line decides how
		// every line is split.
		BufferedReader br = OutputUtilities.openInput(filename,comp);
		String line = "";
		
		while(line!=null) {
			line = br.readLine();
			if(line == null) break;
		
			// Determine if tab-delimited
			if(line.indexOf('\t')>-1) {
				tabDelimited = true;
				break;
			}
		}
		br.close();
		
		
		// The file is reopened because the first pass has already read past lines that the second
		// pass needs.
		br = OutputUtilities.openInput(filename,comp);
		line = "";
		int intCount = 0;

		while(line!=null) {
			line = br.readLine();
			if(line == null) break;
			String[] toks = null;
			if(tabDelimited) {
				toks = line.split("\t");
			} else {
				// With no tab anywhere in the file, runs of spaces separate fields, so "A  pp   B"
				// still gives three tokens.
				toks = line.split("\\s+");
			}
			
			
			// Lines that do not split into exactly three fields are skipped, which also drops
			// blank lines.
			if(toks.length!=3) continue;
			
			/*
			 * GPH1_YEAST	pp	hm4,YNL198C
			GPH1_YEAST	pp	rom1,YIL063C
			GPH1_YEAST	pp	std1,YHR094C
GPH1_YEAST	pp	mth1,YGL183C
GPH1_YEAST	pp	tpk3,YPL203W
			 */
	
			String geneID1 = toks[0];
			String interactionType = toks[1].trim();
			String geneID2 = toks[2];
			// Self-interactions, where both identifiers are equal, are never added.
			if(geneID1.equals(geneID2)) continue;
			
			// Determine the type
			InteractionType it = InteractionType.UNKNOWN;
			
			// Codes that match none of the cases below leave the type as UNKNOWN.
			if(interactionType.equals("pp")) 
				it = InteractionType.PROTEIN_PROTEIN;
			else if(interactionType.equals("pd")) 
				it = InteractionType.PROTEIN_DNA;
			else if(interactionType.equals("pr")) 
				it = InteractionType.PROTEIN_REACTION;
			else if(interactionType.equals("rc")) 
				it = InteractionType.REACTION_COMPOUND;
			else if(interactionType.equals("cr")) 
				it = InteractionType.COMPOUND_REACTION;
			else if(interactionType.equals("gl")) 
				it = InteractionType.GENETIC_LETHAL;
			else if(interactionType.equals("pm")) 
				it = InteractionType.PROTEIN_METABOLITE;
			else if(interactionType.equals("mp")) 
				it = InteractionType.METABOLITE_PROTEIN;
			
			// Add the interaction with the shared source of its type
			im.addInteractionSource(geneID1, geneID2, hash.get(it), false, "SIF");
			// Counts each line passed to the map, so a pair that appears twice is counted twice.
			intCount++;
		}

		br.close();
		return intCount;
	}

	public void writeInteractionFile(String filename, InteractionMap im,
			ProgressManager progMan) throws IOException {

		System.out.println("Writing SIF file "+filename);
		BufferedWriter bw = OutputUtilities.openOutput(filename);
		Set<String> writtenTypes = new HashSet<String>();
		progMan.resetProgress();

		int total = im.sizeInteractions();
		int count=0;
		for(Interaction e:im.getEdges()) {
			// Progress is the fraction of edges already started, so the first edge reports 0 and
			// the last reports (total-1)/total.
			progMan.setProgress((float)(count++)/(float)total);
			Interactor first = e.getSource();
			Interactor second = e.getTarget();
			// The set is cleared for each edge, so codes are made unique per edge and not across
			// the whole file.
			writtenTypes.clear();
			for(InteractionSource source:e.getSources()) {
				String type = "";
				// Only PROTEIN_DNA and GENETIC_LETHAL get their own codes; every other type is
				// written as "pp".
				if(source.getType().equals(InteractionType.PROTEIN_DNA)) 
					type = "pd";
				else if(source.getType().equals(InteractionType.GENETIC_LETHAL)) 
					type = "gl";
				else if(source.getType().equals(InteractionType.PROTEIN_PROTEIN)) 
					type = "pp";
				else type = "pp";
				
				// An edge with several protein-protein sources is written once; an edge with both
				// a "pp" and a "pd" source is written on two lines.
				if(writtenTypes.contains(type)) continue;
				writtenTypes.add(type); 
				
				bw.write(first.getIdentifier()+"\t");
				bw.write(type+"\t");
				bw.write(second.getIdentifier()+"\n");
			}
		}

		bw.close();
		
	}

	/**
	 * Each line must have at least three tab-separated fields; the first and third are looked up
	 * or added in the map, and the middle field is ignored.
	 */
	public Set<Interactor> parseInteractors(InteractionMap im, String filename, CompressionType comp) throws IOException{
		BufferedReader br = OutputUtilities.openInput(filename,comp);

		Set<Interactor> nodes = new HashSet<Interactor>();
			
		String line = "";
		while(line!=null) {
			line = br.readLine();
			if(line == null) break;
			
			String[] toks = line.split("\t");
			Interactor n1 = im.getOrAddInteractor(toks[0]);
			Interactor n2 = im.getOrAddInteractor(toks[2]);
			
			nodes.add(n1);
			nodes.add(n2);
		}
		
		br.close();
		return nodes;

	}

	/**
	 * Checks types in a fixed order, so an edge with both protein-protein and protein-DNA types
	 * gets "pp"; GENETIC_SICK is written with the same code as GENETIC_LETHAL.
	 */
	public static String getTypeSymbol(Interaction e) {

		if(e.hasType(InteractionType.PROTEIN_PROTEIN)) return "pp";
		if(e.hasType(InteractionType.PROTEIN_DNA)) return "pd";
		if(e.hasType(InteractionType.GENETIC_LETHAL)) return "gl";
		if(e.hasType(InteractionType.GENETIC_SICK)) return "gl";
		
		// Not yet implemented
		
		return "unknown";
	}

	/**
	 * Walks every edge of the module's map and writes only those whose two endpoints are both in
	 * the module.
	 */
	public void writeInteractingSubset(String filename, Module is) throws IOException {
		BufferedWriter bw = OutputUtilities.openOutput(filename);
		
		for(Interaction e:is.getInteractionMap().getEdges()) {
			
			if(is.containsInteractor(e.getSource()) && is.containsInteractor(e.getTarget())) {
				String symbol = getTypeSymbol(e);
				if(symbol == null) throw new IllegalStateException("Unable to write the interaction type for "+e);
				
				// The endpoints are written in their string form, not through getIdentifier as
				// writeInteractionFile does.
				bw.write(e.getSource()+"\t"+symbol+"\t"+e.getTarget());
				bw.write("\n");
			}
		}
		
		bw.close();
	}	
}
