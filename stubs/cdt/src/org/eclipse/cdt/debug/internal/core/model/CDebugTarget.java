package org.eclipse.cdt.debug.internal.core.model;

public class CDebugTarget {
}
