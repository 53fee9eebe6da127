/*
 * Tests two plug-in utilities directly. The first is the auto-export list, which UV4PlugIn keeps
 * in memory and persists to autoExport.ini in its state location. The second is UVProjXMLReader,
 * which parses .uvprojx files. The list test shows that a write filters the entries, that a read
 * replaces the in-memory list from the file, and that a removal changes memory only until the next
 * write. The reader test feeds hand-written XML and checks the per-target getters by target index.
 */
package com.garroria.uv4.tests.ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.garroria.uv4.UV4PlugIn;
import com.garroria.uv4.utils.UV4ToolsIniReader;
import com.garroria.uv4.utils.UVProjXMLReader;

/**
 * The rules of the 001_uv4 utils that the project wizard and the auto-export rest on (UI harness:
 * UV4PlugIn needs the workbench).
 */
public class UV4UtilsTest extends LaunchFixture
{
	@Test
	public void autoExportListIsStoredAndReadBackForProcessorExpertProjectsOnly() throws Exception
	{
		// Only the project holding a ProjectInfo.xml keeps its entry when the list is written.
		project("autoPE", "ProjectInfo.xml");
		project("autoPlain", "main.c");
		UV4PlugIn plugin = UV4PlugIn.getDefault();
		plugin.addProjectToAutoExport("autoPE", "autoPE.uvprojx");
		plugin.addProjectToAutoExport("autoPlain", "autoPlain.uvprojx");
		assertTrue(plugin.writeAutoExportedProjectsMap());
		UV4ToolsIniReader ini = new UV4ToolsIniReader(UV4PlugIn.getUV4StateLocationFilePath("autoExport.ini"));
		assertTrue(ini.read());
		Map<String, String> stored = ini.getPropertiesAsMap();
		assertEquals("autoPE.uvprojx", stored.get("autoPE"));
		assertFalse(stored.containsKey("autoPlain"));

		// the wizard removes by its project path "/name"; reading the file restores the entry
		plugin.removeProjectFromAutoExport("/autoPE");
		assertFalse(plugin.isProjectAutoExported("autoPE"));
		assertTrue(plugin.readAutoExportedProjectsMap());
		assertTrue(plugin.isProjectAutoExported("autoPE"));

		// Removing by plain name and then writing persists the removal, so a later read no longer
		// finds the project.
		plugin.removeProjectFromAutoExport("autoPE");
		assertTrue(plugin.writeAutoExportedProjectsMap());
		plugin.readAutoExportedProjectsMap();
		assertFalse(plugin.isProjectAutoExported("autoPE"));
	}

	@Test
	public void projectFileReaderReadsTargetsAndRefusesOtherFiles() throws Exception
	{
		File file = File.createTempFile("reader", ".uvprojx");
		// Two targets: an ARM-ADS target with every option the getters read, and an ARM-GNU target
		// with only a device.
		Files.writeString(file.toPath(), "<?xml version=\"1.0\"?><Project><Targets>"
			+ "<Target><TargetName>Flash</TargetName><ToolsetName>ARM-ADS</ToolsetName><TargetOption>"
			+ "<TargetCommonOption><Device>AC100</Device><Vendor>ACME</Vendor><RegisterFilePath>ACME\\AC1xx\\</RegisterFilePath></TargetCommonOption>"
			+ "<TargetArmAds><ArmAdsMisc><useUlib>1</useUlib></ArmAdsMisc><Cads><VariousControls><MiscControls> --c99 </MiscControls>"
			+ "<IncludePath>inc</IncludePath></VariousControls></Cads></TargetArmAds></TargetOption></Target>"
			+ "<Target><TargetName>Gnu</TargetName><ToolsetName>ARM-GNU</ToolsetName><TargetOption><TargetCommonOption>"
			+ "<Device>AC200</Device></TargetCommonOption></TargetOption></Target></Targets></Project>");
		UVProjXMLReader reader = new UVProjXMLReader();
		assertTrue(reader.read(file));
		assertArrayEquals(new String[] { "Flash", "Gnu" }, reader.getTargetNames());
		// Device and vendor join as "AC100 (ACME)", and getIncludePath gives the register file
		// path without its trailing backslash.
		assertEquals("AC100 (ACME)", reader.getFullDeviceString(0));
		assertEquals("AC200", reader.getDeviceName(1));
		assertEquals("ACME\\AC1xx", reader.getIncludePath(0));
		assertEquals("ARM-ADS", reader.getToolset(0));
		assertEquals("ARM-GNU", reader.getToolset(1));
		// The misc controls come back trimmed. Options absent from the second target give null,
		// and MicroLIB gives false.
		assertEquals("--c99", reader.getMiscControls(0));
		assertNull(reader.getMiscControls(1));
		assertTrue(reader.isUseMicroLib(0));
		assertFalse(reader.isUseMicroLib(1));

		// A document whose root is not Project is refused, and the target names are reset. A
		// failed read therefore keeps nothing from the previous file.
		Files.writeString(file.toPath(), "<Devices><Targets><Target><Device>AC100</Device></Target></Targets></Devices>");
		assertFalse(reader.read(file));
		assertEquals(0, reader.getTargetNames().length);
		// Text that is not XML at all is refused as well.
		Files.writeString(file.toPath(), "AC100 (ACME)");
		assertFalse(reader.read(file));
	}
}
