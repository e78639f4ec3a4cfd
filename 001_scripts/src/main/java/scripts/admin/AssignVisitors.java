/*
 * Reads a string table of visitor assignments and writes one HTML page with a schedule section per
 * student. Rows 0 to 2 are column headers: row 0 holds the visitor name, row 1 a detail shown in
 * parentheses, and row 2 a slot number from 1 to 3. Each later row is a student, with the name in
 * column 1 and a cell from column 2 onward marking each assignment.
 */
package scripts.admin;

import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedWriter;
import java.io.IOException;

public class AssignVisitors{

    public void printHandouts() throws IOException{
        
        final String file = "/Users/admin/Documents/Assignments_2015.txt";
        
        final String output1 = "/Users/admin/Documents/Assignments_2015.html";
        
        String[][] table = OutputUtilities.readStringTable(file, false);

        BufferedWriter bw = OutputUtilities.openOutput(output1);
        try{
        bw.write("<HTML><BODY><P>\n");
        // Rows below 3 are headers, so student rows start at index 3.
        for(int j = 3; j<table.length; ++j){
            String[] row = table[j];
            String student = row[1];
            // Slots left unassigned print as just their time.
            String[] lines = {"","",""};
            for(int i = 2; i<row.length; ++i){
                String current_value = row[i];
                // Only a cell equal to "1" after trimming counts. The slot number from row 2 minus
                // one picks the entry, so "2" fills lines[1], which prints after 10:15. A value
                // outside 1 to 3 throws ArrayIndexOutOfBoundsException, a non-integer throws
                // NumberFormatException, and a later column with the same slot overwrites an
                // earlier one.
                if(current_value.trim().equals("1")){
                    int pos = Integer.parseInt(table[2][i])-1;
                    lines[pos] = table[0][i]+" ("+table[1][i]+")";
                }
            }
            
            bw.write("<H2>"+student+"</H2>\n");
            bw.write("<H3>9:50 "+lines[0]+"</H3>\n");
            bw.write("<H3>10:15 "+lines[1]+"</H3>\n");
            bw.write("<H3>10:40 "+lines[2]+"</H3>\n");
            bw.write("<P><P><P><HR><P><P><P>");
        }

        bw.write("</BODY></HTML>\n");
        }finally{
            bw.close();
        }

    }
    
    public static final void main(final String[] args) throws IOException{
        
        AssignVisitors script = new AssignVisitors();
        script.printHandouts();

    }
    
}
