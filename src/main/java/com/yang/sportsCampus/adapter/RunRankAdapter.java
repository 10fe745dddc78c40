/*
 * Adapter for the running ranking list. Each row takes a RunTotal from data by position, so row
 * order is rank order, and fills the place number, distance, nickname and avatar. Name and avatar
 * come from a separate user list searched for the user equal to the total's user. Both lists are
 * set through plain setters that do not refresh the view.
 */
package com.yang.sportsCampus.adapter;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.yang.runbang.R;
import com.yang.sportsCampus.model.bean.RunTotal;
import com.yang.sportsCampus.model.bean.User;
import com.yang.sportsCampus.utils.GeneralUtil;

import java.util.List;

/**
 * One row per RunTotal in the order given: place, avatar, nickname and distance. A total's user is
 * only a pointer, so the name and avatar come from the user list, matched by objectId.
 */
public class RunRankAdapter extends RecyclerView.Adapter<RunRankAdapter.ViewHolder> {

	/**
	 * May be null or lack some users; such rows get an empty name and the default avatar.
	 */
	private List<User> userList;
	/**
	 * Held by reference, not copied; its order decides the places shown.
	 */
	private List<RunTotal> data;
	/**
	 * The default avatar shows while loading, on failure and for a null URL; RGB_565 uses two
	 * bytes per pixel instead of four, and the circle displayer crops each avatar round.
	 */
	private DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.default_avatar).showImageOnFail(R.drawable.default_avatar)
			.showImageForEmptyUri(R.drawable.default_avatar).cacheInMemory(true).cacheOnDisk(true)
			.bitmapConfig(Bitmap.Config.RGB_565).displayer(new CircleBitmapDisplayer()).build();

	/**
	 * Does not notify the adapter; the caller must refresh the view after setting.
	 */
	public void setUserList(List<User> userList) {
		this.userList = userList;
	}

	public void setData(List<RunTotal> data) {
		this.data = data;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_run_rank, parent, false);
		return new ViewHolder(v);
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		RunTotal runTotal = data.get(position);
		// Places are 1-based: the row at position 0 shows "1".
		holder.place.setText(String.valueOf(position + 1));
		// A distance of 3.456 shows as "3.46km".
		holder.distance.setText(GeneralUtil.doubleToString(runTotal.getRunDistance()) + "km");
		// A linear scan of userList for every bound row.
		User user = findUser(runTotal.getUser());
		holder.name.setText(user == null ? "" : user.getNickName());
		// Always sets an image, so a recycled row never keeps the previous user's avatar.
		ImageLoader.getInstance().displayImage(user == null ? null : user.getHeadImgUrl(), holder.avatar, options);
	}

	/**
	 * Returns the first user equal to pointer, where User equality compares objectIds; a null
	 * pointer or a pointer without an objectId matches nothing and gives null.
	 */
	private User findUser(User pointer) {
		if (userList != null) {
			for (User user : userList) {
				if (user.equals(pointer)) {
					return user;
				}
			}
		}
		return null;
	}

	@Override
	public int getItemCount() {
		// No data set yet means an empty list rather than an exception.
		return data == null ? 0 : data.size();
	}

	public class ViewHolder extends RecyclerView.ViewHolder {

		private TextView place, name, distance;
		private ImageView avatar;

		public ViewHolder(View itemView) {
			super(itemView);
			place = (TextView) itemView.findViewById(R.id.text_rank_place);
			avatar = (ImageView) itemView.findViewById(R.id.image_rank_avatar);
			name = (TextView) itemView.findViewById(R.id.text_rank_name);
			distance = (TextView) itemView.findViewById(R.id.text_rank_distance);
		}
	}
}
