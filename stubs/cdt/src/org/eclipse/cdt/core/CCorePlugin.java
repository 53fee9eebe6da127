package org.eclipse.cdt.core;

public class CCorePlugin {
}
