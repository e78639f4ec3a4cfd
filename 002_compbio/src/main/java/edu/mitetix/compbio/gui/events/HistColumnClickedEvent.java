/*
 * Holds, with no setters, one click on a named histogram column: the Histogram clicked, the
 * column's name and whether it was a right click.
 */
package edu.mitetix.compbio.gui.events;

import edu.mitetix.compbio.gui.display.Histogram;

public class HistColumnClickedEvent {
	private Histogram source;
	private String colName;
	private boolean _rClick;
	public HistColumnClickedEvent(Histogram inSource, String incolName, boolean rClick) {
		this.source = inSource;
		this.colName = incolName;
		this._rClick=rClick;
	}
	public String getColName() {
		return colName;
	}
	public Histogram getSource() {
		return source;
	}
	public boolean isRightClick(){
		return _rClick;
	}
}
