/*
 * Groups device entries under one vendor name, keyed by device name, and offers lookup, counting
 * and a regular-expression search over device names.
 */
package com.garroria.uv4.devicedb;

import java.util.HashMap;
import java.util.Map;

public class UV4DeviceDBVendor
{
	private String fName;
	private Map<String, UV4DeviceDBEntry> fDevices = new HashMap<String, UV4DeviceDBEntry>();

	public UV4DeviceDBVendor(String name)
	{
		fName = name;
	}

	public String toString()
	{
		return fName;
	}

	public String getName()
	{
		return fName;
	}

	/**
	 * Array order follows HashMap iteration and is unspecified; an empty map gives a zero-length
	 * array.
	 */
	public UV4DeviceDBEntry[] getDevicesAsArray()
	{
		UV4DeviceDBEntry[] elements;
		if (fDevices.size() > 0)
		{
			elements = new UV4DeviceDBEntry[fDevices.size()];
			String[] deviceNames = new String[fDevices.size()];
			fDevices.keySet().toArray(deviceNames);
			for (int i = 0; i < fDevices.size(); i++)
				elements[i] = fDevices.get(deviceNames[i]);
		}
		else
			elements = new UV4DeviceDBEntry[0];

		return elements;
	}

	public UV4DeviceDBEntry getEntry(String name)
	{
		UV4DeviceDBEntry device = null;
		if (fDevices.containsKey(name))
			device = fDevices.get(name);
		return device;
	}

	/**
	 * Null entries and names already present are ignored, so the first entry with a given name
	 * stays.
	 */
	public void addEntry(UV4DeviceDBEntry device)
	{
		if (device == null)
			return;

		if (fDevices.containsKey(device.getName()))
			return;

		fDevices.put(device.getName(), device);
	}

	public int getCount()
	{
		return fDevices.size();
	}

	/**
	 * Each name is lowercased and must match the regular expression as a whole, while the pattern
	 * is used unchanged: "abc.*" matches a device named ABC123, but "ABC.*" does not.
	 */
	public boolean contains(String searchString)
	{
		for (Map.Entry<String, UV4DeviceDBEntry> e : fDevices.entrySet())
		{
			String key = e.getKey().toLowerCase();
			if (key.matches(searchString))
				return true;
		}

		return false;
	}
}
