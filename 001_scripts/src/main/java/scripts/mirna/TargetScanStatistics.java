/*
 * Counts TargetScan predicted targets for each human miRNA and writes them to a tab-separated
 * table. Three prediction databases are loaded over the same human gene domain, and the total load
 * time is printed. Each miRNA then becomes one line: its name, then its target counts in the
 * conserved, second conserved and non-conserved databases, in that order.
 */
package scripts.mirna;

import edu.mitetix.compbio.genedb.NCBIGeneDB;
import edu.mitetix.compbio.interaction.mirna.MiRNATargetDB;
import edu.mitetix.compbio.interaction.mirna.TargetScanParser;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import scripts.ScriptBase;

public class TargetScanStatistics extends ScriptBase {
	public void operate() throws IOException {
		Species species=TaxonomyUniverse.getHuman();
		
		NCBIGeneDB domain=loadHSADomain(species);
				
		String root="gagadata/interactions/hsa/miRNA/TargetScan5/";
								
		TargetScanParser tsp=new TargetScanParser();
		
		long start=Calendar.getInstance().getTimeInMillis();
		
		// The two conserved loads differ only in the last argument, 0 versus 0.5f, so hConsDB is a
		// second view of the same conserved predictions under that setting.
		MiRNATargetDB consDB=tsp.loadTargetScan5ConservedPredictions(species,root,false,true,domain,0);
		MiRNATargetDB hConsDB=tsp.loadTargetScan5ConservedPredictions(species,root,false,true,domain,0.5f);
		MiRNATargetDB nonConsDB=tsp.loadTargetScan5NonConservedPredictions(species,root,false,true,domain,0);
		
		long end=Calendar.getInstance().getTimeInMillis();		
		
		// Integer division of milliseconds truncates, so 2999 ms prints as 2 seconds.
		System.out.println("Loading took "+(end-start)/1000+" seconds");
		
		BufferedWriter bw=OutputUtilities.openOutput("targetscan_stats.txt");
		// Rows come only from miRNAs in consDB or nonConsDB; a miRNA found only in hConsDB gets no
		// line.
		for (String mir : CollectionUtil.getUnion(consDB.getMiRNAs(),nonConsDB.getMiRNAs())) {
			Set<String> consTargets;
			
			// A miRNA absent from a database gets an empty set, so its count in that column is
			// written as 0.
			if (consDB.containsMiRNA(mir))
				consTargets=consDB.getTargets(mir);
			else
				consTargets=new HashSet<String>();
			
			Set<String> hConsTargets;
			
			if (hConsDB.containsMiRNA(mir))
				hConsTargets=hConsDB.getTargets(mir);
			else
				hConsTargets=new HashSet<String>();
			
			Set<String> nonConsTargets;

			if (nonConsDB.containsMiRNA(mir))
				nonConsTargets=nonConsDB.getTargets(mir);
			else
				nonConsTargets=new HashSet<String>();

			bw.write(mir+"\t"+consTargets.size()+"\t"+hConsTargets.size()+"\t"+nonConsTargets.size()+"\n");
		}
		bw.close();
	}

	public final static void main(String[] args) throws IOException {
		TargetScanStatistics script=new TargetScanStatistics();
		script.operate();
	}
}
