/*
 * Binds ClassSecondInfoEntity items to rows of the same listview_single_classlist layout and view
 * ids used by ClassFirstListViewAdapter, here showing the class title, a presenter label and a
 * lesson-hours label. There is no setData, so the list given to the constructor stays for the
 * adapter's whole life and any change must be made on that list, followed by notifyDataSetChanged.
 * Rows are inflated once and their views are cached in a ViewHolder kept in the row's tag for
 * reuse.
 */
package com.dorvonia.xwh.haoxue.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.dorvonia.xwh.haoxue.activity.R;
import com.dorvonia.xwh.haoxue.entity.ClassSecondInfoEntity;

import java.util.ArrayList;

public class ClassSecondListViewAdapter extends BaseAdapter {

	/**
	 * Read on every getCount and getView call; a null list makes getCount throw.
	 */
	private ArrayList<ClassSecondInfoEntity> data;
	private Context context;

	public ArrayList<ClassSecondInfoEntity> getData() {
		return data;
	}

	public Context getContext() {
		return context;
	}

	public ClassSecondListViewAdapter(ArrayList<ClassSecondInfoEntity> data,
			Context context) {
		super();
		this.data = data;
		this.context = context;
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
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	/**
	 * Inflating with a null parent means the layout root's own layout_ attributes are not applied;
	 * the annotation silences lint's warning about that.
	 */
	@Override
	@SuppressLint("InflateParams")
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Used only when a row is inflated; a recycled row brings its holder back through the tag.
		ViewHolder mViewHolder = new ViewHolder();
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.listview_single_classlist, null);
			mViewHolder.setEnterBtn((Button) convertView
					.findViewById(R.id.enter_listview_single_classlist));
			mViewHolder.setClassname((TextView) convertView
					.findViewById(R.id.classname_textview_single_classlist));
			mViewHolder.setBottomleft((TextView) convertView
					.findViewById(R.id.bottom_left_textview_single_classlist));
			mViewHolder.setBottomright((TextView) convertView
					.findViewById(R.id.bottom_right_textview_single_classlist));
			// Storing the holder here is what lets later binds of this row skip the findViewById
			// lookups.
			convertView.setTag(mViewHolder);
		} else {
			mViewHolder = (ViewHolder) convertView.getTag();
		}

		mViewHolder.getClassname().setText(data.get(position).getClasstitle());
		mViewHolder.getBottomleft().setText(
				"主讲人：" + data.get(position).getTeacher());
		mViewHolder.getBottomright().setText(
				"课时：" + data.get(position).getTimelength());
		// Forced visible on each bind, whatever state the recycled row was left in.
		mViewHolder.getBottomright().setVisibility(View.VISIBLE);

		// Replaced on every bind so a recycled row keeps no earlier handler; the handler body is
		// empty.
		mViewHolder.getEnterBtn().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		return convertView;
	}

	/**
	 * Caches the title, the two label views and the enter button of one row.
	 */
	class ViewHolder {
		private TextView classname, bottomleft, bottomright;
		private Button enterBtn;

		public TextView getClassname() {
			return classname;
		}

		public void setClassname(TextView classname) {
			this.classname = classname;
		}

		public TextView getBottomleft() {
			return bottomleft;
		}

		public void setBottomleft(TextView bottomleft) {
			this.bottomleft = bottomleft;
		}

		public TextView getBottomright() {
			return bottomright;
		}

		public void setBottomright(TextView bottomright) {
			this.bottomright = bottomright;
		}

		public Button getEnterBtn() {
			return enterBtn;
		}

		public void setEnterBtn(Button enterBtn) {
			this.enterBtn = enterBtn;
		}
	}
}
