/*
 * Memory-change event carrying its source and the changed addresses. The array is stored and
 * returned as given, so the caller and every reader share it.
 */
package com.garroria.uv4.core.cdi.events;

import java.math.BigInteger;

import org.eclipse.cdt.debug.core.cdi.event.ICDIMemoryChangedEvent;
import org.eclipse.cdt.debug.core.cdi.model.ICDIObject;

public class UV4CDIMemoryChangedEvent extends UV4CDIChangedEvent implements ICDIMemoryChangedEvent {

    private BigInteger[] fAddresses;

    public UV4CDIMemoryChangedEvent(ICDIObject source, BigInteger[] addresses) {
        super(source);
        fAddresses = addresses;
    }

    @Override
    public BigInteger[] getAddresses() {
        return fAddresses;
    }
}
