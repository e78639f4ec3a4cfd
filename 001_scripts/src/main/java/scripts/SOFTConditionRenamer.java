/*
 * Parses a SOFT expression file and opens a table editor with one row per condition, showing its
 * index, current title, full title and the descriptions of every subset it belongs to.
 */
package scripts;

import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.SOFTFileReader;
import edu.mitetix.compbio.expression.ds.ConditionSubset;
import edu.mitetix.compbio.expression.ds.ConditionSubsetCollection;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.gui.dialog.SimpleTableEditor;

public class SOFTConditionRenamer {
	public static void main(String[] args) {
		SOFTFileReader softReader = new SOFTFileReader();
		ExtendedDataMatrix data = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		softReader.parseData("moredata/HD/Benn05Soft.txt", data, false);
		
		ConditionSubsetCollection subsets = softReader.getSubsets();
		// The widest subset list fixes the column count, e.g. a maximum of 2 subsets gives 5
		// columns.
		int maxSubsetsPerCond = 0;
		for(String cond : data.getConditionTitles()) {
			int thisSize = subsets.getSubsets(cond).size();
			if (thisSize>maxSubsetsPerCond) {
				maxSubsetsPerCond=thisSize;
			}
		}
		
		String[] headers = new String[3+maxSubsetsPerCond];
		headers[0]="N";
		headers[1]="Cur. Title";
		headers[2]="Full Title";
		for(int k=3;k<headers.length;k++) {
			headers[k] = "-";
		}
		Object[][] tableData = new Object[data.sizeConditions()][headers.length];
		for(int i=0;i<tableData.length;i++) {
			String cond = data.getConditionTitle(i);
			tableData[i][0] = String.valueOf(i+1);
			tableData[i][1] = cond;
			// Assumes getCTitles is in the same order as the matrix's conditions.
			tableData[i][2] = softReader.getCTitles()[i];
			int j=3;
			// Subset descriptions fill columns from 3 on; a condition in fewer subsets than the
			// maximum leaves its trailing cells null.
			for(ConditionSubset subset : subsets.getSubsets(cond)) {
				tableData[i][j] = subset.getDescription();
				j++;
			}
		}
		
		SimpleTableEditor ste = new SimpleTableEditor(null, "Expression Condition name editor", headers, tableData);
		ste.setVisible(true);

	}

}
