package com.garroria.uv4.utils;

import com.garroria.uv4.uvsc.UVSCPlugIn;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Reads and writes a key=value file: the tools.ini of the UV4 installation, or a settings file
 * of the plug-in such as autoExport.ini.
 */
public class UV4ToolsIniReader {
	private String fPath;
	private Properties fProperties = new Properties();

	/**
	 * Reader for the tools.ini of the installation.
	 */
	public UV4ToolsIniReader() {
		// The path comes from UVSCPlugIn; this constructor does not read the file.
		this(UVSCPlugIn.getToolsIniPath());
	}

	public UV4ToolsIniReader(String path) {
		fPath = path;
	}

	/**
	 * Reads the file as written by write(); false if it cannot be read.
	 */
	public boolean read() {
		return load(false);
	}

	/**
	 * Reads a file whose backslashes are plain characters (Windows paths), not escapes: each
	 * backslash is doubled before parsing so it is kept. False if the file cannot be read.
	 */
	public boolean readWithBackSlashConversion() {
		return load(true);
	}

	private boolean load(boolean bConvertBackSlashes) {
		// Cleared first, so a failed read leaves no values from an earlier read.
		fProperties.clear();
		try {
			// ISO-8859-1 maps every byte to one char, so decoding never fails; it is also the
			// encoding Properties.store writes.
			String text = new String(Files.readAllBytes(Paths.get(fPath)), StandardCharsets.ISO_8859_1);
			if (bConvertBackSlashes) {
				// Without doubling, Properties drops a backslash before a plain letter, so
				// C:\Keil\UV4 would load as C:KeilUV4, and a trailing backslash would join the
				// next line.
				text = text.replace("\\", "\\\\");
			}
			fProperties.load(new StringReader(text));
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	/**
	 * The value of key, or null.
	 */
	public String getValue(String key) {
		return fProperties.getProperty(key);
	}

	/**
	 * The values of prefix0, prefix1 ... up to the first missing one, in that order.
	 */
	public List<String> getValues(String prefix) {
		List<String> values = new ArrayList<String>();
		// Stops at the first gap: with prefix0, prefix1 and prefix3 present, only two values are
		// returned.
		for (int i = 0; getValue(prefix + i) != null; i++) {
			values.add(getValue(prefix + i));
		}
		return values;
	}

	public Map<String, String> getPropertiesAsMap() {
		Map<String, String> map = new HashMap<String, String>();
		for (String key : fProperties.stringPropertyNames()) {
			map.put(key, fProperties.getProperty(key));
		}
		return map;
	}

	/**
	 * Replaces all properties by the entries of map.
	 */
	public void setPropertiesFromMap(Map<String, String> map) {
		fProperties.clear();
		// Properties is a Hashtable, so a null key or value in map throws NullPointerException
		// after the clear.
		fProperties.putAll(map);
	}

	/**
	 * Writes the properties to the file; false on error.
	 */
	public boolean write() {
		try (OutputStream out = new FileOutputStream(fPath)) {
			// store escapes backslashes and adds a date comment, so a file written here must be
			// reread with read(), not readWithBackSlashConversion().
			fProperties.store(out, null);
		} catch (IOException e) {
			return false;
		}
		return true;
	}
}
