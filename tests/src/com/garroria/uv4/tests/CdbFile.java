package com.garroria.uv4.tests;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;

import com.garroria.uv4.devicedb.UV4DeviceDB;

/**
 * Writes a device database (.cdb) in the record layout that UV4DeviceDB reads: type byte, 16-bit
 * little-endian length (payload plus checksum), payload, and a checksum byte that makes the record's
 * byte sum zero. The header's identification text is taken from the reader itself.
 */
public class CdbFile
{
	private ByteArrayOutputStream fOut = new ByteArrayOutputStream();

	public CdbFile() throws Exception
	{
		// The header text comes from the reader's private static field szHCPU, so renaming that
		// field breaks every sample file.
		Field id = UV4DeviceDB.class.getDeclaredField("szHCPU");
		id.setAccessible(true);
		record(0xFE, name((String) id.get(null)));
	}

	public CdbFile device(String vendor, String device, int family, String description, String... options)
	{
		record(0xFD, new byte[0]);
		record(0xFC, cat(new byte[] { 1 }, name(vendor)));
		record(0xFC, cat(new byte[] { 2 }, name(device)));
		record(0xFC, new byte[] { 3, (byte) family, 0 });
		record(0xFC, cat(new byte[] { 4 }, name(description)));
		// Options are name/value pairs; an odd last name has no value and is dropped.
		for (int i = 0; i + 1 < options.length; i += 2)
			record(0xFC, cat(new byte[] { 5 }, cat(name(options[i]), name(options[i + 1]))));
		record(0xFB, new byte[0]);
		return this;
	}

	public File write(File file) throws IOException
	{
		// The 0x8A record closes the database, so write must be called once, after the last
		// device.
		record(0x8A, new byte[0]);
		Files.write(file.toPath(), fOut.toByteArray());
		return file;
	}

	private void record(int type, byte[] payload)
	{
		// The length counts the checksum byte, so an empty payload gives length 1.
		int length = payload.length + 1;
		byte[] rec = cat(new byte[] { (byte) type, (byte) length, (byte) (length >> 8) }, payload);
		int sum = 0;
		for (byte b : rec)
			sum += b;
		fOut.writeBytes(rec);
		// write keeps the low byte, so the bytes sum to 0 mod 256; for 0xFD with no payload, FD 01
		// 00 sums to -2 as signed bytes, and 02 is written.
		fOut.write(-sum);
	}

	private static byte[] name(String s)
	{
		// A 16-bit little-endian length, then the text in the platform charset.
		return cat(new byte[] { (byte) s.length(), (byte) (s.length() >> 8) }, s.getBytes());
	}

	private static byte[] cat(byte[] a, byte[] b)
	{
		byte[] r = new byte[a.length + b.length];
		System.arraycopy(a, 0, r, 0, a.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}
}
