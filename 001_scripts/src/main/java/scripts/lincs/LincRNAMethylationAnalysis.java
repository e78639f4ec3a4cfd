/*
 * Prints shell commands instead of running them. For each tumour code it builds the path of a
 * methylation data file inside that code's directory. It then prints a command that copies the
 * file's first line, followed by a backgrounded grep for rows where the gene appears as a whole
 * tab-delimited field, both appending to methyl_<name>.txt in that directory.
 */
package scripts.lincs;

import java.io.IOException;

import scripts.ScriptBase;

public class LincRNAMethylationAnalysis extends ScriptBase {

	/**
	 * @param name
	 * @param gene
	 * @param tumors
	 */
	public void extractMethylationData(String name, String gene,
			String[] tumors) {
		for(String tumor : tumors) {
			String filename = tumor + "/gdac.broadinstitute.org_"+tumor.toUpperCase()+".Merge_methylation__humanmethylation450__jhu_usc_edu__Level_3__within_bioassay_data_set_function__data.Level_3.2014071500.0.0/"+tumor.toUpperCase()+".methylation__humanmethylation450__jhu_usc_edu__Level_3__within_bioassay_data_set_function__data.data.txt";
			System.out.println("head -1 "+filename + " >>"+tumor+"/methyl_"+name+".txt");
			// The head command is printed first so the header lands at the top; because >>
			// appends, running the printed commands twice adds duplicate rows.
			System.out.println("grep -P \"\\t"+gene+"\\t\" "+filename + " >>"+tumor+"/methyl_"+name+".txt &");
			
		}
		
	}
	
	

	/**
	 * @param args
	 * @throws IOException 
	 */
	public static final void main(String[] args) throws IOException {
		LincRNAMethylationAnalysis script = new LincRNAMethylationAnalysis();
		script.extractMethylationData("CASC8", "LOC727677", new String[]{"lusc", "luad", "kirp", "kirc", "kich", "brca", "ov", "lihc", "laml", "dlbc", "prad", "gbm", "skcm"});
		

	}

}
