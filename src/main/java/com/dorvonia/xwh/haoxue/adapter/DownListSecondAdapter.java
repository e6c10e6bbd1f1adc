/*
 * Shows the offline video lessons of one course, each row with a name, a check box for delete
 * selection, a progress bar and a status line picked by matching the item's success value against
 * DownloadService's DOWN_FINISH, DOWN_WAIT, DOWN_DOING and DOWN_PAUSE. Each getView replaces the
 * adapter's list with the static MainPageActivity.lessonData and reads MainPageActivity.isPreDel
 * to show or hide the check boxes, so those static fields drive every row. Until the first bind,
 * getCount still uses the list passed to the constructor. When a downloading item reports more
 * received than its total, an error dialog is shown and the position goes to any listener set
 * through setErrorListener.
 */
package com.dorvonia.xwh.haoxue.adapter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorvonia.xwh.haoxue.activity.MainPageActivity;
import com.dorvonia.xwh.haoxue.activity.R;
import com.dorvonia.xwh.haoxue.entity.DownVideoSecondListEntity;
import com.dorvonia.xwh.haoxue.service.DownloadService;

import java.util.ArrayList;

public class DownListSecondAdapter extends BaseAdapter {

	private ArrayList<DownVideoSecondListEntity> data;
	private Context mContext;
	private OnErrorListener mListener;

	/**
	 * Receives the position of a downloading row whose received size exceeds its total size.
	 */
	public interface OnErrorListener {
		public void onErrorPause(int position);
	}

	public DownListSecondAdapter(ArrayList<DownVideoSecondListEntity> data,
			String classname, String userid, Context mContext) {
		super();
		this.mContext = mContext;
		this.data = data;
	}

	/**
	 * A null listener is ignored, so a listener once set cannot be cleared through this method.
	 */
	public void setErrorListener(OnErrorListener listener) {
		if (listener != null) {
			mListener = listener;
		}
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		// Every position returns 0; row data is reached through the list, not through this method.
		return 0;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder mViewHolder = new ViewHolder();
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.down_second_listview_single, null);
			mViewHolder.setLessonName((TextView) convertView
					.findViewById(R.id.down_second_listview_name));
			mViewHolder.setStatus((TextView) convertView
					.findViewById(R.id.down_second_listview_status));
			mViewHolder
					.setmCheckBox((CheckBox) convertView
							.findViewById(R.id.down_second_listview_check));
			mViewHolder
					.setmProgressBar((ProgressBar) convertView
							.findViewById(R.id.down_second_listview_progress));
			// A maximum of 100 lets progress be set as a percentage; it is set only on inflation
			// because the bar keeps it when recycled.
			mViewHolder.getmProgressBar().setMax(100);

			convertView.setTag(mViewHolder);
		} else {
			mViewHolder = (ViewHolder) convertView.getTag();
		}
		// The box cannot be toggled by tapping it directly; its state comes only from the item's
		// checked flag below.
		mViewHolder.getmCheckBox().setClickable(false);
		// Replaced on every bind, and getCount reads this field, so after the first bind the row
		// count follows lessonData.
		data = MainPageActivity.lessonData;
		if (MainPageActivity.isPreDel) {
			mViewHolder.getmCheckBox().setVisibility(View.VISIBLE);
		} else {
			mViewHolder.getmCheckBox().setVisibility(View.GONE);
		}

		// Parse failures on start or end, a null success value, or a position past the list's end
		// are caught and printed, leaving the row only partly bound.
		try {
			// On an empty list the row keeps whatever a recycled view showed before.
			if (data.size() > 0) {
				if (data.get(position).isChecked()) {
					mViewHolder.getmCheckBox().setChecked(true);
				} else {
					mViewHolder.getmCheckBox().setChecked(false);
				}
				mViewHolder.getLessonName().setText(
						data.get(position).getLessonname());
				// The four checks are independent; a success value matching none of them leaves
				// the bar and status as the recycled row had them.
				if (data.get(position).getSuccess().equals(DownloadService.DOWN_FINISH)) {
					// end is the item's total size in MB, stored as text.
					float end = Float.parseFloat(data.get(position).getEnd());
					mViewHolder.getmProgressBar().setProgress(100);
					mViewHolder.getmProgressBar().setProgressDrawable(
							mContext.getResources().getDrawable(
									R.drawable.down_progress_finish));
					mViewHolder.getStatus().setText("已完成" + end + "MB");
				}
				if (data.get(position).getSuccess().equals(DownloadService.DOWN_WAIT)) {// 等待下载
					mViewHolder.getmProgressBar().setProgressDrawable(
							mContext.getResources().getDrawable(
									R.drawable.progressbar_down_wait));
					// Filled to 100 so the whole bar shows the waiting drawable.
					mViewHolder.getmProgressBar().setProgress(100);
					mViewHolder.getStatus().setText("等待下载");
				}
				if (data.get(position).getSuccess().equals(DownloadService.DOWN_DOING)) {// 正在下载
					float end = Float.parseFloat(data.get(position).getEnd());
					float start = Float.parseFloat(data.get(position)
							.getStart());
					// Percentage of start over end: start "12.5" and end "50" give 12.5 * 100.0 /
					// 50 = 25. An end of "0" makes the division Infinity or NaN, which the int
					// cast turns into Integer.MAX_VALUE or 0.
					mViewHolder.getmProgressBar().setProgress(
							(int) (start * 100.0 / end));
					mViewHolder.getmProgressBar().setProgressDrawable(
							mContext.getResources().getDrawable(
									R.drawable.progressbar_down_downing));
					mViewHolder.getStatus().setText(
							"正在下载" + start + "MB/" + end + "MB");
					// Checked on every bind of this row, so the dialog and the callback fire again
					// each time the row is redrawn while start stays above end.
					if (start > end) {
						new AlertDialog.Builder(mContext)
								.setTitle("提示")
								.setMessage("服务器暂时出现错误，请删除重新下载此项")
								.setPositiveButton("知道了", null).create().show();
						if (mListener != null) {
							mListener.onErrorPause(position);
						}
					}
				}
				if (data.get(position).getSuccess().equals(DownloadService.DOWN_PAUSE)) {// 暂停下载
					float end = Float.parseFloat(data.get(position).getEnd());
					float start = Float.parseFloat(data.get(position)
							.getStart());
					// Same percentage as the downloading branch, for example start 30 and end 120
					// give 25.
					mViewHolder.getmProgressBar().setProgress(
							(int) (start * 100.0 / end));
					mViewHolder.getmProgressBar().setProgressDrawable(
							mContext.getResources().getDrawable(
									R.drawable.progressbar_down_pause));
					mViewHolder.getStatus().setText(
							"暂停下载" + start + "MB/" + end + "MB");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return convertView;
	}

	class ViewHolder {
		private TextView lessonName, status;
		private CheckBox mCheckBox;
		private ProgressBar mProgressBar;

		public TextView getLessonName() {
			return lessonName;
		}

		public void setLessonName(TextView lessonName) {
			this.lessonName = lessonName;
		}

		public TextView getStatus() {
			return status;
		}

		public void setStatus(TextView status) {
			this.status = status;
		}

		public CheckBox getmCheckBox() {
			return mCheckBox;
		}

		public void setmCheckBox(CheckBox mCheckBox) {
			this.mCheckBox = mCheckBox;
		}

		public ProgressBar getmProgressBar() {
			return mProgressBar;
		}

		public void setmProgressBar(ProgressBar mProgressBar) {
			this.mProgressBar = mProgressBar;
		}
	}

}
