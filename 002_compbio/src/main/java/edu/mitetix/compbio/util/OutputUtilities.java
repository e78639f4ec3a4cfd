/*
 * Reads and writes tab-delimited text tables, id lists, number columns and a binary id/double
 * format, with optional ZIP or GZIP wrapping chosen by CompressionType. It also holds general file
 * helpers: unzipping, gzip decompression, copying, recursive directory creation and deletion, plus
 * a Swing save dialog. Many writers obtain their writer from openOutput, which falls back to
 * suffixed names, and many readers go through openInput. The readStringTable family records the
 * header line of its latest call in the static _header, which getLatestTableHeader exposes, so a
 * caller must fetch it right after the load it belongs to. openZipOutput and openZipInput pair on
 * a single archive entry.
 */
package edu.mitetix.compbio.util;

import edu.mitetix.compbio.ds.MatrixData;
import edu.mitetix.compbio.interaction.Interactor;

import java.awt.Component;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.swing.JFileChooser;

public class OutputUtilities
{
    /**
     * Chooses how openInput, openOutput, openBinaryInput and openBinaryOutput wrap the file
     * stream; ZIP means a one-entry archive, GZIP a plain gzip stream.
     */
    static public enum CompressionType
    {
        UNCOMPRESSED, ZIP, GZIP
    }
    
    static public enum OperationType
    {
        LOAD,
        SAVE
    }

    /**
     * One value shared by the whole program, null until the first header-bearing table read; a
     * read with hasHeader false leaves the previous header in place.
     */
    private static String _header = null;

    /**
     * Returns the header of the most recent table read that had one, which need not be the file
     * loaded last if that file was read without a header.
     */
    public static String getLatestTableHeader()
    {
        return _header;
    }

    /**
     * Writes one value per line in Float.toString form; an IOException is printed and swallowed,
     * so the caller gets no sign of failure.
     */
    public static void writeDistrib(float[] distrib, String filename)
    {
        try
        {
            BufferedWriter bw = new BufferedWriter(new FileWriter(filename));
            for (int k = 0; k < distrib.length; k++)
                bw.write(distrib[k] + "\n");
            bw.close();
        } catch (IOException exp)
        {
            exp.printStackTrace();
        }
    }

    /**
     * Writes the distributions side by side, one per tab-separated column, padding the shorter ones
     * with NA.
     */
    public static void writeDistribs(Collection<? extends AbstractList<? extends Number>> distribs,
            String filename) throws IOException
    {
        BufferedWriter bw = openOutput(filename);
        writeDistribs(distribs, bw);
        bw.close();
    }

    /**
     * maxSize is found first so every row has one cell per distribution; for lists [1,2,3] and [4]
     * the rows are "1\t4", "2\tNA", "3\tNA". An empty collection writes nothing, and the caller
     * keeps ownership of bw and must close it.
     */
    public static void writeDistribs(Collection<? extends AbstractList<? extends Number>> distribs,
            BufferedWriter bw) throws IOException
    {
        int maxSize = 0;
        for (AbstractList<? extends Number> distrib : distribs)
            maxSize = Math.max(maxSize, distrib.size());

        for (int k = 0; k < maxSize; k++)
        {
            boolean first = true;
            for (AbstractList<? extends Number> distrib : distribs)
            {
                if (!first)
                    bw.write("\t");
                bw.write(k < distrib.size() ? String.valueOf(distrib.get(k)) : "NA");
                first = false;
            }
            bw.write("\n");
        }
    }

    public static void writeIds(Collection<String> ids, String filename) throws IOException
    {
        BufferedWriter bw = openOutput(filename);
        writeIds(ids, bw);
        bw.close();
    }

    /**
     * Writes each id on its own line in the collection's iteration order; bw stays open for the
     * caller.
     */
    public static void writeIds(Collection<String> ids, BufferedWriter bw)
            throws IOException
    {
        for (String id : ids)
            bw.write(id + "\n");
    }

    /**
     * Writes one key-tab-value line per pair, so a key mapped to two values gives two lines and a
     * key with an empty set gives none; line order follows the map's key iteration.
     */
    public static void writeConversionMultiMap(
            Map<String, Set<String>> map, String filename)
            throws IOException
    {
        BufferedWriter bw = openOutput(filename);

        for (String key : map.keySet())
        {
            for (String value : map.get(key))
                bw.write(key + "\t" + value + "\n");
        }

        bw.close();
    }

    /**
     * A key mapped to null is written with the text "null" as its value.
     */
    public static void writeConversionMap(
            Map<String, String> map, String filename)
            throws IOException
    {
        BufferedWriter bw = openOutput(filename);

        for (String key : map.keySet())
            bw.write(key + "\t" + map.get(key) + "\n");

        bw.close();
    }

    /**
     * Writes probe ids in index order 0 to sizeProbes()-1; unlike the other writeIds it opens the
     * file directly, without openOutput's fallback names.
     */
    public static void writeIds(MatrixData data, String filename)
            throws IOException
    {
        BufferedWriter bw = new BufferedWriter(new FileWriter(filename));

        for (int k = 0; k < data.sizeProbes(); k++)
            bw.write(data.getProbeId(k) + "\n");

        bw.close();
    }

    public static AbstractList<String> readIds(String filename) throws IOException
    {
        return readIds(filename, CompressionType.UNCOMPRESSED);
    }
    
    public static AbstractList<String> readIds(String filename, int col) throws IOException
    {
        return readIds(filename, CompressionType.UNCOMPRESSED, col);
    }
    
    public static AbstractList<String> readIds(String filename, 
            CompressionType comp) throws IOException
    {
        // Defaults to the first column; the column number in these overloads is 1-based.
        return readIds(filename, comp, 1);
    }
    
    /**
     * The reader is closed here once every line has been consumed.
     */
    public static AbstractList<String> readIds(String filename, 
            CompressionType comp, int col) throws IOException
    {
        BufferedReader br = openInput(filename, comp);
        AbstractList<String> outList = readIds(br,col);
        br.close();
        return outList;
    }    

    public static AbstractList<String> readIds(BufferedReader br) throws IOException
    {
        return readIds(br, 1);
    }
    
    /**
     * Every line counts, a header included; col is 1-based, an empty line yields "" for column 1,
     * and a line with fewer than col fields throws ArrayIndexOutOfBoundsException.
     */
    public static AbstractList<String> readIds(BufferedReader br, int col) throws IOException
    {
        AbstractList<String> outList = new ArrayList<String>();
        for (String line = br.readLine(); line != null; line = br.readLine())
            outList.add(line.split("\t")[col-1]);
        
        return outList;
    }

    /**
     * Each line holds p1[k] and p2[k], preceded by names[k] when names is given; p2 and names must
     * be at least as long as p1, which sets the line count.
     */
    public static void writePlot(String[] names, float[] p1, float[] p2,
            String filename)
    {
        try
        {
            BufferedWriter bw = new BufferedWriter(new FileWriter(filename));

            for (int k = 0; k < p1.length; k++)
            {
                if (names != null)
                {
                    bw.write(names[k]);
                    bw.write('\t');
                }

                bw.write(String.valueOf(p1[k]));
                bw.write("\t");
                bw.write(String.valueOf(p2[k]));
                bw.write("\n");
            }

            bw.close();
        } catch (IOException exp)
        {
            exp.printStackTrace();
        }
    }

    /**
     * Text layout: the count on the first line, then one value per line; IOException is printed,
     * not thrown.
     */
    public static void writeDoubleArray(String filename, double[] arr)
    {
        try
        {
            BufferedWriter bw = new BufferedWriter(new FileWriter(filename));

            bw.write(arr.length + "\n");

            for (int k = 0; k < arr.length; k++)
                bw.write(arr[k] + "\n");

            bw.close();
        } catch (IOException exp)
        {
            exp.printStackTrace();
        }
    }

    public static void writeDoubleArrayBinary(String filename, AbstractList names, double[] arr)
            throws IOException
    {
        DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(
                new FileOutputStream(filename)));
        writeDoubleArrayBinary(dos, names, arr);
        dos.close();
    }
    
    /**
     * Binary layout: an int count, then for each element a UTF id followed by its double. A null
     * arr writes count 0, so readers get an empty array; names must hold at least arr.length
     * strings in matching order.
     */
    public static void writeDoubleArrayBinary(DataOutputStream dos, AbstractList names, double[] arr)
            throws IOException
    {
        if (arr != null)
        {
            dos.writeInt(arr.length);

            for (int k = 0; k < arr.length; k++)
            {
                dos.writeUTF((String) names.get(k));
                dos.writeDouble(arr[k]);
            }

        } else
            dos.writeInt(0);
    }

    public static double[] readDoubleArrayBinary(String filename, Map obj2index)
            throws IOException
    {
        DataInputStream dis = new DataInputStream(new BufferedInputStream(
                new FileInputStream(filename)));

        double[] arr = readDoubleArrayBinary(dis, obj2index);

        dis.close();

        return arr;
    }

    /**
     * Places each value at the index obj2index gives its id, so file order need not match array
     * order. Example: count 3 with ids b, a, c and obj2index {a:0, b:1, c:2} fills arr[1], arr[0],
     * arr[2]. Every id read must be a key mapped to an index below count; positions never named
     * stay 0.0.
     */
    public static double[] readDoubleArrayBinary(DataInputStream dis, Map obj2index) throws IOException
    {
        int count = dis.readInt();
        double[] arr = new double[count];
        
        for (int k = 0; k < count; k++)
        {
            String id = dis.readUTF();

            int ind = (Integer) obj2index.get(id);

            arr[ind] = dis.readDouble();
        }

        return arr;
    }

    /**
     * Expects an int count followed by bare doubles with no ids, a different layout from
     * writeDoubleArrayBinary; returns null after printing any IOException.
     */
    public static double[] readDoubleArrayBinary(String filename)
    {
        try
        {
            DataInputStream dis = new DataInputStream(new BufferedInputStream(
                    new FileInputStream(filename)));

            int count = dis.readInt();
            double[] arr = new double[count];

            for (int k = 0; k < count; k++)
                arr[k] = dis.readDouble();

            dis.close();
            return arr;
        } catch (IOException exp)
        {
            exp.printStackTrace();
        }

        return null;
    }

    /**
     * Values are gathered in a list first because the line count is unknown; column is 1-based,
     * and a short line or an unparsable field aborts the whole read with an exception.
     */
    public static float[] readFloatArray(String filename, int column)
            throws IOException
    {
        AbstractList<Float> vals = new ArrayList<Float>();

        try (BufferedReader br = openInput(filename))
        {
            String line = br.readLine();

            while (line != null)
            {
                vals.add(Float.valueOf(line.split("\t")[column - 1]));

                line = br.readLine();
            }
        }

        float[] arr = new float[vals.size()];

        for (int k = 0; k < arr.length; k++)
            arr[k] = vals.get(k);

        return arr;
    }

    /**
     * Each whole line is parsed with Float.valueOf, which ignores surrounding whitespace; an empty
     * line throws NumberFormatException.
     */
    public static float[] readFloatArray(String filename) throws IOException
    {
        AbstractList<Float> vals = new ArrayList<Float>();

        try (BufferedReader br = openInput(filename))
        {
            String line = br.readLine();

            while (line != null)
            {
                vals.add(Float.valueOf(line));

                line = br.readLine();
            }
        }

        float[] arr = new float[vals.size()];

        for (int k = 0; k < arr.length; k++)
            arr[k] = vals.get(k);

        return arr;
    }

    /**
     * Writes only the upper triangle, pairs with i < j, as i, j, id1, id2, weight and similarity;
     * three ids give the three lines (0,1), (0,2), (1,2). Both matrices must be at least
     * ids.size() square.
     */
    public static void writeTwoMatrices(String filename, AbstractList ids,
            float[][] weightMat, float[][] simMat)
    {
        try
        {
            BufferedWriter bw = new BufferedWriter(new FileWriter(filename));

            for (int i = 0; i < ids.size(); i++)
            {
                String id1 = (String) ids.get(i);
                for (int j = i + 1; j < ids.size(); j++)
                {
                    String id2 = (String) ids.get(j);

                    bw.write(String.valueOf(i));
                    bw.write('\t');
                    bw.write(String.valueOf(j));
                    bw.write('\t');
                    bw.write(id1);
                    bw.write('\t');
                    bw.write(id2);
                    bw.write('\t');

                    bw.write(String.valueOf(weightMat[i][j]));
                    bw.write('\t');
                    bw.write(String.valueOf(simMat[i][j]));
                    bw.write('\n');
                }
            }

            bw.close();
        } catch (IOException exp)
        {
            exp.printStackTrace();
        }
    }

    public static void writeStatTable(String filename, Object[][] data)
    {
        writeStatTable(filename, data, null, null);
    }

    /**
     * Boxes the values so the Object[][] writer can print them; the width is taken from data[0],
     * so data must be non-empty and rectangular.
     */
    public static void writeStatTable(String filename, float[][] data,
            List rowTitles, List colTitles)
    {
        Float[][] tempMat = new Float[data.length][data[0].length];

        for (int i = 0; i < tempMat.length; i++)
            for (int j = 0; j < tempMat[0].length; j++)
                tempMat[i][j] = new Float(data[i][j]);

        writeStatTable(filename, tempMat, rowTitles, colTitles);
    }

    /**
     * Same boxing as the float version, with the same need for a non-empty rectangular array.
     */
    public static void writeStatTable(String filename, int[][] data,
            List rowTitles, List colTitles)
    {
        Integer[][] tempMat = new Integer[data.length][data[0].length];

        for (int i = 0; i < tempMat.length; i++)
            for (int j = 0; j < tempMat[0].length; j++)
                tempMat[i][j] = data[i][j];

        writeStatTable(filename, tempMat, rowTitles, colTitles);
    }

    /**
     * With both title lists the header starts with a "-" corner cell. Every cell, the last
     * included, is followed by a tab, and null cells are left blank; rowTitles needs at least
     * data.length entries.
     */
    public static void writeStatTable(String filename, Object[][] data,
            List rowTitles, List colTitles)
    {
        try
        {
            BufferedWriter bw = new BufferedWriter(new FileWriter(filename));

            if (colTitles != null)
            {
                if (rowTitles != null)
                    bw.write("-\t");
                for (int i = 0; i < colTitles.size(); i++)
                {
                    bw.write(String.valueOf(colTitles.get(i)));
                    bw.write("\t");
                }

                bw.write("\n");
            }

            for (int i = 0; i < data.length; i++)
            {
                if (rowTitles != null)
                {
                    bw.write(String.valueOf(rowTitles.get(i)));
                    bw.write('\t');
                }

                for (int j = 0; j < data[i].length; j++)
                {
                    if (data[i][j] != null)
                        bw.write(data[i][j].toString());

                    bw.write('\t');
                }

                bw.write('\n');
            }

            bw.close();
        } catch (IOException exp)
        {
            exp.printStackTrace();
        }
    }

    public static void writeLatexTable(String filename, Object[][] data,
            List rowTitles, List colTitles)
    {
        try
        {
            BufferedWriter bw = new BufferedWriter(new FileWriter(filename));

            // Column count is one for the row titles plus the width of the first row, or the
            // number of column titles when there are no rows; two data columns with row titles
            // give "{lll}".
            int numCols = (rowTitles != null ? 1 : 0) + (data.length > 0 ? data[0].length
                    : (colTitles != null ? colTitles.size() : 0));
            bw.write("\\begin{tabular}{");
            for (int k = 0; k < numCols; k++)
                bw.write("l");
            bw.write("}\\toprule\n");
            if (colTitles != null)
            {
                if (rowTitles != null)
                    bw.write("\t&\t");
                for (int i = 0; i < colTitles.size(); i++)
                {
                    bw.write(String.valueOf(colTitles.get(i)));
                    // Cells are joined by "\t&\t" with no separator after the last one, as a
                    // tabular row requires.
                    bw.write(i < colTitles.size() - 1 ? "\t&\t" : "");
                }

                bw.write("\\\\\n");
            }
            
            // Writes a row break followed by \midrule under the header.
            bw.write("\\\\\\midrule\n");

            for (int i = 0; i < data.length; i++)
            {
                if (rowTitles != null)
                {
                    bw.write(String.valueOf(rowTitles.get(i)));
                    bw.write("\t&\t");
                }

                for (int j = 0; j < data[i].length; j++)
                {
                    if (data[i][j] != null)
                        bw.write(data[i][j].toString());

                    bw.write(j < data[i].length - 1 ? "\t&\t" : "");
                }

                bw.write("\\\\\n");
            }

            bw.write("\\botrule");
            bw.write("\\end{tabular}");
            bw.close();
        } catch (IOException exp)
        {
            exp.printStackTrace();
        }
    }

    /**
     * Joins with ", "; {1.0f, 2.5f} gives "1.0, 2.5" and an empty array gives "".
     */
    public static String buildString(float[] arr)
    {
        StringBuffer sb = new StringBuffer();
        boolean first = true;
        for (int k = 0; k < arr.length; k++)
        {
            if (first)
                first = false;
            else
                sb.append(", ");

            sb.append(arr[k]);
        }

        return sb.toString();
    }

    /**
     * Joins with a bare "," and no space, unlike the float version; a null element throws
     * NullPointerException.
     */
    public static String buildString(Collection col)
    {
        StringBuffer sb = new StringBuffer();
        boolean first = true;

        for (Iterator i = col.iterator(); i.hasNext();)
        {
            if (first)
                first = false;
            else
                sb.append(",");

            sb.append(i.next().toString());
        }

        return sb.toString();
    }

    /**
     * Here column is 0-based, unlike readIds and readFloatArray. Returns one entry per line, or
     * null after printing an error if the file cannot be read.
     */
    public static String[] loadGeneIdsMap(String varob, int column)
    {
        try (BufferedReader br = OutputUtilities.openInput(varob))
        {
            String line = br.readLine();

            ArrayList<String> geneList = new ArrayList<String>();

            while (line != null)
            {
                String[] toks = line.split("\t");

                geneList.add(toks[column]);

                line = br.readLine();
            }

            String[] geneMap = new String[geneList.size()];
            geneList.toArray(geneMap);
            return geneMap;
        } catch (IOException exp)
        {
            System.err.println("Error reading varob file from:" + varob);
            exp.printStackTrace();
        }
        return null;
    }

    /**
     * Writes one line per member with the 1-based number of its set; sets [{a,b},{c}] give "a\t1",
     * "b\t1", "c\t2". Interactor members are written by getIdentifier, any other by toString.
     */
    public static void writeSets(String filename, AbstractList sets)
    {
        try
        {
            BufferedWriter bw = new BufferedWriter(new FileWriter(filename));

            for (int i = 0; i < sets.size(); i++)
            {
                Set set = (Set) sets.get(i);
                for (Iterator j = set.iterator(); j.hasNext();)
                {
                    Object o = j.next();

                    if (o instanceof Interactor)
                        bw.write(((Interactor) o).getIdentifier());
                    else
                        bw.write(o.toString());

                    bw.write('\t');
                    bw.write(String.valueOf(i + 1));
                    bw.write('\n');
                }
            }

            bw.close();
        } catch (IOException exp)
        {
            exp.printStackTrace();
        }
    }

    /**
     * Returns the chosen path, or null if the dialog is cancelled or closed; nothing is created or
     * checked on disk.
     */
    public static String getFilename(Component owner)
    {
        JFileChooser jfc = new JFileChooser();

        int res = jfc.showSaveDialog(owner);

        if (res == JFileChooser.APPROVE_OPTION)
            return jfc.getSelectedFile().getPath();
        else
            return null;
    }

    /**
     * Decodes with the platform default charset.
     */
    public static BufferedReader openGZipInput(String filename) throws IOException
    {
        GZIPInputStream zis = new GZIPInputStream(new FileInputStream(filename));
        return new BufferedReader(new InputStreamReader(zis));
    }

    public static BufferedReader openZipInput(String filename) throws IOException
    {
        return new BufferedReader(new InputStreamReader(openZipEntryInput(filename)));
    }

    /**
     * Opens the zip file at its first entry, the one that openZipOutput writes.
     */
    private static ZipInputStream openZipEntryInput(String filename) throws IOException
    {
        ZipInputStream zis = new ZipInputStream(new FileInputStream(filename));
        zis.getNextEntry();
        return zis;
    }


    /**
     * Uses the platform default charset.
     */
    public static BufferedReader openInput(String filename) throws IOException
    {
        return new BufferedReader(new FileReader(filename));            
    }
    
    public static BufferedReader openInput(String filename, CompressionType comp) throws IOException
    {
        if(comp.equals(CompressionType.UNCOMPRESSED))
            return openInput(filename);
        else if(comp.equals(CompressionType.ZIP))
            return openZipInput(filename);
        else if(comp.equals(CompressionType.GZIP))
            return openGZipInput(filename);
        else
            throw new IllegalStateException("Shouldn't be here!");
    }
    
    public static DataInputStream openBinaryInput(String filename) throws IOException
    {
        return new DataInputStream(new BufferedInputStream(new FileInputStream(filename)));
    }
    
    /**
     * Returns null for a type it does not match; ZIP reads only the first entry, matching
     * openBinaryOutput.
     */
    public static DataInputStream openBinaryInput(String filename, CompressionType comp) throws IOException
    {
        if (comp.equals(CompressionType.UNCOMPRESSED))
            return new DataInputStream(new BufferedInputStream(new FileInputStream(filename)));
        else if (comp.equals(CompressionType.GZIP))
            return new DataInputStream(new BufferedInputStream(new GZIPInputStream(new FileInputStream(filename))));
        else if (comp.equals(CompressionType.ZIP))
            return new DataInputStream(new BufferedInputStream(openZipEntryInput(filename)));
        else
            return null;
    }
    
    
    public static DataOutputStream openBinaryOutput(String filename) throws IOException
    {
        return new DataOutputStream(new BufferedOutputStream(new FileOutputStream(filename)));
    }
    
    /**
     * The ZIP and GZIP data is complete only once the returned stream is closed.
     */
    public static DataOutputStream openBinaryOutput(String filename, CompressionType comp) throws IOException
    {
        if (comp.equals(CompressionType.UNCOMPRESSED))
            return new DataOutputStream(new BufferedOutputStream(new FileOutputStream(filename)));
        else if (comp.equals(CompressionType.GZIP))
            return new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(new FileOutputStream(filename))));
        else if (comp.equals(CompressionType.ZIP))
            return new DataOutputStream(new BufferedOutputStream(openZipEntryOutput(filename)));
        else
            return null;
    }
    
    /**
     * Tries filename, then filename_1, then filename_2, returning the first writer that opens; if
     * "out.txt" cannot be opened the data silently goes to "out.txt_1". Each failure is printed,
     * and after three failures an IllegalStateException is thrown.
     */
    public static BufferedWriter openOutput(String filename)
    {
        int k = 0;
        while (k < 3)
        {
            try
            {
                BufferedWriter bw = null;
                if (k == 0)
                    bw = new BufferedWriter(new FileWriter(filename));
                else
                    bw = new BufferedWriter(new FileWriter(filename + "_" + k));
                return bw;
            } catch (IOException exp)
            {
                System.err.println("Error opening " + filename);
                exp.printStackTrace();
            }
            k++;
        }

        throw new IllegalStateException("Error opening " + filename
                + " and alternatives");        
    }
    
    /**
     * The gzip trailer is written only when the writer is closed.
     */
    public static BufferedWriter openGZipOutput(String filename) throws IOException
    {
        GZIPOutputStream zos = new GZIPOutputStream(new FileOutputStream(filename));
        return new BufferedWriter(new OutputStreamWriter(zos));
    }
    

    public static BufferedWriter openZipOutput(String filename) throws IOException
    {
        return new BufferedWriter(new OutputStreamWriter(openZipEntryOutput(filename)));
    }

    /**
     * Starts the single entry that openZipInput reads back, named after the file without ".zip".
     */
    private static ZipOutputStream openZipEntryOutput(String filename) throws IOException
    {
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(filename));
        zos.putNextEntry(new ZipEntry(new File(filename).getName().replaceFirst("(?i)\\.zip$", "")));
        return zos;
    }
    
    
    /**
     * Only UNCOMPRESSED goes through the suffixed-name fallback; the compressed variants throw on
     * failure.
     */
    public static BufferedWriter openOutput(String filename, CompressionType comp) throws IOException
    {
        if (comp.equals(CompressionType.UNCOMPRESSED))
            return openOutput(filename);
        else if (comp.equals(CompressionType.ZIP))
            return openZipOutput(filename);
        else if (comp.equals(CompressionType.GZIP))
            return openGZipOutput(filename);
        else
            return null;
    }    

    
    /**
     * Counts every line, a header and empty lines included.
     */
    public static int countLinesInFile(String filename) throws IOException
    {
        BufferedReader br = openInput(filename);

        int count = 0;
        for (String line = br.readLine(); line != null; line = br.readLine())
            count++;

        br.close();

        return count;
    }

    /**
     * Matches case-insensitively on the line's prefix; the matching line is consumed and returned,
     * leaving the reader at the line after it, and null means the end was reached. An empty
     * lineHeader matches the first line.
     */
    public static String skipToLine(BufferedReader br, String lineHeader)
            throws IOException
    {
        for (String line = br.readLine(); line != null; line = br.readLine())
        {
            if (line.length() >= lineHeader.length()
                    && line.substring(0, lineHeader.length()).equalsIgnoreCase(
                            lineHeader))
                return line;
        }
        return null;
    }
    
    public static String[][] readStringTable(String filename, boolean hasHeader) throws IOException
    {
        BufferedReader br = OutputUtilities.openInput(filename);
        
        String[][] table = readStringTable(br, hasHeader);
        br.close();
                
        return table;
    }
    
    public static String[][] readStringTable(String filename, boolean hasHeader, CompressionType compType) throws IOException
    {
        BufferedReader br = OutputUtilities.openInput(filename, compType);
        
        String[][] table = readStringTable(br, hasHeader);
        br.close();
                
        return table;
    }

    /**
     * delim is a regular expression given to String.split, e.g. "\t", "," or "\\s+".
     */
    public static String[][] readStringTable(String filename, boolean hasHeader, CompressionType compType, String delim) throws IOException
    {
        BufferedReader br = OutputUtilities.openInput(filename, compType);
        
        String[][] table = readStringTable(br, hasHeader, delim);
        br.close();
                
        return table;
    }
    
    public static String[][] readStringTable(BufferedReader br, boolean hasHeader) throws
    		IOException
    {
        return readStringTable(br, hasHeader, "\t");
    }
    
    
    /**
     * The header is taken as the first line even if it starts with '#'. Later '#' lines are
     * skipped, while an empty line becomes a one-element row [""]. split drops trailing empty
     * fields, so "a\tb\t\t" yields ["a","b"], and rows can differ in length. An empty file with
     * hasHeader sets _header to null.
     */
    public static String[][] readStringTable(BufferedReader br, boolean hasHeader, String delim) throws
    		IOException
    {
        AbstractList<String[]> rows = new ArrayList<String[]>();

        String line = br.readLine();

        // read header
        if (hasHeader)
        {
            _header = line;
            line = br.readLine(); // read the actual first line
        }

        while (line != null)
        {
            // lines starting with '#' are comments
            if (line.length() > 0 && line.charAt(0) == '#')
            	line = br.readLine();
            else
            {
            	String[] entries = line.split(delim);
            	rows.add(entries);
	            line = br.readLine();
            }
        }

        String[][] outArr = new String[rows.size()][];
        rows.toArray(outArr);

        return outArr;
    }

 
    /**
     * Loads a tab-delimited table with a header line, keyed by the given 1-based column.
     */
    public static Map<String, String[]> loadTableMap(String filename, int keyCol) throws IOException
    {
        return loadTableMap(filename, keyCol, true);
    }

    /**
     * Uses tab as delimiter and reads the file uncompressed.
     */
    public static Map<String, String[]> loadTableMap(String filename, int keyCol, boolean hasHeader) throws IOException
    {
        return loadTableMap(filename, keyCol, hasHeader, "\t", CompressionType.UNCOMPRESSED);
    }

    /**
     * Maps the entry of the 1-based key column to its whole row (the key included), so row indices
     * match the header's fields. If a key appears twice, the later row wins. The header, when there
     * is one, is available from getLatestTableHeader.
     */
    public static Map<String, String[]> loadTableMap(String filename, int keyCol, boolean hasHeader,
            String delim, CompressionType compType) throws IOException
    {
        Map<String, String[]> outMap = new HashMap<String, String[]>();

        // A row with fewer than keyCol fields throws ArrayIndexOutOfBoundsException and aborts the
        // load.
        for (String[] row : readStringTable(filename, hasHeader, compType, delim))
            outMap.put(row[keyCol-1], row);

        return outMap;
    }

    /**
     * Takes ids from the first column.
     */
    public static Map<String, Float> readSimpleAttributeSet(String filename, int column, boolean header) throws IOException
    {
        return readSimpleAttributeSet(filename,1,column,header);
    }
    
    /**
     * Rows that are too short, whose value field is blank or whose value does not parse are
     * skipped; a repeated id keeps its last value. With valueCol 3, "g1\tx\t0.5" maps g1 to 0.5
     * while "g2\tx\tNA" is dropped. Since split drops trailing empty fields, "g1\t" with valueCol
     * 2 is too short and skipped. When header is true exactly one line is discarded.
     */
    public static Map<String, Float> readSimpleAttributeSet(String filename,
            int idCol, int valueCol,
            boolean header) throws IOException
    {
        Map<String, Float> outMap = new HashMap<String, Float>();

        BufferedReader br = OutputUtilities.openInput(filename);

        String line = br.readLine();

        if (header)
            line = br.readLine(); // skip header of file

        while (line != null)
        {
            String[] toks = line.split("\t");

            if (toks.length >= idCol && toks.length >= valueCol)
            {
                String valTok = toks[valueCol-1].trim();
                if (!valTok.equals(""))
                {
                    try
                    {
                        Float val = Float.valueOf(valTok);

                        outMap.put(toks[idCol-1], val);
                    } catch (NumberFormatException exp)
                    {
                    }
                }
            }

            line = br.readLine();
        }

        br.close();

        return outMap;
    }
    
    // This method relies on the Java.util.zip library
    // It potentially creates a LOT of directories
    // If the method returns true, all operations were successful
    // If the method returns false, tracing through the standard error stream
    // will reveal the problem.
    // The original zipfile directory structure is preserved.
    public static boolean unzip(File inFile, File outFolder, Flag cancelled) {
    	BufferedOutputStream out = null;
    	ZipInputStream in = null;
    	try { 
    		in = new ZipInputStream(new BufferedInputStream(new FileInputStream(inFile)));
    		ZipEntry entry;
    		String rootPath = outFolder.getCanonicalPath();
    		while ((entry = in.getNextEntry()) != null) {
    			if ((cancelled != null) && (cancelled.getValue())) {
    				if (out != null) {
    					out.flush();
    					out.close();
    				}
    				in.close();
    				return false;
    			}
    			String eName = entry.getName();
    			String ePath = outFolder.getPath() + "/" + entry.getName();
    			// reject entries that would be extracted outside the target folder
    			String entryPath = new File(ePath).getCanonicalPath();
    			// Comparing with rootPath plus a separator keeps a sibling such as "/data/out2"
    			// from passing as inside "/data/out"; an entry "../x" resolves outside and stops
    			// extraction.
    			if (!entryPath.equals(rootPath) && !entryPath.startsWith(rootPath + File.separator)) {
    				System.err.println("Entry outside target directory: " + eName);
    				in.close();
    				return false;
    			}
    			if (!entry.isDirectory()) {
    				File parent = new File(ePath).getParentFile();
    				// Parent folders are created here because archives can list a file before, or
    				// without, its directory entry.
    				if (!(parent.exists()))
    					generatePath(parent);
    				
    				int count;
    				byte data[] = new byte[1024];
    				out = new BufferedOutputStream(new FileOutputStream(ePath), 1024);
    				// ZipInputStream.read returns -1 at the end of the current entry, so this
    				// copies exactly one entry.
    				while ((count = in.read(data, 0, data.length)) != -1)
    					out.write(data, 0, count);
    				out.flush();
    				out.close();
    			} else {
    				System.out.println("Extracting directory: " + eName);
    				boolean success = generatePath(new File(ePath));
    				if (!success) {
    					System.err.println("Could not create directory "+ eName);
    					if (out != null) {
    						out.flush();
    						out.close();
    					}
    					in.close();
    					return false;
    				}
    			}
    		}       	
    		in.close();
    	return true;
    	} catch (Exception e) {
    		e.printStackTrace();
    		closeQuietly(out);
    		closeQuietly(in);
    		return false;
    	}
    }

    /**
     * Closes c, if not null, ignoring a failure to close.
     */
    public static void closeQuietly(Closeable c) {
    	try {
    		if (c != null)
    			c.close();
    	} catch (IOException e) {
    	}
    }

    /**
     * Creates missing ancestors top-down through recursion; with only "a" present, "a/b/c" creates
     * "a/b", then "a/b/c". True means the path already existed, even as a plain file, or the last
     * mkdir succeeded.
     */
    public static boolean generatePath(File inDirPath) {
    	// if dirPath exists, than this just returns
   	 	if (inDirPath.exists())
   	 		return true;
   	 	else if (inDirPath.getParentFile() == null || generatePath(inDirPath.getParentFile()))
   	 		return inDirPath.mkdir();			
   	 	return false;
    }

    /**
     * Returns false when the source is missing or any read or write fails; an existing destination
     * is overwritten, and try-with-resources closes both streams.
     */
    public static boolean copyFile(File inSourceFile, File inDestFile) {
    	try {
    		if (!inSourceFile.exists())
    			return false;
    		try (FileInputStream from = new FileInputStream(inSourceFile);
    				FileOutputStream to = new FileOutputStream(inDestFile)) {
    			byte[] buffer = new byte[4096];
    			int bytesRead;
    			while ((bytesRead = from.read(buffer)) != -1)  {
    				to.write(buffer, 0, bytesRead);
    			}
    		}
    	} catch (IOException e) {
    		return false;
	    }
    	return true;
    }
    
    /**
     * Deletes depth-first, since a directory must be empty before its own delete succeeds. list()
     * returns null for a non-directory or unreadable path, giving false; the first failed delete
     * stops the walk and leaves the rest in place.
     */
    public static boolean deleteDir(File inDir) {
    	 
    	  try {
    	  String[] content = inDir.list();
    	  if (content == null)
    		  return false;
    	  for (int i=0; i<content.length; i++) {
    		  File next = new File(inDir.getPath() + File.separator + content[i]);
    		  boolean dir = next.isDirectory();
    		  if (dir) {
    			  if (!deleteDir(next))
    				  return false;
    		  } else {
    			  dir = next.exists();
    			  if (!next.delete())
    				  return false;  
    		  }
    	  }
       return inDir.delete();
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	return false;
    }
    
    // This method relies on Java.util.GZIP library
    public static boolean decompressGzipFile(String gzipFile, String newFile, Flag cancelled) {
    	try (FileInputStream fis = new FileInputStream(gzipFile);
    			GZIPInputStream gis = new GZIPInputStream(fis);
    			FileOutputStream fos = new FileOutputStream(newFile)) {
    		byte[] buffer = new byte[1024];
    		int len;
    		while((len = gis.read(buffer)) != -1) {
    			fos.write(buffer, 0, len);
    			if ((cancelled != null) && (cancelled.getValue())) {
    				return false;
    			}
    		}
    		return true;
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
    	return false;
    }
}
