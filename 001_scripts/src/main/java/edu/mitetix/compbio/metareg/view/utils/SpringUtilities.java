package edu.mitetix.compbio.metareg.view.utils;

import java.awt.Component;
import java.awt.Container;

import javax.swing.Spring;
import javax.swing.SpringLayout;

/**
 * Grid helpers for containers laid out with a SpringLayout.
 */
public class SpringUtilities {

	private SpringUtilities() {
	}

	/**
	 * Lays out the first rows*cols children of parent as a grid, filled row by row. Each column is
	 * as wide as its widest child and each row as tall as its tallest child. The grid starts at
	 * (initialX, initialY), cells are xPad and yPad apart, and the parent's size is set to the grid
	 * plus one pad on the right and bottom. The parent must use a SpringLayout.
	 */
	public static void makeCompactGrid(Container parent, int rows, int cols,
			int initialX, int initialY, int xPad, int yPad) {
		SpringLayout layout = (SpringLayout)parent.getLayout();

		Spring x = Spring.constant(initialX);
		for (int c = 0; c < cols; c++) {
			Spring width = Spring.constant(0);
			for (int r = 0; r < rows; r++)
				width = Spring.max(width, getCellConstraints(layout, parent, r, c, cols).getWidth());
			for (int r = 0; r < rows; r++) {
				SpringLayout.Constraints cons = getCellConstraints(layout, parent, r, c, cols);
				cons.setX(x);
				cons.setWidth(width);
			}
			x = Spring.sum(x, Spring.sum(width, Spring.constant(xPad)));
		}

		Spring y = Spring.constant(initialY);
		for (int r = 0; r < rows; r++) {
			Spring height = Spring.constant(0);
			for (int c = 0; c < cols; c++)
				height = Spring.max(height, getCellConstraints(layout, parent, r, c, cols).getHeight());
			for (int c = 0; c < cols; c++) {
				SpringLayout.Constraints cons = getCellConstraints(layout, parent, r, c, cols);
				cons.setY(y);
				cons.setHeight(height);
			}
			y = Spring.sum(y, Spring.sum(height, Spring.constant(yPad)));
		}

		SpringLayout.Constraints parentCons = layout.getConstraints(parent);
		parentCons.setConstraint(SpringLayout.EAST, x);
		parentCons.setConstraint(SpringLayout.SOUTH, y);
	}

	private static SpringLayout.Constraints getCellConstraints(SpringLayout layout, Container parent,
			int row, int col, int cols) {
		Component c = parent.getComponent(row * cols + col);
		return layout.getConstraints(c);
	}
}
