package org.eclipse.cdt.core.model;

public class CoreModel {
}
