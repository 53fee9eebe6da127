package com.garroria.uv4.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * One file of a UV4 project group: its name, its path relative to the project file and its
 * type (1 C, 2 assembler, 3 object, 4 library, 5 text/header, 7 other, 8 C++).
 */
public class UV4File {
	private String fName;
	private String fPath;
	private int fType;

	/**
	 * Nothing is checked here: a null name or path, or any type number, is written out unchanged
	 * as FileName, FilePath and FileType.
	 */
	public UV4File(String name, String relPath, int type) {
		fName = name;
		fPath = relPath;
		fType = type;
	}

	public String getName() {
		return fName;
	}

	public String getPath() {
		return fPath;
	}

	public int getType() {
		return fType;
	}

	/**
	 * Copies src to dst, replacing an existing dst.
	 */
	public static void copyFile(File src, File dst) throws IOException {
		// With REPLACE_EXISTING an existing dst is overwritten instead of failing; a missing
		// parent folder of dst still throws.
		Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
