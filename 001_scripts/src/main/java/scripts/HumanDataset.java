/*
 * Turns a raw probe-level expression table into a gene-identifier table. It parses the
 * tab-separated file, maps each probe ID through a preloaded translation file and keeps each row
 * whose mapped ID exists and does not start with '-'. Kept rows go into a new matrix with the same
 * condition titles, which is then written to largeExpression.txt.
 */
package scripts;

import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.expression.util.ExpressionFileReader;
import edu.mitetix.compbio.expression.util.ExpressionFileWriter;
import edu.mitetix.compbio.species.PreloadIDTranslator;

import java.util.Map;

public class HumanDataset {
    public static void main(String[] args) {
        ExpressionFileReader expReader = new ExpressionFileReader();
        ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);

        // Data
        expReader.updateParser("\t", 1, 2, 3, 1, 2, new String[0], 0, false);
        expReader.parseData("moredata/Walkerraw.txt", expData, false);

        // Map
        PreloadIDTranslator trans = new PreloadIDTranslator(
                "moredata/HGU133A2_Affy2LLids.txt");
        Map ids = trans.translate(expData.getProbeIds());

        // Filter
        ExtendedDataMatrix newData =
                new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
        // Condition titles are copied before any row is added, so the written columns keep their
        // headers.
        newData.setConditionTitles(expData.getConditionTitles());
        for(int k = 0; k < expData.sizeProbes(); k++) {
            String id = expData.getProbeId(k);
            String newId = (String) ids.get(id);
            // A probe missing from the mapping gives null and is dropped, as is one whose mapped
            // ID begins with '-'. An empty mapped ID would make charAt(0) throw
            // StringIndexOutOfBoundsException.
            if ((newId == null) ||
                (newId.charAt(0) == '-')) {
                continue;
            }
            newData.addRow(newId, "-", expData.getDataRow(k));
        }

        ExpressionFileWriter expWriter = new ExpressionFileWriter();
        expWriter.writeData("largeExpression.txt", newData);
    }
}
