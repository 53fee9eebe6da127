package com.garroria.uv4.utils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.runtime.IPath;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes the import XML handed to "UV4 -p <project> -i <xml>": one target in the project file
 * layout with device, toolset, compiler options and the file groups. Without a TargetName, UV4
 * names the target after the project file. File paths are relative to the project file folder.
 */
public class UVProjExportXMLWriter {
	/** Name of the import XML written into the project file folder. */
	private static final String EXPORT_FILE_NAME = "uvprojExport.xml";

	private String fDevice;
	private String fCompiler;
	private String fIncludePaths;
	private String fScatterFile;
	private String fMiscControls;
	private boolean fbUseMicroLib;
	/**
	 * A HashMap writes groups in hash order, not in the order they were added.
	 */
	private Map<String, UV4Group> fGroups = new HashMap<String, UV4Group>();

	/**
	 * @param compiler "ARM" or "GCC"
	 * @param includePaths include paths separated by ';'
	 * @param scatterFile linker script relative to the project file, or null
	 */
	public UVProjExportXMLWriter(String device, String compiler, String includePaths, String scatterFile,
			String miscControls, boolean useMicroLib) {
		fDevice = device;
		fCompiler = compiler;
		fIncludePaths = includePaths;
		fScatterFile = scatterFile;
		fMiscControls = miscControls;
		fbUseMicroLib = useMicroLib;
	}

	public void addFiles(Map<String, UV4Group> groups) {
		// A group under a key that is already present replaces the earlier one.
		fGroups.putAll(groups);
	}

	/**
	 * Writes the XML into the folder uvprojDir; returns the file, or null on failure.
	 */
	public File write(IPath uvprojDir) {
		// The name is fixed, so each write replaces the previous import file in that folder.
		File file = uvprojDir.append(EXPORT_FILE_NAME).toFile();
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element project = doc.createElement("Project");
			doc.appendChild(project);
			Element target = add(add(project, "Targets"), "Target");
			// Any compiler other than "GCC" (case ignored), null included, selects ARM-ADS.
			add(target, "ToolsetName", "GCC".equalsIgnoreCase(fCompiler) ? "ARM-GNU" : "ARM-ADS");
			Element option = add(target, "TargetOption");
			add(add(option, "TargetCommonOption"), "Device", fDevice);
			Element armAds = add(option, "TargetArmAds");
			// "1" and "0" are the values UVProjXMLReader.isUseMicroLib reads back.
			add(add(armAds, "ArmAdsMisc"), "useUlib", fbUseMicroLib ? "1" : "0");
			Element controls = add(add(armAds, "Cads"), "VariousControls");
			add(controls, "MiscControls", fMiscControls);
			add(controls, "IncludePath", fIncludePaths);
			// Without a scatter file the Linker element is left out, not written empty.
			if (fScatterFile != null) {
				add(add(armAds, "Linker"), "ScatterFile", fScatterFile);
			}
			Element groups = add(target, "Groups");
			for (UV4Group g : fGroups.values()) {
				Element group = add(groups, "Group");
				add(group, "GroupName", g.getName());
				Element files = add(group, "Files");
				for (UV4File f : g.getFiles()) {
					Element fileElement = add(files, "File");
					add(fileElement, "FileName", f.getName());
					add(fileElement, "FileType", String.valueOf(f.getType()));
					add(fileElement, "FilePath", f.getPath());
				}
			}

			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			// Indentation adds whitespace text; UVProjXMLReader trims element text when reading.
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.transform(new DOMSource(doc), new StreamResult(file));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return file;
	}

	private static Element add(Element parent, String name) {
		Element e = parent.getOwnerDocument().createElement(name);
		parent.appendChild(e);
		return e;
	}

	private static Element add(Element parent, String name, String text) {
		Element e = add(parent, name);
		// null becomes empty text, so unset values still produce their element.
		e.setTextContent(text != null ? text : "");
		return e;
	}
}
