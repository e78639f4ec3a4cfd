/*
 * Variant of the springs-and-gravity layout in which caller-supplied node groups replace the
 * uniform repulsion. Nodes in groups that do not contain the current node push it away with a
 * larger multiplier than nodes sharing a group with it. This draws each group together while
 * separating the groups. With a null or empty group array, force calculation falls back to the
 * inherited gravity over all graph nodes.
 */
package edu.mitetix.compbio.med.layout;

import edu.mitetix.compbio.med.graph.Node;

import java.awt.Point;
import java.util.Collection;
import java.util.Iterator;

public class SpringsAndGravityWithClasses extends SpringsAndGravity {

    /**
     * Groups of nodes. Only nodes listed in some group take part in repulsion, and a node may
     * appear in more than one group.
     */
    private Collection[] _classes = null;
    /**
     * At equal distance, a same-group node repels with 12000/28000 of the strength of an
     * other-group node. For an adjacent pair at d=50 with masses 5 and 4, the scaled magnitudes
     * are 96 versus 224.
     */
    protected static int INTRA_CONSTANT = 12000;
    protected static int INTER_CONSTANT = 28000;

    public SpringsAndGravityWithClasses(Collection[] classes) {
        super();
        _classes = classes;
    }

    protected Force calcForces(Node n)
    {
        Force temp = calcStringForces(n);
        if (_classes == null || _classes.length == 0) {
        	Force gravity = calcGravitation(n);
        	gravity.multiplyBy(GRAVITY_CONSTANT);
        	temp.addForce(gravity);
        } else {
        	Force inter = calcInterClassForces(n);
        	inter.multiplyBy(INTER_CONSTANT);
        	temp.addForce(inter);
        	Force intra = calcIntraClassForces(n);
        	intra.multiplyBy(INTRA_CONSTANT);
        	temp.addForce(intra);
        }
        return temp;
    }

    protected Force calcInterClassForces(Node n) {
        Force gravitationalForces = new Force(0.0, 0.0);

        int nodeMass = calcNodeMass(n);
        Point nodeLocation = n.getLocation();

        for (int k = 0; k < _classes.length; ++k)
        {
            Collection nodes = _classes[k];

            // Every group that holds n is skipped here, so if n belongs to two groups, the nodes
            // of either group do not count as inter-class.
            if (nodes.contains(n))
                continue;

            // A node listed in several groups that do not hold n is counted once per group.
            for (Iterator iter = nodes.iterator(); iter.hasNext(); ) {
                Node otherNode = (Node)iter.next();
                Point otherLocation = otherNode.getLocation();
                if (otherNode == n || otherLocation.equals(nodeLocation))
                    continue;

                int otherNodeMass = calcNodeMass(otherNode);
                boolean isAdj = false;
                if (getAdjacentNodes(n).contains(otherNode))
                    isAdj = true;
                Force temp =
                    calcGravity(nodeMass, nodeLocation, otherNodeMass, otherLocation, isAdj);
                gravitationalForces.addForce(temp);
            }
        }

        return gravitationalForces;
    }

    protected Force calcIntraClassForces(Node n) {
        Force gravitationalForces = new Force(0.0, 0.0);

        int nodeMass = calcNodeMass(n);
        Point nodeLocation = n.getLocation();

        for (int k = 0; k < _classes.length; ++k)
        {
            Collection nodes = _classes[k];

            // A node in no group gets no intra-class force, only the spring and inter-class terms.
            if (!nodes.contains(n))
                continue;

            for (Iterator iter = nodes.iterator(); iter.hasNext(); ) {
                Node otherNode = (Node)iter.next();
                Point otherLocation = otherNode.getLocation();
                if (otherNode == n || otherLocation.equals(nodeLocation))
                    continue;

                int otherNodeMass = calcNodeMass(otherNode);
                boolean isAdj = false;
                if (getAdjacentNodes(n).contains(otherNode))
                    isAdj = true;
                Force temp =
                    calcGravity(nodeMass, nodeLocation, otherNodeMass, otherLocation, isAdj);
                gravitationalForces.addForce(temp);
            }
        }

        return gravitationalForces;
    }
}
