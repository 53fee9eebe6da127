package org.eclipse.cdt.core.model;

public interface ICElement {
}
