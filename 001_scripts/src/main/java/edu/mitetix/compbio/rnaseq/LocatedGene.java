/*
 * Models one annotated transcript: a genomic span held in a GenePositionInfo, a coding region
 * given by cdsStart and cdsEnd, exons as {start, end} pairs of genomic coordinates, and a string
 * property map. Most methods walk the exon list, clip each exon to a query window, the CDS or a
 * UTR region, and sum the clipped lengths. Others map between genomic positions and
 * mature-transcript offsets, reading the exons in reverse on any strand other than '+'. Span,
 * orientation and chromosome queries go to the shared position object, and the position setters
 * forward to it. Several methods assume the exons are sorted by start and do not overlap.
 */
package edu.mitetix.compbio.rnaseq;

import edu.mitetix.compbio.geneorder.GenePositionInfo;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Natural ordering comes from compareTo: position first, then the identifier to break ties.
 */
public class LocatedGene implements Comparable
{

    protected String								name;
    protected String								id;
    protected String								desc;
    protected long									cdsStart;
    protected long									cdsEnd;
    /**
     * Each element is {start, end} with the end exclusive, as isInExon tests. Their order matters
     * to the mature-coordinate and intron methods.
     */
    protected AbstractList<long[]>	exons;
    /**
     * May be null; only setProp creates a map when none is present.
     */
    protected Map<String, String>		props;

    /**
     * Holds chromosome, span and strand; span, overlap and orientation queries use this rather
     * than the exon list.
     */
    protected GenePositionInfo			pos;

    public LocatedGene(
            String id,
            GenePositionInfo pos,
            String name,
            String desc,
            long cdsStart,
            long cdsEnd,
            AbstractList<long[]> exons,
            Map<String, String> props
            )
    {
        // The list, map and position object are stored as given, without copies, so later changes
        // made through the caller's references show up here.
        this.id = id;
        this.pos = pos;
        this.name = name;
        this.desc = desc;
        this.cdsStart = cdsStart;
        this.cdsEnd = cdsEnd;
        this.exons = exons;
        this.props = props;

    }

    public boolean containsCDSBoundaries(LocatedGene gene)
    {
        // True only when the other gene's cdsStart and cdsEnd each fall inside some exon of this
        // gene, possibly different exons. Exon ends are exclusive, so with exon [100,200) a
        // cdsStart of 100 counts but a cdsEnd of 200 does not.
        boolean containsStart = false;
        boolean containsEnd = false;

        for ( long exon[] : this.getExons() )
        {
            if ( gene.getCdsStart() >= exon[0] && gene.getCdsStart() < exon[1] )
                containsStart = true;
            if ( gene.getCdsEnd() >= exon[0] && gene.getCdsEnd() < exon[1] )
                containsEnd = true;
        }

        if ( containsStart && containsEnd )
            return true;
        else
            return false;

    }

    public long getLength()
    {
        return pos.getLength();
    }

    public boolean isUndirected()
    {
        // Any orientation character other than '+' or '-' counts as undirected.
        if ( pos.getOrientation() == '-' || pos.getOrientation() == '+' )
            return false;
        else
            return true;
    }

    public long getOverlap(long start, long end)
    {
        return pos.getOverlap(start, end);
    }

    public long getOverlap(GenePositionInfo other)
    {
        return pos.getOverlap(other);
    }

    public boolean isInExon(long pos)
    {
        // Linear scan of every exon; the parameter shadows the pos field here.
        for ( long exon[] : exons )
        {
            if ( pos >= exon[0] && pos < exon[1] )
                return true;
        }
        return false;
    }

    public void setProp(String key, String value)
    {
        // Creates the map on first use; getProp and getPropContaining do not do this and need
        // props to be non-null.
        if ( props == null )
            props = new HashMap<String, String>();
        props.put(key, value);
    }

    public long[] getIntronLengthExtremes()
    {
        // Long.MAX_VALUE makes the first gap always replace the minimum.
        long minLen = Long.MAX_VALUE;
        long maxLen = 0;

        // Returns {min, max} of the gaps between consecutive exons, or null with fewer than two
        // exons. Exons [100,150), [200,260), [300,310) give gaps 50 and 40, so the result is {40,
        // 50}. Unsorted or overlapping exons give zero or negative gaps.
        if ( exons.size() < 2 )
            return null;
        for ( int k = 1; k < exons.size(); ++k )
        {

            long len = exons.get(k)[0] - exons.get(k - 1)[1];
            if ( len < minLen )
                minLen = len;
            if ( len > maxLen )
                maxLen = len;
        }
        return new long[] { minLen, maxLen };

    }

    public int sizeExons()
    {
        return exons.size();
    }

    public char getOrientation()
    {
        return pos.getOrientation();
    }

    public void setOrientation(char orient)
    {
        pos.setOrientation(orient);
    }

    public long getStart()
    {
        return pos.getStart();
    }

    public void setStartPosition(long startPos)
    {
        pos.setStart(startPos);
    }

    public void setEndPosition(long endPos)
    {
        pos.setEnd(endPos);
    }

    public long getEnd()
    {
        return pos.getEnd();
    }

    public GenePositionInfo getPosition()
    {
        return pos;
    }

    public String getPositionString()
    {
        return pos.getPositionString();
    }

    public String getName()
    {
        return name;
    }

    public String getChrName()
    {
        return pos.getChromosome();
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public long getCdsStart()
    {
        return cdsStart;
    }

    public long getCds5()
    {
        // Any orientation other than '+' is handled as minus, so the 5' CDS end is then cdsEnd.
        return ( pos.getOrientation() == '+' ) ? cdsStart : cdsEnd;
    }

    public long getCds3()
    {
        return ( pos.getOrientation() == '+' ) ? cdsEnd : cdsStart;
    }

    public void setCdsStart(long cdsStart)
    {
        this.cdsStart = cdsStart;
    }

    public long getCdsEnd()
    {
        return cdsEnd;
    }

    public void setCdsEnd(long cdsEnd)
    {
        this.cdsEnd = cdsEnd;
    }

    public AbstractList<long[]> getExons()
    {
        return exons;
    }

    public AbstractList<int[]> getMatureExons()
    {
        // Lays the exons end to end in transcription order starting at offset 0: ascending for
        // '+', reversed otherwise. Exons [100,150), [200,260) on '-' give [0,60) and [60,110).
        // Exon lengths are cast to int.
        AbstractList<int[]> outList = new ArrayList<int[]>();
        int curPos = 0;
        if ( pos.getOrientation() == '+' )
        {
            for ( int ind = 0; ind < exons.size(); ++ind )
            {
                int exonLen = (int) ( exons.get(ind)[1] - exons.get(ind)[0] );
                outList.add(new int[] { curPos, curPos + exonLen });
                curPos += exonLen;
            }
        }
        else
        {
            for ( int ind = exons.size() - 1; ind >= 0; --ind )
            {
                int exonLen = (int) ( exons.get(ind)[1] - exons.get(ind)[0] );
                outList.add(new int[] { curPos, curPos + exonLen });
                curPos += exonLen;
            }
        }
        return outList;
    }

    public AbstractList<long[]> getExons(long start, long end)
    {
        AbstractList<long[]> outExons = new ArrayList<long[]>();
        for ( long[] exon : exons )
        {
            // Clips each exon to [start, end). An exon ending exactly at start passes this test
            // but clips to zero length, which the next test drops.
            if ( exon[1] < start || exon[0] >= end )
                continue;
            long[] newExon = { Math.max(exon[0], start), Math.min(end, exon[1]) };
            if ( newExon[1] <= newExon[0] )
                continue;
            outExons.add(newExon);
        }
        return outExons;
    }

    public int getMaturePosition(long query)
    {
        // Turns a genomic position into a 0-based mature-transcript offset by adding the lengths
        // of the exons already passed in transcription order; returns -1 for intronic or outside
        // positions. With exons [100,150), [200,260) on '+', query 210 gives 50 + 10 = 60. On '-'
        // the last exon is read first, so 210 gives 260 - 210 - 1 = 49.
        int mature = 0;
        if ( pos.getOrientation() == '+' )
        {
            for ( long[] exon : exons )
            {
                if ( query >= exon[0] && query < exon[1] )
                    return mature + (int) ( query - exon[0] );
                mature += exon[1] - exon[0];
            }
        }
        else
        {
            for ( int exonInd = exons.size() - 1; exonInd >= 0; --exonInd )
            {
                long[] exon = exons.get(exonInd);
                if ( query >= exon[0] && query < exon[1] )
                    return mature + (int) ( exon[1] - query - 1 );
                mature += exon[1] - exon[0];
            }
        }
        return -1;
    }

    public AbstractList<long[]> getExonsForMaturePositions(long start, long end)
    {
        // Reverse of getMaturePosition for a mature range: start and end drop by each exon's
        // length as it is passed, so a negative start means the range began in an earlier exon.
        // With exons [100,150), [200,260) and the range 40 to 70, '+' gives [140,150) and
        // [200,220). '-' gives the same pair, because pieces are inserted at the front to keep
        // them in genomic order.
        AbstractList<long[]> outExons = new ArrayList<long[]>();

        if ( pos.getOrientation() == '+' )
        {
            for ( long[] exon : exons )
            {
                // Once end falls below 1 the range is used up and later exons cannot add anything.
                if ( end < 1 )
                    return outExons;
                if ( exon[1] - exon[0] > start )
                    outExons.add(new long[] {
                            exon[0] + Math.max(0, start),
                            Math.min(exon[0] + end, exon[1])
                    });
                start -= ( exon[1] - exon[0] );
                end -= ( exon[1] - exon[0] );
                continue;
            }
        }
        else
        {
            for ( int exonInd = exons.size() - 1; exonInd >= 0; --exonInd )
            {
                long[] exon = exons.get(exonInd);
                // Same stop rule as the early return in the '+' branch.
                if ( end < 1 )
                    break;
                if ( exon[1] - exon[0] > start )
                    outExons.add(0, new long[] {
                            Math.max(exon[0], exon[1] - end),
                            Math.min(exon[1] - start, exon[1]),
                    });
                start -= ( exon[1] - exon[0] );
                end -= ( exon[1] - exon[0] );
                continue;
            }
        }

        return outExons;

    }

    public long[] getExon(int ind)
    {
        return exons.get(ind);
    }

    public void setExons(AbstractList<long[]> exons)
    {
        this.exons = exons;
    }

    public Map<String, String> getProps()
    {
        return props;
    }

    public String getProp(String prop)
    {
        return props.get(prop);
    }

    public String getPropContaining(String str)
    {
        // Returns the value of the first key that contains str, in the map's iteration order, or
        // null if there is none. With several matching keys the answer depends on the map
        // implementation.
        for ( String prop : props.keySet() )
        {
            if ( prop.indexOf(str) > -1 )
                return props.get(prop);
        }
        return null;
    }

    public void setProps(Map<String, String> props)
    {
        this.props = props;
    }

    public String getDescription()
    {
        return desc;
    }

    public void setDescription(String desc)
    {
        this.desc = desc;
    }

    public String getIdentifier()
    {
        return id;
    }

    public void setIdentifier(String id)
    {
        this.id = id;
    }

    public long getTotalLength()
    {
        // Span end minus span start, introns included, unlike getExonicLength.
        return pos.getEnd() - pos.getStart();
    }

    public long getExonicLength()
    {
        long len = 0;
        for ( long[] exon : exons )
        {
            len += exon[1] - exon[0];
        }
        return len;
    }

    public long getExonicLength(long start, long end)
    {
        long len = 0;
        for ( long[] exon : exons )
        {
            // Sums the exonic bases inside [start, end); an exon that ends exactly at start adds
            // zero.
            if ( exon[1] < start || exon[0] >= end )
                continue;
            len += Math.min(end, exon[1]) - Math.max(exon[0], start);
        }
        return len;
    }

    public long getCDSExonicLength()
    {
        long len = 0;
        for ( long[] exon : exons )
        {
            // Only the exonic bases between cdsStart and cdsEnd are counted.
            if ( exon[1] < cdsStart || exon[0] > cdsEnd )
                continue;
            len += Math.min(cdsEnd, exon[1]) - Math.max(cdsStart, exon[0]);
        }
        return len;
    }

    public long get3UTRExonicLength()
    {
        long len = 0;
        // A gene whose cdsStart equals cdsEnd counts as noncoding, so all of its exonic length is
        // returned here.
        if ( cdsStart == cdsEnd )
        {
            return getExonicLength();
        }

        for ( long[] exon : exons )
        {
            // On '+' the bases at or after cdsEnd are counted; on any other orientation, the bases
            // before cdsStart.
            if ( pos.getOrientation() == '+' )
            {
                if ( exon[1] < cdsEnd)
                    continue;
                len += exon[1] - Math.max(cdsEnd, exon[0]);
            }
            else
            {
                if ( exon[0] > cdsStart)
                    continue;
                len += Math.min(cdsStart, exon[1]) - exon[0];
            }
        }
        return len;
    }

    public int getRelativeExonIndex(long pos)
    {
        // Gives the index of the exon holding pos in transcription order, so on a non-'+' strand
        // the last exon is 0; -1 if no exon holds it.
        for ( int exonInd = 0; exonInd < exons.size(); ++exonInd )
        {
            if ( pos >= exons.get(exonInd)[0] && pos < exons.get(exonInd)[1] )
                return ( getOrientation() == '+' ) ? exonInd : exons.size() - 1 - exonInd;
        }
        return -1;
    }

    public long get5UTRExonicLength()
    {
        long len = 0;
        // Mirror of get3UTRExonicLength, but a noncoding gene gives 0. On '-' the bases at or
        // after cdsEnd are counted; on any other orientation, the bases before cdsStart.
        if ( cdsStart == cdsEnd )
            return 0;
        for ( long[] exon : exons )
        {
            if ( pos.getOrientation() == '-' )
            {
                if ( exon[1] < cdsEnd)
                    continue;
                len += exon[1] - Math.max(cdsEnd, exon[0]);
            }
            else
            {
                if ( exon[0] > cdsStart)
                    continue;
                len += Math.min(cdsStart, exon[1]) - exon[0];
            }
        }
        return len;
    }

    @Override
    public String toString()
    {
        return id + " " + name + " " + pos;
    }

    public boolean isOverlapping(long start, long end)
    {
        // Inclusive test: a range that touches the span at one endpoint counts as overlapping.
        if ( pos.getStart() > end )
            return false;
        if ( pos.getEnd() < start )
            return false;
        return true;
    }

    public boolean isIncluded(long start, long end)
    {
        // Strict test: the span must lie inside the range without sharing either endpoint.
        if ( pos.getStart() > start && pos.getEnd() < end)
            return true;
        else
            return false;
    }

    // Overlap of exons
    public long getExonOverlap(GenePositionInfo pos)
    {
        long total = 0;
        for ( long[] exon1 : exons )
        {
            // The parameter pos shadows the field, so each exon is measured against the argument's
            // span.
            total += pos.getOverlap(exon1[0], exon1[1]);
        }

        return total;
    }
    
    public long getExonOverlap(LocatedGene otherGene)
    {
        return getExonOverlapWithExons(otherGene.getExons());
    }
    
    public long getExonOverlapWithExons(AbstractList<long[]>otherExons)
    {
        // Sums the pairwise overlaps of every exon here with every exon in otherExons, so
        // overlapping exons within otherExons are counted more than once. Pairs that only touch
        // pass the test but add zero.
        long total = 0;
        for ( long[] exon1 : exons )
        {
            for ( long[] exon2 : otherExons )
            {
                if ( exon1[0] > exon2[1] || exon1[1] < exon2[0])
                    continue;
                total += Math.min(exon2[1], exon1[1]) - Math.max(exon2[0], exon1[0]);
            }
        }
        
        return total;
    }

    public long getCDSExonOverlap(LocatedGene otherGene)
    {
        return getCDSExonOverlapWithExons(otherGene.getExons());
    }
    
    public long getCDSExonOverlapWithExons(Collection<long[]> otherExons)
    {
        // Works like getExonOverlapWithExons, but this gene's exons are clipped to [cdsStart,
        // cdsEnd] first.
        long total = 0;
        for ( long[] exon1 : exons )
        {
            if ( exon1[1] < cdsStart || exon1[0] > cdsEnd )
                continue;
            long exonStart = Math.max(exon1[0], cdsStart);
            long exonEnd = Math.min(exon1[1], cdsEnd);
            
            for ( long[] exon2 : otherExons )
            {
                if ( exonStart > exon2[1] || exonEnd < exon2[0])
                    continue;
                total += Math.min(exon2[1], exonEnd) - Math.max(exon2[0], exonStart);
            }
        }
        
        return total;
    }

    public long getExonOverlap(long start, long end)
    {
        long total = 0;
        for ( long[] exon1 : exons )
        {
            if ( exon1[0] > end || exon1[1] < start )
                continue;
            total += Math.min(end, exon1[1]) - Math.max(start, exon1[0]);
        }

        return total;
    }
    
    public long getIntronOverlap(long start, long end)
    {
        // Introns are the gaps between consecutive exons, e.g. [150,200) between [100,150) and
        // [200,260); their overlaps with the query are summed.
        long total = 0;
        for ( int exonInd = 1; exonInd < exons.size(); ++exonInd )
        {
            long[] intron = new long[] { exons.get(exonInd - 1)[1], exons.get(exonInd)[0] };
            if ( intron[0] > end || intron[1] < start)
                continue;
            total += Math.min(end, intron[1]) - Math.max(start, intron[0]);
        }
        
        return total;
        
    }

    public long getExonCDSOverlap(long start, long end)
    {
        // Counts how much of the query falls on coding exonic bases. Exons wholly inside the CDS
        // add their overlap directly. Exons that cross a CDS boundary are clipped to the CDS
        // first, and Math.max keeps that term from going negative.
        long total = 0;

        for ( long[] exon : exons )
        {
            if ( exon[0] > end || exon[1] < start )
                continue;

            if ( exon[0] >= cdsStart && exon[1] <= cdsEnd)
            {
                // Easy case - exon is entirely CDS.
                total += Math.min(end, exon[1]) - Math.max(start, exon[0]);
            }
            else if ( exon[0] <= cdsEnd && exon[1] >= cdsStart)
            {
                long newStart = Math.max(exon[0], cdsStart);
                long newEnd = Math.min(exon[1], cdsEnd);

                total += Math.max(0, Math.min(end, newEnd) - Math.max(start, newStart));
            }
        }

        return total;
    }

    public long getExon5UTROverlap(long start, long end)
    {
        // On '+' the 5' UTR runs from the span's 5' end up to cdsStart; on any other orientation
        // it runs from cdsEnd to the span end. Exons wholly in that region add their overlap
        // directly, and the others are clipped to it first.
        long total = 0;
        for ( long[] exon : exons )
        {
            if ( exon[0] > end || exon[1] < start )
                continue;

            if ( pos.getOrientation() == '+' )
            {
                if ( exon[0] >= pos.getStart() && exon[1] < cdsStart )
                {
                    total += Math.min(end, exon[1]) - Math.max(start, exon[0]);
                }
                else if ( exon[0] < cdsStart )
                {
                    long newStart = Math.max(exon[0], pos.get5End());
                    long newEnd = Math.min(exon[1], cdsStart);

                    total += Math.max(0, Math.min(end, newEnd) - Math.max(start, newStart));
                }
            }
            else
            {
                if ( exon[0] >= cdsEnd && exon[1] <= pos.getEnd() )
                {
                    // Easy case - exon is entirely 5' UTR.
                    total += Math.min(end, exon[1]) - Math.max(start, exon[0]);
                }
                else if ( exon[0] <= cdsEnd && exon[1] >= cdsStart )
                {
                    long newStart = Math.max(exon[0], cdsEnd);
                    long newEnd = Math.min(exon[1], pos.getEnd());

                    total += Math.max(0, Math.min(end, newEnd) - Math.max(start, newStart));

                }
            }
        }

        return total;

    }

    public long getExon3UTROverlap(long start, long end)
    {
        // On '+' the 3' UTR runs from cdsEnd to the span end; otherwise it runs from the span
        // start to cdsStart. Clipping follows the same two cases as getExon5UTROverlap.
        long total = 0;
        for ( long[] exon : exons )
        {
            if ( exon[0] > end || exon[1] < start )
                continue;

            if ( pos.getOrientation() == '+' )
            {
                if ( exon[0] >= cdsEnd && exon[1] < pos.getEnd() )
                {
                    total += Math.min(end, exon[1]) - Math.max(start, exon[0]);
                }
                else if ( exon[1] >= cdsEnd )
                {
                    long newStart = Math.max(exon[0], cdsEnd);
                    long newEnd = Math.min(exon[1], pos.getEnd());
                    total += Math.max(0, Math.min(end, newEnd) - Math.max(start, newStart));
                }
            }
            else
            {
                if ( exon[0] >= pos.getStart() && exon[1] <= cdsStart )
                {
                    total += Math.min(end, exon[1]) - Math.max(start, exon[0]);
                }
                else if ( exon[0] <= cdsStart )
                {
                    long newStart = Math.max(exon[0], pos.getStart());
                    long newEnd = Math.min(exon[1], cdsStart);

                    total += Math.max(0, Math.min(end, newEnd) - Math.max(start, newStart));
                }
            }
        }
        return total;
    }

    public long getTxOverlapOtherExons(LocatedGene other)
    {
        // Measures the other gene's exons against this gene's whole span, introns included; the
        // two branches clip each exon's start to the span start.
        long total = 0;
        for ( long[] exon2 : other.getExons() )
        {
            if ( pos.getStart() > exon2[1] || pos.getEnd() < exon2[0] )
                continue;

            // Calculate the exons overlap with this transcript.
            if ( pos.getStart() >= exon2[0] )
            {
                total += Math.min(exon2[1], pos.getEnd()) - pos.getStart();
            }
            else
            {
                total += Math.min(exon2[1], pos.getEnd()) - exon2[0];
            }
        }

        return total;
    }

    public String getBEDLine()
    {
        // Builds a BED12 line: chromosome, start, end, identifier, score 1000, strand, the CDS as
        // thick start and end, colour 0,0,0 and the exon count. Then come the exon sizes and the
        // exon starts relative to the span start, each list ending in a comma.
        StringBuffer sb = new StringBuffer(pos.getChromosome() + "\t" + pos.getStart() + "\t" + pos.getEnd() + "\t" + id + "\t1000\t" + pos.getOrientation() + "\t" + cdsStart +"\t"+cdsEnd+"\t0,0,0\t"+exons.size()+"\t");

        for ( long [] exon : exons )
        {
            sb.append(exon[1] - exon[0]);
            sb.append(',');
        }

        sb.append("\t");

        for ( long [] exon : exons )
        {
            sb.append(exon[0] - pos.getStart());
            sb.append(',');
        }



        return sb.toString();
    }

    public long get5End()
    {
        return pos.get5End();
    }

    public long get3End()
    {
        return pos.get3End();
    }

    @Override
    public int compareTo(Object o)
    {
        // Throws ClassCastException for any object that is not a LocatedGene.
        LocatedGene otherGene = (LocatedGene) o;
        int posCompare = pos.compareTo(otherGene.getPosition());

        if ( posCompare != 0 )
        {
            return posCompare;
        }

        return this.id.compareTo(otherGene.id);
    }
}
