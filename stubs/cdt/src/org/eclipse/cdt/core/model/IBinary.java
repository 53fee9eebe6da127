package org.eclipse.cdt.core.model;

public interface IBinary {
}
