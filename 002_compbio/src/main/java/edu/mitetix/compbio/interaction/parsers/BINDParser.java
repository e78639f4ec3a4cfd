/*
 * Loads BIND interaction data into an InteractionMap, resolving names through a GeneDB.
 * parseInteractionFile first reads an optional set of ignored source numbers and the numbered
 * source table. It then reads the complex file, which adds all-pairs interactions inside each
 * complex and maps complex IDs to their subunit gene IDs. Finally it reads the interaction lines,
 * expanding complex participants into those subunits and adding every resulting gene pair to the
 * map. readComplexes reuses the same complex parsing to build Module objects.
 */
package edu.mitetix.compbio.interaction.parsers;

import edu.mitetix.compbio.genedb.GeneDB;
import edu.mitetix.compbio.genedb.GeneDBEntry;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.InteractionSource;
import edu.mitetix.compbio.interaction.InteractionType;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Parser for Yeast complete
 *
 */

public class BINDParser {
	
	/**
	 * Parse a tab delimited BIND file.
	 * 
	 * @param intFilename Interaction file
	 * @param sourcesFilename BIND source file
	 * @param ignoredFilename
	 * @param complexesFileName
	 * @param gzipped
	 * @param im the int.map to update
	 * @param domain gene DB
	 * @throws IOException
	 */
	public void parseInteractionFile( String intFilename, String sourcesFilename, String ignoredFilename, String complexesFileName, boolean gzipped, InteractionMap im, GeneDB domain ) throws IOException {
		
		// Source numbers from the ignored file, matched as strings against column 2 of each
		// interaction line.
		Set ignored = new HashSet();
		if ( !readIgnored( ignoredFilename, ignored ) ) {
			return;
		}

		// Index n of this list holds source number n+1 from the sources file.
		ArrayList sources = new ArrayList();
		if ( !readSources( sourcesFilename, sources ) ) {
			return;
		}

		// Complex ID to subunit gene IDs; only complexes with at least two recognized subunits are
		// recorded.
		Map<String,ArrayList<String>> compSubs = new HashMap<String,ArrayList<String>>();
		parseComplexes( complexesFileName, false, domain, compSubs, im );
		
		int unrecognized = 0, recognized = 0, loops = 0;
		
		int count = 0;
		
		try ( BufferedReader br = OutputUtilities.openInput( intFilename ) ) {

			String line = "";
			while ( line != null ) {

				line = br.readLine();
				if ( line == null ) {
					continue;
				}
				String toks[] = line.split( "\t" );
				// Columns: 0 interaction ID, 1 type code, 2 one-based source number, 3 and 4 the
				// two participants as comma-separated name groups or complex IDs.
				String interactionType = toks[1];

				if ( ignored.contains( toks[2] ) ) {
					continue;
				}
				// Converts the one-based source number to its list index.
				int sourceID = Integer.parseInt( toks[2] ) - 1;
				InteractionSource source = (InteractionSource)sources.get( sourceID );
				
				//pc - protein-complex
				//pp - protein-protein
				//cc - complex-complex
				//_p - filled-protein, or filled-complex
				//gg - genetic
				InteractionType it = InteractionType.UNKNOWN;

				// Each flag marks a participant that is a complex ID to expand; type codes not
				// listed leave the type UNKNOWN and both participants as proteins.
				boolean firstComplex = false, secondComplex = false;
				if ( interactionType.equals( "pp" ) ) {
					it = InteractionType.PROTEIN_PROTEIN;
				} else if ( interactionType.equals( "pd" ) ) {
					it = InteractionType.PROTEIN_DNA;
				} else if ( interactionType.equals( "gg" ) ) {
					it = InteractionType.GENETIC_LETHAL;
				} else if ( interactionType.equals( "pc" ) ) {
					it = InteractionType.PROTEIN_PROTEIN;
					secondComplex = true;
				} else if ( interactionType.equals( "cp" ) ) {
					it = InteractionType.PROTEIN_PROTEIN;
					firstComplex = true;
				} else if ( interactionType.equals( "cc" ) ) {
					it = InteractionType.PROTEIN_PROTEIN;
					firstComplex = true;
					secondComplex = true;
				} else if ( interactionType.equals( "cd" ) ) {
					it = InteractionType.PROTEIN_DNA;
					firstComplex = true;
				}
				
				// The first interaction that uses a source fixes the source's type; a later line
				// with a different type gets a separate "Unmatched" source, which is used for that
				// line only and not stored in sources.
				if ( source.getType() == InteractionType.UNKNOWN ) {
					
					source.setType( it );
					
				} else if ( source.getType() != it ) {
			              
					source = new InteractionSource( source.getSource(), 
											"Unmatched"+String.valueOf(count++), 
											it, 
											source.getMethod(), 
											source.getReference(), 
											toks[0], 
											"-" );
				}
				
				ArrayList<String> l1 = new ArrayList<String>();
				ArrayList<String> l2 = new ArrayList<String>();
				
				// A protein participant whose names all fail to resolve skips the whole line and
				// counts it as unrecognized.
				if ( !firstComplex ) {

					GeneDBEntry vue1 = getEntry( toks[3].split(","), domain );
					if (vue1 == null ) {

						unrecognized++;
						continue;
					}
					
					l1.add(vue1.getIdentifier());
				} else {
					
					// An unknown complex ID leaves the list empty, so the line adds nothing and is
					// not counted as unrecognized.
					if ( compSubs.containsKey( toks[3] ) ) {
						l1.addAll(compSubs.get( toks[3] ) );
					}
				}
				
				if ( !secondComplex ) {
					
					GeneDBEntry vue2 = getEntry( toks[4].split(","), domain );
					
					if (vue2 == null ) {

						unrecognized++;
						continue;
					}
					
					l2.add(vue2.getIdentifier());
					
				} else {
					
					if ( compSubs.containsKey( toks[4] ) ) {
						
						l2.addAll( compSubs.get( toks[4] ) );
					}
				}
				
				// Cross product: each subunit or protein on one side is paired with each on the
				// other, and recognized counts the pairs added, not the lines.
				for ( Iterator i=l1.iterator();i.hasNext(); ) {
						
					String id1 = (String)i.next();
					if ( id1.equals( "" ) ) {
						
						continue;
					}
					for ( Iterator j=l2.iterator();j.hasNext(); ) {

						String id2 = (String)j.next();
						
						if ( id2.equals("")) {
							continue;
						}
						
						im.addInteractionSource( id1, id2, source, false, toks[0] );

						recognized++;
					}
				}
			}
			
			System.out.println( unrecognized+" unrecognized interactions and "+recognized+" recognized and loops:"+loops );
			
		} catch ( IOException exp ) {
			
			System.err.println( "Error reading BIND sources file "+sourcesFilename );
			exp.printStackTrace();
			throw exp;
		}
	}
	
	private boolean readIgnored( String sourcesFilename, Set<String> ignored ) throws IOException {
		
		// A null filename means no sources are ignored.
		if ( sourcesFilename == null ) {
			
			return true;
		}
		
		System.out.println( "Reading BIND file ignored sources"+sourcesFilename );
		try ( BufferedReader br = new BufferedReader( new java.io.FileReader( sourcesFilename ) ) ) {
		
			String line = br.readLine();
			while ( line != null ) {
			
				String[] toks = line.split( "\t" );
				ignored.add( toks[0] );
				line = br.readLine();
			}
		}
		
		return true;
	}

	private boolean readSources( String sourcesFilename, List<InteractionSource> sources ) throws IOException {
		
		System.out.println( "Reading BIND file sources"+sourcesFilename );

		// Sequential IDs from 0 in file order, which keeps the one-based lookup in
		// parseInteractionFile aligned with the file's lines.
		int count = 0;
		
		try ( BufferedReader br = OutputUtilities.openInput( sourcesFilename ) ) {
			String line = br.readLine();
			while ( line != null ) {
			
				String[] toks = line.split( "\t" );
				String pmid = toks[1];
			
				String method, ref;
				// Column layout by width: 2 columns give empty method and reference, 3 give method
				// in column 2, and 4 or more give reference in column 2 and method in column 3;
				// column 1 is always the pmid.
				if ( toks.length == 3 ) {
					 method = toks[2];
					 ref = "";
				} else if ( toks.length == 2 ) {
					ref = "";
					method = "";
				} else {
				
					 method = toks[3];
					 ref = toks[2];
				}
						
				InteractionSource intSource = new InteractionSource( "BIND", 
									String.valueOf( count++ ), 
									InteractionType.UNKNOWN, 
									method, 
									ref, "",
									pmid );
			
				sources.add( intSource );
				line = br.readLine();
			}
		}

		return true;
	}
	
	private void updateComplexInteractions( InteractionMap im, ArrayList<String> l1, String description, String id ) {

		// One source object is shared by every pair of this complex, with the description as both
		// its name and its method.
		InteractionSource source = new InteractionSource( "BIND Complex", 
									description, 
									InteractionType.PROTEIN_PROTEIN, 
									description, "", "", "-" );

		l1 = new ArrayList<String>(l1);
		for (int i=0;i<l1.size(); i++) { 
			for (int j=i+1;j<l1.size(); j++) { 

				String geneID1 = l1.get( i );
				String geneID2 = l1.get( j );
				// Distinct names can resolve to the same gene, so identical IDs are skipped
				// instead of adding a self-pair.
				if ( geneID1.equals( geneID2 ) ) {

					continue;
				}
				im.addInteractionSource( geneID1, geneID2, source, false, id );
			}
		}
	}
	
	public ArrayList<Module> readComplexes( String filename, boolean gzipped, GeneDB domain, InteractionMap im ) {
		
		TreeMap<String,ArrayList<String>> complexMap = new TreeMap<String,ArrayList<String>>();
		AbstractList<Set<Interactor>> compList = parseComplexes( filename, gzipped, domain, complexMap, im );
		
		ArrayList<Module> outList = new ArrayList<Module>();

		// Modules are numbered from 0 in file order; parseComplexes has already added the complex
		// interactions to im as a side effect.
		int count = 0;
		for ( Iterator<Set<Interactor>> i=compList.iterator();i.hasNext(); ) {
			
			Set<Interactor> subunits = i.next();
			
			Module is = new Module( String.valueOf( count++ ), im, subunits );
			outList.add( is );
		}
		return outList;
	}

	private AbstractList<Set<Interactor>> parseComplexes(String filename, boolean gzipped, GeneDB domain, Map<String,ArrayList<String>> subsMap, InteractionMap im ) {

		AbstractList<Set<Interactor>> outList = new ArrayList<Set<Interactor>>();
		
		System.out.println( "Reading BIND file "+filename );
		// Each record is two lines: a tab-separated line with the complex ID and its subunit name
		// groups, then a description line.
		try ( BufferedReader br = OutputUtilities.openInput( filename, gzipped ? OutputUtilities.CompressionType.GZIP : OutputUtilities.CompressionType.UNCOMPRESSED ) ) {
			String line = "";

			int untranslated = 0;
			while ( line != null ) {

				line = br.readLine();
				if ( line == null ) {
					
					break;
				}
				String toks[] = line.split( "\t" );

				// The description is consumed here so that the next readLine starts the next
				// record; at end of file it is null.
				String desc = br.readLine();
				
				Set<Interactor> interSet = new HashSet<Interactor>();
				ArrayList<String> compUnits = new ArrayList<String>();
				for ( int k=1;k<toks.length; k++ ) {

					String[] names = toks[k].split(",");
					
					GeneDBEntry vue = getEntry( names, domain );							
					if (vue != null ) {

						compUnits.add(vue.getIdentifier());
						// Each resolved subunit is added to im even if the complex is later
						// dropped for having only one subunit.
						interSet.add( im.getOrAddInteractor(vue.getIdentifier() ) );
					}
				}
				if ( compUnits.isEmpty() ) {

					System.err.println( "Error reading complex" );
					continue;
				}

				
				// Single-subunit complexes are neither stored in subsMap nor returned, so
				// interaction lines that refer to them expand to nothing.
				if ( compUnits.size() > 1 ) {
					updateComplexInteractions( im, compUnits, desc, toks[0] );
					subsMap.put( toks[0], compUnits );
					outList.add( interSet );
				}
			}

			System.out.println( untranslated+" untranslated complexes" );
			return outList;

		} catch ( IOException exp ) {
			
			System.err.println( "Error reading BIND file "+filename );
			// On a read error the complexes parsed so far are still returned, and the exception
			// does not reach the caller.
			exp.printStackTrace();
		}
		return outList;
	}
		
	/**
	 * Returns the first name that resolves, trying comma groups left to right and the '|'
	 * alternatives within each group in order; null if none resolves.
	 */
	private GeneDBEntry getEntry(String[] names, GeneDB domain) {
		
		for ( int k=0;k<names.length; k++ ) {

			String[] subnames = names[k].split("\\|");
			for ( int j=0;j<subnames.length;j++ ) {

				String name = subnames[j];
				if ( name.trim().equals( "" ) ) {
					continue;
				}
				GeneDBEntry vue = domain.getEntry( name );
				if ( vue != null ) {
					return vue;
				}

				// For a name longer than 5 characters that starts with 'Y' and ends with 'P', it
				// also tries the same name with the final 'P' replaced by 'W'.
				if ( name.length() > 5 && name.charAt( 0) == 'Y' && name.charAt( name.length() - 1) == 'P' ) {

					vue = domain.getEntry( name.substring( 0, name.length() - 1 )+"W" );
					if ( vue != null ) {
						return vue;
					}
				}
			}
		}
		return null;
	}	
}
