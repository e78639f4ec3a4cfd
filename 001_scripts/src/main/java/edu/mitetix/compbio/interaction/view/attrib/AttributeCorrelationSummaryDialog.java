/*
 * Builds the rows of a table that compares one attribute with every attribute the module set
 * supports, across the set's modules. For each other attribute, initData keeps the modules where
 * both values are non-null numbers and neither is NaN. Over those pairs it computes the Spearman
 * correlation with its p-value and the Pearson correlation. initHeaders supplies the five matching
 * column names.
 */
package edu.mitetix.compbio.interaction.view.attrib;

import edu.mitetix.compbio.expression.algo.CorrelationType;
import edu.mitetix.compbio.expression.algo.SimpleCorrelationAnalysis;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.view.dialog.TableDisplayDialog;

import java.awt.Frame;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * 
 * Displays a summary table of the correlations between the selected attribute and all other attributes across the subsets
 */
public class AttributeCorrelationSummaryDialog extends TableDisplayDialog
{   
    private SubsetAnalyzer _applic = null;
    private ModuleSet _sm = null;
    private String _attrib = null;
    public AttributeCorrelationSummaryDialog(Frame owner, SubsetAnalyzer applic, String attrib, ModuleSet sm)
    {
        super(owner, "Attribute Correlations for " + attrib);
        
        _applic = applic;
        _sm = sm;
        _attrib = attrib;
        
        initComponents();
    }
    
    @Override
    protected Object[][] initData() 
    {                      
        ArrayList<Object[]> rows = new ArrayList<Object[]>();
        
        // Ready for work
        SimpleCorrelationAnalysis caSpearman  = new SimpleCorrelationAnalysis(null, CorrelationType.SPEARMAN_CORR ); // TODO: parameterize correlation type
        SimpleCorrelationAnalysis caPearson = new SimpleCorrelationAnalysis(null, CorrelationType.PEARSON_CORRELATION ); // TODO: parameterize correlation type
        
        // Each attribute gets its own row, even when no module has usable values for it.
        for (String otherAttrib: _sm.getExtendedSupportedAttribs())
        {
            // This is a correlation here .. we compute all available pairs
            boolean[] proper = new boolean[_sm.size()];
            float[] first = new float[_sm.size()];
            float[] second = new float[_sm.size()];
            
            Arrays.fill(proper, false);
            
            int goodPoints = 0;
            // i advances only after a usable pair, so usable pairs are packed at the front of
            // first and second, and a skipped module's slot is overwritten by the next one; e.g.
            // with modules A (ok), B (NaN), C (ok), A lands at 0, B is written at 1 and then
            // replaced by C.
            int i = 0;
            for (Module module : _sm.getModules())
            {
                if (module.getAttribute( _attrib ) == null || !(module.getAttribute( _attrib ) instanceof Number) )
                    continue;
                
                if (module.getAttribute( otherAttrib ) == null || !(module.getAttribute( otherAttrib ) instanceof Number))
                    continue;
                
                first[i] = ((Number)module.getAttribute( _attrib ) ).floatValue(); // TODO: Integer?
                second[i] = ((Number)module.getAttribute( otherAttrib ) ).floatValue(); 
                
                if (!Float.isNaN(first[i]) && !Float.isNaN(second[i]))                     
                {
                    proper[i] = true;
                    goodPoints++;
                }
                else                                                        
                    continue;
                
                i++;
            }
                    
            // The goodPoints packed pairs are copied into exact-size arrays for the correlation
            // calls.
            float firstProper[] = new float[ goodPoints ];
            float secondProper[] = new float[ goodPoints ];
            
            int count = 0;
            
            for (i = 0; i < _sm.size(); i++)
                if (proper[i])
                {
                    firstProper[count] = first[i];
                    secondProper[count] = second[i];
                    count++;
                }
            
            // With no usable pairs, both correlations and the p-value stay NaN and the pair count
            // shows 0.
            float corrSpearman = Float.NaN;
            float corrPearson = Float.NaN;
            Object pValue = Float.NaN;

            if (firstProper.length > 0)
            { 
                corrSpearman = caSpearman.getSimilarity( firstProper, secondProper );
                pValue = caSpearman.getPValue();
                corrPearson = caPearson.getSimilarity( firstProper, secondProper );
            }
            
 
            // Row order matches initHeaders: attribute, pair count, Spearman, its p-value,
            // Pearson.
            rows.add(new Object[]{otherAttrib, goodPoints, corrSpearman, pValue, corrPearson});
        }
        
        
        Object[][] rowsArr = new Object[rows.size()][];
        rows.toArray( rowsArr );
        
        return rowsArr;
    }

    @Override
    protected String[] initHeaders() 
    {
        return new String[] {"Attribute", "Compared modules" , "Spearman", "p-value", "Pearson"};
    }
    
    
}
