// Stand-in for the location SDK's BDLocation: a fix (or an error) reported by LocationClient.
package com.baidu.location;

public class BDLocation {
    public static final int TypeNone = 0;
    public static final int TypeGpsLocation = 61;
    public static final int TypeCriteriaException = 62;
    public static final int TypeNetWorkException = 63;
    public static final int TypeNetWorkLocation = 161;
    public static final int TypeServerError = 167;

    /**
     * Only the type and coordinates are kept here; the real BDLocation also gives radius, address
     * and time.
     */
    private int locType = TypeNone;
    private double latitude;
    private double longitude;

    public int getLocType() {
        return locType;
    }

    public void setLocType(int locType) {
        this.locType = locType;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
