/*
 * Declares the breakpoint operations the UV4 model relies on beyond the CDI interface: installed
 * and registered state, install, remove and change calls that may throw CDIException, an address,
 * and a hit message.
 */
package com.garroria.uv4.core.cdi.model;

import java.math.BigInteger;

import org.eclipse.cdt.debug.core.cdi.CDIException;
import org.eclipse.cdt.debug.core.cdi.model.ICDIBreakpoint2;

public interface IUV4Breakpoint extends ICDIBreakpoint2
{
	boolean isInstalled();
	boolean isRegistered();
	void setRegistered(boolean registered);
	
	long install() throws CDIException;
	void remove() throws CDIException;
	void change() throws CDIException;

	BigInteger getAddress();
	String getHitMessage(String message);
}
