/*
 * Binds a list of OrganizeActivity records into RecyclerView rows, each showing the activity type
 * and its distance from the user location set through setUserLoc. Taps on a row, and on its
 * details icon, go with the adapter position to the OnRecyclerViewClickListener given to the
 * constructor, so the host decides what to open.
 */
package com.yang.sportsCampus.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.yang.runbang.R;
import com.yang.sportsCampus.listener.OnRecyclerViewClickListener;
import com.yang.sportsCampus.model.bean.OrganizeActivity;

import java.util.ArrayList;
import java.util.List;

public class OrganizedActivityRecyclerAdapter extends RecyclerView.Adapter<OrganizedActivityRecyclerAdapter.ViewHolder> {

	private Context context;
	private List<OrganizeActivity> data_activity = new ArrayList<>();
	private OnRecyclerViewClickListener listener = null;
	private LatLng userLoc;

	public OrganizedActivityRecyclerAdapter(Context context, OnRecyclerViewClickListener listener) {
		this.context = context;
		this.listener = listener;
	}

	/**
	 * The list is stored as given without calling notifyDataSetChanged, so rows refresh only after
	 * the caller notifies the adapter.
	 */
	public void setData_activity(List<OrganizeActivity> data_activity) {
		this.data_activity = data_activity;
	}

	public void setUserLoc(LatLng userLoc) {
		this.userLoc = userLoc;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_organizedactivity_recyclerview, parent,
				false);
		return new ViewHolder(v);
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {

		holder.type.setText(data_activity.get(position).getActivityType());

		// DistanceUtil from the Baidu map SDK returns the distance in meters between the two
		// points, so userLoc needs to be set before rows are bound.
		double distance = DistanceUtil.getDistance(userLoc, data_activity.get(position).getActivityPosition());

		// Math.rint rounds to the nearest integer and sends halves to the even neighbour: 152.6
		// becomes 153 and 152.5 becomes 152.
		int change = (int) Math.rint(distance);
		holder.distance.setText("距离：" + change + "米");

	}

	@Override
	public int getItemViewType(int position) {
		return super.getItemViewType(position);
	}

	@Override
	public int getItemCount() {
		// A null or empty list yields zero rows.
		return (data_activity != null && data_activity.size() > 0) ? data_activity.size() : 0;
	}

	public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		private TextView type,distance;
		private ImageView gotoDetails;

		public ViewHolder(View itemView) {
			super(itemView);
			type = (TextView) itemView.findViewById(R.id.text_item_type);
			distance = (TextView) itemView.findViewById(R.id.textView_distance);
			gotoDetails = (ImageView) itemView.findViewById(R.id.goto_details);
			itemView.setOnClickListener(this);

			gotoDetails.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The child id lets the listener tell a tap on the details icon apart from a
					// tap on the whole row, which goes to onItemClick instead.
					listener.onChildClick(getAdapterPosition(), R.id.goto_details);
				}
			});

		}

		@Override
		public void onClick(View v) {
			if (listener != null) {
				listener.onItemClick(getAdapterPosition());
			}
		}
	}
}
