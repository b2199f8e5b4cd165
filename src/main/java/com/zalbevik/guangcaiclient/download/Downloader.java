package com.zalbevik.guangcaiclient.download;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.zalbevik.guangcaiclient.download.Dao.Segment;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Downloads one url into localfile with threadcount threads, each writing its own segment
 * through HTTP Range requests and saving its progress, so that a download resumes where it stopped.
 */
public class Downloader 
{
	private String urlstr;
	private String localfile;
	private int threadcount;
	private volatile Handler mHandler;
	private Dao dao;
	private List<Segment> segments;
	/**
	 * The segments of the running download, null while stopped; a thread of an earlier run stops
	 * as soon as it sees another list here.
	 */
	private volatile List<Segment> running;

	public Downloader(String urlstr, String localfile, int threadcount, Context context, Handler mHandler) 
	{
		this.urlstr = urlstr;
		this.localfile = localfile;
		this.threadcount = threadcount;
		this.mHandler = mHandler;
		this.dao = Dao.getInstance(context);
	}

	public String getUrlstr() {
		return urlstr;
	}
	public String getLocalfile() {
		return localfile;
	}
	public void setmHandler(Handler mHandler) {
		this.mHandler = mHandler;
	}
	public boolean isdownloading() {
		return running != null;
	}

	/**
	 * The size and bytes done of the saved segments; a first call asks the server for the size,
	 * allocates the file and saves its segments. Null when the server or the file fails.
	 */
	public LoadInfo getDownloaderInfors() 
	{
		List<Segment> saved = dao.getInfos(urlstr);
		if (saved.isEmpty())
		{
			int fileSize;
			try
			{
				fileSize = init();
			} catch (IOException e)
			{
				e.printStackTrace();
				return null;
			}
			int range = fileSize / threadcount;
			for (int i = 0; i < threadcount; i++)
			{
				int end = (i == threadcount - 1) ? fileSize - 1 : (i + 1) * range - 1;
				saved.add(new Segment(i, i * range, end, 0));
			}
			dao.saveInfos(saved, urlstr, localfile);
		}
		segments = saved;
		int fileSize = 0;
		int complete = 0;
		for (Segment s : saved)
		{
			fileSize += s.endPos - s.startPos + 1;
			complete += s.completeSize;
		}
		return new LoadInfo(fileSize, complete);
	}

	private int init() throws IOException 
	{
		HttpURLConnection conn = (HttpURLConnection) new URL(urlstr).openConnection();
		conn.setConnectTimeout(5000);
		try
		{
			int fileSize = conn.getContentLength();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK || fileSize <= 0)
				throw new IOException("no size for " + urlstr);
			RandomAccessFile file = new RandomAccessFile(localfile, "rw");
			file.setLength(fileSize);
			file.close();
			return fileSize;
		} finally
		{
			conn.disconnect();
		}
	}

	/**
	 * Starts one thread per segment, unless the download runs already.
	 */
	public synchronized void download() 
	{
		if (running != null) return;
		running = segments;
		for (Segment s : segments)
		{
			new DownloadThread(s, segments).start();
		}
	}

	public void pause() {
		running = null;
	}
	public void reset() {
		running = null;
		segments = null;
	}
	public void delete(String urlstr) {
		dao.delete(urlstr);
	}

	private class DownloadThread extends Thread 
	{
		private Segment segment;
		private List<Segment> run;

		DownloadThread(Segment segment, List<Segment> run) {
			this.segment = segment;
			this.run = run;
		}

		@Override
		public void run() 
		{
			int start = segment.startPos + segment.completeSize;
			if (start > segment.endPos) return;
			HttpURLConnection conn = null;
			try
			{
				conn = (HttpURLConnection) new URL(urlstr).openConnection();
				conn.setConnectTimeout(5000);
				conn.setRequestProperty("Range", "bytes=" + start + "-" + segment.endPos);
				InputStream in = conn.getInputStream();
				RandomAccessFile file = new RandomAccessFile(localfile, "rw");
				try
				{
					file.seek(start);
					byte[] buffer = new byte[4096];
					int length;
					while ((length = in.read(buffer)) != -1 && running == run)
					{
						file.write(buffer, 0, length);
						segment.completeSize += length;
						dao.updateInfos(segment.threadId, segment.completeSize, urlstr);
						Message message = Message.obtain();
						message.what = 1;
						message.obj = urlstr;
						message.arg1 = length;
						mHandler.sendMessage(message);
					}
				} finally
				{
					file.close();
					in.close();
				}
			} catch (IOException e)
			{
				e.printStackTrace();
			} finally
			{
				if (conn != null) conn.disconnect();
			}
		}
	}
}
