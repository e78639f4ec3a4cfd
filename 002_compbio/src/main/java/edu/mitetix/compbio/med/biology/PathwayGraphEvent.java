/*
 * Holds the PathwayGraph that raised a change and the PathwayComponent that was added or removed.
 */
package edu.mitetix.compbio.med.biology;

public class PathwayGraphEvent {
	private PathwayGraph _source;
	private PathwayComponent _pc;
	
	public PathwayGraphEvent(PathwayGraph src, PathwayComponent pc) {
		_source = src;
		_pc = pc;
	}
	
	public PathwayGraph getSource() {
		return _source;
	}
	
	public PathwayComponent getComponent() {
		return _pc;
	}

}
