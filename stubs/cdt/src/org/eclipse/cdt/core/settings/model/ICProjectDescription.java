package org.eclipse.cdt.core.settings.model;

public interface ICProjectDescription {
}
