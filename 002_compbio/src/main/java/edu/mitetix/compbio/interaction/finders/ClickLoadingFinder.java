package edu.mitetix.compbio.interaction.finders;

import edu.mitetix.compbio.algorithm.SimilarityAnalysis;
import edu.mitetix.compbio.ds.MatrixData;
import edu.mitetix.compbio.interaction.AnnotatedInteractorSetList;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.parsers.ClickResultsParser;

import java.io.IOException;

/**
 * Loads Click results from a file.
 */
public class ClickLoadingFinder extends AbstractModuleFinder
{
    private String _filename;
    
    /**
     * Prepare the run.
     * @param filename the filename from which click modules should be read
     */
    public ClickLoadingFinder(String filename)
    {
        super("Click");
        _filename = filename;
    }
    
    /**
     * Parse the Click clusters from the file into the module list.
     */
    @Override
	protected void doFind(InteractionMap im, SimilarityAnalysis simAna, MatrixData data)
    {
        // _sa is replaced on every call, and the parser fills it.
        _sa = new AnnotatedInteractorSetList<>(new StringBuilder("Click execution loaded from ").append(_filename).toString());
        try
        {
            ClickResultsParser crp = new ClickResultsParser();
            crp.parseClusters(_filename, im, _sa);
        }
        catch (IOException exp)
        {
            // Rethrown unchecked. Only the IOException's message is kept, not the exception itself
            // as cause.
            throw new IllegalStateException(new StringBuilder("Unable to load the subsets file ").append(exp.getMessage()).toString());
        }
    }
}
