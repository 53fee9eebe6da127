package org.eclipse.cdt.core.cdtvariables;

public interface ICdtVariableManager {
}
