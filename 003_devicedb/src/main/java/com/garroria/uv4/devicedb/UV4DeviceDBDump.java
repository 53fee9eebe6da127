/*
 * Reads the same record format as the device database loader and prints a readable listing of each
 * record to standard output instead of building entries. read() prints a banner, verifies the
 * header through isCpuDB(), then readRecs() prints one line or block per record until the end
 * record, end of input, an unknown type or subtype, or a bad checksum. Parsing shares one buffered
 * reader and checksum through instance fields, so the helpers must be called in the same order as
 * the bytes appear in the file.
 */
package com.garroria.uv4.devicedb;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.stream.FileImageInputStream;

public class UV4DeviceDBDump
{
	private Map<String, UV4DeviceDBEntry> fDevices = new HashMap<String, UV4DeviceDBEntry>();
	private String fFileName;
	FileImageInputStream fStream = null;

	public UV4DeviceDBDump(String fileName)
	{
		fFileName = fileName;
	}

	public UV4DeviceDBEntry getEntry(String name)
	{
		UV4DeviceDBEntry device = null;
		if (fDevices.containsKey(name))
			device = fDevices.get(name);
		return device;
	}

	/**
	 * Error messages and the record listing both go to standard output.
	 */
	public boolean read()
	{
		try
		{
			File file = new File(fFileName);
			if (file.exists() == false)
			{
				System.out.format("*** Error: can't open data base file '%s'\n", fFileName);
				return false;
			}

			fStream = new FileImageInputStream(file);
			System.out.format("Database File Disassembler V1.1\n");
			System.out.format("Copyright Keil (c) 2000-2014\n\n");
			xeof = false;
			actual = 0;
			bindx = 0;
			pBuf = new byte[DBBSZ + 10];

			if (!isCpuDB())
			{
				System.out.format("*** Error: invalid data base file '%s'\n", fFileName);
				return false;
			}

			readRecs();
		}
		catch (Exception e)
		{
			System.out.format("*** Error reading data base file '%s'\n", fFileName);
			e.printStackTrace();
		}
		finally
		{
			// Closes the stream on every exit path, including the early returns and a caught
			// exception.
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
		// Primes the buffer with the first block so that rd1ch() begins with actual set to the
		// byte count.
		actual = fStream.read(pBuf, 0, DBBSZ);
		if (actual == 0)
			return false;

		iSum = 0;
		nRecTyp = rd1ch();
		nRecLen = (short) (rd2ch() - 1);	// omit checksum

		// The header must be the first record, of type R_HEADER, with a payload of at most 0xF0
		// bytes once the checksum byte is removed.
		if (xeof || (nRecTyp != R_HEADER) || ((nRecLen > 0xF0)))
			return false;

		String szB = GetName16();
		if (szB.equals(szHCPU) == false)
			return false;

		if (SumCheck())
			return false;

		// The header is printed only after its checksum has passed.
		System.out.format("*** R_HEADER (0xFE):\n");
		System.out.format("    Identification: '%s'\n\n", szB);

		return true;
	}

	/**
	 * Unlike the loader, block structure is not enforced: R_BLKDEF, R_BLKEND and R_CONTENT are
	 * printed wherever they appear. Returns false on an unknown type or subtype or a bad checksum,
	 * and true at R_MODEND, a 0x1A type byte or end of input.
	 */
	private boolean readRecs() throws IOException
	{
		String sVendor = null;
		String sDevice = null;
		String sDescription = null;
		String sOptionKey = null;
		String sOptionValue = null;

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
					System.out.format("\n*** Error: Unknown Record (0x%02X)\n", nRecTyp);
					return false;

				case R_MODEND:	// all done
					bStop = true;
					System.out.format("*** R_MODEND (0x8A) (END OF DATABASE)\n\n");
					break;

				case R_BLKDEF:	// read vendor device definition block
					System.out.format("*** R_BLKDEF (0xFD), START OF DEVICE DEFINITION:\n");
					break;

				case R_BLKEND:
				{
					System.out.format("*** R_BLKEND (0xFB), END OF DEVICE DEFINITION\n\n\n");
					break;
				}

				case R_CONTENT:
				{
					int nTyp = rd1ch(); // read rec-subtyp

					switch (nTyp)
					{
						default:
							System.out.format("\n*** Error: Unknown SubType (0x%02X)\n", nTyp);
							return false;

						case I_TYP1: // read vendor
							sVendor = GetName16();
							System.out.format(" *** R_CONTENT,  Vendor := '%s'\n", sVendor);
							break;

						case I_TYP2: // read device name
							sDevice = GetName16();
							System.out.format(" *** R_CONTENT,  Device  := '%s'\n", sDevice);
							break;

						case I_TYP3: // read family
							int nF = rd2ch();
							// Printed as four hex digits, so family 3 shows as 0x0003.
							System.out.format(" *** R_CONTENT,  Family  := 0x%04X'\n", nF);
							break;

						case I_TYP4: // read device description
							sDescription = GetName16();
							System.out.format(" *** R_CONTENT, Device-Description:\n%s\n", sDescription);
							System.out.format(" ----------------------------------\n");
							break;

						case I_TYP5: // read device options
							sOptionKey = GetName16();
							sOptionValue = GetName16();
							System.out.format(" *** R_CONTENT, DevOpts %s=%s\n", sOptionKey, sOptionValue);
							break;

						case I_TYP6: // read extended device options
							int devID = rd4ch();
							int venID = rd4ch();
							int famID = rd4ch();
							int valX1 = rd4ch();
							int valX2 = rd4ch();
							int valX3 = rd4ch();
							int valX4 = rd4ch();
							// All seven words must be read in order even though they are only
							// printed, since skipping any would shift the following bytes and
							// break the checksum.
							System.out.format(" *** R_CONTENT, Extended Device-Description: DevID=0x%X, VenID=0x%X, FalID=0x%X, ValX1=0x%X, ValX2=0x%X, ValX3=0x%X, ValX4=0x%X\n", devID, venID, famID, valX1, valX2, valX3, valX4);
							break;
					}
					break;
				}
			}

			// Each record, the end record too, must sum to zero including its trailing checksum
			// byte.
			if (SumCheck())
				return false;
		}

		return true;
	}

	/**
	 * pBuf is the current block, actual the count of unread bytes left in it and bindx the next
	 * index to read.
	 */
	private byte[] pBuf;
	private int actual;
	private int bindx;

	private int nRecTyp;
	private short nRecLen;
	private boolean xeof;
	/**
	 * 8-bit running sum for the current record, cleared when each record starts.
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

		// When the block runs out, the next one is read into the buffer from index zero; no more
		// data sets xeof and returns 0 without adding to the sum.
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
			// The addition wraps at 8 bits: 0xF0 plus 0x20 leaves 0x10.
			iSum += res;
			return res;
		}

		return 0;
	}

	// returns true if the record checksum does not match
	private boolean SumCheck() throws IOException
	{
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
		// Low byte first: 0xCD then 0xAB make 0xABCD.
		return (hi << 8) | low;
	}

	private int rd4ch() throws IOException
	{
		int lo = rd2ch();
		int hi = rd2ch();
		// Two 16-bit reads, low word first.
		return (hi << 16) | lo;
	}

	/**
	 * Length-prefixed string: a little-endian 16-bit count, then one byte per character with the
	 * top bit cleared.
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
