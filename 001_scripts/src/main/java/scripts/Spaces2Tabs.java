/*
 * Rewrites the fixed file LYSINE-Ideker2.txt as LYSINE-Ideker2.tab in the working directory,
 * turning each run of whitespace into one tab, so "a  b \tc" becomes "a\tb\tc".
 */
package scripts;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class Spaces2Tabs {

	
	public static final void main(String[] args) throws IOException {
		BufferedReader br = new BufferedReader(new FileReader("LYSINE-Ideker2.txt"));
		BufferedWriter bw = new BufferedWriter(new FileWriter("LYSINE-Ideker2.tab"));
		String line = "";
		while(line!=null){
			line = br.readLine();
			if(line==null)break;
			
			// Leading whitespace yields an empty first token and so a leading tab, while trailing
			// whitespace is dropped by split.
			String[] toks = line.split("[\t\n\f\r ]+");
			for(int k=0;k<toks.length;k++){
				if(k>0)bw.write('\t');
				bw.write(toks[k]);					
			}
			bw.write('\n');
		}
		bw.close();
	}
}
