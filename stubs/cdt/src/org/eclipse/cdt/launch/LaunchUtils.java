package org.eclipse.cdt.launch;

public class LaunchUtils {
}
