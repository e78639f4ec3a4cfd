/*
 * Keeps two static registries of lookup URL prefixes, one keyed by taxon ID and one by site name,
 * and opens gene or PubMed pages by appending an ID to a prefix. initWebInfo fills both registries
 * once, and the lookup methods call it first. getSupportedWebSites lists names that
 * showInfo(species, gene, website) resolves in the name registry. openBrowser sends the finished
 * URL to the desktop Browser helper or, after setApplet, to the applet's context.
 */
package edu.mitetix.compbio.species;

import il.ac.mitetix.med.util.browser.Browser;

import java.io.IOException;
import java.net.URL;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JApplet;

public class NodeWebInfo {
    private static JApplet appletMode = null;
    private static  Map<Integer, String> _siteByID = new HashMap<Integer, String>();
    private static  Map<String, String> _siteByName = new HashMap<String, String>();

    public static void initWebInfo() {
        // The only guard is that the taxon registry is not empty, so a second call leaves both
        // maps as they are.
        if (!_siteByID.isEmpty()) {
            return;
        }

        _siteByID.put(9606, "http://www.ncbi.nlm.nih.gov/entrez/query.fcgi?db=gene&cmd=Retrieve&dopt=full_report&list_uids="); // human
        _siteByID.put(4932, "http://db.yeastgenome.org/cgi-bin/locus.pl?locus="); // yeast


        _siteByName.put("GeneCards", "http://www.genecards.org/cgi-bin/carddisp.pl?id="); // human
        _siteByName.put("SGD", "http://db.yeastgenome.org/cgi-bin/locus.pl?locus="); // yeast
        _siteByName.put("BioGRID", "http://www.thebiogrid.org/search.php?organismid=0&keywords=");
        // This entry reuses the BioGRID prefix, so it must come after the BioGRID entry or it
        // would store null.
        _siteByName.put("GRID Yeast", _siteByName.get("BioGRID"));
        _siteByName.put("GermOnline", "http://germonline.unibas.ch/gene_page.php?tax_id=4932&sys_sc="); // yeast
        _siteByName.put("CYGD", "http://mips.gsf.de/genre/proj/yeast/searchEntryAction.do?db=CYGD&text="); // yeast
        _siteByName.put("KEGG sce:", "http://www.genome.jp/dbget-bin/www_bget?sce:"); // yeast
        _siteByName.put("FlyGRID", "http://biodata.mshri.on.ca/fly_grid/servlet/SearchResults?keywords="); // fly
        _siteByName.put("Entrez Gene", "http://www.ncbi.nlm.nih.gov/entrez/query.fcgi?db=gene&cmd=Retrieve&dopt=full_report&list_uids="); // universal
        
    }

    public static String getMainWebsite(Species species) {
       initWebInfo();
       String sitename = _siteByID.get(species.getTaxaID());
       return sitename;
    }
    
    // opens pubmed abstract
    public static void openPubmed(String pmid) {
       String sitename = "http://www.ncbi.nlm.nih.gov/entrez/query.fcgi?" +
          "cmd=Retrieve&db=pubmed&dopt=Abstract&list_uids=" + pmid;
       openBrowser(sitename);
    }

    /**
     * Returns names only and does not call initWebInfo. Each name must match a key of the name
     * registry for showInfo to build a URL. A null species gives an empty list.
     */
    public static AbstractList<String> getSupportedWebSites(Species species) {
        ArrayList<String> outList = new ArrayList<String>();
        if (species == null) {
            return outList;
        }

        outList.add("Entrez Gene");
        if (species.getTaxaID() == 9606) {
            outList.add("GeneCards");
        } else if (species.getTaxaID() == 4932) {
            outList.add("SGD");
            outList.add("KEGG sce:");
            outList.add("GRID Yeast");
            outList.add("GermOnline");
            outList.add("CYGD");
        }

        return outList;
    }

    public static void showInfo(Species species, String geneName, String website) {
        initWebInfo();
        String sURL = "";

        // A website that is not registered gives null from the lookup, and concatenation turns
        // that into the text null at the start of the URL.
        sURL = _siteByName.get(website) + geneName;

        openBrowser(sURL);
    }

    public static void showInfo(Species species, String geneName) {
        initWebInfo();

        if (species == null) {
            return;
        }

        String sitename = _siteByID.get(new Integer(species.getTaxaID()));
        String sURL = "";
        System.out.println("Opening Browser...");
        // A species whose taxon has no registered prefix falls back to a gene search that names
        // both the gene and the species' scientific name.
        if (sitename != null) {
            sURL = sitename + geneName;
        } else {
            sURL = "http://www.ncbi.nlm.nih.gov/entrez/query.fcgi?db=gene&cmd=search&term=" + geneName + "[gene] AND " + species.getName() + "[Organism]";
        }

        openBrowser(sURL);
    }

    public static void openBrowser(String url) {
        // With no applet set, the URL goes to the desktop Browser helper in the window named
        // _nodeInfo. Otherwise the applet context opens it in a new window, and a malformed URL is
        // only logged.
        if (appletMode == null) {
            Browser.init();

            try {
                Browser.displayURL(url, "_nodeInfo");
            } catch (IOException exp) {
                System.err.println("Unable to open browser:");
                System.err.println(exp.getMessage());
            }
        } else {
            String parentWin = "_blank";

            try {
                appletMode.getAppletContext().showDocument(new URL(url), parentWin);
            } catch (Exception exp) {
                System.err.println("Error opening applet web page");
                exp.printStackTrace();
            }
        }

    }

    public static void setApplet(JApplet applet) {
        appletMode = applet;
    }
}
