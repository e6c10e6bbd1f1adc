/*
 * Lists course names, given as plain strings, and shows three download counts for each course for
 * one user, read from DbHelper. Each getView runs getVideoOffLineListCount(userId, name), so every
 * bound row costs one lookup and the counts are as fresh as the last bind. Rows are inflated once
 * and their four TextViews are cached in a ViewHolder kept in the row's tag.
 */
package com.dorvonia.xwh.haoxue.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorvonia.xwh.haoxue.activity.R;
import com.dorvonia.xwh.haoxue.db.DbHelper;

import java.util.ArrayList;

@SuppressLint("InflateParams")
public class DownListFirstAdapter extends BaseAdapter {

	private ArrayList<String> data;
	private Context mContext;
	/**
	 * Passed to every count lookup, so all rows show counts for this one user.
	 */
	private String userId;
	private DbHelper mDbHelper;

	public DownListFirstAdapter(ArrayList<String> data, Context context,
			String userid) {
		super();
		this.data = data;
		mContext = context;
		userId = userid;
		// Fetched once here and reused for the count lookup of every row.
		mDbHelper = DbHelper.getInstance(mContext);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the course name; callers needing the name read it from
		// the list.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder mViewHolder = new ViewHolder();
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.down_first_listview_single, null);
			mViewHolder.setClassnametv((TextView) convertView
					.findViewById(R.id.down_first_listview_name));
			mViewHolder
					.setDownloadingtv((TextView) convertView
							.findViewById(R.id.down_first_listview_red_txt));
			mViewHolder.setPausetv((TextView) convertView
					.findViewById(R.id.down_first_listview_grey_txt));
			mViewHolder.setCompletetv((TextView) convertView
					.findViewById(R.id.down_first_listview_blue_txt));
			convertView.setTag(mViewHolder);
		} else {
			mViewHolder = (ViewHolder) convertView.getTag();
		}

		mViewHolder.getClassnametv().setText(data.get(position));

		// Expects at least three entries, in the order the three labels below use them:
		// downloading, paused, completed.
		int[] count = mDbHelper.getVideoOffLineListCount(userId,
				data.get(position));

		mViewHolder.getDownloadingtv().setText("下载中：" + count[0]);
		mViewHolder.getPausetv().setText("已暂停：" + count[1]);
		mViewHolder.getCompletetv().setText("已完成：" + count[2]);
		return convertView;
	}

	class ViewHolder {
		/**
		 * Holds the course name view and the three count views of one row.
		 */
		private TextView classnametv, downloadingtv, completetv, pausetv;

		/**
		 * Returns the enclosing adapter's context, since this holder is a non-static inner class.
		 */
		public Context getmContext() {
			return mContext;
		}

		public TextView getClassnametv() {
			return classnametv;
		}

		public void setClassnametv(TextView classnametv) {
			this.classnametv = classnametv;
		}

		public TextView getDownloadingtv() {
			return downloadingtv;
		}

		public void setDownloadingtv(TextView downloadingtv) {
			this.downloadingtv = downloadingtv;
		}

		public TextView getPausetv() {
			return pausetv;
		}

		public void setPausetv(TextView pausetv) {
			this.pausetv = pausetv;
		}

		public TextView getCompletetv() {
			return completetv;
		}

		public void setCompletetv(TextView completetv) {
			this.completetv = completetv;
		}

	}

}
