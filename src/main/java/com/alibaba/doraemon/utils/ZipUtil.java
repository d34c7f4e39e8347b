/*
 * Gzips one file into another by passing it through FileUtil.copy into a GZIPOutputStream; nested
 * try/finally closes the gzip stream first, and closes the input even when opening the output
 * throws.
 */
package com.alibaba.doraemon.utils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPOutputStream;

public class ZipUtil {

	/**
	 * Writes the gzip of file src to zipPath.
	 */
	public static void compress(String src, String zipPath) throws IOException {
		InputStream in = new FileInputStream(src);
		try {
			GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(zipPath));
			try {
				FileUtil.copy(in, out);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
}
