/*
 * Cloud data object for a feed post: title, content and an image URL.
 */
package com.yang.sportsCampus.model.bean;

import cn.bmob.v3.BmobObject;

/**
 * A post in the sports feed.
 */
public class SportsNews extends BmobObject {
    private String title;
    private String content;
    /**
     * Has a getter but no setter, so the publish screen never sets it; it is only filled when a
     * fetched post carries it.
     */
    private String imageUrl;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getimageUrl() {
        return imageUrl;
    }
}
