package edu.mitetix.compbio.interaction.view.config;

import edu.mitetix.compbio.interaction.finders.degas.DegasFinder;

import javax.swing.JComboBox;

/**
 * Handles the configuration of the dysregulation direction in DEGAS
 */
class DirectionSelector extends JComboBox {

	/**
	 * Constructor that receives whether to return only UP/DOWN or also EITHER
	 * @param allowBoth TRUE if the EITHER option should be added; FALSE if only UP and DOWN
	 */
	public DirectionSelector(boolean allowBoth) {
		// UP comes first in both arrays, so it is the default. EITHER is offered only when
		// allowBoth is true.
		super(allowBoth ?
				new DegasFinder.DysregulationDirection[] { DegasFinder.DysregulationDirection.UP,
						DegasFinder.DysregulationDirection.DOWN, DegasFinder.DysregulationDirection.EITHER } :
				new DegasFinder.DysregulationDirection[] { DegasFinder.DysregulationDirection.UP,
						DegasFinder.DysregulationDirection.DOWN });
	}

	/**
	 * Returns the dysregulation direction currently selected.
	 * @return The dysregulation direction currently selected
	 */
	public DegasFinder.DysregulationDirection getDirection() {
		return (DegasFinder.DysregulationDirection) super.getSelectedItem();
	}
}
