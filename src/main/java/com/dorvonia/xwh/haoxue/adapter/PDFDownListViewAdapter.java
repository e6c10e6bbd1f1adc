/*
 * Lists PDF files, each with a title and one button that either opens a local copy or starts a
 * download. The local path is the external storage directory, then APPConf.LOCAL_DOWNLOAD_PATH,
 * then "pdf_" and the last path segment of the item's download URL. The existence check, the open
 * action and the download target all build this same path, so they have to be kept in step. Which
 * of the two button states applies is decided each time the row is bound.
 */
package com.dorvonia.xwh.haoxue.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.dorvonia.xwh.haoxue.activity.R;
import com.dorvonia.xwh.haoxue.consts.APPConf;
import com.dorvonia.xwh.haoxue.entity.PDFFileEntity;
import com.dorvonia.xwh.haoxue.util.NativeDownUtil;

import java.io.File;
import java.util.ArrayList;

public class PDFDownListViewAdapter extends BaseAdapter {
	
	private ArrayList<PDFFileEntity> data;
	private Context mContext;
	
	public PDFDownListViewAdapter(ArrayList<PDFFileEntity> data,Context mContext) {
		super();
		this.data = data;
		this.mContext=mContext;
	}


	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the PDFFileEntity.
		return position;
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A recycled view is bound again to the row it now shows.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.pdf_listview_single, null);
		}
		// No holder is cached, so both views are looked up on every bind.
		TextView mTextView=(TextView) convertView.findViewById(R.id.pdf_title);
		Button mButton=(Button)convertView.findViewById(R.id.pdf_opr_btn);
		// Concatenating with an empty string turns a null title into the text "null" instead of
		// throwing.
		mTextView.setText(data.get(position).getTitle()+"");
		// A URL ending in "docs/intro.pdf" gives "intro.pdf", so the local file is named
		// "pdf_intro.pdf".
		final String filename=new File(data.get(position).getDownUrl()).getName();
		File file=new File(Environment.getExternalStorageDirectory() + APPConf.LOCAL_DOWNLOAD_PATH +"pdf_" + filename);
		// Checked only at bind time; a file that finishes downloading later shows the view button
		// only after the list rebinds this row.
		if(file.exists()&&file.isFile()){
			mButton.setBackgroundResource(R.drawable.pdf_view_btn);
			mButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					 Intent i = new Intent(Intent.ACTION_VIEW);
					 i.addCategory(Intent.CATEGORY_DEFAULT);
					 // Starting an activity from a context that is not an Activity requires this
					 // flag.
					 i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					 Uri uri = Uri.fromFile(new File(Environment.getExternalStorageDirectory() + APPConf.LOCAL_DOWNLOAD_PATH +"pdf_" + filename));
					 // A file URI tagged as PDF, handed to whichever installed app accepts that
					 // type.
					 i.setDataAndType(uri, "application/pdf");
					 mContext.startActivity(i);
				}
			});
		}else{
			mButton.setBackgroundResource(R.drawable.pdf_down_btn);
			mButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// Targets the same directory and "pdf_" name that the existence check
						// above looks for.
						NativeDownUtil.download(data.get(position).getDownUrl(), APPConf.LOCAL_DOWNLOAD_PATH, "pdf_" + filename, "课程中心 HD", data.get(position).getTitle(),mContext);
					} catch (Exception e) {
						// retry with the site prefix prepended to a relative download url
						NativeDownUtil.download("http://www.download-host.example/"+data.get(position).getDownUrl(), APPConf.LOCAL_DOWNLOAD_PATH, "pdf_" + filename, "课程中心 HD", data.get(position).getTitle(),mContext);
					}
				}
			});
		}
		return convertView;
	}

}
