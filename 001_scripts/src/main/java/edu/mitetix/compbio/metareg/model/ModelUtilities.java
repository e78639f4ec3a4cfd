/*
 * Static helpers over a Model's graph: one enumerates every combination of values for a set of
 * variables, and the rest wrap GraphUtilities calls for regulatees, cycles, feedback sets and
 * topological order. Each graph call is handed model.getGraphModel(). Where the result is a set or
 * list of Nodes, each Node is mapped back through getUserData(), so callers get model objects
 * rather than graph nodes. getTopologicalSort first goes the other way, turning Variables into
 * Nodes with getNodeSet.
 */
package edu.mitetix.compbio.metareg.model;

import edu.mitetix.compbio.graph.GraphUtilities;
import edu.mitetix.compbio.med.graph.Node;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ModelUtilities
{
    
    /**
     * Works as a mixed-radix counter with vars[0] as the lowest digit, each digit running from 0
     * to its variable's cardinality minus one. It returns one int[] per combination, where row[i]
     * is the value of vars[i] in the set's iteration order. For two variables of cardinality 2 the
     * rows are [0,0], [1,0], [0,1], [1,1]. An empty set gives an empty list, not one empty row.
     */
    public static AbstractList getAllStates(Set varSet)
    {
      	ArrayList output = new ArrayList();
    
     	Variable[] vars = new Variable[varSet.size()];
     	varSet.toArray(vars);
     	
        int max = 0;

      	int n_inputs = vars.length;

      	if (n_inputs == 0) return output;
      	
        int var_counts[] = new int[n_inputs];
        for (int k = 0; k < n_inputs; k++)
        {
            var_counts[k] = 0;
        }

      	boolean bFinished = false;

        int current_var = 0, front_var = 0;

 
      	while (!bFinished)
    	{
    	    // current_var is 0 at the start of every pass, so card is always the cardinality of
    	    // vars[0], the digit checked here.
    	    int card = vars[current_var].getCardinality();
            if (var_counts[current_var] >= card)
            {
                // Carry the overflow into the next variables
                while (var_counts[current_var] >= vars[current_var].getCardinality())
                {
                	var_counts[current_var] = 0;
                    // Running past the last digit means every combination has been produced; in
                    // the two-by-two example this happens when the counts reach [2,2].
                    if (++current_var >= n_inputs)
                    {
                        bFinished = true;
                        break;
                    }
                }

                if (bFinished)
                {
      	            return output;
                }

                // The digit that receives the carry is incremented without a bound check. It may
                // now equal its cardinality until the next carry resets it.
                var_counts[current_var]++;
                current_var = 0;
            }

            if (!bFinished)
            {
                int current_row[] = new int[n_inputs];
                boolean bAdd = true;
                for (int i = 0; i < n_inputs; i++)
                {
                    if (var_counts[i] < vars[i].getCardinality())
                    {
                        current_row[i] = var_counts[i];
                    }
                    else
                    {
                        // A row whose carried digit has reached its cardinality is dropped, not
                        // emitted; in the two-by-two example the counts [0,2] and [1,2] are
                        // skipped this way before the final carry ends the loop.
                        bAdd = false;
                    }
                }

                if (bAdd)
                {
                    output.add(current_row);
                }

                // This always steps the lowest digit, since current_var was reset to 0 above; any
                // overflow is caught at the top of the next pass.
                var_counts[current_var]++;
                current_var = 0;
            }


      	}

      	return output;
    }





	public static Integer[] getPossibleValues(Variable var)
	{
		// Values run from 0 to cardinality-1, the same digit range getAllStates uses; cardinality
		// 3 gives 0, 1, 2.
		Integer[] vals = new Integer[var.getCardinality()];
		for (int k = 0; k < vals.length; k++)
		{
			vals[k] = new Integer(k);
		}

		return vals;
	}


	public static Map getRegulateesMap(Model model)
	{
		return GraphUtilities.getGraphAdjacencies(model.getGraphModel(),
		false, true, new HashSet());
	}

	public static boolean hasCycles(Model model, Set ignored)
	{
		// Every graph node is passed as the set to search, and the ignored Variables are converted
		// to their graph nodes before the call.
		return GraphUtilities.hasCycles(model.getGraphModel(),
		new HashSet(model.getGraphModel().getNodes()),
		model.getGraphNodesByVariables(ignored));
	}

	public static Set getNodesOnCycle(Model model)
	{
		Set nodeSet = GraphUtilities.getNodesOnCycle(model.getGraphModel());
		HashSet varSet = new HashSet();
		for(Iterator j=nodeSet.iterator(); j.hasNext(); )
		{
			Node n = (Node)j.next();
			// Collects each node's user data, so the result holds whatever object the model
			// attached to the node rather than the Node itself.
			varSet.add(n.getUserData());
		}

		return varSet;
	} 

	public static Set getEdgesOnCycle(Model model)
	{
		// Unlike getNodesOnCycle, the edges are returned as GraphUtilities produced them, without
		// mapping to model objects.
		Set edgeSet = GraphUtilities.getEdgesOnCycle(model.getGraphModel());

		return edgeSet;
	} 

    public static Set getFeedbackSet(Model model)
    {
    	Set nodeSet = GraphUtilities.getFeedbackSetExhaustive(model.getGraphModel());
    	HashSet varSet = new HashSet();
    	
    	
    	System.out.println("New feedback set:");
		// Every node's user data is cast to Variable, and each member's name is printed to
		// standard output as the set is built.
		for(Iterator j=nodeSet.iterator(); j.hasNext(); )
		{
			Node n = (Node)j.next();
		
			Variable var = (Variable)n.getUserData();
			
			System.out.println(var.getComment());
			
			varSet.add(var);
		}
    	
    	return varSet;
    }

	public static Set getNodeSet(Model model, Set variableSet)
	{
		HashSet nodeSet = new HashSet();
	
		for (Iterator i=variableSet.iterator(); i.hasNext(); )
		{   
			// Each Variable is looked up as a pathway component; variables that map to the same
			// node collapse into one entry of the HashSet.
			nodeSet.add(model.getNodeByPathwayComponent((Variable)i.next()));
		}

		return nodeSet;
	}

    public static ArrayList getTopologicalSort(Model model, Set feedback)
    {
       	Set feedbackNodes = getNodeSet(model, feedback);

      	// The feedback variables go in as nodes, and the sorted nodes are mapped back to their
      	// user data in the same order.
      	ArrayList nodeList = GraphUtilities.getTopologicalSort(model.getGraphModel(), feedbackNodes);
    	ArrayList varList = new ArrayList();
    	
		for(Iterator j=nodeList.iterator(); j.hasNext(); )
		{
			Node n = (Node)j.next();
			varList.add(n.getUserData());
		}
    	
    	return varList;    	
    }
    
}
