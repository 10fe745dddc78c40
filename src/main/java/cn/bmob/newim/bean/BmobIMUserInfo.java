/*
 * Holds a chat user's cached profile (user id, display name and avatar address) plus a local row
 * id. The four-argument constructor carries an existing row id. The three-argument one builds a
 * new entry whose row id stays null until setId assigns it.
 */
package cn.bmob.newim.bean;

import java.io.Serializable;

/**
 * 聊天用户的信息（本地缓存，以userId区分）
 */
public class BmobIMUserInfo implements Serializable {

    /**
     * Local row key; BmobIMMessage.uKeyId refers to it and loads this user by it.
     */
    private Long id;
    /**
     * 用户id
     */
    private String userId;
    /**
     * 用户名
     */
    private String name;
    /**
     * 头像地址
     */
    private String avatar;

    public BmobIMUserInfo(Long id, String userId, String name, String avatar) {
        this.id = id;
        this.userId = userId;
        this.name = name;
        this.avatar = avatar;
    }

    public BmobIMUserInfo(String userId, String name, String avatar) {
        this.userId = userId;
        this.name = name;
        this.avatar = avatar;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }
}
