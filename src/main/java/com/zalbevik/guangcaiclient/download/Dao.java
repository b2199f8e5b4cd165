/*
 * Persists each download's byte ranges in one SQLite table, one row per thread segment keyed by
 * url, so progress outlives the process. getInstance hands out one shared helper; saveInfos
 * inserts a download's rows once, updateInfos overwrites one thread's written count as bytes
 * arrive, getInfos and getUrlList read the rows back, and delete or deleteByLocalfile remove them.
 */
package com.zalbevik.guangcaiclient.download;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The download records: one row per segment of a download, kept until it finishes or is deleted.
 */
public class Dao extends SQLiteOpenHelper 
{
	private static Dao dao;

	/**
	 * One thread's part of a download: bytes startPos to endPos, of which completeSize are written.
	 */
	public static class Segment 
	{
		/**
		 * Offsets are inclusive: startPos 0 and endPos 9 cover 10 bytes, and the next byte to
		 * fetch is startPos + completeSize.
		 */
		public int threadId, startPos, endPos, completeSize;

		public Segment(int threadId, int startPos, int endPos, int completeSize) {
			this.threadId = threadId;
			this.startPos = startPos;
			this.endPos = endPos;
			this.completeSize = completeSize;
		}
	}

	private Dao(Context context) 
	{
		super(context, "download.db", null, 1);
	}

	public static synchronized Dao getInstance(Context context) 
	{
		// Keeps the application context rather than the caller's, so the shared instance does not
		// hold on to an activity.
		if (dao == null) dao = new Dao(context.getApplicationContext());
		return dao;
	}

	@Override
	public void onCreate(SQLiteDatabase db) 
	{
		// thread_id repeats across downloads, so rows are told apart by url together with
		// thread_id.
		db.execSQL("create table download_info(_id integer primary key autoincrement, thread_id integer, "
				+ "start_pos integer, end_pos integer, complete_size integer, url text, localfile text)");
	}

	/**
	 * Empty: at schema version 1 there is nothing to migrate.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{
	}

	public void saveInfos(List<Segment> segments, String urlstr, String localfile) 
	{
		SQLiteDatabase db = getWritableDatabase();
		for (Segment s : segments)
		{
			// Each row repeats url and localfile, and the table has no unique key, so calling this
			// again for the same url adds a second set of rows.
			db.execSQL("insert into download_info(thread_id, start_pos, end_pos, complete_size, url, localfile) values (?,?,?,?,?,?)",
					new Object[]{s.threadId, s.startPos, s.endPos, s.completeSize, urlstr, localfile});
		}
	}

	public List<Segment> getInfos(String urlstr) 
	{
		List<Segment> list = new ArrayList<Segment>();
		// Ordering by thread_id returns segments in creation order; an unknown url gives an empty
		// list, which Downloader treats as a first download.
		Cursor cursor = getReadableDatabase().rawQuery(
				"select thread_id, start_pos, end_pos, complete_size from download_info where url=? order by thread_id", new String[]{urlstr});
		while (cursor.moveToNext())
		{
			list.add(new Segment(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2), cursor.getInt(3)));
		}
		cursor.close();
		return list;
	}

	public void updateInfos(int threadId, int completeSize, String urlstr) 
	{
		// Stores the absolute count so far, not an increment, so repeating the same update leaves
		// the row unchanged.
		getWritableDatabase().execSQL("update download_info set complete_size=? where thread_id=? and url=?",
				new Object[]{completeSize, threadId, urlstr});
	}

	/**
	 * One map {url, localfile} per download.
	 */
	public List<Map<String,String>> getUrlList() 
	{
		List<Map<String,String>> list = new ArrayList<Map<String,String>>();
		// distinct collapses the per-segment rows to one entry per url and localfile pair.
		Cursor cursor = getReadableDatabase().rawQuery("select distinct url, localfile from download_info", null);
		while (cursor.moveToNext())
		{
			Map<String,String> map = new HashMap<String,String>();
			map.put("url", cursor.getString(0));
			map.put("localfile", cursor.getString(1));
			list.add(map);
		}
		cursor.close();
		return list;
	}

	public void delete(String urlstr) 
	{
		// Drops every segment row of that download at once.
		getWritableDatabase().delete("download_info", "url=?", new String[]{urlstr});
	}

	public void deleteByLocalfile(String localfile) 
	{
		getWritableDatabase().delete("download_info", "localfile=?", new String[]{localfile});
	}
}
