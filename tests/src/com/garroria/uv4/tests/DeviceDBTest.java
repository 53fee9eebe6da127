/*
 * Builds a small device database with CdbFile and checks what UV4DeviceDB reads from it, how it
 * reports a corrupted or missing file, and what UV4DeviceDBDump prints. Each test writes its own
 * temporary file through sample(), and open() checks on Linux, through /proc/self/fd, that reading
 * left no descriptor on that file. The dump test captures System.out to search the printed text.
 */
package com.garroria.uv4.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import com.garroria.uv4.devicedb.UV4DeviceDB;
import com.garroria.uv4.devicedb.UV4DeviceDBDump;
import com.garroria.uv4.devicedb.UV4DeviceDBEntry;

/** Reading a device database and dumping it as text. */
public class DeviceDBTest
{
	static File sample() throws Exception
	{
		// AC100's description holds a CRLF that the first test expects back as a single LF; BT1
		// gets no option pairs, so CdbFile.device writes no option records for it.
		return new CdbFile()
			.device("ACME", "AC100", 4, "Cortex-M3\r\n72 MHz", "CPU", "IRAM(0x20000000,0x5000)", "FLASH", "IROM(0x08000000,0x20000)")
			.device("ACME", "AC200", 4, "Cortex-M4", "CPU", "IRAM(0x20000000,0x8000)")
			.device("Bolt", "BT1", 3, "Link to AC100")
			.write(File.createTempFile("devices", ".cdb"));
	}

	/** Whether the process still holds the file open. */
	static boolean open(File file) throws Exception
	{
		Path path = file.getCanonicalFile().toPath();
		// Each entry is a symbolic link to what that descriptor holds; comparing with the
		// canonical path lets a temporary path reached through a symlink still match.
		try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd")))
		{
			return fds.anyMatch(fd ->
			{
				try
				{
					return Files.readSymbolicLink(fd).equals(path);
				}
				catch (IOException e)
				{
					// A descriptor may close between listing and reading its link; such an entry
					// counts as not matching.
					return false;
				}
			});
		}
	}

	@Test
	public void readsVendorsDevicesAndOptions() throws Exception
	{
		File file = sample();
		UV4DeviceDB db = new UV4DeviceDB(file.getPath());
		assertTrue(db.read(), db.getError());
		// The file must be closed after a successful read, as it must after a failed one further
		// down.
		assertFalse(open(file));
		// Two vendors, ACME and Bolt; ACME holds AC100 and AC200, so its count is 2.
		assertEquals(2, db.getVendorsAsArray().length);
		assertEquals(2, db.getVendor("ACME").getCount());
		UV4DeviceDBEntry ac100 = db.getEntry("AC100");
		assertEquals("ACME", ac100.getVendor());
		assertEquals("ARM", ac100.getFamilyAsString());
		assertEquals("Cortex-M3\n72 MHz", ac100.getDescription());
		assertEquals("IROM(0x08000000,0x20000)", ac100.getOption("FLASH"));
		assertFalse(db.getEntry("BT1").hasOptions());
		assertNotNull(db.getVendor("Bolt").getEntry("BT1"));
	}

	@Test
	public void corruptFileFails() throws Exception
	{
		File file = sample();
		byte[] bytes = Files.readAllBytes(file.toPath());
		// The last two records are four bytes each, so ten from the end falls inside BT1's
		// description record, whose bytes then no longer sum to zero.
		bytes[bytes.length - 10] ^= 0x55;
		Files.write(file.toPath(), bytes);
		UV4DeviceDB db = new UV4DeviceDB(file.getPath());
		assertFalse(db.read());
		assertTrue(db.getError().contains("corrupted"), db.getError());
		assertFalse(open(file));

		// A path that is never written, to get the open error instead of the checksum error.
		UV4DeviceDB missing = new UV4DeviceDB(file.getPath() + ".none");
		assertFalse(missing.read());
		assertTrue(missing.getError().contains("can't open"));
	}

	@Test
	public void dumpPrintsEveryRecord() throws Exception
	{
		PrintStream out = System.out;
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		// Autoflush makes each println reach the buffer at once; the original stream comes back in
		// finally even if read throws.
		System.setOut(new PrintStream(text, true));
		try
		{
			assertTrue(new UV4DeviceDBDump(sample().getPath()).read());
		}
		finally
		{
			System.setOut(out);
		}
		String dump = text.toString();
		assertTrue(dump.contains("Device  := 'AC200'"), dump);
		assertTrue(dump.contains("Vendor := 'Bolt'"));
		assertTrue(dump.contains("DevOpts FLASH=IROM(0x08000000,0x20000)"));
		// The family byte 4 is printed as four hex digits.
		assertTrue(dump.contains("Family  := 0x0004"));
		assertTrue(dump.contains("END OF DATABASE"));
	}
}
