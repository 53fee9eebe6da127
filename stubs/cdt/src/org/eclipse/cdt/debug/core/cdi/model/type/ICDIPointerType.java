package org.eclipse.cdt.debug.core.cdi.model.type;

public interface ICDIPointerType {
}
