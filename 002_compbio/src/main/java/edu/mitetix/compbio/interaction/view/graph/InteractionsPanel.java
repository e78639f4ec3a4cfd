package edu.mitetix.compbio.interaction.view.graph;

import edu.mitetix.compbio.genedb.GeneDB;
import edu.mitetix.compbio.gui.graph.GraphPanel;
import edu.mitetix.compbio.interaction.SimpleInteractorSet;
import edu.mitetix.compbio.interaction.view.InteractionPerspectiveView;
import edu.mitetix.compbio.med.graph.EdgePainter;
import edu.mitetix.compbio.med.graph.Node;
import edu.mitetix.compbio.med.graph.NodePainter;

import java.awt.Frame;
import java.util.Collection;
import java.util.HashSet;

/**
 * A GraphPanel used for visualiziation of interaction data.
 * Basically combines the interaction graph view with the special interaction edge painter
 * and interactor node painter.
 *
 */
public class InteractionsPanel extends GraphPanel {
    protected InteractionPerspectiveView _ipv;

    protected SimpleInteractorSet _is;

    protected InteractorColorHandler _nodeColors = null;

    protected InteractionColorHandler _edgeColors = null;

    protected GeneDB _domain = null;

    protected InteractionVerticalNodePaintersContainer ivnpc = null;

    /** The parent frame (window) */
    protected Frame _refFrame = null;


    public InteractionsPanel(Frame refFrame, SimpleInteractorSet is, InteractionPerspectiveView ipv, GeneDB domain, InteractorColorHandler colorHandler, InteractionColorHandler edgeColorHandler) {
        _refFrame = refFrame;
        _ipv = ipv;
        _is = is;
        _domain = domain;
        _nodeColors = colorHandler;
        _edgeColors = edgeColorHandler;
        initComponents();
    }

    private void initComponents() {
        // The view gets the same node color handler the painter uses, so both color nodes alike.
        _ipv.setColorHandler(_nodeColors);
        NodePainter np = new InteractorNameNodePainter(_nodeColors, _domain);
        // false means the container draws no frame around nodes.
        ivnpc = new InteractionVerticalNodePaintersContainer(false);
        ivnpc.addNodePainter(np, Integer.MAX_VALUE);
        EdgePainter ep = new InteractionEdgePainter(_edgeColors);
        // Runs last, once the node and edge painters exist.
        super.initPanel(_ipv, ivnpc, ep);
    }


    public InteractionPerspectiveView getInteractionPerspectiveView() {
        return _ipv;
    }

    /**
     * Sets the selected nodes of the view: those of its nodes whose
     * user data is contained in the given collection.
     */
    public void setSelectedNodes(Collection<? extends Node> ints) {
        HashSet<Node> nodes = new HashSet<Node>();
        for (Node n : (Collection<Node>) _ipv.getNodes()) {
            // Keeps a node only if its user data is an element of the given collection.
            if (ints.contains(n.getUserData()))
                nodes.add(n);
        }

        _ipv.setSelectedGraphComponents(nodes);
    }

    public InteractorColorHandler getInteractorColorHandler() {
        return _nodeColors;
    }


    public InteractionColorHandler getInteractionColorHandler() {
        return _edgeColors;
    }

    public SimpleInteractorSet getSubset() {
        return _is;
    }

    @Override
    public NodePainter getNodePainter() {
        // The container that holds the name painter, not the name painter itself.
        return ivnpc;
    }



}
