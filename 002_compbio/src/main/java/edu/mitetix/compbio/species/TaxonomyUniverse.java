/*
 * Supplies ready-made Species objects for commonly used organisms, each built fresh from a fixed
 * taxonomy id and a Latin name. It also looks species up by id and by name. Id lookup runs from
 * getSpecies(int) through getSpecies(Collection) into the switch in getDefSpeciesByTaxID, so only
 * ids listed there resolve. Name lookup scans a tab-separated list stored under the reference
 * directory. The only instance state is the two paths fixed at construction.
 */
package edu.mitetix.compbio.species;

import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Vector;

/**
 * A representation of the taxonomic range.
 * Functions with names of the form getXXX() return predefined species objects for commonly used species 
 */
public class TaxonomyUniverse {
	/**
	 * Used as a plain string prefix (for example _refDir + "SpeciesQList.txt"), so a custom value
	 * needs its own trailing separator. The default is a relative path, resolved against the
	 * working directory.
	 */
	protected String _refDir = "gagadata/taxonomy/";
	/**
	 * Field initialisers run before any constructor body, so this value is always built from the
	 * default _refDir.
	 */
	protected String _dbFile = _refDir+"names.dmp.gz";
	
	public TaxonomyUniverse()
	{}

	public TaxonomyUniverse(String refDir)
	{
		_refDir=refDir;
		// Recomputed here because the initialiser above already joined the default directory.
		// Without this line, _dbFile would still point into "gagadata/taxonomy/" after a custom
		// refDir was given.
		_dbFile = _refDir+"names.dmp.gz";
	}
    
	/**
	 * Taxonomy ids used by the getters below. Some getters pass the same number as a literal
	 * instead, as getPig does with 9823 and getDog with 9615.
	 */
	static final public int tetraodonID=99883;
	static final public int elephantSharkID=7868;
	static final public int humanID=9606;
	static final public int mouseID=10090;
	static final public int ratID=10116;
	static final public int frogID=8364;
	static final public int zebrafishID=7955;
	static final public int chickenID=9031;
	static final public int pigID=9823;
	static final public int sticklebackID=69293;
	static final public int medakaID=8090;
	static final public int armadilloID=9361;
	static final public int dogID=9615;
	static final public int opossumID=13616;
	static final public int rabbitID=9986;
	static final public int tilapiaID=8128;
	static final public int lizardID=28377;
	static final public int coelacanthID=7897;
	static final public int rhesusID=9544;
	static final public int drosimID=7240;
	static final public int droyakID=7245;
	static final public int dropseID=46245;
	static final public int dromelID=7227;
	static final public int sheepID=9940;
	static final public int garID=7918;
	static final public int ferretID=9669;
	static final public int seaurchinID=7668;
	static final public int marmosetID=9483;
	static final public int baboonID=9555;
	static final public int turkeyID=9103;
	static final public int zebrafinchID = 59729;
	static final public int turtleID=8479;
	static final public int budgerigarID=13146;
	static final public int softShellTurtleID=13735;
	static final public int duckID=8839;
	static final public int platypusID=9258;
	static final public int beetleID=7070;
	static final public int bombyxID=7091;
	static final public int apisID=7460;
	static final public int nasoniaID=7425;

	/**
	 * Each getter builds a new Species on every call, so two calls never return the same object.
	 * Whether those objects compare equal depends on Species.
	 */
	public static Species getNasonia()
	{ return new Species(nasoniaID,"Nasonia vitripennis"); };
	
	public static Species getBeetle()
	{ return new Species(beetleID,"Tribolium castaneum"); };
	
	public static Species getBombyx()
	{ return new Species(bombyxID,"Bombix mori"); };

	public static Species getApis()
	{ return new Species(apisID,"Apis mellifera"); };
	
	public static Species getPlatypus()
	{ return new Species(platypusID,"Ornithorhynchus anatinus"); };
	
	public static Species getDuck()
	{ return new Species(duckID,""); };

    
	public static Species getSoftShellTurtle()
	{ return new Species(softShellTurtleID,"Pelodiscus sinensis"); };
    
	public static Species getBudgerigar()
	{ return new Species(budgerigarID,"Melopsittacus undulatus"); };
    
	public static Species getPaintedTurtle()
	{ return new Species(turtleID,""); };
    
	public static Species getZebraFinch()
	{ return new Species(zebrafinchID,"Taeniopygia guttata"); };
    
	public static Species getTurkey()
	{ return new Species(turkeyID,"Meleagris gallopavo"); };

	public static Species getHuman()
	{ return new Species(humanID,"Homo Sapiens"); };

	public static Species getSheep()
	{ return new Species(sheepID,"Ovis aries"); };
	
	public static Species getSpottedGar()
	{ return new Species(garID,"Lepisosteus oculatus"); };

	public static Species getFerret()
	{ return new Species(ferretID,"Mustela putorius furo"); };
	
	public static Species getSeaUrchin()
	{ return new Species(seaurchinID,"Strongylocentrotus purpuratus"); };
    
	public static Species getBaboon()
	{ return new Species(baboonID,"Papio anubis"); };

	public static Species getMarmoset()
	{ return new Species(marmosetID,"Callithrix jacchus"); };
    
	public static Species getDroYak()
	{ return new Species(droyakID,"Drosophila yakuba"); };
    
	public static Species getDroSim()
    {    return new Species(drosimID,"Drosophila simulans");    };

	public static Species getDroPse()
    {    return new Species(dropseID,"Drosophila pseudoobscura");    };
    
	public static Species getRhesus()
    {    return new Species(rhesusID,"Macaca mulatta");    };
    
	public static Species getCoelaCanth()
    {    return new Species(coelacanthID,"Latimeria chalumnae");    };
    
	public static Species getPig()
    {    return new Species(9823,"Sus scrofa"); };
	
	public static Species getOpossum()
    {    return new Species(opossumID,"Monodelphis domestica"); };
	
	public static Species getRabbit()
    {    return new Species(rabbitID,"Oryctolagus cuniculus"); };
	
	public static Species getTilapia()
    {    return new Species(tilapiaID,"Oreochromis niloticus"); };
	
	public static Species getLizard()
    {    return new Species(lizardID,"Anolis carolinensis"); };
	
    public static Species getArabidopsis()
    {    return new Species(3702,"Arabidopsis thaliana");    };    
    
    public static Species getFly()
    {    return new Species(dromelID,"Drosophila melanogaster");    }; 
    
    public static Species getMouse() 
    {    return new Species(mouseID,"Mus musculus");    }; 
    
    public static Species getRat()
    {    return new Species(ratID,"Rattus norvegicus");    };
    
    public static Species getDog() 
    {    return new Species(9615,"Canis lupus familiaris");    };    
    
    public static Species getSaccharomycesCerevisiae()
    {    return new Species(4932,"Saccharomyces cerevisiae");    };
    
    /**
     * Uses the same id as getSpombe, and the name differs only in the capital P. The id switch
     * returns the getSpombe form.
     */
    public static Species getSchizosaccharomycesPombe()
    {    return new Species(4896,"Schizosaccharomyces Pombe");    };
    
    public static Species getEColiK12()
    {    return new Species(83333,"Escherichia coli K12");    };
    
    public static Species getEColi()
    {    return new Species(562,"Escherichia coli");    };
    
    public static Species getCandidaGlabrata()
    {    return new Species(5478,"Candida glabrata");    };
    
    public static Species getSaccharomycesCastellii()
    {    return new Species(27288,"Saccharomyces castellii");    };
    
    public static Species getAshbyaGossypii()
    {    return new Species(284811,"Ashbya gossypii");    };

    public static Species getKluyveromycesLactis()
    {    return new Species(28985,"Kluyveromyces lactis");    };
    
    public static Species getKluyveromycesWaltii()
    {    return new Species(4914,"Kluyveromyces waltii");    };

	public static Species getSaccharomycesKluyveri()
	{ return new Species(4934,"Saccharomyces kluyveri");};
	
    public static Species getCElegans()
    {    return new Species(6239,"Caenorhabditis elegans");    };

    static final public Species getZebrafish()
    {    return new Species(zebrafishID,"Danio rerio");    };

    static final public Species getElephantShark()
    {    return new Species(elephantSharkID,"Callorhinchus milii");    };

    public static Species getChicken()
    {    return new Species(chickenID,"Gallus gallus");    };
    
    public static Species getSpombe()
    {    return new Species(4896,"Schizosaccharomyces pombe");    };
    
	public static Species getListeria()
	{ return new Species(169963,"Listeria monocytosenes EGD-e");};
	
    public static Species getFrog()
    {    return new Species(frogID,"Xenopus (Silurana) tropicalis");    };
    
	public static Species getTetraodon()
    {    return new Species(tetraodonID,"Tetraodon nigroviridis");    };
    
	public static Species getStickleback()
    {    return new Species(sticklebackID,"Gasterosteus aculeatus");    };
    
    public static Species getArmadillo()
    {    return new Species(armadilloID,"Dasypus novemcinctus");    };
    
    public static Species getMedaka()
    {    return new Species(medakaID,"Oryzias latipes");    };

	public static Species getFugu()
	{ return new Species(31033,"Takifugu rubripes");    };
    
	/**
	 * Wraps the id in a one-element list and reuses the collection lookup, so it resolves only ids
	 * handled by getDefSpeciesByTaxID. For example, 9606 gives getHuman(), while 9823 gives null
	 * even though getPig exists.
	 */
	public Species getSpecies(int id)
    {		
		ArrayList<Integer> dummyList = new ArrayList<Integer>(1);
		dummyList.add(new Integer(id));
		Vector results = getSpecies(dummyList);
		
		// The vector is empty when the id has no case in the switch, and that is reported as null.
		if (results.isEmpty()) return null;
		return (Species)results.get(0);
    }

	/**
	 * Guess the default species object for a species taxa id
	 * That is, the species readily available in the system
	 * @param inID
	 * @return the default species, or null if none is defined for the id
	 */
	public Species getDefSpeciesByTaxID(int inID)
	{
		// Covers only the ids listed here. Several ids with getters in this class, such as the
		// pig, dog, zebra finch and fly relatives, fall to default and give null. Id 4896 returns
		// getSpombe, with lowercase "pombe".
		switch (inID)
		{
		case 562:
			return getEColi();
		case 3702:
			return getArabidopsis();
		case 4914:
			return getKluyveromycesWaltii();
		case 4896:
			return getSpombe();
		case 4932:
			return getSaccharomycesCerevisiae();
		case 4934:
			return getSaccharomycesKluyveri();
		case 5478:
			return getCandidaGlabrata();
		case 6239:
			return getCElegans();
		case 7227:
			return getFly();
		case 7955:
			return getZebrafish();
		case 9031:
			return getChicken();
		case 9606:
			return getHuman();
		case 10116:
			return getRat();
		case 10090:
			return getMouse();
		case 27288:
			return getSaccharomycesCastellii();
		case 28985:
			return getKluyveromycesLactis();
		case 83333:
			return getEColiK12();
		case 284811: 
			return getAshbyaGossypii();
		default:
			return null;
		}
    }
    
	/**
	 * Reads SpeciesQList.txt line by line. Each line is expected to hold an integer id, a name and
	 * a semicolon-separated alias list, separated by tabs. The first line whose trimmed name
	 * equals the argument exactly, including case, wins. The result is null when no line matches,
	 * and also when an IOException occurs, after printing a message. A line with fewer than three
	 * columns or a non-numeric id throws an unchecked exception that escapes the catch.
	 */
	public Species getSpeciesByName(String name)
	{
		String line;
		// The try-with-resources closes the reader on every exit, including the early return on a
		// match.
		try (BufferedReader _br = OutputUtilities.openInput(_refDir + "SpeciesQList.txt")) {
			line = _br.readLine();
			while (line != null) {
				// Only the name and the alias list as a whole are trimmed. Other tab-separated
				// fields are used as read.
				String[] toks = line.split("\t");
				Integer Id = Integer.valueOf(toks[0]);
				String thisName = toks[1].trim();
				// Individual aliases are not trimmed. For example, " a; b" trims to "a; b" and
				// splits into "a" and " b".
				String[] aliases = toks[2].trim().split(";");
				if (thisName.equals(name)) {
					// Built with the caller's name string, which is equal to the file's trimmed
					// name at this point.
					Species sp = new Species(Id.intValue(), name);
					// Duplicate aliases on a line collapse into one entry of the set.
					sp.setAliases(new HashSet(Arrays.asList(aliases)));
					return sp;
				}					
				line = _br.readLine();
			}
			return null;
		} catch (IOException exp) {
			System.err.println("Error reading species cache");
		}
		return null;
	}

	/**
	 * Copying into a HashSet drops duplicate ids, so each species appears at most once. The output
	 * follows the set's iteration order, not the input order. Ids without a default species are
	 * dropped silently, so the vector can be shorter than the input. A null collection fails in
	 * the HashSet constructor.
	 */
	public Vector<Species> getSpecies(Collection<Integer> taxaIds)
	{
		Vector<Species> outList = new Vector<Species>();
		HashSet<Integer> speciesToLoad = new HashSet(taxaIds);
		new HashSet<Integer>();

		// An empty input returns the new empty vector, which is the same result the loop would
		// give.
		if (speciesToLoad.isEmpty()) return outList;		
		// The species available in the system, by their taxonomy ids
		for (Integer id : speciesToLoad)
			if (getDefSpeciesByTaxID(id) != null)
				outList.add(getDefSpeciesByTaxID(id));
		return outList;
	}
}
