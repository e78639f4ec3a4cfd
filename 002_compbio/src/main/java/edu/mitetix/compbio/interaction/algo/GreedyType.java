/*
 * Greedy variants: AVERAGE and THRESHOLD score by sum over count, SUM by sum.
 */
package edu.mitetix.compbio.interaction.algo;

public enum GreedyType
{
	NO_GREEDY,
	AVERAGE_GREEDY,
	THRESHOLD_GREEDY,
	SUM_GREEDY,
}
