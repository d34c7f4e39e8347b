/*
 * Copies bytes between files and streams through a fixed buffer, and gzips byte arrays in memory.
 */
package com.alibaba.doraemon.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

public class FileUtil {

	public static void copyFile(File from, File to) throws IOException {
		InputStream in = new FileInputStream(from);
		try {
			OutputStream out = new FileOutputStream(to);
			try {
				// FileOutputStream creates or truncates the target; the nested finally blocks
				// close out before in, even when the copy fails.
				copy(in, out);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/**
	 * Gzips the bytes in memory.
	 */
	public static byte[] zip(byte[] data) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			GZIPOutputStream out = new GZIPOutputStream(bytes);
			out.write(data);
			// close writes the gzip trailer, so it must come before toByteArray or the result is
			// cut short.
			out.close();
			return bytes.toByteArray();
		} catch (IOException e) {
			// The in-memory streams here do not raise IOException, so any that does is rethrown
			// unchecked.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Neither stream is closed here; the caller owns both.
	 */
	static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int length;
		while ((length = in.read(buffer)) != -1) {
			out.write(buffer, 0, length);
		}
	}
}
