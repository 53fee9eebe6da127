package org.eclipse.cdt.core;

public interface IAddress {
}
