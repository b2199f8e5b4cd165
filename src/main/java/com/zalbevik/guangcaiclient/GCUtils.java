package com.zalbevik.guangcaiclient;

import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

public class GCUtils 
{
	/**
	 * A size in KB below a megabyte, in MB from there on, with two decimals.
	 */
	public static String bytes2kb(long bytes)
	{
		if (bytes < 1024 * 1024)
			return String.format("%.2fKB", bytes / 1024.0);
		return String.format("%.2fMB", bytes / (1024.0 * 1024));
	}

	/**
	 * An ACTION_VIEW Intent for a "file:///" path, typed by its extension.
	 */
	public static Intent getOpenFileIntent(String filePath)
	{
		String extension = MimeTypeMap.getFileExtensionFromUrl(filePath).toLowerCase();
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse(filePath), type);
		return intent;
	}
}
