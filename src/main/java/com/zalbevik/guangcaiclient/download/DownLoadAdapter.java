/*
 * Turns a list of string maps, one per download, into list rows that show a name, a URL and size
 * text, with either a start/pause pair and a progress bar or an open button. Each row is built
 * once for its position, cached, and handed back unchanged. The visibility and progress that
 * DownloadActivity later sets on a row's views therefore stay with that item. Each map needs the
 * keys "name", "url", "fileSize", "complete" and "downloading", and the numeric ones must parse
 * wherever they are read.
 */
package com.zalbevik.guangcaiclient.download;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalbevik.guangcaiclient.GCUtils;
import com.zalbevik.guangcaiclient.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("InflateParams")
public class DownLoadAdapter extends BaseAdapter 
{
	/**
	 * Called back from getView to restart rows whose item is marked as downloading.
	 */
	private DownloadActivity activity;
	private LayoutInflater mInflater;    
	private List<Map<String,String>> data;   
	/**
	 * Each position keeps the row built for it, as its buttons and bar hold that item's state.
	 */
	private Map<Integer,View> rows = new HashMap<Integer,View>();
	private View.OnClickListener click;
	public DownLoadAdapter(DownloadActivity activity,List<Map<String,String>> data) 
	{
		this.activity = activity;
		mInflater = LayoutInflater.from(activity);
		this.data = data;
	}
	/**
	 * Swaps in the new list and drops every cached row, so each position is rebuilt from the new
	 * maps and never shows the views of the old item at that position.
	 */
	public void refresh(List<Map<String,String>> data)
	{
		this.data = data;
		rows.clear();
		this.notifyDataSetChanged();
	}
	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public boolean hasStableIds() {
		// The list then hands a row back to the position it was built for.
		return true;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A row is filled once, when it is inflated for its position, and returned as it was after
		// that; a convertView from another position is not reused.
		Map<String,String> bean = data.get(position);    
		convertView = rows.get(position);
		if (convertView == null)
		{
			convertView = mInflater.inflate(R.layout.download_list_item, null);
			rows.put(position, convertView);
			ViewHolder holder = new ViewHolder();
			holder.resouceName	 	= (TextView) convertView.findViewById(R.id.tv_resouce_name);
			holder.url 				= (TextView) convertView.findViewById(R.id.tv_url);
			holder.fileSize 		= (TextView) convertView.findViewById(R.id.tv_file_size);
			holder.startDownload 	= (ImageView) convertView.findViewById(R.id.btn_start);
			holder.pauseDownload 	= (ImageView) convertView.findViewById(R.id.btn_pause);
			holder.openDownload 	= (ImageView) convertView.findViewById(R.id.btn_openFile);
			holder.progress 		= (ProgressBar) convertView.findViewById(R.id.progress);
			convertView.setTag(holder);
			
			holder.resouceName.setText(bean.get("name"));
			holder.url.setText(bean.get("url"));
			// An empty URL marks a file already on disk with no download record: only the open
			// button stays visible, and the size is shown once.
			if ("".equalsIgnoreCase(bean.get("url")))
			{
				holder.startDownload.setVisibility(View.GONE);
				holder.pauseDownload.setVisibility(View.GONE);
				holder.openDownload.setVisibility(View.VISIBLE);
				holder.progress.setVisibility(View.GONE);
				holder.fileSize.setText(GCUtils.bytes2kb(Long.parseLong(bean.get("fileSize"))));
			}
			else
			{
				// Example: fileSize "2048" and complete "1024" give a half-full bar and the text
				// bytes2kb(2048)/bytes2kb(1024), with the total first.
				holder.progress.setMax(Integer.parseInt(bean.get("fileSize")));
				holder.progress.setProgress(Integer.parseInt(bean.get("complete")));
				holder.fileSize.setText(GCUtils.bytes2kb(Long.parseLong(bean.get("fileSize")))+"/"+GCUtils.bytes2kb(Long.parseLong(bean.get("complete"))));
				// A row whose item was downloading is restarted through the activity as soon as it
				// is built, with its start button passed as the view the activity works from.
				if (Integer.parseInt(bean.get("downloading")) == 1)
				{
					activity.startDownload(holder.startDownload);
				}
			}
			
		} 
		return convertView;
	}  
	
	/**
	 * Holds the row's child views and is stored as the row's tag.
	 */
	private class ViewHolder 
	{  
		public TextView resouceName;
		public TextView url;
		public TextView fileSize;
		public ImageView startDownload ;
		public ImageView pauseDownload ;
		public ImageView openDownload ;
		public ProgressBar progress;
	}
	
	public View.OnClickListener getClick() {
		return click;
	}
	public void setClick(View.OnClickListener click) {
		this.click = click;
	}
}
