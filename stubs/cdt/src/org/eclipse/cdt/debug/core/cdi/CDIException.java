/*
 * Stand-in for CDT's org.eclipse.cdt.debug.core.cdi.CDIException: a failed CDI request, with a
 * message and details.
 */
package org.eclipse.cdt.debug.core.cdi;

public class CDIException extends Exception {
	private static final long serialVersionUID = 1L;

	private final String fDetails;

	public CDIException(String message, String details) {
		super(message);
		fDetails = details;
	}

	public String getDetailMessage() {
		return fDetails;
	}
}
