/*
 * Stand-in for CDT's container type of AbsolutePathSourceContainer (declared in plugin.xml): the
 * container has no state, so its memento is empty.
 */
package org.eclipse.cdt.debug.internal.core.sourcelookup;

import org.eclipse.cdt.debug.core.sourcelookup.AbsolutePathSourceContainer;
import org.eclipse.debug.core.sourcelookup.ISourceContainer;
import org.eclipse.debug.core.sourcelookup.containers.AbstractSourceContainerTypeDelegate;

public class AbsolutePathSourceContainerType extends AbstractSourceContainerTypeDelegate {
	@Override
	public ISourceContainer createSourceContainer(String memento) {
		return new AbsolutePathSourceContainer();
	}

	@Override
	public String getMemento(ISourceContainer container) {
		return "";
	}
}
