package org.eclipse.cdt.debug.core.cdi;

public class CDIException extends Exception {
	public CDIException(String message, String details) {
		super(message);
	}
}
