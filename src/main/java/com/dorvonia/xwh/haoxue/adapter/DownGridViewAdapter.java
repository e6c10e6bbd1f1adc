package com.dorvonia.xwh.haoxue.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.dorvonia.xwh.haoxue.activity.MainPageActivity;
import com.dorvonia.xwh.haoxue.activity.R;
import com.dorvonia.xwh.haoxue.entity.DownVideoGridViewEntity;

import java.util.ArrayList;

/**
 * Grid of lesson cells to pick for download, numbered from offset + 1; tapping a cell that is not
 * yet in the download list tells the main activity to select or unselect that lesson.
 */
public class DownGridViewAdapter extends BaseAdapter {

	private Context mContext;
	private ArrayList<DownVideoGridViewEntity> data;
	/**
	 * First lesson number of the page shown, shared like VideoGridViewAdapter.offset.
	 */
	public static int offset = 0;
	/**
	 * Set when a lesson is picked; cleared by the main activity once the download is queued.
	 */
	public static boolean preDown = false;

	public DownGridViewAdapter(Context mContext,
			ArrayList<DownVideoGridViewEntity> data) {
		super();
		this.mContext = mContext;
		this.data = data;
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

	@SuppressLint("InflateParams")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.down_gridview_single, null);
		}
		Button mButton = (Button) convertView
				.findViewById(R.id.down_gridview_single_btn);
		mButton.setText("第" + (position + 1 + offset) + "讲");
		if (data.get(position).isDowned()) {
			mButton.setBackgroundResource(R.drawable.myclass_lesson_downed);
			mButton.setOnClickListener(null);
		} else {
			if (data.get(position).isSelected()) {
				mButton.setBackgroundResource(R.drawable.myclass_lessons_down_select);
			} else {
				mButton.setBackgroundResource(R.drawable.myclass_lessons_bg);
			}
			mButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// MainPageActivity.mhandler must be set before a cell is tapped; the message
					// carries the lesson number under "num".
					preDown = true;
					Bundle b = new Bundle();
					b.putInt("num", position + 1 + offset);
					Message msg = new Message();
					msg.what = MainPageActivity.RIGHT_PART_BTN_PRESS;
					msg.setData(b);
					MainPageActivity.mhandler.sendMessage(msg);
				}
			});
		}
		return convertView;
	}

}
