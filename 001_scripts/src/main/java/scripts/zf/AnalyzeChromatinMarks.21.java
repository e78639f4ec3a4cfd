package scripts.zf;

import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import scripts.ScriptBase;

/**
 * Functions for analyzing chromatin marks at lincRNA loci.
 */
public class AnalyzeChromatinMarks extends ScriptBase
{    
    /**
     * Marks lincRNAs that fail RNA-Seq count, coverage or length thresholds, or lack H3K36me3
     * coverage at every stage; the same filters run on random loci for comparison, and only the
     * real lincs are removed from the written database.
     */
    public void filterByExpressionAndCoverage() throws IOException
    {
        String[][] exonsCoverTable=OutputUtilities.readStringTable("W:\\labuser\\zf\\datasets\\reports\\finalLincs.combinedCover.txt",true);
        String[][] randomExonsCoverTable=OutputUtilities.readStringTable("W:\\labuser\\zf\\datasets\\reports\\randomLincs.combinedCover.txt",true);
        Map<String,String[]> domain2row=new HashMap<String, String[]>();
        // Rows are keyed by column 0, the linc id that the removal maps use.
        for (String[] row : exonsCoverTable) domain2row.put(row[0],row);
        // The header is taken from the last table read, so this call must stay right after the
        // cover tables and before the count tables are read; the random table is assumed to have
        // the same columns.
        List<String> coverHeaders=Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
        
        String[][] exonsCountTable=OutputUtilities.readStringTable("W:\\labuser\\zf\\datasets\\reports\\finalLincs.combinedCounts.txt",true);
        String[][] randomExonsCountTable=OutputUtilities.readStringTable("W:\\labuser\\zf\\datasets\\reports\\randomLincs.combinedCounts.txt",true);

        // Same rule as above: this is the header of the random count table, the last one read.
        List<String> countHeaders=Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));

        float rnaSeqCountThres=300;
        float rnaSeqCoverThres=0.5f;
        float h3k36_24h_CoverThres=0.5f;
        int rnaSeqLength=200;

        Map<String,Set<String>> lincsToRemove=new HashMap<String, Set<String>>();
        Map<String,Set<String>> randomToRemove=new HashMap<String, Set<String>>();

        int[] enoughRNASeqCounts=new int[]{computeFractionBelow("RNA-Seq counts",exonsCountTable,countHeaders.indexOf("RNA_Seq"),rnaSeqCountThres,
                                                                lincsToRemove),
                computeFractionBelow("RNA-Seq counts",randomExonsCountTable,countHeaders.indexOf("RNA_Seq"),rnaSeqCountThres,
                                     randomToRemove)};

        int[] enoughRNASeqCoverage=new int[]{computeFractionBelow("RNA-Seq coverage",exonsCoverTable,coverHeaders.indexOf("RNA_Seq %"),rnaSeqCoverThres,
                                                                  lincsToRemove),
                computeFractionBelow("RNA-Seq coverage",randomExonsCoverTable,coverHeaders.indexOf("RNA_Seq %"),rnaSeqCoverThres,
                                     randomToRemove)};

        // The "RNA_Seq" cover column, not the "RNA_Seq %" one, is compared with the length limit
        // of 200.
        int[] enoughRNASeqLength=new int[]{computeFractionBelow("RNA-Seq length",exonsCoverTable,coverHeaders.indexOf("RNA_Seq"),rnaSeqLength,
                                                                lincsToRemove),
                computeFractionBelow("RNA-Seq length",randomExonsCoverTable,coverHeaders.indexOf("RNA_Seq"),rnaSeqLength,
                                     randomToRemove)};

        // H3K36me3 is only a removal reason when coverage is low at all three stages
        Map<String,Set<String>> notEnuf24real=new HashMap<String, Set<String>>();
        Map<String,Set<String>> notEnuf72real=new HashMap<String, Set<String>>();
        Map<String,Set<String>> notEnufAdutreal=new HashMap<String, Set<String>>();

        Map<String,Set<String>> notEnoughAdultRand=new HashMap<String, Set<String>>();

        Map<String,Set<String>> notEnuf24rand=new HashMap<String, Set<String>>();
        Map<String,Set<String>> notEnuf72rand=new HashMap<String, Set<String>>();

        // All three H3K36me3 stages use h3k36_24h_CoverThres; a different threshold for 72h or
        // adult needs its own variable.
        int[] enoughH3K36_24Coverage=new int[]{computeFractionBelow("H3K36 24h",exonsCoverTable,coverHeaders.indexOf("H3K36me3_24h_extended %"),h3k36_24h_CoverThres,
                                 notEnuf24real),
                                 computeFractionBelow("H3K36 24h",randomExonsCoverTable,coverHeaders.indexOf("H3K36me3_24h_extended %"),h3k36_24h_CoverThres,
                                 notEnuf24rand)};
        int[] enoughH3K36_72Coverage=new int[]{computeFractionBelow("H3K36 72h",exonsCoverTable,coverHeaders.indexOf("H3K36me3_72h_extended %"),h3k36_24h_CoverThres,
                                 notEnuf72real),
                                 computeFractionBelow("H3K36 72h",randomExonsCoverTable,coverHeaders.indexOf("H3K36me3_72h_extended %"),h3k36_24h_CoverThres,
                                 notEnuf72rand)};
        int[] enoughH3K36_AdultCoverage=new int[]{computeFractionBelow("H3K36 adult",exonsCoverTable,coverHeaders.indexOf("H3K36me3_Adult_extended %"),h3k36_24h_CoverThres,
                                 notEnufAdutreal),
                                 computeFractionBelow("H3K36 adult",randomExonsCoverTable,coverHeaders.indexOf("H3K36me3_Adult_extended %"),h3k36_24h_CoverThres,
                                 notEnoughAdultRand)};

        // A linc gets the "H3K36" reason only when its id is below the threshold at 24h, 72h and
        // adult; the per-stage maps keep single-stage failures out of the removal maps.
        for (String key : CollectionUtil.getOverlap(notEnuf24real.keySet(),notEnuf72real.keySet(),notEnufAdutreal.keySet()))
        {
            CollectionUtil.addToMultiMap(key,"H3K36",lincsToRemove);
        }

        for (String key : CollectionUtil.getOverlap(notEnuf24rand.keySet(),notEnuf72rand.keySet(),notEnoughAdultRand.keySet()))
        {
            CollectionUtil.addToMultiMap(key,"H3K36",randomToRemove);
        }

        System.out.println("RNA-Seq counts < "+rnaSeqCountThres+" "+enoughRNASeqCounts[0]+"; random "+enoughRNASeqCounts[1]+" "+String.format("%3.2f",100.0f*enoughRNASeqCounts[0]/exonsCountTable.length)+" vs. "+String.format("%3.2f",100.0f*enoughRNASeqCounts[1]/exonsCountTable.length));
        System.out.println("RNA-Seq coverage < "+(100*rnaSeqCoverThres)+" "+enoughRNASeqCoverage[0]+"; random "+enoughRNASeqCoverage[1]+" "+String.format("%3.2f",100.0f*enoughRNASeqCoverage[0]/exonsCountTable.length)+" vs. "+String.format("%3.2f",100.0f*enoughRNASeqCoverage[1]/exonsCountTable.length));
        System.out.println("RNA-Seq coverage < "+rnaSeqLength+" "+enoughRNASeqLength[0]+"; random "+enoughRNASeqLength[1]+" "+String.format("%3.2f",100.0f*enoughRNASeqLength[0]/exonsCountTable.length)+" vs. "+String.format("%3.2f",100.0f*enoughRNASeqLength[1]/exonsCountTable.length));

        System.out.println("H3K36me3 24h coverage < "+(100*h3k36_24h_CoverThres) +" "+enoughH3K36_24Coverage[0]+"; random "+enoughH3K36_24Coverage[1]+" "+String.format("%3.2f",100.0f*enoughH3K36_24Coverage[0]/exonsCoverTable.length)+" vs. "+String.format("%3.2f",100.0f*enoughH3K36_24Coverage[1]/randomExonsCountTable.length));
        System.out.println("H3K36me3 72h coverage < "+(100*h3k36_24h_CoverThres) +" "+enoughH3K36_72Coverage[0]+"; random "+enoughH3K36_72Coverage[1]+" "+String.format("%3.2f",100.0f*enoughH3K36_72Coverage[0]/exonsCoverTable.length)+" vs. "+String.format("%3.2f",100.0f*enoughH3K36_72Coverage[1]/randomExonsCountTable.length));
        System.out.println("H3K36me3 adult coverage < "+(100*h3k36_24h_CoverThres) +" "+enoughH3K36_AdultCoverage[0]+"; random "+enoughH3K36_AdultCoverage[1]+" "+String.format("%3.2f",100.0f*enoughH3K36_AdultCoverage[0]/exonsCoverTable.length)+" vs. "+String.format("%3.2f",100.0f*enoughH3K36_AdultCoverage[1]/randomExonsCountTable.length));

        LocatedGeneDb geneDB=LocatedGeneDb.generateDb(TaxonomyUniverse.getZebrafish(),"W:\\labuser\\zf\\domains\\dr7.finalLincs.renamed.txt");

        System.out.println("Lincs to remove: "+lincsToRemove.size()+" "+String.format("%3.2f",100.0f*lincsToRemove.size()/exonsCountTable.length));

        for (String lincToRemove : lincsToRemove.keySet())
        {
            // Only lincs whose cover row has a non-empty column 3 are listed with their removal
            // reasons.
            if (!domain2row.get(lincToRemove)[3].equals(""))
            {
                System.out.println(lincToRemove+"\t"+domain2row.get(lincToRemove)[3]+"\t"+lincsToRemove.get(lincToRemove));
            }
        }


        // Every id that gathered at least one reason is removed before the remaining lincRNAs are
        // written.
        geneDB.removeAll(geneDB.getGenesByIDs(lincsToRemove.keySet()));
        System.out.println("After filtering, "+geneDB.size()+" lincRNAs remain");
        geneDB.writeTabDelimited("W:\\labuser\\zf\\domains\\dr7.finalLincs.v1.txt");

        System.out.println("Random to remove: "+randomToRemove.size()+" "+String.format("%3.2f",100.0f*randomToRemove.size()/exonsCountTable.length));
    }
    
    public void analyzeSynthenyConservation() throws IOException
    {
        Map<String,String> enst2ensg=TranslationUtilities.loadMapping("W:\\labuser\\zf\\annotations\\dr7.ens60_enst2ensg.txt", "\t", 1, 2);
        // The column indices are in the opposite order from the zebrafish mapping, so this map
        // also goes from transcript id to gene id.
        Map<String,String> mouseEnst2ensg=TranslationUtilities.loadMapping("W:\\labuser\\annotations\\mm9.ens59.ensg2enst.txt", "\t", 2, 1);

        LocatedGeneDb zfGenes=LocatedGeneDb.readBinary("zf/dr7.ens60.bin");
        zfGenes.removeNonCoding(0);
        LocatedGeneDb otherEns=LocatedGeneDb.generateDb(TaxonomyUniverse.getMouse(),"W:\\labuser\\annotations\\mm9.ens59.proteinCoding.our.txt");
        
        analyzeSynthenyConservation(zfGenes, otherEns, "zf/dr7.ens60.hom2mouse.txt",enst2ensg,mouseEnst2ensg);
    }
    
    
    /**
     * Counts adjacent coding zebrafish gene pairs whose orthologs are also adjacent in the other
     * genome, and whether their relative strand is kept. The homology file links zebrafish gene
     * ids to orthologs in otherEns.
     */
    public void analyzeSynthenyConservation(LocatedGeneDb zfGenes, LocatedGeneDb otherEns,String filename,Map<String,String> enst2ensg,Map<String,String> otherEnst2ensg) throws IOException
    {
        String[][] homTable=OutputUtilities.readStringTable(filename,true);
        
        Map<String,String> homsOneToOne=new HashMap<String, String>();
        Map<String,Set<String>> homsAll=new HashMap<String, Set<String>>();
        Set<String> otherOrths=new HashSet<String>();
        
        for (String[] homTableRow : homTable)
        {
            // Columns 2 and 3 hold the first ortholog and its homology type, columns 4 and 5 the
            // second. Every ortholog goes into homsAll, but only one-to-one ones into
            // homsOneToOne, where a later row overwrites an earlier one for the same gene.
            if (homTableRow.length > 3 && !homTableRow[2].equals(""))
            {
                if (homTableRow[3].equals("ortholog_one2one"))
                    homsOneToOne.put(homTableRow[0],homTableRow[2]);
                otherOrths.add(homTableRow[2]);
                CollectionUtil.addToMultiMap(homTableRow[0],homTableRow[2],homsAll);
            }
            if (homTableRow.length > 5 && !homTableRow[4].equals(""))
            {
                if (homTableRow[5].equals("ortholog_one2one"))
                    homsOneToOne.put(homTableRow[0],homTableRow[4]);
                otherOrths.add(homTableRow[4]);
                CollectionUtil.addToMultiMap(homTableRow[0],homTableRow[4],homsAll);
            }
        }
        
        
        Map<String,Map<String,Boolean>> otherAdjs=new HashMap<String, Map<String,Boolean>>();
        Map<String,Map<String,Boolean>> otherAdjsWithOrths=new HashMap<String, Map<String,Boolean>>();
        
        for (String chr : otherEns.getChrNames())
        {
            LocatedGene prevGene=null;
            LocatedGene prevGeneWithOrth=null;
            
            
            for (LocatedGene gene : otherEns.getGenesByChr(chr))
            {
                // A transcript whose CDS start equals its CDS end has no coding region and is
                // skipped.
                if (gene.getCdsStart()==gene.getCdsEnd()) continue;
                String ensg1=otherEnst2ensg.get(gene.getIdentifier());
                if ("ENSMUSG00000021481".equals(ensg1))
                {
                    int i=1;
                }
                // Genes whose ENSG is unmapped or has no zebrafish ortholog are skipped without
                // becoming prevGene, so adjacency here is among orthologous genes only and other
                // genes in between are ignored.
                if (ensg1==null || !otherOrths.contains(ensg1)) continue;
                
                
                if (prevGene!=null)
                {
                    String ensg2=otherEnst2ensg.get(prevGene.getIdentifier());
                    
                    // Consecutive transcripts of one gene are not a pair. The continue also leaves
                    // prevGene at the earlier transcript.
                    if (ensg1.equals(ensg2)) continue;
                    
                    if (!otherAdjs.containsKey(ensg1)) otherAdjs.put(ensg1,new HashMap<String, Boolean>());
                    if (!otherAdjs.containsKey(ensg2)) otherAdjs.put(ensg2,new HashMap<String, Boolean>());
                    // Both directions are stored, so a lookup works whichever gene comes first;
                    // the value is true when the two genes share a strand.
                    otherAdjs.get(ensg1).put(ensg2, prevGene.getOrientation()==gene.getOrientation());
                    otherAdjs.get(ensg2).put(ensg1, prevGene.getOrientation()==gene.getOrientation());
                    
                    
                    if (prevGeneWithOrth != null && otherOrths.contains(ensg1))
                    {
                        String ensg2WithOrth=otherEnst2ensg.get(prevGeneWithOrth.getIdentifier());
                        
                        if (!otherAdjsWithOrths.containsKey(ensg1)) otherAdjsWithOrths.put(ensg1,new HashMap<String, Boolean>());
                        if (!otherAdjsWithOrths.containsKey(ensg2WithOrth)) otherAdjsWithOrths.put(ensg2WithOrth,new HashMap<String, Boolean>());
                        otherAdjsWithOrths.get(ensg1).put(ensg2WithOrth, prevGeneWithOrth.getOrientation()==gene.getOrientation());
                        otherAdjsWithOrths.get(ensg2WithOrth).put(ensg1, prevGeneWithOrth.getOrientation()==gene.getOrientation());
                    }
                }
                
                prevGene=gene;
                if (otherOrths.contains(ensg1))
                {
                    prevGeneWithOrth=gene;
                }
            }
        }
        
        
        
        Set<LocatedGene> consGenes=new HashSet<LocatedGene>();
        AbstractList<Collection<LocatedGene>> consClusters=new ArrayList<Collection<LocatedGene>>();
        
        int allPairs=0;
        int tandemPairs=0;
        int[] conservedPairs=new int[2];
        int[] conservedUninterrupted=new int[2];
        int[] conservedOneToOne=new int[2];
        int[] conservedUninterruptedOneToOne=new int[2];
        int pairsWithBothConserved=0;
        
        int closelyDivergentPairs=0;
        int conservedCloselyDivergentPairs=0;
        int closelyTandemPairs=0;
        int conservedCloselyTandemPairs=0;
        
        Set<String> genesWithConservedNeighbor=new HashSet<String>();
        
        for (String chr : zfGenes.getChrNames())
        {
            // Both trackers reset on each chromosome, so pairs never span chromosomes.
            LocatedGene prevGene=null;
            LocatedGene prevGeneWithOrth=null;

            for (LocatedGene gene : zfGenes.getGenesByChr(chr))
            {
                if (gene.getCdsStart()==gene.getCdsEnd()) continue;
                
                String myENSG=enst2ensg.get(gene.getIdentifier());
                if (myENSG.equals("ENSMUSG00000021481"))
                {
                    int i=1;
                }
                
                if (prevGene!=null)
                {
                    String ensgPrev=enst2ensg.get(prevGene.getIdentifier());
                    // As in the other genome, transcripts of one gene are not paired, and prevGene
                    // stays the first transcript.
                    if (myENSG.equals(ensgPrev)) continue;
                    
                    allPairs++;
                    
                    // Only a gene with orthologs that follows some earlier gene with orthologs on
                    // this chromosome is tested for conserved adjacency.
                    if (homsAll.containsKey(myENSG) && prevGeneWithOrth != null)
                    {
                        
                        String ensgPrevWithOrth=enst2ensg.get(prevGeneWithOrth.getIdentifier());
                        
                        pairsWithBothConserved++;
                        
                        boolean isCloselyDivergent=false;
                        boolean isCloselyTandem=false;
                        
                        // Closely divergent means opposite strands with 5' ends under 1000 bp
                        // apart, e.g. 5' ends at 10,000 and 10,800 differ by 800 and qualify.
                        if (gene.getOrientation() != prevGeneWithOrth.getOrientation() && prevGene==prevGeneWithOrth &&
                            Math.abs(gene.get5End()-prevGene.get5End()) < 1000)
                        {
                            closelyDivergentPairs++;
                            isCloselyDivergent=true;
                        }
                        
                        // Closely tandem means the same strand with the 3' end of one gene within
                        // 1000 bp of the 5' end of the other, checked in both orders.
                        if (gene.getOrientation() == prevGeneWithOrth.getOrientation() && prevGene==prevGeneWithOrth &&
                            (Math.abs(gene.get3End()-prevGene.get5End()) < 1000 || Math.abs(gene.get5End()-prevGene.get3End()) < 1000))
                        {
                            closelyTandemPairs++;
                            isCloselyTandem=true;
                        }
                        
                        Set<String> prevOrths=homsAll.get(ensgPrevWithOrth);
                        Set<String> myOrths=homsAll.get(myENSG);
                        // A shared ortholog means the two zebrafish genes map to the same gene in
                        // the other genome, which is counted as a tandem duplication.
                        boolean tandem=!CollectionUtil.getOverlap(prevOrths,myOrths).isEmpty();
                        if (tandem)
                        {
                            tandemPairs++;
                        }
                        int pairExists=0;
                        int sameOrientExists=0;
                        boolean sameOrient=gene.getOrientation()==prevGeneWithOrth.getOrientation();
                        
                        // Every ortholog of the current gene is paired with every ortholog of the
                        // previous one; pairExists counts those pairs found adjacent in the other
                        // genome, and sameOrientExists counts those whose relative strand also
                        // matches.
                        for (String id1 : myOrths)
                        {
                            for (String id2 : prevOrths)
                            {
                                if (otherAdjsWithOrths.containsKey(id1) && otherAdjsWithOrths.get(id1).containsKey(id2))
                                {
                                    pairExists++;
                                    if (otherAdjsWithOrths.get(id1).get(id2).equals(sameOrient))
                                        sameOrientExists++;
                                }
                            }
                        }
                        
                        // A pair counts as conserved when at least one ortholog pair is adjacent
                        // in the other genome; index 0 of each counter array counts such pairs and
                        // index 1 those with conserved orientation.
                        if (pairExists > 0)
                        {
                            
                            genesWithConservedNeighbor.add(myENSG);
                            genesWithConservedNeighbor.add(ensgPrevWithOrth);
                            
                            // orientation counts as conserved when most orthologous pairs agree
                            int consOrient = sameOrientExists >= pairExists - sameOrientExists ? 1 : 0; 
                            // The one-to-one counts need both genes in homsOneToOne, not just any
                            // orthologs.
                            if (homsOneToOne.containsKey(myENSG) && homsOneToOne.containsKey(ensgPrevWithOrth))
                            {
                                // The previous gene and the previous gene with orthologs are the
                                // same only when no coding gene without orthologs lies between
                                // them, which is what "uninterrupted" counts.
                                if (prevGene==prevGeneWithOrth)
                                {
                                    conservedUninterruptedOneToOne[0]++;
                                    conservedUninterruptedOneToOne[1]+=consOrient;
                                }
                                conservedOneToOne[0]++;
                                conservedOneToOne[1]+=consOrient;
                            }
                            if (prevGene==prevGeneWithOrth)
                            {
                                conservedUninterrupted[0]++;
                                conservedUninterrupted[1]+=consOrient;
                            }
                            
                            if (isCloselyDivergent)
                            {
                                if (consOrient > 0)
                                    conservedCloselyDivergentPairs++;
                            }
                            
                            if (isCloselyTandem)
                            {
                                if (consOrient > 0)
                                    conservedCloselyTandemPairs++;
                            }
                            conservedPairs[0]++;
                            
                            
                            conservedPairs[1]+=consOrient;
                            
                            consGenes.add(gene);
                            consGenes.add(prevGene);
                            consClusters.add(new HashSet(Arrays.asList(gene,prevGene)));
                        }
                    }
                }

                // prevGene advances on every coding gene, prevGeneWithOrth only on genes with
                // orthologs.
                prevGene=gene;
                if (homsAll.containsKey(myENSG))
                {
                    prevGeneWithOrth=gene;
                }
            }
        }
        
        mergeClusters(consClusters);
        
        OutputUtilities.writeIds(genesWithConservedNeighbor,"lincs/genesWithConservedNeighborPairs.txt");
        
        
        // These are genes with orthologs for which no conserved neighbor pair was found.
        OutputUtilities.writeIds(CollectionUtil.getSubtraction(homsAll.keySet(), genesWithConservedNeighbor),
                                 "lincs/genesWithoutConservedNeighborPairs.txt");
        
        
        // If homsAll is empty this float division prints NaN.
        System.out.println(genesWithConservedNeighbor.size()+"/"+homsAll.size()+" "+(100.0f*genesWithConservedNeighbor.size()/homsAll.size())+"% of conserved genes have a conserved neighbor");
        
        int count=0;
        for (String geneWithoutOrth : CollectionUtil.getSubtraction(homsAll.keySet(), genesWithConservedNeighbor))
        {
            if (++count>100) break;
        }
        
        System.out.println(allPairs+" pairs of adjacent genes");
        System.out.println(tandemPairs+" pairs of tandem duplications");
        System.out.println(pairsWithBothConserved+" pairs of adjacent and conserved genes");
        System.out.println(conservedPairs[0]+" conserved pairs "+conservedPairs[1]+" same orientation");
        System.out.println(conservedOneToOne[0]+" conserved pairs with 1-1 orthologs "+conservedOneToOne[1]+" same orientation");
        System.out.println(conservedUninterrupted[0]+" conserved uninterrupted pairs "+conservedUninterrupted[1]+" same orientation");
        System.out.println(conservedUninterruptedOneToOne[0]+" conserved uninterrupted pairs with 1-1 orthologs "+conservedUninterruptedOneToOne[1]+" same orientation");
        // With no closely divergent or closely tandem pairs, the float percentages print NaN
        // instead of failing.
        System.out.println(conservedCloselyDivergentPairs+" conserved closely divergent pairs out of "+closelyDivergentPairs+" "+
                           (100.0f*conservedCloselyDivergentPairs/closelyDivergentPairs)+"%");
        System.out.println(conservedCloselyTandemPairs+" conserved closely tandem pairs out of "+closelyTandemPairs+" "+
                           (100.0f*conservedCloselyTandemPairs/closelyTandemPairs)+"%");
    }
}
