/*
 * Callback for clicks, long clicks and child-view clicks in a RecyclerView row.
 */
package com.yang.sportsCampus.listener;

/**
 * Clicks on a RecyclerView row (by adapter position) and on a child view of a row (by view id).
 */
public interface OnRecyclerViewClickListener {
    void onItemClick(int position);

    boolean onItemLongClick(int position);

    void onChildClick(int position, int id);
}
