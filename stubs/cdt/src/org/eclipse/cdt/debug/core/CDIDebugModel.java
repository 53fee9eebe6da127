package org.eclipse.cdt.debug.core;

public class CDIDebugModel {
}
