/*
 * Pairs a read count with a genomic position and offers static helpers that total the counts over
 * one cluster or over several clusters, or find the 3' end of a cluster's strongest record.
 */
package edu.mitetix.compbio.rnaseq;

import edu.mitetix.compbio.geneorder.GenePositionInfo;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

public class PolyARead
{
    public int							reads;
    public GenePositionInfo	pos;

    public PolyARead(int reads, GenePositionInfo pos)
    {
        super();
        this.reads = reads;
        this.pos = pos;
    }

    @Override
    public String toString()
    {
        return pos.getPositionString() + "|" + pos.getOrientation() + "|" + reads;
    }

    public long get3End()
    {
        // The 3' end is the span end on '+' and the span start on any other orientation.
        return pos.getOrientation() == '+' ? pos.getEnd() : pos.getStart();
    }

    public static int getTotalReads(Collection<PolyARead> cluster)
    {
        int total = 0;
        for ( PolyARead read : cluster )
            total += read.reads;
        return total;
    }

    public static long getMaxPeak(Collection<PolyARead> cluster)
    {
        Iterator<PolyARead> i = cluster.iterator();
        // An empty cluster makes this next() call throw NoSuchElementException.
        PolyARead maxPeak = i.next();
        while ( i.hasNext() )
        {
            PolyARead polyA = i.next();
            // The record with the most reads wins. On a tie the later position by compareTo wins,
            // and when positions are also equal the record seen later wins.
            if ( polyA.reads > maxPeak.reads || polyA.reads == maxPeak.reads && polyA.pos.compareTo(maxPeak.pos) >= 0)
                maxPeak = polyA;
        }

        return maxPeak.get3End();
    }

    public static int getTotalReadMass(Collection<Set<PolyARead>> reads)
    {
        int total = 0;
        for ( Set<PolyARead> cluster : reads )
        {
            total += getTotalReads(cluster);
        }

        return total;
    }

}
