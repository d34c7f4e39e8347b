package com.alrotro.common_utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.webkit.URLUtil;
import android.webkit.WebView;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.UUID;

public class Utils {
	/**
	 * The PHPSESSID of this process: the captcha is fetched and checked under the same session.
	 */
	private static final String sUUID = UUID.randomUUID().toString().replace("-", "");
	
	/**
	 * Longest side of a picture uploaded to the site.
	 */
	private static final int UPLOAD_PICTURE_SIZE = 1280;
	
	/**
	 * Hands a network link to another host than the page's to an outside app, so that only the
	 * page's own site loads in a WebView that holds the native bridge. True if it was handed on.
	 */
	public static boolean openOtherSite(Context context, WebView view, String url) {
		Uri target = Uri.parse(url);
		String current = view.getUrl();
		String currentHost = current == null ? null : Uri.parse(current).getHost();
		if (URLUtil.isNetworkUrl(url) && (currentHost == null || !currentHost.equalsIgnoreCase(target.getHost()))) {
			try {
				context.startActivity(new Intent(Intent.ACTION_VIEW, target));
			} catch (ActivityNotFoundException e) {
			}
			return true;
		}
		return false;
	}

	/**
	 * Escapes a value for use inside a single-quoted JavaScript string literal; null stays null.
	 */
	public static String escapeJs(String s) {
		if (s == null)
			return null;
		return s.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = (cm == null) ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
	
	public static String getUUID() {
		return sUUID;
	}
	
	/**
	 * @return the lowercase hex MD5 of the file, or null when it can't be read
	 */
	public static String getFileMD5(File file) {
		InputStream in = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			in = new FileInputStream(file);
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				md.update(buf, 0, n);
			}
			StringBuilder sb = new StringBuilder();
			for (byte b : md.digest()) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			return null;
		} finally {
			close(in);
		}
	}
	
	/**
	 * Writes the picture at src, made smaller if need be, as a JPEG to dst.
	 */
	public static boolean compressPicture(String src, String dst) {
		Bitmap bm = compressPicture(src, UPLOAD_PICTURE_SIZE, UPLOAD_PICTURE_SIZE);
		if (bm == null) {
			return false;
		}
		OutputStream out = null;
		try {
			out = new FileOutputStream(dst);
			return bm.compress(Bitmap.CompressFormat.JPEG, 85, out);
		} catch (IOException e) {
			return false;
		} finally {
			close(out);
			bm.recycle();
		}
	}
	
	/**
	 * Decodes the picture at path, sampled down by powers of two until it fits maxWidth x
	 * maxHeight; null when it can't be decoded.
	 */
	public static Bitmap compressPicture(String path, int maxWidth, int maxHeight) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		if (opts.outWidth <= 0 || opts.outHeight <= 0) {
			return null;
		}
		int sample = 1;
		while (opts.outWidth / sample > maxWidth || opts.outHeight / sample > maxHeight) {
			sample *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, opts);
	}
	
	/**
	 * @return the last path segment of the url, e.g. "app.apk" for http://host/dl/app.apk?v=2
	 */
	public static String getURLFileName(String url) {
		return Uri.parse(url).getLastPathSegment();
	}
	
	public static boolean copyFile(Context context, String src, String dst) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(src);
			out = new FileOutputStream(dst);
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			close(in);
			close(out);
		}
	}
	
	/**
	 * A password is weak when it is one character repeated (aaaaaa), a straight run up or down
	 * (123456, fedcba), or digits only. The length is checked by the caller.
	 */
	public static boolean isWeakPassword(String password) {
		boolean same = true, up = true, down = true, digits = true;
		for (int i = 0; i < password.length(); ++i) {
			char c = password.charAt(i);
			digits &= Character.isDigit(c);
			if (i > 0) {
				char p = password.charAt(i - 1);
				same &= (c == p);
				up &= (c == p + 1);
				down &= (c == p - 1);
			}
		}
		return same || up || down || digits;
	}
	
	private static void close(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}
}
