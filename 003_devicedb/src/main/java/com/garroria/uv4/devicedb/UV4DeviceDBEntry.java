/*
 * Holds one device's parsed data: name, vendor, family code, description, named option strings and
 * seven public numeric identifiers that the loader sets directly.
 */
package com.garroria.uv4.devicedb;

import java.util.HashMap;
import java.util.Map;

public class UV4DeviceDBEntry
{
	private String fName;
	private String fDescription;
	private String fVendor;
	private int nFamily;
	public int VenID;
	public int DevID;
	public int FamID;
	public int ValX1;
	public int ValX2;
	public int ValX3;
	public int ValX4;

	/**
	 * Options keyed by name; the first value added for a key is kept.
	 */
	private Map<String, String> fOptions = new HashMap<String, String>();

	public Map<String, String> getOptions()
	{
		return fOptions;
	}

	public String getOption(String key)
	{
		return fOptions.get(key);
	}

	public boolean hasOptions()
	{
		if (fOptions.size() > 0)
			return true;

		return false;
	}

	public String toString()
	{
		return fName;
	}

	public String getName()
	{
		return fName;
	}

	public void setName(String name)
	{
		fName = name;
	}

	public String getDescription()
	{
		return fDescription;
	}

	/**
	 * CRLF becomes LF, a lone CR becomes a space, then double spaces are replaced in a single
	 * pass, so three spaces shrink to two. A null description throws NullPointerException.
	 */
	public void setDescription(String description)
	{
		fDescription = description;
		fDescription = fDescription.replace("\r\n", "\n");
		fDescription = fDescription.replace("\r", " ");
		fDescription = fDescription.replace("  ", " ");
	}

	public String getVendor()
	{
		return fVendor;
	}

	public void setVendor(String vendor)
	{
		fVendor = vendor;
	}

	public int getFamily()
	{
		return nFamily;
	}

	/**
	 * Codes 3, 4 and 5 all map to ARM; any code outside 0 to 5 gives an empty string.
	 */
	public String getFamilyAsString()
	{
		String s = "";

		switch (nFamily)
		{
			case 0:
				s = "C51";
				break;
			case 1:
				s = "C251";
				break;
			case 2:
				s = "C166";
				break;
			case 3:
				s = "ARM";
				break;

			case 4:
				s = "ARM";
				break;

			case 5:
				s = "ARM";
				break;
		}

		return s;
	}

	public void setFamily(int family)
	{
		nFamily = family;
	}

	/**
	 * Null keys or values are ignored, and an existing key is never overwritten.
	 */
	public void addOption(String sOptionKey, String sOptionValue)
	{
		if (sOptionKey != null && sOptionValue != null)
			if (fOptions.containsKey(sOptionKey) == false)
				fOptions.put(sOptionKey, sOptionValue);
	}
}
