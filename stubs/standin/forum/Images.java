/*
 * Stand-in support (not part of the app): the pictures the stand-in forum site draws itself, with
 * no font or image file: the login captcha, a plain default avatar and a plain startup ad.
 */
package standin.forum;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.imageio.ImageIO;

class Images {
	/** Digits 0-9 in a 5x7 grid, one row a string. */
	private static final String[][] DIGITS = {
		{"01110", "10001", "10011", "10101", "11001", "10001", "01110"},
		{"00100", "01100", "00100", "00100", "00100", "00100", "01110"},
		{"01110", "10001", "00001", "00010", "00100", "01000", "11111"},
		{"11110", "00001", "00001", "01110", "00001", "00001", "11110"},
		{"00010", "00110", "01010", "10010", "11111", "00010", "00010"},
		{"11111", "10000", "11110", "00001", "00001", "10001", "01110"},
		{"00110", "01000", "10000", "11110", "10001", "10001", "01110"},
		{"11111", "00001", "00010", "00100", "01000", "01000", "01000"},
		{"01110", "10001", "10001", "01110", "10001", "10001", "01110"},
		{"01110", "10001", "10001", "01111", "00001", "00010", "01100"},
	};

	private static final Random srandom = new Random();

	/** A random code of four digits. */
	static String captchaCode() {
		return String.format("%04d", srandom.nextInt(10000));
	}

	/** The code drawn as a 120x44 PNG: jittered digits over noise lines. */
	static byte[] captcha(String code) {
		int w = 120, h = 44, scale = 4;
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		fill(img, 0, 0, w, h, 0xF2F0E6);
		for (int i = 0; i < 6; i++)
			line(img, srandom.nextInt(w), srandom.nextInt(h), srandom.nextInt(w), srandom.nextInt(h),
					0x9090A0 + srandom.nextInt(0x40));
		for (int c = 0; c < code.length(); c++) {
			String[] glyph = DIGITS[code.charAt(c) - '0'];
			int x0 = 8 + c * 28 + srandom.nextInt(4);
			int y0 = 4 + srandom.nextInt(8);
			int color = new int[] {0x1E3C8C, 0x8C1E1E, 0x1E6E2E, 0x5A1E8C}[c % 4];
			for (int y = 0; y < 7; y++)
				for (int x = 0; x < 5; x++)
					if (glyph[y].charAt(x) == '1')
						fill(img, x0 + x * scale, y0 + y * scale, scale, scale, color);
		}
		return png(img);
	}

	/** A square of one colour that the uid picks: the avatar of a user who uploaded none. */
	static byte[] defaultAvatar(int uid) {
		int[] colors = {0x4A90D9, 0xD9804A, 0x5CB85C, 0x9B59B6, 0xE0B53A, 0x3AB0B0};
		BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
		fill(img, 0, 0, 96, 96, colors[Math.abs(uid) % colors.length]);
		fill(img, 32, 20, 32, 32, 0xFFFFFF);
		fill(img, 20, 60, 56, 36, 0xFFFFFF);
		return png(img);
	}

	/** The startup ad when the site has no ad picture: two colour bands. */
	static byte[] startupAd() {
		BufferedImage img = new BufferedImage(360, 640, BufferedImage.TYPE_INT_RGB);
		fill(img, 0, 0, 360, 640, 0x2B6CB0);
		fill(img, 0, 440, 360, 200, 0xF6AD55);
		return png(img);
	}

	private static void fill(BufferedImage img, int x0, int y0, int w, int h, int rgb) {
		for (int y = Math.max(0, y0); y < Math.min(img.getHeight(), y0 + h); y++)
			for (int x = Math.max(0, x0); x < Math.min(img.getWidth(), x0 + w); x++)
				img.setRGB(x, y, rgb);
	}

	private static void line(BufferedImage img, int x0, int y0, int x1, int y1, int rgb) {
		int steps = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0));
		for (int i = 0; i <= steps; i++) {
			int x = steps == 0 ? x0 : x0 + (x1 - x0) * i / steps;
			int y = steps == 0 ? y0 : y0 + (y1 - y0) * i / steps;
			fill(img, x, y, 2, 2, rgb);
		}
	}

	static byte[] png(BufferedImage img) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}
}
