package org.eclipse.cdt.utils;

public class Addr32 {
}
