/*
 * Reads an ontology in OBO text format into an OntologyDAG. parseOntology scans the file line by
 * line and hands each [Term] stanza to parseTerm, which builds one term and records its is_a and
 * part_of parents by ID in a shared map. Only after the whole file is read does updateMapping look
 * those IDs up and add the edges, so a parent may be defined after its children. A
 * default-namespace header line sets the namespace for terms created afterwards and names the
 * ontology.
 */
package edu.mitetix.compbio.annot;

import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class OboParser
{
    /**
     * Keeps its value between calls, so a second parse on the same instance starts with the
     * previous file's namespace until a header line sets a new one.
     */
    private String                                      _defNamespace            = "null";
    /**
     * Maps each parent ID to its child terms and their relation types; rebuilt at the start of
     * every parseOntology call.
     */
    private TreeMap<String, Map<OntologyTerm, OntologyTerm.RelationshipType>> _parentToChildrenMapping = null;

    public OboParser()
    {
        _defNamespace = "null";
        _parentToChildrenMapping = null;

    }

    /**
     * parser for ontology
     * 
     * @param filename -
     *            input file
     */
    public OntologyDAG parseOntology(String filename, OutputUtilities.CompressionType comp) throws IOException
    {
        BufferedReader br = OutputUtilities.openInput(filename, comp);

        // The finally block closes the reader whether parsing returns or throws.
        try
        {
            String line = "";
            OntologyDAG ont = new OntologyDAG();
            _parentToChildrenMapping = new TreeMap<String,Map<OntologyTerm, OntologyTerm.RelationshipType>>();

            while (line != null)
            {
                line = br.readLine();

                // case of end of file
                if (line == null) break;

                line = line.trim();

                // case of empty line
                if (line.equals("")) continue;

                if (line.equals("[Term]"))
                {
                    OntologyTerm term = parseTerm(br);
                    if (term != null) ont.addTerm(term);
                    else ont.increase_obsolete_terms_num();

                } else
                {
                    // case of obo header
                    String key = extractKey(line);
                    // Outside [Term] stanzas only default-namespace is used; other stanzas such as
                    // [Typedef] and their key lines reach here and are ignored.
                    if (key != null && key.equals("default-namespace"))
                    {
                        _defNamespace = extractValue(line);
                        ont.setName(_defNamespace);
                    }
                }
            }

            // add partof and isa relations
            updateMapping(ont);

            // debug
            System.out.println("num of obsolete terms is "
                    + ont.get_obsolete_terms_num());
            System.out.println("num of missing parents or children is "
                    + ont.get_missing_parents_and_children_num());

            return ont;
        }
        finally
        {
            br.close();
        }
    }

    /**
     * add edges between terms according to _parentToChildrenMapping
     * 
     * @param ont -
     *            ontology to add the edges to
     */
    private void updateMapping(OntologyDAG ont)
    {
        Iterator<String> i = _parentToChildrenMapping.keySet().iterator();
        while (i.hasNext())
        {
            String p = i.next();
            OntologyTerm parent = ont.getTerm(p);
            // An unknown parent ID is reported on standard error and its children are skipped
            // without being counted as missing.
            if (parent == null)
            {
                System.err.println("Couldn't find " + p);
                continue;
            }
            Map<OntologyTerm, OntologyTerm.RelationshipType> children = _parentToChildrenMapping
                    .get(p);
            Iterator<OntologyTerm> j = children.keySet().iterator();
            while (j.hasNext())
            {
                OntologyTerm child = j.next();
                // A failed link counts toward the missing parents or children total printed after
                // parsing.
                if (!ont.addLink(parent, child, children.get(child)))
                {
                    ont.increase_missing_parents_num();
                }
            }
        }
    }

    /**
     * parsing a single term
     * 
     * @param br -
     *            reader
     * @return parsed term, or null if the term is obsolete
     * @throws IOException
     */
    private OntologyTerm parseTerm(BufferedReader br) throws IOException
    {
        // Returns null as soon as an is_obsolete value of true is read; the rest of that stanza is
        // then read by the header loop in parseOntology, where it is ignored.
        OntologyTerm term;
        String line = "";
        // Created with the current default namespace; a namespace line in the stanza overrides it.
        term = new OntologyTerm(_defNamespace);

        while (line != null)
        {
            // The stanza ends only at a truly empty line or end of file; this line is not trimmed,
            // so a line of spaces has no ':' and is just skipped.
            line = br.readLine();

            // end of stanza
            if (line == null || line.equals("")) break;

            // extract key word
            String key = extractKey(line);

            // lines without a key are skipped
            if (key == null) continue;

            if (key.equals("id"))
            {
                term.setID(extractValue(line));

            } else if (key.equals("name"))
            {
                term.setName(extractValue(line));

            } else if (key.equals("namespace"))
            {
                term.setNameSpace(extractValue(line));

            } else if (key.equals("def"))
            {
                term.setDefinition(extractValue(line));

            } else if (key.equals("alt_id"))
            {
                term.addAltId(extractValue(line));

            } else if (key.equals("is_a"))
            {
                String parent = extractValue(line);
                // Each parent ID gets one child map, created on first use, and the term object
                // itself is the child key.
                if (!_parentToChildrenMapping.containsKey(parent))
                    _parentToChildrenMapping.put(parent,
                            new TreeMap<OntologyTerm, OntologyTerm.RelationshipType>());
                _parentToChildrenMapping.get(parent).put(term,
                        OntologyTerm.RelationshipType.IS_A);

            } else if (key.equals("relationship"))
            {
                String value = extractValue(line);
                // The value must be at least seven characters long, or substring throws; for
                // 'part_of GO:0005634', substring(8) skips 'part_of ' and keeps the parent ID.
                // Other relationship types are ignored.
                if (value.substring(0, 7).equals("part_of"))
                {
                    String parent = extractValue(line).substring(8);
                    if (!_parentToChildrenMapping.containsKey(parent))
                        _parentToChildrenMapping.put(parent,
                                new TreeMap<OntologyTerm, OntologyTerm.RelationshipType>());
                    _parentToChildrenMapping.get(parent).put(term,
                            OntologyTerm.RelationshipType.PART_OF);
                }

            } else if (key.equals("is_obsolete"))
            {
                // ignore obsolete terms
                if (extractValue(line).equals("true")) return null;
            }
        }
        return term;
    }

    /**
     * extract key of line
     * 
     * @param line
     * @return the text before the first ':', or null if there is none
     */
    private String extractKey(String line)
    {
        // Splitting at the first ':' keeps IDs such as GO:0000001 intact in the value.
        int pos = line.indexOf(':');
        if (pos == -1) return null;
        return line.substring(0, pos).trim();
    }

    /**
     * extract value of line (without comments)
     * 
     * @param line
     * @return the text after the first ':' up to a '!' comment, or null if there is no ':'
     */
    private String extractValue(String line)
    {
        // trim key
        int pos = line.indexOf(':');
        if (pos == -1) return null;
        String value = line.substring(pos + 1).trim();

        // trim comment
        int com_pos = value.indexOf('!');
        // Everything from the first '!' onward is dropped, including a '!' inside quoted
        // definition text; 'is_a: GO:0000001 ! name' yields 'GO:0000001'.
        if (com_pos != -1)
        {
            return value.substring(0, com_pos).trim();
        } else
            return value.trim();
    }

}
