/*
 * Measures, for each human miRNA with at least ten conserved TargetScan targets, how often those
 * targets carry more than one site. It loads the human gene domain, loads predictions keyed by it,
 * counts targets with over one site position, and prints a tab-separated row per miRNA: target
 * count, multi-site count, multi-site fraction, expected fraction and their ratio.
 */
package scripts.mirna;

import edu.mitetix.compbio.genedb.NCBIGeneDB;
import edu.mitetix.compbio.interaction.mirna.MiRNATargetDB;
import edu.mitetix.compbio.interaction.mirna.MiRNATargetSiteInfo;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;

import java.io.IOException;
import java.util.Set;

import scripts.ScriptBase;

public class AnalyzeMiRNAsWithMultipleSites extends ScriptBase {
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
  public void operate() throws IOException{
	  Species species = TaxonomyUniverse.getHuman();
	  NCBIGeneDB domain = loadHSADomain(species);
	  MiRNATargetDB db = MiRNAUtilities.loadTargetsForRefseqs(MiRNAUtilities.PredictionType.TARGETSCAN4_CONSERVED, domain);
	  
	  for (String mir: db.getMiRNAs()){
		  Set<String> targets = db.getTargets(mir);
		  if (targets.size()<10) continue;
		  int totalSites=targets.size();
		  int pluralSites=0;
		  for (String target: targets){
			  MiRNATargetSiteInfo siteInfo = db.getSiteInfo(mir, target);
			  if (siteInfo.getSitePositions().size()>1) pluralSites++;
		  }
		  float singleSites = targets.size();
		  float pluralFrac=(float)pluralSites/(float)totalSites;
		  // Expected fraction is 1-(1-p)^2, where p is this miRNA's target count over all targets
		  // in the database. For example, 100 of 10000 gives 1-0.99^2 = 0.0199, so 20 multi-site
		  // targets (fraction 0.2) give an enrichment of about 10.05.
		  float pluralExpected=1-(float)Math.pow((1-(singleSites/db.sizeTargets())),2);
		  float enrich = pluralFrac/pluralExpected;
		  System.out.println(mir+"\t"+totalSites+"\t"+pluralSites+"\t"+pluralFrac+"\t"+pluralExpected+"\t"+enrich);
	  }
	  
  }
  
  //////////////////////////////////////////////////////////////////////////////////////////////////////
  public static final void main(String[] args) throws IOException{
    AnalyzeMiRNAsWithMultipleSites script = new AnalyzeMiRNAsWithMultipleSites();
    script.operate();
  }
  
}
