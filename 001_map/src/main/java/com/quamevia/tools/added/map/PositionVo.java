/*
 * Holds a point's latitude and longitude as strings, plus a distance string that
 * getAddressDistance fills in. Sorting goes through compareTo, which parses distance on every
 * comparison, so a position without a distance can't be sorted: Double.parseDouble(null) throws
 * NullPointerException.
 */
package com.quamevia.tools.added.map;

/**
 * 位置的纬度、经度，以及 BaiduMap.getAddressDistance 写入的距离（单位：km）。
 */
public class PositionVo implements Comparable<PositionVo> {

    private String lat;
    private String lng;
    private String distance;

    public String getLat() {
        return lat;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public String getLng() {
        return lng;
    }

    public void setLng(String lng) {
        this.lng = lng;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    /**
     * 按距离由近到远，距离按数值比较。
     */
    @Override
    public int compareTo(PositionVo o) {
        return Double.compare(Double.parseDouble(distance), Double.parseDouble(o.distance));
    }
}
