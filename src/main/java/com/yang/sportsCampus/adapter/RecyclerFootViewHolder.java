/*
 * View holder for a footer row; it looks up the row's load-more text view once so the adapter can
 * set or toggle it when binding.
 */
package com.yang.sportsCampus.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.yang.runbang.R;

/**
 * Holds the "load more" footer row that SportsNewsAdapter adds after the last news row.
 */
public class RecyclerFootViewHolder extends RecyclerView.ViewHolder {

	public TextView loadMore;

	public RecyclerFootViewHolder(View itemView) {
		super(itemView);
		loadMore = (TextView) itemView.findViewById(R.id.text_load_more);
	}

}
