/*
 * Holds one app-wide map from url to Downloader, so a download started on one screen can be found
 * again by a later one.
 */
package com.zalbevik.guangcaiclient;

import android.app.Application;

import com.zalbevik.guangcaiclient.download.Downloader;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the downloaders, by url, across DownloadActivity screens.
 */
public class GCApplication extends Application 
{
	/**
	 * setDownloaders replaces this whole map instead of changing its entries.
	 */
	private Map<String,Downloader> downloaders = new HashMap<String,Downloader>();

	public Map<String,Downloader> getDownloaders() {
		return downloaders;
	}
	public void setDownloaders(Map<String,Downloader> downloaders) {
		this.downloaders = downloaders;
	}
}
