/*
 * Marker interface giving this application its own EdgePainter type, with no added methods.
 */
package edu.mitetix.compbio.metareg.view.painter;

import edu.mitetix.compbio.med.graph.EdgePainter;

public interface AppEdgePainter extends EdgePainter {
}
