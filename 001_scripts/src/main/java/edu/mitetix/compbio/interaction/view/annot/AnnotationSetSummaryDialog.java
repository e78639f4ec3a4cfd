/*
 * Opens the inherited gene-set summary on the annotation set's genes, with the given gene database
 * and false as the last flag.
 */
package edu.mitetix.compbio.interaction.view.annot;

import edu.mitetix.compbio.genedb.GeneDB;
import edu.mitetix.compbio.interaction.view.dialog.GeneSetSummaryDialog;
import edu.mitetix.compbio.pathway.AnnotationSet;

import java.awt.Frame;

public class AnnotationSetSummaryDialog extends GeneSetSummaryDialog
{
    public AnnotationSetSummaryDialog(Frame owner, AnnotationSet annotSet, GeneDB domain)
    {
        super(owner, annotSet.getGenes(), domain, false);
    }
}
