/*
 * Carries the parameters of one place-suggestion request: keyword, city, output format, ak and a
 * "lat,lng" location, each a plain property that starts null. BaiduMapTest expects a request whose
 * ak is left null here to come back with status 101, so the ak sent is the one set on this object.
 */
package com.quamevia.tools.added.map;

/**
 * 地点输入提示的请求参数，见 BaiduMap.getAddress(PlaceSuggestVo)。
 */
public class PlaceSuggestVo {

    private String query; // 输入的关键字
    private String region; // 所属城市
    private String output; // 返回格式，默认 json
    private String ak; // 申请的ak
    private String location; // "纬度,经度"

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getOutput() {
        return output;
    }

    public void setOutput(String output) {
        this.output = output;
    }

    public String getAk() {
        return ak;
    }

    public void setAk(String ak) {
        this.ak = ak;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }
}
