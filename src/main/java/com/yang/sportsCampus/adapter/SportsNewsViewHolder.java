/*
 * Holds the card, image and title views of one sports news row. They are looked up once when the
 * row view is created, so SportsNewsAdapter can bind data without repeated findViewById calls.
 */
package com.yang.sportsCampus.adapter;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.yang.runbang.R;

public class SportsNewsViewHolder extends RecyclerView.ViewHolder {
	
	public CardView cardView;
	
	public TextView title;
	
	public ImageView imageView;
	
	public SportsNewsViewHolder(View itemView) {
		super(itemView);
		cardView = (CardView) itemView.findViewById(R.id.sports_news_cardview);
		imageView = (ImageView) itemView.findViewById(R.id.image_item_sports_news);
		title = (TextView) itemView.findViewById(R.id.sports_news_title);
	}

}
