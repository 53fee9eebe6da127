package org.eclipse.cdt.core;

public interface IBinaryParser {
	interface IBinaryObject {
	}
}
