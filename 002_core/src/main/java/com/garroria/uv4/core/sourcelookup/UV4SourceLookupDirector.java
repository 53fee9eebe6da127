/*
 * Supplies a lookup director whose participant list is initialized with one
 * UV4SourceLookupParticipant, which then resolves the source elements for each lookup.
 */
package com.garroria.uv4.core.sourcelookup;

import org.eclipse.debug.core.sourcelookup.AbstractSourceLookupDirector;
import org.eclipse.debug.core.sourcelookup.ISourceLookupParticipant;

/**
 * Source lookup director for Launch module.
 * Creates SourceLookupParticipant.
 */
public class UV4SourceLookupDirector extends AbstractSourceLookupDirector {
	@Override
	public void initializeParticipants() {	
		addParticipants(new ISourceLookupParticipant[] {new UV4SourceLookupParticipant()});
	}

}
