package edu.mitetix.compbio.interaction.view.geneorder;

import edu.stanford.genomics.domain.Dataset;
import edu.stanford.genomics.domain.Feature;
import edu.stanford.genomics.domain.FeatureType;
import edu.stanford.genomics.domain.GenomeAssay;

import java.awt.Color;
import java.awt.Paint;
import java.util.HashSet;
import java.util.Set;

/**
 * extends expressionval paint scheme in order to enable marking of specific genes and expresssion-values 
 * to graphics.
 *
 */
public class GeneMarkingExpValPaintScheme extends ExpressionValuesPaintScheme 
{
	/**
	 * Static: every instance shares one set of marked genes, so marking or clearing in one panel
	 * affects all panels. The marking colour is per instance.
	 */
	private static HashSet<String> markedGenes = new HashSet<String>();
	private Color markingColor = java.awt.Color.red;
	
	/**
	 * Adds to the existing marks. Call clearMarks first to replace them.
	 */
	public void MarkGenes(Set<String> inMarked)
	{
	   markedGenes.addAll(inMarked);
	}
	
	public void clearMarks()
	{
	   markedGenes.clear();	
	}
	
	public void setMarkingColor(Color inColor)
	{
	   this.markingColor = inColor;   
	}
	
	@Override
	public Paint getPaint(GenomeAssay genomeAssay, FeatureType featureType, Feature feature, Dataset dataset, double value)
	{	
		String fName = feature.getName();
		
		// Matches the feature name exactly against the IDs given to MarkGenes. A marked feature
		// gets the flat marking colour whatever its value.
		if(markedGenes.contains(fName))
			return this.markingColor;
		
		// we didn't mark the current feature . just use normal method
		return super.getPaint(genomeAssay, featureType, feature, dataset, value);
	}
}
