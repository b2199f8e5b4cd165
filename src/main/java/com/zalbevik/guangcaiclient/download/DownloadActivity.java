/*
 * Lists downloads in progress and files already in the download folder, and starts, pauses, opens
 * and deletes them from buttons in each row. On creation it takes the URL-to-Downloader map from
 * the application and fills it from the Dao when it is empty. It then builds row maps for the
 * requested URL, for tracked downloads whose file exists, and for the other files in the folder,
 * and hands them to DownLoadAdapter. Starting a download runs a DownloadTask, which finds or
 * creates the Downloader, registers the row's progress bar under its URL and calls download().
 * Progress messages then reach mHandler, which advances that bar and either finishes or pauses the
 * download. Each time entries are added or removed, the map is written back to the application.
 */
package com.zalbevik.guangcaiclient.download;

import android.annotation.SuppressLint;
import android.app.ListActivity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalbevik.guangcaiclient.GCApplication;
import com.zalbevik.guangcaiclient.GCUtils;
import com.zalbevik.guangcaiclient.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DownloadActivity extends ListActivity 
{

	/**
	 * Holds the progress bar of each started row, keyed by URL; showProgress fills it and mHandler
	 * looks bars up by the URL carried in each message.
	 */
	private Map<String,ProgressBar> progressBars = new HashMap<String,ProgressBar>();
	private GCApplication app ;
	/**
	 * Keyed by the same URL string that is shown in each row's URL field, which pauseDownload and
	 * the low-space branch read back to look entries up.
	 */
	private Map<String,Downloader> downloaders ;
	/**
	 * Passed to every Downloader this activity builds.
	 */
	private static  int threadcount = 1;  
	/**
	 * Download folder with a trailing slash, set in showListView; file paths are formed by
	 * appending a row's name to it.
	 */
	private static String SD_PATH ;
	
	
	private String getFilePath()
	{
		// Both branches keep the trailing slash, so callers can append a file name directly.
		String file_path = "/gcapp/download/";
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			file_path= Environment.getExternalStorageDirectory().getAbsolutePath() +file_path;
		}else
		{
			file_path = Environment.getDataDirectory() + file_path;
		}
		return file_path;
	}
	
	/**
	 * Resolves both paths canonically, so ".." segments count: a name like "../x" resolves outside
	 * the folder and gives false. The separator appended to the base stops a sibling folder whose
	 * name merely begins with the folder's name from matching. An IOException gives false, so
	 * callers skip the action.
	 */
	private boolean isInsideDownloadPath(File file)
	{
		try
		{
			String base = new File(SD_PATH).getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e)
		{
			return false;
		}
	}
	
	/**
	 * Returns whole megabytes, rounded down: 300 free blocks of 4096 bytes are 1,228,800 bytes,
	 * which gives 1.
	 */
	private long getSDFreeSize()
    {
        //取得SD卡文件路径
        File path = Environment.getExternalStorageDirectory();
        StatFs sf = new StatFs(path.getPath());
        //获取单个数据块的大小(Byte)
        long blockSize = sf.getBlockSize();
        //空闲的数据块的数量
        long freeBlocks = sf.getAvailableBlocks();
        //返回SD卡空闲大小
        return (freeBlocks * blockSize)/1024 /1024; //单位MB
    }
	
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler()
	{
		// Handles only what == 1, where obj is the URL and arg1 is the number of bytes just
		// received for it; messages for a URL with no registered bar are dropped.
		public void handleMessage(Message msg)
		{
			if(msg.what ==1)
			{
				String url = (String) msg.obj; 
				int length = msg.arg1;
				ProgressBar bar = progressBars.get(url); 
				if (bar == null) return;
				LinearLayout layout = (LinearLayout) bar.getParent();
				bar.incrementProgressBy(length); 
				
				TextView file_size =  (TextView) layout.findViewById(R.id.tv_file_size);
				file_size.setText(GCUtils.bytes2kb(bar.getMax())+"/"+GCUtils.bytes2kb(bar.getProgress()));
				
				
				// Completion is detected by exact equality, so the bar's max must be the file size
				// set in showProgress.
				if(bar.getProgress() == bar.getMax())
				{
					file_size.setText(GCUtils.bytes2kb(bar.getMax()));
					
					TextView resouceName =  (TextView) layout.findViewById(R.id.tv_resouce_name);
					Toast.makeText(DownloadActivity.this, "["+resouceName.getText()+"]下载完成！",Toast.LENGTH_SHORT).show();
					// The finished row loses its bar and keeps its size text with the open button.
					layout.removeView(bar);
					// delete and reset are reached through the map, so they must run before the
					// URL's entry is removed below.
					downloaders.get(url).delete(url);
					downloaders.get(url).reset(); 
					progressBars.remove(url);
					downloaders.remove(url);
					app.setDownloaders(downloaders);
					
					ImageView btn_start =  (ImageView)layout.findViewById(R.id.btn_start); 
					ImageView btn_pause =  (ImageView)layout.findViewById(R.id.btn_pause); 
					ImageView btn_openFile =  (ImageView)layout.findViewById(R.id.btn_openFile); 
					
					
					btn_pause.setVisibility(View.GONE);
					btn_start.setVisibility(View.GONE);
					btn_openFile.setVisibility(View.VISIBLE);
					
					
					
				}else if(getSDFreeSize()<=1)
				{
					// Checked on each progress message that does not finish the download: with 1
					// MB or less free on external storage, the download is paused and the row
					// shows its start button again.
					Toast.makeText(DownloadActivity.this, "内存空间不足!", Toast.LENGTH_SHORT).show();  
					
					// The URL is read back from the row's text, which holds the same string used
					// as the map key.
					String urlstr = ((TextView)layout.findViewById(R.id.tv_url)).getText().toString();
					downloaders.get(urlstr).pause();
					
					ImageView btn_start =  (ImageView)layout.findViewById(R.id.btn_start); 
					ImageView btn_pause =  (ImageView)layout.findViewById(R.id.btn_pause); 
					ImageView btn_openFile =  (ImageView)layout.findViewById(R.id.btn_openFile); 
					
					
					btn_pause.setVisibility(View.GONE);
					btn_start.setVisibility(View.VISIBLE);
					btn_openFile.setVisibility(View.GONE);
					
				}
				
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Android requires the custom title to be requested before setContentView and its layout
		// to be set after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		this.setContentView(R.layout.download_list);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.download_titlebar);
		
		showListView();
	}
	
	private void showListView()
	{
		// Runs first so that the Downloader map is ready before rows are built from it. SD_PATH is
		// set next, before the adapter exists, because building a downloading row calls
		// startDownload, which reads it.
		initDownloaders(); 
		SD_PATH = getFilePath();
		File path = new File(SD_PATH);
		// Created so that the folder listing below has a directory to read.
		if (!path.exists()) path.mkdirs();
		
		
		Bundle bundle = getIntent().getExtras();
		String url = bundle.getString("url");
		String name = bundle.getString("name");
		
		List<Map<String,String>> data = new ArrayList<Map<String,String>>();
		// A non-empty URL from the intent becomes the first entry, with zero sizes and marked as
		// downloading, so the adapter starts it when its row is built.
		if (!"".equalsIgnoreCase(url))
		{
			Map<String,String> map = new HashMap<String,String>();
			map.put("name",name);
			map.put("url", url);
			map.put("fileSize", "0");
			map.put("complete", "0");
			map.put("downloading", "1");
			data.add(map);
		}
		
		List<String> fileNameList = new ArrayList<String>();
		Iterator<Map.Entry<String,Downloader>> it = downloaders.entrySet().iterator();
		while(it.hasNext())
		{
			Map.Entry<String,Downloader> pairs = it.next();
			Downloader downloader = pairs.getValue();
			String localfile = downloader.getLocalfile();
			File file = new File(localfile);
			// Only downloads whose local file still exists are listed; records whose file is gone
			// are deleted from the Dao.
			if (file.exists()) 
			{
				Map<String,String> map = new HashMap<String,String>();
				map.put("name", file.getName());
				map.put("url", downloader.getUrlstr());
				map.put("fileSize", downloader!=null?downloader.getDownloaderInfors().getFileSize()+"":"0");
				map.put("complete", downloader!=null?downloader.getDownloaderInfors().getComplete()+"":"0");
				map.put("downloading", downloader!=null&&downloader.isdownloading()?"1":"0");
				data.add(map);
				
				fileNameList.add(file.getName());
				// When a listed file has the requested name, the entry at index 0 is removed; with
				// a non-empty URL that is the entry added above, so the existing row stands for
				// the request.
				if (file.getName().equalsIgnoreCase(name))
				{
					data.remove(0);
				}
			}else
			{
				Dao.getInstance(DownloadActivity.this).deleteByLocalfile(localfile);
			}
		}
		
		List<File> list = sort(path); 
		
		for (File file :list)
		{
			// Names already listed as downloads are skipped, so each file appears once; the rest
			// become finished files with an empty URL and complete equal to their length.
			if (!fileNameList.contains(file.getName()))
			{
				Map<String,String> map = new HashMap<String,String>();
				map.put("name", file.getName());
				map.put("url", "");
				map.put("fileSize", file.length()+"");
				map.put("complete", file.length()+"");
				map.put("downloading", "0");
				data.add(map);
				
				if (file.getName().equalsIgnoreCase(name))
				{
					data.remove(0);
				}
			}
		}
		
		DownLoadAdapter adapter = new DownLoadAdapter(this,data);
		setListAdapter(adapter);
	}
	/**
	 * Orders the folder's entries with directories first, then sorts each group by name in
	 * case-sensitive String order.
	 */
	private List<File> sort(File file)
	{
		List<File> list = new ArrayList<File>();
		for(File f:file.listFiles())
		{
			list.add(f);
		}
		
		Collections.sort(list, new Comparator<File>()
		{
			@Override
			public int compare(File o1, File o2) 
			{
				if (o1.isDirectory() && o2.isFile())  
					return -1;  
				if (o1.isFile() && o2.isDirectory())  
					return 1;  
				
				return o1.getName().compareTo(o2.getName());
			}
		});
		return list;
	}
	private void initDownloaders() 
	{
		app = (GCApplication) getApplicationContext();
		downloaders = app.getDownloaders();
		// The Dao is read only while the map is empty, so downloaders the application already
		// holds are kept together with their state.
		if (downloaders.size() == 0)
		{
			List<Map<String, String>> list = Dao.getInstance(DownloadActivity.this).getUrlList();
			
			for (Map<String, String> ch : list) 
			{
				Downloader downloader = new Downloader(ch.get("url"), ch.get("localfile"), threadcount, this, mHandler); 
				downloaders.put(ch.get("url"), downloader);
			}
			app.setDownloaders(downloaders);
		}
		
	}
	
	public void goBack(View v)
	{
		app.setDownloaders(downloaders);
		this.finish(); 
	}

	/**
	 * Acts on whichever button in the tapped row is visible, checked in the order start, pause,
	 * open; if none is visible, nothing happens.
	 */
	public void operateDownloadFile(View v)
	{
		RelativeLayout layout = (RelativeLayout) v;
		ImageView btn_start =  (ImageView)layout.findViewById(R.id.btn_start); 
		ImageView btn_pause =  (ImageView)layout.findViewById(R.id.btn_pause); 
		ImageView btn_openFile =  (ImageView)layout.findViewById(R.id.btn_openFile); 
		
		if (btn_start.getVisibility() == View.VISIBLE) 
		{
			startDownload(btn_start);
		}
		else if(btn_pause.getVisibility() == View.VISIBLE) 
		{
			pauseDownload(btn_pause);
		}
		else if(btn_openFile.getVisibility() == View.VISIBLE) 
		{
			openFile(btn_openFile);
		}
	}

	public void startDownload(View v)
	{
		// v must be a button whose parent is the row's RelativeLayout, which holds the name and
		// URL fields.
		RelativeLayout layout = (RelativeLayout) v.getParent();
		String resouceName =  ((TextView)layout.findViewById(R.id.tv_resouce_name)).getText().toString();
		String urlstr =  ((TextView)layout.findViewById(R.id.tv_url)).getText().toString();
		
		// The path is the folder plus the displayed name; a name that resolves outside the folder
		// stops the start without any message.
		String localfile = SD_PATH+resouceName;
		if (!isInsideDownloadPath(new File(localfile)))
			return;
		DownloadTask downloadTask = new DownloadTask(v); 
		downloadTask.execute(new String[]{urlstr,localfile});
	}
	
	/**
	 * Assumes the row is a LinearLayout whose second child is the progress bar, with v inside its
	 * RelativeLayout. The bar is set to the saved size and completed bytes before it is
	 * registered, so the handler's increments continue from that point.
	 */
	private void showProgress(LoadInfo loadInfo,String url,View v) 
	{
		RelativeLayout child = (RelativeLayout) v.getParent();  
		LinearLayout parent = (LinearLayout)child.getParent(); 
		ProgressBar bar = (ProgressBar)parent.getChildAt(1); 
		
		bar.setMax(loadInfo.getFileSize());
		bar.setProgress(loadInfo.getComplete()); 
		
		progressBars.put(url, bar);

	}
	public void pauseDownload(View v)
	{
		RelativeLayout child = (RelativeLayout) v.getParent();  
		String urlstr = ((TextView)child.findViewById(R.id.tv_url)).getText().toString();
		// The row's URL text must still be a key in downloaders.
		downloaders.get(urlstr).pause();
		
		ImageView btn_start =  (ImageView)((View)v.getParent()).findViewById(R.id.btn_start); 
		ImageView btn_pause =  (ImageView)((View)v.getParent()).findViewById(R.id.btn_pause); 
		ImageView btn_openFile =  (ImageView)((View)v.getParent()).findViewById(R.id.btn_openFile); 
		
		
		btn_pause.setVisibility(View.GONE);
		btn_start.setVisibility(View.VISIBLE);
		btn_openFile.setVisibility(View.GONE);
		
	}
	public void openFile(View v)
	{
		RelativeLayout layout = (RelativeLayout) v.getParent();  
		String fileName = ((TextView)layout.findViewById(R.id.tv_resouce_name)).getText().toString();
		if (!isInsideDownloadPath(new File(SD_PATH+fileName)))
			return;
		String filePath = "file:///"+SD_PATH+fileName;
		startActivity(GCUtils.getOpenFileIntent(filePath));
	}
	public void deleteFile(View v)
	{
		// Here v sits one level deeper, so the row LinearLayout is its grandparent.
		LinearLayout layout = (LinearLayout) v.getParent().getParent(); 
		String urlstr = ((TextView)layout.findViewById(R.id.tv_url)).getText().toString();
		String localfile =SD_PATH+((TextView)layout.findViewById(R.id.tv_resouce_name)).getText().toString();
		Dao.getInstance(this).deleteByLocalfile(localfile);
		
		// A running download is paused, so that its threads stop writing the deleted file.
		Downloader downloader = downloaders.remove(urlstr);
		if (downloader != null) downloader.pause();
		progressBars.remove(urlstr);
		app.setDownloaders(downloaders);
		
		// The file is deleted only when it exists and resolves inside the folder; the Dao record
		// and the map entry are removed either way.
		File file = new File(localfile);
		if (file.exists() && isInsideDownloadPath(file))
			file.delete();
		
		// Empties the row's views but leaves the item in the adapter's data.
		layout.removeAllViews();
	}
	
	/**
	 * Runs one start: onPreExecute and onPostExecute run on the UI thread and doInBackground on a
	 * worker thread, and the fields carry the row view, URL and Downloader between them.
	 */
	class DownloadTask extends AsyncTask<String,Integer,LoadInfo>
	{
		Downloader downloader = null;
		View v = null;  
		String urlstr = null;
		public DownloadTask(View v) {
			this.v = v;
		}

		@Override
		protected void onPreExecute()
		{
			ImageView btn_start =  (ImageView)((View)v.getParent()).findViewById(R.id.btn_start); 
			ImageView btn_pause =  (ImageView)((View)v.getParent()).findViewById(R.id.btn_pause); 
			ImageView btn_openFile =  (ImageView)((View)v.getParent()).findViewById(R.id.btn_openFile); 
			
			
			// The buttons switch to pause before the Downloader is looked up.
			btn_start.setVisibility(View.GONE);
			btn_pause.setVisibility(View.VISIBLE);
			btn_openFile.setVisibility(View.GONE);
		}
		
		@Override
		protected LoadInfo doInBackground(String... params) 
		{
			urlstr = params[0];
			String localfile = params[1];
            
			// An existing Downloader is reused and given this activity's handler, so its progress
			// messages reach mHandler, which holds the bars registered by showProgress.
			downloader = downloaders.get(urlstr);
			if (downloader == null) 
			{
				downloader = new Downloader(urlstr, localfile, threadcount, DownloadActivity.this, mHandler); 
				downloaders.put(urlstr, downloader);
				app.setDownloaders(downloaders);
			}else
			{
				downloader.setmHandler(mHandler);
			}
			System.out.println("doInBackground:" + downloaders.size());
			// The returned LoadInfo holds the file size and completed bytes that showProgress puts
			// on the bar.
			return downloader.getDownloaderInfors();
		}

		@Override
		protected void onPostExecute(LoadInfo loadInfo)
		{  
			// A null LoadInfo leaves the pause button showing and starts nothing; otherwise the
			// bar is registered before download() so that the first progress message finds it.
			if (loadInfo != null) 
			{
				showProgress(loadInfo,urlstr,v);
				downloader.download(); 
			}
		}
	}

}
