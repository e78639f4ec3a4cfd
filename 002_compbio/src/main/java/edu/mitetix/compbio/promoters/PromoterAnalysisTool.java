package edu.mitetix.compbio.promoters;

import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.PromoterData;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.util.ExternalProcessHandler;
import edu.mitetix.compbio.util.ProgressManager;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.JOptionPane;

/**
 * A tool to analyze promoter sequences for enriched TFBSs and TF-pairs. For this purpose starts an external program 
 * which performs the actual analysis. For the analysis the nodes of all modules are used. 
 * 
 */
public class PromoterAnalysisTool {
	/**
	 * Replaced by the ProgressManager passed to the constructor, so this default instance is never
	 * the one used to monitor the script.
	 */
	protected ProgressManager _progMan = new ProgressManager(true);

	private float threshPVal;
	private String[] tfNames;
	private float[][] pValues;
	private float[][] relativeFrequencies;
	private float[][] absoluteFrequencies;
	private String [][] geneNames;

	private Runtime runtime;
	/**
	 * Only the value 1 selects Bonferroni in callExternalScript; any other value runs the script
	 * with "-fix none".
	 */
	private int multTestCorrection; // 0 -- none, 1 -- bonferroni

	private int hitsFrom, hitsTo;
	private String pwmFileName;
	private String regionInfoSup;

	//flags and params
	private boolean biclusteringAnal = false;
	private boolean ignoreCodingRegions;

	private ModuleSet sa = null;
	private Collection bgSet = null;
	private String fingerPrintsFile = null;
	private Species species = null;

	/**
	 * Initializes the promoter analysis tool. 
	 *
	 * @param inSa              a ModuleSet containing all modules
	 * @param inBgSet           a Collection containing the background identifiers
	 * @param inFDR             the maximal allowed p-value
	 * @param inMultTestCorrection the test type to apply (bonf, none,..)
	 * @param inIgnoreCodingRegions ommit CDS?
	 * @param inRegionInfoSup   suppl. info for the promoter regions (e.g. ID47)
	 * @param inSpecies         the species to analyze
	 * @param progMan           a ProgressManager
	 */
	public PromoterAnalysisTool(ModuleSet inSa, Collection inBgSet, float inFDR, int inMultTestCorrection,
			boolean inIgnoreCodingRegions, String inRegionInfoSup, Species inSpecies, ProgressManager progMan) {
		this._progMan = progMan;

		sa = inSa;
		multTestCorrection = inMultTestCorrection;
		threshPVal = inFDR;
		ignoreCodingRegions = inIgnoreCodingRegions;
		regionInfoSup = inRegionInfoSup;
		bgSet = inBgSet;
		species = inSpecies;
		// Picks the PWM and fingerprint files and the hit window for the external program. For any
		// species other than these three, the file names stay null and hitsFrom/hitsTo stay 0.
		if ( species.equals(TaxonomyUniverse.getHuman()) ) {
			  pwmFileName = "moredata/human_pwms.txt";
			  fingerPrintsFile = "moredata/human_fingerprints.txt";
			  hitsFrom = -1000;
			  hitsTo = 0;
		}
		else if ( species.equals(TaxonomyUniverse.getMouse()) ) {
			pwmFileName = "moredata/human_pwms.txt";
			  fingerPrintsFile = "moredata/mouse_fingerprints.txt";
			  hitsFrom = -1000;
			  hitsTo = 0;
		}
		else if ( species.equals(TaxonomyUniverse.getSaccharomycesCerevisiae()) ) {
			pwmFileName = "moredata/yeast_pwms.txt";
			  fingerPrintsFile = "moredata/yeast_fingerprints.txt";
			  hitsFrom = -600;
			  hitsTo = 0;
		}
	}

	protected String getScriptCmd() {
		String cmd;
		String osName = System.getProperty("os.name");
		// The name must match exactly. Any other OS, including Mac, gets the Windows executable.
		if ( osName.equals("Linux") || osName.equals("Unix") ) {
			// Linux
			cmd= new String("/usr/bin/perl run.pl ./analyzeFingerprints_Linux.exe -expander");
		}
		else {
			// Windows
	        cmd= new String("analyzeFingerprints_Win.exe -expander");
		}
		return cmd;
	}
	
	/**
	 * Calls the external script to do the actual promoter analysis. 
	 *
	 * @return true on success, false otherwise
	 */
	private boolean callExternalScript(String outputFileName) {
		try {
			// These file names must match the -tarFile and -bgFile arguments built below. Both
			// files are rewritten on every run, in the working directory.
			writeSets(sa.getModules(), "tempIDs.txt");
			writeSet(bgSet, "tempBG.txt");

	        String cmd = getScriptCmd();
	        String geneRefIdsStr = "ensid";
	        // Taxonomy ID 4932 is the one species that gets "ensid" identifiers; every other
	        // species is run with "llid".
	        if ( species.getTaxaID() != 4932 ) // not Saccharomyces
	        	geneRefIdsStr = "llid";
	        cmd += " -geneId " + geneRefIdsStr;
	        cmd += " -hitsFrom " + hitsFrom + " -hitsTo " + hitsTo + " -hitsRegions ";
	        // A non-empty regionInfoSup replaces the whole region spec. In that case
	        // ignoreCodingRegions has no effect.
	        if ( (regionInfoSup == null) || (regionInfoSup.equals("")) ) {
				cmd += "+all";
				if ( ignoreCodingRegions )
					cmd += ",-cds";
	        }
			else 
				cmd += regionInfoSup;
	        // When no PWM file was chosen, the option is omitted entirely.
	        if ( (pwmFileName != null) && (!pwmFileName.equals("")) )
				 cmd += " -pwmFile " + pwmFileName;
	        cmd += " -stderr stderr.txt -stdout stdout.txt -bgFile \"tempBG.txt\" -fpFile \"" + fingerPrintsFile + "\"" +
	        	" -tarFile " + "\"" + "tempIDs.txt" + "\"" + " -outFile " + "\"" + outputFileName + "\"";
	        if ( multTestCorrection == 1 ) // bonferroni
	        	cmd += " -fix bonf -pval " + threshPVal;
	        else
	        	cmd += " -fix none -pval " + threshPVal;

	        runtime = Runtime.getRuntime();
	        System.out.println(cmd);
	        // Runtime.exec(String) splits the command on whitespace, so the file names must not
	        // contain spaces.
	        Process prcs = runtime.exec(cmd);

			ExternalProcessHandler handler = new ExternalProcessHandler(prcs);
			// Success depends only on the handler's result. A non-zero exit is reported only
			// through what monitor returns.
			if ( handler.monitor(null, _progMan) ) 
				return true;

	        return false;
		} 
		catch (IOException e) {
			System.out.println(e + " " + e.getMessage());
			e.printStackTrace();
			return false;
		} 
		catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, "Error while running Script\n" + e, "", JOptionPane.ERROR_MESSAGE );
			return false;
		}
	}

	/**
	 * Updates the promoter data for all modules.  
	 *
	 * @param filename the file to read from
	 */
	public void updatePromoterData(String filename) {
		Module module;
		PromoterData promData;

		int count = 0;
		for ( Iterator i = sa.subsetIterator(); i.hasNext(); ) {
			module = (Module)i.next();
			// Each module gets its zero-based position in subsetIterator order. writeSets numbers
			// modules from 1 in getModules order.
			promData = new PromoterData(filename, count++, threshPVal);
			module.setPromoterData(promData);
	        module.setAttribute("Lowest PRIMA p-value", promData.getLowestPValue() );
		}
	}
	
	/**
	 * A wrapper to call the promoter analysis. 
	 */
	public void operate() {
		// The same fixed file name is both the script's output and the input for
		// updatePromoterData. Results are read only if the script reported success.
		boolean success = callExternalScript("tempOUT.txt");
		if ( success ) 
			updatePromoterData("tempOUT.txt");
		else
			System.err.println("Error executing promoter analysis");
	}

	/**
	 * Dumps the list of modules as a two column table (to be read by
	 * the external script called by this.operate())
	 *
	 * @param sets      a list of sets to write to file
	 * @param filename  the file to write the data to
	 */
	public void writeSets(AbstractList<Module> sets, String filename) {
		try (BufferedWriter bw = new BufferedWriter(new FileWriter( filename ))) {
			int setCount = 1;
			// Writes one "identifier<TAB>setNumber" line per node. A node found in two modules is
			// written twice, and an empty module still uses up a number.
			for (Module module : sets) {
				for ( Interactor interactor : module.getNodes() )
					bw.write(interactor.getIdentifier() + "\t" + setCount + "\n");
				setCount++;
			}
		} 
		catch ( IOException exp ) {
			System.err.println("Error writing sets file");
			throw new RuntimeException("Error writing sets file", exp);
		}
	}

	/**
	 * Dumps a set (list) of identifiers to file (to be read by the external script)
	 *
	 * @param set      a set to write to file
	 * @param filename the file to write the data to
	 */
	public void writeSet(Collection<String> set, String filename) {
		try (BufferedWriter bw = new BufferedWriter(new FileWriter(filename))) {
			Iterator<String> j = set.iterator();
			while ( j.hasNext() ) {
				String entry = j.next();
				// Entries that are blank after trimming are skipped. Other entries are written
				// untrimmed.
				if (entry.trim().length()<1) continue;
				bw.write(entry + "\n");
			}
		} 
		catch ( IOException exp ) {
			System.err.println("Error writing sets file");
			throw new RuntimeException("Error writing sets file", exp);
		}
	}
}
