package com.eltera.brel.download;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;

/**
 * Lists the device's TrueType fonts with the full names that the font files give themselves.
 */
public class FontManager {
	private static final int TAG_NAME = 0x6E616D65;						// 'name' table tag
	private static final int NAME_FULL = 4;								// name id of the full font name

	/**
	 * Maps the absolute path of every .ttf file in the system fonts folder to its full name. A
	 * file that can't be read is left out.
	 */
	public static HashMap<String, String> enumerateFonts() {
		HashMap<String, String> hmFonts = new HashMap<String, String>();
		File[] fFonts = new File(Environment.getRootDirectory(), "fonts").listFiles();
		if (fFonts != null) {
			for (File fFont : fFonts) {
				if (fFont.getName().toLowerCase().endsWith(".ttf")) {
					String sName = getFontName(fFont);
					if (sName != null) {
						hmFonts.put(fFont.getAbsolutePath(), sName);
					}
				}
			}
		}
		return hmFonts;
	}

	// Reads the full name from the font's 'name' table, or returns null
	private static String getFontName(File fFont) {
		try (RandomAccessFile raFont = new RandomAccessFile(fFont, "r")) {
			raFont.seek(4);
			int iTables = raFont.readUnsignedShort();
			for (int t = 0; t < iTables; t++) {
				// The table directory follows the 12 byte header, 16 bytes an entry.
				raFont.seek(12 + 16 * t);
				int iTag = raFont.readInt();
				raFont.skipBytes(4);
				long lTable = raFont.readInt() & 0xffffffffL;
				if (iTag == TAG_NAME) {
					raFont.seek(lTable + 2);
					int iCount = raFont.readUnsignedShort();
					long lStrings = lTable + raFont.readUnsignedShort();
					for (int i = 0; i < iCount; i++) {
						raFont.seek(lTable + 6 + 12 * i);
						int iPlatform = raFont.readUnsignedShort();
						raFont.skipBytes(4);
						int iNameId = raFont.readUnsignedShort();
						int iLength = raFont.readUnsignedShort();
						int iOffset = raFont.readUnsignedShort();
						if (iNameId == NAME_FULL) {
							byte[] bName = new byte[iLength];
							raFont.seek(lStrings + iOffset);
							raFont.readFully(bName);
							// Macintosh names are one byte a character, the others UTF-16.
							return new String(bName, iPlatform == 1 ? "ISO-8859-1" : "UTF-16BE");
						}
					}
				}
			}
		} catch (IOException e) {
		}
		return null;
	}
}
