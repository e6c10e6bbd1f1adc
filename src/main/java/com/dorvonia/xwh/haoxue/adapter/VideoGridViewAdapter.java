/*
 * Shows a grid of numbered lesson buttons, where each lesson number is position + 1 + the static
 * offset. A button gets the selected style if its number matches MainPageActivity.play, the
 * downloaded style if its item is marked downloaded, and otherwise the plain background with the
 * layout's own text colours. Pressing a button restyles it, sends the lesson number to
 * MainPageActivity.mhandler, stores it in MainPageActivity.play and logs a statistics event.
 * Because play and offset are static, they are shared across every adapter instance and shape all
 * bound cells.
 */
package com.dorvonia.xwh.haoxue.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;

import com.baidu.mobstat.StatService;
import com.dorvonia.xwh.haoxue.activity.MainPageActivity;
import com.dorvonia.xwh.haoxue.activity.R;
import com.dorvonia.xwh.haoxue.entity.VideoGridViewEntity;

import java.util.ArrayList;

public class VideoGridViewAdapter extends BaseAdapter {

	private Context mContext;
	private ArrayList<VideoGridViewEntity> data;
	/**
	 * Shifts every lesson number shown: with offset 20, position 0 shows lesson 21. It is static,
	 * so a change affects every instance, and cells on screen update only when they are bound
	 * again.
	 */
	public static int offset = 0;

	public VideoGridViewAdapter(Context mContext,
			ArrayList<VideoGridViewEntity> data) {
		super();
		this.mContext = mContext;
		this.data = data;
	}

	public Context getmContext() {
		return mContext;
	}

	public void setmContext(Context mContext) {
		this.mContext = mContext;
	}

	public ArrayList<VideoGridViewEntity> getData() {
		return data;
	}

	public void setData(ArrayList<VideoGridViewEntity> data) {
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
		// A recycled cell is bound again to the lesson it now shows; its tag keeps the layout's
		// text colours for a plain lesson.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.video_gridview_single, null);
			// Set only on inflation, so the tag always holds the layout's original colours even
			// after the cell's text has been turned white.
			convertView.setTag(((Button) convertView
					.findViewById(R.id.video_gridview_single_btn)).getTextColors());
		}

		ImageView imageView = (ImageView) convertView
				.findViewById(R.id.video_gridview_single_isplayed);
		if (data.get(position).isIsplayed()) {
			imageView.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE keeps the marker's space in the layout, so cells stay aligned whether or
			// not a lesson was played.
			imageView.setVisibility(View.INVISIBLE);
		}

		final Button mButton = (Button) convertView
				.findViewById(R.id.video_gridview_single_btn);
		mButton.setText("第" + (position + 1 + offset) + "讲");

		// Compares the button's new label with one built from play; -1 means no lesson is
		// selected. With play 21 and offset 20, the cell at position 0 matches.
		if (MainPageActivity.play != -1
				&& mButton.getText().toString()
						.equals("第" + MainPageActivity.play + "讲")) {
			mButton.setBackgroundResource(R.drawable.myclass_lessons_down_select);
			mButton.setTextColor(Color.parseColor("#FFFFFF"));
		} else if (data.get(position).isIsdowned()) {
			mButton.setBackgroundResource(R.drawable.myclass_lesson_downed);
			mButton.setTextColor(Color.parseColor("#FFFFFF"));
		} else {
			mButton.setBackgroundResource(R.drawable.myclass_lessons_bg);
			// Restores the saved colours, since a recycled cell may carry white text from a
			// selected or downloaded lesson.
			mButton.setTextColor((ColorStateList) convertView.getTag());
		}

		// Replaced on every bind so a recycled cell sends its current lesson number, not one from
		// before.
		mButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// Only this button changes right away; the previously selected cell keeps its
					// highlight until it is bound again.
					v.setBackgroundResource(R.drawable.myclass_lesson_downed2);
					mButton.setTextColor(Color.parseColor("#FFFFFF"));
					Bundle b = new Bundle();
					b.putInt("num", position + 1 + offset);
					Message msg = new Message();
					msg.what = MainPageActivity.RIGHT_PART_BTN_PRESS;
					msg.setData(b);
					// RIGHT_PART_BTN_PRESS carries the chosen lesson number under the key "num" to
					// the activity's handler.
					MainPageActivity.mhandler.sendMessage(msg);
					MainPageActivity.play = position + 1 + offset;
					StatService.onEvent(mContext, "click_look", "第" + MainPageActivity.play + "讲", 1);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
				}
				// Returning false leaves the event unconsumed, so the button's own press and click
				// handling still runs.
				return false;
			}
		});

		return convertView;
	}

}
