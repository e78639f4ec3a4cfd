/*
 * Reads delimited text files into identifier maps, then combines, inverts and applies those maps
 * to translate collections of identifiers. Most single-valued loadMapping overloads fill in
 * defaults (tab delimiter, columns 1 and 2, compression guessed from a ".gz" suffix) and end in
 * the BufferedReader version, which does the parsing and filtering. loadMultiMapping does the same
 * for keys that may carry several values, collecting them into sets. The remaining methods work
 * only on maps already in memory: they chain two maps into one (buildPipe and its multi variants),
 * swap keys and values (revertMap, revertMultiMap) or map a collection through one (translate).
 */
package edu.mitetix.compbio.species;

import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.OutputUtilities.CompressionType;
import edu.mitetix.compbio.util.StringManipulator;
import edu.mitetix.compbio.util.Strings;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class TranslationUtilities {
	public TranslationUtilities() {
	}
	
	/**
	 * Writes one "key<TAB>value" line per entry in the map's iteration order, so the output can be
	 * read back with the default loadMapping; entries whose value is "", "-" or "---" are dropped
	 * on that read. Every key and value must be a String because of the casts.
	 */
	public static void storeTranslation(String filename, Map ids) throws IOException
	{
		BufferedWriter bw = null;
		
		bw = OutputUtilities.openOutput(filename);
		
		Iterator i= ids.keySet().iterator();
		
		while (i.hasNext())
		{
			String key = (String)i.next();
			String value = ((String)ids.get(key)).toString();
			String line = key+"\t"+value+"\n";
			bw.write(line);
		}
		bw.close();
	}
	
	/**
	 * Column is 1-based. An empty file returns an empty list. The token array comes from splitting
	 * the first line and is reused for later lines, so a column past the first line's width fails
	 * on the first line.
	 */
	public static ArrayList<String> loadColumn(String filename, int column) throws IOException
	{
		ArrayList<String> outList = new ArrayList<String>();
		BufferedReader br = OutputUtilities.openInput(filename);
	
		String line = "";
		line = br.readLine();
		String[] toks = line == null ? new String[0] : line.split("\t");
		
		while (line != null)
		{
			outList.add(toks[column-1]);
			
			line = br.readLine();
			if(line==null)
				break;
			Strings.splitIntoBuffer(line,"\t",toks);
		}
		br.close();
		
		return outList;
	}
	
	public static Map<String, String> loadMapping(String filename) throws IOException
	{
		return loadMapping(filename, "\t", 1,2);
	}
	
	/**
	 * Unlike the filename overloads that take manipulators, this one lets an IOException from
	 * opening the file reach the caller.
	 */
	public static Map<String, String> loadMapping(String filename, CompressionType comp) throws IOException {
		return loadMapping(OutputUtilities.openInput(filename.trim(),comp),"\t",1,2,null,null,comp,false);
	}
	
	public static Map<String, String> loadMapping(String filename, String delimiter) throws IOException
	{
		return loadMapping(filename,delimiter,1,2);
	}
	public static Map<String, String> loadMapping(String filename, String delimiter, int key, int value) throws IOException
	{
		CompressionType comp = filename.endsWith(".gz")?CompressionType.GZIP:CompressionType.UNCOMPRESSED;
		return loadMapping(OutputUtilities.openInput(filename.trim(),comp),delimiter,key,value,null,null,comp,false);
	}
	public static Map<String, String> loadMapping(String filename, String delimiter, int key, int value, StringManipulator keyManip, StringManipulator valueManip) {
		return loadMapping(filename,delimiter,key,value,keyManip,valueManip,filename.endsWith(".gz")?CompressionType.GZIP:CompressionType.UNCOMPRESSED);
	}
	
	public static Map<String, String> loadMapping(String filename, String delimiter, int key, int value, StringManipulator keyManip, StringManipulator valueManip,CompressionType comp) {
		return loadMapping(filename,delimiter,key,value,keyManip,valueManip,comp,false);
	}
	
	/**
	 * Only IOException is caught here: it is printed and an empty map is returned, so callers
	 * cannot tell a failed read from an empty file.
	 */
	public static Map<String, String> loadMapping(String filename, String delimiter, int key, int value, StringManipulator keyManip, StringManipulator valueManip,CompressionType comp, boolean skipFirst) {
		HashMap<String, String> outMap = new HashMap<>();
		
		BufferedReader br = null;
		try {
			br = OutputUtilities.openInput(filename.trim(),comp);
			return loadMapping(br, delimiter, key, value, keyManip, valueManip, comp, skipFirst);
			
			}
		catch (IOException exp) {
			System.err.println("Error loading mapping");
			exp.printStackTrace();
		}
		return outMap;
	}
	
	/**
	 * Key and value are 1-based column numbers and both tokens are trimmed before the manipulators
	 * run. Example with key 1 and value 2: "A\tB" stores A→B; "C\t-" and a lone "D" (value becomes
	 * "") are dropped; a line with fewer than key columns is skipped. A repeated key keeps the
	 * value from its last line, because put overwrites. The reader is closed before returning.
	 */
	public static Map<String, String> loadMapping(BufferedReader br, String delimiter, int key, int value, StringManipulator keyManip, StringManipulator valueManip,CompressionType comp, boolean skipFirst) throws IOException {
		HashMap<String, String> outMap = new HashMap<>();
		
		String line = "";
		line = br.readLine();
		// Discards a header line when skipFirst is set.
		if(skipFirst)
			line=br.readLine();
		while (line != null)
		{
			
			String[] toks = line.split(delimiter);
			
			
			
			if (toks.length>(key-1))
			{
				String sKey = toks[key-1].trim();
				
				String sValue = "";
				
				if (toks.length-1>=(value-1))
				{
					sValue = toks[value-1].trim();
				}
				
				if (keyManip!=null)
				{
					sKey = keyManip.manipulate(sKey);
				}
				if (valueManip!=null)
				{
					sValue = valueManip.manipulate(sValue);
				}
				// A manipulator may reject a value by returning null; null, empty and the dash
				// placeholders never enter the map, the same set that filterValues removes.
				if (sValue!=null && !sValue.equals("") && !sValue.equals("---") && !sValue.equals("-"))
				{					
					outMap.put(sKey,sValue);
				}
				
			}
			line = br.readLine();
			if(line==null)
				break;
			Strings.splitIntoBuffer(line,delimiter,toks);
		}
		
		br.close();
		return outMap;
	}
	public static Map<String, Set<String>> loadMultiMapping(String filename) throws IOException{
		return loadMultiMapping(filename, filename.endsWith(".gz")?CompressionType.GZIP:CompressionType.UNCOMPRESSED,"\t",1,2);
	}
	public static Map<String, Set<String>> loadMultiMapping(String filename, CompressionType comp) throws IOException{
		return loadMultiMapping(filename, comp,"\t",1,2);
	}

	public static Map<String, Set<String>> loadMultiMapping(String filename, String delimiter, int keyCol, int valueCol) throws IOException {
		return loadMultiMapping(filename, filename.endsWith(".gz")?CompressionType.GZIP:CompressionType.UNCOMPRESSED,delimiter,keyCol,valueCol);
	}
	
	public static Map<String, Set<String>> loadMultiMapping(String filename, CompressionType comp,String delimiter, int keyCol, int valueCol) throws IOException {
		return loadMultiMapping(filename, comp, delimiter, keyCol, valueCol,null,null);
	}
	/**
	 * Keys may repeat across lines, and each value is added to that key's HashSet, so "g1\tp1" and
	 * "g1\tp2" give g1→{p1,p2}, and a duplicate pair is stored once.
	 */
	public static Map<String, Set<String>> loadMultiMapping(String filename, CompressionType comp, String delimiter, int keyCol, int valueCol, StringManipulator keyManip, StringManipulator valueManip) throws IOException
	{
		HashMap<String, Set<String>> outMap = new HashMap<>();
		
		BufferedReader br = null;
		
		br = OutputUtilities.openInput(filename, comp);
	
		String line="";
		// Sized to the larger requested column so both indexes below stay in range.
		String[] toks = new String[Math.max(keyCol, valueCol)];
		while (line != null)
		{
			
			line = br.readLine();
			if(line==null)
				break;
			Strings.splitIntoBuffer(line,delimiter,toks);
			// Lines starting with '#' are skipped only after splitting, so they still pass through
			// the token buffer.
			if(line.length()>0 && line.charAt(0)=='#')
				continue;
			
			String key = toks[keyCol-1].trim();
			String value = toks[valueCol-1].trim();
			
			if (keyManip!=null)
				key = keyManip.manipulate(key);
			// A key manipulator returning null drops the line; a null or empty value does the same
			// below.
			if(key==null)
				continue;
			
			if (valueManip!=null)
				value = valueManip.manipulate(value);
			if (value==null || value.isEmpty())
				continue;
			if (!outMap.containsKey(key))
			{
				outMap.put(key, new HashSet<String>());
			}
			outMap.get(key).add(value);
			
		}
		br.close();
		return outMap;
	}
	
	
		
	/**
	 * Keys are gathered first and removed afterwards, because removing during the keySet iteration
	 * would throw ConcurrentModificationException.
	 */
	public static void filterValues(Map<String, String> map){
		Iterator<String> i = map.keySet().iterator();
		ArrayList<String> toRemove = new ArrayList<>();
		while (i.hasNext())
		{
			String key = i.next();
			String value = map.get(key);
			if (value==null || value.equals("") || value.equals("-") ||  value.equals("---") ) {
				toRemove.add(key);
			}
		}
		i = toRemove.iterator();
		while (i.hasNext())
		{
			map.remove(i.next());
		}
	}
	
	/**
	 * Returns a new map and leaves the input alone. Every value must be non-null. When keys are
	 * also upper-cased, keys differing only in case collapse to one entry, and which value
	 * survives depends on HashMap iteration order.
	 */
	public static Map<String, String> toUpperCase(Map<String, String> map, boolean valuesOnly)
	{
		Iterator<String> i = map.keySet().iterator();
		HashMap<String, String> outMap = new HashMap<>();
		
		while (i.hasNext())
		{
			String key = i.next();
			String value = map.get(key);
			if (valuesOnly)
			{
				outMap.put(key, value.toUpperCase());
				continue;
			}
			outMap.put(key.toUpperCase(), value.toUpperCase());
		}
		
		return outMap;
	}
	
	/**
	 * Modifies master in place: its existing entries always win, and minor only fills in keys
	 * master lacks.
	 */
	public static void join(Map<String, String> master, Map<String,String> minor)
	{	
		Iterator<String> i = minor.keySet().iterator();
		while (i.hasNext())
		{
			String key = i.next();
			if (!master.containsKey(key))
			{
				master.put(key, minor.get(key));
			}
		}
	}
	
	/**
	 * A null map copies the input unchanged. Keys absent from the map are dropped, and because the
	 * result is a set, many-to-one mappings collapse: ["a","b","c"] with {a→x, b→x} gives {x}.
	 */
	public static Set<String> translate(Collection<String> obj, Map<String, String> map)
	{
		Iterator i = obj.iterator();
		
		Set<String> out = new HashSet<>();
		
		while (i.hasNext())
		{
			String key = (String)i.next();
			String value = null;
			if (map==null)
				value = key;
			else
				value = map.get(key);
			
			if (value==null)
			{
				continue;
			}
			
			out.add(value);
		}
		
		return out;
	}
	
	/**
	 * Same as translate; with a null map each element is cast to T2 unchecked, so it only works
	 * when T1 values are T2 instances.
	 */
	public static <T1,T2> Set<T2> translateGeneric(Collection<T1> obj, Map<T1, T2> map)
	{
		Iterator<T1> i = obj.iterator();
		
		Set<T2> out = new HashSet<>();
		
		while (i.hasNext())
		{
			T1 key = i.next();
			T2 value = null;
			if (map==null)
				value = (T2) key;
			else
				value = map.get(key);
			
			if (value==null)
			{
				continue;
			}
			
			out.add(value);
		}
		
		return out;
	}
	
	/**
	 * Chains two maps: each key of map1 goes to map2's value for its map1 value. {g→p} with {p→q}
	 * gives {g→q}; keys whose intermediate value is missing from map2 are left out.
	 */
	public static Map<String, String> buildPipe(Map<String, String> map1,Map<String, String> map2)
	{
		Map<String, String> outMap = new HashMap<>();
		
		Iterator<String> i = map1.keySet().iterator();
		
		while (i.hasNext())
		{
			String key = i.next();
			String value1 = map1.get(key);
			String value2 = map2.get(value1);
			if (value2==null)
				continue;
			
			outMap.put(key, value2);
		}
		
		return outMap;
	}
	/**
	 * Follows every path key→value1→value2 and collects each reached value2 under key; keys with
	 * no reachable value are never passed to addToMultiMap.
	 */
	public static Map<String, Set<String>> buildMultiPipe(Map<String, Set<String>> map1, Map<String, Set<String>> map2){
		Map<String, Set<String>> outMap = new HashMap<>();
		Iterator<String> i = map1.keySet().iterator();
		
		while (i.hasNext()) {
			String key = i.next();
			
			Set<String> values1 = map1.get(key);
			for (String value1 : values1) {
				Set<String> values2 = map2.get(value1);
				if(values2 == null)
					continue;
				for (String value2 : values2) {
					CollectionUtil.addToMultiMap(key, value2, outMap);
				}
			}
		}
		return outMap;
	}
	
	/**
	 * containsKey is checked instead of testing get for null, so an entry in map2 whose value is
	 * null is still passed on.
	 */
	public static Map<String,Set<String>> buildMultiSinglePipe(Map<String, Set<String>> map1, Map<String, String> map2){
		Map<String, Set<String>> outMap = new HashMap<>();
		Iterator<String> i = map1.keySet().iterator();
		
		while (i.hasNext()) {
			String key = i.next();
			Set<String> values1 = map1.get(key);
			for (String value1 : values1) {
				if(map2.containsKey(value1))
					CollectionUtil.addToMultiMap(key,map2.get(value1), outMap);
			}
		}
		return outMap;
	}
	
	/**
	 * Groups keys by their value: {a→x, b→x, c→y} gives {x:{a,b}, y:{c}}.
	 */
	public static Map<String, Set<String>> revertMap(Map<String, String> map)
	{
		Map<String, Set<String>> outMap = new HashMap<>();
		
		Set<String> set;
		
		Iterator<String> i = map.keySet().iterator();
		while (i.hasNext())
		{
			String key = i.next();
			String value = map.get(key);
			
			set = outMap.get(value);
			if (set==null)
			{
				set = new HashSet<>();
				outMap.put(value, set);
			}
			set.add(key);
		}
		
		return outMap;
	}
	
	/**
	 * Reverses each key→value pair separately, so {k1:{v}, k2:{v,w}} gives {v:{k1,k2}, w:{k2}}.
	 */
	public static Map<String,Set<String>> revertMultiMap(Map<String, Set<String>> map) {
		Map<String, Set<String>> outMap = new HashMap<>();
		
		Set<String> set;
		
		for(String key : map.keySet()) {
			Set<String> vals = map.get(key);
			for (String value : vals) {
				set = outMap.get(value);
				if (set==null)
				{
					set = new HashSet<>();
					outMap.put(value, set);
				}
				set.add(key);
			}
		}
		
		return outMap;
	}
	/**
	 * Returns the union of the value sets of all query ids found in the map; ids not in the map
	 * add nothing.
	 */
	public static Set<String> translateWithMulti(Map<String, Set<String>> map, Collection<String> query){
		Set<String> out = new HashSet<>();
		
		for (String id : query) {
			if(map.containsKey(id))
				out.addAll(map.get(id));
		}
		return out;
	}

}
