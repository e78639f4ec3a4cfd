/*
 * Loads key/value pairs from a tab-separated file into the caller's map. The first field of each
 * line is the key, the second is the value, and further fields are ignored. A non-null
 * optionalKeys list limits which keys are loaded. The method returns false on an empty or null
 * name or on any exception, and pairs already read stay in the map.
 */
package edu.mitetix.compbio.io;

import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class MapFileReader {

	// XOR of the hash codes of all keys and values read
	private int fileCode = 0;

	public boolean readMapFile(String inFileName, Map inMap, List optionalKeys) {
		FileReader fis = null;
		try {
			if (inFileName == null || inFileName.equals(""))
				return false;
			fis = new FileReader(inFileName);
			BufferedReader bfr = new BufferedReader(fis);
			String nextLine;
			while ((nextLine = bfr.readLine()) != null) {
				if (nextLine.equals(""))
					continue;
				StringTokenizer strToken = new StringTokenizer(nextLine, "\t");
				String key = strToken.nextToken();
				if (optionalKeys != null && !optionalKeys.contains(key))
					continue;
				fileCode ^= key.hashCode();
				// A key without a value still changes fileCode but adds no entry. fileCode is
				// never reset, so reading a line "a\tb" twice cancels itself out to zero.
				if (!strToken.hasMoreElements())
					continue;
				String val = strToken.nextToken();
				fileCode ^= val.hashCode();
				inMap.put(key, val);
			}

			bfr.close();
			fis.close();
		} catch (EOFException eof) {
			eof.printStackTrace();
			return false;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			OutputUtilities.closeQuietly(fis);
		}
		return true;
	}

	public int getFileCode() {
		return fileCode;
	}


}
