package com.garroria.uv4.utils;

import com.garroria.uv4.uvsc.UVSCPlugIn;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads the targets of a UV4 project file (.uvprojx, .uvproj or .uvpdbg):
 * Project/Targets/Target with TargetName, ToolsetName and the TargetOption settings. Targets are
 * addressed by index; an index without a target gives null (false for MicroLIB).
 */
public class UVProjXMLReader {
	private List<Element> fTargets = new ArrayList<Element>();

	public UVProjXMLReader() {
	}

	/**
	 * Reads the file; false if it cannot be parsed or is not a project file.
	 */
	public boolean read(File file) {
		// Cleared first, so after a failed read there are no targets and every getter returns its
		// empty value.
		fTargets.clear();
		try {
			Element project = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file)
					.getDocumentElement();
			// The root name is compared exactly, case included.
			if (!project.getNodeName().equals("Project")) {
				return false;
			}
			// Only direct children are searched; a file without Targets is read as a project with
			// no targets.
			Element targets = getChild(project, "Targets");
			if (targets != null) {
				for (Node n = targets.getFirstChild(); n != null; n = n.getNextSibling()) {
					if (n instanceof Element && n.getNodeName().equals("Target")) {
						fTargets.add((Element) n);
					}
				}
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	public String[] getTargetNames() {
		String[] names = new String[fTargets.size()];
		for (int i = 0; i < names.length; i++) {
			String name = getText(i, "TargetName");
			// A target without a TargetName gets "", so there is still one name per index.
			names[i] = name != null ? name : "";
		}
		return names;
	}

	/**
	 * The device name, or null if the target has none.
	 */
	public String getDeviceName(int target) {
		String device = getText(target, "TargetOption/TargetCommonOption/Device");
		// An empty Device element counts as missing.
		if (device == null || device.isEmpty()) {
			return null;
		}
		return device;
	}

	/**
	 * "device (vendor)", the device alone when no vendor is given, or null without a device.
	 */
	public String getFullDeviceString(int target) {
		String device = getDeviceName(target);
		String vendor = getText(target, "TargetOption/TargetCommonOption/Vendor");
		if (device == null || vendor == null || vendor.isEmpty()) {
			return device;
		}
		return device + " (" + vendor + ")";
	}

	/**
	 * The device include folder below the installation's INC folder (RegisterFilePath, e.g.
	 * "Vendor\Family"), or null if the target has none.
	 */
	public String getIncludePath(int target) {
		String path = getText(target, "TargetOption/TargetCommonOption/RegisterFilePath");
		if (path == null) {
			return null;
		}
		// E.g. install path C:\Keil with RegisterFilePath "C:\Keil\INC\Vendor\Family\" gives
		// "Vendor\Family". The prefix is compared ignoring case and only with backslashes, so a
		// path written with '/' keeps its prefix.
		String incPath = UVSCPlugIn.getMDKInstallPath() + "\\INC\\";
		if (path.toUpperCase().startsWith(incPath.toUpperCase())) {
			path = path.substring(incPath.length());
		}
		// Every trailing separator is stripped; a path made only of separators gives null.
		while (path.endsWith("\\") || path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		if (path.isEmpty()) {
			return null;
		}
		return path;
	}

	/**
	 * "ARM-ADS", "ARM-GNU" (GCC) or empty; never null.
	 */
	public String getToolset(int target) {
		String toolset = getText(target, "ToolsetName");
		return toolset != null ? toolset : "";
	}

	/**
	 * The compiler's misc controls, or null if the file has no such entry.
	 */
	public String getMiscControls(int target) {
		return getText(target, "TargetOption/TargetArmAds/Cads/VariousControls/MiscControls");
	}

	public boolean isUseMicroLib(int target) {
		// Only exactly "1" after trimming counts; "0", another value or a missing element is
		// false.
		return "1".equals(getText(target, "TargetOption/TargetArmAds/ArmAdsMisc/useUlib"));
	}

	/**
	 * Trimmed text of the element at the '/'-separated path below the target, or null.
	 */
	private String getText(int target, String path) {
		if (target < 0 || target >= fTargets.size()) {
			return null;
		}
		Element e = fTargets.get(target);
		// Each step takes the first child of that name, so a repeated element's later copies are
		// never read.
		for (String name : path.split("/")) {
			e = getChild(e, name);
			if (e == null) {
				return null;
			}
		}
		// getTextContent joins the text of all descendants, not only the element's own text.
		return e.getTextContent().trim();
	}

	private static Element getChild(Element parent, String name) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && n.getNodeName().equals(name)) {
				return (Element) n;
			}
		}
		return null;
	}
}
