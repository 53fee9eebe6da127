package org.eclipse.cdt.debug.core.sourcelookup;

public class AbsolutePathSourceContainer {
}
