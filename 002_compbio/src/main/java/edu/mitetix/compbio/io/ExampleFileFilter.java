package edu.mitetix.compbio.io;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.filechooser.FileFilter;

/**
 * A file chooser filter that shows directories and the files with one of the given extensions
 * (compared case-insensitively), under a description such as "Image files (*.png, *.jpg)".
 */
public class ExampleFileFilter extends FileFilter {

	private Set<String> _extensions = new LinkedHashSet<String>();
	private String _description = null;

	public ExampleFileFilter() {
	}

	public ExampleFileFilter(String extension, String description) {
		addExtension(extension);
		setDescription(description);
	}

	public ExampleFileFilter(String[] extensions, String description) {
		for (String ext : extensions)
			addExtension(ext);
		setDescription(description);
	}

	public boolean accept(File f) {
		if (f == null)
			return false;
		if (f.isDirectory())
			return true;
		String ext = getExtension(f);
		return ext != null && _extensions.contains(ext.toLowerCase());
	}

	/**
	 * The text after the last dot of the file name, or null when there is none.
	 */
	public String getExtension(File f) {
		if (f == null)
			return null;
		String name = f.getName();
		int dot = name.lastIndexOf('.');
		if (dot > 0 && dot < name.length() - 1)
			return name.substring(dot + 1);
		return null;
	}

	public void addExtension(String extension) {
		_extensions.add(extension.toLowerCase());
	}

	public void setDescription(String description) {
		_description = description;
	}

	public String getDescription() {
		StringBuffer sb = new StringBuffer();
		for (String ext : _extensions) {
			sb.append(sb.length() == 0 ? "*." : ", *.");
			sb.append(ext);
		}
		if (_description == null)
			return sb.toString();
		return _description + " (" + sb + ")";
	}
}
