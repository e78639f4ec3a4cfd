/*
 * Runs TANGO enrichment over a module set and stores the results back on each module. buildTANGO
 * picks or writes the annotation files, writes sets.txt and allids.txt to the working directory,
 * and builds an analyzer sized to the sets. After operate(), updateEnrichmentData attaches a
 * FunctionalData to each module, reading the result table in the same order the sets were written.
 * Both analyze methods need progMan to be non-null.
 */
package edu.mitetix.compbio.interaction.annot;

import edu.mitetix.compbio.annot.go.GoNamespace;
import edu.mitetix.compbio.annot.tango.TangoAnalyzer;
import edu.mitetix.compbio.genedb.GeneDB;
import edu.mitetix.compbio.interaction.FunctionalData;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.pathway.AnnotationDB;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.util.FormattedDouble;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.ProgressManager;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

public class SubsetManagerTANGO {

   protected Species species=null;
   protected ProgressManager progMan=null;

   public SubsetManagerTANGO(Species species, ProgressManager progMan){
      this.species=species;
      this.progMan=progMan;
   }

   public int analyzeGOEnrichment(ModuleSet sm, Set<String> bgSet, float pvalThres, String props[], GoNamespace namespace) throws IOException {
      TangoAnalyzer ta=null;
      int found=0;
      progMan.resetProgress();

      ta=buildTANGO(sm.getModules(), species, bgSet, pvalThres, props, namespace);
      ta.operate();
      // pvalThres goes only to the analyzer; the per-module data is filtered with a fixed 0.05.
      found=updateEnrichmentData(sm.getModules(), ta, 0.05f, props);
      sm.addSupportedAttribute("Lowest TANGO p-value");

      System.out.println("TANGO computation concluded.");
      return found;
   }

   public int analyzeAnnotationEnrichment(ModuleSet sm, Set<String> bgSet, float pvalThres, String props[], AnnotationDB annot, GeneDB domain) throws IOException {
      TangoAnalyzer ta=null;
      int found=0;

      progMan.resetProgress();

      ta=buildTANGO(sm.getModules(), species, bgSet, domain, pvalThres, props, annot);
      ta.operate();
      found=updateEnrichmentData(sm.getModules(), ta, 0.05f, props);

      System.out.println("TANGO computation concluded.");

      sm.addSupportedAttribute("Lowest TANGO p-value");
      return found;
   }

   /**
    * Picks the annotation directory by taxon id. For any other species the directory stays empty,
    * so the vocabulary file path becomes "/varob.txt". A namespace outside the three listed ones
    * leaves annotType null.
    */
   public TangoAnalyzer buildTANGO(AbstractList<Module> sets, Species species, Collection<String> bgSet, float pval, String props[], GoNamespace namespace) throws IOException {
      String organismDir="";
      if (species.getTaxaID() == TaxonomyUniverse.getSaccharomycesCastellii().getTaxaID()) {
         organismDir = "annots/yeast/" + namespace.getDirName() + "/";
      }else if (species.getTaxaID() == TaxonomyUniverse.getHuman().getTaxaID()) {
         organismDir = "annots/human";
      }else if (species.getTaxaID() == TaxonomyUniverse.getMouse().getTaxaID()) {
         organismDir = "annots/mouse";
      }else if (species.getTaxaID() == TaxonomyUniverse.getFly().getTaxaID()) {
         organismDir = "annots/fly";
      }

      boolean[] annotType=null;
      if(namespace==GoNamespace.BIOLOGICAL_PROCESS)
         annotType=new boolean[]{true, false, false};
      else if(namespace==GoNamespace.MOLECULAR_FUNCTION)
         annotType=new boolean[]{false, true, false};
      else if(namespace==GoNamespace.CELLULAR_COMPONENT)
         annotType=new boolean[]{false, false, true};

      return buildTANGO(sets, species, bgSet, pval, props, organismDir, annotType);
   }

   public TangoAnalyzer buildTANGO(AbstractList<Module> sets,  Species species, Collection<String> bgSet, float pval, String props[], String dir, boolean[] annotType) throws IOException {
      System.out.println("Computing functional enrichment...");

      // With props, each module gives one set per property, so 3 modules and 2 props make 6 sets.
      int setCount=(props==null) ? sets.size() : sets.size()*props.length;
      int maxSize=0;
      // Set sizes are kept module by module, with properties inner, which is the order
      // updateEnrichmentData reads them back.
      int[] setSizes=new int[setCount];
      int count=0;
      AbstractList<Set<Interactor>> propSets=new ArrayList<Set<Interactor>>();
      for (Module curSet : sets) {
         if(props==null) {
            if(curSet.size() > maxSize)
               maxSize=curSet.size();
            setSizes[count++]=curSet.size();
         }else
            for (String prop: props) {
               Set<Interactor> propSet=curSet.getNodesWithProperty(prop);
               propSets.add(propSet);
               if(propSet.size() > maxSize)
                  maxSize=propSet.size();
               setSizes[count++]=propSet.size();
            }
      }
      String varobFile=dir + "/varob.txt";
      String bgFile="allids.txt";

      // Without props, whole modules are written and propSets stays empty.
      if(props==null)
         writeSets(sets, "sets.txt");
      else
         OutputUtilities.writeSets("sets.txt", propSets);

      OutputUtilities.writeIds(bgSet, "allids.txt");

      // maxSize is the largest set, and setSizes.length is the number of sets the analyzer expects
      // in sets.txt.
      TangoAnalyzer ta = new TangoAnalyzer(varobFile, dir, annotType, pval, maxSize,"sets.txt", bgFile, setSizes.length,setSizes,progMan);
      return ta;
   }

   /**
    * Builds the vocabulary and ontology files for an arbitrary annotation database in annots/temp,
    * then turns on all three annotation types. If the ontology write fails, the error is printed
    * and the analyzer is still built from whatever files are there.
    */
   public TangoAnalyzer buildTANGO(AbstractList inSets,  Species species, Collection bgSet, GeneDB domain, float pval, String props[], AnnotationDB annot) throws IOException {
      domain.writeVarob("annots/temp/varob.txt");
      try{
         annot.buildOntology().writeTANGO("annots/temp", "annots/temp/varob.txt");
      }catch(IOException exp){
         System.err.println("Error writing tango files");
         exp.printStackTrace();
      }

      boolean[] annotType={true, true, true};
      return buildTANGO(inSets, species, bgSet, pval, props, "annots/temp", annotType);
   }


   /**
    * Writes one "identifier<TAB>setIndex" line per node. Set indices start at 1 and follow list
    * order. An IOException is printed and passed on to the caller.
    */
   public void writeSets(AbstractList<Module> sets, String filename) throws IOException{
      try (BufferedWriter bw = new BufferedWriter(new FileWriter(filename))) {

         int setCount=1;
         for(Module module: sets) {
            for(Interactor n: module.getNodes()){
               bw.write(n.getIdentifier()+"\t"+setCount+"\n");
            }
            setCount++;
         }
      }catch(IOException exp){
         System.err.println("Error writing sets file");
         throw exp;
      }
   }

   /**
    * Returns how many modules got at least one enriched category. If the analyzer gives no table,
    * it returns 0 and leaves every module unchanged.
    */
   public int updateEnrichmentData(AbstractList<Module> sets, TangoAnalyzer ta,float threshold, String[] props) {
      System.out.println("Updating exrichment data with threshold " + threshold);
      FunctionalData fd;
      AbstractList<String[]> tmpList=new ArrayList<String[]>();
      progMan.setTitle("Updating enrichment data");
      progMan.resetProgress();

      int setCount=0;
      for(Module module: sets) {
         // The fraction is taken before the increment, so progress ends at (n-1)/n, never 1.
         progMan.setProgress((float)setCount++/sets.size());
         if(props==null)
            tmpList.add(module.getGeneIdsArr());
         else
            for (int k=0; k < props.length; k++) {
               Set<Interactor> propSet=module.getNodesWithProperty(props[k]);
               String[] tempArr=new String[propSet.size()];
               Iterator<Interactor> j=propSet.iterator();
               int count=0;
               while(j.hasNext())
                  tempArr[count++]=j.next().getIdentifier();

               tmpList.add(tempArr);
            }
      }

      String[][][] enrichedGenes = ta.createClustClassGenesTable(tmpList);
      if(enrichedGenes==null)
         return 0;

      // count is the running row index into the table, shared across all modules.
      int count=0;
      setCount=0;
      int found=0;
      progMan.resetProgress();

      for (Module module: sets){

         progMan.setProgress((float)setCount++/sets.size());
         fd=null;

         if(props!=null) {
            // Each module takes the next props.length rows; with 2 props, the first module gets
            // rows {0,1} and the second {2,3}.
            int[] ks=new int[props.length];
            for (int k=0; k < ks.length; k++)
               ks[k]=count++;

            fd=new FunctionalData(ta, ks, threshold, enrichedGenes);
         } else
            fd=new FunctionalData(ta, new int[]{count++}, threshold, enrichedGenes);

         if(fd.sizeCategories() > 0)
            found++;
         // Each module gets this attribute, even one with no enriched category.
         module.setAttribute("Lowest TANGO p-value",new FormattedDouble(fd.getLowestPValue()));
         module.setFunctionalData(fd);
      }

      return found;
   }
}
