/*
 * Holds a subset of interactors from an InteractionMap together with the data and analysis results
 * attached to it: expression matrices with their loading settings, functional, promoter and
 * per-database annotation enrichments, and the currently selected term, TF, domain, interactor or
 * interaction. Node changes and selection changes go through a SubsetEventHandler so registered
 * listeners are told about them. Display state (node positions and property highlight colours) is
 * copied to and from an attached InteractionPerspectiveView. The module can be written as
 * Cytoscape-style text, HTML, tab-delimited node tables, GML or a binary sub-network. It can also
 * be saved to and restored from a sectioned tab-delimited format whose section order
 * writeTabDelimited and parseTabDelimited must keep identical.
 */
package edu.mitetix.compbio.interaction;

import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.ds.MatrixData;
import edu.mitetix.compbio.expression.MatrixDataFilter;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.genedb.DomainData;
import edu.mitetix.compbio.genedb.GeneDB;
import edu.mitetix.compbio.genedb.GeneDBEntry;
import edu.mitetix.compbio.genedb.ProtDomainDB;
import edu.mitetix.compbio.interaction.parsers.SIFParser;
import edu.mitetix.compbio.interaction.util.MatrixDataLoadingSettings;
import edu.mitetix.compbio.interaction.view.InteractionPerspectiveView;
import edu.mitetix.compbio.interaction.view.richgraph.ExtendedInteractorColorHandler;
import edu.mitetix.compbio.med.graph.Edge;
import edu.mitetix.compbio.med.graph.Node;
import edu.mitetix.compbio.pathway.AnnotationDBManager;
import edu.mitetix.compbio.pathway.EnrichmentResult;
import edu.mitetix.compbio.species.NodeWebInfo;
import edu.mitetix.compbio.util.OutputUtilities;

import java.awt.Color;
import java.awt.Point;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class Module extends AnnotatedInteractorSet {
    /**
     * Selects which of the three enrichment sources isEnriched, getEnrichmentData and
     * getActivelyEnrichedNodes consult; toString gives the label for each constant.
     */
    public static enum EnrichmentType{ TANGO, PRIMA, ANNOTATION;
        public String toString() {
            if(this==TANGO)
                return "TANGO enrichment";
            if(this==PRIMA)
                return "PRIMA enrichment";
            if(this==ANNOTATION)
                return "Annotation enrichment";
            throw new IllegalStateException("Shouldn't be here");
        }
    };
	private InteractionMap _im = null;
	/**
	 * Kept index-aligned with _settings: the settings at position k belong to the matrix at
	 * position k, and every setData and addData overload replaces or extends both together.
	 */
	private MatrixData[] _data = new MatrixData[0];
	private MatrixData[] _originalData = new MatrixData[0];
	private MatrixDataLoadingSettings[] _settings = new MatrixDataLoadingSettings[0];
	
	private FunctionalData _enrich = null;
	private PromoterData _promo = null;
	/**
	 * When built by setAnnotationDBs, entry k holds the result for database k of _dbs, so the
	 * manager's active ID can be used directly as an index into this array.
	 */
	private EnrichmentResult[] _enrichmentResults = null;
	
	/**
	 * Highlight colour per property name; filled from the view by getGraphics or from a saved
	 * file, and pushed back to a view by putGraphics.
	 */
	private Map<String, Color> _colors = new HashMap<String, Color>();
	private AbstractList<String> _conds = new ArrayList<String>();
	
	private String _activeEnrichment = null;
	private String _activeTF = null;
	private String _activePathway = null;
	private DomainData _activeDomain = null;
	private Interactor _activeInteractor = null;
	private Interaction _activeInteraction = null;
	private Set<InteractionSource> _activeInteractionSources = null;
	private SubsetEventHandler _seHandler = new SubsetEventHandler();
	private InteractionPerspectiveView _graph = null;
	/**
	 * Sources never passed to setInteractionSourcesVisible have no entry and count as visible. The
	 * TreeMap requires InteractionSource keys to be comparable.
	 */
	private Map<InteractionSource, Boolean> _isourceVis = new TreeMap<InteractionSource, Boolean>();

	
	private ProtDomainDB _protDomain = null;
	private AnnotationDBManager _dbs;
	
	/**
	 * Probe identifier sets keyed by data name, for data whose rows are not indexed by the
	 * interactors' own identifiers.
	 */
	private Map<String, Set<String>> _probeIds = new HashMap<String, Set<String>>();
	

    public Module(String title, InteractionMap im, Set<Interactor> nodes, String dataName, Set<String> probeIds) {
        this(title, im,nodes);
        setProbeIds(dataName, probeIds);
    }

	public Module(String title, InteractionMap im, Set<Interactor> nodes) {
		super(im, title, nodes);
		_im = im;
	}
	
	public Module(InteractorSet sis, InteractionMap im) {
		super(im, sis.getTitle(), sis.getNodes());
		_im = im;
	}
	
	public Module(InteractionMap im) {
		super(im);
		_im = im;
	}
	
	public Module(String title, InteractionMap im) {
		super(im, title);
		_im = im;
	}
    
    public void setProbeIds(String dataName, Set<String> ids) {
        _probeIds.put(dataName, ids);
    }
    
    public Map<String,Set<String>> getProbeIdsMap() {
            return  _probeIds;
        }
    public Set<String> getProbeIds(String dataName) {
            return  _probeIds.get(dataName);
    }
    
    /**
     * Falls back to the module's node identifiers when no probe set was registered under dataName,
     * so callers always get identifiers to filter data with.
     */
    public Set<String> getProbeIdsOrRegularIds(String dataName) {
        if (_probeIds.containsKey(dataName) ) {
            return  _probeIds.get(dataName);
        } else{
            return getNodeIdentifiers();
        }
    }

	
	public void setGraph(InteractionPerspectiveView ipv) {
		_graph = ipv;
	}
	
	public InteractionPerspectiveView getGraph() {
		return _graph;
	}
	
	public void addCondition(String cond) {
		_conds.add(cond);
	}
	
	public void setData(MatrixData data, MatrixDataLoadingSettings settings) {
		_data = new MatrixData[] { data };
		_settings = new MatrixDataLoadingSettings[] { settings };
	}
	
	public void setOriginalData(MatrixData data) {
		_originalData = new MatrixData[] { data };
	}
	
	/**
	 * Takes the caller's arrays as they are; the caller is expected to pass two arrays of the same
	 * length.
	 */
	public void setData(MatrixData[] data, MatrixDataLoadingSettings[] settings) {
		_data = data;
		_settings = settings;
	}
	
	/**
	 * Resolves to the single-item overload with a null matrix, so a null data slot is stored next
	 * to these settings; a second call adds nothing because the list already contains null.
	 */
	public void addData(MatrixDataLoadingSettings path) {
		addData(null, path);
	}
	
	public void setAnnotationDBs(AnnotationDBManager dbs, Collection<String> bgSet) {
		setAnnotationDBs(dbs, bgSet, null);
	}
	
	/**
	 * The old results are detached before _dbs is reassigned, because detaching goes through the
	 * manager held in _dbs; swapping the order would remove the listeners from the new manager and
	 * leave them registered on the old one.
	 */
	public void setEnrichmentResults(EnrichmentResult[] results, AnnotationDBManager dbs) {
		detachEnrichmentResults();
		_dbs = dbs;
		_enrichmentResults = results;
		for (int k = 0; k < _enrichmentResults.length; k++) {
			if (_enrichmentResults[k] instanceof AnnotationData) {
				_dbs.addAnnotationListener((AnnotationData) _enrichmentResults[k]);
			}
		}
	}
	
	/**
	 * Detaches the current AnnotationData results from the manager they were registered with,
	 * over the whole array.
	 */
	private void detachEnrichmentResults() {
		if (_enrichmentResults != null && _dbs != null) {
			for (int k = 0; k < _enrichmentResults.length; k++) {
				if (_enrichmentResults[k] instanceof AnnotationData) {
					_dbs.removeAnnotationListener((AnnotationData) _enrichmentResults[k]);
				}
			}
		}
	}
	
	/**
	 * Quietly does nothing when the manager or background set is null, which leaves any earlier
	 * results in place. Otherwise it builds one AnnotationData per database, each using the
	 * manager's p-value threshold, correction and under-representation settings, and registers it
	 * as a listener.
	 */
	public void setAnnotationDBs(AnnotationDBManager dbs, Collection<String> bgSet, String[] props) {
		if (dbs == null || bgSet == null) {
			return;
		}
		detachEnrichmentResults();
		_dbs = dbs;
		_enrichmentResults = new AnnotationData[dbs.size()];
		for (int k = 0; k < dbs.size(); k++) {
			_enrichmentResults[k] = new AnnotationData(this, _dbs.getDB(k), bgSet, _dbs.getPValueThreshold(), 
					_dbs.getMultipleTestingCorrection(), _dbs.getComputeUnderRepresentation(), props, 
					_dbs.ignorePvals(k));
			_dbs.addAnnotationListener((AnnotationData) _enrichmentResults[k]);
		}
	}
	
	/**
	 * Extends both parallel arrays while skipping matrices already present (by equals). A skipped
	 * matrix's settings are dropped with it. Example: with _data = [A], adding [A, B] leaves [A,
	 * B] with the original settings for A and the new settings for B. A duplicate inside the
	 * incoming array is also skipped, because the list grows as the loop runs.
	 */
	public void addData(MatrixData[] data, MatrixDataLoadingSettings[] settings) {
		ArrayList<MatrixData> datas = new ArrayList<MatrixData>(Arrays.asList(_data));
		ArrayList<MatrixDataLoadingSettings> settingList = new ArrayList<MatrixDataLoadingSettings>(Arrays.asList(_settings));
		for (int k = 0; k < data.length; k++) {
			// We may get X new MatrixData and settings
			// Only add them if they don't exist yet
			if (!datas.contains(data[k])) {
				datas.add(data[k]);
				settingList.add(settings[k]);
			}
		}
		_data = new MatrixData[datas.size()];
		datas.toArray(_data);
		_settings = new MatrixDataLoadingSettings[datas.size()];
		settingList.toArray(_settings);
	}

	public void addData(MatrixData data, MatrixDataLoadingSettings settings) {
		addData(new MatrixData[] { data }, new MatrixDataLoadingSettings[] { settings });
	}
	
	public MatrixData[] getData() {
		return _data;
	}
	
	public MatrixData[] getOriginalData() {
		return _originalData;
	}
	
	public MatrixData getData(int index) {
		return _data[index];
	}
	
	public MatrixDataLoadingSettings getDataSettings(int index) {
		return _settings[index];
	}
	
	public MatrixDataLoadingSettings[] getDataSettings() {
		return _settings;
	}
	
	public void removeCondition(String cond) {
		_conds.remove(cond);
	}
	
	/**
	 * Each node mutator calls the superclass first and then fires an event. Single-node changes
	 * carry the node in the event; the bulk variants fire one interactorsUpdated event without a
	 * node.
	 */
	public void addNode(Interactor n) {
		super.addNode(n);
		_seHandler.interactorAdded(new SubsetEvent(this, this, n));
	}
	
	public void removeNode(Interactor n) {
		super.removeNode(n);
		_seHandler.interactorRemoved(new SubsetEvent(this, this, n));
	}
	
	public void addNodes(Collection<Interactor> nodes) {
		super.addNodes(nodes);
		_seHandler.interactorsUpdated(new SubsetEvent(this, this));
	}
	
	public void removeNodes(Collection<Interactor> nodes) {
		super.removeNodes(nodes);
		_seHandler.interactorsUpdated(new SubsetEvent(this, this));
	}

	public void addNode(Interactor n, String prop) {
		super.addNode(n, prop);
		_seHandler.interactorAdded(new SubsetEvent(this, this, n));
	}
	
	public AbstractList<String> getConditions() {
		return _conds;
	}
	
	/**
	 * Truncates to at most length characters. Example: a 21-character method name with length 15
	 * keeps its first 15 characters; shorter strings come back unchanged.
	 */
	private String extractSubstring(String str, int length) {
		if (str.length() < length) {
			return str;
		}
		return str.substring(0, length);
	}

	public void writeCytoscapeFormat(String filename) throws IOException {
		writeCytoscapeFormat(filename, null, null, null);
	}
	
	/**
	 * Writes three files: filename holds one "source, type symbol, target" line per edge with both
	 * ends in the module; filename.eda holds one line per edge per interaction source;
	 * filename.noa holds one row per node with T/F columns for each property, for each category of
	 * the active annotation result and for the extra columns. Values for the extra columns are
	 * read from maps[k] by node identifier, so maps and numerical are expected to line up one to
	 * one with addProps.
	 */
	public void writeCytoscapeFormat(String filename, String[] addProps, Map<String, Object>[] maps, boolean[] numerical) throws IOException {
		BufferedWriter bw = OutputUtilities.openOutput(filename);
		BufferedWriter bwEDA = OutputUtilities.openOutput(filename + ".eda");
		for (Interaction e : _im.getEdges()) {
			if (_nodes.contains(e.getSource()) && _nodes.contains(e.getTarget())) {
				String symbol = SIFParser.getTypeSymbol(e);
				bw.write(e.getSource().getSymbol() + "\t" + symbol + "\t" + e.getTarget().getSymbol() + "\n");
				// Add edge attributes
				for(InteractionSource source : e.getSources()) {
					String sourceString = source.getSource() + "|" + extractSubstring(source.getMethod(), 15) + "|" + 
						extractSubstring(source.getReference(), 12) + "|" + 
						extractSubstring(source.getComment(), 12) + "|" + source.getPMID();
					bwEDA.write(e.getSource().getSymbol() + " (" + symbol + ") " + e.getTarget() + "\t" + sourceString + "\n");
				}
			}
		}
		bw.close();
		bwEDA.close();
		bw = OutputUtilities.openOutput(filename + ".noa");
		
		bw.write("ID");
		for (String prop : _props.keySet()) {
			bw.write("\t" + prop);
		}
		
		EnrichmentResult annots = null;
		
		// Without enrichment results for the active DB no category columns are written.
		if (_dbs != null)
			annots = getActiveAnnotData();
		// The category list is read twice, once for the header and once per node, so both loops
		// see the same column order.
		if (annots != null) {
			for (String annot : annots.getCategories()) {
				bw.write("\t" + annot);
			}
			
		}
		if (addProps != null) {
			for (String addProp : addProps) {
				bw.write("\t" + addProp);
			}
		}
		bw.write("\n");
		
		for (Interactor n : _nodes) {
			bw.write(n.getSymbol());
			for (String prop : _props.keySet()) {
				Set<Interactor> nodes = _props.get(prop);
				if (nodes.contains(n)) {
					bw.write("\tT");
				} else {
					bw.write("\tF");
				}
			}
			
			if (annots != null) {
				for (String annot : annots.getCategories()) {
					if (annots.getGeneIds(annot).contains(n.getIdentifier())) {
						bw.write("\tT");
					} else {
						bw.write("\tF");
					}
				}
			}
			
			if (addProps != null) {
				for (int k = 0; k < maps.length; k++) {
					Object o = maps[k].get(n.getIdentifier());
					// A node missing from an extra map gets -1 in a numerical column and an empty
					// cell otherwise, which keeps every row at the header's column count.
					if (o == null) {
						if (numerical[k]) {
							bw.write("\t-1");
						} else {
							bw.write("\t");
						}
					} else {
						bw.write("\t" + o.toString());
					}
				}
			}
			
			bw.write("\n");
		}
		bw.close();
	}
	
	/**
	 * Titles the modules "1", "2", ... following the iteration order of sets.
	 */
	public static AbstractList<Module> generateSubsets(InteractionMap im, AbstractList<Set<Interactor>> sets) {
		int count = 1;
		ArrayList<Module> outList = new ArrayList<Module>();
		for (Set<Interactor> set : sets) {
			outList.add(new Module(String.valueOf(count++), im, set));
		}
		return outList;
	}
	
	/**
	 * Counts only neighbours inside this module, so the degree is the degree within the induced
	 * subgraph, not in the whole map.
	 */
	public int getDegree(Interactor n) {
		int deg = 0;
		for (Interactor nei : _im.getAdjacentNodes(n)) {
			if (_nodes.contains(nei)) {
				deg++;
			}
		}
		return deg;
	}
	
	/**
	 * Degrees are all measured against the module as it stands before any removal; nodes are
	 * collected first and removed in one call. This also keeps _nodes from changing while it is
	 * being iterated. Example: with threshold 2, a node whose single in-module neighbour survives
	 * is still removed. Returns the number of nodes removed.
	 */
	public int removeBelowDegree(int threshold) {
		ArrayList<Interactor> toremove = new ArrayList<Interactor>();
		for (Interactor n : _nodes) {
			if (getDegree(n) < threshold) {
				toremove.add(n);
			}
		}
		removeNodes(toremove);
		return toremove.size();
	}
	
	/**
	 * Returns a new matrix of the same data type holding only the rows whose gene IDs belong to
	 * this module; the input matrix is left as it is.
	 */
	public ExtendedDataMatrix filterProfiles(MatrixData data) {
		ExtendedDataMatrix newData = new ExtendedDataMatrix(data.getDataType());
		MatrixDataFilter mdf = new MatrixDataFilter();
		mdf.setGeneIdFilter(getNodeIdentifiers());
		mdf.filter(data, newData);
		return newData;
	}
	
	public void setFunctionalData(FunctionalData enrich) {
		_enrich = enrich;
		_seHandler.functionsUpdated(new SubsetEvent(this, this));
	}
	
	public void setPromoterData(PromoterData promo) {
		_promo = promo;
		_seHandler.tfsUpdated(new SubsetEvent(this, this));
	}
	
	public FunctionalData getFunctionData() {
		return _enrich;
	}
	
	public PromoterData getPromoterData() {
		return _promo;
	}
	
	public Map<String, Color> getColors() {
		return _colors;
	}
	
	/**
	 * Writes one table row per node. The row background is chosen by the first property that
	 * matches, in the order "Optimized0", "Optimized1", then "Pivots". The ID is linked only when
	 * the species has a main website. The writer is not closed here.
	 */
	public void writeNodesHTML(BufferedWriter bw, GeneDB domain, boolean writeBackFront, String moduleName) throws IOException {		
		bw.write("<HTML><HEAD><link rel=\"stylesheet\" type=\"text/css\" href=\"site.css\">" +
                "<TITLE>" + moduleName + " " + getTitle() + "</TITLE></HEAD><BODY>\n");
		bw.write("<FONT COLOR=BLUE><H2 class=\"ModuleHeader\">"
				+ moduleName + " " + getTitle() + "</H2></FONT>\n");
		bw.write("<TABLE WIDTH=900 BORDER=0.5><TR class=\"TableHeader\"><TD><B>ID</B></TD><TD><B>Symbol</B></TD><TD WIDTH=400><B>Description</B></TD><TD WIDTH=200><B>Aliases"
					+ "</B></TD>");
		if (writeBackFront) {
			bw.write("<TD><B>Front Node</B></TD>");
		}
		bw.write("</TR>\n");
		
		// The link is built by appending the identifier directly to this site string.
		String site = NodeWebInfo.getMainWebsite(domain.getSpecies());
		
		for (Interactor n : _nodes) {
			bw.write("<TR ");
			if (_props.containsKey("Optimized0") && _props.get("Optimized0").contains(n)) {
				bw.write("BGCOLOR=#FFC8FF");
			} else if (_props.containsKey("Optimized1") && _props.get("Optimized1").contains(n)) {
				bw.write("BGCOLOR=#FFFFDC");
			}
			else
			if (_props.containsKey("Pivots") && _props.get("Pivots").contains(n)) {
				bw.write("BGCOLOR=#C8C8C8");
			}
			
			bw.write("><TD>");
			if (site != null) {
				bw.write("<A HREF=" + site + n.getIdentifier() + ">");
			}
			bw.write(n.getIdentifier());
			if (site != null) {
				bw.write("</A>");
			}
			bw.write("</TD><TD>");
			bw.write(n.getSymbol());
			bw.write("</TD><TD WIDTH=400>");
			GeneDBEntry entry = domain.getEntry(n.getIdentifier());
			// Description and aliases are written only when the entry has a description; otherwise
			// two empty cells are written instead, so the row keeps the same number of columns
			// either way.
			if (entry != null && entry.getDescription() != null) {
				bw.write(entry.getDescription());
				bw.write("</TD><TD WIDTH=200>");
				bw.write(OutputUtilities.buildString(entry.getAliases()));
				bw.write("</TD><TD>");
			} else {
				bw.write("</TD><TD>");
				bw.write("</TD><TD>");
			}
			if (writeBackFront) {
				// T or F by membership in the "Nodes with data" property.
				bw.write(hasProperty("Nodes with data",n)?"T":"F");
			}
			bw.write("</TD></TR>\n");
			
		}
		bw.write("</TABLE></BODY></HTML>");
		
	}
	
	/**
	 * Writes one line per node with aliases and description when the gene DB has an entry, empty
	 * fields otherwise, then T or F for "Nodes with data"; the writer is left open for the caller.
	 */
	public void writeNodesTabDelimited(BufferedWriter bw, GeneDB domain) throws IOException {		
		Iterator i = _nodes.iterator();
		bw.write("ID\tSymbol\tAliases\tDescription\tFront Node\n");
		
		while (i.hasNext()) {
			Interactor n = (Interactor) i.next();
			bw.write(n.getIdentifier());
			bw.write('\t');
			bw.write(n.getSymbol());
			bw.write('\t');
			GeneDBEntry entry = domain.getEntry(n.getIdentifier());
			if (entry != null) {
				bw.write(OutputUtilities.buildString(entry.getAliases()));
				bw.write('\t');
				bw.write(entry.getDescription() == null ? "" : entry.getDescription());
				bw.write('\t');
			} else {
				bw.write("\t\t");
			}
			bw.write(hasProperty("Nodes with data",n)?"T":"F");
			bw.write('\n');
			
		}
	}
	
	/**
	 * Writes the sections in the fixed order parseTabDelimited reads them: header, has_mdbi,
	 * conditions, nodes, functional enrichments, promoter enrichments, properties, positions,
	 * attributes.
	 */
	public void writeTabDelimited(BufferedWriter bw) throws IOException {
		// Refreshes positions and colours from the attached view first; any failure is swallowed
		// so the rest of the module is still written with the positions and colours already
		// stored.
		try {
			getGraphics();
		} catch (Throwable t) {}
		bw.write("#SUBSET\t");
		bw.write(_title + "\n");
		bw.write("[has_mdbi]\tfalse\n");
		bw.write("[conditions]\t" + _conds.size() + "\n");
		for (String cond : _conds) {
			bw.write(cond + "\n");
		}
		// The header lists the node count and then one column per custom score key. The rows below
		// iterate the same keySet, so each row's score columns line up with the header; a node
		// without a score gets an empty cell.
		bw.write("[nodes]\t" +  _nodes.size());
		for (String key : _customScores.keySet()) {
			bw.write("\t" + key);
		}
		bw.write("\n");
		for (Interactor n : _nodes) {
			bw.write(n.getIdentifier());
			for (String key : _customScores.keySet()) {
				if (_customScores.get(key).containsKey(n)) {
					bw.write("\t" + _customScores.get(key).get(n));
				} else {
					bw.write("\t");
				}
			}
			bw.write("\n");
		}
		
		if (_enrich != null) {
			_enrich.writeTabDelimited(bw);
		} else {
			// The section name is written exactly as the reader expects, so it must stay in step
			// with FunctionalData's parsing.
			bw.write("[funcitonal_enrichments]\t0\n");
		}
		
		if (_promo != null) {
			_promo.writeTabDelimited(bw);
		} else {
			bw.write("[promoter_enrichments]\t0\n");
		}
		
		bw.write("[properties]\t" + _props.size() + "\n");
		for (String prop : _props.keySet()) {
			Set<Interactor> propNodes = _props.get(prop);
			// A property line gives name and member count, followed by red, green and blue only
			// when a colour is stored; the reader detects colour by the line having more than
			// three fields.
			bw.write("[property]\t" + prop + "\t" + propNodes.size());
			if (_colors.containsKey(prop)) {
				Color color = _colors.get(prop);
				bw.write("\t" + color.getRed() + "\t" + color.getGreen() + "\t" + color.getBlue());
			}
			bw.write("\n");
			for (Interactor n : propNodes) {
				bw.write(n.getIdentifier() + "\n");
			}
		}
		bw.write("[positions]\t" + _positions.size() + "\n");
		for (Interactor inter : _positions.keySet()) {
			Point loc = _positions.get(inter);
			bw.write(inter.getIdentifier() + "\t" + loc.x + "\t" + loc.y);
			bw.write("\n");
		}
		
		bw.write("[attributes]\t" + _attributes.size() + "\n");
		for (String name : _attributes.keySet()) {
			// Null attribute values are written as "-", which reads back as the string "-".
			String value = (_attributes.get(name) == null?"-":_attributes.get(name).toString());
			bw.write(name + "\t" + value + "\n");
		}
	}
	
	/**
	 * Returns false without changing anything when the stream is empty or the first token is not
	 * "#SUBSET"; after that it expects every section in writer order. Conditions are appended to
	 * the existing list, while nodes, properties, positions and attributes replace what was there.
	 * Interactors are resolved through the module's own map.
	 */
	public boolean parseTabDelimited(BufferedReader br, InteractionMap im) throws IOException {
		String header = br.readLine();
		if (header == null) {
			return false;
		}
		
		String[] toks = header.split("\t");
		
		if (!toks[0].equals("#SUBSET")) {
			return false;
		}
		if (toks.length > 1) {
			_title = toks[1];
		} else {
			_title = "";
		}
		
		// Skip the [has_mdbi] line
		br.readLine().split("\t");
		
		String[] conditionsHeader = br.readLine().split("\t");
		for (int k = 0; k < Integer.parseInt(conditionsHeader[1]); k++) {
			_conds.add(br.readLine());
		}
		String[] nodesHeader = br.readLine().split("\t");
		// Score names start at index 2 because the header line is "[nodes]", count, name1,
		// name2...
		for (int k = 2; k < nodesHeader.length; k++) {
			_customScores.put(nodesHeader[k], new HashMap<Interactor, Float>());
		}
		_nodes = new HashSet<Interactor>();
		
		for (int k = 0; k < Integer.parseInt(nodesHeader[1]); k++) {
			String[] nodeToks = br.readLine().split("\t");
			
			
				// Node IDs go through getOrAddInteractor, so unknown IDs become new interactors in
				// the map; the property and position sections below only look IDs up and skip
				// unknown ones.
				String id = nodeToks[0];
				if (id != null && !id.equals("")) {
				Interactor inter = _im.getOrAddInteractor(id);
					if (inter != null) {
						_nodes.add(inter);
						for (int j = 2; j < nodesHeader.length; j++) {
							// Score column j of the header holds the value at token j-1 of a node
							// row, because rows lack the header's leading "[nodes]" token.
							// Example: header "[nodes]\t2\tscoreA" gives j=2, read from
							// nodeToks[1] of "ID\t0.7".
							if (nodeToks.length >= j && !nodeToks[j-1].equals("")) {
								_customScores.get(nodesHeader[j]).put(inter, Float.parseFloat(nodeToks[j-1]));
							}
						}
					} else {
						System.out.println("Could not find interactor " + id + "!");
					}
				}
		}
		// Each parser consumes its own section from the same reader, so these two calls must stay
		// in this order between the nodes and properties sections.
		_enrich = FunctionalData.parseTabDelimited(br);
		_promo = PromoterData.parseTabDelimited(br);
        
		_props = new HashMap<String, Set<Interactor>>();
		String[] propsHeader = br.readLine().split("\t");
		for (int k = 0; k < Integer.parseInt(propsHeader[1]); k++) {
			String[] propHeader = br.readLine().split("\t");
			String prop = propHeader[1];
			Set<Interactor> propSet = new HashSet<Interactor>();
			for (int j = 0; j < Integer.parseInt(propHeader[2]); j++) {
				String id = br.readLine();
				Interactor inter = _im.getInteractor(id);
				if (inter != null) {
					propSet.add(inter);
				}
			}
			// A fourth field means red, green and blue follow in fields 3 to 5, matching what
			// writeTabDelimited emits.
			if (propHeader.length > 3) {
				Color col = new Color(Integer.parseInt(propHeader[3]),
						Integer.parseInt(propHeader[4]),
						Integer.parseInt(propHeader[5]));
				_colors.put(prop, col);
			}
			_props.put(prop, propSet);
		}
		String[] positionsHeader = br.readLine().split("\t");
		_positions = new HashMap<Interactor, Point>();
		for (int k = 0; k < Integer.parseInt(positionsHeader[1]); k++) {
			String[] posToks = br.readLine().split("\t");
			
			Interactor inter = _im.getInteractor(posToks[0]);
			Point p = new Point(Integer.parseInt(posToks[1]), Integer.parseInt(posToks[2]));
			if (inter != null) {
				_positions.put(inter, p);
			} else {
				System.out.println("Interactor missing:" + posToks[0]);
			}
		}
		
		String[] attribsHeader = br.readLine().split("\t");
		_attributes = new HashMap<String, Comparable>();
		for (int k = 0; k < Integer.parseInt(attribsHeader[1]); k++) {
			String[] attribToks = br.readLine().split("\t");
			// Lines with only a name are skipped. Values that parse as floats are stored as Float
			// and the rest as String; for example "score\t0.5" gives 0.5f and "label\tabc" gives
			// "abc".
			if (attribToks.length > 1) {
				Object attrib = attribToks[1];
				// Try to parse as a number if it's numerical
				try {
					attrib = Float.parseFloat(attribToks[1]);
				} catch (NumberFormatException nfe) {
				}
				_attributes.put(attribToks[0], (Comparable) attrib);
			}
		}
		return true;
	}
	
	/**
	 * Replaces stored positions with the view's current node locations, using each node's user
	 * data as the interactor. Whenever the view has a colour handler the stored colours are
	 * cleared, but they are refilled only from an ExtendedInteractorColorHandler.
	 */
	public void getGraphics() {
		if (_graph == null) {
			return;
		}
		_positions.clear();
		Iterator i = _graph.getNodes().iterator();
		while (i.hasNext()) {
			Node n = (Node) i.next();
			Interactor inter = (Interactor) n.getUserData();
			_positions.put(inter, n.getLocation());
		}
		
		if (_graph.getColorHandler() != null) {
			_colors.clear();
			if (_graph.getColorHandler() instanceof ExtendedInteractorColorHandler) {
				Map<String, Color> propColorMap = ((ExtendedInteractorColorHandler) _graph.getColorHandler()).getPropColors();
				_colors.putAll(propColorMap);
			}
		}
		
	}
	
	/**
	 * Pushes stored property colours into the view's extended colour handler; positions are not
	 * applied by this method.
	 */
	public void putGraphics(InteractionPerspectiveView ipv) {
		if (_positions == null) {
			return;
		}
		if (ipv.getColorHandler() != null) {
			if (ipv.getColorHandler() instanceof ExtendedInteractorColorHandler) {
				for (String prop : _colors.keySet()) {
					Color col = _colors.get(prop);
					((ExtendedInteractorColorHandler)ipv.getColorHandler()).setHighlightedProperty(prop, col);
				}
			}
		}
	}
	
	public void setPropertyColor(String prop, Color color) {
		_colors.put(prop, color);
	}
	
	public String[] getGeneIdsArr() {
		String[] outArr = new String[_nodes.size()];
		Iterator i = _nodes.iterator();
		int count = 0;
		while (i.hasNext()) {
			outArr[count++] = ((Interactor) i.next()).getIdentifier();
		}
		return outArr;
	}
	
	/**
	 * Setting an enrichment term clears the selected pathway, and selecting a pathway clears the
	 * term; the clear methods themselves fire no events.
	 */
	public void setActiveEnrichment(String enriched) {
		clearActivePathway();
		_activeEnrichment = enriched;
		_seHandler.functionSelected(new SubsetEvent(this, this));
	}
	
	public void clearActiveEnrichment() {
		_activeEnrichment = null;
	}
	
	public void setActiveAnnotation(String enriched) {
		clearActiveEnrichment();
		_activePathway = enriched;
		_seHandler.pathwaySelected(new SubsetEvent(this, this));
	}
	
	public void clearActivePathway() {
		_activePathway = null;
	}
	
	/**
	 * TF and domain selections likewise exclude each other.
	 */
	public void setActiveTF(String tf) {
		clearActiveDomain();
		_activeTF = tf;
		_seHandler.tfSelected(new SubsetEvent(this, this));
	}
	
	public void clearActiveTF() {
		_activeTF = null;
	}
	
	public void setActiveDomain(DomainData domain) {
		clearActiveTF();
		_activeDomain = domain;
		_seHandler.domainSelected(new SubsetEvent(this, this));
	}
	
	public void setActiveInteractionSources(Set<InteractionSource> sources) {
		_activeInteractionSources = sources;
		_seHandler.interactionSourceSelected(new SubsetEvent(this, this));
	}
	
	public void setInteractionSourcesVisible(Set<InteractionSource> sources,
			boolean visible) {
		for (InteractionSource source : sources) {
			_isourceVis.put(source, visible);
		}
	}
	
	public boolean isInteractionSourceVisible(InteractionSource source) {
		if (!_isourceVis.containsKey(source)) {
			return true;
		}
		return _isourceVis.get(source).booleanValue();
	}
	
	/**
	 * An interaction counts as visible when at least one of its sources is visible; one with no
	 * sources is never visible.
	 */
	public boolean isVisible(Interaction inter) {
		for (InteractionSource source : inter.getSources()) {
			if (isInteractionSourceVisible(source)) {
				return true;
			}
		}
		return false;
	}
	
	public Set getActiveInteractionSources() {
		return _activeInteractionSources;
	}
	
	public void clearActiveDomain() {
		_activeDomain = null;
	}
	
	public void setActiveInteractor(Interactor inter) {
		_activeInteractor = inter;
		_seHandler.interactorSelected(new SubsetEvent(this, this, inter));
	}
	
	public void setActiveInteraction(Interaction inter) {
		_activeInteraction = inter;
		_seHandler.interactionSelected(new SubsetEvent(this, this));
	}
	
	public String getActiveFunction() {
		return _activeEnrichment;
	}
	
	public String getActiveTF() {
		return _activeTF;
	}
	
	public String getActiveAnnotation() {
		return _activePathway;
	}
	
	/**
	 * False when no functional data is loaded or no term is selected.
	 */
	public boolean isActivelyEnriched(Interactor inter) {
		if (_enrich == null || _activeEnrichment == null) {
			return false;
		}
		return _enrich.isEnriched(_activeEnrichment, inter.getIdentifier());
	}
	
	public DomainData getActiveDomain() {
		return _activeDomain;
	}
	
	public boolean isActivelyTFed(Interactor inter) {
		if (_promo == null || _activeTF == null) {
			return false;
		}
		return _promo.isEnriched(_activeTF, inter.getIdentifier());
	}
	
	/**
	 * The null-pointer catch turns a missing result array, missing manager or empty result slot
	 * into false instead of an exception.
	 */
	public boolean isActivelyAnnotated(Interactor inter) {
		if (_activePathway == null) {
			return false;
		}
		try {
			return _enrichmentResults[_dbs.getActiveID()].isEnriched(_activePathway, inter.getIdentifier());
		} catch (NullPointerException exp) {
			return false;
		}
	}
	
	public Interactor getActiveInteractor() {
		return _activeInteractor;
	}
	
	public Interaction getActiveInteraction() {
		return _activeInteraction;
	}
	
	public void addSubsetListener(SubsetListener sl) {
		_seHandler.addSubsetListener(sl);
	}
	
	public void removeSubsetListener(SubsetListener sl) {
		_seHandler.removeSubsetListener(sl);
	}
	
	/**
	 * Returns null when no results exist or the active ID is past the end of the array. Example:
	 * with three results and active ID 3, length-1 is 2 < 3, so the result is null. A non-null
	 * result array implies _dbs was set by the same setter.
	 */
	public EnrichmentResult getActiveAnnotData() {
		if (_enrichmentResults == null || _enrichmentResults.length-1 < _dbs.getActiveID()) {
			return null;
		}
		return _enrichmentResults[_dbs.getActiveID()];
	}
	
	public EnrichmentResult getAnnotationData(int id) {
		if (_enrichmentResults == null) {
			return null;
		}
		return _enrichmentResults[id];
	}
	
	/**
	 * Counts, per domain ID, how many module nodes carry that domain; the first DomainData object
	 * seen for an ID becomes the key. Example: three nodes listing domain X give X mapped to 3.
	 * Nodes with no domain data are skipped.
	 */
	public Map<DomainData, Integer> generateDomainData(ProtDomainDB db) {
		Map<String, Integer> countMap = new HashMap<String, Integer>();
		Map<String, DomainData> convertMap = new HashMap<String, DomainData>();
		Iterator i = _nodes.iterator();
		while (i.hasNext()) {
			Interactor n = (Interactor) i.next();
			Set domains = db.getDomainData(n.getIdentifier());
			if (domains == null) {
				continue;
			}
			Iterator j = domains.iterator();
			while (j.hasNext()) {
				DomainData d = (DomainData) j.next();
				if (!countMap.containsKey(d.getDomainID())) {
					countMap.put(d.getDomainID(), 1);
					convertMap.put(d.getDomainID(), d);
				} else {
					countMap.put(d.getDomainID(), countMap.get(d.getDomainID())+1);
				}
			}
		}
		Map<DomainData, Integer> outMap = new HashMap<DomainData, Integer>();
		for (String id : countMap.keySet()) {
			outMap.put(convertMap.get(id), countMap.get(id));
		}
		return outMap;
	}
	
	/**
	 * Counts how many edges shown in the attached view list each interaction source. Without a
	 * view the map is empty, and the loop stops and returns the counts gathered so far on the
	 * first interaction whose source list is null.
	 */
	public Map<InteractionSource, Integer> generateInteractionSourceData() {
		Map<InteractionSource, Integer> countMap = new TreeMap<InteractionSource, Integer>();
		if (_graph == null) {
			return countMap;
		}
		for (Edge e : (Set<Edge>) _graph.getEdges()) {
			Interaction inter = (Interaction) e.getUserData();
			AbstractList sources = inter.getSources();
			if (sources == null) {
				return countMap;
			}
			Iterator j = sources.iterator();
			while (j.hasNext()) {
				InteractionSource s = (InteractionSource) j.next();
				if (!countMap.containsKey(s)) {
					countMap.put(s, new Integer(1));
				} else {
					countMap.put(s, new Integer(countMap.get(s).intValue() + 1));
				}
			}
		}
		return countMap;
	}
	
	/**
	 * Needs both a domain DB from setProtDomainDB and an active domain; otherwise returns false.
	 */
	public boolean containsActiveDomain(Interactor n) {
		if (_protDomain == null || _activeDomain == null) {
			return false;
		}
		return _protDomain.containsDomain(n.getIdentifier(), _activeDomain);
	}
	
	/**
	 * Adds every neighbour reached through an interaction the map reports as not yet displayed for
	 * the current nodes, tagging them with the "Expanded" property. The count returned has one
	 * entry per such interaction, so a neighbour reached twice counts twice.
	 */
	public int expandInteractions(Interactor n) {
		AbstractList missing = _im.getUndisplayedInteractions(n, getNodes());
		AbstractList<Interactor> toAdd = new ArrayList<Interactor>();
		
		Iterator i = missing.iterator();
		while (i.hasNext()) {
			Interactor nei = (Interactor) ((Interaction) i.next()).getOtherGraphComponent(n);
			toAdd.add(nei);
		}
		addNodes(toAdd, "Expanded");
		return toAdd.size();
	}
	
	/**
	 * Removes only neighbours of n that are in the module and carry "Expanded"; the parameterless
	 * variant below removes every "Expanded" node.
	 */
	public int removeExpandedInteractions(Interactor n) {
		AbstractList toRemove = new ArrayList<Interactor>();
		
		Iterator i = _im.getAdjacentNodes(n).iterator();
		while (i.hasNext()) {
			Interactor nei = (Interactor) i.next();
			if (_nodes.contains(nei)) {
				if (hasProperty("Expanded", nei)) {
					toRemove.add(nei);
				}
			}
		}
		
		removeNodes(toRemove);
		return toRemove.size();
	}
	
	public int removeExpandedInteractions() {
		AbstractList<Interactor> toRemove = new ArrayList<Interactor>();
		
		for (Interactor n : _nodes) {
			if (hasProperty("Expanded", n)) {
				toRemove.add(n);
			}
		}
		
		removeNodes(toRemove);
		return toRemove.size();
	}
	
	public void setProtDomainDB(ProtDomainDB protDomain) {
		_protDomain = protDomain;
	}
	
	/**
	 * Uses the same bounds guard as getActiveAnnotData, then asks the active database's result
	 * about the term.
	 */
	public boolean isAnnotationEnriched(String pathway) {
		if (_enrichmentResults == null || _enrichmentResults.length-1 < _dbs.getActiveID()) {
			return false;
		}
		return _enrichmentResults[_dbs.getActiveID()].isEnriched(pathway);
	}
	
	public boolean isFunctionEnriched(String function) {
		if (_enrich == null) {
			return false;
		}
		return _enrich.isEnriched(function);
	}
	
	public boolean isTFEnriched(String function) {
		if (_promo == null) {
			return false;
		}
		return _promo.isEnriched(function);
	}
	
	public boolean isEnriched(String term, EnrichmentType enrichType) {
		if(enrichType.equals(EnrichmentType.TANGO)) {
			return isFunctionEnriched(term);
		} else if (enrichType.equals(EnrichmentType.PRIMA)) {
			return isTFEnriched(term);
		} else if (enrichType.equals(EnrichmentType.ANNOTATION)) {
			return isAnnotationEnriched(term);
		} else {
			throw new IllegalStateException("Unrecognized enrichment type");
		}
	}
	
	/**
	 * Only GENE_EXPRESSION returns true.
	 */
	public boolean isBasedOn(ExperimentalDataType type) {
		if (type == ExperimentalDataType.GENE_EXPRESSION) {
			return true;
		}
		return false;
	}
	
	public EnrichmentResult getEnrichmentData(EnrichmentType type){
		if (type.equals(EnrichmentType.TANGO)) {
			return getFunctionData();
		} else if (type.equals(EnrichmentType.PRIMA)) {
			return getPromoterData();
		} else if (type.equals(EnrichmentType.ANNOTATION)) {
			return getActiveAnnotData();
		} else {
			throw new IllegalStateException("Shouldn't be here!");
		}		
		
	}
	
	/**
	 * Null when there is no functional data or it has no categories; otherwise a matrix built over
	 * the module's nodes.
	 */
	public MatrixData getEnrichmentMatrix() {
		if (_enrich != null && _enrich.sizeCategories() != 0) {
			return _enrich.buildMatrix(_nodes);
		} 
		return null;
	}
	
	public MatrixData getPromoMatrix() {
		if (_promo != null && _promo.sizeCategories() != 0) {
			return _promo.buildMatrix(_nodes);
		}
		return null;
	}
	
	/**
	 * Compares node sets and condition lists by size and then by containment, ignoring order.
	 * Duplicate conditions are not counted: ["a","a"] and ["a","b"] have equal size and every
	 * entry of the first is in the second, so this returns true.
	 */
	public boolean isIdentical(Module other) {
		if (_nodes.size() == other._nodes.size() && _conds.size() == other._conds.size()) {
			Iterator i = _nodes.iterator();
			while (i.hasNext()) {
				if (!other._nodes.contains(i.next())) {
					return false;
				}
			}
			Iterator j = _conds.iterator();
			while (j.hasNext()) {
				if (!other._conds.contains(j.next())) {
					return false;
				}
			}
		} else {
			return false;
		}
		return true;
	}
	
	public int sizeExpandedInteractors() {
		return sizeWithProperty("Expanded");
	}
	
	public int sizeExpandedInteractors(Interactor n) {
		int count = 0;
		for (Interactor nei : _im.getAdjacentNodes(n)) {
			if (_nodes.contains(nei)) {
				if (hasProperty("Expanded", nei)) {
					count++;
				}
			}
		}
		return count;
	}
	
	public void clearConditions() {
		_conds.clear();
	}
	
	/**
	 * Adds the node when the selected enrichment's active test holds for it; with nothing active
	 * for that type the set stays empty.
	 */
	public Set<Interactor> getActivelyEnrichedNodes(EnrichmentType enrichType) {
		HashSet<Interactor> outSet = new HashSet<Interactor>();
		for (Interactor n : _nodes) {
			if (enrichType.equals(EnrichmentType.TANGO)) {
				if (isActivelyEnriched(n)) {
					outSet.add(n);
				} 
			} else if (enrichType.equals(EnrichmentType.PRIMA)) {
				if (isActivelyTFed(n)) {
					outSet.add(n);
				}
			} else if (enrichType.equals(EnrichmentType.ANNOTATION)) {
				if (isActivelyAnnotated(n)) {
					outSet.add(n);
				}
			} 
		}
		return outSet;
	}
	/**
	 * Empties the caller's set in place when one was given; the field itself is not reset to null.
	 */
	public void clearActiveInteractionSources() {
		if (_activeInteractionSources != null) {
			_activeInteractionSources.clear();
		}
	}
	
	public void clearHighlightColors() {
		_colors.clear();
	}
	
	/**
	 * Builds a separate map with fresh interactors numbered from 0 in iteration order, copies
	 * every edge whose ends are both in the module along with its sources and references, and
	 * writes that map in binary form. The translation map makes the copied edges point at the new
	 * interactors instead of the originals.
	 */
	public void writeSubnetwork(String filename) throws IOException {
		InteractionMap imCopy = new InteractionMap("IM for " + getTitle());
		int k = 0;
		HashMap<Interactor, Interactor> map = new HashMap<Interactor, Interactor>();
		for (Interactor n : _nodes) {
			Interactor tempN = new Interactor(k++, n.getName(), n.getSymbol(), n.getDescription());
			imCopy.addInteractor(tempN);
			map.put(n, tempN);
		}
		for (Interaction e : _im.getEdges()) {
			if (_nodes.contains(e.getSource()) && _nodes.contains(e.getTarget())) {
				Interaction tempE = new Interaction(e.getName(), map.get(e.getSource()), 
						map.get(e.getTarget()), e.isDirected());
				for (int j = 0; j < e.sizeSources(); j++) {
					tempE.addSource(e.getSource(j), e.getSourceRef(j));
				}
				imCopy.addInteraction(tempE);
			}
		}
		
		DataOutputStream dos = OutputUtilities.openBinaryOutput(filename);
		imCopy.writeBinary(dos, null);
		dos.close();
	}
	
	/**
	 * Node ids in the GML file are the interactors' indices, and edges reference those same
	 * indices, so the two always agree. A graphics block is written only for nodes with a stored
	 * position.
	 */
	public void writeGMLFormat(String filename) throws IOException {
		BufferedWriter bw = OutputUtilities.openOutput(filename);
		bw.write("graph [\n");
		for (Interactor n : _nodes) {
			bw.write("\tnode [\n");
			bw.write("\t\tid " + n.getIndex() + "\n");
			bw.write("\t\tlabel \"" + n.getIdentifier() + "\"\n");
			bw.write("\t\tcomment \"" + n.getSymbol() + "\"\n");
			if (_positions.containsKey(n)) {
				bw.write("\t\tgraphics\t[");
				bw.write("\t\t\tx " + _positions.get(n).x + "\n");
				bw.write("\t\t\ty " + _positions.get(n).y+ "\n");
				bw.write("\t\t]");
			}
			bw.write("\t]\n");
		}
		for (Interaction e : _im.getEdges()) {
			if (_nodes.contains(e.getSource()) && _nodes.contains(e.getTarget())) {
				bw.write("\tedge [\n");
				bw.write("\t\tsource " + e.getSource().getIndex() + "\n");
				bw.write("\t\ttarget " + e.getTarget().getIndex() + "\n");
				bw.write("\t]\n");
			}
		}
		bw.write("]\n");
		bw.close();
	}

}
