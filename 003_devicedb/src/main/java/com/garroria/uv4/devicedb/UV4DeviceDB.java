/*
 * Loads a binary device database file into memory, keeping device entries by name and grouping
 * them under vendor objects created on first lookup. read() opens the file, checks the header
 * record through isCpuDB(), then hands off to readRecs(), which walks the remaining records as a
 * small state machine. Both share one buffered byte reader whose buffer, position, byte count and
 * running checksum live in instance fields. Every record is a type byte, a little-endian length, a
 * payload and a checksum byte, and each record's checksum is checked before the next record is
 * read. A failed load leaves a message in getError() and makes read() return false.
 */
package com.garroria.uv4.devicedb;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.stream.FileImageInputStream;

public class UV4DeviceDB
{
	/**
	 * Device entries keyed by device name; a block whose name is already stored is dropped, so the
	 * first definition wins.
	 */
	private Map<String, UV4DeviceDBEntry> fDevices = new HashMap<String, UV4DeviceDBEntry>();
	/**
	 * Vendors keyed by vendor name, filled by getVendor() whenever it is asked for a name it does
	 * not yet hold.
	 */
	private Map<String, UV4DeviceDBVendor> fVendors = new HashMap<String, UV4DeviceDBVendor>();
	private String fFileName;
	/**
	 * Open only while read() runs; its finally block closes it.
	 */
	FileImageInputStream fStream = null;

	/**
	 * Null until a load fails; read() does not clear it on a later success.
	 */
	private String fError = null;

	public UV4DeviceDB(String fileName)
	{
		fFileName = fileName;
	}

	public String getFileName()
	{
		return fFileName;
	}

	public String getError()
	{
		return fError;
	}

	public Map<String, UV4DeviceDBEntry> getDevices()
	{
		return fDevices;
	}

	/**
	 * Copies the values in the HashMap's key iteration order, which is unspecified; an empty map
	 * gives a zero-length array rather than null.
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
	 * Lookup with a side effect: an unknown name creates an empty vendor and registers it, so the
	 * result is never null and getVendorsAsArray() includes it afterwards.
	 */
	public UV4DeviceDBVendor getVendor(String name)
	{
		if (fVendors.containsKey(name))
			return fVendors.get(name);

		UV4DeviceDBVendor vendor = new UV4DeviceDBVendor(name);
		fVendors.put(name, vendor);
		return vendor;
	}

	public UV4DeviceDBVendor[] getVendorsAsArray()
	{
		UV4DeviceDBVendor[] elements;
		if (fVendors.size() > 0)
		{
			elements = new UV4DeviceDBVendor[fVendors.size()];
			String[] names = new String[fVendors.size()];
			fVendors.keySet().toArray(names);
			for (int i = 0; i < fVendors.size(); i++)
				elements[i] = fVendors.get(names[i]);
		}
		else
			elements = new UV4DeviceDBVendor[0];

		return elements;
	}

	public boolean read()
	{
		try
		{
			File file = new File(fFileName);
			if (file.exists() == false)
			{
				fError = String.format("*** Error: can't open data base file '%s'\n", fFileName);
				return false;
			}

			fStream = new FileImageInputStream(file);
			// Reader state is reset before any byte is taken, so the first rd1ch() call works from
			// a known position.
			xeof = false;
			actual = 0;
			bindx = 0;
			pBuf = new byte[DBBSZ + 10];

			if (!isCpuDB())
			{
				fError = String.format("*** Error: invalid data base file '%s'\n", fFileName);
				return false;
			}

			if (!readRecs())
			{
				fError = String.format("*** Error: invalid or corrupted data base file '%s'\n", fFileName);
				return false;
			}
		}
		catch (Exception e)
		{
			fError = String.format("*** Error reading data base file '%s'\n", fFileName);
			e.printStackTrace();
			return false;
		}
		finally
		{
			// The file is closed on every path, once its records are read or the read failed.
			try
			{
				if (fStream != null)
					fStream.close();
			}
			catch (IOException e)
			{
			}
		}

		return true;
	}

	private boolean isCpuDB() throws IOException
	{
		// Fills the first block directly instead of through rd1ch(), so reading starts with actual
		// holding the byte count and bindx at zero.
		actual = fStream.read(pBuf, 0, DBBSZ);
		if (actual == 0)
			return false;

		iSum = 0;
		nRecTyp = rd1ch();
		// The stored length counts the checksum byte, hence the minus one; a header payload longer
		// than 0xF0 is rejected below.
		nRecLen = (short) (rd2ch() - 1);	// omit checksum

		if (xeof || (nRecTyp != R_HEADER) || ((nRecLen > 0xF0)))
			return false;

		String szB = GetName16();
		if (szB.equals(szHCPU) == false)
			return false;

		if (SumCheck())
			return false;

		return true;
	}

	/**
	 * Keeps at most one open entry: R_BLKDEF opens it, R_CONTENT records fill it, R_BLKEND stores
	 * it and clears it. A nested R_BLKDEF, content or block end outside a block, an unknown type
	 * or subtype, or a bad checksum stops the load with false; R_MODEND, a 0x1A type byte or end
	 * of input ends it with true.
	 */
	private boolean readRecs() throws IOException
	{
		String sVendor = null;
		String sDevice = null;
		String sDescription = null;
		String sOptionKey = null;
		String sOptionValue = null;
		UV4DeviceDBEntry entry = null;
		boolean bStop = false;

		while (!bStop)
		{
			iSum = 0;
			nRecTyp = rd1ch();
			if (xeof)
				break;

			if (nRecTyp == 0x1A)	// EOF found
				break;

			nRecLen = (short) (rd2ch() - 1);	// omit checksum

			switch (nRecTyp)
			{
				default:
					fError = String.format("*** Error: Unknown Record (0x%02X)", nRecTyp);
					return false;

				case R_MODEND:	// all done
					bStop = true;
					break;

				case R_BLKDEF:	// read vendor device definition block
					if (entry != null)
						return false;
					entry = new UV4DeviceDBEntry();
					break;

				case R_BLKEND:
				{
					if (entry == null)
						return false;

					// The key is the last name read by an I_TYP2 record; a duplicate drops the
					// whole block, including its vendor registration.
					if (getEntry(sDevice) != null)	// device already exists, we omit this one
					{
						entry = null;
						break;
					}

					fDevices.put(sDevice, entry);
					UV4DeviceDBVendor vendor = getVendor(entry.getVendor());
					vendor.addEntry(entry);
					entry = null;
					break;
				}

				case R_CONTENT:
				{
					if (entry == null)
						return false;

					// The subtype byte belongs to the record, so it counts toward the record's
					// checksum.
					int nTyp = rd1ch(); // read rec-subtyp

					switch (nTyp)
					{
						default:
							fError = String.format("*** Error: Unknown SubType (0x%02X)", nTyp);
							return false;

						case I_TYP1: // read vendor
							sVendor = GetName16();
							entry.setVendor(sVendor);
							break;

						case I_TYP2: // read device name
							sDevice = GetName16();
							entry.setName(sDevice);
							break;

						case I_TYP3: // read family
							entry.setFamily(rd2ch());
							break;

						case I_TYP4: // read device description
							sDescription = GetName16();
							entry.setDescription(sDescription);
							break;

						case I_TYP5: // read device options
							sOptionKey = GetName16();
							sOptionValue = GetName16();
							entry.addOption(sOptionKey, sOptionValue);
							break;

						case I_TYP6: // read extended device options
							// Seven 32-bit values in this fixed order, each built from two
							// little-endian 16-bit halves.
							entry.DevID = rd4ch();
							entry.VenID = rd4ch();
							entry.FamID = rd4ch();
							entry.ValX1 = rd4ch();
							entry.ValX2 = rd4ch();
							entry.ValX3 = rd4ch();
							entry.ValX4 = rd4ch();
							break;
					}
					break;
				}
			}

			// Runs after every record type, R_MODEND included, so each record's checksum byte is
			// consumed and checked.
			if (SumCheck())
				return false;
		}

		return true;
	}

	/**
	 * pBuf holds the current block, actual is how many of its bytes are still unread and bindx is
	 * the index of the next one.
	 */
	private byte[] pBuf;
	private int actual;
	private int bindx;

	private int nRecTyp;
	private short nRecLen;
	private boolean xeof;
	/**
	 * Running sum of the current record's bytes, wrapping at 8 bits; cleared at the start of each
	 * record.
	 */
	private byte iSum;

	static int DBBSZ = 64 * 1024;	// read buffer size

	final static int R_HEADER = 0xFE; // header of CPU database file
	final static int R_MODEND = 0x8A; // single module is ready
	final static int R_BLKDEF = 0xFD; // start of device def.
	final static int R_BLKEND = 0xFB; // end of device def.
	final static int R_CONTENT = 0xFC; // record subtype descr

	final static byte I_TYP1 = 1; // vendor
	final static byte I_TYP2 = 2; // cpu name
	final static byte I_TYP3 = 3; // cpu family
	final static byte I_TYP4 = 4; // descrption
	final static byte I_TYP5 = 5; // device options
	final static byte I_TYP6 = 6; // extended device options

	private final static String szHCPU = "uVision Configurator, Keil Software (C) 1997";

	// reads one unsigned byte and adds it to the running checksum
	private int rd1ch() throws IOException
	{
		int res;

		// An exhausted buffer is refilled from index zero; a read of zero or fewer bytes sets xeof
		// and yields 0, so callers must test xeof rather than the returned value.
		if (actual == 0)
		{
			bindx = 0;
			actual = fStream.read(pBuf, 0, DBBSZ);
			if (actual <= 0)
			{
				xeof = true;
				return 0;
			}
		}
		if (actual != 0)
		{
			nRecLen--;
			actual--;
			res = 0xFF & pBuf[bindx++];
			// Example: payload bytes 0x10 and 0x20 followed by checksum byte 0xD0 sum to 0x100,
			// which wraps to 0 in this byte field.
			iSum += res;
			return res;
		}

		return 0;
	}

	// returns true if the record checksum does not match
	private boolean SumCheck() throws IOException
	{
		// Adds the record's final byte to the sum; the record is valid only when the total,
		// checksum included, wraps to zero.
		rd1ch();
		if (iSum != 0)
			return true;
		else
			return false;
	}

	private int rd2ch() throws IOException
	{
		int low = rd1ch();
		int hi = rd1ch();
		// Little-endian: bytes 0x34 then 0x12 give 0x1234.
		return (hi << 8) | low;
	}

	private int rd4ch() throws IOException
	{
		int lo = rd2ch();
		int hi = rd2ch();
		// The first 16-bit half is the low word, so bytes 78 56 34 12 give 0x12345678.
		return (hi << 16) | lo;
	}

	/**
	 * Reads a 16-bit little-endian length, then that many bytes, keeping only the low seven bits
	 * of each: bytes 03 00 41 42 43 give "ABC", a byte 0xC1 becomes 'A', and a zero length gives
	 * an empty string.
	 */
	private String GetName16() throws IOException
	{
		int length = rd2ch();
		char[] chars = new char[length];
		for (int i = 0; i < length; i++)
		{
			int ch = rd1ch();
			chars[i] = (char) (ch & 0x7F);
		}

		return String.copyValueOf(chars, 0, length);
	}
}
