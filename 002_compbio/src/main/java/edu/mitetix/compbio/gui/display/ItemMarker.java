package edu.mitetix.compbio.gui.display;

import java.awt.Color;
import java.util.Set;

/**
 * A display that can mark the items it shows, given their IDs (names).
 */
public interface ItemMarker {

	/**
	 * Marks the shown items whose IDs are in the given set.
	 *
	 * @param inIDStrs set of item IDs (=names) to highlight
	 * @return the number of items that were highlighted
	 */
	public int highlight(Set<String> inIDStrs);

	/**
	 * Removes all the marks.
	 */
	public void resetMarks();

	/**
	 * Sets the color used for marking items.
	 */
	public void setMarkingColor(Color inColor);
}
