/*
 * Cloud data object pairing a user with that user's total running distance.
 */
package com.yang.sportsCampus.model.bean;

import cn.bmob.v3.BmobObject;

/**
 * One user's running total. runDistance is a Double so an object that only sets it updates only
 * the distance.
 */
public class RunTotal extends BmobObject {
    /**
     * Rows from a query hold only the user's objectId here, which the ranking adapter matches
     * against full User records.
     */
    private User user;
    private Double runDistance;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Double getRunDistance() {
        return runDistance;
    }

    public void setRunDistance(Double runDistance) {
        this.runDistance = runDistance;
    }
}
