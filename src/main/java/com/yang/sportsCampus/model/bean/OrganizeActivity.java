/*
 * Cloud data object for an organized activity: a free-text type and a map position.
 */
package com.yang.sportsCampus.model.bean;

import cn.bmob.v3.BmobObject;

import com.baidu.mapapi.model.LatLng;

/**
 * An activity someone organized: what kind it is and where it takes place.
 */
public class OrganizeActivity extends BmobObject {
    private String activityType;
    /**
     * Saved in bd09ll coordinates by AddOrganizationActivity and shown as raw latitude and
     * longitude on the details screen.
     */
    private LatLng activityPosition;

    public String getActivityType() {
        return activityType;
    }

    public void setActivityType(String activityType) {
        this.activityType = activityType;
    }

    public LatLng getActivityPosition() {
        return activityPosition;
    }

    public void setActivityPosition(LatLng activityPosition) {
        this.activityPosition = activityPosition;
    }
}
