/*
 * Binds a list of ClassFirstInfoEntity items to ListView rows built from the
 * listview_single_classlist layout, each showing a class title, a total-hours label and a
 * learning-progress label. The list is held by reference, so a change made through setData or on
 * the list itself appears only after the owner calls notifyDataSetChanged. getView inflates a row
 * once, keeps its four child views in a ViewHolder stored as the view's tag, and reuses that
 * holder when the ListView hands back a recycled row.
 */
package com.dorvonia.xwh.haoxue.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.dorvonia.xwh.haoxue.activity.R;
import com.dorvonia.xwh.haoxue.entity.ClassFirstInfoEntity;

import java.util.ArrayList;

public class ClassFirstListViewAdapter extends BaseAdapter {

	/**
	 * Read on every getCount and getView call, so a null list makes getCount throw.
	 */
	private ArrayList<ClassFirstInfoEntity> data;
	private Context context;

	public ClassFirstListViewAdapter(ArrayList<ClassFirstInfoEntity> data,
			Context context) {
		super();
		this.data = data;
		this.context = context;
	}
	

	public ArrayList<ClassFirstInfoEntity> getData() {
		return data;
	}


	/**
	 * Only swaps the reference; the adapter does not notify its observers itself.
	 */
	public void setData(ArrayList<ClassFirstInfoEntity> data) {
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
		// Every row reports the same id 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// The holder made here is only kept on the inflate branch; on a recycled row the one saved
		// in the tag replaces it.
		ViewHolder mViewHolder = new ViewHolder();
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.listview_single_classlist, null);
			mViewHolder
					.setEnterBtn((Button) convertView
							.findViewById(R.id.enter_listview_single_classlist));
			mViewHolder
					.setClassname((TextView) convertView
							.findViewById(R.id.classname_textview_single_classlist));
			mViewHolder
					.setBottomleft((TextView) convertView
							.findViewById(R.id.bottom_left_textview_single_classlist));
			mViewHolder
					.setBottomright((TextView) convertView
							.findViewById(R.id.bottom_right_textview_single_classlist));
			// The tag lets the else branch skip the four findViewById lookups on a recycled row.
			convertView.setTag(mViewHolder);
		} else {
			mViewHolder = (ViewHolder) convertView.getTag();
		}

		mViewHolder.getClassname().setText(data.get(position).getClasstitle());
		mViewHolder.getBottomleft().setText(
				"总课时：" + data.get(position).getTimelength());
		mViewHolder.getBottomright().setText(
				"学习进度：" + data.get(position).getLearning());

		// A new listener replaces the old one on each bind, so a recycled row never keeps the
		// handler of the row it showed before; the handler body is empty.
		mViewHolder.getEnterBtn().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		return convertView;
	}

	/**
	 * Holds the title view, the two label views and the enter button, each found once when the row
	 * is inflated.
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
