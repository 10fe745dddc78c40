/*
 * Fragment that shows the sports news feed, newest first, in pages of PAGE_SIZE. newsList is
 * handed to the adapter by reference, so filling it and calling setIsLoadMore is how each result
 * reaches the screen. Page 0 is requested on every resume and replaces the list; later pages are
 * appended when the scroll listener sees the last row while hasMore is true and no request is
 * running. hasMore and isLoading are shared between that listener and the query callbacks.
 */
package com.yang.sportsCampus.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.listener.FindListener;

import com.yang.runbang.R;
import com.yang.sportsCampus.adapter.SportsNewsAdapter;
import com.yang.sportsCampus.model.bean.SportsNews;

import java.util.ArrayList;
import java.util.List;

/**
 * The sports news feed, newest first, one page at a time. While the last page came back full the
 * adapter shows its footer, and scrolling the footer into view loads the next page. Every resume
 * reloads from the first page, so a post published meanwhile shows at the top.
 */
public class TabHomeFragment extends Fragment {
    /**
     * Both the query limit and the full-page test that decides whether more pages may exist.
     */
    private static final int PAGE_SIZE = 10;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private SportsNewsAdapter adapter;
    /**
     * The same list object the adapter reads; it is cleared and refilled, never replaced.
     */
    private List<SportsNews> newsList = new ArrayList<>();
    /**
     * True only while the last page came back full.
     */
    private boolean hasMore = false;
    /**
     * onScrolled fires many times per scroll; this keeps those calls from sending the same page
     * request again while one is pending.
     */
    private boolean isLoading = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tab_home, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_sports_news);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        adapter = new SportsNewsAdapter(getActivity(), this);
        adapter.setData(newsList);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // The footer is the last row; once it is on screen the next page is fetched.
                if (hasMore && !isLoading
                        && layoutManager.findLastVisibleItemPosition() == adapter.getItemCount() - 1) {
                    // The number of posts already held is the skip: after two full pages of 10 the
                    // next request skips 20.
                    querySportsNews(newsList.size());
                }
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Always restarts at page 0, so posts published while away are fetched.
        querySportsNews(0);
    }

    private void querySportsNews(final int skip) {
        // Set before sending so scroll events during the request are ignored.
        isLoading = true;
        BmobQuery<SportsNews> query = new BmobQuery<SportsNews>();
        // The leading minus sorts by creation time descending, newest first.
        query.order("-createdAt");
        query.setLimit(PAGE_SIZE);
        query.setSkip(skip);
        query.findObjects(getActivity(), new FindListener<SportsNews>() {
            @Override
            public void onSuccess(List<SportsNews> list) {
                isLoading = false;
                // A first-page result replaces the list instead of being appended after the old
                // posts.
                if (skip == 0) {
                    newsList.clear();
                }
                newsList.addAll(list);
                // 7 posts gives false, so the footer goes and scrolling stops fetching; exactly 10
                // gives true even when nothing follows, and the next request then returns 0 posts
                // and turns it off.
                hasMore = list.size() == PAGE_SIZE;
                // setIsLoadMore refreshes the whole list, with or without the footer.
                adapter.setIsLoadMore(hasMore);
            }

            @Override
            public void onError(int i, String s) {
                // hasMore is left as it was, so the next scroll to the last row tries the same
                // page again.
                isLoading = false;
            }
        });
    }
}
