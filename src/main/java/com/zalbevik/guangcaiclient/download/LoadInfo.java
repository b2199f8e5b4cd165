package com.zalbevik.guangcaiclient.download;

/**
 * A download's size and bytes done, as its ProgressBar shows them.
 */
public class LoadInfo 
{
	private int fileSize;
	private int complete;

	public LoadInfo(int fileSize, int complete) {
		this.fileSize = fileSize;
		this.complete = complete;
	}
	public int getFileSize() {
		return fileSize;
	}
	public int getComplete() {
		return complete;
	}
}
