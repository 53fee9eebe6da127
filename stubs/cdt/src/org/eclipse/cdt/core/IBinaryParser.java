/*
 * Stand-in for CDT's org.eclipse.cdt.core.IBinaryParser: only the binary object type the UV4
 * plug-ins pass around.
 */
package org.eclipse.cdt.core;

public interface IBinaryParser {
	interface IBinaryObject {
	}
}
