package edu.mitetix.compbio.interaction.html;

import edu.mitetix.compbio.ds.MatrixData;
import edu.mitetix.compbio.genedb.GeneDB;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.pathway.EnrichmentResult;
import edu.mitetix.compbio.util.FormattedDouble;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;

/**
 * Writes a module set as a small HTML site: an index page with one row per module (its size,
 * genes with data, the chosen attributes and its enriched categories) linking to a page per
 * module that lists its genes.
 */
public class SubsetManagerHTML {

	/**
	 * The index goes to filename.html and each module to filename + title + ".html".
	 *
	 * @param sm - the modules
	 * @param filename - the path prefix of the pages
	 * @param domain - the gene database for symbols, descriptions and aliases
	 * @param data - the data whose rows are counted per module; null for no such column
	 * @param type - which enrichment of the modules to list
	 * @param emptyCell - written in cells that have no value
	 * @param moduleName - written before each module title in its page heading
	 * @param attributes - the module attributes to show as columns; null for none
	 */
	public void writeHTML(ModuleSet sm, String filename, GeneDB domain, MatrixData data,
			Module.EnrichmentType type, String emptyCell, String moduleName, String[] attributes) throws IOException {
		String prefix = new File(filename).getName();
		BufferedWriter bw = OutputUtilities.openOutput(filename + ".html");
		bw.write("<HTML><HEAD><link rel=\"stylesheet\" type=\"text/css\" href=\"site.css\">"
				+ "<TITLE>" + sm.getName() + "</TITLE></HEAD><BODY>\n");
		bw.write("<FONT COLOR=BLUE><H2 class=\"ModuleHeader\">" + sm.getName() + "</H2></FONT>\n");
		bw.write("<TABLE BORDER=0.5><TR class=\"TableHeader\"><TD><B>Module</B></TD><TD><B>Size</B></TD>");
		if (data != null)
			bw.write("<TD><B>Genes with data</B></TD>");
		if (attributes != null)
			for (String attrib : attributes)
				bw.write("<TD><B>" + attrib + "</B></TD>");
		bw.write("<TD><B>" + type + "</B></TD></TR>\n");

		for (int k = 0; k < sm.size(); k++) {
			Module module = sm.getSubset(k);
			String page = module.getTitle() + ".html";

			BufferedWriter bwModule = OutputUtilities.openOutput(filename + page);
			module.writeNodesHTML(bwModule, domain, false, moduleName);
			bwModule.close();

			bw.write("<TR><TD><A HREF=\"" + prefix + page + "\">" + module.getTitle() + "</A></TD><TD>" + module.size() + "</TD>");
			if (data != null) {
				int withData = 0;
				for (String id : module.getNodeIdentifiers()) {
					if (data.getProbeIndex(id) != -1)
						withData++;
				}
				bw.write("<TD>" + withData + "</TD>");
			}
			if (attributes != null)
				for (String attrib : attributes) {
					Object val = module.getAttribute(attrib);
					bw.write("<TD>" + (val == null ? emptyCell : val.toString()) + "</TD>");
				}
			bw.write("<TD>" + getEnrichmentText(module.getEnrichmentData(type), emptyCell) + "</TD></TR>\n");
		}
		bw.write("</TABLE></BODY></HTML>");
		bw.close();
	}

	/**
	 * The enriched categories with their p-values, one per line.
	 */
	private String getEnrichmentText(EnrichmentResult enrich, String emptyCell) {
		if (enrich == null || enrich.sizeCategories() == 0)
			return emptyCell;
		StringBuilder sb = new StringBuilder();
		for (int k = 0; k < enrich.sizeCategories(); k++) {
			if (k > 0)
				sb.append("<BR>");
			sb.append(enrich.getCategory(k)).append(" (p=").append(FormattedDouble.toHTML(enrich.getPValue(k))).append(")");
		}
		return sb.toString();
	}
}
