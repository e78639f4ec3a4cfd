package edu.mitetix.compbio.interaction;

import edu.mitetix.compbio.genedb.GeneDB;
import edu.mitetix.compbio.genedb.GeneDBEntry;
import edu.mitetix.compbio.interaction.sources.filter.InteractionSourceFilter;
import edu.mitetix.compbio.med.graph.Edge;
import edu.mitetix.compbio.med.graph.Node;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.ProgressManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * The interaction network: Interactors (genes, proteins) joined by Interactions, each of which
 * carries the InteractionSources that report it. Interactors are also found by identifier, and
 * every source is kept once in the map, keyed by its identifier.
 */
public class InteractionMap extends InteractionGraph {

    /** Entry names of the zipped tab-delimited format. */
    private static final String TAB_INTERACTORS = "interactors.txt";
    private static final String TAB_SOURCES = "sources.txt";
    private static final String TAB_INTERACTIONS = "interactions.txt";
    private static final String TAB_INT2SOURCE = "int2source.txt";

    protected Map<String, Interactor> _id2node = new HashMap<String, Interactor>();
    /**
     * One instance per source identifier, so interactions reported by the same source share it.
     */
    protected Map<String, InteractionSource> _sources = new LinkedHashMap<String, InteractionSource>();
    protected boolean _confidenceAvailable = false;

    public InteractionMap(String name) {
        super(name);
    }

    /*------------------------------------------------------------------
     * Building
     *------------------------------------------------------------------*/

    /**
     * Registers the interactor under its identifier. An index already taken by another
     * interactor is replaced by the next free position at the end.
     */
    public void addInteractor(Interactor n) {
        int ind = n.getIndex();
        if (ind < _nodeByIndex.size()) {
            if (_nodeByIndex.get(ind) == null) {
                addNode(n);
                _nodeByIndex.set(ind, n);
                _id2node.put(n.getIdentifier(), n);
                return;
            }
            n.setIndex(_nodeByIndex.size());
        }
        super.addInteractor(n);
        _id2node.put(n.getIdentifier(), n);
    }

    /**
     * Links the interaction to both endpoints and registers its sources. It keeps its index when
     * that position is free, and otherwise gets the next position at the end (interactions made
     * elsewhere carry a global counter, which would leave long runs of empty positions).
     */
    public void addInteraction(Interaction e) {
        e.getFirstGraphComponent().addOutgoingEdge(e);
        e.getSecondGraphComponent().addIncomingEdge(e);
        for (InteractionSource source : e.getSources())
            registerSource(source);
        int ind = e.getIndex();
        if (ind < _edgeByIndex.size() && _edgeByIndex.get(ind) == null) {
            edges.put(e, e);
            _edgeByIndex.set(ind, e);
            return;
        }
        e.setIndex(_edgeByIndex.size());
        super.addInteraction(e);
    }

    /**
     * Returns the map's instance of an equal source, adding the given one when it is new.
     */
    protected InteractionSource registerSource(InteractionSource source) {
        InteractionSource known = _sources.get(source.getIdentifier());
        if (known != null)
            return known;
        _sources.put(source.getIdentifier(), source);
        return source;
    }

    public Interactor getInteractor(String id) {
        return _id2node.get(id);
    }

    public boolean containsInteractor(String id) {
        return _id2node.containsKey(id);
    }

    /**
     * A new interactor gets the next free index and the identifier as its name.
     */
    public Interactor getOrAddInteractor(String id) {
        Interactor n = _id2node.get(id);
        if (n != null)
            return n;
        n = new Interactor(id);
        n.setIndex(_nodeByIndex.size());
        addInteractor(n);
        return n;
    }

    public Set<Interactor> getOrAddInteractors(Collection<String> ids) {
        Set<Interactor> out = new HashSet<Interactor>();
        for (String id : ids)
            out.add(getOrAddInteractor(id));
        return out;
    }

    /**
     * Identifiers missing from the map are skipped.
     */
    public Set<Interactor> getInteractors(Collection<String> ids) {
        Set<Interactor> out = new HashSet<Interactor>();
        for (String id : ids) {
            Interactor n = _id2node.get(id);
            if (n != null)
                out.add(n);
        }
        return out;
    }

    public Set<Interactor> getNodes(Collection<String> ids) {
        return getInteractors(ids);
    }

    /**
     * Adds the source to the interaction between the two interactors, creating the interactors
     * and the interaction when missing. An undirected source joins an interaction in either
     * direction; a directed one joins only an interaction from id1 to id2.
     *
     * @return the interaction that now holds the source
     */
    public Interaction addInteractionSource(String id1, String id2, InteractionSource source,
            boolean directed, String sourceRef) {
        Interactor n1 = getOrAddInteractor(id1);
        Interactor n2 = getOrAddInteractor(id2);
        Interaction e = null;
        if (directed) {
            for (Iterator i = n1.getOutgoingEdges().iterator(); i.hasNext();) {
                Interaction cand = (Interaction)i.next();
                if (cand.getTarget() == n2) {
                    e = cand;
                    break;
                }
            }
        } else {
            e = getInteraction(n1, n2);
        }
        if (e == null) {
            e = new Interaction(id1 + "-" + id2, n1, n2, directed);
            addInteraction(e);
        }
        e.addSource(registerSource(source), sourceRef);
        return e;
    }

    /*------------------------------------------------------------------
     * Access
     *------------------------------------------------------------------*/

    @SuppressWarnings("unchecked")
    public Set<Interactor> getNodes() {
        return super.getNodes();
    }

    @SuppressWarnings("unchecked")
    public Set<Interaction> getEdges() {
        return super.getEdges();
    }

    public Interactor[] getNodeArray() {
        return (Interactor[])nodes.keySet().toArray(new Interactor[nodes.size()]);
    }

    @SuppressWarnings("unchecked")
    public Set<Interactor> getAdjacentNodes(Node n) {
        return super.getAdjacentNodes(n);
    }

    public Set<String> getAdjacentIdentifiers(Interactor n) {
        return getIdentifiers(getAdjacentNodes(n));
    }

    public Set<String> getIdentifiers() {
        return new HashSet<String>(_id2node.keySet());
    }

    public static Set<String> getIdentifiers(Collection<? extends Node> nodes) {
        Set<String> out = new HashSet<String>();
        for (Node n : nodes)
            out.add(n.getName());
        return out;
    }

    /**
     * The interactors of this map with the identifiers of the given nodes, which may come from
     * another map. Identifiers missing here are skipped.
     */
    public Set<Interactor> translateNodes(Collection<? extends Node> nodes) {
        return getInteractors(getIdentifiers(nodes));
    }

    public Collection<InteractionSource> getAllInteractionSources() {
        return new ArrayList<InteractionSource>(_sources.values());
    }

    public Set<Interaction> getInteractionsBySource(InteractionSource source) {
        Set<Interaction> out = new HashSet<Interaction>();
        for (Iterator<Interaction> i = edgesIterator(); i.hasNext();) {
            Interaction e = i.next();
            if (e.hasSource(source))
                out.add(e);
        }
        return out;
    }

    /**
     * The interactions of n whose other end is not among the shown nodes.
     */
    public AbstractList<Interaction> getUndisplayedInteractions(Interactor n, Set<Interactor> shown) {
        AbstractList<Interaction> out = new ArrayList<Interaction>();
        for (Iterator i = n.getConnectingEdges().iterator(); i.hasNext();) {
            Interaction e = (Interaction)i.next();
            if (!shown.contains(e.getOtherGraphComponent(n)))
                out.add(e);
        }
        return out;
    }

    public int sizeUndisplayedInteractions(Interactor n, Set<Interactor> shown) {
        return getUndisplayedInteractions(n, shown).size();
    }

    /**
     * The number of interactions with a source of this type.
     */
    public int sizeInteractions(InteractionType type) {
        int count = 0;
        for (Iterator<Interaction> i = edgesIterator(); i.hasNext();)
            if (i.next().hasType(type))
                count++;
        return count;
    }

    public boolean isConfidenceAvailable() {
        return _confidenceAvailable;
    }

    public void setConfidenceAvailable(boolean available) {
        _confidenceAvailable = available;
    }

    /**
     * Counts shared interactors and interactions (by identifier pair, in either direction) with
     * the other map, under readable titles.
     */
    public Map<String, Number> computeOverlap(InteractionMap other) {
        Map<String, Number> out = new LinkedHashMap<String, Number>();
        Set<String> common = getIdentifiers();
        common.retainAll(other.getIdentifiers());
        int commonEdges = 0;
        for (Interaction e : getEdges()) {
            Interactor n1 = other.getInteractor(e.getSource().getIdentifier());
            Interactor n2 = other.getInteractor(e.getTarget().getIdentifier());
            if (n1 != null && n2 != null && other.edgeExists(n1, n2))
                commonEdges++;
        }
        out.put("Interactors in this map", Integer.valueOf(sizeInteractors()));
        out.put("Interactors in other map", Integer.valueOf(other.sizeInteractors()));
        out.put("Common interactors", Integer.valueOf(common.size()));
        out.put("Interactions in this map", Integer.valueOf(sizeInteractions()));
        out.put("Interactions in other map", Integer.valueOf(other.sizeInteractions()));
        out.put("Common interactions", Integer.valueOf(commonEdges));
        return out;
    }

    /*------------------------------------------------------------------
     * Changing
     *------------------------------------------------------------------*/

    /**
     * Unlinks the interaction from its endpoints and drops it from the map.
     */
    public void removeInteraction(Interaction e) {
        if (edges.remove(e) == null)
            return;
        e.getFirstGraphComponent().removeOutgoingEdge(e);
        e.getSecondGraphComponent().removeIncomingEdge(e);
        int ind = e.getIndex();
        if (ind < _edgeByIndex.size() && _edgeByIndex.get(ind) == e)
            _edgeByIndex.set(ind, null);
    }

    public void removeInteractions(Collection<Interaction> toRemove) {
        for (Interaction e : new ArrayList<Interaction>(toRemove))
            removeInteraction(e);
    }

    /**
     * Removes the sources the filter accepts from every interaction; interactions left without
     * sources are removed too.
     */
    public void removeInteractions(InteractionSourceFilter filter) {
        List<Interaction> empty = new ArrayList<Interaction>();
        for (Interaction e : getEdges()) {
            List<InteractionSource> matched = new ArrayList<InteractionSource>();
            for (InteractionSource source : e.getSources())
                if (filter.checkFilter(source))
                    matched.add(source);
            if (matched.isEmpty())
                continue;
            e.removeSources(matched);
            if (e.sizeSources() == 0)
                empty.add(e);
        }
        removeInteractions(empty);
        for (Iterator<InteractionSource> i = _sources.values().iterator(); i.hasNext();)
            if (filter.checkFilter(i.next()))
                i.remove();
    }

    /**
     * Removes the sources of this type; interactions left without sources are removed.
     */
    public void removeInteractionsByType(final InteractionType type) {
        removeInteractions(new InteractionSourceFilter() {
            public boolean checkFilter(InteractionSource source) {
                return type.equals(source.getType());
            }
        });
    }

    /**
     * Removes the sources with this source name; interactions left without sources are removed.
     */
    public void removeInteractionsBySource(final String sourceName) {
        removeInteractions(new InteractionSourceFilter() {
            public boolean checkFilter(InteractionSource source) {
                return sourceName.equals(source.getSource());
            }
        });
    }

    /**
     * Removes the sources that report more than maxInteractions interactions, the typical mark
     * of a high-throughput screen. With byPMID the sources of one publication (PMID) are counted
     * together, otherwise each source on its own.
     */
    public void removeAbundantSources(int maxInteractions, final boolean byPMID) {
        final Map<String, Integer> counts = new HashMap<String, Integer>();
        for (Iterator<Interaction> i = edgesIterator(); i.hasNext();) {
            for (InteractionSource source : i.next().getSources()) {
                String key = sourceKey(source, byPMID);
                Integer c = counts.get(key);
                counts.put(key, Integer.valueOf(c == null ? 1 : c.intValue() + 1));
            }
        }
        final Set<String> abundant = new HashSet<String>();
        for (Map.Entry<String, Integer> entry : counts.entrySet())
            if (entry.getValue().intValue() > maxInteractions)
                abundant.add(entry.getKey());
        System.out.println("Removing " + abundant.size() + " sources with more than " + maxInteractions + " interactions");
        removeInteractions(new InteractionSourceFilter() {
            public boolean checkFilter(InteractionSource source) {
                return abundant.contains(sourceKey(source, byPMID));
            }
        });
    }

    private static String sourceKey(InteractionSource source, boolean byPMID) {
        if (byPMID && source.getPMID() != null && !source.getPMID().equals("-") && !source.getPMID().equals(""))
            return "PMID:" + source.getPMID();
        return source.getIdentifier();
    }

    /**
     * Removes the interactor with all its interactions.
     */
    public void removeInteractor(Interactor n) {
        if (!nodes.containsKey(n))
            return;
        for (Object e : new ArrayList<Object>(n.getConnectingEdges()))
            removeInteraction((Interaction)e);
        nodes.remove(n);
        if (_id2node.get(n.getIdentifier()) == n)
            _id2node.remove(n.getIdentifier());
        int ind = n.getIndex();
        if (ind < _nodeByIndex.size() && _nodeByIndex.get(ind) == n)
            _nodeByIndex.set(ind, null);
    }

    public void removeInteractors(Collection<? extends Node> toRemove) {
        for (Node n : new ArrayList<Node>(toRemove))
            removeInteractor((Interactor)n);
    }

    public void removeInteractorsByIds(Collection<String> ids) {
        removeInteractors(getInteractors(ids));
    }

    /**
     * Keeps only the given interactors (and the interactions between them).
     */
    public void retainInteractors(Collection<? extends Node> toKeep) {
        Set<Node> keep = new HashSet<Node>(toKeep);
        List<Interactor> toRemove = new ArrayList<Interactor>();
        for (Interactor n : getNodes())
            if (!keep.contains(n))
                toRemove.add(n);
        removeInteractors(toRemove);
    }

    /**
     * Keeps only the interactors with these identifiers; with addMissing the identifiers not in
     * the map are added as interactors without interactions.
     */
    public void retainInteractorsByIds(Collection<String> ids, boolean addMissing) {
        Set<String> keep = new HashSet<String>(ids);
        List<Interactor> toRemove = new ArrayList<Interactor>();
        for (Interactor n : getNodes())
            if (!keep.contains(n.getIdentifier()))
                toRemove.add(n);
        removeInteractors(toRemove);
        if (addMissing)
            getOrAddInteractors(keep);
    }

    /**
     * Removes the interactors that have no interactions.
     */
    public void removeSingletons() {
        List<Interactor> toRemove = new ArrayList<Interactor>();
        for (Interactor n : getNodes())
            if (n.getConnectingEdges().isEmpty())
                toRemove.add(n);
        removeInteractors(toRemove);
    }

    /**
     * Removes the interactors with fewer than minDegree interactions, once (degrees are taken
     * before any removal).
     */
    public void removeBelowDegree(int minDegree) {
        List<Interactor> toRemove = new ArrayList<Interactor>();
        for (Interactor n : getNodes())
            if (n.getConnectingEdges().size() < minDegree)
                toRemove.add(n);
        removeInteractors(toRemove);
    }

    public void renameInteractor(Interactor n, String newId) {
        if (_id2node.get(n.getIdentifier()) == n)
            _id2node.remove(n.getIdentifier());
        n.setIdentifier(newId);
        _id2node.put(newId, n);
    }

    /**
     * Gives the interactors the indices 0..n-1, in identifier order.
     */
    public void reindexInteractors() {
        List<Interactor> list = new ArrayList<Interactor>(getNodes());
        java.util.Collections.sort(list, new java.util.Comparator<Interactor>() {
            public int compare(Interactor a, Interactor b) {
                return a.getIdentifier().compareTo(b.getIdentifier());
            }
        });
        _nodeByIndex.clear();
        for (int k = 0; k < list.size(); k++) {
            list.get(k).setIndex(k);
            _nodeByIndex.add(list.get(k));
        }
    }

    /**
     * Gives the interactions the indices 0..m-1.
     */
    public void reindexInteractions() {
        List<Interaction> list = new ArrayList<Interaction>(getEdges());
        _edgeByIndex.clear();
        for (int k = 0; k < list.size(); k++) {
            list.get(k).setIndex(k);
            _edgeByIndex.add(list.get(k));
        }
    }

    /**
     * Adds the interactors and interactions of the other map to this one, by identifier: an
     * interaction between two interactors gets the other map's sources added to it. The other map
     * is not changed.
     *
     * @param report print how many interactors and interactions were added
     */
    public void join(InteractionMap other, boolean report) {
        int nodesBefore = sizeInteractors();
        int edgesBefore = sizeInteractions();
        for (Interactor n : other.getNodes()) {
            Interactor mine = getInteractor(n.getIdentifier());
            if (mine == null) {
                mine = getOrAddInteractor(n.getIdentifier());
                mine.setSymbol(n.getSymbol());
                mine.setDescription(n.getDescription());
            }
        }
        for (Interaction e : other.getEdges()) {
            String id1 = e.getSource().getIdentifier();
            String id2 = e.getTarget().getIdentifier();
            Interaction mine = null;
            if (e.sizeSources() == 0) {
                Interactor n1 = getInteractor(id1);
                Interactor n2 = getInteractor(id2);
                mine = getInteraction(n1, n2);
                if (mine == null) {
                    mine = new Interaction(e.getName(), n1, n2, e.isDirected());
                    addInteraction(mine);
                }
            }
            for (int k = 0; k < e.sizeSources(); k++)
                mine = addInteractionSource(id1, id2, e.getSource(k), e.isDirected(), e.getSourceRef(k));
            if (!Float.isNaN(e.getConfidence()))
                mine.setConfidence(e.getConfidence());
        }
        if (other.isConfidenceAvailable())
            _confidenceAvailable = true;
        if (report)
            System.out.println("Joined " + other.getName() + ": " + (sizeInteractors() - nodesBefore)
                    + " interactors and " + (sizeInteractions() - edgesBefore) + " interactions added");
    }

    /**
     * A copy with new interactor and interaction objects (the interactors keep their indices);
     * the sources are shared.
     */
    public InteractionMap getCopy() {
        InteractionMap out = new InteractionMap(getName());
        for (Interactor n : getNodes())
            out.addInteractor(n.getCopy());
        for (Interaction e : getEdges()) {
            Interaction copy = new Interaction(e.getName(), out.getInteractor(e.getSource().getIdentifier()),
                    out.getInteractor(e.getTarget().getIdentifier()), e.isDirected());
            copy.setConfidence(e.getConfidence());
            for (int k = 0; k < e.sizeSources(); k++)
                copy.addSource(e.getSource(k), e.getSourceRef(k));
            out.addInteraction(copy);
        }
        out._confidenceAvailable = _confidenceAvailable;
        return out;
    }

    /**
     * Sets each interactor's symbol (and description) from its gene DB entry; an identifier with
     * no entry, or an entry without a usable name, keeps the identifier as its symbol.
     */
    public void obtainSymbols(GeneDB domain) {
        for (Interactor n : getNodes()) {
            GeneDBEntry entry = domain.getEntry(n.getIdentifier());
            if (entry != null && entry.getName() != null && !entry.getName().trim().equals("")
                    && !entry.getName().equals("-")) {
                n.setSymbol(entry.getName());
                if (entry.getDescription() != null)
                    n.setDescription(entry.getDescription());
            } else {
                n.setSymbol(n.getIdentifier());
            }
        }
    }

    /**
     * Sets each interactor's symbol from the identifier-to-symbol mapping; identifiers not in it
     * keep their symbol.
     */
    public void obtainSymbols(Map<String, String> mapping) {
        for (Interactor n : getNodes()) {
            String symbol = mapping.get(n.getIdentifier());
            if (symbol != null)
                n.setSymbol(symbol);
        }
    }

    /*------------------------------------------------------------------
     * Binary format: name; interactor count, interactors; source count, sources;
     * interaction count, interactions; confidence flag.
     *------------------------------------------------------------------*/

    /**
     * Sources are renumbered 0..s-1 on writing, so that the interactions can refer to them.
     *
     * @param progMan may be null
     */
    public void writeBinary(DataOutputStream dos, ProgressManager progMan) throws IOException {
        List<Interactor> nodeList = new ArrayList<Interactor>(getNodes());
        java.util.Collections.sort(nodeList, new java.util.Comparator<Interactor>() {
            public int compare(Interactor a, Interactor b) {
                return a.getIndex() - b.getIndex();
            }
        });
        List<InteractionSource> sourceList = indexSources();
        float total = nodeList.size() + sourceList.size() + sizeInteractions() + 1;

        dos.writeUTF(getName() == null ? "" : getName());
        dos.writeInt(nodeList.size());
        for (Interactor n : nodeList)
            n.writeBinary(dos);
        if (progMan != null)
            progMan.incProgress(nodeList.size() / total);
        dos.writeInt(sourceList.size());
        for (InteractionSource source : sourceList)
            source.writeBinary(dos);
        if (progMan != null)
            progMan.incProgress(sourceList.size() / total);
        dos.writeInt(sizeInteractions());
        for (Iterator<Interaction> i = edgesIterator(); i.hasNext();)
            i.next().writeBinary(dos);
        dos.writeBoolean(_confidenceAvailable);
        dos.flush();
        if (progMan != null)
            progMan.incProgress(sizeInteractions() / total);
    }

    /**
     * Numbers the map's sources 0..s-1 and gives every source instance of the interactions the
     * number of its identifier, also copies that were never registered.
     */
    protected List<InteractionSource> indexSources() {
        for (Interaction e : getEdges())
            for (InteractionSource source : e.getSources())
                registerSource(source);
        List<InteractionSource> sourceList = new ArrayList<InteractionSource>(_sources.values());
        Map<String, Integer> sourceIndex = new HashMap<String, Integer>();
        for (int k = 0; k < sourceList.size(); k++) {
            sourceIndex.put(sourceList.get(k).getIdentifier(), Integer.valueOf(k));
            sourceList.get(k).setIndex(k);
        }
        for (Interaction e : getEdges())
            for (InteractionSource source : e.getSources())
                source.setIndex(sourceIndex.get(source.getIdentifier()).intValue());
        return sourceList;
    }

    public void writeBinary(String filename) throws IOException {
        DataOutputStream dos = OutputUtilities.openBinaryOutput(filename);
        try {
            writeBinary(dos, null);
        } finally {
            dos.close();
        }
    }

    /**
     * Reads what writeBinary writes.
     *
     * @param progMan may be null
     */
    public static InteractionMap readBinary(DataInputStream dis, ProgressManager progMan) throws IOException {
        InteractionMap im = new InteractionMap(dis.readUTF());
        int nodeCount = dis.readInt();
        for (int k = 0; k < nodeCount; k++)
            im.addInteractor(Interactor.readBinary(dis));
        if (progMan != null)
            progMan.setProgress(0.3f);
        int sourceCount = dis.readInt();
        InteractionSource[] sources = new InteractionSource[sourceCount];
        for (int k = 0; k < sourceCount; k++) {
            InteractionSource source = InteractionSource.readBinary(dis);
            sources[source.getIndex()] = im.registerSource(source);
        }
        if (progMan != null)
            progMan.setProgress(0.4f);
        int edgeCount = dis.readInt();
        for (int k = 0; k < edgeCount; k++) {
            Interaction e = Interaction.readBinary(im, sources, dis);
            im.addInteraction(e);
        }
        im._confidenceAvailable = dis.readBoolean();
        if (progMan != null)
            progMan.setProgress(1f);
        return im;
    }

    public static InteractionMap readBinary(String filename) throws IOException {
        DataInputStream dis = OutputUtilities.openBinaryInput(filename);
        try {
            return readBinary(dis, null);
        } finally {
            dis.close();
        }
    }

    /*------------------------------------------------------------------
     * Zipped tab-delimited format: four entries, the interactors, the sources, the interactions
     * and the interaction-to-source rows, each in the row format of its class.
     *------------------------------------------------------------------*/

    public void writeTabDelimited(String filename, ProgressManager progMan) throws IOException {
        List<InteractionSource> sourceList = indexSources();
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(filename));
        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(zos, "UTF-8"));
        try {

        zos.putNextEntry(new ZipEntry(TAB_INTERACTORS));
        for (Interactor n : getNodes())
            n.writeTabDelimited(bw);
        bw.flush();
        zos.closeEntry();

        zos.putNextEntry(new ZipEntry(TAB_SOURCES));
        for (InteractionSource source : sourceList)
            source.writeTabDelimited(bw);
        bw.flush();
        zos.closeEntry();
        if (progMan != null)
            progMan.setProgress(0.3f);

        zos.putNextEntry(new ZipEntry(TAB_INTERACTIONS));
        for (Interaction e : getEdges())
            e.writeTabDelimited(bw);
        bw.flush();
        zos.closeEntry();

        zos.putNextEntry(new ZipEntry(TAB_INT2SOURCE));
        for (Interaction e : getEdges())
            e.writeTabDelimitedInt2Source(bw);
        bw.flush();
        zos.closeEntry();
        } finally {
            bw.close();
        }
        if (progMan != null)
            progMan.setProgress(1f);
    }

    public static InteractionMap readTabDelimited(String filename, ProgressManager progMan) throws IOException {
        InteractionMap im = new InteractionMap(filename);
        ZipFile zip = new ZipFile(filename);
        try {
            Map<String, Interactor> ind2node = new HashMap<String, Interactor>();
            BufferedReader br = openEntry(zip, TAB_INTERACTORS);
            for (Interactor n = Interactor.readTabDelimited(br); n != null; n = Interactor.readTabDelimited(br)) {
                ind2node.put(String.valueOf(n.getIndex()), n);
                im.addInteractor(n);
            }
            br.close();

            Map<String, InteractionSource> ind2source = new HashMap<String, InteractionSource>();
            br = openEntry(zip, TAB_SOURCES);
            for (InteractionSource s = InteractionSource.readTabDelimited(br); s != null; s = InteractionSource.readTabDelimited(br))
                ind2source.put(String.valueOf(s.getIndex()), im.registerSource(s));
            br.close();
            if (progMan != null)
                progMan.setProgress(0.3f);

            Map<String, Interaction> ind2edge = new HashMap<String, Interaction>();
            br = openEntry(zip, TAB_INTERACTIONS);
            String line;
            while ((line = br.readLine()) != null) {
                if (line.trim().length() == 0)
                    continue;
                Interaction e = Interaction.readTabDelimited(new BufferedReader(new java.io.StringReader(line)), ind2node);
                if (e == null)
                    continue;
                String key = line.substring(0, line.indexOf('\t'));
                im.addInteraction(e);
                ind2edge.put(key, e);
            }
            br.close();

            br = openEntry(zip, TAB_INT2SOURCE);
            while ((line = br.readLine()) != null) {
                String[] toks = line.split("\t");
                if (toks.length < 2)
                    continue;
                Interaction e = ind2edge.get(toks[0]);
                InteractionSource s = ind2source.get(toks[1]);
                if (e != null && s != null)
                    e.addSource(s, toks.length > 2 ? toks[2] : "-");
            }
            br.close();
        } finally {
            zip.close();
        }
        if (progMan != null)
            progMan.setProgress(1f);
        return im;
    }

    /**
     * As readTabDelimited(filename, progMan), then takes the symbols from the gene DB.
     */
    public static InteractionMap readTabDelimited(String filename, ProgressManager progMan, GeneDB domain) throws IOException {
        InteractionMap im = readTabDelimited(filename, progMan);
        if (domain != null)
            im.obtainSymbols(domain);
        return im;
    }

    private static BufferedReader openEntry(ZipFile zip, String name) throws IOException {
        ZipEntry entry = zip.getEntry(name);
        if (entry == null)
            throw new IOException("Missing entry " + name + " in " + zip.getName());
        return new BufferedReader(new InputStreamReader(zip.getInputStream(entry), "UTF-8"));
    }

    public String toString() {
        return getName();
    }
}
