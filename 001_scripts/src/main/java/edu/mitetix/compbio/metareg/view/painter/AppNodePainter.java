/*
 * Marker interface giving this application its own NodePainter type, with no added methods.
 */
package edu.mitetix.compbio.metareg.view.painter;

import edu.mitetix.compbio.med.graph.NodePainter;

public interface AppNodePainter extends NodePainter {}
