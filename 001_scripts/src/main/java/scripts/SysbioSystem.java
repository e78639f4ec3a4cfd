/*
 * Holds process-wide settings loaded lazily from a properties file: getRoot and
 * getMissingValueColor load it on first use while props is empty, and getRoot prefixes the
 * DataRoot property with getBase.
 */
package scripts;

import java.awt.Color;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class SysbioSystem {
	public static Properties props = new Properties();
	public static Color missingValueColor = Color.DARK_GRAY; // default
	public static boolean useFullPath = false;
	
	/**
	 * If DataRoot is absent, getProperty returns null and the concatenation yields the text
	 * "null".
	 */
	public static String getRoot() {
		if (props.isEmpty()) {
			loadProps();
		}
		return getBase() + props.getProperty("DataRoot");
	}
	
	public static Color getMissingValueColor() {
		if (props.isEmpty()) {
			loadProps();
		}
		return missingValueColor;
	}
	
	public static String getBase() {
		String osName = System.getProperty("os.name");
		if (useFullPath && (osName.equals("Linux") || osName.equals("Unix")) ) {
			return "/home/researcher/Sysbio/";
		} else {
			return "";
		}
	}
	
	/**
	 * A failed read only prints the stack trace and leaves props empty, so the next getter call
	 * retries. MissingValueColor is parsed as r,g,b, e.g. "64,64,64".
	 */
	protected static void loadProps() {
		try {
			String osName = System.getProperty("os.name");
			if (osName.equals("Linux") || osName.equals("Unix")) {
				try (FileInputStream in = new FileInputStream("/home/researcher/Sysbio/settings/sysbio.settings.txt")) {
					props.load(in);
				}
			} else {
				try (FileInputStream in = new FileInputStream("settings/sysbio.settings.txt")) {
					props.load(in);
				}
			}
		} catch (IOException exp) {
			exp.printStackTrace();
		}
		
		String missingValue = props.getProperty("MissingValueColor");
		if (missingValue != null) {
			String[] toks = missingValue.split(",");
			missingValueColor = new Color(Integer.parseInt(toks[0]),
										  Integer.parseInt(toks[1]),
										  Integer.parseInt(toks[2]));
		}
		
	}
}
