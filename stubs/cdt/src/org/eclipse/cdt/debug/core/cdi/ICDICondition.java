package org.eclipse.cdt.debug.core.cdi;

public interface ICDICondition {
}
