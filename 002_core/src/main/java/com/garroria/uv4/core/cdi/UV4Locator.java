package com.garroria.uv4.core.cdi;

import com.garroria.uv4.core.UV4CorePlugIn;

import java.math.BigInteger;
import java.util.Objects;

import org.eclipse.cdt.debug.core.cdi.ICDILocation;
import org.eclipse.cdt.debug.core.cdi.ICDILocator;

/**
 * A code location on the target: address, function, source file and line. Any of them may be
 * missing (null, line 0); an address of BAD_FOOD means the target found no code there.
 */
public class UV4Locator implements ICDILocator
{
	private BigInteger	fAddress;
	private String		fFile;
	private String		fFunction;
	private int			fLine;

	/**
	 * Takes the address and the target's "ADDR|function|file|line" text for it (the ADDR field is
	 * not read); empty fields give null or line 0, an empty text gives a locator with the address
	 * only.
	 */
	public UV4Locator(BigInteger addr, String fileLine)
	{
		fAddress = addr;
		String[] strings = fileLine.split("\\|", -1);
		// With fewer than four fields, function and file stay null and the line stays 0.
		if (strings.length < 4)
			return;
		fFunction = strings[1].isEmpty() ? null : strings[1];
		fFile = strings[2].isEmpty() ? null : strings[2];
		try
		{
			// Spaces around the number are trimmed. A non-numeric line such as "12a" gives 0.
			fLine = strings[3].isEmpty() ? 0 : Integer.parseInt(strings[3].trim());
		}
		catch (NumberFormatException e)
		{
			fLine = 0;
		}
	}

	public UV4Locator(String file, String func, int line, BigInteger addr)
	{
		fFile = file;
		fFunction = func;
		fLine = line;
		fAddress = addr;
	}

	public BigInteger getAddress()
	{
		return fAddress;
	}

	public String getFile()
	{
		return fFile;
	}

	public int getLineNumber()
	{
		return fLine;
	}

	public String getFunction()
	{
		return fFunction;
	}

	/**
	 * The address as "0x" and lower-case hex digits (the form breakpoints are created with), or ""
	 * without an address.
	 */
	public String getAddressAsString()
	{
		if (fAddress == null)
			return "";
		// For example, 4096 gives "0x1000".
		return "0x" + fAddress.toString(16);
	}

	public boolean isAddressValid()
	{
		return fAddress != null && !fAddress.equals(UV4CorePlugIn.BAD_FOOD);
	}

	/**
	 * Locators are equal when address, file and line all agree.
	 */
	public boolean equals(ICDILocation location)
	{
		if (!(location instanceof UV4Locator))
			return false;
		UV4Locator loc = (UV4Locator) location;
		// The function name is not compared, so two locators that differ only in it are equal.
		return Objects.equals(fAddress, loc.fAddress) && Objects.equals(fFile, loc.fFile) && fLine == loc.fLine;
	}
}
