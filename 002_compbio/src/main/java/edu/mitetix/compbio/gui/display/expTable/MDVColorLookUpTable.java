package edu.mitetix.compbio.gui.display.expTable;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.AbstractList;
import java.util.Iterator;
import java.util.Vector;

/**
 * This class is an MDV color look up table.
 *
 *
 */
public class MDVColorLookUpTable{

	/**
	 * The color looks table is a vector of colors
	 */
    private Vector<ColorRange> colorRanges = new Vector<ColorRange>();

	/**
	 * adds another gradient color
	 * @param name of the color
	 * @param colorType the color type
	 * @param from lower limit
	 * @param to upper limit
	 * @param colMethod the coloring method
	 */
    public void addGradientColor(String name, int colorType, float from, float to, GradientColorMethod colMethod)
    {
        // Types and names are not checked for duplicates, and the lookups return the first match
        // in insertion order.
        colorRanges.add(new GradientColorRange(name, colorType, from, to, colMethod));
    }

	/** adds another color
	 *
	 * @param name name of the color
	 * @param colorType the color type
	 * @param from lower limit
	 * @param fromLabel the label for the lower limit
	 * @param to upper limit
	 * @param toLabel the label for the upper limit
	 * @param colMethod the color gradient scheme
	 */
	public void addGradientColor(String name, int colorType, float from,
								 String fromLabel, float to, String toLabel, GradientColorMethod colMethod) {
		colorRanges.add(new GradientColorRange(name, colorType, from, fromLabel, to, toLabel, colMethod));
	}

	public void addDiscreteColor(String name, int colorType, float[] levels, Color[] colors, String[] labels)
	{
		colorRanges.add(new DiscreteLevelsColorRange(name,colorType,levels,colors,labels));
	}

	/**
	 * adds another color already defined by a color range.
	 * This is used for user defined colored.
	 * @param colRange just the color range.
	 */
    public void addColor(ColorRange colRange)
    {
        colorRanges.add(colRange);
    }


	/**
	 *  gets all the color ranges in the look-up table
	 *
	 * @return an array list of colors
	 */
    public AbstractList<ColorRange> getAllColors()
    {
        // This returns the live Vector, so changes made by the caller change the table itself.
        return colorRanges;
    }

	/**
	 * gets a color range by the type
	 * @param type the color type
	 * @return the corresponding color range
	 */
    public ColorRange getColorByType(int type)
    {
        // Returns the first range added with this type, or null if there is none.
        for(ColorRange colRange: colorRanges)
        {
            if(colRange.getType() == type)
                return colRange;
        }
        return null; // not found
    }

	/**
	 * removes the color range with type type
	 * @param type the type to be removed
	 */
	public void removeColor(int type)
	{
		// The iterator's remove lets every range with the type be dropped during the walk without
		// a ConcurrentModificationException.
		Iterator<ColorRange> i = colorRanges.iterator();
		while(i.hasNext()) {
			ColorRange colorRange = i.next();
			if(colorRange.getType() == type)
				i.remove();
		}
	}

	/**
	 * gets the size
	 * @return the size of the look-up table
	 */
    public int size()
    {
        return colorRanges.size();
    }

	/**
	 * gets the index of the color range with this color type
	 * @param colorType the color type to search for
	 * @return the index of the color range, or -1 if not found
	 */
    public int getColorIndex(int colorType)
    {
        for(int i = 0; i < size(); i++)
        {
           if(colorType == colorRanges.get(i).getType())
            return i;
        }
        return -1; // means not found
    }

    /**
	 * gets the color with name name
     * @param name the color name to search for
     * @return the color range found in the look-up table
     */
    public ColorRange getColorByName(String name)
	{
	    for(ColorRange colRange: colorRanges)
	    {
	        // A null name throws here, while ranges with a null name never match.
	        if(name.equals(colRange.getName()))
	            return colRange;
	    }
	    return null; // not found
	}

	/**
	 *  loads a look-up table to the program
	 * @param path the path of the file in a system
	 * @return MDVColorLookUpTable the loaded look up table
	 */
    public static MDVColorLookUpTable loadColLookUpTable(String path)
    {
        MDVColorLookUpTable col = new MDVColorLookUpTable();

         // The file name is appended directly, so path must end with a separator.
         try (BufferedReader br = new BufferedReader(new FileReader(path+"moduleCLUT.txt"))) {
             for (String line = br.readLine(); line != null; line = br.readLine())
             {
                 // Each line must be tab-separated: name, type, from, to, method number. A short
                 // line or a bad number throws an unchecked exception that is not caught below.
                 String[] toks = line.split("\t");
                 String name = toks[0];
                 int colorType = Integer.parseInt(toks[1]);
                 float from = Float.parseFloat(toks[2]);
                 float to = Float.parseFloat(toks[3]);
                 int colMethodNum = Integer.parseInt(toks[4]);
                 col.addGradientColor(name, colorType, from, to, GradientColorMethod.getByNumber(colMethodNum));
             }
         }
        catch(IOException exp)
        {
            // A missing file is also an IOException, so the caller gets null rather than an empty
            // table.
            System.err.println("Error reading colors...");
            return null;
        }
        return col;
    }
}
