/*
 * Writes each map entry as key TAB value, in the map's iteration order. Entries are separated by
 * newlines, with none after the last. Failures to open, write or close are reported on standard
 * error and return false. MapFileReader reads this format back, but a value containing a tab comes
 * back only up to that tab.
 */
package edu.mitetix.compbio.io;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class MapFileWriter {

	public boolean writeMapFile(String inFileName, Map inMap) {

		int fileCode = 0;
		BufferedWriter bw = null;
		try {
			bw = new BufferedWriter(new FileWriter(inFileName));
		} catch (IOException exp) {
			System.err.println("Error opening file for writing :"
					+ exp.getMessage());
			return false;
		}

		try {
			Set entries = inMap.entrySet();
			Iterator iter = entries.iterator();
			while (iter.hasNext()) {
				Map.Entry next = (Map.Entry) iter.next();
				bw.write(next.getKey() + "\t" + next.getValue());
				if (iter.hasNext()) {
					bw.write("\n");
				}
			}
		} catch (Exception exp) {
			System.err.println("Error writing file:" + exp.getMessage());
			// Closing after a write failure flushes the entries already written.
			try {
				bw.close();
			} catch (IOException closeExp) {
				System.err.println("Error closing file for writing :"
						+ closeExp.getMessage());
			}
			return false;
		}

		try {
			bw.close();
			return true;
		} catch (IOException exp) {
			System.err.println("Error closing file for writing :"
					+ exp.getMessage());
			return false;
		}
	}
}
