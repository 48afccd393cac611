package com.eltera.brel.download;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;

/**
 * Hands one new file to the media scanner, so that it shows up in the gallery at once.
 */
public class SingleMediaScanner {
	public SingleMediaScanner(Context context, File file) {
		MediaScannerConnection.scanFile(context, new String[] { file.getAbsolutePath() }, null, null);
	}
}
