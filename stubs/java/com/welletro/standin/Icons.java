/*
 * Stand-in (see Companion): the file-type icons a computer's companion hands out. Each file
 * extension has an icon index (listing key II) that stays the same from run to run, so icons the
 * device has stored stay right; the icon itself is drawn here as a PNG: a page with a folded
 * corner and a band in a colour of its own for each extension.
 */
package com.welletro.standin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

final class Icons {

	private static final int DEFAULT_SIZE = 48;
	private static final int MAX_SIZE = 256;

	/** Extensions by the icon index handed out for them. */
	private static final Map<Integer, String> EXTENSIONS = new ConcurrentHashMap<Integer, String>();

	private Icons() {
	}

	/**
	 * The icon index of a file name's extension, or ComputerFolder.NO_ICON when it has none.
	 */
	static int indexFor(String fileName) {
		int dot = fileName.lastIndexOf('.');
		if (dot <= 0 || dot == fileName.length() - 1) {
			return ComputerFolder.NO_ICON;
		}
		String ext = fileName.substring(dot + 1).toLowerCase(Locale.US);
		int index = (ext.hashCode() & 0x7fffffff) % 1000000 + 1;
		EXTENSIONS.put(index, ext);
		return index;
	}

	/**
	 * The PNG of an index handed out before, width x height pixels (0 means 48), or null.
	 */
	static byte[] png(int index, int width, int height) throws IOException {
		String ext = EXTENSIONS.get(index);
		if (ext == null) {
			return null;
		}
		int w = width > 0 ? Math.min(width, MAX_SIZE) : DEFAULT_SIZE;
		int h = height > 0 ? Math.min(height, MAX_SIZE) : DEFAULT_SIZE;
		int hash = ext.hashCode();
		int band = rgba(64 + (hash & 0x7f), 64 + ((hash >> 7) & 0x7f), 64 + ((hash >> 14) & 0x7f));

		int left = w / 6, right = w - w / 6, top = h / 12, bottom = h - h / 12;
		int fold = Math.max(1, (right - left) / 3);
		int bandTop = top + (bottom - top) * 11 / 20, bandBottom = top + (bottom - top) * 4 / 5;

		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		DeflaterOutputStream pixels = new DeflaterOutputStream(raw);
		for (int y = 0; y < h; y++) {
			pixels.write(0); // no filter
			for (int x = 0; x < w; x++) {
				int c;
				boolean inCorner = x >= right - fold && y < top + fold;
				if (x < left || x >= right || y < top || y >= bottom) {
					c = 0;
				} else if (inCorner && x - (right - fold) > y - top) {
					c = 0;
				} else if (inCorner && x - (right - fold) == y - top) {
					c = rgba(96, 96, 96);
				} else if (inCorner && (x == right - fold || y == top + fold - 1)) {
					c = rgba(96, 96, 96);
				} else if (inCorner) {
					c = rgba(208, 208, 208);
				} else if (x == left || x == right - 1 || y == top || y == bottom - 1) {
					c = rgba(96, 96, 96);
				} else if (y >= bandTop && y < bandBottom) {
					c = band;
				} else {
					c = rgba(255, 255, 255);
				}
				pixels.write(c >>> 24);
				pixels.write(c >>> 16);
				pixels.write(c >>> 8);
				pixels.write(c);
			}
		}
		pixels.close();

		ByteArrayOutputStream png = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(png);
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
		DataOutputStream head = new DataOutputStream(ihdr);
		head.writeInt(w);
		head.writeInt(h);
		head.write(new byte[] { 8, 6, 0, 0, 0 }); // 8 bits, RGBA, deflate, no filter, no interlace
		chunk(out, "IHDR", ihdr.toByteArray());
		chunk(out, "IDAT", raw.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return png.toByteArray();
	}

	private static int rgba(int r, int g, int b) {
		return (r << 24) | (g << 16) | (b << 8) | 0xff;
	}

	private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
		byte[] name = type.getBytes("US-ASCII");
		CRC32 crc = new CRC32();
		crc.update(name);
		crc.update(data);
		out.writeInt(data.length);
		out.write(name);
		out.write(data);
		out.writeInt((int) crc.getValue());
	}
}
