package com.garroria.uv4.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * A named group of files in a UV4 project, in the order they were added.
 */
public class UV4Group {
	private String fName;
	/**
	 * Files are written in this list order, and duplicates are kept.
	 */
	private List<UV4File> fFiles = new ArrayList<UV4File>();

	public UV4Group(String name) {
		fName = name;
	}

	public String getName() {
		return fName;
	}

	public Iterable<UV4File> getFiles() {
		return fFiles;
	}

	public void addFile(UV4File file) {
		fFiles.add(file);
	}

	public void removeFile(UV4File file) {
		// Removes only the first entry equal to file; an absent file leaves the list unchanged.
		fFiles.remove(file);
	}
}
