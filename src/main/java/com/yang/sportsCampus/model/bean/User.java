/*
 * Signed-in user with a nickname and avatar URL, whose equality and hash come from the objectId
 * alone.
 */
package com.yang.sportsCampus.model.bean;

import cn.bmob.v3.BmobUser;

/**
 * A signed-in runner. Two User objects are the same user when they share an objectId, so a
 * pointer that came back from a query (it carries only the id) equals the full record.
 */
public class User extends BmobUser {
    private String nickName;
    private String headImgUrl;

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getHeadImgUrl() {
        return headImgUrl;
    }

    public void setHeadImgUrl(String headImgUrl) {
        this.headImgUrl = headImgUrl;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // A user with no objectId equals only itself, so two unsaved users are never equal.
        return o instanceof User && getObjectId() != null && getObjectId().equals(((User) o).getObjectId());
    }

    @Override
    public int hashCode() {
        // Matches equals: users with the same objectId get the same hash, and all without one get
        // 0.
        return getObjectId() == null ? 0 : getObjectId().hashCode();
    }
}
