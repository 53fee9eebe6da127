package org.eclipse.cdt.utils.ui.controls;

public class FileListControl {
}
