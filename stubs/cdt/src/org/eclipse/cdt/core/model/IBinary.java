/*
 * Stand-in for CDT's org.eclipse.cdt.core.model.IBinary.
 */
package org.eclipse.cdt.core.model;

public interface IBinary extends ICElement {
}
